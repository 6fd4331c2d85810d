/*
 * Serializable holder for an ad's win and click URLs, whether the ad is rewarded, and a controller
 * id, with plain getters and setters; the fields stay null, false and 0 until they are set.
 */
package com.tordetec.appsponsorsdk.model;

import java.io.Serializable;

public class AdActivityEntity implements Serializable {
	private String winUrl;
	private String clickUrl;
	private boolean isRewardedAd;
	private int controllerId;

	/**
	 * @return the winUrl
	 */
	public String getWinUrl() {
		return winUrl;
	}

	public void setWinUrl(String winUrl) {
		this.winUrl = winUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public boolean isRewardedAd() {
		return isRewardedAd;
	}

	public void setRewardedAd(boolean isRewardedAd) {
		this.isRewardedAd = isRewardedAd;
	}

	public int getControllerId() {
		return controllerId;
	}

	public void setControllerId(int controllerId) {
		this.controllerId = controllerId;
	}
}
