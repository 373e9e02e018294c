/*
 * Sends each item that passes the sink's level check to Android logcat, tagged with the logger's
 * name. The message and the exception's stack trace go out as separate entries.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import android.util.Log;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class LogCatSink extends LogSink
{
	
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
				if(item.message != null)
				{
					// GetPriority values 2 to 7 match logcat's VERBOSE to ASSERT priorities, so
					// those levels carry over directly.
					Log.println(item.level.GetPriority(), item.source.GetName(), item.message);
				}
				if(item.exception != null)
				{
					Log.println(item.level.GetPriority(), item.source.GetName(), item.GetStringTrace());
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
