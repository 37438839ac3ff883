/*
 * Reports the screen's width and height in dp by dividing the pixel sizes by the display density.
 */
package com.calroren.voice.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtils {
    /**
     * Screen width in dp.
     */
    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 3.0 gives 360 dp; the float result keeps any fraction.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Screen height in dp.
     */
    public static float getHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }
}
