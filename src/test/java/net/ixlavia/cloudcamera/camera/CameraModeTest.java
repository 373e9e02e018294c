/*
 * Runs this phone as the camera against the StandIn server, which the class rule shares across all
 * tests. OpenCameraMode does the sign-in, the camera-mode launch and the preview setup only once,
 * and every helper reaches it through Viewer(). Viewer() waits until both camera clients are
 * connected, the settings are in force and the viewer's camera client takes commands, then returns
 * that client's XmlSync. Settings and Apply fetch, change and push settings through that
 * connection, and EventAfter polls it for finished events. A daemon thread feeds the shadow camera
 * a frame every 120 ms, and the volatile moving flag decides whether those frames change; image
 * updates are collected in a queue by a proxy receiver. Tests share this static state in any
 * order, so each that sets moving resets it in a finally block.
 */
package net.ixlavia.cloudcamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageProcessor;
import net.ixlavia.cloudcamera.camera.images.PreRollManager;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.camera.sounds.SoundLoader;
import net.ixlavia.cloudcamera.camera.unsigned.DataInputStreamEndian;
import net.ixlavia.cloudcamera.camera.unsigned.DataOutputStreamEndian;
import net.ixlavia.cloudcamera.camera.unsigned.NumberPack;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.AbstractAppActiveService;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.rules.CamRule;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraRPC;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.events.EventRPC;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Camera mode against the stand-in server. This phone signs in, opens camera mode from the
 * Cameras tab and is the camera; the main screen's own viewer connection (804, same account)
 * drives it through the stand-in, which relays as the maker's server would. Robolectric's shadow
 * camera is the device: a thread hands it preview frames, still or moving.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeTest {
    /**
     * Preview size passed to StartCameraMode and used to size every frame: 640 * 480 = 307200 luma
     * bytes.
     */
    private static final int WIDTH = 640, HEIGHT = 480;
    @ClassRule
    public static final StandIn standIn = new StandIn();
    private static Intent openedWith;
    private static long id;
    /**
     * Written by the test thread and read by the camera thread, so volatile keeps each new value
     * visible to the loop.
     */
    private static volatile boolean moving = false;
    /**
     * Unbounded queue filled by the proxy receiver on every ImageUpdate; tests clear it before
     * counting.
     */
    private static final BlockingQueue<CamImage> images = new LinkedBlockingQueue<>();

    /**
     * The login order of GoogleLoginActivity, then the main screen; its camera-mode button opens
     * CameraActivity, whose service start runs as the system would, and the preview starts.
     */
    private static void OpenCameraMode() throws Exception {
        // Setup runs once per class; openedWith is set only as the last step, so a failure partway
        // leaves it null and the next call runs the whole setup again.
        if (openedWith != null) {
            return;
        }
        // The user's subscription, which arming and triggering need
        standIn.GiveTestPurchase();
        StandIn.SignIn("someone@example.com");
        // Read after sign-in, so it is the id this phone got; every RPC below names the camera by
        // it.
        id = StoredPreferences.GetDeviceID();

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0, so the shadow camera has a device to open.
        ShadowCamera.addCameraInfo(0, back);
        EventCamSwipeActivity main = Robolectric.buildActivity(EventCamSwipeActivity.class).setup().get();
        // Runs the work that setup posted to the main looper before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // For ImageUpdate the && adds the image and yields true; for every other method it yields
        // false and adds nothing.
        CameraListManager.AddUpdateReceiver((CameraUpdateReceiver) Proxy.newProxyInstance(CameraUpdateReceiver.class.getClassLoader(),
                new Class<?>[] {CameraUpdateReceiver.class}, (proxy, method, args) -> method.getName().equals("ImageUpdate") && images.add((CamImage) args[0])));
        main.findViewById(R.id.buttonCameraMode).performClick();
        // The intent the button started, which the first test checks is CameraActivity's.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ShadowCamera camera = StandIn.StartCameraMode(intent, WIDTH, HEIGHT);
        // When moving is set, odd frames are light and even ones dark, so consecutive frames
        // differ: i=0 dark, i=1 light, i=2 dark. With moving unset every frame is dark.
        Thread device = new Thread(() -> {
            byte[] dark = Frame(16), light = Frame(235);
            for (int i = 0; ; i++) {
                camera.invokePreviewCallback(moving && i % 2 == 1 ? light : dark);
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Camera device");
        // Daemon, so it cannot keep the JVM alive; nothing else ends it.
        device.setDaemon(true);
        device.start();
        openedWith = intent;
    }

    /**
     * An NV21 preview frame of one grey level.
     */
    private static byte[] Frame(int luma) {
        // NV21 is a full Y plane followed by interleaved V/U at quarter resolution, so 640 * 480 *
        // 3 / 2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) luma);
        // Chroma of 128 carries no colour, so the frame is a uniform grey of the given luma.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    /**
     * Reads a static boolean by reflection and turns the checked exception into an unchecked one,
     * so it can be called inside a BooleanSupplier.
     */
    private static boolean Ready(Field flag) {
        try {
            return flag.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the condition first and returns true at once if it holds; otherwise it checks the
     * deadline, then sleeps 200 ms. With ms = 1000 there are about six checks before it returns
     * false.
     */
    private static boolean WaitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /**
     * The viewer connection that the main screen keeps to this camera's server.
     */
    private static XmlSync Viewer() throws Exception {
        OpenCameraMode();
        // The private flag is read by reflection, because nothing public tells when ImageProcessor
        // has taken the settings.
        Field settingsReady = ImageProcessor.class.getDeclaredField("settingsReady");
        settingsReady.setAccessible(true);
        // ImageProcessor takes the settings some time after they are valid; its actions wait for that
        assertTrue(WaitFor(() -> ImageClient.IsConnected() && SettingsClient.IsConnected() && SettingsRPC.SettingsValid()
                && CameraListManager.GetCamClient(id) != null && CameraListManager.GetCamClient(id).ReadyForCommands()
                && Ready(settingsReady) && BillingHelper.CanArmCameras(), 60000));
        // The XmlSync of the camera client for this device, the same connection the main screen
        // uses as a viewer.
        return CameraListManager.GetCamClient(id).GetXmlSync();
    }

    /**
     * The settings that the stand-in holds for this camera, with one short recording rule.
     */
    private static CameraSettings Settings(boolean armed) throws Exception {
        // Asking for one id gives a one-element array; these are the settings the server currently
        // holds.
        CameraSettings settings = CameraRPC.GetCameraStatus(Viewer(), new Long[] {id})[0].settings;
        settings.armed = armed;
        settings.minBlocks = 10;
        // A 250 ms frame interval is the value EventAfter's 2 * 250 window allows for.
        settings.eventFrameInterval = 250;
        CamRule rule = settings.rules.get(0);
        rule.recordsVideo = true;
        rule.playsAudio = false;
        // A one-second rule keeps each recorded event short, so it finishes within the waits
        // below.
        rule.runTime = 1000;
        rule.maxTime = 1000;
        return settings;
    }

    /**
     * Sends settings as a viewer does and waits until the camera holds them.
     */
    private static void Apply(CameraSettings settings) throws Exception {
        // A fresh time stamp lets the wait below tell these settings apart from the ones the
        // camera already holds.
        settings.settingTime = System.currentTimeMillis();
        assertTrue(CameraRPC.SetCameraSettings(Viewer(), new Long[] {id}, new CameraSettings[] {settings}));
        assertTrue(WaitFor(() -> SettingsRPC.GetSettingsTime() == settings.settingTime, 30000));
    }

    /**
     * The camera's event triggered after the given time, once the stand-in holds it finished with
     * its images; null if none comes within the time limit.
     */
    private static CamEvent EventAfter(long time, long ms) throws Exception {
        XmlSync viewer = Viewer();
        // A one-element array, because the lambda cannot assign a local variable.
        CamEvent[] found = new CamEvent[1];
        WaitFor(() -> {
            for (CamEvent e : EventRPC.GetEventsChangedAfter(viewer, id, 0L, 50L)) {
                // The camera dates the trigger two frame intervals back
                if (e.triggerTime + 2 * 250 > time) {
                    CamEvent full = EventRPC.GetEventsWithImages(viewer, id, new UUID[] {e.eventID})[0];
                    // An unfinished event is skipped and looked up again on the next 200 ms round.
                    if (full.finished) {
                        found[0] = full;
                    }
                }
            }
            return found[0] != null;
        }, ms);
        // WaitFor's result is ignored, so a timeout shows up only as null here.
        return found[0];
    }

    @Test
    public void cameraModeOpensFromTheCameraModeButtonAndLogsInTo802And803() throws Exception {
        Viewer();
        assertEquals(CameraActivity.class.getName(), openedWith.getComponent().getClassName());
        assertTrue(ImageClient.IsConnected());
        assertTrue(SettingsClient.IsConnected());
    }

    @Test
    public void settingsFromTheServerAndLaterUpdatesAreApplied() throws Exception {
        // Not applied, so the assertion below checks the settings the camera took from the server
        // by itself.
        CameraSettings settings = Settings(false);
        assertEquals(settings.settingTime, SettingsRPC.GetSettingsTime());
        assertTrue(WaitFor(() -> PreRollManager.GetMaxPrerollLength() == settings.maxPreroll, 10000));
        // For any non-negative value this gives a different value between 1 and 20: 5 becomes 6
        // and 20 becomes 1.
        settings.maxPreroll = settings.maxPreroll % 20 + 1;
        Apply(settings);
        assertTrue(WaitFor(() -> PreRollManager.GetMaxPrerollLength() == settings.maxPreroll, 10000));
        assertEquals(settings.eventFrameInterval, SettingsRPC.GetEventFrameInterval());
    }

    @Test
    public void movingFramesOfAnArmedCameraRecordAnEventWithItsImages() throws Exception {
        Apply(Settings(true));
        long start = System.currentTimeMillis();
        moving = true;
        CamEvent event;
        try {
            event = EventAfter(start, 60000);
        } finally {
            // Reset even when the wait throws, so later tests see still frames.
            moving = false;
        }
        assertNotNull(event);
        assertTrue(event.eventImages.size() >= 2);
    }

    @Test
    public void stillFramesOrADisarmedCameraRecordNoEvent() throws Exception {
        // Disarmed while the frames move: no event is expected within 8 s.
        Apply(Settings(false));
        long start = System.currentTimeMillis();
        moving = true;
        try {
            assertEquals(null, EventAfter(start, 8000));
        } finally {
            moving = false;
        }
        // Motion seen up to 500 ms before arming still counts
        Thread.sleep(1000);
        // Armed with still frames, because moving was reset above; the earlier motion is more than
        // 500 ms old.
        Apply(Settings(true));
        assertEquals(null, EventAfter(start, 8000));
    }

    @Test
    public void streamStateStartsAndStopsLiveFrames() throws Exception {
        XmlSync viewer = Viewer();
        assertTrue(CameraRPC.RequestLiveView(viewer, id));
        // Cleared after the request, so only frames sent after it are counted.
        images.clear();
        // Live frames come every liveFrameInterval (2 s), thumbnails only every 10 s
        for (int i = 0; i < 3; i++) {
            assertNotNull(images.poll(4, TimeUnit.SECONDS));
        }
        assertTrue(CameraRPC.ClearLiveViewCamera(viewer));
        images.clear();
        // After live view stops, nothing comes for 5 s, yet a thumbnail still arrives within the
        // next 15 s.
        assertEquals(null, images.poll(5, TimeUnit.SECONDS));
        assertNotNull(images.poll(15, TimeUnit.SECONDS));
    }

    @Test
    public void triggerEventRunsTheFirstRule() throws Exception {
        // Disarmed, yet the manual trigger still produces an event, because the first rule records
        // video.
        Apply(Settings(false));
        long start = System.currentTimeMillis();
        assertTrue(CameraRPC.TriggerEvent(Viewer(), id));
        assertNotNull(EventAfter(start, 30000));
    }

    @Test
    public void alarmActionPlaysTheChosenSound() throws Exception {
        CameraSettings settings = Settings(false);
        Context context = RuntimeEnvironment.getApplication();
        Uri sound = SoundLoader.GetUri(context, 2);
        AudioPreferences.SetAudioFile(true, sound.toString(), AudioPreferences.TYPE_2020, SoundLoader.GetName(context, 2));
        // Gives every source a 1000 ms duration with no preparation delay, so the player can open
        // the chosen sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        settings.mute = false;
        settings.rules.get(0).recordsVideo = false;
        settings.rules.get(0).playsAudio = true;
        // The rule only plays audio, for five seconds, long enough for the poll below to see the
        // player playing.
        settings.rules.get(0).runTime = settings.rules.get(0).maxTime = 5000;
        Apply(settings);
        assertTrue(CameraRPC.TriggerEvent(Viewer(), id));
        Field field = AudioPreferences.class.getDeclaredField("player");
        field.setAccessible(true);
        // The player is made when the rule runs, so it is read anew until it plays
        assertTrue(WaitFor(() -> {
            try {
                MediaPlayer player = (MediaPlayer) field.get(null);
                return player != null && shadowOf(player).isReallyPlaying() && sound.equals(shadowOf(player).getSourceUri());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 20000));
    }

    @Test
    public void aSoundThatCannotBeOpenedLeavesTheRuleRecording() throws Exception {
        CameraSettings settings = Settings(false);
        // A song from the phone's music that has since been deleted: the player opens nothing
        AudioPreferences.SetAudioFile(true, "content://media/external/audio/media/4711", AudioPreferences.TYPE_MUSIC, "Deleted song");
        // No source gets media info, so the player cannot open the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        settings.mute = false;
        // recordsVideo is still true from Settings, so an event is expected even though the sound
        // fails.
        settings.rules.get(0).playsAudio = true;
        Apply(settings);
        long start = System.currentTimeMillis();
        assertTrue(CameraRPC.TriggerEvent(Viewer(), id));
        assertNotNull(EventAfter(start, 30000));
    }

    @Test
    public void numbersArePackedLowByteFirstAndCountedOnce() throws Exception {
        ArrayList<Number> numbers = new ArrayList<>(Arrays.<Number>asList(1.5f, 7, 9L));
        byte[] packed = NumberPack.PackNumbers(numbers);
        // float 4 + int 4 + long 8 = 16 bytes.
        assertEquals(16, packed.length);
        assertEquals(numbers, NumberPack.UnPackNumbers(numbers, 0, packed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStreamEndian stream = new DataOutputStreamEndian(out);
        stream.writeFloatLittle(1.5f);
        stream.writeDoubleLittle(-2.25);
        stream.writeLongLittle(9L);
        // float 4 + double 8 + long 8 = 20 bytes.
        assertEquals(20, stream.size());
        DataInputStreamEndian in = new DataInputStreamEndian(new ByteArrayInputStream(out.toByteArray()));
        // A delta of 0 demands the exact value back.
        assertEquals(1.5f, in.readFloatLittle(), 0);
        assertEquals(-2.25, in.readDoubleLittle(), 0);
        assertEquals(9L, in.readLongLittle());
    }

    /**
     * What CameraPauseActivity has the system hand the service when the screen shows or leaves.
     */
    private static Intent AppActive(boolean active) {
        return new Intent(RuntimeEnvironment.getApplication(), CameraBackgroundService.class)
                .putExtra(AbstractAppActiveService.EXTRA_APP_ACTIVE, active);
    }

    @Test
    public void servicesStartAgainWhenTheScreenReturnsWhileTheyStop() throws Exception {
        Viewer();
        // Only created here; each startCommand below delivers one intent to the service as the
        // system would.
        ServiceController<CameraBackgroundService> service = Robolectric.buildService(CameraBackgroundService.class).create();
        // The runner running before the stop; the test waits for this thread to end.
        Thread runner = CameraBackgroundService.backGroundRunner;
        Field lock = ImageClient.class.getDeclaredField("syncObject");
        lock.setAccessible(true);
        // Holding the image client's lock keeps the runner in ImageClient.Shutdown once it stops
        synchronized (lock.get(null)) {
            // The screen leaves, and the minute's grace has passed
            service.withIntent(AppActive(false)).startCommand(0, 2);
            // Zero makes the grace period look long past, and the notify wakes the runner to act
            // on it; notify needs the monitor held, hence the synchronized block.
            CameraBackgroundService.lastClientAwakeTime = 0L;
            synchronized (CameraBackgroundService.backgroundNotifierObject) {
                CameraBackgroundService.backgroundNotifierObject.notify();
            }
            // The runner is inside ImageClient.Shutdown, blocked on the lock the test holds, so
            // the services are mid-stop.
            assertTrue(WaitFor(() -> Arrays.stream(runner.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("Shutdown")
                    && frame.getClassName().equals(ImageClient.class.getName())), 20000));
            // It returns while the services stop
            service.withIntent(AppActive(true)).startCommand(0, 3);
        }
        // Once the lock is released, the old runner finishes; a new runner must then be running
        // and the viewer connection must come back.
        assertTrue(WaitFor(() -> !runner.isAlive(), 30000));
        assertTrue(Utility.ThreadRunning(CameraBackgroundService.backGroundRunner));
        Viewer();
    }
}
