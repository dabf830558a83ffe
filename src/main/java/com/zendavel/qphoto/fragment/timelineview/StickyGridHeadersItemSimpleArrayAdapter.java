/*
 * Supplies the timeline grid with one thumbnail cell per media entry and with date headers taken
 * from PhotoTimelineListData. It copies the entries into allList and derives timelinedateList from
 * the timeline groups, so mListTimeline must be set before init or updateList runs. getView picks
 * a photo or video layout by media type, reuses holders stored as view tags, and starts a
 * thumbnail load through the shared ImageLoader with URLs from PhotoUrlGenerater. In mode 1 the
 * cells show check icons read from the inherited mSelectedItemsIds, while updateItemSelectStatus
 * and isDeleteEmpty use each entry's own select flag.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimeLineEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class StickyGridHeadersItemSimpleArrayAdapter<T> extends ItemGridAdapter implements StickyGridHeadersSimpleAdapter {
	
	protected static final String TAG = StickyGridHeadersItemSimpleArrayAdapter.class.getSimpleName();
	Context mContext;
	QCL_Server mServer = null;
	private QphotoBasePageFragment mTimelineViewFragment;
    private PhotoTimelineListData mListTimeline = null;
    /**
     * The adapter's own list, refilled by init and updateList. It holds the same entry objects as
     * the caller's list, so select flags toggled here are visible there too.
     */
    private ArrayList<QCL_MediaEntry> allList = new ArrayList<QCL_MediaEntry>();
    /**
     * Header dates in display order, rebuilt by generateTimelineList each time allList is
     * refilled. getHeaderView indexes it by position.
     */
    private ArrayList<PhotoTimeLineEntry.Date> timelinedateList = new ArrayList<PhotoTimeLineEntry.Date>();
	private QCL_Session mSession = null;
	protected ImageLoader imageLoader = null;
	private int gridSize = 130;
	private boolean isDeleteMode = false;
	private int lineNum = -1;
	private LayoutInflater mInflater;
	/**
	 * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	private int PHOTO_TYPE_LAYOUT = 0;
	private int VIDEO_TYPE_LAYOUT = 1;
	
	/**
	 * Both constructors leave all setup to init, which copies dataList and builds the header
	 * dates.
	 */
	public StickyGridHeadersItemSimpleArrayAdapter(Context context, QphotoBasePageFragment fragment, T[] items, ArrayList<QCL_MediaEntry> dataList, PhotoTimelineListData listTimelineData, QCL_Server server, QCL_Session session, int gridSize) {
		super(null, 0, dataList, session);
		init(context, fragment, dataList, listTimelineData ,server ,session, gridSize);
	}

	public StickyGridHeadersItemSimpleArrayAdapter(Context context, QphotoBasePageFragment fragment, ArrayList<QCL_MediaEntry> dataList, PhotoTimelineListData listTimelineData, QCL_Server server, QCL_Session session, int gridSize) {
		super(null, 0, dataList, session);
		init(context, fragment, dataList, listTimelineData, server, session, gridSize);
	}
	
    public ArrayList<QCL_MediaEntry> getAllDataList() {
        return allList;
    }
    
    /**
     * Replaces the entries and rebuilds the header dates. It does not notify adapter observers
     * itself.
     */
    public void updateList(ArrayList<QCL_MediaEntry> data){
    	allList.clear();
    	allList.addAll(data);
    	generateTimelineList();
    }
    
    public void updateGridSize(int GridSize){
    	gridSize = GridSize;
    }
    
    /**
     * This flag alone gates the toggling in updateItemSelectStatus, while getView's check icons
     * follow the fragment's mode instead.
     */
    public void updateDeleteMode(boolean isDelete){
    	isDeleteMode = isDelete;
    }
    
    /**
     * Returns true when no entry has its select flag set, which includes an empty list. The scan
     * stops at the first selected entry.
     */
    public boolean isDeleteEmpty(){
    	boolean isDeleteEmpty = true;
    	for(int i = 0; i< allList.size();i++){
    		QCL_MediaEntry bean = allList.get(i);
    		if(bean.isSelect()){
    			isDeleteEmpty = false;
    			break;
    		}
    	}
    	return isDeleteEmpty;
    }
    
	/**
	 * Pauses or resumes the shared loader's work. imageLoader must already have been set by init.
	 */
	public void imageloaderHande(boolean isPause) {
		if(isPause) {
			imageLoader.pause();
		} else {
			imageLoader.resume();
		}
	}
	
    public PhotoTimelineListData getTimelineList() {
        return mListTimeline;
    }
    
	/**
	 * Returning false tells the list that some positions may be disabled, so it asks isEnabled for
	 * each position.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {		
		return (allList == null) ? 0 : allList.size();
	}

	@Override
	public long getHeaderId(int position) {
		if(allList!=null && (allList ==null || allList.size() > position)){
			QCL_MediaEntry bean = allList.get(position);
		}
		// every item reports the same header id
		return 32;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions return null instead of a header. The index goes into
		// timelinedateList, which generateTimelineList may have cut short.
		if(timelinedateList!=null && (timelinedateList ==null || timelinedateList.size() > position)){
	        HeaderViewHolder holder;
	
	        // The header layout is inflated only when no view is recycled, and its two text views
	        // are cached in a holder tag.
	        if (convertView == null) {
	            convertView = View.inflate(mContext,R.layout.timeline_header, null);
	            holder = new HeaderViewHolder();
	            holder.textDateView = (TextView) convertView.findViewById(R.id.textDate);
	            holder.textNumberView = (TextView) convertView.findViewById(R.id.textNumber);
	            convertView.setTag(holder);
	
	        } else {
	            holder = (HeaderViewHolder) convertView.getTag();
	        }
	
	        PhotoTimeLineEntry.Date bean = timelinedateList.get(position);
            holder.textDateView.setText(bean.getDisplayDate());
            // Shows the date's item count, then a space, then the str_items string. For example, a
            // count of 12 gives "12 " followed by that text.
            String displayString = bean.getDisplayDateItemCount()+ " "+mContext.getString(R.string.str_items);
            holder.textNumberView.setText(displayString);
	        return convertView;
		}
		return null;
	}
	
	protected class HeaderViewHolder {
        public TextView textNumberView;
        public TextView textDateView;
    }

	/**
	 * Positions past the end give null rather than an exception.
	 */
	@Override
	public QCL_MediaEntry getItem(int position) {
		return (allList != null && (allList ==null || allList.size() > position))? allList.get(position) : null;
	}

	/**
	 * The position doubles as the id, so ids change whenever entries are reordered or replaced.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * There are two types, matching PHOTO_TYPE_LAYOUT and VIDEO_TYPE_LAYOUT, so a recycled view
     * passed to getView comes from the same type as the position.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * Photo and folder entries get the photo layout, and every other media type gets the video
     * layout. Out-of-range positions fall back to type 0, and getMediaType must not return null.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        QCL_MediaEntry bean; 
		if(allList != null && (allList ==null || allList.size() > position)){
			bean = allList.get(position);
        	if (bean.getMediaType().equals("photo") || bean.getMediaType().equals("folder")) {
        		type = PHOTO_TYPE_LAYOUT;
        	} else {
        		type = VIDEO_TYPE_LAYOUT;
        	}
        }
        return type;
    }
    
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
        ImageView imgInfo = null;
		TextView txtDate = null;
		CheckBox chk = null;
		ImageView imgCheck = null;
		ImageView imgPlay = null;
		TextView txtDuration = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Positions past the end yield null instead of a cell.
		if(allList != null && (allList ==null || allList.size() > position)){
			// mode 1: delete (selection) mode
			if (convertView != null) {
				// Only recycled views get this background reset. In mode 1, selected positions are
				// colored and all others are cleared to 0.
				convertView.setBackgroundColor(mTimelineViewFragment.getCurrentMode() == 1 && mSelectedItemsIds.get(position) ? 0x9934B5E4 : 0);
			}
			StickyGridHeadersItemSimpleArrayAdapter.PhotoViewHolder photoHolder = null;
        	StickyGridHeadersItemSimpleArrayAdapter.VideoViewHolder videoHolder = null;
	        int drawableId = R.drawable.ic_photo_grid;
	        int itemType = getItemViewType(position);
	        final QCL_MediaEntry bean = allList.get(position);
	        // A new view inflates the layout for its item type and stores a holder as its tag. In
	        // the video layout, the duration text view is kept in txtDate.
	        if (convertView == null) {
	        	if (itemType == PHOTO_TYPE_LAYOUT) {
		            convertView = View.inflate(mContext,R.layout.square_photo_grid, null);
		            photoHolder = new StickyGridHeadersItemSimpleArrayAdapter.PhotoViewHolder();
		            photoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
		            photoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
		            photoHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		            photoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
		            convertView.setTag(photoHolder);
	        	} else {
		            convertView = View.inflate(mContext,R.layout.square_video_grid, null);
		            videoHolder = new StickyGridHeadersItemSimpleArrayAdapter.VideoViewHolder();
		            videoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgVideo);
		            videoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
		            videoHolder.imgInfo = (ImageView) convertView.findViewById(R.id.imgVideoInfo);
		            videoHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDuration);
		            videoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
		            convertView.setTag(videoHolder);
	        	}
	        } else {
	        	// The tag cast holds because a recycled view shares the position's view type.
	        	if (itemType == PHOTO_TYPE_LAYOUT) {
	        		photoHolder = (StickyGridHeadersItemSimpleArrayAdapter.PhotoViewHolder) convertView.getTag();
	        	} else {
	        		videoHolder = (StickyGridHeadersItemSimpleArrayAdapter.VideoViewHolder) convertView.getTag();
	        	}
	        }
	        if(bean != null ){
	        	if(itemType == PHOTO_TYPE_LAYOUT) {
	        		// The thumbnail load starts first. Folders without an id then get the
	        		// placeholder image and a hidden mark.
	        		imageLoaderSet(bean, photoHolder.imgPhoto, null, drawableId);
		        	if ("folder".equals(bean.getMediaType())) {
		            	photoHolder.txtTitle.setText( bean.getFileName());
		            	photoHolder.txtTitle.setVisibility(View.VISIBLE);
			    		if( Utils.isStringEmpty(bean.getId()) ) {
			    			photoHolder.imgMark.setVisibility(View.INVISIBLE);
			    			photoHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
			    		}
		            } else { //photo
		            	// Plain photos hide the title and mark that a recycled folder cell may
		            	// have shown.
		            	photoHolder.txtTitle.setVisibility(View.GONE);
	            		photoHolder.imgMark.setVisibility(View.GONE);
		            }
		            // The check icon state comes from mSelectedItemsIds by position, not from the
		            // entry's select flag.
		            if (mTimelineViewFragment.getCurrentMode() == 1) {
						if (mSelectedItemsIds.get(position)) {
							photoHolder.imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
						} else {
							photoHolder.imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
						}
		            	photoHolder.imgCheck.setVisibility(View.VISIBLE);
		            	photoHolder.imgCheck.bringToFront();
		            } else {
		            	photoHolder.imgCheck.setVisibility(View.INVISIBLE);
		            }
	        	} else {
					// The duration starts hidden and is shown only for video entries that have an
					// id, as formatted by Utils.convertDuration.
					imageLoaderSet(bean, videoHolder.imgPhoto,  null, R.drawable.ic_video_grid);
					videoHolder.txtDate.setVisibility(View.INVISIBLE);
		        	if ("video".equals(bean.getMediaType())) {
			    		if( Utils.isStringEmpty(bean.getId()) ) {
			    			videoHolder.imgMark.setVisibility(View.INVISIBLE);
			    			videoHolder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
			    		} else {
			    			videoHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
			    			videoHolder.imgMark.bringToFront();
			    			videoHolder.imgMark.setVisibility(View.VISIBLE);
			    			videoHolder.txtDate.setText(Utils.convertDuration(bean.getDuration()));
			    			videoHolder.txtDate.setVisibility(View.VISIBLE);
			    		}
		            }
		            // In mode 1 the info button is hidden so that only the check icon shows.
		            if (mTimelineViewFragment.getCurrentMode() == 1) {
		            	videoHolder.imgInfo.setVisibility(View.INVISIBLE);
						if (mSelectedItemsIds.get(position)) {
							videoHolder.imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
						} else {
							videoHolder.imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
						}
		            	videoHolder.imgCheck.setVisibility(View.VISIBLE);
		            	videoHolder.imgCheck.bringToFront();
		            } else {
		            	videoHolder.imgInfo.setVisibility(View.VISIBLE);
		            	videoHolder.imgCheck.setVisibility(View.INVISIBLE);
		            }
					// The listener is replaced on every bind, so it reports the entry now at this
					// position rather than one from an earlier binding.
					videoHolder.imgInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mOnPhotoItemClickListener != null)
								mOnPhotoItemClickListener.onItemClick(v, bean);
						}
					});
	        	}
	        }
	        return convertView;
		}
		return null;
	}
	
	/**
	 * In delete mode only, toggles the entry's select flag and swaps the check icon on the clicked
	 * cell, so view must contain item_checkbox. mSelectedItemsIds is left unchanged here.
	 */
	public void updateItemSelectStatus(AdapterView<?> gridView, View view, int position, long id){
		if(allList!=null &&(allList ==null || allList.size() > position)){
			int index = position;
			ImageView imgCheck = (ImageView)view.findViewById(R.id.item_checkbox);
			QCL_MediaEntry bean = allList.get(index);
			if(isDeleteMode){
				bean.setSelect(!bean.isSelect());
				if(bean.isSelect()){
					imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
				} else {
					imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
				}
			}
		}
	}
	
    /**
     * Nothing is loaded when the session host is empty. Otherwise it takes the small thumbnail URL
     * and cache name, saves both on the entry, and hands them to the ImageLoader, which shows
     * failImgID if loading fails.
     */
    private void imageLoaderSet(QCL_MediaEntry fileItem, final ImageView img, final ProgressBar prog, final int failImgID) {
        String dateModify = "";
    	String id = fileItem.getId();
    	String mediaType=fileItem.getMediaType();
    	dateModify=fileItem.getDateModified();
    	String fileName=(String)fileItem.getFileName();
    	if(!mSession.getServerHost().isEmpty()){
        	String sprotocol= mServer.getSSL().equals("1") ? "https" : "http";
        	
        	PhotoUrlGenerater mUrlGen = PhotoUrlGenerater.getInstance();
        	
        	try {
				fileName=URLEncoder.encode(fileName, "UTF-8");
				String fileNameCache = Utils.replaceBlank(fileName);
            	String urlSmallPrefix;
            	String urlSmallCacheName;
                if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE){
                	urlSmallPrefix = mUrlGen.getThumbnailUrl( fileItem, PhotoUrlGenerater.ThumbQuality.SMALL);
                	urlSmallCacheName = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL, PhotoUrlGenerater.ImageType.THUMBNAIL);
            	}else{
                	urlSmallPrefix = mUrlGen.getThumbnailUrl( fileItem, PhotoUrlGenerater.ThumbQuality.SMALL);
                	urlSmallCacheName = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL, PhotoUrlGenerater.ImageType.THUMBNAIL);
            	}
                // Scanned entries use the cached option sets and others use the NoCache ones.
                // Every non-photo type, folders included, gets the video options.
                DisplayImageOptions options = null;
                if("photo".equals(mediaType)){
                	if(fileItem.isScanned()){                			
            			options = QphotoDefaultImageOptions.optionsPhoto;
            		}else{
            			options = QphotoDefaultImageOptions.optionsPhotoNoCache;
            		}
                }else{
	                	if(fileItem.isScanned()){                			
	            			options = QphotoDefaultImageOptions.optionsVideo;
	            		}else{
	            			options = QphotoDefaultImageOptions.optionsVideoNoCache;
	            		}
                	}
                	// The URL and cache name are stored on the entry before the load starts, so
                	// the entry carries them as soon as this call returns.
                	fileItem.setImageUrl(urlSmallPrefix);
                	fileItem.setImageloader_FileID(urlSmallCacheName);
                	imageLoader.displayImage(urlSmallPrefix, urlSmallCacheName, img, options, new ImageLoadingListener(){
                	
        				@Override
        				public void onLoadingStarted(String imageUri, View view) {
        				}
        	
        				@Override
        				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        					// prog can be null, and every call from getView passes null.
        					if(prog != null) {
        						prog.setVisibility(View.INVISIBLE);
        					}
        					img.setImageResource(failImgID);
        				}
        	
        				@Override
        				public void onLoadingComplete(String imageUri, View view,
        						Bitmap loadedImage) {
        					if(prog != null) {
        						prog.setVisibility(View.INVISIBLE);
        					}
        				}

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                	
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run.
				e.printStackTrace();
			}
        }
    }
    
	/**
	 * Walks the dates of each group in order, subtracting each date's count from the loaded entry
	 * count and adding the date. The first date whose count exceeds what remains is still added,
	 * and then the walk stops. For example, 10 entries with counts 4, 5, 3 keep all three dates:
	 * 10-4=6, then 6-5=1, then 1<3 adds the third date and stops.
	 */
	private void generateTimelineList(){
		timelinedateList.clear();
		int realPhotoCount = allList.size();
		boolean breakarray = false;
        for (int i=0; i<mListTimeline.getTimelineList().size(); i++) {        
            PhotoTimeLineEntry timelineData = mListTimeline.getTimelineList().get(i);
            for(int j=0;j<timelineData.getTimelineDateList().size();j++){
            	PhotoTimeLineEntry.Date data = timelineData.getTimelineDateList().get(j);
	            // Integer.parseInt throws NumberFormatException if the count string is not a plain
	            // integer.
	            int countItme = Integer.parseInt(data.getDisplayDateItemCount());
	            if(realPhotoCount < countItme){
	            	breakarray = true;
	            }
	            realPhotoCount = realPhotoCount - countItme;
	            timelinedateList.add(data);
	            if(breakarray){
	            	break;
	            }
	            
            }
            if(breakarray){
            	break;
            }
        }
	}

    /**
     * mListTimeline is assigned before generateTimelineList runs because that method reads it.
     */
    private void init(Context context, QphotoBasePageFragment fragment, ArrayList<QCL_MediaEntry> dataList, PhotoTimelineListData listTimelineData, QCL_Server server, QCL_Session session, int gridSize) {
        mContext = context;
        mTimelineViewFragment = fragment;
		mListTimeline = listTimelineData;
		allList.clear();
		allList.addAll(dataList);
        generateTimelineList();
        mServer = server;
        mSession = session;
        this.gridSize = gridSize;
        mInflater = LayoutInflater.from(context);
        // imageLoader is set last, and getView and imageloaderHande both depend on it.
        imageLoader = Utils.getImageLoaderInstance(mContext);
    }

}
