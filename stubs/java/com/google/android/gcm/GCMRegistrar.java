/*
 * Stand-in for the GCM client library (gcm.jar), not Google Cloud Messaging: there is no push
 * server. register() gives the app its registration id at once, the same one on this phone until
 * it unregisters, through the same REGISTRATION intent that GCM would send to
 * <package>.GCMIntentService; the state is kept in SharedPreferences as the library does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar
{
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    public static void checkDevice(Context context)
    {
        // Any device can take the stand-in's intents.
    }

    public static void checkManifest(Context context)
    {
        try
        {
            ActivityInfo[] receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (int i = 0; receivers != null && i < receivers.length; i++)
            {
                if (receivers[i].name.equals(GCMBroadcastReceiver.class.getName()))
                    return;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        throw new IllegalStateException("No " + GCMBroadcastReceiver.class.getName() + " in the manifest");
    }

    public static synchronized void register(Context context, String... senderIds)
    {
        // The push service's own record of the id, kept apart from the one that the app is handed
        String id = prefs(context).getString("serviceId", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("serviceId", id).commit();
        }
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", id));
    }

    static void deliver(Context context, Intent intent)
    {
        context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }

    static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context)
    {
        return prefs(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String regId)
    {
        prefs(context).edit().putString("regId", regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context)
    {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag)
    {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }
}
