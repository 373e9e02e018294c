/*
 * Orders log levels by a number and gives each level a display name and a matching
 * java.util.logging Level for file output.
 */
package net.ixlavia.cloudcamera.shared.logging;

import java.util.logging.Level;

public enum LogLevel
{
	NEVER(10, "NEVER", Level.OFF),
	ASSERT(7, "ASSERT", Level.WARNING),
	ERROR(6, "ERROR", Level.SEVERE),
	WARN(5, "WARN", Level.WARNING),
	INFO(4, "INFO", Level.INFO),
	DEBUG(3, "DEBUG", Level.FINER),
	VERBOSE(2, "VERBOSE", Level.FINEST),
	ALWAYS(0, "ALWAYS", Level.ALL),
	;
	
	
	private final int level; 
	private final String name;
	private final Level javaLevel;
	LogLevel(int level, String name, Level javaLevel)
	{
		this.level = level;
		this.name = name;
		this.javaLevel = javaLevel;
	}

	@Override
	public String toString()
	{
		
		return name;
	}
	
	/**
	 * True when this level's number is at least minLevel's: ERROR (6) against WARN (5) is true,
	 * and INFO (4) against WARN is false. Sinks call it on their own level, passing the item's
	 * level.
	 */
	public boolean IsLogable(LogLevel minLevel)
	{
		return level >= minLevel.level;
	}
	
	
	public int GetPriority()
	{
		return level;
	}
	
	public Level GetJavaLevel()
	{
		return javaLevel;
	}
}
