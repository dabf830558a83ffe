/*
 * Shows an album's photos, videos and folders in a grid, loading them from a Photo Station server
 * page by page on background threads. onViewCreated starts a LoadFile for the first page. LoadFile
 * acquires a session and fetches one page into ListAllData, then posts a runnable that merges it
 * into allList on the handler's thread. It then signals handler for a new list, which builds the
 * adapter, or handlerUpdateUI for an appended page, which refreshes it. PhotoAdapter draws each
 * entry and builds thumbnail requests through imageLoaderSet, and starts the next LoadFile(false)
 * when a set position is drawn. The hosting activity must implement Callbacks, and currentPage,
 * allList and the counts are shared between the loader threads and the UI.
 */
package com.zendavel.qphoto.fragment.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The lint check is suppressed because the only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class AlbumContentGridListFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	/**
	 * Buffer that one load fills from the server; it is handed to the merge runnable and set to
	 * null, so the next load makes a new one.
	 */
	private PhotoListData ListAllData = null;
	private GridView mGridView;
	/**
	 * Every entry loaded so far across pages; only the runnables posted to handler change it, and
	 * the adapter reads it.
	 */
	private ArrayList<MediaEntry> allList = new ArrayList<MediaEntry>();
	/**
	 * Starts as the no-op callbacks so calls made before attach or after detach do nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private PhotoAdapter mGridAdapter;
    
    private Session session = null;
	private PhotoStationAPI mPhotoStationAPI = null;
	
	/**
	 * The counts stay -1 until a load runs, are zeroed when a new list replaces the old one, and
	 * are set from the first page's data.
	 */
	private int folderCount = -1;
	private int photoCount = -1;
	private int videoCount = -1;
	private int allCount = -1;
	
	private String albumId = "";
	private String albumName = "";
	private String nameId = "";
	/**
	 * Latest loader thread; it is interrupted when the adapter starts the next page.
	 */
	private Thread mProcessThread = null;
	
	private String sortItem = "";
    private String sortOrder = "";
    /**
     * Default thumbnail size, replaced in onViewCreated by the computed column width.
     */
    private int gridSize = 130;
    /**
     * Number of the last page requested: it is raised before each request and lowered again on
     * cancel, on an empty album id or on a nonzero queryResult.
     */
    private int currentPage = 0;
    /**
     * Return value of the last list request; handlerUpdateUI treats any nonzero value as a failed
     * page.
     */
    private int queryResult = 0; 
    protected ImageLoader imageLoader = null;
    /**
     * LoadFile fetches only while this is true, and sets it back to true at the end of every run.
     */
    private boolean needRefresh = true;
    /**
     * When true, getView shows the selection checkbox; when false, it clears the selection of each
     * entry it draws.
     */
    private boolean isDeleteMode = false;
    private String keyWord = "";
    /**
     * The two option sets differ only in the stub and empty-URI drawable.
     */
    DisplayImageOptions optionsPhoto;
    DisplayImageOptions optionsVideo;
    /**
     * The hosting activity must implement this, or onAttach throws IllegalStateException.
     */
    public interface Callbacks {
    	public void onItemSelected(int pos);
    	public void onDataComplete();
    	public void onNextPageStart();
    	public void onNextPageComplete();
    	public void onGetNextPage();
    }
    
    private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onItemSelected(int pos) {
		}
		
		@Override
		public void onDataComplete() {
		}
		
		@Override
		public void onNextPageStart() {
		}
		
		@Override
		public void onNextPageComplete() {
		}
		
		@Override
		public void onGetNextPage() {
		}
		
	};
	
	 /**
	  * An empty albumID makes every load return without a request.
	  */
	 @SuppressLint("ValidFragment")
	public AlbumContentGridListFragment(String albumID, String albumName, String keyWord){    	
    	this.albumId = albumID;
    	this.albumName = albumName;    	
    	this.keyWord = keyWord;
    }
	    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The controller is reset when reused, so a cancel from an earlier attach does not stop new
     * loads; the server comes from the "server" intent extra and selects the image loader.
     */
    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(mCommandResultController == null){
			mCommandResultController = new CommandResultController();			
		}else{
			mCommandResultController.reset();
		}
		
		Intent intent = activity.getIntent();
		if (intent != null) {
			mCurrentServer = (Server) intent.getParcelableExtra("server");
		}
		
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        imageLoader = Utils.getImageLoaderInstance(activity, mCurrentServer);
        mCallbacks = (Callbacks) activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.gridview_list, container, false);
    }
    
    /**
     * Dropping the adapter and restoring the no-op callbacks keeps loads that finish later from
     * reaching the detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mGridAdapter = null;
        mCallbacks = sDummyCallbacks;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		optionsPhoto = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_photo_grid)
        .showImageForEmptyUri(R.drawable.ic_photo_grid)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		optionsVideo = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_video_grid)
        .showImageForEmptyUri(R.drawable.ic_video_grid)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		// Column width derived from the view and Constants.GRID_NUMBER; each thumbnail is laid out
		// as a gridSize square.
		gridSize = calcGridViewColumnWidth(getView(),Constants.GRID_NUMBER);
		mGridView = (GridView) view.findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setNumColumns(Constants.GRID_NUMBER);
				
		// First load with newData true, so it replaces the list and the counts.
		mProcessThread = new Thread(new LoadFile(true));
		mProcessThread.start();	
		setHasOptionsMenu(true);
	}	
	
	/**
	 * Both handlers use the looper of the thread that constructs the fragment, so their messages
	 * are queued behind runnables posted earlier by LoadFile.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
				// An empty list sets no adapter, but the host is still told the data is complete.
				if(allList.size()>0){
					showPhotos();
				}
				if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
					mCallbacks.onDataComplete();
				}				
		}
	};
	
	/**
	 * A failed page rolls currentPage back, so the next trigger asks for the same page again: a
	 * failed page 2 leaves currentPage at 1 and the trigger at position 90.
	 */
	private Handler handlerUpdateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(queryResult != 0){
				currentPage = currentPage - 1;
			}
			if(mGridAdapter != null){
				mGridAdapter.notifyDataSetChanged();
			}
			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
				mCallbacks.onNextPageComplete();
			}				
		}
	};
	
	/**
	 * A fresh adapter is set each time a new list arrives.
	 */
	private void showPhotos(){
		mGridAdapter = new PhotoAdapter();
		mGridView.setAdapter(mGridAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		
		// The grid position is also the index into allList.
		mCallbacks.onItemSelected(position);
	}
	
	/**
	 * Loads one page; newData true replaces allList and the counts, false appends to them.
	 */
	private class LoadFile implements Runnable {
		public boolean newData = true;
		
		public LoadFile(boolean getNewList){
			newData =  getNewList;
		}
		
		@Override
		public void run() {
			if(needRefresh){
				// A cancel before the request still fires both completion callbacks.
				if(mCommandResultController.isCancelled()){
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						mCallbacks.onNextPageComplete();
					}
					return;
				}
				session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController);
				// A cancel during session acquisition returns with no callback and no message.
				if(mCommandResultController.isCancelled()){
					return;
				}
				if(mPhotoStationAPI == null){
				    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
				}
				if(ListAllData == null){
					ListAllData = new PhotoListData();
	            }else{
	            	ListAllData.clear();
	            }			
				
	            // Clamped then raised, so the first load asks for page 1.
	            if(currentPage<0){
	            	currentPage = 0;
	            }
	            currentPage = currentPage + 1;
	            
				sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
		        sortOrder = Constants.SYSTEMSETTING_INFO.getSortOrder();
		        
				// The controller is handed to cancelController so a cancel can reach the running
				// request.
				if(!albumId.isEmpty()){
					cancelController.setObject(mCommandResultController);					
		        	queryResult = mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData,currentPage,2,albumId, nameId,sortItem,sortOrder,keyWord,Constants.NOW_SELECT_POLICY,cancelController);					
				}else{
					// Without an album id, the page raise is undone and both completions fire.
					currentPage = currentPage - 1;
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						mCallbacks.onNextPageComplete();
					}
					return;
				}				
				
				if(mCommandResultController.isCancelled()){
					// A cancel during the request undoes the page raise.
					currentPage = currentPage - 1;
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						mCallbacks.onNextPageComplete();
					}
					return;
				}
				// The grid reads allList on the main thread, so the list is changed there, ahead of
				// the message below that redraws it. The next load fills a new ListAllData.
				final PhotoListData pageData = ListAllData;
				ListAllData = null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(newData){
							allList.clear();
							folderCount = 0;
							photoCount = 0;
							videoCount = 0;
							allCount = 0;
						}
						// An empty page leaves allList unchanged, or empty if newData cleared it.
						if(pageData.getList().size() > 0){
							allList.addAll(pageData.getList());
							// The counts are taken only while currentPage is 1, read when the
							// runnable runs on the handler's thread.
							if(currentPage == 1){
								folderCount = pageData.getFolderCount();
								photoCount = pageData.getPhotoCount();
								videoCount = pageData.getVideoCount();
								allCount = photoCount + videoCount;
							}

							Utils.toMediaList(allList);
						}
					}
				});
			}
			needRefresh = true;
			// Posted after the merge runnable, so it logs the merged list.
			handler.post(new Runnable() {
				@Override
				public void run() {
					DebugLog.log("photo list size:"+allList.size());
					for(int i = 0 ; i < allList.size() ; i ++ ){
						String fileName = allList.get(i).getFileName();
						DebugLog.log("photo["+i+"] fileName:"+fileName);
					}
				}
			});
			// Sent after the merge runnable, so the chosen handler sees the updated allList.
			if(newData){
				handler.sendEmptyMessage(0);
			}else{
				handlerUpdateUI.sendEmptyMessage(0);
			}
			
		}
	}	
	
	/**
	 * Builds the thumbnail URL and the cache key for one entry and starts the load into img;
	 * nothing happens when the session host is empty.
	 */
	private void imageLoaderSet(String fileId, final ImageView img, final ProgressBar prog,final int failImgID, String mediaType, String fileName, String modifyTime){
    	// load image from server
    	String imageUrl="";
		String imageloader_FileID = "";
		DisplayImageOptions options = optionsPhoto;
		if(!session.getServerHost().isEmpty()){
			// HTTPS is used only when the server's SSL value is "1".
			boolean isSSL = mCurrentServer.getSSL().equals("1");
			try {    		
				String protocolType = "";
				if(isSSL){
					protocolType = "https";
				}else{
					protocolType = "http";
				}
					
				// The URL-encoded name, passed through replaceBlank, goes only into the cache key.
				String newFileName = Utils.replaceBlank(URLEncoder.encode(fileName, "UTF-8"));
				// The URL and the key are built only when validNASFWversion passes for "4.0.0".
				if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion())){					
					if("photo".equals(mediaType)){
						// Large and xlarge screens, or the high-quality flag, request s=1; all
						// others request s=2.
						if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")||Constants.LOAD_HIGH_QUALITY_DRAWABLE){
							imageUrl = protocolType + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s",
									session.getServerHost(), session.getPortInt(), fileId, session.getSid(), Constants.NOW_SELECT_POLICY);
							// The key joins the server's unique ID, "p" or "v" for photo or video,
							// the file id, the same s value, the name and the modify time, so each
							// size and each modified file is cached apart.
							imageloader_FileID = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", mCurrentServer.getUniqueID(),fileId,1,1,newFileName ,modifyTime);
						}else{
							imageUrl = protocolType + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s",
									session.getServerHost(), session.getPortInt(), fileId, session.getSid(), Constants.NOW_SELECT_POLICY);
							imageloader_FileID = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", mCurrentServer.getUniqueID(),fileId,2,1,newFileName ,modifyTime);
						}						
						options = optionsPhoto;
					}else{						
						if(Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE){
							imageUrl = protocolType + String.format("://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
									session.getServerHost(), session.getPortInt(), fileId, session.getSid(), Constants.NOW_SELECT_POLICY);
							imageloader_FileID = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", mCurrentServer.getUniqueID(),fileId,1,1,newFileName ,modifyTime);
						}else{
							imageUrl = protocolType + String.format("://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
									session.getServerHost(), session.getPortInt(), fileId, session.getSid(), Constants.NOW_SELECT_POLICY);
							imageloader_FileID = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", mCurrentServer.getUniqueID(),fileId,2,1,newFileName ,modifyTime);
						}						
						options = optionsVideo;
					}
				}				
				// On failure the view shows failImgID; the progress bar, if given, is hidden on
				// failure or completion, but every call in getView passes null.
				imageLoader.displayImage(imageUrl, imageloader_FileID, img, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if(prog!=null){
							prog.setVisibility(View.INVISIBLE);
						}
						img.setImageResource(failImgID);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(prog!=null){
							prog.setVisibility(View.INVISIBLE);
						}
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}    	
		}			
	}	
	
	/**
	 * Two view types keep recycled views matched to their holder class.
	 */
	@SuppressWarnings("unused")
	private class PhotoAdapter extends BaseAdapter{
		private int lineNum = -1;
		private int PHOTO_TYPE_LAYOUT = 0;
		private int VIDEO_TYPE_LAYOUT = 1;
		@Override
	 	public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			MediaEntry bean = allList.get(position) ;
			// Photos and folders share the photo layout; every other media type uses the video
			// layout.
			if(bean.getMediaType().equals("photo") || bean.getMediaType().equals("folder")){
				return PHOTO_TYPE_LAYOUT;
			}else{
				return VIDEO_TYPE_LAYOUT;
			}
			
		}
		
		@Override
		public int getCount() {
			return allList.size();
		}

		@Override
		public Object getItem(int position) {
			return allList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks are handled by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			PhotoViewHolder photoHolder = null;
			VideoViewHolder videoHolder = null;
			
			// A position past the end of the list returns a null view.
			if(allList == null || (allList !=null && allList.size() <= position)){
	            return view;
	        }			
			
			final MediaEntry bean = allList.get(position) ;
			int itemType = this.getItemViewType(position);
			
			if(currentPage < 1){
				currentPage = 1;
			}			
			// start loading the next page when this position is reached and not everything is loaded yet
			int nButtom = (currentPage * 99) - 9;
			// The trigger assumes 99 entries per page and fires 9 before a page's end: position 90
			// while currentPage is 1 and 189 while it is 2. It fires only when the position
			// matches exactly and the list size differs from allCount; the controller is reset
			// first so an earlier cancel does not stop this load.
			if(nButtom == position && allList.size()!=allCount){
				mCommandResultController.reset();
				if(mProcessThread != null){
					mProcessThread.interrupt();
				}
				mProcessThread = new Thread(new LoadFile(false));
				mProcessThread.start();
			}
			
			// A new view is inflated for its type and its holder is stored in the tag.
			if (convertView == null) {
				if(itemType == PHOTO_TYPE_LAYOUT){
					convertView = View.inflate(getActivity(), R.layout.photos_sub, null);
					photoHolder = new PhotoViewHolder();
					photoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
					photoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
					photoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
					photoHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
					photoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
					convertView.setTag(photoHolder);
				}else{
					convertView = View.inflate(getActivity(), R.layout.videos_sub, null);
					videoHolder = new VideoViewHolder();
					videoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgVideo);
					videoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
					videoHolder.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
					videoHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDuration);
					videoHolder.imgCheck = (ImageView) convertView.findViewById(R.id.item_checkbox);
					convertView.setTag(videoHolder);					
				}
				
			} else {
				// A recycled view already has the holder class for this type, because
				// getItemViewType chose its layout.
				if(itemType == PHOTO_TYPE_LAYOUT){
					DebugLog.log("+++++convertView != null, PhotoViewHolder: " + position);
					photoHolder = (PhotoViewHolder) convertView.getTag();
				}else{
					DebugLog.log("+++++convertView != null, VideoViewHolder: " + position);
					videoHolder = (VideoViewHolder) convertView.getTag();
				}			
			}
			
			if(bean != null){
				if(itemType == PHOTO_TYPE_LAYOUT){
					imageLoaderSet( bean.getId(),photoHolder.imgPhoto, null, R.drawable.ic_photo_grid,bean.getMediaType(), bean.getFileName(),bean.getDateModified());
					
					// Folders show their name as a title; a folder with an empty id gets the
					// placeholder and no mark.
					if("folder".equals(bean.getMediaType())){
						photoHolder.txtTitle.setText(bean.getFileName());
						photoHolder.txtTitle.setVisibility(View.VISIBLE);
						if(Utils.isStringEmpty(bean.getId())){
							photoHolder.imgMark.setVisibility(View.INVISIBLE);
							photoHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
						}
					}else{
						// Photos hide the title and the mark.
						photoHolder.txtTitle.setVisibility(View.GONE);
						photoHolder.imgMark.setVisibility(View.GONE);
					}					
					
					if(isDeleteMode){
						if(bean.isSelect()){
		    				photoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
		    			}else{
		    				photoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
		    			}
						photoHolder.imgCheck.setVisibility(View.VISIBLE);
						photoHolder.imgCheck.bringToFront();
					}else{
						photoHolder.imgCheck.setVisibility(View.INVISIBLE);
						// Only entries drawn while not in delete mode lose their selection;
						// entries never drawn keep it.
						bean.setSelect(false);
					}
				}else{
					imageLoaderSet( bean.getId(),videoHolder.imgPhoto, null, R.drawable.ic_video_grid,bean.getMediaType(), bean.getFileName(),bean.getDateModified());
					// A video with an empty id shows the album placeholder with no mark or
					// duration; otherwise it shows the play mark and its formatted duration.
					if("video".equals(bean.getMediaType())){
						if(Utils.isStringEmpty(bean.getId())){
							videoHolder.imgMark.setVisibility(View.INVISIBLE);
							videoHolder.txtDate.setVisibility(View.INVISIBLE);
							videoHolder.imgPhoto.setImageResource(R.drawable.ic_album_grid);
						}else{
							videoHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
							videoHolder.imgMark.bringToFront();
							videoHolder.imgMark.setVisibility(View.VISIBLE);
							videoHolder.txtDate.setText(Utils.convertDuration(bean.getDuration()));
							videoHolder.txtDate.setVisibility(View.VISIBLE);
						}
					}			
					
					if(isDeleteMode){
						if(bean.isSelect()){
		    				videoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
		    			}else{
		    				videoHolder.imgCheck.setImageResource(R.drawable.checkbox_delete);
		    			}
						videoHolder.imgCheck.setVisibility(View.VISIBLE);
						videoHolder.imgCheck.bringToFront();
					}else{
						videoHolder.imgCheck.setVisibility(View.INVISIBLE);
						bean.setSelect(false);
					}
				}
				
			}
			view = convertView;
			return view;
		}
	}	
	
	/**
	 * getView sets imgPhoto, imgMark, txtTitle and imgCheck.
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
	
	/**
	 * getView sets imgPhoto, imgMark, imgCheck and txtDate, which is bound to the duration text
	 * view.
	 */
	static class VideoViewHolder {
		ImageView imgPhoto = null;
		ImageView imgMark = null;
    	TextView txtDate = null;
    	CheckBox chk = null;
    	ImageView imgCheck = null;
    	ImageView imgPlay = null;
    	TextView txtDuration = null;
    }
	
}
