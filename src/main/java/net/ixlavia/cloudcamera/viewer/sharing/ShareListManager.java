/*
 * Keeps an in-memory list of share links between users. The list is loaded from ShareDBManager,
 * refreshed from the server, and each change is passed on to registered ShareUpdateReceiver
 * callbacks. Start must run first to set the context and load the list; the push-message handlers
 * call it when the list is still null. Most reads and writes of the list hold the listSync lock.
 * The queryRunning flag, guarded by queryLock, lets ReloadAllData start at most one background
 * download at a time. Single-link messages update the database and the list, then notify
 * receivers; a full download replaces the list and calls AllLinkUpdate on each receiver.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.shared.Settings;

/**
 * Instances hold no state of their own; Start and the push handlers create one only to run the
 * interface methods on the shared static list.
 */
public class ShareListManager implements ShareUpdateReceiver {
    /**
     * Set by Start; the download worker passes it to AccountController when the server reports an
     * error.
     */
    private static Context context = null;

    private static Object listSync = new Object();
    private static ArrayList<LinkInfo> linkList = null;
    private static CopyOnWriteArrayList<ShareUpdateReceiver> updateReceivers = new CopyOnWriteArrayList<ShareUpdateReceiver>();
    /**
     * -1 means the list has not been counted yet. GetLinkCount fills it only while it is -1, and
     * CountLinks recounts it on demand.
     */
    static int numLinks = -1;

    /**
     * True from the moment ReloadAllData starts a thread until that thread finishes a download
     * that parsed successfully.
     */
    static Boolean queryRunning = false;
    static Object queryLock = new Object();

    public static void Start(Context appContext) {
        context = appContext;
        ShareDBManager.Init(context);
        Settings.Init(context);
        // Only the first call loads data; later calls just re-initialise the database and settings
        // with the new context.
        if (linkList == null) {
            CreateLists();
            // If no full download has ever finished, UpdatesLost downloads with deleteFirst true,
            // wiping local links and events. Otherwise the server list is merged into the stored
            // one.
            if (!Settings.ShareDownloaded()) {
                ShareListManager man = new ShareListManager();
                man.UpdatesLost();
            } else {
                ReloadAllData(false);
            }
        }
    }

    public static void Shutdown() {
        synchronized (listSync) {
        }
    }

    public static void CreateLists() {
        if (linkList == null) {
            synchronized (listSync) {
                linkList = ShareDBManager.GetAllLinks();

            }
        }
        // Receivers are notified even when the list was already loaded and nothing changed.
        for (ShareUpdateReceiver rx : updateReceivers)
            rx.AllLinkUpdate();
    }

    public static void AddUpdateReceiver(ShareUpdateReceiver callback) {
        updateReceivers.add(callback);
    }

    public static void RemoveUpdateReceiver(ShareUpdateReceiver callback) {
        updateReceivers.remove(callback);
    }

    /**
     * Returns null when the list is not loaded yet or when position is not below the list size.
     */
    public static LinkInfo GetAccountLinkByPosition(int position) {
        LinkInfo info = null;
        if (linkList != null)
            synchronized (listSync) {
                if (linkList.size() > position)
                    info = linkList.get(position);
            }
        return info;
    }

    public static void CountLinks() {
        if (linkList != null)
            synchronized (listSync) {
                numLinks = linkList.size();
            }
    }


    public static int GetLinkCount() {
        synchronized (listSync) {
            if (linkList == null) return 0;
            if (numLinks == -1) numLinks = linkList.size();
            return numLinks;
        }
    }

    /**
     * Returns the display name from the first link where the user is either owner or viewer, or
     * null if no link mentions them.
     */
    public static String FindLinkUserName(String user) {
        String name = null;
        synchronized (listSync) {
            if (linkList != null) {
                for (LinkInfo info : linkList) {
                    if (info.owner.equals(user)) {
                        name = info.ownerName;
                        break;
                    }
                    if (info.viewer.equals(user)) {
                        name = info.viewerName;
                        break;
                    }

                }
            }
        }
        return name;
    }

    /**
     * Searches whichever list it is given, not only linkList. The lock is re-entrant, so callers
     * that already hold listSync can call it. With allowSwapped, a link stored as owner "a",
     * viewer "b" also matches a query for owner "b", viewer "a".
     */
    private static LinkInfo FindLinkInfo(ArrayList<LinkInfo> links, String owner, String viewer, boolean allowSwapped) {
        synchronized (listSync) {
            if (links != null) {
                for (LinkInfo lInfo : links)
                    if (lInfo.owner.equals(owner) && lInfo.viewer.equals(viewer))
                        return lInfo;
                    else if (allowSwapped && lInfo.owner.equals(viewer) && lInfo.viewer.equals(owner))
                        return lInfo;
            }
        }
        return null;
    }

    //------------------------------------------GCM messages------------------------------------------------//


    public static void GcmAddLink(String data, Context context) {
        // ShareDBManager is initialised even when Start is skipped because the list already
        // exists.
        LinkInfo link = LinkInfo.FromJson(data);
        ShareDBManager.Init(context);
        if (linkList == null) Start(context);
        if (link != null) {
            CamLogger.Info("Message: link added between " + link.owner + " and " + link.viewer);
            ShareListManager man = new ShareListManager();
            man.LinkAddOrUpdate(link);
        } else {
            CamLogger.Error("Failed decoding link from GCM message");
            // A message that cannot be decoded triggers a merge reload from the server instead.
            ReloadAllData(false);
        }
    }

    public static void GcmDeleteLink(String user1, String user2, Context context) {
        ShareDBManager.Init(context);
        if (linkList == null) Start(context);
        CamLogger.Info("Message: link deleted between " + user1 + " and " + user2);
        ShareListManager man = new ShareListManager();
        man.LinkDelete(user1, user2);
    }


    //------------------------------------------ShareUpdateReceiver implementation------------------------------------------------//
    @Override
    public void FriendsUpdated() {
    }

    @Override
    public void LinkAddOrUpdate(LinkInfo info) {
        synchronized (listSync) {
            // Only an exact owner/viewer match counts as an update; the reversed pair is added as
            // a separate link.
            LinkInfo oldInfo = FindLinkInfo(linkList, info.owner, info.viewer, false);
            if (oldInfo != null) {
                //update link
                oldInfo.accepted = info.accepted;
                oldInfo.ownerName = info.ownerName;
                oldInfo.ownerfbID = info.ownerfbID;
                oldInfo.ownerThumbLink = info.ownerThumbLink;
                oldInfo.viewerName = info.viewerName;
                oldInfo.viewerfbID = info.viewerfbID;
                oldInfo.viewerThumbLink = info.viewerThumbLink;

                // The existing object is changed in place and saved, so other references to it see
                // the new values.
                ShareDBManager.AddOrUpdateLink(oldInfo);
            } else {
                //add new link
                ShareDBManager.AddOrUpdateLink(info);
                // EventSync is woken only when a link is new, not when an existing one changes.
                EventSync.WakeUp();
                linkList.add(info);
            }
        }
        // Receivers get the incoming info object, not the merged one, and are called after the
        // lock is released.
        for (ShareUpdateReceiver rx : updateReceivers)
            rx.LinkAddOrUpdate(info);
    }

    @Override
    public void LinkDelete(String user1, String user2) {
        //if any change happens tell update receivers to perform their action (whatever it is)
        boolean deleted = false;
        synchronized (listSync) {
            // Matches the pair in either order, so a delete message works whichever user is named
            // first.
            LinkInfo info = FindLinkInfo(linkList, user1, user2, true);
            if (info != null) {
                ShareDBManager.DeleteLink(user1, user2);
                linkList.remove(info);


                //delete the cameras shared by the other user of the link
                if (StoredPreferences.GetUserName().equals(user1)) {
                    // The cameras removed belong to whichever of the two users is not the stored
                    // user name.
                    CameraListManager.DeleteLinkedCameras(user2);
                } else {
                    CameraListManager.DeleteLinkedCameras(user1);
                }
                deleted = true;
            }
        }
        //if change then notify update receivers
        if (deleted)
            for (ShareUpdateReceiver rx : updateReceivers)
                rx.LinkDelete(user1, user2);
    }

    @Override
    public void UpdatesLost() {
        //Link list is out of date, download it again from scratch
        Settings.SetShareDownloaded(false);
        ReloadAllData(true);
    }

    /**
     * With deleteFirst true, the database is replaced and all events are deleted; with false, the
     * server list is merged in. If a download is already running, the call returns at once and its
     * own deleteFirst value is ignored.
     */
    public static void ReloadAllData(final boolean deleteFirst) {
        synchronized (queryLock) {
            if (queryRunning) {
                CamLogger.Info("Already running link list query");
                return;
            }
            queryRunning = true;
        }
        CamLogger.Info("Downloading links");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LinkDownloadWorker(deleteFirst);
            }
        });
        t.start();
    }

    /**
     * Retries every three seconds until a user name is stored, the server responds with success,
     * and the data parses. It then updates the list, clears queryRunning and returns. Error
     * responses are handed to AccountController before retrying.
     */
    private static void LinkDownloadWorker(boolean delete) {
        Thread.currentThread().setName("Link List Updater");
        while (true) {
            if (StoredPreferences.CheckUserName()) {

                Object cancelObject = new Object();
                WebResponse response = WebClient.GetLinkList(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(), cancelObject);
                if (response != null) {
                    if (!response.success) {
                        AccountController.HandleErrorResponse(null, context, response);
                    } else {
                        LinkInfo[] links = LinkInfo.ArrayFromJson(response.data);
                        if (links != null) {
                            synchronized (listSync) {
                                try {
                                    // Full replace: the database is emptied and refilled, and the
                                    // list becomes exactly the server's links.
                                    if (delete) {
                                        ShareDBManager.DeleteAllLinks();
                                        for (int i = 0; i < links.length; i++)
                                            ShareDBManager.AddOrUpdateLink(links[i]);
                                        ArrayList<LinkInfo> newLinks = new ArrayList<LinkInfo>(Arrays.asList(links));
                                        linkList = newLinks;
                                    } else {
                                        // The database is snapshotted before the server links are
                                        // written. Afterwards, rows whose owner/viewer pair the
                                        // server no longer returns are deleted. For example, if
                                        // the database has (a,b) and (a,c) and the server returns
                                        // (a,b), then (a,c) is deleted.
                                        ArrayList<LinkInfo> currentLinks = ShareDBManager.GetAllLinks();
                                        //store the links from server
                                        for (int i = 0; i < links.length; i++)
                                            ShareDBManager.AddOrUpdateLink(links[i]);
                                        //get server's links into new links object
                                        ArrayList<LinkInfo> newLinks = new ArrayList<LinkInfo>(Arrays.asList(links));
                                        //delete those that are no longer on server
                                        for (int i = 0; i < currentLinks.size(); i++) {
                                            String owner = currentLinks.get(i).owner;
                                            String viewer = currentLinks.get(i).viewer;
                                            if (FindLinkInfo(newLinks, owner, viewer, false) == null)
                                                ShareDBManager.DeleteLink(owner, viewer);
                                        }
                                        linkList = newLinks;
                                    }
                                    CamLogger.Info("Links downloaded");
                                    // Set only when the database and list updates threw nothing;
                                    // an exception leaves the flag unset, so the next Start
                                    // downloads again.
                                    Settings.SetShareDownloaded(true);
                                } catch (Exception e) {
                                    CamLogger.Error("Failed to download links " + e);
                                    CamLogger.Error(e, true);
                                }
                            }
                            // Events are wiped only on the replace path, and only after listSync
                            // is released.
                            if (delete)
                                EventSync.DeleteAllEvents();
                            EventSync.WakeUp();
                            //notify all receivers of update
                            for (ShareUpdateReceiver rx : updateReceivers)
                                rx.AllLinkUpdate();
                            synchronized (queryLock) {
                                queryRunning = false;
                                queryLock.notify();
                            }
                            return;
                        }
                    }
                }
            }

            // Delay before the next attempt after any missing user name, missing response, error
            // or parse failure.
            Utility.Sleep(3000);
        }
    }


    /**
     * Reloads the list from the database, not from the server, then passes the notification on to
     * every receiver.
     */
    @Override
    public void AllLinkUpdate() {
        CamLogger.Info("Refreshing cameras from database");
        synchronized (listSync) {
            ArrayList<LinkInfo> newList = ShareDBManager.GetAllLinks();
            linkList = newList;
        }
        for (ShareUpdateReceiver rx : updateReceivers)
            rx.AllLinkUpdate();
    }

}
