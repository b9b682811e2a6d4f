/*
 * Single-method callback that hands one result of type T to its receiver.
 */
package com.tordebex.blelight.atys;

interface Callback<T> {
    void onResult(T result);
}
