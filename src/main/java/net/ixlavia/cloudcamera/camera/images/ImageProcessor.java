/*
 * Schedules camera image capture and upload for the app. Start registers instances with the image
 * client, motion detector and alarm processor, waits for valid settings, then runs TimerLoop on a
 * worker thread. Each pass of the loop takes due event frames while a recording is active, feeds
 * the preroll buffer between events, and otherwise sends thumbnail or live images at intervals set
 * by streamState. Every field is static, so the separate instances handed to each registrar share
 * one state: callbacks from other threads only set fields that the loop reads. recordLockObject
 * guards the recording counters and is also the loop's wait object, and motionLockObject guards
 * the latest motion blocks.
 */
package net.ixlavia.cloudcamera.camera.images;

import android.content.Context;

import java.util.UUID;

import net.ixlavia.cloudcamera.camera.alerts.AlarmProcessor;
import net.ixlavia.cloudcamera.camera.alerts.MotionDetect;
import net.ixlavia.cloudcamera.camera.alerts.MotionListener;
import net.ixlavia.cloudcamera.camera.settings.SettingsListener;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.MotionView;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.rules.ActionHandler;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectCallback;

public class ImageProcessor implements SettingsListener, MotionListener, StreamProvider, ActionHandler, ConnectCallback
{

    static final int minImageIntervalms = 200;
    /**
     * Cleared by Shutdown; Start and TimerLoop check it to leave their wait loops.
     */
    public static boolean running = false;

    private static Object recordLockObject = new Object();
    /**
     * Time after which the next event frame may be taken; after each event frame except the last
     * it becomes now plus the event frame interval.
     */
    private static long nextImage = -1;
    /**
     * Event frames still to take: RecordEvent sets it, TimerLoop counts it down, and a positive
     * value holds back stream images.
     */
    private static int numImagesToRecord = 0;
    /**
     * Time of the last stream image; ConnectChange sets it to 0 so the next interval check passes
     * at once.
     */
    private static long lastStreamingImage = -1;
    private static Context context = null;
    private static long lastPreroll = -1;
    /**
     * True while no event is recording; RecordEvent clears it and the last event frame sets it
     * again.
     */
    private static boolean prerollRunning = false;

    /**
     * Set once CheckAndUpdateSettings has applied valid settings; NewImage and TriggerAudioAlarm
     * require it.
     */
    private static boolean settingsReady = false;

    static Thread worker = null;

    private static boolean paused = false;

    static CameraStateReceiver stateReceiver = null;

    /**
     * Set by the SettingsUpdated callback and consumed by CheckAndUpdateSettings on the next loop
     * pass.
     */
    private static boolean settingsUpdated = false;

    /**
     * True while StorageManager holds allocated storage; the loop allocates it when not paused and
     * releases it when paused and empty.
     */
    private static boolean storageReady = false;

    /**
     * Lets a paused loop delete the preroll only once, until a new preroll tick stores a frame.
     */
    private static boolean preRollCleared = false;

    private static STATE streamState = STATE.IDLE;
    /**
     * Set by StreamState and cleared by the loop after it reacts to the new state.
     */
    private static boolean stateChanged = false;

    private static Object motionLockObject = new Object();
    private static byte[] currentMotion = null;
    /**
     * MotionDetected ignores motion until this time, which LockOutMotion sets.
     */
    private static long motionLockedOutTill = 0;

    private static MotionView motionView = null;
    /**
     * An empty UUID marks a stream image; DoImageUpload queues those only while connected.
     */
    private static UUID currentEvent = Utility.GetEmptyUUID();

    private static boolean connected = false;
    /**
     * Set on a new connection until the first thumb after it is sent or a recording starts.
     */
    private static boolean justConnected = false;

    /**
     * Blocks the caller until settings are valid, polling every 500 ms on recordLockObject so a
     * notify from Shutdown can end a wait early. Returns false if Shutdown clears running first;
     * otherwise it starts motion detection, applies settings, launches the worker and returns
     * true.
     */
    public static boolean Start(Context appContext)
    {
        boolean started = false;
        running = true;
        settingsReady = false;
        context = appContext;

        ImageClient.SetStreamProvider(new ImageProcessor());
        MotionDetect.SetMotionTarget(new ImageProcessor());
        ImageClient.SetStreamProvider(new ImageProcessor());
        AlarmProcessor.SetActionHandler(new ImageProcessor());
        ImageClient.SetConnectNotifyReceiver(new ImageProcessor());
        AlarmProcessor.Start();

        while (!SettingsRPC.SettingsValid())
        {
            synchronized (recordLockObject)
            {
                if (running)
                {
                    try
                    {
                        recordLockObject.wait(500);
                    }
                    catch (InterruptedException e)
                    {
                        CamLogger.Error(e, true);
                    }
                }
            }
            // Checked after each wait so a Shutdown during startup returns without starting the
            // worker.
            if (!running)
            {
                return started;
            }
        }

        MotionDetect.Start();

        // Forces the first CheckAndUpdateSettings to apply preroll and motion settings now, which
        // also sets settingsReady before the loop starts.
        settingsUpdated = true;
        CheckAndUpdateSettings();

        worker = new Thread(new Runnable()
        {
            public void run()
            {
                TimerLoop();
            }
        });
        worker.start();
        // The listener is added only after the first settings are applied; later changes just set
        // settingsUpdated for the loop to pick up.
        SettingsRPC.AddListener(new ImageProcessor());
        prerollRunning = true;
        started = true;
        return started;
    }

    /**
     * Clears running, stops motion and alarm processing, then notifies recordLockObject every 200
     * ms until the worker thread has ended, so a loop wait of up to 100 ms ends quickly.
     */
    public static void Shutdown()
    {
        running = false;
        MotionDetect.Shutdown();
        AlarmProcessor.Shutdown();
        while (Utility.ThreadRunning(worker))
        {
            synchronized (recordLockObject)
            {
                recordLockObject.notify();
            }
            Utility.Sleep(200);
        }
    }

    /**
     * Applies pending settings only when a change is flagged and settings are valid; if they are
     * not valid the flag stays set and the next pass tries again.
     */
    private static void CheckAndUpdateSettings()
    {
        synchronized (recordLockObject)
        {
            if (settingsUpdated && SettingsRPC.SettingsValid())
            {
                PreRollManager.UpdatePrerollSettings();
                MotionDetect.ReConfigureMotion();
                settingsUpdated = false;
                settingsReady = true;
            }
        }
    }

    /**
     * The loop then stops capturing, clears the preroll and releases storage once no blocks are
     * active.
     */
    public static void Pause()
    {
        paused = true;
    }

    /**
     * On the next pass the loop allocates storage again if the pause released it.
     */
    public static void Restart()
    {
        paused = false;
    }

    public static void SetCameraStateReceiver(CameraStateReceiver receiver)
    {
        stateReceiver = receiver;
    }

    /**
     * Runs on the worker thread until running is cleared, about once every 100 ms: apply pending
     * settings, then if not paused allocate storage, take due event frames, tick the preroll and
     * send stream images; if paused, tear down the preroll and storage.
     */
    private static void TimerLoop()
    {
        Thread.currentThread().setName("Image Scheduler");
        PreRollManager.UpdatePrerollSettings();

        while (running)
        {
            CheckAndUpdateSettings();
            if (!paused)
            {
                // Storage is allocated on the first unpaused pass and again after a pause released
                // it; NewImage stores no frames until then.
                if (!storageReady)
                {
                    StorageManager.Init(StorageManager.RecommendBufferSizeMB(context));
                    CamLogger.Info("Storage allocated");
                    storageReady = true;
                }
                long currentTime = Utility.GetUWTime();

                //Event recording
                synchronized (recordLockObject)
                {
                    // Example: with 3 frames left and a 1000 ms event interval, frames go out
                    // about 1000 ms apart; the third drops the count to 0, restarts the preroll
                    // and reports that recording stopped.
                    if (numImagesToRecord > 0 && currentTime > nextImage)
                    {
                        CamLogger.Info("Sending record image");
                        numImagesToRecord--;
                        boolean lastEventImage = false;
                        if (numImagesToRecord == 0)
                        {
                            lastEventImage = true;
                            prerollRunning = true;
                            if (stateReceiver != null) stateReceiver.ChangeRecordState(false);
                        }
                        else
                        {
                            nextImage = SettingsRPC.GetEventFrameInterval() + currentTime;
                        }
                        // The frame is sent while the lock is held, so RecordEvent cannot change
                        // the count or event ID partway through.
                        DoImageUpload(currentEvent, SettingsRPC.GetEventResolution(), context, lastEventImage, false);
                    }
                }

                //update preroll
                if (prerollRunning && lastPreroll + SettingsRPC.GetEventFrameInterval() < currentTime)
                {
                    // Preroll frames are taken at the event frame interval, so preroll and event
                    // frames have the same spacing; nothing is stored until motion detection has
                    // produced data.
                    byte[] motion = CopyMotionData();
                    if (motion != null)
                    {
                        preRollCleared = false;
                        PreRollManager.PreRollTick(context, motion);
                    }

                    // lastPreroll moves on even when no motion data was available, so the next try
                    // waits a full interval.
                    lastPreroll = currentTime;
                }

                //handle continuous streaming
                if (numImagesToRecord > 0)
                {
                    // While recording, stream images are skipped and any pending initial thumb is
                    // dropped.
                    justConnected = false;
                }
                else if (connected)
                {
                    // The first thumb after connecting is retried every 500 ms until DoImageUpload
                    // succeeds; because ConnectChange set lastStreamingImage to 0, the first try
                    // happens at once.
                    if (justConnected && lastStreamingImage + 500 < currentTime)
                    {
                        CamLogger.Info("Sending initial thumb");
                        if (DoImageUpload(Utility.GetEmptyUUID(), ImageProperties.ImageResolution.THUMB, context, false, true))
                        {
                            justConnected = false;
                        }
                        lastStreamingImage = currentTime;
                    }
                    else if (stateChanged)
                    {
                        // A switch to LIVE sends a live frame at once instead of waiting a frame
                        // interval; any other new state only tells the receiver that viewing
                        // stopped.
                        if (streamState == STATE.LIVE)
                        {
                            CamLogger.Info("Sending initial image");
                            DoImageUpload(Utility.GetEmptyUUID(), SettingsRPC.GetLiveStream(), context, false, false);
                            lastStreamingImage = currentTime;
                            if (stateReceiver != null) stateReceiver.ChangeViewState(true);
                        }
                        else if (stateReceiver != null) stateReceiver.ChangeViewState(false);
                        stateChanged = false;
                    }
                    else
                    {

                        //continuous streaming required
                        Long imageInterval;
                        boolean sendToAll;
                        ImageProperties.ImageResolution res;
                        // THUMB sends a thumbnail to all viewers every 10 s, LIVE sends at the
                        // configured live interval and resolution to live viewers only, and IDLE
                        // or any other state sends a thumbnail every 10 minutes.
                        switch (streamState)
                        {
                            case THUMB:
                                imageInterval = 10000L;
                                sendToAll = true;
                                res = ImageProperties.ImageResolution.THUMB;
                                break;
                            case LIVE:
                                imageInterval = SettingsRPC.GetLiveFrameInterval();
                                sendToAll = false;
                                res = SettingsRPC.GetLiveStream();
                                break;
                            case IDLE:
                            default:
                                imageInterval = 600000L;
                                sendToAll = true;
                                res = ImageProperties.ImageResolution.THUMB;
                                break;
                        }
                        if (lastStreamingImage + imageInterval < currentTime)
                        {
                            CamLogger.Info("Queuing live image");
                            DoImageUpload(Utility.GetEmptyUUID(), res, context, false, sendToAll);
                            lastStreamingImage = currentTime;
                        }
                    }
                }
            }
            else if (storageReady)
            {
                // While paused, preroll images are deleted once, then storage is released only
                // when no blocks are active, which may take several passes.
                if (!preRollCleared)
                {
                    PreRollManager.ShutdownPreRoll();
                    preRollCleared = true;
                }
                if (StorageManager.GetActiveBlocks() == 0)
                {
                    storageReady = false;
                    StorageManager.ReleaseStorage();
                    System.out.println("Storage empty shutting down storage");
                }
            }
            synchronized (recordLockObject)
            {
                if (running)
                {
                    try
                    {
                        // Waits up to 100 ms between passes; a notify from Shutdown wakes it
                        // early.
                        recordLockObject.wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        CamLogger.Error(e, true);
                    }
                }
            }
        }
    }

    /**
     * Stores the current camera frame at res with a copy of the latest motion blocks and queues it
     * for ImageClient. Event images (non-empty eventID) are queued even while disconnected; stream
     * images are dropped while disconnected and streamState returns to IDLE. Returns false only
     * when no motion data exists yet or storage could not store the image, so a dropped stream
     * image still returns true.
     */
    public static boolean DoImageUpload(UUID eventID, ImageProperties.ImageResolution res, Context appContext, boolean lastEventImage, boolean streamToAll)
    {
        boolean result = false;
        byte[] motion = CopyMotionData();

        if (motion == null)
        {
            CamLogger.Error("Current motion is null, can't upload image");
        }
        else
        {
            if (connected || !eventID.equals(Utility.GetEmptyUUID()))
            {

                ImageMessage image = StorageManager.StoreCameraImage(res, appContext, motion);
                if (image == null)
                {
                    CamLogger.Warn("Upload failed");
                    return result;
                }

                // Images meant for all viewers are marked as not live; live-only images are marked
                // live.
                image.liveImage = !streamToAll;
                image.eventID = eventID;
                image.lastEventImage = lastEventImage;

                ImageClient.SetImageForUpload(image);
            }
            else if (!connected) streamState = STATE.IDLE;
            result = true;
        }
        return result;
    }

    /**
     * Takes height before width, the same order as ImageProperties.SetCameraResolution, and
     * updates ImageProperties before StorageManager.
     */
    public static void SetCameraMaxRes(int height, int width)
    {
        ImageProperties.SetCameraResolution(height, width);
        StorageManager.UpdateResolutions();
    }

    /**
     * Frames that arrive before settings are applied or while storage is unallocated are not
     * stored, but motion detection is told about every frame.
     */
    public static void NewImage(byte[] image)
    {
        if (settingsReady && storageReady) StorageManager.UpdateCameraImage(image);
        MotionDetect.NewData();
    }

    /**
     * Only records the new state; TimerLoop acts on it during its next connected pass that is not
     * recording.
     */
    public void StreamState(STATE state)
    {
        streamState = state;
        stateChanged = true;
    }

    public void SettingsUpdated()
    {
        settingsUpdated = true;
    }

    public static void SetMotionView(MotionView newMotionView)
    {
        motionView = newMotionView;
    }

    /**
     * A later call replaces the lockout end time rather than adding to it.
     */
    public static void LockOutMotion(long interval)
    {
        motionLockedOutTill = Utility.GetUWTime() + interval;
    }

    /**
     * Keeps the array reference as given; readers get a copy through CopyMotionData under the same
     * lock.
     */
    public void MotionUpdate(byte[] detectedBlocks)
    {
        synchronized (motionLockObject)
        {
            currentMotion = detectedBlocks;

            if (motionView != null)
            {
                motionView.SetDetectedMotion(detectedBlocks);
                motionView.SetActiveMotion(SettingsRPC.GetMotionEnabledBlocks());
            }
        }
    }

    /**
     * Returns null until the first MotionUpdate, which callers take to mean no frame can be stored
     * yet.
     */
    private static byte[] CopyMotionData()
    {
        synchronized (motionLockObject)
        {
            byte[] data;
            if (currentMotion == null) data = null;
            else
            {
                data = new byte[currentMotion.length];
                System.arraycopy(currentMotion, 0, data, 0, currentMotion.length);
            }
            return data;
        }
    }

    /**
     * Motion is passed to the alarm processor only once the lockout time has passed.
     */
    public void MotionDetected()
    {
        if (Utility.GetUWTime() > motionLockedOutTill) AlarmProcessor.MotionTriggered();
    }

    /**
     * Starts or extends an event recording. A new event gets a fresh ID, an alarm backdated by the
     * preroll length, and the buffered preroll images queued under that ID; an active event only
     * has its frame count reset from the new end time. Example: with a 1000 ms interval and
     * recordingEnd 5500 ms away, the count is 5500/1000 + 1 = 6; with 8 preroll images,
     * recordStart is 8000 ms before now and triggerTime 2000 ms before now.
     */
    public void RecordEvent(long alarmSource, long recordingEnd, boolean alertViewers, byte[] motionDebugData)
    {
        if (!SettingsRPC.SettingsValid())
        {
            CamLogger.Info("Alarm triggered but settings not valid");
        }
        else
        {
            long timenow = Utility.GetUWTime();
            synchronized (recordLockObject)
            {
                // Stops preroll ticks so the buffer drained below is not refilled during the
                // event.
                prerollRunning = false;
                final long alarmImageInterval = SettingsRPC.GetEventFrameInterval();
                if (stateReceiver != null) stateReceiver.ChangeRecordState(true);
                // A count of zero or below means no event is active, so this alarm starts a new
                // one.
                if (numImagesToRecord <= 0)
                {
                    currentEvent = UUID.randomUUID();
                    //on initial alarm event, insert preroll into upload queue
                    ImageMessage[] preRollImages = PreRollManager.GetPreRollImages();
                    CamEvent alarm = new CamEvent();
                    alarm.deviceID = StoredPreferences.GetDeviceID();
                    alarm.eventID = currentEvent;
                    alarm.recordStart = timenow - preRollImages.length * alarmImageInterval;
                    alarm.triggerTime = timenow - 2 * alarmImageInterval;
                    alarm.source = alarmSource;
                    alarm.alertViewers = alertViewers;
                    ImageClient.AddAlarm(alarm);

                    //insert all preroll images
                    CamLogger.Info("Sending " + preRollImages.length + " preroll images for alarm");
                    for (int i = 0; i < preRollImages.length; i++)
                    {
                        CamLogger.Info("preroll sending ref " + preRollImages[i].ref);
                        preRollImages[i].eventID = currentEvent;
                        ImageClient.SetImageForUpload(preRollImages[i]);
                    }

                    // Integer division rounds down, and the +1 also counts the frame taken at the
                    // start.
                    numImagesToRecord = (int) ((recordingEnd - timenow) / alarmImageInterval) + 1;
                }
                else
                {
                    //extend alarm time
                    numImagesToRecord = (int) ((recordingEnd - timenow) / alarmImageInterval) + 1;
                }
            }
        }
    }

    /**
     * Plays audio for the time left until endTime, only when audio is set up, settings are applied
     * and audio is not muted; an endTime that has passed plays nothing.
     */
    public void TriggerAudioAlarm(long alarmSource, long endTime)
    {
        if (!SettingsRPC.SettingsValid())
        {
            CamLogger.Info("Audio triggered but settings not valid");
        }
        else
        {
            if (AudioPreferences.IsAudioValid() && settingsReady && !SettingsRPC.GetAudioMute())
            {
                long duration = endTime - Utility.GetUWTime();
                if (duration > 0) AudioPreferences.PlayAudio(context, duration, true);
            }
        }
    }

    public void SendTextAlert(long alarmSource, String message)
    {
    }

    /**
     * A new connection sets justConnected so the loop sends an initial thumb, and zeroing
     * lastStreamingImage lets the next interval check pass at once. streamState returns to IDLE
     * whenever the previous state was disconnected.
     */
    public void ConnectChange(boolean nowConnected)
    {
        if (!connected && nowConnected) justConnected = true;
        if (!connected) streamState = STATE.IDLE;
        lastStreamingImage = 0;
        connected = nowConnected;
    }

    @Override
    public void SettingsAuthenticated()
    {
    }

    @Override
    public void RequestEvent(long viewerID)
    {
    }
}
