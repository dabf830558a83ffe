/*
 * Bound Android service that keeps one executor per task group and routes every transfer task to
 * the executor of its group. onCreate starts a HandlerThread and posts MSG_INIT, so init runs off
 * the main thread: it builds the executors, reloads every stored task from FileTransferDatabase
 * into them and then wakes each executor once. The addTask methods store a new task to obtain its
 * uid, map its type or action to a group with getProcessGroup and hand it to that group's
 * executor. Most other public methods look up the named group's executor and forward to it,
 * returning null or false or doing nothing when the group has none. Clients reach the instance
 * through the Binder returned by onBind.
 */
package com.zendavel.qphoto.service.transfer_v2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zendavel.qphoto.database.FileTransferDatabase;
import com.zendavel.qphoto.service.transfer_v2.componet.DownloadTaskExecutor;
import com.zendavel.qphoto.service.transfer_v2.componet.ITransferTaskExecutor;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.LocalAlbumUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoDownloadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskListSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.componet.UploadDummyGroupExecutor;
import com.zendavel.qphoto.service.transfer_v2.componet.UploadExecutor;
import com.zendavel.qphoto.service.transfer_v2.componet.VideoInstantGroupTask;
import com.zendavel.qphoto.service.transfer_v2.componet.VideoInstantUploadExecutor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class TransferService extends Service {
    /**
     * Source-only int constants that name executor groups and double as keys of mExecutors; None
     * is the -1 that getProcessGroup returns for a task no group takes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskGroup {
        int Upload = 0;
        int Download = 1;
        int VideoInstantUpload = 2;
        int UploadGroup = 1024;
        int None = -1;
    }

    /**
     * Message codes handled by HandleControlMessage on the control thread.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_ADD_ITEM = 2;
    private static final String TAG = "TransferService";

    /**
     * Set true only after init has built the executors, reloaded tasks and woken every executor.
     */
    private boolean isInit = false;

    private HandlerThread mControlProcessThread = null;
    private Handler mControlHandler = null;
    private TransferService.HandleControlMessage msgCallback = new TransferService.HandleControlMessage();

    /**
     * Keyed by TaskGroup value; built in init, so the forwarding methods below that dereference it
     * need init to have run first.
     */
    HashMap<Integer, ITransferTaskExecutor> mExecutors;
    /**
     * Created on first use by database(); go through that method rather than this field.
     */
    FileTransferDatabase transferDatabase = null;

    /**
     * Local binder: a client in the same process casts it to Binder and calls getService to get
     * this instance directly.
     */
    private final android.os.IBinder mBinder = new TransferService.Binder();

    public TransferService() {

    }

    public class Binder extends android.os.Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }

    @Nullable
    @Override
    public android.os.IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v(TAG, "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reuses a control thread that is still alive and starts a new one otherwise.
        if (mControlProcessThread == null || !mControlProcessThread.isAlive()) {
            mControlProcessThread = new HandlerThread("TransferService control thread");
            mControlProcessThread.start();
        }
        if (mControlProcessThread != null) {
            if (mControlHandler != null) {
                mControlHandler = null;
                mControlHandler.removeCallbacksAndMessages(null);
            }
            // The handler runs HandleControlMessage on the control thread's looper, so the work it
            // dispatches stays off the main thread.
            mControlHandler = new Handler(mControlProcessThread.getLooper(), msgCallback);
        }
        // init is posted rather than called, so onCreate returns at once and init runs later on
        // the control thread.
        mControlHandler.sendEmptyMessage(MSG_INIT);
    }

    private class HandleControlMessage implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    init();
                    break;
                case MSG_ADD_ITEM:

                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which for a plain
            // Handler does nothing.
            return false;
        }
    }

    private synchronized void init() {
        // The map is emptied first, so each group below is given a new executor on every init.
        if (mExecutors == null) {
            mExecutors = new HashMap<>();
        } else {
            mExecutors.clear();
        }


        if (mExecutors.get(TaskGroup.Upload) == null) {
            mExecutors.put(TaskGroup.Upload, new UploadExecutor(this));
        } else {
            mExecutors.get(TaskGroup.Upload).release();
        }


        if (mExecutors.get(TaskGroup.VideoInstantUpload) == null) {
            mExecutors.put(TaskGroup.VideoInstantUpload, new VideoInstantUploadExecutor(this));
        } else {
            mExecutors.get(TaskGroup.VideoInstantUpload).release();
        }


        // The group executor receives this service for both constructor parameters and is kept in
        // a local so prepareInitializeDisplayList can be called after the reload.
        UploadDummyGroupExecutor groupExecutor = new UploadDummyGroupExecutor(this, this);
        if (mExecutors.get(TaskGroup.UploadGroup) == null) {
            mExecutors.put(TaskGroup.UploadGroup, groupExecutor);
        } else {
            mExecutors.get(TaskGroup.UploadGroup).release();
        }


        if (mExecutors.get(TaskGroup.Download) == null) {
            mExecutors.put(TaskGroup.Download, new DownloadTaskExecutor(this));
        } else {
            mExecutors.get(TaskGroup.Download).release();
        }


        // Reloads with notify false and isFromInit true, so tasks are queued without a wake-up per
        // task; a task whose uid is not -1 is not stored again.
        ArrayList<TransferTask> list = database().queryAll();
        for (TransferTask task : list) {
            addTaskInternal(task, false, true);
        }

        // Called only after every stored task has been handed to its executor.
        groupExecutor.prepareInitializeDisplayList();


        // One notifyDataSetChange(true) per executor takes the place of the per-task notifications
        // skipped during the reload.
        for (ITransferTaskExecutor executor : mExecutors.values()) {
            executor.notifyDataSetChange(true);
        }

        isInit = true;
    }

    @TaskGroup
    public static int getProcessGroup(TransferTask task) {
        // Checked by type before the action switch, so such a task goes to UploadGroup whatever
        // its action.
        if (task instanceof VideoInstantGroupTask) {
            return TaskGroup.UploadGroup;
        } else {
            // map task action to its executor group
            switch (task.getAction()) {
                // Actions 1, 3, 5 and 6 go to Upload, 2 to Download and 4 to VideoInstantUpload;
                // any other action falls through to -1, which has no executor, so addTaskInternal
                // stores such a task but queues it nowhere.
                case 1:
                case 3:
                case 5:
                case 6:

                    return TaskGroup.Upload;
                case 2:

                    return TaskGroup.Download;
                case 4:

                    return TaskGroup.VideoInstantUpload;
            }
        }
        return -1;
    }

    /**
     * Inverse of the action switch for the three action-keyed groups, for example Download gives
     * {2}; UploadGroup, None or any other value gives null because no action list selects them.
     */
    public static int[] getActions(@TaskGroup int group) {
        switch (group) {
            case TaskGroup.Upload:
                return new int[]{1, 6, 3, 5};

            case TaskGroup.Download:
                return new int[]{2};
            case TaskGroup.VideoInstantUpload:
                return new int[]{4};
        }
        return null;
    }


    /**
     * Creates the FileTransferDatabase with this service as context on first use and returns the
     * same one afterwards.
     */
    private FileTransferDatabase database() {
        if (transferDatabase == null) {
            transferDatabase = new FileTransferDatabase(this);
        }
        return transferDatabase;
    }

    // public API for add task
    public <T extends TransferTask> void addTask(T task) {
        // Queues with notify true, so the task's executor is woken at once.
        addTaskInternal(task, true, false);
    }

    public void addTask(String fileName,
                        String serverId,
                        int action,
                        String localPath,
                        String remotePath,
                        String albumId,
                        String fileId,
                        long fileSize,
                        int groupId) {
        // The wifi_only preference is read now and fixed into the task, so changing it later
        // leaves tasks already built with their old policy.
        int networkPolicy = getNetworkPolicyByPreference();
        TransferTask task = new TransferTask.Builder()
                .setName(fileName)
                .setLocalFilePath(localPath)
                .setRemoteFilePath(remotePath)
                .setAlbumId(albumId)
                .setFileId(fileId)
                .setServerID(serverId)
                .setAction(action)
                .setFileSize(fileSize)
                .setGroupId(groupId)
                .setNetworkPolicy(networkPolicy)
                .Build();
        addTaskInternal(task, true, false);
    }

    public void addMyPhotoBucketUpload(String fileName,
                                       String serverId,
                                       String localPath,
                                       String remotePath,
                                       String albumId,
                                       String bucketId) {
        int networkPolicy = getNetworkPolicyByPreference();
        LocalAlbumUploadTask task = new LocalAlbumUploadTask.Builder()
                .setName(fileName)
                .setLocalFilePath(localPath)
                .setRemoteFilePath(remotePath)
                .setAlbumId(albumId)
                .setBucketId(bucketId)
                .setServerID(serverId)
                .setNetworkPolicy(networkPolicy).
                        Build();
        addTaskInternal(task, true, false);
    }

    public void addDownloadTask(String fileName,
                                String serverId,
                                String localPath,
                                String remotePath,
                                String fileId,
                                long fileSize,
                                String code) {
        int networkPolicy = getNetworkPolicyByPreference();
        // Action 2 sends this task to the Download group in getProcessGroup.
        TransferTask task = new TransferTask.Builder()
                .setName(fileName)
                .setLocalFilePath(localPath)
                .setRemoteFilePath(remotePath)
                .setFileId(fileId)
                .setServerID(serverId)
                .setAction(2)
                .setFileSize(fileSize)
                .setCode(code)
                .setNetworkPolicy(networkPolicy)
                .Build();
        addTaskInternal(task, true, false);

    }

    public void addPhotoDownloadTask(String fileName,
                                     String serverId,
                                     String localPath,
                                     String remotePath,
                                     String fileId,
                                     long fileSize,
                                     String imgDLResolution,
                                     String code) {
        int networkPolicy = getNetworkPolicyByPreference();
        // Routed the same way as addDownloadTask through action 2, with the requested image
        // resolution added to the task.
        PhotoDownloadTask task = new PhotoDownloadTask.Builder()
                .setName(fileName)
                .setLocalFilePath(localPath)
                .setRemoteFilePath(remotePath)
                .setFileId(fileId)
                .setServerID(serverId)
                .setAction(2)
                .setFileSize(fileSize)
                .setImgDLResolution(imgDLResolution)
                .setNetworkPolicy(networkPolicy)
                .setCode(code)
                .Build();
        addTaskInternal(task, true, false);

    }

    public void addVideoInstantUploadTask(String fileName,
                                          String serverId,
                                          String localPath,
                                          String remotePath,
                                          String albumId,
                                          int scanid,
                                          int partIndex,
                                          boolean isEndOfSequence) {
        int networkPolicy = getNetworkPolicyByPreference();
        // scanid becomes the task's group id, and partIndex with isEndOfSequence mark where this
        // file sits in that sequence.
        InstantUploadTask task = new InstantUploadTask.Builder()
                .setName(fileName)
                .setLocalFilePath(localPath)
                .setRemoteFilePath(remotePath)
                .setNetworkPolicy(networkPolicy)
                .setAlbumId(albumId)
                .setServerID(serverId)
                .setGroupId(scanid)
                .setPartIndex(partIndex)
                .isEndOfSequence(isEndOfSequence)
                .Build();

        addTaskInternal(task, true, false);
    }

    private synchronized void addTaskInternal(TransferTask task, boolean notify, boolean isFromInit) {

        // A uid of -1 marks a task that was never stored: it is inserted once and takes the row id
        // as uid; if the insert returns -1 the uid stays -1 and the task is still queued.
        if (task.getUid() == -1) {
            // A create time already set is kept; only 0 is replaced with the current time.
            if (task.getCreateTime() == 0) {
                task.setCreateTime(System.currentTimeMillis());
            }
            int task_uid = (int) database().insert(task);
            if (task_uid != -1) {
                task.setUid(task_uid);
            }
        }
        @TaskGroup int processGroup = getProcessGroup(task);
        // Both steps are skipped when mExecutors is not built yet or the group has no executor, so
        // the task is then only stored.
        if (mExecutors != null && mExecutors.get(processGroup) != null) {
            mExecutors.get(processGroup).addTask(task, isFromInit);
        }
        if (notify && mExecutors != null && mExecutors.get(processGroup) != null) {
            mExecutors.get(processGroup).notifyDataSetChange(false);
        }
    }

    public void removeTask(TransferTask task) {
        // The group is derived from the task the same way as in addTaskInternal, so the call
        // reaches the executor that received the task.
        @TaskGroup
        int group = getProcessGroup(task);
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeTask(task.getUid());
        }
    }

    /**
     * Unlike removeTask(task), the caller names the group and the whole list goes to that executor
     * in one call.
     */
    public void removeTask(@TaskGroup int group, List<TransferTask> taskUIDs) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeTask(taskUIDs);
        }
    }

    public void removeAllTask(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeAllTask();
        }
    }

    public void removeAllCompleteTask(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeAllCompleteTask();
        }
    }

    public void retryTask(TransferTask task) {
        @TaskGroup int group = getProcessGroup(task);
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).retryTask(task.getUid());
        }
    }

    public void retryAllUncompletedTask(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).retryAllUncompletedTask();
        }
    }

    public void retryAllUncompletedTask(@TaskGroup int group, boolean retry) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).retryAllUncompletedTask(retry);
        }
    }

    public void stopAllTask(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).stopAllUncompletedTask();
        }
    }

    public void stopTask(TransferTask task) {
        @TaskGroup int group = getProcessGroup(task);
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).stopTask(task.getUid());
        }
    }

    public void deleteAllWithServerId(String serverId) {
        // Runs on every executor, so a server's tasks are removed from each group, UploadGroup
        // included.
        for (ITransferTaskExecutor executor : mExecutors.values()) {
            executor.removeAllTaskOfServer(serverId);
        }
    }

    public void setTransferListChangeListener(@TaskGroup int group,
                                              ITransferTaskExecutor.TransferTaskChangeListener taskChangeListener) {
        // Listeners attach to one group; naming a group without an executor drops the
        // registration.
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).setTaskChangeListener(taskChangeListener);
        }
    }

    public void removeListDataChangeListener(@TaskGroup int group,
                                             ITransferTaskExecutor.TransferTaskChangeListener listener) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeTaskChangeListener(listener);
        }
    }

    public void setTransferProgressListener(@TaskGroup int group,
                                            ITransferTaskExecutor.TransferProgressListener progressListener) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).setTransferProgressListener(progressListener);
        }
    }

    public void removeTransferProgressListener(@TaskGroup int group,
                                               ITransferTaskExecutor.TransferProgressListener progressListener) {
        if (mExecutors.get(group) != null) {
            mExecutors.get(group).removeTransferProgressListener(progressListener);
        }
    }


    /**
     * Returns null for a group that has no executor.
     */
    public TaskListSummary getTaskSummary(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            return mExecutors.get(group).getTaskSummary();
        }
        return null;
    }

    public long getUncompletedTaskCount(String serverFlatId) {
        // Answered by the database rather than an executor, so it works before init has run.
        return database().getTaskUncompleteTaskCount(serverFlatId);
    }

    public long getUncompletedTaskCount(String serverFlatId, int groupId) {
        return database().getTaskCountWithStatus(serverFlatId, groupId);
    }

    public ArrayList<TransferTask> getList(@TaskGroup int group, int direction) {
        if (mExecutors.get(group) != null) {
            return mExecutors.get(group).getTaskList(direction);
        }

        return null;
    }

    public void wakeExecutorUp(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            // Wakes the executor the same way addTask does, without adding a task.
            mExecutors.get(group).notifyDataSetChange(false);
        }
    }

    public boolean hasTaskRunning(@TaskGroup int group) {
        if (mExecutors.get(group) != null) {
            return mExecutors.get(group).hasTaskRunning();
        } else {
            return false;
        }
    }

    public void notifyNetworkChange(int networkType) {
        for (ITransferTaskExecutor executor : mExecutors.values()) {
            // Every executor receives the same networkType unchanged.
            executor.notifyNetworkChange(networkType);
        }
    }

    public int getNetworkPolicyByPreference() {
        SharedPreferences sp = this.getSharedPreferences("qphoto_preferences", MODE_PRIVATE);
        boolean isAllowWifiOnly = sp.getBoolean("wifi_only", false);
        // wifi_only set to true gives policy 1; false or no stored value gives 0.
        return isAllowWifiOnly ? 1 : 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mControlProcessThread != null) {
            // quit drops messages still queued on the control thread, such as an unhandled
            // MSG_INIT, before the executors are released below.
            mControlProcessThread.quit();
        }
        if (mExecutors != null) {
            for (ITransferTaskExecutor executor : mExecutors.values()) {
                executor.release();
            }
        }
    }

}
