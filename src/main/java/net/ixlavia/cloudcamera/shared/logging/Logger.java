/*
 * The per-source front end that callers hold. All the Info, Warn and Error overloads funnel into
 * one private method. It wraps the arguments in a LogItem stamped with this logger and hands it to
 * Log.LogItem, which dispatches to every registered sink on the caller's thread. A logger also
 * keeps its own tags and tag collectors, which CollectInfo gathers into one JSON object.
 */
package net.ixlavia.cloudcamera.shared.logging;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Logger
{
	String source = "Default";
	
	public Logger(Class<?> clazz)
	{
		// getCanonicalName gives the fully qualified name, such as a.b.C, and gives null for
		// anonymous or local classes.
		source = clazz.getCanonicalName();
	}
	
	public Logger(String source)
	{
		this.source = source;
	}
	
	GsonBuilder gBuilder = new GsonBuilder();
	
	public String GetName()
	{
		return this.source;
	}
	
	ArrayList<TagCollector> tagSources = new ArrayList<>();
	public void AddInfoSource(TagCollector adder)
	{
		tagSources.add(adder);
	}
	
	JsonObject tags = new JsonObject();
	public void AddTag(String tag, String value)
	{
		tags.addProperty(tag, value);
	}
	
	/**
	 * The result holds this logger's tags under "local" plus one entry per collector, keyed by its
	 * name. A collector that throws is skipped, and a later collector with the same name replaces
	 * an earlier one.
	 */
	JsonObject CollectInfo()
	{
		JsonObject collectedTags = new JsonObject();
		collectedTags.add("local", tags);
		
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
	/**
	 * The short overloads pass null for the missing parts, and false for sendToService where they
	 * take no flag, so service sinks never get those items.
	 */
	public void Info(String message)
	{
		Info(message, (Exception)null, null, false);
	}
	
	public void Info(Exception exception, boolean sendToService)
	{
		Info((String)null, exception, null, sendToService);
	}
	
	public void Info(String message, Object object)
	{
		Info(message, (Exception)null, object, false);
	}
	
	public void Info(String message, Exception exception, Object object, boolean sendToService)
	{
		LogItem(LogLevel.INFO, message, exception, object, sendToService);
	}
	
	public void Warn(String message)
	{
		Warn(message, (Exception)null, null, false);
	}
	
	public void Warn(Exception exception, boolean sendToService)
	{
		Warn((String)null, exception, null, sendToService);
	}
	
	public void Warn(String message, Object object)
	{
		Warn(message, (Exception)null, object, false);
	}
	
	public void Warn(String message, Exception exception, Object object, boolean sendToService)
	{
		LogItem(LogLevel.WARN, message, exception, object, sendToService);
	}
	
	public void Error(String message)
	{
		Error(message, (Exception)null, null, false);
	}
	
	public void Error(Exception exception, boolean sendToService)
	{
		Error((String)null, exception, null, sendToService);
	}
	
	/**
	 * Same as the four-argument form, with the exception first and no object.
	 */
	public void Error(Exception exception, String message, boolean sendToService)
	{
		Error(message, exception, null, sendToService);
	}
	
	/**
	 * Unlike the matching Info and Warn overloads, this one lets the caller choose sendToService.
	 */
	public void Error(String message, Object object, boolean sendToService)
	{
		Error(message, (Exception)null, object, sendToService);
	}
	
	public void Error(String message, Exception exception, Object object, boolean sendToService)
	{
		LogItem(LogLevel.ERROR, message, exception, object, sendToService);
	}
	
	/**
	 * The item's time and formatted timestamp are fixed here, when the call is made, not when a
	 * sink writes the item.
	 */
	private void LogItem(LogLevel level, String message, Exception exception, Object object, boolean sendToService)
	{
		Log.LogItem(new LogItem(this, level, message, exception, object, sendToService));
	}
}
