/*
 * An Android service that does no work of its own; onBind returns null, so clients can't bind to
 * it.
 */
package net.ixlavia.cloudcamera.viewer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundService extends Service {
    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
