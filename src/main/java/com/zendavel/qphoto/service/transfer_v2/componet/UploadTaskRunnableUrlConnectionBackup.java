/*
 * Uploads one local file to the photo server as a single multipart/form-data POST over
 * HttpURLConnection, run as a TaskRunnable with prepare, execute and end phases. doPrepareTask
 * checks the file, the network policy, the server and the session, and fills mServer, mSession and
 * uploadFile. doExecuteTask uses those fields to build the upload.php URL and passes it to the
 * inner UploadEntity, which streams the file and reports progress to observers. doEndTask then
 * acts on a successful upload in one of two ways: it records album uploads in the transfer
 * database, or it caches a thumbnail for instant uploads and deletes the local file. cancel may be
 * called from another thread; it calls super.cancel and aborts whichever UploadEntity is current.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 此類是用httpurlconnection 來 upload file 
 * */
class UploadTaskRunnableUrlConnectionBackup extends TaskRunnable {

    /**
     * Created fresh in doPrepareTask for the login call; cancel() also cancels it, so a pending
     * login can be interrupted.
     */
    QBW_CommandResultController mCommandResultController;
    protected final int UPDATE_PERIOD_MILLIS = 250;//progress update time.
    File uploadFile = null;
    QCL_Server mServer = null;
    QCL_Session mSession = null;
    /**
     * The progress counters are reset at the start of every uploadFileToServer call and updated
     * chunk by chunk in UploadEntity.uploadFile.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;
    /**
     * Written by uploadFileToServer and read by cancel on another thread; it stays null until the
     * URL has been built, so an early cancel has no connection to abort.
     */
    private UploadEntity uploadEntity = null;

    public UploadTaskRunnableUrlConnectionBackup(Context context, TransferTask task) {
        super(context, task);
    }

    /**
     * Runs the checks in a fixed order and returns false at the first one that fails, leaving
     * errorCode set for the caller. The later upload relies on mServer, mSession and uploadFile
     * being filled here.
     */
    @Override
    protected boolean doPrepareTask() {

        // Observers get the status change before any check runs, so they see the task as started
        // even if preparation then fails.
        mTask.status = 3;
        TaskResult exeTaskIntent = new TaskResult(ErrorCode.UPDATE_STATUS, mTask);
        this.setChanged();
        this.notifyObservers(exeTaskIntent);

        if (mContext == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
            errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
            return false;
        }

        uploadFile = new File(mTask.getLocalFilePath());

        if (!uploadFile.exists()) {
            errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
            return false;
        }

        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            errorCode = ErrorCode.FAILED_NO_NETWORK;
            return false;
        }

        // A Wi-Fi-only policy blocks the task unless the task itself forces a mobile transfer.
        boolean wifiOnly = SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy());
        if (wifiOnly && !mTask.force3GTransfer) {
            errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
            return false;
        }

        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());
        if (mServer == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // Either flag marks the server's certificate as accepted; UploadEntity.init later reads
        // this through mSession.getServer().
        if (mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass()) {
            mServer.setSslCertificatePass(true);
        }

        mCommandResultController = new QBW_CommandResultController();
        mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);

        // A session is rejected if it is missing, has an empty sid, or the controller reports any
        // nonzero code. After a cancel, errorCode is left as it was.
        if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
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


        // An empty remote path falls back to the session's default upload folder, so the URL
        // builder below always has a path to use.
        if (mTask.remoteFilePath == null || mTask.remoteFilePath.isEmpty()) {
            mTask.remoteFilePath = mSession.getDefaultUploadPath();
        }

        return true;
    }

    /**
     * Any exception that escapes the upload is mapped to FAILED_EXCEPTION_THROW. A false return
     * from uploadFileToServer keeps whatever errorCode that method set.
     */
    @Override
    protected boolean doExecuteTask() {
        try {
            if (uploadFileToServer()) {
                errorCode = ErrorCode.SUCCESS;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
        }
        return false;
    }

    /**
     * A cancel takes priority over the result. Follow-up work happens only on SUCCESS, and only
     * for the two actions handled below.
     */
    @Override
    protected void doEndTask() {
        if (canceled) {
            errorCode = ErrorCode.CANCELED;

        } else if (errorCode == ErrorCode.SUCCESS) {

            if (mTask instanceof LocalAlbumUploadTask && mTask.getAction() == TransferTask.Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD) {

                String fileName = mTask.getLocalFilePath();
                // The hash of the local path is both the database key and file_id, so uploading
                // the same path again updates the existing row rather than adding one.
                int mediaID = PhotoUtils.getFileHashCode(fileName);
                ContentValues fileTransferMap = new ContentValues();
                fileTransferMap.put("server_id", mServer.getUniqueID());
                fileTransferMap.put("file_size", uploadFile.length());
                fileTransferMap.put("source_file_name", FilenameUtils.getName(fileName));
                fileTransferMap.put("destination_file_name", FilenameUtils.getName(fileName));
                fileTransferMap.put("from_path", fileName);
                fileTransferMap.put("to_path", mTask.getRemoteFilePath());
                fileTransferMap.put("task_status", 2);
                fileTransferMap.put("task_action", mTask.getAction());
                fileTransferMap.put("insert_time", QCL_HelperUtil.getDateTimeNow());
                fileTransferMap.put("modify_time", QCL_HelperUtil.getDateTimeNow());
                fileTransferMap.put("complete_time", QCL_HelperUtil.getDateTimeNow());
                fileTransferMap.put("album_id", ((LocalAlbumUploadTask) mTask).getBucketId());
                fileTransferMap.put("file_id", mediaID);
                FileTransferDB.getInstance(mContext).backUpToNas().insertOrUpdate(String.valueOf(mediaID), fileTransferMap);

                IOnListItemListener itemListener = QPhotoManager.getInstance().getOnNasFileListItemListener();
                if (itemListener != null) {
                    itemListener.onListSubThumbnailChanged(fileName, 2);
                }
            } else if (mTask.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {

                // For instant uploads, the local image is first loaded to make a cached thumbnail,
                // and the file is removed in both callbacks.
                String fileName = mTask.getLocalFilePath();
                final File localfile = new File(fileName);
                //創建快取資料夾
                ExtraThumbnailHelper.checkCacheFolder(mContext);

                // Both callbacks return false, which under Glide's RequestListener contract lets
                // the normal target handling go on. The file is deleted whether or not the load
                // succeeds.
                PhotoDisplayUtil.getInstance().loadLocalImage(localfile, new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        //例外，將上傳的檔案刪除
                        deleteUploadFile();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        //此時thumbnail完成, 刪除上傳檔案
                        deleteUploadFile();
                        //儲存
                        ExtraThumbnailHelper.saveCacheFile(mContext, localfile.getName(), resource);
                        return false;
                    }
                });

            }

        }
    }

    /**
     * FileUtils.forceDelete throws if the file cannot be removed; that error is only printed, so
     * doEndTask still finishes.
     */
    private void deleteUploadFile() {
        try {
            FileUtils.forceDelete(uploadFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * super.cancel runs first so the upload loop sees canceled. abort runs on a new thread, so
     * cancel returns without waiting for the stream to close or the connection to drop.
     */
    @Override
    public void cancel(int errorId) {
        super.cancel(errorId);
        // The field is copied into a local variable so the thread aborts the entity that existed
        // when cancel was called.
        final UploadEntity entity = uploadEntity;
        if (entity != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    entity.abort();//斷開http链接
                    uploadEntity = null;
                }
            }).start();
        }

        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }

    /**
     * Returns true once the request body has been sent and finish() got a 200, whatever the
     * response text says. A non-200 reply or any I/O error is caught here, sets
     * FAILED_EXCEPTION_THROW, and returns false.
     */
    private boolean uploadFileToServer() {

        DebugLog.log("uploadFileToServer() called");
        boolean result = false;
        try {
            if (uploadFile.exists()) {

                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;

                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

                String protocol = "http";
                String apiURL = "";
                String hValue = PathInfoWrapper.getUserPolicyByPath(mTask.getRemoteFilePath());

                // The scheme follows the session's SSL prefix and defaults to http.
                if (mSession.getSSL().equals("https://")) {
                    protocol = "https";
                }

                // With an album id, the album is added to the query; the destination folder d is
                // sent only when the firmware passes the 4.2.0 check. Without an album, d is sent
                // whenever the remote path is non-empty.
                if (mTask.getAlbumId() != null && !mTask.getAlbumId().isEmpty()) {
                    //3.0 upload api
                    apiURL = protocol + String.format("://%s:%s/photo/api/upload.php?ver=3.0&album=%s&sid=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mTask.getAlbumId(), mSession.getSid(), hValue);

                    if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion()) && !mTask.getRemoteFilePath().isEmpty()) {
                        // For example, "/Photos/My Trip" is encoded by URLEncoder to
                        // "%2FPhotos%2FMy+Trip", and replaceBlank turns it into
                        // "%2FPhotos%2FMy%20Trip".
                        String encPath = replaceBlank(URLEncoder.encode(mTask.getRemoteFilePath(), "UTF-8"));
                        apiURL += "&d=" + encPath;
                    }
                } else {

                    //3.0 upload api
                    apiURL = protocol + String.format("://%s:%s/photo/api/upload.php?ver=3.0&sid=%s&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), hValue);

                    if (!mTask.getRemoteFilePath().isEmpty()) {
                        String encPath = replaceBlank(URLEncoder.encode(mTask.getRemoteFilePath(), "UTF-8"));
                        apiURL += "&d=" + encPath;
                    }
                }


                // lastModified is in milliseconds and is cut to whole seconds with an "@" prefix.
                // For example, 5000 ms becomes "@5", which is sent as mtime=%405.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                    //3.0 upload api
                    long mTime = uploadFile.lastModified();
                    Long getSeconds = mTime / 1000;
                    String mtimeStr = "@" + Long.toString(getSeconds);

                    apiURL += "&mtime=" + URLEncoder.encode(mtimeStr, "utf-8");
                }

                MimeHelper.getMimeType(mTask.getLocalFilePath());
                // The entity is stored in the field before init opens the connection, so a cancel
                // from this point on can abort it.
                uploadEntity = new UploadEntity(apiURL, mTask.getLocalFilePath(), mTask.getName(), mTask.getMineType());
                uploadEntity.init();
                String response = uploadEntity.doUpload();
                DebugLog.log("uploadFileToServer() response :" + response);
                result = true;

            }
        } catch (Exception e) {
            DebugLog.log(e);
            errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
        }
        return result;
    }


    /**
     * URLEncoder encodes a space as "+"; this swaps each "+" for "%20". A literal plus in the path
     * has already become "%2B" at that point, so it is left alone.
     */
    private String replaceBlank(String str) {
        if (str.contains("+"))
            return str.replace("+", "%20");
        else return str;
    }


    /**
     * Holds one multipart request. init must run before doUpload, because init opens the
     * connection and the output stream that doUpload writes to.
     */
    private class UploadEntity {
        private String lineEnd = "\r\n";
        private String twoHyphens = "--";
        private String boundary = "*****";
        String url;
        String fileName;
        String path;
        String mime;
        String requestHeader = "", requestTail = "";
        HttpURLConnection urlConnection = null;
        OutputStream outStream = null;


        UploadEntity(String url, String path, String fileName, String mime) {
            this.url = url;
            this.fileName = fileName;
            this.path = path;
            this.mime = mime;
        }

        public void init() throws IOException {

            if (mSession.getSSL().equals("http://")) {
                urlConnection = (HttpURLConnection) new URL(url)
                        .openConnection();
            } else {
                urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                HttpsURLConnection httpsConn = (HttpsURLConnection) urlConnection;
                CommonResource.setConnectionInfo(httpsConn, mSession.getServer().getUniqueID(), mSession.getServer().isSslCertificatePass(), null);
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Login methods 5 and 6 get 120-second connect and read timeouts; every other method
            // gets 60 seconds.
            if (mSession.getLoginMethod() == 5
                    || mSession.getLoginMethod() == 6) {
                urlConnection.setReadTimeout(120000); // milliseconds
                urlConnection.setConnectTimeout(120000); // milliseconds

            } else {
                urlConnection.setReadTimeout(60000); // milliseconds
                urlConnection.setConnectTimeout(60000); // milliseconds
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            // The header is the boundary line, then the files[] part headers with the file name
            // and MIME type, then a blank line that ends the part headers.
            requestHeader = twoHyphens + boundary + lineEnd;
            requestHeader += "Content-Disposition: form-data;name=\"files[]\";filename=\""
                    + fileName + "\"" + lineEnd;
            requestHeader += "Content-Type:" + mime + lineEnd;
            requestHeader += lineEnd;

            requestTail = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
            long fileLength = mTask.getLocalFileLength();
            // The length is header bytes plus the task's file length plus the tail. For example, a
            // 52-byte header, a 1000-byte file and an 11-byte tail give 1063. In fixed-length mode
            // the bytes written must equal this exactly.
            long streamLength = requestHeader.getBytes().length + fileLength
                    + requestTail.length();
            urlConnection.setFixedLengthStreamingMode(streamLength);
            // Getting the output stream here opens the connection, so network errors can already
            // surface from init.
            outStream = urlConnection.getOutputStream();
        }

        /**
         * The order is header, file bytes, tail, then close. The stream must be closed before
         * finish reads the response.
         */
        public String doUpload() throws IOException {
            outStream.write(requestHeader.getBytes());
            uploadFile();
            outStream.write(requestTail.getBytes());
            outStream.flush();
            outStream.close();
            return finish();
        }

        private void uploadFile() throws IOException {
            File pathFile = new File(path);
            FileInputStream finput = new FileInputStream(pathFile);
            try {
                long uploadStartTime = SystemClock.uptimeMillis();
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                // read bytes from the input stream and write them in the chunks
                int count = 1;
                long lastUpdateTimeMillis = -1;
                // The loop ends on cancel, at end of file, or once the counted bytes reach the
                // total taken from uploadFile.length().
                while (!canceled && ((bytesRead = finput.read(buffer)) != -1) && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) {
                    if ((++count % 100) == 0)
                        System.gc();
                    outStream.write(buffer, 0, bytesRead);
                    // Update progress
                    mTransferedFileLengthInBytes += bytesRead;
                    long currentTimeMillis = SystemClock.uptimeMillis();
                    // The average speed is the bytes sent so far over the elapsed seconds. For
                    // example, 8192 bytes after 2000 ms gives 4096 bytes per second.
                    mAverageTransferSpeedInBytesPerSecond = ((float) mTransferedFileLengthInBytes) / ((float) (currentTimeMillis - uploadStartTime) / 1000.0f);

                    // Progress is sent on the first chunk, on the chunk that reaches the total,
                    // and otherwise at most once every UPDATE_PERIOD_MILLIS, which is 250 ms.
                    if ((lastUpdateTimeMillis == -1)
                            || (mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                            || ((currentTimeMillis - lastUpdateTimeMillis) > UPDATE_PERIOD_MILLIS)) {
                        lastUpdateTimeMillis = currentTimeMillis;
                        SpeedSummary speedSummary = new SpeedSummary(mTransferedFileLengthInBytes, mTotalFileLengthInBytes, mAverageTransferSpeedInBytesPerSecond);
                        TaskResult runningTaskIntent = new TaskResult(ErrorCode.UPDATE_STATUS, mTask, speedSummary);
                        UploadTaskRunnableUrlConnectionBackup.this.setChanged();
                        UploadTaskRunnableUrlConnectionBackup.this.notifyObservers(runningTaskIntent);
                    }
                }
            } finally {
                finput.close();
            }
        }

        public String finish() throws IOException {
            StringBuffer sb = new StringBuffer();
            // getResponseCode waits for the server's reply. The headers are only logged.
            int responseCode = urlConnection.getResponseCode();


            Map<String, List<String>> map = urlConnection.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                DebugLog.log("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
            }
            // Only 200 counts as success: the body is read line by line and joined without line
            // breaks. Any other code throws, and uploadFileToServer turns that into a failure.
            if (responseCode == 200) {
                InputStream is = new BufferedInputStream(
                        urlConnection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    sb.append(readLine);
                }
                br.close();
                urlConnection.disconnect();
                return sb.toString();

            } else {
                throw new IOException("Server returned non-OK status: " + responseCode);
            }
        }

        public String getContent(InputStream inputStream) throws Exception {
            Scanner scanner = new Scanner(inputStream);
            return scanner.useDelimiter("/z").next();
        }

        /**
         * Closing the stream and disconnecting makes any write still blocked in uploadFile fail;
         * that failure is caught in uploadFileToServer.
         */
        public void abort() {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

    }
}
