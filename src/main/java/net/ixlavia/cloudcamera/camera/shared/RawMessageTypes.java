/*
 * Byte codes that mark raw image and motion messages.
 */
package net.ixlavia.cloudcamera.camera.shared;

public class RawMessageTypes {
    public static final byte TX_MSG_IMAGE = 0x4;
    public static final byte TX_MSG_MOTION = 0x5;
}
