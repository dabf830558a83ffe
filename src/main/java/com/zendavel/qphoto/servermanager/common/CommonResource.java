/*
 * Keeps one process-wide ServerController in a static field: the setter replaces it, the plain
 * getter may return null, and the Context getter creates one on first call and reuses it
 * afterwards.
 */
package com.zendavel.qphoto.servermanager.common;

import android.content.Context;

import com.zendavel.common.qtshttpapi.loginmanager.ServerController;

public class CommonResource{

    private static ServerController			serverController 	= null;
    private static String 					serverID 			= "";
    
    public static void setServerController(ServerController serverController) {
		CommonResource.serverController = serverController;
	}
	public static ServerController getServerController() {
		return serverController;
	}
	
	/**
	 * Creates the controller only when none is stored yet, so later calls return that same
	 * instance and ignore their Context.
	 */
	public static ServerController getServerController(Context context) {
		if(serverController==null){
			serverController = new ServerController(context);
		}
		return serverController;
	}
}
