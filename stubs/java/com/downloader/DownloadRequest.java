// Stand-in for PRDownloader's request: GET with OkHttp on a background thread into dir/name.tmp, renamed to dir/name; callbacks on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import java.io.*;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.*;

public class DownloadRequest {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final AtomicInteger IDS = new AtomicInteger();
    private final String url, dirPath, fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public int start(OnDownloadListener listener) {
        // Ids here count up from 1 in each process, whereas PRDownloader derives the id from url,
        // dirPath and fileName, so the same download gets the same id.
        int id = IDS.incrementAndGet();
        new Thread(() -> {
            Error err = run();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (err == null) listener.onDownloadComplete(); else listener.onError(err);
            });
        }, "download-" + id).start();
        return id;
    }

    private Error run() {
        File dir = new File(dirPath), out = new File(dir, fileName), tmp = new File(dir, fileName + ".tmp");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (Response r = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!r.isSuccessful()) return new Error("HTTP " + r.code() + " for " + url, true);
                try (InputStream in = r.body().byteStream(); OutputStream os = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) os.write(buf, 0, n);
                }
            }
            if (out.exists() && !out.delete() || !tmp.renameTo(out)) throw new IOException("cannot write " + out);
            return null;
        } catch (Exception e) {
            tmp.delete();
            return new Error(String.valueOf(e), false);
        }
    }
}
