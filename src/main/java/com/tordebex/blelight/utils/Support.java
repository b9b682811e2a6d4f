package com.tordebex.blelight.utils;

import android.content.Context;

/**
 * The dialog library's Support (getColor, getDrawable) plus the app's dp conversion.
 */
public class Support extends com.tordebex.iosui.uitls.Support {

    /**
     * Density-independent pixels to pixels, rounded, e.g. 300 dp at density 2.0 -> 600 px.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
