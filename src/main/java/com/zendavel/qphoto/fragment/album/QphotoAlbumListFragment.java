/*
 * Shows a paged grid of photo-station albums of one kind, chosen by the page's menu type. It
 * supports pull-to-refresh, sorting, multi-select, deletion and link sharing. A background
 * LoadFile thread fetches 30 albums per page into listAlbum, then posts to
 * handlerOnNasXmlDataFinished, which rebuilds the view on the main thread through showContents.
 * Reaching the end of the grid calls OnDataEndReached, which starts another LoadFile for the next
 * page, while refreshContents(0) starts again from page 1. ActionBarCallBack drives selection mode
 * and keeps the selected count through messages to mChangeActionModeHandler. Worker threads lock
 * listAlbum while they clear, fill or flag it, and deletion and sharing run on their own threads
 * and report start and end through the AlbumFragmentCallback activity.
 */
package com.zendavel.qphoto.fragment.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.json.PSAlbumData;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.AlbumFragmentCallback;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.uicomponent.QphotoAlbumView;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QphotoAlbumListFragment extends QphotoBasePageFragment implements QBU_RecycleView.OnImageLoadingListener, QBU_RecycleView.OnItemLongClickListener, QBU_RecycleView.OnItemClickListener, QBU_RecycleView.OnItemSelectListener, QBU_RecycleView.OnDataEndReachedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Last page response from the server; init reuses a non-null value to show the cached albums
     * instead of reloading.
     */
    private PSAlbumData mData;
    /**
     * Page size sent with every album-list request; also used to spot a short final page when the
     * list length isn't a multiple of it.
     */
    private final static int ALBUM_NUMBERS_PER_PAGE = 30;
    private QphotoAlbumView mAlbumView;
    /**
     * Albums loaded so far, in server order; the grid is rebuilt from it and its entries carry the
     * selection flags, which worker threads change while holding its lock.
     */
    private ArrayList<PhotoAlbumEntry> listAlbum = new ArrayList<PhotoAlbumEntry>();
    /**
     * Refilled from the selection flags on every action-mode click, so it only reflects the state
     * at that click.
     */
    protected ArrayList<PhotoAlbumEntry> mSelectedList = new ArrayList<PhotoAlbumEntry>();
    /**
     * Latest thread that sets or clears every selection flag; selectAll waits for the previous one
     * before starting a new one.
     */
    private SelectAllThread selectAllThread;
    private TextView noSuchTypeofFileTextView = null;
    protected RelativeLayout nofileLayoutAll=null;
    protected TextView numberofFiles=null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private ChromeCastManager mCastManager = null;
    private MenuItem mediaRouteMenuItem = null;

    /**
     * Runs on the main thread, so the action-mode title is only updated there; messages come from
     * item taps, selectAll and the end of action mode.
     */
    Handler mChangeActionModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_MODE_COUNTER:
                    if (msg.arg1 == ACTION_MODE_COUNTER_ADD) {
                        mSelectItemCount++;
                    } else {
                        mSelectItemCount--;
                    }
                    if (listAlbum != null) {
                        // Example: with 5 albums loaded, a fourth tick gives 4 < 5 and
                        // NOT_SELECT_ALL, while a fifth gives SELECT_ALL, which the select-all
                        // item then reads to decide whether to clear.
                        selectAllMode = mSelectItemCount < listAlbum.size() ? SelectAllMode.NOT_SELECT_ALL : SelectAllMode.SELECT_ALL;
                    }
                    break;
                case ACTION_MODE_SELECT_ALL:
                    // arg1 holds the absolute count: the list size when selecting all, 0 when
                    // clearing.
                    mSelectItemCount = msg.arg1;
                    break;
                case ACTION_MODE_EXIT:
                    // Clears every flag and leaves selection mode; onDestroyActionMode posts this
                    // message 300 ms late.
                    selectAll(false);
                    mMode = 0;
                    mAlbumView.setActionMode(false);
                    break;
            }
            // The title is only set while the fragment is attached to an activity.
            if (isAdded()) {
                setActionModeTittle("" + mSelectItemCount);
            }
        }
    };

    /**
     * Set in onAttach and cleared in onDetach, so worker threads check it for null before
     * reporting.
     */
    private AlbumFragmentCallback mCallbacks = null;
    private boolean isDeleteMode = false;
    /**
     * Single worker slot shared by page loads and deletion; starting either one interrupts the one
     * before, and OnDataEndReached starts no page load while it is alive.
     */
    private Thread mProcessThread = null;
    private volatile boolean isDataLoding = false;
    /**
     * Starts true so the first init always loads; init clears it before loading.
     */
    private boolean needToRefresh = true;
    private boolean loadNextPageFired = false;
    /**
     * Result of the last load; showContents uses it to tell an empty album kind from a failed
     * query.
     */
    private boolean querrySuccess = false;

    /** An album was added elsewhere: the list loads again when its view is made again. */
    public void notifyRefresh() {
        needToRefresh = true;
    }

    /**
     * The page description travels in the arguments bundle under "page_content", so it survives
     * re-creation of the fragment.
     */
    public static QphotoAlbumListFragment newInstance(PSPageWrapperEntry pageInfo) {
        QphotoAlbumListFragment f = new QphotoAlbumListFragment();
        Bundle args = new Bundle();
        args.putParcelable("page_content", pageInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast, because item taps, loads and deletion all report to the activity through
        // this callback type.
        if (!(activity instanceof AlbumFragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = ((AlbumFragmentCallback) activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public QphotoAlbumListFragment() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the cancel flag of a running share-content load, so it no longer shares after the
        // view is gone.
        stopPrepareAlbumsContent();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.album_gridview_list;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected boolean init(ViewGroup container) {
        if (!super.init(container)) {
            return false;
        }

        // A fresh controller per view; loads, deletes and cancels all reset and read it.
        mCommandResultController= new QBW_CommandResultController();
        if (CommonResource.isChromeCastEnable) {
            mCastManager = QphotoApplication.getCastManager(getActivity());
        }
        initUI(container);

        // Restores the sort order saved by the sort menu item (index 0 after an ASC pick, 1 after
        // DESC), with index 0 when nothing is stored.
        if (mPageInfo != null) {
            SharedPreferences settings = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
            int orderIndex = settings.getInt("album_sort_order", 0);
            mPageInfo.setSortOrder(QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(orderIndex));
        }

        // When data is already loaded and no notifyRefresh is pending, the cached albums are shown
        // without a network call.
        if (mData != null && !needToRefresh) {
            showContents();
        } else {
            needToRefresh = false;
            refreshContents(0);
        }
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void initUI(ViewGroup v) {
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        // The swipe layout may be missing from the layout, so the listener is only set when it is
        // found.
        if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setOnRefreshListener(this);

        mAlbumView = (QphotoAlbumView) v.findViewById(R.id.photoGridListView);
        mAlbumView.setHasStableId(true);
        mAlbumView.prepare();
        mAlbumView.avoidRedundantImageLoad();
        mAlbumView.setOnItemSelectListener(this);
        mAlbumView.setOnItemClickListener(this);
        mAlbumView.setOnItemLongClickListener(this);
        mAlbumView.setOnImageLoadingListener(this);
        mAlbumView.setOnDataEndReachedListener(this);
        mAlbumView.setTitleTextEllipsizeMarqueeEnable(true);
        mAlbumView.enableTouchDrag(true);
        // Sets the column count before the first data arrive.
        notifyColumnCountChanged(getResources().getConfiguration());
        mAlbumView.setDisPlayMode(mPageInfo.getDisplayMode());
        nofileLayoutAll=(RelativeLayout) v.findViewById(R.id.noFileLayoutAll);
        // An empty click listener makes the empty-state layout consume taps, so they don't reach
        // the views beneath it.
        nofileLayoutAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });
        noSuchTypeofFileTextView = (TextView) v.findViewById(R.id.NoSuchTypeofFileTextView);
        numberofFiles = (TextView)v.findViewById(R.id.photoCountInfo);
    }

    @Override
    protected void deInitUI() {

    }

    @Override
    public String getActionBarTitleString() {
        // A search filter overrides the kind title, and an unknown menu type falls back to the
        // album title.
        int resourceId = R.string.menu_album;
        if (mPageInfo != null) {
            if (mPageInfo.hasSearchFilter()) {
                return getString(R.string.label04);
            }

            switch (mPageInfo.getMenuType()) {
                case 4:
                    resourceId = R.string.menu_album;
                    break;
                case 5:
                    resourceId = R.string.menu_smart_album;
                    break;
                case 6:
                    resourceId = R.string.menu_face_recongition;
                    break;
                case 7:
                    resourceId = R.string.str_burst;
                    break;
                case 8:
                    resourceId = R.string.str_time_lapse;
                    break;
            }
        }
        return getString(resourceId);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }
    /**
     * Only modes 0 and 1 reach the view, but any mode is stored in the page info, which onResume
     * compares with the global setting.
     */
    public void changeDisplayMode(int mode) {
        if(mode==0) {
            mAlbumView.setDisPlayMode(0);
        }else if(mode==1) {
            mAlbumView.setDisPlayMode(1);
        }
        mPageInfo.setDisplayMode(mode);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        notifyColumnCountChanged(newConfig);
    }

    @Override
    public void notifyColumnCountChanged(Configuration config) {
        // Resources aren't available before attach, so a call during early setup does nothing.
        if(!isAdded()) {
            return;
        }
        if (config == null) {
            config = getResources().getConfiguration();
        }

        // Updates the global grid setting for the orientation; any other orientation keeps the
        // previous value.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }
        if (mAlbumView != null) {
            int spanCount = Constants.GRID_NUMBER;
            // In landscape with a fixed side menu, the resource-defined number of columns is
            // dropped to make room for the menu.
            if (getActivity() instanceof QBU_MainFrameWithSlideMenu && config.orientation == Configuration.ORIENTATION_LANDSCAPE && ((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode()) {
                spanCount -= getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
            }
            // One more column is dropped above 2: a global grid number of 5 gives 4 columns, 3
            // gives 2, and 2 stays 2.
            if (spanCount > 2) {
                spanCount--;
            }
            mAlbumView.setColumnCount(spanCount);
        }
    }


    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The menu is only rebuilt in the main page activity while the mini player isn't in state
        // 2; otherwise the existing menu is left as it is.
        if (mPageInfo != null && getActivity() instanceof QphotoMainPageActivity && !((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {
            MenuInflater inflater = getActivity().getMenuInflater();
            menu.clear();
            int resourceId = 0;
            // Kinds 4 and 5 get the full album menu, and kinds 6 to 8 get the fixed one.
            switch (mPageInfo.getMenuType()) {
                case 4:
                case 5:
                    resourceId = R.menu.action_menu_album;
                    break;
                case 6:
                case 7:
                case 8:
                    resourceId = R.menu.action_menu_album_fixed;
                    break;
            }
            inflater.inflate(resourceId, menu);
            // The cast button is only added when init created a cast manager, which needs Chrome
            // Cast to be enabled.
            if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon() && mCastManager != null) {
                inflater.inflate(R.menu.chrome_cast_menu, menu);
                mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            }
            if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
                inflater.inflate(R.menu.action_menu_multizone_item, menu);
                menu.findItem(R.id.action_select_output_device);
            }

            // Type 5 uses the full album menu but without the add item.
            if (mPageInfo.getMenuType() == 5) {
                menu.removeItem(R.id.add_album);
            }

            MenuItem searchItem = menu.findItem(R.id.search);
            if (searchItem != null) {
                setActionMenuSearchItem(searchItem);
            }
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // The cast throws if the fragment sits in any other activity; a detached fragment returns
        // false.
        QphotoMainPageActivity activity = (QphotoMainPageActivity) getActivity();
        if (activity == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.add_album:
                if (activity != null) {
                    activity.addNewAlbum();
                }
                return true;
            case R.id.multiple_select:
                startActionMode(new ActionBarCallBack());
                return true;
            case R.id.refresh:
                refreshContents(0);
                return true;
            case R.id.sort:
                // Toggles the order, stores its index for init to restore, and reloads from page 1
                // so the new order covers every loaded album.
                SharedPreferences settings = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                if (mPageInfo.getSortOrder().equals("ASC")) {
                    mPageInfo.setSortOrder("DESC");
                    settings.edit().putInt("album_sort_order", 1).apply();
                } else {
                    mPageInfo.setSortOrder("ASC");
                    settings.edit().putInt("album_sort_order", 0).apply();
                }
                refreshContents(0);
                return true;
            case R.id.search:
                // Search does nothing here and still returns true; doPrepareOptionsMenu sets up
                // the search item.
                break;
            case R.id.viewMode:
                if (activity != null) {
                    activity.createViewModeDialog();
                }
                return true;
            case R.id.upload:
                DebugLog.log("AlbumListFragment - upload! selected");
                if (activity != null) {
                    activity.doAction(3, mPageInfo);
                }
                return true;
            default:
                DebugLog.log("AlbumListFragment - nothing selected");
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a display mode changed globally while this fragment was paused.
        if (mPageInfo.getDisplayMode() != Constants.ALBUM_VIEW_DISPLAY_MODE) {
            changeDisplayMode(Constants.ALBUM_VIEW_DISPLAY_MODE);
        }
    }

    @Override
    public void onRefresh() {
        refreshContents(0);
    }

    @Override
    public void onItemClick(int position, Object item) {
        if (mPageInfo == null) {
            return;
        }

        PhotoAlbumEntry entry = (PhotoAlbumEntry) item;
        if (mMode == 0) {
            // The title is pushed onto the shared navigation stack only in browse mode.
            Constants.STACK.push(entry.getAlbumTitle());
        }

        // Disabled only for time-lapse albums on firmware 5.8.0 or newer
        boolean isEnhancedInfoActionEnabled = true;
        if (mPageInfo.getMenuType() == 8 && QCL_FirmwareParserUtil.validNASFWversion("5.8.0", QPhotoManager.getInstance().getNasInfoHelper().getAppVersion())) {
            isEnhancedInfoActionEnabled = false;
        }

        if (mMode == 0) {
            // Reads from listAlbum by position rather than from the tapped item, so the view and
            // the list must keep the same order. Entries with a name id pass their name as title,
            // and an empty protection status is sent as 0 before parsing.
            mCallbacks.onAlbumSelected(
                    mPageInfo.getMenuType(),
                    listAlbum.get(position).getPhotoAlbumId(),
                    !listAlbum.get(position).getNameId().equals("") ? listAlbum.get(position).getName() : listAlbum.get(position).getAlbumTitle(),
                    listAlbum.get(position).getNameId(),
                    Integer.parseInt(listAlbum.get(position).getProtectionStatus().equals("") ? "0" : listAlbum.get(position).getProtectionStatus()),
                    listAlbum.get(position).getmOwner(),
                    isEnhancedInfoActionEnabled);
        }
    }

    @Override
    public void onItemSelect(int position, boolean isSelect, Object item) {
        // Outside selection mode (0), taps on items change nothing here.
        switch (mMode) {
            case 0:
                break;
            case 1:
                PhotoAlbumEntry entry = (PhotoAlbumEntry) item;
                int oldSelect = entry.isSelect() ? 1 : 0;
                int newSelect = isSelect ? 1 : 0;

                // Only a real change is counted, so repeated reports of the same state don't make
                // the counter drift.
                if (oldSelect != newSelect) {
                    entry.setSelect(!entry.isSelect());
                    Message msg = mChangeActionModeHandler.obtainMessage();
                    msg.what = ACTION_MODE_COUNTER;
                    msg.arg1 = isSelect ? ACTION_MODE_COUNTER_ADD : ACTION_MODE_COUNTER_SUBTRACT;
                    mChangeActionModeHandler.sendMessage(msg);
                }
                break;
        }
    }

    @Override
    public void onItemLongClick(int position, Object item) {
        // A long press enters selection mode from any state.
        startActionMode(new ActionBarCallBack());
    }

    @Override
    public void onImageLoadingRequest(int position, ImageView imageView, Object item) {
        if (item instanceof PhotoAlbumEntry) {
            PhotoAlbumEntry entry = (PhotoAlbumEntry) item;
            // An album without a cover gets the default album icon instead of a thumbnail request.
            if (entry.getAlbumCover().equals("")) {
                imageView.setImageResource(R.drawable.ic_album_grid);
            } else {
                PhotoDisplayUtil.getInstance().DisplayThumbImage(entry, mSession, imageView, null, R.drawable.ic_album_grid);
            }
        }
    }

    @Override
    public void OnDataEndReached(int position) {
        // Loads the next page only when no worker is running and the total is unknown (0) or the
        // reached position is still below it; e.g. with a total of 90, position 59 starts a load.
        if (mPageInfo != null && (mProcessThread == null || !mProcessThread.isAlive()) && (mPageInfo.getTotalItemNumber() == 0 || position < mPageInfo.getTotalItemNumber())) {
            refreshContents(1);
        }
    }

    /**
     * Updates the view and the count at once, then sets the model flags on a worker thread, so a
     * long list doesn't hold up the main thread.
     */
    private void selectAll(boolean select) {
        if (mAlbumView != null) {
            mAlbumView.selectAll(select);
            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = ACTION_MODE_SELECT_ALL;
            msg.arg1 = select ? listAlbum.size() : 0;
            mChangeActionModeHandler.sendMessage(msg);
        }
        // The previous thread is interrupted and joined, so two threads never flip the flags at
        // the same time in opposite directions.
        if (selectAllThread != null) {
            selectAllThread.interrupt();
            try {
                selectAllThread.join();
            } catch (Exception e) {
                DebugLog.log("[Frank]---selectAll:" + this.getClass().getSimpleName() + " can't join selectAllThread back");
                e.printStackTrace();
            }
        }
        selectAllThread = new SelectAllThread(select);
        selectAllThread.start();
    }

    /**
     * Drives selection mode: it switches the fragment to mode 1, collects the flagged albums for
     * each command and resets everything on exit.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        public int mActionDestroyCount = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionDestroyCount++;
            mMode = 1;
            mAlbumView.setActionMode(true);
            // Pull-to-refresh is stopped and disabled while selecting, so a reload can't replace
            // the list under the selection.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            mode.getMenuInflater().inflate(R.menu.album_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu inflated in onCreateActionMode never needs updating.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With nothing loaded, select-all is ignored and every other command shows the
            // empty-selection dialog.
            if (listAlbum.size() == 0) {
                if (item.getItemId() == R.id.select_all_menu) {
                    return true;
                } else {
                    showEmptySelectDlg();
                    return true;
                }
            }
            // Rebuilt from the flags in listAlbum, because the view and the select-all thread set
            // those flags and not this list.
            if (mSelectedList.size() > 0) {
                mSelectedList.clear();
            }
            for (int i = 0; i < listAlbum.size(); i++) {
                if (( listAlbum.get(i)).isSelect()) {
                    mSelectedList.add( listAlbum.get(i));
                }
            }
            switch (item.getItemId()) {
                case R.id.delete_menu:
                    if (mSelectedList.size() == 0) {
                        showEmptySelectDlg();
                        return true;
                    }

                    deleteData();

                    return true;
                case R.id.select_all_menu:
                    // Toggles; the mode field is set by the counter handler and by
                    // SelectAllThread.
                    if (selectAllMode == SelectAllMode.NOT_SELECT_ALL) {
                        selectAll(true);
                    } else {
                        selectAll(false);
                    }
                    return true;
                case R.id.share_link:
                    if(mSelectedList.size() > 0) {
                        // Also leaves selection mode; the content load works on its own copy of
                        // this list.
                        prepareSelectedAlbumsContent(mSelectedList);
                    } else {
                        showEmptySelectDlg();
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionDestroyCount = 0;
            mSelectItemCount = 0;
            mSwipeRefreshLayout.setEnabled(true);
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;
            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = ACTION_MODE_EXIT;
            // The exit message is delayed 300 ms, after which the handler clears all flags,
            // returns to mode 0 and tells the view.
            mChangeActionModeHandler.sendMessageDelayed(msg, 300);
        }

    }

    /**
     * Sets every flag in listAlbum to one value on a worker thread and records the matching
     * select-all mode.
     */
    private class SelectAllThread extends Thread {

        private boolean isStop = false;
        private boolean selecteAll = false;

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

            // listAlbum is locked, as the loader thread locks it to clear and fill it.
            synchronized (listAlbum) {
                if (selecteAll) {
                    selectAllMode = QphotoBasePageFragment.SelectAllMode.SELECT_ALL;

                    for (PhotoAlbumEntry entry : listAlbum) {
                        entry.setSelect(true);
                    }
                } else {
                    selectAllMode = QphotoBasePageFragment.SelectAllMode.NOT_SELECT_ALL;

                    for (int i = 0; i < listAlbum.size(); i++) {
                        listAlbum.get(i).setSelect(false);
                    }
                }
            }
        }
    }

    /**
     * Only raises the delete flag; deletion itself starts from the delete item in action mode.
     */
    public boolean deletePrepare() {
        isDeleteMode = true;
        return true;
    }

    /**
     * Albums with id "-1" are never deleted, so a selection holding only such albums counts as
     * empty.
     */
    public void deleteData() {
        boolean isEmpty = true;
        for (int i = 0; i < listAlbum.size(); i++) {
            PhotoAlbumEntry entry = listAlbum.get(i);
            if (entry.isSelect() && !entry.getPhotoAlbumId().equals("-1")) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            showEmptySelectDlg();
        } else {
            showDeleteConfirmDlg();
        }
    }

    protected void showDeletePermissionDlg() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.str_permission_remove_album).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    @Override
    protected void showEmptySelectDlg() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_empty_message).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Burst (7) and time-lapse (8) kinds get their own warning text; every other kind uses the
     * generic one.
     */
    protected void showDeleteConfirmDlg() {
        int resourceId = R.string.confirm_to_remove_file;
        if (mPageInfo.getMenuType() == 7) {
            resourceId = R.string.str_remove_burst_album_message;
        } else if (mPageInfo.getMenuType() == 8) {
            resourceId = R.string.str_remove_timelapse_album_message;
        }

        new AlertDialog.Builder(getActivity()).setMessage(resourceId).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The controller is reset so a cancel left over from an earlier command doesn't
                // stop the new deletion at once.
                mCommandResultController.reset();
                if (mProcessThread != null) {
                    mProcessThread.interrupt();
                }
                mProcessThread = new Thread(new DeleteFile());
                mProcessThread.start();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                // Cancelling leaves selection mode, clears delete mode and reports the delete as
                // complete to the activity.
                closeActionMode();
                isDeleteMode = false;
                mCallbacks.onDeleteComplete();
                return;
            }
        }).show();

    }

    private Handler handlerShowDeleteDlg = new Handler() {
        public void  handleMessage(Message msg) {
            showDeletePermissionDlg();
        }
    };

    /**
     * Posted by DeleteFile once it has run through the list; it runs on the main thread because it
     * touches menus and views.
     */
    private Handler handDel = new Handler() {
        public void handleMessage(Message msg) {
            // If the last removal was cancelled, only the busy state ends and the list stays as it
            // is; otherwise action mode closes and the albums reload from page 1, which drops the
            // removed ones.
            if (mCommandResultController.isCancelled()) {
                if (mCallbacks != null) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        mCallbacks.onDataComplete();
                    }
                }
            } else {
                isDeleteMode = false;
                if (mCallbacks != null) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        mCallbacks.onDeleteComplete();
                    }
                }
                closeActionMode();
                refreshContents(0);
            }
        }
    };

    @Override
    public void refreshContents(int type) {

        // Nothing starts for a missing or finishing activity, since the workers need it for the
        // API and the callbacks.
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // A running load or delete is interrupted before the new worker replaces it in
        // mProcessThread.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
        }

        switch (type) {
            // Type 0 is a full reload, and it closes selection mode because the flagged entries
            // will be replaced.
            case 0: {
                closeActionMode();
                if (mCallbacks != null) {
                    mCallbacks.onDataStart();
                }
                mCommandResultController.reset();
                mProcessThread = new Thread(new LoadFile(true));
                mProcessThread.start();
            }
            break;
            // Type 1 loads the next page, but only while the total is unknown (0) or allList holds
            // fewer entries than it; e.g. with a total of 90, an allList of 60 starts a load.
            case 1: {
                int totalItemNumber = mPageInfo.getTotalItemNumber();
                int currentPage = mPageInfo.getPage();

                if (totalItemNumber == 0 || allList.size() < totalItemNumber) {
                    handlerDynamicUIComponentController.sendEmptyMessage(1);

                    mCommandResultController.reset();

                    mProcessThread = new Thread(new LoadFile(false));
                    mProcessThread.start();
                }
            }
            break;
        }
    }

    @Override
    public void showContents() {
        // Rebuilds the grid from scratch each time, carrying over the selection flag of each
        // entry.
        mAlbumView.clearAllChild();
        if (listAlbum.size() > 0) {
            for (PhotoAlbumEntry entry : listAlbum) {
                mAlbumView.addAlbumItem(entry, entry.isSelect());
            }
            mAlbumView.notifyDataSetChanged();

            mAlbumView.setVisibility(View.VISIBLE);
            if(nofileLayoutAll != null){
                nofileLayoutAll.setVisibility(View.INVISIBLE);
            }

            if (isAdded()) {
                String FolderTitle = "";
                String str = "";

                // The count label needs a real total. MAX_VALUE is the placeholder a new load sets
                // and keeps when no count comes back, as with a filtered search. For example, a
                // total of 42 shows "42 " followed by the albums string.
                if (mPageInfo.getTotalItemNumber() > 0 && mPageInfo.getTotalItemNumber() != Integer.MAX_VALUE && getActivity() != null) {

                    str = String.valueOf(mPageInfo.getTotalItemNumber()) + " " + getString(R.string.str_albums_display);
                }
                FolderTitle = str;

                numberofFiles.setText(FolderTitle);
                numberofFiles.setVisibility((FolderTitle.equals("") ? View.GONE : View.VISIBLE));
            }

        } else {
            mAlbumView.setVisibility(View.INVISIBLE);
            if(nofileLayoutAll != null){
                nofileLayoutAll.setVisibility(View.VISIBLE);
            }
            // An empty list after a successful query shows a message for the album kind, while a
            // failed query shows a loading-error message.
            if(querrySuccess){
                switch(mPageInfo.getMenuType()){
                    case 4:
                    case 5:
                        noSuchTypeofFileTextView.setText(R.string.str_no_album);
                        break;
                    case 7:
                        noSuchTypeofFileTextView.setText(R.string.str_no_busrt_photo_available);
                        break;
                    case 8:
                        noSuchTypeofFileTextView.setText(R.string.str_no_timelapse_video_available);
                        break;
                    default:
                        noSuchTypeofFileTextView.setText(R.string.noAll);
                        break;
                }
            }else{
                noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
            }
            if(numberofFiles!=null) {
                numberofFiles.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Fetches one page into listAlbum on a worker thread; newData true starts again at page 1 and
     * replaces the list, false appends the following page.
     */
    private class LoadFile implements Runnable {
        public boolean newData = true;

        public LoadFile(boolean isNewData) {
            newData = isNewData;
        }

        public void run() {
            if (mPageInfo == null) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            isDataLoding = true;
            querrySuccess = false;

            // The session and the API object are fetched here, off the main thread, and stored on
            // the fragment, where the delete and share workers also use them.
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }

            isAdmin = mSession.isAdmin();
            userId = mSession.getServerUserID();

            String albumType = "albums";
            boolean needRealCount = false;

            // A new load resets the page to 0 and the total to the unknown value MAX_VALUE, so the
            // next page requested is 1.
            if (newData) {
                mPageInfo.setPage(0);
                mPageInfo.setTotalItemNumber(Integer.MAX_VALUE);
            }

            // Example: after two loaded pages getPage returns 2, so this request asks for page 3.
            int nextPage = mPageInfo.getPage() + 1;
            mPageInfo.setPage(nextPage);

            if (!newData && nextPage >= 2) {
                if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                    handlerDynamicUIComponentController.sendEmptyMessage(1);
                }
            }

            // get sort setting
            String sortItem = mPageInfo.getSortItem();
            String order = mPageInfo.getSortOrder();
            String filterString = mPageInfo.getFilterString();
            cancelController.setObject(mCommandResultController);

            // Maps the menu type to the server's album kind; the first three kinds fetch a
            // separate count, while burst and time-lapse take it from the list response.
            switch (mPageInfo.getMenuType()) {
                case 4:
                    albumType = "albums";
                    needRealCount = true;
                    break;
                case 5:
                    albumType = "smartAlbums";
                    needRealCount = true;
                    break;
                case 6:
                    albumType = "faces";
                    needRealCount = true;
                    break;
                case 7:
                    albumType = "burstAlbums";
                    needRealCount = false;
                    break;
                case 8:
                    albumType = "timelapseAlbums";
                    needRealCount = false;
                    break;
            }

            int albumCount = -1;

            // With a filter, no count is requested, so albumCount stays -1 and the total keeps its
            // previous value.
            if (filterString.isEmpty()) {
                mData = mPhotoStationAPI.getAlbumList(albumType, order, sortItem, null, nextPage, ALBUM_NUMBERS_PER_PAGE, cancelController);
                if (needRealCount) {
                    albumCount = mPhotoStationAPI.getAlbumCount(albumType, cancelController);
                }
                if ((mPageInfo.getMenuType() == 7 || mPageInfo.getMenuType() == 8) && mData != null) {
                    albumCount = mData.count;
                }
            } else {
                mData = mPhotoStationAPI.getAlbumList(albumType, order, sortItem, filterString, nextPage, ALBUM_NUMBERS_PER_PAGE, cancelController);
            }

            // On cancel the page number is rolled back so the next attempt asks for the same page
            // again, and the list is left untouched.
            if (mCommandResultController.isCancelled()) {
                mPageInfo.setPage(nextPage - 1);

                if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                    mCallbacks.onDataComplete();
                    handlerDynamicUIComponentController.sendEmptyMessage(-1);
                }
                return;
            }

            // Status 0 marks success; any other status or a null response ends as a failed query
            // with the list unchanged.
            if (mData != null && mData.status == 0) {
                querrySuccess = true;
                // The old list is only cleared once the first page has arrived, so a failed reload
                // keeps the previous albums.
                if (newData) {
                    synchronized (listAlbum) {
                        listAlbum.clear();
                    }
                }

                if (albumCount != -1) {
                    mPageInfo.setTotalItemNumber(albumCount);
                }

                if (mData.data.size() > 0) {
                    synchronized (listAlbum) {
                        listAlbum.addAll(mData.data);
                    }

                    // A short page marks the end, and a total still at 0 becomes the list size;
                    // e.g. 30 + 15 loaded gives 45.
                    if (listAlbum.size() % ALBUM_NUMBERS_PER_PAGE != 0) {
                        if (mPageInfo.getTotalItemNumber() == 0) {
                            int count = listAlbum.size();
                            mPageInfo.setTotalItemNumber(count);
                        }
                    }
                } else {
                    // An empty page fixes the total at what is loaded, e.g. 60 after two full
                    // pages.
                    if (listAlbum.size() > 0) {
                        int count = listAlbum.size();
                        mPageInfo.setTotalItemNumber(count);
                    } else {
                        mPageInfo.setTotalItemNumber(0);
                    }
                }
                // Both branches post to the main thread, which shows either the albums or the
                // empty or error message.
                handlerOnNasXmlDataFinished.sendEmptyMessage(0);
            } else {
                querrySuccess = false;
                handlerOnNasXmlDataFinished.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Main-thread end of each LoadFile that isn't cancelled; it ends the busy state, stops the
     * swipe spinner and rebuilds the grid.
     */
    private Handler handlerOnNasXmlDataFinished = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadNextPageFired = false;
            if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                handlerDynamicUIComponentController.sendEmptyMessage(-1);
                mCallbacks.onDataComplete();
            }
            isDataLoding = false;
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            showContents();
        }
    };

    /**
     * Removes the flagged albums one request at a time, skipping id "-1", then posts to handDel.
     */
    private class DeleteFile implements Runnable {
        public void run() {

            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
            }
            PhotoListData removeResult = new PhotoListData();
            String ID = null;
            String type = null;
            DebugLog.log("DeleteFile listAlbum size: " + listAlbum.size());

            mCallbacks.onDataStart();
            for (int i = 0; i < listAlbum.size(); i++) {
                // Cancellation is checked before and after each removal, so at most the current
                // request finishes after a cancel; a cancel ends the busy state without a reload.
                if (mCommandResultController.isCancelled()) {
                    AlbumFragmentCallback callbacks = mCallbacks;
                    if (callbacks != null) {
                        callbacks.onDataComplete();
                    }
                    return;
                }

                PhotoAlbumEntry entry = listAlbum.get(i);
                if (entry.isSelect() && !entry.getPhotoAlbumId().equals("-1")) {
                    ID = entry.getPhotoAlbumId();
                    type = entry.getAlbumType();
                    // An entry with an empty album id is removed by its name id.
                    if (ID.isEmpty()) {
                        ID = entry.getNameId();
                    }

                    DebugLog.log("delete File: " + entry.getAlbumTitle() + ", ID: " + ID);

                    // The controller is reset for each album and handed to the cancel wrapper that
                    // the request uses.
                    mCommandResultController.reset();
                    cancelController.setObject(mCommandResultController);
                    mPhotoStationAPI.removeAlbum(removeResult, ID, type, "0", cancelController);
                }

                if (mCommandResultController.isCancelled()) {
                    AlbumFragmentCallback callbacks = mCallbacks;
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
     * Thread and task of the latest share-content load; stopPrepareAlbumsContent reaches both.
     */
    Thread mAlbumContentThread = null;
    loadAlbumContent mLoadAlbumContentRunnable = null;

    /**
     * Any earlier load is stopped first, and the task copies the selection before action mode
     * closes.
     */
    public void prepareSelectedAlbumsContent(ArrayList<PhotoAlbumEntry> selectedAlbums) {
        stopPrepareAlbumsContent();
        mLoadAlbumContentRunnable = new loadAlbumContent(selectedAlbums);
        closeActionMode();
        mAlbumContentThread = new Thread(mLoadAlbumContentRunnable);
        mAlbumContentThread.start();
    }

    public void stopPrepareAlbumsContent() {
        if(mAlbumContentThread != null && mLoadAlbumContentRunnable != null) {
            mAlbumContentThread.interrupt();
            mLoadAlbumContentRunnable.cancel();
        }
    }

    /**
     * Collects the photos and videos of the chosen albums page by page, then passes them to
     * addToSharingLinks unless the load was cancelled or failed.
     */
    private class loadAlbumContent implements Runnable {
        ArrayList<PhotoAlbumEntry> selectedAlbums = new ArrayList<PhotoAlbumEntry>();
        ArrayList<QCL_MediaEntry> albumContents = new ArrayList<>();
        /**
         * Set from the main thread and read only in the finally block, so a cancel skips the
         * sharing step but not the queries already under way.
         */
        boolean isCanceled = false;

        public loadAlbumContent(ArrayList<PhotoAlbumEntry> selectedAlbums) {
            // A copy, since mSelectedList is cleared and refilled on the next action-mode click.
            this.selectedAlbums.addAll(selectedAlbums);
        }

        public void cancel() {
            isCanceled = true;
        }

        @Override
        public void run() {
            if (mCallbacks != null) {
                mCallbacks.onDataStart();
            }

            int ln = 0;
            // A failed load still completes, but shares nothing
            boolean loadFailed = false;
            try {
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                }
                isAdmin = mSession.isAdmin();
                userId = mSession.getServerUserID();
                // ListAllData is reused across albums and pages and cleared before each request,
                // so only that page's entries are counted.
                if (ListAllData == null) {
                    ListAllData = new PhotoListData();
                } else {
                    ListAllData.clear();
                }

                boolean isTASDevice = QCL_BoxServerUtil.isTASDevice();

                int startPage = 1;
                // The type argument is 2, or 0 on a TAS device.
                int type = 2;
                if (isTASDevice) {
                    type = 0;
                }
                String id = null;
                String nameId = null;
                int expectedNumbers = 0;

                if (selectedAlbums != null && selectedAlbums.size() > 0) {

                    for (PhotoAlbumEntry entry : selectedAlbums) {
                        // The expected size is the album's photo count plus its video count; a
                        // non-numeric count throws and ends the whole load as failed.
                        expectedNumbers = Integer.parseInt(entry.getPhotoCount()) + Integer.parseInt(entry.getVideoCount());
                        id = entry.getPhotoAlbumId();
                        nameId = entry.getNameId();
                        startPage = 1;
                        // Paging stops on a missing or empty result, or once a single page holds
                        // at least the expected number; e.g. with 10 expected, a page of 10 ends
                        // the loop after page 1.
                        do {
                            ListAllData.clear();
                            queryResult = mPhotoStationAPI.getAlbumPhotoVideoListXML(ListAllData, startPage, type, id, nameId, mPageInfo.getSortItem(), mPageInfo.getSortOrder(), "", SystemConfig.NOW_SELECT_POLICY, cancelController);
                            startPage++;

                            if (ListAllData == null || ListAllData.getList().size() == 0) {
                                break;
                            }
                            ln = ListAllData.getList().size();
                            albumContents.addAll(ListAllData.getList());
                        } while (ln < expectedNumbers);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadFailed = true;
            } finally {
                // Runs whether the load finished, failed or was cancelled, so the busy state ends
                // whenever callbacks are attached.
                if (mCallbacks != null) {
                    mCallbacks.onDataComplete();
                }
                if (getActivity() != null) {
                    if (!loadFailed && albumContents.size() > 0 && !isCanceled) {
                        addToSharingLinks(mServer, albumContents);
                    }
                }
            }
        }
    }

}
