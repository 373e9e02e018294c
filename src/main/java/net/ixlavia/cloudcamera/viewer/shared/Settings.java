/*
 * Holds two persistent viewer flags, whether cameras and whether shares have been downloaded, in
 * memory and mirrors them into a SecurePreferences store named viewer-settings. Init loads them
 * once using the first context it receives, and each setter writes both flags back; every read and
 * write of the flags holds updateStateObject.
 */
package net.ixlavia.cloudcamera.viewer.shared;

import android.content.Context;

import net.ixlavia.cloudcamera.shared.preferences.SecurePreferences;

public class Settings {
    private static Context appContext = null;
    final static Object updateStateObject = new Object();
    private static boolean initialized = false;
    static Boolean camsDownloaded = false;
    static Boolean shareDownloaded = false;

    public static boolean IsInitialized() {
        synchronized (updateStateObject) {
            return initialized;
        }
    }

    /**
     * Only the first call keeps its context and loads the flags; later calls are ignored, even
     * with a different context.
     */
    public static void Init(Context newAppContext) {
        synchronized (updateStateObject) {
            if (!initialized) {
                appContext = newAppContext;
                RetrievePreferences();
                initialized = true;
            }
        }
    }

    /**
     * True as soon as Init has stored a context; this reads the field without taking the lock.
     */
    public static boolean Ready() {
        return appContext != null;
    }

    /**
     * Both flags are written as the strings true or false on every change, so setting one rewrites
     * the other too; callers already hold updateStateObject.
     */
    private static void StorePreferences() {
        SecurePreferences settings = new SecurePreferences(appContext, "viewer-settings", "PREFERENCES_KEY_PLACEHOLDER", true);
        settings.put("camsDownloaded", camsDownloaded.toString());
        settings.put("shareDownloaded", shareDownloaded.toString());
    }

    private static void RetrievePreferences() {
        SecurePreferences settings = new SecurePreferences(appContext, "viewer-settings", "PREFERENCES_KEY_PLACEHOLDER", true);
        camsDownloaded = false;
        // An absent entry comes back as null and leaves the flag false, as does a stored false.
        Boolean camsDownloadedBoolean = settings.getBoolean("camsDownloaded");
        if (camsDownloadedBoolean != null && camsDownloadedBoolean)
            camsDownloaded = true;

        shareDownloaded = false;
        Boolean shareDownloadedBoolean = settings.getBoolean("shareDownloaded");
        if (shareDownloadedBoolean != null && shareDownloadedBoolean)
            shareDownloaded = true;
    }

    public static boolean CamerasDownloaded() {
        synchronized (updateStateObject) {
            return camsDownloaded;
        }
    }

    public static void SetCamsDownloaded(boolean val) {
        synchronized (updateStateObject) {
            camsDownloaded = val;
            StorePreferences();
        }
    }

    public static boolean ShareDownloaded() {
        synchronized (updateStateObject) {
            return shareDownloaded;
        }
    }

    public static void SetShareDownloaded(boolean val) {
        synchronized (updateStateObject) {
            shareDownloaded = val;
            StorePreferences();
        }
    }
}
