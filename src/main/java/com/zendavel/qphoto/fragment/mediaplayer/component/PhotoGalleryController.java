/*
 * Drives two thumbnail strips for a media player, a horizontal CustomizeGallery and a vertical
 * GridView, each backed by its own adapter over a list of media entries. The owning fragment must
 * implement GalleryCallback; a tap on either strip reports the position to it, and touch moves on
 * either strip are merged by IntervalTrigger into one scroll-state callback 500 ms after the first
 * move of a burst. Callers fill an adapter with a set...Content method, attach a view with the
 * matching bind method, and pick the active strip with setGalleryDisplayType; setSelection,
 * requestLayout and showGallery all branch on that choice. While drawing, each adapter may ask the
 * supplied Handler for more entries, and imageLoaderSet picks the thumbnail source and loader
 * options for each entry.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.component.CustomizeGallery;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

@Deprecated
public class PhotoGalleryController {
	/**
	 * Null until bindHorizontalGalleryView or bindVerticalGalleryView supplies them; setSelection
	 * checks for null, but showGallery and mRefreshHandler do not.
	 */
	private CustomizeGallery galleryHorizontal;
	private GridView galleryVertical;
	private Context mContext;
	

	
	/**
	 * Singleton loader fetched once in the constructor and used by imageLoaderSet for both
	 * adapters.
	 */
	protected ImageLoader imageLoader = null;
	
	private int LayoutWidth = 0;
	private int LayoutHeight = 0;
	private int GridSize = 30;
	
	/**
	 * Re-fetched from the singleton on every requestLayout; mThumbQuality and mImageType are fixed
	 * in the constructor and feed every thumbnail URL and cache key.
	 */
	PhotoUrlGenerater mUrlGenerater;
	private PhotoUrlGenerater.ThumbQuality mThumbQuality;
	private PhotoUrlGenerater.ImageType mImageType;
	
	
	/**
	 * The constructor replaces this with the fragment, or throws if the fragment does not
	 * implement GalleryCallback.
	 */
	private GalleryCallback mCallback = new mDummyCallback();
	/**
	 * Starts as NONE, so setSelection and requestLayout do nothing until setGalleryDisplayType is
	 * called.
	 */
	private volatile GalleryDisplayTpye mDisplayType = GalleryDisplayTpye.NONE;
	
	/**
	 * Set by a tap on the horizontal strip and cleared by the next setSelection in HORIZONTAL
	 * mode, so a selection that comes from a tap does not scroll the strip again.
	 */
	private boolean selectedFromHorizontalGallery  = false;
	
	private PhotoGalleryController.GalleryAdapterForVertical verticalAdapter;
	private PhotoGalleryController.GalleryAdapter horizontalAdapter;
	

	
	/**
	 * Passed to every displayImage call; all four of its callbacks are empty.
	 */
	ImageLoadingListener mImageLoadListener;
	
	/**
	 * One trigger shared by both strips' touch listeners, so moves on either strip fall into the
	 * same 500 ms window.
	 */
	private IntervalTrigger mCallbackTrigger = new IntervalTrigger();
	
	/**
	 * Receives an empty message (what 0) from whichever adapter first draws past the load
	 * threshold.
	 */
	private Handler handlerMoreData;
	
	
	/**
	 * The fragment is both the callback target and the reason for the type check; the Handler is
	 * stored for the adapters' more-data requests.
	 */
	public PhotoGalleryController(Context context , Fragment  attachedFragment, Handler notifyMoreDataHandler){
		mContext = context;
		if(attachedFragment instanceof GalleryCallback){
			mCallback = (GalleryCallback) attachedFragment;
		}else{
			throw new IllegalStateException("attachedFragment must implement GalleryCallback.");
		}
		
		imageLoader = ImageLoader.getInstance();
		mUrlGenerater = PhotoUrlGenerater.getInstance();
		
		// Large or xlarge screens, or the high-quality flag, get LARGE thumbnails and everything
		// else gets SMALL; both branches use the THUMBNAIL image type.
		if( Constants.SCREEN_SIZE.equals("large") ||
			Constants.SCREEN_SIZE.equals("xlarge")|| Constants.LOAD_HIGH_QUALITY_DRAWABLE){
			mThumbQuality = PhotoUrlGenerater.ThumbQuality.LARGE;
			mImageType = PhotoUrlGenerater.ImageType.THUMBNAIL;
		}else{
			mThumbQuality = PhotoUrlGenerater.ThumbQuality.SMALL;
    		mImageType = PhotoUrlGenerater.ImageType.THUMBNAIL;
		}
		
		// The owner strings appear only in log lines, to tell the two adapters apart.
		verticalAdapter = new GalleryAdapterForVertical("VerticalADPTR");
		horizontalAdapter = new GalleryAdapter("HorizonADPTR");
		
		mImageLoadListener = new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				};
		
		handlerMoreData = notifyMoreDataHandler;
	}
	

	
	
	/**
	 * Pushes content into the horizontal adapter without notifying it; the strip redraws on the
	 * next requestLayout or layout pass. The GridSize parameter shadows the field of the same
	 * name, so only the adapter's cell size changes. Setting the list also re-arms the adapter's
	 * more-data request.
	 */
	public void setHorizontalGalleyContent(ArrayList<QCL_MediaEntry> dataSource,int selectedPosition,int GridSize,int totalItem){
		if(horizontalAdapter!=null){
			horizontalAdapter.setDataList(dataSource);
			horizontalAdapter.setGridSize(GridSize);
			horizontalAdapter.setSelectedPosition(selectedPosition);
			horizontalAdapter.setTotalCount(totalItem);
			
		}
	}
	
	public void bindHorizontalGalleryView(CustomizeGallery gallery){
		this.galleryHorizontal= gallery;

		if(galleryHorizontal!=null){

			// Returning false from onTouch leaves the gallery's own touch handling intact; the
			// listener only feeds ACTION_MOVE events into the shared trigger.
			galleryHorizontal.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_MOVE)
						mCallbackTrigger.triggerEvent();
					return false;
				}
			});
			galleryHorizontal.setAdapter(horizontalAdapter);
			galleryHorizontal.setGravity(Gravity.CENTER_HORIZONTAL);
			galleryHorizontal.setSpacing(0);
			galleryHorizontal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Set before notifying the callback, so a setSelection made in response skips
					// scrolling the strip to the item that was just tapped.
					selectedFromHorizontalGallery = true;
					mCallback.onGalleryItemSelected(position);
				}
			});
		}
	}
	
	/**
	 * Same as setHorizontalGalleyContent but for the vertical adapter; no redraw is requested here
	 * either.
	 */
	public void setVertiaclGalleyContent(ArrayList<QCL_MediaEntry> dataSource,int selectedPosition,int GridSize,int totalItem){
		if(verticalAdapter!=null){
			verticalAdapter.setDataList(dataSource);
			verticalAdapter.setGridSize(GridSize);
			verticalAdapter.setSelectedPosition(selectedPosition);
			verticalAdapter.setTotalCount(totalItem);
		}
	}
	
	/**
	 * The adapter is attached before the listeners; taps and moves behave as in the horizontal
	 * binding, except that no flag is set on a tap.
	 */
	public void bindVerticalGalleryView(GridView gallery){
		this.galleryVertical= gallery;

		if(galleryVertical!=null){

			galleryVertical.setAdapter(verticalAdapter);
			galleryVertical.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_MOVE)
						mCallbackTrigger.triggerEvent();
					return false;
				}
			});
			galleryVertical.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					DebugLog.log("galleryVertical - onItemClick() - Pos:"+position+" id:"+id);
					// Only the adapter's selected index changes here; the highlight moves when the
					// grid next redraws.
					verticalAdapter.setSelectedPosition(position);
					mCallback.onGalleryItemSelected(position);
				}
			});
		}
	}
	
	/**
	 * Updates the highlighted index of the active adapter and, where needed, scrolls its view to
	 * it; NONE, BOTH and unknown types do nothing.
	 */
	public void setSelection(int index){
		DebugLog.log("setSelection() DisplayType:"+mDisplayType+"  index:"+index);
		
		switch(mDisplayType){
		case HORIZONTAL:
			if((horizontalAdapter!=null)&&(galleryHorizontal!=null)){
				horizontalAdapter.setSelectedPosition(index);
				// A selection that came from a tap on this strip is already in view, so only
				// programmatic selections scroll it; the flag is cleared either way.
				if(!selectedFromHorizontalGallery)
					galleryHorizontal.setSelection(index);
				selectedFromHorizontalGallery  = false;
			}
			break;
		case VERTICAL:
			if((verticalAdapter!=null)&&(galleryVertical!=null)){
				verticalAdapter.setSelectedPosition(index);
				// Scrolls only when the index is outside the visible window, or is 0. Example:
				// with rows 10 to 25 visible, index 30 or 4 schedules a scroll, index 12 does not,
				// and index 0 always does.
				int Fpos = galleryVertical.getFirstVisiblePosition();
				int Lpos = galleryVertical.getLastVisiblePosition();
				DebugLog.log("Visible position :"+Fpos+" Last Position"+Lpos+" RealIndex:"+index);
				if((index >Lpos )||(index<Fpos )||(index==0) ){
					// The index travels as the message's what field, and the 500 ms delay lets the
					// grid settle before it is redrawn and scrolled.
					mRefreshHandler.sendEmptyMessageDelayed(index, 500);
				}
			}
			break;
		case NONE:
			break;
		case BOTH:
		default:
			break;
		}
	}
	
	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread that created the
	 * controller. It notifies the adapter, clears focus, then posts the setSelection so the jump
	 * is queued after the redraw request.
	 */
	Handler mRefreshHandler = new Handler(){
		public void handleMessage(Message msg){
			final int cacheIndex = msg.what;
			verticalAdapter.notifyDataSetChanged();
			galleryVertical.clearFocus();
			galleryVertical.post(new Runnable() {
			    @Override
			    public void run() {
			    	
			    	galleryVertical.setSelection(cacheIndex);
			    }
			});
		}
	};
	
	
	
	/**
	 * Refreshes only the adapters that the display type shows; NONE leaves both untouched.
	 */
	public void requestLayout() {    	
		mUrlGenerater = PhotoUrlGenerater.getInstance();
		DebugLog.log("requestLayout() DisplayType:"+mDisplayType);
		switch(mDisplayType){
		case NONE:
			break;
		case HORIZONTAL:
			horizontalAdapter.notifyDataSetChanged();
			break;
		case VERTICAL:
			verticalAdapter.notifyDataSetChanged();
			break;
		case BOTH:
			horizontalAdapter.notifyDataSetChanged();
			verticalAdapter.notifyDataSetChanged();
			break;
			
		}
	}
	
	/**
	 * Only stores the type; nothing is shown or redrawn until showGallery or requestLayout runs.
	 */
	public void setGalleryDisplayType(GalleryDisplayTpye mShowType){
		DebugLog.log("showGallery"+mShowType);
		mDisplayType = mShowType;
	}

	/**
	 * Every branch touches both views, so both must be bound first. The strip that the type leaves
	 * out is always GONE, and NONE hides both whatever isShow is.
	 */
	public void showGallery(boolean isShow){
		int status = isShow?View.VISIBLE:View.GONE;
		switch(mDisplayType){
		case NONE:
			galleryHorizontal.setVisibility(View.GONE);
			galleryVertical.setVisibility(View.GONE);
			break;
		case HORIZONTAL:
			galleryHorizontal.setVisibility(status);
			galleryVertical.setVisibility(View.GONE);
			break;
		case VERTICAL:
			galleryVertical.setVisibility(status);
			galleryHorizontal.setVisibility(View.GONE);
			break;
		case BOTH:
			galleryHorizontal.setVisibility(status);
			galleryVertical.setVisibility(status);
			break;
			
		}
		
	}
	
	
	/**
	 * Chooses loader options, a URL and a cache key for one entry, stores the URL and key back on
	 * the entry, then either starts an asynchronous load into img or shows the failImgID
	 * placeholder. The mUrl argument is not read; the field mUrlGenerater is used instead.
	 */
	private void imageLoaderSet( QCL_MediaEntry fileItem , ImageView img, int failImgID, PhotoUrlGenerater mUrl){
		// Four option sets cover photo or video crossed with local or remote; any media type other
		// than "photo" counts as video.
		DisplayImageOptions optionsPhoto = QphotoDefaultImageOptions.optionsPhoto;
		if ("photo".equals(fileItem.getMediaType())) {
        	if(fileItem.isLocalFile()){
        		optionsPhoto = QphotoDefaultImageOptions.optionsLocalPhoto;
        	}else{
        		optionsPhoto = QphotoDefaultImageOptions.optionsPhoto;
        	}
        }else{
        	if(fileItem.isLocalFile()){
        		optionsPhoto = QphotoDefaultImageOptions.optionsLocalVideo;
        	}else{
        		optionsPhoto = QphotoDefaultImageOptions.optionsVideo;
        	}
        }
		
		boolean adjustImage = false;
		String imageUrl = "";
        String imageloader_FileID = "";
		// Remote entries always load, with URL and cache key from the generator at the quality
		// chosen in the constructor.
		if(!fileItem.isLocalFile()){
			adjustImage = true;
			 imageUrl = mUrlGenerater.getThumbnailUrl(fileItem, mThumbQuality);
        	 imageloader_FileID = mUrlGenerater.getThumbnailCacheNam(fileItem, mThumbQuality, mImageType);
		}else{
			adjustImage = true;
			if(fileItem.getPath().startsWith("file:/")){
				imageUrl = fileItem.getPath();
			}else{
				imageUrl = "file://"+(fileItem.getPath());
			}
			// Local entries are cached under their bare file name.
			imageloader_FileID=fileItem.getFileName();
			
			// Only known, non-RAW photo/video files get a real thumbnail
			String extension = Utils.getPhotoVideoExtention(fileItem.getFileName()).toLowerCase();
			// The extension is lowercased first, so its case does not affect the lookup; an
			// extension in neither the photo nor the video list, or one in the RAW list, turns
			// loading off.
			if (((MimeHelper.PHOTO_TYPE_LIST.get(extension)!=null)||(MimeHelper.VIDEO_TYPE_LIST.get(extension)!=null))){
				if (MimeHelper.PHOTO_TYPE_RAW_LIST.get(extension)!=null){
					adjustImage = false;
				}
			}else{
				adjustImage = false;
			}
		}
		// The entry is changed in place, so later readers of the same entry see the values
		// computed here.
		fileItem.setImageUrl(imageUrl);
		fileItem.setImageloader_FileID(imageloader_FileID);
		
		DebugLog.log("~~~~~~imageLoaderSet imageUrl:"+imageUrl);
		
		if(adjustImage){
			imageLoader.displayImage(imageUrl, imageloader_FileID,img, optionsPhoto,mImageLoadListener);	
		}else{
			// Cancelling first stops an earlier load started for this recycled ImageView from
			// replacing the placeholder when it finishes.
			imageLoader.cancelDisplayTask(img);
			img.setImageResource(failImgID);
		}	
	}

	
	
	/**
	 * Turns a stream of move events into one scroll-state callback: the first event arms a 500 ms
	 * delayed message, later events are ignored while it is armed, and delivery clears the flag
	 * and reports state 2.
	 */
	private class IntervalTrigger {
		
		private boolean triggered = false;
		private final int DELAY_TIME_MS = 500;
		
		private Handler mTriggerHandler = new Handler(){
			public void handleMessage(Message msg){
				triggered = false;
				mCallback.onGalleryScrollStateChange(2);
			}
		};
		
		public void triggerEvent(){
			if(!triggered){
				triggered = true;
				mTriggerHandler.sendEmptyMessageDelayed(0,DELAY_TIME_MS);
			}
		}
	}
	
	/**
	 * Only logs a selection and ignores scroll changes.
	 */
	class mDummyCallback implements GalleryCallback{

		@Override
		public void onGalleryItemSelected(int selectID) {
			DebugLog.log("mDummeyCallBack : select Item :"+selectID);
		}

		@Override
		public void onGalleryScrollStateChange(int scrollState) {
			
		}
		
	}
	
	/**
	 * Positions passed to onGalleryItemSelected are adapter positions of the strip that was
	 * tapped.
	 */
	public interface GalleryCallback{
		public void onGalleryItemSelected(int position);
		public void onGalleryScrollStateChange(int scrollState);
	}
	
	
	
	/**
	 * BOTH is handled by requestLayout and showGallery, but setSelection ignores it.
	 */
	public enum GalleryDisplayTpye{
		NONE,VERTICAL,HORIZONTAL,BOTH
	}
	
	/**
	 * Hold the child views found once for each inflated cell, so a recycled cell skips
	 * findViewById.
	 */
	static class VideoViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        ImageView imgPlay = null;
        ImageView imgBkMark = null;
        ImageView imgGrayMark = null;
    }
	
	static class PhotoViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        ImageView imgBkMark = null;
        ImageView imgGrayMark = null;
        ImageView imgInfo = null;
        RelativeLayout relativeInfo = null;
    }
	
	
	/**
	 * Adapter for the vertical grid; it differs from GalleryAdapter in that it returns recycled
	 * views unbound while the parent has no size, and it keeps the view handed back for position 0
	 * during measuring.
	 */
	private class GalleryAdapterForVertical extends BaseAdapter {
        /**
         * The two values match getViewTypeCount's 2, so the grid only recycles a cell into a
         * position of the same type.
         */
        private int PHOTO_TYPE_LAYOUT = 0;
        private int VIDEO_TYPE_LAYOUT = 1;
        private ArrayList<QCL_MediaEntry> mediaList = null;
        /**
         * Side in pixels of each image inside a cell, read only when a cell is inflated, so a
         * later setGridSize affects only new cells.
         */
        int nGallerySize = 30;
        int currentSelectIndex = 0;
        int totalCount = 0;
        String mOwner = "";
        /**
         * The recycled view last handed back for position 0 while the grid had children; a repeat
         * request for position 0 with that same view returns it without rebinding.
         */
        private volatile View MeasureView = null;
        /**
         * Allows one more-data request per list; setDataList re-arms it.
         */
        private boolean isAskMoreDataRequestSended = false; 
        
        public GalleryAdapterForVertical(String owner)
        {
        	mOwner = owner;
        }
        @Override
        protected void finalize() throws Throwable {
        	super.finalize();
        	MeasureView = null;
        }
        
        @Override
        public int getCount() {
            // An unset list counts as empty, so nothing is drawn before setVertiaclGalleyContent.
            return (mediaList == null) ? 0 : mediaList.size();
        }

        public void setDataList(ArrayList<QCL_MediaEntry> list){
        	mediaList = list;
        	isAskMoreDataRequestSended = false;
        }
        
        public void setTotalCount(int total){
        	totalCount = total;
        }
        
        public void setSelectedPosition(int pos){
        	currentSelectIndex = pos;
        }
        public void setGridSize(int gridSize){
        	nGallerySize = gridSize;
        }
        
        @Override
        public Object getItem(int position) {
            // For a set list, an out-of-range position throws from ArrayList.get.
            return (mediaList == null) ? null : mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * An entry whose media type is "photo" gets the photo layout and any other gets the video
         * layout; an unset list yields the photo type.
         */
        @Override
        public int getItemViewType(int position) 
        {
            int viewType = 0;

            if (mediaList != null) 
            {
                QCL_MediaEntry bean = mediaList.get(position);
                
                if (bean.getMediaType().equals("photo")) {
                    viewType = PHOTO_TYPE_LAYOUT;
                } else {
                    viewType = VIDEO_TYPE_LAYOUT;
                }
            }
            return viewType;

        }
        
        @Override
        public void notifyDataSetChanged() 
        {
            super.notifyDataSetChanged();
        }
        

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Positions past the end, or an unset list, yield null instead of a cell.
        	if(mediaList == null || (mediaList != null && mediaList.size() <= position) ){
        		return null;
        	}
            int itemType = getItemViewType(position);
            PhotoViewHolder photoHolder = null;
            VideoViewHolder videoHolder = null;
            View view;
            
            // Asks for more once the drawn position passes the load fraction of the loaded list
            // while fewer than totalCount entries are loaded. With a threshold of 0.8 and 50 of
            // 200 loaded, position 41 gives 0.82 and sends the request; no further request is sent
            // until setDataList.
            if(!isAskMoreDataRequestSended&& mediaList.size() !=totalCount&& mediaList.size()<totalCount && ((float)position/(float)mediaList.size())>MediaPlayerDefineValue.loadDataPercentage){
				DebugLog.log( mOwner + "ListAdatper reach load percentage: "+ (position / mediaList.size() > MediaPlayerDefineValue.loadDataPercentage)+"StartLoding" );
				isAskMoreDataRequestSended = true;
				handlerMoreData.sendEmptyMessage(0);
			}
            QCL_MediaEntry bean = (QCL_MediaEntry)mediaList.get(position);
            
            // New cells inflate the layout that matches the type and give the image, bookmark and
            // gray overlay the same square size.
            if (convertView == null)
            {
                if (itemType == PHOTO_TYPE_LAYOUT) {                	
                    view = View.inflate(mContext, R.layout.gallery_sub, null);
                    photoHolder = new PhotoViewHolder();
                    photoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
                    photoHolder.imgPhoto.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    photoHolder.imgBkMark = (ImageView) view.findViewById(R.id.img_bkmark);
                    photoHolder.imgBkMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    photoHolder.imgGrayMark = (ImageView) view.findViewById(R.id.img_graymark);
                    photoHolder.imgGrayMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    view.setTag(photoHolder);
                }
                else {
                    
                    view = View.inflate(mContext, R.layout.gallery_video_sub, null);
                    videoHolder = new VideoViewHolder();
                    videoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgVideo);
                    videoHolder.imgPhoto.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgBkMark = (ImageView) view.findViewById(R.id.img_bkmark);
                    videoHolder.imgBkMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgGrayMark = (ImageView) view.findViewById(R.id.img_graymark);
                    videoHolder.imgGrayMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgPlay = (ImageView) view.findViewById(R.id.img_play);
                    view.setTag(videoHolder);
                }
                
           
            }
            else {


            	// While the parent has no size yet, the recycled view is returned as it is,
            	// without loading an image or setting the highlight.
            	if(parent.getWidth()==0||parent.getHeight()==0)
            		return convertView;
            	
            	// A request at the index just past the current children clears the remembered
            	// measuring view.
            	if(position == parent.getChildCount())
            		MeasureView= null;
            	
            	// The view handed back for position 0 while measuring is left as it is
            	if((MeasureView!=null)&&(position==0)&&(convertView==MeasureView)){
            		return convertView;
            	}else if((position ==0)&&(parent.getChildCount()!=0)){
            		MeasureView= convertView; 
            	}
                
                // The holder's class follows the view type, because recycling only pairs views
                // with positions of the same type.
                view = convertView;
                if (itemType == PHOTO_TYPE_LAYOUT) 
                {
                    photoHolder = (PhotoViewHolder) view.getTag();
                }
                else 
                {
                    videoHolder = (VideoViewHolder) view.getTag();
                }
            }
            DebugLog.log("Owner:"+mOwner+" pos:"+position+" "+bean.getFileName()+" "+view);
            DebugLog.log("Owner:"+mOwner+"-------------DRAWED---------------");
            if(bean!=null){	
	            // The selected cell shows the bookmark overlay in front with the gray overlay
	            // hidden; every other cell shows the gray overlay in front instead.
	            if(itemType == PHOTO_TYPE_LAYOUT){
	            	imageLoaderSet(bean, photoHolder.imgPhoto, R.drawable.ic_photo_grid, mUrlGenerater);
	            	if(position==currentSelectIndex){
	            		photoHolder.imgBkMark.setVisibility(View.VISIBLE);
	            		photoHolder.imgBkMark.bringToFront();
	            		photoHolder.imgGrayMark.setVisibility(View.INVISIBLE);
	            	}else{
	            		photoHolder.imgBkMark.setVisibility(View.INVISIBLE);
	            		photoHolder.imgGrayMark.setVisibility(View.VISIBLE);
	            		photoHolder.imgGrayMark.bringToFront();
	            	}
	            }else{
	            	// Videos use their own placeholder drawable when imageLoaderSet does not load
	            	// a thumbnail.
	            	imageLoaderSet(bean, videoHolder.imgPhoto, R.drawable.ic_video_grid, mUrlGenerater);
	            	if(position==currentSelectIndex){
	            		videoHolder.imgBkMark.setVisibility(View.VISIBLE);
	            		videoHolder.imgGrayMark.setVisibility(View.INVISIBLE);
	            		videoHolder.imgBkMark.bringToFront();
	            	}else{
	            		videoHolder.imgBkMark.setVisibility(View.INVISIBLE);
	            		videoHolder.imgGrayMark.setVisibility(View.VISIBLE);
	            		videoHolder.imgGrayMark.bringToFront();
	            	}
	            }            
	            
        	}
            return view;
        }
	}
	
	
	/**
	 * Adapter for the horizontal strip; binding, the more-data request and the highlight work as
	 * in the vertical adapter, but every recycled view is rebound.
	 */
	private class GalleryAdapter extends BaseAdapter {
        private int PHOTO_TYPE_LAYOUT = 0;
        private int VIDEO_TYPE_LAYOUT = 1;
        private ArrayList<QCL_MediaEntry> mediaList = null;
        int nGallerySize = 30;
        int currentSelectIndex = 0;
        int totalCount = 0;
        String mOwner = "";
        /**
         * Re-armed by setDataList so each new list may send one more-data request.
         */
        volatile boolean isAskMoreDataRequestSended = false; 
        
        public GalleryAdapter(String owner)
        {
        	mOwner = owner;
        }
        
        @Override
        public int getCount() {
            return (mediaList == null) ? 0 : mediaList.size();
        }

        public void setDataList(ArrayList<QCL_MediaEntry> list){
        	mediaList = list;
        	isAskMoreDataRequestSended = false;
        }
        
        public void setTotalCount(int total){
        	totalCount = total;
        }
        
        public void setSelectedPosition(int pos){
        	currentSelectIndex = pos;
        }
        public void setGridSize(int gridSize){
        	nGallerySize = gridSize;
        }
        
        @Override
        public Object getItem(int position) {
            return (mediaList == null) ? null : mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) 
        {
            int viewType = 0;

            if (mediaList != null) 
            {
                QCL_MediaEntry bean = mediaList.get(position);
                
                if (bean.getMediaType().equals("photo")) {
                    viewType = PHOTO_TYPE_LAYOUT;
                } else {
                    viewType = VIDEO_TYPE_LAYOUT;
                }
            }
            return viewType;

        }
        
        @Override
        public void notifyDataSetChanged() 
        {
            super.notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(mediaList == null || (mediaList != null && mediaList.size() <= position) ){
        		return null;
        	}
            PhotoViewHolder photoHolder = null;
            VideoViewHolder videoHolder = null;
            View view;
            
            QCL_MediaEntry bean = (QCL_MediaEntry)mediaList.get(position);
            
            // Same threshold rule as the vertical adapter, checked before the view type is
            // computed; the Handler receives what 0.
            if(!isAskMoreDataRequestSended&& mediaList.size() !=totalCount&& mediaList.size()<totalCount && ((float)position/(float)mediaList.size())>MediaPlayerDefineValue.loadDataPercentage){
				DebugLog.log( mOwner + "ListAdatper reach load percentage: "+ (position / mediaList.size() > MediaPlayerDefineValue.loadDataPercentage)+"StartLoding" );
				isAskMoreDataRequestSended = true;
				handlerMoreData.sendEmptyMessage(0);
			}
            int itemType = getItemViewType(position);
            if (convertView == null)
            {
            	// Recomputes the same value as the line above for new cells.
            	itemType = getItemViewType(position);
                if (itemType == PHOTO_TYPE_LAYOUT) {                	
                    view = View.inflate(mContext, R.layout.gallery_sub, null);
                    photoHolder = new PhotoViewHolder();
                    photoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
                    photoHolder.imgPhoto.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    photoHolder.imgBkMark = (ImageView) view.findViewById(R.id.img_bkmark);
                    photoHolder.imgBkMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    photoHolder.imgGrayMark = (ImageView) view.findViewById(R.id.img_graymark);
                    photoHolder.imgGrayMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    view.setTag(photoHolder);
                }
                else {
                    
                    view = View.inflate(mContext, R.layout.gallery_video_sub, null);
                    videoHolder = new VideoViewHolder();
                    videoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgVideo);
                    videoHolder.imgPhoto.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgBkMark = (ImageView) view.findViewById(R.id.img_bkmark);
                    videoHolder.imgBkMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgGrayMark = (ImageView) view.findViewById(R.id.img_graymark);
                    videoHolder.imgGrayMark.setLayoutParams(new FrameLayout.LayoutParams(
                    		nGallerySize, nGallerySize));
                    videoHolder.imgPlay = (ImageView) view.findViewById(R.id.img_play);
                    view.setTag(videoHolder);
                }
                
           
            }
            else {

                // The recycled view is always rebound here, including at position 0.
                view = convertView;
                if (itemType == PHOTO_TYPE_LAYOUT) 
                {
                    photoHolder = (PhotoViewHolder) view.getTag();
                }
                else 
                {
                    videoHolder = (VideoViewHolder) view.getTag();
                }
            }
            
            DebugLog.log("Owner:"+mOwner+" pos:"+position+" parentChildeCount:"+parent.getChildCount());
            if(bean!=null){	
	            if(itemType == PHOTO_TYPE_LAYOUT){
	            	imageLoaderSet(bean, photoHolder.imgPhoto, R.drawable.ic_photo_grid, mUrlGenerater);
	            	// The highlight follows currentSelectIndex, which setSelection and
	            	// setHorizontalGalleyContent update; a tap on this strip changes it only
	            	// through the callback.
	            	if(position==currentSelectIndex){
	            		photoHolder.imgBkMark.setVisibility(View.VISIBLE);
	            		photoHolder.imgBkMark.bringToFront();
	            		photoHolder.imgGrayMark.setVisibility(View.INVISIBLE);
	            	}else{
	            		photoHolder.imgBkMark.setVisibility(View.INVISIBLE);
	            		photoHolder.imgGrayMark.setVisibility(View.VISIBLE);
	            		photoHolder.imgGrayMark.bringToFront();
	            	}
	            }else{
	            	imageLoaderSet(bean, videoHolder.imgPhoto, R.drawable.ic_video_grid, mUrlGenerater);
	            	if(position==currentSelectIndex){
	            		videoHolder.imgBkMark.setVisibility(View.VISIBLE);
	            		videoHolder.imgGrayMark.setVisibility(View.INVISIBLE);
	            		videoHolder.imgBkMark.bringToFront();
	            	}else{
	            		videoHolder.imgBkMark.setVisibility(View.INVISIBLE);
	            		videoHolder.imgGrayMark.setVisibility(View.VISIBLE);
	            		videoHolder.imgGrayMark.bringToFront();
	            	}
	            }            
	            
        	}
            return view;
        }
	}

}
