// Stand-in for the Facebook Android SDK 3.x; not the real SDK. Install tracking only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("FacebookStandIn", "install of " + context.getPackageName() + " for application " + applicationId);
    }
}
