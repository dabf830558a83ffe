/*
 * Declares the contract of a transfer executor and the shared DataPool that backs it, plus the
 * listener callbacks used to report list changes and progress. DataPool treats mIdLookUpMap, keyed
 * by task uid, as the master record. The uncompleted, completed and combined lists are derived
 * from it by doArrangeData, and a priority queue holds the tasks waiting to run. Adding a task
 * registers it in the map, files it into a list and may queue it. Removals touch only the map and
 * the queue, and the resulting size mismatch makes doArrangeData rebuild the lists. Subclasses
 * supply the list-type rule and the two comparators. The map and lists are guarded by
 * ListUpdateLock inside the pool's own monitor, and queue operations also lock mTaskQueue.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

@Deprecated
public interface ITransferTaskExecutor {

    void setTaskChangeListener(TransferTaskChangeListener listener);

    void removeTaskChangeListener(TransferTaskChangeListener listener);

    void setTransferProgressListener(TransferProgressListener listener);

    void removeTransferProgressListener(TransferProgressListener listener);


    boolean addTask(TransferTask Task, boolean NotifyChange);

    boolean addTask(List<TransferTask> Tasks, boolean NotifyChange);

    boolean removeTask(int uid);

    boolean removeTask(List<TransferTask> Tasks);

    boolean removeAllTask();

    boolean removeAllTaskOfServer(String ServerId);

    boolean removeAllCompleteTask();

    boolean retryTask(int uid);

    boolean retryAllUncompletedTask();

    boolean retryAllUncompletedTask(boolean is3Gglv);

    void notifyDataSetChange(boolean NewMessage);

    void notifyNetworkChange(int NetworkMode);

    boolean hasTaskRunning();

    boolean stopTask(int uid);

    boolean stopAllUncompletedTask();

    void release();

    int getTaskGroup();
    int getTaskCount(int Type);

    TransferTask getTask(int uid);
    TaskListSummary getTaskSummary();
    ArrayList<TransferTask> getTaskList(int DataListType);

    /**
     * Abstract task store shared by executors. It is used through a subclass such as
     * DownloadDataPool.
     */
    abstract class DataPool {

        /**
         * Lock for the map and the three lists. It is always taken inside the pool's own
         * synchronized methods.
         */
        Object ListUpdateLock = new Object();
        /**
         * Master record of every known task by uid. The lists are rebuilt from it, never the other
         * way round.
         */
        protected SparseArray<TransferTask> mIdLookUpMap = new SparseArray();

        /**
         * Tasks waiting to run, ordered by getQueueComparator. pollProcessQueue hands out the
         * head.
         */
        protected PriorityBlockingQueue<TransferTask> mTaskQueue = null;

        protected ArrayList<TransferTask> UncompletedList = new ArrayList<>();

        protected ArrayList<TransferTask> CompleteList = new ArrayList<>();

        /**
         * Uncompleted tasks followed by completed tasks, refilled on every doArrangeData call.
         */
        protected ArrayList<TransferTask> AllTaskList = new ArrayList<>();

        protected abstract int getTaskListType(TransferTask Task);
        protected abstract Comparator<TransferTask> getComparator();
        protected abstract Comparator<TransferTask> getQueueComparator();

        /**
         * Both abstract getters are called here, before subclass fields are initialized. A null
         * display comparator is only logged. The initial capacity 11 matches
         * PriorityBlockingQueue's default.
         */
        public DataPool(Context context) {
            if(getComparator() == null){
                Log.e("hk0331 :", "getComparator Error");
            }

            mTaskQueue = new PriorityBlockingQueue<>(11, getQueueComparator());
        }

        public synchronized boolean addTask(TransferTask Task) {
            return addTask(Task, true);
        }

        /*
         *add task to mIDLookUpMap, addCacheListByType, doArrangeData
         *
         */
        public synchronized boolean addTask(TransferTask Task, boolean NotifyChange) {
            // A null task or an already known uid returns false and changes nothing.
            if(Task == null){
                return false;
            }


            Log.i("datapool","HKtest0406, addTask" + Task.getUid()  + " time: "
                    + Task.getCreateTime() + "GroupID :" + Task.getGroupId());

            synchronized (ListUpdateLock) {
                if(mIdLookUpMap.get(Task.getUid()) != null) {
                    return false;
                }
                mIdLookUpMap.put(Task.getUid(), Task);

                // NotifyChange decides whether an uncompleted task is also put in the run queue.
                addCacheListByType(getTaskListType(Task), Task, NotifyChange);

                // The task is already filed, so the map and list sizes still agree. This call only
                // re-sorts, refills AllTaskList and notifies the listener.
                doArrangeData(false);
                return true;
            }
        }

        public synchronized boolean addTask(List<TransferTask> Tasks) {
            return addTask(Tasks, true);
        }

        public synchronized boolean addTask(List<TransferTask> Tasks, boolean NotifyChange) {
            // Duplicate uids are skipped silently. The method returns true for any non-empty list,
            // even if every task was already known.
            if (Tasks == null || Tasks.size() == 0) return false;

            for (TransferTask item : Tasks) {
                if(mIdLookUpMap.get(item.getUid()) != null) continue;
                mIdLookUpMap.put(item.getUid(), item);
                addCacheListByType(getTaskListType(item), item, NotifyChange);
            }
            doArrangeData(false);
            return true;
        }


        public synchronized TransferTask getTask(int Uid) {
            synchronized (ListUpdateLock) {
                return mIdLookUpMap.get(Uid);
            }
        }


        /**
         * Only the queue and the map lose the task. Example: a map of 5 with lists of 4+1 drops to
         * 4, the size check in doArrangeData fails and the lists are rebuilt. An unknown uid still
         * returns true.
         */
        public synchronized boolean removeTask(int Uid) {
            synchronized (ListUpdateLock) {
                TransferTask item = mIdLookUpMap.get(Uid);
                if (item != null) {
                    mTaskQueue.remove(item);
                    mIdLookUpMap.remove(Uid);
                }
            }

            doArrangeData(false);
            return true;
        }

        public synchronized boolean removeTask(List<TransferTask> Tasks) {
            synchronized (ListUpdateLock) {
                for (TransferTask item : Tasks) {
                    TransferTask searchItem = mIdLookUpMap.get(item.getUid());
                    if (searchItem != null) {
                        mTaskQueue.remove(item);
                        mIdLookUpMap.remove(searchItem.getUid());
                    }
                }
            }

            doArrangeData(false);
            return true;
        }

        public synchronized boolean removeAllTask() {
            synchronized (ListUpdateLock) {
                mIdLookUpMap.clear();
                mTaskQueue.clear();
                // Passing true forces the rebuild, which leaves all three lists empty.
                doArrangeData(true);
                return true;
            }
        }

        public synchronized boolean removeAllTaskWithServerId(String ServerId) {
            synchronized (ListUpdateLock) {
                // The ids are collected first so the map is not altered while it is walked by
                // index.
                ArrayList<Integer> removeIds = new ArrayList<>();

                TransferTask item;
                for (int state = 0; state < mIdLookUpMap.size(); ++state) {
                    item = mIdLookUpMap.valueAt(state);
                    if (item.getServerID().equals(ServerId)) {
                        removeIds.add(item.getUid());
                    }
                }

                for (int id : removeIds) {
                    mTaskQueue.remove(mIdLookUpMap.get(id));
                    mIdLookUpMap.remove(id);
                }

                doArrangeData(true);
                return true;
            }
        }

        /**
         * Completed tasks leave only the map. IsDataLost true then refiles the remaining tasks,
         * which empties CompleteList.
         */
        public synchronized boolean removeAllCompleteTask() {
            synchronized (ListUpdateLock) {
                for (TransferTask item : CompleteList) {
                    mIdLookUpMap.remove(item.getUid());
                }
                doArrangeData(true);
                return true;
            }
        }

        /**
         * An unknown uid returns false. An already queued task or a protected status (22, 24, 26)
         * is left as it is, but the call still returns true. Otherwise the task gets status 2 and
         * joins the queue.
         */
        public synchronized boolean retryTask(int Uid) {
            synchronized (ListUpdateLock) {
                TransferTask item = mIdLookUpMap.get(Uid);
                if (item == null) {
                    return false;
                } else {
                    if (!mTaskQueue.contains(item)
                            && !isTaskStatusAvoidControl(item.status)) {
                        item.setStatus(2);
                        mTaskQueue.add(item);
                    }
                    return true;
                }
            }
        }

        /**
         * Each task is requeued under the same rules as the single-uid retry. This version always
         * returns false.
         */
        public synchronized boolean retryTask(List<TransferTask> TaskArray) {
            synchronized (ListUpdateLock) {
                for (TransferTask item : TaskArray) {
                    TransferTask searchItem = mIdLookUpMap.get(item.getUid());
                    if (item != null) {
                        if(!mTaskQueue.contains(item) && !isTaskStatusAvoidControl(item.status)) {
                            item.setStatus(2);
                            mTaskQueue.add(item);
                        }
                    }
                }
                return false;
            }
        }

        public synchronized boolean retryAllIncompleteTask() {
            synchronized (ListUpdateLock) {
                // UncompletedList reflects the last doArrangeData call, so status changes made
                // since then are not reflected in which tasks are picked.
                for (TransferTask item : UncompletedList) {
                    if(!mTaskQueue.contains(item) && !isTaskStatusAvoidControl(item.status)) {
                            item.setStatus(2);
                            mTaskQueue.add(item);
                        }
                    }
                return true;
            }
        }

        public synchronized boolean retryAllIncompleteTaskForce3G() {
            synchronized (ListUpdateLock) {
                for (TransferTask item : UncompletedList) {
                    if(!mTaskQueue.contains(item) && !isTaskStatusAvoidControl(item.status)) {
                        item.setStatus(2);
                        // Same as retryAllIncompleteTask, except that each requeued task is also
                        // switched by force3GTransfer.
                        item.force3GTransfer();
                        mTaskQueue.add(item);
                    }
                    }
                return true;
            }
        }

        /**
         * Empties every structure without calling doArrangeData, so the listener is not told.
         */
        public synchronized void reset() {
            synchronized (ListUpdateLock) {
                UncompletedList.clear();
                CompleteList.clear();
                AllTaskList.clear();
                mIdLookUpMap.clear();
                mTaskQueue.clear();
            }
        }


        /*
         * get task according to its type ( incomplete, complete, all)
         *
         */
        public synchronized ArrayList<TransferTask> getCacheList(int type) {
            synchronized (ListUpdateLock) {
                switch (type) {
                    case 0:
                        return UncompletedList;
                    case 1:
                        return CompleteList;
                    case 2:
                        return AllTaskList;
                }
                return null;
            }
        }


        /*
        *  sorting task
        *
        */
        public synchronized void doArrangeData(boolean IsDataLost) {
            synchronized (ListUpdateLock) {

                //Task list changed.
                if ((IsDataLost) || mIdLookUpMap.size() != CompleteList.size() + UncompletedList.size()) {
                    TransferTask item;
                    CompleteList.clear();
                    UncompletedList.clear();

                    for (int state = 0; state < mIdLookUpMap.size(); ++state) {
                        item = mIdLookUpMap.valueAt(state);
                        addCacheListByType(getTaskListType(item), item, false);
                    }
                }

                Collections.sort(UncompletedList, getComparator());
                Collections.sort(CompleteList, getComparator());
                AllTaskList.clear();
                AllTaskList.addAll(UncompletedList);
                AllTaskList.addAll(CompleteList);

                if (listener != null) {
                    listener.OnDataStructChange(DataPool.this, getTaskListSummary());
                }
            }
        }

        protected synchronized TaskListSummary getTaskListSummary() {
            synchronized (ListUpdateLock) {
                // Counts are the current list sizes: uncompleted, completed, and all.
                return new TaskListSummary(UncompletedList.size(), CompleteList.size(), AllTaskList.size());
            }
        }

        /*
         *  put task according to its type ( incomplete , complete)
         *
         */
        protected void addCacheListByType(int type, TransferTask Task, boolean NotifyChange) {
            synchronized (ListUpdateLock) {
                switch (type) {
                    case 0:
                        if (NotifyChange && !isTaskStatusAvoidControl(Task.status)
                                && Task.status != 5) {
                            synchronized (mTaskQueue) {
                                Log.i("datapool","HKtest0406, before aAdd Queue" + Task.getUid()  + " time: "
                                        + Task.getCreateTime() + "GroupID :" + Task.getGroupId() +" size :" + mTaskQueue.size() );
                                Task.status = 2;
                                mTaskQueue.add(Task);
                                Log.i("datapool","HKtest0406, after aAdd Queue" + Task.getUid()  + " time: "
                                        + Task.getCreateTime() + "GroupID :" + Task.getGroupId()  +" size :" + mTaskQueue.size() );

                            }

                        }
                        UncompletedList.add(Task);
                        break;
                    case 1:
                        CompleteList.add(Task);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * The task leaves the queue and takes NewStatus; the lists are not re-sorted. An unknown
         * uid returns false.
         */
        public synchronized boolean stopTask(int Uid, int NewStatus) {
            TransferTask item = mIdLookUpMap.get(Uid);
            synchronized (mTaskQueue) {
                if (item != null) {
                    if (mTaskQueue.contains(item)) {
                        mTaskQueue.remove(item);
                    }
                    item.setStatus(NewStatus);
                } else {
                    return false;
                }
            }
            return true;
        }

        /**
         * Tasks with a protected status keep their status but are still dropped from the queue by
         * the clear.
         */
        public synchronized boolean stopAllTaskInQueue(int NewStatus) {
            synchronized (mTaskQueue) {
                for (TransferTask item : mTaskQueue) {
                    if(!isTaskStatusAvoidControl(item.status))
                        item.setStatus(NewStatus);
                }
                mTaskQueue.clear();
            }
            return true;
        }

        /**
         * Returns null when the queue is empty. Otherwise it removes and returns the head by queue
         * order.
         */
        public synchronized TransferTask pollProcessQueue() {
            synchronized (mTaskQueue) {
                return mTaskQueue.poll();
            }
        }

        /**
         * Same head as pollProcessQueue but left in the queue.
         */
        public synchronized TransferTask peekProcessQueue() {
            synchronized (mTaskQueue) {
                return mTaskQueue.peek();
            }
        }


        public synchronized int getProcessQueueSize() {
            synchronized (mTaskQueue) {
                return mTaskQueue.size();
            }
        }

        public synchronized void printQueue(){
            synchronized (mTaskQueue) {
                Log.i("datapool","Print Queue");
                for (TransferTask item : mTaskQueue) {
                    Log.i("datapool","name :" + item.getName() +", " + item.getUid()  + " time: "
                            + item.getCreateTime() + "GroupID :" + item.getGroupId());
                }

            }
        }


        interface DataStructChangeListener {
            void OnDataStructChange(DataPool pool, TaskListSummary summary);
        }

        /**
         * May be null, in which case doArrangeData skips the callback.
         */
        protected DataStructChangeListener listener;

        public void setDataStructChangeListener(DataStructChangeListener Listener){
            listener = Listener;
        }


        /**
         * Tasks in these statuses are never queued by add or retry, and stopAllTaskInQueue leaves
         * their status alone.
         */
        private boolean isTaskStatusAvoidControl(int Status){
            return Status == 22
                    || Status == 24
                    || Status == 26;
        }
    }


    interface TransferTaskChangeListener {
        void OnTaskDataChanged(int Event, int Uid, boolean IsClear, TaskListSummary Summary, ITransferTaskExecutor Executor);
    }

    interface TransferProgressListener {
        void OnTransferProgressChanged(int Uid, int Progress, long TransferredFileSize,
                                       long TotalFileSize, float TransferSpeed, ITransferTaskExecutor executor );
    }

}
