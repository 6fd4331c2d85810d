/*
 * Stores one boolean flag, whether the Play Services check is enabled, in a preferences file of
 * its own.
 */
package com.tordetec.appsponsorsdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

class DefaultPublicSettingsManager extends AbstractAndroidPrefSettingsManager
        implements PublicSettingsManager {

    private static final String APS_PREFERENCE_NAME = "com.tordetec.appsponsorsdk.public";
    private static final String APS_GOOGLE_PLAY_SERVICES_CHECK = "googleServicesCheck";

    public DefaultPublicSettingsManager(Context context) {
        super(context, APS_PREFERENCE_NAME);
    }

    @Override
    public void setPlayServicesCheckEnabled(boolean enabled) {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(APS_GOOGLE_PLAY_SERVICES_CHECK, enabled);
        editor.commit();
    }

    @Override
    public boolean isPlayServicesCheckEnabled() {
        // Reads false until the flag has been set; the setter writes it with commit, so it is
        // saved synchronously.
        return getPreferences().getBoolean(APS_GOOGLE_PLAY_SERVICES_CHECK, false);
    }

}
