/*
 * Base main-screen activity that reads the chosen server from the launching intent, sorts the
 * screen into size and drawable-quality flags held in the shared Constants fields, and builds a
 * left drawer with a device-album group (id 0) and a server-feature group (id 1). Setup runs in
 * the order initBase, initControl, initMainFrameControl; the last inflates two progress overlays
 * and builds the drawer, which is rebuilt whenever a drawer refresh is requested. Two maps
 * translating drawer ids to local indices are filled while items are built. Clicking the device
 * group triggers a media-permission check, and other clicks go to the subclass.
 */
package com.zendavel.qphoto.mainpage;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Constants;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_DeviceAlbumHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public abstract class QphotoBaseMainFrameWrapper extends QBU_MainFrameWithSlideMenu {
    private ArrayList<SlideMenuItem> listDataHeader = null;
    public static final int QPHOTO_SLIDEMENU_GROUP_SHIFT = 128;
    /**
     * Reset to 0 on each drawer build, which equals the id of the device-memory group header, so
     * clicks carrying id 0 take the permission path in onSlideMenuItemClick.
     */
    private int mDeviceAlbumMenuId;

    /**
     * Filled from the "server" intent extra in initBase; prepareLeftDrawerMenuItem dereferences it
     * without a null check, so it must be set before initMainFrameControl runs.
     */
    protected QCL_Server selServer = null;
    protected QCL_Session session = null;

    protected Thread mProcessThread = null;

    protected QBW_CommandResultController mCommandResultController = null;

    /**
     * Drawer id to local index: album ids 501+i map to 500+i, the server header 1 maps to -1, and
     * feature ids 102+i map to array index i. Entries are put without clearing, so a rebuild
     * overwrites matching keys and leaves earlier ones in place.
     */
    protected HashMap<Integer, Integer> SlideMenuIdLoacalMapping = new HashMap<Integer, Integer>();
    /**
     * Reverse of the map above, keyed by local index.
     */
    protected HashMap<Integer, Integer> SlideMenuLocalToBaseIDMapping = new HashMap<Integer, Integer>();

    protected ArrayList<QCL_DeviceAlbumItem> deviceAlbumsList = new ArrayList<>();

    private FrameLayout rootLayout = null;
    private View progressLayoutViewCenter;
    private View progressLayoutViewBottom;
    /**
     * Offsets album ids so they start at 501 and stay apart from feature ids, which start at 102.
     */
    protected static final int DEVICE_ALBUM_SHIFT = 500;

    @Override
    protected boolean initBase() {
        Intent intent = getIntent();
        // Without an intent selServer stays null.
        if (intent != null) {
            selServer = intent.getParcelableExtra("server");
        }

        return super.initBase();
    }

    @Override
    protected boolean initControl() {
        // The size classification only runs after the parent setup succeeds.
        if (!super.initControl()) {
            return false;
        }

        double screenInch = getScreenInch();
        DebugLog.log("Screen Inches:" + screenInch);

        // Example: 1080x1920 px at xdpi and ydpi 400 gives sqrt(2.7² + 4.8²) ≈ 5.51 inches, so the
        // "large" branch with high-quality drawables.
        if (screenInch > 7.0) {//Pad and TV
            Constants.SCREEN_SIZE = "xlarge";
            Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
        } else if (screenInch > 5.0) {//HD
            Constants.SCREEN_SIZE = "large";
            Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
        } else {//normal
            // Density only matters for screens of 5 inches or less; DENSITY_HIGH is the 240 dpi
            // bucket.
            int screenDensity = getScreenDensity();
            if (screenDensity >= DisplayMetrics.DENSITY_HIGH) {
                Constants.LOAD_HIGH_QUALITY_DRAWABLE = true;
            } else {
                Constants.LOAD_HIGH_QUALITY_DRAWABLE = false;
            }
            Constants.SCREEN_SIZE = "normal";
        }

        // Picked by the resource qualifiers for this device; large layouts turn the customized
        // file-select UI off.
        boolean isLarge = getResources().getBoolean(R.bool.isLarge);
        if (isLarge) {
            Constants.USE_CUSTMIZE_FILE_SELECT_UI = false;
        } else {
            Constants.USE_CUSTMIZE_FILE_SELECT_UI = true;
        }


        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // android.R.id.content is the FrameLayout that holds the activity content, so overlays
        // added here draw above it.
        rootLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated against rootLayout for its layout params but not attached; the Handler below
        // attaches one on request.
        progressLayoutViewCenter = LayoutInflater.from(this).inflate(R.layout.widget_progressbar_center_filled, rootLayout, false);
        progressLayoutViewBottom = LayoutInflater.from(this).inflate(R.layout.widget_progressbar_bottom_filled, rootLayout, false);
        // The drawer is built before refresh mode is enabled.
        prepareLeftDrawerMenuItem();
        enableSlideMenuRefreshMode(true);
        return true;
    }

    protected void prepareLeftDrawerMenuItem() {
        // Rebuilt from scratch on every call, including each refresh request.
        listDataHeader = new ArrayList<>();

        String nasName = selServer.getName();
        String qsyncString = getResources().getString(R.string.menu_qsync);
        String smartAlbumString = getResources().getString(R.string.menu_smart_album);
        String privateCollectionString = getResources().getString(R.string.menu_private_collection);
        String faceRecognitionString = getResources().getString(R.string.menu_face_recongition);
        String folderModeString = getResources().getString(R.string.folder_mode);
        String logoutString = getResources().getString(R.string.menu_logout);
        String nasBurstString = getResources().getString(R.string.str_burst);
        String nasTimeLapseString = getResources().getString(R.string.str_time_lapse);

        // May return null; the loop below then adds no album entries.
        deviceAlbumsList = QBW_DeviceAlbumHelper.getAlbumListFromDevice(this);
        int count = 0;

        mDeviceAlbumMenuId = 0;
        SlideMenuItem deviceMemoryMenuItem = new SlideMenuItem(0, getResources().getString(R.string.str_my_phone));

        String localDevicePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Each album prefix has filePathPrefix + "/" replaced by "/", so with a prefix "/a/b" an
        // album at "/a/b/0/DCIM" is shown as "/0/DCIM".
        String filePathPrefix = CommonResource.getParent(localDevicePath);

        ArrayList<SlideMenuItem> deviceMemoryMenuSubItems = new ArrayList<SlideMenuItem>();
        if (deviceAlbumsList != null) {
            for (int i = 0; i < deviceAlbumsList.size(); i++) {
                QCL_DeviceAlbumItem deviceAlbum = deviceAlbumsList.get(i);
                // Null albums are skipped but i still advances, leaving a gap in the ids.
                if (deviceAlbum != null) {
                    // Example: the third album (i = 2) gets drawer id 0 + 1 + 2 + 500 = 503 and
                    // local index 502.
                    int menuId = deviceMemoryMenuItem.mId + 1 + i + DEVICE_ALBUM_SHIFT;
                    String filePath = deviceAlbum.getPrefix().replace(filePathPrefix + "/", "/");
                    SlideMenuItem subMenuItem = new SlideMenuItem(0, menuId, R.drawable.qbu_ic_tree_menu_folder, 0, deviceAlbum.getAlbumName(), filePath, 0, 0, null, null);
                    int menuIdOnSlideMenu = i + DEVICE_ALBUM_SHIFT;
                    SlideMenuIdLoacalMapping.put(menuId, menuIdOnSlideMenu);
                    SlideMenuLocalToBaseIDMapping.put(menuIdOnSlideMenu, menuId);
                    deviceMemoryMenuSubItems.add(subMenuItem);
                }
            }
        }

        // Removing before inserting keeps a rebuild from adding a second device group.
        removeSlideMenuItemById(0);
        insertSlideMenuItem(0, deviceMemoryMenuItem, deviceMemoryMenuSubItems, false);

        // Qnap device
        String[] nasMenuItem_arr = null;
        SlideMenuItem deviceMenuItem = new SlideMenuItem(1, nasName);
        listDataHeader.add(deviceMenuItem);
        // The server header maps to local index -1 and back.
        SlideMenuIdLoacalMapping.put(1, -1);
        SlideMenuLocalToBaseIDMapping.put(-1, 1);

        boolean IsUserNasHome = selServer.isUserHome();
        boolean isQsyncFolderEnable = selServer.isQsyncFolderEnable();

        nasMenuItem_arr = getResources().getStringArray(R.array.nas_menu_arrays);
        // Parallel to nas_menu_arrays: index i chooses both label and icon; getResourceId falls
        // back to the shared-photos icon when no entry exists.
        TypedArray icons = getResources().obtainTypedArray(R.array.slidemenu_img);
        ArrayList<SlideMenuItem> NasListSubMenuItem = new ArrayList<SlideMenuItem>();

        // Each entry is matched to its feature by comparing its label with a localized string, so
        // the array and the string resources must use identical text.
        for (int i = 0; i < nasMenuItem_arr.length; i++) {
            if (!IsUserNasHome && (nasMenuItem_arr[i].equals(privateCollectionString))) {
                continue;
            }

            if (!isQsyncFolderEnable && (nasMenuItem_arr[i].equals(qsyncString))) {
                continue;
            }

            // Firmware below 4.1.0 hides smart album and folder mode; the check gives the same
            // answer every iteration.
            int nas_version_level = 0;
            if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", selServer.getFWversion())) {
                nas_version_level = 410;
            }

            if (nas_version_level < 410) {
                if (nasMenuItem_arr[i].equals(smartAlbumString) || nasMenuItem_arr[i].equals(folderModeString)) {
                    continue;
                }
            }

            int nas_version_level_2 = 0;
            // Burst and time-lapse depend on the version from the NAS info helper being at least
            // 5.7.0, not on the server firmware.
            if (QCL_FirmwareParserUtil.validNASFWversion("5.7.0", QPhotoManager.getInstance().getNasInfoHelper().getAppVersion())) {
                nas_version_level_2 = 570;
            }

            if (nas_version_level_2 < 570) {
                if (nasMenuItem_arr[i].equals(nasBurstString) || nasMenuItem_arr[i].equals(nasTimeLapseString)) {
                    continue;
                }
            }

            if (nasMenuItem_arr[i].equals(faceRecognitionString) && !QPhotoManager.getInstance().getNasInfoHelper().isSupportFaceRecognition()) {
                continue;
            }

            // Logout never appears in this list.
            if (nasMenuItem_arr[i].equals(logoutString)) {
                continue;
            }

            // count is always 2 here, because the header id is 1.
            count = deviceMenuItem.mId + 1;
            // Example: array index 3 gets id 2 + 3 + 100 = 105 and local index 3; skipped indexes
            // leave gaps, so local indices follow array positions, not visible rows.
            SlideMenuItem nasMenuItem = new SlideMenuItem(count + i + 100, icons.getResourceId(i, R.drawable.qbu_ic_tree_menu_shared_photos), nasMenuItem_arr[i]);
            SlideMenuIdLoacalMapping.put(count + i + 100, i);
            SlideMenuLocalToBaseIDMapping.put(i, count + i + 100);
            NasListSubMenuItem.add(nasMenuItem);
        }
        // A TypedArray must be recycled once all getResourceId calls are done.
        icons.recycle();

        String nasAccountText = selServer.getUsername();
        String nasAccountDesc = getCorrectDisplayConnectString(selServer);

        setAccountInfo(0, nasAccountText, nasAccountDesc);

        removeSlideMenuItemById(1);
        insertSlideMenuItem(1, deviceMenuItem, NasListSubMenuItem, false);

        expandSlideMenuGroupItem(1, true);
    }

    private String getCorrectDisplayConnectString(QCL_Server server) {
        String strDisplayConnect = "";
        if (server == null) {
            return strDisplayConnect;
        }

        // A null host makes equals throw; the catch logs it and the method returns the null host
        // rather than "".
        try {
            String nasHostHostName = server.getHost();
            strDisplayConnect = nasHostHostName;
            if (nasHostHostName.equals(QCL_Server.QTS_HOST)) {
                strDisplayConnect = QCL_BoxServerUtil.QTS_HOSTIP;
            } else if (server.getLastConnectAddr() != null && !server.getLastConnectAddr().isEmpty()) {
                strDisplayConnect = server.getLastConnectAddr();

                if (strDisplayConnect != null && !strDisplayConnect.isEmpty() && strDisplayConnect.equals("127.0.0.1")) {
                    strDisplayConnect = getResources().getString(R.string.str_connect_via_cloudlink);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return strDisplayConnect;
    }

    @Override
    protected void onAskToRefreshSlideMenuContent() {//re-create left drawer
        prepareLeftDrawerMenuItem();
        // Passing false stops the refresh animation once the drawer is rebuilt.
        startSlideMenuRefreshAnimation(false);
    }

    @Override
    protected boolean onSlideMenuItemClick(SlideMenuItem item) {
        // Only the device-memory group header has id 0.
        if (item.mId == mDeviceAlbumMenuId) {
            // Will enter Device Album
            qbuDynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    // A rebuild after granting is needed only when no albums were read, such as a
                    // first build made before permission was held.
                    if (deviceAlbumsList == null || deviceAlbumsList.size() == 0) {
                        onAskToRefreshSlideMenuContent();
                    }
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                    Toast.makeText(QphotoBaseMainFrameWrapper.this, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                }
            });
            // The permission codes sent depend on whether Android is Tiramisu (API 33) or later.
            qbuDynamicPermission.checkPermission(new ArrayList<Integer>() {{
                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                    add(240);
                    add(250);
                } else {
                    add(200);
                }
            }});

            // The click is not consumed; the permission result comes later through the callback.
            return false;
        } else {//normal item
            // The raw drawer id is passed on; subclasses can turn it into a local index through
            // SlideMenuIdLoacalMapping.
            return onLeftSideMenuItemClick(item.mId);
        }
    }

    protected abstract boolean onLeftSideMenuItemClick(int itemID);

    final public int[] menuSelectArray = {0, 1, 2, 3, 4, 5, 6, 9, 10, 11, 12};

    @Override
    protected int getItemBackgroundResId() {
        return 0;
    }

    @Override
    protected int getItemSelectedBackgroundResId() {
        return R.drawable.background_left_drawer_item_selected;
    }

    protected int getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenDensity = metrics.densityDpi;
        DebugLog.log("[Qphoto]---getScreenDensity screenDensity:" + screenDensity);
        return screenDensity;
    }

    /**
     * Computes the diagonal two ways, from physical xdpi and ydpi and from the densityDpi bucket,
     * and returns the larger.
     */
    protected double getScreenInch() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DebugLog.log("getScreenInch() : width=" + metrics.widthPixels);
        DebugLog.log("getScreenInch() : height=" + metrics.heightPixels);
        DebugLog.log("getScreenInch() : xdpi=" + metrics.xdpi);
        DebugLog.log("getScreenInch() : ydpi=" + metrics.ydpi);
        DebugLog.log("getScreenInch() : densityDpi=" + metrics.densityDpi);
        DebugLog.log("getScreenInch() : density=" + metrics.density);

        // xdpi is a float, so this division is not truncated.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        // Example: 1080x1920 at densityDpi 480 gives sqrt(2.25² + 4²) ≈ 4.59 inches.
        double x2 = Math.pow((double) metrics.widthPixels / metrics.densityDpi, 2);
        double y2 = Math.pow((double) metrics.heightPixels / metrics.densityDpi, 2);
        double screenInches1 = Math.sqrt(x + y);
        double screenInches2 = Math.sqrt(x2 + y2);
        DebugLog.log("getScreenInch() : screenInches with Xdpi,Ydpi=" + screenInches1);
        DebugLog.log("getScreenInch() : screenInches with densityDpi=" + screenInches2);


        if (screenInches1 > screenInches2) {
            return screenInches1;
        }

        return screenInches2;
    }


    /**
     * Uses reflection to clear the private sHasPermanentMenuKey flag on the shared
     * ViewConfiguration instance; any reflection failure is printed and ignored.
     */
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean isShowIconifiedLogout() {
        return true;
    }

    @Override
    protected boolean isSlideMenuGroupItemSupported(int menuId) {
        // Only group ids -1001 through -1006 report support; every other id returns false.
        switch (menuId) {
            case -1001:
                return true;
            case -1002:
                return true;
            case -1003:
                return true;
            case -1004:
                return true;
            case -1005:
                return true;
            case -1006:
                return true;
        }
        return false;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity. Messages
     * must arrive before onDestroy nulls the views it touches.
     */
    protected Handler handleLayoutEmbededProgressDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both overlays are detached first, so at most one is shown and any what besides 0 or
            // 1 just hides them.
            if (progressLayoutViewCenter.getParent() != null) {
                rootLayout.removeView(progressLayoutViewCenter);
            }
            if (progressLayoutViewBottom.getParent() != null) {
                rootLayout.removeView(progressLayoutViewBottom);
            }

            DebugLog.log("handleLayoutEmbededProgressDialog get qphoto_main_page_layout request msg:" + msg.what);
            // 0: progress bar at center, 1: progress bar at bottom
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are cleared after the parent has finished its teardown.
        rootLayout = null;
        progressLayoutViewCenter = null;
        progressLayoutViewBottom = null;

    }

    /**
     * Pops up to popCount fragments from the main frame fragment's back stack.
     */
    public void popFragmentBackStackFromMainFrameParentFragment(int popCount) {
        if (mMainFrameFragment == null) {
            return;
        }
        // for close fragment views
        if (popCount > getBackStackEntryCountFromMainContainer()) {
            popCount = getBackStackEntryCountFromMainContainer();
        }
        // Popping every entry returns to the root page, so the up arrow is hidden.
        if (popCount == getBackStackEntryCountFromMainContainer()) {
            mMainFrameFragment.setActionBarDisplayHomeAsUpEnabled(false);
        }
        for (int i = 0; i < popCount; i++) {
            popFragmentBackStackFromParentFragment(mMainFrameFragment);
        }
    }

}
