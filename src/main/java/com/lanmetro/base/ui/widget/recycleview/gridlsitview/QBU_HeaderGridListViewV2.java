/*
 * Grid or list that flattens its groups into mRows, a list of space, header and item rows that
 * GridAdapter displays. Rows are rebuilt only by notifyDataSetChanged, so addItem and the clear
 * calls show nothing until that runs. Each item row carries an index that counts items across all
 * groups in order; this is the position the listeners receive. The span lookup gives item rows one
 * column in grid mode and every other row the full width. Taps and long presses go through
 * onRowClick and onRowLongClick, whose behaviour depends on action mode. A touch listener carries
 * a long-press selection on while the finger moves.
 */
package com.lanmetro.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

import java.util.ArrayList;

/**
 * A grid or list of items in groups, each group under an optional header.
 * Use: registerLayoutPair for each holder class and layout, registerViewModeLayoutMapping to pair
 * a grid layout with a list layout, prepare(), then addHeaderGroup / addItem and
 * notifyDataSetChanged. Display mode 0 is the grid, 1 the list. In action mode selectable items
 * are selected by a tap, by dragging after a long press (enableTouchDrag), or by group through a
 * tap on their header.
 */
public class QBU_HeaderGridListViewV2 extends QBU_RecycleView {
    public interface OnHeaderClickListener {
        void onHeaderClick(int headerIndex, Object tag);
    }

    public interface OnHeaderLongClickListener {
        void onHeaderLongClick(int headerIndex, Object tag);
    }

    public interface OnHeaderSelectListener {
        void onHeaderSelect(int headerIndex, boolean selected, Object tag);
    }

    /** A holder that changes its own look with the display mode. */
    public interface ViewModeChangeInterface {
        void OnViewModeChange(int mode, Object data);
    }

    /**
     * Negative, so it cannot clash with layout pair ids, which start at 0.
     */
    private static final int TYPE_SPACE = -1;
    private static final int ROW_HEADER = 0;
    private static final int ROW_ITEM = 1;
    private static final int ROW_SPACE = 2;

    private static class Item {
        String title;
        boolean selected;
        Object data;
        QBU_DisplayConfig config;
        /**
         * Taken from the counter shared with groups, so each id is positive and unique. The
         * adapter uses it as the row id when stable ids are on.
         */
        long id;
    }

    private static class Group {
        String title;
        /**
         * Both are indices into mViewModeMappings. A headerMapping of -1 means the group has no
         * header row.
         */
        int headerMapping;
        int itemMapping;
        Object tag;
        int topSpace;
        int bottomSpace;
        long id;
        final ArrayList<Item> items = new ArrayList<>();
    }

    /**
     * item and itemIndex are meaningful only for item rows. space is the height in pixels for
     * space rows.
     */
    private static class Row {
        int kind;
        int groupIndex;
        Item item;
        int itemIndex;
        int space;
        long id;
    }

    private final ArrayList<QBU_HolderLayoutPair> mLayoutPairs = new ArrayList<>();
    private final ArrayList<int[]> mViewModeMappings = new ArrayList<>();
    private final ArrayList<Group> mGroups = new ArrayList<>();
    private final ArrayList<Row> mRows = new ArrayList<>();
    private final GridAdapter mAdapter = new GridAdapter();
    private GridLayoutManager mLayoutManager = null;

    private OnHeaderClickListener mHeaderClickListener = null;
    private OnHeaderLongClickListener mHeaderLongClickListener = null;
    private OnHeaderSelectListener mHeaderSelectListener = null;

    /**
     * 0 is the grid and 1 the list. The value is used directly as the index into each two-entry
     * mapping.
     */
    private int mDisplayMode = 0;
    private int mColumnCount = 1;
    private int mItemCount = 0;
    /**
     * Item count at the last data-end call. It starts at -1 so the first check is not blocked.
     */
    private int mLastEndReachedCount = -1;
    /**
     * Stored with each loaded picture. notifyDataSetChanged(false) bumps it so every stored
     * picture no longer matches and is loaded again.
     */
    private int mImageGeneration = 0;
    private long mNextId = 1;
    private boolean mActionMode = false;
    private boolean mAvoidRedundantImageLoad = false;
    private boolean mTitleMarquee = false;
    private boolean mTouchDrag = false;
    private boolean mDragSelecting = false;

    public QBU_HeaderGridListViewV2(Context context) {
        super(context);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the layout manager and adapter; subclasses register their layouts and groups after it. */
    public void prepare() {
        mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Row row = mRows.get(position);
                // With 3 columns, grid mode puts three item rows on a line while headers and
                // spaces take all 3. In list mode every row takes all 3, giving one row per line.
                return row.kind == ROW_ITEM && mDisplayMode == 0 ? 1 : mColumnCount;
            }
        });
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step, so reaching the end is noticed only through
                // scrolling, not when data changes alone.
                checkDataEndReached();
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // An up or cancel event ends drag selection here even when this listener is not
                // intercepting.
                if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mDragSelecting = false;
                }
                // Only moves are intercepted, and only during a drag selection. The list then does
                // not scroll, and onTouchEvent receives the rest of the gesture.
                return mDragSelecting && e.getActionMasked() == MotionEvent.ACTION_MOVE;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Dragging only ever selects, never deselects. A child with no adapter
                    // position gives -1, which setRowSelected ignores.
                    View child = findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        setRowSelected(getChildAdapterPosition(child), true);
                    }
                } else if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    mDragSelecting = false;
                }
            }
        });
    }

    /** @return the id of the pair, for registerViewModeLayoutMapping */
    public int registerLayoutPair(Class<? extends QBU_BaseViewHolder> holderClass, int layoutId) {
        mLayoutPairs.add(new QBU_HolderLayoutPair(holderClass, layoutId));
        // The returned id is the pair's list index, and it is also used as the view type in
        // getItemViewType.
        return mLayoutPairs.size() - 1;
    }

    /** @return the id of the mapping, for addHeaderGroup */
    public int registerViewModeLayoutMapping(int gridLayoutPair, int listLayoutPair) {
        // Stored as {grid, list} so that mDisplayMode can index it directly.
        mViewModeMappings.add(new int[]{gridLayoutPair, listLayoutPair});
        return mViewModeMappings.size() - 1;
    }

    /** A group without a header. */
    public int addHeaderGroup(String title, int itemMapping, QBU_DisplayConfig config, Object tag) {
        return addGroup(title, -1, itemMapping, tag, 0, 0);
    }

    /** A group without a header, with blank space above and below its items. */
    public int addHeaderGroup(String title, int itemMapping, QBU_DisplayConfig config, Object tag, int topSpace, int bottomSpace) {
        return addGroup(title, -1, itemMapping, tag, topSpace, bottomSpace);
    }

    public int addHeaderGroup(String title, int headerMapping, int itemMapping, QBU_DisplayConfig config, Object tag) {
        return addGroup(title, headerMapping, itemMapping, tag, 0, 0);
    }

    /** A group under a header, with blank space above the header and below the items when withSpace. */
    public int addHeaderGroup(String title, int headerMapping, int itemMapping, QBU_DisplayConfig config, Object tag,
                              boolean withSpace, int topSpace, int bottomSpace) {
        // When withSpace is false both spaces are 0, so no space rows are made.
        return addGroup(title, headerMapping, itemMapping, tag, withSpace ? topSpace : 0, withSpace ? bottomSpace : 0);
    }

    private int addGroup(String title, int headerMapping, int itemMapping, Object tag, int topSpace, int bottomSpace) {
        Group group = new Group();
        group.title = title;
        group.headerMapping = headerMapping;
        group.itemMapping = itemMapping;
        group.tag = tag;
        group.topSpace = topSpace;
        group.bottomSpace = bottomSpace;
        // Groups and items share mNextId, which keeps row ids distinct.
        group.id = mNextId++;
        mGroups.add(group);
        return mGroups.size() - 1;
    }

    public void addItem(String title, boolean selected, Object data, QBU_DisplayConfig config, int groupId) {
        Item item = new Item();
        item.title = title;
        item.selected = selected;
        item.data = data;
        item.config = config;
        item.id = mNextId++;
        // groupId is the index returned by addHeaderGroup; an index out of range throws
        // IndexOutOfBoundsException. The item appears only after the next notifyDataSetChanged.
        mGroups.get(groupId).items.add(item);
    }

    /** Removes every group and item. */
    public void clearAll() {
        // The rows on screen still reflect the old groups until notifyDataSetChanged rebuilds
        // them.
        mGroups.clear();
    }

    /** Removes the items and keeps the groups. */
    public void clearAllChild() {
        for (Group group : mGroups) {
            group.items.clear();
        }
    }

    public void notifyDataSetChanged() {
        notifyDataSetChanged(true);
    }

    /** @param keepIconState false loads every picture again, even one already shown */
    public void notifyDataSetChanged(boolean keepIconState) {
        if (!keepIconState) {
            mImageGeneration++;
        }
        mRows.clear();
        mItemCount = 0;
        for (int i = 0; i < mGroups.size(); i++) {
            Group group = mGroups.get(i);
            // A group shows, header and space included, only while it holds items.
            if (group.items.isEmpty()) {
                continue;
            }
            if (group.topSpace > 0) {
                // Row ids for spaces and headers are negative and derived from the group id, so
                // they never meet the positive item ids. For example, group id 2 gives a top space
                // of -6, a header of -7 and a bottom space of -8.
                addRow(ROW_SPACE, i, null, group.topSpace, -group.id * 3);
            }
            if (group.headerMapping >= 0) {
                addRow(ROW_HEADER, i, null, 0, -group.id * 3 - 1);
            }
            for (Item item : group.items) {
                addRow(ROW_ITEM, i, item, 0, item.id);
            }
            if (group.bottomSpace > 0) {
                addRow(ROW_SPACE, i, null, group.bottomSpace, -group.id * 3 - 2);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addRow(int kind, int groupIndex, Item item, int space, long id) {
        Row row = new Row();
        row.kind = kind;
        row.groupIndex = groupIndex;
        row.item = item;
        row.space = space;
        row.id = id;
        if (kind == ROW_ITEM) {
            // The index runs across groups. With group A holding 2 items and group B holding 3,
            // B's first item gets index 2.
            row.itemIndex = mItemCount++;
        }
        mRows.add(row);
    }

    /** @param position the item's position, as the listeners are given it */
    public void notifyItemChanged(int position) {
        // Scans the rows to turn an item index into a row position. An index that matches no item
        // row does nothing.
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).kind == ROW_ITEM && mRows.get(i).itemIndex == position) {
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    public void notifyGroupChanged(int groupId) {
        // groupId does not narrow the rebuild: every row is rebuilt and loaded pictures are kept.
        notifyDataSetChanged();
    }

    public void selectAll(boolean select) {
        for (Group group : mGroups) {
            for (Item item : group.items) {
                // Non-selectable items keep their state. This also covers items not yet shown, and
                // no select listener is called.
                if (item.config.selectable) {
                    item.selected = select;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /** In action mode selectable items show their selection mark and a tap selects them. */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
        // Entering or leaving action mode stops any drag selection in progress.
        mDragSelecting = false;
        mAdapter.notifyDataSetChanged();
    }

    public void setColumnCount(int columnCount) {
        // Values below 1 become 1. Before prepare() the value is only stored, and prepare() uses
        // it.
        mColumnCount = Math.max(1, columnCount);
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(mColumnCount);
        }
    }

    /** 0: grid, 1: list; shown at once. */
    public void setDisPlayMode(int mode) {
        changeDisPlayMode(mode);
    }

    public void changeDisPlayMode(int mode) {
        // Any value other than 1 means the grid.
        mDisplayMode = mode == 1 ? 1 : 0;
        mAdapter.notifyDataSetChanged();
    }

    public void setHasStableId(boolean hasStableId) {
        // The adapter cannot change its stable-id setting while it is attached to a RecyclerView,
        // so it is detached and attached again around the change.
        if (mAdapter.hasStableIds() == hasStableId) {
            return;
        }
        boolean attached = getAdapter() == mAdapter;
        if (attached) {
            setAdapter(null);
        }
        mAdapter.setHasStableIds(hasStableId);
        if (attached) {
            setAdapter(mAdapter);
        }
    }

    /** A picture already loaded for the same data is not asked for again. */
    public void avoidRedundantImageLoad() {
        // No call turns this off again.
        mAvoidRedundantImageLoad = true;
    }

    /** After a long press, dragging over items selects them. */
    public void enableTouchDrag(boolean enable) {
        mTouchDrag = enable;
    }

    public void setTitleTextEllipsizeMarqueeEnable(boolean enable) {
        mTitleMarquee = enable;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mHeaderClickListener = listener;
    }

    public void setOnHeaderLongClickListener(OnHeaderLongClickListener listener) {
        mHeaderLongClickListener = listener;
    }

    public void setOnHeaderSelectListener(OnHeaderSelectListener listener) {
        mHeaderSelectListener = listener;
    }

    private void checkDataEndReached() {
        // Fires once per item count. At 40 items it fires once and then stays quiet until more
        // items change the count.
        if (mDataEndReachedListener == null || mLayoutManager == null || mItemCount == mLastEndReachedCount) {
            return;
        }
        // Searches from the end for the last item row, skipping trailing space rows. It fires when
        // the last visible row position is at or past that row. With no items, nothing fires.
        int last = mLayoutManager.findLastVisibleItemPosition();
        for (int i = mRows.size() - 1; i >= 0; i--) {
            if (mRows.get(i).kind == ROW_ITEM) {
                if (last >= i) {
                    mLastEndReachedCount = mItemCount;
                    mDataEndReachedListener.OnDataEndReached(mItemCount);
                }
                return;
            }
        }
    }

    private void setRowSelected(int rowPosition, boolean selected) {
        if (rowPosition < 0 || rowPosition >= mRows.size()) {
            return;
        }
        Row row = mRows.get(rowPosition);
        // Header, space, non-selectable and unchanged rows are skipped, so the listener hears only
        // real changes.
        if (row.kind != ROW_ITEM || !row.item.config.selectable || row.item.selected == selected) {
            return;
        }
        row.item.selected = selected;
        mAdapter.notifyItemChanged(rowPosition);
        if (mItemSelectListener != null) {
            mItemSelectListener.onItemSelect(row.itemIndex, selected, row.item.data);
        }
    }

    private void onRowClick(int rowPosition) {
        if (rowPosition < 0 || rowPosition >= mRows.size()) {
            return;
        }
        Row row = mRows.get(rowPosition);
        Group group = mGroups.get(row.groupIndex);
        if (row.kind == ROW_HEADER) {
            if (!mActionMode) {
                if (mHeaderClickListener != null) {
                    mHeaderClickListener.onHeaderClick(row.groupIndex, group.tag);
                }
                return;
            }
            // select becomes true when any selectable item is still unselected. For example, with
            // 3 items and 1 unselected, a tap selects all of them; once all are selected, the next
            // tap deselects them.
            boolean select = false;
            for (Item item : group.items) {
                select |= item.config.selectable && !item.selected;
            }
            // Walks the rows after the header while they belong to the same group, which includes
            // the bottom space row that setRowSelected skips.
            for (int i = rowPosition + 1; i < mRows.size() && mRows.get(i).groupIndex == row.groupIndex; i++) {
                setRowSelected(i, select);
            }
            if (mHeaderSelectListener != null) {
                mHeaderSelectListener.onHeaderSelect(row.groupIndex, select, group.tag);
            }
        } else if (row.kind == ROW_ITEM) {
            // In action mode, items that cannot be selected still fall through to the click
            // listener.
            if (mActionMode && row.item.config.selectable) {
                setRowSelected(rowPosition, !row.item.selected);
            } else if (mItemClickListener != null) {
                mItemClickListener.onItemClick(row.itemIndex, row.item.data);
            }
        }
    }

    private boolean onRowLongClick(int rowPosition) {
        if (rowPosition < 0 || rowPosition >= mRows.size()) {
            return false;
        }
        Row row = mRows.get(rowPosition);
        if (row.kind == ROW_HEADER) {
            if (mHeaderLongClickListener != null) {
                mHeaderLongClickListener.onHeaderLongClick(row.groupIndex, mGroups.get(row.groupIndex).tag);
            }
            // A long press on a header is consumed even without a listener.
            return true;
        }
        if (row.kind != ROW_ITEM) {
            // Space rows return false, so the long press is not consumed.
            return false;
        }
        if (!mActionMode && mItemLongClickListener != null) {
            mItemLongClickListener.onItemLongClick(row.itemIndex, row.item.data);
        }
        // In action mode the long-press listener is not called. Instead the item is selected, and
        // dragging starts if enableTouchDrag was set.
        if (mActionMode) {
            setRowSelected(rowPosition, true);
            mDragSelecting = mTouchDrag;
        }
        return true;
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public long getItemId(int position) {
            // The view uses these ids only when stable ids are on.
            return mRows.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            Row row = mRows.get(position);
            Group group = mGroups.get(row.groupIndex);
            if (row.kind == ROW_SPACE) {
                return TYPE_SPACE;
            }
            int mapping = row.kind == ROW_HEADER ? group.headerMapping : group.itemMapping;
            // Returns a layout pair id. For example, mapping {2, 5} in list mode gives view type
            // 5.
            return mViewModeMappings.get(mapping)[mDisplayMode];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_SPACE) {
                View space = new View(parent.getContext());
                // Height starts at 0; binding sets the row's real space.
                space.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                return new QBU_BaseViewHolder(space);
            }
            final RecyclerView.ViewHolder holder = mLayoutPairs.get(viewType).createHolder(parent);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are attached once per holder and read the position at tap time.
                    // onRowClick drops NO_POSITION (-1).
                    onRowClick(holder.getBindingAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onRowLongClick(holder.getBindingAdapterPosition());
                }
            });
            if (holder instanceof QBU_GraphViewHolder && ((QBU_GraphViewHolder) holder).mInfoIcon != null) {
                ((QBU_GraphViewHolder) holder).mInfoIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getBindingAdapterPosition();
                        // The position >= 0 check drops taps while the holder has no adapter
                        // position.
                        if (mItemInfoClickListener != null && position >= 0 && mRows.get(position).kind == ROW_ITEM) {
                            mItemInfoClickListener.OnItemInfoClick(mRows.get(position).itemIndex, v, mRows.get(position).item.data);
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Row row = mRows.get(position);
            if (row.kind == ROW_SPACE) {
                // Space holders are reused only for space rows, so setting the layout param height
                // directly is enough.
                viewHolder.itemView.getLayoutParams().height = row.space;
                return;
            }
            QBU_BaseViewHolder holder = (QBU_BaseViewHolder) viewHolder;
            Group group = mGroups.get(row.groupIndex);
            Object data = row.kind == ROW_HEADER ? group.tag : row.item.data;
            if (holder.mTittle != null) {
                holder.mTittle.setText(row.kind == ROW_HEADER ? group.title : row.item.title);
                if (mTitleMarquee) {
                    holder.mTittle.setSingleLine(true);
                    holder.mTittle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    holder.mTittle.setMarqueeRepeatLimit(-1);
                    // Selection is needed for the marquee to run. Nothing resets these settings,
                    // so they stay on the TextView.
                    holder.mTittle.setSelected(true);
                }
            }
            // Header rows with a picture holder skip picture binding.
            if (holder instanceof QBU_GraphViewHolder && row.kind == ROW_ITEM) {
                bindGraph((QBU_GraphViewHolder) holder, row);
            }
            if (holder instanceof ViewModeChangeInterface) {
                ((ViewModeChangeInterface) holder).OnViewModeChange(mDisplayMode, data);
            }
            // Headers receive the group tag and items receive their own data.
            holder.extraDataBind(data);
        }

        private void bindGraph(QBU_GraphViewHolder holder, Row row) {
            boolean showSelect = mActionMode && row.item.config.selectable;
            if (holder.mSelectIcon != null) {
                holder.mSelectIcon.setVisibility(showSelect ? View.VISIBLE : View.GONE);
                // The mark is set even while hidden, so it is already correct when action mode
                // shows it.
                holder.mSelectIcon.setImageResource(row.item.selected ? R.drawable.qbu_ic_select_on : R.drawable.qbu_ic_select_off);
            }
            if (holder.mInfoIcon != null) {
                holder.mInfoIcon.setVisibility(row.item.config.showInfoIcon && !mActionMode ? View.VISIBLE : View.GONE);
            }
            if (holder.mGraph == null || mImageLoadingListener == null) {
                return;
            }
            Object[] loaded = (Object[]) holder.mGraph.getTag(R.id.qbu_base_item_graph);
            // Skips a reload when the same data object, compared by identity, is bound again in
            // the same generation, for example on a rebind after a selection change.
            if (mAvoidRedundantImageLoad && loaded != null && loaded[0] == row.item.data && (Integer) loaded[1] == mImageGeneration) {
                return;
            }
            // The tag is stored before the request, so a recycled holder bound to other data will
            // not match and loads again.
            holder.mGraph.setTag(R.id.qbu_base_item_graph, new Object[]{row.item.data, mImageGeneration});
            mImageLoadingListener.onImageLoadingRequest(row.itemIndex, holder.mGraph, row.item.data);
        }
    }
}
