// Stand-in for the native streaming player (libvxlnative) behind PlayerEngine. Connecting opens a
// TCP connection to the VM, sends the connection message as one JSON line, and reports the stream
// size that the VM answers and the first frame; events and JSON go down the same connection, one
// line each, and the VM closing it ends the stream. The preroll video player checks that the file
// is there and reports a frame while it plays. Drawing is a no-op.
package com.ember.host;

import android.os.Handler;
import android.os.Looper;

import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.sdk.PlayerEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PlayerEngine.class)
public class ShadowPlayerEngine {
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int VIDEO_FRAME_MILLIS = 40;
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static final Map<Long, ShadowPlayerEngine> videoPlayers = new ConcurrentHashMap<Long, ShadowPlayerEngine>();

    @RealObject private PlayerEngine engine;
    private String connectionMessage;
    private volatile Socket socket;
    private volatile boolean disconnecting;
    private volatile boolean videoPlaying;

    @Implementation
    protected long native_player_init(String playerId) {
        return nextPointer.getAndIncrement();
    }

    @Implementation
    protected void native_player_set_connection_message(long player, String message) {
        connectionMessage = message;
    }

    @Implementation
    protected void native_player_connect(long player, String host, int port, String token) {
        try {
            Socket connection = new Socket();
            connection.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            connection.setSoTimeout(CONNECT_TIMEOUT);
            socket = connection;
            send(connectionMessage);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String streamInfo = in.readLine();
            if (streamInfo == null) {
                throw new IOException("VM closed the connection");
            }
            connection.setSoTimeout(0);
            engine.onStreamInfoReceived(streamInfo);
            engine.onRenderReady();
            Thread reader = new Thread(() -> readUntilClosed(in), "vm-stream");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            engine.onSessionFailed(PlayerEngine.ErrorCode.WEBSOCKET_CONNECT.ordinal(), "Could not connect to VM: " + e);
        }
    }

    private void readUntilClosed(BufferedReader in) {
        try {
            while (in.readLine() != null) {
                // The VM sends nothing more until it closes the stream.
            }
        } catch (IOException ignored) {
        }
        if (!disconnecting) {
            engine.onStreamDisconnected();
        }
    }

    private synchronized void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Implementation
    protected void native_send_event(long player, CVMEvent event, boolean flush) {
        try {
            JSONArray touches = new JSONArray();
            if (event.getTouchEvent() != null) {
                for (CVMTouch touch : event.getTouchEvent().getTouches()) {
                    touches.put(new JSONObject().put("index", touch.getIndex()).put("x", touch.getX())
                            .put("y", touch.getY()).put("pressure", touch.getPressure())
                            .put("radius", touch.getRadius()).put("type", touch.getType()));
                }
            }
            send(new JSONObject().put("type", event.getType()).put("timestamp", event.getTimestamp())
                    .put("sequence", event.getSequence()).put("touches", touches).put("flush", flush).toString());
        } catch (IOException | JSONException | RuntimeException ignored) {
        }
    }

    @Implementation
    protected void native_send_json(long player, String json) {
        try {
            // The VM ends the stream when asked to close; that end is no disconnection.
            disconnecting |= json.contains("\"close\"");
            send(json);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Implementation
    protected void native_player_disconnect(long player) {
        disconnecting = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected void native_player_destroy(long player) {
    }

    @Implementation
    protected void native_gl_render(long player) {
    }

    @Implementation
    protected void native_gl_resize(long player, int width, int height, int marginLeft, int marginTop, int rotation) {
    }

    @Implementation
    protected void native_gl_set_blur_enabled(long player, boolean enabled) {
    }

    @Implementation
    protected long native_video_player_init() {
        long pointer = nextPointer.getAndIncrement();
        videoPlayers.put(pointer, this);
        return pointer;
    }

    @Implementation
    protected static boolean native_video_player_start(long video, String filePath) {
        ShadowPlayerEngine player = videoPlayers.get(video);
        if (player == null || !new File(filePath).canRead()) {
            return false;
        }
        player.videoPlaying = true;
        player.nextVideoFrame();
        return true;
    }

    private void nextVideoFrame() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (videoPlaying) {
                engine.onRenderReady();
                nextVideoFrame();
            }
        }, VIDEO_FRAME_MILLIS);
    }

    @Implementation
    protected static void native_video_player_stop(long video) {
        ShadowPlayerEngine player = videoPlayers.get(video);
        if (player != null) {
            player.videoPlaying = false;
        }
    }

    @Implementation
    protected static void native_video_player_render(long video, long player) {
    }

    @Implementation
    protected static int native_video_player_get_width(long video) {
        return 0;
    }

    @Implementation
    protected static int native_video_player_get_height(long video) {
        return 0;
    }

    @Implementation
    protected static void native_video_player_destroy(long video) {
        videoPlayers.remove(video);
    }
}
