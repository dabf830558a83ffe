/*
 * Lists the media files found in the device's download folder, lets the user play them in the app
 * or in another app, and lets the user multi-select and delete them. A refresh first passes a
 * storage permission check, then starts a directory scan whose result arrives on a handler. The
 * scan result is filtered and handed to a background task that turns each file into a media entry.
 * Width, height, orientation and MIME data are read for each entry on a separate handler thread,
 * and the finished list replaces allList before the list view is rebuilt. Multi-select runs in an
 * action mode in which mMode is 1. In that mode, selection changes go as messages to
 * mChangeActionModeHandler, which keeps mSelectItemCount and selectAllMode in step and updates the
 * action bar title.
 */
package com.zendavel.qphoto.fragment.localfolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.exifinterface.media.ExifInterface;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PermissionCallback;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.PageContentControlInterface;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerViewStateCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivityV2;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uicomponent.QphotoLocalFileView;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself in initUI as every listener the list view offers, so clicks, selection,
 * thumbnail requests and info-button taps all come back into this class; list positions index
 * allList because showContents adds entries in allList order.
 */
public class QphotoDownloadFolderFragmentV2 extends QphotoBasePageFragment
        implements PageContentControlInterface, SwipeRefreshLayout.OnRefreshListener, QBU_RecycleView.OnImageLoadingListener,
        QBU_RecycleView.OnItemLongClickListener, QBU_RecycleView.OnItemClickListener, QBU_RecycleView.OnItemSelectListener
        , QBU_RecycleView.OnItemInfoClickListener, QBU_RecycleView.OnDataEndReachedListener {

    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private QphotoLocalFileView mFileListView = null;
    private ViewPageFragmentCallback mCallbacks;
    /**
     * Filtered scan results passed to the conversion task; the same list object is cleared and
     * refilled on every scan.
     */
    private ArrayList<IconifiedText> mRawDataList = new ArrayList<IconifiedText>();
    /**
     * The scan in progress, if any; a new browse flags the old one with cancel and drops the
     * reference before starting another.
     */
    private DirectoryScanner mDirectoryScanner = null;
    private MimeTypes mMimeTypes;
    /**
     * The running conversion; it is set to null in onPostExecute, and cancelled when a newer scan
     * result arrives or when the loading dialog is cancelled.
     */
    private AsyncEntryConvertTask mTask = null;
    private RecursiveDeleteTask mDeleteTask = null;
    /**
     * Handler thread on which each FillDataCallable runs; it is created once in init and reused
     * across refreshes.
     */
    private QCL_EasyHandlerThread mMetaDataThread = null;
    /**
     * The last thread started by selectAll, kept so the next call can interrupt and join it first.
     */
    private SelectAllThread selectAllThread = null;
    private RelativeLayout mNoItemLayout = null;
    private ChromeCastManager mCastManager;
    /**
     * Position of the item whose info button opened the popup; the popup's click listener reads it
     * later.
     */
    private int mInfoClickPosition = 0;
    // 0: normal, 1: multi-select action mode
    protected int mMode = 0;


    /**
     * Stores the wrapper entry in the arguments bundle under the key "page_content", so it is kept
     * along with the fragment's arguments.
     */
    public static QphotoDownloadFolderFragmentV2 newInstance(PSPageWrapperEntry wrapperEntry) {

        QphotoDownloadFolderFragmentV2 fragment = new QphotoDownloadFolderFragmentV2();
        Bundle args = new Bundle();
        args.putParcelable("page_content", wrapperEntry);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A host that does not implement ViewPageFragmentCallback fails here at attach time, not later
     * when mCallbacks would be used.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (false == (activity instanceof ViewPageFragmentCallback))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        mCallbacks = (ViewPageFragmentCallback) activity;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder_v2;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Returns false without building the UI when the base init fails; the metadata thread is
     * created only when absent, so repeated init calls reuse one thread.
     */
    @Override
    protected boolean init(ViewGroup fragmentView) {
        if (false == super.init(fragmentView)) {
            return false;
        }

        if (mMetaDataThread == null) {
            mMetaDataThread = new QCL_EasyHandlerThread("MetaDataThread", 5, 150000);
        }

        initUI(fragmentView);

        return true;
    }

    @Override
    protected void deInitUI() {

    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.local_list);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Views are looked up in the given layout; the cast manager is fetched only when the cast flag
     * is on, so later code must allow it to be null.
     */
    @Override
    protected void initUI(ViewGroup fragmentView) {
        if (CommonResource.isChromeCastEnable) {
            mCastManager = QphotoApplication.getCastManager(getActivity());
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        mNoItemLayout = (RelativeLayout) fragmentView.findViewById(R.id.noFileLayoutAll);
        mFileListView = (QphotoLocalFileView) fragmentView.findViewById(R.id.fileListView);
        // Stable ids let the list view keep item identity when it is rebuilt from allList.
        mFileListView.setHasStableId(true);
        mFileListView.prepare();

        mFileListView.avoidRedundantImageLoad();
        mFileListView.setOnItemSelectListener(this);
        mFileListView.setOnItemClickListener(this);
        mFileListView.setOnItemLongClickListener(this);
        mFileListView.setOnImageLoadingListener(this);
        mFileListView.setOnItemInfoClickListener(this);
        mFileListView.setOnDataEndReachedListener(this);

        mFileListView.setTitleTextEllipsizeMarqueeEnable(true);
        mFileListView.enableTouchDrag(true);

        // A failed parse leaves mMimeTypes null, so the parse is tried again on the next initUI;
        // until then browseTo does nothing.
        if (mMimeTypes == null) {
            mMimeTypes = prepareMimeTypeMap();
        }
    }


    /**
     * Resolves the download folder path and browses it; this is the only root folder this fragment
     * scans.
     */
    private void prepareRootFolderByCondition() {
        String downloadPath = Utils.getDownloadFolder(getContext());
        QCL_File rootFile = new QCL_File(getContext(), downloadPath);
        browseTo(rootFile);
    }

    /**
     * Returns silently without a MIME map or a folder. Otherwise it cancels any running scan
     * through its flag, shows a cancellable loading dialog and starts a new scanner, whose result
     * comes back through mDirectoryScannedResultCallback.
     */
    private void browseTo(QCL_File rootFile) {
        if (mMimeTypes == null || rootFile == null) {
            return;
        }
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
            mDirectoryScanner = null;
        }
        showLoadingDialog(true, mDialogCancelListener);

        // Always true here, since any previous scanner was cleared just above.
        if (mDirectoryScanner == null) {
            mDirectoryScanner = new DirectoryScanner(rootFile, getContext(), new DirectoryScanner.ResultHandler(mDirectoryScannedResultCallback), mMimeTypes, "", false, false);
            DebugLog.log("[Qphoto]---mDirectoryScanner.start()");
            mDirectoryScanner.start();
        }
    }

    /**
     * Cancelling the loading dialog stops both stages: it flags the scanner and cancels the
     * conversion task with interruption. A cancelled task does not reach onPostExecute, so allList
     * and the view keep their previous content.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            if (mDirectoryScanner != null) {
                mDirectoryScanner.cancel = true;
                mDirectoryScanner = null;
            }
            if (mTask != null) {
                mTask.cancel(true);
            }
        }
    };

    /**
     * Only message 500 carries a result; it is dropped when the fragment is no longer added, so
     * prepareDataList never runs without a host. Returning true consumes every message, handled or
     * not.
     */
    private Handler.Callback mDirectoryScannedResultCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // 500: directory scan finished
            if (msg.what == 500) {
                DirectoryContents result = (DirectoryContents) msg.obj;

                if (isAdded()) {
                    prepareDataList(result);
                }
            }
            return true;
        }
    };

    /**
     * Runs off the UI thread and turns scanned entries into media entries; only onPostExecute
     * touches allList and the views.
     */
    private class AsyncEntryConvertTask extends AsyncTask<List<IconifiedText>, Void, List<QCL_MediaEntry>> {

        @Override
        protected List<QCL_MediaEntry> doInBackground(List<IconifiedText>... entry) {
            // Only the first argument list is read; prepareDataList passes mRawDataList.
            List<IconifiedText> list = entry[0];
            List<QCL_MediaEntry> fList = new ArrayList<QCL_MediaEntry>();
            for (IconifiedText i : list) {
                // Cancellation is checked before each file, so a cancel takes effect within one
                // file's metadata wait; returning null is never shown, because a cancelled task
                // skips onPostExecute.
                if (isCancelled()) {
                    return null;
                }
                QCL_MediaEntry listEntry = new QCL_MediaEntry();
                DebugLog.log("List File Info :" + i.getInfo());
                DebugLog.log("List File Path :" + i.getPath());

                listEntry.setPath(i.getPath());
                // The prefix is the path up to and including the last slash, e.g.
                // "/sdcard/Download/a.jpg" has its last slash at 16 and gives "/sdcard/Download/";
                // a slash at index 0 or at the end sets no prefix.
                int length = i.getPath().lastIndexOf("/");
                if (length > 0 && length < (i.getPath().length() - 1)) {
                    listEntry.setPrefix(i.getPath().substring(0, (length + 1)));
                }

                listEntry.setImageUrl("file://" + i.getPath());
                listEntry.setPlayUrl("file://" + i.getPath());
                listEntry.setFileName(i.getText());
                listEntry.setPictureTitle(i.getText());
                listEntry.setFileSize(i.getInfo());
                listEntry.setDateModified(i.getTime());
                listEntry.setLocalFile(true);
                listEntry.setMime(i.getMime());

                // The metadata read runs on mMetaDataThread while this task blocks waiting for it,
                // so only one file's metadata is read at a time.
                FutureTask<Boolean> task = new FutureTask<Boolean>(new FillDataCallable(listEntry, i));
                mMetaDataThread.useHandler().post(task);

                Boolean result = false;
                try {
                    // A timed-out or failed lookup leaves result false, but the entry is still
                    // added with whatever fields were filled. A timed-out FutureTask is
                    // cancelled, so it does not run later if it has not started yet. Files are
                    // handled one at a time, so each slow file adds up to 1000 ms.
                    result = task.get(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    task.cancel(false);
                    e.printStackTrace();
                }

                // A false result comes from a timeout, an interruption, an exception or the
                // callable itself; in each case a debug toast naming the file is posted through
                // the metadata thread's handler.
                if (false == result) {
                    final String errorToast = String.format("%s\nParse Fail!!", listEntry.getFileName());
                    mMetaDataThread.useHandler().post(new Runnable() {
                        public void run() {
                            DebugToast.show(getActivity(), errorToast, 0);
                        }
                    });
                }

                // The entry is kept even when its metadata failed, so every scanned file still
                // appears in the list.
                fList.add(listEntry);
            }
            return fList;
        }

        @Override
        protected void onPostExecute(List<QCL_MediaEntry> result) {
            // Runs on the UI thread and replaces allList as a whole; it also stops the swipe
            // spinner and hides the loading dialog, and a null result leaves the list empty.
            allList.clear();
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            showLoadingDialog(false, null);

            if (result != null) {
                allList.addAll(result);
            }

            // Clearing mTask marks that no conversion is running, so the next prepareDataList has
            // nothing to cancel.
            mTask = null;
            showContents();
        }

        @Override
        protected void onCancelled(List<QCL_MediaEntry> result) {
        }

    }

    /**
     * Every refresh passes the storage permission check first. When permission is denied, only the
     * swipe spinner is stopped and the content stays as it was.
     */
    @Override
    public void refreshContents(final int actionCode) {
        checkStoragePermission(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isPermissionGranted) {
                if (isPermissionGranted) {
                    refreshContentAfterPermissionCheck(actionCode);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Code 0 rescans the download folder and code 2 only redraws from the current allList; any
     * other code does nothing.
     */
    private void refreshContentAfterPermissionCheck(int actionCode) {
        switch (actionCode) {
            case 0: {
                // Only the local download folder is browsed here.
                prepareRootFolderByCondition();
            }
            break;
            case 2: {
                showContents();
            }
            break;
        }
    }

    /**
     * Runs only after the session manager is initialised. On Android 11 and later, when
     * existsAndPermission returns -1 for the download folder, the user is asked to pick that
     * folder to grant access.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (QBW_SessionManager.getSingletonObject().isInited()) {
            checkStoragePermission(new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isPermissionGranted) {
                    if (isPermissionGranted) {
                        // refreshContents makes its own permission check, so the check runs twice
                        // on this path.
                        refreshContents(0);
                        String downloadFolder = Utils.getDownloadFolder(getActivity());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            QCL_File downloadFile = new QCL_File(getContext(), downloadFolder);
                            int hasPermission = downloadFile.existsAndPermission();
                            if (hasPermission == -1) {
                                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(QphotoDownloadFolderFragmentV2.this, downloadFolder);
                            }
                        }
                    }
                }
            });


        }
    }

    /**
     * A swipe runs the same full rescan as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        refreshContents(0);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Rebuilds the menu from scratch each time it is prepared; when the main page's mini player
     * reports isState(2), the existing menu is left as it is.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }

        if (getActivity() instanceof QphotoMainPageActivity) {
            boolean isSlidingPanelHidden = ((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2);
            if (isSlidingPanelHidden) {
                return;
            }
        }
        menu.clear();
        MenuInflater menuInflater = getActivity().getMenuInflater();

        // The cast item needs both the player manager's approval and a cast manager, which initUI
        // sets only when the cast flag is on.
        if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon()) {
            if (mCastManager != null) {
                menuInflater.inflate(R.menu.chrome_cast_menu, menu);
                mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            }

        }

        if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon()) {
            menuInflater.inflate(R.menu.action_menu_multizone_item, menu);
            menu.findItem(R.id.action_select_output_device);
        }

        // The download folder menu is always inflated last, after the optional cast and
        // output-device items.
        menuInflater.inflate(R.menu.download_folder_menu, menu);

    }

    /**
     * Refresh is reported as handled. Multi-select starts the action mode but reaches the final
     * return false.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh: {
                refreshContents(0);
            }
            return true;
            case R.id.action_multi_select: {
                startActionMode(mActionModeCallback);
            }
            break;
        }
        return false;
    }

    /**
     * prepare mime type map
     *
     * @return the parsed mime types, or null if parsing fails
     */
    private MimeTypes prepareMimeTypeMap() {
        MimeTypeParser mtp = new MimeTypeParser();

        // Parse errors are printed and swallowed, which gives the null result the caller checks
        // for.
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

        MimeTypes fileTypes = null;
        try {
            fileTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileTypes;
    }

    /**
     * Raw photos, detected by file name, are sent to another app and this app is left out of the
     * choice. Any other file starts a play list made of all of allList at the clicked position,
     * played in place when the host has a mini player and otherwise in the list player activity.
     */
    @Override
    public void onItemClick(int position, Object item) {
        if (item instanceof QCL_MediaEntry) {
            QCL_MediaEntry entry = (QCL_MediaEntry) item;
            if (MimeHelper.isRawPhoto(entry.getFileName())) {
                MediaPlaybackUtils.doActionSendExcludeQphoto(getActivity(), entry.getPlayUrl(), entry.getMime());
            } else {
                MediaPlayListV2 localList = MediaPlayListV2.prepareList().withSource(1).setContents(allList).atIndex(position).Build(getActivity());
                if (getActivity() instanceof MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback) {
                    MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), localList, position);
                } else {
                    // The play list is handed over through a static setter before the activity
                    // starts, and the intent carries only the "IsFromQphoto" flag.
                    QphotoListPlayerActivityV2.setPlayList(localList, position);
                    Intent intent = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                    intent.putExtras(new Bundle());
                    intent.putExtra("IsFromQphoto", true);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Selection counts only in multi-select mode and only when the entry's flag actually changes,
     * so a repeated callback is not counted twice. arg1 is 1 for select and 2 for deselect.
     */
    @Override
    public void onItemSelect(int position, boolean isChecked, Object item) {
        if (mMode == 1) {
            if (item instanceof QCL_MediaEntry) {
                QCL_MediaEntry thumbnail = (QCL_MediaEntry) item;
                if (thumbnail.isSelect() != isChecked) {
                    thumbnail.setSelect(isChecked);
                    final Message message = mChangeActionModeHandler.obtainMessage();
                    message.what = 0;
                    message.arg1 = isChecked ? 1 : 2;
                    mChangeActionModeHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * A long press on any item starts multi-select mode; the pressed item is not selected by this
     * call.
     */
    @Override
    public void onItemLongClick(int position, Object item) {
        startActionMode(mActionModeCallback);
    }

    /**
     * The cache name combines the file name with its last-modified time, so a changed file gets a
     * new cache key. A cached thumbnail is shown when the helper returns a file; otherwise the
     * thumbnail is built from the media file itself under the same key.
     */
    @Override
    public void onImageLoadingRequest(int position, ImageView imageView, Object item) {
        if (item instanceof QCL_MediaEntry) {
            QCL_MediaEntry listItem = (QCL_MediaEntry) item;
            QCL_File mediaFile = new QCL_File(getContext(), listItem.getPath());
            String localCacheName = ExtraThumbnailHelper.getLocalCacheName(listItem.getFileName(), mediaFile.lastModified());
            QCL_File cacheFile = null;
            File cache_File = ExtraThumbnailHelper.getThumbnailFile(getActivity(), localCacheName);
            if (null != cache_File) {
                cacheFile = new QCL_File(getContext(), cache_File);
            }
            if (null != cacheFile) {
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(cacheFile.getAbsolutePath(), localCacheName, imageView);
            } else {
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(listItem.getPath(), localCacheName, imageView);
            }
        }
    }

    /**
     * The position is stored right after show(); the popup listener reads it only on a later menu
     * click.
     */
    @Override
    public void OnItemInfoClick(int position, View anchor, Object item) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.download_folder_popupmenu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new OnPopupMenuItemClickListener());
        popupMenu.show();
        mInfoClickPosition = position;
    }

    @Override
    public void OnDataEndReached(int lastVisibleIndex) {

    }

    /**
     * The play list is built from all of allList at the stored position on every click, before the
     * item is known, so both play actions see the same list.
     */
    private class OnPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            DebugLog.log("[Qphoto]---OnPopupMenuItemClickListener onMenuItemClick()");
            MediaPlayListV2 localList = MediaPlayListV2.prepareList().withSource(1).setContents(allList).atIndex(mInfoClickPosition).Build(getActivity());
            switch (menuItem.getItemId()) {
                case R.id.play_with_other_app: {
                    // Checks the stored position against allList, which may have been replaced
                    // since the popup opened.
                    if (mInfoClickPosition >= 0 && mInfoClickPosition < allList.size()) {
                        QCL_MediaEntry entry = allList.get(mInfoClickPosition);
                        MediaPlaybackUtils.doActionSendExcludeQphoto(getActivity(), entry.getPlayUrl(), entry.getMime());
                    }
                }
                return true;
                case R.id.play_with_quality: {
                    if (getActivity() instanceof MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback) {
                        MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), localList, mInfoClickPosition);
                    } else {
                        QphotoListPlayerActivityV2.setPlayList(localList, mInfoClickPosition);
                        Intent intent = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                        intent.putExtras(new Bundle());
                        intent.putExtra("IsFromQphoto", true);
                        startActivity(intent);
                    }
                }
                return true;
            }
            return false;
        }
    }


    /**
     * Called on the UI thread from the scan handler. Any earlier conversion is cancelled first, so
     * only the newest scan fills allList. A scan with no file list returns without starting a
     * conversion, so the old content stays.
     */
    public void prepareDataList(DirectoryContents dc) {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        List<IconifiedText> list = dc.listFile;
        if (list == null) {
            return;
        }
        mRawDataList.clear();
        mRawDataList.ensureCapacity(list.size());

        for (IconifiedText i : list
                ) {
            // On a device where isTASDevice is true, entries whose MIME type starts with "video"
            // (e.g. "video/mp4") are dropped; otherwise every entry is kept.
            if (QCL_BoxServerUtil.isTASDevice()) {
                if (i.getMime().startsWith("video")) {// video files are skipped on TAS devices
                    continue;
                } else {
                    mRawDataList.add(i);
                }

            } else {
                mRawDataList.add(i);
            }

        }

        // A new task object is needed each time, since an AsyncTask runs only once.
        mTask = new AsyncEntryConvertTask();
        mTask.execute(mRawDataList);
    }

    /**
     * Clears the list view and adds each allList entry again with its select flag, so selections
     * survive a redraw; the empty-folder layout is shown only when allList has no entries.
     */
    @Override
    public void showContents() {

        if (allList != null) {
            mFileListView.clearAllChild();
            if (allList.size() > 0) {
                for (QCL_MediaEntry listItem : allList) {
                    mFileListView.addLocalFile(listItem, listItem.isSelect());
                }
                mFileListView.notifyDataSetChanged();
                mNoItemLayout.setVisibility(View.GONE);
            } else {
                mFileListView.notifyDataSetChanged();
                mNoItemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    //background thread
    private class FillDataCallable implements Callable<Boolean> {

        private QCL_MediaEntry tItem;
        private IconifiedText mIconifiedText;
        private String debugMsg;

        public FillDataCallable(QCL_MediaEntry listItem, IconifiedText iconifiedText) {
            this.tItem = listItem;
            this.mIconifiedText = iconifiedText;
        }

        public FillDataCallable(QCL_MediaEntry listItem, IconifiedText iconifiedText, String message) {
            this.tItem = listItem;
            this.mIconifiedText = iconifiedText;
            this.debugMsg = message;
        }

        @Override
        public Boolean call() {
            try {
                // Video or photo is decided from the path alone.
                if (CommonResource.isVideo(mIconifiedText.getPath())) {
                    tItem.setMediaType("video");
                    String duration = null;
                    String height = null;
                    String width = null;
                    MediaMetadataRetriever retriever = null;
                    // When the retriever fails, width and height become "--" and duration stays
                    // unset; this inner catch still lets the call return true.
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(mIconifiedText.getPath());

                        duration = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        height = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                        width = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        tItem.setWidth(width);
                        tItem.setHeight(height);
                        tItem.setDuration(duration);
                    } catch (Exception e) {
                        tItem.setWidth("--");
                        tItem.setHeight("--");
                    } finally {
                        // The retriever is released on both paths, and a failing release is only
                        // printed.
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {

                    tItem.setMediaType("photo");
                    // Get image width & height
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reading bounds only fills the size and MIME fields of options without
                    // decoding pixels; a file that cannot be decoded gives -1 for width and
                    // height.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tItem.getPath(), options);
                    int width = options.outWidth;
                    tItem.setWidth(Integer.toString(width));
                    int height = options.outHeight;
                    tItem.setHeight(Integer.toString(height));
                    // Get image orientation
                    ExifInterface exif = null;
                    try {
                        // Without readable EXIF data, the orientation falls back to normal and no
                        // orientation is set.
                        exif = new ExifInterface(tItem.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int orientationExif = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int orientation = 0;
                    // Only 90, 180 and 270 degree rotations set an orientation, e.g.
                    // ORIENTATION_ROTATE_90 sets "90"; mirrored and normal values leave it unset.
                    switch (orientationExif) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            tItem.setOrientation(Integer.toString(orientation));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            tItem.setOrientation(Integer.toString(orientation));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = 270;
                            tItem.setOrientation(Integer.toString(orientation));
                            break;
                        default:
                            break;
                    } // end switch
                    Log.i("Image decode format",
                            String.format("width:%s height:%s mime:%s", options.outWidth, options.outHeight, options.outMimeType));
                    // The MIME type reported by the decoder replaces the scanner's MIME type when
                    // it is known.
                    if (options.outMimeType != null) {
                        tItem.setMime(options.outMimeType);
                    }
                }
                // Runs for both branches after the type and size are filled.
                MediaPlaybackUtils.fillLocalFileProjectionType(tItem);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * While the mode is open, swipe refresh is turned off so a rescan cannot replace allList
     * during a selection; mMode becomes 1, which lets onItemSelect count selections.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            mFileListView.setActionMode(true);
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.download_folder_multi_select_menu, menu);
            mMode = 1;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called again on each invalidateActionMode. With at least one item selected, play and
            // delete are shown; with none, every item except select all is hidden.
            if (mSelectItemCount > 0) {
                menu.findItem(R.id.action_mode_play_item).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(true);
            } else {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() != R.id.action_select_all) {
                        item.setVisible(false);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // The delete list is made from the flags on the allList entries, in list order.
                case R.id.action_delete:
                    ArrayList<QCL_MediaEntry> selectedList = new ArrayList<>();
                    for (QCL_MediaEntry thumbnail : allList) {
                        if (thumbnail.isSelect())
                            selectedList.add(thumbnail);
                    }
                    showDeleteConfirmDialog(selectedList);
                    break;
                case R.id.action_mode_play_item:
                    ArrayList<QCL_MediaEntry> targetList = new ArrayList<>();
                    for (QCL_MediaEntry thumbnail : allList) {
                        if (thumbnail.isSelect())
                            targetList.add(thumbnail);
                    }
                    // The selected entries play from the first one. The mode is closed whether or
                    // not anything was selected.
                    if (targetList.size() != 0) {
                        MediaPlayListV2 localList = MediaPlayListV2.prepareList().withSource(1).setContents(targetList).atIndex(0).Build(getActivity());
                        if (getActivity() instanceof MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback) {
                            MediaPlayerManagerV2.getInstance().prepareToPlay(getActivity(), localList, 0);
                        } else {
                            QphotoListPlayerActivityV2.setPlayList(localList, 0);
                            Intent intent = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                            intent.putExtras(new Bundle());
                            intent.putExtra("IsFromQphoto", true);
                            startActivity(intent);
                        }
                    }
                    mode.finish();
                    break;
                case R.id.action_select_all:
                    // Acts as a toggle: it selects all unless selectAllMode already says
                    // everything is selected.
                    if (selectAllMode == SelectAllMode.NOT_SELECT_ALL) {
                        selectAll(true);
                    } else {
                        selectAll(false);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        // Resets the mode, the count and selectAllMode at once. Clearing the entry flags is left
        // to message 5, sent 300 ms later, which calls selectAll(false).
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMode = 0;
            mFileListView.setActionMode(false);
            mSwipeRefreshLayout.setEnabled(true);
            mSelectItemCount = 0;
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;
            final Message finishMessage = mChangeActionModeHandler.obtainMessage();
            finishMessage.what = 5;
            mChangeActionModeHandler.sendMessageDelayed(finishMessage, 300L);
        }
    };

    /**
     * Handles the selection messages on the looper of the thread that created the fragment.
     * Message 0 adjusts the count by one, message 4 sets it, and message 5 clears every selection.
     */
    public Handler mChangeActionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // a single item was selected (arg1 == 1) or deselected
                case 0:
                    // selectAllMode follows the count, e.g. with 5 entries, a fourth selection
                    // gives 4 < 5 and NOT_SELECT_ALL, and a fifth gives 5 and SELECT_ALL.
                    if (message.arg1 == 1)
                        mSelectItemCount += 1;
                    else
                        mSelectItemCount -= 1;
                    if (allList != null) {
                        selectAllMode = mSelectItemCount < allList.size() ? SelectAllMode.NOT_SELECT_ALL : SelectAllMode.SELECT_ALL;
                    }
                    invalidateActionMode();
                    break;
                // select all / deselect all, arg1 holds the new count
                case 4:
                    // arg1 holds the new total, either the size of allList or 0.
                    mSelectItemCount = message.arg1;
                    invalidateActionMode();
                    break;
                // action mode finished
                case 5: {
                    mMode = 0;
                    selectAll(false);
                }
                break;

            }
            // The title is set to the count as text after every message, including ones no case
            // handles.
            setActionModeTittle("" + mSelectItemCount);
        }
    };


    /**
     * Deletes the chosen files off the UI thread and stops at the first failure. The integer
     * result picks the toast in onPostExecute, and errorFile names the path that failed.
     */
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
        private final static int success = 0;
        private final static int err_deleting_folder = 1;
        private final static int err_deleting_child_file = 2;
        private final static int err_deleting_file = 3;

        private QCL_File errorFile;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        /**
         * Accepts either a list of files or a single file; for a list, the first non-zero code is
         * returned and later files are left in place.
         */
        @Override
        protected Integer doInBackground(Object... params) {
            Object param = params[0];

            if (param instanceof List) {
                @SuppressWarnings("unchecked")
                List<QCL_File> files = (List<QCL_File>) param;
                for (QCL_File file : files) {
                    int result = recursiveDelete(file);
                    if (result != success)
                        return result;
                }
            } else {
                return recursiveDelete((QCL_File) param);
            }
            return success;
        }

        /**
         * recursively delete the files in a directory, or the file itself.
         *
         * @param file -- file or directory whose content is to be removed
         * @return success: 0     err_deleting_folder: 1    err_deleting_child_file: 2    err_deleting_file: 3
         */
        private int recursiveDelete(QCL_File file) {
            // For a directory with a readable listing, only its contents are removed, with
            // recursion into subdirectories; otherwise the path itself is deleted.
            if (file.isDirectory() && file.listFiles() != null) {
                for (File curFile : file.listFiles()) {
                    QCL_File QCL_file = new QCL_File(getContext(), curFile);
                    if (curFile.isDirectory()) {
                        // Recurse if subdirectories are found
                        int result = recursiveDelete(QCL_file);
                        // Any code above zero is an error and is passed straight up, so deletion
                        // stops at the first failure.
                        if (result > 0)
                            return result;
                    } else {
                        // Delete the found file.
                        boolean isDeleted = curFile.delete();
                        if (isDeleted) {
                            // After a successful delete, MediaStore rows in both the image and the
                            // video tables whose DATA column equals the path are removed, since
                            // the file's type is not checked here.
                            getActivity().getContentResolver()
                                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.Media.DATA + "=?", new String[]{curFile.getAbsolutePath()});
                            getActivity().getContentResolver()
                                    .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Video.Media.DATA + "=?", new String[]{curFile.getAbsolutePath()});
                        } else {
                            errorFile = QCL_file;
                            return err_deleting_child_file;
                        }
                    }
                }
            } else {
                // Delete the requested file.
                if (!file.delete()) {
                    errorFile = file;
                    // After a failed delete, a path that is still a file gives 3; anything else,
                    // such as a folder or a missing path, gives 1.
                    return file.isFile() ? err_deleting_file : err_deleting_folder;
                } else {
                    getActivity().getContentResolver()
                            .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
                    getActivity().getContentResolver()
                            .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
                }
            }
            return success;
        }

        /**
         * Only success closes the action mode and rescans; after an error the selection stays open
         * and a toast names the failed path.
         */
        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case success:
                    closeActionMode();
                    refreshContents(0);
                    Toast.makeText(getActivity(), R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_folder:
                    // Error message when unable to delete folder
                    Toast.makeText(getActivity(), getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    // Error message when unable to delete file in a folder
                    Toast.makeText(getActivity(), getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_file:
                    // Error message when unable to delete the source file
                    // itself
                    Toast.makeText(getActivity(), getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Counts the entries that are still selected; the title names the file when there is one, and
     * otherwise shows the count, e.g. 3 passes "3" to the multi-select string.
     */
    private void showDeleteConfirmDialog(ArrayList<QCL_MediaEntry> selectedList) {
        String selectFileName = null;
        int cnt = 0;
        for (QCL_MediaEntry thumbnail : selectedList) {
            if (!thumbnail.isSelect())
                continue;
            selectFileName = thumbnail.getFileName();
            ++cnt;
        }

        String msg = "";
        if (cnt == 1)
            msg = getString(R.string.really_delete, selectFileName);
        else
            msg = getString(R.string.really_delete_multiselect, Integer.toString(cnt));
        new AlertDialog.Builder(getActivity())
                .setTitle(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Thumbnail cache entries are removed before the delete task
                                // starts, because the cache name needs the file's last-modified
                                // time, which can be read only while the file still exists.
                                List<QCL_File> deleteItemList = new ArrayList<>();
                                for (QCL_MediaEntry thumbnail : selectedList) {
                                    if (!thumbnail.isSelect())
                                        continue;
                                    QCL_File file = new QCL_File(getContext(), thumbnail.getPath());
                                    deleteItemList.add(file);
                                    String localCacheName = ExtraThumbnailHelper.getLocalCacheName(thumbnail.getFileName(), file.lastModified());
                                    ExtraThumbnailHelper.deleteCacheInfo(getActivity(), localCacheName);
                                }
                                // The delete runs on a new task; the selection stays open until
                                // that task succeeds.
                                mDeleteTask = new RecursiveDeleteTask();
                                mDeleteTask.execute(deleteItemList);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .create().show();
    }

    /**
     * The list view and the selection count are updated immediately. Per-entry flags are set on
     * the UI thread, posted from a new thread. Any previous thread is interrupted and joined
     * first; the join blocks the caller until that thread ends.
     */
    private void selectAll(boolean isSeleAll) {
        if (mFileListView != null) {
            // The list view's checkboxes change at once, while the entry flags change later on the
            // handler's thread.
            mFileListView.selectAll(isSeleAll);
            final Message message = mChangeActionModeHandler.obtainMessage();
            message.what = 4;
            // The new count is the size of allList or 0, e.g. 12 entries give 12.
            message.arg1 = (isSeleAll == true) ? allList.size() : 0;
            mChangeActionModeHandler.sendMessage(message);
        }

        // The earlier thread is interrupted and joined before a new one starts, so the caller
        // waits until that thread ends.
        if (selectAllThread != null) {
            selectAllThread.interrupt();
            try {
                selectAllThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectAllThread = new SelectAllThread(isSeleAll);
        selectAllThread.start();
    }

    /**
     * Posts the update of selectAllMode and every entry's select flag to the UI thread.
     */
    private class SelectAllThread extends Thread {
        /**
         * The value chosen by the caller; the default true is always replaced by the constructor.
         */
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
            // The thread only posts one runnable and then ends; the runnable sets selectAllMode
            // and every entry's flag on the handler's thread. Once posted, it runs even if the
            // thread is interrupted later.
            mChangeActionModeHandler.post(new Runnable() {
                @Override
                public void run() {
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
            });

        }

    }

}
