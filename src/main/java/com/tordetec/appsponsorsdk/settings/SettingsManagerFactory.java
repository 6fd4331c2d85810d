/*
 * Static entry points that build a new default implementation of each settings interface on every
 * call. Nothing is cached between calls.
 */
package com.tordetec.appsponsorsdk.settings;

import android.content.Context;

/**
 * Hands out the SDK's settings managers.
 */
public class SettingsManagerFactory {
    public static PrivateSettingsManager getPrivateSettingsManager(Context context) {
        return new DefaultPrivateSettingsManager(context);
    }

    public static PublicSettingsManager getPublicSettingsManager(Context context) {
        return new DefaultPublicSettingsManager(context);
    }
}
