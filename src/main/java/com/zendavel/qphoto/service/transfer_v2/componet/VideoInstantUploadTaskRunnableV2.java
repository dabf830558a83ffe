/*
 * Uploads one recorded video segment of an instant-upload group to the server, as the prepare,
 * execute and end steps that TaskRunnable drives. doPrepareTask checks the task, finds the open
 * group task in FileTransferDB, logs in, connects the websocket and reuses or obtains auth and
 * upload tokens, blocking in waitWebSocketResponce until onStatus, the websocket callback, stores
 * a reply and wakes it through webSocketResultLock. doExecuteTask posts the file as one multipart
 * body to stream.php through a short-lived Apache HttpClient. doEndTask records part indexes,
 * closes the upload on the end-of-sequence task, deletes the local file and unregisters the
 * listener on each of its exits. cancel can arrive from another thread and wakes any websocket
 * wait and aborts the POST.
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
import java.net.ConnectException;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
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
 * Registered as a WSInstantUpload status listener during prepare, so it receives replies for every
 * instant upload on the socket and filters them in onStatus.
 */
public class VideoInstantUploadTaskRunnableV2 extends TaskRunnable implements WSInstantUpload.StatusListener {

    /**
     * File to send; for a dummy end-of-sequence task it is new File(""), which does not exist.
     */
    File uploadFile;
    QCL_Server mServer;
    QCL_Session mSession;
    QBW_CommandResultController mCommandResultController;

    /**
     * Created only when a fresh auth token has to be fetched over HTTP.
     */
    QtsHttpCancelController mCancelController;

    /**
     * Monitor for the handoff between onStatus, which runs on the websocket side, and the task
     * thread waiting for a reply; getWebSocketResponse and waitingStatusCode are changed under it.
     */
    Object webSocketResultLock = new Object();

    /**
     * Progress counters written by UploadFileEntity.writeTo while the body streams; the total is
     * captured in uploadFiletoServer before the POST.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;

    // Http client
    private HttpClient mHttpClient;
    private HttpParams mHttpParams;
    private HttpContext mHttpContext;
    private ThreadSafeClientConnManager mClientConnectionManager;    // 連線管理
    /**
     * Kept in a field so cancel can abort the request in progress from another thread.
     */
    private HttpPost mHttpPost;

    InstantGroupTask mGroupTask;
    InstantUploadTask mTask;

    /**
     * Volatile because onStatus writes uploadToken from the callback thread while prepare reads
     * it.
     */
    private volatile String authToken;
    private volatile String uploadToken;
    /**
     * Filled by onStatus for websocket ID 6; prepare clears it first so that null afterwards means
     * no status arrived.
     */
    private String WSGroupUploadStatus;

    /**
     * True only for an end-of-sequence task that has no local file; execute then skips the upload
     * and end skips file deletion.
     */
    private Boolean isDummySuccessTask;
    private FileTransferDB mDb;
    /**
     * Websocket ID the task thread is waiting for, or -1 when nothing is awaited; onStatus drops
     * replies that do not match it.
     */
    private volatile int waitingStatusCode;

    /**
     * Set by onStatus on a non-error reply, then read and reset to false by waitWebSocketResponce.
     */
    private Boolean getWebSocketResponse;

    /**
     * Action filter passed to queryTask when the parent group task is looked up.
     */
    private final int[] actionGroupTask;
    private final int[] groupStatus;

    /**
     * The cast throws ClassCastException if the task is not an InstantUploadTask.
     */
    public VideoInstantUploadTaskRunnableV2(Context context, TransferTask task) {
        super(context, task);
        uploadFile = null;
        actionGroupTask = new int[]{1024};
        groupStatus = new int[]{1, 26, 22};
        mServer = null;
        mSession = null;
        mCommandResultController = null;
        mCancelController = null;
        mTask = (InstantUploadTask) task;
        mHttpClient = null;
        mHttpPost = null;
        mGroupTask = null;
        isDummySuccessTask = false;
        mDb = null;
        waitingStatusCode = -1;
        getWebSocketResponse = false;
    }

    private void LogInfo(String message) {
        String TAG = "InstantUploadTask";
        Log.i(TAG, message);
    }

    @Override
    protected boolean doPrepareTask() {
        // Check if transfer context valid or not
        if (mContext == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // The task is persisted with status 3 before anything can fail, the same value written to
        // the group further down.
        mTask.status = 3;
        mDb = FileTransferDB.getInstance(mContext);
        mDb.updateStatus(mTask.getUid(), mTask.getStatus());

        //Find the correct group Task, by group ID, exclude complete status
        TransferTask findTask = mDb.queryTask(actionGroupTask, InstantGroupTask.COMPLETE_STATUS,
                false, mTask.getGroupId(), InstantGroupTask.DESC_ORDER);
        // A null result also fails this instanceof check, so a missing or completed group drops
        // the task.
        if (findTask instanceof InstantGroupTask) {
            mGroupTask = (InstantGroupTask) findTask;
            LogInfo("Get GroupTask :" + mGroupTask.getGroupId() + " Status : " + findTask.getStatus());
        } else {
            LogInfo("Get GroupTask failed, task would be dropped!");
            errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
            return false;
        }

        // A group flagged as deleted by error ends the task with the same error as a finished
        // group.
        if (mDb.instantUpload().isGroupDeletedByError(mGroupTask.getGroupId())) {
            LogInfo("Group Task Mark deleted! this task would be dropped");
            errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
            return false;
        } else {
            LogInfo("Get GroupTask success continue process!");
        }

        // set group as processing first
        mDb.updateStatus(mGroupTask.getUid(), 3);

        // an empty local path is only allowed for the end-of-sequence task
        if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
            // Only the final segment may lack a file; it still has to run so the group can be
            // closed in doEndTask.
            if (mTask.isEndOfSequence()) {
                isDummySuccessTask = true;
            } else {
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                return false;
            }
        }

        // The dummy flag must be checked with exists(), because new File("") never exists.
        uploadFile = new File(isDummySuccessTask ? "" : mTask.getLocalFilePath());
        if (!uploadFile.exists() && !isDummySuccessTask) {
            errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
            return false;
        }

        if (mTask.remoteFilePath == null || mTask.remoteFilePath.isEmpty()) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Check if network is available or not.
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            errorCode = ErrorCode.FAILED_NO_NETWORK;
            return false;
        }

        // Check wifi only setting
        if (SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy())) {
            errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
            return false;
        }

        // Read server table
        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());
        if (mServer == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Either flag makes the server object accept its SSL certificate during login and upload.
        if (mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass()) {
            mServer.setSslCertificatePass(true);
        }

        // Any value other than "1" means the password comes from ServerLocalSettingDatabase
        // instead of the server record; that database is closed straight after the read.
        if (!mServer.getDoRememberPassword().equals("1")) {
            ServerLocalSettingDatabase sldb = new ServerLocalSettingDatabase(mContext);
            String password = sldb.getPassword(mServer.getUniqueID());
            sldb.close();
            mServer.setPassword(password);
        }

        // Login server
        mCommandResultController = new QBW_CommandResultController();
        mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);
        // A null session, an empty sid or a nonzero controller error all fail; controller error 3
        // maps to auth failure, 41 to an SSL certificate error and any other to FAILED, while a
        // canceled task keeps its errorCode.
        if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
            LogInfo("Get QCL_Session fail");
            if (!canceled) {
                if (mCommandResultController.getErrorCode() == 3) {
                    errorCode = ErrorCode.FAILED_SERVER_AUTHFAILED;
                } else if (mCommandResultController.getErrorCode() == 41) {
                    errorCode = ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR;
                } else {
                    errorCode = ErrorCode.FAILED;
                }
            }
            return false;
        }
        LogInfo("Get QCL_Session end");

        // Observers learn about the session first, then QPhotoManager gets it for sharing.
        setChanged();
        notifyObservers(new TaskResult(ErrorCode.SESSION_ACQUIRE_SUCCESS, mTask));
        QPhotoManager.getInstance().notifyNewSession(mSession);

        //init web socket
        PSWebSocketManager instance = PSWebSocketManager.getInstance(mContext);
        PSWebSocket psWebSocket = instance.getSocket(mServer.getUniqueID());

        // Registered before connect or any message is sent, so the first reply cannot be missed.
        instance.instantUpload().addStatusListener(this);

        if (!psWebSocket.isConnected()) {
            LogInfo("Websocket not connected yet, try connection");
            String host = PSRequestConfig.formatWebSocketRequestStringFW5(mSession.getServerHost(),
                    mSession.getSSL().equals("https://"), mSession.getPortInt());
            // ID 0 matches the connect-success case in onStatus.
            waitingStatusCode = 0;
            psWebSocket.connect(host);
            // A true result means timeout, error or cancel, and errorCode already holds the
            // websocket error.
            if (waitWebSocketResponce(0))//setStatusListener()'s callback
            {
                return false;
            }
        } else {
            LogInfo("Websocket connected, try get cache auth token");
        }

        //assign the auth token if available
        InstantGroupTask.UploadInfo uploadInfo = mGroupTask.extractUploadInfo();
        // Tokens cached on the group record let later segments continue the same server-side
        // upload instead of starting a new one.
        if (uploadInfo != null && uploadInfo.hasWSInfo()) {
            LogInfo("Retrieve auth and upload token from DB, start verify state: part:" + uploadInfo.partIndex);

            authToken = uploadInfo.authToken;
            uploadToken = uploadInfo.uploadToken;

            mTask.authToken = uploadInfo.authToken;
            mTask.uploadToken = uploadInfo.uploadToken;

            WSGroupUploadStatus = null;
            // The wait result is not checked here; a timeout simply leaves WSGroupUploadStatus
            // null, which the next branch handles.
            waitingStatusCode = 6;
            psWebSocket.sendMessage(instance.instantUpload().getUploadStatus(authToken, uploadToken));

            waitWebSocketResponce(6);

            // Three outcomes: "uploading" reuses the cached tokens; for the dummy task any other
            // status counts as an upload already finished; otherwise a new group with the next
            // part index is created, e.g. part 2 gives part 3, and both tokens are cleared so
            // fresh ones are fetched below.
            if (WSGroupUploadStatus == null) {
                LogInfo("Can't get group task upload status, Unknown error occur!!");
                return false;
            } else if (WSGroupUploadStatus.equals("uploading")) {
                LogInfo("Verify Success, continue instant upload using same auth & upload token");
            } else {
                if (isDummySuccessTask) {
                    LogInfo("Dummy task get verified fail. Means the upload was success!, continue doing db update");
                } else {
                    if (WSGroupUploadStatus.equals("complete")) {
                        // Only a "complete" status marks the old group with status 1; other
                        // non-uploading statuses leave it as it is.
                        mDb.updateStatus(mGroupTask.getUid(), 1);
                    }

                    LogInfo("Verify fail Upload is closed by server, acquire new auth and upload token.");
                    LogInfo("Previous GroupTask is ended, create new GroupTask with partIndex :" + (uploadInfo.partIndex + 1));
                    InstantGroupTask newGroupTask = InstantGroupTask.createGroupTask(mTask, uploadInfo.partIndex + 1);
                    long task_uid = mDb.insert(newGroupTask);
                    mGroupTask = (InstantGroupTask) mDb.queryTask(task_uid);
                    setChanged();
                    // The notification carries findTask, the group found at the start, not the new
                    // one.
                    notifyObservers(new TaskResult(ErrorCode.REFRESH_LIST, findTask));
                    // uploadInfo now belongs to the new group, whose tokens are stored further
                    // down once they are known.
                    uploadInfo = mGroupTask.extractUploadInfo();
                    uploadToken = null;
                    authToken = null;
                }
            }
        }

        //check empty string, auto re acquire auth token
        if (authToken == null || authToken.isEmpty()) {
            mCancelController = new QtsHttpCancelController();
            PSWebSocketToken psWebSocketToken = new PhotoStationAPI(mContext, mServer).getWebSocketToken(mCancelController);
            if (psWebSocketToken == null) {
                LogInfo("Couldn't get Auth token from station!!");
                errorCode = ErrorCode.FAILED;
                return false;
            }
            authToken = psWebSocketToken.getToken();
            LogInfo("get new Auth token");

            //set new auth token to task
            mTask.authToken = authToken;
        }

        //check empty string, get a new upload token
        if (uploadToken == null || uploadToken.isEmpty()) {
            LogInfo("No upload Token start get new upload token");
            String fileName = mGroupTask.getName();
            LogInfo("fileName :" + fileName);
            waitingStatusCode = 2;
            psWebSocket.sendMessage(instance.instantUpload().startVideoUpload(authToken, mTask.getRemoteFilePath(), fileName, mTask.getAlbumId()));//setStatusListener()'s callback
            if (waitWebSocketResponce(2)) {
                return false;
            }
        }

        LogInfo("Web socket get upload token :" + (uploadToken != null && !uploadToken.isEmpty()));

        // A reply may arrive but still carry an empty token, so the field is checked again after
        // the wait.
        if (uploadToken == null || uploadToken.isEmpty()) {
            return false;
        }
        mTask.authToken = authToken;
        mTask.uploadToken = uploadToken;

        // Tokens are saved only when the group record had none, such as a newly created group, so
        // the next segment finds them and takes the reuse path.
        if (uploadInfo != null && !uploadInfo.hasWSInfo()) {
            //save auth & upload token
            uploadInfo.authToken = authToken;
            uploadInfo.uploadToken = uploadToken;
            mDb.instantUpload().updateUploadInfo(uploadInfo);
        }

        // Observers are told to persist the task, which now carries both tokens.
        setChanged();
        notifyObservers(new TaskResult(ErrorCode.UPDATE_DATABASE, mTask));
        return true;
    }

    //wait the web socket response, returns true on timeout or error; waitingStatusCode is set
    //before the message goes out, so a reply that comes first is kept
    private boolean waitWebSocketResponce(int webSocketID) {
        boolean responded;
        try {
            LogInfo("waitWebSocketResponce --- Waiting");
            //wait for the msg response, while WSInstantUpload.StatusListener::onStatus() is fired
            synchronized (webSocketResultLock) {
                if (!getWebSocketResponse && waitingStatusCode == webSocketID) {
                    webSocketResultLock.wait(30000L);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (webSocketResultLock) {
            responded = getWebSocketResponse;
            getWebSocketResponse = false;
            waitingStatusCode = -1;
        }

        if (responded) {
            return false;
        } else {
            errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
            return true;
        }
    }

    @Override
    public void onStatus(String uploadTaskToken, int websocketID, WSInstantUpload.Response responseContent, Object extraData) {
        // Ignores callbacks until prepare has resolved the server.
        if (mServer == null) return;

        if (responseContent != null) {
            String feedbackUploadToken = responseContent.uploadToken;
            if (feedbackUploadToken != null && !feedbackUploadToken.isEmpty() && uploadToken != null && !uploadToken.isEmpty()) {
                if (!feedbackUploadToken.equals(uploadToken)) {
                    return;//not handled token, just leave here
                }
            }
        }

        //only handle the status being waited for
        if (waitingStatusCode != websocketID && (websocketID != 5 || waitingStatusCode == -1)) {
            return;
        }

        switch (websocketID) {
            case 0: // connect success
                LogInfo("CONNECT_SUCCESS");
                break;
            case 2: // new upload token
                // extraData is expected to hold a String here; another type would throw
                // ClassCastException.
                uploadToken = (String) extraData;
                LogInfo("ACQUIRE_NEW_UPLOAD_TOKEN");
                break;
            case 3: // end upload
                LogInfo("END_UPLOAD_TOKEN");
                break;
            case 5: // error
                LogInfo("ERROR_OCCURED");
                errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
                break;
            case 6: // upload status
                WSGroupUploadStatus = (String) extraData;
                LogInfo("UPLOAD_STATUS " + WSGroupUploadStatus);
                break;
            default:
                LogInfo("UNCAUGHT !");
                break;
        }

        synchronized (webSocketResultLock) {
            // An error reply leaves getWebSocketResponse false, so the woken waiter reports
            // failure.
            getWebSocketResponse = websocketID != 5;
            waitingStatusCode = -1;
            webSocketResultLock.notifyAll();
        }
    }

    @Override
    protected boolean doExecuteTask() {

        if (isDummySuccessTask) {
            errorCode = ErrorCode.SUCCESS;
            return true;
        }

        try {
            initHttpClient();
            if (uploadFiletoServer() == false)
                return false;

            errorCode = ErrorCode.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
            return false;
        } finally {
            deinitHttpClient();

            setChanged();
            DebugLog.log("--------");
        }
        return true;
    }

    private void initHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        String serverUniqueID = "";
        if (mServer != null) {
            serverUniqueID = mServer.getUniqueID();
        }

        if (mSession == null) {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverUniqueID), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
        } else {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverUniqueID), mSession.getPortInt()));
        }

        mHttpParams = new BasicHttpParams();
        // At most 10 pooled connections in total and 3 per route.
        mHttpParams.setParameter("http.conn-manager.max-total", 10);
        mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
        // Expect-continue is off, so the body is sent at once without waiting for a 100 reply.
        mHttpParams.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30 * 1000);
        if (mSession.getSSL().equals("http://")) {
            if (mSession.getServerHost().equals("127.0.0.1")) {

                HttpConnectionParams.setSoTimeout(mHttpParams, 2 * 60 * 1000);
            } else {
                HttpConnectionParams.setSoTimeout(mHttpParams, 1 * 60 * 1000);
            }
        } else {
            HttpConnectionParams.setSoTimeout(mHttpParams, 2 * 60 * 1000);
        }

        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
        mHttpContext = new BasicHttpContext();

        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * Shutdown closes all pooled connections; nulling the field makes a second call do nothing.
     */
    private void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    /**
     * Returns false on any failure; errorCode is set only for a missing file, a connect error and
     * the mapped server statuses, so a non-200 reply, a parse failure or other exceptions keep the
     * earlier errorCode.
     */
    private boolean uploadFiletoServer() {
        boolean result = true;
        HttpResponse httpResponse = null;
        String urlString = "";
        InputStream inputStream;

        try {
            if (uploadFile.exists()) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0.0f;

                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                String uploadToken = "";

                String sslType = "http";
                if (mSession.getSSL().equals("https://")) {
                    sslType = "https";
                }

                //upload token prams part
                uploadToken = String.format("&sid=%s&token=%s", mSession.getSid(), this.uploadToken);

                //server address
                String serverUrl = String.format("%s://%s:%s/photo/api/%s?", sslType, mSession.getServerHost(), mSession.getPortInt(), "stream.php");
                urlString = serverUrl + uploadToken;

                DebugLog.log("destUrl =" + serverUrl);
                //add the mtime datetime
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                    urlString = urlString + "&mtime=" + URLEncoder.encode("@" +
                            Long.toString(uploadFile.lastModified() / 1000L), "utf-8");
                }

                mHttpPost = new HttpPost(urlString);

                // The boundary must equal the "*****" written literally in UploadFileEntity's
                // header and tailer.
                String boundary = "*****";
                // isArray false selects a video/ Content-Type in the part header.
                UploadFileEntity reqEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary, false);
                // Not chunked, so the request sends the Content-Length from getContentLength.
                reqEntity.setChunked(false);
                reqEntity.setContentEncoding("UTF-8");
                DebugLog.log("contentLength: " + reqEntity.getContentLength());
                mHttpPost.setEntity(reqEntity);
                // Execute HTTP Post Request
                httpResponse = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    inputStream = httpResponse.getEntity().getContent();
                    StringBuffer stringBuffer = new StringBuffer();
                    // Reads the reply one byte at a time, casting each byte to a char, and stops
                    // early if the task is canceled.
                    for (int i = 2; !canceled; i++) {
                        int byteData = inputStream.read();
                        if (byteData != -1) {
                            if ((i % 100) == 0) {
                                System.gc();
                            }
                            stringBuffer.append((char) byteData);
                        } else {
                            break;
                        }
                    }
                    String responseString = stringBuffer.toString().trim();
                    LogInfo("response:" + responseString);
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // Lenient parsing: unknown fields are ignored and names match regardless
                        // of case.
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        final PSCameraVideoUploadResponse videoUploadResult = objectMapper.readValue(responseString, PSCameraVideoUploadResponse.class);

                        // Only the first file entry is checked, and statuses not listed below
                        // leave result true; an empty list also counts as success.
                        if (videoUploadResult.getFiles().size() > 0) {
                            final PSCameraVideoUploadResponse.uploadResult uploadResult = videoUploadResult.getFiles().get(0);
                            LogInfo(String.format("uploadResult, response: %d, file:%s", uploadResult.getStatus(), uploadFile.getName()));
                            switch (uploadResult.getStatus()) {
                                case -5:
                                    errorCode = ErrorCode.FAILED_UPLOAD_MERGE_JOB_CLOSED;
                                    result = false;
                                    break;
                                case -6:
                                case -4:
                                case -3:
                                case -2:
                                case -1:
                                    errorCode = ErrorCode.FAILED_UPLOAD_PARA_ERROR;
                                    result = false;
                                    break;
                                case -7:
                                    errorCode = ErrorCode.FAILED_INSUFFICIENT_SPACE;
                                    result = false;
                                    break;

                                case -8:
                                    errorCode = ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED;
                                    result = false;
                                    break;

                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        result = false;
                    }

                } else {
                    DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
                    result = false;
                }
            } else {
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                result = false;
            }
        } catch (ConnectException e) {
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void doEndTask() {

        if (canceled) {
            errorCode = ErrorCode.CANCELED;
            PSWebSocketManager.getInstance(mContext).instantUpload().removeStatusListener(this);
            return;
        }

        PSWebSocketManager instance = PSWebSocketManager.getInstance(mContext);
        PSWebSocket psWebSocket = null;
        if (mServer != null) {
            psWebSocket = instance.getSocket(mServer.getUniqueID());
        }

        if (errorCode == ErrorCode.SUCCESS) {
            // update group child min and max part index
            if (mGroupTask.getChildPartMin() > mTask.partitionIndex) {
                mDb.instantUpload().updateMinChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }

            if (mGroupTask.getChildPartMax() < mTask.partitionIndex) {
                mDb.instantUpload().updateMaxChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }

            //end the upload if it's end of sequence
            if (mTask.isEndOfSequence()) {
                mGroupTask.setStatus(26);
                mDb.updateStatus(mGroupTask.getUid(), mGroupTask.getStatus());

                // If the socket is not connected the end message is skipped and the method goes on
                // to delete the file.
                if (psWebSocket != null && psWebSocket.isConnected()) {
                    waitingStatusCode = 3;
                    psWebSocket.sendMessage(instance.instantUpload().endUpload(authToken, uploadToken));//setStatusListener()'s callback
                    if (waitWebSocketResponce(3)) {
                        instance.instantUpload().removeStatusListener(this);
                        return;
                    }
                }
            }

            if (isDummySuccessTask) {
                instance.instantUpload().removeStatusListener(this);
                return;
            }


            // A failed delete is only logged and does not change errorCode.
            try {
                FileUtils.forceDelete(new File(mTask.getLocalFilePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        instance.instantUpload().removeStatusListener(this);//future callback access is dead
    }

    @Override
    public void cancel(int cancelReason) {
        super.cancel(cancelReason);

        synchronized (webSocketResultLock) {
            webSocketResultLock.notifyAll();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        };

        // On the main looper the abort runs on a new thread, elsewhere inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
        // Also stops a login still running inside TransferHelper.getSession.
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }


    /**
     * Inner class: writeTo updates the outer progress fields and checks the outer canceled flag,
     * writing a multipart header, the raw file bytes and a closing boundary.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {

        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public UploadFileEntity(File file, String contentType, boolean isArray) {
            super();
            mFile = file;
            setContentType(contentType);

            String fileName = mFile.getName();
            String fileExt = "";

            // Only a dot that is neither first nor last gives an extension: "clip.MP4" gives
            // "mp4", while ".hidden" and "name." give "".
            int lastDotPos = fileName.lastIndexOf('.');
            if (lastDotPos > 0 && lastDotPos < (fileName.length() - 1)) {
                fileExt = fileName.substring(lastDotPos + 1).toLowerCase();
            }

            mRequestHeader = "--*****\r\nContent-Disposition: form-data;name=\"files[]\";filename=\"" + fileName + "\"\r\n";

            // video
            if (!isArray) {
                mRequestHeader += "Content-Type: video/";
            } else {
                mRequestHeader += "Content-Type: image/";
            }

            mRequestHeader += fileExt + "\r\n\r\n";

            mRequestTailer = "\r\n--*****--\r\n";
        }

        /**
         * Repeatable because each writeTo reopens the file and writes the same framing again.
         */
        public boolean isRepeatable() {
            return true;
        }

        /**
         * Header bytes plus file length plus tailer length; for a 1000-byte "a.mp4" that is 100 +
         * 1000 + 13 = 1113. Returns -1 if counting throws.
         */
        public long getContentLength() {
            long contentLen = -1;

            try {
                contentLen = mRequestHeader.getBytes("UTF-8").length + mFile.length() + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return contentLen;
        }

        /**
         * Returns only the raw file, without the multipart header and tailer that writeTo adds.
         */
        public InputStream getContent() throws IOException {
            return new FileInputStream(mFile);
        }

        /**
         * Copies in 4096-byte chunks and stops once the count reaches the total measured in
         * uploadFiletoServer; on cancel it still writes the tailer. Speed is bytes over elapsed
         * seconds with a 1-second floor: 3,000,000 bytes after 0.5 s gives 3,000,000 B/s, and
         * 6,000,000 after 2 s gives the same.
         */
        public void writeTo(final OutputStream os) throws IOException {
            if (os == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            long s = SystemClock.uptimeMillis();
            mTransferedFileLengthInBytes = 0;
            InputStream is = new FileInputStream(mFile);

            try {
                byte[] tmp = new byte[4096];
                int l;

                os.write(mRequestHeader.getBytes("UTF-8"));

                // record the count.
                int count = 1;

                while (!canceled) {
                    l = is.read(tmp);

                    if (l != -1) {
                        // record the count
                        count++;

                        if ((count % 100) == 0) {
                            System.gc();
                        }

                        if (mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
                            break;
                        }

                        os.write(tmp, 0, l);

                        mTransferedFileLengthInBytes += l;

                        float interval = (SystemClock.uptimeMillis() - s) / 1000.0f;
                        interval = (interval < 1 ? 1 : interval);
                        mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / interval;
                    } else {
                        break;
                    }
                }

                os.write(mRequestTailer.getBytes());

                os.flush();
            } finally {
                // Closes the output stream it was given as well as the file stream.
                os.close();
                is.close();
            }
        }

        public boolean isStreaming() {
            return false;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

}
