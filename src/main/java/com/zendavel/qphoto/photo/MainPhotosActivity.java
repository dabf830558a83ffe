/*
 * Hosts the main photo browsing screen: it connects to the server passed in the launch intent,
 * builds a drawer and a side panel that share one menu, and swaps content fragments into one frame
 * as menu entries and view modes are chosen. Choices made in the menu, the view-mode dialog and
 * album callbacks are written to fields and to static Constants values, and
 * checkViewStyleFragmentStatus or switchContent turn them into a fragment. A session is acquired
 * on a background thread at each resume and is needed before upload permission can be checked. The
 * media player fragment can be closed, minimized or full screen, and each of those states changes
 * padding, drawer locking, the action bar and the home indicator. Camera capture results, upload
 * choices, external storage changes and a broadcast from another screen are handled here as well.
 */
package com.zendavel.qphoto.photo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.qtshttpapi.photostation.ResultController;
import com.zendavel.common.util.CameraConfigurationManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileUploadController;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.SlideMenuFragment;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.album.AlbumAddFragment;
import com.zendavel.qphoto.fragment.album.AlbumContentGridListFragment;
import com.zendavel.qphoto.fragment.album.AlbumListFragment;
import com.zendavel.qphoto.fragment.folderview.FolderViewFragment;
import com.zendavel.qphoto.fragment.gridlist.GridListFragment;
import com.zendavel.qphoto.fragment.localfolder.DownloadFolderFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.QphotoPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.component.MiniPlayerFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlayerDisplayMode;
import com.zendavel.qphoto.fragment.timelineview.TimelineViewFragment;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.search.ConditionSearchFragment;
import com.zendavel.qphoto.service.UploadPathSelector;
import com.zendavel.qphoto.service.UploadService;
import com.zendavel.qphoto.setting.SystemSettingActivity;
import com.zendavel.qphoto.transferstatus.TransferStatusSummary;
import com.zendavel.qphoto.transferstatus.UploadCenter;
import com.zendavel.qphoto.uicomponent.ExpandableDrawerAdapter;
import com.zendavel.qphoto.uicomponent.SlidemenuItem;
import com.zendavel.qphoto.uicomponent.ViewModeAdapter;
import com.zendavel.qphoto.uploadfile.v2.PhotoGallery;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.SdCardManagerActivity;

/**
 * Acts as the callback target for the folder, album, grid and player fragments it hosts, so most
 * fragment events come back here and end in switchContent or changePlayerSize.
 */
@SuppressLint("NewApi")
public class MainPhotosActivity extends BaseActivity implements ViewPageFragmentCallback, FolderViewFragment.Callbacks,
        AlbumListFragment.Callbacks, AlbumContentGridListFragment.Callbacks, AlbumAddFragment.Callbacks,
        GridListFragment.Callbacks, MiniPlayerFragmentCallback {
    private static String TAG = "MainPhotoActivity";
    private static String TAGDebug = "MainPhotoActivityDebug";

    /**
     * Set from a dimension resource when the menus are built; it is the width the side panel takes
     * in landscape when the panel is shown.
     */
    private static int FixedLeftSideFragmentWidth = 0;
    private HashMap<SlidemenuItem, ArrayList<SlidemenuItem>> listDataChild;
    private List<SlidemenuItem> listDataHeader;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerLinear;
    private FrameLayout mLeftSideMenu;
    private SlideMenuFragment mLeftMenuFragment;
    private SlideMenuFragment mOverflowMenuFragment;
    private ExpandableListView mLeftMenuMenuListView;
    private ExpandableListView mOVerflowMenuListView;
    private ExpandableDrawerAdapter mExpandableDrawerAdapter;
    private String[] mPlanetTitles;
    private boolean mTwoPane;
    public static final String LIST_TAG = "list_fragment";
    public static final String FOLDER_TAG = "folder_fragment";
    public static final String THUMBNAIL_TAG = "thumbnail_fragment";
    public static final String TIMELINE_TAG = "timeline_fragment";
    /**
     * Prefix for the fragment tags and back stack names built in switchContent and matched in
     * removeSameStackLevelFragment.
     */
    private final String mFragmentManagerID = "Stack";
    private FrameLayout rootLayout = null;
    private View progressLayoutViewCenter = null;
    private View progressLayoutViewBottom = null;
    /**
     * Fragment now shown in the content frame; the branches in switchContent, onBackPressed and
     * doAction all depend on its runtime type.
     */
    private Fragment mMainContent = null;
    /**
     * Whether the side panel stays open in landscape; it is read from preferences in onResume and
     * decides whether the drawer is locked or the panel is shown.
     */
    private boolean showSideMenuFlag = false;

    /**
     * Static so the camera output location is still there in onActivityResult, even if the
     * activity instance was recreated while the camera app was in front.
     */
    public static Uri outputFileUri;

    /**
     * These four values are compared against displayMode, but checkViewStyleFragmentStatus maps 2
     * to the timeline fragment, 0 and 1 to the grid fragment and 3 to the folder fragment, so go
     * by those numbers.
     */
    public static final int TIMELINE_FRAGMENT_MODE = 0;
    public static final int THUMBNAIL_FRAGMENT_MODE = 1;
    public static final int LIST_FRAGMENT_MODE = 2;
    public static final int FOLDER_FRAGMENT_MODE = 3;
    /**
     * A starting value of 2 makes checkViewStyleFragmentStatus build a TimelineViewFragment.
     */
    private int displayMode = 2;
    private int mDeviceLayoutSize = 0;
    private int fileType = Constants.DISPLAY_FILETYPE;
    private int actionType = 0;

    private String albumId = "";
    private String albumName = "";
    private String nameId = "";
    private int albumProtection = 0;
    private String albumOwner = "";

    /**
     * Type of the last chosen menu entry; onCreate sets it to -1 so that the first selection never
     * counts as a repeat.
     */
    private int currentSeletedMenuType = 0;

    private Server selServer = null;
    private CommandResultController mCommandResultController = null;
    private Thread mProcessThread = null;

    MenuItem addAlbumitem = null;
    /**
     * Written by the thread started in onResume and read on the UI thread; volatile makes the new
     * reference visible there, and it stays null until the first acquisition finishes.
     */
    private volatile Session session = null;

    private final int REQ_TAKE_PICTURE = 1;

    private final int REQ_TAKE_VIDEO = 2;

    private UploadService mUploadService = null;
    private FrameLayout mMenuFragment = null;

    private DrawerLayout mDrawerLayout = null;
    private LinearLayout mMiniPlayerLinear;
    QphotoPlayerFragment mMiniPlayerFragment = null;

    private RelativeLayout mCotentRelativeLayout = null;
    private FrameLayout mMainContentDisplayLayout = null;

    /**
     * Set when an album is opened from the album list, so switchContent pushes the album contents
     * onto the back stack and back returns to the list.
     */
    private boolean albumListCalledBack = false;
    private int actionBarHeight = 0;
    private int CurrentLeftSideFragmentWidth = 0;
    private Handler mLoadingDialogHnadler = null;

    int fragmentCount = 0;

    PhotoStationAPI mPhotoStationAPI = null;

    MultiZoneManager mMultiZoneManager = null;
    MediaPlayerManager mMediaPlayerManager = null;

    private ActionMode mCotentActionMoode = null;
    private GestureDetector mFragmentGestureDetector = null;

    private Menu mAttachedFragmentMenu = null;
    Handler mProgressHandler = null;

    /**
     * Starts true, so the first onResume also refreshes the options menu.
     */
    private boolean onPaused = true;

    public FragmentManager mFragmentManager;

    @Override
    public void onItemSelected(int id) {
        DebugLog.log("MainPhotosActivity - onItemSelected!");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any menu is created so the overflow button is shown even on devices that
        // have a hardware menu key.
        getOverflowMenu();
        Intent intent = getIntent();
        if (intent != null) {
            selServer = intent.getParcelableExtra("server");
        }
        mPhotoStationAPI = new PhotoStationAPI(this, selServer);
        CommonResource.setPhotoStationAPI(mPhotoStationAPI);
        initMultiZoneManager();
        mMediaPlayerManager = MediaPlayerManager.getInstance(this);

        // Uses selServer without a null check, so the launch intent must carry a "server" extra.
        PhotoUrlGenerater.getInstance().setServer(selServer).setSSL(selServer.isSSL());
        mFragmentManager = getSupportFragmentManager();
        currentSeletedMenuType = -1;
        Constants.IN_ACTION_MODE = 0;
        Utils.getImageLoaderInstance(this, selServer);

        setContentView(R.layout.activity_main);

        initUI();
        ResultController.setExecuteOnBoxDevices(BoxServerHelper.isTASDevice());

        // Reads the saved modes and file type into Constants; the two checks below then override
        // them for box devices and for firmware that fails the 4.1.0 check.
        getPreferenceSetting();
        if (BoxServerHelper.isTASDevice()) {
            Constants.DISPLAY_FILETYPE = 0;
        }
        // With older firmware, a saved folder mode of 3 forces the no-folder mode to 2, the
        // timeline value in checkViewStyleFragmentStatus.
        if (!ErrorCode.validNASFWversion("4.1.0", selServer.getFWversion()) && Constants.HAS_FOLFERVIREW_DISPLAY_MODE == 3)
            Constants.NO_FOLFERVIREW_DISPLAY_MODE = 2;

        // Only on a fresh start: both menu lists check position 1 and menu 0 is loaded. After
        // recreation the fragment manager restores the content itself.
        if (null == savedInstanceState) {
            mLeftMenuMenuListView.setItemChecked(1, true);
            mOVerflowMenuListView.setItemChecked(1, true);

            // currentSeletedMenuType is -1 at this point, so the repeat check fails and the
            // content for menu 0 is built.
            onLeftSideDrawerItemSelected(0, false);
        }
        mCommandResultController = new CommandResultController();
        mUploadService = CommonResource.getUploadService();
        // The upload service is kept in CommonResource; it is started only when none exists yet
        // and then fetched again.
        if (mUploadService == null) {
            CommonResource.startUploadService(this);
            mUploadService = CommonResource.getUploadService();
        }
    }

    /**
     * Both view modes default to 2 and the file type defaults to 0 when nothing has been saved.
     */
    private void getPreferenceSetting() {
        SharedPreferences mPref = getSharedPreferences("qphoto_preferences", MODE_PRIVATE);
        // view mode used when the folder view is available
        Constants.HAS_FOLFERVIREW_DISPLAY_MODE = mPref.getInt("qphoto_view_type", 2);
        // view mode used where there is no folder view, for example shares and albums
        Constants.NO_FOLFERVIREW_DISPLAY_MODE = mPref.getInt("qphoto_view_type_no_folder", 2);
        Constants.DISPLAY_FILETYPE = mPref.getInt("qphoto_file_type", 0);
    }

    /**
     * Stores the three shared Constants values under the same keys getPreferenceSetting reads; it
     * is called from onPause and onDestroy.
     */
    private void savePreferenceSetting() {
        SharedPreferences mPref = getSharedPreferences("qphoto_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("qphoto_view_type", Constants.HAS_FOLFERVIREW_DISPLAY_MODE);
        editor.putInt("qphoto_view_type_no_folder", Constants.NO_FOLFERVIREW_DISPLAY_MODE);
        editor.putInt("qphoto_file_type", Constants.DISPLAY_FILETYPE);
        // commit writes the values synchronously, so they are on disk before the activity goes on.
        editor.commit();
    }

    /**
     * Sets screen-size flags in Constants, inflates the two progress bar views, styles the action
     * bar and then builds the menus and the mini player.
     */
    private void initUI() {
        mLoadingDialogHnadler = DialogManager.getWaitingDialogHandler(this, this.getResources().getText(R.string.dialogLoading), false, null);
        double screenInch = getScreenInch();
        DebugLog.log("Screen Inches:" + screenInch);
        // A diagonal over 7 inches gives "xlarge", over 5 gives "large", and anything else gives
        // "normal", where the drawable quality then depends on density. For example, 5.5 inches is
        // "large" with high-quality drawables, while 4.6 inches at 240 dpi is "normal" and still
        // gets high quality.
        if (screenInch > 7.0) {
            Constants.SCREEN_SIZE = "xlarge";
            Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
        } else if (screenInch > 5.0) {
            Constants.SCREEN_SIZE = "large";
            Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
        } else {
            if (getScreenDensity() >= 240)
                Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
            else
                Constants.LOAD_HIGH_QUALITY_DRAWABLE = false;
            Constants.SCREEN_SIZE = "normal";
        }

        // The file-select UI flag follows the isLarge resource boolean, so the resource qualifiers
        // decide it and not the measured inches above.
        if (getResources().getBoolean(R.bool.isLarge)) {
            Constants.USE_CUSTMIZE_FILE_SELECT_UI = false;
        } else {
            Constants.USE_CUSTMIZE_FILE_SELECT_UI = true;

        }

        Configuration cf = getResources().getConfiguration();
        int ori = cf.orientation;

        int i = (cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Sets the starting grid column count for the current orientation;
        // updateCotentAndLeftSidePanelStatus recalculates it later once the side panel is known.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }
        // The progress views are inflated without being attached;
        // handleLayoutEmbededProgressDialog adds them to this content root and removes them again.
        rootLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
        progressLayoutViewCenter = LayoutInflater.from(this)
                .inflate(R.layout.widget_progressbar_center_filled, rootLayout, false);
        progressLayoutViewBottom = LayoutInflater.from(this)
                .inflate(R.layout.widget_progressbar_bottom_filled, rootLayout, false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
        // Kept for the top padding of the content when the player is not full screen.
        actionBarHeight = Utils.getActionBarHeight(this);

        mMainContentDisplayLayout = (FrameLayout) findViewById(R.id.content_frame);
        mCotentRelativeLayout = (RelativeLayout) findViewById(R.id.content_relative);

        initOverflowMenuAndLeftSideMenu();
        initMiniPlayer();
    }

    /**
     * Two SlideMenuFragment instances, one in the side panel and one in the drawer, get identical
     * listeners, so a click in either goes through onLeftSideDrawerItemSelected and marks the same
     * position in the other list.
     */
    private void initOverflowMenuAndLeftSideMenu() {

        mPlanetTitles = getResources().getStringArray(R.array.planets_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLinear = (LinearLayout) findViewById(R.id.left_drawer);
        mLeftSideMenu = (FrameLayout) findViewById(R.id.content_left_menu);

        // Both are found by id in the activity layout, so setContentView must have run first.
        mOverflowMenuFragment = (SlideMenuFragment) mFragmentManager.findFragmentById(R.id.main_page_overflow_menu);
        mLeftMenuFragment = (SlideMenuFragment) mFragmentManager.findFragmentById(R.id.main_page_leftside_menu);

        if (mLeftMenuFragment != null) {
            mLeftMenuFragment.setServer(selServer);
            mLeftMenuMenuListView = mLeftMenuFragment.getDrawerListView();
            if (mLeftMenuMenuListView != null) {
                mLeftMenuMenuListView.setOnGroupClickListener(new OnDrawerGroupClickListener());
                mLeftMenuMenuListView.setOnChildClickListener(new OnDrawerChildClickListener());
                mLeftMenuMenuListView.setOnGroupExpandListener(new OnDrawerGroupExpandListener());
            }


        }
        if (mOverflowMenuFragment != null) {
            mOverflowMenuFragment.setServer(selServer);
            mOVerflowMenuListView = mOverflowMenuFragment.getDrawerListView();
            if (mOVerflowMenuListView != null) {
                mOVerflowMenuListView.setOnGroupClickListener(new OnDrawerGroupClickListener());
                mOVerflowMenuListView.setOnChildClickListener(new OnDrawerChildClickListener());
                mOVerflowMenuListView.setOnGroupExpandListener(new OnDrawerGroupExpandListener());
            }
        }


        // getDimension returns pixels, and the cast to int drops the fraction.
        FixedLeftSideFragmentWidth = (int) getResources().getDimension(R.dimen.left_drawer_container_width);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {


            // Makes sure the options menu is hidden only once per drag; it resets when the drawer
            // settles fully closed at offset 0.
            boolean turnOnSlideFlag = false;

            // The options menu is not brought back when a menu selection has just happened or a
            // refresh is running, because those paths decide menu visibility themselves.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                CommonResource.isDrawerOpen = false;
                if (!CommonResource.CHANGE_MENU_EVENT && !CommonResource.REFRESHING_STATUS) {
                    DebugLog.log("[Qphoto]---onDrawerClosed not refresh");
                    DebugLog.log(">>>>>>>>onDrawerClosed>>> true");
                    switchOptionMenuStatus(true);
                }
            }

            // Hides the options menu and the file-select dialog while the drawer is open.
            @Override
            @SuppressLint("NewApi")
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                DebugLog.log("[Qphoto]---onDrawerOpened");
                CommonResource.isDrawerOpen = true;
                switchOptionMenuStatus(false);

                DebugLog.log(">>>>>>>>onDrawerOpened>>> true");

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Offset 0.1 means the drawer is about a tenth open; for example, a drag to 0.05
                // changes nothing, and 0.2 hides the menu once.
                if (slideOffset > 0.1 && turnOnSlideFlag == false) {
                    turnOnSlideFlag = true;
                    switchOptionMenuStatus(false);
                    DebugLog.log(">>>>>>>>onDrawerSlide>>> false");

                } else if (slideOffset == 0) {
                    turnOnSlideFlag = false;
                    if (CommonResource.REFRESHING_STATUS == false) {
                        switchOptionMenuStatus(true);
                        DebugLog.log(">>>>>>>>onDrawerSlide>>> true");

                    }
                }
            }

            // Handles the home button inside the toggle. With an empty back stack and a player
            // that is not full screen, it opens the drawer, except in landscape with the side
            // panel shown, where the click is consumed without effect. In any other state home
            // acts as back.
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case android.R.id.home:

                        if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() == 0 && miniPlayerDisplayMode() != PlayerDisplayMode.FULLSCREEN) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (showSideMenuFlag == false)
                                    result = super.onOptionsItemSelected(item);
                            } else
                                result = super.onOptionsItemSelected(item);
                        } else {
                            onBackPressed();
                        }

                        break;
                    default:
                        result = super.onOptionsItemSelected(item);
                }
                return result;
            }
        };

        // The toggle listens to drawer events, which keeps the indicator and the overrides above
        // in step with the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Hands the mini player fragment from the layout to the shared MediaPlayerManager; it runs
     * again in onResume because that manager is fetched again there.
     */
    void initMiniPlayer() {
        mMiniPlayerLinear = (LinearLayout) findViewById(R.id.mini_player_frame_main);
        mMiniPlayerFragment = (QphotoPlayerFragment) mFragmentManager.findFragmentById(R.id.mini_player);

        mMediaPlayerManager.setMiniPlayerFragmnet(mMiniPlayerFragment);
    }

    /**
     * Registers the broadcast receivers, applies the saved side panel setting, reattaches the
     * player and acquires a fresh session on a worker thread.
     */
    @Override
    public void onResume() {
        super.onResume();


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendavel.qphoto.action.otherapp");
        registerReceiver(mOtherAppBroadcast, filter);
        // Guarded by a null check on the receiver, so later resumes do not register a second
        // storage receiver.
        startWatchingExternalStorage();

        SharedPreferences mPref = getSharedPreferences("qphoto_preferences", MODE_PRIVATE);
        // When nothing is saved, the panel is shown by default on any screen that initUI did not
        // classify as "normal".
        boolean tempFlag = mPref.getBoolean("show_left_panel_large", !Constants.SCREEN_SIZE.equals("normal"));

        // Relayouts only when the setting really changed, for example after returning from
        // settings with the panel turned off.
        if (showSideMenuFlag != tempFlag) {
            showSideMenuFlag = tempFlag;
            orientationChanged(getResources().getConfiguration().orientation);
        }

        mMediaPlayerManager = MediaPlayerManager.getInstance(this);
        mMediaPlayerManager.setCurrentAttachedServer(selServer);

        if (mMiniPlayerFragment != null) {
            mMediaPlayerManager.setMiniPlayerFragmnet(mMiniPlayerFragment);
        }
        // Acquiring the session blocks on the network, so it runs here off the UI thread; session
        // stays null until it returns, and doAction ignores the upload action until then.
        mProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                session = SessionManager.getSingletonObject()
                        .acquireSession(selServer, mCommandResultController);

                // The player manager and the mini player are not given the session if the command
                // controller reports the request as cancelled.
                if (!mCommandResultController.isCancelled()) {
                    mMediaPlayerManager.updateSession(session);
                    mMiniPlayerFragment.updateSession(session);
                }
            }
        });
        mProcessThread.start();

        // Rebuilds the options menu only on the first resume after a pause, not on every resume.
        if (onPaused) {
            onPaused = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferenceSetting();
        onPaused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * densityDpi is the density bucket, such as 160, 240 or 480, which initUI compares against
     * 240.
     */
    private int getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenDensity = metrics.densityDpi;
        DebugLog.log("[Qphoto]---getScreenDensity screenDensity:" + screenDensity);
        return screenDensity;
    }

    /**
     * Stores the visibility flag in CommonResource and invalidates the menu so it is rebuilt. It
     * also shows or hides the file-select dialog of a timeline or grid content and the custom
     * action bar view.
     */
    public void switchOptionMenuStatus(boolean isVisible) {
        CommonResource.shouldVisible = isVisible;

        supportInvalidateOptionsMenu();

        if (mMainContent != null) {
            if (mMainContent instanceof TimelineViewFragment) {
                // In action mode (IN_ACTION_MODE 1, set by the search action) the file-select
                // dialog stays hidden even when the menu is shown.
                if (Constants.IN_ACTION_MODE == 1)
                    ((TimelineViewFragment) mMainContent).showFileSelectDlg(false);
                else
                    ((TimelineViewFragment) mMainContent).showFileSelectDlg(isVisible);
            } else if (mMainContent instanceof GridListFragment) {
                if (Constants.IN_ACTION_MODE == 1)
                    ((GridListFragment) mMainContent).showFileSelectDlg(false);
                else
                    ((GridListFragment) mMainContent).showFileSelectDlg(isVisible);
            }

        }

        // The custom view is enabled only when the menu is visible and switchContent has marked
        // the date filter visible, which it does only for a TimelineViewFragment.
        getSupportActionBar().setDisplayShowCustomEnabled(isVisible && CommonResource.shouldDateFilterVisible);
    }

    /**
     * Estimates the diagonal in inches in two ways. For 1080x1920 with xdpi and ydpi of 400, the
     * first gives 2.7 and 4.8, about 5.51 inches.
     */
    private double getScreenInch() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        DebugLog.log("getScreenInch() : width=" + dm.widthPixels);
        DebugLog.log("getScreenInch() : height=" + dm.heightPixels);
        DebugLog.log("getScreenInch() : xdpi=" + dm.xdpi);
        DebugLog.log("getScreenInch() : ydpi=" + dm.ydpi);
        DebugLog.log("getScreenInch() : densityDpi=" + dm.densityDpi);
        DebugLog.log("getScreenInch() : density=" + dm.density);

        // xdpi and ydpi are floats, so this division keeps its fraction; the second estimate casts
        // to double because densityDpi is an int and 1080 / 480 would give 2.
        double screenInches1 = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));

        // The same from densityDpi: 1080x1920 at 480 gives 2.25 and 4, about 4.59 inches. The
        // larger of the two estimates is returned.
        double screenInches2 = Math.sqrt(Math.pow((double) dm.widthPixels / dm.densityDpi, 2) + Math.pow((double) dm.heightPixels / dm.densityDpi, 2));
        DebugLog.log("getScreenInch() : screenInches with Xdpi,Ydpi=" + screenInches1);
        DebugLog.log("getScreenInch() : screenInches with densityDpi=" + screenInches2);
        return screenInches1 > screenInches2 ? screenInches1 : screenInches2;
    }

    private float getScreenDpi() {
        float density = getResources().getDisplayMetrics().density;
        return density;
    }

    /**
     * Uses reflection to clear the private sHasPermanentMenuKey field of ViewConfiguration, so the
     * action bar shows an overflow button. If the field is missing, the exception is printed and
     * the default behaviour stays.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private int getNewIndex(int menuPosition) {
        int newIndex = menuPosition;

        if (selServer.isEnableAutoUpload() == false && menuPosition >= 2)
            newIndex += 1;
        return newIndex;
    }


    /**
     * Central handler for menu clicks. isGroup selects the meaning of selectMenu: a group position
     * in the first switch, or a menu type in the second. Activity entries start another screen and
     * return; content entries set the menu type, album fields, policy and display mode, clear the
     * back stack and build the new content.
     */
    private void onLeftSideDrawerItemSelected(int selectMenu, boolean isGroup) {

        DebugLog.log("MainPhotoActivity - selectItem! :" + Integer.toString(selectMenu));

        // Choosing the current menu entry again only closes the drawer, except for type 3 while a
        // FolderViewFragment is shown, where the folder view is built again.
        if (isGroup == false && selectMenu == currentSeletedMenuType &&
                !(currentSeletedMenuType == 3 && mMainContent != null && mMainContent instanceof FolderViewFragment)) {
            mDrawerLayout.closeDrawer(mDrawerLinear);
        } else {
            mDrawerLayout.closeDrawer(mDrawerLinear);
            boolean popOutAllStack = true;

            Fragment newContent = null;

            if (isGroup) {
                switch (selectMenu) {
                    // Group 0 does nothing besides closing the drawer, and groups 1 and 3 open
                    // other activities and keep the current content.
                    case 0:
                        return;
                    case 1:
                        Intent intent1 = new Intent();
                        intent1.putExtra("server", selServer);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.setClass(MainPhotosActivity.this, TransferStatusSummary.class);
                        startActivity(intent1);
                        return;
                    // Type 12 marks the download folder; OnDrawerGroupClickListener checks this
                    // value to keep both lists checked.
                    case 2:
                        currentSeletedMenuType = 12;
                        newContent = new DownloadFolderFragment();
                        break;
                    case 3:
                        Intent intentSetting = new Intent();
                        intentSetting.putExtra("server", selServer);
                        intentSetting.setClass(MainPhotosActivity.this, SystemSettingActivity.class);
                        startActivity(intentSetting);
                        return;
                    default:
                        break;
                }
            } else {
                // Set before any content changes so that onDrawerClosed does not show the options
                // menu again in between; cleanAlbumInfo clears the album context of the previous
                // menu.
                CommonResource.CHANGE_MENU_EVENT = true;
                cleanAlbumInfo();
                Constants.NOW_SELECT_POLICY = "0";
                fileType = Constants.DISPLAY_FILETYPE;

                switch (selectMenu) {
                    case 0:
                        Constants.NOW_SELECT_POLICY = "0";
                        currentSeletedMenuType = 0;
                        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
                        break;
                    case 1:
                        Constants.NOW_SELECT_POLICY = "1";
                        currentSeletedMenuType = 1;
                        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
                        break;
                    case 2:
                        Constants.NOW_SELECT_POLICY = "2";
                        currentSeletedMenuType = 2;
                        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
                        break;
                    case 3:
                        Constants.NOW_SELECT_POLICY = "0";
                        currentSeletedMenuType = 3;
                        displayMode = FOLDER_FRAGMENT_MODE;
                        break;
                    // Types 4 to 6 build an album list straight away and leave displayMode as it
                    // was.
                    case 4:
                        currentSeletedMenuType = 4;
                        newContent = new AlbumListFragment(false, false);
                        break;
                    case 5:
                        currentSeletedMenuType = 5;
                        newContent = new AlbumListFragment(true, false);
                        break;
                    case 6:
                        currentSeletedMenuType = 6;
                        newContent = new AlbumListFragment(true, true);
                        // Type 6 forces file type 0 in Constants, and that value is saved again on
                        // the next pause.
                        Constants.DISPLAY_FILETYPE = 0;
                        break;
                    // Types 7 and 8 use fixed album ids -2 and -3, with titles from the
                    // menu_recently_import and menu_recently_taken strings, in the no-folder
                    // display mode.
                    case 7:
                        albumId = "-2";
                        albumName = "";
                        Constants.ALBUMID = albumId;
                        Constants.ALBUMNAME = getString(R.string.menu_recently_import);
                        Constants.NOW_SELECT_POLICY = "0";
                        currentSeletedMenuType = 7;
                        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
                        break;
                    case 8:
                        albumId = "-3";
                        albumName = "";
                        Constants.ALBUMID = albumId;
                        Constants.ALBUMNAME = getString(R.string.menu_recently_taken);
                        Constants.NOW_SELECT_POLICY = "0";
                        currentSeletedMenuType = 8;
                        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
                        break;
                    case 9:
                        currentSeletedMenuType = 9;
                        newContent = new GridListFragment(1, 2, currentSeletedMenuType, "", "", "", "", 0, "");
                        break;
                    // Type 10 logs out and returns before any back stack or content change.
                    case 10:
                        currentSeletedMenuType = 10;
                        logoutPressed();
                        return;
                    default:
                        return;
                }
            }

            // Pops every entry, including the first, so the new menu's content becomes the root
            // and back from it reaches the logout prompt. popOutAllStack is never false here.
            if (mFragmentManager.getBackStackEntryCount() > 0 && popOutAllStack == true) {
                int firstID = mFragmentManager.getBackStackEntryAt(0).getId();
                mFragmentManager.popBackStackImmediate(firstID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                DebugLog.log("MainPhotoActivity --Fragment stack elements after fully popout" + Integer.toString(mFragmentManager.getBackStackEntryCount()));
            }


            // The previous type is kept as the last one unless Utils treats it as a parent group.
            if (!Utils.checkIsParentGroup(Constants.SELECTMENU_TYPE))
                Constants.LAST_SELECTMENU_TYPE = Constants.SELECTMENU_TYPE;

            Constants.SELECTMENU_TYPE = currentSeletedMenuType;
            // For the album list types this stores whatever displayMode was before, because those
            // cases do not change it.
            Constants.HAS_FOLFERVIREW_DISPLAY_MODE = displayMode;
            switchOptionMenuStatus(false);

            // Entries that built a fragment use it; the rest build the content from displayMode
            // via checkViewStyleFragmentStatus.
            if (newContent != null) {
                switchContent(newContent, true);
            } else {
                checkViewStyleFragmentStatus();
            }
            DebugLog.log(">>>>>>>>selectItem>>> false");
            DebugLog.log("mMainPhotoActivity - Constants.SELECTMENU_TYPE:" + Constants.SELECTMENU_TYPE);
        }
    }

    /**
     * Resets the album context here and in Constants, so later grid or timeline content and camera
     * uploads are not tied to an album.
     */
    public void cleanAlbumInfo() {
        albumId = "";
        albumName = "";
        albumProtection = 0;
        albumOwner = "";
        nameId = "";
        Constants.ALBUMID = albumId;
        Constants.ALBUMNAME = albumName;
        Constants.NAMEID = nameId;

    }

    /**
     * Keeps the menu for outputModeIconChange and shows the output-device item only when the
     * multi-zone manager allows it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DebugLog.log("MainPhotosActivity - onPrepareOptionsMenu!");
        mAttachedFragmentMenu = menu;
        // The manager is created again if it was not set up, because the lines below use it.
        if (mMultiZoneManager == null)
            initMultiZoneManager();

        if (mMultiZoneManager.isCanShowDeviceOutputMenu()) {
            DebugLog.log("[Qphoto]---onPrepareOptionsMenu() change output icon");
            outputModeIconChange(mMultiZoneManager.getRenderDeviceOutputMode());
        } else {
            DebugLog.log("[Qphoto]---onPrepareOptionsMenu() not show oupt put icon");
            if (menu.findItem(R.id.action_select_output_device) != null)
                menu.findItem(R.id.action_select_output_device).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the click first. The home case below runs only when the toggle
     * returns false, and then it goes back or defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        DebugLog.log("MainPhotosActivity - onOptionsItemSelected! id:" + item.getItemId());
        // Handle action buttons
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() == 0) {
                    return super.onOptionsItemSelected(item);
                } else
                    onBackPressed();
                break;
            case R.id.action_select_output_device:
                // Sends the menu click to the same listener the output-device button uses,
                // anchored on the view found for the menu item id.
                deviceOutputDeviceOnClickListener.onClick(findViewById(R.id.action_select_output_device));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the album add form only while an AlbumListFragment is the content.
     */
    public void addNewAlbum() {
        DebugLog.log("addNewAlbum!!");
        DebugLogInstanceOfWhichFragment(mMainContent);
        if (mMainContent instanceof AlbumListFragment) {
            DebugLog.log("mMainContent is instance of AlbumListFragment!!");
            Fragment newContent = new AlbumAddFragment();
            switchContent(newContent, true);
        }

    }

    /**
     * Shows the view-mode picker. The adapter is told whether the folder view is allowed, and the
     * chosen row becomes displayMode and is stored in the shared mode constants.
     */
    public void createViewModeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.widget_view_mode, null);
        Boolean bHasFolderView = true;
        // Menu types 0, 1, 2, 4 to 9 and any search content have no folder view; only type 3 and
        // the other types allow it.
        if (currentSeletedMenuType == 0 || currentSeletedMenuType == 4
                || currentSeletedMenuType == 5 || currentSeletedMenuType == 9
                || currentSeletedMenuType == 7 || currentSeletedMenuType == 8
                || currentSeletedMenuType == 6 || currentSeletedMenuType == 1
                || currentSeletedMenuType == 2 || mMainContent instanceof ConditionSearchFragment)
            bHasFolderView = false;
        if (!ErrorCode.validNASFWversion("4.1.0", selServer.getFWversion()) &&
                (currentSeletedMenuType == 1 || currentSeletedMenuType == 2))
            bHasFolderView = false;

        final ViewModeAdapter adapter = new ViewModeAdapter(this, bHasFolderView);
        ListView viewModeList = (ListView) view.findViewById(R.id.listItem);
        viewModeList.setAdapter(adapter);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.view_mode_menu);
        dialog.setView(view);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        viewModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows map to values: 0 gives 2 (timeline), 1 gives 0 and 2 gives 1 (both grid),
                // and 3 gives 3 (folder), as checkViewStyleFragmentStatus reads them.
                if (position == 0)
                    displayMode = LIST_FRAGMENT_MODE;
                else if (position == 1)
                    displayMode = TIMELINE_FRAGMENT_MODE;
                else if (position == 2)
                    displayMode = THUMBNAIL_FRAGMENT_MODE;
                else if (position == 3)
                    displayMode = FOLDER_FRAGMENT_MODE;

                // In menus that may have a folder view, a folder choice (row 3) updates only the
                // folder-capable mode, so the no-folder mode never becomes 3. For types 4, 5, 7, 8
                // and 9, both modes take the choice.
                if (currentSeletedMenuType != 4 && currentSeletedMenuType != 5 &&
                        currentSeletedMenuType != 9 && currentSeletedMenuType != 7 && currentSeletedMenuType != 8) {
                    Constants.HAS_FOLFERVIREW_DISPLAY_MODE = displayMode;
                    if (position != 3)
                        Constants.NO_FOLFERVIREW_DISPLAY_MODE = displayMode;
                } else {
                    Constants.NO_FOLFERVIREW_DISPLAY_MODE = displayMode;
                    Constants.HAS_FOLFERVIREW_DISPLAY_MODE = displayMode;
                }

                // A search screen changes its own result style in place; any other content is
                // rebuilt.
                if (mMainContent instanceof ConditionSearchFragment)
                    ((ConditionSearchFragment) mMainContent).setSearchContentViewStyle(displayMode);
                else
                    checkViewStyleFragmentStatus();

                alertDialog.dismiss();
            }
        });

    }


    /**
     * Builds the content fragment from displayMode and the current album context, then shows it.
     * Any displayMode outside 0 to 3 leaves newContent null, and switchContent then does nothing.
     */
    public void checkViewStyleFragmentStatus() {
        fileType = Constants.DISPLAY_FILETYPE;
        Fragment newContent = null;
        int tFileType = fileType;
        String tAlbumId = albumId;
        String tAlbumName = albumName;
        int tAlbumProtection = albumProtection;
        String tAlbumOwner = albumOwner;
        String tNameId = nameId;
        // For album lists on firmware that fails the 4.1.0 check, file type 2 is passed instead of
        // the saved one.
        if (currentSeletedMenuType == 4 || currentSeletedMenuType == 5) {
            if (!ErrorCode.validNASFWversion("4.1.0", selServer.getFWversion())) {
                tFileType = 2;
            }
        }
        // The general menus pass an empty album context to the grid; the timeline branch below
        // takes the album fields directly and uses only tFileType from these copies.
        if (currentSeletedMenuType == 0 || currentSeletedMenuType == 1 ||
                currentSeletedMenuType == 2) {
            tAlbumId = "";
            tAlbumName = "";
            tAlbumProtection = 0;
            tAlbumOwner = "";
        }

        if (displayMode == 2) {
            newContent = new TimelineViewFragment(albumId, albumName, nameId, albumProtection, albumOwner, tFileType);
        } else if (displayMode == 0 || displayMode == 1) {
            newContent = new GridListFragment(displayMode, tFileType, currentSeletedMenuType, tAlbumId, tAlbumName, tNameId, "", tAlbumProtection, tAlbumOwner);
        } else if (displayMode == 3) {
            newContent = new FolderViewFragment(currentSeletedMenuType, "");
        }
        switchContent(newContent, true);


    }

    /**
     * onDataStart sends 1 and this sends 2 to the waiting-dialog handler from DialogManager.
     */
    @Override
    public void onDataComplete() {
        mLoadingDialogHnadler.sendEmptyMessage(2);
    }

    @Override
    public void onGetNextPage() {
    }

    /**
     * -1 matches neither case in handleLayoutEmbededProgressDialog, so it only removes both
     * progress bars.
     */
    @Override
    public void onNextPageComplete() {
        if (handleLayoutEmbededProgressDialog != null)
            handleLayoutEmbededProgressDialog.sendEmptyMessage(-1);
    }

    /**
     * Removes the other-app receiver and the storage receiver, saves the view settings and drops
     * pending progress messages so none arrive after the views are gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mOtherAppBroadcast);
        stopWatchingExternalStorage();
        savePreferenceSetting();

        if (handleLayoutEmbededProgressDialog != null)
            handleLayoutEmbededProgressDialog.removeCallbacksAndMessages(null);
    }

    /**
     * Clears any bar first, then adds the bottom bar for the next page.
     */
    @Override
    public void onNextPageStart() {
        if (handleLayoutEmbededProgressDialog != null) {
            handleLayoutEmbededProgressDialog.sendEmptyMessage(-1);
            handleLayoutEmbededProgressDialog.sendEmptyMessage(1);
        }
    }

    /**
     * Stops the upload service and goes back to the login screen, finishing this activity.
     */
    public void logoutPressed() {
        Utils.finishUploadService(this);

        CommonResource.isDrawerOpen = false;
        Intent intent = QPhotoLogin.createIntent(this);


        startActivity(intent);
        finish();
    }

    /**
     * Back first hides the keyboard. Then it shrinks a full-screen player, moves a folder view up
     * toward its root, pops the back stack, or at the root asks whether to log out.
     */
    @Override
    public void onBackPressed() {
        DebugLog.log("Back Pressed!");
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (mMiniPlayerFragment.currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
            changePlayerSize(MediaPlayerDefineValue.PlayerDisplayMode.MINIPLAYER);
        } else {
            // A FolderViewFragment handles back itself unless it is a search child; only when
            // backtoRoot returns true does the logout prompt appear.
            if (mMainContent != null && mMainContent instanceof FolderViewFragment && !mMainContent.getTag().equals("codition_search_child")) {
                if (((FolderViewFragment) mMainContent).backtoRoot())
                    backPressedLogoutConfirmDialog();
            } else {
                // The count is taken before popping, so removeSameStackLevelFragment looks for
                // tags of the level that was just left.
                int stackCount = mFragmentManager.getBackStackEntryCount();
                if (mFragmentManager.getBackStackEntryCount() == 0) {
                    backPressedLogoutConfirmDialog();
                } else {
                    if (mMainContent instanceof ConditionSearchFragment) {
                        mFragmentManager.popBackStackImmediate();
                    } else {
                        // A search child sits one entry above its search screen, so both entries
                        // are popped to reach the content before the search.
                        if (mMainContent.getTag().equals("codition_search_child"))
                            mFragmentManager.popBackStackImmediate();
                        mFragmentManager.popBackStackImmediate();
                        // Content swapped in place at that level was added without its own back
                        // stack entry, so it is removed here by tag.
                        removeSameStackLevelFragment(stackCount);
                    }

                    switchHomeIndicator();
                }
            }
        }
    }

    /**
     * Removes every fragment tagged "Stack" plus the given count. That is the tag switchContent
     * gives to content swapped in place at that back stack depth; for example, count 2 removes
     * fragments tagged "Stack2".
     */
    public void removeSameStackLevelFragment(int stackCount) {
        String tagname = mFragmentManagerID + stackCount;

        List<Fragment> fragments = mFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.getTag() != null && fragment.getTag().equals(tagname)) {
                mFragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
        mFragmentManager.beginTransaction();
    }

    /**
     * The message names the server, and confirming stops uploads and returns to login, like
     * logoutPressed.
     */
    private void backPressedLogoutConfirmDialog() {
        DialogManager.showAlertDialog(this, String.format(getResources().getString(R.string.confirm_to_logout), selServer.getName()),
                android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.finishUploadService(MainPhotosActivity.this);

                        Intent intent = QPhotoLogin.createIntent(MainPhotosActivity.this);
                        startActivity(intent);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // stay on this page
                    }
                }
        );
    }

    private void showToast() {
        if (fileType == 0 || fileType == 1 || fileType != 2) {
        }

        if (displayMode == 0 || displayMode == 1 || displayMode == 2 || displayMode != 3) {
        }
    }


    /**
     * Replaces the current content fragment with the given one and tags it by
     * its back stack level.
     *
     * @param nextPage
     */
    public void switchContent(Fragment nextPage, boolean busyCursor) {

        // Puts the server into the fragment's arguments and then adds it in place of mMainContent.
        // At the root it is either tagged with the depth and kept off the back stack or pushed;
        // deeper down, timeline, grid and folder views swap in place and anything else is pushed.
        DebugLog.log("MainPhotoActivity --Switch Fragment!!--");
        // A null page, for example from an unknown displayMode, leaves the content unchanged.
        if (nextPage == null)
            return;
        Bundle args = nextPage.getArguments();

        if (args == null)
            args = new Bundle();

        // The arguments are set before the fragment is added, which is when the fragment manager
        // still accepts them.
        args.putParcelable("server", selServer);

        nextPage.setArguments(args);
        DebugLog.log("MainPhotoActivity --Fragment stack elements before commit:" + Integer.toString(mFragmentManager.getBackStackEntryCount()));
        // Only timeline content turns on the date filter that switchOptionMenuStatus shows in the
        // action bar.
        if (nextPage instanceof TimelineViewFragment)
            CommonResource.shouldDateFilterVisible = true;
        else
            CommonResource.shouldDateFilterVisible = false;

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        // With an empty back stack, a normal root page replaces the current one without a back
        // stack entry. Search and album add screens skip this branch so they are pushed.
        if (mFragmentManager.getBackStackEntryCount() == 0 && !(nextPage instanceof ConditionSearchFragment) && !(nextPage instanceof AlbumAddFragment)) {
            // An album opened from one of the album list menus (4, 5, 6) is pushed so back returns
            // to the list. The flag is used up here.
            if (mMainContent instanceof AlbumListFragment && albumListCalledBack && (Constants.SELECTMENU_TYPE == 4 || Constants.SELECTMENU_TYPE == 5 || Constants.SELECTMENU_TYPE == 6)
                    && !(nextPage instanceof AlbumListFragment)) {
                if (mMainContent != null)
                    mTransaction.remove(mMainContent);
                // The depth string and the 1 are joined as text, so at depth 0 the tag and entry
                // name are "Stack01", not "Stack1".
                mTransaction.add(R.id.content_frame, nextPage, getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()) + 1)
                        .addToBackStack(getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()) + 1);
                albumListCalledBack = false;
            } else {
                if (mMainContent != null)
                    mTransaction.remove(mMainContent);
                // At depth 0 the tag is "Stack0", with no back stack entry, so back from this page
                // reaches the logout prompt.
                mTransaction.add(R.id.content_frame, nextPage, getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()));
            }
        } else {

            // Changing the view mode between timeline, grid and folder views deeper in the stack
            // swaps in place with tag "Stack" plus the depth, so back skips those changes.
            if ((mMainContent instanceof TimelineViewFragment || mMainContent instanceof GridListFragment || mMainContent instanceof FolderViewFragment) &&
                    (nextPage instanceof TimelineViewFragment || nextPage instanceof GridListFragment || nextPage instanceof FolderViewFragment)) {
                if (mMainContent != null)
                    mTransaction.remove(mMainContent);
                mTransaction.add(R.id.content_frame, nextPage, getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()));
            } else {
                // Any other change is pushed. For example, at depth 1 it gets tag and name
                // "Stack11" and the depth becomes 2.
                if (mMainContent != null)
                    mTransaction.remove(mMainContent);
                mTransaction.add(R.id.content_frame, nextPage, getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()) + 1)
                        .addToBackStack(getFragmentStatckIdentifier(mFragmentManager.getBackStackEntryCount()) + 1);
            }

        }
        mTransaction.commit();
        // Runs the transaction now so the back stack count is current when switchHomeIndicator
        // reads it next.
        mFragmentManager.executePendingTransactions();
        switchHomeIndicator();
        mLeftMenuFragment.notifyDataSetChangde();
        mOverflowMenuFragment.notifyDataSetChangde();

        DebugLog.log("MainPhotoActivity --Fragment stack elements after commit:" + Integer.toString(mFragmentManager.getBackStackEntryCount()));
        // Updated only after the commit, so every branch above looked at the outgoing fragment.
        mMainContent = nextPage;

    }

    /**
     * For example, 3 gives "Stack3".
     */
    private String getFragmentStatckIdentifier(int stack) {
        return mFragmentManagerID + Integer.toString(stack);
    }


    /**
     * Stores the chosen album here and in Constants, switches to the no-folder display mode and
     * builds the album's content.
     */
    @Override
    public void onAlbumSelected(String id, String name, String NameId, int protection, String owner) {
        // Tells switchContent to push the album contents instead of replacing the list.
        albumListCalledBack = true;

        albumId = id;
        albumName = name;
        nameId = NameId;
        albumProtection = protection;
        albumOwner = owner;
        Constants.ALBUMID = albumId;
        Constants.ALBUMNAME = albumName;
        Constants.NAMEID = nameId;
        displayMode = Constants.NO_FOLFERVIREW_DISPLAY_MODE;
        fileType = Constants.DISPLAY_FILETYPE;

        checkViewStyleFragmentStatus();
    }

    /**
     * After the add form is popped, a new album opens straight away with protection 1 and the
     * session's user as owner; an empty id only closes the form.
     */
    @Override
    public void onAddAlbumFinish(String id, String name) {
        if (mMainContent instanceof AlbumAddFragment)
            mFragmentManager.popBackStackImmediate();
        // session must already be set here, because its user id is read without a null check.
        if (id.isEmpty() == false)
            onAlbumSelected(id, name, "", 1, session.getServerUserID());
    }


    @Override
    public void onDataStart() {
        mLoadingDialogHnadler.sendEmptyMessage(1);
    }

    public Server getSelServer() {
        return selServer;
    }

    /**
     * Handles the camera result. A photo file that exists is queued for upload to the current
     * album, folder path or a path the user picks, then the upload service and upload center are
     * started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_TAKE_PICTURE:
            case REQ_TAKE_VIDEO:
                // A cancelled capture is silent; any other non-OK result shows the upload failure
                // toast.
                if (resultCode == RESULT_OK) {
                    if (outputFileUri != null) {
                        File tmp = new File(outputFileUri.getPath());
                        DebugLog.log("tmpFileExist: " + tmp.exists());
                        // A missing output file or a missing upload service falls through to the
                        // failure toast.
                        if (tmp.exists() && mUploadService != null) {
                            final FileItem item;
                            item = FileItem.convertToMediaFileItem(outputFileUri.getPath());

                            item.setAlbumId(albumId);
                            item.setAlbumName(albumName);
                            item.setUserPolicy(Constants.NOW_SELECT_POLICY);
                            // In folder mode the target is the folder being viewed; otherwise the
                            // target path is only set when the path selector below is used.
                            if (displayMode == FOLDER_FRAGMENT_MODE) {
                                item.setTargetPath(Constants.FOLDERVIEW_CURRENT_PATH);
                            } else {
                                // When the app version compares as 5.0.0 or later, the user picks
                                // the target path first and the upload is queued in the selector's
                                // callback. The return stops the direct queueing below.
                                if (mPhotoStationAPI != null && HelperUtil.compareNASFWversion("5.0.0", mPhotoStationAPI.getAppVersion()) >= 0) {
                                    UploadPathSelector.showUploadPathSelector(this, selServer, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            String Path = (String) msg.obj;
                                            item.setTargetPath(Path);
                                            mUploadService.addUploadItem(selServer, item, CommonResource.getCurrentFolderPath(), true);
                                            Intent intent = new Intent();
                                            intent.setClass(MainPhotosActivity.this, UploadService.class);
                                            intent.putExtra("server", selServer);
                                            intent.putExtra("albumid", albumId);
                                            intent.putExtra("albumname", albumName);
                                            startService(intent);
                                            Intent intent11 = new Intent();
                                            intent11.setClass(MainPhotosActivity.this, UploadCenter.class);
                                            startActivity(intent11);
                                        }
                                    });
                                    return;
                                }
                            }
                            // Queued first, then the service is started with the server and album
                            // as extras and the upload center screen is opened.
                            mUploadService.addUploadItem(selServer, item, CommonResource.getCurrentFolderPath(), true);
                            Intent intent = new Intent();
                            intent.setClass(this, UploadService.class);
                            intent.putExtra("server", selServer);
                            intent.putExtra("albumid", albumId);
                            intent.putExtra("albumname", albumName);
                            startService(intent);
                            Intent intent1 = new Intent();
                            intent1.setClass(this, UploadCenter.class);
                            startActivity(intent1);

                            return;
                        }
                        Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Dispatches toolbar actions by code: 0 refreshes, 1 starts deletion, 3 uploads and 4 opens
     * condition search, each on whatever content type is shown. Any other code only records
     * actionType.
     */
    public void doAction(int action) {
        DebugLog.log("doAction() :" + action);
        actionType = action;
        if (actionType == 0) {
            // refresh
            if (mMainContent instanceof TimelineViewFragment)
                ((TimelineViewFragment) mMainContent).refresh(true);
            else if (mMainContent instanceof AlbumListFragment)
                ((AlbumListFragment) mMainContent).refresh();
            else if (mMainContent instanceof FolderViewFragment)
                ((FolderViewFragment) mMainContent).refresh();
            else if (mMainContent instanceof GridListFragment)
                ((GridListFragment) mMainContent).refresh(true);

        } else if (actionType == 1) {
            // delete
            if (mMainContent instanceof TimelineViewFragment)
                ((TimelineViewFragment) mMainContent).deletePrepare();
            else if (mMainContent instanceof AlbumListFragment)
                ((AlbumListFragment) mMainContent).deletePrepare();
            else if (mMainContent instanceof FolderViewFragment)
                ((FolderViewFragment) mMainContent).deletePrepare();
            else if (mMainContent instanceof GridListFragment)
                ((GridListFragment) mMainContent).deletePrepare();

        } else if (actionType == 3) {
            // upload
            // The session is still being acquired after resume; the tap is ignored until it is ready.
            if (session == null)
                return;
            // With write access the upload choices are shown; otherwise a read-only toast appears.
            if (checkUploadPermission())
                showUploadOptionMenu();
            else
                Toast.makeText(this, R.string.str_permission_readonly, Toast.LENGTH_LONG).show();
        } else if (actionType == 4) {
            // condition search
            boolean isAlbumList = false;
            // The search screen is told whether it was started from an album list or a folder
            // view.
            if (mMainContent instanceof AlbumListFragment)
                isAlbumList = true;
            boolean isFolderView = false;
            if (mMainContent instanceof FolderViewFragment)
                isFolderView = true;

            fileType = Constants.DISPLAY_FILETYPE;
            // Puts the activity into action mode 1, which switchOptionMenuStatus and
            // changePlayerSize read.
            Constants.IN_ACTION_MODE = 1;

            DebugLog.log("doAction - displayMode:" + displayMode);
            DebugLog.log("doAction - fileType:" + fileType);
            DebugLog.log("doAction - menuType:" + currentSeletedMenuType);
            DebugLog.log("doAction - isAlbumList:" + isAlbumList);
            DebugLog.log("doAction - isFolderView:" + isFolderView);
            int tFileType = fileType;

            // Uses the same file type rule as checkViewStyleFragmentStatus for album lists on
            // older firmware.
            if (currentSeletedMenuType == 4 || currentSeletedMenuType == 5) {
                if (!ErrorCode.validNASFWversion("4.1.0", selServer.getFWversion())) {
                    tFileType = 2;
                }
            }
            Fragment newSearchFragment = ConditionSearchFragment.newInstance(currentSeletedMenuType, displayMode, tFileType, isAlbumList, isFolderView);
            // The search screen always goes through the push branches of switchContent because it
            // is a ConditionSearchFragment.
            switchContent(newSearchFragment, false);
        }
    }

    /**
     * Decides write access from the session's writable pattern, by menu type and firmware check.
     * session must not be null; doAction returns before calling this when it is. Menu types other
     * than 0 to 4 always get true.
     */
    protected boolean checkUploadPermission() {
        DebugLog.log("checkUploadPermission() :" + session.getWritable());
        boolean hasUploadPermission = true;

        // For the general and album menus on firmware that passes 4.2.0, a home or auto-upload
        // server is writable at once. Otherwise the writable pattern is stripped of its wrapping.
        if (Constants.SELECTMENU_TYPE == 0 || Constants.SELECTMENU_TYPE == 2 ||
                Constants.SELECTMENU_TYPE == 1 || Constants.SELECTMENU_TYPE == 4) {
            if (ErrorCode.validNASFWversion("4.2.0", selServer.getFWversion())) {
                if (selServer.isUserHome() || selServer.isEnableAutoUpload())
                    return true;//Is owner of the server so show the upload button
                String writablePathCollection = session.getWritable();// e.g. WRITABLE=/^(^(^hr)$|^(Photo)$)/
                String AvailableSharePhoto = session.getPhotoShares();// e.g. PHOTO SHARES=/^(^(^hr)$)/
                // strip the regular expression wrapping before matching
                writablePathCollection = writablePathCollection.replace("/^(", "").replace(")/", "").replace("\\/", "/");
                AvailableSharePhoto = AvailableSharePhoto.replace("/^(", "").replace(")/", "").replace("\\/", "/");

                // Only a single entry is checked. If the stripped text has no "|" and still begins
                // with "/^" and ends with "//", the inner name must occur in the photo shares
                // text; in any other form access stays allowed. The example in the comment above
                // contains "|", so it stays allowed.
                if (writablePathCollection.contains("|") == false) {
                    if (writablePathCollection.startsWith("/^") && writablePathCollection.endsWith("//")) {
                        String singleFolder = writablePathCollection.replace("/^", "").replace("//", "");
                        if (!AvailableSharePhoto.contains(singleFolder)) {
                            hasUploadPermission = false;
                        }

                    }
                }

            } else if (ErrorCode.validNASFWversion("4.0.7", selServer.getFWversion())) {
                // Between the two firmware checks, a default upload path is needed and must appear
                // in the stripped writable text; an empty or null path denies access.
                if (session.getDefaultUploadPath() == null || session.getDefaultUploadPath().equals("")) {
                    hasUploadPermission = false;
                } else {
                    String wirtablePathCollection = session.getWritable().replace("/^(", "").replace(")/", "").replace("\\/", "/");
                    if (!wirtablePathCollection.contains(session.getDefaultUploadPath())) {
                        hasUploadPermission = false;
                    }
                }
            } else if (!session.getWritable().contains("Multimedia") && !session.getWritable().contains("Qmultimedia")) {
                // Older firmware is writable only if the pattern mentions one of the two
                // multimedia share names.
                hasUploadPermission = false;
            }

        } else if (Constants.SELECTMENU_TYPE == 3) {
            // Folder view on firmware that passes 4.2.0 checks the folder now shown; on older
            // firmware it stays allowed.
            if (ErrorCode.validNASFWversion("4.2.0", selServer.getFWversion())) {
                String targetUploadPath = new String(Constants.FOLDERVIEW_CURRENT_PATH);
                // The leading slash is dropped to match the pattern entries; for example,
                // "/homes/alice/trip" becomes "homes/alice/trip", which returns true for user
                // alice on a home server.
                if (Constants.FOLDERVIEW_CURRENT_PATH.startsWith("/")) {
                    targetUploadPath = targetUploadPath.substring(1);
                }
                DebugLog.log("checkUploadPermission() TargetPath :" + targetUploadPath);
                // the private collection and the Qsync folder of the user are always writable
                if (selServer.isUserHome()) {
                    String PrivateCollectionPrefix = "homes/" + selServer.getUsername() + "/";
                    if (targetUploadPath.startsWith(PrivateCollectionPrefix))
                        return true;
                }
                if (selServer.isEnableAutoUpload()) {
                    String QsyncPathPrefix = "homes/" + selServer.getUsername() + "/.Qsync/";
                    if (targetUploadPath.startsWith(QsyncPathPrefix))
                        return true;
                }

                String writablePathCollection = session.getWritable().replace("/^(", "").replace(")/", "").replace("\\/", "/");
                if (writablePathCollection.contains("|")) {
                    // Each non-empty entry is a path prefix; for example, if the stripped text
                    // were "Photo|Share", the target "Photo/2019" matches the first entry and
                    // returns true.
                    String uploadFolders[] = writablePathCollection.split("\\|");

                    for (int x = 0; x < uploadFolders.length; x++) {
                        DebugLog.log("checkUploadPermission() uploadFolders :" + uploadFolders[x]);
                        if (uploadFolders[x].length() > 0) {
                            if (targetUploadPath.startsWith(uploadFolders[x])) {
                                DebugLog.log("checkUploadPermission() " + uploadFolders[x] + " matched!");
                                return true;
                            }
                        }
                    }
                    // With several entries and no prefix match, access is denied.
                    return false;

                } else {
                    // A single entry is unwrapped only in the "/^...//" form, then compared as a
                    // prefix of the target.
                    String singleFolder = writablePathCollection;
                    if (writablePathCollection.startsWith("/^") && writablePathCollection.endsWith("//")) {
                        singleFolder = writablePathCollection.replace("/^", "").replace("//", "");
                    }

                    DebugLog.log("checkUploadPermission() singleFolder :" + singleFolder);

                    if (!targetUploadPath.startsWith(singleFolder))
                        hasUploadPermission = false;

                }


            }

        }

        // true unless a rule above denied access.
        return hasUploadPermission;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }


    /**
     * The toggle must see the new configuration too, then the panel, drawer lock and indicator are
     * updated for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
        orientationChanged(newConfig.orientation);
    }

    /**
     * Picks the home button image. A full-screen player gets the dark back arrow, a non-empty back
     * stack gets the light back arrow, and at the root it gets the drawer icon, or no home button
     * in landscape when the side panel is shown.
     */
    public void switchHomeIndicator() {
        DebugLog.log("[Qphoto]---MainVideoActivity switchHomeIndicator()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // In landscape the two side panel branches differ only at the root with no full-screen
        // player, where the visible panel replaces the drawer, so the home button is turned off.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (showSideMenuFlag) {
                if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() != 0) {
                    if (miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
                    }
                } else {
                    if (miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                    } else {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                    }
                }
            } else {
                if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() != 0) {
                    if (miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
                    }
                } else {
                    if (miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
                    }
                }
            }
        } else {
            // In portrait the side panel setting plays no part; only the back stack and the player
            // mode count.
            if (mFragmentManager.getBackStackEntryCount() != 0 || miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                if (miniPlayerDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                } else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
                }
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
        }
    }

    /**
     * Updates the panel and content width, then the drawer lock: portrait without a full-screen
     * player unlocks it. Anything else closes an open drawer and locks it when the side panel is
     * shown.
     */
    private void orientationChanged(int orientation) {
        DebugLog.log("[Qphoto]---orientationChanged()");
        if (mDrawerLayout != null) {
            updateCotentAndLeftSidePanelStatus(showSideMenuFlag);
            DebugLog.log("[Qphoto]---orientationChanged() not in Full player");
            if (orientation == Configuration.ORIENTATION_PORTRAIT && miniPlayerDisplayMode() != PlayerDisplayMode.FULLSCREEN) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            } else {
                // In landscape without the side panel, the lock mode is left as it was.
                if (isDrawersOpen())
                    closeDrawers();
                if (showSideMenuFlag) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

            }
            switchHomeIndicator();
        }

    }

    /**
     * Shows or hides the landscape side panel, records its width, sets the grid column adjustment
     * and gives the content the remaining width.
     */
    private void updateCotentAndLeftSidePanelStatus(boolean showSideMenu) {


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int vWidth = dm.widthPixels;

        // In portrait the panel is never visible, but the grid still gets -1 when the panel
        // setting is on.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLeftSideMenu.setVisibility(View.GONE);
            CurrentLeftSideFragmentWidth = 0;
            if (showSideMenu) {
                Constants.GRID_NUMBER_CONDITION_MODIFIER = -1;
                Utils.updateGridNumber(false);
            } else {
                Constants.GRID_NUMBER_CONDITION_MODIFIER = 0;
                Utils.updateGridNumber(false);
            }
        } else if (miniPlayerDisplayMode() != PlayerDisplayMode.FULLSCREEN) {
            if (showSideMenu) {
                mLeftSideMenu.setVisibility(View.VISIBLE);
                CurrentLeftSideFragmentWidth = FixedLeftSideFragmentWidth;
                Constants.GRID_NUMBER_CONDITION_MODIFIER = -1;
                Utils.updateGridNumber(true);
            } else {
                mLeftSideMenu.setVisibility(View.GONE);
                CurrentLeftSideFragmentWidth = 0;
                Constants.GRID_NUMBER_CONDITION_MODIFIER = 0;
                Utils.updateGridNumber(true);
            }
        } else {
            // A full-screen player hides the panel and leaves the grid adjustment as it was.
            mLeftSideMenu.setVisibility(View.GONE);
            CurrentLeftSideFragmentWidth = 0;
        }

        // For example, a 1920 px wide screen with a 320 px panel gives the content 1600 px. Every
        // content type except DownloadFolderFragment must extend BaseFragment for this cast.
        if (mMainContent != null && !(mMainContent instanceof DownloadFolderFragment))
            ((BaseFragment) (mMainContent)).setFragmentWidth(vWidth - CurrentLeftSideFragmentWidth);
    }

    public int getLeftSideMenuWidth() {
        return CurrentLeftSideFragmentWidth;
    }

    /**
     * Reports false when the layout has not been set up yet, so it can be called early.
     */
    public boolean isDrawersOpen() {
        if (mDrawerLayout == null)
            return false;

        return mDrawerLayout.isDrawerOpen(mDrawerLinear);
    }

    public void closeDrawers() {
        mDrawerLayout.closeDrawer(mDrawerLinear);
    }

    /**
     * Offers four upload sources in a fixed order; the click switch below depends on that order.
     */
    private void showUploadOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_photo));
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_camera));
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_download_folder));
        adapter.add(getResources().getString(R.string.str_select_dialog_upload_sd_card));
        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
        choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Row 0 opens the gallery picker if external storage exists, passing the folder
                // path only in folder mode; otherwise a warning is shown.
                switch (item) {
                    case 0: {
                        Intent mIntent = new Intent();

                        if (CommonResource.isExternalStorageExist()) {
                            mIntent.setClass(MainPhotosActivity.this, PhotoGallery.class);
                            mIntent.putExtra("server", selServer);
                            mIntent.putExtra("albumid", albumId);
                            mIntent.putExtra("albumname", albumName);
                            if (displayMode == FOLDER_FRAGMENT_MODE)
                                mIntent.putExtra("path", Constants.FOLDERVIEW_CURRENT_PATH);
                            startActivity(mIntent);
                        } else {
                            AlertDialog noDeviceDailog = new AlertDialog.Builder(MainPhotosActivity.this).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.noExternalStorageMounted)
                                    .setPositiveButton(getResources().getString(R.string.confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                }
                                            }).create();
                            noDeviceDailog.show();
                        }
                    }
                    break;
                    case 1:
                        // With no back or front camera, a warning is shown and the capture is not
                        // started.
                        if (!CameraConfigurationManager.checkBackFacingCameraExist()
                                && !CameraConfigurationManager.checkFrontFacingCameraExist()) {
                            AlertDialog noDeviceDailog = new AlertDialog.Builder(MainPhotosActivity.this).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.no_camera_device)
                                    .setPositiveButton(
                                            MainPhotosActivity.this.getResources().getString(R.string.confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .create();
                            noDeviceDailog.show();
                            break;
                        }

                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // The file location is kept in the static outputFileUri so
                        // onActivityResult can find the photo once the camera returns.
                        File file = FileUploadController.getCameraUploadFile(session, MainPhotosActivity.this);
                        outputFileUri = Uri.fromFile(file);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        // Only REQ_TAKE_PICTURE is started from here; onActivityResult treats it
                        // the same way as REQ_TAKE_VIDEO.
                        startActivityForResult(intent, REQ_TAKE_PICTURE);
                        break;
                    case 2: {

                        Intent mIntent = new Intent();
                        mIntent.setClass(MainPhotosActivity.this, FileManagerActivity.class);
                        mIntent.putExtra("server", selServer);
                        mIntent.putExtra("albumid", albumId);
                        mIntent.putExtra("albumname", albumName);
                        // Row 2 opens the file manager in MODE 0; row 3 below opens the SD card
                        // manager in MODE 4.
                        mIntent.putExtra("MODE", 0);
                        if (displayMode == FOLDER_FRAGMENT_MODE)
                            mIntent.putExtra("path", Constants.FOLDERVIEW_CURRENT_PATH);
                        startActivity(mIntent);
                    }
                    break;
                    case 3: {

                        Intent mIntent = new Intent();
                        mIntent.setClass(MainPhotosActivity.this, SdCardManagerActivity.class);
                        mIntent.putExtra("MODE", 4);
                        mIntent.putExtra("server", selServer);
                        mIntent.putExtra("albumid", albumId);
                        mIntent.putExtra("albumname", albumName);
                        if (displayMode == FOLDER_FRAGMENT_MODE)
                            mIntent.putExtra("path", Constants.FOLDERVIEW_CURRENT_PATH);
                        else {
                            String uploadPath = "";

                            // Outside folder mode an empty path is passed only when the API is
                            // missing or the app version compares below 5.0.0; newer versions get
                            // no path extra.
                            if (mPhotoStationAPI == null || HelperUtil.compareNASFWversion("5.0.0", mPhotoStationAPI.getAppVersion()) < 0) {
                                mIntent.putExtra("path", uploadPath);
                            }

                        }
                        startActivity(mIntent);
                    }
                    break;

                }
                // The choice dialog closes after any row, including the warning cases.
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDlg = choiceDialog.create();
        alertDlg.show();
    }

    @Override
    public void onDeleteComplete() {

    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Returns 0 when the menu frame is null.
     */
    public int getMenuFragmentSize() {
        int size = 0;
        if (mMenuFragment != null)
            size = mMenuFragment.getWidth();
        return size;
    }

    @Override
    public int onGetFragmentSize() {
        return getMenuFragmentSize();
    }

    String getFragmentStackName(int stack) {
        return TAG + Integer.toString(stack);
    }


    public void setMainContentFragment(Fragment currentFragment) {
        mMainContent = currentFragment;
    }

    @Override
    public void onPlayerMinimized() {
        changePlayerSize(MediaPlayerDefineValue.PlayerDisplayMode.MINIPLAYER);
    }

    @Override
    public void onPlayerFullScreen() {
        changePlayerSize(MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN);
    }

    @Override
    public void onPlayerClosed() {
        changePlayerSize(MediaPlayerDefineValue.PlayerDisplayMode.NO_PLAYER);
    }

    public Fragment getMainActivtyFragmentInstance() {
        return mMainContent;
    }

    public void setMainActivityFragmentInstance(Fragment currentFragment) {
        DebugLog.log("setMainActivityFragmentInstance");
        mMainContent = currentFragment;
    }

    public void DebugLogInstanceOfWhichFragment(Fragment fragmentTobeChecked) {
        DebugLog.log("DebugLogInstanceOfWhichFragment");
        if (fragmentTobeChecked instanceof FolderViewFragment) {
            DebugLog.log("Current fragment is FolderViewFragment");
        } else if (fragmentTobeChecked instanceof AlbumContentGridListFragment) {
            DebugLog.log("Current fragment is AlbumContentGridListFragment");
        } else if (fragmentTobeChecked instanceof AlbumAddFragment) {
            DebugLog.log("Current fragment is mMainContent");
        } else if (fragmentTobeChecked instanceof TimelineViewFragment) {
            DebugLog.log("Current fragment is TimelineViewFragment");
        } else if (fragmentTobeChecked instanceof GridListFragment) {
            DebugLog.log("Current fragment is GridListFragment");
        } else if (fragmentTobeChecked instanceof AlbumListFragment) {
            DebugLog.log("Current fragment is AlbumListFragment");
        } else if (fragmentTobeChecked instanceof ConditionSearchFragment) {
            DebugLog.log("Current fragment is ConditionSearchFragment");
        } else if (fragmentTobeChecked == null) {
            DebugLog.log("Current fragment is NULL");
        } else {
            DebugLog.log("Current fragment is unknown");
        }
    }

    /**
     * Moves the player between its three display modes and changes the layout, action bar, window
     * flags and drawer lock to match.
     */
    public void changePlayerSize(PlayerDisplayMode mode) {

        String mTitle = Utils.getSlecetMenuString(this, Constants.SELECTMENU_TYPE);
        Drawable actionBarBackgroundDrawable = null;
        switch (mode) {
            // In landscape the side panel and the drawer lock follow the panel setting again; in
            // portrait the lock is left as it was.
            case NO_PLAYER:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mLeftSideMenu != null) {
                        if (showSideMenuFlag) {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            mLeftSideMenu.setVisibility(View.VISIBLE);
                        } else {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            mLeftSideMenu.setVisibility(View.GONE);
                        }
                    } else {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }

                // Content goes back under the action bar with no bottom gap, since the player
                // container is hidden.
                mCotentRelativeLayout.setPadding(0, actionBarHeight, 0, 0);
                mMainContentDisplayLayout.setPadding(0, 0, 0, 0);
                if (mMiniPlayerLinear != null)
                    mMiniPlayerLinear.setVisibility(View.GONE);
                if (mMiniPlayerFragment != null)
                    mMiniPlayerFragment.closePlayer();
                switchHomeIndicator();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            // Full screen hides the side panel, ends any selection mode, removes the top padding,
            // styles the action bar for the player and locks the drawer closed.
            case FULLSCREEN:
                setOverflowButtonIcon(R.drawable.ic_action_overflow_dark);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mLeftSideMenu != null) {
                        mLeftSideMenu.setVisibility(View.GONE);
                    }
                }
                if (mCotentActionMoode != null) {
                    mCotentActionMoode.finish();
                    mCotentActionMoode = null;
                }

                if (mMiniPlayerLinear != null)
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);

                mCotentRelativeLayout.setPadding(0, 0, 0, 0);

                actionBarBackgroundDrawable = getResources().getDrawable(R.drawable.mini_player_actionbar_bg);
                actionBarBackgroundDrawable.setAlpha(255);
                getSupportActionBar().setBackgroundDrawable(actionBarBackgroundDrawable);
                // Every content type except DownloadFolderFragment is cast to BaseFragment here.
                if (!(mMainContent instanceof DownloadFolderFragment))
                    ((BaseFragment) mMainContent).showDateFilterMode(false);

                // Expanding comes before switchHomeIndicator below, because the indicator reads
                // the player's current mode.
                mMiniPlayerFragment.expand();
                String mFullPlayerTitle = getSupportActionBar().getTitle().toString();
                switchOptionMenuStatus(false);
                // Shows the current title in white to suit the player's action bar.
                getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + mFullPlayerTitle + "</font>"));
                DebugLog.log("[Qphoto]---changeMiniPlayerSize actionBarHeight:" + actionBarHeight);

                switchHomeIndicator();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                break;
            // Minimizing brings back the normal action bar and menu, and pads the content bottom
            // by the mini player's menu height so the player does not cover it.
            case MINIPLAYER:
                setOverflowButtonIcon(R.drawable.ic_action_overflow);
                mFragmentGestureDetector = null;
                mMiniPlayerFragment.minimize();
                mCotentRelativeLayout.setPadding(0, actionBarHeight, 0, 0);
                mMainContentDisplayLayout.setPadding(0, 0, 0, mMiniPlayerFragment.getMninplayerMenuHeight());

                if (mMiniPlayerLinear != null)
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);
                if (Constants.IN_ACTION_MODE == 1)
                    mTitle += "-" + getResources().getString(R.string.label04);

                actionBarBackgroundDrawable = getResources().getDrawable(R.drawable.main_page_actionbar_bg);
                actionBarBackgroundDrawable.setAlpha(255);
                getSupportActionBar().setBackgroundDrawable(actionBarBackgroundDrawable);
                getSupportActionBar().show();
                switchOptionMenuStatus(true);
                switchHomeIndicator();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // minimize() has already run, so updateCotentAndLeftSidePanelStatus sees a
                // non-full-screen player and can show the side panel again.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mLeftSideMenu != null) {
                        if (showSideMenuFlag) {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            updateCotentAndLeftSidePanelStatus(true);
                        } else {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            updateCotentAndLeftSidePanelStatus(false);
                        }

                    }
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }


                break;
            default:
                break;
        }


    }

    @Override
    public void onFragmentLayoutInitialized() {
    }

    /**
     * Reports NO_PLAYER when there is no player fragment, so callers do not need a null check.
     */
    public PlayerDisplayMode miniPlayerDisplayMode() {
        if (mMiniPlayerFragment != null)
            return mMiniPlayerFragment.currentDisplayMode();
        return PlayerDisplayMode.NO_PLAYER;
    }

    /**
     * Group click on either menu list; returning true marks the click as handled so the list does
     * not expand or collapse the group.
     */
    class OnDrawerGroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View View, int groupPosition, long id) {

            // Runs the group action first; only the download folder entry, which sets menu type
            // 12, is then marked checked.
            onLeftSideDrawerItemSelected(groupPosition, true);
            // keep both menus checked on the download folder entry
            if (Constants.SELECTMENU_TYPE == 12) {
                SlidemenuItem menuItem = (SlidemenuItem) parent.getExpandableListAdapter().getGroup(groupPosition);
                DebugLog.log("MainPhotoActivity -- onGroupClick click menuType:" + menuItem.getMenuType() + "-----------------");
                DebugLog.log("MainPhotoActivity -- onGroupClick click Title:" + menuItem.getTitle() + "-----------------");

                int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                parent.setItemChecked(index, true);
                if (parent == mLeftMenuMenuListView)
                    mOVerflowMenuListView.setItemChecked(index, true);
                else
                    mLeftMenuMenuListView.setItemChecked(index, true);

            }

            // The click is consumed in every case.
            return true;
        }

    }

    /**
     * Child click: marks the entry in both lists and runs the selection for the item's menu type.
     */
    class OnDrawerChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            SlidemenuItem menuItem = (SlidemenuItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            DebugLog.log("MainPhotoActivity -- onchild click menuType:" + menuItem.getMenuType() + "-----------------");
            DebugLog.log("MainPhotoActivity -- onchild click Title:" + menuItem.getTitle() + "-----------------");

            // The same flat position is checked in the other list, which only lines up while both
            // lists have the same items and expansion.
            int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition,
                    childPosition));
            parent.setItemChecked(index, true);
            if (parent == mLeftMenuMenuListView)
                mOVerflowMenuListView.setItemChecked(index, true);
            else
                mLeftMenuMenuListView.setItemChecked(index, true);

            onLeftSideDrawerItemSelected(menuItem.getMenuType(), false);
            // false lets the list apply its own default child click handling as well.
            return false;
        }
    }

    class OnDrawerGroupExpandListener implements ExpandableListView.OnGroupExpandListener {

        @Override
        public void onGroupExpand(int groupPosition) {
            DebugLog.log(TAG + "OnDrawerGroupExpandListener !! groupPosition:" + groupPosition);


        }


    }

    class OnDrwaerGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {

        @Override
        public void onGroupCollapse(int groupPosition) {
            DebugLog.log(TAG + "OnDrwaerGroupCollapseListener !! groupPosition:" + groupPosition);
        }

    }

    class TitlebarAddBtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mMainContent instanceof AlbumListFragment) {
                Fragment newContent = new AlbumAddFragment();
                switchContent(newContent, true);
            }
        }
    }

    /**
     * Swaps the overflow button image once it exists: after a post, a global layout listener looks
     * for views whose content description is the overflow description and sets their image.
     */
    public void setOverflowButtonIcon(final int mOverflowIcon) {
        // Posting delays the search until the current work on the main thread is done.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String overflowDescription = getString(R.string.abc_action_menu_overflow_description);
                final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
                // The listener stays registered until a layout pass finds the button, then removes
                // itself.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final ArrayList<View> outViews = new ArrayList<View>();
                        decorView.findViewsWithText(outViews, overflowDescription,
                                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                        if (!outViews.isEmpty()) {
                            DebugLog.log("setOverflowButtonIcon outView size = " + outViews.size());
                            for (int x = 0; x < outViews.size(); x++) {
                                DebugLog.log("setOverflowButtonIcon outView" + x + " " + String.valueOf(outViews.get(x)));
                                // Each match is cast to ImageButton, so only that kind of view may
                                // carry the overflow description.
                                ImageButton overflow = (ImageButton) outViews.get(x);
                                overflow.setImageResource(mOverflowIcon);
                                overflow.invalidate();
                            }
                            // removeOnGlobalLayoutListener is missing before API 16, so the
                            // NoSuchMethodError falls back to the older method name.
                            try {
                                viewTreeObserver.removeOnGlobalLayoutListener(this);
                            } catch (NoSuchMethodError e) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    }
                });
            }
        }, 0);
    }

    public void setAttachedFragmentActionModeRef(ActionMode mActionMode) {
        mCotentActionMoode = mActionMode;

    }

    /**
     * Tells the player when the options menu opens; onPanelClosed below reports the closing.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        DebugLog.log(TAG + " onMenuOpened :" + featureId);
        mMiniPlayerFragment.onOptionMenuStatusChanged(true);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        DebugLog.log(TAG + " onPanelClosed :" + featureId);
        mMiniPlayerFragment.onOptionMenuStatusChanged(false);
        super.onPanelClosed(featureId, menu);
    }

    /**
     * On the other-app broadcast, the player manager is told, the output icon is reset to mode 0
     * and the player is closed.
     */
    private BroadcastReceiver mOtherAppBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            DebugLog.log("[Qphoto]---OtherAppReceiver onReceive()");
            if (mMediaPlayerManager != null) {
                mMediaPlayerManager.notifyPlayerClosedCauseByQphotoPlayListActicityStart();
                outputModeIconChange(0);
            }
            changePlayerSize(MediaPlayerDefineValue.PlayerDisplayMode.NO_PLAYER);
        }
    };

    /**
     * Does nothing until onPrepareOptionsMenu has stored a menu.
     */
    private void outputModeIconChange(int outputMode) {
        if (mAttachedFragmentMenu != null) {
            MenuItem menuItem = mAttachedFragmentMenu.findItem(R.id.action_select_output_device);
            if (menuItem != null)
                MultiZoneUtil.menuItemIconChange(menuItem, outputMode, false);
        }
    }

    private void updateActionbarIcon() {
        DebugLog.log("[Qphoto]---updateActionbarIcon()");
        supportInvalidateOptionsMenu();
    }

    /**
     * Each message first removes both progress bars; 0 then adds the centre bar and 1 adds the
     * bottom bar. Any other value, such as -1, leaves both removed.
     */
    private Handler handleLayoutEmbededProgressDialog = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A view that still has a parent cannot be added again, so it is removed before any
            // add.
            if (progressLayoutViewCenter.getParent() != null)
                rootLayout.removeView(progressLayoutViewCenter);
            if (progressLayoutViewBottom.getParent() != null)
                rootLayout.removeView(progressLayoutViewBottom);
            DebugLog.log("handleLayoutEmbededProgressDialog get layout request msg:" + msg.what);
            switch (msg.what) {
                case 0:
                    if (progressLayoutViewCenter.getParent() == null) {
                        rootLayout.addView(progressLayoutViewCenter);
                        DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_CENTER added");
                    }
                    break;
                case 1:
                    if (progressLayoutViewBottom.getParent() == null) {
                        rootLayout.addView(progressLayoutViewBottom);
                        DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_BOTTOM added");
                    }
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Reloads the mini player's background music list whenever external media is mounted or
     * removed.
     */
    void startWatchingExternalStorage() {
        if (mExternalStorageReceiver != null)
            return;
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // These media broadcasts carry file URIs, so the filter needs the "file" scheme to match
        // them.
        filter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, filter);
    }

    void stopWatchingExternalStorage() {
        unregisterReceiver(mExternalStorageReceiver);
    }

    BroadcastReceiver mExternalStorageReceiver;

    void updateExternalStorageState() {
        if (mMiniPlayerFragment != null) {
            mMiniPlayerFragment.reloadBGMList();
        }
    }

    /**
     * Resets the output device to mode 0 and sets whether the output-device menu and multi-zone
     * support are on, by the API's app version.
     */
    private void initMultiZoneManager() {
        DebugLog.log("[Qphoto]---initMultiZoneManager()");
        mMultiZoneManager = MultiZoneManager.getInstance(this, multiZoneResultHandler);
        mMultiZoneManager.setRenderDeviceOutputMode(0);

        // The menu is shown only when the app version compares as 5.0.0 or later; a null API turns
        // it off.
        if (mPhotoStationAPI != null && HelperUtil.compareNASFWversion("5.0.0", mPhotoStationAPI.getAppVersion()) >= 0) {
            DebugLog.log("[Qphoto]---initMultiZoneManager() OutputMenu true");
            SystemConfig.SUPPORT_MULTI_ZONE = true;
            mMultiZoneManager.setCanShowDeviceOutputMenu(true);
        } else {
            DebugLog.log("[Qphoto]---initMultiZoneManager() OutputMenu false");
            SystemConfig.SUPPORT_MULTI_ZONE = false;
            mMultiZoneManager.setCanShowDeviceOutputMenu(false);
        }

    }

    /**
     * Acts only on the main looper. Message 6 rebuilds the options menu, which refreshes the
     * output icon in onPrepareOptionsMenu.
     */
    private Handler multiZoneResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                DebugLog.log("[Qphoto]---multiZoneResultHandler() msg.what:" + msg.what);
                switch (msg.what) {
                    case 6:
                        updateActionbarIcon();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Opens the output device popup below the given view, shifted 30 pixels to the left.
     */
    private View.OnClickListener deviceOutputDeviceOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mMultiZoneManager.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
        }
    };
}
