/*
 * Stores CamEvent records in the SQLite table named events and reads them back, using static
 * methods only. Each call that touches the database takes dbLock, builds a fresh DBOpenHelper from
 * the context set by Init, opens a read-only or writable handle, runs one statement and closes the
 * handle in a finally block. Reads share QueryForList and QueryForElement, which turn rows into
 * CamEvent objects through EventFromCursor and the fixed column order in eventFields. The pairs
 * deleted/userDeleted and viewed/userViewed are matched against each other by many of the queries.
 * Deleting a camera's events or all events also removes images through ImageDBManager.
 */
package net.ixlavia.cloudcamera.viewer.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.shared.DBOpenHelper;

/**
 * dbLock is the monitor held by every method here that opens the database, so only one thread at a
 * time opens, uses and closes a handle through this class.
 */
public class EventDBManager {    static Object dbLock = new Object();
    static Context context = null;
    /**
     * Table name used by the count and update paths; the other statements spell out events
     * directly.
     */
    static String dbName = "events";
    /**
     * This column order is the contract with EventFromCursor, which reads by index 0 to 14.
     * Inserting, removing or reordering a name shifts every later field; for example, swapping
     * source and downloaded would read the source number as a flag.
     */
    private static final String eventFields=" id, camID, triggerTime, recordStart, source, downloaded, hasThumbnail, thumbnail, thumbOrientation, finished, lastChange, deleted, userDeleted,  viewed, userViewed ";

    public static boolean IsInitialized(){
        return (context!=null);
    }
    /**
     * Keeps the first non-null context only and ignores later calls, so IsInitialized turns true
     * once and then stays true.
     */
    public static void Init(Context appContext){
        if (context==null){
            context=appContext;
        }
    }

    //  DB Queries

    private static ArrayList<CamEvent> QueryForList(String query,String[] args){
        // Runs a read query under the lock and converts all rows. Returns null when the helper
        // cannot be built, the database does not open, the query throws or any row fails to
        // convert. Returns an empty list when no row matches.
        synchronized (dbLock) {
            ArrayList<CamEvent> list = null;
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return list;
            }
            SQLiteDatabase db = null;
            try {
                // false asks for a read-only handle; the finally block runs CloseReadable even on
                // the early return below.
                db = dbOpenHelper.OpenDB(false);
                if (db == null) return list;
                Cursor cs = db.rawQuery(query, args);
                list = GetEventListFromCursor(cs);
            } catch (Exception e) {
                CamLogger.Error(e, true);
                CamLogger.Error("Failed to query events");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
            return list;
        }
    }
    private static CamEvent QueryForElement(String query,String[] args){
        // Expects exactly one row: zero matches and two or more matches both give null, so callers
        // that need one event add LIMIT 1 or filter by id.
        synchronized (dbLock) {
            CamEvent ev = null;
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return ev;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) return ev;
                Cursor cs = db.rawQuery(query, args);
                int rows = cs.getCount();
                if (rows == 1) {
                    cs.moveToFirst();
                    ev = EventFromCursor(cs);
                    cs.close();
                } else cs.close();
            } catch (Exception e) {
                CamLogger.Error(e, true);
                CamLogger.Error("Failed to query events");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
            return ev;
        }
    }

    /**
     * Counts every row, including soft-deleted ones; any failure yields 0, which looks the same as
     * an empty table.
     */
    public static long CountEvents(){
        synchronized (dbLock) {
            long count = 0;
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return count;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) return count;
                count = DatabaseUtils.longForQuery(db,"SELECT COUNT(*) FROM "+dbName, new String[0]);
            } catch (Exception e) {
                CamLogger.Error("Failed to query event count");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
            return count;
        }
    }
    private static Long CountEventsWhere(String where, String[] values){
        // Returns null rather than 0 on failure, so callers can tell an error from no matches;
        // where is spliced into the SQL text and values bind its placeholders in order.
        synchronized (dbLock) {
            Long count = null;
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return count;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) return count;
                count = DatabaseUtils.longForQuery(db,"SELECT COUNT(*) FROM "+dbName+" WHERE "+where, values);
            } catch (Exception e) {
                CamLogger.Error("Failed to query event count");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
            return count;
        }
    }
    /**
     * Excludes rows with either deletion flag set; a failed count is reported as 0.
     */
    public static long CountEventsNotDeleted(){
        Long count = CountEventsWhere( "deleted = ? AND userDeleted = ? ", new String[]{"0","0"});
        return (count == null) ? 0 : count;
    }
    /**
     * True only when the count is exactly 1: no row or a failed query gives false, and so would a
     * count of 2.
     */
    public static boolean EventExists(UUID eventID){
        Long count = CountEventsWhere("id=?", new String[]{eventID.toString()});
        return (count!=null) && count.equals(1L);
    }
    /**
     * Unlike CountEventsNotDeleted, this checks only the deleted flag, so an event with
     * userDeleted set still counts as existing.
     */
    public static boolean EventExistsAndNotDeleted(UUID eventID){
        Long count = CountEventsWhere("id=? AND deleted = ? ", new String[]{eventID.toString(), "0"});
        return (count!=null) && count.equals(1L);
    }

    /**
     * Walks rows with moveToNext from the position before the first row. The first row that
     * EventFromCursor cannot build makes the whole result null instead of a partial list.
     */
    private static ArrayList<CamEvent> GetEventListFromCursor(Cursor cs){
        int rows = cs.getCount();
        ArrayList<CamEvent> events = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            cs.moveToNext();
            CamEvent event = EventFromCursor(cs);
            if (event == null){
                CamLogger.Error("Event Query returned null");
                events = null;
                return events;
            }
            events.add(event);
        }
        cs.close();
        return events;
    }
    /**
     * Reads columns by index in eventFields order and maps integer flags with != 0, the reverse of
     * the 1/0 written by AddOrUpdateEvent. Any exception, such as a stored id that is not a UUID
     * string, is logged and gives null.
     */
    private static CamEvent EventFromCursor(Cursor cs){
        try {
            UUID eventID = UUID.fromString(cs.getString(0));
            long camID = cs.getLong(1);
            long trigger = cs.getLong(2);
            long start = cs.getLong(3);
            long source = cs.getLong(4);
            boolean downloaded = cs.getInt(5)!=0;
            boolean hasThumbnail = cs.getInt(6)!=0;
            // The thumbnail blob is read only when hasThumbnail is nonzero; otherwise the event
            // gets null even if the column holds bytes.
            byte[] thumb = (hasThumbnail)?cs.getBlob(7):null;
            int orientation = cs.getInt(8);
            boolean finished = cs.getInt(9)!=0;
            long lastChange = cs.getLong(10);
            boolean deleted = cs.getInt(11)!=0;
            boolean userDeleted = cs.getInt(12)!=0;
            boolean viewed = cs.getInt(13)!=0;
            boolean userViewed = cs.getInt(14)!=0;
            return new CamEvent(eventID,camID,trigger,start,source,downloaded,hasThumbnail,thumb,orientation,finished,lastChange,deleted, userDeleted, viewed, userViewed);
        }catch (Exception ex){
            CamLogger.Error(ex,true);
        }
        return null;
    }



    //  Modification

    public static boolean ExecuteDelete(String where, String[] whereArgs){
        // Deletes through a writable handle and reports true only when exactly one row went. A
        // filter matching 3 rows still deletes all 3 but returns false, as does an exception.
        synchronized (dbLock) {
            int changed = 0;
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(true);
                if (db == null) return false;
                changed = db.delete("events", where, whereArgs);
            } catch (Exception e) {
                CamLogger.Error("Failed to delete event");
            } finally {
                DBOpenHelper.CloseWritable(db);
            }
            return (changed == 1);
        }
    }
    public static boolean ExecuteUpdate(String where, String[] args, ContentValues newCon){
        // Applies newCon to the matching rows and returns true whenever no exception is thrown.
        // The row count from update is not checked, so a filter that matches nothing still returns
        // true.
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(true);
                if (db == null) return false;
                db.update(dbName, newCon, where, args);
            } catch (Exception e) {
                CamLogger.Error("Failed to update event");
                return false;
            } finally {
                DBOpenHelper.CloseWritable(db);
            }
            return true;
        }
    }
    public static void DeleteAllEvents() {
        // A null where clause deletes every row, so ExecuteDelete reports false here unless
        // exactly one event existed; images are cleared afterwards either way.
        ExecuteDelete(null,null);
        ImageDBManager.DeleteAllImages();
    }
    public static void DeleteCamEvents(Long camID) {
        // Removes the camera's events, then its images through ImageDBManager, whether or not the
        // event delete succeeded.
        ExecuteDelete( "camID = ?",new String[]{String.valueOf(camID)});
        ImageDBManager.DeleteCameraImages(camID);
    }
    public static boolean AddOrUpdateEvent(CamEvent event) {
        // Writes every CamEvent field as one row: event.deviceID goes to the camID column and
        // booleans become 1 or 0. With CONFLICT_REPLACE, a row that breaks a uniqueness constraint
        // replaces the old row, so stored values are overwritten, not merged.
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(true);
                if (db == null) return false;
                ContentValues newCon = new ContentValues();
                newCon.put("id", String.valueOf(event.eventID));
                newCon.put("camID", event.deviceID);
                newCon.put("triggerTime", event.triggerTime);
                newCon.put("recordStart", event.recordStart);
                newCon.put("source", event.source);
                newCon.put("downloaded", event.downloaded ? 1 : 0);
                newCon.put("hasThumbnail", event.hasThumbnail ? 1 : 0);
                newCon.put("thumbnail", event.thumbnail);
                newCon.put("thumbOrientation", event.thumbOrientation);
                newCon.put("finished", event.finished ? 1 : 0);
                newCon.put("lastChange", event.lastChange);
                newCon.put("deleted", event.deleted ? 1 : 0);
                newCon.put("userDeleted", event.userDeleted ? 1 : 0);
                newCon.put("viewed", event.viewed ? 1 : 0);
                newCon.put("userViewed", event.userViewed ? 1 : 0);
                // insertWithOnConflict returns -1 on failure, which is logged and reported as
                // false.
                if (db.insertWithOnConflict("events", null, newCon, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    CamLogger.Error("Error inserting event");
                    return false;
                }
            } catch (Exception e) {
                CamLogger.Error("Failed to insert event");
                return false;
            } finally {
                DBOpenHelper.CloseWritable(db);
            }
            return true;
        }
    }


    //  Misc

    public static ArrayList<CamEvent>  GetNewestEvents( Long cameraID, int limit){
        // Newest first by triggerTime for one camera, hiding rows with either deletion flag; the
        // camera id and limit are bound as strings.
        return QueryForList("SELECT "+eventFields+" FROM events WHERE userDeleted = ? AND camID = ? AND deleted = ? ORDER BY triggerTime DESC LIMIT ? ", new String[]{"0", String.valueOf(cameraID),"0" ,String.valueOf(limit)});
    }
    public static ArrayList<CamEvent>  GetNewestEvents( int limit){
        // Same ordering and filters as the per-camera version, across all cameras.
        return QueryForList("SELECT "+eventFields+" FROM events WHERE userDeleted = ? AND deleted = ? ORDER BY triggerTime DESC LIMIT ? ", new String[]{"0","0" , String.valueOf(limit)});
    }
    public static CamEvent GetEvent(UUID eventID){
        // Matches by id with no deletion filter, so flagged or deleted events are returned too.
        return QueryForElement("SELECT "+eventFields+" FROM events WHERE id = ? ", new String[]{String.valueOf(eventID)});
    }
    public static CamEvent GetEventByPosition(int position){
        // Ranks all rows, deleted ones included, by lastChange descending and returns the one at
        // the zero-based offset. Position 0 is the most recently changed row and position 2 the
        // third; a position past the end gives null.
        return QueryForElement("SELECT "+eventFields+" FROM events ORDER BY lastChange DESC LIMIT 1 OFFSET ?",new String[]{String.valueOf(position)});
    }
    public static CamEvent GetNewestNotDownloaded(){
        // Picks the most recently changed visible event whose downloaded flag is still 0, or null
        // when none is left.
        return QueryForElement("SELECT "+eventFields+" FROM events "+" WHERE "+" downloaded = ? AND userDeleted = ? AND deleted = ? " + "ORDER BY lastChange DESC LIMIT 1", new String[]{"0","0", "0"});
    }
    public static CamEvent GetNewestNoThumbnail(int position){
        // Offset into the visible events that have no thumbnail, ordered by lastChange, so a
        // caller can step position past events it has skipped.
        return QueryForElement("SELECT "+eventFields+" FROM events "+" WHERE userDeleted = ? AND deleted = ? AND hasThumbnail = ? " + "ORDER BY lastChange DESC LIMIT 1 OFFSET ?", new String[]{"0","0", "0",String.valueOf(position)});
    }
    public static ArrayList<CamEvent>  GetNewestEventsNotDownloaded(Long cameraID, int limit){
        // Per-camera list form of GetNewestNotDownloaded, capped at limit.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE camID = ? AND downloaded = ? AND userDeleted = ? AND deleted = ? " + "ORDER BY lastChange DESC LIMIT ?", new String[]{String.valueOf(cameraID),"0","0", "0",String.valueOf(limit)});
    }
    public static ArrayList<CamEvent>  GetNewestNoThumbnail( Long cameraID, int limit){
        // Per-camera list of visible events still lacking a thumbnail, most recent lastChange
        // first.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE camID = ? AND userDeleted = ? AND deleted = ? AND hasThumbnail = ?  " + "ORDER BY lastChange DESC LIMIT ?", new String[]{String.valueOf(cameraID),"0","0","0",String.valueOf(limit)});
    }
    public static ArrayList<CamEvent> getNewerEvents(Long eventTime, int limit){
        // Takes only strictly later triggerTime values in ascending order, so the rows nearest
        // eventTime come first. With rows at 90, 100, 110 and 120, eventTime 100 and limit 1, this
        // returns 110 and getOlderEvents returns 90; the row at 100 is in neither.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE triggerTime > ? AND userDeleted = ? AND deleted = ? ORDER By triggerTime ASC LIMIT ?", new String[]{String.valueOf(eventTime), "0", "0", String.valueOf(limit)});
    }
    public static ArrayList<CamEvent> getOlderEvents(Long eventTime, int limit){
        // Takes only strictly earlier triggerTime values in descending order, so the nearest older
        // events come first.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE triggerTime < ? AND userDeleted = ? AND deleted = ? ORDER By triggerTime DESC LIMIT ?", new String[]{String.valueOf(eventTime), "0", "0", String.valueOf(limit)});
    }
    public static ArrayList<CamEvent> getOlderEventsByPosition(int position,int limit){
        // Offset paging over the same visible set and order as GetNewestEvents(int): position 20
        // with limit 10 returns the 21st to 30th newest.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE userDeleted = ? AND deleted = ? ORDER By triggerTime DESC "+" LIMIT ? OFFSET ?", new String[]{"0", "0", String.valueOf(limit),String.valueOf(position)});
    }
    public static boolean SetEventFinished( Long cameraID,UUID eventID, boolean finished){
        // The lowercase camid matches the camID column because SQLite column names are
        // case-insensitive; the row must match both the camera and the event id.
        ContentValues newCon = new ContentValues();
        newCon.put("finished", finished ? 1 : 0);
        return ExecuteUpdate( "camid = ? AND id = ?", new String[]{String.valueOf(cameraID),String.valueOf(eventID)}, newCon);
    }
    public static boolean SetEventDownloaded( Long cameraID,UUID eventID, boolean downloaded){
        ContentValues newCon = new ContentValues();
        newCon.put("downloaded", downloaded ? 1 : 0);
        return ExecuteUpdate( "camid = ? AND id = ?", new String[]{String.valueOf(cameraID),String.valueOf(eventID)}, newCon);
    }
    public static boolean SetEventDeleted(Long cameraID,UUID eventID, boolean deleted){
        // Sets the deleted flag, which EventExistsAndNotDeleted and the flagged-for-deletion
        // queries test.
        ContentValues newCon = new ContentValues();
        newCon.put("deleted", deleted ? 1 : 0);
        return ExecuteUpdate( "camid = ? AND id = ?", new String[]{String.valueOf(cameraID),String.valueOf(eventID)}, newCon);
    }
    public static boolean SetUserDeleted( Long cameraID,UUID eventID, boolean deleted){
        // Sets the user-side flag: the event drops out of the visible queries at once but keeps
        // its row.
        ContentValues newCon = new ContentValues();
        newCon.put("userDeleted", deleted ? 1 : 0);
        return ExecuteUpdate( "camid = ? AND id = ?", new String[]{String.valueOf(cameraID),String.valueOf(eventID)}, newCon);
    }
    public static boolean ClearAllUserDeleted(){
        // Resets userDeleted with no camera or event filter given.
        ContentValues newCon = new ContentValues();
        newCon.put("userDeleted", 0);
        return ExecuteUpdate("", new String[]{}, newCon);
    }
    public static CamEvent GetEventFlaggedForDeletion(int position){
        // Finds the position-th event that has userDeleted set while deleted is still 0, most
        // recent lastChange first. Once SetEventDeleted sets deleted to 1 the event drops out, and
        // later positions shift down by one.
        return QueryForElement("SELECT "+eventFields+" FROM events "+" WHERE userDeleted = ? AND deleted = ? ORDER BY lastChange DESC LIMIT 1 OFFSET ?", new String[]{"1","0",String.valueOf(position)});
    }
    public static ArrayList<CamEvent> GetEventsFlaggedForDeletion(int Limit){
        // List form of the same pending-deletion set, capped at Limit.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE userDeleted = ? AND deleted = ? ORDER BY lastChange DESC LIMIT ?", new String[]{"1","0",String.valueOf(Limit)});
    }
    public static boolean SetUserViewed(UUID eventID, boolean viewed){
        // Filters only on id, unlike SetEventViewed, which also needs the camera id.
        ContentValues newCon = new ContentValues();
        newCon.put("userViewed", viewed ? 1 : 0);
        return ExecuteUpdate(" id = ?", new String[]{String.valueOf(eventID)}, newCon);
    }
    public static boolean SetEventViewed( Long cameraID,UUID eventID, boolean viewed){
        ContentValues newCon = new ContentValues();
        newCon.put("viewed", viewed ? 1 : 0);
        return ExecuteUpdate( "camid = ? AND id = ?", new String[]{String.valueOf(cameraID),String.valueOf(eventID)}, newCon);
    }
    public static boolean ClearAllUserViewed(){
        // Resets userViewed with no camera or event filter given, like ClearAllUserDeleted.
        ContentValues newCon = new ContentValues();
        newCon.put("userViewed", 0);
        return ExecuteUpdate("", new String[]{}, newCon);
    }

    public static ArrayList<CamEvent> GetEventsFlaggedForViewed(int Limit){
        // Returns events that have userViewed set while viewed is still 0; SetEventViewed with
        // true removes them from this result.
        return QueryForList("SELECT "+eventFields+" FROM events "+" WHERE userViewed = ? AND viewed = ? ORDER BY lastChange DESC LIMIT ?", new String[]{"1","0",String.valueOf(Limit)});
    }

    public static ArrayList<CamEvent> GetAllEvents(int limit){
        // No filter and no ordering: deleted and flagged rows are included, and SQLite decides
        // which rows fill the limit.
        return QueryForList("SELECT "+eventFields+" FROM events LIMIT ?", new String[]{String.valueOf(limit)});
    }
}
