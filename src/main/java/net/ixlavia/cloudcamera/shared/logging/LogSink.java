/*
 * Base for log outputs. Log calls StartStop and LogItem on each sink. Each sink filters by its own
 * logLevel, which starts as NEVER.
 */
package net.ixlavia.cloudcamera.shared.logging;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class LogSink
{
	abstract public void StartStop(boolean start);
	abstract public void LogItem(LogItem item, ArrayList<TagCollector> globalSources);
	
	protected LogLevel logLevel = LogLevel.NEVER;
	
	public void SetLogLevel(LogLevel level)
	{
		this.logLevel = level;
	}
	
	
	/**
	 * Shared by every sink; adding an existing key replaces its value.
	 */
	static protected HashMap<String, String> customKeys = new HashMap<>();
	static public void AddCustomKey(String key, String value)
	{
		customKeys.remove(key);
		customKeys.put(key, value);
	}
	
	static public void RemoveCustomKey(String key)
	{
		customKeys.remove(key);
	}
	
	public boolean isService = false;
	public boolean addTags = false;
	public boolean addGlobalTags = false;
}
