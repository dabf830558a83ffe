package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder class and the layout it holds. The class needs a public constructor that takes
 * the inflated View.
 */
public class QBU_HolderLayoutPair {
    public final Class<? extends RecyclerView.ViewHolder> holderClass;
    public final int layoutId;

    public QBU_HolderLayoutPair(Class<? extends RecyclerView.ViewHolder> holderClass, int layoutId) {
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    public RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        try {
            return holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holderClass.getName(), e);
        }
    }
}
