/*
 * Runs a bound Android service that queues file uploads to servers and runs them one at a time.
 * Callers add items through addUploadItem, which builds a QphotoUploadTask for each FileItem and
 * keeps both in static lists and maps that every instance of the service shares. A manager thread,
 * woken through notifyTaskManagerThread, picks the first waiting item and submits its task to a
 * single-thread pool. A finished task reports back through update(), which records the outcome
 * status, saves it to the upload database and wakes the manager again. Bulk actions are posted to
 * a status HandlerThread when one exists and are guarded by mPrevoiusActionCompleted, while INIT
 * and DEINIT on a second HandlerThread build and tear down the pool, the manager thread and the
 * queue restored from the database.
 */
package com.zendavel.qphoto.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.component.SummaryInfo;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
 * Implements Observer so that each task's result reaches update(), which is registered through
 * addObserver when the task is built. onBind hands clients an UploadServiceBinder whose
 * getService() returns this instance.
 */
@Deprecated
public class UploadService extends  Service implements Observer{
	/**
	 * Message codes for mStatusHandler. Each public bulk method sends one, and the status handler
	 * maps it to the matching private action method, which then runs on the status thread.
	 */
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS = 				0;
	private final static int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 		1;
	private final static int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 	2;
	private final static int STATUS_STOP_ALL_TASKS = 							3;
	private final static int STATUS_PAUSE_ALL_TASKS = 							4;
	private final static int STATUS_REMOVE_ALL_COMPLETED_TASKS = 				5;
	private final static int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 	6;
	private final static int STATUS_REMOVE_ALL_TASKS = 							7;
	
	/**
	 * The status handler accepts this code but runs nothing for it.
	 */
	private final static int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 		8;
	private final static int STATUS_REMOVE_ALL_SERVER_TASKS = 							9;
	private final static int STATUS_CANCEL_ALL_RUNNING_TASKS = 							10;
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
	
	/**
	 * With one worker thread, and with manageUploadQueue submitting only when mActiveTaskMap is
	 * empty, the queue itself runs one upload at a time. A submit from startItem waits in the
	 * executor's queue behind any running upload.
	 */
	public  final static int DEFAULT_THREAD_POOL_SIZE = 1;
	public  final static int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
	
	/**
	 * Message codes for mHandler: onCreate sends INIT and onDestroy sends DEINIT.
	 */
	public  final static int INIT = 0;
	public  final static int DEINIT = 1;
	                                                                     
	/**
	 * Lock for the manager thread's wait and notify. mManageThreadNotified records a notify that
	 * arrives while the thread is busy in manageUploadQueue, so the thread skips its next wait()
	 * instead of missing that wakeup.
	 */
	private static volatile Object mManageThreadLock = new Object();
	private static boolean mManageThreadNotified = false;
	private static ThreadPoolExecutor mThreadPool = null;
	
	/**
	 * FileItems in insertion order; methods such as removeItem and stopItem ignore an item unless
	 * indexOf finds an equal one here. Copy-on-write iteration runs over a snapshot, so loops are
	 * not broken by other threads adding or removing items at the same time.
	 */
	private static CopyOnWriteArrayList mUploadList = new CopyOnWriteArrayList(new ArrayList());//the file list for set the sequence fo the fileItem
	
	/**
	 * Maps every queued item to its task. The keys are the same FileItem objects that are held in
	 * mUploadList, and lookups rely on FileItem equality.
	 */
	private static ConcurrentHashMap<FileItem, QphotoUploadTask> mFileItemToTaskMap = new ConcurrentHashMap<FileItem, QphotoUploadTask>();
	/**
	 * An entry is added when a task is submitted and removed by update(), stopItem, pauseItem,
	 * removeItem or a cancel. manageUploadQueue starts nothing while this map holds any entry.
	 */
	private static ConcurrentHashMap<FileItem, QphotoUploadTask> mActiveTaskMap = new ConcurrentHashMap<FileItem, QphotoUploadTask>();//active tasks in processing
	/**
	 * Keeps each submitted task's Future so a stop can call cancel(true) and interrupt the worker
	 * thread.
	 */
	private static ConcurrentHashMap<QphotoUploadTask, Future<QphotoTaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<QphotoUploadTask, Future<QphotoTaskResult>>();//futures of the active tasks in processing
	private static Thread mProcessUploadListThread = null;
	/**
	 * UpdateNotificationInfo recomputes these from item statuses on every refresh, so they are
	 * only as fresh as the last refresh. mWaiting is stored but not read in this class.
	 */
	private static int mTotal = 0, mCompleted = 0, mFailed = 0, mIncomplete = 0, mWaiting = 0;
	private static float mTransferRate = 0;
	/**
	 * Grows by one on each automatic retry round, up to the last index of the interval array, and
	 * goes back to 0 whenever an item is added.
	 */
	private static int mRetryThresholdIndex = 0;//index for using THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS
	/**
	 * Cleared at the start of INIT and set only after the stored rows have been loaded, so the
	 * manager thread leaves the queue alone until the restore is done.
	 */
	private static boolean mIsInitialized = false;
	private static boolean mShowNotification = false;
	/**
	 * Set when stopCurrentRunningTaskAndThread cancels a task; the manager thread then starts
	 * nothing new until startAllIncompletedNotStopTasksAndThread clears it.
	 */
	private static boolean mIsAppPauseThread = false;
	/**
	 * Both HandlerThreads are static and never quit here. A later instance therefore reuses them
	 * and only builds new Handler objects on their loopers.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;
	private static HandlerThread mStatusHandlerThread = null;
	private static Handler mStatusHandler = null;

	private final IBinder mBinder = new UploadServiceBinder();
	/**
	 * Uptime in milliseconds when the automatic retry timer last restarted. manageUploadQueue
	 * compares it with the current interval threshold.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	public int NF_ID = 2;
	private PendingIntent mContent = null;
	/**
	 * Guard shared by the bulk actions: each one checks that it is true, sets it false while it
	 * works and back to true at the end. A call that arrives while it is false is dropped, not
	 * queued.
	 */
	private boolean mPrevoiusActionCompleted = true; 
	
	/**
	 * The fixed-width pattern puts the most significant field first, so comparing two of these
	 * strings orders them in time. The comparators below rely on this for insert and completion
	 * times.
	 */
	private String getDateTimeNow() 
    {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
	
	/**
	 * Sorts by insert time string, oldest first and ignoring case. A null time counts as an empty
	 * string and sorts first; if either item is null, both strings stay empty and the items
	 * compare equal.
	 */
	private class InsertTimeComparator implements Comparator{
		@Override
		public int compare(Object obj1, Object obj2) {
			FileItem it1 = (FileItem) obj1;
		    FileItem it2 = (FileItem) obj2;
			String s1 = "";
	        String s2 = "";
	        if(it1 != null && it2 != null) {
				s1 = it1.getInsertTime();
				if(s1 == null){
					s1 = "";
				}
				s2 = it2.getInsertTime();
				if(s2 == null){
					s2 = "";
				}		
			}

	        return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}
	/**
	 * Sorts items with a higher camera count first. For example, counts 3 and 1 give -1, so the
	 * item with 3 comes first. Ties are then broken by insert time.
	 */
	private class InsertTimeAndCameraComparator implements Comparator{
		@Override
		public int compare(Object obj1, Object obj2) {
			FileItem it1 = (FileItem) obj1;
		    FileItem it2 = (FileItem) obj2;
			String s1 = "";
	        String s2 = "";
	        if(it1 != null && it2 != null){
	        	int cameraGroup1 = it1.getCameraCount();
	        	int cameraGroup2 = it2.getCameraCount();
	        	
				if(cameraGroup1 != cameraGroup2){
					if(cameraGroup1>cameraGroup2)
						return -1;
					else
						return 1;
				} else {
					s1 = it1.getInsertTime();
					if(s1 == null){
						s1 = "";
					}
					s2 = it2.getInsertTime();
					if(s2 == null){
						s2 = "";
					}
					// A positive shared camera count reverses the time order so the newest item
					// comes first, while a count of zero or below keeps the oldest first. The
					// return after this block is reached only when an item is null.
					if(cameraGroup1 > 0){
						return s2.toLowerCase().compareTo(s1.toLowerCase());
					} else {
						return s1.toLowerCase().compareTo(s2.toLowerCase());
					}
				}
		     }
	        return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}

	/**
	 * Sorts by completion time string, oldest first. An item with no completion time counts as an
	 * empty string and sorts first.
	 */
	private class CompleteTimeComparator implements Comparator{
		@Override
		public int compare(Object obj1, Object obj2) {	
			FileItem it1 = (FileItem) obj1;
		    FileItem it2 = (FileItem) obj2;
			String s1 = "";
	        String s2 = "";
	        if(it1 != null && it2 != null) {
				s1 = it1.getCompleteTime();
				if(s1 == null){
					s1 = "";
				}
				s2 = it2.getCompleteTime();
				if(s2 == null){
					s2 = "";
				}		
			}  	
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}
	
	/**
	 * UpdateNotificationInfo sets this flag to true on every run, so a false value set here lasts
	 * only until the next counter refresh.
	 */
	public void setShowNotification(boolean bShow){
		mShowNotification = bShow;
	}
	
	/**
	 * Setting the flag before notifyAll lets a wakeup sent while the manager thread is not waiting
	 * still count on its next check. Any thread may call this.
	 */
	public void notifyTaskManagerThread(){
		synchronized(mManageThreadLock){
			DebugLog.log("mManageThreadLock.notifyAll()");
			mManageThreadNotified = true;
			mManageThreadLock.notifyAll();
		}
	}
	
	/**
	 * Reads the incomplete count from the last UpdateNotificationInfo run. That count includes
	 * every item that is neither DONE_SUCCESS nor SKIPPED, failed items among them.
	 */
	public synchronized boolean isWorking(){
		if(mIncomplete>0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Builds a flat list for display. It holds an incomplete header, then the unfinished items in
	 * the same camera-count and insert-time order the manager uses, then a completed header and
	 * the finished items by completion time. A header is added only when its section has items,
	 * and an empty queue gives an empty list. Items without a task are left out.
	 */
	public ArrayList<FileItem> getUploadList(){
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		
		if(mUploadList!=null && mUploadList.size()>0){
			ArrayList<FileItem> completedItemList = new ArrayList<FileItem>();
			ArrayList<FileItem> incompleteItemList = new ArrayList<FileItem>();
			for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
				FileItem fileItem = (FileItem) itr.next();
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					// A side effect on the task itself: after this call, done items report their
					// full length as transferred and skipped items report zero, so their progress
					// bars show 100% and 0%.
					if(fileItem.mTransferStatus==FileItem.DONE_SUCCESS){
						//Show 100% progress for done item
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
						completedItemList.add(fileItem);
					} else if(fileItem.mTransferStatus==FileItem.SKIPPED){
						//Show 0% progress for overwrite skipped item
						task.setTransferedFileLengthInBytes(0);
						completedItemList.add(fileItem);
					} else {
						incompleteItemList.add(fileItem);
					}
				}	
			}
			
			Collections.sort(incompleteItemList, new InsertTimeAndCameraComparator());
			Collections.sort(completedItemList, new CompleteTimeComparator());
			
			//Add incomplete header
			if(incompleteItemList.size()>0){
				FileItem incompleteHeaderItem = new FileItem();
				incompleteHeaderItem.setListType(1);
				resultList.add(incompleteHeaderItem);
			}
			
			//Add incomplete items
			resultList.addAll(incompleteItemList);
			
			//Add completed header
			if(completedItemList.size()>0){
				FileItem completedHeaderTask = new FileItem();
				completedHeaderTask.setListType(2);
				resultList.add(completedHeaderTask);
			}
			
			//Add completed items
			resultList.addAll(completedItemList);
		}
		
		return resultList;
	}
	
	/**
	 * True when any queued item, whatever its status, has a task whose server has the same unique
	 * ID as the argument. A null server gives false.
	 */
	public synchronized boolean hasTasks(QCL_Server server){	
		if(server!=null){
			if(mUploadList.size()>0){
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
					if(task!=null){
						QCL_Server taskServer = task.getServer();
						if(taskServer!=null && taskServer.getUniqueID().equals(server.getUniqueID())){
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Run by the manager thread. When nothing is active, it either starts the first waiting item
	 * or, if none is waiting, handles automatic retry. Example: with index 0, and the elapsed time
	 * above entry 0 while the network is up, every generic failure goes back to WAITING, the timer
	 * restarts, the index becomes 1, and a wakeup is scheduled after entry 1's number of seconds.
	 * Once the index reaches the last entry it stays there.
	 */
	public synchronized void manageUploadQueue(){
		FileItem waitingItem;
		
		if(mUploadList.size()>0){
			DebugLog.log("mActiveTaskMap.size(): "+mActiveTaskMap.size());
			if(mActiveTaskMap.size() < 1){
				boolean doUpload = true;
				waitingItem = getFirstWaitingItem();
				
				if(mHandler!=null){
					// Drops any wakeup still pending from an earlier pass, so at most one delayed
					// NotifyManageThreadRunnable waits on mHandler at a time.
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				}
				
				if(waitingItem==null){
					doUpload = false;
					
					long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
					// Converts milliseconds to seconds as a float; for example, 4500 ms becomes
					// 4.5 s before it is compared with the threshold.
					float elapseTimeInSeconds = (float)(autoRetryCurrentPeriod-mAutoRetryStartPeriod)/1000;
					
					if(QCL_NetworkCheck.networkIsAvailable(this)){
						if(elapseTimeInSeconds>QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]){
							// doUpload is already false, so the items reset here are not started
							// in this pass; they are picked up on the next wakeup.
							resetAllFailedTaskToWaiting();
							//Restart timer
							mAutoRetryStartPeriod = SystemClock.uptimeMillis();
							//Increment threshold
							if(mRetryThresholdIndex<QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1){
								mRetryThresholdIndex++;
							}
						}
					}
					
					if(mHandler!=null){
						// Uses the index after any increment, converting its seconds to
						// milliseconds. This keeps the retry check running even when nothing else
						// calls notifyTaskManagerThread.
						mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
					}
				} else {
					//Restart timer
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				}
				
				if(doUpload){
					QphotoUploadTask task = mFileItemToTaskMap.get(waitingItem);
	 				if(task!=null){
		    			// The task's result later arrives in update(), which removes the entries
		    			// added to both active maps here.
		    			Future<QphotoTaskResult> newFuture = mThreadPool.submit(task);
		    			mActiveFutureTaskMap.put(task, newFuture);
		 				mActiveTaskMap.put(waitingItem, task);
		 			}
	 				task.setOnUploadTaskListener(mOnUploadTaskListener);
		 		}
			}	
		}
	}
	
	/**
	 * Returns the waiting item that comes first under InsertTimeAndCameraComparator, or null when
	 * no queued item with a task has WAITING status. Higher camera counts therefore upload before
	 * lower ones.
	 */
	private FileItem getFirstWaitingItem(){
		FileItem item = null;
		
		if(mUploadList!=null && mUploadList.size()>0){
			ArrayList<FileItem> waitingItemList = new ArrayList<FileItem>();
			for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
				FileItem fileItem = (FileItem) itr.next();
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					if(fileItem.mTransferStatus==FileItem.WAITING){
						waitingItemList.add(fileItem);
					}
				}
			}
			
			Collections.sort(waitingItemList, new InsertTimeAndCameraComparator());
			
			if(waitingItemList.size()>0){
				item = waitingItemList.get(0);
			}
		}
		
		return item;
	}
	
	/**
	 * Only the three generic failure statuses are reset. Items paused with DONE_FAILED_WIFI_ONLY
	 * or marked STOPPED keep their status, and nothing is written to the database or recounted
	 * here.
	 */
	private void resetAllFailedTaskToWaiting(){
		for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
			FileItem item = (FileItem) itr.next();
			if(item.mTransferStatus==FileItem.DONE_FAILED ||
				item.mTransferStatus==FileItem.DONE_FAILED_AUTHENTICATION_FAILURE ||
				item.mTransferStatus==FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
				item.mTransferStatus = FileItem.WAITING;
			}
		}
	}

	/**
	 * Reads the stored preferences: "wifi_only" gives network policy 1 and otherwise 0, and
	 * "upload_rule" 1 selects skip-existing while any other value selects overwrite. It stamps the
	 * insert time, action ordinal and camera count on the caller's item and optionally saves it.
	 * It then queues a new WAITING copy rather than the caller's object, so later status changes
	 * in the queue do not reach that object.
	 */
	public synchronized void addUploadItem(TransferTaskParam transferTaskParam, boolean isWriteToDB){
		FileItem item = transferTaskParam.item;
		QCL_Server server = transferTaskParam.server;		
		DebugLog.log("server.getID(): "+server.getUniqueID());
		boolean uploadOnlyUsingWifi = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getBoolean("wifi_only", false);
		int uploadRule = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
		

		int networkPolicy = 0;
		if (uploadOnlyUsingWifi){
			networkPolicy = 1;
		}

		int overwritePolicy  = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		if (uploadRule == 1){
			overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
		}
		
		item.setInsertTime(getDateTimeNow());
		item.setAction(transferTaskParam.actionTodo.ordinal());
		item.setCameraCount(transferTaskParam.cameraCount);

		// Stays -1 when the item is not saved or the server is null, and the item keeps its
		// previous id in that case. When a row for the same server and file name already exists,
		// writeFileInfoIntoDB returns the item's own id, so the value does not change.
		long itemDbId = -1;
		if(isWriteToDB){
			itemDbId = writeFileInfoIntoDB(server, item,false, networkPolicy, overwritePolicy);
		}
		
		if(itemDbId!=-1){
			item.setItemId(itemDbId);
		}
		
		// Only the fields copied below are carried over to the queued object; other fields of the
		// caller's item are not.
		FileItem copyItem = new FileItem(item.getName(),item.getExtention(), item.getType(), item.getPath(), item.getOriginalPath());	
		copyItem.mTransferStatus = FileItem.WAITING;
		copyItem.setTargetPath(item.getTargetPath());
		copyItem.setUserPolicy(item.getUserPolicy());
		copyItem.setAlbumId(item.getAlbumId());
		copyItem.setItemId(item.getItemId());
		copyItem.setInsertTime(item.getInsertTime());
		copyItem.setCameraCount(item.getCameraCount());
		copyItem.setAction(item.getAction());
		
		// Mutates the caller's parameter object: after this call its item field points at the
		// queued copy.
		transferTaskParam.item = copyItem;
		
		addUploadItem(transferTaskParam, networkPolicy, overwritePolicy);	
	}
	
	/**
	 * Also used by INIT to restore database rows with their stored policies. Unlike the other
	 * overload, it does not write to the database. Each task gets its own copy of the server
	 * object and registers this service as its observer.
	 */
	public synchronized void addUploadItem(TransferTaskParam transferTaskParam, int networkPolicy, int overwritePolicy){	
		FileItem item = transferTaskParam.item;
		QCL_Server server = transferTaskParam.server;
		String flagAddAt = transferTaskParam.flagAddAt;
		String targetPath = transferTaskParam.targetPath;
		TransferTaskParam.ActionTodo actionTodo = transferTaskParam.actionTodo;
		String albumId = item.getAlbumId();
		String bucketId = transferTaskParam.bucketId;
				
		if(server!=null && item!=null){
			DebugLog.log("++++++++");
			DebugLog.log("server.getUniqueID(): "+server.getUniqueID());
				QphotoUploadTask newUploadTask = new QphotoUploadTask();
				newUploadTask.setFileItem(item);
				newUploadTask.setServer(new QCL_Server(server));
				newUploadTask.setLocalFileName(item.getPath());
				newUploadTask.setContext(this);
				newUploadTask.setNetworkPolicy(networkPolicy);
				newUploadTask.setOverwritePolicy(overwritePolicy);
				newUploadTask.addObserver(this);
				newUploadTask.setActionTodo(actionTodo);
				newUploadTask.setFlagAddAt(flagAddAt);
				newUploadTask.setAlbumId(albumId);
				newUploadTask.setBucketId(bucketId);
				newUploadTask.setCameraCount(transferTaskParam.cameraCount);
				
				// The task goes into the map before the item goes into the list, so any reader
				// that finds the item in the list also finds its task.
				mFileItemToTaskMap.put(item, newUploadTask);
				mUploadList.add(item);
				
				//Clear retry threshold
				mRetryThresholdIndex = 0;
			DebugLog.log("--------");
		} else if(server==null || server.getUniqueID().equals("")){
			DebugLog.log("addItem, serverUniqueId is empty, item add from:"+flagAddAt+", server:"+server);
			return;
		}
		
		UpdateNotificationInfo();
		notifyTaskManagerThread();
	}
	
	/*
*The fileItem here must be the fileitem from mFileItemToTaskMap
*/
	public synchronized void removeItem(FileItem fileItem){
		// Removes an item found by equality. It drops the list entry and the task mapping, deletes
		// the upload row, and deletes the backup-to-NAS row keyed by the file's hash code. If a
		// row was deleted there and a NAS list listener exists, the item is marked DONE_SUCCESS
		// before that listener is told. An item that is not queued only triggers the counter
		// refresh.
		int position = mUploadList.indexOf(fileItem);
		DebugLog.log("position: "+position);
		if(position>=0 && position<mUploadList.size()){			
			mUploadList.remove(position);
			if(fileItem!=null){
				DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+fileItem.getName());
				QphotoUploadTask removeTask = mFileItemToTaskMap.remove(fileItem);
				if(removeTask!=null){
					DebugLog.log("deleteFileInfoFromDB - removeTask.getServer().getID(): "+removeTask.getServer().getUniqueID());
					deleteFileInfoFromDB(removeTask.getServer(), fileItem,false);
					
					//if this file belongs to the back to nas item, delete it from db
					int fileId = PhotoUtils.getFileHashCode(fileItem);
					int result = deleteBackToNasFromDB(removeTask.getServer(), fileId, fileItem.mTransferStatus);
					if (result > 0) {
						//Successfully deleted the backup to nas item from db
						IOnListItemListener listItemListener = QPhotoManager.getInstance().getOnNasFileListItemListener();
						if (listItemListener != null) {
							fileItem.mTransferStatus = FileItem.DONE_SUCCESS;
							listItemListener.onListSubThumbnailChanged(fileItem.getPath(), 2);
						}
					}
				}	
				DebugLog.log("fileItem: "+fileItem.getName());
				// The listener is detached before cancelling so the stopped task's speed reports
				// no longer reach registered listeners. The item has already left mUploadList, so
				// an update() call from the cancelled task finds no index and only wakes the
				// manager.
				QphotoUploadTask removeActiveTask = mActiveTaskMap.remove(fileItem);	
				if(removeActiveTask!=null){
					removeActiveTask.setOnUploadTaskListener(null);
					Future<QphotoTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
					if(removeActiveTaskFuture!=null){
						removeActiveTask.cancel();
						removeActiveTaskFuture.cancel(true);
					}
				} else {
					DebugLog.log("Current removed task is not running!");
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
		
		UpdateNotificationInfo();
		
	}
	
	/**
	 * Matching items are collected first and removed afterwards. Each removal goes through
	 * removeItem, which also deletes that item's database rows and cancels it if it is active.
	 */
	private synchronized void removeAllServerItems(QCL_Server server){
		ArrayList<FileItem> removeItemList = new ArrayList<FileItem>();
		if(mUploadList.size()>0){
			for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
				FileItem fileItem = (FileItem) itr.next();
				
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					if(task.getServer().getUniqueID().equals(server.getUniqueID())){
						removeItemList.add(fileItem);
					}
				}
			}
		}
		
		for(FileItem removeItem : removeItemList){
			removeItem(removeItem);
		}
		
		UpdateNotificationInfo();
	}
	
	/**
	 * Clears the pause set by stopCurrentRunningTaskAndThread and resets every item that is not
	 * done, skipped or STOPPED to WAITING, including one still marked UPLOADING. Progress and
	 * speed are zeroed and each row is saved. Unlike the other bulk actions, it runs on the
	 * caller's thread and is not posted to the status handler.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread(){ 
		
		if(mPrevoiusActionCompleted==true){
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			if(mUploadList!=null && mUploadList.size()>0){
				int uploadRule = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
				
				int overwritePolicy;
				if (uploadRule == 1){
					overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
				} else {
					overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
				}
				
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED && fileItem.mTransferStatus!=FileItem.STOPPED){
						fileItem.mTransferStatus = FileItem.WAITING;
						
						QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(), task.getOverwritePolicy());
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
	 * Cancels only active tasks for the given server whose item is UPLOADING, and pauses the
	 * manager thread so it starts nothing new. Returns true if at least one was cancelled. It
	 * returns false without doing anything while another bulk action holds the guard. Active map
	 * entries are not removed here.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server){
		
		boolean retHasTask = false;
		if(mPrevoiusActionCompleted==true){
			mPrevoiusActionCompleted = false;
			//If there are tasks running on the server, then stopCurrentRunningTaskAndThread
			ArrayList<FileItem> runningFileItemList = new ArrayList<FileItem>();
			// This lock only excludes the other blocks that synchronize on mActiveTaskMap. Puts
			// and removes elsewhere do not take it, and ConcurrentHashMap iteration tolerates them
			// in any case.
			synchronized(mActiveTaskMap){
				for (Iterator itr2 = mActiveTaskMap.entrySet().iterator(); itr2.hasNext(); ) {
					Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr2.next();
					if(entry!=null && entry.getKey()!=null){
						runningFileItemList.add(entry.getKey());
					}
				}
			}
			
			for(FileItem fileItem: runningFileItemList) {
				QphotoUploadTask runningTask = mActiveTaskMap.get(fileItem);
				if(runningTask!=null && runningTask.getServer().getUniqueID().equals(server.getUniqueID())
						&& fileItem.mTransferStatus==FileItem.UPLOADING){
					Future<QphotoTaskResult> runningTaskFuture = mActiveFutureTaskMap.get(runningTask);
					if(runningTaskFuture!=null){
						runningTask.cancel();
						runningTaskFuture.cancel(true);
						retHasTask = true;
						mIsAppPauseThread = true;
					}
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
	   		
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		
		return retHasTask;
		
	}

	/**
	 * Cancels every active task and empties the active maps and mUploadList without touching the
	 * database. mFileItemToTaskMap keeps its entries; DEINIT clears it separately.
	 */
	private synchronized void removeAllItems(){	
		synchronized(mActiveTaskMap){
			for (Iterator itr = mActiveTaskMap.entrySet().iterator(); itr.hasNext(); ) {
				Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr.next();
				QphotoUploadTask removeActiveTask = entry.getValue();	
				Future<QphotoTaskResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
				if(removeActiveTaskFuture!=null){
					removeActiveTask.cancel();
					removeActiveTaskFuture.cancel(true);
				}
			}
		}
		
		// Runs before the clear calls, because resetUploadTaskListener walks mActiveTaskMap and
		// would find nothing once it is cleared.
		resetUploadTaskListener();
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mUploadList.clear();
		
		UpdateNotificationInfo();
	}
	
	/**
	 * Returns null for an item that has no mapped task.
	 */
	public QphotoUploadTask getTask(FileItem item){
		QphotoUploadTask task = null;

		if(mFileItemToTaskMap!=null){
			task = mFileItemToTaskMap.get(item);
		}
		
		return task;
	}
	
	/**
	 * Retries and submits the task at once, bypassing the one-active check in manageUploadQueue.
	 * The active map entries are overwritten without cancelling a future already stored for the
	 * same task, so callers stop a running item first, as actionStartAllIncompletedWifiPausedTasks
	 * does with stopItem.
	 */
	public synchronized void startItem(FileItem fileItem){
		int position = mUploadList.indexOf(fileItem);
		if(position>=0 && position < mUploadList.size()){			
			if(fileItem!=null) {
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					task.retry();
	    			Future<QphotoTaskResult> newFuture = mThreadPool.submit(task);
	    			mActiveFutureTaskMap.put(task, newFuture);
	 				mActiveTaskMap.put(fileItem, task);
	 				task.setOnUploadTaskListener(mOnUploadTaskListener);
	 			}
				
			} 
		}
		
		UpdateNotificationInfo();
		notifyTaskManagerThread();
	}
	
	/**
	 * Public bulk methods share one pattern. When the status thread exists, they post a message
	 * and return at once, and the action later runs on that thread under this object's monitor.
	 * Otherwise, the action runs inline on the caller's thread.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy(){	
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		} else {
			changeAllIncompletedTaskPolicy();
		}
		
	}
	
	/**
	 * Re-reads "upload_rule" and applies the chosen overwrite policy to every task whose item is
	 * not done or skipped, active ones included, saving each row as it goes.
	 */
	private synchronized void changeAllIncompletedTaskPolicy(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			
			mPrevoiusActionCompleted = false;
			int uploadRule = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
			
			int overwritePolicy;
			if (uploadRule == 1){
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			} else {
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
			
	    	QphotoUploadTask task;
	    	if(mUploadList!=null && mUploadList.size()>0){
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED){
						task  = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setOverwritePolicy(overwritePolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),task.getOverwritePolicy());
						}
					}
				}
			}
			UpdateNotificationInfo();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		} else {
			actionStartAllIncompletedTasks();
		}
	}
	
	/**
	 * Resets to WAITING every item that is not done, skipped or uploading, so STOPPED items and
	 * items paused with DONE_FAILED_WIFI_ONLY are restarted too. Each task's progress and speed
	 * are zeroed and its row saved before the manager is woken.
	 */
	private synchronized void actionStartAllIncompletedTasks(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionStartAllIncompletedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			if(mUploadList!=null && mUploadList.size()>0){
				int uploadRule = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
				
				int overwritePolicy;
				if (uploadRule == 1){
					overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
				} else {
					overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
				}
				
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					//Only reset the task when it is neither completed nor transferring
					if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED  && fileItem.mTransferStatus!=FileItem.UPLOADING){
						fileItem.mTransferStatus = FileItem.WAITING;
						
						QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),task.getOverwritePolicy());
						}
					}
				}
			}
			
			UpdateNotificationInfo();
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasksForce3G(){		
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		} else {
			actionStartAllIncompletedTasksForce3G();
		}	
	}
	
	/**
	 * Selects items the same way as actionStartAllIncompletedTasks but also sets the force flag on
	 * each task. actionPauseAllTasks checks that flag and leaves those tasks running. No database
	 * write happens here, and nothing in this class clears the flag.
	 */
	private synchronized void actionStartAllIncompletedTasksForce3G(){		
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionStartAllIncompletedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			if(mUploadList!=null && mUploadList.size()>0){
				
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					//Only reset the task when it is neither completed nor transferring
					if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED  && fileItem.mTransferStatus!=FileItem.UPLOADING){
						fileItem.mTransferStatus = FileItem.WAITING;
						
						QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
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
	
	public synchronized void startAllOverwriteSkippedTasks(){		
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		} else {
			actionStartAllOverwriteSkippedTasks();
		}	
	}
	
	/**
	 * Only SKIPPED items go back to WAITING. Their task and database row switch to the overwrite
	 * rule, so the rerun does not apply skip-existing again.
	 */
	private synchronized void actionStartAllOverwriteSkippedTasks(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			if(mUploadList!=null && mUploadList.size()>0){
	
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					if(fileItem.mTransferStatus==FileItem.SKIPPED){
						fileItem.mTransferStatus = FileItem.WAITING;
						QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
							writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
					}
				}
			}
			
			UpdateNotificationInfo();
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedWifiPausedTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		} else {
			actionStartAllIncompletedWifiPausedTasks();
		}
	}
	
	/**
	 * Resets the four failure statuses to WAITING with the network policy re-read from "wifi_only"
	 * and restarts items that are uploading; items with any other status are left alone.
	 */
	private synchronized void actionStartAllIncompletedWifiPausedTasks(){
		DebugLog.log("actionStartAllIncompletedWifiPausedTasks(), mPrevoiusActionCompleted: "+mPrevoiusActionCompleted);
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			if(mUploadList!=null && mUploadList.size()>0){
	
				for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
					FileItem fileItem = (FileItem) itr.next();
					int networkPolicy = 0;
					boolean uploadOnlyUsingWifi = getSharedPreferences("qphoto_preferences", MODE_PRIVATE).getBoolean("wifi_only", false);
					if (uploadOnlyUsingWifi){
						networkPolicy = 1;
					}

					if(fileItem.mTransferStatus==FileItem.DONE_FAILED_WIFI_ONLY || fileItem.mTransferStatus==FileItem.DONE_FAILED || fileItem.mTransferStatus==FileItem.DONE_FAILED_AUTHENTICATION_FAILURE
							|| fileItem.mTransferStatus==FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
						fileItem.mTransferStatus = FileItem.WAITING;
						QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
						if(task!=null){
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0);
							task.setNetworkPolicy(networkPolicy);
							writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),task.getOverwritePolicy());
						}
					}else if(fileItem.mTransferStatus==FileItem.UPLOADING){
						// stopItem cancels the running future and marks the item STOPPED before
						// startItem submits the task again, so a single future for this task stays
						// recorded.
						stopItem(fileItem);
						startItem(fileItem);
					}
				}
			}
			
			UpdateNotificationInfo();
			notifyTaskManagerThread();	
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void stopAllTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		} else {
			actionStopAllTasks();
		}
	}
	
	/**
	 * Marks every item that is not done or skipped as STOPPED, cancelling any active one.
	 * startAllIncompletedNotStopTasksAndThread then passes these items over, while
	 * actionStartAllIncompletedTasks resets them. The manager thread is not woken here.
	 */
	private synchronized void actionStopAllTasks(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			if(mUploadList!=null){	
				if(mUploadList.size()>0){
					for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
						FileItem fileItem = (FileItem) itr.next();
						if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED)
							stopItem(fileItem);
					}
				}
			}
			
			UpdateNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}

	public synchronized void pauseAllTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		} else {
			actionPauseAllTasks();
		}
	}
	
	private synchronized void actionPauseAllTasks(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			if(mUploadList!=null){	
				if(mUploadList.size()>0){
					
					// The return value is discarded; the loop reads QCL_NetworkCheck.isAvailable()
					// and getConnectiveType() instead.
					QCL_NetworkCheck.networkIsAvailable(this);
					
					for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
						FileItem fileItem = (FileItem) itr.next();
						// Paused items get DONE_FAILED_WIFI_ONLY, which
						// resetAllFailedTaskToWaiting does not touch. Only the start-all actions
						// bring them back to WAITING.
						if(fileItem.mTransferStatus!=FileItem.DONE_SUCCESS && fileItem.mTransferStatus!=FileItem.SKIPPED && fileItem.mTransferStatus!=FileItem.DONE_FAILED_WIFI_ONLY){
							QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
							if(!task.isForce3GTransfer() && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType()!=2){
								pauseItem(fileItem);
							}
						}
					}
				}
			}
			
			UpdateNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllCompletedTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		} else {
			actionRemoveAllCompletedTasks();
		}
	}
	
	/**
	 * Walks backward by index, so removing entry i does not shift the entries still to be visited.
	 * For each done or skipped item, it cancels any active task and removes the mapping, the list
	 * entry and the upload row. An item with no task found stays in the list.
	 */
	private synchronized void actionRemoveAllCompletedTasks(){
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			for (int i=mUploadList.size()-1;i>=0;i--) {
				FileItem item = (FileItem) mUploadList.get(i);
				if(item!=null) {
					if(item.mTransferStatus==FileItem.DONE_SUCCESS || item.mTransferStatus==FileItem.SKIPPED){
						QphotoUploadTask removeTask = mActiveTaskMap.remove(item);
						if(removeTask!=null){
							removeTask.setOnUploadTaskListener(null);
							Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
							if(removeTaskFuture!=null){
								removeTask.cancel();
								removeTaskFuture.cancel(true);
								mFileItemToTaskMap.remove(item);
								DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+item.getName());
							}
						}
						// If the mapping was already removed during the cancel step above, task
						// falls back to removeTask, so the list entry and row are still removed.
						QphotoUploadTask task = mFileItemToTaskMap.remove(item);
						if(task==null){
							task = removeTask;
						}
						if(task!=null){
							mUploadList.remove(i);
							deleteFileInfoFromDB(task.getServer(), item,false);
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
	public synchronized void removeAllServerTasks(QCL_Server server){
		
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			msg.obj = server;
			mStatusHandler.sendMessage(msg);
		} else {
			actionRemoveAllServerTasks(server);
		}
	}
	
	/**
	 * Removes the server's queued items first, each deleting its own rows. It then deletes, by
	 * server ID, whatever upload rows and backup-to-NAS rows remain for that server.
	 */
	private synchronized void actionRemoveAllServerTasks(QCL_Server server){	
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeAllServerItems(server);
			deleteByServerIdFromDB(server);
			//delete back to nas info from db
			deleteBackupToNasFromDB(server);

			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void cancelAllRunningTasks(){
		
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			Message msg = Message.obtain();
			msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage(msg);
		} else {
			actionCancelAllRunningTasks();
		}
	}
	
	/**
	 * Cancels every active task and removes it from both active maps, then saves the item's
	 * current status. Items stay queued with the status they had, and the manager is woken so a
	 * waiting item can start.
	 */
	private synchronized void actionCancelAllRunningTasks(){	
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
						
			//stop all active tasks
			if(mActiveTaskMap.size()>0){
				ArrayList<FileItem> removeFileItemList = new ArrayList<FileItem>();
				
				//Collect running items
				synchronized(mActiveTaskMap){
					for (Iterator itr2 = mActiveTaskMap.entrySet().iterator(); itr2.hasNext(); ) {
						Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr2.next();
						if(entry!=null && entry.getKey()!=null){
							removeFileItemList.add(entry.getKey());
						}
					}
				}
				
				//Cancel running task
				for(FileItem fileItem: removeFileItemList) {
					QphotoUploadTask removeTask = mActiveTaskMap.remove(fileItem);
					if(removeTask!=null){
						removeTask.setOnUploadTaskListener(null);
						Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
						if(removeTaskFuture!=null){
							removeTask.cancel();
							removeTaskFuture.cancel(true);
						}
						
						writeFileInfoIntoDB(removeTask.getServer(), fileItem,false,removeTask.getNetworkPolicy(), removeTask.getOverwritePolicy());
					} else {
						DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
					}
				
				}
			}
			
			notifyTaskManagerThread();
		
			mPrevoiusActionCompleted = true;
		}
	}

	
	public synchronized void removeAllTasks(){
		if(mStatusHandler!=null && mStatusHandlerThread!=null){
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		} else {
			actionRemoveAllTasks();
		}
	}
	
	/**
	 * Memory is cleared first through removeAllItems, then the incomplete backup-to-NAS rows and
	 * every upload row are deleted.
	 */
	private synchronized void actionRemoveAllTasks(){	
		if(mPrevoiusActionCompleted==true){
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			removeAllItems();
			deleteAllBackToNasIncompleteItemFromDB();
			deleteAllFileInfoFromDB();
			
			mPrevoiusActionCompleted = true;
		}
		
	}
	
	/*
*The fileItem here must be the fileitem from mFileItemToTaskMap
*/
	public synchronized void stopItem(FileItem fileItem){
		// Marks the item STOPPED even if it is not running, so the manager will not pick it again.
		// An active run is detached and cancelled. The row is saved through the queue's task, so
		// the STOPPED status is stored for an inactive item too.
		int position = mUploadList.indexOf(fileItem);
		if(position>=0 && position < mUploadList.size()){		
			if(fileItem!=null) {
				fileItem.mTransferStatus = FileItem.STOPPED;
				DebugLog.log("fileItem: "+fileItem.getName());
				QphotoUploadTask removeTask = mActiveTaskMap.remove(fileItem);	
				if(removeTask!=null){
					removeTask.setOnUploadTaskListener(null);
					Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
					if(removeTaskFuture!=null){
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(removeTask.getServer(), fileItem,false,removeTask.getNetworkPolicy(),removeTask.getOverwritePolicy());
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),task.getOverwritePolicy());
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
	}
	
	/*
*The fileItem here must be the fileitem from mFileItemToTaskMap
*/
	public synchronized void pauseItem(FileItem fileItem){
		// Like stopItem, but it sets DONE_FAILED_WIFI_ONLY and leaves STOPPED items untouched, so
		// a user stop is not turned into a network pause. The null log in the else branch also
		// fires for a STOPPED item.
		int position = mUploadList.indexOf(fileItem);
		if(position>=0 && position < mUploadList.size()){	
			if(fileItem!=null && fileItem.mTransferStatus!=FileItem.STOPPED) {
				fileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
				DebugLog.log("fileItem: "+fileItem.getName());
				QphotoUploadTask removeTask = mActiveTaskMap.remove(fileItem);	
				if(removeTask!=null){
					removeTask.setOnUploadTaskListener(null);
					Future<QphotoTaskResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeTask);
					if(removeTaskFuture!=null){
						removeTask.cancel();
						removeTaskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(removeTask.getServer(), fileItem,false,removeTask.getNetworkPolicy(),removeTask.getOverwritePolicy());
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				if(task!=null){
					writeFileInfoIntoDB(task.getServer(), fileItem,false,task.getNetworkPolicy(),task.getOverwritePolicy());
				}
			} else {
				DebugLog.log("fileItem pointer = null");
			}
		}
	}
	
	/**
	 * Returns null for an item that is not queued, and an empty string for a queued item without a
	 * task.
	 */
	public synchronized String getServerHost(FileItem fileItem){
		String host = null;

		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			if(position>=0 && position < mUploadList.size() && fileItem!=null){		
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				host = "";
				if(task!=null){
					host = task.getServerHost();
				} 
			}
		}
		
		return host;
	}
	
	/**
	 * Returns null for an item that is not queued, and an empty string for a queued item without a
	 * task.
	 */
	public synchronized String getServerName(FileItem fileItem){
		String serverName = null;
		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			if(position>=0 && position < mUploadList.size() && fileItem!=null){
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				serverName = "";
				if(task!=null){		
					serverName = task.getServerName();
				} 
			}
		}
			
		return serverName;
	}
	
	/**
	 * Returns -1 for an item that is not queued, which callers can tell apart from 0 for a queued
	 * item without a task.
	 */
	public synchronized int getProgress(FileItem fileItem){	
		int progress = -1;
		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			
			if(position>=0 && position < mUploadList.size() && fileItem!=null){			
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				progress = 0;
				if(task!=null)
					progress = task.getProgress();
			}
		}
		
		return progress;
	}
	
	/**
	 * Returns -1 for an item that is not queued, and 0 for a queued item without a task.
	 */
	public synchronized float getAverageSpeed(FileItem fileItem){	
		float avgSpeed = -1;
		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			if(position>=0 && position < mUploadList.size() && fileItem!=null){			
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);
				avgSpeed = 0;
				if(task!=null)
					avgSpeed = task.getAverageSpeed();
			}
		}
		
		return avgSpeed;
	}
	
	/**
	 * Returns 0 both for an item that is not queued and for one without a task.
	 */
	public synchronized long getTransferedFileLengthInBytes(FileItem fileItem){	
		long transferedFileLengthInBytes = 0;
		
		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			if(position>=0 && position < mUploadList.size() && fileItem!=null){		
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);

				if(task!=null)
					transferedFileLengthInBytes = task.getTransferedFileLengthInBytes();
			}
		}
		
		return transferedFileLengthInBytes;
	}
	
	/**
	 * Returns 0 both for an item that is not queued and for one without a task, the same value the
	 * transferred-length getter uses.
	 */
	public synchronized long getTotalFileLengthInBytes(FileItem fileItem){	
		long totalFileLengthInBytes = 0;
		
		if(mUploadList!=null){
			int position = mUploadList.indexOf(fileItem);
			if(position>=0 && position < mUploadList.size() && fileItem!=null){		
				QphotoUploadTask task = mFileItemToTaskMap.get(fileItem);

				if(task!=null)
					totalFileLengthInBytes = task.getTotalFileLengthBytes();
			}
		}
		
		return totalFileLengthInBytes;
	}
	
	/**
	 * Gives an empty string only for a null item; an item without an insert time returns whatever
	 * getInsertTime() holds.
	 */
	public String getInsertTime(FileItem fileItem){
		String insertTime = "";
		
		if(fileItem!=null)
			insertTime = fileItem.getInsertTime();

		return insertTime;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	

	@Override
	public void onCreate() {
		DebugLog.log("onCreate() called");
		super.onCreate();
		
		try{
			
			// Threads are static and created only once. Each service instance makes new handlers
			// on them, so that messages reach it; what an earlier instance queued, such as its
			// DEINIT, still runs first on the same thread. INIT is sent on every onCreate.
			if(mHandlerThread==null && mHandler==null){
				mHandlerThread = new HandlerThread("UploadServiceHandlerThread");
				mHandlerThread.start();
			}
				
				// Builds a new Handler each time so this instance's INIT and DEINIT run against
				// this instance.
				mHandler = new Handler(mHandlerThread.getLooper()){

					@SuppressWarnings("incomplete-switch")
					@Override
					public void handleMessage(Message msg) {
						DebugLog.log("msg.what: "+msg.what);
						switch(msg.what){
							case INIT:
							try {
								// Cleared before the manager thread starts, so that thread leaves
								// the queue alone until every stored row has been added.
								mIsInitialized = false;
								mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
								mProcessUploadListThread = new Thread(ManageThreadPoolRunnable);
								mProcessUploadListThread.start();		
								
							    	
						   		UploadDatabaseManager sqliteUploadlistDB = new UploadDatabaseManager(UploadService.this);
						   		ArrayList<QphotoUploadTask> uploadlistArray = sqliteUploadlistDB.queryAll(UploadService.this);
						   		sqliteUploadlistDB.close(); 
						   		
						   		// Stored rows go through the overload that does not write to the
						   		// database, and each keeps its stored status, so only rows stored
						   		// as WAITING are picked by the manager. A stored action value
						   		// outside the enum's range throws here, and the catch below ends
						   		// INIT with mIsInitialized still false.
						   		for (QphotoUploadTask task : uploadlistArray) {	
						   			addUploadItem(new TransferTaskParam("UploadService.onCreate", TransferTaskParam.ActionTodo.values()[task.getFileItem().getAction()], 
				   								task.getServer(), task.getFileItem(), task.getFileItem().getTargetPath(), task.getFileItem().getCameraCount()), task.getNetworkPolicy(), task.getOverwritePolicy());
						   		}	
						   		
						   		mShowNotification = true;
						   		mIsInitialized = true;
								notifyTaskManagerThread();
							}
							catch (Exception ex) {
								DebugLog.log(ex);
							}
							break;
							
							case DEINIT:
							mShowNotification = false; 
							
							mIsInitialized = false;
							
							removeAllItems();
						    // The interrupt makes the manager thread's wait() throw
						    // InterruptedException; its catch logs it and the loop ends.
						    // shutdownNow then interrupts the pool worker.
						    mProcessUploadListThread.interrupt();
							mProcessUploadListThread = null;
							mThreadPool.shutdownNow();
							mThreadPool = null;
							mUploadList.clear();
							mFileItemToTaskMap.clear();
							mActiveFutureTaskMap.clear();
							mActiveTaskMap.clear();
							
							resetUploadTaskListener();
							break;
						
						}
					}
				};
			
			// INIT is queued only after the handler exists, and it runs after anything an earlier
			// instance left on the same looper.
			if(mHandler!=null && mHandlerThread!=null){
				mHandler.sendEmptyMessage(INIT);
			}
			
			if(mStatusHandlerThread==null && mStatusHandler==null){
				mStatusHandlerThread = new HandlerThread("UploadServiceStatusHandlerThread");
				mStatusHandlerThread.start();
			}
				
				// Actions posted here run one after another on the status thread. Each also
				// synchronizes on the service, so none overlaps a public method running on another
				// thread.
				mStatusHandler = new Handler(mStatusHandlerThread.getLooper()){

					@SuppressWarnings("incomplete-switch")
					@Override
					public void handleMessage(Message msg) {
						DebugLog.log("Status Handler: "+msg.what);
						switch(msg.what){
							case STATUS_START_ALL_INCOMPLETED_TASKS:
								actionStartAllIncompletedTasks();
							break;
							
							case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
								actionStartAllOverwriteSkippedTasks();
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
							
							case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
								changeAllIncompletedTaskPolicy();
							break;
							
							case STATUS_REMOVE_ALL_TASKS:
								actionRemoveAllTasks();
							break;
							
							case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
							break;
							
							case STATUS_REMOVE_ALL_SERVER_TASKS:
								QCL_Server server = (QCL_Server) msg.obj;
								if(server!=null)
									actionRemoveAllServerTasks(server);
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
		catch (Exception ex)
		{
			DebugLog.log(ex);
		}
	}


	/**
	 * Removes the pending retry wakeup, then queues DEINIT. Teardown runs later on the handler
	 * thread, after this method has returned.
	 */
	@Override
	public void onDestroy() {
		DebugLog.log("onDestroy() called");
		
		if(mHandler!=null){
			mHandler.removeCallbacks(NotifyManageThreadRunnable);
		}
		
		if(mHandler!=null && mHandlerThread!=null){
			mHandler.sendEmptyMessage(DEINIT);
		}
		
		super.onDestroy();
	}


	@Override
	public void onRebind(Intent intent) {
		DebugLog.log("onRebind() called");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.log("onStart() called");
		super.onStart(intent, startId);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("onStartCommand() called");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLog.log("onUnbind() called");
		return super.onUnbind(intent);
	}
	
	/**
	 * onBind returns an UploadServiceBinder, not this type; both give access to the same service
	 * instance.
	 */
	public class MyBinder extends Binder {
		public UploadService getService(){
			return UploadService.this;
		}
	}
	
	public class UploadServiceBinder extends Binder {
		public UploadService getService(){
			return UploadService.this;
		}
	}
	
	/**
	 * Runs until interrupted or until any exception escapes, including one thrown from
	 * manageUploadQueue. Once the loop ends, nothing restarts it before the next INIT.
	 */
	private final Runnable ManageThreadPoolRunnable = new Runnable() {
	    public void run() {
	    	try{
	    	//Process the queue, then wait until notified again
	    	while(true){
		    	if(mIsInitialized && mIsAppPauseThread==false){
					manageUploadQueue();
				}
			    synchronized(mManageThreadLock){
			    	DebugLog.log("mManageThreadLock.wait(): "+mManageThreadLock);
		    		// A notify sent while the loop was busy in manageUploadQueue has already set
		    		// the flag, so the thread goes straight back to processing.
		    		if(mManageThreadNotified==false){
		    			mManageThreadLock.wait();
		    		}
		    		mManageThreadNotified = false;
			    }
	    	}
	    	}catch(Exception ex){
	    		DebugLog.log(ex);
	    	}
	    }
	};
	
	/**
	 * Posted with a delay by manageUploadQueue so that the automatic retry check runs again when
	 * no other event wakes the manager.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable() {
	    public void run() {
	    	try{
	    		notifyTaskManagerThread();
	    	}catch(Exception ex){	
	    		DebugLog.log(ex);
	    	}
	    }
	};
	
	/**
	 * Attached to each submitted task. It forwards the task's speed report, with the incomplete
	 * count from the last refresh, to every registered listener on the thread that calls it.
	 */
	private QphotoUploadTask.OnUploadTaskListener mOnUploadTaskListener = new QphotoUploadTask.OnUploadTaskListener() {
		
		@Override
		public void onUploadTask(float avgSpeed) {
			if(mOnUploadTransferListenerList.size()>0){
				for(OnUploadTransferListener listener : mOnUploadTransferListenerList){
					if(listener!=null){
						listener.onUploadTransfer(mIncomplete, avgSpeed);
					}
				}
			}
		}
	};
	
	/**
	 * The rate is the first positive average speed found among the active tasks, not a sum. For
	 * example, active speeds 0 and 512.0 give "512.0", and no positive speed gives "0.0". The
	 * counts come from the last UpdateNotificationInfo run.
	 */
	public SummaryInfo getUploadStatusInfo(){
		//get transfer rate
		mTransferRate = 0;
		
		if(mActiveTaskMap.size()>0){
			synchronized(mActiveTaskMap){
				for (Iterator itr = mActiveTaskMap.entrySet().iterator(); itr.hasNext(); ) {
					Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr.next();
					QphotoUploadTask task = entry.getValue();  
					if(task!=null){	
						float avgSpeed = task.getAverageSpeed();
						if(avgSpeed>0){
							mTransferRate = avgSpeed;
							break;
						}
					}
				}
			}
		}
	
		return new SummaryInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete), Float.toString(mTransferRate));
	}

	/**
	 * Refreshes the counters and listeners without redrawing the notification.
	 */
	private void UpdateNotificationInfo(){
		UpdateNotificationInfo(false);
	}
	
	/**
	 * Done and skipped items count as completed, and the three generic failures count as failed.
	 * Other statuses, such as UPLOADING, STOPPED and DONE_FAILED_WIFI_ONLY, count only toward the
	 * total. Example: 10 items with 6 done, 1 skipped, 2 failed and 1 waiting give completed 7,
	 * failed 2 and incomplete 3.
	 */
	private void UpdateNotificationInfo(boolean UpdateNotificationUI){

		if(mUploadList!=null){
			int fileItemCompletedCount  = 0;
			int fileItemFailedCount  = 0;
			int fileItemWaitingCount  = 0;
			
			int fileItemTotalCount = mUploadList.size();
			FileItem item;
			for (Iterator itr = mUploadList.listIterator(); itr.hasNext(); ) {
				item = (FileItem) itr.next();
				if(item.mTransferStatus == FileItem.DONE_SUCCESS){
					fileItemCompletedCount++;
				} else if(item.mTransferStatus == FileItem.SKIPPED){
					fileItemCompletedCount++;
				} else if(item.mTransferStatus == FileItem.DONE_FAILED || item.mTransferStatus == FileItem.DONE_FAILED_AUTHENTICATION_FAILURE || item.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
					fileItemFailedCount++;
				} else if(item.mTransferStatus == FileItem.WAITING){
					fileItemWaitingCount++;
				}
			}
			
			mTotal = fileItemTotalCount;
			mCompleted = fileItemCompletedCount;
			mFailed = fileItemFailedCount;
			mWaiting = fileItemWaitingCount;
			
			// Incomplete is the total minus completed, so failed and paused items are included.
			mIncomplete = fileItemTotalCount - fileItemCompletedCount;
			//set the counts into CommonResource
			CommonResource.setUploadInfo(mTotal, mCompleted, mFailed, mIncomplete);
			// The flag is set just before it is tested, so only the argument decides whether the
			// notification is redrawn.
			mShowNotification = true;
			if(mShowNotification && UpdateNotificationUI){
				CommonResource.updateNotification(this, false);
			}
			
			if(mOnUploadTransferListenerList.size()>0){
				for(OnUploadTransferListener listener : mOnUploadTransferListenerList){
					if(listener!=null){
						listener.onUploadTransfer(mIncomplete, getUploadTransferRate());
					}
				}
			}
		}
	}
	
	/**
	 * Upserts one upload row keyed by server unique ID and file name. With no matching row, it
	 * inserts and returns the new row id; otherwise, it updates the row and returns the item's
	 * current id. A null server writes nothing and returns -1.
	 */
	private synchronized long writeFileInfoIntoDB(QCL_Server serverInfo, FileItem file, boolean isUploadCompleted,int networkPolicy, int overwritePolicy){		
		long	itemId;
		if (serverInfo == null){
			DebugLog.logE("QCL_Server is null");
			return -1;
		}
		else{
			DebugLog.log("serverInfo.getID(): "+serverInfo.getUniqueID()+", file.getTargetPath(): "+file.getTargetPath()+", file.getName(): "+file.getName());
		}
		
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
        values.put("destination_file_name", file.getName());
        values.put("from_path", file.getPath());  
        values.put("to_path", file.getTargetPath());
        values.put("task_status", Integer.toString(file.mTransferStatus));
        values.put("task_action", "Upload");
        values.put("task_todo", Integer.valueOf(file.getAction()));
        values.put("content_type", "File");
        values.put("insert_time", file.getInsertTime());
        values.put("modify_time", file.getTime());
        values.put("network_policy", (Integer.valueOf(networkPolicy)).toString());
        values.put("overwrite_policy", (Integer.valueOf(overwritePolicy)).toString());
        values.put("image_url", file.getImageUrl());
        values.put("imageloader_filename", file.getImageloader_FileID());
        values.put("album_id", file.getAlbumId());
        values.put("album_name", file.getAlbumName());
        values.put("file_id", file.getFileId());
        values.put("type", file.getType());
        values.put("user_policy", file.getUserPolicy());
        values.put("camera_count", Integer.valueOf(file.getCameraCount()));
        

        // The completion time is written only when asked for, and the update receives the same
        // flag.
        if(isUploadCompleted){
        	values.put("complete_time", file.getCompleteTime());
        }
        UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
        //Check if the item with same serverId and sourceFileName exists
        int count = sqliteUploadlist.getCount(serverInfo.getUniqueID(), file.getName());
		if(count==0){
			//no duplicate item, insert into database
			itemId = sqliteUploadlist.insertAndAcquireId(values);
		} else {
			//has duplicate item, update database
			itemId = file.getItemId();
			sqliteUploadlist.update(values, serverInfo.getUniqueID(), file.getName(), isUploadCompleted);
		}
		sqliteUploadlist.close();
		
		return itemId;
	}
	
	private synchronized void deleteByServerIdFromDB(QCL_Server serverInfo){
		UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
		sqliteUploadlist.deleteByServerId(serverInfo.getUniqueID());
		sqliteUploadlist.close(); 
	}
	
	private synchronized void deleteBackupToNasFromDB(QCL_Server serverInfo){
		BackupToNasDatabaseManager backuptoNasManager = new BackupToNasDatabaseManager(this);
		backuptoNasManager.deleteByServerId(serverInfo.getUniqueID());
		backuptoNasManager.close();
	}
	
	//***File removed***/
	private synchronized void deleteFileInfoFromDB(QCL_Server serverInfo, FileItem file, boolean isAllDelete){
		if(serverInfo!=null){
			DebugLog.log("serverInfo.getID(): "+serverInfo.getUniqueID()+", file.getTargetPath(): "+file.getTargetPath()+", file.getName(): "+file.getName());
			
	        UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
	        if(!isAllDelete)
	        	sqliteUploadlist.delete(serverInfo.getUniqueID(), file.getTargetPath(), file.getName());
	        else
	        	sqliteUploadlist.deleteAll();
	        
	        sqliteUploadlist.close();
		}
	}
	
	//*** Back to nas file removed ***//
	private synchronized int deleteBackToNasFromDB(QCL_Server serverInfo, int fileId, int transferStatus) {
		int result = 0;
		if (transferStatus != 2) {
			BackupToNasDatabaseManager backuptoNasManager = new BackupToNasDatabaseManager(this);
			
			result = backuptoNasManager.delete(String.valueOf(fileId));
			backuptoNasManager.close();
		}
		
		return result;
	}
	
	//***Remove all files***/
	private synchronized void deleteAllFileInfoFromDB(){
		UploadDatabaseManager sqliteUploadlist = new UploadDatabaseManager(this);
        sqliteUploadlist.deleteAll();
        sqliteUploadlist.close();
	}
	
	//Delete all back to nas incomplete items from db
	private synchronized void deleteAllBackToNasIncompleteItemFromDB() {
		BackupToNasDatabaseManager backuptoNasManager = new BackupToNasDatabaseManager(this);
		backuptoNasManager.deleteAllIncomplete();
		backuptoNasManager.close();
	}
	
	/**
	 * Called when a task reports its result. The queue's own item is found by equality with
	 * result.mFileItem. A task that was cancelled keeps the status that stop, pause or cancel
	 * already set; otherwise, the return code selects the new status. The task then leaves both
	 * active maps, gets a completion time on success or skip, and its row is saved.
	 */
	@Override
	public void update(Observable observable, Object data) {
    	try{
    		
	    	QphotoUploadTask task = (QphotoUploadTask) observable;
	    	QphotoTaskResult result = (QphotoTaskResult) data;
	    	boolean needUpdateNotification = false;
	        if(task!=null && result!=null){
	           	int index = mUploadList.indexOf(result.mFileItem);
	           	FileItem item;
	           	if(index!=-1 && index<mUploadList.size()){
					boolean updateCompleteTime = false;
		           	item= (FileItem) mUploadList.get(index);
			        if(item!=null){
			        	DebugLog.log("item.getName(): "+item.getName());
			    		if(!task.isCancelled()){	

				    		if(result.getError()==QphotoTaskResult.ReturnCode.SUCCESS){
				    			item.mTransferStatus = FileItem.DONE_SUCCESS;
				    			updateCompleteTime = true;
				    			needUpdateNotification = true;
				    		} else if (result.getError()==QphotoTaskResult.ReturnCode.SKIPPED)	{
				    			item.mTransferStatus = FileItem.SKIPPED;//for overwrite skipped file, the status is done, so don't start it again.
				    			updateCompleteTime = true;
				    			needUpdateNotification = true;
				    		} else if(result.getError()==QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY){
				    			item.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;//Wi-Fi Only
				    		} else if(result.getError()==QphotoTaskResult.ReturnCode.AUTHFAILED){
				    			item.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
				    		} else if(result.getError()==QphotoTaskResult.ReturnCode.FAILED_SSLCERTIFICATE) {
				    			item.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
				    		} else {
				    			DebugLog.log("item.mTransferStatus = FileItem.DONE_FAILED");
				    			item.mTransferStatus = FileItem.DONE_FAILED;
		
					    	}
		    			}
		
						mActiveFutureTaskMap.remove(task);
						
					    QphotoUploadTask removeTask = mActiveTaskMap.remove(item);
						
						if(removeTask!=null)
							removeTask.setOnUploadTaskListener(null);
						
						if(updateCompleteTime)
							item.setCompleteTime(getDateTimeNow());//update complete time
						
						writeFileInfoIntoDB(task.getServer(), item,updateCompleteTime,task.getNetworkPolicy(), task.getOverwritePolicy());//update item status into DB
			        } else {
		  				DebugLog.log("mUploadList.get(index) is null! index: "+index);
		  			}
	           	} else {
	           		DebugLog.log("mUploadList.get(index) out of bound! index: "+index);
	           	}
	         // Only success or skip raises the displayed completion count and redraws the
	         // notification; other outcomes only refresh the counters and listeners.
	         if(needUpdateNotification){
	        	 CommonResource.increaseUploadDisplayCompleteCount();
	         }
	         UpdateNotificationInfo(needUpdateNotification);
	        }else{
	  			DebugLog.log("taskFuture.get() is null!");
	  		}
    	}
  		catch(Exception ex)
  		{
  			DebugLog.log(ex);
  		}
  		finally
  		{
  			// Runs even after an exception or an item that is not found, so the manager always
  			// gets a chance to start the next waiting item.
  			notifyTaskManagerThread();//check if all threads are busy, if the space is released, start other waiting task 
  		}

	}

	/**
	 * Copy-on-write lets the notify loops iterate while other threads register or unregister
	 * listeners.
	 */
	private List<OnUploadTransferListener> mOnUploadTransferListenerList = new CopyOnWriteArrayList<OnUploadTransferListener>();
	public interface OnUploadTransferListener {
		public void onUploadTransfer(int incompleteItemCount, float transferRate);
	}
	/**
	 * Registering the same listener twice adds it only once; passing false removes it.
	 */
	public void setOnUploadTransferListener(OnUploadTransferListener listener, boolean toRegister){
		if(!toRegister)
			mOnUploadTransferListenerList.remove(listener);
		else if(!mOnUploadTransferListenerList.contains(listener))
			mOnUploadTransferListenerList.add(listener);
	}
	
	/**
	 * Same first-positive-speed rule as getUploadStatusInfo, but without taking the lock on
	 * mActiveTaskMap.
	 */
	private float getUploadTransferRate(){
		mTransferRate = 0;
		
		if(mActiveTaskMap.size()>0){						
			for (Iterator itr = mActiveTaskMap.entrySet().iterator(); itr.hasNext(); ) {
				Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr.next();
				QphotoUploadTask task = entry.getValue();  
				if(task!=null){
					
					float avgSpeed = task.getAverageSpeed();
					if(avgSpeed>0){
						mTransferRate = avgSpeed;
						break;
					}
				}
			}	
		}
		
		return mTransferRate;	
	}
	
	/**
	 * Detaches the speed listener from every task still in mActiveTaskMap, so it must run before
	 * that map is cleared.
	 */
	private void resetUploadTaskListener(){
		QphotoUploadTask task;
		if(mActiveTaskMap.size()>0) {
			for (Iterator itr = mActiveTaskMap.entrySet().iterator(); itr.hasNext(); ) {
				Map.Entry<FileItem, QphotoUploadTask> entry = (Map.Entry<FileItem, QphotoUploadTask>) itr.next();
				task = entry.getValue();
				if(task!=null){
					task.setOnUploadTaskListener(null);
				}
			}
		}
	}
}
