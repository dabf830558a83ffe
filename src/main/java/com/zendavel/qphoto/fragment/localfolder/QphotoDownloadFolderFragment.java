/*
 * Shows the contents of one local folder in a list and lets the user open, play, rename or delete
 * its files. A scan moves through these steps: onStart gets storage permission,
 * getFolderRootContent picks the start folder, browseTo and refreshList start a DirectoryScanner,
 * and that scanner reports back through currentHandler messages that handleMessage routes to
 * showDirectoryContents. showDirectoryContents builds the adapter and mDirectoryEntries, then
 * starts a background thread that turns the file entries into photoList, which playback indexes
 * into. mState, the action mode and mPlayMode decide whether a tap toggles selection, opens a
 * folder, plays in the app's player or hands the file to another app.
 */
package com.zendavel.qphoto.fragment.localfolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivityV2;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.IconifiedTextListAdapter;
import org.talraren.filemanager.IconifiedTextView;
import org.talraren.filemanager.ThumbnailLoader;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.videolan.vlc.util.WeakHandler;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class QphotoDownloadFolderFragment extends QphotoBasePageFragment implements PageContentControlInterface, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "[QNAP]---";

    private ViewPageFragmentCallback mCallbacks;
    /**
     * Picks the base folder in getLocalFolderPath and the selection rules for folders. When no
     * arguments are set it stays PATH_UPLOAD_FROM_DOWNLOAD_FOLDER.
     */
    private int mListPathMode = PATH_UPLOAD_FROM_DOWNLOAD_FOLDER;
    protected Bundle mBundle;

    /**
     * These codes serve as both mListPathMode and mOperationMode values, and refreshContents also
     * takes them as a target-folder code.
     */
    public static final int PATH_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
    public static final int PATH_BROWSE_DOWNLOAD_FOLDER = 1;
    public static final int PATH_ROOT_FOLDER = 3;
    public static final int PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER = 4;
    public static final int PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER = 5;
    public static final int OPERATION_NONE = 6;

    /**
     * No code in this class assigns this field after this line. Every check against it therefore
     * sees OPERATION_NONE.
     */
    private int mOperationMode =  OPERATION_NONE;

    private AppCompatActivity mActivity;

    private static final int PLAY_WITH_NATIVE_PLAYER = 1;
    private static final int PLAY_WITH_OTHER_APP = 2;
    private static final int PLAY_WITH_NATIVE_PLAYER_FORCE = 3;
    /**
     * Each list tap resets this field to PLAY_WITH_NATIVE_PLAYER. A popup-menu choice therefore
     * applies only to the one open it triggers.
     */
    private int mPlayMode = PLAY_WITH_NATIVE_PLAYER;

    private static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
    private static final String BUNDLE_CONTEXT_FILE = "context_file";
    private static final String BUNDLE_CONTEXT_TEXT = "context_text";
    private static final String BUNDLE_SHOW_DIRECTORY_INPUT = "show_directory_input";
    private static final String BUNDLE_STEPS_BACK = "steps_back";

    /**
     * handleMessage dispatches on these codes. The Message objects come to currentHandler, which
     * refreshList passes to each DirectoryScanner.
     */
    public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
    public static final int MESSAGE_SET_PROGRESS = 501;
    public static final int MESSAGE_ICON_CHANGED = 502;

    protected static final int REQUEST_CODE_MOVE = 1;
    protected static final int REQUEST_CODE_COPY = 2;
    private static final int REQUEST_CODE_MULTI_SELECT = 3;
    private static final int REQUEST_CODE_MULTI_UPLOAD = 4;

    private static final int STATE_BROWSE = 1;
    private static final int STATE_PICK_FILE = 2;
    private static final int STATE_PICK_DIRECTORY = 3;
    private static final int STATE_MULTI_SELECT = 4;
    /**
     * STATE_BROWSE is set when the root is loaded and again when the action mode ends.
     * STATE_MULTI_SELECT is set while the action mode is open. browseTo opens files only in the
     * browse and pick-directory states.
     */
    private int mState;

    private static final int DIALOG_DELETE = 2;
    private static final int DIALOG_RENAME = 3;
    private static final int DIALOG_MULTI_DELETE = 4;

    private static final int MENU_DELETE = 6;

    private static final int MENU_OPEN = 9;

    /**
     * Created in initUI. It routes scanner messages to handleMessage on the thread that created
     * it.
     */
    private Handler currentHandler;
    private Thread mProcessThread;
    private IconifiedTextListAdapter itla;
    private boolean mNoMedia;
    /**
     * Holds the adapter's backing list, rebuilt by each scan. refreshList clears it, and
     * showDirectoryContents refills it in display order.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
    private TextView mEmptyText;

    /**
     * showDirectoryContents replaces these lists with the scanner's own lists. mListFile is also
     * the source generateLocalMediaList reads.
     */
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();

    private ProgressBar mProgressBar;

    /**
     * A snapshot array of directoryEntries taken after each scan. The selection, delete and play
     * loops walk it in the same order as the adapter.
     */
    private IconifiedText[] mDirectoryEntries;

    private boolean mWritableOnly;

    /**
     * Starts as an empty path, so the first browseTo to a real folder never counts as "same
     * folder" and always starts a scan.
     */
    private File	currentDirectory = new File("");
    /**
     * Counts how many folder levels were entered by tapping. getFolderRootContent resets it to 0.
     */
    private int mStepsBack;
    /**
     * Set to the folder being left. After the next scan, selectInList scrolls to the entry with
     * this folder's name.
     */
    private File mPreviousDirectory;
    private String mSdCardRootPath = "";
    /**
     * The base folder for this page, set by getLocalFolderPath. refreshContents and
     * swipe-to-refresh return to it, and it is passed to each DirectoryScanner.
     */
    private String mSdCardPath = "";
    private DirectoryScanner mDirectoryScanner;
    private ThumbnailLoader mThumbnailLoader;
    /**
     * mContextFile and mContextText are set in onContextItemSelected before a dialog opens,
     * because the dialog buttons read them later.
     */
    private File mContextFile = new File("");
    private String mContextText;

    protected MimeTypeParser mtp;
    private MimeTypes mMimeTypes;

    /**
     * Set when a multi-delete is confirmed, so that RecursiveDeleteTask closes the action mode
     * when it succeeds. A single delete from the context menu does not set it.
     */
    private boolean multiDelFlag = false;
    private ListView mListViewFile = null;
    /**
     * The count shown in the action-mode title. onPrepareActionMode uses it to decide which action
     * items are visible.
     */
    private int mSelectCount = 0;

    /**
     * Set when an entry's popup menu opens. OnPopupMenuItemClickListener later opens this file.
     */
    private File mPopupClickFile;

    /**
     * Built on mGetListThread from the file entries of the last scan. Its indexes line up with
     * mListFile, and it is the playlist handed to the player.
     */
    private ArrayList<QCL_MediaEntry> photoList = new ArrayList<QCL_MediaEntry>();

    private static final int	MENU_RENAME	= 7;
    private static final int	MENU_SEND	= 8;

    /**
     * While this thread is alive, photoList is still being built, and openFile ignores taps.
     */
    private Thread mGetListThread = null;

    QBW_CommandResultController mCommandResultController = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    private ChromeCastManager mCastManager;

    /**
     * Stores the page entry under "page_content" and sets no "MODE" key. onActivityCreated
     * therefore falls back to PATH_BROWSE_DOWNLOAD_FOLDER for fragments made here.
     */
    public static QphotoDownloadFolderFragment newInstance(PSPageWrapperEntry content_page) {
        QphotoDownloadFolderFragment localFileFragment = new QphotoDownloadFolderFragment();
        Bundle args = new Bundle();
        args.putParcelable("page_content", content_page);
        localFileFragment.setArguments(args);
        return localFileFragment;
    }

    @Override
    protected boolean init(ViewGroup v) {
        // When the base init fails, its false result is passed on and no UI is set up. The cast
        // manager is fetched only when CommonResource.isChromeCastEnable is set; otherwise it
        // stays null and the cast menu is never added.
        boolean b_result = super.init(v);
        if (b_result == false) {
            return b_result;
        }
        if(CommonResource.isChromeCastEnable) {
            mCastManager = QphotoApplication.getCastManager(getActivity());
        }
        initUI(v);
        return true;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The menu is left as it is when the mini player control reports state 2. Otherwise the
        // menu is cleared and rebuilt: the cast button when playback allows it and a cast manager
        // exists, then the multizone item, then this page's own menu.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof QphotoMainPageActivity) {
            if (((QphotoMainPageActivity) getActivity()).getMiniPlayerControlInterface().isState(2)) {
                return;
            }
        }
        menu.clear();

        MenuInflater inflater = getActivity().getMenuInflater();
        if (MediaPlayerManagerV2.getInstance().canShowChromeCastIcon() && mCastManager != null)
        {
            inflater.inflate(R.menu.chrome_cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        if (MediaPlayerManagerV2.getInstance().canShowMultiZoneIcon())
        {
            inflater.inflate(R.menu.action_menu_multizone_item, menu);
            menu.findItem(R.id.action_select_output_device);
        }

        inflater.inflate(R.menu.download_folder_menu, menu);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {

        // The multi-select item starts the action mode and still returns false. The refresh item
        // rescans currentDirectory, while swipe-to-refresh goes back to mSdCardPath.
        switch (menuItem.getItemId()) {

            case R.id.action_multi_select: {
                startActionMode(mActionModeCallback);
            }
            break;


            case R.id.refresh: {
                if (mCallbacks != null) {
                    mCallbacks.onDataStart();
                }
                refreshList();

                return true;
            }
        }
        return false;
    }

    /*
    ======================================================
    		Override Fragment framework.
    ======================================================
    */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The command controller is created once and reset when the fragment attaches again. The
        // activity is cast to AppCompatActivity before the callback check, so a host that is not
        // an AppCompatActivity fails with ClassCastException first.
        if(mCommandResultController == null)
        {
            mCommandResultController = new QBW_CommandResultController();
        }
        else
        {
            mCommandResultController.reset();
        }

        mActivity = (AppCompatActivity) activity;

        if (!(activity instanceof ViewPageFragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ViewPageFragmentCallback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DebugLog.log("[Qphoto]---onActivityCreated()");

        // Fragments from newInstance carry no "MODE" key, so mListPathMode becomes
        // PATH_BROWSE_DOWNLOAD_FOLDER. That is not the field's own default of
        // PATH_UPLOAD_FROM_DOWNLOAD_FOLDER.
        if( getArguments() != null )
        {
            mBundle = getArguments();
            if (mBundle != null) {
                mListPathMode = mBundle.getInt("MODE", PATH_BROWSE_DOWNLOAD_FOLDER);
                DebugLog.log("[Qphoto]---DownloadFolder mListPathMode:"+mListPathMode);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The folder loads only once the session manager is initialized and storage permission is
        // granted. When permission is denied, onDataComplete is still called, so the host's
        // loading state ends without a scan.
        if(QBW_SessionManager.getSingletonObject().isInited()) {
            checkStoragePermission(new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isGranted) {
                    if (isGranted) {
                        if (mCallbacks != null) {
                            mCallbacks.onDataStart();
                        }
                        getFolderRootContent();
                    } else {
                        if (mCallbacks != null) {
                            mCallbacks.onDataComplete();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("[Qphoto]---onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("[Qphoto]---onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the cancel flags asks the running scan and thumbnail threads to stop after the
        // fragment goes away. Both references are then dropped.
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }
        mDirectoryScanner = null;

        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        photoList.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current folder, context file and context text, and the steps-back count are written
        // under their bundle keys. The directory-input flag is always written as false.
        outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
        outState.putBoolean(BUNDLE_SHOW_DIRECTORY_INPUT,false);
        outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
    }

    /*
    ======================================================
    		Local functions.
    ======================================================
    */
    private void getFolderRootContent()
    {
        DebugLog.log("[Qphoto]---" + "initializeValue()");
        Intent intent;
        {
            intent = mActivity.getIntent();
        }

        // Falls back to "/" only when mSdCardPath is empty. Otherwise the base folder is used, and
        // it is created when missing; if it cannot be created, a toast is shown and nothing is
        // scanned.
        File root = new File("/");

        if(TextUtils.isEmpty(mSdCardPath)==false) {
            root = new File(mSdCardPath);
            if (!root.exists()) {
                if (root.mkdirs() || root.isDirectory())
                {
                }
                else
                {
                    Toast.makeText(mActivity, R.string.str_no_available_storage, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        mState = STATE_BROWSE;
        mWritableOnly = false;

        // When the host activity's intent data resolves to a file whose parent is a directory,
        // that parent becomes the start folder and overrides the base folder.
        File file = FileUtils.getFile(intent.getData());

        if (file != null) {

            File dummyFile = FileUtils.getPathWithoutFilename(file);
            if (dummyFile.isDirectory()) {
                root = dummyFile;
            }
        }

        mStepsBack = 0;
        // On a later onStart, root usually equals currentDirectory. browseTo then only calls
        // onDataComplete and keeps the existing list without rescanning.
        browseTo(root);
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false cancels the action mode when no scan has produced an adapter yet.
            // Otherwise checkboxes replace the per-item popup menus, and swipe-to-refresh is
            // turned off, so a refresh cannot replace the entries during selection.
            if(itla == null)
            {
                return false;
            }
            mState = STATE_MULTI_SELECT;
            itla.enableCheckBox(true);
            itla.enablePopupMenu(false);
            itla.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.download_folder_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // mOperationMode is OPERATION_NONE in this class, so any selection shows play and
            // delete and hides upload. With nothing selected, every item except select-all is
            // hidden.
            if(mSelectCount> 0) {
                if(mOperationMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mOperationMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                    menu.findItem(R.id.action_mode_play_item).setVisible(false);
                    menu.findItem(R.id.action_delete).setVisible(false);
                    menu.findItem(R.id.action_upload).setVisible(true);
                }else{
                    menu.findItem(R.id.action_mode_play_item).setVisible(true);
                    menu.findItem(R.id.action_delete).setVisible(true);
                    menu.findItem(R.id.action_upload).setVisible(false);
                }
            }else{
                for(int i=0;i<menu.size();i++){
                    MenuItem item = menu.getItem(i);
                    if(item.getItemId() != R.id.action_select_all){
                        item.setVisible(mSelectCount > 0);
                    }
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete: {
                    deleteMultiFileEvent.onClick(null);
                    break;
                }
                case R.id.action_select_all:{
                    selectAllEvent.onClick(null);
                    break;
                }
                case R.id.action_mode_play_item: {
                    // Selection is mapped to photoList by position. This relies on
                    // mDirectoryEntries and photoList having the same length and order. When the
                    // sizes differ, for example while photoList is still being built, nothing
                    // plays and the action mode stays open.
                    if(photoList.size() == mDirectoryEntries.length) {

                        // position stays 0, so playback starts at the first selected item of the
                        // new list.
                        int position = 0;
                        int listIndex = 0;
                        ArrayList<QCL_MediaEntry> selectList = new ArrayList<QCL_MediaEntry>();
                        for (IconifiedText dump : mDirectoryEntries) {
                            if (dump.isSelected()) {
                                selectList.add(photoList.get(listIndex));

                            }
                            listIndex++;
                        }
                        if(selectList.size() != 0) {
                            MediaPlayListV2 listPlayer = MediaPlayListV2.prepareList()
                                    .withSource(1)
                                    .setContents(selectList)
                                    .atIndex(position)
                                    .Build(QphotoDownloadFolderFragment.this.getActivity());
                            if (QphotoDownloadFolderFragment.this.getActivity() instanceof MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback) {
                                MediaPlayerManagerV2.getInstance().prepareToPlay(QphotoDownloadFolderFragment.this.getActivity(),
                                        listPlayer, position);
                            } else {
                                QphotoListPlayerActivityV2.setPlayList(listPlayer, position);
                                Intent i = new Intent(QphotoDownloadFolderFragment.this.getActivity(), QphotoListPlayerActivityV2.class);
                                Bundle data = new Bundle();
                                i.putExtras(data);
                                i.putExtra("IsFromQphoto", true);
                                QphotoDownloadFolderFragment.this.startActivity(i);
                            }
                        }
                        mode.finish();
                    }
                    break;
                }

                default: {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mState = STATE_BROWSE;
            // Every entry is deselected, whatever the mode, and the count goes back to 0. The
            // adapter then returns to popup menus without checkboxes, and swipe-to-refresh is
            // enabled again.
            for (IconifiedText dump : mDirectoryEntries) {
                if(mListPathMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                    if (dump.isDirectory()) {
                        dump.setSelected(false);
                    } else {
                        dump.setSelected(false);
                    }
                }else{
                    dump.setSelected(false);
                }
            }

            selectCountChanged(0);
            IconifiedTextListAdapter adapter = ((IconifiedTextListAdapter) mListViewFile.getAdapter());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mSwipeRefreshLayout.setEnabled(true);
            itla.enableCheckBox(false);
            itla.enablePopupMenu(true);
            itla.notifyDataSetChanged();

        }
    };

    private View.OnClickListener selectAllEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mDirectoryEntries == null) {
                return;
            }

            // A toggle. In the upload modes folders are ignored, both when checking and when
            // setting. When every eligible entry is already selected, all are cleared; otherwise
            // all are selected. Example: with three files and two selected, the first pass sees an
            // unselected file, so all three become selected and the count is 3. A second tap
            // clears them, and the count becomes 0.
            boolean isAllSelected = true;
            for (IconifiedText dump : mDirectoryEntries) {
                if (dump.isSelected() == false) {
                    if (mListPathMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                        if (dump.isDirectory() == false) {
                            isAllSelected = false;
                            break;
                        }
                    }else{
                        isAllSelected = false;
                        break;
                    }
                }
            }

            {
                for (IconifiedText dump : mDirectoryEntries) {
                    if(mListPathMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                        if (dump.isDirectory()) {
                            dump.setSelected(false);
                        } else {
                            dump.setSelected(!isAllSelected);
                        }
                    }else{
                        dump.setSelected(!isAllSelected);
                    }
                }
            }

            // The count is taken again after setting. In upload modes it covers files only,
            // because folders were forced to unselected.
            int iDumpSelect = 0;
            for (IconifiedText dump : mDirectoryEntries) {
                if (dump.isSelected()) {
                    iDumpSelect++;
                }
            }


            IconifiedTextListAdapter adapter = ((IconifiedTextListAdapter) mListViewFile.getAdapter());

            if (adapter == null) {
                return;
            }

            adapter.notifyDataSetChanged();

            selectCountChanged(iDumpSelect);

        }
    };

    private View.OnClickListener deleteMultiFileEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // checkSelection shows the "no selection" toast itself. Here the confirm dialog opens
            // only when at least one entry is selected.
            if (checkSelection()) {
                showDialog(DIALOG_MULTI_DELETE);
            }
        }
    };

    @Override
    protected void initUI(ViewGroup v) {

        // Shows the Up arrow only when the host is a FileManagerActivity.
        if(getActivity() instanceof FileManagerActivity) {
            setActionBarDisplayHomeAsUpEnabled(true);
        }

        currentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                QphotoDownloadFolderFragment.this.handleMessage(msg);
            }
        };

        mEmptyText = (TextView) v.findViewById(R.id.empty_text);
        mProgressBar = (ProgressBar) v.findViewById(R.id.scan_progress);

        // The base folder is resolved here, at UI setup, from mListPathMode's value at this point.
        getLocalFolderPath();

        mListViewFile = (ListView) v.findViewById(android.R.id.list);
        if (mListViewFile != null) {
            mListViewFile.setEmptyView(v.findViewById(R.id.empty));
            mListViewFile.setTextFilterEnabled(true);
            mListViewFile.setOnItemClickListener(new ContentOnItemClickListener());
            mListViewFile.setOnItemLongClickListener(new ContentOnItemLongClickListener());
            // The list stays hidden here. showDirectoryContents fills it once the first scan
            // completes.
            mListViewFile.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.local_list);

        // Must run before any file is opened, because openFile reads mMimeTypes without a null
        // check. A failed parse throws a RuntimeException here.
        getMimeTypes();

        setHasOptionsMenu(true);

    }

    public void showDialog(int id) {
        DebugLog.log("[Qphoto]---"+"showDialog");
        AlertDialog diag = null;

        LayoutInflater.from(mActivity);

        // Each case builds and shows its own AlertDialog. An id not listed here shows nothing.
        switch (id) {
            case DIALOG_DELETE: {
                diag = new AlertDialog.Builder(mActivity).setTitle(getString(R.string.really_delete, mContextText))
                        .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteFileOrFolder(mContextFile);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                diag.show();
                break;
            }

            case DIALOG_RENAME: {
                final EditText input = new EditText(mActivity);
                // The rename field starts with the current name. renameFileOrFolder may append the
                // old extension to whatever is typed.
                input.setText(mContextText);
                diag = new AlertDialog.Builder(mActivity).setTitle(R.string.menu_rename).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                renameFileOrFolder(mContextFile, input.getText().toString());
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                        .create();
                diag.show();
                break;
            }

            case DIALOG_MULTI_DELETE: {
                // Counts the selected entries. For exactly one, the title names that entry; for
                // more, it shows the count. Example: with "a.jpg" and "b.jpg" selected, delCount
                // is 2, so the multiselect string gets "2".
                String deleteTarget = null;
                int delCount = 0;
                for (IconifiedText dump : mDirectoryEntries) {
                    if (dump.isSelected()) {
                        delCount++;
                        deleteTarget = dump.getText();
                    }
                }
                diag = new AlertDialog.Builder(mActivity)
                        .setTitle(
                                delCount == 1 ? getString(R.string.really_delete, deleteTarget) : getString(R.string.really_delete_multiselect,
                                        Integer.toString(delCount))).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The task runs in the background, and its onPostExecute runs
                                // later on the main thread. The flag set just after execute is
                                // therefore already true when the result is handled.
                                deleteMultiFile();
                                multiDelFlag = true;
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                diag.show();
                break;
            }
        }
    }

    private boolean checkSelection() {
        // Stops at the first selected entry. The toast is shown only when none are selected.
        IconifiedText[] t = mDirectoryEntries;
        for (IconifiedText dump : t) {
            if (dump.isSelected()) {
                return true;
            }
        }
        Toast.makeText(mActivity, R.string.error_selection, Toast.LENGTH_SHORT).show();
        return false;
    }

    private void deleteFileOrFolder(File file) {
        new RecursiveDeleteTask().execute(file);
    }

    private void deleteMultiFile() {
        // Each selected entry is resolved against currentDirectory by its name. The list goes to a
        // single task, which stops at the first item it fails to delete.
        List<File> files = new LinkedList<File>();
        for (IconifiedText dump : mDirectoryEntries) {
            if (dump.isSelected()) {
                File file = FileUtils.getFile(currentDirectory, dump.getText());
                files.add(file);
            }
        }

        new RecursiveDeleteTask().execute(files);
    }

    @Override
    public void refreshContents(int targetDir) {
        // Only the PATH_UPLOAD_FROM_DOWNLOAD_FOLDER code is acted on: it jumps back to the base
        // folder and rescans. Any other value is ignored.
        if (targetDir == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER) {
            currentDirectory = new File(mSdCardPath);
            refreshList();
        }
    }

    @Override
    public void showContents() {
        refreshList();
    }

    private void renameFileOrFolder(File file, String filename) {
        // A new name with no dot gets the old file's extension from FileUtils.getExtension. A name
        // with a dot anywhere, or an empty name, is used as typed. The target is always placed in
        // currentDirectory.
        if (filename != null && filename.length() > 0 && filename.lastIndexOf('.') < 0) {
            filename += FileUtils.getExtension(file.getName());
        }
        File newName = FileUtils.getFile(currentDirectory, filename);
        rename(file, newName);
    }

    private void rename(File file, File newName) {
        int result;

        // The list is rescanned only when renameTo succeeds. On failure, the message depends on
        // whether the target path is an existing directory, not on the type of the source.
        if (file.renameTo(newName)) {
            result = R.string.renameSuccessful;
            refreshList();
        } else {
            if (newName.isDirectory())
                result = R.string.error_renaming_folder;
            else
                result = R.string.error_renaming_file;
        }
        Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful multi-select result that carries data triggers a rescan. Other request
        // codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_MULTI_SELECT: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    refreshList();
                }
                break;
            }
        }
    }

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

    class ContentOnItemClickListener implements ListView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) parent.getAdapter();
            if (adapter == null) {
                return;
            }
            DebugLog.log("[Qphoto]---DownloadFolder ContentOnItemClickListener()");
            // Every tap resets the play mode to the in-app player, so an earlier popup choice does
            // not carry over.
            IconifiedText selectedItem = (IconifiedText) adapter.getItem(position);
            mPlayMode = PLAY_WITH_NATIVE_PLAYER;

            // In multi-select, a tap toggles selection instead of opening. In the upload modes and
            // the browse mode, a folder is forced to unselected and a toast is shown. In other
            // modes any entry toggles.
            if (mState == STATE_MULTI_SELECT) {
                if (mListPathMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER || mListPathMode == PATH_BROWSE_DOWNLOAD_FOLDER) {
                    if (selectedItem.isDirectory()) {
                        selectedItem.setSelected(false);
                        Toast.makeText(mActivity, mActivity.getString(R.string.str_folder_view_select), Toast.LENGTH_SHORT).show();
                    } else {
                        selectedItem.setSelected(!selectedItem.isSelected());
                    }
                } else {
                    selectedItem.setSelected(!selectedItem.isSelected());
                }

                adapter.notifyDataSetChanged();

                int iDumpSelect = 0;
                for (IconifiedText dump : mDirectoryEntries) {
                    if (dump.isSelected()) {
                        iDumpSelect++;
                    }
                }

                selectCountChanged(iDumpSelect);
                return;
            }
            // Outside multi-select, a folder tap adds one to mStepsBack before browseTo enters it.
            // A file tap goes through browseTo to openFile.
            String item = selectedItem.getText();
            File file = FileUtils.getFile(currentDirectory.getAbsolutePath(), item);
            if (file != null) {
                if (file.isDirectory()) {
                    mStepsBack += 1;
                }
                browseTo(file);
            }
        }
    }

    class ContentOnItemLongClickListener implements ListView.OnItemLongClickListener {


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // A long press starts the same multi-select action mode as the menu item.
            startActionMode(mActionModeCallback);
            return false;
        }
    }

    class OnItemCheckBoxClickedActionNotifyListener implements IconifiedTextView.IconifiedTextViewActionNotifyListener {

        @Override
        public void actionExecuted(int actionType, int position, IconifiedTextView convertView) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListViewFile.getAdapter();
            if (adapter == null) {
                return;
            }
            DebugLog.log("[Qphoto]---DownloadFolder OnItemCheckBoxClickedActionNotifyListener()");
            IconifiedText selectedItem = (IconifiedText) adapter.getItem(position);
            // Checkbox taps count only in multi-select. The rules differ from row taps: upload
            // modes allow files only, the choose-folder mode allows folders only, and every other
            // mode, including browse, toggles any entry.
            if (mState == STATE_MULTI_SELECT) {
                if (mListPathMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                    if (selectedItem.isDirectory()) {
                        selectedItem.setSelected(false);
                        Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
                    } else {
                        selectedItem.setSelected(!selectedItem.isSelected());
                    }
                } else if (mListPathMode == PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER) {
                    if (selectedItem.isDirectory()) {
                        selectedItem.setSelected(!selectedItem.isSelected());
                    } else {
                        selectedItem.setSelected(false);
                    }
                } else {
                    selectedItem.setSelected(!selectedItem.isSelected());
                }

                adapter.notifyDataSetChanged();

                int iDumpSelect = 0;
                for (IconifiedText dump : mDirectoryEntries) {
                    if (dump.isSelected()) {
                        iDumpSelect++;
                    }
                }
                selectCountChanged(iDumpSelect);

            }
        }
    }

    private void selectCountChanged(int count){
        DebugLog.log("[Qphoto]--- " + "selectCountChanged()");
        // Outside an action mode the count is not stored. Otherwise the title shows the count and
        // invalidateActionMode makes onPrepareActionMode run again.
        if(!isInActionMode()){
            return;
        }
        mSelectCount = count;
        setActionModeTittle(mSelectCount + "");
        invalidateActionMode();
    }

    class OnItemPupumMenuNotifyListener implements IconifiedTextView.PupumMenuNotifyListener {

        @Override
        public void onItemClick(int position, IconifiedTextView convertView, View v) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
            if (adapter == null) {
                return;
            }
            DebugLog.log("[Qphoto]---DownloadFolder OnItemCheckBoxClickedActionNotifyListener()");
            IconifiedText selectedItem = (IconifiedText) adapter.getItem(position);

            String item = selectedItem.getText();

            // The tapped entry is stored before the popup shows, because the menu listener opens
            // mPopupClickFile rather than looking up the position again.
            String absolutePath = currentDirectory.getAbsolutePath();
            mPopupClickFile = FileUtils.getFile(absolutePath, item);

            DebugLog.log("[Qphoto]---"+"OnItemPupumMenuNotifyListener onItemClick position: "+position);
            PopupMenu popupMenu = new PopupMenu(mActivity, v);
            popupMenu.getMenuInflater().inflate(R.menu.download_folder_popupmenu, popupMenu.getMenu());

            //hide play other app if connected to chromecast
            if (mCastManager != null && mCastManager.isConnected()){
                popupMenu.getMenu().findItem(R.id.play_with_other_app).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new OnPopupMenuItemClickListener());
            popupMenu.show();
        }
    }

    private class OnPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            DebugLog.log("[Qphoto]---"+"OnPopupMenuItemClickListener onMenuItemClick()");
            switch (item.getItemId()) {
                case R.id.play_with_other_app: {
                    // Both choices go through browseTo with a play mode set. openFile then sends
                    // the file to another app, or forces the in-app player even for raw photos.
                    mPlayMode = PLAY_WITH_OTHER_APP;
                    browseTo(mPopupClickFile);
                    return true;
                }
                case R.id.play_with_quality: {
                    mPlayMode = PLAY_WITH_NATIVE_PLAYER_FORCE;
                    browseTo(mPopupClickFile);
                    return true;
                }
            }
            return false;
        }
    }

    private class PlayListFileHandler extends WeakHandler<QphotoDownloadFolderFragment> {

        public PlayListFileHandler(QphotoDownloadFolderFragment  parent) {
            super(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs once mGetListRunnable has built photoList. It ends the host's loading state and
            // stops the swipe spinner, which stays visible until this point.
            QphotoDownloadFolderFragment  parent = getOwner();
            if (parent.mCallbacks != null) {
                parent.mCallbacks.onDataComplete();
            }
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {

        /**
         * recursiveDelete and doInBackground return these codes. success is 0 and every error is
         * positive, so "result > 0" in recursiveDelete means a failure.
         */
        private static final int success = 0;
        private static final int err_deleting_folder = 1;
        private static final int err_deleting_child_file = 2;
        private static final int err_deleting_file = 3;

        private File errorFile;
        private Activity activity = mActivity;

        // Deletes the file, or the folder with all its content, and tells the media scanner about it
        private int recursiveDelete(File file) {
            // Depth-first walk. Subfolders recurse, while plain child files are deleted directly,
            // with no broadcast of their own. The first failure stops the whole walk and stores
            // the path in errorFile. A folder is deleted only after its contents.
            if (file.isDirectory() && file.listFiles() != null) {
                for (File childFile : file.listFiles()) {
                    if (childFile.isDirectory()) {
                        int result = recursiveDelete(childFile);
                        if (result > 0) {
                            return result;
                        }
                    } else {
                        if (!childFile.delete()) {
                            errorFile = childFile;
                            return err_deleting_child_file;
                        }
                    }
                }
            }

            if (!file.delete()) {
                errorFile = file;
                // After a failed delete, isFile decides the message. An entry that is still a file
                // reports a file error, and anything else reports a folder error.
                return file.isFile() ? err_deleting_file : err_deleting_folder;
            }

            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(QCL_Uri.fromFile(file, getContext(), intent));
            activity.sendBroadcast(intent);
            return success;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(activity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Integer doInBackground(Object... params) {
            // Takes either one File (the context-menu delete) or a List of Files (the
            // multi-delete). The list is handled in order, stopping at the first non-success code,
            // so later items are left alone.
            Object files = params[0];
            if (files instanceof List) {
                for (File file : (List<File>) files) {
                    int result = recursiveDelete(file);
                    if (result != success) {
                        return result;
                    }
                }
                return success;
            }
            return recursiveDelete((File) files);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only success closes the action mode and rescans the list. Each error code shows a
            // toast with the path in errorFile.
            switch (result) {
                case success: {
                    if (multiDelFlag) {
                        multiDelFlag = false;
                        closeActionMode();
                    }
                    refreshList();
                    Toast.makeText(activity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
                }
                case err_deleting_folder: {
                    Toast.makeText(activity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                }
                case err_deleting_child_file: {
                    Toast.makeText(activity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                }
                case err_deleting_file: {
                    Toast.makeText(activity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    private Runnable mGetListRunnable = new Runnable() {

        @Override
        public void run() {
            generateLocalMediaList();
            // Runs on mGetListThread. The empty message reaches PlayListFileHandler only after
            // photoList has been filled.
            mPlayListFileHandler.sendEmptyMessage(0);
        }
    };

    private Handler mPlayListFileHandler = new PlayListFileHandler(this);

    private void generateLocalMediaList(){
        // Holds the list from this scan in a local variable, because refreshList assigns a new
        // list to the field. A rescan that starts meanwhile does not change the list this loop
        // reads.
        List<IconifiedText> mListFile = this.mListFile;
        photoList.clear();

        DebugLog.log("generateCurrentPhotoItemList -- First Time Generate");
        if(mListFile != null){
            DebugLog.log("generateCurrentPhotoItemList - List current file number " + mListFile.size());
            int len = mListFile.size();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image size and type, with no pixel
            // allocation. The same options object is reused for every photo.
            bounds.inJustDecodeBounds = true;
            for(int i = 0; i < len; i++){
                QCL_MediaEntry tmp_mediaEntry = new QCL_MediaEntry();
                IconifiedText top_pi = mListFile.get(i);
                DebugLog.log("List File Info :"+top_pi.getInfo());
                DebugLog.log("List File Path :"+top_pi.getPath());
                tmp_mediaEntry.setPath(top_pi.getPath());

                // The prefix is the folder part up to and including the last slash, set only when
                // that slash is neither the first nor the last character. Example: for
                // "/sdcard/Download/a.jpg" the slash is at index 16, so the prefix is
                // "/sdcard/Download/". For "/a.jpg" the index is 0, so no prefix is set.
                int index = top_pi.getPath().lastIndexOf("/");
                if(index > 0 && index < top_pi.getPath().length() -1 ){
                    tmp_mediaEntry.setPrefix(top_pi.getPath().substring(0, index+1));
                }
                tmp_mediaEntry.setImageUrl("file://" + top_pi.getPath());
                tmp_mediaEntry.setPlayUrl("file://" + top_pi.getPath());
                tmp_mediaEntry.setFileName(top_pi.getText());
                tmp_mediaEntry.setPictureTitle(top_pi.getText());
                tmp_mediaEntry.setFileSize(top_pi.getInfo());
                tmp_mediaEntry.setDateModified(top_pi.getTime());
                tmp_mediaEntry.setLocalFile(true);

                tmp_mediaEntry.setMime(top_pi.getMime());
                DebugLog.log("List File Filetype :"+tmp_mediaEntry.getMime());
                // Videos get width, height and duration from MediaMetadataRetriever. If that
                // fails, width and height become "--" and duration stays unset. The retriever is
                // released in finally on both paths.
                if(CommonResource.isVideo(top_pi.getPath())){
                    tmp_mediaEntry.setMediaType("video");
                    MediaMetadataRetriever source = null;
                    try {
                        source = new MediaMetadataRetriever();
                        source.setDataSource(top_pi.getPath());
                        String duration = source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String width = source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        tmp_mediaEntry.setWidth(width);
                        tmp_mediaEntry.setHeight(height);
                        tmp_mediaEntry.setDuration(duration);

                    } catch (Exception e) {
                        tmp_mediaEntry.setWidth("--");
                        tmp_mediaEntry.setHeight("--");
                    } finally {
                        if (source != null) {
                            try {
                                source.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    tmp_mediaEntry.setMediaType("photo");
                    BitmapFactory.decodeFile(tmp_mediaEntry.getPath(),bounds);
                    tmp_mediaEntry.setWidth(Integer.toString(bounds.outWidth));
                    tmp_mediaEntry.setHeight(Integer.toString(bounds.outHeight));

                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(tmp_mediaEntry.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int orientation = exif != null
                            ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                            : ExifInterface.ORIENTATION_NORMAL;
                    // Only the three EXIF rotations are mapped to degrees. Normal, flipped or
                    // transposed orientations, or a file without EXIF, leave the orientation
                    // unset.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        {
                            tmp_mediaEntry.setOrientation(Integer.toString(90));
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180:
                        {
                            tmp_mediaEntry.setOrientation(Integer.toString(180));
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270:
                        {
                            tmp_mediaEntry.setOrientation(Integer.toString(270));
                            break;
                        }
                    }


                    Log.i("Image decode format", String.format("width:%s height:%s mime:%s", bounds.outWidth, bounds.outHeight, bounds.outMimeType));
                    // The mime type found by decoding replaces the scanner's mime type. When
                    // decoding reports none, the scanner's value set above is kept.
                    String mime = bounds.outMimeType;
                    if(mime != null){
                        tmp_mediaEntry.setMime(mime);
                    }
                }
                MediaPlaybackUtils.fillLocalFileProjectionType(tmp_mediaEntry);
                DebugLog.log("List File selected :"+mListFile.get(i).isSelected());
                photoList.add(tmp_mediaEntry);

            }
        }
    }

    private int findCurrentPickedItem(File file){
        if(photoList == null){
            return 0;
        }

        // Matches by file name alone and returns the first hit. When no entry matches, it returns
        // 0, so playback starts at the first item. Example: opening "b.jpg" from ["a.jpg",
        // "b.jpg"] gives 1.
        for(int i = 0 ; i < photoList.size() ; i++){

            if(photoList.get(i).getFileName().equals(file.getName())){
                DebugLog.log("------------picked-----------item: "+i);
                return i;
            }
        }
        return 0;
    }

    private String getMineType(String fileName){
        if(mMimeTypes == null){
            return "video/*";
        }
        return mMimeTypes.getMimeType(fileName);
    }

    protected void getMimeTypes() {

        mtp = new MimeTypeParser();

        // Loads the extension-to-mime table from R.xml.mimetypes. A parse or read error becomes a
        // RuntimeException, so a bad resource stops UI setup.
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("[Qphoto]---", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("[Qphoto]---", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    private void browseTo(File dir) {
        // A folder equal to currentDirectory is not rescanned; the call only signals that loading
        // is complete. Any other folder becomes current, the old one is kept for selectInList, and
        // a scan starts.
        if (dir.isDirectory()) {
            if (dir.equals(currentDirectory)) {
                DebugLog.log("[Qphoto]---showDirectoryInput(true)");
                if (mCallbacks != null) {
                    mCallbacks.onDataComplete();
                }
            }
            else {
                mPreviousDirectory = currentDirectory;
                currentDirectory = dir;
                DebugLog.log("[Qphoto]---++++++ refreshList()");
                refreshList();
                DebugLog.log("[Qphoto]---" + "--------- refreshList()");
            }
        }
        else if (mState == STATE_BROWSE || mState == STATE_PICK_DIRECTORY) { // it is a file
            DebugLog.log("[Qphoto]---"+"++++++ openFile(aDirectory)");
            openFile(dir);
            DebugLog.log("[Qphoto]---"+"--------- openFile(aDirectory)");
        }
    }

    private void openFile(File aFile) {
        if (!aFile.exists()) {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        String chosenFile = aFile.getName();
        String chosenMine = mMimeTypes.getMimeType(chosenFile);
        if(chosenMine.equals("*/*"))
        {
            chosenMine = MimeHelper.getMimeType(chosenFile);
        }
        String chosenPath = aFile.getPath();
        DebugLog.log("[Qphoto]---"+"Local video type:"+chosenMine);
        DebugLog.log("[Qphoto]---"+"Local video path:"+chosenPath);
        int selectItem = 0;
        // Opening waits for photoList: while the list thread is still running, the tap is dropped,
        // because the playlist and index would be incomplete.
        if (mGetListThread != null && mGetListThread.isAlive()) {
            return;
        }
        selectItem = findCurrentPickedItem(aFile);
        QCL_MediaEntry entry = photoList.get(selectItem);
        DebugLog.log("[Qphoto]---"+"Local video selectedIndex:"+selectItem);
        // The default mode hands raw photos to another app by switching mPlayMode and falling
        // through to the send branch below. The forced mode plays even raw photos in-app. Playback
        // goes to the mini player when the host supports it; otherwise QphotoListPlayerActivityV2
        // starts with the whole folder as its playlist.
        if(mPlayMode == PLAY_WITH_NATIVE_PLAYER || mPlayMode == PLAY_WITH_NATIVE_PLAYER_FORCE) {
            if(MimeHelper.isRawPhoto(entry.getFileName()) && mPlayMode != PLAY_WITH_NATIVE_PLAYER_FORCE){
                mPlayMode = PLAY_WITH_OTHER_APP;
            }else{
                MediaPlayListV2 listPlayer = MediaPlayListV2.prepareList()
                        .withSource(1)
                        .setContents(photoList)
                        .atIndex(selectItem)
                        .Build(QphotoDownloadFolderFragment.this.getActivity());
                if (QphotoDownloadFolderFragment.this.getActivity() instanceof MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback)
                {
                    MediaPlayerManagerV2.getInstance().prepareToPlay(QphotoDownloadFolderFragment.this.getActivity(),
                            listPlayer, selectItem);
                }
                else
                {
                    QphotoListPlayerActivityV2.setPlayList(listPlayer, selectItem);
                    Intent i = new Intent(getActivity(), QphotoListPlayerActivityV2.class);
                    Bundle data = new Bundle();
                    i.putExtras(data);
                    i.putExtra("IsFromQphoto",true);
                    startActivity(i);
                }
                return;
            }
        }

        if(mPlayMode == PLAY_WITH_OTHER_APP) {
            MediaPlaybackUtils.doActionSendExcludeQphoto(getActivity(), chosenPath, chosenMine);
        }
    }

    private void refreshList() {

        DebugLog.log("[Qphoto]---"+"++++++" + "refreshList");

        // Only the pick-directory state asks the scanner for folders only.
        boolean directoriesOnly = false;
        if (mState == STATE_PICK_DIRECTORY)
            directoriesOnly = true;

        // The old scan and the thumbnail loader are flagged to stop before any list is cleared, so
        // they do not deliver results for the previous folder.
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }

        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }

        DebugLog.log("[Qphoto]---directoryEntries.clear(), mListDir.clear(), mListFile.clear(), mListSdCard.clear()");

        directoryEntries.clear();
        mListDir.clear();
        // mListFile gets a new list instead of being cleared, so a list thread still reading the
        // old one keeps its data.
        mListFile = new ArrayList<IconifiedText>();
        mListSdCard.clear();
        mActivity.setProgressBarIndeterminateVisibility(true);

        mEmptyText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        // The adapter is removed while the scan runs. Handlers that call getAdapter then see null
        // and return early.
        mListViewFile.setAdapter(null);

        DebugLog.log("[Qphoto]---mDirectoryScanner = new DirectoryScanner()");
        DebugLog.log("[Qphoto]---currentDirectory: "+currentDirectory);
        DebugLog.log("[Qphoto]---mSdCardPath: "+mSdCardPath);
        DebugLog.log("[Qphoto]---directoriesOnly: "+directoriesOnly);
        DebugLog.log("[Qphoto]---mWritableOnly: "+mWritableOnly);
        // The scanner gets currentHandler, so its results come back as MESSAGE_* messages on the
        // UI thread.
        mDirectoryScanner = new DirectoryScanner(currentDirectory, mActivity, currentHandler, mMimeTypes, mSdCardPath, mWritableOnly,
                directoriesOnly);
        DebugLog.log("[Qphoto]---"+"mDirectoryScanner.start()");
        mDirectoryScanner.start();
    }

    private void handleMessage(Message msg) {
        DebugLog.log("[Qphoto]--- - Received message " + msg.what);

        switch (msg.what) {
            // Directory results rebuild the list. Progress updates show the bar. An icon change
            // refreshes the whole adapter.
            case MESSAGE_SHOW_DIRECTORY_CONTENTS: {
                showDirectoryContents((DirectoryContents) msg.obj);
                break;
            }
            case MESSAGE_SET_PROGRESS:
                setProgress(msg.arg1, msg.arg2);
                break;
            case MESSAGE_ICON_CHANGED:
                notifyIconChanged((IconifiedText) msg.obj);
                break;
        }

    }

    private void notifyIconChanged(IconifiedText ict) {
        // The changed entry itself is not used; the whole adapter is told its data changed.
        Object adapter = mListViewFile.getAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void setProgress(int progress, int max) {
        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showDirectoryContents(DirectoryContents contents) {
        // A finished scan drops its reference, so a later refreshList has no old scanner to
        // cancel.
        mDirectoryScanner = null;
        if(contents.listDir != null)
        {
            DebugLog.log("[Qphoto]---"+"contents.listDir.size(): "+contents.listDir.size());
        }

        // The scanner's lists replace these fields rather than being copied in, so the next
        // refreshList clears the scanner's folder and SD card lists themselves and gives mListFile a
        // new list.
        mListSdCard = contents.listSdCard;
        mListDir = contents.listDir;
        mListFile = contents.listFile;

        mNoMedia = contents.noMedia;

        // Order in the list: SD-card entries first, then folders, then files. The folder check can
        // pass only when mOperationMode is neither the upload-from-folder code nor OPERATION_NONE.
        // Since this class keeps OPERATION_NONE, folders are not added here.
        directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());

        addAllElements(directoryEntries, mListSdCard);

        // In case we are in Picking mode, do not show the directory contents
        if (mOperationMode != QphotoDownloadFolderFragment.PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER
                && mOperationMode != QphotoDownloadFolderFragment.OPERATION_NONE) {
            addAllElements(directoryEntries, mListDir);
        }

        addAllElements(directoryEntries, mListFile);

        // Snapshot taken after all additions. mDirectoryEntries matches the adapter's item order
        // for the selection loops.
        mDirectoryEntries = directoryEntries.toArray(new IconifiedText[] {});

        itla = new IconifiedTextListAdapter(mActivity);
        itla.setListItems(directoryEntries, mListViewFile.hasTextFilter());

        itla.setIconifiedTextViewActionNotifyListener(new OnItemCheckBoxClickedActionNotifyListener());
        itla.setPupumMenuNotifyListener(new OnItemPupumMenuNotifyListener());

        mListViewFile.setAdapter(itla);

        // A rescan during multi-select keeps checkboxes on. Otherwise the row popup menus are
        // turned on, except in the upload modes.
        if( mState  == STATE_MULTI_SELECT) {
            itla.enableCheckBox(true);
            itla.enablePopupMenu(false);
        }
        else {
            itla.enableCheckBox(false);
            if(mOperationMode == PATH_UPLOAD_FROM_DOWNLOAD_FOLDER || mOperationMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER) {
                itla.enablePopupMenu(false);
            }else{
                itla.enablePopupMenu(true);
            }
        }

        mListViewFile.setTextFilterEnabled(true);

        if( mPreviousDirectory != null)
        {
            selectInList(mPreviousDirectory);
        }
        mActivity.setProgressBarIndeterminateVisibility(false);

        mProgressBar.setVisibility(View.GONE);
        // The empty text becomes visible after every scan, and the list's own empty view decides
        // when it shows. The media list thread then starts, and openFile blocks until it ends.
        mEmptyText.setVisibility(View.VISIBLE);
        mGetListThread = new Thread(mGetListRunnable);
        mGetListThread.start();
        return;
    }

    private void selectInList(File aFile) {
        try {
            // Scrolls to the entry named like the folder just left, for example back at its
            // parent. When the adapter is null, the NullPointerException is caught and logged, and
            // nothing scrolls.
            String filename = aFile.getName();

            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListViewFile.getAdapter();
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                if (((IconifiedText) adapter.getItem(i)).getText().equals(filename)) {
                    mListViewFile.setSelection(i);
                    return;
                }
            }
        }
        catch (NullPointerException e) {
            DebugLog.log("[Qphoto]---"+"NullPointerException");
            e.printStackTrace();
        }
    }

    private void addAllElements(List<IconifiedText> directoryEntries2, List<IconifiedText> mListDir2) {
        int len = mListDir2.size();
        for (int i = 0; i < len; i++){
            IconifiedText ict = mListDir2.get(i);
            // On devices where QCL_BoxServerUtil.isTASDevice is true, entries whose mime starts
            // with "video" are left out. The source list keeps them, so photoList can be longer
            // than the displayed list.
            if(QCL_BoxServerUtil.isTASDevice()) {
                if (ict.getMime().startsWith("video"))
                    continue;
            }
            directoryEntries2.add(ict);
        }
    }

    private void getLocalFolderPath() {
        DebugLog.log("[Qphoto]---getLocalFolderPath");
        DebugLog.log("[Qphoto]---mListPathMode: "+mListPathMode);
        // Both download-folder modes use the app's download folder. The specific-folder mode reads
        // the host intent's "FOLDER" extra and falls back to Environment.getRootDirectory when it
        // is null or empty. The root mode and any other mode always use
        // Environment.getRootDirectory.
        switch (mListPathMode) {
            case PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
            case PATH_BROWSE_DOWNLOAD_FOLDER: {
                mSdCardPath = Utils.getDownloadFolder(getContext());
                break;
            }
            case PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER: {
                Bundle bundle = mActivity.getIntent().getExtras();
                mSdCardPath = bundle.getString("FOLDER");
                if (mSdCardPath == null || mSdCardPath.equals("")) {
                    mSdCardPath = Environment.getRootDirectory().getAbsolutePath();
                }
                mSdCardRootPath = mSdCardPath;
                break;
            }
            case PATH_ROOT_FOLDER: {
                mSdCardPath = Environment.getRootDirectory().getAbsolutePath();
                break;
            }
            default: {
                mSdCardPath = Environment.getRootDirectory().getAbsolutePath();
                break;
            }
        }
        DebugLog.log("[Qphoto]---mSdCardPath: "+mSdCardPath);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only AdapterContextMenuInfo carries the row position. Any other info type is logged, and
        // no menu items are added.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListViewFile.getAdapter();

        if (adapter == null) {
            return;
        }

        IconifiedText text = (IconifiedText) adapter.getItem(info.position);

        menu.setHeaderTitle(text.getText());
        menu.setHeaderIcon(text.getIcon());

        File file = FileUtils.getFile(currentDirectory, text.getText());

        // Send, and Open in pick-file state, are offered only for files. Rename and Delete are
        // offered for every entry.
        if (!file.isDirectory()) {
            if (mState == STATE_PICK_FILE) {
                menu.add(0, MENU_OPEN, 0, R.string.menu_open);
            }
            menu.add(0, MENU_SEND, 0, R.string.menu_send);
        }

        menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListViewFile.getAdapter();

        if (adapter == null) {
            return false;
        }

        IconifiedText text = (IconifiedText) adapter.getItem(info.position);

        // Context text and file are stored before the dialog opens, because the rename and delete
        // dialog buttons read these fields. MENU_SEND has no case here and returns false.
        mContextText = text.getText();
        mContextFile = FileUtils.getFile(currentDirectory, text.getText());

        switch (item.getItemId()) {
            case MENU_RENAME: {
                showDialog(DIALOG_RENAME);
                return true;
            }
            case MENU_DELETE: {
                showDialog(DIALOG_DELETE);
                return true;
            }
            case MENU_OPEN: {
                openFile(mContextFile);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh always returns to the base folder and rescans it, whatever folder is
        // shown. The spinner stops in PlayListFileHandler.
        refreshContents(PATH_UPLOAD_FROM_DOWNLOAD_FOLDER);
    }

    @Override
    protected void deInitUI() {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder;
    }
}
