/*
 * Defines a list adapter contract for a sticky-header grid: header views by index, a header count,
 * and per-header item counts.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    View getHeaderView(int position, View convertView, ViewGroup parent);

    int getNumHeaders();

    int getCountForHeader(int header);
}
