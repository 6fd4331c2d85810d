// Stand-in for the latency test of the native streaming library (libvxlnative): each test times a
// TCP connect to the test machine on a worker thread and reports the milliseconds (0 when it could
// not connect) on the main thread.
package com.ember.host;

import android.os.Handler;
import android.os.Looper;

import com.belriza.sdk.ConnectionMonitor;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ConnectionMonitor.class)
public class ShadowConnectionMonitor {
    private static final int CONNECT_TIMEOUT = 1000;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    @RealObject private ConnectionMonitor monitor;

    @Implementation
    protected int native_cm_latency_test(final String datacenter, final String host, final int port) {
        new Thread(() -> {
            long start = System.nanoTime();
            int latency;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                latency = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
            } catch (Exception e) {
                latency = 0;
            }
            final int result = latency;
            new Handler(Looper.getMainLooper()).post(() -> monitor.onLatencyTestComplete(datacenter, host, result));
        }, "latency-" + host).start();
        return nextId.getAndIncrement();
    }

    @Implementation
    protected void native_cm_latency_destroy(int id) {
    }
}
