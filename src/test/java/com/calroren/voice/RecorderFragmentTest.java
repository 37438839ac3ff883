/*
 * End-to-end tests of recording on the main screen and turning the recording into a voice. They
 * use a real token and speech service, with espeak-ng and sox on the host to synthesize the
 * speech. A shadow AudioRecord feeds the synthesized samples to the recorder in place of a
 * microphone. The helpers app, speech and click are also used by VoiceMakeUpActivityTest. Waits go
 * through Wait, which gives background work real time while running the main looper.
 */
package com.calroren.voice;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calroren.voice.data.*;
import com.calroren.voice.ui.main.MainActivity;
import com.calroren.voice.ui.main.fragment.RecorderFragment;
import com.calroren.voice.util.*;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.xuankong.voice.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {
    /**
     * The token is fetched in the background after the app starts, so this polls until SpUtil has
     * one, up to Wait's limit.
     */
    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Wait.until(() -> SpUtil.getBaiduToke(app) != null);
        return app;
    }

    static File speech(String text) throws Exception {
        File f = File.createTempFile("say", ".wav");
        // Needs espeak-ng and sox on the host: espeak writes f.1, and sox converts it into f as 16
        // kHz mono 16-bit signed PCM WAV. The text sits inside single quotes, so it must not
        // contain one.
        assertEquals(0, new ProcessBuilder("sh", "-c", "espeak-ng -v en-us -w " + f + ".1 '" + text
                + "' && sox " + f + ".1 -r 16000 -c 1 -b 16 -e signed-integer " + f).start().waitFor());
        return f;
    }

    static void click(TextView status, int per, String expect) throws Exception {
        PackageEntity p = new PackageEntity();
        p.per = per;
        // Speed and pitch are both fixed at 5, so only the speaker varies between calls.
        p.spd = p.pit = 5;
        // Posts on the same channel as a card click, so the make-up screen runs makeUp for this
        // package.
        LiveEventBus.get("package_clicked").post(p);
        // Returns once the status starts with the expected text, for example "1秒后播放" or "变声失败".
        Wait.until(() -> status.getText().toString().startsWith(expect));
    }

    @Test
    public void recordsSpeechThenPlaysTheMadeUpVoiceAfterTheDelay() throws Exception {
        Application app = app();
        byte[] wav = Files.readAllBytes(speech("hello world").toPath());
        // Starts at byte 44, past the canonical WAV header, so only PCM samples reach the
        // recorder.
        AtomicInteger pos = new AtomicInteger(44);
        ShadowAudioRecord.AudioRecordSource src = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Once the samples run out the buffer stays zeroed, which is silence. n is always
                // returned, so the recorder sees full reads: with 100 bytes left and n 4096, 100
                // are copied and 3996 are zero.
                Arrays.fill(b, off, off + n, (byte) 0);
                int k = Math.min(n, wav.length - pos.get());
                System.arraycopy(wav, pos.getAndAdd(k), b, off, k);
                return n;
            }
        };
        ShadowAudioRecord.setSourceProvider(r -> src);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mic = main.findViewById(R.id.mkf_img);
        mic.performClick();
        // Every sample has been consumed, so the second tap stops recording on complete speech.
        Wait.until(() -> pos.get() == wav.length);
        mic.performClick();
        Intent[] next = {null};
        // The one-slot array lets the lambda store the intent it finds.
        Wait.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(VoiceMakeUpActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(new File(next[0].getStringExtra("filePath")).isFile());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // Gives every data source a 1000 ms length and no preparation delay, so play can prepare
        // any path.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A 1-second delay means the status reads "1秒后播放" and the player is created 1000 ms after
        // the result arrives.
        DataManager.getInstance().saveConfigDelaySecond(1);
        var c = Robolectric.buildActivity(VoiceMakeUpActivity.class, next[0]).setup();
        TextView status = c.get().findViewById(R.id.voice_make_up_status);
        click(status, 4, "1秒后播放");
        // The first listed file in the voice folder is taken as the converted voice.
        File[] mp3 = new File(RbFileHepler.getVoiceFileStorageFolder()).listFiles();
        // At 999 ms no player exists yet; one more millisecond reaches 1000 ms, and play creates
        // and starts the player.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(players.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(mp3[0].getPath()), players.get(0).getDataSource());

        // Text known, so the refused token shows at the download
        app.getSharedPreferences("data", 0).edit().putString("access_token", "bad").commit();
        // A different speaker keeps the earlier voice file from being reused, so the download
        // really runs and fails.
        click(status, 3, "变声失败");
        // Destroying clears the pending handler work and releases the player.
        c.pause().stop().destroy();
    }

    @Test
    public void leavingWhileRecordingStopsRecorderAndTimerAndOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                reads.incrementAndGet();
                return n;
            }
        });
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        // The main activity's first fragment is cast to RecorderFragment, so its timer field can
        // be checked after destroy.
        RecorderFragment f = (RecorderFragment) c.get().getSupportFragmentManager().getFragments().get(0);
        c.get().findViewById(R.id.mkf_img).performClick();
        // Recording is running once the source has been read at least once.
        Wait.until(() -> reads.get() > 0);
        c.pause().stop().destroy();
        int n = reads.get();
        // A recorder still running would keep reading during this real-time pause, so an unchanged
        // count shows it stopped.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(n, reads.get());
        assertNull(f.timer);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionsToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mkf_img).performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, one for each of the three requested permissions.
        main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{-1, -1, -1});
        shadowOf(getMainLooper()).idle();
        assertEquals("录音出现错误:请检查是否有些权限没有提供（录音、文件读写）", ShadowToast.getTextOfLatestToast());
    }
}
