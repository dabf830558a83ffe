/*
 * Static helper that talks to a NAS server's app-center API through one shared
 * CommunicationManager. initHelper has to run first: it turns the server record into a
 * RequestConfig, builds the manager and applies the session id, and until then the static methods
 * skip all requests and return false. checkQPKGInstallStatus and installQPKG each get an
 * app-center manager from the shared one, turn off HTTP keep-alive for the whole process and block
 * on the Future returned by the request. All of this state is static, so every caller shares the
 * same server and session.
 */
package com.zendavel.qphoto.appcenter;

import android.content.Context;
import android.util.Log;

import com.zendavel.nasapi.api.AppCenterApiManager;
import com.zendavel.nasapi.api.CommunicationManager;
import com.zendavel.nasapi.cgiwrapper.RequestConfig;
import com.zendavel.nasapi.response.appcenter.QpkgListResponse;
import com.zendavel.nasapi.response.appcenter.QpkgResultResponse;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class QnapAppCenterHelper {
    final static String TAG = "QnapAppCenterHelper";
    /**
     * Static, so the helper serves a single server at a time for the whole process.
     */
    static Context mContext = null;
    static QCL_Server mServer = null;
    static String mSid = "";
    static CommunicationManager mNasSdkCommunicationManager = null;
    boolean isInit = false;

    private static RequestConfig ServerToRequestConfig(QCL_Server qcl_Server) {
        // Integer.parseInt throws NumberFormatException when the web SSL port string is null or
        // not numeric, so initHelper fails for such a server.
        RequestConfig reqCfg = new RequestConfig(qcl_Server.getHost(), qcl_Server.getPortInt(), "", "", qcl_Server.getUsername(),
                qcl_Server.getPassword(), "", "",
                qcl_Server.isSSL(), Integer.parseInt(qcl_Server.getWebSSLPort()), 30000, "", qcl_Server.getUniqueID(), true);
        return reqCfg;
    }

    public static void initHelper(Context context, QCL_Server server, String sid) {
        // Compares by reference. A new manager is built only for a different Context or server
        // object. Calling again with the same pair keeps the old manager but applies the new sid.
        if(mContext != context || mServer != server)
        {
            mContext = context;
            mServer = server;
            mNasSdkCommunicationManager    = new CommunicationManager(mContext, ServerToRequestConfig(mServer));
        }
        if(mNasSdkCommunicationManager != null) {
            mNasSdkCommunicationManager.setSid(sid);
        }
    }

    // Only logs the installed packages; always returns false
    public static boolean checkQPKGInstallStatus(String QPKGName){
        Log.i(TAG,"QcheckQPKGInstallStatus");
        if(mNasSdkCommunicationManager != null) {
            AppCenterApiManager manager = mNasSdkCommunicationManager.getAppCenterApiManager(TAG);
            // Sets a JVM-wide property, so it applies to every later HttpURLConnection in the
            // process, not only to this request.
            System.setProperty("http.keepAlive", "false");
            QpkgListResponse mResponse = null;
            Log.i(TAG,"manager.getQpkgInstalledList");
            Future<QpkgListResponse> future = manager.getQpkgInstalledList("eng", null);
            try {
                // Blocks the calling thread until the request finishes.
                mResponse = future.get();
                Log.i(TAG,"mResponse = future.get();");
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the exception so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            if (mResponse != null) {
                Log.i(TAG,"QPKG authPassed:"+mResponse.authPassed);
                Log.i(TAG,"mResponse listSize:"+mResponse.getItemCount());

                // Each installed package is logged with its name, plus its attributes when they
                // are present.
                for(int x = 0;x<mResponse.getItemCount(); x++) {
                    QpkgListResponse.Func.OwnContent.QItem qItem = null;
                    qItem = mResponse.getItem(x,qItem);
                    Log.i(TAG,"QPKG name:"+qItem.name);
                    // When an item has no attributes, only its name and the separator are logged.
                    if(qItem.attr != null)
                    {
                        Log.i(TAG,"QPKG displayName:"+qItem.attr.displayName);
                        Log.i(TAG,"QPKG installed:"+qItem.attr.installed);
                        Log.i(TAG,"QPKG servPort:"+qItem.attr.servPort);
                        Log.i(TAG,"QPKG version:"+qItem.attr.version);
                        Log.i(TAG,"QPKG enable:"+qItem.attr.enable);
                        Log.i(TAG,"QPKG status:"+qItem.attr.status);
                    }
                    Log.i(TAG,"----------------------------------");
                }
            }
        }

        return false;
    }

    public static boolean installQPKG(String QPKGName){
        Log.i(TAG,"installQPKG");
        if(mNasSdkCommunicationManager != null) {
            AppCenterApiManager manager = mNasSdkCommunicationManager.getAppCenterApiManager(TAG);
            System.setProperty("http.keepAlive", "false");
            QpkgResultResponse mResponse = null;
            // Blocks until the install request returns. Errors are only printed, not rethrown; the
            // result is false when no response came back.
            Future<QpkgResultResponse> future = manager.installQpkg(QPKGName,"",null);
            try {
                mResponse = future.get();
                Log.i(TAG,"mResponse = future.get();");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // True whenever any response object came back; its contents are not examined, so this
            // does not show that the install itself succeeded.
            return mResponse != null;
        }
        return false;
    }
    
    public void removeQPKG(String QPKGName){

    }

    public void enableQPKG(String QPKGName){

    }

    public void disableQPKG(String QPKGName){

    }
}
