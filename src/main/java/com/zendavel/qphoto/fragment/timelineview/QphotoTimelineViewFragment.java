/*
 * Shows the station's photos and videos as a grid grouped under date headers, with an optional
 * month filter and a leading group of uncompleted instant upload tasks. refreshContents starts a
 * LoadNasXmlList worker that fetches a page of media and the timeline through PhotoStationAPI,
 * fills allList and ListTimeline, and posts to handlerOnNasXmlDataFinished, whose showContents
 * rebuilds the grid on the main thread by slicing allList by each date's item count. Reaching the
 * end of the grid loads the next page. A full reload first joins the previous worker, because both
 * share allList, ListAllData and mPageInfo. Multi-select runs through ActionBarCallBack and
 * mChangeActionModeHandler, which keeps mSelectItemCount in step with item selection, and drives
 * the map, share, download, tag, copy and delete actions; a transfer listener registered in
 * onResume and removed in onPause keeps the upload group current.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimeLineEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.FakeGraphDisplay;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoSwtichFileTypePageFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.photo.SelectSharedPhotosActivity;
import com.zendavel.qphoto.search.QphotoSearchResultParent;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.BaseTransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uicomponent.DateFilterChoice;
import com.zendavel.qphoto.uicomponent.OnDateFilterListener;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DialogResultCallback;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TagChangeDialogItem;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Receives every grid callback itself (image loading, clicks, selection, header events, end of
 * data), pull-to-refresh, and the results of the tag, colour label and rating dialogs; initUI
 * wires all of these up.
 */
public class QphotoTimelineViewFragment extends QphotoSwtichFileTypePageFragment implements QBU_RecycleView.OnImageLoadingListener,
        QBU_RecycleView.OnItemLongClickListener, QBU_RecycleView.OnItemClickListener,
        QBU_RecycleView.OnItemSelectListener, QBU_RecycleView.OnItemInfoClickListener,
        QBU_HeaderGridListViewV2.OnHeaderLongClickListener, QBU_RecycleView.OnDataEndReachedListener,
        SwipeRefreshLayout.OnRefreshListener, QBU_HeaderGridListViewV2.OnHeaderSelectListener,
        QBU_HeaderGridListViewV2.OnHeaderClickListener, DialogResultCallback
{


    /**
     * All time line list
     */
    protected ArrayList<PhotoTimeLineEntry> mAllTimelineList = new ArrayList<>();

    /**
     * Save the time line list after the time line date filter change
     */
    protected ArrayList<PhotoTimeLineEntry> mDateFilterList = new ArrayList<>();

    /**
     * Timeline groups that showContents walks to build the date headers. A load replaces it with
     * the date filter's list when that list has data, and narrows it to a single month when
     * byMonth is set.
     */
    protected PhotoTimelineListData ListTimeline = null;

    /**
     * Set to true by DeleteFile once it starts processing a selected entry, and reset to false at
     * the start of each delete run.
     */
    private boolean needRefresh = false;
    /**
     * Most recent loader or delete thread. A full reload joins it before loading, while paging and
     * transfer updates check isAlive so they do not overlap it.
     */
    private Thread mProcessThread = null;
    private boolean isExitTimelineThread = false;
    /**
     * Whether the action bar shows the date filter custom view. It is decided after each load from
     * the date filter list size, and reapplied in init when data is kept.
     */
    private boolean isShowDateFilterMode = false;
    /**
     * Display config for instant upload items, built with both flags false, unlike mConfig below,
     * which is used for station media items.
     */
    private QBU_DisplayConfig mInstantConfig = new QBU_DisplayConfig(false,false);
    private QBU_DisplayConfig mConfig = new QBU_DisplayConfig(true,true);

    private RelativeLayout nofileLayoutAll = null;
    private QBU_HeaderGridListViewV2 mHeaderGridListView = null;

    private TextView noSuchTypeofFileTextView = null;

    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    private ChromeCastManager mCastManager = null;
    private MenuItem mediaRouteMenuItem = null;

    /**
     * Listener handed to every new DateFilterChoice; picking a month stores it in byMonth and
     * reloads from page one.
     */
    private OnTimelineDateFilterListener mTimelineDateFilterListener = null;
    /**
     * Set by the month listener just before a reload, and cleared by LoadNasXmlList whenever it
     * starts a fresh load.
     */
    private boolean isChangeDateFilter = false;
    private DateFilterChoice mDateFilterChoice;
    /**
     * Month picked in the date filter, compared with each timeline entry's getDisplayYearMonth. An
     * empty string means no month filter; init and ShowFileType reset it to empty.
     */
    private String byMonth = "";

    /**
     * Background thread that writes select flags into allList; selectAll interrupts and joins the
     * previous one before starting another.
     */
    private SelectAllThread selectAllThread = null;

    /**
     * Set when the user starts an upload or opens add-photo from this page; onResume reloads once
     * because of it and then clears it.
     */
    private boolean hasUploadeFile = false;
    private boolean isDeleteMode = false;

    /**
     * Host activity callbacks for data start, data complete and delete complete; onAttach sets it
     * and onDetach clears it.
     */
    private ViewPageFragmentCallback mCallbacks = null;

    /**
     * Instant upload tasks shown as the first group in the grid. The transfer service keeps it
     * updated, and onPause resets it.
     */
    FakeGraphDisplay mFakeGraphList = null;
    /**
     * View type ids returned by registerViewModeLayoutMapping in initUI; every addHeaderGroup call
     * passes this pair.
     */
    private int itemViewType = 0;
    private int headerViewType = 0;

    /**
     * Builds the fragment with the page description stored under the page_content argument key,
     * where the base page class can read it.
     */
    public static QphotoTimelineViewFragment newInstance(PSPageWrapperEntry pageInfo) {
        QphotoTimelineViewFragment fragment = new QphotoTimelineViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("page_content", pageInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean init(ViewGroup container) {

        if (!super.init(container)) {
            return false;
        }

        // The cast manager is only obtained when the feature flag is on; doPrepareOptionsMenu adds
        // the cast button only when this is non-null.
        if (CommonResource.isChromeCastEnable) {
            mCastManager = QphotoApplication.getCastManager(getActivity());
        }
        if (mCommandResultController == null) {
            mCommandResultController = new QBW_CommandResultController();
        } else {
            mCommandResultController.reset();
        }

        // A fresh instant upload list for the current page is created on every init, so upload
        // tasks from an earlier view are not kept.
        mFakeGraphList = new FakeGraphDisplay(getCurrentPageInfo());


        byMonth = "";
        initUI(container);
        // No data yet: refreshContents(0) resets paging and fetches page one on a worker thread.
        if (ListAllData == null) {
            refreshContents(0);
        } else {
            // The date filter bar is shown only when the kept data list has entries; a missing or
            // empty list hides it.
            if (ListAllData.getList() == null || ListAllData.getList().size() <= 0) {
                isShowDateFilterMode = false;
            } else {
                isShowDateFilterMode = true;
            }

            // Reuses the click listener of the last DateFilterChoice, so the restored bar still
            // opens the month popup.
            if (mDateFilterChoice != null && mDateFilterChoice.getDatePopupListener() != null) {
                showDateFilterModeListener(mDateFilterChoice.getDatePopupListener());
            } else {
                showDateFilterModeListener(null);
            }

            showDateFilterMode(isShowDateFilterMode);
            showContents();
            getActivity().invalidateOptionsMenu();
        }

        return true;
    }

    @Override
    protected void initUI(ViewGroup container) {
        mSwipeRefreshLayout = container.findViewById(R.id.swipe_refresh_layout);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        hasTimelineMode = true;
        mHeaderGridListView = container.findViewById(R.id.asset_grid);
        mHeaderGridListView.setHasStableId(true);
        mHeaderGridListView.avoidRedundantImageLoad();//enable avoid redundant image loading action
        mHeaderGridListView.prepare();
        mHeaderGridListView.setOnItemSelectListener(this);
        mHeaderGridListView.setOnHeaderSelectListener(this);
        mHeaderGridListView.setOnHeaderClickListener(this);

        mHeaderGridListView.setOnItemClickListener(this);
        mHeaderGridListView.setOnItemLongClickListener(this);
        mHeaderGridListView.setOnImageLoadingListener(this);
        mHeaderGridListView.setOnItemInfoClickListener(this);
        mHeaderGridListView.setOnDataEndReachedListener(this);
        mHeaderGridListView.setOnHeaderLongClickListener(this);

        mHeaderGridListView.setTitleTextEllipsizeMarqueeEnable(true);
        mHeaderGridListView.enableTouchDrag(true);

        // The registration ids feed registerViewModeLayoutMapping with the same id for both view
        // modes, so items and headers keep one layout each.
        int photoViewType = mHeaderGridListView.registerLayoutPair(QphotoGridListFragment.QphotoGridHolder.class,R.layout.qphoto_base_graph_media_item);
        int headerType = mHeaderGridListView.registerLayoutPair(QphotoTimelineHeaderHolder.class,R.layout.qphoto_base_timeline_header);
        itemViewType = mHeaderGridListView.registerViewModeLayoutMapping(photoViewType, photoViewType);
        headerViewType = mHeaderGridListView.registerViewModeLayoutMapping(headerType,headerType);

        // Must come after mHeaderGridListView is set above, because notifyColumnCountChanged skips
        // the column update while the grid is null.
        notifyColumnCountChanged(getResources().getConfiguration());

        nofileLayoutAll = container.findViewById(R.id.noFileLayoutAll);
        noSuchTypeofFileTextView = container.findViewById(R.id.NoSuchTypeofFileTextView);

        // Picking a file type in the base page's selector switches the page's file type and
        // reloads from page one.
        setFileTypeListener(new OnFileTypeListener() {
            @Override
            public void invokeFileTypeSelect(int fileType) {
                ShowFileType(fileType);
            }
        });

        mTimelineDateFilterListener = new OnTimelineDateFilterListener();

        // The per-item popup menu from the base page is handled by
        // OnGridModePopupMenuItemClickListener.
        setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());
    }

    @Override
    protected void deinit() {
        deInitUI();
    }

    @Override
    protected void deInitUI(){
        // With the grid reference gone, later notifyColumnCountChanged calls skip the column
        // update.
        mHeaderGridListView = null;
        mTimelineDateFilterListener = null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        super.doConfigurationChanged(newConfig);
        notifyColumnCountChanged(newConfig);
    }

    @Override
    public void notifyColumnCountChanged(Configuration newConfig){
        if(!isAdded()){
            return;
        }
        if (newConfig == null) {
            // Callers may pass null; the current resources configuration is used instead.
            newConfig = getResources().getConfiguration();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }

        if (mHeaderGridListView != null) {
            int gridNumber = Constants.GRID_NUMBER;
            // The menu subtraction applies only when the host is a QBU_MainFrameWithSlideMenu and
            // the orientation is landscape; otherwise the shared grid number is used as is.
            if(getActivity() instanceof QBU_MainFrameWithSlideMenu && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                if(((QBU_MainFrameWithSlideMenu)getActivity()).willFixSlideMenuDisplayOnLandscapeMode()){
                    gridNumber = gridNumber - getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
                }
            }
            mHeaderGridListView.setColumnCount(gridNumber);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        int fileType = SystemConfig.DISPLAY_FILETYPE;
        if (mPageInfo != null && mPageInfo.getMenuType() == 6)
        {
            fileType = 0;
        }
        if (mPageInfo != null) mPageInfo.setFileType(fileType);
        // Activity that create this fragment must implement its callbacks
        if (!(activity instanceof ViewPageFragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (ViewPageFragmentCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        showDateFilterMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageInfo != null && mPageInfo.getAlbumContent() != null && mPageInfo.getAlbumContent().getAlbumType() != 3 && mPageInfo.getAlbumContent().getAlbumType() != 4
                && hasUploadeFile) {
            refreshContents(0);
        }
        hasUploadeFile = false;

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {

                // The count taken before the sync is compared afterwards, so an unchanged upload
                // list does not rebuild the whole grid.
                int prevListCount = mFakeGraphList.getDisplayList().size();
                UploadTaskManager.UploadTaskList taskList = service.doWith(TransferServiceV2.Upload).getTaskList();
                getInstantList(taskList.instantUploadUncompleted,taskList.complete);
                if(prevListCount != mFakeGraphList.getDisplayList().size()){
                    showContents();
                }
                service.doWith(TransferServiceV2.Upload).addTransStateListener(mTransferStateListener);
            }
        });

    }

    /**
     * Passes the uncompleted and completed task lists to mFakeGraphList, which derives the entries
     * shown in the instant upload group.
     */
    private void getInstantList(ArrayList<TransferTask> uncompleteList , ArrayList<TransferTask> completeList){

        mFakeGraphList.updateCurrentRunningTask(uncompleteList,completeList);
        mFakeGraphList.getDisplayList();
    }

    @Override
    public void onPause() {
        super.onPause();

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                service.doWith(TransferServiceV2.Upload).removeTransferStateListener(mTransferStateListener);
            }
        });

        mFakeGraphList.reset();
    }

    /**
     * Inflater saved by doCreateOptionsMenu for use in doPrepareOptionsMenu, which therefore
     * relies on create having run first.
     */
    MenuInflater mInflater = null;

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mInflater = inflater;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null || !(parentActivity instanceof QphotoMainPageActivity) || mPageInfo == null) {
            return;
        }

        QphotoMainPageActivity drawerActivity = (QphotoMainPageActivity) parentActivity;
        if (drawerActivity != null && ((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {
            return;
        }
        MenuInflater inflater = mInflater;
        // Clearing first keeps repeated prepare calls from stacking duplicate items.
        menu.clear();

        if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon()) {
            if (mCastManager != null) {
                inflater.inflate(R.menu.chrome_cast_menu, menu);
                mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            }
        }

        if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
            inflater.inflate(R.menu.action_menu_multizone_item, menu);
            menu.findItem(R.id.action_select_output_device);
        }

        if (mPageInfo.hasSearchFilter()) {
            if (mPageInfo.getMenuType() == 5) {
                inflater.inflate(R.menu.action_menu_timeline_smartalbum, menu);
            } else if (mPageInfo.getMenuType() == 4) {
                inflater.inflate(R.menu.action_menu_timeline_album, menu);
            } else {
                inflater.inflate(R.menu.search_menu, menu);
            }

            menu.removeItem(R.id.search);
            menu.removeItem(R.id.adv_search);
        } else {
            PSAlbumWrapperEntry psAlbumWrapperEntry = mPageInfo.getAlbumContent();
            if (null == psAlbumWrapperEntry) {
                inflater.inflate(R.menu.action_menu_timeline, menu);
            } else {
                // Album types 1, 5 and 6 share the smart album menu resource, 2 uses the face
                // menu, 3 and 4 the recently menu, and any other type the album menu.
                switch (psAlbumWrapperEntry.getAlbumType()) {
                    case 1:
                    case 5:
                    case 6:
                        inflater.inflate(R.menu.action_menu_timeline_smartalbum, menu);
                        break;
                    case 2:
                        inflater.inflate(R.menu.action_menu_face, menu);
                        break;
                    case 3:
                    case 4:
                        inflater.inflate(R.menu.action_menu_timeline_recently, menu);
                        break;
                    default:
                        inflater.inflate(R.menu.action_menu_timeline_album, menu);
                        break;
                }
            }
            // Only the unfiltered branch hands the search item to the base class; the filtered
            // branch has just removed it.
            setActionMenuSearchItem(menu.findItem(R.id.search));
        }

        MenuItem map_mode_menu = menu.findItem(R.id.map_mode);
        if (map_mode_menu != null) {
            if (QCL_BoxServerUtil.isTASDevice()) {
                map_mode_menu.setVisible(false);
            }
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        QphotoMainPageActivity drawerActivity = (QphotoMainPageActivity) getActivity();

        if (drawerActivity == null || mPageInfo == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.adv_search:
                drawerActivity.doAction(4, mPageInfo);
                return true;

            case R.id.multiple_select:
                // Manual entry into multi-select uses the same callback as a long press on an item
                // or a header.
                startActionMode(new ActionBarCallBack());
                return true;

            case R.id.upload:
                if(!checkWritableAuthority(mSession)){
                    Toast.makeText(getActivity(), R.string.str_permission_readonly,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                if (checkAlbumPermission()) {
                    Toast.makeText(getActivity(), R.string.str_permission_readonly,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                hasUploadeFile = true;
                drawerActivity.doAction(3, mPageInfo);
                return true;

            case R.id.addphoto:
                if (checkAlbumPermission()) {
                    Toast.makeText(getActivity(), R.string.str_permission_readonly,
                            Toast.LENGTH_LONG).show();
                } else {
                    hasUploadeFile = true;
                    Intent intent = new Intent();
                    intent.putExtra("server", mServer);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    // Add photo passes the album id, or an empty string when the page has no
                    // album, to SelectSharedPhotosActivity.
                    bundle.putString("albumId", mPageInfo.getAlbumContent() != null ? mPageInfo.getAlbumContent().getAlbumId() : "");
                    intent.putExtras(bundle);
                    intent.setClass(getActivity(), SelectSharedPhotosActivity.class);
                    startActivity(intent);
                }
                return true;

            case R.id.refresh:
                refreshContents(0);
                return true;

            case R.id.viewMode:
                Fragment mFragment = drawerActivity.getVisibleFragmentFromMainContainer();
                // Inside a search result container, the view mode dialog comes from that parent
                // fragment instead of the activity.
                if (mFragment instanceof QphotoSearchResultParent) {
                    ((QphotoSearchResultParent) mFragment).createViewModeDialog();
                } else {
                    drawerActivity.createViewModeDialog();
                }
                return true;
        }

        return false;
    }

    @Override
    public boolean processBackPressed() {

        return super.processBackPressed();
    }

    @Override
    public void showFileSelectDlg(boolean isHome) {
        if (getActivity() == null || mServer == null || mActionBar == null)
            return;
        if (mPageInfo == null) {
            return;
        }

        if (isHome) {
            if (mPageInfo.getAlbumContent() != null) {
                PSAlbumWrapperEntry albumWrapperEntry = mPageInfo.getAlbumContent();
                if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mServer.getFWversion()))
                {
                    if (QCL_BoxServerUtil.isTASDevice()) {
                        createFileSelectDlg(false, albumWrapperEntry.getAlbumName(), true);
                        mActionBar.setTitle(albumWrapperEntry.getAlbumName());
                    } else {
                        if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
                            createFileSelectDlg(albumWrapperEntry.getNameId().isEmpty() ? true : false, albumWrapperEntry.getAlbumName(), true);
                            mActionBar.setTitle(!albumWrapperEntry.getNameId().isEmpty() ? albumWrapperEntry.getAlbumName() : "");
                        } else {
                            createFileSelectDlg(albumWrapperEntry.getNameId().isEmpty() ? true : false, albumWrapperEntry.getAlbumName(), false);
                            mActionBar.setTitle(albumWrapperEntry.getAlbumName());
                        }
                    }

                } else {
                    createFileSelectDlg(false, albumWrapperEntry.getAlbumName(), true);
                    mActionBar.setTitle(albumWrapperEntry.getAlbumName());
                }
            } else {
                if (QCL_BoxServerUtil.isTASDevice()) {
                    createFileSelectDlg(false, Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)), false);
                    mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)));
                } else {
                    if (Constants.USE_CUSTMIZE_FILE_SELECT_UI) {
                        createFileSelectDlg(true, Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)), true);
                        mActionBar.setTitle("");
                    } else {
                        createFileSelectDlg(true, Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)), false);
                        mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)));
                    }
                }
            }
        } else {
            // Outside the home view the flag is false with an empty label, and the title is always
            // the select menu string.
            createFileSelectDlg(false, "", true);
            mActionBar.setTitle(Utils.getSelectMenuString(getActivity(), Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE)));
        }
    }

    @Override
    public void OnDataEndReached(int filteredItemCurrentPosition) {
        if (allList != null && mPageInfo != null && allList.size() < mPageInfo.getTotalItemNumber()) {
            refreshContents(1);
        }
    }

    @Override
    public void onImageLoadingRequest(int i, ImageView imageView, Object dataObject) {

        if(dataObject instanceof FakeGraphDisplay.FakeGraphWrapper) {

            TransferTask task = ((FakeGraphDisplay.FakeGraphWrapper)dataObject).task;
            QphotoDefaultImageOptions.Type type = QphotoDefaultImageOptions.Type.VIDEO;
            boolean isPhoto = false;
            if(task.getMineType().startsWith("image/")){
                type = QphotoDefaultImageOptions.Type.PHOTO;
                isPhoto = true;
            }

            String  cacheImageName = ExtraThumbnailHelper.getLocalCacheName(task.getUid(),task.getName());

            File cacheFile = ExtraThumbnailHelper.getThumbnailFile(getActivity(), cacheImageName);

            if(cacheFile != null){
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(cacheFile.getAbsolutePath(), cacheImageName, imageView);
            }else if(task.getFileId() != null && task.getFileId().isEmpty() == false){

                // The request asks for the display-size thumbnail of the uploaded file, marked as
                // photo or video to match the MIME check above.
                String requestString = PSRequestConfig.formatThumbnailRequestString(mSession,task.getFileId(), isPhoto?"photo":"video","1" ,"display");
                PhotoDisplayUtil.getInstance().displayImage(mSession,requestString ,cacheImageName ,type,imageView,null,R.drawable.ic_photo_list,null);
            }else{
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(task.getLocalFilePath(), cacheImageName, imageView);
            }
        }else {
            PhotoDisplayUtil.getInstance().DisplayThumbImage(((QCL_MediaEntry) dataObject), mSession, imageView, null, R.drawable.ic_photo_list);
        }
    }

    @Override
    public void onItemClick(int i, Object dataObject) {

        if(dataObject instanceof QCL_MediaEntry){
            if (mPageInfo == null) {
                return;
            }
            Utils.getCurrentSelectMenuItem(SystemConfig.SELECTMENU_TYPE);
            QCL_MediaEntry mediaEntry = (QCL_MediaEntry)dataObject;
            // indexOf matches by equals on the same list that feeds the player, so the index lines
            // up with the contents passed below.
            int selectIndex = allList.indexOf(dataObject);
            PSPageWrapperEntry newPageInfo = new PSPageWrapperEntry(mPageInfo);


            newPageInfo.setSelectedIndex(selectIndex);
            MediaPlayListV2 listInfo = MediaPlayListV2.prepareList()
                    .withSource(0)
                    .withPageInfo(newPageInfo)
                    .setContents(allList)
                    .atIndex(selectIndex)
                    .Build(getActivity());

            MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(),listInfo,selectIndex);
        }
    }

    @Override
    public void onItemLongClick(int i, Object dataObject) {
        startActionMode(new ActionBarCallBack());
    }

    @Override
    public void onItemSelect(int i, boolean b, Object dataObject) {
        if (mMode == 1 && dataObject instanceof QCL_MediaEntry) {
            QCL_MediaEntry entry = (QCL_MediaEntry) dataObject;
            if ("photo".equals(entry.getMediaType()) || "video".equals(entry.getMediaType())) {
                if (entry.isSelect() != b) {
                    (entry).setSelect(b);
                    Message msg = mChangeActionModeHandler.obtainMessage();
                    msg.what = ACTION_MODE_COUNTER;
                    msg.arg1 = b ? ACTION_MODE_COUNTER_ADD : ACTION_MODE_COUNTER_SUBTRACT;
                    mChangeActionModeHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshContents(0);
    }

    @Override
    public void onHeaderLongClick(int headerIndex, Object headerTag) {
        startActionMode(new ActionBarCallBack());
    }

    @Override
    public void OnDialogConfirm(BaseDialogItem dialog) {
        if (dialog instanceof TagChangeDialogItem) {
            TagChangeDialogItem item = (TagChangeDialogItem) dialog;
            String tag = item.inputText;
            doAddTagChange(mSelectedList, tag, item.getTagType());
        } else if (dialog instanceof ColorLabelSelectDialogItem) {
            ColorLabelSelectDialogItem item = (ColorLabelSelectDialogItem) dialog;
            TreeMap<Integer, Boolean> indexMap = item.getSeletIndexMap();
            String colorName = null;
            for (int seletIdx : indexMap.keySet()) {
                colorName = item.getSelectableList().get(seletIdx);
            }
            doColorLabelChange(mSelectedList, colorName);
        } else if (dialog instanceof RatingSelectDialogItem) {
            RatingSelectDialogItem item = (RatingSelectDialogItem) dialog;
            float rating = item.rating;
            int ratingLevel = (int) (rating * 100 / 5);
            String ratnigText = Integer.toString(ratingLevel);
            doRattingChange(mSelectedList, ratnigText);
        }
    }

    @Override
    public void OnDialogDismiss() {
        closeActionMode();
    }


    /**
     * Switches the page's file type, clears the month filter and reloads from page one.
     */
    public void ShowFileType(int fileTypy) {
        mPageInfo.setFileType(fileTypy);
        //Reset time line month filter setting
        byMonth = "";
        refreshContents(0);

    }

    @Override
    public void onHeaderSelect(int headerIndex, boolean isSelected, Object headerTag) {

    }

    @Override
    public void onHeaderClick(int headerIndex, Object headerTag) {

    }

    @Override
    public void OnItemInfoClick(int i, View view, Object dataObject) {

    }

    /**
     * Handles month picks from the date filter popup: it stores the month and reloads from page
     * one, and the loader then narrows ListTimeline to that month.
     */
    class OnTimelineDateFilterListener implements OnDateFilterListener {

        @Override
        public void invokeDateFilter(String month) {
            isChangeDateFilter = true;
            byMonth = month;
            refreshContents(0);
        }
    }

    /**
     * Sets the select flag on every loaded entry off the main thread and records the matching
     * selectAllMode. Holding the allList lock keeps it from interleaving with the loader clearing
     * or filling the list.
     */
    private class SelectAllThread extends Thread {
        private boolean selecteAll;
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
            // allList is locked, as the loader thread locks it to clear and fill it.
            synchronized (allList) {
                if (selecteAll) {
                    selectAllMode = SelectAllMode.SELECT_ALL;
                    for (int i = 0; i < allList.size(); i++) {
                        allList.get(i).setSelect(true);
                    }
                } else {
                    selectAllMode = SelectAllMode.NOT_SELECT_ALL;
                    for (int i = 0; i < allList.size(); i++) {
                        allList.get(i).setSelect(false);
                    }
                }
            }
        }
    }

    /**
     * Updates the grid's check marks at once and sets the counter, through the handler, to
     * allList.size() or 0. It then replaces any running SelectAllThread, interrupting and joining
     * it on the calling thread before starting one for the new state. Joining first keeps two
     * threads from writing opposite flags at the same time.
     */
    private void selectAll(boolean isSelect) {
        if (mHeaderGridListView != null) {
            mHeaderGridListView.selectAll(isSelect);
            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = ACTION_MODE_SELECT_ALL;
            // The count message is queued before the background flag update finishes, so the title
            // shows the new count immediately.
            msg.arg1 = isSelect ? allList.size() : 0;
            mChangeActionModeHandler.sendMessage(msg);
        }

        if (selectAllThread != null) {
            selectAllThread.interrupt();
            try {
                selectAllThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        selectAllThread = new SelectAllThread(isSelect);
        selectAllThread.start();
    }

    /**
     * Keeps the selection counter on the main thread. Add and subtract messages adjust the count
     * and switch selectAllMode to SELECT_ALL once it reaches allList.size(). Select-all messages
     * set the count outright, and exit resets the mode and clears every selection. Each message
     * ends by writing the count into the action mode title.
     */
    public Handler mChangeActionModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_MODE_COUNTER:
                    if (msg.arg1 == ACTION_MODE_COUNTER_ADD) {
                        mSelectItemCount++;
                    } else {
                        mSelectItemCount--;
                    }
                    if (allList != null) {
                        // For example, with 10 loaded entries the tenth add makes the mode
                        // SELECT_ALL, and the next subtract makes it NOT_SELECT_ALL again.
                        selectAllMode = mSelectItemCount < allList.size() ? SelectAllMode.NOT_SELECT_ALL : SelectAllMode.SELECT_ALL;
                    }
                    break;
                case ACTION_MODE_SELECT_ALL:
                    mSelectItemCount = msg.arg1;
                    break;
                case ACTION_MODE_EXIT:
                    mMode = 0;
                    selectAll(false);
                    break;
            }
            setActionModeTittle("" + mSelectItemCount);
        }
    };

    /**
     * Drives multi-select mode. Entering disables pull-to-refresh and puts the grid in action
     * mode. Each action first rebuilds mSelectedList from the select flags in allList. Leaving
     * restores the grid and posts a delayed exit message.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        int mActionDestroyCount = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionDestroyCount++;
            mMode = 1;
            mHeaderGridListView.setActionMode(true);
            // Stops any running refresh indicator and disables pull-to-refresh until
            // onDestroyActionMode enables it again.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getActionModeMenuID(), menu);

            if (QCL_BoxServerUtil.isTASDevice()) {
                menu.removeItem(R.id.map_mode);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fully built in onCreateActionMode, so there is nothing to update here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With nothing loaded, select-all is ignored and every other action shows the
            // empty-selection dialog.
            if (allList.size() == 0) {
                if (item.getItemId() == R.id.select_all_menu) {
                    return true;
                }
                showEmptySelectDlg();
                return true;
            }
            // mSelectedList is rebuilt from the flags in allList on every click, so it reflects
            // both single taps and select-all.
            if (mSelectedList.size() > 0) {
                mSelectedList.clear();
            }
            for (int i = 0; i < allList.size(); i++) {
                if (allList.get(i).isSelect()) {
                    mSelectedList.add(allList.get(i));
                }
            }
            switch (item.getItemId()) {
                case R.id.map_mode: {
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    if (isAdded()) {
                        if (!addToMapView(mServer, mSelectedList)) {
                            Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
                case R.id.share_link: {
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    addToSharingLinks(mServer, mSelectedList);
                    return true;
                }
                case R.id.share_now: {
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    addToSharingNow(mServer, mSelectedList);
                    return true;
                }
                case R.id.delete_menu:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    if (checkAlbumPermission()) {
                        Toast.makeText(getActivity(), R.string.str_albums_no_permission,
                                Toast.LENGTH_LONG).show();
                    } else {
                        deleteData();
                    }
                    return true;
                case R.id.select_all_menu:
                    // Toggles based on selectAllMode, which the counter handler switches to
                    // SELECT_ALL once every loaded entry is selected.
                    if (selectAllMode == SelectAllMode.NOT_SELECT_ALL) {
                        selectAll(true);
                    } else {
                        selectAll(false);
                    }
                    return true;
                case R.id.action_mode_play_item:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    } else {
                        // Plays only the selected entries from index 0, then finishes action mode,
                        // which posts the exit message that clears the selection.
                        MediaPlayListV2 listInfo = MediaPlayListV2.prepareList()
                                .withSource(0)
                                .setContents(mSelectedList)
                                .atIndex(0)
                                .Build(getActivity());
                        MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(),listInfo,0);
                        mode.finish();
                        return true;
                    }
                case R.id.download_to_dcim:{
                    // Downloads go to the DCIM folder here and to the download folder below, and
                    // the helper's result is returned as the handled flag.
                    return startDownloadItems(mSelectedList,true);
                }
                case R.id.download_to_downloadfolder:{
                    return startDownloadItems(mSelectedList,false);
                }
                case R.id.add_tags:
                    // The tag dialog's result comes back through OnDialogConfirm, which applies it
                    // to the mSelectedList built above.
                    showAddTagDialogs();
                    return true;
                case R.id.copy_to_album_menu:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    startCopyToAlbumActivity(mSelectedList);
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionDestroyCount = 0;
            mSelectItemCount = 0;
            if (mHeaderGridListView != null) {
                mHeaderGridListView.setActionMode(false);
            }
            mSwipeRefreshLayout.setEnabled(true);
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;
            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = ACTION_MODE_EXIT;
            mChangeActionModeHandler.sendMessageDelayed(msg, 300);
        }

    }

    /**
     * Fetches one page of media, plus the timeline, on a worker thread. With newData true it
     * resets the page to 0 and the total to -1 and clears the lists, so the request asks for page
     * 1; otherwise the stored page is incremented. It checks the controller for cancellation
     * before and after acquiring the session, fetches by menu type, rebuilds the timeline through
     * DateFilterChoice and applies the month filter. It then appends to allList under its lock and
     * posts 0 for a fresh load or 1 for a further page.
     */
    private class LoadNasXmlList implements Runnable {

        public boolean isCalledFromLocal = true;
        public boolean newData = true;

        public LoadNasXmlList(boolean _newData) {
            newData = _newData;
        }

        @Override
        public void run() {
            // Captured once, because getActivity can become null while the thread runs; the UI
            // posts below use this reference.
            final Activity activity = getActivity();
            if(activity != null && mPageInfo != null){

                if (mCommandResultController.isCancelled()) {
                    return;
                }
                // The session is acquired on this worker thread for every load, with the shared
                // controller so that a cancel can stop it.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                }

                isAdmin = mSession.isAdmin();
                userId = mSession.getServerUserID();
                if (ListAllData == null) {
                    ListAllData = new PhotoListData();
                } else {
                    ListAllData.clear();
                }

                if (ListTimeline == null) {
                    ListTimeline = new PhotoTimelineListData();
                }

                if (mCommandResultController.isCancelled()) {
                    return;
                }
                // A fresh load starts paging over and clears both lists, so the page-one totals
                // below are recomputed.
                if (newData) {
                    mPageInfo.setPage(0);
                    mPageInfo.setTotalItemNumber(-1);
                    ListTimeline.clear();
                    ListAllData.clear();
                    isChangeDateFilter = false;
                }

                int menuType = mPageInfo.getMenuType();
                // The page is advanced before the request, so the stored page matches the last
                // page requested.
                int nextPage = mPageInfo.getPage() + 1;
                mPageInfo.setPage(nextPage);

                String filterString = mPageInfo.getFilterString();
                int fileType = mPageInfo.getFileType();

                PSAlbumWrapperEntry psAlbumWrapperEntry = mPageInfo.getAlbumContent();
                String albumId = psAlbumWrapperEntry != null ? mPageInfo.getAlbumContent().getAlbumId() : "";
                String nameId = psAlbumWrapperEntry != null ? mPageInfo.getAlbumContent().getNameId() : "";

                // Requests receive cancelController, which now points at the shared controller, so
                // a cancel on that controller reaches the running request.
                cancelController.setObject(mCommandResultController);

                switch (menuType) {
                    case 0:
                    case 1:
                    case 2: {
                        // Menu types 0, 1 and 2 use the timeline request, sorted by timeline in
                        // descending order and filtered by file type, month and filter string.
                        ListAllData = mPhotoStationAPI.getTimelineContentList(menuType, fileType, byMonth, "timeline", "DESC", filterString, nextPage, cancelController);
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        //if there is no album selected, do nothing and end this operation
                        if (psAlbumWrapperEntry == null) {
                            return;
                        }
                        // Menu type 6 keys the request by the album's name id; the other album
                        // menu types key it by album id.
                        String key = menuType != 6 ? psAlbumWrapperEntry.getAlbumId() : psAlbumWrapperEntry.getNameId();
                        ListAllData = mPhotoStationAPI.getAlbumContentList(menuType, key, fileType, byMonth, "timeline", "DESC", filterString, nextPage, cancelController);
                        break;
                    }
                    // Any other menu type leaves ListAllData null and ends the run here.
                    default: {
                        ListAllData = null;
                        return;
                    }
                }
                // The stored status decides the empty-state text in showContents: 0 shows the
                // no-files message, and anything else the loading error.
                queryResult = ListAllData.getStatus();
                // An empty page hides the date filter bar and removes its click listener on the UI
                // thread.
                if (ListAllData.getList().size() == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDateFilterModeListener(null);
                            showDateFilterMode(false);
                        }
                    });
                } else {

                    // Builds a new DateFilterChoice and fetches the timeline through it. The
                    // filter list is adopted as ListTimeline and the bar shown only when the
                    // result is 0 and that list has entries.
                    int timelineListNeedRefresh = getCurrentTimelineList();
                    //Check date filter button has data to show
                    int dateFilterListCount = mDateFilterChoice != null ? mDateFilterChoice.getDateFilterTimelineListSize() : 0;
                    if (timelineListNeedRefresh == 0 && dateFilterListCount > 0) {
                        isShowDateFilterMode = true;
                        ListTimeline = mDateFilterChoice.getListTimeline();
                    } else {
                        isShowDateFilterMode = false;
                    }

                    //if getTimeline has a result or Date filter is changed, it needs to refresh list data.
                    if (timelineListNeedRefresh == 0 || isChangeDateFilter) {

                        //When the date filter changes, it does not need to copy the list data again.
                        if (!isChangeDateFilter) {
                            // mAllTimelineList keeps the unfiltered copy, so a later month pick
                            // can filter from it again.
                            mAllTimelineList.clear();
                            List<PhotoTimeLineEntry> photoTimelineListDataTimelineList = ListTimeline.getTimelineList();
                            mAllTimelineList.addAll(photoTimelineListDataTimelineList);
                        }

                        //If byMonth has a data, keep only the timeline entry of that month
                        if (!byMonth.isEmpty()) {
                            //If there is a choose month and the mDateFilterList has data, the list should be cleared.
                            if (mDateFilterList.size() > 0) {
                                mDateFilterList.clear();
                            }

                            // Keeps only the first entry whose year-month equals byMonth. When
                            // none matches, ListTimeline becomes empty and showContents adds no
                            // date groups.
                            for (int i = 0; i < mAllTimelineList.size(); i++) {
                                if (mAllTimelineList.get(i).getDisplayYearMonth().equals(byMonth)) {
                                    mDateFilterList.add(mAllTimelineList.get(i));
                                    break;
                                }
                            }

                            ListTimeline.setAllItem(mDateFilterList);
                        } else {
                            ListTimeline.setAllItem(mAllTimelineList);
                        }
                    }

                    // Visibility of the date filter bar is applied on the UI thread, using the
                    // flag decided above on this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isShowDateFilterMode) {
                                showDateFilterModeListener(mDateFilterChoice.getDatePopupListener());
                                showDateFilterMode(true);
                            } else {
                                showDateFilterMode(false);
                            }
                        }
                    });

                }

                if (newData) {
                    // Only a fresh load clears allList; later pages append to it, and the photo
                    // and video counts are kept from page one.
                    synchronized (allList) {
                        allList.clear();
                    }
                    photoCount = 0;
                    videoCount = 0;
                }

                // Entries are appended only when both the page and the timeline have data, because
                // showContents slices allList by the timeline's date counts.
                if (ListAllData.getList().size() > 0 && ListTimeline.getTimelineList().size() > 0) {
                    synchronized (allList) {
                        allList.addAll(ListAllData.getList());
                    }

                    // Totals come from page one's counts: file type 0 uses the photo count, 1 the
                    // video count, and any other the sum. For example, 120 photos and 30 videos
                    // under type 2 give a total of 150 for paging.
                    if (nextPage == 1) {
                        photoCount = ListAllData.getPhotoCount();
                        videoCount = ListAllData.getVideoCount();
                        int totalCount = 0;
                        if (fileType == 0) {
                            totalCount = photoCount;
                        } else if (fileType == 1) {
                            totalCount = videoCount;
                        } else {
                            totalCount = photoCount + videoCount;
                        }
                        mPageInfo.setTotalItemNumber(totalCount);
                    }

                    Utils.toMediaList(allList);
                }

                // Message 0 tells the finish handler that this was a fresh load, and 1 that it was
                // a further page.
                handlerOnNasXmlDataFinished.sendEmptyMessage(newData ? 0 : 1);
            }
        }
    }

    /**
     * Replaces mDateFilterChoice with one built for the current menu type, file type, filter
     * string and album or name id, then wires the month listener. Returns the result of
     * getTimelineListFromNAS, or -1 when there is no page info or activity. It is called from the
     * loader thread, so the fetch runs off the main thread.
     */
    private int getCurrentTimelineList() {
        if (mPageInfo != null && getActivity() != null) {

            PSAlbumWrapperEntry psAlbumWrapperEntry = mPageInfo.getAlbumContent();
            String albumId = psAlbumWrapperEntry != null ? mPageInfo.getAlbumContent().getAlbumId() : "";
            String nameId = psAlbumWrapperEntry != null ? mPageInfo.getAlbumContent().getNameId() : "";
            int fileType = mPageInfo.getFileType();
            int menuType = mPageInfo.getMenuType();
            mDateFilterChoice = new DateFilterChoice(getActivity(), mPhotoStationAPI, mSession, menuType, fileType, mPageInfo.getFilterString(), albumId, nameId, SystemConfig.NOW_SELECT_POLICY, mCommandResultController);
            mDateFilterChoice.setDateFilterListener(mTimelineDateFilterListener);
            return mDateFilterChoice.getTimelineListFromNAS();
        } else {
            return -1;
        }
    }

    @Override
    public void refreshContents(final int type) {
        createFileSelectDlg(false, "", true);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (type) {
            case 0:
                // A full reload leaves selection mode first, because the entries behind the
                // current selection are about to be replaced.
                closeActionMode();
                if (mCallbacks != null) {
                    mCallbacks.onDataStart();
                }
                // A full reload waits, on its own thread, for a loader that is already running.
                // Both threads share allList, ListAllData and mPageInfo, so they must not overlap.
                // The shared controller is reset so an earlier cancel does not stop this load.
                mCommandResultController.reset();
                // The previous thread is captured before mProcessThread is replaced, so the new
                // thread waits for exactly the thread that was current when this call began.
                final Thread previousThread = mProcessThread;
                mProcessThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (previousThread != null) {
                            try {
                                previousThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        new LoadNasXmlList(true).run();
                    }
                });
                mProcessThread.start();

                break;
            case 1:
                // Paging is dropped while any load or delete thread is alive rather than queued; a
                // later end-of-data callback tries again.
                if (mProcessThread != null && mProcessThread.isAlive()) {
                    DebugLog.log("timeline view mProcessThread != null && mProcessThread.isAlive()");
                    return;
                }
                int old_total = mPageInfo.getTotalItemNumber();
                int page = mPageInfo.getPage();
                // Loads only when a nonzero total is known and more entries remain; with the reset
                // total of -1 the size check fails.
                if (old_total != 0 && allList.size() < old_total) {
                    if (page >= 1 && old_total != 0 && allList.size() < old_total) {
                        // Sends message 1 to the dynamic UI controller before the page load
                        // starts; the finish handler later sends -1 to it.
                        handlerDynamicUIComponentController.sendEmptyMessage(1);
                    }
                    mCommandResultController.reset();
                    mProcessThread = new Thread(new LoadNasXmlList(false));
                    mProcessThread.start();
                }

                break;
            case 2:
                showContents();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes or unlinks each entry of mSelectedList in order on a worker thread, checking for
     * cancellation before and after each request and stopping early on cancel. Inside an album
     * whose type is not 3, 4, 5 or 6, entries are removed from that album. Otherwise they are
     * deleted, with the photo or video call chosen by media type. A full run posts to handDel,
     * which reloads the page.
     */
    private class DeleteFile implements Runnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }
            PhotoListData psListData = new PhotoListData();
            needRefresh = false;
            mCallbacks.onDataStart();
            cancelController.setObject(mCommandResultController);
            for (int index = 0; index < mSelectedList.size(); index++) {
                if (mCommandResultController.isCancelled()) {
                    mCallbacks.onDataComplete();
                    handlerDynamicUIComponentController.sendEmptyMessage(-1);
                    return;
                }
                QCL_MediaEntry tmp = mSelectedList.get(index);
                needRefresh = true;
                String deleteItemId = tmp.getId();
                if ("folder".equals(tmp.getMediaType())) {
                    // Folder entries are addressed by the current stack path plus the file name,
                    // instead of by their id.
                    String path = Constants.STACK.getCurrent() + tmp.getFileName();
                    deleteItemId = path;
                }

                PSAlbumWrapperEntry psAlbumWrapperEntry = mPageInfo.getAlbumContent();
                if (psAlbumWrapperEntry != null && psAlbumWrapperEntry.getAlbumType() != 3
                        && psAlbumWrapperEntry.getAlbumType() != 4
                        && psAlbumWrapperEntry.getAlbumType() != 5
                        && psAlbumWrapperEntry.getAlbumType() != 6) {
                    if ("photo".equals(tmp.getMediaType())) {
                        mPhotoStationAPI.removeFileFromAlbum(psListData, deleteItemId, psAlbumWrapperEntry.getAlbumId(), SystemConfig.NOW_SELECT_POLICY, cancelController);
                    } else {
                        mPhotoStationAPI.removeVideoFromAlbum(psListData, deleteItemId, psAlbumWrapperEntry.getAlbumId(), SystemConfig.NOW_SELECT_POLICY, cancelController);
                    }
                } else {
                    if ("photo".equals(tmp.getMediaType())) {
                        mPhotoStationAPI.deleteFile(psListData, deleteItemId, SystemConfig.NOW_SELECT_POLICY, cancelController);
                    } else {
                        mPhotoStationAPI.deleteVideo(psListData, deleteItemId, SystemConfig.NOW_SELECT_POLICY, cancelController);
                    }
                }

                if (mCommandResultController.isCancelled()) {
                    if(mCallbacks != null){
                        mCallbacks.onDataComplete();
                    }
                    return;
                }
            }

            // Reached only when every request ran without cancellation; the handler clears delete
            // mode and reloads from page one.
            handDel.sendEmptyMessage(0);
        }
    }

    /**
     * Only marks delete mode and always returns true; deleteData starts the actual flow.
     */
    public boolean deletePrepare() {
        isDeleteMode = true;
        return true;
    }

    /**
     * Every delete path goes through the authority check, then the confirmation dialog, then
     * DeleteFile.
     */
    public void deleteData() {
        preDeletedFileAuthorityCheck();
    }

    /**
     * This is a extra write authority check.
     */
    protected void preDeletedFileAuthorityCheck() {
        // The check is bracketed by onDataStart and onDataComplete, and stops at the first entry
        // without write authority.
        mCallbacks.onDataStart();

        boolean hasNoAuthorityItem = false;

        for (int index = 0; index < mSelectedList.size(); index++) {
            if (!Utils.getFileWritableAuthority(mSession, mSelectedList.get(index))) {
                hasNoAuthorityItem = true;
                break;
            }
        }

        mCallbacks.onDataComplete();

        // Missing authority only warns: OK still continues to the delete confirmation, while
        // Cancel leaves selection mode, reports delete completion and redraws.
        if (hasNoAuthorityItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.str_user_may_have_no_authority_on_this_actions)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btnOK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showDeleteConfirmDlg();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            closeActionMode();
                            mCallbacks.onDeleteComplete();
                            isDeleteMode = false;
                            showContents();
                        }
                    }).show();
        } else {
            showDeleteConfirmDlg();
        }

    }

    /**
     * Asks for confirmation with a message chosen by album type. OK closes action mode, resets the
     * controller and starts DeleteFile as mProcessThread, so paging requests are skipped while it
     * runs. Cancel leaves selection mode and redraws. Does nothing without page info.
     */
    protected void showDeleteConfirmDlg() {
        if (mPageInfo == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int messageRes = R.string.confirm_to_remove_file;
        PSAlbumWrapperEntry psAlbumWrapperEntry = mPageInfo.getAlbumContent();

        // No album, or album types 3, 4 and 5, use the trash message; album type 6 uses the
        // timelapse warning resource; any other album type keeps the remove message.
        if (psAlbumWrapperEntry != null && psAlbumWrapperEntry.getAlbumType() != 3 && psAlbumWrapperEntry.getAlbumType() != 4 && psAlbumWrapperEntry.getAlbumType() != 5) {
            if (psAlbumWrapperEntry.getAlbumType() == 6) {
                messageRes = R.string.str_timelapse_album_content_delete_warning;
            }
        } else {
            messageRes = R.string.confirm_to_delete_file_into_trash;
        }

        builder.setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.btnOK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                closeActionMode();
                                mCommandResultController.reset();
                                mProcessThread = new Thread(new DeleteFile());
                                mProcessThread.start();
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        closeActionMode();
                        isDeleteMode = false;
                        showContents();
                    }
                }).show();
    }

    /**
     * Runs on the main thread after a completed delete and reloads from page one, which also
     * leaves selection mode.
     */
    private Handler handDel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isDeleteMode = false;
            refreshContents(0);
        }
    };

    /**
     * Runs on the main thread after each load. It stops the refresh indicator, and on a fresh load
     * (message 0) also refreshes the instant upload list. It then redraws, skipping list animation
     * for fresh loads, and reports completion to the host while the activity is still running.
     */
    private Handler handlerOnNasXmlDataFinished = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // A new first page also refreshes the instant upload list
            if (msg.what == 0) {
                mFakeGraphList.userRefresh();
            }
            showContents(msg.what == 0);
            if (getActivity() != null && !getActivity().isFinishing()) {
                handlerDynamicUIComponentController.sendEmptyMessage(-1);
                if (mCallbacks != null) {
                    mCallbacks.onDataComplete();
                    handlerDynamicUIComponentController.sendEmptyMessage(-1);
                }
            }
        }
    };

    @Override
    public void showContents() {
        showContents(false);
    }
    /**
     * Rebuilds every group from scratch. When there are loaded entries or upload tasks, it adds
     * the upload group first, then walks the timeline dates in order and gives each date the next
     * date-item-count entries of allList, stopping at the last loaded entry. For example, with 5
     * loaded entries and date counts 3 and 4, the first header gets entries 0 to 2 and the second
     * gets 3 and 4; as the last group, the second also receives a bottom margin of the list item
     * height. With nothing to show, it hides the grid and shows the empty-state text.
     */
    public void showContents(boolean ignoreListAnimation) {
        if (getActivity() == null)
            return;

        if (allList.size() > 0||mFakeGraphList.getDisplayList().size() > 0){
            if (nofileLayoutAll != null && nofileLayoutAll.getVisibility() == View.VISIBLE) {
                nofileLayoutAll.setVisibility(View.INVISIBLE);
            }
            // Clearing first means each call fully rebuilds the grid from allList and the upload
            // list, instead of appending to it.
            mHeaderGridListView.clearAll();
            mHeaderGridListView.setVisibility(View.VISIBLE);

            int footerMargin =  getContext().getResources().getDimensionPixelOffset(R.dimen.fakeGraphBottomPadding);
            if(mFakeGraphList.getDisplayList().size() > 0){

                // The upload group gets a null tag, so QphotoTimelineHeaderHolder shows the
                // uncompleted upload title for it, plus a footer margin from
                // fakeGraphBottomPadding.
                int headerIndex = mHeaderGridListView.addHeaderGroup(getString(R.string.str_instant_upload_uncompleted_tasks),headerViewType,itemViewType,new QBU_DisplayConfig(false,false),null,true,0,footerMargin);
                for(FakeGraphDisplay.FakeGraphWrapper wrapper :mFakeGraphList.getDisplayList()){
                    mHeaderGridListView.addItem(wrapper.task.getName(),false,wrapper,mInstantConfig,headerIndex);
                }
                // The completed-upload holder is shown only when at least one upload has finished.
                mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
                mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount() > 0);
            }else{
                if(mInstantUploadCompleteRefreshHolder != null){
                    mInstantUploadCompleteRefreshHolder.show(false);
                }
            }

            // Without a timeline, the upload group is added but the date groups and the redraw
            // below are skipped.
            if(ListTimeline == null){
                return;
            }

            int currentItemCount = allList.size();
            boolean isEnd = false;

            int startIndex = 0;
            int endIndex = 0;
            int itemCount = 0 ;

            for(PhotoTimeLineEntry timelineEntry : ListTimeline.getTimelineList()){
                for(PhotoTimeLineEntry.Date date : timelineEntry.getTimelineDateList()){
                    itemCount = date.getDateItemCount();
                    endIndex = startIndex + itemCount;
                    // Clamping to the loaded count marks the last group that can be filled. Dates
                    // beyond the pages loaded so far get headers only after more pages arrive.
                    if(endIndex >= currentItemCount){
                        endIndex = currentItemCount;
                        isEnd = true;
                    }
                    int headerPostion = 0 ;
                    // Dates with no items get no header; headerPostion then stays 0, and the empty
                    // index range adds nothing.
                    if(itemCount > 0){
                        if(isEnd){
                            // Only the final visible group gets the extra bottom margin, sized to
                            // the platform's preferred list item height.
                            int headerHeight = QCL_CommonFunctions.getAttributeResInInt(getContext(),android.R.attr.listPreferredItemHeight);
                            headerPostion = mHeaderGridListView.addHeaderGroup(date.getDisplayDate(),headerViewType,itemViewType,new QBU_DisplayConfig(false,false),date,true,0,headerHeight);
                        }else{
                            headerPostion = mHeaderGridListView.addHeaderGroup(date.getDisplayDate(),headerViewType,itemViewType,new QBU_DisplayConfig(false,false),date);
                        }
                    }

                    //Add data into header grid view widget.
                    if(headerPostion >= 0){
                        for(int k = startIndex ; k < endIndex ; k++){
                            QCL_MediaEntry mediaEntry = allList.get(k);
                            mHeaderGridListView.addItem(mediaEntry.getPictureTitle(),mediaEntry.isSelect(),mediaEntry,mConfig,headerPostion);
                        }

                        // startIndex advances by the full count; the clamped end matters only on
                        // the last group, where the loop stops.
                        startIndex = startIndex + itemCount;
                    }

                    //If end index reachs end of source data, we should stop add data.
                    if(isEnd){
                        break;
                    }
                }
                if(isEnd){
                    break;
                }
            }

            mHeaderGridListView.notifyDataSetChanged(ignoreListAnimation);

            // A single entry not yet scanned on the station is enough to show the
            // thumbnail-not-ready toast after the redraw.
            boolean isLoadingThumbnail = false;
            for (QCL_MediaEntry mediaEntry : allList) {
                if (mediaEntry.isScanned() == false) {
                    isLoadingThumbnail = true;
                    break;
                }
            }
            if (isLoadingThumbnail)
                Toast.makeText(getActivity(), R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
        } else {
            // The empty state also clears the grid and notifies it without animation, so stale
            // items do not remain behind the empty message.
            mHeaderGridListView.clearAll();
            mHeaderGridListView.notifyDataSetChanged(true);
            mHeaderGridListView.setVisibility(View.GONE);
            if (noSuchTypeofFileTextView != null) {
                if (queryResult == 0) {
                    noSuchTypeofFileTextView.setText(R.string.noAll);
                } else {
                    noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
                }
            }
            if (nofileLayoutAll != null) {
                nofileLayoutAll.setVisibility(View.VISIBLE);
            }
        }

        // Refreshes the file selector unless the mini player reports state 2. Search pages with an
        // album on firmware 4.1.0 or later use the home form, unless the parent is
        // QphotoSearchResultParent; other search pages use the non-home form, and pages without a
        // search filter always use the home form.
        if (getActivity() != null && mPageInfo != null && (getActivity() instanceof QphotoMainPageActivity) && !((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {
            if (mPageInfo.hasSearchFilter()) {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mServer.getFWversion())){
                    if (mPageInfo.getAlbumContent() != null) {
                        if (getParentFragment() instanceof QphotoSearchResultParent) {
                            showFileSelectDlg(false);
                        } else {
                            showFileSelectDlg(true);
                        }
                    } else {
                        showFileSelectDlg(false);
                    }
                }else{
                    showFileSelectDlg(false);
                }

            } else {
                showFileSelectDlg(true);
            }
        }
    }

    /**
     * Only toggles whether the action bar shows its custom view; showDateFilterModeListener
     * installs that view.
     */
    public void showDateFilterMode(boolean showFilterMode) {
        if (mActionBar == null) {
            return;
        }
        if (!showFilterMode) {
            mActionBar.setDisplayShowCustomEnabled(false);
        } else {
            mActionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Inflates a new date filter view on every call and installs it as the action bar's custom
     * view, with the title kept enabled. A null listener leaves the view with no click action.
     */
    public void showDateFilterModeListener(DateFilterChoice.DatePopupWindowClickListener clickListener) {
        if (getActivity() == null) {
            return;
        }

        int layoutId = R.layout.date_filter_option_custom;

        RelativeLayout dateFilterLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(layoutId, null);

        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setCustomView(dateFilterLayout);
        }

        if (dateFilterLayout != null) {
            dateFilterLayout.setOnClickListener(clickListener);
        }
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public int getActionModeMenuID() {
        // Selection mode always uses the multi_select_mode menu, and the item ids handled in
        // onActionItemClicked come from it.
        return R.menu.multi_select_mode;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_item_grid;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Handles the per-item popup by wrapping mCurrentMenuItem in a one-entry list, reused across
     * clicks, so the download, copy and share helpers take the same arguments as in multi-select.
     */
    private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        ArrayList<QCL_MediaEntry> menuItemList = new ArrayList<>();

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (getActivity() == null || mPageInfo == null) {
                return true;
            }

            menuItemList.clear();
            menuItemList.add(mCurrentMenuItem);

            switch (item.getItemId()) {
                case R.id.download_to_downloadfolder: {
                    return startDownloadItems(menuItemList, false);
                }

                case R.id.download_to_dcim: {
                    return startDownloadItems(menuItemList, true);
                }

                case R.id.play_with_other_app: {
                    // Finds the item in allList by uid; if it is not found, the index stays at
                    // allList.size().
                    int phofioIndex = allList.size();
                    for (int i = 0; i < allList.size(); i++) {
                        QCL_MediaEntry mediaEntry = allList.get(i);
                        if (mediaEntry.getUid().equals(mCurrentMenuItem.getUid())){
                            phofioIndex = i;
                            break;
                        }

                    }
                    PSPageWrapperEntry newPageInfo = new PSPageWrapperEntry(mPageInfo);
                    newPageInfo.setSelectedIndex(phofioIndex);
                    MediaPlayListV2 listInfo = MediaPlayListV2.prepareList()
                            .withSource(0)
                            .withPageInfo(newPageInfo)
                            .setContents(allList)
                            .atIndex(phofioIndex)
                            .Build(getActivity());

                    MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(),listInfo,phofioIndex);
                    return true;
                }

                case R.id.copy_to_album: {
                    startCopyToAlbumActivity(menuItemList);
                    return true;
                }

                case R.id.delete_item: {
                    if (checkAlbumPermission()) {
                        Toast.makeText(getActivity(), R.string.str_albums_no_permission,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Delete goes through mSelectedList, because the authority check, the
                        // confirmation dialog and DeleteFile all read that list.
                        mSelectedList.clear();
                        mSelectedList.add(mCurrentMenuItem);
                        deleteData();
                    }
                    return true;
                }

                case R.id.share_link: {
                    addToSharingLinks(mServer, menuItemList);
                    return true;
                }

                case R.id.share_now: {
                    addToSharingNow(mServer, menuItemList);
                    return true;
                }

            }

            return false;
        }
    }


    /**
     * Header view holder: date groups show the display date and "<count> items", and any other
     * extra data, such as the upload group's null tag, shows the uncompleted instant upload title
     * with an empty status.
     */
    public static class QphotoTimelineHeaderHolder extends QBU_BaseViewHolder{

        TextView mStatus = null;

        public QphotoTimelineHeaderHolder(View itemView) {
            super(itemView);
            mStatus = itemView.findViewById(R.id.qbu_base_item_status);
        }

        @Override
        public void extraDataBind(Object extraData) {
            super.extraDataBind(extraData);
            if(extraData instanceof PhotoTimeLineEntry.Date){

                PhotoTimeLineEntry.Date date = ((PhotoTimeLineEntry.Date)extraData);
                mTittle.setText(date.getDisplayDate());
                String count = date.getDateItemCount() + " " +itemView.getContext().getString(R.string.str_items);
                mStatus.setText(count);

            }else{

                mTittle.setText(((Object)itemView.getContext().getString(R.string.str_instant_upload_uncompleted_tasks)).toString());
                mStatus.setText("");
            }
        }
    }

    /**
     * Called on task list changes from the transfer service. It recomputes the instant upload list
     * immediately and posts the UI update to the main looper. If the displayed count changed, the
     * grid is rebuilt through showContents, unless a load or delete thread is alive, in which case
     * only the adapter is notified; an unchanged count also only notifies.
     */
    private TransferStateListener mTransferStateListener = new BaseTransferStateListener() {
        @Override
        public void onTaskStructChange(int ActionCode, TaskManager.TaskList list) {
            // Captured before the recompute; the posted runnable compares it with the new size to
            // choose between a full rebuild and a plain notify.
            int prevListCount = mFakeGraphList.getDisplayList().size();
            UploadTaskManager.UploadTaskList uploadTaskList = (UploadTaskManager.UploadTaskList)list;
            getInstantList(uploadTaskList.instantUploadUncompleted,uploadTaskList.complete);
            Log.i("HKTEST","onTaskStructChange :"+ uploadTaskList.instantUploadUncompleted.size() );
            Handler handler = new Handler(getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mInstantUploadCompleteRefreshHolder != null){
                        mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
                        mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount() > 0);
                    }
                    if(prevListCount != mFakeGraphList.getDisplayList().size()){
                        if (mProcessThread != null &&
                                mProcessThread.isAlive()) {
                            mHeaderGridListView.notifyDataSetChanged();
                        }else{
                            showContents();
                        }
                    }else{
                        mHeaderGridListView.notifyDataSetChanged();
                    }
                }
            });
        }
    };


}
