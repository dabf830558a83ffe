/*
 * Persists file transfer tasks and NAS backup records in an SQLite database reached through one
 * lazily created shared instance. Each task is one row in transfer_table, and some action codes
 * also add one row in an extra table keyed by the same _id. Reads go through list_all_data_view,
 * and resolveTask turns each row back into the matching task subclass. Queries, counts and deletes
 * are filtered by WHERE strings that getSelectString builds from action codes, status codes and a
 * group id. Each operation brackets its work with useDB and markUsed so tryClose can tell whether
 * the database is still in use, and both nested classes share that bracket.
 */
package com.zendavel.qphoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qphoto.service.transfer_v2.componet.InstantGroupTask;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.LocalAlbumUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoDownloadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BackUpToNas and InstantTableGroup are inner classes, so their methods call this instance's useDB
 * and markUsed and share its open counter; callers reach them through backUpToNas and
 * instantUpload.
 */
public class FileTransferDB {
    private static FileTransferDB instance = null;
    private FileTransferDatabase mDataBaseHelper;
    private BackUpToNas mBackUpToNasTable;
    private InstantTableGroup mInstantTableGroup;
    private Context mContext;
    /**
     * Number of operations currently between useDB and markUsed; the methods here decrement it
     * before they return, including on early returns for empty results.
     */
    private AtomicInteger mOpenCounter;
    /**
     * Sentinel meaning "do not filter by group"; because of it a real group id of -1 can never be
     * used as a filter in getSelectString.
     */
    private static final int IGNORE_GROUP_ID = -1;
    private static final int NORMAL_GROUP = 0;

    private FileTransferDB(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold on to
        // whatever context the first caller passed.
        mContext = context.getApplicationContext();
        mDataBaseHelper = new FileTransferDatabase(mContext);
        mBackUpToNasTable = new BackUpToNas();
        mInstantTableGroup = new InstantTableGroup();
        mOpenCounter = new AtomicInteger(0);
    }

    /**
     * The context is used only on the first call, which creates the instance; later calls return
     * that same instance and ignore the argument.
     */
    public static FileTransferDB getInstance(Context context) {
        if (instance == null) {
            instance = new FileTransferDB(context);
        }
        return instance;
    }

    /**
     * Pairs with markUsed: each call raises the in-use count by one before handing out the
     * writable database, and the caller must call markUsed once when done, or tryClose without
     * force will never close it.
     */
    public SQLiteDatabase useDB() {
        mOpenCounter.incrementAndGet();
        return mDataBaseHelper.getWritableDatabase();
    }

    public void markUsed() {
        mOpenCounter.decrementAndGet();
    }

    public void tryClose() {
        tryClose(false);
    }

    /**
     * With force false the helper is closed only when the counter is zero or below; with force
     * true it is closed however many callers still hold the database.
     */
    public void tryClose(boolean force) {
        if (mOpenCounter.get() > 0 && !force) {
            return;
        } else {
            mDataBaseHelper.close();
        }
    }

    public BackUpToNas backUpToNas() {
        return mBackUpToNasTable;
    }

    public InstantTableGroup instantUpload() {
        return mInstantTableGroup;
    }

    /**
     * Writes the common columns to transfer_table and returns the new row id, or -1 if that insert
     * fails. The new id also becomes the _id of any extra row chosen by the action code, so
     * resolveTask can later read both halves as one row of list_all_data_view.
     */
    public long insert(TransferTask task) {
        SQLiteDatabase db = useDB();
        ContentValues cv = new ContentValues();
        cv.put("server_id", task.getServerID());
        cv.put("filename", task.getName());
        cv.put("task_action", task.getAction());
        cv.put("status", task.getStatus());
        cv.put("local_file_path", task.getLocalFilePath());
        cv.put("remote_file_path", task.getRemoteFilePath());
        cv.put("album_name", task.getAlbumId());
        cv.put("file_id", task.getFileId());
        cv.put("file_size", task.getFileSize());
        cv.put("network_policy", task.getNetworkPolicy());
        cv.put("create_time", task.getCreateTime());
        cv.put("group_id", task.getGroupId());
        cv.put("access_code", task.getAccessCode());
        // Only a PhotoDownloadTask fills the resolution column; for action 2, a null value there
        // later makes resolveTask rebuild a plain TransferTask.
        if (task instanceof PhotoDownloadTask) {
            cv.put("download_img_resolution", ((PhotoDownloadTask) task).getImgDLResolution());
        }
        long id = db.insert("transfer_table", null, cv);
        // Returning here writes no extra row for a main row that does not exist, and releases the
        // counter because the markUsed at the end is skipped.
        if (id == -1) {
            markUsed();
            return id;
        }

        switch (task.getAction()) {
            // Action 6 stores the bucket id and then falls into the group case, so a task that is
            // both a LocalAlbumUploadTask and an InstantGroupTask gets rows in both extra tables;
            // for any other action 6 task the instanceof check there is false and nothing more is
            // written.
            case 6:
                if (task instanceof LocalAlbumUploadTask) {
                    LocalAlbumUploadTask luTask = (LocalAlbumUploadTask) task;
                    ContentValues luCv = new ContentValues();
                    luCv.put("_id", id);
                    luCv.put("bucket_id", luTask.getBucketId());
                    db.insert("upload_media_store_extra_table", null, luCv);
                }
                // falls through to the group check
            case 1024:
            case 1025:
            case 1026:
                // The extra row is written only when the object's type matches; a task with action
                // 1024, 1025 or 1026 that is not an InstantGroupTask gets no extra row.
                if (task instanceof InstantGroupTask) {
                    InstantGroupTask insTask = (InstantGroupTask) task;
                    ContentValues groupCv = new ContentValues();
                    groupCv.put("_id", id);
                    groupCv.put("group_auth_token", insTask.getAuthToken());
                    groupCv.put("group_upload_token", insTask.getUploadToken());
                    groupCv.put("upload_part", insTask.getUploadPart());
                    groupCv.put("child_part_min_index", insTask.getChildPartMin());
                    groupCv.put("child_part_max_index", insTask.getChildPartMax());
                    db.insert("intant_group_extra", null, groupCv);
                }
                break;
            // Codes 4 and 7 to 10 share the per-file upload extra table; its boolean fields are
            // stored as 1 or 0.
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
                if (task instanceof InstantUploadTask) {
                    InstantUploadTask uploadTask = (InstantUploadTask) task;
                    ContentValues insCv = new ContentValues();
                    insCv.put("_id", id);
                    boolean IS_EOS = uploadTask.isEndOfSequence();
                    insCv.put("is_endofsequence", IS_EOS ? 1 : 0);
                    insCv.put("partition_index", uploadTask.getPartitionIndex());
                    insCv.put("auth_token", uploadTask.getAuthToken());
                    insCv.put("upload_token", uploadTask.getUploadToken());
                    insCv.put("frame_interval", uploadTask.getInterval());
                    insCv.put("duration_ms", uploadTask.getDuration());
                    insCv.put("resolution_string", uploadTask.getResolution());
                    insCv.put("show_hidden_source", uploadTask.isShowHiddenResource() ? 1 : 0);
                    insCv.put("timelapse_video_speed", uploadTask.getVideoSpeed());
                    db.insert("instant_upload_extra_table", null, insCv);
                }
                break;
        }

        markUsed();
        return id;
    }

    /**
     * Rebuilds a task from the current cursor row. The row should come from list_all_data_view,
     * because the method also reads columns that insert puts in the extra tables. The action code
     * picks the subclass in the same groups insert uses, and any action not listed gives a plain
     * TransferTask with only the common fields.
     */
    private TransferTask resolveTask(Cursor c) {
        int id = c.getInt(c.getColumnIndex("_id"));
        String filename = c.getString(c.getColumnIndex("filename"));
        String serverID = c.getString(c.getColumnIndex("server_id"));
        int action = c.getInt(c.getColumnIndex("task_action"));
        int status = c.getInt(c.getColumnIndex("status"));
        String localFilePath = c.getString(c.getColumnIndex("local_file_path"));
        String remoteFilePath = c.getString(c.getColumnIndex("remote_file_path"));
        String albumId = c.getString(c.getColumnIndex("album_name"));
        String fileId = c.getString(c.getColumnIndex("file_id"));
        long ziseSize = c.getLong(c.getColumnIndex("file_size"));
        int networkPolicy = c.getInt(c.getColumnIndex("network_policy"));
        long createTime = c.getLong(c.getColumnIndex("create_time"));
        long finishTime = c.getLong(c.getColumnIndex("finish_time"));
        int group_id = c.getInt(c.getColumnIndex("group_id"));
        String access_code = c.getString(c.getColumnIndex("access_code"));
        switch (action) {
            case 1024:
            case 1025:
            case 1026:
                String groupAuthToken = c.getString(c.getColumnIndex("group_auth_token"));
                String groupUploadToken = c.getString(c.getColumnIndex("group_upload_token"));
                int partIndex = c.getInt(c.getColumnIndex("upload_part"));
                int childMin = c.getInt(c.getColumnIndex("child_part_min_index"));
                int childMax = c.getInt(c.getColumnIndex("child_part_max_index"));
                return new InstantGroupTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                        group_id, access_code, groupAuthToken, groupUploadToken, partIndex, childMin, childMax);
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
                String auth_token = c.getString(c.getColumnIndex("auth_token"));
                String upload_token = c.getString(c.getColumnIndex("upload_token"));
                int partition_index = c.getInt(c.getColumnIndex("partition_index"));
                // is_endofsequence counts as true for any nonzero value, while show_hidden_source
                // below counts only exactly 1 as true; insert writes only 0 or 1 to both, so they
                // agree on rows it created.
                int is_endofsequence = c.getInt(c.getColumnIndex("is_endofsequence"));
                long frame_interval = c.getInt(c.getColumnIndex("frame_interval"));
                long duration_ms = c.getInt(c.getColumnIndex("duration_ms"));
                String resolution_string = c.getString(c.getColumnIndex("resolution_string"));
                int show_hidden_resource = c.getInt(c.getColumnIndex("show_hidden_source"));
                boolean isshow_hidden_resource = show_hidden_resource == 1;
                String video_speed = c.getString(c.getColumnIndex("timelapse_video_speed"));
                return new InstantUploadTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                        group_id, access_code, auth_token, upload_token, partition_index, is_endofsequence != 0, frame_interval, duration_ms, resolution_string, isshow_hidden_resource, video_speed);
            case 6:
                String bucketId = c.getString(c.getColumnIndex("bucket_id"));
                return new LocalAlbumUploadTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                        group_id, access_code, bucketId);
            // Action 2 maps to PhotoDownloadTask only when a resolution was stored; a row with
            // action 2 and a null download_img_resolution comes back as a plain TransferTask.
            case 2:
                String imgDLResolution = c.getString(c.getColumnIndex("download_img_resolution"));
                if (imgDLResolution != null) {
                    return new PhotoDownloadTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                            group_id, access_code, imgDLResolution);
                } else {
                    return new TransferTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                            group_id, access_code);
                }
            default:
                return new TransferTask(id, filename, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, ziseSize, networkPolicy, createTime, finishTime,
                        group_id, access_code);
        }
    }

    /**
     * Returns every row of the view as tasks; an empty view gives an empty list, and an exception
     * while reading is printed and the tasks read so far are returned. The finally block closes
     * the cursor on every path, including the early return.
     */
    public ArrayList<TransferTask> queryAll() {
        SQLiteDatabase db = useDB();
        ArrayList<TransferTask> resultList = new ArrayList<TransferTask>();
        Cursor c = null;
        try {
            c = db.query("list_all_data_view", null, null, null, null, null, null);
            if (c != null) {
                if (c.getCount() == 0) {
                    markUsed();
                    return resultList;
                }
                c.moveToFirst();
                // isAfterLast turns true once moveToNext steps past the last row, so each row is
                // resolved exactly once.
                while (c.isAfterLast() == false) {
                    TransferTask task = resolveTask(c);
                    resultList.add(task);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        markUsed();
        return resultList;
    }

    public ArrayList<TransferTask> queryList(int[] actions, int[] statusCodes, boolean withNOT, String orderBy) {
        return queryList(actions, statusCodes, withNOT, IGNORE_GROUP_ID, orderBy);
    }

    /**
     * Filters with getSelectString and passes orderBy straight into ORDER BY, so a null orderBy
     * leaves the row order to SQLite. When every filter is absent the selection string is empty
     * and all rows are returned.
     */
    public ArrayList<TransferTask> queryList(int[] actions, int[] statusCodes, boolean withNOT, int groupId, String orderBy) {
        SQLiteDatabase db = useDB();
        ArrayList<TransferTask> resultList = new ArrayList<TransferTask>();
        String selectTaskWhere = getSelectString(actions, statusCodes, withNOT, groupId);
        Cursor c = null;
        try {
            c = db.query("list_all_data_view", null, selectTaskWhere, null, null, null, orderBy);
            if (c != null) {
                if (c.getCount() == 0) {
                    markUsed();
                    return resultList;
                }
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    TransferTask task = resolveTask(c);
                    resultList.add(task);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        markUsed();
        return resultList;
    }

    /**
     * statusCodes is null here, so there is no status filter and the withNOT value has no effect.
     */
    public ArrayList<TransferTask> queryList(int[] actions, String orderBy) {
        return queryList(actions, null, false, IGNORE_GROUP_ID, orderBy);
    }

    public ArrayList<TransferTask> queryList(int[] actions, int groupId, String orderBy) {
        return queryList(actions, null, false, groupId, orderBy);
    }

    public TransferTask queryTask(int[] actions, int[] statusCodes, boolean withNOT, String orderBy) {
        return queryTask(actions, statusCodes, withNOT, IGNORE_GROUP_ID, orderBy);
    }

    /**
     * The limit "1" keeps only the first row in orderBy order, so with orderBy "create_time ASC"
     * this yields the oldest matching task; the result is null when nothing matches or reading
     * fails.
     */
    public TransferTask queryTask(int[] actions, int[] statusCodes, boolean withNOT, int groupId, String orderBy) {
        SQLiteDatabase db = useDB();
        String whereString = getSelectString(actions, statusCodes, withNOT, groupId);
        TransferTask task = null;
        Cursor c = null;
        try {
            c = db.query("list_all_data_view", null, whereString, null, null, null, orderBy, "1");
            if (c != null) {
                if (c.getCount() == 0) {
                    markUsed();
                    return null;
                }
                c.moveToFirst();
                task = resolveTask(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        markUsed();
        return task;
    }

    /**
     * Looks up one task by its row id in the view; null when no row has that id or the query
     * throws.
     */
    public TransferTask queryTask(long id) {
        SQLiteDatabase db = useDB();
        String idWhere = String.format("%s = %d", "_id", id);
        TransferTask task = null;
        Cursor c = null;
        try {
            c = db.query("list_all_data_view", null, idWhere, null, null, null, null, "1");
            if (c != null) {
                if (c.getCount() == 0) {
                    markUsed();
                    return null;
                }
                c.moveToFirst();
                task = resolveTask(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        markUsed();
        return task;
    }

    public long getCount(int[] actions, int[] statusCodes, boolean withNOT) {
        return getCount(actions, statusCodes, withNOT, IGNORE_GROUP_ID);
    }

    /**
     * Counts rows of transfer_table itself, not the view; an empty selection counts every row, and
     * -1 means the count query threw.
     */
    public long getCount(int[] actions, int[] statusCodes, boolean withNOT, int groupId) {
        String selectTaskWhere = getSelectString(actions, statusCodes, withNOT, groupId);
        SQLiteDatabase db = useDB();
        long count = -1;
        try {
            count = DatabaseUtils.queryNumEntries(db, "transfer_table", selectTaskWhere);
        } catch (Exception e) {
            e.printStackTrace();
        }
        markUsed();
        return count;
    }

    /**
     * Counts on list_all_data_view, so whereString may use columns of the extra tables. It is
     * ANDed after the generated filters, or used alone when there are none: groupId 5 with no
     * actions or statuses and whereString "x" gives "group_id IN(5) AND x ". Returns -1 on
     * exception.
     */
    public long getCount(int[] actions, int[] statusCodes, boolean withNOT, int groupId, String whereString) {
        String selectString = getSelectString(actions, statusCodes, withNOT, groupId);
        String whereStirng = selectString.isEmpty() ? whereString : String.format("%s AND %s ", selectString, whereString);
        SQLiteDatabase db = useDB();
        long count = -1;
        try {
            count = DatabaseUtils.queryNumEntries(db, "list_all_data_view", whereStirng);
        } catch (Exception e) {
            e.printStackTrace();
        }
        markUsed();
        return count;
    }

    /**
     * Builds up to three conditions joined by AND, in the order action, status, group. A null
     * array or IGNORE_GROUP_ID skips that filter, and with all three absent the result is an empty
     * string, which the query and count methods treat as no filter. Actions always pass true as
     * DBStringHelper's flag, while statuses pass withNOT through.
     */
    public String getSelectString(int[] actions, int[] statusCodes, boolean withNOT, int groupId) {
        String actionString = null;
        if (actions != null) {
            actionString = DBStringHelper.getInSelectString(actions, true);
        }
        String groupIDString = null;
        if (groupId != IGNORE_GROUP_ID) {
            // With groupId 7 this gives "IN(7)", so with no actions or statuses the whole result
            // is "group_id IN(7)".
            groupIDString = String.format("IN(%d)", groupId);
        }
        String statusString = null;
        if (statusCodes != null) {
            statusString = DBStringHelper.getInSelectString(statusCodes, withNOT);
        }
        StringBuilder whereString = new StringBuilder();
        int whereConActionCnt = 0;
        if (actionString != null) {
            whereConActionCnt++;
            whereString.append(String.format("%s %s", "task_action", actionString));
        }
        if (statusString != null) {
            // The counter records how many conditions are already written, so " AND " is placed
            // only between conditions and never at the start.
            if (whereConActionCnt > 0) {
                whereString.append(" AND ");
            }
            whereConActionCnt++;
            whereString.append(String.format("%s %s", "status", statusString));
        }
        if (groupIDString != null) {
            if (whereConActionCnt > 0) {
                whereString.append(" AND ");
            }
            whereString.append(String.format("%s %s", "group_id", groupIDString));
        }
        return whereString.toString();
    }

    /**
     * Removes the main row and any extra rows sharing its _id; a table without a matching row is
     * simply left unchanged.
     */
    public void delete(long id) {
        SQLiteDatabase db = useDB();
        String whereString = String.format("%s = %d", "_id", id);
        db.delete("transfer_table", whereString, null);
        db.delete("instant_upload_extra_table", whereString, null);
        db.delete("intant_group_extra", whereString, null);
        db.delete("upload_media_store_extra_table", whereString, null);
        markUsed();
    }

    /**
     * Same as the single-id delete for a set of ids, using one in-list condition on all four
     * tables.
     */
    public void delete(long[] ids) {
        SQLiteDatabase db = useDB();
        String inString = DBStringHelper.getInSelectString(ids, true);
        String whereString = "_id " + inString;
        db.delete("transfer_table", whereString, null);
        db.delete("instant_upload_extra_table", whereString, null);
        db.delete("intant_group_extra", whereString, null);
        db.delete("upload_media_store_extra_table", whereString, null);
        markUsed();
    }

    public void deleteTasks(int[] action, int[] status, boolean withNOT) {
        deleteTasks(getSelectString(action, status, withNOT, IGNORE_GROUP_ID));
    }

    /**
     * Deletes the ids selected from list_all_data_view, so selectTaskString may use any column of
     * the view. It must be a non-empty condition, because it is placed directly after where in the
     * subquery.
     */
    public void deleteTasks(String selectTaskString) {
        SQLiteDatabase db = useDB();
        // For "group_id = 3" this becomes "_id in( select _id from list_all_data_view where
        // group_id = 3)".
        String fromView = "_id in( " + "select " + "_id" + " from " + "list_all_data_view" + " where " + selectTaskString + ")";
        db.delete("transfer_table", fromView, null);
        db.delete("instant_upload_extra_table", fromView, null);
        db.delete("intant_group_extra", fromView, null);
        db.delete("upload_media_store_extra_table", fromView, null);
        markUsed();
    }

    /**
     * groupID 3 deletes every task whose group_id is 3, together with their extra rows.
     */
    public void deleteTasks(int groupID) {
        String whereString = String.format("%s = %d", "group_id", groupID);
        deleteTasks(whereString);
    }

    /**
     * No status array is given, so the withNOT flag has no effect and tasks with the listed
     * actions are removed whatever their status.
     */
    public void deleteTasks(int[] actions) {
        deleteTasks(actions, null, true);
    }

    /**
     * The server id is quoted by sqlEscapeString before it is appended, and a null serverID
     * becomes the text "null" through String.valueOf. At least one of actions or statusCodes is
     * expected, since the server condition joins on with a leading AND.
     */
    public void deleteTasksWithServer(int[] actions, int[] statusCodes, boolean withNOT, String serverID) {
        String deleteString = getSelectString(actions, statusCodes, withNOT, IGNORE_GROUP_ID);
        deleteString = String.format("%s AND %s = %s", deleteString, "server_id", DatabaseUtils.sqlEscapeString(String.valueOf(serverID)));
        deleteTasks(deleteString);
    }

    /**
     * Clears every task table and the group error record table; backupToNastable is left
     * untouched.
     */
    public void deleteAll() {
        SQLiteDatabase db = useDB();
        db.delete("transfer_table", null, null);
        db.delete("instant_upload_extra_table", null, null);
        db.delete("upload_media_store_extra_table", null, null);
        db.delete("intant_group_extra", null, null);
        db.delete("group_task_error_record", null, null);
        markUsed();
    }

    /**
     * Sets one status on every task row of the group; the extra tables are not changed.
     */
    public void updateGroupStatus(long groupID, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        SQLiteDatabase db = useDB();
        String whereString = String.format("%s = %d", "group_id", groupID);
        db.update("transfer_table", cv, whereString, null);
        markUsed();
    }


    /**
     * Writes cv to the one transfer_table row with this id and returns the number of rows changed,
     * which is 0 when the id does not exist.
     */
    public int update(long id, ContentValues cv) {
        SQLiteDatabase db = useDB();
        String whereString = String.format("%s = %d", "_id", id);
        int AffectCount = db.update("transfer_table", cv, whereString, null);
        markUsed();
        return AffectCount;
    }

    public int updateStatus(long id, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        return update(id, cv);
    }

    /**
     * Sets only finish_time; the status stays as it was.
     */
    public int markFinished(long id, long finishTime) {
        ContentValues cv = new ContentValues();
        cv.put("finish_time", finishTime);
        return update(id, cv);
    }

    // Only update the status of the matching id, further restricted by whereString if given
    public int updateStatus(long id, int status, String whereString) {
        // Returns 0 when the row exists but whereString excludes it. whereString is appended after
        // AND without parentheses, so a condition that contains OR must bring its own.
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        SQLiteDatabase db = useDB();
        int affectCount;
        if (whereString != null && !whereString.isEmpty()) {
            whereString = String.format("%s =%d AND %s", "_id", id, whereString);
        } else {
            whereString = String.format("%s =%d", "_id", id);
        }
        affectCount = db.update("transfer_table", cv, whereString, null);
        markUsed();
        return affectCount;
    }

    public void updateStatusWithAction(int action, int status, String whereString) {
        // Wraps the single action code in a one-element array.
        updateStatusWithAction(new int[]{action}, status, whereString);
    }

    public void updateStatusWithAction(int[] actions, int status, String whereString) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        updateActionValue(actions, whereString, cv);
    }

    /**
     * For example, min 3, max 5, group id 7 and groupID 42 set the status on the rows of group 7
     * whose partition_index in instant_upload_extra_table is 3, 4 or 5, and on the row whose _id
     * is 42.
     */
    public int updateGroupStatusWithPartRange(long groupID, long childGroupId, int status, int minPartIndex, int maxPartIndex) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        SQLiteDatabase db = useDB();
        // tasks of group childGroupId whose partition index lies in [minPartIndex, maxPartIndex], plus the task with id groupID
        String whereString = String.format("(%s in" +
                        "(select %s from %s where %s >= %d AND %s <= %d) AND %s = ?) OR %s = %d  ",
                "_id",
                "_id",
                "instant_upload_extra_table",
                "partition_index",
                minPartIndex,
                "partition_index",
                maxPartIndex,
                "group_id",
                "_id",
                groupID
        );
        // childGroupId is bound as the ? argument, while groupID and the two bounds are formatted
        // into the SQL text.
        int affectCnt = db.update("transfer_table", cv, whereString, new String[]{String.valueOf(childGroupId)});
        markUsed();
        return affectCnt;
    }

    /**
     * Applies cv to transfer_table rows whose action is in actions and, when given, that also
     * match whereString. As in updateStatus, whereString is appended without parentheses.
     */
    public void updateActionValue(int[] actions, String whereString, ContentValues cv) {
        SQLiteDatabase db = useDB();
        String actionString = DBStringHelper.getInSelectString(actions, true);
        if (whereString != null && !whereString.isEmpty()) {
            whereString = String.format("%s %s AND %s", "task_action", actionString, whereString);
        } else {
            whereString = String.format("%s %s", "task_action", actionString);
        }
        db.update("transfer_table", cv, whereString, null);
        markUsed();
    }

    /**
     * Changes the network policy of one task through update, so only transfer_table is written.
     */
    public void changeNetworkPolicy(long id, int newNetworkPolicyVale) {
        ContentValues cv = new ContentValues();
        cv.put("network_policy", newNetworkPolicyVale);
        update(id, cv);
    }

    public void changeNetworkPolicy(int[] actions, int newNetworkPolicyVale, String whereString) {
        ContentValues cv = new ContentValues();
        cv.put("network_policy", newNetworkPolicyVale);
        updateActionValue(actions, whereString, cv);
    }


    /**
     * Returns the action code of the task with this id, or 0 when no such task exists or the query
     * fails.
     */
    public int getTaskAction(int taskID) {
        SQLiteDatabase db = useDB();
        String whereString = String.format("%s=%d", "_id", taskID);
        String[] columns = {"task_action"};
        Cursor c = null;
        int resultInt = 0;
        try {
            c = db.query("list_all_data_view", columns, whereString, null, null, null, null, "1");
            if (c != null) {
                if (c.getCount() == 0) {
                    markUsed();
                    return 0;
                }
                c.moveToFirst();
                resultInt = c.getInt(c.getColumnIndex("task_action"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        markUsed();
        return resultInt;
    }


    /**
     * Works on backupToNastable, whose rows different methods find by _id, by file_id, or by
     * server_id together with source_file_name. The private constructor leaves creation to the
     * outer instance, whose in-use counter these methods share.
     */
    public class BackUpToNas {
        private BackUpToNas() {
        }

        /**
         * album_id is matched against the to_path column and filePath against source_file_name.
         */
        public void delete(String serverID, String album_id, String filePath) {
            SQLiteDatabase db = useDB();
            String whereString = String.format("server_id=? and to_path=? and source_file_name=?");

            db.delete("backupToNastable", whereString, new String[]{serverID, album_id, filePath});
            markUsed();
        }

        public int delete(String fileID) {
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s =?", "file_id");
            int DeleteCount = db.delete("backupToNastable", whereString, new String[]{fileID});
            markUsed();
            return DeleteCount;
        }

        /**
         * Removes rows whose task_status is anything other than 1; rows with a NULL task_status
         * stay, because NOT IN gives NULL for them.
         */
        public void deleteAllIncomplete() {
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s Not in (%s)", "task_status", 1);
            db.delete("backupToNastable", whereString, null);
            markUsed();
        }

        public void deleteByServerId(String serverID) {
            SQLiteDatabase db = useDB();
            String whereString = String.format("server_id=?");
            db.delete("backupToNastable", whereString, new String[]{serverID});
            markUsed();
        }

        public void deleteAll() {
            SQLiteDatabase db = useDB();
            db.delete("backupToNastable", null, null);
            markUsed();
        }

        public void insert(ContentValues cv) {
            SQLiteDatabase db = useDB();
            db.insert("backupToNastable", null, cv);
            markUsed();
        }

        /**
         * Updates the rows with this file_id, or inserts cv as a new row when none matched; the
         * new row carries file_id only if cv contains it, and later calls need that to find it
         * again.
         */
        public void insertOrUpdate(String fileId, ContentValues cv) {
            SQLiteDatabase db = useDB();
            int affectCount = db.update("backupToNastable", cv, String.format("%s =?", "file_id"), new String[]{fileId});
            if (affectCount <= 0) {
                db.insert("backupToNastable", null, cv);
            }
            markUsed();
        }

        /**
         * Adds insert_time to the caller's cv before inserting, then returns the new row id, or -1
         * if the insert fails.
         */
        public long insertAndAcquireId(ContentValues cv) {
            cv.put("insert_time", getDateTimeNow());
            SQLiteDatabase db = useDB();
            long id = db.insert("backupToNastable", null, cv);
            markUsed();
            return id;
        }

        /**
         * When isComplete is true, complete_time is added to the caller's cv and written with its
         * other values; the row is found by _id.
         */
        public void update(ContentValues cv, String id, boolean isComplete) {
            if (isComplete)
                cv.put("complete_time", getDateTimeNow());

            SQLiteDatabase db = useDB();
            String whereString = String.format("_id=?");

            db.update("backupToNastable", cv, whereString, new String[]{id});
            markUsed();
        }

        /**
         * Same as the id-based update, but it finds rows by server_id and source_file_name, so it
         * may change several rows.
         */
        public void update(ContentValues cv, String serverID, String filePath, boolean isComplete) {
            if (isComplete)
                cv.put("complete_time", getDateTimeNow());

            SQLiteDatabase db = useDB();
            String whereString = String.format("server_id=? and source_file_name=?");

            db.update("backupToNastable", cv, whereString, new String[]{serverID, filePath});
            markUsed();
        }

        /**
         * Counts rows matching serverID and filePath; either may be null to drop that filter, and
         * both null counts every row. Returns -1 if the query throws.
         */
        public int getCount(String serverID, String filePath) {
            SQLiteDatabase db = useDB();
            Cursor c = null;
            int count = -1;
            try {
                if (serverID == null && filePath == null) {
                    c = db.query("backupToNastable", null, null, null, null, null, "insert_time" + " DESC");
                } else if (serverID != null && filePath == null) {
                    String whereString = String.format("server_id=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{serverID}, null, null, null);

                } else if (serverID == null && filePath != null) {
                    String whereString = String.format("source_file_name=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{filePath}, null, null, null);
                } else {
                    String whereString = String.format("server_id=? and source_file_name=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{serverID, filePath}, null, null, null);

                }
                if (c != null)
                    count = c.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            markUsed();
            return count;
        }


        //Return Cursor
        public Cursor query(String serverID, String filePath) {
            // The cursor stays open for the caller, who must close it. markUsed runs in finally
            // before the return, so holding this cursor does not keep tryClose from closing the
            // helper. Rows come newest first when both filters are null or both are given, and
            // oldest first when only one is given.
            SQLiteDatabase db = useDB();
            Cursor c = null;
            try {
                if (serverID == null && filePath == null) {
                    c = db.query("backupToNastable", null, null, null, null, null, "insert_time" + " DESC");

                } else if (serverID != null && filePath == null) {
                    String whereString = String.format("server_id=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{serverID}, null, null, "insert_time" + " ASC");
                } else if (serverID == null && filePath != null) {
                    String whereString = String.format("source_file_name=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{filePath}, null, null, "insert_time" + " ASC");
                } else {
                    String whereString = String.format("server_id=? and source_file_name=?");
                    c = db.query("backupToNastable", null, whereString, new String[]{serverID, filePath}, null, null, "insert_time" + " DESC");
                }
            } finally {
                markUsed();
            }
            return c;
        }

        //Return Cursor
        public Cursor query(String album_id) {
            // Returns an open, unsorted cursor over the rows with this album_id; the caller must
            // close it, and the counter is already released.
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s =?", "album_id");
            Cursor c = null;
            c = db.query("backupToNastable", null, whereString, new String[]{album_id}, null, null, null);
            markUsed();
            return c;
        }

        /**
         * Fixed-width fields make these strings sort in time order as text, which the ORDER BY
         * insert_time clauses rely on; the device's default time zone and locale apply.
         */
        private String getDateTimeNow() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format(new Date());

        }
    }

    /**
     * Updates rows of intant_group_extra by _id, the transfer_table id of the group task, and
     * reads and writes group_task_error_record by group id.
     */
    public class InstantTableGroup {

        public void updateAuthAndUploadToken(int id, String authToken, String updateToeknID) {
            ContentValues cv = new ContentValues();
            cv.put("group_auth_token", authToken);
            cv.put("group_upload_token", updateToeknID);
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s = %d", "_id", id);
            db.update("intant_group_extra", cv, whereString, null);
            markUsed();
        }

        /**
         * Writes both tokens and the current part index in one update, keyed by info.id.
         */
        public void updateUploadInfo(InstantGroupTask.UploadInfo info) {
            ContentValues cv = new ContentValues();
            cv.put("group_auth_token", info.authToken);
            cv.put("group_upload_token", info.uploadToken);
            cv.put("upload_part", info.partIndex);
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s = %d", "_id", info.id);
            db.update("intant_group_extra", cv, whereString, null);
            markUsed();
        }


        /**
         * Changes only the upper bound of the child partition range; the lower bound is left as
         * stored.
         */
        public void updateMaxChildPartIndex(int id, int partIndex) {
            ContentValues cv = new ContentValues();
            cv.put("child_part_max_index", partIndex);
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s = %d", "_id", id);
            db.update("intant_group_extra", cv, whereString, null);

            markUsed();
        }

        /**
         * Changes only the lower bound of the child partition range; the upper bound is left as
         * stored.
         */
        public void updateMinChildPartIndex(int id, int partIndex) {
            ContentValues cv = new ContentValues();
            cv.put("child_part_min_index", partIndex);
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s = %d", "_id", id);
            db.update("intant_group_extra", cv, whereString, null);
            markUsed();
        }

        /**
         * True when at least one error record exists for the group, so duplicate records from
         * repeated markGroupDeletedByError calls do not change the result.
         */
        public boolean isGroupDeletedByError(int groupId) {
            SQLiteDatabase db = useDB();
            String whereString = String.format("%s = %d", "group_id", groupId);
            long count = DatabaseUtils.queryNumEntries(db, "group_task_error_record", whereString);
            markUsed();
            return count != 0;
        }

        /**
         * Inserts one record on each call, even when the group already has one.
         */
        public void markGroupDeletedByError(int groupId) {
            SQLiteDatabase db = useDB();
            ContentValues cv = new ContentValues();
            cv.put("group_id", groupId);
            db.insert("group_task_error_record", null, cv);
            markUsed();
        }


    }
}
