/*
 * Callback through which AccountController reports each account, token and device outcome, with
 * the server response attached when there is one. Each Notification carries a display string that
 * toString returns in place of the constant name.
 */
package net.ixlavia.cloudcamera.shared.webclient;

import android.content.Context;

public interface AccountNotifyReceiver
{
	public static enum Notification
	{
		UserNameInvalid("UsernameInvalid"),
		TokenCreateFailed("TokenCreateFailed"),
		TokenCreated("TokenCreated"),
		
		AccountVerified("AccountVerified"),
		AccountVerifyFailed("AccountVerifyFailed"),
		
		DeviceAdded("Device Added"),
		DeviceAddFailed("DeviceAddFailed"),
		
		DeviceGetServerFailed("DeviceGetServerFailed"),
		DeviceServerValid("DeviceServerValid"),
		
		TokenInvalid("TokenInvalid"),
		
		DeviceIDDuplicate("DeviceIDDuplicate"),
		DeviceIDCreated("DeviceIDCreated"),
		DeviceIDCheckUniqueFailed("Device Not Unique");
		
		private String stringVal;
		   
		Notification(String s)
		{ 
			stringVal = s;
		}

		/**
		 * The display string can differ from the constant name; for example, DeviceAdded prints as
		 * "Device Added".
		 */
		@Override
		public String toString()
		{
		  return stringVal;
		}
	};
	
	public void AccountNotify(Context context, Notification notification, WebResponse response);
}
