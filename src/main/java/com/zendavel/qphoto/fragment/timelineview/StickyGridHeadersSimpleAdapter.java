/*
 * Contract for a list adapter that also maps each position to a header id and builds the header
 * views.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);

}
