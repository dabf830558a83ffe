/*
 * Uploads one part of an instant-upload sequence to the server and records the outcome in the
 * transfer database. doPrepareTask checks the task, its group task, the file, the network policy
 * and the server, then gets a session and connects the shared websocket if it is not already
 * connected. It then gets auth and upload tokens, reusing the ones stored on the group while the
 * server still reports that group as "uploading", and otherwise starting a new group part.
 * Websocket replies arrive through onStatus, which fills fields and wakes waitWebSocketResponce
 * through webSocketResultLock. doExecuteTask posts the file as a multipart body using the session
 * and token that doPrepareTask set. doEndTask widens the group's part range, ends the upload on
 * the last part, deletes the local file and unregisters the listener.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.json.PSCameraVideoUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.websocket.PSWebSocket;
import com.zendavel.qphoto.service.websocket.PSWebSocketManager;
import com.zendavel.qphoto.service.websocket.json.WSInstantUpload;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Implements the instant-upload status listener so that the shared websocket manager can hand its
 * replies to this runnable while the task thread is blocked in waitWebSocketResponce.
 */
public class PhotoInstantUploadTaskRunnable extends TaskRunnable implements WSInstantUpload.StatusListener{
    /**
     * Set in doPrepareTask. For a dummy end-of-sequence task, its existence is never required.
     */
    File uploadFile = null;
    QCL_Server mServer = null;
    QCL_Session mSession = null;
    QBW_CommandResultController mCommandResultController = null;
    QtsHttpCancelController mCancelController = null;

    /**
     * Volatile because onStatus writes uploadToken from the websocket side while the task thread
     * reads it. Both tokens are also copied into mTask and the group's stored upload info.
     */
    private volatile String uploadToken, authToken;
    /**
     * Monitor for the handoff between onStatus and waitWebSocketResponce. Both
     * getWebSocketResponse and waitingStatusCode are reset under it.
     */
    Object webSocketResultLock = new Object();
    /**
     * Progress counters. They are reset in uploadFiletoServer and updated chunk by chunk in
     * UploadFileEntity.writeTo.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;

    private HttpClient mHttpClient = null;
    private HttpPost mHttpPost = null;
    private HttpParams mHttpParams;
    private HttpContext mHttpContext;
    private ThreadSafeClientConnManager mClientConnectionManager;
    InstantGroupTask mGroupTask = null;
    InstantUploadTask mTask = null;
    /**
     * True for an end-of-sequence task with no local path. That task skips the HTTP upload and the
     * file delete, but it can still end the server-side upload in doEndTask.
     */
    private Boolean isDummySuccessTask = false;
    private FileTransferDB mDb = null;
    /**
     * The websocket status code being awaited, or -1 for none. onStatus drops replies whose code
     * differs, except the error code 5 while any wait is pending.
     */
    private volatile int waitingStatusCode = -1;
    /**
     * Set to true by onStatus on a non-error reply. waitWebSocketResponce reads it and clears it.
     */
    private Boolean getWebSocketResponse = false;
    /**
     * Action filter passed to queryTask so that only group tasks are matched.
     */
    private final int[] actionGroupTask = {1025};
    /**
     * The status string taken from a status-6 reply. The code checks it against "uploading" and
     * "complete".
     */
    private String WSGroupUploadStatus = null;
    /**
     * The cast means any TransferTask that is not an InstantUploadTask fails here with
     * ClassCastException.
     */
    public PhotoInstantUploadTaskRunnable(Context context, TransferTask task){
        super(context, task);
        mTask = (InstantUploadTask) task;
    }

    /**
     * Prefixes the runnable's identity and task uid so that log lines from runnables working at
     * the same time can be told apart.
     */
    private void LogInfo(String message){
        Log.i("InstantPhotoRunnable", ((mTask != null)? this + " - TaskId :" +mTask.getUid()+ " - " :"")+ message);
    }
    /**
     * Each early return yields false, and most of them set errorCode first. Only the final path,
     * once both tokens are known, returns true.
     */
    @Override
    protected boolean doPrepareTask() {
        LogInfo("doPrepareTask");

        if (mContext == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Status 3 is written for the task before any check that may fail.
        mTask.status = 3;
        mDb = FileTransferDB.getInstance(mContext);
        mDb.updateStatus(mTask.getUid(), mTask.getStatus());

        // Looks up the group for this task's group id, filtered by the group action, with
        // InstantGroupTask.COMPLETE_STATUS, false and descending order. A null or non-group result
        // drops the task.
        TransferTask task = mDb.queryTask(actionGroupTask, InstantGroupTask.COMPLETE_STATUS, false, mTask.getGroupId(), InstantGroupTask.DESC_ORDER);
        if (task instanceof InstantGroupTask) {
            mGroupTask = (InstantGroupTask) task;
            LogInfo("Get GroupTask :" + mGroupTask.getGroupId() + " Status : " + task.getStatus());
        }else{
            LogInfo("Get GroupTask failed, task would be dropped!");
            errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
            return false;
        }
        // A group marked as deleted by error drops the task with the same error as a missing
        // group.
        if(mDb.instantUpload().isGroupDeletedByError(mGroupTask.getGroupId())){
            LogInfo("Group Task Mark deleted! this task would be dropped");
            errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
            return false;
        }else{
            LogInfo("Get GroupTask success continue process!");
        }
        // The group is given status 3 only after both group checks pass.
        mDb.updateStatus(mGroupTask.getUid(), 3);
        LogInfo("Check FilePath");
        // A missing local path is allowed only on the end-of-sequence task. That task then becomes
        // a dummy whose sole job is to close the sequence.
        if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
            if(!mTask.isEndOfSequence()){
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                return false;
            }
            isDummySuccessTask = true;
        }
        uploadFile = new File(isDummySuccessTask ? "" : mTask.getLocalFilePath());
        if (!uploadFile.exists()) {
            if(!isDummySuccessTask){
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                return false;
            }
        }
        LogInfo("Check remoteFilePath");
        if (mTask.remoteFilePath == null || mTask.remoteFilePath.isEmpty()) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        LogInfo("Check network");
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            errorCode = ErrorCode.FAILED_NO_NETWORK;
            return false;
        }

        LogInfo("wifi only");
        if (SystemConfig.isWiFiOnlyState(mContext,mTask.getNetworkPolicy()) ){
            errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
            return false;
        }

        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());

        if (mServer == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Either the task's force flag or the server's stored SSL login pass makes certificate
        // checks pass for this server.
        if (mTask.forcePassSslCertificate) {
            mServer.setSslCertificatePass(true);
        }
        if (mServer.isHasSSLLoginPass()) {
            mServer.setSslCertificatePass(true);
        }
        // When the password is not remembered (anything other than "1"), it is read from the local
        // settings database, which is closed right away.
        if (!(mServer.getDoRememberPassword().equals("1"))) {
            ServerLocalSettingDatabase db = new ServerLocalSettingDatabase(mContext);
            String tmp = db.getPassword(mServer.getUniqueID());
            db.close();
            mServer.setPassword(tmp);
        }

        LogInfo("before getSession");
        // use wrapper auth to get session again
        mCommandResultController = new QBW_CommandResultController();
        try {
            mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);
        }
        catch (Exception e) {
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            return false;
        }
        // A missing session, an empty sid, or a nonzero controller code counts as failure. Code 3
        // maps to an auth failure, 41 to an SSL certificate error, and any other code to a
        // connection error. When canceled, errorCode is left as it is.
        if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
            LogInfo("Get QCL_Session fail");
            if (!canceled) {
                if (mCommandResultController.getErrorCode() == 3) {
                    errorCode = ErrorCode.FAILED_SERVER_AUTHFAILED;
                }
                else if (mCommandResultController.getErrorCode() == 41) {
                    errorCode = ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR;
                }
                else {
                    errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
                }
            }
            return false;
        }else{
            LogInfo("Get QCL_Session end");
        }

        // Observers learn about the session before any websocket work starts, and the manager is
        // handed the new session.
        setChanged();
        notifyObservers(new TaskResult(ErrorCode.SESSION_ACQUIRE_SUCCESS, mTask));
        QPhotoManager.getInstance().notifyNewSession(mSession);
        PSWebSocketManager manager = PSWebSocketManager.getInstance(mContext);
        PSWebSocket socket = manager.getSocket(mServer.getUniqueID());
        // The listener is registered before any message is sent so that replies are not missed.
        // doEndTask removes it.
        manager.instantUpload().addStatusListener(this);
        // waitingStatusCode is set to 0 before connect so that a fast connect reply passes
        // onStatus's filter. The wait lasts up to 30 seconds.
        if(socket.isConnected() != true){
            String webSocketService = PSRequestConfig.formatWebSocketRequestStringFW5(mSession.getServerHost(), mSession.getSSL().equals("https://"), mSession.getPortInt());
            LogInfo("Websocket not connected yet, try connection :"+ webSocketService);
            waitingStatusCode = 0;
            socket.connect(webSocketService);
            if(waitWebSocketResponce(0)){
                return false;
            }
        }else{
            LogInfo("Websocket connected, try get cache auth token");
        }

        // Stored tokens are checked with a status-6 query. "uploading" keeps them. For a dummy
        // task, a non-uploading status is treated as already finished. Any other status starts a
        // new group part and clears both tokens so that fresh ones are fetched below.
        InstantGroupTask.UploadInfo info = mGroupTask.extractUploadInfo();
        if(info != null && info.hasWSInfo()){
            LogInfo("Retrieve auth and upload token from DB, start verify state, part:"+info.partIndex);
            authToken = info.authToken;
            uploadToken = info.uploadToken;
            mTask.authToken = info.authToken;
            mTask.uploadToken = info.uploadToken;

            WSGroupUploadStatus = null;
            waitingStatusCode = 6;
            socket.sendMessage(manager.instantUpload().getUploadStatus(authToken, uploadToken));
            // The wait's return value is not used. If no reply arrives, WSGroupUploadStatus stays
            // null and the next check fails.
            waitWebSocketResponce(6);
            if(WSGroupUploadStatus == null){
                LogInfo("Can't get group task upload status, Unknow error occur");
                return false;
            }if(WSGroupUploadStatus.equals("uploading")){
                LogInfo("Verify Success, continue instant upload using same auth & upload token");
            }else if (isDummySuccessTask){
                LogInfo("Dummy task get verified fail. Means the upload was success!, continue doing db update");
            }
            else{
                // Only "complete" marks the old group as status 1. Any other status just leaves it
                // while a new part is created.
                switch (WSGroupUploadStatus){
                    case "complete":
                        mDb.updateStatus(mGroupTask.getUid(), 1);
                        break;
                }
                LogInfo("Verify fail Upload is closed by server, acquire new auth and upload token.");
                LogInfo("Previous GroupTask is ended, create new GroupTask with partIndex :"  + (info.partIndex + 1));
                // For example, if stored part 2 is closed, a group with partIndex 3 is inserted.
                // It is then read back by its new row id so that mGroupTask holds the stored copy.
                InstantGroupTask tmpGroup = InstantGroupTask.createGroupTask(mTask, info.partIndex+1);
                long id = mDb.insert(tmpGroup);
                mGroupTask = (InstantGroupTask) mDb.queryTask(id);
                setChanged();
                // The REFRESH_LIST notification carries the group task found at the start of this
                // method, not the task being uploaded.
                notifyObservers(new TaskResult(ErrorCode.REFRESH_LIST, task));
                info = mGroupTask.extractUploadInfo();
                authToken = null;
                uploadToken = null;
            }
        }

        // With no usable auth token, one is fetched over HTTP through PhotoStationAPI. A null
        // reply fails with the generic FAILED code.
        if(authToken == null || authToken.isEmpty()){
            mCancelController = new QtsHttpCancelController();
            PhotoStationAPI api = new PhotoStationAPI(mContext, mServer);
            PSWebSocketToken WSToken = api.getWebSocketToken(mCancelController);
            if(WSToken == null) {
                LogInfo("Couldn't get Auth token from station!!");
                errorCode = ErrorCode.FAILED;
                return false;
            }else{
                authToken = WSToken.getToken();
                LogInfo("get new Auth token");
                mTask.authToken = authToken;
            }
        }

        // The burst-upload request sends the auth token, remote path, group name, album id and 10.
        // The status-2 reply's object becomes uploadToken in onStatus.
        if(uploadToken == null || uploadToken.isEmpty()){
            LogInfo("No upload Token start get new upload token");
            String fileName = mGroupTask.getName();
            LogInfo("fileName :"+ fileName);
            waitingStatusCode = 2;
            socket.sendMessage(manager.instantUpload().startBurstUpload(authToken, mTask.getRemoteFilePath(), fileName, mTask.getAlbumId(), 10));
            if(waitWebSocketResponce(2)){
                return false;
            }
        }
        LogInfo("Web socket get upload token");
        // This covers a status-2 reply whose token is null or empty.
        if(uploadToken == null || uploadToken.isEmpty()) {
            return false;
        }
        mTask.authToken = authToken;
        mTask.uploadToken = uploadToken;
        // Tokens are saved to the group only when it had none stored, for example for a freshly
        // created part. Later parts of the same group can then reuse them.
        if(info != null && info.hasWSInfo() == false){
            info.authToken = authToken;
            info.uploadToken = uploadToken;
            mDb.instantUpload().updateUploadInfo(info);
        }
        // UPDATE_DATABASE hands observers the task, which now carries both tokens.
        setChanged();
        notifyObservers(new TaskResult(ErrorCode.UPDATE_DATABASE, mTask));
        return true;
    }

    // waitingStatusCode is set before the message goes out, so a reply that comes first is kept
    private boolean waitWebSocketResponce(int waitingStatusCode){
        // Returns true on failure: a timeout, an interrupt, a wake-up from cancel, or an error
        // reply. In those cases it sets the websocket error code, and callers return false when it
        // returns true.
        boolean responded;
        synchronized (webSocketResultLock){
            try {
                LogInfo("waitWebSocketResponce --- Waiting :"+ waitingStatusCode);
                // The wait is skipped when the reply is already in, or when onStatus has already
                // reset waitingStatusCode. For an error reply that leaves responded false, so the
                // call fails without waiting.
                if(!getWebSocketResponse && this.waitingStatusCode == waitingStatusCode){
                    webSocketResultLock.wait(30 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag and the awaited code are read and reset under the lock, so the next wait
            // starts clean.
            responded = getWebSocketResponse;
            getWebSocketResponse = false;
            this.waitingStatusCode = -1;
        }
        if(responded){
            return false;
        }
        errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
        return true;
    }
    /**
     * Runs on the websocket side. It ignores everything until doPrepareTask has a server.
     */
    @Override
    public void onStatus(String name, int statusCode, WSInstantUpload.Response response, Object object){
        if(mServer == null){
            return;
        }
        LogInfo("onStatus --- statusCode:"+statusCode);
        // When both the reply and this runnable have an upload token and they differ, the reply
        // belongs to another upload on the shared socket and is dropped.
        if(response != null){
            if(response.uploadToken != null && !response.uploadToken.isEmpty() && uploadToken != null && !uploadToken.isEmpty()){
                if(!response.uploadToken.equals(uploadToken)){
                    return;
                }
            }
        }

        // Only the awaited code passes, plus code 5 while any wait is pending. For example, while
        // waiting for 2, a 6 is dropped, but a 5 wakes the waiter with a failure.
        if(waitingStatusCode != statusCode && (statusCode != 5 || waitingStatusCode == -1)){
            return;
        }


        switch (statusCode){
            case 0:
                LogInfo("CONNECT_SUCCESS");
                break;
            case 3:
                LogInfo("END_UPLOAD_TOKEN");
                break;
            case 2:
                uploadToken = (String) object;
                LogInfo("ACQUIRE_NEW_UPLOAD_TOKEN");
                break;
            case 5:
                LogInfo("ERROR_OCCURED");
                errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
                break;
            case 6:
                WSGroupUploadStatus = (String) object;
                LogInfo("UPLOAD_STATUS "+ WSGroupUploadStatus);
                break;
            default:
                LogInfo("UNCAUGHT !");
        }
        // An error reply leaves getWebSocketResponse false. Clearing waitingStatusCode makes later
        // duplicates of the same code get dropped.
        synchronized (webSocketResultLock){
            getWebSocketResponse = statusCode != 5;
            waitingStatusCode = -1;
            webSocketResultLock.notifyAll();
        }
    }
    /**
     * A dummy task succeeds without any network call. The finally block always shuts down the
     * connection manager, even after an exception.
     */
    @Override
    protected boolean doExecuteTask() {

        LogInfo("doExecuteTask");
        if(isDummySuccessTask){
            errorCode = ErrorCode.SUCCESS;
            return true;
        }

        try{
            initHttpClient();
            if(!uploadFiletoServer()){
                return false;
            }
            errorCode = ErrorCode.SUCCESS;
        }catch (Exception e){
            e.printStackTrace();
            errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
            return false;
        }finally {
            deinitHttpClient();
            setChanged();
            DebugLog.log("--------");
        }
        return true;
    }
    /**
     * Both schemes use the session's port. The library's default plain and SSL ports are used only
     * when there is no session.
     */
    private void initHttpClient() {
        SchemeRegistry sRegistry = new SchemeRegistry();
        String serverID = "";
        if (mServer != null) {
            serverID = mServer.getUniqueID();
        }
        if (mSession == null) {
            sRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
            sRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
        }else{
            sRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            sRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), mSession.getPortInt()));
        }

        //set http connection params and pool
        mHttpParams = new BasicHttpParams();
        // The pool allows 10 connections in total and 3 per route. Expect-continue is off, so the
        // body is sent without waiting for a 100 response.
        mHttpParams.setParameter("http.conn-manager.max-total", 10);
        mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
        mHttpParams.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30 * 1000);// timeout is 30 second
        if(mSession.getSSL().equals("http://")){
            if(mSession.getServerHost().equals("127.0.0.1")){
                HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);// timeout is 120 second
            }else {
                HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 1000);// timeout is 60 second
            }
        }else {
            HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);// timeout is 120 second
        }
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, sRegistry);
        mHttpContext = new BasicHttpContext();
        // Create an HttpClient with params
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * Shutdown closes pooled connections. Nulling the field makes a second call a no-op.
     */
    private void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    /**
     * Returns true only for an HTTP 200 whose first file status is not one of the mapped negative
     * codes. A non-200 response returns false and leaves errorCode unchanged.
     */
    private boolean uploadFiletoServer() {
        try {
            if (uploadFile.exists()) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;

                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

                String ssl = "http";
                if (mSession.getSSL().equals("https://")) {
                    ssl = "https";
                }
                // The query string starts with "&", giving
                // host:port/photo/api/stream.php?&sid=…&token=…. The debug log cuts the URL at "?"
                // so the sid and token stay out of it.
                String url = String.format("&sid=%s&token=%s",mSession.getSid(), uploadToken);
                url = String.format("%s://%s:%s/photo/api/%s?", ssl, mSession.getServerHost(), mSession.getPortInt(), "stream.php") + url;
                DebugLog.log("destUrl =" + url.substring(0, url.indexOf('?') + 1));
                // mtime is added only when the firmware passes the "4.2.0" check. It is whole
                // seconds prefixed with "@" and URL-encoded, so a lastModified of 5000 ms becomes
                // "%405".
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0",mSession.getFirmwareVersion())) {
                    long lastModifyTime = uploadFile.lastModified();
                    String encodedtTime = URLEncoder.encode("@" +Long.toString(uploadFile.lastModified() / 1000),"utf-8");
                    url += "&mtime=" + encodedtTime;
                }
                mHttpPost = new HttpPost(url);
                // isImage is false, so the part's Content-Type is video/<extension>. The "*****"
                // boundary here must match the one the entity writes. The body is not chunked, so
                // getContentLength supplies the Content-Length header.
                UploadFileEntity entity = new UploadFileEntity(uploadFile,"multipart/form-data" + ";boundary=" + "*****",false);
                entity.setChunked(false);
                entity.setContentEncoding("UTF-8");
                DebugLog.log("contentLength: " + entity.getContentLength());
                mHttpPost.setEntity(entity);
                HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();

                    InputStream is = httpEntity.getContent();
                    int ch;
                    StringBuffer b = new StringBuffer();
                    int n = 1;
                    // The response is read one char at a time, and reading stops early once
                    // canceled.
                    while (!canceled && (ch = is.read()) != -1) {
                        n++;
                        if (n % 100 == 0) {
                            System.gc();
                        }
                        b.append((char) ch);
                    }
                    String r = b.toString();
                    r = r.trim();
                    LogInfo("response:" + r);
                    // an unparsable response is still treated as success
                    boolean uploadSuccess = true;
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        PSCameraVideoUploadResponse jr = mapper.readValue(r, PSCameraVideoUploadResponse.class);
                        // Only the first file entry is checked. -1 to -4 and -6 map to a parameter
                        // error, -5 to a closed merge job, -7 to insufficient space and -8 to an
                        // exceeded quota. Any other status keeps success.
                        if (jr.getFiles().size() > 0) {
                            PSCameraVideoUploadResponse.uploadResult result = jr.getFiles().get(0);
                            LogInfo(String.format("uploadResult, response: %d, file:%s", result.getStatus(), uploadFile.getName()));
                            switch (result.getStatus()) {
                                case -1:
                                case -2:
                                case -3:
                                case -4:
                                case -6:
                                    uploadSuccess = false;
                                    errorCode = ErrorCode.FAILED_UPLOAD_PARA_ERROR;
                                    break;
                                case -5:
                                    uploadSuccess = false;
                                    errorCode = ErrorCode.FAILED_UPLOAD_MERGE_JOB_CLOSED;
                                    break;
                                case -7:
                                    uploadSuccess = false;
                                    errorCode = ErrorCode.FAILED_INSUFFICIENT_SPACE;
                                    break;
                                case -8:
                                    uploadSuccess = false;
                                    errorCode = ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED;
                                    break;

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return uploadSuccess;
                }else {
                    DebugLog.log("statusLine.getStatusCode(): " + status.getStatusCode());
                }
            } else {
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
            }
        } catch (Exception e) {
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Multipart body with one "files[]" part: a header, the raw file bytes, then the closing
     * boundary. It is repeatable because writeTo reopens the file each time.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public UploadFileEntity(File file, String contentType, boolean isImage) {
            mFile = file;
            setContentType(contentType);

            String fileName = mFile.getName();
            String shortType = "";
            int dot = fileName.lastIndexOf('.');
            // An extension is taken only when the dot is neither the first nor the last character.
            // "clip.MP4" gives "mp4", while ".hidden" and "clip." give "".
            if (0 < dot && dot < fileName.length() - 1) {
                int left = dot + 1;
                shortType = fileName.substring(left).toLowerCase();
            }

            StringBuilder builder = new StringBuilder();
            builder.append("--");
            builder.append("*****");
            builder.append("\r\n");
            builder.append("Content-Disposition: form-data;");
            builder.append("name=\"files[]\";");
            builder.append("filename=\"" + fileName + "\"");
            builder.append("\r\n");
            if(!isImage) {
                builder.append("Content-Type: video/");
            }
            else {
                builder.append("Content-Type: image/");
            }
            builder.append(shortType);
            builder.append("\r\n");
            builder.append("\r\n");
            mRequestHeader = builder.toString();

            builder.setLength(0);
            builder.append("\r\n");
            builder.append("--");
            builder.append("*****");
            builder.append("--");
            builder.append("\r\n");
            mRequestTailer = builder.toString();

        }

        @Override
        public long getContentLength() {
            try {
                // Length is header bytes plus file length plus tail. The tail "\r\n--*****--\r\n"
                // is 13 characters, so a 120-byte header with a 1000-byte file gives 1133.
                int headerLen = mRequestHeader.getBytes("UTF-8").length;
                int tailLen = mRequestTailer.length();
                long fileLen = mFile.length();
                return headerLen + fileLen + tailLen;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return -1;
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        /**
         * Returns only the raw file, without the multipart framing. Only writeTo sends the
         * framing.
         */
        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return new FileInputStream(mFile);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void writeTo(final OutputStream out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream in = new FileInputStream(mFile);
            try {
                long startTime = SystemClock.uptimeMillis();
                mTransferedFileLengthInBytes = 0;
                byte[] tmp = new byte[4096];
                int l;

                out.write(mRequestHeader.getBytes("UTF-8"));
                int n = 1;
                while (!canceled && (l = in.read(tmp)) != -1) {
                    // Checked before each write. Once the counted bytes reach the length recorded
                    // at upload start, the loop stops without writing the chunk just read.
                    if (mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
                        break;
                    }
                    n++;
                    if (n % 100 == 0) {
                        System.gc();
                    }

                    out.write(tmp, 0, l);
                    // update counter & speed
                    mTransferedFileLengthInBytes += l;
                    long now = SystemClock.uptimeMillis();
                    // Elapsed time is floored at one second. So 2,000,000 bytes after 0.4 s gives
                    // 2,000,000 B/s, and after 4 s gives 500,000 B/s.
                    float diffTime = (now - startTime) / 1000f;
                    if (diffTime < 1f) {
                        diffTime = 1f;
                    }
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / diffTime;
                }
                out.write(mRequestTailer.getBytes());
                out.flush();
            } finally {
                out.close();
                in.close();
            }
        }
    }

    /**
     * The socket is looked up only when doPrepareTask got as far as resolving a server.
     */
    @Override
    protected void doEndTask() {

        PSWebSocketManager manager = PSWebSocketManager.getInstance(mContext);
        PSWebSocket socket = null;
        if(mServer != null) {
            socket = manager.getSocket(mServer.getUniqueID());
        }
        if(errorCode == ErrorCode.SUCCESS){
            // On success, the group's min and max child part indexes widen to include this part.
            // For example, min 2 and max 5 become max 7 for part 7.
            if(mGroupTask.getChildPartMin() > mTask.partitionIndex){
                mDb.instantUpload().updateMinChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }

            if(mGroupTask.getChildPartMax() < mTask.partitionIndex){
                mDb.instantUpload().updateMaxChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }

            // The last part marks the group as status 1 and, if the socket is connected, sends the
            // end-upload request and waits for status 3. A failed wait returns before the local
            // file is deleted.
            if(mTask.isEndOfSequence()){
                mGroupTask.setStatus(1);
                mDb.updateStatus(mGroupTask.getUid(), mGroupTask.getStatus());
                if(socket != null && socket.isConnected()) {
                    waitingStatusCode = 3;
                    socket.sendMessage(manager.instantUpload().endUpload(authToken, uploadToken));
                    if (waitWebSocketResponce(3)) {
                        manager.instantUpload().removeStatusListener(this);
                        return;
                    }
                }
            }
            // A dummy task has no local file, so it returns before the delete.
            if(isDummySuccessTask){
                manager.instantUpload().removeStatusListener(this);
                return;
            }
            // A delete failure is only logged and does not change the task's result.
            try {
                FileUtils.forceDelete(new File(mTask.getLocalFilePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path that did not already unregister, so the listener never outlives
        // the task.
        manager.instantUpload().removeStatusListener(this);
    }

    /**
     * notifyAll wakes any pending waitWebSocketResponce. Because no response flag was set, that
     * wait returns as a failure.
     */
    @Override
    public void cancel(int cancelReason) {
        super.cancel(cancelReason);
        synchronized (webSocketResultLock){
            webSocketResultLock.notifyAll();
        }
        Runnable abortTask = new Runnable() {
            @Override
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        };
        // On the main looper, the abort runs on a new thread so the network teardown stays off the
        // UI thread. Elsewhere it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread t = new Thread(abortTask);
            t.start();
        }else{
            abortTask.run();
        }
        // Also stops any session request still in progress in doPrepareTask.
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }
}
