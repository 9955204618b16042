/*
 * Both public methods run one helper that hashes the UTF-8 bytes and writes each byte as two
 * lowercase hex digits, giving 32 characters for MD5 and 64 for SHA-256.
 */
package com.app.devlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 and SHA-256 digests of UTF-8 text, as lowercase hex.
 */
public class MD5 {

    public static String Md5(String text) {
        return digest("MD5", text);
    }

    public static String getSHA256StrJava(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // & 0xff maps a negative byte into 0-255, so -1 prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
