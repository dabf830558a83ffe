package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

/**
 * Cancel flag handed to every NAS request. It carries a QBW_CommandResultController, its own
 * until the caller gives one with setObject; a cancel of that controller counts as a cancel here
 * too.
 */
public class QtsHttpCancelController {
    private boolean mCancelled = false;
    private Object mObject = new QBW_CommandResultController();

    public synchronized void setObject(Object object) {
        mObject = object;
    }

    /**
     * The controller given to setObject (or the own one), null when another object was given.
     */
    public synchronized QBW_CommandResultController getCommandResultController() {
        if (mObject instanceof QBW_CommandResultController) {
            return (QBW_CommandResultController) mObject;
        }
        return null;
    }

    public synchronized boolean isCancelled() {
        QBW_CommandResultController resultController = getCommandResultController();
        return mCancelled || (resultController != null && resultController.isCancelled());
    }

    public synchronized void setCancel() {
        mCancelled = true;
    }

    public synchronized void reset() {
        mCancelled = false;
    }
}
