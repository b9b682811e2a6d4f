/*
 * Runtime platform checks, each true when the running SDK level is at least the named release.
 */
package com.quamerex.blelibrary.utils;

import android.os.Build;

public class Support{
    public static boolean lollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean marshmallow(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
