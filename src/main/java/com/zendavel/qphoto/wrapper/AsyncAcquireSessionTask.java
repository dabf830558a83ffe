/*
 * Acquires a session for a server on a background thread through the session manager singleton. It
 * keeps the result controller passed to that call so that cancelTask can stop the in-flight
 * acquisition as well as the AsyncTask itself.
 */
package com.zendavel.qphoto.wrapper;

import android.os.AsyncTask;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class AsyncAcquireSessionTask extends AsyncTask<QCL_Server, Void, QCL_Session> {
    private QBW_CommandResultController mCmdResult;

    /**
     * Factory hook: subclasses can supply a different controller, and each doInBackground run
     * creates a fresh one.
     */
    protected QBW_CommandResultController getResultController() {
        return new QBW_CommandResultController();
    }

    @Override
    protected QCL_Session doInBackground(QCL_Server... server) {
        mCmdResult = getResultController();
        QCL_Server servertmp = null;
        // Only the first server is used; an empty array or a null first element yields a null
        // session without calling the manager.
        if (server.length > 0) {
            servertmp = server[0];
        }

        if (servertmp == null) {
            return null;
        }
        return QBW_SessionManager.getSingletonObject().acquireSession(servertmp, mCmdResult);
    }
    /**
     * Cancels the controller first so a running acquisition can stop. Before doInBackground has
     * run, mCmdResult is still null and only the AsyncTask is cancelled.
     */
    public void cancelTask(boolean mayInterruptIfRunning){
        if(mCmdResult != null){
            mCmdResult.cancel();
        }
        cancel(mayInterruptIfRunning);
    }
}
