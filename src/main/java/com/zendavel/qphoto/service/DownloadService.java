package com.zendavel.qphoto.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.component.SummaryInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements Observer so that each QphotoDownloadTask created in addDownloadItem can report its
 * QphotoTaskResult to update(). Most shared state below is static, so every instance the system
 * creates works on the same queue and the same threads.
 */
@Deprecated
public class DownloadService extends Service implements Observer
{
	/**
	 * Message codes for mStatusHandler. Each public bulk method sends one, and the status
	 * handler's switch maps it back to the matching private action method. These codes must differ
	 * from one another. They live on a different Handler from INIT and DEINIT, so overlapping with
	 * those values does no harm.
	 */
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
	private final static int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
	private final static int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
	private final static int STATUS_STOP_ALL_TASKS = 3;
	private final static int STATUS_PAUSE_ALL_TASKS = 4;	
	private final static int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
	private final static int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
	private final static int STATUS_REMOVE_ALL_TASKS = 7;
	private final static int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
	private final static int STATUS_REMOVE_ALL_SERVER_TASKS = 9;	
	private final static int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;	
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
	
	/**
	 * Monitor the manager thread waits on. It is paired with mManageThreadNotified so that a
	 * notify arriving while the manager is busy in manageDownloadQueue is remembered rather than
	 * lost.
	 */
	private volatile static Object mManageThreadLock = new Object();
	/**
	 * Read and written only inside synchronized(mManageThreadLock). notifyTaskManagerThread sets
	 * it, and the manager clears it after each wait or skipped wait.
	 */
	private static boolean mManageThreadNotified = false;
	/**
	 * Built as a fixed pool of DEFAULT_THREAD_POOL_SIZE threads when INIT runs and shut down on
	 * DEINIT. It is null until INIT has run, so manageDownloadQueue and startItem need INIT to
	 * have happened first.
	 */
	private static ThreadPoolExecutor mThreadPool = null;

	/**
	 * Holds every queued item, finished or not, in insertion order. Being copy-on-write, the many
	 * iterators below walk a snapshot and do not throw on concurrent adds or removes, but each add
	 * or remove copies the whole list.
	 */
	private static CopyOnWriteArrayList mDownloadList = new CopyOnWriteArrayList<FileItem>(new ArrayList <FileItem> ());	// Complete or Incomplete Task

	/**
	 * Entries are added in addDownloadItem and removed in removeItem and
	 * actionRemoveAllCompletedTasks. FileItem is the hash key, so FileItem's equals and hashCode
	 * decide every lookup here.
	 */
	private static ConcurrentHashMap<FileItem, QphotoDownloadTask> mFileItemToTaskMap = new ConcurrentHashMap<FileItem, QphotoDownloadTask>();// Map from Complete or Incomplete Task to Task
	/**
	 * Holds items whose task was submitted and has not yet been taken out by update() or a cancel
	 * path. manageDownloadQueue compares its size against the pool capacity, so any path that ends
	 * a task must remove the entry here, or no further task is started.
	 */
	private static ConcurrentHashMap<FileItem, QphotoDownloadTask> mActiveTaskMap = new ConcurrentHashMap<FileItem, QphotoDownloadTask>();	// Active task only
	/**
	 * Keeps the Future of each submitted task so that stop, pause and remove paths can interrupt
	 * the running thread with cancel(true). Entries are removed alongside the matching
	 * mActiveTaskMap entry.
	 */
	private static ConcurrentHashMap<QphotoDownloadTask, Future<QphotoTaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<QphotoDownloadTask, Future<QphotoTaskResult>>();


	/**
	 * The manager allows DEFAULT_THREAD_POOL_SIZE × DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT active
	 * tasks. With both at 1, that is 1 × 1 = 1, so only one download is started at a time through
	 * the manager.
	 */
	public static final int DEFAULT_THREAD_POOL_SIZE = 1;

	public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;

	/**
	 * The thread running ManageThreadPoolRunnable. It is started by INIT and interrupted by
	 * DEINIT, which makes its wait throw an InterruptedException that the catch at the end of
	 * run() absorbs, ending the loop.
	 */
	private static Thread mProcessDownloadListThread = null;
    public static int NF_ID = 2;

	/**
	 * Recomputed from the whole list on each UpdateNotificationInfo call. mIncomplete is total
	 * minus completed, so failed, stopped, wifi-paused, waiting and running items all count as
	 * incomplete.
	 */
	private static int mTotal = 0;
	private static int mCompleted = 0;
	private static int mFailed = 0;
	private static int mWaiting = 0;
	private static int mIncomplete = 0;

	/**
	 * Last rate chosen by getDownloadTransferRate or getDownloadStatusInfo: the average speed of
	 * the first active task whose speed is above 0, or 0 when there is none.
	 */
	private static float mTransferRate = 0.0f;

	/**
	 * Index into QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It grows
	 * by one after each automatic retry of failed items, stops at the last index, and goes back to
	 * 0 whenever an item is added.
	 */
	private static int mRetryThresholdIndex = 0;

	/**
	 * Set false at the start of INIT and true at its end, even if loading threw, and false again
	 * on DEINIT. The manager thread processes the queue only while this is true.
	 */
	private static boolean mIsInitialized = false;
	private static boolean mShowNotification = false;
	/**
	 * Set by stopCurrentRunningTaskAndThread when it cancels a running task, and cleared by
	 * startAllIncompletedNotStopTasksAndThread. While it is true the manager still wakes on each
	 * notify but starts nothing.
	 */
	private static boolean mIsAppPauseThread = false;

	/**
	 * Message codes for mHandler, handled in onCreate's handler on mHandlerThread.
	 */
	public static final int INIT = 0;
	public static final int DEINIT = 1;

	/**
	 * Runs INIT, DEINIT and the delayed NotifyManageThreadRunnable wake-ups. It is created once
	 * per process and reused by later service instances.
	 */
	private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;  

    /**
     * A separate single thread for the bulk actions, so those run one after another in posting
     * order, off the caller's thread.
     */
    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;  
    
    /**
     * Returned from onBind; a client reaches this instance through
     * DownloadServiceBinder.getService().
     */
    private final IBinder mBinder = new DownloadServiceBinder();
    /**
     * Start of the current auto-retry wait, in uptime milliseconds. It is reset whenever a waiting
     * item is found or failed items are retried, so the retry interval measures only time spent
     * with nothing to start.
     */
    private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
    
    /**
     * Handed to each new QphotoDownloadTask. onCreate sets it before queuing INIT, so tasks
     * reloaded from the database get a non-null context.
     */
    private Context mAppContext = null;
    
    public boolean isDownloading = false;
    
    private PendingIntent mContent = null;  
    
    /**
     * Guard for the bulk action methods. Each one sets it false on entry and true on exit, and
     * does nothing at all if it is already false; a call dropped this way is not retried later. It
     * is per instance, while the queue it protects is static.
     */
    private boolean mPrevoiusActionCompleted = true;
    
    /**
     * Registered listeners receive the incomplete count and a rate, both from
     * UpdateNotificationInfo and from a running task's progress callback. Copy-on-write lets
     * listeners be added or removed while a callback loop is walking the list.
     */
    private List<OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<OnDownloadTransferListener>();	
    
    /**
     * The pattern is fixed width, so insert and complete times sort in time order as plain strings
     * in the comparators below.
     */
    private String getDateTimeNow()
    {
    	// A new formatter is built on each call, because SimpleDateFormat is not thread-safe and
    	// this method is reached from the caller, handler and observer threads.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);    	
    }

    public void setShowNotification(boolean notify)
    {
    	mShowNotification = notify;
    }
    
	/**
	 * Setting mManageThreadNotified under the lock before notifyAll means a wake-up sent while the
	 * manager is inside manageDownloadQueue is remembered, and the manager's next wait is skipped.
	 * New work is therefore not left idle until some later notify.
	 */
	public void notifyTaskManagerThread()
	{			
		synchronized(mManageThreadLock)	
		{
			DebugLog.log("mManageThreadLock.notifyAll(): " + mManageThreadLock);
			mManageThreadNotified = true;
			mManageThreadLock.notifyAll();
		}
	}	
	
	// loops over the download queue, waiting on mManageThreadLock between passes
	private final Runnable ManageThreadPoolRunnable = new Runnable()
	{		
		@Override
		public void run()
		{
			try
			{
				// Each loop runs one pass before waiting, so work already queued when the thread
				// starts is handled without a notify. The loop ends only when an exception
				// escapes, such as the InterruptedException from DEINIT's interrupt.
				while(true)
				{
                    // Before INIT finishes, or while paused by stopCurrentRunningTaskAndThread,
                    // the pass is skipped but the thread still waits for the next notify.
                    if(mIsInitialized && !mIsAppPauseThread)
                    {
				        manageDownloadQueue();	// retrieve a download task from mDownloadList, then run by a thread from thread pool
                    }

					synchronized(mManageThreadLock)	// wait for getting the mManageThreadLock notification
					{
						DebugLog.log("mManageThreadLock.wait(): " + mManageThreadLock);
						// Checking the flag covers notifies that arrived during the pass, which a
						// bare wait would sleep through. A spurious wake-up only costs one extra
						// pass.
						if(!mManageThreadNotified)
						{
							mManageThreadLock.wait();
						}
						// Cleared after waking, so the next loop waits again unless another notify
						// comes in the meantime.
						mManageThreadNotified = false;
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
		}
	};	

	/**
	 * manageDownloadQueue posts this with a delay when nothing is waiting, so the manager wakes by
	 * itself for the next automatic retry check. It is removed before each queue pass and on
	 * destroy, so at most one such wake-up is pending.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable()
	{		
		@Override
		public void run()
		{
			try
			{
				notifyTaskManagerThread();
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
		}
	};	
	
	/**
	 * Uses the counter last computed by UpdateNotificationInfo rather than walking the list.
	 * Failed, stopped and paused items keep this true; only done and skipped items do not count.
	 */
	public synchronized boolean isWorking()
	{
		boolean hasTask = false;
		
		if(mIncomplete > 0)
		{
			hasTask = true;
		}
		
    	return hasTask;
	}
	
	/**
	 * Attached to each task when it is started and detached when it leaves the active map. On each
	 * progress callback it forwards the task's rate, together with the last computed incomplete
	 * count, to every registered listener.
	 */
	private QphotoDownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new QphotoDownloadTask.OnDownloadTaskListener()
	{
		@Override
		public void onDownloadTask(float transferRate)
		{
			if(mOnDownloadTransferListenerList.size() > 0)
			{
				
				for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList)
				{
					if(listener != null)
					{
						listener.onDownloadTransfer(mIncomplete, transferRate);
					}
				}
			}		

		}
	};
	
	/**
	 * Builds a sectioned list for display: incomplete items sorted by insert time under one header
	 * row, then done and skipped items sorted by complete time under a second header row. A header
	 * is added only when its section has items, and items with no task in mFileItemToTaskMap are
	 * left out. Example: three waiting items and one done item give six rows — header, three
	 * items, header, done item.
	 */
	public ArrayList<FileItem> getDownloadList()
    {
    	ArrayList<FileItem> resultList = new ArrayList<FileItem>();
    	
		if((mDownloadList != null) && (mDownloadList.size() > 0 ))
    	{
			ArrayList<FileItem> completedItemList = new ArrayList<FileItem>();
			ArrayList<FileItem> incompleteItemList = new ArrayList<FileItem>();
			
			FileItem fileItem = null;
			QphotoDownloadTask task = null;
			
			for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
			{
				fileItem = (FileItem)itr.next();
				task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					if(fileItem.mTransferStatus == FileItem.DONE_SUCCESS)
					{
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());	// completed item counts as fully transferred
						completedItemList.add(fileItem);
					}
					else if(fileItem.mTransferStatus == FileItem.SKIPPED)
					{
						// Skipped items sit in the completed section but show zero bytes
						// transferred.
						task.setTransferedFileLengthInBytes(0);
						completedItemList.add(fileItem);
					}
					else
					{
						incompleteItemList.add(fileItem);
					}					
				}
			}

			// The comparators compare the times as strings; an item whose time is null compares as
			// an empty string and sorts first.
			Collections.sort(incompleteItemList, new InsertTimeComparator());
			Collections.sort(completedItemList, new CompleteTimeComparator());
			
			if(incompleteItemList.size() > 0)	// add Incomplete Header
			{
				FileItem incompleteHeaderItem = new FileItem();
				// This bare FileItem, marked with list type 1, stands for the incomplete-section
				// header. It has no task and is not in mDownloadList.
				incompleteHeaderItem.setListType(1);
				resultList.add(incompleteHeaderItem);
			}
			
			resultList.addAll(incompleteItemList);	// add Incomplete Task
			
			if(completedItemList.size() > 0)
			{
				FileItem completedHeaderTask = new FileItem();
				// List type 2 marks the completed-section header in the same way.
				completedHeaderTask.setListType(2);

				resultList.add(completedHeaderTask);	// add Complete Header
			}
			
			resultList.addAll(completedItemList);	// add Completed Task
    	}
    	
	    return resultList;
    }
	
	/**
	 * Matches on server unique ID against the task's own copy of the server, since addDownloadItem
	 * stores new QCL_Server(server), and stops at the first match. A null server gives false.
	 */
	public synchronized boolean hasTasks(QCL_Server server)
	{
        boolean hasTask = false;
        
        if(server != null)
        {
    		if(mDownloadList.size() > 0)
    		{
    			FileItem fileItem = null;
    			QphotoDownloadTask task = null;
    			QCL_Server taskServer = null;
    			    			
    			for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
    			{
    				fileItem = (FileItem)itr.next();
    				task = mFileItemToTaskMap.get(fileItem);
    				if(task != null)
    				{ 
    					taskServer = task.getServer();
    					if((taskServer != null) && taskServer.getUniqueID().equals(server.getUniqueID()))
    					{
    						hasTask = true;
    						break;
    					}
    				}   				
    			}    		
    		}
        }
        
        return hasTask;
 	}
	
	/**
	 * An item counts as queued when it matches on time, name, download destination path and target
	 * path, rather than by FileItem equality, so a fresh FileItem describing the same file is
	 * found. This expects item to be non-null and these four values to be non-null on every queued
	 * item whenever the list is not empty.
	 */
	public synchronized boolean isInDownloadList(FileItem item)
    {
		boolean isInDownloadList = false;
		
        if(mDownloadList.size() > 0)
    	{
            FileItem returnFileItem = null;
    		for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
    		{
    			returnFileItem = (FileItem)itr.next();
    			if((returnFileItem.getTime().equals(item.getTime()))
    					&& returnFileItem.getName().equals(item.getName())
    					&& (returnFileItem.getDownloadDestPath().equals(item.getDownloadDestPath()))
    					&& (returnFileItem.getTargetPath().equals(item.getTargetPath())))
    			{
    				isInDownloadList = true;
    				break;
    			}
    		}	
    	}
    	
        return isInDownloadList;
    }

	/**
	 * Starts at most one task per call, and only while the active count is below the pool
	 * capacity. When no item is WAITING, it handles automatic retry instead: once the network is
	 * up and the time since mAutoRetryStartPeriod exceeds the current threshold, failed items
	 * become WAITING again and the threshold index steps up. In that case a delayed wake-up is
	 * scheduled for the next check.
	 */
	public synchronized void manageDownloadQueue()
	{
		if(mDownloadList.size() > 0)
		{	
			DebugLog.log("mThreadPool.getActiveCount(): " + mThreadPool.getActiveCount());
			DebugLog.log("mThreadPool.getQueue().size(): " + mThreadPool.getQueue().size());
			DebugLog.log("mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size());
			DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());

			// no active task, start to run a task
			if(mActiveTaskMap.size() < (DEFAULT_THREAD_POOL_SIZE * DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT))
			{
				boolean doDownload = true;
				// find waiting item
				FileItem waitingItem = getFirstWaitingItem();
				
				// Any pending retry wake-up is dropped first; a new one is posted below only when
				// there is nothing to start.
				if(mHandler != null)
				{
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				}
					
				if(waitingItem == null)
				{
					doDownload = false;
					long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
					// Example: if the threshold at mRetryThresholdIndex were 60, a wait that began
					// 75 000 ms ago gives 75.0 s > 60 and failed items are retried. At 30 000 ms
					// it gives 30.0 s, and nothing changes on this pass.
					float elapseTimeInSeconds = (float)(autoRetryCurrentPeriod - mAutoRetryStartPeriod) / 1000.0f;
					if(QCL_NetworkCheck.networkIsAvailable(this) && (elapseTimeInSeconds > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]))
					{
						// The reset items do not start on this pass, because doDownload is already
						// false. They are picked up on the next pass, which comes from the wake-up
						// posted below or from any earlier notify.
						resetAllFailedTaskToWaiting();
						mAutoRetryStartPeriod = SystemClock.uptimeMillis();
						// The index stops at the last entry, so later retries keep using the last
						// interval in the table.
						if(mRetryThresholdIndex < (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1))
						{
							mRetryThresholdIndex++;
						}					
					}
						
					if(mHandler != null)
					{
						// Converts seconds to milliseconds for postDelayed. The index may have
						// just been bumped, in which case the wait uses the next threshold in the
						// table.
						mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);																			
					}
				}
				else
				{
					// Finding work restarts the retry clock, so the interval counts from the last
					// time there was a waiting item.
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				}
				
				if(doDownload)
				{
					QphotoDownloadTask task = mFileItemToTaskMap.get(waitingItem);
					if(task != null)
					{
						// The mActiveTaskMap entry counts toward the capacity check above;
						// update() removes both entries when the task reports back.
						Future<QphotoTaskResult> newFuture = mThreadPool.submit(task);
						mActiveFutureTaskMap.put(task, newFuture);
						mActiveTaskMap.put(waitingItem, task);
					}
					task.setOnDownloadTaskListener(mOnDownloadTaskListener);
				}
			}
		}
	}
	
	/**
	 * Returns the counters from the last UpdateNotificationInfo, as strings, plus a live rate: the
	 * average speed of the first active task above 0, or 0 otherwise. The counts themselves are
	 * not recomputed here.
	 */
	public SummaryInfo getDownloadStatusInfo()
	{
		mTransferRate = 0.0f;

		if(mActiveTaskMap.size() > 0)
		{
			Iterator it = mActiveTaskMap.entrySet().iterator();
			QphotoDownloadTask task = null;
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				task = (QphotoDownloadTask)pairs.getValue();
				
				if(task != null)
				{
					if(task.getAverageSpeed() > 0.0f)
					{
						mTransferRate = task.getAverageSpeed();
						break;
					}					
				}
			}	
		}
		
		return new SummaryInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete), Float.toString(mTransferRate));
	}
	
	/**
	 * Collects WAITING items that have a task and returns the one whose insert time string sorts
	 * lowest, that is, the earliest inserted. Returns null when no item is waiting.
	 */
	private FileItem getFirstWaitingItem()
    {   	
    	FileItem item = null;
    	ArrayList<FileItem> waitingItemList = null;
    	FileItem fileItem = null;
    	QphotoDownloadTask task = null;
    	
    	if((mDownloadList != null) && (mDownloadList.size() > 0))
    	{
    		waitingItemList = new ArrayList<FileItem>();
    		
    		for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
			{
    			fileItem = (FileItem)itr.next();
    			task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
    				if(fileItem.mTransferStatus == FileItem.WAITING)
    				{
    					task.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
    					waitingItemList.add(fileItem);
    				}
				}
			}
    		
    		Collections.sort(waitingItemList, new InsertTimeComparator());
    		
    		if(waitingItemList.size() > 0)
    		{
    			item = waitingItemList.get(0);
    		}
    	}
    	

    	return item;
    }
    
    /**
     * Turns plain, authentication and certificate failures back into WAITING. Transfer counters
     * are not reset and nothing is written to the database. Wifi-paused, stopped and skipped items
     * are left alone.
     */
    private void resetAllFailedTaskToWaiting()
    {   	
    	FileItem item = null;
    	
    	for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
		{
    		item = (FileItem)itr.next();
			
			if((item.mTransferStatus == FileItem.DONE_FAILED) || (item.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE) || (item.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE))
			{
				item.mTransferStatus = FileItem.WAITING;
			}
		}
    }
	
	/**
	 * Derives the network policy from the wifi_only preference: 1 when wifi only, else 0. Derives
	 * the overwrite policy from download_rule: 1 means skip existing, any other value means
	 * overwrite. Then stamps the insert time and, if asked, writes the row first so the item
	 * carries its database id. Queuing is delegated to the six-argument overload.
	 */
	public synchronized void addDownloadItem(QCL_Server server, FileItem item, String path, String downloadResolutionType, boolean writeToDB)
    {
		boolean wifiOnly = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getBoolean("wifi_only", false);
		int overwrite = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("download_rule", 0);
		int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		int networkPolicy = wifiOnly? 1 : 0;
		long itemDbId = -1;
		
		if(overwrite == 1)
		{
			overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
		}
		else
		{
			overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		}
		
		item.setInsertTime(getDateTimeNow());
		if(writeToDB)
		{
			itemDbId = writeFileInfoIntoDB(server, item, false, networkPolicy, overwritePolicy);
		}
		
		// itemDbId stays -1 when writeToDB is false or writeFileInfoIntoDB returned -1, and in
		// that case the item keeps whatever id it already had.
		if(itemDbId != -1)
		{
			item.setItemId(itemDbId);
		}
		
		addDownloadItem(server, item, path, downloadResolutionType, networkPolicy, overwritePolicy);
    }	

    /**
     * Queues an item without touching the database; INIT uses this to reload saved tasks. The item
     * keeps its current transfer status, so only an item already WAITING will be started by the
     * manager. The task gets its own copy of the server and reports back to this service through
     * addObserver.
     */
    public synchronized void addDownloadItem(QCL_Server server, FileItem item, String path, String downloadResolutionType, int networkPolicy, int overwritePolicy)
	{
		if((server != null) && (item != null))
		{
			DebugLog.log("++++++++");
			
			// The given path is stored both as target path and as path. The database row's
			// from_path is later taken from the target path.
			item.setTargetPath(path);
			QphotoDownloadTask newDownloadTask = new QphotoDownloadTask();
			item.setPath(path);					
			newDownloadTask.setServer(new QCL_Server(server));
			newDownloadTask.setFileItem(item);
			newDownloadTask.setContext(mAppContext);
			newDownloadTask.setNetworkPolicy(networkPolicy);
			newDownloadTask.setDownloadResolutionType(downloadResolutionType);
			newDownloadTask.setOverwritePolicy(overwritePolicy);
			newDownloadTask.addObserver(this);
			mFileItemToTaskMap.put(item, newDownloadTask);

			// The task is put into the map before the item joins the list, so any reader that sees
			// the item in mDownloadList also finds its task.
			mDownloadList.add(item);
			DebugLog.log("mDownloadList.size(): " + mDownloadList.size());

            // Adding work resets the retry schedule, so the next automatic retry waits only the
            // first interval again.
            mRetryThresholdIndex = 0;

			DebugLog.log("--------");
		}
		
		// With a null server or item, nothing is queued, but the counters are still refreshed and
		// the manager is still woken.
		UpdateNotificationInfo();

		notifyTaskManagerThread();
    }

	/**
	 * Deletes the item's temporary download file first, even when the item is not queued. If it is
	 * queued, the item is dropped from the list and task map, its database row is deleted, and any
	 * running task is detached, cancelled through its own cancel() and then interrupted through
	 * its future.
	 */
	public synchronized void removeItem(FileItem fileItem)
	{
		CommonResource.deleteTempDownloadFile(fileItem);
		int position = mDownloadList.indexOf(fileItem);
    	
    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
		{
    		mDownloadList.remove(position);
    		
    		DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());
			QphotoDownloadTask removeTask = mFileItemToTaskMap.remove(fileItem);
			// The row is deleted only when a task was found, because the task's server supplies
			// the server id that identifies the row.
			if(removeTask != null)
			{
				deleteFileInfoFromDB(removeTask.getServer(), fileItem, false);
			}
			
			DebugLog.log("fileItem: " + fileItem.getName());
			QphotoDownloadTask removeActiveTask = mActiveTaskMap.remove(fileItem);

			// Only a running item has an active entry, so for a queued but idle item the else
			// branch below just logs.
			if(removeActiveTask != null)
			{
				removeActiveTask.setOnDownloadTaskListener(null);
				Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
				if(removeTaskFuture != null)
				{
					removeActiveTask.cancel();
					removeTaskFuture.cancel(true);
				}
			}				
			else
			{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
	   		}
		}

    	UpdateNotificationInfo();
	}
	
	/**
	 * Matches items by the unique ID of their task's server, then removes each through removeItem.
	 * That removal deletes the item's row and temp file and cancels any running task. Items
	 * without a task are not matched and stay queued.
	 */
	private synchronized void removeAllServerItems(QCL_Server server)
	{
		ArrayList<FileItem> removeItemList = new ArrayList<FileItem>();
		FileItem fileItem = null;
		QphotoDownloadTask task = null;
		for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
		{
			fileItem = (FileItem)itr.next();
			task = mFileItemToTaskMap.get(fileItem);
			if(task != null)
			{
				DebugLog.log("task.getServer().getUniqueID(): " + task.getServer().getUniqueID());
				DebugLog.log("server.getUniqueID(): " + server.getUniqueID());
				if(task.getServer().getUniqueID().equals(server.getUniqueID()))
				{
					removeItemList.add(fileItem);
				}
			}
		}
		
		for(FileItem removeItem : removeItemList)
		{
			removeItem(removeItem);
		}
		
		UpdateNotificationInfo();
	}
	
	/**
	 * Resumes after stopCurrentRunningTaskAndThread. It clears the pause flag, then sets every
	 * item that is not done, skipped or stopped back to WAITING — running items included. Items
	 * with a task get zeroed progress and speed and have their row written. Finally it wakes the
	 * manager. Unlike the handler-routed start methods, it always runs on the caller's thread.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread()
	{
		if(mPrevoiusActionCompleted)
		{
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED) && (fileItem.mTransferStatus != FileItem.STOPPED))	// all other tasks except completed, skipped and stopped ones
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}			
			}

			UpdateNotificationInfo();

			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Cancels this server's active tasks whose item is DOWNLOADING, and pauses the manager by
	 * setting mIsAppPauseThread, so nothing new starts until
	 * startAllIncompletedNotStopTasksAndThread runs. The cancelled tasks' entries are left in the
	 * active maps by this method. Returns true if at least one task was cancelled. The server must
	 * be non-null whenever there are active tasks.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server)
	{
		boolean retHasTask = false;

		if(mPrevoiusActionCompleted)
		{
			mPrevoiusActionCompleted = false;
			
			// The keys are copied first, so the map is not being walked while tasks are cancelled.
			ArrayList<FileItem> runningFileItemList = new ArrayList<FileItem>();

			if(mActiveTaskMap.size() > 0)
			{
				Iterator it = mActiveTaskMap.entrySet().iterator();
				Map.Entry pairs = null;
				FileItem fileItem = null;
				while (it.hasNext())
				{
					pairs = (Map.Entry)it.next();
					if((pairs != null) && (pairs.getKey() != null))
					{
						fileItem = (FileItem)pairs.getKey();
						runningFileItemList.add(fileItem);
					}
				}
			}
			
			for(final FileItem fileItem : runningFileItemList)
			{
				QphotoDownloadTask runningTask = mActiveTaskMap.get(fileItem);
				
				if((runningTask != null) && runningTask.getServer().getUniqueID().equals(server.getUniqueID()) && (fileItem.mTransferStatus == FileItem.DOWNLOADING))
				{
					Future<QphotoTaskResult> runningTaskFuture = mActiveFutureTaskMap.get(runningTask);
					if(runningTaskFuture != null)
					{						
						runningTask.cancel();
						retHasTask = true;
						runningTaskFuture.cancel(true);
						mIsAppPauseThread = true;
					}
				}
				else
				{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}	
			
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		
		return retHasTask;
	}
	
	/**
	 * Cancels each running task, deletes the temp files of active items, detaches progress
	 * listeners, then empties the active maps and the queue and refreshes the counters. The
	 * listeners are reset before the maps are cleared because resetDownloadTaskListener walks
	 * mActiveTaskMap.
	 */
	private synchronized void removeAllItems()
	{
		QphotoDownloadTask removeActiveTask = null;

		for (java.util.Map.Entry<FileItem, QphotoDownloadTask> entry : mActiveTaskMap.entrySet()) 
		{
			removeActiveTask = entry.getValue();
			Future<QphotoTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);

			if(removeActiveTaskFuture != null)
			{
				removeActiveTask.cancel();
				removeActiveTaskFuture.cancel(true);
			}
		}
		for (FileItem item : mActiveTaskMap.keySet())
		{
			CommonResource.deleteTempDownloadFile(item);
	    }
		
		resetDownloadTaskListener();
		
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mDownloadList.clear();

		UpdateNotificationInfo();
	}
	
	/**
	 * Returns null when the item has no task; the lookup relies on FileItem equality.
	 */
	public QphotoDownloadTask getTask(FileItem item)
	{
		return mFileItemToTaskMap != null ? mFileItemToTaskMap.get(item) : null;
	}
	
	/**
	 * Restarts one queued item at once, bypassing the manager's capacity check: the task is reset
	 * with retry() and submitted straight to the pool. With a one-thread pool, a submit made while
	 * another download runs waits in the pool's own work queue until that thread is free.
	 */
	public synchronized void startItem(FileItem fileItem)
    {
    	int position = mDownloadList.indexOf(fileItem);
    	
    	if ((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
		{
			QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if(task != null)
			{
				task.retry();
				
				Future<QphotoTaskResult> newFuture = mThreadPool.submit(task);
				mActiveFutureTaskMap.put(task, newFuture);			
				mActiveTaskMap.put(fileItem, task);
			}
			
			task.setOnDownloadTaskListener(mOnDownloadTaskListener);
		}
    	
    	UpdateNotificationInfo();

    	notifyTaskManagerThread();
    }
	
	/**
	 * When the status thread exists, this returns before the change is made, so a caller cannot
	 * rely on the new policy being in place right after the call. The other public bulk methods
	 * below behave the same way.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy()
    {
		if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
			mStatusHandler.sendEmptyMessage(STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
        }
        else
        {
        	changeAllIncompletedTaskPolicy();
        }    
    }
	
	/**
	 * Applies the current download_rule preference to every item that is not done or skipped,
	 * stopped and running items included, and writes each such row. Statuses are not changed and
	 * the manager is not woken.
	 */
	private synchronized void changeAllIncompletedTaskPolicy()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			
			int overwrite = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("download_rule", 0);
			int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			
			if(overwrite == 1)
			{
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}
			else
			{
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED))	// all other tasks except completed and skipped ones
					{				
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setOverwritePolicy(overwritePolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}				
			}
			
			UpdateNotificationInfo();
			
			mPrevoiusActionCompleted = true;
		}        
    }
	
	public synchronized void startAllIncompletedTasks()
    {
		if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        }
        else
        {
        	actionStartAllIncompletedTasks();
        }    
    }
	
	/**
	 * Re-queues everything that is not done, skipped or currently DOWNLOADING, including stopped,
	 * wifi-paused and failed items. Each becomes WAITING with progress and speed zeroed and its
	 * row written; then the counters are refreshed and the manager is woken to start the earliest.
	 */
	private synchronized void actionStartAllIncompletedTasks()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED) && (fileItem.mTransferStatus != FileItem.DOWNLOADING))
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}				
			}
			
			UpdateNotificationInfo();

			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
    }

	public synchronized void startAllIncompletedTasksForce3G()
    {
		if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        }
        else
        {
        	actionStartAllIncompletedTasksForce3G();
        }    
    }
	
	/**
	 * Selects the same items as actionStartAllIncompletedTasks and sets setForce3GTransfer(true)
	 * on their tasks, which actionPauseAllTasks checks to leave those items alone. No rows are
	 * written here, so neither the WAITING status nor the flag reaches the database.
	 */
	private synchronized void actionStartAllIncompletedTasksForce3G()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedTasksForce3G()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED) && (fileItem.mTransferStatus != FileItem.DOWNLOADING))
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setForce3GTransfer(true);
						}
					}
				}				
			}
			
			UpdateNotificationInfo();

			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
    }
	
    public synchronized void startAllOverwriteSkippedTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
        }
        else
        {
        	actionStartAllOverwriteSkippedTasks();
        }
    }
    
    /**
     * Re-queues only SKIPPED items. It switches their tasks and rows to OVERWRITE_RULE_OVERWRITE,
     * so these items are retried with the overwrite policy whatever policy they had before.
     */
    private synchronized void actionStartAllOverwriteSkippedTasks()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if(fileItem.mTransferStatus == FileItem.SKIPPED)	// skipped tasks only
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
					}
				}				
			}
			
			UpdateNotificationInfo();

			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
    }    
    
    public synchronized void startAllIncompletedAndSkippedTasks()
    {
		if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
        }
        else
        {
        	actionStartAllIncompleteAndSkippedTasks();
        }    
    }
	
	/**
	 * Re-queues everything except done and currently DOWNLOADING items, skipped ones included, and
	 * gives each the current download_rule policy. For example, with download_rule 1 the skipped
	 * items get OVERWRITE_RULE_SKIP_EXISTING again.
	 */
	private synchronized void actionStartAllIncompleteAndSkippedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
			mPrevoiusActionCompleted = false;
			
			int overwrite = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("download_rule", 0);
			int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			
			if(overwrite == 1)
			{
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}
			else
			{
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.DOWNLOADING))
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setOverwritePolicy(overwritePolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}				
			}
			
			UpdateNotificationInfo();

			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}

    public synchronized void startAllIncompletedWifiPausedTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        }
        else
        {
        	actionStartAllIncompletedWifiPausedTasks();
        }
    }
    
    /**
     * Re-queues wifi-paused items and plain, authentication and certificate failures, giving them
     * the current wifi_only preference as network policy: 1 when wifi only, else 0. Stopped and
     * skipped items are left as they are.
     */
    private synchronized void actionStartAllIncompletedWifiPausedTasks()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					
					int networkPolicy = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getBoolean("wifi_only", false) ? 1 : 0;
					
					if((fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY) || (fileItem.mTransferStatus == FileItem.DONE_FAILED) || (fileItem.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE) || (fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE))
					{
						fileItem.mTransferStatus = FileItem.WAITING;
						task = mFileItemToTaskMap.get(fileItem);
						if(task != null)
						{
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setNetworkPolicy(networkPolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}				
			}
			
			UpdateNotificationInfo();
			
			notifyTaskManagerThread();
			
			mPrevoiusActionCompleted = true;
		}	
    }
    
    public synchronized void stopAllTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        }
        else
        {
        	actionStopAllTasks();
        }   
    }
    
    /**
     * Stops every item that is not done or skipped through stopItem, which marks it STOPPED,
     * cancels any running task and writes the row. The manager is not woken. Stopped items are
     * passed over by startAllIncompletedNotStopTasksAndThread but re-queued by
     * actionStartAllIncompletedTasks.
     */
    private synchronized void actionStopAllTasks()
    {
    	if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				FileItem fileItem = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED))
					{
						stopItem(fileItem);
					}
				}				
			}
			
			UpdateNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
    }

    public synchronized void pauseAllTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        }
        else
        {
        	actionPauseAllTasks();
        }    
    }
    
    /**
     * Pauses items that are not done or skipped and whose task is not flagged by
     * setForce3GTransfer. Each item is paused only while QCL_NetworkCheck reports the network
     * available with a connective type other than 2. pauseItem turns these items into
     * DONE_FAILED_WIFI_ONLY and refuses stopped ones.
     */
    private synchronized void actionPauseAllTasks()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			
			if((mDownloadList != null) && (mDownloadList.size() > 0))
			{
				QCL_NetworkCheck.networkIsAvailable(this);
				FileItem fileItem = null;
				QphotoDownloadTask task = null;
				
				for(Iterator itr = mDownloadList.listIterator(); itr.hasNext();)
				{
					fileItem = (FileItem)itr.next();
					if((fileItem.mTransferStatus != FileItem.DONE_SUCCESS) && (fileItem.mTransferStatus != FileItem.SKIPPED))
					{
						task = mFileItemToTaskMap.get(fileItem);
						if(!task.isForce3GTransfer() && QCL_NetworkCheck.isAvailable() && (QCL_NetworkCheck.getConnectiveType() != 2))
						{
							pauseItem(fileItem);
						}
					}
				}				
			}
			
			UpdateNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
    }
    
    public synchronized void removeAllCompletedTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        }
        else
        {
        	actionRemoveAllCompletedTasks();
        }
    }
    
    /**
     * Walks the list from the end, so that mDownloadList.remove(i) does not shift the indices
     * still to be visited. Each done or skipped item loses any active task, its task-map entry and
     * its database row. An item with no task at all stays in the list.
     */
    private synchronized void actionRemoveAllCompletedTasks()
    {
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;				
			
			for (int i = mDownloadList.size() - 1; i >= 0; i--)
			{
				FileItem item = (FileItem)mDownloadList.get(i);
				if(item != null)
	            {
					if((item.mTransferStatus == FileItem.DONE_SUCCESS) || (item.mTransferStatus == FileItem.SKIPPED))
					{
						QphotoDownloadTask removeTask = mActiveTaskMap.remove(item);
						if(removeTask != null)
						{
							removeTask.setOnDownloadTaskListener(null);
							Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);

							if(removeTaskFuture != null)
							{
								removeTask.cancel();
								removeTaskFuture.cancel(true);
								mFileItemToTaskMap.remove(item);
								DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + item.getName());
							}
						}							
						
						// If the active path above already removed the map entry, this returns
						// null, so removeTask is used instead and the row is still deleted.
						QphotoDownloadTask task = mFileItemToTaskMap.remove(item);
						if(task == null)
						{
							task = removeTask;
						}
						if(task != null)
						{
							mDownloadList.remove(i);
							deleteFileInfoFromDB(task.getServer(), item, false);
						}	
					}
				}
			}

			UpdateNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
    }
    
    /**
     * The server travels in msg.obj, and the status handler drops the message when it is null.
     */
    public synchronized void removeAllServerTasks(QCL_Server server)
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		Message msg = Message.obtain();
    		msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
    		msg.obj = server;
    		mStatusHandler.sendMessage(msg);
        }
        else
        {
        	actionRemoveAllServerTasks(server);
        }
    }
    
    /**
     * Removes the server's queued items one by one, then deletes every row carrying that server
     * id, which also clears rows with no queued item.
     */
    private synchronized void actionRemoveAllServerTasks(QCL_Server server)
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeAllServerItems(server);
			deleteByServerIdFromDB(server);
			mPrevoiusActionCompleted = true;
		}
	}

    public synchronized void cancelAllRunningTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		Message msg = Message.obtain();
    		msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
    		mStatusHandler.sendMessage(msg);
        }
        else
        {
        	actionCancelAllRunningTasks();
        }
    }
    
    /**
     * Cancels each active task and removes its active entries, then writes each item's row with
     * the status it currently has. Statuses are not changed and the manager is not woken, so the
     * items stay in the queue.
     */
    private synchronized void actionCancelAllRunningTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			
			ArrayList<FileItem> removeFileItemList = new ArrayList<FileItem>();
			FileItem fileItem = null;
			QphotoDownloadTask removeTask = null;
			Future<QphotoTaskResult> removeTaskFuture = null;
			
			synchronized(mActiveTaskMap)
			{
				Iterator it = mActiveTaskMap.entrySet().iterator();
				Map.Entry pairs = null;
				while (it.hasNext())
				{
					pairs = (Map.Entry)it.next();
					if((pairs != null) && (pairs.getKey() != null))
					{
						fileItem = (FileItem)pairs.getKey();
						removeFileItemList.add(fileItem);
					}
				}
			}
			
			for(FileItem myFileItem : removeFileItemList)
			{
				removeTask = mActiveTaskMap.remove(myFileItem);
				if(removeTask != null)
				{
					removeTask.setOnDownloadTaskListener(null);
					removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);					

					if(removeTaskFuture != null)
					{
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
						
					writeFileInfoIntoDB(removeTask.getServer(), myFileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
				}
				else
				{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
		   		}
			}

			mPrevoiusActionCompleted = true;
		}
	}
    
    public synchronized void removeAllTasks()
    {
    	if((mStatusHandler != null) && (mStatusHandlerThread != null))
        {
    		mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        }
        else
        {
        	actionRemoveAllTasks();
        }
    }
    
    /**
     * Clears the running tasks and the queue, then deletes every row, so nothing is reloaded on
     * the next INIT.
     */
    private synchronized void actionRemoveAllTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			removeAllItems();
			deleteAllFileInfoFromDB();
			mPrevoiusActionCompleted = true;
		}
	}

    /**
     * Deletes the temp file, then marks a queued item STOPPED, cancels its running task if any and
     * writes the row. getFirstWaitingItem picks only WAITING items, so a stopped item is not
     * restarted by the manager until a start action re-queues it.
     */
    public synchronized void stopItem(FileItem fileItem)
	{
		CommonResource.deleteTempDownloadFile(fileItem);
		int position = mDownloadList.indexOf(fileItem);
    	
    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
		{
			DebugLog.log("fileItem: " + fileItem.getName());
	    	// The status is set before the row writes below, so the database records STOPPED.
	    	fileItem.mTransferStatus = FileItem.STOPPED;
			QphotoDownloadTask removeTask = mActiveTaskMap.remove(fileItem);
				
			if(removeTask != null)
			{
				removeTask.setOnDownloadTaskListener(null);
				Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
				if(removeTaskFuture != null)
				{
					removeTask.cancel();
					removeTaskFuture.cancel(true);
				}
				
				writeFileInfoIntoDB(removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
			}
			else
			{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
	   		}
			
			QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if(task != null)
			{
				writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
			}
		}
	}
    
    /**
     * Marks a queued, not stopped item DONE_FAILED_WIFI_ONLY, cancels its running task and writes
     * the row. The automatic retry in manageDownloadQueue resets only the other three failure
     * statuses, so this item comes back only through a start action such as
     * startAllIncompletedWifiPausedTasks.
     */
    public synchronized void pauseItem(FileItem fileItem)
    {
    	int position = mDownloadList.indexOf(fileItem);
    	
    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null) && (fileItem.mTransferStatus != FileItem.STOPPED))
		{
			DebugLog.log("fileItem: " + fileItem.getName());
			fileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
			QphotoDownloadTask removeTask = mActiveTaskMap.remove(fileItem);
			
			if(removeTask != null)
			{
				removeTask.setOnDownloadTaskListener(null);
				Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
				if(removeTaskFuture != null)
				{
					removeTask.cancel();
					removeTaskFuture.cancel(true);
				}
				writeFileInfoIntoDB(removeTask.getServer(), fileItem, false, removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
			}
			else
			{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
	   		}
			
			QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if(task != null)
			{
				writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
			}
		}
    }
    
	/**
	 * Returns null for an item that is not queued or has no task; getServerName below follows the
	 * same rule.
	 */
	public String getServerHost(FileItem fileItem)
    {
    	String serverHost = null;
    	
    	if(mDownloadList != null)
    	{
	    	int position = mDownloadList.indexOf(fileItem);
	    	
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
	    		if(task != null)
	    		{
	    			serverHost = task.getServerHost();
	    		}
			}
    	}
    	
    	return serverHost;
    }
    
    public String getServerName(FileItem fileItem)
    {
    	String serverName = null;
    	
    	if(mDownloadList != null)
    	{
	    	int position = mDownloadList.indexOf(fileItem);
	    	
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					serverName = task.getServerName();
				}
			}
    	}
    	
    	return serverName;
    }
    
    /**
     * Returns the task's progress. An item that is queued but has no task gives 0; an item not in
     * the queue gives -1, so callers can tell a missing item from one that has not started.
     */
    public int getProgress(FileItem fileItem)
    {
    	int progress = 0;
    	
    	if(mDownloadList != null)
    	{
	    	int position = mDownloadList.indexOf(fileItem);
	    	
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					progress = task.getProgress();
				}
			}
	    	else
	    	{
	    		progress = -1;
	    	}
    	}
		else
    	{
    		progress = -1;
    	}

    	return progress;
    }

    /**
     * Follows the same rule as getProgress: 0 for a queued item without a task, -1.0f when the
     * item is not queued.
     */
    public float getAverageSpeed(FileItem fileItem)
	{
    	float averageSpeed = 0.0f;

    	if(mDownloadList != null)
    	{
	    	int position = mDownloadList.indexOf(fileItem);
	    	
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					averageSpeed = task.getAverageSpeed();
				}
			}
	    	else
	    	{
	    		averageSpeed = -1.0f;
	    	}
    	}
		else
    	{
    		averageSpeed = -1.0f;
    	}

    	return averageSpeed;
	}
    
    /**
     * Unlike getProgress, a missing item gives 0 rather than -1; getTotalFileLengthInBytes below
     * does the same.
     */
    public long getTransferedFileLengthInBytes(FileItem fileItem)
	{
		long transferedFileLengthInBytes = 0;

		if(mDownloadList != null)
		{
			int position = mDownloadList.indexOf(fileItem);
			
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					transferedFileLengthInBytes = task.getTransferedFileLengthInBytes();					
				}
	    	}	    	
		}

    	return transferedFileLengthInBytes;
	}
    
    public long getTotalFileLengthInBytes(FileItem fileItem)
	{
    	long totalFileLengthInBytes = 0;

    	if(mDownloadList != null)
    	{
	    	int position = mDownloadList.indexOf(fileItem);
	    	
	    	if((position >= 0) && (position < mDownloadList.size()) && (fileItem != null))
			{
	    		QphotoDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					totalFileLengthInBytes = task.getTotalFileLengthBytes();
				}
			}
    	}
    	
    	return totalFileLengthInBytes;
	}
    
    /**
     * Returns an empty string for a null item; otherwise returns the item's insert time as stored,
     * which may itself be null.
     */
    public String getInsertTime(FileItem fileItem)
	{
    	String insertTime = "";
		if(fileItem != null)
		{
			insertTime = fileItem.getInsertTime();			
		}
		
		return insertTime;
	}
    
    /**************************************************************************
	* Function    	: getActiveTaskProgressMap 
	* Input 		: 
	* Outpt 		: HashMap<Integer, Integer> taskListProgressMap
	* Description	: return active task progress map
	**************************************************************************/
	public HashMap<Integer, Integer> getActiveTaskProgressMap()
	{
		// The keys are positions in mDownloadList, not in the sectioned list from getDownloadList.
		// Active items no longer in the list are skipped.
		HashMap<Integer, Integer> taskListProgressMap = new HashMap<Integer, Integer>();
		
		try
		{
			int progress = 0;
			int taskIndex = 0;
			QphotoDownloadTask task = null;

			for (Map.Entry<FileItem, QphotoDownloadTask> entry : mActiveTaskMap.entrySet())
			{
				taskIndex = mDownloadList.indexOf(entry.getKey());

				if (taskIndex != -1)
				{
					task = entry.getValue();
					if (task != null)
					{
						progress = task.getProgress();
						taskListProgressMap.put(taskIndex, progress);
					}
				}
			}
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}

		return taskListProgressMap;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	/**
	 * INIT is only queued here. Until the handler thread runs it, the queue stays empty and
	 * mIsInitialized stays false, so calls that arrive earlier see no items.
	 */
	@Override
	public void onCreate()
	{
		DebugLog.log("onCreate() called");
		super.onCreate();		
		
		mAppContext = getApplicationContext(); 
		
		try
		{			
			// The handler threads are static and are created only once per process. Each onCreate
			// makes new handlers on them, so that messages reach this instance; what an earlier
			// instance queued, such as its DEINIT, still runs first on the same thread.
			if((mHandlerThread == null) && (mHandler == null))
	        {
				mHandlerThread = new HandlerThread("DownloadServiceHandlerThread");
				mHandlerThread.start();				
	        }
	            
	            mHandler = new Handler(mHandlerThread.getLooper())
	            { 	          
		            @Override
		            public void handleMessage(Message msg) 
		            {
		            	 switch (msg.what) 
		                 {	                 
			                 case INIT: 	                                      	
			                	// Cleared during loading, so the manager thread, woken by the
			                	// notify each addDownloadItem sends, starts nothing until every
			                	// saved task is back.
			                	mIsInitialized = false;
								try
								{
									// Executors.newFixedThreadPool returns a ThreadPoolExecutor,
									// and the cast is needed to reach getActiveCount and getQueue.
									mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);							
									mProcessDownloadListThread = new Thread(ManageThreadPoolRunnable);
									mProcessDownloadListThread.start();
									DownloadDatabaseManager sqliteDownloadlistDB = new DownloadDatabaseManager(DownloadService.this);
									ArrayList<QphotoDownloadTask> taskList = sqliteDownloadlistDB.queryAll(DownloadService.this);
									sqliteDownloadlistDB.close();
									for(QphotoDownloadTask task : taskList)
									{
										// The six-argument overload is used, so reloading does not
										// rewrite rows; each item keeps the status it was loaded
										// with.
										addDownloadItem(task.getServer(), task.getFileItem(), task.getFileItem().getPath(), task.getDownloadResolutionType(), task.getNetworkPolicy(), task.getOverwritePolicy());
									}
									
									mShowNotification = true;
								}
								catch(Exception e)
								{
									DebugLog.log(e);
								}
								
								// Set even when loading threw, so the manager still runs with
								// whatever tasks were added.
								mIsInitialized = true;

		                        notifyTaskManagerThread();
	
			                    break;			                 
			                 case DEINIT: 	
			                	 try
								 {
			                		mIsInitialized = false;	
			                		mShowNotification = false;
			                		mProcessDownloadListThread.interrupt();
									mProcessDownloadListThread = null;
									// shutdownNow interrupts running downloads. The static
									// collections are then emptied, but the database keeps its
									// rows for the next INIT.
									mThreadPool.shutdownNow();
									mDownloadList.clear();
									mFileItemToTaskMap.clear();
									mActiveFutureTaskMap.clear();
									mActiveTaskMap.clear();
									resetDownloadTaskListener();
			                	 }
			                	 catch(Exception e)
								 {
									DebugLog.log(e);
								 }
					             break;			                           
		                 }
		            }
	            };
			
			if((mHandler != null) && (mHandlerThread != null))
            {
				mHandler.sendEmptyMessage(INIT);
            }
            
            if((mStatusHandlerThread == null) && (mStatusHandler == null))
	        {
            	mStatusHandlerThread = new HandlerThread("DownloadServiceStatusHandlerThread");
            	mStatusHandlerThread.start();
	        }
            	
            	mStatusHandler = new Handler(mStatusHandlerThread.getLooper())
            	{
            		@Override
		            public void handleMessage(Message msg) 
		            {
            			DebugLog.log("Status Handler: " + msg.what);
		            	 switch(msg.what) 
		                 {
		            	 	case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
		            	 		changeAllIncompletedTaskPolicy();
		            	 		break;
		            	 		
			                 case STATUS_START_ALL_INCOMPLETED_TASKS: 	                                                           	       
			                	actionStartAllIncompletedTasks();
					             break;		
					             
			                 case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS: 	                                                           	       
			                	actionStartAllOverwriteSkippedTasks();
					             break;
					             
			                 case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
			                	 actionStartAllIncompleteAndSkippedTasks();
			                	 break;
			                	 
					         case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
			                	actionStartAllIncompletedWifiPausedTasks();
			                	break;
			                
					         case STATUS_STOP_ALL_TASKS: 	                                                           	       
			                	actionStopAllTasks();
					             break;				    
			               		        
					         case STATUS_PAUSE_ALL_TASKS: 	                                                           	       
			                	actionPauseAllTasks();
					             break;	
					         case STATUS_REMOVE_ALL_COMPLETED_TASKS: 	                                                           	       
			                	actionRemoveAllCompletedTasks();
					             break;	
								
					         case STATUS_REMOVE_ALL_TASKS: 	                                                           	       
			                	actionRemoveAllTasks();
					             break;	
								
			                 case STATUS_REMOVE_ALL_SERVER_TASKS: 
			                	QCL_Server server = (QCL_Server)msg.obj;
			                	if(server != null)
			                	{
			                		actionRemoveAllServerTasks(server);			                		
			                	}
			                	break;
			                
			                 case STATUS_CANCEL_ALL_RUNNING_TASKS: 	                                                           	       
			                	actionCancelAllRunningTasks();
					             break;		
					             
					         case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G: 	                                                           	       
				                	actionStartAllIncompletedTasksForce3G();
						             break;	
			                        
		                 }
		            }
            	};
        }
		catch(Exception e)
		{
			DebugLog.log(e);
		}
	}
	
	/**
	 * Cancels any pending retry wake-up and queues DEINIT. The handler threads are not quit, and
	 * the next onCreate builds new handlers on them.
	 */
	@Override
	public void onDestroy()
	{		
		DebugLog.log("onDestroy() called");
		
		if(mHandler != null)
		{
			mHandler.removeCallbacks(NotifyManageThreadRunnable); 
		}
		
		if((mHandler != null) && (mHandlerThread != null))
        {
			mHandler.sendEmptyMessage(DEINIT);
        }
		
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent)
	{
	    DebugLog.log("onRebind() called");
	    super.onRebind(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
	    DebugLog.log("onStart() called");
	    super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    DebugLog.log("onStartCommand() called");
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
	    DebugLog.log("onUnbind() called");
	    return super.onUnbind(intent);
	}

    private void UpdateNotificationInfo()
	{
		UpdateNotificationInfo(false);
	}
    
	/**
	 * Recounts the whole list. Done and skipped items count as completed; the plain,
	 * authentication and certificate failures count as failed. Wifi-paused, stopped and running
	 * items fall into neither group but still count as incomplete. Example: 5 items with 2 done, 1
	 * skipped, 1 failed and 1 waiting give total 5, completed 3, failed 1, incomplete 2. The
	 * system notification is redrawn only when asked and after INIT; listeners are told every
	 * time.
	 */
	private void UpdateNotificationInfo(boolean UpdateNotificationUI)
	{
    	Log.i("DownloadService", "UpdateNotificationUI :"+UpdateNotificationUI);
		int fileItemTotalCount = 0;
	    int fileItemCompletedCount = 0;
	    int fileItemFailedCount = 0;
	    int fileItemWaiting = 0;
	    int i;
		
        fileItemTotalCount = mDownloadList.size();
		
		for (i = 0; i < fileItemTotalCount; i++)
		{
			if(((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.DONE_SUCCESS)
			{
				fileItemCompletedCount++;
			}
			else if(((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.SKIPPED)
			{
				fileItemCompletedCount++;
			}
			else if(((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.DONE_FAILED || ((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE || ((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE)
			{
				fileItemFailedCount++;
			}
			else if(((FileItem)mDownloadList.get(i)).mTransferStatus == FileItem.WAITING)
			{
				fileItemWaiting++;
			}
		}
		
		mTotal = fileItemTotalCount;
		mCompleted = fileItemCompletedCount;
		mFailed = fileItemFailedCount;
		mWaiting = fileItemWaiting;
		mIncomplete = fileItemTotalCount - fileItemCompletedCount;
		
		// Hands the same four counts to CommonResource.
		CommonResource.setDownloadInfo(mTotal, mCompleted, mFailed, mIncomplete);
		
	    if(mIsInitialized && UpdateNotificationUI)
		{
			CommonResource.updateNotification(this, false);	    
		}
	    
	    Log.i("DownloadService", "mOnDownloadTransferListenerListSize :"+mOnDownloadTransferListenerList.size());
		// The rate is recomputed here from the active tasks rather than taken from a task
		// callback.
		Float downloadTransferRate = getDownloadTransferRate();
		Log.i("DownloadService", "downloadTransferRate :"+downloadTransferRate);
		if(mOnDownloadTransferListenerList.size() > 0)
		{
			
			for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList)
			{
				if(listener != null)
				{
					listener.onDownloadTransfer(mIncomplete, downloadTransferRate);
				}
			}
		}
	}
	
    /**
     * Writes the item's row, matched on server unique ID and file name. When no row matches, it
     * inserts one and returns the new id; otherwise it updates the row and returns the id already
     * on the item. A null server writes nothing and returns -1. complete_time is written only when
     * completeTimeUpdate is true.
     */
    private synchronized long writeFileInfoIntoDB(QCL_Server serverInfo, FileItem file, boolean completeTimeUpdate, int networkPolicy, int overwritePolicy)
	{
    	long itemId = -1;

    	if (serverInfo == null) {
            DebugLog.logE("QCL_Server is null");
        } else {
            ContentValues values = new ContentValues();
            values.put("server_id", serverInfo.getUniqueID());
            values.put("server_name", serverInfo.getName());
            values.put("server_host", serverInfo.getHost());
            values.put("server_local_ip", serverInfo.getLocalIPstring());
            values.put("server_mycloudnas_name", serverInfo.getMycloudnas());
            values.put("server_ddns", serverInfo.getDDNS());
            values.put("server_external_ip", serverInfo.getExternalIP());
            values.put("server_port", serverInfo.getPort());
            values.put("ssl_login", serverInfo.getSSL());
            values.put("user_name", serverInfo.getUsername());
            values.put("password", serverInfo.getPassword());
            values.put("file_size", file.getSize());
            values.put("source_file_name", file.getName());
            String destFileName = file.getName();
            values.put("destination_file_name", destFileName);
            values.put("from_path", file.getTargetPath());
            values.put("to_path", file.getDownloadDestPath());
            values.put("task_status", Integer.toString(file.mTransferStatus));
            values.put("task_action", "Download");
            values.put("content_type", "File");
            values.put("insert_time", file.getInsertTime());
            values.put("modify_time", file.getTime());
            // Both policies and the task status are stored as decimal strings.
            values.put("network_policy", Integer.valueOf(networkPolicy).toString());
            values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
            values.put("image_url", file.getImageUrl());
            values.put("imageloader_filename", file.getImageloader_FileID());
            values.put("album_id", file.getAlbumId());
            values.put("original_path", file.getOriginalPath());
            values.put("file_id", file.getFileId());
            values.put("type", file.getType());
            values.put("user_policy", file.getUserPolicy());
            if (completeTimeUpdate) {
                values.put("complete_time", file.getCompleteTime());
            }
            DownloadDatabaseManager sqliteDownloadlist = new DownloadDatabaseManager(DownloadService.this);
            int count = sqliteDownloadlist.getCount(serverInfo.getUniqueID(), file.getName());
            if (count == 0) {
                itemId = sqliteDownloadlist.insertAndAcquireId(values);
            } else {
                itemId = file.getItemId();
                sqliteDownloadlist.update(values, serverInfo.getUniqueID(), file.getName(), completeTimeUpdate);
            }
            sqliteDownloadlist.close();
        }

		return itemId;
	}

	private synchronized void deleteByServerIdFromDB(QCL_Server serverInfo)
	{
		DownloadDatabaseManager sqliteDownloadlist = new DownloadDatabaseManager(DownloadService.this);
		sqliteDownloadlist.deleteByServerId(serverInfo.getUniqueID());
		sqliteDownloadlist.close();
	}
	
	/**
	 * Every call in this class passes deleteAll false, so rows are deleted by server id, target
	 * path and file name.
	 */
	private synchronized void deleteFileInfoFromDB(QCL_Server serverInfo, FileItem file, boolean deleteAll)
	{
		DownloadDatabaseManager sqliteDownloadlist = new DownloadDatabaseManager(DownloadService.this);
		if (!deleteAll) {
            sqliteDownloadlist.delete(serverInfo.getUniqueID(), file.getTargetPath(), file.getName());
        } else {
            sqliteDownloadlist.deleteAll();
        }
		sqliteDownloadlist.close();
	}

	
	private synchronized void deleteAllFileInfoFromDB()
	{
		DownloadDatabaseManager sqliteUploadlist = new DownloadDatabaseManager(DownloadService.this);
		sqliteUploadlist.deleteAll();
		sqliteUploadlist.close();
	}
	
	/**
	 * Receives each task's QphotoTaskResult through the Observable link set up in addDownloadItem.
	 * For a task that was not cancelled, SUCCESS and SKIPPED set DONE_SUCCESS or SKIPPED, stamp
	 * the complete time and count toward the notification. FAILED_WIFI_ONLY, AUTHFAILED and
	 * FAILED_SSLCERTIFICATE map to their own failure statuses, and any other code maps to
	 * DONE_FAILED. A cancelled task keeps whatever status the cancelling path set.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		boolean needNotifiation = false;
		
		try
		{
			QphotoDownloadTask task = (QphotoDownloadTask)observable;
			QphotoTaskResult result = (QphotoTaskResult)data;

			if((task != null) && (result != null))
			{
				// The item is found by equality with the result's FileItem. If the item was
				// removed from the queue meanwhile, the index is -1, and only the counter refresh
				// and the manager wake-up run.
				int index = mDownloadList.indexOf(result.mFileItem);
				
				if((index != -1) && (index < mDownloadList.size()))
				{
					FileItem item;
					boolean updateCompleteTime = false;
					item = (FileItem)mDownloadList.get(index);
					if(item != null)
					{
						DebugLog.log("item.getName(): " + item.getName());

						if(!task.isCancelled())
						{
							if(result.getError() == QphotoTaskResult.ReturnCode.SUCCESS)
							{
								item.mTransferStatus = FileItem.DONE_SUCCESS;
								updateCompleteTime = true;
								needNotifiation = true;
							}
							else if(result.getError() == QphotoTaskResult.ReturnCode.SKIPPED)
							{
								item.mTransferStatus = FileItem.SKIPPED;
								updateCompleteTime = true;
								needNotifiation = true;
							}
							else if(result.getError() == QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY)
							{
								item.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
							}
							else if(result.getError() == QphotoTaskResult.ReturnCode.AUTHFAILED)
							{
								item.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
							}
                            else if(result.getError() == QphotoTaskResult.ReturnCode.FAILED_SSLCERTIFICATE)
                            {
                                item.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
                            }
							else 
							{
								DebugLog.log("item.mTransferStatus = FileItem.DONE_FAILED");
								item.mTransferStatus = FileItem.DONE_FAILED;
							}

						}
						
						// The active entries are removed even for cancelled tasks, which frees the
						// slot that the capacity check counts.
						mActiveFutureTaskMap.remove(task);
						QphotoDownloadTask removeTask = mActiveTaskMap.remove(item);
						
						if(removeTask != null)
						{
							removeTask.setOnDownloadTaskListener(null);
						}
							
						if(updateCompleteTime)
						{
							item.setCompleteTime(getDateTimeNow());
						}
						
						// The row is written for cancelled tasks too, carrying the status the
						// cancelling path set.
						writeFileInfoIntoDB(task.getServer(), item, updateCompleteTime, task.getNetworkPolicy(), task.getOverwritePolicy());
	   				}
					else
					{
						DebugLog.log("mDownloadList.get(index) is null! index: " + index);
					}
				}
				else
				{
					DebugLog.log("mDownloadList.get(index) out of bound! index: " + index);					
				}

				if(needNotifiation)
				{
					CommonResource.increaseDownloadDisplayCompleteCount();
				}
				
				UpdateNotificationInfo(needNotifiation);
			}
			else
			{
				DebugLog.log("taskFuture.get() is null!");
	   		}
		}	
		catch(Exception e)
		{
			DebugLog.log(e);
		}
		finally
		{
			// Placed in finally so the manager looks for the next waiting item even when the
			// result could not be handled.
			notifyTaskManagerThread();
		}
    }
	
	/**
	 * Offers the same accessor as DownloadServiceBinder, but onBind hands out a
	 * DownloadServiceBinder, not this class.
	 */
	public class MyBinder extends Binder
	{
		public DownloadService getService()
		{
			return DownloadService.this;
		}
	}
	
	
	public class DownloadServiceBinder extends Binder
	{
		public DownloadService getService()
		{
			return DownloadService.this;
		}
	}

	/**
	 * Called both after counter refreshes and from task progress callbacks, so it may run on
	 * different threads.
	 */
	public interface OnDownloadTransferListener
	{
		void onDownloadTransfer(int incompleteCount, float transferRate);
	}

	/**
	 * With add true, the listener is registered only once and a duplicate is ignored; with add
	 * false, it is removed.
	 */
	public void setOnDownloadTransferListener(OnDownloadTransferListener listener, boolean add)
	{
		if(!add)
		{
			mOnDownloadTransferListenerList.remove(listener);
		}
		else if(!mOnDownloadTransferListenerList.contains(listener))
		{
			mOnDownloadTransferListenerList.add(listener);
		}
	}	
	
	/**
	 * Orders items by insert time string, ignoring case. A null time compares as empty and sorts
	 * first; if either item is null, both sides compare as empty and are treated as equal.
	 */
	private class InsertTimeComparator implements Comparator
	{
		public int compare(Object object1, Object object2)
		{
			FileItem it1 = (FileItem)object1;
			FileItem it2 = (FileItem)object2;
			String s1 = "", s2 = "";
			
			if((it1 != null) && (it2 != null))
			{
				s1 = it1.getInsertTime();
				
				if(s1 == null)
				{
					s1 = "";
				}
				
				s2 = it2.getInsertTime();
				
				if(s2 == null)
				{
					s2 = "";
				}
			}
			
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}		
	}

	/**
	 * Applies the same rule to the complete time, so completed items with no complete time sort
	 * first.
	 */
	private class CompleteTimeComparator implements Comparator
	{
		public int compare(Object object1, Object object2)
		{
			FileItem it1 = (FileItem)object1;
			FileItem it2 = (FileItem)object2;
			String s1 = "", s2 = "";
			
			if((it1 != null) && (it2 != null))
			{
				s1 = it1.getCompleteTime();
				
				if(s1 == null)
				{
					s1 = "";
				}
				
				s2 = it2.getCompleteTime();
				
				if(s2 == null)
				{
					s2 = "";
				}
			}
			
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}		
	}

	/**
	 * Takes the rate of the first active task reporting a positive average speed rather than
	 * summing rates; with one active task, that is the running download. It also overwrites
	 * mTransferRate.
	 */
	private float getDownloadTransferRate()
	{
		mTransferRate = 0.0f;

		if(mActiveTaskMap.size() > 0)
		{
			Iterator it = mActiveTaskMap.entrySet().iterator();
			QphotoDownloadTask task = null;
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				task = (QphotoDownloadTask)pairs.getValue();
				
				if(task != null)
				{
					if(task.getAverageSpeed() > 0.0f)
					{
						mTransferRate = task.getAverageSpeed();
						break;
					}					
				}
			}	
		}
		
		return mTransferRate;
	}

	/**
	 * Detaches the progress listener from every active task, so none keeps calling into this
	 * instance; the map entries themselves stay in place.
	 */
	private void resetDownloadTaskListener()
	{
		if(mActiveTaskMap.size() > 0)
		{
			Iterator it = mActiveTaskMap.entrySet().iterator();
			QphotoDownloadTask task = null;
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				task = (QphotoDownloadTask)pairs.getValue();
				
				if(task != null)
				{
					task.setOnDownloadTaskListener(null);
				}
			}	
		}
	}
}
