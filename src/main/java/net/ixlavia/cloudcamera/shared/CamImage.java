/*
 * Holds one captured image as a Simple XML payload registered with XmlSync, and can also be built
 * from JSON by a shared Gson instance. downloaded and battery have no XML annotation, so they are
 * left out of the XML form, but Gson still maps them by field name.
 */
package net.ixlavia.cloudcamera.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.util.UUID;

import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CamImage implements XmlPayload {
	@Element
	public UUID ID;
	@Element
	public Long camID;

	@Element(required = false)
	public UUID eventID;
	@Element
	public Long time;
	@Element
	public boolean hasThumb;
	@Element(required = false)
	public byte[] thumb;
	@Element
	public boolean hasData;
	@Element
	public int thumbOrientation;
	@Element
	public boolean hasMotion = false;
	@Element(required = false)
    public byte[] motionBlocks = null;
	@Element(required = false)
    public byte[] data;

    public boolean downloaded = true;

	public int battery;

	public static Gson gson = new Gson();

	static void Register() {
		XmlSync.RegisterClass(new CamImage());
	}

	public CamImage() {

	}

	/**
	 * When isEvent is false, the eventID argument is ignored and Utility's empty UUID is stored
	 * instead. hasMotion, motionBlocks and battery keep their defaults.
	 */
	public CamImage(UUID ID, Long camID, boolean isEvent, UUID eventID, boolean downloaded, Long time, boolean hasThumb, byte[] thumb, int thumbOrientation, boolean hasData, byte[] data) {
		this.ID = ID;
		this.camID = camID;
		if (!isEvent) {
			this.eventID = Utility.GetEmptyUUID();
		} else {
			this.eventID = eventID;
		}
		this.downloaded = downloaded;
		this.time = time;
		this.hasThumb = hasThumb;
		this.thumb = thumb;
		this.hasData = hasData;
		this.thumbOrientation = thumbOrientation;
		this.data = data;

	}

	/**
	 * With no image data this returns 0; otherwise Utility reads the orientation from the bytes,
	 * independently of the stored thumbOrientation.
	 */
	public int getOrientation() {
		if (data == null) {
			return 0;
		}
		return Utility.GetImageOrientation(data);
	}

	public Bitmap GetImageAsBitmap() {
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			return null;
		}
	}

	public static CamImage FromJson(String json) {
		return gson.fromJson(json, CamImage.class);
	}
}
