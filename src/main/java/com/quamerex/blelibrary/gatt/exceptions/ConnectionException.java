/*
 * Adds no behavior; passes the message and error code to CallbackException, which stores it as
 * status.
 */
package com.quamerex.blelibrary.gatt.exceptions;

public class ConnectionException extends CallbackException {
    public ConnectionException(String message, int errorCode) {
        super(message, errorCode);
    }
}
