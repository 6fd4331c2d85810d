// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
// Opening for read opens at once; new publish permissions are asked through an activity result
// with the request code 64206, which grants them when it comes back RESULT_OK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    static final String TAG = "Facebook";
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private NewPermissionsRequest pendingRequest;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(List<String> requested) {
            permissions = requested;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback) {
        // allowLoginUI is ignored and a session is always returned, while the SDK's
        // openActiveSession returns null when there is no cached token and login UI is not
        // allowed.
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback).setPermissions(permissions));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null && !callbacks.contains(request.callback)) {
            callbacks.add(request.callback);
        }
        accessToken = "stand-in-token-" + UUID.randomUUID();
        grant(request.permissions);
        Log.i(TAG, "session opened with " + permissions);
        setState(SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        pendingRequest = request;
        Log.i(TAG, "requestNewPublishPermissions(" + request.permissions + ")");
        request.activity.startActivityForResult(new Intent("com.facebook.LoginActivity"), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Completes a permissions request from the activity's result. */
    boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingRequest == null) {
            return false;
        }
        // A result other than RESULT_OK just drops the request with no callback, while the SDK
        // tells the callbacks of the failure with an exception.
        if (resultCode == Activity.RESULT_OK) {
            grant(pendingRequest.permissions);
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
        pendingRequest = null;
        return true;
    }

    private void grant(List<String> requested) {
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        Log.i(TAG, "session closed");
        setState(SessionState.CLOSED);
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
