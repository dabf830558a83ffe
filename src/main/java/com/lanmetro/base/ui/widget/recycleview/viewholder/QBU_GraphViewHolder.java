package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.lanmetro.base.ui.R;

/**
 * Holder of an item with a picture: the picture (R.id.qbu_base_item_graph), the selection mark
 * shown in action mode (R.id.qbu_base_item_select) and the info button (R.id.qbu_base_item_info).
 */
public class QBU_GraphViewHolder extends QBU_BaseViewHolder {
    public ImageView mGraph;
    public ImageView mSelectIcon;
    public View mInfoIcon;

    public QBU_GraphViewHolder(View itemView) {
        super(itemView);
        mGraph = itemView.findViewById(R.id.qbu_base_item_graph);
        mSelectIcon = itemView.findViewById(R.id.qbu_base_item_select);
        mInfoIcon = itemView.findViewById(R.id.qbu_base_item_info);
    }
}
