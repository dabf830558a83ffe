/*
 * Shows the upload or download transfer tasks, chosen by the mode argument, as two swipeable
 * groups (incomplete and completed) on top of the base swipe-detail fragment. On resume it copies
 * both lists from the transfer service, builds the groups and registers itself for list-change and
 * progress callbacks. Those callbacks either reload both lists under a shared lock or refresh a
 * single row, always handing the view work to the UI thread. Menu commands and per-row actions go
 * through confirm dialogs whose chosen work is posted to a background handler thread that exists
 * only between onResume and onPause. Thumbnails come from the local file in mode 0; in mode 1 a
 * server thumbnail URL is built on a shared single-thread handler and then shown on the main
 * thread.
 */
package com.zendavel.qphoto.backgroundtask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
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
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as every listener the base fragment and the transfer executor expose, so it keeps the task
 * lists and the displayed groups in step from one place.
 */
@Deprecated
public class QphotoBackgroundTaskDetailV2 extends QBU_BGTaskSwipeDetailFragment implements ITransferTaskExecutor.TransferTaskChangeListener, QBU_TransferActionNotifyListenerV2, QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener, ITransferTaskExecutor.TransferProgressListener {
    /**
     * Bundle key under which newInstance stores the task mode and onAttach reads it back.
     */
    public static final String BACKGROUND_TASK_TYPE_STRING = "back_groupd_task_type";
    /**
     * Stays -1 until onAttach reads the argument. Mode 0 gives the upload title and local
     * thumbnails, mode 1 the download title and server thumbnails, and any other value gives an
     * empty title and bottom text.
     */
    int mTaskMode = -1;
    private ChromeCastManager mCastManager = null;
    private MediaCastListenerImpl mMediaCastListenerImpl;
    private ImageLoader mImageLoader;

    /**
     * The only way shown to pass the task mode; a fragment made with the bare constructor keeps
     * mode -1.
     */
    public static QphotoBackgroundTaskDetailV2 newInstance(int param1) {
        QphotoBackgroundTaskDetailV2 fragment = new QphotoBackgroundTaskDetailV2();
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_TASK_TYPE_STRING, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no arguments the mode stays -1.
        if (getArguments() != null) {
            mTaskMode = getArguments().getInt(BACKGROUND_TASK_TYPE_STRING, -1);
        }
        mCastManager = QphotoApplication.getCastManager(getActivity());
        mImageLoader = Utils.getImageLoaderInstance(getActivity());
        UIUpdateHandler = new Handler(context.getMainLooper());
        // Server records read here supply the server name for each row and the server used to
        // build download thumbnail URLs.
        serverController = new QBW_ServerController(context, "qhoto_db", 4);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        if (super.init(rootView) == false)
            return false;
        // Stable IDs let the adapter match rows to task uids, which the single-row
        // notifyItemChanged updates depend on.
        this.setUseStableID(true);
        this.setTransferActionNotifyListener(this);
        this.setImageLoadingListener(this);
        this.setTransferStatusResponseInterface(this);
        this.setActionBarDisplayHomeAsUpEnabled(true);
        Log.i("QphotoBGTaskDetail", "init()");
        return true;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.transfer_status_menu, menu);
        // The cast menu and route button are added only when a cast manager exists and
        // QCL_BoxServerUtil.isTASDevice() is true.
        if (mCastManager != null && QCL_BoxServerUtil.isTASDevice()) {
            inflater.inflate(R.menu.chrome_cast_menu, menu);
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove_all:
                showRemoveAllConfirmDB();
                return true;
            case R.id.remove_completed:
                showRemoveCompleteConfirmDB();
                return true;
            case R.id.start_all_incomplete:
                // Without an activity or a network, and on any connection type other than 3,
                // control falls through to the plain start-all confirm below.
                if (getActivity() != null && QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    int networkType = QCL_NetworkCheck.getConnectiveType();
                    // on a mobile connection with "wifi only" set, ask before forcing the transfer
                    if (networkType == 3) {
                        SharedPreferences settings = getActivity().getSharedPreferences("qphoto_preferences",
                                Context.MODE_PRIVATE);
                        boolean isWifiOnly = settings.getBoolean("wifi_only", false);
                        // With wifi_only off the normal confirm is used; with it on, the dialog
                        // warns about mobile data and starts tasks with the force flag.
                        if (isWifiOnly == false) {
                            showStartAllConfirmDB();
                        } else {
                            showStartAllForce3GConfirm();
                        }
                        return true;
                    }
                }
                showStartAllConfirmDB();
                return true;

            case R.id.stop_all:
                showStopAllConfirmDB();
                return true;
            default:
                break;
        }
        // Items not handled here go to the base class handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public String getActionBarTitleString() {
        String tasmode = "";
        // The title comes from the mode; mode -1 or any other value returns an empty string.
        if (mTaskMode == 0) {
            tasmode = getResources().getString(R.string.upload_center);
        } else if (mTaskMode == 1) {
            tasmode = getResources().getString(R.string.downloadList);
        }
        return tasmode;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast listener is built once and reused; each resume reattaches it and onPause and
        // onDestroy remove it again.
        if (mCastManager != null) {
            if (mMediaCastListenerImpl == null) {
                String castNotificationString = getResources().getString(R.string.connecting);
                mMediaCastListenerImpl = new MediaPlaybackUtils.BaseChromecastListener(getActivity(), castNotificationString, null);
            }
            mCastManager.setCastListener(mMediaCastListenerImpl);
        }


        // onPause quits the thread and nulls both fields, so each resume starts a fresh thread and
        // handler for the confirm dialogs to post to.
        if (BackgroundThread == null) {
            BackgroundThread = new HandlerThread("DetailBackgroundThread");
            BackgroundThread.start();
            BackgroundHandler = new Handler(BackgroundThread.getLooper());
        }

        // The lists are filled and drawn before the listeners are registered, so callbacks only
        // ever change a list that has already been built.
        fillTaskFromService();
        showTask();
        QPhotoManager.getInstance().getTransferService().setTransferListChangeListener(mTaskMode, this);
        QPhotoManager.getInstance().getTransferService().setTransferProgressListener(mTaskMode, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCastManager != null) {
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        }

        // Listeners are removed per mode, matching the registration in onResume, so no callbacks
        // reach the fragment while it is paused.
        QPhotoManager.getInstance().getTransferService().removeListDataChangeListener(mTaskMode, this);
        QPhotoManager.getInstance().getTransferService().removeTransferProgressListener(mTaskMode, this);

        if (BackgroundThread != null) {
            // quitSafely, from API 18, still runs messages that are already due; the older quit
            // drops everything pending.
            if (Build.VERSION.SDK_INT >= 18) {
                BackgroundThread.quitSafely();
            } else {
                BackgroundThread.quit();
            }
            BackgroundThread = null;
            BackgroundHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mCastManager != null) {
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        }
        super.onDestroy();
    }


    @Override
    public void OnTaskDataChanged(int taskmode, final int taskId, boolean isListChanged, final TaskListSummary summary, final ITransferTaskExecutor taskList) {
        // A list change rebuilds everything; otherwise only the row for taskId is refreshed.
        if (isListChanged) {
            // reload both lists from the executor
            synchronized (displayListLock) {
                uncompletedList.clear();
                completeList.clear();
                Log.i("BGTaskDetailV2", "Summary Check : I " + summary.getUncompletedCount() + " C " + summary.getCompleteCount() + " T " + summary.getTotalCount());
                // Index 0 of the executor holds the incomplete tasks and index 1 the completed
                // ones, and a list is copied only when the summary reports entries for it.
                if (summary.getUncompletedCount() > 0) {
                    uncompletedList.addAll(taskList.getTaskList(0));
                }

                if (summary.getCompleteCount() > 0) {
                    completeList.addAll(taskList.getTaskList(1));
                }

                Log.i("BGTaskDetailV2", "local list size check " + uncompletedList.size() + " " + completeList.size());
                // The rebuild is posted to the UI thread; showTask takes the same lock again
                // there, after this block has released it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTask();
                        notifyDataSetChanged();
                    }
                });

            }
        } else {
            // The task is looked up on the callback thread and captured for the UI runnable.
            final TransferTask currentTask = taskList.getTask(taskId);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A taskId of -1 or an unknown task leads to a full redraw instead of a
                    // single-row update.
                    if (taskId != -1 && currentTask != null) {
                        // Single-task updates are written only into the incomplete group.
                        updateGroupChild(GroupIncompleteTaskGroupId, taskId, currentTask.getStatus());
                        QphotoBackgroundTaskDetailV2.this.notifyItemChanged(taskId);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
        }

    }

    @Override
    public void OnTransferProgressChanged(int taskmode, final int taskId, final long transferredFileSize, final long totalFileSize, final float progressSpeed, final ITransferTaskExecutor taskExecutor) {
        // Progress for tasks the executor no longer knows is ignored.
        final TransferTask currentTask = taskExecutor.getTask(taskId);
        if (currentTask != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("BGTaskDetailV2", "OnTransferProgressChanged taskId " + taskId);
                    // The float division keeps the fraction, so 512 of 2048 bytes gives 0.25 * 100
                    // = 25 percent after the int cast.
                    int precentage = (int) (((float) transferredFileSize / totalFileSize) * 100);
                    updateGroupChild(GroupIncompleteTaskGroupId, taskId, currentTask.getStatus(), precentage, transferredFileSize, totalFileSize, progressSpeed);
                    QphotoBackgroundTaskDetailV2.this.notifyItemChanged(taskId);
                }
            });
        }
    }


    /**
     * Replaces both lists with fresh copies from the transfer service, using list 0 for incomplete
     * and list 1 for completed tasks of the current mode.
     */
    protected void fillTaskFromService() {
        uncompletedList.clear();
        completeList.clear();
        uncompletedList.addAll(QPhotoManager.getInstance().getTransferService().getList(mTaskMode, 0));
        completeList.addAll(QPhotoManager.getInstance().getTransferService().getList(mTaskMode, 1));
    }

    /**
     * Guards uncompletedList and completeList, which callback threads rewrite while showTask reads
     * them to build the groups.
     */
    Object displayListLock = new Object();
    ArrayList<TransferTask> uncompletedList = new ArrayList<>();
    ArrayList<TransferTask> completeList = new ArrayList<>();
    /**
     * Maps a server ID to its name so each server is looked up in the database at most once per
     * successful match.
     */
    HashMap<String, String> serverNameLocalCache = new HashMap<>();
    QBW_ServerController serverController = null;
    /**
     * Fixed IDs for the two group headers; progress and status updates always address the
     * incomplete one.
     */
    protected int GroupCompleteTaskGroupId = 10000000;
    protected int GroupIncompleteTaskGroupId = 20000000;

    /**
     * Clears the adapter data and adds a header plus rows for each non-empty list, incomplete
     * first, then redraws and sets the total count at the bottom.
     */
    protected void showTask() {
        synchronized (displayListLock) {
            // If detached, it returns at once, so neither the groups nor the bottom text change.
            if (getActivity() == null)
                return;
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

        // With 3 incomplete and 5 completed tasks, the count is 8, and the bottom text is the
        // total label, the comma string and 8.
        int count = uncompletedList.size() + completeList.size();
        String bottomText = "";
        // Both known modes build the same text; other modes leave it empty.
        if (mTaskMode == 0)
            bottomText = getString(R.string.str_total_task) + getString(R.string.comma) + count;
        else if (mTaskMode == 1)
            bottomText = getString(R.string.str_total_task) + getString(R.string.comma) + count;
        setBottomText(bottomText);
    }

    /**
     * Adds one row per task with its server name, create date and a path, starting at zero
     * progress; progress callbacks fill in live values later.
     */
    protected void addChildToUIGroup(int gid, ArrayList<TransferTask> inputList) {
        for (TransferTask taskItem : inputList) {
            String serverName = serverNameLocalCache.get(taskItem.getServerID());

            // If the server is not found, the name stays null and nothing is cached, so the lookup
            // is repeated for the next task from that server.
            if (serverName == null) {
                QCL_Server server = serverController.getServer(taskItem.getServerID());
                if (server != null) {
                    serverName = server.getName();
                    serverNameLocalCache.put(taskItem.getServerID(), serverName);
                }
            }

            String createDate = TransferHelper.UnixTimeMillisToCalenderString(taskItem.getCreateTime());
            // Tasks with action 2 show their local file path; all others show their remote path.
            if (taskItem.getAction() == 2)
                addGroupChild(gid, taskItem.getUid(), taskItem.getName(), createDate, serverName, taskItem.getLocalFilePath(), taskItem.getStatus(), 0, 0L, 0L, 0.0F, taskItem);
            else
                addGroupChild(gid, taskItem.getUid(), taskItem.getName(), createDate, serverName, taskItem.getRemoteFilePath(), taskItem.getStatus(), 0, 0L, 0L, 0.0F, taskItem);
        }
    }


    /**
     * Both status hooks return the base class value unchanged.
     */
    @Override
    public int OnAcquireStatusColor(@ColorRes int status_color_origin, int _status, QBU_BGTaskStatus task) {
        return status_color_origin;
    }

    @Override
    public String OnAcquireStatusString(String status_origin, int _status, QBU_BGTaskStatus task, Object inputObject) {
        return status_origin;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void actionDelayExecuted(int action, Object obj) {
    }

    /**
     * Maps a row action code to a call on the transfer service; objects that are not TransferTask
     * are ignored.
     */
    @Override
    public void actionExecuted(int action, Object obj) {
        if (obj instanceof TransferTask) {
            TransferTask taskobject = (TransferTask) obj;
            // Codes 1, 3 and 4 all go through the start-or-retry handling, which may ask the user
            // first.
            if (action == 4 || action == 3) {
                HandleTaskStartAndRetry(taskobject);
            } else if (action == 2) {
                QPhotoManager.getInstance().getTransferService().stopTask(taskobject);
            } else if (action == 1) {
                HandleTaskStartAndRetry(taskobject);
            } else if (action == 7) {
                // Playback happens only for tasks in status 1 and only when hosted by
                // QphotoBackgroundTaskActivityV2.
                if (taskobject.getStatus() == 1) {
                    if (getActivity() instanceof QphotoBackgroundTaskActivityV2)
                        ((QphotoBackgroundTaskActivityV2) getActivity()).playItem(taskobject);
                }
            } else if (action == 5) {
                QPhotoManager.getInstance().getTransferService().removeTask(taskobject);
            }
        }
    }


    /**
     * Loads a thumbnail into the row image, choosing photo or video options from the task's MIME
     * type.
     */
    @Override
    public void onImageLoadingRequest(final ImageView view, Object obj) {
        if (obj instanceof TransferTask && mImageLoader != null) {
            DisplayImageOptions detailImageOption;
            final boolean isPhoto;
            final TransferTask data = (TransferTask) obj;
            // A task with no MIME type is treated as a photo.
            if (data.getMineType() != null) {
                if (data.getMineType().startsWith("image/")) {
                    detailImageOption = QphotoDefaultImageOptions.optionsPhoto;
                    isPhoto = true;
                } else {
                    detailImageOption = QphotoDefaultImageOptions.optionsVideo;
                    isPhoto = false;
                }
            } else {
                detailImageOption = QphotoDefaultImageOptions.optionsPhoto;
                isPhoto = true;
            }

            if (mTaskMode == 0) {
                String imgUrl = "file://" + data.getLocalFilePath();
                mImageLoader.displayImage(imgUrl, view, detailImageOption);
            } else if (mTaskMode == 1) {
                final DisplayImageOptions displayImageOption = detailImageOption;
                // The session and thumbnail URL are built on the shared single-thread handler, and
                // the display call is posted back to the main looper, because image views are
                // updated there.
                PhotoDisplayUtil.getInstance().getTaskSubmitSingleThread().useHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String thumbUrl = "";
                        QCL_Server currentServer = serverController.getServer(data.getServerID());
                        if (currentServer != null) {
                            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
                            thumbUrl = PSRequestConfig.formatThumbnailRequestString(QBW_SessionManager.acquireSingletonObject().acquireSession(currentServer, commandResultController), data.getFileId(), isPhoto ? "photo" : "video", "1", "display");
                        }
                        // If the server is unknown the URL stays empty, and the local file is
                        // shown instead with the no-disk-cache photo or video options.
                        if (thumbUrl.equals("")) {
                            final String imgUrl = "file://" + data.getLocalFilePath();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mImageLoader.displayImage(imgUrl, view, isPhoto ? QphotoDefaultImageOptions.optionsPhotoNoDiskCache : QphotoDefaultImageOptions.optionsVideoNoDiskCache);
                                }
                            });
                        } else {
                            final String path = thumbUrl;
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mImageLoader.displayImage(path, view, displayImageOption);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    protected boolean checkShouldRecreateStatusItem(int position, QBU_BGTaskStatus status, Object inputObject) {
        // A status item is rebuilt only when its stored status differs from the task's current
        // status.
        if (inputObject instanceof TransferTask) {
            return status.status != ((TransferTask) inputObject).getStatus();
        }
        return super.checkShouldRecreateStatusItem(position, status, inputObject);
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int position, Object inputObject) {
        if (inputObject instanceof TransferTask) {
            // Status items for tasks are built from the task itself; any other object falls back
            // to the base class.
            return TransferTask.getQBU_BGTaskStatus((TransferTask) inputObject);
        }
        return super.OnAcquireUIStatusItem(position, inputObject);
    }

    /**
     * Retries a task, first asking the user when its status needs consent.
     */
    protected void HandleTaskStartAndRetry(final TransferTask taskobject) {
        if (taskobject != null) {
            // Status 10 shows the mobile-data message; confirming calls force3GTransfer and then
            // retries, while cancel does nothing.
            if (taskobject.getStatus() == 10) {
                // do confirm
                showConfirmDialog(R.string.app_name, R.string.str_dialog_message_use_3G, R.string.confirm,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (taskobject != null)
                                    taskobject.force3GTransfer();
                                QPhotoManager.getInstance().getTransferService().retryTask(taskobject);
                            }
                        });

            } else if (taskobject.getStatus() == 12) {
                // Status 12 shows a certificate warning; both buttons retry the task, but only
                // confirm calls forcePassSslCertificate first.
                QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
                        getActivity().getResources().getString(R.string.verify_certificate),
                        getActivity().getResources().getString(R.string.cannot_confirm_address_is_secure)
                        , false, "", null,
                        getActivity().getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (taskobject != null)
                                    taskobject.forcePassSslCertificate();
                                QPhotoManager.getInstance().getTransferService().retryTask(taskobject);
                            }
                        }, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                QPhotoManager.getInstance().getTransferService().retryTask(taskobject);
                            }
                        }
                );
            } else {
                // Any other status is retried without a dialog.
                QPhotoManager.getInstance().getTransferService().retryTask(taskobject);
            }
        }
    }

    /**
     * Each bulk command below only opens a confirm dialog; the service call runs on the background
     * handler after the user presses OK.
     */
    protected void showStartAllConfirmDB() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks
                , R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().retryAllUncompletedTask(mTaskMode);
                    }
                });
    }

    /**
     * Same start-all action, but passes true so the service starts the tasks with the force flag.
     */
    protected void showStartAllForce3GConfirm() {
        showConfirmDialog(R.string.str_start_all_incomplete,
                R.string.str_dialog_message_use_3G
                , R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().retryAllUncompletedTask(mTaskMode, true);
                    }
                });
    }

    protected void showStopAllConfirmDB() {
        showConfirmDialog(R.string.str_stop_all,
                R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks
                , R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().stopAllTask(mTaskMode);
                    }
                });
    }

    protected void showRemoveAllConfirmDB() {
        showConfirmDialog(R.string.str_remove_all,
                R.string.str_are_you_sure_you_want_to_remove_all_tasks
                , R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().removeAllTask(mTaskMode);
                    }
                });
    }

    protected void showRemoveCompleteConfirmDB() {
        showConfirmDialog(R.string.str_remove_completed,
                R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks
                , R.string.str_ok,
                new Runnable() {
                    @Override
                    public void run() {
                        QPhotoManager.getInstance().getTransferService().removeAllCompleteTask(mTaskMode);
                    }
                });
    }

    /**
     * Created in onResume and quit in onPause; the handler is the target of every confirmed dialog
     * action.
     */
    private HandlerThread BackgroundThread = null;
    private Handler BackgroundHandler = null;

    /**
     * Shows a two-button dialog; OK posts the runnable to BackgroundHandler so the service call
     * runs off the UI thread, and Cancel only closes the dialog.
     */
    protected void showConfirmDialog(@StringRes int title_res, @StringRes int message_res, @StringRes int positionbtn, final Runnable postExecuteRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title_res);
        builder.setMessage(message_res);
        builder.setPositiveButton(positionbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (postExecuteRunnable != null) {
                    BackgroundHandler.post(postExecuteRunnable);
                }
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
     * Bound to the main looper in onAttach.
     */
    private Handler UIUpdateHandler = null;
}
