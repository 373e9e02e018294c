/*
 * Passes every broadcast it receives to a Google Analytics CampaignTrackingReceiver, with the same
 * context and intent.
 */
package net.ixlavia.cloudcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new receiver is built for each broadcast, so no state is kept between broadcasts.
        CampaignTrackingReceiver googleAnalyticsReceiver = new CampaignTrackingReceiver();
        googleAnalyticsReceiver.onReceive(context, intent);
    }
}
