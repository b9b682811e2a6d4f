/*
 * Adds no behavior; passes the message and error code to CallbackException, which stores it as
 * status.
 */
package com.quamerex.blelibrary.gatt.exceptions;

public class CharacteristicException extends CallbackException {
    public CharacteristicException(String message, int errorCode) {
        super(message, errorCode);
    }
}
