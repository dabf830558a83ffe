/*
 * Wraps one square media grid cell: the constructor looks up the image, check box, mark and
 * progress bar under the item view once, and callers then use these public views directly or
 * toggle the mark through the two style methods.
 */
package com.zendavel.qphoto.widget.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zendavel.qphoto.R;

public class BaseMediaGridItemHolder {
    public ImageView itemImg;
    public ImageView itemCheckBox;
    public ImageView itemImgMark;
    public ProgressBar itemProgressBar;
    /**
     * Layout resource that the item view passed to the constructor is expected to come from.
     */
    public static final int resuorceID = R.layout.base_media_square_grid_icon;
    public BaseMediaGridItemHolder(View itemView){
        itemImg = (ImageView) itemView.findViewById(R.id.base_media_griditem_img);
        itemImgMark = (ImageView)itemView.findViewById(R.id.base_media_griditem_imgMark);
        itemCheckBox = (ImageView) itemView.findViewById(R.id.base_media_griditem_checkbox);
        itemProgressBar = (ProgressBar)itemView.findViewById(R.id.base_media_griditem_prog);
    }

    /**
     * Shows the mark overlay for a video item; the null check lets layouts without a mark view use
     * the same holder.
     */
    public void setVideoStyle(){
        if(itemImgMark != null){
            itemImgMark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden mark takes no space in the cell.
     */
    public void setPhotoStyle(){
        if(itemImgMark != null){
            itemImgMark.setVisibility(View.GONE);
        }
    }
}
