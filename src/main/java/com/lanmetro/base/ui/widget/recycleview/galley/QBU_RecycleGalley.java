/*
 * Thumbnail strip backed by the inner GalleyData adapter, which owns the item list and the
 * selected index. prepare() creates the LinearLayoutManager, attaches the adapter and hooks the
 * scroll listener. Before prepare(), the adapter is not attached and changeGalleryOrientation does
 * nothing. Holders come from the pair given to setGalleyLayout, so that pair must be set before
 * the first item is laid out. Each bind shows the data, marks the selection, wires a tap to the
 * click listener, and fires the data-end listener when the last position is bound.
 */
package com.lanmetro.base.ui.widget.recycleview.galley;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of thumbnails, one selected. Items are bound by the holder class of setGalleyLayout; a
 * tap reports the item, reaching the last item asks for more data, and the strip reports when it
 * starts and stops scrolling. Call prepare() once the listeners are set.
 */
public class QBU_RecycleGalley extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(int position, Object data);
    }

    public interface OnDataEndReachedListener {
        void OnDataEndReached(int position);
    }

    public interface OnGalleryScrollListener {
        void OnGalleryScroll(boolean isScroll);
    }

    /** The holder of one item: onDataBind shows the data, onItemGetSelectionFocus the selection. */
    public static abstract class GalleryHolderBase extends RecyclerView.ViewHolder {
        public GalleryHolderBase(View itemView) {
            super(itemView);
        }

        public abstract void onDataBind(Object data);

        public abstract void onItemGetSelectionFocus(Object data, boolean isViewTarget);
    }

    private QBU_HolderLayoutPair mLayoutPair = null;
    private OnItemClickListener mItemClickListener = null;
    private OnDataEndReachedListener mDataEndReachedListener = null;
    private OnGalleryScrollListener mScrollListener = null;
    private final GalleyData mData = new GalleyData();
    private LinearLayoutManager mLayoutManager = null;
    /**
     * Size of the strip across its scrolling axis, taken from the layout params the first time the
     * orientation changes. 0 means it has not been taken yet.
     */
    private int mThickness = 0;

    public QBU_RecycleGalley(Context context) {
        super(context);
    }

    public QBU_RecycleGalley(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGalleyLayout(QBU_HolderLayoutPair layoutPair) {
        mLayoutPair = layoutPair;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDataEndReachedListener(OnDataEndReachedListener listener) {
        mDataEndReachedListener = listener;
    }

    public void setScrollStateListener(OnGalleryScrollListener listener) {
        mScrollListener = listener;
    }

    public void prepare() {
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);
        setAdapter(mData);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mScrollListener != null) {
                    // The listener field is read on every change, so it can be set after
                    // prepare(). Both the dragging and the settling states report true; only the
                    // idle state reports false.
                    mScrollListener.OnGalleryScroll(newState != SCROLL_STATE_IDLE);
                }
            }
        });
    }

    /**
     * @param orientation 0 a horizontal strip, 1 a vertical one, as thick as the layout made the
     *                    strip first
     */
    public void changeGalleryOrientation(int orientation) {
        if (mLayoutManager == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // The thickness is captured once, from the current axis. For example, a horizontal strip
        // with height 120 stores 120. Switching to vertical then gives width 120 and height
        // MATCH_PARENT, and switching back gives width MATCH_PARENT and height 120. The stored
        // value is the raw param, so it can be WRAP_CONTENT rather than pixels.
        if (mThickness == 0) {
            mThickness = mLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL ? params.height : params.width;
        }
        // Any value other than 1 gives a horizontal strip.
        boolean vertical = orientation == 1;
        mLayoutManager.setOrientation(vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        params.width = vertical ? mThickness : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : mThickness;
        // Setting the params again makes the view request a new layout with the changed sizes.
        setLayoutParams(params);
    }

    public GalleyData data() {
        return mData;
    }

    /** The items of the strip and the selected one. */
    public class GalleyData extends Adapter<GalleryHolderBase> {
        private final List<Object> mItems = new ArrayList<>();
        /**
         * -1 means no item is selected.
         */
        private int mSelected = -1;

        public void clear() {
            mItems.clear();
            mSelected = -1;
            notifyDataSetChanged();
        }

        /**
         * @param replace true: the list takes the place of the items shown
         */
        public void addList(List<?> list, boolean replace) {
            // Without replace, the list is appended. In both cases the selected index stays the
            // same number, so after a replace it points at whatever item now sits at that
            // position.
            if (replace) {
                mItems.clear();
            }
            mItems.addAll(list);
            notifyDataSetChanged();
        }

        public void update(int position) {
            // Out-of-range positions are ignored, so update(-1) is harmless when nothing was
            // selected before.
            if (position >= 0 && position < mItems.size()) {
                notifyItemChanged(position);
            }
        }

        /**
         * @param scrollTo true: the strip also scrolls to show it
         */
        public void setSelect(int position, boolean scrollTo) {
            // Both the old and the new position are rebound so the old item loses its mark. For
            // example, moving the selection from 1 to 3 rebinds 1 and 3. Passing -1 clears the
            // selection, and a position beyond the list is stored but nothing is rebound.
            int old = mSelected;
            mSelected = position;
            update(old);
            update(position);
            if (scrollTo && position >= 0 && position < mItems.size()) {
                scrollToPosition(position);
            }
        }

        @Override
        public GalleryHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            // The pair's holder class must extend GalleryHolderBase, otherwise this cast throws
            // ClassCastException.
            return (GalleryHolderBase) mLayoutPair.createHolder(parent);
        }

        @Override
        public void onBindViewHolder(GalleryHolderBase holder, int position) {
            Object item = mItems.get(position);
            holder.onDataBind(item);
            holder.onItemGetSelectionFocus(item, position == mSelected);
            // The position is read when the tap happens, not when the item was bound, so a tap
            // after items move reports the current index. NO_POSITION during pending changes is
            // dropped.
            holder.itemView.setOnClickListener(v -> {
                int at = holder.getAdapterPosition();
                if (mItemClickListener != null && at != NO_POSITION) {
                    mItemClickListener.onItemClick(at, mItems.get(at));
                }
            });
            // Fires during binding. It runs whenever the last item is bound: on first display,
            // after update() or addList, and when it scrolls back into view. The argument is size
            // - 1.
            if (position == mItems.size() - 1 && mDataEndReachedListener != null) {
                mDataEndReachedListener.OnDataEndReached(position);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
