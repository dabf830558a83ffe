/*
 * Lets one shared OnClickListener serve every row: each getView call tags the row with a
 * QBU_UtilViewHolder holding its current position, so the listener reads from the tapped view's
 * tag which row it was.
 */
package com.lanmetro.base.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows report taps to one click listener; each row is tagged with a
 * QBU_UtilViewHolder that tells its position.
 */
public class QBU_CustomizedSimpleAdapter extends SimpleAdapter {
    private View.OnClickListener mClickListener = null;

    public QBU_CustomizedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // A recycled row keeps its holder, which is reused with the new position; a row with any
        // other tag gets a new holder that replaces it.
        QBU_UtilViewHolder holder = row.getTag() instanceof QBU_UtilViewHolder ? (QBU_UtilViewHolder) row.getTag() : new QBU_UtilViewHolder();
        holder.position = position;
        row.setTag(holder);
        // The listener is read on each getView, so setClickListener reaches only rows drawn after
        // it.
        row.setOnClickListener(mClickListener);
        return row;
    }
}
