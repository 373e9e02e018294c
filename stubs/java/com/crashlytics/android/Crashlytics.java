/*
 * Stand-in for the Crashlytics crash reporting library, not the real one: it sends nothing
 * anywhere and writes what it is given to the Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics
{
    static final String TAG = "Crashlytics";

    public static void start(Context context)
    {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public static void log(String message)
    {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable)
    {
        Log.e(TAG, "exception", throwable);
    }

    public static void setString(String key, String value)
    {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email)
    {
        Log.i(TAG, "user email = " + email);
    }
}
