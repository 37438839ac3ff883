/*
 * Sends the user to the app market listing for the running package, and shows a short toast when
 * no installed app can open the market link.
 */
package com.calroren.voice.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class AppMarketUtil {
    /**
     * Opens this app's page in the app market.
     */
    public static void openAppPage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // Starts the market screen in its own task rather than on top of this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no activity handles the market: scheme, for example on a device with no
            // app market.
            Toast.makeText(activity, "没有找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }
}
