/*
 * Wraps the completed-uploads header: it finds the count text and refresh icon under the given
 * layout, writes counts in parentheses, for example 5 becomes "(5)", and shows or collapses the
 * whole layout.
 */
package com.zendavel.qphoto.widget.viewholder;

import android.view.View;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class InstantUploadCompleteRefreshHolder {
    public View itemView = null;
    public View refreshIcon = null;
    public TextView completeCount = null;
    public InstantUploadCompleteRefreshHolder(View completeRefreshLayout){
        itemView = completeRefreshLayout;
        completeCount = (TextView) itemView.findViewById(R.id.instant_upload_complete_numbers_textview);
        refreshIcon = itemView.findViewById(R.id.instant_upload_complete_refresh_imageview);
    }
    public void setCompleteCount(int count){
        if(completeCount != null){
            completeCount.setText("("+count+")");
        }
    }
    /**
     * Uses GONE, so a hidden header frees its space in the parent layout.
     */
    public void show(boolean show){
        itemView.setVisibility((show ? View.VISIBLE : View.GONE));
    }
}
