/*
 * Defines the SQLite schema for file transfer tasks and moves existing databases forward to it.
 * Each nested class holds a table's or view's name, its column names and its CREATE statement.
 * onCreate and onOpen run those statements, and onUpgrade steps older versions forward through
 * fall-through cases, using upgradeDataBaseVersion9 to rebuild transfer_table. The extra tables
 * share _id with transfer_table rows, and the two views left-join them on that key.
 */
package com.zendavel.qphoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public class FileTransferDatabase extends QphotoDatabaseHelperV2 {
    public FileTransferDatabase(Context context) {
        // Opens the file qphoto_db at schema version 11, which is the last step onUpgrade handles.
        // For a higher version the switch falls to default and changes nothing.
        super(context, "qphoto_db", null, 11);
    }

    /**
     * The caller chooses the file name, cursor factory and version, but onUpgrade only has steps
     * up to 11.
     */
    public FileTransferDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public FileTransferDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * A fresh database gets the full current layout at once, including every column that onUpgrade
     * adds by ALTER, so a new database skips all upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the two views, because both views read transfer_table and the
        // extra tables.
        db.execSQL(TransferTable.CREATE_TABLE_SQL);
        db.execSQL(UploadMediaStoreExtraTable.CREATE_TABLE_SQL);
        db.execSQL(InstantUploadExtraTable.CREATE_TABLE_SQL);
        db.execSQL(BackupToNasTable.CREATE_TABLE_SQL);
        db.execSQL(GroupTaskExtraTable.CREATE_TABLE_SQL);
        db.execSQL(GroupErrorDeletedRecordTable.CREATE_TABLE_SQL);
        db.execSQL(TransferViews.CombineList.CREATE_VIEW);
        db.execSQL(TransferViews.UploadDisplayView.CREATE_VIEW);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Every statement here is CREATE ... if not exists. On each open it recreates any missing
        // table or view and leaves existing ones, and their columns, untouched, so a new column
        // still needs an onUpgrade step.
        super.onOpen(db);
        db.execSQL(TransferTable.CREATE_TABLE_SQL);
        db.execSQL(UploadMediaStoreExtraTable.CREATE_TABLE_SQL);
        db.execSQL(InstantUploadExtraTable.CREATE_TABLE_SQL);
        db.execSQL(BackupToNasTable.CREATE_TABLE_SQL);
        db.execSQL(GroupTaskExtraTable.CREATE_TABLE_SQL);
        db.execSQL(GroupErrorDeletedRecordTable.CREATE_TABLE_SQL);
        db.execSQL(TransferViews.CombineList.CREATE_VIEW);
        db.execSQL(TransferViews.UploadDisplayView.CREATE_VIEW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch is keyed on oldVersion + 1. The cases fall through with no break until case 11,
        // so entering at case N runs every step from N through 11. An oldVersion outside 6 to 10
        // does nothing.
        switch (oldVersion + 1){
            // Entered from version 6. It adds access_code to transfer_table, and every later case
            // then runs too.
            case 7:
                db.execSQL("ALTER TABLE "+TransferTable.TABLE_NAME+" ADD COLUMN "+ TransferTable.COLUMN_ACCESS_CODE +" text;");
            case 8:
                // part_count is added only when it is absent, because ALTER TABLE ADD COLUMN fails
                // if the name already exists.
                if(!existsColumnInTable(db, WSUploadInfoTable.TABLE_NAME, WSUploadInfoTable.COLUMN_PART_COUNT)) {
                    db.execSQL("ALTER TABLE "+WSUploadInfoTable.TABLE_NAME+" ADD COLUMN "+ WSUploadInfoTable.COLUMN_PART_COUNT+" integer DEFAULT 1;");
                }
            case 9:
                // Entered from version 8. It rebuilds transfer_table and extends
                // instant_upload_extra_table.
                upgradeDataBaseVersion9(db);
            case 10:
                // A version 9 database whose transfer_table still lacks task_action gets the
                // rebuild here. A database that just ran case 9 already has task_action and skips
                // it.
                if(!existsColumnInTable(db, TransferTable.TABLE_NAME, TransferTable.COLUMN_ACTION))
                    upgradeDataBaseVersion9(db);

                // This runs on every path that enters at case 10 or earlier. The new text column
                // has no default, so existing rows read null.
                db.execSQL("ALTER TABLE "+InstantUploadExtraTable.TABLE_NAME+" ADD COLUMN "+ InstantUploadExtraTable.COLUMN_TIMELAPSE_VIDEO_SPEED+" text");
            case 11:
                // When entered from version 10, only this check runs. After case 9 or case 10 has
                // run, task_action exists and the rebuild is skipped.
                if(!existsColumnInTable(db, TransferTable.TABLE_NAME, TransferTable.COLUMN_ACTION))
                    upgradeDataBaseVersion9(db);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds transfer_table into the version 9 layout. The old table is renamed, a new one is
     * created, rows are copied, and the old table is dropped before columns are appended. It also
     * drops the websocket info table, extends instant_upload_extra_table, creates
     * intant_group_extra and recreates both views.
     */
    private void upgradeDataBaseVersion9(SQLiteDatabase db) {
        //Drop websocket info table
        db.execSQL("DROP TABLE IF EXISTS "+WSUploadInfoTable.TABLE_NAME+";");

        //Rename transfer table to temp name
        db.execSQL("ALTER TABLE "+ TransferTable.TABLE_NAME+" RENAME TO temp_table");

        //Create new transfer table without finish_time and download_img_resolution, they are appended below
        db.execSQL("CREATE TABLE "+ TransferTable.TABLE_NAME+" (\n" +
                "    _id              INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    filename         TEXT,\n" +
                "    server_id        TEXT,\n" +
                "    task_action      INTEGER DEFAULT 0,\n" +
                "    status           INTEGER DEFAULT 0,\n" +
                "    local_file_path  TEXT,\n" +
                "    remote_file_path TEXT,\n" +
                "    album_name       TEXT,\n" +
                "    file_id          TEXT,\n" +
                "    file_size        TEXT,\n" +
                "    network_policy   INTEGER DEFAULT 0,\n" +
                "    create_time      INTEGER DEFAULT 0,\n" +
                "    complete_time    INTEGER DEFAULT 0,\n" +
                "    group_id         INTEGER DEFAULT 0,\n" +
                "    access_code      TEXT\n" +
                ");");

        //move data from old table to new column
        String actionDefault = "action";
        // _id is copied as is, so rows in the extra tables keyed on the same _id still join. Every
        // copied row takes task_action from the old table's action column (actionDefault).
        // complete_time is not copied and keeps its default of 0. The old table must have every
        // selected column, action and access_code included.
        db.execSQL("INSERT INTO "+ TransferTable.TABLE_NAME+" (\n" +
                "                               "+ TransferTable.COLUMN_ID+",\n" +
                "                               "+ TransferTable.COLUMN_NAME+",\n" +
                "                               "+ TransferTable.COLUMN_SERVER_ID+",\n" +
                "                               "+ TransferTable.COLUMN_ACTION+",\n" +
                "                               "+ TransferTable.COLUMN_STATUS+",\n" +
                "                               "+ TransferTable.COLUMN_LOCAL_FILE_PATH+",\n" +
                "                               "+ TransferTable.COLUMN_REMOTE_FILE_PATH+",\n" +
                "                               "+ TransferTable.COLUMN_ALBUM+",\n" +
                "                               "+ TransferTable.COLUMN_FILE_ID+",\n" +
                "                               "+ TransferTable.COLUMN_FILE_SIZE+",\n" +
                "                               "+ TransferTable.COLUMN_NETWORK_POLICY+",\n" +
                "                               "+ TransferTable.COLUMN_CREATE_TIME+",\n" +
                "                               "+ TransferTable.COLUMN_GROUP_ID+",\n" +
                "                               "+ TransferTable.COLUMN_ACCESS_CODE+"\n" +
                "                           )\n" +
                "                           SELECT "+ TransferTable.COLUMN_ID+",\n" +
                "                                  "+ TransferTable.COLUMN_NAME+",\n" +
                "                                  "+ TransferTable.COLUMN_SERVER_ID+",\n" +
                "                                  "+actionDefault +",\n" +
                "                                  "+ TransferTable.COLUMN_STATUS+",\n" +
                "                                  "+ TransferTable.COLUMN_LOCAL_FILE_PATH+",\n" +
                "                                  "+ TransferTable.COLUMN_REMOTE_FILE_PATH+",\n" +
                "                                  "+ TransferTable.COLUMN_ALBUM+",\n" +
                "                                  "+ TransferTable.COLUMN_FILE_ID+",\n" +
                "                                  "+ TransferTable.COLUMN_FILE_SIZE+",\n" +
                "                                  "+ TransferTable.COLUMN_NETWORK_POLICY+",\n" +
                "                                  "+ TransferTable.COLUMN_CREATE_TIME+",\n" +
                "                                  "+ TransferTable.COLUMN_GROUP_ID+",\n" +
                "                                  "+ TransferTable.COLUMN_ACCESS_CODE+"\n" +
                "                             FROM temp_table;");

        //drop old table
        db.execSQL("DROP TABLE temp_table;");

        //append new field in transfer_table
        db.execSQL("ALTER TABLE "+ TransferTable.TABLE_NAME+" ADD COLUMN "+ TransferTable.COLUMN_FINISH_TIME + " integer DEFAULT 0;");
        // finish_time above and this column are appended after the copy, so every migrated row
        // reads 0 and null for them. On a rebuilt table they are the last two columns.
        db.execSQL("ALTER TABLE "+ TransferTable.TABLE_NAME+" ADD COLUMN "+ TransferTable.COLUMN_DOWNLOAD_IMAGE_RESOLUTION + " text;");

        //append new field in instant_upload_extra_table
        db.execSQL("ALTER TABLE "+ InstantUploadExtraTable.TABLE_NAME+" ADD COLUMN "+ InstantUploadExtraTable.COLUMN_INTERVAL + " integer DEFAULT 0;");
        // ADD COLUMN fails on an existing name, so these four ALTERs need
        // instant_upload_extra_table to lack these columns. onUpgrade only repeats this method
        // when task_action is missing from transfer_table.
        db.execSQL("ALTER TABLE "+ InstantUploadExtraTable.TABLE_NAME+" ADD COLUMN "+ InstantUploadExtraTable.COLUMN_DURATION+ " integer DEFAULT 0;");
        db.execSQL("ALTER TABLE "+ InstantUploadExtraTable.TABLE_NAME+" ADD COLUMN "+ InstantUploadExtraTable.COLUMN_RESOLUTION+ " TEXT;");
        // The default of 1 matches CREATE_TABLE_SQL, so existing rows read 1 just as new ones do.
        db.execSQL("ALTER TABLE "+ InstantUploadExtraTable.TABLE_NAME+" ADD COLUMN "+ InstantUploadExtraTable.COLUMN_SHOW_HIDDEN_SOURCE+ " integer DEFAULT 1;");

        //new table intant_group_extra
        db.execSQL(GroupTaskExtraTable.CREATE_TABLE_SQL);

        //modify list_all_data_view
        db.execSQL("DROP VIEW IF EXISTS "+TransferViews.CombineList.VIEW_NAME);
        // Each view is dropped before it is recreated, because CREATE VIEW if not exists would
        // keep an old definition in place.
        db.execSQL(TransferViews.CombineList.CREATE_VIEW);
        db.execSQL("DROP VIEW IF EXISTS "+TransferViews.UploadDisplayView.VIEW_NAME);
        db.execSQL(TransferViews.UploadDisplayView.CREATE_VIEW);
    }

    /**
     * Layout of transfer_table, with one row per transfer task. Its _id is the key that the extra
     * tables and both views join on.
     */
    public static class TransferTable {

        public static final String TABLE_NAME = "transfer_table";

        /**
         * _id is INTEGER primary key AUTOINCREMENT, so SQLite never hands a deleted row's id to a
         * new row.
         */
        public static final String COLUMN_ID = "_id";

        public static final String COLUMN_NAME="filename";
        public static final String COLUMN_SERVER_ID="server_id";

        public static final String COLUMN_STATUS="status";
        public static final String COLUMN_LOCAL_FILE_PATH = "local_file_path";
        public static final String COLUMN_REMOTE_FILE_PATH = "remote_file_path";
        public static final String COLUMN_ALBUM = "album_name";
        public static final String COLUMN_FILE_ID = "file_id";
        /**
         * file_size is stored as text, not as an integer.
         */
        public static final String COLUMN_FILE_SIZE = "file_size";

        public static final String COLUMN_NETWORK_POLICY = "network_policy";

        public static final String COLUMN_CREATE_TIME = "create_time";

        public static final String COLUMN_GROUP_ID = "group_id";

        public static final String COLUMN_ACCESS_CODE = "access_code";

        public static final String COLUMN_FINISH_TIME= "finish_time";

        /**
         * The column is stored as task_action. The version 9 rebuild fills it from an older column
         * named action.
         */
        public static final String COLUMN_ACTION = "task_action";

        public static final String COLUMN_DOWNLOAD_IMAGE_RESOLUTION = "download_img_resolution";

        /**
         * onCreate and onOpen use this full current layout. Its column order differs from a
         * rebuilt table, where finish_time and download_img_resolution come last, so column
         * positions differ between fresh and upgraded databases.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+ TABLE_NAME +" (_id INTEGER primary key AUTOINCREMENT"+
                ", "+COLUMN_NAME+" text"+
                ", "+COLUMN_SERVER_ID+" text"+
                ", "+COLUMN_ACTION+" integer DEFAULT 0"+
                ", "+COLUMN_STATUS+" integer DEFAULT 0"+
                ", "+COLUMN_LOCAL_FILE_PATH+" text"+
                ", "+COLUMN_REMOTE_FILE_PATH+" text"+
                ", "+COLUMN_ALBUM+" text"+
                ", "+COLUMN_FILE_ID+" text"+
                ", "+COLUMN_FILE_SIZE+" text"+
                ", "+COLUMN_NETWORK_POLICY+" integer DEFAULT 0"+
                ", "+COLUMN_CREATE_TIME+" integer DEFAULT 0"+
                ", "+COLUMN_FINISH_TIME+" integer DEFAULT 0"+
                ", "+COLUMN_GROUP_ID+" integer DEFAULT 0"+
                ", "+COLUMN_ACCESS_CODE+" text"+
                ", "+COLUMN_DOWNLOAD_IMAGE_RESOLUTION+" text"+
                ");";

        public static final String CREATE_TIME_INDEX = "CREATE INDEX if not exists create_time_idx ON "+TABLE_NAME+"("+COLUMN_CREATE_TIME+" DSC);"; //FIXME maybe UNIQUE is better

        public static final String CREATE_GROUP_INDEX = "CREATE INDEX if not exists create_groud_id_idx ON "+TABLE_NAME+"("+COLUMN_GROUP_ID+" DSC);";
    }

    /**
     * Holds an optional extra row for a task. Its _id has no AUTOINCREMENT and must equal the
     * transfer_table _id it extends for the views to join it.
     */
    public static class UploadMediaStoreExtraTable {

        public static final String TABLE_NAME = "upload_media_store_extra_table";

        public static final String COLUMN_ID = "_id";
        /**
         * bucket_id is the only data column and is stored as text.
         */
        public static final String COLUMN_BUCKET_ID="bucket_id";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLE_NAME+" (_id INTEGER primary key"+
                ", "+COLUMN_BUCKET_ID+" text"+
                " );";
    }

    /**
     * Holds an optional per-task row keyed on the transfer_table _id, in the same way as
     * UploadMediaStoreExtraTable. Both views join it.
     */
    public static class InstantUploadExtraTable {

        public static final String TABLE_NAME = "instant_upload_extra_table";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_AUTH_TOKEN = "auth_token";
        public static final String COLUMN_UPLOAD_TOKEN = "upload_token";
        public static final String COLUMN_PARTITION_INDEX = "partition_index";
        /**
         * partition_index and is_endofsequence both default to 0.
         */
        public static final String COLUMN_IS_ENDOFSEQUENCE = "is_endofsequence";
        public static final String COLUMN_INTERVAL = "frame_interval";
        public static final String COLUMN_DURATION = "duration_ms";
        public static final String COLUMN_RESOLUTION = "resolution_string";
        public static final String COLUMN_SHOW_HIDDEN_SOURCE = "show_hidden_source";
        public static final String COLUMN_TIMELAPSE_VIDEO_SPEED = "timelapse_video_speed";

        /**
         * This includes every column that the upgrade steps add, so fresh and upgraded databases
         * hold the same column set, possibly in a different order.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLE_NAME+" (_id INTEGER primary key"+
                ", "+COLUMN_AUTH_TOKEN+" text"+
                ", "+COLUMN_UPLOAD_TOKEN+" text"+
                ", "+COLUMN_PARTITION_INDEX+" integer DEFAULT 0"+
                ", "+COLUMN_IS_ENDOFSEQUENCE+" integer DEFAULT 0"+
                ", "+COLUMN_INTERVAL+" integer DEFAULT 0"+
                ", "+COLUMN_DURATION+" integer DEFAULT 0"+
                ", "+COLUMN_RESOLUTION+" text"+
                ", "+COLUMN_SHOW_HIDDEN_SOURCE+" integer DEFAULT 1"+
                ","+COLUMN_TIMELAPSE_VIDEO_SPEED+" text"+
                ");";
    }

    /**
     * upgradeDataBaseVersion9 drops this table, and onCreate and onOpen do not create it.
     */
    public static class WSUploadInfoTable {
        public static final String TABLE_NAME = "instant_upload_ws_upload_info_table";

        /**
         * The key column here is named id, not _id as in the other tables.
         */
        public static final String COLUMN_ID = "id";

        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_SERVER_ID = "server_id";
        public static final String COLUMN_AUTH_TOKEN = "auth_token";
        public static final String COLUMN_UPLOAD_TOKEN = "upload_token";
        /**
         * The column named status holds the finish flag.
         */
        public static final String COLUMN_IS_FINISH = "status";
        public static final String COLUMN_PART_COUNT = "part_count";
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLE_NAME+" (" +
                COLUMN_ID+" INTEGER primary key AUTOINCREMENT"+
                ","+COLUMN_GROUP_ID+" INTEGER"+
                ", "+COLUMN_SERVER_ID+" text"+
                ", "+COLUMN_AUTH_TOKEN+" text"+
                ", "+COLUMN_UPLOAD_TOKEN+" text"+
                ", "+COLUMN_IS_FINISH+" integer DEFAULT 0"+
                ", "+COLUMN_PART_COUNT+" integer DEFAULT 1"+
                " );";

        /**
         * Maps one WSUploadInfo to a row and leaves id out, so the AUTOINCREMENT key assigns it on
         * insert. For example, finish true is stored as 1 and false as 0.
         */
        public static ContentValues getContentValueByWSInfo(WSUploadInfo wsUploadInfo) {
            ContentValues tempValue = new ContentValues();
            tempValue.put(COLUMN_GROUP_ID, wsUploadInfo.groupId);
            tempValue.put(COLUMN_SERVER_ID, wsUploadInfo.serverId);

            tempValue.put(COLUMN_AUTH_TOKEN, wsUploadInfo.authToken);
            tempValue.put(COLUMN_UPLOAD_TOKEN, wsUploadInfo.uploadToken);
            tempValue.put(COLUMN_IS_FINISH, (wsUploadInfo.finish) ? 1:0);

            tempValue.put(COLUMN_PART_COUNT, wsUploadInfo.partCount);

            return tempValue;
        }
    }

    /**
     * Layout of backupToNastable. It has its own AUTOINCREMENT _id, and neither view joins it.
     */
    public static final class BackupToNasTable {
        public static final String TABLENAME = "backupToNastable";
        public static final String COLUMNNAME_ID = "_id";
        public static final String COLUMNNAME_SERVER_ID = "server_id";
        public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";

        public static final String COLUMNNAME_FROM_PATH = "from_path";
        public static final String COLUMNNAME_TO_PATH = "to_path";

        /**
         * Status and action are text columns here, whereas transfer_table stores them as integers.
         */
        public static final String COLUMNNAME_TASK_STATUS = "task_status";
        public static final String COLUMNNAME_TASK_ACTION = "task_action";
        public static final String COLUMNNAME_CONTENT_TYPE = "content_type";

        /**
         * Columns declared DATETIME get numeric affinity in SQLite. The stored format is whatever
         * the writer inserts.
         */
        public static final String COLUMNNAME_INSERT_TIME="insert_time";
        public static final String COLUMNNAME_MODIFY_TIME="modify_time";
        public static final String COLUMNNAME_COMPLETE_TIME="complete_time";

        public static final String COLUMNNAME_ALBUM_ID= "album_id";
        public static final String COLUMNNAME_ALBUM_NAME= "album_name";
        public static final String COLUMNNAME_FILE_ID="file_id";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME+" ("+
                COLUMNNAME_ID+" INTEGER primary key autoincrement"+
                ", "+COLUMNNAME_SERVER_ID+" text"+
                ", "+COLUMNNAME_FILE_TOTAL_SIZE+" text"+
                ", "+COLUMNNAME_SOURCE_FILE_NAME+" text"+
                ", "+COLUMNNAME_DESTINATION_FILE_NAME+" text"+
                ", "+COLUMNNAME_FROM_PATH+" text"+
                ", "+COLUMNNAME_TO_PATH+" text"+
                ", "+COLUMNNAME_TASK_STATUS+" text"+
                ", "+COLUMNNAME_TASK_ACTION+" text"+
                ", "+COLUMNNAME_CONTENT_TYPE+" text" +
                ", "+COLUMNNAME_INSERT_TIME+" DATETIME"+
                ", "+COLUMNNAME_MODIFY_TIME+" DATETIME" +
                ", "+COLUMNNAME_COMPLETE_TIME+" DATETIME" +
                ", "+COLUMNNAME_ALBUM_ID+" text" +
                ", "+COLUMNNAME_ALBUM_NAME+" text" +
                ", "+COLUMNNAME_FILE_ID+" text" +
                " );";
    }

    /**
     * Holds a per-group extra row keyed on a transfer_table _id. CombineList selects its columns,
     * and upgradeDataBaseVersion9 creates it for upgraded databases.
     */
    public static final class GroupTaskExtraTable {
        public static final String TABLE_NAME = "intant_group_extra";

        public static final String COLUMN_ID = "_id";
        /**
         * The token columns are group_auth_token and group_upload_token, which differ from the
         * auth_token and upload_token of instant_upload_extra_table that CombineList selects
         * alongside them.
         */
        public static final String COLUMN_AUTH_TOKEN = "group_auth_token";
        public static final String COLUMN_UPLOAD_TOKEN = "group_upload_token";
        public static final String COLUMN_UPLOAD_PART = "upload_part";
        public static final String COLUMN_CHILD_PART_MIN_INDEX = "child_part_min_index";
        /**
         * Both child part indexes default to 0, and upload_part defaults to 1.
         */
        public static final String COLUMN_CHILD_PART_MAX_INDEX = "child_part_max_index";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLE_NAME+" (_id INTEGER primary key"+
                ", "+COLUMN_AUTH_TOKEN+" text"+
                ", "+COLUMN_UPLOAD_TOKEN+" text"+
                ", "+COLUMN_UPLOAD_PART+" integer DEFAULT 1"+
                ", "+COLUMN_CHILD_PART_MIN_INDEX+" integer DEFAULT 0"+
                ", "+COLUMN_CHILD_PART_MAX_INDEX+" integer DEFAULT 0"+
                " );";
    }

    /**
     * Holds at most one row per group id. An INTEGER primary key makes group_id the rowid, so
     * inserting the same id twice conflicts.
     */
    public static final class GroupErrorDeletedRecordTable {
        public static final String TABLE_NAME = "group_task_error_record";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLE_NAME+" ("
                +COLUMN_GROUP_ID+" INTEGER primary key"+
                " );";
    }

    public static class TransferViews{

        public static class CombineList {
            public static final String VIEW_NAME = "list_all_data_view";
            /**
             * Every transfer_table row appears exactly once. Each join is LEFT OUTER on a primary
             * key, so an extra table adds at most one match, and it adds nulls when no row shares
             * the _id.
             */
            public static final String CREATE_VIEW = "CREATE VIEW if not exists "+VIEW_NAME+" AS SELECT "+
                    TransferTable.TABLE_NAME+".* "+
                    ", "+InstantUploadExtraTable.TABLE_NAME+".* "+
                    ", "+UploadMediaStoreExtraTable.TABLE_NAME + ".* "+
                    ",intant_group_extra.* "+
                    "FROM "+TransferTable.TABLE_NAME+
                    " LEFT OUTER JOIN "+ UploadMediaStoreExtraTable.TABLE_NAME+" ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+UploadMediaStoreExtraTable.TABLE_NAME+"."+ UploadMediaStoreExtraTable.COLUMN_ID+
                    " LEFT OUTER JOIN "+InstantUploadExtraTable.TABLE_NAME+" ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+ InstantUploadExtraTable.TABLE_NAME+"."+InstantUploadExtraTable.COLUMN_ID+
                    " LEFT OUTER JOIN intant_group_extra ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+GroupTaskExtraTable.TABLE_NAME+"."+GroupTaskExtraTable.COLUMN_ID;
        }

        //for upload transfer list display
        public static class UploadDisplayView {
            public static final String VIEW_NAME = "list_all_upload_display_task_view";
            /**
             * Matches rows whose task_action is not 4, 7 or 8. CREATE_VIEW adds this condition to
             * the ON clause of its last join.
             */
            public static final String EXCLUDE_CONDITION = TransferTable.TABLE_NAME+".'"+ TransferTable.COLUMN_ACTION +"' NOT IN(4,7,8)";

            /**
             * Unlike CombineList, this view selects no intant_group_extra columns. That table
             * appears only in the last join, together with EXCLUDE_CONDITION.
             */
            public static final String CREATE_VIEW = "CREATE VIEW if not exists "+VIEW_NAME+" AS SELECT "+
                    TransferTable.TABLE_NAME+".* "+
                    ", "+InstantUploadExtraTable.TABLE_NAME+".* "+
                    ", "+UploadMediaStoreExtraTable.TABLE_NAME + ".* "+
                    "FROM "+TransferTable.TABLE_NAME+
                    " LEFT OUTER JOIN "+ UploadMediaStoreExtraTable.TABLE_NAME+" ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+UploadMediaStoreExtraTable.TABLE_NAME+"."+ UploadMediaStoreExtraTable.COLUMN_ID+
                    " LEFT OUTER JOIN "+InstantUploadExtraTable.TABLE_NAME+" ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+ InstantUploadExtraTable.TABLE_NAME+"."+InstantUploadExtraTable.COLUMN_ID +
                    " LEFT OUTER JOIN intant_group_extra ON "+TransferTable.TABLE_NAME+"."+TransferTable.COLUMN_ID+"="+GroupTaskExtraTable.TABLE_NAME+"."+GroupTaskExtraTable.COLUMN_ID+
                    " AND " +EXCLUDE_CONDITION;
        }
    }
}
