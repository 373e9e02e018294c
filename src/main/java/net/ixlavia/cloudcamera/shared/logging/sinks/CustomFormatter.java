/*
 * Formats a record as its message text only, with no level, time or line end.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CustomFormatter extends Formatter
{

	@Override
	public String format(LogRecord record)
	{
		return formatMessage(record);
		
	}
}
