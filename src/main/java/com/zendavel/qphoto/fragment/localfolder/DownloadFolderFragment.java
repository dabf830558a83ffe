/*
 * Lists a local storage folder in a scrollable list and lets the user play, rename or delete what
 * it holds. A DirectoryScanner thread reads the folder and posts its result to currentHandler.
 * showDirectoryContents then builds the adapter and starts a second thread that turns the file
 * rows into the shared static photoList of MediaEntry items. Playback takes that list, either
 * through MediaPlayerManager or through an ACTION_VIEW intent. A support ActionMode adds check
 * boxes for select-all, multi-delete and playing the selection. Setup must run in order: onAttach,
 * then onCreate (mime types), then onCreateView (root view), then onActivityCreated, which reads
 * the MODE argument and starts the first scan.
 */
package com.zendavel.qphoto.fragment.localfolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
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

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.UILApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.medialist.MediaPlayList;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.IconifiedTextListAdapter;
import org.talraren.filemanager.IconifiedTextView;
import org.talraren.filemanager.ThumbnailLoader;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.videolan.vlc.WeakHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The host activity must be an ActionBarActivity that also implements ViewPageFragmentCallback.
 * onAttach casts to the first type before it checks the second, so a host lacking
 * ActionBarActivity fails with ClassCastException rather than the IllegalStateException.
 */
public class DownloadFolderFragment extends Fragment {
	
	private static final String TAG = "[QNAP]---";
	//intent MODE
	public static final int PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER=0;
	/**
	 * Values 0 to 5 arrive as the MODE argument and choose the root folder in getLocalFolderPath.
	 * They also decide which rows may be selected. mOperationMode is compared against the same
	 * values, and its starting value OPERATION_NONE (6) matches neither upload mode.
	 */
	public static final int PATH_QFILE_BROWSE_DOWNLOAD_FOLDER=1;
	public static final int PATH_QFILE_SYNC_FOLDER=2;
	public static final int PATH_ROOT_FOLDER=3;
	public static final int PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER=4;
	public static final int PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER=5;
	public static final int OPERATION_NONE=6;
	
	/**
	 * Values for mPlayMode, read by openFile. Every ordinary row click resets it to native
	 * playback, and only the popup menu picks the other-app path.
	 */
	private static int PLAY_WITH_NATIVE_PLAYER = 1;
	private static int PLAY_WITH_OTHER_APP = 2;
	/**List state Variables**/
	private static final int STATE_BROWSE = 1;
	/**
	 * mState starts as STATE_BROWSE in initializeValue and becomes STATE_MULTI_SELECT while the
	 * action mode is open. The pick states are only tested in browseTo, refreshList and the
	 * context menu.
	 */
	private static final int STATE_PICK_FILE = 2;
	private static final int STATE_PICK_DIRECTORY = 3;
	private static final int STATE_MULTI_SELECT = 4;
	
	/**
	 * What codes handleMessage dispatches on. currentHandler, which receives them, is passed to
	 * each DirectoryScanner.
	 */
	public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
	public static final int MESSAGE_SET_PROGRESS = 501;
	public static final int MESSAGE_ICON_CHANGED = 502;
	
	/**
	 * Ids passed to showDialog, one per confirmation or input dialog.
	 */
	private static final int DIALOG_DELETE = 2;
	private static final int DIALOG_RENAME = 3;
	private static final int DIALOG_MULTI_DELETE = 4;
	/**
	 * Item ids for the long-press context menu, read back in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 6;
	private static final int MENU_RENAME = 7;
	private static final int MENU_OPEN = 9;
	/**
	 * Request codes for onActivityResult; only REQUEST_CODE_MULTI_SELECT is acted on there.
	 */
	protected static final int REQUEST_CODE_MOVE = 1;
	protected static final int REQUEST_CODE_COPY = 2;
	private static final int REQUEST_CODE_MULTI_SELECT = 3;
	private static final int REQUEST_CODE_MULTI_UPLOAD = 4;
	/**
	 * Menu unique IDs
	 */
	private static final int MENU_SEND = 8;
	/**
	 * Keys under which onSaveInstanceState stores the browsing state.
	 */
	private static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
	private static final String BUNDLE_CONTEXT_FILE = "context_file";
	private static final String BUNDLE_CONTEXT_TEXT = "context_text";
	private static final String BUNDLE_STEPS_BACK = "steps_back";
	private static final String BUNDLE_SHOW_DIRECTORY_INPUT = "show_directory_input";
    
	/**
	 * Replaced in onActivityCreated by the MODE argument when the fragment has arguments.
	 */
	private int mListPathMode=PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER;
	private int mOperationMode=OPERATION_NONE;
	private int mState;
	protected MimeTypeParser mtp;
	private MimeTypes mMimeTypes;
	public TextView headerTitle;
	private TextView mEmptyText;
	private ProgressBar mProgressBar;
	/**
	 * Counts folder clicks made by descending; reset to 0 when browsing starts and saved with the
	 * instance state.
	 */
	private int mStepsBack;
	/**
	 * Starts as an empty path, so the first browseTo call sees a different folder and triggers a
	 * scan.
	 */
	private File currentDirectory = new File("");
	private DirectoryScanner mDirectoryScanner;
	private ThumbnailLoader mThumbnailLoader;
	private Handler currentHandler;
	/**
	 * Array snapshot of directoryEntries in row order: sd-card rows, then folders, then files. It
	 * shares the same IconifiedText objects as the adapter, so selection flags set through either
	 * are seen by both. Stays null until the first listing arrives.
	 */
	private IconifiedText[] mDirectoryEntries = null;
	private boolean mNoMedia;
	private boolean mWritableOnly; // show only writable in folder picker view
	private File mTargetFile;
	/**
	 * Set by onContextItemSelected; the rename and delete dialog callbacks act on it later.
	 */
	private File mContextFile = new File("");
	private String mContextText;
	/**
	 * The folder browseTo left. After the next listing arrives, its row is scrolled into view.
	 */
	private File mPreviousDirectory;
	/**
	 * Backing list handed to the adapter. It is filled in showDirectoryContents and emptied in
	 * refreshList.
	 */
	private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();	
	/**
	 * Replaced by the scanner's own lists in showDirectoryContents, so refreshList's clear() calls
	 * empty the lists of the last scan.
	 */
	List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
	List<IconifiedText> mListFile= new ArrayList<IconifiedText>();
	List<IconifiedText> mListSdCard= new ArrayList<IconifiedText>();
	private ProgressDialog loadingProgressDialog = null; 
    protected Bundle mBundle;
    
	private ListView mListViewFile = null;
    private boolean multiDelFlag = false;

	/**
	 * Playback indexes into this list; openFile finds the clicked file by name, and multi-select
	 * play maps rows to it by position.
	 */
	private static ArrayList<MediaEntry> photoList = new ArrayList<MediaEntry>();

	private MediaCastListenerImpl mMediaCastListenerImpl;
	private ChromeCastManager mCastManager;
	private ActionMode mActionMode = null;
	/**
	 * Drives which action-mode items onPrepareActionMode shows.
	 */
	private int mSelectCount = 0;
	
	private int mPlayMode = PLAY_WITH_NATIVE_PLAYER;
	private ActionBarActivity mActivity;
	private int mMode = 0; // indicates current mode;
	private View mRootView;

	private ViewPageFragmentCallback mCallbacks;

	private Thread mProcessThread;
	private Thread mGetListThread = null;
	/**
	 * Written on the main thread and read on the list thread. Its identity tells a finished
	 * media-list build whether it still belongs to the latest listing.
	 */
	private volatile List<IconifiedText> mListFileForMedia = null;
	/**
	 * Reused across attaches and reset each time, so the session thread started in initContent
	 * sees a fresh cancel state.
	 */
	CommandResultController mCommandResultController = null;

    /**
     * Row chosen through a popup menu, kept until a popup item is picked.
     */
    private File mPopupClickFile;
    
	/**
	 * Raises onDataStart. The matching onDataComplete comes from PlayListFileHandler after the
	 * first listing, or from initializeValue when the folder cannot be created.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if(mCommandResultController == null)
			mCommandResultController = new CommandResultController();
		else
			mCommandResultController.reset();
		mActivity = (ActionBarActivity)activity;
		if (!(activity instanceof ViewPageFragmentCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (ViewPageFragmentCallback) activity;
		if (mCallbacks != null)
			mCallbacks.onDataStart();
	}
	/**
	 * The mime types must load here because openFile, the scanner and getMineType all read
	 * mMimeTypes. A parse failure throws a RuntimeException and stops creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		DebugLog.log("[Qphoto]---+++++++++onCreate");
		super.onCreate(savedInstanceState);
		getMimeTypes();
		
        setHasOptionsMenu(true);
        
	}
	/**
	 * The cast manager is fetched only when cast support is enabled. Otherwise mCastManager stays
	 * null, and the cast menu and the popup check are skipped.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugLog.log("[Qphoto]---onCreateView()");
		mRootView = inflater.inflate(R.layout.fragment_download_folder, container, false); 
		if (CommonResource.isChromeCastEnable){
			mCastManager = UILApplication.getCastManager(getActivity());		
		}
		return mRootView;
	}

	/**
	 * Uses the platform action bar through getActivity().getActionBar(), not the support one.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DebugLog.log("[Qphoto]---onViewCreated()");
		/**actionbar icon setting**/
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setTitle(R.string.local_list);
	}
	/**
	 * A missing MODE key defaults to 1 (PATH_QFILE_BROWSE_DOWNLOAD_FOLDER). With no arguments at
	 * all the field keeps 0. Both map to the same local folder. initializeValue runs here because
	 * it needs both mActivity's intent and mRootView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugLog.log("[Qphoto]---onActivityCreated()");
		if(getArguments()!= null){
			mBundle = getArguments();
			if(mBundle != null){
				mListPathMode = mBundle.getInt("MODE", 1);
				DebugLog.log("[Qphoto]---DownloadFolder mListPathMode:" + mListPathMode);
			}
		}
		//initialize value
		initializeValue(mRootView);	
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
	/**
	 * Saves the path of the current folder, the context file and the step count.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
		outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
		outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
		outState.putBoolean(BUNDLE_SHOW_DIRECTORY_INPUT, false);
        outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
	}
	 
	/**
	 * Order matters here. The Handler is created before any scan because refreshList passes it to
	 * DirectoryScanner. The root path is resolved before the start folder is chosen, and browseTo
	 * comes last because it launches the scan.
	 */
	private void initializeValue(View v){
		DebugLog.log("[Qphoto]---initializeValue()");
		// Created on the main thread during onActivityCreated, so scanner messages are handled on
		// the main thread.
		currentHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				DownloadFolderFragment.this.handleMessage(m);
            }
		};
		initContent(v);
		mEmptyText = (TextView)v.findViewById(R.id.empty_text);
		mProgressBar = (ProgressBar)v.findViewById(R.id.scan_progress);
		getLocalFolderPath();
		
		/**Initialize value*/
		Intent intent = mActivity.getIntent();
		File browseto = new File("/");
		if (!TextUtils.isEmpty(mSdCardPath)){
			browseto = new File(mSdCardPath);
			boolean result = true;
			// mkdirs() returns false when the folder appeared meanwhile, so isDirectory() accepts
			// that case. If both fail, a toast is shown, the pending onDataStart is closed, and no
			// listing starts.
			if (!browseto.exists())
				result = browseto.mkdirs() || browseto.isDirectory();
			if(!result){
	   	    	Toast.makeText(mActivity, R.string.str_no_available_storage, Toast.LENGTH_SHORT).show();
	   	    	if (mCallbacks != null)
	   	    		mCallbacks.onDataComplete();
	   	    	return;
   	        }
		}
		mState = STATE_BROWSE;
		mWritableOnly = false;
		// When the host intent points at a file whose parent is a directory, that parent becomes
		// the start folder instead of the root.
		File file = FileUtils.getFile(intent.getData());
		if (file != null) {
			File dir = FileUtils.getPathWithoutFilename(file);
			if (dir.isDirectory()) {
				browseto = dir;
			}
		}
		mStepsBack = 0;
		DebugLog.log("[Qphoto]---browseto: " + browseto);
		DebugLog.log("[Qphoto]---++++++ browseTo(browseto)");
		browseTo(browseto);
		DebugLog.log("[Qphoto]--------- browseTo(browseto)");
		DebugLog.log("[Qphoto]-----------");
		
		
	}
	/**
	 * setEmptyView makes the list swap visibility with the empty view as the adapter's contents
	 * change. The list starts hidden until a filled adapter is set.
	 */
	private void initContent(View v){
		mListViewFile = (ListView) v.findViewById(android.R.id.list);
		if(mListViewFile!=null){
			mListViewFile.setEmptyView(v.findViewById(R.id.empty));
			mListViewFile.setTextFilterEnabled(true);
		    
			mListViewFile.setOnItemClickListener(new ContentOnItemClickListener());
			mListViewFile.setOnItemLongClickListener(new ContentOnItemLongClickListener());
			mListViewFile.setVisibility(View.GONE);
		}
		// Acquires a session through the SessionManager singleton on a separate thread so the call
		// stays off the main thread. It stops early when the controller reports cancellation, and
		// the session is kept only in the runnable's field.
		mProcessThread = new Thread(new Runnable() {
			private Object mSession;
			private Server currentServer;

			public void run() {
				mSession = SessionManager.getSingletonObject().acquireSession(
						currentServer, mCommandResultController);
				if (mCommandResultController.isCancelled()) {
					return;
				}
			}
		});
		mProcessThread.start();
	}
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DebugLog.log("[Qphoto]---onCreateOptionsMenu()");
		super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Rebuilds the menu only when the host is MainPhotosActivity, menus should be visible and the
     * mini player is not full screen. menu.clear() runs first so repeated prepares don't stack
     * duplicate items. Items are added in order: cast, then output device, then the folder menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
		DebugLog.log("[Qphoto]---onPrepareOptionsMenu()");
		super.onPrepareOptionsMenu(menu);
		
		if(getActivity()!= null && getActivity() instanceof MainPhotosActivity && CommonResource.shouldVisible &&
				((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN)
		{
			menu.clear();
						
			MenuInflater inflater = getActivity().getMenuInflater();
			if (MediaPlayerManager.getInstance().canShowChromeCastIcon() && mCastManager != null) {
				inflater.inflate(R.menu.chrome_cast_menu, menu);
				
				mCastManager.addMediaRouterButton(menu,R.id.media_route_menu_item);
			}
			
			if (MultiZoneManager.getInstance().isCanShowDeviceOutputMenu()) {
				inflater.inflate(R.menu.action_menu_multizone_item, menu);
				
				MenuItem tItem = menu.findItem(R.id.action_select_output_device);
				if (tItem != null) {
					
					MultiZoneUtil.menuItemIconChange(tItem, MultiZoneManager.getInstance().getRenderDeviceOutputMode(), false);
				}
			}
			
			inflater.inflate(R.menu.download_folder_menu, menu);
		}
    }
    
    /**
     * Refresh raises onDataStart because the new listing ends with onDataComplete from
     * PlayListFileHandler. Multi-select starts the action mode only when none is open, then falls
     * through to super for its return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (mCallbacks != null)
    			mCallbacks.onDataStart();
            refreshList();
            return true;
        case R.id.action_multi_select:
        	if (mActionMode == null) {
        		mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
        		if (getActivity() instanceof MainPhotosActivity) 
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
        	}        	
        	break;
        default:
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Only acts while an action mode is open. For 3 the title reads "3 " followed by the
     * item-selected string. invalidate() reruns onPrepareActionMode so the menu follows the count.
     */
    private void selectCountChanged(int selectCount){
    	DebugLog.log("[Qphoto]---FileManagerActivity selectCountChanged()");
		if(mActionMode!=null){
    		mSelectCount = selectCount;
    		String textSelected = getResources().getString(R.string.str_item_selected);
			mActionMode.setTitle(mSelectCount+" "+textSelected);
			mActionMode.invalidate();
    	}
    }

    /**
     * Root of every listing, passed to each DirectoryScanner. mSdCardRootPath is set only in the
     * specific-folder mode.
     */
    private String mSdCardPath = "";
    private String mSdCardRootPath = "";
    /**
     * Writes the size FileSizeConvert reports for mSdCardPath into the avaliableText view, or
     * "0KB" when it is zero. Any exception is only printed.
     */
    private void getFolderAvaliable(){
    	DebugLog.log("[Qphoto]---mSdCardPath: " + mSdCardPath);
    	DebugLog.log("[Qphoto]---mSdCardRootPath: " + mSdCardRootPath);
    	File f = new File(mSdCardPath);
    	Long size = 0L;
		try {
			  size = FileSizeConvert.getFileSize(f);
			  if(size != 0L){
			     ((TextView)mRootView.findViewById(R.id.avaliableText)).setText(FileSizeConvert.convertToStringRepresentation(FileSizeConvert.getFileSize(f)));
			 }else{
				 ((TextView)mRootView.findViewById(R.id.avaliableText)).setText("0KB");
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
    
    }
    
    /**
     * Setting cancel on the scanner and the thumbnail loader lets their threads stop once the
     * fragment is gone.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
        if (mDirectoryScanner != null)
        	mDirectoryScanner.cancel = true;
        mDirectoryScanner = null;
        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }
	}
    
	/**
	 * Runs on the main thread via currentHandler, so view updates from scanner results are allowed
	 * here.
	 */
	private void handleMessage(Message m) {
		DebugLog.log("[Qphoto]--- - Received message " + m.what);
		switch (m.what) {
		/**Show directory contents*/
		case MESSAGE_SHOW_DIRECTORY_CONTENTS:
			showDirectoryContents((DirectoryContents) m.obj);
			break;
		case MESSAGE_SET_PROGRESS:
			setProgress(m.arg1, m.arg2);
			break;
		case MESSAGE_ICON_CHANGED:
			notifyIconChanged((IconifiedText) m.obj);
			break;
		}
	}
    /**
     * The argument is not used; the whole adapter is told to redraw so the new icon shows.
     */
    private void notifyIconChanged(IconifiedText nIconifiedText) {
		if (mListViewFile.getAdapter() != null) {
			((BaseAdapter)mListViewFile.getAdapter()).notifyDataSetChanged();
		}
	}

    private void setProgress(int progress, int max) {
    	mProgressBar.setMax(max); 
    	mProgressBar.setProgress(progress);
    	mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps in the scanner's lists and concatenates them into directoryEntries. It then builds a
	 * fresh adapter, sets check boxes and popups for the current state, and restores the scroll
	 * position to the folder just left.
	 */
	private void showDirectoryContents(DirectoryContents dc) {
		// The scan has finished, so dropping the reference keeps a later refreshList from
		// cancelling a scanner that already delivered.
		mDirectoryScanner = null;
		if (dc.listDir!=null) DebugLog.log("[Qphoto]---contents.listDir.size(): " + dc.listDir.size());
		mListSdCard = dc.listSdCard;
		mListDir = dc.listDir;
		mListFile = dc.listFile;
		mNoMedia = dc.noMedia;
		
		/*Generating arrays*/
		directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());
		addAllElements(directoryEntries, mListSdCard);
		addAllElements(directoryEntries, mListDir);
		addAllElements(directoryEntries, mListFile);
		
		mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);
   	    itla = new IconifiedTextListAdapter(mActivity);
   	    itla.setListItems(directoryEntries, mListViewFile.hasTextFilter());
   	    itla.setIconifiedTextViewActionNotifyListener(new OnItemCheckBoxClickedActionNotifyListener());
   	    itla.setPupumMenuNotifyListener(new OnItemPupumMenuNotifyListener());
   	    mListViewFile.setAdapter(itla);
   	    //multiselect
   	    if(mState == STATE_MULTI_SELECT){
   	    	itla.enableCheckBox(true);
   	    	itla.enablePopupMenu(false);
	    }else{ 
	    	itla.enableCheckBox(false);
	    	if(mOperationMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mOperationMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
	    		itla.enablePopupMenu(false);
	    	}else{
	    		itla.enablePopupMenu(true);
	    	}
	    }
   	    
   	    mListViewFile.setTextFilterEnabled(true);    
		if (mPreviousDirectory != null) {
			selectInList(mPreviousDirectory);
		}
		
		mActivity.setProgressBarIndeterminateVisibility(false);
    	mProgressBar.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);
		// Each finished listing starts a new thread that rebuilds the static photoList from a
		// copy of mListFile. PlayListFileHandler then reports onDataComplete on the main thread,
		// closing the onDataStart raised in onAttach or on refresh.
		mListFileForMedia = new ArrayList<IconifiedText>(mListFile);
		mGetListThread = new Thread(mGetListRunnable);
		mGetListThread.start();
	}
	
	/**File list adapter view****/
	private IconifiedTextListAdapter itla;

	/**
	 * A folder equal to the current one only logs. Any other folder becomes current and is
	 * rescanned. Files open only in browse or pick-directory state; in multi-select or pick-file
	 * nothing happens.
	 */
	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			if (aDirectory.equals(currentDirectory)) {
				DebugLog.log("[Qphoto]---showDirectoryInput(true)");
			} else {
				mPreviousDirectory = currentDirectory;
				currentDirectory = aDirectory;
				
				DebugLog.log("[Qphoto]---++++++ refreshList()");
				refreshList();
				DebugLog.log("[Qphoto]--------- refreshList()");
			}
		} else {
			if (mState == STATE_BROWSE || mState == STATE_PICK_DIRECTORY) {
				DebugLog.log("[Qphoto]---++++++ openFile(aDirectory)");
				openFile(aDirectory);
				DebugLog.log("[Qphoto]--------- openFile(aDirectory)");
			}
		}
	}
	/***Open file**/
	private void openFile(File aFile) {
		if (!aFile.exists()) {
			Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
			return;
		}
		mTargetFile = aFile;
		String type = mMimeTypes.getMimeType(aFile.getName());
		String path = aFile.getPath();
		
		DebugLog.log("[Qphoto]---Local video type:" + type);
		int selectedIndex = 0;
		DebugLog.log("[Qphoto]---Local video path:" + path);
		selectedIndex = findCurrentPickedItem(aFile);
		DebugLog.log("[Qphoto]---Local video selectedIndex:" + selectedIndex);
		if(mPlayMode == PLAY_WITH_NATIVE_PLAYER){
			MediaPlayerManager.getInstance().setContentLocalFile(photoList, selectedIndex);
		}
		else if (mPlayMode == PLAY_WITH_OTHER_APP){
			QphotoListPlayerActivity.shouldRemoveMiniPlayerBeforePlayer();
			// The playlist wraps the shared photoList starting at the clicked index, so another
			// player can step through the folder's files.
			MediaPlayList tList = new MediaPlayList("QPHOTO_DOWNLOANDFOLDER_PLAYLIST", MediaPlayList.ListSource.LocalFolder, selectedIndex, photoList); 
			QphotoListPlayerActivity.shouldRemoveMiniPlayerBeforePlayer();
			QphotoListPlayerActivity.setPlayList(null, tList, tList.getCurrentIndex(), tList.getAllItemCount());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(path);
			DebugLog.log("download folder onOpen() : path:" + path);
			
			intent.setDataAndType(data, type);
			// The extra lets the receiving activity tell the launch came from this list.
			intent.putExtra("IsFromQphoto", true);  
			startActivity(intent);
		}
	}

	/**
	 * Cancels any running scanner and thumbnail loader before starting a new scan. It clears all
	 * lists and shows the activity's spinner. directoriesOnly is true only in
	 * STATE_PICK_DIRECTORY. The result returns as MESSAGE_SHOW_DIRECTORY_CONTENTS to
	 * handleMessage.
	 */
	private void refreshList() {
		DebugLog.log("[Qphoto]---++++++refreshList");
		boolean directoriesOnly = mState == STATE_PICK_DIRECTORY;
		/**Cancel Loading File Thread******/
		if (mDirectoryScanner != null)
        mDirectoryScanner.cancel = true;
        /**Cancel Loading Thumbnail Thread******/
        if (mThumbnailLoader != null) {
        	mThumbnailLoader.cancel = true;
        	mThumbnailLoader = null;
        }
        /**Clear Arrays****/
		DebugLog.log("[Qphoto]---directoryEntries.clear(), " +
				"mListDir.clear(), " +
				"mListFile.clear(), " +
				"mListSdCard.clear()");
        directoryEntries.clear();
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();
        
        mActivity.setProgressBarIndeterminateVisibility(true);
        mEmptyText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
	    /**Empty view to prepare showing new list*/	
	    mListViewFile.setAdapter(null);
	    /*****Loading new list***************/
	    DebugLog.log("[Qphoto]---mDirectoryScanner = new DirectoryScanner()");
		DebugLog.log("[Qphoto]---currentDirectory: " + currentDirectory);
		DebugLog.log("[Qphoto]---mSdCardPath: " + mSdCardPath);
		DebugLog.log("[Qphoto]---directoriesOnly: " + directoriesOnly);
		DebugLog.log("[Qphoto]---mWritableOnly: " + mWritableOnly);
		mDirectoryScanner = new DirectoryScanner(currentDirectory, mActivity, currentHandler, mMimeTypes, mSdCardPath, mWritableOnly, directoriesOnly);
		DebugLog.log("[Qphoto]---mDirectoryScanner.start()");
		mDirectoryScanner.start();        
	}	

	/**
	 * Matches by the row's text, which equals the file name, and scrolls to the first match. A
	 * NullPointerException, for example with no adapter yet, is caught and only logged.
	 */
	private void selectInList(File selectFile) {
		try {
			String filename = selectFile.getName();
			IconifiedTextListAdapter la = (IconifiedTextListAdapter) mListViewFile.getAdapter();
			int count = la.getCount();
		
	 		for (int i = 0; i < count; i++) {
	 			IconifiedText it = (IconifiedText) la.getItem(i);
	 			if (it.getText().equals(filename)) {
	 				mListViewFile.setSelection(i);
					return;
				}
			}
	 	} catch (NullPointerException e) {
	 		DebugLog.log("[Qphoto]---NullPointerException");
	 		e.printStackTrace();
	 	}
	}
 	
	/**
	 * Appends every item of the second list to the first, keeping their order.
	 */
	private void addAllElements(List<IconifiedText> listDir,List<IconifiedText> listFile) {
 		int size = listFile.size();
		for (int i = 0; i < size; i++) {
			listDir.add(listFile.get(i));
		}
	} 	
	/**
	 * Maps mListPathMode to the folder to list. The two download modes share one folder on
	 * external storage, and the sync mode has its own. The specific-folder mode reads the FOLDER
	 * extra from the host intent and falls back to Environment.getRootDirectory() when it is
	 * missing or empty. Every other mode, including PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER,
	 * uses that root directly.
	 */
	private void getLocalFolderPath() {
    	DebugLog.log("[Qphoto]---getLocalFolderPath");
    	DebugLog.log("[Qphoto]---mListPathMode: " + mListPathMode);
    	switch(mListPathMode){
    	case PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER:
    	case PATH_QFILE_BROWSE_DOWNLOAD_FOLDER:
    		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Qphoto/localfolder/";
    		break;
    	case PATH_QFILE_SYNC_FOLDER:
    		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Qphoto/syncfolder/";
    		break;
    	case PATH_ROOT_FOLDER:
	    	mSdCardPath=Environment.getRootDirectory().getAbsolutePath();		
    		break;
		case PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER:
			mSdCardPath=mActivity.getIntent().getExtras().getString("FOLDER");
    		if(mSdCardPath == null || mSdCardPath.equals("")) {
    			mSdCardPath=Environment.getRootDirectory().getAbsolutePath();
    		}
    		mSdCardRootPath=mSdCardPath;
			break;
    	default:
    		mSdCardPath=Environment.getRootDirectory().getAbsolutePath();		

    	}
    	DebugLog.log("[Qphoto]---mSdCardPath: " + mSdCardPath);
    }
	/**************Context Menu**************************/
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		
		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) mListViewFile.getAdapter();
		if(adapter !=null){
			IconifiedText it = (IconifiedText) adapter.getItem(info.position);
			menu.setHeaderTitle(it.getText());
			menu.setHeaderIcon(it.getIcon());
	
			File file = FileUtils.getFile(currentDirectory, it.getText());
			
			if (!file.isDirectory()) {
				if (mState == STATE_PICK_FILE) {
					menu.add(0, MENU_OPEN, 0, R.string.menu_open);
				}
				menu.add(0, MENU_SEND, 0, R.string.menu_send);
			}
			
			if (file.isDirectory()) {
	 			menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
			} else {
				menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
			}
			menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
		}
	}
    /**
     * Stores the row's name and file first, because the dialogs run their actions later from those
     * fields. MENU_SEND is not matched, so it returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
	    AdapterView.AdapterContextMenuInfo menuInfo;
	    menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    boolean consumed = false;
	    
	    IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
	    if(adapter !=null){
		    IconifiedText ic = (IconifiedText) adapter.getItem(menuInfo.position);
		    mContextText = ic.getText();
		    mContextFile = FileUtils.getFile(currentDirectory, ic.getText());
		    switch (item.getItemId()) {
		        case MENU_RENAME:
		            showDialog(DIALOG_RENAME);
		            consumed = true;
		            break;
		        case MENU_DELETE:
		            showDialog(DIALOG_DELETE);
		            consumed = true;
		            break;
		        case MENU_OPEN:
		            openFile(mContextFile);
		            consumed = true;
		            break;
		        default:
		            break;
		    }
	    }
	    return consumed;
	}
    /**
     * DIALOG_DELETE confirms and hands mContextFile to RecursiveDeleteTask. DIALOG_RENAME prefills
     * the old name. DIALOG_MULTI_DELETE counts the selected rows to word its title.
     */
    public void showDialog(int dialog) {
    	DebugLog.log("[Qphoto]---showDialog");
    	
    	LayoutInflater factory = LayoutInflater.from(mActivity);
    	switch(dialog){
    	case DIALOG_DELETE :
    		AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
    		.setTitle(getString(R.string.really_delete, mContextText))
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			deleteFileOrFolder(mContextFile);
	    		}
    	    })
    	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int which) {
    	    		/*nothing*/
    	    	}
    	    }).create();
    	    alertDialog.show();
	    break;
    	case DIALOG_RENAME :
   	    	View v = factory.inflate(R.layout.dialog_new_folder,null);
   	    	TextView foldernameText = (TextView)v.findViewById(R.id.foldernametext);
   	    	foldernameText.setText(R.string.file_name);
   	    	final EditText et = (EditText)v.findViewById(R.id.foldername);
   	    	et.setText(mContextText);
   	    	AlertDialog alertDialogRename = new AlertDialog.Builder(mActivity)
   	    	.setTitle(R.string.menu_rename)
   	    	.setView(v)
   	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
   	    		public void onClick(DialogInterface dialog, int which) {
	    			renameFileOrFolder(mContextFile, et.getText().toString());
	    		}
   	    	})
   	    	.setNegativeButton(android.R.string.cancel, 
 					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	    			/*nothing*/
						}
	    	}).create();
   	    	alertDialogRename.show();
   	    	break;
   	    case DIALOG_MULTI_DELETE :
   	    	// With one selected row this ends as that row's name. For 3 rows the title uses the
   	    	// multi-select string with 3 instead.
   	    	String  content = null;
   	    	int count = 0;
   	    	for (IconifiedText it: mDirectoryEntries) {
				if ( it.isSelected() ) 
				{
					content = it.getText();
					count++;
				}
			}
   	    	String deleteMsg = "";
   	    	if(count == 1){
   	    		deleteMsg = getString( R.string.really_delete, content);
   	    	}else{
   	    		deleteMsg = getString( R.string.really_delete_multiselect, count);
   	    	}
   	    	AlertDialog alertDialogMulti = new AlertDialog.Builder(mActivity)
		    .setTitle(deleteMsg)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		deleteMultiFile();
		    		// The flag is set after execute, but onPostExecute runs later on the main
		    		// thread, so it is set by the time the task checks it to close the action
		    		// mode.
		    		multiDelFlag = true;
		    	}
		    })
		    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		/*nothing*/
		    	}
	   	    }).create();
	   	    alertDialogMulti.show();
   	    break;
    	}    
    }
    
    /**
     * Works as a toggle. If every selectable row is already selected, all are cleared; otherwise
     * all are selected. In the two upload modes folders don't count and are always cleared. For
     * example, with 2 folders and 3 selected files, doSelectNone stays true and the 3 files are
     * cleared.
     */
    private View.OnClickListener selectAllEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( mDirectoryEntries != null )
			{
				boolean doSelectNone = true;
				for ( IconifiedText it: mDirectoryEntries ) 
				{
					if( ! it.isSelected() ) 
					{
						if(mListPathMode != PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER && mListPathMode != PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
							doSelectNone = false;
							break;
						}else{
							if(!it.isDirectory()){
								doSelectNone = false;
								break;
							}
						}
					}
				}
				
				for ( IconifiedText it: mDirectoryEntries ) 
				{
					if(mListPathMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
						if(it.isDirectory()){
							it.setSelected(false);
						}else{
							it.setSelected(!doSelectNone);
						}
					}else{
						it.setSelected(!doSelectNone);
					}
				}
				
				int count = 0;
				for (IconifiedText it : mDirectoryEntries) {
					if (it.isSelected())
						count++;
				}
				// Without an adapter it returns before the count is updated.
				IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
				if(adapter ==null){
					return;
				}else{
					adapter.notifyDataSetChanged();
				}
				selectCountChanged(count);
			}
		}
    };
    
    /**
     * Opens the confirmation only when at least one row is selected.
     */
    private View.OnClickListener deleteMultiFileEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			/** multiselect mode Delete files Multiselect**/
			if(checkSelection()){
    			showDialog(DIALOG_MULTI_DELETE);
    		}
      	}
	};
	/**
	 * Returns true at the first selected row; otherwise shows a toast and returns false.
	 */
	private boolean checkSelection() {
		boolean ischeked = false;
		for (IconifiedText it : mDirectoryEntries) {
			if (it.isSelected()) {
				ischeked = true;
				return ischeked;
			}
		}
		Toast.makeText(mActivity, R.string.error_selection, Toast.LENGTH_SHORT).show();
		return ischeked;
	}
	/********************* delete item operation***********************/
    private void deleteFileOrFolder(File itemForDeletion) {
  		new RecursiveDeleteTask().execute(itemForDeletion);
  	}
    
    /**
     * Resolves selected names against currentDirectory. The whole list is passed as one argument
     * so doInBackground takes its List branch.
     */
    private void deleteMultiFile(){
   		LinkedList<File> deleteFiles = new LinkedList<File>();
   		for (IconifiedText it: mDirectoryEntries) {
    		if ( it.isSelected() ) {
    			File currentFile = FileUtils.getFile(currentDirectory, it.getText());
    			deleteFiles.add(currentFile);
    		}
    	}
    	new RecursiveDeleteTask().execute(deleteFiles);
    }
   	
    /************************Rename operation*********************/
    private void renameFileOrFolder(File itemForRename, String newName) {
		// if new file has no extension, use the old one
		if (newName != null && newName.length() > 0 && newName.lastIndexOf('.') < 0) {
			// For example, renaming "a.jpg" to "trip" gives "trip" followed by whatever
			// FileUtils.getExtension("a.jpg") returns. A name that already holds a dot is kept as
			// typed.
			newName = newName + FileUtils.getExtension(itemForRename.getName());
		}
		File newFile = FileUtils.getFile(currentDirectory, newName);
		rename(itemForRename, newFile);
	}
    /***********************Rename**** rename file ******************/    
    private void rename(final File src, final File target) {
   		int resId = R.string.renameSuccessful;
   		if (src.renameTo(target)) {
   			refreshList();
   		} else {
   			if (target.isDirectory()) {
   				resId = R.string.error_renaming_folder;
   			} else {
   				resId = R.string.error_renaming_file;
   			}
   		}
   		Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
   	}

	/**
	 * Rescans only after a successful multi-select result that carries data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_MULTI_SELECT :
			if (resultCode == Activity.RESULT_OK && data != null) {
				refreshList();
			}
			break;
		}
	}
	
	/**
	 * Runs on mGetListThread. It builds one MediaEntry per file row, taking dimensions and type
	 * for photos or a duration for videos.
	 */
	private void generateLocalMediaList(){
		// photoList is static, so it is shared by every instance of this fragment. It is rebuilt
		// on the list thread from a copy of the file list and replaced on the main thread.
		final List<IconifiedText> mListFile = mListFileForMedia;
		final ArrayList<MediaEntry> mediaList = new ArrayList<MediaEntry>();
		DebugLog.log("generateCurrentPhotoItemList -- First Time Generate");
		if(mListFile!=null){
			DebugLog.log("generateCurrentPhotoItemList - List current file number " + mListFile.size());
			//Photo Item
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds, decodeFile only fills outWidth, outHeight and outMimeType
			// without keeping a bitmap. The same options object is refilled for each file.
			options.inJustDecodeBounds = true;
			for (int x = 0; x < mListFile.size(); x++) {				
				MediaEntry tItem = new MediaEntry();
				IconifiedText mIconifiedText = mListFile.get(x);
				DebugLog.log("List File Info :" + mIconifiedText.getInfo());
				DebugLog.log("List File Path :" + mIconifiedText.getPath());
				tItem.setPath(mIconifiedText.getPath());
				// The prefix is set only when the last slash is neither the first nor the last
				// character. For "/sdcard/a/b.jpg" the slash is at 9, giving the prefix
				// "/sdcard/a/".
				int tFindIndex = mIconifiedText.getPath().lastIndexOf("/");
				if(tFindIndex > 0 && tFindIndex < mIconifiedText.getPath().length() - 1){
					tItem.setPrefix(mIconifiedText.getPath().substring(0, tFindIndex+1));
				}		
				tItem.setImageUrl("file://" + mIconifiedText.getPath());
				tItem.setPlayUrl("file://" + mIconifiedText.getPath());
				tItem.setFileName(mIconifiedText.getText());
				tItem.setPictureTitle(mIconifiedText.getText());
				tItem.setFileSize(mIconifiedText.getInfo());
				tItem.setDateTime(mIconifiedText.getTime());
				tItem.setDateCreated(mIconifiedText.getTime());
				tItem.setLocalFile(true);
				tItem.setMime(getMineType(mIconifiedText.getText()));
				DebugLog.log("List File Filetype :" + tItem.getMime());
				if(CommonResource.isVideo(mIconifiedText.getPath())){
					tItem.setMediaType("video");
					tItem.setDuration(String.valueOf(FileUtils.getLocalVideoDuration(tItem.getPath())));
				}else{
					tItem.setMediaType("photo");
					
					BitmapFactory.decodeFile(tItem.getPath(), options);
					int width = options.outWidth;
					tItem.setWidth(Integer.toString(width));
					int height = options.outHeight;
					tItem.setHeight(Integer.toString(height));
					String type = options.outMimeType;
					// When the bounds decode cannot name a type, the mime guessed from the file
					// name is kept.
					if(type != null){
						tItem.setMime(type);
					}
				}
					
				DebugLog.log("List File selected :" + mListFile.get(x).isSelected());
				mediaList.add(tItem);
			}
			// The runnable is queued on mPlayListFileHandler before the empty message sent after
			// this call. The queue runs in order, so photoList is replaced before onDataComplete
			// is reported.
			mPlayListFileHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only the result of the latest listing replaces photoList.
					if (mListFile == mListFileForMedia) {
						photoList.clear();
						photoList.addAll(mediaList);
					}
				}
			});
		}		
	}
	
	private Runnable mGetListRunnable = new Runnable() {
		
		@Override
		public void run() {
			generateLocalMediaList();
			mPlayListFileHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * A WeakHandler, so queued messages don't hold the fragment. It is created with the fragment
	 * on the thread that constructs it.
	 */
	private Handler mPlayListFileHandler = new PlayListFileHandler(this);
	
	/**
	 * Returns the first entry whose file name equals the clicked file's name, or 0 when none does.
	 * For example, clicking "c.mp4" in [a.jpg, b.jpg, c.mp4] gives 2.
	 */
	private int findCurrentPickedItem(File currentClikcedFile) {
		int idx = 0;
		if (photoList != null) {
			for (int x = 0; x < photoList.size(); x++) {
				if (photoList.get(x).getFileName()
						.equals(currentClikcedFile.getName())) {
					DebugLog.log("------------picked-----------item: "
							+ x);
					idx = x;
					break;
				}
			}
		}
		return idx;
	}
	
	private String getMineType(String fileName){
		String mMimeTypeInfo = "video/*";
		if(mMimeTypes != null){
			mMimeTypeInfo = mMimeTypes.getMimeType(fileName);
		}
		return mMimeTypeInfo;
	}
	
	/**
	 * Parses the mimetypes XML resource into mMimeTypes. Parse and read errors are logged and
	 * turned into RuntimeException, so a bad resource stops the fragment in onCreate.
	 */
	protected void getMimeTypes() {
		mtp = new MimeTypeParser();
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
	
	/**
	 * Handles check box taps, and only in multi-select. Upload modes refuse folders with a toast.
	 * The choose-folder mode toggles folders only and clears files. Other modes toggle any row.
	 * The count is then recomputed from mDirectoryEntries, which shares the adapter's items.
	 */
	class OnItemCheckBoxClickedActionNotifyListener implements IconifiedTextView.IconifiedTextViewActionNotifyListener {

		@Override
		public void actionExecuted(int action, int position, IconifiedTextView view) {
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
			if(adapter !=null){
				DebugLog.log("[Qphoto]---DownloadFolder OnItemCheckBoxClickedActionNotifyListener()");
				
				IconifiedText text = (IconifiedText)adapter.getItem(position);
				if(mState == STATE_MULTI_SELECT){
					if(mListPathMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
						if(text.isDirectory()){
							text.setSelected(false);
							Toast.makeText(mActivity,mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
						}else{
							text.setSelected(!text.isSelected());
						}
					// file manager multi-select: only folders can be chosen
					}else if(mListPathMode == PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER){
						if(text.isDirectory()){
							text.setSelected(!text.isSelected());
						}else{
							text.setSelected(false);
						}
					}else{
						text.setSelected(!text.isSelected());
					}
					adapter.notifyDataSetChanged();
					int count = 0;
					for (IconifiedText it : mDirectoryEntries) {
						if (it.isSelected())
							count++;
					}
					selectCountChanged(count);
				}
			}
		}
	}
	/**
	 * Remembers the tapped row as mPopupClickFile for OnPopupMenuItemClickListener. It hides the
	 * other-app choice while a cast session is connected.
	 */
	class OnItemPupumMenuNotifyListener implements IconifiedTextView.PupumMenuNotifyListener {
        @Override
        public void onItemClick(int position, IconifiedTextView view,View anchor) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
            if(adapter !=null){
                DebugLog.log("[Qphoto]---DownloadFolder OnItemCheckBoxClickedActionNotifyListener()");
                
                String file = null;
                IconifiedText text = (IconifiedText)adapter.getItem(position);
                file = text.getText();  
    			String curdir = currentDirectory.getAbsolutePath(); 
    			
    			mPopupClickFile = FileUtils.getFile(curdir, file);
    			DebugLog.log("[Qphoto]---OnItemPupumMenuNotifyListener onItemClick position: " + position);
            	PopupMenu popupMenu = new PopupMenu(mActivity, anchor);
            	MenuInflater menuInflater = popupMenu.getMenuInflater();
            	menuInflater.inflate(R.menu.download_folder_popupmenu, popupMenu.getMenu());
				if (mCastManager != null && mCastManager.isConnected()) {
            		popupMenu.getMenu().findItem(R.id.play_with_other_app).setVisible(false);
				}
            	popupMenu.setOnMenuItemClickListener(new OnPopupMenuItemClickListener());
            	popupMenu.show();
            }
        }
    }
	
	/**
	 * mPlayMode is set before browseTo so openFile takes the chosen branch. A popup on a folder
	 * just opens that folder.
	 */
	private class OnPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
		    boolean bRet=false;
			DebugLog.log("[Qphoto]---OnPopupMenuItemClickListener onMenuItemClick()");
			switch (item.getItemId()) {
	        case R.id.play_with_quality:
	            mPlayMode = PLAY_WITH_NATIVE_PLAYER;
	            browseTo(mPopupClickFile);
	            bRet=true;
	            break;
	        case R.id.play_with_other_app:
	            mPlayMode = PLAY_WITH_OTHER_APP;
	            browseTo(mPopupClickFile);
	            bRet=true;
	            break;
	        default:
	            break;
	    }
		    return bRet;
		}
	}
	/**
	 * Each click resets mPlayMode to native. In multi-select it toggles the row, refusing folders
	 * in upload modes. Otherwise it resolves the row to a file, counts a step when descending into
	 * a folder, and hands it to browseTo.
	 */
	class ContentOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)parent.getAdapter();
			if(adapter !=null){
				DebugLog.log("[Qphoto]---DownloadFolder ContentOnItemClickListener()");
				
				String file = null;
				IconifiedText text = (IconifiedText)adapter.getItem(position);
				mPlayMode = PLAY_WITH_NATIVE_PLAYER;
				if(mState == STATE_MULTI_SELECT){
					if(mListPathMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
						if(text.isDirectory()){
							text.setSelected(false);
							Toast.makeText(mActivity,mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
						}else{
							text.setSelected(!text.isSelected());
						}
					}else{
						text.setSelected(!text.isSelected());
					}
					adapter.notifyDataSetChanged();
					int count = 0;
					for (IconifiedText it : mDirectoryEntries) {
						if (it.isSelected())
							count++;
					}
					selectCountChanged(count);
				}else{
					file =  text.getText();
					String curdir = currentDirectory.getAbsolutePath();	
					File clickFile = FileUtils.getFile(curdir, file);
					if (clickFile != null)
					{
						if (clickFile.isDirectory())
						{
							mStepsBack++;
						}
						browseTo(clickFile);
					}
				}
			}
		}

	}
	
	/**
	 * Opens the action mode once. Returning false leaves the long press unconsumed.
	 */
	class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mActionMode == null) {
        		mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
        		if (getActivity() instanceof MainPhotosActivity) 
					((MainPhotosActivity)getActivity()).setAttachedFragmentActionModeRef(mActionMode);
        	}
			return false;
		}
		
	}
	/********************************************************************************************
	 * Task : RecursiveDeleteTask, deletes files and folders in the background
	 * *******************************************************************************************/
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
		/**
		 * 0 means success and every error code is positive, so recursiveDelete treats any result
		 * above 0 as a failure to pass up.
		 */
		private final static int success = 0;
		private final static int err_deleting_folder = 1;
		private final static int err_deleting_child_file = 2;
		private final static int err_deleting_file = 3;
		
		/**
		 * The host activity, used only for toasts.
		 */
		private Activity activity = mActivity;
		/**
		 * The file that failed to delete, named in the error toast.
		 */
		private File errorFile;
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
		}

		/**
		 * For a list it stops at the first failure, leaving later entries in place, and returns
		 * that code.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Object... files) {

			Object file = files[0];
			if (file instanceof List) {

				List<File> tempFiles = (List<File>) file;
				for (File filem : tempFiles) {
					int result = recursiveDelete(filem);
					if (result != success) {
						return result;
					}
				}
				return success;
			} else {
				return recursiveDelete((File) file);
			}
		}
		
		/**
		 * Deletes depth first: each child file, then each subfolder by recursion, then the folder
		 * itself. For A holding b.txt and C/, the order is b.txt, C's contents, C, then A. If the
		 * final delete fails, isFile() picks the file or folder code.
		 */
		private int recursiveDelete(File file){
			if (file.isDirectory() && file.listFiles() != null) {
				for (File childFile : file.listFiles()) {
					if (childFile.isDirectory()) {
						int directoryDeleteResult = recursiveDelete(childFile);
						if (directoryDeleteResult > 0) {
							return directoryDeleteResult;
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
				return file.isFile()?err_deleting_file:err_deleting_folder;
			}
			return success;			
		}

		/**
		 * Runs on the main thread. On success it closes the action mode for a multi-delete,
		 * rescans and confirms with a toast. On an error it only names errorFile in a toast and
		 * does not rescan.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			switch (result) {
			case success: {
				if(DownloadFolderFragment.this.multiDelFlag){
					DownloadFolderFragment.this.multiDelFlag = false;
					if(DownloadFolderFragment.this.mActionMode != null)
					DownloadFolderFragment.this.mActionMode.finish();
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
			default:
				break;
			} 
		}

	}
    
    /**
     * Each message ends the data load begun by onDataStart. It does nothing once the fragment has
     * been collected.
     */
    private static class PlayListFileHandler extends WeakHandler<DownloadFolderFragment> {
		public PlayListFileHandler(DownloadFolderFragment owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadFolderFragment fragment = getOwner();
			if (fragment == null)
				return;
            if (fragment.mCallbacks != null)
    			fragment.mCallbacks.onDataComplete();
		}
    }
	
	/**Used for the multi-select action mode**/
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
    	
    	// Needs an adapter from a shown listing. It then switches to multi-select with check boxes
    	// and no popups. Returning false when no listing exists cancels the mode.
    	@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean result = false;
			
			if( itla !=null )
			{
				mState = STATE_MULTI_SELECT;
		    	itla.enableCheckBox(true);
		    	itla.enablePopupMenu(false);
				itla.notifyDataSetChanged();
				
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.download_folder_multi_select_menu, menu);
				result = true;
			}
			
			return result;
		}
    	

		// With a selection, the upload modes show only Upload, and other modes show Play and
		// Delete; with the default mOperationMode of 6, Play and Delete show. With nothing
		// selected, every item except Select all is hidden.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			MenuItem menuItem;
			
			int menuCount = menu.size();
			for ( int i = 0; i < menuCount; ++i )
			{
				menuItem = menu.getItem(i);
				if ( mSelectCount > 0 ) 
				{
					if(mOperationMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mOperationMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
						menu.findItem(R.id.action_mode_play_item).setVisible(false);
						menu.findItem(R.id.action_delete).setVisible(false);
						menu.findItem(R.id.action_upload).setVisible(true);
					}else{
						menu.findItem(R.id.action_mode_play_item).setVisible(true);
						menu.findItem(R.id.action_delete).setVisible(true);
						menu.findItem(R.id.action_upload).setVisible(false);
					}
				} 
				else
				{
					if (menuItem.getItemId() != R.id.action_select_all)
						menuItem.setVisible(mSelectCount > 0);
				}
				
			}
			
			return (true);
		}

		// Delete and Select all reuse the click handlers above. Play collects the selected file
		// rows into a new list for MediaPlayerManager.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch ( item.getItemId() ) 
			{
				case R.id.action_delete:
				{
					deleteMultiFileEvent.onClick(null);
					break;
				}
				
				case R.id.action_select_all:
				{
					selectAllEvent.onClick(null);					
					break;
				}
				case R.id.action_mode_play_item:{
					// Playback maps each entry of mDirectoryEntries to photoList by position.
					// photoList is built from mListFile alone, and the file rows come last in
					// mDirectoryEntries after the sd-card and directory rows, so the index starts
					// below zero by the number of those rows.
					if(photoList.size() <= mDirectoryEntries.length){
						// For example, with 2 folder rows and 3 files, photoList holds 3 of 5
						// entries, so count starts at -2. The folder rows are skipped and the
						// files map to 0, 1 and 2. When photoList is larger than the rows, it
						// breaks out without playing.
						int count = photoList.size() - mDirectoryEntries.length;
						ArrayList<MediaEntry> mPlayList = new ArrayList<MediaEntry>();
						for (IconifiedText it : mDirectoryEntries) {
							if (it.isSelected() && count >= 0){
								mPlayList.add(photoList.get(count));
							}
							count++;
						}
						if(mPlayList.size() != 0){
							MediaPlayerManager.getInstance().setContentLocalFile(mPlayList, 0) ;
						}
						return false;
					}
					break;
				}
				default:
					return (false);
			}
			
			return (true);
		}

		// Clears the action mode first, so the selectCountChanged call below finds no mode and
		// leaves the title alone. Every branch clears every row's selection. Check boxes go off
		// and popups come back on in every mode.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			mActionMode = null;
			mSelectCount = 0;
			mState = STATE_BROWSE;
			
			int count = 0;
			for ( IconifiedText it: mDirectoryEntries )
			{
				/** This for Upload item to QVideo Only. **/
				if(mListPathMode == PATH_QVIDEO_UPLOAD_FROM_DOWNLOAD_FOLDER || mListPathMode == PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER){
					if(it.isDirectory()){
						it.setSelected(false);
					}else{
						it.setSelected(false);
					}
				}
				else if(mListPathMode == PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER){
					if(it.isDirectory()){
						it.setSelected(false);
					}else{
						it.setSelected(false);
					}
				}else{
					it.setSelected(false);
				}
			}
			
			selectCountChanged(count);
			
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)mListViewFile.getAdapter();
			if( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
			itla.enableCheckBox(false);
			itla.enablePopupMenu(true);
			itla.notifyDataSetChanged();
		}
	};
}
