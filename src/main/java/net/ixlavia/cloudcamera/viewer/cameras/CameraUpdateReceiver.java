/*
 * Callback interface for camera connect and disconnect, settings, image, list and deletion events;
 * CameraRPC calls the connect, disconnect and settings methods on the receiver registered with it.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CameraSettings;

public interface CameraUpdateReceiver {

    public void CameraConnect(long id);
    public void CameraDisconnect(long id);
    public void AllCameraUpdate();
    public void CameraSettingsChange(long id, CameraSettings settings);
    public void ImageUpdate(CamImage image);
    public void CameraDelete(Long id);
    public void CameraAddOrUpdate(CamInfo cam);

    public void UpdatesLost();
}
