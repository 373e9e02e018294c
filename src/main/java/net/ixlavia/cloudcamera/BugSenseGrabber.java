/*
 * Exposes the device and app details held as fields inherited from G through static getters, which
 * AppSettingsActivity reads to fill its support e-mail. Wi-Fi and mobile network state come back
 * as ints, not booleans.
 */
package net.ixlavia.cloudcamera;

import com.bugsense.trace.G;

class BugSenseGrabber extends G
{
	// All the values for the bugsense
	public static String GetAndroidVer()
	{
		return ANDROID_VERSION;
	}

	public static String GetAppVersion()
	{
		return APP_VERSION;
	}

	public static String GetPhoneModel()
	{
		return PHONE_MODEL;
	}

	public static String GetPhoneBrand()
	{
		return PHONE_BRAND;
	}

	public static int GetWifiOn()
	{
		return IS_WIFI_ON;
	}

	public static int GetMobileOn()
	{
		return IS_MOBILENET_ON;
	}

	public static String GetLocale()
	{
		return LOCALE;
	}

}
