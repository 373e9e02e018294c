/*
 * Stores the viewer's image records in the SQLite table "images" and pairs them with image bytes
 * kept by ImageStorage. Every database operation takes the shared dbLock, builds a fresh
 * DBOpenHelper from the context set by Init, opens the database readable or writable, and closes
 * it in a finally block, so Init must run before any query. Reads go through QueryForElement,
 * QueryForList, QueryForIDList or CountImagesWhere, which turn cursor rows into CamImage objects
 * or UUIDs via ImageFromCursor. Writes go through ExecuteUpdate, ExecuteDelete and
 * AddOrUpdateImage. Database failures are logged and come back as null, false or zero.
 */
package net.ixlavia.cloudcamera.viewer.images;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.shared.DBOpenHelper;

public class ImageDBManager {
    final static String dbName = "images";
    /**
     * Column order here fixes the cursor indices ImageFromCursor reads: 0 id, 1 camID, 2
     * eventImage, 3 eventid, 4 downloaded, 5 time, 6 hasThumb, 7 thumb, 8 thumbOrientation, 9
     * hasData, so reordering or adding a column here must be matched there.
     */
    private final static String imageFields = " id, camID, eventImage, eventid, downloaded, time, hasThumb, thumb, thumbOrientation, hasData " ;
    /**
     * Shared monitor held around every open, query and close of the database, so only one thread
     * at a time works with it through this class.
     */
    static Object dbLock = new Object();
    /**
     * Set only by the first Init call that finds it null; each operation builds its DBOpenHelper
     * from it.
     */
    static Context context = null;

    public static void Init(Context context) {
        // Only the first context is kept; later calls leave it unchanged but still re-run
        // ImageStorage.Init with the kept context.
        if (ImageDBManager.context == null) {
            ImageDBManager.context = context;
        }
        ImageStorage.Init(ImageDBManager.context);
    }

    /**
     * Runs a full-column select and maps each row to a CamImage. Returns null when the helper or
     * database can't be opened or the query throws, and an empty list when no rows match. An entry
     * can be null when that row's stored image data could not be loaded.
     */
    private static ArrayList<CamImage> QueryForList(String selectQuery, String[] args) {
        ArrayList<CamImage> ret = null;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) {
                    return ret;
                }
                Cursor cs = db.rawQuery(selectQuery, args);
                ret = GetImageListFromCursor(cs);
                cs.close();
            } catch (Exception ex) {
                CamLogger.Error(ex, true);
                CamLogger.Error("Failed to query images");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
        }
        return ret;
    }

    /**
     * Same flow as QueryForList but reads only column 0 as a UUID string; a malformed id throws
     * inside the try, which logs and leaves the result null.
     */
    private static ArrayList<UUID> QueryForIDList(String selectQuery, String[] args) {
        ArrayList<UUID> ret = null;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) {
                    return ret;
                }
                Cursor cs = db.rawQuery(selectQuery, args);
                ret = GetIDListFromCursor(cs);
                cs.close();
            } catch (Exception ex) {
                CamLogger.Error("Failed to query events");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
        }
        return ret;
    }

    /**
     * Newest row by time, or null when the table is empty, since QueryForElement needs exactly one
     * row.
     */
    public static CamImage GetLatestImage() {
        String selectQuery = "SELECT " + imageFields + " FROM images ORDER BY time DESC LIMIT 1";
        return QueryForElement(selectQuery, new String[]{});
    }

    /**
     * Selects the caller-supplied column expression, spliced directly into the SQL, for one image
     * id. Returns the cursor already moved to its single row, or null when the id matches zero or
     * several rows or any step fails; the caller owns the returned cursor and must close it.
     */
    public static Cursor GetNameSizeForAttachment(String fieldNameSize, UUID imageID) {
        Cursor c;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) {
                    return null;
                }
                c = db.rawQuery("SELECT " + fieldNameSize + " from images WHERE id= ?", new String[]{imageID.toString()});
                int count = c.getCount();
                if (count != 1) {
                    c.close();
                    return null;
                }
                c.moveToFirst();
            } catch (Exception ex) {
                CamLogger.Error("Failed to query images");
                return null;
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
        }
        return c;
    }

    /**
     * Returns the single matching row as a CamImage, or null when the query yields zero or several
     * rows, the database can't be opened, or the row's image data can't be loaded. Queries ending
     * in LIMIT 1 pass the count check whenever any row matches.
     */
    private static CamImage QueryForElement(String selectQuery, String[] args) {
        CamImage ret = null;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper");
                CamLogger.Error(ex, true);
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) {
                    return ret;
                }

                Cursor cs = db.rawQuery(selectQuery, args);
                int count = cs.getCount();
                if (count != 1) {
                    cs.close();
                    return ret;
                }
                cs.moveToFirst();
                ret = ImageFromCursor(cs);
                cs.close();
            } catch (Exception ex) {
                CamLogger.Error("Failed to query images");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
        }
        return ret;
    }

    /**
     * Returns null rather than zero on failure so callers can tell an error from an empty count.
     */
    private static Long CountImagesWhere(String where, String[] args) {
        Long ret = null;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper.");
                CamLogger.Error(ex, true);
                return null;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(false);
                if (db == null) {
                    return ret;
                }
                // an empty condition counts all images
                String countQuery = "SELECT COUNT(id) FROM images" + (where == null || where.isEmpty() ? "" : " WHERE " + where);
                // For example, where "id = ?" builds SELECT COUNT(id) FROM images WHERE id = ?,
                // while "" or null drops the WHERE; longForQuery returns the first column of the
                // first row.
                ret = DatabaseUtils.longForQuery(db, countQuery, args);
            } catch (Exception ex) {
                CamLogger.Error("Failed to query images count");
            } finally {
                DBOpenHelper.CloseReadable(db);
            }
        }
        return ret;
    }

    /**
     * Applies newCon to rows matching where, and a null where updates every row. Returns true once
     * update runs without throwing, even if no row matched, and false on open or update failure.
     */
    public static boolean ExecuteUpdate(String where, String[] args, ContentValues newCon) {
        boolean ret = false;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(true);
                if (db == null) {
                    return ret;
                }
                db.update(dbName, newCon, where, args);
                ret = true;
            } catch (Exception ex) {
                CamLogger.Error("Failed to update image");
            } finally {
                DBOpenHelper.CloseWritable(db);
            }
        }
        return ret;
    }

    /**
     * A failed count and an empty table both give 0.
     */
    public static long CountImages() {
        Long count = CountImagesWhere("", new String[]{});
        if (count == null || count <= 0) {
            return 0;
        } else {
            return count;
        }
    }

    public static long CountImagesNoThumbs() {
        // Counts images whose hasThumb and downloaded flags are both stored as 0; 0 on failure.
        Long count = CountImagesWhere("hasThumb=? AND downloaded = ? ", new String[]{"0", "0"});
        if (count == null || count <= 0) {
            return 0;
        } else {
            return count;
        }
    }

    public static boolean CheckImageExists(UUID imageID) {
        // True only when exactly one row has this id; a query failure also gives false.
        Long count = CountImagesWhere("id = ?", new String[]{imageID.toString()});
        if (count == null) {
            return false;
        } else {
            return count.equals(1L);
        }
    }

    /**
     * Walks each row with moveToNext, starting from the cursor's initial position before the first
     * row, and parses column 0 as a UUID string.
     */
    private static ArrayList<UUID> GetIDListFromCursor(Cursor cs) {
        int count = cs.getCount();
        ArrayList<UUID> ret = new ArrayList<UUID>();
        for (int i = 0; i < count; i++) {
            cs.moveToNext();
            UUID id;
            id = UUID.fromString(cs.getString(0));
            ret.add(id);
        }
        return ret;
    }

    /**
     * Same walk as GetIDListFromCursor; a row whose data can't be loaded adds a null entry.
     */
    private static ArrayList<CamImage> GetImageListFromCursor(Cursor cs) {
        int count = cs.getCount();
        ArrayList<CamImage> ret = new ArrayList<CamImage>();
        for (int i = 0; i < count; i++) {
            cs.moveToNext();
            ret.add(ImageFromCursor(cs));
        }

        return ret;
    }

    /**
     * Reads a row in the imageFields column order. Only downloaded rows use the time, thumbnail
     * and data columns; an undownloaded row yields time -1, no thumbnail, orientation 0 and
     * hasData false whatever those columns hold.
     */
    private static CamImage ImageFromCursor(Cursor cs) {
        UUID id;
        id = UUID.fromString(cs.getString(0));
        Long camID = cs.getLong(1);
        boolean isEvent;
        if (cs.getInt(2) != 0) {
            isEvent = true;
        } else {
            isEvent = false;
        }
        UUID eventID;
        // eventid is parsed only when eventImage is nonzero; otherwise the empty UUID is used,
        // matching how AddOrUpdateImage writes eventImage 0 for the empty UUID.
        if (isEvent) {
            eventID = UUID.fromString(cs.getString(3));
        } else {
            eventID = Utility.GetEmptyUUID();
        }

        boolean downloaded;
        if (cs.getInt(4) != 0) {
            downloaded = true;
        } else {
            downloaded = false;
        }

        CamImage ret;
        if (downloaded) {
            Long time = cs.getLong(5);
            byte[] thumb = null;
            {
                boolean hasThumb;
                if (cs.getInt(6) != 0) {
                    hasThumb = true;
                } else {
                    hasThumb = false;
                }
                // The blob is read only when the flag is set, so thumb stays null for hasThumb 0.
                if (hasThumb) {
                    thumb = cs.getBlob(7);
                }
                int thumbOrientation = cs.getInt(8);
                boolean hasData;
                hasData = cs.getInt(9) != 0;
                ret = new CamImage(id, camID, isEvent, eventID, downloaded, time, hasThumb, thumb, thumbOrientation, hasData, null);
                // With hasData set, the image bytes come from ImageStorage; if retrieval fails the
                // whole image becomes null instead of being returned without data.
                if (ret.hasData) {
                    if (!ImageStorage.RetrieveImage(ret)) //failed
                    {
                        ret = null;
                    }
                }
            }
        } else {
            ret = new CamImage(id, camID, isEvent, eventID, downloaded, Long.valueOf(-1), false, null, 0, false, null);
        }
        return ret;
    }

    /**
     * Deletes matching rows, and an empty or null where deletes every row. Returns true only when
     * at least one row was removed, so deleting from an empty table gives false.
     */
    public static boolean ExecuteDelete(String where, String[] args) {
        boolean ret = false;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = dbOpenHelper.OpenDB(true);
                if (db == null) {
                    return ret;
                }
                int rowsDeleted = db.delete(dbName, where, args);
                if (rowsDeleted >= 1) {
                    ret = true;
                }
            } catch (Exception ex) {
                CamLogger.Error("Failed to delete image");
            } finally {
                DBOpenHelper.CloseWritable(db);
            }
        }
        return ret;
    }

    /**
     * The camera's stored files are cleared whatever the database result; the return value
     * reflects only the row deletion.
     */
    public static boolean DeleteCameraImages(Long camera) {
        boolean ret = ExecuteDelete("camID = ?", new String[]{String.valueOf(camera)});
        ImageStorage.DeleteCamera(camera);
        return ret;
    }

    /**
     * Removes rows matching both camera and event, then the event's stored files regardless; the
     * result reflects only the database delete.
     */
    public static boolean DeleteEventImages(Long camera, UUID eventID) {
        boolean ret = ExecuteDelete("camID = ? AND eventID =?", new String[]{String.valueOf(camera), String.valueOf(eventID)});
        ImageStorage.DeleteEvent(camera, eventID);
        return ret;
    }

    /**
     * The empty where clears the whole table; files are then cleared through ImageStorage.
     */
    public static boolean DeleteAllImages() {
        boolean ret = ExecuteDelete("", new String[]{});
        ImageStorage.DeleteAll();
        return ret;
    }

    /**
     * Null when no row has this id or its stored data can't be loaded.
     */
    public static CamImage GetImage(UUID id) {
        String selectQuery = "SELECT " + imageFields + " FROM images WHERE id = ? ";
        return QueryForElement(selectQuery, new String[]{String.valueOf(id)});
    }

    /**
     * At most count images, in no set order since the query has no ORDER BY.
     */
    public static ArrayList<CamImage> GetAllImages(int count) {
        String selectQuery = "SELECT " + imageFields + " FROM images  LIMIT ?";
        return QueryForList(selectQuery, new String[]{String.valueOf(count)});
    }

    public static ArrayList<CamImage> GetAllDownloadedImages(int count) {
        String selectQuery = "SELECT " + imageFields + " FROM images  WHERE downloaded = ? LIMIT ?";
        return QueryForList(selectQuery, new String[]{"1", String.valueOf(count)});
    }

    /**
     * Downloaded images of one event, oldest first.
     */
    public static ArrayList<CamImage> GetDownloadedEventImages(UUID eventID) {
        String selectQuery = "SELECT " + imageFields + " FROM images  WHERE eventid = ? AND downloaded = ? ORDER BY time ASC";
        return QueryForList(selectQuery, new String[]{String.valueOf(eventID), "1"});
    }

    /**
     * Only ids are selected, so no image data is loaded from storage.
     */
    public static ArrayList<UUID> GetImageIDsNotDownloaded(int count) {
        String selectQuery = "SELECT id FROM images  WHERE downloaded = ? LIMIT ?";
        return QueryForIDList(selectQuery, new String[]{"0", String.valueOf(count)});
    }

    /**
     * getThumbs selects rows whose hasThumb is 1 or 0, and the newest maxNum ids come first. For
     * example camid 7, maxNum 5, getThumbs false binds {"7", "0", "0", "5"}.
     */
    public static ArrayList<UUID> GetImageIDsNotDownloadedFromCam(long camid, int maxNum, boolean getThumbs) {
        String query = "SELECT id FROM images  WHERE camID = ? AND downloaded = ? AND hasThumb = ? ";
        query += " ORDER BY time DESC LIMIT ?";
        return QueryForIDList(query, new String[]{String.valueOf(camid), "0", getThumbs ? "1" : "0", String.valueOf(maxNum)});
    }

    /**
     * Picks any one undownloaded row with the chosen thumbnail flag; LIMIT 1 keeps
     * QueryForElement's single-row check satisfied whenever a match exists.
     */
    public static CamImage GetImageNotDownloaded(boolean getThumbs) {
        String selectQuery = "SELECT " + imageFields + " FROM images ";
        selectQuery += " WHERE downloaded = ? AND hasThumb = ? LIMIT 1";
        return QueryForElement(selectQuery, new String[]{"0", getThumbs ? "1" : "0"});
    }

    /**
     * True when no undownloaded row exists for the event, which includes an event with no rows at
     * all; false on query failure.
     */
    public static boolean AreEventImagesDownloaded(UUID eventID) {
        Long count = CountImagesWhere("eventID = ? AND downloaded = ?", new String[]{eventID.toString(), "0"});
        if (count == null) {
            return false;
        } else {
            return count.equals(0L);
        }
    }

    /**
     * Loads every row and, for rows with hasData set, their bytes from ImageStorage.
     */
    public static ArrayList<CamImage> GetAllImages() {
        String selectQuery = "SELECT " + imageFields + " FROM images ";
        return QueryForList(selectQuery, new String[]{});
    }

    /**
     * Writes every column of the image with CONFLICT_REPLACE, so a row that breaks a uniqueness
     * constraint is replaced, then stores the image bytes when hasData is set. The row is saved
     * with hasData 1 before storage is tried, so a storage failure clears image.hasData and the
     * saved flag afterward, and the method still returns true because the row itself was saved.
     */
    public static boolean AddOrUpdateImage(CamImage image) {
        boolean ret = false;
        synchronized (dbLock) {
            DBOpenHelper dbOpenHelper;
            try {
                dbOpenHelper = new DBOpenHelper(context);
            } catch (Exception ex) {
                CamLogger.Error("Could not get DBOpenHelper : " + ex);
                return false;
            }
            SQLiteDatabase db = null;
            boolean failedStorage = false;
            // Single-pass loop; the body runs once.
            do {
                try {
                    db = dbOpenHelper.OpenDB(true);
                    if (db == null) {
                        return ret;
                    }
                    ContentValues newCon = new ContentValues();
                    newCon.put("id", String.valueOf(image.ID));
                    newCon.put("camID", image.camID);
                    // eventImage is derived rather than taken from the image: "1" unless eventID
                    // is the empty UUID.
                    newCon.put("eventImage", image.eventID.equals(Utility.GetEmptyUUID()) ? "0" : "1");
                    newCon.put("eventid", String.valueOf(image.eventID));
                    newCon.put("downloaded", image.downloaded ? "1" : "0");
                    newCon.put("time", image.time);
                    newCon.put("hasThumb", image.hasThumb ? "1" : "0");
                    newCon.put("thumb", image.thumb);
                    newCon.put("thumbOrientation", image.thumbOrientation);
                    newCon.put("hasData", image.hasData ? "1" : "0");
                    // insertWithOnConflict returns -1 on failure, otherwise the new row id.
                    long newID = db.insertWithOnConflict(dbName, null, newCon, SQLiteDatabase.CONFLICT_REPLACE);
                    if (newID == -1) {
                        CamLogger.Error("Error inserting image");
                    } else {
                        ret = true;
                        if (image.hasData) {
                            boolean stored = false;
                            try {
                                stored = ImageStorage.StoreImage(image);
                            } catch (Exception ex) {
                                CamLogger.Error(ex, true);
                            }
                            if (!stored) {
                                image.hasData = false;
                                failedStorage = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    CamLogger.Error("Failed to insert or update camera");
                } finally {
                    // Closes the writable handle before SetImageHasData below opens its own.
                    DBOpenHelper.CloseWritable(db);
                }
            } while (false);
            if (failedStorage) {
                // Runs while dbLock is still held; Java monitors are reentrant, so ExecuteUpdate's
                // synchronized block on the same lock proceeds on this thread.
                SetImageHasData(image.ID, false);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The null where updates every row.
     */
    public static boolean SetAllImagesDownloaded(boolean downloaded) {
        ContentValues newCon = new ContentValues();
        newCon.put("downloaded", downloaded ? 1 : 0);
        return ExecuteUpdate(null, new String[]{}, newCon);
    }

    /**
     * Marks each image of the event as neither downloaded nor thumbnailed, so they match
     * GetImageNotDownloaded and GetImageIDsNotDownloadedFromCam with getThumbs false again and
     * count in CountImagesNoThumbs.
     */
    public static boolean WipeEventThumb(UUID eventID) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("downloaded", "0");
        updateValues.put("hasThumb", "0");
        return ImageDBManager.ExecuteUpdate("eventid = ?", new String[]{String.valueOf(eventID)}, updateValues);
    }

    /**
     * The flag is stored as the text "1" or "0"; the result is true even if no row has this id, as
     * ExecuteUpdate ignores the row count.
     */
    public static boolean SetImageDownloaded(UUID id, boolean downloaded) {
        ContentValues newCon = new ContentValues();
        newCon.put("downloaded", downloaded ? "1" : "0");
        return ExecuteUpdate("id = ?", new String[]{String.valueOf(id)}, newCon);
    }

    public static boolean SetImageHasData(UUID id, boolean hasData) {
        ContentValues newCon = new ContentValues();
        newCon.put("hasData", hasData ? "1" : "0");
        return ExecuteUpdate("id = ?", new String[]{String.valueOf(id)}, newCon);
    }

    /**
     * Matches on eventid, so id here is an event id, not an image id.
     */
    public static boolean SetEventImagesDownloaded(UUID id, boolean downloaded) {
        ContentValues newCon = new ContentValues();
        newCon.put("downloaded", downloaded ? "1" : "0");
        return ExecuteUpdate("eventid = ?", new String[]{String.valueOf(id)}, newCon);
    }
}
