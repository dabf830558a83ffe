/*
 * Models the parent record that groups instant-upload child tasks, carrying the two tokens and the
 * part count of a multi-part upload. createGroupTask builds one from a child task by changing its
 * name and action, then copying its group, server, path and album fields through a fluent Builder.
 * extractUploadInfo then copies the fields the upload needs into a small UploadInfo value.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import com.zendavel.qphoto.service.transfer_v2.TransferHelper;

public class InstantGroupTask extends TransferTask {
    protected String authToken;
    protected String uploadToken;
    protected int uploadPart;
    protected int childPartMin;
    protected int childPartMax;

    public static final int[] WAITING_COMPLETE_STATUS={22, 26};
    public static final int[] COMPLETE_STATUS={1};
    /**
     * String.format gives the ordering clause "create_time DESC".
     */
    public static final String DESC_ORDER =String.format("%s DESC", "create_time");

    public InstantGroupTask(int uid
            , String name
            , String serverID
            , int action
            , int status
            , String localFilePath
            , String remoteFilePath
            , String folderId
            , String fileRemoteId
            , long fileSize
            , int networkPolicy
            , long createTime
            , long finishTime
            , int group
            , @ErrorCode String errorCode
            , String authToken
            , String uploadToken
            , int uploadPart
            , int childPartMin
            , int childPartMax
    ) {
        super(uid,name,serverID,action,status,localFilePath,remoteFilePath,folderId,
                fileRemoteId, fileSize,networkPolicy,createTime,finishTime,group,errorCode);
        this.authToken = authToken;
        this.uploadToken = uploadToken;
        this.uploadPart = uploadPart;
        this.childPartMin =childPartMin;
        this.childPartMax =childPartMax;
    }


    public String getAuthToken() {
        return authToken;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public int getUploadPart() {
        return uploadPart;
    }

    public int getChildPartMax() {
        return childPartMax;
    }

    public int getChildPartMin() {
        return childPartMin;
    }

    /**
     * The name passed through TransferHelper depends on the part count: for 3 parts,
     * addPartCountToFilename is applied; for 1 or 0 parts, getRawNameWithoutPart is applied
     * instead. Tokens are not copied and keep the builder's empty defaults. Only an
     * InstantUploadTask sets the name and action on the builder; for any other task type, both
     * stay as TaskBuilder left them.
     */
    public static InstantGroupTask createGroupTask(TransferTask task,  int partCount){
        // Throws if the child task has no name.
        String filename = new String(task.getName());

        if( partCount>1) {
            filename = TransferHelper.addPartCountToFilename(filename,partCount);
        }
        else{
            filename = TransferHelper.getRawNameWithoutPart( filename );
        }

        Builder builder = new Builder()
                .setGroupId(task.getGroupId())
                .setCode(task.getAccessCode())
                .setServerID(task.serverID)
                .setRemoteFilePath(task.remoteFilePath)
                .setAlbumId(task.albumId)
                .setCreateTime(System.currentTimeMillis())
                .setUploadPart(partCount)
                ;
        if( task instanceof InstantUploadTask ) {
            // strip the extension unless the action is 4
            if( task.getAction()!=TransferTask.Action.VIDEO_INSTANT_UPLOAD) {
                // lastIndexOf cuts at the last dot, so "a.b.jpg" becomes "a.b"; a name without a
                // dot is left unchanged.
                int extIndex= filename.lastIndexOf(".");
                if( extIndex>=0){
                    filename = filename.substring(0, extIndex);
                }
            }
            builder.setName(filename);

            // map the child task action to the group task action
            if( task.getAction()==TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD || task.getAction()==TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD_DCIM ){
                // Any InstantUploadTask action not listed in these branches leaves the builder's
                // action unset.
                builder.setAction(TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK);
            }else if( task.getAction()==TransferTask.Action.VIDEO_INSTANT_UPLOAD ){
                builder.setAction(TransferTask.Action.INSTANT_UPLOAD_VIDEO_GROUP_TASK);
            }else if( task.getAction()==TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD || task.getAction()==TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD_OFFLINE ){
                builder.setAction(TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK);
            }
        }
        return builder.Build();
    }

    /**
     * The task's uploadPart count becomes UploadInfo.partIndex, so a group built from 3 parts
     * gives partIndex 3.
     */
    public UploadInfo extractUploadInfo( ) {
        return new UploadInfo(uid,groupId, serverID,  authToken, uploadToken, uploadPart);
    }

    public static class Builder extends InstantGroupTaskBuild<Builder>
    {
        /**
         * The builder's albumId fills the folderId slot and fileId fills fileRemoteId.
         */
        public InstantGroupTask Build(){
            return new InstantGroupTask(uid, name, serverID, action, status, localFilePath,remoteFilePath,
                    albumId, fileId, fileSize, networkPolicy, createTime, finishTime, groupId, code, authToken, uploadToken, upload_part, childPartMin, childPartMax);
        }
    }

    protected static abstract class InstantGroupTaskBuild<T extends InstantGroupTaskBuild<T>> extends TaskBuilder<T> {

        /**
         * Tokens start empty rather than null, and the child range starts empty, with its minimum
         * above its maximum, until a setter sets it.
         */
        protected String authToken = "";
        protected String uploadToken = "";
        protected int upload_part=1;
        protected int childPartMin = Integer.MAX_VALUE;
        protected int childPartMax=0;
        protected boolean isTaskFinished=false;

        public T setAuthToken(String token){
            this.authToken = token;
            return (T)this;
        }

        public T setUploadToken(String token){
            this.uploadToken = token;
            return (T)this;
        }

        public T setUploadPart(int part){
            this.upload_part = part;
            return (T)this;
        }

        public T setChildPArtMinIndex(int minIndex) {
            this.childPartMin = minIndex;
            return (T)this;
        }

        public T setChildPartMaxIndex(int childPartMaxIndex) {
            this.childPartMax = childPartMaxIndex;
            return  (T)this;
        }
    }

    /**
     * id, groupId and serverId are fixed, while the tokens and partIndex stay public and can be
     * changed after the object is created.
     */
    public static class UploadInfo {
        public final int id;
        public final int groupId;
        public final String serverId;
        public String authToken;
        public String uploadToken;
        public int partIndex;

        public UploadInfo(int id, int groupId,String serverId,String token, String uploadToken, int partIndex) {
            this.id = id;
            this.groupId =groupId;
            this.serverId = serverId;
            this.authToken = token;
            this.uploadToken = uploadToken;
            this.partIndex = partIndex;
        }

        /**
         * True only when both tokens are non-null and non-empty; for example an auth token "x"
         * with an empty upload token gives false.
         */
        public boolean hasWSInfo(){
            if( authToken == null || authToken.isEmpty()){
                return false;
            }

            if( uploadToken == null || uploadToken.isEmpty()){
                return false;
            }

            return true;
        }
    }


}
