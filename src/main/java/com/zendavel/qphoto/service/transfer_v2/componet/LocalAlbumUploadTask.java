/*
 * Extends the basic transfer task with a bucket ID and adds a builder whose tasks always carry the
 * media-store album bucket upload action. The bucket ID is the only extra state; every other field
 * goes through the shared TransferTask constructor.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class LocalAlbumUploadTask extends TransferTask {

    String bucketId;

    public LocalAlbumUploadTask(int uid, String name, String serverID, int action,
                                int status, String localFilePath, String remoteFilePath,
                                String albumId, String fileId, long fileSize,
                                int networkPolicy, long createTime, long finishTime, int groupId, String accessCode, String bucketId) {
        super(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, finishTime, groupId, accessCode);
        this.bucketId = bucketId;
    }

    public String getBucketId() {
        return bucketId;
    }

    /**
     * This builder layer is typed on itself, so setBucketId can be chained with the inherited
     * setters and still return the concrete builder. bucketId defaults to an empty string, not
     * null.
     */
    public static abstract class LocalAlbumUploadTaskBuild<T extends LocalAlbumUploadTaskBuild<T>> extends TaskBuilder<T> {

        String bucketId = "";

        protected LocalAlbumUploadTaskBuild() {
        }

        public T setBucketId(String bucketId) {
            this.bucketId = bucketId;
            return (T) this;
        }
    }

    public static class Builder extends LocalAlbumUploadTaskBuild<Builder> {
        public LocalAlbumUploadTask Build() {
            // This replaces any action set earlier on the builder, so setAction has no effect on
            // the built task and also changes the builder's own field.
            action = Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD;
            return new LocalAlbumUploadTask(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, finishTime, groupId, code, bucketId);
        }
    }
}
