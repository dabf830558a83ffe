/*
 * Shows the upload queue as a grouped, swipeable list and turns the user's row and menu actions
 * into calls on the app's transfer service. On resume it copies the service's lists for mode
 * mTaskMode into three local lists, renders them as groups and registers for list and progress
 * callbacks; on pause it removes those callbacks again. A list-change callback rebuilds the three
 * lists under displayListLock and then redraws on the UI thread, while single-task and progress
 * callbacks only refresh one row. Bulk actions confirmed in a dialog run on a HandlerThread that
 * is started in onResume and quit in onPause.
 */
package com.zendavel.qphoto.backgroundtask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.BaseImageLoadListenerImp;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.service.transfer_v2.componet.ITransferTaskExecutor;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskListSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BGTaskSwipeDetailFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BaseBGTask_SwipeDetailFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Detail fragment for upload tasks. It fills the base swipe list with one group per task category
 * and answers that list's callbacks for row actions, thumbnails and status text.
 */
@Deprecated
public class QphotoUploadDetail extends QBU_BGTaskSwipeDetailFragment
        implements ITransferTaskExecutor.TransferTaskChangeListener, QBU_TransferActionNotifyListenerV2,
        QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener, ITransferTaskExecutor.TransferProgressListener {
    private ImageLoader mImageLoader;
    /**
     * Mode key passed to every transfer-service call here, so that the lists, listeners and bulk
     * actions all refer to the same task set.
     */
    int mTaskMode = 1024;
    private ChromeCastManager mCastManager = null;
    private MediaCastListenerImpl mMediaCastListenerImpl;
    /**
     * Guards the three task lists while a list-change callback rebuilds them and while showTask
     * copies them into the UI groups.
     */
    final Object displayListLock = new Object();

    /**
     * Incomplete tasks whose action is 3, 4 or 5. The other incomplete tasks go to incompleteList,
     * and finished ones go to completeList.
     */
    ArrayList<TransferTask> instantUploadList = new ArrayList<>();
    ArrayList<TransferTask> incompleteList = new ArrayList<>();
    ArrayList<TransferTask> completeList = new ArrayList<>();
    /**
     * Maps a server id to its display name, so each server row is read from serverController only
     * once per fragment instance.
     */
    HashMap<String, String> serverNameLocalCache = new HashMap<>();

    QBW_ServerController serverController = null;

    /**
     * Group ids given to the base list. showTask adds the groups in the order instant, incomplete,
     * complete, and only when the matching list is non-empty.
     */
    protected int GroupInstantIncompleteTaskGroupId = 10000000;
    protected int GroupIncompleteTaskGroupId = 20000000;
    protected int GroupCompleteTaskGroupId = 30000000;

    /**
     * Posts to the main looper. It is built in onAttach from the context's main looper.
     */
    private Handler UIUpdateHandler =null;
    /**
     * Background thread and its handler for confirmed dialog actions. Both are created in onResume
     * and set to null in onPause, after the thread's looper is quit.
     */
    private HandlerThread BackgroundThread = null;
    private Handler BackgroundHandler = null;
    /**
     * Creates the fragment with an empty arguments bundle. Nothing here reads any arguments.
     */
    public static QphotoUploadDetail newInstance() {
        QphotoUploadDetail detail = new QphotoUploadDetail();
        Bundle bundle = new Bundle();
        detail.setArguments(bundle);
        return detail;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast manager, image loader and server controller are fetched once per attach. Later code
        // checks mCastManager and mImageLoader for null before using them.
        mCastManager = QphotoApplication.getCastManager(getActivity());
        mImageLoader = Utils.getImageLoaderInstance(getActivity());
        UIUpdateHandler = new Handler(context.getMainLooper());
        serverController = new QBW_ServerController(context, "qhoto_db", 4);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Stops at once if the base class could not set up the root view. In that case none of the
        // listeners below get registered.
        if (!super.init(rootView)) {
            return false;
        }

        // Registers this fragment as the listener for row actions, thumbnail requests and status
        // text, so the callbacks further down are driven by the base list.
        setUseStableID(true);
        setTransferActionNotifyListener(this);
        setImageLoadingListener(this);
        setTransferStatusResponseInterface(this);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public boolean processBackPressed() {

        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast route button is added only when a cast manager exists and
        // QCL_BoxServerUtil.isTASDevice() returns true.
        inflater.inflate(R.menu.transfer_status_menu, menu);
        if(null != mCastManager && QCL_BoxServerUtil.isTASDevice()) {
            inflater.inflate(R.menu.chrome_cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Each menu action first asks for confirmation. The start-all case also reads the network
        // state to pick which dialog to show.
        switch (item.getItemId()) {
            case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
                return true;
            case R.id.remove_all:
                showRemoveAllConfirmDB();
                return true;
            case R.id.start_all_incomplete:
                // The forced-mobile dialog is shown only when an activity exists, the network is
                // available, the connection type reads 3 and the wifi_only preference is true. In
                // every other case the plain start-all dialog is shown.
                if(getActivity()!=null &&
                        QCL_NetworkCheck.networkIsAvailable(getActivity()) &&
                        QCL_NetworkCheck.getConnectiveType() == 3) {
                    boolean wifiOnly = getActivity().getSharedPreferences("qphoto_preferences",Context.MODE_PRIVATE).getBoolean("wifi_only",false);
                    if(wifiOnly)
                        showStartAllForce3GConfirm();
                    else
                        showStartAllConfirmDB();
                }else{
                    showStartAllConfirmDB();
                }
                return true;
            case R.id.stop_all:
                showStopAllConfirmDB();
                return true;
            default:
                // Items not handled here go to the standard options handler and return its result.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.upload_center);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast listener is created once and reused. It is set on every resume and removed in
        // onPause and onDestroy.
        if (null != mCastManager) {
            if (mMediaCastListenerImpl == null) {
                String text = getResources().getString(R.string.connecting);
                mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(getActivity(), text, null);
            }
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }

        // Restarts the background thread that onPause quit. Dialog confirmations post to
        // BackgroundHandler, so it must exist before any dialog can be confirmed.
        if(BackgroundThread ==null) {
            BackgroundThread = new HandlerThread("DetailBackgroundThread");
            BackgroundThread.start();
            BackgroundHandler = new Handler(BackgroundThread.getLooper());
        }
        // The list is loaded and drawn before the listeners are registered. Changes made in the
        // service between these steps are only seen at the next callback.
        fillTaskFromService();
        showTask();
        QPhotoManager.getInstance().getTransferService().setTransferListChangeListener(mTaskMode, this);
        QPhotoManager.getInstance().getTransferService().setTransferProgressListener(mTaskMode,this);

    }


    @Override
    public void onPause() {
        super.onPause();
        if (null != mCastManager) {
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        }
        // Both listeners are removed with the same mode they were added with, so callbacks stop
        // reaching this fragment while it is paused.
        QPhotoManager.getInstance().getTransferService().removeListDataChangeListener(mTaskMode,this);
        QPhotoManager.getInstance().getTransferService().removeTransferProgressListener(mTaskMode,this);
        if(BackgroundThread !=null) {
            BackgroundThread.quit();
            BackgroundThread = null;
            BackgroundHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        if (null != mCastManager)
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        super.onDestroy();
    }

    @Override
    public void OnTaskDataChanged(int mode, final int taskId, boolean listChange, TaskListSummary taskListSummary, ITransferTaskExecutor executor) {

        if(listChange){
            synchronized(displayListLock){
            // The clear and refill happen inside the lock, so showTask never sees half-filled
            // lists. The redraw runs later, when the posted Runnable reaches the UI thread.
            instantUploadList.clear();
            incompleteList.clear();
            completeList.clear();

            Log.i("QphotoUploadDetail","OnTaskDataChanged");
            // The summary counts decide whether each list is fetched at all. A count of 0 leaves
            // that local list empty.
            if(taskListSummary.getUncompletedCount()>0) {
                ArrayList<TransferTask> list = executor.getTaskList(0);
                splitIncompleteList(list);
            }
            if(taskListSummary.getCompleteCount()>0)
                completeList.addAll(executor.getTaskList(1));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTask();
                    notifyDataSetChanged();
                }
            });
            }
        }else {
            // The task is read on the calling thread, and the row is updated on the UI thread. If
            // taskId is -1 or the executor has no such task, the whole list is redrawn.
            final TransferTask currentTask = executor.getTask(taskId);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (taskId != -1 && currentTask != null) {
                            // groupIdOf applies the same action-based grouping as
                            // splitIncompleteList, so the update reaches the group that holds the
                            // row.
                            updateGroupChild(groupIdOf(currentTask), taskId, currentTask.getStatus());
                            notifyItemChanged(taskId);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
        }

    }

    @Override
    public void OnTransferProgressChanged(int mode, final int taskId, final long transferredFileSize, final long totalFileSize, final float averageSpeed, ITransferTaskExecutor executor) {
        final TransferTask currentTask = executor.getTask(taskId);
        if (null != currentTask) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("BGTaskDetailV2", "OnTransferProgressChanged taskId " + taskId);

                    // Progress is a whole percentage. For example, 2,500,000 of 10,000,000 bytes
                    // gives 0.25 × 100 = 25. The cast truncates, so 99.9 shows as 99.
                    int progress = (int) (((float) transferredFileSize / (float) totalFileSize) * 100);
                    updateGroupChild(groupIdOf(currentTask), taskId, currentTask.getStatus(), progress, transferredFileSize, totalFileSize, averageSpeed);
                    notifyItemChanged(taskId);
                }
            });
        }
    }

    /**
     * Loads the current snapshot from the service. The three lists are cleared first, then list 0
     * is split into the instant and other incomplete lists, and list 1 fills completeList.
     */
    protected void fillTaskFromService(){
        instantUploadList.clear();
        incompleteList.clear();
        completeList.clear();
        ArrayList<TransferTask> list = QPhotoManager.getInstance().getTransferService().getList(mTaskMode,0);
        splitIncompleteList(list);
        completeList.addAll(QPhotoManager.getInstance().getTransferService().getList(mTaskMode,1));
    }

    /**
     * Actions 3, 4 and 5 map to the instant-upload group and all other actions to the plain
     * incomplete group. This has to match splitIncompleteList.
     */
    private int groupIdOf(TransferTask task) {
        switch (task.getAction()) {
            case 3:
            case 4:
            case 5:
                return GroupInstantIncompleteTaskGroupId;
            default:
                return GroupIncompleteTaskGroupId;
        }
    }

    /**
     * Appends to the instant and incomplete lists without clearing them. Callers clear first, and
     * a null list adds nothing.
     */
    protected void splitIncompleteList(ArrayList<TransferTask> list){
        if(list ==null){
            return;
        }
        Iterator<TransferTask> it = list.iterator();
        while(it.hasNext()){
            TransferTask tTask = it.next();
            // actions 3, 4 and 5 belong to the instant upload group
            switch(tTask.getAction()) {
                case 3:
                case 4:
                case 5:
                    instantUploadList.add(tTask);
                    break;
                default:
                    incompleteList.add(tTask);
                    break;
            }
        }
    }

    /**
     * Rebuilds every UI group from the three lists. Empty lists get no header, and the bottom text
     * shows the sum of all three sizes.
     */
    protected void showTask(){
        synchronized(displayListLock) {
            clearAllData();
            if (instantUploadList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_instant_upload_uncompleted_tasks),
                        GroupInstantIncompleteTaskGroupId);
                addChildToUIGroup(GroupInstantIncompleteTaskGroupId, instantUploadList);
            }

            if (incompleteList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_upload_uncompleted_tasks),
                        GroupIncompleteTaskGroupId);
                addChildToUIGroup(GroupIncompleteTaskGroupId, incompleteList);
            }

            if (completeList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_completed_tasks),
                        GroupCompleteTaskGroupId);
                addChildToUIGroup(GroupCompleteTaskGroupId, completeList);
            }
            notifyDataSetChanged();

            // For example, 2 instant, 3 incomplete and 5 complete tasks give a total of 10.
            int totalItem = instantUploadList.size() + incompleteList.size() + completeList.size();
            setBottomText(getString(R.string.str_total_task) + getString(R.string.comma) + totalItem);
        }
    }

    /**
     * Adds one row per task. Each row starts with progress 0, zero byte counts and zero speed, and
     * later progress callbacks fill these in.
     */
    protected void addChildToUIGroup(int groupId, ArrayList<TransferTask> list){
        Iterator<TransferTask> it = list.iterator();
        while(it.hasNext()){
            TransferTask tTask =  it.next();
            String serverName = serverNameLocalCache.get(tTask.getServerID());
            // When there is no cached name, the server controller is asked. A server that is not
            // found leaves the name null, is not cached, and is looked up again on the next
            // rebuild.
            if(serverName ==null){
                QCL_Server server = serverController.getServer(tTask.getServerID());
                if(server!=null){
                    serverName = server.getName();
                    serverNameLocalCache.put(tTask.getServerID(),serverName);
                }
            }
            String createTime = UnixTimeMillisToCalenderString(tTask.getCreateTime());
            addGroupChild(groupId,tTask.getUid() , tTask.getName() ,createTime,
                    serverName,tTask.getRemoteFilePath() , tTask.getStatus(), 0,0l,0l,0.0f, tTask);
        }
    }

    /**
     * Formats epoch milliseconds in the default time zone using the pattern year-month-day
     * hour:minute:second. A new formatter is built on each call.
     */
    private String UnixTimeMillisToCalenderString(long UnitTimeMillis){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date resultTime = new Date(UnitTimeMillis);
        return sdf.format(resultTime);
    }

    @Override
    public void actionExecuted(int action, Object data) {
        // Action codes from the swipe row: 2 stops the task, 1, 3 and 4 start or retry it, 5
        // removes it, and 7 and any other code do nothing.
        if (data instanceof TransferTask) {
            TransferTask transferTask = (TransferTask) data;
            switch (action) {
                case 2: // stop transfer job
                    QPhotoManager.getInstance().getTransferService().stopTask(transferTask);
                    break;

                case 1:
                    HandleTaskStartAndRetry(transferTask);
                    break;

                case 3:
                case 4:
                    HandleTaskStartAndRetry(transferTask);
                    break;

                case 5:
                    QPhotoManager.getInstance().getTransferService().removeTask(transferTask);
                    break;

                case 7:

                    break;

            }

        }
    }

    @Override
    public void actionDelayExecuted(int action, Object data) {

    }

    @Override
    public void onImageLoadingRequest(final ImageView imgv, Object data) {
        if (data instanceof TransferTask && null != mImageLoader) {
            final TransferTask transferTask = (TransferTask) data;
            final boolean isPhoto;
            final DisplayImageOptions option;

            //Bind Photo,Video option
                if (transferTask.getMineType() != null) {
                    if (transferTask.getMineType().startsWith("image/")) {
                        option = QphotoDefaultImageOptions.optionsPhoto;
                        isPhoto = true;
                    } else {
                        option = QphotoDefaultImageOptions.optionsVideo;
                        isPhoto = false;
                    }
                } else {
                    option = QphotoDefaultImageOptions.optionsPhoto;
                    isPhoto = true;
                }

                // Without a file id there is no server thumbnail to fall back to, so the local URI
                // is loaded with no listener.
                if (transferTask.getFileId() == null || transferTask.getFileId().isEmpty()) {
                    String uri = "file://" + transferTask.getLocalFilePath();
                    mImageLoader.displayImage(uri, imgv, option);
                } else {
                    String uri = "file://" + transferTask.getLocalFilePath();

                    mImageLoader.displayImage(uri, imgv, option, new BaseImageLoadListenerImp() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // fall back to the server thumbnail when the local file cannot be shown
                            PhotoDisplayUtil.getInstance().getTaskSubmitSingleThread().useHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The session and thumbnail URL are built on the shared
                                    // single-thread handler. Only the final displayImage is posted
                                    // back to the main looper.
                                    if (transferTask.getFileId() != null && !transferTask.getFileId().isEmpty()) {
                                        QCL_Server server = serverController.getServer(transferTask.getServerID());
                                        // The thumbnail request asks for type "photo" or "video"
                                        // from isPhoto, with the fixed arguments "1" and
                                        // "display".
                                        final String imgPath = PSRequestConfig.formatThumbnailRequestString(QBW_SessionManager.acquireSingletonObject().acquireSession(server, new QBW_CommandResultController()), transferTask.getFileId(), isPhoto ? "photo" : "video",
                                                "1", "display");
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                                mImageLoader.displayImage(imgPath, imgv, option);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }

        }
    }

    @Override
    public String OnAcquireStatusString(String statusString, int action, QBU_BGTaskStatus uiStatusItem, Object data) {
        // can change the status string you want by uiStatusItem.status and uiStatusItem.action

        if (uiStatusItem.status == 6 && uiStatusItem.action == 8) {
            return getActivity().getString(R.string.upload) + getActivity().getString(R.string.qcl_fail);
        } else {
            return statusString;
        }
    }

    @Override
    public int OnAcquireStatusColor(@ColorRes int colorResId, int action, QBU_BGTaskStatus uiStatusItem) {
        // can change the color you want by uiStatusItem.status and uiStatusItem.action
        return colorResId;
    }

    @Override
    protected boolean checkShouldRecreateStatusItem(int status, QBU_BGTaskStatus originalStatusItem, Object data) {
        // status be system status code. not QBU_BGTaskStatus status code
        //  originalStatusItem is ui status item you set before. not the result status item this method want to return!
        if (data instanceof TransferTask) {
            TransferTask transferTask = (TransferTask) data;
            return status != transferTask.getStatus();
        }

        return super.checkShouldRecreateStatusItem(status, originalStatusItem, data);
    }

    @Override
    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int status, Object data) {
        // set the status you want to display

        if (data instanceof TransferTask) {
            TransferTask transferTask = (TransferTask) data;
            return TransferTask.getQBU_BGTaskStatus(transferTask);
        }

        return super.OnAcquireUIStatusItem(status, data);
    }


    /**
     * Retries a task and first asks the user when its status needs consent. Status 10 shows a
     * confirm dialog that forces a mobile transfer before retrying. Status 12 shows a certificate
     * dialog. Any other status is retried at once, and a null task is ignored.
     */
    protected void HandleTaskStartAndRetry(final TransferTask transferTask) {
        if (transferTask != null) {

            // status 10: ask before transferring over mobile data
            if (transferTask.getStatus() == 10) {
                showConfirmDialog(R.string.app_name, R.string.str_dialog_message_use_3G, R.string.confirm
                        , new Runnable() {
                            @Override
                            public void run() {
                                if (transferTask != null)
                                    transferTask.force3GTransfer();
                                QPhotoManager.getInstance().getTransferService().retryTask(transferTask);
                            }
                        });

            } else if (transferTask.getStatus() == 12) {
                // status 12: ask before trusting a certificate that could not be verified
                QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(), getActivity().getResources().getString(R.string.verify_certificate), getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure), false, "", null, getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (transferTask != null)
                            transferTask.forcePassSslCertificate();
                        QPhotoManager.getInstance().getTransferService().retryTask(transferTask);
                    }
                }, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        QPhotoManager.getInstance().getTransferService().retryTask(transferTask);
                    }
                });
            } else {
                QPhotoManager.getInstance().getTransferService().retryTask(transferTask);
            }
        }
    }

    /**
     * Confirming retries all uncompleted tasks of mTaskMode. The work is posted to the background
     * thread by showConfirmDialog.
     */
    protected void showStartAllConfirmDB() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().retryAllUncompletedTask(mTaskMode);
                    }
                });
    }

    /**
     * Like start-all, but passes true to retryAllUncompletedTask. The menu picks this dialog when
     * the wifi_only preference is set.
     */
    protected void showStartAllForce3GConfirm() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_dialog_message_use_3G,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().retryAllUncompletedTask(mTaskMode, true);
                    }
                });
    }

    /**
     * Confirming stops every task of mTaskMode on the background thread.
     */
    protected void showStopAllConfirmDB() {
        showConfirmDialog(R.string.str_stop_all,
                R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().stopAllTask(mTaskMode);
                    }
                });
    }

    /**
     * Confirming removes every task of mTaskMode. Removing only completed tasks is handled by
     * showRemoveCompleteConfirmDB.
     */
    protected void showRemoveAllConfirmDB() {
        showConfirmDialog(R.string.str_remove_all,
                R.string.str_are_you_sure_you_want_to_remove_all_tasks,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().removeAllTask(mTaskMode);
                    }
                });
    }

    protected void showRemoveCompleteConfirmDB() {
        showConfirmDialog(R.string.str_remove_completed,
                R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().removeAllCompleteTask(mTaskMode);
                    }
                });
    }

    /**
     * Shows a title, message, positive button and cancel button. The positive button posts the
     * Runnable to BackgroundHandler, so the transfer service is not called on the UI thread, and
     * Cancel does nothing. BackgroundHandler is non-null only between onResume and onPause.
     */
    protected void showConfirmDialog(@StringRes int dialogTitleRes, @StringRes int dialogMessageRes, @StringRes int postiveTextRes, final Runnable postExecuteRunnable) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(dialogTitleRes);
        dialogBuilder.setMessage(dialogMessageRes);
        dialogBuilder.setPositiveButton(postiveTextRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (postExecuteRunnable != null)
                    BackgroundHandler.post(postExecuteRunnable);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialogBuilder.show();
    }
}
