package net.ixlavia.cloudcamera.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.AccountNotifyReceiver.Notification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in and waiting for the viewer tests that run against the stand-in server.
 */
class StandInViewer {
    /**
     * Runs the main looper until the condition holds, for at most a minute.
     */
    static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The login chain of GoogleLoginActivity, as StandInServerTest runs it: this phone becomes a
     * device of the user.
     */
    static void SignIn(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();
        SharedInitialize.Init(context);
        StoredPreferences.Init(context);
        StoredPreferences.SetUserToken("token-of-" + user);
        AccountController.SetCallback((c, notification, response) -> notifications.add(notification));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        while (!StoredPreferences.IsDeviceValid()) {
            AccountController.StartCreateDeviceID(context, new Object());
            assertEquals(Notification.DeviceIDCreated, notifications.poll(30, TimeUnit.SECONDS));
        }
        AccountController.StartVerifyOrCreateAccount(activity, user, new Object());
        assertEquals(Notification.AccountVerified, notifications.poll(30, TimeUnit.SECONDS));
        AccountController.StartCreateDevice(activity, new Object());
        assertEquals(Notification.DeviceAdded, notifications.poll(30, TimeUnit.SECONDS));
        AccountController.StartGetDeviceServer(activity, new Object());
        assertEquals(Notification.DeviceServerValid, notifications.poll(30, TimeUnit.SECONDS));
        AccountController.SetCallback(null);
    }
}
