/*
 * Holds a device's ID, token and username as XML elements, and Register passes an empty instance
 * to XmlSync.RegisterClass to register this payload type.
 */
package net.ixlavia.cloudcamera.shared.preferences;

import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DeviceCredentials implements XmlPayload {
    @Element
    public Long deviceID;
    @Element
    public String token;
    @Element
    public String username;


    public static void Register() {
        XmlSync.RegisterClass(new DeviceCredentials());
    }
}
