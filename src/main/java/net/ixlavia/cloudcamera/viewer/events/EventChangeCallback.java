/*
 * Callback interface for event changes keyed by UUID; deletions also pass the camera ID, and one
 * method asks for a full refresh.
 */
package net.ixlavia.cloudcamera.viewer.events;

import java.util.UUID;

public interface EventChangeCallback {
    void EventUpdated(UUID eventID);
    void EventAdded(UUID eventID);
    void EventDeleted(long camID, UUID eventID);
    void EventViewed(UUID eventID);
    void TotalEventRefreshNeeded();
}
