/*
 * Lazily creates one QBW_ServerController in a static field and returns it on every later call;
 * synchronization keeps racing first calls from building two, and only the first call's context is
 * used.
 */
package com.zendavel.qphoto.servermanager;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;

public class ServerControlManager {

    private static QBW_ServerController sServerController;

    public static synchronized QBW_ServerController getInstance(Context context) {
        if (sServerController == null)
            sServerController = new QBW_ServerController(context);
        return sServerController;
    }

}
