package com.zendavel.qdk.qtshttp.photostation;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

/**
 * One page of a media listing with the totals the NAS reports for the whole listing. Status 0
 * means the listing was read; the wrapper sets -1 when nothing was fetched.
 */
public class PhotoListData {
    private int mStatus = 0;
    private int mPhotoCount = 0;
    private int mVideoCount = 0;
    private int mFolderCount = 0;
    private ArrayList<QCL_MediaEntry> mList = new ArrayList<>();

    public ArrayList<QCL_MediaEntry> getList() {
        return mList;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public int getVideoCount() {
        return mVideoCount;
    }

    public int getFolderCount() {
        return mFolderCount;
    }

    void setCounts(int photoCount, int videoCount, int folderCount) {
        mPhotoCount = photoCount;
        mVideoCount = videoCount;
        mFolderCount = folderCount;
    }

    /**
     * Copies status, totals and items of source into this object; a null source clears it.
     */
    public void set(PhotoListData source) {
        clear();
        if (source != null) {
            mStatus = source.mStatus;
            setCounts(source.mPhotoCount, source.mVideoCount, source.mFolderCount);
            mList.addAll(source.mList);
        }
    }

    public void clear() {
        mStatus = 0;
        setCounts(0, 0, 0);
        mList.clear();
    }
}
