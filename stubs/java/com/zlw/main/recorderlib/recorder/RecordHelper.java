// Stand-in for the recorder library's helper: only holds the recording states.
package com.zlw.main.recorderlib.recorder;

public class RecordHelper {
    public enum RecordState { IDLE, RECORDING, STOP, FINISH }
}
