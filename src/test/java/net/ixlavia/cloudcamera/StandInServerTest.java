package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageMessage;
import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.camera.settings.SettingsListener;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.SharedConstants;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectManager;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraClient;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.images.ImageRPC;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's web and device-server clients against the stand-in server (stubs/server) on this
 * machine, which SharedConstants.MASTER_SERVER_WEBSITE points at by default.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    private static final String USER = "someone@example.com";
    @ClassRule
    public static final StandIn standIn = new StandIn();
    private static boolean signedIn = false;

    private static void SignIn() throws Exception {
        if (!signedIn) {
            StandIn.SignIn(USER);
            signedIn = true;
        }
    }

    private static CamInfo[] DownloadCameras() {
        WebResponse response = WebClient.GetCameraList(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(), new Object());
        assertTrue(response.success);
        return CamInfo.ArrayFromJson(response.data);
    }

    @Test
    public void signInRegistersThisDeviceAndTheCameraListHoldsIt() throws Exception {
        SignIn();
        assertEquals(System.getProperty("standin.host", "127.0.0.1"), StoredPreferences.GetDeviceServer());
        CamInfo[] cams = DownloadCameras();
        assertEquals(1, cams.length);
        assertEquals(StoredPreferences.GetDeviceID(), cams[0].deviceID);
        assertEquals(USER, cams[0].owner);
        assertEquals(System.getProperty("standin.host", "127.0.0.1"), cams[0].server);
        assertTrue(cams[0].CanChangeSettings());
    }

    @Test
    public void settingsClientLogsInAndDownloadsItsSettings() throws Exception {
        SignIn();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        SettingsRPC.AddListener(new SettingsListener() {
            public void SettingsUpdated() { events.add("updated"); }
            public void SettingsAuthenticated() { events.add("authenticated"); }
            public void RequestEvent(long viewerID) { }
        });
        new Thread(SettingsClient::Run).start();
        try {
            assertEquals("authenticated", events.poll(30, TimeUnit.SECONDS));
            assertEquals("updated", events.poll(30, TimeUnit.SECONDS));
            assertTrue(SettingsClient.IsConnected());
            assertEquals(30000, SettingsRPC.GetLiveTimeoutl());
            assertEquals(1, SettingsRPC.GetCurrentRules().size());
        } finally {
            SettingsClient.Shutdown();
        }
    }

    @Test
    public void liveFrameOfTheCameraReachesTheViewerThatAskedForIt() throws Exception {
        SignIn();
        Context context = RuntimeEnvironment.getApplication();
        long id = StoredPreferences.GetDeviceID();
        BlockingQueue<CamImage> received = new LinkedBlockingQueue<>();
        CameraUpdateReceiver viewer = (CameraUpdateReceiver) Proxy.newProxyInstance(CameraUpdateReceiver.class.getClassLoader(),
                new Class<?>[] {CameraUpdateReceiver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ImageUpdate")) {
                        received.add((CamImage) args[0]);
                    }
                    return null;
                });
        CameraClient.Init(viewer, context);
        ImageRPC.SetImageReceiver(viewer);
        CameraClient client = new CameraClient(new ArrayList<>(Arrays.asList(DownloadCameras())));
        client.Run(context, StoredPreferences.GetDeviceServer());
        client.SetLiveViewCamera(id);
        byte[] frame = StandIn.StartUploader(context);
        try {
            CamImage image = null;
            ImageMessage sent = null;
            // Frames sent before the viewer's stream request reaches the server go nowhere
            for (int i = 0; i < 30 && image == null; i++) {
                StorageManager.UpdateCameraImage(frame);
                sent = StorageManager.StoreCameraImage(ImageProperties.ImageResolution.MED, context, null);
                sent.liveImage = true;
                ImageClient.SetImageForUpload(sent);
                image = received.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(image);
            assertEquals(id, (long) image.camID);
            assertTrue(image.hasData);
            assertEquals((byte) 0xFF, image.data[0]);
            assertEquals((byte) 0xD8, image.data[1]);
        } finally {
            client.Shutdown();
            ImageClient.Shutdown();
        }
    }

    @Test
    public void lengthIsReadFromTheMessagesOwnHeaderAfterATruncatedOne() throws Exception {
        ConnectManager receiver = new ConnectManager(0, "localhost", 1L);
        Field in = ConnectManager.class.getDeclaredField("sslIn");
        in.setAccessible(true);
        // A message cut off after a header whose top length byte is 7, then an empty heartbeat ack
        in.set(receiver, new ByteArrayInputStream(new byte[] {(byte) 0xFF, 1, 5, 0, 0, 7, (byte) 0xFF, 3, 5, 0, 0, 0}));
        List<Object> types = new ArrayList<>();
        Class<?> handler = Class.forName("net.ixlavia.cloudcamera.shared.xmlClient.MessageHandler");
        Object collector = Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[] {handler}, (proxy, method, args) -> types.add(args[0]));
        ConnectManager.class.getMethod("ReadInput", handler).invoke(receiver, collector);
        assertEquals(Arrays.asList((Object) (byte) 3), types);
    }
}
