/*
 * Converts dp to pixels and reports the screen's pixel size, both from the current resources'
 * display metrics.
 */
package com.calroren.voice.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Screen size in pixels.
     */
    public static Size getDevicePx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
