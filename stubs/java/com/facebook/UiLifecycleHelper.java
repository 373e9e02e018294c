// Stand-in for the Facebook Android SDK 3.x; not the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps an active session for an activity and tells its callback of session changes while the
 * activity is resumed.
 */
public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Makes a new active session (with the cached token, if any) when there is none. */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null)
            Session.setActiveSession(new Session(activity));
    }

    /** Registers the callback, then opens an active session that holds a cached token. */
    public void onResume() {
        synchronized (Session.callbacks) {
            if (callback != null && !Session.callbacks.contains(callback))
                Session.callbacks.add(callback);
        }
        Session session = Session.getActiveSession();
        if (session != null && session.getState() == SessionState.CREATED_TOKEN_LOADED)
            session.open(session.getAccessToken());
    }

    public void onPause() {
        synchronized (Session.callbacks) {
            Session.callbacks.remove(callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
