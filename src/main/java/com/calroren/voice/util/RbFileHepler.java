package com.calroren.voice.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;

/**
 * Folders under the app's external files folder: voice/ for the converted MP3s and records/ with a
 * new folder for each recording. Screens set context before use.
 */
public class RbFileHepler {
    public static Context context;

    private static String folder(String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getVoiceFileStorageFolder() {
        return folder("voice");
    }

    public static String getRecordFileStorageFolder() {
        return folder("records");
    }

    public static String getNewRecordFileStorageFolder() {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return folder("records" + File.separator + name);
    }

    public static boolean isLocalFileExists(String path) {
        return new File(path).isFile();
    }
}
