/*
 * Reads and writes rows of the backupToNastable table, which tie a source file name to a server
 * id, target path, file id, album id, a task status and insert or completion times. Each write
 * method opens the database, runs one statement and closes it, so calls share no open handle
 * between them. The query methods instead return a live cursor and leave the database open for it.
 * Times are stored as yyyy-MM-dd HH:mm:ss text, which is what lets the insert_time ordering in the
 * queries follow time order.
 */
package com.zendavel.qphoto.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qphoto.database.QphotoDatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupToNasDatabaseManager extends QphotoDatabaseManager {

	public BackupToNasDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public BackupToNasDatabaseManager(Context context) {
		// Uses the database named qphoto_db at schema version 9; the other constructor lets a
		// caller pick the name, cursor factory and version.
		super(context, "qphoto_db", null, 9);
	}

	public void delete(String server_id, String targetPath, String sourceName) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "server_id=? and to_path=? and source_file_name=?";
		String[] whereArgs = {
				server_id, targetPath, sourceName
		};
		db.delete("backupToNastable", whereClause, whereArgs);
		db.close();
	}

	/**
	 * Returns the number of rows removed, 0 when no row has this file_id.
	 */
	public int delete(String fileId) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = String.format("%s =?", "file_id");
		String[] whereArgs = new String[] {fileId};
		int res = db.delete("backupToNastable", whereClause, whereArgs);
		db.close();
		return res;
	}

	public void deleteAllIncomplete() {
		SQLiteDatabase db = getWritableDatabase();
		// Builds task_status Not in (2), so only rows whose status is 2 survive; rows with a NULL
		// task_status survive too, because a NULL compared in NOT IN is never true.
		String whereClause = String.format("%s Not in (%s)", "task_status", Integer.valueOf(2));
		db.delete("backupToNastable", whereClause, null);
		db.close();
	}

	public void deleteByServerId(String serverId) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "server_id=?";
		String[] whereArgs = {
				serverId
		};
		db.delete("backupToNastable", whereClause, whereArgs);
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("backupToNastable", null, null);
		db.close();
	}

	public void insert(ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert("backupToNastable", null, cv);
		db.close();
	}

	/**
	 * Updates every row with this file_id and inserts cv as a new row only when the update touched
	 * none; a later call finds that new row only if cv itself holds file_id.
	 */
	public void insertOrUpdate(String fileId, ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = String.format("%s =?", "file_id");
		String[] whereArgs = new String[] {fileId};
		int k = db.update("backupToNastable", cv, whereClause, whereArgs);
		if (k <= 0) {
			db.insert("backupToNastable", null, cv);
		}
		db.close();
	}

	// this method return record id
	public long insertAndAcquireId(ContentValues cv) {
		long id = -1;
		// Writes insert_time into the caller's cv, so the map is changed after the call; insert
		// returns the new row id, or -1 on failure, and that value is returned as is.
		cv.put("insert_time", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		id = db.insert("backupToNastable", null, cv);
		db.close();
		return id;
	}

	/**
	 * @param cv           content values for update
	 * @param isCompleted
	 */
	public void update(ContentValues cv, String id, boolean isCompleted) {
		// complete_time goes into the caller's cv only for completed updates, so other updates
		// leave any earlier complete_time in the row as it was.
		if (isCompleted) {
			cv.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "_id=?";
		String[] whereArgs = {
				id
		};
		db.update("backupToNastable", cv, whereClause, whereArgs);
		db.close();
	}

	/**
	 * Update backup to nas table
	 * @param cv           content values for update
	 * @param server_id
	 * @param sourceName
	 * @param isCompleted
	 */
	public void update(ContentValues cv, String server_id, String sourceName, boolean isCompleted) {
		// Matches on server_id and source_file_name but not to_path, so every row for that file on
		// that server is updated whatever its target path.
		if (isCompleted) {
			cv.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "server_id=? and source_file_name=?";
		String[] whereArgs = {
				server_id, sourceName
		};
		db.update("backupToNastable", cv, whereClause, whereArgs);
		db.close();
	}

	public int getCount(String server_id, String sourceName) {
		SQLiteDatabase db = getReadableDatabase();
		// Stays -1 when the query throws, so callers can tell a failure from an empty match, which
		// gives 0.
		int result = -1;
		Cursor c = null;
		try {
			// A null argument drops that column from the filter instead of matching NULL, so
			// passing both as null counts every row.
			if (server_id == null && sourceName == null) {
				c = db.query("backupToNastable", null, null, null, null, null, "insert_time DESC");
			}
			else if (server_id != null && sourceName == null) {
				c = db.query("backupToNastable", null, "server_id=?", new String[] {
						server_id
				}, null, null, null);
			}
			else if (server_id == null && sourceName != null) {
				c = db.query("backupToNastable", null, "source_file_name=?", new String[] {
						sourceName
				}, null, null, null);
			}
			else {
				c = db.query("backupToNastable", null, "server_id=? and source_file_name=?", new String[] {
						server_id, sourceName
				}, null, null, null);
			}

			if (c != null)
				result = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		db.close();
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it. Both-null and both-set filters give
	 * newest rows first, a single filter gives oldest first; rows inserted without insert_time
	 * have no place in that order.
	 */
	public Cursor query(String server_id, String sourceName) {
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		if (server_id == null && sourceName == null) {
			c = db.query("backupToNastable", null, null, null, null, null, "insert_time DESC");
		}
		else if (server_id != null && sourceName == null) {
			c = db.query("backupToNastable", null, "server_id=?", new String[] {
					server_id
			}, null, null, "insert_time ASC");
		}
		else if (server_id == null && sourceName != null) {
			c = db.query("backupToNastable", null, "source_file_name=?", new String[] {sourceName}, null, null, "insert_time ASC");
		}
		else {
			c = db.query("backupToNastable", null, "server_id=? and source_file_name=?", new String[] {
					server_id, sourceName
			}, null, null, "insert_time DESC");
		}
		return c;
	}

	public Cursor query(String albumId) {
		SQLiteDatabase db = getReadableDatabase();
		String where = String.format("%s =?", "album_id");
		return db.query("backupToNastable", null, where, new String[]{albumId}, null, null, null);
	}

	private String getDateTimeNow() {
		// Zero-padded fields from year down to second make the text sort in time order, for
		// example hour 09 sorts before 10.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

}//end class
