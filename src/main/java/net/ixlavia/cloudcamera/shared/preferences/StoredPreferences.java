/*
 * Keeps app settings in static fields guarded by one lock object, and mirrors most of them to a
 * SecurePreferences store named "my-preferences". Init must run first. Its first call records the
 * context, calls DeviceCredentials.Register and loads saved values through RetrievePreferences.
 * Setters for persisted values update the fields under the lock and then call StorePreferences,
 * which rewrites every persisted key. The user token, the device and viewer servers and
 * SetLastViewedCamera only change memory. Each value is paired with a validity flag, and loading
 * is nested: most values need a valid device ID, and Facebook and last-camera data also need a
 * valid username.
 */
package net.ixlavia.cloudcamera.shared.preferences;

import android.content.Context;

import net.ixlavia.cloudcamera.shared.SharedConstants;
import net.ixlavia.cloudcamera.shared.logging.DebugOptions;
import net.ixlavia.cloudcamera.shared.logging.LogSink;

/**
 * Class used to store and retrieve preferences
 */
public class StoredPreferences {
    /**
     * Null until the first Init call, and both store methods pass it to SecurePreferences. Later
     * Init calls replace it.
     */
    private static Context appContext = null;
    /**
     * Package-visible lock. Each public accessor here except CheckUserName synchronizes on it, and
     * the private store methods run only while it is held.
     */
    static final Object updateStateObject = new Object();

    /**
     * Most values pair with a Boolean flag and use -1 or null as the "unset" value. Getters
     * consult the flag rather than the value alone.
     */
    private static Boolean deviceIDValid = false;
    private static Long deviceID = -1L;
    private static Boolean deviceServerValid = false;
    private static String deviceServer = null;
    private static Boolean viewerServerValid = false;
    private static String viewerServer = null;
    private static Long lastViewedCamera = -1L;
    private static Boolean lastViewedCameraValid = false;
    private static DebugOptions debugOptions = null;
    private static Boolean debugOptionsValid = false;
    private static Boolean lastAnrModValid = false;
    private static Long lastAnrMod = -1L;
    /**
     * Stays -1 until a registration time is loaded or set. It is saved on every store whatever the
     * device state.
     */
    private static Long gcmRegisterTime = -1L;
    private static String gcmRegisterString = "";
    private static String userAuthToken = null;
    private static String facebookID = null;
    private static Boolean facebookSkipped = false;
    /**
     * Package-visible. CheckUserName clears it and its flag when it is null or blank.
     */
    static String username = null;
    static boolean usernameValid = false;

    public static Context GetContext() {
        synchronized (updateStateObject) {
            return appContext;
        }
    }

    public static void SetUserToken(String token) {
        synchronized (updateStateObject) {
            userAuthToken = token;
        }
    }

    public static String GetUserToken() {
        synchronized (updateStateObject) {
            return userAuthToken;
        }
    }

    public static void SetDeviceServer(String newServer) {
        synchronized (updateStateObject) {
            deviceServer = newServer;
            deviceServerValid = true;
        }
    }

    public static String GetDeviceServer() {
        synchronized (updateStateObject) {
            return deviceServer;
        }
    }

    public static boolean IsDeviceServerValid() {
        synchronized (updateStateObject) {
            return deviceServerValid;
        }
    }

    public static void SetViewerServer(String newServer) {
        synchronized (updateStateObject) {
            viewerServer = newServer;
            viewerServerValid = true;
        }
    }

    public static String GetViewerServer() {
        synchronized (updateStateObject) {
            return viewerServer;
        }
    }

    public static boolean IsViewerServerValid() {
        synchronized (updateStateObject) {
            return viewerServerValid;
        }
    }

    public static boolean IsLastViewedCameraValid() {
        synchronized (updateStateObject) {
            return lastViewedCameraValid;
        }
    }

    /**
     * Not saved here. It reaches the store on the next StorePreferences call, and only if the
     * device ID is valid then. If the username is invalid at that point, StorePreferences clears
     * the flag instead.
     */
    public static void SetLastViewedCamera(Long id) {
        synchronized (updateStateObject) {
            lastViewedCamera = id;
            lastViewedCameraValid = true;
        }
    }

    public static Long GetLastViewedCamera() {
        synchronized (updateStateObject) {
            // Returns -1 while the flag is false, even if an id was assigned earlier.
            return lastViewedCameraValid ? lastViewedCamera : -1L;
        }
    }

    public static void Init(Context newAppContext) {
        synchronized (updateStateObject) {
            // Only the first call registers credentials and loads from the store. Later calls swap
            // the context and keep the in-memory state.
            if (null == appContext) {
                appContext = newAppContext;

                DeviceCredentials.Register();

                RetrievePreferences();
            } else {
                appContext = newAppContext;
            }
        }
    }

    /**
     * The caller must hold updateStateObject, and Init must have set appContext. The method also
     * changes memory in a chain. An invalid device ID clears the username, CheckUserName may
     * invalidate a blank name, and an invalid username clears lastViewedCameraValid. For example,
     * after SetDeviceID(false, 0L) all three flags are saved as false. The steps must stay in this
     * order for that chain to work.
     */
    private static void StorePreferences() {
        SecurePreferences preferences = new SecurePreferences(appContext, "my-preferences", SharedConstants.PREFERENCES_KEY, true);

        preferences.put("gcmRegisterTime", gcmRegisterTime.toString());
        preferences.put("gcmRegisterString", gcmRegisterString);

        preferences.put("deviceIDValid", deviceIDValid.toString());
        if (deviceIDValid) {
            preferences.put("deviceID", deviceID.toString());
            LogSink.AddCustomKey("deviceID", deviceID.toString());
        } else {
            username = null;
            usernameValid = false;
            LogSink.RemoveCustomKey("deviceID");
        }

        CheckUserName();

        preferences.put("usernameValid", Boolean.toString(usernameValid));

        if (usernameValid) {
            preferences.put("username", username);
            LogSink.AddCustomKey("username", username);
        } else {
            lastViewedCameraValid = false;
            LogSink.RemoveCustomKey("username");
        }

        preferences.put("debugOptionsValid", debugOptionsValid.toString());
        // The flag is always written, but the value keys here need a valid device ID too.
        // Otherwise the value already in the store is left as it was.
        if (deviceIDValid && debugOptionsValid) {
            preferences.put("debugOptions", debugOptions.ToJson());
        }

        preferences.put("lastAnrModValid", lastAnrModValid.toString());
        if (deviceIDValid && lastAnrModValid) {
            preferences.put("lastAnrMod", lastAnrMod.toString());
        }

        preferences.put("lastViewedCameraValid", lastViewedCameraValid.toString());
        if (deviceIDValid && lastViewedCameraValid) {
            preferences.put("lastViewedCamera", lastViewedCamera.toString());
        }

        // facebookSkipped is a boxed Boolean, so this guards the toString call below.
        if (null == facebookSkipped) {
            facebookSkipped = false;
        }

        preferences.put("facebookSkipped", facebookSkipped.toString());
        // The ID is written only when Facebook was not skipped, and it may be null at that point.
        if (!facebookSkipped.equals(true)) {
            preferences.put("facebookID", facebookID);
        }
    }

    /**
     * Resets every loaded field to its default and then reads the store in nested order: device
     * ID, then debug options, ANR time and username, then Facebook and last camera. When a flag
     * says valid but its value is missing or negative, the flag is written back as false so the
     * store matches memory.
     */
    private static void RetrievePreferences() {
        SecurePreferences preferences = new SecurePreferences(appContext, "my-preferences", SharedConstants.PREFERENCES_KEY, true);

        // initialize
        username = null;
        deviceID = -1L;
        deviceIDValid = false;
        usernameValid = false;
        lastViewedCameraValid = false;
        facebookID = null;
        facebookSkipped = false;
        debugOptionsValid = false;
        lastAnrModValid = false;
        gcmRegisterTime = -1L;

        // getLong returns null when the key is absent, so the default of -1 stays.
        Long gcmTime = preferences.getLong("gcmRegisterTime");
        if (gcmTime != null) {
            gcmRegisterTime = gcmTime;
        }

        gcmRegisterString = preferences.getString("gcmRegisterString");

        Boolean deviceIDValidBoolean = preferences.getBoolean("deviceIDValid");
        // Needs both a true flag and a non-negative id. A stored flag of true with id -3 gives an
        // invalid device and writes "false" back.
        if (deviceIDValidBoolean != null && deviceIDValidBoolean) {
            Long devID = preferences.getLong("deviceID");
            if (devID != null && devID >= 0) {
                deviceIDValid = true;
                deviceID = devID;
            } else {
                deviceIDValid = false;
                preferences.put("deviceIDValid", deviceIDValid.toString());
            }
        }

        // Without a valid device ID nothing else below is loaded, so those fields keep the
        // defaults set above.
        if (!deviceIDValid) {
            LogSink.RemoveCustomKey("deviceID");
        } else {
            LogSink.AddCustomKey("deviceID", deviceID.toString());

            Boolean debugOptionsValidBoolean = preferences.getBoolean("debugOptionsValid");
            if (debugOptionsValidBoolean != null && debugOptionsValidBoolean) {
                debugOptionsValid = true;
                debugOptions = DebugOptions.FromJson(preferences.getString("debugOptions"));
            }

            Boolean lastAnrModValidBoolean = preferences.getBoolean("lastAnrModValid");
            if (lastAnrModValidBoolean != null && lastAnrModValidBoolean) {
                Long anrMod = preferences.getLong("lastAnrMod");
                if (anrMod != null && anrMod >= 0) {
                    lastAnrModValid = true;
                    lastAnrMod = anrMod;
                } else {
                    lastAnrModValid = false;
                    preferences.put("lastAnrModValid", lastAnrModValid.toString());
                }
            }

            Boolean userNameValidBoolean = preferences.getBoolean("usernameValid");
            if (userNameValidBoolean != null && userNameValidBoolean) {
                usernameValid = true;

                username = preferences.getString("username");
                // A stored flag of true with a blank name is turned back to invalid here.
                CheckUserName();
            }

            // Saves the false flags so the next load skips the username and last-camera data.
            if (!usernameValid) {
                preferences.put("usernameValid", Boolean.toString(usernameValid));
                preferences.put("lastViewedCameraValid", lastViewedCameraValid.toString());
                LogSink.RemoveCustomKey("username");
            } else {
                LogSink.AddCustomKey("username", username);
                Boolean facebookSkippedBoolean = preferences.getBoolean("facebookSkipped");
                // When skipped, facebookID stays null from the reset above.
                if (facebookSkippedBoolean != null && facebookSkippedBoolean.equals(true)) {
                    facebookSkipped = true;
                } else {
                    facebookSkipped = false;
                    String fbID = preferences.getString("facebookID");
                    if (fbID != null) {
                        // Null or whitespace-only IDs are ignored, so facebookID stays null.
                        if (!fbID.trim().isEmpty()) {
                            facebookID = fbID;
                        }
                    }
                }

                Boolean lastViewedCameraValidBoolean = preferences.getBoolean("lastViewedCameraValid");
                if (lastViewedCameraValidBoolean != null && lastViewedCameraValidBoolean) {
                    Long lastviewed = preferences.getLong("lastViewedCamera");
                    if (lastviewed != null && lastviewed >= 0) {
                        lastViewedCameraValid = true;
                        lastViewedCamera = lastviewed;
                    } else {
                        lastViewedCameraValid = false;
                        preferences.put("lastViewedCameraValid", lastViewedCameraValid.toString());
                    }
                }
            }
        }
    }

    /**
     * Setting an ID also ends the skipped state, and both are saved.
     */
    public static void SetFacebookID(String fbID) {
        synchronized (updateStateObject) {
            facebookID = fbID;
            facebookSkipped = false;
            StorePreferences();
        }
    }

    /**
     * Skipping drops the stored ID. Un-skipping keeps whatever facebookID holds.
     */
    public static void SetFacebookSkipped(boolean skipped) {
        synchronized (updateStateObject) {
            if (skipped) {
                facebookID = null;
            }
            facebookSkipped = skipped;
            StorePreferences();
        }
    }

    public static String GetFacebookID() {
        synchronized (updateStateObject) {
            // The ID is hidden while Facebook is skipped.
            return facebookSkipped ? null : facebookID;
        }
    }

    public static boolean IsFacebookSkipped() {
        synchronized (updateStateObject) {
            return facebookSkipped.equals(true);
        }
    }

    /**
     * On first access, creates default options, marks them valid and saves. The options themselves
     * are written only when the device ID is valid.
     */
    public static DebugOptions GetDebugOptions() {
        synchronized (updateStateObject) {
            if (debugOptionsValid) {
                return debugOptions;
            } else {
                debugOptions = new DebugOptions();
                debugOptionsValid = true;

                StorePreferences();

                return debugOptions;
            }
        }
    }

    public static void SetDebugOptions(DebugOptions options) {
        synchronized (updateStateObject) {
            debugOptionsValid = true;
            debugOptions = options;

            StorePreferences();
        }
    }

    /**
     * Any call clears the Facebook ID and skipped flag. SetUsername(true, "  ") ends up invalid
     * through CheckUserName, and StorePreferences then also clears the last viewed camera.
     */
    public static void SetUsername(boolean valid, String name) {
        synchronized (updateStateObject) {
            facebookID = null;
            facebookSkipped = false;
            if (valid) {
                username = name;
                usernameValid = true;
            } else {
                username = null;
                usernameValid = false;
            }

            CheckUserName();

            StorePreferences();
        }
    }

    /**
     * Takes no lock of its own, and every caller in this class already holds updateStateObject. It
     * makes blank names invalid and returns the resulting flag.
     */
    public static boolean CheckUserName() {
        if (usernameValid) {
            if (username == null || username.trim().isEmpty()) {
                usernameValid = false;
                username = null;
            }
        }

        return usernameValid;
    }

    public static String GetUserName() {
        synchronized (updateStateObject) {
            return CheckUserName() ? username : null;
        }
    }

    /**
     * Returns null unless both the username and the device ID are valid, and the token in the
     * result may be null. IsDeviceValid and GetDeviceID lock again, which Java's reentrant
     * monitors allow.
     */
    public static DeviceCredentials GetDeviceCredentials() {
        DeviceCredentials devCredentials = null;

        synchronized (updateStateObject) {
            if (CheckUserName() && IsDeviceValid()) {
                devCredentials = new DeviceCredentials();
                devCredentials.deviceID = GetDeviceID();
                devCredentials.token = userAuthToken;
                devCredentials.username = username;
            }
        }

        return devCredentials;
    }

    public static void SetDeviceID(boolean valid, Long devID) {
        synchronized (updateStateObject) {
            // SetDeviceID(true, -5L) or a null id resets to invalid with -1, and the save then
            // clears the username as well.
            if (valid && devID != null && devID >= 0) {
                deviceIDValid = true;
                deviceID = devID;
            } else {
                deviceIDValid = false;
                deviceID = -1L;
            }

            StorePreferences();
        }
    }

    public static boolean IsDeviceValid() {
        synchronized (updateStateObject) {
            return deviceIDValid && deviceID >= 0;
        }
    }

    public static Long GetDeviceID() {
        synchronized (updateStateObject) {
            // Unlike the other getters, this returns null rather than -1 when the id is not valid.
            return deviceIDValid && deviceID >= 0 ? deviceID : null;
        }
    }

    public static Long GetLastAnrMod() {
        synchronized (updateStateObject) {
            return lastAnrModValid && lastAnrMod >= 0 ? lastAnrMod : -1L;
        }
    }

    /**
     * Falls back to -1 and "" so callers never get null for either registration value.
     */
    public static Long GetGcmIDTime() {
        synchronized (updateStateObject) {
            return null == gcmRegisterTime ? -1L : gcmRegisterTime;
        }
    }

    public static String GetGcmIDVersion()
    {
        synchronized (updateStateObject) {
            return null == gcmRegisterString ? "" : gcmRegisterString;
        }
    }

    public static void SetGcmIDTime(long gcmTime, String version) {
        synchronized (updateStateObject) {
            // A negative time clears both values and ignores the version passed in.
            if (gcmTime >= 0) {
                gcmRegisterTime = gcmTime;
                gcmRegisterString = version;
            } else {
                gcmRegisterTime = -1L;
                gcmRegisterString = "";
            }

            StorePreferences();
        }
    }

    public static void SetLastAnrMod(long lastAnrModTime) {
        synchronized (updateStateObject) {
            // A negative time turns the flag off and stores -1. GetLastAnrMod then returns -1.
            if (lastAnrModTime >= 0) {
                lastAnrModValid = true;
                lastAnrMod = lastAnrModTime;
            } else {
                lastAnrModValid = false;
                lastAnrMod = -1L;
            }

            StorePreferences();
        }
    }
}
