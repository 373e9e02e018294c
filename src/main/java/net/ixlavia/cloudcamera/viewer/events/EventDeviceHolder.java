/*
 * Plain holder grouping one device's ID, its CamInfo and a list of its events, with no logic.
 */
package net.ixlavia.cloudcamera.viewer.events;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;

class EventDeviceHolder {
    ArrayList<CamEvent> events;
    Long deviceID;
    CamInfo camInfo;
}
