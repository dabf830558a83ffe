/*
 * Runs a transfer task as a job in three phases, prepare, execute and end, and reports the outcome
 * to Observable listeners once per run. Subclasses supply the phases and set errorCode. cancel
 * only raises a flag, which run and the phases read.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;

import java.util.Observable;

public abstract class TaskRunnable extends Observable implements Runnable {

    /**
     * Volatile, so a cancel made on another thread is seen by the thread executing run.
     */
    volatile boolean canceled = false;
    protected int errorCode = -1;
    Context mContext;
    TransferTask mTask;
    protected int canceledReason = -1;


    public TaskRunnable(Context context, TransferTask task) {
        mContext = context;
        mTask = task;
    }

    public TransferTask getTask() {
        return mTask;
    }

    public final void cancel() {
        cancel(CancelReason.NOT_SPECIFIC);
    }

    public void cancel(int canceledReason) {
        canceled = true;
        this.canceledReason = canceledReason;
    }


    public boolean isCanceled() {
        return canceled;
    }

    protected abstract boolean doPrepareTask();

    protected abstract boolean doExecuteTask();

    protected abstract void doEndTask();

    @Override
    public void run() {
        // A false from prepare or execute, or the cancel check, stops the later phases. The return
        // still passes through finally, so doEndTask and the notification happen on every path.
        try {
            debugProgressLog("doPrepareTask():" + hasChanged());
            if (!doPrepareTask()) {
                return;
            }
            if (canceled) {
                debugProgressLog("got Canceled():" + hasChanged());
                return;
            }
            debugProgressLog("doExecuteTask():" + hasChanged());
            if (!doExecuteTask()) {

                return;
            }
        } catch (Exception e) {
            // Exceptions from the phases are printed and dropped. Observers then receive errorCode
            // as the subclass left it, or -1 if it was never set.
            e.printStackTrace();
        } finally {
            // always finish the task and report the result to observers
            try {
                debugProgressLog("doEndTask():" + hasChanged());
                doEndTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // setChanged must come first, because Observable.notifyObservers sends nothing
            // otherwise.
            setChanged();
            notifyObservers(new TaskResult(errorCode, canceledReason, mTask, null));
        }
    }


    private void debugProgressLog(String msg) {
    }
}
