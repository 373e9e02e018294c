/*
 * Drives the viewer's main screen, reached through SignInTest.MainScreen, and the
 * ViewerBackgroundService its screens start. It checks three things: arming needs a subscription,
 * a destroyed screen drops its CameraListFragment receiver, and the service's runner thread stops
 * the camera clients after the last screen leaves and brings them back when a screen returns.
 * Robolectric only records started services, so RunService hands those requests to one
 * ServiceController and must be called after each lifecycle step the service should see. The tests
 * poll static state of the app (runner thread, notifier, lastClientAwakeTime, CameraListManager)
 * in 50 ms steps, up to 600 steps, about 30 s.
 */
package net.ixlavia.cloudcamera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.activities.CameraListFragment;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's camera list and the background service behind the viewer screens, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    /**
     * As a class rule, this wraps all the tests of the class together, not each test on its own.
     */
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @Test
    public void armingWithoutSubscriptionIsRefused() throws Exception {
        EventCamSwipeActivity main = SignInTest.MainScreen().get();
        // The click on the first camera row's armed button must open a dialog instead of changing
        // the setting, and the camera's stored armed flag must stay false.
        SignInTest.CameraRow(main).findViewById(R.id.imageButtonCameraArmed).performClick();
        assertEquals("This feature is subscriber only", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(CameraListManager.GetCamInfo(SignInTest.CAMERA).settings.armed);
    }

    @Test
    public void closedMainScreenLeavesTheCameraListsReceivers() throws Exception {
        ActivityController<EventCamSwipeActivity> main = SignInTest.MainScreen();
        // The count is taken before closing, so the check is relative: destroying this one screen
        // must remove exactly one CameraListFragment receiver, whatever others remain.
        long listening = StandIn.Receivers(CameraListFragment.class);
        main.pause().stop().destroy();
        assertEquals(listening - 1, StandIn.Receivers(CameraListFragment.class));
    }

    /**
     * Hands the service what the screens asked of it, as the system would.
     */
    static void RunService(ServiceController<ViewerBackgroundService> service) {
        Intent intent;
        // Pops each recorded start request in order and replays only those addressed to
        // ViewerBackgroundService as onStartCommand calls. Intents for other services are dropped.
        // The loop ends when the queue is empty, so requests queued later need another call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ViewerBackgroundService.class.getName())) {
                service.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    @Test
    public void backgroundServiceStopsTheCameraClientsAfterTheScreenAndStartsThemAgain() throws Exception {
        ActivityController<EventCamSwipeActivity> main = SignInTest.MainScreen();
        // create() runs only onCreate; the screen's start requests reach the service through
        // RunService.
        ServiceController<ViewerBackgroundService> service = Robolectric.buildService(ViewerBackgroundService.class).create();
        RunService(service);
        // The service has started the managers, and the camera list download it began has ended
        for (int i = 0; i < 600 && (ViewerBackgroundService.backGroundRunner.getState() != Thread.State.TIMED_WAITING
                || CameraListManager.GetDebugInfo().get(0).contains("running:true")); i++) {
            // Sleeps until both conditions hold: the runner thread is in a timed wait, and the
            // first CameraListManager debug line no longer shows running:true. The limit is 600 ×
            // 50 ms, about 30 s.
            Thread.sleep(50);
        }
        main.pause();
        // Hands the service whatever the pause queued.
        RunService(service);
        // The two minutes' grace after the last screen have passed
        ViewerBackgroundService.lastClientAwakeTime = 0L;
        // notify() needs the monitor of backgroundNotifierObject, or Java throws
        // IllegalMonitorStateException. It wakes the runner from its timed wait so it checks
        // lastClientAwakeTime now rather than when the wait runs out.
        synchronized (ViewerBackgroundService.backgroundNotifierObject) {
            ViewerBackgroundService.backgroundNotifierObject.notify();
        }
        // Once Utility.ThreadRunning stops reporting the runner as running (or about 30 s pass),
        // the client of CAMERA must be gone.
        for (int i = 0; i < 600 && Utility.ThreadRunning(ViewerBackgroundService.backGroundRunner); i++) {
            Thread.sleep(50);
        }
        assertNull(CameraListManager.GetCamClient(SignInTest.CAMERA));

        main.resume();
        // Resuming the screen and delivering its request must bring the client of CAMERA back
        // within about 30 s.
        RunService(service);
        for (int i = 0; i < 600 && CameraListManager.GetCamClient(SignInTest.CAMERA) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(CameraListManager.GetCamClient(SignInTest.CAMERA));
    }

    @Test
    public void backgroundServiceStartsAgainWhenTheScreenReturnsWhileItStops() throws Exception {
        ActivityController<EventCamSwipeActivity> main = SignInTest.MainScreen();
        ServiceController<ViewerBackgroundService> service = Robolectric.buildService(ViewerBackgroundService.class).create();
        RunService(service);
        // Keeps the first runner: the static field can later point to another thread, and the
        // waits below need this one.
        Thread runner = ViewerBackgroundService.backGroundRunner;
        for (int i = 0; i < 600 && (runner.getState() != Thread.State.TIMED_WAITING
                || CameraListManager.GetDebugInfo().get(0).contains("running:true")); i++) {
            Thread.sleep(50);
        }
        // get(null) below only works because listSync is a static field; setAccessible lets
        // reflection read it.
        Field lock = ShareListManager.class.getDeclaredField("listSync");
        lock.setAccessible(true);
        // Holding the share list's lock keeps the runner in ShareListManager.Shutdown once it stops
        synchronized (lock.get(null)) {
            main.pause();
            RunService(service);
            // The two minutes' grace after the last screen have passed
            ViewerBackgroundService.lastClientAwakeTime = 0L;
            synchronized (ViewerBackgroundService.backgroundNotifierObject) {
                ViewerBackgroundService.backgroundNotifierObject.notify();
            }
            // Polls the old runner's stack until a ShareListManager.Shutdown frame appears, so the
            // resume below lands while that runner is blocked on listSync partway through
            // stopping.
            for (int i = 0; i < 600 && Arrays.stream(runner.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("Shutdown")
                    && frame.getClassName().equals(ShareListManager.class.getName())); i++) {
                Thread.sleep(50);
            }
            // The screen returns while the services stop
            main.resume();
            // The request is delivered while the lock is still held, so the service gets it before
            // the old runner can finish shutting down.
            RunService(service);
        }
        // Leaving the synchronized block frees the old runner. Once it ends, the static field must
        // hold a running thread, so the request that came in mid-shutdown was not lost.
        for (int i = 0; i < 600 && runner.isAlive(); i++) {
            Thread.sleep(50);
        }
        assertTrue(Utility.ThreadRunning(ViewerBackgroundService.backGroundRunner));
        for (int i = 0; i < 600 && CameraListManager.GetCamClient(SignInTest.CAMERA) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(CameraListManager.GetCamClient(SignInTest.CAMERA));
    }
}
