/*
 * Stores and reads download task records in the "downloadinfotable" table of the app's SQLite
 * database. Every method opens its own database handle and closes it before returning, so no call
 * order is needed between them. Inserts stamp insert_time, and finishing updates stamp
 * complete_time, using the local clock as fixed-width "yyyy-MM-dd HH:mm:ss" text, which is why
 * ordering by those columns as strings also orders them by time. queryAll rebuilds each row into a
 * QphotoDownloadTask that holds a QCL_Server and a FileItem, taking missing policy values from
 * shared preferences. The count methods filter the same table.
 */
package com.zendavel.qphoto.service;

import android.annotation.SuppressLint;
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

public class DownloadDatabaseManager extends QphotoDatabaseManager {

    /**
     * Every instance opens the same "qphoto_db" database at version 7, so the column names used
     * below must exist in that version's schema.
     */
    public DownloadDatabaseManager(Context context) {
        super(context, "qphoto_db", null, 7);
    }

    /**
     * Deletes by primary key; an id with no matching row simply deletes nothing.
     */
    public void delete(String RowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("downloadinfotable", "_id=?", new String[] {RowId});
        db.close();
    }

    /**
     * All three columns must match, so a file with the same name in another folder or on another
     * server keeps its record.
     */
    public void delete(String serverId, String srcFilePath, String srcFileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("downloadinfotable",
                "server_id=? and " +
                "from_path=? and " +
                "source_file_name=?",
                new String[]{serverId, srcFilePath, srcFileName});
        db.close();
    }

    public void deleteByServerId(String serverId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("downloadinfotable", "server_id=?", new String[]{serverId});
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row in the table.
        db.delete("downloadinfotable", null, null);
        db.close();
    }

    public void insert(ContentValues values) {
        // This adds to the caller's ContentValues, so a reused values object carries the stamp
        // along, and put replaces any earlier insert_time.
        values.put("insert_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("downloadinfotable", null, values);
        db.close();
    }

    public long insertAndAcquireId(ContentValues values) {
        values.put("insert_time", getDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that value
        // is passed straight back.
        long inasertId = db.insert("downloadinfotable", null, values);
        db.close();
        return inasertId;
    }

    public void update(ContentValues values, String RowId, boolean isFinishReceiver) {
        // When isFinishReceiver is false, any stored complete_time is left as it was.
        if(isFinishReceiver)
            values.put("complete_time", getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("downloadinfotable", values, "_id=?", new String[] {RowId});
        db.close();
    }

    public void update(ContentValues values, String serverId, String srcFileName, boolean isFinishReceiver) {
        if(isFinishReceiver)
            values.put("complete_time", getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();
        // from_path is not part of this filter, so files of the same name in different folders on
        // one server are all updated together.
        db.update("downloadinfotable", values,
                "server_id=? and source_file_name=?",
                new String[] {serverId, srcFileName});
        db.close();
    }

    public ArrayList<QphotoDownloadTask> queryAll(Context context) {
        ArrayList<QphotoDownloadTask> taskList = new ArrayList<QphotoDownloadTask>();
        // A null context skips the query entirely and returns an empty list.
        if (context != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
            try {
                if (cursor != null) {
                    // The result of moveToFirst is not checked; the count check below is what
                    // keeps an empty cursor out of the do-while loop.
                    cursor.moveToFirst();

                    // The preferences are read once per call and only serve as defaults for rows
                    // whose policy columns are null.
                    SharedPreferences mPref = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                    boolean wifiPolicy = mPref.getBoolean("wifi_only", false);
                    int overwritePolicy = mPref.getInt("download_rule", 0);

                    // 假如有資料，才會開始轉換資料
                    final int count = cursor.getCount();
                    if (count > 0) {
                        do {
                            // 預設值
                            int networkPlocy = wifiPolicy ? 1 : 0;
                            // For example, wifi_only true with download_rule 1 gives network
                            // policy 1 and the skip-existing rule; any download_rule other than 1
                            // gives the overwrite rule.
                            int clientOverwritePlocy = (overwritePolicy == 1 ? QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING : QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);

                            // 將資料轉換成QCL_Server
                            QCL_Server server = new QCL_Server();
                            server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                            server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                            server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                            String lanIPStr = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                            // The stored local IP text is turned into a map by the server object's
                            // own converter before it is set.
                            HashMap<String, String> nIPlist = server.converStringToIPList(lanIPStr);
                            server.setLocalIP(nIPlist);
                            server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                            server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                            server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                            server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                            server.setSSL(cursor.getString(cursor.getColumnIndex("ssl_login")));
                            server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                            server.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                            int uid = cursor.getInt(cursor.getColumnIndex("_id"));
                            String name = cursor.getString(cursor.getColumnIndex("source_file_name"));
                            String extName = "";
                            int dotIndex = name.lastIndexOf('.');
                            // For example, "IMG.JPG" gives "jpg", while ".bashrc" (dot at index 0)
                            // and "photo." (dot at the end) both leave the extension empty.
                            if (dotIndex > 0 && dotIndex < name.length() - 1) {
                                extName = name.substring(dotIndex + 1).toLowerCase();
                            }
                            String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                            String desPath = cursor.getString(cursor.getColumnIndex("to_path"));
                            String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                            String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                            String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                            String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                            String networkPolicyStr = cursor.getString(cursor.getColumnIndex("network_policy"));
                            // A non-null stored value overrides the preference default;
                            // Integer.valueOf throws on non-numeric text, which ends the loop
                            // through the catch below.
                            if(networkPolicyStr != null)
                                networkPlocy = Integer.valueOf(networkPolicyStr);
                            String overwritePolicyStr = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                            if(overwritePolicyStr != null)
                                clientOverwritePlocy = Integer.valueOf(overwritePolicyStr);

                            String imageurl = cursor.getString(cursor.getColumnIndex("image_url"));
                            String imageloader_filename = cursor.getString(cursor.getColumnIndex("imageloader_filename"));
                            String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                            String originalPath = cursor.getString(cursor.getColumnIndex("original_path"));
                            String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                            String fileType = cursor.getString(cursor.getColumnIndex("type"));
                            String userPolicy = cursor.getString(cursor.getColumnIndex("user_policy"));
                            String downloadFileType = cursor.getString(cursor.getColumnIndex("resolution_type"));
                            // Only the name, extension, source folder, modify time and size come
                            // from the row here; the remaining fields are set through the setters
                            // that follow.
                            FileItem fileItem = new FileItem(name, extName, "", fromPath, "", modifyTime, false, "", "", "", "", "", fileSize, null);
                            fileItem.setItemId(uid);
                            String transferStatusStr = cursor.getString(cursor.getColumnIndex("task_status"));
                            // A null or non-numeric task_status makes parseInt throw, so the catch
                            // below returns only the tasks added before that row.
                            fileItem.mTransferStatus = Integer.parseInt(transferStatusStr);
                            // 狀態4的任務重新放回佇列狀態0
                            if(fileItem.mTransferStatus == FileItem.DOWNLOADING)
                                fileItem.mTransferStatus = FileItem.WAITING;
                            fileItem.setDownloadDestPath(desPath);
                            fileItem.setInsertTime(insertTime);
                            fileItem.setCompleteTime(completeTime);
                            fileItem.setImageUrl(imageurl);
                            fileItem.setImageloader_FileID(imageloader_filename);
                            fileItem.setAlbumId(albumId);
                            fileItem.setOriginalPath(originalPath);
                            fileItem.setFileId(fileId);
                            fileItem.setType(fileType);
                            fileItem.setUserPolicy(userPolicy);

                            // 將下載資料新增到列表中
                            QphotoDownloadTask task = new QphotoDownloadTask();
                            task.setNetworkPolicy(networkPlocy);
                            task.setDownloadResolutionType(downloadFileType);
                            task.setOverwritePolicy(clientOverwritePlocy);
                            task.setServer(server);
                            task.setFileItem(fileItem);
                            taskList.add(task);

                            // The do-while runs its body before testing isAfterLast, which is fine
                            // only because count was checked to be above zero.
                            cursor.moveToNext();
                        } while(cursor.isAfterLast() == false);
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so callers always get a list, possibly
                // partial, and never an error.
                e.printStackTrace();
            } finally { // 釋放資源
                if (cursor != null)
                    cursor.close();
            }
            // The database is closed only after the finally block has closed the cursor.
            db.close();
        }

        return taskList;
    }

    /**
     * A null argument acts as a wildcard: both null counts every row, one null filters on the
     * other column only. The sort order in each query does not change the count. It returns -1
     * only if the query throws before a count is read.
     */
    public int getCount(String serverId, String srcFileName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = -1;
        try {
            if (serverId == null && srcFileName == null) {
                cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
            } else if (serverId != null && srcFileName == null) {
                // 比對nas，取得下載紀錄數量
                cursor = db.query("downloadinfotable", null,
                        "server_id=?",
                        new String[]{serverId}, null, null, "insert_time ASC");
            } else if (serverId == null && srcFileName != null) {
                // 比對檔名，取得下載紀錄數量
                cursor = db.query("downloadinfotable", null,
                        "source_file_name=?",
                        new String[]{srcFileName}, null, null, "insert_time ASC");
            } else {
                // 比對nas和檔名，取得下載紀錄數量
                cursor = db.query("downloadinfotable", null,
                        "server_id=? and source_file_name=?",
                        new String[]{serverId, srcFileName}, null, null, "insert_time DESC");
            }
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { // 釋放資源
            if (cursor != null)
                cursor.close();
        }
        db.close();
        return count;
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateTimeNow()
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; it uses the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curr = new Date();
        return format.format(curr);
    }
    public int queryIncompletedTaskCount(){
        // Starts at 0, so a failed query reports no incomplete tasks.
        int reCount =0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Rows whose task_status is 2 or 6 are excluded, and rows with a NULL task_status are
            // excluded too, because comparing NULL with <> in SQL is never true.
            cursor = db.query("downloadinfotable", null, "task_status<>? and task_status<>?", new String[]{Integer.valueOf(2).toString(),Integer.valueOf(6).toString()}, null, null, "insert_time DESC");
            if (cursor != null) {
                // Moving the cursor has no effect on getCount, which counts the whole result set.
                cursor.moveToFirst();
                reCount = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { // 釋放資源
            if (cursor != null)
                cursor.close();
        }
        db.close();
        return reCount;
    }

}
