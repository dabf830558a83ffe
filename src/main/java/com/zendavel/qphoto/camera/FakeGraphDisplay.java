/*
 * Keeps the transfer tasks that belong to one photo-station page in a list the UI can draw while
 * they run. It marks those tasks finished once they appear in a second list.
 * updateCurrentRunningTask filters the running tasks for this page through FilterTaskList, stamps
 * each kept task in refreshCacheList with a rising counter, and records which target tasks of the
 * wait list count as done. getDisplayList rebuilds displayList from refreshCacheList only when
 * needUpdate is set. userRefresh drops entries whose stamp lags the latest update. All public
 * methods are synchronized on the instance, so these calls never interleave.
 */
package com.zendavel.qphoto.camera;

import android.util.Log;
import android.util.SparseArray;

import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief add newest task into updatebale list
 * if task exists in the queue, update the right data for graph
 */

public class FakeGraphDisplay {
    /**
     * Copy of the page entry made in the constructor. Its album id, path and menu type decide
     * which tasks belong here.
     */
    PSPageWrapperEntry pageInfo=null;
    ArrayList<TransferTask> cacheUncompleteList = new ArrayList<>();
    /**
     * Uids of tasks to report as finished. The set is rebuilt on each running update.
     */
    HashMap<Integer,Boolean> cachedCompleteTaskId = new HashMap<>();

    ArrayList<FakeGraphWrapper> displayList = new ArrayList<>();


    /**
     * Maintained entries keyed by task uid. Each entry keeps the counter value of the last update
     * that saw its task.
     */
    SparseArray<FakeGraphWrapper> refreshCacheList = new SparseArray<>();
    boolean needUpdate = false;

    /**
     * Incremented once per running update. It is compared with each entry's stamp to find stale
     * entries.
     */
    int updateCount = 0;
    int finishCount = 0;


    /**
     * Pairs a task with the updateCount at which it was last seen in the filtered running list.
     */
    static public class FakeGraphWrapper
    {
        public int updateCount;
        public TransferTask task;
        public FakeGraphWrapper(int updateCount , TransferTask task)
        {
            this.updateCount = updateCount;
            this.task = task;
        }
    }



    public FakeGraphDisplay(PSPageWrapperEntry entry)
    {
        pageInfo = new PSPageWrapperEntry(entry);
    }

    /**
     * Only tasks whose action code is one of the five listed values are tracked. Any other task is
     * ignored by both filtering and completion.
     */
    private boolean isTargetTask(TransferTask task)
    {
        boolean ret = false;
        switch (task.getAction())
        {
            case 3:
            case 5:
            case 1024:
            case 1025:
            case 1026:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    public synchronized void updateCurrentRunningTask(ArrayList<TransferTask> running , ArrayList<TransferTask> waitList)
    {

        // Rebuilds cacheUncompleteList from scratch, so it holds only this page's target tasks
        // from the current running list.
        FilterTaskList(pageInfo,cacheUncompleteList,running);
        updateCount++;

        for (TransferTask task : cacheUncompleteList)
        {
            FakeGraphWrapper ref = refreshCacheList.get(task.getUid());
            if(ref == null)
            {
                //not exists,insert to maintained list
                refreshCacheList.put(task.getUid(),new FakeGraphWrapper(updateCount,task));
            }
            else //already maintained, update the data
            {
                // Refreshes the stamp and swaps in the newer task object, so the display reads the
                // latest data.
                ref.updateCount = updateCount;
                ref.task = task;
            }
        }

        // Completion is recomputed on each call and recorded only while some entry is maintained.
        // An empty refreshCacheList leaves the set empty.
        cachedCompleteTaskId.clear();
        if(refreshCacheList.size()>0)
        {
            //remember target tasks of the second list as completed
            for (TransferTask task : waitList) {
                if(isTargetTask(task)) {
                    Log.i("HKTEST", "cachedCompleteTaskId put"+task.getUid());
                    cachedCompleteTaskId.put(task.getUid(), true);
                }
            }
        }

        Log.i("HKTEST","cachedCompleteTaskId size:"+cachedCompleteTaskId.size());

        // Set unconditionally, so the next getDisplayList rebuilds even if nothing changed.
        needUpdate = true;

    }

    public synchronized void userRefresh()
    {
        //user click Refresh list
        //drop tasks which were not updated by the last running task update
        ArrayList<TransferTask> removeList = new ArrayList<>();
        // Example: after three running updates, updateCount is 3. An entry last stamped at 2
        // missed the latest update and is removed, while one stamped at 3 stays.
        for(int i=0;i<refreshCacheList.size();i++)
        {
            FakeGraphWrapper wrap =  refreshCacheList.valueAt(i);
            if(wrap.updateCount<updateCount)
            {
                removeList.add(wrap.task);
            }
        }
        // Removal happens in a second pass so SparseArray indexes do not shift during the scan.
        for(TransferTask task : removeList)
        {
            refreshCacheList.remove(task.getUid());
        }

        if(removeList.size()>0)
        {
            needUpdate = true;
        }

    }


    public synchronized ArrayList<FakeGraphWrapper> getDisplayList()
    {
       //update when need
        if(needUpdate) {
            // The rebuild follows SparseArray order, which is ascending by uid. finishCount
            // restarts from zero so it matches this list.
            displayList.clear();
            finishCount = 0;
            for (int i=0;i<refreshCacheList.size();i++)
            {
                FakeGraphWrapper wrap = refreshCacheList.valueAt(i);
                if(cachedCompleteTaskId.get(wrap.task.getUid()) != null)
                {
                    Log.i("HKTEST", "Task Success id:"+wrap.task.getUid()+" Ref:"+wrap);
                    // The entry stays in the list; only its task's status is set to 1 and counted.
                    wrap.task.setStatus(1);
                    finishCount++;
                }
                displayList.add(wrap);
            }

            needUpdate = false;
        }

        return displayList;
    }

    public synchronized int getFinishCount()
    {
        return finishCount;
    }


    /**
     * Clears the cached running list and the maintained entries. displayList, the completion set
     * and the counters keep their values until the next update.
     */
    public synchronized void reset()
    {
        if(cacheUncompleteList!=null) {
            cacheUncompleteList.clear();
        }

        if(refreshCacheList!=null)
        {
            refreshCacheList.clear();
        }
    }

    /**
     * Fills target with those tasks from last that are target tasks and belong to sourceEntry. An
     * album id on the entry selects album mode. Otherwise the task's remote path and its user
     * policy decide.
     */
    private synchronized void FilterTaskList(PSPageWrapperEntry sourceEntry , ArrayList<TransferTask> target , ArrayList<TransferTask> last)
    {
        target.clear();
        String albumID=null;
        if(sourceEntry.getAlbumContent() != null)
            albumID = sourceEntry.getAlbumContent().getAlbumId();

        String path = null;

        if(sourceEntry.getPathInfo() != null)
            path = sourceEntry.getPathInfo().getfullPathFromList();

        for(TransferTask task : last)
        {
            boolean addTask = true;

            if(isTargetTask(task)==false)
                continue;

            if(albumID != null)//album mode
            {
                // In album mode, a task with no album id or a different one is dropped.
                if (task.getAlbumId() == null || !task.getAlbumId().equals(albumID))
                    addTask = false;
            }
            else
            {
                String targetPath = task.getRemoteFilePath();
                // user policy of the task's remote path decides which menu types show it
                String menuPath = PathInfoWrapper.getUserPolicyByPath(targetPath);

                // For policy "0", menu type 3 keeps the task unless the page has a path that
                // differs from the task's. Menu types 1 and 2 drop it, and other menu types keep
                // it.
                if(menuPath.equals("0"))
                {
                    if(sourceEntry.getMenuType() == 3)
                        addTask = !(path!=null && !path.equals(targetPath));
                    else if(sourceEntry.getMenuType() == 2 || sourceEntry.getMenuType() == 1)
                        addTask = false;
                }
                else if (menuPath.equals("2"))
                {
                    // Policies "2" and "1" keep the task on the matching menu type. On any other
                    // menu type, the task is kept only when the page path equals the task path.
                    // Any other policy value keeps the task.
                    if(sourceEntry.getMenuType() != 2)
                        addTask = path!=null && path.equals(targetPath);
                }
                else if (menuPath.equals("1"))
                {
                    if(sourceEntry.getMenuType() != 1)
                        addTask = path!=null && path.equals(targetPath);
                }
            }

            Log.i("HKTEST","addTask:"+addTask+" id"+task.getUid());

            if(addTask)
            {
                target.add(task);
            }
        }
    }
}
