/*
 * Empty constant holder whose private constructor blocks creating instances.
 */
package com.quamerex.blelibrary;

public class Consts {
    private Consts() {

    }

}
