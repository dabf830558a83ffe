package com.zendavel.qdk.qtshttpapi.photostation;

import java.util.ArrayList;

/**
 * The album and the photos and videos to add to it or remove from it.
 */
public class AddMediaToAlbumConfig {
    private String mAlbumId = "";
    private String mAlbumName = "";
    private ArrayList<XMLFileItem> mPhotoList = new ArrayList<>();
    private ArrayList<XMLFileItem> mVideoList = new ArrayList<>();

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public ArrayList<XMLFileItem> getPhotoList() {
        return mPhotoList;
    }

    public ArrayList<XMLFileItem> getVideoList() {
        return mVideoList;
    }
}
