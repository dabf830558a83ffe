/*
 * Lists the media on the server page by page in a grid, lets the user mark items, and adds the
 * marked photos and videos to the album whose id arrives in the intent. A LoadFile thread acquires
 * a session, fetches one page with PhotoStationAPI.getAllMediaListXML, and posts a runnable that
 * appends the page to allList on the main thread. It then messages handler after the first page or
 * handlerUpdateUI after later ones. The adapters start the next LoadFile(false) as they bind the
 * last loaded cells. mCommandResultController is shared by every load and the copy task, and is
 * reset before each new thread starts.
 */
package com.zendavel.qphoto.photo;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonActivity;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.GlideApp;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Each item is a QCL_MediaEntry in allList that carries its own selection flag. The loaders and
 * the adapters coordinate through currentPage, allCount and mProcessThread.
 */
public class SelectSharedPhotosActivity extends CommonActivity {	
	private TextView txtFolder=null;
	private ImageView imgQ=null;
	private Button btnOk=null;
	private ClickHandler click=null;
	private ListView mListPhoto;
	private GridView mGridPhoto;
	private PhotoAdapter mGridAdapter;
	/**
	 * LoadFile fetches only while this is true, and it sets the flag back to true after each run.
	 */
	private boolean needRefresh=true;
	private TextView numberofFiles=null;
	
	/**
	 * Page container that getAllMediaListXML fills on the load thread, set back to null once a
	 * finished page is handed to the main thread.
	 */
	private PhotoListData ListAllData=null;
	/**
	 * Every entry loaded so far, in server order. Both adapters index it directly by position, and
	 * the copy task reads the selection flags from it.
	 */
	private ArrayList<QCL_MediaEntry> allList = new ArrayList<QCL_MediaEntry>();
	private AsyncTask<String, ?, ?> mCopyToAlbumAsyncTask = null;
	private boolean isGridMode=true;
	private PhotoListAdapter listAdp=null;
	private final static int DIALOG_DELETE_ITEM = 1;
	private final static int DIALOG_DELETE_EMPTY = 2;
	
	private QCL_Server selServer=null;
	private QBW_CommandResultController mCommandResultController=new QBW_CommandResultController();
	private QtsHttpCancelController cancelController=new QtsHttpCancelController();
	private QCL_Session session=null;
	private PhotoStationAPI mPhotoStationAPI=null;
	private String currentFolderPath="Multimedia";	
	
	/**
	 * -1 until the first page arrives; the counts come only from page 1's totals, and showPhotos
	 * and onResume raise negative values to 0 before displaying them.
	 */
	private int folderCount=-1;
	private int photoCount=-1;
	private int videoCount=-1;
	private int allCount=-1;
	private String albumId="";
	private String albumName="";
	private Thread mProcessThread=null;
	private boolean isPauseMode=false;
	/**
	 * Set by the scroll listeners to first visible position plus visible count, e.g. first 12 with
	 * 6 visible gives 18.
	 */
	private int lastImageIdx=0;
	private int firstImageIdx=0;
    
	private Thread mImageLoaderThread=null;
    private GridViewOnScrollEvent gridViewlistener=new GridViewOnScrollEvent();
    private ListViewOnScrollEvent listViewlistener=new ListViewOnScrollEvent();
    
    private String sortItem="";
    private String sortOrder="";
    private int gridSize=130;
    /**
     * Number of the last page requested; 0 means none yet. LoadFile increments it before the
     * request and takes it back on cancel or, through handlerUpdateUI, on a failed query.
     */
    private int currentPage=0;
    private enum GroupManagerMode {PHOTO,SEARCH};
    private GroupManagerMode mCurrentGroupType=GroupManagerMode.PHOTO;
    /**
     * Scroll direction from the last onScroll: true when the first visible position grew, false
     * when it shrank, unchanged when equal.
     */
    private boolean mIsDown=true;
	private Handler mHandler = new Handler();
	/**
	 * True only while a fling is in progress, read by pauseImageLoaderTimer when its delay
	 * expires.
	 */
	private boolean mIsFlingMode=false;
	
	private RelativeLayout progressLayout=null;
	private RelativeLayout progressLayoutAll=null;
	private RelativeLayout nofileLayoutAll=null;
	/**
	 * Result code of the last page query; the handlers treat 0 as success and anything else as an
	 * error.
	 */
	private int queryResult=0;
	private static int MAX_ITEM_PER_GRIDLIST=4;
	/**
	 * Current state of the select-all toggle, flipped on each press of the select-all button.
	 */
	private boolean selectAll = false;
	/**
	 * Reads the server and target album id from the intent, sizes the grid columns, builds the
	 * views and starts the first LoadFile(true) with the full-screen progress layout shown and the
	 * file count hidden.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
	 	
		setContentView(R.layout.activity_photo_select);
		Utils.cleanSlideshowInfo();
		
		Intent intent=this.getIntent();
		if(intent!=null){
			// The same server object later goes to acquireSession, to PhotoStationAPI and to
			// thumbnail URL building.
			selServer=(QCL_Server) intent.getParcelableExtra("server");
			albumId=intent.getExtras().getString("albumId");
		}
		
		allList.clear();
		currentPage=0;
		// Must run after the layout is set, since it queries the window's display metrics.
		gridSize=calcGridViewColumnWidth();
		mCommandResultController=new QBW_CommandResultController();
		// Hands the result controller to the HTTP cancel controller; the same result controller is
		// what LoadFile checks with isCancelled() and what onBackPressed cancels.
		cancelController.setObject(mCommandResultController);
		isPauseMode=false;
	    click=new ClickHandler();
	    initUI();
	    
    	System.gc();
    	String strLoading=getString(R.string.dialogLoading);
    	
    	if(progressLayout!=null)
	    	progressLayout.setVisibility(View.INVISIBLE);
	    	
	   	if(progressLayoutAll!=null)
	   		progressLayoutAll.setVisibility(View.VISIBLE);
	   	if(numberofFiles!=null)
	   		numberofFiles.setVisibility(View.INVISIBLE);
	    	
    	// Reset before every load thread starts, as the adapters also do, because LoadFile returns
    	// early whenever this controller reports cancelled.
    	mCommandResultController.reset();
		mProcessThread = new Thread(new LoadFile(true));
		
		mProcessThread.start();
	}
	
	
	public void finalize() throws Throwable {
	    super.finalize();
  	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts any loader thread and clears queued work from every handler, so delayed posts
		// and LoadFile messages do not run after the activity is gone.
		if(mImageLoaderThread!=null)
		{
			mImageLoaderThread.interrupt();
			mImageLoaderThread =null;
		}
		
		if(mHandler!=null){
			mHandler.removeCallbacks(pauseImageLoaderTimer);
			mHandler.removeCallbacksAndMessages(null);
		}
			
		if(handlerDelayPause!=null)
			handlerDelayPause.removeCallbacksAndMessages(null);
		if(handler!=null)
			handler.removeCallbacksAndMessages(null);
		if(handlerUpdateUI!=null)
			handlerUpdateUI.removeCallbacksAndMessages(null);
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Records the orientation in the shared Constants and updates the grid number before the
		// column width below is recomputed from Constants.GRID_NUMBER.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			com.zendavel.qphoto.common.util.Constants.SCREEN_DISPLAY_MODE="LANDSCAPE";
			Utils.updateGridNumber(true);
		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			com.zendavel.qphoto.common.util.Constants.SCREEN_DISPLAY_MODE="PORTRAIT";
			Utils.updateGridNumber(false);
		}
		
		// The new width only reaches cells inflated from now on, since PhotoAdapter sets the image
		// size when convertView is null.
		gridSize=calcGridViewColumnWidth();
		if(mGridPhoto!=null)
			mGridPhoto.setNumColumns(Constants.GRID_NUMBER);
		if(mGridAdapter!=null)
			mGridAdapter.notifyDataSetChanged();
	}


	/**
	 * Splits the screen width evenly over Constants.GRID_NUMBER columns with 4 pixels taken off
	 * each; e.g. 1080 px wide with 4 columns gives 1080/4-4 = 266. Integer division drops any
	 * remainder, and GRID_NUMBER must be above zero.
	 */
	private int calcGridViewColumnWidth()
	{
		int gridColumnWidth=130;
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
        gridColumnWidth = ((metrics.widthPixels)/Constants.GRID_NUMBER)-4;
        return gridColumnWidth;
	}
	
	/**
	 * Binds the views and wires the select-all, OK and grid item click handlers. Must run before
	 * showPhotos and before any handler touches these fields.
	 */
	private void initUI(){

		txtFolder=(TextView)findViewById(R.id.txtFolder);
		
		txtFolder.setText(R.string.menu_shared_photos);
		txtFolder.setVisibility(View.VISIBLE);
		txtFolder.setSelected(true);

		// Toggle the selection of all items
		Button btn_selectAll = (Button) findViewById(R.id.btn_SelectAll);
		btn_selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press flips the flag and sets every loaded entry to match. Only the grid
				// adapter is refreshed, once the first page has built it.
				selectAll = !selectAll;
				if(selectAll){
					for (int i = 0; i < allList.size(); i++){
						QCL_MediaEntry mEntry = allList.get(i);
						mEntry.setSelect(true);
					}
				}else{
					for (int i = 0; i < allList.size(); i++){
						QCL_MediaEntry mEntry = allList.get(i);
						mEntry.setSelect(false);
					}
				}
				if(mGridAdapter!=null)
					mGridAdapter.notifyDataSetChanged();
			}
		});
		
		btnOk=(Button)findViewById(R.id.btnOk);
		
		btnOk.setOnClickListener(click);
		mListPhoto=(ListView)findViewById(R.id.listPhoto);
		mGridPhoto=(GridView)findViewById(R.id.gridPhoto);
		mGridPhoto.setOnItemClickListener(new MyGridViewClickListener());
		mGridPhoto.setNumColumns(Constants.GRID_NUMBER);

		progressLayout=(RelativeLayout)findViewById(R.id.progLayout);
		progressLayoutAll=(RelativeLayout)findViewById(R.id.progLayoutAll);
		// The empty listeners make the overlay layouts clickable, so taps on them are consumed
		// instead of reaching the grid beneath.
		progressLayoutAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		nofileLayoutAll=(RelativeLayout)findViewById(R.id.noFileLayoutAll);
		nofileLayoutAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		numberofFiles=(TextView)findViewById(R.id.photoCountInfo);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	/**
	 * Builds a fresh PhotoAdapter on every call, shows the grid or the list according to
	 * isGridMode and writes the summary text.
	 */
	private void showPhotos() {
		mGridAdapter=new PhotoAdapter();
		mGridPhoto.setAdapter(mGridAdapter);
		mGridPhoto.setOnScrollListener(gridViewlistener);
		
		if(isGridMode)
		{

			mListPhoto.setVisibility(View.INVISIBLE);
			mGridPhoto.setVisibility(View.VISIBLE);
		}else{

			mListPhoto.setVisibility(View.VISIBLE);
			mGridPhoto.setVisibility(View.INVISIBLE);
		}
		
    	// E.g. 12 photos and 3 videos give "12 <photos> , 3 <videos>", only videos give "3
    	// <videos>", and no photos and no videos leave the text empty.
    	String str="";
    	if(photoCount<0)
    		photoCount=0;
    	if(photoCount>0)
    		str=photoCount+" "+getString(R.string.str_photos);
    	if(videoCount<0)
    		videoCount=0;
    	if(videoCount>0){
    		if(str.isEmpty()){
    			str=videoCount+" "+getString(R.string.str_videos);
    		}else{
    			str+=" , "+videoCount+" "+getString(R.string.str_videos);
    		}
    	}
    	
    	numberofFiles.setText(str);
	}
	

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.virtual_album_photo_menu_list, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt from the thumbnail or list resource every time it is prepared, so
    	// the resource inflated in onCreateOptionsMenu is replaced.
    	menu.clear();
    	if(isGridMode)
    	{
    		MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.virtual_album_photo_menu_thumb, menu);

    	}else{
    		MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.virtual_album_photo_menu_list, menu);
    		
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override  
    protected void onPause() {  
    	super.onPause();
    	// Pausing also rebuilds the grid adapter through showPhotos.
    	isPauseMode=true;
    	DebugLog.log("~~onPause()");
    	showPhotos();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	isPauseMode=false;
    	DebugLog.log("~ void onResume()");
    	// Both shared values must be set (not -1) to restore the page and scroll index that were
    	// stored in Constants elsewhere.
    	if(com.zendavel.qphoto.common.util.Constants.CURRNETPAGE!=-1 && 
    			com.zendavel.qphoto.common.util.Constants.CURRNETDISPLAYIDX!=-1){
    		currentPage=com.zendavel.qphoto.common.util.Constants.CURRNETPAGE;
    		firstImageIdx=com.zendavel.qphoto.common.util.Constants.CURRNETDISPLAYIDX;
    			    		
    		// Only the tail of Constants.MEDIA_LIST past allList's size is copied, as new entries;
    		// e.g. 100 local and 150 shared copy indices 100 to 149, and existing entries are
    		// kept.
    		if(com.zendavel.qphoto.common.util.Constants.MEDIA_LIST.size()>allList.size()){
        		DebugLog.log("~ void onResume() currentPage : " + currentPage);
        		for(int i=allList.size();i<com.zendavel.qphoto.common.util.Constants.MEDIA_LIST.size();i++){
        			QCL_MediaEntry oldEntry=com.zendavel.qphoto.common.util.Constants.MEDIA_LIST.get(i);
        			QCL_MediaEntry newEntry=new QCL_MediaEntry(oldEntry);
        			allList.add(newEntry);
        		}

        	}
    		DebugLog.log("~ void onResume() allList size : " + allList.size());
    		if(mGridAdapter!=null)
    			mGridAdapter.notifyDataSetChanged();
    		if(listAdp!=null)
    			listAdp.notifyDataSetChanged();
    		
        	String str="";
        	if(photoCount<0)
        		photoCount=0;
        	if(photoCount>0)
        		str=photoCount+" "+getString(R.string.str_photos);
        	if(videoCount<0)
        		videoCount=0;
    		if(videoCount>0){
        		if(str.isEmpty()){
        			str=videoCount+" "+getString(R.string.str_videos);
        		}else{
        			str+=" , "+videoCount+" "+getString(R.string.str_videos);
        		}
        	}
        	
        	numberofFiles.setText(str);
        	// Clears the shared slideshow state after restoring, as onCreate does.
        	Utils.cleanSlideshowInfo();
    	}
    }

	@Override
    public void onBackPressed(){
    	
    	// Cancels the shared controller and interrupts the load thread so an unfinished load
    	// returns at its next isCancelled check.
    	if(mCommandResultController!=null)
    		mCommandResultController.cancel();
    	if(mProcessThread!=null)
    		mProcessThread.interrupt();
    	finish();
    	
    	// Called right after finish so the closing transition uses these animations.
    	overridePendingTransition(R.anim.lr1, R.anim.lr2);
    }

	

	/**
	 * Tracks scroll position and direction for the grid and pauses Glide requests during a fling,
	 * resuming them on touch scroll or idle.
	 */
	class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;

		public GridViewOnScrollEvent() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Grid and list listeners share firstImageIdx and lastImageIdx, so each ignores events
			// unless its own mode is active.
			if (!isGridMode) return;
			// e.g. firstImageIdx 8 and a new first visible item 12 with 6 visible set mIsDown
			// true, first 12, last 18; onResume can preset firstImageIdx, so the first comparison
			// may be against a restored index.
			if(firstVisibleItem > firstImageIdx){
	    		mIsDown = true;
	    	}else if(firstVisibleItem < firstImageIdx){
	    		mIsDown = false;
	    	}
	    	firstImageIdx = firstVisibleItem;
	    	lastImageIdx = firstImageIdx + visibleItemCount;
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!isGridMode) return;
			
			// Requests are paused only for SCROLL_STATE_FLING; touch scrolling and idle both
			// resume them and clear mIsFlingMode.
			switch (scrollState) {				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mIsFlingMode = false;
				GlideApp.with(SelectSharedPhotosActivity.this).resumeRequests();
				DebugLog.log("~~  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL start");
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mIsFlingMode = true;	
				GlideApp.with(SelectSharedPhotosActivity.this).pauseRequests();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mIsFlingMode = false;
				GlideApp.with(SelectSharedPhotosActivity.this).resumeRequests();
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * The list-mode counterpart of the grid listener, active only when isGridMode is false.
	 */
	class ListViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;

		public ListViewOnScrollEvent() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (isGridMode) return;
			if(firstVisibleItem > firstImageIdx){
	    		mIsDown = true;
	    	}else if(firstVisibleItem < firstImageIdx){
	    		mIsDown = false;
	    	}
	    	firstImageIdx = firstVisibleItem;
	    	lastImageIdx = firstImageIdx + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isGridMode) return;
			
			switch (scrollState) {				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mIsFlingMode = false;
				GlideApp.with(SelectSharedPhotosActivity.this).resumeRequests();
				DebugLog.log("~~  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL start");
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				GlideApp.with(SelectSharedPhotosActivity.this).pauseRequests();
				DebugLog.log("~~  OnScrollListener.SCROLL_STATE_FLING start");
				mIsFlingMode = true;	
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mIsFlingMode = false;
				GlideApp.with(SelectSharedPhotosActivity.this).resumeRequests();
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Builds a thumbnail URL and key for one entry and hands them to PhotoDisplayUtil, showing
	 * resId while loading. Does nothing when the session has no server host.
	 */
	private void imageLoaderSet(String photoID, ImageView img,final ProgressBar progress,int resId,String mediaType,String fileName, String dateModified){
		
		QphotoDefaultImageOptions.Type imageType = QphotoDefaultImageOptions.Type.PHOTO;
		String url="",keyId="";
		
		if(session.getServerHost().isEmpty()){
			return;
		}
		boolean tlsEnable=false;
		// An SSL value of "1" on the server selects https; any other value keeps http.
		if(selServer.getSSL().equals("1")){
			tlsEnable=true;
		}
		try {
			String protocol="http";		
			if(tlsEnable){
				protocol="https";
			}
			
			String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
			encodedFileName = Utils.replaceBlank(encodedFileName);

			// Older firmware gets no thumbnail URL
			if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
				// Any media type other than "photo", folders included, takes the video branch with
				// t=video.
				if("photo".equals(mediaType)){
					// Large and xlarge screens, or the high-quality flag, request s=1; other
					// screens request s=2, and the key records the same number.
					if(com.zendavel.qphoto.common.util.Constants.SCREEN_SIZE.equals("large")
							|| com.zendavel.qphoto.common.util.Constants.SCREEN_SIZE.equals("xlarge")
							|| com.zendavel.qphoto.common.util.Constants.LOAD_HIGH_QUALITY_DRAWABLE){
						url=protocol+
								String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s", session.getServerHost(),session.getPortInt(), photoID, session.getSid(),SystemConfig.NOW_SELECT_POLICY );
						// The key joins the server's unique id, a p or v marker, the id, the size,
						// the encoded file name and the modified time, so entries that differ in
						// any of these get different keys.
						keyId=String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", selServer.getUniqueID(), photoID, 1,1,encodedFileName,dateModified);
						imageType = QphotoDefaultImageOptions.Type.PHOTO;
					}else{
						url=protocol+
								String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s", session.getServerHost(),session.getPortInt(), photoID, session.getSid(),SystemConfig.NOW_SELECT_POLICY );
						keyId=String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s", selServer.getUniqueID(), photoID, 2,1,encodedFileName,dateModified);
						imageType = QphotoDefaultImageOptions.Type.PHOTO;
					}
				}else {
					// Same size rule as for photos, with the video thumbnail request.
					if(com.zendavel.qphoto.common.util.Constants.SCREEN_SIZE.equals("large")
							|| com.zendavel.qphoto.common.util.Constants.SCREEN_SIZE.equals("xlarge")
							|| com.zendavel.qphoto.common.util.Constants.LOAD_HIGH_QUALITY_DRAWABLE){
						url=protocol+
								String.format("://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(),session.getPortInt(), photoID, session.getSid(),SystemConfig.NOW_SELECT_POLICY );
						keyId=String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", selServer.getUniqueID(), photoID, 1, 1,encodedFileName,dateModified);
						imageType = QphotoDefaultImageOptions.Type.VIDEO;
					}else{
						url=protocol+
								String.format("://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(),session.getPortInt(), photoID, session.getSid(),SystemConfig.NOW_SELECT_POLICY );
						keyId=String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s", selServer.getUniqueID(), photoID, 2, 1,encodedFileName,dateModified);
						imageType = QphotoDefaultImageOptions.Type.VIDEO;
					}
					
				}
			}

			// On firmware older than 4.0.0 this is still called, with url and keyId left as empty
			// strings and the photo type.
			PhotoDisplayUtil.getInstance().displayImage(session, url, keyId,imageType, img, progress, resId, new RequestListener<Bitmap>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
					if (progress != null) {
						progress.setVisibility(View.INVISIBLE);
					}
					// Returning false in both callbacks lets Glide go on to update the target
					// itself; the listener only hides the spinner.
					return false;
				}

				@Override
				public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
					if (progress != null) {
						progress.setVisibility(View.INVISIBLE);
					}
					return false;
				}
			});
		} catch (UnsupportedEncodingException e) {
			
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
	}
	/**
	 * Shows or hides the full-screen progress overlay; the copy task uses it around the add
	 * request.
	 */
	protected void showProgressLayout(boolean showFlag){
		if(progressLayoutAll!=null){
			if(showFlag){
				progressLayoutAll.setVisibility(View.VISIBLE);
			}else{
				progressLayoutAll.setVisibility(View.INVISIBLE);
			}
	    }
		
	}
	
    /**
     * Runs one page load on a worker thread. newData decides whether the main-thread merge clears
     * allList first and whether handler or handlerUpdateUI is told afterwards.
     */
    private class LoadFile implements Runnable{
    	public boolean newData=true; //true: reload the list from the first page
    	public LoadFile(boolean newData){
    		this.newData=newData;
    	}
		@Override
		public void run() {
			
			// Cancellation is checked before and after acquiring the session and after the query,
			// so a back press stops the load at the next check.
			if(needRefresh){
				
				if(mCommandResultController.isCancelled()){
					return;
				}
				if(nofileLayoutAll!=null)
			    	nofileLayoutAll.setVisibility(View.INVISIBLE);
				
				// The session is reacquired on every load and later read by imageLoaderSet and the
				// list date formatting on the main thread.
				session = QBW_SessionManager.getSingletonObject().acquireSession(selServer,mCommandResultController);
				if(mCommandResultController.isCancelled()){
					return;
				}
	    		
		        if(mPhotoStationAPI==null)
	        	 	mPhotoStationAPI=new PhotoStationAPI(SelectSharedPhotosActivity.this,selServer);
	    		 
	    		// A finished load hands its page container to the main thread; one left by a
	    		// cancelled load is cleared and reused.
	    		if(ListAllData==null)
	    			 ListAllData=new PhotoListData();
	    		 else
	    			 ListAllData.clear();
	    		 
	    		// Guards against a negative page, then requests the next one: from 0 the first
	    		// request is page 1.
	    		if(currentPage<0)
					 currentPage=0;
	    		 currentPage++;
	    		int sortIndex=QphotoListSortFunctionWrapper.getPreferenceSortByIndex(SelectSharedPhotosActivity.this);
	    		int sortOrderIndex=QphotoListSortFunctionWrapper.getPreferenceSortOrder(SelectSharedPhotosActivity.this);
	    		sortItem=QphotoListSortFunctionWrapper.getSortByStringByIndex(sortIndex);
	    		sortOrder=QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(sortOrderIndex);
        		cancelController.setObject(mCommandResultController);
	    		 // Sort field and order come from the saved preferences on every page, so a
	    		 // changed preference applies to the pages loaded afterwards.
	    		 queryResult=mPhotoStationAPI.getAllMediaListXML(ListAllData,sortItem, sortOrder, "",SystemConfig.NOW_SELECT_POLICY, currentPage, cancelController);
		    	// The page number is taken back so the same page is requested again by the next
		    	// load.
		    	if(mCommandResultController.isCancelled()){
		    		currentPage--;
	    			return;
	    		}
	    		// The grids read allList on the main thread, so the list is changed there, ahead
	    		// of the message below that redraws them. The next load fills a new ListAllData.
	    		final PhotoListData pageData=ListAllData;
	    		ListAllData=null;
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				// A fresh load empties the list and sets the counts to zero before
	    				// merging, so a reload does not append to old entries.
	    				if(newData){
	    					allList.clear();
	    					folderCount=0;
	    					photoCount=0;
	    					videoCount=0;
	    					allCount=photoCount+videoCount;
	    				}

	    				if(0 < pageData.getList().size()){
	    					// On TAS devices only photos are listed
	    					if(QCL_BoxServerUtil.isTASDevice()){
	    						for (QCL_MediaEntry entry : pageData.getList()) {
	    							if(entry.getMediaType().equals("photo")){
	    								allList.add(entry);
	    							}
	    						}
	    					}else{
	    						allList.addAll(pageData.getList());
	    					}

	    					// Totals come only from the first page; on TAS devices videos are
	    					// filtered out and counted as 0, so allCount matches the entries that
	    					// can appear.
	    					if(currentPage==1){
	    						folderCount=pageData.getFolderCount();
	    						photoCount=pageData.getPhotoCount();
	    						videoCount= QCL_BoxServerUtil.isTASDevice()?0:pageData.getVideoCount();
	    						allCount=photoCount+videoCount;
	    					}
	    					// Passes the whole accumulated list, not just this page, after each
	    					// non-empty page.
	    					Utils.toMediaList(allList);
	    				}
	    			}
	    		});
			}
	    	
	        	// The log runnable and the message below are queued on the main thread after the
	        	// merge runnable, so they see allList with the new page added.
	        	needRefresh=true;
	        	handler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			DebugLog.log("photo list size:"+allList.size());
	        			for(int i = 0 ; i < allList.size() ; i ++)
	        			{
	        				DebugLog.log("photo["+i+"] fileName:"+allList.get(i).getFileName());
	        			}
	        		}
	        	});
	        	// The first load builds the grid through handler; later pages only refresh the
	        	// existing adapters through handlerUpdateUI.
	        	if(newData){
		        	handler.sendEmptyMessage(0);
	        	}else{
		    		
		    		handlerUpdateUI.sendEmptyMessage(0);
	        	}
			
		}
    	
    }
	
    /**
     * Main-thread handler for the first page: shows the grid when anything was loaded, otherwise
     * the empty layout, and hides both progress layouts either way.
     */
    private Handler handler =new Handler(){

		public void handleMessage(Message msg) {
			
			if(allList.size()>0){
				showPhotos();
	    		if(numberofFiles!=null)
	    	    	numberofFiles.setVisibility(View.VISIBLE);
			}else{
				if(nofileLayoutAll!=null)
			    	nofileLayoutAll.setVisibility(View.VISIBLE);
	    		TextView tmp=(TextView)findViewById(R.id.NoSuchTypeofFileTextView);
	    		// An empty list with queryResult 0 means the server returned no items; any other
	    		// result shows the loading error text.
	    		if(queryResult==0){
	    			tmp.setText(R.string.noAll);	
	    		}else{
	    			tmp.setText(R.string.str_there_was_an_error_loading_the_current_folder);
	    		}
	    		
	    		if(numberofFiles!=null)
	    	    	numberofFiles.setVisibility(View.INVISIBLE);
			}

	    	if(progressLayout!=null)
		    	progressLayout.setVisibility(View.INVISIBLE);
	    	
	    	if(progressLayoutAll!=null)
		    	progressLayoutAll.setVisibility(View.INVISIBLE);
	    	
		}    	
    };
    
    /**
     * Pauses Glide only if a fling is still running when the delay expires.
     */
    private Runnable pauseImageLoaderTimer=new Runnable(){
		public void run(){
			if(mIsFlingMode==true)
			{
				DebugLog.log("~~  mIsFlingMode == true ----> " + " imageLoader.pause");
				GlideApp.with(SelectSharedPhotosActivity.this).pauseRequests();
			}
		}
	};
	
	private Handler handlerDelayPause =new Handler(){
		public void handleMessage(Message msg) {
			// Removing the pending timer before posting keeps at most one queued, so repeated
			// messages push the pause back by Constants.PAUSE_DELAY.
			mHandler.removeCallbacks(pauseImageLoaderTimer);
   		 	mHandler.postDelayed(pauseImageLoaderTimer, Constants.PAUSE_DELAY);
		}
	};
    
    /**
     * Main-thread handler for later pages: refreshes the adapters over the grown allList and
     * restores the count display.
     */
    private Handler handlerUpdateUI=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A failed page query takes the page number back so the next trigger asks for the same
			// page again.
			if(queryResult!=0){
				currentPage--;
			}
			
			if(mGridAdapter!=null)
    			mGridAdapter.notifyDataSetChanged();
			
			if(listAdp!=null)
    			listAdp.notifyDataSetChanged();
    		
        	if(progressLayout!=null)
    	    	progressLayout.setVisibility(View.INVISIBLE);
        	
        	if(progressLayoutAll!=null)
    	    	progressLayoutAll.setVisibility(View.INVISIBLE);
    		if(numberofFiles!=null)
    	    	numberofFiles.setVisibility(View.VISIBLE);
		}
    	
    };
    
	/**
	 * The OK button adds the marked entries to the album id taken from the intent.
	 */
	private  class ClickHandler implements View.OnClickListener {

		public void onClick(View v) {
			if(v==btnOk){
				copyItemToCollection(albumId);
			}
			
			
		}

	
	}
	
	class MyGridViewClickListener implements AdapterView.OnItemClickListener{
		public MyGridViewClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			
			ImageView checkImage = (ImageView) view.findViewById(R.id.item_checkbox);
			// The position indexes allList directly, and the check image on the clicked cell is
			// updated in place without notifying the adapter.
			QCL_MediaEntry mEntry = allList.get(position);
			mEntry.setSelect(!mEntry.isSelect());
			
			if(mEntry.isSelect()){
				checkImage.setImageResource(R.drawable.qbu_ic_select_on);
			}else{
				checkImage.setImageResource(R.drawable.qbu_ic_select_off);
			}
			
		}
    }
	
	/**
	 * Row adapter for list mode over the same allList, with its own paging trigger and a checkbox
	 * per row.
	 */
	private class PhotoListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return allList.size();
		}

		@Override
		public Object getItem(int arg0) {
			
			return allList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Positions past the list's end get no view.
			if(allList==null||(allList!=null && allList.size()<=position)){
				return null;
			}
			
			final QCL_MediaEntry bean=allList.get(position);
			PhotoViewHolder vh;
			
			
			// e.g. with currentPage 1 the trigger fires at position 90, and with 2 at 189,
			// provided allList.size() is not allCount and no load thread is alive.
			if(currentPage<1)
				currentPage=1;
			// load the next page before the end of the current one is reached
			if((((currentPage*99)-9)==position &&  allList.size()!=allCount && (mProcessThread==null||!mProcessThread.isAlive()))){
				String str=getString(R.string.dialogLoading);
		    	
		    	if(progressLayout!=null)
			    	progressLayout.setVisibility(View.VISIBLE);
		    	if(numberofFiles!=null)
		    	numberofFiles.setVisibility(View.INVISIBLE);
				mCommandResultController.reset();
				if(mProcessThread!=null){
					mProcessThread.interrupt();
				}
				 mProcessThread = new Thread(new LoadFile(false));
		         mProcessThread.start();
			}
			// Rows are inflated once and reused; the holder keeps their child views in the tag.
			if(convertView==null)
			{
				convertView = View.inflate(SelectSharedPhotosActivity.this, R.layout.photos_list_sub, null);
				vh=new PhotoViewHolder();
				vh.imgPhoto=(ImageView)convertView.findViewById(R.id.imgPhoto);
				// Mark indicating that the media is a video
				vh.imgMark = (ImageView) convertView.findViewById(R.id.imgMark);
				vh.txtTitle=(TextView)convertView.findViewById(R.id.txtTitle);
				vh.txtDate=(TextView)convertView.findViewById(R.id.txtDate);
				vh.chk=(CheckBox)convertView.findViewById(R.id.chk);
				vh.txtDuration =(TextView)convertView.findViewById(R.id.txtDuration);

				convertView.setTag(vh);
			}
			else{
				vh=(PhotoViewHolder)convertView.getTag();	
			}
			
			if(bean!=null){
				vh.txtTitle.setText(bean.getPictureTitle());
				
				// With no session or firmware 4.1.0 or later the date is shown as received; older
				// firmware gives a number that is parsed and formatted through Utils.convertTime.
				if(session==null || (session!=null && QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())))
					vh.txtDate.setText(bean.getDateCreated());
				else
					vh.txtDate.setText(Utils.convertTime(Long.valueOf(bean.getDateCreated())));
				
				if("photo".equals(bean.getMediaType())){
					imageLoaderSet(bean.getId(),vh.imgPhoto,null,R.drawable.ic_photo_list,bean.getMediaType(),bean.getFileName(),bean.getDateModified());
					vh.txtDuration.setVisibility(View.GONE);
				}else if("video".equals(bean.getMediaType())){
					imageLoaderSet(bean.getId(),vh.imgPhoto,null,R.drawable.ic_video_list,bean.getMediaType(),bean.getFileName(),bean.getDateModified());
					vh.imgPlay.setVisibility(View.VISIBLE);
					vh.txtDuration.setText(Utils.convertDuration(bean.getDuration()));
					vh.txtDuration.setVisibility(View.VISIBLE);
				}
				vh.chk.setVisibility(View.VISIBLE);
				// Listeners are set again on every bind because a reused row now shows a different
				// entry.
				vh.chk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bean.setSelect(!bean.isSelect());
					}
				});
				vh.chk.setChecked(bean.isSelect());
				final PhotoViewHolder vhf = vh;
				// Tapping the image toggles the entry and syncs the checkbox; taps on the row and
				// the title are routed here through performClick.
				vh.imgPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bean.setSelect(!bean.isSelect());
						vhf.chk.setChecked(bean.isSelect());
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vhf.imgPhoto.performClick();
					}
				});
				vh.txtTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vhf.imgPhoto.performClick();
					}
				});
	        }
			

			return convertView;
		}
		
	}
	
	
	/**
	 * Holder shared by list rows and grid photo cells; grid cells use imgCheck and list rows use
	 * chk.
	 */
	static class PhotoViewHolder
	{
		ImageView	imgPhoto=null;
		ImageView	imgMark=null;
		TextView		txtTitle=null;
		TextView		txtDate=null;
		CheckBox		chk=null;
		ImageView 	imgCheck;
		ImageView imgPlay = null;
		TextView txtDuration = null;
	};
	
	/**
	 * Grid adapter over allList with separate photo and video cell layouts and the main paging
	 * trigger.
	 */
	private class PhotoAdapter extends BaseAdapter
	{

		private int lineNum=-1;
		/**
		 * Values returned by getItemViewType; with getViewTypeCount of 2, they must stay within 0
		 * and 1.
		 */
		private int PHOTO_TYPE_LAYOUT=0;
		private int VIDEO_TYPE_LAYOUT=1;
		public PhotoAdapter()
		{
		}
		
	
		@Override
		public int getCount() {

			
			return allList.size();

		}
		
		
		@Override
		public int getViewTypeCount()
		{
			
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			QCL_MediaEntry bean=allList.get(position);

			// "photo" and "folder" use the photo cell; every other type uses the video cell, so
			// the holder cast in getView matches the recycled view.
			if(bean.getMediaType().equals("photo")||
					bean.getMediaType().equals("folder")){
						return PHOTO_TYPE_LAYOUT;
			}else{
				return VIDEO_TYPE_LAYOUT;
			}

			
		}
		
		@Override
		public Object getItem(int arg0) {

			return allList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			// Positions past the list's end get no view.
			if(allList==null||(allList!=null && allList.size()<=position)){
				return null;
			}
			
			final QCL_MediaEntry bean=allList.get(position);
			final int itemViewType=getItemViewType(position);
			PhotoViewHolder vh=null;
			VideoViewHolder vv=null;
			
			
			// load the next page when the last item is shown
			if(currentPage<1)
				currentPage=1;
			// Paging trigger for the grid: binding the last loaded cell starts the next page while
			// allList.size() differs from allCount and no load is running. It does not fire once the
			// two match.
			if(position==(allList.size()-1)&&allList.size()!=allCount&&(mProcessThread==null||!mProcessThread.isAlive())){
				String str=getString(R.string.dialogLoading);
		    	
		    	if(progressLayout!=null)
			    	progressLayout.setVisibility(View.VISIBLE);
		    	if(numberofFiles!=null)
		    	numberofFiles.setVisibility(View.INVISIBLE);
				mCommandResultController.reset();
				if(mProcessThread!=null)
					mProcessThread.interrupt();
				
				 mProcessThread = new Thread(new LoadFile(false));
		         mProcessThread.start();
			}


			View viewGroup= null;
			// The recycler passes back only views of the same item type, so the tag cast matches
			// the layout chosen here.
			if(convertView==null)
			{	
				if(itemViewType==PHOTO_TYPE_LAYOUT){
					
					DebugLog.log("+++++convertView == null, PHOTO_TYPE_LAYOUT position: " + position);
					viewGroup = View.inflate(SelectSharedPhotosActivity.this, R.layout.photos_sub, null);
					vh = new PhotoViewHolder();
					vh.imgPhoto = (ImageView) viewGroup.findViewById( R.id.imgPhoto);
					// The column width from calcGridViewColumnWidth is applied only when a cell is
					// first inflated.
					vh.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
					
					vh.imgMark = (ImageView) viewGroup.findViewById(R.id.imgMark);

					vh.txtTitle = (TextView) viewGroup.findViewById(R.id.txtTitle);
					vh.imgCheck = (ImageView) viewGroup.findViewById( R.id.item_checkbox);
					viewGroup.setTag(vh);
				}else{
					DebugLog.log("+++++convertView == null, VIDEO_TYPE_LAYOUT position: " + position);
					viewGroup = View.inflate(SelectSharedPhotosActivity.this, R.layout.videos_sub, null);
					
					vv = new VideoViewHolder();
					vv.imgPhoto = (ImageView) viewGroup.findViewById( R.id.imgVideo);
					vv.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
					
					vv.imgMark = (ImageView) viewGroup.findViewById(R.id.imgMark);

					vv.txtDate = (TextView) viewGroup.findViewById(R.id.txtDuration);
					vv.imgCheck = (ImageView) viewGroup.findViewById( R.id.item_checkbox);
					viewGroup.setTag(vv);
				}
			}
			else{
				if(itemViewType==PHOTO_TYPE_LAYOUT){
					DebugLog.log("+++++convertView != null, PhotoViewHolder: " + position);
					vh=(PhotoViewHolder)convertView.getTag();

				}else{
					DebugLog.log("+++++convertView != null, VideoViewHolder: " + position);
					vv=(VideoViewHolder)convertView.getTag();
				}
				viewGroup=convertView;
			}
			
			if(bean!=null){
				if(itemViewType==PHOTO_TYPE_LAYOUT){
					imageLoaderSet(bean.getId(),vh.imgPhoto,null,R.drawable.ic_photo_grid,bean.getMediaType(),bean.getFileName(),bean.getDateModified());
					// Folders show their name; a folder with an empty id hides the mark and shows
					// the grid placeholder over any loaded image.
					if("folder".equals(bean.getMediaType())){
						vh.txtTitle.setText(bean.getFileName());
						vh.txtTitle.setVisibility(View.VISIBLE);
		        		if(Utils.isStringEmpty(bean.getId())){
		        			vh.imgMark.setVisibility(View.INVISIBLE);
		        			vh.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
		        		}
		        	}else{
		        		vh.txtTitle.setVisibility(View.GONE);
		        		vh.imgMark.setVisibility(View.GONE);
		        	}
					// The check image follows the entry's flag on every bind, so select-all shows
					// after notifyDataSetChanged.
					if ( bean.isSelect() ) {
						vh.imgCheck.setImageResource( R.drawable.qbu_ic_select_on );
					} else {
						vh.imgCheck.setImageResource( R.drawable.qbu_ic_select_off );
					}
					vh.imgCheck.setVisibility(View.VISIBLE);
					// Raised above the thumbnail so the check mark stays visible.
					vh.imgCheck.bringToFront();
				}else{
					imageLoaderSet(bean.getId(),vv.imgPhoto,null,R.drawable.ic_video_grid,bean.getMediaType(),bean.getFileName(),bean.getDateModified());
					// A video with an id gets the play mark and its duration; one with an empty id
					// hides the mark and shows the placeholder.
					if("video".equals(bean.getMediaType())){
						if(Utils.isStringEmpty(bean.getId())){
							vv.imgMark.setVisibility(View.INVISIBLE);
							vv.imgPhoto.setImageResource(R.drawable.ic_video_grid);
		        			
		        		}else{
		        			vv.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
		        			vv.imgMark.bringToFront();
		        			vv.imgMark.setVisibility(View.VISIBLE);
		        			vv.txtDate.setText(Utils.convertDuration(bean.getDuration()));
		        			vv.txtDate.setVisibility(View.VISIBLE);
		        		}
		        	}
					if ( bean.isSelect() ) {
						vv.imgCheck.setImageResource( R.drawable.qbu_ic_select_on );
					} else {
						vv.imgCheck.setImageResource( R.drawable.qbu_ic_select_off );
					}
					vv.imgCheck.setVisibility(View.VISIBLE);
					vv.imgCheck.bringToFront();
				}
	        }
			

			
			return viewGroup;

		}
	}

	/**
	 * Holder for grid video cells.
	 */
	static class VideoViewHolder {
		ImageView	imgPhoto=null;
		ImageView	imgMark=null;
		/**
		 * Holds the duration text view, bound from R.id.txtDuration.
		 */
		TextView		txtDate=null;
		CheckBox 	chk = null;
		ImageView 	imgCheck;
		ImageView imgPlay = null;
		TextView txtDuration =null;
	};

	/**
	 * Creates a new task on each press, since an AsyncTask instance can be executed only once.
	 */
	public void copyItemToCollection(String dstAlbumId){
		mCopyToAlbumAsyncTask = new CopyToCollectionAsyncTask();
		mCopyToAlbumAsyncTask.execute(dstAlbumId);
	}
	
	/**
	 * Shows the progress overlay, sends the marked entries to the album in the background, then
	 * finishes or hides the overlay based on the result.
	 */
	private class CopyToCollectionAsyncTask extends AsyncTask<String, Void, Boolean>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgressLayout(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			String dstAlbumId = params[0];
			// A fresh session is acquired for the add request, replacing the one the loader
			// stored.
			session = QBW_SessionManager.getSingletonObject().acquireSession(selServer,mCommandResultController);
			
			PhotoListData data=new PhotoListData();
			AddMediaToAlbumConfig config=new AddMediaToAlbumConfig();
			config.setAlbumId(dstAlbumId);
			// Only marked photos and videos are sent; marked folders and other types are skipped.
			for (int i = 0 ; i < allList.size() ; i ++ ) {
				QCL_MediaEntry entry=allList.get(i);
				if(entry.isSelect()){
					if("photo".equals(entry.getMediaType())){
						config.getPhotoList().add(Utils.convertEntryToData(entry));
					}else if("video".equals(entry.getMediaType())){
						config.getVideoList().add(Utils.convertEntryToData(entry));
					}
				}
			}
			
			// Reset so a cancel left over from earlier does not affect the add requests.
			mCommandResultController.reset();
    		cancelController.setObject(mCommandResultController);
    		
			// Each add counts as success only when it returns 0; the compound assignment still
			// runs the video call after a failed photo call, e.g. photos 0 and videos nonzero give
			// false.
			boolean added = true;
			if(config.getPhotoList().size()>0)
				added &= mPhotoStationAPI.addPhotosToAlbum(data, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == 0;
			if(config.getVideoList().size()>0)
				added &= mPhotoStationAPI.addVideosToAlbum(data, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == 0;
			
			
			
			// The result is false when an add failed, so the page stays and only the progress
			// layout is hidden. Otherwise the activity finishes, even when nothing was selected.
			return added;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// true finishes the activity; false only hides the progress overlay.
			if(result){
				finish();
			}else{
				showProgressLayout(false);
			}
		}
	};

	/**
	 * Formats a millisecond time in UTC as year, month, day and hour:minute separated by spaces.
	 */
	public String convertTimeWithTimeZome(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(time);

		// Calendar.MONTH counts from 0, hence the +1; fields are not zero-padded, so 9:05 is
		// written as "9:5".
		return calendar.get(Calendar.YEAR) + " " + (calendar.get(Calendar.MONTH) + 1) + " " + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
	}
}
