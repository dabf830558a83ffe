/*
 * Shows photo albums in a header grid/list view under a single "Albums" group. prepare registers a
 * grid holder and a list holder layout for that group and saves the group id. addAlbumItem then
 * adds each album under that id, with a title picked from the entry. Each holder's extraDataBind
 * turns the album's photo and video counts into one info line.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qphoto.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;

public class QphotoAlbumView extends QBU_HeaderGridListViewV2 {
    /**
     * One display config instance is shared by every album item added through addAlbumItem.
     */
    private QBU_DisplayConfig albumConfig = new QBU_DisplayConfig(false, true);
    /**
     * Stays 0 until prepare runs, so albums added before then go to group 0.
     */
    private int mAlbumGroupId = 0;
    public QphotoAlbumView(Context context) {
        super(context);
    }

    public QphotoAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QphotoAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void prepare() {
        super.prepare();
        int albumLayoutMap = registerViewModeLayoutMapping(registerLayoutPair(AlbumGridHolder.class, com.zendavel.qphoto.R.layout.qphoto_base_album_item),
                registerLayoutPair(AlbumListHolder.class, com.zendavel.qphoto.R.layout.qphoto_base_list_album_item));
        mAlbumGroupId = addHeaderGroup("Albums", albumLayoutMap, new QBU_DisplayConfig(false, false), null);
    }

    /**
     * The title is getName() when the entry has a non-empty name id, otherwise getAlbumTitle().
     * The entry itself becomes the item's data that extraDataBind receives.
     */
    public void addAlbumItem(PhotoAlbumEntry entry, boolean selected) {
        String title = "";
        if (!entry.getNameId().isEmpty()){
            title = entry.getName();
        }else{
            title = entry.getAlbumTitle();
        }
        addItem( title, selected, entry, albumConfig, mAlbumGroupId);
    }

    public static class AlbumGridHolder extends QBU_GraphViewHolder {
        public TextView mInfoText;

        public AlbumGridHolder(View itemView) {
            super(itemView);
            mInfoText = itemView.findViewById(R.id.qbu_base_item_media_extra_info);
        }

        @Override
        public void extraDataBind(Object obj) {
            if (obj instanceof PhotoAlbumEntry) {
                PhotoAlbumEntry albumEntry = (PhotoAlbumEntry) obj;
                String photoCount = albumEntry.getPhotoCount();
                String videoCount = albumEntry.getVideoCount();
                String showText = "";
                if (!photoCount.isEmpty() && !photoCount.equals("0")) {
                    showText += photoCount + " " + mInfoText.getContext().getString(R.string.str_photos);
                }

                if (!videoCount.isEmpty() && !videoCount.equals("0") && !QCL_BoxServerUtil.isTASDevice()) {
                    if (showText.isEmpty()) {
                        showText += videoCount + " " + mInfoText.getContext().getString(R.string.str_videos);
                    } else {
                        showText += " , " + videoCount + " " + mInfoText.getContext().getString(R.string.str_videos);
                    }
                }

                mInfoText.setText(showText);
            }
        }
    }
    public static class AlbumListHolder extends QBU_GraphViewHolder {
        /**
         * Looks up the play icon, color label, rating bar and info text views from the list
         * layout; only the info text is written below.
         */
        public AlbumListHolder(View itemView) {
            super(itemView);
            mPlayIcon = itemView.findViewById(R.id.qbu_base_item_play);
            mExtraInfoText = itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            mColorLabelTextView = itemView.findViewById(R.id.txtColorlabel);
            mRatingBar = (RatingBar)itemView.findViewById(R.id.ratingbar);
        }

        public ImageView mPlayIcon;
        public TextView mExtraInfoText;
        public TextView mColorLabelTextView;
        public RatingBar mRatingBar;

        @Override
        public void extraDataBind(Object obj) {
            if (obj instanceof PhotoAlbumEntry) {
                PhotoAlbumEntry albumEntry = (PhotoAlbumEntry) obj;
                String photoCount = albumEntry.getPhotoCount();
                String videoCount = albumEntry.getVideoCount();
                String showText = "";
                if (!photoCount.isEmpty() && !photoCount.equals("0")) {
                    showText += photoCount + " " + mExtraInfoText.getContext().getString(R.string.str_photos);
                }

                if (!videoCount.isEmpty() && !videoCount.equals("0") && !QCL_BoxServerUtil.isTASDevice()) {
                    if (showText.isEmpty()) {
                        showText += videoCount + " " + mExtraInfoText.getContext().getString(R.string.str_videos);
                    } else {
                        showText += " , " + videoCount + " " + mExtraInfoText.getContext().getString(R.string.str_videos);
                    }
                }
                mExtraInfoText.setText(showText);
            }
        }
    }
}
