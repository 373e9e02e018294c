/*
 * Runs the device's link to the settings server: Run waits until a device server and device are
 * stored, wires one XmlSync connection to the RPC handlers, then starts a worker thread. The
 * worker downloads this device's settings once the connection is both up and authenticated, then
 * keeps polling. Connection and authentication state live in static fields shared by the callbacks
 * and the worker, and every change is passed to the receiver set with SetConnectNotifyReceiver as
 * a single connected-and-authenticated flag. Shutdown stops the connection and wakes the worker
 * through syncObject until the thread has ended.
 */
package net.ixlavia.cloudcamera.camera.settings;

import net.ixlavia.cloudcamera.camera.shared.CommonRPC;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectCallback;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

public class SettingsClient implements XmlCallBackClass, ConnectCallback, SettingsListener {

    static XmlSync xmlSync = null;
    static Thread worker = null;
    /**
     * Shared monitor: Run and MainThread wait on it, and Shutdown notifies it so those waits end
     * early.
     */
    static Object syncObject = new Object();
    private static boolean shutdown = true;
    /**
     * Set once a download succeeds and not reset on reconnect, so a reconnect does not trigger a
     * second download.
     */
    static boolean mySettingsReceived = false;
    private static boolean connected = false, authenticated = false;
    private static ConnectCallback connectCallback = null;
    private static SettingsClient connectReceiver = null;

    public static void Shutdown() {
        shutdown = true;
        if (xmlSync != null)
            xmlSync.Shutdown();

        // MainThread can be in a 3000 ms wait that does not check shutdown first, so it is
        // notified every 200 ms until the thread has finished.
        while (Utility.ThreadRunning(worker)) {
            synchronized (syncObject) {
                syncObject.notify();
            }
            Utility.Sleep(200);
        }
    }

    public static void Run() {
        shutdown = false;
        // Polls every 100 ms until both stored values are valid, and returns without connecting if
        // Shutdown is called meanwhile.
        while (!StoredPreferences.IsDeviceServerValid() || !StoredPreferences.IsDeviceValid()) {
            synchronized (syncObject) {
                if (!shutdown) {
                    try {
                        syncObject.wait(100);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
            if (shutdown) return;
        }
        xmlSync = new XmlSync(StoredPreferences.GetDeviceID());
        xmlSync.RegisterCallback(new CommonRPC());
        xmlSync.RegisterCallback(new SettingsClient());
        SettingsRPC.Init(xmlSync);
        SettingsRPC.AddListener(new SettingsClient());
        // Only the current connection's instance reports connection changes.
        connectReceiver = new SettingsClient();
        xmlSync.RegisterConnectCallback(connectReceiver);
        // Start must come after every callback is registered so that each handler is in place once
        // the connection runs.
        xmlSync.Start(StoredPreferences.GetDeviceServer(), 803, "Settings XmlSync");
        worker = new Thread(new Runnable() {
            public void run() {
                SettingsClient.MainThread();
            }
        });
        worker.start();
    }

    private static void MainThread() {
        Thread.currentThread().setName("Settings Client");
        while (!shutdown) {
            try {
                // Retries on each pass, about once a second, until DownloadMySettings returns
                // true.
                if (connected && authenticated && !mySettingsReceived)
                    mySettingsReceived = SettingsRPC.DownloadMySettings(xmlSync);

                // With settings held, the extra 3000 ms wait plus the 1000 ms wait below gives a
                // pass roughly every 4 seconds.
                if (mySettingsReceived && SettingsRPC.SettingsValid()) {
                    synchronized (syncObject) {
                        try {
                            syncObject.wait(3000);
                        } catch (InterruptedException e) {
                            CamLogger.Error(e, true);
                        }
                    }
                }

                synchronized (syncObject) {
                    if (!shutdown) {
                        try {
                            syncObject.wait(1000);
                        } catch (InterruptedException e) {
                            CamLogger.Error(e, true);
                        }
                    }
                }
            } catch (Exception e) {
                CamLogger.Error(e, true);
            }
        }
    }

    @Override
    public void ConnectChange(boolean nowConnected) {
        // A change that a connection shut down by an earlier start reports late is not this one's.
        if (this != connectReceiver) return;
        connected = nowConnected;
        // Any connection change drops authentication, so the receiver sees false on connect and
        // true only after SettingsAuthenticated.
        authenticated = false;
        if (connected)
            CamLogger.Info("Settings server connected.");
        else {
            authenticated = false;
            CamLogger.Info("Settings server disconnected.");
        }
        if (connectCallback != null)
            connectCallback.ConnectChange((connected && authenticated));
    }

    public static boolean IsConnected() {
        return (connected && authenticated);
    }

    public static void SetConnectNotifyReceiver(ConnectCallback newConnectCallback) {
        connectCallback = newConnectCallback;
    }

    @Override
    public void SettingsUpdated() {

    }

    @Override
    public void SettingsAuthenticated() {
        // Reports true only if the connection is still up at this moment.
        authenticated = true;
        if (connectCallback != null)
            connectCallback.ConnectChange((connected && authenticated));
    }

    @Override
    public void RequestEvent(long viewerID) {

    }
}
