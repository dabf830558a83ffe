/*
 * Shows the photos and videos of one device album in a grid and lets the user select items to
 * upload to a server, copy to an album, share or delete, with a badge for each item's upload
 * state. init resolves the album through initUI, then refreshContents starts a thread running
 * mGetListRunnable, which reloads devicePhotoList from the device, builds the matching photoList
 * of media entries with dimensions read on mMetaDataThread, and posts MESSAGE_UPDATE_UI_LIST so
 * setPhotoList rebuilds the grid on the main thread. setPhotoList then starts
 * QueryUploadItemThread, which copies task states from the transfer database onto the items.
 * Selection flags and transfer states live on the shared item objects, which the grid holder, the
 * action-mode callback, the upload and delete paths and the transfer listener all read. Deletes go
 * through QPhotoOperationManager, whose callback reloads the list or asks for folder or
 * media-store permission and retries with the saved list.
 */
package com.zendavel.qphoto.fragment.devicephoto;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileUploadController;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.fragment.QPhotoOperationManager;
import com.zendavel.qphoto.fragment.QPhotoOperationManagerCallback;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.service.TransferTaskParam;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.LocalAlbumUploadTask;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_DeviceAlbumHelper;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FilenameUtils;

public class QphotoDevicePhotoListFragment extends QphotoBasePageFragment implements QBU_RecycleView.OnImageLoadingListener,
                                                                                     QBU_RecycleView.OnItemLongClickListener,
                                                                                     QBU_RecycleView.OnItemClickListener,
                                                                                     QBU_RecycleView.OnItemSelectListener,
                                                                                     QBU_RecycleView.OnItemInfoClickListener,
                                                                                     QBU_RecycleView.OnDataEndReachedListener,
                                                                                     SwipeRefreshLayout.OnRefreshListener{
    /** Fragment tag */
    private static final String FRAGMENT_UNIQUEID              = "QphotoDevicePhotoListFragment";
    /**
     * Asks mHandler to rebind a single grid cell; arg1 carries the list position and obj the path
     * hash, which the transfer listener passes to hasMessages before posting another.
     */
    private static final int MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED = 1001;
    /**
     * Asks mHandler to rebuild the whole grid from devicePhotoList on the main thread once a
     * background load has finished.
     */
    private static final int MESSAGE_UPDATE_UI_LIST                  = 1002;

    /**
     * Activity captured in init; background threads and transfer callbacks use it for
     * runOnUiThread and database access, and the callbacks do nothing while it is still null.
     */
    private Activity mActivity = null;
    /**
     * Lets the anonymous operation callback start the media-store permission request through this
     * fragment, so the result comes back to this fragment's onActivityResult rather than the
     * activity's.
     */
    private Fragment mFragment = this;
    /**
     * Server taken from the hosting activity's "server" intent extra; it feeds the session
     * request, the network check before upload, and the server ID of every upload task.
     */
    private QCL_Server mServer = null;
    private ChromeCastManager mCastManager;
    private MediaCastListenerImpl mMediaCastListenerImpl;

    private View mRootView = null;
    /**
     * Items of the current album, replaced wholesale by each background load. Selection flags and
     * transfer states are stored on these objects, so the grid, the action mode, upload, share,
     * delete and the transfer listener all work on the same instances.
     */
    private ArrayList<QCL_DeviceAlbumItem> devicePhotoList = new ArrayList<QCL_DeviceAlbumItem>();
    /**
     * Maps a path hash to its task status read from the transfer database; each
     * QueryUploadItemThread clears and refills it while holding a lock on the map itself.
     */
    private HashMap<Integer, Integer> deviceUploadedMap = new HashMap<Integer, Integer>();
    private QBU_HeaderGridListViewV2 mGridListView;
    private RelativeLayout noticeTextViewLayout = null;
    /**
     * Bucket id of the shown album, taken from the page info in initUI; when it stays empty, init
     * neither loads nor shows anything.
     */
    private String bucketId = "";
    private String albumName = "";
    private String albumPath = "";
    /**
     * One display configuration shared by every item that setPhotoList adds to the grid.
     */
    private QBU_DisplayConfig mConfig = new QBU_DisplayConfig(false, true);
    /**
     * Latest select-all worker; selectAll interrupts and joins it before starting the next, so
     * only one worker flips selection flags at a time.
     */
    private SelectAllThread selectAllThread = null;

    /**
     * Selected-item count last reported; updateMultiSelectMenu turns it into the action mode title
     * and onPrepareActionMode into menu item visibility.
     */
    private int mSelectCount = 0;
    /**
     * True when multi-select began from a long click; showMultiSelectMode then starts the count at
     * 1, and select all or leaving action mode resets it.
     */
    private boolean mMultiSelectFromLongClick = false;
    private Thread mProcessThread = null;
    /**
     * Folder for which write permission was last requested; chooseDocumentFolder accepts the
     * user's pick only when it equals this path, with or without a trailing slash.
     */
    private String deleteFolderPath = "";
    /**
     * Delete type saved together with deleteFolderList so a delete stopped by a permission prompt
     * can be repeated with the same arguments.
     */
    private QPhotoOperationManager.DeleteType mDeleteType = QPhotoOperationManager.DeleteType.TYPE_NORMAL;

    private ProgressDialog mLoadingProgressDialog = null;
    private QueryUploadItemThread mQueryUploadItemThread = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private ViewPageFragmentCallback mCallbacks = null;

    /**
     * Thread started by the latest refresh; each refresh starts a new one, and because
     * mGetListRunnable's run is synchronized on the runnable, concurrent loads run one after
     * another.
     */
    private Thread mGetListThread = null;

    private static final String ARG_ALBUM_NAME                 = "device_album_name";
    private static final String ARG_ALBUM_PATH                 = "device_album_path";
    /**
     * Items of the pending delete, kept so chooseDocumentFolder can issue the same delete again
     * once the folder permission is granted.
     */
    private ArrayList<QCL_DeviceAlbumItem> deleteFolderList;
    /**
     * One toast reused by showDebugToast, so a new message replaces the text of the shown one;
     * generateLocalMediaList cancels it when parsing ends.
     */
    Toast processingToast;
    /**
     * Handler thread, created in init, on which each FillDataCallable runs, so the loading thread
     * can wait for an item's metadata with a timeout instead of reading it itself.
     */
    QCL_EasyHandlerThread mMetaDataThread = null;

    /**
     * Opens playback for a grid tap: a play list of every entry in photoList is built and started
     * at the tapped position. The range check uses devicePhotoList while the list uses photoList,
     * which relies on both being filled in the same order.
     */
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Guards against a position from a grid that is older than a reload which shrank
                // the list, and against taps before init has set mActivity.
                if (devicePhotoList != null && devicePhotoList.size() > 0 && position < devicePhotoList.size() && mActivity != null) {
                    MediaPlayListV2 playList = MediaPlayListV2.prepareList().withSource(1).withName("MY_PHONE_LIST")
                            .setContents(photoList).atIndex(position).Build(getActivity());
                    MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), playList, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the page entry under "page_content"; the album name and path are kept only as
     * fallbacks that initUI uses when no device album matches the page's bucket id.
     */
    public static QphotoDevicePhotoListFragment newInstance(PSPageWrapperEntry page, String albumName, String albumPath)
    {
        QphotoDevicePhotoListFragment fragment = new QphotoDevicePhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("page_content", page);
        bundle.putString(ARG_ALBUM_NAME, albumName);
        bundle.putString(ARG_ALBUM_PATH, albumPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Wires the grid and swipe layout and resolves the album name and path. The device album found
     * by bucket id wins; its path is derived from the folder holding its thumbnail file, and the
     * bundle arguments are used only when no album is found.
     */
    @Override
    protected void initUI(ViewGroup parent)
    {
        try
        {
            mSwipeRefreshLayout = parent.findViewById(R.id.swipe_refresh_layout);
            if(mSwipeRefreshLayout != null)
            {
                mSwipeRefreshLayout.setOnRefreshListener(this);
            }
            if(getArguments() == null)
            {
                DebugLog.log("QphotoDevicePhotoListFragment bundle == null");
            }
            else
            {
                // The bucket id comes from the page info, not from the bundle, so it is set
                // whenever arguments exist.
                bucketId = getCurrentPageInfo().getBucketId();
                QCL_DeviceAlbumItem deviceAlbumItem = QBW_DeviceAlbumHelper.getDeviceAlbumByBucketId(getActivity(), bucketId);
                if(deviceAlbumItem != null) {
                    albumName = deviceAlbumItem.getAlbumName();
                    File file = new File(deviceAlbumItem.getThumbnailPath());
                    if (file.getAbsolutePath() != null && !file.getAbsolutePath().isEmpty()) {
                        albumPath = CommonResource.getParent(file.getParent());
                    }
                }else if(getArguments() != null){
                    albumName = getArguments().getString(ARG_ALBUM_NAME);
                    albumPath = getArguments().getString(ARG_ALBUM_PATH);
                }
            }
            DebugLog.log("QphotoDevicePhotoListFragment bucketId ="+bucketId);
            mGridListView = parent.findViewById(R.id.photoGridListView);
            mGridListView.setHasStableId(true);
            mGridListView.prepare();
            mGridListView.avoidRedundantImageLoad();
            // Uses mRootView, which init sets to the same parent before it calls initUI.
            noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

            if(mGridListView != null)
            {
                // Sets the column count for the current orientation before layouts are registered
                // and items added.
                notifyColumnCountChanged(getResources().getConfiguration());
                mGridListView.setVisibility(View.VISIBLE);
                // The holder class is paired with its item layout, and the same layout is mapped
                // to both view modes; the returned view type is what setPhotoList passes to
                // addHeaderGroup.
                int layoutResId = mGridListView.registerLayoutPair(QphotoGridHolder.class, R.layout.qphoto_base_graph_media_item);
                itemViewType = mGridListView.registerViewModeLayoutMapping(layoutResId,layoutResId);
                mGridListView.setOnItemSelectListener(this);

                mGridListView.setOnItemClickListener(this);

                mGridListView.setOnItemLongClickListener(this);
                mGridListView.setOnImageLoadingListener(this);
                mGridListView.setOnItemInfoClickListener(this);
                mGridListView.setOnDataEndReachedListener(this);
            }

            mGridListView.enableTouchDrag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {
        notifyColumnCountChanged(newConfig);
    }

    /**
     * Recomputes the column count from the orientation. It also writes the global display mode and
     * grid number in Constants, so other screens reading them see the change. In landscape with
     * the slide menu fixed open, a resource-defined number of columns is removed, for example 6
     * columns minus 2 gives 4. An orientation that is neither landscape nor portrait leaves the
     * global values as they were.
     */
    @Override
    public void notifyColumnCountChanged(Configuration newConfig){
        // getResources throws while the fragment is not attached, so configuration changes before
        // attach or after detach are ignored.
        if(!isAdded())
            return;

        if(newConfig == null)
            newConfig = getResources().getConfiguration();
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }
        if(mGridListView != null)
        {
            int columnCount = Constants.GRID_NUMBER;
            if(getActivity() instanceof  QBU_MainFrameWithSlideMenu && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && ((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode())
                columnCount = columnCount - getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
            mGridListView.setColumnCount(columnCount);
        }
    }

    /**
     * Runs on the main thread. It stops the swipe spinner, shows the empty notice when there are
     * no items, and otherwise rebuilds the grid from scratch in one unnamed group, keyed by file
     * name without extension and carrying each item's current selection flag. It then starts a new
     * upload-status query so badges match the freshly loaded items.
     */
    private void setPhotoList() {
        try{
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            if(devicePhotoList == null || devicePhotoList.size() ==0){
                initNoFileNoticeView();
            }else{
                if(mGridListView != null)
                {
                    mGridListView.clearAll();
                    // Only one group is used; its id is returned here and passed to every addItem
                    // below.
                    int groupId = mGridListView.addHeaderGroup("",itemViewType,new QBU_DisplayConfig(false,false),null,0,0);
                    for(QCL_DeviceAlbumItem item:devicePhotoList)
                    {
                        String thumbName = CommonResource.getNoExtentionName(CommonResource.getFileName(item.getThumbnailPath()));
                        mGridListView.addItem(thumbName,item.isSelect(),item,mConfig,groupId);
                    }
                    mGridListView.notifyDataSetChanged(false);
                }
                if(noticeTextViewLayout != null)
                    noticeTextViewLayout.setVisibility(View.GONE);
                if(mGridListView != null)
                    mGridListView.setVisibility(View.VISIBLE);
                // Interrupting sets the old query's cancel flag, so it stops reading rows early;
                // the new thread still waits on the map lock until the old one releases it.
                if(mQueryUploadItemThread != null)
                {
                    mQueryUploadItemThread.interrupt();
                    mQueryUploadItemThread = null;
                }
                mQueryUploadItemThread = new QueryUploadItemThread();
                mQueryUploadItemThread.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe triggers the same full reload as the refresh menu item.
        refreshContents(0);
    }

    /**
     * Shows the empty-album notice and hides the grid; the layout reference is fetched again from
     * the root view each time.
     */
    private void initNoFileNoticeView() {
        try {
            noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
            TextView noFileNoticeTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
            noFileNoticeTextView.setText(R.string.no_files_or_folders);
            if(noticeTextViewLayout != null)
                noticeTextViewLayout.setVisibility(View.VISIBLE);
            if(mGridListView != null)
                mGridListView.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_photo_gallery_list;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The subtitle holds the album path set by updateActionBarTitle, so it is cleared when
        // this page leaves.
        if (mActionBar != null) {
            mActionBar.setSubtitle(""); // avoid to show the album path.
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each prepare, so the cast and multizone items follow
        // their current availability, except while the mini player is in state 2 and shows its own.
        if (((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {
            return;
        }
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menu.clear();
        if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon() && mCastManager != null){
            menuInflater.inflate(R.menu.chrome_cast_menu, menu);
            // The cast button can be attached only after the cast menu is inflated, since it looks
            // up that menu's route item.
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        if(MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
            menuInflater.inflate(R.menu.action_menu_multizone_item, menu);
        }

        menuInflater.inflate(R.menu.action_menu_device_photo, menu);
    }

    /**
     * Handles the page menu. Multiple select enters action mode only when the album has items;
     * delete asks for confirmation and then deletes the items whose upload is complete; refresh
     * reloads the list. A detached fragment returns false for every item.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item)
    {
        QphotoMainPageActivity parentActivity = (QphotoMainPageActivity) getActivity();
        if(parentActivity == null)
            return false;
        switch (item.getItemId()) {
            case R.id.multiple_select:
                if(devicePhotoList != null && devicePhotoList.size()>0)
                    startActionMode(new ActionBarCallBack());
                return true;
            case R.id.delete_photo:
                QBU_DialogManagerV2.showMessageDialog(parentActivity,getString(R.string.confrimDelete), getString(R.string.str_really_delete_media_from_device), false,"",null, R.string.str_yes, R.string.str_no, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBackUpToNasContents();
                    }
                },null);
                return true;
            case R.id.refresh:
                refreshContents(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Receives the result of startUpload's worker thread. Every message dismisses the loading
     * dialog; only what 0, sent after tasks were queued, closes action mode, opens the
     * background-task page with page type 2 and reloads. startUpload sends -1 when oversized
     * photos were deselected, so only the dialog closes and the remaining selection stays.
     */
    private Handler handRefreshAfterUpload = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing())
                mLoadingProgressDialog.dismiss();
            switch (msg.what) {
                case 0:
                    closeActionMode();
                    Intent intent = new Intent(getActivity(), QphotoBackgroundTaskActivityV2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bg_task_page_type", 2);
                    getActivity().startActivity(intent);
                    refreshContents(0);
                    break;
            }
        }
    };

    /**
     * Posted when a delete finishes; it leaves action mode, dismisses any loading dialog and
     * reloads so deleted files disappear from the grid.
     */
    private Handler handRefresh = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            closeActionMode();
            if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing())
                mLoadingProgressDialog.dismiss();
            refreshContents(0);
        }
    };

    /**
     * Touches the action mode only from this handler, because selectCountChanged is also called
     * from SelectAllThread. The title shows the count or stays empty at zero, and invalidating
     * makes onPrepareActionMode recompute which items are visible.
     */
    private Handler updateMultiSelectMenu = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String modeTittle = (mSelectCount>0)?""+mSelectCount:"";
            setActionModeTittle(modeTittle);
            invalidateActionMode();
        }
    };

    /**
     * The count is stored even outside action mode, so the menu reads the correct value when
     * action mode is created or prepared.
     */
    private void selectCountChanged(int count){
        try {
            mSelectCount = count;
            if (!isInActionMode())
                return;
            updateMultiSelectMenu.sendEmptyMessage(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drives multi-select. Entering sets mMode to 1, puts the grid into action mode and disables
     * swipe refresh, so a pull cannot reload and replace the items while they are being selected.
     */
    class ActionBarCallBack implements ActionMode.Callback{
        public int mActionDestroyCount = 0;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionDestroyCount++;
            mMode = 1;
            if (mGridListView != null)
                mGridListView.setActionMode(true);
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            mode.getMenuInflater().inflate(R.menu.multi_select_mode_device_photo, menu);
            updateMenuBySelectCount(menu, 0);
            return true;
        }
        /**
         * Select all stays visible at all times, while every other action shows only when
         * something is selected; with 0 selected only select all remains.
         */
        private void updateMenuBySelectCount(Menu menu, int selectedCount)
        {
            for(int i = 0; i<menu.size(); i++)
            {
                MenuItem item = menu.getItem(i);
                if(item.getItemId() == R.id.select_all_menu)
                    continue;
                else
                    item.setVisible(selectedCount > 0);
            }
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateMenuBySelectCount(menu, mSelectCount);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With an empty album every action except select all shows the empty-selection dialog,
            // and select all does nothing.
            if (devicePhotoList.size() == 0) {
                if (item.getItemId() != R.id.select_all_menu) {
                    showEmptySelectDlg();
                }
                return true;
            }

            switch (item.getItemId()) {
                case R.id.select_all_menu:
                    mMultiSelectFromLongClick = false;
                    // Select all toggles: if not everything is selected it selects every item,
                    // otherwise it clears them all.
                    if (selectAllMode == SelectAllMode.NOT_SELECT_ALL)
                        selectAll(true);
                    else
                        selectAll(false);
                    return true;
                case R.id.upload_photo:
                    doUpload();
                    return true;
                case R.id.copy_to_album_menu:
                    doCopyToAlbum();
                    return true;
                case R.id.share_now:
                    doShareNow();
                    return true;
                case R.id.delete_menu:
                    doDeleteSelectPhoto();
                    return true;
                  default:
                    return false;
            }
        }

        /**
         * Leaving action mode clears every selection in the grid and on the items, resets the
         * counters and re-enables swipe refresh; selectAllMode goes back to NOT_SELECT_ALL so the
         * next session starts with select all.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectAll(false);
            mActionDestroyCount = 0;
            mSelectItemCount = 0;
            mMultiSelectFromLongClick = false;

            mGridListView.setActionMode(false);

            mSwipeRefreshLayout.setEnabled(true);
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;
        }
    }

    @Override
    protected void deInitUI() {

    }

    /**
     * Only type 0 is handled; any other type is ignored. Action mode is closed first so no action
     * runs on selection flags of items the load is about to replace.
     */
    @Override
    public void refreshContents(int type) {
        if(type == 0)
        {
            closeActionMode();
            mGetListThread = new Thread(mGetListRunnable);
            mGetListThread.start();
        }
    }

    @Override
    public void showContents() {
        // Redraws the grid from the already loaded items without reading the device again.
        setPhotoList();
    }

    /**
     * Reports 1 when the session began from a long click and 0 otherwise, as the starting
     * selection count.
     */
    private void showMultiSelectMode()
    {
        if (mMultiSelectFromLongClick)
            selectCountChanged(1);
        else
            selectCountChanged(0);
    }

    /**
     * Sets or clears the selection flag of every item off the main thread and then reports the new
     * count; the grid's own selection state is changed separately in selectAll. interrupt also
     * records isStop before interrupting the thread.
     */
    private class SelectAllThread extends Thread
    {
        private boolean isStop = false;
        private boolean selecteAll;
        public SelectAllThread(boolean select)
        {
            selecteAll = select;
        }

        @Override
        public void interrupt()
        {
            isStop = true;
            super.interrupt();
        }

        @Override
        public void run()
        {
            if(selecteAll)
            {
                selectAllMode = SelectAllMode.SELECT_ALL;
                for(int i=0; i<devicePhotoList.size(); i++)
                {
                    (devicePhotoList.get(i)).setSelect(true);
                }

                // Every item is now selected, so the count is the list size; 40 items give the
                // title "40".
                selectCountChanged(devicePhotoList.size());
            }
            else
            {
                selectAllMode = SelectAllMode.NOT_SELECT_ALL;
                for(int i=0; i<devicePhotoList.size(); i++)
                {
                    (devicePhotoList.get(i)).setSelect(false);
                }
                selectCountChanged(0);

            }

        }
    }

    /**
     * The grid reports the item index as groupId, which is used to index devicePhotoList. The flag
     * is toggled, then all flags are counted again instead of adding or subtracting 1, so the
     * count stays right even when an out-of-range index skipped the toggle; for example 3 selected
     * plus one more toggled on counts 4.
     */
    @Override
    public void onItemSelect(int groupId, boolean isSelected, Object data) {
        if(devicePhotoList != null)
        {
            int maxCount = devicePhotoList.size();
            if (groupId < maxCount) {
                boolean isPreSelect = devicePhotoList.get(groupId).isSelect();
                devicePhotoList.get(groupId).setSelect(!isPreSelect);
            }
            int newCount = 0;
            for(int i = 0 ; i < maxCount;i++)
            {
                if(devicePhotoList.get(i).isSelect())
                    newCount++;
            }
            selectCountChanged(newCount);
        }
    }

    /**
     * Saves the list and type before handing them to the operation manager, so that if the manager
     * reports missing SD card permission, chooseDocumentFolder can repeat the same delete. The
     * result controller is reset before the new operation, and the outcome arrives through
     * mQPhotoOperationManagerCallback, whose onOperationEnd reloads the list.
     */
    private synchronized void confirmedDoDeleteTask(ArrayList<QCL_DeviceAlbumItem> deleteFileList, QPhotoOperationManager.DeleteType mDeleteType){
        closeActionMode();

        mCommandResultController.reset();
        deleteFolderList = deleteFileList;
        this.mDeleteType = mDeleteType;
        QPhotoOperationManager.getInstance(mActivity).deleteLocalFile(QPhotoOperationManager.ArrayListItemType.QCL_DeviceAlbumItem, deleteFileList,mDeleteType, mQPhotoOperationManagerCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1557 is the request code used in onMediaStoreDeletePermissionGrant; once the user
            // approves the media-store delete, the list is reloaded so the removed files drop out.
            case 1557:
                if (resultCode == Activity.RESULT_OK) {
                    onRefresh();
                }
                break;
        }
    }

    @Override
    protected void deinit() {
        // Removes the listener that init registered under the same key, so transfer events stop
        // reaching this fragment.
        QPhotoManager.getInstance().setOnNasFileListItemListener("QphotoDevicePhotoListFragment",null);
    }

    @Override
    public void onItemLongClick(int position, Object data) {
        // Long click only enters action mode, and only when the album has items.
        if(getActivity()==null)
            return;
        if(devicePhotoList != null &&devicePhotoList.size()>0)
            startActionMode(new ActionBarCallBack());
    }

    /**
     * The grid is updated first for immediate feedback; the previous worker is then interrupted
     * and joined on the calling thread before a new one starts, so the item flags end in the state
     * of the latest request.
     */
    private void selectAll(boolean isSelected)
    {
        if (mGridListView != null)
            mGridListView.selectAll(isSelected);

        if (selectAllThread != null)
        {
            selectAllThread.interrupt();
            try {
                selectAllThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectAllThread = new SelectAllThread(isSelected);
        selectAllThread.start();
    }

    @Override
    public void OnItemInfoClick(int groupId, View infoView, Object data) {
    }

    @Override
    public void OnDataEndReached(int groupId) {

    }

    /**
     * Scans the direct children of one directory, without recursion. Files whose extension is in
     * neither the photo nor the video table are skipped; the rest become items of type 1 for photo
     * or 2 for video, with photo chosen when an extension is in both. The date is the
     * last-modified time in milliseconds as a string. A path that is not a directory, or cannot be
     * listed, gives an empty list.
     */
    public static ArrayList<QCL_DeviceAlbumItem> getPhotoListFromDeviceByPath(String path)
    {
        ArrayList<QCL_DeviceAlbumItem> photoList = new ArrayList<>();
        File dirFile = new File(path);
        if(dirFile.isDirectory()) {
            File[] listFiles = dirFile.listFiles();
            if(listFiles != null) {
                for (File checkFile : listFiles) {
                    String extension = CommonResource.getExtention(checkFile.getAbsolutePath());
                    if (MimeHelper.VIDEO_TYPE_LIST.get(extension) == null && MimeHelper.PHOTO_TYPE_LIST.get(extension) == null)
                        continue;
                    QCL_DeviceAlbumItem deviceItem = new QCL_DeviceAlbumItem();
                    deviceItem.setThumbnailPath(checkFile.getAbsolutePath());
                    deviceItem.setItemType((MimeHelper.PHOTO_TYPE_LIST.get(extension) != null) ? 1 : 2);
                    deviceItem.setDate(String.valueOf(checkFile.lastModified()));
                    photoList.add(deviceItem);
                }
            }
        }
        return photoList;
    }

    /**
     * Records an upload as pending (status 1) under a key derived from the file path, so queuing
     * the same file again updates its row instead of adding another. It then tells the list-item
     * listener held by QPhotoManager, so the cell switches to the uploading badge. With a null
     * server or item nothing is written.
     */
    public void insertOrUpdateToDatabaseForStartUpload(FileItem fileItem, TransferTaskParam.ActionTodo actionTodo, QCL_Server server, String bucketId)
    {
        if(server  == null || fileItem == null)
            return;
        fileItem.mTransferStatus = 1;
        // This is the same path hash QueryUploadItemThread computes from from_path, so a stored
        // status can be matched back to its grid item.
        int fileId = PhotoUtils.getFileHashCode(fileItem);

        String uid = fileItem.getPath();
        // To save the data of FileItem
        ContentValues contentValues = new ContentValues();

        contentValues.put("server_id", server.getUniqueID());

        contentValues.put("file_size", server.getUniqueID());
        contentValues.put("source_file_name", FilenameUtils.getName(uid) );
        contentValues.put("destination_file_name", FilenameUtils.getName(uid) );
        contentValues.put("from_path", uid);
        contentValues.put("to_path", fileItem.getTargetPath());
        contentValues.put("task_status", Integer.valueOf(fileItem.mTransferStatus));
        contentValues.put("task_action", Integer.valueOf(actionTodo.ordinal()));

        contentValues.put("content_type", fileItem.getType());
        contentValues.put("insert_time", QCL_HelperUtil.getDateTimeNow());
        contentValues.put("modify_time", QCL_HelperUtil.getDateTimeNow());
        // Insert, modify and complete times all get the same current time when the task is queued.
        contentValues.put("complete_time", QCL_HelperUtil.getDateTimeNow());
        contentValues.put("album_id", bucketId);
        contentValues.put("file_id", Integer.valueOf(fileId));
        FileTransferDB.getInstance(getActivity()).backUpToNas().insertOrUpdate(String.valueOf(fileId), contentValues);

        QPhotoManager.getInstance().getOnNasFileListItemListener().onListSubThumbnailChanged(uid,1);
    }

    /**
     * Loads a thumbnail 50 ms after the grid asks for it, from the item's file path, which serves
     * as both cache key and source; type 1 gets photo placeholders and any other type video ones.
     * Without item data the cell gets the default grid icon.
     */
    @Override
    public void onImageLoadingRequest(final int position, final ImageView imageView, final Object data)
    {
        try {

            final QCL_DeviceAlbumItem albumItemItem = (data != null)? (QCL_DeviceAlbumItem) data : null;

            if (albumItemItem!= null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QphotoDefaultImageOptions.Type type = (albumItemItem.getItemType()==1)? QphotoDefaultImageOptions.Type.LOCAL_PHOTO : QphotoDefaultImageOptions.Type.LOCAL_VIDEO;
                        String thumbnailPath = albumItemItem.getThumbnailPath();
                        PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(thumbnailPath, thumbnailPath, type, imageView);
                    }
                },50);
            }
            else
                imageView.setImageResource(R.drawable.ic_photo_grid);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The steps run in a fixed order: the base init must succeed; the activity, result controller
     * and root view must be set before initUI, which reads mRootView; the metadata thread must
     * exist before any load, since generateLocalMediaList posts to it. The host activity must
     * implement ViewPageFragmentCallback, or the cast fails. Nothing is loaded when no bucket id
     * was resolved.
     */
    @Override
    protected boolean init(ViewGroup parent)
    {
        if (super.init(parent)) {
            if(CommonResource.isChromeCastEnable == true ) {
                mCastManager =  QphotoApplication.getCastManager(getActivity());
            }
            mActivity = getActivity();
            mCommandResultController = new QBW_CommandResultController();
            mRootView = parent;
            mCallbacks = (ViewPageFragmentCallback)mActivity;
            QPhotoManager.getInstance().setOnNasFileListItemListener("QphotoDevicePhotoListFragment",mIOnListItemListener);
            mMetaDataThread = new QCL_EasyHandlerThread("DeviceMetatDataThread",
                    5,15*1000);
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                mServer = (QCL_Server) intent.getParcelableExtra("server");
            }

            initUI(parent);
            if(bucketId != null && !bucketId.isEmpty()) {
                mGridListView.setDisPlayMode(0);
                // An existing list, kept while the view is rebuilt, is redrawn instead of read
                // from the device again.
                if(devicePhotoList.size()==0)
                    refreshContents(0);
                else
                    this.showContents();
                // The grid always starts outside action mode after init.
                mGridListView.setActionMode(false);
            }

            return true;
        }
        return false;
    }

    /**
     * Receives transfer events for files in this album. Each handler finds the item by path and,
     * for status changes, stores the new status on it, then on the main thread posts a rebind of
     * that cell 300 ms later, unless hasMessages reports one already pending with the same what
     * and path hash.
     */
    protected IOnListItemListener mIOnListItemListener = new IOnListItemListener() {
        @Override
        public void onItemRemove(FileItem fileItem) {

        }
        @Override
        public void onListSubThumbnailChanged(final String path, final int transferStatus) {
            if(mActivity != null && path != null) {
                ArrayList<QCL_DeviceAlbumItem> list = devicePhotoList;
                if(list == null)
                    return;
                final int finalPosition = PhotoUtils.findFileItemInList(list,path);
                if(finalPosition<0)
                    return;
                final QCL_DeviceAlbumItem item = list.get(finalPosition);
                // The status is written on the shared item before the rebind is posted, so
                // extraDataBind reads the new value when the cell is bound.
                item.setTransferStatus(transferStatus);
                final int itemHash = PhotoUtils.getFileHashCode(path);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGridListView != null) {
                            if(!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED,itemHash)) {
                                Message handlerMsg = Message.obtain();
                                handlerMsg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                                handlerMsg.arg1 = finalPosition;
                                handlerMsg.obj = itemHash;
                                mHandler.sendMessageDelayed(handlerMsg, 300);
                            }else
                                DebugLog.log("onListSubThumbnailChanged handler skip, path:"+path+transferStatus);
                        }
                    }});

            }
        }
        @Override
        public void onItemProgress(final String path, int progress){
            if(mActivity != null && path !=null) {
                ArrayList<QCL_DeviceAlbumItem> list = devicePhotoList;
                if(list == null)
                    return;
                final int finalPosition = PhotoUtils.findFileItemInList(list,path);
                if(finalPosition<0)
                    return;
                final int itemHash = PhotoUtils.getFileHashCode(path);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGridListView != null) {
                            if(!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED,itemHash))
                            {
                                Message handlerMsg = Message.obtain();
                                handlerMsg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                                handlerMsg.arg1 = finalPosition;
                                handlerMsg.obj = itemHash;
                                mHandler.sendMessageDelayed(handlerMsg, 300);
                            }
                            else
                                DebugLog.log("onItemProgress handler skip, path:"+path);
                        }
                    }

                });

            }
        }

	    @Override
        public void onListRefresh(boolean isHidden) {
            // A full list refresh redraws every cell on the main thread; nothing happens before
            // init has set the activity.
            if(mActivity == null)
                return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGridListView.notifyDataSetChanged();
                }

            });
        }
    };

    @Override
    public boolean processBackPressed() {
        // Back presses are never consumed here, so the host handles them.
        return false;
    }

    /**
     * Main-thread handler: a single-cell rebind for transfer updates, or a full grid rebuild after
     * a background load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg)
        {

            switch (msg.what) {
                case MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED:
                    final int finalPosition = msg.arg1;
                    if(mGridListView != null) {
                        mGridListView.notifyItemChanged(finalPosition);
                    }
                    break;
                case MESSAGE_UPDATE_UI_LIST:
                    setPhotoList();
                    break;
            }
        }
    };

    /**
     * Runs on the thread started by refreshContents. It signals start to the host, gets a session,
     * reloads the album (on a TAS device through getListFromDevice, otherwise
     * getPhotoListFromDevice), builds photoList, signals completion and asks mHandler to redraw.
     * generateLocalMediaList waits up to 1000 ms per item plus 300 ms after each failure, so 100
     * items that all time out take about 130 s.
     */
    private Runnable mGetListRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            if(mCallbacks != null)
                mCallbacks.onDataStart();
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);

            if(QCL_BoxServerUtil.isTASDevice()) {
                // The list reference is replaced, not cleared, so code still holding the old
                // reference keeps working on the old items.
                devicePhotoList = QBW_DeviceAlbumHelper.getListFromDevice(getActivity(), bucketId, 1);
            }
            else{
                devicePhotoList = QBW_DeviceAlbumHelper.getPhotoListFromDevice(getActivity(), bucketId);
            }
            generateLocalMediaList();
            if(mCallbacks != null)
                mCallbacks.onDataComplete();
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_UI_LIST);
        }
    };

    @Override
    public String getActionBarTitleString() {
        // The title is the album name resolved in initUI.
        return albumName;
    }

    @Override
    public String getActionBarSubtitleString() {
        // The subtitle is the album path derived in initUI.
        return albumPath;
    }

    /**
     * Reads this bucket's transfer rows, maps the path hash of each row's from_path to its status,
     * then sets that status on every item whose thumbnail path hashes the same and redraws the
     * grid on the main thread. Items without a row keep their current status, and with no rows at
     * all nothing is redrawn.
     */
    private class QueryUploadItemThread extends Thread
    {
        private boolean mIsCancel = false;
        public QueryUploadItemThread()
        {
        }
        @Override
        public void run()
        {
            super.run();
            synchronized (deviceUploadedMap) {
            // Cleared first so statuses from an earlier load or album do not carry over into this
            // one.
            deviceUploadedMap.clear();
            Cursor deviceCursor = null;
            try {

                deviceCursor = FileTransferDB.getInstance(mActivity).backUpToNas().query(bucketId);
                if (deviceCursor != null && deviceCursor.moveToFirst()) {
                    do {
                        // Source path of the transferred file
                        String imgPath = deviceCursor.getString(deviceCursor.getColumnIndex("from_path"));
                        // The status is read as a string and parsed; a value that is not numeric
                        // throws, the catch logs it, the cursor is closed and the rows mapped so
                        // far are still applied.
                        String taskStatus = deviceCursor.getString(deviceCursor.getColumnIndex("task_status"));
                        int itemId = PhotoUtils.getFileHashCode(imgPath);
                        // Stops reading further rows once interrupt has set the cancel flag.
                        deviceUploadedMap.put(itemId, Integer.parseInt(taskStatus));
                    } while (deviceCursor.moveToNext() && !mIsCancel);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (deviceCursor != null)
                    deviceCursor.close();
            }
            if (deviceUploadedMap.size() > 0) {
                for (QCL_DeviceAlbumItem albumItem : devicePhotoList) {
                    int hash = PhotoUtils.getFileHashCode(albumItem.getThumbnailPath());
                    if(deviceUploadedMap.containsKey(hash)){
                        albumItem.setTransferStatus(deviceUploadedMap.get(hash));
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridListView.notifyDataSetChanged(false);
                    }
                });
            }
            }
        }
        @Override
        public void interrupt()
        {
            super.interrupt();
            mIsCancel = true;
        }
    }

    /**
     * Turns only selected photos (type 1) into content URIs; a file whose URI cannot be built is
     * skipped, so 3 selected photos with one failure give 2 URIs.
     */
    private ArrayList<Uri> getUriListForImages(ArrayList<QCL_DeviceAlbumItem> deviceItemList)
    {
        ArrayList<Uri> shareUriList = new ArrayList<>();
        for(int i=0; i<deviceItemList.size(); i++)
        {
            QCL_DeviceAlbumItem deviceItem = deviceItemList.get(i);
            if (deviceItem.isSelect() && deviceItem.getItemType() == 1)
            {
                try {
                    Uri shareUri = QCL_Uri.fromFile(new File(deviceItem.getThumbnailPath()), getContext(),null);
                    shareUriList.add(shareUri);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return shareUriList;
    }

    /**
     * Checks the network only when the server needs it. The copy screen's static selection list is
     * cleared and its page mode set to 2 before launch, and it is started from the activity with
     * request 3, so its result goes to the activity rather than to this fragment.
     */
    private void doCopyToAlbum()
    {
        if (QBW_NetworkUtil.needCheckNetwork(mServer))
        {
            if(!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
        }
        CopytoAlbumActivity.setSelectList(null);
        CopytoAlbumActivity.setPageMode(2);
        Intent intent = new Intent();
        intent.setClass(getActivity(), CopytoAlbumActivity.class);
        intent.putExtra("server", mServer);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivityForResult(intent, 3);
    }

    /**
     * Asks the user for a target folder; message 1 carries the chosen path in obj and starts the
     * upload without an album id. Only a missing resource is caught here.
     */
    private void doUpload()
    {
        try {
            if (QBW_NetworkUtil.needCheckNetwork(mServer))
            {
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            UploadPathSelector.showUploadPathSelector(getActivity(), mServer, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            String targetPath = (String) msg.obj;
                            startUpload(targetPath, null);
                            break;
                    }
                }
            }, -1);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Media entries built in the same order as devicePhotoList, so index i of each refers to the
     * same file; playback and the size check in startUpload depend on this.
     */
    private ArrayList<QCL_MediaEntry> photoList = new ArrayList<>();

    /**
     * View type returned when the item layout was registered in initUI; every header group is
     * created with it.
     */
    private int itemViewType = 0;

    /**
     * Shows a modal loading dialog, reusing one instance, and works on a new thread. The first
     * pass deselects every selected photo whose width and height fail the upload limit; if any
     * did, it shows the limit message, redraws the grid with the changed selection, closes the
     * dialog with message -1 and uploads nothing, so the user must confirm the reduced selection
     * again. Otherwise each selected item gets a pending database row and an upload task handed to
     * the transfer service, then message 0 follows.
     */
    private void startUpload(final String targetPath, final String albumId) {
        try {
            if (mLoadingProgressDialog == null) {
                mLoadingProgressDialog = new ProgressDialog(getActivity());
            } else if (mLoadingProgressDialog.isShowing()) {
                mLoadingProgressDialog.dismiss();
            }
            mLoadingProgressDialog.setMessage(getString(R.string.loading));
            mLoadingProgressDialog.setCanceledOnTouchOutside(false);
            mLoadingProgressDialog.setCancelable(false);
            mLoadingProgressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean hasOverSpecPhoto = false;
                    for (int i = 0; i < devicePhotoList.size(); i++) {
                        if (devicePhotoList.get(i).isSelect()) {
                            QCL_DeviceAlbumItem deviceItem = devicePhotoList.get(i);
                            // The entry at the same index holds the width and height that
                            // FillDataCallable read for this item.
                            QCL_MediaEntry entry = photoList.get(i);
                            if (deviceItem.getItemType() == 1 &&
                                    !SystemConfig.canPhotoUpload(Integer.parseInt(entry.getWidth()), Integer.parseInt(entry.getHeight()))) {
                                hasOverSpecPhoto = true;
                                deviceItem.setSelect(false);
                            }
                        }
                    }
                    if (hasOverSpecPhoto) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(getActivity()), Toast.LENGTH_SHORT).show();
                                setPhotoList();
                            }
                        });
                        handRefreshAfterUpload.sendEmptyMessage(-1);
                        return;
                    }

                    for (int i = 0; i < devicePhotoList.size(); i++) {
                        if (devicePhotoList.get(i).isSelect()) {
                            QCL_DeviceAlbumItem deviceItem = devicePhotoList.get(i);
                            FileItem fileItem = FileUploadController.getGalleryMediaFileItem(deviceItem.getThumbnailPath());
                            // The album id is set only when one was given, which happens when
                            // coming through chooseUploadFolder.
                            if (albumId != null && !albumId.isEmpty()) {
                                fileItem.setAlbumId(albumId);
                            }
                            fileItem.setUserPolicy(SystemConfig.NOW_SELECT_POLICY);
                            fileItem.setTargetPath(targetPath);
                            insertOrUpdateToDatabaseForStartUpload(fileItem, TransferTaskParam.ActionTodo.MYPHOTO_UPLOAD, mServer, deviceItem.getBucketId());
                            int currentNetworkPolicy = TransferHelper.getNetworkPolicy(getActivity());
                            LocalAlbumUploadTask localAlbumUploadTask = new LocalAlbumUploadTask.Builder()
                                    .setName(fileItem.getName()).setServerID(mServer.getUniqueID())
                                    .setLocalFilePath(fileItem.getPath())
                                    .setRemoteFilePath(targetPath).setAlbumId(albumId).setBucketId(deviceItem.getBucketId())
                                    .setNetworkPolicy(currentNetworkPolicy).Build();
                            // The task is queued once the transfer service is available, which may
                            // happen after this loop and message 0 have already run.
                            QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                @Override
                                public void OnServiceAvailable(TransferServiceV2 transferService) {
                                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(localAlbumUploadTask);
                                }
                            });
                        }
                    }
                    handRefreshAfterUpload.sendEmptyMessage(0);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares only photos: a selected video stops the whole share with a warning, as do zero photos
     * or more than 10; 2 to 10 photos use ACTION_SEND_MULTIPLE, and exactly one uses ACTION_SEND.
     * The warning paths return early and leave action mode open so the selection can be changed;
     * for example 11 selected photos only warn.
     */
    private void doShareNow()
    {
        try {
            ArrayList<QCL_DeviceAlbumItem> shareList = new ArrayList<>();
            shareList.clear();
            for(int i = 0 ; i < devicePhotoList.size(); i++){
                QCL_DeviceAlbumItem deviceItem = devicePhotoList.get(i);
                if(deviceItem.isSelect() && deviceItem.getItemType()==1)
                    shareList.add(deviceItem);
                else if(deviceItem.isSelect() && deviceItem.getItemType()==2) {
                    showWaringDialog(R.string.str_only_support_photo_type);
                    return;

                }
            }
            if(shareList.size() == 0) {
                showWaringDialog(R.string.str_only_support_photo_type);
                return;
            }else if(shareList.size() > 10) {
                showWaringDialog(R.string.str_only_support_10_photo);
                return;
            }else if(shareList.size() > 1){
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/*");

                //Setting the URI
                ArrayList<Uri> shareUriList = getUriListForImages(shareList);
                shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, shareUriList);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.str_share_file)));
            }
            else {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                //Setting the URI
                ArrayList<Uri> shareUriList = getUriListForImages(shareList);
                // The single-photo chooser opens only if a URI could be built for that photo.
                if(shareUriList.size() > 0) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareUriList.get(0));
                    getActivity().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.str_share_file)));
                }
            }
        }catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        closeActionMode();
    }

    /**
     * Collects the selected items; with none it shows the empty-selection dialog, otherwise it
     * asks for confirmation and deletes them with the normal delete type.
     */
    private void doDeleteSelectPhoto(){
        ArrayList<QCL_DeviceAlbumItem> deleteList = new ArrayList<>();
        deleteList.clear();
        for(int i = 0 ; i < devicePhotoList.size(); i++){
            QCL_DeviceAlbumItem deviceItem = devicePhotoList.get(i);
            if(deviceItem.isSelect())
                deleteList.add(deviceItem);
        }
        if(deleteList.size() == 0)
            showEmptySelectDlg();
        else{
            showDeleteConfirmDlg(deleteList, QPhotoOperationManager.DeleteType.TYPE_NORMAL);
        }
    }

    /**
     * Picks the items with transfer status 2, the state the grid shows with the upload-complete
     * badge, and deletes them with the backup type; the confirmation was already shown by the menu
     * handler.
     */
    private void deleteBackUpToNasContents(){
        ArrayList<QCL_DeviceAlbumItem> deleteList = new ArrayList<>();
        for(QCL_DeviceAlbumItem item : devicePhotoList){
            if(item.getTransferStatus() == 2)
                deleteList.add(item);
        }
        confirmedDoDeleteTask(deleteList, QPhotoOperationManager.DeleteType.TYPE_BACKUPTONAS);
    }

    /**
     * Takes a result whose extras carry "SELECT_ALBUM_ID", then lets the user pick a target folder
     * and starts the upload for that album. Failures, including a missing extra, are only logged.
     */
    public void chooseUploadFolder(int resultCode, Intent data)
    {
        if(resultCode==Activity.RESULT_OK && data != null)
        {
            try {
                final String selectAlbumId = (String)data.getExtras().getSerializable("SELECT_ALBUM_ID");
                UploadPathSelector.showUploadPathSelector(getActivity(), mServer, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                String targetPath = (String) msg.obj;
                                startUpload(targetPath, selectAlbumId);
                                break;
                        }
                    }
                },-1);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Formats a timestamp given in seconds as yyyy/MM/dd HH:mm:ss.
     * @param context
     * @param utcTime time in seconds
     * @return the formatted date, or an empty string on failure
     */
    public static String getDetailDate(Context context, long utcTime) {
        String result = "";
        try {
            // The input is in seconds, so it is scaled to milliseconds; the result uses the
            // default time zone, so 0 shows the epoch as local time.
            Date startDate = new Date(utcTime * 1000L);
            java.text.DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            result = df.format(startDate);
        } catch (Exception e) {

        }
        return result;
    }

    private void generateLocalMediaList() {
        photoList.clear();
        try {
            if (devicePhotoList != null && devicePhotoList.size() > 0)
            {
                int index = 0;


                long watchStartTime = System.currentTimeMillis();
                for(QCL_DeviceAlbumItem deviceItem: devicePhotoList)
                {
                    QCL_MediaEntry mediaEntry = new QCL_MediaEntry();
                    String fullUrl = deviceItem.getThumbnailPath();
                    mediaEntry.setPath(fullUrl);
                    mediaEntry.setImageUrl("file://" + fullUrl);
                    mediaEntry.setPlayUrl("file://" + fullUrl);
                    mediaEntry.setMime(deviceItem.getMimeType());
                    File targetFile = new File(fullUrl);
                    String fileName = targetFile.getName();
                    mediaEntry.setFileName(fileName);
                    mediaEntry.setPictureTitle(fileName);
                    mediaEntry.setFileSize(String.valueOf(QCL_FileSizeConvert.getFileSize(targetFile)));
                    // The prefix is the containing folder with a separator, for example
                    // /sdcard/DCIM/.
                    mediaEntry.setPrefix(targetFile.getParent() + File.separator);
                    ++index;
                    boolean hasParseSuccess = false;
                    mediaEntry.setMediaType(deviceItem.getItemType() == 1 ? "photo" : "video");
                    // The item date must be numeric; otherwise the outer catch ends the whole
                    // build and photoList keeps only the entries added so far.
                    mediaEntry.setDateModified(getDetailDate(getActivity(), Long.parseLong(deviceItem.getDate())));
                    mediaEntry.setLocalFile(true);
                    mediaEntry.setBucketId(deviceItem.getBucketId());
                    FutureTask<Boolean> fillTask = new FutureTask<Boolean>(new FillDataCallable(mediaEntry,deviceItem));
                    String processTag = String.format("%d/%d",index, devicePhotoList.size());
                    // The task runs on the metadata thread while this thread blocks on get, which
                    // bounds the wait for slow files.
                    mMetaDataThread.useHandler().post(fillTask);
                    try {
                         hasParseSuccess = fillTask.get(1000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                    if(!hasParseSuccess){
                        final String hasParseSuccessStr = String.format("%s\nParse Fail!!",mediaEntry.getFileName());
                        mMetaDataThread.useHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showDebugToast(hasParseSuccessStr);
                            }
                        });
                        // A short pause after a failure gives the queued toast time to appear
                        // before the next item.
                        Thread.sleep(300);

                    }
                    photoList.add(mediaEntry);

                }
                if (processingToast != null){
                    processingToast.cancel();
                }
                long watchEndTime = System.currentTimeMillis();
                Log.i("DevicePhoto","ParseList cost :"+ (watchEndTime-watchStartTime)+"ms");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills an entry's media type, dimensions and, for photos, orientation, then its projection
     * type, and returns true unless anything throws. Stored dimensions are used when
     * hasAvailableWidthHeight accepts them; otherwise videos are measured with
     * MediaMetadataRetriever and photos by reading only the image header. Types other than 1 and 2
     * get only the projection type.
     */
    private class FillDataCallable implements Callable<Boolean>
    {
        private QCL_MediaEntry tItem;
        private QCL_DeviceAlbumItem deviceItem;
        private String debugMsg;
        public FillDataCallable(QCL_MediaEntry tItem, QCL_DeviceAlbumItem item) {
            this.tItem = tItem;
            deviceItem = item;
        }
        public FillDataCallable(QCL_MediaEntry tItem, QCL_DeviceAlbumItem item,String debugMsg) {
            this.tItem = tItem;
            deviceItem = item;
            this.debugMsg = debugMsg;
        }

        @Override
        public Boolean call() {
            try {
                // Only the three-argument constructor sets a message, which is shown before the
                // work starts.
                if(debugMsg != null) {
                    showDebugToast(debugMsg);
                }
                String fullUrl = deviceItem.getThumbnailPath();
                if(deviceItem.getItemType() ==  2)
                {
                    tItem.setMediaType("video");
                    if(!hasAvailableWidthHeight(deviceItem))
                    {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(fullUrl);
                            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            tItem.setWidth(videoWidth);
                            tItem.setHeight(videoHeight);

                        } catch (Exception e) {
                            // A video whose metadata cannot be read is recorded as 0 by 0 instead
                            // of failing the whole entry.
                            tItem.setWidth("0");
                            tItem.setHeight("0");
                        } finally {
                            try {
                                // The retriever is released in finally so its native resources are
                                // freed whether or not reading succeeded.
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        tItem.setHeight(deviceItem.getHeight());
                        tItem.setWidth(deviceItem.getWidth());
                    }
                }
                else if (deviceItem.getItemType() == 1)
                {
                    tItem.setMediaType("photo");
                    if(!hasAvailableWidthHeight(deviceItem))
                    {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds only the header is read and no pixels are
                        // allocated; the call returns no bitmap and fills outWidth and outHeight.
                        options.inJustDecodeBounds = true;
                        final BitmapFactory.Options opt = options;
                        BitmapFactory.decodeFile(tItem.getPath(), opt);
                        int outWidth = opt.outWidth;
                        tItem.setWidth(Integer.toString(outWidth));
                        int outHeight = opt.outHeight;
                        tItem.setHeight(Integer.toString(outHeight));
                    }else
                    {
                        tItem.setHeight(deviceItem.getHeight());
                        tItem.setWidth(deviceItem.getWidth());
                    }
                    tItem.setOrientation(Integer.toString(deviceItem.getOrientation()));
                }
                MediaPlaybackUtils.fillLocalFileProjectionType(tItem);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Stored dimensions count only when both are non-empty and not "0"; width "1920" with height
     * "0" returns false, so the file is measured. A null value throws, which FillDataCallable
     * turns into a failed parse.
     */
    private boolean hasAvailableWidthHeight(QCL_DeviceAlbumItem deviceAlbumItem)
    {
        if((!deviceAlbumItem.getHeight().isEmpty() && !deviceAlbumItem.getHeight().equals("0")) && (!deviceAlbumItem.getWidth().isEmpty() && !deviceAlbumItem.getWidth().equals("0")))
        {
            return true;
        }
        return false;
    }

    /**
     * Reuses one toast created with the application context, replacing its text, so a burst of
     * failures shows the latest message instead of a queue of toasts.
     */
    private void showDebugToast(String msg)
    {
        if(processingToast == null)
        {
            processingToast = Toast.makeText(getActivity().getApplicationContext(), null, Toast.LENGTH_SHORT);
        }
        processingToast.setText(msg);
        processingToast.setDuration(Toast.LENGTH_SHORT);
        processingToast.show();
    }


    /**
     * Holder for one grid cell. Besides the base binding it shows a play icon for video extensions
     * and a badge for the item's transfer status.
     */
    public static class QphotoGridHolder extends QBU_GraphViewHolder
    {
        public ImageView mListSubImage = null;
        public ImageView mPlayIcon;
        public TextView mExtraInfoText;
        public QphotoGridHolder(View view)
        {
            super(view);
            mPlayIcon = view.findViewById(R.id.qbu_base_item_play);
            mExtraInfoText = view.findViewById(R.id.qbu_base_item_media_extra_info);
            mListSubImage = (ImageView)view.findViewById(R.id.qbu_base_item_sub_icon);

        }

        @Override
        public void extraDataBind(Object rawData) {
            if(rawData == null || !(rawData instanceof QCL_DeviceAlbumItem))
                return;
            QCL_DeviceAlbumItem item = (QCL_DeviceAlbumItem)rawData;
            if(item==null)
                return;
            if(mPlayIcon != null) {
                // The extension is lowercased before lookup, so "MP4" and "mp4" are treated alike
                // when the table uses lowercase keys.
                String exName = Utils.getPhotoVideoExtention(item.getThumbnailPath()).toLowerCase();
                if (MimeHelper.VIDEO_TYPE_LIST.get(exName) != null) {
                    mPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    mPlayIcon.setVisibility(View.GONE);
                }
            }
            if(mListSubImage != null)
            {
                // Status 2 shows the upload-complete badge and 1 the uploading badge; any other
                // value hides the badge and clears its drawable, so a recycled cell never keeps
                // the previous item's icon.
                if(item.getTransferStatus() == 2)
                {
                    mListSubImage.setImageResource(R.drawable.view_upload_ok);
                    mListSubImage.setVisibility(View.VISIBLE);

                }else if(item.getTransferStatus() == 1)
                {
                    mListSubImage.setImageResource(R.drawable.view_upload);
                    mListSubImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    mListSubImage.setImageDrawable(null);
                    mListSubImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forwards the tap to singleEvent, which does not use its parent or view arguments, so passing
     * null for both is enough.
     */
    @Override
    public void onItemClick(int position, Object data) {
        QCL_DeviceAlbumItem deviceItem = (data!=null)? (QCL_DeviceAlbumItem)data : null;
        if(deviceItem != null)
            singleEvent.onItemClick(null, null, position,0);
    }

    /**
     * Callbacks from the delete operation. Any end reason reloads the list through handRefresh.
     * Missing SD card permission saves the folder and asks the user to pick it, and
     * chooseDocumentFolder later checks that pick against the saved path. A media-store delete
     * needing approval launches the system request with code 1557; a failure to launch is ignored.
     */
    private QPhotoOperationManagerCallback mQPhotoOperationManagerCallback = new QPhotoOperationManagerCallback() {
        @Override
        public void onOperationStart() {

        }
        @Override
        public void onOperationProcessing(int progress) {

        }

        @Override
        public void onOperationEnd(EndReason endReason) {
            endReason.ordinal();
            if(handRefresh != null)
            {
                handRefresh.sendEmptyMessage(0);
            }
        }

        @Override
        public void onSDCardNoPermission(String targetPath) {
            if(getActivity() != null) {
                deleteFolderPath = targetPath;
                PhotoUtils.showChooseDocumentFolderForPermission(getActivity(), targetPath);
            }
        }

        @Override
        public void onMediaStoreDeletePermissionGrant(PendingIntent pendingIntent) {
            try {
                mFragment.startIntentSenderForResult(pendingIntent.getIntentSender(), 1557, null, 0, 0, 0, null);
            }catch (Exception e){

            }

        }
    };

    /**
     * Shows the album name and the derived path in the action bar when one is attached.
     */
    public void updateActionBarTitle() {
        if(mActionBar != null)
        {
            mActionBar.setTitle(albumName);
            mActionBar.setSubtitle(albumPath);
        }
    }

    /**
     * Handles the folder picked after a permission request. Cancel shows the no-permission
     * message. An accepted pick must be an external-storage document on a removable volume: a pick
     * on a non-removable volume returns without a message, while one matching no known volume
     * shows the no-permission message. The folder must equal deleteFolderPath, for example
     * /storage/card/DCIM matches /storage/card/DCIM/; a mismatch shows a dialog. Only then is the
     * permission saved and the stored delete repeated.
     */
    public void chooseDocumentFolder(int resultCode, Intent data) {
        String appName = getActivity().getString(R.string.app_name);
        if(resultCode==Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
        }else if(resultCode==Activity.RESULT_OK && data != null)
        {
            try {
                Uri uri = data.getData();
                if (QCL_SAFFunc.isExternalStorageDocument(uri)) {
                    String path = QCL_SAFFunc.getAbsolutePath(getActivity(), uri, true);
                    boolean isSelectRemovableId = false;
                    DebugLog.log("chooseDocumentFolder path:"+path);
                    List<QCL_StorageInfo> infoList = QCL_SAFFunc.getStorageInfo(getActivity());
                    for(QCL_StorageInfo info:infoList)
                    {
                        if(QCL_StorageHelper.isHasSubPath(path, info.mAbsolutePath))
                        {
                            if (info.mIsRemovable.equals("Yes"))
                                isSelectRemovableId = true;
                            else
                                return;
                            break;
                        }
                    }
                    if(!isSelectRemovableId)
                    {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Comparing with and without a trailing slash lets a saved path that ends in
                    // "/" match the picked path without one.
                    if(!deleteFolderPath.equals(path) && !deleteFolderPath.equals(path+"/"))
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.folder_mismatch))
                                .setMessage(String.format(getString(R.string.please_select_the_same_folder_as_below), deleteFolderPath))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
                                    }
                                }).show();
                        return;
                    }
                    QCL_SAFFunc.setDocumentFolderPermission(getActivity(), uri);
                    QPhotoManager.getInstance(mActivity);
                    QPhotoOperationManager.getInstance(mActivity).deleteLocalFile(QPhotoOperationManager.ArrayListItemType.QCL_DeviceAlbumItem, deleteFolderList, mDeleteType, mQPhotoOperationManagerCallback);
                }
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes image rows whose DATA column equals the file path; only the images table is touched,
     * so video rows are left in place. Failures are only logged.
     */
    @Deprecated
    public static void deleteFileFromMediaStore(final ContentResolver resolver, final File file) {
        try {
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; OK runs the delete with the given
     * type, while Cancel closes action mode and so drops the selection.
     */
    protected void showDeleteConfirmDlg(final ArrayList<QCL_DeviceAlbumItem> deleteList, final QPhotoOperationManager.DeleteType deleteType) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.str_trashcan_delete_select)
                .setCancelable(false)
                .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmedDoDeleteTask(deleteList, deleteType);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        closeActionMode();
                    }
                }).show();
    }

    /**
     * Deletes files in turn. A saved folder grant is looked up once, for the folder of the first
     * item, and applied to every item; without a grant, or if deleting through it fails,
     * File.delete is tried. If both fail and no grant exists, folder permission is requested and
     * the loop stops. Otherwise the media-store row is removed, and for the backup type the
     * transfer row too. The list is cleared and a reload posted in every case.
     */
    @Deprecated
    private class DeleteFile implements Runnable{
        private ArrayList<QCL_DeviceAlbumItem> processList = new ArrayList<>();
        private QPhotoOperationManager.DeleteType mDeleteType = QPhotoOperationManager.DeleteType.TYPE_NORMAL;

        public DeleteFile(ArrayList<QCL_DeviceAlbumItem> deleteFileList, QPhotoOperationManager.DeleteType deleteType){
            if(processList == null)
                processList = new ArrayList<QCL_DeviceAlbumItem>();
            processList.addAll(deleteFileList);
            mDeleteType = deleteType;
        }

        @Override
        public void run() {
            if(processList != null && processList.size()>=1) {
                String targetFolder = new File(processList.get(0).getThumbnailPath()).getParent();
                QCL_ExternalStoragePermissionInfo hasGrantedExternalStoragePermissionInfo = null;
                List<QCL_ExternalStoragePermissionInfo> storagePermissionInfoList = QCL_SAFFunc.getExternalStoragePermissionInfo(getActivity());
                if (storagePermissionInfoList != null && storagePermissionInfoList.size() > 0) {
                    for (QCL_ExternalStoragePermissionInfo externalStorageInfo : storagePermissionInfoList) {
                        if (targetFolder != null && !targetFolder.isEmpty() && QCL_StorageHelper.isHasSubPath(targetFolder, externalStorageInfo.mAbsolutePath)) {
                            hasGrantedExternalStoragePermissionInfo = externalStorageInfo;
                            break;
                        }
                    }
                }

                try {
                    for (int i = 0; i < processList.size(); i++) {
                        QCL_DeviceAlbumItem deviceItem = processList.get(i);
                        File targetFile = new File(deviceItem.getThumbnailPath());
                        String fileName = targetFile.getName();
                        String folderName = targetFile.getParent();
                        boolean hasDeleteSuccess = false;
                        if (hasGrantedExternalStoragePermissionInfo != null) {
                            hasDeleteSuccess = QCL_SAFFunc.deleteExternalStorageDocumentFile(getActivity(), hasGrantedExternalStoragePermissionInfo, folderName, fileName);
                        }

                        if (!hasDeleteSuccess) {
                            hasDeleteSuccess = targetFile.delete();
                        }

                        if (!hasDeleteSuccess && hasGrantedExternalStoragePermissionInfo == null) {
                            //need permission
                            deleteFolderPath = folderName;
                            PhotoUtils.showChooseDocumentFolderForPermission(getActivity(), folderName);
                            break;
                        } else {
                            deleteFileFromMediaStore(getActivity().getContentResolver(), targetFile);
                        }

                        // For backup deletes the transfer row keyed by the path hash is removed,
                        // so the badge does not come back on reload.
                        if (mDeleteType == QPhotoOperationManager.DeleteType.TYPE_BACKUPTONAS) {
                            int itemId = PhotoUtils.getFileHashCode(deviceItem.getThumbnailPath());
                            FileTransferDB.getInstance(mActivity).backUpToNas().delete(String.valueOf(itemId));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if(processList != null) {
                        processList.clear();
                    }
                    handRefresh.sendEmptyMessage(0);
                }
            }
        }
    }
}
