/*
 * Stand-in for Google Analytics' install referrer receiver, not the real library: it tracks
 * nothing and writes the referrer to the Android log.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("GoogleAnalytics", "referrer: " + intent.getStringExtra("referrer"));
    }
}
