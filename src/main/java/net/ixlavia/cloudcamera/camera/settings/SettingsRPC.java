/*
 * Holds the camera's current settings, which come from a remote download or from an
 * XCUpdateCamSettings call, and tells registered listeners whenever they change. Each getter
 * checks SettingsValid and then reads one field under settingsSyncObject. Until valid settings
 * exist, each getter returns a fixed default instead. XCAuthenticated and XCTriggerEvent pass
 * their calls on to every listener in the list.
 */
package net.ixlavia.cloudcamera.camera.settings;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.rules.CamRule;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

public class SettingsRPC implements XmlCallBackClass {
    /**
     * Replaced together with settingsValid under settingsSyncObject, and only ever by a non-null
     * object, so once valid it stays valid.
     */
    static CameraSettings settings = null;
    private static boolean settingsValid = false;
    private static Object settingsSyncObject = new Object();
    /**
     * Listeners are appended without any duplicate check, and null entries are skipped when
     * notifying.
     */
    private static ArrayList<SettingsListener> callbacks = new ArrayList<>();

    public static void AddListener(SettingsListener listener) {
        callbacks.add(listener);
    }

    public static void Init(XmlSync xmlSync) {
        xmlSync.RegisterCallback(new SettingsRPC());
    }

    /**
     * Returns true only when the remote call yields non-null settings; the settings are stored
     * under the lock and listeners are then notified outside it.
     */
    public static boolean DownloadMySettings(XmlSync xmlSync) {
        boolean downloaded = false;
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        CamLogger.Info("Calling XCGetDeviceSettings");
        CameraSettings mySettings = (CameraSettings) xmlSync.CallRemoteFunction(true, 5000, "XCGetDeviceSettings", CameraSettings.class,
                paramsArrayList);
        if (mySettings == null) {
            CamLogger.Warn("XCGetDeviceSettings did not return settings");
        } else {
            downloaded = true;
            CamLogger.Info("XCGetDeviceSettings returned settings");
            synchronized (settingsSyncObject) {
                settings = mySettings;
                settingsValid = true;
            }
            if (settings != null)
                NotifyListeners();
        }
        return downloaded;
    }

    private static void NotifyListeners() {
        for (SettingsListener callback : callbacks) {
            if (callback != null)
                callback.SettingsUpdated();
        }
    }

    public static boolean SettingsValid() {
        synchronized (settingsSyncObject) {
            return (settingsValid && (settings != null));
        }
    }

    /**
     * Returns false only for null input; otherwise the argument replaces the current settings and
     * listeners are told.
     */
    public static boolean XCUpdateCamSettings(CameraSettings mySettings) {
        boolean updated = true;
        if (mySettings == null) {
            updated = false;
            CamLogger.Info("Cam Settings update null");
        } else {
            synchronized (settingsSyncObject) {
                CamLogger.Info("Received live stream of " + mySettings.liveStream);
                settings = mySettings;
                settingsValid = true;
            }
            CamLogger.Info("Cam Settings updated");
            if ((settings != null) && settingsValid)
                NotifyListeners();
        }
        return updated;
    }

    /**
     * Before any settings arrive this returns 0, just as GetLiveTimeout returns 30000 and the
     * frame-interval getters return 2000.
     */
    public static long GetSettingsTime() {
        if (!SettingsValid())
            return 0;
        synchronized (settingsSyncObject) {
            return settings.settingTime;
        }
    }

    public static long GetLiveFrameInterval() {
        if (!SettingsValid())
            return 2000;
        synchronized (settingsSyncObject) {
            return settings.liveFrameInterval;
        }
    }

    public static long GetLiveTimeout() {
        if (!SettingsValid())
            return 30000;
        synchronized (settingsSyncObject) {
            return settings.liveTimeout;
        }
    }

    /**
     * Without settings the live stream defaults to MED, while GetEventResolution defaults to LOW.
     */
    public static ImageProperties.ImageResolution GetLiveStream() {
        if (!SettingsValid())
            return ImageProperties.ImageResolution.MED;
        synchronized (settingsSyncObject) {
            return ImageProperties.ConvertStreamNumToResolution(settings.liveStream);
        }
    }

    public static boolean GetCameraOn() {
        if (!SettingsValid())
            return false;
        synchronized (settingsSyncObject) {
            return settings.on;
        }
    }

    public static boolean GetCameraArmed() {
        if (!SettingsValid())
            return false;
        synchronized (settingsSyncObject) {
            return settings.armed;
        }
    }

    public static ImageProperties.ImageResolution GetEventResolution() {
        if (!SettingsValid())
            return ImageProperties.ImageResolution.LOW;
        synchronized (settingsSyncObject) {
            return ImageProperties.ConvertStreamNumToResolution(settings.eventStream);
        }
    }

    public static long GetEventFrameInterval() {
        if (!SettingsValid())
            return 2000;
        synchronized (settingsSyncObject) {
            return settings.eventFrameInterval;
        }
    }

    public static float GetAudioVolume() {
        if (!SettingsValid())
            return 0.0F;
        synchronized (settingsSyncObject) {
            return settings.volume;
        }
    }

    /**
     * Defaults to muted with volume 0.0, so audio stays silent until settings arrive.
     */
    public static boolean GetAudioMute() {
        if (!SettingsValid())
            return true;
        synchronized (settingsSyncObject) {
            return settings.mute;
        }
    }

    public static int GetMotionMinBlocks() {
        if (!SettingsValid())
            return 100;
        synchronized (settingsSyncObject) {
            return settings.minBlocks;
        }
    }

    public static int GetMotionThreshold() {
        if (!SettingsValid())
            return 400;
        synchronized (settingsSyncObject) {
            return settings.motionthreshold;
        }
    }

    /**
     * The fallback is a fresh array of 512 zero bytes on each call.
     */
    public static byte[] GetMotionEnabledBlocks() {
        if (!SettingsValid()) {
            byte[] blocks = new byte[512];
            for (int i = 0; i < blocks.length; i++)
                blocks[i] = 0;
            return blocks;
        }
        synchronized (settingsSyncObject) {
            return settings.motionEnabledBlocks;
        }
    }

    public static int GetMaxPreRoll() {
        if (!SettingsValid())
            return 2;
        synchronized (settingsSyncObject) {
            return settings.maxPreroll;
        }
    }

    public static boolean GetScheduleEnabled() {
        if (!SettingsValid())
            return false;
        synchronized (settingsSyncObject) {
            return settings.scheduleEnabled;
        }
    }

    /**
     * The fallback is a new empty list, so callers never get null here.
     */
    public static ArrayList<CamRule> GetCurrentRules() {
        if (!SettingsValid())
            return new ArrayList<>();
        synchronized (settingsSyncObject) {
            return settings.rules;
        }
    }

    /**
     * Every non-null listener gets SettingsAuthenticated; SettingsClient uses this to mark the
     * link as authenticated. Always returns true.
     */
    public static boolean XCAuthenticated() {
        for (SettingsListener callback : callbacks) {
            if (callback != null)
                callback.SettingsAuthenticated();
        }
        return true;
    }

    /**
     * Hands viewerID unchanged to each non-null listener's RequestEvent and always returns true.
     */
    public static boolean XCTriggerEvent(long viewerID) {
        for (SettingsListener callback : callbacks) {
            if (callback != null)
                callback.RequestEvent(viewerID);
        }
        return true;
    }

    /**
     * Viewing is checked first; with viewing=true, flashOnViewing=false, recording=true and
     * flashOnRecording=true, the else-if branch still turns the flash on. Without valid settings
     * the flash stays off.
     */
    public static boolean ShouldFlashBeOn(boolean recording, boolean viewing) {
        boolean flash = false;
        if (SettingsValid()) {
            synchronized (settingsSyncObject) {
                if (viewing && settings.flashOnViewing)
                    flash = true;
                else if (recording && settings.flashOnRecording)
                    flash = true;
            }
        }
        return flash;
    }
}
