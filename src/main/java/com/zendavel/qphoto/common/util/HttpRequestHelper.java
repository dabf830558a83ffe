/*
 * Sends GET and POST requests to a server described by a QCL_Server or QCL_Session and returns the
 * reply body as text, or returns the open connection so the caller can read it. Every request
 * method chooses HttpsURLConnection or plain HttpURLConnection from an SSL flag, and on the secure
 * path passes the server's unique ID and certificate-pass flag to CommonResource.setConnectionInfo
 * before any bytes go out. Session-based methods lengthen timeouts to 120 seconds for login
 * methods 5 and 6. The QCL_Server overloads print and rethrow failures, while the string-returning
 * session overloads print them and return "" or partial text. Only the controller overload of get
 * looks for a redirect.
 */
package com.zendavel.qphoto.common.util;

import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class HttpRequestHelper {
    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Issues a GET and returns the body with a "\n" after every line. The HTTPS path is taken only
     * when the server's SSL flag is "1". On the plain path it also checks the connection for a
     * redirect. When one is found, it returns "" and records the redirect on the controller, so
     * callers must read the controller's error code to tell a redirect from an empty reply.
     */
    public static String get(String url, QCL_Server nasServer, QBW_CommandResultController controller) throws Exception {
        StringBuilder strBuilder;

        try {
            BufferedReader in;

            // The flag is compared as the string "1", so any other value, such as "0", takes the
            // plain HTTP branch. A null flag raises a NullPointerException, which the generic
            // catch prints and rethrows.
            if (nasServer.getSSL().equals("1")) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = nasServer.getUniqueID();
                // Runs before connect(), while the connection can still be configured.
                CommonResource.setConnectionInfo(https, uniqueId, nasServer.isSslCertificatePass(), null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(false);
                https.setRequestMethod("GET");
                // Both limits are in milliseconds: 30000 is 30 seconds for opening the socket and
                // another 30 seconds for each blocking read.
                https.setConnectTimeout(30000);
                https.setReadTimeout(30000);
                // getInputStream on the following line throws an IOException for a status of 400
                // or above, so error replies land in the catch blocks instead of being read as
                // body text.
                https.connect();
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(false);
                http.setRequestMethod("GET");
                http.setConnectTimeout(30000);
                http.setReadTimeout(30000);
                http.connect();
                in = new BufferedReader(new InputStreamReader(http.getInputStream()));

                if (http != null) {
                    // The redirect probe runs only for URLs starting with "http:" and only while
                    // the controller is absent or not cancelled. With a null controller the probe
                    // still runs, but its result is recorded nowhere and only shows as the ""
                    // return.
                    if (url != null && url.startsWith("http:") && (controller == null || !controller.isCancelled())) {
                        // Asks the library helper for a redirect target on the already connected
                        // connection. A null result means the body is read normally.
                        QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(http, url);

                        if (redirectInfo != null) {
                            if (controller != null) {
                                // Stores 129 as the error code together with the redirect IP and
                                // port, so the caller can retry against that address.
                                controller.setErrorCode(129);
                                controller.setRedirectIpAddress(redirectInfo.getRedirectIp());
                                controller.setRedirectPort(redirectInfo.getRedirectPort());
                            }
                            // The reader was already opened above, so it is closed here before the
                            // early return, which skips the finally block further down.
                            in.close();
                            return "";
                        }
                    }
                }
            }

            // readLine strips the line terminators and the loop adds "\n" back after every line. A
            // reply "a\r\nb" therefore comes back as "a\nb\n", and an empty reply as "".
            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                // Closes the reader even when readLine fails partway, before the exception reaches
                // the outer catch.
                in.close();
            }
        } catch(SSLHandshakeException e) {
            e.printStackTrace();
            throw e;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return strBuilder.toString();
    }

    /**
     * Same GET as the controller overload, with the same SSL test on "1" and the same 30-second
     * limits, but without redirect detection. It always reads the body, and failures are printed
     * and rethrown.
     */
    public static String get(String url, QCL_Server nasServer) throws Exception {
        StringBuilder strBuilder;

        try {
            BufferedReader in;

            if (nasServer.getSSL().equals("1")) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = nasServer.getUniqueID();
                CommonResource.setConnectionInfo(https, uniqueId, nasServer.isSslCertificatePass(), null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(false);
                https.setRequestMethod("GET");
                https.setConnectTimeout(30000);
                https.setReadTimeout(30000);
                https.connect();
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(false);
                http.setRequestMethod("GET");
                http.setConnectTimeout(30000);
                http.setReadTimeout(30000);
                http.connect();
                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch(SSLHandshakeException e) {
            e.printStackTrace();
            throw e;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return strBuilder.toString();
    }

    public static String get(String url, QCL_Session session) {
        StringBuilder strBuilder = null;

        try {
            BufferedReader in;

            if (session.getSSL().equals("https://")) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = session.getServer().getUniqueID();
                // The certificate-pass flag of the session's server is handed to setConnectionInfo
                // together with its unique ID.
                boolean isAllowSSL = session.getServer().isSslCertificatePass();
                CommonResource.setConnectionInfo(https, uniqueId, isAllowSSL, null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(false);
                https.setRequestMethod("GET");

                // Login methods 5 and 6 get 120000 ms, which is two minutes, for both connect and
                // read. Every other login method gets 30000 ms.
                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    https.setConnectTimeout(120000);
                    https.setReadTimeout(120000);
                } else {
                    https.setConnectTimeout(30000);
                    https.setReadTimeout(30000);
                }

                https.connect();
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(false);
                http.setRequestMethod("GET");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    http.setConnectTimeout(120000);
                    http.setReadTimeout(120000);
                } else {
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                }

                http.connect();
                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // strBuilder is created only after getInputStream succeeds. A failure while connecting
        // returns "", while a failure during readLine returns the lines read so far.
        return strBuilder != null ? strBuilder.toString() : "";
    }

    /**
     * Same as the session GET, except that the caller's isSSL decides the protocol instead of the
     * session's scheme string. The session still supplies the server identity and the login
     * method.
     */
    public static String get(String url, QCL_Session session, boolean isSSL) {
        StringBuilder strBuilder = null;

        try {
            BufferedReader in;

            if (isSSL) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = session.getServer().getUniqueID();
                boolean isAllowSSL = session.getServer().isSslCertificatePass();
                CommonResource.setConnectionInfo(https, uniqueId, isAllowSSL, null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(false);
                https.setRequestMethod("GET");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    https.setConnectTimeout(120000);
                    https.setReadTimeout(120000);
                } else {
                    https.setConnectTimeout(30000);
                    https.setReadTimeout(30000);
                }

                https.connect();
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(false);
                http.setRequestMethod("GET");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    http.setConnectTimeout(120000);
                    http.setReadTimeout(120000);
                } else {
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                }

                http.connect();
                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "" when the request failed before the body was reached. Otherwise it returns the text
        // read, which may be partial.
        return strBuilder != null ? strBuilder.toString() : "";
    }

    public static String post(String url, QCL_Session session, String postData) {
        // Logs only the length, never the content.
        if (postData != null) {
            DebugLog.log("postData.length(): " + postData.length() );
        }

        StringBuilder strBuilder = null;

        try {
            BufferedReader in;

            if (session.getSSL().equals("https://")) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = session.getServer().getUniqueID();
                boolean isAllowSSL = session.getServer().isSslCertificatePass();
                CommonResource.setConnectionInfo(https, uniqueId, isAllowSSL, null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(true);
                https.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                    session.getLoginMethod() == 6) {
                    https.setConnectTimeout(120000);
                    https.setReadTimeout(120000);
                } else {
                    https.setConnectTimeout(30000);
                    https.setReadTimeout(30000);
                }

                if (postData != null) {
                    // The declared length is the character count. writeBytes below sends exactly
                    // one byte per char, the low eight bits, so the two counts agree: "a=1&b=2" is
                    // declared and sent as 7 bytes.
                    https.setFixedLengthStreamingMode(postData.length());
                }

                // getOutputStream starts the request, so the method, timeouts and fixed length
                // above must already be set. With null postData the stream is still opened and a
                // POST with an empty body is sent.
                DataOutputStream out = new DataOutputStream(https.getOutputStream());

                if (postData != null) {
                    out.writeBytes(postData);
                }

                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);
                http.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                    session.getLoginMethod() == 6) {
                    http.setConnectTimeout(120000);
                    http.setReadTimeout(120000);
                } else {
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                }

                if (postData != null) {
                    // As on the HTTPS branch, the character count is the byte count because
                    // writeBytes sends one byte per char.
                    http.setFixedLengthStreamingMode(postData.length());
                }

                // Opening the output stream commits the request settings above, and the response
                // is read only after the body has been written.
                DataOutputStream out = new DataOutputStream(http.getOutputStream());

                if (postData != null) {
                    out.writeBytes(postData);
                }

                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return strBuilder != null ? strBuilder.toString() : "";
    }

    /**
     * Encodes the body to bytes first, as UTF-8 when utf8 is true and in the platform default
     * charset otherwise. The fixed length is then the byte count rather than the character count.
     * A null postData returns "" without opening any connection.
     */
    public static String post(String url, QCL_Session session, String postData, boolean utf8) {
        StringBuilder strBuilder = null;
        byte[] postBody = null;

        if (postData == null) {
            return "";
        }

        try {
            if (utf8) {
                // getBytes with a charset name can throw UnsupportedEncodingException, which the
                // catch below prints before returning "".
                postBody = postData.getBytes("UTF-8");
            } else {
                postBody = postData.getBytes();
            }

            if (postBody == null) {
                return "";
            }
            BufferedReader in;

            if (session.getSSL().equals("https://")) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = session.getServer().getUniqueID();
                boolean isAllowSSL = session.getServer().isSslCertificatePass();
                CommonResource.setConnectionInfo(https, uniqueId, isAllowSSL, null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(true);
                https.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    https.setConnectTimeout(120000);
                    https.setReadTimeout(120000);
                } else {
                    https.setConnectTimeout(30000);
                    https.setReadTimeout(30000);
                }

                if (postData != null) {
                    // Uses the encoded length. For example, "a=é" is 3 chars but 4 UTF-8 bytes, so
                    // 4 is declared and 4 bytes are written.
                    https.setFixedLengthStreamingMode(postBody.length);
                }

                DataOutputStream out = new DataOutputStream(https.getOutputStream());

                if (postData != null) {
                    out.write(postBody);
                }

                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);
                http.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    http.setConnectTimeout(120000);
                    http.setReadTimeout(120000);
                } else {
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                }

                if (postData != null) {
                    // The byte count from the chosen encoding must match exactly what out.write
                    // sends, or the fixed-length stream rejects the body.
                    http.setFixedLengthStreamingMode(postBody.length);
                }

                DataOutputStream out = new DataOutputStream(http.getOutputStream());

                if (postData != null) {
                        out.write(postBody);
                }

                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return strBuilder != null ? strBuilder.toString() : "";
    }


    /**
     * Always sends the body as UTF-8, with the protocol chosen by the caller's isSSL rather than
     * the session's scheme string. A null postData returns "" before any connection is made.
     */
    public static String post(String url, QCL_Session session, boolean isSSL, String postData) {
        StringBuilder strBuilder = null;
        byte[] postBody = null;

        if (postData == null) {
            return "";
        }

        try {
            postBody = postData.getBytes("UTF-8");

            if (postBody == null) {
                return "";
            }

            BufferedReader in;

            if (isSSL) {
                HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                String uniqueId = session.getServer().getUniqueID();
                boolean isAllowSSL = session.getServer().isSslCertificatePass();
                CommonResource.setConnectionInfo(https, uniqueId, isAllowSSL, null);
                https.setUseCaches(false);
                https.setDoInput(true);
                https.setDoOutput(true);
                https.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    https.setConnectTimeout(120000);
                    https.setReadTimeout(120000);
                } else {
                    https.setConnectTimeout(30000);
                    https.setReadTimeout(30000);
                }

                // postData is known to be non-null here, so the length is set unconditionally from
                // the UTF-8 byte count.
                https.setFixedLengthStreamingMode(postBody.length);

                DataOutputStream out = new DataOutputStream(https.getOutputStream());
                out.write(postBody);
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
            } else {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);
                http.setRequestMethod("POST");

                if (session.getLoginMethod() == 5 ||
                        session.getLoginMethod() == 6) {
                    http.setConnectTimeout(120000);
                    http.setReadTimeout(120000);
                } else {
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                }

                // Same byte-count rule as the HTTPS branch, fixed before getOutputStream opens the
                // request.
                http.setFixedLengthStreamingMode(postBody.length);

                DataOutputStream out = new DataOutputStream(http.getOutputStream());
                out.write(postBody);
                in = new BufferedReader(new InputStreamReader(http.getInputStream()));
            }

            strBuilder = new StringBuilder();
            String inStr;

            try {
                while ((inStr = in.readLine()) != null) {
                    strBuilder.append(inStr + "\n");
                }
            } finally {
                in.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return strBuilder != null ? strBuilder.toString() : "";
    }

    /**
     * Writes a UTF-8 form-encoded POST body and returns the connection without reading the reply,
     * so the caller reads the status and streams and owns the connection afterwards. It returns
     * null for a null postData. I/O failures propagate as IOException.
     */
    public static HttpURLConnection postAndGetConnection(String url, QCL_Session session, String postData) throws IOException {
        byte[] postBody = null;

        if (postData == null) {
            return null;
        }

        postBody = postData.getBytes("UTF-8");

        if (postBody == null) {
            return null;
        }

        HttpURLConnection connection;

        if (session.getSSL().equals("http://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } else {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            String uniqueId = session.getServer().getUniqueID();
            boolean isAllowSSL = session.getServer().isSslCertificatePass();
            CommonResource.setConnectionInfo((HttpsURLConnection) connection, uniqueId, isAllowSSL, null);
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");

        // Outside login methods 5 and 6 the limits here are 60 seconds, not the 30 used by the
        // string-returning methods.
        if (session.getLoginMethod() == 5 ||
        session.getLoginMethod() == 6) {
            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
        } else {
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
        }

        // The length is the UTF-8 byte count of postData, matching the bytes written below.
        connection.setFixedLengthStreamingMode(postBody.length);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Connection", "Keep-Alive");

        // Opening the output stream sends the request line and headers. Every setRequestProperty
        // call must come before this point, because the connection rejects header changes once it
        // is connected.
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.write(postBody);

        return connection;
    }

    /**
     * Like the other postAndGetConnection, but the body is encoded in the platform default charset
     * and the caller may supply its own headers. A User-Agent built from the app version is always
     * set first.
     */
    public static HttpURLConnection postAndGetConnection(String url, QCL_Session session, String postData, HashMap<String, String> requestHeader) throws IOException {
        byte[] postBody = null;

        if (postData == null) {
            return null;
        }

        postBody = postData.getBytes();


        if (postBody == null) {
            return null;
        }

        HttpURLConnection connection;

        if (session.getSSL().equals("http://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } else {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            String uniqueId = session.getServer().getUniqueID();
            boolean isAllowSSL = session.getServer().isSslCertificatePass();
            CommonResource.setConnectionInfo((HttpsURLConnection) connection, uniqueId, isAllowSSL, null);
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        // Set before the caller's headers are applied. A "User-Agent" entry in requestHeader
        // replaces it, because setRequestProperty overwrites an existing value.
        connection.setRequestProperty("User-Agent", "QNAP Qphoto for Android " + QphotoApplication.getVersion());

        if (session.getLoginMethod() == 5 ||
                session.getLoginMethod() == 6) {
            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
        } else {
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
        }

        connection.setFixedLengthStreamingMode(postBody.length);

        // A non-null map replaces the three default headers entirely, even when it is empty. An
        // empty map leaves only the User-Agent header, with no Content-Type.
        if (requestHeader != null) {
            Iterator iter = requestHeader.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each entry becomes one request header. A key that appears twice cannot occur in
                // a HashMap, so every header is set once.
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
        } else {
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "Keep-Alive");
        }

        // From here on, headers can no longer be changed, and the body is written with exactly
        // postBody.length bytes.
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());

        out.write(postBody);

	// The caller gets a connection whose body has already been sent and whose response has not yet
	// been read.
	return connection;
    }

    /**
     * Turns every "+" into "%20", so "my+photo.jpg" becomes "my%20photo.jpg". A string with no "+"
     * is returned as the same instance, and a null str throws a NullPointerException.
     */
    public static String replaceBlank(String str) {
        return str.contains("+") ? str.replace("+", "%20") : str;
    }
}
