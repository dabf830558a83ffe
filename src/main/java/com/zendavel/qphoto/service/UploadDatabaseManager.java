/*
 * Stores upload tasks as rows of "uploadinfotable" in the SQLite database opened by the parent
 * class, and rebuilds them as QphotoUploadTask objects. The delete, insert and update methods each
 * open a writable database for one statement. queryAll turns every row into a QCL_Server plus a
 * FileItem. It fills network and overwrite policy from shared preferences wherever the row's own
 * columns are null. getCount and query share the same four filter cases on server id and source
 * file name; query hands its open Cursor to the caller.
 */
package com.zendavel.qphoto.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.database.QphotoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UploadDatabaseManager extends QphotoDatabaseManager {

    /**
     * Passes the database name, cursor factory and schema version straight to the parent helper.
     */
    public UploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Opens the "qphoto_db" database at schema version 7 with the default cursor factory.
     */
    public UploadDatabaseManager(Context context) {
        super(context, "qphoto_db", null, 7);
    }

    /**
     * A row is removed only when server id, target path and source file name all match, so the
     * same file queued to another folder stays.
     */
    public void delete(String serverId, String targetPath, String sourceFileName) {

        SQLiteDatabase db = getWritableDatabase();
        db.delete("uploadinfotable", "server_id=? and to_path=? and source_file_name=?", new String[]{serverId, targetPath, sourceFileName});
        db.close();
    }

    public void deleteByServerId(String serverId) {

        SQLiteDatabase db = getWritableDatabase();
        db.delete("uploadinfotable", "server_id=?", new String[]{serverId});
        db.close();
    }

    /**
     * A null where clause makes SQLite delete every row of the table.
     */
    public void deleteAll() {

        SQLiteDatabase db = getWritableDatabase();
        db.delete("uploadinfotable", null, null);
        db.close();
    }

    public void insert(ContentValues values) {

        SQLiteDatabase db = getWritableDatabase();
        db.insert("uploadinfotable", null, values);
        db.close();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails, so callers
     * can store it and later pass it to update by id.
     */
    public long insertAndAcquireId(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert("uploadinfotable", null, values);
        String serverId = (String) values.get("server_id");
        String fileName = (String) values.get("source_file_name");
        return id;
    }

    /**
     * When updateCompleteTime is true, complete_time is put into the caller's own ContentValues
     * before the write, so that object carries the new timestamp afterwards too.
     */
    public void update(ContentValues values, String id, boolean updateCompleteTime) {
        if(updateCompleteTime == true){
            values.put("complete_time",getDateTimeNow());
        }

        SQLiteDatabase db = getWritableDatabase();
        db.update("uploadinfotable", values, "_id=?", new String[]{id});
        db.close();
    }

    /**
     * Matches on server id and source file name only, so every row for that file name on that
     * server is updated, whatever its target path.
     */
    public void update(ContentValues values, String serverId, String filename , boolean updateComplete) {
        if(updateComplete == true){
            values.put("complete_time",getDateTimeNow());
        }
        SQLiteDatabase db = getWritableDatabase();
        db.update("uploadinfotable", values, "server_id=? and source_file_name=?", new String[]{serverId, filename});
        db.close();
    }

    /**
     * Rows come newest first by insert_time. A null context yields an empty list, and any
     * exception while reading yields the tasks built before it.
     */
    public ArrayList<QphotoUploadTask> queryAll(Context context) {
        ArrayList<QphotoUploadTask> data = new ArrayList<QphotoUploadTask>();

        if (context == null)
            return data;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
            if (cursor == null)
                return data;

            // The do-while below runs only when cursorCount is above zero, so an empty table never
            // reads from an invalid row.
            cursor.moveToFirst();

            // Preference defaults are used when the keys are absent: wifi_only false and
            // upload_rule 0.
            SharedPreferences settingPreferences = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
            boolean isWifiOnly = settingPreferences.getBoolean("wifi_only", false);
            int mode = settingPreferences.getInt("upload_rule", 0);

            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                do {
                    Integer itemId = new Integer(cursor.getInt(cursor.getColumnIndex("_id")));

                    // 1: Wi-Fi only, 0: any network
                    int NetworkPolicy = isWifiOnly ? 1 : 0;
                    // upload_rule 1 maps to skip-existing and every other value to overwrite; both
                    // policies are only defaults, which the row's own columns can replace further
                    // down.
                    int OverwritePolicy = (mode == 1) ? QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING : QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                    QCL_Server server = new QCL_Server();
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    // Local IPs are kept as one string column, and QCL_Server converts it to the
                    // map that setLocalIP takes.
                    String strLanIPs = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                    HashMap<String, String> tmpIPList = server.converStringToIPList(strLanIPs);
                    server.setLocalIP(tmpIPList);
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("ssl_login")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                    String sourceFilePath = cursor.getString(cursor.getColumnIndex("source_file_name"));
                    String ext = "";
                    // The extension is the lower-cased text after the last dot, e.g. "IMG_01.JPG"
                    // gives dotpos 6 and ext "jpg", while ".profile" (dotpos 0) and "name."
                    // (trailing dot) both leave ext empty; a null file name throws here and ends
                    // the loop through the catch.
                    int dotpos = sourceFilePath.lastIndexOf('.');
                    if (dotpos > 0 && dotpos < sourceFilePath.length() - 1) {
                        ext = sourceFilePath.substring(dotpos + 1).toLowerCase();
                    }
                    String sourcePath = cursor.getString(cursor.getColumnIndex("from_path"));
                    String targetPath = cursor.getString(cursor.getColumnIndex("to_path"));
                    String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                    String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                    String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                    String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));

                    // A stored network_policy overrides the preference default only when non-null;
                    // text that is not a number throws NumberFormatException, which stops the load
                    // with the rows read so far.
                    String strNetworkPolicy = cursor.getString(cursor.getColumnIndex("network_policy"));
                    if (strNetworkPolicy != null)
                        NetworkPolicy = Integer.valueOf(strNetworkPolicy);

                    String strOverWritePolicy = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                    if (strOverWritePolicy != null)
                        OverwritePolicy = Integer.valueOf(strOverWritePolicy);

                    String imageurl = cursor.getString(cursor.getColumnIndex("image_url"));
                    String imageloader_filename = cursor.getString(cursor.getColumnIndex("imageloader_filename"));
                    String albumID = cursor.getString(cursor.getColumnIndex("album_id"));
                    String albumName = cursor.getString(cursor.getColumnIndex("album_name"));
                    String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String userPolicy = cursor.getString(cursor.getColumnIndex("user_policy"));
                    int action = cursor.getInt(cursor.getColumnIndex("task_todo"));
                    int camera_count = cursor.getInt(cursor.getColumnIndex("camera_count"));
                    int tmpUid = cursor.getInt(cursor.getColumnIndex("_id"));


                    FileItem fileItem = new FileItem(sourceFilePath, ext, "", sourcePath, "", modifyTime, false, "", "", "", "", "", fileSize, null);
                    // task_status is stored as text and parsed; a row saved as UPLOADING is loaded
                    // as WAITING.
                    fileItem.mTransferStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
                    if (fileItem.mTransferStatus == FileItem.UPLOADING) {
                        fileItem.mTransferStatus = FileItem.WAITING;
                    }
                    fileItem.setInsertTime(insertTime);
                    fileItem.setCompleteTime(completeTime);
                    fileItem.setTargetPath(targetPath);
                    fileItem.setImageUrl(imageurl);
                    fileItem.setImageloader_FileID(imageloader_filename);
                    fileItem.setAlbumId(albumID);
                    fileItem.setAlbumName(albumName);
                    fileItem.setFileId(fileId);
                    fileItem.setType(type);
                    fileItem.setUserPolicy(userPolicy);
                    fileItem.setItemId(tmpUid);
                    fileItem.setCameraCount(camera_count);
                    fileItem.setAction(action);
                    // Each task bundles the resolved policies, the server rebuilt from the same
                    // row, and the file item.
                    QphotoUploadTask task = new QphotoUploadTask();
                    task.setNetworkPolicy(NetworkPolicy);
                    task.setOverwritePolicy(OverwritePolicy);
                    task.setServer(server);
                    task.setFileItem(fileItem);

                    data.add(task);
                    // moveToNext past the final row makes isAfterLast true, which ends the loop
                    // after the last row.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same four filter cases as query, where null means "don't filter on this". It
     * returns -1 if the query throws or gives a null cursor; the sort order does not change the
     * count.
     */
    public int getCount(String serverId, String keyword) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = -1;
        try {
            if (serverId == null && keyword == null) {
                cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
            } else if ((serverId != null) && (keyword == null)) {
                cursor = db.query("uploadinfotable", null, "server_id=?", new String[]{serverId}, null, null, "insert_time ASC");
            } else if ((serverId == null) && (keyword != null)) {
                cursor = db.query("uploadinfotable", null, "source_file_name=?", new String[]{keyword}, null, null, "insert_time ASC");
            } else {
                cursor = db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{serverId, keyword}, null, null, "insert_time DESC");
            }

            if (cursor != null) {
                count = cursor.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return count;
    }

    /**
     * id is matched against server_id, not _id. The cursor is returned open and the database is
     * left open here, so the caller must close the cursor when done.
     */
    public Cursor query(String id, String keyword) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        if ((id == null) && (keyword == null)) {
            cursor = db.query("uploadinfotable", null, null, null, null, null, "insert_time DESC");
        } else if ((id != null) && (keyword == null)) {
            cursor = db.query("uploadinfotable", null, "server_id=?", new String[]{id}, null, null, "insert_time ASC");
        } else if ((id == null) && (keyword != null)) {
            cursor = db.query("uploadinfotable", null, "source_file_name=?", new String[]{keyword}, null, null, "insert_time ASC");
        } else {
            cursor = db.query("uploadinfotable", null, "server_id=? and source_file_name=?", new String[]{id, keyword}, null, null, "insert_time DESC");
        }

        return cursor;
    }

    /**
     * Builds a 19-character local-time stamp, year first then month, day, hours, minutes and
     * seconds, in the device's default time zone.
     */
    private String getDateTimeNow()
    {
        //ISO 8601 time format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }



    //get uploading and waiting task count
    public int queryIncompletedTaskCount() {
        Cursor cursor = null;
        int total = 0;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Rows whose task_status is NULL are not counted either, because a SQL comparison with
            // NULL is never true.
            cursor = db.query("uploadinfotable" , null ,"task_status<>? and task_status<>?" , new String[]{"2" , "6"}  , null , null , "insert_time DESC");
            if (cursor != null){
                cursor.moveToFirst();
                total = cursor.getCount();
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        // The database is closed only after the cursor, so the count is read while the connection
        // is still open.
        db.close();
        return total;
    }
}
