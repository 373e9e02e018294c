/*
 * Declares a callback that takes a luminosity buffer and memblock intensities.
 */
package net.ixlavia.cloudcamera.camera.alerts;

public interface MotionDisplay {
    void MotionUpdate(byte[] luminosityBuffer, byte[] memblockIntensities);
}
