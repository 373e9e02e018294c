/*
 * Keeps the local event and image databases in step with the cameras through one background worker
 * thread, driven by wait/notify on a shared monitor. Each pass pulls changed events per camera,
 * fetches event image lists and thumbnails, pushes user deletions and viewed flags to the server,
 * and only then requests image and thumbnail downloads, whose data arrives later through
 * NotifyImageDownloaded. All state is static and shared between the worker, the short-lived RPC
 * threads it spawns and callers such as the UI and push-message handling. Those callers change
 * flags in the databases and call WakeUp so the worker acts on them. Start must run first, because
 * it initialises the databases, stores the context and client finder, and launches the worker.
 */
package net.ixlavia.cloudcamera.viewer.events;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectManager;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraClient;
import net.ixlavia.cloudcamera.viewer.cameras.CameraDBManager;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.images.ImageRPC;
import net.ixlavia.cloudcamera.viewer.shared.CameraClientFinder;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;

public class EventSync
{
    /**
     * Maximum number of full image IDs sent in one DownloadImages request.
     */
    final static int IMAGE_DOWNLOAD_MAX_IMAGES = 5;
    /**
     * Maximum number of thumbnail IDs sent in one DownloadThumbs request.
     */
    final static int THUMB_DOWNLOAD_MAX_IMAGES = 40;
    /**
     * SyncCameraEvents passes this value minus one, which is 1, to GetNewestEvents, so it only
     * checks whether any stored event exists for the camera.
     */
    final static int MIN_SYNC_POINTS_EVENTS = 2;
    /**
     * Maximum number of events per camera whose image lists are fetched in one SyncEventImages
     * call.
     */
    final static int MAX_SYNC_WITH_IMAGES_EVENTS = 30;
    final static int MAX_SYNC_EVENT_THUMBNAILS = 5;
    /**
     * Page size for EventRPC.GetEventsChangedAfter.
     */
    final static int MAX_SYNC_POINTS = 50;
    /**
     * How long a full-image batch may go without progress before a new batch is requested,
     * measured against differences of Utility.GetUWTime().
     */
    final static long IMAGE_DOWNLOAD_WAIT_TIME = 10000;
    final static long THUMB_DOWNLOAD_WAIT_TIME = 5000;
    /**
     * Upper bound on flagged-viewed events sent to the servers in one ViewFlaggedEvents run.
     */
    private static final int MAX_VIEWED_EVENTS = 50;
    /**
     * Set by Start, and the worker idles until it is non-null; GetConnectedClient returns null
     * while it is unset.
     */
    static CameraClientFinder clientFinder = null;
    /**
     * Start checks this thread so that a second worker is not launched while one is still running.
     */
    static Thread syncWorker = null;
    /**
     * Monitor for the worker's sleep, which notify() ends early, and lock for the request-tracking
     * fields that the RPC threads and NotifyImageDownloaded update.
     */
    static Object syncObject = new Object();
    /**
     * Held by the worker for the whole run of sync steps; DeleteAllEvents takes it, so a full wipe
     * never interleaves with a pass.
     */
    static Object syncRunningObject = new Object();
    static EventChangeCallback callback = null;
    static Context context = null;
    /**
     * Starts true so that the first Start launches the worker; the main loop exits once it is set
     * again.
     */
    public static boolean shutdown = true;
    /**
     * While true, the worker keeps re-waiting in 500 ms slices and runs no sync steps.
     */
    private static boolean pausedForLiveView = false;
    /**
     * IDs of the full images in the current batch that have not arrived yet; DownloadImages
     * replaces the whole list and NotifyImageDownloaded removes entries as data arrives.
     */
    private static ArrayList<UUID> requestedImages = new ArrayList<UUID>();
    /**
     * Size of the outstanding list at the last observed progress; it starts at -1, so no size
     * compares lower until a request has succeeded.
     */
    private static long lastImageRequestQuantity = -1;
    private static long lastImageRequest = -1;
    private static long lastThumbRequest = -1;
    private static long lastThumbRequestQuantity = -1;
    private static ArrayList<UUID> requestedThumbs = new ArrayList<UUID>();
    /**
     * Offset into the flagged-for-deletion events, so that one event that keeps failing does not
     * block the ones behind it.
     */
    private static int deletedEventSkip = 0;
    /**
     * Time of the last mark-read batch; -1 lets the first ViewFlaggedEvents call through at once.
     */
    private static long lastReadCommand = -1;

    /**
     * Result of each sync step: MOREWORK makes the worker come back after 500 ms, and FINSIHED
     * means the step found nothing to do.
     */
    private enum STATE
    {
        MOREWORK,
        FINSIHED,
        FAIL
    }

    /**
     * ResetDownloadMarkers runs on every call, even when the worker is already running, so each
     * Start re-pulls camera changes and drops pending user-deleted and user-viewed flags.
     */
    public static void Start(Context c, CameraClientFinder cf)
    {
        EventDBManager.Init(c);
        ImageDBManager.Init(c);
        CameraDBManager.Init(c);
        context = c;
        clientFinder = cf;
        ResetDownloadMarkers();
        synchronized (syncObject)
        {
            // A new worker is created only when the shutdown flag is set and the previous thread
            // has ended; shutdown is cleared before the thread starts, so the new thread does not
            // exit immediately.
            if (shutdown && !Utility.ThreadRunning(syncWorker))
            {
                shutdown = false;
                syncWorker = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SyncWorker();
                    }
                });
                syncWorker.start();
            }
        }
    }

    /**
     * The flag is only checked at the top of the main loop, so a pass already running completes;
     * the notify wakes the worker if it is sleeping between passes.
     */
    public static void Shutdown()
    {
        synchronized (syncObject)
        {
            shutdown = true;
            syncObject.notify();
        }
    }

    /**
     * Marking every camera not synced makes SyncCameraEvents page through each camera again from
     * its stored lastSync time.
     */
    private static void ResetDownloadMarkers()
    {
        CameraDBManager.MarkAllAsNotSynced();
        EventDBManager.ClearAllUserDeleted();
        EventDBManager.ClearAllUserViewed();
    }

    public static void SetEventCallback(EventChangeCallback cb)
    {
        callback = cb;
    }

    /**
     * Ends the worker's current sleep so that the next pass starts at once; it has no effect on a
     * pass that is already running.
     */
    public static void WakeUp()
    {
        synchronized (syncObject)
        {
            syncObject.notify();
        }
    }

    /**
     * Written without locking; the worker reads the flag in its wait loop after each wait returns.
     */
    public static void SetPauseForLiveView(boolean pause)
    {
        pausedForLiveView = pause;
    }

    /**
     * Body of the worker thread: it loads the certificate before any RPC, waits for a client
     * finder, and then repeats sync passes until shutdown.
     */
    static void SyncWorker()
    {
        Thread.currentThread().setName("Event synchronizer");
        ConnectManager.LoadCert();
        STATE cecStat, iecStat, ietStat, deStat, dtStat, veStat;
        while (!shutdown && clientFinder == null)
        {
            synchronized (syncObject)
            {
                try
                {
                    syncObject.wait(500);
                }
                catch (InterruptedException e)
                {
                    CamLogger.Error(e, true);
                }
            }
        }
        // Sleep after a pass: any step returning MOREWORK gives 500 ms; all six returning FINSIHED
        // runs DownloadImages, giving 10000 ms if it also finishes and 500 ms otherwise; any other
        // mix keeps the 1000 ms default.
        while (!shutdown)
        {
            try
            {
                long sleepTime = 1000;
                synchronized (syncRunningObject)
                {
                    cecStat = SyncCameraEvents();
                    iecStat = SyncEventImages();
                    ietStat = SyncEventThumbnails();
                    deStat = DeleteFlaggedEvents();
                    dtStat = DownloadThumbs();
                    veStat = ViewFlaggedEvents();
                    // DownloadImages is reached only when none of the six steps has pending work,
                    // so event and thumbnail syncing always take priority over full image
                    // downloads.
                    if (!cecStat.equals(STATE.MOREWORK) && !iecStat.equals(STATE.MOREWORK) && !ietStat.equals(STATE.MOREWORK) && !deStat.equals(STATE.MOREWORK) && !dtStat.equals(STATE.MOREWORK) && !veStat.equals(STATE.MOREWORK))
                    {
                        if (cecStat.equals(STATE.FINSIHED) && iecStat.equals(STATE.FINSIHED) && ietStat.equals(STATE.FINSIHED) && deStat.equals(STATE.FINSIHED) && dtStat.equals(STATE.FINSIHED) && veStat.equals(STATE.FINSIHED))
                        {
                            deStat = DownloadImages();
                            if (deStat.equals(STATE.FINSIHED))
                            {
                                sleepTime = 10000L;
                            }
                            else
                            {
                                sleepTime = 500;
                            }
                        }
                    }
                    else
                    {
                        sleepTime = 500;
                    }
                }
                synchronized (syncObject)
                {
                    // A single wait normally ends the loop because sleepTime is zeroed afterwards;
                    // while paused, the loop keeps waiting 500 ms at a time, and a notify only
                    // shortens the current slice.
                    while (sleepTime > 0 || pausedForLiveView)
                    {
                        if (pausedForLiveView)
                        {
                            sleepTime = 500;
                        }
                        try
                        {
                            syncObject.wait(sleepTime);
                            sleepTime = 0;
                        }
                        catch (InterruptedException e)
                        {
                            CamLogger.Error(e, true);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                CamLogger.Error(e, true);
            }
        }
    }

    /**
     * Polls once a second, first until the finder returns a client and then until that client is
     * ReadyForCommands, with both phases sharing one counter. With maxWait 20000 this gives at
     * most 21 checks over about 21 seconds in total; null means the camera was unreachable or not
     * ready in time.
     */
    private static CameraClient GetConnectedClient(long camID, long maxWait)
    {
        CameraClient ret = null;
        long wait = 0;
        if (clientFinder != null)
        {
            do
            {
                ret = clientFinder.FindClient(camID);
                if (ret != null)
                {
                    do
                    {
                        if (ret.ReadyForCommands())
                        {
                            return ret;
                        }
                        Utility.Sleep(1000);
                        wait += 1000;
                    } while (wait <= maxWait);
                    return null;
                }
                Utility.Sleep(1000);
                wait += 1000;
            } while (wait <= maxWait);
        }
        return null;
    }

    /**
     * Groups events by camera, drops cameras not found in CameraDBManager, and then folds groups
     * whose cameras share a server string into the first such group. Example: events from A and B
     * on server S and from C on server T give two holders, A with the events of both A and B, and
     * C. The kept holder's deviceID and camInfo belong to the first camera seen.
     */
    private static ArrayList<EventDeviceHolder> SortEventsByServer(ArrayList<CamEvent> events)
    {
        boolean found;
        ArrayList<EventDeviceHolder> sortedEvents = new ArrayList<EventDeviceHolder>();
        for (CamEvent event : events)
        {
            found = false;
            for (EventDeviceHolder eventDeviceHolder : sortedEvents)
            {
                if (eventDeviceHolder.deviceID.equals(event.deviceID))
                {
                    eventDeviceHolder.events.add(event);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                final EventDeviceHolder edh = new EventDeviceHolder();
                edh.deviceID = event.deviceID;
                edh.events = new ArrayList<CamEvent>();
                edh.events.add(event);
                sortedEvents.add(edh);
            }
        }

        // The index advances only when nothing was removed, so the element that shifts into
        // position i is still checked.
        int i = 0;
        while (i < sortedEvents.size())
        {
            EventDeviceHolder edh = sortedEvents.get(i);
            edh.camInfo = CameraDBManager.GetCamera(edh.deviceID);
            if (edh.camInfo == null)
            {
                sortedEvents.remove(i);
            }
            else
            {
                i++;
            }
        }
        for (i = 0; i < sortedEvents.size(); i++)
        {
            EventDeviceHolder edh = sortedEvents.get(i);
            String server = edh.camInfo.server;
            // Scanning only from i + 1 onwards means each server keeps its earliest holder, and
            // later holders are emptied into it and removed.
            int j = i + 1;
            while (j < sortedEvents.size())
            {
                EventDeviceHolder edh2 = sortedEvents.get(j);
                if (edh2.camInfo.server.equals(server))
                {
                    edh.events.addAll(edh2.events);
                    sortedEvents.remove(j);
                }
                else
                {
                    j++;
                }
            }
        }
        return sortedEvents;
    }

    /**
     * Handles one not-yet-synced camera per call; FINSIHED is returned only when no such camera
     * remains, and every other path returns MOREWORK so that the next pass picks up the next
     * camera.
     */
    static STATE SyncCameraEvents()
    {
        CamEvent[] events;
        CamInfo cam;
        synchronized (syncObject)
        {
            cam = CameraDBManager.GetLatestNotSynced();
            if (cam == null)
            {
                return STATE.FINSIHED;
            }
        }
        // For cameras that pass CanChangeSettings, events changed after the stored cursor are
        // paged in, up to MAX_SYNC_POINTS per request.
        if (cam.CanChangeSettings())
        {
            long lastSyncTime = cam.lastSync;
            int noResponseCounter = 0;
            while (!shutdown)
            {
                CameraClient client = GetConnectedClient(cam.deviceID, 20000);
                if (client == null)
                {
                    return STATE.MOREWORK;
                }
                events = EventRPC.GetEventsChangedAfter(client.GetXmlSync(), cam.deviceID, lastSyncTime, (long) MAX_SYNC_POINTS);
                if (events != null)
                {
                    noResponseCounter = 0;
                    for (int i = 0; i < events.length; i++)
                    {
                        // Deleted events are stored as already downloaded so that SyncEventImages
                        // never requests image lists for them.
                        if (events[i].deleted)
                        {
                            events[i].downloaded = true;
                        }
                        else
                        {
                            events[i].downloaded = false;
                        }
                        EventSync.AddEvent(events[i]);
                        if (!events[i].deleted && !events[i].userDeleted)
                        {
                            CamLogger.Info("Got event");
                        }
                        // The cursor only moves forward, to one past the newest lastChange seen.
                        // Example: starting at 1000, a page with changes at 1010 and 1005 leaves
                        // it at 1011, whatever the order of the events.
                        if (events[i].lastChange >= lastSyncTime)
                        {
                            lastSyncTime = events[i].lastChange + 1;
                        }
                    }
                    // An empty page means the camera is caught up: it is marked synced at the
                    // cursor, and MOREWORK brings the worker back for any other cameras.
                    if (events.length == 0)
                    {
                        CameraDBManager.MarkAsSynced(cam.deviceID, lastSyncTime, true);
                        return STATE.MOREWORK;
                    }
                    else
                    {
                        // The cursor is stored after each non-empty page, so an interrupted sync
                        // resumes from the last full page.
                        CameraDBManager.UpdateSyncTime(cam.deviceID, lastSyncTime);
                    }
                }
                else
                {
                    noResponseCounter++;
                    // Gives up after five null responses in a row, with 500 ms between them; the
                    // camera stays unsynced and is tried again on a later pass.
                    if (noResponseCounter >= 5)
                    {
                        return STATE.MOREWORK;
                    }
                    Utility.Sleep(500);
                }
            }
            // Reached only when shutdown is set while paging.
            return STATE.MOREWORK;
        }
        else
        {
            // Cameras that fail CanChangeSettings are marked synced at the current time, and all
            // their locally stored events are removed, with a full UI refresh requested if any
            // existed.
            CameraDBManager.MarkAsSynced(cam.deviceID, Utility.GetUWTime(), true);
            ArrayList<CamEvent> oldEvents = EventDBManager.GetNewestEvents(cam.deviceID, MIN_SYNC_POINTS_EVENTS - 1);
            if (oldEvents.size() > 0)
            {
                EventDBManager.DeleteCamEvents(cam.deviceID);
                if (callback != null)
                {
                    callback.TotalEventRefreshNeeded();
                }
            }
            return STATE.MOREWORK;
        }
    }

    /**
     * Picks the newest event that has no thumbnail to choose a camera, then asks that camera for
     * up to MAX_SYNC_EVENT_THUMBNAILS of its events without thumbnails. AddEvent copies any
     * thumbnail into the stored event.
     */
    private static STATE SyncEventThumbnails()
    {
        CamEvent event = EventDBManager.GetNewestNoThumbnail(0);
        if (event == null)
        {
            return STATE.FINSIHED;
        }
        CameraClient client = GetConnectedClient(event.deviceID, 20000);
        if (client != null)
        {
            ArrayList<CamEvent> eventsList = EventDBManager.GetNewestNoThumbnail(event.deviceID, MAX_SYNC_EVENT_THUMBNAILS);
            UUID[] eventIDs = new UUID[eventsList.size()];
            for (int i = 0; i < eventIDs.length; i++)
            {
                eventIDs[i] = eventsList.get(i).eventID;
            }
            CamEvent[] events = EventRPC.GetEventsWithThumb(client.GetXmlSync(), event.deviceID, eventIDs);
            if (events != null)
            {
                // An empty reply leads to an existence check, and events the server reports as
                // false are marked deleted locally, which takes them out of this query. Null
                // entries, or a null reply, leave the events as they are for the next pass.
                if (events.length == 0)
                {
                    CamLogger.Error("GetEventsWithImages returned empty array, checking events exist");
                    Boolean[] exists = EventRPC.CheckEventsExist(client.GetXmlSync(), event.deviceID, eventIDs);
                    if (exists != null)
                    {
                        for (int i = 0; i < eventIDs.length; i++)
                        {
                            if (exists[i] != null && exists[i].equals(false))
                            {
                                CamLogger.Error("Event " + eventIDs[i] + " does not exist, deleting");
                                DeleteEventLocal(event.deviceID, eventIDs[i]);
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < events.length; i++)
                    {
                        AddEvent(events[i]);
                    }
                }
            }
            // MOREWORK whenever an event without a thumbnail existed, so the worker keeps cycling
            // at 500 ms until none are left.
            return STATE.MOREWORK;
        }
        return STATE.MOREWORK;
    }

    /**
     * Same scheme as SyncEventThumbnails, but for events not yet marked downloaded: each returned
     * event's image IDs are recorded through UpdateEventWithImages, which marks the event
     * downloaded only once it is finished.
     */
    private static STATE SyncEventImages()
    {
        CamEvent event = EventDBManager.GetNewestNotDownloaded();
        if (event == null)
        {
            return STATE.FINSIHED;
        }
        CameraClient client = GetConnectedClient(event.deviceID, 20000);
        if (client != null)
        {
            ArrayList<CamEvent> eventsList = EventDBManager.GetNewestEventsNotDownloaded(event.deviceID, MAX_SYNC_WITH_IMAGES_EVENTS);
            UUID[] eventIDs = new UUID[eventsList.size()];
            for (int i = 0; i < eventIDs.length; i++)
            {
                eventIDs[i] = eventsList.get(i).eventID;
            }
            CamEvent[] events = EventRPC.GetEventsWithImages(client.GetXmlSync(), event.deviceID, eventIDs);
            if (events != null)
            {
                if (events.length == 0)
                {
                    CamLogger.Error("GetEventsWithImages returned empty array, checking events exist");
                    Boolean[] exists = EventRPC.CheckEventsExist(client.GetXmlSync(), event.deviceID, eventIDs);
                    if (exists != null)
                    {
                        for (int i = 0; i < eventIDs.length; i++)
                        {
                            if (exists[i] != null && exists[i].equals(false))
                            {
                                CamLogger.Error("Event " + eventIDs[i] + " does not exist, deleting");
                                DeleteEventLocal(event.deviceID, eventIDs[i]);
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < events.length; i++)
                    {
                        UpdateEventWithImages(events[i]);
                        if (callback != null)
                        {
                            callback.EventUpdated(events[i].eventID);
                        }
                    }
                }
            }
            return STATE.MOREWORK;
        }
        return STATE.MOREWORK;
    }

    /**
     * Called when image or thumbnail data arrives for an earlier request. Matching IDs are removed
     * from the outstanding lists, and a match in either list refreshes lastImageRequest. The image
     * is stored only if it belongs to an event that still exists and is not deleted. The worker is
     * then woken so it can request more.
     */
    public static void NotifyImageDownloaded(CamImage image)
    {
        synchronized (syncObject)
        {
            if ((image.hasThumb && image.thumb != null) || (image.hasData && image.data != null))
            {
                // The timestamp is captured before the removal loops so that the log can report
                // the time since the previous arrival or request.
                long lastDownload = lastImageRequest;
                int i;
                if (image.hasData)
                {
                    i = 0;
                    while (i < requestedImages.size())
                    {
                        if (requestedImages.get(i).equals(image.ID))
                        {
                            requestedImages.remove(i);
                            lastImageRequest = Utility.GetUWTime();
                        }
                        else
                        {
                            i++;
                        }
                    }
                    if (image != null && image.data != null)
                    {
                        CamLogger.Info("Image downloaded after " + (lastImageRequest - lastDownload) + " ms. " + (image.data.length / 1024) + " KB  " + requestedImages.size() + " left.");
                    }
                }
                if (image.hasThumb)
                {
                    i = 0;
                    while (i < requestedThumbs.size())
                    {
                        if (requestedThumbs.get(i).equals(image.ID))
                        {
                            requestedThumbs.remove(i);
                            lastImageRequest = Utility.GetUWTime();
                        }
                        else
                        {
                            i++;
                        }
                    }
                    CamLogger.Info("Thumb downloaded after " + (lastImageRequest - lastDownload) + " ms. " + (image.thumb.length / 1024) + " KB  " + requestedThumbs.size() + " left.");
                }
                // Images not tied to an event, marked by the empty UUID, are only removed from the
                // request lists and never stored here.
                if ((image.hasThumb || image.hasData) && !image.eventID.equals(Utility.GetEmptyUUID()))
                {
                    if (image.hasData)
                    {
                        CamLogger.Error("Downloaded full event image");
                    }
                    if (EventDBManager.EventExistsAndNotDeleted(image.eventID))
                    {
                        image.downloaded = true;
                        ImageDBManager.AddOrUpdateImage(image);
                        if (callback != null)
                        {
                            callback.EventUpdated(image.eventID);
                        }
                    }
                }
            }
        }
        synchronized (syncObject)
        {
            syncObject.notify();
        }
    }

    /**
     * Requests full images in batches of up to IMAGE_DOWNLOAD_MAX_IMAGES and waits for them
     * through NotifyImageDownloaded. A new batch is sent only after IMAGE_DOWNLOAD_WAIT_TIME with
     * no progress. Example: five requested, two arrive, so the list drops to 3, which is below the
     * stored quantity 5, and the timer restarts.
     */
    private static STATE DownloadImages()
    {
        // A recent request or arrival means the batch is still in flight, so the step returns
        // without touching the database.
        if (requestedImages.size() > 0 && Utility.GetUWTime() - lastImageRequest < IMAGE_DOWNLOAD_WAIT_TIME)
        {
            return STATE.MOREWORK;
        }
        if (requestedImages.size() > 0)
        {
            if (requestedImages.size() < lastImageRequestQuantity)
            {
                lastImageRequestQuantity = requestedImages.size();
                lastImageRequest = Utility.GetUWTime();
            }
            if (Utility.GetUWTime() - lastImageRequest < IMAGE_DOWNLOAD_WAIT_TIME)
            {
                return STATE.MOREWORK;
            }
        }
        // All IDs in a batch come from the camera of the first not-downloaded image found, so one
        // client serves the whole request.
        final CamImage image = ImageDBManager.GetImageNotDownloaded(true);
        if (image == null)
        {
            return STATE.FINSIHED;
        }
        final CameraClient client = GetConnectedClient(image.camID, 20000);
        if (client == null)
        {
            return STATE.MOREWORK;
        }
        ArrayList<UUID> imageIDs = ImageDBManager.GetImageIDsNotDownloadedFromCam(image.camID, IMAGE_DOWNLOAD_MAX_IMAGES, true);
        if (imageIDs.size() != 0)
        {
            final UUID[] imageIDArray = new UUID[imageIDs.size()];
            for (int i = 0; i < imageIDs.size(); i++)
            {
                imageIDArray[i] = imageIDs.get(i);
            }
            // The outstanding list is replaced, not appended to, so IDs left over from a stalled
            // batch are dropped and can be picked again by the database query.
            requestedImages = imageIDs;
            lastImageRequest = Utility.GetUWTime();
            // The RPC runs on its own thread so that the worker is not blocked; on success, the
            // timer and batch size are reset under syncObject, as the progress check expects.
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (ImageRPC.RequestImages(client.GetXmlSync(), imageIDArray, false))
                    {
                        synchronized (syncObject)
                        {
                            lastImageRequest = Utility.GetUWTime();
                            lastImageRequestQuantity = imageIDArray.length;
                        }
                    }
                }
            });
            t.start();
            return STATE.MOREWORK;
        }
        return STATE.MOREWORK;
    }

    /**
     * Thumbnail counterpart of DownloadImages, with batches of THUMB_DOWNLOAD_MAX_IMAGES and a
     * THUMB_DOWNLOAD_WAIT_TIME stall limit; unlike DownloadImages, it runs on every pass.
     */
    private static STATE DownloadThumbs()
    {
        if (requestedThumbs.size() > 0)
        {
            if (requestedThumbs.size() < lastThumbRequestQuantity)
            {
                lastThumbRequestQuantity = requestedThumbs.size();
                lastThumbRequest = Utility.GetUWTime();
            }
            if (Utility.GetUWTime() - lastThumbRequest < THUMB_DOWNLOAD_WAIT_TIME)
            {
                return STATE.MOREWORK;
            }
        }
        long noThumbImages = ImageDBManager.CountImagesNoThumbs();
        CamLogger.Info("Remaining thumbs = " + noThumbImages);
        final CamImage image = ImageDBManager.GetImageNotDownloaded(false);
        if (image == null)
        {
            return STATE.FINSIHED;
        }
        final CameraClient client = GetConnectedClient(image.camID, 20000);
        if (client == null)
        {
            return STATE.MOREWORK;
        }
        ArrayList<UUID> imageIDs = ImageDBManager.GetImageIDsNotDownloadedFromCam(image.camID, THUMB_DOWNLOAD_MAX_IMAGES, false);
        if (imageIDs.size() != 0)
        {
            final UUID[] imageIDArray = new UUID[imageIDs.size()];
            for (int i = 0; i < imageIDs.size(); i++)
            {
                imageIDArray[i] = imageIDs.get(i);
            }
            requestedThumbs = imageIDs;
            lastThumbRequest = Utility.GetUWTime();
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (ImageRPC.RequestImages(client.GetXmlSync(), imageIDArray, true))
                    {
                        synchronized (syncObject)
                        {
                            lastThumbRequest = Utility.GetUWTime();
                            lastThumbRequestQuantity = imageIDArray.length;
                        }
                    }
                }
            });
            t.start();
            return STATE.MOREWORK;
        }
        return STATE.MOREWORK;
    }

    /**
     * Pushes one user deletion per call: the server delete comes first, then the local delete,
     * then clearing the user-deleted flag. The skip offset is raised before the attempt, so a
     * failure moves on to the next flagged event on the next pass. Example: with E1 and E2 flagged
     * and E1's camera down, E2 is tried next; after it succeeds the offset returns to 0 and E1 is
     * retried.
     */
    private static STATE DeleteFlaggedEvents()
    {
        CamEvent event = EventDBManager.GetEventFlaggedForDeletion(deletedEventSkip);
        if (event == null)
        {
            deletedEventSkip = 0;
            return STATE.FINSIHED;
        }
        deletedEventSkip++;
        CameraClient client = GetConnectedClient(event.deviceID, 20000);
        if (client == null)
        {
            return STATE.MOREWORK;
        }
        if (!EventRPC.DeleteEvent(client.GetXmlSync(), event.eventID, event.deviceID, 20000))
        {
            return STATE.MOREWORK;
        }
        if (!DeleteEventLocal(event.deviceID, event.eventID))
        {
            CamLogger.Error("Failed setting local event deleted " + event.eventID);
            return STATE.MOREWORK;
        }
        if (!EventDBManager.SetUserDeleted(event.deviceID, event.eventID, false))
        {
            CamLogger.Error("Failed clearing user deleted for  " + event.eventID);
            return STATE.MOREWORK;
        }
        deletedEventSkip = 0;
        return STATE.MOREWORK;
    }

    private static STATE ViewFlaggedEvents()
    {
        //limit to running every 30 seconds
        if (lastReadCommand + 30000 > Utility.GetUWTime())
        {
            return STATE.FINSIHED;
        }
        ArrayList<CamEvent> events = EventDBManager.GetEventsFlaggedForViewed(MAX_VIEWED_EVENTS);
        if (events == null)
        {
            return STATE.MOREWORK;
        }
        if (events.size() == 0)
        {
            return STATE.FINSIHED;
        }
        // The timestamp is set before the per-server threads finish, so a batch still in flight is
        // not sent again within 30 seconds.
        lastReadCommand = Utility.GetUWTime();
        final ArrayList<EventDeviceHolder> sortedEvents = SortEventsByServer(events);
        if (sortedEvents.size() == 0)
        {
            return STATE.MOREWORK;
        }
        // One thread per server. Each marks its events read on the server and then sets viewed and
        // clears the user-viewed flag locally; failures are only logged, so the flags remain and
        // the events are sent again after the 30-second limit.
        for (final EventDeviceHolder edh : sortedEvents)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    CamEvent event;
                    Thread.currentThread().setName("Event reader for " + edh.camInfo.server);
                    // The client is looked up by the holder's first camera, even when the holder
                    // carries events of other cameras on the same server.
                    CameraClient client = GetConnectedClient(edh.deviceID, 5000);
                    if (client != null)
                    {
                        UUID[] eventIDs = new UUID[edh.events.size()];
                        int i;
                        for (i = 0; i < edh.events.size(); i++)
                        {
                            eventIDs[i] = edh.events.get(i).eventID;
                        }
                        if (EventRPC.MarkEventsRead(client.GetXmlSync(), eventIDs))
                        {
                            for (i = 0; i < edh.events.size(); i++)
                            {
                                event = edh.events.get(i);
                                if (!EventDBManager.SetEventViewed(event.deviceID, event.eventID, true))
                                {
                                    System.err.println("Failed setting event viewed for  " + event.eventID);
                                }
                                else if (!EventDBManager.SetUserViewed(event.eventID, false))
                                {
                                    System.err.println("Failed clearing user viewed for  " + event.eventID);
                                }
                            }
                            return;
                        }
                        CamLogger.Error("Failed sending event read to  " + edh.camInfo.server);
                        return;
                    }
                    CamLogger.Error("Failed getting client for  " + edh.camInfo.server);
                }
            });
            t.start();
        }
        return STATE.MOREWORK;
    }

    /**
     * Stores the event, then records a local image entry for each listed image ID not yet known,
     * so that DownloadImages and DownloadThumbs can fetch them later. Unfinished events stay not
     * downloaded, so SyncEventImages asks for them again and picks up images added later.
     */
    private static boolean UpdateEventWithImages(CamEvent event)
    {
        AddEvent(event);
        if (event.deleted || event.eventImages == null)
        {
            return true;
        }
        for (int i = 0; i < event.eventImages.size(); i++)
        {
            UUID imageID = event.eventImages.get(i);
            if (!ImageDBManager.CheckImageExists(imageID))
            {
                CamImage image = new CamImage(imageID, event.deviceID, true, event.eventID, false, -1L, false, null, 0, false, null);
                // A failed insert returns before the event is marked downloaded, so the whole
                // event is retried on a later pass.
                if (!ImageDBManager.AddOrUpdateImage(image))
                {
                    return false;
                }
            }
        }
        if (event.finished)
        {
            EventDBManager.SetEventDownloaded(event.deviceID, event.eventID, true);
            if (callback != null)
            {
                callback.EventUpdated(event.eventID);
            }
        }
        return true;
    }

    /**
     * Taking syncRunningObject waits for any running pass to end before the wipe; marking cameras
     * never synced makes the next passes pull every camera's events from the start.
     */
    public static void DeleteAllEvents()
    {
        synchronized (syncRunningObject)
        {
            EventDBManager.DeleteAllEvents();
            CameraDBManager.MarkAllAsNeverSynced();
        }
        WakeUp();
        if (callback != null)
        {
            callback.TotalEventRefreshNeeded();
        }
    }

    /**
     * Runs without syncRunningObject, so it can overlap a sync pass that is in progress.
     */
    public static void DeleteEvents(long camID)
    {
        EventDBManager.DeleteCamEvents(camID);
        WakeUp();
        if (callback != null)
        {
            callback.TotalEventRefreshNeeded();
        }
    }

    /**
     * Inserts a new event or merges into the stored one. When merging, only viewed is always
     * copied; deletion clears the thumbnail, while hasThumbnail and finished can only become true.
     * The incoming downloaded value is kept only for new events. Returns false when the database
     * write fails.
     */
    public static boolean AddEvent(CamEvent event)
    {
        if (EventDBManager.EventExists(event.eventID))
        {
            CamEvent currentEvent = EventDBManager.GetEvent(event.eventID);
            currentEvent.viewed = event.viewed;
            if (event.deleted)
            {
                currentEvent.hasThumbnail = false;
                currentEvent.deleted = true;
                currentEvent.thumbnail = null;
            }
            else
            {
                if (event.hasThumbnail)
                {
                    currentEvent.hasThumbnail = true;
                    currentEvent.thumbnail = event.thumbnail;
                    currentEvent.thumbOrientation = event.thumbOrientation;
                }
                if (event.finished)
                {
                    currentEvent.finished = true;
                }
            }
            if (!EventDBManager.AddOrUpdateEvent(currentEvent))
            {
                CamLogger.Error("Failed to insert event");
                if (callback != null)
                {
                    callback.EventUpdated(event.eventID);
                }
                return false;
            }
            // Images of a deleted event are removed only after the event row is written, so a
            // failed write keeps them.
            if (event.deleted)
            {
                ImageDBManager.DeleteEventImages(event.deviceID, event.eventID);
            }
            WakeUp();
            if (event.deleted)
            {
                if (callback != null)
                {
                    callback.EventDeleted(event.deviceID, event.eventID);
                }
            }
            else if (callback != null)
            {
                callback.EventUpdated(event.eventID);
            }
            return true;
        }
        // New events trigger a user notification unless deleted or flagged for user deletion; when
        // the camera record is missing, the notification is shown anyway.
        if (!EventDBManager.AddOrUpdateEvent(event))
        {
            CamLogger.Error("Failed to insert event");
            if (callback != null)
            {
                callback.TotalEventRefreshNeeded();
            }
            return false;
        }
        WakeUp();
        if (!event.userDeleted && !event.deleted)
        {
            // Re-initialised with the stored context because this path can be reached from
            // AddGcmEvent before Start has run.
            CameraDBManager.Init(context);
            CamInfo info = CameraDBManager.GetCamera(event.deviceID);
            if (info != null)
            {
                if (info.notify)
                {
                    NotificationHandler.NotifyEvent(context, event);
                }
            }
            else
            {
                CamLogger.Error("Info null checking event notify enabled");
                NotificationHandler.NotifyEvent(context, event);
            }
        }
        if (callback != null)
        {
            callback.EventAdded(event.eventID);
        }
        return true;
    }

    /**
     * Marks the event deleted but keeps its row, clears its thumbnail and user-deleted flag, and
     * removes its images. Returns false for unknown events or a failed write; the worker is woken
     * in both outcomes.
     */
    public static boolean DeleteEventLocal(long camID, UUID eventID)
    {
        if (EventDBManager.EventExists(eventID))
        {
            CamEvent currentEvent = EventDBManager.GetEvent(eventID);
            currentEvent.deleted = true;
            currentEvent.userDeleted = false;
            currentEvent.hasThumbnail = false;
            currentEvent.thumbnail = null;
            if (!EventDBManager.AddOrUpdateEvent(currentEvent))
            {
                CamLogger.Error("Failed to insert event");
                if (callback != null)
                {
                    callback.EventUpdated(eventID);
                }
                return false;
            }
            ImageDBManager.DeleteEventImages(camID, eventID);
            WakeUp();
            if (callback != null)
            {
                callback.EventDeleted(camID, eventID);
            }
            return true;
        }
        WakeUp();
        return false;
    }

    /**
     * Sets the viewed state locally only, without a server call, and clears the pending
     * user-viewed flag.
     */
    public static boolean SetViewedEventLocal(UUID eventID, boolean viewed)
    {
        if (EventDBManager.EventExists(eventID))
        {
            CamEvent currentEvent = EventDBManager.GetEvent(eventID);
            currentEvent.viewed = viewed;
            currentEvent.userViewed = false;
            if (!EventDBManager.AddOrUpdateEvent(currentEvent))
            {
                CamLogger.Error("Failed to insert event");
                if (callback != null)
                {
                    callback.EventUpdated(eventID);
                }
                return false;
            }
            WakeUp();
            if (callback != null)
            {
                callback.EventViewed(eventID);
            }
            return true;
        }
        WakeUp();
        return false;
    }

    /**
     * Only flags the event; DeleteFlaggedEvents performs the server and local deletion on a later
     * pass.
     */
    public static boolean FlagDeleteEvent(long camID, UUID eventID)
    {
        if (EventDBManager.SetUserDeleted(camID, eventID, true))
        {
            synchronized (syncObject)
            {
                syncObject.notify();
            }
            if (callback != null)
            {
                callback.TotalEventRefreshNeeded();
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Only flags the event; ViewFlaggedEvents sends it to the server, possibly up to 30 seconds
     * later because of its rate limit.
     */
    public static boolean FlagViewedEvent(UUID eventID)
    {
        if (EventDBManager.SetUserViewed(eventID, true))
        {
            synchronized (syncObject)
            {
                syncObject.notify();
            }
            if (callback != null)
            {
                callback.EventViewed(eventID);
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Builds an event from a push message's JSON and stores it through AddEvent, which also
     * decides whether to notify. It can run before Start, so it initialises the event database and
     * context only when they are not yet set. Returns false when the JSON cannot be decoded or the
     * event cannot be stored.
     */
    public static boolean AddGcmEvent(String data, Context c)
    {
        GcmEvent gcmEvent = GcmEvent.FromJson(data);
        boolean result;
        if (gcmEvent != null)
        {
            if (!EventDBManager.IsInitialized())
            {
                EventDBManager.Init(c);
            }
            CamLogger.Info("Message: event for camid 0x" + Long.toHexString(gcmEvent.deviceID));
            CamEvent camEvent = new CamEvent(gcmEvent.eventID, gcmEvent.deviceID.longValue(), gcmEvent.triggerTime, gcmEvent.recordStart, gcmEvent.source.longValue(), false, false, null, 0, false, 0L, false, false, false, false);
            if (context == null)
            {
                context = c;
            }
            result = EventSync.AddEvent(camEvent);
        }
        else
        {
            CamLogger.Error("Failed decoding event from GCM message");
            WakeUp();
            result = false;
        }
        return result;
    }

    /**
     * Clears the image's downloaded flag and wakes the worker, whose download steps look for
     * images not yet downloaded.
     */
    public static boolean RequestFullImage(UUID id)
    {
        boolean success = ImageDBManager.SetImageDownloaded(id, false);
        WakeUp();
        return success;
    }

    /**
     * Same as RequestFullImage, but for every image of one event.
     */
    public static boolean RequestFullEvent(UUID eventID)
    {
        boolean success = ImageDBManager.SetEventImagesDownloaded(eventID, false);
        WakeUp();
        return success;
    }
}
