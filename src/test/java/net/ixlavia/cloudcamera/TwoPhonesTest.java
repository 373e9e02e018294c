package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.ixlavia.cloudcamera.billingutil.IabHelper;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.MotionView;
import net.ixlavia.cloudcamera.shared.SharedConstants;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.activities.EventViewActivity;
import net.ixlavia.cloudcamera.viewer.activities.LiveViewActivity;
import net.ixlavia.cloudcamera.viewer.activities.MotionActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventRPC;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Two phones of one user against the stand-in: this one is the viewer, the other (CameraPhone, in
 * a JVM of its own, so that the two keep their state apart as two phones do) is in camera mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest {
    private static final String USER = "two@example.com";
    /**
     * Keyed by the text between "PHONE " and the first ": ", holding the rest; "PHONE CAMERA:
     * 4400" gives key "CAMERA" and value "4400". A later line with the same key replaces the
     * earlier one, so only the latest report of each name is kept. The map is concurrent because
     * the reader thread writes it while the test thread reads it.
     */
    private static final Map<String, String> reports = new ConcurrentHashMap<>();
    @ClassRule
    public static final StandIn standIn = new StandIn();
    /**
     * Killed in StopCameraPhone; that closes its output, which ends the reader's loop.
     */
    private static Process phone;
    /**
     * Built once by Viewer and reused by every test, along with the camera ID below.
     */
    private static EventCamSwipeActivity main;
    private static long camera;

    @BeforeClass
    public static void StartCameraPhone() throws Exception {
        phone = new ProcessBuilder(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dcloudcamera.master=" + SharedConstants.MASTER_SERVER_WEBSITE, "-Dphone.user=" + USER, CameraPhone.class.getName()))
                .redirectErrorStream(true).start();
        // Draining the child's merged stdout and stderr keeps its output pipe from filling and
        // stalling it.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(phone.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    // Other output of the child is ignored.
                    if (line.startsWith("PHONE ")) {
                        System.out.println(line);
                        // substring(6) skips the six characters of "PHONE ", and the value starts
                        // two characters after the ": ".
                        reports.put(line.substring(6, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Camera phone output");
        // A daemon thread does not keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void StopCameraPhone() {
        phone.destroyForcibly();
    }

    /**
     * Polls every 100 ms for up to 120 s, that is 1200 tries, then asserts the condition once
     * more.
     */
    static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        StandIn.WaitFor(120, condition);
    }

    /**
     * This phone signed in, on its main screen, once the other phone is in camera mode and listed
     * with its settings.
     */
    static EventCamSwipeActivity Viewer() throws Exception {
        // Only the first call signs in and waits. It waits for the camera phone's CAMERA report,
        // then for the camera to be listed online with its settings, so later callers can rely on
        // both.
        if (main == null) {
            StandIn.SignIn(USER);
            WaitFor(() -> reports.containsKey("CAMERA"));
            camera = Long.parseLong(reports.get("CAMERA"));
            main = Robolectric.buildActivity(EventCamSwipeActivity.class).setup().get();
            WaitFor(() -> CameraListManager.GetCamInfo(camera) != null && CameraListManager.GetCamInfo(camera).settings != null
                    && CameraListManager.GetCamInfo(camera).online);
        }
        return main;
    }

    /**
     * The live view that the camera list's row opens.
     */
    static ActivityController<LiveViewActivity> LiveView() throws Exception {
        // The camera phone is expected as row 0, the only camera of this user.
        ListView cameras = (ListView) Viewer().findViewById(R.id.listViewCameras);
        cameras.getAdapter().getView(0, null, cameras).performClick();
        // The row click only records the start intent, so the live view is built by hand from that
        // intent.
        return Robolectric.buildActivity(LiveViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * How many new images of the camera this phone gets in the given time.
     */
    static int ImagesIn(long ms) throws InterruptedException {
        // Counts changes of the current image's time, polled every 50 ms. Times seen as t1, t1,
        // t2, t3 count 2. Two images arriving within one 50 ms poll count as one.
        int count = 0;
        long last = CameraListManager.GetCamInfo(camera).currentImage.time;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            CamInfo info = CameraListManager.GetCamInfo(camera);
            if (info.currentImage.time != last) {
                last = info.currentImage.time;
                count++;
            }
        }
        return count;
    }

    @Test
    public void liveViewShowsTheOtherPhonesFramesWithTimeAndBatteryUntilItIsLeft() throws Exception {
        ActivityController<LiveViewActivity> live = LiveView();
        TextView time = (TextView) live.get().findViewById(R.id.textViewLiveViewImageTime);
        TextView battery = (TextView) live.get().findViewById(R.id.textViewBattery);
        WaitFor(() -> battery.getVisibility() == View.VISIBLE && time.getText().length() > 0);
        assertTrue(battery.getText().toString().endsWith("%"));
        // Live frames come every liveFrameInterval (2 s), thumbnails only every 10 s
        assertTrue(ImagesIn(7000) >= 3);

        // A receiving app reads the shared frame through the provider
        live.get().findViewById(R.id.imageButtonShare).performClick();
        // The share button starts a chooser; the image's URI is in the stream extra of the intent
        // that the chooser wraps.
        Uri shared = ((Intent) shadowOf(live.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("image/jpeg", resolver.getType(shared));
        Cursor row = resolver.query(shared, null, null, null, null);
        assertTrue(row.moveToFirst());
        // Left open: Robolectric's close needs java.io opened to it on this JDK
        byte[] jpeg = resolver.openInputStream(shared).readAllBytes();
        assertEquals(jpeg.length, row.getInt(row.getColumnIndex(MediaStore.Images.Media.SIZE)));
        // A JPEG begins with the bytes FF D8, so the second byte is checked.
        assertEquals((byte) 0xD8, jpeg[1]);
        // A column the provider does not know comes back empty, beside the known ones
        row = resolver.query(shared, new String[] {"title", MediaStore.Images.Media.SIZE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.isNull(0));
        assertEquals(jpeg.length, row.getInt(1));

        live.pause().stop();
        // Once the live view is stopped, at most one image, one already on its way, may still
        // arrive.
        assertTrue(ImagesIn(7000) <= 1);
    }

    /**
     * The test's own purchase of a subscription; the user picks it in the buy dialog, whose flow
     * ends with the inventory read again, and the camera client has it verified at the server.
     */
    static void Buy(Dialog buy) throws Exception {
        // The purchase is put in place first, so the billing flow the click starts finds it.
        standIn.GiveTestPurchase();
        buy.findViewById(R.id.buttonMonthlyGold).performClick();
        WaitFor(BillingHelper::CanArmCameras);
        // Its verification at the server before the client sends settings again
        Thread.sleep(3000);
        assertTrue(BillingHelper.CanArmCameras());
    }

    static boolean Reported(String name, String start) {
        String value = reports.get(name);
        return value != null && value.startsWith(start);
    }

    @Test
    public void armTriggerAndMotionZonesReachTheCameraOnceSubscribed() throws Exception {
        ActivityController<LiveViewActivity> live = LiveView();
        // CanArmCameras means nothing until the subscription check is done. A purchase left by an
        // earlier test is cleared, so the arm button shows the buy dialog again.
        WaitFor(BillingHelper::SubscriptionChecked);
        if (BillingHelper.CanArmCameras()) {
            IabHelper.ClearTestPurchases();
            BillingHelper.RefreshPurchases(false);
        }
        View arm = live.get().findViewById(R.id.imageButtonCameraArmed);
        arm.performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals("This feature is subscriber only", shadowOf(buy).getTitle());
        // Before the purchase the camera phone must still be reporting itself unarmed.
        assertTrue(Reported("SETTINGS", "armed=false"));

        Buy(buy);
        arm.performClick();
        WaitFor(() -> Reported("SETTINGS", "armed=true"));
        arm.performClick();
        WaitFor(() -> Reported("SETTINGS", "armed=false"));
        live.get().findViewById(R.id.imageButtonRecord).performClick();
        // The record button makes the camera phone report an "EVENT <id>" entry.
        WaitFor(() -> reports.keySet().stream().anyMatch(name -> name.startsWith("EVENT ")));

        live.get().findViewById(R.id.imageButtonLiveViewMotion).performClick();
        ActivityController<MotionActivity> motionScreen = Robolectric.buildActivity(MotionActivity.class, shadowOf(live.get()).getNextStartedActivity()).setup();
        MotionActivity motion = motionScreen.get();
        // The zones shown at first are the camera's stored ones
        assertArrayEquals(CameraListManager.GetCamInfo(camera).settings.motionEnabledBlocks,
                ((MotionView) motion.findViewById(R.id.motionViewMotion)).GetActiveMotion());
        // The Remove button, then a tap at the centre of the zone view, changes the zones, so the
        // saved settings must differ from the camera's stored ones.
        motion.findViewById(R.id.imageButtonMotionRemove).performClick();
        View zones = motion.findViewById(R.id.motionViewMotion);
        // The window gives the image its surface, and a live frame drawn there scales the zones
        SurfaceView image = (SurfaceView) motion.findViewById(R.id.motionViewCamImage);
        // Calling surfaceCreated by hand does what the window would do for the image's surface.
        for (SurfaceHolder.Callback callback : shadowOf(image).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(image.getHolder());
        }
        long shown = CameraListManager.GetCamInfo(camera).currentImage.time;
        // A new frame is needed so that drawing it scales the zones. The idle that follows runs
        // that drawing before the touches.
        WaitFor(() -> CameraListManager.GetCamInfo(camera).currentImage.time != shown);
        shadowOf(Looper.getMainLooper()).idle();
        zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, zones.getWidth() / 2f, zones.getHeight() / 2f, 0));
        zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, zones.getWidth() / 2f, zones.getHeight() / 2f, 0));
        motion.findViewById(R.id.imageButtonMotionSave).performClick();
        // The save is seen once the camera phone's SETTINGS report no longer holds " blocks=4096
        // ".
        WaitFor(() -> !reports.get("SETTINGS").contains(" blocks=4096 "));
        motionScreen.pause().stop().destroy();
        // Receivers counts the screen in the camera list's debug dump; 0 means destroying the
        // screen unregistered it.
        assertEquals(0, StandIn.Receivers(MotionActivity.class));
    }

    @Test
    public void eventOfTheCameraPlaysDownloadsSharesAndIsReadAndDeletedOnBothPhones() throws Exception {
        ActivityController<LiveViewActivity> live = LiveView();
        WaitFor(BillingHelper::SubscriptionChecked);
        View record = live.get().findViewById(R.id.imageButtonRecord);
        // With no subscription the record click only opens the buy dialog, so the purchase comes
        // first and the next click records.
        if (!BillingHelper.CanArmCameras()) {
            record.performClick();
            Buy(ShadowDialog.getLatestDialog());
        }
        record.performClick();
        // Events sync while no live view is shown
        live.pause().stop();
        // Tab 1 is the events list.
        main.SetCurrentTab(1);
        ListView list = (ListView) main.findViewById(R.id.listViewEvents);
        // The first row is used only once its thumbnail is in and its download progress bar is
        // gone.
        WaitFor(() -> list.getChildCount() > 0 && ((CamEvent) list.getItemAtPosition(0)).hasThumbnail
                && list.getChildAt(0).findViewById(R.id.progressBarDownloading).getVisibility() == View.GONE);
        UUID event = ((CamEvent) list.getItemAtPosition(0)).eventID;
        // The camera phone must report the event as neither viewed nor deleted before the viewer
        // opens it.
        WaitFor(() -> Reported("EVENT " + event, "viewed=false deleted=false"));

        list.getChildAt(0).findViewById(R.id.eventViewThumb).performClick();
        ActivityController<EventViewActivity> viewScreen = Robolectric.buildActivity(EventViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        EventViewActivity view = viewScreen.get();
        SeekBar frames = (SeekBar) view.findViewById(R.id.seekBarEventView);
        WaitFor(() -> frames.getMax() > 0);
        view.findViewById(R.id.imageButtonPlayPause).performClick();
        // Playing to the last frame marks the event viewed, and the camera phone's report must
        // show that.
        WaitFor(() -> frames.getProgress() == frames.getMax());
        WaitFor(() -> Reported("EVENT " + event, "viewed=true"));

        view.findViewById(R.id.imageButtonMultiDown).performClick();
        WaitFor(() -> ImageDBManager.AreEventImagesDownloaded(event)
                && ImageDBManager.GetDownloadedEventImages(event).stream().allMatch(image -> image.hasData));
        view.findViewById(R.id.imageButtonShareEventImage).performClick();
        Uri shared = ((Intent) shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("image/jpeg", resolver.getType(shared));
        Cursor row = resolver.query(shared, new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        // The provider's _ID column is the last segment of the shared URI.
        assertEquals(shared.getLastPathSegment(), row.getString(0));
        assertEquals((byte) 0xD8, resolver.openInputStream(shared).readAllBytes()[1]);
        row = resolver.query(shared, new String[] {"title", MediaStore.Images.Media._ID}, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.isNull(0));
        assertEquals(shared.getLastPathSegment(), row.getString(1));

        view.findViewById(R.id.imageButtonDeleteEvent).performClick();
        // Deleting the event finishes the event screen at once.
        assertTrue(view.isFinishing());
        viewScreen.pause().stop().destroy();
        assertEquals(0, StandIn.Receivers(EventViewActivity.class));
        WaitFor(() -> list.getAdapter().getCount() == 0);
        // The camera phone syncs no events in camera mode: the server, which keeps its events, has it deleted
        WaitFor(() -> Arrays.stream(EventRPC.GetEventsChangedAfter(CameraListManager.GetCamClient(camera).GetXmlSync(), camera, 0L, 50L))
                .anyMatch(e -> e.eventID.equals(event) && e.deleted));
    }
}
