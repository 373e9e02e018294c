/*
 * Keeps the device's GCM push registration current with both Google and the app server, turns
 * incoming message extras into camera, event, share-link and debug updates, and posts system
 * notifications for camera events. CheckMessagingRegistration either requests a new GCM ID or
 * hands an existing one to RegisterID. RegisterID's background thread retries until the server
 * accepts the ID, then calls MessagesLost so camera data is resynced. UnRegisterID runs the
 * matching removal loop on the server. Work that touches data is bracketed by
 * ViewerBackgroundService.ManualResume and ManualPause, and threadLock with two running flags
 * makes a second register or unregister call return while one is already running.
 */
package net.ixlavia.cloudcamera.viewer.shared;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMRegistrar;

import java.util.LinkedList;
import java.util.UUID;

import net.ixlavia.cloudcamera.GoogleLoginActivity;
import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.logging.DebugOptions;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.ViewerBackgroundService;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraDBManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareDBManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

public class NotificationHandler {
    /**
     * Values of the Type extra; InterpretMessage compares them with equals, so matching is
     * case-sensitive.
     */
    static final String GCM_MSG_TYPE_CAM = "Cam";
    static final String GCM_MSG_TYPE_EVENT = "Event";
    static final String GCM_MSG_TYPE_LINK = "Link";
    static final String GCM_MSG_TYPE_DEBUG = "Debug";

    /**
     * Values of the Op extra; Add and Del apply to Cam, Event and Link messages, while Change and
     * Command are handled only for Debug messages.
     */
    static final String GCM_MSG_OP_ADD = "Add";
    static final String GCM_MSG_OP_CHANGE = "Change";
    static final String GCM_MSG_OP_DELETE = "Del";
    static final String GCM_MSG_OP_COMMAND = "Command";

    /**
     * Bundle keys read from incoming intents; CamID must be a decimal string for Long.parseLong
     * and EventID a UUID string for UUID.fromString.
     */
    static final String GCM_EXTRA_TYPE = "Type";
    static final String GCM_EXTRA_OP = "Op";
    static final String GCM_EXTRA_CAMID = "CamID";
    static final String GCM_EXTRA_DATA = "Data";
    static final String GCM_EXTRA_EVENTID = "EventID";
    static final String GCM_EXTRA_LINKOWNER = "LinkOwner";
    static final String GCM_EXTRA_LINKVIEWER = "LinkViewer";
    /**
     * Guards only the check-and-set of the two flags below, so two callers can't both see false
     * and each start a thread; each thread clears its flag in a finally block when it ends.
     */
    static Object threadLock = new Object();
    static boolean unregisterRunning = false;
    static boolean registerRunning = false;

    /**
     * Posts a notification for a camera event and returns true, or returns false without posting
     * when the event's device ID has no camera in the local database; tapping it opens
     * EventCamSwipeActivity on its events tab with the event ID passed as a string extra.
     */
    public static boolean NotifyEvent(Context context, CamEvent event) {
        CamInfo info = CameraDBManager.GetCamera(event.deviceID);
        if (info != null) {
            Intent intent = new Intent(context, EventCamSwipeActivity.class);
            intent.putExtra("tab", "events");
            intent.putExtra("eventid", event.eventID.toString());
            // SINGLE_TOP with CLEAR_TOP reuses an EventCamSwipeActivity already in the task
            // instead of stacking a second copy, so the new extras reach that instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            LinkedList<NotifyAction> actions = new LinkedList<NotifyAction>();
            actions.add(new NotifyAction(R.drawable.logo, "View"));
            Bitmap bm = null;
            // A thumbnail that is absent or fails to decode falls through to the app logo below,
            // so the notification still gets a large icon.
            if (event.hasThumbnail) {
                bm = event.GetThumbAsBitmap();
                // Scaled to a fixed 128 by 128 without filtering, so a 320 by 240 thumbnail is
                // stretched to a square.
                if (bm != null)
                    bm = Bitmap.createScaledBitmap(bm, 128, 128, false);
            }
            if (bm == null)
                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
            return NotifyApp(context, intent, "20:20 Event at " + info.name, "Occured at " + Utility.GetLocalTimeDateString(event.triggerTime, context),
                             R.drawable.logo, actions, bm);
        }
        return false;
    }

    /**
     * Chooses one of three outcomes: request a fresh GCM ID when none is stored or the stored one
     * is stale, send a current ID to the server through RegisterID when the server flag is not
     * set, or only log when both are in place. StoredPreferences is initialized first because its
     * stored time and version are read next.
     */
    public static void CheckMessagingRegistration(Context context) {
        final String REGISTRATION_SENDER_ID = "YOUR_GCM_SENDER_ID";
        String regId = GCMRegistrar.getRegistrationId(context);
        StoredPreferences.Init(context);
        long regTime = StoredPreferences.GetGcmIDTime();
        String gcmVersionString = StoredPreferences.GetGcmIDVersion();
        String ourVersion = Utility.GetVersionName(context);
        if (!regId.equals("")) {
            // Re-register after a week, when never stored, or after an app version change
            boolean reRegister = false;
            // 604800000 is 7 × 24 × 60 × 60 × 1000, a week in milliseconds; a stored time of 0,
            // which UnRegisterID writes, makes this test true once the current time passes
            // 604800000.
            if (604800000 + regTime < Utility.GetUWTime())
                reRegister = true;
            else if (regTime == -1)
                reRegister = true;
            else if (!gcmVersionString.equals(ourVersion))
                reRegister = true;

            // Returning skips the server branch below, so the stale ID is never sent to the app
            // server.
            if (reRegister) {
                GCMRegistrar.register(context, REGISTRATION_SENDER_ID);
                return;
            }
        }
        if (regId.equals("")) {
            GCMRegistrar.register(context, REGISTRATION_SENDER_ID);
        } else {
            // GCMRegistrar's own flag records whether the server has this ID; RegisterID sets it
            // on success and UnRegisterID clears it.
            if (!GCMRegistrar.isRegisteredOnServer(context))
                RegisterID(context, regId);
            else
                System.out.println("Device is registered on server");
        }

    }

    /**
     * Builds and shows an auto-cancelling notification with default sound, vibration and lights,
     * and always returns true. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one
     * PendingIntent with its extras replaced, and notify ID 0 makes each new notification replace
     * the previous one, so only the latest event is shown.
     */
    private static boolean NotifyApp(Context context, Intent intent, String title, String message, int icon, LinkedList<NotifyAction> actions,
                                     Bitmap bm) {
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title).setContentText(message).setSmallIcon(icon).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setLargeIcon(bm);
        builder.setContentIntent(pIntent);
        Notification noti = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, noti);
        return true;
    }


    /**
     * Marks every stored camera as not synced and tells CameraListManager that updates were lost.
     * Settings is initialized only if it has no context yet, and the background service is resumed
     * for the database work and paused afterwards.
     */
    public static void MessagesLost(Context context) {
        // Notify all that data may have been lost
        if (!Settings.Ready()) {
            Settings.Init(context);
        }
        ViewerBackgroundService.ManualResume(context);
        CameraDBManager.Init(context);
        CameraDBManager.MarkAllAsNotSynced();
        new CameraListManager().UpdatesLost();
        ViewerBackgroundService.ManualPause(context);
    }

    /**
     * Starts a background thread that asks the app server to drop this device's messaging ID,
     * retrying every 5000 ms after a failed response until one succeeds; returns at once if an
     * unregister thread is already running.
     */
    public static void UnRegisterID(final Context context) {
        synchronized (threadLock) {
            if (unregisterRunning)
                return;
            unregisterRunning = true;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        ViewerBackgroundService.ManualResume(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                    while (true) {
                        try {
                            Object cancelObject = new Object();
                            WebResponse response =
                                    WebClient.UnRegisterMessagingID(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(),
                                                                    StoredPreferences.GetDeviceID(), cancelObject);
                            // A null response and a response with success false both count as
                            // failure; it is logged and the request repeats after 5000 ms.
                            if (response == null || !response.success) {
                                CamLogger.Error("Device unregistration on server failed with " + response);
                                Utility.Sleep(5000);
                                continue;
                            } else {
                                // A stored time of 0 passes the week test in
                                // CheckMessagingRegistration, so any remaining ID is treated as
                                // stale; clearing the server flag lets RegisterID send an ID again
                                // later.
                                StoredPreferences.SetGcmIDTime(0, "");
                                GCMRegistrar.setRegisteredOnServer(context, false);
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            continue;
                        }
                    }
                    // Reached only after a successful unregister; a failed resume above returns
                    // before any request is sent.
                    try {
                        ViewerBackgroundService.ManualPause(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                } finally {
                    unregisterRunning = false;
                }
            }
        });
        t.start();
    }

    /**
     * Starts a background thread that sends registrationId to the app server for the stored user
     * and device, retrying until the server accepts it. A call made while a register thread is
     * running returns at once and its registrationId is dropped.
     */
    public static void RegisterID(final Context context, final String registrationId) {

        synchronized (threadLock) {
            if (registerRunning) {
                return;
            }
            registerRunning = true;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        ViewerBackgroundService.ManualResume(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                    while (true) {
                        try {
                            // Polls once per second with no other way out of this wait, so the
                            // thread stays here until both the device and the user name are valid.
                            if (!StoredPreferences.IsDeviceValid() || !StoredPreferences.CheckUserName()) {
                                // Don't bother trying to register until both account and device are set up
                                Utility.Sleep(1000);
                                continue;
                            }
                            Object cancelObject = new Object();
                            WebResponse response =
                                    WebClient.RegisterMessagingID(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(),
                                                                  StoredPreferences.GetDeviceID(), registrationId, cancelObject);
                            if (response == null || !response.success) {
                                // Only a non-null error response goes to
                                // AccountController.HandleErrorResponse, together with the static
                                // login activity reference; a null response is only logged before
                                // the retry.
                                if (response != null)
                                    AccountController.HandleErrorResponse(null, GoogleLoginActivity.loginActivity, response);
                                CamLogger.Error("Device registration on server failed with " + response);
                                Utility.Sleep(5000);
                                continue;
                            } else {
                                // Saving the current time and app version resets both staleness
                                // tests in CheckMessagingRegistration, and setting the server flag
                                // stops it from calling RegisterID again.
                                StoredPreferences.SetGcmIDTime(Utility.GetUWTime(), Utility.GetVersionName(context));
                                GCMRegistrar.setRegisteredOnServer(context, true);
                                CamLogger.Info("Device registered for messaging");
                                // After success, MessagesLost marks cameras as not synced so their
                                // data is reloaded rather than relying on messages that may have
                                // been missed before this point.
                                MessagesLost(context);
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            continue;
                        }
                    }
                    try {
                        ViewerBackgroundService.ManualPause(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                } finally {
                    registerRunning = false;
                }
            }
        });
        t.start();
    }

    /**
     * Dispatches one incoming message by its Type and Op extras. Cam messages reload the camera
     * list or delete one camera, Event and Link messages add from the Data extra or delete by IDs,
     * and Debug messages change logging options or run a diagnostic command. All four database
     * managers are initialized and the background service is resumed before dispatch; unknown
     * types or ops are only logged as errors.
     */
    public static void InterpretMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String msgType = bundle.getString(GCM_EXTRA_TYPE);
        String msgOp = bundle.getString(GCM_EXTRA_OP);

        // Initialize database managers
        CameraDBManager.Init(context);
        EventDBManager.Init(context);
        ShareDBManager.Init(context);
        ImageDBManager.Init(context);
        ViewerBackgroundService.ManualResume(context);
        if (msgType.equals(GCM_MSG_TYPE_CAM)) {
            if (msgOp.equals(GCM_MSG_OP_ADD)) {
                // Refresh camera list
                CameraListManager.Start(context);
                CameraListManager.ReloadAllData(false, context);
                CamLogger.Info("Message: New cameras added refreshing list");
            } else if (msgOp.equals(GCM_MSG_OP_DELETE)) {
                try {
                    // Parse failures and errors from CameraDelete are caught and logged, so a
                    // malformed message still reaches the final ManualPause.
                    Long camid = Long.parseLong(bundle.getString(GCM_EXTRA_CAMID));

                    // Logged in hex, so a CamID of 255 appears as 0xff.
                    CamLogger.Info("Message: Delete camera 0x" + Long.toHexString(camid));
                    new CameraListManager().CameraDelete(camid);
                } catch (Exception ex) {
                    CamLogger.Error(ex, true);
                }
            } else {
                CamLogger.Error("Unknown message op received from gcm");
            }
        } else if (msgType.equals(GCM_MSG_TYPE_EVENT)) {
            if (msgOp.equals(GCM_MSG_OP_ADD)) {
                String msgData = bundle.getString(GCM_EXTRA_DATA);
                // Parse data to event and add to db
                EventSync.AddGcmEvent(msgData, context);
            } else if (msgOp.equals(GCM_MSG_OP_DELETE)) {
                try {
                    Long camid = Long.parseLong(bundle.getString(GCM_EXTRA_CAMID));
                    // A missing CamID makes Long.parseLong throw NumberFormatException and a
                    // malformed EventID makes UUID.fromString throw IllegalArgumentException; both
                    // land in the catch below.
                    UUID eventID = UUID.fromString(bundle.getString(GCM_EXTRA_EVENTID));
                    CamLogger.Info("Message: Delete event for camid 0x" + Long.toHexString(camid));
                    // Delete
                    EventSync.DeleteEventLocal(camid, eventID);
                } catch (Exception ex) {
                    CamLogger.Error(ex, true);
                }
            } else {
                CamLogger.Error("Unknown message op received from gcm");
            }
        } else if (msgType.equals(GCM_MSG_TYPE_LINK)) {
            if (msgOp.equals(GCM_MSG_OP_ADD)) {
                // Add
                String msgData = bundle.getString(GCM_EXTRA_DATA);
                ShareListManager.GcmAddLink(msgData, context);
            } else if (msgOp.equals(GCM_MSG_OP_DELETE)) {
                try {
                    String owner = bundle.getString(GCM_EXTRA_LINKOWNER);
                    String viewer = bundle.getString(GCM_EXTRA_LINKVIEWER);
                    // Delete
                    ShareListManager.GcmDeleteLink(owner, viewer, context);
                } catch (Exception ex) {
                    // Logging is wrapped once more so an exception thrown while logging doesn't
                    // escape this branch.
                    try {
                        CamLogger.Error(ex, true);
                    } catch (Exception ex2) {
                        CamLogger.Error(ex2, true);
                    }
                }
            } else {
                CamLogger.Error("Unknown message op received from gcm");
            }
        } else if (msgType.equals(GCM_MSG_TYPE_DEBUG)) {
            if (msgOp.equals(GCM_MSG_OP_CHANGE)) {
                try {
                    String msgData = bundle.getString(GCM_EXTRA_DATA);
                    // Options are parsed from JSON in Data and stored before ReloadSettings, so
                    // the reload reads the new values.
                    DebugOptions options = DebugOptions.FromJson(msgData);
                    StoredPreferences.SetDebugOptions(options);
                    CamLogger.ReloadSettings(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (msgOp.equals(GCM_MSG_OP_COMMAND)) {
                try {
                    String msgData = bundle.getString(GCM_EXTRA_DATA);
                    // Only dumpstack and debugInfo are recognized; other command text is ignored
                    // without logging, and a missing Data extra throws on equals and is printed by
                    // the catch.
                    if (msgData.equals("dumpstack")) {
                        CamLogger.DumpAllStacks();
                    } else if (msgData.equals("debugInfo")) {
                        CamLogger.GetDebugInfo();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                CamLogger.Error("Unknown message op received from gcm");
            }
        } else {
            CamLogger.Error("Unknown message type received from gcm");
        }
        ViewerBackgroundService.ManualPause(context);
    }
}
