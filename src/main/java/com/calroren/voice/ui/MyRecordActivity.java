/*
 * Walks the records folder at any depth for .wav files, orders them by modification time, and
 * lists each as its folder and name. A tap passes the file's absolute path as the "filePath" extra
 * to VoiceMakeUpActivity. The list is built once in onCreate, so recordings made later appear only
 * when the screen is opened again.
 */
package com.calroren.voice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.calroren.voice.util.RbFileHepler;
import com.calroren.voice.voicemakeup.VoiceMakeUpActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.xuankong.voice.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The WAV files under the records folder, newest first; a tap changes that recording's voice.
 */
public class MyRecordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_record);
        QMUITopBar topBar = findViewById(R.id.topbar);
        topBar.setTitle("我的录音");
        // The helper's static context is set to this activity before the helper is asked for the
        // folder.
        RbFileHepler.context = this;
        List<File> records = new ArrayList<>();
        collectWavFiles(new File(RbFileHepler.getRecordFileStorageFolder()), records);
        // The sort uses descending lastModified. List.sort is stable, so files with equal times
        // keep the order in which they were found.
        records.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File record : records) {
            // Each entry shows the parent folder plus the name, so files with the same name in
            // different folders can be told apart.
            names.add(record.getParentFile().getName() + "/" + record.getName());
        }
        ListView listView = findViewById(R.id.record_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, VoiceMakeUpActivity.class);
            // names and records are built in the same order, so the list position indexes records
            // directly.
            intent.putExtra("filePath", records.get(position).getAbsolutePath());
            startActivity(intent);
        });
        // The empty message shows only when no file was found.
        findViewById(R.id.record_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static void collectWavFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable path or a non-folder, which ends that
        // branch quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectWavFiles(file, out);
            } else if (file.getName().endsWith(".wav")) {
                out.add(file);
            }
        }
    }
}
