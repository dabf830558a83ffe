/*
 * Serves the date filter's header rows and, under each header, the list that the children map
 * keeps under that header's text; each row is a single text view.
 */
package com.zendavel.qphoto.uicomponent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the timeline's date filter: the headers ("All", then the years) and under each year
 * its months, looked up by the header text.
 */
public class TimelineDateFilterAdapter extends BaseExpandableListAdapter {
    private final Activity mActivity;
    private final ArrayList<String> mHeaders;
    /**
     * Keyed by header text; a header with no key here shows no children.
     */
    private final HashMap<String, ArrayList<String>> mChildren;

    public TimelineDateFilterAdapter(Activity activity, ArrayList<String> headers, HashMap<String, ArrayList<String>> children) {
        mActivity = activity;
        mHeaders = headers;
        mChildren = children;
    }

    @Override
    public int getGroupCount() {
        return mHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing entry counts as zero children rather than failing.
        ArrayList<String> children = mChildren.get(mHeaders.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this assumes the header has an entry; it is only reached for
        // positions below that count.
        return mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition), convertView, parent);
    }

    private View textRow(int layoutId, String text, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. The framework layouts used here have a TextView as their
        // root, which the cast relies on.
        TextView row = (TextView) (convertView != null ? convertView : mActivity.getLayoutInflater().inflate(layoutId, parent, false));
        row.setText(text);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
