/*
 * Adds both fragments to one container at start and switches between them by hiding one and
 * showing the other, so each keeps its views and state while hidden. The tab labels are recolored
 * to mark the active tab.
 */
package com.calroren.voice.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calroren.voice.ui.main.fragment.MineFragment;
import com.calroren.voice.ui.main.fragment.RecorderFragment;
import com.xuankong.voice.R;

/**
 * Two tabs: the recorder and the help/settings screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The fragments are created with the activity. Index 0 is the recorder and 1 the mine screen,
     * matching the order of tabs.
     */
    private final Fragment[] fragments = {new RecorderFragment(), new MineFragment()};
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = new TextView[]{findViewById(R.id.main_tab_record), findViewById(R.id.main_tab_mine)};
        // commitNow adds both fragments at once, so showTab can hide and show them in the same
        // onCreate.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragments[0])
                .add(R.id.main_container, fragments[1])
                .commitNow();
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(v -> showTab(index));
        }
        showTab(0);
    }

    private void showTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? Color.parseColor("#3F51B5") : Color.parseColor("#999999"));
        }
        // 1 - index picks the other fragment, which only works with exactly two tabs: 0 hides 1,
        // and 1 hides 0.
        getSupportFragmentManager().beginTransaction()
                .hide(fragments[1 - index])
                .show(fragments[index])
                .commit();
    }
}
