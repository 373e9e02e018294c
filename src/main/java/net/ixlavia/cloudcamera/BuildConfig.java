package net.ixlavia.cloudcamera;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
