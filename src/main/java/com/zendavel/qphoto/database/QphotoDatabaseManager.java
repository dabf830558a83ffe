/*
 * Keeps the schema of a local SQLite database with download, upload, backup-to-NAS and
 * video-upload task tables, and migrates three of those tables when the schema version rises.
 * During an upgrade, onUpgrade runs each table helper in turn: beforeUpgradeVersion reads the rows
 * of the old table into a list of column-name-to-value maps and drops the table, then
 * afterUpgradeVersion recreates the table and reinserts the rows. Columns that are new or
 * policy-driven are filled from defaults or from shared preferences. One list is shared by the
 * three migrations and cleared between them. Opening the database goes through getReadableDatabase
 * or getWritableDatabase, which lock on one static object, retry once on failure and return null
 * if the retry also fails.
 */
package com.zendavel.qphoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Marked deprecated, so any use elsewhere draws a compiler warning. As an SQLiteOpenHelper, the
 * framework calls onCreate on a file with no schema, onUpgrade when the stored version is lower
 * than the one given to the constructor, and onOpen after each open.
 */
@Deprecated
public class QphotoDatabaseManager extends SQLiteOpenHelper {
    /**
     * File name the one-argument constructor hands to SQLiteOpenHelper; the four-argument
     * constructor can open a different name.
     */
    public static final String DATABASENAME = "qphoto_db";
    /**
     * Static, so every instance of this helper in the process shares it. The getter overrides lock
     * on it in addition to their own instance monitor, which on its own would only serialize calls
     * on a single instance. It is logged and locked on but never reassigned in this class.
     */
    private static volatile Object mDatabaseLock = new Object();

    /**
     * Set by both constructors and read only by the afterUpgradeVersion methods, which use it to
     * reach the shared preferences; when it is null, the download and upload migrations fall back
     * to built-in policy values.
     */
    private Context mContext = null;

    /**
     * Non-static inner class, so an instance needs an enclosing helper (onUpgrade creates it with
     * new) and can call the outer onCreate and read mContext. Its constants can still be read
     * through the class name because they are compile-time constants.
     */
    public class DownloadDatabase {
        public static final String TABLENAME_DOWNLOADINFOTABLE = "downloadinfotable";

        /**
         * Autoincrement key. The migration does not back it up, so reinserted rows receive new ids
         * in the order afterUpgradeVersion inserts them.
         */
        public static final String COLUMNNAME_ID = "_id";
        public static final String COLUMNNAME_SERVER_ID = "server_id";
        public static final String COLUMNNAME_SERVER_NAME = "server_name";
        public static final String COLUMNNAME_SERVER_HOST = "server_host";
        public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
        public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
        public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
        public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
        public static final String COLUMNNAME_SERVER_PORT = "server_port";
        public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
        public static final String COLUMNNAME_USER_NAME = "user_name";
        public static final String COLUMNNAME_PASSWORD = "password";
        public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
        public static final String COLUMNNAME_FROM_PATH = "from_path";
        public static final String COLUMNNAME_TO_PATH = "to_path";
        public static final String COLUMNNAME_TASK_STATUS = "task_status";
        public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
        public static final String COLUMNNAME_INSERT_TIME = "insert_time";
        public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
        public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
        public static final String COLUMNNAME_TASK_ACTION = "task_action";
        /**
         * Not copied from the old table during migration; afterUpgradeVersion writes "1" or "0"
         * here for every migrated row, based on the wifi_only preference.
         */
        public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
        /**
         * Also rebuilt rather than copied: afterUpgradeVersion stores the string form of one of
         * two QCL_FileTransferPolicy overwrite rules, chosen from the download_rule preference.
         */
        public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
        public static final String COLUMNNAME_IMAGE_URL = "image_url";
        public static final String COLUMNNAME_IMAGELOADER_FILENAME = "imageloader_filename";
        public static final String COLUMNNAME_ALBUM_ID = "album_id";
        public static final String COLUMNNAME_ORIGINAL_PATH = "original_path";
        public static final String COLUMNNAME_FILE_ID = "file_id";
        public static final String COLUMNNAME_TYPE = "type";
        public static final String COLUMNNAME_USER_POLICY = "user_policy";
        /**
         * The column name differs from the constant name. Rows from an old table that lacks this
         * column are migrated with "0".
         */
        public static final String COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE = "resolution_type";

        /**
         * The "if not exists" clause lets the statement run again without harm, and
         * afterUpgradeVersion runs it right after the drop. Every column except the key and the
         * three DATETIME columns is text, so sizes, ports and policies are stored as strings.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_DOWNLOADINFOTABLE + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_SERVER_NAME + " text, " +
                COLUMNNAME_SERVER_HOST + " text, " +
                COLUMNNAME_SERVER_LOCAL_IP + " text, " +
                COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
                COLUMNNAME_SERVER_DDNS + " text, " +
                COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
                COLUMNNAME_SERVER_PORT + " text, " +
                COLUMNNAME_SSL_LOGIN + " text, " +
                COLUMNNAME_USER_NAME + " text, " +
                COLUMNNAME_PASSWORD + " text, " +
                COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
                COLUMNNAME_SOURCE_FILE_NAME + " text, " +
                COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
                COLUMNNAME_FROM_PATH + " text, " +
                COLUMNNAME_TO_PATH + " text, " +
                COLUMNNAME_TASK_STATUS + " text, " +
                COLUMNNAME_TASK_ACTION + " text, " +
                COLUMNNAME_CONTENT_TYPE + " text, " +
                COLUMNNAME_INSERT_TIME + " DATETIME, " +
                COLUMNNAME_MODIFY_TIME + " DATETIME, " +
                COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
                COLUMNNAME_NETWORK_POLICY + " text, " +
                COLUMNNAME_OVERWRITE_POLICY + " text, " +
                COLUMNNAME_IMAGE_URL + " text, " +
                COLUMNNAME_IMAGELOADER_FILENAME + " text, " +
                COLUMNNAME_ALBUM_ID + " text, " +
                COLUMNNAME_ORIGINAL_PATH + " text, " +
                COLUMNNAME_FILE_ID + " text, " +
                COLUMNNAME_TYPE + " text, " +
                COLUMNNAME_USER_POLICY + " text, " +
                COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE + " text" +
                ");";


        /**
         * First half of the download migration: copies every row into dataList, newest insert_time
         * first, then drops the table. Returns true only when the query, the copy and the drop all
         * finish. It returns false when dataList is null or a step throws; in those cases the drop
         * has not completed, and onUpgrade skips the recreate step.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            // A null list has nowhere to hold the rows, so the method stops before touching the
            // database.
            if (dataList == null)
                return false;

            // Declared outside the try so the finally block can close it whether the copy succeeds
            // or throws.
            Cursor cursor = null;
            try {
                // backup old data
                cursor = db.query(TABLENAME_DOWNLOADINFOTABLE, null, null, null, null, null, QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_INSERT_TIME + " DESC");

                // Guards the row loop; with a null cursor the method goes straight to dropping the
                // table.
                if (cursor != null) {
                    // moveToFirst is false for an empty table. In that case no maps are added, but
                    // the table is still dropped and true is returned, so afterUpgradeVersion
                    // recreates it empty.
                    if (cursor.moveToFirst()) {
                        do {
                            // A fresh map per row, keyed by the column-name constants, so
                            // afterUpgradeVersion can look values up by the same names.
                            HashMap<String, Object> infoMap = new HashMap<String, Object>();

                            // getColumnIndex returns -1 for a column the old table does not have.
                            // Each column is read only when present, so an old table missing a
                            // column leaves that key out of the map, and afterUpgradeVersion later
                            // gets null for it.
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_ID) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_ID)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_NAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_NAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_HOST) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_HOST)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_DDNS) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_DDNS)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_PORT) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SERVER_PORT)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SSL_LOGIN) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SSL_LOGIN)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_NAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_NAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_PASSWORD) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_PASSWORD)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                                // File size is read as a string, matching its text column type.
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FROM_PATH) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FROM_PATH)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TO_PATH) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TO_PATH)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_STATUS) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_STATUS)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_ACTION) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TASK_ACTION)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_CONTENT_TYPE) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_CONTENT_TYPE)));
                            }
                            // Timestamps are read as strings and written back unchanged, so
                            // whatever format the old rows used is kept.
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_INSERT_TIME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_INSERT_TIME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_MODIFY_TIME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_MODIFY_TIME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_COMPLETE_TIME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_COMPLETE_TIME)));
                            }
                            // The network and overwrite policy columns are not read here even when
                            // present; afterUpgradeVersion replaces them with values derived from
                            // preferences.
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGE_URL) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGE_URL, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGE_URL)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ALBUM_ID) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ALBUM_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ALBUM_ID)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ORIGINAL_PATH) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ORIGINAL_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_ORIGINAL_PATH)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_ID) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_FILE_ID)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TYPE) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_TYPE)));
                            }
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_POLICY) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_POLICY, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_USER_POLICY)));
                            }
                            // When this column is absent it stays out of the map, and
                            // afterUpgradeVersion substitutes "0".
                            if (cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE) != -1) {
                                infoMap.put(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE)));
                            }

                            // Rows are appended in cursor order, so index 0 of dataList holds the
                            // row with the latest insert_time.
                            dataList.add(infoMap);

                            // The loop advances and then tests isAfterLast. With three rows the
                            // body runs three times; after the third moveToNext the cursor sits
                            // past the end and the loop exits.
                            cursor.moveToNext();
                        } while (!cursor.isAfterLast());
                    }
                }

                // drop old table
                StringBuilder dropSqlsb = new StringBuilder();
                // The drop comes only after every row is in dataList, so an exception during the
                // copy leaves the old table and its rows intact.
                dropSqlsb.append("DROP TABLE IF EXISTS ");
                dropSqlsb.append(TABLENAME_DOWNLOADINFOTABLE);
                db.execSQL(dropSqlsb.toString());
            } catch (Exception e) {
                // Any failure is printed and reported as false; for example, the query throws when
                // the table does not exist. Maps already added stay in dataList, but onUpgrade
                // clears the list before the next table.
                e.printStackTrace();
                return false;
            } finally {
                // Runs on both the success and the failure path, so the cursor is released even
                // when false is returned.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Reached only when the query, the copy and the drop all completed.
            return true;
        }

        /**
         * Second half of the download migration: recreates the table and inserts one row per map
         * in dataList. It expects beforeUpgradeVersion to have dropped the table first; otherwise
         * the CREATE is skipped and the rows are added to the existing table.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            // recreate the backup-to-NAS table
            onCreate(db);
            // onCreate above builds only the backup-to-NAS table. This statement is what recreates
            // the download table, so it must run before the inserts below.
            db.execSQL(CREATE_TABLE_SQL);

            // get old preference setting
            String defaultOverwritePolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
            // Values used when no context is available are the overwrite rule and "0" for the
            // network policy. The preference path differs: there, a missing wifi_only key yields
            // "1".
            String wifyNetworkOnly = Integer.valueOf(0).toString();
            // A null context skips the preference read, and the defaults above apply to every row.
            if (mContext != null) {
                // Reads the settings file in private mode once; the values found here apply to
                // every migrated row.
                SharedPreferences sharepreferences = mContext.getSharedPreferences("qphoto_preferences", mContext.MODE_PRIVATE);
                if (sharepreferences != null) {
                    // A missing key reads as 0, which maps to the overwrite rule below.
                    int download_rule = sharepreferences.getInt("download_rule", 0);
                    // Defaults to true when the key is missing, so such a device migrates with
                    // network policy "1".
                    boolean wifi_only = sharepreferences.getBoolean("wifi_only", true);

                    // Only the value 1 selects skip-existing. download_rule 1 stores the string of
                    // OVERWRITE_RULE_SKIP_EXISTING; 0, 2 or any other value stores the string of
                    // OVERWRITE_RULE_OVERWRITE.
                    defaultOverwritePolicy = (download_rule == 1) ? Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING).toString() : Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                    // true becomes "1" and false becomes "0"; with no wifi_only key, the default
                    // true gives "1".
                    wifyNetworkOnly = wifi_only ? Integer.valueOf(1).toString() : Integer.valueOf(0).toString();
                }
            }

            // recovery data from old table, and insert into new table
            if (dataList != null && dataList.size() > 0) {
                // The size check above makes the do-while safe: get(0) runs only when the list
                // holds at least one map.
                int counter = 0;
                do {
                    // Maps are read in list order, so the newest old row is inserted first and
                    // gets the lowest new _id.
                    HashMap<String, Object> nowMap = dataList.get(counter);
                    // A new ContentValues for each row keeps one row's values from carrying into
                    // the next.
                    ContentValues cv = new ContentValues();
                    // Each value is cast to String because the backup stored only getString
                    // results for this table. A key missing from the map yields null, which is
                    // stored as SQL NULL.
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_ID, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_ID));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_NAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_NAME));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_HOST, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_HOST));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_LOCAL_IP));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_DDNS, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_DDNS));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP));
                    cv.put(DownloadDatabase.COLUMNNAME_SERVER_PORT, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SERVER_PORT));
                    cv.put(DownloadDatabase.COLUMNNAME_SSL_LOGIN, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SSL_LOGIN));
                    cv.put(DownloadDatabase.COLUMNNAME_USER_NAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_USER_NAME));
                    cv.put(DownloadDatabase.COLUMNNAME_PASSWORD, (String) nowMap.get(DownloadDatabase.COLUMNNAME_PASSWORD));
                    cv.put(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, (String) nowMap.get(DownloadDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
                    cv.put(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_SOURCE_FILE_NAME));
                    cv.put(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_DESTINATION_FILE_NAME));
                    cv.put(DownloadDatabase.COLUMNNAME_FROM_PATH, (String) nowMap.get(DownloadDatabase.COLUMNNAME_FROM_PATH));
                    cv.put(DownloadDatabase.COLUMNNAME_TO_PATH, (String) nowMap.get(DownloadDatabase.COLUMNNAME_TO_PATH));
                    cv.put(DownloadDatabase.COLUMNNAME_TASK_STATUS, (String) nowMap.get(DownloadDatabase.COLUMNNAME_TASK_STATUS));
                    cv.put(DownloadDatabase.COLUMNNAME_TASK_ACTION, (String) nowMap.get(DownloadDatabase.COLUMNNAME_TASK_ACTION));
                    cv.put(DownloadDatabase.COLUMNNAME_CONTENT_TYPE, (String) nowMap.get(DownloadDatabase.COLUMNNAME_CONTENT_TYPE));
                    cv.put(DownloadDatabase.COLUMNNAME_INSERT_TIME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_INSERT_TIME));
                    cv.put(DownloadDatabase.COLUMNNAME_MODIFY_TIME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_MODIFY_TIME));
                    cv.put(DownloadDatabase.COLUMNNAME_COMPLETE_TIME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_COMPLETE_TIME));
                    // Both policy columns take the values computed above, not the old row's
                    // values, so every migrated row gets the same policies.
                    cv.put(DownloadDatabase.COLUMNNAME_OVERWRITE_POLICY, defaultOverwritePolicy);
                    cv.put(DownloadDatabase.COLUMNNAME_NETWORK_POLICY, wifyNetworkOnly);
                    cv.put(DownloadDatabase.COLUMNNAME_IMAGE_URL, (String) nowMap.get(DownloadDatabase.COLUMNNAME_IMAGE_URL));
                    cv.put(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, (String) nowMap.get(DownloadDatabase.COLUMNNAME_IMAGELOADER_FILENAME));
                    cv.put(DownloadDatabase.COLUMNNAME_ALBUM_ID, (String) nowMap.get(DownloadDatabase.COLUMNNAME_ALBUM_ID));
                    cv.put(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH, (String) nowMap.get(DownloadDatabase.COLUMNNAME_ORIGINAL_PATH));
                    cv.put(DownloadDatabase.COLUMNNAME_FILE_ID, (String) nowMap.get(DownloadDatabase.COLUMNNAME_FILE_ID));
                    cv.put(DownloadDatabase.COLUMNNAME_TYPE, (String) nowMap.get(DownloadDatabase.COLUMNNAME_TYPE));
                    cv.put(DownloadDatabase.COLUMNNAME_USER_POLICY, (String) nowMap.get(DownloadDatabase.COLUMNNAME_USER_POLICY));
                    // Unlike the other columns, a missing or null resolution type is written as
                    // "0" rather than NULL.
                    String resolution_type = "0";
                    if (nowMap.get(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE) != null) {
                        resolution_type = (String) nowMap.get(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE);
                    }
                    // The value is either the backed-up string or "0"; for example, a map without
                    // this key inserts "0".
                    cv.put(DownloadDatabase.COLUMNNAME_DOWNLOAD_RESOLUTION_TYPE, resolution_type);

                    // insert value into database
                    db.insert(TABLENAME_DOWNLOADINFOTABLE, null, cv);

                    // The loop ends once counter reaches dataList.size(); with two maps the body
                    // runs for indexes 0 and 1.
                    counter++;
                } while (counter < dataList.size());
            }

        }


    }

    /**
     * Final inner class for the table that onCreate and onOpen create. Its migration copies rows
     * like the others, but it writes empty strings where the others write nulls and sets no policy
     * columns.
     */
    public final class BackupToNasDatabase {
        /**
         * Created by onCreate on a new file and ensured again by onOpen on every open. During an
         * upgrade, the download and upload migrations also create it through onCreate.
         */
        public static final String TABLENAME = "backupToNastable";

        public static final String COLUMNNAME_ID = "_id";
        public static final String COLUMNNAME_SERVER_ID = "server_id";
        public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
        public static final String COLUMNNAME_FROM_PATH = "from_path";
        public static final String COLUMNNAME_TO_PATH = "to_path";
        public static final String COLUMNNAME_TASK_STATUS = "task_status";
        public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
        public static final String COLUMNNAME_INSERT_TIME = "insert_time";
        public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
        public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
        public static final String COLUMNNAME_TASK_ACTION = "task_action";
        public static final String COLUMNNAME_ALBUM_ID = "album_id";
        public static final String COLUMNNAME_ALBUM_NAME = "album_name";
        public static final String COLUMNNAME_FILE_ID = "file_id";

        /**
         * Compared with the download table, it has album_name but no server address, login,
         * policy, image or resolution columns. Only the key and the three DATETIME columns are not
         * text.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
                COLUMNNAME_SOURCE_FILE_NAME + " text, " +
                COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
                COLUMNNAME_FROM_PATH + " text, " +
                COLUMNNAME_TO_PATH + " text, " +
                COLUMNNAME_TASK_STATUS + " text, " +
                COLUMNNAME_TASK_ACTION + " text, " +
                COLUMNNAME_CONTENT_TYPE + " text, " +
                COLUMNNAME_INSERT_TIME + " DATETIME, " +
                COLUMNNAME_MODIFY_TIME + " DATETIME, " +
                COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
                COLUMNNAME_ALBUM_ID + " text, " +
                COLUMNNAME_ALBUM_NAME + " text, " +
                COLUMNNAME_FILE_ID + " text " +
                ");";


        /**
         * Same copy-then-drop sequence as the download version, over this table's fifteen non-key
         * columns, newest insert_time first. Returns false, without completing the drop, when
         * dataList is null or any step throws.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            if (dataList == null)
                return false;

            Cursor cursor = null;
            try {
                // backup old data
                cursor = db.query(TABLENAME, null, null, null, null, null, QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_INSERT_TIME + " DESC");

                // For an empty table moveToFirst is false, so nothing is copied; the drop still
                // runs, and afterUpgradeVersion recreates the table with no rows.
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> infoMap = new HashMap<String, Object>();

                        // Same presence test as the download copy: a column missing from the old
                        // table is left out of the map, and afterUpgradeVersion then writes "" for
                        // it.
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SERVER_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SERVER_ID)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FROM_PATH) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FROM_PATH)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TO_PATH) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TO_PATH)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_STATUS) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_STATUS)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_ACTION) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_TASK_ACTION)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_INSERT_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_INSERT_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_MODIFY_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_MODIFY_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_ID)));
                        }
                        // album_name exists here and in the upload table, but not in the download
                        // table.
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_ALBUM_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.BackupToNasDatabase.COLUMNNAME_FILE_ID)));
                        }

                        // One map per cursor row, so the number of maps equals the old table's row
                        // count.
                        dataList.add(infoMap);

                        // Advance, then stop once the cursor is past the last row.
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }

                // drop old table
                StringBuilder dropSqlsb = new StringBuilder();
                // The drop follows the full copy, so a failure while copying leaves the old table
                // untouched.
                dropSqlsb.append("DROP TABLE IF EXISTS ");
                dropSqlsb.append(TABLENAME);
                db.execSQL(dropSqlsb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // A false result makes onUpgrade skip the recreate-and-refill step for this table.
                return false;
            } finally {
                // Closes the cursor on both paths.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Reached only after the copy and the drop both completed.
            return true;
        }

        /**
         * Recreates the table through onCreate, whose CREATE statement is exactly this class's
         * CREATE_TABLE_SQL, then reinserts the saved rows in list order.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            //create new table
            onCreate(db);

            if (mContext != null) {
                mContext.getSharedPreferences("qphoto_preferences", mContext.MODE_PRIVATE);
            }

            // recovery data from old table, and insert into new table; missing values are stored as ""
            if (dataList != null && dataList.size() > 0) {
                // Guarded by the size check, so the first get(0) is in range.
                int counter = 0;
                do {
                    // Maps are read newest first, matching the order of the backup query.
                    HashMap<String, Object> nowMap = dataList.get(counter);
                    ContentValues cv = new ContentValues();

                    // Every column follows the same pattern: start from "", and replace it only
                    // when the map holds a non-null value. A column that is absent from the old
                    // table, or NULL in it, therefore ends up as "" here, whereas the download and
                    // upload migrations store NULL.
                    String serverId = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_SERVER_ID) != null) {
                        serverId = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_SERVER_ID);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_SERVER_ID, serverId);

                    String fileTotalSize = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != null) {
                        fileTotalSize = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileTotalSize);

                    String sourceFileName = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME) != null) {
                        sourceFileName = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_SOURCE_FILE_NAME, sourceFileName);

                    String destinationFileName = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME) != null) {
                        destinationFileName = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_DESTINATION_FILE_NAME, destinationFileName);

                    String fromPath = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_FROM_PATH) != null) {
                        fromPath = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_FROM_PATH);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_FROM_PATH, fromPath);

                    String toPath = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_TO_PATH) != null) {
                        toPath = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_TO_PATH);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_TO_PATH, toPath);

                    String taskStatus = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_TASK_STATUS) != null) {
                        taskStatus = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_TASK_STATUS);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_TASK_STATUS, taskStatus);

                    String taskAction = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_TASK_ACTION) != null) {
                        taskAction = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_TASK_ACTION);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_TASK_ACTION, taskAction);

                    String contentType = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE) != null) {
                        contentType = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_CONTENT_TYPE, contentType);

                    // Timestamps also become "" when missing, so a migrated row can hold an empty
                    // string in a DATETIME column.
                    String insertTime = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_INSERT_TIME) != null) {
                        insertTime = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_INSERT_TIME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_INSERT_TIME, insertTime);

                    String modifyTime = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_MODIFY_TIME) != null) {
                        modifyTime = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_MODIFY_TIME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_MODIFY_TIME, modifyTime);

                    String completeTime = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME) != null) {
                        completeTime = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_COMPLETE_TIME, completeTime);

                    String albumId = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_ALBUM_ID) != null) {
                        albumId = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_ALBUM_ID);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_ALBUM_ID, albumId);

                    String albumName = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_ALBUM_NAME) != null) {
                        albumName = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_ALBUM_NAME);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_ALBUM_NAME, albumName);

                    String fileId = "";
                    if (nowMap.get(BackupToNasDatabase.COLUMNNAME_FILE_ID) != null) {
                        fileId = (String) nowMap.get(BackupToNasDatabase.COLUMNNAME_FILE_ID);
                    }
                    cv.put(BackupToNasDatabase.COLUMNNAME_FILE_ID, fileId);

                    // insert value into database
                    db.insert(TABLENAME, null, cv);

                    // One insert per map, so the new table gets as many rows as were copied.
                    counter++;
                } while (counter < dataList.size());
            }

        }

    }

    /**
     * Upload table helper. It uses the same two-step migration as the download table, handles two
     * integer columns as Integer values, and takes the overwrite policy from the upload_rule
     * preference.
     */
    public class UploadDatabase {
        public static final String TABLENAME_UPLOADINFOTABLE = "uploadinfotable";

        public static final String COLUMNNAME_ID = "_id";
        public static final String COLUMNNAME_SERVER_ID = "server_id";
        public static final String COLUMNNAME_SERVER_NAME = "server_name";
        public static final String COLUMNNAME_SERVER_HOST = "server_host";
        public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
        public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
        public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
        public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
        public static final String COLUMNNAME_SERVER_PORT = "server_port";
        public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
        public static final String COLUMNNAME_USER_NAME = "user_name";
        public static final String COLUMNNAME_PASSWORD = "password";
        public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
        public static final String COLUMNNAME_FROM_PATH = "from_path";
        public static final String COLUMNNAME_TO_PATH = "to_path";
        public static final String COLUMNNAME_TASK_STATUS = "task_status";
        public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
        public static final String COLUMNNAME_INSERT_TIME = "insert_time";
        public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
        public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
        public static final String COLUMNNAME_TASK_ACTION = "task_action";
        /**
         * One of two integer columns, with a schema default of 0; it is backed up with getInt
         * rather than getString.
         */
        public static final String COLUMNNAME_TASK_TODO = "task_todo";
        public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
        public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
        public static final String COLUMNNAME_IMAGE_URL = "image_url";
        public static final String COLUMNNAME_IMAGELOADER_FILENAME = "imageloader_filename";
        public static final String COLUMNNAME_ALBUM_ID = "album_id";
        public static final String COLUMNNAME_ALBUM_NAME = "album_name";
        public static final String COLUMNNAME_FILE_ID = "file_id";
        public static final String COLUMNNAME_TYPE = "type";
        public static final String COLUMNNAME_USER_POLICY = "user_policy";
        /**
         * The second integer column; it defaults to 0 in the schema and is set to 0 again when
         * missing during migration.
         */
        public static final String COLUMNNAME_CAMERA_COUNT = "camera_count";

        /**
         * Also "if not exists", so running it after the drop is harmless. The columns match the
         * download table plus album_name, task_todo and camera_count, minus resolution_type.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_UPLOADINFOTABLE + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_SERVER_NAME + " text, " +
                COLUMNNAME_SERVER_HOST + " text, " +
                COLUMNNAME_SERVER_LOCAL_IP + " text, " +
                COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
                COLUMNNAME_SERVER_DDNS + " text, " +
                COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
                COLUMNNAME_SERVER_PORT + " text, " +
                COLUMNNAME_SSL_LOGIN + " text, " +
                COLUMNNAME_USER_NAME + " text, " +
                COLUMNNAME_PASSWORD + " text, " +
                COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
                COLUMNNAME_SOURCE_FILE_NAME + " text, " +
                COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
                COLUMNNAME_FROM_PATH + " text, " +
                COLUMNNAME_TO_PATH + " text, " +
                COLUMNNAME_TASK_STATUS + " text, " +
                COLUMNNAME_TASK_ACTION + " text, " +
                COLUMNNAME_TASK_TODO + " INTEGER default 0, " +
                COLUMNNAME_CONTENT_TYPE + " text, " +
                COLUMNNAME_INSERT_TIME + " DATETIME, " +
                COLUMNNAME_MODIFY_TIME + " DATETIME, " +
                COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
                COLUMNNAME_NETWORK_POLICY + " text, " +
                COLUMNNAME_OVERWRITE_POLICY + " text, " +
                COLUMNNAME_IMAGE_URL + " text, " +
                COLUMNNAME_IMAGELOADER_FILENAME + " text, " +
                COLUMNNAME_ALBUM_ID + " text, " +
                COLUMNNAME_ALBUM_NAME + " text, " +
                COLUMNNAME_FILE_ID + " text, " +
                COLUMNNAME_TYPE + " text, " +
                COLUMNNAME_USER_POLICY + " text, " +
                COLUMNNAME_CAMERA_COUNT + " INTEGER default 0" +
                ");";


        /**
         * Copies each upload row into dataList, newest insert_time first, then drops the table.
         * Returns false, without completing the drop, if dataList is null or any step throws.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            if (dataList == null)
                return false;

            Cursor cursor = null;
            try {
                // backup old data
                cursor = db.query(TABLENAME_UPLOADINFOTABLE, null, null, null, null, null, QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME + " DESC");

                // An empty table gives no maps but is still dropped, and it is then recreated
                // empty.
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> infoMap = new HashMap<String, Object>();

                        // Each column is read only if the old table has it; absent columns leave
                        // no key, so afterUpgradeVersion sees null for them.
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_ID)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_HOST)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_DDNS)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SERVER_PORT)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SSL_LOGIN)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_PASSWORD)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FROM_PATH)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TO_PATH)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_STATUS)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_ACTION)));
                        }
                        // Read with getInt and stored boxed as an Integer, matching the Integer
                        // cast used when the row is reinserted.
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_TODO) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_TODO, cursor.getInt(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TASK_TODO)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CONTENT_TYPE)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_INSERT_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_MODIFY_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_COMPLETE_TIME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGE_URL)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_ID)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_ALBUM_NAME)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_FILE_ID)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_TYPE)));
                        }
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY, cursor.getString(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_USER_POLICY)));
                        }
                        // Same integer handling as task_todo: boxed here and cast back to Integer
                        // on restore.
                        if (cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CAMERA_COUNT) != -1) {
                            infoMap.put(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CAMERA_COUNT, cursor.getInt(cursor.getColumnIndex(QphotoDatabaseManager.UploadDatabase.COLUMNNAME_CAMERA_COUNT)));
                        }

                        // Appended in cursor order, newest first.
                        dataList.add(infoMap);

                        // Advance, then leave the loop once the cursor passes the last row.
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }

                // drop old table
                StringBuilder dropSqlsb = new StringBuilder();
                // The drop runs only after every row has been copied into dataList.
                dropSqlsb.append("DROP TABLE IF EXISTS ");
                dropSqlsb.append(TABLENAME_UPLOADINFOTABLE);
                db.execSQL(dropSqlsb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // A false result makes onUpgrade skip afterUpgradeVersion, so the table is neither
                // recreated nor refilled here.
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Reached only after the copy and the drop both completed.
            return true;
        }

        /**
         * Rebuilds the upload table and refills it from dataList, applying the upload_rule and
         * wifi_only preferences to every row.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList) {
            // recreate the backup-to-NAS table
            onCreate(db);
            // onCreate builds only the backup-to-NAS table; this statement recreates the upload
            // table that the inserts below need.
            db.execSQL(CREATE_TABLE_SQL);

            // get old preference setting
            String defaultOverwritePolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
            // Without a context, the values used are the overwrite rule and "0".
            String wifyNetworkOnly = Integer.valueOf(0).toString();
            if (mContext != null) {
                SharedPreferences sharepreferences = mContext.getSharedPreferences("qphoto_preferences", mContext.MODE_PRIVATE);
                if (sharepreferences != null) {
                    // Reads upload_rule rather than download_rule, so the two tables can end up
                    // with different overwrite rules; a missing key reads as 0.
                    int upload_rule = sharepreferences.getInt("upload_rule", 0);
                    // The same wifi_only key the download migration reads, with the same default
                    // of true.
                    boolean wifi_only = sharepreferences.getBoolean("wifi_only", true);
                    // For example, upload_rule 1 stores the string of
                    // OVERWRITE_RULE_SKIP_EXISTING, while 0 or any other value stores the string
                    // of OVERWRITE_RULE_OVERWRITE.
                    defaultOverwritePolicy = (upload_rule == 1) ? Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING).toString() : Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                    wifyNetworkOnly = wifi_only ? Integer.valueOf(1).toString() : Integer.valueOf(0).toString();
                }
            }

            // recovery data from old table, and insert into new table
            if (dataList != null && dataList.size() > 0) {
                // The size check guarantees that index 0 exists on the first pass.
                int counter = 0;
                do {

                    // Maps are taken in list order, so the newest old row gets the lowest new _id.
                    HashMap<String, Object> nowMap = dataList.get(counter);
                    ContentValues cv = new ContentValues();
                    // String columns are cast and put as in the download migration; a missing key
                    // becomes SQL NULL.
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_ID, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_ID));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_HOST, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_HOST));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_LOCAL_IP));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_DDNS, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_DDNS));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_EXTERNAL_IP));
                    cv.put(UploadDatabase.COLUMNNAME_SERVER_PORT, (String) nowMap.get(UploadDatabase.COLUMNNAME_SERVER_PORT));
                    cv.put(UploadDatabase.COLUMNNAME_SSL_LOGIN, (String) nowMap.get(UploadDatabase.COLUMNNAME_SSL_LOGIN));
                    cv.put(UploadDatabase.COLUMNNAME_USER_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_USER_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_PASSWORD, (String) nowMap.get(UploadDatabase.COLUMNNAME_PASSWORD));
                    cv.put(UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE, (String) nowMap.get(UploadDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
                    cv.put(UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_DESTINATION_FILE_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_FROM_PATH, (String) nowMap.get(UploadDatabase.COLUMNNAME_FROM_PATH));
                    cv.put(UploadDatabase.COLUMNNAME_TO_PATH, (String) nowMap.get(UploadDatabase.COLUMNNAME_TO_PATH));
                    cv.put(UploadDatabase.COLUMNNAME_TASK_STATUS, (String) nowMap.get(UploadDatabase.COLUMNNAME_TASK_STATUS));
                    cv.put(UploadDatabase.COLUMNNAME_TASK_ACTION, (String) nowMap.get(UploadDatabase.COLUMNNAME_TASK_ACTION));
                    // Integer columns fall back to 0 when the key is missing, matching the schema
                    // default. For example, a map without task_todo writes 0, and one holding 3
                    // writes 3.
                    cv.put(UploadDatabase.COLUMNNAME_TASK_TODO, ((Integer) nowMap.get(UploadDatabase.COLUMNNAME_TASK_TODO)) != null ? (Integer) nowMap.get(UploadDatabase.COLUMNNAME_TASK_TODO) : 0);
                    cv.put(UploadDatabase.COLUMNNAME_CONTENT_TYPE, (String) nowMap.get(UploadDatabase.COLUMNNAME_CONTENT_TYPE));
                    cv.put(UploadDatabase.COLUMNNAME_INSERT_TIME, (String) nowMap.get(UploadDatabase.COLUMNNAME_INSERT_TIME));
                    cv.put(UploadDatabase.COLUMNNAME_MODIFY_TIME, (String) nowMap.get(UploadDatabase.COLUMNNAME_MODIFY_TIME));
                    cv.put(UploadDatabase.COLUMNNAME_COMPLETE_TIME, (String) nowMap.get(UploadDatabase.COLUMNNAME_COMPLETE_TIME));
                    // Policies come from the preference values computed above and are identical
                    // for every migrated row.
                    cv.put(UploadDatabase.COLUMNNAME_OVERWRITE_POLICY, defaultOverwritePolicy);
                    cv.put(UploadDatabase.COLUMNNAME_NETWORK_POLICY, wifyNetworkOnly);
                    cv.put(UploadDatabase.COLUMNNAME_IMAGE_URL, (String) nowMap.get(UploadDatabase.COLUMNNAME_IMAGE_URL));
                    cv.put(UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_IMAGELOADER_FILENAME));
                    cv.put(UploadDatabase.COLUMNNAME_ALBUM_ID, (String) nowMap.get(UploadDatabase.COLUMNNAME_ALBUM_ID));
                    cv.put(UploadDatabase.COLUMNNAME_ALBUM_NAME, (String) nowMap.get(UploadDatabase.COLUMNNAME_ALBUM_NAME));
                    cv.put(UploadDatabase.COLUMNNAME_FILE_ID, (String) nowMap.get(UploadDatabase.COLUMNNAME_FILE_ID));
                    cv.put(UploadDatabase.COLUMNNAME_TYPE, (String) nowMap.get(UploadDatabase.COLUMNNAME_TYPE));
                    cv.put(UploadDatabase.COLUMNNAME_USER_POLICY, (String) nowMap.get(UploadDatabase.COLUMNNAME_USER_POLICY));
                    // Same null-to-0 rule as task_todo.
                    cv.put(UploadDatabase.COLUMNNAME_CAMERA_COUNT, ((Integer) nowMap.get(UploadDatabase.COLUMNNAME_CAMERA_COUNT)) != null ? (Integer) nowMap.get(UploadDatabase.COLUMNNAME_CAMERA_COUNT) : 0);

                    // insert value into database
                    db.insert(UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, cv);

                    // Stops after the last map, giving one inserted row per backed-up row.
                    counter++;
                } while (counter < dataList.size());
            }

        }

    }

    /**
     * Schema constants for a video upload table. Unlike the other tables, its action, status,
     * network policy, create time, group and end-of-sequence columns are integers with default 0.
     */
    public final class VideoUploadDatabase {
        public static final String TABLENAME = "videoUploadDatabase";

        public static final String COLUMNNAME_ID = "_id";
        public static final String COLUMNNAME_SERVER_ID = "server_id";
        public static final String COLUMNNAME_ACTION = "action";
        public static final String COLUMNNAME_STATUS = "status";
        public static final String COLUMNNAME_LOCAL_FILE_PATH = "local_file_path";
        public static final String COLUMNNAME_REMOTE_FILE_PATH = "remote_file_path";
        public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
        public static final String COLUMNNAME_CREATE_TIME = "create_time";
        public static final String COLUMNNAME_GROUP_ID = "group_id";
        public static final String COLUMNNAME_AUTH_TOKEN = "auth_token";
        public static final String COLUMNNAME_UPLOAD_TOKEN = "upload_token";
        public static final String COLUMNNAME_IS_ENDOFSEQUENCE = "is_endofsequence";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_ACTION + " integer DEFAULT 0, " +
                COLUMNNAME_STATUS + " integer DEFAULT 0, " +
                COLUMNNAME_LOCAL_FILE_PATH + " text, " +
                COLUMNNAME_REMOTE_FILE_PATH + " text, " +
                COLUMNNAME_NETWORK_POLICY + " integer DEFAULT 0, " +
                COLUMNNAME_CREATE_TIME + " integer DEFAULT 0, " +
                COLUMNNAME_GROUP_ID + " integer DEFAULT 0, " +
                COLUMNNAME_AUTH_TOKEN + " text, " +
                COLUMNNAME_UPLOAD_TOKEN + " text, " +
                COLUMNNAME_IS_ENDOFSEQUENCE + " integer DEFAULT 0 " +
                ");";

        /**
         * Called last by onUpgrade. It only logs the table name and both versions and returns
         * true, leaving the table and its rows as they are.
         */
        public boolean UpgradeVersion(SQLiteDatabase db, int oldVersion, int newVerion) {
            // The format arguments must stay in this order: the table name for %s, then the old
            // and new versions for the two %d slots.
            DebugLog.log(String.format("UpdateDatabaseVersion, table:%s, oldVer:%d, newVer:%d", TABLENAME, oldVersion, newVerion));
            return true;
        }
    }


    /**
     * Opens the default file at schema version 9. A device whose stored version is between 1 and 8
     * gets onUpgrade(db, old, 9) on its first getReadableDatabase or getWritableDatabase call.
     */
    public QphotoDatabaseManager(Context context) {
        super(context, DATABASENAME, null, 9);
        // Kept for the migrations' preference reads; the helper does not otherwise use it.
        mContext = context;
    }

    /**
     * Lets a caller choose the file name, cursor factory and version; the same onCreate and
     * onUpgrade logic applies to whatever name is passed.
     */
    public QphotoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                 int version) {
        super(context, name, factory, version);
        // Stored the same way as in the default constructor, so migrations can reach preferences
        // either way.
        mContext = context;
    }

    /**
     * Runs when the file has no schema yet and creates only the backup-to-NAS table. The download
     * and upload migrations also call it, which makes sure that table exists during an upgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log("onCreate() called");
        // Logging the lock prints its default string form, which is the same for every instance
        // because the field is static.
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        db.execSQL(BackupToNasDatabase.CREATE_TABLE_SQL);
    }

    /**
     * Called after every successful open, including right after onCreate or onUpgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugLog.log("onOpen() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        // The superclass hook runs first; then the backup-to-NAS table is ensured, and "if not
        // exists" makes that a no-op when the table is already there.
        super.onOpen(db);
        db.execSQL(BackupToNasDatabase.CREATE_TABLE_SQL);
    }

    /**
     * Migration entry point. For the download, upload and backup-to-NAS tables in turn, it backs
     * up the rows and drops the table, then recreates and refills it, all on the db passed in. The
     * version numbers are used only for the comparison and for the video-upload log.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        DebugLog.log("onUpgrade() called");

        int mynewVersion = newVer;

        // SQLiteOpenHelper calls this method only when the stored version is lower than the
        // requested one, so the test holds whenever it runs; for example, old 8 and new 9 enters
        // the block.
        if (oldVer < mynewVersion) {
            // Inner-class instances bound to this helper, so their methods can call onCreate and
            // read mContext.
            DownloadDatabase downloadDatabase = new DownloadDatabase();
            UploadDatabase uploadDatabase = new UploadDatabase();
            BackupToNasDatabase backuptonasDatabase = new BackupToNasDatabase();
            VideoUploadDatabase videouploadDatabase = new VideoUploadDatabase();

            // One list reused for all three tables. It must be cleared between them, or a later
            // table would reinsert the earlier table's maps.
            ArrayList<HashMap<String, Object>> backup_data = new ArrayList<HashMap<String, Object>>();

            //Download
            if (downloadDatabase.beforeUpgradeVersion(db, backup_data)) {
                // The restore runs only when the backup succeeded; if the backup failed, the old
                // download table stays as it was.
                downloadDatabase.afterUpgradeVersion(db, backup_data);
            }
            //clear
            backup_data.clear();
            //Upload
            if (uploadDatabase.beforeUpgradeVersion(db, backup_data)) {
                // The upload restore likewise runs only after a successful backup. Its
                // afterUpgradeVersion also calls onCreate, which creates the backup-to-NAS table
                // if it was missing.
                uploadDatabase.afterUpgradeVersion(db, backup_data);
            }
            //Clear
            backup_data.clear();
            //backup to Nas
            if (backuptonasDatabase.beforeUpgradeVersion(db, backup_data)) {
                // When the earlier migrations succeeded, they have already created this table
                // through onCreate, so this query finds a table even in a file that never had one.
                backuptonasDatabase.afterUpgradeVersion(db, backup_data);
            }
            //Clear
            backup_data.clear();

            // The return value is ignored; the call only writes a log line.
            videouploadDatabase.UpgradeVersion(db, oldVer, newVer);
        }

    }

    /**
     * Two locks are taken: the instance monitor from synchronized, and the static mDatabaseLock,
     * which also serializes calls made through other instances.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        synchronized (mDatabaseLock) {
            // Stays null if both attempts fail, so callers must handle a null database.
            SQLiteDatabase result = null;
            try {
                // First attempt; this is where onCreate, onUpgrade and onOpen run when the file
                // needs them.
                result = super.getReadableDatabase();
            } catch (Exception e) {
                DebugLog.log(e);
                // The message text decides whether the helper is closed before the retry.
                String errorstr = e.getMessage();

                DebugLog.log("Exception handle - getReadableDatabase again");
                try {
                    // A message naming DatabaseObjectNotClosedException closes the helper's open
                    // database first, so the retry starts from a fresh open; any other error is
                    // retried without closing.
                    if (errorstr.contains("DatabaseObjectNotClosedException")) {
                        super.close();
                    }
                    // Exactly one retry; there is no loop.
                    result = super.getReadableDatabase();
                } catch (Exception ex) {
                    DebugLog.log(ex);
                    // A second failure is logged and reported as null instead of being thrown.
                    result = null;
                }
            }
            // Holds the database from the first or second attempt, or null.
            return result;
        }
    }

    /**
     * Mirrors getReadableDatabase for the writable variant: the same two locks, the same
     * close-on-message rule and a single retry.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase result = null;

            try {
                // First attempt; it can trigger onCreate or onUpgrade, and the migrations then
                // write to the file.
                result = super.getWritableDatabase();
            } catch (Exception e) {
                DebugLog.log(e);
                String errorstr = e.getMessage();

                DebugLog.log("Exception handle - getWritableDatabase again");
                try {
                    // Same string test as the readable path; only this message closes the helper
                    // before retrying.
                    if (errorstr.contains("DatabaseObjectNotClosedException")) {
                        super.close();
                    }
                    // The single retry after the optional close.
                    result = super.getWritableDatabase();
                } catch (Exception ex) {
                    DebugLog.log(ex);
                    // Callers get null rather than an exception when both attempts fail.
                    result = null;
                }
            }
            return result;
        }
    }

}
