/*
 * Holds one event's record as a Simple XML payload registered with XmlSync. Annotated fields are
 * serialized, while userDeleted, userViewed and downloaded carry no annotation and stay local to
 * the object. Fields marked required=false may be missing from incoming XML and then keep their
 * defaults. Helpers decode the thumbnail and format the trigger and start times through Utility.
 */
package net.ixlavia.cloudcamera.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CamEvent implements XmlPayload {
	@Element
	public UUID eventID;
	@Element
	public Long deviceID;
	@Element
	public long triggerTime;
	@Element
	public long recordStart;
	@Element
	public Long source;
	@Element
	public boolean finished = false;
	@ElementList(entry = "image", required = false)
	public ArrayList<UUID> eventImages = null;
	@Element(required = false)
	public boolean hasThumbnail = false;
	@Element(required = false)
	public byte[] thumbnail = null;
	@Element(required = false)
	public int thumbOrientation = 0;
	@Element
	public long lastChange = 0;
	@Element
	public boolean deleted = false;
	@Element(required=false)
	public boolean alertViewers=false;
	
	public boolean userDeleted = false;
	@Element
	public boolean viewed=false;
	public boolean userViewed = false;

	public boolean downloaded = false;

	/**
	 * Hands XmlSync a blank instance made by the no-argument constructor below.
	 */
	static void Register() {
		XmlSync.RegisterClass(new CamEvent());
	}

	public CamEvent() {

	}


	/**
	 * camID is stored in deviceID. eventImages and alertViewers are not set here, so they keep
	 * their defaults of null and false.
	 */
	public CamEvent(UUID eventID, long camID, long trigger, long start, long source, boolean downloaded, boolean hasThumbnail, byte[] thumbnail, int thumbOrientation, boolean finished, long lastChange,
	                boolean deleted, boolean userDeleted, boolean viewed, boolean userViewed) {
		this.eventID = eventID;
		this.deviceID = camID;
		this.triggerTime = trigger;
		this.recordStart = start;
		this.source = source;
		this.downloaded = downloaded;
		this.hasThumbnail = hasThumbnail;
		this.thumbnail = thumbnail;
		this.thumbOrientation = thumbOrientation;
		this.finished = finished;
		this.deleted = deleted;
		this.lastChange = lastChange;
		this.userDeleted = userDeleted;
		this.viewed = viewed;
		this.userViewed = userViewed;

	}

	/**
	 * Returns null when hasThumbnail is false, even if bytes are present. Otherwise it returns
	 * whatever BitmapFactory produces, which is null for bytes it cannot decode.
	 */
	public Bitmap GetThumbAsBitmap() {
		if (hasThumbnail && thumbnail != null) {
			return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
		} else {
			return null;
		}
	}

	/**
	 * Times are passed unchanged to Utility, which formats them for the given Context.
	 */
	public String GetTriggerLocalDateTimeString(Context context) {
		return Utility.GetLocalTimeDateString(triggerTime, context);
	}

	public String GetTriggerLocalTimeString(Context context) {
		return Utility.GetLocalTimeString(triggerTime, context);
	}

	public String GetTriggerLocalDateString(Context context) {
		return Utility.GetLocalDateString(triggerTime, context);
	}

	public String GetStartLocalDateTimeString(Context context) {
		return Utility.GetLocalTimeDateString(recordStart, context);
	}
}
