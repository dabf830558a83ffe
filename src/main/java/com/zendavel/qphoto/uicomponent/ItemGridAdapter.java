/*
 * Backs a grid of media entries, showing photos and folders in one cell layout and other entries
 * in a video cell, each as a square thumbnail. getView inflates or recycles a cell, then
 * imageLoaderSet builds a thumbnail URL and cache id from the session and the entry, writes both
 * back onto the entry and hands them to PhotoDisplayUtil. Selection is kept in the inherited
 * mSelectedItemsIds, and changes are reported as Messages to mHandler, so setActionModeHandler
 * must run before any select or toggle method. The adapter holds its own list, filled at
 * construction and extended by loadMoreList.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ItemGridAdapter extends ItemBaseAdapter {
	/**
	 * Side length in pixels given to the thumbnail's LayoutParams, so each thumbnail is square.
	 */
	protected int mGridSize;
	/**
	 * Compared with getItemViewType: 0 selects the photo cell, and any other value selects the
	 * video cell.
	 */
	private int PHOTO_TYPE_LAYOUT = 0;
	private int VIDEO_TYPE_LAYOUT = 1;
	protected QCL_Session mSession;
	protected QCL_Server mServer;
	protected OnPhotoMenuItemClickListener mOnPhotoItemClickListener;

	public ItemGridAdapter() {
		// Leaves the context, list, session and server unset, so getView and imageLoaderSet need
		// them assigned by other means.
		super();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param resourceId
	 * @param photoList
	 * @param session
	 */
	public ItemGridAdapter(Context context, int resourceId, ArrayList<QCL_MediaEntry> photoList, QCL_Session session) {
		mContext = context;
		layoutResource = resourceId;
		// A new list is built so later adds or removes on the caller's list do not affect this
		// adapter; the entry objects themselves are shared, and imageLoaderSet writes URLs onto
		// them.
		mPhotoList = new ArrayList<QCL_MediaEntry>();
		mPhotoList.addAll(photoList);
		mSession = session;
		// session must be non-null here, and its server is cached for building cache ids.
		mServer = mSession.getServer();
	}
	
	public void setActionModeHandler(Handler handler){
		this.mHandler = handler;
	}

	/**
	 * Set grid size if you change layout.
	 */
	public void setGridSize(int size) {
		// Only applied when a cell is inflated, so recycled cells keep the size they were created
		// with until the grid is rebuilt.
		mGridSize = size;
	}

	/**
	 * @param position &quot;position&quot; is index of list to change check status.
	 */
	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for an absent key, so an unselected position
		// toggles to selected.
		selectView(position, !mSelectedItemsIds.get(position));
	}
	
	public void toggleSelectionNoUpdate(int position) {
		selectViewNoUpdate(position, !mSelectedItemsIds.get(position));
	}

	public void toggleSelectPosition(int position , boolean value)
	{
		selectView(position, value);
	}
	
	/**
	 * @param position &quot;position&quot; is index of list and from selected item list to delete item.
	 */
	public void deleteSelection(int position) {
		// Changes only the selection map; no message is sent and the grid is not refreshed.
		mSelectedItemsIds.delete(position);
	}

	/**
	 * Remove all checkbox for change checkbox mode.
	 */
	public void removeSelection() {
		mSelectedItemsIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * @return Checked array.
	 */
	public SparseBooleanArray getSelectedArray() {
		return mSelectedItemsIds;
	}
	/**
	 * check or not view
	 * @param position
	 * @param value
	 */
	public void selectView(int position, boolean value) {
		// Message what 0 carries arg1 1 for an added selection and 2 for a removal. Selecting an
		// already-selected position leaves the map unchanged and sends arg1 0, the value of a
		// freshly obtained Message, and the grid is still refreshed.
		Message message = mHandler.obtainMessage();
		message.what = 0;
		if (value) {
			if(mSelectedItemsIds.indexOfKey(position) < 0){
				message.arg1=1;
				mSelectedItemsIds.put(position, value);
			}
		} else {
			message.arg1=2;
			mSelectedItemsIds.delete(position);
		}
		mHandler.sendMessage(message);
		notifyDataSetChanged();
	}
	
	public void selectViewNoUpdate(int position, boolean value)
	{
	    Message message = mHandler.obtainMessage();
        // Unlike selectView, this adds the position and reports arg1 1 even when it is already
        // selected, and does not call notifyDataSetChanged, so the caller must refresh the grid.
        if(value == true)
        {
        	message.what=0;
        	message.arg1=1;
        	mSelectedItemsIds.put(position, value);
        }
        else
        {
        	message.what=0;
        	message.arg1=2;
        	mSelectedItemsIds.delete(position);
        }
        mHandler.sendMessage(message);
	}
	
	/**
	 * check or not all view
	 * @param value
	 */
	public void selectAllView(boolean value) {
		Message message = mHandler.obtainMessage();
		// Walks positions 0 to getCount()-1 only; keys outside that range stay as they were.
		for (int i = 0; i < getCount(); i++) {
			if (value) {
				mSelectedItemsIds.put(i, value);
			} else {
				mSelectedItemsIds.delete(i);
			}
		}		

		// Message what 4 reports the total selected: getCount() when selecting all, 0 when
		// clearing. The grid is not refreshed here.
		if(value == true){
			message.what=4;
			message.arg1=getCount();
		}else{
			message.what=4;
			message.arg1=0;
		}
		mHandler.sendMessage(message);
	}

	/**
	 * Load more list when setting.
	 * 
	 * @param photoList
	 *            for adding.
	 */
	public void loadMoreList(ArrayList<QCL_MediaEntry> photoList) {
		mPhotoList.addAll(photoList);
	}

	/**
	 * Get photo list for other use.
	 * @return mPhotoList
	 */
	public ArrayList<QCL_MediaEntry> getPhotoList() {
		return mPhotoList;
	}

	/**
	 * Set current action mode.
	 */
	public void setActionMode(int mode) {
		mMode = mode;
	}

	@Override
	public int getCount() {
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mPhotoList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position yields no view.
		if (mPhotoList == null || mPhotoList.size() <= position)
			return null;

		PhotoViewHolder photoViewHolder = null;
		VideoViewHolder videoViewHolder = null;
		// Only recycled cells in mode 1 get a background: a translucent colour if the position is
		// in mSelectedItemsIds, otherwise transparent.
		if (mMode == 1 && convertView != null) {
			int background = (mSelectedItemsIds.get(position))?0x9934b5e4:0x00000000;
			convertView.setBackgroundColor(background);
		}
		int type = getItemViewType(position);

		QCL_MediaEntry iPhoto = mPhotoList.get(position);
		if (convertView == null) {
			if (type == PHOTO_TYPE_LAYOUT) {
				convertView = View.inflate(mContext, R.layout.photos_sub, null);
				photoViewHolder = new PhotoViewHolder();
				photoViewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				photoViewHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize, mGridSize));
				photoViewHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
				photoViewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				photoViewHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(photoViewHolder);
			} else {
				convertView = View.inflate(mContext, R.layout.videos_sub, null);
				videoViewHolder = new VideoViewHolder();
				videoViewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgVideo);
				videoViewHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize, mGridSize));
				videoViewHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
				videoViewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDuration);
				videoViewHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
				convertView.setTag(videoViewHolder);
			}
		} else {
			if (type == PHOTO_TYPE_LAYOUT) {
				// The tag is cast to the holder for this position's type, so a recycled view is
				// expected to come from the same view type.
				photoViewHolder = (PhotoViewHolder) convertView.getTag();
			} else {
				videoViewHolder = (VideoViewHolder) convertView.getTag();
			}
		}

		if (iPhoto != null) {
			if (type == PHOTO_TYPE_LAYOUT) {
				// The thumbnail is requested first; a folder without an id then has its image
				// replaced by the default icon.
				imageLoaderSet(iPhoto, photoViewHolder.imgPhoto, null, R.drawable.ic_photo_grid);
				if ("folder".equals(iPhoto.getMediaType())) {
					photoViewHolder.txtTitle.setText(iPhoto.getFileName());
					photoViewHolder.txtTitle.setVisibility(View.VISIBLE);
					// Entries without an id show the default icon.
					if(Utils.isStringEmpty(iPhoto.getId())){
						photoViewHolder.imgMark.setVisibility(View.INVISIBLE);
						photoViewHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
					}
				} else {
					photoViewHolder.txtTitle.setVisibility(View.GONE);
					photoViewHolder.imgMark.setVisibility(View.GONE);
				}
				// The check image follows the entry's own isSelect flag, while the background
				// above follows mSelectedItemsIds; the two are set independently.
				if (mMode == 1) {
					if (iPhoto.isSelect()) {
						photoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
					} else {
						photoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
					}
					photoViewHolder.imgCheck.setVisibility(View.VISIBLE);
					photoViewHolder.imgCheck.bringToFront();
				} else {
					photoViewHolder.imgCheck.setVisibility(View.INVISIBLE);
				}

			} else {
				imageLoaderSet(iPhoto, videoViewHolder.imgPhoto, null, R.drawable.ic_video_grid);
				// Only entries typed "video" get the play mark and duration; other types in this
				// cell leave those views as the recycled cell had them.
				if("video".equals(iPhoto.getMediaType()))
				{
					if(Utils.isStringEmpty(iPhoto.getId())){
						videoViewHolder.imgMark.setVisibility(View.INVISIBLE);
						videoViewHolder.txtDate.setVisibility(View.INVISIBLE);
						videoViewHolder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
					}else{
						videoViewHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
						videoViewHolder.imgMark.bringToFront();
						videoViewHolder.imgMark.setVisibility(View.VISIBLE);
						videoViewHolder.txtDate.setText(Utils.convertDuration(iPhoto.getDuration()));
						videoViewHolder.txtDate.setVisibility(View.VISIBLE);
					}
				}
				if (mMode == 1) {
					if (iPhoto.isSelect())
						videoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
					else
						videoViewHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
					videoViewHolder.imgCheck.setVisibility(View.VISIBLE);
					videoViewHolder.imgCheck.bringToFront();
				} else {
					videoViewHolder.imgCheck.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	}

	private void imageLoaderSet(QCL_MediaEntry mPhoto, ImageView imgView, final ProgressBar prog, int defaultImage) {
		String imageUrl = "", imageId = "",mediaID ,mediaType ,mediaDateModified ,mediaName;
		QphotoDefaultImageOptions.Type mImageType = QphotoDefaultImageOptions.Type.PHOTO;

		mediaID = mPhoto.getId();
		mediaType = mPhoto.getMediaType();
		mediaDateModified = mPhoto.getDateModified();
		mediaName = mPhoto.getFileName();
		
		// With no host, nothing is loaded and the entry's URL and id are not updated.
		if (mSession.getServerHost().isEmpty()) {
			return;
		}
		String strProtocol = "http";
		// SSL flag "1" switches the URL scheme to https.
		if (mSession.getServer().getSSL().equals("1")) {
			strProtocol = "https";
		}
		try {
			// The encoded name goes into the cache id, not the URL.
			mediaName = Utils.replaceBlank(URLEncoder.encode(mediaName, "UTF-8"));
			// When this check returns false, no branch runs and both imageUrl and imageId stay
			// empty but are still stored and passed on.
			if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
				if ("photo".equals(mediaType)) {
					// Large or xlarge screens, or the high-quality flag, request size s=1;
					// otherwise s=2. The same size goes into the cache id, so each size is cached
					// apart. Example: unique id S1, media 42, name cat.jpg, modified D, small
					// screen gives S1p&f=42&s=2&t=1&n=cat.jpg&mt=D.
					if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")
					|| Constants.LOAD_HIGH_QUALITY_DRAWABLE){
						imageUrl = strProtocol + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s",
							mSession.getServerHost(), mSession.getPortInt(), mediaID, mSession.getSid(),SystemConfig.NOW_SELECT_POLICY);
						imageId = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s",
							mServer.getUniqueID(), mediaID, 1, 1,mediaName,mediaDateModified);
					}else{
						imageUrl = strProtocol + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s",
								mSession.getServerHost(), mSession.getPortInt(), mediaID, mSession.getSid(),SystemConfig.NOW_SELECT_POLICY);
						imageId = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s",
								mServer.getUniqueID(), mediaID, 2, 1,mediaName,mediaDateModified);

					}
					mImageType = QphotoDefaultImageOptions.Type.PHOTO;
				} else {
					if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")
					|| Constants.LOAD_HIGH_QUALITY_DRAWABLE){
						imageUrl = strProtocol + String
							.format("://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
							mSession.getServerHost(), mSession.getPortInt(), mediaID, mSession.getSid(),SystemConfig.NOW_SELECT_POLICY);
						imageId = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s",
							mServer.getUniqueID(), mediaID, 1, 1,mediaName,mediaDateModified);
					}else{
						imageUrl = strProtocol + String
								.format("://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
								mSession.getServerHost(), mSession.getPortInt(), mediaID, mSession.getSid(),SystemConfig.NOW_SELECT_POLICY);
						imageId = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s",
								mServer.getUniqueID(), mediaID, 2, 1,mediaName,mediaDateModified);
					}
					mImageType = QphotoDefaultImageOptions.Type.VIDEO;
				}
			}
			// Stored on the entry so other code can reuse the exact URL and id.
			mPhoto.setImageUrl(imageUrl);
			mPhoto.setImageloader_FileID(imageId);
			PhotoDisplayUtil.getInstance().displayImage(mSession, imageUrl, imageId, mImageType, imgView, prog,
					defaultImage, new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
							if (prog != null) {
								prog.setVisibility(View.INVISIBLE);
							}
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
							if (prog != null) {
								prog.setVisibility(View.INVISIBLE);
							}
							return false;
						}
					});
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this catch does not fire in practice.
			e.printStackTrace();
		}
	}
	
	public void setOnPhotoItemClickListener(OnPhotoMenuItemClickListener listener){
		mOnPhotoItemClickListener = listener;
	}
	public final OnPhotoMenuItemClickListener getOnPhotoItemClickListener(){
		return mOnPhotoItemClickListener;
	}

	/**
	 * getView fills only imgPhoto, imgMark, txtTitle and imgCheck; the other fields stay null.
	 */
	static class PhotoViewHolder {
		ImageView imgPhoto = null;
		ImageView imgMark = null;
		TextView txtTitle = null;
		TextView txtDate = null;
		CheckBox chk = null;
		ImageView imgCheck = null;
		ImageView imgPlay = null;
		TextView txtDuration = null;
	}
	static class VideoViewHolder {
		ImageView imgPhoto = null;
		ImageView imgMark = null;
		/**
		 * Holds the view with id txtDuration, which getView fills with the formatted duration.
		 */
		TextView txtDate = null;
		CheckBox chk = null;
		ImageView imgCheck = null;
		ImageView imgPlay = null;
		TextView txtDuration = null;
	}
	/**
	 * Stored and exposed by the setter and getter; nothing in this class calls it.
	 */
	public interface OnPhotoMenuItemClickListener{
		void onItemClick(View v, Object holder);
	}
}
