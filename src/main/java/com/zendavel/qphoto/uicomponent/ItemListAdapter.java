/*
 * Binds each media entry of a list to a row view, choosing a photo layout or a video layout by the
 * view type the superclass reports for its position. getView either inflates a layout and keeps
 * its child views in a holder tag, or reuses a recycled row's holder. It then fills in the
 * thumbnail, the title or duration, and the selection checkbox. imageLoaderSet builds a thumbnail
 * URL and file id from the session and entry, records both on the entry, and hands them to
 * PhotoDisplayUtil for loading. State inherited from the superclass is read throughout: the list,
 * context, grid size, session, server, mode and selected-ids map.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ItemListAdapter extends ItemGridAdapter {
    /**
     * Compared against getItemViewType(position): a type of 0 uses the photo row layout, and any
     * other value uses the video row layout.
     */
    private int PHOTO_TYPE_LAYOUT = 0;
    private int VIDEO_TYPE_LAYOUT = 1;

    /**
     * All state is kept by the superclass; photoList is the list that getCount, getItem and
     * getView index by position.
     */
    public ItemListAdapter(Context context, int gridSize, ArrayList<QCL_MediaEntry> photoList, QCL_Session session) {
        super(context, gridSize, photoList,session);
    }

    @Override
    public int getCount() {
        return mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = null;
        PhotoViewHolder photoViewHolder = null;
        VideoViewHolder videoViewHolder = null;
        // Rows are built only for a non-null list and a position inside it; otherwise item stays
        // null and getView returns null.
        if(mPhotoList != null && (mPhotoList == null || mPhotoList.size() > position)) {

            int currentType = getItemViewType(position);
            QCL_MediaEntry entry = mPhotoList.get(position);
            // A new row inflates the layout for its type and sizes the thumbnail to an mGridSize
            // square. It keeps its child views in a holder set as the view's tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                if (currentType == PHOTO_TYPE_LAYOUT) {
                    convertView =  View.inflate(mContext, R.layout.photos_sub, null);
                    photoViewHolder = new PhotoViewHolder();
                    photoViewHolder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
                    photoViewHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));;
                    photoViewHolder.imgMark = (ImageView)convertView.findViewById(R.id.imgMark);
                    photoViewHolder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
                    photoViewHolder.imgCheck= (ImageView)convertView.findViewById(R.id.item_checkbox);
                    convertView.setTag(photoViewHolder);
                } else {
                    convertView =  View.inflate(mContext, R.layout.videos_sub, null);
                    videoViewHolder = new VideoViewHolder();
                    videoViewHolder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgVideo);
                    videoViewHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));;
                    videoViewHolder.imgMark = (ImageView)convertView.findViewById(R.id.imgMark);
                    videoViewHolder.txtDate = (TextView)convertView.findViewById(R.id.txtDuration);
                    videoViewHolder.imgCheck= (ImageView)convertView.findViewById(R.id.item_checkbox);
                    convertView.setTag(videoViewHolder);

                }
            }
            else {
                // A recycled row is cast to the holder of the current type, so this relies on
                // recycled views being built for the same type; the other holder stays null.
                if (currentType == PHOTO_TYPE_LAYOUT)
                    photoViewHolder = (PhotoViewHolder)convertView.getTag();
                else
                    videoViewHolder = (VideoViewHolder) convertView.getTag();
            }

            // A null entry keeps whatever the recycled row last showed, apart from the background
            // set below.
            if(entry != null) {
                if (currentType == PHOTO_TYPE_LAYOUT) {

                    // The thumbnail load starts first; for a folder with an empty id, the default
                    // grid icon is then set directly on the same view.
                    imageLoaderSet(entry, photoViewHolder.imgPhoto, null, R.drawable.ic_photo_grid);

                    // Only folders show their file name; a folder with an empty id also hides the
                    // mark.
                    if("folder".equals(entry.getMediaType())) {
                        photoViewHolder.txtTitle.setText(entry.getFileName());
                        photoViewHolder.txtTitle.setVisibility(View.VISIBLE);
                        if (Utils.isStringEmpty(entry.getId())){
                            photoViewHolder.imgMark.setVisibility(View.INVISIBLE);
                            photoViewHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
                        }
                    }else{
                        // Non-folder entries hide title and mark with GONE, so those views take no
                        // space in the row.
                        photoViewHolder.txtTitle.setVisibility(View.GONE);
                        photoViewHolder.imgMark.setVisibility(View.GONE);
                    }

                    // Mode 1 shows the checkbox image matching entry.isSelect(). Any other mode
                    // hides it and clears the entry's selection as the row is bound, so redrawn
                    // rows lose their selection after leaving mode 1.
                    if (mMode == 1){
                        if (entry.isSelect()){
                            photoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
                        }else{
                            photoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
                        }
                        photoViewHolder.imgCheck.setVisibility(View.VISIBLE);
                        photoViewHolder.imgCheck.bringToFront();
                    }else{
                        photoViewHolder.imgCheck.setVisibility(View.INVISIBLE);
                        entry.setSelect(false);
                    }
                } else {
                    imageLoaderSet(entry, videoViewHolder.imgPhoto, null, R.drawable.ic_video_grid);

                    // Only entries typed "video" update the mark and duration. An empty id hides
                    // both and shows the default video icon; otherwise the play mark and the
                    // duration formatted by Utils.convertDuration are shown.
                    if ("video".equals(entry.getMediaType())){
                        if (Utils.isStringEmpty(entry.getId())){
                            videoViewHolder.imgMark.setVisibility(View.INVISIBLE);
                            videoViewHolder.txtDate.setVisibility(View.INVISIBLE);
                            videoViewHolder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
                        }else {
                            videoViewHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
                            videoViewHolder.imgMark.bringToFront();
                            videoViewHolder.imgMark.setVisibility(View.VISIBLE);
                            videoViewHolder.txtDate.setText(Utils.convertDuration(entry.getDuration()));
                            videoViewHolder.txtDate.setVisibility(View.VISIBLE);
                        }
                    }

                    // Same selection handling as the photo branch.
                    if (mMode == 1){
                        if (entry.isSelect()){
                            videoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
                        }else{
                            videoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
                        }
                        videoViewHolder.imgCheck.setVisibility(View.VISIBLE);
                        videoViewHolder.imgCheck.bringToFront();
                    }else{
                        videoViewHolder.imgCheck.setVisibility(View.INVISIBLE);
                        entry.setSelect(false);
                    }
                }
            }
            // In mode 1 the row's background shows this position's selection state; in any other
            // mode it is cleared.
            convertView.setBackgroundColor(mMode == 1 && mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);
            item = convertView;
        }

        return item;
    }

    /**
     * Builds the thumbnail URL and a file id for entry, stores both on the entry, and asks
     * PhotoDisplayUtil to load into iv with defId as the default drawable. prog, when non-null, is
     * hidden once loading succeeds or fails.
     */
    private void imageLoaderSet(QCL_MediaEntry entry, final ImageView iv, final ProgressBar prog ,int defId){
        QphotoDefaultImageOptions.Type type = QphotoDefaultImageOptions.Type.PHOTO;
        String photoId = entry.getId();
        String type2 = entry.getMediaType();
        String timeStamp = entry.getDateModified();
        String photoName = entry.getFileName();

        // With no server host, nothing is built or stored and iv is left unchanged.
        if(mSession.getServerHost().isEmpty())
            return;

        // A server SSL value of "1" selects https; any other value selects http.
        boolean isSSL = (mSession.getServer().getSSL().equals("1")) ? true : false;

        try {
            String httpPrefix = isSSL ? "https" : "http";
            // The file name is URL-encoded as UTF-8 before going into the file id; the checked
            // exception this declares is caught below and only printed.
            photoName = Utils.replaceBlank(URLEncoder.encode(photoName, "UTF-8"));
            String fileId = "";
            String imageUrl = "";
            // Only firmware that validNASFWversion accepts against "4.0.0" gets URLs; otherwise
            // imageUrl and fileId stay empty and are still stored and passed to displayImage.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                String serverUUID = mServer.getUniqueID();
                // Thumbnail size defaults to s=2 and drops to s=1 on large or xlarge screens or
                // when LOAD_HIGH_QUALITY_DRAWABLE is set; the same number goes into the file id.
                if( "photo".equals(type2)) {
                    String iconHighSuffice = "s=2";
                    int thumbSize = 2;
                    if( Constants.SCREEN_SIZE.equals( "large" ) ||
                            Constants.SCREEN_SIZE.equals( "xlarge" ) ||
                            Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
                        iconHighSuffice = "s=1";
                        thumbSize = 1;
                    }
                    imageUrl = httpPrefix + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&" + iconHighSuffice + "&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), photoId, mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                    // Example: UUID "U", id "42", size 2, name "a.jpg" and stamp "T" give
                    // "Up&f=42&s=2&t=1&n=a.jpg&mt=T". The letter after the UUID is p here and v
                    // for videos, so one id yields distinct file ids.
                    fileId = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", serverUUID, photoId, thumbSize, 1, photoName, timeStamp);
                    type = QphotoDefaultImageOptions.Type.PHOTO;
                }else{
                    String iconHighSuffice = "s=2";
                    int thumbSize = 2;
                    if( Constants.SCREEN_SIZE.equals( "large" )    ||
                            Constants.SCREEN_SIZE.equals( "xlarge" ) ||
                            Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
                        iconHighSuffice = "s=1";
                        thumbSize = 1;
                    }
                    imageUrl = httpPrefix + String.format("://%s:%s/photo/api/thumb.php?%s&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), iconHighSuffice, photoId, mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                    fileId = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", serverUUID, photoId, thumbSize, 1, photoName, timeStamp);
                    type = QphotoDefaultImageOptions.Type.VIDEO;
                }
            }
            entry.setImageUrl(imageUrl);
            entry.setImageloader_FileID(fileId);
            // Both listener callbacks return false, which in Glide lets the target still receive
            // the loaded bitmap or the failure drawable.
            PhotoDisplayUtil.getInstance().displayImage(mSession, imageUrl, fileId, type, iv, prog, defId, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    if(prog != null)
                        prog.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if(prog != null)
                        prog.setVisibility(View.INVISIBLE);
                    return false;
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
