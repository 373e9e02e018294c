/*
 * A snapshot of one log call: the logger, level, message, exception, optional object and service
 * flag, plus a time taken at construction and that time formatted in GMT. Formatting happens once,
 * in the constructor, so a sink that writes later, such as FileSink's worker, shows when the call
 * was made and not when it was written.
 */
package net.ixlavia.cloudcamera.shared.logging;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.ixlavia.cloudcamera.shared.Utility;

public class LogItem
{
	public Logger source;
	public LogLevel level;
	public String message = null;
	public Exception exception = null;
	public long time;
	public boolean sendToService = false;
	public Object object;
	@SuppressLint("SimpleDateFormat")
	public LogItem(Logger source, LogLevel level, String message, Exception exception, Object object, boolean sendToService)
	{
		// The formatter is built once, on the first item, and shared, so it is used under the class
		// lock. Times are rendered in GMT as dd/MM/yyyy HH:mm:ss.SSS.
		synchronized(LogItem.class)
		{
			if(LogItem.dateFormatGmt == null)
			{
				LogItem.dateFormatGmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
				LogItem.dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
		}

		this.source = source;
		this.message = message;
		this.exception = exception;
		this.object = object;
		this.level = level;
		this.time = Utility.GetUWTime();
		this.sendToService = sendToService;
		
		synchronized(LogItem.class)
		{
			// The shared formatter is used under the same class lock that guards its creation.
			this.dateTimeString = dateFormatGmt.format(Utility.GetUTCDateFromUW(time));
		}
	}

	String dateTimeString = null;
	public String GetStringTrace()
	{
		// Returns an empty string when there is no exception; otherwise it returns Android's
		// formatted stack trace.
		return exception == null ? "" : android.util.Log.getStackTraceString(exception);
	}
	private static SimpleDateFormat dateFormatGmt = null;
	public String GetUTCDateTimeString()
	{
		return dateTimeString;
	}
}
