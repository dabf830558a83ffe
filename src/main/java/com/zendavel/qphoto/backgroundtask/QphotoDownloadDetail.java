/*
 * Shows the download queue of the transfer service as two expandable groups, incomplete and
 * completed, and turns menu and row actions into asynchronous commands on the service's download
 * handler. On resume it acquires the service, copies the current task lists into two local lists
 * under mDataUpdateLock, rebuilds the rows with showTask and registers itself as a transfer state
 * listener; on pause it removes that listener. Service callbacks can arrive off the main thread,
 * so structure changes refill the local lists under the same lock and every row update goes
 * through doRunnableOnMainThread. Menu and row commands show a confirmation dialog where needed,
 * then acquire the service again for each command. Row thumbnails come from the local file or its
 * cached thumbnail when the file exists, otherwise from a server thumbnail URL built on a
 * background thread.
 */
package com.zendavel.qphoto.backgroundtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TransferStateListener;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BGTaskSwipeDetailFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BaseBGTask_SwipeDetailFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * init registers the fragment as its own action notifier, image loader and status-response
 * interface, and the transfer service reaches it through TransferStateListener once onResume has
 * registered it.
 */
public class QphotoDownloadDetail extends QBU_BGTaskSwipeDetailFragment implements TransferStateListener, QBU_TransferActionNotifyListenerV2, QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener {

    private static final String TAG = QphotoDownloadDetail.class.getSimpleName();
    /**
     * Set in onAttach and may be null, so onResume, onPause and doCreateOptionsMenu each check it
     * before use.
     */
    private ChromeCastManager mCastManager = null;
    /**
     * Created on the first onResume that has a cast manager and reused afterwards, so onPause
     * removes the same instance that onResume set.
     */
    private MediaCastListenerImpl mMediaCastListenerImpl;
    /**
     * Thumbnails load only while this equals 1, and nothing in this class changes it.
     */
    private int mTaskMode = 1;

    /**
     * Resolves server IDs to QCL_Server records, both for the server name shown in each row and
     * for building thumbnail URLs. It is assigned in onAttach, so those paths rely on the fragment
     * having been attached.
     */
    QBW_ServerController serverController = null;
    /**
     * Keys for the two row groups. They only need to differ from each other. Status and progress
     * callbacks always update rows in the incomplete group.
     */
    protected int GroupCompleteTaskGroupId = 10000000;
    protected int GroupIncompleteTaskGroupId = 20000000;
    /**
     * Guards uncompletedList and completeList, which service callbacks write and showTask reads.
     */
    protected final Object mDataUpdateLock = new Object();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCastManager = QphotoApplication.getCastManager(getActivity());
        serverController = QPhotoManager.getServerController(context);
    }

    @Override
    protected boolean init(ViewGroup containerView) {
        // If the base class init fails, this returns false before any listener is registered.
        if (!super.init(containerView))
            return false;
        // Rows are added with the task UID as their ID (see addChildToUIGroup), and the status and
        // progress callbacks find rows by that same ID through updateGroupChild and
        // notifyItemChanged.
        setUseStableID(true);
        setTransferActionNotifyListener(this);
        setImageLoadingListener(this);
        setTransferStatusResponseInterface(this);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.downloadList);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast listener is only created and set when the application supplied a cast manager.
        if (mCastManager != null) {
            if (mMediaCastListenerImpl == null) {
                String strConnecting = getResources().getString(R.string.connecting);
                mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(getActivity(), strConnecting, null);
            }
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }
        // The callback may run off the main thread, so the lists are refilled under the lock and
        // showTask is posted to the UI thread. If the fragment is already detached, the rows are
        // not rebuilt, but the lists stay filled.
        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                synchronized (mDataUpdateLock) {
                    TaskManager.TaskList tmpTaskList = transferServiceV2.doWith(TransferServiceV2.Download).getTaskList();
                    uncompletedList.clear();
                    uncompletedList.addAll(tmpTaskList.uncompleted);
                    completeList.clear();
                    completeList.addAll(tmpTaskList.complete);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTask();
                            }
                        });
                    }
                }
                // Listener registration is paired with the removal in onPause, so each resume adds
                // this fragment once and each pause removes it.
                transferServiceV2.doWith(TransferServiceV2.Download).addTransStateListener(QphotoDownloadDetail.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCastManager != null) {
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        }
        // The listener is removed inside the acquireTransferService callback, so the removal
        // happens whenever that callback runs.
        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                transferServiceV2.doWith(TransferServiceV2.Download).removeTransferStateListener(QphotoDownloadDetail.this);
            }
        });
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.transfer_status_menu, menu);
        // The cast route button is added only when a cast manager exists and
        // QCL_BoxServerUtil.isTASDevice() returns true.
        if(mCastManager != null && QCL_BoxServerUtil.isTASDevice()) {
            inflater.inflate(R.menu.chrome_cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.start_all_incomplete:
                // When the network is available and getConnectiveType() returns 3, the wifi_only
                // preference (default false) picks the dialog. If it is true,
                // showStartAllForce3GConfirm is used, and it also resets the network policy of
                // uncompleted tasks. In every other case the plain start-all confirmation is
                // shown.
                if(getActivity() != null && QCL_NetworkCheck.networkIsAvailable(getActivity()) && QCL_NetworkCheck.getConnectiveType() == 3){
                    SharedPreferences setting = getActivity().getSharedPreferences(
                            "qphoto_preferences", Context.MODE_PRIVATE);
                    boolean isWifiOnly = setting.getBoolean("wifi_only", false);
                    if(isWifiOnly){
                        showStartAllForce3GConfirm();
                    }else{
                        showStartAllConfirmDB();
                    }
                }else{
                    showStartAllConfirmDB();
                }
                break;
            case R.id.stop_all:
                showStopAllConfirmDB();
                break;
            case R.id.remove_all:
                showRemoveAllConfirmDB();
                break;
            case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
                break;
            default:
                // Unknown items are passed to super.onOptionsItemSelected, and its result is
                // returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * This status hook and OnAcquireStatusString hand back the color and text they receive,
     * unchanged.
     */
    @Override
    public int OnAcquireStatusColor(int color, int status, QBU_BGTaskStatus tmpTask) {
        return color;
    }

    @Override
    public String OnAcquireStatusString(String statusText, int status, QBU_BGTaskStatus tmpTask, Object originalData) {
        return statusText;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean checkShouldRecreateStatusItem(int groupPos, QBU_BGTaskStatus uiTaskStatus, Object originalItem) {
        // For TransferTask rows, a new status item is needed only when the shown status differs
        // from the task's current one. For example, shown 3 and task now 1 gives true. Other data
        // falls back to the base class.
        boolean result = false;
        if (originalItem instanceof TransferTask) {
            TransferTask originalTaskItem = (TransferTask) originalItem;
            if (uiTaskStatus.status != originalTaskItem.getStatus()) {
                result = true;
            }
        } else {
            result = super.checkShouldRecreateStatusItem(groupPos, uiTaskStatus, originalItem);
        }
        return result;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int status, Object originalData) {
        // The given status is written into the TransferTask itself before it is converted. The
        // same object is held in the local lists, so they carry the UI status afterwards.
        QBU_BGTaskStatus tmpTask = null;
        if (originalData instanceof TransferTask) {
            TransferTask task = (TransferTask) originalData;
            task.setStatus(status);
            tmpTask = TransferTask.getQBU_BGTaskStatus(task);
        } else {
            tmpTask = super.OnAcquireUIStatusItem(status, originalData);
        }
        return tmpTask;
    }

    /**
     * Data that is not a TransferTask, and action IDs other than 1, 2, 3, 4, 5 and 7, are ignored.
     */
    @Override
    public void actionExecuted(int actionId, final Object originalData) {
        if (originalData instanceof TransferTask) {
            final TransferTask task = (TransferTask) originalData;
            switch (actionId) {
                // Actions 3 and 4 request permissions with request code 200 when the task status
                // is 27. If granted, the task goes to HandleTaskStartAndRetry; if denied, a toast
                // is shown and nothing else happens. Any other status goes straight to
                // HandleTaskStartAndRetry.
                case 3:
                case 4:
                    if (task.getStatus() == 27) {
                        checkPermission(new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                HandleTaskStartAndRetry(task);
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> permission) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                            }
                        }, 200);
                    } else {
                        HandleTaskStartAndRetry(task);
                    }
                    break;
                // Action 1 skips the permission check, even for status 27.
                case 1:
                    HandleTaskStartAndRetry(task);
                    break;
                // Removes only this task, by UID, through the asynchronous handler.
                case 5:
                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                        @Override
                        public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                            transferServiceV2.doAsyncWith(TransferServiceV2.Download).removeTask(task.getUid());
                        }
                    });
                    break;
                // Stops only this task, by UID.
                case 2:
                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                        @Override
                        public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                            transferServiceV2.doAsyncWith(TransferServiceV2.Download).stopTask(task.getUid());
                        }
                    });
                    break;
                // Plays the item only when the task status is 1 and the host activity is a
                // QphotoBackgroundTaskActivityV2. Otherwise the action does nothing.
                case 7:
                    if(task.getStatus() == 1){
                        if(getActivity() instanceof QphotoBackgroundTaskActivityV2){
                            ((QphotoBackgroundTaskActivityV2) getActivity()).playItem(task);
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public void actionDelayExecuted(int actionId, Object originalData) {

    }

    /**
     * Chooses how to restart a task from its status: 10, 12 and 27 each have their own path, and
     * every other status is a plain retry by UID. A null task does nothing.
     */
    protected void HandleTaskStartAndRetry(TransferTask task) {
        if (task != null) {
            // Status 10 asks for confirmation with the use_3G message. On confirm, the task's
            // network policy is set to 0 and then the task is retried, both queued through
            // doAsyncWith in that order.
            if (task.getStatus() == 10) {
                showConfirmDialog(R.string.app_name,
                        R.string.str_dialog_message_use_3G,
                        R.string.confirm,
                        new Runnable() {
                            @Override
                            public void run() {
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).changeNetworkPolicy(0, task.getUid());
                                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).retryTask(task.getUid());
                                    }
                                });
                            }
                        });

            } else if (task.getStatus() == 12) {
                // Status 12 shows the certificate dialog. Confirm forces the certificate check to
                // pass on this task before retrying it, and cancel retries without that flag.
                QBU_DialogManagerV2.showMessageDialog2WithVersionCheck(getActivity(),
                        getActivity().getResources().getString(R.string.verify_certificate),
                        getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure),
                        false, "", null,
                        getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //force pass the certificate
                                if (task != null) {
                                    // The flag is set on this TransferTask instance before the
                                    // retry is queued by UID.
                                    task.forcePassSslCertificate();
                                }
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).retryTask(task.getUid());
                                    }
                                });
                            }
                        },
                        getActivity().getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            // The cancel button also queues a retry, without forcing the
                            // certificate.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).retryTask(task.getUid());
                                    }
                                });

                            }
                        });
            } else if (task.getStatus() == 27) {
                // Status 27 retries all uncompleted tasks, not only the one acted on.
                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                    @Override
                    public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).retryAllUncompletedTask();
                    }
                });
            } else {
                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                    @Override
                    public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                        transferServiceV2.doAsyncWith(TransferServiceV2.Download).retryTask(task.getUid());
                    }
                });
            }
        }
    }

    /**
     * Confirming here starts every uncompleted task with its current network policy unchanged.
     */
    protected void showStartAllConfirmDB() {
        showConfirmDialog(R.string.str_start_all_incomplete, R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks, R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).startAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Confirming here sets network policy 0 on every uncompleted task and then starts them all,
     * queued in that order.
     */
    protected void showStartAllForce3GConfirm() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_dialog_message_use_3G,
                R.string.str_ok, new Runnable() {
                    @Override
                    public void run() {

                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).changeUncompletedNetworkPolicy(0);
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).startAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Confirming here stops every uncompleted task, and completed tasks stay in the list.
     */
    protected void showStopAllConfirmDB() {
        showConfirmDialog(R.string.str_stop_all, R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks, R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).stopAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Confirming here removes every task, completed or not. The resulting structure change is
     * expected to reach onTaskStructChange and rebuild the rows.
     */
    protected void showRemoveAllConfirmDB() {
        showConfirmDialog(R.string.str_remove_all, R.string.str_are_you_sure_you_want_to_remove_all_tasks, R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).removeAll();
                            }
                        });
                    }
                });
    }

    /**
     * Confirming here removes only completed tasks.
     */
    protected void showRemoveCompleteConfirmDB() {
        showConfirmDialog(R.string.str_remove_completed, R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks, R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferServiceV2) {
                                transferServiceV2.doAsyncWith(TransferServiceV2.Download).removeAllComplete();
                            }
                        });
                    }
                });
    }

    /**
     * Needs an attached activity to build the dialog. The positive button runs postExecuteRunnable
     * from the dialog's click handler, while cancel just dismisses it and does nothing else.
     */
    protected void showConfirmDialog(int titleResId, int messageResId, int positiveResId, final Runnable postExecuteRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postExecuteRunnable.run();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Only TransferTask data is handled, and only while mTaskMode is 1. Local files are shown
     * directly, and missing ones fall back to a server thumbnail.
     */
    @Override
    public void onImageLoadingRequest(final ImageView imageView, final Object originalData) {
        if (originalData instanceof TransferTask) {
            TransferTask data = (TransferTask) originalData;
            QphotoDefaultImageOptions.Type type;
            boolean isPhoto = true;
            // A null type or one starting with "image/" is treated as a photo. Anything else, such
            // as "video/mp4", becomes VIDEO and sets isPhoto to false, which later picks "video"
            // in the thumbnail request.
            if (data.getMineType() != null) {
                if (!data.getMineType().startsWith("image/")) {
                    type = QphotoDefaultImageOptions.Type.VIDEO;
                    isPhoto = false;
                } else {
                    type = QphotoDefaultImageOptions.Type.PHOTO;
                }
            } else {
                type = QphotoDefaultImageOptions.Type.PHOTO;
            }

            if (mTaskMode == 1) {
                String tmpLocalUri = data.getLocalFilePath();
                final File fileSrc = new File(tmpLocalUri);
                if (fileSrc.exists()) {

                    // The cache ID combines the file name and its last-modified time, so editing
                    // the file yields a new ID and a new cache entry.
                    String id = ExtraThumbnailHelper.getLocalCacheName(fileSrc.getName(), fileSrc.lastModified());
                    File cacheFile = ExtraThumbnailHelper.getThumbnailFile(getActivity(), id);
                    // If a cached thumbnail file exists it is displayed; otherwise the original
                    // file is displayed under the same ID.
                    if (cacheFile != null) {
                        tmpLocalUri = cacheFile.getAbsolutePath();
                        PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(tmpLocalUri, id, imageView);
                    } else {
                        PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(data.getLocalFilePath(), id, imageView);
                    }
                } else {
                    // Copied into final locals so the background Runnable can capture them.
                    final boolean finalIsPhoto = isPhoto;
                    final QphotoDefaultImageOptions.Type finalType = type;
                    // Not available locally: build the server thumbnail URL off the main thread
                    PhotoDisplayUtil.getInstance().getTaskSubmitSingleThread().useHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // fullUrl stays empty when the server is unknown or the connection
                            // type is 1, and in that case nothing is displayed.
                            String fullUrl = "";
                            QCL_Server server = serverController.getServer(data.getServerID());
                            int connType = QCL_NetworkCheck.getConnectiveType(getActivity());
                            QCL_Session session = null;
                            if (server != null && connType != 1) {
                                QBW_CommandResultController cmdController = new QBW_CommandResultController();
                                // The session is acquired on this background thread rather than on
                                // the main one, and the same session is passed to displayImage
                                // later.
                                session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, cmdController);
                                // Requests the thumbnail for the task's file ID on the server,
                                // with kind "photo" or "video" taken from the MIME check.
                                fullUrl = PSRequestConfig.formatThumbnailRequestString(session, data.getFileId(), finalIsPhoto?"photo":"video", "1", "display");
                            }
                            if (!fullUrl.isEmpty()) {
                                final String finalServerImgUrl = fullUrl;
                                final QCL_Session finalSession = session;
                                // Display is posted back to the main looper because it touches the
                                // ImageView. The URL is passed twice, as both the image address
                                // and its key.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhotoDisplayUtil.getInstance().displayImage(finalSession, finalServerImgUrl, finalServerImgUrl, finalType, imageView, null, 0, null);
                                    }
                                });

                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * A taskId of -1 is ignored. Otherwise the row with this UID is looked up in the incomplete
     * group only, given the new status, and redrawn.
     */
    @Override
    public void onTaskStatusChange(final int taskGroupId, final int taskId, final int status) {
        String message = String.format("onTaskStatusChange taskGroup:%d, taskId:%d", taskGroupId, taskId);
        Log.i(TAG, message);
        doRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (taskId != -1) {
                    updateGroupChild(GroupIncompleteTaskGroupId, taskId, status);
                    notifyItemChanged(taskId);
                }
            }
        });
    }

    /**
     * Snapshots of the service's task lists. They are written in the onResume callback and in
     * onTaskStructChange, and read in showTask, always under mDataUpdateLock.
     */
    private ArrayList<TransferTask> uncompletedList = new ArrayList<>();
    private ArrayList<TransferTask> completeList = new ArrayList<>();

    @Override
    public void onTaskStructChange(final int taskGroupId, final TaskManager.TaskList tmpTaskList) {
        // Both lists are cleared and refilled in one locked block, so showTask never sees a
        // half-updated pair.
        synchronized (mDataUpdateLock) {
            uncompletedList.clear();
            completeList.clear();

            if (tmpTaskList.uncompleted.size() > 0) {
                uncompletedList.addAll(tmpTaskList.uncompleted);
            }
            if (tmpTaskList.complete.size() > 0) {
                completeList.addAll(tmpTaskList.complete);
            }
            Log.i(TAG, "local list size check " + uncompletedList.size() + " " + completeList.size());
            // If this callback is already on the main thread, showTask runs inline while the lock
            // is held. Java monitors are reentrant, so its own synchronized block succeeds.
            doRunnableOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showTask();
                }
            });
        }
    }

    @Override
    public void onTaskProgressChange(final int taskGroupId, final int taskId, final long transferredFileSize, final long totalFileSize, final float averageSpeed) {
        // Percent as a truncated int. For example, 512 of 2048 bytes gives 25.0, so 25; 99.9
        // becomes 99.
        float progress = ((float) transferredFileSize / totalFileSize) * 100.0f;
        final int finalProgress = (int) progress;
        String message = String.format("onTaskProgressChange taskGroup:%d, taskId:%d", taskGroupId, taskId);
        Log.i(TAG, message);
        doRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Each progress update also sets the row's status to 3, along with the byte counts
                // and speed.
                updateGroupChild(GroupIncompleteTaskGroupId, taskId, 3, finalProgress, transferredFileSize, totalFileSize, averageSpeed);
                notifyItemChanged(taskId);
            }
        });
    }

    /**
     * Runs inline when already on the main looper and posts otherwise. Off the main looper nothing
     * runs once the fragment is detached.
     */
    private void doRunnableOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Rebuilds every row from the local lists. A group header is added only for a non-empty list,
     * so with no tasks only the bottom total text remains. It returns early if the fragment is
     * detached.
     */
    protected void showTask() {
        synchronized (mDataUpdateLock) {
            if (getActivity() == null) {
                return;
            }
            // Existing rows are dropped first, so repeated calls never duplicate groups.
            clearAllData();
            if (uncompletedList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_incomplete_tasks), GroupIncompleteTaskGroupId);
                addChildToUIGroup(GroupIncompleteTaskGroupId, uncompletedList);
            }
            if (completeList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_completed_tasks), GroupCompleteTaskGroupId);
                addChildToUIGroup(GroupCompleteTaskGroupId, completeList);
            }
        }
        notifyDataSetChanged();
        // With 2 uncompleted and 3 completed tasks, the bottom text is str_total_task, then the
        // comma string, then "5".
        int total = uncompletedList.size() + completeList.size();
        setBottomText(getString(R.string.str_total_task) + getString(R.string.comma) + total);
    }

    /**
     * Server names keyed by server ID. They are kept for the life of the fragment and survive
     * every rebuild in showTask.
     */
    HashMap<String, String> serverNameLocalCache = new HashMap<String, String>();

    /**
     * Adds one row per task, with zeroed progress fields. If a server ID has no matching server,
     * the name stays null and the lookup is tried again for the next task with that ID.
     */
    protected void addChildToUIGroup(int groupId, ArrayList<TransferTask> currentList) {
        String dateStr = "";
        for (TransferTask t : currentList) {
            String serverName = serverNameLocalCache.get(t.getServerID());
            if (serverName == null) {
                QCL_Server server = serverController.getServer(t.getServerID());
                if (server != null) {
                    serverName = server.getName();
                    serverNameLocalCache.put(t.getServerID(), serverName);
                }
            }

            // The creation time in Unix milliseconds is turned into a calendar string for the row.
            dateStr = TransferHelper.UnixTimeMillisToCalenderString(t.getCreateTime());
            // Download tasks show their local file path, and any other action shows the remote
            // path.
            if(t.getAction() == TransferTask.Action.DOWNLOAD){
                addGroupChild(groupId, t.getUid(), t.getName(), dateStr, serverName, t.getLocalFilePath(), t.getStatus(), 0, 0, 0, 0,  t);
            }else{
                addGroupChild(groupId, t.getUid(), t.getName(), dateStr, serverName, t.getRemoteFilePath(), t.getStatus(), 0, 0, 0, 0,  t);
            }

        }
    }

    private void Log(String txt) {
        Log.i(TAG, txt);
    }

}
