/*
 * Holds a server reply decoded by Gson; fields absent from the JSON keep these defaults, such as
 * tokenValid true.
 */
package net.ixlavia.cloudcamera.shared.webclient;

public class WebResponse {
	public boolean tokenValid = true;
	public boolean deviceValid = true;
	public boolean accountCreated = false;
	public boolean permissionFail = false;
	public boolean userNameInvalid = false;
	public boolean idDuplicate = false;
	public boolean internalFail = false;
	public boolean success = false;
	public String data = null;
}
