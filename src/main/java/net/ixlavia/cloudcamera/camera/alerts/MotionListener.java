package net.ixlavia.cloudcamera.camera.alerts;

/**
 * The motion listener is an object used by the motion detector to notify when
 * things have changed that need updating
 *
 */
public interface MotionListener {
    /**
     * Called anytime there is a new motion report on what internal detection has found
     *
     * @param detectionOutput the output of the motion detection for the current frame
     */
    void MotionUpdate(byte[] detectionOutput);

    /**
     * Called anytime motion was found by the average detection criteria, and the
     * recognize criteria has been met
     */
    void MotionDetected();
}
