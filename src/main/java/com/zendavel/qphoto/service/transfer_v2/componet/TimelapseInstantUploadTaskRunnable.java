/*
 * Uploads one file of a timelapse instant-upload sequence to the server, using a database group
 * task, a websocket channel and an HTTP multipart POST. doPrepareTask checks the task, its group,
 * the file, the network and the server, logs in, and then either reuses the group's saved auth and
 * upload tokens or gets new ones. The upload token comes back through onStatus on the websocket
 * callback, which hands it to the waiting thread through webSocketResultLock. doExecuteTask
 * streams the file with UploadFileEntity using that token. doEndTask widens the group's part
 * range, closes the group at the end of the sequence and deletes the local file. Each step uses
 * fields set by the one before it, so doPrepareTask has to run first.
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
 * Registers itself as a websocket status listener in doPrepareTask and unregisters in doEndTask.
 * onStatus runs on the socket's thread, while the preparing thread blocks in waitWebSocketResponce
 * until onStatus signals it.
 */
public class TimelapseInstantUploadTaskRunnable extends TaskRunnable implements WSInstantUpload.StatusListener {

    private final static String TAG = "TimelapsePhotoRunnable";

    File uploadFile = null;
    QCL_Server mServer = null;
    QCL_Session mSession = null;
    QBW_CommandResultController mCommandResultController = null;
    QtsHttpCancelController mCancelController = null;

    /**
     * Guards the handshake between waitWebSocketResponce and onStatus: getWebSocketResponse and
     * waitingStatusCode are read and reset under this lock so a reply is never lost between the
     * check and the wait.
     */
    Object webSocketResultLock = new Object();

    private ThreadSafeClientConnManager mClientConnectionManager;
    private HttpContext mHttpContext;
    private HttpParams mHttpParams;

    /**
     * Progress counters: writeTo updates them while streaming, and uploadFiletoServer resets them
     * before each upload.
     */
    private long mTransferedFileLengthInBytes = 0l;
    private long mTotalFileLengthInBytes = 0l;
    private float mAverageTransferSpeedInBytesPerSecond = 0l;
    private HttpClient mHttpClient = null;
    private HttpPost mHttpPost = null;
    InstantGroupTask mGroupTask = null;
    InstantUploadTask mTask = null;
    /**
     * Volatile because onStatus can write these tokens from the websocket thread while
     * doPrepareTask reads them.
     */
    private volatile String authToken;
    private volatile String uploadToken;
    /**
     * Upload state string that onStatus stores for status 6; doPrepareTask clears it before asking
     * so that null afterwards means no answer came.
     */
    private String WSGroupUploadStatus = null;
    /**
     * True for an end-of-sequence task that has no local file; such a task skips the file checks
     * and the HTTP upload and only finishes the group.
     */
    private Boolean isDummySuccessTask = false;
    private FileTransferDB mDb = null;
    /**
     * Websocket status the preparing thread is waiting for, or -1 when nothing is awaited;
     * onStatus ignores events that don't match it.
     */
    private volatile int waitingStatusCode = -1;
    private Boolean getWebSocketResponse = false;
    /**
     * Action filter passed to queryTask to find this task's group task.
     */
    private final int[] actionGroupTask = new int[]{1026};
    private final int[] groupStatus = new int[]{1, 26, 22};

    private final String groupOrder = String.format("%s DESC", "create_time");


    /**
     * The cast fails with ClassCastException unless the task passed in is an InstantUploadTask.
     */
    public TimelapseInstantUploadTaskRunnable(Context context, TransferTask task) {
        super(context, task);
        mTask =(InstantUploadTask) task;
    }

    /**
     * Prefixes every log line with this runnable and its task uid, so interleaved runs can be told
     * apart in the log.
     */
    private void LogInfo(String msg) {
        Log.i(TAG, ((mTask != null) ? (this + " - TaskId :" + mTask.getUid() + " - ") : "") + msg);
    }

    /**
     * Returns false with errorCode set at the first check that fails; the order matters because
     * later steps depend on mGroupTask, mServer and mSession from earlier ones.
     */
    @Override
    protected boolean doPrepareTask() {
        LogInfo("doPrepareTask");
        if (mContext == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Sets this task to status 3 in memory and in the database before any check, so the stored
        // row reflects that processing has begun even if a later check fails.
        mTask.status = 3;
        mDb = FileTransferDB.getInstance(mContext);
        mDb.updateStatus(mTask.getUid(), mTask.getStatus());

        // Looks up the group task for this task's group id; any result that is not an
        // InstantGroupTask, including null, drops the task as if its group were finished.
        TransferTask task = mDb.queryTask(actionGroupTask, InstantGroupTask.COMPLETE_STATUS, false, mTask.getGroupId(),
                InstantGroupTask.DESC_ORDER);

        if (task instanceof InstantGroupTask) {
            mGroupTask = (InstantGroupTask) task;
            LogInfo("Get GroupTask :" + mGroupTask.getGroupId() + " Status : " + task.getStatus());

            if (mDb.instantUpload().isGroupDeletedByError(mGroupTask.getGroupId())) {
                LogInfo("Group Task Mark deleted! this task would be dropped");
                errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
                return false;
            }

            LogInfo("Get GroupTask success continue process!");
        } else {
            LogInfo("Get GroupTask failed, task would be dropped!");
            errorCode = ErrorCode.FAILED_GROUP_TASK_IS_FINISHED;
            return false;
        }

        // The group is marked with the same status 3 only after the group is known to exist and
        // not to have been deleted after an error.
        mDb.updateStatus(mGroupTask.getUid(), 3);

        LogInfo("Check FilePath");
        // An empty local path is allowed only for the end-of-sequence marker, which then becomes a
        // dummy task; any other task without a file fails.
        if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
            if (mTask.isEndOfSequence()) {
                isDummySuccessTask = true;
            } else {
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                return false;
            }
        }

        if (!isDummySuccessTask) {
            uploadFile = new File(mTask.getLocalFilePath());
            if (!uploadFile.exists()) {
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
        if (QCL_NetworkCheck.networkIsAvailable(mContext) == false) {
            errorCode = ErrorCode.FAILED_NO_NETWORK;
            return false;
        }

        LogInfo("wifi only");
        if (SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy())) {
            errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
            return false;
        }

        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());
        if (mServer == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Either the task's force flag or the server's saved SSL pass lets the login accept the
        // server certificate.
        if (mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass()) {
            mServer.setSslCertificatePass(true);
        }

        // When the server does not keep its password, the password is read from the local settings
        // database before logging in.
        if (!mServer.getDoRememberPassword().equals("1")) {
            ServerLocalSettingDatabase db = new ServerLocalSettingDatabase(mContext);
            String password = db.getPassword(mServer.getUniqueID());
            db.close();
            mServer.setPassword(password);
        }

        LogInfo("before getSession");
        mCommandResultController = new QBW_CommandResultController();
        try {
            mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);
        } catch (Exception e) {
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            return false;
        }
        // Login counts as failed on a null session, an empty sid or a nonzero controller error
        // code. When the task was cancelled, errorCode is left as the cancel set it.
        if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
            LogInfo("Get QCL_Session fail");

            if (canceled == false) {
                if (mCommandResultController.getErrorCode() == 3) {
                    errorCode = ErrorCode.FAILED_SERVER_AUTHFAILED;
                } else if (mCommandResultController.getErrorCode() == 41) {
                    errorCode = ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR;
                } else {
                    errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
                }
            }
            return false;
        } else {
            LogInfo("Get QCL_Session end");
            // Observers learn that a session was acquired before the websocket work begins, and
            // the shared manager is given the new session.
            setChanged();
            notifyObservers(new TaskResult(ErrorCode.SESSION_ACQUIRE_SUCCESS, mTask));

            QPhotoManager.getInstance().notifyNewSession(mSession);

            PSWebSocketManager wsManager = PSWebSocketManager.getInstance(mContext);
            PSWebSocket socket = wsManager.getSocket(mServer.getUniqueID());
            // The listener is added before connecting, so the connect event (status 0) cannot
            // arrive before anyone is listening.
            wsManager.instantUpload().addStatusListener(this);

            if (!socket.isConnected()) {
                LogInfo("Websocket not connected yet, try connection");
                waitingStatusCode = 0;
                socket.connect(PSRequestConfig.formatWebSocketRequestStringFW5(mSession.getServerHost(),
                        mSession.getSSL().equals("https://"),
                        mSession.getPortInt()));
                // A true result means a timeout or an error event; waitWebSocketResponce has
                // already set errorCode to the websocket error.
                if (waitWebSocketResponce(0))
                    return false;
            } else {
                LogInfo("Websocket connected, try get cache auth token");
            }

            // Tokens saved in the group's upload info let later files of the same group reuse one
            // server upload. They are checked first by asking the server for the upload status
            // over the websocket.
            InstantGroupTask.UploadInfo mInfo = mGroupTask.extractUploadInfo();
            if (mInfo != null && mInfo.hasWSInfo()) {
                LogInfo("Retrieve auth and upload token from DB, start verify state:" + mInfo.authToken + " " + mInfo.uploadToken + " part:" + mInfo.partIndex);
                authToken = mInfo.authToken;
                uploadToken = mInfo.uploadToken;
                mTask.authToken = mInfo.authToken;
                mTask.uploadToken = mInfo.uploadToken;
                WSGroupUploadStatus = null;
                waitingStatusCode = 6;
                socket.sendMessage(wsManager.instantUpload().getUploadStatus(authToken, uploadToken));

                waitWebSocketResponce(6);
                // If no status string arrived, because of a timeout or an error event, preparation
                // stops.
                if (WSGroupUploadStatus == null) {
                    LogInfo("Can't get group task upload status, Unknow error occur");
                    return false;
                }

                if (WSGroupUploadStatus.equals("uploading")) {
                    LogInfo("Verify Success, continue instant upload using same auth & upload token");
                } else {
                    // A dummy end marker that finds the upload no longer open takes that as the
                    // sequence already finished and goes on to the database update.
                    if (isDummySuccessTask) {
                        LogInfo("Dummy task get verified fail. Means the upload was success!, continue doing db update");
                    } else {
                        // A "complete" group is stored with status 1. For that or any other
                        // non-uploading state, a new group with partIndex one higher is created
                        // and the tokens are cleared, so fresh ones are fetched below. For
                        // example, a closed group at part 2 is followed by a new group at part 3.
                        switch (WSGroupUploadStatus) {
                            case "complete":
                                mDb.updateStatus(mGroupTask.getUid(), 1);
                                break;
                        }
                        LogInfo("Verify fail Upload is closed by server, acquire new auth and upload token.");
                        LogInfo("Previous GroupTask is ended, create new GroupTask with partIndex :" + (mInfo.partIndex + 1));
                        InstantGroupTask newGroup = InstantGroupTask.createGroupTask(mTask, mInfo.partIndex + 1);
                        long gid = mDb.insert(newGroup);
                        mGroupTask = (InstantGroupTask) mDb.queryTask(gid);
                        setChanged();
                        notifyObservers(new TaskResult(ErrorCode.REFRESH_LIST, task));

                        authToken = null;
                        uploadToken = null;
                        mInfo = mGroupTask.extractUploadInfo();
                    }
                }
            }

            // The auth token comes over HTTP from the station API; mCancelController lets the
            // request be interrupted.
            if (authToken == null || authToken.isEmpty()) {
                mCancelController = new QtsHttpCancelController();

                PSWebSocketToken psWebSocketToken = new PhotoStationAPI(mContext, mServer).getWebSocketToken(mCancelController);

                if (psWebSocketToken == null) {
                    LogInfo("Couldn't get Auth token from station!!");
                    errorCode = ErrorCode.FAILED;
                    return false;
                }

                authToken = psWebSocketToken.getToken();
                LogInfo("get new Auth token :" + authToken);
                mTask.authToken = authToken;
            }

            // Requests a new server-side timelapse upload over the websocket with the group name
            // and the task's album, interval, duration, resolution and speed. onStatus stores the
            // returned token when status 2 arrives.
            if (uploadToken == null || uploadToken.isEmpty()) {
                LogInfo("No upload Token start get new upload token");

                String filename = mGroupTask.getName();
                LogInfo("fileName :" + filename);
                String cmd = wsManager.instantUpload().startTimelapseUpload(authToken,
                                                                            mTask.getRemoteFilePath(),
                                                                            filename,
                                                                            mTask.getAlbumId(),
                                                                            mTask.getInterval(),
                                                                            mTask.getDuration(),
                                                                            mTask.getResolution(),
                                                                            mTask.getVideoSpeed(),
                                                                            mTask.isShowHiddenResource());

                LogInfo("cmd :" + cmd);
                waitingStatusCode = 2;
                socket.sendMessage(cmd);
                if (waitWebSocketResponce(2))
                    return false;
            }

            LogInfo("Web socket get upload token :" + uploadToken);
            // Even after a reply, the token may still be empty, so the task cannot upload.
            if (uploadToken == null || uploadToken.isEmpty()) {
                return false;
            }


            mTask.authToken = authToken;
            mTask.uploadToken = uploadToken;

            // Only upload info that had no websocket tokens is updated, so the first file of a
            // group records the tokens that its later files reuse through the check above.
            if (mInfo != null && !mInfo.hasWSInfo()) {
                mInfo.authToken = authToken;
                mInfo.uploadToken = uploadToken;

                mDb.instantUpload().updateUploadInfo(mInfo);
            }

            setChanged();
            notifyObservers(new TaskResult(ErrorCode.UPDATE_DATABASE, mTask));
        }
        return true;
    }

    // waitingStatusCode is set before the message goes out, so a reply that comes first is kept
    private boolean waitWebSocketResponce(int status) {
        boolean responded;
        synchronized (webSocketResultLock) {
            try {
                LogInfo("waitWebSocketResponce --- Waiting :" + status);
                // The wait is skipped when onStatus has already answered, which it shows by
                // setting getWebSocketResponse or by resetting waitingStatusCode to -1.
                if (!getWebSocketResponse && waitingStatusCode == status) {
                    webSocketResultLock.wait(30000); // this lock will be notify by other thread.
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Both flags are reset under the lock so the next request starts clean whatever the
            // outcome.
            responded = getWebSocketResponse;
            getWebSocketResponse = false;
            waitingStatusCode = -1;
        }
        if (responded) {
            return false;
        }

        errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
        return true;
    }

    /**
     * Called by the websocket manager for every instant-upload event. It keeps only events for the
     * status currently awaited, plus the error status 5 while any wait is pending.
     */
    @Override
    public void onStatus(String uid, int status, WSInstantUpload.Response data, Object payload) {
        // mServer is set only after the early checks in doPrepareTask pass; events that arrive
        // before that are ignored.
        if (mServer == null) return;

        if (data != null) {
            String dataUploadToken = data.uploadToken;
            // When both this runnable and the event carry upload tokens, events for other uploads
            // on the same socket are dropped. Events where either token is missing still pass.
            if (dataUploadToken != null && !dataUploadToken.isEmpty() && uploadToken != null && !uploadToken.isEmpty()) {
                if (!dataUploadToken.equals(uploadToken)) return;
            }
        }
        // Example: waiting for 2, an event with status 6 is dropped, but status 5 passes and ends
        // the wait as a failure. With nothing awaited (-1), every status is dropped.
        if (waitingStatusCode != status && (status != 5 || waitingStatusCode == -1)) return;

        switch (status) {
            case 0:
                LogInfo("CONNECT_SUCCESS");
                break;
            case 2:
                uploadToken = (String) payload;
                LogInfo("ACQUIRE_NEW_UPLOAD_TOKEN :" + uploadToken);
                break;
            case 3:
                LogInfo("END_UPLOAD_TOKEN :" + mTask.getUploadToken());
                break;
            case 5:
                LogInfo("ERROR_OCCURED");
                errorCode = ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR;
                break;
            case 6:
                WSGroupUploadStatus = (String) payload;
                LogInfo("UPLOAD_STATUS " + WSGroupUploadStatus);
                break;
            default:
                LogInfo("UNCAUGHT !");
                break;
        }

        // Status 5 leaves getWebSocketResponse false, so the waiter reports failure; every other
        // status accepted above counts as a reply.
        synchronized (webSocketResultLock) {
            getWebSocketResponse = status != 5;
            waitingStatusCode = -1;
            webSocketResultLock.notifyAll();
        }
    }


    @Override
    protected boolean doExecuteTask() {
        LogInfo("doExecuteTask");
        // The dummy end marker has no file, so it succeeds without any HTTP work, and doEndTask
        // does the group closing.
        if (isDummySuccessTask) {
            errorCode = ErrorCode.SUCCESS;
            return true;
        }

        try {
            initHttpClient();
            if (!uploadFiletoServer()) {
                return false;
            }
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

    /**
     * Builds a fresh client for each upload. HTTP and HTTPS use the session's port, or default
     * ports when there is no session, and HTTPS goes through QCL_EasySSLSocketFactory keyed by the
     * server id.
     */
    private void initHttpClient() {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        String serverUniqueID = (mServer != null) ? mServer.getUniqueID() : "";
        if (mSession == null) {
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
            supportedSchemes.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverUniqueID), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
        } else {
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            supportedSchemes.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverUniqueID), mSession.getPortInt()));
        }


        mHttpParams = new BasicHttpParams();
        mHttpParams.setParameter("http.conn-manager.max-total", 10);
        mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
        // Expect-continue is turned off, so the body is sent straight away without waiting for an
        // interim server reply.
        mHttpParams.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30 * 1000);
        if (mSession.getSSL().equals("http://")) {
            if (mSession.getServerHost().equals("127.0.0.1")) {
                HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 2000);
            } else {
                HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 1000);
            }
        } else {
            HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 2000);
        }

        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, supportedSchemes);
        mHttpContext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * Shutting down the manager closes its pooled connections; the field is cleared so a second
     * call does nothing.
     */
    private void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }


    /**
     * Returns false with errorCode set on a missing file, a known negative upload status or an
     * exception. A non-200 reply returns false without setting errorCode here.
     */
    private boolean uploadFiletoServer() {
        try {
            if (uploadFile.exists() == true) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;

                String requestUrl2;
                String schemeStr = "http";
                Boolean isImageFile = false;

                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());

                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

                if (mSession.getSSL().equals("https://")) {
                    schemeStr = "https";
                }

                requestUrl2 = String.format("&sid=%s&token=%s", mSession.getSid(), uploadToken);
                requestUrl2 = String.format("%s://%s:%s/photo/api/%s?", schemeStr, mSession.getServerHost(), mSession.getPortInt(), "stream.php") + requestUrl2;
                DebugLog.log("destUrl =" + requestUrl2);

                // When the firmware check passes for version 4.2.0, the file time is sent in
                // seconds with an "@" prefix and URL-encoded: a lastModified of 5000 ms becomes
                // "%405".
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                    uploadFile.lastModified();
                    requestUrl2 += "&mtime=" + URLEncoder.encode("@" + Long.toString(uploadFile.lastModified() / 1000), "utf-8");
                }
                mHttpPost = new HttpPost(requestUrl2);

                boolean isChunked = false;
                String CONTENT_BOUNDARY = "*****";

                // isImageFile is always false here, so the part is labelled as a video type taken
                // from the file extension.
                UploadFileEntity httpEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + CONTENT_BOUNDARY, isImageFile);
                httpEntity.setChunked(isChunked);
                httpEntity.setContentEncoding("UTF-8");

                DebugLog.log("contentLength: " + httpEntity.getContentLength());

                mHttpPost.setEntity(httpEntity);
                final HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);

                final StatusLine status = response.getStatusLine();

                // Reads the whole reply one byte at a time and casts each byte to a char, which
                // assumes the JSON is single-byte text. The loop stops early if the task is
                // cancelled.
                if (status.getStatusCode() == 200) {
                    InputStream is = response.getEntity().getContent();
                    StringBuffer jasonBuffer = new StringBuffer();
                    int character;
                    int counterGC = 1;
                    while (canceled == false && (character = is.read()) != -1) {
                        counterGC++;
                        if (counterGC % 100 == 0) {
                            System.gc();
                        }
                        jasonBuffer.append((char) character);
                    }

                    String responce = jasonBuffer.toString().trim();
                    LogInfo("response:" + responce);
                    try {
                        final ObjectMapper mapper = new ObjectMapper();
                        // Unknown JSON fields are ignored and names match regardless of case. A
                        // reply that fails to parse is only logged, and the upload still counts as
                        // successful.
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                        PSCameraVideoUploadResponse mPSResponse = mapper.readValue(responce, PSCameraVideoUploadResponse.class);
                        // Only the first file result is checked. Negative statuses map to the
                        // error codes below, and any other status counts as success.
                        if (mPSResponse.getFiles().size() > 0) {
                            PSCameraVideoUploadResponse.uploadResult result = mPSResponse.getFiles().get(0);
                            LogInfo(String.format("uploadResult, response: %d, file:%s", result.getStatus(), uploadFile.getName()));
                            switch (result.getStatus()) {
                                case -1:
                                case -2:
                                case -3:
                                case -4:
                                case -6:
                                    errorCode = ErrorCode.FAILED_UPLOAD_PARA_ERROR;
                                    return false;
                                case -5:
                                    errorCode = ErrorCode.FAILED_UPLOAD_MERGE_JOB_CLOSED;
                                    return false;
                                case -7:
                                    errorCode = ErrorCode.FAILED_INSUFFICIENT_SPACE;
                                    return false;
                                case -8:
                                    errorCode = ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED;
                                    return false;
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DebugLog.log("statusLine.getStatusCode(): " + status.getStatusCode());
                    return false;
                }
            } else {
                errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
                return false;
            }
        } catch (Exception e) {
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Removes this listener on every exit path. The database and websocket steps run only when the
     * task succeeded.
     */
    @Override
    protected void doEndTask() {
        PSWebSocketManager wsManager = PSWebSocketManager.getInstance(mContext);
        PSWebSocket socket = (mServer != null) ? wsManager.getSocket(mServer.getUniqueID()) : null;

        if (errorCode == ErrorCode.SUCCESS) {
            // Widens the group's recorded child part range in the database. For example, with min
            // 3 and max 5, a task at part 7 raises the max to 7. The in-memory mGroupTask is not
            // refreshed.
            if (mGroupTask.getChildPartMin() > mTask.partitionIndex) {
                LogInfo("Group Part childMin update:" + mTask.partitionIndex);
                mDb.instantUpload().updateMinChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }
            if (mGroupTask.getChildPartMax() < mTask.partitionIndex) {
                LogInfo("Group Part childMax update:" + mTask.partitionIndex);
                mDb.instantUpload().updateMaxChildPartIndex(mGroupTask.getUid(), mTask.partitionIndex);
            }
            // The end-of-sequence task sets the group to status 26 and, if the socket is
            // connected, tells the server to end the upload. It waits for status 3, and a failure
            // returns before the local file is deleted.
            if (mTask.isEndOfSequence()) {

                // Close group task
                mGroupTask.setStatus(26);
                mDb.updateStatus(mGroupTask.getUid(), mGroupTask.getStatus());

                if (socket != null && socket.isConnected()) {
                    waitingStatusCode = 3;
                    socket.sendMessage(wsManager.instantUpload().endUpload(authToken, uploadToken));
                    if (waitWebSocketResponce(3)) {
                        wsManager.instantUpload().removeStatusListener(this);
                        return;
                    }
                }
            }

            // A dummy task has no local file to delete.
            if (isDummySuccessTask) {
                wsManager.instantUpload().removeStatusListener(this);
                return;
            }

            try {
                // The local file is deleted only after a successful upload; a failed delete is
                // only logged.
                FileUtils.forceDelete(new File(mTask.getLocalFilePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        wsManager.instantUpload().removeStatusListener(this);
    }

    /**
     * HTTP body of a single multipart part: header, raw file bytes, closing boundary, with the
     * boundary fixed as "*****" to match the content type built in uploadFiletoServer.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {

        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public UploadFileEntity(File file, String contentType, boolean isImage) {
            super();
            mFile = file;
            setContentType(contentType);
            String fileName = mFile.getName();
            String fileExt = "";

            // The extension is taken only when the dot is neither first nor last: "clip.MP4" gives
            // "mp4", while ".hidden" and "clip." give an empty extension.
            int indexOfFileExt = fileName.lastIndexOf('.');
            if (indexOfFileExt > 0 && indexOfFileExt < (fileName.length() - 1)) {
                fileExt = fileName.substring(indexOfFileExt + 1).toLowerCase();
            }

            mRequestHeader = "--*****\r\n" +
                    "Content-Disposition: form-data;name=\"files[]\";" +
                    "filename=\"" + fileName + "\"\r\n";
            if (!isImage)
                mRequestHeader += "Content-Type: video/" + fileExt + "\r\n\r\n";
            else
                mRequestHeader += "Content-Type: image/" + fileExt + "\r\n\r\n";

            mRequestTailer = "\r\n" + "--" + "*****" + "--" + "\r\n";
        }

        /**
         * Returns only the raw file bytes, without the multipart header and tail; the actual
         * request body is written by writeTo.
         */
        @Override
        public InputStream getContent() throws IOException, IllegalStateException {

            return new FileInputStream(mFile);
        }

        @Override
        public long getContentLength() {
            try {
                // Length is the UTF-8 header bytes plus the file size plus the tail, and it must
                // match what writeTo sends.
                return mRequestHeader.getBytes("UTF-8").length + mFile.length() + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return -1;
        }

        /**
         * Repeatable because each writeTo opens a new FileInputStream, so the body can be sent
         * again.
         */
        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        /**
         * Writes the header, then the file in 4096-byte blocks, then the tail. The output stream
         * is closed in finally even after an error or a cancel.
         */
        @Override
        public void writeTo(final OutputStream outputStream) throws IOException {
            if (outputStream == null) {
                throw new IllegalArgumentException(
                        "Output stream may not be null");
            }
            InputStream instream = new FileInputStream(mFile);
            try {
                long nStartingTime = SystemClock.uptimeMillis();
                mTransferedFileLengthInBytes = 0;
                float nTotalTimeSpent;
                byte[] tmp = new byte[4096];
                outputStream.write(mRequestHeader.getBytes("UTF-8"));
                int l;
                int counterGC = 1;
                while (canceled == false && (l = instream.read(tmp)) != -1) {
                    // Checked before each write: once the bytes sent reach the length recorded
                    // when the upload started, reading stops, so growth of the file during the
                    // upload is not streamed further.
                    if (mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
                        break;
                    }

                    counterGC++;
                    if (counterGC % 100 == 0) {
                        System.gc();
                    }

                    outputStream.write(tmp, 0, l);
                    mTransferedFileLengthInBytes += l;


                    // Elapsed time is floored at one second, so early speeds stay finite. For
                    // example, 8192 bytes after 0.4 s gives 8192 bytes per second.
                    nTotalTimeSpent = (SystemClock.uptimeMillis() - nStartingTime) / 1000.0F;
                    if (nTotalTimeSpent < 1.0F) {
                        nTotalTimeSpent = 1.0F;
                    }
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / nTotalTimeSpent;
                }

                outputStream.write(mRequestTailer.getBytes());
                outputStream.flush();
            } finally {
                outputStream.close();
                instream.close();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Wakes any websocket wait, aborts the running POST and cancels the login controller, so each
     * blocking stage of the task can end.
     */
    @Override
    public void cancel(int cancelReason) {
        super.cancel(cancelReason);

        // notifyAll wakes a thread in waitWebSocketResponce. With no reply recorded, that wait
        // reports failure.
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

        // When called on the main looper, the abort runs on a new thread, so it never runs on the
        // main thread; on any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }
}
