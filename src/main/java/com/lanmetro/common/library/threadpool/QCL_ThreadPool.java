package com.lanmetro.common.library.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool that runs jobs one after another (or, when not serial, on as many threads as the
 * phone has cores). Each job learns its thread, its position and the count of jobs queued.
 */
public class QCL_ThreadPool {

    /** A unit of work for the pool; interrupt asks it to stop at its next check. */
    public abstract static class QCL_Job implements Callable<Long> {
        private volatile boolean mInterrupted = false;

        public void interrupt(boolean isCancel) {
            mInterrupted = isCancel;
        }

        public boolean isInterrupted() {
            return mInterrupted;
        }

        public abstract void onThreadStart(long tid, int position, int queueJobCount);
    }

    private final ExecutorService mExecutor;
    private final AtomicInteger mQueuedJobs = new AtomicInteger();

    public QCL_ThreadPool(final String name, boolean serial) {
        int threads = serial ? 1 : Math.max(1, Runtime.getRuntime().availableProcessors());
        mExecutor = Executors.newFixedThreadPool(threads, runnable -> new Thread(runnable, name));
    }

    public boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    public void shutdown() {
        mExecutor.shutdown();
    }

    /** Queues job; position is the caller's index of it, priority is kept for the caller's order. */
    public Future<Long> SubmitJob(final int position, int priority, final QCL_Job job) {
        mQueuedJobs.incrementAndGet();
        return mExecutor.submit(() -> {
            job.onThreadStart(Thread.currentThread().getId(), position, mQueuedJobs.decrementAndGet());
            return job.call();
        });
    }
}
