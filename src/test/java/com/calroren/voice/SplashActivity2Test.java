/*
 * Robolectric tests that the splash screen always ends in MainActivity and stores the ad switch
 * per channel. Under the default channel the switch is saved as on, and a channel with no matching
 * row leaves it off. Each test waits in real time for the next started activity and checks that
 * the splash is finishing. CHANNEL is a shared static, so it is put back after every test.
 */
package com.calroren.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calroren.voice.ui.main.MainActivity;
import com.calroren.voice.util.SpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {
    @After
    public void restoreChannel() {
        // Put back so a channel changed by one test cannot carry over into another.
        SpUtil.CHANNEL = "xiaomi";
    }

    private void assertOpensMain(SplashActivity2 splash) throws InterruptedException {
        ShadowActivity shadow = shadowOf(splash);
        Intent[] started = new Intent[1];
        // Polls with real time, because the splash moves on only after work that finishes outside
        // the test thread.
        Wait.until(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void adSwitchOnSavesItAndGoesToMainWhenNoAdComes() throws Exception {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        assertOpensMain(splash);
        // Even with the switch on, the splash opens MainActivity when no ad arrives.
        assertTrue(SpUtil.getSp(splash));
    }

    @Test
    public void channelWithoutRowGoesToMainAndKeepsSwitchOff() throws Exception {
        // A channel name with no matching row leaves the ad switch off.
        SpUtil.CHANNEL = "no-such-channel";
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        assertOpensMain(splash);
        assertFalse(SpUtil.getSp(splash));
    }
}
