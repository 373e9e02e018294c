/*
 * Static front end over a named Logger, plus a background watcher for the system ANR trace file.
 * ReloadSettings must run first: until it creates the logger, each Info, Warn or Error call throws
 * internally and only prints a stack trace. ReloadSettings also rebuilds the Log sinks from the
 * stored debug options. StartAnrThread, guarded by a flag, starts a loop that calls CollectAnr
 * once a second and logs any trace it returns as an error.
 */
package net.ixlavia.cloudcamera.shared;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.logging.DebugOptions;
import net.ixlavia.cloudcamera.shared.logging.Log;
import net.ixlavia.cloudcamera.shared.logging.LogLevel;
import net.ixlavia.cloudcamera.shared.logging.Logger;
import net.ixlavia.cloudcamera.shared.logging.sinks.ConsoleSink;
import net.ixlavia.cloudcamera.shared.logging.sinks.CrashlyticsSink;
import net.ixlavia.cloudcamera.shared.logging.sinks.FileSink;
import net.ixlavia.cloudcamera.shared.logging.sinks.TCPSink;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;

public class CamLogger {
	private static final String anrFile = "/data/anr/traces.txt";

	private static Logger logger = null;
	private static DebugOptions options = null;
	private static boolean anrStarted = false;

	/**
	 * Sinks are rebuilt only when GetDebugOptions returns a different object, since the check
	 * compares references, so getting the same object back keeps the current sinks. The console
	 * sink is limited to ERROR level, and the file and TCP sinks are added only when the options
	 * enable them.
	 */
	public static void ReloadSettings(Context context) {
		if (logger == null) {
			logger = new Logger("CloudCam");
		}

		StoredPreferences.Init(context);
		DebugOptions newOptions = StoredPreferences.GetDebugOptions();
		if (newOptions != options) {
			options = newOptions;
			Log.ClearSinks();

			Log.AddSink(new ConsoleSink(LogLevel.ERROR, false, false));

			Log.AddSink(new CrashlyticsSink());

			if (options.fileEnabled) {
				Log.AddSink(new FileSink(FileSink.GetLogFilePrefix(context, true, "logFile"), ".txt", 100000, 100, false));
			}
			if (options.tcpEnabled) {
				Log.AddSink(new TCPSink(options.host, options.port));
			}
		}
	}

	/**
	 * Modification time of the trace file last examined. It is -1 until loaded from
	 * StoredPreferences, and is stored again whenever it changes, so a trace is not re-reported
	 * after a restart.
	 */
	private static long lastMod = -1;

	public static void StartAnrThread() {
		if (!anrStarted) {
			anrStarted = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("Anr collector");
					while (true) {
						String anr = CollectAnr();
						if (anr != null) {
							Error(anr);
						}
						Utility.Sleep(1000);
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Returns the trace text only when the file is newer than lastMod and contains the app's
	 * command-line stamp somewhere after its first character; otherwise it returns null. The
	 * stored time advances even for traces without the stamp, so each file version is checked
	 * once. A read failure leaves lastMod unchanged, so the next poll retries the file.
	 */
	public static String CollectAnr() {
		StringBuilder text = new StringBuilder();
		FileReader fr = null;
		BufferedReader br = null;

		if (lastMod == -1) {
			lastMod = StoredPreferences.GetLastAnrMod();
		}

		long lastModFile = -1;
		try {
			File file = new File(anrFile);
			if (!file.exists()) {
				return null;
			}
			lastModFile = file.lastModified();
			if (lastModFile > lastMod) {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			Error("Failed reading anr file\n");
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
					/* ensure close happens */
			}
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (Exception e) {
					/* ensure close happens */
			}
		}

		if (lastMod != lastModFile) {
			StoredPreferences.SetLastAnrMod(lastModFile);
			lastMod = lastModFile;
		}

		String appStamp = "Cmd line: net.ixlavia.cloudcamera";
		String s = text.toString();
		if (s.indexOf(appStamp) <= 0) {
			return null;
		}
		return s;
	}

	public static void Info(String message) {
		try {
			logger.Info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Error(String message) {
		try {
			logger.Error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Warn(String message) {
		try {
			logger.Warn(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Error(Exception ex, boolean storeInCrash) {
		try {
			logger.Error(ex, storeInCrash);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Error(Exception ex, String message, boolean storeInCrash) {
		try {
			logger.Error(ex, message, storeInCrash);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs one Info entry for each string Utility returns.
	 */
	public static void DumpAllStacks() {
		try {
			ArrayList<String> stringStacks = Utility.LogAllStackTraces();
			for (String str : stringStacks) {
				logger.Info(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Camera list info is logged before billing info, and an exception in either stops the rest.
	 */
	public static void GetDebugInfo() {
		try {
			ArrayList<String> stringStacks = CameraListManager.GetDebugInfo();
			for (String str : stringStacks) {
				logger.Info(str);
			}

			ArrayList<String> stringBillingInfo = BillingHelper.dumpInfo();
			for (String str : stringBillingInfo) {
				logger.Info(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
