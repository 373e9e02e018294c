/*
 * Data for one share link between an owner and a viewer, with names, Facebook ids and thumbnail
 * links. ShareDBManager builds it from rows, and Gson builds it from JSON.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import com.google.gson.Gson;

public class LinkInfo {
	
	public String owner;
	public String ownerName;
	public String ownerThumbLink;
	/**
	 * The constructor never sets it, and ShareDBManager does not store it.
	 */
	public byte[] ownerThumb;
	public String ownerfbID;
	public String viewer;
	public String viewerName;
	public String viewerThumbLink;	
	public String viewerfbID;
	public boolean accepted = false;
	
	
	public LinkInfo(String owner, String ownerName, String ownerfbID, String ownerThumbLink, String viewer, String viewerName, String viewerfbID, String viewerThumbLink, boolean accepted) {
		this.owner = owner;
		this.ownerName = ownerName;
		this.ownerThumbLink = ownerThumbLink;
		this.ownerfbID = ownerfbID;
		this.viewer = viewer;
		this.viewerName = viewerName;
		this.viewerThumbLink = viewerThumbLink;
		this.viewerfbID = viewerfbID;		
		this.accepted = accepted;
	}
	
	
	/**
	 * Gson fills fields by matching JSON keys to field names; fields with no matching key keep
	 * their defaults.
	 */
	public static LinkInfo[] ArrayFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, LinkInfo[].class);
	}
	
	
	public static LinkInfo FromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, LinkInfo.class);
	}
}
