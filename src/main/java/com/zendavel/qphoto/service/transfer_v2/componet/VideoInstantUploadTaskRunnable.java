/*
 * Uploads one recorded video file to a photo station as one step in a sequence of instant-upload
 * tasks, using a websocket channel for upload tokens and a plain HTTP POST for the file bytes.
 * doPrepareTask validates the task, opens a session, connects or reuses the websocket, reuses or
 * verifies cached tokens from FileTransferDatabase, and stores the tokens it ends with.
 * doExecuteTask then streams the file as multipart data through UploadFileEntity, and doEndTask
 * closes the upload sequence over the websocket, deletes the local file and releases the listener
 * and database. The preparing thread blocks on webSocketResultLock until OnResultListener or
 * cancel wakes it.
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
import com.zendavel.qdk.qtshttp.photostation.json.PSCameraVideoUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.camera.websocket.VideoUploadWebSocketManager;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.database.FileTransferDatabase;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.database.WSUploadInfo;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Task runner that also receives websocket results; each websocket request is followed by a
 * blocking wait, and the listener writes results into the fields below before waking that wait.
 */
public class VideoInstantUploadTaskRunnable extends TaskRunnable implements VideoUploadWebSocketManager.WebSocketResultListener {
    /**
     * Tokens are written by the websocket callback and read by the waiting task thread, so they
     * are volatile.
     */
    private volatile String authToken;
    private volatile String uploadToken;

	/**
	 * Stays an empty-path File for a dummy task, which never reaches the transfer.
	 */
	File uploadFile = null;

	QCL_Server mServer = null;
    QCL_Session mSession = null;

    /**
     * Collects the session login error code, which is mapped to errorCode when no session is
     * obtained.
     */
    QBW_CommandResultController mCommandResultController = null;
    QtsHttpCancelController mCancelController = null;
    /**
     * Monitor shared by waitWebSocketResponce, OnResultListener and cancel.
     */
    Object webSocketResultLock = new Object();

	/**
	 * Progress counters reset at each upload and advanced by UploadFileEntity.writeTo.
	 */
	private long mTransferedFileLengthInBytes = 0L;
	private long mTotalFileLengthInBytes = 0L;
	
	private float mAverageTransferSpeedInBytesPerSecond = 0.0F;
	
	private HttpClient mHttpClient = null;
	private HttpPost mHttpPost = null;
	private HttpParams mHttpParams;
	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpContext mHttpContext;
	
	InstantUploadTask mTask = null;
	/**
	 * Set once the websocket reports a connection, or when it was already connected.
	 */
	private Boolean WebSocketConnectCheck=false;
	/**
	 * Set only by an upload-status result of "uploading"; cleared before each status check.
	 */
	private Boolean TokenVerified = false;
	/**
	 * True for an end-of-sequence task with no local file: nothing is sent, but the sequence is
	 * still closed in doEndTask.
	 */
	private Boolean isDummySuccessTask = false;
    private FileTransferDatabase database = null;
	/**
	 * Cleared before every wait and set by any accepted callback, so it tells a real answer from a
	 * timeout or cancel.
	 */
	private Boolean getWebSocketReponse=false;


	public VideoInstantUploadTaskRunnable(Context context, TransferTask task) {
		super(context, task);
        mTask = (InstantUploadTask)task;
	}

	private void LogInfo(String msg){
	    Log.i("InstantUploadTask",msg);
    }
	/**
	 * Checks run in a fixed order and the first failure sets errorCode and returns false; on
	 * success the tokens are on the task and in the database before status 4 is published.
	 */
	@Override
	protected boolean doPrepareTask() {
	    // Observers see status 3 before any check runs, and see 5 and then 4 as the session and
	    // tokens are obtained.
	    mTask.status = 3;
	    setChanged();
		notifyObservers(new TaskResult(3,mTask));
        database = new FileTransferDatabase(mContext);
		//check context
		if(mContext == null){
            errorCode = 1025;
            return false;
        }

		// A missing local path is only allowed for the end-of-sequence task, which becomes the
		// dummy task.
		if(mTask.localFilePath==null|| mTask.localFilePath.isEmpty() ) {
            if(mTask.isEndOfSequence()){
                isDummySuccessTask =true;
            }else {
                errorCode = 1037;
                return false;
            }
        }

		// The dummy task gets new File(""), and the existence check below is skipped for it.
		uploadFile = new File(isDummySuccessTask ? "" : mTask.getLocalFilePath());

        if(!uploadFile.exists() && !isDummySuccessTask){
            errorCode = 1037;
            return false;
        }
		//check remote path
        if(mTask.remoteFilePath==null || mTask.remoteFilePath.isEmpty()){
            errorCode = 1025;
            return false;
        }

        if(!QCL_NetworkCheck.networkIsAvailable(mContext)){
			errorCode = 1027;
			return false;
		}
        // Fails when the task's network policy forbids the current connection.
        if(SystemConfig.isWiFiOnlyState(mContext, mTask.getNetworkPolicy())) {
            errorCode = 1034;
            return false;
        }
        mServer = TransferHelper.getServerByID(mContext, mTask.getServerID());

		if(mServer == null){
            errorCode = 1025;
			return false;
		}

        // Either the task flag or the server's saved SSL login pass marks the certificate as
        // accepted for this server.
        if((mTask.forcePassSslCertificate || mServer.isHasSSLLoginPass()) ) {
            mServer.setSslCertificatePass(true);
        }

        // When the password is not remembered on the server record, it is loaded from the local
        // settings database before logging in.
        if(!mServer.getDoRememberPassword().equals("1")){
            ServerLocalSettingDatabase localDB = new ServerLocalSettingDatabase(mContext);
            String password = localDB.getPassword(mServer.getUniqueID());
            localDB.close();
            mServer.setPassword(password);
        }

		mCommandResultController = new QBW_CommandResultController();

		// The session is only accepted below if it is non-null, has a non-empty sid and the
		// controller reports error 0.
		mSession = TransferHelper.getSession(mContext, mServer, false, mCommandResultController);
        
        
		if(mSession != null && mSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0){

		    LogInfo("Get QCL_Session end");
			setChanged();
			notifyObservers(new TaskResult(5,mTask));
			// The new session is shared with QPhotoManager before any websocket work starts.
			QPhotoManager.getInstance().notifyNewSession(mSession);

            //check websocket
            VideoUploadWebSocketManager VideoUploadWebSocket = VideoUploadWebSocketManager.getInstance();
            // A fresh connection registers this object as listener through connect and waits for
            // the connect result; an existing connection only adds the listener.
            if(!VideoUploadWebSocket.checkConnection(mServer.getUniqueID())){
                LogInfo("Websocket not connected yet, try connection");
                VideoUploadWebSocket.connect(mContext,mSession,this);
                if (waitWebSocketResponce()) return false;
            } else {
                LogInfo("Websocket connected, try get cache auth token");
                WebSocketConnectCheck = true;
                VideoUploadWebSocket.addResultListener(mServer.getUniqueID(),this);
            }

            //check local db cache
            WSUploadInfo wsInfo = database.getWSInfo(mTask.getGroupId());
            // Cached tokens for this group are reused only if the station still reports the upload
            // as "uploading"; otherwise a new part is started with fresh tokens.
            if(wsInfo != null) {
                LogInfo("Retrieve auth and upload token from DB, start verify state:"+wsInfo.authToken+ " "+  wsInfo.uploadToken+" part:"+wsInfo.partCount);
                authToken = wsInfo.authToken;
                uploadToken = wsInfo.uploadToken;

                mTask.authToken = wsInfo.authToken;
                mTask.uploadToken = wsInfo.uploadToken;

                TokenVerified =false;
                VideoUploadWebSocket.checkUploadStatus(mServer.getUniqueID(),authToken,uploadToken);
                // The return value is not checked, so a timeout leaves TokenVerified false and
                // takes the not-verified branch.
                waitWebSocketResponce();
                if(TokenVerified){
                    LogInfo("Verify Success, continue instant upload using same auth & upload token");
                }else {
                    // The dummy task keeps its cached tokens even when verification fails, so no
                    // new upload is started and doEndTask can still close the sequence.
                    if(isDummySuccessTask){
                        LogInfo("Dummy task get verified fail. Means the upload was success!, continue doing db update");
                    }else {
                        //acquire new tokens and upload as a new part
                        LogInfo("Verify fail, acquire new auth and upload token.");
                        // The part counter later becomes a file-name suffix, and clearing both
                        // tokens forces both to be requested again below.
                        wsInfo.partCount++;
                        authToken = null;
                        uploadToken = null;
                    }
                }

            }

            // The auth token comes from the station's HTTP API, while the upload token below comes
            // over the websocket.
            if(authToken==null || authToken.isEmpty()){
                mCancelController = new QtsHttpCancelController();
                PSWebSocketToken api = new PhotoStationAPI(mContext,mServer).getWebSocketToken(mCancelController);
                if(api==null){
                    LogInfo("Couldn't get Auth token from station!!");
                    errorCode = 1;
                    return false;
                }else{
                    authToken = api.getToken();
                    LogInfo("get new Auth token :"+authToken);
                    mTask.authToken = authToken;
                }
            }

            //cache not exists or verify fail ... try to upload as new file...
            if(uploadToken==null || uploadToken.isEmpty() ){
                LogInfo("No upload Token start get new upload token");
                //need extract file name from output path

                String mergeOutputPath = TransferHelper.getMergeOutputPath(mTask.getLocalFilePath()) ;
                LogInfo("mergeOutputPath :"+mergeOutputPath);

                String fileName = FilenameUtils.getBaseName(mergeOutputPath);
                // Only parts after the first get a suffix: with base name "clip" and partCount 2
                // the upload is named "clip-2.mp4", and with partCount 1 it stays "clip.mp4".
                if(wsInfo != null){
                    if( wsInfo.partCount>1 ){
                        fileName +="-"+wsInfo.partCount;
                    }
                }
                LogInfo("fileName :"+fileName);

                // The token arrives through OnResultListener case 2, which fills uploadToken
                // before the wait returns.
                VideoUploadWebSocket.startNewUpload(mServer.getUniqueID(),authToken,mTask.getRemoteFilePath(), fileName+".mp4",mTask.getAlbumId());
                if (waitWebSocketResponce()) return false;
            }

            LogInfo("Web socket get upload token :"+uploadToken);

            // The callback may have answered without a token, for example with an error result;
            // the task then stops here.
            if(uploadToken==null || uploadToken.isEmpty() ){
                return false;
            }
            mTask.authToken = authToken;
            mTask.uploadToken = uploadToken;
            //insert db
            if(wsInfo !=null){
                // The same group row is updated in place when a cache existed, or a new row is
                // created, so a later task of this group can reuse these tokens.
                wsInfo.authToken =authToken;
                wsInfo.uploadToken =uploadToken;
            }else {
                wsInfo = new WSUploadInfo(mTask.getGroupId(),mServer.getUniqueID() ,authToken, uploadToken);
            }
            database.insertOrUpdateWSInfo(wsInfo);


        } else {
        	LogInfo("Get QCL_Session fail");
        	// Login error codes are only translated when the task was not canceled: controller
        	// code 3 becomes 1026, 41 becomes 1029 and any other becomes 1.
        	if(!canceled){
        		if(mCommandResultController.getErrorCode() == 3) {
        			errorCode = 1026;
        		} else if(mCommandResultController.getErrorCode() == 41) {
					errorCode = 1029;
				} else {
					errorCode = 1;	
				}
        	}

            return false;
        }
        setChanged();
        notifyObservers(new TaskResult(4,mTask));

        return true;
	}
    /**
     * Blocks up to 30 seconds for one websocket answer; returns true when no answer arrived
     * (timeout or cancel), after setting errorCode 1030, and false when an answer came.
     */
    private boolean waitWebSocketResponce(){
        try {
            LogInfo("VwaitWebSocketResponce --- Waiting" );
            getWebSocketReponse = false;
            synchronized (webSocketResultLock){
                webSocketResultLock.wait(30000L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // cancel wakes the wait without setting the flag, so a canceled wait is also reported as a
        // failure.
        if (!getWebSocketReponse) {
            errorCode = 1030;
            return true;
        }
        return false;
    }

    /**
     * After the task is canceled, results are ignored and the waiting thread is not woken from
     * here; cancel has already woken it.
     */
    @Override
    public void OnResultListener(int resultCode,Object result) {
		LogInfo("OnResultListener status :"+resultCode);
		// This early return keeps a late answer from altering errorCode or the tokens after
		// cancellation.
		if(canceled) {
			return;
		}

        switch (resultCode)
        {
            case 5:
                LogInfo("ERROR_OCCURED");
                errorCode = 1030;
                break;
            case 0:
                LogInfo("CONNECT_SUCCESS");
                WebSocketConnectCheck = true;
                break;
            case 2:
                uploadToken = (String)result;
                LogInfo("ACQUIRE_NEW_UPLOAD_TOKEN :"+uploadToken);
                break;
            case 6:
                String status = (String)result;
                // Any status other than "uploading" leaves TokenVerified false, which triggers a
                // new upload part.
                switch (status){
                    case "uploading":
                        TokenVerified =true;
                        break;
                }
                LogInfo("UPLOAD_STATUS "+status);
                break;
            case 3:
                LogInfo("END_UPLOAD_TOKEN :"+mTask.getUploadToken());
                break;
            default:
                LogInfo("UNCAUGHT !");
                break;
        }

		// Set for every accepted result, including errors, so the waiter can only tell a reply
		// from a timeout.
		getWebSocketReponse = true;
		synchronized (webSocketResultLock){
			webSocketResultLock.notifyAll();
		}
	}
	/**
	 * The dummy task succeeds without any network transfer; the HTTP client is always shut down
	 * afterwards, even when the upload throws.
	 */
	@Override
	protected boolean doExecuteTask() {
	    if (isDummySuccessTask){
            errorCode = 0;
            return true;
        }
        try {
			initHttpClient();
		
			if(!uploadFiletoServer()) {
                return false;
            }
                
            
			errorCode = 0;
		}catch(Exception e) {
			e.printStackTrace();
			errorCode = 1035;
            return false;
		} finally {
			deinitHttpClient();
			setChanged();
			DebugLog.log("--------");
		}
		return true;
	}

	/**
	 * Registers http and https schemes on the session port, then builds a thread-safe connection
	 * manager and client with fixed limits and timeouts.
	 */
	private void initHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        if(mSession == null){
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, mTask.getServerID()), 443));
        }else{
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, mTask.getServerID()), mSession.getPortInt()));
        }

		
        mHttpParams = new BasicHttpParams();
        mHttpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
        mHttpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(3));
        // Expect-continue is off, so the multipart body is sent without waiting for a 100
        // response.
        mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30 * 1000);
        if(mSession.getSSL().equals("http://")){
		    if(mSession.getServerHost().equals("127.0.0.1")){
		    	HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);	
		    }else{
				HttpConnectionParams.setSoTimeout(mHttpParams, 60 * 1000);	
		    }
	    } else { // https
	    	HttpConnectionParams.setSoTimeout(mHttpParams, 120 * 1000);	
	    }

        // Owned by this runner and released by deinitHttpClient.
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
        mHttpContext = new BasicHttpContext();
		mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
		
	}
	
	/**
	 * Shutting down the manager closes all its connections; clearing the field makes a second call
	 * do nothing.
	 */
	private void deinitHttpClient() {
		if(null != mClientConnectionManager) {
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	/**
	 * Posts the file to stream.php and maps the first per-file status in the JSON reply to
	 * errorCode; returns false on a non-200 reply or an exception.
	 */
	private boolean uploadFiletoServer(){
        boolean resultFlag = false;
		Log.i("VInstantUploadExecutor", "uploadFiletoServer ");
		
		try
        {			
        	// The file is checked again because it may have gone away since preparation.
        	if(uploadFile.exists()){
				mTransferedFileLengthInBytes = 0;
        		mTotalFileLengthInBytes = uploadFile.length();
				mAverageTransferSpeedInBytesPerSecond = 0;
        		
        		DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
        		DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

        		String uploadFileTransmitProtocol = "http";
        			
				if(mSession.getSSL().equals("https://")){
					uploadFileTransmitProtocol = "https";
			    }
				
				String uploadFileActionCommand = "stream.php";
				String uploadFileParameters = String.format("&sid=%s&token=%s", mSession.getSid(),uploadToken);
                String destUrl = String.format("%s://%s:%s/photo/api/%s?", uploadFileTransmitProtocol, mSession.getServerHost(), mSession.getPortInt()  , uploadFileActionCommand) + uploadFileParameters;
				
				DebugLog.log("destUrl =" +destUrl);

				// For FW version 4.2.0 and later, send mtime with the upload.
				if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
					// The modification time is sent in whole seconds with an "@" prefix: 5000 ms
					// becomes "@5", URL-encoded as "%405".
					String mTimeHeader = null;
					long lastModifiedTime = uploadFile.lastModified();
					mTimeHeader = "&mtime=" + URLEncoder.encode("@" + Long.toString(lastModifiedTime / 1000), "utf-8");
					destUrl = destUrl + mTimeHeader;
				}
				
				mHttpPost = new HttpPost(destUrl);
								
				// The content type names the same "*****" boundary that UploadFileEntity writes
				// around the file.
				UploadFileEntity httpEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + "*****", false);
                httpEntity.setChunked(false);
                httpEntity.setContentEncoding(HTTP.UTF_8);
                DebugLog.log("contentLength: " + httpEntity.getContentLength());
				mHttpPost.setEntity(httpEntity);

			    HttpResponse response  = mHttpClient.execute(mHttpPost, mHttpContext);

			    StatusLine statusLine = response.getStatusLine();

				// Only a 200 reply is parsed; any other status only logs the code and returns
				// false.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    InputStream is = response.getEntity().getContent();
					StringBuffer response_str = new StringBuffer();
					int byte_ = -1;
					int byte_count = 1;
					
					// Reading stops early when the task is canceled, leaving a partial body to
					// parse.
					while(true && (!canceled))
					{
						byte_ = is.read();
						if(byte_ == -1)
						{
							break;
						}	
						
						byte_count++;
						if(byte_count % 100 == 0)
						{
							System.gc();
						}	
						response_str.append((char)(byte_));
						
					}
					String responseBody = response_str.toString().trim();
                    LogInfo("response:" + responseBody);

					try {
						// Unknown fields are ignored and field names match regardless of case, so
						// extra or differently cased keys in the reply do not fail parsing.
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES,true);
						PSCameraVideoUploadResponse uploadResponse = mapper.readValue(responseBody, PSCameraVideoUploadResponse.class);
						// Only the first file entry is inspected; an empty list counts as success.
						if(uploadResponse.getFiles().size()>0) {
							PSCameraVideoUploadResponse.uploadResult uploadResult_ = (PSCameraVideoUploadResponse.uploadResult) uploadResponse.getFiles().get(0);
							LogInfo(String.format("uploadResult, response: %d, file:%s", uploadResult_.getStatus(),uploadFile.getName()));
							// Negative statuses map to errorCodes: -8 gives 1039, -7 gives 1036,
							// -5 gives 1033, and -1 to -4 and -6 give 1032; any other value is
							// success.
							switch (uploadResult_.getStatus()) {
								case -8:
									errorCode = 1039;
									return false;
								case -7:
									errorCode = 1036;
									return false;
								case -6:
								case -4:
								case -3:
								case -2:
								case -1:
									errorCode = 1032;
									return false;
								case -5:
									errorCode = 1033;
									return false;
								default:
									break;
							}
						}
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						// an unparsable response still counts as uploaded
						resultFlag = true;
					}
                }
                else
                {
                	// Here errorCode keeps whatever value it had before the request.
                	DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
                }
				       			
        	}else{
        		// Only the result flag and this errorCode report a missing file; nothing is
        		// thrown.
        		errorCode = 1037;
        	}
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        	errorCode = 1035;
        }
		
		return resultFlag;
		
	}
		
	/**
	 * Runs the success follow-up only when errorCode is 0; the listener removal and database close
	 * below run in every case.
	 */
	@Override
	protected void doEndTask() {
	    if(errorCode == 0){
            // The last task of a sequence tells the station over the websocket that the upload has
            // ended, using the tokens from preparation.
            if(mTask.isEndOfSequence()) {
                VideoUploadWebSocketManager uploadWebSocketManager = VideoUploadWebSocketManager.getInstance();
                if(uploadWebSocketManager.checkConnection(mServer.getUniqueID())){
                    uploadWebSocketManager.endNewUploadVideo(mServer.getUniqueID(),authToken,uploadToken);
                    // On a timeout the method returns here, so the row is not marked finished, the
                    // local file is kept, and the listener and database stay open.
                    if (waitWebSocketResponce()) return;
                    WSUploadInfo wsInfo = database.getWSInfo(mTask.getGroupId());
                     //only finish upload after get ws result
                        wsInfo.finish =true;
                         database.insertOrUpdateWSInfo(wsInfo);
                }
            }
            // The uploaded local file is deleted once it is on the server; a delete failure is
            // only printed.
            if(!isDummySuccessTask) {
                try {
                    FileUtils.forceDelete(new File(mTask.getLocalFilePath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // mServer is null if preparation failed before the server lookup.
        if(mServer !=null) {
            VideoUploadWebSocketManager.getInstance().removeResultListener(mServer.getUniqueID(), this);
        }
        if(database != null){
            database.close();
        }
	}

	/**
	 * Marks the task canceled, wakes any websocket wait, aborts the running POST and cancels a
	 * pending login.
	 */
	@Override
	public void cancel(int reason) {
		super.cancel(reason);

        // Without this notify, a thread in waitWebSocketResponce would sleep until its 30-second
        // timeout.
        synchronized (webSocketResultLock){
            webSocketResultLock.notifyAll();
        }

        // The abort runs on a new thread when cancel is called on the main looper thread, and
        // inline on any other thread.
        final Runnable m_runnable = new Runnable() {
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                }
                mHttpPost = null;
            }
        };

        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(m_runnable).start();
        } else {
            m_runnable.run();
        }

        // A login still running in TransferHelper.getSession is stopped through its controller.
        if(mCommandResultController != null){
            mCommandResultController.cancel();
        }
	}
	
    /**
     * Multipart request body: a part header naming the file as "files[]", the raw file bytes, and
     * a closing boundary, all written in writeTo.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable
    {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;
        

        public UploadFileEntity(File file, String contentType, boolean isImage) {
        	this.mFile = file;
        	
        	setContentType(contentType);

			// The suffix becomes the media subtype in the part's Content-Type.
			String partFileSuffix = "";
			String fileName = mFile.getName();
			int pos = fileName.lastIndexOf(".");
			// "clip.MP4" gives "mp4", while ".hidden" (dot at index 0) and "name." (trailing dot)
			// give an empty suffix.
			if (pos > 0 && pos < fileName.length() - 1) {
				partFileSuffix = fileName.substring(pos+1).toLowerCase();
			}

			// The header is built once here and encoded as UTF-8 both in writeTo and when the
			// length is computed.
			mRequestHeader = "--" + "*****" + "\r\n" +
	                "Content-Disposition: form-data;name=\"files[]\";filename=\"" + fileName +  "\"" +  "\r\n" + (isImage?"Content-Type: image/" : "Content-Type: video/")+ partFileSuffix + "\r\n" + "\r\n";
	        mRequestTailer = 
	                "\r\n"
	                + "--" + "*****"
	        		+ "--" + "\r\n"; 

        }
        
        /**
         * Each writeTo call opens a new stream on the file, so the body can be sent more than
         * once.
         */
        public boolean isRepeatable()
        {
            return true;
        }

        /**
         * Length is header bytes plus file length plus tailer length; it is -1 if computing the
         * header bytes throws.
         */
        public long getContentLength()
        {
            long contentLength = -1;

            try {
                contentLength = mRequestHeader.getBytes(HTTP.UTF_8).length + mFile.length() + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return contentLength;
        }

        /**
         * Returns the raw file bytes only, without the multipart header and tailer.
         */
        public InputStream getContent()
            throws IOException, IllegalStateException
        {
            return new FileInputStream(mFile);
        }

        /**
         * Writes the header, copies the file in 4096-byte chunks while updating progress and
         * average speed, then writes the tailer and closes both streams.
         */
        public void writeTo(OutputStream outstream)
            throws IOException
        {
            if(outstream == null)
            {
            	throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(mFile);
            try
            {
                long start = SystemClock.uptimeMillis();
                byte tmp[] = new byte[4096];
                int l = -1;
                outstream.write(mRequestHeader.getBytes(HTTP.UTF_8));
                
                int byte_count = 1;
                
                // Copying stops at end of file, on cancel, or once the byte count reaches the
                // length taken when the upload started.
                while((!canceled) && (l = instream.read(tmp)) != -1 && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) 
                { 
                	byte_count++;
                	if(byte_count % 100 == 0) {
                		System.gc();
                	}
                    outstream.write(tmp, 0, l);
                    
                    mTransferedFileLengthInBytes += l;
	                // Average speed is bytes sent divided by elapsed seconds: 8192 bytes after 2.0
	                // s gives 4096 bytes per second.
	                float used_second = (SystemClock.uptimeMillis() - start) / 1000.0F;
	                mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / used_second;
                }
                
                // The tailer is still written after a canceled copy, so the multipart body is
                // always closed.
                outstream.write(mRequestTailer.getBytes()); 
                outstream.flush();
                
            }
            finally
            {
                // Closing the output stream here ends the request body for the HTTP client.
                outstream.close();
                instream.close();
            }
        } 
        
        public Object clone()
            throws CloneNotSupportedException
        {
            return super.clone();
        }

        public boolean isStreaming()
        {
            return false;
        }
        
    }
    
}
