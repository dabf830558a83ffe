/*
 * Keeps a persistent queue of photo upload tasks and hands them, one at a time, to a single-thread
 * executor. Tasks live in a static in-memory list that initialize loads from
 * QsyncUploadTaskDatabaseManager; the add, update and remove methods write changes back to the
 * database. Submitted tasks are tracked in a static future list plus a future-to-task map. A
 * background manager thread loops: it submits one status-0 task when nothing is running, otherwise
 * schedules automatic retries, then waits on a shared monitor until notifyUploadManagerThread, the
 * handler's delayed runnable or a one-minute timeout wakes it. Each task reports back through
 * update, which stores its outcome, drops it from the running collections and wakes the manager;
 * instance-synchronized methods lock the manager object while static-synchronized ones lock the
 * class.
 */
package com.zendavel.qphoto.qsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.zendavel.common.policy.TransferPolicy;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Camera upload task manager.
 */
public class QsyncUploadTaskManager implements Observer {
	/** The default thread pool size. */
	private static final int DEFAULT_THREAD_POOL_SIZE = 1;

	/** The default wait thread time. */
	private static final int DEFAULT_WAIT_THREAD_TIME = 3000;

	/** The default management wait time. */
	private static final int DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS = 60000;

	/** The context. */
	private static Context mContext = null;

	/** The task list. */
	private static CopyOnWriteArrayList mTaskList = null;

	/** The futures of the running tasks. */
	private static CopyOnWriteArrayList mRunningTaskFutureList = null;

	/** The running tasks, keyed by their futures. */
	private static ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask> mRunningTaskMap = null;

	/** The Camera upload task thread pool. */
	private ThreadPoolExecutor mCameraUploadThreadPool = null;

	/** The thread which manages upload tasks. */
	private Thread mManageUploadThread = null;

	/** The manage upload notifier. */
	private static volatile Object mManageUploadNotifier = new Object();

	/** The cancel flag. */
	private boolean mCancel = false;

	/** The auto retry start period */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();

	/** The retry threshold index */
	private int mRetryThresholdIndex = 0;

	/** The handler which posts delayed wake-ups of the manage thread */
	private Handler mHandler = new Handler();

	/**
	 * Posted with a delay by the manager loop when no task is waiting, so the loop wakes again
	 * after the current retry interval even if no new task arrives; exceptions are logged, not
	 * rethrown.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				QsyncUploadTaskManager.notifyUploadManagerThread();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	};

	/**
	 * Leaves the static context as it was, so getContext and the database calls see whatever
	 * context an earlier constructor stored, or null if none did.
	 */
	public QsyncUploadTaskManager()
	{

	}
	/**
	 * Instantiates a new Camera upload task manager.
	 */
	public QsyncUploadTaskManager(Context ct)
	{
		// The context is static, so constructing any manager replaces the context that every
		// static method of this class uses.
		mContext = ct;
	}
	/**
	 * Returns the static context, which all instances share.
	 */
	public Context getContext(){
		return mContext;
	}	
	/**
	 * Initialize.
	 * 
	 * @return true, if successful
	 */
	public synchronized boolean initialize() {
		// Order matters: the running collections and the pool must exist before the manager thread
		// starts, because its first pass may call addTaskToThreadPool at once. Returns false if
		// any step throws, and the thread is then not started.
		boolean ret = false;
		try {
			// Clears a cancel flag left by an earlier deinitialize; without this the new manager
			// loop would exit on its first check.
			mCancel = false;

			// Each initialize replaces the static collections, so futures tracked by a previous
			// run are forgotten rather than cancelled.
			mRunningTaskFutureList = new CopyOnWriteArrayList(new ArrayList<Future<QsyncTaskResult>>());
			if (mRunningTaskFutureList == null) {
				return ret;
			}

			mRunningTaskMap = new ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask>();
			if (mRunningTaskMap == null) {
				return ret;
			}

			mCameraUploadThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
			if (mCameraUploadThreadPool == null) {
				return ret;
			}

			mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
			if (mManageUploadThread == null) {
				return ret;
			}

			mTaskList = new CopyOnWriteArrayList(new ArrayList<QsyncUploadTask>());
			if (mTaskList == null) {
				return ret;
			}

			// mTaskList must already exist for loadDatabase to fill it, and stored tasks are
			// loaded before the thread starts so its first pass already sees them.
			loadDatabase();

			mManageUploadThread.start();
			
			ret = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return ret;
	}

	/**
	 * Deinitialize.
	 */
	public synchronized boolean deinitialize() {
		boolean ret = false;
		try {
			// Set before waking the manager, so that when it wakes the while condition is false
			// and the loop ends.
			mCancel = true;

			notifyUploadManagerThread();

			// remove pending task and try interrupting running threads
			DebugLog.log("calling removeAllTasks()");
			
			// Cancels the task objects and futures still in the running collections before the
			// pool is shut down.
			removeAllRunningTasks();

			// Covers the case where the manager is back in wait(): the InterruptedException
			// reaches the catch in ThreadPoolManagerRunnable, which sees mCancel set and does not
			// start a new thread.
			mManageUploadThread.interrupt();
			mManageUploadThread = null;

			DebugLog.log("shut down mCameraUploadThreadPool");
			// shutdownNow interrupts the pool thread and drops queued submissions; a shut-down
			// pool cannot be reused, so initialize builds a new one.
			mCameraUploadThreadPool.shutdownNow();
			mCameraUploadThreadPool = null;

			if (mTaskList != null) {
				mTaskList.clear();
				mTaskList = null;
			}

			// Removes any pending delayed wake-up, then drops the handler, which the manager loop
			// checks for null. initialize does not recreate it, so a later initialize on this
			// instance runs without delayed wake-ups and relies on the one-minute wait timeout.
			if (mHandler != null) {
				mHandler.removeCallbacks(NotifyManageThreadRunnable);
				
				mHandler = null;
			}

			ret = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return ret;
	}

	/**
	 * Adds the Camera upload task into thread pool.
	 * 
	 * @param newUploadTask
	 *            the task
	 * @return true, if adds
	 */
	public synchronized boolean addTaskToThreadPool(QsyncUploadTask newUploadTask) {
		// Returns true only when the task was submitted. It returns false when uploads are paused,
		// when a task is already running or when submission throws, and the manager loop stops its
		// dispatch pass at the first false.
		boolean ret = false;
		try {
			// A nonzero pause_photo_auto_upload value means uploads are paused; the default 0 lets
			// the task through.
			SharedPreferences sprefs = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);

			if (sprefs.getInt("pause_photo_auto_upload", 0) == 0) {
				// With a pool size of 1, a task is admitted only when the running map is empty.
				// For example, one running entry gives 1 < 1, which is false, and the task stays
				// waiting for a later pass.
				if (mRunningTaskMap.size() < DEFAULT_THREAD_POOL_SIZE) {
					// The task gets a reference back to this manager. The observer is registered
					// before submit, so a task that finishes quickly still reaches update.
					newUploadTask.setManager(this);
					
					CommonResource.setAutoPhotoUploadAverageSpeed((float) 0.0);

					DebugLog.log("submit new task into thread pool");
					newUploadTask.addObserver(this);
					// The future is the key for both running collections; removeRunningTaskAt and
					// removeAllRunningTasks look tasks up through it.
					Future<QsyncTaskResult> newFuture = mCameraUploadThreadPool.submit(newUploadTask);

					mRunningTaskMap.put(newFuture, newUploadTask);
					mRunningTaskFutureList.add(newFuture);

					ret = true;
					return ret;
				}
			} else {
				// uploads are paused: drop running tasks and reset upload speed
				removeAllRunningTasks();
				
				CommonResource.setAutoPhotoUploadAverageSpeed((float) 0.0);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		// Reached on every path that did not submit, including the paused branch and caught
		// exceptions.
		DebugLog.log("add new task into thread pool failed!!!");

		return ret;
	}

	/**
	 * Checks if the task is processing.
	 * 
	 * @param newUploadTask
	 *            the task
	 * @return true, if is processing
	 */
	public synchronized boolean isProcessing(QsyncUploadTask newUploadTask) {
		// Matches by equals, unlike cancelRunningTask and removeRunningTask, which match by
		// reference. A task counts as processing only while its running copy has status 3; an
		// entry in the map with any other status gives false.
		if (newUploadTask != null) {
			synchronized (mRunningTaskMap) {
				for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
					QsyncUploadTask uploadTask = entry.getValue();
					
					if (uploadTask != null && uploadTask.equals(newUploadTask) && uploadTask.getStatus() == 3)
					{
						return true;							
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Removes the all completed task from database.
	 * 
	 * @return always false
	 */
	public synchronized boolean removeAllCompletedTaskFromDatabase() {
		try {
			// Only the database manager is called here, so mTaskList keeps its entries;
			// removeAllCompletedTasks is the method that also trims the in-memory list.
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mgr.deleteAllCompletedTask();
			mgr.close();
		} catch (Exception e) {
			DebugLog.log(e);
		}

		// The result is false even when the delete succeeds, so callers cannot use it to detect
		// success.
		return false;
	}

	/**
	 * Removes the all task from database.
	 * 
	 * @return always false
	 */
	public synchronized boolean removeAllTaskFromDatabase() {
		try {
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mgr.deleteAll();
			mgr.close();
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Removes the completed and skipped tasks.
	 */
	public synchronized static void removeAllCompletedTasks(Context context) {
		try {
			// Walks from the end so that mTaskList.remove(i) does not shift indexes still to be
			// visited; with size 3, removing index 2 leaves indexes 0 and 1 in place.
			for (int i = mTaskList.size() - 1; i >= 0; i--) {
				QsyncUploadTask task = (QsyncUploadTask) mTaskList.get(i);

				// Statuses 1 and 5 are the ones getSortedTaskList groups as completed. Each such
				// task is cancelled if running and deleted from the database before it leaves the
				// list.
				if (task.getStatus() == 1 || task.getStatus() == 5) {
					removeRunningTask(task);

					removeTaskFromDatabase(task);

					mTaskList.remove(i);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);

		}
	}

	/**
	 * Removes the all tasks.
	 */
	public synchronized static void removeAllTasks(Context context) {
		try {
			// Clears the database and the in-memory list but leaves the running collections alone,
			// so an upload already in the pool is not cancelled here.
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);
			mgr.deleteAll();
			mgr.close();

			if (mTaskList != null) {
				mTaskList.clear();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Adds the task.
	 * 
	 * @param newUploadTask
	 *            the task
	 * @return true, if adds the succeed
	 */
	public synchronized boolean addTask(QsyncUploadTask newUploadTask) {
		boolean ret = false;
		try {
			// A null task or a task without a server is rejected before any database work, and
			// false is returned.
			if (newUploadTask != null && newUploadTask.getServer() != null) {
				QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);

				// Builds the same column set as both updateTaskInDatabase variants: the file size
				// and the two policies are converted to strings, and the status is stored as an
				// Integer.
				ContentValues values = new ContentValues();
				values.put("server_id", newUploadTask.getServer().getUniqueID());
				values.put("server_name", newUploadTask.getServer().getName());
				values.put("server_use_ssl", newUploadTask.getServer().getSSL());
				values.put("server_host", newUploadTask.getServer().getHost());
				values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
				values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
				values.put("server_ddns", newUploadTask.getServer().getDDNS());
				values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
				values.put("server_port", newUploadTask.getServer().getPort());
				values.put("user_name", newUploadTask.getServer().getUsername());
				values.put("password", newUploadTask.getServer().getPassword());
				values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
				values.put("upload_file_name", newUploadTask.getLocalFileName());
				values.put("upload_file_path", newUploadTask.getLocalFilePath());
				values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
				values.put("upload_task_status", Integer.valueOf(newUploadTask.getStatus()));
				values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
				values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());

				// An update with updateTime false is tried first, and insert runs only when the
				// update reports no change, so re-adding a stored task does not create a second
				// row. When the update succeeds, ret stays false: the method returns false and the
				// task is neither stamped nor appended to mTaskList.
				boolean isUpdated = mgr.update(values, false);
				if (!isUpdated) {
					ret = mgr.insert(values);
				}

				mgr.close();

				if (ret) {
					DebugLog.log("maxId file: " + newUploadTask.getLocalFilePath() + " " + newUploadTask.getLocalFileName());

					// getSortedWaitingItems sorts waiting tasks by this insert time through
					// InsertTimeComparator.
					newUploadTask.setInsertTime(TimeHelper.getDateTimeNow());
					
					// After the reset the next automatic retry waits the first interval of the
					// TransferPolicy table again.
					mTaskList.add(newUploadTask);

					// clear failure counter
					mRetryThresholdIndex = 0;					
				}				
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Removes the task.
	 * 
	 * @param task
	 *            the task
	 * @return true, if the task is removed from the task list
	 */
	public synchronized static boolean removeTask(QsyncUploadTask task) {
		// Cancels any running upload of the task, deletes its row, then removes the first equal
		// entry from mTaskList. Returns true only when a list entry was removed, whatever the
		// database result.
		try {
			if (task != null && task.getServer() != null) {
				removeRunningTask(task);

				removeTaskFromDatabase(task);

				if (mTaskList != null) {
					// The loop finds an equal element and indexOf finds its position again; both
					// use equals, so the index removed is that of the first equal element, and the
					// bounds check covers the list changing between the two lookups.
					QsyncUploadTask removeTask = null;
					Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

					while (itr.hasNext()) {
						QsyncUploadTask iterTask = (QsyncUploadTask) itr.next();
						if (iterTask.equals(task)) {
							removeTask = iterTask;
							break;
						}
					}

					if (removeTask != null) {
						int index = mTaskList.indexOf(removeTask);
						if (index >= 0 && index < mTaskList.size()) {
							mTaskList.remove(index);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Removes the task from database.
	 * 
	 * @param task
	 *            the task
	 * @return true, if the task is deleted
	 */
	public synchronized static boolean removeTaskFromDatabase(QsyncUploadTask task) {
		// Uses the static context stored by the constructor, while the overload below takes its
		// context from the caller.
		boolean ret = false;
		try {
			if (task != null && task.getServer() != null) {
				QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);

				DebugLog.log("removing: " + task.getLocalFilePath() + " " + task.getLocalFileName());

				// Returns what delete reports; the result is false when the task or its server is
				// null or an exception is thrown.
				ret = mgr.delete(task);

				mgr.close();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Removes the task from database.
	 * 
	 * @param task
	 *            the task
	 * @return true, if the task is deleted
	 */
	public synchronized static boolean removeTaskFromDatabase(Context context, QsyncUploadTask task) {
		boolean ret = false;
		try {
			if (task != null && task.getServer() != null) {
				QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);

				DebugLog.log("removing: " + task.getLocalFilePath() + " " + task.getLocalFileName());

				ret = mgr.delete(task);

				mgr.close();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Pause task.
	 * 
	 * @param task
	 *            the task
	 * @return always false
	 */
	public synchronized static boolean pauseTaskInDatabase(Context context, QsyncUploadTask task) {
		// Cancellation comes first and status 4 is written after it; the manager loop dispatches
		// only status 0, so it then leaves the task alone.
		try {
			if (task != null && task.getServer() != null) {
				DebugLog.log("pause: " + task.getLocalFilePath() + " " + task.getLocalFileName());

				cancelRunningTask(task);
				
				// set task to pause
				task.setStatus(4);

				updateTaskInDatabase(context, task, false);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Start task.
	 * 
	 * @param task
	 *            the task
	 * @return always false
	 */
	public synchronized static boolean startTaskInDatabase(Context context, QsyncUploadTask task) {
		// Resetting to status 0 with zero progress makes the task a candidate for
		// getSortedWaitingItems. This method does not wake the manager, so dispatch can wait until
		// the next notify or the one-minute timeout.
		try {
			if (task != null && task.getServer() != null) {
				DebugLog.log("start: " + task.getLocalFilePath() + " " + task.getLocalFileName());

				// set task to ready
				task.setStatus(0);
				task.setTransferedFileLengthInBytes(0);
				task.setAverageSpeed((float) 0.0);

				updateTaskInDatabase(context, task, false);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Wakes every thread waiting on the shared monitor, which here is the manager loop's timed
	 * wait. If the manager is not waiting at that moment the notify has no effect, but the loop
	 * re-reads all state on its next pass.
	 */
	public static void notifyUploadManagerThread() {
		DebugLog.log("entering synchronized(mManageUploadNotifier): " + mManageUploadNotifier);
		synchronized (mManageUploadNotifier) {
			DebugLog.log("calling mManageUploadNotifier.notifyAll()");
			mManageUploadNotifier.notifyAll();

			DebugLog.log("called mManageUploadNotifier.notifyAll()");
		}
	}

	/**
	 * Update task in database.
	 * 
	 * @param newUploadTask
	 *            the task
	 * @param updateTime
	 *            the update time
	 * @return true, if successful
	 */
	public synchronized boolean updateTaskInDatabase(QsyncUploadTask newUploadTask, boolean updateTime) {
		// Same columns as the static overload, but uses the stored static context. update passes
		// updateTime true for status 5 and status 1 results and false for other statuses.
		boolean ret = false;
		try {
			if (newUploadTask != null && newUploadTask.getServer() != null) {
				QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);

				ContentValues values = new ContentValues();
				values.put("server_id", newUploadTask.getServer().getUniqueID());
				values.put("server_name", newUploadTask.getServer().getName());
				values.put("server_use_ssl", newUploadTask.getServer().getSSL());
				values.put("server_host", newUploadTask.getServer().getHost());
				values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
				values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
				values.put("server_ddns", newUploadTask.getServer().getDDNS());
				values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
				values.put("server_port", newUploadTask.getServer().getPort());
				values.put("user_name", newUploadTask.getServer().getUsername());
				values.put("password", newUploadTask.getServer().getPassword());
				values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
				values.put("upload_file_name", newUploadTask.getLocalFileName());
				values.put("upload_file_path", newUploadTask.getLocalFilePath());
				values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
				values.put("upload_task_status", Integer.valueOf(newUploadTask.getStatus()));
				values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
				values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());

				// Returns the update result; unlike addTask, no insert is attempted when the
				// update reports no change.
				ret = mgr.update(values, updateTime);

				mgr.close();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Update task in database.
	 * 
	 * @param context
	 *            the context
	 * @param newUploadTask
	 *            the new upload task
	 * @param updateTime
	 *            the update time
	 * @return true, if successful
	 */
	public synchronized static boolean updateTaskInDatabase(Context context, QsyncUploadTask newUploadTask, boolean updateTime) {
		// Serves the static status-changing methods, which take their context from the caller
		// rather than from the stored one.
		boolean ret = false;
		try {
			if (newUploadTask != null && newUploadTask.getServer() != null) {
				QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(context);

				ContentValues values = new ContentValues();
				values.put("server_id", newUploadTask.getServer().getUniqueID());
				values.put("server_name", newUploadTask.getServer().getName());
				values.put("server_use_ssl", newUploadTask.getServer().getSSL());
				values.put("server_host", newUploadTask.getServer().getHost());
				values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
				values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
				values.put("server_ddns", newUploadTask.getServer().getDDNS());
				values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
				values.put("server_port", newUploadTask.getServer().getPort());
				values.put("user_name", newUploadTask.getServer().getUsername());
				values.put("password", newUploadTask.getServer().getPassword());
				values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
				values.put("upload_file_name", newUploadTask.getLocalFileName());
				values.put("upload_file_path", newUploadTask.getLocalFilePath());
				values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
				values.put("upload_task_status", Integer.valueOf(newUploadTask.getStatus()));
				values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
				values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());

				ret = mgr.update(values, updateTime);

				mgr.close();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Gets the task list.
	 * 
	 * @return the task list
	 */
	public static ArrayList<QsyncUploadTask> getTaskList() {
		// Returns a new ArrayList holding the same task objects: callers can add or remove entries
		// without touching mTaskList, but changes to a task's fields are shared. The list is empty
		// before initialize.
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		if (mTaskList != null) {
			DebugLog.log("mTaskList.size(): " + mTaskList.size());

			taskList.addAll(mTaskList);
		}

		return taskList;
	}

	/**
	 * Gets the sorted task list.
	 * 
	 * @return the task list
	 */
	public static ArrayList<QsyncUploadTask> getSortedTaskList() {
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		try {
			if (mTaskList != null) {
				ArrayList<QsyncUploadTask> completedTaskList = new ArrayList<QsyncUploadTask>();
				ArrayList<QsyncUploadTask> incompleteTaskList = new ArrayList<QsyncUploadTask>();

				// copy items from task list
				taskList.addAll(mTaskList);

				// get status
				for (int i = 0; i < taskList.size(); i++) {
					// Status 1 entries are shown fully transferred and status 5 entries with zero
					// transferred; these setters write into the shared task objects, not into
					// copies.
					QsyncUploadTask task = (QsyncUploadTask) taskList.get(i);

					if (task.getStatus() == 1) {
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthInBytes());

						completedTaskList.add(task);
					} else if (task.getStatus() == 5) {
						task.setTransferedFileLengthInBytes(0);

						completedTaskList.add(task);
					} else {
						// Every other status, including running status 3, goes to the incomplete
						// group.
						incompleteTaskList.add(task);
					}
				}

				// process working tasks
				if (mRunningTaskMap.size() > 0) {
					synchronized (mRunningTaskMap) {
						for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
							QsyncUploadTask taskInMap = entry.getValue();

							if (taskInMap != null) {
								Iterator<QsyncUploadTask> itr = taskList.iterator();
								while (itr.hasNext()) {
									QsyncUploadTask taskInList = (QsyncUploadTask) itr.next();
									if (taskInMap == taskInList) {
										taskInList.setTotalFileLengthInBytes(taskInMap.getTotalFileLengthInBytes());
										taskInList.setTransferedFileLengthInBytes(taskInMap.getTransferedFileLengthInBytes());
										taskInList.setAverageSpeed(taskInMap.getAverageSpeed());
										taskInList.setStatus(taskInMap.getStatus());
										break;
									}
								}
							}
						}
					}
				}

				// The result is rebuilt from the two groups, with the incomplete group first.
				taskList.clear();

				if (incompleteTaskList.size() > 0) {
					// A blank QsyncUploadTask with list type 1 or 2 serves as a section header and
					// is added only when its group has entries; two waiting tasks and one
					// completed task give five entries: header 1, the two waiting tasks, header 2,
					// then the completed task.
					QsyncUploadTask incompleteHeaderTask = new QsyncUploadTask();
					incompleteHeaderTask.setListType(1);

					taskList.add(incompleteHeaderTask);
				}

				taskList.addAll(incompleteTaskList);

				if (completedTaskList.size() > 0) {
					QsyncUploadTask completedHeaderTask = new QsyncUploadTask();
					completedHeaderTask.setListType(2);

					taskList.add(completedHeaderTask);
				}

				taskList.addAll(completedTaskList);
			}
		} catch (Exception e) {
			// On an exception the partly built list is returned as it stands.
			DebugLog.log(e);
		}

		return taskList;
	}

	/**
	 * Removes task by index.
	 * 
	 * @param taskIndex
	 *            the task index
	 * @return true, if the task is removed
	 */
	public synchronized static boolean removeRunningTaskAt(int taskIndex) {
		// Cancels the task object and its future, then drops the list entry and the map entry. A
		// negative index passes the upper-bound check, makes get throw, and the exception is
		// logged with false returned.
		boolean ret = false;
		try {			
			// Only the upper bound is checked: with three running futures, indexes 0 to 2 pass and
			// 3 gives false.
			if (taskIndex <= (mRunningTaskFutureList.size() - 1)) {
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(taskIndex);
				if (taskFuture != null) {
					QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
					if (task != null) {
						task.cancel();

						taskFuture.cancel(true);						
					}

					mRunningTaskFutureList.remove(taskIndex);
					mRunningTaskMap.remove(taskFuture);
				}

				// Also true when the list holds null at that index, in which case nothing is
				// removed.
				ret = true;				
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Cancel task by value.
	 * 
	 * @param task
	 *            the task
	 * @return true, unless the running task map or the task is null or an error occurs
	 */
	public synchronized static boolean cancelRunningTask(QsyncUploadTask task) {
		// Finds the entry by reference and cancels the task and its future while holding the map
		// lock. It then lets removeRunningTaskAt drop the entry by list position, which cancels it
		// again. Returns true whenever the map and task are non-null, whether or not the task was
		// running.
		boolean ret = false;
		try {			
			if (mRunningTaskMap != null && task != null) {
				Future<QsyncTaskResult> futureToBeRemoved = null;
				
				synchronized (mRunningTaskMap) {
					for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
						QsyncUploadTask taskInMap = entry.getValue();						
						if (taskInMap != null) {
							if (taskInMap == task) {
								taskInMap.cancel();

								Future<QsyncTaskResult> futureInMap = entry.getKey();
								if (futureInMap != null) {
									futureInMap.cancel(true);
									
									futureToBeRemoved = futureInMap;
									
									break;
								}		
							}
						}
					}
				}

				if (futureToBeRemoved != null) {
					// indexOf gives -1 when the future is no longer in the list, and
					// removeRunningTaskAt then logs and returns false.
					int indexToBeRemoved = mRunningTaskFutureList.indexOf(futureToBeRemoved);
					
					removeRunningTaskAt(indexToBeRemoved);
				}
				
				ret = true;				
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Removes task by value.
	 * 
	 * @param task
	 *            the task
	 * @return true, unless the running task map or the task is null or an error occurs
	 */
	public synchronized static boolean removeRunningTask(QsyncUploadTask task) {
		// Same lookup as cancelRunningTask, but without cancelling first. The cancel still happens
		// inside removeRunningTaskAt, so a task removed here is cancelled as well.
		boolean ret = false;
		try {			
			if (mRunningTaskMap != null && task != null) {
				Future<QsyncTaskResult> futureToBeRemoved = null;
				
				synchronized (mRunningTaskMap) {
					for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
						QsyncUploadTask taskInMap = entry.getValue();						
						if (taskInMap != null) {
							if (taskInMap == task) {
								Future<QsyncTaskResult> futureInMap = entry.getKey();
								if (futureInMap != null) {
									futureToBeRemoved = futureInMap;
									
									break;
								}		
							}
						}
					}
				}

				if (futureToBeRemoved != null) {
					int indexToBeRemoved = mRunningTaskFutureList.indexOf(futureToBeRemoved);
					
					removeRunningTaskAt(indexToBeRemoved);
				}
				
				ret = true;				
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Removes all running tasks.
	 * 
	 * @return true, if the all running tasks are cleared
	 */
	public synchronized static boolean removeAllRunningTasks() {
		boolean ret = false;
		try {
			// Each pass takes index 0, so removing it never skips an entry.
			while (mRunningTaskFutureList.size() > 0) {
				Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(0);
				QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
				if (task != null) {
					task.cancel();
					
					// After a successful cancel, Future.isDone is true, so cancelled entries are
					// removed one per pass; two running futures take two passes.
					taskFuture.cancel(true);					
				}

				// The else branch runs when the future is unfinished, for example when the map
				// holds no task for it and nothing was cancelled. Both collections are then
				// cleared without cancelling the remaining entries, and false is returned.
				if (taskFuture.isDone()) {
					mRunningTaskFutureList.remove(0);
					
					QsyncUploadTask removedTask = mRunningTaskMap.remove(taskFuture);
					if (removedTask == null) {
						DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
					}
				} else {
					mRunningTaskFutureList.clear();
					mRunningTaskMap.clear();

					DebugLog.log("taskFuture.isDone() returns false");

					return ret;
				}
			}

			ret = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return ret;
	}

	/**
	 * Sets All Incompleted Not Stopped Task To Waiting
	 */
	public synchronized static void setAllIncompletedNotStoppedTaskToWaiting(Context context) {		
		// Statuses 1, 5, 4 and 3 are left alone; every other task returns to status 0 with its
		// progress reset and is written to the database. The manager loop calls this when a retry
		// interval has passed. The list's iterator walks a snapshot, so tasks added or removed
		// meanwhile are not seen.
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				if (task.getStatus() != 1 && task.getStatus() != 5 && task.getStatus() != 4 && task.getStatus() != 3) {
					// reset status and update database					
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);
					
					updateTaskInDatabase(context, task, false);
				}
			}
		}
	}

	/**
	 * Sets all incompleted task to waiting.
	 */
	public synchronized static void setAllIncompletedTaskToWaiting(Context context) {		
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			// get overwrite policy
			int overwritePolicy = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
			if (overwritePolicy == 1) {
				overwritePolicy = 1;
			} else {
				overwritePolicy = 0;
			}
			
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				// Unlike the not-stopped variant, this also resets status 4 tasks, and each reset
				// task takes the current overwrite policy.
				if (task.getStatus() != 1 && task.getStatus() != 5 && task.getStatus() != 3) {
					// reset status and update database					
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);
					task.setOverwritePolicy(overwritePolicy);
					
					updateTaskInDatabase(context, task, false);
				}
			}
		}		
	}

	/**
	 * Sets all incompleted task to waiting force 3g.
	 */
	public synchronized static void setAllIncompletedTaskToWaitingForce3G(Context context) {
		
		// No database write is made here. The force flag is also not among the columns that
		// updateTaskInDatabase writes, so it lives only in memory; setAllIncompletedTaskToPaused
		// skips tasks that carry it.
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				if (task.getStatus() != 1 && task.getStatus() != 5 && task.getStatus() != 3) {
					// reset status
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);
					task.setForce3GTransfer(true);
				}
			}
		}		
	}

	/**
	 * Sets all skipped task to waiting with overwrite policy
	 */
	public synchronized static void setAllSkippedTaskToOverwriteWaiting(Context context) {
		
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				// Only status 5 tasks are reset, and their overwrite policy is set to 0 whatever
				// upload_rule holds.
				if (task.getStatus() == 5) {
					// reset status and update database					
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);
					task.setOverwritePolicy(0);
					
					updateTaskInDatabase(context, task, false);
				}
			}
		}		
	}

	/**
	 * Sets all incompleted and skipped task to waiting.
	 */
	public synchronized static void setAllIncompletedAndSkippedTaskToWaiting(Context context) {
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			// get overwrite policy
			int overwritePolicy = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
			if (overwritePolicy == 1) {
				overwritePolicy = 1;
			} else {
				overwritePolicy = 0;
			}
			
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();
			
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				// Resets every task except statuses 1 and 3, so status 5, status 4 and all others
				// are queued again with the current overwrite policy.
				if (task.getStatus() != 1 && task.getStatus() != 3) {
					// reset status and update database					
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);
					task.setOverwritePolicy(overwritePolicy);

					updateTaskInDatabase(context, task, false);
				}
			}
		}		
	}

	/**
	 * Sets all wifi only failed task to waiting
	 */
	public synchronized static void setAllWifiOnlyFailedTaskToWaiting(Context context) {
		if (context != null && mTaskList != null && mTaskList.size() > 0) {
			// get network policy
			int networkPolicy = 0;
			// wifi_only true gives network policy 1 and false gives 0.
			if (context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false)) {
				networkPolicy = 1;
			} else {
				networkPolicy = 0;
			}
			
			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();
			
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				
				// Only statuses 7 and 2 are reset; status 7 is the value
				// setAllIncompletedTaskToPaused assigns.
				if (task.getStatus() == 7 || task.getStatus() == 2) {
					task.setNetworkPolicy(networkPolicy);
					
					// reset status and update database					
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed((float) 0.0);

					updateTaskInDatabase(context, task, false);
				}
			}
		}		
	}

	/**
	 * Sets all incompleted task to stopped.
	 */
	public synchronized static void setAllIncompletedTaskToStopped(Context context) {
		// Every task other than 1 and 5 becomes status 4, including a running status 3 task, and
		// its upload in the pool is not cancelled. The shared average speed is zeroed even when
		// mTaskList is null.
		if (context != null) {
			if (mTaskList != null) {
				Iterator<QsyncUploadTask> itr = mTaskList.listIterator();
				
				while (itr.hasNext()) {
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					
					if (task.getStatus() != 1 && task.getStatus() != 5) {
						// reset status and update database					
						task.setStatus(4);
						
						updateTaskInDatabase(context, task, false);
					}
				}
			}
			
			CommonResource.setAutoPhotoUploadAverageSpeed((float) 0.0);				
		}		
	}

	/**
	 * Sets all incompleted task to paused.
	 */
	public synchronized static void setAllIncompletedTaskToPaused(Context context) {
		// A task changes only when it is unfinished (not 1 or 5), is not marked for forced
		// transfer, the network is available and the connection type is not 2. It is then
		// cancelled if running and set to status 7; with no network nothing changes.
		if (context != null) {
			if (mTaskList != null) {
				Iterator<QsyncUploadTask> itr = mTaskList.listIterator();
				
				while (itr.hasNext()) {
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					
					if (task.getStatus() != 1 && task.getStatus() != 5) {
						if (!task.isForce3GTransfer()) {
							if (NetworkCheck.networkIsAvailable(context)) {
								if (NetworkCheck.getConnectiveType() != 2) {
									cancelRunningTask(task);

									// reset status and update database
									task.setStatus(7);
									
									updateTaskInDatabase(context, task, false);
								}
							}
						}
					}
				}
			}

			CommonResource.setAutoPhotoUploadAverageSpeed((float) 0.0);				
		}		
	}

	/**
	 * Updates all incompleted task overwrite policy.
	 */
	public synchronized static void updateAllIncompletedTaskOverwritePolicy(Context context) {
		if (context != null) {
			// get overwrite policy
			int overwritePolicy = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
			if (overwritePolicy == 1) {
				overwritePolicy = 1;
			} else {
				overwritePolicy = 0;
			}
			
			if (mTaskList != null && mTaskList.size() > 0) {
				Iterator<QsyncUploadTask> itr = mTaskList.listIterator();
				
				while (itr.hasNext()) {
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					
					if (task.getStatus() != 1 && task.getStatus() != 5) {
						task.setOverwritePolicy((int) overwritePolicy);

						updateTaskInDatabase(context, task, false);
					}
				}
			}
		}		
	}

	/**
	 * Gets up to the given number of waiting tasks, sorted by insert time.
	 * 
	 * @return the waiting tasks, or null if there are no tasks
	 */
	private ArrayList<QsyncUploadTask> getSortedWaitingItems(int count) {
		// Returns null, not an empty list, when mTaskList is missing or empty, and the caller
		// checks for both. With count 1 the first status-0 task in list order is taken and the
		// loop stops, so the sort only orders what was already picked.
		ArrayList<QsyncUploadTask> waitingItemList = null;
		if (mTaskList != null && mTaskList.size() > 0) {
			waitingItemList = new ArrayList<QsyncUploadTask>();

			Iterator<QsyncUploadTask> itr = mTaskList.listIterator();

			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();

				if (task.getStatus() == 0) {
					waitingItemList.add(task);

					if (waitingItemList.size() == count) {
						break;
					}
				}
			}

			Collections.sort(waitingItemList, new InsertTimeComparator());
		}

		return waitingItemList;
	}

	/**
	 * Orders by the insert-time strings after lower-casing, not by parsed time. A null time counts
	 * as the empty string and sorts first; if either task is null, both sides compare as empty and
	 * the result is 0.
	 */
	private class InsertTimeComparator implements Comparator<Object> {
		@Override
		public int compare(Object d1, Object d2) {
			QsyncUploadTask it1 = (QsyncUploadTask) d1;
			QsyncUploadTask it2 = (QsyncUploadTask) d2;

			String s1 = "";
			String s2 = "";

			if (it1 != null && it2 != null) {
				s1 = it1.getInsertTime();
				if (s1 == null) {
					s1 = "";
				}

				s2 = it2.getInsertTime();
				if (s2 == null) {
					s2 = "";
				}
			}

			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}

	private class ThreadPoolManagerRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// deinitialize writes mCancel from another thread and then wakes this one through
				// the monitor; reacquiring the monitor when wait returns makes that write visible
				// to this check.
				while (!mCancel) {
					// One candidate per pass, matching the single pool thread.
					ArrayList<QsyncUploadTask> taskList = getSortedWaitingItems(1);

					if (mHandler != null) {
						// Any delayed wake-up left from an earlier pass is removed first, so at
						// most one is pending after this pass.
						mHandler.removeCallbacks(NotifyManageThreadRunnable);
					}
					
					if (taskList != null && taskList.size() > 0) {
						Iterator<QsyncUploadTask> itr = taskList.iterator();

						while (itr.hasNext()) {
							QsyncUploadTask task = (QsyncUploadTask) itr.next();

							if (!isProcessing(task)) {
								// False means a task is already running or uploads are paused; the
								// task keeps status 0 and is tried again on a later pass.
								if (!addTaskToThreadPool(task)) {
									break;
								}
							}
						}

						// reset counters
						mAutoRetryStartPeriod = SystemClock.uptimeMillis();
					} else {
						// retry for waiting tasks which can not be finished due to wifi-only or not available
						long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
						// Time since the last dispatch or retry, in seconds; an uptime difference
						// of 90500 ms gives 90.5.
						float elapseTimeInSeconds = (float) (autoRetryCurrentPeriod - mAutoRetryStartPeriod) / 1000;
						
						// network is available
						if (NetworkCheck.networkIsAvailable(getContext())) {
							// Retries are skipped when the connection type is 3 and wifi_only is
							// true. The start period is not reset in that case, so the elapsed
							// time keeps growing until retries are allowed again.
							boolean doAutoRetry = true;
							
							// check wifi-only option
							if (NetworkCheck.getConnectiveType() == 3 && getContext().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false)) {
								doAutoRetry = false;
							}
							
							if (doAutoRetry) {
								// check transfer threshold
								if (elapseTimeInSeconds > TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) {
									// Once the elapsed time exceeds the interval at the current
									// index, unfinished tasks are set back to waiting, the timer
									// restarts and the index moves one step along the table. It
									// then stays on the last entry, so a three-entry table gives
									// indexes 0, 1, 2, 2.
									setAllIncompletedNotStoppedTaskToWaiting(mContext);
									
									// reset failure record
									mAutoRetryStartPeriod = SystemClock.uptimeMillis();

									// continue to next threshold
									if (mRetryThresholdIndex < (TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1)) {
										mRetryThresholdIndex++;
									}
								}
							}
						}
						
						// Zeroed on every pass that dispatched nothing.
						CommonResource.setAutoPhotoUploadAverageSpeed((float) 0.0);

						// no more task in waiting queue. Start timer and wait for new tasks.
						if (mHandler != null) {
							// the threshold is in seconds, postDelayed takes milliseconds
							mHandler.postDelayed(
									NotifyManageThreadRunnable,
									TransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
						}
					}

					synchronized (mManageUploadNotifier) {
						DebugLog.log("mManageUploadNotifier.wait(): " + mManageUploadNotifier);

						// Waits up to DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS.
						// notifyUploadManagerThread ends the wait early: from update() when a task
						// finishes, from the handler's delayed runnable, or from deinitialize. A
						// spurious or timed-out wake-up just runs the loop again, which re-reads
						// all state.
						mManageUploadNotifier.wait(DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS);
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);

				DebugLog.log("ThreadPoolManagerRunnable: an exception has happened!");

				// The interrupt from deinitialize arrives here with mCancel already set, so no
				// restart follows. Any other exception while not cancelled starts a fresh manager
				// thread and wakes it; storing it in mManageUploadThread lets a later deinitialize
				// interrupt it.
				if (!mCancel) {
					// instantiate the thread again
					mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
					mManageUploadThread.start();
					notifyUploadManagerThread();
				}
			}
		}
	}

	/**
	 * Loads the stored tasks from the database into the task list.
	 */
	private void loadDatabase() {
		// With no stored context nothing is loaded and the list starts empty.
		if (mContext != null) {
			QsyncUploadTaskDatabaseManager mgr = new QsyncUploadTaskDatabaseManager(mContext);
			mTaskList.addAll(mgr.queryAll());
			mgr.close();
		}
	}

	/**
	 * Called whenever an upload task notifies its observers.
	 * 
	 * @param observable
	 *            the observable. This parameter is not used.
	 * @param data
	 *            the upload task.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {			
			// Runs on whichever thread the task notifies from. data must be the task itself; any
			// other type throws ClassCastException, which is caught, and the manager is still
			// woken.
			QsyncUploadTask task = (QsyncUploadTask) data;
			if (task != null) {				
				DebugLog.log("local file: " + task.getLocalFileName());
				DebugLog.log("remote folder: " + task.getRemoteFolderPath());
				
				// Cancelled tasks skip the database write, so a status stored by
				// pauseTaskInDatabase or setAllIncompletedTaskToPaused is not overwritten.
				if (task.isCancelled()) {
					// nothing needs to be done.
				} else {
					DebugLog.log("updateTaskInDatabase() - task status: " + task.getStatus());
					
					// Status 6 removes the task from the list and the database; status 5 and
					// status 1 update with updateTime true; any other status updates with
					// updateTime false.
					if (task.getStatus() == 6) {
						removeTask(task);
					} else if (task.getStatus() == 5) {
						updateTaskInDatabase(task, true);
					} else {
						updateTaskInDatabase(task, task.getStatus() == 1);
					}
				}

				// Runs for every non-null task, cancelled or not, so the running map empties and
				// the size check in addTaskToThreadPool lets the next task in.
				removeRunningTask(task);
				
				if (mContext != null) {
					QsyncService.showNotificationInfo();
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			// Placed in finally so the manager wakes to dispatch the next task even when the
			// handling above throws.
			notifyUploadManagerThread();
		}
	}
}
