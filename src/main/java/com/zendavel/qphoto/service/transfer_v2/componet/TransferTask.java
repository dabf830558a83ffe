/*
 * Describes one transfer job: its owner, server, local and remote paths, action, status and file
 * size. A static method maps the job to a status object for the transfer view. Tasks are built
 * through TaskBuilder, whose self-typed setters let subclass builders add fields while chaining.
 * Each Build passes every field to the constructor in one fixed order. The MIME type is worked out
 * once from the name, and status is volatile and settable, so threads can share one task object.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import com.zendavel.qphoto.common.util.MimeHelper;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TransferTask {

    /**
     * With source-only retention the annotation leaves nothing at runtime and only marks int
     * values for checks. The three group actions sit at 1024, 1025 and 1026, apart from the file
     * actions 0 to 10.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        int UNSPECIFIC_ACTION = 0;
        /**
         * Equal to UNSPECIFIC_ACTION, so both names mean 0.
         */
        int startValue = 0;
        int UPLOAD = 1;
        int DOWNLOAD = 2;
        int PHOTO_INSTANT_UPLOAD = 3;
        int VIDEO_INSTANT_UPLOAD = 4;
        int VIDEO_INSTANT_UPLOAD_MERGED_COMPLETE_FILE = 5;
        int MEDIA_STORE_ALBUM_BUCKET_UPLOAD = 6;
        int PHOTO_BURST_INSTANT_UPLOAD = 7;
        int TIMELAPSE_INSTANT_UPLOAD = 8;
        int PHOTO_BURST_INSTANT_UPLOAD_DCIM = 9;
        int TIMELAPSE_INSTANT_UPLOAD_OFFLINE = 10;

        // follow action value is dummy task
        int dummyTaskStartValue = 1024;
        int INSTANT_UPLOAD_VIDEO_GROUP_TASK = dummyTaskStartValue;
        int INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK = 1025;
        int INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK = 1026;

    }

    protected int uid = -1;
    protected String name;
    protected String serverID;
    @Action
    protected int action = Action.UPLOAD;
    /**
     * Volatile because setStatus and getStatus may be called from different threads without a
     * lock.
     */
    protected volatile int status = 0;
    protected String localFilePath;
    protected String remoteFilePath;
    protected String albumId = "";
    protected String fileId = "";
    protected int networkPolicy = 0;
    protected long createTime = 0;
    protected long finishTime = 0;
    protected int groupId = 0;
    protected String accessCode = "";
    protected long fileSize = 0;
    /**
     * Set from the name in the constructor and nowhere else.
     */
    protected String mineType = "";
    /**
     * These two flags are set only by force3GTransfer and forcePassSslCertificate, and nothing in
     * this class clears them.
     */
    protected boolean force3GTransfer = false;
    protected boolean forcePassSslCertificate = false;

    public TransferTask(int uid, String name, String serverID, @Action int action,
                        int status, String localFilePath, String remoteFilePath,
                        String albumId, String fileId, long fileSize,
                        int networkPolicy, long createTime, long finishTime, int groupId, String accessCode) {
        this.uid = uid;
        this.name = name;
        this.serverID = serverID;
        this.action = action;
        this.status = status;
        this.localFilePath = localFilePath;
        this.remoteFilePath = remoteFilePath;
        this.albumId = albumId;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.networkPolicy = networkPolicy;
        this.createTime = createTime;
        this.finishTime = finishTime;
        this.groupId = groupId;
        this.accessCode = accessCode;
        // This runs once, after name is stored, and depends only on name. Whatever MimeHelper
        // returns is kept as it is.
        mineType = MimeHelper.getMimeType(name);
    }

    public long getLocalFileLength() {
        if (localFilePath != null && !localFilePath.isEmpty()) {
            File file = new File(localFilePath);
            long fileLength = file.length();
            // The disk length is cached only when no size was given. For example, fileSize 0 and a
            // 2048-byte file give 2048, which is kept for later calls even if the file changes,
            // while a stored 500 wins over any disk length. File.length is 0 for a missing file,
            // so fileSize then stays 0.
            if (fileSize == 0 && fileLength > 0) {
                fileSize = file.length();
            }
            return fileSize;
        }
        // A null or empty path returns 0 without reading fileSize.
        return 0;
    }

    public int getUid() {
        return uid;
    }

    public String getServerID() {
        return serverID;
    }

    public String getName() {
        return name;
    }

    @Action
    public int getAction() {
        return action;
    }

    public int getStatus() {
        return status;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public int getNetworkPolicy() {
        return networkPolicy;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getAlbumId() {
        return albumId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getMineType() {
        return mineType;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileId() {
        return fileId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String code) {
        this.accessCode = code;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void force3GTransfer() {
        force3GTransfer = true;
    }

    public void forcePassSslCertificate() {
        forcePassSslCertificate = true;
    }

    public boolean isWifiOnlyTask() {
        // Only 1 means Wi-Fi only; the default 0 and any other value return false.
        return networkPolicy == 1;
    }

    /**
     * Builds a plain task with whatever action was set, UPLOAD by default.
     */
    public static final class Builder extends TaskBuilder<Builder> {
        public TransferTask Build() {
            return new TransferTask(uid, name, serverID, action, status, localFilePath, remoteFilePath, albumId, fileId, fileSize, networkPolicy, createTime, finishTime, groupId, code);
        }
    }

    /**
     * T is the concrete builder, so each setter's unchecked cast (T) this holds as long as
     * subclasses pass themselves, as Builder extends TaskBuilder<Builder> does. The defaults are
     * empty strings, uid -1 and UPLOAD, so an unset field is never null unless a setter passes
     * null.
     */
    public static abstract class TaskBuilder<T extends TaskBuilder<T>> {

        int uid = -1;
        String name = "";
        String serverID = "";
        @Action
        int action = Action.UPLOAD;
        int status = 0;
        String localFilePath = "";
        String remoteFilePath = "";
        String albumId = "";
        String fileId = "";
        long fileSize = 0;
        int networkPolicy = 0;
        long createTime = 0;
        long finishTime = 0;
        int groupId = 0;
        /**
         * Becomes the task's accessCode when a Build passes it as the last constructor argument.
         */
        String code = "";

        protected TaskBuilder() {
        }

        public T setUid(int uid) {
            this.uid = uid;
            return (T) this;
        }

        public T setName(String name) {
            this.name = name;
            return (T) this;
        }

        public T setServerID(String serverID) {
            this.serverID = serverID;
            return (T) this;
        }

        public T setAction(@Action int action) {
            this.action = action;
            return (T) this;
        }

        public T setStatus(int status) {
            this.status = status;
            return (T) this;
        }

        public T setLocalFilePath(String localFilePath) {
            this.localFilePath = localFilePath;
            return (T) this;
        }

        public T setRemoteFilePath(String remoteFilePath) {
            this.remoteFilePath = remoteFilePath;
            return (T) this;
        }

        public T setAlbumId(String albumId) {
            this.albumId = albumId;
            return (T) this;
        }

        public T setFileId(String fileId) {
            this.fileId = fileId;
            return (T) this;
        }

        public T setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return (T) this;
        }

        public T setNetworkPolicy(int networkPolicy) {
            this.networkPolicy = networkPolicy;
            return (T) this;
        }

        public T setCreateTime(long createTime) {
            this.createTime = createTime;
            return (T) this;
        }

        public T setFinishTime(long finishTime) {
            this.finishTime = finishTime;
            return (T) this;
        }

        public T setGroupId(int groupId) {
            this.groupId = groupId;
            return (T) this;
        }

        public T setCode(String code) {
            this.code = code;
            return (T) this;
        }
    }


    /**
     * The task must not be null, because getAction is called on it directly. The first constructor
     * argument groups actions, and the second carries the task's status.
     */
    public static QBU_BGTaskStatus getQBU_BGTaskStatus(TransferTask task) {
        QBU_BGTaskStatus status = null;
        switch (task.getAction()) {
            case TransferTask.Action.UPLOAD:
            case TransferTask.Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD:
                status = new QBU_BGTaskStatus(2, task.getStatus());
                break;
            case TransferTask.Action.DOWNLOAD:
                status = new QBU_BGTaskStatus(4, task.getStatus());
                break;
            case TransferTask.Action.VIDEO_INSTANT_UPLOAD:
            case TransferTask.Action.VIDEO_INSTANT_UPLOAD_MERGED_COMPLETE_FILE:
            case TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD:
            case TransferTask.Action.INSTANT_UPLOAD_VIDEO_GROUP_TASK:
            case TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK:
            case TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK:
                status = new QBU_BGTaskStatus(8, task.getStatus());
                break;
            // Any other action, such as PHOTO_INSTANT_UPLOAD, PHOTO_BURST_INSTANT_UPLOAD_DCIM or
            // either timelapse upload, gets group 1 and status 0, so the task's own status is not
            // passed on.
            default:
                status = new QBU_BGTaskStatus(1, 0);

        }

        return status;
    }
}
