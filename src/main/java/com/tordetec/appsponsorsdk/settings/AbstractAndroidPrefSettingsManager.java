/*
 * Base for settings managers: subclasses read and write through getPreferences, which opens the
 * named private file again on every call.
 */
package com.tordetec.appsponsorsdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A settings manager kept in one private SharedPreferences file.
 */
abstract class AbstractAndroidPrefSettingsManager {
    private final Context context;
    private final String prefName;

    protected AbstractAndroidPrefSettingsManager(Context context, String prefName) {
        // Keeping the application context avoids holding an Activity alive through a manager that
        // outlives it.
        this.context = context.getApplicationContext();
        this.prefName = prefName;
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
