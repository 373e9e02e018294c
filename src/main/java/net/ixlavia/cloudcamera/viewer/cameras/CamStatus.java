/*
 * Per-camera status reply read through Simple XML, giving online state, permission and optional
 * settings. CameraClient.UpdateCameraStatus turns each entry into connect, disconnect and settings
 * callbacks.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

import org.simpleframework.xml.Element;

public class CamStatus implements XmlPayload {
    @Element public Long deviceID;
    @Element public int permission;
    @Element public boolean hasSettings = false;
    @Element(required=false) public CameraSettings settings = null;
    @Element public boolean online = false;

    public static void Register() {
        XmlSync.RegisterClass(new CamStatus());
    }

}
