/*
 * Runs the app as both camera and viewer. RecordEvent feeds two frames through StorageManager and
 * ImageClient so the uploader sends one event to StandIn. The test then opens the Events tab,
 * waits for that event's row and thumbnail, opens it, downloads the full image and deletes it.
 * OnStandIn reads the event back from the server through EventRPC, which is how the read mark and
 * the delete are checked after the app's own calls. ImageClient is shut down once after all tests
 * of the class, not after each.
 */
package net.ixlavia.cloudcamera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.UUID;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageMessage;
import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.activities.EventViewActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventRPC;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The events that this phone, as a camera, uploads to the stand-in reach the viewer's Events tab
 * through EventSync, open in EventViewActivity, and the read mark and delete reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @AfterClass
    public static void StopImageClient() {
        ImageClient.Shutdown();
    }

    /**
     * This phone in camera mode records an event of two frames, as ImageProcessor.RecordEvent
     * hands them to the uploader.
     */
    public static UUID RecordEvent(Context context) throws InterruptedException {
        // The byte array returned here is fed as the camera image for both frames below.
        byte[] frame = StandIn.StartUploader(context);
        CamEvent event = new CamEvent();
        event.deviceID = StoredPreferences.GetDeviceID();
        event.eventID = UUID.randomUUID();
        // Trigger and record start share one clock reading.
        event.triggerTime = event.recordStart = System.currentTimeMillis();
        event.source = 0L;
        // The alarm is added before any image. Each image carries event.eventID, which ties it to
        // this event.
        ImageClient.AddAlarm(event);
        for (int i = 0; i < 2; i++) {
            StorageManager.UpdateCameraImage(frame);
            ImageMessage image = StorageManager.StoreCameraImage(ImageProperties.ImageResolution.MED, context, null);
            image.eventID = event.eventID;
            // i runs 0 then 1, so only the second image is flagged as the event's last.
            image.lastEventImage = i == 1;
            ImageClient.SetImageForUpload(image);
        }
        return event.eventID;
    }

    /**
     * Asks EventRPC for this phone's own device's events changed after 0, through the XML sync of
     * that device's camera client. It returns the one whose ID matches, or null if none does. A
     * camera client for this phone must already be in CameraListManager.
     */
    static CamEvent OnStandIn(UUID eventID) {
        long camera = StoredPreferences.GetDeviceID();
        for (CamEvent e : EventRPC.GetEventsChangedAfter(CameraListManager.GetCamClient(camera).GetXmlSync(), camera, 0L, 50L)) {
            if (e.eventID.equals(eventID)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void eventsReachTheListWithThumbnailsOpenAndTheirReadMarkAndDeleteReachTheStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.SignIn("events@example.com");
        // The event is recorded before the main screen is built.
        UUID eventID = RecordEvent(context);

        EventCamSwipeActivity main = Robolectric.buildActivity(EventCamSwipeActivity.class).setup().get();
        // Tab index 1 holds listViewEvents.
        main.SetCurrentTab(1);
        ListView list = (ListView) main.findViewById(R.id.listViewEvents);
        // Waits, with a limit of 60, until exactly one row is laid out. Its item must be a
        // CamEvent with hasThumbnail set, and that row's download progress bar must be gone.
        StandIn.WaitFor(60, () -> list.getChildCount() == 1 && list.getItemAtPosition(0) instanceof CamEvent && ((CamEvent) list.getItemAtPosition(0)).hasThumbnail
                && list.getChildAt(0).findViewById(R.id.progressBarDownloading).getVisibility() == View.GONE);
        CamEvent shown = (CamEvent) list.getItemAtPosition(0);
        assertEquals(eventID, shown.eventID);
        // Checks one byte of the thumbnail, so image data arrived rather than an empty array.
        assertEquals((byte) 0xD8, shown.thumbnail[1]);
        // The event starts unread on the server; opening it below must change that.
        assertFalse(OnStandIn(eventID).viewed);

        list.getChildAt(0).findViewById(R.id.eventViewThumb).performClick();
        // Robolectric does not launch the started activity, so the intent is taken from the queue
        // and EventViewActivity is built from it by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EventViewActivity.class.getName(), open.getComponent().getClassName());
        EventViewActivity view = Robolectric.buildActivity(EventViewActivity.class, open).setup().get();
        assertFalse(view.isFinishing());
        // Opening the view alone, with no further click, must mark the event read on the server.
        StandIn.WaitFor(60, () -> OnStandIn(eventID).viewed);
        // The full image comes well within the 30 s that the next read marks wait
        View download = view.findViewById(R.id.imageButtonDownloadImage);
        download.performClick();
        // The download counts as done once the button is disabled and its progress bar is hidden
        // again. The limit here is 20, below the others.
        StandIn.WaitFor(20, () -> !download.isEnabled() && view.findViewById(R.id.progressBarImageDownload).getVisibility() == View.GONE);

        view.findViewById(R.id.imageButtonDeleteEvent).performClick();
        // The delete finishes the view at once. The server's deleted flag and the empty list come
        // later, so both are polled.
        assertTrue(view.isFinishing());
        StandIn.WaitFor(60, () -> OnStandIn(eventID).deleted);
        StandIn.WaitFor(60, () -> list.getAdapter().getCount() == 0);
    }
}
