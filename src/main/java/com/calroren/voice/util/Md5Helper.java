/*
 * Turns text into a 16-character lowercase hex string cut from the MD5 digest of its UTF-8 bytes.
 */
package com.calroren.voice.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {
    /**
     * The middle 16 of the 32 hex chars of the text's MD5.
     */
    public static String md5Decode16(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, and %02x keeps
                // leading zeros, so the 16 digest bytes always give exactly 32 hex chars.
                hex.append(String.format("%02x", b & 0xff));
            }
            // Keeps characters 8 through 23, which are the hex of digest bytes 4 to 11.
            return hex.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
