/*
 * Reads an InputStream to its end into a byte array, in 4 KB chunks.
 */
package com.calroren.voice.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConnUtil {
    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] getInputStreamContent(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream and may fill less than the whole buffer, so only
        // the first n bytes are copied. An empty stream gives an empty array.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
