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
    public final Class<?> holderClass;
    public final int layoutRes;

    public QBU_HolderLayoutPair(Class<?> holderClass, int layoutRes) {
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        try {
            return (RecyclerView.ViewHolder) holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holderClass.getName(), e);
        }
    }
}
