/*
 * Adapts FolderViewItem entries to list rows, showing each item's icon and tag text in a recycled
 * row layout and routing clicks on the row and the title to the icon view.
 */
package com.zendavel.qphoto.fragment.folderview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class FolderViewListAdapter extends ArrayAdapter<FolderViewItem> {

    /**
     * Caches the row's child views on the row's tag so recycled rows skip repeated findViewById
     * lookups; only the photo, mark, title and date views are filled in.
     */
    static class ViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        TextView txtTitle = null;
        TextView txtDate = null;
        CheckBox chk = null;
        ImageView imgCheck = null;
        ImageView imgPlay = null;
        TextView txtDuration = null;
    }

    public FolderViewListAdapter(Context context) {
        // Passes 0 as the layout resource because getView inflates the row itself.
        super(context, 0);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.photos_list_sub, null);
            holder = new ViewHolder();

            holder.imgPhoto = convertView.findViewById(R.id.imgPhoto);
            holder.imgMark = convertView.findViewById(R.id.imgMark);
            holder.txtTitle = convertView.findViewById(R.id.txtTitle);
            holder.txtDate = convertView.findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder stored on it at first inflation.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imgPhoto.setImageResource(getItem(position).iconRes);
        holder.txtTitle.setText(getItem(position).tag);

        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Clicks on the whole row and on the title both call performClick on the icon, so all
        // three share the icon's one click handler.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.imgPhoto.performClick();
            }
        });

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.imgPhoto.performClick();
            }
        });

        return convertView;
    }
}
