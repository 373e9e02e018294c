// Stand-in for the Facebook Android SDK 3.x sign-in; not the real SDK and no Facebook service.
// A session opens from com.facebook.widget.LoginButton as the user that the local file read by
// Request names; its token is cached in SharedPreferences.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class Session {
    private static final String CACHE = "com.facebook.standin.TokenCache";
    private static final String TOKEN_KEY = "token";

    private static Session activeSession;
    /** Callbacks of the resumed UiLifecycleHelpers; told of every change of the active session. */
    static final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private final SharedPreferences cache;
    private String accessToken;
    private SessionState state;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** A new session holding the cached token, if there is one. */
    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        accessToken = cache.getString(TOKEN_KEY, null);
        state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Opens a session from the cached token and makes it active; null when no token is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.accessToken == null)
            return null;
        setActiveSession(session);
        session.open(session.accessToken);
        return session;
    }

    /**
     * Signs in as the user that the stand-in file names ("me") and makes the session active;
     * LoginButton calls it. The token is "standin-" and that user's id.
     */
    public static Session openActiveSession(Context context) {
        Session session = new Session(context);
        setActiveSession(session);
        try {
            session.open("standin-" + Request.Data().getString("me"));
        } catch (Exception e) {
            Log.w("FacebookStandIn", "sign-in failed", e);
            session.SetState(SessionState.CLOSED, e);
        }
        return session;
    }

    /** The id of the signed-in user, from the token. */
    String getUserId() {
        return accessToken.substring("standin-".length());
    }

    SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Signs in: stores the token in the cache and opens the session. */
    void open(String token) {
        accessToken = token;
        cache.edit().putString(TOKEN_KEY, token).commit();
        SetState(SessionState.OPENED, null);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        cache.edit().remove(TOKEN_KEY).commit();
        SetState(SessionState.CLOSED, null);
    }

    /** Sign-in here runs no activity, so there is never a result of its own to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void SetState(SessionState newState, Exception exception) {
        state = newState;
        ArrayList<StatusCallback> toCall;
        synchronized (callbacks) {
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        for (StatusCallback callback : toCall)
            callback.call(this, newState, exception);
    }
}
