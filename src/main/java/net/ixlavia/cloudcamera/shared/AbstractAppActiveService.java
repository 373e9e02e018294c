package net.ixlavia.cloudcamera.shared;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service told whether the app's screens are showing. The pause activities call SetAppActive
 * from onResume/onPause; it starts the service with EXTRA_APP_ACTIVE, and onStartCommand turns
 * that into onAppResume or onAppPause on the running instance.
 */
public abstract class AbstractAppActiveService extends Service {
    public static final String EXTRA_APP_ACTIVE = "appActive";

    protected abstract void onAppPause();

    protected abstract void onAppResume();

    public static void SetAppActive(Context context, Class<? extends AbstractAppActiveService> service, boolean active) {
        try {
            context.startService(new Intent(context, service).putExtra(EXTRA_APP_ACTIVE, active));
        } catch (Exception e) {
            CamLogger.Error(e, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_APP_ACTIVE)) {
            if (intent.getBooleanExtra(EXTRA_APP_ACTIVE, false))
                onAppResume();
            else
                onAppPause();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
