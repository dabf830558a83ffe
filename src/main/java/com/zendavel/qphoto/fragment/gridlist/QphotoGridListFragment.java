/*
 * Shows one server page of photos, videos and albums, or trash items, in a grid or list, and runs
 * the selection, delete, recover, clean and share actions on it. refreshContents starts a LoadFile
 * worker, which gets a session, fetches one page through PhotoStationAPI into ListAllData and
 * appends it to allList. handlerOnNasXmlDataFinished then calls showContents on the fragment's
 * looper, and showContents rebuilds mGridListView from scratch. The rebuilt list has an optional
 * group of pending instant-upload tasks from mFakeGraphList, then an album group and a media
 * group. Selection changes go through onItemSelect or SelectAllThread into
 * mChangeActionModeHandler and MixSelectedTypeHelper, which keep the count and choose the
 * action-mode menu. Before each action, onActionItemClicked rebuilds mSelectedList from the
 * isSelect flags in allList. The delete, recover and clean Runnables then work through that list,
 * and each one ends by posting to a handler that reloads the page.
 */
package com.zendavel.qphoto.fragment.gridlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.FakeGraphDisplay;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.AlbumFragmentCallback;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.QphotoSwtichFileTypePageFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.zendavel.qphoto.photo.SelectSharedPhotosActivity;
import com.zendavel.qphoto.search.QphotoSearchResultParent;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.BaseTransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;
import com.zendavel.qphoto.uicomponent.QphotoAlbumView;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DialogResultCallback;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TagChangeDialogItem;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.AsyncAcquireSessionTask;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The fragment is its own listener for every callback of the grid view, the sort dialog, the
 * pull-to-refresh layout and the tag, colour and rating dialogs. Each callback below therefore
 * runs on whatever thread the grid or dialog calls it from.
 */
public class QphotoGridListFragment extends QphotoSwtichFileTypePageFragment implements QphotoListSortFunctionWrapper.OnSortItemListener, QBU_RecycleView.OnImageLoadingListener, QBU_RecycleView.OnItemLongClickListener,
		QBU_RecycleView.OnItemClickListener, QBU_RecycleView.OnItemSelectListener,
		QBU_RecycleView.OnItemInfoClickListener, QBU_RecycleView.OnDataEndReachedListener, SwipeRefreshLayout.OnRefreshListener, DialogResultCallback
{

	/**
	 * Argument key that newInstance writes and initUI reads back. The value is passed to
	 * changeDisplayMode, which acts only on 0 and 1.
	 */
	public static final String DEFAULT_DISPLAY_MODE = "default_display_mode";
	private QBU_HeaderGridListViewV2 mGridListView;
	/**
	 * Display mode applied to mGridListView by changeDisplayMode. onAttach sets it to 1 for menu
	 * type 11, and initUI later overwrites it from the arguments when they exist.
	 */
	private int displayMode = 0;

	/**
	 * Most recently started worker thread: loader, delete, recover or clean. refreshContents
	 * interrupts it before starting a new loader. The transfer listener checks isAlive on it to
	 * decide between a plain notify and a full rebuild.
	 */
	private Thread mProcessThread = null;
	private TextView numberofFiles = null;

	protected RelativeLayout nofileLayoutAll = null;
	private TextView noSuchTypeofFileTextView = null;
	/**
	 * One display config per kind of row, passed to addItem in showContents. mInstantConfig is for
	 * pending upload tiles, mConfig for photos and videos, and mALbumConfig for albums.
	 */
	private QBU_DisplayConfig mInstantConfig = new QBU_DisplayConfig(false,false);
	private QBU_DisplayConfig mConfig = new QBU_DisplayConfig(true,true);
	private QBU_DisplayConfig mALbumConfig = new QBU_DisplayConfig(false,true);
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	/**
	 * Set when the user starts an upload or add-photo flow from the options menu. onResume reads
	 * it once to reload the list and then clears it.
	 */
	private boolean hasUploadeFile = false;
	/**
	 * Only one SelectAllThread runs at a time. selectAll interrupts and joins the previous one
	 * before it starts another.
	 */
	private SelectAllThread selectAllThread = null;
	/**
	 * Set by deletePrepare and cleared by every cancel button of the confirm dialogs and by
	 * handDel after a delete finishes.
	 */
	private boolean isDeleteMode = false;
	private ChromeCastManager mCastManager = null;
	private MenuItem mediaRouteMenuItem = null;
	private ViewPageFragmentCallback mCallbacks = null;
	private AlbumFragmentCallback mAlbumCallbacks = null;
	/**
	 * Instant-upload tasks shown as a header group above the server content. onResume and the
	 * transfer listener refresh it from the upload service. onPause resets it, and a fresh load
	 * calls userRefresh on it.
	 */
	FakeGraphDisplay mFakeGraphList = null;
	/**
	 * Tracks how many albums and how many media items are selected, so the action-mode menu can
	 * match the mix.
	 */
	private MixSelectedTypeHelper selectHelper = new MixSelectedTypeHelper();
	/**
	 * At most one share-link expansion runs at a time. share_link force-cancels any earlier task
	 * before it starts a new one, and deInitUI cancels it too.
	 */
	private AsyncShareLinkTask mShareLinkTask = null;
	/**
	 * View-type ids returned by registerViewModeLayoutMapping in initUI. Each id pairs a grid
	 * layout with a list layout, and showContents passes them to addHeaderGroup.
	 */
	private int itemViewType = 0;
	private int albumViewType = 0;
	private int headerViewType = 0;
	/**
	 * Creates the fragment with its arguments set: the display mode under DEFAULT_DISPLAY_MODE and
	 * the page entry under the "page_content" key.
	 */
	public static QphotoGridListFragment newInstance(PSPageWrapperEntry page, int displayMode)
	{
		QphotoGridListFragment tmpFragment = new QphotoGridListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(DEFAULT_DISPLAY_MODE, displayMode);
		bundle.putParcelable("page_content", page);
		tmpFragment.setArguments(bundle);
		return tmpFragment;
	}

	@Override
	public boolean processBackPressed()
	{
		return super.processBackPressed();
	}

	/**
	 * Sets up controllers, views and sort state, then either loads the first page or redraws data
	 * already held. It returns false at once if the base init fails, and nothing below runs in
	 * that case.
	 */
	@Override
	protected boolean init(ViewGroup rootView)
	{
		if(!super.init(rootView))
		{
			return false;
		}
		// The controller is reused across re-inits. reset clears any earlier cancel request, so
		// the first load below is not skipped by LoadFile's cancel check.
		if(mCommandResultController == null)
		{
			mCommandResultController = new QBW_CommandResultController();
		}else
		{
			mCommandResultController.reset();
		}
		if(CommonResource.isChromeCastEnable)
		{
			mCastManager = QphotoApplication.getCastManager(getActivity());
		}
		// mFakeGraphList must exist before refreshContents or showContents run further down,
		// because showContents reads its display list.
		mFakeGraphList = new FakeGraphDisplay(getCurrentPageInfo());
		initUI(rootView);
		setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());
		setFileTypeListener(new OnFileTypeListener()
		{
			@Override
			public void invokeFileTypeSelect(int type)
			{
				ShowFileType(type);
			}

		});
		// Copies the persisted sort column and order into the page before the first load, so
		// LoadFile's request uses them.
		if (mPageInfo != null)
		{
			int currentIndex = QphotoListSortFunctionWrapper.getPreferenceSortByIndex(getActivity());
			int orderIndex = QphotoListSortFunctionWrapper.getPreferenceSortOrder(getActivity());
			mPageInfo.setSortItem(QphotoListSortFunctionWrapper.getSortByStringByIndex(currentIndex));
			mPageInfo.setSortOrder(QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(orderIndex));
		}

		// ListAllData is created by the first LoadFile run. If it already exists, the lists held
		// by the fragment are redrawn without a new server request.
		if (ListAllData == null)
		{
			refreshContents(0);
		} else
		{
			showContents();
		}
		return true;
	}

	/**
	 * Picks the file type for this page before the view is built, then binds the two activity
	 * callback interfaces.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Set file type (trash list also switches to list display mode)
		int displayMode = SystemConfig.DISPLAY_FILETYPE;
		// Menu type 6 forces file type 0. Menu type 11 forces file type 2 and sets the field
		// displayMode to 1, and menu type 8 forces file type 2. The local displayMode shadows the
		// field, so only this.displayMode reaches the view.
		if (mPageInfo != null && mPageInfo.getMenuType() == 6)
		{
			displayMode = 0;
		}

		if (mPageInfo != null)
		{
			if (mPageInfo.getMenuType() == 11)
			{
				this.displayMode = 1;
				displayMode = 2;
			} else if(mPageInfo.getMenuType() == 8)
			{
				displayMode = 2;
			}
			mPageInfo.setFileType(displayMode);
		}

		// The activity must implement both ViewPageFragmentCallback and AlbumFragmentCallback. If
		// either is missing, attach fails with IllegalStateException.
		if (!(activity instanceof ViewPageFragmentCallback))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (ViewPageFragmentCallback) activity;
		if (!(activity instanceof AlbumFragmentCallback))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mAlbumCallbacks = (AlbumFragmentCallback) activity;
	}
	/**
	 * After detach mCallbacks is null. refreshContents and handlerOnNasXmlDataFinished test it
	 * before use.
	 */
	public void onDetach()
	{
		super.onDetach();
		mCallbacks = null;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		//Handler for refreshing when returning to this fragment from another Activity
		if(mPageInfo != null && mPageInfo.getAlbumContent() != null)
		{
			// Reloads once only if an upload was started from this page. Album types 3 and 4 are
			// skipped. The flag is cleared below in every case, so the next resume does not reload
			// again.
			if((mPageInfo.getAlbumContent().getAlbumType() != 3 && mPageInfo.getAlbumContent().getAlbumType() != 4) && hasUploadeFile)
			{
				refreshContents(0);
			}
		}
		hasUploadeFile = false;

		// Joins the current upload tasks into mFakeGraphList and registers mTransferStateListener.
		// onPause removes the same listener.
		QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener()
		{
			@Override
			public void OnServiceAvailable(TransferServiceV2 service)
			{
				// The display-list size is compared before and after the update. showContents,
				// which rebuilds the whole grid, runs only when the number of pending tiles
				// changed.
				int oldDisplayListSize = mFakeGraphList.getDisplayList().size();

				UploadTaskManager.UploadTaskList currentInstantList = service.doWith(TransferServiceV2.Upload).getTaskList();
				getInstantList(currentInstantList.instantUploadUncompleted, currentInstantList.complete);
				if(oldDisplayListSize != mFakeGraphList.getDisplayList().size())
				{
					showContents();
				}

				service.doWith(TransferServiceV2.Upload).addTransStateListener(mTransferStateListener);
			}

		});

	}

	/**
	 * Unregisters the transfer listener and resets mFakeGraphList, so the next onResume rebuilds
	 * the pending tiles from the service's current lists.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener()
		{
			@Override
			public void OnServiceAvailable(TransferServiceV2 service)
			{
				service.doWith(TransferServiceV2.Upload).removeTransferStateListener(mTransferStateListener);
			}

		});

		// After this reset the display list is empty until onResume reads the service again.
		mFakeGraphList.reset();
	}


	/**
	 * Passes the service's uncompleted instant uploads and its completed tasks to mFakeGraphList,
	 * which recomputes the tiles it displays.
	 */
	private void getInstantList(ArrayList<TransferTask> uncompletedList, ArrayList<TransferTask> completeList)
	{
		mFakeGraphList.updateCurrentRunningTask(uncompletedList, completeList);
		mFakeGraphList.getDisplayList();
	}

	/**
	 * Called by the upload manager whenever its task lists change. The task list is cast to
	 * UploadTaskManager.UploadTaskList, which holds because it is registered only through
	 * doWith(TransferServiceV2.Upload). mFakeGraphList is updated on the calling thread and the
	 * view work is posted to the activity's main looper, so getActivity() must be non-null when it
	 * fires.
	 */
	private TransferStateListener mTransferStateListener = new BaseTransferStateListener()
	{
		@Override
		public void onTaskStructChange(int taskType, final TaskManager.TaskList taskList)
		{

			// The size is captured before the update and compared inside the posted Runnable,
			// after the update has been applied.
			final int oldDisplayListSize = mFakeGraphList.getDisplayList().size();
			UploadTaskManager.UploadTaskList currentInstantList = (UploadTaskManager.UploadTaskList) taskList;
			getInstantList(currentInstantList.instantUploadUncompleted, currentInstantList.complete);
			Log.i("HKTEST 0430","onTaskStructChange :"+currentInstantList.instantUploadUncompleted.size());
			new Handler(getActivity().getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					// Shows the completed-upload bar only while the finished count is above zero,
					// and keeps its number current.
					if(mInstantUploadCompleteRefreshHolder != null)
					{
						mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
						mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount()>0);
					}

					// When the tile count changed while a worker thread is alive, the worker's own
					// completion path ends in showContents or a reload. Only a notify is done here
					// in that case; otherwise the grid is rebuilt.
					if(oldDisplayListSize != mFakeGraphList.getDisplayList().size())
					{
						if(mProcessThread != null && mProcessThread.isAlive())
						{
							mGridListView.notifyDataSetChanged();
						}else
						{
							showContents();
						}

					}else
					{
						mGridListView.notifyDataSetChanged();
					}

				}
			});

		}
	};

    @Override
    protected void initUI(final ViewGroup rootView)
    {
		// Set display type (by main activity)
		if (getArguments() != null)
		{
			try
			{
				// If reading the argument throws, mPageInfo is set to null, and the menu-type read
				// below then depends on that null.
				displayMode = getArguments().getInt(DEFAULT_DISPLAY_MODE);
			}catch(Exception ex)
			{
				mPageInfo = null;
			}
		}
		// The swipe layout is optional in the layout. Every later use in this class goes through
		// mSwipeRefreshLayout, and the action-mode callbacks use it without a null check.
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}

		nofileLayoutAll = (RelativeLayout) rootView.findViewById(R.id.noFileLayoutAll);
		//Block Header Click Event for avoiding error
		nofileLayoutAll.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				//Nothing Todo
			}
		});
		noSuchTypeofFileTextView = (TextView) rootView.findViewById(R.id.NoSuchTypeofFileTextView);
		numberofFiles = (TextView) rootView.findViewById(R.id.photoCountInfo);
		hasTimelineMode = false;
		mGridListView = (QBU_HeaderGridListViewV2) rootView.findViewById(R.id.photoGridListView);
		// Stable ids together with avoidRedundantImageLoad let rebinding after
		// notifyDataSetChanged skip image reloads for rows that did not change.
		mGridListView.setHasStableId(true);
		mGridListView.prepare();
		mGridListView.avoidRedundantImageLoad();
		mGridListView.setOnItemSelectListener(this);
		mGridListView.setOnItemClickListener(this);
		mGridListView.setOnItemLongClickListener(this);
		mGridListView.setOnImageLoadingListener(this);
		mGridListView.setOnItemInfoClickListener(this);
		mGridListView.setOnDataEndReachedListener(this);
		mGridListView.setTitleTextEllipsizeMarqueeEnable(true);
		mGridListView.enableTouchDrag(true);

		// registerLayoutPair ties a holder class to a layout and returns a layout id. The five ids
		// are then paired per display mode below.
		int headTypeGrid = mGridListView.registerLayoutPair(QphotoGridListHeaderHolder.class, R.layout.qphoto_base_timeline_header);
		int graphTypeGrid = mGridListView.registerLayoutPair(QphotoGridHolder.class, R.layout.qphoto_base_graph_media_item);

		// The trash page (menu type 11) uses a different list-row layout. The grid tile layout is
		// the same for every page.
		int listTypeGrid = 0;
		if(mPageInfo.getMenuType() == 11)
		{
			listTypeGrid = mGridListView.registerLayoutPair(QphotoListHolder.class, R.layout.qphoto_base_list_trash_item);
		}else
		{
			listTypeGrid = mGridListView.registerLayoutPair(QphotoListHolder.class, R.layout.qphoto_base_list_item);
		}
		int albumGraph = mGridListView.registerLayoutPair(QphotoGridAlbumHolder.class, R.layout.qphoto_base_album_item);
		int albumList = mGridListView.registerLayoutPair(QphotoListAlbumHolder.class, R.layout.qphoto_base_list_album_item);

		// Each mapping pairs a grid layout with a list layout under one view type. The header uses
		// the same layout in both modes, so it looks the same in either mode.
		headerViewType = mGridListView.registerViewModeLayoutMapping(headTypeGrid,headTypeGrid);
		itemViewType = mGridListView.registerViewModeLayoutMapping(graphTypeGrid,listTypeGrid);
		albumViewType = mGridListView.registerViewModeLayoutMapping(albumGraph,albumList);

		// The display mode is applied before the column count. The count is computed from the
		// current configuration, as on a rotation.
		changeDisplayMode(displayMode);
		notifyColumnCountChanged(getResources().getConfiguration());
	}

	/**
	 * The only teardown is cancelling a running share-link expansion. Its onCancelled then ends
	 * the loading indicator.
	 */
	@Override
    protected void deInitUI()
    {
		if(mShareLinkTask != null)
		{
			mShareLinkTask.forceCancel();
		}
    }

    /**
     * deinit and deInitUI do the same work.
     */
    @Override
    protected void deinit()
    {
	    deInitUI();
    }

    /**
     * Left empty on purpose: the whole menu is rebuilt in doPrepareOptionsMenu each time it is
     * prepared.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	/**
	 * Called through the file-type listener. In this class type 0 means photos, 1 means videos and
	 * 2 means both, as LoadFile's total count and showContents' caption use them. Changing it
	 * always triggers a full reload from page 1.
	 */
	public void ShowFileType(int file_type_id)
	{
		mPageInfo.setFileType(file_type_id);
		refreshContents(0);
	}

	/**
	 * Rebuilds the action bar menu on every prepare, unless the mini player reports state 2, in
	 * which case the menu is left unchanged.
	 */
	@Override
	protected void doPrepareOptionsMenu(Menu menu)
	{
		if (getActivity() != null && mPageInfo != null && getActivity() instanceof QphotoMainPageActivity) {
			// The menu is built up in layers: an optional cast button, an optional multizone item,
			// then one page-specific menu chosen by menu type, search filter and parent album
			// type.
			if (!((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {

				// Reset and reinflate the menu
				MenuInflater inflater = getActivity().getMenuInflater();
				menu.clear();
				if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon() && mCastManager != null) {
					inflater.inflate(R.menu.chrome_cast_menu, menu);
					mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
				}
				if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
					inflater.inflate(R.menu.action_menu_multizone_item, menu);
				}
				// On a filtered trash page no page menu is inflated; the search entries are only
				// removed from what was already added. An unfiltered trash page gets
				// trash_action_menu.
				if (mPageInfo.getMenuType() == 11) {
					if (mPageInfo.hasSearchFilter()) {
						menu.removeItem(R.id.search);
						menu.removeItem(R.id.adv_search);
					} else {
						inflater.inflate(R.menu.trash_action_menu, menu);
					}
				} else {
					if (mPageInfo.hasSearchFilter()) {
						int curSelectId = Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE);
						if (curSelectId == 5) {
							inflater.inflate(R.menu.action_menu_grid_smartalbum, menu);
						} else if (curSelectId == 4) {
							inflater.inflate(R.menu.action_menu_grid_album, menu);
						} else {
							inflater.inflate(R.menu.search_menu, menu);
						}
						menu.removeItem(R.id.search);
						menu.removeItem(R.id.adv_search);
					} else {
						// Without a search filter the parent album type picks the menu: types 1, 5
						// and 6 get the smart-album menu, 2 the face menu, 3 and 4 the recently
						// menu, and any other type the album menu. No album at all gives the plain
						// grid menu.
						PSAlbumWrapperEntry parentAblum = mPageInfo.getAlbumContent();
						if (parentAblum == null) {
							inflater.inflate(R.menu.action_menu_grid, menu);
						} else {
							switch (parentAblum.getAlbumType()) {
								case 1:
								case 5:
								case 6:
									inflater.inflate(R.menu.action_menu_grid_smartalbum, menu);
									break;
								case 2:
									inflater.inflate(R.menu.action_menu_face, menu);
									break;
								case 3:
								case 4:
									inflater.inflate(R.menu.action_menu_grid_recently, menu);
									break;
								default:
									inflater.inflate(R.menu.action_menu_grid_album, menu);
									break;
							}
						}
					}
				}

				// The search item exists only in some of the inflated menus, so it is handed to
				// the base class only when present.
				MenuItem mSearchItem = menu.findItem(R.id.search);

				if (mSearchItem != null) {
					setActionMenuSearchItem(mSearchItem);
				}
				MenuItem mMapViewItem = menu.findItem(R.id.map_mode);
				if(mMapViewItem != null && QCL_BoxServerUtil.isTASDevice()){
					//TAS device don't support map view
					mMapViewItem.setVisible(false);
				}
			}
		}
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig)
	{
		super.doConfigurationChanged(newConfig);
		notifyColumnCountChanged(newConfig);
	}

	/**
	 * Recomputes the grid column count for an orientation and applies it. It returns at once if
	 * the fragment is not added, because getResources() needs an attached fragment.
	 */
	@Override
	public void notifyColumnCountChanged(Configuration newConfig)
	{
		if(!isAdded())
		{
			return;
		}
		// A null config means "use the current one", so callers without a configuration, such as
		// initUI, can pass null.
		if(null == newConfig)
		{
			newConfig = getResources().getConfiguration();
		}

		// Updates the shared SCREEN_DISPLAY_MODE constant and the grid number for landscape or
		// portrait. Any other orientation leaves both unchanged.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
			Utils.updateGridNumber(true);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
			Utils.updateGridNumber(false);
		}

		// For example, a grid number of 6 and a subtraction resource of 2 give 4 columns in
		// landscape when the slide menu stays fixed on screen. Portrait always uses the full grid
		// number.
		if(null != mGridListView)
		{
			int columnNum = Constants.GRID_NUMBER;
			if(getActivity() instanceof QBU_MainFrameWithSlideMenu)
			{
				if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && ((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode())
				{
					columnNum = columnNum - getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
				}
			}
			mGridListView.setColumnCount(columnNum);
		}
	}

	/**
	 * Handles the page's option items. It returns false when no activity or page is present and
	 * true for every item it recognises.
	 */
	@Override
	protected boolean doOptionsItemSelected(MenuItem item)
	{
		QphotoMainPageActivity mActivity = (QphotoMainPageActivity) getActivity();
		// getActivity() is cast to QphotoMainPageActivity, so this fragment's options must only be
		// used inside that activity.
		if (mActivity == null || mPageInfo == null) {
			return false;
		}
		switch (item.getItemId())
		{
			case R.id.multiple_select:
				startActionMode(new ActionBarCallBack());
				return true;
			case R.id.sort:
				QphotoListSortFunctionWrapper.showSortDialog(getActivity(), this);
				return true;
			case R.id.refresh:
				refreshContents(0);
				return true;
			case R.id.viewMode:
				Fragment currentFragment = mActivity.getVisibleFragmentFromMainContainer();
				if (currentFragment instanceof QphotoSearchResultParent) {
					((QphotoSearchResultParent) currentFragment).createViewModeDialog();
					return true;
				}
				mActivity.createViewModeDialog();
				return true;
			// Uploading needs both write access to the session and album permission; either
			// failure shows the read-only toast. On success hasUploadeFile is set, so onResume
			// reloads the page.
			case R.id.upload:
				if (!checkWritableAuthority(mSession)) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
					return true;
				} else if (checkAlbumPermission()) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
					return true;
				} else {
					hasUploadeFile = true;
					mActivity.doAction(3, mPageInfo);
				}
				return true;
			// Add-photo reads the album id from mPageInfo.getAlbumContent(), so the item must only
			// appear on album pages. The chosen photos are picked in SelectSharedPhotosActivity,
			// and the page reloads on resume.
			case R.id.addphoto:
				if (checkAlbumPermission()) {
					Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
					return true;
				} else {
					hasUploadeFile = true;
					Intent selectPhotosIntent = new Intent();
					selectPhotosIntent.putExtra("server", mServer);
					selectPhotosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Bundle bundle = new Bundle();
					bundle.putString("albumId", mPageInfo.getAlbumContent().getAlbumId());
					selectPhotosIntent.putExtras(bundle);

					selectPhotosIntent.setClass(getActivity(), SelectSharedPhotosActivity.class);
					startActivity(selectPhotosIntent);
				}
				return true;
			case R.id.adv_search:
				mActivity.doAction(4, mPageInfo);
				return true;
		}
		return false;
	}

	@Override
	public int getActionModeMenuID()
	{
		if(mPageInfo == null)
		{
			return 0;
		}
		if(11 == mPageInfo.getMenuType())
		{
			return R.menu.trash_multi_select_mode;
		}
		return R.menu.multi_select_mode;
	}

	/**
	 * Asks for the next page only while fewer items are loaded than the server reported. During a
	 * fresh load the total is -1, so a test such as 30 < -1 fails and no next page is requested
	 * until page 1 has arrived.
	 */
	@Override
	public void OnDataEndReached(int alreadyLoadedCount)
	{
		if (mPageInfo != null && alreadyLoadedCount < mPageInfo.getTotalItemNumber())
		{
			refreshContents(1);
		}
	}

	/**
	 * Loads a thumbnail for a row, depending on its tag. Pending uploads first try a locally
	 * cached thumbnail, then the local file when the task has no server file id yet, and otherwise
	 * request the server thumbnail. Media entries and albums go through DisplayThumbImage.
	 */
	@Override
	public void onImageLoadingRequest(int position, ImageView imageView, Object tag)
	{
		if(tag instanceof FakeGraphDisplay.FakeGraphWrapper)
		{
			TransferTask task = ((FakeGraphDisplay.FakeGraphWrapper)tag).task;
			QphotoDefaultImageOptions.Type displayImageMode = QphotoDefaultImageOptions.Type.PHOTO;
			boolean requestPhotoThumb = true;
			// Any MIME type that does not start with "image/" is treated as video, both for the
			// placeholder type and for the "photo" or "video" value of the thumbnail request.
			if(!task.getMineType().startsWith("image/"))
			{
				displayImageMode = QphotoDefaultImageOptions.Type.VIDEO;
				requestPhotoThumb = false;
			}
			String fileId = task.getFileId();
			int uid = task.getUid();
			String fileName = task.getName();
			String cacheName = ExtraThumbnailHelper.getLocalCacheName(uid,fileName);
			File realFile = ExtraThumbnailHelper.getThumbnailFile(getActivity(),cacheName);
			if(realFile != null)
			{
				PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(realFile.getAbsolutePath(),cacheName,imageView);
			}else
			{
				// An empty or null file id means the file is not on the server yet, so the
				// thumbnail is decoded from the task's local path.
				if(task.getFileId() == null || task.getFileId().isEmpty() )
				{
					PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(task.getLocalFilePath(),cacheName,imageView);
				}else
				{
					// mSession is assigned by LoadFile. Before the first load has acquired it,
					// server thumbnails for pending uploads are skipped and the view keeps its
					// current image.
					if(null == mSession)
					{
						return;
					}
					String mediaType = requestPhotoThumb?"photo":"video";
					String requestUrl = PSRequestConfig.formatThumbnailRequestString(mSession,fileId,mediaType,"1","display");
					PhotoDisplayUtil.getInstance().displayImage(mSession, requestUrl, cacheName, displayImageMode, imageView, null, R.drawable.ic_photo_list,null);
				}
			}
		}else if(tag instanceof QCL_MediaEntry)
		{
			QCL_MediaEntry mediaEntry = (QCL_MediaEntry) tag;
			// Album rows carry a PhotoAlbumEntry as extra data, and its own cover thumbnail is
			// shown instead of a media thumbnail.
			if(mediaEntry.getMediaType().equals("album"))
			{
				PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) mediaEntry.getExtraData();
				PhotoDisplayUtil.getInstance().DisplayThumbImage(itemAlbum, mSession, imageView, null, R.drawable.ic_photo_list);
			}else
			{
				PhotoDisplayUtil.getInstance().DisplayThumbImage((QCL_MediaEntry) tag, mSession, imageView, null, R.drawable.ic_photo_list);
			}
		}
	}

	/**
	 * Opens an album through the activity callback, or plays a photo or video. The player gets
	 * every non-album entry of allList and starts at the tapped one.
	 */
	@Override
	public void onItemClick(int position, Object tag)
	{
		DebugLog.log("onItemClick() called");
		if(tag instanceof QCL_MediaEntry)
		{
			if (mPageInfo == null)//avoid crash
			{
				return;
			}
			Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE);
			QCL_MediaEntry item = (QCL_MediaEntry) tag;
			// An empty protection status is parsed as 0; any other value must be a decimal
			// integer, or parseInt throws.
			if (((QCL_MediaEntry) tag).getMediaType().equals("album"))
			{
				PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) item.getExtraData();
				if (mAlbumCallbacks != null)
				{
					mAlbumCallbacks.onAlbumSelected(mPageInfo.getMenuType(),
							itemAlbum.getPhotoAlbumId(), itemAlbum.getAlbumTitle(), itemAlbum.getNameId(),
							Integer.parseInt(itemAlbum.getProtectionStatus().equals("")?"0":itemAlbum.getProtectionStatus()), itemAlbum.getmOwner(), true);
				}
			} else
			{
				// Albums are left out of the play list, so the index changes. With allList [album
				// A, photo P1, video V1], tapping V1 gives the list [P1, V1] and index 1.
				ArrayList<QCL_MediaEntry> onlyPhotoAndVideoList = new ArrayList<QCL_MediaEntry>();
				for (QCL_MediaEntry resItem : allList)
				{
					if (!resItem.getMediaType().equals("album"))
					{
						onlyPhotoAndVideoList.add(resItem);
					}
				}
				int selectedIndex = onlyPhotoAndVideoList.indexOf(tag);

				// A copy of the page info carries the selected index, so the player gets its own
				// entry and the fragment's mPageInfo keeps its state.
				PSPageWrapperEntry combonInfo = new PSPageWrapperEntry(mPageInfo);
				combonInfo.setSelectedIndex(selectedIndex);
				MediaPlayListV2 list = MediaPlayListV2.prepareList()
						.withPageInfo(combonInfo).withSource(0)
						.setContents(onlyPhotoAndVideoList).atIndex(selectedIndex).Build(getActivity());
				MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), list, selectedIndex);
			}
		}
	}

	/**
	 * Stores the tapped entry in mCurrentMenuItem for OnGridModePopupMenuItemClickListener, then
	 * opens the info popup with the page's write permission and popup menu id.
	 */
	@Override
	public void OnItemInfoClick(int position, View infoView, Object tag)
	{
		if(tag instanceof QCL_MediaEntry && mInfoItemCallBack != null)
		{
			QCL_MediaEntry item = (QCL_MediaEntry) tag;
			mCurrentMenuItem = item;
			mInfoItemCallBack.OnInfoIconClick(item, checkWritableAuthority(mSession), getPopupMenuID(), this);
		}
	}

	/**
	 * Long press always starts multi-select. onCreateActionMode sets mMode to 1, so the selection
	 * callbacks that follow start counting.
	 */
	@Override
	public void onItemLongClick(int position, Object tag)
	{
		startActionMode(new ActionBarCallBack());
	}

	/**
	 * Records a selection change from the grid while in multi-select mode. Only photos, videos and
	 * albums count, and any other media type is ignored.
	 */
	@Override
	public void onItemSelect(int position, boolean selected, Object tag)
	{
		if(mMode == 1)
		{
			if(tag instanceof QCL_MediaEntry)
			{
				QCL_MediaEntry entry = (QCL_MediaEntry) tag;
				if(entry.getMediaType().equals("photo")
					|| entry.getMediaType().equals("video")
					|| entry.getMediaType().equals("album"))
				{
					// A repeated callback with an unchanged state is ignored, so the counter and
					// the helper's album and media counts are never changed twice for one item.
					if(entry.isSelect() != selected)
					{
						entry.setSelect(selected);
						Message msg = mChangeActionModeHandler.obtainMessage();
						msg.what = ACTION_MODE_COUNTER;
						msg.arg1 = selected == true ? ACTION_MODE_COUNTER_ADD : ACTION_MODE_COUNTER_SUBTRACT;
						mChangeActionModeHandler.sendMessage(msg);
						selectHelper.onSelected(entry);
					}
				}
			}
		}
	}

	/**
	 * Applies the sort chosen in the dialog and reloads from page 1. Nothing is written back to
	 * preferences here.
	 */
	@Override
	public void OnSortInvoke(String sortItem, String sortOrder)
	{
		if (mPageInfo != null)
		{
			mPageInfo.setSortItem(sortItem);
			mPageInfo.setSortOrder(sortOrder);
			refreshContents(0);
		}
	}

	/**
	 * Applies the confirmed tag, colour or rating dialog to mSelectedList, the list that the last
	 * action-mode click built.
	 */
	@Override
	public void OnDialogConfirm(BaseDialogItem item)
	{
		if (item instanceof TagChangeDialogItem)
		{
			TagChangeDialogItem tagItem = (TagChangeDialogItem) item;
			String inputText = tagItem.inputText;
			doAddTagChange(mSelectedList, inputText, tagItem.getTagType());
		} else if (item instanceof ColorLabelSelectDialogItem)
		{
			ColorLabelSelectDialogItem colorItem = (ColorLabelSelectDialogItem) item;
			TreeMap<Integer, Boolean> selectIndexMap = colorItem.getSeletIndexMap();
			String colorLabel = null;
			// the last selected index decides the label
			for (Integer index : selectIndexMap.keySet())
			{
				// TreeMap keys come in ascending order, so with indices 1 and 3 selected the label
				// at index 3 is used. An empty map leaves colorLabel null.
				int indexValue = index;
				colorLabel = colorItem.getSelectableList().get(indexValue);
			}
			doColorLabelChange(mSelectedList, colorLabel);
		} else if (item instanceof RatingSelectDialogItem)
		{
			// stars (0-5) to percentage
			String rating = Integer.toString((int) (((RatingSelectDialogItem) item).rating * 100.0F / 5.0F));
			// For example, 3 stars gives 3 × 100 / 5 = 60 and the string "60", and 2.5 stars gives
			// 50. The cast drops any fraction.
			doRattingChange(mSelectedList, rating);
		}
	}

	/**
	 * Any dialog dismissal, confirmed or not, ends multi-select mode.
	 */
	@Override
	public void OnDialogDismiss()
	{
		closeActionMode();
	}

	/**
	 * Selects or deselects every row in the grid view at once, then hands the update of the
	 * allList flags and the counters to a new SelectAllThread.
	 */
	private void selectAll(boolean select)
	{
		if (mGridListView != null )
		{
			mGridListView.selectAll(select);
		}

		// Interrupts and joins the previous thread on the calling thread, so two threads never
		// change selection flags or helper counts at the same time.
		if (selectAllThread != null)
		{
			selectAllThread.interrupt();
			try
			{
				selectAllThread.join();
			}
			catch (Exception e)
			{
				DebugLog.log("[Alex]---selectAll:" + this.getClass().getSimpleName()
						+ " can't join selectAllThread back");
				e.printStackTrace();
			}
		}

		selectAllThread = new SelectAllThread(select);
		selectAllThread.start();

	}

	/**
	 * Runs on the looper of the thread that created the fragment, so it is the one place that
	 * changes mSelectItemCount and the action-mode title.
	 */
	public Handler mChangeActionModeHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// For example, with 5 entries in allList and a count reaching 5, selectAllMode
				// becomes SELECT_ALL. Deselecting one gives 4 < 5 and NOT_SELECT_ALL, which makes
				// the next select-all click select everything again.
				case ACTION_MODE_COUNTER:
					if (msg.arg1 == ACTION_MODE_COUNTER_ADD)
					{
						mSelectItemCount++;
					} else if (msg.arg1 == ACTION_MODE_COUNTER_SUBTRACT)
					{
						mSelectItemCount--;
					}
					if (allList != null)
					{
						selectAllMode = (mSelectItemCount < allList.size() ? QphotoBasePageFragment.SelectAllMode.NOT_SELECT_ALL : QphotoBasePageFragment.SelectAllMode.SELECT_ALL);
					}
					break;
				// Exit clears every selection flag through a select-all(false) run, leaves mode 1
				// and resets the helper's counts.
				case ACTION_MODE_EXIT:
					selectAll(false);
					mMode = 0;
					mGridListView.setActionMode(false);
					selectHelper.reset();

					break;
				// A select-all run reports its final count here, and that count replaces the
				// running total.
				case ACTION_MODE_SELECT_ALL:
					mSelectItemCount = msg.arg1;
					break;
			}
			// The title is refreshed for every message type, but only while the fragment is
			// attached.
			if(isAdded())
			{
				setActionModeTittle(mSelectItemCount + "");
			}
		}
	};

	/**
	 * Callbacks for the multi-select action bar. They switch the fragment into selection mode,
	 * choose its menu and run the chosen action on mSelectedList.
	 */
	class ActionBarCallBack implements ActionMode.Callback
	{
		public int mActionDestroyCount = 0;

		/**
		 * Enters selection mode: mMode becomes 1, pull-to-refresh stops and is disabled, and the
		 * base menu for the page is inflated. The helper is reset so counts start from zero.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mActionDestroyCount++;
			mMode = 1;
			mGridListView.setActionMode(true);
			// Pull-to-refresh is disabled while selecting, because a reload would replace allList
			// under the current selection.
			mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setEnabled(false);

			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(getActionModeMenuID(), menu);
			if(QCL_BoxServerUtil.isTASDevice()){
				//TAS device don't support map view
				menu.removeItem(R.id.map_mode);
			}
			selectHelper.reset();
			return true;
		}

		/**
		 * Outside the trash the menu is swapped for the one that matches the selected mix. While
		 * nothing is selected the helper returns -1 and the menu stays empty. The trash keeps the
		 * menu inflated in onCreateActionMode.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			if (mPageInfo == null)
			{
				return false;
			}
			if (mPageInfo.getMenuType() != 11)
			{
				menu.clear();
				int currentActionMenuID = selectHelper.getCurrentActionMenuId();
				if(-1 != currentActionMenuID)
				{
					mode.getMenuInflater().inflate(currentActionMenuID, menu);
				}
			}

			return true;
		}

		/**
		 * Runs one action on the current selection. On an empty page every item except select-all
		 * only shows the selection error.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (allList.size() == 0)
			{
				if (item.getItemId() != R.id.select_all_menu)
				{
					showEmptySelectDlg();
				}
				return true;
			}
			if(mSelectedList.size() > 0)
			{
				mSelectedList.clear();
			}
			// mSelectedList is rebuilt from the isSelect flags in allList order on every click, so
			// the play, delete and share actions see exactly what is checked now.
			for(int i = 0; i< allList.size();i++)
			{
				if(allList.get(i).isSelect())
				{
					mSelectedList.add(allList.get(i));
				}
			}
			switch (item.getItemId())
			{
				// Plays only the checked items, starting at the first one, and finishes the action
				// mode.
				case R.id.action_mode_play_item:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
						return true;
					}
					MediaPlayListV2 playList = MediaPlayListV2.prepareList().withPageInfo(getCurrentPageInfo())
							.withSource(0)
							.setContents(mSelectedList).atIndex(0).Build(getActivity());
					MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), playList, 0);
					mode.finish();
					return true;
				}
				case R.id.delete_menu:
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else if (checkAlbumPermission()) {
						Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
					} else
					{
						deleteData();
					}
					return true;

				// Toggles by the current mode: NOT_SELECT_ALL selects everything, and anything
				// else deselects everything.
				case R.id.select_all_menu:

					if (selectAllMode == QphotoBasePageFragment.SelectAllMode.NOT_SELECT_ALL)
					{
						selectAll(true);
					} else
					{
						selectAll(false);
					}
					return true;
				case R.id.download_to_dcim:
				{
					return startDownloadItems(mSelectedList, true);
				}
				case R.id.download_to_downloadfolder:
				{
					return startDownloadItems(mSelectedList, false);
				}
				case R.id.copy_to_album_menu:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else
					{
						startCopyToAlbumActivity(mSelectedList);
					}

					return true;
				}
				case R.id.recover_menu:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else
					{
						recoverData();
					}
					return true;
				}
				case R.id.map_mode:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else
					{
						if(isAdded()){
							if(!addToMapView(mServer, mSelectedList)){
								Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
							}
						}
					}

					return true;
				}
				case R.id.share_now:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else
					{
						addToSharingNow(mServer, mSelectedList);
					}

					return true;
				}
				case R.id.share_link:
				{
					if (mSelectedList.size() == 0)
					{
						showEmptySelectDlg();
					} else
					{
						// Any share-link expansion still running is cancelled, so only one task
						// ever writes results.
						if (mShareLinkTask != null)
						{
							mShareLinkTask.forceCancel();
							mShareLinkTask = null;
						}
						if (mShareLinkTask == null)
						{
							mShareLinkTask = new AsyncShareLinkTask();
							mShareLinkTask.execute(mSelectedList);
						}
					}

					return true;
				}
				case R.id.add_tags:
				{
					showAddTagDialogs();
					return true;
				}
			}
			return false;
		}

		/**
		 * Resets the counters and the view at once. The EXIT message posted 300 ms later clears
		 * the flags in allList. mSelectedList is a separate list, so an action started before exit
		 * keeps its items.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionDestroyCount = 0;
			mSelectItemCount = 0;
			mGridListView.setActionMode(false);
			mSwipeRefreshLayout.setEnabled(true);
			selectAllMode = QphotoBasePageFragment.SelectAllMode.NOT_SELECT_ALL;


			Message msg = mChangeActionModeHandler.obtainMessage();
			msg.what = ACTION_MODE_EXIT;
			mChangeActionModeHandler.sendMessageDelayed(msg, 300);
		}

	}

	/**
	 * Entry to deletion: the authority check runs first, then the confirm dialog, and confirming
	 * starts the DeleteFile thread.
	 */
	public void deleteData()
	{
		preDeletedFileAuthorityCheck();
	}

	/**
	 * Sets the flag and redraws the grid. It always returns true.
	 */
	public boolean deletePrepare()
	{
		isDeleteMode = true;
		showContents();
		return true;
	}

	/**
	 * Permanent removal from the trash. With nothing in mSelectedList it shows the selection
	 * error; otherwise it asks for confirmation.
	 */
	public void cleanData()
	{
		boolean emptyList = true;
		if(mSelectedList.size() > 0)
		{
			emptyList = false;
		}
		if (emptyList)
			showEmptySelectDlg();
		else
			showCleanConfirmDlg();
	}

	/**
	 * OK resets the controller and starts cleanFile. The action mode is left open here because
	 * handlerRefresh's refreshContents(0) closes it. Cancel ends the mode and delete state and
	 * redraws.
	 */
	protected void showCleanConfirmDlg()
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.str_trashcan_delete_select).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						mCommandResultController.reset();
						mProcessThread = new Thread(new cleanFile());
						mProcessThread.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				closeActionMode();
				mCallbacks.onDeleteComplete();
				isDeleteMode = false;
				showContents();
			}
		}).show();

	}
	/**
	 * Restores the trash items in mSelectedList after a confirm dialog.
	 */
	public void recoverData()
	{
		showRecoverConfirmDlg();
	}
	protected void showRecoverConfirmDlg()
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.str_trashcan_recover_select).setCancelable(false)
				.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						mCommandResultController.reset();
						mProcessThread = new Thread(new recoverFile());
						mProcessThread.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				closeActionMode();
				mCallbacks.onDeleteComplete();
				isDeleteMode = false;
				showContents();
			}
		}).show();

	}

	/**
	 * A modal dialog whose only button just dismisses it.
	 */
	@Override
	protected void showEmptySelectDlg()
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.error_selection).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Checks whether every selected non-album item is writable before the delete is confirmed. The
	 * check runs on the calling thread, bracketed by the loading callbacks.
	 */
	protected void preDeletedFileAuthorityCheck()
	{
		mCallbacks.onDataStart();
		boolean needPreCheck = false;
		// When only albums are selected the check is skipped entirely, and album entries are
		// skipped inside the loop as well.
		if(selectHelper.getCurrentSelectType() != MixSelectedTypeHelper.selectAlbumItemOnly)
		{
			for (QCL_MediaEntry item : mSelectedList)
			{
				if (item.getMediaType().equals("album"))
				{
					continue;
				}
				boolean isWritable = Utils.getFileWritableAuthority(mSession, item);
				if (!isWritable)
				{
					needPreCheck = true;
					break;
				}
			}
		}
		mCallbacks.onDataComplete();

		// One non-writable item is enough for the warning. OK still goes on to the normal delete
		// confirmation, and cancel ends the action mode and delete state.
		if(needPreCheck)
		{
			// user has no writable authority on some of the selected items
			new AlertDialog.Builder(getActivity()).setMessage(R.string.str_user_may_have_no_authority_on_this_actions).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					showDeleteConfirmDlg();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					closeActionMode();
					mCallbacks.onDeleteComplete();
					isDeleteMode = false;
					showContents();
				}
			}).show();
		}else
		{
			// if deleted files are authorized
			showDeleteConfirmDlg();
		}
	}

	/**
	 * Chooses the confirmation text by page and album type. Confirming closes the action mode,
	 * resets the controller and starts DeleteFile. It does nothing without page info.
	 */
	protected void showDeleteConfirmDlg()
	{
		if (mPageInfo == null)
		{
			return;
		}
		PSAlbumWrapperEntry curAlbum = mPageInfo.getAlbumContent();
		AlertDialog.Builder tmpDlg = new AlertDialog.Builder(getActivity());
		int dialogContentId = R.string.confirm_to_remove_file;
		// With no album, or with album types 3, 4 or 5, the text is the trash message. Album type
		// 6 is handled inside this branch. Every other album type keeps the remove-from-album
		// default.
		if (curAlbum != null
				&& curAlbum.getAlbumType() != 3
				&& curAlbum.getAlbumType() != 4
				&& curAlbum.getAlbumType() != 5) {
			if (curAlbum.getAlbumType() == 6) {
				if (!curAlbum.isSubAlbum()) {
					boolean isButton = false;
					for (QCL_MediaEntry item : mSelectedList)
					{
						if (item.getMediaType().equals("album")) // exist sub album
						{
							isButton = true;
							break;
						}
					}
					if (!isButton) {
						// only delete files
						dialogContentId = R.string.confirm_to_delete_file_into_trash;
					} else {
						// exist sub album
						dialogContentId = R.string.str_timelapse_album_content_delete_warning;
					}
				} else {
					// timelapse album's content
					dialogContentId = R.string.str_timelapse_album_content_delete_warning;
				}
			}
		} else {
			dialogContentId = R.string.confirm_to_delete_file_into_trash;
		}
		// The trash page overrides every choice above.
		if (mPageInfo.getMenuType() == 11)
		{
			dialogContentId = R.string.str_trashcan_delete_select;
		}

		// For example, on a top-level type-6 album a selection of [photo, album] shows the
		// timelapse warning, while [photo, video] shows the trash message.
		tmpDlg.setMessage(dialogContentId).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				closeActionMode();
				mCommandResultController.reset();
				mProcessThread = new Thread(new DeleteFile());
				mProcessThread.start();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				closeActionMode();
				mCallbacks.onDeleteComplete();
				isDeleteMode = false;
				showContents();
			}
		}).show();
	}

	/**
	 * Posted by recoverFile and cleanFile when they end. It reports completion and reloads from
	 * page 1, which also closes the action mode.
	 */
	private Handler handlerRefresh = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			mCallbacks.onDeleteComplete();
			refreshContents(0);
		}

	};

	/**
	 * Posted by DeleteFile after a run that was not cancelled. It differs from handlerRefresh only
	 * in also clearing isDeleteMode.
	 */
	private Handler handDel = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			isDeleteMode = false;
			mCallbacks.onDeleteComplete();
			refreshContents(0);
		}

	};

	/**
	 * Deletes mSelectedList on a worker thread. On menu type 11 with the whole trash loaded and
	 * selected, it issues two cleanAllFile calls (arguments 0 and 1) instead of per-item
	 * requests. Cancellation is checked between requests. A cancelled run ends the loading UI but
	 * posts no refresh.
	 */
	private class DeleteFile implements Runnable
	{
		@Override
		public void run()
		{
			if (mPageInfo == null)
			{
				return;
			}
			int menuType = mPageInfo.getMenuType();
			if(mPhotoStationAPI == null)
			{
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
			}
			PhotoListData data = new PhotoListData();
			mCallbacks.onDataStart();
			boolean truncAble = false;
			// The bulk path needs the trash page with the whole trash loaded and all of it
			// selected. For example, with a total of 120, 50 loaded and all 50 selected, 50 < 120
			// sends the run down the per-item path. Non-trash pages always take the per-item path
			// because of the menu-type test below.
			if ((menuType == 11 && (allList.size() != mSelectedList.size() || allList.size() < mPageInfo.getTotalItemNumber())))
			{
				truncAble = false;
			} else
			{
				truncAble = true;
			}
			// The two cleanAllFile calls pass 0 and 1, the same two values cleanFile uses below
			// for photos and for other items.
			if (truncAble && menuType == 11)
			{
				PhotoListData retData = new PhotoListData();
				if(mCommandResultController.isCancelled())
				{
					mCallbacks.onDataComplete();
					return;
				}
				mCommandResultController.reset();
				cancelController.setObject(mCommandResultController);
				queryResult = mPhotoStationAPI.cleanAllFile(retData, 0, cancelController);
				if(mCommandResultController.isCancelled())
				{
					mCallbacks.onDataComplete();
					return;
				}
				queryResult = mPhotoStationAPI.cleanAllFile(retData, 1, cancelController);
				if(mCommandResultController.isCancelled())
				{
					mCallbacks.onDataComplete();
					return;
				}
			} else {
				// Each item gets its own request, and mCommandResultController is tied to
				// cancelController before each one.
				for (int i = 0; i < mSelectedList.size(); i++)
				{
					if(mCommandResultController.isCancelled())
					{
						mCallbacks.onDataComplete();
						return;
					}
					QCL_MediaEntry item = mSelectedList.get(i);
					cancelController.setObject(mCommandResultController);
					// Folder entries are addressed by the current path in Constants.STACK plus the
					// file name. Every other entry uses its own id.
					String photoId = "folder".equals(item.getMediaType()) ? (Constants.STACK.getCurrent() + item.getFileName()) : item.getId();
					// On these menu types the items are deleted from the server. Photos, videos
					// and albums each use their own call, and other media types are skipped.
					if (menuType == 0 || menuType == 1
							|| menuType == 2 || menuType == 9
							|| menuType == 10 || menuType == 7
							|| menuType == 8) {
						if (item.getMediaType().equals("photo"))
						{
							mPhotoStationAPI.deleteFile(data, photoId, SystemConfig.NOW_SELECT_POLICY, cancelController);
						} else if (item.getMediaType().equals("video"))
						{
							mPhotoStationAPI.deleteVideo(data, photoId, SystemConfig.NOW_SELECT_POLICY, cancelController);
						} else if (item.getMediaType().equals("album"))
						{
							PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) item.getExtraData();
							if (itemAlbum.getPhotoAlbumId().equals("-1"))
							{
								// unclassfied
							} else
							{
								String albumId = itemAlbum.getPhotoAlbumId();
								String albumType = itemAlbum.getAlbumType();
								DebugLog.log("delete album: " + itemAlbum.getAlbumTitle() + ", ID: " + albumId);
								mCommandResultController.reset();
								cancelController.setObject(mCommandResultController);
								mPhotoStationAPI.removeAlbum(data, albumId, albumType, "0", cancelController);
							}
						}
					} else if (menuType == 11)
					{
						// In the trash, photos are cleaned with type 0 and every other item with
						// type 1.
						if ("photo".equals(item.getMediaType()))
						{
							mPhotoStationAPI.cleanFile(data, 0, photoId, cancelController);
						} else
						{
							// video , album
							mPhotoStationAPI.cleanFile(data, 1, photoId, cancelController);
						}
					} else {
						// On the remaining pages the items are only removed from the current
						// album, so mPageInfo.getAlbumContent() must be non-null there.
						if ("photo".equals(item.getMediaType())) {
							mPhotoStationAPI.removeFileFromAlbum(data, photoId, mPageInfo.getAlbumContent().getAlbumId(), SystemConfig.NOW_SELECT_POLICY, cancelController);
						} else {
							// video
							mPhotoStationAPI.removeVideoFromAlbum(data, photoId, mPageInfo.getAlbumContent().getAlbumId(), SystemConfig.NOW_SELECT_POLICY, cancelController);
						}
					}

					if(mCommandResultController.isCancelled())
					{
						mCallbacks.onDataComplete();
						return;
					}
				}
			}
			// Reached only when no cancellation was seen. handDel runs on the fragment's looper
			// and reloads the page.
			handDel.sendEmptyMessage(0);
		}

	}
	/**
	 * Restores each selected trash item, photos with type 0 and everything else with type 1. A
	 * cancellation stops the loop, but handlerRefresh is still posted, so the page always reloads.
	 */
	private class recoverFile implements Runnable
	{

		@Override
		public void run()
		{
			if(mPhotoStationAPI == null)
			{
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
			}
			mCallbacks.onDataStart();
			// queryResult keeps only the last request's status, and the reload started by
			// handlerRefresh overwrites it.
			for (int i = 0; i < mSelectedList.size(); i++)
			{
				if(mCommandResultController.isCancelled())
				{
					break;
				}
				QCL_MediaEntry item = mSelectedList.get(i);
				cancelController.setObject(mCommandResultController);
				PhotoListData data = new PhotoListData();
				String itemID = item.getId();
				if ("photo".equals(item.getMediaType())) {
					queryResult = mPhotoStationAPI.recoverFile(data, 0, itemID, cancelController);
				} else
				{
					queryResult = mPhotoStationAPI.recoverFile(data, 1, itemID, cancelController);
				}
			}
			handlerRefresh.sendEmptyMessage(0);
		}

	}
	/**
	 * Permanently removes each selected trash item with the same 0/1 type split as recoverFile. A
	 * cancel breaks the loop and the reload is still posted.
	 */
	private class cleanFile implements Runnable
	{

		@Override
		public void run()
		{
			if(mPhotoStationAPI == null)
			{
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
			}
			PhotoListData data = new PhotoListData();
			mCallbacks.onDataStart();
			for (int i = 0; i < mSelectedList.size(); i++)
			{
				if(mCommandResultController.isCancelled())
				{
					break;
				}
				QCL_MediaEntry item = mSelectedList.get(i);
				cancelController.setObject(mCommandResultController);
				String itemID = item.getId();
				if("photo".equals(item.getMediaType()))
				{
					queryResult = mPhotoStationAPI.cleanFile(data, 0, itemID, cancelController);

				} else
				{
					queryResult = mPhotoStationAPI.cleanFile(data, 1, itemID, cancelController);
				}
			}
			handlerRefresh.sendEmptyMessage(0);
		}

	}

	/**
	 * Mode 0 reloads from page 1, mode 1 loads the next page and mode 2 only redraws. Nothing
	 * happens while the activity is missing or finishing.
	 */
	@Override
	public void refreshContents(int mode)
	{
		if(getActivity() == null || getActivity().isFinishing())
		{
			return;
		}
		// Only an interrupt is sent. The old thread is not joined, and a new worker is started
		// right after.
		if (mProcessThread != null)
		{
			mProcessThread.interrupt();
		}
		switch (mode)
		{
			// A full reload closes any action mode first, because the selected entries are about
			// to be removed from allList.
			case 0:
				closeActionMode();
				if (mCallbacks != null)
				{
					mCallbacks.onDataStart();
				}

				mCommandResultController.reset();
				mProcessThread = new Thread(new LoadFile(true));
				mProcessThread.start();

				break;
			// For example, with a total of 120, 50 loaded and page 1 already fetched, message 1
			// goes to handlerDynamicUIComponentController and page 2 is loaded. With a total of -1
			// during a fresh load, 50 < -1 fails and nothing starts.
			case 1:
				int allcount = mPageInfo.getTotalItemNumber();
				int curMenuID = mPageInfo.getPage();
				if (allcount != 0)
				{
					if (allList.size() < allcount)
					{
						if (curMenuID >= 1 && allcount != 0)
						{
							if (allList.size() < allcount)
							{
								handlerDynamicUIComponentController.sendEmptyMessage(1);
							}
						}
						mCommandResultController.reset();
						mProcessThread = new Thread(new LoadFile(false));
						mProcessThread.start();
					}
				}
				break;
			case 2:
				showContents();
				break;
		}
	}

	@Override
	public void showContents()
	{
		showContents(false);
	}

	/**
	 * Rebuilds the whole grid from mFakeGraphList and allList, updates the count caption and then
	 * the action-bar title and search area. needKeepIconState is passed on to the final notify.
	 */
	public void showContents(boolean needKeepIconState)
	{

		AppCompatActivity mActivity = (AppCompatActivity) getActivity();
		if ( mActivity == null || mPageInfo == null)
		{
			return;
		}
		// The grid is cleared and every group is added again, so calling this more than once never
		// duplicates rows.
		mGridListView.clearAll();
		// The empty layout appears only when there are neither server entries nor pending uploads.
		// queryResult 0 shows the "no files" text, and any other status shows the load-error text.
		if (allList.size() <= 0 && mFakeGraphList.getDisplayList().size() <=0 )
		{
			if (nofileLayoutAll != null)
			{
				nofileLayoutAll.setVisibility(View.VISIBLE);
			}

			if (noSuchTypeofFileTextView != null)
			{
				mGridListView.setVisibility(View.GONE);
				mGridListView.notifyDataSetChanged(true);
				if(queryResult == 0)
				{
					noSuchTypeofFileTextView.setText(R.string.noAll);
				}else
				{
					noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
				}

			}

			if (numberofFiles != null)
			{
				numberofFiles.setVisibility(View.INVISIBLE);
			}

		} else {
			// Coming from the empty state, the icon state is not kept, because the grid was hidden
			// and needs a full redraw.
			if (nofileLayoutAll != null && nofileLayoutAll.getVisibility() == View.VISIBLE)
			{
				nofileLayoutAll.setVisibility(View.INVISIBLE);
				needKeepIconState = false;
			}

			String photoText = "";
			mGridListView.setVisibility(View.VISIBLE);
			// used to display "from local" pictures
			if ( mFakeGraphList.getDisplayList().size() > 0 )
			{
				// Pending uploads form the first group, with their own header and bottom padding.
				// Their tiles use mInstantConfig and are never shown as selected.
				ArrayList<FakeGraphDisplay.FakeGraphWrapper> instantList = mFakeGraphList.getDisplayList();
				int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.fakeGraphBottomPadding);
				int headId = mGridListView.addHeaderGroup(getString(R.string.str_instant_upload_uncompleted_tasks),
						headerViewType,
						itemViewType,
						new QBU_DisplayConfig(false, false),
						null,
						true,
						0,
						padding);
				for (FakeGraphDisplay.FakeGraphWrapper wrapper : instantList)
				{
					mGridListView.addItem(wrapper.task.getName(), false, wrapper, mInstantConfig, headId);
				}
				if(mInstantUploadCompleteRefreshHolder != null)
				{
					mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
					mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount()>0);
				}

			}else
			{
				if(mInstantUploadCompleteRefreshHolder != null)
				{
					mInstantUploadCompleteRefreshHolder.show(false);
				}
			}

			// The album group is added before the media group, so albums always appear above
			// photos and videos. Each entry goes to one of the two groups by its media type.
			if (allList.size() > 0)
			{
				int headId = mGridListView.addHeaderGroup("",
															albumViewType,
																	new QBU_DisplayConfig(false,false),
																			null,
																					0,
						0
						);
				int itemHeadId = mGridListView.addHeaderGroup("",
						itemViewType,
						new QBU_DisplayConfig(false, false)
						, null, 0, QCL_CommonFunctions.getAttributeResInInt(getContext(), android.R.attr.listPreferredItemHeight));
				for (QCL_MediaEntry item : allList)
				{
					if (item.getMediaType().equals("album"))
					{
						mGridListView.addItem(item.getPictureTitle(), item.isSelect(), item, mALbumConfig,headId);
					} else
					{
						mGridListView.addItem(item.getPictureTitle(), item.isSelect(), item, mConfig, itemHeadId);
					}
				}
				// At most one toast is shown per redraw, for the first non-album entry that is not
				// scanned yet.
				for (QCL_MediaEntry entry : allList)
				{

					if (!entry.isScanned() && !entry.getMediaType().equals("album"))
					{
						Toast.makeText(mActivity, R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
						break;
					}
				}
				// Negative counts are clamped to 0, so the caption never shows a negative number.
				if (photoCount < 0)
					photoCount = 0;
				if (videoCount < 0)
					videoCount = 0;
				if (isAdded())
				{
					// The trash caption shows only the photo count, labelled as items. Elsewhere
					// the file type decides the parts: with type 2, 12 photos and 3 videos give
					// "12 <photos> , 3 <videos>".
					if (mPageInfo.getMenuType() == 11)
					{
						if (photoCount > 0 && getActivity() != null)
						{
							photoText = String.valueOf(photoCount) + " " + getString(R.string.str_items);
						}
					}else {
						if((mPageInfo.getFileType() == 0
							|| mPageInfo.getFileType() == 2)
							&& photoCount > 0
							&& getActivity() != null)
						{
							photoText = String.valueOf(photoCount) + " " + getString(R.string.str_photos);
						}
						if((mPageInfo.getFileType() == 1
							|| mPageInfo.getFileType() == 2)
							&& videoCount > 0
							&& getActivity() != null)
						{
							if (photoText.isEmpty())
							{
								photoText = String.valueOf(videoCount) + " " + getString(R.string.str_videos);
							} else
							{
								photoText += " , " + String.valueOf(videoCount) + " " + getString(R.string.str_videos);
							}
						}
					}

					if (numberofFiles != null )
					{
						numberofFiles.setText(photoText);
						numberofFiles.setVisibility(View.VISIBLE);
					}
				}
			}
			mGridListView.notifyDataSetChanged(needKeepIconState);
		}

		// The title and search area are updated last, unless the mini player reports state 2. A
		// search filter shows the search field only on firmware 4.1.0 or later, with album content
		// present and no QphotoSearchResultParent as parent.
		if(getActivity() != null && mPageInfo != null && getActivity() instanceof QphotoMainPageActivity)
		{
			if (!((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2))
			{
				if(mPageInfo.hasSearchFilter())
				{
					if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mServer.getFWversion())) {
						if (mPageInfo.getAlbumContent() != null) {

							if (getParentFragment() != null && getParentFragment() instanceof QphotoSearchResultParent) {
								//Not show search text field for "Keywords"/"Faces". We display the search field in QphotoSearchResultParent
								showFileSelectDlg(false);
							} else {
								showFileSelectDlg(true);
							}
						} else {
							showFileSelectDlg(false);
						}
					} else {
						showFileSelectDlg(false);
					}
				}
				else
				{
					showFileSelectDlg(true);
				}
			}
		}
	}

	/**
	 * Sets up the file-select area and the action-bar title for the page. It returns at once
	 * without an activity, action bar or page.
	 */
	@Override
	public void showFileSelectDlg(boolean showSearchItem)
	{
		if (getActivity() == null || mActionBar == null || mPageInfo == null)
		{
			return;
		}

		// The trash never shows the search item, and its title is the current select-menu string.
		if (mPageInfo.getMenuType() == 11)
		{
			createFileSelectDlg(false, "",true);
			mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)));
		}else {
			if (showSearchItem)
			{
				// For album pages the first argument is true only when the album's name id is
				// empty, on firmware 4.1.0 or later and not on a TAS device.
				// USE_CUSTMIZE_FILE_SELECT_UI then picks the third argument and whether the title
				// is the album name or left blank.
				if (mPageInfo.getAlbumContent() != null)
				{
					PSAlbumWrapperEntry curAlbumContent = mPageInfo.getAlbumContent();
					if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mServer.getFWversion()) && !QCL_BoxServerUtil.isTASDevice()) {
						if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
							createFileSelectDlg(curAlbumContent.getNameId().isEmpty(), curAlbumContent.getAlbumName(), true);
							mActionBar.setTitle(curAlbumContent.getNameId().isEmpty()?"":curAlbumContent.getAlbumName());
						}else {
							createFileSelectDlg(curAlbumContent.getNameId().isEmpty(),curAlbumContent.getAlbumName(), false);
							mActionBar.setTitle(curAlbumContent.getAlbumName());
						}
					}else
					{
						createFileSelectDlg(false, curAlbumContent.getAlbumName(), true);
						mActionBar.setTitle(curAlbumContent.getAlbumName());
					}
				} else
				{
					// Without album content the current select-menu entry supplies the text, and
					// the same custom-UI flag decides whether the title is left blank.
					int curSelectId = Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE);
					if (!QCL_BoxServerUtil.isTASDevice()) {
						if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
							createFileSelectDlg(true, Utils.getSelectMenuString(getActivity(), curSelectId), true);
							mActionBar.setTitle("");
						}else {
							createFileSelectDlg(true, Utils.getSelectMenuString(getActivity(), curSelectId), false);
							mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), curSelectId));
						}
					}else
					{
						createFileSelectDlg(false, Utils.getSelectMenuString(getActivity(), curSelectId), true);
						mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), curSelectId));
					}
				}
			} else
			{
				// When the search item is hidden, the page uses the same plain setup as the trash.
				createFileSelectDlg(false, "",true);
				mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)));
			}
		}
	}

	@Override
	protected int getIdFragmentContentLayout()
	{
		return R.layout.fragment_gridlistview;
	}

	/**
	 * Both bar strings are null because showFileSelectDlg sets the title directly on mActionBar.
	 */
	@Override
	public String getActionBarTitleString()
	{
		return null;
	}

	@Override
	public String getActionBarSubtitleString()
	{
		return null;
	}

	@Override
	protected boolean hasFragmentOptionsMenu()
	{
		return true;
	}

	/**
	 * Handles the single-item popup opened by OnItemInfoClick. Every action works on
	 * mCurrentMenuItem. A recognised item returns true and an unknown one false.
	 */
	private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
	{

		ArrayList<QCL_MediaEntry> menuItemList = new ArrayList<>();

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			if (getActivity() == null || mPageInfo == null)
			{
				return true;
			}
			menuItemList.clear();
			// The one-item list is reused for each click and holds only the entry whose info icon
			// was tapped.
			menuItemList.add(mCurrentMenuItem);
			switch (item.getItemId()) {

				case R.id.download_to_dcim: {
					return startDownloadItems(menuItemList, true);
				}
				case R.id.download_to_downloadfolder: {
					return startDownloadItems(menuItemList, false);
				}
				// The delete, recover and clean flows read mSelectedList, so it is replaced with
				// the single entry before the shared flow runs.
				case R.id.delete_item:
					if (checkAlbumPermission()) {
						Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
						return true;
					} else {
						mSelectedList.clear();
						mSelectedList.add(mCurrentMenuItem);
						deleteData();
					}
					break;

				case R.id.recover_item: {
					mCommandResultController.reset();
					mSelectedList.clear();
					mSelectedList.add(mCurrentMenuItem);
					recoverData();
					break;
				}
				case R.id.clean_item: {
					mCommandResultController.reset();
					mSelectedList.clear();
					mSelectedList.add(mCurrentMenuItem);
					cleanData();
					break;
				}
				case R.id.copy_to_album: {
					startCopyToAlbumActivity(menuItemList);
					break;
				}
				case R.id.share_now: {
					addToSharingNow(mServer, menuItemList);
					break;
				}
				case R.id.share_link: {
					addToSharingLinks(mServer, menuItemList);
					break;
				}
				// Map and detail items are consumed without doing anything.
				case R.id.map_mode:{
					break;
				}
				case R.id.detail_item:{
					break;
				}
				case R.id.play_with_other_app: {
					int indexInList = 0;
					// The entry is looked up again in allList by uid. If it is no longer loaded,
					// nothing happens.
					while (indexInList < allList.size() && !allList.get(indexInList).getUid().equals(mCurrentMenuItem.getUid())) {
						indexInList++;
					}
					if (indexInList >= allList.size()) {
						break;
					}
					final QCL_MediaEntry playItem = allList.get(indexInList);
					AsyncAcquireSessionTask connectionTask = new AsyncAcquireSessionTask() {
						@Override
						protected void onPostExecute(QCL_Session session) {
							String playUrl = VideoPlayBackUtilV2.getVideoPlayUrl(session, playItem, 64);
							MediaPlaybackUtils.doActionSendExcludeQphoto(getActivity(), playUrl, "video/*");
						}
					};
					connectionTask.execute(mServer);
					break;
				}

				default:
					return false;
			}
			return true;
		}

	}

	/**
	 * Turns a selection into a flat list of media to share: albums are replaced by their content,
	 * other entries are kept, and the result goes to addToSharingLinks. It uses the fragment's
	 * mPhotoStationAPI, so a load must have created that first.
	 */
	private class AsyncShareLinkTask extends AsyncTask<List<QCL_MediaEntry>, Void, ArrayList<QCL_MediaEntry>>
	{
		/**
		 * The task has its own cancel controller, so forceCancel stops the album requests in
		 * progress without touching the page's controller.
		 */
		QtsHttpCancelController cancelController = new QtsHttpCancelController();
		@Override
		protected ArrayList<QCL_MediaEntry> doInBackground(List<QCL_MediaEntry>... lists) {
			// A null selection returns null, and onPostExecute then shares nothing.
			List<QCL_MediaEntry> selectedList = lists[0];
			ArrayList<QCL_MediaEntry> mList = new ArrayList<QCL_MediaEntry>();

			if(selectedList == null)
			{
				return null;
			}
			for (QCL_MediaEntry itemTmp : selectedList)
			{
				if (itemTmp.getMediaType().equals("album")) {
					if (itemTmp.getExtraData() instanceof PhotoAlbumEntry)
					{
						PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) itemTmp.getExtraData();
						int pageNumber = 0;
						// collect the album content page by page until an empty page
						while (true)
						{
							pageNumber++;
							// Pages are numbered from 1, and every request asks for file type 2,
							// which this class uses for photos and videos together. A null or
							// empty page ends the loop for that album.
							PhotoListData albumContentData = mPhotoStationAPI.getAlbumContentList(itemAlbum.getNameId(), itemAlbum.getPhotoAlbumId(), 2, mPageInfo.getSortItem(), mPageInfo.getSortOrder(), "", pageNumber, cancelController);

							if (albumContentData != null && albumContentData.getList().size() > 0)
							{
								mList.addAll(albumContentData.getList());
							} else
							{
								break;
							}
						}
					}
				} else
				{
					mList.add(itemTmp);
				}
			}
			return mList;
		}

		/**
		 * The loading indicator starts here. onPostExecute or onCancelled ends it, whichever runs.
		 */
		@Override
		protected void onPreExecute()
		{
			mCallbacks.onDataStart();
		}
		/**
		 * Runs instead of onPostExecute after forceCancel, so the loading indicator is still
		 * turned off.
		 */
		@Override
		protected void onCancelled(ArrayList<QCL_MediaEntry> mediaEntries) {
			super.onCancelled(mediaEntries);
			if (mCallbacks != null)
			{
				mCallbacks.onDataComplete();
			}
		}

		/**
		 * Sets the HTTP cancel flag first, so a request in progress can stop, then cancels the
		 * task with interrupt.
		 */
		public void forceCancel()
		{
			cancelController.setCancel();
			cancel(true);
		}

		/**
		 * Shares only when at least one item came back. An empty album expansion just ends the
		 * loading indicator.
		 */
		@Override
		protected void onPostExecute(ArrayList<QCL_MediaEntry> mediaEntries)
		{
			mCallbacks.onDataComplete();
			if (mediaEntries != null && mediaEntries.size() > 0)
			{
				addToSharingLinks(mServer, mediaEntries);
			}
		}

	}

	/**
	 * Loads one page of the current menu on a worker thread. newData true starts again at page 1
	 * and replaces allList; false appends the next page.
	 */
	private  class LoadFile implements Runnable
	{
		public boolean newData;
		public LoadFile(boolean isNewData)
		{
			newData = isNewData;
		}
		public void run()
		{
			// Returns without any message when the controller is cancelled, the page is missing or
			// the fragment is detached.
			if((mCommandResultController.isCancelled()) || (mPageInfo == null) || getActivity() == null)
			{
				return;
			}

			// The session is acquired on this worker thread, and mSession is the one later used by
			// thumbnails, permissions and playback.
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer,mCommandResultController);
			isAdmin = mSession.isAdmin();
			userId = mSession.getServerUserID();

			if(mPhotoStationAPI == null)
			{
				mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
			}

			// ListAllData is emptied before the request, so a menu type not handled below leaves
			// it empty and the list shows nothing.
			if (ListAllData == null)
				ListAllData = new PhotoListData();
			else
				ListAllData.clear();

			// A fresh load sets the page to 0 and the total to -1. OnDataEndReached and
			// refreshContents(1) then request no more pages until page 1 has set a real total.
			if (newData)
			{
				mPageInfo.setPage(0);
				mPageInfo.setTotalItemNumber(-1);
			}
			// The page number is increased before the request, so a fresh load asks for page 1 and
			// each later call asks for the next page.
			int curMenuID = mPageInfo.getPage() + 1;
			mPageInfo.setPage(curMenuID);

			int menuId = mPageInfo.getMenuType();
			int picType = mPageInfo.getFileType();
			PSAlbumWrapperEntry album = mPageInfo.getAlbumContent();

			String filterString = mPageInfo.getFilterString();
			// Album menus 4 and 5 need an album id. Without one the loading indicator ends and
			// nothing is requested.
			if ((menuId == 4
					|| menuId == 5)) {
				if (album == null || album.getAlbumId().isEmpty()) {
					if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
						mCallbacks.onDataComplete();
						handlerDynamicUIComponentController.sendEmptyMessage(-1);
					}
					return;
				}
			}
			String order = mPageInfo.getSortItem();
			String order1 = mPageInfo.getSortOrder();
			cancelController.setObject(mCommandResultController);
			// Menus 0 to 2 use the content list, 11 uses the trash list and 4 to 10 use the album
			// content. Menu 6 identifies its album by name id instead of album id.
			if (menuId == 0 || menuId == 1
					|| menuId == 2) {
				ListAllData = mPhotoStationAPI.getContentList(menuId, picType, order, order1, filterString, curMenuID, cancelController);

			} else if (menuId == 11) {
				ListAllData = mPhotoStationAPI.getTrashList(filterString, curMenuID, cancelController);
			} else if (menuId == 4
					|| menuId == 5 || menuId == 6
					|| menuId == 7 || menuId == 8
					|| menuId == 9
					|| menuId == 10) {
				if(null == album)
				{
					return;
				}
				String albumId = (menuId != 6) ? album.getAlbumId() : album.getNameId();
				ListAllData = mPhotoStationAPI.getAlbumContentList(menuId, albumId, picType, order, order1, filterString, curMenuID, cancelController);
			}
			// A cancelled request ends the loading UI and discards the result, so allList stays
			// unchanged.
			if (mCommandResultController.isCancelled())
			{
				if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing())
				{
					mCallbacks.onDataComplete();
					handlerDynamicUIComponentController.sendEmptyMessage(-1);
				}
				return;
			}
			// queryResult is the status that showContents reads to choose between the "no files"
			// and the error text.
			queryResult = ListAllData.getStatus();
			// The old entries are removed only after the new page has returned, and under the
			// allList lock that SelectAllThread also takes.
			if(newData)
			{
				synchronized (allList)
				{
					allList.clear();
				}
				photoCount = 0;
				videoCount = 0;
			}

			if (ListAllData.getList().size() > 0) {
				synchronized (allList)
				{
					allList.addAll(ListAllData.getList());
				}
				// Only page 1 sets the total, from the counts that match the file type. For
				// example, 40 photos and 5 videos give 40 for type 0, 5 for type 1 and 45 for type
				// 2.
				if (curMenuID == 1) {
					photoCount = ListAllData.getPhotoCount();
					videoCount = ListAllData.getVideoCount();
					int totalNum;
					switch (picType) {
						case 0:
							totalNum = photoCount;
							break;
						case 1:
							totalNum = videoCount;
							break;
						default:
							totalNum = photoCount + videoCount;
							break;
					}
					// there is nextPage
					mPageInfo.setTotalItemNumber(totalNum);
				}

				Utils.toMediaList(allList);
			}
			DebugLog.log("photo list size:" + allList.size());

			// Message 0 marks a fresh load and 1 an appended page. The handler uses the difference
			// for the pending-upload refresh and the icon-state flag.
			handlerOnNasXmlDataFinished.sendEmptyMessage(newData ? 0 : 1);

		}

	}
	/**
	 * Runs on the fragment's looper after each successful load. It ends the loading indicator and
	 * the swipe spinner, then redraws.
	 */
	private Handler handlerOnNasXmlDataFinished = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing())
			{
				mCallbacks.onDataComplete();
				handlerDynamicUIComponentController.sendEmptyMessage(-1);
			}
			// Only a fresh load calls userRefresh on the pending-upload list, so loading a later
			// page leaves those tiles unchanged.
			if(msg.what == 0)
			{
				mFakeGraphList.userRefresh();
			}
			if(mSwipeRefreshLayout.isRefreshing())
			{
				mSwipeRefreshLayout.setRefreshing(false);
			}
			// A fresh load redraws with the icon state kept, and an appended page redraws without
			// it.
			showContents(msg.what == 0? true:false);
		}

	};

	/**
	 * Pull-to-refresh always does a full reload. The spinner is stopped when the load completes.
	 */
	@Override
	public void onRefresh()
	{
		refreshContents(0);
	}

	/**
	 * Only modes 0 and 1 reach the grid view; any other value leaves the current mode unchanged.
	 */
	public void changeDisplayMode(int mode)
	{
		if(mode == 0)
		{
			mGridListView.setDisPlayMode(0);
		}else if(mode == 1)
		{
			mGridListView.setDisPlayMode(1);
		}

	}

	/**
	 * Header row of the pending-upload group.
	 */
	public static class QphotoGridListHeaderHolder extends QBU_BaseViewHolder
	{
		TextView mStatus = null;

		public QphotoGridListHeaderHolder(View v)
		{
			super(v);
			mStatus = (TextView) v.findViewById(R.id.qbu_base_item_status);
		}

		@Override
		public void extraDataBind(Object obj)
		{
			super.extraDataBind(obj);
			// The bound object is not used for the text. The header always shows the
			// pending-upload title with an empty status.
			mTittle.setText(itemView.getContext().getString(R.string.str_instant_upload_uncompleted_tasks));
			mStatus.setText("");
		}

	}
	/**
	 * Grid tile used for both server media and pending uploads. Rows are recycled, so each branch
	 * sets the visibility of both the play icon and the colour filter.
	 */
	public static class QphotoGridHolder extends QBU_GraphViewHolder
	{
		public ImageView mPlayIcon;
		public TextView mExtraInfoText;
		public RelativeLayout mGraphFilter = null;

		public QphotoGridHolder(View v)
		{
			super(v);
			mPlayIcon = (ImageView) v.findViewById(R.id.qbu_base_item_play);
			mExtraInfoText = (TextView) v.findViewById(R.id.qbu_base_item_media_extra_info);
			mGraphFilter = (RelativeLayout) v.findViewById(R.id.item_graph_color_filter);
		}

		@Override
		public void extraDataBind(Object obj)
		{
			// For server entries the play icon shows only on videos, and the overlay is hidden.
			if(obj instanceof QCL_MediaEntry)
			{
				QCL_MediaEntry entry = (QCL_MediaEntry) obj;
				mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
				boolean isVideo = "video".equals(entry.getMediaType());
				if (isVideo)
				{
					mPlayIcon.setVisibility(View.VISIBLE);
				} else
				{
					mPlayIcon.setVisibility(View.GONE);
				}
				mGraphFilter.setVisibility(View.GONE);
			}else if(obj instanceof FakeGraphDisplay.FakeGraphWrapper)
			{
				FakeGraphDisplay.FakeGraphWrapper wrapper = (FakeGraphDisplay.FakeGraphWrapper) obj;
				Log.i("HKTEST", "extraDataBind :" + obj+" id :"+wrapper.task.getUid()+" status :"+wrapper.task.getStatus());
				mPlayIcon.setImageResource(TransferHelper.getStatusDisplayIcon(wrapper.task));
				mPlayIcon.setVisibility(View.VISIBLE);
				mGraphFilter.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * List row for server media and pending uploads. The colour-label and rating views may be
	 * absent in the layout, so both are null-checked.
	 */
	public static class QphotoListHolder extends QBU_GraphViewHolder
	{
		public ImageView mPlayIcon;
		public TextView mExtraInfoText;

		public TextView mColorLabelTextView;
		public RatingBar mRatingBar;

		public QphotoListHolder(View v)
		{
			super(v);
			mPlayIcon = (ImageView) v.findViewById(R.id.qbu_base_item_play);
			mExtraInfoText = (TextView) v.findViewById(R.id.qbu_base_item_media_extra_info);
			mColorLabelTextView = v.findViewById(R.id.txtColorlabel);
			mRatingBar = v.findViewById(R.id.ratingbar);
		}

		@Override
		public void extraDataBind(Object obj)
		{
			if(obj instanceof QCL_MediaEntry)
			{
				QCL_MediaEntry entry = (QCL_MediaEntry) obj;
				boolean isVideo = "video".equals(entry.getMediaType());
				if (isVideo)
				{
					mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
					mPlayIcon.setVisibility(View.VISIBLE);
				} else
				{
					mPlayIcon.setVisibility(View.GONE);
				}
				// The size text must be a decimal number, because Long.valueOf throws on anything
				// else. When the size or the date is empty the info text is cleared.
				if (!entry.getFileSize().isEmpty() && !entry.getDateModified().isEmpty())
				{
					long file_size = Long.valueOf(entry.getFileSize()).longValue();
					mExtraInfoText.setText(Utils.readableFileSize(file_size)+" "+entry.getDateModified());

				}
				else
				{
					mExtraInfoText.setText("");
				}

				if (mColorLabelTextView != null)
				{
					mColorLabelTextView.setVisibility(View.VISIBLE);
					// A label of "0" or an empty label shows the no-label drawable. Any other
					// value is converted to a background colour.
					if("0".equals(entry.getColorLevel()) || entry.getColorLevel().isEmpty())
					{
						mColorLabelTextView.setBackgroundResource(R.drawable.ic_color_label_no_l);
					}
					else
					{
						mColorLabelTextView.setBackgroundColor(CommonResource.convertLabelToColor(itemView.getContext(),entry.getColorLevel()));
					}
				}

				if (mRatingBar != null)
				{
					mRatingBar.setVisibility(View.VISIBLE);
					// The rating string is converted to a star value, and that value must be
					// parseable as a float.
					String rating = CommonResource.convertRatingToStar(entry.getRating());
					float ratingValue = Float.parseFloat(rating);
					mRatingBar.setRating(ratingValue);
				}
			}else if(obj instanceof FakeGraphDisplay.FakeGraphWrapper)
			{
				// Pending uploads show their status icon and creation time. The label and rating
				// are made invisible but still take up space.
				FakeGraphDisplay.FakeGraphWrapper wrapper = (FakeGraphDisplay.FakeGraphWrapper) obj;
				mPlayIcon.setImageResource(TransferHelper.getStatusDisplayIcon(wrapper.task));
				mPlayIcon.setVisibility(View.VISIBLE);

				mExtraInfoText.setText(TransferHelper.UnixTimeMillisToCalenderString(wrapper.task.getCreateTime()));

				if (mColorLabelTextView != null)
				{
					mColorLabelTextView.setVisibility(View.INVISIBLE);
				}

				if (mRatingBar != null)
				{
					mRatingBar.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Grid tile for an album. Its caption lists the non-zero photo and video counts from the album
	 * entry, for example "12 <photos>" when the video count is "0".
	 */
	public static class QphotoGridAlbumHolder extends QphotoAlbumView.AlbumGridHolder
	{

		public QphotoGridAlbumHolder(View v)
		{
			super(v);
		}

		@Override
		public void extraDataBind(Object obj)
		{
			if(obj instanceof QCL_MediaEntry)
			{
				QCL_MediaEntry item = (QCL_MediaEntry) obj;
				PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) item.getExtraData();
				mTittle.setText(itemAlbum.getAlbumTitle());
				String photoCount = itemAlbum.getPhotoCount();
				String videoCount = itemAlbum.getVideoCount();
				String infoCache = "";
				// Counts are strings, and an empty string or "0" leaves that part out.
				if (!photoCount.isEmpty() && !(photoCount.equals("0")))
				{
					infoCache = photoCount + " " + mInfoText.getContext().getString(R.string.str_photos);
				}
				//TAS device don't support album video
				if (!videoCount.isEmpty() && !(videoCount.equals("0")) && !QCL_BoxServerUtil.isTASDevice())
				{
					if (infoCache.isEmpty())
					{
						infoCache = videoCount + " " + mInfoText.getContext().getString(R.string.str_videos);
					} else
					{
						infoCache += " , " + videoCount + " " + mInfoText.getContext().getString(R.string.str_videos);
					}
				}
				mInfoText.setText(infoCache);
			}
		}
	}
	/**
	 * List row for an album. It builds the same counts caption as the grid tile, shown in the
	 * extra-info text.
	 */
	public static class QphotoListAlbumHolder extends QphotoAlbumView.AlbumListHolder
	{

		public QphotoListAlbumHolder(View v)
		{
			super(v);
		}

		@Override
		public void extraDataBind(Object obj)
		{
			if(obj instanceof QCL_MediaEntry)
			{
				QCL_MediaEntry item = (QCL_MediaEntry) obj;
				PhotoAlbumEntry itemAlbum = (PhotoAlbumEntry) item.getExtraData();
				mTittle.setText(itemAlbum.getAlbumTitle());
				String photoCount = itemAlbum.getPhotoCount();
				String videoCount = itemAlbum.getVideoCount();
				String infoCache = "";
				if (!photoCount.isEmpty() && !(photoCount.equals("0")))
				{
					infoCache = photoCount + " " + mExtraInfoText.getContext().getString(R.string.str_photos);
				}
				//TAS device don't support album video
				if (!videoCount.isEmpty() && !(videoCount.equals("0")) && !QCL_BoxServerUtil.isTASDevice())
				{
					if (infoCache.isEmpty())
					{
						infoCache = videoCount + " " + mExtraInfoText.getContext().getString(R.string.str_videos);
					} else
					{
						infoCache += " , " + videoCount + " " + mExtraInfoText.getContext().getString(R.string.str_videos);
					}
				}
				mExtraInfoText.setText(infoCache);
			}
		}
	}
	/**
	 * Sets or clears the isSelect flag on every entry of allList off the main thread, then reports
	 * the final count to mChangeActionModeHandler.
	 */
	private class SelectAllThread extends Thread
	{
		private boolean isStop = false;
		private boolean selecteAll = false;

		public SelectAllThread(boolean select)
		{
			selecteAll = select;
		}

		/**
		 * Besides interrupting, the override sets isStop. The run loop below does not read either
		 * flag.
		 */
		@Override
		public void interrupt()
		{
			isStop = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			int count = 0;
			// allList is locked, as the loader thread locks it to clear and fill it.
			synchronized (allList)
			{
				// When selecting, every entry is counted, but only entries that were not selected
				// before are passed to the helper, so its counts grow by the real change only. For
				// example, with 2 of 5 entries already selected, 3 onSelected calls are made and
				// the count becomes 5.
				if(selecteAll)
				{
					selectAllMode = QphotoBasePageFragment.SelectAllMode.SELECT_ALL;
					for(QCL_MediaEntry item: allList)
					{
						// The old flag is read before setSelect, because onSelected uses the new
						// flag to add 1 or subtract 1.
						boolean wasSelected = item.isSelect();
						item.setSelect(true);
						count++;
						if(!wasSelected)
						{
							selectHelper.onSelected(item, false);
						}
					}
					selectHelper.updateMenu();
				}else
				{
					selectAllMode = QphotoBasePageFragment.SelectAllMode.NOT_SELECT_ALL;
					for(QCL_MediaEntry item: allList)
					{
						item.setSelect(false);
					}
					selectHelper.reset();
				}
			}
			// Called again after the lock is released, so a menu change caused by the reset in the
			// deselect branch is also posted.
			selectHelper.updateMenu();
			Message msg = mChangeActionModeHandler.obtainMessage();
			msg.what = ACTION_MODE_SELECT_ALL;
			// Deselecting reports 0, which the handler writes directly into mSelectItemCount.
			msg.arg1 = selecteAll ? count:0;
			mChangeActionModeHandler.sendMessage(msg);
		}

	}
	/**
	 * Keeps counts of selected albums and selected media, and derives a select type from them.
	 * When the type changes, it posts one action-mode invalidation to the main looper.
	 */
	private class MixSelectedTypeHelper implements Handler.Callback
	{
		static final int selectAlbumItemOnly = 1;
		static final int selectMediaItemOnly = 0;
		static final int selectBoth = 2;
		static final int selectNone = -1;
		/**
		 * Starts as selectNone and changes only through refresh or reset.
		 */
		private int selectType = MixSelectedTypeHelper.selectNone;

		private int albumSelectCount = 0;
		private int mediaSelectCount = 0;
		/**
		 * Message code used only by this helper's own handler.
		 */
		public final int MSG_INVALIDATE_ACTION_MENU = 9487;
		private Handler mPostHandler;
		/**
		 * True while the action-mode menu matches selectType. refresh sets it to false when the
		 * type changes, and handleMessage sets it back only after an invalidation succeeds.
		 */
		private boolean updateMenuFired = true;

		/**
		 * The handler is bound to the main looper, so invalidation always runs on the UI thread,
		 * even when a select-all worker calls in.
		 */
		private MixSelectedTypeHelper()
		{
			mPostHandler = new Handler(Looper.getMainLooper(),this);
		}
		public int getCurrentSelectType()
		{
			return selectType;
		}
		/**
		 * Clears the counts and the type without touching updateMenuFired, so a pending menu
		 * update still runs.
		 */
		public void reset()
		{
			selectType = MixSelectedTypeHelper.selectNone;
			albumSelectCount = 0;
			mediaSelectCount = 0;
		}
		/**
		 * Derives the type from the counts: both above zero gives selectBoth, then albums only,
		 * then media only, otherwise selectNone.
		 */
		public void refresh()
		{
			int tempSelectType;
			if (albumSelectCount > 0 && mediaSelectCount > 0)
			{
				tempSelectType = selectBoth;
			}else if(albumSelectCount > 0)
			{
				tempSelectType = selectAlbumItemOnly;
			}else if(mediaSelectCount > 0)
			{
				tempSelectType = selectMediaItemOnly;
			}else
			{
				tempSelectType = selectNone;
			}

			if(selectType != tempSelectType)
			{
				updateMenuFired = false;
				selectType = tempSelectType;
			}

		}

		/**
		 * Posts an invalidation only while a type change is waiting. Repeated calls before the
		 * message runs are merged in handleMessage.
		 */
		public void updateMenu()
		{
			if(!updateMenuFired)
			{
				mPostHandler.sendEmptyMessage(MSG_INVALIDATE_ACTION_MENU);
			}
		}

		/**
		 * Maps the type to a menu: albums only get the album menu, a mix gets the mixed menu,
		 * media only get the page's normal menu, and nothing selected gives -1.
		 */
		public int getCurrentActionMenuId()
		{
			switch (getCurrentSelectType())
			{
				case MixSelectedTypeHelper.selectAlbumItemOnly:
					return R.menu.album_action_mode;
				case MixSelectedTypeHelper.selectBoth:
					return R.menu.multi_select_mode_various_type;
				case MixSelectedTypeHelper.selectMediaItemOnly:
					return getActionModeMenuID();
				case MixSelectedTypeHelper.selectNone:
					return -1;
			}
			return -1;
		}

		public void onSelected(QCL_MediaEntry item)
		{
			onSelected(item, true);
		}
		/**
		 * Must be called after the item's flag has changed, because the flag decides between +1
		 * and -1. For example, selecting an album and then a photo gives counts 1 and 1 and the
		 * type selectBoth.
		 */
		public void onSelected(QCL_MediaEntry item,boolean needUpdateMenu)
		{
			if(item.getMediaType().equals("album"))
			{
				// A deselection lowers the matching count by one.
				albumSelectCount += item.isSelect() ? 1:-1;
			}else
			{
				mediaSelectCount += item.isSelect() ? 1:-1;
			}
			refresh();
			if(needUpdateMenu)
			{
				updateMenu();
			}
		}

		/**
		 * Removes any queued copies so several posts cause one invalidation. If
		 * invalidateActionMode returns false, updateMenuFired stays false and the next updateMenu
		 * tries again.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == MSG_INVALIDATE_ACTION_MENU)
			{
				mPostHandler.removeMessages(MSG_INVALIDATE_ACTION_MENU);
				if(!updateMenuFired)
				{
					if(invalidateActionMode())
					{
						updateMenuFired = true;

					}
				}
			}
			return true;
		}
	}
}
