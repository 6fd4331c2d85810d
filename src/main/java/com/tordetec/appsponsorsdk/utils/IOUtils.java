/*
 * Stream helpers built on one copy loop. toString holds the whole stream in memory through
 * copyLarge and then decodes it as UTF-8. Only closeQuietly closes anything, so callers close the
 * streams they pass to the other two.
 */
package com.tordetec.appsponsorsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the stream to its end as UTF-8.
     */
    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyLarge(input, out);
        return out.toString("UTF-8");
    }

    /**
     * @return the number of bytes copied
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // read returns -1 only at end of stream, and it may fill less than the buffer, so only n
        // bytes are written. The long count does not overflow past 2 GB.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Closes the stream, if any, ignoring any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
