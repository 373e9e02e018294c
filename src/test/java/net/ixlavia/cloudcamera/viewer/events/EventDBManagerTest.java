/*
 * Stores three events of camera 7 through EventDBManager, one of them deleted by the user. It then
 * reads back the newest-first listing, lookups by position, an update of the viewed flag and the
 * row count.
 */
package net.ixlavia.cloudcamera.viewer.events;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDBManagerTest {
    private static CamEvent Event(long camID, long trigger, long lastChange, boolean userDeleted) {
        // Only the ID, camera, trigger, last change and user-deleted flag vary. The thumbnail {1,
        // 2, 3} is fixed so the listing can be checked against it.
        return new CamEvent(UUID.randomUUID(), camID, trigger, trigger - 500, 1, false, true, new byte[]{1, 2, 3}, 90, true,
                lastChange, false, userDeleted, false, false);
    }

    @Test
    public void storesAndListsEventsNewestFirst() {
        EventDBManager.Init(RuntimeEnvironment.getApplication());
        CamEvent older = Event(7, 1000, 3000, false);
        CamEvent newer = Event(7, 2000, 4000, false);
        CamEvent deleted = Event(7, 3000, 5000, true);
        assertTrue(EventDBManager.AddOrUpdateEvent(older));
        assertTrue(EventDBManager.AddOrUpdateEvent(newer));
        assertTrue(EventDBManager.AddOrUpdateEvent(deleted));

        // The user-deleted event is left out: 3 are stored, 2 are listed, with newer (trigger
        // 2000) before older (trigger 1000).
        ArrayList<CamEvent> listed = EventDBManager.GetNewestEvents(7L, 10);
        assertEquals(2, listed.size());
        assertEquals(newer.eventID, listed.get(0).eventID);
        assertEquals(older.eventID, listed.get(1).eventID);
        assertArrayEquals(new byte[]{1, 2, 3}, listed.get(1).thumbnail);
        assertEquals(3000, listed.get(1).lastChange);

        // Positions follow the last change (deleted rows included), not the source.
        assertEquals(deleted.eventID, EventDBManager.GetEventByPosition(0).eventID);
        // With last changes 5000, 4000 and 3000, position 0 is the deleted event and position 2 is
        // the older one.
        assertEquals(older.eventID, EventDBManager.GetEventByPosition(2).eventID);

        older.viewed = true;
        // Storing the same eventID again updates its row rather than adding one, so the count
        // stays 3.
        assertTrue(EventDBManager.AddOrUpdateEvent(older));
        assertTrue(EventDBManager.GetEvent(older.eventID).viewed);
        assertEquals(3, EventDBManager.CountEvents());
    }
}
