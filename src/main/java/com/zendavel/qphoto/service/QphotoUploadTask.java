/*
 * Uploads one local photo or video file to a photo server as a single multipart HTTP POST, run as
 * a Callable so an executor can drive it. Callers fill in the server, file item, source path,
 * album, policies and context through setters before call(). call() validates them, applies the
 * network and Wi-Fi-only rules, acquires a session through the shared QBW_SessionManager, builds a
 * per-upload HTTP client, and streams the file through an inner entity that advances the shared
 * progress and speed fields. cancel() may run on another thread: it sets mCancel, which the write
 * and response loops poll, and aborts the request in flight. Every outcome, early returns and
 * exceptions included, reaches Observers as a QphotoTaskResult.
 */
package com.zendavel.qphoto.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Observers receive the finished QphotoTaskResult from call(). The progress, speed and cancel
 * fields are shared between the thread running call(), whose HTTP write loop updates them, and any
 * thread that reads progress or calls cancel().
 */
public class QphotoUploadTask extends Observable implements Callable<QphotoTaskResult> {

    // <editor-fold desc="Type Defs">
    public interface OnUploadTaskListener {
        /**
         * Receives each value passed to setAverageSpeed, in bytes per second, before the task
         * stores it. The write loops assign the speed field directly, so their updates do not
         * reach this callback.
         */
        void onUploadTask(float avgspeed);
    }
    // </editor-fold>

    private QCL_Server mServer = null;
    private FileItem mFileItem = null;
    private QCL_Session mSession = null;

    private String mSrcFileName = "";
    private String mDstFolderPath = "";
    private String mUploadId = "";
    private String mTempDstRootFolderPath = "";

    private String mAlbumId = "";
    private String mBucketId = "";

    /**
     * Counts file content bytes written so far, not the multipart header or tailer. call(),
     * uploadFiletoServer() and UploadFileEntity.writeTo reset it to 0, and the write loops add
     * each buffer to it.
     */
    private long mTransferedFileLengthInBytes = 0;

    /**
     * Serves as the denominator for getProgress and as the cap that ends the write loops. It is
     * taken from the file length in setLocalFileName and again at the start of uploadFiletoServer.
     */
    private long mTotalFileLengthInBytes = 0;
    /**
     * Holds cumulative bytes divided by seconds since the write loop began, recomputed after every
     * buffer.
     */
    private float mAverageTransferSpeedInBytesPerSecond = 0;
    private long mFileLastModifiedTime = 0;

    /**
     * Only the value 1 lets the Wi-Fi-only preference take effect, both before the upload and when
     * a cancelled upload is classified.
     */
    private int mNetworkPolicy = 0;
    private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

    private Context mContext = null;
    /**
     * Set by cancel() and cleared at the start of call(). Both entity write loops and the response
     * read loop poll it, and call() uses it afterwards to tell a cancelled upload from a failed
     * one.
     */
    private boolean mCancel = false;
    private HttpClient mHttpClient = null;
    /**
     * Holds the request being sent so that cancel() can abort it; cancel() then sets it to null.
     */
    private HttpPost mHttpPost = null;

    private HttpParams mHttpParams;
    private HttpContext mHttpContext;
    private ThreadSafeClientConnManager mClientConnectionManager;
    /**
     * A new controller is created in each call() and passed to acquireSession. Its error code then
     * decides between AUTHFAILED, FAILED_SSLCERTIFICATE and FAILED, and cancel() forwards to its
     * cancel().
     */
    private QBW_CommandResultController mCommandResultController = null;
    /**
     * Passed to acquireSession and cleared right after, so only the first call() following retry()
     * passes true.
     */
    private boolean mGetCloudLinkInfo = false;

    private boolean mForce3GTransfer = false;
    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * When true, call() marks the server as having passed the SSL certificate check before
     * acquiring a session.
     */
    private boolean isSSLCertificatePass = false;
    /**
     * Selects what call() does after a successful upload. MYPHOTO_UPLOAD records the file in the
     * backup database, and CAMERA_UPLOAD deletes the local file.
     */
    protected TransferTaskParam.ActionTodo mActionTodo = TransferTaskParam.ActionTodo.NONE;
    protected String flagAddAt = null;
    private int cameraCount;

    private OnUploadTaskListener mOnUploadTaskListener = null;

    public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    public static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;
    public static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    public static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
    public static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;

    /**
     * Every field is filled through setters. call() returns INVALIDPARAM when the server, source
     * file name, file item or context is missing.
     */
    public QphotoUploadTask() {
    }

    /**
     * Returns a new QCL_Server built from mServer rather than the field itself.
     */
    public QCL_Server getServer() {
        QCL_Server server = null;
        server = new QCL_Server(mServer);
        return server;
    }

    public void setServer(QCL_Server srv) {
        mServer = new QCL_Server(srv);
    }

    public FileItem getFileItem() {
        FileItem fileItem = null;
        fileItem = mFileItem;
        return fileItem;
    }

    public void setFileItem(FileItem fileItem) {
        mFileItem = fileItem;
    }

    public QCL_Session getUser() {
        QCL_Session usr = null;
        usr = mSession;
        return usr;
    }

    /**
     * A null argument is stored as null; otherwise a new QCL_Session is built from it. call()
     * replaces mSession with the session it acquires, so this value matters only until then.
     */
    public void setUser(QCL_Session usr) {
        if (usr != null) {
            mSession = new QCL_Session(usr);
        } else {
            mSession = null;
        }
    }

    public String getServerHost() {
        return mServer != null ? mServer.getHost() : null;
    }

    public String getServerName() {
        return mServer != null ? mServer.getName() : null;
    }

    public String getLocalFileName() {
        return new String(mSrcFileName);
    }

    /**
     * The total length is refreshed only when the file exists. For a missing path the previous
     * total stays, and uploadFiletoServer later returns false without sending anything.
     */
    public void setLocalFileName(String srcFileName) {
        mSrcFileName = new String(srcFileName);

        File uploadFile = new File(mSrcFileName);
        if (uploadFile.exists()) {
            mTotalFileLengthInBytes = uploadFile.length();
        }
    }

    /**
     * A null argument becomes the empty string, which makes uploadFiletoServer choose the URL
     * without an album.
     */
    public void setAlbumId(String albumID) {
        if (albumID == null) {
            mAlbumId = "";
        } else {
            mAlbumId = new String(albumID);
        }
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketId(String BucketId) { mBucketId = BucketId; }

    public String getRemoteFolderPath() {
        String targetFolder = "";
        return new String(targetFolder);
    }

    /**
     * Gives an integer percent truncated toward zero. For example, 512 of 2048 bytes gives 0.25
     * and then 25, and 2047 of 2048 gives 99. While the total is 0 or less, the result stays 0 and
     * no division happens.
     */
    public int getProgress() {
        int progress = 0;
        if (mTotalFileLengthInBytes > 0) {
            float perc = (float) mTransferedFileLengthInBytes / (float) mTotalFileLengthInBytes;
            progress = (int) (perc * 100);
        }
        return progress;
    }

    public long getTransferedFileLengthInBytes() {
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes) {
        mTransferedFileLengthInBytes = transferedFileLengthInBytes;
    }

    public long getTotalFileLengthBytes() {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthBytes(long TotalFileLengthInBytes) {
        mTotalFileLengthInBytes = TotalFileLengthInBytes;
    }

    public float getAverageSpeed() {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * The listener is notified before the field changes. During the callback it therefore receives
     * the new value as its argument while getAverageSpeed still returns the old one.
     */
    public void setAverageSpeed(float averageSpeed) {
        if (mOnUploadTaskListener != null)
            mOnUploadTaskListener.onUploadTask(averageSpeed);

        mAverageTransferSpeedInBytesPerSecond = averageSpeed;
    }

    public int getNetworkPolicy() {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int nwPolicy) {
        mNetworkPolicy = nwPolicy;
    }

    public int getOverwritePolicy() {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int ovPolicy) {
        mOverwritePolicy = ovPolicy;
    }

    public boolean isForce3GTransfer() {
        return mForce3GTransfer;
    }

    public void setForce3GTransfer(boolean force3gTransfer) {
        mForce3GTransfer = force3gTransfer;
    }

    /**
     * Prepares the task for another call(): it marks the item WAITING, zeroes the byte counter and
     * the speed (notifying the listener with 0), and sets mGetCloudLinkInfo so the next session
     * acquisition passes true. mFileItem must already be set.
     */
    public void retry() {
        mGetCloudLinkInfo = true;
        mFileItem.mTransferStatus = FileItem.WAITING;
        setTransferedFileLengthInBytes(0);
        setAverageSpeed(0);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context ct) {
        mContext = ct;
    }

    /**
     * The abort runs on a new thread so the caller does not wait for it. The write and response
     * loops stop at their next check of mCancel, and call() reports a false upload result from a
     * cancelled task as CANCELED or FAILED_WIFI_ONLY.
     */
    public void cancel() {
        mCancel = true;

        new Thread(new Runnable() {
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        }).start();

        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }

    public boolean isCancelled() {
        return mCancel;
    }

    /**
     * Builds a new client for each upload. Without a session, http is registered on port 8080 and
     * https on port 443. With a session, both schemes use the session port, which is also the port
     * uploadFiletoServer puts in the URL.
     */
    private void initHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        if (mSession == null) {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, mServer.getUniqueID()), 443));
        } else {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, mServer.getUniqueID()), mSession.getPortInt()));
        }

        mHttpParams = new BasicHttpParams();
        // Limits the pool to 10 connections in total and 3 per route.
        mHttpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
        mHttpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(3));

        // Turns off Expect: 100-continue, so the body is sent without waiting for an interim
        // response.
        mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
        if (mSession.getSSL().equals("http://")) {
            if (mSession.getServerHost().equals("127.0.0.1")) {
                HttpConnectionParams.setSoTimeout(mHttpParams, 120000);
            } else {
                HttpConnectionParams.setSoTimeout(mHttpParams, 60000);
            }
        } else {
            HttpConnectionParams.setSoTimeout(mHttpParams, 120000);
        }

        // The connection manager is kept in a field so deinitHttpClient can shut it down. The
        // context is used by the single execute in uploadFiletoServer.
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
        mHttpContext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * Because of the null check, call() can run this right after the upload and again in its
     * finally block without shutting the manager down twice.
     */
    private void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    @Override
    public QphotoTaskResult call() {
        boolean uploadstatus = false;
        // Resets per-run state so the same task can be called again. Because mCancel is cleared
        // here, a cancel() issued before call() begins has no effect on this run.
        mCancel = false;
        DebugLog.log("+++++ QphotoUploadTask.call, flagAddAt:" + flagAddAt);
        QphotoTaskResult result = null;
        mTransferedFileLengthInBytes = 0;
        mHttpClient = null;
        mHttpPost = null;
        mCommandResultController = new QBW_CommandResultController();

        try {

            // The result is created first inside the try, so the catch block has an object to set
            // the error on.
            result = new QphotoTaskResult();
            result.mFileItem = this.mFileItem;
            mFileItem.mTransferStatus = FileItem.UPLOADING;

            //======== check server
            if (mServer == null) {
                result.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            } else if (mSrcFileName.length() <= 0) {
                result.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            } else if (mFileItem == null) {
                result.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            } else if (mContext == null) {
                DebugLog.log("mContext == null");
                result.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            } else if (QBW_SessionManager.getSingletonObject() == null) {
                result.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
                return result;
            }
            // With no network, the item is marked DONE_FAILED and FAILED is returned before any
            // session work.
            if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
                mFileItem.mTransferStatus = FileItem.DONE_FAILED;
                result.setError(QphotoTaskResult.ReturnCode.FAILED);
                return result;
            }

            DebugLog.log("mServer.getID(): " + mServer.getUniqueID());
            // Looks up the stored server record by unique ID in database "qhoto_db" at version 4.
            // When no record is found, it falls back to the in-memory server.
            QBW_ServerController svrCtr = new QBW_ServerController(mContext, "qhoto_db", 4);
            QCL_Server svr = svrCtr.getServer(mServer.getUniqueID());
            if (svr == null) {
                DebugLog.log("server is null!!!");
                svr = mServer;
            }
            // Unless the stored record has its remember-password flag set to "1", the password
            // from the server given to setServer is copied onto it.
            if (!svr.getDoRememberPassword().equals("1")) {
                svr.setPassword(mServer.getPassword());
            }
            mServer = new QCL_Server(svr);
            // The SSL pass flag comes either from setSSLCertificatePass or from the server record
            // itself.
            if (isSSLCertificatePass || mServer.isHasSSLLoginPass()) {
                DebugLog.log("QfileTaskResult call() isSSLCertificatePass == true");
                mServer.setSslCertificatePass(true);
            } else {
                DebugLog.log("QfileTaskResult call() isSSLCertificatePass == false!!");
            }

            // The Wi-Fi-only gate needs all of these: no forced transfer, the "wifi_only"
            // preference set to true, mNetworkPolicy equal to 1, and QCL_NetworkCheck reporting an
            // available network whose type is not 2. The item then becomes DONE_FAILED_WIFI_ONLY.
            // If isAvailable() returns false, the gate passes and the upload is attempted.
            if (mForce3GTransfer == false) {
                if (mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false) == true) {
                    if (mNetworkPolicy == 1) {
                        if (QCL_NetworkCheck.isAvailable()) {
                            if (QCL_NetworkCheck.getConnectiveType() != 2) {
                                mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
                                result.setError(QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return result;
                            }
                        }
                    }
                }
            }

            // The API object is created once and reused when the same task is called again.
            if (mPhotoStationAPI == null) {
                mPhotoStationAPI = new PhotoStationAPI(mContext, mServer);
            }

            QBW_SessionManagerConfiguration config = new QBW_SessionManagerConfiguration.Builder(mContext)
                    .setAuthenticationAPI(mPhotoStationAPI)
                    .build();

            // The flag is set on the shared session manager singleton, not on this task's own
            // state.
            QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);

            // acquireSession receives the controller so its error code can be checked below.
            // mGetCloudLinkInfo is cleared right after, so a true value affects this acquisition
            // only.
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, mGetCloudLinkInfo, mCommandResultController, config);
            mGetCloudLinkInfo = false;
            if (mSession != null) {
                // A session is used only when its sid is non-empty and the controller error code
                // is 0. deinitHttpClient follows the upload directly, so the pool is shut down
                // before the database and file work begins.
                if (mSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0) {
                    initHttpClient();
                    uploadstatus = uploadFiletoServer();
                    deinitHttpClient();

                    if (uploadstatus == true) {
                        mFileItem.mTransferStatus = FileItem.DONE_SUCCESS;
                        if (mActionTodo == TransferTaskParam.ActionTodo.MYPHOTO_UPLOAD) {
                            // The file hash code serves both as the database key and as the
                            // file_id column. The row has task_status 2, content_type holding the
                            // transfer status (now DONE_SUCCESS), all three timestamps set to now,
                            // and album_id taken from mBucketId, not mAlbumId.
                            int fileHashCode = PhotoUtils.getFileHashCode(mFileItem);
                            String fileName = mFileItem.getPath();

                            //=============add database
                            ContentValues values = new ContentValues();

                            values.put("server_id", mServer.getUniqueID());
                            values.put("file_size", mTotalFileLengthInBytes);
                            values.put("source_file_name", FilenameUtils.getName(fileName));
                            values.put("destination_file_name", FilenameUtils.getName(fileName));
                            values.put("from_path", fileName);
                            values.put("to_path", mFileItem.getTargetPath());
                            values.put("task_status", 2);
                            values.put("task_action", mActionTodo.ordinal());
                            values.put("content_type", mFileItem.mTransferStatus);
                            values.put("insert_time", QCL_HelperUtil.getDateTimeNow());
                            values.put("modify_time", QCL_HelperUtil.getDateTimeNow());
                            values.put("complete_time", QCL_HelperUtil.getDateTimeNow());
                            values.put("album_id", mBucketId);
                            values.put("file_id", fileHashCode);

                            BackupToNasDatabaseManager backupToNasDatabaseManager = new BackupToNasDatabaseManager(mContext);
                            backupToNasDatabaseManager.insertOrUpdate(String.valueOf(fileHashCode), values);

                            // The list listener may be absent. When present, it is told the source
                            // path with the value 2.
                            IOnListItemListener listener = QPhotoManager.getInstance().getOnNasFileListItemListener();
                            if ( listener != null) {
                                listener.onListSubThumbnailChanged(fileName, 2);
                            }
                        } else if (mActionTodo == TransferTaskParam.ActionTodo.CAMERA_UPLOAD) {
                            String fileName = mFileItem.getPath();
                            File f = new File(fileName);
                            try {
                                FileUtils.forceDelete(f);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        result.setError(QphotoTaskResult.ReturnCode.SUCCESS);
                        return result;
                    } else {
                        // If the upload failed without a cancel, the result is FAILED. After a
                        // cancel, the Wi-Fi-only conditions are checked again; if they all hold,
                        // the item becomes DONE_FAILED_WIFI_ONLY. Otherwise the result is CANCELED
                        // and the item keeps the UPLOADING status set at the start.
                        if (mCancel == false) {
                            result.setError(QphotoTaskResult.ReturnCode.FAILED);

                        } else {
                            if (mForce3GTransfer == false) {
                                if (QCL_NetworkCheck.isAvailable()) {
                                    if (QCL_NetworkCheck.getConnectiveType() != 2) {
                                        if (mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false) == true) {
                                            if (mNetworkPolicy == 1) {
                                                mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
                                                result.setError(QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                                return result;
                                            }
                                        }
                                    }
                                }
                            }
                            result.setError(QphotoTaskResult.ReturnCode.CANCELED);
                        }
                        return result;
                    }
                } else {
                    // The session was acquired but cannot be used. Controller error code 3 maps to
                    // AUTHFAILED, 41 to FAILED_SSLCERTIFICATE and anything else to FAILED. After a
                    // cancel, no error code is set here.
                    if (mCancel == false) {
                        if (mCommandResultController.getErrorCode() == 3) {
                            result.setError(QphotoTaskResult.ReturnCode.AUTHFAILED);
                        } else if (mCommandResultController.getErrorCode() == 41) {
                            result.setError(QphotoTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                        } else {
                            result.setError(QphotoTaskResult.ReturnCode.FAILED);
                        }
                    }
                    return result;
                }
            } else {
                // Applies the same error-code mapping when acquireSession returns no session.
                if (mCancel == false) {
                    if (mCommandResultController.getErrorCode() == 3) {
                        result.setError(QphotoTaskResult.ReturnCode.AUTHFAILED);
                    } else if (mCommandResultController.getErrorCode() == 41) {
                        result.setError(QphotoTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                    } else {
                        result.setError(QphotoTaskResult.ReturnCode.FAILED);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result.setError(QphotoTaskResult.ReturnCode.EXCEPTIONTHROWN);
            result.setException(e);
        } finally {
            // setChanged must come before notifyObservers, or java.util.Observable skips the
            // notification. Running both in finally means observers hear about every outcome, the
            // early returns above included.
            deinitHttpClient();
            setChanged();
            notifyObservers(result);
            DebugLog.log("--------");
        }
        return result;
    }

    /**
     * With chunkedUploadSupported fixed at false, this always delegates to the single-request
     * upload.
     */
    private boolean resumeUploadFiletoServer() {
        boolean uploadstatus = false;

        boolean chunkedUploadSupported = false;
        if (!chunkedUploadSupported) {
            uploadstatus = uploadFiletoServer();
        }

        return uploadstatus;
    }

    public void setCameraCount(int cameraCount) {
        this.cameraCount = cameraCount;
    }

    /**
     * Returns true only when the server answers 200. A missing source file, any other status, or
     * any exception returns false. The progress counter, total and speed are reset before the
     * request is built.
     */
    private boolean uploadFiletoServer() {
        DebugLog.log("uploadFiletoServer() called");
        try {
            // The boundary must match the one UploadFileEntity writes into the body, which is also
            // "*****".
            String boundary = "*****";

            File uploadFile = new File(mSrcFileName);
            if (uploadFile.exists()) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uploadFile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;


                DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

                String domainprotocol = "http";
                if (mSession.getSSL().equals("https://")) {
                    domainprotocol = "https";
                }

                String posturl = "";
                // Without an album, the URL carries the sid and the user policy as h, plus d with
                // the target path when one is set. With an album, it also carries album and
                // from=gphone, and adds d only when validNASFWversion accepts the session firmware
                // against "4.2.0".
                if (mAlbumId.isEmpty()) {
                    posturl = domainprotocol + String.format("://%s:%s/photo/api/upload.php?ver=3.0&sid=%s&h=%s",
                            mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), mFileItem.getUserPolicy());
                    if (!mFileItem.getTargetPath().isEmpty()) {
                        // URLEncoder turns spaces into "+" and a literal plus into %2B, so
                        // replaceBlank changes only former spaces. For example, "My Album/2"
                        // becomes "My+Album%2F2" and then "My%20Album%2F2".
                        String keyGBK = URLEncoder.encode(mFileItem.getTargetPath(), "UTF-8");
                        keyGBK = replaceBlank(keyGBK);
                        posturl += "&d=" + keyGBK;
                    }
                } else {
                    posturl = domainprotocol + String.format("://%s:%s/photo/api/upload.php?ver=3.0&album=%s&sid=%s&from=gphone&h=%s",
                            mSession.getServerHost(), mSession.getPortInt(), mAlbumId, mSession.getSid(), mFileItem.getUserPolicy());
                    if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                        if (!mFileItem.getTargetPath().isEmpty()) {
                            String keyGBK = URLEncoder.encode(mFileItem.getTargetPath(), "UTF-8");
                            keyGBK = replaceBlank(keyGBK);
                            posturl += "&d=" + keyGBK;
                        }
                    }
                }

                // Under the same firmware check, mtime is the file's last-modified time in whole
                // seconds, prefixed with "@" and URL-encoded. For example, 1234567 ms gives
                // "@1234", which becomes "%401234".
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
                    uploadFile.lastModified();
                    String strtime = "" + (uploadFile.lastModified() / 1000);
                    strtime = "@" + strtime;
                    strtime = URLEncoder.encode(strtime, "utf-8");
                    posturl += "&mtime=" + strtime;
                }

                boolean isPhoto = false;
                // Only the type "image" selects an image/ content type; every other type is sent
                // as video/.
                if( mFileItem.getType().equals("image") ) isPhoto = true;

                mHttpPost = new HttpPost(posturl);
                UploadFileEntity entity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary, isPhoto);
                // With chunking off, the client sends a Content-Length taken from
                // getContentLength, so that value must match what writeTo writes.
                entity.setChunked(false);
                entity.setContentEncoding("UTF-8");
                long contentLength = entity.getContentLength();
                DebugLog.log("contentLength: " + contentLength);
                mHttpPost.setEntity(entity);

                // execute blocks while the entity's writeTo streams the file, so the progress and
                // speed fields change during this call.
                HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity resEntity = response.getEntity();
                    InputStream in = resEntity.getContent();
                    StringBuffer b = new StringBuffer();
                    int outputcount = 1;
                    // The response is read one byte at a time, each byte cast to a char, until end
                    // of stream or a cancel. The text is only logged: any 200 counts as success
                    // whatever it says, including one whose reading was cut short by cancel().
                    while (mCancel == false) {
                        int ch = in.read();
                        if (ch == -1) {
                            break;
                        }

                        outputcount++;
                        // The counter starts at 1 and is incremented before the test, so System.gc
                        // runs after the 99th byte and after every 100 bytes from then on.
                        if (outputcount % 100 == 0) {
                            System.gc();
                        }
                        b.append((char) ch);
                    }
                    String responseContent = b.toString().trim();
                    DebugLog.log("response:" + responseContent);
                    return true;

                } else {
                    DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
                    return false;
                }
            }

        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Replaces every "+" with "%20"; when the string contains no "+", it is returned unchanged.
     */
    private static String replaceBlank(String str) {
        String dest = str;
        if(dest.contains("+")){
            dest = str.replace("+", "%20");
        }
        return dest;
    }

    public boolean isSSLCertificatePass() {
        return isSSLCertificatePass;
    }

    public void setSSLCertificatePass(boolean isSSLCertificatePass) {
        this.isSSLCertificatePass = isSSLCertificatePass;
    }

    public void setOnUploadTaskListener(OnUploadTaskListener listener) {
        mOnUploadTaskListener = listener;
    }

    public void setActionTodo(TransferTaskParam.ActionTodo mActionTodo) {
        this.mActionTodo = mActionTodo;
    }

    public void setFlagAddAt(String flagAddAt) {
        this.flagAddAt = flagAddAt;
    }

    /**
     * Builds a body that resumes from mTransferedFileLengthInBytes. It has two multipart parts: a
     * "Filename" field holding a backslash and the file name, then "Filedata" as
     * application/octet-stream carrying the file from that offset on.
     */
    class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader = "";
        private String mRequestTailer = "";

        public ChunkedUploadFileEntity(File file, String contentType) {
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            mFile = file;
            setContentType(contentType);

            mRequestHeader += twoHyphens + boundary + end;
            mRequestHeader += "Content-Disposition: form-data; name=\"Filename\"" + end + end;
            mRequestHeader += "\\" + mFile.getName() + end;

            mRequestHeader += twoHyphens + boundary + end;
            mRequestHeader += "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + mFile.getName() + "\"" + end;
            mRequestHeader += "Content-Type: application/octet-stream" + end + end;

            mRequestTailer += end + twoHyphens + boundary + twoHyphens + end;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return new FileInputStream(mFile);
        }

        @Override
        public long getContentLength() {
            long contentLength = -1;
            try {
                byte[] requestHeaderByteArray = mRequestHeader.getBytes("UTF-8");
                long requestHeaderLength = requestHeaderByteArray.length;
                long requestTailerLength = mRequestTailer.length();
                // Adds the header length in UTF-8 bytes, the file bytes not yet sent and the
                // tailer length in characters. For example, a 150-byte header, a 1000-byte file
                // with 400 bytes already sent, and the 13-character tailer give 150 + 600 + 13 =
                // 763. If computing fails, the result stays -1.
                contentLength = requestHeaderLength + mFile.length() - mTransferedFileLengthInBytes + requestTailerLength;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return contentLength;
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            InputStream instream = new FileInputStream(mFile);
            try {
                long beginTimeMillis = SystemClock.uptimeMillis();
                int inputcount = 1;
                int maxBufferSize = 1024 * 4;
                int bytesRead;
                byte[] buffer = new byte[maxBufferSize];

                outstream.write(mRequestHeader.getBytes("UTF-8"));
                RandomAccessFile tempUploadRandomAccessFile = new RandomAccessFile(mFile, "rw");
                // Seeks to the offset already sent, so only the rest of the file is written.
                tempUploadRandomAccessFile.seek(mTransferedFileLengthInBytes);
                while (mCancel == false) {
                    bytesRead = tempUploadRandomAccessFile.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    // Checked after each read but before the write, so a buffer read when the
                    // counter has already reached the total is not sent.
                    if (mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
                        break;
                    }

                    inputcount++;
                    if (inputcount % 100 == 0) {
                        System.gc();
                    }
                    outstream.write(buffer, 0, bytesRead);

                    mTransferedFileLengthInBytes += bytesRead;
                    // Because the counter includes bytes sent before the seek, the rate counts
                    // them over this write's time alone. For example, 8192 bytes after 2 s gives
                    // 4096 bytes/s; if no time has elapsed yet, the float division yields
                    // Infinity.
                    float elapseTimeInSeconds = ((float) (SystemClock.uptimeMillis() - beginTimeMillis)) / 1000f;
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
                }

                tempUploadRandomAccessFile.close();

                outstream.write(mRequestTailer.getBytes());
                outstream.flush();
            } finally {
                // Closes the output stream it was given, as well as the input, in finally so both
                // are closed even when a write throws.
                outstream.close();
                instream.close();
            }
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * 上传文件实体类
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader = "";
        private String mRequestTailer = "";

        /**
         * Builds a one-part body named "files[]" whose content type is image/ or video/ followed
         * by the lowercased extension. The dot must be neither first nor last: "IMG_01.JPG" gives
         * "jpg", while ".hidden" and "clip." give no extension and leave a bare "image/" or
         * "video/".
         */
        public UploadFileEntity(File file, String contentType, boolean isPhoto) {
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            mFile = file;
            setContentType(contentType);

            String extention = "";
            String name = mFile.getName();
            int index = name.lastIndexOf('.');
            if( index > 0 && index < name.length()-1 ) {
                extention = name.substring(index+1).toLowerCase();
            }

            String headerContent = "Content-Type: image/";
            if(isPhoto == false) {
                headerContent = "Content-Type: video/";
            }

            mRequestHeader += twoHyphens + boundary + end;
            mRequestHeader += "Content-Disposition: form-data;name=\"files[]\";filename=\"" + name + "\"" + end;
            mRequestHeader += headerContent + extention + end + end;
            mRequestTailer += end + twoHyphens + boundary + twoHyphens + end;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return new FileInputStream(mFile);
        }

        @Override
        public long getContentLength() {
            long contentLength = -1;
            try {
                byte[] requestHeaderByteArray = mRequestHeader.getBytes("UTF-8");
                long requestHeaderLength = requestHeaderByteArray.length;
                long requestTailerLength = mRequestTailer.length();
                // Adds the header length in UTF-8 bytes, the full file length and the tailer
                // length in characters. For example, 120 + 5000 + 13 = 5133. Since the request is
                // not chunked, this must equal the number of bytes writeTo sends.
                contentLength = requestHeaderLength + mFile.length() + requestTailerLength;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return contentLength;
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            long beginTimeMillis = 0;
            InputStream instream = new FileInputStream(mFile);

            try {
                beginTimeMillis = SystemClock.uptimeMillis();
                // Resetting here makes a repeated write, which isRepeatable allows, start its
                // progress again from zero.
                mTransferedFileLengthInBytes = 0;
                int inputcount = 1;
                int maxBufferSize = 1024 * 4;
                int bytesRead;
                byte[] buffer = new byte[maxBufferSize];

                outstream.write(mRequestHeader.getBytes("UTF-8"));
                while (mCancel == false) {
                    bytesRead = instream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    // The loop stops at end of file, on cancel, or once the counter reaches the
                    // total recorded before the request. As a result, growth of the file after
                    // that point is not sent.
                    if (mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
                        break;
                    }

                    inputcount++;
                    if (inputcount % 100 == 0) {
                        System.gc();
                    }
                    outstream.write(buffer, 0, bytesRead);

                    mTransferedFileLengthInBytes += bytesRead;
                    // The rate is cumulative bytes over seconds since this write began. For
                    // example, 8192 bytes after 2 s gives 4096 bytes/s; when under a millisecond
                    // has elapsed, the float division yields Infinity.
                    float elapseTimeInSeconds = ((float) (SystemClock.uptimeMillis() - beginTimeMillis)) / 1000f;
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
                }
                outstream.write(mRequestTailer.getBytes());
                outstream.flush();
            } finally {
                outstream.close();
                instream.close();
            }
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
