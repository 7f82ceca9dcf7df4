package com.braviren.athanmadina;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The width of the screen held upright: the shorter side of its display, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics= context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Grids take more columns than asked only on a screen turned to landscape.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
