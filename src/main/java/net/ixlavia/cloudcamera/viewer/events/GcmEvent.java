/*
 * Holds one event notification's recording start, trigger time, device, source and event ID,
 * mapped as Simple XML elements and parsed from JSON by FromJson through a new Gson instance.
 */
package net.ixlavia.cloudcamera.viewer.events;

import com.google.gson.Gson;

import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
class GcmEvent
{
    @Element
    public long recordStart;
    @Element
    public long triggerTime;
    @Element
    Long deviceID;
    @Element
    Long source;
    @Element
    UUID eventID;

    public GcmEvent() {
    }


    public static GcmEvent FromJson(String jsonString)
    {
        Gson gson = new Gson();
        GcmEvent event = gson.fromJson(jsonString, GcmEvent.class);
        return event;
    }

}
