/*
 * Keeps camera upload tasks as rows of "videoUploadDatabase", each keyed by _id and also reachable
 * by server id plus local file path, or by group id. Each write opens a writable database, runs
 * one statement and returns SQLite's row id or affected-row count. queryAllCameraUploadTask
 * rebuilds every row into a CameraUploadTask, and queryPathListByGroupId lists the local paths of
 * one group. insertOrUpdate tries an update first and inserts only when nothing matched.
 */
package com.zendavel.qphoto.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qphoto.database.QphotoDatabaseManager;
import com.zendavel.qphoto.service.transfer.CameraUploadTask;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class VideoUploadDatabaseManager extends QphotoDatabaseManager {

    /**
     * Relies on the parent's single-argument constructor for the database name and version.
     */
    public VideoUploadDatabaseManager(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long insert(ContentValues cv){
        SQLiteDatabase db = getWritableDatabase();
        long ret = db.insert("videoUploadDatabase" , null , cv);
        db.close();
        return ret;
    }

    /**
     * Returns how many rows had both the same server id and the same local file path; 0 means none
     * matched.
     */
    public int update(ContentValues cv , String serverID , String filePath){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.update("videoUploadDatabase" , cv, String.format("%s =? and %s = ?" , "server_id","local_file_path"), new String[]{serverID , filePath});
        db.close();
        return ret;
    }

    /**
     * Both tokens are written to the row with this _id even when null, since a null put into
     * ContentValues stores NULL and clears the column.
     */
    public int updateAuthAndUploadToken(String authToken , String uploadToken , int dbId){
        ContentValues cv = new ContentValues();
        cv.put("auth_token" , authToken);
        cv.put("upload_token" , uploadToken);
        return update(cv , dbId);
    }

    public int update(ContentValues cv , int dbId){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.update("videoUploadDatabase" , cv , String.format("%s =?" , "_id"),new String[]{dbId+""});
        db.close();
        return ret;
    }

    public int updateNetworkPolicy(int networkPolicy , int dbId) {
        ContentValues cv = new ContentValues();
        cv.put("network_policy", networkPolicy);
        return update(cv, dbId);
    }

    /**
     * Only when no row matched is cv inserted, so cv itself must carry server_id and
     * local_file_path for the new row to be found by later calls.
     */
    public void insertOrUpdate(ContentValues cv , String serverID , String filePath){
        int count = update(cv , serverID , filePath);
        if(count <= 0){
            insert(cv);
        }
    }

    public int delete(int dbId){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete("videoUploadDatabase" , String.format("%s =?" , "_id"),new String[]{dbId+""});
        db.close();
        return ret;
    }

    /**
     * Removes every row of the group and returns how many went.
     */
    public int deletByGroupId(int groupId){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete("videoUploadDatabase" , String.format("%s =?" , "group_id") , new String[]{groupId+""});
        db.close();
        return ret;
    }

    public int delete(String serverID , String filePath){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete("videoUploadDatabase" , String.format("%s =? and %s =?" , "server_id" , "local_file_path") , new String[]{serverID,filePath});
        db.close();
        return ret;
    }

    public int deleteByServerId(String serverId){
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete("videoUploadDatabase" , String.format("%s =?" , "server_id"), new String[]{serverId});
        db.close();
        return ret;
    }

    /**
     * Sorting by group_id and then _id keeps each group's rows together in ascending _id order.
     */
    public ArrayList<CameraUploadTask> queryAllCameraUploadTask(){
        ArrayList<CameraUploadTask> videoList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        cursor = db.query("videoUploadDatabase" , null , null , null ,null,null,"group_id"+", "+"_id");
        try {
            if(cursor == null)
                return videoList;
            if(cursor.moveToFirst()){
                do{
                    int dbId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String serverId = cursor.getString(cursor.getColumnIndex("server_id"));
                    int actionType = cursor.getInt(cursor.getColumnIndex("action"));
                    String localPath = cursor.getString(cursor.getColumnIndex("local_file_path"));
                    String remotePath = cursor.getString(cursor.getColumnIndex("remote_file_path"));
                    long createTime = (long)cursor.getInt(cursor.getColumnIndex("create_time"));
                    int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                    int endOfSequence =  cursor.getInt(cursor.getColumnIndex("is_endofsequence"));
                    // Any nonzero is_endofsequence value is read as true.
                    CameraUploadTask cameraTask = new CameraUploadTask(serverId , actionType , localPath , remotePath , groupId , (endOfSequence == 0)?false:true);
                    cameraTask.setUid(dbId);
                    cameraTask.setCreateTime(createTime);
                    videoList.add(cameraTask);

                }while(cursor.moveToNext());
            }

        }catch(Exception e){
            // return the tasks read so far
        }finally {
            if(cursor != null)
                cursor.close();

            db.close();
        }
        return videoList;
    }

    /**
     * Runs on the caller's database and leaves both the database and the returned cursor open, so
     * the caller closes them; rows come in ascending _id order.
     */
    public Cursor queryAllByGroupId(SQLiteDatabase db ,int groupId){
        return db.query("videoUploadDatabase" , null , String.format("%s =?" , "group_id"),new String[]{String.valueOf(groupId)} , null , null , "_id");
    }

    /**
     * Same list without reporting the server id.
     */
    public ArrayList<String> queryPathListByGroupId(int groupId){
        return queryPathListByGroupId(groupId,null);
    }

    /**
     * When ref_server_ui_id is a non-empty array, slot 0 is overwritten for each row and ends up
     * holding the last row's server_id; it stays unchanged for an empty group. Errors are logged
     * and the paths read so far are returned.
     */
    public ArrayList<String> queryPathListByGroupId(int groupId,String[] ref_server_ui_id){
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> groupList = new ArrayList<>();

        try{
            cursor = queryAllByGroupId(db, groupId);
            if((cursor != null) && cursor.moveToFirst()){
                do{
                    String path = cursor.getString(cursor.getColumnIndex("local_file_path"));
                    if(ref_server_ui_id!=null && ref_server_ui_id.length>0){
                        String tmp_sever_ui_id = cursor.getString(cursor.getColumnIndex("server_id"));
                        ref_server_ui_id[0] = tmp_sever_ui_id;
                    }
                    groupList.add(path);
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            DebugLog.log(e);
        }finally {
            if(cursor != null)
                cursor.close();
            if(db!=null)
                db.close();
        }
        return groupList;
    }
}
