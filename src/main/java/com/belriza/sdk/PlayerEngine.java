/*
 * Drives one remote streaming session: it connects the native player to a VM on a private looper
 * thread and renders either the stream or a local video through GLSurfaceView callbacks. It also
 * plays decoded audio and reports session start, finish and failure to listeners on the main
 * thread. connectToVM builds the start message from PlayerOptions, starts the engine thread and
 * arms a connect timeout. Native callbacks such as onRenderReady, onStreamInfoReceived and
 * onAudioReady move the session state forward. stop() posts the disconnect to the engine thread
 * and tears down audio on the main thread. Container size, content size and surface rotation are
 * shared with onDrawFrame through the sizeChanged flag.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(8)
public class PlayerEngine implements GLSurfaceView.Renderer {
    private static final String TAG = PlayerEngine.class.getSimpleName();
    protected static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_SYSTEM;

    /**
     * Milliseconds after connect within which a first frame must have rendered; a stop later than
     * this with no frame is reported as NO_FRAME.
     */
    private static final int FRAME_TIMEOUT = 4000;
    /**
     * Default milliseconds before mTimeoutRunnable fails a session that has not reached STARTED.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private static final int AUDIO_SAMPLE_RATE = 48000;
    /**
     * Lower bound in bytes for the audio buffer, applied when the platform minimum is smaller.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;

    private enum VideoState {
        STOPPED, STARTING, STARTED
    }

    /**
     * Session lifecycle: STOPPED until the first rendered frame, then STARTED; FINISHED and FAILED
     * are terminal, and the dispatch methods refuse to leave them.
     */
    private enum State {
        STOPPED, STARTED, FINISHED, FAILED
    }

    // Describes what error has occurred if the session fails
    public enum ErrorCode {
        /**
         * Listeners receive the ordinal as an int through dispatchSessionFailed, so reordering
         * these constants changes the codes they see.
         */
        NONE, WEBSOCKET_CONNECT, UDP_HOLE_PUNCH, RTP_CONNECT, API_CONNECT, TIMEOUT, NO_FRAME
    }

    private GLSurfaceView mSurfaceView;

    private List<SessionListener> mSessionListeners;
    private PlayerOptions mPlayerOptions;

    private VideoState mVideoState;
    /**
     * Native handles; zero means not created or already destroyed in finalize.
     */
    private long mNativeVideoPointer;
    private long mNativePointer;

    private Runnable mOnCaptureComplete;
    /**
     * Surface pixels from onSurfaceChanged, and the remote frame size from setContentSize or the
     * local video.
     */
    private int containerHeight, containerWidth;
    private int contentHeight, contentWidth;
    /**
     * Letterbox offsets and scale computed in configureNativeSize and reused by
     * createNormalizedPoint to map touches back to content pixels.
     */
    private int marginLeft, marginTop;
    private float scale;
    private String mSessionToken;

    private int mSurfaceRotation;
    private int mDeviceRotation;
    private OrientationUtils mOrientationUtils;

    private State mState;

    /**
     * Handler on the engine thread's looper; every native send, connect and disconnect runs on
     * that thread through it.
     */
    private Handler mEngineHandler;
    /** Set by stop(); an engine thread that sees it before it has its handler does not connect. */
    private boolean mStopRequested;
    private Handler mMainHandler;

    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;

    private long mTimeStarting = 0;
    private long mTimeStarted = 0;

    private boolean mFrameRendered;
    private boolean mAudioEnabled;
    private AudioTrack mAudioTrack;
    private byte[] mAudioOutBuffer;
    /**
     * Set whenever rotation, container or content size changes; onDrawFrame consumes it on the GL
     * thread to call configureNativeSize once.
     */
    private boolean sizeChanged;

    public PlayerEngine(String hostAddress) {
        mNativePointer = native_player_init(hostAddress);
        mSessionListeners = Collections.synchronizedList(new ArrayList<SessionListener>());
        mState = State.STOPPED;
        mMainHandler = new Handler(Looper.getMainLooper());
        mFrameRendered = false;
        mAudioEnabled = true;
        mNativeVideoPointer = native_video_player_init();
        mVideoState = VideoState.STOPPED;

        // 48 kHz stereo 16-bit PCM; the track's buffer is the larger of the platform minimum and
        // 16000 bytes.
        int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < DEFAULT_AUDIO_BUFFER_SIZE) { bufferSize = DEFAULT_AUDIO_BUFFER_SIZE; }
        mAudioOutBuffer = new byte[bufferSize];
        mAudioTrack = new AudioTrack(VOLUME_CONTROL_STREAM, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mAudioOutBuffer.length, AudioTrack.MODE_STREAM);
    }

    public void connectToVM(final String host, final int port, final String token) {
        connectToVM(host, port, token, CONNECT_TIMEOUT);
    }

    /**
     * Options are resized to the container with the shorter side as width, so a 1920x1080
     * container sends width 1080 and height 1920. When options were already set, that same object
     * is changed in place. The session token is stored first because setPlayerOptions puts it into
     * the connection message. A new engine thread starts only when the session has not finished
     * and none is running, but the timeout is armed on every call.
     */
    public void connectToVM(final String host, final int port, final String token, int timeout) {
        mSessionToken = token;
        PlayerOptions playerOptions = mPlayerOptions;
        if (playerOptions == null) {
            playerOptions = new PlayerOptions();
            playerOptions.setProtocol("rtp");
            playerOptions.setBitRate(1536);
            playerOptions.setFecType("w8n2");
        }

        if (containerHeight > containerWidth) {
            playerOptions.setWidth(containerWidth);
            playerOptions.setHeight(containerHeight);
        } else {
            playerOptions.setWidth(containerHeight);
            playerOptions.setHeight(containerWidth);
        }
        setPlayerOptions(playerOptions);
        if (mState != State.FINISHED && mEngineHandler == null) {
            // The looper must be prepared before the handler is made and loop() blocks, so connect
            // runs first and queued sends follow on this thread until stop posts quit.
            Thread engineThread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    synchronized (PlayerEngine.this) {
                        // A stop that came before this handler existed could not post the
                        // disconnect and the quit below.
                        if (mStopRequested) {
                            return;
                        }
                        mEngineHandler = new Handler();
                    }
                    native_player_connect(mNativePointer, host, port, mSessionToken);
                    Looper.loop();
                }
            };
            // Cleared before the thread starts so a stop from an earlier session cannot suppress
            // this one.
            mStopRequested = false;
            engineThread.start();
            mTimeStarting = System.currentTimeMillis();
        }
        mMainHandler.postDelayed(mTimeoutRunnable, timeout);
    }

    /**
     * Audio teardown is posted to the main thread, and the close message and disconnect go to the
     * engine thread. Both engine runnables go through the same handler, so the close is queued
     * ahead of the disconnect. sendJSON only posts while the session is STARTED. If no connect
     * ever set mTimeStarting, elapsed time is the whole clock value, so a session without a frame
     * always counts as NO_FRAME. For example, a stop 5000 ms after connect with no frame fails,
     * while one at 3000 ms finishes normally.
     */
    public void stop() {
        Log.i(TAG, "Stopping native player");
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVideoPlaying()) {
                    stopVideo();
                }
                // Locks the same monitor as onAudioReady so a write cannot run while the track is
                // being released; the null check covers a second stop.
                synchronized (PlayerEngine.this) {
                    if (mAudioTrack != null) {
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Error stopping audiotrack", e);
                        }
                        mAudioTrack.release();
                    }

                    mAudioTrack = null;
                }

            }
        });
        synchronized (this) {
            mStopRequested = true;
        }
        if (mEngineHandler != null) {
            try {
                sendJSON(new JSONObject().put("action", "close"));
            } catch (JSONException e) {
            }

            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_disconnect(mNativePointer);
                    Looper.myLooper().quit();
                }
            });
            // Clearing the handler lets a later connectToVM start a fresh engine thread.
            mEngineHandler = null;
        }
        long timePlaying = System.currentTimeMillis() - mTimeStarting;
        if (!mFrameRendered && timePlaying >= FRAME_TIMEOUT) {
            // No frame was rendered within the frame timeout
            dispatchSessionFailed(ErrorCode.NO_FRAME, "Session ended before receiving a frame");
        } else {
            dispatchSessionFinished();
        }
    }

    private native long native_player_init(String playerId);
    private native void native_player_connect(long nativePlayer, String vmHost, int vmPort, String token);
    private native void native_player_set_connection_message(long nativePlayer, String message);
    private native void native_player_disconnect(long nativePlayer);
    private native void native_player_destroy(long nativePlayer);

    private native void native_gl_render(long nativePlayer);
    private native void native_gl_resize(long nativePlayer, int width, int height, int marginLeft, int marginTop, int rotation);

    private native void native_send_event(long nativePlayer, CVMEvent event, boolean flush);
    private native void native_send_json(long nativePlayer, String stringified);

    private native long native_video_player_init();
    private static native boolean native_video_player_start(long nativeVideoPlayer, String filePath);
    private static native void native_video_player_stop(long nativeVideoPlayer);
    private static native void native_video_player_render(long nativeVideoPlayer, long mainPlayerPointer);
    private static native int native_video_player_get_width(long nativeVideoPlayer);
    private static native int native_video_player_get_height(long nativeVideoPlayer);
    private static native void native_video_player_destroy(long nativeVideoPlayer);

    private native void native_gl_set_blur_enabled(long nativePointer, boolean value);

    @Override
    public void finalize() {
        // Each handle is zeroed after destroy so a repeated call does not destroy it twice.
        if (mNativePointer != 0) {
            native_player_destroy(mNativePointer);
            mNativePointer = 0;
        }
        if (mNativeVideoPointer != 0) {
            native_video_player_destroy(mNativeVideoPointer);
            mNativeVideoPointer = 0;
        }
    }

    public void setView(GLSurfaceView view) {
        mSurfaceView = view;
        if (mSurfaceView != null) {
            mOrientationUtils = new OrientationUtils((WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE));
        }
        // Reruns orientation logic now that display rotation is available, which also marks the
        // size as changed.
        configureRotation();
    }

    public boolean isRunning() {
        return mState == State.STARTED;
    }

    /**
     * Serializes the options and adds action "start" and the current session token, then hands the
     * string to native code as the message sent on connect. Null options or a serialization error
     * still produce a message with just those two keys.
     */
    public void setPlayerOptions(PlayerOptions options) {
        mPlayerOptions = options;
        JSONObject object = null;
        if (mPlayerOptions != null) {
            try {
                object = mPlayerOptions.toJSON();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize playerOptions", e);
            }
        }
        if (object == null) {
            object = new JSONObject();
        }
        try {
            object.put("action", "start");
            object.put("session_token", mSessionToken);
        } catch (JSONException e) {
        }
        native_player_set_connection_message(mNativePointer, object.toString());
    }

    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
        configureRotation();
    }

    public void setBlurEnabled(boolean enabled) {
        // Does nothing unless the global VoxelSDK.blurEnabled flag is set.
        if (!VoxelSDK.blurEnabled) { return; }
        native_gl_set_blur_enabled(mNativePointer, enabled);
    }

    public void setAudioEnabled(boolean audioEnabled) {
        mAudioEnabled = audioEnabled;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    public int getSurfaceRotation() {
        return mSurfaceRotation;
    }

    /**
     * Runs the callback at once on the calling thread and then clears it; no pixels are read here.
     */
    public void captureBitmap(Runnable onComplete) {
        mOnCaptureComplete = onComplete;
        if (mOnCaptureComplete != null) {
            mOnCaptureComplete.run();
            mOnCaptureComplete = null;
        }
    }

    /**
     * Dropped unless the session is STARTED, which also guarantees a started engine. The native
     * call is posted so it runs on the engine thread.
     */
    protected void sendEvent(final CVMEvent event, final boolean flush) {
        if (!isRunning()) { return; }
        mEngineHandler.post(new Runnable() {
            @Override
            public void run() {
                native_send_event(mNativePointer, event, flush);
            }
        });
    }

    protected void sendJSON(final JSONObject jsonObj) {
        if (!isRunning()) { return; }
        mEngineHandler.post(new Runnable() {
            @Override
            public void run() {
                native_send_json(mNativePointer, jsonObj.toString());
            }
        });
    }

    // Converts touch points to normalized coordinates (0-1)
    protected Point createNormalizedPoint(float x, float y) {
        // Removes the letterbox margins so the point is relative to the drawn content.
        float tempX = x - marginLeft;
        float tempY = y - marginTop;

        // For a rotated surface, the point is turned by the negative rotation about a pivot at
        // half the shorter container side when the normalized angle is below 180, or half the
        // longer side otherwise.
        if (mSurfaceRotation > 0) {
            int rotation = 0 - mSurfaceRotation;
            rotation = OrientationUtils.normalizeDegrees(rotation);
            int noBlackBarSize = rotation < 180 ? Math.min(containerHeight, containerWidth) : Math.max(containerHeight, containerWidth);
            noBlackBarSize /= 2;
            float radians = (float) (rotation * Math.PI / 180f);
            float newX = (float) (noBlackBarSize + ((tempX - noBlackBarSize) * Math.cos(radians)) - ((tempY - noBlackBarSize) * Math.sin(radians)));
            float newY = (float) (noBlackBarSize + ((tempX - noBlackBarSize) * Math.sin(radians)) + ((tempY - noBlackBarSize) * Math.cos(radians)));
            tempX = newX;
            tempY = newY;
        }

        Point p = new Point();
        // Divides by the fit scale to get content pixels. With scale 0.5, a touch at 300 maps to
        // 600 and is clamped to contentWidth if it lies past the edge.
        p.x = (int) (tempX / scale);
        p.y = (int) (tempY / scale);

        if (p.x < 0) { p.x = 0; }
        if (p.x > contentWidth) { p.x = contentWidth; }
        if (p.y < 0) { p.y = 0; }
        if (p.y > contentHeight) { p.y = contentHeight; }

        p.x /= contentWidth;
        p.y /= contentHeight;

        return p;
    }

    /**
     * Host orientation comes from the display, client orientation from AppInfo. Landscape on both
     * undoes the app's orientation, a landscape host with a portrait client undoes the device
     * rotation, and a portrait host with a landscape client applies it. Otherwise no rotation is
     * used. Without OrientationUtils the host counts as portrait and mDeviceRotation keeps its
     * last value.
     */
    protected void configureRotation() {
        boolean hostLandscape = false;
        if (mOrientationUtils != null) {
            hostLandscape = mOrientationUtils.isLandscape();
            mDeviceRotation = mOrientationUtils.getDisplayRotation();
        }
        boolean clientLandscape = false;
        if (mAppInfo != null) {
            clientLandscape = mAppInfo.isLandscape();
        }

        if (hostLandscape) {
            if (mAppInfo != null && clientLandscape) { // Both Host and Client is landscape
                mSurfaceRotation = 0 - mAppInfo.getOrientation();
            } else { // Host is landscape, but client is not (only need to rotate back to portrait)
                mSurfaceRotation = 0 - mDeviceRotation;
            }
        } else {
            if (clientLandscape) { // Host is in portrait, client is landscape
                mSurfaceRotation = mDeviceRotation;
            } else {
                mSurfaceRotation = 0;
            }
        }
        mSurfaceRotation = OrientationUtils.normalizeDegrees(mSurfaceRotation);
        sizeChanged = true;
    }

    protected void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        // Keeps AppInfo's reported size in step with the stream's actual content size.
        if (mAppInfo != null) {
            mAppInfo.setWidth(contentWidth);
            mAppInfo.setHeight(contentHeight);
        }
        sizeChanged = true;
    }

    public void addSessionListener(SessionListener listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!mSessionListeners.contains(listener)) {
            mSessionListeners.add(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        mSessionListeners.remove(listener);
    }

    public boolean isVideoPlaying() {
        return mVideoState == VideoState.STARTING || mVideoState == VideoState.STARTED;
    }

    /**
     * Returns true if a video is already playing. A successful native start only moves to
     * STARTING; onDrawFrame promotes it to STARTED on the first drawn video frame.
     */
    public synchronized boolean startVideo(String file) {
        if (isVideoPlaying()) { return true; }
        if (native_video_player_start(mNativeVideoPointer, file)) {
            mVideoState = VideoState.STARTING;
        }
        return isVideoPlaying();
    }

    public synchronized void stopVideo() {
        // Idempotent, so stop() and onStreamInfoReceived can call it without checking state.
        if (mVideoState == VideoState.STOPPED) {
            return;
        }
        mVideoState = VideoState.STOPPED;
        native_video_player_stop(mNativeVideoPointer);
    }

    protected void dispatchVideoStarted() {
        // Fires once per video, on the STARTING to STARTED transition.
        if (mVideoState != VideoState.STARTING) { return; }
        mVideoState = VideoState.STARTED;

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SessionListener> itr = mSessionListeners.iterator();
                while (itr.hasNext()) {
                    itr.next().onVideoStarted();
                }
            }
        });
    }

    protected void dispatchSessionStarted() {
        // Only a STOPPED session can start, and the pending connect timeout is cancelled.
        // Listeners are called on the main thread.
        if (mState != State.STOPPED) { return; }
        mTimeStarted = System.currentTimeMillis();
        mState = State.STARTED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SessionListener> itr = mSessionListeners.iterator();
                while (itr.hasNext()) {
                    itr.next().onSessionStarted(mAppInfo, mCampaignInfo);
                }
            }
        });
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fails only if the session never reached STARTED; a session already finished or
            // failed is ignored by dispatchSessionFailed.
            if (mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT, "Could not connect after timeout");
            }
        }
    };

    protected void dispatchSessionFailed(final int error, final String failedMessage) {
        // Terminal: the first failure or finish wins. Listeners are cleared after notification, so
        // later events reach none of them.
        if (mState == State.FAILED || mState == State.FINISHED) { return; }
        mState = State.FAILED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SessionListener> itr = mSessionListeners.iterator();
                while (itr.hasNext()) {
                    itr.next().onSessionFailed(error, failedMessage);
                }
                mSessionListeners.clear();
            }
        });
    }

    protected void dispatchSessionFailed(ErrorCode error, final String failedMessage) {
        dispatchSessionFailed(error.ordinal(), failedMessage);
    }

    protected void dispatchSessionFinished() {
        if (mState == State.FAILED || mState == State.FINISHED) { return; }
        // A session that never started is stamped now, so its reported duration is about 0 ms
        // rather than the whole clock value.
        if (mTimeStarted == 0) {
            mTimeStarted = System.currentTimeMillis();
        }
        final long duration = System.currentTimeMillis() - mTimeStarted;
        mState = State.FINISHED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SessionListener> itr = mSessionListeners.iterator();
                while (itr.hasNext()) {
                    itr.next().onSessionFinished(duration);
                }
                mSessionListeners.clear();
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Size is applied on the GL thread before drawing so native resize and render see
        // consistent values.
        if (sizeChanged) {
            configureNativeSize();
            sizeChanged = false;
        }
        if (mSurfaceView == null) { return; }
        // A local video takes priority over the stream, which is drawn only once the session is
        // STARTED.
        if (isVideoPlaying()) {
            if (mVideoState == VideoState.STARTING) {
                dispatchVideoStarted();
            }
            native_video_player_render(mNativeVideoPointer, mNativePointer);
        } else if (isRunning()) {
            native_gl_render(mNativePointer);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        containerHeight = height;
        containerWidth = width;
        sizeChanged = true;
    }

    /****** Native callbacks ******/
    public void onStreamInfoReceived(String objectString) {
        if (objectString == null) { return; }
        try {
            JSONObject object = new JSONObject(objectString);

            stopVideo(); // We can end any playing videos
            if (object.has("width") && object.has("height")) {
                int width = object.getInt("width");
                int height = object.getInt("height");
                setContentSize(width, height);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse JSON: " + objectString);
        }
    }

    public void onRenderReady() {
        // The first frame starts the session only while STOPPED and no local video is playing;
        // mFrameRendered then stops stop() from reporting NO_FRAME.
        if (mState == State.STOPPED) { // We received the first frame when we are already finished. Don't dispatch that.
            if (!isVideoPlaying()) {
                dispatchSessionStarted();
                mFrameRendered = true;
            }
        }
        if (mSurfaceView == null) { return; }
        // A local video with no known content size takes its size from the native video player so
        // scaling can be computed.
        if (isVideoPlaying() && (contentWidth == 0 || contentHeight == 0)) {
            setContentSize(native_video_player_get_width(mNativeVideoPointer), native_video_player_get_height(mNativeVideoPointer));
        }
        mSurfaceView.requestRender();
    }

    /**
     * Lazily starts the track on the first buffer and writes size bytes. Buffers are dropped when
     * audio is disabled, the track has been released, or the session finished. Write errors on a
     * stopped track are ignored.
     */
    public synchronized void onAudioReady(byte[] outBuffer, int size) {
        if (!mAudioEnabled) { return; }

        if (mAudioTrack != null && mState != State.FINISHED) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    mAudioTrack.play();
                }
                mAudioTrack.write(outBuffer, 0, size);
            } catch (IllegalStateException e) {
            }
        }
    }

    public void onStreamDisconnected() {
        stop();
    }

    public void onSessionFailed(int errorCode, String errorMessage) {
        dispatchSessionFailed(errorCode, errorMessage);
    }

    // Scales the content to fit the container and passes the resulting size and margins to native code
    private synchronized void configureNativeSize() {
        // Skipped until both the content and container sizes are known, which also avoids dividing
        // by a zero width.
        if (contentWidth == 0 || containerWidth == 0) { return; }

        int tmpWidth = contentWidth;
        int tmpHeight = contentHeight;

        // A landscape display swaps content sides before fitting.
        if (mOrientationUtils != null && mOrientationUtils.isLandscape()) {
            tmpWidth = contentHeight;
            tmpHeight = contentWidth;
        }

        // Fit-inside scale. Example: 1280x720 content in a 1080x1920 portrait container gives
        // scale min(0.84375, 2.667) = 0.84375, a drawn size of 1080x607, marginLeft 0 and
        // marginTop (1920 - 607) / 2 = 656.
        scale = Math.min(containerWidth * 1.0f / tmpWidth, containerHeight * 1.0f / tmpHeight);

        int computedWidth = (int) (tmpWidth * scale);
        int computedHeight = (int) (tmpHeight * scale);

        marginLeft = (containerWidth - computedWidth) / 2;
        marginTop = (containerHeight - computedHeight) / 2;

        native_gl_resize(mNativePointer, computedWidth, computedHeight, marginLeft, marginTop, mSurfaceRotation);
    }
}
