/*
 * A static tutorial screen that sets its layout and title. Its only behaviour is the close button,
 * which finishes the activity and returns to the screen that opened it.
 */
package com.calroren.voice.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.xuankong.voice.R;

/**
 * The usage steps, with a button that closes the screen.
 */
public class BootStrapActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_strap);
        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("使用教程");
        findViewById(R.id.boot_strap_close).setOnClickListener(v -> finish());
    }
}
