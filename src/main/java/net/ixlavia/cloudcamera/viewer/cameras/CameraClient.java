/*
 * Keeps a client connected to a camera server through XmlSync and walks a startup state machine,
 * OFFLINE, ONLINE, SUBSCRIPTIONVERIFIED, SETTINGSRETRIEVED, COMPLETE, on a worker thread. Run
 * waits until the device is valid, registers payload classes and RPC callbacks, then starts the
 * worker, which starts XmlSync and loops in ClientThread. Connection, billing, camera-list and
 * live-view events on other threads only lower the state and wake the loop through
 * syncObject.notify, so the loop redoes every step from that point. Once COMPLETE, the loop
 * re-sends the live view request every 20 seconds and pushes changed settings after a 5 second
 * debounce. Init must run first so status changes reach a receiver.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.billing.BillingUpdateCallback;
import net.ixlavia.cloudcamera.shared.billing.Sku;
import net.ixlavia.cloudcamera.shared.billing.Subscription;
import net.ixlavia.cloudcamera.shared.billing.SubscriptionResponse;
import net.ixlavia.cloudcamera.shared.preferences.DeviceCredentials;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectCallback;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;
import net.ixlavia.cloudcamera.viewer.events.EventRPC;
import net.ixlavia.cloudcamera.viewer.images.ImageRPC;
import net.ixlavia.cloudcamera.camera.shared.CommonRPC;

public class CameraClient implements ConnectCallback, XmlCallBackClass, BillingUpdateCallback {
	/**
	 * Static and shared by all instances; while null, UpdateCameraStatus skips callbacks but still
	 * reports success.
	 */
	private static CameraUpdateReceiver updateCallback = null;

    /**
     * Holds the thread started by the latest Run call.
     */
    static Thread camWorker = null;
    /**
     * Static, so one authentication flag covers every instance; XCAuthenticated sets it and each
     * ConnectChange clears it.
     */
    private static boolean authenticated = false;

    private XmlSync xmlSync;

    // The following items are controlled by syncObject
    public ArrayList<CamInfo> camList = new ArrayList<>();
    /**
     * Starts true so the first pass queries camera status; ClientThread clears it only just before
     * that query.
     */
    boolean cameraListModified = true;
    /**
     * Wakeup monitor for the worker: notify cuts its one second wait (or Run's five second wait)
     * short.
     */
    private Object syncObject = new Object();
	private boolean shutdown = false;

    /**
     * DecreaseStateTo compares the numeric values, so a new state needs a value that fits this
     * order.
     */
    private enum StartupState {
        OFFLINE(0),
        ONLINE(1),
        SUBSCRIPTIONVERIFIED(2),
        SETTINGSRETRIEVED(3),
        COMPLETE(4);

        private final int value;
        StartupState(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }
    }
    String server = null;
    StartupState clientState = StartupState.OFFLINE;
    long lastSettingsUpdate = 0;
    /**
     * Set by SettingsChange and compared with lastSettingsUpdate to decide when changed settings
     * are sent.
     */
    long settingsChangeTime = 0;
    /**
     * Guarded by liveViewLockObject, like the two live view fields below.
     */
    long lastLiveViewRequest = 0;
    private Object liveViewLockObject = new Object();
    /**
     * -1 means no camera is selected for live view.
     */
    long liveViewCamera = -1;
    /**
     * True while the wanted live view has not yet been sent; starting true makes the first
     * SETTINGSRETRIEVED pass send it, which with -1 means a ClearLiveViewCamera call.
     */
    boolean liveViewUpdated = true;

    private boolean connected = false;


    public CameraClient(ArrayList<CamInfo> cams) {
        camList = cams;
        clientState = StartupState.OFFLINE;
        cameraListModified = true;
    }


    /**
     * Dropping to OFFLINE makes the worker re-verify the subscription and re-query status for the
     * new list.
     */
    public void SetCamList(ArrayList<CamInfo> cams){
        synchronized (syncObject) {
            camList = cams;
            DecreaseStateTo(StartupState.OFFLINE);
            cameraListModified = true;
            syncObject.notify();
        }
    }

	/**
	 * Static setup that gives the same receiver to CameraRPC and stores it for status callbacks.
	 */
	public static void Init(CameraUpdateReceiver camUpdateCallback, Context appContext) {
		updateCallback = camUpdateCallback;
        ImageRPC.Init();
		CameraRPC.Init(camUpdateCallback);
	}

    /**
     * Each camera's own dump lines get one extra tab under the CameraList header.
     */
    public ArrayList<String> dumpInfo() {
		ArrayList<String> stringMsgs = new ArrayList<>();
        stringMsgs.add("Shutdown:" + this.shutdown + "\n");
        stringMsgs.add("Authenticated:" + this.authenticated + "\n");
        stringMsgs.add("Connected:" + this.connected + "\n");
        stringMsgs.add("ClientState:" + this.clientState.name() + "\n");
        if (this.camWorker == null) {
            stringMsgs.add("camWorker is null\n");
        } else {
            stringMsgs.add("camWorker Alive:" + Utility.ThreadRunning(this.camWorker) + "\n");
        }
		if (this.camList == null) {
            stringMsgs.add("CameraList\n");
			stringMsgs.add("	CamList is null");
		} else {
            stringMsgs.add("CameraList\n");
            for(int j = 0; j < this.camList.size(); j++) {
                CamInfo ci = this.camList.get(j);
                ArrayList<String> settingsDump = ci.dumpInfo();
                for (String line:settingsDump) {
                    stringMsgs.add("	" + line);
                }
            }
        }

		return stringMsgs;
    }

	/**
	 * Wakes the worker so it sees the flag without waiting out its full second; the same notify
	 * also ends Run's device wait.
	 */
	public void Shutdown() {
        shutdown = true;
		if (xmlSync != null) {
			xmlSync.Shutdown();
		}

        synchronized (syncObject) {
            syncObject.notify();
        }
	}

    /**
     * Blocks the caller until the stored device is valid, checking every 5 seconds, and returns
     * without starting anything if Shutdown is called first.
     */
    public void Run(Context context, final String server) {
		this.server = server;
        this.shutdown = false;

		BillingHelper.Init(context);
        BillingHelper.AddCallback(this);

		while(!StoredPreferences.IsDeviceValid()) {
            synchronized(syncObject) {
                    if (!shutdown) {
						try {
                        syncObject.wait(5000);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
            if (shutdown) {
                return;
            }
        }
        this.server = server;

        // All payload classes and callbacks are registered before Start, so they are in place for
        // the first connection.
        xmlSync = new XmlSync(StoredPreferences.GetDeviceID());
        xmlSync.RegisterConnectCallback(this);
        DeviceCredentials.Register();
        CamStatus.Register();
        xmlSync.RegisterCustomReceiver((byte)4, new ImageRPC());
        xmlSync.RegisterCallback(this);
        xmlSync.RegisterCallback(new EventRPC());
        xmlSync.RegisterCallback(new CameraRPC());
        xmlSync.RegisterCallback(new CommonRPC());
		xmlSync.RegisterCallback(new ImageRPC());


        camWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                // ClientThread starts only after Start returns, on the same worker thread.
                xmlSync.Start(server, 804, "Cam Client XmlSync " + server);
                ClientThread();
            }
        });

        camWorker.start();
    }

    public static void PurchaseProduct(Activity currentActivity, Sku sku) {
        BillingHelper.PurchaseProduct(currentActivity, sku);
    }

    /**
     * Keeps camList order; with requireSettingsPermission a camera whose permission is below
     * CONTROL is left out, so three cameras with one view-only camera give two IDs.
     */
    private Long[] BuildCamArray(boolean requireSettingsPermission) {
        ArrayList<Long> camsArrayList = new ArrayList<>();
        for(int i = 0; i < camList.size(); i++) {
            if (requireSettingsPermission) {
                CamInfo camInfo = camList.get(i);
                if (camInfo.CanChangeSettings()) {
                    camsArrayList.add(camList.get(i).deviceID);
                }
            } else {
                camsArrayList.add(camList.get(i).deviceID);
            }
        }
        Long[] cams = new Long[camsArrayList.size()];
        for (int i = 0; i < cams.length; i++) {
            cams[i] = camsArrayList.get(i);
        }
        return cams;
    }

    /**
     * A reply counts only when it holds exactly one status per queried camera; asking about 3
     * cameras and getting 2 back returns false, so the state stays at SUBSCRIPTIONVERIFIED and the
     * query repeats on a later pass.
     */
    private boolean UpdateCameraStatus() {
        boolean updated = false;
        Long[] queryCams = BuildCamArray(false);

        CamStatus[] status = CameraRPC.GetCameraStatus(xmlSync, queryCams);
        if (status != null) {
            if (status.length == queryCams.length) {
                if (updateCallback != null) {
                    for(int i = 0; i < status.length; i++) {
                        if (status[i].online) {
                            this.updateCallback.CameraConnect(status[i].deviceID);
                        } else {
                            this.updateCallback.CameraDisconnect(status[i].deviceID);
                        }
                        // Settings are forwarded only when the reply both flags them and carries
                        // them.
                        if (status[i].hasSettings && status[i].settings != null) {
                            this.updateCallback.CameraSettingsChange(status[i].deviceID, status[i].settings);
                        }
                    }
                }
                updated = true;
            }
        }

        return updated;
    }

    /**
     * After a cancellation the state falls back to ONLINE, so the subscription is verified again
     * before the steps after it repeat.
     */
    @Override
    public boolean DoSubCancel(Subscription sub) {
        boolean cancelled = false;
        if (BillingHelper.CancelIfActive(xmlSync, sub)) {
            synchronized(liveViewLockObject) {
                DecreaseStateTo(StartupState.ONLINE);
            }
            synchronized (syncObject) {
                syncObject.notify();
            }
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Returns true only when the billing helper is ready and has checked purchases, and either no
     * subscription is held or the server answers OK. A helper that is not ready costs a 100 ms
     * sleep and false. INVALID, EXPIRED and any other status clear the stored subscription and
     * return false. A null response returns false and clears nothing, so the next pass asks again.
     */
    private boolean VerifySubscription() {
        boolean verified = false;
        if (!BillingHelper.IsHelperReady()) {
            // Helper needed but not ready so wait
            Utility.Sleep (100);
        } else {
            if (!BillingHelper.SubscriptionChecked()) {
                return false;
            } else {
                Subscription subscription = BillingHelper.GetSubscription();
                if (subscription == null) {
                    verified = true;
                } else {
                    SubscriptionResponse response = BillingHelper.VerifyAtServer(xmlSync, subscription);
                    if (response != null) {
                        switch (response.status) {
                            case INVALID:
                                CamLogger.Error("Subscription verification return invalid with sub " + subscription.GetName());
								BillingHelper.ClearSubscription();
                                break;
                            case EXPIRED:
                                CamLogger.Error("Subscription verification return expired with sub " + subscription.GetName());
								BillingHelper.ClearSubscription();
                                break;
                            case OK:
                                CamLogger.Info("Subscription verified with sub " + subscription.GetName());
                                verified = true;
                                break;
                            default:
                                CamLogger.Error("Subscription verification failed with sub " + subscription.GetName());
								BillingHelper.ClearSubscription();
                                break;
                        }
                    }
                }
            }
        }
        return verified;
    }

    /**
     * Any billing change sends the state back to ONLINE for re-verification.
     */
    @Override
    public void BillingUpdate() {
        synchronized(liveViewLockObject) {
            DecreaseStateTo(StartupState.ONLINE);
        }
        synchronized (syncObject) {
            syncObject.notify();
        }
    }

	public boolean ReadyForCommands() {
		return connected && authenticated;
	}

    /**
     * The time is taken before the RPC, so a change made while the call runs counts as newer and
     * is sent again. If the call fails, lastSettingsUpdate stays put and ClientThread retries
     * after the 5 second gap. With no flagged cameras the time still advances, which stops further
     * attempts for that change.
     */
    private void SendChangedCameraSettings() {
        ArrayList<CameraSettings> settings = new ArrayList<>();
        ArrayList<Long> camIDs = new ArrayList<>();
        long settingsTime = Utility.GetUWTime();
        for(CamInfo info:camList) {
            if (info.settingsChanged) {
                camIDs.add(info.deviceID);
                settings.add(info.settings);
            }
        }
        if (settings.size() > 0) {
            if (CameraRPC.SetCameraSettings(xmlSync, camIDs.toArray(new Long[0]), settings.toArray(new CameraSettings[0]))) {
                lastSettingsUpdate = settingsTime;
            }
        } else {
            lastSettingsUpdate = settingsTime;
        }
    }


    /**
     * Only ever lowers the state: from COMPLETE(4) a request for SETTINGSRETRIEVED(3) gives 3,
     * while from ONLINE(1) the same request keeps 1, so the earlier steps still run first.
     */
    void DecreaseStateTo(StartupState state) {
        if (clientState.GetValue() > state.GetValue()) {
            clientState = state;
        }

        if (shutdown) {
            CamLogger.Error("Set cam state on shutdown thread");
        }
    }


    /**
     * Static, so it sets the flag shared by every instance.
     */
    public static boolean XCAuthenticated() {
        CamLogger.Info("Camera client authenticated");
        authenticated = true;
        return true;
    }

    public void ClientThread() {
        Thread.currentThread().setName("Cam Client for " + server);
        while(!shutdown) {
            try {
                boolean skipSleep = false;

                // A changed camera list pulls the state back so the status query runs again.
                if (cameraListModified) {
                    DecreaseStateTo(StartupState.SUBSCRIPTIONVERIFIED);
                }

                // Every state advance needs a live, authenticated connection; otherwise the state
                // falls to OFFLINE below.
                if (connected && authenticated) {
                    switch (clientState) {
                        case OFFLINE:
                            if (connected) {
                                clientState = StartupState.ONLINE;
                                skipSleep = true;
                            }
                            break;
                        case ONLINE:
                            if (VerifySubscription()) {
                                clientState = StartupState.SUBSCRIPTIONVERIFIED;
                                skipSleep = true;
                            }
                            break;
                        case SUBSCRIPTIONVERIFIED:
                            // Cleared before the query, so a list change made during the query
                            // sets it again and forces another pass.
                            cameraListModified = false;
                            if(UpdateCameraStatus()) {
                                clientState = StartupState.SETTINGSRETRIEVED;
                                skipSleep = true;
                            }
                            break;
                        case SETTINGSRETRIEVED:
                            // Now check to see if updates are needed
                            boolean needUpdate;
                            long liveViewCam;
                            // The pending request is taken and cleared under the lock; with
                            // nothing pending the state goes straight to COMPLETE.
                            synchronized (liveViewLockObject) {
                                needUpdate = liveViewUpdated;
                                liveViewCam = liveViewCamera;
                                liveViewUpdated = false;
                                if (!needUpdate) {
                                    clientState = StartupState.COMPLETE;
                                }
                            }
                            if (needUpdate) {
                                if (liveViewCam != -1) {
                                    // After a successful send, COMPLETE is set only if no new
                                    // request arrived meanwhile; otherwise the next pass sends the
                                    // newer one.
                                    if (CameraRPC.RequestLiveView(xmlSync, liveViewCam)) {
                                        synchronized (liveViewLockObject) {
                                            lastLiveViewRequest = Utility.GetUWTime();
                                            if (!liveViewUpdated) {
                                                clientState = StartupState.COMPLETE;
                                            }
                                        }
                                    } else {
                                        // A failed request is marked pending again so the next
                                        // pass retries it.
                                        synchronized (liveViewLockObject) {
                                            liveViewUpdated = true;
                                        }
                                    }
                                } else {
                                    if (CameraRPC.ClearLiveViewCamera(xmlSync)) {
                                        synchronized (liveViewLockObject) {
                                            if (!liveViewUpdated) {
                                                clientState = StartupState.COMPLETE;
                                            }
                                        }
                                    } else {
                                        synchronized (liveViewLockObject) {
                                            liveViewUpdated = true;
                                        }
                                    }

                                }
                            }

                            break;
                        case COMPLETE:
                            synchronized (liveViewLockObject) {
                                if (liveViewCamera != -1) {
                                    // With a camera selected, a request older than 20000 goes back
                                    // to SETTINGSRETRIEVED and re-sends it; with none selected,
                                    // COMPLETE stays idle.
                                    if (Utility.GetUWTime() - lastLiveViewRequest > 20000) {
                                        // Three times per minute
                                        clientState = StartupState.SETTINGSRETRIEVED;
                                        lastLiveViewRequest = Utility.GetUWTime();
                                        liveViewUpdated = true;
                                    }
                                }
                            }
                            break;
                        default:
                            CamLogger.Error("Unknown state in cam client");

                    }
                } else {
                    this.clientState = StartupState.OFFLINE;

                }
                if (this.clientState == StartupState.COMPLETE) {
                    long currentTime = Utility.GetUWTime();
                    // Sends when a change is newer than the last send, is not later than now, and
                    // more than 5000 has passed since the last send; with lastSettingsUpdate 1000
                    // and a change at 3000, the send happens on the first pass after 6000.
                    if (((currentTime > settingsChangeTime) && (this.lastSettingsUpdate < settingsChangeTime)) && (currentTime - this.lastSettingsUpdate > 5000)) {
                        this.SendChangedCameraSettings();
                    }
                }

                // After a state advance the loop runs again at once; otherwise it waits up to one
                // second or until notified.
                if (!skipSleep) {
                    synchronized (syncObject) {
                        try {
                            syncObject.wait(1000);
                        } catch (InterruptedException e) {
                            CamLogger.Error(e, true);
                        }
                    }
                }
            } catch(Exception e) {
                // Errors are logged and the loop keeps running until shutdown.
                CamLogger.Error(e, true);
            }
        }
        Thread.currentThread().setName("Shutting down client " + server);
        return;
    }

    public XmlSync GetXmlSync() {
        return xmlSync;
    }

    /**
     * Only a different camera lowers the state; picking the same camera while COMPLETE just marks
     * it pending, and it goes out at the next 20 second refresh.
     */
    public void SetLiveViewCamera(long deviceID) {
        synchronized(liveViewLockObject) {
            if (liveViewCamera != deviceID) {
                liveViewCamera = deviceID;
                DecreaseStateTo(StartupState.SETTINGSRETRIEVED);
            }
            liveViewUpdated = true;
        }
        synchronized (syncObject) {
            syncObject.notify();
        }
    }

    /**
     * Nothing changes when no camera is selected, but the worker is still woken.
     */
    public void ClearLiveViewCamera() {
        synchronized(liveViewLockObject) {
            if (liveViewCamera != -1) {
                liveViewCamera = -1;
                DecreaseStateTo(StartupState.SETTINGSRETRIEVED);
                liveViewUpdated = true;
            }
        }
        synchronized (syncObject) {
            syncObject.notify();
        }
    }

    /**
     * Returns true for the first camera with a matching ID after flagging it and stamping the
     * change time; returns false when no camera matches, and nothing is sent.
     */
    public boolean SettingsChange(Long deviceID) {
        boolean found = true;
        for(CamInfo info:camList) {
            if (info.deviceID.equals(deviceID)) {
                info.settingsChanged = true;
                settingsChangeTime = Utility.GetUWTime();
                synchronized (syncObject) {
                    syncObject.notify();
                }
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * The RPC runs on its own thread so the caller does not block; true means only that the thread
     * started, not that the event was triggered.
     */
    public boolean TriggerCameraEvent(final Long camID) {
        boolean started = false;
        if (connected && authenticated) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraRPC.TriggerEvent(xmlSync, camID);
                }
            });
            t.start();
            started = true;
        }
        return started;
    }

    /**
     * Any connection change clears authentication, so no command runs until the server
     * authenticates again. On connect the state drops to OFFLINE and startup reruns; on disconnect
     * ClientThread resets the state itself.
     */
    @Override
    public void ConnectChange(boolean connected) {
        this.connected = connected;
        authenticated = false;

        if (connected) {
            CamLogger.Info("Camera client connected to " + server);
            DecreaseStateTo(StartupState.OFFLINE);
            synchronized(syncObject) {
                syncObject.notify();
            }
        } else {
            CamLogger.Info("Camera client disconnected from " + server);
            synchronized(syncObject) {
                syncObject.notify();
            }
        }
    }
}
