package com.calroren.voice.util;

import android.util.Base64;

public class Base64Util {
    /**
     * Standard Base64 without line breaks, as Baidu's speech field expects.
     */
    public static char[] encode(byte[] content) {
        return Base64.encodeToString(content, Base64.NO_WRAP).toCharArray();
    }
}
