/*
 * Contract for the SDK's internal stored state: the time and latency of the last check, plus a
 * counter per zone that can be read or increased.
 */
package com.tordetec.appsponsorsdk.settings;

/**
 * The SDK's own stored state: the last latency check and the session depth per zone.
 */
public interface PrivateSettingsManager {
    void setCheckTime(long timestamp);

    long getCheckTime();

    void setLatency(long latency);

    long getLatency();

    int getSessionDepthCount(String zone);

    int increaseSessionDepthCount(String zone);
}
