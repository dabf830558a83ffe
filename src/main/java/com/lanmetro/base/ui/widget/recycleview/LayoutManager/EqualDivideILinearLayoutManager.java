/*
 * Sizes each child along the scroll axis to an equal share of the list's inner space. It does so
 * by rewriting the layout params whenever RecyclerView checks them.
 */
package com.lanmetro.base.ui.widget.recycleview.LayoutManager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A LinearLayoutManager whose items share the list's width (or height) equally. */
public class EqualDivideILinearLayoutManager extends LinearLayoutManager {
    public EqualDivideILinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
        int count = getItemCount();
        if (count > 0) {
            if (getOrientation() == HORIZONTAL && getWidth() > 0) {
                // Integer division drops the remainder: width 1000, padding 0 and 3 items give 333
                // pixels each, leaving 1 pixel unused. Before the first layout the size is 0, and
                // the params are left unchanged.
                params.width = (getWidth() - getPaddingLeft() - getPaddingRight()) / count;
            } else if (getOrientation() == VERTICAL && getHeight() > 0) {
                params.height = (getHeight() - getPaddingTop() - getPaddingBottom()) / count;
            }
        }
        return super.checkLayoutParams(params);
    }
}
