/*
 * Keeps the viewer's in-memory camera list and groups its cameras by server into connections, each
 * running one camera client. Start sets up the database and settings, builds the lists from the
 * database, and registers instances of this class as receivers for event sync, camera clients and
 * image RPC. It then starts a background download that merges the server's list into the database.
 * After each change to the camera list (download, database refresh, delete), UpdateServerList
 * starts, retargets or kills clients, and registered update receivers are told. listSync guards
 * the lists, clientStartStopSync guards client start and stop, and queryLock lets one download
 * thread run at a time.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.shared.CameraClientFinder;

public class CameraListManager implements net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver, CameraClientFinder {
	
	/**
	 * Lock for camList and connList; where both locks are taken (CreateLists, Shutdown), listSync
	 * is taken before clientStartStopSync.
	 */
	private static Object listSync = new Object();
	/**
	 * One ViewConnection per distinct server string among the cameras in camList; stays null until
	 * CreateLists runs.
	 */
	private static ArrayList<ViewConnection> connList = null;
	/**
	 * Kept in the order OrderedInsertIntoList gives: the user's own cameras first, then other
	 * owners by name and device ID.
	 */
	private static ArrayList<CamInfo> camList = null;
	private static Context context = null;
	private static CopyOnWriteArrayList<CameraUpdateReceiver> updateReceivers = new CopyOnWriteArrayList<CameraUpdateReceiver>();
	/**
	 * -1 means no camera is set for live view.
	 */
	private static long currentLiveViewDevice = -1;
	private static Object clientStartStopSync = new Object();
	
	/**
	 * Context must be stored and CameraDBManager initialised before CreateLists reads cameras from
	 * the database.
	 */
	public static void Start(Context appContext) {
		synchronized (listSync) {
			CameraListManager.context = appContext;
			CameraDBManager.Init(CameraListManager.context);
			net.ixlavia.cloudcamera.viewer.shared.Settings.Init(CameraListManager.context);
		}
		CreateLists();
		net.ixlavia.cloudcamera.viewer.events.EventSync.Start(appContext, new CameraListManager());
		CameraClient.Init(new CameraListManager(), appContext);
		net.ixlavia.cloudcamera.viewer.images.ImageRPC.SetImageReceiver(new CameraListManager());
		synchronized (listSync) {
			// Both branches end in ReloadAllData(false, ...); the first also clears the downloaded
			// flag through UpdatesLost.
			if (!net.ixlavia.cloudcamera.viewer.shared.Settings.CamerasDownloaded()) {
				new CameraListManager().UpdatesLost();
			}
			else {
				ReloadAllData(false, appContext);
			}
		}
	}
	
	/**
	 * Builds four text blocks: counters, connections with their cameras and client dumps, the full
	 * camera list, and receiver class names. Each block catches its own exceptions, so one failed
	 * dump still leaves the other blocks.
	 */
	public static ArrayList<String> GetDebugInfo() {
		ArrayList<String> strings = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		builder.append("Camera query running:" + queryRunning + "\n");
		builder.append("View list cameras:" + numCameras + "\n");
		strings.add(builder.toString());

		builder = new StringBuilder();
		builder.append("Dumping connections\n");
		try {
			if (connList == null) {
				builder.append("\tconnList is null");
			}
			else
			{
				for (int i = 0; i < connList.size(); i++) {
					ViewConnection vc = connList.get(i);
					builder.append("\tConnection " + i + " to " + vc.server + "\n");
					builder.append("\t\tCameras\n");
					if (vc.cams.size() > 0) {
						for (int j = 0; j < vc.cams.size(); j++) {
							CamInfo ci = vc.cams.get(j);
							ArrayList<String> settingsDump = ci.dumpInfo();
							for (String str : settingsDump) {
								builder.append("\t\t\t" + str );
							}
						}
					}
					else {
						builder.append("\t\t\t no cameras\n");
					}
					CameraClient cc = vc.client;
					builder.append("\t\tCameraClient\n");
					if (cc == null) {
						builder.append("\t\t\t no camera client\n");
					}
					else {
						ArrayList<String> settingsDump = cc.dumpInfo();
						for (String str : settingsDump) {
							builder.append("\t\t\t" + str );
						}
					}
				}
			}
		}
		catch (Exception e) {
			builder.append("Failed dumping connections\n");
			builder.append(Log.getStackTraceString(e));
		}
		strings.add(builder.toString());

		builder = new StringBuilder();
		builder.append("Dumping Camera List\n");
		try {
			if (camList == null) {
				builder.append("\tCamList is null");
			}
			else {
				for (int i = 0; i < camList.size(); i++) {
					CamInfo ci = camList.get(i);
					ArrayList<String> settingsDump = ci.dumpInfo();
					for (String str : settingsDump) {
						builder.append("\t" + str );
					}
				}
			}
		}
		catch (Exception e) {
			builder.append("Failed dumping camera list\n");
			builder.append(Log.getStackTraceString(e));
		}
		strings.add(builder.toString());

		builder = new StringBuilder();
		builder.append("Dumping Receivers\n");
		try {
			for (CameraUpdateReceiver receiver : updateReceivers) {
				builder.append("\t" + receiver.getClass().getName() + "\n");
			}
		}
		catch (Exception e) {
			builder.append("Failed dumping receivers\n");
			builder.append(Log.getStackTraceString(e));
		}
		strings.add(builder.toString());

		return strings;
	}
	
	
	/**
	 * Stops event sync, then kills every running client and empties connList; camList is kept.
	 * connList is iterated directly, so CreateLists must have run.
	 */
	public static void Shutdown() {
		synchronized (listSync) {
			net.ixlavia.cloudcamera.viewer.events.EventSync.Shutdown();
			synchronized (clientStartStopSync) {
				for (ViewConnection conn : connList) {
					if (conn.client != null) {
						KillClient(conn);
					}
				}
				connList.clear();
			}
		}
	}
	
	/**
	 * Lists are only built on the first call, while connList is null; later calls just rebuild the
	 * connections and notify receivers.
	 */
	public static void CreateLists() {
		synchronized (listSync) {
			synchronized (clientStartStopSync) {
				if (connList == null) {
					CamLogger.Info("Creating new conn list");
					connList = new ArrayList<ViewConnection>();
					CamLogger.Info("Creating new camera list");
					ArrayList<CamInfo> dbList = CameraDBManager.GetAllCameras();
					ArrayList<CamInfo> newList = new ArrayList<CamInfo>();
					if (dbList != null) {
						for (int i = 0; i < dbList.size(); i++) {
							OrderedInsertIntoList(newList, dbList.get(i));
						}
						// On the first call camList is still null, and FindCamInfo returns null
						// for a null list, so nothing is copied.
						CopyLocalInfoToNewList(newList);
					}
					camList = newList;
				}
			}
		}
		synchronized (listSync) {
			UpdateServerList();
		}
		// Receivers are called outside both locks.
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).AllCameraUpdate();
		}
	}
	
	public static void AddUpdateReceiver(CameraUpdateReceiver callback) {
		updateReceivers.add(callback);
	}

	public static void RemoveUpdateReceiver(CameraUpdateReceiver callback) {
		updateReceivers.remove(callback);
	}
	
	/**
	 * Cameras of the current user are never removed here; for any other owner, their cameras are
	 * removed from the database, from event storage and from camList.
	 */
	public static void DeleteLinkedCameras(String owner) {
		String userName = StoredPreferences.GetUserName();
		if(owner == userName || (owner != null && owner.equals(userName))) return;
			synchronized (listSync) {
				if(camList != null){
					// Matches are collected first, because removing from camList inside its own
					// for-each loop would throw ConcurrentModificationException.
					ArrayList<CamInfo> deletedCameras = new ArrayList<CamInfo>();
					for (CamInfo info : camList) {
						if(info.owner.equals(owner)) {
							deletedCameras.add(info);
						}
					}
					for (CamInfo info : deletedCameras) {
						CameraDBManager.DeleteCamera(info.deviceID);
						net.ixlavia.cloudcamera.viewer.events.EventSync.DeleteEvents(info.deviceID);
						camList.remove(info);
					}
					UpdateServerList();
					for (int i = 0; i < updateReceivers.size(); i++) {
						updateReceivers.get(i).AllCameraUpdate();
					}
				}
			}
	}
	
	/**
	 * Linear search by device ID; returns null for a null list or when nothing matches.
	 */
	private static CamInfo FindCamInfo(ArrayList<CamInfo> cameras, Long camID) {
		if (cameras != null) {
			for (CamInfo info : cameras) {
				if (info.deviceID.equals(camID)) {
					return info;
				}
			}
		}
		return null;
	}
	
	private static ViewConnection FindConnection(ArrayList<ViewConnection> connections, String server) {
		for (ViewConnection conn : connections) {
			if (conn.server.equals(server)) {
				return conn;
			}
		}
		return null;
	}
	
	/**
	 * The long ID is boxed to Long for equals, so it matches on numeric value.
	 */
	private static ViewConnection FindConnection(ArrayList<ViewConnection> connections, long camID) {
		for (ViewConnection conn : connections) {
			for (CamInfo cam : conn.cams) {
				if (cam.deviceID.equals(camID)) {
					return conn;
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Switching to a different camera clears the previous live view first. The client call is made
	 * outside listSync. The ID is recorded even when no client exists, so CameraConnect can
	 * request live view again when the camera comes online.
	 */
	public static void SetLiveViewCamera(Long camID) {
		ViewConnection conn;
		synchronized (listSync) {
			if (camID != currentLiveViewDevice) {
				DisableLiveView();
			}
			conn = FindConnection(connList, camID);
		}
		if (conn != null) {
			if (conn.client != null) {
				conn.client.SetLiveViewCamera(camID);
			}
		}
		currentLiveViewDevice = camID;
	}
	
	/**
	 * Live view is cleared through the connection that holds the current device; if no connection
	 * holds it, the field is just reset to -1.
	 */
	public static void DisableLiveView() {
		ViewConnection conn = null;
		synchronized (listSync) {
			if (connList != null) {
				conn = FindConnection(connList, currentLiveViewDevice);
				if (conn == null) {
					currentLiveViewDevice = -1;
					return;
				}
			}
		}
		if (conn == null) return;
		conn.client.ClearLiveViewCamera();
		currentLiveViewDevice = -1;
	}
	
	/**
	 * Callers hold listSync. It runs in three passes: empty each connection's camera list, put
	 * each camera into the connection for its server (creating connections as needed), then kill
	 * and remove empty connections and start or update the rest. Example: cameras A and B on S1
	 * and C on S2, with an old connection for S3, give connections for S1 and S2 while the S3
	 * client is shut down. Afterwards every connection in connList has at least one camera and a
	 * client.
	 */
	private static void UpdateServerList() {
		if (connList == null || camList == null) return;
		CamLogger.Info("Rebuilding camera client list");
		for (ViewConnection conn : connList) {
			conn.cams = new ArrayList<CamInfo>();
		}

		CamInfo ci;
		for (int i = 0; i < camList.size(); i++) {
			ci = camList.get(i);
			synchronized (clientStartStopSync) {
				ViewConnection conn = FindConnection(connList, ci.server);
				if (conn == null) {
					// The new connection has no client yet; the third pass starts one.
					conn = new ViewConnection(ci);
					conn.server = ci.server;
					conn.cams = new ArrayList<CamInfo>();
					connList.add(conn);
				}
				conn.cams.add(ci);
			}
		}
		synchronized (clientStartStopSync) {
			int i = 0;
			while (i < connList.size()) {
				ViewConnection conn = connList.get(i);
				if (conn.cams.size() == 0) {
					CamLogger.Info("Killing a client with no cams");
					KillClient(conn);
					// Removal shifts the next connection into slot i, so i stays
					connList.remove(conn);
					continue;
				}
				// A client is only started for connections that have none, which here are the ones
				// created in the pass above.
				if (conn.client == null) {
					CamLogger.Info("Starting a new client");
					StartClient(conn);
				}
				else {
					CamLogger.Info("Adding " + conn.cams.size() + " cameras to existing client");
					// An existing client is handed the freshly built list for its server.
					conn.client.SetCamList(conn.cams);
				}
				i++;
			}
		}
		CamLogger.Info("Camera list built");
	}
	
	/**
	 * The client shares the connection's camera list and runs against the stored context, which
	 * Start or ReloadAllData must have set.
	 */
	private static void StartClient(ViewConnection conn) {
		synchronized (clientStartStopSync) {
			CamLogger.Info("Starting clien with " + conn.cams.size() + " cameras");
			conn.client = new net.ixlavia.cloudcamera.viewer.cameras.CameraClient(conn.cams);
			conn.client.Run(CameraListManager.context, conn.server);
		}
	}
	
	/**
	 * Expects conn.client to be non-null; after shutdown the connection has no client until
	 * StartClient runs again.
	 */
	private static void KillClient(ViewConnection conn) {
		synchronized (clientStartStopSync) {
			conn.client.Shutdown();
			conn.client = null;
		}
	}
	
	public static net.ixlavia.cloudcamera.viewer.cameras.CameraClient GetCamClient(Long camID) {
		synchronized (listSync) {
			ViewConnection conn = FindConnection(connList, camID);
			return conn == null ? null : conn.client;

		}
	}
	
	/**
	 * Device IDs of cameras owned by the current user, filled lazily by CountMyCameras.
	 */
	static ArrayList<Long> myCameras = null;
	/**
	 * Count of cameras other than this device's own camera; -1 until CountCameras runs.
	 */
	static int numCameras = -1;
	/**
	 * Index in camList of the camera whose device ID is this device's, or -1; the position getters
	 * skip over it.
	 */
	static int ourCamPosition = -1;
	
	private static boolean IsThisCamera(int position) {
		synchronized (listSync) {
			return camList.get(position).deviceID.equals(StoredPreferences.GetDeviceID());
		}
	}
	
	private static boolean IsMyCamera(int position) {
		synchronized (listSync) {
			return camList.get(position).owner.equals(StoredPreferences.GetUserName());
		}
	}
	
	/**
	 * Position counts cameras without this device's own one and is mapped to a camList index.
	 * Example: with ourCamPosition 2, position 2 maps to index 3, and its previous index 2 is
	 * skipped to 1. The result is true when the owner differs, ignoring case, from the previous
	 * shown camera; position 0 is always true.
	 */
	public static boolean IsNewUserByPosition(int position) {
		if(position == 0) return true;
		if (ourCamPosition >= 0 && position >= ourCamPosition) position += 1;
		int prevPosition = position - 1;
		if (prevPosition == ourCamPosition) prevPosition -= 1;
		if (prevPosition < 0) return true;
		if (position >= camList.size()) return false;
		synchronized (listSync) {
			return !camList.get(position).owner.equalsIgnoreCase(camList.get(prevPosition).owner); 
		}
	}
	
	/**
	 * Same mapping as IsNewUserByPosition. Example: with ourCamPosition 0, position 0 reads index
	 * 1. Returns null past the end of the list.
	 */
	public static CamInfo GetCameraByPosition(int position) {
		CamInfo info;
		synchronized (listSync) {
			if (ourCamPosition >= 0 && position >= ourCamPosition) position += 1;
			if (camList.size() <= position) {
				info = null;
			}
			else {
				info = camList.get(position);
			}
		}
		return info;
	}
	
	/**
	 * Owner is matched with case-sensitive equals, while OrderedInsertIntoList ignores case.
	 */
	public static void CountMyCameras() {
		synchronized (listSync) {
			myCameras = new ArrayList<Long>();
			for (int i = 0; i < camList.size(); i++) {
				if (IsMyCamera(i)) {
					myCameras.add(camList.get(i).deviceID);
				}
			}
		}
	}

	/**
	 * The cache is rebuilt whenever it is null or empty, so a user with no cameras recounts on
	 * every call.
	 */
	public static int GetMyCameraCount() {
		synchronized (listSync) {
			if (camList == null) return 0;
			if (myCameras == null || myCameras.size() == 0) {
				CountMyCameras();
			}
			return myCameras.size();
		}
	}
	
	/**
	 * Position indexes myCameras, so GetMyCameraCount must have filled it first.
	 */
	public static CamInfo GetMyCameraByPosition(int position) {
		synchronized (listSync) {
			Long deviceID = myCameras.get(position);
			return FindCamInfo(camList, deviceID);
		}
	}
	
	/**
	 * Recomputes both numCameras and ourCamPosition from camList; GetCameraCount reuses numCameras
	 * once it is no longer -1.
	 */
	public static int CountCameras() {
		synchronized (listSync) {
			int count = 0;
			ourCamPosition = -1;
			for (int i = 0; i < camList.size(); i++) {
				if (!IsThisCamera(i)) {
					count++;
				}
				else {
					// If several entries match this device's ID, the last one wins.
					ourCamPosition = i;
				}
			}
			numCameras = count;
		}
		return numCameras;
	}
	
	public static int GetCameraCount() {
		synchronized (listSync) {
			if (camList == null) return 0;
			if (numCameras == -1) {
				CountCameras();
			}
			return numCameras;
		}
	}
	
	public static Long[] GetCameraIDs() {
		synchronized (listSync) {
			if (camList == null) {
				return new Long[0];
			}
			Long[] camIDs = new Long[camList.size()];
			for (int i = 0; i < camIDs.length; i++) {
				camIDs[i] = camList.get(i).deviceID;
			}
			return camIDs;
		}
	}
	
	/**
	 * Returns false when the camera has no connection or client.
	 */
	public static boolean TriggerCameraEvent(Long camID) {
		synchronized (listSync) {
			ViewConnection conn = FindConnection(connList, camID);
			return conn == null || conn.client == null ? false : conn.client.TriggerCameraEvent(camID);
		}
	}
	
	
	public static CamInfo GetCamInfo(Long camID) {
		synchronized (listSync) {
			return FindCamInfo(camList, camID);
		}
	}
	
	/**
	 * The in-memory name is set before the database write; receivers are told only when the write
	 * succeeds.
	 */
	public static boolean SetCamName(Long camID, String name) {
		CamInfo info;
		synchronized (listSync) {
			info = FindCamInfo(camList, camID);
			if (info == null) return false;
			info.name = name;
			if (!CameraDBManager.UpdateName(camID, name)) return false;
		}
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).CameraAddOrUpdate(info);
		}
		return true;
	}
	
	public static String GetCameraName(Long camID) {
		synchronized (listSync) {
			if (camList == null) return "";
			CamInfo camInfo = FindCamInfo(camList, camID);
			if (camInfo == null) return "";
			return camInfo.name;
		}
	}
	
	/**
	 * Receivers are told even when no camera matches, in which case they receive null.
	 */
	public static void SetNotify(Long camID, boolean notify) {
		CamInfo info;
		synchronized (listSync) {
			info = FindCamInfo(camList, camID);
			if (info != null) {
				info.notify = notify;
				CameraDBManager.UpdateNotify(camID, notify);
			}
		}
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).CameraAddOrUpdate(info);
		}
	}
	
	public static boolean SettingsChange(Long camID) {
		synchronized (listSync) {
			ViewConnection conn = FindConnection(connList, camID);
			return conn == null || conn.client == null ? false : conn.client.SettingsChange(camID);
		}
	}
	
	/**
	 * queryRunning is set by ReloadAllData and cleared by CamDownloadWorker when it finishes, so a
	 * second reload while one runs just returns.
	 */
	static Object queryLock = new Object();
	static Boolean queryRunning = false;
	@Override
	public void AllCameraUpdate() {
		CamLogger.Info("Refreshing cameras from database");
		synchronized (listSync) {
			ArrayList<CamInfo> dbList = CameraDBManager.GetAllCameras();
			ArrayList<CamInfo> newList = new ArrayList<CamInfo>();
			for (int i = 0; i < dbList.size(); i++) {
				OrderedInsertIntoList(newList, dbList.get(i));
			}
			// Must run before camList is replaced, because it looks up the old entries in camList.
			CopyLocalInfoToNewList(newList);
			camList = newList;
			UpdateServerList();
			CamLogger.Info("Camlist now has " + camList.size() + "cameras");
		}
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).AllCameraUpdate();
		}		
	}
	
	@Override
	public void ImageUpdate(CamImage image) {
		synchronized (listSync) {
			CamInfo oldInfo = FindCamInfo(camList, image.camID);
			if (oldInfo == null) {
				CamLogger.Error("Image received from unknown camera " + image.camID);
				return;
			}
			if (oldInfo.currentImage == null || oldInfo.currentImage.time < image.time) {
				oldInfo.currentImage = image;
				oldInfo.hasImage = true;
			}
		}
		net.ixlavia.cloudcamera.viewer.events.EventSync.NotifyImageDownloaded(image);
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).ImageUpdate(image);
		}
	}
	
	@Override
	public void CameraSettingsChange(long camid, CameraSettings settings) {
		boolean camFound = false;
		synchronized (listSync) {
			CamInfo info = FindCamInfo(camList, camid);
			if (info != null) {
				info.settings = settings;
				camFound = true;
			}
		}
		if (camFound) {
			for (int i = 0; i < updateReceivers.size(); i++) {
				updateReceivers.get(i).CameraSettingsChange(camid, settings);
			}
		}
	}
	
	@Override
	public void CameraAddOrUpdate(CamInfo info) {
		while (true) {
			CamLogger.Error("Called where not wanted");
		}
	}
	
	/**
	 * Carries over state that the new entry did not bring: the old image unless newImage is set,
	 * settings only when the new entry has none, and always notify and online.
	 */
	private static void CopyLocalInfo(CamInfo oldCam, CamInfo newCam, boolean newImage) {
		if (!newImage && oldCam.currentImage != null) {
			newCam.currentImage = oldCam.currentImage;
			newCam.hasImage = true;
		}
		if (oldCam.settings != null && newCam.settings == null) {
			newCam.settings = oldCam.settings;
		}
		newCam.notify = oldCam.notify;
		newCam.online = oldCam.online;
	}
	
	private static void CopyLocalInfoToNewList(ArrayList<CamInfo> infos) {
		synchronized (listSync) {
			for (int i = 0; i < infos.size(); i++) {
				CamInfo oldInfo = FindCamInfo(camList, infos.get(i).deviceID);
				if (oldInfo != null) {
					CopyLocalInfo(oldInfo, infos.get(i), false);
				}
			}
		}
	}
	
	
	@Override
	public void CameraDelete(Long camID) {
		synchronized (listSync) {
			CameraDBManager.DeleteCamera(camID);
			net.ixlavia.cloudcamera.viewer.events.EventSync.DeleteEvents(camID);
			CamInfo info = FindCamInfo(camList, camID);
			if (info != null) {
				camList.remove(info);
			}
			UpdateServerList();
			net.ixlavia.cloudcamera.viewer.events.EventSync.WakeUp();
			for (int i = 0; i < updateReceivers.size(); i++) {
				updateReceivers.get(i).CameraDelete(camID);
			}
		}
	}
	@Override
	public void UpdatesLost() {
		net.ixlavia.cloudcamera.viewer.shared.Settings.SetCamsDownloaded(false);
		if(CameraListManager.context != null) {
			ReloadAllData(false, CameraListManager.context);
		}
	}
	
	/**
	 * The context is only stored if none was set before. The queryRunning check means at most one
	 * download thread is started per run.
	 */
	public static void ReloadAllData(final boolean deleteFirst, Context newContext) {
		if (context == null) context = newContext;
		synchronized (queryLock) {
			if (queryRunning) {
				CamLogger.Info("Already running camera list query");
				return;
			}
			queryRunning = true;			
		}
		CamLogger.Info("Downloading cameras");
		if (context != null) {
			Thread t = new Thread(new Runnable() { @Override public void run() { CamDownloadWorker(deleteFirst); }});
			t.start();
		}
		else {
			net.ixlavia.cloudcamera.viewer.shared.Settings.SetCamsDownloaded(false);
		}
	}
	
	
	@SuppressLint("DefaultLocale")
	private static void OrderedInsertIntoList(ArrayList<CamInfo> cams, CamInfo cam) {
		String camOwner = cam.owner.toLowerCase();
		String userName = StoredPreferences.GetUserName();
		Long devID = cam.deviceID;
		if (userName != null && devID != null) {
			String user = userName.toLowerCase();
			if (user != null) {
				if (user.equals(camOwner)) {
					cams.add(0, cam);
				}
				else {
					for (int i = 0; i < cams.size(); i++) {
						CamInfo listCam = cams.get(i);
						if (listCam.owner.equalsIgnoreCase(user)) {
							continue;
						}
						int compareName = listCam.owner.compareToIgnoreCase(camOwner);
						boolean insert = false;
						if (compareName > 0)
							insert = true;
						else if (compareName == 0 && listCam.deviceID.compareTo(devID) > 0)
							insert = true;
						if (insert) {
							cams.add(i, cam);
							return;
						}
					}
					cams.add(cam);
				}
			}
		}
	}
	

	/**
	 * Runs on its own thread until a camera list is parsed, then applies it under listSync,
	 * rebuilds connections, sets the downloaded flag, wakes event sync and tells receivers outside
	 * the lock.
	 */
	private static void CamDownloadWorker(boolean delete) {
		Thread.currentThread().setName("Camera List Updater");
		CamLogger.Info("Starting camera update");
		// Retries the download every 3 seconds until a camera list is received
		while (true) {
			CamInfo[] downloadCams = null;
			try {
				while (true) {
					CamLogger.Info("Attempting camera download " + (delete ? "With delete first" : ""));
					// Without a user name, downloadCams stays null, so the outer loop sleeps 3
					// seconds and tries again.
					if (!StoredPreferences.CheckUserName()) {
						break;
					}
					Object cancelObject = new Object();
					WebResponse response;
					response = WebClient.GetCameraList(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(), cancelObject);
					if (response != null) {
						if (!response.success) {
							AccountController.HandleErrorResponse(null, CameraListManager.context, response);
							// After the account controller handles the error response, the request
							// is retried at once; a null response also repeats the inner loop.
							continue;
						}
						downloadCams = CamInfo.ArrayFromJson(response.data);
						break;
					}
				}
			} catch (Exception e) {
				CamLogger.Error("Failed to download cameras " + e);
				CamLogger.Error(e, true);
			}
			if (downloadCams == null) {
				net.ixlavia.cloudcamera.shared.Utility.Sleep(3000);
				continue;
			}
			CamLogger.Info("Downloaded " + downloadCams.length + " cameras");
			synchronized (listSync) {						
				try {
					// Delete mode wipes stored cameras and events and stores every downloaded
					// camera with event sync reset to unsynced and lastSync 0.
					if (delete) {
						CameraDBManager.DeleteAllCameras();
						net.ixlavia.cloudcamera.viewer.events.EventSync.DeleteAllEvents();
						ArrayList<CamInfo> newCams = new ArrayList<CamInfo>();
						CamInfo newInfo;
						for (int i = 0; i < downloadCams.length; i++) {
							OrderedInsertIntoList(newCams, downloadCams[i]);
						}
						for (int i = 0; i < newCams.size(); i++) {
							newInfo = newCams.get(i);
							newInfo.eventsSynced = false;
							newInfo.lastSync = 0;
							CameraDBManager.AddOrUpdateCamera(newInfo);
						}
						camList = newCams;
						CamLogger.Info("Renewed camera list with " + camList.size() + " cameras");
					}
					else {
						// The old list is kept to find cameras that vanished from the server; it
						// is empty when no list existed.
						ArrayList<CamInfo> currentCams = camList;
						if (currentCams == null) {
							currentCams = new ArrayList<CamInfo>();
						}
						ArrayList<CamInfo> newCams = new ArrayList<CamInfo>();
						for (int i = 0; i < downloadCams.length; i++) {
							OrderedInsertIntoList(newCams, downloadCams[i]);
						}
						CamInfo newInfo;
						for (int i = 0; i < newCams.size(); i++) {
							newInfo = newCams.get(i);
							CamInfo oldInfo = FindCamInfo(currentCams, newInfo.deviceID);
							if (oldInfo != null) {
								// Known cameras keep their local image, settings, notify and
								// online state, and only their remote fields are written to the
								// database.
								CopyLocalInfo(oldInfo, newInfo, false);
								CameraDBManager.UpdateRemoteData(newInfo);
							}
							else {
								CameraDBManager.AddOrUpdateCamera(newInfo);
							}
						}
						Long deviceID;
						// Cameras in the old list but missing from the download are removed from
						// the database and their events deleted.
						for (int i = 0; i < currentCams.size(); i++) {
							deviceID = currentCams.get(i).deviceID;
							CamInfo newCam = FindCamInfo(newCams, deviceID);
							if (newCam == null) {
								CameraDBManager.DeleteCamera(deviceID);
								EventDBManager.DeleteCamEvents(deviceID);
							}
						}
						camList = newCams;
						CamLogger.Info("Updated camera list with " + camList.size() + " cameras");
					}
					UpdateServerList();
					CamLogger.Info("Cameras downloaded");
					net.ixlavia.cloudcamera.viewer.shared.Settings.SetCamsDownloaded(true);
					net.ixlavia.cloudcamera.viewer.events.EventSync.WakeUp();
				}
				catch (Exception e) {
					CamLogger.Error("Failed to build camera list" + e);
					CamLogger.Error(e, true);
				}
			}
			try {
				for (int i = 0; i < updateReceivers.size(); i++) {
					updateReceivers.get(i).AllCameraUpdate();
				}
			}
			catch (Exception e) {
				CamLogger.Error("Failed to send camera update" + e);
				CamLogger.Error(e, true);
			}
			// Clears the flag so the next ReloadAllData can start a download; notify wakes one
			// thread waiting on queryLock.
			synchronized (queryLock) {
				queryRunning = false;
				queryLock.notify();
			}
			return;
		}
	}
	
	
	@Override
	public CameraClient FindClient(Long camID) {
		return GetCamClient(camID);
	}
	
	@Override
	public void CameraDisconnect(long camID) {
		synchronized (listSync) {
			CamInfo info = FindCamInfo(camList, camID);
			if (info != null) {
				info.online = false;
			}
		}
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).CameraDisconnect(camID);
		}
	}
	
	@Override
	public void CameraConnect(long camID) {
		synchronized (listSync) {
			CamInfo info = FindCamInfo(camList, camID);
			if (info != null) {
				info.online = true;
			}
		}
		for (int i = 0; i < updateReceivers.size(); i++) {
			updateReceivers.get(i).CameraConnect(camID);
		}
		// A camera that was chosen for live view asks for it again after reconnecting.
		if (camID == CameraListManager.currentLiveViewDevice) {
			SetLiveViewCamera(camID);
		}
	}
	/**
	 * The camera is removed locally only after the server-side delete reports success.
	 */
	public static boolean DeleteCamera(Context context, Object cancelObject, long camID) {
		boolean deleted = false;
		deleted = AccountController.DeleteCamera(context, cancelObject, camID);
		if (deleted) {
			new CameraListManager().CameraDelete(camID);
		}
		return deleted;
	}
}
