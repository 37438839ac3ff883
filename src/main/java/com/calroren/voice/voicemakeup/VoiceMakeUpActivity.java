/*
 * Turns one recording into the voice of whichever package the user picks, then plays the result.
 * onCreate keeps the recording path, adds the package grid and listens on the "package_clicked"
 * event channel. Each event runs makeUp, which asks BaiduVoiceManager for a voice file built from
 * the recording and the package's per, spd and pit. The result comes back on the main thread,
 * where an empty path reports that no speech was recognized. Any other path is played through the
 * handler after the configured delay. play and onDestroy share one MediaPlayer field, and each
 * releases the old player first.
 */
package com.calroren.voice.voicemakeup;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calroren.voice.baiduvoice.BaiduVoiceManager;
import com.calroren.voice.data.DataManager;
import com.calroren.voice.data.PackageEntity;
import com.calroren.voice.ui.main.fragment.IndexPackageListFragment;
import com.calroren.voice.util.RbFileHepler;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.xuankong.voice.R;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;

/**
 * Shows the package grid for the recording in the "filePath" extra; a clicked package turns the
 * recording into that voice, which plays after the configured delay.
 */
public class VoiceMakeUpActivity extends AppCompatActivity {
    /**
     * The recording path from the "filePath" extra, passed unchanged to every conversion. The
     * extra is required, since new File with a null path throws NullPointerException.
     */
    private String filePath;
    private TextView statusText;
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so delayed playback runs on the UI thread; onDestroy clears its
     * queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_make_up);
        // BaiduVoiceManager stores the voices through RbFileHepler, which needs a context.
        RbFileHepler.context = this;
        filePath = getIntent().getStringExtra("filePath");
        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("选择变声");
        statusText = findViewById(R.id.voice_make_up_status);
        statusText.setText("录音：" + new File(filePath).getName());
        // Added only on first creation, because after a recreation the fragment manager restores
        // the grid itself and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.voice_make_up_container, IndexPackageListFragment.newInstance(0))
                    .commit();
        }
        // Observed with this activity as lifecycle owner, so each package click becomes one makeUp
        // call while the screen is alive.
        LiveEventBus.get("package_clicked", PackageEntity.class).observe(this, this::makeUp);
    }

    private void makeUp(PackageEntity entity) {
        statusText.setText("正在变声：" + entity.name);
        BaiduVoiceManager.getInstance()
                .requestWavFileToTTSVoiceFile(this, filePath, entity.per, entity.spd, entity.pit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(voicePath -> {
                    // An empty path means nothing was recognized in the recording, so there is
                    // nothing to play.
                    if (voicePath.isEmpty()) {
                        statusText.setText("没有识别到内容");
                        Toast.makeText(this, "没有识别到说话内容，请重新录制", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int delaySecond = DataManager.getInstance().getConfigDelaySecond();
                    // With delaySecond 3 the status reads "3秒后播放：" plus the name and playback
                    // starts 3000 ms later. With 0 it reads "正在播放：" and plays on the next handler
                    // turn.
                    statusText.setText(delaySecond == 0 ? "正在播放：" + entity.name : delaySecond + "秒后播放：" + entity.name);
                    // The 1000L factor makes the multiplication long. Each click posts its own
                    // callback, and play releases whatever player the previous one left.
                    handler.postDelayed(() -> play(voicePath), delaySecond * 1000L);
                }, e -> {
                    Log.e("calroren", "变声失败", e);
                    statusText.setText("变声失败");
                    Toast.makeText(this, "变声失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    private void play(String voicePath) {
        // Keeps at most one player alive, so replaying or picking another package stops the
        // previous sound.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(voicePath);
            // prepare is synchronous and blocks the UI thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e("calroren", "播放失败", e);
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any playback still waiting for its delay, so nothing starts after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }
}
