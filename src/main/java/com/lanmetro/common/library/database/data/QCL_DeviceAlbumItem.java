package com.lanmetro.common.library.database.data;

/**
 * A photo or video on the phone (item type 1 photo, 2 video), or an album of them: the file, the
 * album (bucket) it is in, what it shows, and whether it was uploaded (transfer status 2).
 */
public class QCL_DeviceAlbumItem {
    private String mThumbnailPath = "";
    private String mFullPath = "";
    private String mPrefix = "";
    private String mAlbumName = "";
    private String mBucketId = "";
    private String mMimeType = "";
    private String mDate = "";
    private String mWidth = "0";
    private String mHeight = "0";
    private int mOrientation = 0;
    private int mItemType = 1;
    private int mTransferStatus = 0;
    private boolean mSelect = false;

    /** The file itself. */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = (thumbnailPath != null) ? thumbnailPath : "";
    }

    /** The album's folder. */
    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String fullPath) {
        mFullPath = (fullPath != null) ? fullPath : "";
    }

    /** The album's folder as a path prefix. */
    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = (prefix != null) ? prefix : "";
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = (albumName != null) ? albumName : "";
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketId(String bucketId) {
        mBucketId = (bucketId != null) ? bucketId : "";
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = (mimeType != null) ? mimeType : "";
    }

    /** The time the file was last changed, in milliseconds, as text. */
    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = (date != null) ? date : "";
    }

    public String getWidth() {
        return mWidth;
    }

    public String getHeight() {
        return mHeight;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public int getTransferStatus() {
        return mTransferStatus;
    }

    public void setTransferStatus(int transferStatus) {
        mTransferStatus = transferStatus;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }
}
