// The host's part of starting the program: it starts the stand-in servers and points the settings
// at them (in LaunchMainActivity, inside Robolectric's sandbox), then has
// Robolectric launch app.ember.MainActivity (create, start, resume) as Android would, printing the
// log, in which each call into the game core stands under the tag "JniApp".
package com.ember.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {
    /** Keys of the game core: each one that is not already set turns its feature on. */
    private static final String[][] KEYS = {
            {"ember.flurry_key", "launcher-flurry-key"},
            {"ember.appsflyer_dev_key", "launcher-appsflyer-key"},
            {"ember.use_tordetec_google_play", "true"},
            {"ember.tordetec_zone_id", "zone-html"},
    };

    public static void main(String[] args) {
        for (String[] key : KEYS) {
            if (System.getProperty(key[0]) == null) {
                System.setProperty(key[0], key[1]);
            }
        }
        Result result = new JUnitCore().run(LaunchMainActivity.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
