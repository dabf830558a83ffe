package com.zendavel.qdk.qtshttp.photostation;

import java.util.ArrayList;

/**
 * Albums returned by an album listing or by album creation (the new album comes first).
 */
public class PhotoAlbumData {
    private ArrayList<PhotoAlbumEntry> mAlbumList = new ArrayList<>();

    public ArrayList<PhotoAlbumEntry> getAlbumList() {
        return mAlbumList;
    }

    public void set(PhotoAlbumData source) {
        clear();
        if (source != null) {
            mAlbumList.addAll(source.mAlbumList);
        }
    }

    public void clear() {
        mAlbumList.clear();
    }
}
