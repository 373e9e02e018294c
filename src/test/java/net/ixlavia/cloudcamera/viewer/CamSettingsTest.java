/*
 * Drives the camera settings screen from the camera list against the StandIn server, using
 * SignInTest's main screen and camera constants. Open clicks a settings button and builds the
 * activity from the intent it started; Rename fills and confirms the name dialog; Idle sleeps and
 * runs the main looper in turns, so answers from the server that were posted to the UI get
 * handled. Tests cover a blank name, a name already taken, a slider change that reaches this
 * phone's camera side, and deleting this phone, which is added back afterwards.
 */
package net.ixlavia.cloudcamera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.viewer.activities.CamSettingsActivity;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The camera settings screen, opened from the camera list, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CamSettingsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @AfterClass
    public static void StopSettingsClient() {
        // Stops the settings client that one test starts on its own thread, so it does not outlive
        // the class.
        SettingsClient.Shutdown();
    }

    /**
     * Opens the settings of the listed camera, or with header those of this phone, from the
     * button above the list.
     */
    static CamSettingsActivity Open(EventCamSwipeActivity main, boolean header) {
        (header ? main.findViewById(R.id.imageButtonCameraSettings) : SignInTest.CameraRow(main).findViewById(R.id.imageButtonCameraSettings)).performClick();
        // Built from the intent the click just started, so the activity gets the same extras as on
        // a phone.
        return Robolectric.buildActivity(CamSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void Rename(CamSettingsActivity settings, String name) {
        settings.findViewById(R.id.buttonChangeName).performClick();
        // The name dialog is the newest alert dialog, and its view is the text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void Idle(long ms) throws InterruptedException {
        // Runs about ms / 50 rounds: Idle(2000) gives about 40 rounds of sleeping 50 ms and then
        // running the main looper.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emptyNewCameraNameIsRefused() throws Exception {
        CamSettingsActivity settings = Open(SignInTest.MainScreen().get(), false);
        Rename(settings, "  ");
        Idle(2000);
        // No progress dialog appeared, and the name below is unchanged.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Camera 1", CameraListManager.GetCameraName(SignInTest.CAMERA));
        assertEquals("Camera 1", ((TextView) settings.findViewById(R.id.textViewCamName)).getText().toString());
    }

    @Test
    public void takenNameIsAnsweredWithOneDialog() throws Exception {
        CamSettingsActivity settings = Open(SignInTest.MainScreen().get(), false);
        // This phone's name
        Rename(settings, "Camera 2");
        Idle(4000);
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counted by title, so both a missing dialog and a repeated one fail.
            shown += "Duplicate Name".equals(shadowOf(dialog).getTitle()) ? 1 : 0;
        }
        assertEquals(1, shown);
        assertEquals("Camera 1", CameraListManager.GetCameraName(SignInTest.CAMERA));
    }

    @Test
    public void changedSettingReachesTheCameraThroughTheStandIn() throws Exception {
        EventCamSwipeActivity main = SignInTest.MainScreen().get();
        // This phone's own camera side, which the stand-in tells of changes
        new Thread(SettingsClient::Run).start();
        // Up to 600 rounds of 50 ms, about 30 s.
        for (int i = 0; i < 600 && !SettingsRPC.SettingsValid(); i++) {
            Thread.sleep(50);
        }
        // The value before the change, as the camera side holds it.
        assertEquals(100, SettingsRPC.GetMotionMinBlocks());
        CamSettingsActivity settings = Open(main, true);
        ((SeekBar) settings.findViewById(R.id.seekBarMotionsensitivity)).setProgress(3);
        // Polls for up to 30 s until the new value reaches the camera side.
        for (int i = 0; i < 600 && SettingsRPC.GetMotionMinBlocks() != 25; i++) {
            Thread.sleep(50);
        }
        assertEquals(25, SettingsRPC.GetMotionMinBlocks());
    }

    @Test
    public void deletingThisPhoneLeavesTheOtherCameraListed() throws Exception {
        EventCamSwipeActivity main = SignInTest.MainScreen().get();
        long phone = StoredPreferences.GetDeviceID();
        CamSettingsActivity settings = Open(main, true);
        settings.findViewById(R.id.buttonDeleteCamera).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // Up to 600 Idle(50) rounds, about 30 s, for the reply to finish the screen.
            for (int i = 0; i < 600 && !settings.isFinishing(); i++) {
                Idle(50);
            }
            assertTrue(settings.isFinishing());
            ListView list = (ListView) main.findViewById(R.id.listViewCameras);
            // Only the other camera remains in the list.
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(SignInTest.CAMERA, (long) ((CamInfo) list.getAdapter().getItem(0)).deviceID);
        } finally {
            // This phone again, for the other tests
            WebClient.AddDevice(SignInTest.USER, "t", phone, new Object());
        }
    }
}
