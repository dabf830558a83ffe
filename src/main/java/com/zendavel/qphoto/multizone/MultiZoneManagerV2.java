/*
 * Keeps one shared manager that shows a drop-down list of output devices: a fixed local "Streaming
 * mode" entry, then renderers fetched from the current server by AsyncGetRenderListTask. init must
 * run before getInstance, which throws otherwise. Each showPopUpMenu call builds or reuses the
 * popup, fills it from the cached mDeviceList, tells listeners it is shown and starts a new fetch
 * that cancels any fetch still running. PopupItemListHelper turns the cached list into rows, and
 * it both reads and rewrites the selection in mDevice. Clicking a row stores the new selection and
 * sends it to every registered DeviceMultiZoneListener.
 */
package com.zendavel.qphoto.multizone;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiZoneManagerV2 {

    /**
     * onDeviceSelect gets the device from a clicked row that differs from the current one;
     * onMenuShowHide gets true from showPopUpMenu and false from the popup's dismiss listener.
     */
    public interface DeviceMultiZoneListener{
        public void onDeviceSelect(QCL_RenderDeviceInfo target);
        public void onMenuShowHide(boolean show);

    }

    /**
     * Set once by init and never cleared; resetState resets its state but keeps the same object.
     */
    private static MultiZoneManagerV2 instance = null;
    private Context mContext;
    /**
     * Last fetched renderer list, replaced as a whole in onPostExecute and used to rebuild the
     * rows after a selection.
     */
    private ArrayList<QCL_RenderDeviceInfo> mDeviceList = new ArrayList<>();

    private QCL_EasyHandlerThread mThread;
    private Handler mHandler;
    /**
     * Can be null after createNewList finds no row that matches it; the next createNewList puts
     * the local device back.
     */
    private QCL_RenderDeviceInfo mDevice;    //選擇的mDevice
    private DevicePopupWindow mPopup = null;
    private PopupItemListHelper mListHelper;
    /**
     * At most one fetch is tracked; doRefreshList cancels the previous one before starting
     * another.
     */
    private AsyncGetRenderListTask mTask = null;
    private ArrayList<DeviceMultiZoneListener> mListeners = new ArrayList<>();


    private MultiZoneManagerV2(Context c) {
        mContext = c;
        mHandler = new Handler(Looper.getMainLooper());
        mThread = new QCL_EasyHandlerThread();
        mListHelper = new PopupItemListHelper();
        // mListHelper must be built first because localDevice lives inside it, so the manager
        // starts with local playback selected.
        mDevice = mListHelper.localDevice;
    }

    /**
     * Later calls do nothing, so a different Context passed afterwards is ignored.
     */
    public static synchronized void init(Context c) {
        if(instance == null) {
            instance = new MultiZoneManagerV2(c);
        }
    }

    public static synchronized void resetState(){
        if(instance != null) {
            instance.reset();
        }
    }

    public static MultiZoneManagerV2 getInstance(){
        if(instance == null) {
            throw new RuntimeException("You should call init with context first");
        }
        return instance;
    }

    public QCL_RenderDeviceInfo getFocusDevice(){
        return mDevice;
    }

    /**
     * Dropping mPopup makes the next showPopUpMenu build a new window; the fetch task, the
     * listeners and mDeviceList are left as they are.
     */
    private void reset(){
        mPopup = null;
        mThread.quit();
        mDevice = mListHelper.localDevice;
    }

    public void showPopUpMenu(View view) {
        // The popup is created once with the anchor view's context and reused on later calls.
        if(mPopup == null) {
            mPopup = new DevicePopupWindow(view.getContext());
            mPopup.setOnDismissListener(mDismissListener);
        }
        // createNewList always adds at least three rows, so the list is empty only before the
        // first build; that first build shows the "Device not found" row.
        if (mListHelper.getList().size() == 0) {
            mListHelper.createNewList(null);
        }else {
            mListHelper.createNewList(mDeviceList);
        }
        // Shifts the drop-down 30 pixels left of the anchor.
        mPopup.showAsDropDown(view, -30, 0);

        dispaychDeviceShowHideEvent(true);
        doRefreshList();

    }

    public boolean isPanelOpened(){
        return (mPopup!=null)?mPopup.isShowing():false;
    }

    /**
     * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an older fetch can never
     * overwrite the rows of a newer one.
     */
    private void doRefreshList(){
        if(mTask != null){
            mTask.cancelTask();
        }
        mTask = new AsyncGetRenderListTask();
        mTask.execute();
    }

    /**
     * Replaces the empty dismiss listener set in the DevicePopupWindow constructor, because a
     * PopupWindow holds only one; it also fires after a selection dismisses the popup.
     */
    PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            dispaychDeviceShowHideEvent(false);
        }
    };


    private DeviceOutputAdapter2.DeviceOutputListener mDeviceOutputListener = new DeviceOutputAdapter2.DeviceOutputListener() {
        @Override
        public void onRefreshClick(View view, DeviceOutputItem item) {
            doRefreshList();
        }

        @Override
        public void onItemClick(View view, DeviceOutputItem item) {

            QCL_RenderDeviceInfo target = item.device;
            // Clicking the row that is already selected changes nothing and leaves the popup open.
            if(MultiZoneUtil.isSameDevice(mDevice, target) == false) {
                mDevice = target;
                // Rebuilding moves the isSelect flag to the clicked row before the adapter is
                // refreshed.
                mListHelper.createNewList(mDeviceList);
                mPopup.mAdapter.setItems(mListHelper.getList());
                mPopup.refresh();
                // Listeners get onDeviceSelect first, then onMenuShowHide(false) from the dismiss.
                dispatchDeviceSelectEvent(mDevice);
                mPopup.dismiss();
            }
        }
    };

    /**
     * One instance per manager; itemList is cleared and refilled in place, and that same list
     * object is handed to the adapter.
     */
    private class PopupItemListHelper{

        ArrayList<DeviceOutputItem> itemList = new ArrayList<>();
        /**
         * Reset to false at the start of each createNewList; any row equal to mDevice sets it back
         * to true.
         */
        private boolean findMatch = true;


        public final QCL_RenderDeviceInfo localDevice = new QCL_RenderDeviceInfo();
        /**
         * A single header object reused across rebuilds, so its refreshing flag survives
         * createNewList.
         */
        public final DeviceOutputItem deviceHeader;
        public PopupItemListHelper(){
            /**
             * Render Name : Streaming mode
             * Render Type : The machine device
             */
            localDevice.setBaseDeviceName("Streaming mode");
            localDevice.setBaseDeviceType("The machine device");

            deviceHeader = new DeviceOutputItem("DLNA&Airplay");
        }

        public List<DeviceOutputItem> getList(){
            return itemList;
        }

        public void setDeviceHeaderProgressing(boolean progressing){
            deviceHeader.isRefreshing = progressing;
        }

        /**
         * Rows come out as: "Selected output device" title, local row, renderer header, then
         * either the filtered renderers or one "Device not found" row. For example, with renderer
         * X selected and a fetch that returns only Y, no row matches, so mDevice becomes null.
         */
        public ArrayList<DeviceOutputItem> createNewList(List<QCL_RenderDeviceInfo> deviceList){
            itemList.clear();

            //try to find match selection
            if(mDevice == null){
                mDevice = localDevice;
            }

            findMatch = false;
            addDeviceHeaderAndContent(itemList, mDevice);
            itemList.add(deviceHeader);


            if(deviceList == null || deviceList.size() == 0) {
                addNoDeviceChild(itemList);
            }else {
                addRenderDeviceList(itemList, deviceList, mDevice);
            }

            if(findMatch == false){
                //not find match
                mDevice = null;
            }

            return itemList;
        }

        private void addDeviceHeaderAndContent(List<DeviceOutputItem> outList, QCL_RenderDeviceInfo target){
            outList.add(new DeviceOutputItem("Selected output device"));
            final DeviceOutputItem localDevItem = new DeviceOutputItem(localDevice);
            if(MultiZoneUtil.isSameDevice(target, localDevice)) {

                localDevItem.isSelect = true;
                findMatch = true;
            }
            outList.add(localDevItem);
        }

        /**
         * The placeholder is a new device object each time and is never marked selected.
         */
        private void addNoDeviceChild(List<DeviceOutputItem> outList ){
            QCL_RenderDeviceInfo nondevice = new QCL_RenderDeviceInfo();
            nondevice.setBaseDeviceName("Device not found");
            nondevice.setBaseDeviceType("The machine device");
            DeviceOutputItem nl = new DeviceOutputItem(nondevice);
            outList.add(nl);

        }

        /**
         * If several entries equal the target, each of them is marked selected.
         */
        private void addRenderDeviceList(List<DeviceOutputItem> outList, List<QCL_RenderDeviceInfo> list, QCL_RenderDeviceInfo target){
            //only AirPlay, DLNA and Chromecast renderers are listed
            for(QCL_RenderDeviceInfo r : list){
                if (!"Nas Airplay device".equals(r.getBaseDeviceType())
                        && !"Nas dlna device".equals(r.getBaseDeviceType())
                        && !"Nas chromecast device".equals(r.getBaseDeviceType())) {
                    continue;
                }
                final DeviceOutputItem server_item = new DeviceOutputItem(r);
                if(MultiZoneUtil.isSameDevice(r, target)) {

                    server_item.isSelect = true;
                    findMatch = true;
                }
                outList.add(server_item);
            }
        }
    }

    /**
     * doInBackground fills mListRef off the main thread; onPreExecute and onPostExecute run on the
     * main thread and touch the rows.
     */
    private class AsyncGetRenderListTask extends AsyncTask<Void, Boolean, Boolean> {

        /**
         * Passed into the request so cancelTask can abort a network call that is still running.
         */
        QtsHttpCancelController mCancelController = new QtsHttpCancelController();
        ArrayList<QCL_RenderDeviceInfo> mListRef = new ArrayList<>();

        boolean isCancel = false;

        @Override
        protected Boolean doInBackground(Void... param) {

            try {
                // Any exception, including one from getting the server, becomes a false result;
                // the result is only logged.
                QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                PhotoStationAPI api = new PhotoStationAPI(mContext, server);
                int res = api.getDmcRenderlist(mListRef, mCancelController);
                return (res == 0);
            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPreExecute() {

            // Shows the header as refreshing while the fetch runs.
            if(mPopup != null && mListHelper != null){
                mListHelper.setDeviceHeaderProgressing(true) ;
                mPopup.mAdapter.setItems(mListHelper.getList());
                if (mPopup.isShowing())
                {
                    mPopup.mAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onPostExecute(Boolean postR) {

            Log.i("AsyncGetRenderListTask", "onPostExecute postR:" + postR + " isCancel " + isCancel + " this:"+this);

            if(mPopup != null && mListHelper != null){
                // The list is replaced even when the fetch failed. In that case the rows are
                // rebuilt as well, the header leaves its refreshing state and the adapter is
                // notified.
                mDeviceList.clear();
                mDeviceList.addAll(mListRef);

                // If the selected renderer is missing from the new list, this rebuild sets mDevice
                // to null.
                mListHelper.createNewList(mDeviceList);
                mListHelper.setDeviceHeaderProgressing(false);
                mPopup.mAdapter.setItems(mListHelper.getList());

                if (mPopup.isShowing())
                {
                    mPopup.mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled(Boolean postR) {

            // Nothing is restored here; the header's refreshing flag is left for the replacing
            // task to clear.
            Log.i("AsyncGetRenderListTask", "onCancelled postR:" + postR + " isCancel " + isCancel + " this:"+this);
        }
        /**
         * Cancels the HTTP request first, then the task itself, with interruption of the
         * background thread.
         */
        public void cancelTask(){
            mCancelController.setCancel();
            isCancel = true;
            cancel(true);
        }
    }

    //region Deivce Multi-Zone Listener Control
    public void addListeners(DeviceMultiZoneListener l) {
        // Adding the same listener twice keeps a single entry.
        synchronized (mListeners) {
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void removeListeners(DeviceMultiZoneListener l) {
        synchronized (mListeners) {
            if (mListeners.contains(l)) {
                mListeners.remove(l);
            }
        }
    }

    public void dispatchDeviceSelectEvent(QCL_RenderDeviceInfo target){
        // The lock is held during callbacks, so a callback that adds or removes a listener changes
        // the list mid-iteration, and ArrayList's iterator then throws
        // ConcurrentModificationException.
        synchronized (mListeners) {
            Iterator<DeviceMultiZoneListener> it = mListeners.iterator();
            while (it.hasNext()){
                it.next().onDeviceSelect(target);
            }
        }
    }

    public void dispaychDeviceShowHideEvent(boolean show){
        synchronized (mListeners) {
            Iterator<DeviceMultiZoneListener> it = mListeners.iterator();
            while (it.hasNext()){
                it.next().onMenuShowHide(show);
            }
        }
    }

    //endregion

    private class DevicePopupWindow extends PopupWindow {
        ListView listView ;

        DeviceOutputAdapter2 mAdapter;


        /**
         * The list has no dividers, and each click on a row goes to mDeviceOutputListener.
         */
        public DevicePopupWindow(Context context){
            super(context);

            listView = new ListView(context);
            listView.setDivider(null);
            listView.setFadingEdgeLength(0);
            listView.setBackgroundResource(R.color.white);

            mAdapter = new DeviceOutputAdapter2();
            mAdapter.setItemClickListener(mDeviceOutputListener);
            listView.setAdapter(mAdapter);

            setFocusable(true);
            final int[] sps = QCL_ScreenUtil.getScreenSize(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)));
            // The width is 1.4 times half the shorter screen side, halved with integer division:
            // for 1080×1920, 1080/2 = 540 and 540 × 1.4 = 756 pixels.
            int menuMaxWidth =  (int) (Math.min(sps[0], sps[1])/2 * 1.4);
            setWidth(menuMaxWidth);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            setContentView(listView);
            // Placeholder listener; showPopUpMenu replaces it with mDismissListener.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
        }

        public void refresh(){
            mAdapter.notifyDataSetChanged();
        }

        public void updateContent(List<DeviceOutputItem> list){

        }

    }
}
