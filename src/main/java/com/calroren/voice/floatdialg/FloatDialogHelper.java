/*
 * Checks the overlay permission and starts or stops FloatService, which shows the floating button.
 */
package com.calroren.voice.floatdialg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class FloatDialogHelper {
    /**
     * The system overlay permission; granted at install before Android 6.
     */
    public static boolean hasPermission(Context context) {
        // canDrawOverlays exists only from API 23, so it is called only there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startFloatService(Context context) {
        // A second start while the service runs adds no second button, since onCreate runs once
        // per service instance.
        context.startService(new Intent(context, FloatService.class));
    }

    public static void stopFloatService(Context context) {
        context.stopService(new Intent(context, FloatService.class));
    }
}
