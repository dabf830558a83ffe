/*
 * Shows a server's photos and videos as a grid grouped under sticky date headers, loaded page by
 * page on background threads, with a multi-select action mode for delete, download, share, map,
 * copy and play. refresh starts a LoadNasXmlList runnable that, holding mLoadLock, fills
 * ListAllData with one page and ListTimeline with the date groups. It then posts the page to the
 * main thread, where it is appended to allList, and sends a message whose handler calls showPhotos
 * to build or update the adapter. Selection state lives in each MediaEntry's select flag.
 * ActionBarCallBack sets mMode and gathers the flagged entries into mSelectedList, and
 * mChangeActionModeHandler keeps the selected count in the action-mode title. Deleting runs from
 * deleteData through an authority check and a confirmation dialog to a DeleteFile thread, whose
 * handDel message ends delete mode and reloads.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.ui.OnItemSingleClickListener;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimeLineEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.UILApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.NasXmlResourceControlFunction;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.medialist.NasStreamContentHandler;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photo.SelectSharedPhotosActivity;
import com.zendavel.qphoto.search.ConditionSearchFragment;
import com.zendavel.qphoto.uicomponent.DateFilterChoice;
import com.zendavel.qphoto.uicomponent.OnDateFilterListener;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;

import java.util.ArrayList;

/**
 * The grid view it finds is cast to StickyGridHeadersGridView, so the layout's asset_grid must be
 * that class; the header listener interfaces are registered on it in showPhotos.
 */
@SuppressLint("ValidFragment")
public class TimelineViewFragment extends BaseFragment implements AdapterView.OnItemClickListener, StickyGridHeadersGridView.OnHeaderClickListener, StickyGridHeadersGridView.OnHeaderLongClickListener, StickyGridHeadersGridView.OnHeaderGetNextPageListener, StickyGridHeadersGridView.OnHeaderImageloaderListener, NasXmlResourceControlFunction {

    /**
     * Bundle key for the activated grid position; onSaveInstanceState writes it only when a
     * position is set, and onViewCreated restores it only when the key is present.
     */
    private final static String STATE_ACTIVATED_POSITION = "activated_position";
    
    /**
     * INVALID_POSITION means no item is activated; setActivatedPosition uses the previous value to
     * uncheck it.
     */
    private int mActivatedPosition = GridView.INVALID_POSITION;
    
    private GridView mGridView;
    /**
     * Read from saved state under KEY_LIST_POSITION (0 when the key is absent) and used by
     * showPhotos to scroll the grid after each redraw.
     */
    private int mFirstVisible;

    /**
     * Acquired by LoadNasXmlList on the loader thread, so it stays null until the first load runs;
     * the writable-authority checks and the adapter read it afterwards.
     */
    private Session session = null;
    /**
     * Holds the most recently started loader or delete thread; getNextPageXmlList checks whether
     * it is alive before starting another, and onDestroy interrupts it.
     */
    private Thread mProcessThread = null;
    /**
     * Held for the whole body of each LoadNasXmlList.load, so a newer loader waits until the
     * previous one has finished filling the shared lists.
     */
    private final Object mLoadLock = new Object();
    /**
     * Created on first use by a loader or delete thread from the current activity and server.
     */
    private PhotoStationAPI mPhotoStationAPI = null;

    /**
     * Date groups shown as grid headers; load clears it on a new list, then replaces its content
     * with either the full snapshot or the month-filtered list.
     */
    private PhotoTimelineListData ListTimeline = null;
    /**
     * Snapshot of the unfiltered timeline groups, copied from ListTimeline after a timeline query
     * that returned 0; the month filter picks from this list.
     */
    private ArrayList<PhotoTimeLineEntry> mAllTimelineList = new ArrayList<PhotoTimeLineEntry>();
    /**
     * Filtered groups for byMonth; the filter loop stops at the first matching group, so it holds
     * at most one entry.
     */
    private ArrayList<PhotoTimeLineEntry> mDateFilterList = new ArrayList<PhotoTimeLineEntry>();
    /**
     * Backing list of the grid and of the media player; entries are added or cleared on the main
     * thread by the runnable load posts and by onResume, while worker threads read it and change
     * entry select flags.
     */
    private ArrayList<MediaEntry> allList = new ArrayList<MediaEntry>();

    /**
     * Counts are -1 before any load, reset to 0 when a new list is started, and set from the first
     * page's data; totalItemCount decides whether another page is fetched.
     */
    private int photoCount = -1;
    private int videoCount = -1;
    private int totalItemCount = -1;
    /**
     * Number of the last page requested; load increments it before each query, and onResume copies
     * it back from Constants.CURRNETPAGE.
     */
    private int currentPage = 0;
    /**
     * Sort key and order are copied from the system settings on every load and passed on to the
     * media player together with the list.
     */
    private String sortItem = "";
    private String sortOrder = "";
    private static final String KEY_LIST_POSITION = "key_list_position";
    
    /**
     * Empty selects the timeline query in load; any other value is passed to the search query
     * instead.
     */
    private String searchAction = "";
    /**
     * queryResult2 holds the timeline query's result code; 0 is treated as success, both for
     * rebuilding the timeline in load and for the empty-grid message in showPhotos.
     */
    private int queryResult1 = 0;
    private int queryResult2 = 0;

    /**
     * Receives the items of the page being loaded together with the photo and video counts; load
     * clears it at the start of every run.
     */
    private PhotoListData ListAllData = null;
    /**
     * Set to null by refresh and onDetach so the next showPhotos builds a fresh adapter and
     * attaches it to the grid.
     */
    private StickyGridHeadersItemSimpleArrayAdapter mStickyGridHeaderDataAdapter = null;
  
    /**
     * Passed to the queries; for the total count, 0 takes the photo count, 1 the video count and
     * any other value their sum.
     */
    private int fileType = Constants.DISPLAY_FILETYPE;
    /**
     * An empty albumId or the values "-2" and "-3" are treated as not being an album: permission
     * checks are skipped, delete goes to the trash and the upload refresh in onResume is skipped.
     */
    private String albumId = "";
    private String albumName = "";
    private String nameId = "";
    /**
     * 0 means unprotected; any other value limits writes to admins and to the user matching
     * albumOwner, as checkProtection decides.
     */
    private int albumProtection = 0;
    private String albumOwner = "";

    /**
     * Mirrored into the adapter through updateDeleteMode whenever it changes.
     */
    private boolean isDeleteMode = false;
    /**
     * DeleteFile sets it to false, then to true once any selected entry has been processed.
     */
    private boolean needRefresh = true;
    /**
     * Grid position to scroll back to, taken from Constants.CURRNETDISPLAYIDX in onResume.
     */
    private int firstImageIdx = 0;
    private Toast mToast;

    private OnGridModeFileTypeListener mGridModeFileTypeListener = new OnGridModeFileTypeListener();

    /**
     * Set by the date-filter listener; load resets it whenever it starts a new list, and while
     * true the end of load filters the timeline without retaking the mAllTimelineList snapshot.
     */
    private boolean isChangeDateFilter = false;
    private OnTimelineDateFilterListener mTimelineDateFilterListener = new OnTimelineDateFilterListener();
    /**
     * Replaced on each timeline query; the date-filter bar uses its popup listener.
     */
    private DateFilterChoice mDateFilterChoice;

    /**
     * Year-month string compared with getDisplayYearMonth of each timeline group; empty means no
     * month filter. ShowFileType and onViewCreated reset it.
     */
    private String byMonth = "";    
    private int lastFileType = Constants.DISPLAY_FILETYPE;
    /**
     * Set when an upload or add-photo screen is opened; onResume reloads an album once afterwards
     * and then clears the flag.
     */
    private boolean hasUploadeFile = false;
    /**
     * Column width in pixels from calcGridViewColumnWidth; the 130 is used only until the first
     * computation.
     */
    private int gridSize = 130;
    /**
     * Set in onDetach so runnables posted later by a loader do not turn the date-filter bar on for
     * a detached fragment.
     */
    private boolean isExitTimelineThread = false;
    /**
     * Tracks whether the date-filter bar is shown, so loaders do not show it twice and onDetach
     * knows to hide it.
     */
    private boolean isShowDateFilterMode = false;
    /**
     * Created and dismissed only by handlerLoading messages -1 and -2.
     */
    private ProgressDialog loadingDialog = null;
    private Thread mDownloadThread = null;
    private PrepareDownloadList prepareDownload = null;
    
    /**
     * Defaults to admin rights until a session is loaded; checkProtection reads it together with
     * userId.
     */
    private boolean isAdmin = true;
    private String userId ="";
    /**
     * Non-null while the multi-select action mode is active; every path that starts the mode
     * checks it first, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode = null;
    
    /**
     * Host activity, set in onAttach; the loader, delete and dialog code report progress through
     * it.
     */
    private ViewPageFragmentCallback mCallbacks = null;
    private SelectAllThread selectAllThread;
    /**
     * Set only when Chromecast is enabled; onPrepareOptionsMenu adds the cast button only when it
     * is non-null.
     */
    private ChromeCastManager mCastManager;
    private MediaCastListenerImpl mMediaCastListenerImpl;
    private Menu mMenu;    
    private MenuItem mediaRouteMenuItem;

    /**
     * With the no-argument constructor the album fields stay empty, so the fragment shows the
     * general timeline.
     */
    public TimelineViewFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The popup listener handles the per-item menu, whose only handled entry plays the item
        // with another app.
        setPopupMenuItemListener(new OnGridModePopupMenuItemClickListener());
    }

    /**
     * Values are kept only in fields, not in an arguments Bundle, so an instance the system
     * recreates through the no-argument constructor starts with the field defaults.
     */
    @SuppressLint("ValidFragment")
    public TimelineViewFragment(String id, String AlbumName, String NameId, int protection, String owner, int type) {
        albumId = id;
        albumName = AlbumName;
        nameId = NameId;
        searchAction = "";
        albumProtection = protection;
        albumOwner = owner;
        fileType = type;
    }
    /**
     * A running select-all thread is interrupted and joined on the calling thread before the next
     * one starts, so two threads never set the entry flags at the same time.
     */
    private void selectAll(boolean isSelectAll) {
    	if(selectAllThread != null){
    		selectAllThread.interrupt();
        	try {
        		selectAllThread.join();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}
    	selectAllThread = new SelectAllThread(isSelectAll);
    	selectAllThread.start();
    }
    
    /**
     * Sets selectAllMode and the adapter's view state first, then walks allList setting each
     * entry's select flag; interrupt records the stop request in isStop before interrupting the
     * thread.
     */
    private class SelectAllThread extends Thread {
    	private boolean selecteAll = true;
    	private boolean isStop = false;
    	public SelectAllThread(boolean selecteAll){
    		this.selecteAll = selecteAll;
    	}
    	
    	@Override
    	public void interrupt() {
    		isStop = true;
    		super.interrupt();
    	}
    	
		@Override
		public void run() {
			// selectAllMode is what the action mode's select-all item reads to decide whether its
			// next press selects or clears.
			if (selecteAll) {
				selectAllMode = SelectAllMode.SELECT_ALL;
				if(mStickyGridHeaderDataAdapter != null){
					mStickyGridHeaderDataAdapter.selectAllView(true);
				}
				for (int i = 0; i < allList.size(); i++) {
					allList.get(i).setSelect(true);
				}
				
			} else {
				selectAllMode = SelectAllMode.NOT_SELECT_ALL;
				if(mStickyGridHeaderDataAdapter != null){
					mStickyGridHeaderDataAdapter.selectAllView(false);
				}
				for (int i = 0; i < allList.size(); i++) {
					allList.get(i).setSelect(false);
				}
			}
		}
    	
    }
    
    /**
     * INVISIBLE keeps the grid's layout space.
     */
    public void ShowTimeline(boolean isShow) {
        if (isShow) {
            mGridView.setVisibility(View.VISIBLE);
        } else {
        	mGridView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Only the global display mode and column count are updated here; the grid takes the new count
     * when resetGridSize or showPhotos applies Constants.GRID_NUMBER.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }
    }

    /**
     * The width is computed before the adapter update so the cells are redrawn at the new size;
     * the scroll then returns to Constants.TIMELINE_FIRST_INDEX.
     */
    public void resetGridSize() {
        gridSize = calcGridViewColumnWidth(Constants.GRID_NUMBER);
        if (mGridView != null) mGridView.setNumColumns(Constants.GRID_NUMBER);
        if (mStickyGridHeaderDataAdapter != null) {
            mStickyGridHeaderDataAdapter.updateGridSize(gridSize);
            mStickyGridHeaderDataAdapter.notifyDataSetChanged();
        }
        if (mGridView != null) {
            mGridView.setSelection(Constants.TIMELINE_FIRST_INDEX);
        }
    }

    @Override
    public void setFragmentWidth(int width) {
        mFragmentWidth = width;

        resetGridSize();
    }

    public void setSearchAction(String action) {
        searchAction = action;
    }

    /**
     * The month filter is cleared because it belongs to the previous type's list; the reload shows
     * the blocking progress.
     */
    public void ShowFileType(int type) {
        fileType = type;
        byMonth = "";

        refresh(true);
    }

    /**
     * Returns false when the back press was used to leave delete mode and redraw the grid, and
     * true when the caller should handle back itself.
     */
    public boolean backtoRoot() {
        boolean retBack = true;

        if (isDeleteMode) {
            isDeleteMode = false;
            if (mStickyGridHeaderDataAdapter != null) mStickyGridHeaderDataAdapter.updateDeleteMode(isDeleteMode);

            showPhotos(); 
            retBack = false;
        }

        return retBack;
    }

    /**
     * Switches the adapter to delete mode and redraws; always returns true.
     */
    public boolean deletePrepare() {
        isDeleteMode = true;
        if (mStickyGridHeaderDataAdapter != null) mStickyGridHeaderDataAdapter.updateDeleteMode(isDeleteMode);

        showPhotos(); 

        return true;
    }
    
    /**
     * With no adapter the selection counts as empty, which shows the selection-error dialog
     * instead of starting a delete.
     */
    public void deleteData() {
        boolean isDeleteEmpty = true;
        if(mStickyGridHeaderDataAdapter != null){
        	isDeleteEmpty = mStickyGridHeaderDataAdapter.isDeleteEmpty();
        }
        if(isDeleteEmpty){
        	showEmptyDeleteDlg();
        }
        else{
        	 preDeletedFileAuthorityCheck();
        }
    }
    /**
     * checkAlbumPermission returns true when permission is missing, so either a non-writable
     * session or a protected album gives false.
     */
    private boolean hasAuthority(){
    	boolean hasAuthority = true;
    	if(!checkWritableAuthority(session)){
    		hasAuthority = false;
    	}
    	if(checkAlbumPermission()){
    		hasAuthority = false;
    	}
    	return hasAuthority;
    }
    /**
     * Shared error dialog for every action that needs at least one selected entry.
     */
    protected void showEmptyDeleteDlg() {
        new AlertDialog.Builder(getActivity())
        .setMessage(R.string.error_selection)
        .setCancelable(false)
        .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
        .show();
    }
    /**
     * Runs on the main thread and stops at the first selected entry that is not writable. If one
     * is found, the user may still go on to the confirmation dialog; cancelling ends the action
     * mode and delete mode.
     */
    protected void preDeletedFileAuthorityCheck(){
    	mCallbacks.onDataStart();
    	boolean userLackOfAuthority = false;
    	for(int i=0;i<mSelectedList.size();i++){
    		if(!Utils.getFileWritableAuthority(session, mSelectedList.get(i))){
    			userLackOfAuthority = true;
    			break;
    		}
    	}
    	mCallbacks.onDataComplete();
    	if(userLackOfAuthority){
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.str_user_may_have_no_authority_on_this_actions).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	 showDeleteConfirmDlg();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if(mActionMode != null){
                    	mActionMode.finish();
                    }
                    mCallbacks.onDeleteComplete();
                    isDeleteMode = false;
                	showPhotos();
                }
            }).show();	
    	}
    	else{
    		showDeleteConfirmDlg();
    	}
    }
    /**
     * The trash message is used for the same album ids for which DeleteFile calls deleteFile or
     * deleteVideo instead of removing the entry from an album.
     */
    protected void showDeleteConfirmDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int sting_index = R.string.confirm_to_remove_file;
        if (albumId.isEmpty() || albumId.equals("-2") || albumId.equals("-3")) {
            sting_index = R.string.confirm_to_delete_file_into_trash;
        }
        builder.setMessage(sting_index).setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resets the controller before starting the thread, so a cancel from an
                    // earlier command does not stop the new delete at its first check.
                    mCommandResultController.reset();
                    mProcessThread = new Thread(new DeleteFile());
                    mProcessThread.start();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if(mActionMode != null){
                    	mActionMode.finish();
                    }
                    isDeleteMode = false;
                    // Cancelling the delete ends the action mode, leaves delete mode in the
                    // adapter and redraws the grid.
                    mStickyGridHeaderDataAdapter.updateDeleteMode(isDeleteMode);
                    showPhotos();
                }
            }).show();
    }

    /**
     * Order matters: the menu is disabled and progress shown first, the adapter is dropped so
     * showPhotos builds a new one, and the action mode is finished before the loader clears the
     * list it was selecting from. true reports progress through mCallbacks.onDataStart; false
     * sends message 1 to the dynamic UI controller.
     */
    public void refresh(boolean blockRefress) {
        createFileSelectDlg(false, "", true);
        DebugLog.log(">>>>>>>>refresh>>> switchOptionMenuStatus:false");
        switchOptionMenuStatus(false); 
        if(getActivity() != null && !getActivity().isFinishing()){
        	if (blockRefress) {
        		if(mCallbacks != null){
        			mCallbacks.onDataStart();
        		}
        	} else {
        		handlerDynamicUIComponetContorller.sendEmptyMessage(1);
        	}
        }
        mStickyGridHeaderDataAdapter = null;
        
        if(mActionMode != null){
        	mActionMode.finish();
        }
        refreshXmlDataList(true);
    }

  	@Override
  	public void onAttach(Activity activity) {
  		super.onAttach(activity);
  		if(mCommandResultController == null){
  			mCommandResultController = new CommandResultController();
  		}else{
  			mCommandResultController.reset();
  		}
  		Intent intent = activity.getIntent();
        if (intent != null) {
            mCurrentServer = (Server) intent.getParcelableExtra("server");                
        }
        if (!(activity instanceof ViewPageFragmentCallback)) {
            throw new IllegalStateException(
                "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ViewPageFragmentCallback) activity;
  	}
    
  	@Override
  	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {

  		super.onCreateOptionsMenu(menu, inflater);
  		
  	}
  	
  	/**
  	 * The whole menu is cleared and rebuilt on every call, except while the player is full screen,
  	 * when the menu is left unchanged.
  	 */
  	@Override
  	public void onPrepareOptionsMenu(Menu menu) {
  		
  		if (getActivity()!=null && getActivity() instanceof MainPhotosActivity) {
    		
        	if(((MainPhotosActivity)getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN){
        	          
        		MenuInflater inflater = getActivity().getMenuInflater();
      	  		menu.clear();
        		if (MediaPlayerManager.getInstance().canShowChromeCastIcon()&&mCastManager!=null) {
                    inflater.inflate(R.menu.chrome_cast_menu, menu);
                    mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
                }
        		
        		if(MultiZoneManager.getInstance().isCanShowDeviceOutputMenu() ){
            		inflater.inflate(R.menu.action_menu_multizone_item, menu);
            		MenuItem tItem = menu.findItem(R.id.action_select_output_device);
            		if(tItem != null ){
            			MultiZoneUtil.menuItemIconChange(tItem,MultiZoneManager.getInstance().getRenderDeviceOutputMode() , false);
            		}
            	}
        		
                // With IN_ACTION_MODE 0 the menu depends on the album id and the select-menu type;
                // with 1 the search icon is removed from whichever menu was inflated.
                if (Constants.IN_ACTION_MODE == 0) {
                
                    if(Constants.SELECTMENU_TYPE != 6){        
                        if (albumId.equals("")) {
                            inflater.inflate(R.menu.action_menu_timeline, menu);
                        } else if (albumId.equals("-2") || albumId.equals("-3")) {
                            inflater.inflate(R.menu.action_menu_timeline_recently, menu);
                        } else {
                            if(Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5){
                            	inflater.inflate(R.menu.action_menu_timeline_smartalbum, menu);
                            }
                            else{
                            	inflater.inflate(R.menu.action_menu_timeline_album, menu);
                            }
                        }
                    }else{
                        inflater.inflate(R.menu.action_menu_face, menu);
                    }
                }
                else if (Constants.IN_ACTION_MODE == 1){
                	if(Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5){
                    	inflater.inflate(R.menu.action_menu_timeline_smartalbum, menu);
                    }else if(Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 4){
                    	inflater.inflate(R.menu.action_menu_timeline_album, menu);
                    }else{
                    	inflater.inflate(R.menu.search_menu, menu);
                    }
                	menu.removeItem(R.id.search);  //if already in search activity , no search icon
                }
        		super.onPrepareOptionsMenu(menu);
        	}    		
    	}	
  		 
  	}
  	/**
  	 * upload and addphoto set hasUploadeFile so onResume reloads the album after returning.
  	 */
  	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
        
        case R.id.search:
        	if(mMainPhotoActivity != null){
        		mMainPhotoActivity.doAction(4);
        	}
        	
            return true;

        case R.id.upload:
            // Upload needs both a writable session and album permission; otherwise a read-only
            // toast is shown.
            if (!checkWritableAuthority(session)) {
                Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
                
            } else if (checkAlbumPermission()) {
                Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
               
            } else {
            	if(mMainPhotoActivity != null){
            		hasUploadeFile = true;
                	mMainPhotoActivity.doAction(3);
            	}               
            }
            return true;
            
        case R.id.viewMode:
        	
        	// When the entry below the top of the back stack is a ConditionSearchFragment, that
        	// fragment shows the view-mode dialog; otherwise the activity does.
        	if(getFragmentManager().getBackStackEntryCount() >= 2){
        		String TagName = getFragmentManager().getBackStackEntryAt(
        				getFragmentManager().getBackStackEntryCount() - 2).getName();
        		if(TagName != null){
        			Fragment tParent = getFragmentManager().findFragmentByTag(TagName);
        			if(tParent != null && tParent instanceof ConditionSearchFragment){
        				((ConditionSearchFragment)tParent).createViewModeDialog();
            			return true;
        			}
        		}
        	}
        	if(mMainPhotoActivity != null){
        		mMainPhotoActivity.createViewModeDialog();
        	}
        	
        	return true;
        case R.id.multiple_select:
        	if(mActionMode == null){
        		// Guarded by mActionMode so a second press does not start a second action mode;
        		// the activity also keeps a reference to the mode.
        		mActionMode = (mActivity).startSupportActionMode(new ActionBarCallBack());
            	if (getActivity() instanceof MainPhotosActivity) {
            		((MainPhotosActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
            	}
        	}
			return true;
        case R.id.refresh:
        	refresh(true);
        	return true;
        case R.id.addphoto:
            
            if(checkAlbumPermission()){
                Toast.makeText(getActivity(), R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
                return true;
            }
            hasUploadeFile = true;
            
            // The album id is passed so the picker adds photos to this album;
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task.
            Intent intentAdd = new Intent();
            intentAdd.putExtra("server", mCurrentServer);
            intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("albumId", albumId);
            intentAdd.putExtras(bundle);
            intentAdd.setClass(getActivity(), SelectSharedPhotosActivity.class);
            startActivity(intentAdd);
            // break leads to the final return true, so the item counts as handled.
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
  	
    /**
     * The grid and empty-state layouts come from fragment_item_grid; onViewCreated looks them up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	super.onCreateView(inflater, container, savedInstanceState);

    	mRootView = inflater.inflate(R.layout.fragment_item_grid, container, false);
    	initDynamicLoadUIComponet((ViewGroup) mRootView);

		if (CommonResource.isChromeCastEnable) {
			mCastManager = UILApplication.getCastManager(getActivity());
		}
        return mRootView;
    }

    /**
     * Sets the exit flag before hiding the date-filter bar so loader runnables still in the queue
     * leave it hidden, and drops the adapter so a new view gets a fresh one.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        isExitTimelineThread = true;

        if (isShowDateFilterMode) {
            isShowDateFilterMode = false;
            showDateFilterMode(false);    
        }

        mStickyGridHeaderDataAdapter = null;
    }
    /**
     * The loader thread is interrupted, pending server requests are cancelled through
     * cancelController, and queued messages of four handlers are removed so none of them runs
     * against the destroyed view.
     */
    @Override
  	public void onDestroy() {
  		super.onDestroy();
  		if(mProcessThread != null){
  			mProcessThread.interrupt();
  			mProcessThread = null;
  		}
  		if(cancelController != null){
  			cancelController.setCancel();
  		}
  		if(mActionMode != null){
        	mActionMode.finish();
        }
  		handlerLoading.removeCallbacksAndMessages(null);
  		handlerOnNasXmlDataFinished.removeCallbacksAndMessages(null);
  		handlerDisable.removeCallbacksAndMessages(null);
  		handDel.removeCallbacksAndMessages(null);
  	}
    @Override
    public void onPause() {
        super.onPause();
    }
   
    /**
     * Header clicks are ignored, and long presses on headers are consumed by returning true.
     */
    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> parent, View view, long id) {

        return true;
    }

    
    /**
     * Returns true when access is missing: only for a real album id whose protection check fails.
     * Example: albumId "12", albumProtection 1, not admin, userId "u1", albumOwner "u2" gives
     * true.
     */
    private  boolean checkAlbumPermission() {
        boolean albumNoPermission = false;
        if(!albumId.isEmpty() && !albumId.equals("-2") && !albumId.equals("-3") && !checkProtection()) {
            albumNoPermission = true;
        }
        return albumNoPermission;     
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != GridView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Marks the base fragment as being in timeline grid mode before any grid setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hasTimelineMode = true;
        isInGridMode = true;
        
        mGridView = (GridView) view.findViewById(R.id.asset_grid);
        mGridView.setOnItemClickListener(this);
        DebugLog.log("timeline view onViewCreated");
        if (savedInstanceState != null) {
            mFirstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        nofileLayoutAll = (RelativeLayout) mRootView.findViewById(R.id.noFileLayoutAll);
		// An empty click listener makes the empty-state layout consume taps, so they do not reach
		// the views beneath it.
		nofileLayoutAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

        setFileTypeListener(mGridModeFileTypeListener);
    	showFileSelectDlg(true);
    	setHasOptionsMenu(true); 
    	
    	byMonth = "";
    	
    	// Without loaded data a full load starts; when ListAllData survives from an earlier view,
    	// the grid and the date-filter bar are rebuilt from memory without a server call.
    	if (ListAllData == null) {
		    refresh(true);
		} else {
            if (ListAllData.getList() != null && ListAllData.getList().size() > 0) {
                isShowDateFilterMode = true;
            } else {
                isShowDateFilterMode = false;
            }

            CommonResource.shouldDateFilterVisible = isShowDateFilterMode;
            if (mDateFilterChoice != null && mDateFilterChoice.getDatePopupListener() != null) {
                showDateFilterModeListener(mDateFilterChoice.getDatePopupListener());
            } else {
                showDateFilterModeListener(null);
            }
            showDateFilterMode(isShowDateFilterMode);
		    showPhotos();
		    getActivity().supportInvalidateOptionsMenu();
        }

        switchOptionMenuStatus(true);
    }

    /**
     * The view width is measured here because it is available only after layout.
     */
    @Override
    public void onResume() {        
        super.onResume();

        mFragmentWidth = mRootView.getWidth();

        DebugLog.log("~ void onResume()");

        // When another screen stored a page and index, entries it loaded beyond allList are
        // appended. Example: allList 40 and MEDIA_LIST 60 copy entries 40 to 59, then the grid
        // scrolls to the stored index and the slideshow info is cleared.
        if (Constants.CURRNETPAGE != -1 && Constants.CURRNETDISPLAYIDX != -1) { 
            DebugLog.log("=========  onResume()  Constants.MEDIA_LIST.size:" + Constants.MEDIA_LIST.size());
            DebugLog.log("=========  onResume()  allList.size:" + allList.size());

            currentPage = Constants.CURRNETPAGE;
            firstImageIdx = Constants.CURRNETDISPLAYIDX;

            if (Constants.MEDIA_LIST.size() > allList.size()) {
                DebugLog.log("~ void onResume() currentPage : "+currentPage);
                
                for (int i = allList.size() ; i < Constants.MEDIA_LIST.size() ; i++) {
                    MediaEntry item = new MediaEntry(Constants.MEDIA_LIST.get(i));
                    allList.add(item);
                }
                DebugLog.log("~ void onResume() allList size : "+allList.size());
            }

            showPhotos();

            mGridView.setSelection(firstImageIdx);

            Utils.cleanSlideshowInfo();
    
        }
        
        if(mActionMode != null){
        	mActionMode.finish();
        }
        
        // Reloads a real album after an upload or add-photo screen, without the blocking progress.
        if (!albumId.isEmpty() && !albumId.equals("-2") && !albumId.equals("-3") && hasUploadeFile) {
            refresh(false);
        }
        
        hasUploadeFile = false;
    }

    /**
     * Runs on the loader thread; a new DateFilterChoice is built each time from the current
     * filters, and its result code is stored in queryResult2 as well as returned.
     */
    private int getCurrentTimelineList() {
    	mDateFilterChoice = new DateFilterChoice(mActivity, mPhotoStationAPI, ListTimeline, session,
    			fileType, searchAction, albumId, nameId, Constants.NOW_SELECT_POLICY,
    			mCommandResultController);
    	mDateFilterChoice.setDateFilterListener(mTimelineDateFilterListener);
    	queryResult2 = mDateFilterChoice.getTimelineListFromNAS();

    	return queryResult2;
    }
  
    /**
     * Chooses the file-type selector and the action-bar title from the album name, the
     * validNASFWversion check against "4.1.0", isTASDevice and USE_CUSTMIZE_FILE_SELECT_UI; false
     * hides the selector and shows the menu title or the search label.
     */
    public void showFileSelectDlg(boolean isShow) {
        
    	if (getActivity() == null) return ;
    	
		if (isShow) {
			if (!albumName.isEmpty()) {
				if(!ErrorCode.validNASFWversion("4.1.0", mCurrentServer.getFWversion()) || BoxServerHelper.isTASDevice()){
					createFileSelectDlg(false, albumName, true);
					getActivity().getActionBar().setTitle(albumName);
				}
				else{
					if(Constants.USE_CUSTMIZE_FILE_SELECT_UI){
						createFileSelectDlg(nameId.isEmpty(), albumName, true);
						getActivity().getActionBar().setTitle(nameId.isEmpty()?"":albumName);
						
					}
					else{
						createFileSelectDlg(nameId.isEmpty(), albumName, false);						
						getActivity().getActionBar().setTitle(albumName);
					}
				}

			} 
			else {
				if(!BoxServerHelper.isTASDevice()){
					if(Constants.USE_CUSTMIZE_FILE_SELECT_UI){
						createFileSelectDlg(true, Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)), true);
						getActivity().getActionBar().setTitle("");						
					}
					else{
						createFileSelectDlg(true, Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)), false);
						getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
					}
				}else{
					createFileSelectDlg(false, Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)), false);
					getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
				}
			}
		} else {   
			createFileSelectDlg(false, "", true);
			 if(searchAction.isEmpty()){
				 getActivity().getActionBar().setTitle(Utils.getSlecetMenuString(getActivity(), Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE)));
			 }
			 else{
				 getActivity().getActionBar().setTitle(R.string.label04);
			 }
		}
	} 
	/**
	 * With entries, it creates the adapter once or updates it in place, shows one toast if any
	 * entry's thumbnail is not scanned, attaches the adapter and listeners when the grid has none
	 * or the adapter is new, and restores the scroll. Without entries, the empty layout shows
	 * either "no files" or the load error, chosen by queryResult2.
	 */
	private void showPhotos() {
	    if (getActivity() == null) return ;

	    if (allList.size() > 0) {
	        if (nofileLayoutAll != null) nofileLayoutAll.setVisibility(View.INVISIBLE);

	        gridSize = calcGridViewColumnWidth((View) getView(), Constants.GRID_NUMBER);
	        boolean newAdapterFlag = false;
	        if (mStickyGridHeaderDataAdapter == null) {
	            mStickyGridHeaderDataAdapter = new StickyGridHeadersItemSimpleArrayAdapter<MediaEntry>(getActivity().getApplicationContext(),
	                this, allList, ListTimeline, mCurrentServer, session, gridSize);
	            mStickyGridHeaderDataAdapter.setActionModeHandler(mChangeActionModeHandler);              
	            mStickyGridHeaderDataAdapter.setOnPhotoItemClickListener(new BaseFragment.MyPhotoMenuItemClickListener());
	            newAdapterFlag = true;
	        } else {
	        	mStickyGridHeaderDataAdapter.updateList(allList);
	        	mStickyGridHeaderDataAdapter.notifyDataSetChanged();
	        }
	        
	        for(MediaEntry t : allList){
	        	if(!t.isScanned()){
	        		Toast.makeText(mActivity, R.string.thumbnail_is_not_ready_listmode, Toast.LENGTH_SHORT).show();
	        		break;
	        	}
	        }
	        
	        // Listeners and the column count are set only with a new adapter; item clicks go
	        // through OnItemSingleClickListener.
	        if ((mGridView.getAdapter() == null) || newAdapterFlag) {
	        	mGridView.setAdapter(mStickyGridHeaderDataAdapter);
	        	mGridView.setOnItemClickListener(new OnItemSingleClickListener(new ContentOnItemClickListener()));

	        	mGridView.setOnItemLongClickListener(new ContentOnItemLongClickListener());
	        	
	            mGridView.setNumColumns(Constants.GRID_NUMBER);
	        }
	        
	        mGridView.setSelection(mFirstVisible);

	        ((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(this);
	        ((StickyGridHeadersGridView) mGridView).setOnHeaderLongClickListener(this);
	        ((StickyGridHeadersGridView) mGridView).setOnHeaderGetNextPageListener(this);
	        ((StickyGridHeadersGridView) mGridView).setOnHeaderImageloaderListener(this);
	      
	    } else {
	    	  TextView noSuchTypeofFileTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
	    	  if(queryResult2 == 0){
	    		  noSuchTypeofFileTextView.setText(R.string.noAll);
	    	  }
	    	  else{
	    		  noSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
	    	  }
	    	 
	   	      if (nofileLayoutAll != null) nofileLayoutAll.setVisibility(View.VISIBLE);

	    }
	}

    /**
     * Choice mode exists only from API 11, so older devices skip the call.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (Build.VERSION.SDK_INT >= 11) {
            mGridView.setChoiceMode(activateOnItemClick
                ? GridView.CHOICE_MODE_SINGLE
                : GridView.CHOICE_MODE_NONE);
        }

    }
 
    /**
     * On INVALID_POSITION the previously activated position is unchecked rather than the argument.
     */
    @SuppressLint("NewApi")
    private void setActivatedPosition(int position) {
        if (position == GridView.INVALID_POSITION) {
            mGridView.setItemChecked(mActivatedPosition, false);
        } else {
            mGridView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Reached when a header asks for more items; loads the next page with the finish handler
     * enabled.
     */
    @Override
    public void onHeaderNextPageClick() {
        DebugLog.log("onHeaderNextPageClick");
        getNextPageXmlList(true);
    }
 
    /**
     * Passes the header's pause or resume request to the adapter's image loader.
     */
    @Override
	public void onHeaderImageloader(boolean isPause){
		if(mStickyGridHeaderDataAdapter != null){
			mStickyGridHeaderDataAdapter.imageloaderHande(isPause);
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    /**
     * Permission is granted for unprotected albums (0), for admins, and for the user whose id
     * equals albumOwner.
     */
    private boolean checkProtection() {
        boolean hasPermission;
        if (albumProtection == 0) {
            hasPermission = true;
        } else {
            hasPermission = false;
            if (isAdmin) {
                hasPermission = true;
            } else if (userId.equals(albumOwner)) {
                hasPermission = true;
            }
        }
        return hasPermission;
    }
    
  	/**
  	 * With mMode 0, photos and videos start streaming at the tapped position with the paging and
  	 * sort state, so the player can go on fetching pages; other media types are ignored. In
  	 * selection mode the tap toggles the entry's flag and the adapter's selection.
  	 */
  	class ContentOnItemClickListener implements AdapterView.OnItemClickListener {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
  			MediaEntry bean = allList.get(position);
  			if (mMode == 0) {
  				menuTypeTemp = Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE);
  				if ("photo".equals(bean.getMediaType())) {
  					// The 10 ms delay lets the click finish first; the Handler is created on the
  					// main thread, so the player starts there.
  					new Handler().postDelayed(new Runnable() {
  						@Override
  						public void run() {
  							int realIdx = position;
  							MediaPlayerManager.getInstance()
  							.setContentStreaming(allList, realIdx, currentPage,
  									totalItemCount, menuTypeTemp, fileType,
  								5, sortItem, sortOrder, hasAuthority(), false);
  						}
  					}, 10);
  				} 
  				if ("video".equals(bean.getMediaType())) {
  					new Handler().postDelayed(new Runnable() {
  						@Override
  						public void run() {
  							int realIdx = position;
	  						MediaPlayerManager.getInstance()
	  							.setContentStreaming(allList, realIdx, currentPage,
	  									totalItemCount, menuTypeTemp, fileType,
	  									5, sortItem, sortOrder, hasAuthority(), false);
  						}
  					}, 10);
  				}
  			} else {
  				bean.setSelect(!bean.isSelect());
  				if(mStickyGridHeaderDataAdapter != null){
  				mStickyGridHeaderDataAdapter.toggleSelection(position);
  				}
  			}
  		} 
  	}
	 
  	/**
  	 * Starts the action mode if none is active and returns false, leaving the long press
  	 * unconsumed.
  	 */
  	class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(mActionMode == null){
				mActionMode = mActivity.startSupportActionMode(new ActionBarCallBack());
				if(getActivity() instanceof MainPhotosActivity){
					((MainPhotosActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
				}
			}
			return false;
		}
  		
  	}
    
	
    /**
     * Stores the chosen month and reloads with the blocking progress.
     */
    class OnTimelineDateFilterListener implements OnDateFilterListener {

		@Override
		public void invokeDateFilter(String date) {

    	    isChangeDateFilter = true;
    	    
    	    byMonth = date;
            refresh(true);
		}

    }
    
    /**
     * Invoked from the file-type selector; reloads with the new type and no month filter.
     */
    class OnGridModeFileTypeListener implements OnFileTypeListener {

    	@Override
		public void invokeFileTypeSelect(int type) {
    		
    		ShowFileType(type);
		}
		
	}
    
    /**
     * -1 shows the loading dialog, -2 dismisses and drops it, and any other what is a progress
     * index from the download preparation.
     */
    private Handler handlerLoading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case -1:
                    if(loadingDialog == null) {
                        loadingDialog = new ProgressDialog(getActivity());
                    }        
                    if(loadingDialog != null) {
                        if(isAdded()) {
                            CharSequence charSequence = getString(R.string.dialogLoading);
                            loadingDialog.setMessage(charSequence);
                        }
    
                        loadingDialog.setCancelable(false);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();
                    }
                    break;
                case -2:
                    if(loadingDialog != null && loadingDialog.isShowing()) {
                    	loadingDialog.dismiss();
                    }
                    loadingDialog = null;
                    break;
                default:
                    // progress of the download preparation: current index out of the selection size
                    int nowFileIdx = msg.what;
                    // The index must lie between 0 and the selection size; example: what 3 with 10
                    // selected gives the loading text followed by "( 3 / 10 )".
                    if(nowFileIdx <= mSelectedList.size() && nowFileIdx >=0) {
                        CharSequence charSequence = getString(R.string.dialogLoading) + new StringBuilder("( ").append(nowFileIdx).append(" / ").append(mSelectedList.size()).append(" )").toString();
                        loadingDialog.setMessage(charSequence);
                    }
                    break;
            }
            
        }
    };

    /**
     * Sent by DeleteFile after every selected entry has been processed; leaves delete mode and
     * reloads the list.
     */
    private  Handler handDel = new Handler() {
    	public void handleMessage(Message msg) {
    		isDeleteMode = false;
    		mStickyGridHeaderDataAdapter.updateDeleteMode(isDeleteMode);
    		refresh(true);
    	}
    };

    /**
     * Runs after the append runnable posted by load, because both go through this handler's queue;
     * it draws the grid, ends the progress, notifies the callbacks and sets the menu and title.
     */
    private Handler handlerOnNasXmlDataFinished = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showPhotos();
            if (getActivity() != null && !getActivity().isFinishing()) {
                handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
                if (mCallbacks != null) {
                    mCallbacks.onDataComplete();
                    mCallbacks.onNextPageComplete();
                }
            }
            // While the drawer is open the menu stays disabled and the global refresh and
            // menu-change flags are cleared.
            if (!CommonResource.isDrawerOpen) {
                switchOptionMenuStatus(true);
                DebugLog.log(">>>>>>>>Handler handler>>> true");
            } else {
                switchOptionMenuStatus(false);
                DebugLog.log(">>>>>>>>Handler handler>>> false");
                CommonResource.REFRESHING_STATUS = false;
                CommonResource.CHANGE_MENU_EVENT = false;
            }
            if (getActivity() != null && getActivity() instanceof MainPhotosActivity
                    && ((MainPhotosActivity) getActivity()).miniPlayerDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN) {
                // With IN_ACTION_MODE 1, the selector is shown only for an album on a server
                // passing the 4.1.0 check, and not when this fragment's tag is
                // "codition_search_child".
                if (Constants.IN_ACTION_MODE == 1) {
                    if (ErrorCode.validNASFWversion("4.1.0", mCurrentServer.getFWversion())) {
                        if (!albumId.isEmpty()) {
                            if (getTag().equals("codition_search_child")) {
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
                } else {
                    showFileSelectDlg(true);
                }
            }
        }
    };

    /**
     * Hides the grid while keeping its layout space.
     */
    private Handler handlerDisable = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mGridView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Keeps mSelectItemCount in step with the adapter: 0 adds or removes one, 4 sets the count to
     * arg1, and 5 ends selection mode and clears all flags; every message then updates the
     * action-mode title and redraws the grid.
     */
    public Handler mChangeActionModeHandler = new Handler() {	

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case 0:
	                // a single item was checked (arg1 == 1) or unchecked
	                if(msg.arg1 == 1) {
	                    mSelectItemCount += 1;
	                } else {
	                    mSelectItemCount -= 1;
	                }
	                break;	
	                
	            // The adapter reports an absolute count, as after select all.
	            case 4:
	            	mSelectItemCount = msg.arg1;
	                break;
	            	
	            // Sent by onDestroyActionMode; it falls through to default, which only breaks.
	            case 5:
	            	mMode = 0;
	            	selectAll(false);
	            default:
	                break;
	        } 
	        
	        if(isAdded()){
	        	if (mActionMode != null) {
	        		String textSelected = mActivity.getResources().getString(R.string.str_item_selected);
	        		
	        		mActionMode.setTitle(mSelectItemCount + " " + textSelected);
	        	}
	        	
	        }
	        if (mStickyGridHeaderDataAdapter != null) {
	        	mStickyGridHeaderDataAdapter.notifyDataSetChanged();
	        }   	
	    }

    };


    /**
     * Starts a new loader without stopping a running one. mProcessThread then refers only to the
     * newest thread, and the loaders run one at a time.
     */
    @Override
    public void refreshXmlDataList(boolean isCalledFromMember) { 
        mProcessThread = new Thread(new LoadNasXmlList(true, isCalledFromMember));
        mProcessThread.start();
    }
    
    @Override
    public void getFirstPageXmlList(boolean isCalledFromMember) {
    }
    
    /**
     * The page number is raised to at least 1, progress shows only from page 2 while items remain,
     * and a loader starts only when none is alive and allList is shorter than totalItemCount.
     * Before the first load totalItemCount is -1, so allList.size() < -1 is false and nothing
     * starts.
     */
    @Override
    public void getNextPageXmlList(boolean isCalledFromMember) {
        if (currentPage < 1 ) {
            currentPage =1;
        } 
        if (currentPage >= 2 && totalItemCount != 0 && allList.size() < totalItemCount) {
            handlerDynamicUIComponetContorller.sendEmptyMessage(1);
        }
        
        // Resets the controller so a cancel from earlier does not end this load at its first
        // check.
        mCommandResultController.reset();
        if (mProcessThread != null && mProcessThread.isAlive()) {
            DebugLog.log("timeline view mProcessThread != null && mProcessThread.isAlive()");
        } else {
        	if(totalItemCount != 0 && allList.size() < totalItemCount ){
        		mProcessThread = new Thread(new LoadNasXmlList(false, isCalledFromMember));
        		mProcessThread.start();
        	}
        }
    }
    
    /**
     * A finish message is sent only when isCalledFromMember is true, so a load started with false
     * updates the data without redrawing the grid.
     */
    @Override
    public void onXmlDataChangeFinished(boolean isCalledFromMember) {
    	if(isCalledFromMember){
    		handlerOnNasXmlDataFinished.sendEmptyMessage(0);

    	}
    	
    }

    /**
     * newData true starts again from page 1 and replaces allList; false fetches the next page and
     * appends to it.
     */
    private class LoadNasXmlList implements Runnable {  
        public boolean newData = true;
        public boolean isCalledFromLocal = true;
        public LoadNasXmlList(boolean getNewList, boolean ISCalledFromLocal) {
            newData = getNewList;
            isCalledFromLocal = ISCalledFromLocal;        
        }
        
        public void run() {
            synchronized (mLoadLock) {
                load();
            }
        }

        /**
         * Cancellation is checked before the session is acquired and again before the query, so a
         * cancelled load leaves the lists untouched and sends no finish message.
         */
        private void load() {
        	if(mCommandResultController.isCancelled()){
        		return;
        	}
    		session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController);
    		 if (mPhotoStationAPI == null) {
    		     mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
    		 }
             
             // isAdmin and userId come from the session so checkProtection has the current user.
             isAdmin = session.isAdmin();
             userId = session.getServerUserID();

            if (ListAllData == null) {
                ListAllData = new PhotoListData();
            } else {
            	ListAllData.clear();
            }

            if (ListTimeline == null) {
            	ListTimeline = new PhotoTimelineListData();
            }

            sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
            sortOrder = Constants.SYSTEMSETTING_INFO.getSortOrder();
            
            if(mCommandResultController.isCancelled()){
        		return;
        	}
            // A new list restarts at page 0, clears both data holders and drops the pending
            // date-filter change.
            if(newData) {
                currentPage = 0;
                ListTimeline.clear();
                ListAllData.clear();

                isChangeDateFilter = false;
            }

            // A negative page is raised to 0 before the increment, so a new list asks for page 1;
            // after page 2, the next load asks for page 3.
            if (currentPage < 0 ) {
                currentPage =0;
            } 
            currentPage++;

            // Binds the controller so onDestroy can cancel the running request through
            // cancelController.
            cancelController.setObject(mCommandResultController);
            if(searchAction.isEmpty()) {
                queryResult1 = mPhotoStationAPI.getTimelineItemListXML(ListAllData, currentPage, fileType,
                		albumId, nameId, byMonth, Constants.NOW_SELECT_POLICY, cancelController);
               
				// With no items, the date-filter bar is hidden on the main thread and the timeline
				// query is skipped.
				if (ListAllData.getList().size() == 0) {
					CommonResource.shouldDateFilterVisible = false;
					mActivity.runOnUiThread(new Runnable() {
						
	                    public void run() {
	                    	showDateFilterModeListener(null);
	                        showDateFilterMode(false);  
	                    }
	                });    			
				}
				else{
	                CommonResource.shouldDateFilterVisible = true;
	                queryResult2 = getCurrentTimelineList();
	                
	                int timelineSize = 0;
	                if (mDateFilterChoice != null) timelineSize = mDateFilterChoice.getDateFilterTimelineListSize();
	                // The bar is shown only when the timeline query returned 0 with at least one
	                // group, and neither a detach nor an earlier load has already handled it.
	                if (queryResult2 == 0 && timelineSize > 0) {
	                    mActivity.runOnUiThread(new Runnable() {
	                        public void run() {

	                            showDateFilterModeListener(mDateFilterChoice.getDatePopupListener());

	                        	if (!isExitTimelineThread && !isShowDateFilterMode) {
	        			            isShowDateFilterMode = true;
	        			            showDateFilterMode(true);	        			           
	        			        }  
	                        }
	                    });
	                }
				}
            } else {
                // Same as the timeline branch, with searchAction added to the query.
                queryResult1 = mPhotoStationAPI.searchTimelineItemListXML(ListAllData, currentPage, fileType,
                		searchAction, albumId, nameId, byMonth, Constants.NOW_SELECT_POLICY, cancelController);
                if (ListAllData.getList().size() == 0) {
                    CommonResource.shouldDateFilterVisible = false;
                    mActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            showDateFilterModeListener(null);
                            showDateFilterMode(false);  
                        }
                    });             
                }
                else{
                    CommonResource.shouldDateFilterVisible = true;
                    queryResult2 = getCurrentTimelineList();
                    
                    int timelineSize = 0;
                    if (mDateFilterChoice != null) timelineSize = mDateFilterChoice.getDateFilterTimelineListSize();
                    if (queryResult2 == 0 && timelineSize > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {

                                showDateFilterModeListener(mDateFilterChoice.getDatePopupListener());

                                if (!isExitTimelineThread && !isShowDateFilterMode) {
                                    isShowDateFilterMode = true;
                                    showDateFilterMode(true);                             
                                }  
                            }
                        });
                    }
                }
            }
            // The snapshot of all groups is retaken only after a successful timeline query outside
            // a filter change; ListTimeline then holds either the first group whose year-month
            // equals byMonth or every group.
            if (queryResult2 == 0 || isChangeDateFilter) {
                if (!isChangeDateFilter) {
                    mAllTimelineList.clear();
                    ArrayList<PhotoTimeLineEntry> timelineList = ListTimeline.getTimelineList();
                    for(PhotoTimeLineEntry p : timelineList){
                    	mAllTimelineList.add(p);
                    }
                }

                if (!byMonth.isEmpty()) {
                	if(mDateFilterList.size()>0){
                		mDateFilterList.clear();                		
                	}
                    for (int index = 0 ; index < mAllTimelineList.size() ; index++) {
                        if (mAllTimelineList.get(index).getDisplayYearMonth().equals(byMonth)) {
                            mDateFilterList.add(mAllTimelineList.get(index));
                            break;
                        }
                    }
                    ListTimeline.setAllItem(mDateFilterList);
                } else {
                    ListTimeline.setAllItem(mAllTimelineList);
                }


            }

            // Records the type the list was loaded with.
            lastFileType = fileType;

            // final copies let the runnable on the main thread use this run's values.
            final boolean clearList = newData;
            final ArrayList<MediaEntry> pageList = new ArrayList<MediaEntry>();
            if (newData) {

              photoCount = 0;
              videoCount = 0;
              totalItemCount = 0;
            }
            
            // Entries are added only when both the page and the timeline have content. On page 1
            // the totals are set; example: photoCount 120, videoCount 30 and fileType 2 give
            // totalItemCount 150.
            if (ListAllData.getList().size() > 0 && ListTimeline.getTimelineList().size() > 0) {
                pageList.addAll(ListAllData.getList());

                if (currentPage == 1) {
                  photoCount = ListAllData.getPhotoCount();
                  videoCount = ListAllData.getVideoCount();

                  if (fileType == 0) {
                      totalItemCount = photoCount;
                  } else if (fileType == 1){
                      totalItemCount = videoCount;
                  } else {
                      totalItemCount = photoCount + videoCount;
                  }
                }

            } 

            // Posted before onXmlDataChangeFinished sends its message to the same handler, so
            // allList is updated before showPhotos runs.
            handlerOnNasXmlDataFinished.post(new Runnable() {
                public void run() {
                    if (clearList) allList.clear();
                    if (!pageList.isEmpty()) {
                        allList.addAll(pageList);
                        Utils.toMediaList(allList);
                    }
                }
            });

            // Signals completion, which redraws the grid only for loads started with
            // isCalledFromMember true.
            onXmlDataChangeFinished(isCalledFromLocal);
        }
    }

    /**
     * Runs on a worker thread over allList: each selected entry is removed from the album for real
     * album ids, or deleted otherwise, choosing the video call for any type other than photo. A
     * cancel found before or after an entry ends the loop early; otherwise handDel reloads the
     * list.
     */
    private class DeleteFile implements Runnable  {  
        @Override
        public void run() {
        	if (mPhotoStationAPI == null) {
        	     mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
        	}
            PhotoListData deleteData = new PhotoListData();
            needRefresh = false;

            mCallbacks.onDataStart();
            
            
    		cancelController.setObject(mCommandResultController);
    		
            for(int i=0 ; i<allList.size() ; i++) {
            	// Checked at the start of each pass, so a cancel stops before the next entry is
            	// sent and also sends -1 to the dynamic UI controller.
            	if(mCommandResultController.isCancelled()){
            		mCallbacks.onDataComplete();
            		handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
            		return;
            	}
                MediaEntry bean = allList.get(i);

                if(bean.isSelect()) {
                	needRefresh = true;
                    String fileID = "";

                    // Folders are identified by the current path on Constants.STACK plus their
                    // name; other entries by their id.
                    if ("folder".equals(bean.getMediaType())) {
                        fileID = Constants.STACK.getCurrent()+bean.getFileName();
                    } else {
                        fileID = bean.getId();
                    }

                    if (!albumId.isEmpty() && !albumId.equals("-2") && !albumId.equals("-3")) {
                        if ("photo".equals(bean.getMediaType())) {
                            mPhotoStationAPI.removeFileFromAlbum(deleteData, fileID, albumId, Constants.NOW_SELECT_POLICY,cancelController);
                        } else {
                            mPhotoStationAPI.removeVideoFromAlbum(deleteData, fileID, albumId, Constants.NOW_SELECT_POLICY,cancelController);
                        }
                    } else {
                        if ("photo".equals(bean.getMediaType())) {
                            mPhotoStationAPI.deleteFile(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
                        } else {
                            mPhotoStationAPI.deleteVideo(deleteData, fileID, Constants.NOW_SELECT_POLICY, cancelController);
                        }
                    }
                    // Each processed entry is also removed from the adapter's selection by its
                    // index.
                    if (mStickyGridHeaderDataAdapter != null) {
                        mStickyGridHeaderDataAdapter.deleteSelection(i);
                    }
                    if(mCommandResultController.isCancelled()){
                    	if(mCallbacks != null) {
                    		mCallbacks.onDataComplete();
                    	}
                    	return;
                    }
                }
            }
            handDel.sendEmptyMessage(0);
        }
    } 
    /**
     * Creating the mode sets mMode to 1, which turns grid taps into selection toggles, and chooses
     * the menu from the select-menu type.
     */
    class ActionBarCallBack implements ActionMode.Callback { 

        public int mActionDestroyCount = 0;
        public ActionBarCallBack() {}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	mActionDestroyCount++;
        	mMode = 1;
            if (mStickyGridHeaderDataAdapter != null) mStickyGridHeaderDataAdapter.notifyDataSetChanged();
            
            MenuInflater inflater = mode.getMenuInflater();
            if(Constants.SELECTMENU_TYPE != 6){        
            	if(Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE) == 5){
            		inflater.inflate(R.menu.multi_select_mode_smartalbumcontent, menu);
            	}
            	else{
            		inflater.inflate(R.menu.multi_select_mode, menu);
            	}
            }
            else{
            	inflater.inflate(R.menu.multi_select_mode_face_by_name, menu);
            }
            
            return true;
        }

        /**
         * Returning false leaves the action-mode menu as created.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {	
            return false;
        }

        /**
         * mSelectedList is rebuilt from the entries' select flags on every click, so each action
         * sees the current selection. Every action except select all needs at least one entry;
         * with an empty grid, select all does nothing and the others show the selection-error
         * dialog.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	if(allList.size() != 0){
	            if(mSelectedList.size() > 0) {
	                mSelectedList.clear();
            	}

            	for (int i = 0; i < allList.size(); i++) {
            		if (allList.get(i).isSelect()) {
            			mSelectedList.add(allList.get(i));
            		}
            	}

            	switch(item.getItemId()) {
            	case R.id.select_all_menu:
            		// Selects all unless everything is already selected, in which case it clears
            		// the selection.
            		if(selectAllMode == SelectAllMode.NOT_SELECT_ALL){
            			selectAll(true);
            			
                    }
            		else{
            			selectAll(false);
                    }
                    return true;
            	case R.id.map_mode:
            		if(mSelectedList.size() == 0){
            			showEmptyDeleteDlg();
            		}
            		else{
	                    // A false result from addToMapView shows a toast that no location is
	                    // available.
	                    if (isAdded() && !addToMapView(mCurrentServer, mSelectedList)) {
	                        Toast.makeText(getActivity(), getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
	                    }
            		}
	                return true;
                case R.id.download_menu:
                    if(mSelectedList.size() == 0){
                        showEmptyDeleteDlg();
                        return true;
                    }
                    if(!CommonResource.checkFile(mActivity, mSelectedList)){
                		return true;
                	}
                    // The dialog is shown before the preparation thread starts, and that thread
                    // reports progress to handlerLoading; a previous preparation thread is
                    // interrupted first.
                    if (Utils.checkDownloadStatus(getActivity(), true)) {
                        if (mDownloadService != null) {
                            handlerLoading.sendEmptyMessage(-1);
                            prepareDownload = new PrepareDownloadList(mSelectedList, handlerLoading);
                            if (mDownloadThread != null) {
                                mDownloadThread.interrupt();
                                mDownloadThread = null;
                            }
                            mDownloadThread = new Thread(prepareDownload);
                            mDownloadThread.start();
                        } else {
                            DebugLog.log("mDownloadService is Null!");
                        }
                    } 

                    return true;
                case R.id.delete_menu:
                	if(mSelectedList.size() == 0){
                    	showEmptyDeleteDlg();
                    	return true;
                	}
                	if(checkAlbumPermission()){
                        Toast.makeText(getActivity(), R.string.str_albums_no_permission, Toast.LENGTH_LONG).show();
                	}
                	else{
                        deleteData();                		
                	}
                    return true;
                
                case R.id.copy_to_album_menu:
                	if(mSelectedList.size() == 0){
                    	showEmptyDeleteDlg();
                    	return true;
                	}
                	// The selection is handed to CopytoAlbumActivity through Utils rather than
                	// through the intent.
                	Utils.setSelectList(mSelectedList);
                	Intent intent =new Intent();                    
                    intent.setClass(TimelineViewFragment.this.getActivity(), CopytoAlbumActivity.class);
                    intent.putExtra("server", mCurrentServer);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent); 
                	return true;
                case R.id.share_link:
	               	 if (mSelectedList.size() == 0) {
	              		   showEmptyDeleteDlg();
	               		   return true;
	               	 }
	                 addToSharingLinks(mCurrentServer, mSelectedList);
	                 return true;
                case R.id.share_now:
		           	 if (mSelectedList.size() == 0) {
		          		   showEmptyDeleteDlg();
		           		   return true;
		           	 }
		           	addToSharingNow(mCurrentServer, mSelectedList);
		           	return true;
                case R.id.action_mode_play_item:
                	  if (mSelectedList.size() == 0) {
                 		   showEmptyDeleteDlg();
                  		   return true;
                  	 }
                  	// Plays only the selected entries, starting with the first.
                  	NasStreamContentHandler tContent = new NasStreamContentHandler(mCurrentServer, mSelectedList);
                  	MediaPlayerManager.getInstance().setContentStreaming(tContent, 0, false);
                 return true;
            	}           }else {
            		if(item.getItemId()== R.id.select_all_menu){
            			return true;
            		}
                	
            		showEmptyDeleteDlg();
                	
            		return true;
            	}
        	return false; 
        }

        /**
         * Clears the mode reference, count and adapter selection, then sends message 5 after 300
         * ms, which sets mMode to 0 and clears every entry's flag.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionDestroyCount = 0;
            mActionMode = null;
            mSelectItemCount = 0;

            if (mStickyGridHeaderDataAdapter != null) mStickyGridHeaderDataAdapter.removeSelection();
            
            selectAllMode = SelectAllMode.NOT_SELECT_ALL;

            Message msg = mChangeActionModeHandler.obtainMessage();
            msg.what = 5;
            mChangeActionModeHandler.sendMessageDelayed(msg, 300);
        }		
    }

    /**
     * Menu type saved on the last grid tap; the popup's play action passes it to the player.
     */
    private int menuTypeTemp = 0;
    /**
     * The popup acts on mCurrentMenuItem: play_with_other_app finds its index in allList by id and
     * starts streaming there, with true as the final flag; other items return false.
     */
    private class OnGridModePopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    	
    	ArrayList<MediaEntry> menuItemList = new ArrayList<MediaEntry>();
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean retBool = true;
        	menuItemList.clear();
        	menuItemList.add(mCurrentMenuItem);
			switch (item.getItemId()) {
			case R.id.play_with_other_app:
			{
  				int i = 0;
        		for(i=0;i<allList.size();i++){
        			if(allList.get(i).getId().equals(mCurrentMenuItem.getId())){
        				break;
        			}
        		}
        		int realIdx = i;
  					MediaPlayerManager.getInstance()
     			.setContentStreaming(allList, realIdx, currentPage,
     					totalItemCount, menuTypeTemp, fileType,
     					5, sortItem, sortOrder, hasAuthority(), true);  
                   
				break;
			}
			default:
				retBool = false;
			}
			return retBool;
		}
    	
    }
}
