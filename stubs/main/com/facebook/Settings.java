// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
package com.facebook;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        // Nothing reads this set, so unlike the SDK no extra logging follows.
        loggingBehaviors.add(behavior);
        Log.i(Session.TAG, "addLoggingBehavior(" + behavior + ")");
    }
}
