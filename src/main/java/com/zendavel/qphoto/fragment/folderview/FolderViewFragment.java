/*
 * Lists the contents of one server folder: a LoadFile worker thread fetches one page of the folder
 * named by mLinkedCurrentFolderPath through PhotoStationAPI. It fills allList and photoVideoList,
 * then posts to handler for a fresh listing or to handlerUpdateUI for an appended page, and those
 * rebuild or refresh FolderViewListAdapter and redraw the four-slot breadcrumb on the UI thread.
 * Folder taps, breadcrumb taps and backtoRoot push or pop path segments and reload. Long press or
 * the multiple-select item starts an action mode whose selection count is kept through
 * mChangeActionModeHandler messages. The host activity must implement Callbacks, and load and
 * delete progress is reported through it.
 */
package com.zendavel.qphoto.fragment.folderview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.ui.OnItemSingleClickListener;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.UILApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.medialist.NasStreamContentHandler;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photo.PhotoUrlGenerater;
import com.zendavel.qphoto.photo.QphotoDefaultImageOptions;
import com.zendavel.qphoto.photoplay.PhotoDetailActivity;
import com.zendavel.qphoto.search.ConditionSearchFragment;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.transferstatus.DownloadCenter;
import com.zendavel.qphoto.uicomponent.ItemListAdapter;
import com.zendavel.qphoto.uicomponent.OnSortItemListener;

import java.util.ArrayList;
import java.util.LinkedList;

public class FolderViewFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/****
	 * Static Variable 
	 */
	private static String PRIVATE_COLLECTION_FOLDER_NAME = "home";
	/**
	 * Title that marks the second special root entry; a tap on it at root maps to QSYNC_REAL_PATH
	 * with policy "2".
	 */
	private static String QSYNC_FOLDER_NAME = "Qsync";
	/**
	 * Display names for the two special folders, read from string resources in onViewCreated; they
	 * are static, so every instance shares the last values read.
	 */
	private static String SPECIAL_FOLDER_PRIVATE_COLLECTION_NAME = "";
	private static String SPECIAL_FOLDER_QSYNC_NAME = "";
	/**
	 * Real server paths of the special folders, built from the server user name in
	 * onActivityCreated; they stay empty until then, so setPathText and the folder-tap code cannot
	 * match them before that point.
	 */
	private static String QSYNC_REAL_PATH = "";
	private static String PRIVATE_COLLECTION_REAL_PATH = "";
	/**
	 * Holder for folder rows, stored as the row view's tag so a recycled row skips the
	 * findViewById calls.
	 */
	public static class FolderViewHolder {
		public ImageView imgVideo = null;
		public TextView txtTitle = null;
	}
	private ListView mListView=null;
	/**
	 * No-op Callbacks used before onAttach and after onDetach, so calls on mCallbacks need no null
	 * check in that span; onDestroy sets the field to null, which is why the load handlers test
	 * it.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
        public void onItemSelected(int id) {}
		@Override
        public void onDataComplete() {}
		@Override
		public void onNextPageStart() {}
		@Override
		public void onNextPageComplete() {}
		@Override
        public void onGetNextPage() {}
		@Override
        public void onDeleteComplete() {}
		@Override
        public void onDataStart() {}
	};
	
	
	
	public static interface OnHeaderGetNextPageListener {
		void onHeaderNextPageClick();
	}
	
	public static interface OnHeaderImageloaderListener {
		void onHeaderImageloader(boolean isHeaderImageloader);
	}
	
	/**
	 * Contract the host activity must implement; onAttach throws IllegalStateException otherwise,
	 * and the fragment calls these around loads, page appends and deletes.
	 */
	public static interface Callbacks {
		void onItemSelected(int _position);
		void onDataComplete();
		void onNextPageStart();
		void onNextPageComplete();
		void onGetNextPage();
		void onDeleteComplete();
		void onDataStart();
	}
	
	/****
	 * local Variable
	 */
	private ChromeCastManager mCastManager;
	/**
	 * All entries of the current folder across every loaded page, folders and media mixed, in
	 * server order. LoadFile writes it on a worker thread; the clear and addAll steps lock on the
	 * list itself, as does SelectAllThread.
	 */
	private ArrayList<MediaEntry> allList=new ArrayList<MediaEntry>();
	/**
	 * Fresh MediaEntry copies of Constants.MEDIA_LIST, rebuilt after every page; the media player
	 * receives this list together with an index from Utils.getMediaRealIdx.
	 */
	private ArrayList<MediaEntry> photoVideoList = new ArrayList<MediaEntry>();
	private MediaCastListenerImpl mMediaCastListenerImpl;
	/**
	 * 1 while the selection action mode is active, 0 otherwise; row clicks, row highlighting and
	 * backtoRoot branch on it.
	 */
	protected int mModeAction;
	private MenuItem mediaRouteMenuItem;
	DisplayImageOptions optionsPhoto;
	DisplayImageOptions optionsVideo;
	private SelectAllThread selectAllThread;
	/**
	 * The most recent load or delete thread; onDestroy interrupts it and getView interrupts it
	 * before starting the next-page load.
	 */
	private Thread mProcessThread = null;
	private Session session = null;
	private Callbacks mCallbacks = sDummyCallbacks;
	private PhotoStationAPI mPhotoStationAPI=null;
	/**
	 * Counts stay -1 until the first page arrives and then come from that page's response only;
	 * currentPage is 1-based once loading begins and grows by one per appended page.
	 */
	private int photoCount=-1, videoCount=-1, folderCount=-1, allCount=-1, currentPage=0;
	private String sortItem="", sortOrder="";
	private int queryResult=0; //0 for OK, otherwise error
	/**
	 * Reused result buffer for every query; while it is null no load has run yet, and
	 * onViewCreated uses that to choose between starting a load and redrawing data already held.
	 */
	private PhotoListData ListAllData=null;
	/**
	 * Set to null by refresh and onDetach; showPhotos always creates a new adapter, so a null here
	 * only stops handlers from touching the old one.
	 */
	private FolderViewListAdapter mDataAdapter = null;
	/**
	 * Each entry is one path segment ending in "/" or a special real path; concatenating them in
	 * order gives the folder path sent to the server.
	 */
	private LinkedList<String> mLinkedCurrentFolderPath=new LinkedList<String>();//Save Current Path+folder Name collection
	/**
	 * Path of the last completed query; backtoRoot treats an empty value as being at the root
	 * already.
	 */
	private String lastFolderPath = "";
	private TextView currentPathTitle = null;//Current Folder path
	private String currentPath = "";
	protected ImageLoader imageLoader = null;
	private boolean needRefresh = true;	
	private ProgressDialog loadingDialog=null;
	private Thread mDownloadThread=null;
	private PrepareDownloadList prepareDownload=null;
	private FrameLayout pathInfoLayout=null;
	private String keyWord = "";
	private int firstImageIdx = 0;
	/**
	 * 0 for an ordinary root folder, 1 inside the private-collection path, 2 inside the other
	 * special path; set by the constructor and by folder taps, and passed to the media player.
	 */
	private int menuType = 0;
	private OnGridModeSortItemListener mGridModeSortItemListener = new OnGridModeSortItemListener();
	ArrayList<ImageView> mPathImage = null;
	ArrayList<TextView> mPathText = null;
	protected ArrayList<MediaEntry> mSelectedList = new ArrayList<MediaEntry>();

	private ActionMode mActionMode = null;

	/**
	 * Selection bookkeeping posted by the adapter and by onDestroyActionMode. what 0 adds one when
	 * arg1 is 1 and subtracts one otherwise; what 4 sets the count to arg1; what 5 clears every
	 * selection and leaves selection mode. Every message then retitles the action mode and
	 * refreshes rows, so three what-0/arg1-1 messages show "3" plus the selected label.
	 */
	public Handler mChangeActionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					if(msg.arg1 == 1) {
						mSelectItemCount++;
					} else {
						mSelectItemCount--;
					}
					break;
				case 4:
					mSelectItemCount = msg.arg1;
					break;
				case 5:
					selectAll(false);
					mModeAction = 0;
					if (mDataAdapter != null){
						mDataAdapter.setActionMode(0);
					}
					break;
			}
						
			if (isAdded() && mActionMode != null) {
				String textSelected = mActivity.getResources().getString(R.string.str_item_selected);
				mActionMode.setTitle(mSelectItemCount + " " + textSelected);
			}
			
			if (mDataAdapter != null)
				mDataAdapter.notifyDataSetChanged();
			
		}	
    };	
    
	/**
	 * Download-preparation dialog: what -1 creates and shows it, what -2 dismisses and forgets it,
	 * and any other what is a progress index shown against mSelectedList.size(), for example 3 of
	 * 10 becomes "( 3 / 10 )". A progress message must follow a -1, since it uses loadingDialog
	 * directly.
	 */
	private Handler handlerLoading = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case -1:
                if(loadingDialog==null)
                    loadingDialog = new ProgressDialog(getActivity()); // 建立物件
                if(loadingDialog!=null) {
                    // getString needs the fragment to be attached; when it is not, the dialog is
                    // still shown, only without the loading text.
                    if(isAdded()) {
                        String mLoadingStr = getString(R.string.dialogLoading);
                        loadingDialog.setMessage(mLoadingStr);
                    }
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                }
				break;
			case -2:
			    if(loadingDialog!=null && loadingDialog.isShowing())
			        loadingDialog.dismiss();
			    // Forgetting the dialog makes the next -1 message build a fresh one.
			    loadingDialog=null;
				break;
			default:
				int nowFileIdx = msg.what;
                // Indexes above the selection size or below zero are dropped; -1 and -2 never
                // reach here because they are matched first.
                if(nowFileIdx>mSelectedList.size() || nowFileIdx<0)
                    break; 
                String mLoadingStr = getString(R.string.dialogLoading);
                mLoadingStr = mLoadingStr + "( "+nowFileIdx+" / "+mSelectedList.size()+" )";
                loadingDialog.setMessage(mLoadingStr);
				break;
			}
		}
	};
	
	/**
	 * Posted by DeleteFile only after every selected entry was sent; it tells the host and reloads
	 * the current folder from page 1.
	 */
	private Handler handDel = new Handler() {
		public void handleMessage(Message msg) {
			mCallbacks.onDeleteComplete();
			refresh();
		}
	};
	
	/**
	 * Breadcrumb taps. Below depth 4, slot k keeps the first k-1 segments: PathView1 empties the
	 * path and resets the policy to "0", PathView2 keeps one, PathView3 keeps two. At depth 4 or
	 * more the slots show the last four segments, so slot k keeps count-(4-k) entries: with
	 * [a,b,c,d,e], PathView1 drops three and leaves [a,b], opening b.
	 */
	private View.OnClickListener pathEvent = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			int count = mLinkedCurrentFolderPath.size();
			boolean overfour = false;
			if(mLinkedCurrentFolderPath.size()>=4)
				overfour = true;			
			switch(id) {
			case R.id.PathView1:					
				if(overfour) {
					mLinkedCurrentFolderPath.removeLast();
					mLinkedCurrentFolderPath.removeLast();
					mLinkedCurrentFolderPath.removeLast();					
					Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
				} else {
					// Removing count entries leaves the list empty, which is the root.
					for(int i=1; i<=count; i++)
						mLinkedCurrentFolderPath.removeLast();
					Constants.NOW_SELECT_POLICY = "0";
				}
				break;
			case R.id.PathView2:
				if(count>=2) {
					if(overfour) {
						mLinkedCurrentFolderPath.removeLast();
						mLinkedCurrentFolderPath.removeLast();
						Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
					} else {
						for(int i=2; i<=count; i++)
							mLinkedCurrentFolderPath.removeLast();						
					}
				} else {
					// The tapped slot shows no folder at this depth, so nothing is reloaded.
					return;
				}
				break;
			case R.id.PathView3:
				if(count>=3) {
					if(overfour) {
						mLinkedCurrentFolderPath.removeLast();
						Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
					} else {
						for(int i=3; i<=count; i++)
							mLinkedCurrentFolderPath.removeLast();
					}
				} else {
					return;
				}
				break;
			case R.id.PathView4:
				// At depth 4 or more this slot is the current folder, so the tap is ignored; at
				// depth 3 it falls through and reloads the same folder.
				if(count==4 || count>4) {
					return;
				}
				break;
			}	
			// Shared path is updated for every accepted tap before LoadFile rebuilds the query
			// path from the list.
			Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
			startLoadData(true);
		}
	};	
	
	/**
	 * Runs after an appended page. On a failed query the page number goes back by one, so the next
	 * trigger asks for the same page again; the adapter then receives the whole allList and
	 * redraws.
	 */
	private Handler handlerUpdateUI = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// queryResult holds the status of the page just requested, set by LoadFile before
			// posting.
			if(queryResult!=0) 
				currentPage--;
			if (mDataAdapter != null) {
				mDataAdapter.addList(allList);
				mDataAdapter.notifyDataSetChanged();
				
			}
			// Host callbacks are skipped once the activity is finishing or mCallbacks was cleared
			// in onDestroy.
			if(mCallbacks != null && getActivity()!=null && !getActivity().isFinishing()) {
				mCallbacks.onDataComplete();
				mCallbacks.onNextPageComplete();
			}
			// Option menu items are enabled only while the drawer is closed; with the drawer open
			// the shared refresh and menu-change flags are also cleared.
			if(!CommonResource.isDrawerOpen){
				switchOptionMenuStatus(true);
				DebugLog.log(">>>>>>>> Handler handler >>> switchOptionMenuStatus:true");
			}else{
				switchOptionMenuStatus(false);
				DebugLog.log(">>>>>>>> Handler handler >>> switchOptionMenuStatus:false");
				CommonResource.REFRESHING_STATUS = false;
				CommonResource.CHANGE_MENU_EVENT = false;
			}

		}
	};
	/**
	 * Runs after a fresh listing. An open action mode is finished first, because its selection
	 * refers to the previous list; a non-empty list gets a new adapter, an empty one shows the
	 * no-file layout with a message that depends on whether the query failed.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if(mActionMode != null)
				mActionMode.finish();

			if (allList.size() > 0 ) {
				showPhotos();
				if (nofileLayoutAll != null) nofileLayoutAll.setVisibility(View.INVISIBLE);
			} else {
				
				if (nofileLayoutAll != null) nofileLayoutAll.setVisibility(View.VISIBLE);
				if (isAdded()) {
					TextView NoSuchTypeofFileTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
					if (queryResult == 0) {
						NoSuchTypeofFileTextView.setText(R.string.noAll);
					} else {
						NoSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
					}
					if (numberofFiles != null) numberofFiles.setVisibility(View.INVISIBLE);
				}
			}
			// Breadcrumb and host updates need the fragment attached, since setPath and the menu
			// code use the activity's views.
			if(isAdded()) {
				setPath();
				if(mCallbacks != null && getActivity()!=null && !getActivity().isFinishing()) {
					mCallbacks.onDataComplete();
					mCallbacks.onNextPageComplete();
				}
				if(!CommonResource.isDrawerOpen){
					switchOptionMenuStatus(true);
					DebugLog.log(">>>>>>>> Handler handler >>> switchOptionMenuStatus:true");
				}else{
					switchOptionMenuStatus(false);
					DebugLog.log(">>>>>>>> Handler handler >>> switchOptionMenuStatus:false");
					CommonResource.REFRESHING_STATUS = false;
					CommonResource.CHANGE_MENU_EVENT = false;
				}
			}
		}
	};
	
	
	/***
	 * Select All
	 */
	private void selectAll(boolean isSelecteAll){
		// Stops and joins any earlier select-all thread before starting the next, so two threads
		// never write select flags at the same time; the join runs on the caller's thread and
		// waits for the old run to end.
		if( selectAllThread != null) {
			selectAllThread.interrupt();
			try {
				selectAllThread.join();
			} catch (Exception e) {
				DebugLog.log("[Dana]---selectAll:"+getClass().getSimpleName()+" can't join selectAllThread back");
				e.printStackTrace();
			}
		}
		selectAllThread = new SelectAllThread(isSelecteAll);
		selectAllThread.start();
	}	
	
	/**
	 * Sets selectAllMode, tells the adapter, then sets or clears the select flag of every entry in
	 * allList while holding its lock, the same lock LoadFile takes to change the list.
	 */
	private class SelectAllThread extends Thread{
		private boolean selecteAll = true;
		private boolean isStop = false;
		
		public SelectAllThread(boolean select){
			selecteAll = select;
		}
		
		@Override
		public void interrupt() {
			isStop = true;
			super.interrupt();
		}
		
		@Override
		public void run() {
			if(selecteAll){
				selectAllMode = SelectAllMode.SELECT_ALL;
				if (mDataAdapter != null) {
					mDataAdapter.selectAllView(true);
				}
				
				synchronized (allList) {
					for(int i = 0; i < allList.size();i ++){
						MediaEntry bean = allList.get(i);
						bean.setSelect(true);
					}
				}
			}else{
				selectAllMode = SelectAllMode.NOT_SELECT_ALL;
				if (mDataAdapter != null) {
					mDataAdapter.selectAllView(false);
				}
				synchronized (allList) {
					for(int i = 0; i < allList.size();i ++){
						MediaEntry bean = allList.get(i);
						bean.setSelect(false);
					}
				}
			}
		}
	}
	
	/**
	 * Reloads from page 1; LoadFile reads the sort key and order from
	 * Constants.SYSTEMSETTING_INFO, so the values passed here are not used directly.
	 */
	class OnGridModeSortItemListener implements OnSortItemListener {
		@Override
		public void invokeSort(int sortItem, int sortDirection) {
			refresh();
		}
	}	
	


	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Records the orientation and the grid column count in shared Constants, which other
		// screens read; other orientation values change nothing.
		super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
        	Utils.updateGridNumber(true);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
        	Utils.updateGridNumber(false);
        }

 
	}
	
	/**
	 * menuType seeds the player's menu type and keyWord is sent with every folder query. The
	 * framework recreates fragments through the no-argument constructor, which leaves menuType 0
	 * and keyWord empty.
	 */
	@SuppressLint("ValidFragment")
    public FolderViewFragment(int menu, String input){
		menuType = menu;
		keyWord = input;
	}
	
	public FolderViewFragment(){
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast manager is fetched only when casting is enabled; otherwise it stays null and
		// onPrepareOptionsMenu skips the cast button.
		setHasOptionsMenu(true);
		mRootView = inflater.inflate(R.layout.folderview_list, container, false);
		if(CommonResource.isChromeCastEnable)
        	mCastManager = UILApplication.getCastManager(getActivity());
		return mRootView;
	}
	
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Menu changes only for a MainPhotosActivity host or a ConditionSearchFragment parent, and
		// never while the mini player is fullscreen, leaving the menu as it was in those cases.
		if (getActivity() != null && (getActivity() instanceof MainPhotosActivity 
		||  getParentFragment() instanceof ConditionSearchFragment)) {
			if(((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() == MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN)
				return;
		}else 
			return;

		// Menu is rebuilt on every prepare: cast button, output-device item, then the folder menu
		// below the root or the root menu at the root; none of the last two appears while
		// Constants.IN_ACTION_MODE is 1.
		menu.clear();
		MenuInflater inflater = getActivity().getMenuInflater();

		if(MediaPlayerManager.getInstance().canShowChromeCastIcon() && mCastManager != null){
			inflater.inflate(R.menu.chrome_cast_menu, menu);
			mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}
		
		if (MultiZoneManager.getInstance().isCanShowDeviceOutputMenu()) {
			inflater.inflate(R.menu.action_menu_multizone_item, menu);
			MenuItem tItem = menu.findItem(R.id.action_select_output_device);
			if (tItem != null)
				MultiZoneUtil.menuItemIconChange(tItem, MultiZoneManager.getInstance().getRenderDeviceOutputMode(), false);
		}
		
		if(Constants.IN_ACTION_MODE != 1) {
			if ((mLinkedCurrentFolderPath != null) && (mLinkedCurrentFolderPath.size() > 0))
			{
				inflater.inflate(R.menu.action_menu_folder, menu);
			}
			else
			{
				inflater.inflate(R.menu.action_menu_folder_root, menu);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }    
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search and upload are forwarded to the host activity through doAction; view mode goes to
		// the search parent when there is one, otherwise to the host.
		boolean retVal = false;
    	switch (item.getItemId()) {
		case R.id.search:
			if(mMainPhotoActivity != null) {
				mMainPhotoActivity.doAction(4);
			}
			retVal = true;
			break;
			
		case R.id.upload:			
			if(mMainPhotoActivity != null) {
				mMainPhotoActivity.doAction(3);
			}
			retVal = true;
			break;
		case R.id.viewMode:
			if (getParentFragment()!=null && getParentFragment() instanceof ConditionSearchFragment) { 
				((ConditionSearchFragment)getParentFragment()).createViewModeDialog();
			}else{
				if(mMainPhotoActivity != null) {
	 				mMainPhotoActivity.createViewModeDialog();
				}
			}
			retVal = true;
			break;
		case R.id.sort:
			createSortingDialog();
			retVal = true;
			break;
		case R.id.multiple_select:
			// A second tap while selection mode is open does nothing; the host gets the mode
			// reference so it can finish it.
			if(mActionMode == null){   
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());  
				if(getActivity() instanceof MainPhotosActivity)
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
			}
			retVal = true;
			break;
		case R.id.refresh:
			refresh();
			retVal = true;
			break;
			
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
		
    }
    
 
	
	/**
	 * Dropping the adapter makes the next showPhotos build a new one; the dummy callbacks keep
	 * later calls harmless until onDestroy.
	 */
	@Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
		mDataAdapter = null;
        mCallbacks = sDummyCallbacks;
    }
	
	/**
	 * Pending messages are removed so no handler touches views after destruction, the load thread
	 * is interrupted, and the shared cancel controller aborts any request still running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		handlerUpdateUI.removeCallbacksAndMessages(null);
		handDel.removeCallbacksAndMessages(null);
		handlerLoading.removeCallbacksAndMessages(null);
		mCallbacks=null;
		if(mProcessThread!=null){
			mProcessThread.interrupt();
			mProcessThread=null;
		}
		
		if (cancelController != null) {
			cancelController.setCancel();
	    }
  
		if (mActionMode != null) {
			mActionMode.finish();
	    }
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
    
    /**
     * Returns true when already at the root (lastFolderPath empty) so the caller can handle back
     * itself. Otherwise it returns false: in selection mode it only redraws and notifies the host;
     * else it pops one segment, resets the policy to "0" on reaching the root, and reloads, so
     * [a/,b/] becomes [a/].
     */
    public boolean backtoRoot() {
    	boolean retBack = true;
    	if (!lastFolderPath.isEmpty()) {
    		retBack = false;

   			if(mModeAction==1) {
				showPhotos();
				mCallbacks.onDeleteComplete();
			} else {
				if(mLinkedCurrentFolderPath.size() > 0) {
					mLinkedCurrentFolderPath.removeLast();
					if(mLinkedCurrentFolderPath.size()==0)
						Constants.NOW_SELECT_POLICY = "0";
				}
				refresh();
			}

    	}
    	return retBack;
    }

	/**
	 * Starts a LoadFile on a new thread; true restarts at page 1 and clears allList, false appends
	 * the next page.
	 */
	public void startLoadData(boolean isNew) {
		if(numberofFiles != null) numberofFiles.setVisibility(View.INVISIBLE);
		mCallbacks.onDataStart();
		mProcessThread=new Thread(new LoadFile(isNew));
		mProcessThread.start(); 
	}
	
	/**
	 * Finishing the action mode first clears the old selection before the list is replaced.
	 */
	public void refresh() {
		if(mActionMode != null) {
			mActionMode.finish();
		}
		
		mDataAdapter=null;
		startLoadData(true);
	}
		
    /**
     * Enters selection mode when the list holds at least one photo or video and reports whether it
     * did; a list of only folders returns false, while an empty list keeps the initial true and
     * also enters the mode.
     */
    public boolean deletePrepare() {
    	boolean ret = true;
    	for(int i=0; i<allList.size(); i++) {
    		MediaEntry bean = allList.get(i);
    		ret = false;
    		if ("photo".equals(bean.getMediaType()) || "video".equals(bean.getMediaType())) {
      			ret = true;
      			break;
    		}
    	}
    	if (ret == true) {
			mModeAction = 1;
			showPhotos();
    	}
    	return ret;
    } 

	/**
	 * Any selected entry leads to the confirm dialog; none leads to the shared nothing-selected
	 * dialog.
	 */
	public void deleteData()
    {
		boolean isDeleteEmpty = true;
		for (int i = 0; i < allList.size(); i++) {
			MediaEntry bean = allList.get(i);
			if (bean.isSelect()) {
				isDeleteEmpty = false;
				break;
			}
		}
    	
		if (isDeleteEmpty == true) {
			showEmptyDeleteDlg();
		} else {
			showDeleteConfirmDlg();
		}
    }
	
	/**
	 * Nothing-selected dialog shared by every action that needs a selection.
	 */
	protected void showEmptyDeleteDlg() {
  	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
  	  alertDialogBuilder.setMessage(R.string.error_selection)
  		.setCancelable(false)
  		.setPositiveButton(R.string.btnOK,
  				new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog,int id) {
  				dialog.cancel();
  			}            });
  	  alertDialogBuilder.show();
	}
	
	/**
	 * OK resets the command controller, so an earlier cancel does not stop this run, and deletes
	 * on mProcessThread. Cancel clears the selection, through finishing the action mode when one
	 * is open or by clearing every flag directly, then notifies the host and redraws.
	 */
	protected void showDeleteConfirmDlg(){
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		  alertDialogBuilder.setMessage(R.string.confirm_to_delete_file_into_trash)
			.setCancelable(false)
			.setPositiveButton(R.string.btnOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					String title = getString(R.string.dialogProcessing);
					mCommandResultController.reset();
				    mProcessThread=new Thread(new DeleteFile());
				    mProcessThread.start();
				}
			})
		   	.setNegativeButton(R.string.cancel, 
		    		new DialogInterface.OnClickListener() {
		    	@Override
		        public void onClick(DialogInterface dialog,int id) {
		    		dialog.cancel();
		    		if(mActionMode != null)
						mActionMode.finish();
		    		else
		    			for (MediaEntry entry : allList)
		    				entry.setSelect(false);
		    		mCallbacks.onDeleteComplete();
		    		showPhotos();
		    	}
		    });
		   	alertDialogBuilder.show();			
	}
       
    /**
     * Deletes every selected entry on a worker thread. A folder's id is the current stack path
     * plus its file name, others use their server id; photos go through deleteFile and everything
     * else through deleteVideo. Cancellation is checked before each entry and after each request;
     * a cancelled run reports completion and returns without posting handDel, so nothing reloads.
     */
    private class DeleteFile implements Runnable{
		public void run() {
			if(mPhotoStationAPI==null)
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
			PhotoListData deleteData = new PhotoListData();
			// Becomes true only once a selected entry is found in the loop.
			needRefresh = false;
			mCallbacks.onDataStart();
			cancelController.setObject(mCommandResultController);
			for(int i=0; i<allList.size(); i++) {
				if (mCommandResultController.isCancelled()) { 
					mCallbacks.onDataComplete();
					return; 
				}
				MediaEntry bean = allList.get(i);
				if(bean.isSelect()) {
					needRefresh = true;
					String fileID = "folder".equals(bean.getMediaType())? Constants.STACK.getCurrent() + bean.getFileName() : bean.getId();
					if("photo".equals(bean.getMediaType())) {
						mPhotoStationAPI.deleteFile(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
					}else {
						mPhotoStationAPI.deleteVideo(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
					}
					if (mCommandResultController.isCancelled()) { 
						mCallbacks.onDataComplete();
						return; 
					}
				}
			}
			// Reload is posted only after the loop has sent every selected entry.
			handDel.sendEmptyMessage(0);
		}
    }
    
    /**
     * Controller is kept across attaches but reset; the server comes from the activity intent's
     * "server" extra and selects the image loader instance.
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(mCommandResultController==null){
			mCommandResultController =new CommandResultController();
		}else{
			mCommandResultController.reset();
		}
		Intent intent = activity.getIntent();
		if(intent != null)
			mCurrentServer = (Server) intent.getParcelableExtra("server");
		
		// Activities containing this fragment must implement callbacks
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        imageLoader = Utils.getImageLoaderInstance(activity, mCurrentServer);
		 
        mCallbacks = (Callbacks) activity;
	}
	
    /**
     * Empty click listener makes the no-file layout consume taps. Real paths follow
     * "homes/<user>/", so user u gives "homes/u/" and "homes/u/.Qsync/".
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	 	super.onActivityCreated(savedInstanceState);
	 	nofileLayoutAll=(RelativeLayout)mRootView.findViewById(R.id.noFileLayoutAll);
		nofileLayoutAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { }
		});
	 	
	 	if(mCurrentServer!=null){
	 		PRIVATE_COLLECTION_REAL_PATH = "homes/"+mCurrentServer.getUsername()+ "/";
	 		QSYNC_REAL_PATH = "homes/"+mCurrentServer.getUsername()+ "/.Qsync/";
	 		
	 	}
	 	numberofFiles= (TextView) mRootView.findViewById(R.id.photoCountInfo);
	 	numberofFiles.setVisibility(View.GONE);
	 	pathInfoLayout = (FrameLayout) getActivity().findViewById(R.id.ShowPath);
	 	// In Constants.IN_ACTION_MODE 1 the breadcrumb bar is hidden.
	 	if(Constants.IN_ACTION_MODE == 1)
	 		pathInfoLayout.setVisibility(View.GONE);
		setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());
	}
    
    /**
     * Loads one thumbnail, and only when the session has a server host, so LoadFile must have set
     * session first. URL and cache key use LARGE quality in both branches; unscanned entries use
     * the NoCache option sets. Both are stored on the entry, and a failed load shows failImgID and
     * hides prog when given.
     */
    private void imageLoaderSet(MediaEntry fileItem, ImageView img, ProgressBar prog, int failImgID) {
    	fileItem.getId();
    	fileItem.getMediaType();
		fileItem.getDateModified();
		fileItem.getFileName();
		DisplayImageOptions optionsPhoto = this.optionsPhoto;
		String imageUrl = "";
		String imageloader_FileID = "";
		if(!session.getServerHost().isEmpty())
		{
			mCurrentServer.getSSL().equals("1");
			PhotoUrlGenerater mUrlGen = PhotoUrlGenerater.getInstance();
			if(Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE)
			{
				imageUrl = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE, PhotoUrlGenerater.ImageType.THUMBNAIL);
			}else
			{
				imageUrl = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE, PhotoUrlGenerater.ImageType.THUMBNAIL);
			}
			
			String type = fileItem.getMediaType();
			DisplayImageOptions options = null;
			if("photo".equals(type)) {
				if(fileItem.isScanned())
					options = QphotoDefaultImageOptions.optionsPhoto;
				else
					options = QphotoDefaultImageOptions.optionsPhotoNoCache;
			} else {
				if(fileItem.isScanned())
					options = QphotoDefaultImageOptions.optionsVideo;
				else
					options = QphotoDefaultImageOptions.optionsVideoNoCache;
			}
			fileItem.setImageUrl(imageUrl);
			fileItem.setImageloader_FileID(imageloader_FileID);
			imageLoader.displayImage(imageUrl, imageloader_FileID, img, options, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (prog != null)
						prog.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
					if (prog != null)
						prog.setVisibility(View.INVISIBLE);
					img.setImageResource(failImgID);
				}
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
			});
		}
	}
    
	/**
	 * Forwards the row position to the host; showPhotos later replaces this listener on the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCallbacks.onItemSelected(position);
	}
	
	/**
	 * Draws the breadcrumb: one title label and three labels, four images, with the "_o" image
	 * marking the current slot. Depth 0 shows slot 1 only, depth 1 adds slot 2, depth 2 adds slot
	 * 3, and depth 3 or more shows all four. With [a,b,c,d,e], slots show b, c, d and e.
	 */
	private void setPath() {
		
		if(getActivity()==null || getActivity().isFinishing())
			return;
		currentPathTitle = (TextView)getActivity().findViewById(R.id.CurrentPath);
		TextView path2 = (TextView)getActivity().findViewById(R.id.CurrentPath2);
		TextView path3 = (TextView)getActivity().findViewById(R.id.CurrentPath3);
		TextView path4 = (TextView)getActivity().findViewById(R.id.CurrentPath4);	
		((View)getActivity().findViewById(R.id.PathView1)).setBackgroundResource(R.drawable.path_01_o);

		String tempCurrentPath = new String(currentPath);
		String[] pathParts = ("/" + tempCurrentPath ).split("/");

		currentPathTitle.setText("/");
    	if(mLinkedCurrentFolderPath.size() == 0) {
			currentPathTitle.setText("/");
			((ImageView)getActivity().findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01_o);
			
			path2.setVisibility(View.INVISIBLE);
			path3.setVisibility(View.INVISIBLE);
			path4.setVisibility(View.INVISIBLE);
			getActivity().findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
			getActivity().findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
			getActivity().findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);

    	} else {
			currentPathTitle.setText("/");
			// Adding one maps depth 1 to case 2 and depth 2 to case 3; depths of 3 or more use the
			// default branch.
			switch(mLinkedCurrentFolderPath.size()+1) {
			case 1:
				path2.setVisibility(View.INVISIBLE);
				path3.setVisibility(View.INVISIBLE);
				path4.setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);				
				((ImageView)getActivity().findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01_o);
				((ImageView)getActivity().findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02);
				((ImageView)getActivity().findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03);
				((ImageView)getActivity().findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04);
				break;
			case 2:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.INVISIBLE);
				path4.setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);				
				((ImageView)getActivity().findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
				((ImageView)getActivity().findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02_o);
				((ImageView)getActivity().findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03);
				((ImageView)getActivity().findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04);
				setPathText(path2,mLinkedCurrentFolderPath.get(0));
				break;
			case 3:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.VISIBLE);
				path4.setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);				
				((ImageView)getActivity().findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
				((ImageView)getActivity().findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02);
				((ImageView)getActivity().findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03_o);
				((ImageView)getActivity().findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04);
				setPathText(path2,mLinkedCurrentFolderPath.get(0));
				setPathText(path3,mLinkedCurrentFolderPath.get(1));
				
				break;
			default:
				path2.setVisibility(View.VISIBLE);
				path3.setVisibility(View.VISIBLE);
				path4.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.PathView4).setVisibility(View.VISIBLE);				
				((ImageView)getActivity().findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
				((ImageView)getActivity().findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02);
				((ImageView)getActivity().findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03);
				((ImageView)getActivity().findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04_o);
				int count=mLinkedCurrentFolderPath.size();
				// The first slot shows a segment only from depth 4; at depth 3 it keeps the "/"
				// set above.
				if(count>=4)
					setPathText(currentPathTitle, mLinkedCurrentFolderPath.get(count-4));
				setPathText(path2,mLinkedCurrentFolderPath.get(count-3));
				setPathText(path3,mLinkedCurrentFolderPath.get(count-2));
				setPathText(path4,mLinkedCurrentFolderPath.get(count-1));
				
				break;
			}
			((ImageView)getActivity().findViewById(R.id.PathView1)).setOnClickListener(pathEvent);
			((ImageView)getActivity().findViewById(R.id.PathView2)).setOnClickListener(pathEvent);
			((ImageView)getActivity().findViewById(R.id.PathView3)).setOnClickListener(pathEvent);
			((ImageView)getActivity().findViewById(R.id.PathView4)).setOnClickListener(pathEvent);
    	}
	}
	
	/**
	 * Special real paths show their display names; any other segment is shown as stored, trailing
	 * slash included, for example "Trips/".
	 */
	private void setPathText(TextView target, String path){
		if (path.equals(PRIVATE_COLLECTION_REAL_PATH)) {
			target.setText(SPECIAL_FOLDER_PRIVATE_COLLECTION_NAME);
		} else if(path.equals(QSYNC_REAL_PATH)){
			target.setText(SPECIAL_FOLDER_QSYNC_NAME);
		} else {
			target.setText(path);
		}
	}
	
	
	/**
	 * Sets up display options, the list and the sort listener. In Constants.IN_ACTION_MODE 1 the
	 * path comes from Utils. With no data held yet a fresh load starts; otherwise the held data is
	 * redrawn through handler, as after a view rebuild.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.optionsPhoto = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_photo_grid)
		.showImageForEmptyUri(R.drawable.ic_photo_grid)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		this.optionsVideo = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_video_grid)
		.showImageForEmptyUri(R.drawable.ic_video_grid)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		mListView=(ListView)view.findViewById(R.id.folderviewlist);
		mListView.setOnItemClickListener(this);
		setSortItemListener(mGridModeSortItemListener);		
		if(Constants.IN_ACTION_MODE == 1) //Copy from outside
		{
			mLinkedCurrentFolderPath = Utils.getCurrentFolderPathList(); 
		}			
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);

		String Title = "";
		if(Constants.IN_ACTION_MODE == 1)
		{
			Title = getActivity().getString(R.string.label04);
			createFileSelectDlg(false,Title,true);
			
			getActivity().getActionBar().setTitle(Title);
		} 
		else {
			Title = Utils.getSlecetMenuString(getActivity(), Constants.SELECTMENU_TYPE);
			createFileSelectDlg(false,Title,true);			
			getActivity().getActionBar().setTitle(Title);
		}
		
		if(ListAllData==null){
			mProcessThread=new Thread(new LoadFile(true));
			mProcessThread.start();
		}else{
			handler.sendEmptyMessage(0);
			if (mDataAdapter != null) {
	         mDataAdapter.addList(allList);
			mDataAdapter.notifyDataSetChanged();
			}
			switchOptionMenuStatus(true);
		}
		setHasOptionsMenu(true);

		// These names are read after the load thread starts, which is fine because its result
		// message runs on this same UI thread only after this method returns.
		SPECIAL_FOLDER_PRIVATE_COLLECTION_NAME = getResources().getString(R.string.menu_private_collection);
		SPECIAL_FOLDER_QSYNC_NAME = getResources().getString(R.string.menu_qsync);

		// The four breadcrumb images and four labels are kept in slot order, title label first.
		mPathImage = new ArrayList<ImageView>();
		mPathImage.add((ImageView)getActivity().findViewById(R.id.PathView1));
		mPathImage.add((ImageView)getActivity().findViewById(R.id.PathView2));
		mPathImage.add((ImageView)getActivity().findViewById(R.id.PathView3));
		mPathImage.add((ImageView)getActivity().findViewById(R.id.PathView4));

		mPathText = new ArrayList<TextView>();
		currentPathTitle = (TextView)getActivity().findViewById(R.id.CurrentPath);
		mPathText.add(currentPathTitle);
		mPathText.add((TextView)getActivity().findViewById(R.id.CurrentPath2));
		mPathText.add((TextView)getActivity().findViewById(R.id.CurrentPath3));
		mPathText.add((TextView)getActivity().findViewById(R.id.CurrentPath4));
		
	}
	
	/**
	 * When Constants.CURRNETPAGE and Constants.CURRNETDISPLAYIDX are set, the list catches up with
	 * pages loaded elsewhere. Folders keep their leading positions, so media index is position
	 * minus folder count: 3 folders, 100 media and 93 held entries add MEDIA_LIST 90..99. It then
	 * redraws and scrolls to the saved row. Any open action mode is finished on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("~ void onResume()");
		if (Constants.CURRNETPAGE != -1 && Constants.CURRNETDISPLAYIDX != -1){
			currentPage = Constants.CURRNETPAGE;
			firstImageIdx = Constants.CURRNETDISPLAYIDX;
			int  totalSize = Constants.MEDIA_LIST.size()+Constants.FOLDER_LIST.size();
			if(totalSize > allList.size()){
				DebugLog.log("~ void onResume() currentPage : "+currentPage);
				for(int i = allList.size();i<totalSize;i++){
					// the folder photo position doesn't change, The photo/Video file doesn't have folder size.								
					int newPosition = i - Constants.FOLDER_LIST.size();
					MediaEntry item = new MediaEntry(Constants.MEDIA_LIST.get(newPosition));
					allList.add(item);
				}
				DebugLog.log("~ void onResume() allList size : "+allList.size());
			}
			showPhotos();
			mListView.setSelection(firstImageIdx);
			Utils.cleanSlideshowInfo();
		}

		if(mActionMode != null)
			mActionMode.finish();

	}
	
	/**
	 * Builds a new adapter over allList each call; the adapter takes its own copy of the list. A
	 * single toast appears when any entry is not yet scanned. Row clicks go through
	 * OnItemSingleClickListener, and long presses open selection mode.
	 */
	private void showPhotos() {
        mDataAdapter = new FolderViewListAdapter(mActivity, R.layout.photos_list_sub, allList, session);
		//check data is scanned or not
		for (MediaEntry t : allList) {
			if (!t.isScanned()) {
				Toast.makeText(mActivity, R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
				break;
			}
		}
		mDataAdapter.setActionModeHandler(mChangeActionModeHandler);
		mDataAdapter.setOnPhotoItemClickListener(new MyPhotoMenuItemClickListener());
		if (mListView != null) {
        	mListView.setAdapter(mDataAdapter);
        	mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        	mListView.setItemsCanFocus(false);

            mListView.setOnItemClickListener(new OnItemSingleClickListener(new ContentOnItemClickListener()));
			mListView.setOnItemLongClickListener(new ContentOnItemLongClickListener());
        }
	}    
    
	/**
	 * Maps color labels "0" through "6" to the white, yellow, red, blue, green, brown and purple
	 * resources; any other string yields white.
	 */
	private int convertLabelToColor(String colorLabel) {
		int color = getActivity().getResources().getColor(R.color.select_white);
		if (colorLabel.equals("0"))
			color = getActivity().getResources().getColor(R.color.select_white);
		else if (colorLabel.equals("1"))
			color = getActivity().getResources().getColor(R.color.select_yellow);
		else if (colorLabel.equals("2"))
			color = getActivity().getResources().getColor(R.color.select_red);
		else if (colorLabel.equals("3"))
			color = getActivity().getResources().getColor(R.color.select_blue);
		else if (colorLabel.equals("4"))
			color = getActivity().getResources().getColor(R.color.select_green);
		else if (colorLabel.equals("5"))
			color = getActivity().getResources().getColor(R.color.select_brown);
		else if (colorLabel.equals("6"))
			color = getActivity().getResources().getColor(R.color.select_purple);		
		return color;
	}	

	/**
	 * List adapter that keeps its own subList, changed only on the UI thread through the
	 * constructor and addList; it holds the same MediaEntry objects as allList, so select flags
	 * set through it are the flags allList readers see.
	 */
	public class FolderViewListAdapter extends ItemListAdapter{
		private ArrayList<MediaEntry> subList=null;
		private int FOLDER_TYPE_LAYOUT = 0;
		private int PHOTO_TYPE_LAYOUT = 1;
		private int lineNum = -1;
		
		public FolderViewListAdapter(Context context, int layoutResourceID,ArrayList<MediaEntry> data, Session session) {
			super(context, layoutResourceID, data,session);
			subList = new ArrayList<MediaEntry>();
			subList.addAll(data);
		}
		
		/**
		 * Replaces the contents with references from list; entries are shared, not copied.
		 */
		public void addList(ArrayList<MediaEntry> list) {
            subList.clear();
			for (int i=0; i < list.size(); i++) {
				MediaEntry item = new MediaEntry();
				item = list.get(i);				
				subList.add(item);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Out-of-range positions default to the folder layout; "folder" entries use type 0 and
		 * everything else type 1, both below getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			int ret = FOLDER_TYPE_LAYOUT;// 先預設為資料夾 layout
			if(subList!=null && (subList == null || subList.size()>position)){
				MediaEntry bean = subList.get(position);
				 ret = bean.getMediaType().equals("folder") ? FOLDER_TYPE_LAYOUT : PHOTO_TYPE_LAYOUT; 
			}
			return ret;
		}

		/**
		 * Binds one row and also drives paging. An out-of-range position yields null.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(subList!=null && (subList == null || subList.size()>position)){
				// In selection mode, selected rows get a translucent highlight; all others, and every
				// row outside selection mode, are cleared.
				if(convertView != null){
					convertView.setBackgroundColor(mModeAction == 1 && mSelectedItemsIds.get(position) ? 0x9934B5E4 : 0x00000000);
				}
				FolderViewHolder folderHolder = null;
				ViewHolder photoHolder = null;

				final MediaEntry bean = subList.get(position);
				// Clamping keeps the trigger row non-negative before the first page has been
				// counted.
				if(currentPage<1)
					currentPage=1;
				// Trigger row is nine rows before the end of the loaded pages: page 1 gives row
				// 90, page 2 gives 189. The next page loads only when that exact row is bound and
				// fewer rows are held than allCount.
				int nButtom = currentPage * 99 - 9;//Server will up to 99 per page, offset 0
				if(nButtom == position && subList.size()!=allCount) {
					// Controller is reset so a previous cancel does not stop the new page load.
					mCommandResultController.reset();
					if(mProcessThread!=null)
						mProcessThread.interrupt();
					mProcessThread = new Thread(new LoadFile(false));
					mProcessThread.start();
				}
	
				int itemType = getItemViewType(position);
			    // Recycled views match the holder type because getItemViewType separates folder
			    // and photo rows.
			    if (convertView == null) {
			        // inflate new layout and setup the view holder
			        if (itemType == FOLDER_TYPE_LAYOUT) {
			            convertView = View.inflate(getActivity(), R.layout.folder_list_sub, null);
			            folderHolder = new FolderViewHolder();
			        	folderHolder.imgVideo = ((ImageView)convertView.findViewById(R.id.imgVideo));
			        	folderHolder.txtTitle = ((TextView) convertView.findViewById(R.id.txtTitle));
			        	convertView.setTag(folderHolder);
			        } else {
			        	convertView = View.inflate(getActivity(), R.layout.photos_list_sub, null); 
			            photoHolder = new ViewHolder();
			        	
			        	photoHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
			        	photoHolder.imgMark = ((ImageView) convertView.findViewById(R.id.imgMark));
			        	photoHolder.txtTitle = ((TextView) convertView.findViewById(R.id.txtTitle));
			        	photoHolder.txtDate = ((TextView) convertView.findViewById(R.id.txtDate));
			        	photoHolder.relativeInfo = ((RelativeLayout) convertView.findViewById(R.id.imgPlayLayout));
			    		photoHolder.imgInfo = ((ImageView) convertView.findViewById(R.id.imgPhotoInfo));
			    		photoHolder.txtDuration = ((TextView) convertView.findViewById(R.id.txtDuration));
			    		photoHolder.txtFileSize = ((TextView) convertView.findViewById(R.id.txtFileSize));
			    		photoHolder.timeLayout = ((LinearLayout) convertView.findViewById(R.id.timeLayout));
			    		photoHolder.colorRatingLayout = ((LinearLayout) convertView.findViewById(R.id.colorRatingLayout));
			    		photoHolder.txtColor = (TextView) convertView.findViewById(R.id.txtColorlabel);
			    		photoHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
			    		convertView.setTag(photoHolder);
			        }
			    } else {
			        // recycle the already inflated view 
			        if (itemType == FOLDER_TYPE_LAYOUT) {
			            folderHolder = (FolderViewHolder) convertView.getTag();
			        } else {
			            photoHolder = (ViewHolder) convertView.getTag();
			        }
			    }

			    if(bean != null) {
			        // Photo and video rows share a layout; only videos show the duration and the
			        // play mark.
			        if ("photo".equals(bean.getMediaType()) || "video".equals(bean.getMediaType())) {
    			    	if("photo".equals(bean.getMediaType())) {
    						imageLoaderSet(bean, photoHolder.imgPhoto, null, R.drawable.ic_photo_list);
    						photoHolder.txtDuration.setVisibility(View.GONE);
    						photoHolder.imgMark.setVisibility(View.INVISIBLE);
    					} else {
    						imageLoaderSet(bean, photoHolder.imgPhoto, null, R.drawable.ic_video_list);
    						photoHolder.txtDuration.setText(Utils.convertDuration(bean.getDuration()));
    						photoHolder.txtDuration.setVisibility(View.VISIBLE);
    						photoHolder.imgMark.bringToFront();
    						photoHolder.imgMark.setVisibility(View.VISIBLE);
    					}
    					photoHolder.imgInfo.setVisibility(View.VISIBLE);
    			    	photoHolder.txtTitle.setText(bean.getPictureTitle());
    			    	photoHolder.colorRatingLayout.setVisibility(View.VISIBLE);
    			    	String fileSize = Utils.readableFileSize(Long.valueOf(bean.getFileSize()));

    				    photoHolder.txtFileSize.setText(fileSize);
    				    // Depending on validNASFWversion for "4.1.0", the creation date is shown
    				    // as received or converted from a numeric timestamp.
    				    if(ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())){
    				    	photoHolder.txtDate.setText(bean.getDateCreated());
    				    }else{
    				    	photoHolder.txtDate.setText(Utils.convertTimeToDate(Long.valueOf(bean.getDateCreated()).longValue()));
    				    }
					    // Label "0" or an empty label shows the no-label drawable instead of a
					    // color.
					    if(bean.getColorLevel().equals("0")||bean.getColorLevel().isEmpty()){
					    	photoHolder.txtColor.setBackgroundResource(R.drawable.ic_color_label_no_l);
					    }else{
					    	photoHolder.txtColor.setBackgroundColor(convertLabelToColor(bean.getColorLevel()));
					    }
				        // Layer 2 of a RatingBar's progress drawable is the filled-star layer,
				        // tinted yellow here; entries without a rating hide the bar.
				        if(bean.getRating() != null){
				      		float ratingFloat = Float.parseFloat(CommonResource.convertRatingToStar(bean.getRating()));
				        	LayerDrawable stars = (LayerDrawable) photoHolder.ratingBar.getProgressDrawable();
				        	stars.getDrawable(2).setColorFilter(0xffffff00,PorterDuff.Mode.SRC_ATOP);
				        	photoHolder.ratingBar.setRating(ratingFloat);
				        	photoHolder.ratingBar.setVisibility(View.VISIBLE);
				        }else{
				        	photoHolder.ratingBar.setVisibility(View.INVISIBLE);
				        }
					    
					    
			        	if(mMode == 1) {
							photoHolder.imgInfo.setVisibility(View.INVISIBLE);
			        	} else {
			        		photoHolder.imgInfo.setVisibility(View.VISIBLE);
			        	}
			        	// Info button hands the entry to the listener set in showPhotos.
			        	photoHolder.imgInfo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (mOnPhotoItemClickListener != null)
									mOnPhotoItemClickListener.onItemClick(v, bean);								
							}
						});
						
			        } else {
						// The private-collection title is shown with its display name; other
						// folders show their title.
						if (bean.getPictureTitle().equals(PRIVATE_COLLECTION_FOLDER_NAME)) {
							folderHolder.txtTitle.setText(SPECIAL_FOLDER_PRIVATE_COLLECTION_NAME);
						} else {
							folderHolder.txtTitle.setText(bean.getPictureTitle());
						}
					}
			        
					boolean isFolder = "folder".equals(bean.getMediaType());

			    }
			    
			    return convertView;
		    }else{
		    	return null;
		    }
		}
		
		
		@Override
		public int getCount() {
				return subList == null? 0 : subList.size();
		}

		@Override
		public Object getItem(int position) {
			return (subList != null && subList.size()> position) ? subList.get(position) : null;
		}

		/**
		 * Every row reports id 0; selection is tracked by position through toggleSelection.
		 */
		@Override
		public long getItemId(int arg0) {
            return 0;
		}
		
		
		
	}
	/**
	 * Selection mode: entering sets mModeAction to 1 and inflates the multi-select menu; leaving
	 * resets the count and schedules a full deselect.
	 */
	class ActionBarCallBack implements ActionMode.Callback{
		public int mActionDestroyCount = 0;
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			mActionDestroyCount = mActionDestroyCount + 1;
			mModeAction = 1;
			if (mDataAdapter != null){
				mDataAdapter.setActionMode(1);
				mDataAdapter.notifyDataSetChanged();
			}
			mode.getMenuInflater().inflate(R.menu.multi_select_mode_folder, menu);
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			// With an empty list every item except select-all shows the nothing-selected dialog.
			if(allList.size() == 0) {
				if(item.getItemId() != R.id.select_all_menu)
					showEmptyDeleteDlg();
				return true;
			}
			
			// Selection is rebuilt from the entries' select flags on every item click, so it
			// always matches the rows.
			if(mSelectedList.size() > 0)
				mSelectedList.clear();
			
			for (int i = 0; i < allList.size(); i++) {
				MediaEntry bean = allList.get(i);
				if(bean.isSelect() == true)
				{				
					mSelectedList.add(bean);
				}
			}
			
			switch(item.getItemId()) {
			case R.id.delete_menu:				
				if (mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;
				}
				// Deleting requires write access to the current folder.
				if(!checkWritableFolderAuthority(session, currentPath)) {
					Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
					return true;
				} else {
					deleteData();
				}
				break;
			case R.id.copy_to_album_menu:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;					
				}
				// Selection goes to the copy screen through Utils, with the server in the "server"
				// extra.
				Utils.setSelectList(mSelectedList);
				
				Intent intent = new Intent();
			    intent.setClass(getActivity(), CopytoAlbumActivity.class);
			    intent.putExtra("server", mCurrentServer);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);

				break;
			case R.id.share_now:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;					
				}
				addToSharingNow(mCurrentServer, mSelectedList);
				break;
			case R.id.share_link:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;					
				}
				addToSharingLinks(mCurrentServer, mSelectedList);
				break;
			case R.id.map_mode:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;
				}
				if (isAdded()) { 
					if (!addToMapView(mCurrentServer, mSelectedList)) 
						Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.download_menu:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;					
				}
				
				if(!CommonResource.checkFile(mActivity,mSelectedList)){
					return true;
				}					
				
				// Downloads start only when the download status check passes and the service is
				// bound; the loading dialog is shown, and any earlier preparation thread is
				// interrupted before a new one gets handlerLoading for progress.
				if(Utils.checkDownloadStatus(getActivity(), true)) {
					if(mDownloadService!=null) {
						handlerLoading.sendEmptyMessage(-1);
						prepareDownload = new PrepareDownloadList(mSelectedList, handlerLoading);
						if(mDownloadThread!=null){
							mDownloadThread.interrupt();
							mDownloadThread=null;
						}
				        mDownloadThread=new Thread(prepareDownload);
				        mDownloadThread.start();
					}
				}				
				
				break;
			case R.id.action_mode_play_item:
				if(mSelectedList.size() == 0) {
					showEmptyDeleteDlg();
					return true;					
				}
				
				// Plays the selected entries starting from the first.
				NasStreamContentHandler tContent = new NasStreamContentHandler(mCurrentServer, mSelectedList);
				MediaPlayerManager.getInstance().setContentStreaming(tContent, 0, false);
				break;
			default:
				return false;
			}
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears selection state; the what-5 message sent 300 ms later deselects every entry
			// and puts the adapter back to mode 0.
			mActionDestroyCount = 0;
			mActionMode = null;
			mSelectItemCount = 0;
			if( mDataAdapter != null )
				mDataAdapter.removeSelection();
			selectAllMode = SelectAllMode.NOT_SELECT_ALL;
			Message msg = mChangeActionModeHandler.obtainMessage();
			msg.what = 5;
			mChangeActionModeHandler.sendMessageDelayed(msg, 300);
		}
}
	
	/**
	 * Opens selection mode on long press if none is open, and returns false, so the long press is
	 * not reported as consumed.
	 */
	class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id){
			if(mActionMode == null){   
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());  
				if(getActivity() instanceof MainPhotosActivity)
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
			}	
			return false;
		}
	}
		
	class ContentOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped entry comes from the adapter's own copy, which changes only on the UI
			// thread; allList may be mid-reload on the loader thread.
			final MediaEntry bean = (MediaEntry) parent.getItemAtPosition(position);
			// In selection mode only photos and videos toggle; folders get a toast.
			if (mModeAction == 1) {
				if ("photo".equals(bean.getMediaType()) || "video".equals(bean.getMediaType())) {
					bean.setSelect(!bean.isSelect());
					mDataAdapter.toggleSelection(position);
				} else {
					Toast.makeText(mActivity, R.string.str_folder_view_select, Toast.LENGTH_SHORT).show();
				}
			} else {

		    	if("photo".equals(bean.getMediaType())) {
		    		// Photos start playback 10 ms later from a posted task; videos start at once.
		    		// Both pass photoVideoList, the real index, current page, the photo plus video
		    		// total, menuType and sort settings.
		    		new Handler().postDelayed(new Runnable()
		    		{
		    			public void run()
		    			{
		    				int realIdx = Utils.getMediaRealIdx(bean);	    			
		    				MediaPlayerManager.getInstance().setContentStreaming(photoVideoList, realIdx, currentPage, photoCount+videoCount, menuType, 2, 7, sortItem, sortOrder, checkWritableFolderAuthority(session, currentPath), false);
		    			}
		    		}, 10);
				}
		    	else if("video".equals(bean.getMediaType())) {
		    		int realIdx = Utils.getMediaRealIdx(bean);
	    			MediaPlayerManager.getInstance().setContentStreaming(photoVideoList, realIdx, currentPage, photoCount+videoCount, menuType, 2, 7, sortItem, sortOrder, checkWritableFolderAuthority(session, currentPath), false);
				} else {
					// At the root the two special titles open their real paths with policy "1" or
					// "2"; any other folder appends "title/", resetting menuType and the policy to
					// "0" when entered from the root. The menu is then disabled and page 1 of the
					// new path loads.
					if(bean.getPictureTitle().equals(PRIVATE_COLLECTION_FOLDER_NAME) && mLinkedCurrentFolderPath.size() == 0){
						Constants.NOW_SELECT_POLICY = "1";
						menuType = 1;
						mLinkedCurrentFolderPath.add(PRIVATE_COLLECTION_REAL_PATH);
					} else if (bean.getPictureTitle().equals(QSYNC_FOLDER_NAME) && mLinkedCurrentFolderPath.size() == 0) {
						Constants.NOW_SELECT_POLICY = "2";
						menuType = 2;
						mLinkedCurrentFolderPath.add(QSYNC_REAL_PATH);
					} else {
						if(mLinkedCurrentFolderPath.size()==0){
							menuType = 0;
							Constants.NOW_SELECT_POLICY = "0";//Root Path	
						}
						mLinkedCurrentFolderPath.add(bean.getPictureTitle()+"/");
					}

					switchOptionMenuStatus(false);
					mProcessThread=new Thread(new LoadFile(true));
					mProcessThread.start();
				}
			}
		}
		
	}
	/**
	 * Per-item popup menu; every action works on a one-entry list holding mCurrentMenuItem. Delete
	 * marks the entry in allList with the same id, then runs the shared delete flow; download
	 * queues it straight on the service and opens the download center.
	 */
	private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		ArrayList<MediaEntry> menuItemList=new ArrayList<MediaEntry>();
		
		public boolean onMenuItemClick(MenuItem item) {
			boolean retVal = false;
			menuItemList.clear();
			menuItemList.add(mCurrentMenuItem);
			switch (item.getItemId()) {
			case R.id.play_with_other_app:
	    		int realIdx = Utils.getMediaRealIdx(mCurrentMenuItem);
				MediaPlayerManager.getInstance().setContentStreaming(photoVideoList, realIdx, currentPage, photoCount+videoCount, menuType, 2, 7, sortItem, sortOrder, checkWritableFolderAuthority(session, currentPath), true);
				retVal = true;
				break;
			case R.id.share_now:
				addToSharingNow(mCurrentServer, menuItemList);
				retVal =  true;
				break;
			case R.id.share_link:
				addToSharingLinks(mCurrentServer, menuItemList);
				retVal =  true;
				break;
			case R.id.map_mode:
				retVal =  true;
				break;
			case R.id.copy_to_album:
				Utils.setSelectList(menuItemList);
				
				Intent intent = new Intent();
			    intent.setClass(getActivity(), CopytoAlbumActivity.class);
			    intent.putExtra("server", mCurrentServer);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
				retVal =  true;
				break;
			case R.id.download_item:
				if(!CommonResource.checkFile(mActivity,menuItemList)){
					return true;
				}					
				if(Utils.checkDownloadStatus(getActivity(), true)) {
					if(mDownloadService!=null) {
						Intent intent2 = new Intent(getActivity(), DownloadService.class);
						FileItem fileItem = Utils.toFileItem(mCurrentMenuItem);
						String localPath = Utils.getDownloadFolder(getActivity());
						fileItem.setDownloadDestPath(localPath);
						mDownloadService.addDownloadItem(mCurrentServer, fileItem, CommonResource.getCurrentFolderPath(), true);
						mActivity.startService(intent2);
						Intent intent3 = new Intent(getActivity(), DownloadCenter.class);
						startActivity(intent3);						
					}
				}
				retVal =  true;
				break;
			case R.id.delete_item:

				if(!checkWritableFolderAuthority(session, currentPath)) {
					Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
					return true;
				} else {
					for (int i = 0; i < allList.size(); i++) {
						MediaEntry bean = allList.get(i);
						if(menuItemList.get(0).getId().equals(bean.getId())) {
							bean.setSelect(true);
						}
					}
					deleteData();
				}

				retVal =  true;
				break;
			case R.id.detail_item:				
		        
				PhotoDetailActivity.setPhotoItem(mCurrentMenuItem);
		    	Intent intentDetail = new Intent(getActivity(), PhotoDetailActivity.class);
				intentDetail.putExtra("server", mCurrentServer);
				intentDetail.putExtra("editAuthority", checkWritableFolderAuthority(session, currentPath));
				startActivity(intentDetail);
				retVal =  true;
				break;				
			}			
			
			return retVal;
		}
	}	
	
	/**
	 * Loads one page for the current path, then posts to handler for a fresh listing or
	 * handlerUpdateUI for an appended page. A cancelled controller makes it do nothing.
	 */
	private class LoadFile implements Runnable{
		//if true, get data from beginning
		//if false, get next page data to append to original list.
		public boolean newData = true;
		
		public LoadFile(boolean getNewList) {
			newData = getNewList;
		}
		
		public void run() {
			if (!mCommandResultController.isCancelled()) {
				session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController); 
				if(mPhotoStationAPI==null)
					mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
				
				
				if(ListAllData==null)
					ListAllData = new PhotoListData();
				else
					ListAllData.clear();
				sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
				sortOrder = Constants.SYSTEMSETTING_INFO.getSortOrder();
				if (!mCommandResultController.isCancelled()) {
					String folderPath = "";
					String rootPath = "";
		
					// Segments join in order: ["a/","b/"] gives "a/b/"; an empty list gives "",
					// the root.
					for(int i=0; i<mLinkedCurrentFolderPath.size(); i++) {
						folderPath += mLinkedCurrentFolderPath.get(i);
					}
		
					Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
					
					if (currentPage < 0)
						currentPage = 0;
					
					// Fresh listing restarts at page 1; an append moves to the next page.
					if(newData){
						currentPage = 1;
						if(mCallbacks != null && getActivity()!=null && !getActivity().isFinishing())
							mCallbacks.onDataStart();
					}else{
						currentPage++;
						if(mCallbacks != null && getActivity()!=null && !getActivity().isFinishing())
							mCallbacks.onNextPageStart();
					}
					if (folderPath.equals(""))
						rootPath = "";
					cancelController.setObject(mCommandResultController);
		
					//create folder structure
					Constants.FOLDERVIEW_CURRENT_PATH = rootPath+folderPath;					
					// queryResult is read by both handlers, and lastFolderPath and currentPath
					// change only after the request returns.
					queryResult = mPhotoStationAPI.getFolderViewListXML(ListAllData, rootPath+folderPath, sortItem, sortOrder, Constants.NOW_SELECT_POLICY, currentPage, keyWord, cancelController);
					lastFolderPath = folderPath;
					currentPath = folderPath;
		
					// Fresh listings clear the list and counters only after the query, so rows
					// keep the old data until the new page is in.
					if (newData) {
						synchronized (allList) {
							allList.clear();
						}
						photoCount=0; videoCount=0; folderCount=0; allCount=0;
						photoVideoList.clear();
					}

					
					if(ListAllData.getList().size()>0) {
						synchronized (allList) {
							allList.addAll(ListAllData.getList());
						}
						// Counts come only from the first page's response; allCount is their sum
						// and stops the paging trigger in getView.
						if (currentPage == 1) {
							photoCount = ListAllData.getPhotoCount();
							videoCount = ListAllData.getVideoCount();
							folderCount = ListAllData.getFolderCount();
							allCount = photoCount + videoCount + folderCount;
						}

                        // Utils.toMediaList fills Constants.MEDIA_LIST from allList;
                        // photoVideoList then takes fresh copies of it.
                        Utils.toMediaList(allList); 
				        photoVideoList.clear();
				        
				        for(int i=0; i<Constants.MEDIA_LIST.size(); i++)
				        {
				        	MediaEntry bean = new MediaEntry(Constants.MEDIA_LIST.get(i));
				        	photoVideoList.add(bean);
				        }		
					}

					// At the root, on a fresh listing, when validAPPversion for "5.0.0" is
					// negative, synthetic folder entries for the private collection and the
					// auto-upload folder are appended if the server has them enabled.
					if(newData && ErrorCode.validAPPversion("5.0.0", mPhotoStationAPI.getAppVersion())< 0 && mLinkedCurrentFolderPath.size() == 0){
						if (mCurrentServer.isUserHome()){
							MediaEntry fakeFolder = new MediaEntry();
							fakeFolder.setMediaType("folder");
							fakeFolder.setPictureTitle(PRIVATE_COLLECTION_FOLDER_NAME);
							fakeFolder.setPrefix(PRIVATE_COLLECTION_REAL_PATH);
							allList.add(fakeFolder);
						}
						if (mCurrentServer.isEnableAutoUpload()){
							MediaEntry fakeFolder = new MediaEntry();
							fakeFolder.setMediaType("folder");
							fakeFolder.setPictureTitle(QSYNC_FOLDER_NAME);
							fakeFolder.setPrefix(QSYNC_REAL_PATH);
							allList.add(fakeFolder);
						}
					}

					if(newData){
						handler.sendEmptyMessage(0);
					}else{						
						handlerUpdateUI.sendEmptyMessage(0);
					}
				}
			}
		}
	}
	
    /**
     * Holder for photo and video rows, stored as the row tag when the row is inflated in getView.
     */
    static class ViewHolder { 
    	public ImageView imgPhoto = null; 
    	public ImageView imgMark = null; 
    	public TextView txtTitle = null; 
    	public TextView txtDate = null; 
    	public CheckBox chk = null; 
    	public ImageView imgCheck = null; 
    	public ImageView imgInfo = null; 
    	public TextView txtDuration = null; 
    	public RelativeLayout relativeInfo = null; 
    	public LinearLayout timeLayout = null;
    	public LinearLayout colorRatingLayout = null;
    	public RatingBar ratingBar = null; 
    	public TextView txtColor = null; 
    	public TextView txtFileSize = null; 
    	public TextView txtCount = null; 
     } 
}
