package net.ixlavia.cloudcamera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import net.ixlavia.cloudcamera.FacebookLoginActivity;
import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.ViewerStartActivity;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sign-in from the launcher against the stand-in server, as a user does it. MainScreen is the way
 * in for the other viewer tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String USER = "someone@example.com";
    /**
     * The user's other phone, a camera registered before this one, named "Camera 1"; the stand-in
     * lists it before this phone (its ID falls in the first slot of the stand-in's hash map).
     */
    static final long CAMERA = 4240;
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /**
     * Runs the main looper until the activity starts another one. Google's account manager hands
     * out a new token whenever the app has invalidated the last one.
     */
    static Intent NextActivity(Activity activity) throws Exception {
        AccountManager am = AccountManager.get(activity);
        Account account = new Account(USER, "com.google");
        String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email";
        Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++) {
            if (am.getAccounts().length > 0 && am.peekAuthToken(account, scope) == null) {
                am.setAuthToken(account, scope, "token-" + i);
            }
            Thread.sleep(50);
            // The app waits for the token answer right after asking, so it gets a moment for that
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    /**
     * Signs in from the launcher with the phone's Google account, skips Facebook, and waits until
     * the camera list shows the user's camera with its settings, and this phone's have come too.
     */
    static ActivityController<EventCamSwipeActivity> MainScreen() throws Exception {
        // The app's logger, for the calls that register the other phone before any screen runs
        CamLogger.ReloadSettings(RuntimeEnvironment.getApplication());
        assertTrue(WebClient.VerifyOrCreateAccount(USER, "t", new Object()).success);
        assertTrue(WebClient.AddDevice(USER, "t", CAMERA, new Object()).success);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));

        Activity start = Robolectric.buildActivity(ViewerStartActivity.class).setup().get();
        if (start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE) {
            ((ListView) start.findViewById(R.id.listViewGoogleAccount)).performItemClick(null, 0, 0);
        }
        Intent next = NextActivity(start);
        if (next.getComponent().getClassName().equals(FacebookLoginActivity.class.getName())) {
            Activity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, next).setup().get();
            facebook.findViewById(R.id.buttonFacebookSkip).performClick();
            next = NextActivity(facebook);
        }
        assertEquals(EventCamSwipeActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<EventCamSwipeActivity> main = Robolectric.buildActivity(EventCamSwipeActivity.class, next).setup();
        CamInfo phone = null;
        for (int i = 0; i < 1200 && (CameraRow(main.get()) == null || phone == null || phone.settings == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            phone = CameraListManager.GetCamInfo(StoredPreferences.GetDeviceID());
        }
        return main;
    }

    /**
     * The first row of the camera list, once the camera client has brought its settings.
     */
    static View CameraRow(Activity main) {
        ListView cameras = main.findViewById(R.id.listViewCameras);
        if (cameras.getAdapter().getCount() == 0) {
            return null;
        }
        View row = cameras.getAdapter().getView(0, null, cameras);
        return row.findViewById(R.id.imageButtonCameraSettings).getVisibility() == View.VISIBLE ? row : null;
    }

    @Test
    public void phoneWithoutGoogleAccountShowsTheWarning() {
        Activity start = Robolectric.buildActivity(ViewerStartActivity.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.textViewNoAccounts).getVisibility());
    }

    @Test
    public void signInReachesTheMainScreenWithTheAccountsCameras() throws Exception {
        EventCamSwipeActivity main = MainScreen().get();
        View row = CameraRow(main);
        assertNotNull(row);
        // This phone is on the account too, but the list leaves it out
        assertEquals(1, ((ListView) main.findViewById(R.id.listViewCameras)).getAdapter().getCount());
        assertEquals("Camera 1", ((TextView) row.findViewById(R.id.textViewListCamName)).getText().toString());
    }
}
