/*
 * Adds no behavior or fields; passes the message and status unchanged to CallbackException.
 */
package com.quamerex.blelibrary.gatt.exceptions;

/**
 * 用于读取MTU值出错的时候的处理
 */

public class ReadMtuException extends CallbackException {
    public ReadMtuException(String message, int status) {
        super(message, status);
    }
}
