/*
 * Runs the transfer tasks of one task group one at a time on a background HandlerThread. Tasks are
 * kept in a DataPool that the subclass supplies. notifyDataSetChange takes the next task from the
 * pool's process queue, wraps it with createTaskExecuteRunnable and posts it. mRunnable marks the
 * task in flight and blocks any further post until it is cleared. Remove, stop and retry calls
 * cancel the in-flight runnable when it matches, update the pool and mirror deletions into the
 * FileTransferDatabase. Pool structure changes reach the registered list listeners through
 * OnDataStructChange, tagged with this executor's group.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.zendavel.qphoto.database.FileTransferDatabase;
import com.zendavel.qphoto.service.transfer_v2.TransferService;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Implement basic task thread execute handling, a executor would run single TaskRunnable at same time
 */

public abstract class SingleThreadTaskExecutor implements ITransferTaskExecutor, Observer,
		ITransferTaskExecutor.DataPool.DataStructChangeListener {
	private final static String TAG = "SingleThreadTaskExect";

	final protected static long THREAD_EXPIRED_TIME = 60 * 1000;

	protected Context mContext = null;
	
	/////////////////////////////////////////////////////////
	//// queue management, queue operation method ///////////
	/////////////////////////////////////////////////////////
	protected FileTransferDatabase transferDatabase = null;
	/**
	 * Identifies this executor's group to listeners, and selects through
	 * TransferService.getActions which database rows the bulk deletions touch.
	 */
	int taskGroup = -1;

	protected HandlerThread executeThread = null;
	protected Handler executeHandler = null;
	protected DataPool dataPool = null;

	// processing status keep
	protected TaskRunnable mRunnable = null;

	protected List<TransferTaskChangeListener> ListChangeListeners = new ArrayList<TransferTaskChangeListener>();
	protected List<TransferProgressListener> ProgressListeners = new ArrayList<TransferProgressListener>();

	public SingleThreadTaskExecutor(Context context, int taskGroup) {
		mContext = context;
		this.taskGroup = taskGroup;
		// createTaskDataPool runs inside the base constructor, before subclass field initializers,
		// so an override must not depend on subclass fields.
		dataPool = createTaskDataPool();
		// Registering here routes every pool structure change to OnDataStructChange.
		dataPool.setDataStructChangeListener(this);
	}

	protected abstract String getThreadName();

	protected abstract DataPool createTaskDataPool();

	protected abstract TaskRunnable createTaskExecuteRunnable(TransferTask peekTask);

	/**
	 * Created lazily on first use and reused after that.
	 */
	protected FileTransferDatabase database() {
		if (transferDatabase == null) {
			transferDatabase = new FileTransferDatabase(mContext);
		}
		return transferDatabase;
	}

	/**
	 *  check thread life cycle and create new thread if finish prev thread
	 */
	protected void checkThreadAlive() {
		// A HandlerThread that has quit stays dead, so a fresh one is started whenever the old one
		// is missing or no longer alive.
		if (executeThread == null || !executeThread.isAlive()) {
			executeThread = new HandlerThread(getThreadName(), Process.THREAD_PRIORITY_BACKGROUND);
			executeThread.start();
		}

		// new handler happen when new handler thread created
		boolean createNewHandler = (executeHandler == null || executeHandler.getLooper() != executeThread.getLooper());
		if (createNewHandler) {
			executeHandler = new Handler(executeThread.getLooper());
		}
	}

	@Override
	public void notifyDataSetChange(boolean forceUpdate) {
		if (dataPool == null)
			return;
		dataPool.printQueue();
		TransferTask peekTask = dataPool.peekProcessQueue();
		// Only one runnable may be in flight. While mRunnable is set the task stays queued, and a
		// later call starts it once mRunnable is cleared.
		if (peekTask != null && mRunnable == null) {
			Log.i(TAG, "notifyDataSetChange() peek taskId : "+peekTask.getUid()+" taskAction : "+peekTask.getAction());
			// prepare execute runnable
			Log.i(TAG, "hasRunning runnable :" + (mRunnable != null));
			// The task is polled, which removes it from the queue, only after the idle check
			// passed. Peeking first leaves the queue untouched when busy.
			TransferTask task = dataPool.pollProcessQueue();
			// The thread and handler must exist before the post below.
			checkThreadAlive();
			Log.i(TAG, "checkThreadAlive pass");
			mRunnable = createTaskExecuteRunnable(task);
			executeHandler.post(mRunnable);
		}
	}

	@Override
	public boolean hasTaskRunning() {
		// Reports running both while a runnable is in flight and while tasks wait in the process
		// queue.
		return (mRunnable != null || dataPool.getProcessQueueSize() > 0);
	}

	@Override
	public boolean addTask(TransferTask task, boolean forceUpdate) {
		// enqueue to pending queue
		return dataPool.addTask(task);
	}

	@Override
	public boolean addTask(List<TransferTask> taskList, boolean forceUpdate) {
		return dataPool.addTask(taskList);
	}

	/**
	 * remove task from server path.
	 */
	@Override
	public boolean removeTask(int taskId) {
		// remove from processQueue
		if (mRunnable != null && mRunnable.mTask.getUid() == taskId) {
			// Clearing mRunnable after cancel lets the next notifyDataSetChange start another
			// task.
			mRunnable.cancel();
			mRunnable = null;
		}

		// notify ProcessQueue
		boolean ret = dataPool.removeTask(taskId);
		if (ret) {
			// The database row is deleted only when the pool reports that it removed the task.
			database().delete(taskId);
		}
		return true;
	}

	@Override
	public boolean removeTask(List<TransferTask> taskList) {
		// notify ProcessQueue
		boolean ret = dataPool.removeTask(taskList);
		// One slot per task. The ids are copied in list order and deleted in one database call,
		// but only if the pool removal succeeded.
		long[] idsToDelete = new long[taskList.size()];

		if (ret) {
			int i = 0;
			for (TransferTask task : taskList) {
				long id = task.getUid();
				idsToDelete[i] = id;
				i++;
			}
			database().delete(idsToDelete);
		}
		return true;
	}

	/* clean up all data in transfer service & database */

	@Override
	public boolean removeAllTask() {
		// clean process queue
		if (mRunnable != null) {
			mRunnable.cancel();
			mRunnable = null;
		}

		dataPool.removeAllTask();
		// clean database
		int[] actions = TransferService.getActions(taskGroup);
		database().deleteAllWithAction(actions);
		return true;
	}

	@Override
	public boolean removeAllTaskOfServer(String serverID) {
		// The in-flight task is cancelled only when it belongs to the given server. Queued tasks
		// are filtered by the pool.
		if (mRunnable != null && mRunnable.mTask.getServerID().equals(serverID)) {
			mRunnable.cancel();
			mRunnable = null;
		}
		dataPool.removeAllTaskWithServerId(serverID);
		// clean database
		int[] actions = TransferService.getActions(taskGroup);
		database().deleteAllWithActionAndServerId(actions, serverID);
		return true;
	}

	@Override
	public boolean removeAllCompleteTask() {
		// clean objects in memory
		dataPool.removeAllCompleteTask();
		// clean database, status 1 is complete
		int[] actions = TransferService.getActions(taskGroup);
		database().deleteAllWithActionAndStatus(actions, 1);
		return false;
	}

	@Override
	public boolean stopTask(int taskId) {
		// special for processQueue
		if (mRunnable != null && mRunnable.mTask.getUid() == taskId) {
			mRunnable.cancel();
			mRunnable = null;
		} else { // queue
			// The in-flight task is stopped by cancelling it. A queued task is stopped inside the
			// pool.
			dataPool.stopTask(taskId, 5);
		}
		//dirty hack for notify event dispatch
		dispatchListDataChangeEvent(false, null);
		return true;
	}

	@Override
	public boolean stopAllUncompletedTask() {
		// stop process queue
		if (mRunnable != null && mRunnable != null) {
			mRunnable.cancel();
			mRunnable = null;
		}

		dataPool.stopAllTaskInQueue(5);
		// dispatch event
		//dirty hack for notify event dispatch
		dispatchListDataChangeEvent(false, null);
		return true;
	}

	@Override
	public boolean retryTask(int taskId) {
		// The pool re-queues the task. notifyDataSetChange then starts it at once if nothing is in
		// flight.
		dataPool.retryTask(taskId);
		// dispatch event
		notifyDataSetChange(false);
		//dirty hack for notify event dispatch
		dispatchListDataChangeEvent(taskId,false, null);
		return true;
	}

	@Override
	public boolean retryAllUncompletedTask(boolean forceThroughCellular) {
		// The forced variant re-queues through the pool's cellular-allowed retry. Otherwise the
		// plain retry path runs.
		if (forceThroughCellular){
			dataPool.retryAllIncompleteTaskForce3G();
			notifyDataSetChange(false);
			dispatchListDataChangeEvent(false, null);
		}else{
			retryAllUncompletedTask();
		}
		return true;
	}

	@Override
	public boolean retryAllUncompletedTask() {
		dataPool.retryAllIncompleteTask();
		notifyDataSetChange(false);
		//dirty hack for notify event dispatch
		dispatchListDataChangeEvent(false, null);
		return true;
	}

	@Override
	public TransferTask getTask(int taskId) {
		return dataPool.getTask(taskId);
	}

	@Override
	public ArrayList<TransferTask> getTaskList(int type) {
		return dataPool.getCacheList(type);
	}

	@Override
	public int getTaskCount(int type) {
		// The count is the size of the pool's cached list of that type.
		return dataPool.getCacheList(type).size();
	}

	@Override
	public TaskListSummary getTaskSummary() {
		return dataPool.getTaskListSummary();
	}

	@Override
	public int getTaskGroup() {
		return taskGroup;
	}

	@Override
	public void release() {
		// Cancels any in-flight runnable and resets the pool. The database is left as is.
		if (mRunnable != null)
			mRunnable.cancel();
		dataPool.reset();
	}

	@Override
	public void setTaskChangeListener(TransferTaskChangeListener listener) {
		// The listener list is guarded by its own monitor, which dispatch also holds while calling
		// listeners. A listener must not add or remove listeners from inside its callback, because
		// the list is being iterated.
		synchronized (ListChangeListeners) {
			ListChangeListeners.add(listener);
		}
	}

	@Override
	public void removeTaskChangeListener(TransferTaskChangeListener listener) {
		synchronized (ListChangeListeners) {
			ListChangeListeners.remove(listener);
		}
	}

	protected void dispatchListDataChangeEvent(int taskId, boolean bDataStructChange, TaskListSummary summary) {
		synchronized (ListChangeListeners) {
			for (TransferTaskChangeListener listener : ListChangeListeners) {
				listener.OnTaskDataChanged(taskGroup, taskId, bDataStructChange, summary, this);
			}
		}
	}

	/**
	 * Shorthand for events that concern the whole list rather than one task.
	 */
	protected void dispatchListDataChangeEvent(boolean bDataStructChange, TaskListSummary summary) {
		// -1: no specific task
		dispatchListDataChangeEvent(-1, bDataStructChange, summary);
	}
	

	@Override
	public void setTransferProgressListener(TransferProgressListener listener) {
		// Progress listeners use their own lock, separate from the list-change listeners.
		synchronized (ProgressListeners) {
			ProgressListeners.add(listener);
		}

	}

	@Override
	public void removeTransferProgressListener(TransferProgressListener listener) {
		synchronized (ProgressListeners) {
			ProgressListeners.remove(listener);
		}
	}

	protected void dispatchProgressChangeEvent(int taskId, long transferredFileSize, long totalFileSize, float percentage) {
		synchronized (ProgressListeners) {
			for (TransferProgressListener listener : ProgressListeners) {
				listener.OnTransferProgressChanged(taskGroup, taskId, transferredFileSize, totalFileSize, percentage,
						this);
			}
		}
	}

	@Override
	public void OnDataStructChange(DataPool pool, TaskListSummary summary) {
		this.dispatchListDataChangeEvent(true, summary);
	}
}
