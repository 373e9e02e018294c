/*
 * Listener that receives a flag for each connect or disconnect change.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

public interface ConnectCallback {
    void ConnectChange(boolean isConnected);
}
