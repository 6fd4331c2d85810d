/*
 * Mutable holder for the metadata of one ad response: the voxel tracking URLs and campaign id, the
 * raw response string, the time recorded for the request, and the VAST media file. No value is
 * validated, and the strings stay null and the ints 0 until their setter is called.
 */
package com.tordetec.appsponsorsdk.model;

public class AdMetadata {
	private String voxelTrackUrl;
	private String voxelStartTrackUrl;
	private int voxelCampaignID ;
	private String adResponse ;
	private int requestUsedTime;
	private String vastMediaFile;

	public String getVoxelTrackUrl() {
		return voxelTrackUrl;
	}
	public void setVoxelTrackUrl(String voxelTrackUrl) {
		this.voxelTrackUrl = voxelTrackUrl;
	}
	public String getVoxelStartTrackUrl() {
		return voxelStartTrackUrl;
	}
	public void setVoxelStartTrackUrl(String voxelStartTrackUrl) {
		this.voxelStartTrackUrl = voxelStartTrackUrl;
	}
	public int getVoxelCampaignID() {
		return voxelCampaignID;
	}
	public void setVoxelCampaignID(int voxelCampaignID) {
		this.voxelCampaignID = voxelCampaignID;
	}
	public String getAdResponse() {
		return adResponse;
	}
	public void setAdResponse(String adResponse) {
		this.adResponse = adResponse;
	}
	public int getRequestUsedTime() {
		return requestUsedTime;
	}
	public void setRequestUsedTime(int usedTime) {
		this.requestUsedTime = usedTime;
	}
	public String getVastMediaFile() {
		return vastMediaFile;
	}
	public void setVastMediaFile(String videoContent) {		
		this.vastMediaFile = videoContent;
	}
}
