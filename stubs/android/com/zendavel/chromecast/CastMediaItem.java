/*
 * Part of the stand-in for the cast library (see ChromeCastManager): what is sent to a cast
 * receiver to show.
 */
package com.zendavel.chromecast;

public class CastMediaItem {
    private String mTitle = "";
    private String mMimeType = "";
    private String mImageUrl = "";
    private String mFileUrl = "";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMimeaType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }
}
