/*
 * Starts the inherited login flow in viewer mode by adding "mode"="viewer" to the launching intent
 * before super.onCreate runs.
 */
package net.ixlavia.cloudcamera;

import android.content.Intent;
import android.os.Bundle;

public class ViewerStartActivity extends GoogleLoginActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        intent.putExtra("mode", "viewer");
        super.onCreate(savedInstanceState);
    }
}
