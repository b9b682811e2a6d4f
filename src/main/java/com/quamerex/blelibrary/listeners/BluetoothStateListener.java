/*
 * A single callback that receives two integer states: the previous state and the new one.
 */
package com.quamerex.blelibrary.listeners;

/**
 * 全局监听蓝牙打开关闭状态
 */

public interface BluetoothStateListener {
    void onBluetoothStateChange(int from, int to);
}
