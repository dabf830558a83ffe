package com.zendavel.qphoto.fragment.mediaplayer.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class PlayerMediaListAdapter extends BaseAdapter
{
	/**
	 * These values are returned by getItemViewType, so they must stay in the range 0 to
	 * getViewTypeCount() - 1.
	 */
	private int PHOTO_TYPE_LAYOUT = 0;
	private int VIDEO_TYPE_LAYOUT = 1;
	private ArrayList<QCL_MediaEntry> mediaList = null;
	String mOwner="";
	PhotoUrlGenerater mPhotoUrlGenerater=null;
	/**
	 * This is the row highlighted outside action mode; it starts at 0, so the first row is
	 * highlighted until another position is set.
	 */
	int currentSelectIndex = 0;
	ImageLoader imageLoader;
	Context mContext = null;
	private PhotoUrlGenerater.ThumbQuality mThumbQuality;
    private PhotoUrlGenerater.ImageType mImageType;
    private ImageLoadingListener mImageLoadListener = null;
	/**
	 * Large or xlarge screens, or the high-quality flag, select LARGE thumbnails and every other
	 * case selects SMALL; the image type is THUMBNAIL either way, so only the quality differs.
	 */
	public PlayerMediaListAdapter(String _owner)
	{
		mOwner = _owner;
	     imageLoader = ImageLoader.getInstance();
	     if(Constants.SCREEN_SIZE.equals("large")
					||Constants.SCREEN_SIZE.equals("xlarge")
					||Constants.LOAD_HIGH_QUALITY_DRAWABLE){
	    	 mThumbQuality=PhotoUrlGenerater.ThumbQuality.LARGE;
		     mImageType=PhotoUrlGenerater.ImageType.THUMBNAIL;
		 }else{		     
	         mThumbQuality=PhotoUrlGenerater.ThumbQuality.SMALL;
	         mImageType=PhotoUrlGenerater.ImageType.THUMBNAIL;
		 }
	    
    	 mImageLoadListener= new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			};
	}
	@Override
	public int getCount()
	{
		// Before setDataList runs, the count is 0, so the list shows no rows and getView is not
		// asked for any.
		return mediaList==null ?0 :mediaList.size();
	}
	/**
	 * The list is kept by reference and observers are not notified here, so the caller must call
	 * notifyDataSetChanged after setting or changing it.
	 */
	public void setDataList(ArrayList<QCL_MediaEntry> _mediaList,Context context)
	{
		mPhotoUrlGenerater = PhotoUrlGenerater.getInstance();		
		this.mediaList = _mediaList;
		mContext = context;
	}
	
	private boolean isActionMode = false;
	public void setActionModeEnable(boolean value)
	{
		isActionMode = value;
	}
	
	View mCurrentSelectedView = null;
	/**
	 * Only the remembered view loses its highlight; currentSelectIndex is left unchanged, so the
	 * next getView for that position highlights the row again.
	 */
	public void removeSelected()
	{
		if(mCurrentSelectedView != null)
		{
			mCurrentSelectedView.setBackgroundColor(Color.TRANSPARENT);
		}
		mCurrentSelectedView = null;
	}
	
	public void toggleActionModeSelection(int index){
		// Indexes at or past the list size are ignored; a valid index flips that entry's select
		// flag and redraws the list so the highlight follows.
		if(mediaList!=null && index<mediaList.size()){
			DebugLog.log("PlayerMediaListAdapter toggleActionModeSelection index: " + index);
			mediaList.get(index).setSelect(!mediaList.get(index).isSelect());
			notifyDataSetChanged();
		}

	}
	
	public void setSelectedView(View v)
	{
		mCurrentSelectedView = v;
	}
	/**
	 * This does not redraw anything; the highlight moves the next time getView runs for the
	 * affected rows.
	 */
	public void setSelectedPosition(int position) {
		currentSelectIndex = position;
		
	}
	
	public int getSelectedPotision()
	{
		return currentSelectIndex;
	}

	@Override
	public Object getItem(int position)
	{
		return  mediaList==null ? null : mediaList.get(position);
		
	}

	@Override
	public long getItemId(int position)
	{
		
		return 0;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Two types let a recycled convertView come only from a row of the same layout type.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		int type = 0;
		if(mediaList!=null)
		{
			QCL_MediaEntry bean = mediaList.get(position);
		    // Any media type other than "photo" or "folder" gets the video layout; for example
		    // "folder" gives 0 (PHOTO_TYPE_LAYOUT) and "video" gives 1.
		    type = ( !bean.getMediaType().equals("photo") &&  !bean.getMediaType().equals("folder")) ? VIDEO_TYPE_LAYOUT:PHOTO_TYPE_LAYOUT;
		}
		return type;
	}
	
	
	/**
	 * Holds the row's child views and is stored as the view's tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ItemViewHolder 
	{
		ImageView imgPhoto=null;
		ImageView imgPlay = null;
		RelativeLayout videoDurationLayout = null;
		TextView duration = null;
		TextView title = null;
		TextView createTime = null;
		TextView filesize = null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v=null;
		int itemType  = getItemViewType(position);
		if(mediaList != null)
		{
			// A position past the end of the list, for example when the list shrank before a
			// redraw, returns a null view.
			if(mediaList != null && mediaList.size() <= position){
				return v;
			}
			QCL_MediaEntry bean =  mediaList.get(position);
	
			ItemViewHolder viewHolder =null;
			if(convertView== null)
			{
				itemType  = getItemViewType(position);
				// Both types inflate the same layout; they differ only in which overlays are shown
				// further down.
				convertView =  View.inflate(mContext, R.layout.qphoto_player_medialist, null);
				viewHolder=new ItemViewHolder();
				viewHolder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
				viewHolder.imgPlay = (ImageView)convertView.findViewById(R.id.imgPlayOverlay);
				viewHolder.duration = (TextView)convertView.findViewById(R.id.txtDuration);
				viewHolder.title = (TextView)convertView.findViewById(R.id.txtTitle);
				viewHolder.createTime = (TextView)convertView.findViewById(R.id.txtDate);
				viewHolder.filesize = (TextView)convertView.findViewById(R.id.txtFileSize);
				viewHolder.videoDurationLayout = (RelativeLayout)convertView.findViewById(R.id.videoDurationLayout);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ItemViewHolder) convertView.getTag();
			}
			
			v=convertView;
	
			ImageView img = viewHolder.imgPhoto;
			TextView duration = viewHolder.duration;
			TextView title = viewHolder.title;
			TextView createTime = viewHolder.createTime;
			TextView filesize = viewHolder.filesize;
			duration.setText(Utils.convertDuration(bean.getDuration()));
			title.setText(bean.getPictureTitle());
			createTime.setText(bean.getDateTime());
			// A size string such as "2048" is parsed and shown through Utils.readableFileSize. A
			// non-numeric string fails to parse, leaves 0, and is shown as-is. A value of "0" is
			// shown as "0", and an empty string sets no text.
			long flsize = 0;
			try{
				flsize = Long.parseLong(bean.getFileSize());
			} catch (NumberFormatException e) {
			}
			if(flsize != 0){
				String tranferedString = Utils.readableFileSize(flsize);
				filesize.setText(tranferedString);
			}else{
				if(!bean.getFileSize().equals("")){
					filesize.setText(bean.getFileSize());
				}
			}
			
			// highlight colour for selected entries
			if(isActionMode)
			{
				// In action mode each entry's own select flag decides, so several rows can be
				// highlighted at once.
				if(bean.isSelect())
				v.setBackgroundColor(0x9934B5E4);
				else
					v.setBackgroundColor(Color.TRANSPARENT);
			}else
			{
				// Outside action mode only one row is highlighted, and its view is remembered so
				// removeSelected can clear it without a full redraw.
				if(position == currentSelectIndex)
				{
					v.setBackgroundColor(0x9934B5E4);
					mCurrentSelectedView = v;
				}else
				{
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			
			// Both branches set visibility explicitly because views are recycled between rows of
			// the same type.
			if(itemType == PHOTO_TYPE_LAYOUT) {
				//photo
				viewHolder.imgPlay.setVisibility(View.INVISIBLE);
				viewHolder.videoDurationLayout.setVisibility(View.INVISIBLE);
				
			}else
			{
				//video
				viewHolder.imgPlay.setVisibility(View.VISIBLE);
				// bringToFront keeps the overlay and the badge drawn above the thumbnail.
				viewHolder.imgPlay.bringToFront();
				viewHolder.videoDurationLayout.setVisibility(View.VISIBLE);
				viewHolder.videoDurationLayout.bringToFront();
			}
			
			if(bean!=null)
			{
				// The fallback drawable is picked by layout type and is shown only when
				// imageLoaderSet decides not to load.
				if(itemType == PHOTO_TYPE_LAYOUT){
					imageLoaderSet(bean,img,R.drawable.ic_photo_grid,mPhotoUrlGenerater);
				}else{
					imageLoaderSet(bean,img,R.drawable.ic_video_grid,mPhotoUrlGenerater);
				}					
			}
		}
		return v;
	}
	
	/**
	 * Remote entries always load, using the generator's URL and a cache name built from thumbnail
	 * quality and image type. Local entries use their path as a file URI with their file name as
	 * cache key, and they load only for a known photo or video extension that is not a RAW type.
	 * The chosen URL and key are stored back on the entry.
	 */
	private void imageLoaderSet(QCL_MediaEntry data,ImageView img,int failImgID,PhotoUrlGenerater mUrl)
    {
    	String imageUrl="";
		String imageloader_FileID="";
		boolean isLoadPhoto=false;
		DisplayImageOptions options;
		DisplayImageOptions optionsPhoto=QphotoDefaultImageOptions.optionsPhoto;
		if(!data.isLocalFile())
		{
			isLoadPhoto=true;
			imageUrl = mUrl.getThumbnailUrl(data,mThumbQuality);
			imageloader_FileID=mUrl.getThumbnailCacheNam(data,mThumbQuality,mImageType);
			// Any remote media type other than "photo", including "folder", gets the video display
			// options.
			if("photo".equals(data.getMediaType()))
			{
				options=QphotoDefaultImageOptions.optionsPhoto;
			}else{
				options=QphotoDefaultImageOptions.optionsVideo;
			}
		}else{
			if(data.getPath().startsWith("file:/"))
			{
			imageUrl=data.getPath();
			}
			else
			{
			imageUrl="file://"+data.getPath();
			}
			imageloader_FileID=data.getFileName();
			if("photo".equals(data.getMediaType()))
			{
				// Local files use the options without disk cache, because the source is already on
				// the device.
				options=QphotoDefaultImageOptions.optionsPhotoNoDiskCache;
			}else{
				options=QphotoDefaultImageOptions.optionsVideoNoDiskCache;
			}
			String mediaExtension = Utils.getPhotoVideoExtention(data.getFileName()).toLowerCase();

			// local files are only decoded when they are a known, non-RAW photo or video type
			if ((MimeHelper.PHOTO_TYPE_LIST.get(mediaExtension) != null || MimeHelper.VIDEO_TYPE_LIST.get(mediaExtension) != null)
					&& MimeHelper.PHOTO_TYPE_RAW_LIST.get(mediaExtension) == null) {
				isLoadPhoto = true;
			}
		}
		data.setImageUrl(imageUrl);
		data.setImageloader_FileID(imageloader_FileID);
		// When no load is made, any pending load on this recycled ImageView is cancelled first, so
		// a late bitmap from an earlier row cannot replace the fallback drawable.
		if(isLoadPhoto){
			imageLoader.displayImage(imageUrl, imageloader_FileID,img, options,mImageLoadListener);
    	}else{
    		imageLoader.cancelDisplayTask(img);
    		img.setImageResource(failImgID);
    	}
    }
	/**
	 * Clears every select flag and redraws; with no list set it does nothing.
	 */
	public void resetActionModeSelection() {
		if(mediaList!=null){
			for(QCL_MediaEntry select:mediaList){
				select.setSelect(false);
			}
			notifyDataSetChanged();
		}
	}

}
