/*
 * Shows a full-screen, landscape video ad and reports what happens to it. onCreate reads a
 * VideoAdActivityEntity from the intent, builds layered views and hands the source link to
 * VideoCacheHelper. That helper's callbacks then start the VideoView, end the activity or send
 * back_to_static. Once the player prepares, a Handler loop runs every second on the main thread:
 * it updates the countdown, requests each percentage track URL once and posts progress messages
 * through MessageCenter under the entity's controller id. The close button gates leaving, since
 * back and taps do nothing until it shows: on the latency timer, mid-playback for long ads, on
 * player error or at completion.
 */
package com.tordetec.appsponsorsdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.VideoAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.VideoAdMessage;
import com.tordetec.appsponsorsdk.net.ReportAdClickedTask;
import com.tordetec.appsponsorsdk.net.ReportAdProgressTask;
import com.tordetec.appsponsorsdk.net.WinURLPageTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.utils.DefaultOnGestureListener;
import com.tordetec.appsponsorsdk.utils.GooglePlayServicesChecker;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.tordetec.appsponsorsdk.video.VideoCacheHelperListener;
import com.tordetec.appsponsorsdk.view.CircleView;
import com.tordetec.appsponsorsdk.view.CloseButton;
import com.tordetec.appsponsorsdk.view.VideoAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class VideoAdActivity extends Activity implements VideoCacheHelperListener {

    private static final String TAG = "TORDETEC." + VideoAdActivity.class.getSimpleName();

    /**
     * Intent extra key for the serialized VideoAdActivityEntity; it must be present, since
     * onCreate uses the entity right away.
     */
    public static final String APS_VIDEO_ACTIVITY_ENTITY_KEY = "videoActivityEntity";
    private static final String APS_PROGRESS_TEXT = "seconds remaining";
    /**
     * ARGB colour: alpha B3 (179 of 255) over black, a translucent strip behind the countdown.
     */
    private static final String APS_TRANSPARENT_VIEW_COLOR = "#B3000000";

    /**
     * Id given to the VideoAdView in setupAdView so startVideoView can find it with findViewById.
     */
    private static final int VIDEO_VIEW_ID = 17;
    private static final int UPDATE_INTERVAL_MILLISEC = 1000;
    /**
     * Only ads whose player duration is longer than this many seconds may show the close button
     * during playback.
     */
    private static final int AD_SKIPPABLE_THRESHOLD_SEC = 15;
    /**
     * With the threshold above, the close button fades in once at least this many whole seconds
     * have played.
     */
    private static final int AD_COULD_BE_CLOSED_LIMIT_SEC = 5;
    /**
     * Delay of the fallback timer that shows the close button if the video has not prepared by
     * then.
     */
    private static final int SHOW_CLOSE_BUTTON_LATENCY_MILLISEC = 5000;

    private VideoAdActivityEntity activityEntity;

    /* Video playback related fields */
    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private Handler videoAdHandler;
    /**
     * Player duration in milliseconds, kept so onResume can seek to the end after completion.
     */
    private int videoDurationFromPlayer;
    /**
     * Playback position in milliseconds, saved on pause or screen-off and restored in onResume.
     */
    private int stopPosition;
    /**
     * Set by the first prepare and never cleared; it gates resuming, screen-off pausing and the
     * one-time start reports.
     */
    private boolean isReadyToPlay;
    /**
     * Set once on completion, so end tracking and finish messages fire only once and resume does
     * not restart playback.
     */
    private boolean isFinishedPlay;
    private boolean needToShowCloseInPlaying;

    private CircleView circleView;
    private View transparentView;
    private TextView secondsTextView;
    private TextView progressText;
    private ImageButton closeButton;
    private ProgressBar loading;

    /**
     * Orientation before landscape was forced, restored by finish.
     */
    private int previousOrientation;

    /**
     * Parallel to trackPoints: the URL at an index is requested when progress reaches the
     * percentage at the same index.
     */
    private List<String> trackUrls;
    private List<Integer> trackPoints;
    /**
     * Same length as trackPoints, true once that point has been reported; null when no point
     * parsed, which turns tracking off.
     */
    private boolean[] trackedPoints;

    private Timer latencyTimer;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }

        videoAdHandler = new Handler();

        // Must run before addViewComponents, because requestWindowFeature only takes effect before
        // setContentView.
        setupOrientation();

        activityEntity = (VideoAdActivityEntity) getIntent()
                .getSerializableExtra(APS_VIDEO_ACTIVITY_ENTITY_KEY);
        boolean cacheRequired = activityEntity.isCacheRequired();

        String trackUrlString = activityEntity.getTrackUrlString();
        if (trackUrlString != null) {
            // A parse failure leaves this null, which resolveTrackUrls treats as no tracking.
            JSONObject trackUrlJson = null;
            try {
                trackUrlJson = new JSONObject(trackUrlString);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to parse track url:", e);
            }
            resolveTrackUrls(trackUrlJson);
        }

        String videoFileLink = activityEntity.getVideoSrcUrl();
        // A zero duration or a missing or empty link ends the activity before any view or cache
        // work starts.
        if (activityEntity.getVideoDuration() == 0 || videoFileLink == null || videoFileLink.isEmpty()) {
            finish();
        } else {
            addViewComponents();
            VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
            // The helper answers through this activity's VideoCacheHelperListener methods; the
            // latency flag later decides in onNoCacheFileFound whether streaming from the source
            // is allowed.
            videoCacheHelper.handleFile(videoFileLink, cacheRequired,
                    activityEntity.isVideoLatencyCheckOkay());
            // Started after the file request, so the close button still appears after five seconds
            // if the video never prepares.
            setupLatencyTimer();
        }
    }

    /**
     * Runs from the completion listener. It hides the countdown overlay every time, but the
     * reports, end tracking and close button happen only on the first completion. Clearing
     * deferClick lets a tap on the finished ad open the click URL.
     */
    public void onVideoAdCompletion() {
        activityEntity.setDeferClick(false);
        progressText.setVisibility(View.GONE);
        circleView.setVisibility(View.GONE);
        secondsTextView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        if (!isFinishedPlay) {
            isFinishedPlay = true;
            adPlayed();
            closeButton.setVisibility(View.VISIBLE);
            sendMessage("video_finish_playing");
            if (activityEntity.isRewardedAd()) {
                sendMessage("video_finish_playing_reward");
            }
            String url = activityEntity.getTrackEndUrl();
            if (url!=null) {
                new ReportAdProgressTask().execute(url);
            }
        }
    }

    private void onVideoAdPrepared(long preparedStarted, MediaPlayer mediaPlayer) {
        if (BuildConstant.isDebugBuild) {
            Log.d(TAG, "Video is ready to play");
            Log.d(TAG, "prepared time : " + (System.currentTimeMillis() - preparedStarted) / 1000
                    + "s");
        }
        // Preparing in time stops the fallback timer, so from then on the close button shows only
        // by the playback rules.
        latencyTimer.cancel();

        this.mediaPlayer = mediaPlayer;

        boolean preparedBefore = isReadyToPlay;
        isReadyToPlay = true;

        loading.setVisibility(View.GONE);
        // The player gives milliseconds: 32500 becomes 32 seconds and replaces the entity's
        // duration. A duration that yields 0 keeps the entity's value.
        videoDurationFromPlayer = mediaPlayer.getDuration();
        int videoDurationSeconds = videoDurationFromPlayer / 1000;

        if (videoDurationSeconds != 0) {
            activityEntity.setVideoDuration(videoDurationSeconds);
        }

        // A 16 s ad may be closed mid-playback; a 15 s ad gets no close button until it ends or
        // errors.
        if (videoDurationSeconds > AD_SKIPPABLE_THRESHOLD_SEC) {
            needToShowCloseInPlaying = true;
        }

        // The view prepares again when the app returns from the background; only the first prepare
        // starts the once-per-second progress loop, one interval on, and reports start and impression.
        if (!preparedBefore) {
            videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
            sendMessage("video_start_to_play");
            // report impression
            final String winUrl = activityEntity.getWinUrl();
            new WinURLPageTask().execute(winUrl);
        }
    }

    /**
     * A tap on the video opens the ad, but only when the click is not deferred and the close
     * button is showing. It stops playback, appends the tracking parameter to the entity's click
     * URL, sends clicked and disappear messages and reports the click in the background. With no
     * click URL only the result is set.
     */
    private void onSingleTap() {
        if (activityEntity.isDeferClick() || closeButton.getVisibility() != View.VISIBLE) {
            return;
        }

        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        String clickUrl = activityEntity.getClickUrl();
        if (clickUrl != null) {
            // special Url param for tracking
            String oebClickUrl = new StringBuilder().append(clickUrl).append("&_cpv=1").toString();
            activityEntity.setClickUrl(oebClickUrl);
            sendMessage("video_ad_clicked");
            sendMessage("video_ad_disappear");

            // clicked task
            ReportAdClickedTask reportClickedTask = new ReportAdClickedTask(VideoAdActivity.this);

            // On Honeycomb and later the task goes to the thread pool, so it does not wait behind
            // other AsyncTasks on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                reportClickedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activityEntity.getClickUrl());
            } else {
                reportClickedTask.execute(activityEntity.getClickUrl());
            }
        }

        adPlayed();
    }

    /**
     * Rescheduled every second from the first prepare until onDestroy removes it; while paused or
     * stopped it only reschedules itself.
     */
    private void updateCurrentPosition() {
        if (videoView.isPlaying()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            resolveCurrentPosition(currentPosition);
            // Position is in milliseconds and duration in seconds, so dividing by both and by 10
            // gives a percentage: 15000 ms of a 30 s ad gives 15000 / 30 / 10 = 50.
            int percentageComplete = (int) (((double) currentPosition) / activityEntity
                    .getVideoDuration() / 10);
            resolveTrackedPoints(percentageComplete);
            sendMessage(new VideoAdMessage("video_progress", percentageComplete));
        }
        videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
    }

    /**
     * Reports every track point whose percentage has been reached, once per point; a jump past
     * several points fires them all in one pass.
     */
    private void resolveTrackedPoints(int percentageComplete) {
        if (trackedPoints != null) {
            int size = trackedPoints.length;
            for (int index = 0; index < size; index++) {
                if (!trackedPoints[index] && index < size
                        && (percentageComplete >= trackPoints.get(index))) {
                    new ReportAdProgressTask().execute(trackUrls.get(index));
                    trackedPoints[index] = true;
                }
            }
        }
    }

    /**
     * Shows the countdown overlay and the remaining whole seconds: a 30 s ad at 12400 ms shows 30
     * - 12 = 18.
     */
    private void resolveCurrentPosition(int currentPositionMillisec) {
        progressText.setVisibility(View.VISIBLE);
        secondsTextView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);
        transparentView.setVisibility(View.VISIBLE);

        secondsTextView.setText(String.valueOf(activityEntity.getVideoDuration()
                - (currentPositionMillisec / 1000)));

        // Fades the close button in at most once during playback, and only for skippable ads over
        // the threshold. Whole seconds played plus one must exceed 5: 4999 ms gives 4 + 1 = 5, not
        // yet, while 5000 ms gives 6.
        if (!activityEntity.isNotSkippable() && closeButton.getVisibility() != View.VISIBLE
                && needToShowCloseInPlaying
                && (currentPositionMillisec / 1000) + 1 > AD_COULD_BE_CLOSED_LIMIT_SEC) {
            closeButton.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(1000);
            closeButton.startAnimation(fadeIn);
        }
    }

    private void setupLatencyTimer() {
        latencyTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so the view change is posted to the
        // handler created on the main thread in onCreate.
        latencyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                videoAdHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, SHOW_CLOSE_BUTTON_LATENCY_MILLISEC);
    }

    /**
     * A single instance, so onDestroy can remove exactly the callbacks this loop posts.
     */
    private Runnable updateCurrentPosition = new Runnable() {
        @Override
        public void run() {
            updateCurrentPosition();
        }
    };

    /**
     * Records the current orientation before landscape is forced, so finish can restore it.
     */
    private void setupOrientation() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        previousOrientation = getResources().getConfiguration().orientation;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Builds the parallel point and URL lists from the JSON keys. The number is read from each key
     * starting at character 30, and keys whose remainder is not an integer are logged and skipped.
     * Points follow the JSONObject key order, so they need not be sorted.
     */
    private void resolveTrackUrls(JSONObject trackUrlJson) {
        if (trackUrlJson != null) {
            Iterator<String> keys = trackUrlJson.keys();
            trackPoints = new ArrayList<Integer>();
            trackUrls = new ArrayList<String>();
            while (keys.hasNext()) {
                String key = keys.next();
                int index = -1;
                try {
                    index = Integer.parseInt(key.substring(30));
                } catch (NumberFormatException numberFormatException) {
                    Log.e(TAG, "Number format exception occured during track url resolving: ",
                            numberFormatException);
                }
                if (index != -1) {
                    trackPoints.add(index);
                    trackUrls.add(trackUrlJson.optString(key));
                }
            }
            // With no parsed point trackedPoints stays null, and resolveTrackedPoints does
            // nothing.
            if (trackPoints.size() > 0) {
                trackedPoints = new boolean[trackPoints.size()];
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Pauses when the screen is off during a configuration change and keeps the position for
        // onResume; before prepare there is nothing to keep.
        if (!powerManager.isScreenOn() && isReadyToPlay) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onPause() {
        // videoView stays null until the cache helper reports a playable file.
        if (videoView != null && videoView.isPlaying()) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes from the saved position once prepared and not yet finished; a finished ad is
        // moved to its end instead of replayed.
        if (videoView != null && isReadyToPlay && !isFinishedPlay) {
            videoView.seekTo(stopPosition);
            videoView.start();
        } else if (isFinishedPlay && videoDurationFromPlayer != 0) {
            videoView.seekTo(videoDurationFromPlayer);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the close button shows; after that it sets the result and sends
        // video_close_clicked before closing.
        if (closeButton.getVisibility() == View.GONE) {
            return;
        }

        adPlayed();
        sendMessage("video_close_clicked");
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Any recorded orientation other than landscape is restored as portrait.
        if (previousOrientation != Configuration.ORIENTATION_UNDEFINED) {
            setRequestedOrientation(previousOrientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the progress loop from rescheduling itself against the destroyed activity's views.
        videoAdHandler.removeCallbacks(updateCurrentPosition);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onCacheError(int errorCode) {
        // finish is posted to the main-thread handler, so it runs there whichever thread reports
        // the error.
        videoAdHandler.post(new Runnable() {
            @Override
            public void run() {
                VideoAdActivity.this.finish();
            }
        });
    }

    @Override
    public void onFileReadyToPlay(Uri videoUri) {
        Log.d(TAG, "Video is onFileReadyToPlay");
        startVideoView(videoUri);
    }

    @Override
    public void onFileReady() {
        sendMessage("video_file_ready");
    }

    @Override
    public void onNoCacheFileFound() {
        Log.d(TAG, "Video is onNoCacheFileFound");
        // Without a cached copy, it streams straight from the source link when the latency check
        // allows. Otherwise it asks the controller, passing this activity, to fall back to a
        // static ad.
        if (activityEntity.isVideoLatencyCheckOkay()) {
            startVideoView(Uri.parse(activityEntity.getVideoSrcUrl()));
        } else {
            sendMessage(new VideoAdMessage("back_to_static", this));
        }
    }

    /**
     * Listeners are attached on the first call only; a later call swaps the URI and starts again.
     * preparedStarted is taken on that first call, and the debug prepare time is measured from it.
     */
    private void startVideoView(final Uri videoFileUri) {
        if (videoView == null) {
            videoView = (VideoView) findViewById(VIDEO_VIEW_ID);

            gestureDetector = new GestureDetector(this, mGestureListener);

            videoView.setOnTouchListener(new VideoViewTouchListener());

            final long preparedStarted = System.currentTimeMillis();
            videoView.setOnPreparedListener(setupOnPreparedListener(preparedStarted));
            videoView.setOnCompletionListener(new VideoAdCompletionListener());
            videoView.setOnErrorListener(setupOnErrorListener());
        }
        videoView.setVideoURI(videoFileUri);

        videoView.start();
    }

    private MediaPlayer.OnErrorListener setupOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
                if (BuildConstant.isDebugBuild) {
                    Log.d(TAG, "video media player error code : " + errorCode + " extra : " + extra);
                }
                // Returning true marks the error as handled, so the completion listener is not
                // invoked for a failed playback; the close button shows so the user can leave.
                closeButton.setVisibility(View.VISIBLE);
                return true;
            }
        };
    }

    private MediaPlayer.OnPreparedListener setupOnPreparedListener(
            final long preparedStarted) {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                onVideoAdPrepared(preparedStarted, mediaPlayer);
            }
        };
    }

    private void sendMessage(String message) {
        this.sendMessage(new VideoAdMessage(message));
    }

    /**
     * Every message goes to the MessageCenter instance for the entity's controller id.
     */
    private void sendMessage(VideoAdMessage videoAdMessage) {
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(videoAdMessage);
    }

    /**
     * Marks the ad as seen for the caller by setting result code 3 with an empty intent.
     */
    private void adPlayed() {
        videoAdHandler.removeMessages(0);
        setResult(3, new Intent());
    }

    private void addViewComponents() {
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(Color.BLACK);
        setupContainer(container);
        setContentView(container);
    }

    /**
     * The order sets the z-order: FrameLayout draws later children on top, so the video lies at
     * the bottom and the progress text above the close button.
     */
    private void setupContainer(FrameLayout container) {
        setupAdView(container);
        setupLoading(container);
        setupAlphaView(container);
        setupCircleView(container);
        setupSecondsTextView(container);
        setupCloseButton(container);
        setupProgressText(container);
    }

    private void setupSecondsTextView(FrameLayout container) {
        secondsTextView = new TextView(this);
        LayoutParams secondsTextLayoutparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        secondsTextLayoutparams.gravity = Gravity.TOP | Gravity.LEFT;
        secondsTextLayoutparams.topMargin = getPixel(5);
        secondsTextLayoutparams.leftMargin = getPixel(11);
        secondsTextLayoutparams.width = getPixel(18);
        secondsTextView.setLayoutParams(secondsTextLayoutparams);
        secondsTextView.setTextSize(14);
        secondsTextView.setGravity(Gravity.CENTER);
        secondsTextView.setTextColor(Color.WHITE);
        secondsTextView.setTypeface(Typeface.SANS_SERIF);
        secondsTextView.setText(String.valueOf(activityEntity.getVideoDuration()));
        container.addView(secondsTextView);
    }

    private void setupAdView(FrameLayout container) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        VideoAdView videoAdView = new VideoAdView(this);
        videoAdView.setId(VIDEO_VIEW_ID);
        layoutParams.gravity = Gravity.CENTER;
        videoAdView.setLayoutParams(layoutParams);
        container.addView(videoAdView);
    }

    private void setupLoading(FrameLayout container) {
        loading = new ProgressBar(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        loading.setLayoutParams(layoutParams);
        container.addView(loading);
    }

    @SuppressLint("NewApi")
    private void setupAlphaView(FrameLayout container) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        // The translucent strip is a tenth of the screen height, for example 108 px on a display
        // 1080 px high, and it sits at the default top-left position.
        params.height = point.y / 10;

        transparentView = new View(this);
        transparentView.setLayoutParams(params);
        transparentView.setBackgroundColor(Color.parseColor(APS_TRANSPARENT_VIEW_COLOR));
        container.addView(transparentView);
    }

    private void setupCircleView(FrameLayout container) {
        circleView = new CircleView(this);
        FrameLayout.LayoutParams circleViewLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        circleView.setLayoutParams(circleViewLayoutParams);
        container.addView(circleView);
    }

    private void setupCloseButton(FrameLayout container) {
        closeButton = new CloseButton(this);
        // Hidden until one of the show paths runs; back presses and taps wait on this visibility.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("video_close_clicked");
                sendMessage("video_ad_disappear");
                finish();
            }
        });
        container.addView(closeButton);
    }

    private void setupProgressText(FrameLayout container) {
        progressText = new TextView(this);
        LayoutParams progressTextLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        progressTextLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        progressTextLayoutParams.topMargin = getPixel(6);
        progressTextLayoutParams.leftMargin = getPixel(40);
        progressText.setLayoutParams(progressTextLayoutParams);
        progressText.setTextSize(12);
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(Typeface.SANS_SERIF);
        progressText.setText(APS_PROGRESS_TEXT);
        container.addView(progressText);
    }

    /**
     * Converts dp to pixels with the screen density and truncates: 11 dp at density 1.5 is 16.5,
     * giving 16.
     */
    private int getPixel(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private class VideoAdCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onVideoAdCompletion();
        }
    }

    private class VideoViewTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Only a single tap up is acted on; DefaultOnGestureListener handles every other gesture
     * callback.
     */
    private GestureDetector.OnGestureListener mGestureListener = new DefaultOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            return true;
        }
    };
}
