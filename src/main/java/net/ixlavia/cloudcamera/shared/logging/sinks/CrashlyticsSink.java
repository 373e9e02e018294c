/*
 * Reports exceptions to Crashlytics. It sets isService, so Log hands it only items sent with
 * sendToService, and it also skips items without an exception. Before each report it pushes every
 * shared custom key, recording the "username" key as the user email, and it stores the item's
 * message under "message".
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Map;

import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class CrashlyticsSink extends LogSink
{

    public CrashlyticsSink()
    {
		this.isService = true;
    }
    
    @Override
    public void LogItem(LogItem item, ArrayList<TagCollector> globalTags)
    {
		try
		{
			if(item == null || !logLevel.IsLogable(item.level) || item.exception == null)
			{
				return;
			}
			else
			{
				// The keys are re-sent on every report, so changes made through
				// LogSink.AddCustomKey apply to the next exception.
				for(Map.Entry<String, String> key : customKeys.entrySet())
				{
					if(key.getKey().equals("username"))
					{
						Crashlytics.setUserEmail(key.getValue());
					}
					else
					{
						Crashlytics.setString(key.getKey(), key.getValue());
					}
				}
				
				if(item.message != null)
					Crashlytics.setString("message", item.message);
				Crashlytics.logException(item.exception);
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
