/*
 * Holds a camera's settings as a Simple XML payload registered with XmlSync. Every field is a
 * required element, so incoming XML that lacks any of them fails to deserialize.
 */
package net.ixlavia.cloudcamera.shared;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.rules.CamRule;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CameraSettings implements XmlPayload {


    /**
     * Hands XmlSync a blank instance built by the implicit no-argument constructor, since the
     * class declares none.
     */
    static void Register() {
        XmlSync.RegisterClass(new CameraSettings());
    }

    @Element
    public boolean on;
    @Element
    public boolean armed;
    @Element
    public long settingTime;
    @Element
    public long eventFrameInterval;
    @Element
    public long liveFrameInterval;
    @Element
    public long liveTimeout;
    @Element
    public int motionthreshold;
    @Element
    public int minBlocks;
    @Element
    public byte[] motionEnabledBlocks;
    @Element
    public boolean mute;
    @Element
    public float volume;
    @Element
    public boolean flashOnRecording;
    @Element
    public boolean flashOnViewing;
    @Element
    public int maxPreroll;
    @Element
    public boolean scheduleEnabled;
    @Element
    public long scheduleStartTime;
    @Element
    public byte[] currentSchedule;
    @ElementList(entry = "rule")
    public ArrayList<CamRule> rules;
    @Element
    public int eventStream;
    @Element
    public int liveStream;


    static final int scheduleTotalIntervals = 336;
    static final int scheduleIntervalsPerHour = 4;


    /**
     * Reports only the armed and mute flags, one newline-terminated string each, such as
     * "Armed:true\n".
     */
    public ArrayList<String> dumpInfo() {
        ArrayList<String> stringMsgs = new ArrayList<>();
        stringMsgs.add("Armed:" + armed + "\n");
        stringMsgs.add("Mute:" + mute + "\n");
        return stringMsgs;
    }

}
