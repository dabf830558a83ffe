/*
 * Counts from a start time to an end time in fixed steps on a background handler thread and
 * reports each step to the main thread through the abstract callbacks. start queues onStart and an
 * initial onTick on the UI handler, then schedules the first tick on the worker. Each worker tick
 * adds one period, clamps at the end time and posts onTick to the UI. It then either reschedules
 * itself or posts a delayed onFinish(false). cancel clears pending UI messages, posts
 * onFinish(true) and calls quit on the worker thread.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;

/*
* 1. ui thread to sync update
* 2. count timer to use async thread update
* */

public abstract class PeriodAsyncCountTimer {

    /**
     * Both the amount added per worker tick and the delay between ticks, in milliseconds.
     */
    long periodMs=1000;

    long startTimeMs =0;
    long endTimeMs=0;

    /**
     * Current count, written by start on the caller's thread and by ticks on the worker thread.
     */
    long countTimeMs =0;

    private Handler uiHandler=null;
    private QCL_EasyHandlerThread mAsyncThread=null;

    private static final int MSG_TICK=1;

    private static final int MSG_UI_START=1024;
    private static final int MSG_UI_UPDATE_TICK=1025;
    private static final int MSG_UI_FINISH=1026;

    private static final int FINISHED_NORMAL=0;
    private static final int FINISHED_CANCEL=-1;

    private static final int FINISHED_DELAY_MS =100;


    private Handler.Callback mAsyncMessageCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what==MSG_TICK)
            {
                // Example: start 0, end 2500, period 1000 gives ticks of 1000, 2000, then 3000
                // clamped to 2500, so the last step can be shorter than a period.
                countTimeMs +=periodMs;

               if(countTimeMs >=endTimeMs)
                   countTimeMs =endTimeMs;

                uiHandler.obtainMessage(MSG_UI_UPDATE_TICK, countTimeMs).sendToTarget();

                // On reaching the end, the counter resets to 0 and no further tick is scheduled,
                // which ends the chain.
                if(countTimeMs ==endTimeMs)
                {
                    sendFinishedMessage(false);
                    countTimeMs =0;
                }
                else
                    mAsyncThread.useHandler().sendEmptyMessageDelayed(MSG_TICK,periodMs);
            }

            return true;
        }
    };

    private Handler.Callback mUIMessageCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what)
            {
                case MSG_UI_START:
                    onStart();
                    break;

                case MSG_UI_UPDATE_TICK:
                    // msg.obj is the boxed count posted by start or by a worker tick; endTimeMs is
                    // read when the message is handled, not when it was posted.
                    onTick((Long) msg.obj, endTimeMs);
                    break;

                case MSG_UI_FINISH:

                    // arg1 holds FINISHED_CANCEL or FINISHED_NORMAL, so isCanceled is true only on
                    // the cancel path.
                    boolean result=(msg.arg1==FINISHED_CANCEL);
                    onFinish((result));
                    break;

            }
            return true;
        }
    };

    /**
     * @param startTimeMs - count start timing
     * @param endTimeMs - count end timing
     * @param periodMs - count period MSec time
     * */
    public PeriodAsyncCountTimer(long startTimeMs,long endTimeMs,long periodMs)
    {
        this.startTimeMs=startTimeMs;
        this.endTimeMs=endTimeMs;
        this.periodMs=periodMs;

        // UI callbacks run on the main looper whatever thread builds the timer.
        uiHandler=new Handler(Looper.getMainLooper(),mUIMessageCallback);
        mAsyncThread=new QCL_EasyHandlerThread(mAsyncMessageCallback);
    }

    public void updateTimePeriod(long startTimeMs,long endTimeMs,long periodMs)
    {
        // cancel runs before the new values are stored, so an update fires onFinish(true) even
        // when the timer was idle; start must be called again to count with the new values.
        cancel();
        this.startTimeMs=startTimeMs;
        this.endTimeMs=endTimeMs;
        this.periodMs=periodMs;
    }

    public abstract void onStart();
    public abstract void onTick(long currMs,long totalMs);
    public abstract void onFinish(boolean isCanceled);

    public void start()
    {
        // Removing a pending tick first keeps a restart from running two tick chains at once.
        mAsyncThread.useHandler().removeMessages(MSG_TICK);
        countTimeMs=startTimeMs;
        uiHandler.sendEmptyMessage(MSG_UI_START);
        // The first onTick reports the start value at once, before any period has elapsed.
        uiHandler.obtainMessage(MSG_UI_UPDATE_TICK, countTimeMs).sendToTarget();
        mAsyncThread.useHandler().sendEmptyMessageDelayed(MSG_TICK,periodMs);
    }


    public void cancel()
    {
        // Clearing the UI queue first discards ticks and any delayed normal finish already queued,
        // ahead of posting the cancel finish.
        uiHandler.removeCallbacksAndMessages(null);
        sendFinishedMessage(true);
        mAsyncThread.quit();
    }

    private void sendFinishedMessage(boolean isCancel){
        android.os.Message message=android.os.Message.obtain();
        message.what=MSG_UI_FINISH;
        message.arg1=(isCancel?FINISHED_CANCEL:FINISHED_NORMAL);

        // A cancel finish is posted immediately, while a normal finish is posted FINISHED_DELAY_MS
        // (100 ms) after the last tick message.
        if(isCancel)
        {
            uiHandler.sendMessage(message);
        }
        else {
            uiHandler.sendMessageDelayed(message, FINISHED_DELAY_MS);
        }
    }

}
