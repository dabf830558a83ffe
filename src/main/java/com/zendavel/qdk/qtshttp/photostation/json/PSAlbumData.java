package com.zendavel.qdk.qtshttp.photostation.json;

import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an album listing: status 0 when read, the total number of albums and the page's
 * albums.
 */
public class PSAlbumData {
    public int status = 0;
    public int count = 0;
    public List<PhotoAlbumEntry> data = new ArrayList<>();

    public void setStatus(int status) {
        this.status = status;
    }
}
