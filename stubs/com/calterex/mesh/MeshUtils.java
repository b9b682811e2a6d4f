// Stand-in for the mesh library's MeshUtils.
package com.calterex.mesh;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public class MeshUtils {

    /** The colour with each channel scaled by brightness (0 to 255); alpha is kept. */
    public static int calcColor(int color, int brightness) {
        int scale = Math.max(0, Math.min(255, brightness));
        return Color.argb(Color.alpha(color), Color.red(color) * scale / 255,
                Color.green(color) * scale / 255, Color.blue(color) * scale / 255);
    }
}
