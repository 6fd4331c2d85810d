package com.belriza.sdk;

import java.util.LinkedList;
import java.util.List;

/** VoxelAppConfig
 *
 * Wraps a Voxel Campaign ID and/or App ID and/or end user id, along with
 * datacenters and optional recording and playback flags.
 */
public class VoxelAppConfig {

  /**
   * Boxed fields let null mean "never set". The has* methods report this, while the getters fall
   * back to 0 or false.
   */
  private Long campaignId;
  private String appId;
  private String endUserId;
  private List<String> datacenters;
  private Boolean recordTouchEvent;
  private Boolean saveAppData;
  private Boolean displayPlayback;

  /**
   * Sets the campaign id for this configuration.
   *
   * @param campaignId The campaign id to set
   */
  public void setCampaignId(long campaignId) {
    this.campaignId = Long.valueOf(campaignId);
  }

  /**
   * Gets the campaignId of this configuration.
   *
   * @return The campaignId, or 0 if none has been set
   */
  public long getCampaignId() {
    // An unset id reads as 0, the same as an explicit 0; use hasCampaignId to tell them apart.
    return (campaignId == null ? 0 : campaignId.longValue());
  }

  /**
   * Checks if a campaign has been set.
   */
  public boolean hasCampaignId() {
    return (campaignId != null);
  }

  /**
   * Gets the appId of this configuration.
   *
   * @return The appId
   */
  public String getAppId() {
    return appId;
  }

  /**
   * Sets the app_id for this configuration.
   *
   * @param appId The app_id to set
   */
  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * Gets the endUserId this configuration.
   *
   * @return The endUserId
   */
  public String getEndUserId() {
    return endUserId;
  }

  /**
   * Sets the end user id for this configuration.
   *
   * @param endUserId the end user id to set
   */
  public void setEndUserId(String endUserId) {
    this.endUserId = endUserId;
  }

  /**
   * Gets the datacenters of this configuration.
   *
   * @return The datacenters
   */
  public List<String> getDatacenters() {
    return datacenters;
  }

  /**
   * Sets the datacenters for this configuration.
   *
   * @param datacenters The datacenters to set
   */
  public void setDatacenters(List<String> datacenters) {
    // The caller's list is kept by reference, so later changes to it are seen here.
    this.datacenters = datacenters;
  }
    
  /**
   * Sets a single datacenter for this configuration.
   *
   * @param datacenter The datacenter to set, or null to clear
   */
  public void setDatacenter(String datacenter) {
    if (datacenter == null) {
      this.datacenters = null;
    } else {
      // This replaces any earlier list with a new one-element list and leaves a list passed to
      // setDatacenters untouched.
      this.datacenters = new LinkedList<String>();
      this.datacenters.add(datacenter);
    }
  }

  /**
   * Gets the recordTouchEvent this configuration.
   *
   * @return The recordTouchEvent
   */
  public boolean getRecordTouchEvent() {
    // Unset reads as false; hasRecordTouchEvent tells this apart from an explicit false.
    return (recordTouchEvent == null) ? false : recordTouchEvent.booleanValue();
  }

  /**
   * Sets the recordTouchEvent for this configuration.
   *
   * @param enabled The recordTouchEvent to set
   */
  public void setRecordTouchEvent(boolean enabled) {
    recordTouchEvent = enabled;
  }

  public boolean hasRecordTouchEvent() {
    return (recordTouchEvent != null);
  }

  /**
   * Gets the saveAppData this configuration.
   *
   * @return The saveAppData
   */
  public boolean getSaveAppData() {
    return (saveAppData == null) ? false : saveAppData.booleanValue();
  }

  /**
   * Sets the saveAppData for this configuration.
   *
   * @param enabled The saveAppData to set
   */
  public void setSaveAppData(boolean enabled) {
    saveAppData = enabled;
  }

  public boolean hasSaveAppData() {
    return (saveAppData != null);
  }

  /**
   * Gets the displayPlayback this configuration.
   *
   * @return The displayPlayback
   */
  public boolean getDisplayPlayback() {
    return (displayPlayback == null) ? false : displayPlayback.booleanValue();
  }

  /**
   * Sets the displayPlayback for this configuration.
   *
   * @param enabled The displayPlayback to set
   */
  public void setDisplayPlayback(boolean enabled) {
    displayPlayback = enabled;
  }

  public boolean hasDisplayPlayback() {
    return (displayPlayback != null);
  }


  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("VoxelAppConfig <");
    // Only the ids that are set are printed, each followed by ", ". Datacenters and flags are left
    // out, e.g. "VoxelAppConfig <campaign: 42, app_id: abc, >".
    if (hasCampaignId()) {
      buffer.append(String.format("campaign: %d, ", campaignId));
    }
    if (appId != null) {
      buffer.append(String.format("app_id: %s, ", appId));
    }
    if (endUserId != null) {
      buffer.append(String.format("end_user_id: %s, ", endUserId));
    }
    buffer.append(">");
    return buffer.toString();
  }
}
