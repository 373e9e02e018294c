/*
 * Stores camera records in the local SQLite table "cameras" and reads them back as CamInfo
 * objects. Every public operation goes through a helper that takes the static dbLock, builds a
 * DBOpenHelper from the context stored by Init, opens the database (readable for queries, writable
 * for changes), runs one statement and closes the connection in a finally block. Reads map the
 * columns named in camFields, by position, into CamInfo. Failures are logged and returned as null
 * or false instead of being thrown.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.viewer.images.ImageStorage;
import net.ixlavia.cloudcamera.viewer.shared.DBOpenHelper;

public class CameraDBManager {

    /**
     * Serializes all database work in this class across threads; each helper holds it from
     * building the helper until the connection is closed.
     */
    static Object dbLock = new Object();
    /**
     * Shared by every helper to construct DBOpenHelper; set by Init.
     */
    static Context context = null;
    static private final String dbName = "cameras";
    /**
     * Column order is a contract with CameraFromCursor, which reads by index 0 to 7, so any change
     * here must be matched there.
     */
    static private final String camFields=" id, "+
            "name, "+
            "server, "+
            "owner, "+
            "permission, "+
            "eventsSynced, "+
            "lastSync, "+
            "notify ";


    public static void Init(Context appContext) {

        // Only the first non-null context is kept; later Init calls leave it unchanged.
        if (context==null) {
            context = appContext;
        }

    }

    /**
     * Returns null when the helper cannot be built, when OpenDB gives no connection or when the
     * query throws; an empty result gives an empty list, not null.
     */
    private static ArrayList<CamInfo> QueryForList(String strQuery, String[] selectionArgs){
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return null;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(false);

                if (dbcon!=null) {
                    final Cursor cs = dbcon.rawQuery(strQuery, selectionArgs);
                    // The list is built and the cursor closed before the finally block closes the
                    // database, so callers never touch an open cursor.
                    return GetCameraListFromCursor(cs);
                }

            } catch (Exception e) {
                CamLogger.Error("Failed to query cameras");
            } finally {
                DBOpenHelper.CloseReadable(dbcon);
            }

        }
        return null;
    }

    /**
     * Yields a camera only when exactly one row matches; zero or several rows give null, the same
     * value as an error, so callers cannot tell "not found" from "failed".
     */
    private static CamInfo QueryForElement(String strQuery, String[] selectionArgs){
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return null;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(false);

                if (dbcon!=null) {
                    final Cursor cs = dbcon.rawQuery(strQuery, selectionArgs);
                    // The cursor is closed on both the single-row path and the fall-through path.
                    if (cs.getCount()==1){
                        cs.moveToFirst();
                        CamInfo cam = CameraFromCursor(cs);
                        cs.close();
                        return cam;
                    }
                    cs.close();
                }

            } catch (Exception e) {
                CamLogger.Error("Failed to query cameras");
            } finally {
                DBOpenHelper.CloseReadable(dbcon);
            }

        }
        return null;
    }

    /**
     * Boxed Long so that null can mean failure, distinct from a real count of 0.
     */
    public static Long CountCameras(){
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return null;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(false);

                if (dbcon!=null) {
                    return DatabaseUtils.queryNumEntries(dbcon, dbName);
                }

            } catch (Exception e) {
                CamLogger.Error("Failed to query cameras count");
            } finally {
                DBOpenHelper.CloseReadable(dbcon);
            }

        }
        return null;
    }

    /**
     * A fresh cursor sits before the first row, so the first moveToNext lands on row 0 and the
     * loop visits rows 0 to count-1.
     */
    private static ArrayList<CamInfo> GetCameraListFromCursor(Cursor cs) {
        int rowscount = cs.getCount();

        ArrayList cameras = new ArrayList<CamInfo>();

        for (int i = 0; i < rowscount; i++) {
            cs.moveToNext();

            CamInfo cam = CameraFromCursor(cs);
            if (cam!=null) cameras.add(cam);

        }

        cs.close();

        return cameras;
    }

    /**
     * Flag columns 5 (eventsSynced) and 7 (notify) are true for any nonzero value. The
     * constructor's two arguments that are not stored in the table are fixed as false and null.
     */
    private static CamInfo CameraFromCursor(Cursor cs) {
        long camID = cs.getLong(0);
        String name = cs.getString(1);
        String server = cs.getString(2);
        String owner = cs.getString(3);
        int permission = cs.getInt(4);

        boolean eventsSynced;
        if (cs.getInt(5)!=0) eventsSynced = true;
        else eventsSynced = false;

        long lastSync = cs.getLong(6);

        boolean notify = false;
        if (cs.getInt(7)!=0) notify = true;

        CamInfo cam = new CamInfo(camID, name, server, owner, permission, lastSync, eventsSynced, false, null, notify);
        return cam;
    }

    /**
     * Resets the tables, deletes stored images and marks the GCM registration as not registered on
     * the server, in that order. It returns true only if all three finish without an exception.
     * The helper is built from the stored context; clearContext is passed only to GCMRegistrar.
     */
    public static boolean ClearAllData(Context clearContext) {
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }

            try {

                dbcon = dbOpenHelper.OpenDB(true);

                if (dbcon!=null) {
                    dbOpenHelper.ResetTables(dbcon);
                    ImageStorage.DeleteAll();

                    GCMRegistrar.setRegisteredOnServer(clearContext, false);

                    return true;
                }else{
                    CamLogger.Error("Failed to get camera db");
                }

            } catch (Exception e) {
                CamLogger.Error("Failed to delete databases");
            }finally {
                DBOpenHelper.CloseWritable(dbcon);
            }
        }
        return false;
    }

    /**
     * Returns true only when exactly one row was removed. For example, DeleteAllCameras on a table
     * of three cameras deletes all three, gets 3 and returns false, and a delete on an empty table
     * also returns false.
     */
    public static boolean ExecuteDelete(String strFilter, String[] selectionArgs){
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(true);

                if (dbcon!=null) {
                    int updated = dbcon.delete(dbName, strFilter, selectionArgs);
                    if (updated==1) return true;
                }
            } catch (Exception e) {
                CamLogger.Error("Failed to delete camera");
            } finally {
                DBOpenHelper.CloseWritable(dbcon);
            }
        }
        return false;
    }

    /**
     * Returns true as soon as update() completes, whatever the number of matched rows, so an
     * unknown id still reports success. A null filter applies the values to every row.
     */
    public static boolean ExecuteUpdate(String strFilter, String[] selectionArgs, ContentValues args) {
        synchronized (dbLock){
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(true);

                if (dbcon!=null) {
                    dbcon.update(dbName, args, strFilter, selectionArgs);
                    return true;
                }
            } catch (Exception e) {
                CamLogger.Error("Failed to update camera");
            } finally {
                DBOpenHelper.CloseWritable(dbcon);
            }

        }
        return false;
    }


    /**
     * Null filter with no arguments: clears the flag on every camera and keeps each lastSync.
     */
    public static boolean MarkAllAsNotSynced() {
        ContentValues newcon = new ContentValues();
        newcon.put("eventsSynced","0");

            String strFilter = null;
            return ExecuteUpdate(strFilter, new String[]{}, newcon );

    }

    /**
     * Like MarkAllAsNotSynced, but also sets lastSync to 0 on every row.
     */
    public static boolean MarkAllAsNeverSynced() {
        ContentValues newcon = new ContentValues();
        newcon.put("eventsSynced","0");
        newcon.put("lastSync", 0l);

        String strFilter = null;
        return ExecuteUpdate(strFilter, new String[]{}, newcon );

    }

    /**
     * Sets the flag and the sync time together in a single update of one camera.
     */
    public static boolean MarkAsSynced(long deviceID, long lastSync, boolean areAllSynced) {
        ContentValues newcon = new ContentValues();
        newcon.put("eventsSynced",areAllSynced?"1":"0");
        newcon.put("lastSync",lastSync);



        String strFilter = "id=?";
        return ExecuteUpdate(strFilter, new String[]{String.valueOf(deviceID)}, newcon );
    }

    /**
     * Changes only lastSync and leaves eventsSynced as it is.
     */
    public static boolean UpdateSyncTime(long deviceID, long lastSync) {
        ContentValues newcon = new ContentValues();
        newcon.put("lastSync",lastSync);

        String strFilter = "id=?";
        return ExecuteUpdate(strFilter, new String[]{String.valueOf(deviceID)}, newcon );
    }



    /**
     * Picks the unsynced camera with the largest lastSync; LIMIT 1 keeps the single-row check in
     * QueryForElement satisfied.
     */
    public static CamInfo GetLatestNotSynced() {
        return QueryForElement("SELECT " + camFields + " FROM " + dbName + " WHERE eventsSynced=? ORDER BY lastSync DESC LIMIT 1 ",
                new String[]{"0"});
    }

    /**
     * True only when exactly one row with this id was deleted.
     */
    public static boolean DeleteCamera(Long deviceID) {

        String strFilter = "id = ?";
        return ExecuteDelete(strFilter, new String[]{String.valueOf(deviceID)});

    }
    public static boolean DeleteAllCameras() {

        String strFilter = null;
        return ExecuteDelete(strFilter, new String[]{});

    }

    public static CamInfo GetCamera(Long deviceID) {
        return QueryForElement("SELECT " + camFields + " FROM " + dbName + " WHERE id = ? ",
                new String[]{String.valueOf(deviceID)});
    }

    /**
     * The max value is bound as a string parameter to LIMIT.
     */
    public static ArrayList<CamInfo> GetAllCameras(int max) {
        return QueryForList("SELECT "+camFields+" FROM "+dbName+" LIMIT ?",
                new String[]{String.valueOf(max)});
    }

    public static ArrayList<CamInfo> GetAllCameras() {
        return QueryForList("SELECT "+camFields+" FROM "+dbName,
                new String[]{});
    }

    public static boolean UpdateCamera(Long deviceID, ContentValues newcon) {
        String strFilter = "id=?";
        return ExecuteUpdate(strFilter, new String[]{String.valueOf(deviceID)}, newcon );
    }

    /**
     * Copies only name, server, owner and permission, so the local sync state and notify setting
     * survive the update.
     */
    public static boolean UpdateRemoteData(CamInfo cam) {
        ContentValues newcon = new ContentValues();
        newcon.put("name", cam.name);
        newcon.put("server", cam.server);
        newcon.put("owner", cam.owner);
        newcon.put("permission", cam.permission);

        return UpdateCamera(cam.deviceID, newcon);
    }

    /**
     * Stored as "1" or "0"; CameraFromCursor reads it back with getInt and treats nonzero as true.
     */
    public static boolean UpdateNotify(Long deviceID, boolean notify) {
        ContentValues newcon = new ContentValues();
        newcon.put("notify", notify?"1":"0");

        return UpdateCamera(deviceID, newcon);
    }

    public static boolean UpdateName(Long deviceID, String name) {
        ContentValues newcon = new ContentValues();
        newcon.put("name", name);

        return UpdateCamera(deviceID, newcon);
    }



    /**
     * Writes all eight columns from cam, so any local sync state in the table is replaced by the
     * values in cam.
     */
    public static boolean AddOrUpdateCamera(CamInfo cam) {
        synchronized (dbLock) {
            SQLiteDatabase dbcon = null;

            DBOpenHelper dbOpenHelper;

            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception e) {
                CamLogger.Error("Could not get DBOpenHelper : " + e);
                return false;
            }

            try {
                dbcon = dbOpenHelper.OpenDB(true);

                if (dbcon!=null) {

                    ContentValues newcon = new ContentValues();
                    newcon.put("id", cam.deviceID);
                    newcon.put("name", cam.name);
                    newcon.put("server", cam.server);
                    newcon.put("owner", cam.owner);
                    newcon.put("permission", cam.permission);
                    newcon.put("eventsSynced", cam.eventsSynced?"1":"0");
                    newcon.put("notify", cam.notify ? 1 : 0);
                    newcon.put("lastSync", cam.lastSync);



                    // CONFLICT_REPLACE: when the row violates a unique constraint, the existing
                    // row is removed and this one inserted; -1 signals failure and makes the
                    // method return false.
                    long newID = dbcon.insertWithOnConflict(dbName, null, newcon, SQLiteDatabase.CONFLICT_REPLACE);
                    if (newID==-1) CamLogger.Error("Error inserting camera");
                    else return true;
                }
            } catch (Exception e) {
                CamLogger.Error("Failed to insert or update camera");
            } finally {
                DBOpenHelper.CloseWritable(dbcon);
            }
        }

        return false;
    }






}
