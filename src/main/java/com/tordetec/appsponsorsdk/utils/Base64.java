/*
 * Static pass-through to android.util.Base64. Callers pass the same flag constants and get the
 * same results and exceptions.
 */
package com.tordetec.appsponsorsdk.utils;

/**
 * Base64 for the SDK; the flags are android.util.Base64's (0 is DEFAULT).
 */
public class Base64 {
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
