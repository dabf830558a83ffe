/*
 * Runs the automatic photo and video upload as an Android service. Bulk task actions go through
 * static wrappers: each wrapper posts a status code to a dedicated HandlerThread, or runs the
 * action on the caller's thread when that thread doesn't exist yet. QsyncUploadTaskManager holds
 * the actual task list and its database. The "qphoto_preferences" store holds the pause flag, the
 * network and overwrite choices, and the last seen MediaStore id per observed URI path.
 * Initialization queues media added since those saved ids and registers one content observer per
 * URI, whose callback queues each new file and advances the saved id. showNotificationInfo turns
 * the task list into counts that other code reads through CommonResource.
 */
package com.zendavel.qphoto.qsync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.zendavel.common.qtshttpapi.loginmanager.CloudLinkInfoManager;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.ServerController;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.MediaStoreUtil;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import java.util.ArrayList;

/**
 * Clients in the same process get this instance through MyBinder, and the QsyncMediaTableObserver
 * instances it registers call back into it through ImageVideoContentUpdateListener.
 */
public class QsyncService extends Service  implements ImageVideoContentUpdateListener
{
	public class MyBinder extends Binder
	{
		/**
		 * Hands bound clients the live service object so they can call its instance methods
		 * directly.
		 */
		public QsyncService getService()
		{
			return QsyncService.this;
		}
	}
	
	/**
	 * A single binder is created per instance and returned from every onBind and rebind.
	 */
	private final MyBinder mBinder						= new MyBinder();
	private ContentResolver mContentResolver			= null;
	/**
	 * Message codes posted to mHandler from onStartCommand and onDestroy.
	 */
	public static final int INIT						= 0;
	public static final int DEINIT						= INIT+1;
	public static final int MEDIA_TYPE_IMAGE			= 1; 
	public static final String SERVICE_NAME 			= "QsyncService";
	
    /**
     * Values of msg.what that the status handler built in onCreate dispatches on; each public
     * wrapper below posts exactly one of them, so the values must stay distinct.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS						= 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS				= 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS			= 2;
    private static final int STATUS_STOP_ALL_TASKS									= 3;
    private static final int STATUS_PAUSE_ALL_TASKS									= 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS						= 5;
    private static final int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY	= 6;
    private static final int STATUS_REMOVE_ALL_TASKS								= 7;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS			= 8;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS						= 9;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G			= 10;
    private static final int STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID				= 11;

	/**
	 * These fields are static, so every instance of the service in the process shares them,
	 * including the handler threads created by the first onCreate.
	 */
	private static Server mQsyncServer									= null;
	private static QsyncUploadTaskManager mCameraUploadManager			= null;
	private static Context mAppContext									= null;
	/**
	 * Set false while initialization or the existing-photo scan is working and back to true in
	 * their finally blocks, so isReady reports true again even after an exception.
	 */
	private static boolean mIsReady										= true;
	/**
	 * Number of matching image rows plus video rows found by the last existing-photo scan, counted
	 * before empty paths are skipped; reset to 0 when a scan starts.
	 */
	private static int mFakedMediaTotalCount							= 0;
	private static HandlerThread mHandlerThread							= null;
	private static Handler mHandler										= null;
	private static HandlerThread mStatusHandlerThread					= null;
	private static Handler mStatusHandler								= null;
	/**
	 * Guard shared by every action method: an action that finds it false returns without doing
	 * anything, so the request is dropped rather than queued for later.
	 */
	private static boolean mPrevoiusActionCompleted						= true;
	/**
	 * Existing-photo scan thread; held so deinitialization can interrupt it and so a second
	 * initialization doesn't start another one.
	 */
	private Thread mAddExistingPhotoToDatabaseThread		= null;
	
	/**
	 * Filled in the static block with the two video URIs first, then the two image URIs, giving
	 * four entries in total.
	 */
	public static final Uri[] OBSERVED_MEDIA_URIS;
    public static final Uri[] OBSERVED_IMAGE_URIS = {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
    public static final Uri[] OBSERVED_VIDEO_URIS = {MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
	/**
	 * One observer per observed URI while registered; each entry must be unregistered from
	 * mContentResolver before the list is cleared, or it keeps receiving change callbacks.
	 */
	private ArrayList<QsyncMediaTableObserver> mMediaObservers  = new ArrayList<QsyncMediaTableObserver>();
	
	static
    {
        // The array is sized from both source arrays (2 + 2 = 4), so adding a URI to either list
        // needs no change here.
        OBSERVED_MEDIA_URIS     = new Uri[OBSERVED_IMAGE_URIS.length + OBSERVED_VIDEO_URIS.length]; 
        int index               = 0;

        for (int i = 0; i < OBSERVED_VIDEO_URIS.length; i++)
        {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_VIDEO_URIS[i];
        }

        for (int i = 0; i < OBSERVED_IMAGE_URIS.length; i++)
        {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_IMAGE_URIS[i];
        }
    }
	
	/**
	 * forceShow is not read; any exception thrown while building the counts is logged, so callers
	 * never see it.
	 */
	public void showNotification(boolean forceShow)
	{
		try
		{
			showNotificationInfo();
		}
		catch(Exception ex)
		{
			DebugLog.log(ex);
		}
	}
	
	public static boolean isReady() 
	{
		return mIsReady;
	}
	
	/**
	 * Returns true only when uploads are not paused and the incomplete count, stored as a decimal
	 * string by showNotificationInfo, is above zero: pause 0 with "3" gives true, pause 1 gives
	 * false, and before onCreate sets mAppContext the result is false.
	 */
	public static boolean isWorking()
	{
		if(mAppContext != null)
		{
			int pauseSetting = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
			if((pauseSetting == 0) && (CommonResource.getAutoPhotoUploadIncompleteCount() != null) && (Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount()) > 0))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Writes 1 to the pause key with a synchronous commit; running tasks are not touched here, but
	 * isWorking and the notification refresh in showNotificationInfo then treat uploads as paused.
	 */
	public static void pause() 
	{
		if(mAppContext != null) 
		{
			mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 1).commit();
		}
	}
	
	/**
	 * Writes 0 to the pause key and does nothing before mAppContext is set; tasks are not
	 * restarted here.
	 */
	public static void resume() 
	{
		if(mAppContext != null) 
		{
			mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 0).commit();
		}
	}
	
	/**
	 * Counts tasks whose status is 1 or 5 as finished and the rest as incomplete. Example: 10
	 * tasks with 6 finished gives "10", "6" and "4". A null list publishes three zeros. The
	 * notification is refreshed only when uploads are not paused and at least one task is
	 * incomplete.
	 */
	public static void showNotificationInfo()
	{
		ArrayList<QsyncUploadTask> uploadList 	= QsyncUploadTaskManager.getTaskList();
		int fileItemTotalCount       			= 0;
		int fileItemSuccessCount     			= 0;
		int fileItemIncompleteCount  			= 0;

		if(uploadList != null)
        {
            fileItemTotalCount = uploadList.size();
            DebugLog.log("fileItemTotalCount: " + fileItemTotalCount);

            for (int i = 0; i < fileItemTotalCount; i++)
            {
                // status 1 and 5 count as finished
                if (uploadList.get(i).getStatus() == 1 || uploadList.get(i).getStatus() == 5)
                {
                    fileItemSuccessCount++;
                }
            }

            fileItemIncompleteCount = fileItemTotalCount - fileItemSuccessCount;
            DebugLog.log("fileItemTotalCount: " + fileItemTotalCount + ", fileItemSuccessCount: " + fileItemSuccessCount);
        }
		
		CommonResource.setAutoPhotoUploadInfo(Integer.toString(fileItemTotalCount), Integer.toString(fileItemSuccessCount), Integer.toString(fileItemIncompleteCount));
		
		if(mAppContext != null)
		{
			int pauseSetting = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
			if((pauseSetting == 0) && (fileItemIncompleteCount > 0))
			{
				DebugLog.log("updateNotification");
				CommonResource.updateNotification(mAppContext);
			}
		}		
	}
	
	/**
	 * Drops the task from the running set before removing it from the list, then wakes the manager
	 * thread so it can pick up the next task, and finally republishes the counts.
	 */
	public static void removeTask(QsyncUploadTask task)
	{
		QsyncUploadTaskManager.removeRunningTask(task);
		QsyncUploadTaskManager.removeTask(task);
		QsyncUploadTaskManager.notifyUploadManagerThread();
		showNotificationInfo();
	}

	/**
	 * Marks the task with status 4 and saves that state to the database before waking the manager
	 * thread; the notification counts are not refreshed here.
	 */
	public static void stopTask(QsyncUploadTask task)
	{
		if(task != null)
		{
			QsyncUploadTaskManager.removeRunningTask(task);
			task.setStatus(4);
			QsyncUploadTaskManager.pauseTaskInDatabase(mAppContext, task);
			QsyncUploadTaskManager.notifyUploadManagerThread();
		}
	}

	/**
	 * Calls retry on the task and records it as started in the database, then wakes the manager
	 * thread and republishes the counts.
	 */
	public static void startTask(QsyncUploadTask task)
	{
		if(task != null)
		{
			task.retry();
			QsyncUploadTaskManager.startTaskInDatabase(mAppContext, task);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			showNotificationInfo();
		}
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		DebugLog.log("onBind() called");
		return mBinder;
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed; INIT is posted only
	 * once onCreate has built the handler.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		DebugLog.log("onStartCommand() called");
		
		if(mHandler != null && mHandlerThread != null)
		{
			mHandler.sendEmptyMessage(INIT);
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		DebugLog.log("onStart() called");
		super.onStart(intent, startId);
	}
	
	/**
	 * Creates the static worker thread and the status thread on the first creation in the process
	 * and builds a fresh status handler every time.
	 */
	@Override
	public void onCreate()
	{
		DebugLog.log("onCreate() called");
		super.onCreate();
		if(mAppContext == null)
		{
			mAppContext = getApplicationContext();
		}

		if(mHandlerThread == null && mHandler == null)
		{
			// This thread and its handler are static and created once per process; a later
			// onCreate reuses them.
			mHandlerThread = new HandlerThread("QsyncServiceHandlerThread");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper()) 
			{
			     @Override
			     public void handleMessage(Message msg) 
			     {
			    	 switch(msg.what)
			    	 {
			    	 	default:
			    	 		break;
			    	 }
			     }
			 };
		}
		
		// The status thread is created once, but each instance makes its own handler on it, so
		// that the actions it runs are this instance's.
		if(mStatusHandlerThread == null && mStatusHandler == null)
        {
			mStatusHandlerThread = new HandlerThread("autoUploadServiceStatusHandlerThread");
			mStatusHandlerThread.start();
        }
			mStatusHandler = new Handler(mStatusHandlerThread.getLooper()) 
			{
				@Override
			     public void handleMessage(Message msg) 
			     {
					// The handler runs one action at a time on the status thread, which serializes
					// requests coming from different callers.
					DebugLog.log("Status Handler: " + msg.what);
			    	 switch(msg.what)
			    	 {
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
				    		actionStartAllIncompleteAndSkippedTasks();
				    		break;
				    	case STATUS_CANCEL_ALL_RUNNING_TASKS:
				    		actionCancelAllRunningTasks();
				    		break;
				    	case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
				    		actionStartAllIncompletedTasksForce3G();
				    		break;
				    	case STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID:
				    		// The path and the id arrive as msg.obj and msg.arg1, packed this way
				    		// by updateLatestMediaIdToPreference.
				    		String uriPath = (String)msg.obj;
				    		int maxId = msg.arg1;
				    		actionUpdateLatestMediaIdToPreference(uriPath, maxId);
				    		break;
			    	 	default:
			    	 		break;
			    	 }
			     }
			 };
	}
	
	/**
	 * Posts DEINIT before calling super, and logs any exception so that onDestroy never throws.
	 * The static handler threads are not quit here and stay alive for the next onCreate.
	 */
	@Override
	public void onDestroy()
	{
		DebugLog.log("onDestroy() called");
		try
		{
			if(mHandler != null && mHandlerThread != null)
			{
				mHandler.sendEmptyMessage(DEINIT);
			}
			
			super.onDestroy();
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
	}
	
	@Override
	public void onLowMemory()
	{
		DebugLog.log("onLowMemory() called");
		super.onLowMemory();
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		DebugLog.log("onRebind() called");
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		DebugLog.log("onUnbind() called");
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns a new ArrayList filled from the manager's sorted list; callers can add to or remove
	 * from it without changing the manager's list, though the task objects themselves are shared.
	 */
	public static ArrayList<QsyncUploadTask> getUploadList()
	{
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		taskList.addAll(QsyncUploadTaskManager.getSortedTaskList());
		return taskList;
	}
	
	/**
	 * Every public bulk method follows this pattern. With the status thread available it posts the
	 * code and returns at once; otherwise it runs the action synchronously on the caller's thread.
	 */
	public static void removeAllCompletedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		}
		else
		{
			actionRemoveAllCompletedTasks();
		}
	}
	
	/**
	 * Every action sets the guard false for its duration and true afterwards, so an overlapping
	 * request that sees false is ignored. This one deletes the completed tasks and then
	 * republishes the counts.
	 */
	private static void actionRemoveAllCompletedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.removeAllCompletedTasks(mAppContext);
			showNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Posts or runs the removal of every task, completed or not.
	 */
	public static void removeAllTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		}
		else
		{
			actionRemoveAllTasks();
		}
	}
	
	/**
	 * Deletes every task through the manager and republishes the counts so the notification drops
	 * to zero.
	 */
	private static void actionRemoveAllTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.removeAllTasks(mAppContext);
			showNotificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void startAllIncompleteTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		}
		else
		{
			actionStartAllIncompletedTasks();
		}
	}
	
	/**
	 * Moves every incomplete task back to waiting and then wakes the manager thread; without the
	 * wake-up the waiting tasks would sit until something else notified it.
	 */
	private static void actionStartAllIncompletedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllIncompletedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Posts or runs the variant that puts incomplete tasks back to waiting through the manager's
	 * Force3G method.
	 */
	public static void startAllIncompleteTasksForce3G()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		}
		else
		{
			actionStartAllIncompletedTasksForce3G();
		}
	}
	
	private static void actionStartAllIncompletedTasksForce3G()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllIncompletedTaskToWaitingForce3G(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void startAllOverwriteSkippedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		}
		else
		{
			actionStartAllOverwriteSkippedTasks();
		}
	}
	
	/**
	 * Moves skipped tasks to waiting with overwrite, then wakes the manager thread to process
	 * them.
	 */
	private static void actionStartAllOverwriteSkippedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllSkippedTaskToOverwriteWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void startAllIncompleteAndSkippedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
		}
		else
		{
			actionStartAllIncompleteAndSkippedTasks();
		}
	}
	
	/**
	 * Combines the incomplete and skipped cases in one manager call, followed by a single wake-up.
	 */
	private static void actionStartAllIncompleteAndSkippedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllIncompletedAndSkippedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void cancelAllRunningTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_CANCEL_ALL_RUNNING_TASKS);
		}
		else
		{
			actionCancelAllRunningTasks();
		}
	}
	
	/**
	 * Empties the running set and wakes the manager thread; the tasks stay in the list.
	 */
	private static void actionCancelAllRunningTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.removeAllRunningTasks();
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * The path rides in msg.obj and the id in msg.arg1, and Message.obtain reuses a pooled message
	 * instead of allocating a new one.
	 */
	public static void updateLatestMediaIdToPreference(String uriPath, int maxId)
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			Message msg = Message.obtain();
			msg.what = STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID;
			msg.arg1 = maxId;
			msg.obj  = uriPath;
			mStatusHandler.sendMessage(msg);
		}
		else
		{
			actionUpdateLatestMediaIdToPreference(uriPath, maxId);
		}
	}
	
	/**
	 * The id is stored under the URI path itself as the key. Initialization reads it back with a
	 * default of -1, and -1 means no baseline, so nothing is backfilled for that URI.
	 */
	private static void actionUpdateLatestMediaIdToPreference(String uriPath, int maxId)
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionUpdateLatestMediaIdToPreference()");
			mPrevoiusActionCompleted = false;
			
			if (mAppContext != null)
			{
				DebugLog.log("uriPath: " + uriPath + ", maxId: " + maxId);
				mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt(uriPath, maxId).commit();
			}
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void startAllWifiOnlyFailedTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		}
		else
		{
			actionStartAllIncompletedWifiPausedTasks();
		}
	}
	
	/**
	 * Puts tasks that the manager marks as failed under the wifi-only policy back to waiting, then
	 * wakes the manager thread.
	 */
	private static void actionStartAllIncompletedWifiPausedTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllWifiOnlyFailedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void stopAllTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		}
		else
		{
			actionStopAllTasks();
		}
	}
	
	/**
	 * Empties the running set first, then marks the incomplete tasks stopped; there is no wake-up
	 * because nothing is left to start.
	 */
	private static void actionStopAllTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.removeAllRunningTasks();
			QsyncUploadTaskManager.setAllIncompletedTaskToStopped(mAppContext);
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void pauseAllTasks()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		}
		else
		{
			actionPauseAllTasks();
		}
	}
	
	/**
	 * Marks incomplete tasks paused in the manager and doesn't wake the manager thread.
	 */
	private static void actionPauseAllTasks()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.setAllIncompletedTaskToPaused(mAppContext);
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void updateAllIncompletedTaskOverwritePolicy()
	{
		if(mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		}
		else
		{
			changeAllIncompletedTaskPolicy();
		}
	}
	
	/**
	 * Lets the manager reapply the overwrite setting to the incomplete tasks.
	 */
	private static void changeAllIncompletedTaskPolicy()
	{
		if(mPrevoiusActionCompleted)
		{
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			QsyncUploadTaskManager.updateAllIncompletedTaskOverwritePolicy(mAppContext);
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Reports the row count found by the last existing-photo scan, or 0 before any scan.
	 */
	public static int getFakedMediaTotalCount()
	{
		return mFakedMediaTotalCount;
	}
	
	/**
	 * Tears down in reverse order of initialization while holding the instance monitor, the same
	 * lock initialization takes, so the two cannot interleave. It interrupts the scan thread,
	 * unregisters observers, deinitializes the manager, then releases the tunnel singleton.
	 */
	private class doDeinitializeQsyncServiceRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (QsyncService.this)
				{
		    	 	//finish async task
		    	 	if(mAddExistingPhotoToDatabaseThread != null)
		    	 	{
		    	 		mAddExistingPhotoToDatabaseThread.interrupt();
		    	 		mAddExistingPhotoToDatabaseThread = null;
		    	 	}
		    	 	// Observers must be unregistered before the list is cleared, or they stay
		    	 	// registered with nothing left to reach them.
		    	 	for(QsyncMediaTableObserver ob : mMediaObservers)
		    	 	{
		    	 		mContentResolver.unregisterContentObserver(ob);
		    	 	}
		    	 	
		    	 	mMediaObservers.clear();
		    	 			    	 	
		    	 	DebugLog.log("mCameraUploadManager.deinitialize() called");
		    	 	if(mCameraUploadManager != null)
		    	 	{
			    	 	mCameraUploadManager.deinitialize();
			    	 	mCameraUploadManager                 = null;
		    	 	}
		    	 	
		    	 	// Balances the acquireSingletonObject call made during initialization.
		    	 	TutkTunnelWrapper.releaseSingletonObject();
				}
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
			}
			finally
			{
				mIsReady = true;
			}
		}
	}
    
    /**
     * Runs under the instance monitor and sets mIsReady false until its finally block. Without a
     * server it only resets stored state. With one it queues the backlog, registers observers,
     * applies a pending reset and optionally starts the existing-photo scan.
     */
    private class doInitializeQsyncServiceRunnable implements Runnable
    {
    	@Override
		public void run()
		{
			try
			{
				synchronized (QsyncService.this)
				{
					DebugLog.log("++++++++");
					mIsReady = false;
					
					// Balanced by releaseSingletonObject in the deinitialize runnable.
					TutkTunnelWrapper.acquireSingletonObject();
					
					CloudLinkInfoManager.getInstance().init(getApplicationContext());
		            new ServerController(QsyncService.this);
		            mQsyncServer                         = null;
		            
		            if(mQsyncServer == null)
		            {
		            	//Clear the task database and reset the saved media ids.
		            	QsyncUploadTaskManager mgr = new QsyncUploadTaskManager(QsyncService.this);
		            	mgr.removeAllTaskFromDatabase();
		            	
		            	for(Uri uri : OBSERVED_MEDIA_URIS)
			    		{
			    			updateLatestMediaIdToPreference(uri.getPath(), -1);
			    		}
		            	return;
		            }
		            
		            // The resolver is kept in a field because deinitialization and the scan thread
		            // use it later.
		            mContentResolver = getContentResolver();
		    		if(mContentResolver == null)
		    		{
		    			return;
		    		}
		    		
		    		// The manager is created only once; if initialize fails the method returns
		    		// before any observer is registered.
		    		if(mCameraUploadManager == null)
		    		{
		    			mCameraUploadManager = new QsyncUploadTaskManager(QsyncService.this);
		    			if(mCameraUploadManager.initialize() == false)
						{
							return;
						}
		    		}
		    		
		    		//Queue media added since the last saved id.
		            for(Uri uri : OBSERVED_MEDIA_URIS)
		    		{
			    		// Example: saved id 40 and current id 43 queue ids 41, 42 and 43; ids with
			    		// no file path are skipped. A saved id of -1 queues nothing and just
			    		// stores the current id as the new baseline.
			    		int currentMaxId  = MediaStoreUtil.getLatestMediaRecordId(QsyncService.this, uri);
			    		int savedMaxId    = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt(uri.getPath(), -1);
			    		DebugLog.log("uriPath: " + uri.getPath() + ", currentMaxId: " + currentMaxId + ", savedMaxId: " + savedMaxId);
			    		if(currentMaxId > savedMaxId && savedMaxId >= 0)
			    		{
			    			for(int indexId = savedMaxId + 1; indexId<=currentMaxId; indexId++)
			    			{
			    				String mediaPath = MediaStoreUtil.getFilePathById(QsyncService.this, uri, indexId);
			    				if(mediaPath != null && mediaPath.length() > 0)
			    				{
			    					QsyncUploadTask newUploadTask = new QsyncUploadTask();
			    					newUploadTask.setServer(mQsyncServer);
									newUploadTask.setLocalFileName(mediaPath);
									newUploadTask.setRemoteFolderPath(mQsyncServer.getPhotoAutoUploadPath());
									newUploadTask.setManager(mCameraUploadManager);
								
									
									// wifi_only true maps to network policy 1 and false to 0;
									// upload_rule 1 maps to overwrite policy 1 and any other value
									// to 0. The same mapping appears in the scan and in the
									// observer callback.
									boolean wifiOnly = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
									
									if(wifiOnly)
									{
										newUploadTask.setNetworkPolicy(1);
									}
									else
									{
										newUploadTask.setNetworkPolicy(0);
									}
									
									int overwrite = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
									if(overwrite == 1)
									{
										newUploadTask.setOverwritePolicy(1);
									}
									else
									{
										newUploadTask.setOverwritePolicy(0);
									}
									
									mCameraUploadManager.addTask(newUploadTask);
			    					
			    				}
			    			}
			    		}
			    		// The current id is saved whether or not anything was queued, so the next
			    		// start begins after it.
			    		updateLatestMediaIdToPreference(uri.getPath(), currentMaxId);
		    		}
		            
		    		//Clear observers
		    		for(QsyncMediaTableObserver ob : mMediaObservers)
		    	 	{
		    			// Unregistering first keeps exactly one observer per URI when
		    			// initialization runs again.
		    			mContentResolver.unregisterContentObserver(ob);
		    	 	}
		    		
		    	 	mMediaObservers.clear();
					
		    		//Add new observers
		    		for(Uri uri : OBSERVED_MEDIA_URIS)
					{
						// new Handler() binds to the calling thread's Looper, so this runnable
						// must run on a thread that has one, and observer callbacks are delivered
						// there; registration includes descendant URIs.
						QsyncMediaTableObserver ob = new QsyncMediaTableObserver(new Handler(), mAppContext, uri, QsyncService.this);
						mContentResolver.registerContentObserver(uri, true, ob);
						mMediaObservers.add(ob);
					}
		    		
		    		//Reset upload list
					int needReset = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("reset_photo_auto_upload", 0);
					if(needReset == 1)
					{
						SharedPreferences.Editor edit = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit();
						edit.putInt("reset_photo_auto_upload", 0).commit();
						QsyncUploadTaskManager.removeAllTasks(QsyncService.this);
					}
					
					//upload existing photos
					int uploadExistingPhotos = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("photo_auto_upload_existing_photos", 0);
					if(uploadExistingPhotos == 1)
					{
						if(mAddExistingPhotoToDatabaseThread == null)
						{
							mAddExistingPhotoToDatabaseThread = new Thread(new UploadExistingPhotosRunnable());
			    			if(mAddExistingPhotoToDatabaseThread != null)
							{
								mAddExistingPhotoToDatabaseThread.start();
							}
						}
					}
					else
					{
						showNotificationInfo();
					}
					
					DebugLog.log("--------");
				}
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
			}
			finally
			{
				mIsReady = true;
			}    		
    	}
    }
    
    /**
     * Rebuilds the queue from every external image and video whose path contains "dcim". It runs
     * only when the manager, the resolver and the server are all set; otherwise it just
     * republishes the counts.
     */
    private class UploadExistingPhotosRunnable implements Runnable
    {
		@Override
		public void run()
		{
			Cursor cursorImage = null;
			Cursor cursorVideo = null;
			try
			{
				if(mCameraUploadManager != null && mContentResolver != null && mQsyncServer != null)
				{
					mFakedMediaTotalCount = 0;
					mIsReady = false;
					QsyncUploadTask newUploadTask;
					String path;
										
					boolean wifiOnly = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
					int overwrite    = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
					
					String[] img = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
                    // SQLite LIKE is case-insensitive for ASCII, so paths containing "DCIM" also
                    // match; rows come back in ascending _ID order.
                    cursorImage  = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,img, MediaStore.Images.Media.DATA + " LIKE '%dcim%'", null, MediaStore.Images.Media._ID);
                    String[] video = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
                    cursorVideo  = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,video, MediaStore.Video.Media.DATA + " LIKE '%dcim%'", null, MediaStore.Video.Media._ID);
					
					int imageCount = cursorImage.getCount();
					int videoCount = cursorVideo.getCount();
					mFakedMediaTotalCount = imageCount + videoCount;
					
					// All existing tasks are removed before re-adding, so the scan replaces the
					// queue rather than appending duplicates.
					QsyncUploadTaskManager.removeAllTasks(QsyncService.this);
					
					// The do-while reads the current row before advancing, so it needs moveToFirst
					// and the count check to avoid reading from an empty cursor.
					cursorImage.moveToFirst();
					
					if(imageCount > 0)
					{
						boolean doNotifyMgr = true;
						
						do
						{
							path = cursorImage.getString(cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							if( path == null || path.length() <= 0 ) 
		    				{
								// In a do-while, continue jumps to the moveToNext condition, so a
								// row with an empty path is skipped without stalling the loop.
								continue;
		    				}
							
							newUploadTask = new QsyncUploadTask();
							newUploadTask.setServer(mQsyncServer);
							newUploadTask.setLocalFileName(path);
							newUploadTask.setRemoteFolderPath(mQsyncServer.getPhotoAutoUploadPath());
							
							if(wifiOnly)
							{
								newUploadTask.setNetworkPolicy(1);
							}
							else
							{
								newUploadTask.setNetworkPolicy(0);
							}
							
							if(overwrite == 1)
							{
								newUploadTask.setOverwritePolicy(1);
							}
							else
							{
								newUploadTask.setOverwritePolicy(0);
							}
							
							newUploadTask.setManager(mCameraUploadManager);
							mCameraUploadManager.addTask(newUploadTask);
							
							// Only the first task wakes the manager thread, followed by a
							// one-second pause; an interrupt from deinitialization ends the scan
							// through the catch block, and the finally still closes both cursors.
							if(doNotifyMgr)
							{
								QsyncUploadTaskManager.notifyUploadManagerThread();
								doNotifyMgr  = false;
								Thread.sleep(1000);
							}
							
							showNotificationInfo();
							
						}while(cursorImage.moveToNext());
					}
					
					cursorVideo.moveToFirst();
					
					if(videoCount > 0)
					{
						boolean doNotifyMgr = true;
						
						do
						{
							path = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							if( path == null || path.length() <= 0 ) 
		    				{
								continue;
		    				}
							
							newUploadTask = new QsyncUploadTask();
							newUploadTask.setServer(mQsyncServer);
							newUploadTask.setLocalFileName(path);
							newUploadTask.setRemoteFolderPath(mQsyncServer.getPhotoAutoUploadPath());
							
							if(wifiOnly)
							{
								newUploadTask.setNetworkPolicy(1);
							}
							else
							{
								newUploadTask.setNetworkPolicy(0);
							}
							
							if(overwrite == 1)
							{
								newUploadTask.setOverwritePolicy(1);
							}
							else
							{
								newUploadTask.setOverwritePolicy(0);
							}
							
							newUploadTask.setManager(mCameraUploadManager);
							mCameraUploadManager.addTask(newUploadTask);
							
							if(doNotifyMgr)
							{
								QsyncUploadTaskManager.notifyUploadManagerThread();
								doNotifyMgr  = false;
								Thread.sleep(1000);
							}
							
							showNotificationInfo();
							
						}while(cursorVideo.moveToNext());
					}
					
					//Reset flag
					QsyncUploadTaskManager.notifyUploadManagerThread();
					getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt("photo_auto_upload_existing_photos", 0).commit();
					mIsReady = true;
				}
				showNotificationInfo();
			}
			catch(Exception ex)
			{
				DebugLog.log(ex);
				DebugLog.log("exception: " + ex.getMessage());
			}
			finally
			{
				if(cursorImage != null)
				{
					cursorImage.close();
				}
				if(cursorVideo != null)
				{
					cursorVideo.close();
				}
			}
			// Also runs after an exception, so isReady recovers even when the scan fails partway.
			mIsReady = true;
		}
    }
    
    /**
     * Called by an observer for one new media row. It queues the file with the current network and
     * overwrite settings and wakes the manager thread. It then saves mediaId as the URI's latest
     * id so the next initialization doesn't queue the file again. Without a server the event is
     * only logged.
     */
    @Override
	public void notifyImageVideoContentChanged(QsyncMediaTableObserver observer, int mediaId, String mediaPath)
	{
		if(mQsyncServer != null) 
		{
			DebugLog.log("uriPath: " + observer.getUri().getPath() + ", maxId: " + mediaId + ", mediaPath: " + mediaPath);
			QsyncUploadTask newUploadTask = new QsyncUploadTask();
			newUploadTask.setServer(mQsyncServer);
			newUploadTask.setLocalFileName(mediaPath);
			newUploadTask.setRemoteFolderPath(mQsyncServer.getPhotoAutoUploadPath());
			newUploadTask.setManager(mCameraUploadManager);
		
			boolean wifiOnly = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
			
			if(wifiOnly)
			{
				newUploadTask.setNetworkPolicy(1);
			}
			else
			{
				newUploadTask.setNetworkPolicy(0);
			}
			
			int overwrite = mAppContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
			if(overwrite == 1)
			{
				newUploadTask.setOverwritePolicy(1);
			}
			else
			{
				newUploadTask.setOverwritePolicy(0);
			}
			
			mCameraUploadManager.addTask(newUploadTask);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			updateLatestMediaIdToPreference(observer.getUri().getPath(), mediaId);
			
			showNotificationInfo();
		}
		else 
		{
			DebugLog.log("mQsyncServer is null!!!");
		}
	}
}
