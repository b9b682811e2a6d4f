/*
 * Unchecked exception thrown when a second instance is created while another one is still in use.
 */
package com.tordebex.meshcontroller.exceptions;

public class SingleInstanceException extends RuntimeException {

    public SingleInstanceException() {
        super("不要创建两个实例");
    }

    public SingleInstanceException(String msg){
        super(msg);
    }
}
