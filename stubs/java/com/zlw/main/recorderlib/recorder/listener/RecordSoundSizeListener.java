// Stand-in for the recorder library's level callback: 0..100 per buffer read (main thread).
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize);
}
