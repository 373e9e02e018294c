// Stand-in for the Facebook Android SDK 3.x; not the real SDK.
package com.facebook;

public enum SessionState {
    /** New, with no cached token. */
    CREATED,
    /** New, with a token from the cache; opened by UiLifecycleHelper.onResume. */
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED
}
