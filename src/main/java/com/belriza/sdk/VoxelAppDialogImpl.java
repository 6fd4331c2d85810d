/*
 * Runs an interstitial ad in a dialog. The ad has an optional preroll (a video, or a blurred live
 * session under an overlay), then a timed session streamed into the VoxelAppView, then an optional
 * postroll overlay. mState moves from STOPPED to PREROLL or SESSION when shown, from PREROLL to
 * SESSION on a preroll click, and from SESSION to POSTROLL when the session ends; it decides how
 * close requests, session callbacks and stops are handled. Session callbacks arrive through
 * SessionListener, and the AdTimer counts the session down and ends it. Normal endings go through
 * stopWithReason and closeDialog, whose onStop restores the host activity's orientation and volume
 * stream, sends metrics and tells the AdListener.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.CornerTextOverlay;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.OrientationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(12)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {

    /**
     * Close methods stored in mCloseMethod and sent as close_method in the interstitial event and
     * in the session stats.
     */
    protected static final String CLOSE_REASON_CLOSE_BUTTON = "button";
    protected static final String CLOSE_REASON_BACK = "back";
    protected static final String CLOSE_REASON_BACKGROUND = "backgrounded";

    /**
     * User actions passed to reportInterstitialEvent; only the close action adds a close_method to
     * the payload.
     */
    protected static final String USER_ACTION_CLOSE = "close";
    protected static final String USER_ACTION_CLICK = "click";

    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();
    /**
     * The dialog last shown, set at the end of show() and cleared by onStop() or by
     * isDialogShowing(); the static lifecycle forwarders act on it.
     */
    private static VoxelAppDialogImpl currentDialog = null;

    private AdTimer mAdTimer;
    private boolean mHasRequestedInstall;
    private boolean mLandscape;

    private VoxelInterstitialView mAppView;
    PrerollOverlayView mPrerollOverlay;

    /**
     * Stays null until a stop or a session failure sets it; logSessionMetrics reports it.
     */
    private FinishReason mFinishReason;
    private String mCloseMethod;
    /**
     * Session start time in ms, 0 until startSession runs; other methods read a value above zero
     * as "the session has started".
     */
    private long mSessionStartTime;
    private long mSessionFinishTime;


    private boolean mCloseEnabled;

    CornerTextOverlay mTextOverlay;

    private int mSavedOrientation;
    private int mSavedControlStream;
    private boolean mHasStopped;

    /**
     * Milliseconds from preroll start to its first frame or session start, sent as load_time.
     */
    private long mPrerollLoadTime;
    private long mPrerollStartTime;

    private VoxelAppDialog.AdListener mAdListener;

    private CampaignInfo mCampaignInfo;
    private AppInfo mAppInfo;

    private boolean mDisplayFailed;
    private int mFailureCode;
    private String mFailureMessage;

    /**
     * Phase of the ad; it picks the close behaviour, the stop call used and whether session
     * callbacks are acted on.
     */
    private State mState;
    /**
     * Set only when the preroll plays a video creative. It makes stopWithReason stop the video
     * rather than the session, and a preroll click then starts the session behind a fading
     * overlay.
     */
    private boolean mBlurredVideo = false;

    private enum State {
        STOPPED, PREROLL, SESSION, POSTROLL
    }

    /**
     * Determines if a dialog is showing. This state is cleared when the dialog
     * is closed.
     *
     * @return true if the interstitial is currently visible.
     */
    public static synchronized boolean isDialogShowing() {
        // if the dialog has been closed, we need to make sure we're cleaning up our state.
        if (currentDialog == null) {
            return false;
        }
        // Drops a stale reference to a dialog that is no longer on screen, so later lifecycle
        // events are not forwarded to it.
        if (!currentDialog.isShowing()) {
            currentDialog = null;
            return false;
        }
        return true;
    }

    protected static synchronized void resetDialog() {
        currentDialog = null;
    }

    protected static synchronized void onActivityStop(Activity activity) {
        if (currentDialog == null) {
            return;
        }
        // Exceptions are logged and swallowed so a failure in the dialog does not propagate into
        // the host activity's lifecycle callback.
        try {
            currentDialog.onActivityStopped(activity);
        } catch (final Exception e) {
            Log.w(TAG, "Exception caught in onActivityStop", e);
        }
    }

    protected static synchronized void onActivityStart(Activity activity) {
        if (currentDialog == null) {
            return;
        }
        try {
            currentDialog.onActivityStarted(activity);
        } catch (final Exception e) {
            Log.w(TAG, "Exception caught in onActivityStarted", e);
        }
    }

    public VoxelAppDialogImpl(Context context) {
        super(context);
        mState = State.STOPPED;

        // The window is laid out fullscreen when the host activity is itself fullscreen or the
        // device is a tablet; the same flag is passed to the interstitial view.
        boolean brokenPainter = false;
        if (getActivity() != null && (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            brokenPainter = true;
        }
        if (DeviceInfo.getCurrentDevice(context).getFormFactor() == DeviceInfo.FormFactor.TABLET) {
            brokenPainter = true;
        }

        // requestFeature must run before setContentView at the end of the constructor, or the
        // platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (brokenPainter) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);

        Rect visibleFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        // Orientation is taken from the visible frame at construction time; for example a
        // 1920x1080 frame gives landscape. It sizes the preroll, postroll and corner overlays.
        mLandscape = visibleFrame.width() > visibleFrame.height();

        mAppView = new VoxelInterstitialView(context, getWindow(), brokenPainter);
        // The download button ends the session: the listener is told the session finished before
        // the ad stops with INSTALL_REQUESTED.
        mAppView.getButtonDownload().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSessionComplete(FinishReason.INSTALL_REQUESTED);
                stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
        });
        mAppView.getButtonFinish().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        });
        getVoxelView().addSessionListener(this);
        setContentView(mAppView);
    }

    public void setAppConfig(VoxelAppConfig config) {
        getVoxelView().setAppConfig(config);
    }

    public void setAdListener(VoxelAppDialog.AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the close delay has elapsed or a postroll is shown; the on-screen
        // close buttons are not gated by this flag.
        if (!mCloseEnabled) {
            return;
        }
        onCloseRequested(CLOSE_REASON_BACK);
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        if (activity != null) {
            // Saves the activity's orientation and volume stream so onStop can restore them, then
            // locks the orientation to the current screen orientation while the ad runs.
            mSavedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(new OrientationUtils(getWindow().getWindowManager()).getScreenOrientation());
            mSavedControlStream = activity.getVolumeControlStream();
            activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        }

        if (mCampaignInfo != null && mAppInfo != null) {
            mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            mAppView.getButtonDownload().setText(mCampaignInfo.getDownloadButtonText());
        }

        // The listener is set before super.show() so it applies the mode chosen from mState. A
        // preroll shows as an interstitial, dimmed unless the campaign says otherwise; anything
        // else shows fullscreen.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mState == State.PREROLL) {
                    boolean dim = true;
                    if (mCampaignInfo != null) {
                        dim = mCampaignInfo.shouldDimBackground();
                    }
                    mAppView.setInterstitialMode(true, dim);
                } else {
                    mAppView.setFullScreenMode(true);
                }
            }
        });

        super.show();

        // A video creative plays the preroll; without one the live session starts blurred behind
        // the overlay, and startSession() later unblurs it. The preroll start time anchors load
        // time and time to action.
        if (mState == State.PREROLL && mCampaignInfo != null) {
            CampaignInfo.Creative preroll = mCampaignInfo.getCreativeByType(CampaignInfo.Creative.TYPE_VIDEO_PREROLL);
            if (preroll != null) {
                mBlurredVideo = true;
                getVoxelView().startVideo(mCampaignInfo, preroll);
            } else {
                getVoxelView().setBlurEnabled(true);
                getVoxelView().startSession();
            }
            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
            mPrerollStartTime = System.currentTimeMillis();
        } else {
            mState = State.SESSION;
            getVoxelView().startSession();
        }

        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }
        // Set last, so the lifecycle forwarders only reach a dialog that has been shown.
        currentDialog = this;
    }

    public void showInterstitial(CampaignInfo info) {
        mCampaignInfo = info;
        mAppInfo = info.getAppInfo();
        // Missing app info reports a display failure and dismisses the dialog without showing it.
        if (mAppInfo == null || mCampaignInfo == null) {
            onDisplayFailed();
            return;
        }

        getVoxelView().setAppInfo(mAppInfo, mCampaignInfo);
        mAppView.setUIRotation(getVoxelView().getControlRotation());
        // Rewarded ads keep the default close position.
        if (!info.isRewarded()) {
            mAppView.setClosePosition(info.getSessionClosePosition());
        }

        // With a preroll, the overlay's main button leads to the session through onPrerollClicked
        // and its dismiss button closes the ad. Preroll audio follows the campaign setting until
        // startSession turns audio on.
        if (info.hasPreroll()) {
            mState = State.PREROLL;

            mPrerollOverlay = new PrerollOverlayView(getContext(), info, mLandscape);
            mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrerollClicked();
                }
            });
            mPrerollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                }
            });
            getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());

            mAppView.setOverlay(mPrerollOverlay);
        } else {
            mState = State.SESSION;
        }
        show();
    }

    /**
     * Mutes the ad while the host is stopped. Leaving during a live session counts as a user close
     * with method backgrounded, which can lead to the postroll.
     */
    public void onActivityStopped(Activity activity) {
        getVoxelView().setAudioEnabled(false);
        if (mState == State.SESSION) {
            onCloseRequested(CLOSE_REASON_BACKGROUND);
        }
    }

    /**
     * Audio comes back only once the session has started; during a preroll it stays off.
     */
    public void onActivityStarted(Activity activity) {
        if (mSessionStartTime > 0) {
            getVoxelView().setAudioEnabled(true);
        }
    }

    @Override
    public void onStop() {

        // closeDialog calls onStop() itself and then dismiss(), which stops the dialog again. This
        // guard keeps restoration, metrics and onAdClosed to a single run.
        if (mHasStopped) {
            // If we already stopped, we don't want to do it again
            return;
        }
        mHasStopped = true;

        super.onStop();

        // A dialog that was never shown saved nothing to restore and has no session to report.
        if (mState == State.STOPPED) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(mSavedOrientation);
            activity.setVolumeControlStream(mSavedControlStream);
        }
        // Cancels a pending close-enable so it cannot fire after the dialog is gone.
        mAppView.removeCallbacks(mEnableCloseRunnable);

        logSessionMetrics();

        // A display failure was already reported through onDisplayFailed, so no close is reported
        // for it.
        if (mAdListener != null && !mDisplayFailed) {
            mAdListener.onAdClosed(mCampaignInfo);
        }
        resetDialog();
    }

    protected VoxelAppView getVoxelView() {
        return mAppView.getVoxelView();
    }

    /**
     * Unwraps at most one ContextWrapper layer and returns null when no activity is found;
     * orientation and volume are then left alone.
     */
    protected Activity getActivity() {
        Activity activity = null;
        Context context = getContext();
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                activity = (Activity) baseContext;
            }
        }
        return activity;
    }

    protected void startSession() {
        // Runs once per dialog, whichever of onSessionStarted or a preroll click gets here first;
        // a start time above zero marks it as done.
        if (mCampaignInfo == null || mSessionStartTime > 0) {
            return;
        }

        mPrerollOverlay = null;
        // Rewarded ads show the countdown in a corner overlay that AdTimer updates; other ads drop
        // any preroll overlay.
        if (mCampaignInfo.isRewarded()) {
            mTextOverlay = new CornerTextOverlay(getContext(), mLandscape, getVoxelView().getControlRotation());
        	mTextOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
            mAppView.setOverlay(mTextOverlay);
        } else {
            mAppView.setOverlay(null);
        }

        mSessionStartTime = System.currentTimeMillis();
        getVoxelView().setBlurEnabled(false);
        getVoxelView().setAudioEnabled(true);

        // A zero duration has no timer, so the session ends only through a close, the download
        // button or a failure.
        if (mCampaignInfo.getDuration() == 0) {
            mAppView.getProgressText().setVisibility(View.GONE);
        } else {
            mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
            mAppView.getProgressText().setVisibility(View.VISIBLE);

            // Duration is in seconds; for example 30 gives a 30000 ms countdown ticking every 100
            // ms.
            mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
            mAdTimer.start();
        }
        // Replaces any preroll close delay, because configureCloseButtonWithDelay removes a
        // pending preroll enable first.
        configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

        int rotation = getVoxelView().getControlRotation();
        mAppView.setUIRotation(rotation);
        mAppView.setFullScreenMode(true);
        if (mAdListener != null) {
            mAdListener.onSessionStarted(mCampaignInfo);
        }
    }
    
	/**
	 * Enables the back key and, during a preroll, reveals the preroll dismiss button.
	 */
	private Runnable mEnableCloseRunnable = new Runnable() {
		
		@Override
		public void run() {
			mCloseEnabled = true;
			switch (mState) {
			case PREROLL:
	            if (mPrerollOverlay != null) {
	            	mPrerollOverlay.setDismissVisible(true, true);
	            }
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Disables the back key and hides the preroll dismiss button if there is one.
	 */
	private Runnable mDisableCloseRunnable = new Runnable() {
		
		@Override
		public void run() {
			mCloseEnabled = false;
            if (mPrerollOverlay != null) {
            	mPrerollOverlay.setDismissVisible(false, false);
            }
		}
	};

    /**
     * Delay is in seconds. 0 enables closing now; a positive value hides the close and enables it
     * after delay * 1000 ms (5 gives 5000 ms); a negative value keeps it disabled until a postroll
     * enables it.
     */
    private void configureCloseButtonWithDelay(int delay) {
        
        // Removing the pending enable first stops an earlier delay from enabling the close too
        // soon.
        mAppView.removeCallbacks(mEnableCloseRunnable);
        if (delay == 0) {
        	// show immediately
        	mEnableCloseRunnable.run();
        } else if (delay > 0) {
        	// hide first then show after delay
        	mDisableCloseRunnable.run();
        	mAppView.postDelayed(mEnableCloseRunnable, delay * 1000);
        } else {
        	// hide only
        	mDisableCloseRunnable.run();
        }
    }

    private void launchAppStore() {
        launchAppStore(getContext(), mCampaignInfo, mAppInfo);
    }

    /**
     * Picks the target in this order: a non-empty success URL, then a store listing built from the
     * store id, then one built from the app's bundle id. Does nothing without app info.
     */
    static void launchAppStore(Context context, CampaignInfo campaignInfo, AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        try {
            String intentUrl = null;
            if (campaignInfo != null) {
                String callbackUrl = campaignInfo.getSuccessURL();
                if (callbackUrl != null && callbackUrl.length() > 0) {
                    intentUrl = callbackUrl;
                } else if (campaignInfo.getStoreId() != null) {
                    intentUrl = "market://details?id=" + campaignInfo.getStoreId();
                }
            }
            // final fallback to bundle id of app for playstore
            if (intentUrl == null) {
                intentUrl = "market://details?id=" + appInfo.getBundleId();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // If no installed app can handle the URL, the launch is silently dropped.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // there was no activity found that could launch market:// or http:// urls.
        }
    }

    /**
     * Ends the ad: cancels the countdown, records the reason (null becomes USER_CLOSED), stops the
     * video or the session, reports a preroll close, then closes the dialog.
     */
    protected void stopWithReason(FinishReason reason) {
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }
        Log.i(TAG, "Stopping session for reason: " + reason);
        if (reason == FinishReason.USER_CLOSED) {
            Log.i(TAG, "close method: " + mCloseMethod);
        }

        mFinishReason = reason;
        if (mFinishReason == null) {
            mFinishReason = FinishReason.USER_CLOSED;
        }

        // Only a video preroll needs stopVideo; a blurred-session preroll and later phases stop
        // the live session.
        if (mBlurredVideo && mState == State.PREROLL) {
            getVoxelView().stopVideo();
        } else {
            getVoxelView().stop();
        }

        // A stop during the preroll is reported as an interstitial close, whatever the reason.
        if (mState == State.PREROLL) {
            onPrerollClosed();
        } else if (mFinishReason == FinishReason.INSTALL_REQUESTED) {
            // Outside the preroll, the download button marks an install request, as a preroll or
            // postroll click does before it stops; closeDialog() acts on it after dismissal.
            mHasRequestedInstall = true;
        }

        closeDialog();
    }

    /**
     * Used when the session ends by timer, failure or user close. It tells the listener the
     * session finished, then shows the postroll, or stops at once when there is none.
     */
    protected void showPostroll(final FinishReason reason) {
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }

        final VoxelAppView voxelView = getVoxelView();

        CampaignInfo.PostrollType type = CampaignInfo.PostrollType.NONE;
        onSessionComplete(reason);
        if (mCampaignInfo != null) {
            type = mCampaignInfo.getPostrollType();
        }
        // The postroll needs a type other than NONE and both infos; otherwise the reason goes
        // straight to stopWithReason.
        if (!type.equals(CampaignInfo.PostrollType.NONE) && mAppInfo != null && mCampaignInfo != null) {
            mState = State.POSTROLL;

            // Closing is allowed in the postroll even after a negative close delay.
            mCloseEnabled = true;

            PostrollOverlayView view = new PostrollOverlayView(getContext(), mCampaignInfo, mAppInfo, mLandscape, voxelView.getControlRotation());
            // Clicking the postroll asks for the install; its dismiss button ends the ad with
            // USER_CLOSED.
            view.setOnButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostrollClicked(reason);
                }
            });
            view.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                }
            });
            view.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
            view.setDismissVisible(true, false);
            voxelView.setBlurEnabled(true);
            mAppView.setOverlay(view);
            mAppView.setInterstitialMode(true, true);
            if (mAdListener != null) {
                // Time to action is measured from session start, or 0 if the session never
                // started; a start 12000 ms ago reports 12000.
                long timeToAction = 0L;
                if (mSessionStartTime != 0) {
                    timeToAction = (System.currentTimeMillis() - mSessionStartTime);
                }
                mAdListener.onPostrollDisplayed(mCampaignInfo, reason, timeToAction);
            }
        } else {
            stopWithReason(reason);
        }
    }

    /**
     * When the dialog is on screen, the slide-out animation runs first and the dismissal happens
     * in its callback. Either way, install handling comes after the stop.
     */
    protected void closeDialog() {
        if (isShowing()) {
            mAppView.slideOut(new Runnable() {
                @Override
                public void run() {
                    // dismiss() can throw IllegalArgumentException when the window is no longer
                    // attached; the exception is logged instead of crashing.
                    try {
                        onStop();
                        dismiss();

                        if (mHasRequestedInstall) {
                            onInstallRequested();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Exception during dismiss", e);
                    }
                }
            });
        } else {
            onStop();
            if (mHasRequestedInstall) {
                onInstallRequested();
            }
        }
    }

    protected void reportInterstitialEvent(String userAction) {
        // Time to action counts from the preroll start set in show().
        long timeToAction = System.currentTimeMillis() - mPrerollStartTime;
        Map<String, Object> payload = new HashMap<String, Object>();

        payload.put("user_action", userAction);
        // The orientation name is lowercased with a fixed locale so the value does not vary with
        // the device language.
        payload.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()).toString().toLowerCase(Locale.ENGLISH));
        payload.put("type", "blur");
        payload.put("time_to_action", timeToAction);
        payload.put("load_time", mPrerollLoadTime);

        if (USER_ACTION_CLOSE.equals(userAction) && mCloseMethod != null) {
            payload.put("close_method", mCloseMethod);
        }
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, payload);
        getVoxelView().logSessionEvent(String.format("interstitial %s after %d ms", userAction, timeToAction));
    }

    protected void logSessionMetrics() {
        // No stats are sent when the session never started.
        if (mSessionStartTime == 0) {
            return;
        }

        // Duration is in whole seconds and stays 0 unless onSessionFinished recorded a finish
        // time. A start at 1000 and a finish at 46500 give 45500 / 1000 = 45.
        int duration = 0;
        if (mSessionFinishTime > 0) {
            duration = ((int) (mSessionFinishTime - mSessionStartTime)) / 1000;
        }

        getVoxelView().logSessionEvent(String.format("session finished after %d with %s", duration, mFinishReason.toString()));

        SessionStats stats = getVoxelView().getSessionStats();
        stats.put("duration", duration);
        stats.put("finish_reason", mFinishReason.toString().toLowerCase(Locale.ENGLISH));
        // A user close records how it was closed; otherwise any failure from onSessionFailed is
        // recorded.
        if (mFinishReason == FinishReason.USER_CLOSED && mCloseMethod != null) {
            stats.put("close_method", mCloseMethod);
        } else if (mFailureMessage != null) {
            stats.put("failure_code", mFailureCode);
            stats.put("failure_message", mFailureMessage);
        }

        // Passes true as the completion flag of the metrics update.
        new UpdateMetricsTask().execute(true);
    }

    protected void onPrerollDisplayed() {
        // Load time is the gap from preroll start to the video start or the blurred session start.
        mPrerollLoadTime = System.currentTimeMillis() - mPrerollStartTime;
    }

    protected void onDisplayFailed() {
        // The flag stops onStop from also reporting onAdClosed.
        mDisplayFailed = true;
        if (mAdListener != null) {
            mAdListener.onDisplayFailed(mCampaignInfo);
        }
        try {
            dismiss();
        } catch (IllegalArgumentException iae) {
        }
    }

    protected void onPrerollClicked() {
        // The state must change before stopWithReason(): in PREROLL it would only report a preroll
        // close.
        mState = State.SESSION;

        reportInterstitialEvent(USER_ACTION_CLICK);
        // A zero duration has no timed session, so the preroll click ends the ad at once as if the
        // timer had run out, and asks for the install.
        if (mCampaignInfo.getDuration() == 0) {
            mHasRequestedInstall = true;
            stopWithReason(FinishReason.TIMER_FINISHED);
        } else {
            mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
            // For a video preroll the live session has not run yet. It starts behind the fading
            // overlay, and the timed part begins in startSession once the view reports
            // onSessionStarted.
            if (mBlurredVideo) {
                mPrerollOverlay.hideButtons();
                getVoxelView().startSession();
                mAppView.setFullScreenMode(true);
                mPrerollOverlay.animate().setDuration(500).alpha(0);
            } else {
                // Otherwise the session is already live behind the blur, so the timed part begins
                // now.
                startSession();
            }
        }
    }

    protected void onPrerollClosed() {
        reportInterstitialEvent(USER_ACTION_CLOSE);
    }

    /**
     * The preroll and postroll close the ad directly; a close from the session goes through
     * showPostroll, so a postroll can still appear.
     */
    protected void onCloseRequested(String method) {
        mCloseMethod = method;
        if (mState == State.PREROLL || mState == State.POSTROLL) {
            stopWithReason(FinishReason.USER_CLOSED);
        } else {
            showPostroll(FinishReason.USER_CLOSED);
        }
    }

    /**
     * Session length is 0 when the session never started.
     */
    protected void onSessionComplete(FinishReason reason) {
        long sessionLength = 0;
        if (mSessionStartTime > 0) {
            sessionLength = (System.currentTimeMillis() - mSessionStartTime);
        }
        if (mAdListener != null) {
            mAdListener.onSessionFinished(mCampaignInfo, reason, sessionLength);
        }
    }

    protected void onPostrollClicked(FinishReason reason) {
        // A postroll click after a user close is reported as SECOND_CHANCE; timer and failure
        // reasons pass through unchanged.
        if (reason == FinishReason.USER_CLOSED) {
            reason = FinishReason.SECOND_CHANCE;
        }
        mHasRequestedInstall = true;
        stopWithReason(reason);
    }

    protected void onInstallRequested() {
        // This is posted to the main thread's queue so it runs after the current dismissal work; the
        // view's own queue would never run once the dismissal has detached it. If the listener
        // returns true it handles the install itself, and the store is not opened.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Install requested, launching store");
                boolean shouldTrampoline = true;
                if (mAdListener != null) {
                    shouldTrampoline = !mAdListener.onInstallRequested(mCampaignInfo);
                }

                if (shouldTrampoline) {
                    launchAppStore();
                }
            }
        });
    }

    @Override
    public void onVideoStarted() {
        // A video preroll's start gives the preroll load time.
        onPrerollDisplayed();
    }

    @Override
    public void onSessionStarted(AppInfo info, CampaignInfo campaign) {
        // Once the postroll is up, a late start callback is ignored.
        if (mState == State.POSTROLL) {
            return;
        }
        boolean setAspect = false;
        // Info from the callback only fills what showInterstitial did not set; the content aspect
        // is applied only when the app info came from here.
        if (mAppInfo == null && info != null) {
            mAppInfo = info;
            setAspect = true;
        }
        if (mCampaignInfo == null && campaign != null) {
            mCampaignInfo = campaign;
        }
        // Without app info there is nothing to display, so the callback is dropped.
        if (mAppInfo == null) {
            return;
        }

        // In a blurred-session preroll, the session start marks the preroll as displayed;
        // otherwise the timed session begins.
        if (mState == State.PREROLL) {
            onPrerollDisplayed();
        } else {
            startSession();

            if (setAspect) {
                mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            }
        }
        new UpdateMetricsTask().execute(true);
    }

    @Override
    public void onSessionFailed(int code, String message) {
        Log.w(TAG, "streaming session disconnected with code: " + code + ", message: " + message);
        // A failure during the preroll is a display failure and dismisses the dialog; the SESSION
        // check below then ends the handling.
        if (mState == State.PREROLL) {
            onDisplayFailed();
        }
        if (mState != State.SESSION) {
            return;
        }
        // An earlier finish reason wins over FAILED.
        if (mFinishReason == null) {
            mFinishReason = FinishReason.FAILED;
        }
        mFailureCode = code;
        mFailureMessage = message;
        mSessionFinishTime = System.currentTimeMillis();
        // A failure before the session start ends the ad without a postroll; later failures still
        // offer one.
        if (mSessionStartTime == 0) {
            // Failed too early to run :(
            onSessionComplete(FinishReason.FAILED);
            stopWithReason(FinishReason.FAILED);
        } else {
            showPostroll(FinishReason.FAILED);
        }
    }

    @Override
    public void onSessionFinished(long duration) {
        Log.i(TAG, "streaming session finished after " + duration);
        // The finish time gives the duration that logSessionMetrics sends.
        mSessionFinishTime = System.currentTimeMillis();
    }

    protected class AdTimer extends CountDownTimer {

        /**
         * Minimum gap in ms between onTimerElapsed calls; ticks come every 100 ms.
         */
        private static final int LISTENER_UPDATE_FREQUENCY = 1000;
        private long lastListenerUpdate;
        private long duration;

        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            duration = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Forces the display to read 0 before the postroll takes over.
            updateTimer(0);
            showPostroll(FinishReason.TIMER_FINISHED);
        }

        @Override
        public void onTick(long msUntilFinished) {
            updateTimer(msUntilFinished);

            // Report session progress to listener
            if (System.currentTimeMillis() - LISTENER_UPDATE_FREQUENCY > lastListenerUpdate) {
                if (mAdListener != null) {
                    lastListenerUpdate = System.currentTimeMillis();
                    mAdListener.onTimerElapsed(mCampaignInfo, duration - msUntilFinished, duration);
                }
            }
        }

        public void updateTimer(long millis) {
            // Remaining seconds are rounded (29550 ms gives 30), and progress is the elapsed
            // share: (30000 - 29550) / 30000 = 0.015.
            int seconds = (int) Math.round(0.001 * millis);
            mAppView.setProgress(1.0f * (duration - millis) / duration, Integer.toString(seconds));
            if (mTextOverlay != null) {
                mTextOverlay.setText(Integer.toString(seconds));
            }
        }
    }

    /**
     * Sends the view's session id, token, completion flag and collected stats off the main thread;
     * IO and other failures are only logged.
     */
    protected class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... toComplete) {
            final VoxelAppView voxelView = getVoxelView();
            try {
                VoxelSDK.getApiClient().updateSessionMetrics(voxelView.mSessionId, voxelView.mSessionToken, toComplete[0], voxelView.getSessionStats().getStats());
            } catch (IOException e) {
                Log.w(TAG, "Could not log session stats");
            } catch (Exception e) {
                Log.w(TAG, "Exception while recording session data");
            }
            return null;
        }
    }
}
