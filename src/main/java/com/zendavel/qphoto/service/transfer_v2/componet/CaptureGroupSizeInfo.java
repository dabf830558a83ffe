/*
 * Adds up two byte counts for one capture group, the total to upload and the amount uploaded, and
 * formats each for display using the given Context. It also has flags and a counter that callers
 * set directly to mark files deleted from the group.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class CaptureGroupSizeInfo {

    private long uploadedFileSize=0;
    private long totalFileSize=0;
    private int groupId;
    private Context mContext;

    /**
     * Public and not touched by any method here, so callers read and write these fields directly.
     */
    public int extraDeleteCount =0;
    public boolean isFileDeleted =false;

    public CaptureGroupSizeInfo(Context mContext, int groupId) {
        this.mContext = mContext;
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public long getUploadedFileSize() {
        return uploadedFileSize;
    }

    public void increaseUploadedFileSize(long uploadedFileSize) {
        this.uploadedFileSize += uploadedFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    /**
     * Passes the raw byte count to QCL_FileSizeConvert together with the stored Context and
     * returns its string.
     */
    public String getTotalFileSizeString(){
        return QCL_FileSizeConvert.convertToStringRepresentation(mContext, totalFileSize);
    }

    public void increaseTotalFileSize(long totalUploadFileSize) {
        this.totalFileSize += totalUploadFileSize;
    }

    /**
     * Subtracts without any lower bound, so callers must keep the decreases in step with the
     * earlier increases.
     */
    public void decreaseTotalFileSize(long totalUploadFileSize) {
        this.totalFileSize -= totalUploadFileSize;
    }

    public String getUplaodedFileSizeString(){
        return QCL_FileSizeConvert.convertToStringRepresentation(mContext, uploadedFileSize);
    }

    public void markSomeFileDeleted()
    {
        // Only sets the flag; nothing in this class ever clears it.
        isFileDeleted =true;
    }
}
