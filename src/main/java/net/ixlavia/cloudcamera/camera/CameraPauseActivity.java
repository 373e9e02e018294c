package net.ixlavia.cloudcamera.camera;

import android.app.Activity;

import net.ixlavia.cloudcamera.shared.AbstractAppActiveService;

/**
 * Base of the camera screen: keeps CameraBackgroundService running while it is showing.
 */
public class CameraPauseActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        AbstractAppActiveService.SetAppActive(this, CameraBackgroundService.class, true);
    }

    @Override
    protected void onPause() {
        AbstractAppActiveService.SetAppActive(this, CameraBackgroundService.class, false);
        super.onPause();
    }
}
