/*
 * Runs one file download from a photo server as a transfer task in three stages: doPrepareTask
 * checks the context, target path, free space, network and Wi-Fi policy, then opens a session;
 * doExecuteTask streams the file; doEndTask settles the final error code and may cache a display
 * thumbnail. The bytes go into a temporary ".download" file beside the target, which is then moved
 * into place. On API levels above Q, for a target under DCIM, they go through a MediaStore row
 * instead, and that row is renamed when the download finishes. Observers receive status, progress
 * and speed as TaskResult objects. cancel can run on another thread, so the live HttpURLConnection
 * is kept in a field that it can disconnect.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DownloadTaskRunnable extends TaskRunnable {
    QBW_CommandResultController mCommandResultController;
    /**
     * Minimum gap between two progress notifications; the first chunk and the final chunk are
     * reported whatever the gap.
     */
    protected final int UPDATE_PERIOD_MILLIS = 250;

    QCL_Server mServer = null;
    QCL_Session mSession = null;
    QtsHttpCancelController mCancelController = null;
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;
    /**
     * Stays "32" unless an image PhotoDownloadTask supplies its own value in
     * downloadFileFromServer. The strict length check after the transfer and the thumbnail caching
     * in doEndTask run only while it is still "32".
     */
    private String mDownloadResolutionType = "32";
    /**
     * Shared with cancel, which may disconnect it from another thread to unblock a pending read.
     */
    private HttpURLConnection mHttpUrlConnection = null;
    /**
     * Never reassigned in this class, so the overwrite branch after the transfer decides whether
     * an existing target is removed.
     */
    private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

    public DownloadTaskRunnable(Context context, TransferTask task) {
        super(context, task);
    }

    @Override
    protected boolean doPrepareTask() {
        // The new status is broadcast and stored in FileTransferDB before any check runs, so the
        // UI reflects the task even if preparation fails.
        mTask.status = 3;
        TaskResult result = new TaskResult(ErrorCode.UPDATE_STATUS, mTask);
        setChanged();
        notifyObservers(result);
        FileTransferDB.getInstance(mContext).updateStatus(mTask.getUid(), mTask.getStatus());

        if (mContext == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // A task without a target path cannot build its temp file name or destination, so it fails
        // here.
        if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
            errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
            return false;
        }

        //check local space
        boolean checkSpace = CommonResource.checkLocalSpace(mContext, mTask.localFilePath, mTask.getFileSize());
        // The check uses the task's declared size, not the length the server later reports.
        if (!checkSpace) {
            errorCode = ErrorCode.FAILED_INSUFFICIENT_SPACE;
            return false;
        }

        //check network availability
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            errorCode = ErrorCode.FAILED_NO_NETWORK;
            return false;
        }

        //check transfer network policy
        if (SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy()) && !mTask.force3GTransfer) {
            // Wi-Fi-only policy blocks the task unless the task itself sets force3GTransfer.
            errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
            return false;
        }

        //get the up-to-date connection credential
        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());
        // Credentials are reloaded by server ID on each run, so edits made after queuing take
        // effect.
        if (mServer == null) {
            errorCode = ErrorCode.FAILED_INVALID_PARAM;
            return false;
        }

        // A per-task override or a previously accepted SSL login both let the session accept the
        // certificate.
        if (mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass()) {
            mServer.setSslCertificatePass(true);
        }

        // When the password is not remembered on the server record, it is read from the local
        // settings database and the database is closed right away.
        if (!mServer.getDoRememberPassword().equals("1")) {
            ServerLocalSettingDatabase mServerDB = new ServerLocalSettingDatabase(mContext);
            String password = mServerDB.getPassword(mServer.getUniqueID());
            mServerDB.close();
            mServer.setPassword(password);
        }

        //connect to the server to ensure that the whole process works
        mCommandResultController = new QBW_CommandResultController();
        mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);
        // A session counts as valid only if it is non-null, has a non-empty sid and the controller
        // reports error 0.
        if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
            // On cancel, errorCode is left as it is; doEndTask later sets it to CANCELED.
            if (!canceled) {
                // Controller code 3 maps to an authentication failure and 41 maps to an SSL
                // certificate error; any other code gives a generic failure.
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
        // Hands the fresh session to the shared manager so other users of this server see it.
        QPhotoManager.getInstance().notifyNewSession(mSession);
        return true;
    }

    @Override
    protected boolean doExecuteTask() {
        // SUCCESS is set only here. On failure, downloadFileFromServer has already set a specific
        // errorCode or left the earlier one.
        boolean ret = downloadFileFromServer();
        if (ret) {
            errorCode = ErrorCode.SUCCESS;
        }
        return ret;
    }

    @Override
    protected void doEndTask() {
        // Cancel takes precedence over any code set during execution.
        if (canceled) {
            errorCode = ErrorCode.CANCELED;
        } else if (errorCode == ErrorCode.SUCCESS) {
            if(mDownloadResolutionType.equals("32")) {
                mCancelController = new QtsHttpCancelController();
                PhotoStationAPI photoStationAPI = new PhotoStationAPI(mContext, mServer);
                String fileId = mTask.fileId;
                // A null MIME type or one starting with the video prefix selects "video"; anything
                // else selects "photo". Example: "image/jpeg" gives "photo".
                String thumbType = (mTask.getMineType() == null || mTask.getMineType().startsWith(MimeHelper.VIDEO_TYPE)) ? "video" : "photo";
                // Keeps the cancel controller in a field so that cancel can abort this request as
                // well.
                PSItemInfoResponse FileInfoResp = photoStationAPI.getMediaInfo(fileId, thumbType, mTask.getAccessCode(), mCancelController);

                QCL_File tmpFile = new QCL_File(mContext, mTask.getLocalFilePath());

                thumbType = (mTask.getMineType() == null || mTask.getMineType().startsWith(MimeHelper.VIDEO_TYPE)) ? "video" : "photo";
                ExtraThumbnailHelper.checkCacheFolder(mContext);
                // The local thumbnail cache name depends on the downloaded file's modification
                // time, so a re-download gets a new cache entry.
                String cacheName = ExtraThumbnailHelper.getLocalCacheName(mTask.getName(), tmpFile.lastModified());
                String cacheFullPath = ExtraThumbnailHelper.getCacheFilePath(mContext, cacheName);

                if (FileInfoResp != null) {
                    PSItemInfoResponse currentInfo = FileInfoResp;

                    // The image-loader key joins server ID, type, file ID, a constant "1",
                    // orientation and modification date, so a rotated or edited item is not served
                    // from an old cache entry.
                    String imageLoaderCacheName = String.format("%s-%s-%s-%s-%s-%s",
                            mServer.getUniqueID(),
                            thumbType,
                            mTask.fileId,
                            "1",
                            currentInfo.info.Orientation,
                            currentInfo.info.DateModified);

                    final String url = PSRequestConfig.formatThumbnailRequestString(mSession, currentInfo.info.id, thumbType, "1", "display");
                    // The load runs on PhotoDisplayUtil's single task thread, so doEndTask returns
                    // without waiting for the image.
                    PhotoDisplayUtil.getInstance().getTaskSubmitSingleThread().useHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.log("0412 url: " + url);
                            try {
                                PhotoDisplayUtil.getInstance().loadImage(mSession, url, imageLoaderCacheName, QphotoDefaultImageOptions.Type.PHOTO_NO_CACHE, new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // Only a successfully loaded bitmap is written to the
                                        // extra thumbnail cache; a failed load leaves no file.
                                        ExtraThumbnailHelper.saveCacheFile(mContext, cacheName, resource);
                                        return false;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // Both memory-cache evictions run right after the load is posted, not after it
                // completes. They drop stale bitmaps keyed by the cache path and by the local file
                // path.
                PhotoDisplayUtil.getInstance().clearMemoryCache(cacheFullPath, true);
                PhotoDisplayUtil.getInstance().clearMemoryCache(mTask.localFilePath, true);
            }
        }
    }

    /**
     * Synchronized on this runnable, so two calls on the same task cannot stream into the same
     * temp file at once.
     */
    synchronized private boolean downloadFileFromServer() {
        long startCountPeriod = 0;
        boolean downloadCompleted = false;
        String FileName = mTask.getName();
        String localFilePath = mTask.getLocalFilePath();

        String orignal_FileName = FileName;
        String tempDownloadExtesion = ".download";

        // The temp name inserts ".download" before the last dot. Example: "IMG_1.jpg" becomes
        // "IMG_1.download.jpg" in the same folder.
        int lastIndexOfDot = orignal_FileName.lastIndexOf(".");
        if (lastIndexOfDot < 0) {
            lastIndexOfDot = orignal_FileName.length()-1;
        }

        String tempDownloadFileName = orignal_FileName.substring(0, lastIndexOfDot);
        tempDownloadFileName += tempDownloadExtesion;
        tempDownloadFileName += orignal_FileName.substring(lastIndexOfDot, orignal_FileName.length());
        QCL_File originalFile = new QCL_File(mContext,mTask.getLocalFilePath());
        QCL_File tempDestFile = new QCL_File(mContext,originalFile.getParent() + "/" + tempDownloadFileName);
        QCL_File destFile = originalFile;

        QCL_File destDir = new QCL_File(mContext,tempDestFile.getParent());
        // Decides once whether bytes go through MediaStore or through the temp file; later steps
        // branch on this flag.
        boolean bSdk30DCIM = isSDK30WriteToDCIM(localFilePath);

        // The counters are reset here, so progress and speed always start from zero for this
        // attempt.
        mTransferedFileLengthInBytes = 0;
        mAverageTransferSpeedInBytesPerSecond = 0;
        mTotalFileLengthInBytes = mTask.getFileSize();

        InputStream input = null;
        OutputStream fos = null;
        HttpURLConnection connection = null;
        try {
            DebugLog.log("tempDestFile.getAbsolutePath(): " + tempDestFile.getAbsolutePath());
            // A leftover temp file from an earlier attempt is removed so the write starts fresh.
            // Otherwise the parent folders are created.
            if (tempDestFile.exists()) {
                tempDestFile.delete();
            } else {
                destDir.mkdirs();
            }

            // writing into DCIM goes through the MediaStore, so no temp file is created there
            if (!bSdk30DCIM && !tempDestFile.createNewFile()) {
                // Missing write permission turns a failed create into a specific error code; any
                // other cause returns false with errorCode unchanged.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    errorCode = ErrorCode.FAILED_NO_FILE_READ_WRITE_PERMISSION;
                }
                return false;
            }

            String prefix = "";
            if(mServer.getSSL().equals("1")){
                prefix = "https";
            }else {
                prefix = "http";
            }

            String destUrl = "";
            // Acquires the session again from the session manager right before building the URL,
            // so the host, port and sid are current.
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
            if (mSession.getServerHost().isEmpty()) {
                return false;
            }
            // The download URL is built only when validNASFWversion accepts "4.0.0" against the
            // session's firmware version.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                if (mTask.getMineType() != null) {
                    if (mTask.getMineType().startsWith("image")) {
                        if (mTask instanceof PhotoDownloadTask) {
                            mDownloadResolutionType = ((PhotoDownloadTask) mTask).getImgDLResolution();
                        }

                        // Image resolution choices: "0" is the display thumbnail without a size,
                        // "1" and "2" add s=1 and s=2, and any other value, including "32",
                        // downloads the original through photo.php.
                        if (mDownloadResolutionType.equals("0")) {
                            destUrl = prefix + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mTask.getFileId(), mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                        } else if (mDownloadResolutionType.equals("1")) {//Thumb
                            destUrl = prefix + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mTask.getFileId(), mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                        } else if (mDownloadResolutionType.equals("2")) {//MID
                            destUrl = prefix + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mTask.getFileId(), mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                        } else {//Orig
                            destUrl = prefix + String.format("://%s:%s/photo/api/photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), mTask.getFileId(), SystemConfig.NOW_SELECT_POLICY);
                        }
                    } else {
                        // Non-image MIME types, and a null MIME type below, are downloaded through
                        // video.php.
                        destUrl = prefix + String.format("://%s:%s/photo/api/video.php?a=download&sid=%s&f=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), mTask.getFileId(), SystemConfig.NOW_SELECT_POLICY);
                    }
                } else {
                    destUrl = prefix + String.format("://%s:%s/photo/api/video.php?a=download&sid=%s&f=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), mTask.getFileId(), SystemConfig.NOW_SELECT_POLICY);
                }
            }

            // The access code is appended last, so it applies to every URL form above.
            if (mTask.getAccessCode() != null && !mTask.getAccessCode().isEmpty()) {
                destUrl += "&ac=" + mTask.getAccessCode();
            }

            DebugLog.logTimeStart(String.format("Download %s", FileName), "[TASK] ");
            startCountPeriod = SystemClock.uptimeMillis();
            DebugLog.log("startCountPeriod: " + startCountPeriod);
            // The sid is masked before the URL reaches the log.
            DebugLog.log("destUrl: " + destUrl.replace("sid=" + mSession.getSid(), "sid=***"));

            DebugLog.log("++++++++++ Start of Transfer ++++++++++");

            connection = Utils.getAndGetConnection(destUrl, mSession);
            // Published before any read so cancel can disconnect this connection mid-transfer.
            mHttpUrlConnection = connection;
            if (connection == null) {
                tempDestFile.delete();
                return false;
            }

            input = connection.getInputStream();
            // The long form of the content length is used from API N upward; older levels get the
            // int value.
            long totalInBytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    connection.getContentLengthLong() : connection.getContentLength();
            // When the server sends no length (-1), or the task's own size exceeds the int range,
            // the task size is used as the expected total.
            if(totalInBytes == -1 || mTotalFileLengthInBytes > Integer.MAX_VALUE) {
                totalInBytes = mTotalFileLengthInBytes;
            }

            if (input == null) {
                tempDestFile.delete();
                return false;
            }

            if (bSdk30DCIM) {
                ContentValues values = new ContentValues();
                String extension = FilenameUtils.getExtension(FileName);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Uri external= null;
                if(CommonResource.isVideo(FileName)) {
                    // The row goes into DCIM under the temporary name; it is renamed to FileName
                    // only after a complete transfer. Videos use the video collection and
                    // everything else the image collection.
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, tempDownloadFileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    external = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }else{
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, tempDownloadFileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    external = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }

                Uri insertUri = mContext.getContentResolver().insert(external, values);
                fos = mContext.getContentResolver().openOutputStream(insertUri);

            } else {
                // Opens the temp file for writing from offset mTransferedFileLengthInBytes, which
                // is always 0 here after the reset above.
                fos = tempDestFile.getOutputStream(true, mTransferedFileLengthInBytes);
            }

            int numberOfBytes = 0;
            byte[] data = new byte[8192];

            long startSpeedCalc = SystemClock.uptimeMillis();
            long updateTime = -1;
            float elapseTimeInSeconds = 0;
            // Reads 8 KB chunks until read returns 0 or less, or until a cancel is seen after a
            // chunk has been written.
            while (true) {
                numberOfBytes = input.read(data);
                if (numberOfBytes > 0) {
                    mTransferedFileLengthInBytes += numberOfBytes;
                    //---calculation of total time elapsed in seconds---
                    long endCountPeriod = SystemClock.uptimeMillis();
                    elapseTimeInSeconds = (float) (endCountPeriod - startSpeedCalc) / 1000.0f;
                    // Elapsed time is clamped to at least one second so early chunks do not report
                    // inflated speeds. Example: 8192 bytes after 0.2 s gives 8192 B/s, not 40960
                    // B/s.
                    if (elapseTimeInSeconds < 1) {
                        elapseTimeInSeconds = 1;
                    }

                    if (elapseTimeInSeconds == 0) {
                        mAverageTransferSpeedInBytesPerSecond = 0;
                    } else {
                        mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSeconds;
                    }

                    fos.write(data, 0, numberOfBytes);

                    // Progress is published on the first chunk, on the chunk that reaches the
                    // expected total, and otherwise only when more than 250 ms have passed. With a
                    // chunk every 100 ms, updates land at 0 ms, 300 ms, 600 ms and so on.
                    if (updateTime == -1 || mTransferedFileLengthInBytes == totalInBytes || (endCountPeriod - updateTime) > UPDATE_PERIOD_MILLIS) {
                        SpeedSummary mSpeedSummary = new SpeedSummary(mTransferedFileLengthInBytes, totalInBytes, mAverageTransferSpeedInBytesPerSecond);
                        TaskResult result = new TaskResult(ErrorCode.UPDATE_STATUS, mTask, mSpeedSummary);
                        setChanged();
                        notifyObservers(result);
                        updateTime = endCountPeriod;
                    }

                    if (canceled) {
                        break;
                    }
                } else {
                    break;
                }
            }
            fos.flush();
            fos.close();
            DebugLog.log("-----------End of Transfer------------");

            // The exact-length check applies only while the resolution type is "32". Resized
            // thumbnails have no known size, so they skip it. A short or long body deletes the
            // temp file and fails the task.
            if (mDownloadResolutionType.equals("32")){
                if (mTransferedFileLengthInBytes != totalInBytes) {
                    DebugLog.log("response: " + new String(data));
                    tempDestFile.delete();
                    errorCode = ErrorCode.FAILED;
                    return false;
                }
            }
            // A canceled transfer discards the partial temp file and returns; doEndTask then
            // records CANCELED.
            if (canceled) {
                tempDestFile.delete();
                return false;
            }

            // The existing target and its MediaStore image row, matched by path, are removed
            // first. FileUtils.moveFile refuses to overwrite an existing destination, and the
            // gallery would otherwise keep a stale entry.
            if (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE) {
                if (destFile.exists()) {
                    try {
                        destFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mContext.getContentResolver().delete(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?",
                                new String[]{destFile.getPath()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            try {
                // In the MediaStore case, the row is looked up by the temp file's path and its
                // display name is changed to the real file name, which completes the rename.
                if (bSdk30DCIM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    if(CommonResource.isVideo(FileName)) {
                        Uri videoUri = QCL_Uri.getVideoUriFromFS(mContext,tempDestFile);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, FileName);
                        mContext.getContentResolver().update(videoUri, values, null, null);
                    }else{
                        Uri imageUri = QCL_Uri.getImageUriFromFS(mContext,tempDestFile);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, FileName);
                        mContext.getContentResolver().update(imageUri, values, null, null);
                    }

                } else {
                    DebugLog.log("++++++++ moveFile()");
                    FileUtils.moveFile(tempDestFile, destFile);
                    DebugLog.log("-------- moveFile()");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = ErrorCode.FAILED;
                return false;
            }

            try {
                // Asks the media scanner to index the final path so galleries show the new file.
                // Scan errors are ignored because the download has already succeeded.
                MediaScannerConnection.scanFile(mContext, new String[]{
                                localFilePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
            }

            downloadCompleted = true;
            {
                // This speed log uses the task's declared size over the whole time since the
                // transfer started, not the bytes actually counted.
                float elapseTimeInSecondsTemp2 = (float) (SystemClock.uptimeMillis() - startCountPeriod) / 1000.0f;
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                DebugLog.log("elapseTimeInSecondsTemp: " + elapseTimeInSecondsTemp2);
                float averageSpeed = mTotalFileLengthInBytes / elapseTimeInSecondsTemp2;
                String hSpeedString = String.format("DOWNLOAD SPEED %s/s", QCL_FileSizeConvert.convertToStringRepresentation(null, (long) averageSpeed));
                DebugLog.logTimeInfo(hSpeedString, "[TASK] ");

            }

            DebugLog.logTimeEnd(String.format("Download %s", FileName) + " - Download Completed", "[TASK] ");

            return true;
        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
            // A read or connect timeout is reported as a network connection error.
            errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
        } catch (MalformedURLException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            // Any other IOException is blamed on storage permission if write access is missing;
            // otherwise it counts as a network error.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                errorCode = ErrorCode.FAILED_NO_FILE_READ_WRITE_PERMISSION;
            } else {
                errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
            }
            DebugLog.log(e);
        } finally {
            // On the success path fos was already closed; closeQuietly makes the second close
            // harmless and also covers every early return and exception.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
            // Failures still log elapsed time and speed, and they close the timing entry with a
            // failed label.
            if (!downloadCompleted) {
                float elapseTimeInSecondsTemp2 = (float) (SystemClock.uptimeMillis() - startCountPeriod) / 1000.0f;
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                DebugLog.log("elapseTimeInSecondsTemp: " + elapseTimeInSecondsTemp2);
                float averageSpeed = mTotalFileLengthInBytes / elapseTimeInSecondsTemp2;
                String hSpeedString = String.format("DOWNLOAD SPEED %s/s", QCL_FileSizeConvert.convertToStringRepresentation(null, (long) averageSpeed));
                DebugLog.logTimeInfo(hSpeedString, "[TASK] ");
                DebugLog.logTimeEnd(String.format("Download %s", FileName) + " - Download Failed", "[TASK] ");
            }
        }
        return false;
    }

    /**
     * Returns true only on API levels above Q when the target's directory begins with the internal
     * storage root followed by "/DCIM". Example: with root R, "R/DCIM/Camera/a.jpg" has the
     * directory "R/DCIM/Camera/" and returns true.
     */
    private boolean isSDK30WriteToDCIM(String localFilePath) {
        String path = QCL_SAFFunc.getInternalStorageRoot() + "/" + Environment.DIRECTORY_DCIM;
        String relativePath = FilenameUtils.getFullPath(localFilePath);
        boolean bSetDCIMFolder = relativePath.startsWith(path);
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion > Build.VERSION_CODES.Q && bSetDCIMFolder) {
            return true;
        }
        return false;
    }

    @Override
    public void cancel(int stopReason) {
        // The base class records the cancel first, so the read loop sees the flag. The session
        // request and the media-info request are then aborted.
        super.cancel(stopReason);
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
        if (mCancelController != null) {
            mCancelController.setCancel();
        }

        Runnable disconnectRunable = new Runnable() {
            @Override
            public void run() {
                if (mHttpUrlConnection != null) {
                    mHttpUrlConnection.disconnect();
                    mHttpUrlConnection = null;
                }
            }
        };
        // On the main thread, the disconnect is moved to a new thread so socket teardown does not
        // run on the UI thread; on other threads it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(disconnectRunable).start();
        } else {
            //which means calling from non-UI thread.
            disconnectRunable.run();
        }
    }
}
