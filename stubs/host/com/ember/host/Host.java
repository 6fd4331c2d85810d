// The host's helpers for running the program under Robolectric: the stand-in servers, started once
// with the settings pointed at them, and a main loop that lets time pass.
package com.ember.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.belriza.api.ApiClient;
import com.tordetec.appsponsorsdk.net.ApsServerClient;
import com.tordetec.appsponsorsdk.net.LatencyCheckHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;


public final class Host {
    private static final long WAIT_MILLIS = 10000;
    private static VoxelServer voxel;
    private static AdServer ads;

    private Host() {
    }

    /** @return the stand-in Voxel server, with voxel.api_url pointed at it */
    public static synchronized VoxelServer voxel() {
        if (voxel == null) {
            voxel = new VoxelServer();
            System.setProperty(ApiClient.API_URL_PROPERTY, voxel.getBaseUrl());
        }
        return voxel;
    }

    /**
     * The device as the host reports it: on Wi-Fi (a connected network named "WIFI"), with its
     * external storage mounted; its media player plays any sound or video for a second, and its
     * image decoder, like a device's, decodes no bytes that are not an image. Nothing is decoded.
     */
    public static void prepareDevice(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** @return the stand-in ad server, with the bid and latency-check URLs pointed at it */
    public static synchronized AdServer ads() {
        if (ads == null) {
            ads = new AdServer();
            System.setProperty(ApsServerClient.BID_URL_PROPERTY, ads.getBidUrl());
            System.setProperty(LatencyCheckHandler.LATENCY_URL_PROPERTY, ads.getLatencyUrl());
        }
        return ads;
    }

    /** @return the first view under root of the type that matches, or null */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** Lets a moment pass: the main looper runs while other threads do their work. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            step();
        }
    }

    private static void step() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets time pass until the condition holds; fails after ten seconds. */
    public static void settleUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + WAIT_MILLIS * 1000000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }
}
