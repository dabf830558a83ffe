/*
 * Shows the photo server's albums (plain, smart or face albums) in a grid and lets the user open
 * one, add one, or multi-select albums for deletion. Album lists are fetched on worker threads
 * (LoadFile, DeleteFile, SelectAllThread) that write the shared listAlbum and post to main-thread
 * Handlers, which rebuild or refresh the AlbumAdapter and notify the host. The host activity must
 * implement Callbacks, or onAttach throws. onViewCreated starts the first load, and selection mode
 * lives between ActionBarCallBack's create and destroy callbacks. mModeAction switches the adapter
 * and click listener between browsing (0) and selecting (1).
 */
package com.zendavel.qphoto.fragment.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.UILApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photo.PhotoUrlGenerater;
import com.zendavel.qphoto.photo.QphotoDefaultImageOptions;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;

import java.util.ArrayList;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class AlbumListFragment extends BaseFragment {
	public static final String CHANGE_ALBUM_MENU_TYPE = "fromAlbumListAction";

	/**
	 * No-op host used as the initial value and restored in onDetach, so callback calls made while
	 * no activity is attached do nothing; onGetFragmentSize reports 0.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onAlbumSelected(String id, String name, String nameId,
				int protect, String owner) {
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

		@Override
		public void onDataStart() {
		}

		@Override
		public void onDeleteComplete() {
		}

		@Override
		public int onGetFragmentSize() {
			return 0;
		}
	};

	/* The activity that creates an instance of this fragment must implement this interface in order to receive event callbacks.*/
	public interface Callbacks {
		/**
		 * protect is the album's protection status parsed as an int, with an empty status passed
		 * as 0; name is the album's name when nameId is non-empty, otherwise its title.
		 */
		public void onAlbumSelected(String id, String name, String nameId,
				int protect, String owner);

		/**
		 * Sent after a delete run succeeds, after the delete confirmation is cancelled, and when
		 * backtoRoot leaves delete mode.
		 */
		public void onDeleteComplete();

		/**
		 * Sent when a load or delete finishes, including when the request was cancelled.
		 */
		public void onDataComplete();

		public void onNextPageComplete();

		public void onGetNextPage();

		/**
		 * Sent from onViewCreated, refresh and DeleteFile before work starts; DeleteFile calls it
		 * from its worker thread.
		 */
		public void onDataStart();

		/**
		 * Sent only by LoadFile for a paging load (newData false) whose page number has reached 2
		 * or more.
		 */
		public void onNextPageStart();

		public int onGetFragmentSize();
	}

	public interface OnHeaderGetNextPageListener {
		public void onHeaderNextPageClick();
	}

	public interface OnHeaderImageloaderListener {
		public void onHeaderImageloader(boolean show);
	}

	/**
	 * The framework recreates fragments through this constructor, so a recreated instance has both
	 * album-type flags false.
	 */
	public AlbumListFragment() {
	}

	@SuppressLint("ValidFragment")
	public AlbumListFragment(boolean isSmartAlbum) {		
		// Smart-album mode removes the add-album menu item; the face flag picks the face menu and
		// disables search and multi-select.
		this.mIsSmartAlbum = isSmartAlbum;
		this.mIsFaceAlbum = false;
	}

	@SuppressLint("ValidFragment")
	public AlbumListFragment(boolean isSmartAlbum, boolean isFaceAlbum) {		
		this.mIsSmartAlbum = isSmartAlbum;
		this.mIsFaceAlbum = isFaceAlbum;
	}

	private ChromeCastManager mCastManager;
	private MenuItem mediaRouteMenuItem;

	private GridView mGridView; // Grid View with Image list.
	private AlbumAdapter mGridAlbumAdapter;
	
	/**
	 * The most recent LoadFile or DeleteFile thread; onDestroy interrupts it, and a new delete
	 * interrupts it before replacing it.
	 */
	private Thread mProcessThread = null;
	/**
	 * Cancellation state shared by the workers: they check isCancelled after each server call, and
	 * it is reset on attach and before each delete.
	 */
	private CommandResultController mCommandResultController = new CommandResultController();
	/**
	 * Carries mCommandResultController into every API call; onDestroy calls setCancel on it so
	 * requests still in flight can stop.
	 */
	private QtsHttpCancelController cancelController = new QtsHttpCancelController();
	/**
	 * Acquired at the start of each LoadFile run; imageLoaderSet reads its server host, so
	 * thumbnails load only after a load has run.
	 */
	private Session session = null;

	private Callbacks mCallbacks = sDummyCallbacks;
	private PhotoStationAPI mPhotoStationAPI = null;

	/**
	 * Master album list, written by LoadFile under its own lock and read by the UI thread, the
	 * click listener and the selection threads.
	 */
	private ArrayList<PhotoAlbumEntry> listAlbum = new ArrayList<PhotoAlbumEntry>();
	/**
	 * -1 until the first load; showAllAlbums clamps it to 0, and it is set only from the first
	 * page's size.
	 */
	private int albumCount = -1;

	/**
	 * 1-based number of the page last requested; a fresh load resets it so the run asks for page
	 * 1.
	 */
	private int currentPage = 0; // Indicate Current Show Page.
	private String sortItem = "";
	private String sortOrder = "";
	/**
	 * Result code of the last list query; 0 selects the ordinary "no albums" text, any other value
	 * the loading-error text.
	 */
	private int queryResult = 0;

	/**
	 * Reusable result container that each load clears and refills; while it is null, onViewCreated
	 * knows no load has happened yet.
	 */
	private PhotoAlbumData ListAllAlbum = null;

	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	private String lastFolderPath = "";

	private TextView currentPathTitle = null;
	private String currentPath = "";

	protected ImageLoader imageLoader = null; // Universal Image Loader instance.

	private boolean needRefresh = true;
	/**
	 * Set by deletePrepare; cleared by backtoRoot, by a cancelled delete confirmation, and after a
	 * finished delete.
	 */
	private boolean isDeleteMode = false;
	/**
	 * Default column width in pixels, replaced by calcGridViewColumnWidth once the fragment width
	 * is known.
	 */
	private int gridSize = 130;

	/**
	 * Empty means LoadFile fetches the full album list; otherwise it runs a paged album search for
	 * this text.
	 */
	private String keyWord = "";

	private boolean mIsSmartAlbum = false;
	private boolean mIsFaceAlbum = false;
	/**
	 * Rebuilt from listAlbum's select flags on every action-menu click, before the chosen action
	 * runs.
	 */
	protected ArrayList<PhotoAlbumEntry> mSelectedList = new ArrayList<PhotoAlbumEntry>();

	/**
	 * First visible grid position, updated while scrolling, so resetGridSize can keep the user's
	 * place after the column count changes.
	 */
	private int firstImageIdx = 0;
	/**
	 * Copied from the session on each load; checkDeletable uses them to decide which albums the
	 * user may select for deletion.
	 */
	private boolean isAdmin = true;
	private String userId = "";

	/**
	 * Non-null while selection mode is shown; the menu and long-click handlers check it so only
	 * one action mode starts.
	 */
	private ActionMode mActionMode = null;
	private SelectAllThread selectAllThread = null;

	/**
	 * Set when an album is added, so the next onViewCreated reloads from the server instead of
	 * reusing listAlbum.
	 */
	private boolean needToRefresh = false;

	public void notifyAlbumAdded(){
		needToRefresh = true;
	}

	/**
	 * Drives the support-library selection mode: entering it sets mModeAction to 1 so tiles draw
	 * checkboxes, and leaving it schedules the switch back to browsing.
	 */
	class ActionBarCallBack implements ActionMode.Callback {
	    public int mActionDestroyCount = 0;
	    
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Pushing mode 1 into the adapter and redrawing makes every real album tile show its
			// checkbox and hides the create-album tile.
			mActionDestroyCount++;
			mModeAction = 1;
			if(mGridAlbumAdapter != null){
				mGridAlbumAdapter.setActionMode(mModeAction);
				mGridAlbumAdapter.notifyDataSetChanged();
			}

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.album_action_mode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Selections are read from each entry's flag, not from the adapter, so mSelectedList
			// matches what the user toggled.
			if (listAlbum.size() != 0) {
				if (mSelectedList.size() > 0) {
					mSelectedList.clear();
				}
				PhotoAlbumEntry bean;
				for (int i = 0; i < listAlbum.size(); i++) {
					if (listAlbum.get(i).isSelect()) {
						bean = listAlbum.get(i);
						mSelectedList.add(bean);
					}
				}
				switch (item.getItemId()) {
				// Copy and download are consumed here with no action.
				case R.id.copy_to_album_menu:
					break;
				case R.id.download_menu:
					break;
				case R.id.delete_menu:
					if (mSelectedList.size() == 0) {
						showEmptyDeleteDlg();
					} else {
						deleteData();
					}
					break;
				case R.id.select_all_menu:
					// The select-all item toggles: the first press selects every deletable album,
					// the next clears all flags.
					if(selectAllMode == SelectAllMode.NOT_SELECT_ALL){
						selectAll(true);
					}else{
						selectAll(false);
					}
					break;
				default:
					return false;
				}
			} else {
				// With no albums, select-all is ignored and any other item shows the empty-delete
				// dialog.
				if (item.getItemId() == R.id.select_all_menu) {
					// do nothing
				} else {
					showEmptyDeleteDlg();
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets the counters and clears the adapter's selection now; message 5, delivered
			// after 300 ms, clears the entry flags and puts the adapter back in browsing mode.
			mActionDestroyCount = 0;
			mActionMode = null;
			mSelectItemCount = 0;
			if (mGridAlbumAdapter != null) {
				mGridAlbumAdapter.removeSelection();
			}
			selectAllMode = SelectAllMode.NOT_SELECT_ALL;
			Message msg = mChangeActionModeHandler.obtainMessage();
			msg.what = 5;
			mChangeActionModeHandler.sendMessageDelayed(msg, 300);
		}
	}
	
	/**
	 * Keeps the selection count and title in step. what 0 adds one (arg1 == 1) or removes one;
	 * what 4 sets the count to arg1; what 5 ends selection. Every message then retitles the action
	 * mode and redraws the grid. The adapter receives this handler in showAllAlbums.
	 */
	public Handler mChangeActionModeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				if (msg.arg1 == 1) {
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
				if(mGridAlbumAdapter != null){
					mGridAlbumAdapter.setActionMode(mModeAction);
				}
				break;
			default:
				break;
			}

			// The title comes from resources, so it is only updated while the fragment is
			// attached.
			if(isAdded()){
				if(mActionMode != null){
					String str_item_selected = mActivity.getResources().getString(R.string.str_item_selected);
					mActionMode.setTitle(mSelectItemCount + " " + str_item_selected);
				}
				
			}
			
			if (mGridAlbumAdapter != null) {
				mGridAlbumAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Interrupts and then waits for any earlier select-all pass, so two passes never flip flags at
	 * the same time. The wait runs on the calling thread, usually the UI thread.
	 */
	private void selectAll(boolean selecteAll) {
		if (selectAllThread != null) {
			selectAllThread.interrupt();
			try {
				selectAllThread.join();
			} catch (Exception e) {
				DebugLog.log("[Alex]---selectAll:" + this.getClass().getSimpleName() + " can't join selectAllThread back");
				e.printStackTrace();
			}
		}
		selectAllThread = new SelectAllThread(selecteAll);
		selectAllThread.start();
	}

	/**
	 * Returns false when the back press was used to leave delete mode, after rebuilding the grid
	 * and notifying the host; true lets the caller carry on with its normal back handling.
	 */
	public boolean backtoRoot() {
		boolean retBack = true;
		if (isDeleteMode) {
			isDeleteMode = false;
			showAllAlbums();
			if (mCallbacks != null && getActivity() != null
					&& !getActivity().isFinishing()) {
				mCallbacks.onDeleteComplete();
			}
			retBack = false;
		} 
		return retBack;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the global display mode and column count change here; the grid is resized when
		// setFragmentWidth calls resetGridSize.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
			Utils.updateGridNumber(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
			Utils.updateGridNumber(false);
		}
	}
	
	@Override
	public void setFragmentWidth(int width) {
		mFragmentWidth  = width;
		resetGridSize();
	}
	
	/**
	 * Recomputes the column width, pushes it to the adapter and grid, and scrolls back to
	 * firstImageIdx so a rotation keeps the same albums in view.
	 */
	public void resetGridSize() {
		gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
		DebugLog.log("AlbumListFragment resetGridSize :" + gridSize);
		if(mGridAlbumAdapter != null) {
			mGridAlbumAdapter.setGridSize(gridSize);
		}
		if(mGridView != null) {
			mGridView.setNumColumns(Constants.GRID_NUMBER);
			mGridView.setSelection(firstImageIdx);
		}
	}	
	
	/**
	 * Rebuilds the adapter in delete mode and always returns true.
	 */
	public boolean deletePrepare(){
		isDeleteMode = true;
		showAllAlbums();
		return true;
	}

	public void setKeyword(String input) {
		keyWord = input;
	}

	/**
	 * Disables the options menu until the handlers turn it back on, ends any selection mode (which
	 * clears selections through onDestroyActionMode), then starts a fresh page-1 load.
	 */
	public void refresh() {
		DebugLog.log(">>>>>>>> refresh >>> switchOptionMenuStatus: false");
		switchOptionMenuStatus(false);
		if (mCallbacks != null && getActivity() != null
				&& !getActivity().isFinishing()) {
			mCallbacks.onDataStart();
		}
		if(mActionMode != null){
			mActionMode.finish();
		}
		mProcessThread = new Thread(new LoadFile(true));
		mProcessThread.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		nofileLayoutAll = (RelativeLayout) mRootView.findViewById(R.id.noFileLayoutAll);
		// The empty listener makes the empty-state layout clickable, so it takes taps instead of
		// passing them to the views behind it.
		nofileLayoutAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		numberofFiles = (TextView) mRootView.findViewById(R.id.photoCountInfo);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Resetting the shared controller stops a cancel left over from an earlier attachment from
		// aborting new loads at once.
		if (mCommandResultController == null) {
			mCommandResultController = new CommandResultController();
		} else {
			mCommandResultController.reset();
		}

		Intent intent = activity.getIntent();

		if (intent != null) {
			// The server to talk to is read from the host intent's "server" extra; without an
			// intent, mCurrentServer keeps its current value.
			mCurrentServer = intent.getParcelableExtra("server");
		}

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.album_gridview_list, container,
				false);
		// The cast manager is fetched only when casting is enabled; while it is null,
		// onPrepareOptionsMenu adds no cast button.
		if (CommonResource.isChromeCastEnable) {
			mCastManager = UILApplication.getCastManager(getActivity());
		}
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mCallbacks is null from here until onDetach restores the dummy, which is why the workers
		// and handlers test it first.
		mCallbacks = null;
		if (mProcessThread != null) {
			mProcessThread.interrupt();
			mProcessThread = null;
		}
		// Stops requests in flight, then drops queued messages from all four of these handlers so
		// nothing touches the views after destruction.
		if (cancelController != null) {
			cancelController.setCancel();
		}
		handlerAlbum.removeCallbacksAndMessages(null);
		handlerUpdateUI.removeCallbacksAndMessages(null);
		handDel.removeCallbacksAndMessages(null);
		handlerShowDeleteDlg.removeCallbacksAndMessages(null);
		
		if(mActionMode != null){
			mActionMode.finish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// Takes the root view's current width and registers this fragment with the main activity;
		// the NullPointerException covers the case where mMainPhotoActivity is null.
		mFragmentWidth = mRootView.getWidth();
		try{
			if(!(mMainPhotoActivity.getMainActivtyFragmentInstance() instanceof AlbumListFragment))
				mMainPhotoActivity.setMainActivityFragmentInstance(this);
		}catch (NullPointerException e) {
			DebugLog.log("mActivityPhoto is null, May be appended to ConditionSearchActivity, or in searching mode");
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt only inside MainPhotosActivity and not while the mini player is full
		// screen; in those cases the existing menu stays.
		if((getActivity() == null) || !(getActivity() instanceof MainPhotosActivity))
			return;
		
		if (((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() == MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN) 
			return;
		
		MenuInflater inflater = getActivity().getMenuInflater();

		menu.clear();
		// While Constants.IN_ACTION_MODE is not 0 the cleared menu gets no items; otherwise it
		// gets the album or face-album menu plus cast and output-device items when available.
		if (Constants.IN_ACTION_MODE == 0) {
			if(!mIsFaceAlbum)
				inflater.inflate(R.menu.album_menu, menu);
			else
				inflater.inflate(R.menu.action_menu_face_album, menu);

			if (MediaPlayerManager.getInstance().canShowChromeCastIcon() && mCastManager != null){
				inflater.inflate(R.menu.chrome_cast_menu, menu);
				mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
			}
			
			if (MultiZoneManager.getInstance().isCanShowDeviceOutputMenu()) {
				inflater.inflate(R.menu.action_menu_multizone_item, menu);
				MenuItem tItem = menu.findItem(R.id.action_select_output_device);
				if(tItem != null)
					MultiZoneUtil.menuItemIconChange(tItem, MultiZoneManager.getInstance().getRenderDeviceOutputMode(), false);
			}
		}
		
		// Smart albums cannot be added by hand and face albums cannot be searched, so those items
		// are removed after inflation.
		if (mIsSmartAlbum && menu != null) {
			menu.removeItem(R.id.add_album);
		}

		if( mIsFaceAlbum )
		{
			menu.removeItem(R.id.search);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugLog.log("AlbumListFragment - onOptionItemSelected!");
		switch (item.getItemId()) {
		case R.id.viewMode:
			DebugLog.log("AlbumListFragment - viewMode! selected");
			if(mMainPhotoActivity != null)
				mMainPhotoActivity.createViewModeDialog();
			return true;
		case R.id.refresh:
			DebugLog.log("AlbumListFragment - refresh! selected");
			refresh();
			return true;
		case R.id.search:
			DebugLog.log("AlbumListFragment - search! selected");
			if(mMainPhotoActivity != null)
				mMainPhotoActivity.doAction(4);
			return true;
		case R.id.add_album:
			DebugLog.log("AlbumListFragment - add_album! selected");
			if(mMainPhotoActivity != null)
				mMainPhotoActivity.addNewAlbum();
			// Marks the list stale so the next onViewCreated fetches it again with the new album.
			needToRefresh = true;
			return true;
		case R.id.multiple_select:
			DebugLog.log("AlbumListFragment - multiple_select! selected");
			// Face albums never enter selection mode; the action mode is also given to
			// MainPhotosActivity hosts.
			if (mActionMode == null && !mIsFaceAlbum) {
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
				if(getActivity() instanceof MainPhotosActivity){
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
				}
			}
			
			return true;
		case R.id.upload:
			DebugLog.log("AlbumListFragment - upload! selected");
			if(mMainPhotoActivity != null)
				mMainPhotoActivity.doAction(3);
			return true;
		default:
			DebugLog.log("AlbumListFragment - nothing selected");
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host hears that data is starting before the grid is set up, whether the list is then
		// fetched or reused.
		mCallbacks.onDataStart();

		imageLoader = ImageLoader.getInstance(); // Get singleton instance

		mGridView = (GridView) view.findViewById(R.id.asset_grid);
		mGridView.setOnScrollListener(new GridViewOnScrollEvent());

		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		// Title priority: global action mode 1 first, then face, then smart, then plain albums.
		if (Constants.IN_ACTION_MODE == 1){
			createFileSelectDlg(false, "", true);
			getActivity().getActionBar().setTitle(getString(R.string.label04));
		} else {
			if( mIsFaceAlbum ){
				createFileSelectDlg(false, getString(R.string.menu_face_recongition), true);
				getActivity().getActionBar().setTitle(getString(R.string.menu_face_recongition));
			} else if( mIsSmartAlbum ){
				createFileSelectDlg(false, getString(R.string.menu_smart_album), true);
				getActivity().getActionBar().setTitle(getString(R.string.menu_smart_album));
			} else {
				createFileSelectDlg(false, getString(R.string.menu_album), true);
				getActivity().getActionBar().setTitle(getString(R.string.menu_album));
			}
		}
		hasTimelineMode = false;
		// Fetches when nothing has been loaded yet or an album was added; otherwise it redraws the
		// cached listAlbum through handlerAlbum without calling the server.
		if (ListAllAlbum == null || needToRefresh) {
			needToRefresh = false;
			mProcessThread = new Thread(new LoadFile(true));
			mProcessThread.start();
		} else {
			handlerAlbum.sendEmptyMessage(0);
		}

		setHasOptionsMenu(true);
	}

	/**
	 * Admins may delete any album; other users only albums whose owner equals their user ID. For
	 * example, user "u1" can select an album owned by "u1" but not one owned by "u2".
	 */
	private boolean checkDeletable(PhotoAlbumEntry album) {
		boolean canDelete = false;

		if (isAdmin) {
			canDelete = true;
		} else if (userId.equals(album.getmOwner())) {
			canDelete = true;
		}

		return canDelete;
	}

	/**
	 * Creates a new adapter from a copy of listAlbum, sizes its columns from the current root
	 * width, and writes the album count label. For example, albumCount 12 shows "12 " followed by
	 * the str_albums_display text; 0 shows an empty label.
	 */
	private void showAllAlbums() {
		mGridAlbumAdapter = new AlbumAdapter(mActivity, listAlbum, session);
		mFragmentWidth = mRootView.getWidth();
		gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
		mGridAlbumAdapter.setGridSize(gridSize);
		mGridAlbumAdapter.setActionModeHandler(mChangeActionModeHandler);
		mGridView.setAdapter(mGridAlbumAdapter);
		mGridView.setOnItemClickListener(new ContentOnItemClickListener());
		mGridView.setOnItemLongClickListener(new ContentOnItemLongClickListener());
		mGridView.setNumColumns(Constants.GRID_NUMBER);
		String numberofAlbumsAlbum = "";
		if (albumCount < 0) {
			albumCount = 0;
		}

		if (isAdded()) {
			if (albumCount > 0 && getActivity() != null) {
				numberofAlbumsAlbum = (albumCount + " "
						+ getString(R.string.str_albums_display));
			}
			numberofFiles.setText(numberofAlbumsAlbum);
			numberofFiles.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the confirm dialog only if at least one selected entry is a real album. The
	 * create-album entry (ID "-1") does not count, so selecting only it gives the empty-delete
	 * dialog.
	 */
	public void deleteData() {
		PhotoAlbumEntry bean;
		boolean isDeleteEmpty = true;
		for (int i = 0; i < listAlbum.size(); i++) {
			bean = listAlbum.get(i);
			if (bean.isSelect()) {
				if (!bean.getPhotoAlbumId().equals("-1")) {
					isDeleteEmpty = false;
					break;
				}
			}
		}

		if (isDeleteEmpty) {
			showEmptyDeleteDlg();
		} else {
			showDeleteConfirmDlg();
		}
	}

	/**
	 * Lets SelectAllThread show the permission dialog: the Handler uses the looper of the thread
	 * that created it, not the worker's.
	 */
	private Handler handlerShowDeleteDlg = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			showDeletePermissionDlg();		
		};			
	};	
	
	protected void showDeletePermissionDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.str_permission_remove_album)
				.setCancelable(false)
						.setPositiveButton(R.string.btnOK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	protected void showEmptyDeleteDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.delete_empty_message)
				.setCancelable(false)
						.setPositiveButton(R.string.btnOK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	protected void showDeleteConfirmDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.confirm_to_remove_file)
				.setCancelable(false)
				.setPositiveButton(R.string.btnOK,
						new DialogInterface.OnClickListener() {
							// Resets cancellation and replaces any running worker with a
							// DeleteFile run; handDel picks up the result.
							public void onClick(DialogInterface dialog, int id) {
								getString(R.string.dialogProcessing);

								mCommandResultController.reset();

								if (mProcessThread != null) {
									mProcessThread.interrupt();
								}
								mProcessThread = new Thread(
										new DeleteFile());
								mProcessThread.start();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancelling ends selection mode, leaves delete mode and tells the
							// host the delete is over, with nothing removed.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (mActionMode != null) {
					            	mActionMode.finish();
					            }
								isDeleteMode = false;
								mCallbacks.onDeleteComplete();
								if(mGridAlbumAdapter != null){
									mGridAlbumAdapter.notifyDataSetChanged();
								}
							}
						});

		builder.show();
	}

	/**
	 * Runs after DeleteFile finishes its loop. If cancelled it only reports data complete;
	 * otherwise it leaves delete mode and refreshes so the grid drops the deleted albums.
	 */
	private Handler handDel = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (mCommandResultController.isCancelled()) {
				if (mCallbacks != null && getActivity() != null
						&& !getActivity().isFinishing()) {
					mCallbacks.onDataComplete();
				}

			} else {
				isDeleteMode = false;
				if (mCallbacks != null && getActivity() != null
						&& !getActivity().isFinishing()) {
					mCallbacks.onDeleteComplete();
				}

				refresh();
			}
		}
	};

	/**
	 * Renders a fresh load: the grid when listAlbum has entries, otherwise the empty layout with
	 * the no-albums text (queryResult 0) or the error text. It then reports completion and
	 * re-enables the menu unless the drawer is open.
	 */
	private Handler handlerAlbum = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listAlbum.size() > 0) {
				mGridView.setVisibility(View.VISIBLE);
				
				showAllAlbums();

				if (nofileLayoutAll != null) {
					nofileLayoutAll.setVisibility(View.INVISIBLE);
				}
			} else {
				mGridView.setVisibility(View.INVISIBLE);
				if (nofileLayoutAll != null) {
					nofileLayoutAll.setVisibility(View.VISIBLE);
				}
				if (isAdded()) {
					TextView mNoSuchTypeofFileTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
					if (queryResult == 0) {
						mNoSuchTypeofFileTextView.setText(R.string.noAll);
					} else {
						mNoSuchTypeofFileTextView
								.setText(R.string.str_there_was_an_error_loading_the_current_folder);
					}
				}
				if (numberofFiles != null) {
					numberofFiles.setVisibility(View.INVISIBLE);
				}
			}
			if (mCallbacks != null && getActivity() != null
					&& !getActivity().isFinishing()) {
				mCallbacks.onDataComplete();
				mCallbacks.onNextPageComplete();
			}
			if (!CommonResource.isDrawerOpen) {
				switchOptionMenuStatus(true);
				DebugLog.log(">>>>>>>> Handler handlerAlbum >>> switchOptionMenuStatus: true");
			} else {
				switchOptionMenuStatus(false);
				DebugLog.log(">>>>>>>> Handler handlerAlbum >>> switchOptionMenuStatus: false");
				// With the drawer open the menu stays disabled, and the shared refresh and
				// menu-change flags are cleared.
				CommonResource.REFRESHING_STATUS = false;
				CommonResource.CHANGE_MENU_EVENT = false;
			}
		}
	};

	/**
	 * Applies a paging load. A failed query (queryResult not 0) takes currentPage back one, so the
	 * next paging load asks for the same page again. addList replaces the adapter's copy with the
	 * whole listAlbum.
	 */
	private Handler handlerUpdateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (queryResult != 0) {
				currentPage--;
			}

			if (mGridAlbumAdapter != null) {
				mGridAlbumAdapter.addList(listAlbum);
				mGridAlbumAdapter.notifyDataSetChanged();
			}

			if (mCallbacks != null && getActivity() != null
					&& !getActivity().isFinishing()) {
				mCallbacks.onNextPageComplete();
			}
			if (!CommonResource.isDrawerOpen) {
				switchOptionMenuStatus(true);
				DebugLog.log(">>>>>>>> Handler handlerAlbum >>> switchOptionMenuStatus: true");
			} else {
				switchOptionMenuStatus(false);
				DebugLog.log(">>>>>>>> Handler handlerAlbum >>> switchOptionMenuStatus: false");
				CommonResource.REFRESHING_STATUS = false;
				CommonResource.CHANGE_MENU_EVENT = false;
			}
		}

	};

	@Override
	public void onDetach() {
		super.onDetach();
		// The adapter is dropped so a later showAllAlbums builds a new one for the new activity.
		mGridAlbumAdapter = null;
		// Set back to dummy callbacks
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Worker that fetches one page of albums. newData true empties listAlbum and restarts at page
	 * 1; false appends the next page. On success it posts to handlerAlbum (fresh) or
	 * handlerUpdateUI (paging).
	 */
	private class LoadFile implements Runnable {

		public boolean newData = true;

		public LoadFile(boolean getNewList) {
			newData = getNewList;
		}

		@Override
		public void run() {
			// The session is fetched on every run, and the admin flag and user ID are refreshed
			// from it so deletability follows the current login.
			session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController);
			if (mPhotoStationAPI == null) {
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
			}

			isAdmin = session.isAdmin();
			userId = session.getServerUserID();

			if (ListAllAlbum == null) {
				ListAllAlbum = new PhotoAlbumData();
			} else {
				ListAllAlbum.clear();
			}

			// Page arithmetic: a fresh load resets to 0 and increments to 1; a paging load after
			// page 1 gets 2 and triggers onNextPageStart. A negative page is raised to 0 first.
			if (newData) {
				currentPage = 0;
			}
			if (currentPage < 0) {
				currentPage = 0;
			}

			currentPage++;

			if (!newData && currentPage >= 2 && mCallbacks != null
					&& getActivity() != null && !getActivity().isFinishing()) {
				mCallbacks.onNextPageStart();
			}

			sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
			sortOrder = Constants.SYSTEMSETTING_INFO.getSortOrder();

			cancelController.setObject(mCommandResultController);

			// Only the search call receives the page and sort settings; the full-list call gets
			// neither.
			if (keyWord.isEmpty()) {
					queryResult = mPhotoStationAPI.getAlbumListXML(ListAllAlbum, "0", mIsSmartAlbum, mIsFaceAlbum, cancelController);
			} else {
				queryResult = mPhotoStationAPI.searchAlbum(ListAllAlbum, "album", sortItem, sortOrder, currentPage, keyWord, mIsSmartAlbum, "0",cancelController);
			}

			// A cancelled query takes back the page increment and reports completion without
			// touching listAlbum or the grid.
			if (mCommandResultController.isCancelled()) {
				currentPage--;
				if (mCallbacks != null && getActivity() != null
						&& !getActivity().isFinishing()) { 
					mCallbacks.onDataComplete();
					mCallbacks.onNextPageComplete();
				}
				return;
			} else {
				if (newData) {
					synchronized (listAlbum) {
						listAlbum.clear();
					}
					albumCount = 0;
				}

				// albumCount is taken only from page 1's size, so later pages leave the count
				// label unchanged.
				if (ListAllAlbum.getAlbumList().size() > 0) {
					synchronized (listAlbum) {
						listAlbum.addAll(ListAllAlbum.getAlbumList());
					}
					if (currentPage == 1) {
						albumCount = ListAllAlbum.getAlbumList().size();
					}
				}

				needRefresh = true;
				if (newData) {
					handlerAlbum.sendEmptyMessage(0);
				} else {
					handlerUpdateUI.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * Worker that removes each selected real album (ID not "-1") one server call at a time. It
	 * checks cancellation before and after each entry and stops early when cancelled; it posts to
	 * handDel only after the whole list has been walked.
	 */
	private class DeleteFile implements Runnable {

		@Override
		public void run() {
			if (mPhotoStationAPI == null) {
				mPhotoStationAPI = new PhotoStationAPI(getActivity(),mCurrentServer);
			}

			PhotoListData deleteData = new PhotoListData();
			DebugLog.log("DeleteFile listAlbum size: " + listAlbum.size());
			needRefresh = false;
			mCallbacks.onDataStart();

			for (int i = 0; i < listAlbum.size(); i++) {
				if (mCommandResultController.isCancelled()) {
					Callbacks callbacks = mCallbacks;
					if (callbacks != null) {
						callbacks.onDataComplete();
					}
					return;
				}
				PhotoAlbumEntry bean = listAlbum.get(i);
				if (bean.isSelect()) {

					if (!bean.getPhotoAlbumId().equals("-1")) {
						needRefresh = true;
						String albumID = bean.getPhotoAlbumId();
						DebugLog.log("delete File: "+bean.getAlbumTitle()+", ID: "+albumID);
						// The controller is reset before each call, so each removal's cancel state
						// is judged on its own.
						mCommandResultController.reset();
						cancelController.setObject(mCommandResultController);
						mPhotoStationAPI.removeAlbum(deleteData, albumID, "0", cancelController);
					}
				}
				if (mCommandResultController.isCancelled()) {
					Callbacks callbacks = mCallbacks;
					if (callbacks != null) {
						callbacks.onDataComplete();
					}
					return;
				}
			}
			handDel.sendEmptyMessage(0);
		}

	}
	
	/**
	 * Worker that sets or clears every entry's select flag. Selecting also unselects albums the
	 * user may not delete and queues the permission dialog. Example: 5 albums with 2 owned by
	 * others leaves 3 selected and SELECT_ALL; if all 5 are owned by others, the mode goes back to
	 * NOT_SELECT_ALL.
	 */
	private class SelectAllThread extends Thread {
		private boolean selecteAll = true;
		private boolean isStop = false;

		public SelectAllThread(boolean selecteAll) {
			this.selecteAll = selecteAll;
		}

		@Override
		public void interrupt() {
			isStop = true;
			super.interrupt();
		}

		@Override
		public void run() {
			PhotoAlbumEntry bean;
			if (selecteAll) {
				selectAllMode = SelectAllMode.SELECT_ALL;
				boolean hasNoPermission = false;
				int selectCount = 0;
				if (mGridAlbumAdapter != null) {
					mGridAlbumAdapter.selectAllView(true);
				}
				synchronized (listAlbum) {
					for (int i = 0; i < listAlbum.size(); i++) {
						bean = listAlbum.get(i);
						bean.setSelect(true);
					}
				}

				synchronized (listAlbum) {
					for (int i = 0; i < listAlbum.size(); i++) {
						bean = listAlbum.get(i);
						// Entries were all set to selected above, so toggling the adapter
						// selection for a non-deletable entry brings the adapter back in line with
						// its cleared flag.
						if (!checkDeletable(bean)) {
							bean.setSelect(false);
							if (mGridAlbumAdapter != null) {
								mGridAlbumAdapter.toggleSelectionNoUpdate(i);
							}
							hasNoPermission = true;
							selectCount++;
						}
					}
				}
				
				if (hasNoPermission) {
					handlerShowDeleteDlg.sendEmptyMessage(0);
				}
				if (selectCount == listAlbum.size()) {
					selectAllMode = SelectAllMode.NOT_SELECT_ALL;
				}
			} else {
				selectAllMode = SelectAllMode.NOT_SELECT_ALL;
				if (mGridAlbumAdapter != null) {
					mGridAlbumAdapter.selectAllView(false);
				}
				synchronized (listAlbum) {
					for (int i = 0; i < listAlbum.size(); i++) {
						bean = listAlbum.get(i);
						bean.setSelect(false);
					}
				}
			}
		}
		
	}
	
	/**
	 * 0 = browsing, where tapping opens an album; 1 = selecting, where tapping toggles a checkbox.
	 * Set by the action-mode callbacks and read by the adapter and click listener.
	 */
	protected int mModeAction;

	/**
	 * Grid adapter that draws from its own copy of the album list, so changes to listAlbum appear
	 * only after addList or a new adapter from showAllAlbums.
	 */
	private class AlbumAdapter extends ItemGridAdapter{
		private ArrayList<PhotoAlbumEntry> subList = null;

		private int lineNum = -1;

		public AlbumAdapter(Context context, ArrayList<PhotoAlbumEntry> aList,
				Session session) {
			subList = new ArrayList<PhotoAlbumEntry>();
			subList.addAll(aList);
		}
		/**
		 * Clears the copy and then adds each element reference from alist in order.
		 */
		public void addList(ArrayList<PhotoAlbumEntry> alist) {
			
			this.subList.clear();
			for (int i = 0; i<alist.size(); i++){
				PhotoAlbumEntry album = new PhotoAlbumEntry();
				album = (PhotoAlbumEntry) alist.get(i);
				subList.add(album);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;

				if (subList == null
						|| (subList != null && subList.size() <= position)) {
					return null;
				}

				PhotoAlbumEntry bean = subList.get(position);
				ViewHolder vh;
				if (v == null) {
					v = View.inflate(getActivity(), R.layout.albums_sub, null);
					vh = new ViewHolder();
					vh.imgPhoto = (ImageView) v
							.findViewById(R.id.imgPhoto);
					vh.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));
					vh.imgMark = (ImageView) v.findViewById(R.id.imgMark);
					vh.txtTitle = (TextView) v
							.findViewById(R.id.txtTitle);
					vh.txtNum = (TextView) v
							.findViewById(R.id.txtNum);
					vh.imgCheck = (ImageView) v
							.findViewById(R.id.item_checkbox);
					vh.imgBkMark = (ImageView) v.findViewById(R.id.img_bkmark);
					vh.imgBkMark.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));
					v.setTag(vh);
				} else {
					vh = (ViewHolder) v.getTag();					
					vh.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));
					vh.imgBkMark.setLayoutParams(new LinearLayout.LayoutParams(mGridSize,mGridSize));
				}


				if (bean != null) {

					String albumTitle = "";

					// Same title rule as the click listener: the album's name when nameId is
					// non-empty, otherwise its title.
					if (bean.getNameId().isEmpty()) {
						albumTitle = bean.getAlbumTitle();
					} else {
						albumTitle = bean.getName();
					}
					vh.txtTitle.setText(albumTitle);

					String numberofPhotos = "";
					String numberofVideos = "";

					numberofPhotos = bean.getPhotoCount();
					numberofVideos = bean.getVideoCount();

					// Builds the count line, using the str_photos and str_videos texts for the
					// words. Example: photos "12" and videos "3" give "12 photos , 3 videos";
					// photos "0" and videos "3" give "3 videos"; videos "0", or a TAS device,
					// gives the photo text alone.
					if (isAdded()) {
						if (numberofPhotos.isEmpty() || numberofPhotos.equals("0")) {
							numberofPhotos = "";
						} else {
							numberofPhotos = (numberofPhotos + " "
									+ getString(R.string.str_photos));
						}

						if (numberofVideos.isEmpty() || numberofVideos.equals("0")
								|| BoxServerHelper.isTASDevice() || getActivity()==null) {
							numberofVideos = numberofPhotos;
						} else {
							if (numberofPhotos.isEmpty()) {
								numberofVideos = (numberofVideos + " " + getString(R.string.str_videos));
							} else {
								numberofVideos = (numberofPhotos + " , "
										+ numberofVideos + " " + getString(R.string.str_videos));
							}
						}
						vh.txtNum.setText(numberofVideos);
					}

					// Real albums without a cover get the default icon; otherwise the cover
					// thumbnail loads, falling back to the same icon. The create-album entry hides
					// its checkbox.
					if (!bean.getPhotoAlbumId().equals("-1")) {
						if (bean.getAlbumCover().equals("")) {
							vh.imgPhoto
									.setImageResource(R.drawable.ic_album_grid);
						} else {
							imageLoaderSet(
									bean.getAlbumCover(),
									vh.imgPhoto,
									null,
									R.drawable.ic_album_grid,
									bean.getCoverType(),
									false,
									bean.getAlbumTitle(),
									bean.getDateModified());
						}
					}
					
					else {
							vh.imgCheck.setVisibility(View.INVISIBLE);
					}

					if (Utils.isStringEmpty(bean.getPhotoAlbumId())) {
						if (bean.getName().equals("")) {
							vh.imgMark.setVisibility(View.INVISIBLE);
							vh.imgBkMark.setVisibility(View.INVISIBLE);
							vh.imgPhoto.setImageResource(R.drawable.ic_album_grid);
						} else {
							vh.imgMark.setVisibility(View.INVISIBLE);
							vh.imgMark.bringToFront();

						}
					} else if (bean.getPhotoAlbumId().equals("-1")) {
						vh.imgBkMark.setVisibility(View.INVISIBLE);
						vh.imgMark
								.setImageResource(R.drawable.add_album);
						vh.imgMark.bringToFront();

					} else {
							vh.imgMark.setVisibility(View.INVISIBLE);
							vh.imgMark.bringToFront();
					}

					// In selection mode the create-album tile is hidden, made unclickable and
					// returned early. Real tiles show their checkbox state; in browsing mode the
					// flag is cleared, so redraws after leaving selection mode drop old
					// selections.
					if (bean.getPhotoAlbumId().equals("-1")) {
						if (mModeAction == 1) {
							vh.imgPhoto.setVisibility(View.INVISIBLE);
							vh.imgCheck.setVisibility(View.INVISIBLE);
							vh.txtTitle.setVisibility(View.INVISIBLE);
							vh.imgMark.setVisibility(View.INVISIBLE);
							vh.imgBkMark.setVisibility(View.GONE);
							v.setClickable(false);
							return v;
						}
					} else {
						if (mModeAction == 1) {
							if( bean.isSelect() ){
								vh.imgCheck.setImageResource(R.drawable.checkbox_delete_o);
							} else {
								vh.imgCheck.setImageResource(R.drawable.checkbox_delete);
							}
							
							vh.imgCheck.setVisibility(View.VISIBLE);						
							vh.imgCheck.bringToFront();
						} else {
							vh.imgCheck.setVisibility(View.INVISIBLE);
							bean.setSelect(false);
						}
					}

					// Final layering: the create-album tile shows the add mark and its label, and
					// real albums show photo, title and the background mark on top.
					if (bean.getPhotoAlbumId().equals("-1")) {
						vh.imgBkMark.setVisibility(View.INVISIBLE);
						vh.imgMark
								.setImageResource(R.drawable.add_album);
						vh.imgMark.setVisibility(View.VISIBLE);
						vh.imgMark.bringToFront();
						vh.txtTitle.setText(R.string.str_create_new_album);
						vh.txtTitle.setVisibility(View.VISIBLE);
						vh.txtTitle.bringToFront();
					} else {
						vh.imgPhoto.setVisibility(View.VISIBLE);
						vh.txtTitle.setVisibility(View.VISIBLE);
						vh.imgBkMark.setVisibility(View.VISIBLE);
						vh.imgBkMark.bringToFront();

					}
				}

			return v;
		}

		/*
		 * Start Code Block for Override Method
		 */

		@Override
		public int getCount() {
			return (subList == null) ? 0 : subList.size();
		}

		@Override
		public Object getItem(int position) {
			if (subList == null
					|| (subList != null && subList.size() <= position)) {
				return null;
			} else {
				return subList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// Every position reports ID 0.
			return 0;
		}

		/*
		 * End Code Block for Override Method
		 */
	}

	/**
	 * Holds each tile's child views in the view's tag, so recycled tiles skip findViewById.
	 */
	static class ViewHolder {
		ImageView imgPhoto = null;
		ImageView imgMark = null;
		TextView txtTitle = null;
		TextView txtNum = null;
		ImageView imgCheck = null;
		ImageView imgBkMark = null;
	}

	class ContentOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// position indexes listAlbum directly, which matches the grid as long as the adapter
			// was built from the current list.
			PhotoAlbumEntry bean = listAlbum.get(position);
       		ImageView imgCheck = (ImageView) view.findViewById(R.id.item_checkbox);
       		// The title is pushed onto the global stack on every tap, in both browsing and
       		// selecting mode.
       		Constants.STACK.push(bean.getAlbumTitle());
       		// Browsing mode opens the album through the host, with an empty protection status
       		// passed as 0.
       		if(mModeAction == 0)
       			mCallbacks.onAlbumSelected(listAlbum.get(position).getPhotoAlbumId(), listAlbum.get(position).getNameId().equals("") ? listAlbum.get(position).getAlbumTitle() : listAlbum.get(position).getName(), listAlbum.get(position).getNameId(),
       									Integer.parseInt(listAlbum.get(position).getProtectionStatus().equals("") ? "0" : listAlbum.get(position).getProtectionStatus()), listAlbum.get(position).getmOwner());
       		else{
       			// In selecting mode only deletable albums toggle; any other album is forced
       			// unselected and the permission dialog appears.
       			if(checkDeletable(bean)){
	       			bean.setSelect(!bean.isSelect());
		       		if( bean.isSelect() ){
		       			imgCheck.setImageResource(R.drawable.checkbox_delete_o);
					} else {
			         	imgCheck.setImageResource(R.drawable.checkbox_delete);
			        }
					if(mGridAlbumAdapter != null){
						mGridAlbumAdapter.toggleSelection(position);
					}		

					
       			} else {
					bean.setSelect(false);
					showDeletePermissionDlg();
				}
				
       		}

		}
	}

	class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A long press starts selection mode under the same rules as the multi-select menu
			// item, and returns false to report the press as not consumed.
			if (mActionMode == null && !mIsFaceAlbum) {
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
				if(getActivity() instanceof MainPhotosActivity){
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
				}
			}
			return false;
		}
	}

	class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;

		public GridViewOnScrollEvent() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Recorded on every scroll so resetGridSize can restore this position.
			firstImageIdx = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				imageLoader.resume();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				imageLoader.resume();
				break;
			// Thumbnail loading pauses only during a fling and resumes once the grid is idle or
			// being dragged.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				imageLoader.pause();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Loads an album cover into img, and only when the session has a non-empty server host. Large
	 * or xlarge screens, or the high-quality flag, pick LARGE thumbnails; otherwise SMALL. The
	 * cache key is built from name, ID, cover type and modified time. coverType "photo" selects
	 * the photo display options, any other value the video options.
	 */
	private void imageLoaderSet(String fileId, ImageView img, ProgressBar prog,
			int failImgID, String coverType, boolean isAllPhoto,
			String fileName, String modifyTime) {
		if (!session.getServerHost().isEmpty()) {
			String imageUrl = "";
			String  imageloader_FileID = "";
			PhotoUrlGenerater mUrlGen = PhotoUrlGenerater.getInstance();

			if ((Constants.SCREEN_SIZE.equals("large")
					|| Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE)) {

				imageUrl = mUrlGen.getThumbnailUrl(fileId, coverType, PhotoUrlGenerater.ThumbQuality.LARGE);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileName, fileId, coverType, modifyTime, PhotoUrlGenerater.ThumbQuality.LARGE, PhotoUrlGenerater.ImageType.THUMBNAIL);
			} else {
				imageUrl = mUrlGen.getThumbnailUrl(fileId, coverType, PhotoUrlGenerater.ThumbQuality.SMALL);
				imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileName, fileId, coverType, modifyTime, PhotoUrlGenerater.ThumbQuality.SMALL, PhotoUrlGenerater.ImageType.THUMBNAIL);
			}
			DisplayImageOptions mOptions;
			mOptions = "photo".equals(coverType) ? QphotoDefaultImageOptions.optionsPhoto : QphotoDefaultImageOptions.optionsVideo;

			imageLoader.displayImage(imageUrl, imageloader_FileID, img, mOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (prog != null) {
							prog.setVisibility(View.INVISIBLE);
						}
						img.setImageResource(failImgID);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (prog != null) {
							prog.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		}
	}


}
