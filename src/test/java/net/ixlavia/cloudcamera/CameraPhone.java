package net.ixlavia.cloudcamera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * A second phone for the tests that join two. Its main, in a JVM of its own, signs in as the user
 * named by the system property phone.user, opens camera mode from the main screen's button with
 * Robolectric's shadow camera as the device (still frames), and stays there until it is killed or
 * its standard input closes. It reports on standard output, in lines that begin with "PHONE ",
 * its device ID, each change of the settings that the camera works with, and the read and deleted
 * marks of the events that its own main screen keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPhone {
    private static final int WIDTH = 640, HEIGHT = 480;

    public static void main(String[] args) throws Exception {
        Thread parent = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                }
            } catch (Exception e) {
            }
            System.exit(0);
        });
        parent.setDaemon(true);
        parent.start();
        for (Failure failure : JUnitCore.runClasses(CameraPhone.class).getFailures()) {
            System.out.println("PHONE FAILED: " + failure.getTrace());
        }
        System.exit(1);
    }

    @Test
    public void cameraMode() throws Exception {
        StandIn.SignIn(System.getProperty("phone.user"));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        EventCamSwipeActivity main = Robolectric.buildActivity(EventCamSwipeActivity.class).setup().get();
        main.findViewById(R.id.buttonCameraMode).performClick();
        ShadowCamera camera = StandIn.StartCameraMode(shadowOf(main).getNextStartedActivity(), WIDTH, HEIGHT);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Map<String, String> reported = new HashMap<>();
        while (true) {
            camera.invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
            if (ImageClient.IsConnected() && SettingsClient.IsConnected() && SettingsRPC.SettingsValid()) {
                Report(reported, "CAMERA", Long.toString(StoredPreferences.GetDeviceID()));
                int blocks = 0;
                for (byte b : SettingsRPC.GetMotionEnabledBlocks()) {
                    blocks += Integer.bitCount(b & 0xFF);
                }
                Report(reported, "SETTINGS", "armed=" + SettingsRPC.GetCameraArmed() + " blocks=" + blocks + " preroll=" + SettingsRPC.GetMaxPreRoll());
            }
            for (CamEvent event : EventDBManager.GetAllEvents(50)) {
                Report(reported, "EVENT " + event.eventID, "viewed=" + event.viewed + " deleted=" + event.deleted);
            }
            Thread.sleep(120);
        }
    }

    /**
     * Prints what is new since the last report under that name.
     */
    private static void Report(Map<String, String> reported, String name, String value) {
        if (!value.equals(reported.put(name, value))) {
            System.out.println("PHONE " + name + ": " + value);
        }
    }
}
