package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ixlavia.cloudcamera.billingutil.IabHelper;
import net.ixlavia.cloudcamera.billingutil.Purchase;
import net.ixlavia.cloudcamera.camera.CameraActivity;
import net.ixlavia.cloudcamera.camera.CameraBackgroundService;
import net.ixlavia.cloudcamera.camera.camera.CameraController;
import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.shared.SharedConstants;
import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.AccountNotifyReceiver.Notification;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.StandInServer;

/**
 * The stand-in server for one test class, as its @ClassRule (Robolectric runs class rules inside
 * its sandbox, as it does @BeforeClass), with sign-in and waiting for the tests against it.
 */
public class StandIn extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.Start(new URL(SharedConstants.MASTER_SERVER_WEBSITE).getPort());
    }

    @Override
    protected void after() {
        server.Stop();
    }

    /**
     * The test's own purchase of a subscription, held by the billing stand-in and by the stand-in
     * server's store.
     */
    public void GiveTestPurchase() throws Exception {
        String json = "{\"productId\":\"gold_subs_monthly_2\",\"purchaseState\":0,\"purchaseToken\":\"token-of-the-test\"}";
        IabHelper.GiveTestPurchase(new Purchase(json, "signature-of-the-test"));
        server.GiveTestPurchase(json, "signature-of-the-test");
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds.
     */
    public static void WaitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * How many times the camera list's receivers, as its debug dump lists them, hold the screen.
     */
    public static long Receivers(Class<?> screen) {
        return Arrays.stream(String.join("", CameraListManager.GetDebugInfo()).split("\n")).filter(line -> line.equals("\t" + screen.getName())).count();
    }

    /**
     * The login order of GoogleLoginActivity: a device ID, the account, the device, its server.
     * This phone becomes a device of the user.
     */
    public static void SignIn(String user) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();
        SharedInitialize.Init(context);
        StoredPreferences.Init(context);
        StoredPreferences.SetUserToken("token-of-" + user);
        AccountController.SetCallback((c, notification, response) -> notifications.add(notification));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A negative ID passes the check but is not kept, so login draws again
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

    /**
     * This phone's uploader of camera mode, connected to its server, and a grey 640x480 NV21
     * frame to store and send.
     */
    public static byte[] StartUploader(Context context) throws InterruptedException {
        ImageClient.Init(context);
        new Thread(ImageClient::Run).start();
        // ImageClient drops alarms until Run has made its queues; camera mode runs it long before
        WaitFor(30, ImageClient::IsConnected);
        ImageProperties.SetCameraResolution(480, 640);
        StorageManager.UpdateResolutions();
        StorageManager.Init(32);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /**
     * Camera mode as the system runs it from the camera-mode button's intent: CameraActivity, its
     * background service started, the preview surface in place. Robolectric's shadow camera is the
     * device; the caller feeds it frames.
     */
    public static ShadowCamera StartCameraMode(Intent intent, int width, int height) throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(CameraBackgroundService.class.getName()));
        Robolectric.buildService(CameraBackgroundService.class, service).create().startCommand(0, 1);
        shadowOf((SurfaceView) activity.findViewById(R.id.surfaceViewCamera)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
        Field field = CameraController.class.getDeclaredField("camera");
        field.setAccessible(true);
        return shadowOf((Camera) field.get(null));
    }
}
