/*
 * Keeps an in-memory window of at most maxSize events from EventDBManager, newest trigger time
 * first, for a list that asks for rows by absolute index: row idx lives at events[idx -
 * topPosition]. GetEvent answers hits from the window, and on a miss it pulls five newer or older
 * events and drops entries from the far end. RebuildCache reloads the window as a whole. The
 * EventChangeCallback methods, registered with EventSync by Init, refresh the window and forward
 * changes to the callback. Init must run first, since it creates the list the other methods use.
 */
package net.ixlavia.cloudcamera.viewer.events;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;

public class EventsListWrapper implements EventChangeCallback {
  /**
   * Lock for events, the two positions and numEvents; callback is read and written without it.
   */
  static Object syncObject = new Object();
  final static int maxSize = 40;
  static ArrayList<CamEvent> events = null;
  /**
   * Index of events[0] in the full newest-first list; bottomPosition is the last cached index, so
   * N entries span topPosition to topPosition + N - 1.
   */
  static int topPosition = 0;
  static int bottomPosition = 0;
  /**
   * -1 means not yet counted: GetEventCount fills it lazily and CountEvents overwrites it on every
   * call.
   */
  static long numEvents = -1;
  static EventChangeCallback callback;

  public static void Init(Context appContext) {
    synchronized (syncObject) {
      EventDBManager.Init(appContext);

      if (events == null) {
        events = new ArrayList<>();
        // rebuild to start with the newest maxSize events
        RebuildCache();
      }
    }
    EventSync.SetEventCallback(new EventsListWrapper());
  }

  public static void Shutdown() {
  }

  /**
   * A window that has scrolled off the top reloads maxSize events from topPosition to keep its
   * place: with topPosition 35 and 40 rows returned, bottomPosition becomes 74. A null from either
   * query leaves an empty window with both positions at 0.
   */
  public static void RebuildCache()
  {
    synchronized (syncObject) {
      ArrayList<CamEvent> newevents;
      if (topPosition != 0 && events.size() !=0)
      {
        // fetch older list

        newevents = EventDBManager.getOlderEventsByPosition(topPosition, maxSize);
        if (newevents != null)
          bottomPosition = topPosition + newevents.size() -1;
        else {
          newevents = new ArrayList<>();
          topPosition = 0; bottomPosition = 0;
        }
      } else {
        newevents = EventDBManager.GetNewestEvents(maxSize);
        if (newevents != null) {
          topPosition = 0;
          bottomPosition = newevents.size() - 1;
        } else {
          newevents = new ArrayList<>();
          topPosition = 0; bottomPosition = 0;
        }
      }
      events.clear();
      if (newevents != null) {
        for (CamEvent aEvent : newevents) {
          InsertByTriggerTime(aEvent);
        }
      }
    }

  }

  public static void SetEventCallback(EventChangeCallback newCallback)
  {
    callback = newCallback;
  }

  /**
   * Asks the database for up to numevents events older than the last cached entry's trigger time,
   * or for the newest ones if the window is empty, and returns them without touching the window.
   */
  private static ArrayList<CamEvent> GetOlderEvents(int numevents)
  {
    ArrayList<CamEvent> droppedEvents = null;
    synchronized (syncObject) {
      if (events.size() == 0)
      {
        droppedEvents = EventDBManager.GetNewestEvents(numevents);
      }
      else {
        Long bottomTime = events.get(events.size()-1).triggerTime;

        droppedEvents = EventDBManager.getOlderEvents(bottomTime, numevents);
        if (droppedEvents.size() < numevents)
          CamLogger.Info("GetOlderEvents returned " + droppedEvents.size() + " when we wanted " + numevents);

      }
    }
    return droppedEvents;
  }

  private static ArrayList<CamEvent> GetNewerEvents(int numevents)
  {

    ArrayList<CamEvent> droppedEvents = null;
    synchronized (syncObject) {
      if (events.size() == 0)
      {
        droppedEvents = EventDBManager.GetNewestEvents(numevents);
      }
      else {
        Long toptime = events.get(0).triggerTime;
        droppedEvents = EventDBManager.getNewerEvents(toptime, numevents);
        if (droppedEvents.size() < numevents)
          CamLogger.Info("GetNewerEvents returned " + droppedEvents.size() + " when we wanted " + numevents);

      }
    }
    return droppedEvents;
  }

  /**
   * Inserts before the first entry with a strictly smaller trigger time, so equal times land after
   * existing ones: inserting 70 into [90, 70, 50] gives [90, 70, 70, 50]. Callers hold syncObject.
   */
  private static void InsertByTriggerTime(CamEvent event)
  {
    for (int i = 0; i < events.size(); i++ )
    {
      CamEvent aEvent = events.get(i);
      if (event.triggerTime > aEvent.triggerTime)
      {
        events.add(i, event);
        return;
      }
    }
    events.add(event);
  }

  /**
   * A miss fetches only five events, so a request more than five rows past either edge returns
   * null; past the bottom, the window is also rebuilt.
   */
  public static CamEvent GetEvent(int idx) {
    CamEvent retval = null;
      synchronized (syncObject) {

        if (idx >= topPosition && idx <= bottomPosition)
        {
          retval =  events.get(idx - topPosition);
        } else if (idx < topPosition)
        {
          // Scrolling up: fetch up to 5 newer events. Each one moves topPosition down by one. When
          // the window is full, the oldest entry is dropped from the end.
          // need to add newer events at the start of the list
          ArrayList<CamEvent> droppedEvents = GetNewerEvents(5);

          for (CamEvent aEvent : droppedEvents) {
            if (events.size() >= maxSize) {
              events.remove(events.size()-1);
              bottomPosition--;
            }
            InsertByTriggerTime(aEvent);
            topPosition--;
            CamLogger.Info("Adding event to start");
          }
          if (idx - topPosition >= 0)
            retval = events.get(idx - topPosition);
          else
            CamLogger.Error("Can't get event at top for position " + idx);
        }
        else  // trying to get position after end of list - fetch more records
        {
          // Dropping from the front removes the newest entry, so topPosition rises to keep idx -
          // topPosition valid: a window of 0..39 asked for 40 fetches five, ends at 5..44 and
          // returns events[35].
          ArrayList<CamEvent> droppedEvents = GetOlderEvents(5);

          for (CamEvent aEvent : droppedEvents) {
            if (events.size() >= maxSize) {
              events.remove(0);
              topPosition++;
            }
            InsertByTriggerTime(aEvent);
            bottomPosition++;
            CamLogger.Info("Adding events to end");
          }

          if (idx <= bottomPosition)
            retval =  events.get(idx - topPosition);
          else {
            RebuildCache();
            CamLogger.Error("Can't get event at bottom for position " + idx);
          }
        }
      }
      return retval;
  }

  public static long GetEventCount()
  {
    synchronized (syncObject)
    {
      // A null count is stored as 0 and stays cached until CountEvents runs.
      if (numEvents == -1) // need to fetch count
      {
        Long count = EventDBManager.CountEventsNotDeleted();
        if (count != null)
          numEvents = count;
        else
          numEvents = 0;
      }
      return numEvents;
    }
  }

  public static long CountEvents()
  {
    synchronized (syncObject)
    {
        numEvents = EventDBManager.CountEventsNotDeleted();
    }
    return numEvents;
  }

  /**
   * True when the ID is in the window, or when its database copy is older than events[0], the
   * newest cached entry; an empty window gives false without a lookup.
   */
  private static boolean EventInOrBeforeCache(UUID eventID)
  {
    synchronized (syncObject)
    {
        for (int i = 0; i < events.size(); i++)
        {
          CamEvent aEvent = events.get(i);
          if (aEvent.eventID.equals(eventID)) {
            return true;
          }
        }
        if(events.size() > 0)
        {
          CamEvent checkevent = EventDBManager.GetEvent(eventID);
          if (checkevent != null && checkevent.triggerTime < events.get(0).triggerTime)
            return true;
      }
    }
    return false;
  }

  /**
   * Deleted or user-deleted events are ignored. If the lookup throws, the error is logged and the
   * rebuild and callback still happen.
   */
  @Override
  public void EventAdded(UUID eventID)
  {
    try {
      CamEvent newEvent = EventDBManager.GetEvent(eventID);
      if (newEvent.deleted)
        return;
      if (newEvent.userDeleted)
        return;
    } catch (Exception e) {
      CamLogger.Error(e, true);
    }
    RebuildCache();
    if (callback != null)
      callback.EventAdded(eventID);
  }

  @Override
  public void TotalEventRefreshNeeded() {
    RebuildCache();
    if (callback != null)
      callback.TotalEventRefreshNeeded();
  }

  /**
   * Rebuilds and forwards only when EventInOrBeforeCache is true; other deletions are dropped.
   */
  @Override
  public void EventDeleted(long deviceID, UUID eventID)
  {
    if (EventInOrBeforeCache(eventID))
    {
      RebuildCache();
      if (callback != null)
        callback.EventDeleted(deviceID, eventID);
    }
  }

  /**
   * Swaps in a fresh database copy of the first match only. A null entry ends the method without
   * notifying anyone.
   */
  @Override
  public void EventUpdated(UUID eventID)
  {
    boolean inCache = false;
    synchronized (syncObject) {
      for (int i = 0; i < events.size(); i++) {
        CamEvent aEvent = events.get(i);
        if (aEvent != null) {
          if (aEvent.eventID.equals(eventID)) {
            events.set(i, EventDBManager.GetEvent(eventID));
            inCache = true;
            break;
          }
        } else
          return;
      }
    }
    if (inCache)
    {
      if (callback != null)
        callback.EventUpdated(eventID);
    }
  }

  /**
   * Unlike EventUpdated, the scan continues after a match and refreshes every entry with that ID.
   */
  @Override
  public void EventViewed(UUID eventID) {
    boolean inCache = false;
    synchronized (syncObject) {
      for (int i = 0; i < events.size(); i++) {
        CamEvent aEvent = events.get(i);
        if (aEvent != null) {
          if (events.get(i).eventID.equals(eventID)) {
            events.set(i, EventDBManager.GetEvent(eventID));
            inCache = true;
          }
        } else return;
      }
    }
    if (inCache)
    {
      if (callback != null)
        callback.EventViewed(eventID);
    }
  }
}
