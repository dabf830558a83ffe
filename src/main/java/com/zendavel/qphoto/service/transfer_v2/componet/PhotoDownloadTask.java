/*
 * Carries a download task plus an image resolution string. A chained builder passes every common
 * field to TransferTask and adds the resolution last. The resolution is stored as given and only
 * read back through its getter.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class PhotoDownloadTask extends TransferTask {


    String imgDLResolution;

    public PhotoDownloadTask(int uid, String name, String serverID, int action,
                             int status, String localFilePath, String remoteFilePath,
                             String albumId, String fileId, long fileSize,
                             int networkPolicy, long createTime, long finishTime, int groupId, String accessCode, String imgDLResolution) {
        super(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, finishTime, groupId, accessCode);
        this.imgDLResolution = imgDLResolution;
    }

    public String getImgDLResolution() {
        return imgDLResolution;
    }


    public static abstract class PhotoDownloadTaskBuild<T extends PhotoDownloadTaskBuild<T>> extends TaskBuilder<T> {

        /**
         * This default applies when setImgDLResolution is never called. The value is passed along
         * as text and is not parsed here.
         */
        String imgDLResolution = "32";

        protected PhotoDownloadTaskBuild() {
        }

        public T setImgDLResolution(String imgDLResolution) {
            this.imgDLResolution = imgDLResolution;
            return (T) this;
        }
    }

    public static class Builder extends PhotoDownloadTaskBuild<Builder> {
        public PhotoDownloadTask Build() {
            // The action is not forced here, so the task keeps whatever setAction gave, or UPLOAD
            // from the base builder's default.
            return new PhotoDownloadTask(uid, name, serverID, action, status,
                    localFilePath, remoteFilePath, albumId, fileId,
                    fileSize, networkPolicy, createTime, finishTime, groupId,
                    code, imgDLResolution);
        }
    }
}
