/*
 * Runs VideoCacheHelper.handleFile against the ad server's files and against local sockets,
 * recording each listener callback as a word in told. A download-only request for an existing file
 * must report only "ready". A missing file, a refused connection, a chunked body that is cut off
 * and a reply that never comes must each report "error 2", and that report must arrive on the main
 * thread.
 */
package com.tordetec.appsponsorsdk.video;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Looper;

import com.ember.host.Host;
import com.tordetec.appsponsorsdk.AdTestBase;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheHelperTest extends AdTestBase {
    private final List<String> told = new CopyOnWriteArrayList<String>();
    private final VideoCacheHelper cache = new VideoCacheHelper(new VideoCacheHelperListener() {
        public void onFileReady() { told.add("ready"); }
        public void onFileReadyToPlay(Uri uri) { told.add("play"); }
        public void onNoCacheFileFound() { told.add("none"); }
        public void onCacheError(int code) {
            // The suffix means an expected plain "error 2" also proves the callback ran on the
            // main thread.
            told.add("error " + code + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }
    });

    private List<String> handled(String url, boolean downloadOnly, boolean errorNotification) {
        told.clear();
        cache.handleFile(url, downloadOnly, errorNotification);
        // settle runs 25 steps, each giving 20 ms of main-looper time and a 10 ms sleep: 500 ms of
        // looper time and at least 250 ms of real time.
        Host.settle();
        return told;
    }

    @Test
    public void aDownloadOnlyRequestReportsOnlyThatTheFileIsReady() {
        assertEquals(Collections.singletonList("ready"), handled(ads.getBaseUrl() + "/files/preroll.mp4", true, true));
    }

    @Test
    public void aFailedDownloadIsReportedOnTheMainThreadAndLeavesNothingCached() throws Exception {
        List<String> failed = Collections.singletonList("error 2");
        assertEquals(Arrays.asList("none", "error 2"), handled(ads.getBaseUrl() + "/files/missing.mp4", false, true));
        assertEquals(failed, handled("http://127.0.0.1:1/refused.mp4", true, true));

        try (ServerSocket server = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.mp4";
            Thread cut = new Thread(() -> {
                try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
                    client.getInputStream().read(new byte[4096]);
                    // The reply sends one chunk of 0xa = 10 bytes and then closes the connection
                    // without the final zero-length chunk, so the body is cut short.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            cut.start();
            assertEquals(failed, handled(url, true, true));
            cut.join();
            // The same URL, not download-only and with error notification off, gives only "none":
            // nothing was kept from the cut download, and no error is reported.
            assertEquals(Collections.singletonList("none"), handled(url, false, false));

            cache.setTimeout(300);
            // The listening socket accepts no more connections, so this request gets no reply and
            // only the timeout set just above can end it.
            assertEquals(failed, handled("http://127.0.0.1:" + server.getLocalPort() + "/stalled.mp4", true, true));
        }
    }
}
