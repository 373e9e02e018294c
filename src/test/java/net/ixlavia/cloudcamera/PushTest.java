package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.ixlavia.cloudcamera.shared.logging.sinks.FileSink;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.viewer.EventsTest;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraClient;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What reaches the app from outside as broadcasts. The stand-in has no push service (nothing
 * reaches a phone from here), so these tests send the app the c2dm RECEIVE broadcasts that GCM
 * would, with the messages of the maker's server; the GCM receiver hands them to
 * GCMIntentService, run as the system runs a started service. The store's install referrer too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String USER = "push@example.com";
    @ClassRule
    public static final StandIn standIn = new StandIn();
    private static boolean signedIn = false;

    static void SignIn() throws Exception {
        if (!signedIn) {
            StandIn.SignIn(USER);
            signedIn = true;
        }
    }

    static void Push(String... extras) throws Exception {
        SignIn();
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GCMIntentService.class.getName()));
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        StandIn.WaitFor(30, condition);
    }

    /**
     * A camera of the user's that the server has just listed, as its Cam/Add push tells.
     */
    static long AddCamera(long id, boolean push) throws Exception {
        SignIn();
        assertTrue(WebClient.AddDevice(USER, StoredPreferences.GetUserToken(), id, new Object()).success);
        if (push) {
            Push("Type", "Cam", "Op", "Add");
        }
        return id;
    }

    @Test
    public void cameraAndEventPushesChangeTheListsAndANewEventRaisesItsNotification() throws Exception {
        long camera = AddCamera(4301, true);
        WaitFor(() -> CameraListManager.GetCamInfo(camera) != null);
        UUID event = UUID.randomUUID();
        Push("Type", "Event", "Op", "Add", "Data",
                "{\"deviceID\":" + camera + ",\"eventID\":\"" + event + "\",\"triggerTime\":1700000000000,\"recordStart\":1700000000000,\"source\":0}");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("20:20 Event at " + CameraListManager.GetCameraName(camera), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventCamSwipeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("events", open.getStringExtra("tab"));
        // The next event's notification opens that event, not the first one
        UUID next = UUID.randomUUID();
        Push("Type", "Event", "Op", "Add", "Data",
                "{\"deviceID\":" + camera + ",\"eventID\":\"" + next + "\",\"triggerTime\":1700000060000,\"recordStart\":1700000060000,\"source\":0}");
        open = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(next.toString(), open.getStringExtra("eventid"));

        // The stand-in doesn't hold that event, so the event sync drops it again. One that it holds
        // (this phone's, recorded as camera mode does), once the stand-in relays its upload to this
        // phone's viewer connection, is deleted by the push.
        WaitFor(() -> {
            CameraClient viewer = CameraListManager.GetCamClient(StoredPreferences.GetDeviceID());
            return viewer != null && viewer.ReadyForCommands();
        });
        UUID recorded = EventsTest.RecordEvent(RuntimeEnvironment.getApplication());
        // Once it has its thumbnail the event sync is done with it, and can't write it back over the delete
        WaitFor(() -> EventDBManager.EventExists(recorded) && EventDBManager.GetEvent(recorded).hasThumbnail);
        Push("Type", "Event", "Op", "Del", "CamID", Long.toString(StoredPreferences.GetDeviceID()), "EventID", recorded.toString());
        assertTrue(EventDBManager.GetEvent(recorded).deleted);
        Push("Type", "Cam", "Op", "Del", "CamID", Long.toString(camera));
        assertEquals(null, CameraListManager.GetCamInfo(camera));
    }

    @Test
    public void deletedMessagesResyncTheCameraList() throws Exception {
        long camera = AddCamera(4302, false);
        Push("message_type", "deleted_messages", "total_deleted", "3");
        WaitFor(() -> CameraListManager.GetCamInfo(camera) != null);
    }

    @Test
    public void linkDeletePushRemovesTheLink() throws Exception {
        String friend = "friend@example.com";
        Push("Type", "Link", "Op", "Add", "Data", "{\"owner\":\"" + friend + "\",\"viewer\":\"" + USER + "\",\"accepted\":true}");
        WaitFor(() -> ShareListManager.GetAccountLinkByPosition(0) != null);
        Push("Type", "Link", "Op", "Del", "LinkOwner", friend, "LinkViewer", USER);
        assertEquals(null, ShareListManager.GetAccountLinkByPosition(0));
    }

    @Test
    public void debugPushesTurnOnTheLogFileAndDumpTheStacksIntoIt() throws Exception {
        Push("Type", "Debug", "Op", "Change", "Data", "{\"fileEnabled\":true}");
        assertTrue(StoredPreferences.GetDebugOptions().fileEnabled);
        Push("Type", "Debug", "Op", "Command", "Data", "dumpstack");
        File logs = new File(FileSink.GetLogDirectory(RuntimeEnvironment.getApplication(), false));
        WaitFor(() -> {
            for (File log : logs.listFiles()) {
                try {
                    if (new String(Files.readAllBytes(log.toPath())).contains("CamLogger.DumpAllStacks")) {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        });
    }

    @Test
    public void installReferrerReachesTheCampaignTracker() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("referrer: utm_source=friend", ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
    }
}
