package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

/**
 * Holder of a header or item row: its title (R.id.qbu_base_item_title, may be absent) and the
 * row's own data, handed to extraDataBind on each bind.
 */
public class QBU_BaseViewHolder extends RecyclerView.ViewHolder {
    public TextView mTittle;

    public QBU_BaseViewHolder(View itemView) {
        super(itemView);
        mTittle = itemView.findViewById(R.id.qbu_base_item_title);
    }

    public void extraDataBind(Object data) {
    }
}
