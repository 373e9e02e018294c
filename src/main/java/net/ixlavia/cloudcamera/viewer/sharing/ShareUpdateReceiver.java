/*
 * Callbacks ShareListManager sends registered listeners when share links or friends change.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

public interface ShareUpdateReceiver {
    public void FriendsUpdated();
    public void LinkAddOrUpdate (LinkInfo info);
    public void LinkDelete (String user1, String user2);
    public void UpdatesLost( );
    public void AllLinkUpdate();

}
