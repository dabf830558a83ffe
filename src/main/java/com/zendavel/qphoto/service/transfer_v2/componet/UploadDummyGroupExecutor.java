/*
 * Shows normal uploads (group 0) and instant uploads (group 2) as one combined group that reports
 * itself as 1024. The constructor subscribes to both groups on the TransferService. On a structure
 * change the affected group's lists are copied; instant upload tasks are bundled per group id into
 * VideoInstantGroupTask entries. combineListResult then merges everything into uncompleteList,
 * completeList and an id lookup, and notifies this executor's own listeners. Commands run the
 * other way: an id is resolved through the lookup, a bundle expands to its child tasks, and bulk
 * calls go to both groups. prepareInitializeDisplayList fills the lists before the first change
 * event arrives.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.zendavel.qphoto.service.transfer_v2.TransferService;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines normal upload (group 0) and video instant upload (group 2) into a single dummy group (1024).
 */
public class UploadDummyGroupExecutor implements ITransferTaskExecutor, ITransferTaskExecutor.TransferProgressListener,
		ITransferTaskExecutor.TransferTaskChangeListener {
	
	private Context mContext = null;
	
	private TaskListSummary uploadSummary = null;
	private ArrayList<TransferTask> normalUploadCompleteList = new ArrayList<TransferTask>();
	private ArrayList<TransferTask> normalUploadUnCompleteList = new ArrayList<TransferTask>();
	
	/**
	 * Maps an instant-upload group id to the VideoInstantGroupTask that bundles its tasks. Rebuilt
	 * from scratch on every group 2 update.
	 */
	private SparseArray<TransferTask> VideoInstantGroupIdSparseArray = new SparseArray<TransferTask>();
	private TaskListSummary videoInstantUploadSummary = null;
	private ArrayList<TransferTask> videoInstantUploadCompleteList = new ArrayList<TransferTask>();
	private ArrayList<TransferTask> videoInstantUploadUncompleteList = new ArrayList<TransferTask>();
	
	/**
	 * The merged lists and the uid lookup are rebuilt only in combineListResult, and their
	 * contents are read under uiListAccessLock.
	 */
	private ArrayList<TransferTask> uncompleteList = new ArrayList<TransferTask>();
	private ArrayList<TransferTask> completeList = new ArrayList<TransferTask>();
	private SparseArray<TransferTask> idLookUpSparseArray = new SparseArray<TransferTask>();
	private Object uiListAccessLock = new Object();
	
    protected List<TransferTaskChangeListener> ListChangeListeners = new ArrayList<TransferTaskChangeListener>();
    protected List<TransferProgressListener> ProgressListeners = new ArrayList<TransferProgressListener>();
    
	private TransferService service;

	public UploadDummyGroupExecutor(Context context, TransferService service) {
		mContext = context;
		this.service = service;
		// Both groups report to this object, so their events arrive with their own group number
		// and are told apart in OnTaskDataChanged.
		service.setTransferProgressListener(0, this);
		service.setTransferListChangeListener(0, this);
		service.setTransferProgressListener(2, this);
		service.setTransferListChangeListener(2, this);
	}
	
	public void  prepareInitializeDisplayList(){
		// Pulls the current lists straight from the service, with the same list types that
		// OnTaskDataChanged later asks the group executors for.
		ArrayList<TransferTask> uncompleteListData = service.getList(0, 0);
		ArrayList<TransferTask> completeListData = service.getList(0, 1);
		handleNormalUploadListUpdate(uncompleteListData, completeListData);
		ArrayList<TransferTask>videoInstantUploadList=service.getList(2, 2);
		handleVideoInstantUploadListUpdate(videoInstantUploadList);
		combineListResult();
	}
	
	
	
	/* For Task Action */
	
	@Override
	public boolean removeTask(int dummyGroupTaskId) {
		// find which list it belong
		TransferTask task = idLookUpSparseArray.get(dummyGroupTaskId);
		if (task != null) {
			if (task instanceof VideoInstantGroupTask) {
				VideoInstantGroupTask dummyTask = (VideoInstantGroupTask)task;
				ArrayList<TransferTask> transferTaskList =  new ArrayList<TransferTask>();
				// A bundle's children are copied into a fresh list and removed from group 2 in one
				// call.
				transferTaskList.addAll(dummyTask.getTaskList());
				service.removeTask(2, transferTaskList);
			}else{
				service.removeTask(task);
			}
		}
		
		return true;
	}

	@Override
	public boolean removeTask(List<TransferTask> taskList) {
		synchronized (uiListAccessLock) {
			for (TransferTask task : taskList) {
				// Only tasks whose uid is in the merged lookup are acted on. The type check is
				// made on the task passed in.
				if (idLookUpSparseArray.get(task.getUid()) != null) {
					if (task instanceof VideoInstantGroupTask) {
						VideoInstantGroupTask dummyGroupTask = (VideoInstantGroupTask)task;
						ArrayList<TransferTask> transferTaskList =  new ArrayList<TransferTask>();
						transferTaskList.addAll(dummyGroupTask.getTaskList());
						service.removeTask(2, transferTaskList);
					}else{
						service.removeTask(task);
					}
				}
			}
			return true;
		}
	}

	@Override
	public boolean removeAllCompleteTask() {
		// Synchronizing on the service serializes these bulk calls with any other code that locks
		// the same service object.
		synchronized (service) {
			service.removeAllCompleteTask(0);
			service.removeAllCompleteTask(2);
			return true;
		}
	}

	@Override
	public boolean removeAllTask() {
		synchronized (service) {
			service.removeAllTask(0);
			service.removeAllTask(2);
			return true;
		}
	}
	
	@Override
	public boolean removeAllTaskOfServer(String serverID) {
		return false;
	}

	@Override
	public boolean retryTask(int dummyGroupTaskId) {
		synchronized (uiListAccessLock) {
			// find which list it belong
			TransferTask task = idLookUpSparseArray.get(dummyGroupTaskId);
			// Bundles are skipped here. Only single tasks are retried by id.
			if (task != null && !(task instanceof VideoInstantGroupTask) ) {
				service.retryTask(task);
			}
			return true;
		}
	}

	@Override
	public boolean retryAllUncompletedTask() {
		synchronized (service) {
			service.retryAllUncompletedTask(0);
			service.retryAllUncompletedTask(2);
			return true;
		}
	}

	@Override
	public boolean retryAllUncompletedTask(boolean forceThroughCellular) {
		synchronized (service) {
			// Only group 0 receives the cellular-forced retry.
			service.retryAllUncompletedTask(0, forceThroughCellular);
			return true;
		}
	}
	
	@Override
	public boolean stopTask(int dummyGroupTaskId) {
		synchronized (uiListAccessLock) {
			// find which list it belong
			TransferTask task = idLookUpSparseArray.get(dummyGroupTaskId);
			// dummyTask is null when the id is unknown, or when the found task's own uid is not a
			// key in the lookup. In both cases nothing is stopped.
			TransferTask dummyTask = task == null ? null : idLookUpSparseArray.get(task.getUid());
			if (dummyTask == null) {
				// not found in list do nothing
			} else {
				if (task instanceof VideoInstantGroupTask) {
					VideoInstantGroupTask dummyGroupTask = (VideoInstantGroupTask)task;
					ArrayList<TransferTask> transferTaskList =  new ArrayList<TransferTask>();
					transferTaskList.addAll(dummyGroupTask.getTaskList());
					// A bundle has no stop of its own, so each child task is stopped separately.
					for(TransferTask childTask:transferTaskList){
						service.stopTask(childTask);
					}
				}else{
					service.stopTask(task);
				}
			}
			return true;
		}
	}
	
	@Override
	public boolean stopAllUncompletedTask() {
		synchronized (service) {
			// Both group 0 and group 2 are stopped.
			service.stopAllTask(0);
			service.stopAllTask(2);
			return true;
		}
	}

	@Override
	public void notifyDataSetChange(boolean bForce) {
		// do nothing
		
	}

	@Override
	public void notifyNetworkChange(int networkStatus) {
		// do nothing
		
	}

	@Override
	public boolean hasTaskRunning() {
		synchronized (uiListAccessLock) {
			// Running here means any entry is left in the merged uncompleted list.
			return (uncompleteList.size() > 0);
		}
	}

	/*  Task List Data Access, Query */
	@Override
	public TransferTask getTask(int dummyGroupTaskId) {
		synchronized (uiListAccessLock) {
			return idLookUpSparseArray.get(dummyGroupTaskId);
		}
	}

	@Override
	public TaskListSummary getTaskSummary() {
		// Built from the merged list sizes; for example, 3 uncompleted and 5 completed give (3, 5,
		// 8).
		return new TaskListSummary(uncompleteList.size(), completeList.size(), uncompleteList.size()+ completeList.size());
	}

	/** 0: uncomplete list, 1: complete list **/
	@Override
	public ArrayList<TransferTask> getTaskList(int uncompleteOrComplete) {
		synchronized (uiListAccessLock) {
			switch (uncompleteOrComplete) {
			case 0:
				return uncompleteList;
			case 1:
				return completeList;
			default:
				return null;
			}
		}
	}

	/** count number of uncomplete list and complete list **/
	@Override
	public int getTaskCount(int option) {
		// option is not consulted. The result is always uncompleted plus completed.
		synchronized (uiListAccessLock) {
			return completeList.size() + uncompleteList.size();
		}
	}
	
	@Override
	public int getTaskGroup() {
		// Fixed id under which this combined view reports itself to listeners.
		return 1024;
	}

	@Override
	public void release() {		
	}

	@Override
	public boolean addTask(TransferTask task, boolean forceUpdate) { 
		return false;
	}

	@Override
	public boolean addTask(List<TransferTask> taskList, boolean forceUpdate) {
		return false;
	}

	@Override
	public void setTaskChangeListener(TransferTaskChangeListener listener) {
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
	
	@Override
	public void setTransferProgressListener(TransferProgressListener listener) {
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

	@Override
	public void OnTransferProgressChanged(int taskGroup, int taskId,
			long transferredFileSize, long totalFileSize, float percentage,
			ITransferTaskExecutor executor) {
		Log.i("hk0412", "UploadDummayGroupExecutor  taskGroup:"+taskGroup+" taskId :"+taskId+ " transferredFileSize :"+transferredFileSize+" totalFileSize:"+ totalFileSize);
		// Progress is re-sent as group 1024 with the original task id. For instant uploads that id
		// is the child task's uid, not the bundle's.
		dispatchProgressChangeEvent(taskId, transferredFileSize, totalFileSize, percentage);
	}

	@Override
	public void OnTaskDataChanged(int taskGroup, int taskId,
			boolean bDataStructChange, TaskListSummary summary,
			ITransferTaskExecutor executor) {
		// Structure changes rebuild the merged view. Any other change is forwarded directly as a
		// group 1024 event.
		if (bDataStructChange) {
			switch (taskGroup) {
			case 0:
				this.uploadSummary = summary;
				// Reads the fresh lists from the executor that raised the event.
				ArrayList<TransferTask> uncompleteListData = executor.getTaskList(0);
				ArrayList<TransferTask> completeListData = executor.getTaskList(1);
				handleNormalUploadListUpdate(uncompleteListData, completeListData);
				break;
			case 2:
				this.videoInstantUploadSummary = summary;
				// The same list type 2 that prepareInitializeDisplayList requests for group 2.
				ArrayList<TransferTask>videoInstantUploadList = executor.getTaskList(2);
				handleVideoInstantUploadListUpdate(videoInstantUploadList);
				break;	
		}
		
		// Rebuilds after either group changed, so the merged lists always reflect both groups'
		// latest copies.
		combineListResult();
	} else
		dispatchListDataChangeEvent(taskId, bDataStructChange, summary);
	}

	/**
	 * Synchronized on uiListAccessLock, the same lock combineListResult holds while copying these
	 * lists.
	 */
	private void handleNormalUploadListUpdate(ArrayList<TransferTask> uncompleteListData, ArrayList<TransferTask> completeListData) {
		synchronized (uiListAccessLock) {
			// Each update replaces this group's copies wholesale.
			normalUploadUnCompleteList.clear();
			normalUploadCompleteList.clear();
			normalUploadUnCompleteList.addAll(uncompleteListData);
			normalUploadCompleteList.addAll(completeListData);
		}
	}
	
	private void handleVideoInstantUploadListUpdate(ArrayList<TransferTask> videoInstantUploadListData) {
		synchronized (uiListAccessLock) {
		VideoInstantGroupIdSparseArray.clear();
		videoInstantUploadUncompleteList.clear();
		videoInstantUploadCompleteList.clear();
		ArrayList<TransferTask> copyList = new ArrayList<TransferTask>();
		// The loop iterates a private copy of the group's list.
		copyList.addAll(videoInstantUploadListData);
		

		// group instant upload tasks by their group id
		for(TransferTask task:copyList){
			// Example: tasks with group ids 7, 7 and 9 give two bundles. The first task with id 7
			// creates its bundle, the second is added to it, and 9 gets its own.
			TransferTask dummyGroupTask=VideoInstantGroupIdSparseArray.get(task.getGroupId());
			// Tasks that are not InstantUploadTask are left out of the view.
			if(task instanceof InstantUploadTask ){
				if(dummyGroupTask instanceof VideoInstantGroupTask){
					((VideoInstantGroupTask) dummyGroupTask).addTask((InstantUploadTask)task);
				}else{
					dummyGroupTask=new VideoInstantGroupTask((InstantUploadTask)task);
					VideoInstantGroupIdSparseArray.put(task.getGroupId(), dummyGroupTask);
				}
			}
			
		}
		
		// status 1 is complete
		for(int i=0;i<VideoInstantGroupIdSparseArray.size();i++){
			// Each bundle is put on the completed list or the uncompleted list according to its
			// own status.
			VideoInstantGroupTask groupTask=(VideoInstantGroupTask) VideoInstantGroupIdSparseArray.valueAt(i);
			if(groupTask.getStatus()==1){
				videoInstantUploadCompleteList.add(groupTask);
			}else{
				videoInstantUploadUncompleteList.add(groupTask);
			}
		}
		}
	}
	
	private void combineListResult() {
		synchronized (uiListAccessLock) {
			idLookUpSparseArray.clear();
			uncompleteList.clear();
			completeList.clear();
			// Normal uploads come before instant-upload bundles in both merged lists.
			uncompleteList.addAll(normalUploadUnCompleteList);
			uncompleteList.addAll(videoInstantUploadUncompleteList);
			completeList.addAll(normalUploadCompleteList);
			completeList.addAll(videoInstantUploadCompleteList);
			for (TransferTask task : completeList) {
				idLookUpSparseArray.put(task.getUid(), task);
			}
			// Uncompleted entries are put last, so if a uid appears in both lists the lookup keeps
			// the uncompleted one, since put overwrites.
			for (TransferTask task : uncompleteList) {
				idLookUpSparseArray.put(task.getUid(), task);
			}
			
	        // Listeners are notified while uiListAccessLock is still held, so the lists are not
	        // rebuilt while a callback reads them.
	        dispatchListDataChangeEvent(-1, true, new TaskListSummary(uncompleteList.size(), completeList.size(), uncompleteList.size()+ completeList.size()));
			
		}
	}
	
    protected void dispatchListDataChangeEvent(int taskId, boolean bDataStructChange, TaskListSummary summary) {
        synchronized (ListChangeListeners) {
        	for (TransferTaskChangeListener listener : ListChangeListeners) {
        		// Every list event leaves this executor tagged as group 1024, whatever group it
        		// came from.
        		listener.OnTaskDataChanged(1024, taskId,
        				bDataStructChange, summary, this);
        	}
        }
    }
    
    protected void dispatchProgressChangeEvent(int taskId,
            long transferredFileSize, long totalFileSize, float percentage) {
    	synchronized (ProgressListeners) {
    		for (TransferProgressListener listener : ProgressListeners) {
    			 // Progress events are likewise tagged with group 1024.
    			 listener.OnTransferProgressChanged(1024,
						taskId, transferredFileSize, totalFileSize, percentage, this);
    		}
		}
    }

}
