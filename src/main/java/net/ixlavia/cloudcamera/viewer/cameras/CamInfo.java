/*
 * Describes one camera as an XML payload for XmlSync, together with client-side state such as
 * online, sync and notify flags that carry no Simple XML annotation and so are left out of the XML
 * form. Permission checks compare the numeric permission against ShareProperties thresholds.
 * ArrayFromJson builds whole arrays through Gson instead, which matches on field names. dumpInfo
 * gives indented diagnostic lines that CameraClient nests one level deeper.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;
import net.ixlavia.cloudcamera.viewer.sharing.ShareProperties;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CamInfo implements XmlPayload {
    /**
     * Optional elements keep these defaults when the XML omits them.
     */
    @Element(required=false)
    public boolean hasImage = false;
    @Element(required=false)
    public CamImage currentImage = null;
    @Element(required=false)
    public CameraSettings settings = null;
    @Element(required=false)
    public boolean settingsChanged = false;

    public boolean online = false;
    public boolean eventsSynced = false;
    public long lastSync = 0;
    public boolean notify = true;

    /**
     * deviceID is a boxed Long, so dumpInfo and CameraClient's equals comparisons throw if an
     * instance arrives without it.
     */
    @Element public Long deviceID;
    @Element public String name;
    @Element public String server;
    @Element public String owner;
    @Element public int permission;

    /**
     * Hands an example instance to XmlSync.RegisterClass so the type can be matched when payloads
     * arrive.
     */
    public static void Register() {
        XmlSync.RegisterClass(new CamInfo());
    }

    /**
     * Simple XML needs this no-argument constructor to build instances while reading.
     */
    public CamInfo() {}

    public CamInfo(long id, String name, String server, String owner, int permission, long lastSync, boolean eventsSynced, boolean hasImage, CamImage image, boolean notify) {
        deviceID = id;
        this.name = name;
        this.server = server;
        this.owner = owner;
        this.permission = permission;
        this.lastSync = lastSync;
        this.eventsSynced = eventsSynced;
        this.notify = notify;

        this.hasImage = hasImage;
        // The image is kept only when hasImage is true; otherwise currentImage stays null even if
        // an image was passed.
        if (hasImage) {
            currentImage = image;
        }
    }

    public boolean IsOwner() {
        // Case-sensitive comparison with the stored user name; owner must not be null.
        return owner.equals(StoredPreferences.GetUserName());
    }

	public boolean CanChangeSettings() {
		// Threshold test, so any permission value at or above CONTROL also passes.
		return this.permission >= ShareProperties.CONTROL;
	}

	public boolean CanView() {
		return this.permission >= ShareProperties.VIEW;
	}

    public static CamInfo[] ArrayFromJson(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, CamInfo[].class);
    }

	public ArrayList<String> dumpInfo() {
		ArrayList<String> stringMsgs = new ArrayList<>();
		stringMsgs.add("Cam ID:" + this.deviceID.toString() + "\n");
        stringMsgs.add("	permission:" + this.permission + "\n");
        // Settings lines get two tabs so they sit under this camera's header in the dump.
        if (this.settings == null) {
            stringMsgs.add("	Settings Are null\n");
        } else {
            stringMsgs.add("	Camera settings\n");
            ArrayList<String> settingsDump = this.settings.dumpInfo();
            for (String line:settingsDump) {
                stringMsgs.add("		" + line);
            }

        }

		return stringMsgs;
	}
}
