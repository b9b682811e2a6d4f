/*
 * Adds no behavior or fields; passes the message and status unchanged to CallbackException.
 */
package com.quamerex.blelibrary.gatt.exceptions;

/**
 * 读取RSSI 值出错时的处理
 */

public class ReadRssiException extends CallbackException {
    public ReadRssiException(String message, int status) {
        super(message, status);
    }
}
