package net.ixlavia.cloudcamera.viewer;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.ixlavia.cloudcamera.shared.AbstractAppActiveService;

/**
 * Base of the viewer screens: keeps ViewerBackgroundService running while one of them is showing.
 */
public class ViewerPauseActivity extends SherlockFragmentActivity {
    @Override
    protected void onResume() {
        super.onResume();
        AbstractAppActiveService.SetAppActive(this, ViewerBackgroundService.class, true);
    }

    @Override
    protected void onPause() {
        AbstractAppActiveService.SetAppActive(this, ViewerBackgroundService.class, false);
        super.onPause();
    }
}
