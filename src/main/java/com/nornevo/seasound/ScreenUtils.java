/*
 * Reads the display metrics used for column layout: the shorter side in pixels as the reference
 * width, and whether the display is landscape. A 1920 by 1080 display gives 1080 and true.
 */
package com.nornevo.seasound;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {

    /**
     * The width in pixels at which the base column count is right: the display's shorter side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the display is wider than it is tall.
     */
    static boolean shouldBalanceColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }
}
