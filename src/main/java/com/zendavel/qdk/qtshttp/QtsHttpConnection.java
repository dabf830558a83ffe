/*
 * Sends HTTP requests to the server a QtsHttpSession describes and turns each outcome into a
 * QtsHttpResponse carrying a numeric result code and the body text. HttpURLConnection carries the
 * form and JSON requests, GETs, file downloads and multipart uploads, while OkHttp carries PATCH
 * and the cookie-collecting requests. A method either builds its URL from the session's host, port
 * and secure flag, or takes a full URL. It applies the session's certificate settings through
 * HttpRequestSSLUtil on secure connections, adds X-Forwarded-For and the user agent, and in most
 * methods maps exceptions to result codes instead of throwing. The many wrappers funnel into
 * doHttpMethod, the nine-argument setRequest, or the two OkHttp methods, and a null cancel
 * controller is replaced by a fresh one wherever one is taken.
 */
package com.zendavel.qdk.qtshttp;

import android.net.Uri;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and no mutable instance state, so each call works with its own
 * session, cancel controller and connection.
 */
public class QtsHttpConnection {

	public static final int METHOD_HOST = 0;
	public static final int METHOD_LOCAL = 1;
	public static final int METHOD_MYCLOUDNAS = 2;
	public static final int METHOD_DDNS = 3;
	public static final int METHOD_EXTERNAL = 4;
	public static final int METHOD_TUTK_TUNNEL = 5;
	public static final int METHOD_TUTK_TUNNEL_RETRY = 6;
	/**
	 * Request kinds read by the switch in doOkHttpByCookie; a value outside 1 to 4 is sent as GET
	 * there.
	 */
	public static final int OKHTTP_METHOD_GET = 0;
	public static final int OKHTTP_METHOD_POST = 1;
	public static final int OKHTTP_METHOD_PUT = 2;
	public static final int OKHTTP_METHOD_PATCH = 3;
	public static final int OKHTTP_METHOD_DELETE = 4;
	public static final int TIMEOUT = 30000;

	public static String getUrlWithoutParameters(String url) throws URISyntaxException {
		URI uri = new URI(url);
		return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
	}

	/**
	 * Gathers each distinct query parameter name with the value getQueryParameter gives for it,
	 * which is the first one for a repeated name, so "?a=1&a=2" maps a to 1; the LinkedHashMap
	 * keeps the order the Uri returns the names in.
	 */
	public static Map<String, String> parseParamsForGet(String GETstr) {
		Uri u = Uri.parse(GETstr);
		Set<String> params = u.getQueryParameterNames();
		Map<String,String> mapRequest = new LinkedHashMap<>();
		
	    for (String parameters : params){
	    	String key=parameters;  
	    	String value=u.getQueryParameter(parameters);
	    	
	    	if (key!=null) {
				mapRequest.put(key, value);
			}
	    }
	    
		return mapRequest;
	}

	/**
	 * Turns the query of a GET URL into a form body: the Uri decodes each value, then URLEncoder
	 * re-encodes it in UTF-8. For "page?name=a%20b&id=7" the value "a b" is re-encoded as "a+b",
	 * giving "name=a+b&id=7".
	 */
	public static String getPostDataFromGetParameters(String GETStr) throws Exception {

		Map<String, String> post = parseParamsForGet(GETStr);
		StringBuilder postData = new StringBuilder();
		
        for (Map.Entry<String, String> param : post.entrySet()) {

            // The separator goes only between pairs, so a URL with no query yields an empty
            // string.
            if (postData.length() > 0) {
            	postData.append("&");
            }
            
    		postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
    		postData.append("=");
    		postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

		return postData.toString();
	}

	/**
	 * Form-encoded POST without an Authorization header; the content type comes from
	 * setContentType(false).
	 */
	public static QtsHttpResponse doPost(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception {
		return doPost(session, path, query, setContentType(false), cancelController);
	}

	/**
	 * Like doPost, but the session's getOauthSid value is sent as the Authorization header while
	 * the body stays form-encoded.
	 */
	public static QtsHttpResponse doPostQne(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception {

		HashMap<String, String> headerOpts = setContentType(false);
		headerOpts.put("Authorization", session.getOauthSid());

		return doPost(session, path, query, headerOpts, cancelController);
	}

	/**
	 * JSON variant: the content type comes from setContentType(true) plus the Authorization
	 * header. doPutQneJson and doDeleteQneJson below differ only in the HTTP method passed on.
	 */
	public static QtsHttpResponse doPostQneJson(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception {

		HashMap<String, String> headerOpts = setContentType(true);
		headerOpts.put("Authorization", session.getOauthSid());

		return doPost(session, path, query, headerOpts, cancelController);
	}

	public static QtsHttpResponse doPutQneJson(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception {

		HashMap<String, String> headerOpts = setContentType(true);
		headerOpts.put("Authorization", session.getOauthSid());

		return doPut(session, path, query, headerOpts, cancelController);
	}

	public static QtsHttpResponse doDeleteQneJson(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception {

		HashMap<String, String> headerOpts = setContentType(true);
		headerOpts.put("Authorization", session.getOauthSid());

		return doDelete(session, path, query, headerOpts, cancelController);
	}

	/**
	 * The three verb helpers pass the method name as a string to doHttpMethod; opts may be null.
	 */
	public static QtsHttpResponse doPost(QtsHttpSession session, String path, String query, HashMap<String, String> opts, QtsHttpCancelController cancelController) throws Exception {
		return doHttpMethod(session, path, "POST", query, opts, cancelController);
	}

	public static QtsHttpResponse doPut(QtsHttpSession session, String path, String query, HashMap<String, String> opts, QtsHttpCancelController cancelController) throws Exception {
		return doHttpMethod(session, path, "PUT", query, opts, cancelController);
	}

	public static QtsHttpResponse doDelete(QtsHttpSession session, String path, String query, HashMap<String, String> opts, QtsHttpCancelController cancelController) throws Exception {
		return doHttpMethod(session, path, "DELETE", query, opts, cancelController);
	}

	/**
	 * Sends one request whose body is query, and returns the HTTP status with the whole response
	 * body. Failures are not thrown but become codes with the exception message as the body: 84 on
	 * SocketTimeoutException, 101 on EOFException, 96 on other IOExceptions, 88 on anything else.
	 * The two SSL exceptions, and IOExceptions whose message contains "not verified", keep the
	 * starting code 102. The cancel controller is created when null but is not polled here.
	 */
	private static QtsHttpResponse doHttpMethod(QtsHttpSession session, String path, String requestMethod, String query, HashMap<String, String> opts, QtsHttpCancelController cancelController) throws Exception {

		int resultCode = 102;
		StringBuilder result = null;
		HttpURLConnection urlConn = null;
		String url = "";

		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}

		result = new StringBuilder();
		
		try {
			URL serverUrl = null;

			if (session.isSecureConnection()){
				url = path.startsWith("http") ? path : "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + path;

				serverUrl = new URL(url);
				
				HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl.openConnection();
				
				urlConn = (HttpURLConnection) urlConnection;
				
				// Certificate settings have to be on the connection before getOutputStream below
				// opens it; setSSLConnectionInfo only logs its own failures, so the request goes
				// on regardless.
				setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());

				
			}else {
				url = path.startsWith("http") ? path : "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + path;
				
				serverUrl = new URL(url);
				
				HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
				
				urlConn = urlConnection;
			}
			
			// X-Forwarded-For is sent only when the session holds a non-empty value.
			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}
			urlConn.setUseCaches(false);
			
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod(requestMethod);
			
			urlConn.setRequestProperty("Charset", "UTF-8");
			urlConn.setRequestProperty("User-agent", session.getAgentName());
			
			// addRequestProperty adds a value rather than overwriting, so a key that is already
			// set gets an extra value here instead of being replaced.
			if(opts != null){
				for(String key: opts.keySet()){
					urlConn.addRequestProperty(key, opts.get(key));
				}
			}
			
			urlConn.setConnectTimeout(session.getTimeOutMilliseconds());
			urlConn.setReadTimeout(session.getTimeOutMilliseconds());

			// Fixed-length mode needs the UTF-8 byte count, not the character count: "né" is 2
			// characters but 3 bytes. A null query fixes no length, and the request goes out with
			// an empty body.
			if (query != null) {
				urlConn.setFixedLengthStreamingMode(query.getBytes("UTF-8").length);
			}
			
			DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
			
			if (query != null) {
				out.write(query.getBytes("UTF-8"));
			}
			
			// getResponseCode completes the request and waits for the status line before any body
			// is read.
			int responseCode = urlConn.getResponseCode();
			
			DebugLog.log("POST responseCode : " + responseCode);
			
			BufferedReader br = null;
			
			// For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the
			// body is read from the error stream instead; otherwise a 404 would land in the
			// IOException branch as 96.
			if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST){
				br = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
			}else{
				br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			}
			
			String line;

			// Each line gets a "\n" appended, so the stored body ends with a newline even when the
			// server's did not.
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}

				result.append(line + "\n");
			}

			br.close();

			urlConn.disconnect();
			// On this path the result code is the HTTP status itself, such as 200 or 404.
			resultCode = responseCode;
			
		} catch (java.net.SocketTimeoutException e) {
			resultCode = 84;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (java.io.EOFException e) {
			resultCode = 101;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			
            result.append(e.getMessage());
            
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			
			result.append(e.getMessage());
			
			e.printStackTrace();
		} catch (java.io.IOException e) {
			// An IOException whose message contains "not verified" keeps the starting code 102
			// rather than 96.
			if (!e.getMessage().contains("not verified")) {
				resultCode = 96;
			}
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 88;
			
			result.append(e.getMessage());
		}
		
		return new QtsHttpResponse(resultCode, result.toString());
	}
	
	public static QtsHttpResponse doGet(QtsHttpSession session, String path, String query, QtsHttpCancelController cancelController) throws Exception{
		String url ="";
		try {

			
			if (session.isSecureConnection()){

				url = "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + path + "?" + query;
			}else {

				url = "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + path + "?" + query;
			}
			

		}catch (Exception e) {

			e.printStackTrace();
		}

        return setRequest(session, url, cancelController);
	}
	
	/**
	 * Same flow and result codes as doHttpMethod, but the caller picks the method and the
	 * Content-Type, with a null or empty contentType falling back to form-urlencoded UTF-8; no
	 * extra headers are taken.
	 */
	public static QtsHttpResponse doRequest(QtsHttpSession session, String path, String query, String requestMethod, String contentType, QtsHttpCancelController cancelController) throws Exception{
		
		int resultCode = 102;
		StringBuilder result = null;
		HttpURLConnection urlConn = null;
		String url = "";
		
		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}
		
		result = new StringBuilder();
		
		try {
				
			URL serverUrl = null;
					
			if (session.isSecureConnection()){
				
				url = path.startsWith("http") ? path : "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + path;

				serverUrl = new URL(url);
				
				HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl.openConnection();
				
				urlConn = (HttpURLConnection) urlConnection;
				
				setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());
				
			}else {
				
				url = path.startsWith("http") ? path : "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + path;
				
				serverUrl = new URL(url);
				
				HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
				
				urlConn = urlConnection;
			}
			
			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}
			urlConn.setUseCaches(false);
			
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod(requestMethod);
			
			urlConn.setRequestProperty("Charset", "UTF-8");
			urlConn.setRequestProperty("Content-Type", (contentType != null && contentType.length() != 0) ? contentType : "application/x-www-form-urlencoded;charset=UTF-8");
			
			urlConn.setRequestProperty("User-agent", session.getAgentName());
			
			urlConn.setConnectTimeout(session.getTimeOutMilliseconds());
			urlConn.setReadTimeout(session.getTimeOutMilliseconds());

			if (query != null) {
				urlConn.setFixedLengthStreamingMode(query.getBytes("UTF-8").length);
			}
			
			DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
			
			
			if (query != null) {
				out.write(query.getBytes("UTF-8"));
			}
			
			int responseCode = urlConn.getResponseCode();
			
			DebugLog.log("responseCode : " + responseCode);
			
			BufferedReader br = null;
			
			if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST){
				br = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
			}else{
				br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			}
			
			String line;

			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}

				result.append(line + "\n");
			}

			br.close();

			urlConn.disconnect();
			resultCode = responseCode;
			
		} catch (java.net.SocketTimeoutException e) {
			resultCode = 84;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (java.io.EOFException e) {
			resultCode = 101;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			
            result.append(e.getMessage());
            
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			
			result.append(e.getMessage());
			
			e.printStackTrace();
		} catch (java.io.IOException e) {
			
			if (!e.getMessage().contains("not verified")) {
				resultCode = 96;
			}
			
            result.append(e.getMessage());
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 88;
			
			result.append(e.getMessage());
		}
		
		
		return new QtsHttpResponse(resultCode, result.toString());
	}

	/**
	 * POSTs query as a form body to remotePath and streams the response into localPath through
	 * QCL_File. Unlike the request helpers, it does not turn errors into codes: every exception
	 * reaches the caller. That includes the IOException that getInputStream raises for a status of
	 * 400 or higher.
	 */
	public static void doDownloadFile(QtsHttpSession session, String localPath, String remotePath, String query, QtsHttpCancelController cancelController, IQtsHttpTransferedProgressListener progressListener) throws Exception {

		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}

		// getBytes() without a charset uses the platform default; the same array sets the fixed
		// length, so the declared length and the bytes written match.
		final byte[] entityData = query.getBytes();
		URL serverUrl = null;
		HttpURLConnection urlConn = null;
		String url = "";

		if (session.isSecureConnection()){
			url = "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + remotePath;

			serverUrl = new URL(url);
			
			HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl.openConnection();
			
			urlConn = urlConnection;
			
			setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());
			
		}else {
			url = "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + remotePath;
			
			serverUrl = new URL(url);
			
			HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
			
			urlConn = urlConnection;
		}
		
		if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
			urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
		}
		

		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setRequestMethod("POST");
	
		urlConn.setReadTimeout(session.getTimeOutMilliseconds());
		urlConn.setConnectTimeout(session.getTimeOutMilliseconds());
		urlConn.setFixedLengthStreamingMode(entityData.length);

		urlConn.setRequestProperty("Charset", "UTF-8");
		urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		urlConn.setRequestProperty("User-agent", session.getAgentName());


		urlConn.setRequestProperty("Connection", "Keep-Alive");
	
		// Writing the body sends the request; the response is read only in the block below.
		DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
		dos.write(entityData);
		
		InputStream is = null;
		OutputStream os = null;
		try {
		is = urlConn.getInputStream();
		
		// Progress reports the running byte total after each chunk of up to 8192 bytes: chunks of
		// 8192, 8192 and 3616 report 8192, 16384 and 20000.
		long size = 0;
		byte bytes[] = new byte[8192];
		
		QCL_File file = new QCL_File(session.getContext(), localPath);
		os = file.getOutputStream(true, 0);

        while (true) {
            int numRead = is.read(bytes);
            
            size += numRead;
            
            if (numRead <= 0) {
                break;
            }
            
            os.write(bytes, 0, numRead);

			if (progressListener != null) {
				progressListener.onProgress(size);
			}
            
			// Cancellation is checked only after a chunk is written, so a cancelled download keeps
			// the bytes received so far in the local file and returns normally.
			if  (cancelController.isCancelled()) {
				break;
			}
        }

        os.flush();
		} finally {
			// Both streams are closed and the connection dropped even when reading or writing
			// throws, and the exception then goes on to the caller.
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
			urlConn.disconnect();
		}
	}

	/**
	 * Uploads the local file as one multipart/form-data part named UploadedFile to remotePath,
	 * with query in the URL. It writes the opening boundary, the part header, the file bytes in
	 * chunks of up to 4096, and the closing boundary, then reads the status and throws
	 * QtsHttpException for anything outside 200 to 299. Each exception is rethrown to the caller
	 * after the finally block closes the file, the stream and the connection.
	 */
	public static void doUploadFile(QtsHttpSession session, String localFilePath, String remotePath, String query, QtsHttpCancelController cancelController, IQtsHttpTransferedProgressListener progressListener) throws Exception{
		
		HttpURLConnection urlConn = null;
		String targetUrl = "";
		URL serverUrl;
		
		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}
		
		// Keeps the text after the last separator, so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
		// with no separator is used whole because lastIndexOf returns -1.
		String fileName = localFilePath.substring(localFilePath.lastIndexOf(File.separatorChar) + 1, localFilePath.length());
		
		DataOutputStream dos = null;
		
		final String hyphens = "--";
		final String closure = "--";
		final String boundary = "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";
		// The part header carries the bare file name and ends with a blank line, which separates
		// it from the file bytes.
		final String dataHead = String.format("Content-Disposition:form-data;name=\"UploadedFile\";filename=\"%s\"", fileName)
				+ "\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";

		// The length is measured once, before sending, and bounds the loop below. File.length()
		// gives 0 for a missing file, but opening the RandomAccessFile then throws
		// FileNotFoundException.
		long fileSize = new File(localFilePath).length();
		
		byte[] buffer = new byte[4096];
		int len = 0;
		RandomAccessFile randomAccessFile = null;
		try {

			if (session.isSecureConnection()){
				targetUrl = "https://"+session.getHostName()+":"+session.getSSLPortNum()+"/"+remotePath + "?" + query;
				
				serverUrl = new URL(targetUrl);
				
				HttpsURLConnection urlConnection = (HttpsURLConnection) serverUrl.openConnection();
				urlConn = urlConnection;
				
				setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());
				
			}else{
				targetUrl = "http://"+session.getHostName()+":"+session.getPortNum()+"/"+remotePath + "?" + query;
				
				serverUrl = new URL(targetUrl);
				
				HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
				urlConn = urlConnection;
			}
			
			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}

			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			urlConn.setReadTimeout(session.getTimeOutMilliseconds());
			urlConn.setConnectTimeout(session.getTimeOutMilliseconds());

			urlConn.setRequestProperty("Charset", "UTF-8");
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary="+boundary);

			urlConn.setRequestProperty("User-agent", session.getAgentName());
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			
			dos = new DataOutputStream(
					urlConn.getOutputStream());
			// The opening line is "--" plus the boundary; the closing line written later adds a
			// further "--", as multipart framing requires.
			dos.write((hyphens + boundary + "\r\n").getBytes("UTF-8"));
			dos.write(dataHead.getBytes("UTF-8"));
			
			randomAccessFile = new RandomAccessFile(new File(localFilePath), "r");
			randomAccessFile.seek(0);
			long hasReadSize = 0;

			// Each pass checks for a cancel, then reads. The loop ends on a cancel, at end of
			// file, or once the bytes already sent reach the length measured before the upload,
			// and progress reports the running total after each flush.
			while (true) {
				
				if  (cancelController.isCancelled()) { //Connection cancel process
					break;
				}
				
				len = randomAccessFile.read(buffer);
				if (len == -1) {
					break;
				}

				if (hasReadSize >= fileSize) {
					break;
				}

				dos.write(buffer, 0, len);

				dos.flush();

				hasReadSize += len;
				
				if (progressListener != null) {
					progressListener.onProgress(hasReadSize);
				}
			}

			// After a cancel the loop breaks and execution still reaches this point, so the part
			// is closed and the status is read, and a cancelled upload completes the request with
			// a truncated file.
			randomAccessFile.close();
			dos.write(("\r\n" + hyphens + boundary + closure + "\r\n\r\n")
					.getBytes("UTF-8"));
			dos.flush();
			dos.close();
			
			int responseCode = urlConn.getResponseCode();
			// For example, 200 and 201 pass, while 302 and 500 throw.
			if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new QtsHttpException("upload response code " + responseCode);
			}

		} catch (MalformedURLException ex) {
			// upload errors are passed on to the caller
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The file may already be closed above; closing a Closeable a second time has no
			// effect.
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return;
	}
	
	
	/**
	 * GET shortcut for the overload that takes its own timeout.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, int timeOut, QtsHttpCancelController cancelController) throws Exception
	{	
		return QtsHttpConnection.setRequest(session, url, "GET", timeOut, cancelController);
		
	}

	/**
	 * Sends a request without a body, using timeOut for both connect and read instead of the
	 * session value. On success the code is not the HTTP status but 105 for a 302 and 0 otherwise.
	 * For plain http URLs, a redirect found by QCL_HelperUtil.getRedirectAddress returns early
	 * with code 112 and "ip:port" as the body. Errors map to codes as in doHttpMethod.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, String httpMethodType, int timeOut, QtsHttpCancelController cancelController) throws Exception
	{	

		HttpURLConnection urlConn = null;
		int resultCode = 102;
		StringBuilder result = null;
		
		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}
		
		result = new StringBuilder();
		
		final String method = httpMethodType;

		try {

			if (session.isSecureConnection()){
				
				HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
				urlConn = urlConnection;
				
				setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());

			}else {
				urlConn = (HttpURLConnection) new URL(url).openConnection(); 
			}

			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}
			urlConn.setUseCaches(false);
			urlConn.setDoOutput(false);
			urlConn.setDoInput(true);
			
			urlConn.setRequestMethod(method);
			
			urlConn.setConnectTimeout(timeOut);
			urlConn.setReadTimeout(timeOut);
			urlConn.connect();

			String line;
			
			// getInputStream throws for statuses of 400 and up, which lands in the IOException
			// branch with 96.
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			
			if ( (session.isSecureConnection()==false) && (urlConn!=null) && (url!=null) && (url.startsWith("http:")) ) {
			
				if ( cancelController == null || (cancelController.isCancelled()==false) ) {
					
					QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(urlConn, url);
					
					if( redirectInfo != null ) {
						reader.close();
						urlConn.disconnect();
						return new QtsHttpResponse(112, redirectInfo.getRedirectIp()+":"+redirectInfo.getRedirectPort());
					}

				}
			}
			
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}

					result.append(line + "\n");
					
					// A cancel during reading discards what was collected: result becomes null,
					// and the response body is returned empty.
					if (cancelController != null && (cancelController.isCancelled() == true)) { //Connection cancel process
						urlConn.disconnect();
						result = null;
						break;
					}
				}
				reader.close();
			
			// For example, a 302 gives 105, while 200 or 404 both give 0.
			int code = urlConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ? 105 : 0;
			
			urlConn.disconnect();
			resultCode = code;
			
		} catch (java.net.SocketTimeoutException e) {
			resultCode = 84;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (java.io.EOFException e) {
			resultCode = 101;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			
            result.append(e.getMessage());
            
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			
			result.append(e.getMessage());
			
			e.printStackTrace();
		} catch (java.io.IOException e) {
			
			if (!e.getMessage().contains("not verified")) {
				resultCode = 96;
			}
			
            result.append(e.getMessage());
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 88;
			
			result.append(e.getMessage());
		}
		
		return new QtsHttpResponse(resultCode, result != null ? result.toString() : "");
	
	}

	/**
	 * With getReadLine true, reading stops after the first line that contains matchStr.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, boolean getReadLine, String matchStr, QtsHttpCancelController cancelController) throws Exception{
		return setRequest(session, url, "GET", getReadLine, matchStr, null, null, null, cancelController);
	}

	/**
	 * Request with the given method, no JSON body and no extra headers.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, String httpMethodType, QtsHttpCancelController cancelController) throws Exception{
		return setRequest(session, url, httpMethodType, false, null, null, null, null, cancelController);
	}

	/**
	 * Plain GET with no extra headers.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, QtsHttpCancelController cancelController) throws Exception{
		return setRequest(session, url, "GET", false, null, null, null, null, cancelController);
	}

	/**
	 * GET with extra request headers taken from requestProperties.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, HashMap<String, String> requestProperties, QtsHttpCancelController cancelController) throws Exception{
		return setRequest(session, url, "GET", false, null, null, null, requestProperties, cancelController);
	}

	/**
	 * Core of the setRequest wrappers. A JSON array or object turns it into a body-carrying
	 * request whatever httpMethodType says: the JSON is written and the result code is the HTTP
	 * status. Without JSON, it reads the body line by line, and the code stays 0 unless a 302
	 * gives 105 or a cancel gives 94. Errors become codes rather than exceptions, and a cancel
	 * seen at the start, after opening or by the end yields 94.
	 */
	public static QtsHttpResponse setRequest(QtsHttpSession session, String url, String httpMethodType,
			boolean getReadLine,
			String matchStr,
			JSONArray jsonArray,
			JSONObject jsonObject,
			HashMap<String, String> requestProperties,
			QtsHttpCancelController cancelController) throws Exception	{

		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}

		if (cancelController != null && (cancelController.isCancelled() == true)) { //Connection cancel process
			
			DebugLog.log("Connection close cancel at start of setRequest:" + url);
			
			return new QtsHttpResponse(94, "", "");
		}

		int resultCode = 0;

		StringBuilder result = new StringBuilder();
		
		// body returned to the caller; stays empty when the request fails before it is read
		String responseStr = "";
		
		String conType = "";

		HttpURLConnection urlConnection = null;
		
		// The request kind is decided by the presence of JSON, not by the method name; jsonArray
		// is written when both are given.
		boolean isPostRequest = (jsonArray != null || jsonObject != null);
		
		try {

			if (!session.isSecureConnection()) {

				urlConnection = (HttpURLConnection) new URL(url).openConnection();

			} else {		
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
				urlConnection = httpsURLConnection;

				setSSLConnectionInfo(httpsURLConnection, session.getServerID(), session.isKeepCertificate());

			}

			// A cancel that arrives while the connection was being created returns 94 before
			// anything is sent.
			if (cancelController != null && (cancelController.isCancelled() == true)) { //Connection cancel process
				urlConnection.disconnect();

				DebugLog.log("Connection close cancel before setup");

				return new QtsHttpResponse(94, "", "");
			}
			
			// Lets holders of the cancel controller reach the live connection while the request
			// runs; both returns after this point clear it again.
			if (cancelController.getCommandResultController() != null) {
				cancelController.getCommandResultController().setHttpUrlConnection(urlConnection);
			}

			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(isPostRequest);
			urlConnection.setDoInput(true);

			// Caller headers are added first, and setRequestProperty then replaces any
			// X-Forwarded-For value under that exact key with the session's.
			if (requestProperties != null) {
				for (String key : requestProperties.keySet()) {
					urlConnection.addRequestProperty(key, requestProperties.get(key));
				}
			}

			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConnection.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}

			urlConnection.setRequestMethod(httpMethodType);
			urlConnection.setConnectTimeout(session.getTimeOutMilliseconds());
			urlConnection.setReadTimeout(session.getTimeOutMilliseconds());

			urlConnection.connect();

			String line;

			if (!isPostRequest) {

				// Calling getResponseCode here sends the request. For statuses of 400 and up,
				// getInputStream below throws and the IOException branch sets 96.
				DebugLog.log("response code " + urlConnection.getResponseCode());

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				// Redirect detection runs only for non-secure sessions whose URL starts with
				// "http:", and only while the request is not cancelled.
				if ( (session.isSecureConnection()==false)
						&& (urlConnection!=null) && (url!=null)
						&& (url.startsWith("http:")) ) {
					if (!cancelController.isCancelled()) {
						QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(urlConnection, url);

						if (redirectInfo != null) {
							reader.close();
							urlConnection.disconnect();
							if (cancelController.getCommandResultController() != null) {
								cancelController.getCommandResultController().setHttpUrlConnection(null);
							}
							return new QtsHttpResponse(112, redirectInfo.getRedirectIp()+":"+redirectInfo.getRedirectPort());
						}

					}
				}

				while (true) {

					line = reader.readLine();

					if (line == null) {
						break;
					}

					result.append(line + "\n");

					if (cancelController.isCancelled()) { //Connection cancel process
						urlConnection.disconnect();
						resultCode = 94;
						result = null;
						break;
					}

					// The line that matched is kept in the body. setRequestByAuthorization passes
					// an empty matchStr with getReadLine false, so its reads never stop early.
					if (getReadLine && line != null && matchStr != null) {
						if (line.contains(matchStr)) {
							break;
						}
					}
				}

				reader.close();

				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
					resultCode = 105;
				}

				// A cancel during reading left result null, so the body becomes empty here.
				responseStr = result != null ? result.toString() : "";

				conType = urlConnection.getContentType();

			} else {

				// OutputStreamWriter with no charset argument encodes the JSON text in the
				// platform default charset.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));

				if (jsonArray != null) {
					writer.write(jsonArray.toString());
				} else {
					writer.write(jsonObject.toString());
				}

				writer.flush();
				writer.close();

				// Here the result code is the HTTP status, such as 201, not 0 as in the branch
				// above.
				resultCode = urlConnection.getResponseCode();
				DebugLog.log(httpMethodType + " response code :" + resultCode);

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				StringBuffer sb = new StringBuffer();

				// Lines are joined with no separator here, unlike the "\n" joins in the branch
				// above.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				
				reader.close();
				
				DebugLog.log("response = " + sb);
				
				responseStr = sb.toString();

				conType = urlConnection.getContentType();

				// The redirect check comes after the body is read; when a redirect is found, the
				// body becomes "ip:port" and the code becomes 112.
				if (!session.isSecureConnection() && urlConnection != null && url != null && url.startsWith("http:")) {
					if (!cancelController.isCancelled()) {
						QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(urlConnection, url);

						if (redirectInfo != null) {
							responseStr = redirectInfo.getRedirectIp()+":"+redirectInfo.getRedirectPort();
							resultCode = 112;
							// the redirect answer carries no content type
							conType = "";
						}
					}
				}
			}
			
		} catch (java.net.SocketTimeoutException e) {
			resultCode = 84;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (java.io.EOFException e) {
			resultCode = 101;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			
            result.append(e.getMessage());
            
			e.printStackTrace();
			// Certificate failures give 102, which setRequestByAuthorization turns into
			// QtsHttpSSLCertificateException.
			resultCode = 102;
		} catch (SSLPeerUnverifiedException e) {
			
			result.append(e.getMessage());
			
			e.printStackTrace();
			resultCode = 102;
		} catch (java.io.IOException e) {
			
			// The exception messages gathered in result are not copied into responseStr, so
			// callers get the code and whatever body was set before the failure, if any.
			DebugLog.log("IOException:" + e);
			
			if( e.getMessage().contains("not verified") ){
				resultCode = 102;
			}else{
				resultCode = 96;	
			}
			
            result.append(e.getMessage());
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 88;
			
			result.append(e.getMessage());
		}
		
		// Disconnects on the normal path and after caught failures alike.
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
		
		if (cancelController.getCommandResultController() != null) {
			cancelController.getCommandResultController().setHttpUrlConnection(null);
		}
		
		// A cancel seen at this point overrides any other code, so a 200 that was read completely
		// still returns 94 if a cancel was set meanwhile.
		return new QtsHttpResponse( (cancelController != null && cancelController.isCancelled()) ? 94 : resultCode, responseStr, conType);
	}

	/**
	 * Plain GET whose result code is the HTTP status; the body is read only for 200, so a 204 or a
	 * 404 returns its code with an empty body. Timeouts come from the session, and errors map to
	 * codes as in doHttpMethod.
	 */
	@Deprecated
	public static QtsHttpResponse setRequest2(QtsHttpSession session, String url, QtsHttpCancelController cancelController) throws Exception
	{
		int resultCode = 102;
		HttpURLConnection urlConn = null;
		URL objUrl = null;
		StringBuilder result = null;

		result = new StringBuilder();
		
		
		try {

			if (session.isSecureConnection()){
				
				objUrl = new URL(url);
						
				HttpsURLConnection urlConnection = (HttpsURLConnection) objUrl.openConnection();
				
				urlConn = urlConnection;
				
				setSSLConnectionInfo(urlConnection, session.getServerID(), session.isKeepCertificate());

			}else {
				objUrl = new URL(url);
				
				HttpURLConnection urlConnection = (HttpURLConnection) objUrl.openConnection();
				
				urlConn = urlConnection;
			}

			if (session.getXForwardIp() != null && session.getXForwardIp().length() > 0) {
				urlConn.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
			}
			
			urlConn.setUseCaches(false);
			urlConn.setDoOutput(false);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("GET");
			
			urlConn.setConnectTimeout(session.getTimeOutMilliseconds());
			urlConn.setReadTimeout(session.getTimeOutMilliseconds());
			urlConn.connect();

			String line;

			int responseCode = 0;
			
			responseCode = urlConn.getResponseCode();
			
			DebugLog.log("GET responseCode : " + responseCode);
			
			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				
				while (true) {
					line = reader.readLine();
					if (line == null) {
						break;
					}

					result.append(line + "\n");
					
					if (cancelController != null && (cancelController.isCancelled() == true)) { //Connection cancel process
						urlConn.disconnect();
						result = null;
						break;
					}
				}
				
				
				reader.close();
			}

			urlConn.disconnect();
			resultCode = responseCode;
			
		} catch (java.net.SocketTimeoutException e) {
			resultCode = 84;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (java.io.EOFException e) {
			resultCode = 101;
			
            result.append(e.getMessage());
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			
            result.append(e.getMessage());
            
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			
			result.append(e.getMessage());
			
			e.printStackTrace();
		} catch (java.io.IOException e) {
			
			if (!e.getMessage().contains("not verified")) {
				resultCode = 96;	
			}
			
            result.append(e.getMessage());
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 88;
			
			result.append(e.getMessage());
		}
		
		return new QtsHttpResponse(resultCode, result != null ? result.toString() : "");
	
	}

	// Applies the certificate settings of the given server to the connection; failures are only logged.
	public static void setSSLConnectionInfo(HttpsURLConnection httpsConnection, String certificateNameId, boolean bundle) {
		
		try {
			HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(null, certificateNameId, bundle);
			sslUtil.setConnectionInfo(httpsConnection);
		} catch (Exception ex) {
			DebugLog.log(ex);
		}
	}
			
	/**
	 * POSTs the JSON array with the Authorization header; the rules are those of the six-argument
	 * setRequestByAuthorization.
	 */
	public static QtsHttpResponse setPostArraryRequestByAuthorization(QtsHttpSession session, String url, JSONArray sendJson, QtsHttpCancelController cancelController) throws Exception
	{	
		return setRequestByAuthorization(session, url, "POST", sendJson, null, cancelController);
		
	}
	
	/**
	 * POSTs the JSON object with the Authorization header; the rules are those of the six-argument
	 * setRequestByAuthorization.
	 */
	public static QtsHttpResponse setPostObjectRequestByAuthorization(QtsHttpSession session, String url, JSONObject sendJson, QtsHttpCancelController cancelController) throws Exception
	{	
		return setRequestByAuthorization(session, url, "POST", null, sendJson, cancelController);
	}
	
	/**
	 * GET with the Authorization header and no body.
	 */
	public static QtsHttpResponse setRequestByAuthorization(QtsHttpSession session, String url, QtsHttpCancelController cancelController) throws Exception
	{	
		return setRequestByAuthorization(session, url, "GET", null, null, cancelController);
		
	}
	
	/**
	 * Sets the session timeout to 60000 ms, and the value stays on the session, so later requests
	 * made with it also use 60000. It adds a JSON or form content type and the getOauthSid value
	 * as Authorization, then sends through setRequest. Codes 84 and 96 throw QtsHttpException, 101
	 * throws QtsHttpServerNotExistException, and 102 throws QtsHttpSSLCertificateException; any
	 * other code, including 94 and 112, is returned.
	 */
	public static QtsHttpResponse setRequestByAuthorization(QtsHttpSession session, String url, String getMethod, JSONArray sendJsonArray, JSONObject sendJsonObject, QtsHttpCancelController cancelController) throws Exception
	{
		session.setTimeOutMilliseconds(60000);
		
		boolean isPostRequest = (sendJsonArray != null || sendJsonObject != null);
		
		HashMap<String, String> requestProperties = setContentType(isPostRequest);

		requestProperties.put("Authorization", session.getOauthSid());

		QtsHttpResponse httpResponse = setRequest(session, url, getMethod, false, "", sendJsonArray, sendJsonObject, requestProperties, cancelController);
		
		int resultCode = httpResponse.getResponseCode();
		
		if( resultCode == 84 || resultCode == 96){
			throw new QtsHttpException();
		}else if(resultCode == 101){
			throw new QtsHttpServerNotExistException();
		}else if(resultCode == 102){
			throw new QtsHttpSSLCertificateException();
		}
		
		return httpResponse;
	}
	
	/**
	 * Returns a new mutable map on each call, so callers can add Authorization without affecting
	 * other requests. true gives "application/json;charset=utf-8", and false gives form-urlencoded
	 * UTF-8.
	 */
	public static HashMap<String, String> setContentType(boolean isJson) {
		
		HashMap<String, String> headerOpts = new HashMap<String, String>();
		
		try {
			if (isJson) 
				headerOpts.put("Content-Type", "application/json;charset=utf-8");
			else 
				headerOpts.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			
		} catch (Exception e) {
			
			DebugLog.log(e);
		}
		return headerOpts;
	}
	
	/**
	 * Sends a PATCH through an OkHttp client built for this call, with json taking precedence over
	 * postData as the body and type parsed as its media type. On success the code stays 0 whatever
	 * the HTTP status, and the body text is returned. Errors give 84, 101, 102, 96 or 88 and are
	 * only logged, and the cancel controller is created when null but never checked.
	 */
	public static QtsHttpResponse doPatch(QtsHttpSession session, String url, String postData, JSONArray json, HashMap<String, String> opts, String type, int timeOut, QtsHttpCancelController cancelController) {
		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}
		
		Exception ex = null;
		int resultCode = 0;
		String result = "";
		
		try {
			Request.Builder okRequestBuilder = new Request.Builder();
			OkHttpClient client = null;
			
			if (session.isSecureConnection()) {
				url = url.startsWith("http") ? url : "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + url;
				client = generateSSLOkHttpClient(session.getServerID(), session.isKeepCertificate(), timeOut);
				DebugLog.log("PATCH okHttp: SSL");
			} else {
				url = url.startsWith("http") ? url : "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + url;
				// followSslRedirects(false) stops OkHttp from following a redirect that switches
				// between http and https.
				client = new OkHttpClient.Builder().
						connectTimeout(timeOut, TimeUnit.MILLISECONDS).
						readTimeout(timeOut, TimeUnit.MILLISECONDS).
						followSslRedirects(false).
						build();
				DebugLog.log("PATCH okHttp: non-SSL");
			}
			
			okRequestBuilder.url(url);
			
			if (session.getAgentName() != null && !session.getAgentName().isEmpty())
				okRequestBuilder.header("User-Agent", session.getAgentName());
			
			if (opts != null) {
				for (String key: opts.keySet()) {
					// header() replaces earlier values, so an opts entry named User-Agent
					// overrides the session's agent name.
					okRequestBuilder.header(key, opts.get(key));
				}
			}

			String channelRequestType = json != null ? json.toString() : postData;
			
			RequestBody body = RequestBody.create(MediaType.parse(type), channelRequestType);
			
            okRequestBuilder = okRequestBuilder.patch(body);
            
			Request request = okRequestBuilder.build();
			Response response = client.newCall(request).execute();
			
			result = response.body().string();
			
		} catch (SocketTimeoutException e) {
			ex = e;
			resultCode = 84;
		} catch (EOFException e) {
			ex = e;
			resultCode = 101;
		} catch (SSLHandshakeException e) {
			ex = e;
			resultCode = 102;
		} catch (SSLPeerUnverifiedException e) {
			ex = e;
			resultCode = 102;
		} catch (IOException e) {
			ex = e;
			if( e.getMessage().contains("not verified") ){
				resultCode = 102;
			}else{
				resultCode = 96;
			}
		} catch (Exception e) {
			ex = e;
			resultCode = 88;
		}
		
		if (ex != null) {
			DebugLog.log(ex);
		}
		
		return new QtsHttpResponse(resultCode, result);
	}

	/**
	 * Applies the certificate settings to a new builder, then sets connect and read timeouts in
	 * milliseconds. If the helper throws, the error is logged and a client is still built with the
	 * timeouts and whatever the helper had applied.
	 */
	public static OkHttpClient generateSSLOkHttpClient(String certificateNameId, boolean bundle, int timeOut) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		
		try {
			HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(null, certificateNameId, bundle);
			sslUtil.setConnectionInfo(builder);
		} catch (Exception ex) {
			DebugLog.log(ex);
		}
		
		return builder.
				connectTimeout(timeOut, TimeUnit.MILLISECONDS).
				readTimeout(timeOut, TimeUnit.MILLISECONDS).
				build();
	}

	/**
	 * OkHttp request whose kind comes from type, returning the body and a per-host cookie map.
	 * When outputCookie is set, cookies the server sets are kept by host and offered back for
	 * later requests in the same call, such as a followed redirect. Without it, the map is
	 * returned empty. Errors give 84, 101, 102, 96 or 88 and are only logged.
	 */
	public static QtsHttpResponseHasCookie doOkHttpByCookie(
			QtsHttpSession session,
			String url,
			int type,
			String postData,
			JSONArray json,
			HashMap<String, String> opts,
			String mediaType,
			boolean outputCookie,
			int timeout,
			QtsHttpCancelController cancelController) {

		if (cancelController == null) {
			cancelController = new QtsHttpCancelController();
		}

		Exception ex = null;

		int resultCode = 0;
		String result = "";
		
		// Keyed by host name; a newer response from the same host replaces that host's list rather
		// than merging with it.
		final HashMap<String, List<Cookie>> cookieStore = new HashMap<>(); //<hostname, cookie>

		// A null media type defaults to "application/json", and a null postData becomes an empty
		// body.
		String contentType = mediaType == null ? "application/json" : mediaType;
		postData = postData == null ? "" : postData;

		try {

			Request.Builder okRequestBuilder = new Request.Builder();
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (session.isSecureConnection()) {
				url = url.startsWith("http") ? url : "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + url;

				HttpRequestSSLUtil sslUtil;
				try {
					sslUtil = new HttpRequestSSLUtil(null, session.getServerID(), session.isKeepCertificate());
					sslUtil.setConnectionInfo(clientBuilder);
				} catch (Exception ex_ssl) {
					DebugLog.log(ex_ssl);
				}

				// The timeouts go on the same builder the SSL helper configured, so its settings
				// are kept.
				clientBuilder = clientBuilder.
						connectTimeout(timeout, TimeUnit.MILLISECONDS).
						readTimeout(timeout, TimeUnit.MILLISECONDS);
			} else {
				url = url.startsWith("http") ? url : "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + url;
				clientBuilder = new OkHttpClient.Builder().
						connectTimeout(timeout, TimeUnit.MILLISECONDS).
						readTimeout(timeout, TimeUnit.MILLISECONDS).
						followSslRedirects(false);
			}

			if (outputCookie) {
				clientBuilder.cookieJar(new CookieJar() {

					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
						cookieStore.put(url.host(), cookies);
						DebugLog.log("url = " + url);
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						DebugLog.log("url = " + url);
						
						List<Cookie> cookies = cookieStore.get(url.host());
						return cookies != null ? cookies : new ArrayList<Cookie>();
					}
				});
			}

			OkHttpClient client = clientBuilder.build();

			okRequestBuilder.url(url);

			if (session.getAgentName() != null && !session.getAgentName().isEmpty())
				okRequestBuilder.addHeader("User-Agent", session.getAgentName());

			if (opts != null) {
				for (String key: opts.keySet()) {
					// addHeader appends, so an opts User-Agent is sent alongside the session's
					// value rather than instead of it.
					okRequestBuilder.addHeader(key, opts.get(key));
				}
			}

			// json takes precedence over postData; the body is built for every type, though the
			// GET branch below does not use it.
			RequestBody body = RequestBody.create(MediaType.parse(contentType), json != null ? json.toString() : postData);

			Request request = null;
			Response response;

			switch (type) {
				case OKHTTP_METHOD_POST:
					request = okRequestBuilder.post(body).build();
					break;

				case OKHTTP_METHOD_PUT:
					request = okRequestBuilder.put(body).build();
					break;

				case OKHTTP_METHOD_PATCH:
					request = okRequestBuilder.patch(body).build();
					break;

				case OKHTTP_METHOD_DELETE:
					request = okRequestBuilder.delete(body).build();
					break;

				case OKHTTP_METHOD_GET:
				default:
					request = okRequestBuilder.get().build();
					break;
			}

			// A cancel before sending skips the call, leaving code 0, an empty body and no
			// cookies.
			if (cancelController != null && cancelController.isCancelled() == false) {

				response = client.newCall(request).execute();

				if (response.body() != null) {
					// The HTTP status is not examined, so resultCode stays 0 for any status the
					// server answers with.
					result = response.body().string();
				}
			}

		} catch (SocketTimeoutException e) {
			ex = e;
			resultCode = 84;
		} catch (EOFException e) {
			ex = e;
			resultCode = 101;
		} catch (SSLHandshakeException e) {
			ex = e;
			resultCode = 102;
		} catch (SSLPeerUnverifiedException e) {
			ex = e;
			resultCode = 102;
		} catch (IOException e) {
			ex = e;
			if( e.getMessage().contains("not verified") ){
				resultCode = 102;
			}else{
				resultCode = 96;
			}
		} catch (Exception e) {
			ex = e;
			resultCode = 88;
		}

		if (ex != null) {
			DebugLog.log(ex);
		}

		return new QtsHttpResponseHasCookie(resultCode, result, cookieStore);
	}

	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
}
