package com.lanmetro.common.library.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread with a message handler that starts on first use: useHandler() starts the
 * thread when it is not running (again after quit()) and gives its handler, whose messages go to
 * the callback given. The alive time callers pass is how long they expect the thread to idle;
 * the thread runs until quit().
 */
public class QCL_EasyHandlerThread {
    private final String mName;
    private final int mPriority;
    private final Handler.Callback mCallback;
    private HandlerThread mThread = null;
    private Handler mHandler = null;

    public QCL_EasyHandlerThread() {
        this("QCL_EasyHandlerThread", Thread.NORM_PRIORITY, 0, null);
    }

    public QCL_EasyHandlerThread(Handler.Callback callback) {
        this("QCL_EasyHandlerThread", Thread.NORM_PRIORITY, 0, callback);
    }

    public QCL_EasyHandlerThread(String name, int priority, int aliveTimeMs) {
        this(name, priority, aliveTimeMs, null);
    }

    public QCL_EasyHandlerThread(String name, int priority, int aliveTimeMs, Handler.Callback callback) {
        mName = name;
        mPriority = priority;
        mCallback = callback;
    }

    public synchronized Handler useHandler() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(mName);
            mThread.setPriority(mPriority);
            mThread.start();
            mHandler = new Handler(mThread.getLooper(), mCallback);
        }
        return mHandler;
    }

    /** Stops the thread after the messages that are due; later ones are dropped. */
    public synchronized void quit() {
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
    }
}
