/*
 * Keeps one process-wide server controller in a static field: callers may install it, read it as
 * is (possibly null), or have it created on first request.
 */
package com.zendavel.qphoto.servermanager.common;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;

public class CommonServerResource {
	private static QBW_ServerController serverController = null;
	private static String serverID = "";
	public static void setServerController(QBW_ServerController controller){
		serverController = controller;
	}
	public static QBW_ServerController getServerController(){
		return serverController;
	}
	/**
	 * The controller is built from the application context, so the static field holds no reference
	 * to the caller's context.
	 */
	public static QBW_ServerController getServerController(Context context){
		if(serverController == null){
			serverController = new QBW_ServerController(context.getApplicationContext());
		}
		return serverController;
	}
}
