/*
 * Downloads photo and video thumbnails from a server into the image-loader cache directory,
 * running each download as a Callable on a fixed thread pool. Callers build tasks with
 * createLoadImageTask. They either queue them with addPendingTask and flush the queue later with
 * startPendingBackgroundLoadImageTasks, or submit them at once through addExecuteTask, which
 * reaches addTask. addTask records each submitted task in an ordered list and in a map to its
 * Future, and both structures are edited under the instance lock. Each task builds a cache key and
 * hashes it into a file name, downloads only when that file is missing, and then removes itself.
 * When the loading list empties, it signals the handler set by setImageQueueEmptyCallbackHandler,
 * which must be set before any task finishes.
 */
package com.zendavel.qphoto.common.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.naming.HashUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncLoadImageTaskManager {
	/**
	 * Starts as a fixed pool of DEFAULT_THREAD_POOL_SIZE threads; the constructor and
	 * addExecuteTask swap in a new pool of the same size whenever getPoolSize reports no live
	 * threads.
	 */
	private ThreadPoolExecutor mAsyncLoadImageThreadPool = null;
	private final static int DEFAULT_THREAD_POOL_SIZE = 20;
	/**
	 * Shared limit: addPendingTask trims the pending queue while it holds more than 50, so it can
	 * reach 51 after the offer, and stopAndRemoveTaskWhenOverQueueSize acts once the loading list
	 * exceeds 50.
	 */
	private final static int PENDING_TASK_QUEUE_SIZE = 50;
	private Queue<BackgroundLoadImageTask> mPendingAsyncLoadImageTaskQueue = null;
	/**
	 * Keeps submission order, so index 0 is the oldest task still tracked; it always changes
	 * together with mLoadingTaskMap.
	 */
	private ArrayList<BackgroundLoadImageTask> mLoadingTaskList = null;
	/**
	 * Holds each submitted task's Future so the task can be cancelled. Tasks use identity equality
	 * and the default hash, so two tasks for the same file are separate keys.
	 */
	private HashMap<BackgroundLoadImageTask, Future<Void>> mLoadingTaskMap = null;
	/**
	 * Gets message 0 from a finishing task whenever the loading list is empty after that task
	 * removes itself.
	 */
	private Handler mImageQueueEmptyListener = null;
	private Thread mRecycleThread = null;
	private boolean mCancelRecycle = false;
	
	private File mCacheDir = null;
	private QCL_Server selServer = null;
	/**
	 * Shared by all tasks: every call() overwrites it with a freshly acquired session before
	 * reading the firmware version, host, port and sid.
	 */
	private QCL_Session session = null;
	private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();	
	private HttpClient mHttpClient = null;
	private HttpParams mHttpParams = null;
	private HttpContext mHttpContext = null;
	private HttpPost mHttpPost = null;
	
	private ThreadSafeClientConnManager mClientConnectionManager = null;

	/**
	 * One thumbnail download; the fields fix which file is fetched and which cache key it is
	 * stored under.
	 */
	public class BackgroundLoadImageTask implements Callable<Void>{
		private String fileName = "";
		private String fileId = "";
		private int listViewPosition = 0;
		private String mediaType = "";
		private String modifyTime = "";
		protected int taskID = 0;
		protected Bundle bundle = null;
		/**
		 * Set to true while call() runs and cleared in its finally block;
		 * stopAndRemoveAllRunningBackgroundLoadImageTasks cancels only tasks whose flag is false.
		 */
		private boolean isLoading = false;

		public boolean isLoading() {
			return isLoading;
		}

		public void setLoading(boolean isLoading) {
			this.isLoading = isLoading;
		}

		public BackgroundLoadImageTask(int listViewPosition,String fileId,String mediaType,String fileName,String modifyTime){
			this.listViewPosition = listViewPosition;
			this.fileId=fileId;
			this.mediaType=mediaType;
			this.fileName=fileName;
			this.modifyTime=modifyTime;
		}
		
		@Override
		public Void call() throws Exception {
			try {				
				String imageUrl = "";
				isLoading = true;
				// The session is needed before the key is built, because its firmware version
				// decides the size parameter s in the key.
				session = QBW_SessionManager.getSingletonObject().acquireSession(selServer, mCommandResultController);

				// The URL-encoded and blank-processed name goes into the cache key, so a renamed
				// file gets a different cache entry.
				String newfileName = Utils.replaceBlank(URLEncoder.encode(fileName,"UTF-8"));
				String imageloader_FileID ="";
				String http = "http";
			
				// The server's SSL setting "1" switches both the key-independent URL scheme and
				// the connection to https.
				if(selServer.getSSL().equals("1"))
					http = "https";
			
				// Key shape is unique id, then "p" for photo or "v" for anything else, then f, s,
				// t, n and mt. s is 1 only when the firmware passes the "4.0.0" check and the
				// screen is large or xlarge or high-quality loading is on; otherwise s is 2. For
				// example, a photo "abc" on a small screen gives
				// "<id>p&f=abc&s=2&t=1&n=<name>&mt=<time>".
				if("photo".equals(mediaType))
				{
					if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()))
					{
						if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")||Constants.LOAD_HIGH_QUALITY_DRAWABLE)
							imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"p",fileId,1,1,newfileName,modifyTime);
						else
							imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"p",fileId,2,1,newfileName,modifyTime);
					}	
					else
						imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"p",fileId,2,1,newfileName,modifyTime);
				}
				else
				{
					if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()))
					{
						if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")||Constants.LOAD_HIGH_QUALITY_DRAWABLE)
							imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"v",fileId,1,1,newfileName,modifyTime);
						else
							imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"v",fileId,2,1,newfileName,modifyTime);
					}
					else
						imageloader_FileID =String.format("%s%s&f=%s&s=%d&t=%d&n=%s&mt=%s",selServer.getUniqueID(),"v",fileId,2,1,newfileName,modifyTime);
				}
				//check if the image was created and exist
				String fileName = String.valueOf(HashUtil.computeSha256HexString(imageloader_FileID));
				// The SHA-256 hex of the key names the cache file; this local fileName shadows the
				// task's fileName field from here on.
				File imageFile = new File(mCacheDir, fileName);
				boolean isExist = imageFile.exists();
				// A cache hit ends the task without a request, but the outer finally still runs,
				// so the task is still removed and can still trigger the empty-queue message.
				if(isExist){
					return null;
				}
				DebugLog.log("~~! new image path: " + listViewPosition);
				session = QBW_SessionManager.getSingletonObject().acquireSession(selServer, mCommandResultController);
						
				// The URL's s value follows the same rule as the key. When the firmware check
				// fails, imageUrl stays empty and is still passed to getAndGetConnection.
				if("photo".equals(mediaType))
				{
					if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()))
					{
						if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")||Constants.LOAD_HIGH_QUALITY_DRAWABLE)
							imageUrl = http + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), fileId, session.getSid(),Constants.NOW_SELECT_POLICY);	
						else
							imageUrl = http + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), fileId, session.getSid(),Constants.NOW_SELECT_POLICY);
						
					}
				}
				else
				{
					if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()))
					{
						if(Constants.SCREEN_SIZE.equals("large")||Constants.SCREEN_SIZE.equals("xlarge")||Constants.LOAD_HIGH_QUALITY_DRAWABLE)
							imageUrl = http + String.format("://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), fileId, session.getSid(),Constants.NOW_SELECT_POLICY);
						else
							imageUrl = http + String.format("://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), fileId, session.getSid(),Constants.NOW_SELECT_POLICY);
						
					}
				}

				HttpURLConnection mHttpUrlConnection = Utils.getAndGetConnection(imageUrl,session);
				// No connection means no file is written; the outer finally still removes the
				// task.
				if(mHttpUrlConnection == null) {
					isLoading=false;
					return null;
				}
				
				InputStream stream = null;
				BufferedOutputStream bos = null;
				File outFile = new File(mCacheDir, fileName);
				// True only between opening the output file and finishing the copy, so an
				// exception in between makes the finally block delete the half-written file.
				boolean partial = false;
				try {
					stream = mHttpUrlConnection.getInputStream();
					if(stream!=null) 
					{
						// save the downloaded thumbnail into the cache directory
						partial = true;
						bos = new BufferedOutputStream(new FileOutputStream(outFile));
						// Copies in 8192-byte chunks and stops at the first read that returns 0 or
						// -1.
						final byte[] buf = new byte[8192];
						int numread = 0;
						do {
							numread = stream.read(buf);
							if (numread <= 0)
									break;
							bos.write(buf, 0, numread);
						} while (numread > 0);
						bos.flush();
						bos.close();
						// Nulling bos and clearing partial before the return keeps the finally
						// block from closing the stream again or deleting the completed file.
						bos = null;
						partial = false;
						
						return null;
						
					}
					else{
						isLoading=false;
					}
				} finally {
					if(bos != null) {
						try { bos.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
					}
					if(partial) {
						outFile.delete();
					}
					if(stream != null) {
						try { stream.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
					}
					// Runs on every path once a connection exists, including the successful return
					// and any thrown exception.
					mHttpUrlConnection.disconnect();
				}
			} catch(SocketTimeoutException ste){
				ste.printStackTrace();
				isLoading = false;
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				isLoading = false;
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				isLoading = false;
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				isLoading = false;
				return null;
			} catch(OutOfMemoryError e){
				e.printStackTrace();
				isLoading = false;
				return null;
			}catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				return null;
			}finally{
				// Runs after every return above, including cache hits and caught failures. It
				// removes the task from the list and map, and sendEmptyMessage would fail here if
				// no handler had been set.
				isLoading = false;
				removeTask(this);
				DebugLog.log("removeTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
				DebugLog.log("removeTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
				if(mLoadingTaskList.size()==0){
					DebugLog.log("~~! mLoadingTaskList.size() == 0");
					mImageQueueEmptyListener.sendEmptyMessage(0);
				}
			}
			return null;
		}
		
		/**
		 * Same result as Object.equals: only the same instance matches, which is what contains and
		 * the map lookups rely on.
		 */
		public boolean equals(Object o){
			if(this == o){
				return true;
			}
			return false;
		}	
	}

	/**
	 * Builds a pooled HTTP client. Without a session it registers http on 8080 and https on 443;
	 * with one, both schemes use the session port. It allows 10 connections in total and 5 per
	 * route, with 30-second connect and read timeouts.
	 */
	private void initHttpClient(){
		SchemeRegistry mSchemeRegistry = new SchemeRegistry();
		if(session == null) {
			mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
			mSchemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(), 443));
		}
		else {
			mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), session.getPortInt() ));
			mSchemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(), session.getPortInt() ));
		}
		mHttpParams=new BasicHttpParams();
		mHttpParams.setParameter("http.conn-manager.max-total", 10); 
		mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(5));
		mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,false);
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
		mClientConnectionManager=new ThreadSafeClientConnManager(mHttpParams, mSchemeRegistry);
		mHttpContext=new BasicHttpContext();
		mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	}

	/**
	 * Clearing the field after shutdown makes a second call do nothing.
	 */
	private void deinitHttpClient(){
		if(mClientConnectionManager != null){
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	/**
	 * The cache directory must be the one the image loader reads, since tasks write files there
	 * under hashed names.
	 */
	public AsyncLoadImageTaskManager(Context context, QCL_Server selServer){
		mCacheDir = StorageUtils.getCacheDirectory(context);
		this.selServer = selServer;
		//	init ThreadPoolExecutor
		mAsyncLoadImageThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		if(mAsyncLoadImageThreadPool.getPoolSize() == 0){
			mAsyncLoadImageThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		}
		mPendingAsyncLoadImageTaskQueue=new ArrayDeque<BackgroundLoadImageTask>();
		mLoadingTaskList = new ArrayList<BackgroundLoadImageTask>();
		mLoadingTaskMap = new HashMap<BackgroundLoadImageTask, Future<Void>>();
	}

	/**
	 * Drains the pending queue oldest first, submitting each task; the queue is empty afterwards.
	 */
	public void startPendingBackgroundLoadImageTasks(){
		DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
		while(mPendingAsyncLoadImageTaskQueue.size() > 0){
			BackgroundLoadImageTask task = mPendingAsyncLoadImageTaskQueue.poll();
			if(task != null){
				addExecuteTask(task);
			}
		}
	}	

	/**
	 * Cancels only tasks whose isLoading is false. Tasks already downloading keep running and
	 * remove themselves in their own finally block.
	 */
	public void stopAndRemoveAllRunningBackgroundLoadImageTasks(){
		
		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
		
		ArrayList<BackgroundLoadImageTask> removeTaskList = new ArrayList<BackgroundLoadImageTask>();

		// Uses the same monitor as addTask and removeTask, so the map cannot change while the loop
		// reads it.
		synchronized (this) {
		for (Map.Entry<BackgroundLoadImageTask, Future<Void>> entry : mLoadingTaskMap.entrySet()) {
			BackgroundLoadImageTask tempTask = entry.getKey();
				if( tempTask != null && !tempTask.isLoading()){
					Future<Void> tempPair = entry.getValue();
					if(tempPair != null){
						tempPair.cancel(true);
						removeTaskList.add(entry.getKey());
					}
				}
		}
		}
		
		// Removal happens after the loop because removeTask edits mLoadingTaskMap, which would
		// break the iteration if done inside it.
		while(removeTaskList.size() > 0){
			Future<Void> mAsyncTaskPost = null;
			BackgroundLoadImageTask tempTask = removeTaskList.remove(0);
			if( tempTask != null){
				mAsyncTaskPost = mLoadingTaskMap.get(tempTask);
				
				if(mAsyncTaskPost == null){
					DebugLog.log("cannot find the task to be removed in mLoadingTaskMap!!!!! position: "  + tempTask.listViewPosition);
				}
				else{
					DebugLog.log("found the task to be removed in mLoadingTaskMap!!!!! position: " + tempTask.listViewPosition);

					removeTask(tempTask);
				}
			}
		}
		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
		DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
	}
	
	/**
	 * True only while the task has a recorded Future, meaning it was submitted and has not yet
	 * been removed; the lookup matches by identity.
	 */
	public boolean checkConflictTask(BackgroundLoadImageTask task){
		Future<Void> taskFuture = mLoadingTaskMap.get(task);
		if(taskFuture != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Drops only one task per call, the oldest in the list, and only when more than 50 are
	 * tracked. With 52 tracked, one call leaves 51.
	 */
	private void stopAndRemoveTaskWhenOverQueueSize(){
		
		if(mLoadingTaskList.size() > PENDING_TASK_QUEUE_SIZE){
			DebugLog.log("Before RemoveTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("Before RemoveTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());

			Future<Void> mAsyncTaskPost = null;
			
			// Takes the task out of the list directly rather than through removeTask, then cancels
			// its Future and drops its map entry.
			BackgroundLoadImageTask tempTask = mLoadingTaskList.remove(0);
			if( tempTask != null){
				mAsyncTaskPost = mLoadingTaskMap.get(tempTask);
				
				if(mAsyncTaskPost == null){
					DebugLog.log("cannot find the task to be removed in mLoadingTaskMap!!!!! position: " + tempTask.listViewPosition);
				}
				else{
					DebugLog.log("found the task to be removed in mLoadingTaskMap!!!!! position: " + tempTask.listViewPosition);

					mAsyncTaskPost.cancel(true);
					mLoadingTaskMap.remove(tempTask);
				}
			}
			DebugLog.log("After RemoveTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("After RemoveTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
		}
	}
	
	public BackgroundLoadImageTask createLoadImageTask(int position,String fileId,String mediaType,String fileName,String modifyTime){
		BackgroundLoadImageTask bgTask;
		bgTask = new BackgroundLoadImageTask(position,fileId,mediaType,fileName,modifyTime);
		return bgTask;
	}
	
	/**
	 * Submits immediately, bypassing the pending queue and its size limit.
	 */
	public void addExecuteTask(BackgroundLoadImageTask task){
		if(mAsyncLoadImageThreadPool.getPoolSize() == 0){
			mAsyncLoadImageThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		}
		addTask(task);
		DebugLog.log("task added: position - " + task.listViewPosition);
		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
		DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
	}
	
	/**
	 * Skips a task instance already queued, and discards the oldest entries while the queue
	 * exceeds 50 before appending.
	 */
	public void addPendingTask(BackgroundLoadImageTask task){
		if(!mPendingAsyncLoadImageTaskQueue.contains(task)){
			while(mPendingAsyncLoadImageTaskQueue.size() > PENDING_TASK_QUEUE_SIZE){
				mPendingAsyncLoadImageTaskQueue.poll();
			}
			mPendingAsyncLoadImageTaskQueue.offer(task);
		}
	}

	public void setImageQueueEmptyCallbackHandler(Handler handler){
		mImageQueueEmptyListener = handler;
	}
	
	/**
	 * Keeps only the newest count pending tasks by dropping from the head. For example, 10 queued
	 * with count 3 drops the 7 oldest, and count 0 empties the queue.
	 */
	public void removeRedundantQueuedTasks(int count){
		DebugLog.log("Removing redundant tasks depending on count: " + count);
		while(mPendingAsyncLoadImageTaskQueue.size() > count){
			BackgroundLoadImageTask task = mPendingAsyncLoadImageTaskQueue.poll();
			if(task != null){
				DebugLog.log("task removed, position: " + task.listViewPosition);
			}
		}
		DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
	}
	
	/**
	 * Submits first and then records the task; the list and map are only edited while holding this
	 * lock.
	 */
	public synchronized void addTask(BackgroundLoadImageTask task){
		Future<Void> future = mAsyncLoadImageThreadPool.submit(task);
		mLoadingTaskList.add(task);
		mLoadingTaskMap.put(task, future);
	}
	
	/**
	 * Acts only when the task is in both the list and the map, so removing a task twice, or one
	 * never added, changes nothing.
	 */
	public synchronized void removeTask(BackgroundLoadImageTask task){
		
		if(mLoadingTaskList.indexOf(task) >= 0 && mLoadingTaskMap.get(task) != null){
			mLoadingTaskList.remove(mLoadingTaskList.indexOf(task));
			mLoadingTaskMap.remove(task);
			DebugLog.log("removeTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("removeTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
		}
	}
		
	/**
	 * Interrupts any recycle thread still alive, then clears mCancelRecycle and starts a new
	 * thread.
	 */
	public void startRecycle(int currentPosition){
		if(mRecycleThread != null && mRecycleThread.isAlive()){
			mRecycleThread.interrupt();
		}
		mCancelRecycle = false;
		mRecycleThread = new Thread(new Runnable() {
			@Override
			public void run() {
					
				}
		});
		mRecycleThread.start();
	}
	
	/**
	 * The interrupted thread's reference is dropped only if it was still alive; mCancelRecycle is
	 * set in every case.
	 */
	public void stopRecycle(){
		if(mRecycleThread != null && mRecycleThread.isAlive()){
			mRecycleThread.interrupt();
			mRecycleThread = null;
		}
		mCancelRecycle = true;
	}

	/**
	 * Shuts the pool down when the manager is collected; shutdown accepts no new tasks but lets
	 * already submitted ones finish.
	 */
	@Override
	public void finalize() throws Throwable {
		if(mAsyncLoadImageThreadPool != null){
			mAsyncLoadImageThreadPool.shutdown();
		}
		super.finalize();
	}
	
	/**
	 * Carrier that pairs a task with its list row, position and decoded bitmap; bitmapType takes
	 * TYPE_PHOTO or TYPE_VIDEO.
	 */
	public class LoadImageContext{
		public static final int TYPE_PHOTO = 1;
		public static final int TYPE_VIDEO = 2;
		
		public BackgroundLoadImageTask task;
		public View itemView;
		public int listViewPosition;
		public Bitmap bitmap;
		public int bitmapType;
	}
}
