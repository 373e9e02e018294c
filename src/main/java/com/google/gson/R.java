package com.google.gson;

/**
 * Wrapper class for the resources.
 */
public final class R {
	/**
	 * The inner class for the drawable resources.
	 */
	public static final class drawable {
		/** The drawable resource ID for the icon. */
		public static final int ic_launcher = 0x7f0200ad;
	}

	/**
	 * The inner class for the string resources.
	 */
	public static final class string {
		public static final int app_name = 0x7f050000;
	}
	
	/**
	 * The inner class for the style resources.
	 */
	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
	}
}
