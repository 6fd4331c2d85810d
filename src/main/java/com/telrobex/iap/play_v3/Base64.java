/*
 * Passes straight to the platform encoder with NO_WRAP, so the output has no line breaks.
 */
package com.telrobex.iap.play_v3;

/**
 * Base64 in the standard alphabet, on one line.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
