/*
 * Runs a bound Android service that queues camera video fragments for upload and merges queued
 * fragments into one video when the network stays unusable or the queue grows too long. Uploads
 * run one at a time. addTask stores each fragment in the upload database and the shared task list,
 * and the TaskPublisher thread, woken by wakeUp, hands the next waiting task to a single-thread
 * executor. Each task reports back through update, which removes finished tasks, tracks group
 * progress and, on network failures, calls prepareMergeVideo to stop recording, drop queued tasks
 * and submit merge jobs whose results arrive in mMergeVideoResultCallback. notifyNetworkChange,
 * through checkOnRecording, writes mNetworkDisConnectTime, the timestamp update reads to decide
 * whether a merge is overdue. Initialization runs asynchronously on a control HandlerThread, so
 * addTask ignores calls until it has finished.
 */
package com.zendavel.qphoto.service.transfer;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.MergeVideo;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.service.TransferTaskParam;
import com.zendavel.qphoto.service.UploadService;
import com.zendavel.qphoto.service.VideoUploadDatabaseManager;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.camera2lib.camera.CameraEventManager;
import com.lanmetro.camera2lib.camera.RecordStateRunnable;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Observes every CameraUploadTask it queues; the task list, the active-task map and the progress
 * record are shared between binder callers, the publisher thread, the executor thread and the
 * merge callbacks.
 */
@Deprecated
public class QphotoFileTransferService extends Service implements Observer {

    /**
     * Each start request queues merge jobs for every task group still stored in the upload
     * database, and START_NOT_STICKY keeps the system from recreating the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("photoTransferService", "onStartCommand");
        startIncompleteCameraVideoUpload();
        return START_NOT_STICKY;
    }


    /**
     * Set by serviceInitRunnable on the control thread; until then addTask drops every call.
     */
    private boolean isInitialized = false;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.v("FileTransferService", "onBind");
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v("FileTransferService", "onRebind");
    }

    /**
     * Creates the one-thread executor, the publisher thread and the shared collections, each only
     * when absent (or, for the thread, not alive); the isInitialized guard turns a second run into
     * a no-op.
     */
    private Runnable serviceInitRunnable = new Runnable() {
        @Override
        public void run() {
            if (isInitialized == false) {
                if (mTaskExecuteThreadPool == null) {
                    mTaskExecuteThreadPool =
                            (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                }
                if (mTaskPublishThread == null || mTaskPublishThread.isAlive() == false) {
                    mTaskPublisher = new TaskPublisher();
                    mTaskPublishThread = new Thread(mTaskPublisher);
                    mTaskPublishThread.start();
                }
                if (mActiveTaskMap == null) {
                    mActiveTaskMap = new ConcurrentHashMap<Integer, QphotoBaseTransferTask>();
                }
                if (mDataList == null) {
                    mDataList = new CopyOnWriteArrayList<QphotoBaseTransferTask>();
                }
                isInitialized = true;
            }
        }
    };

    @Override
    public void onCreate() {
        Log.v("photoTransferService", "onCreate");
        super.onCreate();
        // The control thread and its handler are created once per instance, and initialization is
        // posted to it rather than run inline, so the task collections can still be null right
        // after onCreate returns.
        if (mControlProcessThread == null) {
            mControlProcessThread = new HandlerThread(CONTROL_THREAD_NAME);
            mControlProcessThread.start();
            mControlHandler = new Handler(mControlProcessThread.getLooper());
            mControlHandler.post(serviceInitRunnable);

        }
        mIsShowAlertDialog = false;
    }

    /**
     * Stops the publisher loop first so nothing more is submitted, then shuts down the executor,
     * which refuses new tasks but lets a running one finish, and finally quits the control looper.
     */
    @Override
    public void onDestroy() {
        if (mTaskPublisher != null) {
            mTaskPublisher.stop();
        }
        if (mTaskExecuteThreadPool != null) {
            mTaskExecuteThreadPool.shutdown();
        }
        if (mControlProcessThread != null) {
            mControlProcessThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Called when a queued task notifies its observers; anything other than a TransferTaskResult
     * from a CameraUploadTask is ignored before the try block, so it does not wake the publisher.
     * Each handled outcome either drops the task from memory and the database or hands the
     * situation to prepareMergeVideo.
     */
    @Override

    public void update(Observable observable, Object data) {
        Log.i("FileTransferService", "OnUpdate oberserable :" + observable);
        Log.i("FileTransferService", "OnUpdate arg" + data);
        Log.i("HK0309", this + " get observer notify");
        if ((data instanceof TransferTaskResult) == false) {
            return;
        }
        TransferTaskResult result = (TransferTaskResult) data;
        ErrorCode errorCode = result.getErrorCode();
        CameraUploadTask currentTask;
        if (observable instanceof CameraUploadTask) {
            currentTask = (CameraUploadTask) observable;
        } else {
            return;
        }

        try {
            Log.i("FileTransferService", "OnUpdate, errorCode:" + errorCode);
            switch (errorCode) {
                case SUCCESS:
                    // Progress counts only results from the group that currentSizeInfo tracks; a
                    // success from an older group, after addTask has started a new one, still
                    // removes its row but adds nothing to the display.
                    if (currentSizeInfo != null &&
                            currentSizeInfo.getGroupId() == ((CameraUploadTask) observable)
                                    .getGroupId()) {
                        currentSizeInfo
                                .increaseUploadedFileSize(
                                        ((CameraUploadTask) observable).getLocalFileLength());
                        CameraEventManager.ICameraControlInterface cameraControlInterface =
                                CameraEventManager.getInstance().getCameraControlInterface();
                        if (cameraControlInterface != null) {
                            cameraControlInterface.UpdateTransferStatus(
                                    currentSizeInfo.getGroupId()
                                    , currentSizeInfo.getUplaodedFileSizeString()
                                    , currentSizeInfo.getTotalFileSizeString()
                            );
                        }
                    }

                    // A finished task leaves the active map, the list the publisher scans and the
                    // database row keyed by its uid, so it is neither retried nor included in a
                    // later merge.
                    int dbId = ((CameraUploadTask) observable).getUid();
                    mActiveTaskMap.remove(dbId);
                    mDataList.remove(observable);
                    DebugLog.log(
                            "MergeVideo upload success:" + ((CameraUploadTask) observable).getLocalFilePath());
                    VideoUploadDatabaseManager dbManager =
                            new VideoUploadDatabaseManager(QphotoFileTransferService.this);
                    dbManager.delete(dbId);
                    break;

                // While tasks remain queued this calls prepareMergeVideo with the expired flag
                // set, so its merge path always runs; with an empty list only the status reset in
                // finally happens.
                case FAILED_UPLOAD_MERGE_JOB_CLOSED:
                    int taskQueueSize = mDataList.size();
                    if (taskQueueSize > 0) {
                        prepareMergeVideo(true, taskQueueSize, true,
                                (CameraUploadTask) observable);
                    }
                    break;

                // A missing local file is handled like a finished upload without the progress
                // update: the task and its row are dropped.
                case FAILED_UPLOAD_FILE_NOT_FOUND:
                    dbId = ((CameraUploadTask) observable).getUid();
                    mActiveTaskMap.remove(dbId);
                    mDataList.remove(observable);
                    DebugLog.log(
                            "MergeVideo Upload file not found:" + ((CameraUploadTask) observable).getLocalFilePath());
                    dbManager =
                            new VideoUploadDatabaseManager(QphotoFileTransferService.this);
                    dbManager.delete(dbId);
                    break;

                case FAILED_NETWORK_CONNECTION_ERROR:
                case FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR:
                case FAILED_NETWORK_WEBSOCKET_TOKEN_EXPIRE:
                case FAILED_SETTING_WIFI_ONLY:
                    // mNetworkDisConnectTime stays -1 until checkOnRecording records an unusable
                    // network. The merge counts as expired only when a time is recorded and more
                    // than DEFAULT_MERGE_VIDEO_EXPIRED_TIME has passed: recorded at 10000 ms and
                    // now 26000 ms gives 16000 > 15000, so expired; at 24000 ms the 14000 does not
                    // qualify.
                    long setLongTimeStamp = mNetworkDisConnectTime;
                    long deltaTime = System.currentTimeMillis() - setLongTimeStamp;
                    boolean isExpireMergeTime =
                            (setLongTimeStamp == -1 || deltaTime <= DEFAULT_MERGE_VIDEO_EXPIRED_TIME)
                                    ? false : true;
                    taskQueueSize = mDataList.size();
                    if (setLongTimeStamp != -1) {
                        DebugLog.log("MergeVideo errorCode: " + errorCode + ", expiredTime:" + deltaTime +
                                ", taskQueueSize:" + taskQueueSize);
                    }

                    // The last fragment of a sequence forces a merge decision even when neither
                    // elapsed time nor queue length calls for one.
                    boolean forceMerge =
                            (((CameraUploadTask) observable).isEndOfSequence()) ? true : false;
                    prepareMergeVideo(isExpireMergeTime, taskQueueSize, forceMerge,
                            (CameraUploadTask) observable);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A non-success result puts the task back to status 2, the only status
            // getProcessingTask picks, so a task still in mDataList is tried again; tasks removed
            // above are no longer scanned, so for them the status has no further effect.
            if (result.getErrorCode() != ErrorCode.SUCCESS) {
                currentTask.setStatus(2);
            }
            if (mTaskPublisher != null) {
                // Runs at the end of every handled result, after prepareMergeVideo's one-second
                // pause when it happens, so the publisher looks for the next task.
                mTaskPublisher.wakeUp();
            }
        }
    }

    /**
     * Posts the toast to the main looper, so callers on the publisher, executor or merge threads
     * can use it.
     */
    private void showToast(String msg) {
        final Context context = getApplicationContext();
        Handler handler = new Handler(context.getMainLooper());
        final String message = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Resolves the string resource through the application context, then reuses the text overload.
     */
    private void showToast(int res) {
        Context c = getApplicationContext();
        String sz = c.getString(res);
        showToast(sz);
    }

    /**
     * Decides whether queued fragments must be merged instead of uploaded one by one. A merge is
     * due when the disconnect time has expired or more than DEFAULT_TASK_QUEUE_MAX_SIZE tasks are
     * queued, so 7 tasks trigger it and 6 do not. The method is synchronized on the service, so
     * setCurrentTaskStopTransferring and other merge decisions wait for it, including its sleep.
     */
    private synchronized void prepareMergeVideo(boolean isExpireMergeTime
            , int taskQueueSize
            , boolean forceMerge
            , CameraUploadTask task) {
        boolean isMerge = isExpireMergeTime || taskQueueSize > DEFAULT_TASK_QUEUE_MAX_SIZE;
        // Neither forced nor due: the calling thread sleeps one second and nothing changes. Forced
        // but not due: this check passes, yet the body below is guarded by isMerge, so nothing is
        // merged either.
        if (!forceMerge && !isMerge) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        //add reason
        DebugLog.log("MergeVideo reason:"+(isExpireMergeTime?"ExpireMergeTime":"Over default queue max size"));

        // Reads the store-video preference, defaulting to true, which selects between discarding
        // the queue and merging it.
        boolean isSetStoreVideo = Utils.getSharedPreferenceBoolean(QphotoFileTransferService.this
                , "qphoto_preferences"
                , "store_video_when_network_speed_lag"
                , true);

        //add debug info
        DebugLog.log("MergeVideo setVideo:"+isSetStoreVideo+", showDialog:"+mIsShowAlertDialog);

        if (isMerge == true) {

            // With storing off, clearAllTask runs on every call, and each pass returns without
            // submitting a merge. Stopping capture, deleting cached mp4 files and showing the
            // dialog happen only while no dialog is pending.
            if (isSetStoreVideo == false) {
                //clear task interface.
                clearAllTask();
                if (mIsShowAlertDialog == false) {
                    mIsShowAlertDialog = true;
                    CameraEventManager.ICameraControlInterface cameraControlInterface =
                            CameraEventManager.getInstance().getCameraControlInterface();
                    String message = getString(R.string.str_unstable_network_record_stop_and_may_lost);
                    if (cameraControlInterface != null) {
                        cameraControlInterface.StopCapture("prepareMergeVideo@1", false);
                    }

                    //delete any mp4 file in cache dir.
                    File mFile;
                    // Only files directly inside the cache directory with the mp4 extension are
                    // deleted; a failed delete is logged and the loop goes on with the rest.
                    File cacheDir = CommonResource.getAvailableCacheDir(QphotoFileTransferService.this);
                    if (cacheDir != null && cacheDir.exists()) {

                        Collection<File> fileList = FileUtils.listFiles(cacheDir, new String[]{"mp4"}, false);
                        for (File file : fileList) {
                            mFile = file;
                            if (mFile.exists()) {
                                try {
                                    FileUtils.forceDelete(mFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The dialog's OK clears the guard and stops capture again with true; without
                    // a camera interface no dialog appears and the guard stays set.
                    if (cameraControlInterface != null) {
                        QBU_DialogManager.showMessageDialog(QphotoFileTransferService.this,
                                getString(R.string.app_name), message, R.string.str_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mIsShowAlertDialog = false;
                                        if (cameraControlInterface != null) {
                                            cameraControlInterface.StopCapture("prepareMergeVideo@2", true);
                                        }
                                    }
                                });
                        return;
                    }else{
                        return;
                    }
                } else {
                    return;
                }
            } else {

                // With storing on, recording stops and a dialog is shown once while the guard is
                // clear; its OK stops capture again and shows a second message. Unlike the branch
                // above, execution continues into the merge below whether or not a dialog was
                // shown.
                if (mIsShowAlertDialog == false) {
                    mIsShowAlertDialog = true;
                    CameraEventManager.ICameraControlInterface cameraControlInterface =
                            CameraEventManager.getInstance().getCameraControlInterface();
                    String message = getString(R.string.str_due_to_wifi_unstable_record_stop);
                    if (cameraControlInterface != null) {
                        cameraControlInterface.StopCapture("prepareMergeVideo@3", false);
                        QBU_DialogManager.showMessageDialog(QphotoFileTransferService.this,
                                getString(R.string.app_name), message, R.string.str_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mIsShowAlertDialog = false;
                                        if (cameraControlInterface != null) {
                                            cameraControlInterface.StopCapture("prepareMergeVideo@4", true);
                                        }
                                        String message = getString(R.string.str_due_to_wifi_unstable_upload_stop);
                                        QBU_DialogManager
                                                .showMessageDialog(QphotoFileTransferService.this
                                                        , getString(R.string.app_name)
                                                        , message
                                                        , R.string.str_ok
                                                        , null);
                                    }
                                });
                    }
                }
            }

            DebugLog.log("MergeVideo mDataList@1:"+mDataList.size());
            ArrayList<QphotoBaseTransferTask> removeList = new ArrayList<>();

            boolean isMergeVideo = false;
            QphotoBaseTransferTask currentTask;
            // Grouping starts from the reporting task's group, and mergedGroupId records which
            // group a submitted job covers so the removal pass can keep the other groups' tasks.
            int prevGroupId = task.groupId;
            int mergedGroupId = prevGroupId;

            // Every visited task is collected, but after a submitted merge only the merged group's
            // tasks are removed. Example: groups [5, 5, 7] with prevGroupId 5 and no
            // end-of-sequence flag submit group 5 at the third task, and the two group 5 tasks are
            // removed.
            for (Iterator<QphotoBaseTransferTask> iterator = mDataList.iterator(); iterator.hasNext(); ) {
                currentTask = iterator.next();
                removeList.add(currentTask);
                // An end-of-sequence task merges its own group at once; otherwise a change of
                // group id merges the group seen before it. doMergeVideoTask returns false when
                // the database holds no paths for the group, and the scan then continues.
                if (((CameraUploadTask) currentTask).isEndOfSequence() == true) {
                    mergedGroupId = currentTask.getGroupId();
                    isMergeVideo = doMergeVideoTask(mergedGroupId);
                } else if (currentTask.getGroupId() != prevGroupId) {
                    mergedGroupId = prevGroupId;
                    isMergeVideo = doMergeVideoTask(prevGroupId);
                    prevGroupId = currentTask.getGroupId();
                }
                if (isMergeVideo) {
                    break;
                }
            }

            // Keeps whether a job was really queued, because isMergeVideo is next overwritten when
            // forceMerge is set.
            boolean isMergeSubmitted = isMergeVideo;
            //for network idle
            isMergeVideo = (isMergeVideo == false && forceMerge == true) ? true : isMergeVideo;
            DebugLog.log("MergeVideo isMerge:"+isMergeVideo+", forceMerge:"+forceMerge);

            // Removal happens when a job was submitted or the merge was forced. Forced without a
            // job, the scan visited the whole list, so every queued task is dropped; with a job,
            // only tasks of mergedGroupId leave the map and list. Their database rows stay for the
            // merge job, and onMergeEnd deletes them by group on result 0 or 2.
            if (isMergeVideo == true && removeList.size() > 0) {
                for (Iterator<QphotoBaseTransferTask> removeIterator = removeList.iterator();
                     removeIterator.hasNext(); ) {
                    currentTask = removeIterator.next();
                    if (isMergeSubmitted && currentTask.getGroupId() != mergedGroupId) {
                        continue;
                    }
                    mActiveTaskMap.remove(currentTask.getUid());
                    mDataList.remove(currentTask);
                    DebugLog.log("MergeVideo remove from DataList@2:"+currentTask.getLocalFilePath());
                }
            }
            removeList.clear();

        } // end isMerge
    }


    /**
     * Looks up every stored local path for the group, plus a server id returned through the
     * one-element outArg array, and queues one MergeVideo job whose output name comes from the
     * first path. Returns false and queues nothing when the query gives null or an empty list. The
     * merge pool is recreated if it was never made or has been shut down.
     */
    private boolean doMergeVideoTask(int groupId) {

        if (mThreadPool == null || mThreadPool.isShutdown() == true) {
            mThreadPool = new QCL_ThreadPool("MergeVideo", true);
        }

        VideoUploadDatabaseManager dbManager = new VideoUploadDatabaseManager(this);
        String[] outArg = new String[1];
        ArrayList<String> itemList = dbManager.queryPathListByGroupId(groupId, outArg);
        boolean isMergeVideo = false;
        if (itemList != null && itemList.size() >= 1) {
            String outputPath = getMergeOutputPath(itemList.get(0));
            mThreadPool
                    .SubmitJob(0, 0,
                            new MergeVideo(itemList
                                    , outputPath
                                    , groupId
                                    , outArg[0]
                                    , mMergeVideoResultCallback));
            isMergeVideo = true;
        }

        return isMergeVideo;
    }

    /**
     * Walks every stored camera upload task and queues one merge job per run of equal group ids,
     * so the query's order decides the grouping: groups 3, 3, 4, 3 give three jobs. Each job gets
     * the server id of the last task in its run and an output name with a -2 suffix. Returns true
     * in every case.
     */
    private boolean doMergeVideoAllTask() {
        if (mThreadPool == null || mThreadPool.isShutdown() == true) {
            mThreadPool = new QCL_ThreadPool("MergeVideo", true);
        }
        VideoUploadDatabaseManager dbManager = new VideoUploadDatabaseManager(this);
        String outArg;
        ArrayList<CameraUploadTask> taskList = dbManager.queryAllCameraUploadTask();
        if (taskList != null && taskList.size() >= 1) {
            int prevGroupId, currentGroupId;
            outArg = "";
            prevGroupId = taskList.get(0).getGroupId();

            ArrayList<String> itemList = new ArrayList<>();
            for (CameraUploadTask task : taskList) {
                currentGroupId = task.getGroupId();
                if (currentGroupId != prevGroupId) {
                    // For a first path /cache/clip-1.mp4, getMergeOutputPath gives
                    // /cache/clip.mp4, which these lines turn into /cache/clip-2.mp4.
                    String outputPath = getMergeOutputPath(itemList.get(0));
                    String outPutName =
                            FilenameUtils.getBaseName(outputPath) + "-2." + FilenameUtils
                                    .getExtension(outputPath);
                    outputPath = FilenameUtils.getFullPath(outputPath) + outPutName;
                    mThreadPool
                            .SubmitJob(0, 0,
                                    new MergeVideo(itemList
                                            , outputPath
                                            , prevGroupId
                                            , outArg
                                            , mMergeVideoResultCallback));

                    itemList.clear();
                    prevGroupId = currentGroupId;
                }
                itemList.add(task.getLocalFilePath());
                // outArg is updated after each add, so at a group boundary it still holds the
                // server id of the previous group's last task.
                outArg = task.getServerID();
            }

            // The final run has no following group change to trigger it, so it is queued here.
            if (itemList.size() > 0) {
                String outputPath = getMergeOutputPath(itemList.get(0));
                String outPutName =
                        FilenameUtils.getBaseName(outputPath) + "-2." + FilenameUtils
                                .getExtension(outputPath);
                outputPath = FilenameUtils.getFullPath(outputPath) + outPutName;
                mThreadPool
                        .SubmitJob(0, 0,
                                new MergeVideo(itemList
                                        , outputPath
                                        , prevGroupId
                                        , outArg
                                        , mMergeVideoResultCallback));
                itemList.clear();
            }
        }

        return true;
    }


    /**
     * Removes a dash-and-digit marker from a path and keeps the dot: /data/cache/clip-3.mp4
     * becomes /data/cache/clip.mp4. The pattern has one group, so groupCount() - 1 selects group
     * 0, the whole match. The match is found from the left but cut at the last occurrence of the
     * same text. A path without a single-digit marker, such as clip-12.mp4, returns an empty
     * string.
     */
    public static final String getMergeOutputPath(String firstItemPath) {
        String camera_video_unique_id_regx = "(-\\d\\.)";
        Pattern pattern = Pattern.compile(camera_video_unique_id_regx);
        Matcher matcher = pattern.matcher(firstItemPath);
        String resultStr = "";
        if (matcher.find() == true) {
            String str = matcher.group(matcher.groupCount() - 1);
            int x = firstItemPath.lastIndexOf(str);
            // str.length() + x - 1 starts the tail at the match's dot, so only the dash and the
            // digit are dropped.
            resultStr = firstItemPath.substring(0, x) +
                    firstItemPath.substring(str.length() + x - 1, firstItemPath.length());
        }
        return resultStr;
    }


    //function for Service API.
    public void addTask(String serverId, int action, String localFilePath, String remotePath
            , int groupId, boolean endOfSequence) {
        // Drops the task silently until initialization has run; only action 8 creates a task, and
        // other actions are ignored.
        if (isInitialized == false) {
            return;
        }
        Log.i("FileTransferService", "Add Task, serverId" + serverId + " filePath :" + localFilePath +
                " groupId :" + groupId + " endOFSequence :" + endOfSequence);
        SharedPreferences preferences =
                getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        // The wifi_only preference maps to network policy 1, otherwise 0; the policy goes on the
        // task and later into its database row.
        boolean onlyWifiOnly =
                preferences.getBoolean("wifi_only", false);
        int networkPolicy =
                (onlyWifiOnly) ? 1 : 0;
        if (action == 8) {
            CameraUploadTask mTask =
                    new CameraUploadTask(serverId, action, localFilePath, remotePath, groupId
                            , endOfSequence);
            mTask.setNetworkPolicy(networkPolicy);
            long currentFileLength = mTask.getLocalFileLength();
            // A new group id replaces the progress record, so totals restart for each group; every
            // fragment of the group adds its local length to the total shown to the camera.
            if (currentSizeInfo == null || currentSizeInfo.getGroupId() != groupId) {
                currentSizeInfo = new CaptureGroupSizeInfo(groupId);
            }
            currentSizeInfo.increaseTotalFileSize(currentFileLength);
            CameraEventManager.ICameraControlInterface cameraControlInterface =
                    CameraEventManager.getInstance().getCameraControlInterface();
            if (cameraControlInterface != null) {
                cameraControlInterface.UpdateTransferStatus(currentSizeInfo.getGroupId()
                        , currentSizeInfo.getUplaodedFileSizeString()
                        , currentSizeInfo.getTotalFileSizeString());
            }

            addTaskInternal(mTask);

        }
    }

    /**
     * Applies the current wifi_only preference to every queued task and its database row, then
     * cancels the network of the task in status 3. The preference is re-read for each task inside
     * the loop.
     */
    public synchronized void setCurrentTaskStopTransferring() {
        if (this.mDataList != null) {
            int taskQueueSize = mDataList.size();
            if (taskQueueSize < 1) {
                return;
            }
            VideoUploadDatabaseManager dbMgr = new VideoUploadDatabaseManager(this);
            for (QphotoBaseTransferTask task : mDataList) {
                SharedPreferences preferences =
                        getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                boolean onlyWifiOnly =
                        preferences.getBoolean("wifi_only", false);
                int networkPolicy = (onlyWifiOnly)
                        ? 1
                        : 0;
                task.setNetworkPolicy(networkPolicy);
                dbMgr.updateNetworkPolicy(networkPolicy, task.getUid());
            }
            // Cancels the network of the running task, the one in status 3, which is not always
            // the first in insertion order.
            for (QphotoBaseTransferTask mtask : mDataList) {
                if (mtask.getStatus() == 3) {
                    mtask.doCancelNetwork();
                }
            }
        }
    }

    /**
     * Stores the task before queuing it. A uid of -1 marks a task not yet stored: it is inserted
     * with its server, tokens, group and creation time, and gets the row id as uid and the same
     * time as createTime, which the publisher's ordering uses. A stored task only has its
     * changeable columns updated.
     */
    private void addTaskInternal(CameraUploadTask task) {
        VideoUploadDatabaseManager dbMgr = new VideoUploadDatabaseManager(this);
        ContentValues cv = new ContentValues();
        cv.put("action", task.getAction());
        cv.put("status", task.getStatus());
        cv.put("local_file_path", task.getLocalFilePath());
        cv.put("remote_file_path", task.getRemoteFilePath());
        cv.put("network_policy", task.getNetworkPolicy());
        cv.put("is_endofsequence", task.isEndOfSequence());
        if (task.getUid() == -1) {
            long time = System.currentTimeMillis();
            cv.put("server_id", task.getServerID());
            cv.put("auth_token", task.getAuthToken());
            cv.put("upload_token", task.getUploadToken());
            cv.put("create_time", time);
            cv.put("group_id", task.getGroupId());
            int dbId = (int) dbMgr.insert(cv);
            task.setUid(dbId);
            task.setCreateTime(time);
        } else {
            dbMgr.update(cv, task.getUid());
        }

        // Before initialization the row is written but the task is not queued in memory, so only a
        // later merge over the database picks it up.
        if (mActiveTaskMap == null || mDataList == null) {
            return;
        }
        // Any status other than 1 becomes 2, the waiting status the publisher picks from.
        if (task.getStatus() != 1) {
            task.setStatus(2);
        }
        // Registering as observer is how update receives this task's results.
        task.addObserver(this);
        mActiveTaskMap.put(task.uid, task);
        mDataList.add(task);
        // The warning fires only on the add that makes the queue exactly
        // DEFAULT_TASK_QUEUE_ALARM_SIZE long: the third queued task warns, and the fourth does not
        // warn again.
        if (mDataList.size() == DEFAULT_TASK_QUEUE_ALARM_SIZE) {
            showToast(R.string.str_unstable_network_connect_record_will_stop);
        }
        // Wakes the publisher so the new task can be submitted if the executor's queue is empty.
        mTaskPublisher.wakeUp();
    }

    /**
     * Progress totals for the group being recorded, reported through UpdateTransferStatus; addTask
     * grows the total and successful uploads in update grow the uploaded size.
     */
    private static class CaptureGroupSizeInfo {
        private int groupId = 0;
        private long uploadedFileSize = 0;
        private long totalFileSize = 0;

        public CaptureGroupSizeInfo(int groupId) {
            this.groupId = groupId;
        }

        public int getGroupId() {
            return groupId;
        }

        public long getUploadedFileSize() {
            return uploadedFileSize;
        }

        public void increaseUploadedFileSize(long addSize) {
            this.uploadedFileSize = uploadedFileSize + addSize;
        }

        public long getTotalFileSize() {
            return totalFileSize;
        }

        public String getTotalFileSizeString() {
            // The displayed total never falls below the uploaded size: total 1000 with uploaded
            // 1200 shows the string for 1200.
            long totalsize = (totalFileSize < this.uploadedFileSize) ? this.uploadedFileSize : totalFileSize;
            return QCL_FileSizeConvert.convertToStringRepresentation(totalsize);
        }

        public void increaseTotalFileSize(long addSize) {
            this.totalFileSize = totalFileSize + addSize;
        }

        public String getUplaodedFileSizeString() {
            return QCL_FileSizeConvert.convertToStringRepresentation(uploadedFileSize);
        }
    }

    /**
     * Cancels each queued task and empties both the map and the list; database rows are left in
     * place.
     */
    private void clearAllTask() {
        if (mActiveTaskMap != null) {
            mActiveTaskMap.clear();
        }
        if (mDataList != null) {
            for (QphotoBaseTransferTask t : mDataList) {
                t.cancel();
            }
            mDataList.clear();
        }
    }

    /**
     * Restarts pending work by merging every stored group rather than resuming individual uploads.
     */
    private void startIncompleteCameraVideoUpload() {
        doMergeVideoAllTask();
    }


    /**
     * Loop run on its own thread that, after each wakeUp, picks one waiting task and submits it to
     * the executor.
     */
    private class TaskPublisher implements Runnable {
        boolean isStop;

        /**
         * Orders by group id, then by creation time within a group. getProcessingTask sorts with
         * its reverse, so the largest group id and, within it, the newest task come first: tasks
         * (group 4, time 100), (5, 200) and (5, 300) yield (5, 300).
         */
        private class executeOrderComparator implements Comparator<QphotoBaseTransferTask> {
            @Override
            public int compare(QphotoBaseTransferTask o1, QphotoBaseTransferTask o2) {
                if (o1.groupId == o2.groupId) {
                    return (o1.createTime <= o2.createTime) ? ((o1.createTime == o2.createTime) ? 0 : -1) : 1;
                } else {
                    //in the different group. the larger one execute first.
                    return (o1.groupId <= o2.groupId) ? -1 : 1;
                }
            }
        }


        /**
         * threadLock guards isWakeUpPending, which stores at most one pending wake-up no matter
         * how many calls arrive.
         */
        Object threadLock = new Object();
        boolean isWakeUpPending = false;

        @Override
        public void run() {
            this.isStop = false;
            while (isStop == false) {
                try {
                    // A wakeUp() that arrives during a pass is kept, so the next pass runs at once.
                    // A task is published only after something calls wakeUp().
                    synchronized (threadLock) {
                        while (isWakeUpPending == false) {
                            threadLock.wait();
                        }
                        isWakeUpPending = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked right after waking so stop() ends the loop without another submission.
                if (isStop) {
                    break;
                }
                QphotoBaseTransferTask currentTask = getProcessingTask();
                if (currentTask != null && mTaskExecuteThreadPool != null) {
                    // A task is submitted only while the executor's queue is empty; with one
                    // worker thread this keeps at most one task waiting behind the running one. A
                    // wake-up that finds the queue busy submits nothing, and the task waits for
                    // the next wakeUp.
                    if (mTaskExecuteThreadPool.getQueue().size() < 1) {
                        currentTask.updateContext(getApplicationContext());
                        Log.i("FileTransferService"
                                , "TaskPublisher submit :" + currentTask + " " + currentTask
                                        .getLocalFilePath());
                        mTaskExecuteThreadPool.submit(currentTask);
                    }
                }
            }
        }

        /**
         * Collects tasks in status 2 from an iteration snapshot of the copy-on-write list and
         * returns the first after the reverse sort, or null when none are waiting.
         */
        private QphotoBaseTransferTask getProcessingTask() {
            QphotoBaseTransferTask task = null;
            ArrayList<QphotoBaseTransferTask> waitingList = new ArrayList<QphotoBaseTransferTask>();
            if (mDataList != null) {
                for (QphotoBaseTransferTask t : mDataList) {
                    if (t.getStatus() == 2) {
                        waitingList.add(t);
                    }
                }
            }
            if (waitingList.size() > 0) {
                Collections.sort(waitingList, Collections.reverseOrder(new executeOrderComparator()));
                task = waitingList.get(0);
            }
            return task;
        }


        /**
         * Sets the flag and wakes the loop, which exits without another pass.
         */
        public void stop() {
            this.isStop = true;
            wakeUp();
        }

        /**
         * Can be called from any thread; several calls before the loop wakes collapse into one
         * pass.
         */
        public void wakeUp() {
            synchronized (threadLock) {
                isWakeUpPending = true;
                threadLock.notifyAll();
            }
        }

    }

    /**
     * Returned from onBind so a client bound in the same process can call the service's public
     * methods directly.
     */
    public class QphotoFileTransferServiceBinder extends Binder {
        public QphotoFileTransferService getService() {
            return QphotoFileTransferService.this;
        }
    }

    /**
     * Decides before recording whether it may start and whether fragments also go to the camera
     * roll, from free storage, current network, the store-video and wifi-only preferences and the
     * network type saved when the camera opened. Returns false for a null state. In the
     * network-available branch three independent checks run in turn, so a later one can override
     * an earlier one.
     */
    private final boolean checkOnRecordingStart(CameraEventManager.VideoRecordableState result) {
        if (result == null) {
            return false;
        }
        boolean canRecord = true;
        boolean isBackToPrevious = false;
        boolean isStorageExisted;

        //check internal space.
        isStorageExisted =
                (QCL_StorageHelper.getFreeSDSize(QphotoFileTransferService.this, true)
                        > 83886080L)
                        ? true : false;
        boolean isNetWorkAvailable = QCL_NetworkCheck.networkIsAvailable(this);
        boolean isSetStoreVideo = Utils.getSharedPreferenceBoolean(QphotoFileTransferService.this
                , "qphoto_preferences"
                , "store_video_when_network_speed_lag"
                , true);
        boolean isSetWiFiOnly = Utils.getSharedPreferenceBoolean(QphotoFileTransferService.this
                , "qphoto_preferences"
                , "wifi_only"
                , false);
        int prevNetworkStatus = getSharedPreferences("qphoto_preferences", MODE_PRIVATE)
                .getInt("network_type_on_open_camera", 1);
        // A saved type of 2 or 3 counts as connected when the camera opened; the default 1 does
        // not.
        boolean isPrevConnectAvailable =
                (prevNetworkStatus == 3
                        || prevNetworkStatus == 2)
                        ? true : false;

        String message = null;

        //check network available.
        if (isNetWorkAvailable == false) {
            // No network with storing off refuses recording with a message. No network, storing on
            // and enough storage records with camera roll writing on, plus a toast when the camera
            // had opened connected. Storing on with too little storage matches no branch, so
            // recording stays allowed and the camera roll flag is not set.
            if (isSetStoreVideo == false) {
                message = getString(R.string.str_nonetwork_stop_record);
                isBackToPrevious = true;
                canRecord = false;

            } else if (isStorageExisted == true) //set to store in local storage when network idle.
            {
                if (isPrevConnectAvailable == false) {
                    result.setWriteToCameraRoll(true);
                    canRecord = true;
                } else {
                    //in open camera the network has been connect but disconnected after open camera
                    String showTestString =
                            String.format(getString(R.string.str_network_disconnect_video_fragment_store_on_the_local)
                                    , getString(R.string.app_name));
                    showToast(showTestString);
                    result.setWriteToCameraRoll(true);
                    canRecord = true;
                }
            }

        } else  //well network is available.
        {

            //check user setting store video on path only.
            if (isSetStoreVideo == false && isStorageExisted == true) {
                // With a network and storing off, fragments are not written to the camera roll.
                canRecord = true;
                result.setWriteToCameraRoll(false);
            }

            //check if network has been restored.
            if (isSetStoreVideo == true && isStorageExisted == true && isPrevConnectAvailable == false) {
                //the network status before open camera had not been good.
                showToast(R.string.str_nonetwork_connect_has_been_restore);
                // The network came back after the camera opened without one, so camera roll
                // writing is switched off again.
                result.setWriteToCameraRoll(false);
                canRecord = true;
            }

            //check wifi only and exist 3g connection only. and set record will be stop.
            if (isSetWiFiOnly == true && isStorageExisted == true &&
                    QCL_NetworkCheck.is3GConnected() == true &&
                    QCL_NetworkCheck.isWifiConnected() == false) {
                // Wifi-only with only a mobile connection: storing off refuses recording with a
                // message; storing on with a saved type of 2 shows a toast, turns on camera roll
                // writing and returns false without a dialog; any other saved type changes nothing
                // here.
                if (isSetStoreVideo == false) {
                    message = getString(R.string.str_wifi_disconnect_unable_to_record_video);
                    isBackToPrevious = true;
                    canRecord = false;
                    result.setWriteToCameraRoll(false);
                } else {
                    if (prevNetworkStatus == 2) {
                        //in open camera the network has been connect but disconnected after open camera
                        String showTestString =
                                String.format(getString(R.string.str_wifi_disconnect_video_fragment_not_upload)
                                        , getString(R.string.app_name));
                        showToast(showTestString);
                        result.setWriteToCameraRoll(true);
                        canRecord = false;
                    }
                }
            }
        }


        // A dialog appears only for the two refusals that set message; its OK stops capture with
        // true.
        if (message != null) {
            final boolean finalIsBackToPrevious = isBackToPrevious;
            QBU_DialogManager.showMessageDialog(QphotoFileTransferService.this,
                    getString(R.string.app_name), message, R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (finalIsBackToPrevious == true) {
                                CameraEventManager.ICameraControlInterface cameraControlInterface =
                                        CameraEventManager.getInstance().getCameraControlInterface();
                                if (cameraControlInterface != null) {
                                    cameraControlInterface.StopCapture("checkOnRecordingStart", true);
                                }

                            }
                        }
                    });
        }

        //After all check, set the status to sharepreference.
        SharedPreferences preferences = getSharedPreferences("qphoto_preferences", MODE_PRIVATE);
        // Saves the connection type seen at this check; commit writes it synchronously before
        // returning.
        preferences.edit().putInt("network_type_on_record_start"
                , QCL_NetworkCheck.getConnectiveType()).commit();

        return canRecord;
    }


    /**
     * Records in mNetworkDisConnectTime when the network became unusable during recording, or -1
     * when it is usable, for update to compare against DEFAULT_MERGE_VIDEO_EXPIRED_TIME. Nothing
     * is recorded when free storage is at or below the threshold, so the previous value stays.
     */
    private final void checkOnRecording(int networkType) {
        boolean isStorageExisted;
        long setLongTimeStamp = -1;

        //internal storage is enough.
        isStorageExisted =
                (QCL_StorageHelper.getFreeSDSize(this, true) > 83886080L)
                        ? true : false;
        //save video on storage.
        boolean isSetStoreVideo = Utils.getSharedPreferenceBoolean(this
                , "qphoto_preferences"
                , "store_video_when_network_speed_lag"
                , true);
        //ONLY WIFI
        boolean isSetWiFiOnly = Utils.getSharedPreferenceBoolean(this
                , "qphoto_preferences"
                , "wifi_only"
                , false);
        // Type 2 always counts as usable and type 3 only with wifi-only off; type 3 with wifi-only
        // on, or any other type, counts as unusable.
        boolean isNetworkOK = (networkType == 2 ||
                (networkType == 3 && isSetWiFiOnly == false)) ?
                true : false;

        if (isStorageExisted == true) {
            if (isSetStoreVideo == true) {
                if (isNetworkOK == true) {
                    setLongTimeStamp = -1;
                } else {
                    // Every call with an unusable network stamps the current time again,
                    // restarting the expiry window; types 1 and 3 show different warnings.
                    setLongTimeStamp = System.currentTimeMillis();
                    if (networkType == 1) {
                        showToast(R.string.str_unstable_network_connect_record_will_stop);
                    } else if (networkType == 3) {
                        showToast(R.string.str_unstable_wifi_record_stop_record_stop_few_second);
                    }
                }
            } else  //not store video on phone storage when network is disconnected.
            {
                if (isNetworkOK == false) {
                    setLongTimeStamp = System.currentTimeMillis();
                    showToast(R.string.str_unstable_network_connect_record_will_stop);
                } else {
                    setLongTimeStamp = -1;
                }
            }
            mNetworkDisConnectTime = setLongTimeStamp;
            DebugLog.log("MergeVideo setDisConnectTime:"+mNetworkDisConnectTime);
        }
    }

    /**
     * Runs the recording-time network check only while the camera interface reports state 5; the
     * flag it returns is never set, so the result is always false.
     */
    public final boolean notifyNetworkChange(int networkType) {
        DebugLog.log("notifyNetworkChange, networkType:"+networkType);
        CameraEventManager.ICameraControlInterface icameraControlInterface =
                CameraEventManager.getInstance().getCameraControlInterface();
        boolean isForceBackToPrevActivity = false;
        if (icameraControlInterface != null) {
            // state 5: camera is recording
            if (icameraControlInterface.getCameraState() == 5) {
                checkOnRecording(networkType);
            }
        }
        return isForceBackToPrevActivity;
    }

    private static final String TAG = "FileTransferService";
    /**
     * Single-thread executor that runs one transfer task at a time; created by
     * serviceInitRunnable.
     */
    private ThreadPoolExecutor mTaskExecuteThreadPool = null;
    private static final int DEFAULT_THREAD_POOL_SIZE = 1;

    private Thread mTaskPublishThread = null;
    private TaskPublisher mTaskPublisher = null;

    private static final String CONTROL_THREAD_NAME = "TransferTaskProcessThread";
    private HandlerThread mControlProcessThread = null;
    private Handler mControlHandler = null;

    /**
     * Queued tasks keyed by database uid; hasTaskExecuting reports whether it holds any entry.
     */
    private ConcurrentHashMap<Integer, QphotoBaseTransferTask> mActiveTaskMap = null;
    /**
     * Queue scanned by the publisher and by prepareMergeVideo; every removal path here takes a
     * task out of both this list and mActiveTaskMap.
     */
    private CopyOnWriteArrayList<QphotoBaseTransferTask> mDataList = null;

    /**
     * Progress record of the most recently added group; replaced in addTask when the group id
     * changes.
     */
    private CaptureGroupSizeInfo currentSizeInfo = null;
    /**
     * Queue length that triggers the unstable-network warning in addTaskInternal.
     */
    private static final int DEFAULT_TASK_QUEUE_ALARM_SIZE = 3;
    /**
     * prepareMergeVideo merges only when the queue holds more than this many tasks.
     */
    private static final int DEFAULT_TASK_QUEUE_MAX_SIZE = 6;
    /**
     * Allows one recording-stop dialog at a time; cleared by that dialog's OK button.
     */
    private boolean mIsShowAlertDialog = false;
    /**
     * Time of the last unusable-network report from checkOnRecording, or -1 for none.
     */
    private long mNetworkDisConnectTime = -1;
    /**
     * Milliseconds of unusable network after which update treats a merge as overdue.
     */
    private static final int DEFAULT_MERGE_VIDEO_EXPIRED_TIME = 15 * 1000;

    private final IBinder mBinder = new QphotoFileTransferServiceBinder();


    /**
     * Pool for MergeVideo jobs, recreated on demand by both merge methods.
     */
    private QCL_ThreadPool mThreadPool = null;

    /**
     * Receives MergeVideo outcomes. Result 0 deletes the group's rows, moves the merged file into
     * the public DCIM directory, queues it with the shared upload service for the group's server
     * and deletes the source fragments. Result 2 only deletes the group's rows, and other results
     * change nothing.
     */
    private MergeVideo.IMergeVideoResultCallback mMergeVideoResultCallback =
            new MergeVideo.IMergeVideoResultCallback() {
                @Override
                public void onMergeStart() {
                    DebugLog.log("MergeVideo onMergeStart");
                }

                @Override
                public void onMergeEnd(ArrayList<String> sourceList, int result
                        , String destPath
                        , int groupId
                        , String serverUniqueId) {
                    final Context context = QphotoFileTransferService.this;
                    DebugLog.log("MergeVideo onMergeEnd, result:"+result);
                    for(String s : sourceList){
                        DebugLog.log("MergeVideo onMergeEnd source:"+s);
                    }
                    if (result == 0) {
                        //delete group id from database
                        VideoUploadDatabaseManager dbManager = new VideoUploadDatabaseManager(context);
                        dbManager.deletByGroupId(groupId);

                        boolean isNetworkAvailable = QCL_NetworkCheck.networkIsAvailable(context);
                        String savePath;
                        QCL_Server server;
                        QBW_ServerController serverctl = new QBW_ServerController(context);
                        // A null server id falls back to the app's current server.
                        if (serverUniqueId != null) {
                            server = serverctl.getServer(serverUniqueId);
                        } else {
                            server = QPhotoManager.getInstance().getCurrentServer();
                        }

                        // With a network the upload folder comes from the server session; offline
                        // it falls back to the saved default_upload_folder, empty when unset.
                        if (isNetworkAvailable) {
                            savePath = QBW_SessionManager.acquireSingletonObject()
                                    .acquireSession(server
                                            , new QBW_CommandResultController())
                                    .getDefaultUploadPath();
                        } else {
                            SharedPreferences preferences =
                                    getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                            savePath = preferences.getString("default_upload_folder", "");
                        }

                        UploadService uploadService = CommonResource.getUploadService();
                        // Without an upload service, a server or the merged file, the rows are
                        // already gone but the files stay where they are.
                        if (uploadService != null && server != null) {
                            File f = new File(destPath);
                            if (f.exists() == true) {
                                String fileName = FilenameUtils.getName(destPath);
                                File dcimFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName);
                                try {
                                    // FileUtils.moveFile fails when the destination exists, so an
                                    // existing DCIM file of the same name is overwritten by
                                    // copying, and the merged file is then deleted.
                                    if(dcimFile.exists() == true){
                                        FileUtils.copyFile(f, dcimFile);
                                        FileUtils.forceDelete(f);
                                        DebugLog.log("MergeVideo copy to DCIM ok");
                                    }else{
                                        FileUtils.moveFile(f, dcimFile);
                                        DebugLog.log("MergeVideo move to DCIM ok");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    DebugLog.log(e);
                                    // On a failed copy or move the upload is skipped and the
                                    // source fragments are kept.
                                    return;
                                }
                                FileItem fileItem = FileItem.valueOf(dcimFile);
                                fileItem.setTargetPath(savePath);
                                uploadService.addUploadItem(new TransferTaskParam("onMergeEnd"
                                        , TransferTaskParam.ActionTodo.CAMERA_UPLOAD
                                        , server
                                        , fileItem
                                        , savePath
                                        , 0)
                                        , true);
                                // Source fragments are deleted only after the merged file has been
                                // queued for upload.
                                for (String source : sourceList) {
                                    f = new File(source);
                                    if (f.exists() == true) {
                                        f.delete();
                                    }
                                }
                                showToast("Merge Video ok and Move file to " +
                                        dcimFile.getAbsolutePath());
                            }
                        }
                    } else if (result == 2) {
                        VideoUploadDatabaseManager dbManager = new VideoUploadDatabaseManager(context);
                        dbManager.deletByGroupId(groupId);
                        DebugLog.log("MergeVideo Merge file was not found or incomplete, delete groupID:"+groupId+" from DB");
                    }
                }
            };


    /**
     * Environment checks answered for the camera: recordability comes from checkOnRecordingStart,
     * and an executing task means any entry in mActiveTaskMap.
     */
    private CameraEventManager.ICameraEnvironmentCheck mCameraOperationCallback =
            new CameraEventManager.ICameraEnvironmentCheck() {
                @Override
                public boolean isNetworkAvailable() {
                    return QCL_NetworkCheck.networkIsAvailable(QphotoFileTransferService.this);
                }

                @Override
                public void isVideoRecordable(RecordStateRunnable postRundable) {

                }

                @Override
                public CameraEventManager.VideoRecordableState isVideoRecordable() {
                    CameraEventManager.VideoRecordableState tState =
                            new CameraEventManager.VideoRecordableState();
                    // checkOnRecordingStart fills in the camera roll choice on the state, and its
                    // verdict becomes canStartRecord.
                    boolean canStart = checkOnRecordingStart(tState);
                    tState.setCanStartRecord(canStart);
                    return tState;
                }

                @Override
                public boolean hasTaskExecuting() {
                    return (mActiveTaskMap.size() > 0)
                            ? true : false;
                }

                @Override
                public void overlayShowcaseRequest(int id, Activity act) {

                }
            };
}
