/*
 * Base RecyclerView that holds one slot for each kind of listener. Each setter only stores its
 * listener, replaces any earlier one, and clears the slot when given null. The base class calls
 * none of the listeners itself. Subclasses read the protected fields and call the listeners when
 * their adapters see the matching event.
 */
package com.lanmetro.base.ui.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that reports item events to its listeners. Positions given to the listeners count
 * items only, in the order they were added (headers and spaces are not counted).
 */
public class QBU_RecycleView extends RecyclerView {
    /**
     * Receives the item's position, the ImageView to fill and the item data. The view that fires
     * it decides when a load is needed.
     */
    public interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView imageView, Object data);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Object data);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, Object data);
    }

    /**
     * selected is the item's new state. The grid subclass calls this only when the state actually
     * changes.
     */
    public interface OnItemSelectListener {
        void onItemSelect(int position, boolean selected, Object data);
    }

    /**
     * infoView is the view that was tapped, so the listener can, for example, anchor a popup to
     * it.
     */
    public interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View infoView, Object data);
    }

    public interface OnDataEndReachedListener {
        /** @param itemCount the number of items shown when the last one came into view */
        void OnDataEndReached(int itemCount);
    }

    /**
     * These are protected so subclasses can fire them. null means no listener is set, and the grid
     * subclass checks each one for null before calling it.
     */
    protected OnImageLoadingListener mImageLoadingListener = null;
    protected OnItemClickListener mItemClickListener = null;
    protected OnItemLongClickListener mItemLongClickListener = null;
    protected OnItemSelectListener mItemSelectListener = null;
    protected OnItemInfoClickListener mItemInfoClickListener = null;
    protected OnDataEndReachedListener mDataEndReachedListener = null;

    public QBU_RecycleView(Context context) {
        super(context);
    }

    public QBU_RecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_RecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImageLoadingListener(OnImageLoadingListener listener) {
        mImageLoadingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public void setOnItemInfoClickListener(OnItemInfoClickListener listener) {
        mItemInfoClickListener = listener;
    }

    public void setOnDataEndReachedListener(OnDataEndReachedListener listener) {
        mDataEndReachedListener = listener;
    }
}
