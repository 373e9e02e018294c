package net.ixlavia.cloudcamera.viewer.shared;

import net.ixlavia.cloudcamera.viewer.cameras.CameraClient;

/**
 * Finds the connection that serves a camera; null when there is none.
 */
public interface CameraClientFinder {
    CameraClient FindClient(Long camID);
}
