/*
 * Results of the id setter and user lookup; busy means already running.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

public interface FacebookUpdateReceiver {
	public void SetServerIDResult(boolean busy, boolean success);
	public void GetUserResult(boolean busy, String userID, String userName);
}
