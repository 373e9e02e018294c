/*
 * Runs the one-time set-up under the class lock, so concurrent first calls do it once. When the
 * application context is an Application, it also records the resumed activity in
 * Utility.currentActivity.
 */
package net.ixlavia.cloudcamera.shared;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Set-up shared by camera and viewer: logging and preferences, the XML classes of this package,
 * the ANR collector and the activity that Utility.showDialog shows on. Only the first call does
 * the work.
 */
public class SharedInitialize {
    private static boolean initialized = false;

    public static synchronized void Init(Context context) {
        if (initialized) {
            return;
        }
        CamLogger.ReloadSettings(context);
        CamImage.Register();
        CamEvent.Register();
        CameraSettings.Register();
        CamLogger.StartAnrThread();
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    // A weak reference lets a finished activity be collected even while it is
                    // still recorded.
                    Utility.currentActivity = new WeakReference<Activity>(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Clears only if the destroyed activity is the recorded one, so destroying an
                    // older activity after a newer one resumed keeps the newer one.
                    if (Utility.currentActivity.get() == activity) {
                        Utility.currentActivity = new WeakReference<Activity>(null);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
        // Set only after every step succeeded, so an exception leaves it false and the next call
        // runs all the steps again.
        initialized = true;
    }
}
