/*
 * Wraps remote event operations for the viewer. Each outgoing method packs its arguments into a
 * list in the order the remote function expects. It then calls XmlSync.CallRemoteFunction with
 * that function's name, the expected result class and a timeout, logs the outcome and returns the
 * result. Query methods hand back null when the call yields nothing, while the delete and mark
 * methods turn a null result into false. The two XC-prefixed methods work the other way: they take
 * event data as arguments and apply it to EventSync's local state.
 */
package net.ixlavia.cloudcamera.viewer.events;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

public class EventRPC implements XmlCallBackClass {
  /**
   * The caller chooses the timeout here, while every other outgoing method fixes it at 20000, or
   * at 30000 for the changed-after query.
   */
  public static boolean DeleteEvent(XmlSync xmlSync, UUID eventID, long deviceID, long timeout) {
    CamLogger.Info("Calling XCDeleteEvent");
    ArrayList<Object> paramsArrayList = new ArrayList<>();
    paramsArrayList.add(eventID);
    paramsArrayList.add(deviceID);
    // The parameter order must match the remote signature: event ID, then device ID. A null
    // result and an explicit false both make this method return false.
    Boolean eventDeleted = (Boolean)xmlSync.CallRemoteFunction(true, timeout, "XCDeleteEvent", Boolean.class, paramsArrayList);
    boolean retval = false;
    if (eventDeleted != null && eventDeleted)
    {
      CamLogger.Info("XCDeleteEvent succeded");
      retval = true;
    } else {
      CamLogger.Warn("XCDeleteEvent failed");
    }
    return retval;
  }

  /**
   * Sends the device ID before the event ID, the reverse of DeleteEvent. The result has three
   * states: true, false, or null when the call produced nothing, so callers must test for null
   * before unboxing.
   */
  public static Boolean CheckEventExists(XmlSync xmlSync, Long deviceID, UUID eventID) {
    CamLogger.Info("Calling XCCheckEventExists");
    ArrayList<Object> paramsArrayList = new ArrayList<>();
    paramsArrayList.add(deviceID);
    paramsArrayList.add(eventID);
    Boolean retval = (Boolean)xmlSync.CallRemoteFunction(true, 20000, "XCCheckEventExists", Boolean.class, paramsArrayList);
    if (retval==null)
    {
      CamLogger.Warn("XCCheckEventExists failed");
      retval = null;
    } else {
      CamLogger.Info("XCCheckEventExists succeded");
    }
    return retval;
  }

  /**
   * Batch form of the existence check: the whole UUID array travels as one parameter and a Boolean
   * array comes back, or null if the call yields nothing.
   */
  public static Boolean[] CheckEventsExist(XmlSync xmlSync, Long deviceID, UUID[] eventIDs) {
    CamLogger.Info("Calling XCCheckEventExists");
    ArrayList<Object> paramsArrayList = new ArrayList<>();
    paramsArrayList.add(deviceID);
    paramsArrayList.add(eventIDs);

    Boolean[] retval = (Boolean[])xmlSync.CallRemoteFunction(true, 20000, "XCCheckEventsExist", Boolean[].class, paramsArrayList);
    if (retval==null)
    {
      CamLogger.Warn("XCCheckEventsExist failed");
      retval = null;
    } else {
      CamLogger.Info("XCCheckEventsExist succeded");
    }
    return retval;
  }

    /**
     * Fetches one full event by device and event ID; null means the call returned nothing.
     */
    public static CamEvent GetEventWithImages(XmlSync xmlSync, Long deviceID, UUID eventID)
    {
      CamLogger.Info("Calling XCGetEventWithImages");
      ArrayList<Object> paramsArrayList = new ArrayList<>();
      paramsArrayList.add(deviceID);
      paramsArrayList.add(eventID);
        CamEvent retval = (CamEvent)xmlSync.CallRemoteFunction(true, 20000, "XCGetEventWithImages", CamEvent.class, paramsArrayList);
      if (retval==null)
      {
        CamLogger.Warn("XCGetEventWithImages failed");
        retval = null;
      } else {
        CamLogger.Info("XCGetEventWithImages succeded");
      }
      return retval;
    }

    /**
     * Array counterpart of GetEventWithImages, sending all IDs as a single parameter and returning
     * a CamEvent array or null.
     */
    public static CamEvent[] GetEventsWithImages(XmlSync xmlSync, Long deviceID, UUID[] eventIDs)
    {
        CamLogger.Info("Calling XCGetEventsWithImages");
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(deviceID);
        paramsArrayList.add(eventIDs);
        CamEvent[] retval = (CamEvent[])xmlSync.CallRemoteFunction(true, 20000, "XCGetEventsWithImages", CamEvent[].class, paramsArrayList);
        if (retval==null)
        {
            CamLogger.Warn("XCGetEventsWithImages failed");
            retval = null;
        } else {
            CamLogger.Info("XCGetEventWithImages succeded");
        }
        return retval;
    }

    /**
     * Uses the remote function XCGetEvents with the same device-then-array parameters as
     * GetEventsWithImages.
     */
    public static CamEvent[] GetEventsWithThumb(XmlSync xmlSync, Long deviceID, UUID[] eventIDs)
    {
        CamLogger.Info("Calling XCGetEvents");
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(deviceID);
        paramsArrayList.add(eventIDs);
        CamEvent[] retval = (CamEvent[])xmlSync.CallRemoteFunction(true, 20000, "XCGetEvents", CamEvent[].class, paramsArrayList);
        if (retval==null)
        {
            CamLogger.Warn("XCGetEvents failed");
            retval = null;
        } else {
            CamLogger.Info("XCGetEvents succeded");
        }
        return retval;
    }

    /**
     * Looks the event up by its ID alone; unlike the other fetches, no device ID is sent.
     */
    public static CamEvent GetEventInfo(XmlSync xmlSync, UUID eventID) {
        CamLogger.Info("Calling XCGetEventInfo");
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(eventID);
        CamEvent retval = (CamEvent)xmlSync.CallRemoteFunction(true, 20000, "XCGetEventInfo", CamEvent.class, paramsArrayList);
        if (retval==null)
        {
            CamLogger.Warn("XCGetEventInfo failed");
            retval = null;
        } else {
            CamLogger.Info("XCGetEventInfo succeded");
        }
        return retval;
    }

    /**
     * Sends only the ID array. A remote false and a null result both return false, so a false
     * return does not say which of the two happened.
     */
    public static boolean MarkEventsUnread(XmlSync xmlSync, UUID[] eventIDs)
    {
        CamLogger.Info("Calling XCMarkEventsUnread");
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(eventIDs);
        Boolean marked = (Boolean)xmlSync.CallRemoteFunction(true, 20000, "XCMarkEventsUnread", Boolean.class, paramsArrayList);
        boolean retval = false;
        if (marked != null && marked)
        {
            CamLogger.Info("XCMarkEventsUnread succeded");
            retval = true;
        } else {
            CamLogger.Warn("XCMarkEventsUnread failed");
        }
        return retval;
    }

    /**
     * Mirror of MarkEventsUnread that calls XCMarkEventsRead, with the same false-on-null rule.
     */
    public static boolean MarkEventsRead(XmlSync xmlSync, UUID[] eventIDs) {
        CamLogger.Info("Calling XCMarkEventsRead");
        ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(eventIDs);
        Boolean marked = (Boolean)xmlSync.CallRemoteFunction(true, 20000, "XCMarkEventsRead", Boolean.class, paramsArrayList);
        boolean retval = false;
        if (marked != null && marked)
        {
            CamLogger.Info("XCMarkEventsRead succeded");
            retval = true;
        } else {
            CamLogger.Warn("XCMarkEventsRead failed");
        }
        return retval;
    }

    /**
     * Parameters go as device, changedAfter, numevents, and the two boxed Long values are added to
     * the list even when null. This call gets the longest fixed timeout, 30000, and the success
     * log reports how many events came back.
     */
    public static CamEvent[] GetEventsChangedAfter(XmlSync xmlSync, long deviceID, Long changedAfter, Long numevents) {
    CamLogger.Info("Calling XCGetEventsChangedAfter");
    ArrayList<Object> paramsArrayList = new ArrayList<>();
        paramsArrayList.add(deviceID);
        paramsArrayList.add(changedAfter);
        paramsArrayList.add(numevents);
        CamEvent[] retval = (CamEvent[])xmlSync.CallRemoteFunction(true, 30000, "XCGetEventsChangedAfter", CamEvent[].class, paramsArrayList);
    if (retval==null)
    {
      CamLogger.Warn("XCGetEventsChangedAfter failed");
      retval = null;
    } else {
        CamLogger.Info("XCGetEventsChangedAfter succeded with " + retval.length + " events");
    }
    return retval;
  }

  /**
   * Hands the event to EventSync.AddEvent and reports true without checking any outcome.
   */
  public static boolean XCNotifyEventUploaded(CamEvent uploadedEvent) {
    EventSync.AddEvent(uploadedEvent);
    return true;
  }

  /**
   * Applies the read flag to each ID in turn through EventSync.SetViewedEventLocal; an empty array
   * changes nothing and still returns true.
   */
  public static boolean XCNotifyEventsRead(UUID[] eventIDs, boolean read) {
      for (int i = 0; i < eventIDs.length; i++)
      {
          UUID eventID = eventIDs[i];
          EventSync.SetViewedEventLocal(eventID, read);
      }

    return true;
  }
}
