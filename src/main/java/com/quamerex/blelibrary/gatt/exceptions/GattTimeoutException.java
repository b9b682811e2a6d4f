/*
 * Adds no behavior or fields; passes the message and status unchanged to CallbackException.
 */
package com.quamerex.blelibrary.gatt.exceptions;

public class GattTimeoutException extends CallbackException {
    public GattTimeoutException(String message,int status) {
        super(message, status);
    }
}
