package net.ixlavia.cloudcamera.shared;

public final class SharedConstants {
    /**
     * Base address of the web API, https and ending in "/". The system property
     * cloudcamera.master points it at another server.
     */
    public static final String MASTER_SERVER_WEBSITE = System.getProperty("cloudcamera.master", "https://localhost:8443/");

    /**
     * Secret from which SecurePreferences derives its key.
     */
    public static final String PREFERENCES_KEY = "cloudcamera-preferences-key";
}
