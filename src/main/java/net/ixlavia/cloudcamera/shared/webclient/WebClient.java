/*
 * Builds form parameters for account, device and viewer-sharing requests and sends each one to a
 * path under SharedConstants.MASTER_SERVER_WEBSITE. Most go through GetCancellableWebResponse; the
 * device ID check goes through GetCancellableLong, and every request method here passes usePost as
 * true. Both helpers run the request through WebFunctions on a new worker thread while the calling
 * thread waits on the caller's cancelObject monitor. The worker stores its result in a
 * ResponseHolder and then notifies that monitor. Another thread that notifies the same object ends
 * the wait early, and the caller then returns whatever the holder contains at that moment.
 */
package net.ixlavia.cloudcamera.shared.webclient;

import java.util.LinkedList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.SharedConstants;

import org.apache.http.message.BasicNameValuePair;

public class WebClient {

	final static Object cancelLockObject = new Object();
	final static Object lockObject = new Object();
	static boolean processing = false;

	/**
	 * Posts username and token to Account/VerifyOrCreate and returns the decoded WebResponse. Like
	 * the other WebResponse methods here, it gives null when the request fails, the body is empty
	 * or not valid JSON, or the wait is interrupted.
	 */
	public static WebResponse VerifyOrCreateAccount(final String username, final String token, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		return GetCancellableWebResponse(
				SharedConstants.MASTER_SERVER_WEBSITE + "Account/VerifyOrCreate",
				params, true, cancelObject);
	}

	public static WebResponse DeleteUser(final String username, final String token, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Account/DeleteUser", params, true, cancelObject);
	}

	/**
	 * Returns the number in the server's reply, -1 when the request fails or the body does not
	 * parse as a long, and null if the waiting thread is interrupted. A null deviceID throws
	 * NullPointerException at toString before any thread starts.
	 */
	public static Long CheckDeviceIDUnique(final Long deviceID, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		String urlString = SharedConstants.MASTER_SERVER_WEBSITE
				+ "Device/CheckUnique";
		return GetCancellableLong(urlString, -1, params, true,
				cancelObject);
	}

	public static WebResponse GetCameraList(final String username, final String token, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Account/GetCameras", params, true, cancelObject);
	}

	/**
	 * deviceID is a primitive here, so unlike the methods taking Long it cannot be null;
	 * Long.toString(12345) sends "12345".
	 */
	public static WebResponse AddDevice(final String username, final String token, final long deviceID,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceID",
				Long.toString(deviceID)));
		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Device/Add", params, true, cancelObject);
	}

	public static WebResponse DeleteDevice(final String username, final String token, final Long deviceID,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		// toString on a null deviceID throws NullPointerException to the caller, and the same
		// holds for every method here that takes a Long ID without a check.
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		return GetCancellableWebResponse(
				SharedConstants.MASTER_SERVER_WEBSITE + "Device/Delete", params,
				true, cancelObject);
	}

	public static WebResponse GetDeviceServer(final String username, final String token, final Long deviceID,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Device/GetServer", params, true, cancelObject);
	}

	public static WebResponse RegisterMessagingID(final String username, final String token, final Long deviceID,
			final String registrationId, final Object cancelObject) {
		try {
			// A null token or deviceID skips the request entirely and falls through to return
			// null, so callers cannot tell this case from a failed request.
			if (token != null && deviceID != null) {
				LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("token", token));
				params.add(new BasicNameValuePair("deviceID", deviceID
						.toString()));
				params.add(new BasicNameValuePair("msgID", registrationId));
				return GetCancellableWebResponse(
						SharedConstants.MASTER_SERVER_WEBSITE
								+ "Device/SetMsgID", params, true, cancelObject);
			}
		} catch (Exception e) {
			// Exceptions thrown while building or sending are logged instead of propagated, and
			// the method then returns null.
			CamLogger.Error(e, true);
		}
		return null;
	}

	/**
	 * Unlike RegisterMessagingID, this method has no null guard and no catch, so a null deviceID
	 * throws NullPointerException to the caller.
	 */
	public static WebResponse UnRegisterMessagingID(final String username, final String token, final Long deviceID,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		return GetCancellableWebResponse(
				SharedConstants.MASTER_SERVER_WEBSITE + "Device/ResetMsgID",
				params, true, cancelObject);
	}

	/*
	 * Viewer sharing functionality
	 */

	public static WebResponse ListViewOffers(final String username, final String token,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/List", params, true, cancelObject);
	}

	public static WebResponse SetFacebookID(final String username, final String token, final String facebookToken,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("facebookToken", facebookToken));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/SetFacebookID", params, true, cancelObject);
	}

	public static WebResponse GetLinkList(final String username, final String token, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/GetLinks", params, true, cancelObject);
	}

	public static WebResponse CreateFacebookLink(final String username, final String token, final String facebookToken,
			final String[] friendIDs, final Object cancelObject) {
		// An empty friend list returns null without contacting the server, and a null array throws
		// NullPointerException here.
		if (friendIDs.length <= 0) {
			return null;
		}
		// Joins the IDs with commas and no spaces, e.g. {"11", "22", "33"} becomes "11,22,33"; a
		// single ID is sent unchanged.
		String idsString = friendIDs[0];
		for (int i = 1; i < friendIDs.length; i++) {
			idsString += "," + friendIDs[i];
		}

		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("facebookToken", facebookToken));
		params.add(new BasicNameValuePair("friendList", idsString));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/CreateLinkFromFacebook", params, true, cancelObject);

	}

	public static WebResponse AcceptLink(final String username, final String token, final String linkedAccount,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("linkedUser", linkedAccount));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/AcceptLink", params, true, cancelObject);
	}

	public static WebResponse DeleteLink(final String username, final String token, final String linkedUser,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("linkedUser", linkedUser));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/DeleteLink", params, true, cancelObject);
	}

	public static WebResponse GetSharedCameras(final String username, final String token,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/GetSharedCameras", params, true, cancelObject);
	}

	public static WebResponse ShareCamera(final String username, final String token, final Long deviceID,
			final String viewer, final Integer level, final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		params.add(new BasicNameValuePair("viewer", viewer));
		// level is sent as its decimal string, e.g. 2 becomes "2"; a null level or deviceID throws
		// NullPointerException before the request.
		params.add(new BasicNameValuePair("level", level.toString()));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Viewer/ShareCamera", params, true, cancelObject);
	}

	public static WebResponse ChangeCamName(final String username, final String token, final Long deviceID, final String name,
			final Object cancelObject) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("deviceID", deviceID.toString()));
		params.add(new BasicNameValuePair("name", name));

		return GetCancellableWebResponse(SharedConstants.MASTER_SERVER_WEBSITE
				+ "Device/ChangeName", params, true, cancelObject);
	}

	/**
	 * Runs WebFunctions.GetUrlLong on a worker thread and waits on cancelObject for it. Returns
	 * the parsed number, or errorVal when the request or parse fails, or null when interrupted. If
	 * another thread notifies cancelObject before the worker stores its result, it returns the
	 * holder's current value instead.
	 */
	public static Long GetCancellableLong(final String urlString, final long errorVal, final LinkedList<BasicNameValuePair> params,
			final boolean usePost, final Object cancelObject) {
		final ResponseHolder responseHolder = new ResponseHolder();
		// The monitor is held while the worker starts, so the worker's notify block cannot run
		// until wait below releases the monitor. Without this, a fast reply could notify before
		// the wait and leave the caller blocked.
		synchronized (cancelObject) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					// GetUrlLong returns a primitive long, which is boxed into the holder and cast
					// back to Long below.
					responseHolder.response = WebFunctions.GetUrlLong(
							urlString, errorVal, params, usePost);
					synchronized (cancelObject) {
						cancelObject.notify();
					}
				}
			});
			t.start();
			try {
				// wait releases the cancelObject monitor and returns once any thread calls notify
				// on that object, not only this worker.
				cancelObject.wait();
				return (Long) responseHolder.response;
			} catch (InterruptedException ie) {
			}
		}
		// Reached only after an interrupt; the worker thread keeps running and its result is
		// dropped.
		return null;
	}

	/**
	 * Same worker-and-wait pattern as GetCancellableLong, running WebFunctions.GetUrlWebResponse.
	 * The result is null if the request or JSON decoding fails or the wait is interrupted.
	 */
	public static WebResponse GetCancellableWebResponse(final String urlString,
			final LinkedList<BasicNameValuePair> params, final boolean usePost,
			final Object cancelObject) {
		final ResponseHolder responseHolder = new ResponseHolder();
		// Held across t.start() for the same reason as in GetCancellableLong: the worker cannot
		// notify before this thread is waiting.
		synchronized (cancelObject) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					responseHolder.response = WebFunctions.GetUrlWebResponse(
							urlString, params, usePost);
					synchronized (cancelObject) {
						cancelObject.notify();
					}
				}
			});
			t.start();
			try {
				cancelObject.wait();
				// If the wait ended through another thread's notify, this returns the holder's
				// contents at that moment rather than the worker's eventual result.
				return (WebResponse) responseHolder.response;
			} catch (InterruptedException ie) {
			}
		}
		return null;
	}
}
