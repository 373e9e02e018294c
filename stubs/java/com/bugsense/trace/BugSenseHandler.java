/*
 * Stand-in for the BugSense crash reporting library, not the real one: it sends nothing
 * anywhere and writes what it is given to the Android log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class BugSenseHandler
{
    static final String TAG = "BugSense";

    /**
     * The apiKey argument is ignored in this stub, unlike the real library, which uses it to tie
     * reports to the app's project.
     */
    public static void initAndStartSession(Context context, String apiKey)
    {
        G.ANDROID_VERSION = Build.VERSION.RELEASE;
        G.PHONE_MODEL = Build.MODEL;
        G.PHONE_BRAND = Build.BRAND;
        G.LOCALE = Locale.getDefault().getDisplayLanguage();
        try
        {
            G.APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            G.APP_VERSION = "unknown";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        G.IS_WIFI_ON = NetworkState(cm, ConnectivityManager.TYPE_WIFI);
        G.IS_MOBILENET_ON = NetworkState(cm, ConnectivityManager.TYPE_MOBILE);
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    static int NetworkState(ConnectivityManager cm, int type)
    {
        try
        {
            NetworkInfo info = cm.getNetworkInfo(type);
            return info != null && info.isConnected() ? 1 : 0;
        }
        catch (Exception e)
        {
            return 2;
        }
    }

    public static void sendEvent(String event)
    {
        Log.i(TAG, event);
    }

    public static void sendException(Exception exception)
    {
        Log.e(TAG, "exception", exception);
    }
}
