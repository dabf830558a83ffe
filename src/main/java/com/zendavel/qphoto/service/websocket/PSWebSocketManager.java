/*
 * Keeps one process-wide manager that hands out one PSWebSocket per server uid, creating each on
 * its first request. Every socket it creates reports to the same WSInstantUpload, so listeners
 * registered through instantUpload() hear from all servers and tell them apart by the serverUid
 * argument.
 */
package com.zendavel.qphoto.service.websocket;

import android.content.Context;

import com.zendavel.qphoto.service.websocket.json.WSInstantUpload;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class PSWebSocketManager {
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCode {
        int CONNECT_SUCCESS = 0;
        int DISCONNECT = 1;
        int ACQUIRE_NEW_UPLOAD_TOKEN = 2;
        int END_UPLOAD_TOKEN = 3;
        int CONNECTION_ERROR = 4;
        int ERROR_OCCURED = 5;
        int CHECK_UPLOAD_STATUS = 6;
        int PAUSE_NOTIFY = 7;
    }

    private static PSWebSocketManager mInstance;
    private HashMap<String, PSWebSocket> mWebSocketList = new HashMap<>();
    private WSInstantUpload mInstantUploadHelper = new WSInstantUpload();
    private Context mContext = null;

    /**
     * Lazy and unsynchronized; the context from the first call is kept, and contexts passed later
     * are ignored.
     */
    public static PSWebSocketManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PSWebSocketManager(context);
        }

        return mInstance;
    }

    private PSWebSocketManager(Context context) {
        mContext = context;
    }

    public PSWebSocket getSocket(String serverUid) {
        // Locking the map means two threads asking for the same uid get one shared socket instead
        // of two.
        synchronized (mWebSocketList) {
            PSWebSocket socket = mWebSocketList.get(serverUid);

            if (socket == null) {
                socket = new PSWebSocket(mContext, serverUid, mInstantUploadHelper);
                mWebSocketList.put(serverUid, socket);
            }

            return socket;
        }
    }

    public WSInstantUpload instantUpload() {
        return mInstantUploadHelper;
    }
}
