/*
 * Keeps a process-wide, name-sorted list of the user's Facebook friends who use the app but have
 * no stored link yet, and sends the user's Facebook id to the app's server. RefreshFriends needs a
 * session and a stored Facebook id. GetFriends then queries the friends on a background thread,
 * swaps in the new list and notifies every registered ShareUpdateReceiver. Readers use the list
 * under listSync, and numFriends caches its size. SetServerFacebookID and GetUser each run one
 * call at a time, guarded by flags under fbSyncObject, and report through a
 * FacebookUpdateReceiver.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import android.content.Context;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendManager {

	/**
	 * Minimum gap between unforced friend queries is 2 × 60 × 1000 = 120,000 ms; an unforced call
	 * 90,000 ms after the last query returns without querying.
	 */
	static final long	FRIEND_GET_MIN_INTERVAL	= 2 * 60 * 1000; // 2 mins

	private static Object	listSync		= new Object();
	static ArrayList<FriendHolder>	friends		= new ArrayList<FriendHolder>();
	/**
	 * -1 means not counted yet. GetFriendCount fills it lazily; after that only CountFriends
	 * recomputes it, so a replaced list keeps the old count until CountFriends runs.
	 */
	static int				numFriends	= -1;

	/**
	 * Copy-on-write, so the refresh thread can iterate while other threads add or remove receivers
	 * without a ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<ShareUpdateReceiver> updateReceivers = new CopyOnWriteArrayList<ShareUpdateReceiver>();

	static boolean refreshRunning = false;
	static long lastFriendGet = 0;

	static Thread facebookSetterThread = null;
	static boolean setterRunning = false;


	static Object fbSyncObject = new Object();




	public static void CountFriends() {
		if (friends != null) {
			synchronized (listSync) {			
				numFriends = friends.size();
			}
		}
	}


	public static int GetFriendCount() {
		synchronized (listSync) {
			if (friends == null) return 0;
			if (numFriends == -1) {
				numFriends = friends.size();
			}
			return numFriends;
		}
	}



	public static FriendHolder GetFriendByPosition(int position) {
		synchronized (listSync) {
			if (friends != null && friends.size() > position) {
				return friends.get(position);
			}
			return null;
		}
	}


	public static void AddUpdateReceiver(ShareUpdateReceiver callback) {
		updateReceivers.add(callback);
	}

	public static void RemoveUpdateReceiver(ShareUpdateReceiver callback) {
		updateReceivers.remove(callback);
	}


	/**
	 * Uses the active session, else tries to reopen one from the token cache. With no session or
	 * no stored Facebook id, nothing is fetched and no receiver is called.
	 */
	public static void RefreshFriends(Context context, boolean forceRefresh) {
		Session session = Session.getActiveSession();
		if (session == null) {
			try {
				session = Session.openActiveSessionFromCache(context);
			} catch (Exception ex) { }
			if (session == null) return;
		}

		String idString = StoredPreferences.GetFacebookID();
		if (idString == null || idString.trim().isEmpty()) {
			return;
		}			

		GetFriends(session, forceRefresh);
	}



	/**
	 * The running flag is claimed first, and every early return or thread end releases it, so
	 * overlapping calls return at once. Unforced calls also need an open session and
	 * FRIEND_GET_MIN_INTERVAL since the last query.
	 */
	static void GetFriends(final Session session, boolean forceRefresh) {		

		synchronized(FacebookFriendManager.listSync) {
			if (refreshRunning) return;
			refreshRunning = true;
		}

		if (forceRefresh == false) {
			long sinceLastGet = Utility.GetUWTime() - lastFriendGet;
			if (sinceLastGet < FRIEND_GET_MIN_INTERVAL || session == null || session.isOpened() == false) {
				synchronized(FacebookFriendManager.listSync) {
					refreshRunning = false;
				}
				return;
			}
		}		
		CamLogger.Info("Last friend get was ms ago " + (Utility.GetUWTime() - lastFriendGet));
		// Stamped before the query runs, so a failed query still delays the next unforced refresh
		// by the full interval.
		lastFriendGet = Utility.GetUWTime();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String fqlQuery = "SELECT uid, name, is_app_user, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
				Bundle params = new Bundle();
				params.putString("q", fqlQuery);
				try {
					Request request = new Request(session, "/fql", params, HttpMethod.GET);
					ArrayList<FriendHolder> newFriends = new ArrayList<FriendHolder>();

					Response response = request.executeAndWait();
					GraphObject gobj = response.getGraphObject();
					JSONArray friendsJson = null;
					if (gobj != null) {
						JSONObject jObj = gobj.getInnerJSONObject();
						if (jObj != null) {
							friendsJson = jObj.getJSONArray("data");
						}
					}
					if (friendsJson != null) {
						for (int a = 0; a < friendsJson.length(); a++) {
							JSONObject jsonfriend = friendsJson.getJSONObject(a);

							FriendHolder friend = new FriendHolder();
							friend.hasApp = jsonfriend.getBoolean("is_app_user");
							friend.id = jsonfriend.getString("uid");

							// Keeps only friends who use the app and have no stored link on either
							// side, matched by Facebook id.
							if (friend.hasApp) {
								boolean alreadyLinked = ShareDBManager.IsAlreadyLinked(friend.id);
								if (alreadyLinked == false) {
									friend.name = jsonfriend.getString("name");
									friend.picLink = jsonfriend.getString("pic_square");

									int hasApp = jsonfriend.getBoolean("is_app_user") ? 1 : 0;
									friend.hasApp = hasApp == 1;
									newFriends.add(friend);
								}
							}
						}

						// Sorts by lowercased name and replaces the whole list. Receivers are told
						// only when a data array was read.
						Collections.sort(newFriends);
						FacebookFriendManager.friends = newFriends;

						for (ShareUpdateReceiver rx : updateReceivers) {
							rx.FriendsUpdated();
						}
					}
				} catch(Exception ex) {						
					CamLogger.Error(ex, true);
				}
				 finally {
					 // Released even when the query or parsing throws, so later refreshes are not
					 // blocked.
					 synchronized(FacebookFriendManager.listSync) {
						 refreshRunning = false;
					 }
				 }
			}
		});
		t.start();		
	}


	/**
	 * Removes the first friend with this id and returns true; when none matches, it forces a
	 * refresh and returns false.
	 */
	public static boolean RemoveFriend(Context context, String fbID) {
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i).id.equals(fbID)) {
				friends.remove(i);
				return true;
			}
		}
		RefreshFriends(context, true);
		return false;
	}


	public static boolean CheckID() {
		String idString = StoredPreferences.GetFacebookID();
		if (idString == null || idString.trim().isEmpty()) {
			return false;
		}
		return true;
	}



	/**
	 * If a set is already running, the callback gets busy=true at once. Otherwise a thread sends
	 * the token with the stored user name and token, but only when a user name is stored. A null
	 * response is retried after one second, for up to ten attempts. Success stores the id locally
	 * and reports success; a failure response goes to AccountController and is reported as
	 * unsuccessful.
	 */
	public static void SetServerFacebookID(final Context context, final String id, final String token, final FacebookUpdateReceiver callback) {
		synchronized(fbSyncObject) {
			if (setterRunning) {
				callback.SetServerIDResult(true, false);
				return;
			}
			setterRunning = true;
		}

		facebookSetterThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setName("Facebook id setter");

					if (StoredPreferences.CheckUserName()) {
						for (int i = 0; i < 10; i++) {
							Object cancelObject = new Object();
							WebResponse response = WebClient.SetFacebookID(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(), token, cancelObject);

							if (response == null) {
								Utility.Sleep(1000);
								continue;
							}
							if (response.success) {
								StoredPreferences.SetFacebookID(id);
								callback.SetServerIDResult(false, true);
								return;
							} else {
								AccountController.HandleErrorResponse(null, context, response);
								callback.SetServerIDResult(false, false);
							}
						}
					}
				} catch (Exception e) {

				}
				finally {
					synchronized(fbSyncObject) {
						setterRunning = false;
					}
				}
			}
		});
		facebookSetterThread.start();
	}


	static boolean userGetRunning = false;

	/**
	 * Reports busy=true if a lookup is running. With no open session it returns without calling
	 * back. The completion reports the user's id and name, or nulls when no user came back. If the
	 * session closed meanwhile, it skips the callback and clears the flag either way.
	 */
	public static void GetUser(Context context, final FacebookUpdateReceiver callback) {
		synchronized(fbSyncObject) {
			if (userGetRunning) {
				callback.GetUserResult(true, null, null);
				return;
			}
			userGetRunning = true;
		}

		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			synchronized(fbSyncObject) {
				userGetRunning = false;
			}
			return;
		}

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					if (user != null && session != null && session.isOpened()) {

						String idString = user.getId();
						String nameString = user.getName();						
						callback.GetUserResult(false, idString, nameString);
					} else {
						callback.GetUserResult(false, null, null);
					}
				}
				synchronized(fbSyncObject) {
					userGetRunning = false;
				}
			}
		});

		request.executeAsync();
	}
}
