/*
 * Downloads one photo or video from a server session into a local file, as a Callable that hands
 * back a QphotoTaskResult and also passes it to Observable observers. call() checks its inputs,
 * local space, the overwrite rule and the network rule, then reloads the stored server record and
 * acquires a session before calling downloadFileFromServer. downloadFileFromServer streams the
 * data into a ".download" temp file and moves it to the final name. The server, file item and
 * context must be set before call(). Byte counts and average speed are kept in fields that
 * progress getters read while the transfer runs, and cancel() stops it through mCancel, the
 * command controller and the open connection.
 */
package com.zendavel.qphoto.service;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;

import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class QphotoDownloadTask extends Observable implements Callable<QphotoTaskResult> {
	private QCL_Server mServer = null;	
	private FileItem mFileItem = null;
    private QCL_Session mSession = null;
    /**
     * Bytes written so far and the expected size parsed from the file item; getProgress() and
     * getTotalFileLengthBytes() derive their values from these two.
     */
    private long mTransferedFileLengthInBytes = 0, mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0f;
    /**
     * Network policy 1, together with the "wifi_only" preference, limits the transfer to
     * connection type 2; the overwrite rule defaults to overwriting an existing destination file.
     */
    private int mNetworkPolicy = 0, mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
    private Context	mContext = null;
    private QBW_CommandResultController	mCommandResultController = null;
    /**
     * Holds the connection of the transfer in progress so cancel() can disconnect it from another
     * thread; call() clears it when it ends.
     */
    private HttpURLConnection mHttpUrlConnection = null;
    /**
     * mGetCloudLinkInfo asks acquireSession for cloud link info on one attempt only: retry() sets
     * it and call() clears it right after the session request. mForce3GTransfer bypasses both
     * wifi-only checks.
     */
    private boolean	mGetCloudLinkInfo = false, mForce3GTransfer = false;
    private PhotoStationAPI mPhotoStationAPI = null;
    private boolean mCancel		= false;
    private boolean isSSLCertificatePass = false;
    /**
     * Images with the default "32", or any value other than "0", "1" or "2", use the full download
     * URL, and only "32" is checked against the file item's size after the transfer.
     */
    private String mDownloadResolutionType = "32";
    private OnDownloadTaskListener mOnDownloadTaskListener = null;

    /**
     * Runs one download attempt and returns its result; every return, early ones included, passes
     * through the finally block, so observers get the same result object the caller does.
     */
    @Override
    public QphotoTaskResult call() {
		mCancel = false;
        DebugLog.log("++++++++");
		QphotoTaskResult	taskResult	= null;
        
        // A new controller for each run means a cancel() sent to an earlier run's controller does
        // not affect this one.
        mCommandResultController = new QBW_CommandResultController();
		mAverageTransferSpeedInBytesPerSecond = 0f;
		mHttpUrlConnection = null;
		
		try {
			taskResult = new QphotoTaskResult();
			taskResult.mFileItem = mFileItem;
			mFileItem.mTransferStatus = FileItem.DOWNLOADING;
            
			if(mServer == null) {
				taskResult.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
				return taskResult;
			}
            
			if(mFileItem == null) {
                DebugLog.log("mFileItem == null");
				taskResult.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
				return taskResult;
			}
            
			if(mContext == null) {
                DebugLog.log("mContext == null");
				taskResult.setError(QphotoTaskResult.ReturnCode.INVALIDPARAM);
				return taskResult;
			}
            
			// Long.parseLong throws NumberFormatException on a non-numeric size; the catch below
			// reports that as EXCEPTIONTHROWN.
			if(!CommonResource.checkLocalSpace(mContext, mFileItem.getDownloadDestPath(), Long.parseLong(mFileItem.getSize()))) {
                DebugLog.log("checkLocalSpace() failed");
				taskResult.setError(QphotoTaskResult.ReturnCode.INSUFFICIENTSPACE);
				return taskResult;
			}
            
            DebugLog.log("mServer.getID(): " + mServer.getUniqueID());
            // Reloads the stored record for this server so the latest saved settings are used, and
            // falls back to the server that was passed in when none is stored.
            QBW_ServerController serverController = new QBW_ServerController(mContext , "qhoto_db", 4);
            QCL_Server server = serverController.getServer(mServer.getUniqueID());
            if (server == null)
            {
                DebugLog.log("server is null!!!");
                server = mServer;
            }
            // When the stored record does not keep the password (flag other than "1"), the
            // password from the passed-in server is copied onto it so the session can still log
            // in.
            if(!server.getDoRememberPassword().equals("1")) {
                server.setPassword(mServer.getPassword());
            }

            // The task works on its own copy, so the SSL pass flag set next changes only this
            // copy.
            mServer = new QCL_Server(server);
            if(isSSLCertificatePass)
                mServer.setSslCertificatePass(true);

			mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
            
            // Under the skip rule an existing destination file ends the task as SKIPPED before any
            // network work is done.
            if(mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING) {
					File	destFile = new File(mFileItem.getDownloadDestPath() + mFileItem.getName());
                
					if(destFile != null && destFile.exists()) {
						mFileItem.mTransferStatus = FileItem.SKIPPED;
						taskResult.setError(QphotoTaskResult.ReturnCode.SKIPPED);
						return taskResult;
					}
			}
            
			if(QCL_NetworkCheck.networkIsAvailable(mContext) == false) {
				mFileItem.mTransferStatus = FileItem.DONE_FAILED;
				taskResult.setError(QphotoTaskResult.ReturnCode.FAILED);
				return taskResult;
			}

			// The wifi-only limit applies only when it is not forced off, the preference is on,
			// policy is 1 and a network is available; in that case any connection type other than
			// 2 fails as FAILED_WIFI_ONLY.
			if(mForce3GTransfer == false && mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false)) {
				if(mNetworkPolicy == 1) {
					if(QCL_NetworkCheck.isAvailable()) {
						if(QCL_NetworkCheck.getConnectiveType() != 2) {
							mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
							taskResult.setError(QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY);
							return taskResult;
						}
					}
				}
			}
            
            // Created once and reused on later calls, so it keeps the server it was built with.
            if(mPhotoStationAPI == null)
                mPhotoStationAPI = new PhotoStationAPI(mContext, mServer);
			
			QBW_SessionManagerConfiguration configuartion = new QBW_SessionManagerConfiguration
                .Builder(mContext)
                .setAuthenticationAPI(mPhotoStationAPI)
                .build();
            
			QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
			// The cloud-link request is made on this attempt only and then cleared.
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, mGetCloudLinkInfo, mCommandResultController, configuartion);
			mGetCloudLinkInfo = false;
			
			// A download starts only with a session, a non-empty sid and error code 0 from the
			// controller.
			if(mSession != null && mSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0) {
				boolean downloadResult = downloadFileFromServer(mSession, mFileItem);
                DebugLog.log("done downloading file: " + mFileItem.getName());
                
				if(downloadResult) {
					taskResult.setError(QphotoTaskResult.ReturnCode.SUCCESS);
					// Asks the media scanner to index the new file so it appears to other apps;
					// the callback only logs.
					MediaScannerConnection.scanFile(mContext, new String[] {mFileItem.getDownloadDestPath() + mFileItem.getName()}, null, new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, Uri uri) {
                                            DebugLog.log("MediaScannerConnection sucess of path:" + path);
                                        }
                                        });
				}
                else {
					// A failed download is checked against the wifi-only rule again, since the
					// connection type may have changed during the transfer.
					if(mForce3GTransfer == false && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2) {
						if(mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false)) {
							if(mNetworkPolicy == 1) {
								mFileItem.mTransferStatus = FileItem.DONE_FAILED_WIFI_ONLY;
								taskResult.setError(QphotoTaskResult.ReturnCode.FAILED_WIFI_ONLY);
								return taskResult;
							}
						}
					}
                    
					// Any other false result, whether from cancel or from a read or write error,
					// is reported as CANCELED.
					taskResult.setError(QphotoTaskResult.ReturnCode.CANCELED);
                }
            }
            else {
				// When the task was cancelled no code is set here, and the result keeps the state
				// it was created with.
				if(mCancel == false) {
					int errCode = mCommandResultController.getErrorCode();
                    
					// Controller error 3 maps to AUTHFAILED and 41 to FAILED_SSLCERTIFICATE; every
					// other code maps to FAILED.
					if(errCode == 3) {
						mFileItem.mTransferStatus = FileItem.DONE_FAILED_AUTHENTICATION_FAILURE;
						taskResult.setError(QphotoTaskResult.ReturnCode.AUTHFAILED);
					}
                    else if (errCode == 41){
                        mFileItem.mTransferStatus = FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE;
                        taskResult.setError(QphotoTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                    }
                    else{
						mFileItem.mTransferStatus = FileItem.DONE_FAILED;
						taskResult.setError(QphotoTaskResult.ReturnCode.FAILED);
					}
				}
            }
        }
		catch(Exception e) {
		    DebugLog.log(e);
			taskResult.setError(QphotoTaskResult.ReturnCode.EXCEPTIONTHROWN);
		    taskResult.setException(e);
        }
        finally {
			mHttpUrlConnection = null;
            // Observable notifies only after setChanged(), so both calls are needed for observers
            // to receive the result.
            setChanged();
            notifyObservers(taskResult);
        }
        
		return taskResult;
    }
    
	/**
	 * The server goes in and comes out as a copy, so callers cannot change the task's instance.
	 */
	public QCL_Server getServer() { return new QCL_Server(mServer); }
	public void setServer(QCL_Server server) { this.mServer = new QCL_Server(server); }
	public QCL_Session getUser()	{ return mSession; }
	/**
	 * A non-null session is stored as a copy and null clears it; call() replaces it with the one
	 * it acquires.
	 */
	public void setUser(QCL_Session user)	{ if(user != null) mSession = new QCL_Session(user); else mSession = null; }
	public String getServerHost() { return mServer != null ? mServer.getHost() : null; }
	public String getServerName() { return mServer != null ? mServer.getName() : null; }
	
	/**
	 * Integer percentage of bytes written: 512000 of 2048000 gives 0.25 × 100 = 25. With an
	 * unknown or zero size it reports 0.
	 */
	public int getProgress() { 
			if(mTotalFileLengthInBytes > 0)
					return (int)((mTransferedFileLengthInBytes / (float)mTotalFileLengthInBytes) * 100f);
			else
					return 0;
	}
	
	public FileItem getFileItem() { return mFileItem; }
	
	/**
	 * Parses the size right away, so a non-numeric size throws here, before call() runs.
	 */
	public void setFileItem(FileItem item) {
			this.mFileItem = item;
			mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
	}

	public long getTransferedFileLengthInBytes() { return mTransferedFileLengthInBytes; }
	public void setTransferedFileLengthInBytes(long length) { mTransferedFileLengthInBytes = length; }
	/**
	 * For any type other than "32" the bytes received so far are reported as the total, since the
	 * file item's size is not used for those types.
	 */
	public long getTotalFileLengthBytes() { return mDownloadResolutionType.equals("32")?mTotalFileLengthInBytes:mTransferedFileLengthInBytes; }
	public void setTotalFileLengthBytes(long totalFileLengthInBytes) {mTotalFileLengthInBytes = totalFileLengthInBytes;}
	public float getAverageSpeed() { return mAverageTransferSpeedInBytesPerSecond; }
	/**
	 * Passes the new speed to the listener; the download loop writes the field directly, so the
	 * listener hears only speeds set through this method.
	 */
	public void setAverageSpeed(float speed) {
		this.mAverageTransferSpeedInBytesPerSecond = speed;
		if(mOnDownloadTaskListener != null)
			mOnDownloadTaskListener.onDownloadTask(speed);
	}
	public int getNetworkPolicy() { return mNetworkPolicy; }
	public void setNetworkPolicy(int policy) { this.mNetworkPolicy = policy; }
	public int getOverwritePolicy() { return mOverwritePolicy; }
	public void setOverwritePolicy(int policy) { mOverwritePolicy = policy; }
	public boolean isForce3GTransfer() { return mForce3GTransfer; }
	public void	setForce3GTransfer(boolean force3GTransfer) { mForce3GTransfer = force3GTransfer; }
    /**
     * Null or empty input is ignored and the previous type is kept.
     */
    public void setDownloadResolutionType(String downloadResolutionType) { if(downloadResolutionType!=null && !downloadResolutionType.isEmpty()) mDownloadResolutionType = downloadResolutionType;}
    public String getDownloadResolutionType() {return mDownloadResolutionType;}
	    
	/**
	 * Prepares a new attempt by clearing the counters and asking for cloud link info on the next
	 * session request.
	 */
	public void retry() {
        mGetCloudLinkInfo = true;
        mFileItem.mTransferStatus = FileItem.WAITING;
        setTransferedFileLengthInBytes(0);
        setAverageSpeed(0f);
    }
	
	public Context getContext() { return mContext; }
	public void	setContext(Context ct) { mContext = ct; }
	/**
	 * Sets the flag that stops the read loop, cancels the controller's pending command, and
	 * disconnects the current connection on a new thread so cancel() returns without waiting for
	 * it.
	 */
	public void	cancel() {
			mCancel	= true;
			if(mCommandResultController != null)
					mCommandResultController.cancel();
			new Thread() {
					@Override
					public void run() {
							HttpURLConnection connection = mHttpUrlConnection;
							if(connection != null) {
									connection.disconnect();
									mHttpUrlConnection = null;
							}
					}
			}.start();
	}
	
	public boolean isCancelled() { return mCancel; }
	
	/**
	 * Streams the file into a ".download" temp file and moves it to its final name; it returns
	 * true only on a completed move. Being synchronized, only one transfer per task runs at a
	 * time.
	 */
	private synchronized boolean downloadFileFromServer(QCL_Session user, FileItem downloadFile) {
		if(mFileItem == null) {
            return false;
        }

        boolean result = false;
        String fileName = downloadFile.getName();
        // Rejects null, ".", ".." and any name with a path part: for "a/b.jpg", File.getName()
        // gives "b.jpg", which is not equal to the name, so the file cannot be written outside the
        // destination folder.
        if(!isPlainFileName(fileName)) {
            DebugLog.log("invalid file name: " + fileName);
            return false;
        }
        // The destination path is joined to the name with no separator added, so it must end with
        // one.
        File tempDestFile = new File(mFileItem.getDownloadDestPath() + fileName + ".download");
        File tempDir = new File(mFileItem.getDownloadDestPath());
        File destFile = new File(mFileItem.getDownloadDestPath() + fileName);
            
        long startPeriod = SystemClock.uptimeMillis();
        mTransferedFileLengthInBytes = 0;
        mAverageTransferSpeedInBytesPerSecond = 0f;
            
        DebugLog.log("tempDestFile.getAbsolutePath(): " + tempDestFile.getAbsolutePath());
        InputStream httpInputStream = null;
        FileOutputStream downloadingOutputStream = null;
        HttpURLConnection connection = null;
            
        try
        {
            // A stale temp file from an earlier attempt is removed; when none exists the folder is
            // created so createNewFile can succeed.
            if(tempDestFile != null && tempDestFile.exists()) {
                tempDestFile.delete();
            }
            else {
                tempDir.mkdirs();
            }
            
            // If the temp file cannot be created, nothing is downloaded and the method returns
            // false.
            if(tempDestFile.createNewFile() == true) {
                String httpScheme = "http";
                String destUrl = "";
                    
                if(mServer.getSSL().equals("1"))
                    httpScheme = "https";
                    
                // Takes a fresh session so the URL uses a current sid, host and port; an empty
                // host ends the download.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                if(mSession.getServerHost().isEmpty() == true)
                    return false;
    
                // URLs are built only when validNASFWversion accepts the session firmware against
                // "4.0.0"; otherwise destUrl stays empty.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
                {
                    if(mFileItem.getType().equals("image") == true)
                    {
                        // Types "0", "1" and "2" ask thumb.php for a display image and differ only
                        // in the s parameter (none, 1 or 2); any other type downloads the original
                        // through photo.php. Items that are not images go through video.php.
                        if(mDownloadResolutionType.equals("0"))
                            destUrl = httpScheme + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s",
                                                                 mSession.getServerHost(),
                                                                 mSession.getPortInt(),
                                                                 mFileItem.getFileId(),
                                                                 mSession.getSid(),
                                                                 SystemConfig.NOW_SELECT_POLICY);
                        else if(mDownloadResolutionType.equals("1"))
                            destUrl = httpScheme + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s",
                                                                 mSession.getServerHost(),
                                                                 mSession.getPortInt(),
                                                                 mFileItem.getFileId(),
                                                                 mSession.getSid(),
                                                                 SystemConfig.NOW_SELECT_POLICY);
                        else if(mDownloadResolutionType.equals("2"))
                            destUrl = httpScheme + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s",
                                                                 mSession.getServerHost(),
                                                                 mSession.getPortInt(),
                                                                 mFileItem.getFileId(),
                                                                 mSession.getSid(),
                                                                 SystemConfig.NOW_SELECT_POLICY);
                        else
                            destUrl = httpScheme + String.format("://%s:%s/photo/api/photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s",
                                                                 mSession.getServerHost(),
                                                                 mSession.getPortInt(),
                                                                 mSession.getSid(),
                                                                 mFileItem.getFileId(),
                                                                 mFileItem.getUserPolicy());
                    }
                    else
                        destUrl = httpScheme + String.format("://%s:%s/photo/api/video.php?a=download&sid=%s&f=%s&from=gphone&h=%s",
                                                             mSession.getServerHost(),
                                                             mSession.getPortInt(),
                                                             mSession.getSid(),
                                                             mFileItem.getFileId(),
                                                             mFileItem.getUserPolicy());
                }
                    
                // the session id is masked so it does not end up in the log
                DebugLog.log("destUrl: " + destUrl.replaceAll("sid=[^&]*", "sid=***"));
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");
                // Stored in both the field, for cancel(), and a local, so the finally block can
                // still disconnect after cancel() has cleared the field.
                mHttpUrlConnection = connection = Utils.getAndGetConnection(destUrl,mSession);
                    
                // With no connection the empty temp file is removed and false is returned.
                if(mHttpUrlConnection == null) {
                    tempDestFile.delete();
                    return result;
                }
    
                httpInputStream = mHttpUrlConnection.getInputStream();
                mHttpUrlConnection.getContentLength();
                if(httpInputStream != null) {
                    downloadingOutputStream = new FileOutputStream(tempDestFile);
                    byte buf[] = new byte[8192];
        			
                    // Reads 8192-byte chunks until the stream ends (read returns -1) or mCancel is
                    // set; a cancel is seen after the current chunk is written.
                    do {
                        int numread = httpInputStream.read(buf);
                        if (numread <= 0)
                            break;
                        
                        mTransferedFileLengthInBytes += numread;
                        
                        // Speed is the running average since the start: 1048576 bytes after 2000
                        // ms gives 1048576 / 2.0 = 524288 bytes per second.
                        float elapseTimeInSeconds = (SystemClock.uptimeMillis() - startPeriod) / 1000f;
                        mAverageTransferSpeedInBytesPerSecond = (float)mTransferedFileLengthInBytes / elapseTimeInSeconds;
                        downloadingOutputStream.write(buf, 0, numread);
                        
                    } while(!mCancel);
                    downloadingOutputStream.flush();
                    downloadingOutputStream.close();
                    DebugLog.log("-----------End of Transfer------------");
                    // Commons IO moveFile throws when the destination already exists, so under
                    // other overwrite rules an existing file makes the move fail into the
                    // IOException catch.
                    if(mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE) {
                        destFile.delete();
                    }
                    
                    // Only type "32" is checked against the file item's size: a short or cancelled
                    // transfer is deleted. Any other type is deleted when cancelled, else moved to
                    // its final name with whatever byte count arrived.
                    if(mDownloadResolutionType.equals("32"))
                    {
                        // The byte count must match the size exactly; 2047000 bytes received
                        // against a size of 2048000 drops the file.
                        if(mTransferedFileLengthInBytes == mTotalFileLengthInBytes) {
                            DebugLog.log("++++++++ moveFile()");
                            FileUtils.moveFile(tempDestFile, destFile);
                            DebugLog.log("-------- moveFile()");
                            
                            // The item's time keeps only the part before the first space, with
                            // dashes turned into slashes to match the yyyy/MM/dd form the fallback
                            // formatter produces for today's date.
                            String strDate = downloadFile.getTime();
                            if (strDate != null && !strDate.equals("")) {
                                String[] ary = strDate.split(" ");
                                strDate = ary[0];
                                strDate = strDate.replaceAll("-", "/");                            }
                            else {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                                Date curDate = new Date(System.currentTimeMillis());
                                strDate = formatter.format(curDate);
                            }
                            // The date is parsed with the deprecated Date(String) constructor,
                            // which reads it at local midnight, and that time becomes the file's
                            // modified time.
                            destFile.setLastModified(new Date(strDate).getTime());

                            return true;
                        }
                        
                        // buf still holds the last chunk read, which is logged as text before the
                        // partial file is removed.
                        String response = new String(buf);
                        DebugLog.log("response: " + response);

                        tempDestFile.delete();

                    }
                    else if(mCancel) {
                        tempDestFile.delete();
                    }
                    else {
                        DebugLog.log("++++++++ moveFile()");
                        FileUtils.moveFile(tempDestFile, destFile);
                        DebugLog.log("-------- moveFile()");

                        String strDate = downloadFile.getTime();
                        if (strDate != null && !strDate.equals("")) {
                            String[] ary = strDate.split(" ");
                            strDate = ary[0];
                            strDate = strDate.replaceAll("-", "/");                            }
                        else {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                            Date curDate = new Date(System.currentTimeMillis());
                            strDate = formatter.format(curDate);
                        }
                        destFile.setLastModified(new Date(strDate).getTime());

                        return true;
                    }
                }
                else
                    tempDestFile.delete();
                    
            }
        }
        catch(SocketTimeoutException e) {
            DebugLog.log(e);
        }
        catch(FileNotFoundException e) {
            DebugLog.log(e);
        }
        catch(MalformedURLException e) {
            DebugLog.log(e);
        }
        catch(IOException e) {
            DebugLog.log(e);
        }
        finally {
            if(downloadingOutputStream != null) {
                try { downloadingOutputStream.close(); } catch(IOException e) { DebugLog.log(e); }
            }
            if(httpInputStream != null) {
                try { httpInputStream.close(); } catch(IOException e) { DebugLog.log(e); }
            }
            if(connection != null)
                connection.disconnect();
        }
        
		// Reached on every failure path; the success paths return true directly.
		return result;
	}

	private static boolean isPlainFileName(String name) {
        return name != null && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

	/**
	 * Turns each "+" into "%20": "a+b" becomes "a%20b".
	 */
	private static String replaceBlank(String str) {
        if (str.contains("+"))
            return str.replace("+", "%20");
        else
            return str;
    }
	public void setOnDownloadTaskListener(OnDownloadTaskListener onDownloadTaskListener) {
		this.mOnDownloadTaskListener = onDownloadTaskListener;
	}

	/**
	 * Receives the speed each time setAverageSpeed is called, which includes the reset to 0 in
	 * retry().
	 */
	public interface OnDownloadTaskListener {
		public void onDownloadTask(float speed);
	}

	public boolean isSSLCertificatePass() {
		return isSSLCertificatePass;
	}

	/**
	 * When set, call() marks its server copy as SSL-certificate-passed before acquiring the
	 * session.
	 */
	public void setSSLCertificatePass(boolean SSLCertificatePass) {
		isSSLCertificatePass = SSLCertificatePass;
	}
}
