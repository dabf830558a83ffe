/*
 * Uploads one local photo or video to a NAS photo station as an observable task. doPrepareTask
 * checks the file, the network policy and the server, then logs in for a session. doExecuteTask
 * builds an HttpClient on the session's port, posts the file as a one-part multipart body and
 * parses the JSON reply. doEndTask records or cleans up the result. mServer, mSession and
 * uploadFile are set in preparation and read by the later stages, so those stages must run in that
 * order. Progress reaches observers as TaskResult objects through setChanged/notifyObservers, and
 * cancel aborts the in-flight post.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.photostation.json.PSUploadResponse;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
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

public class UploadTaskRunnable extends TaskRunnable {
	
	/**
	 * Minimum gap in milliseconds between progress notifications sent from
	 * UploadFileEntity.writeTo; the first chunk and the final chunk are reported regardless.
	 */
	protected final int UPDATE_PERIOD_MILLIS = 250;

	File uploadFile = null;
	QCL_Server mServer = null;
	QCL_Session mSession = null;
	/**
	 * These progress counters are shared: uploadFiletoServer resets them and sets the total before
	 * the post runs, and writeTo reads the total and accumulates the transferred count.
	 */
	private long mTransferedFileLengthInBytes = 0;
	private long mTotalFileLengthInBytes = 0;
	private float mAverageTransferSpeedInBytesPerSecond = 0;

	private HttpClient mHttpClient = null;
	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpParams mHttpParams;
	/**
	 * Kept in a field so that cancel, running on another thread, can abort the request while
	 * execute is blocked sending or receiving.
	 */
	private HttpPost mHttpPost = null;
	private HttpContext mHttpContext;
	QBW_CommandResultController mCommandResultController;
	
	/**
	 * Integer.MAX_VALUE is 2,147,483,647 bytes; only files strictly longer than this are rejected
	 * in doPrepareTask.
	 */
	private final long UPLOAD_SIZE_LIMITATION = Integer.MAX_VALUE;

	public UploadTaskRunnable(Context context, TransferTask task) {
		super(context, task);
	}

	@Override
	protected boolean doPrepareTask() {
		// The status update is broadcast before any validation, so observers see the task start
		// even when a check below then fails.
		mTask.status = 3;
		TaskResult tr = new TaskResult(ErrorCode.UPDATE_STATUS, mTask);
		
		setChanged();
		notifyObservers(tr);
		
		if (mContext == null) {
			errorCode = ErrorCode.FAILED_INVALID_PARAM;
			return false;
		}

		if (mTask.localFilePath == null || mTask.localFilePath.isEmpty()) {
			errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
			return false;
		}

		// check upload size max 2G
		uploadFile = new File(mTask.getLocalFilePath());
		
		if (!uploadFile.exists()) {
			errorCode = ErrorCode.FAILED_FILE_NOT_EXIST;
			return false;
		}

		if (uploadFile.length() > UPLOAD_SIZE_LIMITATION) {
			errorCode = ErrorCode.FAILED_FILE_LENGTH_EXCEED_STATION_LIMITATION;
			return false;
		}

		if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
			errorCode = ErrorCode.FAILED_NO_NETWORK;
			return false;
		}
		
		// With a Wi-Fi-only policy in force, the task fails unless it was explicitly allowed to
		// use mobile data via force3GTransfer.
		if(SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy()) && mTask.force3GTransfer == false){
			errorCode = ErrorCode.FAILED_SETTING_WIFI_ONLY;
			return false;
		}
		
		mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());
		if (mServer == null) {
			errorCode = ErrorCode.FAILED_INVALID_PARAM;
			return false;
		}

		// Either the per-task force flag or the server's stored flag enables certificate pass on
		// the server object used for login.
		if(mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass())
			mServer.setSslCertificatePass(true);
		
		// When the password is not remembered (flag other than "1"), it is read from the local
		// settings database by unique ID before logging in.
		if(!mServer.getDoRememberPassword().equals("1")) {
			ServerLocalSettingDatabase db = new ServerLocalSettingDatabase(mContext);
			String password = db.getPassword(mServer.getUniqueID());
			db.close();
			mServer.setPassword(password);
		}
		
		mCommandResultController = new QBW_CommandResultController();

		mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);

		// A null session, an empty sid or any nonzero controller code counts as failure. If the
		// task was canceled, errorCode is left untouched so doEndTask can report CANCELED.
		// Controller code 3 maps to an authentication failure, 41 to an SSL certificate error, and
		// anything else to a generic failure.
		if (mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0) {
			if(!canceled) {
				if (mCommandResultController.getErrorCode() == 3)
					errorCode = ErrorCode.FAILED_SERVER_AUTHFAILED;
				else if (mCommandResultController.getErrorCode() == 41)
					errorCode = ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR;
				else
					errorCode = ErrorCode.FAILED;
			}
			return false;
		}

		QPhotoManager.getInstance().notifyNewSession(mSession);

		// An empty remote path falls back to the session's default upload path, so the URL builder
		// always has a destination to send.
		if (mTask.remoteFilePath == null || mTask.remoteFilePath.isEmpty()) {
			mTask.remoteFilePath = mSession.getDefaultUploadPath();
		}

		return true;
	}

	@Override
	protected boolean doExecuteTask() {
		// The client is created per execution and shut down in finally. This happens whether the
		// upload succeeds, fails or throws.
		try {
			initHttpClient();
			if (!uploadFiletoServer())
				return false;

			errorCode = ErrorCode.SUCCESS;

		} catch (Exception e) {
			e.printStackTrace();
			errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
			return false;
		} finally {
			deinitHttpClient();
		}
		return true;
	}

	@Override
	protected void doEndTask() {
		// On cancel, a media-store bucket upload removes its backup record, keyed by the path
		// hash, and tells the list listener to show state 0 for that source.
		if (canceled) {
			errorCode = ErrorCode.CANCELED;
			if (mTask instanceof LocalAlbumUploadTask && mTask.getAction() == TransferTask.Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD) {
				String source = mTask.getLocalFilePath();
				int fileId = PhotoUtils.getFileHashCode(source);
				FileTransferDB.getInstance(mContext).backUpToNas().delete(String.valueOf(fileId));
				IOnListItemListener listItemListener = QPhotoManager.getInstance().getOnNasFileListItemListener();
				if (listItemListener != null)
					listItemListener.onListSubThumbnailChanged(source, 0);
			}
			return;
		}

		if (errorCode != ErrorCode.SUCCESS)
			return;

		// On success, a media-store bucket upload writes or replaces its backup record with
		// task_status 2, keyed by the path's hash code, and tells the list listener to show state
		// 2.
		if (mTask instanceof LocalAlbumUploadTask && mTask.getAction() == TransferTask.Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD) {
			String source = mTask.getLocalFilePath();
			int fileId = PhotoUtils.getFileHashCode(source);
			ContentValues value = new ContentValues();
			value.put("server_id", mServer.getUniqueID());
			value.put("file_size", uploadFile.length());
			value.put("source_file_name", FilenameUtils.getName(source));
			value.put("destination_file_name", FilenameUtils.getName(source));
			value.put("from_path", source);
			value.put("to_path", mTask.getRemoteFilePath());
			value.put("task_status", 2);
			value.put("task_action", mTask.getAction());
			value.put("insert_time", QCL_HelperUtil.getDateTimeNow());
			value.put("modify_time", QCL_HelperUtil.getDateTimeNow());
			value.put("complete_time", QCL_HelperUtil.getDateTimeNow());
			value.put("album_id", ((LocalAlbumUploadTask) mTask).getBucketId());
			value.put("file_id", fileId);
			FileTransferDB.getInstance(mContext).backUpToNas().insertOrUpdate(String.valueOf(fileId), value);
			
			IOnListItemListener listItemListener = QPhotoManager.getInstance().getOnNasFileListItemListener();
			if (listItemListener != null)
				listItemListener.onListSubThumbnailChanged(source, 2);
		} else if (mTask.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD){
			// For instant uploads, the local file is loaded into a bitmap first. Both callbacks
			// delete the file, and on success the already decoded bitmap is then saved as a cached
			// thumbnail under the file's name.
			final String localFilePath = mTask.getLocalFilePath();
			final File uploadFile = new File(localFilePath);
			
			ExtraThumbnailHelper.checkCacheFolder(mContext);
			
			PhotoDisplayUtil.getInstance().loadLocalImage(uploadFile, new RequestListener<Bitmap>() {

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
					deleteUploadFile();
					return false;
				}

				@Override
				public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
					deleteUploadFile();
					ExtraThumbnailHelper.saveCacheFile(mContext, uploadFile.getName(), resource);
					return false;
				}
			});
		}
	}

	/**
	 * Deletion failures are only printed, so doEndTask never throws because of them.
	 */
	private void deleteUploadFile() {
		try {
			FileUtils.forceDelete(uploadFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel(int cancelReason) {
		super.cancel(cancelReason);

		// Aborting the post interrupts execute or the body write in the worker thread, which then
		// lands in one of uploadFiletoServer's catch blocks.
		if (mHttpPost != null) {
			Runnable abortHttpPost_in_ui_thread = new Runnable() {
				public void run() {
					mHttpPost.abort();
					mHttpPost = null;
				}
			};

			// When called on the main looper, the abort runs on a new background thread. Otherwise
			// it runs inline on the caller's thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(abortHttpPost_in_ui_thread).start();
			} else
				abortHttpPost_in_ui_thread.run();
		}

		// This also cancels a login still running through the command controller in doPrepareTask.
		if (mCommandResultController != null)
			mCommandResultController.cancel();
	}

	private void initHttpClient() {
		/* create a thread safe client */
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		String uniqueID = "";
		if (mServer != null)
			uniqueID = mServer.getUniqueID();

		// Without a session, http and https use the library's default SSL-off and SSL-on ports.
		// With one, both schemes use the session's port, because the URL scheme alone decides
		// which socket factory applies.
		if (mSession == null) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
			schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, uniqueID), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
		} else {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
			schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, uniqueID), mSession.getPortInt()));
		}
		
		mHttpParams = new BasicHttpParams();
		// Pool limits are 10 connections in total and 3 per route. Expect-continue is off, so the
		// body is sent without waiting for a 100 response.
		mHttpParams.setParameter("http.conn-manager.max-total", new Integer(10));
		mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
		mHttpParams.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mHttpParams, "utf8");

		HttpConnectionParams.setConnectionTimeout(mHttpParams, 30 * 1000);

		if (!mSession.getSSL().equals("http://")) {
			HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);
		} else {
			if (mSession.getServerHost().equals("127.0.0.1"))
				HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);
			else
				HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 1000);
		}
		
		mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
		mHttpContext = new BasicHttpContext();

		mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	}

	/**
	 * Shutting down the manager closes pooled connections; nulling it makes a second call a no-op.
	 */
	private void deinitHttpClient() {
		if (mClientConnectionManager != null) {
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	private boolean uploadFiletoServer() {
		DebugLog.log("uploadFiletoServer() called");

		long startCountPeriod = 0;
		boolean uploadCompleted = false;
		try {
			if (!uploadFile.exists())
				return false;

			mTransferedFileLengthInBytes = 0;
			mTotalFileLengthInBytes = uploadFile.length();
			mAverageTransferSpeedInBytesPerSecond = 0;
			DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
			DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

			String ssl = "http";
			String userPolicy = PathInfoWrapper.getUserPolicyByPath(mTask.getRemoteFilePath());
			if (mSession.getSSL().equals("https://"))
				ssl = "https";

			String postUrl;
			if (mTask.getAlbumId() != null && !mTask.getAlbumId().isEmpty()) {
				postUrl = ssl + String.format("://%s:%s/photo/api/upload.php?ver=3.0&album=%s&sid=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mTask.getAlbumId(), mSession.getSid(), userPolicy);
				if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion()) && !mTask.getRemoteFilePath().isEmpty())
					postUrl += "&d=" + replaceBlank(URLEncoder.encode(mTask.getRemoteFilePath(), "UTF-8"));
			} else {
				postUrl = ssl + String.format("://%s:%s/photo/api/upload.php?ver=3.0&sid=%s&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), userPolicy);
				if (!mTask.getRemoteFilePath().isEmpty())
					postUrl += "&d=" + replaceBlank(URLEncoder.encode(mTask.getRemoteFilePath(), "UTF-8"));
			}
			
			// mtime is the file's last-modified time in whole seconds prefixed with "@". For
			// example, 1234567890 ms gives "@1234567", encoded as "%401234567".
			if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
				postUrl += "&mtime=" + URLEncoder.encode("@"+Long.toString(uploadFile.lastModified() / 1000L), "utf-8");
			}

			// The task's own MIME type wins over a lookup by path. isImage only chooses between
			// "image/" and "video/" in the part header.
			final String mineType = (mTask.getMineType() == null) ? MimeHelper.getMimeType(mTask.getLocalFilePath()) : mTask.getMineType();
			final boolean isImage = mineType.startsWith("image");
			
			DebugLog.logTimeStart(String.format("Upload %s", uploadFile.getName()), "[TASK] ");
			startCountPeriod = SystemClock.uptimeMillis();
			DebugLog.log("startCountPeriod: " + startCountPeriod);
			// Upload File
			mHttpPost = new HttpPost(postUrl);
			String boundary = "*****";
			String contentType = "multipart/form-data;boundary=" + boundary;
			UploadFileEntity uploadFileEntity = new UploadFileEntity(uploadFile, contentType, isImage);
			// Non-chunked mode makes the client send a Content-Length taken from getContentLength,
			// so that value must equal the bytes writeTo produces.
			uploadFileEntity.setChunked(false);
			uploadFileEntity.setContentEncoding("UTF-8");

			DebugLog.log("contentLength: " + uploadFileEntity.getContentLength()); 
			
			mHttpPost.setEntity(uploadFileEntity);
			
			/* send the post request */
			HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);

			StatusLine status = response.getStatusLine();

			// Any status other than 200 fails the upload and leaves errorCode as it was.
			if (status.getStatusCode() != 200) {
				DebugLog.log("statusLine.getStatusCode(): " + status.getStatusCode());
				return false;
			}

			InputStream is = response.getEntity().getContent();

			StringBuilder sb = new StringBuilder();
			int lineCount = 1;
			long lastNotifyTime = System.currentTimeMillis();
			// The reply is read one byte at a time into chars until end of stream or cancellation.
			// System.gc is requested every 100 bytes.
			while (!canceled) {
				int ch = is.read();
				if (ch == -1) {
					break;
				}
				
				lineCount++;
				if (lineCount % 100 == 0) {
					System.gc();
				}
				
				sb.append((char) ch);
			}

			String response_content = sb.toString().trim();
			DebugLog.log("response:" + response_content);

			// The parser ignores unknown fields and matches property names without regard to case.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true); 
			PSUploadResponse psupload_response = objectMapper.readValue(response_content, PSUploadResponse.class);
			int iStatus = -255;

			// A reply with an empty files list is treated as success without setting a file ID.
			if (psupload_response.getFiles().size() > 0) {
				iStatus = psupload_response.getFiles().get(0).getStatus();
			} else {
				uploadCompleted = true;
				return true;
			}

			// Per-file status 0 stores the server's file ID on the task and waits one second
			// before success. -2 maps to insufficient space, and any other value to a generic
			// failure.
			if (iStatus == 0) {
				String file_Id = psupload_response.getFiles().get(0).getId();
				DebugLog.log("parsed responese status:" + iStatus + "-- FileId :" + file_Id);
				mTask.setFileId(file_Id);
				Thread.sleep(1000);
			} else if (iStatus == -2) {
				errorCode = ErrorCode.FAILED_INSUFFICIENT_SPACE;
				return false;
			} else {
				errorCode = ErrorCode.FAILED;
				return false;
			}
			uploadCompleted = true;
		} catch (SocketTimeoutException e) {
			DebugLog.log(e);
			errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
			return false;
		} catch (IOException ex) {
			// Other I/O errors are blamed on storage permission when WRITE_EXTERNAL_STORAGE is not
			// granted, and on the network otherwise.
			if(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				errorCode = ErrorCode.FAILED_NO_FILE_READ_WRITE_PERMISSION;
			else
				errorCode = ErrorCode.FAILED_NETWORK_CONNECTION_ERROR;
			
			return false;
		} catch (Exception ex) {
			DebugLog.log(ex);

			errorCode = ErrorCode.FAILED_EXCEPTION_THROW;
			return false;
		} finally {
			// The finally block logs average speed as total bytes over elapsed seconds. It runs on
			// every return path in the try, including the early ones.
			float elapseTimeInSec = (SystemClock.uptimeMillis() - startCountPeriod) / 1000.0f;
			DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
			DebugLog.log("elapseTimeInSecondsTemp: " + elapseTimeInSec);

			DebugLog.logTimeInfo(String.format("Upload SPEED %s/s", QCL_FileSizeConvert.convertToStringRepresentation(null, (long) (mTotalFileLengthInBytes / elapseTimeInSec))), "[TASK] ");
			DebugLog.logTimeEnd(String.format("Upload %s", uploadFile.getName()) + " - " + (uploadCompleted ? "Upload Completed" : "Upload Failed"), "[TASK] ");
		}

		return true;
	}

	/**
	 * URLEncoder turns spaces into "+". A literal plus is already "%2B", so any "+" left is a
	 * space, and it is rewritten as "%20". Example: "a+b" becomes "a%20b".
	 */
	private String replaceBlank(String str) {
		if (str.contains("+")) {
			return str.replace("+", "%20");
		}

		return str;
	}

    /**
     * Single-part multipart body: a fixed header, the raw file bytes, then a closing delimiter.
     * Progress is written into the enclosing runnable's counters as bytes go out.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {

    	private File mFile;
    	private String mRequestHeader = "";
    	private String mRequestTailer = "";
    	
        UploadFileEntity(final File file, final String contentType, boolean isImage) {
            this.mFile = file;
            setContentType(contentType);
            
            String filename = this.mFile.getName();
            int offset = filename.lastIndexOf(".");
	        String prefix = "";
	        // The extension after the last dot, lower-cased, becomes the subtype. "IMG.JPG" gives
	        // "jpg". A name with no dot, a leading dot only, or a trailing dot gives "".
	        if (offset > 0 && offset < filename.length() - 1) {
	        	prefix = filename.substring(offset + 1).toLowerCase();
	        }
	        
            String boundary = "--" + "*****";
       	    String type = "video/";
       	    if(isImage){
       		    type = "image/";
       	    }
        	// For "a.jpg" as an image, the header reads: --*****, CRLF, Content-Disposition:
        	// form-data;name="files[]";filename="a.jpg", CRLF, Content-Type: image/jpg, CRLF, then
        	// a blank CRLF. That is 100 bytes in all.
        	String contentDisposition = "Content-Disposition: form-data;" + "name=\"files[]\";" + "filename=" + "\"" + filename + "\"";
        	contentDisposition += "\r\n";
        	String contentType2 = "Content-Type: " + type + prefix;
        	contentType2 += "\r\n";
        		
        	mRequestHeader = boundary;
        	mRequestHeader += "\r\n";
        	mRequestHeader += contentDisposition + contentType2;
        	mRequestHeader += "\r\n";

        	// If there is a next field, the "--" is not necessary
        	mRequestTailer += "\r\n";
        	String terminationString = boundary + "--";
        	terminationString += "\r\n";
        	mRequestTailer += terminationString;
        }

        /**
         * Repeatable because writeTo reopens the file on every call, so the client may resend the
         * body.
         */
        public boolean isRepeatable() {
            return true;
        }

        /**
         * Header bytes in UTF-8, plus the file length, plus the tailer's character count (ASCII,
         * so equal to its bytes). A 1000-byte "a.jpg" gives 100 + 1000 + 13 = 1113. It returns -1
         * if encoding throws.
         */
        public long getContentLength() {
        	long length = -1;
        	try{
            	length = mRequestHeader.getBytes("UTF-8").length + this.mFile.length() + mRequestTailer.length();
        	}catch(Exception ex){
        		DebugLog.log(ex);
        	}
            
            return length;
        }

        /**
         * Returns only the raw file, without the multipart framing; the request body is produced
         * by writeTo.
         */
        public InputStream getContent() throws IOException {
            return new FileInputStream(this.mFile);
        }

        /**
         * Any non-IO exception is wrapped in IOException so the client's send fails through the
         * normal I/O path. The finally block closes both streams on every exit.
         */
        public void writeTo(final OutputStream out) throws IOException {
        	if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
        	
            InputStream in = null;
            try {
                in = new FileInputStream(this.mFile);
                
				long startCountPeriod = SystemClock.uptimeMillis();
                mTransferedFileLengthInBytes = 0;

                byte[] tmp = new byte[4096];
                int count = 1;
                int l;
                out.write(mRequestHeader.getBytes("UTF-8"));
                
                long lastNotifyTime = -1;

                // Copying stops on cancel, at end of file, or once the transferred count reaches
                // the length measured in uploadFiletoServer before the post. System.gc is
                // requested every 100 chunks of 4096 bytes.
                while ((canceled == false && (l = in.read(tmp)) != -1) && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) {
                    count++;
                    if (count % 100 == 0) {
                        System.gc();
                    }

                    out.write(tmp, 0, l);

                    mTransferedFileLengthInBytes += l;
                    long nowTime = SystemClock.uptimeMillis();

                    // Elapsed time is floored to one second. For example, 2,000,000 bytes after
                    // 0.4 s reports 2,000,000 B/s instead of 5,000,000.
                    float elapseTimeInSecondsTemp = (nowTime - startCountPeriod) / 1000.0f;
    				if(elapseTimeInSecondsTemp < 1)
    					elapseTimeInSecondsTemp = 1;

                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / elapseTimeInSecondsTemp;
                    
					// A notification goes out on the first chunk, when the count equals the total,
					// or when more than UPDATE_PERIOD_MILLIS have passed since the last one.
					if (lastNotifyTime == -1 || ((mTransferedFileLengthInBytes == mTotalFileLengthInBytes) || (nowTime - lastNotifyTime) > UPDATE_PERIOD_MILLIS)) {
	                    SpeedSummary ss = new SpeedSummary(mTransferedFileLengthInBytes, mTotalFileLengthInBytes, mAverageTransferSpeedInBytesPerSecond);
	                    TaskResult tr = new TaskResult(ErrorCode.UPDATE_STATUS, UploadTaskRunnable.this.mTask, ss);
	                    setChanged();
	                    notifyObservers(tr);
	                    
	                    lastNotifyTime = nowTime;
					}
                }
                
                // The closing delimiter is written even after a cancel cut the copy short.
                out.write(mRequestTailer.getBytes());
                out.flush();
            }catch(Exception ex){
            	ex.printStackTrace();
            	throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
            } finally {
                out.close();
                if (in != null)
                    in.close();
            }
        }

        /**
         * Reports the entity as not streaming, which matches its repeatable, file-backed content.
         */
        public boolean isStreaming() {
            return false;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
	}

}
