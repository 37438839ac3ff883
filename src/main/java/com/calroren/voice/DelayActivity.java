/*
 * Builds the delay list in code from a fixed set of seconds and marks the stored choice in the
 * accent color. A tap saves the chosen seconds through DataManager and closes the screen.
 */
package com.calroren.voice;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calroren.voice.data.DataManager;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.xuankong.voice.R;

/**
 * Chooses how many seconds the converted voice waits before it plays.
 */
public class DelayActivity extends AppCompatActivity {
    /**
     * The choices are in seconds; 0 is labelled as no delay.
     */
    private static final int[] DELAY_SECONDS = {0, 1, 2, 3, 5, 10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay);
        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("延迟播放");
        LinearLayout list = findViewById(R.id.delay_list);
        // The setting is read once here, so the highlight is fixed when the rows are built.
        int current = DataManager.getInstance().getConfigDelaySecond();
        for (int second : DELAY_SECONDS) {
            TextView item = new TextView(this);
            item.setText(second == 0 ? "不延迟" : second + "秒");
            item.setTextSize(16);
            // setPadding takes pixels, so the spacing varies with screen density.
            item.setPadding(48, 36, 48, 36);
            item.setTextColor(second == current ? Color.parseColor("#3F51B5") : Color.parseColor("#333333"));
            // Each row's listener captures its own second. finish returns to the caller after
            // saving.
            item.setOnClickListener(v -> {
                DataManager.getInstance().saveConfigDelaySecond(second);
                finish();
            });
            list.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
