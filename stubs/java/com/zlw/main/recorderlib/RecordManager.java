// Stand-in for the recorder library: 16 kHz mono 16-bit PCM from AudioRecord into a WAV file in the folder given; listeners called on the main thread.
package com.zlw.main.recorderlib;

import android.media.*;
import android.os.Handler;
import android.os.Looper;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.listener.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.*;

public class RecordManager {
    private static final int RATE = 16000;
    private static final RecordManager INSTANCE = new RecordManager();
    private volatile RecordStateListener stateListener;
    private volatile RecordResultListener resultListener;
    private volatile RecordSoundSizeListener sizeListener;
    private String dir;
    private Thread thread;
    private File file;
    private volatile boolean running, ok;

    public static RecordManager getInstance() { return INSTANCE; }

    public void changeRecordDir(String dir) { this.dir = dir; }
    public void setRecordStateListener(RecordStateListener l) { stateListener = l; }
    public void setRecordResultListener(RecordResultListener l) { resultListener = l; }
    public void setRecordSoundSizeListener(RecordSoundSizeListener l) { sizeListener = l; }

    /** Ignored while a recording runs. */
    public synchronized void start() {
        if (running) return;
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".wav";
        File f = file = new File(dir, name);
        running = true;
        ok = false;
        thread = new Thread(() -> record(f), "recorder");
        thread.start();
    }

    private void record(File f) {
        AudioRecord rec = null;
        try {
            f.getParentFile().mkdirs();
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("AudioRecord not initialised");
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(new byte[44]);
                rec.startRecording();
                ok = true;
                post(() -> { RecordStateListener l = stateListener; if (l != null) l.onStateChange(RecordState.RECORDING); });
                byte[] buf = new byte[size];
                long t0 = System.currentTimeMillis(), bytes = 0;
                while (running) {
                    int n = rec.read(buf, 0, buf.length);
                    if (n < 0) throw new IOException("AudioRecord.read " + n);
                    out.write(buf, 0, n);
                    int peak = 0;
                    for (int i = 0; i + 1 < n; i += 2) peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8))));
                    int level = Math.min(100, peak * 100 / 32767);
                    post(() -> { RecordSoundSizeListener l = sizeListener; if (l != null) l.onSoundSize(level); });
                    // A device blocks in read(); where read() returns at once, keep to real time.
                    bytes += n;
                    long ahead = bytes * 1000 / (RATE * 2) - (System.currentTimeMillis() - t0);
                    if (ahead > 0) Thread.sleep(ahead);
                }
            }
        } catch (Exception e) {
            ok = running = false;
            f.delete();
            error(String.valueOf(e));
        } finally {
            if (rec != null) {
                try { rec.stop(); } catch (Exception ignored) { }
                rec.release();
            }
        }
    }

    /** Does nothing when idle; otherwise ends the recording, finishes the WAV file and reports it. */
    public void stop() {
        Thread t;
        File f;
        synchronized (this) {
            t = thread;
            f = file;
            thread = null;
            running = false;
        }
        if (t == null) return;
        // This stop() blocks the calling thread until the recording thread ends and then rewrites
        // the WAV header on that thread, whereas the library's stop() only marks the recording as
        // stopping and finishes the file on its own recording thread.
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        if (!ok) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            int data = (int) raf.length() - 44;
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(data);
            raf.write(h.array());
        } catch (IOException e) {
            error(String.valueOf(e));
            return;
        }
        post(() -> {
            RecordStateListener l = stateListener;
            if (l != null) { l.onStateChange(RecordState.STOP); l.onStateChange(RecordState.FINISH); }
            RecordResultListener r = resultListener;
            if (r != null) r.onResult(f);
        });
    }

    private void error(String msg) {
        post(() -> { RecordStateListener l = stateListener; if (l != null) l.onError(msg); });
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
