/*
 * Keeps one shared manager, reused across activities, for a drop-down popup that lists output
 * devices. The list has a fixed "Streaming mode" row and, when the station API exists and the app
 * version check against "5.0.0" passes, a DLNA&Airplay section filled from the NAS. Showing the
 * popup starts a background scan that caches render devices, rebuilds the rows and posts them to
 * the main thread, then sends code 3 (found) or 4 (none) through resultHandler. That handler
 * refreshes the header and forwards each code to registered handlers. mPopupItems and
 * mRenderDeviceList are shared by both threads and locked on themselves.
 */
package com.zendavel.qphoto.multizone;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MultiZoneManager {
    private static MultiZoneManager sInstance = null;
    /**
     * Static, so every instance and every scan pass this one controller to getDmcRenderlist.
     */
    private static QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    private Activity mActivity = null;
    private Activity mCurrentActivity = null;
    /**
     * Handlers added through setCallbackHandler, without duplicates; each receives the what code
     * of every message resultHandler handles on the main thread.
     */
    private List<Handler> mResultHandlerList = new ArrayList<>();
    /**
     * Non-null while a scan thread runs; checkDmcDeviceExist starts no new scan until the thread
     * clears this at its end.
     */
    private Thread mCheckDmcDeviceThread = null;
    /**
     * True only after the latest scan returned at least one device; initDeviceOutputPopupWindow
     * uses it to choose between cached device rows and the "Device not found" row.
     */
    private boolean mDmcDeviceExist = false;
    private boolean mCanShowDeviceOutputMenu = false;
    private int mOutputMode = 0; //0:streaming mode
    private PhotoStationAPI mPhotoStationAPI = null;
    private PopupWindow mPopupWindowDeviceOutput = null;
    /**
     * Ordered rows, with each header followed by its devices; the scan finds NAS device rows by
     * their position after the "DLNA&Airplay" header.
     */
    private ArrayList<DeviceOutputPopupItemModel> mPopupItems = new ArrayList<>();
    private DeviceOutputAdapter mDeviceOutputAdapter = null;
    private ListView mListViewDeviceOutput = null;
    /**
     * Devices from the latest scan, emptied when a scan finds none or has no API; the list object
     * is also the lock for its readers and writers.
     */
    private ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<>();
    private OutputDeviceInfo mOutputDeviceInfo = null;
    private MultizoneDeviceMenuListener mMenuListener = null;
    /**
     * Bound to the looper of the thread that creates the manager, and it acts only when that is
     * the main looper, so adapter updates and forwarding happen on the UI thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    // Codes 3 and 4 come from a finished scan; the current rows are passed back
                    // with searchFinish true, so the DLNA&Airplay header stops showing its
                    // searching state.
                    case 3:
                    case 4:
                        updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "DLNA&Airplay", true);
                        break;
                }

                // Every code is forwarded, including 6 from checkDeviceOutputPopupWindow and codes
                // given to sendEmptyMessage; null entries are skipped.
                for (Handler callbackHandler : mResultHandlerList) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(msg.what);
                    }
                }
            }
        }
    };

    public interface MultizoneDeviceMenuListener {
        void onMenuExpand();

        void onMenuClose();
    }

    /**
     * mCurrentActivity stays null here, so the next getInstance call with an activity makes
     * checkDeviceOutputPopupWindow build the popup again.
     */
    private MultiZoneManager(Activity activity, Handler callbackHandler) {
        mActivity = activity;
        setCallbackHandler(true, callbackHandler);
        initDeviceOutputPopupWindow(activity);
    }

    /**
     * The first call builds the manager; later calls keep it but register the new handler, rebuild
     * the rows, rebuild the popup if the activity changed, and send code 6.
     */
    public static MultiZoneManager getInstance(Activity activity, Handler callbackHandler) {
        if (sInstance == null) {
            sInstance = new MultiZoneManager(activity, callbackHandler);
        } else {
            sInstance.initDeviceOutputWindow(activity, callbackHandler);
        }
        return sInstance;
    }

    public static MultiZoneManager getInstance() {
        return sInstance;
    }

    /**
     * After this getInstance() returns null until getInstance(activity, handler) builds a new
     * manager.
     */
    public void destroy() {
        mActivity = null;
        mCurrentActivity = null;
        mPopupWindowDeviceOutput = null;
        mListViewDeviceOutput = null;
        sInstance = null;
    }

    /**
     * Stops forwarding codes to this handler; a handler that was never added leaves the list
     * unchanged.
     */
    public void release(Handler callbackHandler) {
        setCallbackHandler(false, callbackHandler);
    }

    /**
     * Only mode 0 changes rows: the "Streaming mode" row becomes selected and every other row is
     * deselected; any other mode is only stored.
     */
    public void setRenderDeviceOutputMode(int mode) {
        mOutputMode = mode;
        //remove other active flag from other device
        if (mOutputMode == 0) {
            if (mPopupItems != null && mPopupItems.size() > 0) {
                for (DeviceOutputPopupItemModel t : mPopupItems) {
                    // Rows without a model, such as headers, are deselected; any row with a model
                    // is cast to QCL_RenderDeviceInfo.
                    if (t.getModel() != null && ((QCL_RenderDeviceInfo) t.getModel()).getBaseDeviceName().equals("Streaming mode")) {
                        t.setSelected(true);
                    } else {
                        t.setSelected(false);
                    }
                }
            }
        }
    }

    public int getRenderDeviceOutputMode() {
        return mOutputMode;
    }

    public void setDeviceOutputMenuStatusListener(MultizoneDeviceMenuListener MenuListener) {
        mMenuListener = MenuListener;
    }

    /**
     * Returns the status of the first device whose ID matches, whose status is non-null with a
     * non-empty playlist title, and whose app type is "PhotoStation"; a matching ID with another
     * app type does not end the search. The lock keeps a scan from swapping the list mid-read.
     */
    public QCL_DmcPlayerStatus checkRenderDevicesHasActiveList(String renderDeviceID) {
        QCL_DmcPlayerStatus mPlaybackStatus = null;
        //check if rendered device has playback status.if yes,return value is not null.if not,return value is null
        synchronized (mRenderDeviceList) {
            if (mRenderDeviceList != null && mRenderDeviceList.size() > 0) {
                for (int x = 0; x < mRenderDeviceList.size(); x++) {
                    QCL_RenderDeviceInfo tempDevice = mRenderDeviceList.get(x);
                    if (tempDevice != null) {
                        if (tempDevice.getDeviceID().equals(renderDeviceID) && tempDevice.getDmcPlayerStatus() != null && !tempDevice.getDmcPlayerStatus().getPlaylistTitle().equals("")) {
                            if (tempDevice.getDmcPlayerStatus().getAppType().equals("PhotoStation")) {
                                mPlaybackStatus = tempDevice.getDmcPlayerStatus();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return mPlaybackStatus;
    }

    /**
     * Only stored and read back; deviceOutputPopupWindowsShowAsDropDown does not check this flag.
     */
    public void setCanShowDeviceOutputMenu(boolean canShow) {
        mCanShowDeviceOutputMenu = canShow;
    }

    public boolean isCanShowDeviceOutputMenu() {
        return mCanShowDeviceOutputMenu;
    }

    //for device output
    public void deviceOutputPopupWindowsShowAsDropDown(View v, int xoff, int yoff) {
        // Does nothing when no popup exists, for example after destroy.
        if (mPopupWindowDeviceOutput != null) {
            // A scan starts only if an API was already obtained, by initDeviceOutputPopupWindow or
            // an earlier scan, and the same version check that adds the DLNA&Airplay header
            // passes.
            if (mPhotoStationAPI != null) {
                //for get dmc render device list which of NAS
                if (QCL_FirmwareParserUtil.validAPPversion("5.0.0", QPhotoManager.getInstance().getNasInfoHelper().getAppVersion()) >= 0) {
                    checkDmcDeviceExist(mCurrentActivity);
                }
            }
            // The popup opens at once with the current rows; scan results replace them later
            // through posts to the main thread.
            mPopupWindowDeviceOutput.showAsDropDown(v, xoff, yoff);
            if (mMenuListener != null) {
                mMenuListener.onMenuExpand();
            }
        }
    }

    /**
     * With add false the handler is removed; with add true it is added only if absent, so a
     * handler registered twice still receives each code once.
     */
    public void setCallbackHandler(boolean add, Handler handler) {
        if (!add)
            mResultHandlerList.remove(handler);
        else if (!mResultHandlerList.contains(handler)) {
            mResultHandlerList.add(handler);
        }
    }

    /**
     * At most one scan runs at a time; a call made while one runs returns without doing anything.
     */
    public void checkDmcDeviceExist(Context context) {
        if (mCheckDmcDeviceThread == null) {
            mCheckDmcDeviceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Name and ID of the NAS device row that was selected, used to select the
                    // matching new row after the rebuild.
                    String isSelectedDeviceName = "";
                    String isSelectedDeviceID = "";
                    //if search dlna device,need set popup menu is it is searching to true,when task is finish,set status is false
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // searchFinish false puts the DLNA&Airplay header into its searching
                            // state while the scan runs.
                            updateDeviceOutputPopupWindows(getDeviceOutputPopupItems(), "DLNA&Airplay", false);
                        }
                    });
                    // The API is fetched again on each scan and stored, so the check in
                    // deviceOutputPopupWindowsShowAsDropDown sees the latest one.
                    mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                    ArrayList<QCL_RenderDeviceInfo> renderDeviceList = null;

                    // Without an API the list stays null, which is treated like an empty result:
                    // code 4 and an emptied cache.
                    if (mPhotoStationAPI != null) {
                        renderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
                        mPhotoStationAPI.getDmcRenderlist(renderDeviceList, mCancelController);
                    }

                    Message msg = Message.obtain();
                    // The cache is replaced under its lock, so readers see either the full old
                    // list or the full new one.
                    synchronized (mRenderDeviceList) {
                        if (renderDeviceList != null) {
                            if (renderDeviceList.size() > 0) {
                                mDmcDeviceExist = true;
                                msg.what = 3;
                                mRenderDeviceList.clear();
                                mRenderDeviceList.addAll(renderDeviceList);
                            } else {
                                mDmcDeviceExist = false;
                                msg.what = 4;
                                mRenderDeviceList.clear();
                            }
                        } else {
                            mDmcDeviceExist = false;
                            msg.what = 4;
                            mRenderDeviceList.clear();
                        }
                    }

                    //remove old deice output list
                    int dlnaAirplayHeaderIndex = -1;
                    //select old select dmc device
                    if (mPopupItems != null && mPopupItems.size() > 0) {
                        // The new rows are built apart from mPopupItems, which only the posted
                        // main-thread update replaces.
                        final ArrayList<DeviceOutputPopupItemModel> tmpPopupItems = new ArrayList<>();
                        synchronized (mPopupItems) {
                            for (int i = 0; i < mPopupItems.size(); i++) {
                                DeviceOutputPopupItemModel item = mPopupItems.get(i);
                                //check we are ignore this item
                                boolean ignoreItem = false;
                                // Records where the DLNA&Airplay header sits; rows before it are
                                // kept untouched.
                                if (item.isHeader()) {
                                    if (item.getGroupHeaderTitle().equalsIgnoreCase("DLNA&Airplay")) {
                                        dlnaAirplayHeaderIndex = i;
                                    }
                                } else if (dlnaAirplayHeaderIndex > -1 && i > dlnaAirplayHeaderIndex) {
                                    // Rows after the header are assumed to carry a
                                    // QCL_RenderDeviceInfo model.
                                    QCL_RenderDeviceInfo model = (QCL_RenderDeviceInfo) mPopupItems.get(i).getModel();
                                    // Rows of the three NAS types are dropped, including the
                                    // "Device not found" row, whose type is "Nas dlna device", so
                                    // an old placeholder never survives a rescan.
                                    if ("Nas Airplay device".equals(model.getBaseDeviceType()) || "Nas dlna device".equals(model.getBaseDeviceType()) || "Nas chromecast device".equals(model.getBaseDeviceType())) {
                                        ignoreItem = true;
                                        // If several dropped rows are selected, the last one's
                                        // name and ID are kept.
                                        if (mPopupItems.get(i).isSelected()) {
                                            isSelectedDeviceName = model.getBaseDeviceName();
                                            isSelectedDeviceID = model.getDeviceID();
                                            model.getBaseDeviceID();
                                        }
                                    }
                                }

                                // Only rows after the header are dropped, so the header keeps the
                                // same index in tmpPopupItems and dlnaAirplayHeaderIndex + 1 is
                                // still the slot just below it.
                                if (!ignoreItem)
                                    tmpPopupItems.add(item);
                            }
                        }

                        // Without a DLNA&Airplay header, the scan result reaches only the cache
                        // and the code, not the rows.
                        if (dlnaAirplayHeaderIndex != -1) {
                            //if search not anything devices, need add device not found item
                            if (renderDeviceList != null && renderDeviceList.size() > 0) {
                                // Each device is inserted just below the header, so the order is
                                // reversed: scan result A, B, C becomes rows C, B, A.
                                for (int i = 0; i < renderDeviceList.size(); i++) {
                                    boolean isSelectedDevice = false;
                                    boolean isOnAir = false;
                                    //check which device is selected before call getDmcDeviceExist
                                    if (!isSelectedDeviceName.equals("")) {
                                        // A new row is selected only when both name and ID match
                                        // the old selected row; a name match with a different ID
                                        // leaves it unselected.
                                        if (isSelectedDeviceName.equals(renderDeviceList.get(i).getDeviceName())) {
                                            if (!isSelectedDeviceID.equals("") && isSelectedDeviceID.equals(renderDeviceList.get(i).getDeviceID())) {
                                                isSelectedDevice = true;
                                            } else
                                                isSelectedDevice = false;
                                        }
                                    }
                                    // isOnAir is false for every scanned row.
                                    DeviceOutputPopupItemModel popupItemModel = new DeviceOutputPopupItemModel(renderDeviceList.get(i), isSelectedDevice, isOnAir);
                                    tmpPopupItems.add(dlnaAirplayHeaderIndex + 1, popupItemModel);
                                }
                            } else {
                                // The placeholder uses the NAS dlna type so that the next scan
                                // removes it like a real device row.
                                QCL_RenderDeviceInfo deviceInfo = new QCL_RenderDeviceInfo();
                                deviceInfo.setBaseDeviceName("Device not found");
                                deviceInfo.setBaseDeviceType("Nas dlna device");

                                DeviceOutputPopupItemModel popupItemModel = new DeviceOutputPopupItemModel(deviceInfo, false, false);
                                tmpPopupItems.add(dlnaAirplayHeaderIndex + 1, popupItemModel);
                            }
                        }
                        // Posted even without a DLNA&Airplay header, so the rows are reset to the
                        // rebuilt copy.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateDeviceOutputPopupWindows(tmpPopupItems);
                            }
                        });
                    }

                    // Sent only after the mPopupItems replacement is posted, so the 3 or 4 refresh
                    // on the main thread shows the new rows.
                    if (resultHandler != null) {
                        resultHandler.sendMessage(msg);
                    }

                    // Cleared last, after the code is sent, so the next call to
                    // checkDmcDeviceExist can start a new scan.
                    mCheckDmcDeviceThread = null;
                }
            });
            mCheckDmcDeviceThread.start();
        }
    }

    public boolean isDmcDeviceExist() {
        return mDmcDeviceExist;
    }

    /**
     * Rebuilds all rows from scratch, with the "Streaming mode" row selected, then builds a new
     * popup around them.
     */
    private void initDeviceOutputPopupWindow(Activity activity) {
        mPopupItems.clear();

        //header for local device
        DeviceOutputPopupItemModel popupModelHeader = new DeviceOutputPopupItemModel("Selected output device", false);
        mPopupItems.add(popupModelHeader);

        //add streaming mode device
        QCL_RenderDeviceInfo deviceModel = new QCL_RenderDeviceInfo();
        deviceModel.setBaseDeviceName("Streaming mode");
        deviceModel.setBaseDeviceType("The machine device");
        DeviceOutputPopupItemModel popupModelDevice = new DeviceOutputPopupItemModel(deviceModel, true, false);
        mPopupItems.add(popupModelDevice);

        // The API is fetched only when none is held yet.
        if (mPhotoStationAPI == null)
            mPhotoStationAPI = CommonResource.getPhotoStationAPI();

        if (mPhotoStationAPI != null) {
            //for get dmc render device list which of NAS
            if (QCL_FirmwareParserUtil.validAPPversion("5.0.0", QPhotoManager.getInstance().getNasInfoHelper().getAppVersion()) >= 0) {
                //add dlna and airplay header
                DeviceOutputPopupItemModel popupModelHeader1 = new DeviceOutputPopupItemModel("DLNA&Airplay", false);
                mPopupItems.add(popupModelHeader1);
                //add dlna and airplay devices
                synchronized (mRenderDeviceList) {
                    // Uses the cached devices from the latest scan without scanning; if the latest
                    // scan found none, one "Device not found" row is added.
                    if (mDmcDeviceExist && mRenderDeviceList.size() > 0) {
                        for (QCL_RenderDeviceInfo deviceInfo : mRenderDeviceList) {
                            DeviceOutputPopupItemModel popupModelDevice1 = new DeviceOutputPopupItemModel(deviceInfo, false, false);
                            mPopupItems.add(popupModelDevice1);
                        }
                    } else {
                        QCL_RenderDeviceInfo deviceModel1 = new QCL_RenderDeviceInfo();
                        deviceModel1.setBaseDeviceName("Device not found");
                        deviceModel1.setBaseDeviceType("Nas dlna device");
                        DeviceOutputPopupItemModel popupItemModel = new DeviceOutputPopupItemModel(deviceModel1, false, false);
                        mPopupItems.add(popupItemModel);
                    }
                }
            }
        }
        newPopupWindow(activity);
    }

    /**
     * The popup is rebuilt only when the activity differs from the last one seen; code 6 is sent
     * every time and only forwarded, because resultHandler acts locally on 3 and 4 alone.
     */
    private void checkDeviceOutputPopupWindow(Activity activity) {
        if (mCurrentActivity != activity) {
            newPopupWindow(activity);
            mCurrentActivity = activity;
        }
        resultHandler.sendEmptyMessage(6);
    }

    //for device output,newPopupWindow
    private void newPopupWindow(Activity activity) {
        // Each call builds a new popup, list and adapter for the given activity, replacing the
        // previous ones.
        mPopupWindowDeviceOutput = new PopupWindow(activity);
        mListViewDeviceOutput = new ListView(activity);
        mListViewDeviceOutput.setDivider(null);
        mListViewDeviceOutput.setFadingEdgeLength(0);
        // Alpha is zero, so the list background is fully transparent.
        mListViewDeviceOutput.setBackgroundColor(0x00FFFFFF);
        mDeviceOutputAdapter = new DeviceOutputAdapter(activity, mPopupItems);
        mDeviceOutputAdapter.setItemClickListener(new DeviceOutputOnItemClickListener());
        mListViewDeviceOutput.setAdapter(mDeviceOutputAdapter);
        mPopupWindowDeviceOutput.setFocusable(true);

        WindowManager wManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int screenSize[] = QCL_ScreenUtil.getScreenSize(wManager);
        int minScreenSize = Math.min(screenSize[0], screenSize[1]);
        // Integer division comes first: a 1080x1920 screen gives min 1080, then 540, times 1.4, so
        // the popup is 756 pixels wide.
        int popupWindowWidth = (int) ((minScreenSize / 2) * 1.4);
        mPopupWindowDeviceOutput.setWidth(popupWindowWidth);
        mPopupWindowDeviceOutput.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindowDeviceOutput.setContentView(mListViewDeviceOutput);

        // Closing the popup by any route calls onMenuClose, the pair of onMenuExpand in
        // deviceOutputPopupWindowsShowAsDropDown.
        mPopupWindowDeviceOutput.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mMenuListener != null) {
                    mMenuListener.onMenuClose();
                }
            }
        });
    }

    /**
     * Replaces the row contents in place under the lock; a null list, or no adapter yet, is
     * ignored. It touches the adapter, so callers run it on the main thread.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> listItems) {
        if (mPopupItems != null && mDeviceOutputAdapter != null) {
            if (listItems != null) {
                synchronized (mPopupItems) {
                    mPopupItems.clear();
                    mPopupItems.addAll(listItems);
                }
                mDeviceOutputAdapter.changeItems(mPopupItems);
                mDeviceOutputAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same as the one-argument form, but first sets the searching flag of the first header whose
     * title equals headerTitle exactly: searchFinish true clears it, false sets it.
     */
    public void updateDeviceOutputPopupWindows(ArrayList<DeviceOutputPopupItemModel> listItems, String headerTitle, boolean searchFinish) {
        if (mPopupItems != null && mDeviceOutputAdapter != null) {
            if (listItems != null) {
                synchronized (mPopupItems) {
                    mPopupItems.clear();
                    DeviceOutputPopupItemModel item = null;
                    if (listItems != null && listItems.size() > 0) {
                        for (int i = 0; i < listItems.size(); i++) {
                            item = listItems.get(i);
                            if (item.isHeader()) {
                                // Rows from getDeviceOutputPopupItems are the same objects held in
                                // mPopupItems, so this flag changes on those shared objects.
                                if (item.getGroupHeaderTitle().equals(headerTitle)) {
                                    if (searchFinish)
                                        item.setSearching(false);
                                    else
                                        item.setSearching(true);
                                    break;
                                }
                            }
                        }
                    }
                    mPopupItems.addAll(listItems);
                }
                mDeviceOutputAdapter.changeItems(mPopupItems);
                mDeviceOutputAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dismissing fires the listener set in newPopupWindow, which calls onMenuClose.
     */
    public void deviceOutputPopupWindowsDismiss() {
        if (mPopupWindowDeviceOutput != null) {
            mPopupWindowDeviceOutput.dismiss();
        }
    }

    /**
     * Returns a new list filled under the lock, so callers can iterate or edit it while the scan
     * thread runs; the row objects themselves are shared.
     */
    public ArrayList<DeviceOutputPopupItemModel> getDeviceOutputPopupItems() {
        synchronized (mPopupItems) {
            ArrayList<DeviceOutputPopupItemModel> items = new ArrayList<>();
            items.addAll(mPopupItems);
            return items;
        }
    }

    public void setOutputDeviceInfo(OutputDeviceInfo info) {
        mOutputDeviceInfo = info;
    }

    public OutputDeviceInfo getOutputDeviceInfo() {
        return mOutputDeviceInfo;
    }

    /**
     * Any code goes through resultHandler: 3 and 4 also refresh the DLNA&Airplay header, and every
     * code is forwarded to the registered handlers.
     */
    public void sendEmptyMessage(int what) {
        resultHandler.sendEmptyMessage(what);
    }

    /**
     * Order matters: register the handler, rebuild rows and popup, then compare activities and
     * send code 6.
     */
    private void initDeviceOutputWindow(Activity activity, Handler callbackHandler) {
        setCallbackHandler(true, callbackHandler);
        initDeviceOutputPopupWindow(activity);
        checkDeviceOutputPopupWindow(activity);
    }

}
