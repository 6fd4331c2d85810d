// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
// It keeps an active session for the activity and passes activity results on to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i(Session.TAG, "UiLifecycleHelper.onCreate");
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
        Session.getActiveSession().addCallback(callback);
    }

    public void onResume() {
        // These are only logged, while the SDK's helper re-adds the callback on resume, removes it
        // on pause, and saves and restores the session across instance state.
        Log.i(Session.TAG, "UiLifecycleHelper.onResume");
    }

    public void onPause() {
        Log.i(Session.TAG, "UiLifecycleHelper.onPause");
    }

    public void onDestroy() {
        Log.i(Session.TAG, "UiLifecycleHelper.onDestroy");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.i(Session.TAG, "UiLifecycleHelper.onSaveInstanceState");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(requestCode, resultCode);
        }
    }
}
