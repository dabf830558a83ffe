/*
 * Lists the device's storage roots and hands off a tapped entry to FileManagerActivity, carrying
 * the server, album, target path and MODE extras. The intent's action and MODE extra set mState,
 * which then decides what tapping an entry does, whether checkboxes and the multi-select panel
 * appear, and what a pick returns. Folder listings come from a DirectoryScanner thread that posts
 * a DirectoryContents back through currentHandler; showDirectoryContents merges it into
 * directoryEntries and the mDirectoryEntries snapshot. Select-all, upload, multi-delete and multi
 * copy/move read selection flags from that snapshot. Selected files are queued on UploadService
 * off the main thread, and deletes run in an AsyncTask.
 */
package org.talraren.filemanager;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivity;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.service.UploadService;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.talraren.distribution.DistributionLibraryListActivity;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class SdCardManagerActivity extends DistributionLibraryListActivity {
    /**
     * Log tag; getMimeTypes writes to it when the MIME table fails to load.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "SdCardManagerActivity";

    /**
     * Message codes for currentHandler, dispatched by handleMessage;
     * MESSAGE_SHOW_DIRECTORY_CONTENTS carries the DirectoryContents of a finished scan, such as
     * one from the DirectoryScanner started in refreshList.
     */
    public static final int MESSAGE_ICON_CHANGED = 502;

    /**
     * Its obj must be a DirectoryContents, since handleMessage casts it without checking.
     */
    public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;

    /**
     * arg1 is the current progress value and arg2 the total, as read by setProgress.
     */
    public static final int MESSAGE_SET_PROGRESS = 501;

    private static final String NOMEDIA_FILE = ".nomedia";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
    private static final String BUNDLE_CONTEXT_FILE = "context_file";
    private static final String BUNDLE_CONTEXT_TEXT = "context_text";
    private static final String BUNDLE_SHOW_DIRECTORY_INPUT = "show_directory_input";
    private static final String BUNDLE_STEPS_BACK = "steps_back";

    /**
     * Menu item ids; the values 4 to 16 stay apart from MENU_DISTRIBUTION_START (101), which marks
     * where the distribution menu ids begin.
     */
    private static final int MENU_SETTINGS = 15;
    private static final int MENU_PREFERENCES = 4;
    private static final int MENU_NEW_FOLDER = 5;
    private static final int MENU_DELETE = 6;
    private static final int MENU_RENAME = 7;
    private static final int MENU_SEND = 8;
    private static final int MENU_OPEN = 9;
    private static final int MENU_MOVE = 10;
    private static final int MENU_COPY = 11;
    private static final int MENU_MORE = 12;
    private static final int MENU_INCLUDE_IN_MEDIA_SCAN = 13;
    private static final int MENU_EXCLUDE_FROM_MEDIA_SCAN = 14;

    private static final int MENU_MULTI_SELECT = 16;

    /**
     * Dialog ids; they stay below DIALOG_DISTRIBUTION_START (100).
     */
    private static final int DIALOG_NEW_FOLDER = 1;
    private static final int DIALOG_DELETE = 2;
    private static final int DIALOG_RENAME = 3;

    private static final int DIALOG_MULTI_DELETE = 4;

    /** Copy/move request code */
    protected static final int REQUEST_CODE_MOVE = 1;
    /**
     * Request codes that onActivityResult switches on to tell which started activity has returned.
     */
    protected static final int REQUEST_CODE_COPY = 2;

    /**
     * Handled in onActivityResult by refreshing the listing when the result is RESULT_OK with
     * data.
     */
    private static final int REQUEST_CODE_MULTI_SELECT = 3;

    /**
     * onActivityResult takes no action for this code.
     */
    private static final int REQUEST_CODE_MULTI_UPLOAD = 4;

    /** The separator character used to separate files from their extension */
    private static final Character FILE_EXTENSION_SEPARATOR = '.';
    /**
     * Server read from the "server" extra in onCreate and passed on under the same key to
     * UploadService, FileManagerActivity and the view and send intents built here.
     */
    private QCL_Server SelServer = null;

    /**
     * Created in onCreate; forwards each message to handleMessage on the thread that created it,
     * so results a DirectoryScanner thread posts here reach the views on the UI thread.
     */
    private Handler currentHandler;

    /**
     * Screen modes held in mState. onCreate picks one from the intent action, MODE 5 switches
     * multi-select to directory picking, and mUploadEvent switches back to browsing. browseTo,
     * showDirectoryContents, refreshList and pickFileOrDirectory all branch on it.
     */
    private static final int STATE_BROWSE = 1;
    private static final int STATE_PICK_FILE = 2;
    private static final int STATE_PICK_DIRECTORY = 3;
    private static final int STATE_MULTI_SELECT = 4;
    private int mState;

    /** Buffersize for data copying */
    private static final int COPY_BUFFER_SIZE = 0x8000; // 32K

    private MenuItem mIncludeMediaScanMenuItem;
    private MenuItem mExcludeMediaScanMenuItem;

    /**
     * Loaded once in onCreate from R.xml.mimetypes; used to type files in openFile and sendFile
     * and passed to each DirectoryScanner.
     */
    private MimeTypes mMimeTypes;
    /**
     * Combined list behind the adapter, in the order SD card entries, folders, files. The show
     * methods append to it without clearing it, so refreshList clears it before each new scan.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
    /**
     * These three lists are replaced by the ones a DirectoryContents carries, so the clear calls
     * in refreshList empty the lists from the last shown contents.
     */
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();

    /**
     * Hidden in onCreate, but its background still switches between btn_edit and btn_edit_o to
     * show whether checkboxes are on.
     */
    private Button multiSelect_FileManager;

    /**
     * Counts folder steps: onListItemClick adds one for each folder, upLevel removes one but never
     * goes below 0, and jumpTo resets it. It is saved and restored across recreation.
     */
    private int mStepsBack;
    /**
     * Starts as an empty path, so the first browseTo to any real folder counts as a move. Also the
     * base for the file paths built from the names of selected entries.
     */
    private File currentDirectory = new File("");
    /**
     * Empty by default. onCreate creates this folder only when the path is non-empty,
     * setDirectoryButtons shows an SD icon for the crumb that equals it, and getFolderAvaliable
     * reports its size.
     */
    private String mSdCardPath = "";

    /**
     * Folder left by the last browseTo; showDirectoryContents selects the entry with its name, so
     * going up lands on the folder just left.
     */
    private File mPreviousDirectory;

    /**
     * Source file for a single copy or move in onActivityResult. It starts as an empty path, so
     * onSaveInstanceState always has a path to store.
     */
    private File mContextFile = new File("");
    private Drawable mContextIcon;
    private String mContextText;
    /**
     * Its cancel flag is set and the reference dropped in refreshList and onDestroy.
     */
    private ThumbnailLoader mThumbnailLoader;
    /**
     * Scan in progress, if any. A new refreshList sets the old scan's cancel flag first, and the
     * show methods null this once results arrive.
     */
    private DirectoryScanner mDirectoryScanner;
    /**
     * Array snapshot of directoryEntries that holds the same IconifiedText objects. Select-all,
     * upload, checkSelection, deleteMultiFile and multi copy/move read the selection flags from
     * it. It is null until the first listing is shown.
     */
    private IconifiedText[] mDirectoryEntries;
    /**
     * True only when a PICK_DIRECTORY intent asks for it; passed on to DirectoryScanner.
     */
    private boolean mWritableOnly;
    private boolean mNoMedia;

    private TextView mEmptyText;
    private ProgressBar mProgressBar;

    // New items for pick mode
    private LinearLayout mDirectoryInput;
    /**
     * Breadcrumb row; setDirectoryButtons rebuilds it and showDirectoryInput swaps it with the
     * typed-path field.
     */
    private LinearLayout mDirectoryButtons;
    private EditText mEditFilename;
    private EditText mEditDirectory;
    private Button mButtonPick;
    private ImageButton mButtonDirectoryPick;
    // Selector panel
    private RelativeLayout mActionMultiselect;
    /**
     * Normal action bar; hidden in multi-select mode.
     */
    private LinearLayout mActionNormal;
    private Button multiAll;

    private Button mButtonMove;
    private Button mButtonCopy;
    private Button mButtonDelete;

    /**
     * Created lazily by showLoadingDialog and reused for every later show and dismiss.
     */
    private ProgressDialog loadingProgressDialog = null;

    public TextView headerTitle;
    private Animation animation;
    private ArrayList<FileItem> list;
    /**
     * When true, a successful delete returns RESULT_OK and finishes the screen instead of
     * refreshing the listing; onPostExecute clears it.
     */
    private boolean multiDelFlag = false;
    /**
     * May be null when the service is not running yet; openFile fetches it again from
     * CommonResource before use.
     */
    private UploadService mUploadService = null;

    /**
     * Set from the intent extras and written onto each FileItem queued for upload. path is also
     * the key for the user policy lookup in PathInfoWrapper, and all three are passed on to
     * FileManagerActivity.
     */
    private String albumId = "";
    private String albumName = "";
    private String path = "";
    // begin Distribution
    private static final int MENU_DISTRIBUTION_START = 101;
    /**
     * Passed with MENU_DISTRIBUTION_START to mDistribution.setFirst in onCreate, which gives the
     * distribution menu and dialogs their first ids.
     */
    private static final int DIALOG_DISTRIBUTION_START = 100;
    // end Distribution
    private File mHaveShownErrorMessageForFile = null;
    public static final int PATH_QFILE_DOWNLOAD_FOLDER = 1;
    public static final int PATH_QFILE_SYNC_FOLDER = 2;
    public static final int PATH_ROOT_FOLDER = 3;
    public static final int PATH_SPECIFIC_LOCAL_FOLDER = 4;

    /**
     * Static, so all instances share it. It is non-null while a batch of uploads is being queued:
     * mUploadEvent ignores taps while it is set, and the finish handler clears it.
     */
    private static Thread multiUploadInitialThread = null;

    /**
     * Created with the activity, so it runs on the main thread, where the dialog and button can be
     * updated. It gets one message per queued batch, sent on success or on error.
     */
    private Handler mMultiUploadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Cleared first so that a later tap can start a new batch even if a step below
                // throws.
                multiUploadInitialThread = null;
                showLoadingDialog(false);
                mActionMultiselect.findViewById(R.id.button_upload).setEnabled(true);
                // Counts everything in the service list, including items queued earlier. When the
                // list is empty the screen stays open; otherwise the service starts, background
                // task page 2 opens above a cleared stack, and this screen finishes.
                if (mUploadService.getUploadList().size() > 0) {
                    Intent intentUploadService = new Intent();
                    intentUploadService.putExtra("server", SelServer);
                    intentUploadService.setClass(SdCardManagerActivity.this, UploadService.class);
                    SdCardManagerActivity.this.startService(intentUploadService);
                    Intent intent = new Intent(SdCardManagerActivity.this, QphotoBackgroundTaskActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bg_task_page_type", 2);
                    startActivity(intent);
                    SdCardManagerActivity.this.finish();

                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Upload button listener, attached only in MODE 4. A second tap while a batch is being queued
     * does nothing, because multiUploadInitialThread is still set.
     */
    private View.OnClickListener mUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /** check selection */
            if (checkSelection() && multiUploadInitialThread == null) {
                // Disabled until the finish handler runs, which blocks double submission.
                mActionMultiselect.findViewById(R.id.button_upload).setEnabled(false);

                // Leaves multi-select mode, so code that branches on mState, such as browseTo and
                // showDirectoryContents, now treats the screen as plain browsing.
                mState = STATE_BROWSE;

                showLoadingDialog(true);

                // Runs off the main thread and reads mDirectoryEntries and currentDirectory as
                // they stand when it runs.
                multiUploadInitialThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<String> uploads = new ArrayList<String>();
                            int checkedNum = 0;
                            for (IconifiedText it : mDirectoryEntries) {
                                if (it.isSelected()) {
                                    // Builds each path from the folder and the entry's name; for
                                    // example, folder /sdcard/DCIM and entry a.jpg give
                                    // /sdcard/DCIM/a.jpg.
                                    uploads.add(currentDirectory + "/" + it.getText());
                                    checkedNum++;
                                }
                            }

                            if (uploads.size() != 0) {
                                for (int i = 0; i < uploads.size(); i++) {
                                    File f = new File(uploads.get(i));
                                    // Folders are skipped, so only plain files are queued.
                                    if (!f.isDirectory()) {
                                        FileItem fileItem = FileItem.valueOf(f);
                                        // Checked before each add: while the service's list is
                                        // empty, the stored upload-list preferences are cleared,
                                        // so old entries don't mix with the new batch.
                                        if(mUploadService.getUploadList().size() == 0)
                                        {
                                            getSharedPreferences("PreferencesUploadList", MODE_PRIVATE).edit().clear().commit();
                                        }

                                        fileItem.setAlbumId(albumId);
                                        fileItem.setAlbumName(albumName);
                                        fileItem.setTargetPath(path);

                                        // Looked up from the same target path for each file, so
                                        // every item in a batch gets the same policy.
                                        String selectPolicy = PathInfoWrapper.getUserPolicyByPath(path);
                                        fileItem.setUserPolicy(selectPolicy);
                                        mUploadService.addUploadItem(SelServer, fileItem, CommonResource.getCurrentFolderPath(), true);
                                    }
                                }

                                // Without an error, the finish message is sent only when at least
                                // one entry was selected.
                                mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                            // Sends the finish message on failure too, so the dialog is dismissed,
                            // the button is enabled again and the static thread reference is
                            // cleared.
                            mMultiUploadInitializeFinishHandler.sendEmptyMessage(0);
                        }
                    }
                });
                multiUploadInitialThread.start();
            }

        }
    };

    /**
     * Starts UploadService with the selected server and then finishes this screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.setClass(SdCardManagerActivity.this, UploadService.class);
            intent.putExtra("server", SelServer);
            startService(intent);
            Intent intent2 = new Intent(SdCardManagerActivity.this, QphotoBackgroundTaskActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.putExtra("bg_task_page_type", 2);
            finish();
        }
    };

    /**
     * Builds the screen, sets the mode from the intent, restores saved fields, then lists the
     * storage roots straight away without a scanner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the service is not running, CommonResource is asked to start it; mUploadService stays
        // null here and openFile fetches it again later.
        mUploadService = CommonResource.getUploadService();

        if (mUploadService == null) {
            CommonResource.startUploadService(this);
        }

        // begin Distribution
        mDistribution.setFirst(MENU_DISTRIBUTION_START, DIALOG_DISTRIBUTION_START);
        // end Distribution

        currentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Hands the message to the activity's own handleMessage.
                SdCardManagerActivity.this.handleMessage(msg);
            }
        };

        // Must run before setContentView; Android rejects window feature requests once content has
        // been set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.filelist);

        headerTitle = (TextView)findViewById(R.id.headerTitle);
        mActionNormal = (LinearLayout)findViewById(R.id.action_normal);
        final Button goBackButton_fileList = (Button)findViewById(R.id.backButton_fileList);
        goBackButton_fileList.setVisibility(View.VISIBLE);
        goBackButton_fileList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Passes a null event; onKeyDown finishes on BACK without reading the event,
                    // and the catch finishes the screen anyway if a NullPointerException comes up.
                    onKeyDown(KeyEvent.KEYCODE_BACK, null);
                } catch (NullPointerException e) {
                    SdCardManagerActivity.this.finish();
                }
            }
        });

        multiSelect_FileManager = (Button)findViewById(R.id.multiselectbutton_filelist);
        // Made invisible rather than gone, so it still takes its place in the header;
        // showDirectoryContents keeps changing its background.
        multiSelect_FileManager.setVisibility(View.INVISIBLE);

        RelativeLayout mSizeLayout = (RelativeLayout)findViewById(R.id.SizeLayout);
         mSizeLayout.setVisibility(View.GONE);

        mEmptyText = (TextView)findViewById(R.id.empty_text);
        mProgressBar = (ProgressBar)findViewById(R.id.scan_progress);

        getListView().setOnCreateContextMenuListener(this);
        // The empty view shows only when the adapter has no items; the show methods make
        // mEmptyText visible inside it.
        getListView().setEmptyView(findViewById(R.id.empty));
       
        // Text filtering is on, and the adapters are told through hasTextFilter whether a filter
        // is active.
        getListView().setTextFilterEnabled(true);
        getListView().requestFocus();
        getListView().requestFocusFromTouch();

        mDirectoryButtons = (LinearLayout)findViewById(R.id.directory_buttons);
        mActionMultiselect = (RelativeLayout)findViewById(R.id.action_multiselect);

        mEditFilename = (EditText)findViewById(R.id.filename);
        // Button receiving a file/directory name
        mButtonPick = (Button)findViewById(R.id.button_pick);
        mButtonPick.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                pickFileOrDirectory();
            }
        });
        // Null means the typed-path input has not been set up; showDirectoryInput(true) sets it up
        // on first use.
        mDirectoryInput = null;

        // The MIME table must be loaded before any scan or openFile call. A parse failure throws
        // RuntimeException and ends onCreate.
        getMimeTypes();

        // default state
        mState = STATE_BROWSE;

        Intent intent = getIntent();
        final String action = intent.getAction();

        if (intent != null) {
            // Each of these may be null when the launcher did not supply it.
            SelServer = intent.getParcelableExtra("server");
            albumId = intent.getStringExtra("albumid");
            albumName = intent.getStringExtra("albumname");
            path = intent.getStringExtra("path");
        }

        new File("/");

        // With the default empty mSdCardPath this step is skipped; otherwise the folder is created
        // if missing.
        if (!TextUtils.isEmpty(mSdCardPath)) {
            File browseto = new File(mSdCardPath);
            if (!browseto.exists()) {
                browseto.mkdirs();
            }
        }

        // default state
        mState = STATE_BROWSE;

        // Stays false unless a PICK_DIRECTORY intent sets it.
        mWritableOnly = false;
        if (action != null) {
            // PICK_FILE keeps the filename field and pick button. PICK_DIRECTORY hides the field
            // and stretches the button across the row.
            if (action.equals("org.talraren.action.PICK_FILE")) {
                mState = STATE_PICK_FILE;
            } else if (action.equals("org.talraren.action.PICK_DIRECTORY")) {
                mState = STATE_PICK_DIRECTORY;
                mWritableOnly = intent.getBooleanExtra("org.talraren.extra.WRITEABLE_ONLY",
                        false);

                mEditFilename.setVisibility(View.GONE);
                mButtonPick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            } else if (action.equals("org.talraren.action.MULTI_SELECT")) {
                // Multi-select hides the breadcrumbs, the normal bar and the back button, and
                // shows the select-all button.
                mState = STATE_MULTI_SELECT;
                mDirectoryButtons.setVisibility(View.GONE);
                mActionNormal.setVisibility(View.GONE);
                final Button goBackButton_fileList2 = (Button)findViewById(R.id.backButton_fileList);
                goBackButton_fileList2.setVisibility(View.INVISIBLE);
                ((Button)findViewById(R.id.btnAllButton)).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.btnAllButton)).setOnClickListener(new View.OnClickListener() {
                    // Select-all toggle. If the selected count equals the number of non-folder
                    // entries, everything is cleared; otherwise every file is selected and every
                    // folder deselected. Example: 5 entries with 2 folders and all 3 files
                    // selected gives 3 == 5 - 2, so all are cleared; with only 1 file selected,
                    // all 3 files become selected.
                    @Override
                    public void onClick(View v) {
                        if (mDirectoryEntries != null) {
                            int selectedCount = 0;
                            int folderCount = 0;
                            for (IconifiedText it : mDirectoryEntries) {
                                if (it.isSelected()) {
                                    selectedCount++;
                                }
                                if (it.isDirectory()) {
                                    folderCount++;
                                }
                            }
                            if (selectedCount == mDirectoryEntries.length - folderCount) {
                                for (IconifiedText it : mDirectoryEntries) {
                                    it.setSelected(false);
                                }

                            } else {
                                for (IconifiedText it : mDirectoryEntries) {
                                    if (!it.isDirectory()) {
                                        it.setSelected(true);
                                    } else {
                                        it.setSelected(false);
                                    }
                                }
                            }
                            // Counts again after the toggle so that the counter label shows the
                            // new total.
                            selectedCount = 0;
                            for (IconifiedText it : mDirectoryEntries) {
                                if (it.isSelected()) {
                                    selectedCount++;
                                }
                            }
                            ((TextView)findViewById(R.id.selectCount)).setText(selectedCount + "");
                            // Redraws the rows so the checkboxes match the new flags.
                            IconifiedTextListAdapter la = (IconifiedTextListAdapter)getListAdapter();
                            if (la != null) {
                                la.notifyDataSetChanged();
                            }
                        }
                    }
                });

                Bundle data = getIntent().getExtras();
                // MODE 4 is upload mode: delete is hidden and the upload button is shown and wired
                // to mUploadEvent. MODE 5 turns the screen into directory picking, so the check
                // below hides the whole panel. getInt returns 0 when MODE is missing, which falls
                // into the last branch.
                if (data != null && data.getInt("MODE") == 4) {
                    mActionMultiselect.findViewById(R.id.button_delete).setVisibility(View.GONE);

                    mActionMultiselect.findViewById(R.id.button_upload).setVisibility(View.VISIBLE);
                    mActionMultiselect.findViewById(R.id.button_upload).setOnClickListener(mUploadEvent);
                } else if (data != null && data.getInt("MODE") == 5) {
                    mState = STATE_PICK_DIRECTORY;
                    mActionMultiselect.findViewById(R.id.button_upload).setOnClickListener(null);
                    mActionMultiselect.findViewById(R.id.button_delete).setVisibility(View.GONE);
                    mActionMultiselect.findViewById(R.id.button_upload).setVisibility(View.GONE);
                } else {
                    mActionMultiselect.findViewById(R.id.button_upload).setOnClickListener(null);
                    mActionMultiselect.findViewById(R.id.button_delete).setVisibility(View.GONE);
                    mActionMultiselect.findViewById(R.id.button_upload).setVisibility(View.GONE);
                }

            }
        }

        // In browse mode, the filename field and the "select" button have no use.
        if (mState == STATE_BROWSE) {
            // Hidden because browsing gives no filename to enter.
            mEditFilename.setVisibility(View.GONE);
            mButtonPick.setVisibility(View.GONE);
        }

        // panel
        if (mState != STATE_MULTI_SELECT) {
            // Outside multi-select, the panel is hidden with the push-up-out animation and the
            // counter is hidden too; in multi-select the panel slides in and the counter starts at
            // "0".
            animation = AnimationUtils.loadAnimation(SdCardManagerActivity.this, R.anim.push_up_out);
            mActionMultiselect.setAnimation(animation);
            mActionMultiselect.setVisibility(View.GONE);

            ((TextView)findViewById(R.id.selectCount)).setVisibility(View.GONE);

        } else {
            ((TextView)findViewById(R.id.selectCount)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.selectCount)).setText("0");
            animation = AnimationUtils.loadAnimation(SdCardManagerActivity.this, R.anim.push_up_in);
            mActionMultiselect.setAnimation(animation);
            mActionMultiselect.setVisibility(View.VISIBLE);
        }

        // FileUtils.getFile may return null for the intent data. When the data names a file rather
        // than a folder, its name prefills the filename field.
        File file = FileUtils.getFile(intent.getData());
        if (file != null) {
            File parentFile = FileUtils.getPathWithoutFilename(file);
            if (parentFile.isDirectory()) {
            }
            if (!file.isDirectory()) {
                mEditFilename.setText(file.getName());
            }
        }

        // Optional title and pick-button label supplied by the caller.
        String title = intent.getStringExtra("org.talraren.extra.TITLE");
        if (title != null) {
            setTitle(title);
        }
        String buttontext = intent.getStringExtra("org.talraren.extra.BUTTON_TEXT");
        if (buttontext != null) {
            mButtonPick.setText(buttontext);
        }

        // Restore state
        mStepsBack = 0;

        // Restores the context file, its text, the typed-path visibility and the step count.
        // showDirectoryInput also rebuilds the breadcrumb row from currentDirectory.
        if (savedInstanceState != null) {
            new File(savedInstanceState.getString(BUNDLE_CURRENT_DIRECTORY));
            mContextFile = new File(savedInstanceState.getString(BUNDLE_CONTEXT_FILE));
            mContextText = savedInstanceState.getString(BUNDLE_CONTEXT_TEXT);
            boolean showInput = savedInstanceState.getBoolean(BUNDLE_SHOW_DIRECTORY_INPUT);
            showDirectoryInput(showInput);

            mStepsBack = savedInstanceState.getInt(BUNDLE_STEPS_BACK);
        }

        // The header shows the multi-select title in that mode and the SD card title otherwise;
        // browseTo later replaces it with the folder path outside multi-select.
        if(mState == STATE_MULTI_SELECT)
        {
            setHeaderTitle(getResources().getString(com.zendavel.media.R.string.menu_multi_select));

        }else{
            setHeaderTitle(getResources().getString(com.zendavel.media.R.string.str_sd_card));
            
        }
        
        // Root listing: each path from QCL_StorageHelper that exists becomes a folder entry, and
        // missing paths are skipped, so there may be fewer rows than paths. When getPaths returns
        // null the list gets no adapter.
        Drawable folderIcon = getResources().getDrawable(R.drawable.ico_folder);
        // getPaths is read only after determineStorageOptions has run on this context.
        QCL_StorageHelper.determineStorageOptions(this);
        if(QCL_StorageHelper.getPaths() != null){
            List<IconifiedText> listDir = new ArrayList<IconifiedText>();
            List<IconifiedText> listFile = new ArrayList<IconifiedText>();
            List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
            for(String path : QCL_StorageHelper.getPaths()){
                File currentFile = new File(path);
                if(currentFile.exists()){
                    // The last argument is the absolute path that onListItemClick reads back
                    // through getAbsolutePath to open the right folder.
                    listDir.add(new IconifiedText(currentFile.getName(),"", folderIcon, new Date(
                            currentFile.lastModified()), currentFile.isDirectory(), currentFile
                            .getAbsolutePath()));
                    DebugLog.log("currentFile.getName(): "+ currentFile.getName());
                    DebugLog.log("currentFile.isDirectory(): "+ currentFile.isDirectory());
                    DebugLog.log("currentFile.lastModified(): "+ currentFile.lastModified());
                }
                
            }
            DebugLog.log("listDir.size(): "+ listDir.size());
            DirectoryContents contents = new DirectoryContents();
            contents.listDir = listDir;
            contents.listFile = listFile;
            contents.listSdCard = listSdCard;
            // Root entries are built here on the main thread; the file and SD card lists stay
            // empty and noMedia is false.
            contents.noMedia = false;
            
            showSdCardDirectoryContents(contents);
        }
    }

    /**
     * Ignores a null title and calls before the header view is bound.
     */
    private void setHeaderTitle(String title) {
        if (headerTitle != null && title != null) {
            headerTitle.setText(title);
        }
    }

    /**
     * Writes the size QCL_FileSizeConvert reports for mSdCardPath into avaliableText, showing
     * "0KB" when it is 0; any exception is logged and the label keeps its old text.
     */
    private void getFolderAvaliable() {

        File f = new File(mSdCardPath);
        try {
            long size = QCL_FileSizeConvert.getFileListSize(f);
            if (size != 0) {
                ((TextView)findViewById(R.id.avaliableText)).setText(QCL_FileSizeConvert.convertToStringRepresentation(size));
            } else {
                ((TextView)findViewById(R.id.avaliableText)).setText("0KB");
            }

        } catch (Exception e) {
            DebugLog.log(e);

        }

    }

    /**
     * Sets the cancel flags of the scanner and thumbnail loader and drops both references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }

        mDirectoryScanner = null;

        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }
    }

    /**
     * Unknown message codes are ignored.
     */
    private void handleMessage(Message message) {
        switch (message.what) {
            case MESSAGE_SHOW_DIRECTORY_CONTENTS:
                showDirectoryContents((DirectoryContents)message.obj);
                break;
            case MESSAGE_SET_PROGRESS:
                setProgress(message.arg1, message.arg2);
                break;
            case MESSAGE_ICON_CHANGED:
                notifyIconChanged((IconifiedText)message.obj);
                break;
        }
    }

    /**
     * Ignores its argument and redraws the whole list, since the changed icon lives on the entry
     * the adapter already holds.
     */
    private void notifyIconChanged(IconifiedText it) {
        if (getListAdapter() != null) {
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Max is set before progress because a ProgressBar clamps progress to the current max; for
     * arg1 30 and arg2 120 the bar shows a quarter.
     */
    private void setProgress(int message, int total) {
        mProgressBar.setMax(total);
        mProgressBar.setProgress(message);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Same merge as showDirectoryContents, used for the root listing: no checkboxes, no selection
     * of the previous folder and no breadcrumb refresh. directoryEntries is still empty when
     * onCreate calls it.
     */
    private void showSdCardDirectoryContents(DirectoryContents contents) {

        mDirectoryScanner = null;

        if(contents.listDir != null){
            DebugLog.log("contents.listDir.size(): " + contents.listDir.size());
        }

        mListSdCard = contents.listSdCard;
        mListDir = contents.listDir;
        mListFile = contents.listFile;
        mNoMedia = contents.noMedia;

        // Reserves room for all three lists at once before appending them in order.
        directoryEntries.ensureCapacity(mListSdCard.size() +
                mListDir.size() + mListFile.size());

        addAllElements(directoryEntries, mListSdCard);
        addAllElements(directoryEntries, mListDir);
        addAllElements(directoryEntries, mListFile);

        // toArray copies references, not entries, so a selection flag set on an entry can be read
        // through either the list or this array.
        mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);
        // Set the new list adapter
        IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

        itla.setListItems(directoryEntries, getListView().hasTextFilter());
        setListAdapter(itla);
        
        // Root entries never show checkboxes, whatever mState is.
        itla.enableCheckBox(false);

        multiSelect_FileManager.setBackgroundResource(R.drawable.btn_edit);

        getListView().setTextFilterEnabled(true);

        // Notify the user
        setProgressBarIndeterminateVisibility(false);

        // The progress bar is hidden and the empty text allowed back now that results are in.
        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Called from handleMessage once a scan finishes. It relies on refreshList having cleared
     * directoryEntries first; otherwise entries would be listed twice.
     */
    private void showDirectoryContents(DirectoryContents contents) {

        // The scan is done, so there is nothing for the next refreshList to cancel.
        mDirectoryScanner = null;

        if(contents.listDir != null){
            DebugLog.log("contents.listDir.size(): " + contents.listDir.size());
        }

        mListSdCard = contents.listSdCard;
        mListDir = contents.listDir;
        mListFile = contents.listFile;
        mNoMedia = contents.noMedia;

        directoryEntries.ensureCapacity(mListSdCard.size() +
                mListDir.size() + mListFile.size());

        addAllElements(directoryEntries, mListSdCard);
        addAllElements(directoryEntries, mListDir);
        addAllElements(directoryEntries, mListFile);

        mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);
        // Set the new list adapter
        IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);

        itla.setListItems(directoryEntries, getListView().hasTextFilter());
        setListAdapter(itla);
        // Checkboxes and the edit button's look follow mState at the moment the results arrive.
        if (mState == STATE_MULTI_SELECT) {
            itla.enableCheckBox(true);
            multiSelect_FileManager.setBackgroundResource(R.drawable.btn_edit_o);
        } else {
            itla.enableCheckBox(false);
            multiSelect_FileManager.setBackgroundResource(R.drawable.btn_edit);
        }

        getListView().setTextFilterEnabled(true);

        // On the first listing mPreviousDirectory is null; selectInList catches the resulting
        // NullPointerException and logs it.
        selectInList(mPreviousDirectory);

        // Updates whichever of the breadcrumbs or the typed path is visible for the new folder.
        refreshDirectoryPanel();

        // Notify the user
        setProgressBarIndeterminateVisibility(false);

        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the typed-path views the first time they are needed; the button beside the field goes
     * to the typed path.
     */
    private void onCreateDirectoryInput() {
        mDirectoryInput = (LinearLayout)findViewById(R.id.directory_input);
        mEditDirectory = (EditText)findViewById(R.id.directory_text);

        mButtonDirectoryPick = (ImageButton)findViewById(R.id.button_directory_pick);
        mButtonDirectoryPick.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                goToDirectoryInEditText();
            }
        });
    }

    /**
     * Entering the current folder just closes the input. A path that does not exist is remembered
     * in mHaveShownErrorMessageForFile and passed to browseTo, which ends in openFile and its
     * missing-file toast in browse mode. Entering that same path again clears the memory and
     * closes the input instead of showing the error a second time.
     */
    private void goToDirectoryInEditText() {
        File browseto = new File(mEditDirectory.getText().toString());
        if (browseto.equals(currentDirectory)) {
            showDirectoryInput(false);
        } else if (mHaveShownErrorMessageForFile != null && mHaveShownErrorMessageForFile.equals(browseto)) {
            mHaveShownErrorMessageForFile = null;
            showDirectoryInput(false);
        } else {
            if (!browseto.exists()) {
                mHaveShownErrorMessageForFile = browseto;
            }
            browseTo(browseto);
        }
    }

    /**
     * Shows the typed-path field or the breadcrumbs, never both. With show false and no input yet,
     * it only refreshes the panel.
     */
    private void showDirectoryInput(boolean show) {
        if (show && (mDirectoryInput == null)) {
            onCreateDirectoryInput();
        }
        if (mDirectoryInput != null) {
            mDirectoryInput.setVisibility(show ? View.VISIBLE : View.GONE);
            mDirectoryButtons.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        refreshDirectoryPanel();
    }

    /**
     * When the typed-path field is visible it gets the full path with the cursor at the end;
     * otherwise the breadcrumb buttons are rebuilt.
     */
    private void refreshDirectoryPanel() {
        if (isDirectoryInputVisible()) {
            String path = currentDirectory.getAbsolutePath();
            mEditDirectory.setText(path);
            mEditDirectory.setSelection(path.length());
        } else {
            setDirectoryButtons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * mContextText may be null; Bundle.putString accepts null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
        boolean showInput = isDirectoryInputVisible();
        outState.putBoolean(BUNDLE_SHOW_DIRECTORY_INPUT, showInput);
        outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
    }

    /**
     * False until onCreateDirectoryInput has run.
     */
    private boolean isDirectoryInputVisible() {
        return (mDirectoryInput != null) && (mDirectoryInput.getVisibility() == View.VISIBLE);
    }

    /**
     * Let the filename in the EditText be the selection.
     */
    private void pickFileOrDirectory() {
        // In PICK_FILE the typed name is resolved against the current folder; in PICK_DIRECTORY
        // the current folder is the answer. In other states result stays null; the pick button is
        // hidden while browsing.
        File result = null;

        if (mState == STATE_PICK_FILE) {
            String filename = mEditFilename.getText().toString();
            result = FileUtils.getFile(currentDirectory.getAbsolutePath(), filename);
        } else if (mState == STATE_PICK_DIRECTORY) {
            // If the "select" button was clicked, we select the current dir.
            result = currentDirectory;
        }

        // Send the selection back to the caller.
        Intent intent = getIntent();
        // Reuses the launching intent as the result, with its data replaced by the chosen
        // location.
        intent.setData(FileUtils.getUri(result));

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Parse and I/O failures are turned into RuntimeException, so the activity cannot continue
     * without a MIME table.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e(TAG, "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * At the root getParent is null and nothing happens, though the step count may still drop.
     */
    private void upOneLevel() {

        if (mStepsBack > 0) {
            mStepsBack--;
        }

        if (currentDirectory.getParent() != null)
            browseTo(currentDirectory.getParentFile());
    }

    /**
     * jump to directory
     * 
     * @param aDirectory
     */
    private void jumpTo(File aDirectory) {
        // An explicit jump clears the step count before moving.
        mStepsBack = 0;
        browseTo(aDirectory);
    }

    /**
     * For a folder, going to the current one opens the typed-path field and any other starts a new
     * scan. For a file, browse and directory-pick modes open it, file-pick mode copies its name
     * into the filename field, and multi-select does nothing.
     */
    private void browseTo(File aDirectory) {
        if (aDirectory.isDirectory()) {
            if (aDirectory.equals(currentDirectory)) {
                // Already there - show the directory input
                showDirectoryInput(true);
            } else {
                // Saved before moving so the next listing can select the folder just left.
                mPreviousDirectory = currentDirectory;
                currentDirectory = aDirectory;
                // In multi-select the header keeps its mode title instead of the path.
                if (mState != STATE_MULTI_SELECT) {
                    setHeaderTitle(currentDirectory.getAbsolutePath());
                }
                refreshList();
            }
        } else {

            if ((mState == STATE_BROWSE) || (mState == STATE_PICK_DIRECTORY)) {
                // Open the file
                openFile(aDirectory);
            } else if (mState == STATE_PICK_FILE) {
                // Put the file name into the filename field
                mEditFilename.setText(aDirectory.getName());
            }
        }
    }

    /**
     * Missing files only get a toast. With MODE 0, which is also the value when MODE is absent,
     * the file is queued for upload and the background task page opens; any other MODE views it or
     * returns it to a GET_CONTENT caller.
     */
    private void openFile(File aFile) {

        if (!aFile.exists()) {
            Toast.makeText(this, com.zendavel.media.R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Bundle.getInt returns 0 for a missing key, so an intent without MODE is handled as
            // upload mode.
            if(getIntent().getExtras().getInt("MODE") == 0)
            {
               
                FileItem fileItem = FileItem.valueOf(aFile);
                if (mUploadService == null) {
                    mUploadService = CommonResource.getUploadService();
                }
                if (mUploadService != null) {
                    // The stored upload list is reset only when the service has nothing queued.
                    if(mUploadService.getUploadList().size() == 0)
                    {
                        getSharedPreferences("PreferencesUploadList", MODE_PRIVATE).edit().clear().commit();
                    }

                    String selectPolicy = PathInfoWrapper.getUserPolicyByPath(path);
                    fileItem.setAlbumId(albumId);
                    fileItem.setAlbumName(albumName);
                    fileItem.setTargetPath(path);
                    fileItem.setUserPolicy(selectPolicy);
                    mUploadService.addUploadItem(SelServer, fileItem, CommonResource.getCurrentFolderPath(), true);
                }

                // The service is started and page 2 of the background task screen is opened above
                // a cleared stack, then this screen closes.
                Intent intent = new Intent();
                intent.setClass(this, UploadService.class);
                intent.putExtra("server", SelServer);
                this.startService(intent);

                Intent intent2 = new Intent(this, QphotoBackgroundTaskActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("bg_task_page_type", 2);
                startActivity(intent2);
                finish();
                return;
            } else {
                // Open file
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Typed by the file name through mMimeTypes.
                intent.putExtra("server", SelServer);
                Uri data = FileUtils.getUri(aFile);
                String type = mMimeTypes.getMimeType(aFile.getName());
                intent.setDataAndType(data, type);
                Intent original = getIntent();
                if (original != null && original.getAction() != null &&
                        original.getAction().equals(Intent.ACTION_GET_CONTENT)) {
                    intent.setData(Uri.parse("content://org.talraren.filemanager" + aFile));
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                } else {
                    // Without an app for the type, a toast is shown and the screen stays open.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, com.zendavel.media.R.string.application_not_available, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Starts a fresh scan of currentDirectory. It cancels the old scan, updates the size label
     * when MODE is not 0, cancels thumbnail loading, empties all lists and detaches the adapter,
     * then starts a DirectoryScanner that posts its results to currentHandler.
     */
    private void refreshList() {
        // Directory picking asks the scanner for folders only.
        boolean directoriesOnly = (mState == STATE_PICK_DIRECTORY);
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }
        if(getIntent().getExtras().getInt("MODE") != 0)
        {
          getFolderAvaliable(); 
        }
        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }
        // These must be cleared before the new scan, because showDirectoryContents appends to
        // them.
        directoryEntries.clear();
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();
        setProgressBarIndeterminateVisibility(true);
        mEmptyText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        // Set the new list adapter
        setListAdapter(null);

        // The scanner gets the handler, MIME table, SD card path and filters; it is cancelled
        // through its cancel field.
        mDirectoryScanner = new DirectoryScanner(currentDirectory, this, currentHandler, mMimeTypes, mSdCardPath,
                mWritableOnly, directoriesOnly);
        mDirectoryScanner.start();
    }

    /**
     * Selects the first row whose text equals the file's name. A null file or adapter raises a
     * NullPointerException, which is caught and logged.
     */
    private void selectInList(File selectFile) {
        try{
        String filename = selectFile.getName();
        IconifiedTextListAdapter la = (IconifiedTextListAdapter)getListAdapter();
        int count = la.getCount();
        for (int i = 0; i < count; i++) {
            IconifiedText it = (IconifiedText)la.getItem(i);
            if (it.getText().equals(filename)) {
                getListView().setSelection(i);
                break;
            }
        }
        }
        catch(NullPointerException e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Appends by index in source order.
     */
    private void addAllElements(List<IconifiedText> addTo, List<IconifiedText> addFrom) {
        int size = addFrom.size();
        for (int i = 0; i < size; i++) {
            addTo.add(addFrom.get(i));
        }
    }

    /**
     * Rebuilds the breadcrumb row: a home button that jumps to "/", then one button for each path
     * segment. For /storage/emulated/0 the split gives "", storage, emulated, 0, and the loop from
     * index 1 builds /storage, /storage/emulated and /storage/emulated/0 in turn. A prefix that
     * equals mSdCardPath gets an SD card icon instead of a text button.
     */
    private void setDirectoryButtons() {
        String[] parts = currentDirectory.getAbsolutePath().split("/");

        mDirectoryButtons.removeAllViews();
        final int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Root directory

        ImageButton ib = new ImageButton(this);
        ib.setImageResource(R.drawable.ic_launcher_home_small);
        ib.setLayoutParams(new LinearLayout.LayoutParams(w, w));
        ib.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                jumpTo(new File("/"));
            }
        });
        mDirectoryButtons.addView(ib);
        StringBuilder linkPath = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            linkPath.append("/").append(parts[i]);
            // With the default empty mSdCardPath this never matches, since each prefix starts with
            // "/".
            if (linkPath.toString().equals(mSdCardPath)) {
                ib = new ImageButton(this);
                ib.setImageResource(R.drawable.icon_sdcard_small);
                ib.setLayoutParams(new LinearLayout.LayoutParams(w, w));
                ib.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        jumpTo(new File(mSdCardPath));
                    }
                });
                mDirectoryButtons.addView(ib);
                // The SD card icon stands in for the text button of that segment.
                continue;
            }
            Button b = new Button(this);
            b.setLayoutParams(new LinearLayout.LayoutParams(w, w));
            // Tagged with the path built so far; linkPath keeps growing in the loop, so each
            // button keeps its own copy as a string.
            b.setText(parts[i]);
            // Tag button so it jumps to the according file on click
            b.setTag(linkPath.toString());
            // Setup jump listener
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    String dir = (String)view.getTag();
                    jumpTo(new File(dir));
                }
            });
            // And add to viewgroup
            mDirectoryButtons.addView(b);
        }
        // Runs after all buttons are added, because it measures the finished row.
        checkButtonLayout();
    }

    /**
     * Measures the row without limits and compares it with the display width. On overflow it puts
     * a back button at index 0 and removes children at index 1 until the row fits or only two
     * children remain. Example: width 480 with 700 needed plus a back button of 60 gives 760;
     * removing 150 and then 200 leaves 410, which fits.
     */
    private void checkButtonLayout() {
        // Check if the buttons fill out the complete width

        // First - measure current size
        final int spec = View.MeasureSpec.UNSPECIFIED;
        // UNSPECIFIED lets the row report its full width instead of being clipped to its parent.
        mDirectoryButtons.measure(spec, spec);

        mDirectoryButtons.getChildCount();
        int requiredwidth = mDirectoryButtons.getMeasuredWidth();
        int width = getWindowManager().getDefaultDisplay().getWidth();
        if (requiredwidth > width) {
            // The buttons hang out to the right, so we preppend a "back"
            // button and remove as many buttons on the left as needed.
            final int w = ViewGroup.LayoutParams.WRAP_CONTENT;
            ImageButton ib = new ImageButton(this);
            ib.setImageResource(R.drawable.ic_menu_back_small);
            ib.setLayoutParams(new LinearLayout.LayoutParams(w, w));
            ib.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    upOneLevel();
                }
            });
            mDirectoryButtons.addView(ib, 0);
            // Adding doesn't call invalidate(), so we need to ourselves.
            ib.measure(spec, spec);
            // The new button's width is added by hand because the row was measured before it was
            // inserted.
            requiredwidth += ib.getMeasuredWidth();
            // Now remove buttons on the left until the buttons fill the whole
            // width.
            while (requiredwidth > width && mDirectoryButtons.getChildCount() > 2) {
                // Index 1 is the leftmost crumb after the back button, so the home button goes
                // first, and the deepest crumbs stay visible.
                View v = mDirectoryButtons.getChildAt(1);
                requiredwidth -= v.getMeasuredWidth();
                mDirectoryButtons.removeViewAt(1);
            }
        }
    }

    /**
     * A tap does not browse in place. Every entry with a path, folder or file, is handed to
     * FileManagerActivity along with the server, album data, target path and MODE, with its
     * absolute path as FOLDER, and this screen finishes.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)getListAdapter();
        if (adapter != null) {
            IconifiedText iconifiedText = (IconifiedText)adapter.getItem(position);
            String filePath = iconifiedText.getAbsolutePath();
            if (filePath != null) {
                // The entry's stored absolute path is resolved from "/".
                File f = FileUtils.getFile("/", filePath);
                if (f != null) {
                    DebugLog.log("clickedFile.getAbsolutePath(): " + f.getAbsolutePath());
                    DebugLog.log("clickedFile.getPath(): " + f.getPath());
                    if (f.isDirectory()) {
                        mStepsBack++;
                    }

                    Intent intent = new Intent();
                    intent.setClass(this, FileManagerActivity.class);                    

                    intent.putExtra("server", SelServer);
                    intent.putExtra("albumid", albumId);
                    intent.putExtra("albumname", albumName);
                    intent.putExtra("path", path);    
                    int mode = getIntent().getExtras().getInt("MODE");
                    intent.putExtra("MODE", mode);
                    intent.putExtra("FOLDER", f.getAbsolutePath());

                    SdCardManagerActivity.this.startActivity(intent);
                    SdCardManagerActivity.this.finish();
                }
            }
        }
    }

    /**
     * Returns true on the first selected entry; otherwise shows the selection error toast and
     * returns false. mDirectoryEntries must already be set.
     */
    private boolean checkSelection() {
        Boolean clicked = false;
        for (IconifiedText it : mDirectoryEntries) {
            if (it.isSelected()) {
                if (clicked == false) {
                    clicked = true;
                    break;
                }
            }
        }
        if (!clicked) {
            Toast.makeText(this, com.zendavel.media.R.string.error_selection, Toast.LENGTH_SHORT).show();
        }
        return clicked;
    }

    /**
     * Deletes one file or folder in the background.
     */
    private void deleteFileOrFolder(File file) {
        new RecursiveDeleteTask().execute(file);
    }

    /**
     * Collects the selected entries as files in the current folder and passes the whole list as
     * the task's single parameter.
     */
    private void deleteMultiFile() {
        LinkedList<File> fileList = new LinkedList<File>();
        for (IconifiedText it : mDirectoryEntries) {
            if (it.isSelected()) {
                File desfile = FileUtils.getFile(currentDirectory, it.getText());
                fileList.add(desfile);
            }
        }
        new RecursiveDeleteTask().execute(fileList);
    }

    /**
     * Deletes in the background, depth first, stopping at the first failure; errorFile records the
     * file that could not be removed, and onPostExecute shows its path.
     */
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
        private static final int success = 0;
        private static final int err_deleting_folder = 1;
        private static final int err_deleting_child_file = 2;
        private static final int err_deleting_file = 3;

        private SdCardManagerActivity activity = SdCardManagerActivity.this;
        private File errorFile;

        /**
         * Clears a folder's contents before the folder itself, since File.delete fails on a
         * non-empty folder. Example: for dir/a.txt and dir/sub/b.txt, a.txt and the whole of sub
         * are removed before dir.
         */
        private int recursiveDelete(File file) {
            if (file.isDirectory()) {
                // listFiles returns null for a folder that cannot be read; its children are then
                // skipped and only the folder's own delete is tried.
                if (file.listFiles() != null) {
                    for (File child : file.listFiles()) {
                        if (child.isDirectory()) {
                            int retval = recursiveDelete(child);
                            // Any non-zero code is an error and is passed straight up, so the
                            // remaining entries are left in place.
                            if (retval > 0)
                                return retval;
                        } else {
                            if (!child.delete()) {
                                errorFile = child;
                                return err_deleting_child_file;
                            }
                        }
                    }
                }
            }
            if (!file.delete()) {
                errorFile = file;
                // isFile is checked after the failed delete, which picks the file or the folder
                // message.
                return file.isFile() ? err_deleting_file : err_deleting_folder;
            } else {
                return success;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work starts.
            Toast.makeText(activity, com.zendavel.media.R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // A List comes from deleteMultiFile and a single File from deleteFileOrFolder.
            Object fileObj = params[0];
            if (fileObj instanceof List) {
                for (File file : (List<File>)fileObj) {
                    int result = recursiveDelete(file);
                    if (result != success) {
                        return result;
                    }
                }
                // Success only when every file in the list was deleted; the first failure ends the
                // loop.
                return success;
            } else {
                return recursiveDelete((File)fileObj);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the size label is updated, then the screen either returns RESULT_OK
            // (after a multi delete) or lists the folder again.
            switch (result) {
                case success:
                    getFolderAvaliable();
                    if(multiDelFlag)
                    {
                        multiDelFlag = false;
                        
                        // Send the selection back to the caller.
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                 
                        finish();
                        
                    }else{
                        refreshList();
                    }
                    Toast.makeText(activity, com.zendavel.media.R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_folder:
                    Toast.makeText(activity,
                            getString(com.zendavel.media.R.string.error_deleting_folder, errorFile.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_file:
                    Toast.makeText(activity,
                            getString(com.zendavel.media.R.string.error_deleting_file, errorFile.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    Toast.makeText(activity,
                            getString(com.zendavel.media.R.string.error_deleting_child_file, errorFile.getAbsolutePath()),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Appends " (x)" to a filename if the file all ready exists.
     * 
     * @param context The context
     * @param path The path
     * @param fileName The filename
     * @return The new filename for the copy.
     */
    private File createUniqueCopyName(Context context, File path, String fileName) {
        // Example: when photo.jpg exists the name splits at the last dot into photo and .jpg; the
        // copied_file_name format is tried first, then copied_file_name_2 for counts 2 to 499, and
        // null comes back when all are taken. A name whose only dot is at index 0 is not split.
        File desFile = FileUtils.getFile(path, fileName);
        if (desFile.exists()) {
            String name = fileName;
            String extension = "";
            int index = fileName.lastIndexOf(FILE_EXTENSION_SEPARATOR);
            if (index > 0) {
                extension = fileName.substring(index);
                name = fileName.substring(0, index);
            }

            desFile = FileUtils.getFile(path, context.getString(com.zendavel.media.R.string.copied_file_name, name).concat(extension));
            if (desFile.exists()) {
                for (int i = 2; i < 500; i++) {
                    desFile = FileUtils.getFile(path,
                            context.getString(com.zendavel.media.R.string.copied_file_name_2, i, name).concat(extension));
                    if (!desFile.exists()) {
                        return desFile;
                    }
                }
                return null;
            } else {
                return desFile;
            }
        }
        return desFile;
    }

    /**
     * Copies a file.
     * 
     * @param old old file
     * @param now new file
     */
    private boolean copy(File old, File now) {
        // Reads in 32K chunks until read returns 0 or -1. Both streams are closed in finally
        // blocks, and any exception makes the method return false.
        try {
            FileInputStream in = new FileInputStream(old);
            try {
                FileOutputStream out = new FileOutputStream(now);
                try {
                    byte[] buffer = new byte[COPY_BUFFER_SIZE];
                    int count;
                    while (true) {
                        count = in.read(buffer);
                        if (count > 0) {
                            out.write(buffer, 0, count);
                        } else
                            break;
                    }
                } finally {
                    out.close();
                }
                return true;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Files over 20,000,000 bytes only get the over20m toast. Others are shared through
     * ACTION_SEND with a content URI built from the absolute path, shown in a chooser, after which
     * this screen finishes.
     */
    private void sendFile(File file) {
        String fileName = file.getName();
        long size = file.length();
        if (size > 20000000) {
            Toast.makeText(this, com.zendavel.media.R.string.over20m, Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_SEND);
            String type = mMimeTypes.getMimeType(file.getName());
            i.setType(type);

            i.putExtra(android.content.Intent.EXTRA_TEXT,
                    getResources().getString(com.zendavel.media.R.string.share_Title) + " - " + file.getName());
            i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getResources().getString(com.zendavel.media.R.string.share_Title) + " - " + file.getName());
            i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://org.talraren.filemanager" + file.getAbsolutePath()));

            // createChooser returns a new wrapper intent, so the server extra sits on the chooser
            // intent, not on the inner send intent.
            i = Intent.createChooser(i, getString(com.zendavel.media.R.string.menu_send));
            i.putExtra("server", SelServer);

            try {
                startActivity(i);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, com.zendavel.media.R.string.send_not_available, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * BACK closes the screen at once instead of stepping up a folder; event is not read there,
     * which is why the header back button can pass null.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                retval = super.onKeyDown(keyCode, event);
                break;
        }
        return retval;
    }

    /**
     * The size label is refreshed before the request code is handled. Single moves and copies use
     * mContextFile as the source; in multi-select each selected entry in the current folder is
     * handled in turn, and the screen then returns RESULT_OK and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getFolderAvaliable();
        switch (requestCode) {

            // Returned from "move" operation
            case REQUEST_CODE_MOVE:
                // The returned data names the destination folder.
                if (resultCode == RESULT_OK && data != null) {
                    File sourceFile = mContextFile;
                    File targetFile = FileUtils.getFile(data.getData());
                    if (targetFile != null) {
                        int stringId;
                        if (mState != STATE_MULTI_SELECT) {
                            // The source's name is joined to the destination folder; /sdcard/a.jpg
                            // moved to /sdcard/Pics becomes /sdcard/Pics/a.jpg.
                            targetFile = FileUtils.getFile(targetFile, sourceFile.getName());
                            if (sourceFile.renameTo(targetFile)) {
                                refreshList();
                                // After a successful rename the target is the moved item, so
                                // isDirectory picks the folder or the file message.
                                if (targetFile.isDirectory()) {
                                    stringId = com.zendavel.media.R.string.folder_moved;
                                } else {
                                    stringId = com.zendavel.media.R.string.file_moved;
                                }
                            } else {
                                if (targetFile.isDirectory()) {
                                    stringId = com.zendavel.media.R.string.error_moving_folder;
                                } else {
                                    stringId = com.zendavel.media.R.string.error_moving_file;
                                }
                            }
                            Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
                        } else {
                            // 0 means no failure yet; the first failed rename sets an error string
                            // and stops the loop.
                            stringId = 0;
                            for (IconifiedText it : mDirectoryEntries) {

                                if (it.isSelected()) {
                                    sourceFile = FileUtils.getFile(currentDirectory, it.getText());
                                    File newPath = FileUtils.getFile(targetFile, sourceFile.getName());
                                    if (sourceFile.renameTo(newPath)) {
                                        continue;
                                    } else {
                                        refreshList();
                                        if (targetFile.isDirectory()) {
                                            stringId = com.zendavel.media.R.string.error_moving_folder;
                                        } else {
                                            stringId = com.zendavel.media.R.string.error_moving_file;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Reached only when every selected entry was moved.
                            if (stringId == 0) {
                                refreshList();
                                stringId = com.zendavel.media.R.string.file_moved;
                            }
                            Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();

                            // Send the selection back to the caller.
                            Intent intent = getIntent();
                            setResult(RESULT_OK, intent);

                            finish();
                        }

                    }

                }
                return;

            // Single copies get a unique name in the destination. When createUniqueCopyName
            // returns null, nothing is copied and no toast is shown.
            case REQUEST_CODE_COPY:
                if (resultCode == RESULT_OK && data != null) {
                    File copySourceFile = mContextFile;
                    File copyTargetFile = FileUtils.getFile(data.getData());
                    int stringId = 0;
                    if (copyTargetFile != null) {
                        if (mState != STATE_MULTI_SELECT) {
                            copyTargetFile = createUniqueCopyName(this, copyTargetFile, copySourceFile.getName());
                            if (copyTargetFile != null) {
                                if (copy(copySourceFile, copyTargetFile)) {
                                    stringId = com.zendavel.media.R.string.file_copied;
                                    refreshList();
                                } else {
                                    stringId = com.zendavel.media.R.string.error_copying_file;
                                }
                                Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            // Each selected entry gets its own unique name in the destination, and
                            // the first failed copy stops the loop.
                            for (IconifiedText it : mDirectoryEntries) {
                                if (it.isSelected()) {
                                    copySourceFile = FileUtils.getFile(currentDirectory, it.getText());
                                    File finalPath = createUniqueCopyName(this, copyTargetFile, copySourceFile.getName());
                                    if (copyTargetFile != null) {
                                        if (copy(copySourceFile, finalPath)) {
                                            continue;
                                        } else {
                                            stringId = com.zendavel.media.R.string.error_copying_file;
                                            break;
                                        }

                                    }

                                }
                            }
                            // Reached only when every selected entry was copied.
                            if (stringId == 0) {
                                stringId = com.zendavel.media.R.string.file_copied;
                                refreshList();
                            }

                            Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
                            // Send the selection back to the caller.
                            Intent intent = getIntent();
                            setResult(RESULT_OK, intent);

                            finish();
                        }

                    }

                }
                break;

            // A multi-select screen that returns OK with data triggers a new listing.
            case REQUEST_CODE_MULTI_SELECT:
                if (resultCode == RESULT_OK && data != null) {
                    refreshList();
                }
                break;
            case REQUEST_CODE_MULTI_UPLOAD:
            default:
                break;
        }
    }

    /**
     * Acts only on the main thread; calls from other threads are ignored. It creates the
     * cancellable, indeterminate dialog on first use and shows or dismisses it only when that
     * changes its state.
     */
    private void showLoadingDialog(boolean boolShow) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (loadingProgressDialog == null) {
                loadingProgressDialog = new ProgressDialog(this);
                loadingProgressDialog.setCancelable(true);
                loadingProgressDialog.setIndeterminate(true);
                loadingProgressDialog.setMessage(getResources().getString(com.zendavel.media.R.string.loading));
            }
            if (boolShow) {
                if (loadingProgressDialog.isShowing() == false) {
                    Log.i("showLoadingDialog()", "showing loadingProgressDialog");
                    loadingProgressDialog.show();
                }
            } else {
                if (loadingProgressDialog.isShowing() == true) {
                    Log.i("showLoadingDialog()", "dismissing loadingProgressDialog");
                    loadingProgressDialog.dismiss();
                }
            }
        }
    }

}
