/*
 * Stand-in for the GCM client library's receiver, not Google Cloud Messaging: it hands each
 * c2dm intent it receives (REGISTRATION, RECEIVE) to <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GCMRegistrar.deliver(context, new Intent(intent));
    }
}
