/*
 * Prints items to standard output or standard error. Each line is prefixed with the item's GMT
 * time, level and logger name, separated by "| "; the time and name are optional through
 * constructor flags.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogLevel;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class ConsoleSink extends LogSink
{
	LogLevel stderrLevel = null;

	private boolean printTime = true;
	private boolean printSource = true;
	public ConsoleSink(LogLevel stderrLevel, boolean printTime, boolean printSource)
	{
		super();
		this.stderrLevel = stderrLevel;
		this.printTime = printTime;
		this.printSource = printSource;
	}
	
	@Override
	public void LogItem(LogItem item, ArrayList<TagCollector> globalTags)
	{
		try
		{
			if(item == null || !logLevel.IsLogable(item.level))
			{
				return;
			}
			else
			{
				// With both flags on, a line reads "time| WARN| source| " followed by the message
				// or trace; with both off it is just "WARN| ".
				String formattedLine = (printTime ? (item.GetUTCDateTimeString() + "| ") : "")
						+ item.level.toString() + "| "
						+ (printSource ? (item.source.GetName() + "| ") : "");

				if(item.message != null)
				{
					// Messages at or above stderrLevel go to standard error: with stderrLevel WARN
					// (5), ERROR (6) goes to stderr and INFO (4) goes to stdout. Stack traces
					// always go to standard error.
					if(item.level.GetPriority() >= stderrLevel.GetPriority())
						System.err.println(formattedLine + item.message);
					else
						System.out.println(formattedLine + item.message);
				}
				if(item.exception != null)
				{
					System.err.println(formattedLine + item.GetStringTrace());
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
	}

	@Override
	public void StartStop(boolean start)
	{
		
	}
	
}
