/*
 * Runs transfer work for two task groups, download and upload, each owned by a TaskManager that
 * the service builds in onCreate and tears down in onDestroy. Callers bind, then either call a
 * manager directly through doWith or queue calls through doAsyncWith, which turns each call into a
 * Runnable that runs on one control thread. Managers call back through TransferServiceCallback to
 * request state checks or run code on that thread, and hand the actual transfer work to a
 * four-thread pool. Connectivity broadcasts are passed on so managers can react to network
 * changes.
 */
package com.zendavel.qphoto.service.transfer_v2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.DownloadTaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TransferServiceV2 extends Service{

    public static final boolean ShowLog = true;
    public static final String TAG = "TransferServiceV2";

    /**
     * Message codes read by mHandler: a state check for one group or for all, a queued call from
     * doAsyncWith, and a Runnable posted by a manager.
     */
    private static final int MSG_CHECK_TASK =0;
    private static final int MSG_DO_MANAGER_FUNCTION=1;
    private static final int MSG_DO_MANAGER_CALLBACK_TASK=2;

    /**
     * 1000 * 60 * 10 = 600000 ms, so idle pool threads and the control thread may end after ten
     * minutes without work.
     */
    private static final int ThreadALiveTime = 1000 * 60 * 10;
    /**
     * Core and maximum pool size are both this value, so no more than four transfers run at the
     * same time.
     */
    private static final int ThreadLimitation=4;


    private BlockingQueue<Runnable> mTaskQueue;
    private ThreadPoolExecutor mTaskExecutor;

    private HashMap< Integer,Runnable > mGroupTaskMap;
    /**
     * LinkedHashMap keeps insertion order, so every loop over the managers visits Download before
     * Upload, matching the order of the puts in onCreate.
     */
    private LinkedHashMap< Integer,TaskManager > mManagers;
    private final IBinder mBinder = new Binder();

    /**
     * Returned from onBind so a bound client can get the running service instance in the same
     * process and call doWith or doAsyncWith on it.
     */
    public class Binder extends android.os.Binder
    {
        public TransferServiceV2 getService(){
            return TransferServiceV2.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogInternal("onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogInternal("onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogInternal("onStartCommand");
        // If the system kills the process, the service is not restarted on its own; it comes back
        // only through a new start or bind.
        return Service.START_NOT_STICKY;
    }

    /* ------------------------------------ Task Control Thread ------------------------------------- */
    private QCL_EasyHandlerThread mThread;
    /**
     * Runs on the control thread, so all queued manager calls and state checks run one at a time
     * in the order they were sent.
     */
    private Handler.Callback mHandler = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what)
            {
                case MSG_CHECK_TASK:{
                    // Group numbers start at 0 (Upload is 0), so 0 checks only the upload manager
                    // and any negative arg1 checks every manager.
                    if( message.arg1>=0) {
                        checkExecutorState(message.arg1);
                    }
                    else {
                        checkExecutorState();
                    }
                    return true;
                }
                case MSG_DO_MANAGER_FUNCTION: {
                    executeMessageWithRunnable(message);
                    return true;
                }
                case MSG_DO_MANAGER_CALLBACK_TASK: {
                    executeMessageWithRunnable(message);
                    // Unlike the other cases this returns false, which under Handler.Callback lets
                    // the handler's own handleMessage see the message as well.
                    return false;
                }
                default:{
                    return false;
                }
            }
        }
    };
    /* ------------------------------------ End Task Control Thread ------------------------------------- */
    @Override
    public void onCreate() {
        super.onCreate();

        // The control thread must exist before the managers are built, since their callbacks post
        // to mThread.useHandler().
        mThread = new QCL_EasyHandlerThread("Transfer Control Thread", Thread.NORM_PRIORITY, ThreadALiveTime, mHandler);

        mTaskQueue = new LinkedBlockingDeque<>();
        // Core and max size ThreadLimitation, keep-alive ThreadALiveTime ms, backed by
        // an unbounded deque.
        mTaskExecutor = new ThreadPoolExecutor(ThreadLimitation, ThreadLimitation, ThreadALiveTime, TimeUnit.MILLISECONDS, mTaskQueue);
        // Lets even core threads end after the keep-alive time, so an idle service keeps no pool
        // threads alive.
        mTaskExecutor.allowCoreThreadTimeOut(true);

        // Both managers get the shared mMangerCallback, which is their only path to the control
        // thread and the pool.
        mManagers = new LinkedHashMap<>();
        DownloadTaskManager download = new DownloadTaskManager(this,TaskGroup.Download, mMangerCallback);
        mManagers.put(TaskGroup.Download,download);

        UploadTaskManager upload = new UploadTaskManager(this,TaskGroup.Upload, mMangerCallback);
        mManagers.put(TaskGroup.Upload,upload);

        // Runs on the main thread after both managers are registered, so onServiceStart in one
        // manager can already see the other in mManagers.
        checkOnServiceStart();

        checkExecutorState();

        // Registered last, so no network change can reach the managers before they have started
        // and been checked.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Hands each change of connection to the managers through QPhotoManager.notifyNetworkChange,
     * so tasks held back without a network start again. The state at registration is not a
     * change.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                QPhotoManager.getInstance().notifyNetworkChange(QCL_NetworkCheck.getConnectiveType(context));
            }
        }
    };

    /**
     * Tells each manager, in map order, that the service has just been created.
     */
    private void checkOnServiceStart()
    {
        for (TaskManager manager : mManagers.values()) {
            manager.onServiceStart();
        }
    }

    @Override
    public void onDestroy() {
        LogInternal("On Transfer Service destroy");
        // Unregistered first so no network change arrives while the managers are shutting down.
        unregisterReceiver(mNetworkReceiver);
        for(TaskManager manager: mManagers.values()) {
            manager.onServiceDestroy();
        }
        // shutdown lets tasks already queued finish but refuses new ones; a later submitTask then
        // throws RejectedExecutionException.
        mTaskExecutor.shutdown();
        mThread.quit();
        LogInternal("On Transfer Service destroy end");
    }

    /**
     * Synchronized because onCreate calls the all-group form on the main thread while
     * MSG_CHECK_TASK calls these forms on the control thread. A group with no manager is ignored.
     */
    private synchronized void checkExecutorState(int group) {

        TaskManager target = mManagers.get(group);
        if (target != null) {
            target.checkManagerState();
        }
    }

    private synchronized void checkExecutorState() {
        for(TaskManager manager: mManagers.values()) {
            manager.checkManagerState();
        }

    }


    /**
     * Runs on the caller's thread rather than through the control thread, so managers get
     * onNetworkChange in map order right away.
     */
    public void notifyNetworkChange( int networkPolicy )
    {
        for(TaskManager manager: mManagers.values()){
            manager.onNetworkChange(networkPolicy);
        }
    }


    /**
     * Source-only annotation used as a holder for the group numbers that key mManagers; Upload is
     * 0 and Download is 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskGroup{

        int Download =1;
        int Upload=0;
    }

    /**
     * Links a group number to the TaskManager type stored under it, so doWith and doAsyncWith
     * return the right type without a cast at the call site.
     */
    public static class Key<T extends TaskManager> {

        int taskGroup;

        public Key(int taskGroup){
            this.taskGroup = taskGroup;
        }
    }

    /**
     * Each key's type must match the manager put under its group in onCreate; the unchecked cast
     * in doWith depends on that.
     */
    public static final Key<DownloadTaskManager> Download = new Key<DownloadTaskManager>(TaskGroup.Download);
    public static final Key<UploadTaskManager> Upload = new Key<UploadTaskManager>(TaskGroup.Upload);

    /**
     * The wrapper looks up its manager when it is created, so it needs onCreate to have run. Every
     * call on it returns at once and runs later on the control thread.
     */
    public <T extends TaskManager> ServiceTaskSubmit doAsyncWith(Key<T> groupInfo){
        return new ServiceTaskSubmit(groupInfo.taskGroup);
    }

    /**
     * Returns the manager itself, so its methods run on the caller's thread and are not ordered
     * with queued calls. It needs onCreate to have run, because mManagers is only created there.
     */
    public <T extends TaskManager> T doWith(Key<T> groupInfo){
        return (T)mManagers.get(groupInfo.taskGroup);
    }

    /**
     * Each method wraps one manager call in a Runnable and queues it, so calls made from one
     * thread run in the same order, after any messages already queued.
     */
    @SuppressWarnings("unchecked")
    public class ServiceTaskSubmit implements ITransferTaskControl {
        TaskManager manager = null;
        int group;

        @SuppressWarnings("unchecked")
        ServiceTaskSubmit(int groupInfo) {
            group = groupInfo;
            // Resolved once, so the group must have a manager by the time this wrapper is created.
            manager = mManagers.get(group);
        }

        /**
         * If the control thread has not been created yet, postMessage drops the message and the
         * call never runs.
         */
        private void sendRunnable(Runnable runnable) {
            Message message = Message.obtain();
            message.what = MSG_DO_MANAGER_FUNCTION;
            message.obj = runnable;
            postMessage(message);

        }

        @Override
        public void addTask(final TransferTask task) {
            // Parameters are final so the Runnable can capture them; the manager sees the values
            // as they were when the call was queued.
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.addTask(task);
                }
            });

        }

        @Override
        public void removeTask(final int id) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.removeTask(id);
                }
            });
        }

        @Override
        public void startTask(final int id) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.startTask(id);
                }
            });

        }

        @Override
        public void stopTask(final int id) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.stopTask(id);
                }
            });
        }

        @Override
        public void retryTask(final int id) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.retryTask(id);
                }
            });
        }

        @Override
        public void changeNetworkPolicy(final int newNetworkPolicy, final int id) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.changeNetworkPolicy(newNetworkPolicy, id);
                }
            });
        }

        @Override
        public void startAllUncompletedTask() {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.startAllUncompletedTask();
                }
            });

        }

        @Override
        public void changeUncompletedNetworkPolicy(final int networkPolicy) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.changeUncompletedNetworkPolicy(networkPolicy);
                }
            });
        }

        @Override
        public void retryAllUncompletedTask() {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.retryAllUncompletedTask();
                }
            });
        }

        @Override
        public void stopAllUncompletedTask() {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.stopAllUncompletedTask();
                }
            });

        }

        @Override
        public void removeAll() {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.removeAll();
                }
            });
        }

        @Override
        public void removeAllComplete() {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.removeAllComplete();
                }
            });
        }

        @Override
        public void removeAllWithServer(final String serverId) {
            sendRunnable(new Runnable() {
                @Override
                public void run() {
                    manager.removeAllWithServer(serverId);
                }
            });

        }

    }

    /**
     * Implemented by mMangerCallback and given to each manager. Use the first two methods to get
     * back onto the control thread and submitTask to run work on the pool.
     */
    public interface TransferServiceCallback {

        void notifyTaskCheckManagerState(int group);//from manager to service
        void postRunnableToService(Runnable runnable);
        void submitTask(Runnable task);
    }

    private TransferServiceCallback mMangerCallback = new TransferServiceCallback() {


        @Override
        public void notifyTaskCheckManagerState(int group) {
            Message message = Message.obtain();
            message.what = MSG_CHECK_TASK;
            message.arg1 = group;
            mThread.useHandler().sendMessage(message);
        }

        @Override
        public void postRunnableToService(Runnable runnable) {
            Message message = Message.obtain();
            message.what = MSG_DO_MANAGER_CALLBACK_TASK;
            message.obj = runnable;
            mThread.useHandler().sendMessage(message);
        }


        // The pool's submit wraps the Runnable in a Future that is thrown away, so any exception
        // from it stays in that Future and never reaches the pool thread.
        @Override
        public void submitTask(Runnable runnable) {
            if( mTaskExecutor != null) {
                mTaskExecutor.submit(runnable);
            }

        }

    };

    /**
     * Both branches run the Runnable inline on the control thread and differ only in the log line;
     * a message whose obj is not a Runnable is ignored.
     */
    private void executeMessageWithRunnable(Message manageMessage) {
        if( manageMessage.what== MSG_DO_MANAGER_FUNCTION)
        {
            LogInternal("executeMessageWithRunnable async call");
            if( manageMessage.obj instanceof Runnable){
                Runnable task = (Runnable)manageMessage.obj;
                task.run();
            }
        }
        else if( manageMessage.what==MSG_DO_MANAGER_CALLBACK_TASK)
        {
            LogInternal("executeMessageWithRunnable from manager");
            if( manageMessage.obj instanceof Runnable){
                Runnable task = (Runnable)manageMessage.obj;
                task.run();
            }
        }
    }

    /**
     * Sends to the control thread only after onCreate has created it; before that the message is
     * dropped without notice.
     */
    private void postMessage(Message msg) {

        if(mThread != null) {
            mThread.useHandler().sendMessage(msg);
        }

    }

    /**
     * ShowLog is a compile-time constant, so when it is false the logging call is left out
     * entirely.
     */
    private void LogInternal( String log){
        if( ShowLog) {
            Log.i(TAG, log);
        }
    }
}
