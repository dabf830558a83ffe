package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

/**
 * Base of the app's list and grid adapters: the items, the row layout, the selected positions and
 * the handler that is told about selection changes.
 */
public abstract class ItemBaseAdapter extends BaseAdapter {
    protected Context mContext;
    protected int layoutResource;
    protected ArrayList<QCL_MediaEntry> mPhotoList = new ArrayList<>();
    protected SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    protected Handler mHandler;
}
