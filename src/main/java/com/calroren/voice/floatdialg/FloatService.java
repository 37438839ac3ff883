/*
 * While started, places a round button on the right edge of the screen above other apps through
 * WindowManager, and removes it when the service is destroyed. The window manager and button are
 * kept in fields so onDestroy can remove the same view.
 */
package com.calroren.voice.floatdialg;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.calroren.voice.ui.main.MainActivity;

/**
 * Shows a small round button over other apps while it runs; a tap opens the app.
 */
public class FloatService extends Service {
    private WindowManager windowManager;
    private TextView floatButton;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatButton = new TextView(this);
        floatButton.setText("变声");
        floatButton.setTextColor(Color.WHITE);
        floatButton.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#3F51B5"));
        floatButton.setBackground(background);
        floatButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // A Service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK to
            // start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        // This is 56dp in pixels, for example 168 px at density 3.0.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        // From Android 8, overlays must use TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE keeps key
        // input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // This needs the overlay permission that FloatDialogHelper.hasPermission checks; without
        // it, adding the view fails.
        windowManager.addView(floatButton, params);
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(floatButton);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
