/*
 * Runs the lifecycle of one full-screen ad. Construction creates a server client, options, a
 * latency check handler, and three message dispatchers registered in MessageCenter under a
 * controller id unique to this instance. load and loadAndPresentAd move state from Created to
 * Loading and run an AsyncTask that builds the request, fetches ad metadata and, for a video ad,
 * caches the media file before the ad counts as ready. presentAd checks isReady, then builds an
 * Intent for PopupAdActivity or VideoAdActivity that carries the controller id, and starts it.
 * Messages that come back from those activities under the same id reset state to Created and
 * update the rewarded progress, while listener callbacks report caching, appearance and failures.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.tordetec.appsponsorsdk.activity.PopupAdActivity;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;
import com.tordetec.appsponsorsdk.json.AdMetadataObject;
import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.messaging.PopupAdMessageDispatcher;
import com.tordetec.appsponsorsdk.messaging.VideoAdMessageDispatcher;
import com.tordetec.appsponsorsdk.messaging.VoxelAdMessageDispatcher;
import com.tordetec.appsponsorsdk.model.AdActivityEntity;
import com.tordetec.appsponsorsdk.model.MraidAdActivityEntity;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.PopupAdOptions;
import com.tordetec.appsponsorsdk.model.VideoAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.PopupAdMessage;
import com.tordetec.appsponsorsdk.model.message.VideoAdMessage;
import com.tordetec.appsponsorsdk.model.message.VoxelAdMessage;
import com.tordetec.appsponsorsdk.net.AdRequestBuilder;
import com.tordetec.appsponsorsdk.net.ApsServerClient;
import com.tordetec.appsponsorsdk.net.LatencyCheckHandler;
import com.tordetec.appsponsorsdk.net.ReportAdProgressTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.tordetec.appsponsorsdk.video.VideoCacheHelperListener;
import com.belriza.sdk.VoxelSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements VideoCacheHelperListener so the cache helper created in processMediaFile can call
 * onFileReady once the video file is stored, which is the only place isVideoFileLoaded becomes
 * true.
 */
@SuppressLint("NewApi")
public class PopupAd implements VideoCacheHelperListener {

    /**
     * Used when load or loadAndPresentAd is called without a timeout; the same value reaches
     * VideoCacheHelper.setTimeout through makeRequest and processMediaFile.
     */
    public static final long APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS = 30000L;

    private static final String APS_VOXEL_TOKEN = "YOUR_VOXEL_TOKEN";
    private static final String APS_VOXEL_SECRET = "YOUR_VOXEL_SECRET";

    /**
     * Transitions: load and loadAndPresentAd go from Created to Loading; processMediaFile,
     * isUsingCachedContent and onFileReady set Loaded; createAdIntent sets Displayed; failures, a
     * timeout and "will disappear" messages return to Created. A new load starts only from
     * Created.
     */
    public enum AdState {
        MNGAdStateCreated,   /**< Denotes the initial state of the ad. */
        MNGAdStateLoading,   /**< Denotes the ad is being loaded. */
        MNGAdStateLoaded,    /**< Denotes the ad has been loaded. */
        MNGAdStateDisplayed /**< Denotes the ad has been displayed to the user. */
    }

    private static final String TAG = "TORDETEC." + PopupAd.class.getSimpleName();
    /**
     * Written both from the AsyncTask worker thread (load path) and from main-thread callbacks and
     * messages.
     */
    public AdState state = AdState.MNGAdStateCreated;
    private static final String MNG_SDK_VERSION = "3.1.2";

    private PopupAdListener popupAdListener;

    private String zoneId;
    private Activity activity;
    private Handler handler;

    private AsyncTask<Void, Void, Void> loadAdTask;
    private JsonResponseFactory jsonResponseFactory;
    private PopupAdOptions popupAdOptions;
    private ApsServerClient apsServerClient;
    private LatencyCheckHandler latencyCheckHandler;
    private VoxelAdMessageDispatcher voxelAdMessageDispatcher;
    private PopupAdMessageDispatcher popupAdMessageDispatcher;
    private VideoAdMessageDispatcher videoAdMessageDispatcher;
    /**
     * Cached result of isVideoAd(), refreshed by isReady and read by isUsingCachedContent and
     * createAdIntent to pick the video or popup path.
     */
    private boolean isVideoAd = false;
    /**
     * Set only by onFileReady and cleared in createAdIntent, so each display of a video ad needs
     * the file reported ready again before isReady passes.
     */
    private boolean isVideoFileLoaded = false;
    /**
     * True only for loadAndPresentAd; decides whether task completion or file readiness also
     * presents the ad.
     */
    private boolean isForcedToBeShown = false;
    private String zoneType;
    /**
     * Rewarded progress in percent: 0 when display starts, the value from each video progress
     * message, and 100 on finish or a Voxel end reward.
     */
    private int adPlayedPercent;
    /**
     * Shared by every instance in the process; each adInit takes the next value so that
     * MessageCenter registrations and activity entities of different ads do not mix.
     */
    private static int baseControllerId = 0;
    private int controllerId = 0;

    /**
     * Delegates with an empty options map and no ad id, so no test options are added.
     */
    public PopupAd(final Context activity, final String zoneId) {
        this(activity, zoneId, new HashMap<String, Object>());
    }

    /**
     * A non-null adId turns on the test request options in adInit.
     */
    public PopupAd(final Context activity, final String zoneId, String adId) {
        adInit(activity, zoneId, new HashMap<String, Object>(), adId);
    }

    public PopupAd(final Context activity, final String zoneId, final Map<String, Object> popupAdOptions) {
        adInit(activity, zoneId, popupAdOptions, null);
    }

    public PopupAd(final Context activity, final String zoneId, final Map<String, Object> popupAdOptions, String adId) {
        adInit(activity, zoneId, popupAdOptions, adId);
    }

    /**
     * Post-increment returns the current value before raising it: the first instance gets 0, the
     * next 1, and so on.
     */
    private static int getID() {
        return baseControllerId++;
    }

    /**
     * The context must be an Activity, because the cast throws ClassCastException otherwise. The
     * options are applied before zoneType is read, and all three dispatchers are created here
     * because setPopupAdListener calls into each of them.
     */
    protected void adInit(final Context activity, final String zoneId, final Map<String, Object> popupAdOptions, String adId) {
        this.activity = (Activity) activity;
        this.zoneId = zoneId;
        controllerId = getID();

        VoxelSDK.initialize(this.activity, APS_VOXEL_TOKEN, APS_VOXEL_SECRET);

        jsonResponseFactory = new JsonResponseFactory();
        apsServerClient = new ApsServerClient(this.activity);
        handler = new Handler();
        this.popupAdOptions = new PopupAdOptions();
        this.popupAdOptions.setOptions(popupAdOptions);
        this.zoneType = this.popupAdOptions.getZoneType();
        // With an ad id, every request built later carries isTest=1 and that adid among the public
        // options.
        if (adId != null) {
            this.popupAdOptions.setPublicOption("isTest", "1");
            this.popupAdOptions.setPublicOption("adid", adId);
        }
        // The handler's cache listener calls load() whenever it reports an ad as cached; load
        // ignores that unless state is Created.
        latencyCheckHandler = setupLatencyCheckHandler();

        // setupLatencyCheckHandler first sets precache to false; the option value from the caller
        // is then passed to checkVideoLatency.
        Boolean precache = this.popupAdOptions.isPrecache();
        latencyCheckHandler.checkVideoLatency(precache);

        setupVoxelAdMessageReceiver();
        setupVideoAdMessageReceiver();
        setupPopupAdMessageReceivers();

    }

    private void setupVoxelAdMessageReceiver() {

        VoxelAdMessageDispatcher.VoxelAdMessageListener voxelListener = new VoxelAdMessageDispatcher.VoxelAdMessageListener() {

            @Override
            public void onVoxelStart() {
                // The start tracking URL is reported in the background only when the metadata
                // holds a non-empty one.
                if (!apsServerClient.getAdMetadata().getVoxelStartTrackUrl().isEmpty()) {
                    new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelStartTrackUrl());
                }
            }

            @Override
            public void onVoxelEndReward() {
                setRewardedAdStatus(100);
            }

            @Override
            public void onVoxelEnd() {
                // After the end URL is reported, the campaign id is set to 0, so isReady returns
                // to the regular ad checks and createAdIntent no longer prepares that campaign.
                if (!apsServerClient.getAdMetadata().getVoxelTrackUrl().isEmpty()) {
                    new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelTrackUrl());
                }
                apsServerClient.getAdMetadata().setVoxelCampaignID(0);
            }

        };

        voxelAdMessageDispatcher = new VoxelAdMessageDispatcher(voxelListener);

        MessageCenter.getInstance(controllerId).registerMessageReceiver(voxelAdMessageDispatcher, VoxelAdMessage.class);

    }

    private void setupPopupAdMessageReceivers() {

        PopupAdMessageDispatcher.PopupAdMessageListener popupListener = new PopupAdMessageDispatcher.PopupAdMessageListener() {

            @Override
            public void onAdWillDisappear() {
                // Going back to Created lets the next load or loadAndPresentAd start a new
                // request.
                state = AdState.MNGAdStateCreated;
            }

        };

        popupAdMessageDispatcher = new PopupAdMessageDispatcher(popupListener);

        MessageCenter.getInstance(controllerId).registerMessageReceiver(popupAdMessageDispatcher, PopupAdMessage.class);

    }

    private void setupVideoAdMessageReceiver() {

        VideoAdMessageDispatcher.VideoAdMessageListener videoListener = new VideoAdMessageDispatcher.VideoAdMessageListener() {

            @Override
            public void onVideoProgress(final MessageCenter.IMessage message) {
                // The message payload is cast to Integer; a payload of another type throws
                // ClassCastException here.
                setRewardedAdStatus((Integer) message.getObject());
            }

            @Override
            public void onLongVideoLatencyBackToStatic(final MessageCenter.IMessage message) {
                // When video latency is too long, the ad is loaded again so a static ad can be
                // used; load does nothing unless state is already Created.
                load();
            }

            @Override
            public void onFinishPlaying() {
                setRewardedAdStatus(100);
            }

            @Override
            public void onAdWillDisappear() {
                state = AdState.MNGAdStateCreated;
            }

        };

        videoAdMessageDispatcher = new VideoAdMessageDispatcher(videoListener);

        MessageCenter.getInstance(controllerId).registerMessageReceiver(videoAdMessageDispatcher, VideoAdMessage.class);
    }

    private LatencyCheckHandler setupLatencyCheckHandler() {

        LatencyCheckHandler.AdCacheListener cacheListener = new LatencyCheckHandler.AdCacheListener() {

            @Override
            public void adHasBeenCached() {
                load();
            }

        };

        LatencyCheckHandler latencyCheckHandler = new LatencyCheckHandler(activity, cacheListener);
        latencyCheckHandler.setPopupAd(this);
        // Precaching is turned off here; adInit later passes the option value to
        // checkVideoLatency, and the periodic check starts before the handler is returned.
        latencyCheckHandler.setPrecache(false);
        latencyCheckHandler.startCheckInterval();
        return latencyCheckHandler;

    }

    private AsyncTask<Void, Void, Void> createLoadAdTask() {
        return createLoadAdTask(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * doInBackground performs the network request on a worker thread; onPostExecute runs on the
     * main thread and presents only for loadAndPresentAd.
     */
    private AsyncTask<Void, Void, Void> createLoadAdTask(final long timeout) {
        return new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(final Void... params) {
                makeRequest(timeout);
                return null;
            }

            protected void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);
                presentAdIfForced();
            };

        };
    }

    private void presentAdIfForced() {
        // For a video ad whose file is not cached yet, presentAd returns without showing anything;
        // onFileReady calls this again once the file is stored.
        if (isForcedToBeShown && !loadAdTask.isCancelled()) {
            presentAd();
        }
    }

    /**
     * Every state maps to Created, so after a timeout the instance can always load again; for
     * example, Loading returns Created.
     */
    private AdState cancel(final AdState state) {
        AdState adState = AdState.MNGAdStateCreated;

        switch (state) {
            case MNGAdStateCreated:
                adState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoading:
                adState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoaded:
                adState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateDisplayed:
                adState = AdState.MNGAdStateCreated;
                break;
        }

        return adState;
    }

    /**
     * The forced flag is cleared so task completion does not present the ad. On API 11 and later
     * the thread pool executor lets the task run in parallel with other AsyncTasks instead of
     * waiting on the serial executor.
     */
    public void load() {
        if (state == AdState.MNGAdStateCreated) {
            state = AdState.MNGAdStateLoading;
            loadAdTask = createLoadAdTask();
            isForcedToBeShown = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadAdTask.execute();
        }
    }

    public void loadAndPresentAd() {
        loadAndPresentAd(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * The wait happens on a new plain thread because loadAndPresentInBackground blocks on the task
     * result for up to the timeout.
     */
    public void loadAndPresentAd(final long timeout) {
        if (state == AdState.MNGAdStateCreated) {
            state = AdState.MNGAdStateLoading;
            new Thread(new Runnable() {

                public void run() {
                    loadAndPresentInBackground(timeout);
                }
            }).start();
        }
    }

    private void loadAndPresentInBackground(final long timeout) {

        // The forced flag is set before the task starts, so onPostExecute and onFileReady see it
        // as true.
        loadAdTask = createLoadAdTask(timeout);
        isForcedToBeShown = true;

        try {
            // get blocks this helper thread. For example, with 30000 ms and a request that takes
            // 35 s, the TimeoutException path reports the failure, cancels the task with
            // interruption and sets state to Created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(timeout, TimeUnit.MILLISECONDS);
            else
                loadAdTask.execute().get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted exception was occured during ad loading", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Excution exception was occured during ad loading", e);
            // Only causes that are Exceptions reach the listener; an Error cause is only logged.
            if (e.getCause() instanceof Exception) {
                didFailWithError((Exception) e.getCause());
            }
        } catch (TimeoutException e) {
            didFailWithError(e);
            loadAdTask.cancel(true);
            this.state = cancel(this.state);
        }
    }

    /**
     * An active campaign ID of a loaded ad takes precedence over the regular ad. Otherwise a
     * loaded video ad is ready only once its file is cached. This call also refreshes the
     * isVideoAd field that createAdIntent reads, so presentAd must call it before displayAd.
     */
    public boolean isReady() {
        if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0) {
            return state == AdState.MNGAdStateLoaded
                    && VoxelSDK.canRunCampaign(apsServerClient.getAdMetadata().getVoxelCampaignID());
        } else {
            // Worked cases: Loaded with a video file not cached gives false, Loaded without video
            // gives true, and Loading with video gives false because the first condition fails and
            // state is not Loaded.
            isVideoAd = isVideoAd();
            return state == AdState.MNGAdStateLoaded && isVideoAd
                    ? isVideoFileLoaded
                    : state == AdState.MNGAdStateLoaded;
        }
    }

    /**
     * Does nothing if the ad is not ready; no failure is reported in that case.
     */
    public void presentAd() {
        if (isReady()) {
            displayAd();
        }
    }

    @TargetApi(11)
    private void makeRequest(final long timeout) {
        // The request combines the zone, public options, current screen orientation, measured
        // latency, zone type, a fixed precache flag and keywords.
        Map<String, String> urlParameters = AdRequestBuilder.create(zoneId, activity)
                .withAdOptions(popupAdOptions.getPublicOptions())
                .withOrientationInfoParameters(activity.getResources().getConfiguration().orientation)
                .withLatency(latencyCheckHandler.getLatencyTime())
                .withAdConfigurationParameters(zoneType)
                .withPrecache(true)
                .withKeywords(popupAdOptions.getKeywords()).build();
        // The thread policy is changed only for the calling thread, the AsyncTask worker that
        // makes the network call.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // If the client already holds a loaded ad, no new request is sent; isUsingCachedContent
        // has already set Loaded and notified the listener.
        if (isUsingCachedContent()) {
            Log.i(TAG, "makeRequest: Using cached content");
        } else {
            Log.i(TAG, "makeRequest: NOT Using cached content");

            load(urlParameters, timeout);
        }
    }

    /**
     * Both "not loaded" and any exception from the client return state to Created and report the
     * failure, so load can be called again.
     */
    private void load(final Map<String, String> urlParameters, final long timeout) {

        try {
            apsServerClient.load(urlParameters);
            if (apsServerClient.isLoaded()) {
                processMediaFile(apsServerClient.getAdMetadata().getVastMediaFile(), timeout);
            } else {
                state = AdState.MNGAdStateCreated;
                didFailWithError(new Exception("no ads available"));
            }

        } catch (Exception e) {
            state = AdState.MNGAdStateCreated;
            didFailWithError(e);
        }
    }

    /**
     * State becomes Loaded before the video is cached, but isReady still holds a video ad back
     * until onFileReady sets isVideoFileLoaded. The listener is called through the handler because
     * this runs on the worker thread, while the handler belongs to the thread that ran adInit.
     */
    private void processMediaFile(final String mediaFile, final long timeout) {
        state = AdState.MNGAdStateLoaded;
        if (mediaFile != null && !mediaFile.isEmpty()) {
            VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
            videoCacheHelper.handleFile(mediaFile, true, true);
            videoCacheHelper.setTimeout(timeout);
        } else {
            if (popupAdListener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        popupAdListener.didCacheInterstitial();
                    }
                });
            }
        }
    }

    private boolean isUsingCachedContent() {
        final boolean isLoaded = apsServerClient.isLoaded();

        if (isLoaded) {
            state = AdState.MNGAdStateLoaded;
            // didCacheInterstitial is sent only when the ad is not a video or its file is already
            // cached; isVideoAd here is the value stored by the last isReady call.
            if (popupAdListener != null && (!isVideoAd || isVideoFileLoaded)) {
                handler.post(new Runnable() {
                    public void run() {
                        popupAdListener.didCacheInterstitial();
                    }
                });
            }
        }

        return isLoaded;
    }

    /**
     * Order matters: a forced ad is presented first, then the listener learns the ad is cached.
     */
    @Deprecated
    public void onFileReady() {
        isVideoFileLoaded = true;
        state = AdState.MNGAdStateLoaded;
        presentAdIfForced();
        if (popupAdListener != null) {
            popupAdListener.didCacheInterstitial();
        }
    }

    @Deprecated
    public void onCacheError(final int statusError) {
        
    }

    @Deprecated
    public void onNoCacheFileFound() {
        
    }

    @Deprecated
    public void onFileReadyToPlay(final Uri uri) {
        
    }

    /**
     * Progress is reset to 0 before display. An ad whose HTML is empty goes through resetState,
     * which sets Created and reports a failure.
     */
    private void displayAd() {
        setRewardedAdStatus(0);
        AdMetadataObject response = null;

        try {
            if (apsServerClient.isLoaded()) {
                response = apsServerClient.getAdMetadataResponse();
            }

            if (!response.getHtml().isEmpty()) {
                startActivity(response);
            } else {
                resetState();
            }
        } catch (ParseException e) {
            state = AdState.MNGAdStateCreated;
            didFailWithError(e);
        }
    }

    /**
     * An ad counts as video when its external args hold a non-empty VAST media file; a parse
     * failure is reported and the ad is treated as not video.
     */
    private boolean isVideoAd() {
        String vastMediaFile = null;

        try {
            if (apsServerClient.isLoaded()) {
                AdMetadataObject response = apsServerClient.getAdMetadataResponse();
                vastMediaFile = jsonResponseFactory.parseExternalArgs(response.getExternalArgs()).getVastMediaFile();
            }
        } catch (ParseException e) {
            didFailWithError(e);
        }

        return vastMediaFile != null && !vastMediaFile.isEmpty();
    }

    /**
     * The Intent is built before the stored response is cleared because createAdIntent reads it.
     * Each display raises the session depth count stored for this zone.
     */
    private void startActivity(final AdMetadataObject response) throws ParseException {
        Intent intent = createAdIntent(response);
        apsServerClient.getAdMetadata().setAdResponse(null);

        if (popupAdListener != null) {
            popupAdListener.willAppear();
        }

        SettingsManagerFactory.getPrivateSettingsManager(activity).increaseSessionDepthCount(zoneId);

        startActivity(intent);
    }

    private void resetState() {
        state = AdState.MNGAdStateCreated;
        apsServerClient.getAdMetadata().setAdResponse(null);
        didFailWithError(new Exception("HTML Content Empty. Can not display Ad."));
    }

    private void didFailWithError(final Exception exception) {
        if (popupAdListener != null) {
            popupAdListener.popoverDidFailToLoadWithError(exception);
        }
    }

    /**
     * State is set to Displayed and the file flag is cleared before the Intent is built. The Voxel
     * campaign is prepared only when both its id and the interstitial flag in the external args
     * are above 0. The activity choice uses the isVideoAd value that isReady refreshed.
     */
    private Intent createAdIntent(final AdMetadataObject response) throws ParseException {
        state = AdState.MNGAdStateDisplayed;
        isVideoFileLoaded = false;
        Intent intent;
        ExternalArgsObject externalArgs = jsonResponseFactory.parseExternalArgs(response.getExternalArgs());

        if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0 && externalArgs.getVoxelInterstitialEnabled() > 0) {
            VoxelSDK.prepareCampaign(apsServerClient.getAdMetadata().getVoxelCampaignID());
        }
        if (!isVideoAd) {
            intent = new Intent(activity, PopupAdActivity.class);
            intent.putExtra("popupActivityEntity", setupPopupActivityEntity(response));
        } else {
            intent = new Intent(activity, VideoAdActivity.class);
            intent.putExtra("videoActivityEntity", setupVideoActivityEntity(response, externalArgs));
        }

        return intent;
    }

    private MraidAdActivityEntity setupMraidActivityEntity(final AdMetadataObject response) {
        MraidAdActivityEntity mraidActivityEntity = new MraidAdActivityEntity();
        addBasicParameters(mraidActivityEntity, response);
        return mraidActivityEntity;
    }

    /**
     * Orientation is read at display time, and the HTML is wrapped by removeDefaultPadding when it
     * lacks an html tag.
     */
    private PopupAdActivityEntity setupPopupActivityEntity(final AdMetadataObject response) {
        PopupAdActivityEntity popupActivityEntity = new PopupAdActivityEntity();
        addBasicParameters(popupActivityEntity, response);
        popupActivityEntity.setOrientation(activity.getResources().getConfiguration().orientation);
        popupActivityEntity.setWidth(response.getWidth());
        popupActivityEntity.setHeight(response.getHeight());
        popupActivityEntity.setHtml(removeDefaultPadding(response));
        popupActivityEntity.setExternalArguments(response.getExternalArgs());
        return popupActivityEntity;
    }

    private VideoAdActivityEntity setupVideoActivityEntity(final AdMetadataObject response,
            final ExternalArgsObject externalArgs) throws ParseException {
        VideoAdActivityEntity videoActivityEntity = new VideoAdActivityEntity();
        addBasicParameters(videoActivityEntity, response);

        videoActivityEntity.setTrackEndUrl(externalArgs.getVastTrackUrlEnd());
        videoActivityEntity.setVideoSrcUrl(externalArgs.getVastMediaFile());
        videoActivityEntity.setVideoDuration(externalArgs.getVastDuration());
        videoActivityEntity.setVideoLatencyCheckOkay(latencyCheckHandler.isVideoLatencyCheckOkay());
        // Flag fields in the external args count as true when above 0. Whether caching is required
        // is decided by the client from the maximum VAST latency.
        videoActivityEntity.setNotSkippable(externalArgs.getVastNoSkippable() > 0);
        videoActivityEntity.setDeferClick(externalArgs.getDeferAdClick() > 0);
        videoActivityEntity.setTrackUrlString(externalArgs.getTrackUrls().toString());
        videoActivityEntity.setCacheRequired(apsServerClient.isCacheRequired(externalArgs.getVastMaxLatency()));

        return videoActivityEntity;
    }

    /**
     * The controller id lets the started activity send messages to this instance's dispatchers;
     * the ad is rewarded only when zoneType equals the rewarded zone type constant.
     */
    private void addBasicParameters(final AdActivityEntity entity, final AdMetadataObject response) {
        entity.setClickUrl(response.getClickUrl());
        entity.setWinUrl(response.getWinUrl());
        entity.setControllerId(controllerId);
        entity.setRewardedAd(zoneType.equals(PopupAdOptions.APS_REWARDED_ZONE_TYPE));
    }

    private void startActivity(final Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is logged, and the state that was set to Displayed goes
            // back to Created with the failure reported.
            Log.e(TAG, "Did you declare all tordetec activities your AndroidManifest.xml?", e);
            state = AdState.MNGAdStateCreated;
            didFailWithError(e);
        }
    }

    /**
     * HTML without a literal "<html>" is wrapped in a black page whose div is centred with
     * negative margins of half its size. For example, 320x480 gives margin-top:-240px and
     * margin-left:-160px, and integer division turns a width of 301 into -150px.
     */
    private String removeDefaultPadding(final AdMetadataObject response) {
        String html = response.getHtml();
        int width = response.getWidth();
        int height = response.getHeight();
        String adHtml = html;

        if (!html.contains("<html>")) {
            adHtml = "<html><head><style>#fullscreenad{position:absolute;top:50%;left:50%;margin-top:-" + (height / 2)
                    + "px;margin-left:-" + (width / 2)
                    + "px;}</style><meta name=\"viewport\" content=\"width=device-width, " +

                    "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head>" +

                    "<body style=\"background-color:#000000\"><div id=\"fullscreenad\">"
                    + html
                    + "</div></body>"
                    + "</html>";
        }

        return adHtml;
    }

    public PopupAdListener getPopupAdListener() {
        return popupAdListener;
    }

    /**
     * The listener is also passed to all three dispatchers so that events from the ad activities
     * reach it directly.
     */
    public void setPopupAdListener(final PopupAdListener popupAdListener) {
        this.popupAdListener = popupAdListener;
        voxelAdMessageDispatcher.setPopupAdMessageListener(popupAdListener);
        popupAdMessageDispatcher.setPopupAdMessageListener(popupAdListener);
        videoAdMessageDispatcher.setPopupAdMessageListener(popupAdListener);
    }

    /**
     * Targeting setters store public options that makeRequest adds to the next request; a value
     * set after a request has been built applies only to later requests.
     */
    public void setCountry(final String country) {
        popupAdOptions.setPublicOption("country", country);
    }

    public void setRegion(final String region) {
        popupAdOptions.setPublicOption("region", region);
    }

    public void setMetro(final String metro) {
        popupAdOptions.setPublicOption("metro", metro);
    }

    public void setCity(final String city) {
        popupAdOptions.setPublicOption("city", city);
    }

    public void setZip(final String zip) {
        popupAdOptions.setPublicOption("zip", zip);
    }

    public void setGender(final String gender) {
        popupAdOptions.setPublicOption("gender", gender);
    }

    public void setYob(final String yob) {
        popupAdOptions.setPublicOption("yob", yob);
    }

    public void setUCountry(String uCountry) {
        popupAdOptions.setPublicOption("u_country", uCountry);
    }

    public void setUCity(String uCity) {
        popupAdOptions.setPublicOption("u_city", uCity);
    }

    public void setUZip(String uZip) {
        popupAdOptions.setPublicOption("u_zip", uZip);
    }

    public void setLongitude(String longitude) {
        popupAdOptions.setPublicOption("longitude", longitude);
    }

    public void setLatitude(String latitude) {
        popupAdOptions.setPublicOption("latitude", latitude);
    }

    public void setPubUserID(String pub_uid) {
        popupAdOptions.setPublicOption("pub_uid", pub_uid);
    }

    public void setPlatform(String pf) {
        popupAdOptions.setPublicOption("pf", pf);
    }

    /**
     * Keywords are kept apart from the public options and added through withKeywords.
     */
    public void setKeywords(final String keywords) {
        popupAdOptions.setKeywords(keywords);
    }

    /**
     * After release the handler is null, and makeRequest and setupVideoActivityEntity both read
     * it, so the instance is not to be loaded or shown afterwards.
     */
    public void release() {
        latencyCheckHandler.release();
        latencyCheckHandler = null;
    }

    /**
     * Returns the last progress percentage recorded by setRewardedAdStatus, 0 from the start of
     * each display.
     */
    public int rewardedAdStatus() {
        return adPlayedPercent;
    }

    private void setRewardedAdStatus(final int progress) {
        adPlayedPercent = progress;
    }

    public static String getSDKVersion() {
        return MNG_SDK_VERSION;
    }

}
