/*
 * Lazily creates one QBW_QidController in a static field and returns it on every later call;
 * synchronization keeps racing first calls from building two, and only the first call's context is
 * used.
 */
package com.zendavel.qphoto.servermanager;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;

public class QidControllerManager {
    private static QBW_QidController sQidController;

    public static synchronized QBW_QidController getInstance(Context context) {
        if (sQidController == null)
            sQidController = new QBW_QidController(context);
        return sQidController;
    }
}
