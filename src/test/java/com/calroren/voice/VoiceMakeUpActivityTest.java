/*
 * Tests that converting the same text with the same speaker and settings returns the same voice
 * file without a new request. They also check that a refused token during recognition shows "变声失败"
 * in both the status and a toast. Both use RecorderFragmentTest's helpers for the token,
 * synthesized speech and posted package clicks.
 */
package com.calroren.voice;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.calroren.voice.baiduvoice.BaiduVoiceManager;
import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.xuankong.voice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceMakeUpActivityTest {
    /**
     * Converts "good morning" for speaker 0, using spd for both speed and pitch. With wait false
     * it returns only what subscribe delivered synchronously, or null.
     */
    static String convert(Application app, int spd, boolean wait) throws Exception {
        String[] got = {null};
        BaiduVoiceManager.getInstance().startConvertTextToTTSVoice(app, "good morning", 0, spd, spd)
                .subscribe(p -> got[0] = p);
        if (wait) Wait.until(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void sameTextSpeakerAndSettingsReuseTheFile() throws Exception {
        Application app = RecorderFragmentTest.app();
        RbFileHepler.context = app;
        String first = convert(app, 4, true);
        // Without waiting, only a reused file can arrive in time, so an equal path shows the first
        // file was reused.
        assertEquals(first, convert(app, 4, false));
        // A different speed and pitch gives a new file.
        assertNotEquals(first, convert(app, 9, true));
    }

    @Test
    public void refusedTokenAtRecognitionToasts() throws Exception {
        Application app = RecorderFragmentTest.app();
        // A bad token stored in the "data" preferences makes the service refuse the request.
        app.getSharedPreferences("data", 0).edit().putString("access_token", "bad").commit();
        Intent i = new Intent(app, VoiceMakeUpActivity.class)
                .putExtra("filePath", RecorderFragmentTest.speech("hello world").getPath());
        var c = Robolectric.buildActivity(VoiceMakeUpActivity.class, i).setup();
        RecorderFragmentTest.click(c.get().findViewById(R.id.voice_make_up_status), 4, "变声失败");
        // The failure shows both in the status line and in a toast carrying the error message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("变声失败"));
        c.pause().stop().destroy();
    }
}
