/*
 * Keeps three transfer-task tables (downloads, uploads and automatic photo uploads) in one SQLite
 * file through Android's SQLiteOpenHelper, and moves their rows across a schema version change.
 * Each table's column names and CREATE statement sit in an inner class, and that class also owns a
 * two-step migration. beforeUpgradeVersion copies every row into a list of column-name-to-string
 * maps and drops the table; afterUpgradeVersion then recreates the tables and inserts the saved
 * rows, filling transfer policies from shared preferences. onUpgrade runs the three migrations in
 * turn with one shared list, and both database getters lock on a monitor shared by every instance.
 */
package com.zendavel.qphoto.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * When a database is opened through either getter, the helper runs onCreate for a new file, or
 * onUpgrade when the stored version is lower than the constructor's version, and then onOpen. All
 * of this happens while the static lock below is held.
 */
public class QphotoDatabaseManager extends SQLiteOpenHelper {

	/**
	 * Name of the database file; the one-argument constructor opens this file at schema version 5.
	 */
	public static final String DATABASENAME = "qphoto_db";
	/**
	 * Static, so every helper instance in the process shares this one monitor. The getters lock on
	 * it in addition to their own instance lock, which makes opening one at a time across separate
	 * helper objects. The onCreate and onOpen log lines print it, so logs show which monitor was
	 * in use.
	 */
	private static volatile Object mDatabaseLock = new Object();

	/**
	 * Used only by the migrations: each afterUpgradeVersion reads the old transfer preferences
	 * through it. When it is null, the migrated rows get the default overwrite and network policy
	 * strings.
	 */
	private Context mContext = null;

	/**
	 * Opens qphoto_db at version 5 with the default cursor factory. A file with a lower stored
	 * version runs onUpgrade on first open, so raising this number is what starts the
	 * copy-drop-recreate migration of all three tables.
	 */
	public QphotoDatabaseManager(Context context) {
		super(context, DATABASENAME, null, 5);

		this.mContext = context;
	}

	/**
	 * Lets the caller choose the file name, cursor factory and version. The same onCreate, onOpen
	 * and onUpgrade logic applies, so the version passed here decides on its own whether the
	 * migration runs for that file.
	 */
	public QphotoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

		this.mContext = context;
	}

	/**
	 * The helper calls this for a brand-new file, and each inner afterUpgradeVersion also calls it
	 * directly to rebuild its dropped table. Every statement uses CREATE TABLE if not exists, so a
	 * repeat call leaves existing tables and their rows untouched and only adds tables that are
	 * missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		DebugLog.log("onCreate() called");
		DebugLog.log("mDatabaseLock: " + mDatabaseLock);

		// The order is download, upload, then auto-upload. The tables have no foreign keys between
		// them, so the order carries no dependency.
		db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
		db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
		db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		DebugLog.log("onOpen() called");
		DebugLog.log("mDatabaseLock: " + mDatabaseLock);
		// The base implementation runs first. The creates that follow cover a file whose version
		// is already current but which lacks one of the tables, because onCreate only runs for a
		// new file. An existing table that has older columns is not altered by these statements.
		super.onOpen(db);
		// make sure all tables exist every time the database is opened
		db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
		db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
		db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
	}

	/**
	 * Migrates by copying rather than by ALTER: for each table the rows are saved in memory, the
	 * table is dropped and recreated from its current CREATE_TABLE_SQL, and the rows are
	 * reinserted by column name. The helper calls this inside a transaction that also records the
	 * new version, so the drops and inserts commit together with the version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.log("onUpgrade() called");
		// Only a rising version runs the migration; an equal or lower version passes through with
		// no change here.
		if(oldVersion < newVersion){
			// The three helpers are inner, not static, classes, so they have to be created from
			// this manager. That is what gives them access to mContext and to onCreate.
			DownloadDatabase downloadDatabase = new DownloadDatabase();
			UploadDatabase uploadDatabase = new UploadDatabase();
			AutoUploadDatabase autoUploadDatabase = new AutoUploadDatabase();
			// One list serves all three tables: each beforeUpgradeVersion appends to it, and the
			// matching afterUpgradeVersion reads it back.
			ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<HashMap<String, Object>>();

			// beforeUpgradeVersion returns true only when it has read the rows and dropped the
			// table. On false the after step is skipped, so a table that failed to copy is neither
			// dropped nor refilled. It keeps its old columns, because later CREATE TABLE if not
			// exists statements leave an existing table as it is.
			if(downloadDatabase.beforeUpgradeVersion(db, arrayServerData)){
				downloadDatabase.afterUpgradeVersion(db, arrayServerData);
			}
			// The list has to be emptied before the next table because beforeUpgradeVersion
			// appends rather than replaces. Example: with 3 saved download rows left in place and
			// 2 upload rows appended, the upload step would insert all 5 maps into the upload
			// table.
			arrayServerData.clear();
			if(uploadDatabase.beforeUpgradeVersion(db, arrayServerData)){
				uploadDatabase.afterUpgradeVersion(db, arrayServerData);
			}
			arrayServerData.clear();
			// The auto-upload table is migrated last. Its after step inserts into a table with not
			// null columns, so a saved row lacking one of those values is not carried over.
			if(autoUploadDatabase.beforeUpgradeVersion(db, arrayServerData)){
				autoUploadDatabase.afterUpgradeVersion(db, arrayServerData);
			}
		}
	}

	/**
	 * Takes the instance monitor through synchronized and then the static mDatabaseLock. Opening,
	 * and any onCreate, onUpgrade or onOpen it triggers, therefore runs one thread at a time even
	 * when several helper instances exist.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase database;
		synchronized (mDatabaseLock) {
			database = super.getReadableDatabase();
		}
		return database;
	}

	/**
	 * Uses the same two locks in the same order as getReadableDatabase. A version upgrade started
	 * here runs inside both locks, so no caller of either getter on any instance can open the file
	 * while the migration is under way.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database;
		synchronized (mDatabaseLock) {
			database = super.getWritableDatabase();
		}
		return database;
	}

	/**
	 * Holds the download task table's column names and schema, and migrates that table's rows
	 * across a version change. Every column except _id is text or DATETIME and nullable, so any
	 * subset of saved values can be reinserted.
	 */
	public class DownloadDatabase {

		public static final String TABLENAME_DOWNLOADINFOTABLE                 = "downloadinfotable";
		/**
		 * _id is autoincrement and the migration never copies it, so migrated rows get fresh ids
		 * in the order afterUpgradeVersion inserts them.
		 */
		public static final String COLUMNNAME_ID                               = "_id";
		public static final String COLUMNNAME_SERVER_ID                        = "server_id";
		public static final String COLUMNNAME_SERVER_NAME                      = "server_name";
		public static final String COLUMNNAME_SERVER_HOST                      = "server_host";
		public static final String COLUMNNAME_SERVER_LOCAL_IP                  = "server_local_ip";
		public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME           = "server_mycloudnas_name";
		public static final String COLUMNNAME_SERVER_DDNS                      = "server_ddns";
		public static final String COLUMNNAME_SERVER_EXTERNAL_IP               = "server_external_ip";
		public static final String COLUMNNAME_SERVER_PORT                      = "server_port";
		public static final String COLUMNNAME_SSL_LOGIN                        = "ssl_login";
		public static final String COLUMNNAME_USER_NAME                        = "user_name";
		public static final String COLUMNNAME_PASSWORD                         = "password";
		public static final String COLUMNNAME_SOURCE_FILE_NAME                 = "source_file_name";
		public static final String COLUMNNAME_DESTINATION_FILE_NAME            = "destination_file_name";
		public static final String COLUMNNAME_FROM_PATH                        = "from_path";
		public static final String COLUMNNAME_TO_PATH                          = "to_path";
		public static final String COLUMNNAME_TASK_STATUS                      = "task_status";
		public static final String COLUMNNAME_TASK_ACTION                      = "task_action";
		public static final String COLUMNNAME_CONTENT_TYPE                     = "content_type";
		/**
		 * insert_time is the sort key of the migration query, newest first. It is read through
		 * getString and written back as that same text.
		 */
		public static final String COLUMNNAME_INSERT_TIME                      = "insert_time";
		public static final String COLUMNNAME_MODIFY_TIME                      = "modify_time";
		public static final String COLUMNNAME_COMPLETE_TIME                    = "complete_time";
		public static final String COLUMNNAME_FILE_TOTAL_SIZE                  = "file_size";
		/**
		 * network_policy and overwrite_policy are not read from the old rows. The migration writes
		 * values derived from shared preferences into every copied row instead.
		 */
		public static final String COLUMNNAME_NETWORK_POLICY                   = "network_policy";
		public static final String COLUMNNAME_OVERWRITE_POLICY                 = "overwrite_policy";
		public static final String COLUMNNAME_IMAGE_URL		                   = "image_url";
		public static final String COLUMNNAME_IMAGELOADER_FILENAME             = "imageloader_filename";
		public static final String COLUMNNAME_ALBUM_ID                         = "album_id";
		public static final String COLUMNNAME_ORIGINAL_PATH                    = "original_path";
		public static final String COLUMNNAME_FILE_ID                          = "file_id";
		public static final String COLUMNNAME_TYPE                             = "type";
		public static final String COLUMNNAME_USER_POLICY                      = "user_policy";
		/**
		 * When an old row has no value for this column, including when the column did not exist in
		 * the old table, afterUpgradeVersion stores "0".
		 */
		public static final String COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE         = "resolution_type";

		/**
		 * Uses if not exists, so onCreate and onOpen can run it repeatedly. The column order here
		 * differs from the constant list above (file_size follows password, for example). That
		 * does not matter, because the migration reads and writes columns by name.
		 */
		public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+ TABLENAME_DOWNLOADINFOTABLE                 +" (" +
		COLUMNNAME_ID                                                        +" INTEGER primary key autoincrement, " +
		COLUMNNAME_SERVER_ID                                                 +" text, " +
		COLUMNNAME_SERVER_NAME                                               +" text, "+
		COLUMNNAME_SERVER_HOST                                               +" text, " +
		COLUMNNAME_SERVER_LOCAL_IP                                           +" text, " +
		COLUMNNAME_SERVER_MYCLOUDNAS_NAME                                    +" text, " +
		COLUMNNAME_SERVER_DDNS                                               +" text, " +
		COLUMNNAME_SERVER_EXTERNAL_IP                                        +" text, " +
		COLUMNNAME_SERVER_PORT                                               +" text, " +
		COLUMNNAME_SSL_LOGIN                                                 +" text, " +
		COLUMNNAME_USER_NAME                                                 +" text, " +
		COLUMNNAME_PASSWORD                                                  +" text, " +
		COLUMNNAME_FILE_TOTAL_SIZE                                           +" text, " +
		COLUMNNAME_SOURCE_FILE_NAME                                          +" text, " +
		COLUMNNAME_DESTINATION_FILE_NAME                                     +" text, " +
		COLUMNNAME_FROM_PATH                                                 +" text, " +
		COLUMNNAME_TO_PATH                                                   +" text, " +
		COLUMNNAME_TASK_STATUS                                               +" text, " +
		COLUMNNAME_TASK_ACTION                                               +" text, " +
		COLUMNNAME_CONTENT_TYPE                                              +" text, " +
		COLUMNNAME_INSERT_TIME                                               +" DATETIME, " +
		COLUMNNAME_MODIFY_TIME                                               +" DATETIME, " +
		COLUMNNAME_COMPLETE_TIME                                             +" DATETIME, " +
		COLUMNNAME_NETWORK_POLICY                                            +" text, " +
		COLUMNNAME_OVERWRITE_POLICY                                          +" text, " +
		COLUMNNAME_IMAGE_URL                                                 +" text, " +
		COLUMNNAME_IMAGELOADER_FILENAME                                      +" text, " +
		COLUMNNAME_ALBUM_ID                                                  +" text, " +
		COLUMNNAME_ORIGINAL_PATH                                             +" text, " +
		COLUMNNAME_FILE_ID                                                   +" text, " +
		COLUMNNAME_TYPE                                                      +" text, " +
		COLUMNNAME_USER_POLICY                                               +" text, " +
		COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE                                  +" text" +
		");";

		/**
		 * First half of the download migration. It reads every row into one map per row, keyed by
		 * column name, appends the maps to arrayServerData, then drops the table. It returns true
		 * only when both the reading and the drop succeed, and onUpgrade uses that result to
		 * decide whether to run afterUpgradeVersion.
		 */
		public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			// Without a list to fill, nothing is read and the table stays in place.
			if(arrayServerData == null){
				return false;
			}

			Cursor cursor = null;
			try{
				// Selects all columns of whatever schema the old table has, newest insert_time
				// first. That order carries through the reinsert: with saved times t1 < t2 < t3,
				// the rows are inserted as t3, t2, t1, and t3 receives the lowest of the new _id
				// values.
				cursor = db.query(TABLENAME_DOWNLOADINFOTABLE,null , null, null, null, null, COLUMNNAME_INSERT_TIME + " DESC");

				// These locals are shared across rows, but each row gets a freshly created map
				// below, so values never leak from one row's map into the next.
				HashMap<String, Object> hashMap = null;
				String serverID = null;
				String serverName = null;
				String serverHostIP = null;
				String serverLocalIP = null;
				String serverMyCloudnas = null;
				String serverDDNS = null;
				String serverExternalIP = null;
				String serverPort = null;
				String serverSSLLogin = null;
				String userID = null;
				String userPassword = null;
				String fileSize = null;
				String sourceFileName = null;
				String destinationFileName = null;
				String fromPath = null;
				String toPath = null;
				String taskStatus = null;
				String taskAction = null;
				String contentType = null;
				String insertTime = null;
				String modifyTime = null;
				String completeTime = null;
				String imageurl = null;
				String imageloader_filename = null;
				String albumId = null;
				String originalPath = null;
				String fileId = null;
				String fileType = null;
				String userPolicy = null;
				String download_resolution = null;

				// A null cursor or an empty table leaves the list unchanged. The table is still
				// dropped and true returned, so afterUpgradeVersion recreates an empty table.
				if(cursor != null){
					if(cursor.moveToFirst()){
						do {
							hashMap = new HashMap<String, Object>();

							// A column is copied only when the old table has it: getColumnIndex
							// returns -1 for a column added in a later schema, and that key is
							// then absent from the map. afterUpgradeVersion reads null for such a
							// key and stores NULL, except for the resolution column, which gets a
							// default.
							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_ID)!=-1) {
								serverID = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_ID));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_ID, serverID);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_NAME)!=-1) {
								serverName = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_NAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_NAME, serverName);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_HOST)!=-1) {
								serverHostIP = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_HOST));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP)!=-1) {
								serverLocalIP = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME)!=-1) {
								serverMyCloudnas = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_DDNS)!=-1) {
								serverDDNS = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_DDNS));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP)!=-1) {
								serverExternalIP = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_PORT)!=-1) {
								serverPort = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SERVER_PORT));
								hashMap.put(DownloadDatabase.COLUMNNAME_SERVER_PORT, serverPort);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SSL_LOGIN)!=-1) {
								serverSSLLogin = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SSL_LOGIN));
								hashMap.put(DownloadDatabase.COLUMNNAME_SSL_LOGIN, serverSSLLogin);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_USER_NAME)!=-1) {
								userID = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_USER_NAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_USER_NAME, userID);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_PASSWORD)!=-1) {
								userPassword = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_PASSWORD));
								hashMap.put(DownloadDatabase.COLUMNNAME_PASSWORD, userPassword);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE)!=-1) {
								fileSize = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
								hashMap.put(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileSize);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME)!=-1) {
								sourceFileName = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME)!=-1) {
								destinationFileName = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FROM_PATH)!=-1) {
								fromPath = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FROM_PATH));
								hashMap.put(DownloadDatabase.COLUMNNAME_FROM_PATH, fromPath);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TO_PATH)!=-1) {
								toPath = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TO_PATH));
								hashMap.put(DownloadDatabase.COLUMNNAME_TO_PATH, toPath);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TASK_STATUS)!=-1) {
								taskStatus = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TASK_STATUS));
								hashMap.put(DownloadDatabase.COLUMNNAME_TASK_STATUS, taskStatus);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TASK_ACTION)!=-1) {
								taskAction = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TASK_ACTION));
								hashMap.put(DownloadDatabase.COLUMNNAME_TASK_ACTION, taskAction);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_CONTENT_TYPE)!=-1) {
								contentType = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_CONTENT_TYPE));
								hashMap.put(DownloadDatabase.COLUMNNAME_CONTENT_TYPE, contentType);
							}

							// DATETIME values come back through getString as the text SQLite
							// stored, so the reinsert keeps them without any conversion.
							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_INSERT_TIME)!=-1) {
								insertTime = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_INSERT_TIME));
								hashMap.put(DownloadDatabase.COLUMNNAME_INSERT_TIME, insertTime);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_MODIFY_TIME)!=-1) {
								modifyTime = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_MODIFY_TIME));
								hashMap.put(DownloadDatabase.COLUMNNAME_MODIFY_TIME, modifyTime);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_COMPLETE_TIME)!=-1) {
								completeTime = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_COMPLETE_TIME));
								hashMap.put(DownloadDatabase.COLUMNNAME_COMPLETE_TIME, completeTime);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_IMAGE_URL)!=-1) {
								imageurl = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_IMAGE_URL));
								hashMap.put(DownloadDatabase.COLUMNNAME_IMAGE_URL, imageurl);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME)!=-1) {
								imageloader_filename = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME));
								hashMap.put(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, imageloader_filename);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_ALBUM_ID)!=-1) {
								albumId = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_ALBUM_ID));
								hashMap.put(DownloadDatabase.COLUMNNAME_ALBUM_ID, albumId);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH)!=-1) {
								originalPath = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH));
								hashMap.put(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH, originalPath);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FILE_ID)!=-1) {
								fileId = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_FILE_ID));
								hashMap.put(DownloadDatabase.COLUMNNAME_FILE_ID, fileId);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TYPE)!=-1) {
								fileType = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_TYPE));
								hashMap.put(DownloadDatabase.COLUMNNAME_TYPE, fileType);
							}

							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_USER_POLICY)!=-1) {
								userPolicy = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_USER_POLICY));
								hashMap.put(DownloadDatabase.COLUMNNAME_USER_POLICY, userPolicy);
							}

							// An older table without this column leaves the key out of the map,
							// and afterUpgradeVersion turns the missing value into "0".
							if(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE)!=-1) {
								download_resolution = cursor.getString(cursor.getColumnIndex(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE));
								hashMap.put(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE, download_resolution);
							}

							// The map is added even when the old schema had none of the checked
							// columns. It then becomes a row of NULLs plus the preference policies
							// and a resolution of "0".
							arrayServerData.add(hashMap);
							// Moving past the last row puts the cursor after the last position,
							// which ends the do-while. The body runs at all only because
							// moveToFirst has confirmed a first row.
							cursor.moveToNext();
						} while (!cursor.isAfterLast());
					}
				}
				// The drop happens only after every row is in the list. An exception during the
				// query or the reads skips this line, so the old table survives whenever its rows
				// could not all be saved.
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_DOWNLOADINFOTABLE);
			} catch(Exception e){
				e.printStackTrace();
				return false;
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			return true;
		}

		/**
		 * Second half of the download migration. It recreates the table, works out the overwrite
		 * and network policy strings once from shared preferences, then inserts one row per saved
		 * map with those policies applied to every row. It relies on beforeUpgradeVersion having
		 * dropped the table first; otherwise the saved rows would sit next to the old ones.
		 */
		public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			// Runs all three CREATE statements. The download table, just dropped, is rebuilt with
			// the current columns, and any table still present is skipped by if not exists.
			onCreate(db);
			// Defaults for when there is no context: overwrite existing files, and network policy
			// "0".
			String overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);//default
			String networkPolicy = String.valueOf(0);//default
			if(mContext!=null){
				// Reads the preferences file named qphoto_preferences. The upload and auto-upload
				// migrations read the same file and the same wifi_only key.
				SharedPreferences sp = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_WORLD_READABLE);
				if(sp != null){
					// When the keys are absent, download_rule defaults to 0 and wifi_only to true.
					// An unset preference therefore yields the overwrite rule and network policy
					// "1", which differs from the no-context default of "0".
					int overwriteRule = sp.getInt("download_rule", 0);
					boolean wifiOnly = sp.getBoolean("wifi_only", true);
					// Only the stored value 1 selects skipping existing files; any other rule,
					// including 0, selects overwrite. Example: download_rule 1 with wifi_only
					// false gives the skip-existing policy and network policy "0".
					if(overwriteRule == 1){
						overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
					}else{
						overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
					}

					if(wifiOnly){
						networkPolicy = String.valueOf(1);
					}else{
						networkPolicy = String.valueOf(0);
					}
				}
			}

			// The table has already been recreated before this check, so an empty or null list
			// still leaves an empty download table with the current schema.
			if(arrayServerData==null || arrayServerData.size()<=0){
				return;
			}
			int wholeCount = arrayServerData.size();
			HashMap<String, Object> hashMap = null;
			ContentValues cv = null;
			String serverID = null;
			String serverName = null;
			String serverHostIP = null;
			String serverLocalIP = null;
			String serverMyCloudnas = null;
			String serverDDNS = null;
			String serverExternalIP = null;
			String serverPort = null;
			String serverSSLLogin = null;
			String userID = null;
			String userPassword = null;
			String fileSize = null;
			String sourceFileName = null;
			String destinationFileName = null;
			String fromPath = null;
			String toPath = null;
			String taskStatus = null;
			String taskAction = null;
			String contentType = null;
			String insertTime = null;
			String modifyTime = null;
			String completeTime = null;
			String imageurl = null;
			String imageloader_filename = null;
			String albumId = null;
			String originalPath = null;
			String fileId = null;
			String fileType = null;
			String userPolicy = null;
			String download_resolution = null;

			int index = 0;
			// A do-while is safe here because the early return above guarantees at least one map.
			do{
				hashMap = arrayServerData.get(index);
				cv = new ContentValues();

				// Each map value is cast to String. beforeUpgradeVersion stores only getString
				// results, so every value is a String or null. A key absent from the map also
				// yields null, which ContentValues stores as SQL NULL.
				serverID = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_ID);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_ID, serverID);

				serverName = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_NAME);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_NAME, serverName);

				serverHostIP = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_HOST);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);

				serverLocalIP = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);

				serverMyCloudnas = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);

				serverDDNS = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_DDNS);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);

				serverExternalIP = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);

				serverPort = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SERVER_PORT);
				cv.put(DownloadDatabase.COLUMNNAME_SERVER_PORT, serverPort);

				serverSSLLogin = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SSL_LOGIN);
				cv.put(DownloadDatabase.COLUMNNAME_SSL_LOGIN, serverSSLLogin);

				userID = (String)hashMap.get(DownloadDatabase.COLUMNNAME_USER_NAME);
				cv.put(DownloadDatabase.COLUMNNAME_USER_NAME, userID);

				userPassword = (String)hashMap.get(DownloadDatabase.COLUMNNAME_PASSWORD);
				cv.put(DownloadDatabase.COLUMNNAME_PASSWORD, userPassword);

				fileSize = (String)hashMap.get(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE);
				cv.put(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileSize);

				sourceFileName = (String)hashMap.get(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME);
				cv.put(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);

				destinationFileName = (String)hashMap.get(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME);
				cv.put(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);

				fromPath = (String)hashMap.get(DownloadDatabase.COLUMNNAME_FROM_PATH);
				cv.put(DownloadDatabase.COLUMNNAME_FROM_PATH, fromPath);

				toPath = (String)hashMap.get(DownloadDatabase.COLUMNNAME_TO_PATH);
				cv.put(DownloadDatabase.COLUMNNAME_TO_PATH, toPath);

				taskStatus = (String)hashMap.get(DownloadDatabase.COLUMNNAME_TASK_STATUS);
				cv.put(DownloadDatabase.COLUMNNAME_TASK_STATUS, taskStatus);

				taskAction = (String)hashMap.get(DownloadDatabase.COLUMNNAME_TASK_ACTION);
				cv.put(DownloadDatabase.COLUMNNAME_TASK_ACTION, taskAction);

				contentType = (String)hashMap.get(DownloadDatabase.COLUMNNAME_CONTENT_TYPE);
				cv.put(DownloadDatabase.COLUMNNAME_CONTENT_TYPE, contentType);

				insertTime = (String)hashMap.get(DownloadDatabase.COLUMNNAME_INSERT_TIME);
				cv.put(DownloadDatabase.COLUMNNAME_INSERT_TIME, insertTime);

				modifyTime = (String)hashMap.get(DownloadDatabase.COLUMNNAME_MODIFY_TIME);
				cv.put(DownloadDatabase.COLUMNNAME_MODIFY_TIME, modifyTime);

				completeTime = (String)hashMap.get(DownloadDatabase.COLUMNNAME_COMPLETE_TIME);
				cv.put(DownloadDatabase.COLUMNNAME_COMPLETE_TIME, completeTime);

				// These two values come from the preferences read above, not from the saved row,
				// so every migrated download gets the same policies.
				cv.put(DownloadDatabase.COLUMNNAME_OVERWRITE_POLICY, overwritePolicy);
				cv.put(DownloadDatabase.COLUMNNAME_NETWORK_POLICY, networkPolicy);

				imageurl = (String)hashMap.get(DownloadDatabase.COLUMNNAME_IMAGE_URL);
				cv.put(DownloadDatabase.COLUMNNAME_IMAGE_URL, imageurl);

				imageloader_filename = (String)hashMap.get(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME);
				cv.put(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, imageloader_filename);

				albumId = (String)hashMap.get(DownloadDatabase.COLUMNNAME_ALBUM_ID);
				cv.put(DownloadDatabase.COLUMNNAME_ALBUM_ID, albumId);

				originalPath = (String)hashMap.get(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH);
				cv.put(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH, originalPath);

				fileId = (String)hashMap.get(DownloadDatabase.COLUMNNAME_FILE_ID);
				cv.put(DownloadDatabase.COLUMNNAME_FILE_ID, fileId);

				fileType = (String)hashMap.get(DownloadDatabase.COLUMNNAME_TYPE);
				cv.put(DownloadDatabase.COLUMNNAME_TYPE, fileType);

				userPolicy = (String)hashMap.get(DownloadDatabase.COLUMNNAME_USER_POLICY);
				cv.put(DownloadDatabase.COLUMNNAME_USER_POLICY, userPolicy);

				// Sets the resolution to "0" when the map has no value or a null one; a saved "1",
				// for example, is copied as "1".
				download_resolution = "0";
				if(hashMap.get(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE)!=null) {
					download_resolution = (String)hashMap.get(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE);
				}
				cv.put(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE, download_resolution);

				// The new _id comes from autoincrement. insert reports a failed row by returning
				// -1 instead of throwing, and that result is not checked, so the loop goes on with
				// the next map.
				db.insert(DownloadDatabase.TABLENAME_DOWNLOADINFOTABLE, null, cv);
				index++;
			}while(index<wholeCount);
		}
	}

	/**
	 * Uses the same layout and migration scheme as DownloadDatabase for the upload task table,
	 * with an album_name column and no resolution column. Its overwrite policy comes from the
	 * upload_rule preference instead of download_rule.
	 */
	public class UploadDatabase{

		public static final String TABLENAME_UPLOADINFOTABLE            = "uploadinfotable";
		public static final String COLUMNNAME_ID                        = "_id";
		public static final String COLUMNNAME_SERVER_ID                 = "server_id";
		public static final String COLUMNNAME_SERVER_NAME               = "server_name";
		public static final String COLUMNNAME_SERVER_HOST               = "server_host";
		public static final String COLUMNNAME_SERVER_LOCAL_IP           = "server_local_ip";
		public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME    = "server_mycloudnas_name";
		public static final String COLUMNNAME_SERVER_DDNS               = "server_ddns";
		public static final String COLUMNNAME_SERVER_EXTERNAL_IP        = "server_external_ip";
		public static final String COLUMNNAME_SERVER_PORT               = "server_port";
		public static final String COLUMNNAME_SSL_LOGIN                 = "ssl_login";
		public static final String COLUMNNAME_USER_NAME                 = "user_name";
		public static final String COLUMNNAME_PASSWORD                  = "password";
		public static final String COLUMNNAME_SOURCE_FILE_NAME          = "source_file_name";
		public static final String COLUMNNAME_DESTINATION_FILE_NAME     = "destination_file_name";
		public static final String COLUMNNAME_FROM_PATH                 = "from_path";
		public static final String COLUMNNAME_TO_PATH                   = "to_path";
		public static final String COLUMNNAME_TASK_STATUS               = "task_status";
		public static final String COLUMNNAME_TASK_ACTION               = "task_action";
		public static final String COLUMNNAME_CONTENT_TYPE              = "content_type";
		public static final String COLUMNNAME_INSERT_TIME               = "insert_time";
		public static final String COLUMNNAME_MODIFY_TIME               = "modify_time";
		public static final String COLUMNNAME_COMPLETE_TIME             = "complete_time";
		public static final String COLUMNNAME_FILE_TOTAL_SIZE           = "file_size";
		public static final String COLUMNNAME_NETWORK_POLICY            = "network_policy";
		public static final String COLUMNNAME_OVERWRITE_POLICY          = "overwrite_policy";
		public static final String COLUMNNAME_IMAGE_URL		            = "image_url";
		public static final String COLUMNNAME_IMAGELOADER_FILENAME      = "imageloader_filename";
		public static final String COLUMNNAME_ALBUM_ID                  = "album_id";
		/**
		 * album_name exists only in the upload table. An older upload table without it leaves the
		 * key out of the map, and the migrated rows get NULL.
		 */
		public static final String COLUMNNAME_ALBUM_NAME                = "album_name";

		public static final String COLUMNNAME_FILE_ID                   = "file_id";
		public static final String COLUMNNAME_TYPE                      = "type";
		public static final String COLUMNNAME_USER_POLICY               = "user_policy";

		/**
		 * Created with if not exists like the other tables; every column after _id is nullable.
		 */
		public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+ TABLENAME_UPLOADINFOTABLE                   +" (" +
		COLUMNNAME_ID                                                        +" INTEGER primary key autoincrement, " +
		COLUMNNAME_SERVER_ID                                                 +" text, " +
		COLUMNNAME_SERVER_NAME                                               +" text, "+
		COLUMNNAME_SERVER_HOST                                               +" text, " +
		COLUMNNAME_SERVER_LOCAL_IP                                           +" text, " +
		COLUMNNAME_SERVER_MYCLOUDNAS_NAME                                    +" text, " +
		COLUMNNAME_SERVER_DDNS                                               +" text, " +
		COLUMNNAME_SERVER_EXTERNAL_IP                                        +" text, " +
		COLUMNNAME_SERVER_PORT                                               +" text, " +
		COLUMNNAME_SSL_LOGIN                                                 +" text, " +
		COLUMNNAME_USER_NAME                                                 +" text, " +
		COLUMNNAME_PASSWORD                                                  +" text, " +
		COLUMNNAME_FILE_TOTAL_SIZE                                           +" text, " +
		COLUMNNAME_SOURCE_FILE_NAME                                          +" text, " +
		COLUMNNAME_DESTINATION_FILE_NAME                                     +" text, " +
		COLUMNNAME_FROM_PATH                                                 +" text, " +
		COLUMNNAME_TO_PATH                                                   +" text, " +
		COLUMNNAME_TASK_STATUS                                               +" text, " +
		COLUMNNAME_TASK_ACTION                                               +" text, " +
		COLUMNNAME_CONTENT_TYPE                                              +" text, " +
		COLUMNNAME_INSERT_TIME                                               +" DATETIME, " +
		COLUMNNAME_MODIFY_TIME                                               +" DATETIME, " +
		COLUMNNAME_COMPLETE_TIME                                             +" DATETIME, " +
		COLUMNNAME_NETWORK_POLICY                                            +" text, " +
		COLUMNNAME_OVERWRITE_POLICY                                          +" text, " +
		COLUMNNAME_IMAGE_URL                                                 +" text, " +
		COLUMNNAME_IMAGELOADER_FILENAME                                      +" text, " +
		COLUMNNAME_ALBUM_ID                                                  +" text, " +
		COLUMNNAME_ALBUM_NAME                                                +" text, " +
		COLUMNNAME_FILE_ID                                                   +" text, " +
		COLUMNNAME_TYPE                                                      +" text, " +
		COLUMNNAME_USER_POLICY                                               +" text" +
		");";

		/**
		 * Reads all upload rows into maps keyed by column name, newest insert_time first, appends
		 * them to the shared list and drops the table. True means both steps completed.
		 */
		public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			if(arrayServerData == null){
				return false;
			}

			Cursor cursor = null;
			try{
				// Ordered by insert_time descending, so the upload rows are later reinserted
				// newest first and the newest gets the lowest new _id.
				cursor = db.query(TABLENAME_UPLOADINFOTABLE,null , null, null, null, null, QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME + " DESC");

				HashMap<String, Object> hashMap = null;
				String serverID = null;
				String serverName = null;
				String serverHostIP = null;
				String serverLocalIP = null;
				String serverMyCloudnas = null;
				String serverDDNS = null;
				String serverExternalIP = null;
				String serverPort = null;
				String serverSSLLogin = null;
				String userID = null;
				String userPassword = null;
				String fileSize = null;
				String sourceFileName = null;
				String destinationFileName = null;
				String fromPath = null;
				String toPath = null;
				String taskStatus = null;
				String taskAction = null;
				String contentType = null;
				String insertTime = null;
				String modifyTime = null;
				String completeTime = null;
				String imageurl = null;
				String imageloader_filename = null;
				String albumId = null;
				String albumName = null;
				String fileId = null;
				String fileType = null;
				String userPolicy = null;

				// An empty table skips the loop. The drop below still runs and true is returned,
				// so the after step rebuilds an empty table.
				if(cursor.moveToFirst()){
					do {
						hashMap = new HashMap<String, Object>();
						// As in the download migration, only columns present in the old schema are
						// copied. Missing ones are left out of the map and come back as NULL.
						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_ID)!=-1) {
							serverID = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID, serverID);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_NAME)!=-1) {
							serverName = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME, serverName);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_HOST)!=-1) {
							serverHostIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP)!=-1) {
							serverLocalIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME)!=-1) {
							serverMyCloudnas = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_DDNS)!=-1) {
							serverDDNS = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP)!=-1) {
							serverExternalIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SERVER_PORT)!=-1) {
							serverPort = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT, serverPort);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SSL_LOGIN)!=-1) {
							serverSSLLogin = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN, serverSSLLogin);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_USER_NAME)!=-1) {
							userID = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME, userID);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_PASSWORD)!=-1) {
							userPassword = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD, userPassword);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE)!=-1) {
							fileSize = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileSize);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME)!=-1) {
							sourceFileName = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME)!=-1) {
							destinationFileName = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_FROM_PATH)!=-1) {
							fromPath = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH, fromPath);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_TO_PATH)!=-1) {
							toPath = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH, toPath);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_TASK_STATUS)!=-1) {
							taskStatus = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS, taskStatus);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_TASK_ACTION)!=-1) {
							taskAction = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION, taskAction);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_CONTENT_TYPE)!=-1) {
							contentType = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE, contentType);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_INSERT_TIME)!=-1) {
							insertTime = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME, insertTime);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_MODIFY_TIME)!=-1) {
							modifyTime = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME, modifyTime);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_COMPLETE_TIME)!=-1) {
							completeTime = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME, completeTime);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_IMAGE_URL)!=-1) {
							imageurl = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL, imageurl);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME)!=-1) {
							imageloader_filename = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, imageloader_filename);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_ALBUM_ID)!=-1) {
							albumId = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID, albumId);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_ALBUM_NAME)!=-1) {
							albumName = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME, albumName);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_FILE_ID)!=-1) {
							fileId = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID, fileId);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_TYPE)!=-1) {
							fileType = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE, fileType);
						}

						if(cursor.getColumnIndex(UploadDatabase.COLUMNNAME_USER_POLICY)!=-1) {
							userPolicy = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY));
							hashMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY, userPolicy);
						}

						// One map per row, kept in query order.
						arrayServerData.add(hashMap);
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
				// Dropped only after every row has been saved; a failure earlier leaves the old
				// table and its columns in place.
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_UPLOADINFOTABLE);
			} catch(Exception e){
				e.printStackTrace();
				return false;
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}

			return true;
		}

		/**
		 * Rebuilds the upload table through onCreate and inserts each saved map. The overwrite and
		 * network policies are replaced with values derived from the upload_rule and wifi_only
		 * preferences.
		 */
		public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			// Only the just-dropped upload table needs creating; any table that already exists is
			// skipped by if not exists.
			onCreate(db);

			String overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
			String networkPolicy = String.valueOf(0);
			if(mContext!=null){
				SharedPreferences sp = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_WORLD_READABLE);
				if(sp != null){
					// upload_rule, not download_rule, decides the overwrite policy here: 1 selects
					// skip-existing, and any other value selects overwrite.
					int overwriteRule = sp.getInt("upload_rule", 0);
					boolean wifiOnly = sp.getBoolean("wifi_only", true);

					if(overwriteRule == 1){
						overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
					}else{
						overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
					}

					if(wifiOnly){
						networkPolicy = String.valueOf(1);
					}else{
						networkPolicy = String.valueOf(0);
					}
				}
			}

			// Checked after the table is rebuilt, so having no saved rows still leaves an empty
			// upload table.
			if(arrayServerData==null || arrayServerData.size()<=0){
				return;
			}
			HashMap<String, Object> hashMap = null;
			ContentValues cv = null;
			String serverID = null;
			String serverName = null;
			String serverHostIP = null;
			String serverLocalIP = null;
			String serverMyCloudnas = null;
			String serverDDNS = null;
			String serverExternalIP = null;
			String serverPort = null;
			String serverSSLLogin = null;
			String userID = null;
			String userPassword = null;
			String fileSize = null;
			String sourceFileName = null;
			String destinationFileName = null;
			String fromPath = null;
			String toPath = null;
			String taskStatus = null;
			String taskAction = null;
			String contentType = null;
			String insertTime = null;
			String modifyTime = null;
			String completeTime = null;
			String imageurl = null;
			String imageloader_filename = null;
			String albumId = null;
			String albumName = null;
			String fileId = null;
			String fileType = null;
			String userPolicy = null;
			int wholeCount = arrayServerData.size();

			int index = 0;
			// At least one map exists at this point, which the do-while relies on.
			do{
				hashMap = arrayServerData.get(index);
				cv = new ContentValues();

				serverID = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_ID);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID, serverID);

				serverName = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME, serverName);

				serverHostIP = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_HOST);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);

				serverLocalIP = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);

				serverMyCloudnas = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);

				serverDDNS = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_DDNS);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);

				serverExternalIP = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);

				serverPort = (String)hashMap.get(UploadDatabase.COLUMNNAME_SERVER_PORT);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT, serverPort);

				serverSSLLogin = (String)hashMap.get(UploadDatabase.COLUMNNAME_SSL_LOGIN);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN, serverSSLLogin);

				userID = (String)hashMap.get(UploadDatabase.COLUMNNAME_USER_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME, userID);

				userPassword = (String)hashMap.get(UploadDatabase.COLUMNNAME_PASSWORD);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD, userPassword);

				fileSize = (String)hashMap.get(UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileSize);

				sourceFileName = (String)hashMap.get(UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);

				destinationFileName = (String)hashMap.get(UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);

				fromPath = (String)hashMap.get(UploadDatabase.COLUMNNAME_FROM_PATH);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH, fromPath);

				toPath = (String)hashMap.get(UploadDatabase.COLUMNNAME_TO_PATH);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH, toPath);

				taskStatus = (String)hashMap.get(UploadDatabase.COLUMNNAME_TASK_STATUS);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS, taskStatus);

				taskAction = (String)hashMap.get(UploadDatabase.COLUMNNAME_TASK_ACTION);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION, taskAction);

				contentType = (String)hashMap.get(UploadDatabase.COLUMNNAME_CONTENT_TYPE);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE, contentType);

				insertTime = (String)hashMap.get(UploadDatabase.COLUMNNAME_INSERT_TIME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME, insertTime);

				modifyTime = (String)hashMap.get(UploadDatabase.COLUMNNAME_MODIFY_TIME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME, modifyTime);

				completeTime = (String)hashMap.get(UploadDatabase.COLUMNNAME_COMPLETE_TIME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME, completeTime);

				// The policies are the same for every migrated upload row; the old rows' own
				// policy columns were never read.
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_OVERWRITE_POLICY, overwritePolicy);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_NETWORK_POLICY, networkPolicy);

				imageurl = (String)hashMap.get(UploadDatabase.COLUMNNAME_IMAGE_URL);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL, imageurl);

				imageloader_filename = (String)hashMap.get(UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, imageloader_filename);

				albumId = (String)hashMap.get(UploadDatabase.COLUMNNAME_ALBUM_ID);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID, albumId);

				albumName = (String)hashMap.get(UploadDatabase.COLUMNNAME_ALBUM_NAME);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME, albumName);

				fileId = (String)hashMap.get(UploadDatabase.COLUMNNAME_FILE_ID);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID, fileId);

				fileType = (String)hashMap.get(UploadDatabase.COLUMNNAME_TYPE);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE, fileType);

				userPolicy = (String)hashMap.get(UploadDatabase.COLUMNNAME_USER_POLICY);
				cv.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY, userPolicy);

				// A failed insert returns -1 and is not inspected; the loop simply moves on to the
				// next map.
				db.insert(UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, cv);

				index++;
			}while(index<wholeCount);
		}
	}

	/**
	 * Schema and migration for the automatic photo upload table. Unlike the other two tables, most
	 * columns are declared not null, and the saved rows are read without checking which columns
	 * the old table has.
	 */
	public class AutoUploadDatabase{
		public static final String TABLENAME_PHOTOAUTOUPLOADINFOTABLE           = "photoautouploadtable";
		public static final String COLUMNNAME_ID                                = "_id";
		/**
		 * Stored as text and declared not null, so every migrated row must carry a value for it.
		 */
		public static final String COLUMNNAME_SERVER_USE_SSL            		= "server_use_ssl";
		public static final String COLUMNNAME_SERVER_ID                         = "server_id";
		public static final String COLUMNNAME_SERVER_NAME                       = "server_name";
		public static final String COLUMNNAME_SERVER_HOST                       = "server_host";
		public static final String COLUMNNAME_SERVER_LOCAL_IP                   = "server_local_ip";
		public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME            = "server_mycloudnas_name";
		public static final String COLUMNNAME_SERVER_DDNS                       = "server_ddns";
		public static final String COLUMNNAME_SERVER_EXTERNAL_IP                = "server_external_ip";
		public static final String COLUMNNAME_SERVER_PORT                       = "server_port";
		public static final String COLUMNNAME_USER_NAME           	        	= "user_name";
		public static final String COLUMNNAME_PASSWORD                          = "password";
		public static final String COLUMNNAME_LOCAL_FILE_TOTAL_SIZE             = "local_file_size";
		public static final String COLUMNNAME_UPLOAD_FILE_NAME              	= "upload_file_name";
		public static final String COLUMNNAME_UPLOAD_FILE_PATH                  = "upload_file_path";
		public static final String COLUMNNAME_UPLOAD_DEST_FOLDER         	    = "upload_dest_folder";
		public static final String COLUMNNAME_UPLOAD_TASK_STATUS                = "upload_task_status";
		/**
		 * Both policy columns are required by the schema, but they are not read from old rows;
		 * afterUpgradeVersion fills them from the preferences.
		 */
		public static final String COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY        = "upload_task_network_policy";
		public static final String COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY      = "upload_task_overwrite_policy";
		public static final String COLUMNNAME_INSERT_TIME                       = "insert_time";

		/**
		 * Every column except _id and server_id is not null. Inserting a row whose map lacks any
		 * of these values fails for that row alone.
		 */
		public static final String CREATE_TABLE_SQL         =   "CREATE TABLE if not exists "+ TABLENAME_PHOTOAUTOUPLOADINFOTABLE+" (" +
		COLUMNNAME_ID                                                                +" INTEGER primary key autoincrement, " +
		COLUMNNAME_SERVER_USE_SSL                                                    +" text not null, " +
		COLUMNNAME_SERVER_ID                                                         +" text, " +
		COLUMNNAME_SERVER_NAME                                                       +" text not null, " +
		COLUMNNAME_SERVER_HOST                                                       +" text not null, " +
		COLUMNNAME_SERVER_LOCAL_IP                                                   +" text not null, " +
		COLUMNNAME_SERVER_MYCLOUDNAS_NAME                                            +" text not null, " +
		COLUMNNAME_SERVER_DDNS                                                       +" text not null, " +
		COLUMNNAME_SERVER_EXTERNAL_IP                                                +" text not null, " +
		COLUMNNAME_SERVER_PORT                                                       +" text not null, " +
		COLUMNNAME_USER_NAME                                                         +" text not null, " +
		COLUMNNAME_PASSWORD                                                          +" text not null, " +
		COLUMNNAME_LOCAL_FILE_TOTAL_SIZE                                             +" text not null, " +
		COLUMNNAME_UPLOAD_FILE_NAME                                          	     +" text not null, " +
		COLUMNNAME_UPLOAD_FILE_PATH                                                  +" text not null, " +
		COLUMNNAME_UPLOAD_DEST_FOLDER                                        	     +" text not null, " +
		COLUMNNAME_UPLOAD_TASK_STATUS                                                +" text not null,"+
		COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY                                        +" text not null,"+
		COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY                                      +" text not null,"+
		COLUMNNAME_INSERT_TIME                                               		 +" DATETIME not null" +
		");";

		/**
		 * Reads every auto-upload row into a map, newest insert_time first, appends the maps to
		 * the shared list and drops the table. It returns true when both steps succeed and false
		 * on any exception.
		 */
		public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			if(arrayServerData == null){
				return false;
			}

			Cursor cursor = null;
			try{
				cursor = db.query(TABLENAME_PHOTOAUTOUPLOADINFOTABLE,null , null, null, null, null, QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_INSERT_TIME + " DESC");

				HashMap<String, Object> hashMap = null;
				String serverUseSSL = null;
				String serverHostIP = null;
				String serverLocalIP = null;
				String serverMyCloudnas = null;
				String serverDDNS = null;
				String serverExternalIP = null;
				String serverPort = null;
				String userID = null;
				String userPassword = null;
				String localFileTotalSize = null;
				String fileName = null;
				String filePath = null;
				String destFolder = null;
				String taskStatus = null;
				String insertTime = null;

				// A null cursor or an empty table goes straight to the drop with nothing saved.
				if(cursor != null){
					if(cursor.moveToFirst()){
						do {
							hashMap = new HashMap<String, Object>();

							// Every column is read without a getColumnIndex check, so this step
							// relies on the old table having all of these columns.
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_ID)));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_NAME)));

							serverUseSSL = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_USE_SSL));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_USE_SSL, serverUseSSL);

							serverHostIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_HOST));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);

							serverLocalIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_LOCAL_IP));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);

							serverMyCloudnas = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);

							serverDDNS = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_DDNS));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);

							serverExternalIP = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);

							serverPort = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_PORT));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_PORT, serverPort);

							userID = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_USER_NAME));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_USER_NAME, userID);

							userPassword = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_PASSWORD));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_PASSWORD, userPassword);

							localFileTotalSize = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, localFileTotalSize);

							fileName = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME, fileName);

							filePath = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH, filePath);

							destFolder = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER, destFolder);

							taskStatus = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_STATUS));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_STATUS, taskStatus);

							// insert_time is also the sort key. It is read as text and written
							// back unchanged, which matters because the new schema declares it not
							// null.
							insertTime = cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_INSERT_TIME));
							hashMap.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_INSERT_TIME, insertTime);

							arrayServerData.add(hashMap);
							cursor.moveToNext();
						} while (!cursor.isAfterLast());
					}
				}
				// Dropped only after the list holds every row.
				db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PHOTOAUTOUPLOADINFOTABLE);
			} catch(Exception e){
				e.printStackTrace();
				return false;
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			return true;
		}

		/**
		 * Recreates the auto-upload table and, when rows were saved, reinserts them with policies
		 * derived from the upload_rule and wifi_only preferences. Unlike the other two migrations,
		 * it reads the preferences only when there is data to insert.
		 */
		public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> arrayServerData){
			// Rebuilds the dropped auto-upload table; any table still present is skipped by if not
			// exists.
			onCreate(db);

			//check have old data or not
			boolean useOldData = false;
			boolean useQsyncServerData = false;
			QCL_Server qsyncServer = null;
			// useOldData becomes true only for a non-null, non-empty list. Otherwise the method
			// ends with an empty table and no preference read.
			if(arrayServerData!=null){
				if(arrayServerData.size()>0){
					useOldData = true;
				}
			}

			// The policy strings exist only inside this branch. They default to overwrite and "0"
			// when there is no context.
			if(useOldData){
				String overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);//default
				String networkPolicy = String.valueOf(0);//default
				if(mContext!=null){
					SharedPreferences sp = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_WORLD_READABLE);
					if(sp != null){
						// Uses the same upload_rule key as UploadDatabase, so uploads and
						// auto-uploads migrate with the same overwrite policy. wifi_only defaults
						// to true, which gives network policy "1" when it is unset.
						int overwriteRule = sp.getInt("upload_rule", 0);
						boolean wifiOnly = sp.getBoolean("wifi_only", true);
						if(overwriteRule == 1){
							overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
						}else{
							overwritePolicy = String.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}

						if(wifiOnly){
							networkPolicy = String.valueOf(1);
						}else{
							networkPolicy = String.valueOf(0);
						}
					}

					new QBW_ServerController(mContext);
				}

				// The useOldData check guarantees this count is at least 1, which the do-while
				// below needs.
				int wholeCount = arrayServerData.size();
				HashMap<String, Object> hashMap = null;
				ContentValues cv = null;
				String serverUseSSL = null;
				String serverHostIP = null;
				String serverLocalIP = null;
				String serverMyCloudnas = null;
				String serverDDNS = null;
				String serverExternalIP = null;
				String serverPort = null;
				String userID = null;
				String userPassword = null;
				String localFileTotalSize = null;
				String fileName = null;
				String filePath = null;
				String destFolder = null;
				String taskStatus = null;
				String insertTime = null;

				int index = 0;
				do{
					hashMap = arrayServerData.get(index);
					cv = new ContentValues();

					// The server id and name come from qsyncServer when useQsyncServerData is set,
					// and otherwise from the saved row. server_id is the one nullable server
					// column; server_name is not null, so a saved row without a name fails to
					// insert.
					if(useQsyncServerData){
						cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_ID, qsyncServer.getUniqueID());
						cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_NAME, qsyncServer.getName());
					}else{
						cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_ID, (String)hashMap.get(AutoUploadDatabase.COLUMNNAME_SERVER_ID));
						cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_NAME, (String)hashMap.get(AutoUploadDatabase.COLUMNNAME_SERVER_NAME));
					}

					// Values are copied back under the same keys they were saved with. A null from
					// the map for any not null column makes this row's insert fail.
					serverUseSSL = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_USE_SSL);
					cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_USE_SSL, serverUseSSL);

					serverHostIP = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_HOST);
					cv.put(AutoUploadDatabase.COLUMNNAME_SERVER_HOST, serverHostIP);

					serverLocalIP = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_LOCAL_IP);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, serverLocalIP);

					serverMyCloudnas = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMyCloudnas);

					serverDDNS = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_DDNS);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_DDNS, serverDDNS);

					serverExternalIP = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, serverExternalIP);

					serverPort = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_PORT);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_SERVER_PORT, serverPort);

					userID = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_USER_NAME);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_USER_NAME, userID);

					userPassword = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_PASSWORD);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_PASSWORD, userPassword);

					localFileTotalSize = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, localFileTotalSize);

					fileName = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME, fileName);

					filePath = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH, filePath);

					destFolder = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER, destFolder);

					taskStatus = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_STATUS);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_STATUS, taskStatus);

					insertTime = (String)hashMap.get(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_INSERT_TIME);
					// insert_time keeps the text read from the old row, so the newest-first order
					// of insertion does not change the stored times.
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_INSERT_TIME, insertTime);

					// Both required policy columns are filled for every row, from the preferences
					// read above or from the defaults when there is no context.
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, overwritePolicy);
					cv.put(QphotoDatabaseManager.AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, networkPolicy);

					// A constraint failure makes insert return -1 for that row instead of
					// throwing. The result is not checked, so the remaining rows are still
					// inserted and the failed one is not carried over.
					db.insert(AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, cv);
					index++;
				}while(index<wholeCount);
			}
		}
	}
}
