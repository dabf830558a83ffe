package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

/**
 * Base of the photo list adapters: the items, the layout each row inflates, the selected
 * positions and the mode (1: multi-select), and the handler told about selection changes.
 */
public abstract class ItemBaseAdapter extends BaseAdapter {
    protected Context mContext;
    protected int layoutResource;
    protected ArrayList<QCL_MediaEntry> mPhotoList = new ArrayList<QCL_MediaEntry>();
    protected SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    protected int mMode = 0;
    protected Handler mHandler;
}
