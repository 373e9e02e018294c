/*
 * Stand-in for BugSense's device information holder, not the real library:
 * BugSenseHandler.initAndStartSession fills these values from the device.
 */
package com.bugsense.trace;

public class G
{
    protected static String ANDROID_VERSION;
    protected static String APP_VERSION;
    protected static String PHONE_MODEL;
    protected static String PHONE_BRAND;
    protected static String LOCALE;
    // 1 on, 0 off, 2 unknown
    protected static int IS_WIFI_ON = 2;
    protected static int IS_MOBILENET_ON = 2;
}
