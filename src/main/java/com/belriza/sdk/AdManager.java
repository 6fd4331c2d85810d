/*
 * Keeps a small synchronized queue of fetched ad campaigns and refills it in the background with
 * FetchAdTask whenever it holds fewer than two. Each request goes through VoxelSDK's API client. A
 * valid result reaches addCampaign on the UI thread, which prefetches the campaign's images
 * through the asset manager, queues the campaign and notifies any listeners waiting on its ID. The
 * system property voxel.override_campaign_id sends ordinary fetches to one campaign instead. The
 * static overrideCampaignInfo, when set, wins over the queue in getNextAd, hasAd and
 * getCampaignById.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.VoxelSDK.AdFetchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main class used to fetch and cache ads. By default, 2 ads are cached at any time.
 * 
 * Use the {@link #getNextAd()} method to fetch ads.
 */
@TargetApi(3) 
public class AdManager {
	private static final String TAG = AdManager.class.getSimpleName();
	// How many ads to fetch
	private static final int NUM_TO_FETCH = 2;
	
	// List of cached ads
	private List<CampaignInfo> campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
	/**
	 * Listeners waiting on a campaign requested by ID. The entry is removed only when that
	 * campaign is added, so listeners told of a failure stay registered for a later success.
	 */
	private Map<Long, Set<AdFetchListener>> campaignIdListeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());
	// List of campaigns that are disabled.
	private List<Long> disabledCampaigns;

	/**
	 * When set, this campaign is returned from calls to {@link #getNextAd()}.
	 */
	public static CampaignInfo overrideCampaignInfo;
	
	protected void setDisabledCampaigns(List<Long> disabledCampaigns) {
		this.disabledCampaigns = disabledCampaigns;
	}
	
	private class FetchAdTask extends AsyncTask<Object, Void, CampaignInfo> {
		@Override
		protected CampaignInfo doInBackground(Object... params) {
			CampaignInfo ad;
			Long campaignId = null;

			try {
				Log.d(TAG, "Fetching voxel ads");
				
				Map<String, Object> adRequestParams = new HashMap<String, Object>();

				// A second Long argument marks a request for one campaign, and only that ID is put
				// into the request parameters.
				if (params.length == 2 && params[1] instanceof Long) {
					adRequestParams.put("campaign_id", params[1]);
					campaignId = (Long)params[1];
				}

				ad = VoxelSDK.getApiClient().requestAd(adRequestParams);

			} catch (IOException e) {
				Log.w(TAG, "Could not fetch voxel ad", e);
				ad = null;
			}

			// Notify the listeners of a requested campaign that the fetch failed
			if (ad == null || !ad.isValid()) {
				// Failure listeners are called here on the background thread, while success
				// listeners are called from onPostExecute on the UI thread.
				if(campaignId != null){ onFetchFailed(campaignId); }
				return null;
			}
			
			return ad;
		}
		
		@Override
		protected void onPostExecute(CampaignInfo response) {
			if (response == null) {
				return;
			}
			String overrideCampaignId = System.getProperty("voxel.override_campaign_id", null);
			// While an override ID is set, any other campaign the server returns is dropped and
			// reported as a failure for the override ID. A non-numeric property makes parseLong
			// throw NumberFormatException.
			if (overrideCampaignId != null && response.getCampaignId() != Long.parseLong(overrideCampaignId)) {
				Log.d(TAG, "Skipping unrequested campaign " + response.getCampaignId());
				onFetchFailed(Long.parseLong(overrideCampaignId));
				return;
			}
			addCampaign(response);
		}
	}

	public void fetch() {
		if (!VoxelSDK.serverEnabled) {
			return;
		}
		// The task's count is the shortfall. For example, one cached ad gives 2 - 1 = 1.
		if (campaigns.size() >= NUM_TO_FETCH) {
			return;
		}

		FetchAdTask fetchAdTask = new FetchAdTask();
		String overrideCampaignId = System.getProperty("voxel.override_campaign_id", null);
		
		// If there's a campaign ID override, fetch that campaign_id instead
		if (overrideCampaignId != null) {
			// The override path runs even when fetchAds is off, and it registers no listener.
			fetch(Long.parseLong(overrideCampaignId), null);
			return;
		}
		
		if (!VoxelSDK.fetchAds) {
			return;
		}
		
		fetchAdTask.execute(Long.valueOf(NUM_TO_FETCH - campaigns.size()));
	}
	
	public void fetch(long campaignId, AdFetchListener listener) {
		CampaignInfo campaignInfo;
		
		// If the campaign already exists, notify the listener right away
		if ((campaignInfo = getCampaignById(campaignId)) != null) {
			if (listener != null) { listener.onAdFetched(campaignInfo); }
			return;
		}
		
		// Fetch campaign and assign listener for fetch complete callback
		Set<AdFetchListener> listeners;
		// Listeners for an ID build up across calls, and each call still starts its own task even
		// if one for that ID is already running.
		if ((listeners = campaignIdListeners.get(campaignId)) == null) {
			listeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
			campaignIdListeners.put(campaignId, listeners);
		}
		if (listener != null) {
			listeners.add(listener);
		}
		new FetchAdTask().execute(Long.valueOf(1), Long.valueOf(campaignId));
	}
	
	public CampaignInfo getCampaignById(long campaignId) {
		CampaignInfo res = null;
		if (overrideCampaignInfo != null
				&& campaignId == overrideCampaignInfo.getCampaignId()) {
			return overrideCampaignInfo;
		}
		synchronized(campaigns) {
			for (CampaignInfo ad : campaigns) {
				if (ad.getCampaignId() != campaignId) {
					continue;
				}
				res = ad;
				break;
			}
		}
		return res;
	}
	
	public CampaignInfo getNextAd() {
		if (overrideCampaignInfo != null) {
			return overrideCampaignInfo;
		}
		
		if (!hasAd()) {
			fetch();
			return null;
		}
		
		// Removing the ad hands each cached ad out only once. The queue is refilled when
		// displayedAd or a later empty getNextAd calls fetch.
		return campaigns.remove(0);
	}

	public boolean hasAd() {
		if (overrideCampaignInfo != null) {
			return true;
		}
		
		return (campaigns.size() > 0);
	}
	
	public boolean isDisabled(long campaignId) {
		if (disabledCampaigns == null) {
			return false;
		}
		return disabledCampaigns.contains(campaignId);
	}
	
	public void reset() {
		synchronized(campaigns) {
			for (CampaignInfo campaign : campaigns) {
				// Each creative's cached image is scheduled for deletion before the queue is
				// emptied.
				for (CampaignInfo.Creative creative : campaign.getCreatives()) {
					VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
				}
			}
			campaigns.clear();
		}
	}
	
	protected void fetchCampaignAssets(CampaignInfo campaign) {
		AssetManager assetManager = VoxelSDK.getAssetManager();
		
		// Creatives with no image URL are skipped, and so are static-preroll creatives unless the
		// campaign's preroll type is STATIC.
		for (CampaignInfo.Creative creative : campaign.getCreatives()) {
			// Don't fetch the asset for static creatives if they won't be used.
			if (creative.getImageURL() == null || 
					creative.getImageURL().length() == 0
					||
					(campaign.getPrerollType() != CampaignInfo.PrerollType.STATIC &&
					creative.isForStaticPreroll())) {
				continue;
			}
			
			assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL());
		}

		AppInfo app = campaign.getAppInfo();
		if (app != null) {
			AppIcon icon = app.getIcon();
			if (icon != null && icon.getURL() != null) {
				assetManager.fetchItem(icon.getAssetKey(), icon.getURL());
			}
		}
	}
	
	protected synchronized void addCampaign(CampaignInfo campaign) {
		if (campaign == null) return;
		// A campaign equal to one already queued is ignored, so its assets are not fetched again
		// and its listeners are not called.
		if (campaigns.contains(campaign)) return;
		
		// Asset fetches start before the campaign is queued, but they finish asynchronously, so a
		// queued ad may not have its images cached yet.
		fetchCampaignAssets(campaign);
		campaigns.add(campaign);
		
		// Trigger callbacks for any listeners
		Set<AdFetchListener> listeners;
		if ((listeners = campaignIdListeners.get(campaign.getCampaignId())) != null) {
			for (AdFetchListener listener : listeners) {
				listener.onAdFetched(campaign);
			};
		}
		campaignIdListeners.remove(campaign.getCampaignId());
	}
	
	protected synchronized void onFetchFailed(long campaignId) {
		Set<AdFetchListener> listeners;
		if ((listeners = campaignIdListeners.get(campaignId)) != null) {
			synchronized (listeners) {
				for (AdFetchListener listener : listeners) {
					listener.onFetchFailed(campaignId);
				}
			}
		}
	}
	
	/**
	 * After an ad is shown, its creative files are scheduled for deletion and a refill is
	 * requested.
	 */
	protected void displayedAd(CampaignInfo campaign) {
		if (campaign == null) {
			return;
		}
		
		for (CampaignInfo.Creative creative : campaign.getCreatives()) {
			VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
		}
		
		fetch();
	}
}
