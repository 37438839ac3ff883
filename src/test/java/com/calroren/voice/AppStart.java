/*
 * Walks through the app screen by screen under Robolectric. It builds the launcher activity, waits
 * for that activity to start another, builds that one, and repeats until a screen starts nothing
 * within about five seconds. A lifecycle callback on the application prints each screen as it
 * comes up, so the output follows the order of navigation.
 */
package com.calroren.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.qqface.QMUIQQFaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not part of the test suite: launches the manifest's launcher activity, follows
 * each activity that it starts as the host would, and prints each screen's title and texts.
 * Run it with README's start command (the stand-in server running).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Null when the package has no launcher activity, in which case the loop never runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Printed when the screen has resumed, before the main looper runs what it posted meanwhile.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // onActivityPostResumed has a default body in the interface; the seven empty methods
            // below are abstract there and must be implemented.
            @Override
            public void onActivityPostResumed(Activity activity) {
                // Header line "== ClassName title ==", followed by one indented line per text.
                System.out.println("== " + activity.getClass().getSimpleName() + " " + activity.getTitle() + " ==");
                printTexts(activity.getWindow().getDecorView());
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            public void onActivityStarted(Activity activity) {}

            public void onActivityResumed(Activity activity) {}

            public void onActivityPaused(Activity activity) {}

            public void onActivityStopped(Activity activity) {}

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            public void onActivityDestroyed(Activity activity) {}
        });
        while (intent != null) {
            // The next screen's class comes from the intent's explicit component, so every
            // followed intent must name one.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, post-create, resume and visible,
            // which fires the print callback.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Cleared so the walk ends if this screen starts nothing.
            intent = null;
            // At most 100 rounds of 50 ms, about 5 s. The sleep gives background threads real
            // time, and idle runs what they posted to the main looper.
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                // Takes the first queued started intent, which becomes the next screen to build.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /**
     * Prints texts depth-first in tree order. A view that is invisible or gone hides its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // QMUIQQFaceView is read through its own getText, so text drawn by such views is printed
        // too.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof QMUIQQFaceView ? ((QMUIQQFaceView) view).getText() : null;
        if (text != null && text.length() > 0) {
            System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
