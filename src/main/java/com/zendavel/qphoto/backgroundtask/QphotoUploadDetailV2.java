/*
 * Presents the transfer service's upload tasks as a grouped list of instant-upload incomplete,
 * incomplete and completed tasks, and turns menu choices and row actions into calls on that
 * service. onResume loads a snapshot of the task lists, redraws it through showTask and registers
 * the fragment as a transfer-state listener; onPause unregisters it. Service callbacks may arrive
 * off the main thread. List replacements are copied under mDataUpdateLock and redrawn on the main
 * thread, while status and progress updates patch single rows. Every service call runs inside a
 * QPhotoManager.acquireTransferService callback, and all four menu actions first pass a
 * confirmation dialog.
 */
package com.zendavel.qphoto.backgroundtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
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
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the upload manager's transfer-state listener, the row-action listener (actionExecuted)
 * and the thumbnail loader (onImageLoadingRequest) for the base swipe-detail list; init registers
 * the last two and onResume registers the first.
 */
public class QphotoUploadDetailV2 extends QBU_BGTaskSwipeDetailFragment implements TransferStateListener,  QBU_TransferActionNotifyListenerV2, QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener {
    private final static String TAG = "QphotoUploadDetailV2";

    /**
     * Stays null when QphotoApplication.getCastManager returns null, and the menu, resume and
     * pause code each check for that before using it.
     */
    private ChromeCastManager mCastManager = null;
    /**
     * Created on the first onResume that has a cast manager and reused afterwards, so onPause
     * removes the same instance that onResume set.
     */
    private MediaCastListenerImpl mMediaCastListenerImpl;
    private int mTaskMode = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both lookups happen at attach time because the menu and resume code read mCastManager,
        // and addChildToUIGroup and the thumbnail fallback read serverController.
        mCastManager = QphotoApplication.getCastManager(getActivity());
        serverController = QPhotoManager.getServerController(context);
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The transfer menu is always inflated; the cast menu and its route button are added only
        // when a cast manager exists and isTASDevice returns true.
        inflater.inflate(R.menu.transfer_status_menu, menu);
        if(mCastManager != null && QCL_BoxServerUtil.isTASDevice()){
            inflater.inflate(R.menu.chrome_cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Each known item only opens a confirmation dialog, and the service call runs later from
        // that dialog's positive button; unknown items go to onOptionsItemSelected of the
        // superclass.
        switch(item.getItemId()) {
            case R.id.stop_all:
                showStopAllConfirmDB();
                return true;
            case R.id.start_all_incomplete:
                // mobile connection while the "wifi_only" preference is on: ask before forcing
                if (getActivity() != null &&
                        QCL_NetworkCheck.networkIsAvailable(getActivity()) &&
                        QCL_NetworkCheck.getConnectiveType() == 3 &&
                        getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false)) {
                    // The forced variant requests changeUncompletedNetworkPolicy(0) before
                    // starting the incomplete tasks.
                    showStartAllForce3GConfirm();
                } else {
                    // Also taken when getActivity is null or no network is available.
                    showStartAllConfirmDB();
                }
                return true;
            case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
                return true;
            case R.id.remove_all:
                showRemoveAllConfirmDB();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTaskStatusChange(int taskGroup, final int taskId, final int status) {
        String message = String.format("onTaskStatusChange taskGroup:%d, taskId:%d", taskGroup, taskId);
        Log(message);
        // submit task to UI thread
        doRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A taskId of -1 is ignored. Other status changes are applied to the row in
                // whichever incomplete group holds it.
                if (taskId != -1) {
                    updateGroupChild(GroupIncompleteTaskGroupId, taskId, status);
                    updateGroupChild(GroupInstantIncompleteTaskGroupId, taskId, status);
                    notifyItemChanged(taskId); // update view
                }
            }
        });
    }

    @Override
    public void onTaskStructChange(int taskGroup, TaskManager.TaskList list) {
        // Replacing all three lists while holding the lock keeps showTask, which takes the same
        // lock, from reading a half-filled set; a list of any other type is ignored and nothing is
        // redrawn.
        synchronized (mDataUpdateLock) {
            if (list instanceof UploadTaskManager.UploadTaskList) {
                UploadTaskManager.UploadTaskList uploadTaskList = (UploadTaskManager.UploadTaskList) list;
                instantUploadList.clear();
                uncompletedList.clear();
                completeList.clear();
                // An empty source list skips its addAll but still leaves the cleared local list
                // empty, so that group's header disappears on the next showTask.
                if (uploadTaskList.instantUploadUncompleted.size() > 0)
                    instantUploadList.addAll(uploadTaskList.instantUploadUncompleted);
                if (uploadTaskList.uncompleted.size() > 0)
                    uncompletedList.addAll(uploadTaskList.uncompleted);
                if (uploadTaskList.complete.size() > 0)
                    completeList.addAll(uploadTaskList.complete);

                Log("local list size check " + uncompletedList.size() + " " + completeList.size());

                // Posting while the lock is held works either way: on the main thread the runnable
                // runs inline and showTask re-enters the same monitor, which Java allows; off it,
                // showTask waits until this block releases the lock.
                doRunnableOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showTask();
                    }
                });
            }
        }
    }

    @Override
    public void onTaskProgressChange(int taskGroup, final int taskId, long transferredFileSize, long totalFileSize, float averageSpeed) {
        // Whole percent computed in float: 512 of 2048 bytes gives 0.25 × 100 = 25. With
        // totalFileSize 0 the division gives NaN for 0 transferred, which casts to 0, or Infinity
        // otherwise, which casts to Integer.MAX_VALUE.
        final int progress = (int) (((float) transferredFileSize / totalFileSize) * 100);
        String message = String.format("onTaskProgressChange taskGroup:%d, taskId:%d", taskGroup, taskId);
        Log(message);
        // submit task to UI thread
        doRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Progress updates always carry status 3 and touch the row in whichever
                // incomplete group holds it.
                updateGroupChild(GroupIncompleteTaskGroupId, taskId, 3, progress, transferredFileSize, totalFileSize, averageSpeed);
                updateGroupChild(GroupInstantIncompleteTaskGroupId, taskId, 3, progress, transferredFileSize, totalFileSize, averageSpeed);
                notifyItemChanged(taskId); // update view
            }
        });
    }

    /**
     * Runs inline when already on the main thread, otherwise posts through the activity. Off the
     * main thread nothing runs once the fragment is detached.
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
     * Set in onAttach. addChildToUIGroup uses it to resolve server names, and the thumbnail
     * fallback uses it to find the server for a session.
     */
    QBW_ServerController serverController = null;
    /**
     * The three group ids are distinct values so each group header is keyed separately. Status and
     * progress updates address both incomplete groups.
     */
    protected int GroupCompleteTaskGroupId = 10000000;
    protected int GroupIncompleteTaskGroupId = 20000000;
    protected int GroupInstantIncompleteTaskGroupId = 30000000;

    /**
     * Guards the three task lists. The writers are onTaskStructChange and the onResume service
     * callback; the reader is showTask.
     */
    protected final Object mDataUpdateLock = new Object();

    /**
     * Local copies of the service's task lists; they change only by being cleared and refilled
     * from a service list.
     */
    private ArrayList<TransferTask> instantUploadList = new ArrayList<>();
    private ArrayList<TransferTask> uncompletedList = new ArrayList<>();
    private ArrayList<TransferTask> completeList = new ArrayList<>();

    /**
     * Maps a task's server ID to that server's name so addChildToUIGroup asks serverController
     * only once per known server.
     */
    HashMap<String, String> serverNameLocalCache = new HashMap<>();

    /**
     * Rebuilds the whole list from the local copies. clearAllData empties the adapter, then each
     * non-empty list gets a header and rows, in the order instant-upload, incomplete, completed. A
     * detached fragment returns before clearing anything.
     */
    protected void showTask() {
        synchronized (mDataUpdateLock){
            if (getActivity() == null){
                return;
            }
            clearAllData();
            if (instantUploadList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_instant_upload_uncompleted_tasks), GroupInstantIncompleteTaskGroupId);
                addChildToUIGroup(GroupInstantIncompleteTaskGroupId, instantUploadList);
            }
            if (uncompletedList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_upload_uncompleted_tasks), GroupIncompleteTaskGroupId);
                addChildToUIGroup(GroupIncompleteTaskGroupId, uncompletedList);
            }
            if (completeList.size() > 0) {
                addGroupParent(getActivity().getString(R.string.str_completed_tasks), GroupCompleteTaskGroupId);
                addChildToUIGroup(GroupCompleteTaskGroupId, completeList);
            }
        }

        // Change notification and the footer happen after the lock is released. Example: 1
        // instant, 2 incomplete and 4 completed tasks give a count of 7, appended after the
        // str_total_task and comma strings.
        notifyDataSetChanged();
        int totalCount = instantUploadList.size() + uncompletedList.size() + completeList.size();
        setBottomText(getString(R.string.str_total_task) + getString(R.string.comma) + totalCount);
    }

    /**
     * Adds one row per task with all progress fields zeroed; live values arrive later through
     * onTaskProgressChange.
     */
    protected void addChildToUIGroup(int groupId, ArrayList<TransferTask> transferTaskList) {
        for (TransferTask transferItem : transferTaskList) {
            String remoteName = serverNameLocalCache.get(transferItem.getServerID());
            // On a cache miss the controller is asked. An unknown server leaves remoteName null
            // and is not cached, so later rebuilds ask again.
            if (remoteName == null) {
                QCL_Server server = serverController.getServer(transferItem.getServerID());
                if (server != null) {
                    remoteName = server.getName();
                    serverNameLocalCache.put(transferItem.getServerID(), remoteName);
                }
            }
            String dateStr = TransferHelper.UnixTimeMillisToCalenderString(transferItem.getCreateTime());
            // The row shows the local path for DOWNLOAD tasks and the remote path for any other
            // action.
            if (transferItem.getAction() == TransferTask.Action.DOWNLOAD) {
                addGroupChild(groupId, transferItem.getUid(),transferItem.getName(), dateStr, remoteName, transferItem.getLocalFilePath(), transferItem.getStatus(), 0, 0, 0, 0f, transferItem);
            } else {
                addGroupChild(groupId, transferItem.getUid(),transferItem.getName(), dateStr, remoteName, transferItem.getRemoteFilePath(), transferItem.getStatus(), 0, 0, 0, 0f, transferItem);
            }
        }

    }
    
    @Override
    protected boolean init(ViewGroup parentView) {
        // If the base init fails, nothing is registered and false is passed on.
        if (!super.init(parentView)) {
            return false;
        }
        setUseStableID(true);
        // Routes row actions to actionExecuted and thumbnail requests to onImageLoadingRequest in
        // this class.
        setTransferActionNotifyListener(this);
        setImageLoadingListener(this);
        setTransferStatusResponseInterface(this);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCastManager != null) {
            if (mMediaCastListenerImpl == null) {
                String connectingString = getResources().getString(R.string.connecting);
                mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(getActivity(), connectingString, null);
            }
            // Set again on every resume because onPause removes it.
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }
        // The snapshot is loaded under the lock before the fragment is added as a listener; later
        // changes arrive through onTaskStructChange, onTaskStatusChange and onTaskProgressChange.
        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 transferService) {
                synchronized (mDataUpdateLock) {
                    UploadTaskManager.UploadTaskList uploadTaskList = transferService.doWith(TransferServiceV2.Upload).getTaskList();
                    instantUploadList.clear();
                    instantUploadList.addAll(uploadTaskList.instantUploadUncompleted);
                    uncompletedList.clear();
                    uncompletedList.addAll(uploadTaskList.uncompleted);
                    completeList.clear();
                    completeList.addAll(uploadTaskList.complete);

                    // A detached fragment skips the redraw but is still registered as a listener
                    // below.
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

                transferService.doWith(TransferServiceV2.Upload).addTransStateListener(QphotoUploadDetailV2.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCastManager != null)
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        // The listener is removed only when this new service callback runs, not at once.
        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 transferService) {
                transferService.doWith(TransferServiceV2.Upload).removeTransferStateListener(QphotoUploadDetailV2.this);
            }
        });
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
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int status_value, Object object) {
        // For a task row, the incoming status is written into the task itself before the status
        // item is built from it, so the task and its row agree. Other objects fall back to the
        // base class.
        if (object instanceof TransferTask) {
            ((TransferTask) object).setStatus(status_value);
            return TransferTask.getQBU_BGTaskStatus((TransferTask) object);
        }
        return super.OnAcquireUIStatusItem(status_value, object);
    }

    // the status item is rebuilt when the task's status no longer matches it
    @Override
    protected boolean checkShouldRecreateStatusItem(int status_value, QBU_BGTaskStatus statusItem, Object object) {
        if (object instanceof TransferTask) {
            return (statusItem.status != ((TransferTask) object).getStatus());
        }
        return super.checkShouldRecreateStatusItem(status_value, statusItem, object);
    }

    @Override
    public void actionExecuted(int actionId, final Object object) {
        // Objects that are not TransferTask instances are ignored, as are action IDs not listed
        // below.
        if (object instanceof TransferTask) {
            final TransferTask task = (TransferTask) object;
            switch (actionId) {
                // Action 4 shares action 3's path. A task with status 27 is started only from the
                // permission callback and the method returns; any other status starts or retries
                // at once.
                case 4: //fall through
                case 3:
                    // status 27 needs the storage/media permission before starting
                    if (task.getStatus() == 27) {
                        // On Tiramisu or later, permission codes 240 and 250 are requested,
                        // otherwise code 200. Either way the retry happens only in
                        // onPermissionsGranted, and a denial shows a toast.
                        if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                            checkPermission(new QBU_DynamicPermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    HandleTaskStartAndRetry(task);
                                }

                                @Override
                                public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                                }
                            }, 240, 250);
                            return;
                        } else {
                            checkPermission(new QBU_DynamicPermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    HandleTaskStartAndRetry(task);
                                }

                                @Override
                                public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                                }
                            }, 200);
                            return;
                        }
                    }

                    HandleTaskStartAndRetry(task);
                    break;
                // Action 1 starts or retries without any permission check.
                case 1:
                    HandleTaskStartAndRetry(task);
                    break;
                // Plays the item only for status 1 and only when the host activity is a
                // QphotoBackgroundTaskActivityV2; otherwise nothing happens.
                case 7:
                    if (task.getStatus() == 1) {
                        if (getActivity() instanceof QphotoBackgroundTaskActivityV2) {
                            ((QphotoBackgroundTaskActivityV2) getActivity()).playItem(task);
                        }
                    }
                    break;
                // Stop and remove act on this single task by uid, with no confirmation dialog.
                case 2:
                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                        @Override
                        public void OnServiceAvailable(TransferServiceV2 transferService) {
                            transferService.doAsyncWith(TransferServiceV2.Upload).stopTask(task.getUid());
                        }
                    });
                    break;
                case 5:
                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                        @Override
                        public void OnServiceAvailable(TransferServiceV2 transferService) {
                            transferService.doAsyncWith(TransferServiceV2.Upload).removeTask(task.getUid());
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void actionDelayExecuted(int actionId, Object object) {
    }

    @Override
    public void onImageLoadingRequest(final ImageView imageView, Object object) {
        // Chooses the thumbnail source in three steps: the type from the MIME string, a local
        // thumbnail when the task has no file id, otherwise the local file with a server thumbnail
        // as fallback.
        if (object instanceof TransferTask) {
            TransferTask __data = (TransferTask) object;
            final boolean isPhoto;
            final QphotoDefaultImageOptions.Type type;
            // A null MIME type counts as a photo, and anything starting with image/ is a photo.
            // Everything else is a video, so video/mp4 gives VIDEO and a "video" thumbnail
            // request.
            if (__data.getMineType() != null) {
                if (__data.getMineType().startsWith("image/")) {
                    type = QphotoDefaultImageOptions.Type.PHOTO;
                    isPhoto = true;
                } else {
                    type = QphotoDefaultImageOptions.Type.VIDEO;
                    isPhoto = false;
                }
            } else {
                isPhoto = true;
                type = QphotoDefaultImageOptions.Type.PHOTO;
            }

            final TransferTask data = __data;
            // Without a file id no server thumbnail can be requested, so only local sources are
            // tried: the file itself if it exists, else a cache path built from the task name.
            if (data.getFileId() == null || data.getFileId().isEmpty()) {
                if (new File(__data.getLocalFilePath()).exists()){
                    PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(__data.getLocalFilePath(), "", imageView);
                } else{
                    PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(ExtraThumbnailHelper.getCacheFilePath(imageView.getContext(), __data.getName()), "", imageView);
                }

                return;
            }

            final String filepath = "file://" + data.getLocalFilePath();
            // try the local file first, fall back to the server thumbnail on failure
            PhotoDisplayUtil.getInstance().displayImage(null, filepath, filepath, type, imageView, null, R.drawable.ic_photo_list,
                    new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The session lookup runs on the display helper's single worker thread
                            // rather than the main thread; only the final display is posted back
                            // to the main looper.
                            PhotoDisplayUtil.getInstance().getTaskSubmitSingleThread().useHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The file id is checked again on the worker thread before the
                                    // request is built.
                                    if (data.getFileId() == null || data.getFileId().isEmpty())
                                        return;

                                    QCL_Server server = serverController.getServer(data.getServerID());
                                    QBW_CommandResultController commandResultController = new QBW_CommandResultController();
                                    QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, commandResultController);

                                    // Builds the thumbnail request from the session and file id,
                                    // with the media kind set to photo or video by isPhoto.
                                    final String imgPath = PSRequestConfig.formatThumbnailRequestString(
                                            session, data.getFileId(), isPhoto ? "photo" : "video", "1", "display");
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            PhotoDisplayUtil.getInstance().displayImage(session, imgPath, filepath, type, imageView, null, R.drawable.ic_photo_list, null);
                                        }
                                    });
                                }
                            });
                            // Returning false lets Glide still pass the failure to the target
                            // while the server fallback is pending.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the bitmap on the target as usual.
                            return false;
                        }
                    });
        }
    }

    /**
     * Restarts one task according to its status. Status 10 asks for confirmation, then sets
     * network policy 0 and retries; status 12 offers a two-button dialog; any other status retries
     * at once. A null task does nothing.
     */
    protected void HandleTaskStartAndRetry(final TransferTask task) {
        if (task != null) {
            if (task.getStatus() == 10) {
                showConfirmDialog(R.string.app_name, R.string.str_dialog_message_use_3G, R.string.confirm,
                        new Runnable() {
                            @Override
                            public void run() {
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferService) {
                                        // The policy change is requested before the retry.
                                        transferService.doAsyncWith(TransferServiceV2.Upload).changeNetworkPolicy(0, task.getUid());
                                        transferService.doAsyncWith(TransferServiceV2.Upload).retryTask(task.getUid());
                                    }
                                });
                            }
                        });
            } else if (task.getStatus() == 12){
                // Both buttons retry the task, but only the confirm button first calls
                // forcePassSslCertificate on it.
                QBU_DialogManagerV2.showMessageDialog2WithVersionCheck(getActivity(), getActivity().getResources().getString(R.string.verify_certificate),
                        getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure), false, "", null,
                        getActivity().getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (task != null) {
                                    task.forcePassSslCertificate();
                                }
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferService) {
                                        transferService.doAsyncWith(TransferServiceV2.Upload).retryTask(task.getUid());
                                    }
                                });
                            }
                        }, getActivity().getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferService) {
                                        transferService.doAsyncWith(TransferServiceV2.Upload).retryTask(task.getUid());
                                    }
                                });
                            }
                        });
            }
            else {
                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                    @Override
                    public void OnServiceAvailable(TransferServiceV2 transferService) {
                        transferService.doAsyncWith(TransferServiceV2.Upload).retryTask(task.getUid());
                    }
                });
            }
        }
    }

    /**
     * Starts all incomplete uploads without touching their network policy.
     */
    protected void showStartAllConfirmDB() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks,
                R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferService) {
                                transferService.doAsyncWith(TransferServiceV2.Upload).startAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Makes the same pair of calls, policy 0 then start, that HandleTaskStartAndRetry makes for a
     * single status-10 task, but for all incomplete uploads.
     */
    protected void showStartAllForce3GConfirm() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_dialog_message_use_3G,
                R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferService) {
                                transferService.doAsyncWith(TransferServiceV2.Upload).changeUncompletedNetworkPolicy(0);
                                transferService.doAsyncWith(TransferServiceV2.Upload).startAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Stops all incomplete uploads after one confirmation.
     */
    protected void showStopAllConfirmDB() {
        showConfirmDialog(R.string.str_stop_all,
                R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks,
                R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferService) {
                                transferService.doAsyncWith(TransferServiceV2.Upload).stopAllUncompletedTask();
                            }
                        });
                    }
                });
    }

    /**
     * Removes every upload task after one confirmation.
     */
    protected void showRemoveAllConfirmDB() {
        showConfirmDialog(R.string.str_remove_all,
                R.string.str_are_you_sure_you_want_to_remove_all_tasks,
                R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferService) {
                                transferService.doAsyncWith(TransferServiceV2.Upload).removeAll();
                            }
                        });
                    }
                });
    }

    /**
     * Removes only the completed upload tasks after one confirmation.
     */
    protected void showRemoveCompleteConfirmDB() {
        showConfirmDialog(R.string.str_remove_completed,
                R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks,
                R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 transferService) {
                                transferService.doAsyncWith(TransferServiceV2.Upload).removeAllComplete();
                            }
                        });
                    }
                });
    }

    /**
     * Used by every confirmation in this class. The runnable runs only on the positive button, and
     * Cancel just closes the dialog. It needs an attached activity for the builder and a non-null
     * runnable, because the click calls run() directly.
     */
    protected void showConfirmDialog(
            int titleId,
            int messageId,
            int okId,
            final Runnable postExecuteRunnable) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(okId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postExecuteRunnable.run();
            }
        });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Every message goes to info level under TAG.
     */
    private void Log(String message) {
        Log.i(TAG, message);
    }

    @Override
    public int OnAcquireStatusColor(int defaultColor, int status_id, QBU_BGTaskStatus statusItem) {
        // Leaves the base color unchanged for every status.
        return defaultColor;
    }

    @Override
    public String OnAcquireStatusString(String defaultString, int status_id, QBU_BGTaskStatus statusItem, Object object) {
        // Leaves the base text unchanged for every status.
        return defaultString;
    }
}
