package com.lanmetro.base.ui.widget.recycleview.viewholder;

/**
 * A view holder class and the item layout it binds; the class needs a public constructor taking
 * the item view.
 */
public class QBU_HolderLayoutPair {
    public final Class<?> holderClass;
    public final int layoutRes;

    public QBU_HolderLayoutPair(Class<?> holderClass, int layoutRes) {
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }
}
