/*
 * Uploads one local file to the server's upload.php endpoint as a multipart HTTP POST.
 * doPrepareTask checks connectivity and the Wi-Fi-only preference, looks up the server by ID and
 * acquires a session, storing both in fields. doExecuteTask then builds an HttpClient from that
 * session, sends the file through UploadFileEntity, and shuts the connection manager down.
 * Outcomes are reported through numeric status codes, not setErrorCode. cancel() raises the flag
 * polled by the write and read loops, aborts the running POST, and cancels session acquisition.
 */
package com.zendavel.qphoto.service.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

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

public class UploadTask extends QphotoBaseTransferTask {

  public UploadTask(String serverID, int action, String localPath, String remotePath, int groupid){
      
    super(serverID, action, localPath, remotePath, groupid);
  }
  
  private HttpContext mHttpContext;
  private HttpParams mHttpParams;

  private ThreadSafeClientConnManager mClientConnectionManager;
  /**
   * Sent as the h query parameter; together with albumId it selects between the two URL forms in
   * uploadFiletoServer. Both fields start empty.
   */
  private String userPolicy = "";
  private String albumId = "";
  QCL_Server mServer = null;
  QCL_Session mSession = null;
  QBW_CommandResultController mCommandResultController;
  // execute uploading
  private long mTransferedFileLengthInBytes = 0;
  /**
   * Set to the file length before sending; writeTo stops reading once mTransferedFileLengthInBytes
   * reaches it, so a file that grows during the upload is cut at this size.
   */
  private long mTotalFileLengthInBytes = 0;
  /**
   * Bytes per second since writeTo began, recomputed after each chunk.
   */
  private float mAverageTransferSpeedInBytesPerSecond = 0;

  private HttpClient mHttpClient = null;
  /**
   * Kept in a field so cancel() and doCancelNetwork can abort the request from another thread.
   */
  private HttpPost mHttpPost = null;

 
  /**
   * Returns true only when a session with a non-empty sid was acquired without a controller error.
   * Every other path returns false and records a status code for the reason, except when the
   * context is null or the session request was cancelled.
   */
  @Override
  protected boolean doPrepareTask() {
    boolean bRet = false;
    
    if(mContext != null)
    {
        // With no network at all, status 16 is set and no session is attempted.
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            updateStatus(16);
        } else {
            QCL_NetworkCheck.getConnectiveType();
            // The Wi-Fi-only block applies only when the preference is on, this task's
            // networkPolicy is 1, and a connection exists whose type is not 2; status 10 then
            // stops the upload.
            SharedPreferences sp = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
            boolean isWifiOnly = sp.getBoolean("wifi_only", false);

            //check wi_fi only
            if (isWifiOnly && networkPolicy == 1 &&
                    QCL_NetworkCheck.isAvailable() &&
                    QCL_NetworkCheck.getConnectiveType() != 2) {
                updateStatus(10);
            } else {
                //do real uploading
                mServer = getServerByID(mContext, serverID);
                // An unknown server ID is recorded as status 6.
                if (mServer == null) {
                    updateStatus(6);
                } else {
                    // A fresh controller receives the error code from session acquisition and is
                    // what cancel() aborts while that call blocks.
                    mCommandResultController = new QBW_CommandResultController();
                    mSession = getSession(mContext, mServer, false, mCommandResultController);
                    if (null != mSession && mSession.getSid().length() > 0 && mCommandResultController.getErrorCode() == 0) {
                        // A null or empty remote path falls back to the session's default upload
                        // folder.
                        if (null == remoteFilePath || remoteFilePath.isEmpty()) {
                            remoteFilePath = mSession.getDefaultUploadPath();
                        }
                        
                        bRet = true;
                    } else {
                        // When cancel() caused the failure, no status is recorded, so the earlier
                        // status stays.
                        if ( ! mCancel) {
                            if (mCommandResultController.getErrorCode() == 3) { //server authfail
                                updateStatus(8);
                            } else if (mCommandResultController.getErrorCode() == 41) {
                                // Controller error 41 maps to status 12; any other failure,
                                // including a missing sid, maps to 6.
                                updateStatus(12);
                            } else {
                                updateStatus(6);
                            }
                        }
                    }
                }
            }
        }
    }
    
    return bRet;
  }

  /**
   * call() runs this only after doPrepareTask returned true, so mSession is set when
   * initHttpClient reads it. Status becomes 1 on a 200 reply and 6 on any failure or exception,
   * and the connection manager is always shut down afterwards.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected boolean doExecuteTask() {
    boolean bRet = false;
    
    try {
      initHttpClient();
      
      bRet = uploadFiletoServer();
      if (bRet){
          updateStatus(1);
      }else {
          updateStatus(6);
      }
    } catch (Exception e) {
      e.printStackTrace();
      updateStatus(6);
    } finally {
      deinitHttpClient();
      // Marks the observable as changed; observers are notified later by call() once the task
      // ends.
      this.setChanged();
      DebugLog.log("--------");
    }
    
    return bRet;
  }

  /**
   * Aborts the request and releases the HTTP resources on a new thread so the caller is not
   * blocked by abort or shutdown.
   */
  @Override
  protected void doCancelNetwork() {
    new Thread()
    {
      public void run() {
        if (mHttpPost != null) {
          mHttpPost.abort();
          mHttpPost = null;
        }
        deinitHttpClient();
      }
    }.start();
  }

  
  public boolean isCancelled() {
    return mCancel;
  }

  private void initHttpClient() {
    SchemeRegistry scmRegistry = new SchemeRegistry();
    if (mSession == null) {
      scmRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
      scmRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), 443));
    } else {
      scmRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
      scmRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mContext, serverID), mSession.getPortInt()));
    }

    mHttpParams = new BasicHttpParams();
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

    mHttpParams.setParameter("http.conn-manager.max-total", 10);
    mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));

    mHttpParams.setParameter("http.protocol.expect-continue", false);
    HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(mHttpParams, "utf8");

    mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, scmRegistry);
    mHttpContext = new BasicHttpContext();
    mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
  }

  /**
   * Synchronized, and the field is nulled, so shutdown runs once even when doExecuteTask's finally
   * and the doCancelNetwork thread both call it.
   */
  private synchronized void deinitHttpClient() {
    if (mClientConnectionManager != null) {
      mClientConnectionManager.shutdown();
      mClientConnectionManager = null;
    }
  }

  /**
   * Returns true only when the server answers 200. A missing local file, a non-200 status, or any
   * exception, including one from an aborted POST, yields false, and the exception is only logged.
   */
  private boolean uploadFiletoServer() {
    DebugLog.log("uploadFiletoServer() called");

    boolean bRet = false;
    try {
      // Must match the boundary hardcoded in UploadFileEntity, which writes the part delimiters.
      String attachmentName = "*****";
      File uploadFile = new File(localFilePath);
      if (uploadFile.exists()) {

        mTransferedFileLengthInBytes = 0;
        mTotalFileLengthInBytes = uploadFile.length();
        mAverageTransferSpeedInBytesPerSecond = 0;

        DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
        DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

        String prefix = "http";
        if (mSession.getSSL().equals("https://")) {
          prefix = "https";
        }

        String StrPrefix = prefix + "://%s:%s/photo/api/upload.php?ver=3.0&sid=%s&h=%s";
        String strHost = String.format(StrPrefix, mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), userPolicy);

        String destPathFolder = strHost;
        if (albumId.isEmpty()) {
          destPathFolder = strHost; //if path is empty, params d would not be added. Photo station would set by default.

          // The folder goes in d, URL-encoded with spaces turned into %20; an empty path leaves d
          // out.
          if (!remoteFilePath.isEmpty()) {
            String encodedPath = URLEncoder.encode(remoteFilePath, "UTF-8");
            encodedPath = replaceBlank(encodedPath);
            destPathFolder += "&d=" + encodedPath;
          }
        } else {
          // With an album, the album and from=gphone parameters are added, and d is sent only when
          // the firmware passes the 4.2.0 check.
          destPathFolder = prefix + "://%s:%s/photo/api/upload.php?ver=3.0&album=%s&sid=%s&from=gphone&h=%s";
          destPathFolder = String.format(destPathFolder, mSession.getServerHost(), mSession.getPortInt(), albumId, mSession.getSid(),
                  userPolicy);
          if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
            if (!remoteFilePath.isEmpty()) {
              String encodedPath = URLEncoder.encode(remoteFilePath, "UTF-8");
              encodedPath = replaceBlank(encodedPath);
              destPathFolder += "&d=" + encodedPath;
            }
          }
        }

        // On firmware passing the 4.2.0 check, the file's modification time is sent in seconds
        // with an @ prefix, which encodes as %40; a file modified at 5000 ms gives mtime=%405.
        if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())) {
          long modifyTime = uploadFile.lastModified();
          modifyTime = modifyTime / 1000;

          String destPathMotifiedTime = "@" + Long.toString(modifyTime);
          destPathMotifiedTime = URLEncoder.encode(destPathMotifiedTime, "utf-8");
          destPathFolder += "&mtime=" + destPathMotifiedTime;
        }
          
        String MIMEType = getMimeType(localFilePath);
        // Any file whose MIME type does not start with image, including an unknown type, is
        // labelled as video in the part header.
        boolean bImage = false;
        if(MIMEType != null && MIMEType.startsWith("image"))
            bImage = true;

        mHttpPost = new HttpPost (destPathFolder);
            
        UploadFileEntity reqEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + attachmentName, bImage);
        // Not chunked, so the client sends the Content-Length from getContentLength, which must
        // equal the number of bytes writeTo produces.
        reqEntity.setChunked(false);
        reqEntity.setContentEncoding("UTF-8");
        
        long contentLength = reqEntity.getContentLength();
        DebugLog.log("contentLength: " + contentLength);
        
        mHttpPost.setEntity(reqEntity);
        // Blocks until the body is sent and the status line arrives; cancel() can abort it from
        // another thread.
        HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == 200) {
          HttpEntity resEntityS = response.getEntity();
          InputStream is = resEntityS.getContent();
          int i = 1;
          StringBuffer b = new StringBuffer();
          // Reads the reply one byte at a time until end of stream or cancellation. The text is
          // only logged, and bRet is true for any 200 reply even if the read stopped early.
          while (!mCancel) {
            int a = is.read();
            if (a == -1) {
              break;
            }
            i++;
            if (i % 100 == 0) {
              System.gc();
            }
            b.append((char) a);
          }

          String strRes = b.toString();
          strRes = strRes.trim();
          DebugLog.log("response:" + strRes);
          bRet = true;
        } else { //not return 200 OK
          DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
        }
      }
    } catch (Exception e) {
      DebugLog.log(e);
    }

    return bRet;
  }

  /**
   * URLEncoder writes spaces as + and a literal + as %2B, so every remaining + was a space: My
   * Photos becomes My+Photos and then My%20Photos.
   */
  private static String replaceBlank(String fileName)
  {
      String result = fileName;
      if(fileName.contains("+") )
          result = result.replace("+", "%20");
  
      return result;
  }
  
  @Override
  protected void doEndTask() {
  }

  /**
   * Besides setting mCancel, aborts the POST on a new thread so the caller is not blocked. It also
   * cancels the controller so a pending session request in doPrepareTask can stop.
   */
  @Override
  public void cancel() {
    super.cancel();
    new Thread( new Runnable() {
      @Override
      public void run() {
        if (mHttpPost != null) {
          mHttpPost.abort();   //will interrupt uploadFiletoServer();
          mHttpPost = null;
        }
      }
    }).start();
    
    if(mCommandResultController != null)
        mCommandResultController.cancel();
  }

  /**
   * Streams the file as one multipart form part named files[] between a prebuilt header and
   * trailer, without loading the file into memory.
   */
  class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
    private File mFile;

    private String mRequestHeader, mRequestTailer;

    public UploadFileEntity(File file, String contentType, boolean isPhoto) {
      String twoHyphens = "--";
      String boundary = "*****";
      String lineEnd = "\r\n";

      mFile = file;
      setContentType(contentType);
      String fileType = "";
      String fileName = mFile.getName();
      int dot = fileName.lastIndexOf('.');
      // The extension is taken only when the dot is neither the first nor the last character:
      // a.JPG gives jpg, while .hidden and name. give an empty type.
      if ((dot > 0) && (dot < (fileName.length() - 1))) {
        fileType = fileName.substring(dot + 1).toLowerCase();
      }
      String ContentType = "Content-Type: image/";
      if(!isPhoto)
          ContentType = "Content-Type: video/";

      mRequestHeader = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data;name=\"files[]\";filename=\"" + fileName + "\""
          + lineEnd + ContentType + fileType + lineEnd + lineEnd;

      mRequestTailer = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
    }

    public InputStream getContent() throws IOException, IllegalStateException {
      return new FileInputStream(mFile);
    }

    /**
     * Header bytes are counted in UTF-8 because the filename may be non-ASCII; the trailer is
     * ASCII, so its char count equals its byte count. Returns -1 if encoding fails.
     */
    public long getContentLength() {
      long contentLength = -1;
      try {
        byte[] bytes = mRequestHeader.getBytes("UTF-8");
        int len = bytes.length;
        contentLength = len + mRequestTailer.length() + mFile.length();
      } catch (Exception e) {
        DebugLog.log(e);
      }
      return contentLength;
    }

    /**
     * Each getContent or writeTo call opens a new FileInputStream, so the body can be sent again.
     */
    public boolean isRepeatable() {
      return true;
    }

    public boolean isStreaming() {
      return false;
    }

    /**
     * Writes the header, then the file in 4096-byte chunks, then the trailer, and closes both
     * streams even on failure. Cancellation ends the file loop early, yet the trailer is still
     * written.
     */
    public void writeTo(OutputStream outstream) throws IOException {
      if (outstream == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }

      InputStream instream = new FileInputStream(mFile);
      try {
        long now = SystemClock.uptimeMillis();
        mTransferedFileLengthInBytes = 0;
        int i = 1;
        int nMaxBufferSize = 4096;
        byte[] buffer = new byte[nMaxBufferSize];
        outstream.write(mRequestHeader.getBytes("UTF-8"));

        while (mCancel == false) {
          int l = instream.read(buffer);
          // The length check caps the body at the size recorded before sending.
          if (l == -1 || mTransferedFileLengthInBytes >= mTotalFileLengthInBytes) {
            break;
          }
          i++;
          if (i % 100 == 0) {
            System.gc();
          }
            outstream.write(buffer, 0, l);

            mTransferedFileLengthInBytes += l;

            float milliSeconds = SystemClock.uptimeMillis() - now;

            // Average since the start: for example, 8192 bytes after 2000 ms gives 8192 / 2.0 =
            // 4096 bytes per second.
            mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes / (milliSeconds / 1000);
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

    /**
     * Looks the server up in the local server database by its ID; the result may be null, which
     * doPrepareTask checks.
     */
    protected static QCL_Server getServerByID(Context context, String uid) {
        QBW_ServerController controller = new QBW_ServerController(context, "qhoto_db", 4);
        return controller.getServer(uid);
    }

    /**
     * Forces the shared session manager to verify the session before acquiring it, using a
     * PhotoStationAPI bound to this server for authentication; acquisition errors are written into
     * result.
     */
    protected static QCL_Session getSession(Context context, QCL_Server server,
                                            boolean forceSetLogin, QBW_CommandResultController result) {

        // init session manager
        PhotoStationAPI authAPI = new PhotoStationAPI(context, server);
        QBW_SessionManagerConfiguration configuration = new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(authAPI)
                .build();
        QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);

        // request session
        return QBW_SessionManager.getSingletonObject().acquireSession(server, false, false, result, configuration);
    }

    /**
     * Maps the path's extension through Android's MimeTypeMap and returns null when the extension
     * has no known type.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
