/*
 * Extends TransferTask with the fields of one instant-upload item: the two tokens, its part index,
 * whether it ends a sequence, and the timing, resolution, visibility and speed settings. Instances
 * come from the fluent Builder, whose generic InstantTaskBuilder base lets subclasses chain
 * setters and still get their own builder type back.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class InstantUploadTask extends TransferTask {

    protected boolean isEndOfSequence;

    protected String authToken;
    protected String uploadToken;
    protected int partitionIndex;
    protected long interval;
    protected long duration;
    protected String resolution;
    protected boolean showHiddenSource;
    protected String videoSpeed;



    /**
     * The value passed as lastUploadSize fills the fileSize slot of TransferTask; Build passes the
     * builder's fileSize here.
     */
    public InstantUploadTask(int uid, String name, String serverID, int action, int status, String localFilePath
            , String remoteFilePath, String folderId, String fileRemoteId, long lastUploadSize, int networkPolicy, long createTime, long finishTime, int group, @ErrorCode String errorCode,
                             String authToken, String uploadToken, int partitionIndex, boolean isEndOfSequence, long interval, long duration, String resolution, boolean showHiddenSource, String videoSpeed) {
        super(uid, name, serverID, action, status, localFilePath,remoteFilePath,
                folderId, fileRemoteId, lastUploadSize, networkPolicy, createTime, finishTime, group,errorCode);
        this.authToken = authToken;
        this.uploadToken = uploadToken;
        this.partitionIndex = partitionIndex;
        this.isEndOfSequence = isEndOfSequence;
        this.interval = interval;
        this.duration = duration;
        this.resolution = resolution;
        this.showHiddenSource = showHiddenSource;
        this.videoSpeed = videoSpeed;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }


    public boolean isEndOfSequence() {
        return isEndOfSequence;
    }


    public String getAuthToken() {
        return authToken;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public int getPartitionIndex() {
        return partitionIndex;
    }

    public long getInterval() {
        return interval;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Returns the showHiddenSource field that the constructor stored.
     */
    public boolean isShowHiddenResource() {
        return showHiddenSource;
    }

    public String getVideoSpeed() {
        return videoSpeed;
    }

    public static class Builder extends InstantTaskBuilder<InstantUploadTask.Builder>
    {
        public InstantUploadTask Build(){
            // albumId is passed as folderId and fileId as fileRemoteId.
            return new InstantUploadTask(uid, name, serverID, action, status, localFilePath,
                    remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, finishTime,
                    groupId, code, authToken, uploadToken, partitionIndex, isEndOfSequence, interval, duration, resolution, showHiddenResource, videoSpeed);
        }
    }



    /**
     * Defaults: tokens and resolution are empty, part index, interval and duration are 0,
     * showHiddenResource is true, and videoSpeed stays null unless it is set.
     */
    public static abstract class InstantTaskBuilder<T extends InstantTaskBuilder<T>> extends TaskBuilder<T>{


        protected String authToken   = "";
        protected String uploadToken = "";
        protected int partitionIndex =0;
        protected boolean isEndOfSequence =false ;
        protected long interval = 0;
        protected long duration = 0;
        protected String resolution = "";
        protected boolean showHiddenResource = true;
        protected String videoSpeed;

        protected InstantTaskBuilder() {}

        public T setAuthToken(String token){
            this.authToken = token;
            return (T)this;
        }

        public T setUploadToken(String token){
            this.uploadToken = token;
            return (T)this;
        }

        public T setPartIndex(int partIndex){
            this.partitionIndex = partIndex;
            return (T)this;
        }

        /**
         * Unlike the other setters this has no "set" prefix, but it still stores the value and
         * returns the builder for chaining.
         */
        public T isEndOfSequence( boolean isEndOfSequence){
            this.isEndOfSequence = isEndOfSequence;
            return (T)this;
        }

        public T setInterval(long interval){
            this.interval = interval;
            return (T)this;
        }

        public T setDuration(long duration) {
            this.duration = duration;
            return (T)this;
        }

        public T setResolution(String resolution) {
            this.resolution = resolution;
            return (T)this;
        }

        public T setShowHiddenResource(boolean showHiddenResource) {
            this.showHiddenResource = showHiddenResource;
            return (T)this;
        }

        public T setVideoSpeed(String videoSpeed) {
            this.videoSpeed = videoSpeed;
            return (T)this;
        }
    }




}
