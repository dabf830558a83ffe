/*
 * Browses a server's folders as a grid, one fragment instance per folder level, with a breadcrumb
 * bar, multi-select actions and placeholders for instant uploads still in progress. Loading runs
 * on a background thread (LoadFile) that asks the server for one page of the current folder and
 * appends it to allList under mListLock. Results return to the main thread through Handlers, which
 * rebuild the grid. Opening a subfolder pushes a new instance whose arguments carry the path and
 * display-label lists. The fragment shares static path strings and the display mode across
 * instances, and shares the selection policy through SystemConfig.
 */
package com.zendavel.qphoto.fragment.folderview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.FakeGraphDisplay;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.QphotoFolderViewPageInterface;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.zendavel.qphoto.search.QphotoSearchResultParent;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.BaseTransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uicomponent.QphotoFolderView;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DialogResultCallback;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TagChangeDialogItem;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.AsyncAcquireSessionTask;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * The fragment registers itself for every grid event (click, long click, selection, info tap,
 * image request, end of data), and also receives sort choices, swipe-to-refresh and dialog
 * results, so each of those paths starts in one of the methods below.
 */
public class QphotoFolderViewFragment extends QphotoBasePageFragment implements
        QphotoFolderViewPageInterface, QphotoListSortFunctionWrapper.OnSortItemListener,
        QBU_RecycleView.OnImageLoadingListener,
        QBU_RecycleView.OnItemLongClickListener,
        QBU_RecycleView.OnItemClickListener,
        QBU_RecycleView.OnItemSelectListener,
        QBU_RecycleView.OnItemInfoClickListener,
        QBU_RecycleView.OnDataEndReachedListener,
        SwipeRefreshLayout.OnRefreshListener,
        DialogResultCallback {
    /**
     * Title given to the synthetic home entry that LoadFile adds at the root. showContents matches
     * entries against it to show a localized label instead.
     */
    private static final String PRIVATE_COLLECTION_FOLDER_NAME = "home";
    private static final String QSYNC_FOLDER_NAME = "Qsync";
    /**
     * The four static strings start empty and are filled in initUI, so every instance shares the
     * values from the most recent initUI. Until then, prefix comparisons in onItemClick see empty
     * strings.
     */
    private static String PRIVATE_COLLECTION_FOLDER_DISPLAY_NAME = "";
    private static String QSYNC_FOLDER_DISPLAY_NAME = "";
    /**
     * The real server path of the user's home folder. For example, with no home path reported and
     * user name "u1", it becomes "homes/u1/", and the sync path becomes "homes/u1/.Qsync/".
     */
    private static String PRIVATE_COLLECTION_REAL_PATH = "";
    private static String QSYNC_REAL_PATH = "";
    /**
     * Grid display mode, toggled between 0 and 1 by the viewMode menu item. Because it is static,
     * a folder pushed by enteringFolder opens in the same mode, and onResume and showContents
     * reapply it.
     */
    private static int folderViewDisPlayMode = 0;
    /**
     * Folder count reported with the first page of a listing; it is added into the total item
     * number.
     */
    int folderCount = 0;

    /**
     * The most recent select-all worker. selectAll interrupts it and waits for it to end before
     * starting the next one, so two workers never flip flags at once.
     */
    private SelectAllThread selectAllThread;
    /**
     * LoadFile and SelectAllThread hold this lock while they clear, extend or change selection
     * flags in allList from their background threads.
     */
    private final Object mListLock = new Object();

    private ChromeCastManager mCastManager;
    private MenuItem mediaRouteMenuItem;

    /**
     * The current load or delete thread. Paging and the transfer listener check isAlive() so a
     * page request is not started twice and the grid is not rebuilt mid-load.
     */
    private Thread mProcessThread = null;
    /**
     * Set by DeleteFile as soon as it reaches the first selected item; handDel reloads the folder
     * only when it is true.
     */
    private boolean needRefresh = false;
    /**
     * Photo and video entries of the loaded pages in list order, handed to the media player.
     * onItemClick finds a tapped entry's index here by uid.
     */
    private ArrayList<QCL_MediaEntry> photoVideoList = new ArrayList<>();
    private QphotoFolderView mGridView = null;

    private TextView currentPathTitle = null;
    private TextView noSuchTypeofFileTextView = null;
    private FrameLayout pathInfoLayout = null;
    protected RelativeLayout nofileLayoutAll = null;
    protected TextView numberofFiles = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    ArrayList<ImageView> mPathImage = null;
    ArrayList<TextView> mPathText = null;

    /**
     * Path segments from the root to this folder, each ending in "/". Concatenated, they form the
     * request path, e.g. ["share/", "a/"] gives "share/a/". The display list next to it holds the
     * breadcrumb label for each level, and both are added to and removed from together.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<String> mLinkedDisplayFolderPath = new LinkedList<>();
    /**
     * Both strings hold the concatenated path of the last load, written by LoadFile. currentPath
     * feeds the permission checks and setPath.
     */
    private String lastFolderPath = "";
    private String currentPath = ""; //current path  ex:te/test1/test2/

    /**
     * Placeholder tiles for instant uploads, built from the page info in init and refreshed from
     * the transfer service.
     */
    FakeGraphDisplay mFakeGraphList = null;
    /**
     * Host activity callbacks, set in onAttach and cleared in onDetach.
     */
    private ViewPageFragmentCallback mCallbacks = null;

    /**
     * Creates a fragment for the root listing by giving the page entry an empty PathInfoWrapper.
     * The passed entry itself is changed before it is stored in the arguments.
     */
    public static QphotoFolderViewFragment newInstance(PSPageWrapperEntry pageEntry) {
        QphotoFolderViewFragment fragment = new QphotoFolderViewFragment();
        pageEntry.setPathInfo(new PathInfoWrapper());
        Bundle argument = new Bundle();
        argument.putParcelable("page_content", pageEntry);
        fragment.setArguments(argument);
        return fragment;
    }

    /**
     * Creates a fragment for a nested folder. The path lists are copied into new ArrayLists, so
     * the removeLast calls that enteringFolder makes right afterwards on its own LinkedLists leave
     * the new fragment's arguments intact.
     */
    public static QphotoFolderViewFragment newInstance(PSPageWrapperEntry pageEntry, LinkedList<String> currentPathList, LinkedList<String> displayPathList) {
        QphotoFolderViewFragment fragment = new QphotoFolderViewFragment();
        PathInfoWrapper pathInfo = new PathInfoWrapper();
        if (currentPathList != null) {
            pathInfo.setPathList(new ArrayList<String>(currentPathList));
        }
        if (displayPathList != null) {
            pathInfo.setDisplayPathList(new ArrayList<String>(displayPathList));
        }
        pageEntry.setPathInfo(pathInfo);
        Bundle argument = new Bundle();
        argument.putParcelable("page_content", pageEntry);
        fragment.setArguments(argument);
        return fragment;
    }

    /**
     * Setup order matters here. The sort preferences are written into mPageInfo before initUI,
     * because initUI may start the first load, and LoadFile reads the sort item and order from the
     * page info. An existing command controller is reset rather than replaced, which clears any
     * earlier cancellation so the new load is not skipped.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        if (!super.init(rootView)) {
            return false;
        }
        if (CommonResource.isChromeCastEnable) {
            mCastManager = QphotoApplication.getCastManager(getActivity());
        }
        if (mCommandResultController == null) {
            mCommandResultController = new QBW_CommandResultController();
        } else {
            mCommandResultController.reset();
        }
        if (mPageInfo != null) {
            int sortItemIndex = QphotoListSortFunctionWrapper.getPreferenceSortByIndex(getActivity());
            int sortOrderIndex = QphotoListSortFunctionWrapper.getPreferenceSortOrder(getActivity());
            mPageInfo.setSortItem(QphotoListSortFunctionWrapper.getSortByStringByIndex(sortItemIndex));
            mPageInfo.setSortOrder(QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(sortOrderIndex));
        }

        mFakeGraphList = new FakeGraphDisplay(getCurrentPageInfo());

        initUI(rootView);
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_folderview_grid_list_layout;
    }

    /**
     * Binds the grid, empty-state layout and breadcrumb views, fills the static path strings, then
     * either starts the first load or redraws data already held.
     */
    @Override
    protected void initUI(ViewGroup rootView) {
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        mGridView = rootView.findViewById(R.id.folder_grid_list_view);

        // Stable ids plus avoidRedundantImageLoad keep the grid from reloading thumbnails when
        // showContents rebuilds all children.
        mGridView.setHasStableId(true);
        mGridView.prepare();
        mGridView.avoidRedundantImageLoad();

        mGridView.setOnItemSelectListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setOnImageLoadingListener(this);
        mGridView.setOnItemInfoClickListener(this);
        mGridView.setOnDataEndReachedListener(this);
        mGridView.setTitleTextEllipsizeMarqueeEnable(true);

        // Starts with the column count for the current orientation; doConfigurationChanged and
        // notifyColumnCountChanged update it later.
        mGridView.setColumnCount(getFolderViewColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        mGridView.enableTouchDrag(true);

        nofileLayoutAll = rootView.findViewById(R.id.noFileLayoutAll);

        // The empty-state layout sits over the grid, and this empty listener makes it swallow
        // taps.
        nofileLayoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //consumes the click so it doesn't reach the views underneath
            }
        });

        // The home and sync paths depend on the server connection. They use the home path reported
        // by the NAS info helper when it is non-empty, and otherwise build "homes/<user name>/"
        // from the server's user name.
        if (mServer != null) {
            String userHomePath = QPhotoManager.getInstance().getNasInfoHelper().getUserHomePath();
            if(userHomePath == null || userHomePath.isEmpty())
            {
                PRIVATE_COLLECTION_REAL_PATH = "homes/" + mServer.getUsername() + "/";
                QSYNC_REAL_PATH = "homes/" + mServer.getUsername() + "/.Qsync/";
            }
            else{
                PRIVATE_COLLECTION_REAL_PATH = userHomePath + "/";
                QSYNC_REAL_PATH = userHomePath + "/.Qsync/";
            }
        }

        numberofFiles = rootView.findViewById(R.id.photoCountInfo);

        numberofFiles.setVisibility(View.GONE);

        pathInfoLayout = rootView.findViewById(R.id.ShowPath);
        noSuchTypeofFileTextView = rootView.findViewById(R.id.NoSuchTypeofFileTextView);

        setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());
        // In a search result page the breadcrumb is hidden, and the path list is taken from the
        // one Utils keeps, which LoadFile publishes on every load.
        if (mPageInfo != null && mPageInfo.hasSearchFilter()) {
            pathInfoLayout.setVisibility(View.GONE);
            mLinkedCurrentFolderPath = Utils.getCurrentFolderPathList();
        }

        // A search page is titled with a fixed string; otherwise the title comes from the selected
        // menu type.
        if (mPageInfo != null && mPageInfo.hasSearchFilter()) {
            String title = getActivity().getString(R.string.label04);
            mActionBar.setTitle(title);
        } else {
            String actionBarString = Utils.getSelectMenuString(getActivity(), SystemConfig.SELECTMENU_TYPE);
            mActionBar.setTitle(actionBarString);
        }
        mActionBar.setDisplayShowTitleEnabled(true);

        // These localized labels must be set before any tap or redraw, because onItemClick pushes
        // them as breadcrumb labels and showContents uses them to rename root entries.
        PRIVATE_COLLECTION_FOLDER_DISPLAY_NAME = getResources().getString(R.string.menu_private_collection);
        QSYNC_FOLDER_DISPLAY_NAME = getResources().getString(R.string.menu_qsync);

        // The four breadcrumb icons. Every one uses pathEvent, which tells them apart by view id.
        mPathImage = new ArrayList<>();
        mPathImage.add((ImageView) rootView.findViewById(R.id.PathView1));
        mPathImage.add((ImageView) rootView.findViewById(R.id.PathView2));
        mPathImage.add((ImageView) rootView.findViewById(R.id.PathView3));
        mPathImage.add((ImageView) rootView.findViewById(R.id.PathView4));
        for (int i = 0; i < mPathImage.size(); i++) {
            mPathImage.get(i).setOnClickListener(pathEvent);
        }

        // The four breadcrumb text slots. The first is currentPathTitle, which shows "/" or, four
        // or more levels deep, the level just above the three shown.
        mPathText = new ArrayList<>();
        currentPathTitle = rootView.findViewById(R.id.CurrentPath);
        mPathText.add(currentPathTitle);
        mPathText.add((TextView) rootView.findViewById(R.id.CurrentPath2));
        mPathText.add((TextView) rootView.findViewById(R.id.CurrentPath3));
        mPathText.add((TextView) rootView.findViewById(R.id.CurrentPath4));

        // ListAllData is null only before any load has run for this instance, so a fresh fragment
        // draws the breadcrumb and fetches page one. A fragment whose view is recreated keeps its
        // data and only redraws.
        if (ListAllData == null) {
            if (mLinkedCurrentFolderPath.size() != 0) {
                setPath();
            }

            refreshContents(0);
        } else {
            showContents();
        }

    }

    /**
     * Restores this level's path and label lists from the arguments written by newInstance, before
     * init reads them. addAll appends to the lists. The host must implement
     * ViewPageFragmentCallback; otherwise attaching throws IllegalStateException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mPageInfo != null) {
            if (mPageInfo.getPathInfo() != null && mPageInfo.getPathInfo().getPathList() != null) {
                mLinkedCurrentFolderPath.addAll(mPageInfo.getPathInfo().getPathList());
                mLinkedDisplayFolderPath.addAll(mPageInfo.getPathInfo().getDisplayPathList());
            }
        }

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

    /**
     * Recomputes the grid's columns whenever the configuration changes, using the new orientation.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        if (mGridView != null) {
            mGridView.setColumnCount(getFolderViewColumns(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
    }

    /**
     * A null configuration falls back to the current resources. Orientation value 2 is
     * Configuration.ORIENTATION_LANDSCAPE, and nothing is done once the fragment is detached.
     */
    @Override
    public void notifyColumnCountChanged(Configuration newconfig) {
        if (newconfig == null) {
            newconfig = getResources().getConfiguration();
        }

        if (!isAdded()) {
            return;
        }

        if (mGridView != null) {
            mGridView.setColumnCount(getFolderViewColumns(newconfig.orientation == 2));
        }
    }

    /**
     * Starts from the resource span count and, in landscape with a slide menu that stays fixed,
     * subtracts another resource count. For example, a span of 4 with a subtraction of 1 gives 3
     * columns.
     */
    private int getFolderViewColumns(boolean isLandsacpe) {
        int colCount = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if (getActivity() instanceof QBU_MainFrameWithSlideMenu && isLandsacpe) {
            if (((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode()) {
                colCount -= getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);//leave room for the fixed slide menu
            }
        }

        return colCount;
    }

    /**
     * Left empty because the menu is rebuilt from scratch in doPrepareOptionsMenu each time it is
     * invalidated, for example by showContents.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Builds the action bar menu for the current state. It leaves the menu untouched when the mini
     * player reports state 2, and otherwise clears it and inflates only the groups that apply.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        QphotoMainPageActivity qphotoMainPageActivity;
        if (getActivity() != null && mPageInfo != null && (getActivity() instanceof QphotoMainPageActivity || getParentFragment() instanceof QphotoSearchResultParent)) {
            qphotoMainPageActivity = (QphotoMainPageActivity) getActivity();
        } else {
            return;
        }

        if (qphotoMainPageActivity.getMiniPlayerControlInterface().isState(2)) {
            return;
        }

        //clear the menu item and show it by each condition
        menu.clear();

        MenuInflater menuInflater = getActivity().getMenuInflater();

        // The cast button is added only when the player allows it and a cast manager was obtained
        // in init.
        if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon() && mCastManager != null) {
            menuInflater.inflate(R.menu.chrome_cast_menu, menu);
            mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
            menuInflater.inflate(R.menu.action_menu_multizone_item, menu);
            menu.findItem(R.id.action_select_output_device);
        }

        // Search pages get no folder menu. Inside a folder the full menu with search is shown, and
        // at the root a reduced root menu is shown.
        if (!mPageInfo.hasSearchFilter()) {
            if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0) {
                menuInflater.inflate(R.menu.action_menu_folder, menu);

                MenuItem searchMenuItem = menu.findItem(R.id.search);
                setActionMenuSearchItem(searchMenuItem);
            } else {
                menuInflater.inflate(R.menu.action_menu_folder_root, menu);
            }
        }

        // The map item, if one of the inflated menus has it, is hidden on TAS devices.
        MenuItem menuItem = menu.findItem(R.id.map_mode);
        if (menuItem != null) {
            if (QCL_BoxServerUtil.isTASDevice()) {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Handles action bar items. It returns false when the activity is gone or the item is not one
     * of these, so other handlers can take it.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        QphotoMainPageActivity qphotoMainPageActivity = (QphotoMainPageActivity) getActivity();
        if (qphotoMainPageActivity == null) return false;
        switch (item.getItemId()) {
            case R.id.multiple_select:
                startActionMode(new ActionBarCallBack());
                return true;

            case R.id.refresh:
                refreshContents(0);

                return true;
            case R.id.sort:
                QphotoListSortFunctionWrapper.showSortDialog(getActivity(), this);

                return true;

            case R.id.adv_search:
                qphotoMainPageActivity.doAction(4, mPageInfo);
                return true;
            case R.id.upload:
                qphotoMainPageActivity.doAction(3, mPageInfo);
                return true;
            // Cycles the shared display mode 0, 1, 0, … and applies it at once; later instances
            // pick it up from the static field.
            case R.id.viewMode:
                if (mGridView != null) {
                    folderViewDisPlayMode++;
                    folderViewDisPlayMode %= 2;
                    mGridView.setDisPlayMode(folderViewDisPlayMode);

                }
                return true;
        }

        return false;
    }

    @Override
    public boolean processBackPressed() {
        return super.processBackPressed();
    }

    /**
     * Behaviour depends on mMode. In select mode (1) a tap toggles the selection of photos and
     * videos only; folders just show a toast. In normal mode a photo or video starts playback, and
     * a folder is opened as a new fragment level.
     */
    @Override
    public void onItemClick(int index, Object objectItem) {

        if (objectItem instanceof QCL_MediaEntry) {
            if (mPageInfo == null) {
                return;
            }
            QCL_MediaEntry mediaEntry = (QCL_MediaEntry) objectItem;

            if (mMode == 1) {
                if ("photo".equals(mediaEntry.getMediaType()) || "video".equals(mediaEntry.getMediaType())) {
                    mediaEntry.setSelect(!mediaEntry.isSelect());
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.str_folder_view_select, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // The play position is the tapped entry's index in photoVideoList, matched by uid.
                // If no uid matches, the loop ends with the list size. The player gets the photo
                // plus video count as its total.
                if ("photo".equals(mediaEntry.getMediaType()) || "video".equals(mediaEntry.getMediaType())) {
                    int position = 0;
                    for (QCL_MediaEntry qcl_mediaEntry : photoVideoList) {
                        if (qcl_mediaEntry.getUid().equals(mediaEntry.getUid())) {
                            break;
                        }
                        position++;
                    }

                    PSPageWrapperEntry newEntry = new PSPageWrapperEntry(mPageInfo);
                    newEntry.setTotalItemNumber(photoCount + videoCount);
                    newEntry.setSelectedIndex(position);
                    MediaPlayListV2 mediaPlayListV2 =
                            MediaPlayListV2.prepareList()
                                    .withSource(0)
                                    .setContents(photoVideoList)
                                    .withPageInfo(newEntry)
                                    .atIndex(position)
                                    .Build(getActivity());
                    MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), mediaPlayListV2, position);

                } else {
                    // The child page starts as a copy of this page info without position data. Its
                    // policy and the global SystemConfig.NOW_SELECT_POLICY are set below from the
                    // folder the user chose.
                    PSPageWrapperEntry newEntry = new PSPageWrapperEntry.Builder()
                            .copyWithoutPositionInfo(mPageInfo)
                            .build();


                    // At the root, the home and sync entries are recognized by their exact
                    // real-path prefix. They get policy "1" or "2", their full prefix as the path
                    // segment, and a localized label. Any other root folder gets policy "0" and
                    // its title plus "/".
                    if (mLinkedCurrentFolderPath.size() == 0) {
                        if (mediaEntry.getPrefix().equals(PRIVATE_COLLECTION_REAL_PATH)) {
                            SystemConfig.NOW_SELECT_POLICY = "1";
                            newEntry.setPolicy("1");
                            mLinkedCurrentFolderPath.add(mediaEntry.getPrefix());
                            mLinkedDisplayFolderPath.add(PRIVATE_COLLECTION_FOLDER_DISPLAY_NAME);
                        } else if (mediaEntry.getPrefix().equals(QSYNC_REAL_PATH)) {
                            SystemConfig.NOW_SELECT_POLICY = "2";
                            newEntry.setPolicy("2");
                            mLinkedCurrentFolderPath.add(mediaEntry.getPrefix());
                            mLinkedDisplayFolderPath.add(QSYNC_FOLDER_DISPLAY_NAME);
                        } else {
                            newEntry.setPolicy("0");
                            SystemConfig.NOW_SELECT_POLICY = "0";
                            mLinkedCurrentFolderPath.add(mediaEntry.getPictureTitle() + "/");
                            mLinkedDisplayFolderPath.add(mediaEntry.getPictureTitle() + "/");
                        }
                    } else {
                        // Deeper down, a folder whose prefix lies outside both the home and sync
                        // paths takes as its segment whatever its prefix adds to the current path.
                        // For example, current segments ["share/", "a/"] and prefix "share/a/b/"
                        // give "b/". The label is always the title plus "/".
                        boolean abnormalFolder = !mediaEntry.getPrefix().startsWith(QSYNC_REAL_PATH) && !mediaEntry.getPrefix().startsWith(PRIVATE_COLLECTION_REAL_PATH);
                        String path;
                        if (abnormalFolder) {
                            path = mediaEntry.getPrefix();
                            String currentPath = "";
                            for (int i = 0; i < mLinkedCurrentFolderPath.size(); i++) {
                                currentPath += mLinkedCurrentFolderPath.get(i);
                            }
                            path = path.substring(currentPath.length(), path.length());
                            mLinkedCurrentFolderPath.add(path);
                        } else {
                            mLinkedCurrentFolderPath.add(mediaEntry.getPictureTitle() + "/");
                        }
                        mLinkedDisplayFolderPath.add(mediaEntry.getPictureTitle() + "/");
                    }
                    enteringFolder(newEntry);
                }
            }
        }
    }

    /**
     * Opens a folder only when the host is the slide-menu frame. This instance stops listening for
     * transfer updates (the new instance registers in its own onResume) and clears its
     * placeholders. It creates the child with the lists that now include the new segment, then
     * removes that segment again so these lists describe this fragment's own folder once more.
     */
    protected void enteringFolder(PSPageWrapperEntry folderEntry) {
        if (getActivity() instanceof QBU_MainFrameWithSlideMenu) {
            QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                @Override
                public void OnServiceAvailable(TransferServiceV2 service) {
                    service
                            .doWith(TransferServiceV2.Upload)
                            .removeTransferStateListener(mTransferStateListener);
                }
            });

            mFakeGraphList.reset();
            QphotoFolderViewFragment fragment = newInstance(folderEntry, mLinkedCurrentFolderPath, mLinkedDisplayFolderPath);
            mLinkedCurrentFolderPath.removeLast();
            mLinkedDisplayFolderPath.removeLast();
            ((QBU_MainFrameWithSlideMenu) getActivity()).addFragmentToMainContainer(fragment, true);
        }
    }

    /**
     * Entering select mode by long press works only below the root; at the root the user gets the
     * same toast as for selecting a folder.
     */
    @Override
    public void onItemLongClick(int index, Object objectItem) {

        if (mLinkedCurrentFolderPath.size() > 0) {
            startActionMode(new ActionBarCallBack());
        } else {
            Toast.makeText(getActivity(), R.string.str_folder_view_select, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads a tile's thumbnail. Upload placeholders are typed by MIME prefix ("image/" means
     * photo, anything else video) and try three sources in turn: a cached local thumbnail, then
     * the server thumbnail when the task has a file id, then the local source file. Failures are
     * logged so one bad tile does not stop the grid. Other tiles are server entries displayed
     * directly.
     */
    @Override
    public void onImageLoadingRequest(int index, final ImageView targetView, Object objectItem) {

        if (objectItem instanceof FakeGraphDisplay.FakeGraphWrapper) {
            TransferTask task = ((FakeGraphDisplay.FakeGraphWrapper) objectItem).task;
            QphotoDefaultImageOptions.Type fileType;
            boolean isPhoto = false;
            if (task.getMineType().startsWith("image/")) {
                fileType = QphotoDefaultImageOptions.Type.PHOTO;
                isPhoto = true;
            } else {
                fileType = QphotoDefaultImageOptions.Type.VIDEO;
            }

            String thumbnailCacheName = ExtraThumbnailHelper.getLocalCacheName(task.getUid(), task.getName());
            File thumbnail
                    = ExtraThumbnailHelper.getThumbnailFile(getActivity(), thumbnailCacheName);

            try {
                if (thumbnail != null) {
                    PhotoDisplayUtil
                            .getInstance()
                            .DisplayLocalThumbImage(
                                    thumbnail.getAbsolutePath(),
                                    thumbnailCacheName,
                                    targetView);
                } else if (task.getFileId() != null && !task.getFileId().isEmpty()) {
                    String imageUrl = PSRequestConfig.formatThumbnailRequestString(mSession, task.getFileId(),
                            isPhoto ? "photo" : "video", "1", "display");
                    PhotoDisplayUtil
                            .getInstance()
                            .displayImage(
                                    mSession,
                                    imageUrl,
                                    thumbnailCacheName,
                                    fileType,
                                    targetView,
                                    null,
                                    R.drawable.ic_photo_list,
                                    null);
                } else {
                    PhotoDisplayUtil
                            .getInstance()
                            .DisplayLocalThumbImage(task.getLocalFilePath(), thumbnailCacheName, targetView);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            PhotoDisplayUtil
                    .getInstance()
                    .DisplayThumbImage((QCL_MediaEntry) objectItem, mSession, targetView, null, R.drawable.ic_photo_list);
        }
    }

    /**
     * In select mode only photos and videos change their flag. The counter change is posted to
     * mChangeActionModeHandler, so mSelectItemCount is only changed and the action mode title only
     * updated on that handler's thread.
     */
    @Override
    public void onItemSelect(int index, boolean isSelect, Object objectItem) {
        if (mMode == 1) {
            QCL_MediaEntry mediaEntry = (QCL_MediaEntry) objectItem;
            if ("photo".equals(mediaEntry.getMediaType()) || "video".equals(mediaEntry.getMediaType())) {
                mediaEntry.setSelect(isSelect);

                Message msg = mChangeActionModeHandler.obtainMessage();
                msg.what = ACTION_MODE_COUNTER;
                msg.arg1 = isSelect ? ACTION_MODE_COUNTER_ADD : ACTION_MODE_COUNTER_SUBTRACT;
                mChangeActionModeHandler.sendMessage(msg);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.str_folder_view_select, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks for the next page when the grid has shown fewer items than the total. While a fresh
     * load is running the total is -1, so no position is below it and paging waits for the first
     * page.
     */
    @Override
    public void OnDataEndReached(int totalPosition) {
        if (mPageInfo != null && totalPosition < mPageInfo.getTotalItemNumber()) {
            refreshContents(1);
        }
    }

    /**
     * Remembers the tapped entry in mCurrentMenuItem, which the popup listener acts on, and passes
     * whether the session can write so the popup can enable its edit actions.
     */
    @Override
    public void OnItemInfoClick(int index, View v, Object objectItem) {
        if (objectItem instanceof QCL_MediaEntry) {
            if (mInfoItemCallBack != null) {
                mCurrentMenuItem = (QCL_MediaEntry) objectItem;
                boolean isEnableOperator = checkWritableAuthority(mSession);
                mInfoItemCallBack.OnInfoIconClick((QCL_MediaEntry) objectItem, isEnableOperator, getPopupMenuID(), this);
            }
        }
    }

    /**
     * Stores the chosen sort in the page info and reloads from page one, since already loaded
     * pages used the old order.
     */
    @Override
    public void OnSortInvoke(String sortBy, String sortOrder) {
        if (mPageInfo != null) {
            mPageInfo.setSortItem(sortBy);
            mPageInfo.setSortOrder(sortOrder);
            refreshContents(0);
        }
    }

    /**
     * Keeps mSelectItemCount and the action mode title in step. COUNTER adds or subtracts one,
     * SELECT_ALL sets the total sent by SelectAllThread, and EXIT clears every selection and
     * leaves select mode. The title is updated only while the fragment is attached.
     */
    public Handler mChangeActionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ACTION_MODE_COUNTER:
                    if (message.arg1 == ACTION_MODE_COUNTER_ADD) {
                        mSelectItemCount++;
                    } else {
                        mSelectItemCount--;
                    }
                    break;
                case ACTION_MODE_SELECT_ALL:
                    mSelectItemCount = message.arg1;

                    break;
                case ACTION_MODE_EXIT:
                    selectAll(false);
                    mMode = 0;
                    if (mGridView != null) {
                        mGridView.setActionMode(false);
                    }
                    break;
                default:
                    break;
            }
            if (isAdded()) {
                setActionModeTittle("" + mSelectItemCount);
            }
        }
    };


    /**
     * Callbacks for the multi-select action bar. Creating it switches the fragment and grid into
     * select mode and turns off swipe refresh, because a full refresh would close the action mode
     * mid-selection.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        /**
         * Incremented when the action mode is created and reset to zero when it is destroyed.
         */
        public int mActionDestroyCount = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionDestroyCount++;
            mMode = 1;
            if (mGridView != null) {
                mGridView.setActionMode(true);
            }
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
            // Returning false tells the framework the menu built in onCreateActionMode did not
            // change.
            return false;
        }

        /**
         * With nothing loaded, select-all is ignored and every other action shows the
         * empty-selection dialog. Otherwise mSelectedList is rebuilt from the isSelect flags in
         * allList on every click, so each action sees the latest toggles.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (allList.size() == 0) {
                if (item.getItemId() == R.id.select_all_menu) {
                    return true;
                }

                showEmptySelectDlg();

                return true;
            }

            if (mSelectedList.size() > 0) {
                mSelectedList.clear();
            }

            for (int i = 0; i < allList.size(); i++) {
                if (allList.get(i).isSelect()) {
                    mSelectedList.add(allList.get(i));
                }
            }

            switch (item.getItemId()) {

                // Tagging is checked against write permission on the current folder before the
                // dialog opens. The result arrives in OnDialogConfirm.
                case R.id.add_tags:
                    if (!checkWritableFolderAuthority(mSession, currentPath)) {
                        Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    showAddTagDialogs();
                    return true;
                // Select-all acts as a toggle, based on the selectAllMode that SelectAllThread
                // last set.
                case R.id.select_all_menu:
                    if (selectAllMode == SelectAllMode.NOT_SELECT_ALL) {
                        selectAll(true);
                    } else {
                        selectAll(false);
                    }
                    return true;
                case R.id.share_link:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                    } else {
                        addToSharingLinks(mServer, mSelectedList);
                    }
                    return true;
                case R.id.share_now:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                    } else {
                        addToSharingNow(mServer, mSelectedList);
                    }
                    return true;
                case R.id.copy_to_album_menu:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                    } else {
                        startCopyToAlbumActivity(mSelectedList);
                    }
                    return true;
                case R.id.delete_menu:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                    } else {
                        if (!checkWritableFolderAuthority(mSession, currentPath)) {
                            Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        deleteData();
                    }
                    return true;
                // Plays the selected items from the first one and ends the action mode, which
                // starts the delayed exit that clears the selection.
                case R.id.action_mode_play_item:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }
                    MediaPlayListV2 mediaPlayListV2 =
                            MediaPlayListV2
                                    .prepareList()
                                    .withSource(0)
                                    .withPageInfo(getCurrentPageInfo())
                                    .setContents(mSelectedList)
                                    .atIndex(0)
                                    .Build(getActivity());
                    MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), mediaPlayListV2, 0);
                    mode.finish();
                    return true;
                // The two download targets differ only by the boolean passed on. The helper's
                // return value becomes the click result.
                case R.id.download_to_dcim:
                    return startDownloadItems(mSelectedList, true);
                case R.id.download_to_downloadfolder:
                    return startDownloadItems(mSelectedList, false);
                // Shows a toast when addToMapView reports that no selected item has location data.
                case R.id.map_mode:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }

                    if (isAdded()) {
                        boolean existGPSData = addToMapView(mServer, mSelectedList);
                        if (!existGPSData) {
                            Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Resets the counters and grid state at once. The message that clears every item's
         * selection and sets mMode back to 0 is sent 300 ms later, so mMode stays 1 until it runs.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            mActionDestroyCount = 0;
            mSelectItemCount = 0;
            mGridView.setActionMode(false);

            mSwipeRefreshLayout.setEnabled(true);
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;

            Message delayMsg = mChangeActionModeHandler.obtainMessage();
            delayMsg.what = ACTION_MODE_EXIT;
            mChangeActionModeHandler.sendMessageDelayed(delayMsg, 300);
        }
    }

    /**
     * Menu resource inflated by ActionBarCallBack.onCreateActionMode.
     */
    @Override
    public int getActionModeMenuID() {
        return R.menu.multi_select_mode_folder;
    }

    /**
     * Updates the grid's tiles right away on the calling thread. It then interrupts the previous
     * worker and blocks in join until that worker finishes, before a new worker changes the entry
     * flags under the list lock.
     */
    private void selectAll(boolean b) {
        if (mGridView != null) {
            mGridView.selectAll(b);
        }

        if (selectAllThread != null) {
            selectAllThread.interrupt();
            try {
                selectAllThread.join();
            } catch (Exception e) {
                DebugLog.log("[Frank]---selectAll:" + getClass().getSimpleName() + " can't join selectAllThread back");
                e.printStackTrace();
            }
        }

        selectAllThread = new SelectAllThread(b);
        selectAllThread.start();

    }

    /**
     * Sets or clears the selection flag on every non-folder entry of allList and reports the
     * result through mChangeActionModeHandler. For example, 3 photos and 2 folders give a count of
     * 3 when selecting; clearing always reports 0.
     */
    private class SelectAllThread extends Thread {
        private boolean selecteAll = false;
        private boolean isStop = false;

        public SelectAllThread(boolean isSelectAll) {
            selecteAll = isSelectAll;
        }

        @Override
        public void interrupt() {
            isStop = true;
            super.interrupt();
        }

        @Override
        public void run() {
            int count = 0;
            synchronized (mListLock) {
                if (selecteAll) {
                    selectAllMode = SelectAllMode.SELECT_ALL;
                    for (QCL_MediaEntry item : allList) {
                        if (item.getMediaType().equals("folder")) {
                            continue;
                        } else {
                            item.setSelect(true);
                            count++;
                        }
                    }

                } else {
                    selectAllMode = SelectAllMode.NOT_SELECT_ALL;
                    for (QCL_MediaEntry item : allList) {
                        if (item.getMediaType().equals("folder")) {
                            continue;
                        } else {
                            item.setSelect(false);
                        }
                    }
                }
            }

            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = ACTION_MODE_SELECT_ALL;
            msg.arg1 = selecteAll ? count : 0;
            mChangeActionModeHandler.sendMessage(msg);
        }
    }

    /**
     * Scans allList and stops at the first photo or video. If there is none, it returns false and
     * nothing changes; otherwise it enters select mode and redraws. With an empty allList the loop
     * never runs, so the result stays true and select mode is entered.
     */
    public boolean deletePrepare() {
        boolean hasVideoOrPhoto = true;
        for (int i = 0; i < allList.size(); i++) {
            QCL_MediaEntry mediaItem = allList.get(i);
            if ("photo".equals(mediaItem.getMediaType()) || "video".equals(mediaItem.getMediaType())) {
                hasVideoOrPhoto = true;
                break;
            } else {
                hasVideoOrPhoto = false;
            }
        }

        if (!hasVideoOrPhoto) {
            return hasVideoOrPhoto;
        }

        mMode = 1;
        showContents();
        return hasVideoOrPhoto;
    }

    /**
     * Asks for confirmation only when something is selected; otherwise it shows the
     * empty-selection dialog.
     */
    public void deleteData() {
        if (mSelectedList != null && mSelectedList.size() > 0) {
            showDeleteConfirmDlg();
        } else {
            showEmptySelectDlg();
        }
    }

    /**
     * On OK, the controller is reset so earlier cancellations don't stop the new run, and deletion
     * runs on a worker thread. On cancel, the action mode is closed, the host is told deletion
     * ended and the grid is redrawn.
     */
    protected void showDeleteConfirmDlg() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_to_delete_file_into_trash)
                .setCancelable(false)
                .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getString(R.string.dialogProcessing);

                        mCommandResultController.reset();
                        mProcessThread = new Thread(new DeleteFile());
                        mProcessThread.start();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        closeActionMode();
                        mCallbacks.onDeleteComplete();
                        showContents();
                    }
                }).show();
    }

    /**
     * Mode 0 reloads from page one and closes any action mode. Mode 1 appends the next page. Mode
     * 2 only redraws. The file count label is hidden in every mode.
     */
    @Override
    public void refreshContents(int listmode) {
        if (numberofFiles != null) {
            numberofFiles.setVisibility(View.INVISIBLE);
        }

        switch (listmode) {
            case 0:
                closeActionMode();

                if (mCallbacks != null) {
                    mCallbacks.onDataStart();
                }
                mCommandResultController.reset();
                mProcessThread = new Thread(new LoadFile(true));
                mProcessThread.start();

                break;
            case 1:
                // Paging is skipped while a load thread is alive, when the total is 0, or when
                // allList already holds the total. While the total is -1 during a fresh load,
                // allList.size() >= -1 holds, so paging stops there too. With a total of 120 and
                // 50 loaded after page 1, the loading indicator message is sent and page 2 is
                // fetched.
                if (mProcessThread != null && mProcessThread.isAlive()) {
                    DebugLog.log("timeline view mProcessThread != null && mProcessThread.isAlive()");
                    return;
                }
                int photoVideoCount = mPageInfo.getTotalItemNumber();
                int currentPage = mPageInfo.getPage();
                if (photoVideoCount == 0 || allList.size() >= photoVideoCount) {
                    break;
                }
                if (currentPage >= 1 && photoVideoCount != 0 && allList.size() < photoVideoCount) {
                    handlerDynamicUIComponentController.sendEmptyMessage(1);
                }
                mCommandResultController.reset();
                mProcessThread = new Thread(new LoadFile(false));
                mProcessThread.start();
                break;
            case 2:
                showContents();
                break;
        }
    }

    /**
     * Swipe-to-refresh always does a full reload.
     */
    @Override
    public void onRefresh() {
        refreshContents(0);
    }

    /**
     * Runs once every selected item has been sent for deletion. It tells the host deletion is
     * complete and reloads the folder only if at least one item was processed.
     */
    private Handler handDel = new Handler() {
        @Override
        public void handleMessage(Message message) {
            mCallbacks.onDeleteComplete();
            if (needRefresh) {
                refreshContents(0);
            }
        }
    };

    /**
     * Deletes mSelectedList one item at a time on a worker thread. Cancellation is checked before
     * and after each request; if cancelled, the host is told the data work ended and handDel is
     * never reached, so no reload happens.
     */
    private class DeleteFile implements Runnable {
        @Override
        public void run() {
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            PhotoListData contents = new PhotoListData();
            needRefresh = false;
            mCallbacks.onDataStart();

            cancelController.setObject(mCommandResultController);
            for (int i = 0; i < mSelectedList.size(); i++) {
                if (mCommandResultController.isCancelled()) {
                    mCallbacks.onDataComplete();
                    return;
                }
                final QCL_MediaEntry item = mSelectedList.get(i);
                needRefresh = true;
                String fileID;
                // A folder is identified by the current path from Constants.STACK plus its file
                // name, other items by their server id. Only photos go through deleteFile; every
                // other type, folders included, goes through deleteVideo. Each call passes the
                // global selection policy.
                if ("folder".equals(item.getMediaType())) {
                    fileID = Constants.STACK.getCurrent() + item.getFileName();
                } else {
                    fileID = item.getId();
                }

                if ("photo".equals(item.getMediaType())) {
                    mPhotoStationAPI.deleteFile(contents, fileID, SystemConfig.NOW_SELECT_POLICY, cancelController);
                } else {
                    mPhotoStationAPI.deleteVideo(contents, fileID, SystemConfig.NOW_SELECT_POLICY, cancelController);
                }

                if (mCommandResultController.isCancelled()) {
                    mCallbacks.onDataComplete();
                    return;
                }

            }
            handDel.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches one page of the current folder. newData true starts over from page one and clears
     * allList, counts and photoVideoList; false appends the next page to what is loaded.
     */
    private class LoadFile implements Runnable {
        public boolean newData;

        public LoadFile(boolean isNewData) {
            newData = isNewData;
        }

        @Override
        public void run() {
            if (mPageInfo == null) {
                return;
            }

            if (mCommandResultController.isCancelled() || getActivity() == null) {
                return;
            }

            // Acquires the session on this thread before any request, because the request and
            // thumbnail URLs use mSession.
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);

            if (mPhotoStationAPI == null && getActivity() != null) {
                mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            if (ListAllData == null) {
                ListAllData = new PhotoListData();
            } else {
                ListAllData.clear();
            }

            String sortby = mPageInfo.getSortItem();
            String sortorder = mPageInfo.getSortOrder();

            if (mCommandResultController.isCancelled()) {
                return;
            }

            // Rebuilds the request path from the segments, e.g. ["share/", "a/"] gives "share/a/"
            // and an empty list gives "" for the root. Publishing the list to Utils lets a search
            // page started from here read the same path in initUI.
            String currentPath = "";
            for (String itemPath : mLinkedCurrentFolderPath) {
                currentPath += itemPath;
            }

            Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);

            if (newData) {
                if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                    mCallbacks.onDataStart();
                }
            } else {
                if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                    handlerDynamicUIComponentController.sendEmptyMessage(1);
                }
            }

            //update the page index
            if (newData) {
                // Setting the total to -1 blocks paging until the first page sets the real total.
                mPageInfo.setPage(0);
                mPageInfo.setTotalItemNumber(-1);
                synchronized (mListLock) {
                    allList.clear();
                }
                photoCount = 0;
                videoCount = 0;
                folderCount = 0;
                photoVideoList.clear();
            }

            // The page number is raised before the request: a fresh load goes from 0 to 1, and a
            // follow-up from, say, 2 to 3.
            int currentPageIndex = mPageInfo.getPage() + 1; //load next page
            mPageInfo.setPage(currentPageIndex);

            cancelController.setObject(mCommandResultController);
            ListAllData = mPhotoStationAPI.getFileList("" + currentPath, mPageInfo.getPolicy(), sortby, sortorder, mPageInfo.getFilterString(), currentPageIndex, cancelController);

            // queryResult decides the empty-state text: 0 shows the plain empty message, -1 shows
            // the loading error.
            if (ListAllData.getStatus() == 0) {
                queryResult = 0;
            } else {
                queryResult = -1;
            }

            lastFolderPath = currentPath;
            QphotoFolderViewFragment.this.currentPath = currentPath;

            if (ListAllData.getList().size() > 0) {
                synchronized (mListLock) {
                    allList.addAll(ListAllData.getList());
                }
                // Only the first page reports the counts. For example, 40 photos, 5 videos and 3
                // folders give a total of 48, which OnDataEndReached and refreshContents(1)
                // compare against.
                if (currentPageIndex == 1) {
                    photoCount = ListAllData.getPhotoCount();
                    videoCount = ListAllData.getVideoCount();
                    folderCount = ListAllData.getFolderCount();
                    int totalItemNumber = photoCount + videoCount + folderCount;
                    mPageInfo.setTotalItemNumber(totalItemNumber);
                }

                // photoVideoList is refilled with new QCL_MediaEntry objects built from each entry
                // of Constants.MEDIA_LIST, which is read after Utils.toMediaList(allList) has been
                // given the full list.
                Utils.toMediaList(allList);
                photoVideoList.clear();

                for (int i = 0; i < Constants.MEDIA_LIST.size(); i++) {
                    QCL_MediaEntry item = new QCL_MediaEntry(Constants.MEDIA_LIST.get(i));
                    photoVideoList.add(item);
                }
            }

            // Unless the login reports version 5, the root listing gets the home and sync folders
            // appended, each only if the server enables it. They are added after the total is
            // computed, so they are not part of it.
            if (!QPhotoManager.getInstance().isLoginPSVersion5() && mLinkedCurrentFolderPath.size() == 0) {
                if (mServer.isUserHome()) {
                    QCL_MediaEntry item = new QCL_MediaEntry();
                    item.setMediaType("folder");
                    item.setPictureTitle(PRIVATE_COLLECTION_FOLDER_NAME); //"home"
                    item.setPrefix(PRIVATE_COLLECTION_REAL_PATH);
                    synchronized (mListLock) {
                        allList.add(item);
                    }
                }
                if (mServer.isQsyncFolderEnable()) {
                    QCL_MediaEntry item = new QCL_MediaEntry();
                    item.setMediaType("folder");
                    item.setPictureTitle(QSYNC_FOLDER_NAME); //Qsync
                    item.setPrefix(QSYNC_REAL_PATH);
                    synchronized (mListLock) {
                        allList.add(item);
                    }
                }
            }

            // The message code tells the handler whether this was a fresh load (0) or a follow-up
            // page (1).
            handlerOnNasXmlDataFinished.sendEmptyMessage(newData ? 0 : 1);
        }
    }

    /**
     * Runs on the main thread after each load. It ends the host's loading state and sends -1 to
     * the dynamic UI controller, refreshes placeholders only for fresh loads, stops the swipe
     * spinner and redraws, animating only after a fresh load.
     */
    private Handler handlerOnNasXmlDataFinished = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                mCallbacks.onDataComplete();
                handlerDynamicUIComponentController.sendEmptyMessage(-1);
            }

            if (message.what == 0) {
                mFakeGraphList.userRefresh();
            }

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            showContents(message.what == 0);
        }
    };

    @Override
    public void showContents() {
        showContents(false);
    }

    /**
     * Rebuilds the whole grid: upload placeholders first, then every entry of allList. Root
     * folders whose titles match the home or sync names are shown with their localized labels.
     * Invalidating the options menu makes doPrepareOptionsMenu choose between the root and folder
     * menus again.
     */
    public void showContents(boolean needAnimation) {
        if (getActivity() == null) {
            return;
        }

        if (mGridView != null) {
            mGridView.clearAllChild();
            if (mFakeGraphList.getDisplayList().size() > 0) {
                for (FakeGraphDisplay.FakeGraphWrapper wrapper : mFakeGraphList.getDisplayList()) {
                    mGridView.addFakeGraph(wrapper.task.getName(), false, wrapper);
                }

                mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
                mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount() > 0);
            } else {
                if (mInstantUploadCompleteRefreshHolder != null) {
                    mInstantUploadCompleteRefreshHolder.show(false);
                }
            }

            if (allList.size() > 0) {
                for (QCL_MediaEntry entry : allList) {
                    if (entry.getMediaType().equals("folder")) {
                        if (mLinkedCurrentFolderPath.size() == 0) {
                            String folderName = entry.getPictureTitle();
                            //display as "Private Collection"
                            switch (folderName) {
                                case PRIVATE_COLLECTION_FOLDER_NAME:
                                    folderName = PRIVATE_COLLECTION_FOLDER_DISPLAY_NAME;
                                    break;
                                case QSYNC_FOLDER_NAME:
                                    folderName = QSYNC_FOLDER_DISPLAY_NAME;
                                    break;
                            }
                            mGridView.addFolder(folderName, false, entry);
                        } else {
                            mGridView.addFolder(entry.getPictureTitle(), false, entry);
                        }
                    } else {
                        mGridView.addFile(entry.getPictureTitle(), entry.isSelect(), entry);
                    }
                }
                mGridView.setDisPlayMode(folderViewDisPlayMode);
            }
            mGridView.notifyDataSetChanged(needAnimation);
            getActivity().supportInvalidateOptionsMenu();
        }


        // When there is content, a single toast warns if any non-folder entry is not scanned yet.
        // With no content, the overlay shows either the empty text or the load error, depending on
        // queryResult.
        if (allList.size() > 0 || mFakeGraphList.getDisplayList().size() > 0) {
            for (QCL_MediaEntry entry : allList) {
                if (!entry.isScanned() && !entry.getMediaType().equals("folder")) {
                    Toast.makeText(getActivity(), R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            if (nofileLayoutAll != null) {
                nofileLayoutAll.setVisibility(View.INVISIBLE);
            }

        } else {
            if (nofileLayoutAll != null) {
                nofileLayoutAll.setVisibility(View.VISIBLE);
            }

            if (isAdded()) {
                if (queryResult == 0) {
                    noSuchTypeofFileTextView.setText(R.string.noAll);
                } else {
                    //                directory error
                    noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
                }

                if (numberofFiles != null) {
                    numberofFiles.setVisibility(View.INVISIBLE);
                }
            }
        }
        setPath();
    }

    /**
     * Handles breadcrumb taps by trimming both path lists to the tapped level, then popping one
     * fragment per removed level. Below four levels, slot k keeps k−1 segments (slot 1 returns to
     * the root and resets the policy to "0"). At four or more levels the slots show the last four,
     * so slot 1 removes three, slot 2 two, slot 3 one.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            LinkedList<String> pathList = mLinkedCurrentFolderPath;
            LinkedList<String> displayPathList = mLinkedDisplayFolderPath;
            int iPath = pathList.size();

            switch (id) {
                case R.id.PathView1:
                    if (pathList.size() < 4) {

                        for (int i = 1; i <= iPath; i++) {
                            pathList.removeLast();
                            displayPathList.removeLast();
                        }
                        SystemConfig.NOW_SELECT_POLICY = "0";

                    } else {
                        pathList.removeLast();
                        pathList.removeLast();
                        pathList.removeLast();
                        displayPathList.removeLast();
                        displayPathList.removeLast();
                        displayPathList.removeLast();
                        Utils.setCurrentFolderPath(pathList);
                    }
                    break;
                case R.id.PathView2:
                    if (iPath < 2) {
                        return;
                    } else if (pathList.size() < 4) {

                        for (int i = 2; i <= iPath; i++) {
                            pathList.removeLast();
                            displayPathList.removeLast();
                        }

                    } else {
                        pathList.removeLast();
                        pathList.removeLast();
                        displayPathList.removeLast();
                        displayPathList.removeLast();
                        Utils.setCurrentFolderPath(pathList);
                    }
                    break;
                case R.id.PathView3:
                    if (iPath < 3) {
                        return;
                    } else if (pathList.size() < 4) {

                        for (int i = 3; i <= iPath; i++) {
                            pathList.removeLast();
                            displayPathList.removeLast();
                        }

                    } else {
                        pathList.removeLast();
                        displayPathList.removeLast();
                        Utils.setCurrentFolderPath(pathList);
                    }
                    break;
                // Slot 4 is the current folder at four or more levels and does nothing. Below that
                // it falls through with nothing removed, so zero fragments are popped.
                case R.id.PathView4:
                    if (iPath == 4 || iPath > 4) {
                        return;
                    }
            }

            // The pop count is the number of levels removed. For example, five levels with slot 1
            // tapped leaves two, so three fragments are popped.
            if (getActivity() instanceof QphotoMainPageActivity) {
                // pop one fragment for every path level that was removed
                int remainCount = iPath - pathList.size();
                ((QphotoMainPageActivity) getActivity())
                        .popFragmentBackStackFromMainFrameParentFragment(remainCount);
            }


        }
    };

    /**
     * Fills the four breadcrumb slots from the display labels and marks the current slot with its
     * "_o" image. With no labels only the root "/" shows. Otherwise up to the last three labels
     * fill slots 2–4, and at four or more levels slot 1 shows the label just before them. For
     * example, labels [a, b, c, d, e] show b, c, d, e.
     */
    private void setPath() {

        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }

        TextView path2 = mPathText.get(1);
        TextView path3 = mPathText.get(2);
        TextView path4 = mPathText.get(3);


        ImageView path1Image = mPathImage.get(0);
        ImageView path2Image = mPathImage.get(1);
        ImageView path3Image = mPathImage.get(2);
        ImageView path4Image = mPathImage.get(3);


        path1Image.setBackgroundResource(R.drawable.path_01_o);

        String tmp = "/" + new String(currentPath);

        String[] CurrentPathArrange = tmp.split("/");
        currentPathTitle.setText("/");


        if (mLinkedDisplayFolderPath.size() == 0) {
            currentPathTitle.setText("/");
            path1Image.setImageResource(R.drawable.path_01_o);
            path2.setVisibility(View.INVISIBLE);
            path3.setVisibility(View.INVISIBLE);
            path4.setVisibility(View.INVISIBLE);
            path2Image.setVisibility(View.INVISIBLE);
            path3Image.setVisibility(View.INVISIBLE);
            path4Image.setVisibility(View.INVISIBLE);
        } else {
            currentPathTitle.setText("/");

            String folderTitle;
            switch (mLinkedDisplayFolderPath.size() + 1) {
                case 1:
                    path2.setVisibility(View.INVISIBLE);
                    path3.setVisibility(View.INVISIBLE);
                    path4.setVisibility(View.INVISIBLE);
                    path2Image.setVisibility(View.INVISIBLE);
                    path3Image.setVisibility(View.INVISIBLE);
                    path4Image.setVisibility(View.INVISIBLE);
                    path1Image.setImageResource(R.drawable.path_01_o);
                    path2Image.setImageResource(R.drawable.path_02);
                    path3Image.setImageResource(R.drawable.path_03);
                    path4Image.setImageResource(R.drawable.path_04);
                    break;
                case 2:
                    path2.setVisibility(View.VISIBLE);
                    path3.setVisibility(View.INVISIBLE);
                    path4.setVisibility(View.INVISIBLE);
                    path2Image.setVisibility(View.VISIBLE);
                    path3Image.setVisibility(View.INVISIBLE);
                    path4Image.setVisibility(View.INVISIBLE);
                    path1Image.setImageResource(R.drawable.path_01);
                    path2Image.setImageResource(R.drawable.path_02_o);
                    path3Image.setImageResource(R.drawable.path_03);
                    path4Image.setImageResource(R.drawable.path_04);

                    folderTitle = mLinkedDisplayFolderPath.get(0);
                    setPathText(path2, folderTitle);

                    break;
                case 3:
                    path2.setVisibility(View.VISIBLE);
                    path3.setVisibility(View.VISIBLE);
                    path4.setVisibility(View.INVISIBLE);
                    path2Image.setVisibility(View.VISIBLE);
                    path3Image.setVisibility(View.VISIBLE);
                    path4Image.setVisibility(View.INVISIBLE);
                    path1Image.setImageResource(R.drawable.path_01);
                    path2Image.setImageResource(R.drawable.path_02);
                    path3Image.setImageResource(R.drawable.path_03_o);
                    path4Image.setImageResource(R.drawable.path_04);

                    folderTitle = mLinkedDisplayFolderPath.get(0);
                    setPathText(path2, folderTitle);

                    folderTitle = mLinkedDisplayFolderPath.get(1);
                    setPathText(path3, folderTitle);
                    break;
                default:
                    path2.setVisibility(View.VISIBLE);
                    path3.setVisibility(View.VISIBLE);
                    path4.setVisibility(View.VISIBLE);
                    path2Image.setVisibility(View.VISIBLE);
                    path3Image.setVisibility(View.VISIBLE);
                    path4Image.setVisibility(View.VISIBLE);
                    path1Image.setImageResource(R.drawable.path_01);
                    path2Image.setImageResource(R.drawable.path_02);
                    path3Image.setImageResource(R.drawable.path_03);
                    path4Image.setImageResource(R.drawable.path_04_o);

                    int size = mLinkedDisplayFolderPath.size();

                    if (size >= 4) {
                        folderTitle = mLinkedDisplayFolderPath.get(size - 4);
                        setPathText(currentPathTitle, folderTitle);
                    }
                    setPathText(path2, mLinkedDisplayFolderPath.get(size - 3));
                    setPathText(path3, mLinkedDisplayFolderPath.get(size - 2));
                    setPathText(path4, mLinkedDisplayFolderPath.get(size - 1));
            }
        }
    }

    private void setPathText(TextView pathView, String text) {
        pathView.setText(text);
    }

    /**
     * Without a session, writing is allowed. For menu type 3 the first path segment must be
     * writable, e.g. "Multimedia/trip/" checks "Multimedia". Types 1 and 2 need "homes" among the
     * session's writable entries, and any other type is allowed.
     */
    protected boolean checkWritableFolderAuthority(QCL_Session session, String path) {
        if (session == null) {
            return true;
        }
        PSPageWrapperEntry currentEntry = getCurrentPageInfo();
        switch (currentEntry.getMenuType()) {
            case 3:
                path = path.substring(0, path.indexOf("/"));
                if (session.getWritable().contains(path)) {
                    return true;
                } else {
                    return false;
                }
            case 1:
            case 2:
                if (session.getWritable().contains("homes")) {
                    return true;
                } else {
                    return false;
                }
        }
        return true;
    }

    /**
     * Reapplies the shared display mode. Once the transfer service is available, it loads the
     * instant-upload placeholders, redraws only if their number changed, and starts listening for
     * changes; onPause and enteringFolder remove the listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGridView != null) {
            mGridView.setDisPlayMode(folderViewDisPlayMode);
        }

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                int currentSize = mFakeGraphList.getDisplayList().size();
                UploadTaskManager.UploadTaskList taskList = service
                        .doWith(TransferServiceV2.Upload)
                        .getTaskList();
                getInstantList(taskList.instantUploadUncompleted, taskList.complete);
                if (currentSize != mFakeGraphList.getDisplayList().size()) {
                    showContents();
                }

                service
                        .doWith(TransferServiceV2.Upload)
                        .addTransStateListener(mTransferStateListener);
            }
        });
    }

    /**
     * Called when the upload task list changes. UI work is posted to the main looper. If the
     * number of placeholders changed, the grid is rebuilt, unless a load thread is running, whose
     * own completion redraws later. If the number is unchanged, the tiles are only refreshed.
     */
    private TransferStateListener mTransferStateListener = new BaseTransferStateListener() {
        @Override
        public void onTaskStructChange(int positionChanged, final TaskManager.TaskList taskList) {
            final int beforeListCount = mFakeGraphList.getDisplayList().size();
            UploadTaskManager.UploadTaskList uploadTaskList
                    = (UploadTaskManager.UploadTaskList) taskList;
            getInstantList(uploadTaskList.instantUploadUncompleted, uploadTaskList.complete);
            Handler handler = new Handler(getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mInstantUploadCompleteRefreshHolder != null) {
                        mInstantUploadCompleteRefreshHolder.setCompleteCount(mFakeGraphList.getFinishCount());
                        mInstantUploadCompleteRefreshHolder.show(mFakeGraphList.getFinishCount() > 0);
                    }

                    if (beforeListCount != mFakeGraphList.getDisplayList().size()) {
                        if (mProcessThread != null && mProcessThread.isAlive()) {
                            mGridView.notifyDataSetChanged();
                        } else {
                            showContents();
                        }
                    } else {
                        mGridView.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Stops listening for transfer updates and clears the placeholders; onResume fills them again.
     */
    @Override
    public void onPause() {
        super.onPause();

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                service
                        .doWith(TransferServiceV2.Upload)
                        .removeTransferStateListener(mTransferStateListener);

            }
        });
        mFakeGraphList.reset();
    }

    /**
     * Passes the unfinished instant-upload tasks and the completed tasks to the placeholder list,
     * which rebuilds its display list from them.
     */
    private void getInstantList(
            ArrayList<TransferTask> instantUncompleted,
            ArrayList<TransferTask> complete) {
        mFakeGraphList.updateCurrentRunningTask(instantUncompleted, complete);
        mFakeGraphList.getDisplayList();
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void deInitUI() {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Maps the policy strings that onItemClick assigns ("1" home, "2" sync) to menu types 1 and 2;
     * any other policy gives 0.
     */
    private int getPolicyRelativeMenuType(String policy) {
        switch (policy) {
            case "1":
                return 1;
            case "2":
                return 2;
        }
        return 0;
    }

    /**
     * Always reports true to the caller.
     */
    @Override
    public boolean backtoRoot() {
        return true;
    }

    /**
     * Applies a confirmed dialog to mSelectedList. Color labels come from a TreeMap walked in
     * ascending key order, so the last key, the highest selected index, wins; with no selection
     * the label stays null. A rating on a 0–5 scale is mapped to 0–100, e.g. 3.5 gives 70.
     */
    @Override
    public void OnDialogConfirm(BaseDialogItem item) {
        if (item instanceof TagChangeDialogItem) {
            String inputText = ((TagChangeDialogItem) item).inputText;
            int type = ((TagChangeDialogItem) item).getTagType();
            doAddTagChange(mSelectedList, inputText, type);
        } else if (item instanceof ColorLabelSelectDialogItem) {
            ColorLabelSelectDialogItem colorItem = (ColorLabelSelectDialogItem) item;
            TreeMap<Integer, Boolean> selected = colorItem.getSeletIndexMap();
            String selectColorLabel = null;
            for (int index : selected.keySet()) {
                selectColorLabel = colorItem.getSelectableList().get(index);
            }
            doColorLabelChange(mSelectedList, selectColorLabel);
        } else if (item instanceof RatingSelectDialogItem) {
            float rating = ((RatingSelectDialogItem) item).rating;
            int ratingResult = (int) (rating * 100 / 5);
            doRattingChange(mSelectedList, Integer.toString(ratingResult));
        }
    }

    /**
     * Dismissing any of these dialogs also ends the action mode.
     */
    @Override
    public void OnDialogDismiss() {
        closeActionMode();
    }

    /**
     * Runs actions from an entry's info popup on the single entry held in mCurrentMenuItem, which
     * OnItemInfoClick sets before the popup opens. The list is cleared and refilled on every
     * click.
     */
    private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        ArrayList<QCL_MediaEntry> mediaEntryList = new ArrayList<>();

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            mediaEntryList.clear();
            mediaEntryList.add(mCurrentMenuItem);

            int itemId = menuItem.getItemId();
            switch (itemId) {
                // The video URL needs a session, so one is acquired asynchronously and the URL is
                // built and sent once it arrives.
                case R.id.play_with_other_app:
                    new AsyncAcquireSessionTask() {
                        @Override
                        protected void onPostExecute(QCL_Session qcl_session) {
                            String videoURL = VideoPlayBackUtilV2.getVideoPlayUrl(qcl_session, mCurrentMenuItem, 64);
                            MediaPlaybackUtils.doActionSendExcludeQphoto(getActivity(), videoURL, "video/*");
                        }
                    }.execute(mServer);
                    break;
                // Detail and map items are handled elsewhere; here they only fall through to
                // return true so the click counts as consumed.
                case R.id.detail_item:
                    break;
                case R.id.download_to_downloadfolder:
                    return startDownloadItems(mediaEntryList, false);
                case R.id.download_to_dcim:
                    return startDownloadItems(mediaEntryList, true);
                case R.id.share_link:
                    addToSharingLinks(mServer, mediaEntryList);
                    return true;
                case R.id.share_now:
                    addToSharingNow(mServer, mediaEntryList);
                    return true;
                case R.id.copy_to_album:
                    startCopyToAlbumActivity(mediaEntryList);
                    return true;
                case R.id.map_mode:
                    break;
                // mSelectedList is replaced by this one entry, because deleteData and DeleteFile
                // work from that list.
                case R.id.delete_item:
                    mSelectedList.clear();
                    mSelectedList.add(mCurrentMenuItem);
                    if (!checkWritableFolderAuthority(mSession, currentPath)) {
                        Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    deleteData();
                    return true;
                default:
                    return false;
            }

            return true;
        }
    }
}
