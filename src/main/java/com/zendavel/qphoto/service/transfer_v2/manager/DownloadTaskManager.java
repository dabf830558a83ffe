/*
 * Manages download tasks stored in the database and runs at most one of them at a time. Requests
 * such as add, stop, retry or remove rewrite task status rows, then notify the service or dispatch
 * list changes. checkManagerState picks the oldest task with status 2, wraps it in a
 * DownloadTaskRunnable, registers this object as its observer and submits it. Results come back
 * through update(), which maps each error code to a stored status, may spread a status to other
 * tasks, refreshes the notification counts and releases the current runnable. mTaskRunnable and
 * mTaskCache are the shared state, and the runnable is set or cleared only under
 * mTaskReadWriteLock.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.util.Log;

import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.DBStringHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.CancelReason;
import com.zendavel.qphoto.service.transfer_v2.componet.DownloadTaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.ErrorCode;
import com.zendavel.qphoto.service.transfer_v2.componet.SpeedSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskResult;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DownloadTaskManager extends TaskManager implements Observer
{
    private static final String TAG = "DownloadTaskManager";

    /**
     * Guards the check, creation and clearing of mTaskRunnable, so checkManagerState cannot start
     * a second task while update() is releasing the first.
     */
    private Object mTaskReadWriteLock = new Object();
    /**
     * Currently running task, written while holding 'mTaskReadWriteLock'
     */
    private volatile TaskRunnable mTaskRunnable = null;

    /**
     * mAction is passed to status and policy updates, and mQueryAction to queries, counts and
     * deletes; both hold 2.
     */
    private final int mAction[] = new int[]{ 2 };

    private final int mQueryAction[] = new int[]{ 2 };


    /**
     * order: create_time ASC, group_id DESC
     */
    private final String mOrder = "create_time ASC, group_id DESC";

    /**
     * order: create_time ASC
     */
    private final String mExecutOrder = "create_time ASC";

    /**
     * status = 5
     */
    private final String mStopCondition = String.format("%s = %s", "status", 5);

    /**
     * complete status: 1
     */
    private final int mCompleteStatus[] = new int[]{ 1 };

    /**
     * Status filter built from mCompleteStatus with the false flag, the same pairing that
     * getUncompletedCount and the uncompleted list query use; it picks the rows that the
     * AllUncompleted methods rewrite.
     */
    private final String mUncompletedSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mCompleteStatus, false));

    /**
     * waiting status: 2
     */
    private final int mStatusWaiting[] = new int[]{ 2 };

    /**
     * statuses excluded from network retry: 1, 5
     */
    private final int mNetworkRetryStatus[] = new int[]{ 1, 5 };

    /**
     * Same construction over {1, 5}, so status-5 rows are left out as well; used by error
     * propagation and the network-change retry, where stopped tasks must stay as they are.
     */
    private final String mUncompltedExcludeStopSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mNetworkRetryStatus, false));

    /**
     * Whether mTaskCache reflects the database
     */
    private boolean isUpToDate = false;

    /**
     * A single shared TaskList; prepareTaskList clears and refills it in place, so any caller
     * holding it sees later reloads.
     */
    private TaskList mTaskCache = new TaskList();

    public DownloadTaskManager( Context context, int serviceMode, TransferServiceV2.TransferServiceCallback callback )
    {
        super(context, serviceMode, callback );
    }


    /**
     * Observer callback from a DownloadTaskRunnable. UPDATE_STATUS results are only forwarded as
     * progress or status events. Every other error code is final for the task: its status is
     * written to the database before the current runnable is released.
     */
    @Override
    public void update( Observable observable, Object object )
    {
        if( observable instanceof DownloadTaskRunnable && object instanceof TaskResult )
        {
            TaskResult result = (TaskResult)object;

            if( result.errorCode == ErrorCode.UPDATE_STATUS )
            {
                // A SpeedSummary payload means progress; any other payload reports the task's
                // current status.
                if( result.data instanceof SpeedSummary )
                {
                    SpeedSummary speedSummary = (SpeedSummary)result.data;

                    dispatchProgressChange( result.task.getUid(), speedSummary.transferredFileSize, speedSummary.totalFileSize, speedSummary.averageSpeed );
                }
                else
                    dispatchStatusChange( result.task.getUid(), result.task.getStatus() );
            }
            else
            {
                logInternal( "Update called taskId:" + result.task.getUid() + " status:" + result.task.getStatus() + " errorCode:" + result.errorCode );

                Boolean statusChange = false;
                //read errorCode and update database status accordingly
                boolean notifyService = true;
                TransferTask task = result.task;
                switch( result.errorCode )
                {
                    // Cancellation stores 5 unless the reason changes it. TASK_DELETED forces a
                    // full list refresh, and reasons not listed, such as USER_CANCEL, keep 5 and
                    // still notify the service.
                    case ErrorCode.CANCELED:
                        task.setStatus( 5 );
                        switch( result.cancelReason )
                        {
                            // There is no break here: the task goes back to status 2, and the
                            // NETWORK_CHANGE branch below also clears notifyService.
                            case CancelReason.SERVICE_DESTROYED:
                                task.setStatus( 2 );
                            case CancelReason.NETWORK_CHANGE:
                                notifyService = false;
                                break;
                            case CancelReason.TASK_DELETED:
                                statusChange = true;
                                //no need to update status
                                break;
                        }
                        break;
                    // Each error case stores a status on this task. Through handleErrorPropagation
                    // it also applies a status to the other tasks outside statuses 1 and 5, either
                    // all of them or only those of the same server.
                    case ErrorCode.FAILED_NO_FILE_READ_WRITE_PERMISSION:
                        task.setStatus( 27 );
                        handleErrorPropagation( 27 );
                        statusChange = true;
                        break;
                    case ErrorCode.FAILED_SERVER_AUTHFAILED:
                        task.setStatus( 8 );
                        handleErrorPropagation( 8, task.getServerID() );
                        statusChange = true;
                        break;
                    case ErrorCode.FAILED_NO_NETWORK:
                        task.setStatus( 16 );
                        handleErrorPropagation( 16 );
                        statusChange = true;
                        notifyService = false;
                        break;
                    case ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR:
                        task.setStatus( 12 );
                        // Propagates 8 to the server's other tasks, while this task keeps 12.
                        handleErrorPropagation( 8, task.getServerID() );
                        statusChange = true;
                        break;
                    case ErrorCode.FAILED_SETTING_WIFI_ONLY:
                        task.setStatus( 10 );
                        handleErrorPropagation( 10 );
                        statusChange = true;
                        notifyService = false;
                        break;
                    case ErrorCode.FAILED_INSUFFICIENT_SPACE:
                        // Status is 23 when the local path lies inside the download folder and 14
                        // otherwise. The other tasks receive 23 in both cases.
                        if( task.getLocalFilePath().contains( Utils.getDownloadFolder( mContext ) ) )
                        {
                            task.setStatus( 23 );
                            handleErrorPropagation( 23 );
                        }
                        else
                        {
                            task.setStatus( 14 );
                            handleErrorPropagation( 23 );
                        }
                        statusChange = true;
                        break;
                    // No propagation and no list refresh; only this task's status event is sent.
                    case ErrorCode.FAILED_FILE_NOT_EXIST:
                        task.setStatus( 15 );
                        break;
                    // These generic failures all store 6 and affect only this task.
                    case ErrorCode.NOT_SPECIFIC:
                    case ErrorCode.FAILED:
                    case ErrorCode.FAILED_INVALID_PARAM:
                    case ErrorCode.FAILED_NETWORK_CONNECTION_ERROR:
                    case ErrorCode.FAILED_EXCEPTION_THROW:
                        task.setStatus( 6 );
                        break;
                    // Status 1 moves the task from the uncompleted list to the completed list in
                    // prepareTaskList, hence the full refresh.
                    case ErrorCode.SUCCESS:
                        task.setStatus( 1 );
                        statusChange = true;
                        CommonResource.increaseDownloadDisplayCompleteCount();
                        break;
                    // Unknown codes return early. No database write happens, the current runnable
                    // stays set and notifyService is not called.
                    default:
                        logInternal( "update ErrorCode :" + result.errorCode + " not handled, this should not happened" );
                        return;
                }

                // Persists the status chosen above; a cancellation with an unlisted reason stores
                // 5 here.
                useDatabase().updateStatus( task.getUid(), task.getStatus() );

                // Both counts are reread after the write. Example: 3 complete and 2 uncompleted
                // tasks give setDownloadInfo(5, 3, 0, 2).
                int completeCount = (int)getCompleteCount();
                int uncompleteCount = (int)getUncompletedCount();
                CommonResource.setDownloadInfo( completeCount + uncompleteCount, completeCount, 0, uncompleteCount );
                CommonResource.updateNotification( mContext, false );

                //dispatch event
                if( statusChange )
                    refreshAndDispatchStructEvent();
                else
                    dispatchStatusChange( result.task.getUid(), result.task.getStatus() );

                //update taskRunnable and notify service to consume next task
                synchronized( mTaskReadWriteLock )
                {
                    // Clears the slot only when the result belongs to the current runnable and its
                    // task status is not 3. A result for another task id leaves the current
                    // runnable in place.
                    if( task.getUid() == mTaskRunnable.getTask().getUid() &&
                        mTaskRunnable.getTask().getStatus() != 3 )
                    {

                        logInternal( "mTaskRunnable reset null" );
                        mTaskRunnable = null;
                    }
                }

                // notifyService is false for NETWORK_CHANGE, SERVICE_DESTROYED, FAILED_NO_NETWORK
                // and FAILED_SETTING_WIFI_ONLY.
                if( notifyService )
                {
                    logInternal( "notifyService called" );
                    notifyService();
                }
            }
        }
    }

    /**
     * update all tasks of a given serverId whose status is not 1 or 5
     *
     * @param status
     * @param serverUid
     */
    private void handleErrorPropagation( int status, String serverUid )
    {
        //escape quotes so the id cannot break out of the SQL literal
        String safeServerUid = serverUid == null ? null : serverUid.replace( "'", "''" );
        // Example: serverUid a'b yields server_id='a''b' AND followed by the status filter. A null
        // id is formatted as the text null inside the quotes.
        String serverWhere = String.format( "%s='%s' AND %s", "server_id", safeServerUid, mUncompltedExcludeStopSelect );

        useDatabase().updateStatusWithAction( mAction, status, serverWhere );

    }

    /**
     * update all tasks whose status is not 1 or 5
     *
     * @param status
     */
    private void handleErrorPropagation( int status )
    {
        // Unlike the server overload, this applies the status to every matching download task,
        // whatever its server.
        useDatabase().updateStatusWithAction( mAction, status, mUncompltedExcludeStopSelect );
    }

    /**
     * check whether there is any waiting download task AND now have network
     */
    @Override
    public void checkManagerState()
    {
        //no network
        if( !hasNetWorkConnection() )
            return;

        // The check and the creation happen under one lock, so two concurrent calls cannot both
        // see an empty slot and start two tasks.
        synchronized( mTaskReadWriteLock )
        {
            if( mTaskRunnable != null )
                logInternal( "checkManagerState(), current task processing and not finished" );
            else
            {
                // Takes the first task in status {2} by create_time ascending. When none is
                // waiting, it returns with the slot still empty.
                TransferTask task = useDatabase().queryTask( mQueryAction, mStatusWaiting, true, mExecutOrder );

                if( task == null )
                    return;

                mTaskRunnable = new DownloadTaskRunnable( mContext, task );
                logInternal( "next task :" + task.getUid() + " mTaskRunnable created" +  mTaskRunnable );
                // The observer is registered before submission, so a result raised as soon as the
                // runnable starts still reaches update().
                mTaskRunnable.addObserver( this );
                submitTaskToService( mTaskRunnable );
            }
        }
    }

    private boolean isCurrentProcessingTask( int taskId )
    {
        synchronized( mTaskReadWriteLock )
        {
            // False when nothing is running, so callers then skip cancellation.
            return mTaskRunnable != null && mTaskRunnable.getTask().getUid() == taskId;
        }
    }

    @Override
    public TaskList prepareTaskList()
    {
        // The same status list with opposite flags splits the rows into uncompleted and completed,
        // both sorted by mOrder.
        ArrayList<TransferTask> uncomplete = useDatabase().queryList( mQueryAction, mCompleteStatus, false, mOrder );
        ArrayList<TransferTask> complete = useDatabase().queryList( mQueryAction, mCompleteStatus, true, mOrder );

        mTaskCache.clear();
        mTaskCache.uncompleted.addAll( uncomplete );
        mTaskCache.complete.addAll( complete );
        // isUpToDate is set true here and never set back to false in this class, so getTaskList
        // loads from the database only once.
        isUpToDate = true;
        return mTaskCache;
    }

    @Override
    public void addTask( TransferTask task )
    {
        // A new task starts at status 2 with the current time, so mExecutOrder places it after the
        // tasks already queued.
        task.setStatus( 2 );
        task.setCreateTime( System.currentTimeMillis() );
        useDatabase().insert( task );

        //make sure notify service only after insert to database
        notifyService();
        notifiedDataSetChange();
    }

    @Override
    public void removeTask( int taskId )
    {
        //test the task is currently processing
        if( isCurrentProcessingTask( taskId ) )
            cancelRunningTaskCheck( CancelReason.TASK_DELETED );

        // The running task is canceled with TASK_DELETED before its row is deleted.
        useDatabase().delete( taskId );

        notifiedDataSetChange();
    }

    @Override
    public void startTask( int taskId )
    {
        // mStopCondition limits the write to rows whose status is 5, but the status-2 event is
        // dispatched whether or not a row matched.
        useDatabase().updateStatus( taskId, 2, mStopCondition );
        dispatchStatusChange( taskId, 2 );
        notifyService();
    }

    @Override
    public void stopTask( int taskId )
    {
        //test the task is currently processing
        if( isCurrentProcessingTask( taskId ) )
            cancelRunningTaskCheck( CancelReason.USER_CANCEL );

        // Written after the cancel. A CANCELED result with USER_CANCEL also stores 5 in update().
        useDatabase().updateStatus( taskId, 5 );
        dispatchStatusChange( taskId, 5 );
    }

    @Override
    public void retryTask( int taskId )
    {
        // There is no status condition here, so any task, including a completed one, is set back
        // to 2.
        useDatabase().updateStatus( taskId, 2 );
        dispatchStatusChange( taskId, 2 );
        notifyService();
    }

    @Override
    public void changeNetworkPolicy(int policy, int taskId)
    {
        // Stores the new policy and requeues the task as waiting, so the next check can run it
        // under that policy.
        useDatabase().changeNetworkPolicy( (long)taskId, policy );
        useDatabase().updateStatus( (long)taskId, 2 );
        notifyService();
    }

    @Override
    public void startAllUncompletedTask()
    {
        // Reads the volatile field once, so the null check and getUid use the same runnable even
        // if update() clears the field in the meantime.
        TaskRunnable runnable = mTaskRunnable;
        if( runnable != null && runnable.getTask() != null )
        {
            // Keeps the running task's row out of the reset. Example: running id 42 gives the
            // filter followed by AND _id NOT IN(42).
            String where = getExcludeIdSelectString( mUncompletedSelect, runnable.getTask().getUid() );
            useDatabase().updateStatusWithAction( mAction, 2, where );
        }
        else
            useDatabase().updateStatusWithAction( mAction, 2, mUncompletedSelect );

        notifiedDataSetChange();
        notifyService();
    }

    @Override
    public void changeUncompletedNetworkPolicy(int policy)
    {
        // There is no id exclusion here, so the running task's row also gets the new policy and
        // status 2.
        useDatabase().changeNetworkPolicy( mAction, policy, mUncompletedSelect );
        useDatabase().updateStatusWithAction( mAction, 2, mUncompletedSelect );
        notifiedDataSetChange();
    }

    @Override
    public void retryAllUncompletedTask()
    {
        //update database
        if( mTaskRunnable != null && mTaskRunnable.getTask() != null )
        {
            // Excludes the running task's row from the reset, as in startAllUncompletedTask.
            String where = getExcludeIdSelectString( mUncompletedSelect, mTaskRunnable.getTask().getUid() );
            useDatabase().updateStatusWithAction( mAction, 2, where );
        }
        else
            useDatabase().updateStatusWithAction( mAction, 2, mUncompletedSelect );

        //dispatch event
        notifiedDataSetChange();
        notifyService();
    }

    @Override
    public void stopAllUncompletedTask()
    {
        //update processing
        cancelRunningTaskCheck( CancelReason.USER_CANCEL );

        //update database
        if( mTaskRunnable != null && mTaskRunnable.getTask() != null )
        {
            // The runnable can still be set right after cancel. Its row is excluded here and left
            // to update(), where a CANCELED result with USER_CANCEL stores 5.
            String where = getExcludeIdSelectString( mUncompletedSelect, mTaskRunnable.getTask().getUid() );
            useDatabase().updateStatusWithAction( mAction, 5, where );
        }
        else
            useDatabase().updateStatusWithAction( mAction, 5, mUncompletedSelect );

        //dispatch event
        notifiedDataSetChange();
    }

    /**
     * Cancels the running task, then deletes every row with the query action, whether completed or
     * not.
     */
    @Override
    public void removeAll()
    {
        //update processing
        cancelRunningTaskCheck( CancelReason.TASK_DELETED );

        //update database
        useDatabase().deleteTasks( mQueryAction );

        //dispatch event
        notifiedDataSetChange();
    }

    /**
     * Only rows matching the completed status are deleted, and the running task is not canceled.
     */
    @Override
    public void removeAllComplete()
    {
        //update database
        useDatabase().deleteTasks( mQueryAction, mCompleteStatus, true );

        //dispatch event
        notifiedDataSetChange();
    }

    /**
     * The running task is canceled before the server's rows are deleted; the delete receives a
     * null status list and flag true.
     */
    @Override
    public void removeAllWithServer( String serverId )
    {
        //update processing
        cancelRunningTaskCheck( CancelReason.TASK_DELETED );

        //update database
        useDatabase().deleteTasksWithServer( mQueryAction, null, true, serverId );

        //dispatch event
        notifiedDataSetChange();
    }

    @Override
    public long getUncompletedCount()
    {
        // Flag false counts the uncompleted rows; getCompleteCount uses true on the same list.
        return useDatabase().getCount( mQueryAction, mCompleteStatus, false );
    }

    @Override
    public long getCompleteCount()
    {
        return useDatabase().getCount( mQueryAction, mCompleteStatus, true );
    }

    @Override
    public TaskList getTaskList()
    {
        // Once the cache is loaded it is returned without rereading; later reloads come from
        // refreshAndDispatchStructEvent.
        if( !isUpToDate )
        {
            prepareTaskList();
        }

        return mTaskCache;
    }

    @Override
    public void onNetworkChange( int networkStatus )
    {
        switch( networkStatus )
        {
            // Only network statuses 2 and 3 trigger a retry; any other value is ignored.
            case 2:
            case 3:
                retryAllUncompletedOnNetworkChange();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceStart()
    {
        //update database
        int action[] = mQueryAction;
        // Flag true selects the listed status, just as it selects completed rows in
        // getCompleteCount. Rows left at status 3 are therefore put back to 2 when the service
        // starts.
        String where = String.format( "%s %s", "status", DBStringHelper.getInSelectString( new int[]{ 3 }, true ) );

        useDatabase().updateStatusWithAction( action, 2, where );
    }

    @Override
    public void onServiceDestroy()
    {
        // In update(), SERVICE_DESTROYED stores 2 and skips notifyService, so the interrupted task
        // waits for the next start.
        cancelRunningTaskCheck( CancelReason.SERVICE_DESTROYED );
    }

    /**
     * Uses the {1, 5} filter, so stopped tasks stay stopped, and it does not exclude the running
     * task's row.
     */
    private void retryAllUncompletedOnNetworkChange()
    {
        //update database
        useDatabase().updateStatusWithAction( mAction, 2, mUncompltedExcludeStopSelect );

        //dispatch event
        notifiedDataSetChange();
        notifyService();
    }

    private void refreshAndDispatchStructEvent()
    {
        // Reloads before dispatching, so listeners receive the cache with the new statuses already
        // applied.
        prepareTaskList();
        dispatchStructChange( mTaskCache );
    }

    private void cancelRunningTaskCheck( int reason )
    {
        // Does nothing when no task is running.
        if( mTaskRunnable != null )
            mTaskRunnable.cancel( reason );
    }

    private String getExcludeIdSelectString( String select, int id )
    {
        return String.format( "%s AND %s", select, String.format( "%s NOT IN(%d)", "_id", id ) );
    }

    private void logInternal( String msg )
    {
        Log.i( TAG, msg );
    }

}
