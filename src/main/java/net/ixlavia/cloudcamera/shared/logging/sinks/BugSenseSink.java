/*
 * Forwards exceptions to BugSense. It leaves isService false, so Log passes it every item, and it
 * filters here instead. Only items that carry an exception, were sent with sendToService and pass
 * the level check are reported.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class BugSenseSink extends LogSink
{

    @Override
    public void StartStop(boolean start)
    {
	
    }

    @Override
    public void LogItem(LogItem item, ArrayList<TagCollector> globalTags)
    {
		try
		{
			if(item == null || !logLevel.IsLogable(item.level) || item.exception == null || !item.sendToService)
			{
				return;
			}
			else
			{
				BugSenseHandler.sendException(item.exception);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
}
