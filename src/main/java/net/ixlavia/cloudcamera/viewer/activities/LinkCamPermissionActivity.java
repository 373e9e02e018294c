/*
 * Lists the user's own cameras, each with a permission spinner, and sends each permission change
 * for one linked person to the web service. A static link and owner flag, set through SetViewer,
 * decide whose name the header shows and which shares count. GetCameras fetches the shared-camera
 * list on a background thread into newShares. RebuildList then filters it on the UI thread into
 * the static viewerShares, which getView reads to preselect each spinner. Spinner changes queue
 * PermUpdate entries that one static thread uploads oldest first, then refetches shares for the
 * screen that queued each one.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.NativeJpegView;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraDBManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.sharing.LinkInfo;
import net.ixlavia.cloudcamera.viewer.sharing.ShareProperties;

/**
 * Receives camera list events through CameraUpdateReceiver and answers the ones that change the
 * list by rebuilding it; image, settings and connection events are ignored.
 */
public class LinkCamPermissionActivity extends ViewerPauseActivity implements CameraUpdateReceiver {

    /**
     * Set only by SetViewer; static, so it must be set before this screen opens and is read by the
     * header, the share filter and default rows.
     */
    static LinkInfo viewlink = null;
    /**
     * When true the counterpart is the link's viewer side (viewerName, viewlink.viewer); when
     * false it is the owner side (ownerName, viewlink.owner).
     */
    static boolean isOwner = false;
    /**
     * Becomes true only after a successful fetch; RebuildList hides the wait view only while it is
     * true.
     */
    static boolean linksLoaded = false;
    /**
     * Shares of the current user's cameras with the counterpart; SetViewer clears it so a new link
     * never shows the previous person's levels.
     */
    static ArrayList<ShareProperties> viewerShares = new ArrayList<ShareProperties>();
    /**
     * Hand-off from the fetch thread to the UI thread, guarded by the camListView monitor; set to
     * null once filtered.
     */
    ShareProperties[] newShares = null;
    ListView camListView;
    TextView headerTextView;
    LinearLayout linearLayoutList;
    LinearLayout linearLayoutWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Starts the share fetch early; the wait view set below stays until RebuildList sees
        // linksLoaded.
        GetCameras();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_cam_permission);
        final MyAdapter adapter = new MyAdapter(this);
        camListView = (ListView) findViewById(R.id.listViewMyCameras);
        headerTextView = (TextView) findViewById(R.id.linkcamHeaderTextView);
        linearLayoutList = (LinearLayout) findViewById(R.id.linearLayoutList);
        linearLayoutWait = (LinearLayout) findViewById(R.id.linearLayoutWait);
        linksLoaded = false;
        ShowWait(true);

        // Skipped when SetViewer has not supplied a link.
        if (headerTextView != null && viewlink != null)
            headerTextView
                    .setText("Set Permissions for " + (isOwner ? viewlink.viewerName : viewlink.ownerName));

        camListView.setAdapter(adapter);

        // Registers for camera list events so added, deleted or refreshed cameras rebuild the
        // rows; onDestroy removes the registration.
        CameraListManager.AddUpdateReceiver(this);

    }

    /**
     * Exactly one of the two layouts is visible after each call.
     */
    private void ShowWait(boolean showWait) {
        if (showWait) {
            linearLayoutList.setVisibility(View.GONE);
            linearLayoutWait.setVisibility(View.VISIBLE);
        } else {
            linearLayoutList.setVisibility(View.VISIBLE);
            linearLayoutWait.setVisibility(View.GONE);
        }

    }

    /**
     * Call before starting the activity; the static state it sets is shared by every instance.
     */
    public static void SetViewer(LinkInfo newViewlink, boolean newIsOwner) {
        viewlink = newViewlink;
        isOwner = newIsOwner;
        viewerShares.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShowWait(true);
        // Each resume shows the wait view again until a fetch completes.
        GetCameras();

        // Refreshes the header in case SetViewer changed the link while paused.
        if (headerTextView != null && viewlink != null)
            headerTextView
                    .setText("Set Permissions for " + (isOwner ? viewlink.viewerName : viewlink.ownerName));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops camera events from reaching this destroyed screen.
        CameraListManager.RemoveUpdateReceiver(this);
    }

    // //*** UPDATE SERVICE

    static Thread updateThread = null;

    /**
     * One queued permission change for a camera and viewer, and the screen that queued it.
     */
    class PermUpdate {
        /**
         * Camera id passed to the share request and used for the local database and event cleanup.
         */
        long camID;
        String viewer;
        /**
         * Spinner position used as the permission level; values below 2 also delete the camera's
         * local events.
         */
        int level;
        /**
         * The screen whose share list is refetched after the upload succeeds.
         */
        LinkCamPermissionActivity screen;
    }

    /**
     * Guards the updates queue and the one-time start of updateThread.
     */
    private static Object permLock = new Object();
    /**
     * Queue of pending changes; entries are added at the end and taken from index 0, so uploads
     * keep their order.
     */
    static ArrayList<PermUpdate> updates = new ArrayList<PermUpdate>();

    /**
     * Per-instance guard so only one fetch runs at a time; set under this monitor and cleared by
     * the fetch thread when it ends.
     */
    boolean getRunning = false;

    /**
     * Returns at once if a fetch is already running; otherwise runs one fetch thread that retries
     * until success or 30 tries.
     */
    private void GetCameras() {
        synchronized (this) {
            if (getRunning)
                return;
            getRunning = true;
            // Only a new fetch clears the flag, so one already running keeps its result.
            linksLoaded = false;
        }

        final Activity activity = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Each failed try (no username, null response, error response) sleeps 500 ms, so
                // 30 failures wait about 15000 ms in total before giving up.
                for (int i = 0; i < 30; i++) {
                    try {
                        // *** Check username
                        if (!StoredPreferences.CheckUserName()) {
                            Utility.Sleep(500);
                            continue;
                        }

                        final Object cancelObject = new Object();
                        final WebResponse response = WebClient.GetSharedCameras(
                                StoredPreferences.GetUserName(),
                                StoredPreferences.GetUserToken(),
                                cancelObject);
                        if (response == null) {
                            Utility.Sleep(500);
                            continue;
                        }
                        if (response.success) {

                            // Same monitor as RebuildList, which reads and clears newShares under
                            // it.
                            synchronized (camListView) {
                                newShares = ShareProperties.ArrayFromJson(response.data);
                            }
                            // Set before RebuildList so the posted rebuild hides the wait view.
                            linksLoaded = true;
                            RebuildList();
                            break;

                        } else {
                            // Passes the error response to AccountController with this activity,
                            // then retries.
                            AccountController.HandleErrorResponse(null, activity, response);
                            Utility.Sleep(500);
                            continue;
                        }
                    } catch (Exception e) {
                    }
                }
                // Cleared after success or the last try, so a later GetCameras can start a new
                // fetch.
                synchronized (LinkCamPermissionActivity.this) {
                    getRunning = false;
                }
            }
        });
        t.start();

    }

    /**
     * Queues one change and starts the shared uploader thread if none is running; the thread built
     * here is discarded when one already exists.
     */
    private void UpdatePermission(long camID, String viewer, int level) {
        CamLogger.Info("Cam " + camID + " changed to " + level);
        final Activity activity = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("Permission uploader");
                // Runs for the life of the process, polling the queue every 500 ms when it is
                // empty.
                while (true) {

                    // *** WAIT WHILE THERE IS NOTHING TO UPDATE
                    PermUpdate permUpdate = null;
                    // Takes the oldest change under permLock so queueing and taking do not
                    // interleave.
                    synchronized (permLock) {
                        if (!updates.isEmpty())
                            permUpdate = updates.remove(0);
                    }
                    if (permUpdate == null) {
                        Utility.Sleep(500);
                        continue;
                    }

                    // Up to 30 tries per change: 2000 ms waits for a missing username or null
                    // response, 3000 ms after an error response; after the last failure the change
                    // is dropped and the next one is taken.
                    for (int i = 0; i < 30; i++) {

                        // *** Check username
                        if (!StoredPreferences.CheckUserName()) {
                            Utility.Sleep(2000);
                            continue;
                        }

                        final Object cancelObject = new Object();
                        final WebResponse response = WebClient.ShareCamera(
                                StoredPreferences.GetUserName(),
                                StoredPreferences.GetUserToken(),
                                permUpdate.camID,
                                permUpdate.viewer,
                                permUpdate.level,
                                cancelObject);
                        if (response == null) {
                            Utility.Sleep(2000);
                            continue;
                        }
                        if (response.success) {
                            CamLogger.Info("Permissions updated for " + permUpdate.camID);

                            // Records the camera as synced in the local camera database once the
                            // server accepts the change.
                            CameraDBManager.MarkAsSynced(
                                    permUpdate.camID,
                                    0,
                                    false);

                            // Example: choosing position 0 or 1 removes the camera's stored
                            // events, position 2 keeps them; EventSync is woken either way.
                            if (permUpdate.level < 2) {
                                // delete shared events
                                EventDBManager.DeleteCamEvents(permUpdate.camID);
                            }
                            // wake up the event sync
                            EventSync.WakeUp();

                            // *** Refresh shares on the screen that queued the change
                            permUpdate.screen.GetCameras();

                            break;

                        } else {
                            AccountController.HandleErrorResponse(null, activity, response);
                            Utility.Sleep(3000);
                            continue;
                        }
                    }
                }
            }
        });
        // The null check and start happen under the same lock, so across all screens only one
        // uploader is ever started.
        synchronized (permLock) {

            PermUpdate p = new PermUpdate();
            p.camID = camID;
            p.viewer = viewer;
            p.level = level;
            // Keeps the queuing screen so its own share list is refreshed after upload.
            p.screen = this;
            updates.add(p);

            if (updateThread == null) {
                updateThread = t;
                t.start();
            }
        }
    }

    /**
     * Callable from any thread; the work is posted to the list's UI thread, and nothing happens
     * when camListView is null.
     */
    private void RebuildList() {
        CamLogger.Info("Camera list display update");
        if (camListView != null)
            camListView.post(new Runnable() {
                @Override
                public void run() {
                    CameraListManager.CountMyCameras();
                    final MyAdapter adapter = (MyAdapter) camListView.getAdapter();
                    if (adapter != null) {
                        synchronized (camListView) {
                            CameraListManager.CountMyCameras();
                            // With no fresh fetch result, viewerShares is kept and only the rows
                            // are redrawn.
                            if (newShares != null) {
                                viewerShares.clear();
                                for (ShareProperties share : newShares) {
                                    // Keeps shares owned by the current user whose viewer is the
                                    // counterpart; e.g. as owner with viewlink.viewer "X", only
                                    // shares with viewer "X" stay.
                                    if (isOwner) {
                                        if (share.owner.equals(StoredPreferences.GetUserName()) &&
                                                share.viewer.equals(viewlink.viewer)) {
                                            viewerShares.add(share);
                                        }

                                    } else {
                                        if (share.owner.equals(StoredPreferences.GetUserName()) &&
                                                share.viewer.equals(viewlink.owner)) {
                                            viewerShares.add(share);
                                        }
                                    }
                                }
                                // Clearing it means later camera events reuse the filtered list
                                // instead of filtering again.
                                newShares = null; // free this up
                            }
                        }
                        // Before the first successful fetch, camera events refresh rows behind the
                        // wait view without revealing them.
                        if (linksLoaded)
                            ShowWait(false);
                        // Makes the list call getView again, which rereads viewerShares for each
                        // spinner.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
    }

    @Override
    public void ImageUpdate(CamImage image) {
        // DON't CARE
    }

    @Override
    public void CameraAddOrUpdate(CamInfo added) {

        // A changed camera only needs the rows redrawn; shares are not refetched here.
        RebuildList();

    }

    @Override
    public void CameraDelete(Long camId) {
        RebuildList();

    }

    @Override
    public void AllCameraUpdate() {
        RebuildList();

    }

    /**
     * Rows come from CameraListManager's own-camera list by position; each row's spinner level
     * comes from viewerShares.
     */
    public class MyAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater layoutInflater;

        /**
         * Decoded once per adapter and shown for cameras without image data.
         */
        Bitmap noThumbIcon = null;
        /**
         * One spinner adapter shared by every row; its positions are the permission levels.
         */
        ArrayAdapter<CharSequence> permissionAdapter;

        MyAdapter(Context c) {
            context = c;
            layoutInflater = LayoutInflater.from(context);
            noThumbIcon = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.logo);
            permissionAdapter = ArrayAdapter.createFromResource(c, R.array.camerapermissionsspinner,
                    android.R.layout.simple_spinner_item);
            permissionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public int getCount() {
            // Count and items both come from CameraListManager, so they stay consistent with each
            // other.
            return CameraListManager.GetMyCameraCount();
        }

        public Object getItem(int position) {
            return CameraListManager.GetMyCameraByPosition(position);
        }

        public long getItemId(int position) {
            // Position doubles as the id; no stable camera id is exposed.
            return position;
        }

        // renders the items inside the listView
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given, so every field below must be set again for the new
            // camera.
            View listItem = convertView;

            try {
                if (convertView == null) {
                    new View(context);
                    listItem = layoutInflater.inflate(R.layout.linkcameralistitem, null);
                }

                // // *********************************** testing
                long time1 = Utility.GetUWTime();
                // *** Get the camera
                CamInfo cam = CameraListManager.GetMyCameraByPosition(position);

                if (cam != null) {
                    long time2 = Utility.GetUWTime();
                    // Logs lookups slower than 20 ms.
                    if (time2 - time1 > 20) {
                        CamLogger.Info("Camera info took "
                                + (time2 - time1)
                                + " ms!!");
                    }
                    // // *********************************** testing

                    // //*** Show the last image
                    final NativeJpegView thumbView = (NativeJpegView) listItem
                            .findViewById(R.id.linkCameraThumb);
                    try {
                        // Uses the JPEG only when data is present; rotation is orientation plus
                        // 90, e.g. 0 becomes 90.
                        if (cam.currentImage != null && cam.currentImage.hasData && cam.currentImage.data != null) {
                            thumbView
                                    .SetJpeg(cam.currentImage.data,
                                            cam.currentImage.getOrientation() + 90,
                                            true);
                        }

                        else {
                            thumbView.SetBitmap(noThumbIcon, 1, true);
                        }
                    } catch (Exception e) {
                        CamLogger.Error(e, true);
                    }
                    // *** Show the camera name
                    TextView textView = (TextView) listItem
                            .findViewById(R.id.linkCameraName);
                    if (cam.name == null)
                        textView.setText("");
                    else {
                        // Marks the camera running on this device; needs deviceID to be set.
                        if (cam.deviceID
                                .equals(StoredPreferences.GetDeviceID())) {
                            textView.setText("This Camera (" + cam.name + ")");
                        } else {
                            textView.setText(cam.name);
                        }
                    }
                    final Spinner camPermission = (Spinner) listItem.findViewById(R.id.spinnerlinkCameraPermission);
                    camPermission.setAdapter(permissionAdapter);
                    camPermission.setVisibility(View.VISIBLE);
                    ShareProperties shareProperties = null;
                    // Matches the camera's deviceID to a share's camID; the first match wins.
                    for (ShareProperties sp : viewerShares) {
                        if (cam.deviceID.equals(sp.camID)) {
                            shareProperties = sp;
                            break;
                        }
                    }
                    // Detaches the listener a recycled row may carry before its spinner is
                    // rebound.
                    camPermission.setOnItemSelectedListener(null);
                    // Without a share, the row starts at level 0 with the counterpart as viewer,
                    // so picking a level creates the share.
                    if (shareProperties == null) {
                        shareProperties = new ShareProperties();
                        shareProperties.level = 0;
                        shareProperties.camID = cam.deviceID;
                        shareProperties.owner = StoredPreferences.GetUserName();
                        if (isOwner) {
                            shareProperties.viewer = viewlink.viewer;
                        } else {
                            shareProperties.viewer = viewlink.owner;
                        }
                    }

                    // The tag holds this row's share so the listener reads the current binding,
                    // not a stale one.
                    camPermission.setTag(shareProperties);
                    camPermission.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            ShareProperties props = (ShareProperties) camPermission.getTag();
                            // setSelection during binding also fires this, but with the stored
                            // level, so only a real user change queues an upload.
                            if (props.level != pos) {
                                UpdatePermission(props.camID,
                                        props.viewer,
                                        pos);
                                // Updating the level stops repeated selection events from queueing
                                // the same change.
                                props.level = pos;
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // The share level is used directly as the spinner position.
                    camPermission.setSelection(shareProperties.level);
                } else {
                    CamLogger.Error("Could not find camera for camera list");
                }
            } catch (Exception e) {
                // Errors are logged and the partly bound row is still returned.
                CamLogger.Error("Error building link item");
                CamLogger.Error(e, true);
                // On failure the row is returned as far as it was bound.
            }

            return listItem;
        }

    }

    @Override
    public void CameraSettingsChange(long camid, CameraSettings newSetting) {
        // DON'T CARE
    }

    @Override
    public void CameraDisconnect(long camid) {
        // DON'T CARE
    }

    @Override
    public void CameraConnect(long camid) {
        // DON'T CARE
    }

    @Override
    public void UpdatesLost() {
        // After lost updates the rows are rebuilt from the current camera list.
        RebuildList();

    }
}
