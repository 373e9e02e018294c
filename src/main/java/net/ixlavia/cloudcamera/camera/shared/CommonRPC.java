/*
 * Returns the stored device credentials and gets a new token for them when asked to renew or when
 * the stored token is null. A successful renewal is saved to preferences and also put on the
 * returned credentials.
 */
package net.ixlavia.cloudcamera.camera.shared;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.preferences.DeviceCredentials;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.UserUtilities;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;

public class CommonRPC implements XmlCallBackClass {
    public static DeviceCredentials XCAuthenticate(boolean renew) {
        DeviceCredentials creds = StoredPreferences.GetDeviceCredentials();

        // Missing credentials are returned as null, and no renewal is tried.
        if (creds == null) {
            creds = null;
        } else {
            if (creds.token == null) {
                renew = true;
                CamLogger.Error("Token is null");
            }
            if (renew) {
                String token = UserUtilities.GetBackgroundTokenForName(StoredPreferences.GetContext(), StoredPreferences.GetUserName(), true, 10000);
                // If renewal fails, the credentials come back with their old token, which may be
                // null.
                if (token != null) {
                    StoredPreferences.SetUserToken(token);
                    creds.token = token;
                } else {
                    CamLogger.Info("token could not be renewed");
                }
            }
        }

        return creds;
    }
}
