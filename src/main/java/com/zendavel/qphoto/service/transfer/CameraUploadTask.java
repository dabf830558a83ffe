/*
 * Uploads one local camera file, a photo or a video, to the server in two phases that the base
 * task drives in order. doPrepareTask checks the network and the Wi-Fi-only policy, resolves the
 * server and a session, and picks the remote folder. It then gets an auth token and an upload
 * token over the shared VideoUploadWebSocketManager: the listener callback stores the token and
 * wakes the thread that waits on a lock shared with OnResultListener. doExecuteTask needs the
 * session and upload token from that phase; it streams a multipart POST to stream.php and reads
 * the JSON reply. doEndTask deletes the local file after success, and cancel aborts the POST from
 * another thread.
 */
package com.zendavel.qphoto.service.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.json.PSCameraVideoUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.websocket.VideoUploadWebSocketManager;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.service.VideoUploadDatabaseManager;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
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
 * Registers itself as the websocket listener so that token replies from the shared socket manager
 * land in this task's fields and release the waiting preparation thread.
 */
public class CameraUploadTask extends QphotoBaseTransferTask implements VideoUploadWebSocketManager.WebSocketResultListener{
    private static final String TAG = "CameraUploadTask";
    private HttpParams mHttpParams;
    /**
     * Created for each execution by initHttpClient and released by deinitHttpClient, which can run
     * both from doExecuteTask's finally block and from the doCancelNetwork thread.
     */
    private ThreadSafeClientConnManager mClientConnectionManager;
    private HttpContext mHttpContext;
    /**
     * Filled only when this task opens a new websocket connection, or through setAuthToken; when a
     * connection is reused it keeps whatever value it already holds.
     */
    String authToken = "";
    /**
     * Set by OnResultListener on status 2 and sent as the token query parameter; if it is still
     * null or empty after the wait, doPrepareTask fails.
     */
    String uploadToken = "";
    /**
     * Marks the last file of a sequence; doEndTask shows the completion toast only when this is
     * true.
     */
    boolean isEndOfSequence = false;
    QCL_Server mServer = null;
    QCL_Session mSession = null;
    QBW_CommandResultController mCommandResultController = null;
    QtsHttpCancelController mCancelController = null;
    /**
     * Monitor shared by waitWebSocketResponce, which waits on it, and OnResultListener, which
     * notifies it.
     */
    Object webSocketResultLock = new Object();
    /**
     * Progress counters written by UploadFileEntity.writeTo during the upload and reset at the
     * start of each uploadFiletoServer call.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;
    private HttpClient mHttpClient = null;
    /**
     * Kept in a field so that cancel and doCancelNetwork can abort the request that is in flight
     * from another thread.
     */
    private HttpPost mHttpPost = null;
    /**
     * Records the file size at construction, so getLocalFileLength works before any upload; a
     * missing file leaves the size at 0.
     */
    public CameraUploadTask(String serverID, int action, String localFilePath, String remoteFilePath, int groupId,boolean isEndOfSequence) {
        super(serverID, action, localFilePath, remoteFilePath, groupId);
        this.isEndOfSequence = isEndOfSequence;
        if(this.localFilePath != null){
            File tf = new File(localFilePath);
            if(tf.exists()){
                mTotalFileLengthInBytes = tf.length();
            }
        }
    }
    @Override
    protected boolean doPrepareTask() {
        if (mContext == null) {
            return false;
        }
        updateStatus(3);
        // The network check comes before any server or session lookup, so an offline device fails
        // fast with a network error.
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            updateStatus(16);
            setErrorCode(ErrorCode.FAILED_NETWORK_CONNECTION_ERROR);
            return false;
        }
        if (SystemConfig.isWiFiOnlyState(mContext, networkPolicy)) {
            updateStatus(10);
            setErrorCode(ErrorCode.FAILED_SETTING_WIFI_ONLY);
            return false;
        }

        mServer = getServerByID(mContext, serverID);
        if (mServer == null) {
            updateStatus(6);
            setErrorCode(ErrorCode.FAILED_INVALID_PARAM);
            return false;
        }
        PhotoStationAPI stationAPI = new PhotoStationAPI(mContext, mServer);
        mCommandResultController = new QBW_CommandResultController();
        mSession = getSession(mContext, mServer, stationAPI, false, mCommandResultController);
        // A session counts as unusable when it is null, has an empty sid, or the controller
        // reports any nonzero error. When the task was cancelled, no status or error is recorded,
        // so a cancel is not reported as a failure.
        if ((mSession == null) || (mSession.getSid().length() == 0) || (mCommandResultController.getErrorCode() != 0)) {
            if (!mCancel) {
                // Controller error 3 is reported as an auth failure and 41 as a network error; any
                // other code is reported as invalid parameters.
                if (mCommandResultController.getErrorCode() == 3) {
                    updateStatus(8);
                    setErrorCode(ErrorCode.FAILED_SERVER_AUTHFAILED);
                } else if (mCommandResultController.getErrorCode() == 41) {
                    updateStatus(12);
                    setErrorCode(ErrorCode.FAILED_NETWORK_CONNECTION_ERROR);
                } else {
                    updateStatus(6);
                    setErrorCode(ErrorCode.FAILED_INVALID_PARAM);
                }
            }
            return false;
        }
        //set default upload path
        if(remoteFilePath == null || remoteFilePath.isEmpty()){
            ServerLocalSettingDatabase  db = new ServerLocalSettingDatabase(mContext);
            String instantUploadPath = db.getInstantUploadPath(mServer.getUniqueID());
            db.close();
            if(instantUploadPath != null && !instantUploadPath.isEmpty()){
                //setting exist.
                remoteFilePath = instantUploadPath;
            }else{
                //no setting
                remoteFilePath = mSession.getDefaultUploadPath();
            }
        }
        Log.i(TAG,"remoteFilePath :"+remoteFilePath);
        mCancelController = new QtsHttpCancelController();

        VideoUploadWebSocketManager socketManager = VideoUploadWebSocketManager.getInstance();
        // Only a new connection fetches an auth token and waits for the connect callback. An
        // existing connection just registers this task as the listener under the server's unique
        // ID.
        if(!socketManager.checkConnection(mServer.getUniqueID())){
            // no exist websocket connenction
            PSWebSocketToken webSocketToken = stationAPI.getWebSocketToken(mCancelController);
            if(webSocketToken != null){
                authToken = webSocketToken.getToken();
                Log.i(TAG,"get new Auth token");
            }
            socketManager.connect(mContext,mSession,this);
            // Blocks for at most 5 seconds; preparation goes on whether the callback arrived or
            // the wait timed out.
            waitWebSocketResponce();
        }else{
            socketManager.addResultListener(mServer.getUniqueID(),this);
            Log.i(TAG,"get cached Auth token");
        }
        Log.i(TAG,"Web socket connected start get upload token");
        // A token already supplied through setUploadToken skips the request for a new upload.
        if (uploadToken == null || uploadToken.isEmpty()) {
            String mergeFilePath = QphotoFileTransferService.getMergeOutputPath(localFilePath);
            Log.i(TAG,"mergeOutputPath :"+mergeFilePath);
            // The announced name is the base name of the merge output path plus .mp4, so a merge
            // path ending in clip.mkv is announced as clip.mp4.
            String fileName = FilenameUtils.getBaseName(mergeFilePath);
            Log.i(TAG,"fileName :"+fileName);
            socketManager.startNewUpload(mServer.getUniqueID(),authToken,remoteFilePath,fileName+".mp4","");
            waitWebSocketResponce();
        }
        Log.i(TAG,"Web socket get upload token :"+(uploadToken != null && !uploadToken.isEmpty()));
        // Saves both tokens into the database row for this task's uid before reporting success.
        if(uploadToken != null && !uploadToken.isEmpty()){
            VideoUploadDatabaseManager videoUploadDatabaseManager = new VideoUploadDatabaseManager(mContext);
            videoUploadDatabaseManager.updateAuthAndUploadToken(authToken,uploadToken,uid);
        }else{
            return false;
        }
        return true;
    }

    /**
     * Must hold the lock to call wait. Returns on notifyAll, on the 5000 ms timeout or on
     * interrupt; the interrupt is printed and swallowed, so callers cannot tell these cases apart.
     */
    private void waitWebSocketResponce() {
        try {
            synchronized (webSocketResultLock){
                webSocketResultLock.wait(5000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnResultListener(int status, Object object) {
        Log.i(TAG, "OnResultListener status :" + status);
        if(!isCancelled()){
            switch (status){
                case 0:
                    Log.i(TAG, "CONNECT_SUCCESS");
                    break;
                case 2:
                    uploadToken = (String)object;
                    Log.i(TAG, "ACQUIRE_NEW_UPLOAD_TOKEN");
                    break;
                case 3:
                    Log.i(TAG, "END_UPLOAD_TOKEN");
                    return;
                case 5:
                    Log.i(TAG, "ERROR_OCCURED");
                    // Only records the websocket error; uploadToken stays unset, so doPrepareTask
                    // then fails on the empty-token check.
                    setErrorCode(ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR);
                    break;
                default:
                    break;
            }
            synchronized (webSocketResultLock){
                webSocketResultLock.notifyAll();
            }
        }
    }

    @Override
    protected boolean doExecuteTask() {
        try {
            Log.i(TAG, "doExecuteTask");
            if (SystemConfig.isWiFiOnlyState(mContext, networkPolicy)) {
                updateStatus(10);
                setErrorCode(ErrorCode.FAILED_SETTING_WIFI_ONLY);
                return false;
            }
            initHttpClient();
            Log.i(TAG, "finished initHttpClient");
            this.setNetworkDisConnectTime(-1);
            boolean uploadResult = uploadFiletoServer();
            Log.i(TAG, "finished uploadFileToServer result : "+uploadResult);
            if(uploadResult){
                updateStatus(1);
                setErrorCode(ErrorCode.SUCCESS);
                return true;
            }
            if(errorCode == ErrorCode.FAILED_UPLOAD_FILE_NOT_FOUND){
                updateStatus(15);
                setErrorCode(ErrorCode.FAILED_UPLOAD_FILE_NOT_FOUND);
            }else{
                if (SystemConfig.isWiFiOnlyState(mContext, networkPolicy)) {
                    updateStatus(10);
                    setErrorCode(ErrorCode.FAILED_SETTING_WIFI_ONLY);
                } else {
                    if (mCancel) {
                        updateStatus(5);
                        setErrorCode(ErrorCode.CANCELED);
                    }
                }
            }
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            updateStatus(6);
            setErrorCode(ErrorCode.FAILED_EXCEPTIONTHROWN);
        }finally {
            // Runs on success, failure and exception alike, so the connection manager is always
            // released and observers are always marked changed.
            deinitHttpClient();
            Log.i("HK0309", this + " doPrepareTask");
            setChanged();
            DebugLog.log("--------");
        }
        return false;
    }

    @Override
    protected void doCancelNetwork() {
        new Thread() {
            public void run(){
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
                deinitHttpClient();
            }
        }.start();

    }

    public boolean isCancelled(){
        return mCancel;
    }

    /**
     * Without a session, http uses port 8080 and https uses 443; with a session, both schemes use
     * the session port. The pool allows 10 connections in total and 3 per route. Turning
     * expect-continue off sends the body without waiting for a 100 Continue reply.
     */
    private void initHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        if(mSession == null){
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), 443));
        } else{
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), mSession.getPortInt()));
        }
        mHttpParams = new BasicHttpParams();
        mHttpParams.setParameter("http.conn-manager.max-total", Integer.valueOf(10));
        mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
        mHttpParams.setParameter("http.protocol.expect-continue", Boolean.valueOf(false));
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
        if (mSession.getSSL().equals("http://")) {
            if (mSession.getServerHost().equals("127.0.0.1"))
                HttpConnectionParams.setSoTimeout(mHttpParams, 120000);
            else
                HttpConnectionParams.setSoTimeout(mHttpParams, 60000);
        }
        else
            HttpConnectionParams.setSoTimeout(mHttpParams, 120000);
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
        mHttpContext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * Setting the field to null after shutdown makes any further call do nothing.
     */
    private synchronized void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    /**
     * Returns true on HTTP 200 with an empty body, or when the first reported file status is not
     * one of the listed negative codes. Returns false for a missing local file, a non-200 reply, a
     * listed status, a parse failure or any exception. Only the missing-file case sets
     * FAILED_UPLOAD_FILE_NOT_FOUND here.
     */
    private boolean uploadFiletoServer() {
        Log.i(TAG, "uploadFiletoServer ");
        try {
            // Must match the boundary that UploadFileEntity writes into the body.
            String boundary = "*****";
            File uploadFile = new File(localFilePath);
            if (uploadFile.exists()) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;
                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                String http = "http";
                if (mSession.getSSL().equals("https://")) {
                    http = "https";
                }
                String contentString = String.format("&sid=%s&token=%s", mSession.getSid(), uploadToken);
                String destUrl = String.format("%s://%s:%s/photo/api/%s?", http, mSession.getServerHost(), Integer.valueOf(mSession.getPortInt()), "stream.php");
                destUrl = destUrl + contentString;
                // session id and upload token are left out of the log
                DebugLog.log("destUrl =" + destUrl.substring(0, destUrl.indexOf('?') + 1));
                // Only when validNASFWversion accepts the session firmware against 4.2.0 does the
                // URL get the modification time in whole seconds, prefixed with '@' and
                // URL-encoded: a lastModified of 5000 ms becomes @5, sent as %405.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                    uploadFile.lastModified();
                    String lasmod = "@" + Long.toString(uploadFile.lastModified() / 1000);
                    String query = URLEncoder.encode(lasmod, "utf-8");
                    destUrl = destUrl + "&mtime=" + query;
                }
                boolean isPhoto = false;
                // A MIME type that starts with image makes the part header say image/; anything
                // else, including an unknown type, says video/.
                String MIMEType = getMimeType(localFilePath);
                if(MIMEType != null && MIMEType.startsWith("image")){
                    isPhoto = true;
                }
                mHttpPost = new HttpPost(destUrl);
                UploadFileEntity uploadFileEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary,isPhoto);
                // Not chunked, so the Content-Length header comes from
                // UploadFileEntity.getContentLength.
                uploadFileEntity.setChunked(false);
                uploadFileEntity.setContentEncoding("UTF-8");
                long contentLength = uploadFileEntity.getContentLength();
                DebugLog.log("contentLength: " + contentLength);
                mHttpPost.setEntity(uploadFileEntity);
                HttpResponse httpResponse = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == 200) {
                    // Reads the reply one byte at a time and appends each byte as a char. A cancel
                    // stops the read early, and the partial text is still parsed.
                    InputStream is = httpResponse.getEntity().getContent();
                    StringBuffer sb = new StringBuffer();
                    int outputcount = 1;
                    int line = 0;
                    while (!mCancel && (line = is.read()) != -1) {
                        outputcount++;
                        if (outputcount % 100 == 0)
                            System.gc();
                        sb.append((char) line);
                    }//end while
                    String response =  sb.toString().trim();
                    DebugLog.log("response:" + response);
                    if(!response.isEmpty()){
                        try {
                            // Unknown JSON fields are ignored and property names match regardless
                            // of case.
                            ObjectMapper mObjectMapper = new ObjectMapper();
                            mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            mObjectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                            PSCameraVideoUploadResponse uploadResponse = mObjectMapper.readValue(response, PSCameraVideoUploadResponse.class);
                            // Only the first entry of files is checked; an empty list counts as
                            // success.
                            if(uploadResponse.getFiles().size() >0 ){
                                PSCameraVideoUploadResponse.uploadResult uploadResult = uploadResponse.getFiles().get(0);
                                DebugLog.log(String.format("uploadResult, response: %d, file:%s", uploadResult.getStatus(), uploadFile.getName()));
                                // Statuses -1 to -4 and -6 mean a parameter error and -5 means the
                                // merge job is closed; any other status, including 0, falls
                                // through to success.
                                switch (uploadResult.getStatus()) {
                                    case -6:
                                    case -4:
                                    case -3:
                                    case -2:
                                    case -1:
                                        setErrorCode(ErrorCode.FAILED_UPLOAD_PARA_ERROR);return false;
                                    case -5:
                                        setErrorCode(ErrorCode.FAILED_UPLOAD_MERGE_JOB_CLOSED);return false;
                                }
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed returns false without setting any
                            // error code.
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                    return true;
                }
                // A non-200 reply is only logged and ends in the final return false.
                DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
            }else{
                // Local Upload File not found.
                setErrorCode(ErrorCode.FAILED_UPLOAD_FILE_NOT_FOUND);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String replaceBlank(String str) {
        if (str.contains("+")) {
            return str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Builds a multipart body with a single files[] part: a text header, the raw file bytes, then
     * the closing boundary. The boundary in the content type must match the one it writes.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public UploadFileEntity(File file, String contentType,boolean isPhoto) {
            this.mFile = file;
            setContentType(contentType);
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            String extention = "";
            String path = mFile.getName();
            // The extension is taken only when the dot is neither the first nor the last
            // character: a.MP4 gives mp4, while .hidden and clip. give an empty extension and a
            // bare video/ or image/ type.
            int lastdotIndex = path.lastIndexOf('.');
            if (lastdotIndex > 0 && lastdotIndex < (path.length() - 1)) {
                extention = path.substring(lastdotIndex + 1).toLowerCase();
            }
            String contentTypeString = "Content-Type: image/";
            if(!isPhoto){
                contentTypeString = "Content-Type: video/";
            }
            // For a video named clip.mp4 this is --*****, CRLF, Content-Disposition:
            // form-data;name="files[]";filename="clip.mp4", CRLF, Content-Type: video/mp4, then
            // two CRLFs.
            this.mRequestHeader = (twoHyphens + boundary + lineEnd + "Content-Disposition: form-data;name=\"files[]\";filename=\"" + path + "\"" + lineEnd + contentTypeString+extention  + lineEnd  + lineEnd);
            // The closing boundary: CRLF, --*****--, CRLF, 13 ASCII bytes in all.
            this.mRequestTailer = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {
            // Returns only the file bytes, without the multipart header and trailer; the body the
            // client sends comes from writeTo.
            return new FileInputStream(this.mFile);
        }

        /**
         * The header's UTF-8 byte count, plus the file length, plus the trailer's char count,
         * which equals its byte count because it is ASCII. A 110-byte header, a 1,000,000-byte
         * file and the 13-byte trailer give 1,000,123. Returns -1 if the encoding step throws.
         */
        public long getContentLength() {
            long l = -1;
            try {
                byte[] headerByteArray = mRequestHeader.getBytes("UTF-8");
                int requestHeaderLength = headerByteArray.length;
                return requestHeaderLength + this.mFile.length() + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return l;
        }

        /**
         * Repeatable because each writeTo opens a new FileInputStream on the file.
         */
        public boolean isRepeatable() {
            return true;
        }

        public boolean isStreaming() {
            return false;
        }

        /**
         * Writes the header, then the file in reads of up to 4096 bytes, then the trailer. After
         * each write it updates the byte count and the average speed, which is bytes sent divided
         * by the seconds since the write began. The loop stops at end of file, on cancel, or once
         * the count reaches the total length recorded when the upload started; a 10,000-byte file
         * goes out as 4096, 4096 and 1808 bytes.
         */
        public void writeTo(OutputStream outStream) throws IOException {
            if (outStream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream inputstream = new FileInputStream(this.mFile);
            try {
                long startPeriod = SystemClock.uptimeMillis();
                mTransferedFileLengthInBytes = 0;
                int inputcount = 1;
                int maxBufferSize = 4096;
                byte[] buffer = new byte[maxBufferSize];
                int bytesRead;
                outStream.write(mRequestHeader.getBytes("UTF-8"));
                while (!mCancel && ((bytesRead = inputstream.read(buffer)) != -1)
                        && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) {
                    inputcount++;
                    // The counter starts at 1 and is incremented before the test, so the first gc
                    // comes after 99 chunks and then every 100 more.
                    if (inputcount % 100 == 0) {
                        System.gc();
                    }
                    outStream.write(buffer, 0, bytesRead);
                    mTransferedFileLengthInBytes += bytesRead;
                    float elapseTimeInSeconds = (SystemClock.uptimeMillis() - startPeriod) / 1000f;
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
                }
                // The trailer is written even after a cancel stops the loop early, and it uses the
                // default charset, which is harmless because it is plain ASCII.
                outStream.write(mRequestTailer.getBytes());
                outStream.flush();
            } finally {
                // Closes the client's output stream as well as the file stream, even when a write
                // throws.
                outStream.close();
                inputstream.close();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Override
    protected void doEndTask(){
        Log.i(TAG,"doEndTask  status:"+status+"  isEndOfSeqeuence :"+isEndOfSequence);

        if(status == 1){
            if(isEndOfSequence){
                VideoUploadWebSocketManager socketManager = VideoUploadWebSocketManager.getInstance();
                if(socketManager.checkConnection(mServer.getUniqueID())){
                    // exist websocket connenction
                }

                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run(){
                        Toast.makeText(mContext, mContext.getString(R.string.str_upload_complete), Toast.LENGTH_LONG).show();
                    }
                });
            }
            File uploadFile = new File(localFilePath);
            try {
                // forceDelete throws IOException when the file is already gone or cannot be
                // deleted; the exception is printed and the task still ends normally.
                FileUtils.forceDelete(uploadFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void cancel() {
        super.cancel();
        new Thread(new Runnable() {
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        }).start();

        if (mCommandResultController != null)
            mCommandResultController.cancel();
    }

    /**
     * Looks up the server by uid through a controller opened on qhoto_db with version 4; a null
     * result makes doPrepareTask fail with FAILED_INVALID_PARAM.
     */
    protected static QCL_Server getServerByID(Context context, String serverUid) {
        QBW_ServerController serverController = new QBW_ServerController(context, "qhoto_db", 4);
        return serverController.getServer(serverUid);
    }

    /**
     * Turns on forced session verification on the singleton session manager, then acquires a
     * session for the server, using photoStationAPI for authentication. Errors are reported
     * through controller, which doPrepareTask checks afterwards.
     */
    protected static QCL_Session getSession(Context context, QCL_Server server, PhotoStationAPI photoStationAPI, boolean getClouldConnectionInfo, QBW_CommandResultController controller) {
        QBW_SessionManagerConfiguration configuration = new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(photoStationAPI).build();
        QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
        return QBW_SessionManager.getSingletonObject().acquireSession( server, false, false, controller, configuration);
    }

    /**
     * Maps the file extension of the path through Android's MimeTypeMap, for example a.jpg to
     * image/jpeg. An extension the map does not know gives null, which the caller treats as a
     * video.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public boolean isEndOfSequence() {
        return isEndOfSequence;
    }

    public void setEndOfSequence(boolean endOfSequence) {
        isEndOfSequence = endOfSequence;
    }

    /**
     * The size recorded in the constructor, or the size reset when uploadFiletoServer starts; 0
     * when the file did not exist.
     */
    public long getLocalFileLength() {
        return mTotalFileLengthInBytes;
    }
}
