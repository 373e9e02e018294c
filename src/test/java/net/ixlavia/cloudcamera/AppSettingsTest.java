/*
 * Drives AppSettingsActivity under Robolectric with the StandIn class rule: each test signs in
 * USER, builds the activity through its whole lifecycle setup and clicks its buttons. The e-mail
 * test inspects the chooser intent that the activity starts. The deletion tests confirm the dialog
 * and then poll, because the outcome appears only after time passes and the main looper has been
 * idled.
 */
package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import net.ixlavia.cloudcamera.shared.AppRestartActivity;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * AppSettingsActivity's support e-mail and account deletion against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * The account signed in and then looked for in the mail body and in the server checks after
     * deletion.
     */
    private static final String USER = "settings@example.com";
    @ClassRule
    public static final StandIn standIn = new StandIn();

    static Activity Open() throws Exception {
        // Signing in comes before the activity is built, so the activity finds the signed-in
        // preferences as soon as it is created.
        StandIn.SignIn(USER);
        return Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    @Test
    public void supportEmailGoesToSupportWithThePhonesDetails() throws Exception {
        Activity settings = Open();
        settings.findViewById(R.id.buttonEmailSupport).performClick();
        // The first started activity is the chooser, whose EXTRA_INTENT carries the real send
        // intent.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // Each expected line ends with a newline, so the value must end its line: a body with "App
        // version: 1.0.2" would fail this check.
        assertTrue(body, body.contains("App version: 1.0\n"));
        assertTrue(body, body.contains("2020 ID: " + StoredPreferences.GetDeviceID() + "\n"));
        assertTrue(body, body.contains("Username: " + USER + "\n"));
    }

    @Test
    public void deletedAccountIsGoneFromTheServerAndTheAppRestartsAtTheLauncher() throws Exception {
        Activity settings = Open();
        // The token is saved before deletion so that the server can be asked with it afterwards.
        String token = StoredPreferences.GetUserToken();
        settings.findViewById(R.id.buttonDeleteAccount).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = null;
        // Up to 300 rounds of 100 ms, about 30 seconds in all; each round runs whatever has been
        // posted to the main looper, then looks for a started activity.
        for (int i = 0; i < 300 && restart == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            restart = shadowOf(settings).getNextStartedActivity();
        }
        assertNotNull(restart);
        // The old credentials no longer get a camera list, and the phone has dropped both its
        // device registration and the user name.
        assertFalse(WebClient.GetCameraList(USER, token, new Object()).success);
        assertFalse(StoredPreferences.IsDeviceValid());
        assertFalse(StoredPreferences.CheckUserName());
        assertTrue(settings.isFinishing());

        // The restart intent is handed to AppRestartActivity, and create alone is enough for it to
        // start ViewerStartActivity and finish.
        Activity restarting = Robolectric.buildActivity(AppRestartActivity.class, restart).create().get();
        Intent launch = shadowOf(restarting).getNextStartedActivity();
        assertEquals(ViewerStartActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(restarting.isFinishing());
    }

    @Test
    public void accountDeletedAfterCancelIsGoneFromThePhoneToo() throws Exception {
        Activity settings = Open();
        String token = StoredPreferences.GetUserToken();
        settings.findViewById(R.id.buttonDeleteAccount).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the progress dialog appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel while the request is on its way; the server deletes the account all the same
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both waits use WaitFor's limit of 30 with a condition checked repeatedly, because the
        // deletion still finishes after the cancel.
        StandIn.WaitFor(30, () -> !WebClient.GetCameraList(USER, token, new Object()).success);
        StandIn.WaitFor(30, () -> !StoredPreferences.IsDeviceValid());
    }
}
