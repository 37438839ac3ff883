// Stand-in for the recorder library's result callback: the finished WAV file (main thread).
package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File result);
}
