/*
 * Checked exception that carries a message and an integer status code, exposed as a public final
 * field.
 */
package com.quamerex.blelibrary.gatt.exceptions;

public class CallbackException extends Exception {
    public final int status;

    public CallbackException(String message, int status) {
        super(message);
        this.status = status;
    }

    @Deprecated
    public int getStatus() {
        return status;
    }
}
