/*
 * A horizontal, snapping picker of camera modes built on RecyclerView, showing viewItemNumber
 * cells with the selected mode in the middle. ModeItemList pads the mode list with blank cells on
 * each side, so the first and last modes can reach the centre, and maps modes to adapter
 * positions. centerItemPosition is the shared selection: setCenterMode, the swipe methods, taps
 * and the scroll listener all set it. onBindViewHolder highlights that position and reports its
 * mode to OnModeChangeListener. Modes added with addMode appear after notifyDataSetChange.
 */
package com.lanmetro.camera2lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;

import com.lanmetro.base.ui.widget.recycleview.LayoutManager.EqualDivideILinearLayoutManager;
import com.lanmetro.camera2lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModePicker extends RecyclerView {
    private LayoutManager mLayoutManager = null;
    private ModePickAdapter mAdapter = null;
    private ModeItemList mItemList;
    private SnapHelper mSnapHelper;
    /**
     * Adapter position of the selected cell, padding included; with five visible cells, the first
     * mode sits at position 2.
     */
    private int centerItemPosition = 0;
    private int viewItemNumber = 5;
    private ModeScrollListener modeScrollListener;
    private OnModeChangeListener mListener;

    public ModePicker(Context context) {
        super(context);
        init();
    }

    public ModePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * SnapHelperOneByOne makes flings snap to the nearest neighbour cell. Change animations are
     * turned off, so full rebinds do not cross-fade the cells.
     */
    private void init() {
        mLayoutManager = new EqualDivideILinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mAdapter = new ModePickAdapter();
        mItemList = new ModeItemList(viewItemNumber);
        mSnapHelper = new SnapHelperOneByOne();
        mSnapHelper.attachToRecyclerView(this);
        mAdapter.setHasStableIds(true);
        setAdapter(mAdapter);
        setHasFixedSize(true);
        ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        setLayoutManager(mLayoutManager);

        modeScrollListener = new ModeScrollListener();
        addOnScrollListener(modeScrollListener);

    }

    public void addMode(int mode, String text) {
        mItemList.addMode(new ModeData(mode, text));
    }

    public void notifyDataSetChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setCenterMode(int mode) {
        // Unknown modes are ignored. centerItemPosition is updated even when no scroll is needed;
        // the highlight and the listener follow only when that cell is next bound.
        int uiPosition = mItemList.getModeUiPosition(mode);
        if (uiPosition != -1) {
            if (uiPosition != centerItemPosition) {
                Log.i("ModePicker", "Scroll to :" + uiPosition);
                smoothScrollToPosition(uiPosition);
            }
            centerItemPosition = uiPosition;
        }
    }

    public void swipeRight() {
        // Moves the selection one mode to the right, unless that would land on padding. With 3
        // modes and padding 2, positions 2 to 4 are valid, so from 4 nothing happens.
        int newPosition = centerItemPosition + 1;
        if (mItemList.isInModeRange(newPosition)) {
            smoothScrollToPosition(newPosition);
            centerItemPosition = newPosition;
        }
    }

    public void swipeLeft() {
        // Works like swipeRight in the other direction; from position 2 nothing happens.
        int newPosition = centerItemPosition - 1;
        if (mItemList.isInModeRange(newPosition)) {
            smoothScrollToPosition(newPosition);
            centerItemPosition = newPosition;
        }
    }

    public void setOnModeChangeListener(OnModeChangeListener listener){
        mListener = listener;
    }

    private class ModeData {
        public final int mode;
        public final String modeText;

        public ModeData(final int mode, final String text) {
            this.mode = mode;
            this.modeText = text;
        }
    }

    /**
     * Converts between modes and adapter positions, where position = data index + paddingItem. A
     * mode id that is already present is dropped, so the first entry wins.
     */
    public class ModeItemList {
        private List<ModeData> dataList;
        private HashMap<Integer, Integer> uModeCheck;
        private int itemsPerRow;
        private int paddingItem = 0;

        public ModeItemList(int itemsPerRow) {
            this.itemsPerRow = itemsPerRow;
            // Half the visible count, rounded down: 5 visible cells give 2 blank cells on each
            // side.
            this.paddingItem = itemsPerRow / 2;
            dataList = new ArrayList<>();
            uModeCheck = new HashMap<>();
        }


        public int getPaddingItems() {
            return paddingItem;
        }

        /**
         * Returns null for padding positions and out-of-range ones; the adapter draws these as
         * invisible cells.
         */
        public ModeData get(int uiPosition) {
            if (dataList.size() > 0) {
                int dataPos = uiPosition - paddingItem;
                if (dataPos >= 0 && dataPos < dataList.size()) {
                    return dataList.get(dataPos);
                }
            }
            return null;
        }

        public int getModes() {
            return dataList.size();
        }

        public int getCenterItemUIPosition(int leftUIPosition) {
            int ret = -1;
            if (dataList.size() > 0) {
                ret = leftUIPosition + paddingItem;
            }
            return ret;
        }

        public boolean isInModeRange(int uiPosition) {
            return (uiPosition >= paddingItem && uiPosition < paddingItem + dataList.size());
        }

        public int getUIItemCount() {

            // Padding is added at both ends only when there are modes: 3 modes with padding 2 give
            // 7 cells, and no modes give 0.
            return dataList.size() > 0 ? dataList.size() + paddingItem * 2 : 0;
        }

        public void addMode(ModeData data) {
            // uModeCheck stores the data index at which each mode was added.
            if (uModeCheck.get(data.mode) == null) {
                uModeCheck.put(data.mode, dataList.size());
                dataList.add(data);
            }
        }

        private int getModePosition(int mode) {
            Integer tmp = uModeCheck.get(mode);
            if (tmp != null) {
                return tmp.intValue();
            }
            return -1;
        }

        public int getModeUiPosition(int mode) {
            int pos = getModePosition(mode);
            if (pos != -1) {
                return pos + paddingItem;
            }
            return -1;
        }

        public void clear() {
            dataList.clear();
            uModeCheck.clear();
        }
    }

    private class PickModeHolder extends RecyclerView.ViewHolder {
        public ModeData data;
        public TextView modeTextView;

        public PickModeHolder(@NonNull View rootView) {
            super(rootView);
            modeTextView = rootView.findViewById(R.id.mode_text);
        }

        public void setSelectEffect(boolean isSelect) {
            modeTextView.setTextColor((isSelect ? getResources().getColor(R.color.colorCameraModeChangeInfo) : getResources().getColor(R.color.qbu_white)));
        }
    }

    public class SnapHelperOneByOne extends LinearSnapHelper {
        @Override
        public int findTargetSnapPosition(LayoutManager layoutManager, int velocityX, int velocityY) {
            final int defaultPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);

            if (defaultPosition == RecyclerView.NO_POSITION)
                return defaultPosition;

            final View currentView = findSnapView(layoutManager);

            final int currentPosition = layoutManager.getPosition(currentView);

            if (currentPosition == defaultPosition)
                return defaultPosition;

            // move at most one item per fling
            if (defaultPosition > currentPosition)
                return currentPosition + 1;
            else
                return currentPosition - 1;
        }
    }

    public class ModePickAdapter extends RecyclerView.Adapter<PickModeHolder> implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping a cell other than the centre one selects it, scrolls it to the middle and
            // rebinds all cells, so the highlight moves and the listener fires.
            int position = mLayoutManager.getPosition(v);
            if (centerItemPosition != position) {
                centerItemPosition = position;
                smoothScrollToPosition(centerItemPosition);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public PickModeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PickModeHolder holder = null;
            try {
                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_mode_text, parent, false);
                holder = new PickModeHolder(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PickModeHolder holder, int position) {
            ModeData data = mItemList.get(position);
            if (data != null) {
                // The tag holds the bound ModeData, so the text is reset only when the holder
                // shows a different mode.
                if (holder.itemView.getTag() == null || ((ModeData) holder.itemView.getTag()) != data) {
                    holder.itemView.setTag(data);
                    holder.modeTextView.setText(data.modeText);
                }
                holder.itemView.setVisibility(VISIBLE);
                holder.itemView.setOnClickListener(this);
            } else {
                holder.itemView.setVisibility(INVISIBLE);
                holder.itemView.setOnClickListener(null);
            }
            boolean isSelect = (position == centerItemPosition);
            holder.setSelectEffect(isSelect);
            // The listener fires whenever the centre cell is bound with a mode, so each full
            // rebind reports the current mode again.
            if(isSelect && data!=null && mListener!=null){
                mListener.onModeChanged(data.mode);
            }
        }

        @Override
        public int getItemCount() {
            return mItemList.getUIItemCount();
        }
    }

    private class ModeScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // When scrolling stops, the snapped view becomes the selection and a full rebind moves
            // the highlight. If no snap view is found, the selection stays as it was.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                final View centerView = mSnapHelper.findSnapView(mLayoutManager);
                if (centerView != null) {
                    centerItemPosition = mLayoutManager.getPosition(centerView);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public interface OnModeChangeListener{
        void onModeChanged(int mode);
    }

}
