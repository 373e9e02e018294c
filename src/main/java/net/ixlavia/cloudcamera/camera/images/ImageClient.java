/*
 * Moves camera images and alarm events to a remote server over an XmlSync connection, using static
 * state shared by a compressor thread and an uploader thread. Producers call SetImageForUpload and
 * AddAlarm: alarm images are queued in alarmImageQueue, while live images are held only as the
 * single newest latestImage, so a newer one deletes the older one's stored data. The compressor
 * converts both kinds to JPEG, filling jpegQueue or replacing latestJpeg, and the uploader sends
 * events first, then alarm JPEGs, then the latest live JPEG, and only while authenticated and
 * connected. Run starts the threads once the stored device settings are valid, and syncObject is
 * notified to wake them when work arrives or Shutdown is called.
 */
package net.ixlavia.cloudcamera.camera.images;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ixlavia.cloudcamera.camera.shared.CommonRPC;
import net.ixlavia.cloudcamera.camera.shared.RawMessageTypes;
import net.ixlavia.cloudcamera.camera.unsigned.NumberPack;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectCallback;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

/**
 * Instances hold no fields of their own; every field is static, so all instances and the static
 * methods share one client state.
 */
public class ImageClient implements ConnectCallback, XmlCallBackClass {
    private final static int maxOtherImages = 10;
    static XmlSync xmlSync = null;
    static Thread uploader = null;
    static Thread compressor = null;
    static Object syncObject = new Object();
    /**
     * Set by Shutdown and checked by Run's wait loop and by both worker loops; their waits are all
     * timed, so a missed notify only delays exit.
     */
    private static boolean shutdown = false;
    private static Context appContext = null;
    private static LinkedBlockingQueue<ImageMessage> alarmImageQueue = null;
    private static LinkedBlockingQueue<ImageMessage> jpegQueue = null;
    private static LinkedBlockingQueue<CamEvent> alarmQueue = null;
    /**
     * Newest unconverted live-view image, that is, one with an empty eventID; it is replaced
     * rather than queued, so at most one is pending.
     */
    private static ImageMessage latestImage = null;
    /**
     * Newest converted live image waiting for upload; latestImageLock guards both this field and
     * latestImage.
     */
    private static ImageMessage latestJpeg = null;
    private static Object latestImageLock = new Object();
    /**
     * Cleared on every connection change and set only by XCAuthenticated, so after a reconnect the
     * uploader waits for a fresh authentication.
     */
    private static boolean authenticated = false;
    private static StreamProvider streamProvider = null;
    private static boolean connected = false;
    /**
     * Listeners told the combined connected-and-authenticated state by ConnectChange and
     * XCAuthenticated; entries are only ever added.
     */
    private static ArrayList<ConnectCallback> connectCallbacks = new ArrayList<>();
    private static ImageClient connectReceiver = null;

    public static void Init(Context newAppContext) {
        appContext = newAppContext;
    }

    /**
     * The queues are created before waiting for settings, so SetImageForUpload and AddAlarm accept
     * work even while the device is not yet configured.
     */
    public static void Run() {
        shutdown = false;


        alarmImageQueue = new LinkedBlockingQueue<>();
        jpegQueue = new LinkedBlockingQueue<>();
        alarmQueue = new LinkedBlockingQueue<>();

        // Nothing else notifies this wait, so the stored settings are re-checked every 500 ms;
        // Shutdown ends it and Run returns without starting either thread.
        while ((!StoredPreferences.IsDeviceServerValid() || !StoredPreferences.IsDeviceValid())) {
            synchronized (syncObject) {
                if (!shutdown) {
                    try {
                        syncObject.wait(500);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
            if (shutdown) {
                return;
            }
        }
        xmlSync = new XmlSync(StoredPreferences.GetDeviceID());

        // All fields are static, so this instance and the callback instance registered below share
        // the same state. Only the current connection's instance reports connection changes.
        connectReceiver = new ImageClient();
        xmlSync.RegisterConnectCallback(connectReceiver);

        xmlSync.RegisterCallback(new CommonRPC());
        xmlSync.RegisterCallback(new ImageClient());
        xmlSync.Start(StoredPreferences.GetDeviceServer(), 802, "Image Client XmlSync");

        // The threads start only after xmlSync is assigned, because Uploader calls
        // xmlSync.Connected without a null check.
        uploader = new Thread(new Runnable() {
            @Override
            public void run() {
                Uploader();
            }
        });
        uploader.setName("Image Uploader");
        uploader.start();

        compressor = new Thread(new Runnable() {
            @Override
            public void run() {
                Compressor();
            }
        });
        compressor.setName("Image Compressor");
        compressor.start();

    }

    /**
     * A single notify wakes only one waiter, and both threads wait on syncObject, so the notify is
     * repeated every 200 ms until both threads have exited.
     */
    public static void Shutdown() {
        shutdown = true;
        if (xmlSync != null) xmlSync.Shutdown();

        while (Utility.ThreadRunning(compressor) || Utility.ThreadRunning(uploader)) {
            synchronized (syncObject) {
                syncObject.notify();
            }
            Utility.Sleep(200);
        }


    }

    private native static byte[] tagImage(byte[] rawData, long imageLength, int width, int height, int batteryLevel,
                                          long time, long camID);

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent; the level is -1 when that extra is absent. Needs the context from Init.
     */
    private static byte[] TagImage(byte[] imageData, ImageMessage image) {
        IntentFilter batIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = appContext.registerReceiver(null, batIntentFilter);


        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        return tagImage(imageData, imageData.length, image.width, image.height, level, image.time,
                StoredPreferences.GetDeviceID());
    }

    /**
     * Does nothing before Run has created the queues. An empty eventID marks a live-view image;
     * any other eventID makes it an alarm image.
     */
    public static void SetImageForUpload(ImageMessage image) {
        if (alarmImageQueue != null) {
            if (image.eventID.equals(Utility.GetEmptyUUID())) {
                synchronized (latestImageLock) {


                    if (latestImage != null) {
                        //Delete the image
                        CamLogger.Info("Overwriting current live view");
                        // Only one unconverted live frame keeps storage; the frame it replaces is
                        // never converted or sent.
                        StorageManager.DeleteData(latestImage.ref);
                    }
                    latestImage = image;
                }
            } else {
                alarmImageQueue.add(image);
            }
            // Either worker may be the thread woken, since both wait on syncObject; the
            // compressor's 5 s timed wait bounds any delay this causes.
            synchronized (syncObject) {
                syncObject.notify();
            }
        }

    }

    /**
     * Returns null on timeout, on interrupt, or before Run has created the queue.
     */
    private static CamEvent TryPopEvent(long timeout) {
        if (alarmQueue == null) return null;
        try {
            return alarmQueue.poll(timeout, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            CamLogger.Warn("Jpeg pop interrupted");

        }
        return null;
    }

    /**
     * Each pass converts at most one alarm image and then loops at once, so queued alarm images
     * are all converted before the pending live frame. An image whose conversion fails is dropped,
     * not re-queued.
     */
    private static void Compressor() {
        Thread.currentThread().setName("Image Compressor");

        boolean doSleep;
        while (!shutdown) {
            //Short loop for alarm images
            ImageMessage image = alarmImageQueue.poll();
            if (image != null) {
                boolean converted = StorageManager.ConvertImageToJpeg(image, 80);
                if (!converted) {
                    CamLogger.Warn("Jpeg conversion failed");
                    continue;
                }
                jpegQueue.add(image);
                synchronized (syncObject) {
                    syncObject.notify();
                    continue;
                }
            }
            try {
                // The frame is taken under the lock but converted outside it, so producers can
                // replace latestImage during the conversion.
                synchronized (latestImageLock) {
                    if (latestImage != null) {
                        image = latestImage;
                        latestImage = null;
                    }
                }
                if (image != null) {
                    long startTime = Utility.GetUWTime();
                    boolean converted = StorageManager.ConvertImageToJpeg(image, 80);
                    if (!converted) {
                        CamLogger.Warn("Jpeg conversion failed");
                        continue;
                    }
                    CamLogger.Info("Image Converted in " + (Utility.GetUWTime() - startTime) + " ms");
                    if (latestJpeg != null) {
                        CamLogger.Info("Overwriting current jpeg");
                    }
                    synchronized (latestImageLock) {
                        // An unsent older JPEG is discarded, which deletes its stored data, so
                        // only the newest live JPEG waits for upload.
                        if (latestJpeg != null) latestJpeg.DiscardingMessage();
                        latestJpeg = image;
                    }
                    synchronized (syncObject) {
                        syncObject.notify();
                    }
                }
            } catch (Exception e) {
                CamLogger.Error(e, true);
                CamLogger.Error("Failed converting latest jpeg");
            }

            // Waits up to 5 s only when neither an alarm image nor a new live frame is pending.
            doSleep = true;
            if (!alarmImageQueue.isEmpty()) {
                doSleep = false;
            }
            synchronized (latestImageLock) {
                if (latestImage != null) {
                    doSleep = false;
                }
            }
            if (!doSleep) continue;
            try {
                synchronized (syncObject) {
                    syncObject.wait(5000);
                }
            } catch (Exception ex) {

                CamLogger.Error(ex, true);
            }

        }

    }

    /**
     * Sets authenticated and tells every listener the combined state, which stays false until
     * ConnectChange has reported a connection. Always returns true.
     */
    public static boolean XCAuthenticated() {
        authenticated = true;
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.ConnectChange(connected && authenticated);
        }
        return true;
    }

    /**
     * The outer loop checks the connection every 5 s or on notify; the inner loop runs while
     * connected and authenticated, with events ahead of alarm JPEGs ahead of the live JPEG.
     */
    private static void Uploader() {
        long startTime = 0;
        boolean doSleep;

        startTime = Utility.GetUWTime();

        Thread.currentThread().setName("Image Uploader");

        while (!shutdown) {
            while (authenticated && xmlSync.Connected()) {
                //start of event upload
                if (alarmQueue != null && !alarmQueue.isEmpty()) {

                    CamEvent event = TryPopEvent(1000);
                    if (event != null) {
                        if (!UploadEvent(event)) {
                            CamLogger.Info("Failed uploading event");
                            // A failed event goes to the tail, so with several queued events their
                            // send order can change; it is retried after a 1 s pause while the
                            // connection lasts.
                            alarmQueue.add(event);
                            Utility.Sleep(1000);
                        }

                    }
                    continue;
                }
                //start of image upload

                ImageMessage image;

                // Alarm JPEGs are drained only while no event is waiting. A failed send goes back
                // on the tail and is retried after 1 s, once the connection and shutdown are
                // checked again.
                while (alarmQueue.isEmpty() && jpegQueue != null) {
                    image = jpegQueue.poll();
                    if (image == null) break;
                    CamLogger.Info("Uploading image length " + (image.GetImageSize() / 1024) + " KB");

                    if (!xmlSync.SendRawChunkedMessage(image)) {
                        CamLogger.Info("Failed to send image, putting back in queue");
                        jpegQueue.add(image);

                        Utility.Sleep(1000);
                        break;
                    }
                }

                image = null;
                synchronized (latestImageLock) {
                    if (latestJpeg != null) {
                        image = latestJpeg;
                        latestJpeg = null;
                    }

                }
                if (image != null) {
                    startTime = Utility.GetUWTime();
                    CamLogger.Info("Sending image");

                    if (xmlSync.SendRawChunkedMessage(image)) {
                        CamLogger.Info("Image Sent in " + (Utility.GetUWTime() - startTime) + " ms");
                    } else {
                        CamLogger.Info("Failed to send live image");
                        // If a newer live JPEG arrived during the failed send, the failed one is
                        // discarded; otherwise it is put back to be retried.
                        synchronized (latestImageLock) {
                            if (latestJpeg != null) {
                                image.DiscardingMessage(); //discard old image
                            } else {
                                latestJpeg = image;
                            }
                        }
                        Utility.Sleep(1000);
                    }
                }
                // Waits up to 500 ms only when no event, alarm JPEG or live JPEG is pending.
                doSleep = true;
                if (alarmQueue != null && !alarmQueue.isEmpty()) {
                    doSleep = false;
                }
                if (jpegQueue != null && !jpegQueue.isEmpty()) {
                    doSleep = false;
                }
                synchronized (latestImageLock) {
                    if (latestJpeg != null) {
                        doSleep = false;
                    }
                }
                if (!doSleep) continue;
                try {
                    synchronized (syncObject) {
                        syncObject.wait(500);
                    }
                } catch (Exception ex) {

                    CamLogger.Error(ex, true);
                }
            }

            // The shutdown check sits inside the lock so a notify sent by Shutdown after the check
            // still ends this wait early.
            synchronized (syncObject) {
                if (shutdown) break;
                try {
                    syncObject.wait(5000);
                } catch (InterruptedException e) {
                    CamLogger.Error(e, true);
                }
            }
        }
    }

    public static void SetStreamProvider(StreamProvider sp) {
        streamProvider = sp;
    }

    /**
     * 1 selects THUMB, 2 selects LIVE and any other value selects IDLE. Returns true also when no
     * stream provider has been set.
     */
    public static boolean XCSetStreamState(int state) {


        CamLogger.Info("Stream state updated to " + state);
        if (streamProvider == null) return true;
        switch (state) {

            case 1:
                streamProvider.StreamState(StreamProvider.STATE.THUMB);
                break;
            case 2:
                streamProvider.StreamState(StreamProvider.STATE.LIVE);
                break;
            default:
                streamProvider.StreamState(StreamProvider.STATE.IDLE);
                break;
        }
        return true;
    }


    /**
     * Alarms added before Run has created the queue are dropped.
     */
    public static void AddAlarm(CamEvent alarm) {
        if (alarmQueue == null) return;

        alarmQueue.add(alarm);

        synchronized (syncObject) {
            syncObject.notify();
        }
    }

    /**
     * Calls XCUploadEvent with the event as the only parameter and a 10 s timeout. Returns false
     * when disconnected, when the call throws, or when the result is null.
     */
    private static boolean UploadEvent(CamEvent alarm) {
        if (!xmlSync.Connected()) return false;
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(alarm);
        CamLogger.Info("Calling XCUploadEvent");
        Boolean upBoolean = false;
        try {
            upBoolean = (Boolean) xmlSync.CallRemoteFunction(true, 10000L, "XCUploadEvent", Boolean.class,
                    paramsArrayList);
        } catch (Exception e) {
            CamLogger.Info("Event upload failed");
            CamLogger.Error(e, true);
            return false;
        }
        if (upBoolean == null) return false;
        return upBoolean;
    }

    /**
     * authenticated is reset on connect as well as on disconnect, so listeners see false until
     * XCAuthenticated follows.
     */
    @Override
    public void ConnectChange(boolean nowConnected) {
        // A change that a connection shut down by an earlier Run reports late is not this one's.
        if (this != connectReceiver) return;
        authenticated = false;
        connected = nowConnected;
        if (connected) {
            CamLogger.Info("Image server connected.");
        } else {
            CamLogger.Info("Image server disconnected.");
        }
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.ConnectChange(connected && authenticated);
        }
    }

    public static boolean IsConnected() {
        return connected && authenticated;
    }

    /**
     * The new receiver of signals indicating the connect change state to be notified.
     *
     * @param newConnectCallback class that implements connect callback to be notified
     */
    public static void SetConnectNotifyReceiver(ConnectCallback newConnectCallback) {
        connectCallbacks.add(newConnectCallback);
    }

    /**
     * Only a 512-byte array is sent; any other length is logged and returns true without sending.
     * Each byte is boxed into the number list that NumberPack packs.
     */
    public static boolean SendMotionData(byte[] detectBlocks) {
        if (detectBlocks.length != 512) {
            CamLogger.Warn("wrong motion block length passed.");
            return true;
        }
        ArrayList<Number> numbers = new ArrayList<>();

        for (int i = 0; i < detectBlocks.length; i++) {
            numbers.add(detectBlocks[i]);
        }
        byte[] data = NumberPack.PackNumbers(numbers);
        return xmlSync.SendRawMessage(RawMessageTypes.TX_MSG_MOTION, data);
    }

}
