/*
 * Drives a RecyclerView in which every summary item can have its own layout and holder class.
 * addTaskSummaryItem appends to mItems, and the adapter reads that list. Each item's position
 * serves as both its id and its view type, so onCreateViewHolder can look up the layout and holder
 * class for that position. Items are only ever appended, which keeps each returned id pointing at
 * the same item. refreshSummary moves to the main thread and rebinds one item, which calls that
 * item's listener again.
 */
package com.lanmetro.base.ui.activity.backgroundtask;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Summary page of the background tasks: one titled item per kind of task. The page adds the items,
 * fills each one in its refresh listener and hears taps in OnSummaryItemClicked.
 */
public abstract class QBU_BGTaskSummaryFragment extends QBU_BaseFragment {

    /**
     * Fills an item's views whenever the item is shown or refreshed.
     */
    public interface OnCustomLayoutRefreshListener {
        void OnCustomLayoutRefresh(RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Holder of the default item layout: two label and value lines under the item title.
     */
    public static class DefaultChildViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each lookup gives null for any id the inflated layout lacks, so a listener working with
         * a custom layout must not rely on these four fields.
         */
        public TextView summaryTittle1;
        public TextView summaryTittle2;
        public TextView summaryContent1;
        public TextView summaryContent2;
        /**
         * Package-private. onBindViewHolder sets it to the item title, but only when the layout
         * has summaryTitle.
         */
        TextView mTitle;

        public DefaultChildViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.summaryTitle);
            summaryTittle1 = itemView.findViewById(R.id.summaryTittle1);
            summaryTittle2 = itemView.findViewById(R.id.summaryTittle2);
            summaryContent1 = itemView.findViewById(R.id.summaryContent1);
            summaryContent2 = itemView.findViewById(R.id.summaryContent2);
        }
    }

    private static class SummaryItem {
        String title;
        int layoutRes;
        /**
         * Must have a public constructor that takes a View, because onCreateViewHolder finds it by
         * reflection.
         */
        Class<? extends DefaultChildViewHolder> holderClass;
        OnCustomLayoutRefreshListener listener;
    }

    private final ArrayList<SummaryItem> mItems = new ArrayList<>();
    private final SummaryAdapter mAdapter = new SummaryAdapter();
    /**
     * Posts to the main looper, so refreshSummary can be called from a worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract void OnSummaryItemClicked(int position);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_bgtask_summary;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        RecyclerView list = rootView.findViewById(R.id.qbu_bgtask_summary_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(mAdapter);
        return true;
    }

    /**
     * Adds an item and returns its id, which refreshSummary and OnSummaryItemClicked use.
     */
    public int addTaskSummaryItem(String title, int layoutRes, Class<? extends DefaultChildViewHolder> holderClass,
                                  OnCustomLayoutRefreshListener listener) {
        SummaryItem item = new SummaryItem();
        item.title = title;
        item.layoutRes = layoutRes;
        item.holderClass = holderClass;
        item.listener = listener;
        mItems.add(item);
        // Notifies the RecyclerView directly, so this must run on the main thread. The returned id
        // is the index of the appended item: 0 for the first, 1 for the next.
        mAdapter.notifyItemInserted(mItems.size() - 1);
        return mItems.size() - 1;
    }

    /**
     * Shows the item again; callable from any thread.
     */
    public void refreshSummary(final int id) {
        mMainHandler.post(() -> {
            // The bounds check runs when the posted task executes, so an id that never existed is
            // ignored instead of throwing.
            if (id >= 0 && id < mItems.size()) {
                mAdapter.notifyItemChanged(id);
            }
        });
    }

    private class SummaryAdapter extends RecyclerView.Adapter<DefaultChildViewHolder> {

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is never reused for an item with a
            // different layout. For example, position 2 always inflates item 2's layout.
            return position;
        }

        @Override
        public DefaultChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SummaryItem item = mItems.get(viewType);
            View view = LayoutInflater.from(parent.getContext()).inflate(item.layoutRes, parent, false);
            try {
                // If the holder class has no public (View) constructor, or the constructor throws,
                // the error is logged and a default holder wraps the same inflated view.
                return item.holderClass.getConstructor(View.class).newInstance(view);
            } catch (Exception e) {
                DebugLog.log(e);
                return new DefaultChildViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(DefaultChildViewHolder holder, final int position) {
            SummaryItem item = mItems.get(position);
            if (holder.mTitle != null) {
                holder.mTitle.setText(item.title);
            }
            // The listener captures the bound position, which stays correct because items are
            // never moved or removed.
            holder.itemView.setOnClickListener(v -> OnSummaryItemClicked(position));
            if (item.listener != null) {
                item.listener.OnCustomLayoutRefresh(holder, position);
            }
        }
    }
}
