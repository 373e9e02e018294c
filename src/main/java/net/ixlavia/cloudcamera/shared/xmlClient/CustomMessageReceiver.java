/*
 * Receives a message as a one-byte type ID plus its data bytes.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

public interface CustomMessageReceiver {
    void ReceiveMessage(byte messageTypeID, byte[] messageData);
}
