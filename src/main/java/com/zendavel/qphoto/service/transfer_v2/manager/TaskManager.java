/*
 * Base for a group of transfer tasks. It holds the group id, context and service callback, and
 * sends status, progress and list-structure events to registered TransferStateListener objects.
 * Subclasses report changes through the dispatch methods. notifiedDataSetChange schedules a
 * delayed message on a main-looper Handler, whose callback has the service run prepareTaskList and
 * then dispatchStructChange. Listener access is guarded by the mListeners lock.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.service.transfer_v2.ITransferTaskControl;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.ArrayList;

public abstract class TaskManager implements ITransferTaskControl {

    /**
     * Delay in milliseconds before a queued list rebuild fires; calls within this window merge
     * into one rebuild.
     */
    private static final int DELAY_TIMES = 100;
    public final ArrayList<TransferStateListener> mListeners = new ArrayList<>();
    protected int taskGroup;
    protected Context mContext;
    protected TransferServiceV2.TransferServiceCallback mCallback;
    protected Handler mListUpdateHandler = null;
    private boolean isUpToDate = false;
    private final int MSG_POST_UI_UPDATE = 1024;
    private Handler.Callback mListUpdateHandlerCallback = new

            Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == MSG_POST_UI_UPDATE) {
                        // Drops the other rebuild messages still queued, so a burst becomes one
                        // rebuild: calls at 0, 30 and 60 ms queue messages for 100, 130 and 160
                        // ms, and the one handled at 100 ms removes the other two.
                        mListUpdateHandler.removeMessages(MSG_POST_UI_UPDATE);
                        // The rebuild is not run in this main-thread handler; it is handed to the
                        // service callback.
                        mCallback.postRunnableToService(new Runnable() {
                            @Override
                            public void run() {
                                TaskList taskList = prepareTaskList();
                                dispatchStructChange(taskList);
                            }
                        });
                    }

                    // Returning true marks every message as handled, unknown ones included, so the
                    // Handler's own handleMessage is not called.
                    return true;
                }
            };

    public TaskManager(Context context, int taskCategory, TransferServiceV2.TransferServiceCallback callback) {
        this.taskGroup = taskCategory;
        mContext = context;
        mCallback = callback;
        // Bound to the main looper, so messages are handled on the main thread whichever thread
        // builds the manager.
        mListUpdateHandler = new Handler(Looper.getMainLooper(), mListUpdateHandlerCallback);
    }

    protected FileTransferDB useDatabase() {
        return FileTransferDB.getInstance(mContext);
    }

    public abstract void onServiceStart();

    public abstract void onServiceDestroy();

    protected void notifyService() {
        mCallback.notifyTaskCheckManagerState(taskGroup);
    }

    public abstract void checkManagerState();

    public abstract void onNetworkChange(int args);

    public abstract TaskList getTaskList();

    public abstract TaskList prepareTaskList();

    public abstract long getCompleteCount();

    public abstract long getUncompletedCount();

    /**
     * True only when QCL_NetworkCheck reports type 3 or 2; any other value counts as no
     * connection.
     */
    protected boolean hasNetWorkConnection() {
        int connectionType = QCL_NetworkCheck.getConnectiveType(mContext);
        return connectionType == 3 || connectionType == 2;
    }

    public void addTransStateListener(TransferStateListener
                                              listener) {
        synchronized (mListeners) {
            // A listener that is already registered is not added again, so it still gets each
            // event once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeTransferStateListener(TransferStateListener
                                                    listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    protected void dispatchStatusChange(int taskId, int status) {
        synchronized (mListeners) {
            // Listeners run while the lock is held; a callback that adds or removes listeners on
            // this thread would change the list during the for-each loop and make it fail.
            for (TransferStateListener listener : mListeners) {
                listener.onTaskStatusChange(this.taskGroup, taskId, status);
            }
        }
    }

    protected void dispatchStructChange(TaskList list) {
        synchronized (mListeners) {
            for (TransferStateListener listener : mListeners) {
                listener.onTaskStructChange(this.taskGroup, list);
            }
        }
    }

    protected void dispatchProgressChange(int
                                                  taskId, long transferredFileSize, long
                                                  totalFileSize, float averageSpeed) {
        synchronized (mListeners) {
            for (TransferStateListener listener : mListeners) {
                listener.onTaskProgressChange(this.taskGroup, taskId, transferredFileSize, totalFileSize, averageSpeed);
            }
        }
    }

    protected void notifiedDataSetChange() {
        //protect UI call too fast
        mListUpdateHandler.sendEmptyMessageDelayed(MSG_POST_UI_UPDATE, DELAY_TIMES);
    }

    protected void submitTaskToService(Runnable task) {
        mCallback.submitTask(task);
    }

    public static class TaskList {
        public ArrayList<TransferTask> uncompleted = new ArrayList<>();
        public ArrayList<TransferTask> complete = new ArrayList<TransferTask>();

        public void clear() {
            uncompleted.clear();
            complete.clear();
        }

        /**
         * Shallow copy: new lists hold the same TransferTask references, so the copy can be
         * cleared without touching this one while the task objects stay shared.
         */
        public TaskList copy() {
            TaskList ret = new TaskList();
            ret.uncompleted.addAll(uncompleted);
            ret.complete.addAll(complete);
            return ret;
        }
    }
}
