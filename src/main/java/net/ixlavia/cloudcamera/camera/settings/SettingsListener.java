/*
 * Callbacks that SettingsRPC sends settings, authentication and event-request notices to.
 */
package net.ixlavia.cloudcamera.camera.settings;

public interface SettingsListener {
    void SettingsUpdated();

    void SettingsAuthenticated();

    void RequestEvent(long viewerID);
}
