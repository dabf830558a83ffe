/*
 * Lets the user browse either the app's download folder or the device's storage volumes and queue
 * chosen files for upload to the server. Navigation is held in mCurrentPath as a display path made
 * of "/" plus the localized root name and the folder names below it, and getRealCurrentPath maps
 * it to a real filesystem path. refreshList starts a DirectoryScanner, which reports through
 * currentHandler to showDirectoryContents; that fills the list view and a breadcrumb of up to four
 * path views. A tap on a file uploads that file alone, while a long press or the edit menu opens
 * an action mode for multi-select. Both routes end in uploadFilesToServer, which builds transfer
 * tasks off the main thread and then opens the background task screen.
 */
package com.zendavel.qphoto.uploadfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.IconifiedTextListAdapter;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered as the long-click listener of both the list and the grid, so a long press on either
 * enters multi-select through onItemLongClick.
 */
public class UploadFilesListFragment extends QphotoBaseFragment implements AdapterView.OnItemLongClickListener {
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private View mRootView = null;

    /**
     * Argument key read in onAttach to choose between the two modes below; without an argument the
     * fragment stays in download-folder mode.
     */
    public static final String PARAM_MODE = "MODE";
    public static final int MODE_PATH_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
    public static final int MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER = 1;

    /**
     * Created anew by every init() call; the directory scanner posts its results to it, and it
     * forwards them to the fragment's own handleMessage.
     */
    private Handler currentHandler = null;
    private MimeTypes mMimeTypes = null;
    private int mMode = MODE_PATH_UPLOAD_FROM_DOWNLOAD_FOLDER;

    /**
     * Real filesystem roots for the current mode: one download folder, or every storage path
     * reported by QCL_StorageHelper. Rebuilt by every refreshList so that newly mounted volumes
     * appear.
     */
    private List<String> mRootFoldersList = new ArrayList<String>();
    /**
     * Localized first segment of every display path, so the top of the tree is "/" plus this name.
     */
    private String mRootPathName = null;

    /**
     * Display path such as "/Name/a/b". Null or empty means the root; setPath turns that into "/"
     * plus mRootPathName after each listing. Back navigation and breadcrumb clicks rewrite it and
     * then call refreshList.
     */
    private String mCurrentPath = null;
    /**
     * Non-null only while a scan is running; its cancel flag is set when a new listing or back
     * navigation replaces it, and showDirectoryContents nulls it.
     */
    private DirectoryScanner mDirectoryScanner = null;

    /**
     * Flattened rows handed to the list adapter: storage cards first, then folders, then files.
     * Cleared by refreshList and refilled by showDirectoryContents.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();

    /**
     * Replaced by the scanner's own lists in showDirectoryContents; mListFile also decides whether
     * the edit menu item is visible.
     */
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();

    private boolean mNoMedia = false;
    private boolean mWritableOnly = false;
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private ActionMode mActionMode = null;
    /**
     * Number of files selected in multi-pick mode; it is shown as the action mode title and gates
     * the upload action.
     */
    private int mSelectCount = 0;

    /**
     * Non-null from the start of an upload batch until the finish handler runs; while it is set,
     * uploadFilesToServer ignores new requests.
     */
    private Thread multiUploadInitialThread = null;
    private Dialog loadingProgressDialog = null;
    private String mUploadTargetPath = "";
    private PSPageWrapperEntry mUploadFromPage = null;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. This is what lets the worker thread hand the end of the batch back
     * to the UI.
     */
    private Handler mMultiUploadInitializeFinishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing the reference re-enables uploadFilesToServer for the next batch.
                multiUploadInitialThread = null;
                showLoadingDialog(false);
                Intent intent = new Intent(getActivity(), QphotoBackgroundTaskActivityV2.class);
                // CLEAR_TOP reuses an existing background-task activity instance rather than
                // stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("bg_task_page_type", 2);
                startActivity(intent);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Packs the mode under PARAM_MODE and the parent page under "page_content"; onAttach reads the
     * mode back.
     */
    public static UploadFilesListFragment newInstance(final int mode, final PSPageWrapperEntry parentEntry) {
        UploadFilesListFragment frag = new UploadFilesListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_MODE, mode);
        bundle.putParcelable("page_content", parentEntry);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    protected boolean init(final ViewGroup viewGroup) {
        if (!super.init(viewGroup))
            return false;
        mActivity = getActivity();
        mRootView = viewGroup;
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }


    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.upload);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_upload_file_list;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target server comes from the host activity's intent, not from the fragment
        // arguments; upload tasks take its unique ID.
        mServer = activity.getIntent().getParcelableExtra("server");
        if (getArguments() != null)
            mMode = getArguments().getInt(PARAM_MODE);

    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!QBW_SessionManager.getSingletonObject().isInited()) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
        this.refreshList();
    }

    @Override
    public void onDestroy() {
        // Ending a still-open action mode lets its destroy callback clear all selections.
        super.onDestroy();
        DebugLog.log("onDestroy");
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.activity_upload_files_list_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        // Returns early before init(ViewGroup) has cached the activity.
        if (mActivity == null) return;

        if (mActionMode == null) //When mActionMode isn't null, the edit button visibility is left unchanged
        {
            boolean isEditMenuVisible = false;

            // The edit (multi-select) item appears only when the current folder lists at least one
            // file, because folders can't be uploaded.
            if (mListFile != null && mListFile.size() > 0) {
                isEditMenuVisible = true;
            }

            int[] menuItems = new int[]{R.id.action_edit};

            for (int item : menuItems) {
                MenuItem menuItem = menu.findItem(item);
                if (menuItem == null)
                    continue;
                menuItem.setVisible(isEditMenuVisible);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menu_item_id = item.getItemId();
        switch (menu_item_id) {
            // Edit starts multi-pick without any preselection; the selection count starts at zero,
            // so the upload action stays hidden until a file is checked.
            case R.id.action_edit:
                changePickMode(PickMode.MODE_MULTI_PICK);
                break;
            case R.id.action_refresh:
                refreshList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back key handling, in priority order: close the action mode, cancel any running scan, return
     * to single pick, then go up one folder. Returns false only at the root, so the caller can
     * handle back itself there.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the action mode closes here; the folder stays the same, and the mode's destroy
            // callback clears the selection.
            if (mActionMode != null) {
                mActionMode.finish();
                return true;
            }

            // Setting the flag asks the running scan to stop, and dropping the reference marks
            // that no scan is pending.
            if (mDirectoryScanner != null) {
                mDirectoryScanner.cancel = true;
                mDirectoryScanner = null;
            }

            if (currentPickMode != PickMode.MODE_SINGLE_PICK)
                changePickMode(PickMode.MODE_SINGLE_PICK);

            // At "/Name" there is no parent to go to. Otherwise the last segment is cut:
            // "/Name/a/b" becomes "/Name/a", and "/Name/a" becomes "/Name", which in storage mode
            // shows the volume list again.
            if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
                mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
                refreshList();
                return true;
            }

        }

        return false;
    }

    /**
     * Expects mActivity and mRootView to be set by init(ViewGroup). Handler, MIME table and root
     * name must exist before the first refreshList, which onResume calls after onStart.
     */
    private void init() {
        // Each start gets a new handler.
        currentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                UploadFilesListFragment.this.handleMessage(msg);
            }
        };
        // The MIME table is given to every DirectoryScanner so that rows carry a MIME type, which
        // the image-size checks rely on.
        getMimeTypes();
        resetRootFoldersList();

        switch (mMode) {
            case MODE_PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootPathName = mActivity.getString(R.string.localFolder);
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                mRootPathName = mActivity.getString(R.string.str_sd_card);
                break;
        }

        // All four breadcrumb views share one listener; pathEvent works out which segment was
        // clicked from the view ID.
        int[] clickPathEventIds = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        for (int eachId : clickPathEventIds) {
            View pathView = mRootView.findViewById(eachId);
            if (pathView != null) {
                pathView.setOnClickListener(pathEvent);
            }
        }

        ListView listView = getListView();
        if (listView != null) {
            listView.setOnItemLongClickListener(this);
        }

        GridView gridView = mRootView.findViewById(R.id.MediaCenterGridView);
        if (gridView != null) {
            gridView.setOnItemLongClickListener(this);
        }

        // Every start returns to single-pick mode, which also installs singleEvent as the list's
        // click listener.
        changePickMode(PickMode.MODE_SINGLE_PICK);
    }

    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            // A parse failure of the bundled MIME table is rethrown unchecked, so setup cannot
            // continue without the table.
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Rebuilds the listing for mCurrentPath. In storage mode at the root it lists the storage
     * volumes directly. Otherwise it starts a DirectoryScanner whose result comes back as message
     * 500. Any exception is only logged, which leaves the list empty.
     */
    private void refreshList() {
        try {
            DebugLog.log("++++++");
            // Any earlier scan is asked to stop so that its result doesn't compete with this one.
            if (mDirectoryScanner != null) {
                mDirectoryScanner.cancel = true;
            }

            DebugLog.log("directoryEntries.clear(), mListDir.clear(), mListFile.clear(), mListSdCard.clear()");
            // The old rows and adapters are dropped first, so the view stays empty until new
            // contents arrive.
            directoryEntries.clear();
            mListDir.clear();
            mListFile.clear();
            mListSdCard.clear();

            mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility(View.GONE);

            setListAdapter(null);

            setGridAdapter(null);

            // Storage volumes are looked up again on every refresh, so getRealCurrentPath maps
            // against the current mounts.
            resetRootFoldersList();
            String storagePath = getRealCurrentPath();

            // A null path in storage mode means the volume list itself is shown: either the root,
            // or a display path that getRealCurrentPath could not match to any volume.
            if (storagePath == null && mMode == MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER) {
                File file = null;
                final Drawable iconFolder = getResources().getDrawable(R.drawable.qbu_ic_filetype_folder);
                ArrayList<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
                List<IconifiedText> listDir = new ArrayList<IconifiedText>();
                ArrayList<IconifiedText> listFile = new ArrayList<IconifiedText>();

                // Each volume that exists becomes a folder row. The row's extra path field holds
                // the volume's parent directory, so a click can rebuild the full path from parent
                // plus name, because getRealCurrentPath is null here.
                QCL_StorageHelper.determineStorageOptions(mActivity);
                for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                    file = new File(QCL_StorageHelper.getPaths()[i]);
                    if (file.exists()) {
                        String path = file.getAbsolutePath();
                        listDir.add(new IconifiedText(file.getName(), "", iconFolder,
                                new Date(file.lastModified()), file.isDirectory(), path.substring(0, path.lastIndexOf("/"))));
                    }
                }
                DirectoryContents contents = new DirectoryContents();
                contents.listSdCard = listSdCard;
                contents.listDir = listDir; // storage roots
                contents.listFile = listFile;
                // The volume list is shown synchronously, without a scanner, and the method
                // returns before any scan starts.
                showDirectoryContents(contents);
                return;
            }

            File currentDirectory = null;
            if (storagePath != null) {
                currentDirectory = new File(storagePath);
            }


            // Scans here always include files as well as folders and pass an empty card path; only
            // mWritableOnly comes from a field.
            boolean directoriesOnly = false;
            String sdCardPath = "";

            DebugLog.log("mDirectoryScanner = new DirectoryScanner()");
            DebugLog.log("currentDirectory: " + currentDirectory);
            DebugLog.log("mSdCardPath: " + sdCardPath);
            DebugLog.log("directoriesOnly: " + directoriesOnly);
            DebugLog.log("mWritableOnly: " + mWritableOnly);

            // The scanner reports back through currentHandler, so its results are applied on the
            // UI thread in handleMessage.
            mDirectoryScanner = new DirectoryScanner(currentDirectory, mActivity, currentHandler, mMimeTypes, sdCardPath, mWritableOnly, directoriesOnly);
            DebugLog.log("mDirectoryScanner.start()");
            mDirectoryScanner.start();

            DebugLog.log("------");
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Dispatches the scanner's messages; any other code is ignored.
     */
    private void handleMessage(final Message msg) {
        switch (msg.what) {
            case 500: // directory contents ready
                showDirectoryContents((DirectoryContents) msg.obj);
                break;

            case 502: // icon changed
                if (msg.obj != null) {
                    notifyIconChanged();
                }
                break;
        }
    }

    /**
     * Appends item2 to item1 in order.
     */
    private void addAllElements(List<IconifiedText> item1, List<IconifiedText> item2) {
        int n = item2.size();
        for (int i = 0; i < n; ++i) {
            item1.add(item2.get(i));
        }
    }

    /**
     * Takes over the scanner's lists and builds the rows in the order cards, folders, files. It
     * refreshes the menu and breadcrumb, and toggles between the list and the empty notice. Only a
     * non-empty listing gets a count line and a new adapter.
     */
    private void showDirectoryContents(DirectoryContents contents) {
        try {
            // Clearing this marks that no scan is pending; refreshList and the back key test it.
            mDirectoryScanner = null;

            if (contents.listDir != null) {
                DebugLog.log("contents.listDir.size(): " + contents.listDir.size());
            }
            // These lists are used as received and their sizes are read without null checks; a
            // null list from the scanner goes to the catch below.
            mListSdCard = contents.listSdCard;
            mListDir = contents.listDir;
            mListFile = contents.listFile;
            mNoMedia = contents.noMedia;

            directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());
            addAllElements(directoryEntries, mListSdCard);
            addAllElements(directoryEntries, mListDir);
            addAllElements(directoryEntries, mListFile); // files in the current folder

            // Invalidating the menu makes onPrepareOptionsMenu run again, so the edit item follows
            // the new file count.
            mActivity.invalidateOptionsMenu();
            setPath();
            // An empty folder hides the list layout and shows the notice instead.
            mRootView.findViewById(R.id.MediaCenterListLayout).setVisibility(directoryEntries.size() > 0 ? View.VISIBLE : View.GONE);
            mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility(directoryEntries.size() > 0 ? View.GONE : View.VISIBLE);
            if (directoryEntries.size() <= 0)
                return;

            // Currently, we are still using list view to show files list
            String countmessage = "";
            // Builds text such as "3 folders, 1 file" from localized strings, choosing singular or
            // plural by count. The comma appears only when both parts are present.
            if (mListDir.size() > 0) {
                countmessage += mListDir.size() + " " + getString(mListDir.size() > 1 ? R.string.folders : R.string.folder);
            }
            if (mListFile.size() > 0) {
                countmessage += (countmessage.length() > 0 ? ", " : "") + mListFile.size() + " " + getString(mListFile.size() > 1 ? R.string.files : R.string.file);
            }
            TextView fileNumber = mRootView.findViewById(R.id.FileNumbers);
            fileNumber.setText(countmessage);

            IconifiedTextListAdapter itla = new IconifiedTextListAdapter(mActivity);
            // The list's current text filter state is passed along with the rows.
            itla.setListItems(directoryEntries, hasListTextFilter());
            setListAdapter(itla);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Collects the selected files of the current folder, then on a worker thread queues one upload
     * task per file to targetPath. While a collection thread is set, further calls are ignored.
     * mMultiUploadInitializeFinishHandler clears it again.
     */
    protected void uploadFilesToServer(final String targetPath) {
        // The selection is read from the adapter on the calling thread. Only non-folder rows
        // marked selected are joined to the real current path, e.g. "/storage/x/Download" plus "/"
        // plus "a.jpg".
        if (multiUploadInitialThread == null) {
            showLoadingDialog(true);
            final String realCurrentPath = UploadFilesListFragment.this.getRealCurrentPath();
            // The worker thread gets this finished list, so later changes to the selection don't
            // affect the batch.
            final ArrayList<String> selectFileList = new ArrayList<String>();
            final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) UploadFilesListFragment.this.getListAdapter();
            final int count = (itla == null) ? 0 : itla.getCount();

            for (int i = 0; i < count; i++) {
                IconifiedText itemText = (IconifiedText) itla.getItem(i);
                if (!itemText.isDirectory() && itemText.isSelected()) {
                    selectFileList.add(realCurrentPath + "/" + itemText.getText());
                }
            }
            multiUploadInitialThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no selected files, the thread returns before the finish message is
                        // sent.
                        if (selectFileList.size() == 0) {
                            //No files selected. Can't upload anything
                            return;
                        }

                        CommonResource.initNotificationChannel(getActivity());

                        // Album ID and name come from the page's album content when there is one
                        // and are otherwise empty strings; every file in the batch gets the same
                        // pair.
                        PSAlbumWrapperEntry albumInfo = null;
                        if (null != mPageInfo) {
                            albumInfo = mPageInfo.getAlbumContent();
                        }

                        String mAlbumName = "";
                        String mAlbumId = "";
                        if (null != albumInfo) {
                            mAlbumName = albumInfo.getAlbumName();
                            mAlbumId = albumInfo.getAlbumId();
                        } else {
                            mAlbumName = "";
                            mAlbumId = "";
                        }
                        // Each file becomes one UPLOAD TransferTask that records the server ID,
                        // the local path, the remote target folder, the album ID, the size and the
                        // current network policy.
                        for (int i = 0; i < selectFileList.size(); i++) {
                            File file = new File(selectFileList.get(i));
                            if (!file.isDirectory()) {
                                FileItem fileItem = FileItem.valueOf(file);
                                fileItem.setAlbumId(mAlbumId);
                                fileItem.setAlbumName(mAlbumName);
                                // The user policy is looked up from the target folder for each
                                // file.
                                fileItem.setUserPolicy(PathInfoWrapper.getUserPolicyByPath(targetPath));
                                fileItem.setTargetPath(targetPath);
                                int networkPolicy = TransferHelper.getNetworkPolicy(getActivity());
                                // The size string goes through Long.parseLong. A value that
                                // doesn't parse throws, ends the loop in the catch below, and
                                // leaves the remaining files unqueued, although the finish message
                                // is still sent.
                                TransferTask task = new TransferTask.Builder()
                                        .setName(fileItem.getName())
                                        .setServerID(mServer.getUniqueID())
                                        .setAction(TransferTask.Action.UPLOAD)
                                        .setLocalFilePath(fileItem.getPath())
                                        .setRemoteFilePath(targetPath)
                                        .setAlbumId(fileItem.getAlbumId())
                                        .setFileSize(Long.parseLong(fileItem.getSize()))
                                        .setNetworkPolicy(networkPolicy)
                                        .Build();
                                // Each task is handed over asynchronously when the transfer
                                // service becomes available, so tasks may still be queuing after
                                // the finish message.
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 service) {
                                        service.doAsyncWith(TransferServiceV2.Upload)
                                                .addTask(task);
                                    }
                                });
                            }
                        }
                        // The finish message goes to the UI-side handler, which hides the loading
                        // dialog and opens the background task screen.
                        mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        DebugLog.log(e);
                        // The error path also sends the finish message, so the collection thread
                        // reference is cleared after a failure inside the batch as well.
                        mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                    }
                }
            });

            multiUploadInitialThread.start();
        }
    }

    /**
     * Acts only on the main looper and does nothing on other threads. The dialog is created once
     * and reused, and show or dismiss runs only when the visibility actually has to change.
     */
    private void showLoadingDialog(boolean show) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (show) {
                    if (loadingProgressDialog == null) {
                        loadingProgressDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, false, true, "");
                    }

                    if (loadingProgressDialog != null && !loadingProgressDialog.isShowing()) {
                        Log.i("showLoadingDialog()", "showing loadingProgressDialog");
                        loadingProgressDialog.show();
                    }
                } else {
                    if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                        Log.i("showLoadingDialog()", "dismissing loadingProgressDialog");
                        loadingProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    private void notifyIconChanged() {
        notifyListDataSetChanged();
    }

    /**
     * Switches the list between the two pick behaviours: its choice mode, long-click support,
     * click listener and the adapter's checkbox and folder-select flags. Other modes return
     * without changes.
     */
    private void setListChoiceMode(int mode)
    {
        final ListView lv = getListView();
        if (lv == null)
            return;

        // The adapter is read before any change and may be null when nothing is listed; then only
        // the ListView settings change.
        final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) lv.getAdapter();
        switch (mode) {
            case ListView.CHOICE_MODE_NONE:
                lv.setChoiceMode(mode);
                // Setting the same adapter again makes the list rebuild its rows after leaving
                // multi-pick.
                lv.setAdapter(lv.getAdapter());
                lv.setLongClickable(true);
                lv.setOnItemClickListener(singleEvent);
                if (itla != null) {
                    itla.enableCheckBox(false);
                    itla.enableFolderSelect(true);
                }
                break;
            // In multi-pick mode long clicks are off and taps toggle the selection through
            // updateItemCheckedStatusEvent.
            case ListView.CHOICE_MODE_MULTIPLE:
                lv.setChoiceMode(mode);
                lv.setLongClickable(false);
                lv.setOnItemClickListener(updateItemCheckedStatusEvent);
                if (itla != null) {
                    itla.enableCheckBox(true);
                    itla.enableFolderSelect(false);
                }
                break;
            default:
                return;
        }
        notifyListDataSetChanged();
    }

    private ListView getListView() {
        return (ListView) mRootView.findViewById(R.id.MediaCenterListView);
    }

    private ListAdapter getListAdapter() {
        final ListView lv = getListView();
        return (lv != null) ? (lv.getAdapter()) : null;
    }

    private void setListAdapter(final ListAdapter adapter) {
        final ListView lv = getListView();
        if (lv != null)
            lv.setAdapter(adapter);
    }

    private void setListItemChecked(int position, boolean value) {
        final ListView lv = getListView();
        if (lv != null)
            lv.setItemChecked(position, value);
    }

    /**
     * The cast expects the list adapter to be a BaseAdapter, as IconifiedTextListAdapter is used
     * here.
     */
    private void notifyListDataSetChanged() {
        if (getListAdapter() != null)
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private boolean hasListTextFilter() {
        final ListView lv = getListView();
        return (lv != null) ? lv.hasTextFilter() : false;
    }

    private CharSequence getListTextFilter() {
        final ListView lv = getListView();
        return (lv != null) ? lv.getTextFilter() : null;
    }

    private ListAdapter getGridAdapter() {
        final GridView gv = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        return (gv != null) ? (gv.getAdapter()) : null;
    }

    private void setGridAdapter(final ListAdapter adapter) {
        final GridView gv = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        if (gv != null)
            gv.setAdapter(adapter);
    }

    /**
     * Download mode has exactly one root. Storage mode adds each path from QCL_StorageHelper after
     * refreshing the storage options, and no path when the helper reports null.
     */
    private void resetRootFoldersList() {
        mRootFoldersList.clear();

        switch (mMode) {
            case MODE_PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootFoldersList.add(Utils.getDownloadFolder(mActivity));
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                QCL_StorageHelper.determineStorageOptions(mActivity);
                if (QCL_StorageHelper.getPaths() != null) {
                    for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                        mRootFoldersList.add(QCL_StorageHelper.getPaths()[i]);
                    }
                }
                break;
        }
    }

    /**
     * Maps the display path to a filesystem path, or returns null for the storage-volume root view
     * or when no root is known. Example in download mode: root "/sdcard/Download" with
     * mCurrentPath "/Name/a/b" gives "/sdcard/Download/a/b".
     */
    private String getRealCurrentPath() {
        if (mRootFoldersList.size() <= 0)
            return null;

        switch (mMode) {
            case MODE_PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
                if (mCurrentPath != null && mCurrentPath.length() > 0) {
                    // The "/" plus root-name prefix is cut off, and the rest is appended to the
                    // single download root.
                    return mRootFoldersList.get(0) + mCurrentPath.substring(("/" + mRootPathName).length());
                }
                return mRootFoldersList.get(0);
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                // At the storage root, "/Name", or with an empty path, the method falls through
                // and returns null, which makes refreshList list the volumes.
                if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
                    QCL_StorageHelper.determineStorageOptions(mActivity);
                    for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                        String basePath = QCL_StorageHelper.getPaths()[i];
                        // A volume's display root is "/Name" plus its last path segment. For
                        // "/storage/ABCD" that is "/Name/ABCD", so "/Name/ABCD/DCIM" maps to
                        // "/storage/ABCD/DCIM".
                        String baseRootPath = "/" + mRootPathName + basePath.substring(basePath.lastIndexOf("/"));
                        // The check matches the exact root or a path below it followed by "/", so
                        // "/Name/ABCD" doesn't claim "/Name/ABCDE".
                        if (mCurrentPath.equals(baseRootPath) || mCurrentPath.startsWith(baseRootPath + "/")) {
                            return mCurrentPath.replace(baseRootPath, basePath);
                        }
                    }
                    // If no mounted volume matches, for instance after the volume was removed, the
                    // path is reset, and the next listing shows the volume list.
                    mCurrentPath = null;
                }
                break;
        }
        return null;
    }

    /**
     * Fills the four breadcrumb views from mCurrentPath and shows at most its last four segments.
     * Extra views are hidden, and only segments at least two places above the current folder can
     * take focus.
     */
    private void setPath() {
        int[] showPathId = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};

        // An empty path becomes the root "/Name"; clicks and back navigation build on this value.
        if (mCurrentPath == null || mCurrentPath.length() <= 0)
            mCurrentPath = "/" + mRootPathName;
        String tempCurrentPath = mCurrentPath;
        DebugLog.log("tempCurrentPath = " + tempCurrentPath);
        // A leading "/" gives an empty first element: "/Name/a/b" splits into ["", "Name", "a",
        // "b"], so view i shows element i.
        String[] strPath = tempCurrentPath.split("/");
        for (int i = 1; i <= 4; i++) {
            TextView pathInfo = (TextView) mRootView.findViewById(showPathId[i - 1]);

            // Views beyond the last segment are hidden, e.g. the fourth view for "/Name/a/b".
            if (strPath.length > 1 && i < strPath.length) {
                pathInfo.setVisibility(View.VISIBLE);

                if (i < (strPath.length - 2))
                    pathInfo.setFocusable(true);
                else
                    pathInfo.setFocusable(false);

                // With more than four segments the window moves to the end: for "/Name/a/b/c/d" (6
                // elements) the views show a, b, c and d.
                if (4 >= (strPath.length - 1))
                    pathInfo.setText(strPath[i]);
                else
                    pathInfo.setText(strPath[strPath.length - 4 + i - 1]);
            } else {
                pathInfo.setVisibility(View.INVISIBLE);
                pathInfo.setFocusable(false);
            }
        }
    }

    /**
     * Records the new pick mode only after the switch has run. Single pick closes any action mode
     * and restores normal clicks. Multi pick opens an action mode with a zero count and turns on
     * checkboxes.
     */
    private void changePickMode(final PickMode pickmode) {
        switch (pickmode) {
            case MODE_SINGLE_PICK:
                // Closing the action mode runs onDestroyActionMode, which clears every selection.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                setListChoiceMode(ListView.CHOICE_MODE_NONE);
                break;
            case MODE_MULTI_PICK: {

                mSelectCount = 0;
                // The returned mode is stored so that onDestroyActionMode can tell it apart from
                // an older one.
                mActionMode = ((AppCompatActivity) mActivity).startSupportActionMode(mActionModeCallback);
                setListChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            break;
            default:
                return;
        }

        currentPickMode = pickmode;

    }

    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    /**
     * Always consumes the long press. A folder only shows a toast, a file rejected by the size
     * check shows the upload restriction, and any other file opens multi-pick with this row as the
     * only selection.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) getListAdapter();
        if (itla == null) {
            return true;
        }
        IconifiedText itemText = (IconifiedText) itla.getItem(position);

        String realCurrentPath = getRealCurrentPath();
        // At the storage root the real path is null, so the row's own stored path, the volume's
        // parent, is used instead.
        String rootFolderPath = realCurrentPath == null ? itemText.getAbsolutePath() : realCurrentPath;
        File srcFile = new File(rootFolderPath, itemText.getText());

        if (srcFile.isDirectory()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
        } else {
            // Non-image MIME types skip the size check; images must pass isAvailableImageSize.
            if (!itemText.getMime().startsWith("image/") || isAvailableImageSize(itemText)) {
                changePickMode(PickMode.MODE_MULTI_PICK);
                itemText.setSelected(true);
                setListItemChecked(position, true);
                // The count is set to 1 directly because entering multi-pick has just reset it to
                // zero.
                selectCountChanged(1);
                notifyListDataSetChanged();
            } else {
                Toast.makeText(getActivity(), QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(getActivity()), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return true;
    }

    /**
     * With zero selected the title is cleared. Invalidating the mode reruns onPrepareActionMode so
     * the upload item follows the count.
     */
    private void selectCountChanged(int count) {
        if (mActionMode == null) return;
        mSelectCount = count;
        mActionMode.setTitle(mSelectCount > 0 ? String.valueOf(mSelectCount) : null);
        mActionMode.invalidate();

    }

    /**
     * Context actions for multi-pick: upload the selection, or toggle select-all. Destroying the
     * mode clears all selections.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_upload_files_list_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Upload is offered only while at least one file is selected.
            final int[] menuitems = {R.id.action_upload};
            for (int menuitem : menuitems) {
                MenuItem item = menu.findItem(menuitem);
                if (item != null) {
                    item.setVisible(mSelectCount > 0);
                }
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int menu_item_id = item.getItemId();

            switch (menu_item_id) {
                case R.id.action_upload:
                    // Except for menu type 3, the user first picks a remote folder in
                    // UploadPathSelector, and the upload starts when it reports
                    // MSG_SELECT_PATH_SUCCESS with the path as a string. For type 3 the page's own
                    // path is the target, or an empty string when the page has none.
                    if (mPageInfo.getMenuType() != 3) {
                        UploadPathSelector.showUploadPathSelector(getActivity(), mServer, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case UploadPathSelector.MSG_SELECT_PATH_SUCCESS://Selected Path
                                        String selectedPath = (String) msg.obj;
                                        uploadFilesToServer(selectedPath);
                                        break;
                                }
                            }
                        }, mPageInfo.getMenuType());
                    } else {
                        String targetPath = "";
                        if (mPageInfo.getPathInfo() != null)
                            targetPath = mPageInfo.getPathInfo().getfullPathFromList();
                        uploadFilesToServer(targetPath);
                    }

                    break;

                case R.id.action_select_all:
                    // Select all toggles. bIsCheckAll is true when any allowed file is
                    // unselected; then every allowed file is selected, otherwise every one is
                    // cleared. Folders are never touched and rejected images are skipped, so the
                    // count covers only allowed files.
                    final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) getListAdapter();
                    final int count = (itla == null) ? 0 : itla.getCount();
                    boolean bIsCheckAll = false;
                    for (int i = 0; i < count; i++) {
                        final IconifiedText text = (IconifiedText) itla.getItem(i);
                        if (!text.isDirectory() && (!text.getMime().startsWith("image/") || isAvailableImageSize(text))) {
                            if (!text.isSelected()) {
                                bIsCheckAll = true;
                                break;
                            }
                        }
                    }
                    // Example: three allowed files with one selected. The scan above finds an
                    // unselected one, so all three become selected and the title shows 3. A second
                    // press finds none unselected and clears all three, which hides upload again.
                    int selectedCount = 0;
                    for (int i = 0; i < count; i++) {
                        final IconifiedText text = (IconifiedText) itla.getItem(i);
                        if (!text.isDirectory()) {
                            if (!text.getMime().startsWith("image/") || isAvailableImageSize(text)) {
                                text.setSelected(bIsCheckAll);
                                setListItemChecked(i, bIsCheckAll);
                                selectedCount += bIsCheckAll ? 1 : 0;
                            } else {
                                Toast.makeText(getActivity(), QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(getActivity()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The count is replaced outright rather than adjusted, so it matches the rows
                    // just set.
                    selectCountChanged(selectedCount);
                    notifyListDataSetChanged();
                    break;
                default:
                    return false;
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ignores destroy callbacks from an action mode that is no longer the current one.
            if (mActionMode != mode)
                return;
            mActionMode = null;

            // Every row is unselected and unchecked, folders included, so no selection carries
            // over to the next action mode or upload.
            final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) getListAdapter();
            final int count = (itla == null) ? 0 : itla.getCount();
            for (int i = 0; i < count; i++) {
                final IconifiedText itemText = (IconifiedText) itla.getItem(i);
                itemText.setSelected(false);
                setListItemChecked(i, false);
            }

            // When the mode is closed from its own UI while still in multi-pick, the list returns
            // to single pick and normal tap handling.
            if (currentPickMode == PickMode.MODE_MULTI_PICK)
                changePickMode(PickMode.MODE_SINGLE_PICK);
        }
    };

    /**
     * Breadcrumb click: goes back to single pick and moves up to the clicked segment. The fourth
     * view, and a click on the current folder, do nothing.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final int view_id = view.getId();

            if (currentPickMode != PickMode.MODE_SINGLE_PICK) {
                changePickMode(PickMode.MODE_SINGLE_PICK);
            }

            if (mCurrentPath == null || mCurrentPath.length() <= 0) {
                mCurrentPath = "/" + mRootPathName;
            }

            String tempCurrentPath = mCurrentPath;
            String[] strPath = tempCurrentPath.split("/");

            int[] clickPathEventIds = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};

            int currentClick;

            // Finds which of the four views was clicked; an unknown ID leaves currentClick at 4,
            // and the check below ignores it.
            for (currentClick = 0; currentClick < 4; currentClick++) {
                if (view_id == clickPathEventIds[currentClick])
                    break;
            }

            // The fourth view always shows the current folder when visible, so it is never a jump
            // target.
            int i = currentClick + 1;
            if (i >= 4)
                return;

            String tmpPath = "";

            // Short paths map views directly to segments: for "/Name/a/b" (4 elements) clicking
            // view 0 gives "/Name" and view 1 gives "/Name/a", while view 2 shows "b", the current
            // folder, and returns.
            if (4 >= (strPath.length - 1)) {
                if (i == (strPath.length - 1))  // the clicked segment is the current folder
                    return;
                else {
                    for (int j = 0; j <= (currentClick); j++) {
                        tmpPath = tmpPath + "/" + strPath[j + 1];
                    }
                }
            } else {
                // Long paths offset by the hidden leading segments: for "/Name/a/b/c/d" (6
                // elements) clicking view 0, which shows "a", rebuilds segments 1 to 2 into
                // "/Name/a".
                for (int j = 0; j <= (strPath.length - 1) - 4 + currentClick; j++) {
                    tmpPath = tmpPath + "/" + strPath[j + 1];
                }
            }
            mCurrentPath = tmpPath;
            refreshList();
        }
    };

    /**
     * Single-pick tap: a folder is opened by appending its name to the display path. An allowed
     * file becomes the only selected row and is uploaded alone through the same path choice as the
     * upload action.
     */
    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) getListAdapter();
            if (itla == null) {
                return;
            }
            IconifiedText itemText = (IconifiedText) itla.getItem(position);
            String realCurrentPath = getRealCurrentPath();
            String rootFolderPath = realCurrentPath == null ? itemText.getAbsolutePath() : realCurrentPath;
            File srcFile = new File(rootFolderPath, itemText.getText());

            // At the storage root mCurrentPath is already "/Name" (set by setPath), so opening
            // volume "ABCD" gives "/Name/ABCD", which getRealCurrentPath can map.
            if (srcFile.isDirectory()) {
                mCurrentPath = mCurrentPath + "/" + itemText.getText();
                refreshList();
            } else {
                if (!itemText.getMime().startsWith("image/") || isAvailableImageSize(itemText)) {
                    // Clearing every row first ensures that uploadFilesToServer collects exactly
                    // this one file.
                    for (int i = 0; i < itla.getCount(); i++) {
                        ((IconifiedText) itla.getItem(i)).setSelected(false);
                    }
                    itemText.setSelected(true);
                    // Without page info the file stays selected and no upload starts.
                    if (mPageInfo == null) {
                        return;
                    }
                    if (mPageInfo.getMenuType() != 3) {
                        UploadPathSelector.showUploadPathSelector(getActivity(), mServer, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case UploadPathSelector.MSG_SELECT_PATH_SUCCESS://Selected Path
                                        String selectedPath = (String) msg.obj;
                                        uploadFilesToServer(selectedPath);
                                        break;
                                }
                            }
                        }, mPageInfo.getMenuType());
                    } else {
                        String targetPath = "";
                        if (mPageInfo.getPathInfo() != null)
                            targetPath = mPageInfo.getPathInfo().getfullPathFromList();
                        uploadFilesToServer(targetPath);
                    }
                } else {
                    Toast.makeText(getActivity(), QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(getActivity()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Multi-pick tap: toggles a file's selection and adjusts the count by one. Folders are refused
     * and unchecked, and images that fail the size check show the restriction.
     */
    private AdapterView.OnItemClickListener updateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            final IconifiedTextListAdapter itla = (IconifiedTextListAdapter) getListAdapter();
            if (itla == null)
                return;

            IconifiedText itemText = (IconifiedText) itla.getItem(position);
            String realCurrentPath = getRealCurrentPath();
            String rootFolderPath = realCurrentPath == null ? itemText.getAbsolutePath() : realCurrentPath;
            File srcFile = new File(rootFolderPath, itemText.getText());
            if (srcFile.isDirectory()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
                // The multiple-choice ListView has already checked the row by the time this
                // listener runs, so a folder row is unchecked again.
                UploadFilesListFragment.this.setListItemChecked(position, false);
            } else {
                if (!itemText.getMime().startsWith("image/") || isAvailableImageSize(itemText)) {
                    boolean currentSelected = itemText.isSelected();
                    itemText.setSelected(!currentSelected);
                    // Example: with 2 selected, tapping a selected file sets 1 and tapping an
                    // unselected one sets 3.
                    mSelectCount += currentSelected ? -1 : 1;
                    UploadFilesListFragment.this.selectCountChanged(mSelectCount);
                } else {
                    Toast.makeText(getActivity(), QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(getActivity()), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            notifyListDataSetChanged();
        }
    };

    /**
     * Decides whether an image may be uploaded from its pixel size alone, using
     * SystemConfig.canPhotoUpload. An exception counts as allowed.
     */
    private boolean isAvailableImageSize(IconifiedText text) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so large
        // photos can be checked cheaply.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(text.getPath(), options);
            // Note the argument order: height first, then width.
            boolean result = SystemConfig.canPhotoUpload(options.outHeight, options.outWidth);
            if (result)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
}
