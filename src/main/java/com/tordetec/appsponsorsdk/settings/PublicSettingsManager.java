/*
 * One stored switch, which can be read and written, for the Play services check.
 */
package com.tordetec.appsponsorsdk.settings;

/**
 * Settings that the publisher may change.
 */
public interface PublicSettingsManager {
    void setPlayServicesCheckEnabled(boolean enabled);

    boolean isPlayServicesCheckEnabled();
}
