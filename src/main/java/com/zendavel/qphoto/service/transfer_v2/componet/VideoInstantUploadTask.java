/*
 * A TransferTask for one part of a video uploaded in pieces. Beyond the base task fields it
 * carries an auth token, an upload token, the part index and whether this part ends the sequence.
 * Builder inherits the TaskBuilder fields plus the setters of the self-typed
 * VideoInstantTaskBuilder, forces action to 4 and then passes every collected field to the
 * constructor.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class VideoInstantUploadTask extends TransferTask {

    protected boolean isEndOfSequence = false;
    protected String authToken = "";
    protected String uploadToken ="";
    protected int partitionIndex = 0;

    public VideoInstantUploadTask(int uid, String name, String serverID, int action, int status, String localFilePath, String remoteFilePath,
                                  String albumId, String fileId, long fileSize, int networkPolicy, long createTime,
                                  int groupId, String code, String authToken, String uploadToken, int partIndex, boolean isEndOfSequence) {

        super(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, groupId, code);
        this.authToken = authToken;
        this.uploadToken = uploadToken;
        this.partitionIndex = partIndex;
        this.isEndOfSequence = isEndOfSequence;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    public static class Builder extends VideoInstantTaskBuilder<Builder> {

        public Builder() {
        }

        public VideoInstantUploadTask Build() {
            // Any action set earlier on the builder is overwritten, so every task built here has
            // action 4.
            action = 4;
            return new VideoInstantUploadTask(uid, name, serverID, action, status, localFilePath, remoteFilePath,
                    albumId, fileId, fileSize, networkPolicy, createTime, groupId, code, authToken, uploadToken, partitionIndex, isEndOfSequence);
        }
    }

    /**
     * The self-referencing type parameter lets each setter return the concrete builder type, so a
     * chain such as setAuthToken(...).setPartIndex(2).Build() still reaches Build; the cast to T
     * is unchecked.
     */
    public static abstract class VideoInstantTaskBuilder<T extends VideoInstantTaskBuilder<T>> extends TaskBuilder<T> {
        protected String authToken = "";
        protected String uploadToken ="";
        protected int partitionIndex = 0;
        protected boolean isEndOfSequence = false;


        protected VideoInstantTaskBuilder() {
        }

        public T setAuthToken(String authToken) {
            this.authToken = authToken;
            return (T) this;
        }

        public T setUploadToken(String uploadToken) {
            this.uploadToken = uploadToken;
            return (T) this;
        }

        public T setPartIndex(int partIndex) {
            this.partitionIndex = partIndex;
            return (T) this;
        }

        /**
         * This builder setter shares its name with the task's getter, but it takes the flag and
         * returns the builder.
         */
        public T isEndOfSequence(boolean isEndOfSequence) {
            this.isEndOfSequence = isEndOfSequence;
            return (T) this;
        }


    }

    public boolean isEndOfSequence(){
        return isEndOfSequence;
    }

    public String getAuthToken(){
        return authToken;
    }

    public String getUploadToken(){
        return uploadToken;
    }

    public int getPartitionIndex(){
        return partitionIndex;
    }
}
