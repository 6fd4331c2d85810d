package com.tordetec.appsponsorsdk;

import android.content.Context;

import com.tordetec.appsponsorsdk.model.PopupAdOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a Rewarded {@link PopupAd}.
 * 
 */
public class RewardedAd extends PopupAd {

	/**
	 * Creates a rewarded PopupAd for the given context.
	 * 
	 * @param context - The part of the application in which to run.
	 * @param pubId - The tordetec publisher id.
	 * @param pubUID - The unique id for the publisher.
	 */
	public RewardedAd(Context context, String pubId, String pubUID) {
		super(context, pubId, createDefaultOptionsMap(pubUID));
	}

	/**
	 * This constructor can be used in the case that an external controller is desired.
	 * 
	 * @param context - The part of the application in which to run.
	 * @param pubId - The tordetec publisher id.
	 * @param pubUID - The unique id for the publisher.
	 * @param externalControllerId - The id of the external controller.
	 */
	public RewardedAd(Context context, String pubId, String pubUID, String externalControllerId) {
		super(context, pubId, createDefaultOptionsMap(pubUID), externalControllerId);
	}
	
	/**
	 * Builds a new options map for each ad, so no two ads share one. The "zone_type" value is the
	 * same for every rewarded ad, and pub_uid is stored as given, even when null.
	 */
	private static Map<String, Object> createDefaultOptionsMap(String pubUID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("zone_type", PopupAdOptions.APS_REWARDED_ZONE_TYPE);
		map.put("pub_uid", pubUID);
		return map;
	}

}
