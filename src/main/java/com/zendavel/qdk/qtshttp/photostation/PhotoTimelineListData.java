/*
 * Keeps one list object for its whole life: setAllItem, set and clear change its contents but
 * never replace it, so a list got from getTimelineList follows later updates.
 */
package com.zendavel.qdk.qtshttp.photostation;

import java.util.ArrayList;
import java.util.List;

/**
 * The months of a timeline, newest first as the NAS sends them. Status 0 means it was read.
 */
public class PhotoTimelineListData {
    public int status = 0;
    private ArrayList<PhotoTimeLineEntry> mTimelineList = new ArrayList<>();

    public ArrayList<PhotoTimeLineEntry> getTimelineList() {
        return mTimelineList;
    }

    public void setAllItem(List<PhotoTimeLineEntry> list) {
        // Copied first, so passing this object's own list survives the clear below.
        ArrayList<PhotoTimeLineEntry> copy = new ArrayList<>(list);
        mTimelineList.clear();
        mTimelineList.addAll(copy);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void set(PhotoTimelineListData source) {
        // A null source leaves status 0 and an empty list.
        clear();
        if (source != null) {
            status = source.status;
            mTimelineList.addAll(source.mTimelineList);
        }
    }

    public void clear() {
        status = 0;
        mTimelineList.clear();
    }
}
