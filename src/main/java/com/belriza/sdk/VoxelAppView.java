/*
 * Embeds a remote app session in a layout: a GLSurfaceView drawn by a PlayerEngine, framed by a
 * 1dp shadow overlay, a stroke and an underline, with a FrameLayout on top for callers' views.
 * setAppConfig moves the view to PREPARED, startSession moves it to STARTING and runs
 * CreateSessionTask off the main thread, and a successful response moves it to STARTED and makes
 * the engine connect to the returned host, port and token. While STARTED, touches on the surface
 * become CVMEvents with normalized coordinates and are sent through the engine; stop returns to
 * STOPPED and detaches the engine from the surface. Session id and token from the response are
 * shared with LogSessionEventTask, which posts named events to the API, and the timers in
 * SessionStats measure the API and VM connection delays.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;
import com.belriza.util.UIHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The view registers itself as a session listener of its own engine, and its SurfaceHolder
 * callbacks are left empty.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {

  public static final String TAG = VoxelAppView.class.getSimpleName();

  /**
   * STOPPED is set at construction and by stop, PREPARED by setAppConfig, STARTING by startSession
   * and STARTED by a successful create-session response.
   */
  public enum State {
    STOPPED,
    PREPARED,
    STARTING,
    STARTED,
    FAILED;
  }
  
  /**
   * Calls createSession with the config passed to execute (params[0]) and yields null when no API
   * client exists or the request throws an IOException.
   */
  private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {
    @Override
    protected CreateSessionResponse doInBackground(VoxelAppConfig ... params) {
      try {
        if (VoxelSDK.getApiClient() == null) {
          return null;
        }
        
        // The "connect_delay_api" timer is finished only on a successful response in
        // onPostExecute, so it measures the API round trip.
        mSessionStats.startTimerFor("connect_delay_api");
        return VoxelSDK.getApiClient().createSession(params[0]);
      }
      catch(IOException e) {
        // onPostExecute reports the failure on the main thread.
        Log.e(TAG, "Could not connect to API server", e);
        return null;
      }
    }
    
    @Override
    protected void onPostExecute(CreateSessionResponse result) {
      // If stop ran while the request was in flight, the state is no longer STARTING and the
      // response is dropped, so a stopped view never connects to a VM.
      if (mState != State.STARTING) {
        // cancelled
        return;
      }
      
      // A null result covers both the missing client and the IOException case, and both are
      // reported to listeners as API_CONNECT.
      if (result == null || !result.isSuccess()) {
        Log.e(TAG, "Received failure from server");
        mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Failed to create session");
        return;
      }
      
      // These fields must be set before logSessionEvent below, because LogSessionEventTask skips
      // any event while the id is 0 or the token is null.
      mSessionId = result.getSessionId();
      mSessionToken = result.getSessionToken();
      
      mSessionStats.finishTimerFor("connect_delay_api");
      // The "connect_delay_vm" timer is finished in onSessionStarted when the first frame arrives.
      mSessionStats.startTimerFor("connect_delay_vm");
      
      // STARTED is set before connecting so that processEvent starts forwarding touches.
      mState = State.STARTED;
      mPlayerEngine.setAppInfo(result.getAppInfo(), result.getCampaignInfo());
      mPlayerEngine.connectToVM(result.getHost(), result.getStartPort(), result.getSessionToken());
      logSessionEvent("connecting to VM");
    }
  }
  
  /**
   * Posts one named session event with its source and the current time in whole seconds: 1234567
   * ms becomes 1234 after integer division.
   */
  private class LogSessionEventTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String ... message) {
      // Events logged before a session exists are dropped silently rather than sent without
      // credentials.
      if (mSessionId == 0 || mSessionToken == null) {
        return null;
      }
      
      HashMap<String,Object> data = new HashMap<String, Object>();
      data.put("source", "android_client");
      data.put("source_time", System.currentTimeMillis() / 1000);
      data.put("name", message[0]);

      VoxelSDK.getApiClient().logSessionEvent(mSessionId, mSessionToken, data);
      return null;
    }
  }
  
  /**
   * Starts at 1 and grows by one for each touch event forwarded by processEvent.
   */
  private int mEventSequence;
  protected State mState;
  protected long mSessionId;
  protected String mSessionToken;
  /**
   * Counts every down and pointer-down while STARTED, and is set to 0 only in initialize, so it
   * accumulates across sessions of the same view.
   */
  protected int mNumTouches;
  protected boolean mFrameReceived;
  /**
   * Ids of pointers currently down: added on a down, removed on up, pointer-up or cancel.
   */
  private Set<Integer> mActivePointers;
  private VoxelAppConfig mAppConfig;
  private PlayerEngine mPlayerEngine;
  
  protected SessionStats mSessionStats;
  
  private GLSurfaceView mSurfaceView;
  
  private FrameLayout mContainer;

  public VoxelAppView(Context context) {
    super(context);
    initialize();
  }
  
  public VoxelAppView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }
  
  public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }
  
  /**
   * Creates the surface and engine first, so every later method can use mPlayerEngine.
   */
  private void initialize() {
    createSubViews();
    mEventSequence = 1;
    mNumTouches = 0;
    mActivePointers = new HashSet<Integer>();
    mState = State.STOPPED;
    mSessionStats = new SessionStats(getContext());
  }

  /**
   * Sets PREPARED whatever the current state is; startSession refuses to run from any other idle
   * state.
   */
  public void setAppConfig(VoxelAppConfig config) {
    mAppConfig = config;
    mState = State.PREPARED;
  }

  public VoxelAppConfig getAppConfig() {
    return mAppConfig;
  }
  
  public State getState() {
    return mState;
  }
  
  public boolean isFrameReceived() {
    return mFrameReceived;
  }
  
  public long getSessionId() {
    return mSessionId;
  }

  /**
   * One listener is shared by every startVideo call, so its flag spans fetches.
   */
  private AssetManager.SimpleFetchListener mVideoFetchListener = new AssetManager.SimpleFetchListener() {

    // Progress and completion callbacks both call startVideo, so this flag makes the engine start
    // the video at most once per fetch, as soon as the item has a path.
    boolean isStarted = false;
    @Override
    public void onFetchProgress(AssetManager.FetchItem item, int downloaded,
        int total) {
      startVideo(item);
    }

    @Override
    public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
      // A failed fetch starts nothing but still resets the flag.
      if(success) {
        startVideo(item);
      }
      // The fetch is over, so the next video fetched through this listener starts again.
      isStarted = false;
    }

    private void startVideo(AssetManager.FetchItem item) {
      if(!isStarted) {
        if(item.getPath() != null) {
          isStarted = true;
          mPlayerEngine.startVideo(item.getPath().getAbsolutePath());
        }
      }
    }
  };

  /**
   * Starts playing a preroll video in this app view.
   *
   * @param campaignInfo Info about the campaign.
   * @param creative The creative that is to be used for the video preroll.
   */
  public void startVideo(CampaignInfo campaignInfo, CampaignInfo.Creative creative) {
    Log.i(TAG, "Fetching video preroll");
    // App info from the campaign is given to the engine before the fetch, so getControlRotation
    // can use its orientation while the video plays.
    mPlayerEngine.setAppInfo(campaignInfo.getAppInfo(), campaignInfo);
    VoxelSDK.getAssetManager().fetchItem(creative.getAssetKey(), creative.getImageURL(), mVideoFetchListener);
  }

  public void stopVideo() {
    mPlayerEngine.stopVideo();
  }

  /**
   * Repeated calls while STARTING or STARTED are ignored; from STOPPED it only logs, so
   * setAppConfig must run again before another start.
   */
  public void startSession() {
    if (mState == State.STARTED || mState == State.STARTING)
      return;
    
    if (mState != State.PREPARED) {
      Log.e(TAG, "Cannot start session, current state: " + mState);
      return;
    }

    mState = State.STARTING;
    // Touches reach processEvent only after this point; stop removes the listener.
    mSurfaceView.setOnTouchListener(mTouchEventHandler);

    List<String> bestDatacenters = VoxelSDK.getConnectionMonitor().getBestDatacenters();
    long campaignId = mAppConfig != null ? mAppConfig.getCampaignId() : 0;
    Log.i(TAG, String.format("starting campaign %d with preferred DCs: %s", campaignId, bestDatacenters));
    // The preferred datacenters travel to createSession inside the config.
    mAppConfig.setDatacenters(bestDatacenters);

    new CreateSessionTask().execute(mAppConfig);
  }
  
  /**
   * Acts only from STARTING or STARTED; setting STOPPED first also makes a pending
   * CreateSessionTask drop its result.
   */
  public void stop() {
    if (mState != State.STARTED && mState != State.STARTING)
      return;
    
    mState = State.STOPPED;

    if (mSurfaceView != null) {
      mSurfaceView.setOnTouchListener(null);
      mSurfaceView.onPause();
      // Once cleared, pauseSurface and resumeSurface skip the surface.
      mSurfaceView = null;
    }
    mPlayerEngine.stop();
    mPlayerEngine.setView(null);
  }

  public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
    mPlayerEngine.setAppInfo(appInfo, campaignInfo);
  }

  /**
   * Gets the display rotation required to draw on-screen controls.
   * @return Controls rotation in degrees (0, 90, 180, 270)
   */
  public int getControlRotation() {
    // With app orientation 0 the surface rotation is used as is; otherwise, for app 90 and device
    // 270, the device value becomes 90 and 90 − 90 gives 0, while app 270 on device 0 gives 270
    // before normalizing.
    int appRotation = (mPlayerEngine.getAppInfo() != null ? mPlayerEngine.getAppInfo().getOrientation() : 0);
    if (appRotation == 0) {
      return mPlayerEngine.getSurfaceRotation();
    }

    // 270 degree phones will take on 90 degree orientation
    int deviceRotation = mPlayerEngine.getDeviceRotation();
    if (deviceRotation == 270) {
      deviceRotation = 90;
    }

    return OrientationUtils.normalizeDegrees(appRotation - deviceRotation);
  }

  /**
   * When STARTED the engine captures a bitmap first and gets the pause task to run afterwards; in
   * any other state the surface is paused and the callback run at once.
   */
  public void pauseSurface(final Runnable runnable) {
    final Runnable pauseTask = new Runnable() {
      @Override
      public void run() {
        if (mSurfaceView != null) {
          mSurfaceView.onPause();
        }
        if (runnable != null) {
          runnable.run();
        }
      }
    };

    if (mState != State.STARTED) {
      pauseTask.run();
    }
    else {
      mPlayerEngine.captureBitmap(pauseTask);
    }
  }

  public void resumeSurface() {
    if (mSurfaceView != null) {
      mSurfaceView.onResume();
    }
  }

  public FrameLayout getContainer() {
    return mContainer;
  }
  
  protected void setBlurEnabled(boolean blurEnabled) {
    mPlayerEngine.setBlurEnabled(blurEnabled);
  }
  
  protected void setAudioEnabled(boolean audioEnabled) {
    mPlayerEngine.setAudioEnabled(audioEnabled);
  }
  
  protected void logSessionEvent(String message) {
    new LogSessionEventTask().execute(message);
  }
  
  protected SessionStats getSessionStats() {
    return mSessionStats;
  }

  public void addSessionListener(SessionListener sessionListener) {
    mPlayerEngine.addSessionListener(sessionListener);
  }

  public void removeSessionListener(SessionListener sessionListener) {
    mPlayerEngine.removeSessionListener(sessionListener);
  }
  
  /**
   * Surface and container sit top-left with a 1dp right and bottom margin, while the gray overlay
   * sits bottom-right with a 1dp left and top margin, so a 1dp band of overlay shows along the
   * right and bottom edges.
   */
  protected void createSubViews() {
    mSurfaceView = new GLSurfaceView(getContext());
    mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());
    // OpenGL ES 2 context, redrawn only when the engine requests a render.
    mSurfaceView.setEGLContextClientVersion(2);
    mSurfaceView.setRenderer(mPlayerEngine);
    mSurfaceView.getHolder().addCallback(this);
    mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    // Create a transparent rectangle for the stroke of the surface view
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    GradientDrawable strokeRect = new GradientDrawable();
    int borderWidth = UIHelper.dpToPixels(metrics, 1.2f);
    strokeRect.setStroke(borderWidth, Color.BLACK);
    strokeRect.setColor(Color.TRANSPARENT);
    mSurfaceView.setBackgroundDrawable(strokeRect);

    mPlayerEngine.setView(mSurfaceView);
    // Registers this view so onSessionStarted and onSessionFailed receive the engine's callbacks.
    addSessionListener(this);

    LayoutParams surfaceLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    int magicMargin = UIHelper.dpToPixels(metrics, 1.0f);
    surfaceLayout.rightMargin = magicMargin;
    surfaceLayout.bottomMargin = magicMargin;
    surfaceLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    surfaceLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    mSurfaceView.setLayoutParams(surfaceLayout);

    // Add transparent gray overlay for fill that matches stroke
    View surfaceOverlay = new View(getContext());
    surfaceOverlay.setBackgroundColor(Color.parseColor("#19000000"));
    LayoutParams overlayLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    overlayLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    overlayLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    overlayLayout.leftMargin = magicMargin;
    overlayLayout.topMargin = magicMargin;
    surfaceOverlay.setLayoutParams(overlayLayout);

    mContainer = new FrameLayout(getContext());
    LayoutParams containerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    containerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    containerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    containerLayout.rightMargin = magicMargin;
    containerLayout.bottomMargin = magicMargin;
    mContainer.setLayoutParams(containerLayout);

    // Add transparent gray underline
    View underscore = new View(getContext());
    // A 1px line placed just inside the stroke at the top edge.
    LayoutParams underscoreLayout = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
    underscoreLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    underscoreLayout.topMargin = borderWidth;
    underscoreLayout.leftMargin = borderWidth;
    underscoreLayout.rightMargin = borderWidth + magicMargin;
    underscore.setLayoutParams(underscoreLayout);
    underscore.setBackgroundColor(Color.parseColor("#99AAAAAA"));

    // Add order sets drawing order: overlay at the back, then surface, then caller content, with
    // the underline on top.
    addView(surfaceOverlay);
    addView(mSurfaceView);
    addView(mContainer);
    addView(underscore);
  }
  
  OnTouchListener mTouchEventHandler = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      processEvent(event);
      
      // Returning true consumes the whole gesture, so its later move and up events keep arriving
      // even when processEvent ignores them.
      return true;
    }
  };
  
  private void processEvent(MotionEvent event) {
    if (mState != State.STARTED)
      return;

    // event type 0: touch
    CVMEvent cvmEvent = new CVMEvent();
    cvmEvent.setType(0);
    cvmEvent.setTimestamp(System.currentTimeMillis());
    cvmEvent.setSequence(mEventSequence++);
    
    CVMTouchEvent touchEvent = new CVMTouchEvent();
    int action = event.getActionMasked();
    // The pointer this event is about; for moves it is the first pointer, and the loop below marks
    // moves separately.
    int pointerId = event.getPointerId(event.getActionIndex());

    // A new pointer is added before the loop so it is reported in this same event with type 0.
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      mActivePointers.add(pointerId);
      mNumTouches++;
      mSessionStats.put("num_touches", mNumTouches);
    }

    List<Integer> removePointers = new ArrayList<Integer>();
    boolean critical = false;

    // touch types: 0 = down, 1 = move, 2 = up
    for (int id : mActivePointers) {
      CVMTouch touch = new CVMTouch();
      touch.setIndex(id);

      int pointerIndex = event.findPointerIndex(id);
      Point normPoint = mPlayerEngine.createNormalizedPoint(event.getX(pointerIndex), event.getY(pointerIndex));
      touch.setX(normPoint.x);
      touch.setY(normPoint.y);
      touch.setPressure(event.getPressure(pointerIndex));
      touch.setRadius(5.0f);

      // UP and CANCEL end every tracked pointer, not just the acting one.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
        touch.setType(2);
        removePointers.add(id);
        critical = true;
      }
      else if (pointerId != id) {
        touch.setType(1);
      }
      else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
        touch.setType(0);
        critical = true;
      }
      else if (action == MotionEvent.ACTION_POINTER_UP) {
        touch.setType(2);
        removePointers.add(id);
        critical = true;
      }
      else {
        touch.setType(1);
      }

      touchEvent.addTouch(touch);
    }

    // Remove all ended points at once so that there's no borked iteration
    mActivePointers.removeAll(removePointers);

    cvmEvent.setTouchEvent(touchEvent);
    // Critical is true only when some touch went down or up, so pure moves are sent with false.
    mPlayerEngine.sendEvent(cvmEvent, critical);
  }
  
  /**
   * Surface lifecycle is handled through pauseSurface and resumeSurface instead of these
   * callbacks.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }
  
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }
  
  @Override
  public void onVideoStarted() {
  }
  
  /**
   * The first frame finishes the VM connection timer and sets the flag read by isFrameReceived.
   */
  @Override
  public void onSessionStarted(AppInfo appInfo, final CampaignInfo campaignInfo) {
    mSessionStats.finishTimerFor("connect_delay_vm");
    mFrameReceived = true;
    logSessionEvent("frame received from client, session started");
  }

  @Override
  public void onSessionFailed(int code, String reason) {
    // The SDK is refreshed before logging; the event is posted only if a session id was obtained.
    VoxelSDK.refresh();
    logSessionEvent(String.format("session failed with code: %d, message: %s", code, reason));
  }

  @Override
  public void onSessionFinished(long millis) {  }
}
