/*
 * Holds the process-wide lists of sinks and global tag collectors, and fans each item out to every
 * sink in registration order. Sinks marked as services receive only items flagged sendToService,
 * and each sink is handed the collector list to read from. An exception from one sink or collector
 * is swallowed so the others still run.
 */
package net.ixlavia.cloudcamera.shared.logging;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Log
{
	
	static ArrayList<LogSink> sinks = new ArrayList<>();
	static ArrayList<TagCollector> tagSources = new ArrayList<>();
	static public void AddSink(LogSink sink)
	{
		sinks.add(sink);
	}
	
	static public void ClearSinks()
	{
		// Each sink is stopped before the list is emptied, so a sink with a worker thread, such as
		// FileSink, ends it.
		for(int i = 0; i < sinks.size(); i++)
		{
			try
			{
				sinks.get(i).StartStop(false);
			}
			catch(Exception e) {}
		}
		
		sinks.clear();
	}
	
	static public void AddInfoSource(TagCollector adder)
	{
		tagSources.add(adder);
	}
	
	JsonObject tags = new JsonObject();
	public void AddTag(String tag, String value)
	{
		tags.addProperty(tag, value);
	}
	
	/**
	 * Places this instance's tags under "global", beside one object per registered collector keyed
	 * by the collector's name.
	 */
	JsonObject CollectInfo()
	{
		JsonObject collectedTags = new JsonObject();
		collectedTags.add("global", tags);
		
		for(int i = 0; i < tagSources.size(); i++)
		{
			try
			{
				TagCollector tc = tagSources.get(i);
				collectedTags.add(tc.name, tc.GetTags());
			}
			catch(Exception ex) {}
		}
		
		return collectedTags;
	}
	
	static public void LogItem(LogItem item)
	{
		for(int i = 0; i < sinks.size(); i++)
		{
			try
			{
				LogSink ls = sinks.get(i);
				if(!ls.isService || item.sendToService)
				{
					ls.LogItem(item, tagSources);
				}
			}
			catch(Exception e) {}
		}
	}
}
