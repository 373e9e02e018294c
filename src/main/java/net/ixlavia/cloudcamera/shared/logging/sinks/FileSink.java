/*
 * Writes log items to rotating files through a java.util.logging logger without blocking the
 * caller. LogItem only appends the item to a list under syncObject, and a worker thread takes
 * items from the head of that list and writes them. The constructor builds the file handler and
 * starts the worker, so a sink is live once constructed; StartStop(false) sets the shutdown flag
 * and waits for the worker to end. The static helpers choose a log directory on external storage
 * when it is mounted writable, and in internal storage otherwise.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;

public class FileSink extends LogSink
{
	
	private Logger logger = null;
	private FileHandler fh = null;
	private ConsoleHandler ch = null;
	
	public FileSink(String filenameHeader, String filenameFooter, int maxBytes, int maxFiles, boolean printSource)
	{
		logger = Logger.getAnonymousLogger();
		
		try
		{
			// The %g in the pattern is replaced by the generation number, so with maxFiles 3 the
			// handler rotates across header0footer, header1footer and header2footer, each limited
			// by maxBytes. The final true appends to an existing file instead of truncating it.
			fh = new FileHandler(filenameHeader + "%g" + filenameFooter, maxBytes, maxFiles, true);
			fh.setFormatter(new CustomFormatter());

			ch = new ConsoleHandler();
			ch.setLevel(Level.OFF); // Console output is disabled

			// Dropping the logger's existing handlers and its parent handlers leaves the file
			// handler as this anonymous logger's only working output.
			for(Handler aHandler : logger.getHandlers())
			{
				logger.removeHandler(aHandler);
			}

			logger.setUseParentHandlers(false);
			logger.addHandler(fh);
			logger.addHandler(ch);
			// Level ALL lets every item that passed the sink's own check reach the handler; each
			// item's Java level comes from LogLevel.GetJavaLevel.
			logger.setLevel(Level.ALL);

			logger.setUseParentHandlers(false);
		}
		catch(IOException e)
		{
			// On an I/O failure the sink still configures and starts its worker; fh stays null and
			// is never attached.
			logger.warning("Failed to initialize logger handler.");
		}
		
		Configure(printSource);
		StartStop(true);
	}
	
	/**
	 * Picks external app storage only when the state is MEDIA_MOUNTED and the lookup does not
	 * throw. A read-only state, any other state or a failed lookup falls through to internal
	 * files, and the result is null if that lookup also throws.
	 */
	private static String BuildLogDirectory(Context context)
	{
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	
		String logDir = null;
		if(mExternalStorageAvailable && mExternalStorageWriteable)
		{
			try
			{
				logDir = context.getExternalFilesDir(null).getAbsolutePath() + File.separator  + "logs ";
				return logDir;
			}
			catch(Exception ex)
			{
				System.err.println("Error getting external dir");
				ex.printStackTrace();
			}
		}

		// Fall back to internal storage
		try
		{
			logDir = context.getFilesDir().getAbsolutePath() + File.separator + "logs ";
		}
		catch(Exception ex)
		{
			System.err.println("Error getting internal dir");
			ex.printStackTrace();
		}
		
		return logDir;
	}
	
	public static String GetLogDirectory(Context context, boolean createDir)
	{
		String logDir = BuildLogDirectory(context);
		// The directory is created only on request, and never for a null result.
		if(createDir && logDir!=null)
		{
			File myDir = new File(logDir);
			myDir.mkdirs();
		}

		return logDir;
	}
	
	public static String GetLogFilePrefix(Context context, boolean createDir, String filePrefix)
	{
		String logDir = BuildLogDirectory(context);
		
		if(logDir != null)
		{
			if(createDir)
			{
				File myDir = new File(logDir);
				myDir.mkdirs();
			}

			// For directory D and prefix app, the result is D + separator + app; a null directory
			// is returned as null, without the prefix.
			logDir += File.separator + filePrefix;
		}
		
		return logDir;
	}
	
	private boolean printSource = true;
	public void Configure(boolean printSource)
	{
		this.printSource = printSource;
	}

	/**
	 * Each start launches a new worker thread. Stop sets the flag, then wakes syncObject and
	 * sleeps 200 ms in a loop until Utility.ThreadRunning reports the worker ended.
	 */
	@Override
	public void StartStop(boolean start)
	{
		if(start)
		{
			shutdown = false;
			logWorker = new Thread(new Runnable(){
				public void run()
				{
					WriterThread();
				}
			});

			logWorker.start();
		}
		else
		{
			// The worker checks this flag only at the top of its loop, so items still in the list
			// when it is set are not written.
			shutdown = true;

			while(Utility.ThreadRunning(logWorker))
			{
				synchronized(syncObject)
				{
					syncObject.notify();
				}
				
				Utility.Sleep(200);
			}
		}
	}
	Object syncObject = new Object();
	Thread logWorker = null;
	boolean shutdown = false;
	ArrayList<LogItem> items = new ArrayList<>();
	/**
	 * Items come off the head of the list under the lock, so lines are written in arrival order.
	 * Formatting and writing happen outside the lock, so LogItem callers are not held up. An empty
	 * list costs a 100 ms sleep.
	 */
	private void WriterThread()
	{
		Thread.currentThread().setName("Log File Writer");
		
		while(!shutdown)
		{
			try
			{
				LogItem item = null;
				synchronized(syncObject)
				{
					if(items.size() > 0)
						item = items.remove(0);
				}

				if(item != null)
				{
					String formattedLine = 
						item.GetUTCDateTimeString() + "| "
						+ (printSource ? (item.source.GetName() + "| ") : "");

					if(item.message != null)
					{
						// CustomFormatter adds no line end, so the message gets its own newline
						// here.
						logger.log(item.level.GetJavaLevel(), formattedLine + item.message + "\n");
					}
					if(item.exception != null)
					{
						logger.log(item.level.GetJavaLevel(), formattedLine + item.GetStringTrace() );
					}
				}
				else
				{
					Utility.Sleep(100);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
				// After an exception the worker pauses one second and goes on with the next item.
				Utility.Sleep(1000);
			}
		}
	}
	
	@Override
	public void LogItem(LogItem item, ArrayList<TagCollector> globalSources)
	{
		try
		{
			// Items with neither a message nor an exception are dropped, since the worker would
			// write nothing for them.
			if(item == null || !logLevel.IsLogable(item.level) || (item.message == null && item.exception == null))
			{
				return;
			}
			else
			{
				synchronized(syncObject)
				{
					items.add(item);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
}
