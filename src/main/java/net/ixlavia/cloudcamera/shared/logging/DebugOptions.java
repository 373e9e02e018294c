/*
 * Holds debug logging options (host, port, and file and TCP switches) and converts them to and
 * from JSON with one shared Gson; fields absent from the JSON keep their defaults.
 */
package net.ixlavia.cloudcamera.shared.logging;

import com.google.gson.Gson;

public class DebugOptions
{
	static public Gson gson = new Gson();
	
	public String host = "";
	public int port = 0;
	public boolean fileEnabled = false;
	public boolean tcpEnabled = false;
	
	static public DebugOptions FromJson(String message)
	{
		return gson.fromJson(message, DebugOptions.class);
	}
	
	public String ToJson()
	{
		return gson.toJson(this);
	}
	
}
