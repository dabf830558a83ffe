/*
 * Runs the main browsing screen for a logged-in photo server. It turns left slide-menu picks into
 * page fragments (timeline, grid list, folder view, album list, device album, download folder) and
 * swaps them into the main container, choosing back-stack flags by page type. The focused page is
 * tracked in mMainContent through notifyFragmentOnFocus, and display settings shared in Constants
 * and SystemConfig are loaded from "qphoto_preferences" in preLoadLayout and written back in
 * onPause. A session is acquired on a worker thread in onResume, a storage receiver lives between
 * resume and pause, and player and zone managers are reset on destroy. The class also routes mini
 * player state changes, detail drawer requests, playlist deletes, upload choices behind permission
 * checks, and camera results that become upload tasks.
 */
package com.zendavel.qphoto.mainpage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttpapi.photostation.ResultController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileUploadController;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.AlbumFragmentCallback;
import com.zendavel.qphoto.fragment.PageContentControlInterface;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.fragment.QphotoFolderViewPageInterface;
import com.zendavel.qphoto.fragment.QphotoSwtichFileTypePageFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.album.QphotoAlbumAddFragment;
import com.zendavel.qphoto.fragment.album.QphotoAlbumListFragment;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragment;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.devicephoto.QphotoDevicePhotoListFragment;
import com.zendavel.qphoto.fragment.folderview.QphotoFolderViewFragment;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.fragment.localfolder.QphotoDownloadFolderFragmentV2;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerViewStateCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.fragment.timelineview.QphotoTimelineViewFragment;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.multizone.MultiZoneManagerV2;
import com.zendavel.qphoto.search.QphotoAdvanceSearchFragment;
import com.zendavel.qphoto.search.QphotoSearchResultParent;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.setting.QphotoAboutActivity;
import com.zendavel.qphoto.setting.QphotoSettingActivity;
import com.zendavel.qphoto.uicomponent.ViewModeAdapter;
import com.zendavel.qphoto.uploadfile.UploadFilesActivity;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.zendavel.qphoto.uploadfile.v2.PhotoGallery;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSAuthorityHelper;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_CameraConfigurationManager;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callback target for page fragments, album fragments, the mini player and the
 * detail info icon. Fragments report focus, loading progress, album picks and player events back
 * here, and this class decides which page to switch in next.
 */
public class QphotoMainPageActivity extends QphotoBaseMainFrameWrapper implements
        QBU_INASDetailInfo,
        ViewPageFragmentCallback,
        AlbumFragmentCallback,
        MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback,
        QphotoPageFragmentGetFocusNotifyInterface,
        QphotoInfoIconClickInterface {
    /**
     * Prefix for DebugLog messages; the method name or message is appended directly after the
     * dash.
     */
    private final String TAG = "QphotoMainPageActivity-";

    /**
     * Handler from the dialog manager that drives the waiting dialog: message 1 is sent when
     * loading starts and 2 when it ends. It stays null until initUI runs, so every sender checks
     * it first.
     */
    private Handler mLoadingDialogHnadler = null;
    private LinearLayout mMiniPlayerLinear = null;
    /**
     * Found by id in initMiniPlayer and may be null. Its view state 2 changes how back presses,
     * detail drawer margins and result code 100 are handled.
     */
    private MiniPlayerFragment mMiniPlayerFragment = null;

    /**
     * Created in preLoadLayout from selServer and also handed to CommonResource so other code
     * reaches the same instance. The playlist delete thread returns early while it is null.
     */
    private PhotoStationAPI mPhotoStationAPI = null;

    /**
     * Registered in onResume and unregistered in onPause; each resume builds and registers a fresh
     * receiver object.
     */
    BroadcastReceiver mExternalStorageReceiver = null;

    /**
     * Page that last reported focus, set only in notifyFragmentOnFocus. Refresh, delete,
     * view-mode, back-press and player logic all branch on its runtime type, and many paths
     * dereference it without a null check.
     */
    private QphotoBaseFragment mMainContent = null;
    /**
     * Last fragment switched in as a root page from the slide menu. onAddAlbumFinish uses it to
     * refresh an album list root after a newly added album page has taken focus.
     */
    private Fragment mRootNotInStackFragment = null;
    /**
     * Prefix for stack identifiers; getFragmentStatckIdentifier(3) yields "Stack3".
     */
    private final String mFragmentManagerID = "Stack";
    /**
     * Detail panel placed in the right drawer by initUI. It is created once and reused, then
     * filled with the tapped item in OnInfoIconClick.
     */
    private QphotoDetailFragment mDetailFragment = null;

    /**
     * View style read by getViewStyleFragment: 2 gives the timeline, 0 or 1 the grid list, 3 the
     * folder view. Menu clicks, album picks and the view-mode dialog rewrite it.
     */
    private int displayMode = 2;
    /**
     * Refreshed from SystemConfig.DISPLAY_FILETYPE before most page builds; onAlbumSelected forces
     * it to 2 for menu type 8.
     */
    private int fileType = SystemConfig.DISPLAY_FILETYPE;

    /**
     * Records the last action code passed to doAction.
     */
    private int actionType = 0;
    /**
     * Static output Uri of the native camera capture. captureByNativeCamera sets it before
     * launching, and onActivityResult reads it for request codes 1 and 2, returning early when it
     * is null.
     */
    public static Uri outputFileUri;
    /**
     * Menu type of the current slide-menu page, set to -1 in preLoadLayout before the first pick.
     * It is copied into SystemConfig.SELECTMENU_TYPE and Constants.LAST_SELECTMENU_TYPE after each
     * click, and it decides the options offered by the view-mode dialog.
     */
    private int currentSeletedMenuType = 0;

    /**
     * Intent extra key holding the focused page's PSPageWrapperEntry. notifyFragmentOnFocus writes
     * it and selectDefaultMenuItem reads it to reopen that page.
     */
    private static String INTENT_EXTRA_PAGE_INFO_STRING = "current_select_page";

    /**
     * Returns true every time, after raising the logout confirmation; whether the user is logged
     * out is decided in the dialog's button listener.
     */
    @Override
    protected boolean processBackPressed()
    {
        backPressedLogoutConfirmDialog();
        return true;
    }

    /**
     * Handles back presses in a fixed order. When the mini player is in state 2, an open right
     * drawer is closed first and otherwise the player handles the press. Next, a folder view page
     * closes an open right drawer or steps toward its root. Only then does default handling run.
     */
    @Override
    public void onBackPressed()
    {
        DebugLog.log(TAG + "onBackPressed() !");
        if (mMiniPlayerFragment != null && mMiniPlayerFragment.isState(2)) {
            if (isRightDrawerOpened())
                super.onBackPressed();
            else
                mMiniPlayerFragment.processBackPress();
            return;
        }
        else if (mMainContent != null) {
            if (mMainContent instanceof QphotoFolderViewPageInterface) {
                if (isRightDrawerOpened()) {
                    super.onBackPressed();
                    return;
                }
                // A false result from backtoRoot consumes the press here; true lets the default
                // back handling below proceed.
                if (!((QphotoFolderViewPageInterface) mMainContent).backtoRoot())
                    return;
            }

        }

        super.onBackPressed();
    }

    /**
     * Formats the server name into the confirm_to_logout text. The positive button leads to
     * logoutPressed, which clears sessions and opens the login page; the negative listener is
     * empty, so cancelling changes nothing.
     */
    private void backPressedLogoutConfirmDialog()
    {
        QBU_DialogManagerV2.showAlertDialog(this,
                String.format(getResources().getString(R.string.confirm_to_logout), selServer.getName()),
                0,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                        QPhotoLogin.createIntent(QphotoMainPageActivity.this);
                        logoutPressed();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                    }
                });
    }

    /**
     * Runs before the layout loads. It publishes the login server, builds the station API, resets
     * action mode and menu type, and loads saved display settings, then overrides some of them for
     * box devices and older firmware. Returning false when the base class fails stops the whole
     * setup.
     */
    @Override
    protected boolean preLoadLayout()
    {
        if (!super.preLoadLayout())
            return false;

        QPhotoManager.getInstance().updateLoginServer(selServer);
        mPhotoStationAPI = new PhotoStationAPI(this, selServer);
        CommonResource.setPhotoStationAPI(mPhotoStationAPI);

        currentSeletedMenuType = -1;
        Constants.IN_ACTION_MODE = 0;
        // Saved preferences must be loaded before the overrides below, or the overrides would be
        // lost.
        getPreferenceSetting();

        if(QCL_BoxServerUtil.isTASDevice()){
            // On a TAS device, as reported by QCL_BoxServerUtil, the saved file type is replaced
            // with 0.
            SystemConfig.DISPLAY_FILETYPE = 0;
        }

        ResultController.setExecuteOnBoxDevices(QCL_BoxServerUtil.isTASDevice());

        // When the server firmware fails the 4.1.0 check and
        // Constants.HAS_FOLFERVIREW_DISPLAY_MODE equals 3, the display mode becomes 2, which
        // getViewStyleFragment maps to the timeline.
        if (!QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion())) {
            if (Constants.HAS_FOLFERVIREW_DISPLAY_MODE == 3)
            {
                Constants.DISPLAY_MODE = 2;
            }
        }
        return true;
    }

    /**
     * Gives an empty string instead of failing when no server is selected.
     */
    @Override
    protected String getCurrentServerUniqueID()
    {
        return selServer != null ? selServer.getUniqueID() : "";
    }

    /**
     * Creates the command result controller that the session thread in onResume checks for
     * cancellation and that onDestroy cancels.
     */
    @Override
    protected boolean initControl()
    {
        if (!super.initControl())
            return false;

        mCommandResultController = new QBW_CommandResultController();
        return true;
    }

    /**
     * Builds the UI and then picks a menu item only on a fresh start. When savedInstanceState is
     * non-null the activity is being recreated, so the fragments restored by the fragment manager
     * are kept and no item is reselected.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        if (!super.initMainFrameControl(savedInstanceState))
            return false;

        initUI();

        if (savedInstanceState == null)
            selectDefaultMenuItem();

        return true;
    }

    /**
     * After the base post-create, unlocks the left drawer and shows the drawer toggle in the
     * action bar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        lockLeftDrawerClosed(false);
        setActionBarDisplayHomeAsDrawerToggleEnabled(true);
    }

    /**
     * Reselects the default item after the slide menu is rebuilt, so the highlighted entry and the
     * shown page match the new menu content.
     */
    @Override
    protected void onAskToRefreshSlideMenuContent()
    {
        super.onAskToRefreshSlideMenuContent();
        selectDefaultMenuItem();
    }

    /**
     * Picks the page to open. It starts from the server default menu, which a page saved in the
     * intent extra can override. A saved device album page (menu type 30) is matched by bucket id
     * against deviceAlbumsList: a match at index 2 becomes slide id 502 and expands group 0, while
     * no match falls back to the server default. The chosen local id is mapped to a base id, then
     * selected and clicked, and the click builds the page.
     */
    private void selectDefaultMenuItem() {
        int currentMenuType = QPhotoManager.getInstance().getNasInfoHelper().getServerDefaultMenu();

        if (getIntent() != null) {
            PSPageWrapperEntry pageEntry = getIntent().getParcelableExtra(INTENT_EXTRA_PAGE_INFO_STRING);
            if (pageEntry != null)
                currentMenuType = pageEntry.getMenuType();

            // Device album pages map to slide menu IDs starting at 500
            if (currentMenuType == 30) {
                currentMenuType = QPhotoManager.getInstance().getNasInfoHelper().getServerDefaultMenu();
                String currentBucketId = pageEntry.getBucketId();

                int pos = 0;
                boolean found = false;
                // pos counts the albums before the match. When nothing matches, found stays false
                // and pos is ignored.
                if (deviceAlbumsList.size() > 0) {
                    for (QCL_DeviceAlbumItem album : deviceAlbumsList) {
                        if (album.getBucketId().equals(currentBucketId)) {
                            found = true;
                            break;
                        }
                        pos++;
                    }
                }

                if (found) {
                    currentMenuType = 500 + pos;
                    expandSlideMenuGroupItem(0, true);
                }
            }

        }
        // A type with no mapping leaves the menu selection and the main container unchanged.
        Integer mappingMenuId = SlideMenuLocalToBaseIDMapping.get(currentMenuType);
        if (mappingMenuId != null) {
            setSlideMenuItemSelected(mappingMenuId);
            onLeftSideMenuItemClick(mappingMenuId);
        }

    }

    /**
     * Resumes storage watching and reapplies the left-panel preference, which may have changed in
     * settings. It aborts with an error dialog when the session manager is not initialised; the
     * dialog's button finishes the activity. Otherwise it refreshes the session off the main
     * thread.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        startWatchingExternalStorage();
        final SharedPreferences mPref = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);


        boolean isLeftPanelLarge = mPref.getBoolean("show_left_panel_large", true);
        if (isLeftPanelLarge != willFixSlideMenuDisplayOnLandscapeMode()) {
            displayFixSlideMenuOnLandscapeMode(isLeftPanelLarge);
            // A page fragment is told its column count may have changed, because the fixed slide
            // menu changes the width left for content.
            if (mMainContent != null && mMainContent instanceof QphotoBasePageFragment) {
                ((QphotoBasePageFragment) mMainContent).notifyColumnCountChanged(null);
            }
        }


        if (!QBW_SessionManager.getSingletonObject().isInited()) {
            QBU_DialogManagerV2.showAlertDialog3(this, getResources().getString(R.string.warning), getResources().getString(R.string.str_there_was_an_error_loading_the_current_folder), -1,
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }, null, null, true, true);
            return;
        }

        // No session is acquired when getConnectiveType reports 1.
        if (QCL_NetworkCheck.getConnectiveType(this) != 1) {
            mProcessThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // acquireSession talks to the server, so it runs on this worker thread; the
                    // result replaces the shared session field that other methods read.
                    session = QBW_SessionManager.getSingletonObject().acquireSession(selServer, mCommandResultController);
                    if (session != null && session.getSid().length() > 0)
                    {
                        // The default upload path is stored only for a session with a non-empty
                        // sid. The blocking commit is acceptable here because this is not the main
                        // thread.
                        mPref.edit().putString("default_upload_folder", session.getDefaultUploadPath()).commit();
                    }

                    // When onDestroy has cancelled the controller meanwhile, the new session is
                    // not broadcast to QPhotoManager listeners.
                    if (mCommandResultController.isCancelled())
                        return;

                    QPhotoManager.getInstance().notifyNewSession(session);
                }
            });
            mProcessThread.start();
        }
    }

    /**
     * Mirrors onResume: the receiver is unregistered and display settings are saved every time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        stopWatchingExternalStorage();
        savePreferenceSetting();
    }

    /**
     * Resets the static state of the multi-zone and media player managers before the base
     * teardown. The controller is cancelled afterwards so a still-running session thread skips its
     * notification.
     */
    @Override
    protected void onDestroy()
    {
        MultiZoneManagerV2.resetState();
        MediaPlayerManagerV2.resetState();
        super.onDestroy();

        if (mCommandResultController != null)
            mCommandResultController.cancel();
    }

    // --------------------------------------------------------------
    // Main Layout UI Controller
    // --------------------------------------------------------------

    private void initUI()
    {
        // Screen Orientation Setting
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // The waiting dialog handler is created before any page loads, so onDataStart and
        // onDataComplete have a target.
        mLoadingDialogHnadler = QBU_DialogManagerV2.getWaitingDialogHandler(this, "", false, null);

        // Get Screen Info
        Configuration config = this.getResources().getConfiguration();
        final int orientation = config.orientation;
        final int screenLayout = config.screenLayout;
        // Records the orientation name and grid number before the first page is built. An
        // orientation that is neither landscape nor portrait leaves both values as they were.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }

        // The same left-panel preference that onResume checks is applied here at creation.
        final SharedPreferences mPref = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        boolean isLeftPanelLarge = mPref.getBoolean("show_left_panel_large", true);
        if (isLeftPanelLarge != willFixSlideMenuDisplayOnLandscapeMode())
            displayFixSlideMenuOnLandscapeMode(isLeftPanelLarge);

        // The detail fragment is kept across calls and created only when missing.
        if (mDetailFragment == null)
            mDetailFragment = QphotoDetailFragment.newInstance(selServer);

        replaceFragmentToRightDrawer(mDetailFragment);

        // Initialize Action Bar
        mActionBar.setDisplayShowTitleEnabled(true);

        // Must run after the content layout exists, because it looks up views and fragments by id.
        initMiniPlayer();

        CommonResource.createDownloadFolder();
    }

    /**
     * When the mini player is in view state 2, the system bar can be overlaid and a navigation bar
     * exists, the detail drawer's bottom margin is set to the navigation bar height while dimming
     * and back to 0 otherwise. Example: in portrait with a 48px bar, enabling gives bottomMargin
     * 48 and disabling gives 0. The base class then handles the dimming itself.
     */
    @Override
    public boolean enableSystemBarDimmedMode(boolean enable, boolean updateFragmentLayout)
    {
        if (mMiniPlayerFragment != null
                && mMiniPlayerFragment.getViewState() == 2
                && QCL_ScreenUtil.canOverlaySystemBar()
                && QCL_AndroidDevice.hasNavigationBar(this)) {

            ViewGroup.MarginLayoutParams toolbarLayout = (ViewGroup.MarginLayoutParams) mDetailFragment.getView().getLayoutParams();
            int marginBottom = 0;
            if (enable)
                marginBottom = QCL_ScreenUtil.getNavigationBarHeight(this, QCL_ScreenUtil.isLandscapeMode(this.getApplicationContext()));

            toolbarLayout.bottomMargin = marginBottom;
            mDetailFragment.getView().setLayoutParams(toolbarLayout);

        }

        return super.enableSystemBarDimmedMode(enable, updateFragmentLayout);
    }

    /**
     * Looks up the frame and the fragment from the inflated layout; either can be null, and
     * callers check before use.
     */
    void initMiniPlayer()
    {
        mMiniPlayerLinear = findViewById(R.id.mini_player_frame_main);
        mMiniPlayerFragment = (MiniPlayerFragment)getSupportFragmentManager().findFragmentById(R.id.mini_player);
    }

    /**
     * Missing keys default to 0. These keys are the same ones savePreferenceSetting writes, so
     * settings survive restarts.
     */
    private void getPreferenceSetting()
    {
        SharedPreferences mPref = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        Constants.DISPLAY_MODE = mPref.getInt("qphoto_view_type_no_folder", 0);
        Constants.ALBUM_VIEW_DISPLAY_MODE = mPref.getInt("qphoto_view_type_album_list", 0);
        SystemConfig.DISPLAY_FILETYPE = mPref.getInt("qphoto_file_type", 0);
    }

    /**
     * Writes the three shared display values with a synchronous commit; onPause calls it on every
     * pause.
     */
    private void savePreferenceSetting()
    {
        SharedPreferences mPref = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("qphoto_view_type_no_folder", Constants.DISPLAY_MODE);
        editor.putInt("qphoto_view_type_album_list", Constants.ALBUM_VIEW_DISPLAY_MODE);
        editor.putInt("qphoto_file_type", SystemConfig.DISPLAY_FILETYPE);
        editor.commit();
    }

    /**
     * Refreshes the page with refreshContents(2) only when the drawer with gravity 1 opens on the
     * left, the mini player exists and the focused page is a QphotoBasePageFragment.
     */
    @Override
    protected void onDrawerOpened(int drawerGravity, boolean isRight)
    {
        if (drawerGravity == 1 && !isRight && mMiniPlayerFragment != null && mMainContent != null) {
            if (mMainContent instanceof QphotoBasePageFragment)
                ((QphotoBasePageFragment) mMainContent).refreshContents(2);
        }
    }

    /**
     * Listens for media mount and removal. The "file" data scheme is required because these
     * broadcasts carry a file Uri, and a filter without a scheme would not match them.
     * Registration errors are only printed.
     */
    private void startWatchingExternalStorage()
    {
        try {
            mExternalStorageReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    updateExternalStorageState();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addDataScheme("file");
            registerReceiver(mExternalStorageReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, for example after a failed
     * registration; the catch keeps onPause going.
     */
    private void stopWatchingExternalStorage()
    {
        try {
            unregisterReceiver(mExternalStorageReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the CommonResource.loadBGMList flag; the list is reloaded by whatever code reads
     * that flag.
     */
    private void updateExternalStorageState()
    {
        CommonResource.loadBGMList = true;
    }

    /**
     * Removes every session for the server and clears the login server and current page info
     * before the login screen starts. finish removes this page, so back from login does not return
     * to it.
     */
    private void logoutPressed()
    {
        // Clear session
        QBW_SessionManager.getSingletonObject().removeAllSession(selServer);
        QPhotoManager.getInstance().clearLoginServer();

        // Update back to login page
        QPhotoManager.getInstance().updateCurrentPageInfo(null);
        Intent intent = QPhotoLogin.createIntent(this);
        startActivity(intent);
        finish();
    }

    /**
     * The output device item is consumed here with no action; every other item goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_select_output_device:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Converts a base slide-menu id through SlideMenuIdLoacalMapping. Unmapped ids are fixed
     * actions from -1000 to -1006, and mapped ids are menu types that build a page. The result is
     * true only when a fragment was switched in as the new root page.
     */
    @Override
    protected boolean onLeftSideMenuItemClick(final int menuItemId)
    {
        if (SlideMenuIdLoacalMapping == null)
            return false;

        DebugLog.log("onLeftSideMenuItemClick - SlideMenuItem item.mId: " + menuItemId);

        Integer intercept = SlideMenuIdLoacalMapping.get(menuItemId);
        Fragment selectFragment = null;
        PSAlbumWrapperEntry albumWrapperEntry = null;

        if (intercept == null) {
            switch (menuItemId) {
                // Opens settings with the server and station version, then returns before the
                // menu-type bookkeeping at the end.
                case -1003: {
                    Intent settingIntent = new Intent();
                    settingIntent.putExtra("server", selServer);
                    settingIntent.putExtra("key_station_version", getStationVersion());
                    settingIntent.setClass(this, QphotoSettingActivity.class);
                    startActivity(settingIntent);
                    return false;
                }
                // CLEAR_TOP makes an existing background task activity in the task come forward
                // instead of stacking another copy. No page is built, so the method ends up
                // returning false.
                case -1001: {
                    Intent intent = new Intent();
                    intent.putExtra("server", selServer);
                    intent.putExtra("bg_task_page_type", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(this, QphotoBackgroundTaskActivityV2.class);
                    startActivity(intent);
                    break;
                }
                // The download folder page uses menu type 14 and the saved sort preferences, with
                // the current policy instead of the "0" reset that mapped menus get.
                case -1002: {
                    currentSeletedMenuType = 14;
                    String downloadFolderSortBy = QphotoListSortFunctionWrapper.getPreferenceSortByString(this);
                    String downloadFolderSortOrder = QphotoListSortFunctionWrapper.getPreferenceSortOrderString(this);
                    String downloadFolderSystemPolciy = SystemConfig.NOW_SELECT_POLICY;
                    selectFragment = QphotoDownloadFolderFragmentV2.newInstance(
                            PSPageWrapperEntry.createBuilder(14)
                                    .setPolicy(downloadFolderSystemPolciy)
                                    .setSortItem(downloadFolderSortBy)
                                    .setSortOrder(downloadFolderSortOrder)
                                    .build());
                    break;
                }
                // Menu type 16 is recorded for the about page, but the early return skips the copy
                // into the shared menu globals.
                case -1004: {
                    currentSeletedMenuType = 16;
                    Intent intent = QphotoAboutActivity.createIntent(this, getFirmwareVersion(), getNASModel(), getNASDisplay(), getStationName(), getStationVersion());
                    startActivity(intent);
                    return false;
                }
                case -1006: {
                    currentSeletedMenuType = 12;
                    logoutPressed();
                    break;
                }
                // Server details are filled in only when a server is selected; without one the
                // portal starts with none of them.
                case -1005: {
                    QCP_CustomerPortal object = new QCP_CustomerPortal(2);
                    if(selServer!=null){
                        object.setFirmware(selServer.getFWversion());
                        object.setNasModel(selServer.getModelName());
                        object.setNasDisplay(selServer.getDisplayModelName());
                        object.setStationName(getStationName());
                        object.setStationVersion(getStationVersion());
                    }
                    object.start(this);
                    break;
                }
                case -1000:
                    return false;
                default: {
                    DebugLog.log(TAG + "Uncaught Item ID :" + menuItemId);
                    return false;
                }
            }
        } else {
            int menuTypeId = intercept;
            DebugLog.log("onLeftSideMenuItemClick - MenuId :" + menuTypeId);
            // The menu change flag and the global policy "0" are set before the switch; cases 1
            // and 2 replace the policy with their own.
            CommonResource.CHANGE_MENU_EVENT = true;
            SystemConfig.NOW_SELECT_POLICY = "0"; // default set to global
            fileType = SystemConfig.DISPLAY_FILETYPE;
            boolean needFetchViewFragment = true;
            switch (menuTypeId) {
                case 0: {
                    SystemConfig.NOW_SELECT_POLICY = "0";
                    currentSeletedMenuType = 0;
                    displayMode = Constants.DISPLAY_MODE;
                    break;
                }
                case 1: {
                    SystemConfig.NOW_SELECT_POLICY = "1";
                    currentSeletedMenuType = 1;
                    displayMode = Constants.DISPLAY_MODE;
                    break;
                }
                case 2: {
                    SystemConfig.NOW_SELECT_POLICY = "2";
                    currentSeletedMenuType = 2;
                    displayMode = Constants.DISPLAY_MODE;
                    break;
                }
                // Display mode 3 is forced regardless of the saved mode, so this menu type opens
                // in the folder view.
                case 3: {
                    SystemConfig.NOW_SELECT_POLICY = "0";
                    currentSeletedMenuType = 3;
                    displayMode = 3;
                    break;
                }
                // Menu types 4 to 8 open the album list directly, with file type 2 and the album
                // view display mode. needFetchViewFragment is false, so the sort and policy page
                // built below is skipped.
                case 4: {
                    needFetchViewFragment = false;
                    currentSeletedMenuType = 4;
                    selectFragment = QphotoAlbumListFragment.newInstance(
                            PSPageWrapperEntry.createBuilder(4,
                                    2,
                                    Constants.ALBUM_VIEW_DISPLAY_MODE)
                                    .build());
                    break;
                }
                case 5: {
                    needFetchViewFragment = false;
                    currentSeletedMenuType = 5;
                    selectFragment = QphotoAlbumListFragment.newInstance(
                            PSPageWrapperEntry.createBuilder(5,
                                    2,
                                    Constants.ALBUM_VIEW_DISPLAY_MODE)
                                    .build());
                    break;
                }
                case 6: {
                    needFetchViewFragment = false;
                    currentSeletedMenuType = 6;
                    selectFragment = QphotoAlbumListFragment.newInstance(
                            PSPageWrapperEntry.createBuilder(6,
                                    2,
                                    Constants.ALBUM_VIEW_DISPLAY_MODE)
                                    .build());
                    break;
                }
                case 7: {
                    needFetchViewFragment = false;
                    currentSeletedMenuType = 7;
                    selectFragment = QphotoAlbumListFragment.newInstance(
                            PSPageWrapperEntry.createBuilder(7,
                                    2,
                                    Constants.ALBUM_VIEW_DISPLAY_MODE)
                                    .build());
                    break;
                }
                case 8: {
                    needFetchViewFragment = false;
                    currentSeletedMenuType = 8;
                    selectFragment = QphotoAlbumListFragment.newInstance(
                            PSPageWrapperEntry.createBuilder(8,
                                    2,
                                    Constants.ALBUM_VIEW_DISPLAY_MODE)
                                    .build());
                    break;
                }
                case 9: {
                    // Config Album/"Recent Imported"
                    albumWrapperEntry = new PSAlbumWrapperEntry(
                            3, "-2", getString(R.string.menu_recently_import), 0, "");
                    SystemConfig.NOW_SELECT_POLICY = "0"; // for recent folder
                    currentSeletedMenuType = 9;
                    displayMode = Constants.DISPLAY_MODE;
                    break;
                }
                case 10: {
                    albumWrapperEntry = new PSAlbumWrapperEntry(
                            4, "-3", getString(R.string.menu_recently_taken), 0, "");
                    SystemConfig.NOW_SELECT_POLICY = "0"; // for recent folder
                    currentSeletedMenuType = 10;
                    displayMode = Constants.DISPLAY_MODE;
                    break;
                }
                // Keeps the current displayMode; getViewStyleFragment forces the grid list in
                // display mode 1 for menu type 11.
                case 11: {
                    currentSeletedMenuType = 11;
                    break;
                }
                // Logs out and returns false, so the menu globals are not updated.
                case 12:
                    currentSeletedMenuType = 12;
                    logoutPressed();
                    return false;
                default: {
                    // Device albums start at menu ID 500
                    boolean hasSlideDeviceAlbum = false;
                    // Device album ids start at 500, so id 502 selects deviceAlbumsList index 2. A
                    // null list or an out-of-range index returns false with no page change. A
                    // match gets a menu type 30 page carrying the album's bucket id.
                    if (intercept >= 500 && deviceAlbumsList != null) {
                        int posIndex = intercept - 500;
                        if (posIndex < deviceAlbumsList.size()) {
                            QCL_DeviceAlbumItem item = deviceAlbumsList.get(posIndex);

                            PSPageWrapperEntry psPageWrapperEntry = PSPageWrapperEntry.createBuilder(30).build();
                            psPageWrapperEntry.setBucketId(item.getBucketId());
                            selectFragment = QphotoDevicePhotoListFragment.newInstance(psPageWrapperEntry, item.getAlbumName(), item.getFullPath());
                            hasSlideDeviceAlbum = true;
                        }
                    }


                    if (!hasSlideDeviceAlbum)
                        return false;
                }
            }

            // Builds the page entry from the menu type, policy and saved sort order. Menu types 9
            // and 10 also attach their recent-album entry. A device album fragment already chosen
            // above is not replaced.
            if (needFetchViewFragment) {
                String sortBy = QphotoListSortFunctionWrapper.getPreferenceSortByString(this);
                String sortOrder = QphotoListSortFunctionWrapper.getPreferenceSortOrderString(this);
                String systemPolciy = SystemConfig.NOW_SELECT_POLICY;
                PSPageWrapperEntry page = PSPageWrapperEntry.createBuilder(currentSeletedMenuType)
                        .setPolicy(systemPolciy)
                        .setSortItem(sortBy)
                        .setSortOrder(sortOrder).build();

                if (albumWrapperEntry != null)
                    page.setAlbumContent(albumWrapperEntry);

                if (selectFragment == null)
                    selectFragment = getViewStyleFragment(page);
            }
        }

        // Both globals are updated even when no fragment results; for example -1001 keeps the
        // previous menu type.
        SystemConfig.SELECTMENU_TYPE = currentSeletedMenuType;
        Constants.LAST_SELECTMENU_TYPE = currentSeletedMenuType;
        if (selectFragment != null) {
            // Menu pages always become the new root page.
            switchMainPage(selectFragment, true);
            return true;
        }

        return false;
    }

    /**
     * Opens the add-album page only while an album list has focus, using the non-root path of
     * switchMainPage.
     */
    public void addNewAlbum()
    {
        if (mMainContent instanceof QphotoAlbumListFragment)
            switchMainPage(new QphotoAlbumAddFragment());
    }

    /**
     * Search results go through the non-root path, which gives them their own back-stack handling.
     */
    public void enterSearchResult(PSPageWrapperEntry pageWrapper)
    {
        switchMainPage(QphotoSearchResultParent.newInstance(pageWrapper));
    }

    /**
     * Shorthand for the non-root switch.
     */
    private void switchMainPage(Fragment targetFragment)
    {
        switchMainPage(targetFragment, false);
    }

    /**
     * Puts selServer into the target's arguments, then commits by role. Root pages are remembered
     * and replaced with flags (false, true). For non-root pages on an empty back stack, most
     * targets replace directly, with true when leaving an album list for another page type.
     * Otherwise menu types are compared: an unknown type (-2) replaces with (true, false), and two
     * menu type 8 pages use the current sub-album state. Timeline and grid targets use (false,
     * false) from each other, (true, false) from search results and (false, true) otherwise.
     * Add-album and search targets use (true), and the rest use (false, true).
     */
    private void switchMainPage(Fragment targetFragment, boolean becomeRootFragment)
    {
        if (targetFragment == null)
            return;
        DebugLog.log(TAG + "Start Switching Fragment!!--");

        // Existing arguments are kept and only the "server" key is added or replaced.
        Bundle args = targetFragment.getArguments();
        if(args==null){
            args = new Bundle();
        }
        args.putParcelable("server", selServer);
        targetFragment.setArguments(args);
        DebugLog.log(TAG + "Fragment stack elements before commit:" + getBackStackEntryCountFromMainContainer());
        // The count is read before any commit, so the empty-stack check reflects the state before
        // this switch.
        int backStackCount = getBackStackEntryCountFromMainContainer();

        if (becomeRootFragment) {
            mRootNotInStackFragment = targetFragment;
            replaceFragmentToMainContainer(targetFragment, false, true);
        }
        else {

            if (backStackCount == 0 && !(targetFragment instanceof QphotoSearchResultParent) && !(targetFragment instanceof QphotoAlbumAddFragment) && !(targetFragment instanceof QphotoAdvanceSearchFragment)) {
                if (mMainContent instanceof QphotoAlbumListFragment && !(targetFragment instanceof QphotoAlbumListFragment))
                    replaceFragmentToMainContainer(targetFragment, true);
                else
                    replaceFragmentToMainContainer(targetFragment, false);
                return;
            }

            // -2 marks a page with no page info; the comparison below then falls back to the
            // (true, false) replace.
            try {
                int currentMenuType = -2;
                if (mMainContent.getCurrentPageInfo() != null) {
                    currentMenuType = mMainContent.getCurrentPageInfo().getMenuType();
                }


                int targetMenuType = -2;
                if (targetFragment instanceof QphotoBaseFragment) {
                    PSPageWrapperEntry currentPageInfo = ((QphotoBaseFragment) targetFragment).getCurrentPageInfo();
                    if (currentPageInfo != null) {
                        targetMenuType = ((QphotoBaseFragment) targetFragment).getCurrentPageInfo().getMenuType();
                        PSAlbumWrapperEntry albumContent = currentPageInfo.getAlbumContent();
                        if (albumContent != null) {
                            albumContent.isSubAlbum();
                        }
                    }

                }

                if (targetMenuType == -2 || currentMenuType == -2) {
                    replaceFragmentToMainContainer(targetFragment, true, false);
                    return;
                }

                // Example: from a type 8 sub-album page to another type 8 page, the flags are
                // (false, false); from a top-level type 8 page they are (true, false).
                if (currentMenuType == 8 && currentMenuType == targetMenuType) {
                    boolean isSubAlbum = mMainContent.getCurrentPageInfo().getAlbumContent().isSubAlbum();
                    if (isSubAlbum) {
                        replaceFragmentToMainContainer(targetFragment, false, false);
                    } else {
                        replaceFragmentToMainContainer(targetFragment, true, false);
                    }
                    return;
                }
            } catch (Exception e) {
                // Any exception while comparing pages, such as a null mMainContent, abandons the
                // switch and leaves the container unchanged.
                return;
            }

            // Example: timeline to grid list with one back-stack entry, both menu type 0, passes
            // the checks above and replaces with (false, false).
            if (targetFragment instanceof QphotoTimelineViewFragment || targetFragment instanceof QphotoGridListFragment) {
                if (mMainContent instanceof QphotoTimelineViewFragment || mMainContent instanceof QphotoGridListFragment) {
                    replaceFragmentToMainContainer(targetFragment, false, false);
                }
                else if (mMainContent instanceof QphotoSearchResultParent) {
                    replaceFragmentToMainContainer(targetFragment, true, false);
                }
                else {
                    replaceFragmentToMainContainer(targetFragment, false, true);
                }
            }
            else if (targetFragment instanceof QphotoAlbumAddFragment || targetFragment instanceof QphotoAdvanceSearchFragment || targetFragment instanceof QphotoSearchResultParent) {
                replaceFragmentToMainContainer(targetFragment, true);
            }
            else {
                replaceFragmentToMainContainer(targetFragment, false, true);
            }
        }

        DebugLog.log(TAG + " --Fragment stack elements after commit:" + getBackStackEntryCountFromMainContainer());
    }

    /**
     * Joins the "Stack" prefix with the position, so 0 gives "Stack0".
     */
    private String getFragmentStatckIdentifier(int position)
    {
        return mFragmentManagerID + String.valueOf(position);
    }

    /**
     * Writes the display mode into the page entry and picks the fragment from it: menu type 11
     * always gets the grid list in mode 1; otherwise 2 gives the timeline, 0 or 1 the grid list,
     * and 3 the folder view. Any other display mode returns null, which switchMainPage ignores.
     */
    private Fragment getViewStyleFragment(PSPageWrapperEntry pageCotent)
    {
        Fragment implFragment = null;
        fileType = SystemConfig.DISPLAY_FILETYPE;
        int hasImageFormatTranscoding = 0;

        if (currentSeletedMenuType == 4 || currentSeletedMenuType == 5) {
            hasImageFormatTranscoding = QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion()) ? 1 : 0;
        }

        if (currentSeletedMenuType == 11) {
            pageCotent.setDisplayMode(1);
            implFragment = QphotoGridListFragment.newInstance(pageCotent, 1);
        }
        else {
            pageCotent.setDisplayMode(displayMode);
            if (displayMode == 2) {
                implFragment = QphotoTimelineViewFragment.newInstance(pageCotent);
            }
            else if (displayMode == 0 || displayMode == 1) {
                implFragment = QphotoGridListFragment.newInstance(pageCotent, displayMode);
            }
            else if (displayMode == 3) {
                implFragment = QphotoFolderViewFragment.newInstance(pageCotent);
            }
        }

        return implFragment;
    }

    /**
     * Null until the first page reports focus.
     */
    public Fragment getCurrentPageFragment()
    {
        return mMainContent;
    }

    /**
     * Sends message 1 to the waiting dialog handler; onDataComplete sends the matching 2.
     */
    @Override
    public void onDataStart()
    {
        if (mLoadingDialogHnadler != null)
            mLoadingDialogHnadler.sendEmptyMessage(1);
    }

    @Override
    public void onDataComplete()
    {
        if (mLoadingDialogHnadler!=null)
            mLoadingDialogHnadler.sendEmptyMessage(2);
    }

    /**
     * Sends -1 and then 1 to the embedded progress handler from the base frame; onNextPageComplete
     * sends only the -1.
     */
    @Override
    public void onNextPageStart()
    {
        if (handleLayoutEmbededProgressDialog != null) {
            handleLayoutEmbededProgressDialog.sendEmptyMessage(-1);
            handleLayoutEmbededProgressDialog.sendEmptyMessage(1);
        }
    }

    @Override
    public void onNextPageComplete()
    {
        if (handleLayoutEmbededProgressDialog != null) {
            handleLayoutEmbededProgressDialog.sendEmptyMessage(-1);
        }

    }

    /**
     * Maps the album's menu type to an album entry kind: 4 gives 0, 5 gives 1, 6 with a non-empty
     * old path gives 2 keyed by that path, 7 gives 5, and 8 gives 6. Other types get no entry. A
     * top-level album uses the album view display mode, while a sub album or a missing entry uses
     * the normal display mode. Menu type 8 also forces file type 2. Example: onAddAlbumFinish
     * passes 4 and not-sub, giving kind 0 and ALBUM_VIEW_DISPLAY_MODE.
     */
    @Override
    public void onAlbumSelected(int menuType, String albumId, String name, String oldPath, int dirLevel, String ownerID, boolean isSubAlbum)
    {
        PSAlbumWrapperEntry albumWrapperEntry = null;

        // A menu type 6 album with an empty old path gets no entry and opens without album
        // content.
        if (!oldPath.isEmpty() && menuType == 6) {
            albumWrapperEntry = new PSAlbumWrapperEntry(2, oldPath, name, dirLevel, ownerID);
        }
        else if (menuType == 5) {
            albumWrapperEntry = new PSAlbumWrapperEntry(1, albumId, name, dirLevel, ownerID);
        }
        else if (menuType == 4) {
            albumWrapperEntry = new PSAlbumWrapperEntry(0, albumId, name, dirLevel, ownerID);
        }
        else if (menuType == 7) {
            albumWrapperEntry = new PSAlbumWrapperEntry(5, albumId, name, dirLevel, ownerID);
        }
        else if (menuType == 8) {
            albumWrapperEntry = new PSAlbumWrapperEntry(6, albumId, name, dirLevel, ownerID);
        }

        if (albumWrapperEntry != null)
            albumWrapperEntry.setSubAlbum(isSubAlbum);
        String allAlbumFragmentSortBy = QphotoListSortFunctionWrapper.getPreferenceSortByString(this);
        String allAlbumFragmentSortOrder = QphotoListSortFunctionWrapper.getPreferenceSortOrderString(this);
        String allAlbumFragmentSystemPolciy = SystemConfig.NOW_SELECT_POLICY;

        if (albumWrapperEntry != null && !albumWrapperEntry.isSubAlbum()) {
            displayMode = Constants.ALBUM_VIEW_DISPLAY_MODE;
        }
        else {
            displayMode = Constants.DISPLAY_MODE;
        }
        fileType = SystemConfig.DISPLAY_FILETYPE;
        if (menuType == 8) {
            fileType = 2;
        }
        PSPageWrapperEntry pageAlbumContent = PSPageWrapperEntry.createBuilder(menuType, fileType, displayMode)
                .setPolicy(allAlbumFragmentSystemPolciy)
                .setSortItem(allAlbumFragmentSortBy)
                .setSortOrder(allAlbumFragmentSortOrder)
                .setAlbumContent(albumWrapperEntry)
                .build();
        // A non-root switch, so the album page is placed according to switchMainPage's back-stack
        // rules.
        switchMainPage(getViewStyleFragment(pageAlbumContent));
    }

    /**
     * Closes the add-album page through the main frame's back handling first, so the new album
     * opens from the list. A null or empty id only closes the page. Otherwise the album opens as
     * menu type 4 at level 1, owned by the session user, and the root album list is refreshed.
     */
    @Override
    public void onAddAlbumFinish(String albumID, String AlbumName)
    {
        if (mMainContent instanceof QphotoAlbumAddFragment) {
            mMainFrameFragment.processBackPressed();
        }

        if (albumID != null && !albumID.isEmpty()) {
            onAlbumSelected(4, albumID, AlbumName, "", 1, session.getServerUserID(), false);

            // Posting to the main looper runs the refresh after this call returns, once the album
            // page switch has been requested.
            final Handler playerHandler = new Handler(getMainLooper());
            playerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRootNotInStackFragment instanceof QphotoAlbumListFragment) {
                        ((QphotoAlbumListFragment) mRootNotInStackFragment).notifyRefresh();
                    }
                }
            });
        }

    }

    /**
     * No work is done for this callback.
     */
    @Override
    public void onDeleteComplete()
    {

    }

    /**
     * No work is done for this callback.
     */
    @Override
    public void onItemSelected(int position)
    {

    }

    /**
     * Gives the mini player as its control interface, or null when the layout has none.
     */
    public MiniPlayerViewStateCtrl getMiniPlayerControlInterface()
    {
        return (mMiniPlayerFragment != null) ? mMiniPlayerFragment : null;
    }

    /**
     * State 0 hides the player frame. State 1 shows it, turns bar dimming off and restores the
     * page's title, file type selector and date filter. State 2 shows it, closes an open search
     * view, hides the selector and date filter, and turns dimming on. States 1 and 2 also clear
     * any locked orientation and refresh the options menu.
     */
    @Override
    public void OnMiniPlayerViewStateChange(int newState)
    {
        switch (newState) {
            case 0:
                // Hide UI
                if (mMiniPlayerLinear != null) {
                    mMiniPlayerLinear.setVisibility(View.GONE);
                }
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                enableSystemBarDimmedMode(false, false);
                // Show UI
                if (mMiniPlayerLinear != null)
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);

                supportInvalidateOptionsMenu();
                getSupportActionBar().setSubtitle("");
                // Pages nested in search results use the selected menu's title; other pages
                // restore their own header by type.
                if (mMainContent.getParentFragment() instanceof QphotoSearchResultParent)
                    getSupportActionBar().setTitle(Utils.getSelectMenuString(this, SystemConfig.SELECTMENU_TYPE));
                else {
                    if (mMainContent instanceof QphotoSwtichFileTypePageFragment)
                        ((QphotoSwtichFileTypePageFragment) mMainContent).showFileSelectDlg(true);
                    else if (mMainContent instanceof QphotoDevicePhotoListFragment)
                        ((QphotoDevicePhotoListFragment) mMainContent).updateActionBarTitle();
                    else
                        getSupportActionBar().setTitle(Utils.getSelectMenuString(this, SystemConfig.SELECTMENU_TYPE));

                    if (mMainContent instanceof QphotoTimelineViewFragment)
                        ((QphotoTimelineViewFragment) mMainContent).showDateFilterMode(true);
                }
                break;

            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getSupportActionBar().setSubtitle("");
                if (mMainContent instanceof QphotoBasePageFragment && ((QphotoBasePageFragment) mMainContent).isSearchViewExpand())
                    ((QphotoBasePageFragment) mMainContent).closeSearchView();
                if (mMiniPlayerLinear != null)
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);

                if (mMainContent instanceof QphotoSwtichFileTypePageFragment)
                    ((QphotoSwtichFileTypePageFragment) mMainContent).showFileSelectDlg(false);

                if (mMainContent instanceof QphotoTimelineViewFragment)
                    ((QphotoTimelineViewFragment) mMainContent).showDateFilterMode(false);

                enableSystemBarDimmedMode(true, true);
                supportInvalidateOptionsMenu();
                break;
        }
    }

    /**
     * Deletes on a worker thread. A null API or an empty list returns at once without running
     * postRunOnMain. Only page type 0 deletes: ids are split into photo and video lists, and other
     * media types are skipped. Menu type 11 removes items with "cleanFile"; every other menu sends
     * them to "trash". postRunOnMain then runs on the UI thread.
     */
    @Override
    public void OnLeaveDeletePlayListItem(final PSPageWrapperEntry pageContent, final int pageType, final List<PlayInfo> itemsToBeDelete, final Runnable postRunOnMain)
    {
        Thread mDeleteThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mPhotoStationAPI == null || itemsToBeDelete.size() <= 0)
                    return;

                if (mLoadingDialogHnadler != null)
                    mLoadingDialogHnadler.sendEmptyMessage(1);

                if (pageType == 0) {
                    List<String> photoTargetIds = new ArrayList<String>();
                    List<String> videoTargetIds = new ArrayList<String>();

                    for (PlayInfo playItem : itemsToBeDelete) {
                        switch (playItem.entry.getMediaType()) {
                            case "photo":
                                photoTargetIds.add(playItem.entry.getId());
                                break;
                            case "video":
                                videoTargetIds.add(playItem.entry.getId());
                                break;
                        }
                    }

                    // One cancel controller serves all calls; it is reset after each delete so a
                    // cancel from one call does not stop the next.
                    QtsHttpCancelController cancelController = new QtsHttpCancelController();

                    // Items in the trash can are removed permanently
                    boolean needTransferToTrash = true;
                    int menuType = pageContent.getMenuType();
                    if (menuType == 11) {
                        needTransferToTrash = false;
                    }

                    if (!needTransferToTrash) {
                        if (photoTargetIds.size() > 0) {
                            String[] photoTargetIdsArray = new String[photoTargetIds.size()];
                            mPhotoStationAPI.delete("photo", "cleanFile", photoTargetIds.toArray(photoTargetIdsArray), cancelController);
                        }
                        cancelController.reset();
                        if (videoTargetIds.size() > 0) {
                            String[] videoTargetIdsArray = new String[videoTargetIds.size()];
                            mPhotoStationAPI.delete("video", "cleanFile", videoTargetIds.toArray(videoTargetIdsArray), cancelController);
                        }
                        cancelController.reset();
                    }
                    else {
                        if (photoTargetIds.size() > 0) {
                            String[] photoTargetIdsArray = new String[photoTargetIds.size()];
                            mPhotoStationAPI.delete("photo", "trash", photoTargetIds.toArray(photoTargetIdsArray), cancelController);
                        }
                        cancelController.reset();
                        if (videoTargetIds.size() > 0) {
                            String[] videoTargetIdsArray = new String[videoTargetIds.size()];
                            mPhotoStationAPI.delete("video", "trash", videoTargetIds.toArray(videoTargetIdsArray), cancelController);
                        }
                        cancelController.reset();
                    }

                }

                // Runs for every page type once the list is non-empty, including types that
                // deleted nothing.
                QphotoMainPageActivity.this.runOnUiThread(postRunOnMain);
            }
        });

        mDeleteThread.start();
    }

    /**
     * Pages implementing PageContentControlInterface reload with refreshContents(0) on the UI
     * thread. For other pages, only message 2 is sent to close the waiting dialog.
     */
    @Override
    public void OnLeavePlayerAndNeedToRefreshPageData()
    {
        if (mMainContent instanceof PageContentControlInterface) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    ((PageContentControlInterface) mMainContent).refreshContents(0);
                }
            });
            return;
        }
        if (mLoadingDialogHnadler != null)
            mLoadingDialogHnadler.sendEmptyMessage(2);
    }

    /**
     * Action 0 refreshes and action 1 prepares deletion on the focused timeline, album list,
     * folder or grid page. Action 3 checks write permission before the upload menu. Action 4 sets
     * action mode and opens advanced search. Any other code is only stored in actionType.
     */
    public void doAction(int action, PSPageWrapperEntry pageContent)
    {
        DebugLog.log("doAction() :" + action);
        actionType = action;

        if (action == 0) {
            if (mMainContent instanceof QphotoTimelineViewFragment) {
                ((QphotoTimelineViewFragment)mMainContent).refreshContents(0);
            }
            else if (mMainContent instanceof QphotoAlbumListFragment) {
                ((QphotoAlbumListFragment) mMainContent).refreshContents(0);
            }
            else if (mMainContent instanceof QphotoFolderViewFragment) {
                ((QphotoFolderViewFragment) mMainContent).refreshContents(0);
            }
            else if (mMainContent instanceof QphotoGridListFragment) {
                ((QphotoGridListFragment) mMainContent).refreshContents(0);
            }
        }
        else if (action == 1) {
            if (mMainContent instanceof QphotoTimelineViewFragment) {
                ((QphotoTimelineViewFragment) mMainContent).deletePrepare();
            }
            else if (mMainContent instanceof QphotoAlbumListFragment) {
                ((QphotoAlbumListFragment) mMainContent).deletePrepare();
            }
            else if (mMainContent instanceof QphotoFolderViewFragment) {
                ((QphotoFolderViewFragment) mMainContent).deletePrepare();
            }
            else if (mMainContent instanceof QphotoGridListFragment) {
                ((QphotoGridListFragment) mMainContent).deletePrepare();
            }
        }
        else if (action == 3) {
            // When the page is not writable, the toast distinguishes a session with no writable
            // folders and no default upload path from plain read-only access.
            Boolean isWritable = PSAuthorityHelper.getWritableAuthority(QPhotoManager.getInstance().getNasInfoHelper().getCurrentLoginInfo(), selServer, pageContent, -2);

            if (isWritable) {
                showUploadOptionMenu(pageContent);
            }
            else {
                if(PSAuthorityHelper.splitNasRegularString(session.getWritable()).size() == 0 && session.getDefaultUploadPath().isEmpty())
                    Toast.makeText(this, R.string.str_upload_fail_has_no_media_folder, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
            }
        }
        else if (action == 4) {
            boolean isAlbumList = mMainContent instanceof QphotoAlbumListFragment;
            boolean isFolerView = mMainContent instanceof QphotoFolderViewFragment;
            fileType = SystemConfig.DISPLAY_FILETYPE;

            Constants.IN_ACTION_MODE = 1;

            DebugLog.log("doAction - displayMode:" + displayMode);
            DebugLog.log("doAction - fileType:" + fileType);
            DebugLog.log("doAction - menuType:" + currentSeletedMenuType);
            DebugLog.log("doAction - isAlbumList:" + isAlbumList);
            DebugLog.log("doAction - isFolderView:" + isFolerView);

            int hasNewAPI = 0;
            if (currentSeletedMenuType == 4 || currentSeletedMenuType == 5) {
                hasNewAPI = QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion())? 1:0;
            }

            if (mMainContent instanceof QphotoBaseFragment) {
                switchMainPage(QphotoAdvanceSearchFragment.newInstance(pageContent));
            }
        }
    }

    /**
     * Offers photo gallery, download folder and SD card uploads, plus photo and video camera items
     * when the server lacks feature 1L, the system is below Lollipop, or the QCL_AndroidDevice
     * check matches. Clicked positions equal list indexes, so 3 and 4 exist only when the camera
     * items were added. Each pick first requests permissions; on grant the dialog closes and the
     * action runs, and on denial a toast shows and the dialog closes.
     */
    private void showUploadOptionMenu(final PSPageWrapperEntry currentPSPageWrapperEntry)
    {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        // 선택항목 1
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_photo));
        // 선택항목 2
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_download_folder));
        // 선택항목 3
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_sd_card));
        if (!selServer.isSupport(1L)|| Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || QCL_AndroidDevice.isKoibotDevice()) {
            // 선택항목 4
            adapter.add(getResources().getString(R.string.str_select_dialog_upload_camera));
            // 선택항목 5
            adapter.add(getResources().getString(R.string.str_select_dialog_upload_video_camera));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int item)
            {
                final Runnable taskAfterCheck = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        switch (item) {
                            case 0:
                                // Gallery upload needs mounted external storage; without it a
                                // warning dialog is shown and nothing starts.
                                if(CommonResource.isExternalStorageExist()){
                                    intent.setClass(QphotoMainPageActivity.this, PhotoGallery.class);
                                    intent.putExtra("server", selServer);
                                    if(currentPSPageWrapperEntry!=null){
                                        intent.putExtra("page_content", currentPSPageWrapperEntry);
                                    }
                                    startActivity(intent);
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(QphotoMainPageActivity.this);
                                    alert.setCancelable(false);
                                    alert.setTitle(R.string.warning)
                                            .setMessage(R.string.noExternalStorageMounted)
                                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }
                                break;
                            // Modes 0 and 1 select the upload source in UploadFilesActivity. The
                            // page content comes from the focused page rather than the method
                            // argument.
                            case 1:
                                intent.setClass(QphotoMainPageActivity.this, UploadFilesActivity.class);
                                intent.putExtra("MODE", 0);
                                intent.putExtra("server", selServer);
                                if (mMainContent != null && mMainContent.getCurrentPageInfo() != null) {
                                    intent.putExtra("page_content", mMainContent.getCurrentPageInfo());
                                }
                                startActivity(intent);
                                break;
                            case 2:
                                intent.setClass(QphotoMainPageActivity.this, UploadFilesActivity.class);
                                intent.putExtra("MODE", 1);
                                intent.putExtra("server", selServer);
                                if (mMainContent != null && mMainContent.getCurrentPageInfo() != null) {
                                    intent.putExtra("page_content", mMainContent.getCurrentPageInfo());
                                }
                                startActivity(intent);
                                break;
                            case 3:
                                captureByNativeCamera(true);
                                break;
                            case 4:
                                captureByNativeCamera(false);
                                break;
                        }
                    }
                };

                // Permission ids depend on whether the system is Android 13 or later; camera items
                // add 130 to the same ids used by the first three items.
                ArrayList<Integer> grantPermissionIds = new ArrayList<Integer>();

                switch (item) {
                    case 0:
                    case 1:
                    case 2:
                        if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                            grantPermissionIds.add(240);
                            grantPermissionIds.add(250);
                        }else {
                            grantPermissionIds.add(200);
                        }
                        break;
                    case 3:
                    case 4:
                        grantPermissionIds.add(130);
                        if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                            grantPermissionIds.add(240);
                            grantPermissionIds.add(250);
                        }
                        else
                            grantPermissionIds.add(200);
                        break;
                }

                // The checker is stored in the qbuDynamicPermission field and replaced on each
                // pick.
                qbuDynamicPermission = new QBU_DynamicPermission(QphotoMainPageActivity.this, new QBU_DynamicPermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        dialogInterface.dismiss();
                        taskAfterCheck.run();
                    }

                    @Override
                    public void onPermissionsDenied(ArrayList<Integer> deniedPermissionId) {
                        Toast.makeText(QphotoMainPageActivity.this, QphotoMainPageActivity.this.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();

                        dialogInterface.dismiss();
                    }
                });

                qbuDynamicPermission.checkPermission(grantPermissionIds);
            }

        });

        AlertDialog alertdialog = builder.create();

        alertdialog.show();
    }

    /**
     * The folder option appears only for menu types outside the listed set, and types 1 and 2 are
     * also excluded when the firmware fails the 4.1.0 check. On album pages for types 4 to 8,
     * unless the focused page is a sub album of that type, the timeline option is hidden and the
     * choice is saved to ALBUM_VIEW_DISPLAY_MODE instead of DISPLAY_MODE.
     */
    public void createViewModeDialog()
    {
        final View viewModeMenuView = LayoutInflater.from(this).inflate(R.layout.widget_view_mode, null);
        Boolean showTimelineMode = true;
        Boolean showFolderMode = (currentSeletedMenuType != 0
                && currentSeletedMenuType != 4
                && currentSeletedMenuType != 5
                && currentSeletedMenuType != 11
                && currentSeletedMenuType != 9
                && currentSeletedMenuType != 10
                && currentSeletedMenuType != 6
                && currentSeletedMenuType != 7
                && currentSeletedMenuType != 8
                && currentSeletedMenuType != 1
                && currentSeletedMenuType != 2) ? true : false;

        if (!QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion())) {
            if (currentSeletedMenuType == 1 || currentSeletedMenuType == 2)
                showFolderMode = false;
        }

        boolean isAlbumList = false;
        if ((currentSeletedMenuType == 4 ||
                currentSeletedMenuType == 5 ||
                currentSeletedMenuType == 6 ||
                currentSeletedMenuType == 7 ||
                currentSeletedMenuType == 8) && (mMainContent.getCurrentPageInfo().getMenuType() != currentSeletedMenuType ||
                mMainContent.getCurrentPageInfo().getAlbumContent() == null || !mMainContent.getCurrentPageInfo().getAlbumContent().isSubAlbum())) {
            isAlbumList = true;
            showTimelineMode = false;
        }

        ViewModeAdapter adapter = new ViewModeAdapter(this, showFolderMode, showTimelineMode);

        ListView layout_viewmode_listitems_listview = (ListView) viewModeMenuView.findViewById(R.id.listItem);
        layout_viewmode_listitems_listview.setAdapter(adapter);
        AlertDialog.Builder oriorder_dialog = new AlertDialog.Builder(this);

        oriorder_dialog.setTitle(R.string.view_mode_menu);
        oriorder_dialog.setView(viewModeMenuView);
        final AlertDialog dialog = oriorder_dialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        final Boolean hasTimelineView = showTimelineMode;
        final boolean isAlbum = isAlbumList;
        // Photo display mode change for list window
        layout_viewmode_listitems_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // With the timeline shown, positions 0 to 3 map to modes 2, 0, 1 and 3. Without
                // it, 0 maps to 0, 1 to 1 and 3 to 3, and position 2 leaves displayMode as it was.
                if (hasTimelineView) {
                    if (position == 0) {
                        displayMode = 2;
                    }
                    else if (position == 1) {
                        displayMode = 0;
                    }
                    else if (position == 2) {
                        displayMode = 1;
                    }
                    else if (position == 3) {
                        displayMode = 3;
                    }
                }
                else {
                    if (position == 0) {
                        displayMode = 0;
                    }
                    else if (position == 1) {
                        displayMode = 1;
                    }
                    else if (position == 3) {
                        displayMode = 3;
                    }
                }

                if (isAlbum) {
                    Constants.ALBUM_VIEW_DISPLAY_MODE = displayMode;
                }
                else {
                    Constants.DISPLAY_MODE = displayMode;
                }


                // Search results, grid lists in mode 0 or 1 and album lists change style in place;
                // any other case rebuilds the page with getViewStyleFragment and a non-root
                // switch.
                if (mMainContent instanceof QphotoSearchResultParent) {
                    ((QphotoSearchResultParent) mMainContent).setSearchContentViewStyle(displayMode);
                }
                else if (mMainContent instanceof QphotoGridListFragment && (displayMode == 0 || displayMode == 1)) {
                    ((QphotoGridListFragment) mMainContent).changeDisplayMode(displayMode);

                }
                else if (mMainContent instanceof QphotoAlbumListFragment) {
                    ((QphotoAlbumListFragment) mMainContent).changeDisplayMode(displayMode);
                }
                else {
                    switchMainPage(getViewStyleFragment(mMainContent.getCurrentPageInfo()));
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * The only place mMainContent is set. The page is also pushed to QPhotoManager and saved in
     * the intent extra that selectDefaultMenuItem reads.
     */
    @Override
    public void notifyFragmentOnFocus(QphotoBaseFragment target)
    {
        mMainContent = target;
        QPhotoManager.getInstance().updateCurrentPageInfo(mMainContent.getCurrentPageInfo());
        if (getIntent() != null)
            getIntent().putExtra(INTENT_EXTRA_PAGE_INFO_STRING, mMainContent.getCurrentPageInfo());
    }

    /**
     * Trash pages (menu type 11) fill the detail panel through setInfoItemTransCan, and all other
     * pages through setInfoItem; the right drawer then opens. Nothing happens when the detail
     * fragment is missing.
     */
    @Override
    public void OnInfoIconClick(
            QCL_MediaEntry mediaItem,
            boolean hasShareAuthority,
            int listSourceType,
            QphotoDetailFragmentMenuItemClickCallback cb)
    {
        if (mDetailFragment != null) {
            if (mMainContent instanceof QphotoBaseFragment && mMainContent.getCurrentPageInfo().getMenuType() == 11)
                mDetailFragment.setInfoItemTransCan(mediaItem, hasShareAuthority, listSourceType, cb);
            else
                mDetailFragment.setInfoItem(mediaItem, hasShareAuthority, listSourceType, cb);

            openRightDrawer(true);
        }
    }


    /**
     * The mini player is told the options menu opened; onPanelClosed sends the matching false.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        DebugLog.log(TAG + " onMenuOpened :" + featureId);
        if (mMiniPlayerFragment != null)
            mMiniPlayerFragment.onOptionMenuOpenStateChange(true);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        if (mMiniPlayerFragment != null)
            mMiniPlayerFragment.onOptionMenuOpenStateChange(false);
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Codes 100 and 3 hand folder choices to a visible device photo list; code 100 is skipped
     * while the mini player is in state 2. Codes 1 and 2 come from captureByNativeCamera and turn
     * the captured file into an upload task.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Fragment currentFragment;
        switch(requestCode) {
            case 100:
                currentFragment = getVisibleFragmentFromMainContainer();
                if (currentFragment == null)
                    return;
                else if (!(mMiniPlayerFragment != null && mMiniPlayerFragment.isState(2)) &&
                        currentFragment instanceof QphotoDevicePhotoListFragment) {
                    if (mMainContent != null)
                        ((QphotoDevicePhotoListFragment) mMainContent).chooseDocumentFolder(resultCode, intent);
                }
                break;

            // Photo or video taken by captureByNativeCamera()
            case 1:
            case 2:
                // An OK result with an existing file uploads it, while a missing file shows the
                // failure toast. A cancelled capture is silent, and any other result shows the
                // failure toast.
                if (resultCode == RESULT_OK) {
                    if (outputFileUri == null) {
                        return;
                    }
                    String resultPath = QCL_Uri.getPath(outputFileUri);
                    File file = new File(resultPath);
                    DebugLog.log("tmpFileExist: " + file.exists());
                    if (file.exists() == true) {
                        CommonResource.initNotificationChannel(this);
                        PSAlbumWrapperEntry wrapperEntry = null;
                        if (mMainContent != null && mMainContent.getCurrentPageInfo() != null) {
                            wrapperEntry = mMainContent.getCurrentPageInfo().getAlbumContent();
                        }
                        // Album id and name come from the focused page, or are empty strings when
                        // it has no album content.
                        final FileItem item = FileItem.convertToMediaFileItem(resultPath);
                        item.setAlbumId(wrapperEntry != null ? wrapperEntry.getAlbumId() : "");
                        item.setAlbumName(wrapperEntry != null ? wrapperEntry.getAlbumName() : "");
                        item.setUserPolicy(SystemConfig.NOW_SELECT_POLICY);
                        // Menu type 3 uploads straight into the focused page's folder path; if
                        // reading the path throws, the target stays an empty string.
                        if (mMainContent.getCurrentPageInfo() != null && mMainContent.getCurrentPageInfo().getMenuType() == 3) {
                            String targetPath = "";
                            try {
                                targetPath = mMainContent.getCurrentPageInfo().getPathInfo().getfullPathFromList();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            item.setTargetPath(targetPath);

                        } else if (mPhotoStationAPI != null && QPhotoManager.getInstance().isLoginPSVersion5()) {
                            // Show select target path dialog
                            UploadPathSelector.showUploadPathSelector(this, selServer, new Handler() {
                                @Override
                                public void handleMessage(Message message) {
                                    // The selector reports message 1 with the chosen path in obj;
                                    // any other message drops the capture without uploading.
                                    if (message.what == 1) {
                                        String select_path = (String) message.obj;
                                        item.setTargetPath(select_path);
                                        int priority = TransferHelper.getNetworkPolicy(QphotoMainPageActivity.this);
                                        final TransferTask task = new TransferTask
                                                .Builder()
                                                .setName(item.getName())
                                                .setServerID(selServer.getUniqueID())
                                                .setAction(1)
                                                .setLocalFilePath(item.getPath())
                                                .setRemoteFilePath(select_path)
                                                .setAlbumId(item.getAlbumId())
                                                .setFileSize(Long.parseLong(item.getSize()))
                                                .setNetworkPolicy(priority)
                                                .Build();

                                        // The task is queued once the transfer service becomes
                                        // available, and the background task page then opens on
                                        // page type 2.
                                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                            @Override
                                            public void OnServiceAvailable(TransferServiceV2 service) {
                                                service.doAsyncWith(TransferServiceV2.Upload).addTask(task);
                                                Intent intent = new Intent(QphotoMainPageActivity.this, QphotoBackgroundTaskActivityV2.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("bg_task_page_type", 2);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            }, -1);

                            // Returning here keeps the direct upload below from also running while
                            // the path selector is open.
                            return;
                        }
                        // Other pages upload to whatever target path the item carries, using the
                        // network policy from TransferHelper.
                        int priority = TransferHelper.getNetworkPolicy(this);
                        final TransferTask task = new TransferTask
                                .Builder()
                                .setName(item.getName())
                                .setServerID(selServer.getUniqueID())
                                .setAction(1)
                                .setLocalFilePath(item.getPath())
                                .setRemoteFilePath(item.getTargetPath())
                                .setAlbumId(item.getAlbumId())
                                .setFileSize(Long.parseLong(item.getSize()))
                                .setNetworkPolicy(priority)
                                .Build();

                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 service) {
                                service.doAsyncWith(TransferServiceV2.Upload).addTask(task);
                                Intent intent = new Intent(QphotoMainPageActivity.this, QphotoBackgroundTaskActivityV2.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("bg_task_page_type", 2);
                                startActivity(intent);
                            }
                        });
                    }
                    else {
                        Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                currentFragment = getVisibleFragmentFromMainContainer();
                if (currentFragment == null)
                    return;
                else if (currentFragment instanceof QphotoDevicePhotoListFragment) {
                    if (mMainContent != null)
                        ((QphotoDevicePhotoListFragment) mMainContent).chooseUploadFolder(resultCode, intent);
                }
                break;
        }
    }

    /**
     * With no front or back camera, only a warning dialog is shown. Photo capture uses request
     * code 1 and video uses 2. Each stores its output Uri in outputFileUri before launching,
     * because onActivityResult needs it to find the file. Video capture first calls the
     * common-resource helper that stops a background service.
     */
    public void captureByNativeCamera(boolean isPhoto)
    {
        if (!QCL_CameraConfigurationManager.checkBackFacingCameraExist() &&
                !QCL_CameraConfigurationManager.checkFrontFacingCameraExist()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.warning)
                    .setMessage(R.string.no_camera_device)
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
        else if (isPhoto) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            outputFileUri = QCL_Uri.fromFile(FileUploadController.getCameraUploadFile(session, this), this, intent);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent, 1);
        }
        else {
            QCL_QNAPCommonResource.stopKoibotWackUpService(this);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            outputFileUri = QCL_Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, this), this, intent);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Requires a per-server instant upload path. When none is set, a selector asks for one, saves
     * a non-empty choice to ServerLocalSettingDatabase and calls this method again; an empty
     * choice or another message stops. With a path set, QCamera2 opens in mode 0 for photos or 1
     * for video.
     */
    public void captureByCustomCamera(final boolean isPhoto)
    {
        if (!QCL_CameraConfigurationManager.checkBackFacingCameraExist() &&
                !QCL_CameraConfigurationManager.checkFrontFacingCameraExist()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle(R.string.warning)
                    .setMessage(R.string.no_camera_device)
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
        else {
            if(!SystemConfig.hasInstantUploadPath(this,selServer.getUniqueID())){
                UploadPathSelector.showUploadPathSelector(this, selServer, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what==1){
                            String selectedPath = (String)msg.obj;
                            if(!selectedPath.isEmpty()){
                                ServerLocalSettingDatabase tDB = new ServerLocalSettingDatabase(QphotoMainPageActivity.this);
                                tDB.setInstantUploadPath(selServer.getUniqueID(),selectedPath);
                                tDB.close();
                                captureByCustomCamera(isPhoto);
                            }
                        }
                    }
                },-1);
                return;
            }
            if(isPhoto){
                QCamera2.getInstance(this).openCamera(this, 0, selServer);
            }else{
                QCamera2.getInstance(this).openCamera(this, 1, selServer);
            }
        }
    }

    /**
     * Only delegates to the base class; no extra handling on configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Server-backed details give an empty string when no server is selected; the about page and
     * the customer portal read them.
     */
    @Override
    public String getFirmwareVersion() {
        return selServer!=null?selServer.getFWversion():"";
    }

    @Override
    public String getNASModel() {
        return selServer!=null?selServer.getModelName():"";
    }

    @Override
    public String getNASDisplay() {
        return  selServer!=null?selServer.getDisplayModelName():"";
    }

    /**
     * Fixed station name reported to the about page and the customer portal.
     */
    @Override
    public String getStationName() {
        return "PhotoStation";
    }

    @Override
    public String getStationVersion() {
        // Empty until a session has been acquired.
        return session!=null?session.getNASAppVersion():"";
    }

    @Override
    public boolean isFullScreenOnly() {
        return false;
    }

    /**
     * Reports true for the base frame's right drawer lock setting; the detail drawer is opened
     * from code in OnInfoIconClick.
     */
    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected boolean enableSlideMenuManualControl() {
        return true;
    }

    /**
     * Container view id supplied to the base frame through this override.
     */
    @Override
    protected int getIdMainContainerView() {
        return R.id.content_frame;
    }

    /**
     * Page layout resource supplied to the base frame; it must contain the mini player frame and
     * fragment ids that initMiniPlayer looks up.
     */
    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qphoto_main_page_layout;
    }

}
