package net.ixlavia.cloudcamera.viewer.shared;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.ixlavia.cloudcamera.shared.CamLogger;

/**
 * The viewer's database: cameras, events, image rows (the image bytes themselves are files kept by
 * ImageStorage, so images.data stays empty) and sharing links. Each user opens it, works and closes
 * it again.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cloudcamera.db";
    private static final int DB_VERSION = 1;
    private static final String[] TABLES = {"cameras", "events", "images", "links"};
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS cameras (id INTEGER PRIMARY KEY, name TEXT, server TEXT, owner TEXT, permission INTEGER,"
                    + " eventsSynced INTEGER, lastSync INTEGER, notify INTEGER)",
            "CREATE TABLE IF NOT EXISTS events (id TEXT PRIMARY KEY, camID INTEGER, triggerTime INTEGER, recordStart INTEGER,"
                    + " source INTEGER, downloaded INTEGER, hasThumbnail INTEGER, thumbnail BLOB, thumbOrientation INTEGER,"
                    + " finished INTEGER, lastChange INTEGER, deleted INTEGER, userDeleted INTEGER, viewed INTEGER, userViewed INTEGER)",
            "CREATE TABLE IF NOT EXISTS images (id TEXT PRIMARY KEY, camID INTEGER, eventImage INTEGER, eventid TEXT,"
                    + " downloaded INTEGER, time INTEGER, hasThumb INTEGER, thumb BLOB, thumbOrientation INTEGER, hasData INTEGER,"
                    + " data BLOB)",
            "CREATE TABLE IF NOT EXISTS links (owner TEXT, ownerName TEXT, ownerfbID TEXT, ownerThumbLink TEXT, viewer TEXT,"
                    + " viewerName TEXT, viewerfbID TEXT, viewerThumbLink TEXT, accepted INTEGER, UNIQUE (owner, viewer))"};

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ResetTables(db);
    }

    /**
     * Null when the database cannot be opened.
     */
    public SQLiteDatabase OpenDB(boolean writable) {
        try {
            return writable ? getWritableDatabase() : getReadableDatabase();
        } catch (Exception e) {
            CamLogger.Error(e, false);
            return null;
        }
    }

    /**
     * Drops every table and creates them empty.
     */
    public void ResetTables(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Rows a query has already counted or read stay in its cursor's window, so a cursor that
     * has been moved to its row can still be read after this.
     */
    public static void CloseReadable(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    public static void CloseWritable(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }
}
