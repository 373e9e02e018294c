/*
 * Stores share links between an owner and a viewer in the local SQLite table links, opened through
 * DBOpenHelper with the context set by Init. Each method opens its own helper and database, runs
 * one statement, and closes the database in a finally block. Reads map rows to LinkInfo by column
 * position and return null on failure; writes return false on failure. FacebookFriendManager uses
 * IsAlreadyLinked to leave out friends who already have a link.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.viewer.shared.DBOpenHelper;

public class ShareDBManager {

	private static final String dbName = "links";
	/**
	 * This column order fixes the cursor indexes read by LinkInfoFromCursor, so changing one means
	 * changing the other.
	 */
	private static final String linkFields = " owner, ownerName, ownerfbID, ownerThumbLink, viewer, viewerName, viewerfbID, viewerThumbLink, accepted ";

	/**
	 * Init must set this before any query, since each call builds a new DBOpenHelper from it.
	 */
	static Context context = null;

	public static void Init(Context appContext) {
		context = appContext;
	}


	/**
	 * query is a full SQL statement. Returns null on any failure and an empty list when no rows
	 * match.
	 */
	private static ArrayList<LinkInfo> QueryForList(String query, String[] args) {
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return null;				
		}
		try {
			db = dbHelper.OpenDB(false);
			if (db != null) {
				Cursor result = db.rawQuery(query, args);
				return LinkInfoListFromCursor(result);
			}			
		} catch (Exception ex) { 
			CamLogger.Error("Failed to query events");
		} finally {			
			DBOpenHelper.CloseReadable(db);
		}
		return null;
	}


	/**
	 * Null means the database could not be opened or the count failed, which differs from a count
	 * of 0.
	 */
	public static Long CountLinks() {
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return null;				
		}
		try {
			db = dbHelper.OpenDB(false);
			if (db != null) {
				long count = DatabaseUtils.queryNumEntries(db, dbName);
				return count;
			}			
		} catch (Exception ex) { 
			CamLogger.Error("Failed to query link count");
		} finally {			
			DBOpenHelper.CloseReadable(db);
		}
		return null;
	}





	/**
	 * Advances exactly getCount times from before the first row, then closes the cursor itself.
	 */
	private static ArrayList<LinkInfo> LinkInfoListFromCursor(Cursor result) {
		int numResults = result.getCount();
		ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
		for (int i = 0; i < numResults; i++) {
			result.moveToNext();
			LinkInfo link = LinkInfoFromCursor(result);
			links.add(link);
		}
		result.close();
		return links;
	}


	/**
	 * Indexes follow linkFields: index 6 is viewerfbID and index 7 is viewerThumbLink. Any
	 * non-zero accepted value means true.
	 */
	private static LinkInfo LinkInfoFromCursor(Cursor result) {
		String owner = result.getString(0);
		String ownerName = result.getString(1);
		String ownerfbID = result.getString(2);
		String ownerThumbLink = result.getString(3);
		String viewer = result.getString(4);
		String viewerName = result.getString(5);
		String viewerThumbLink = result.getString(7);
		String viewerfbID = result.getString(6);
		boolean accepted = result.getInt(8) != 0;
		return new LinkInfo(owner, ownerName, ownerfbID, ownerThumbLink, viewer, viewerName, viewerfbID, viewerThumbLink, accepted);
	}


	/**
	 * Returns true only when exactly one row was deleted; zero matches or several deleted rows
	 * both give false, though those rows are still gone.
	 */
	public static boolean ExecuteDelete(String where, String[] args) {
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return false;				
		}
		try {
			db = dbHelper.OpenDB(true);
			if (db == null) return false;
			int rows = db.delete(dbName, where, args);
			if (rows != 1) { return false; }
			return true;
		} catch (Exception ex) { 
			CamLogger.Error("Failed to delete links");
		} finally {			
			DBOpenHelper.CloseWritable(db);
		}
		return false;
	}


	/**
	 * Returns true whenever update did not throw, even if no row matched.
	 */
	public static boolean ExecuteUpdate(String where, String[] args, ContentValues newCon) {
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return false;				
		}
		try {
			db = dbHelper.OpenDB(true);
			if (db == null) return false;
			db.update(dbName, newCon, where, args);			
		} catch (Exception ex) { 
			CamLogger.Error("Failed to insert link");
			return false;
		} finally {			
			DBOpenHelper.CloseWritable(db);
		}
		return true;
	}



	/**
	 * Matches the pair in either direction. With rows A→B and B→A both present, both are deleted
	 * and the result is false because two rows changed.
	 */
	public static boolean DeleteLink(String user1, String user2) {		
		String where = " (owner = ? AND viewer = ?) OR (owner = ? AND viewer = ?)";
		String[] args = { String.valueOf(user1), String.valueOf(user2), String.valueOf(user2), String.valueOf(user1) };
		return ExecuteDelete(where, args);
	}


	public static boolean DeleteAllLinks() {		
		String where = "";
		String[] args = {};
		return ExecuteDelete(where, args);
	}


	/**
	 * Wraps the condition in a COUNT(*) query on links and returns null on any failure.
	 */
	private static Long CountLinksWhere(String where, String[] args) {
		where = "SELECT COUNT(*) FROM links WHERE " + where;
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return null;				
		}
		try {
			db = dbHelper.OpenDB(false);
			if (db == null) return null;

			Long count = DatabaseUtils.longForQuery(db, where, args);
			return count;
		} catch (Exception ex) { 
			CamLogger.Error("Failed to query event count");
		} finally {			
			DBOpenHelper.CloseReadable(db);
		}
		return null;
	}



	/**
	 * Matches the id against either side of a link; a failed count (null) is treated as not
	 * linked.
	 */
	public static boolean IsAlreadyLinked(String owner) {
		String where = "ownerfbID = ? OR viewerfbID = ? ";
		String[] args = {owner, owner};
		Long result = CountLinksWhere(where, args);
		if (result == null || result <= 0) {
			return false;
		}
		return true;
	}






	/**
	 * The limit is bound as a string parameter; a null result means the query failed, not that no
	 * links exist.
	 */
	public static ArrayList<LinkInfo> GetAllLinks(int numLinks) {
		String query	=	"SELECT "
				+ linkFields
				+ " FROM links"
				+ " LIMIT ?";
		String[] args = {String.valueOf(numLinks)};

		ArrayList<LinkInfo> result = QueryForList(query, args);
		return result;
	}


	public static ArrayList<LinkInfo> GetAllLinks() {
		String query	=	"SELECT "
				+ linkFields
				+ " FROM links";
		String[] args = {};

		ArrayList<LinkInfo> result = QueryForList(query, args);
		return result;
	}




	/**
	 * String.valueOf turns a null owner or viewer into the text "null", and ownerThumb is not
	 * stored. On a constraint conflict the existing row is replaced, and a return of -1 means the
	 * insert failed.
	 */
	public static boolean AddOrUpdateLink(LinkInfo link) {
		SQLiteDatabase db = null;
		DBOpenHelper dbHelper = null;
		try {
			dbHelper = new DBOpenHelper(context);
		} catch (Exception ex) {
			CamLogger.Error("Could not get DBOpenHelper : " + ex);
			return false;				
		}
		try {
			db = dbHelper.OpenDB(true);
			if (db == null) return false;
			ContentValues newCon = new ContentValues();			
			newCon.put("owner", String.valueOf(link.owner));
			newCon.put("ownerName", link.ownerName);
			newCon.put("ownerfbID", link.ownerfbID);
			newCon.put("ownerThumbLink", link.ownerThumbLink);
			newCon.put("viewer", String.valueOf(link.viewer));
			newCon.put("viewerName", link.viewerName);			
			newCon.put("viewerfbID", link.viewerfbID);
			newCon.put("viewerThumbLink", link.viewerThumbLink);
			int accepted = 0;
			if (link.accepted) accepted = 1;
			newCon.put("accepted", accepted);
			long retVal = db.insertWithOnConflict(dbName, null, newCon, SQLiteDatabase.CONFLICT_REPLACE);
			if (retVal != -1) {
				return true;
			} else {
				CamLogger.Error("Error inserting link");
				return false;
			}
		} catch (Exception ex) { 
			CamLogger.Error("Failed to insert or update link");
			return false;
		} finally {			
			DBOpenHelper.CloseWritable(db);
		}
	}



}
