/*
 * Holds one log record's fields for Gson, with each field marked @Expose.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import com.google.gson.annotations.Expose;

public class LogMessage
{
	@Expose public String Tag;
	@Expose public String name;
	@Expose public String exception;
	@Expose public String message;
	@Expose public long time;
	@Expose public long deviD;

}
