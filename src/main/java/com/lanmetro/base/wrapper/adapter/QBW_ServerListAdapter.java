/*
 * Feeds a list view with the saved servers, drawing each row with the platform's two-line list
 * layout: the server name on top and, below it, a line built from the display flags. The adapter
 * keeps its own copy of the servers, filled by the constructor and replaced by resetServerList, so
 * later changes to the caller's list are not seen until the list is handed over again.
 */
package com.lanmetro.base.wrapper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * The saved servers, one two-line row each: the name, then the host and/or the user name as
 * the display flags ask.
 */
public class QBW_ServerListAdapter extends BaseAdapter {
    /**
     * These are bit flags and may be combined with OR: 3 shows both the host and the user name,
     * and 0 leaves the second line empty.
     */
    public static final int DISPLAY_HOST = 1;
    public static final int DISPLAY_USERNAME = 2;

    private final LayoutInflater mInflater;
    private final int mDisplayFlags;
    private final ArrayList<QCL_Server> mServerList = new ArrayList<>();

    public QBW_ServerListAdapter(Context context, int displayFlags, ArrayList<QCL_Server> serverList) {
        mInflater = LayoutInflater.from(context);
        mDisplayFlags = displayFlags;
        if (serverList != null) {
            mServerList.addAll(serverList);
        }
    }

    /**
     * A null list empties the adapter. With notify false, the view keeps its old rows until
     * notifyDataSetChanged is called.
     */
    public void resetServerList(ArrayList<QCL_Server> serverList, boolean notify) {
        mServerList.clear();
        if (serverList != null) {
            mServerList.addAll(serverList);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mServerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mServerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow its server across a resetServerList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and only their texts are set again, so both text views must be
        // written on every call.
        View row = convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        QCL_Server server = mServerList.get(position);
        String detail = (mDisplayFlags & DISPLAY_HOST) != 0 ? server.getHost() : "";
        if ((mDisplayFlags & DISPLAY_USERNAME) != 0) {
            detail = detail.isEmpty() ? server.getUsername() : detail + "  " + server.getUsername();
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(server.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(detail);
        return row;
    }
}
