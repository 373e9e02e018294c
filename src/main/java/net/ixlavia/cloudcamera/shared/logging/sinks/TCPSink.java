/*
 * Sends log entries that pass the level filter to a configured host and port over TCP from a
 * background thread. LogItem turns each entry into a LogMessage and appends it to a list capped at
 * maxMessages, dropping the oldest. SenderThread takes messages from the front of that list under
 * syncObject and writes each one as JSON bytes to the socket. Configure sets a flag that makes the
 * sender drop its connection and reconnect with the new host and port. StartStop(true) gives a new
 * thread a random id, and the thread keeps running only while activeThread still equals that id.
 */
package net.ixlavia.cloudcamera.shared.logging.sinks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.logging.LogItem;
import net.ixlavia.cloudcamera.shared.logging.LogSink;
import net.ixlavia.cloudcamera.shared.logging.TagCollector;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;

public class TCPSink extends LogSink {
    /**
     * Queue cap: when LogItem adds a 101st message, the oldest is removed, so at most 100 wait.
     */
    static final int maxMessages = 100;
    static Thread logWorker = null;
    static Random randomGenerator = new Random();
    /**
     * Only fields marked with the Expose annotation are serialized into the JSON that is sent.
     */
    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    ArrayList<LogMessage> items;
    private String logHost = null;
    private int logPort = 0;
    private Object syncObject = new Object();
    /**
     * Id of the sender thread that is allowed to run; a sender whose id no longer matches leaves
     * its loops.
     */
    private int activeThread = 0;
    /**
     * Configure sets this flag and the sender clears it at each connect attempt; while it is true,
     * the send loop exits and the socket is reopened.
     */
    private boolean configChanged = false;


    public TCPSink(String logHost, int logPort) {
        items = new ArrayList<LogMessage>();
        Configure(logHost, logPort);
        StartStop(true);

    }


    public void Configure(String logHost, int logPort) {
        this.logHost = logHost;
        this.logPort = logPort;
        configChanged = true;
    }


    @Override
    public void StartStop(boolean start) {
        if (start) {
            // A fresh id makes any earlier sender see a mismatch and leave its loop.
            activeThread = randomGenerator.nextInt(1000000);
            logWorker = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The id is read from the field when the new thread starts running.
                            SenderThread(activeThread);
                        }
                    });
            logWorker.start();
        } else {
            // The running sender's id check now fails, so it finishes its current pass and exits.
            activeThread = 0;
            synchronized (syncObject) {
                syncObject.notify();
            }
        }
    }


    /**
     * True only for a socket that exists, is not closed and has connected at some point.
     */
    boolean isConnected(Socket socket) {
        if (socket == null)
            return false;
        try {
            if (socket.isClosed() || !socket.isConnected())
                return false;

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    private void SenderThread(int activeThread) {
        Socket s = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        Thread.currentThread().setName("TCP Log Sync");

        while (this.activeThread == activeThread) {
            // The flag is cleared before connecting, so a Configure call made after this point
            // forces one more reconnect.
            configChanged = false;
            try {
                // A connection is attempted only when a host is set and the port is nonzero.
                if (logHost != null && logPort != 0) {
                    s = new Socket(logHost, logPort);
                    os = new DataOutputStream(s.getOutputStream());
                    is = new DataInputStream(s.getInputStream());
                }
            } catch (Exception e) {
                System.out.println(e);
                s = null;
                // After a failed connect, the sender waits 3 seconds before the outer loop tries
                // again.
                Utility.Sleep(3000);
            }
            if (s != null) {
                while (this.activeThread == activeThread && !configChanged && isConnected(s)) {
                    LogMessage message = null;
                    try {
                        // The oldest message is taken under the same lock that LogItem uses to
                        // append.
                        synchronized (syncObject) {
                            if (items.size() > 0)
                                message = items.remove(0);
                        }
                        if (message != null) {
                            String jsonMessageString = TCPSink.gson.toJson(message);
                            // Messages are written back to back as UTF-8 JSON, with no separator
                            // or length prefix between them.
                            os.write(jsonMessageString.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utility.Sleep(1000);
                        // Any send error drops the message already taken, pauses 1 second, and
                        // leaves the loop so the socket is closed and reopened.
                        break;
                    }
                }
                Utility.Sleep(100);
                try {
                    os.close();
                    is.close();
                    s.close();
                } catch (Exception e) {
                    System.out.println(e);
                    os = null;
                    is = null;
                    s = null;
                }

            }
        }
    }


    @Override
    public void LogItem(LogItem item, ArrayList<TagCollector> collectors) {
        // Null items and items below this sink's log level are ignored.
        if (item == null || !logLevel.IsLogable(item.level))
            return;
        LogMessage msg = new LogMessage();
        msg.time = item.time;
        msg.deviD = StoredPreferences.GetDeviceID();
        msg.name = item.source.GetName();
        msg.Tag = item.level.toString();
        if (item.message != null)
            msg.message = item.message;
        // When both are set, the exception's trace replaces the text message.
        if (item.exception != null)
            msg.message = item.GetStringTrace();

        // Items with neither a message nor an exception are not queued.
        if (item.exception != null || item.message != null)
            synchronized (syncObject) {
                items.add(msg);
                // Example: with 100 queued, this add makes 101, and the entry at index 0 is
                // dropped.
                if (items.size() > maxMessages) {
                    items.remove(0);
                }
            }
    }
}
