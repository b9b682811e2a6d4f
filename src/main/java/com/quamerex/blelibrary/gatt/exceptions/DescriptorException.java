/*
 * Adds no behavior or fields; passes the message and status unchanged to CallbackException.
 */
package com.quamerex.blelibrary.gatt.exceptions;

/**
 * 用于读写描述符出错时的处理
 */

public class DescriptorException extends CallbackException {
    public DescriptorException(String message, int status) {
        super(message, status);
    }
}
