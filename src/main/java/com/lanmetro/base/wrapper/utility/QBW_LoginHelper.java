/*
 * Probes a NAS address over HTTP or HTTPS, reads its firmware, host name and CUID, and supports
 * the login flow with passwordless-probe, license and OAuth token checks and port selection. Every
 * network call goes through setUrlRequest, which issues one GET, returns the body as text and
 * reports the outcome as a numeric code on the shared QBW_CommandResultController. When the body
 * comes back empty, the callers branch on that code. checkUrlIsExist and probeUserInfo build their
 * URLs from a QCL_IPInfoItem and a QCL_Server, while the license and OAuth helpers build theirs
 * from a QCL_Session; getMappedInitPort and getPortInfo pick ports by a fixed precedence of user
 * input, stored server ports and cloud connection info.
 */
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QNESystemInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static and no instance state is kept, so each call is independent and callers
 * share results only through the controller they pass in.
 */
public class QBW_LoginHelper {

    /**
     * Tag names searched for in the probe responses; checkUrlIsExist tests the raw text with
     * contains() before asking the parser for the value.
     */
    private static String RESPONSE_TAG_FIRMWARE = "firmware";
    private static String RESPONSE_TAG_NAME = "name";
    private static String RESPONSE_TAG_VERSION = "version";
    private static String RESPONSE_TAG_PASSWORDLESS_LOGIN = "passwordless_login";
    private static String RESPONSE_TAG_FUNCTION_SUPPORT = "function_support";
    private static String RESPONSE_TAG_CUID ="cuid";

    private static String RESPONSE_TAG_HOSTNAME ="hostname";
    /**
     * Stored as the firmware string when an XML reply carries no firmware tag or a QNE reply has
     * an empty version.
     */
    public static String NO_FIRMWARE_RETURN = "no firmware info";
    public static String PROBE_USER_INFO = "ProbeUserInfo";
    /**
     * Same probe with login timing logging turned on.
     */
    public static QBW_QuickLoginInfo checkUrlIsExist(Context context, QCL_IPInfoItem ipItem, QCL_Server server, int timeout, QBW_CommandResultController ctx){
        return checkUrlIsExist(context,ipItem,server,timeout,ctx,true);
    }
    /**
     * Sends one request to the address and port in ipItem and fills a QBW_QuickLoginInfo from the
     * reply. QNE items hit /info/system and get a JSON reply parsed with Jackson; other items hit
     * authLogin.cgi and get XML. The firmware string is set after the try, and it stays empty when
     * the reply could not be read, was not accepted, or its CUID did not match. pingResult only
     * feeds the timing log written in finally.
     */
    public static QBW_QuickLoginInfo checkUrlIsExist(Context context, QCL_IPInfoItem ipItem, QCL_Server server, int timeout, QBW_CommandResultController ctx,boolean enableLogTiming) {
        QBW_QuickLoginInfo quickLoginInfo=new QBW_QuickLoginInfo();
        long nStartTime = System.currentTimeMillis();
        String targetHost="";
        // Copied into a local so the cloud-link placeholder can be swapped for the loopback
        // address without changing ipItem.
        String capturedAddress=ipItem.getAddress();
        String capturedPort=ipItem.getPort();
        boolean isQneServer=ipItem.isQNELogin();
        String log="";
        // result text written to the login timing log
        String pingResult = "Unknown Error";
        try {
            boolean isSSL=false;

            // Only the exact string "1" enables HTTPS; any other value, including an empty one,
            // falls back to plain HTTP. A null value throws and is caught below as a generic
            // exception.
            if(server.getSSL().equals("1")){
                isSSL=true;
            }else{
                isSSL=false;
            }
            String cuid = server.getUniqueID();
            boolean isSslCertificatePass = server.isSslCertificatePass();
            // Status 2 is the starting value; it is raised to 1 only when the reply's CUID equals
            // the server's stored CUID, ignoring case.
            quickLoginInfo.setCheckCuidStatus(2);
            // Starting error code, the same value setUrlRequest sets on a socket timeout; the
            // request below replaces it with the code of its own outcome.
            ctx.setErrorCode(66);
            Date now = new Date();
            long timeValue = 0L;
            String httpHead = "http://";
            if (isSSL) {
                httpHead = "https://";
            }
            targetHost=httpHead;
            if(capturedAddress.equalsIgnoreCase("my_qnap_cloud_link") || capturedAddress.equalsIgnoreCase("my_qnap_cloud_link_retry") ){
                capturedAddress="127.0.0.1";
            }
            if (enableLogTiming) {
                DebugLog.logLoginTimeStart(String.format("Ping %s", capturedAddress));
            }

            String newlyConstructPath = "/cgi-bin/authLogin.cgi?";
            if (isQneServer) {
                newlyConstructPath = "/info/system";
            }
            targetHost = httpHead + capturedAddress + ":" + capturedPort + newlyConstructPath;
            // Passes the item's QNE flag as forceQneStatus so a redirect recorded by setUrlRequest
            // keeps the server type.
            String xmlstring = setUrlRequest(context,targetHost, isSSL, ctx,
                    cuid, isSslCertificatePass, timeout,isQneServer);
            DebugLog.log("1011 checkUrlIsExist => " + targetHost + " , xmlstring: " + xmlstring);
            // An empty body means the request failed, was cancelled or was redirected; that case
            // is handled by the error-code branch further down.
            if (xmlstring != null && xmlstring.length() > 0) {
                if (isQneServer) {
                    try {
                        QBW_QNESystemInfo qneSystemInfo = new QBW_QNESystemInfo();
                        ObjectMapper objectMapper = new ObjectMapper();
                        //Object json to Object
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        // Unknown fields are ignored and property names match regardless of case,
                        // so extra or differently cased keys in the reply do not abort parsing.
                        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        qneSystemInfo = objectMapper.readValue(xmlstring, QBW_QNESystemInfo.class);
                        // Only a reply code of 200 counts as success; any other code leaves
                        // pingResult as "Unknown Error" and the firmware string empty.
                        if (qneSystemInfo.code == 200) {
                            pingResult = "";
                            String hostName = "";
                            long endTime = new Date().getTime();
                            timeValue = endTime - now.getTime();
                            // A null firmware or model object throws here and is caught below,
                            // leaving the result as it stood at the throw.
                            log = qneSystemInfo.firmware.version;
                            if (TextUtils.isEmpty(log)) {
                                log = NO_FIRMWARE_RETURN;
                            }
                            hostName = qneSystemInfo.model.server_name;

                            quickLoginInfo.setServerHostName(hostName);
                            //cuid
                            String cuid_return = qneSystemInfo.model.cuid;
                            // The CUID is recorded whenever present, but compared only when the
                            // server also has a stored CUID; with no stored CUID the status stays
                            // 2 and the firmware is kept.
                            if (!TextUtils.isEmpty(cuid_return)) {
                                quickLoginInfo.setCuid(cuid_return);
                                if (!TextUtils.isEmpty(server.getCuid())) {
                                    if (cuid_return.equalsIgnoreCase(server.getCuid())) {
                                        quickLoginInfo.setCheckCuidStatus(1);
                                    } else {
                                        // CUID is not match, did not successful
                                        log = "";
                                        pingResult = "Compare NAS UUID Fail";
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                } else {
                    // For the XML path any non-empty body counts as a reply, so pingResult is
                    // cleared before parsing.
                    pingResult = "";
                    long endTime = new Date().getTime();
                    timeValue = endTime - now.getTime();
                    int processTime = (int) timeValue;
                    // parse the XML response
                    QCL_CommonFunctions cCommon = new QCL_CommonFunctions(xmlstring);
                    // A plain substring test gates parsing: a body that mentions "firmware"
                    // anywhere takes this path, and parseFirmwareVersion returns an empty string
                    // if no version node is found.
                    if (xmlstring.contains(RESPONSE_TAG_FIRMWARE)) {
                        log = parseFirmwareVersion(cCommon.getDoc());
                        DebugLog.log("0824 putValidAddressToQueue. ping success => " + targetHost + " , firmware: " + log + ",processTime : " + processTime);
                    } else {
                        log = NO_FIRMWARE_RETURN;
                    }
                    //cuid
                    if (xmlstring.contains(RESPONSE_TAG_CUID)) {
                        // The host name is read only inside the CUID branch, so a reply without a
                        // cuid tag leaves the host name unset.
                        String cuid_return = cCommon.getTagValue(RESPONSE_TAG_CUID);
                        String hostName = cCommon.getTagValue(RESPONSE_TAG_HOSTNAME);
                        quickLoginInfo.setServerHostName(hostName);
                        if (!TextUtils.isEmpty(cuid_return)) {
                            quickLoginInfo.setCuid(cuid_return);
                            if (!TextUtils.isEmpty(server.getCuid())) {
                                if (cuid_return.equalsIgnoreCase(server.getCuid())) {
                                    quickLoginInfo.setCheckCuidStatus(1);
                                } else {
                                    // CUID is not match, did not successful
                                    log = "";
                                    pingResult = "Compare NAS UUID Fail";
                                }
                            }
                        }
                    }
                    if (xmlstring.contains(RESPONSE_TAG_FUNCTION_SUPPORT)) {
                        String function_support = cCommon.getTagValue(RESPONSE_TAG_FUNCTION_SUPPORT);
                        DebugLog.log("1011 function_support :" + function_support);
                        // True only when the tag value contains the passwordless_login token; for
                        // example "qsync,passwordless_login" gives true and an empty value gives
                        // false. When the tag is absent, the flag keeps whatever
                        // QBW_QuickLoginInfo starts with.
                        quickLoginInfo.setSupportNewLogin(!TextUtils.isEmpty(function_support) && function_support.contains(RESPONSE_TAG_PASSWORDLESS_LOGIN));
                    }
                    DebugLog.log("1011 SupportNewLogin :" + quickLoginInfo.isSupportNewLogin());
                }

            } else {
                // Maps the code left by setUrlRequest to a log label. A 64 here means the server
                // answered with an empty body, which matches no branch and keeps "Unknown Error".
                if (ctx.getErrorCode() == 65) {
                    pingResult = "No Certificate";
                    DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_INVALID_CERTIFICATE=> "+ targetHost);
                } else if (ctx.getErrorCode() == 128) {
                    DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_SSL_REDIRECT_ERROR=> "+ targetHost);
                    // For a plain-HTTP reply that points elsewhere, the redirect target and QNE
                    // flag are handed back in the result so the caller can try that address.
                    quickLoginInfo.setRedirectIpAddress(ctx.getRedirectIpAddress());
                    quickLoginInfo.setRedirectPort(ctx.getRedirectPort());
                    quickLoginInfo.setQNE(isQneServer);
                    pingResult = "SSL Redirect";
                } else if (ctx.getErrorCode() == 66) {
                    pingResult = "Timeout";
                } else if (ctx.getErrorCode() == 67 ||
                        ctx.getErrorCode() == 70) {
                    pingResult = "Exception Error";
                }
                DebugLog.log("0824 putValidAddressToQueue. ping fail => " + targetHost);
            }

        } catch (IllegalArgumentException e) {
            // Reached for errors outside setUrlRequest, such as a bad argument while building the
            // request; 67 is the same code setUrlRequest uses for generic failures.
            DebugLog.log("0824 putValidAddressToQueue. ping fail => " + targetHost);
            System.out.println("Problem, timeout was invalid:");
            e.printStackTrace();
            ctx.setErrorCode(67);
            pingResult = "Exception Error";
        }catch (Exception e) {
            DebugLog.log("putValidAddressToQueue. Exception" +e.getMessage());
            pingResult = "Exception Error";
        } finally {
            // Closes the timing entry with the outcome label on every exit from the try, including
            // the exception paths.
            if (enableLogTiming) {
                DebugLog.logLoginTimeEnd(String.format("Ping %s", capturedAddress+" > "+pingResult));
            }
        }
        // Set after the try so a partially filled result is still returned after a caught
        // exception.
        quickLoginInfo.setNasFirmware(log);
        return quickLoginInfo;
    }

    /**
     * Decides which login UI data to return. Direct-login items and servers that already hold a
     * qtoken get null. Otherwise, items without new-login support get an empty probe result and
     * the rest are probed with a 30-second timeout. Trace: passwordless off and password UI not
     * yet shown returns the probe result; passwordless on also returns it; passwordless off with
     * the password UI already shown returns null.
     */
    public static QBW_ProbeUserInfo showSecurityUI(Context context, QCL_Server server,QCL_IPInfoItem ipItem,  QBW_CommandResultController ctx){
        QBW_ProbeUserInfo probeUserInfo=null;
        if(ipItem.isLoginDirect()){
            // direct login skips the security UI
            return null;
        }
        if (TextUtils.isEmpty(server.getQtoken())) {
            QBW_ProbeUserInfo probeUserInfoReturn = null;
            // No request is made for items without passwordless support; the default object's
            // flags decide the checks below.
            if(!ipItem.isSupportNewLogin()){
                probeUserInfoReturn=new QBW_ProbeUserInfo();
            }else {
                probeUserInfoReturn = probeUserInfo(context,ipItem, server, 30, ctx);
            }
            if (!probeUserInfoReturn.isPasswordlessEnable() && !server.isPWUIShown()) {
                return probeUserInfoReturn;
            }
            if (probeUserInfoReturn.isPasswordlessEnable()) {
                //show Passwordless UI
                probeUserInfo = probeUserInfoReturn;
            }
        }
        return probeUserInfo;
    }

    /**
     * Asks the server for the user's login options through authLogin.cgi with func=passwordless
     * and op=8, and maps the JSON reply onto QBW_ProbeUserInfo. The method starts with a default
     * object and keeps it when the request fails, the reply is XML or parsing throws, so those
     * failures return the default rather than null.
     */
    public static QBW_ProbeUserInfo probeUserInfo(Context context, QCL_IPInfoItem ipItem,  QCL_Server server, int timeout, QBW_CommandResultController ctx){
        QBW_ProbeUserInfo probeUserInfo=new QBW_ProbeUserInfo();
        String capturedAddress=ipItem.getAddress();
        String capturedPort=ipItem.getPort();
        boolean isQneServer=ipItem.isQNELogin();
        try {
            boolean isSSL=false;

            if(server.getSSL().equals("1")){
                isSSL=true;
            }else{
                isSSL=false;
            }
            String cuid = server.getUniqueID();
            boolean isSslCertificatePass = server.isSslCertificatePass();
            String httpHead = "http://";
            if (isSSL) {
                httpHead = "https://";
            }
            // Same placeholder-to-loopback mapping as in checkUrlIsExist.
            if(capturedAddress.equalsIgnoreCase("my_qnap_cloud_link") || capturedAddress.equalsIgnoreCase("my_qnap_cloud_link_retry") ){
                capturedAddress="127.0.0.1";
            }
            // The username is URL-encoded as UTF-8; a null username is sent as the text "null"
            // because of String.valueOf.
            String newlyConstructPath = "/cgi-bin/authLogin.cgi?" +
                    "func=passwordless&" +
                    "op=8&"+
                    "user="+URLEncoder.encode(String.valueOf(server.getUsername()), "UTF-8");

            String destUrl = httpHead + capturedAddress + ":" + capturedPort + newlyConstructPath;

            String jsonString = setUrlRequest(context,destUrl, isSSL, ctx, cuid, isSslCertificatePass, timeout,isQneServer);
            DebugLog.log("1011 probeUserInfo => " + destUrl + " , jsonString: " + jsonString + " , passCertificate:" +isSslCertificatePass);
            if (!TextUtils.isEmpty(jsonString)) {
                // A reply containing the XML root marker is XML, not JSON, so parsing is skipped
                // and the default object is returned.
                if(!jsonString.contains("QDocRoot version")){
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        //Object json to Object
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        probeUserInfo = objectMapper.readValue(jsonString, QBW_ProbeUserInfo.class);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            } else {
                // A certificate failure (65) is rewritten to 102 on the controller; a redirect
                // (128) stores the redirect address as the controller's last connection IP.
                if (ctx.getErrorCode() == 65) {
                    ctx.setErrorCode(102);
                    DebugLog.log("1011 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_INVALID_CERTIFICATE=> "+ destUrl);
                } else if (ctx.getErrorCode() == 128) {
                    DebugLog.log("1011 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_SSL_REDIRECT_ERROR=> "+ destUrl);
                    ctx.setLastConnectionIP(ctx.getRedirectIpAddress());
                }
            }

        } catch (IllegalArgumentException e) {
            DebugLog.log("1011 probeUserInfo => " +e.getMessage());
            System.out.println("Problem, timeout was invalid:");
            e.printStackTrace();
        }catch (Exception e) {
            DebugLog.log("1011 probeUserInfo =>" +e.getMessage());
        }
        if(probeUserInfo!=null){
            DebugLog.log("1011 probeUserInfo  approve_login_en=> " +probeUserInfo.data.approve_login_en);
            DebugLog.log("1011 probeUserInfo  last_passwordless_type=> " +probeUserInfo.data.last_passwordless_type);
            DebugLog.log("1011 probeUserInfo  qrcode_en=> " +probeUserInfo.data.qrcode_en);

            DebugLog.log("1011 probeUserInfo  passwordless_en=> " +probeUserInfo.data.passwordless_en);
            DebugLog.log("1011 probeUserInfo  password_en=> " +probeUserInfo.data.password_en);
            DebugLog.log("1011 probeUserInfo  status=> " +probeUserInfo.status);
            DebugLog.log("1011 probeUserInfo  error_code=> " +probeUserInfo.error_code);
        }
        return probeUserInfo;
    }

    /**
     * Overload without a QNE flag or session; forceQneStatus defaults to false.
     */
    public static String setUrlRequest(Context context,String destUrl, boolean isSSL, QBW_CommandResultController ctx,
                                       String cuid, boolean isSslCertificatePass, int timeout ) {
        return setUrlRequest(context,destUrl,isSSL,ctx,cuid, isSslCertificatePass, timeout ,false);
    }
    /**
     * Overload without a session, so no x-Forwarded-For header is sent.
     */
    public static String setUrlRequest(Context context,String destUrl, boolean isSSL, QBW_CommandResultController ctx,
                                       String cuid, boolean isSslCertificatePass, int timeout, boolean forceQneStatus ) {
        return setUrlRequest(context,destUrl,isSSL,ctx,cuid, isSslCertificatePass, timeout ,forceQneStatus ,null);
    }
    /**
     * Performs one GET to destUrl and returns the whole body, or an empty string when the request
     * fails, redirects or is cancelled. The outcome lands in ctx as a code: 64 after a full read,
     * 66 on a socket timeout, 65 on a TLS handshake or hostname-verification failure, 70 on a
     * connect failure or cancellation, 128 on a detected plain-HTTP redirect, and 67 for other
     * errors. While the request runs, ctx holds the live connection; that reference is cleared
     * before returning.
     */
    public static String setUrlRequest(Context context,String destUrl, boolean isSSL, QBW_CommandResultController ctx,
                                       String cuid, boolean isSslCertificatePass, int timeout, boolean forceQneStatus, QCL_Session session ) {
        String result = "";
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        String inputLine;

        StringBuilder sb = null;
        String return_string_from_server = "";
        String http_user_agent = QCL_CommandHelper.getAPPUserAgentName(context);
        String apk_version = "";
        URL url;

        // A null controller is replaced by a local one so the code below can record codes
        // unconditionally; the caller then cannot see the outcome.
        if (ctx == null) ctx = new QBW_CommandResultController();

        try {
            // A failed version lookup is only logged; the User-Agent then ends with a trailing
            // space after the app name.
            apk_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception preE) {
            preE.printStackTrace();
        }

        try {
            url = new URL(destUrl);
            connection = (HttpURLConnection)url.openConnection();
            DebugLog.log("session = "+session);
            // The forwarding header is added only when a session supplies a non-empty forwarded
            // IP.
            if(session != null && !TextUtils.isEmpty(session.getXForwardIp())) {
                DebugLog.log("session.getXForwardIp() = "+session.getXForwardIp());
                connection.setRequestProperty("x-Forwarded-For", session.getXForwardIp());
            }
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            //Use Android User-Agent
            connection.setRequestProperty("User-Agent", http_user_agent+" "+apk_version);
            // timeout is in seconds; 30 becomes 30000 ms for both the connect limit and the read
            // limit.
            int timeout_ms = timeout * 1000;
            connection.setConnectTimeout(timeout_ms);
            connection.setReadTimeout(timeout_ms);

            // HTTPS connections are configured by HttpRequestSSLUtil with the server's CUID and
            // certificate-pass flag before any I/O takes place.
            if (connection instanceof HttpsURLConnection) {
                HttpRequestSSLUtil cUtil = new HttpRequestSSLUtil(context,cuid, isSslCertificatePass);
                cUtil.setConnectionInfo((HttpsURLConnection) connection);
            }
            if (ctx != null) ctx.setHttpUrlConnection(connection);

            // getInputStream opens the connection and reads the status, so every request setting
            // above must come before this line; failures here land in the catch blocks.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // The redirect check runs only for plain-HTTP URLs that have not been cancelled, and
            // it inspects the connection after the server has answered.
            if(connection != null && !isSSL && destUrl != null && destUrl.startsWith("http:") && !ctx.isCancelled()) {
                //Judge URL Host not match , which is redirect error
                QCL_RedirectInfo redirectinfo = QCL_HelperUtil.getRedirectAddress(connection, destUrl);
                // A redirect skips the read: code 128, the target IP and port, and the QNE flag go
                // into ctx, and an empty string is returned.
                if(redirectinfo != null) {
                    ctx.setErrorCode(128);
                    ctx.setRedirectIpAddress(redirectinfo.getRedirectIp());
                    ctx.setRedirectPort(redirectinfo.getRedirectPort());
                    ctx.setQNE(forceQneStatus);
                    try { reader.close(); } catch (IOException ignored) { }
                    connection.disconnect();
                    ctx.setHttpUrlConnection(null);
                    return return_string_from_server;
                }
            }

            sb = new StringBuilder();

            // Each line is re-terminated with "\n", so a single-line body "ok" comes back as
            // "ok\n". Cancellation is checked after each line; it drops the buffer, so the result
            // is empty.
            while ((inputLine = reader.readLine()) != null) {
                sb.append(inputLine+ "\n");
                if (ctx != null && ctx.isCancelled()) {
                    connection.disconnect();
                    sb = null;
                    break;
                }
            }
            // 64 marks a completed read, including one ended by cancellation, which the check
            // further down then turns into 70.
            ctx.setErrorCode(64);
            reader.close();
        } catch (SocketTimeoutException e) {
            ctx.setErrorCode(66);
            DebugLog.log(e);
        } catch (EOFException e) {
            ctx.setErrorCode(67);
            DebugLog.log(e);
        } catch (SSLHandshakeException e) {
            // SSL certificate not verified
            ctx.setErrorCode(65);
            DebugLog.log(e);
        } catch (ConnectException e) {
            ctx.setErrorCode(70);
            DebugLog.log(e);
        } catch (IOException e) {

            // Hostname-verification failures arrive as a plain IOException whose message contains
            // "not verified", and they are reported like a certificate failure (65).
            if ( e.getMessage() != null && e.getMessage().contains("not verified") ){
                //Hostname not verified:
                ctx.setErrorCode(65);
            }else{
                ctx.setErrorCode(67);
            }
            DebugLog.log(e);

        } catch (Exception e) {
            DebugLog.log(e);
            ctx.setErrorCode(67);
        }
        // Covers the exception paths, where the reader was opened but not closed; closing a
        // BufferedReader a second time has no effect.
        if (reader != null) {
            try { reader.close(); } catch (IOException ignored) { }
        }
        // Only failed requests are disconnected here; after a successful read (64), the connection
        // is left open.
        if (connection != null && ctx.getErrorCode() != 64) {
            connection.disconnect();
        }
        ctx.setHttpUrlConnection(null);

        // a cancelled request is reported as a connect error
        if (ctx != null && ctx.isCancelled()) {
            // Overrides any earlier code, including 64, so a cancelled request does not report
            // success.
            ctx.setErrorCode(70);
        }

        // A null buffer, left by cancellation or by an exception before reading began, yields the
        // empty result string.
        return_string_from_server = (sb != null) ? sb.toString() : result;
        return return_string_from_server;
    }



    /**
     * Returns the trimmed text of the first version element inside the first firmware element, or
     * an empty string. Example: <firmware><version> 5.1.0 </version></firmware> gives "5.1.0".
     * Only the first child node is read; if that child is an element, its DOM node value is null
     * and the result becomes "".
     */
    public static String parseFirmwareVersion(Document doc) {
        String return_firmware_ver = "";
        NodeList nList = null, versionNodeList = null;
        Element er = null, firmwareElement = null, versionNode = null;

        if (doc == null) {
            DebugLog.log("doc is null! wth!?");
            return return_firmware_ver;
        }
        // normalize text representation
        doc.getDocumentElement().normalize();
        // find the nodes with firmware tag
        nList = doc.getElementsByTagName(RESPONSE_TAG_FIRMWARE);
        if (nList != null) {
            // grab our first firmware node found automatically!
            er = (Element) nList.item(0);
            // A firmware element with no child nodes is skipped, leaving the empty string.
            if (er != null && er.hasChildNodes()) {
                // grab the version node in the firmware node
                versionNodeList = er.getElementsByTagName(RESPONSE_TAG_VERSION);
                if (versionNodeList != null) {
                    versionNode = (Element) versionNodeList.item(0);
                    if(versionNode!=null){
                        versionNodeList = versionNode.getChildNodes();
                        if(versionNodeList!=null && versionNodeList.item(0)!=null) {
                            return_firmware_ver = versionNodeList.item(0).getNodeValue();
                            DebugLog.log("Firmware Version: " + return_firmware_ver);
                            if( return_firmware_ver != null ) {
                                return_firmware_ver = return_firmware_ver.trim();
                            } else {
                                return_firmware_ver = "";
                            }
                        }else{
                            DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                        }
                    }else{
                        DebugLog.log("versionNode is null! wth!?");
                    }
                }else{
                    DebugLog.log("versionNodeList is null! wth!?");
                }
            }
        }

        return return_firmware_ver;
    }


    /**
     * Same lookup as parseFirmwareVersion, but for the name element. Here missing elements are not
     * checked one by one; the resulting exception is caught and the empty string is returned.
     */
    public static String parseFirmwareName(Document doc) {
        String return_firmware_name = "";

        if (doc == null) {
            DebugLog.log("doc is null! wth!?");
            return return_firmware_name;
        }
        try {
            doc.getDocumentElement().normalize();

            Element er = (Element) doc.getElementsByTagName(RESPONSE_TAG_FIRMWARE).item(0);
            Element versionNode = (Element) er.getElementsByTagName(RESPONSE_TAG_NAME).item(0);

            NodeList versionNodeList = versionNode.getChildNodes();

            if(versionNodeList != null && versionNodeList.item(0)!= null) {
                String nodeValue = versionNodeList.item(0).getNodeValue();
                DebugLog.log("Firmware Version: "+nodeValue);

                return_firmware_name = nodeValue.trim();

            }else{
                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return return_firmware_name;
    }

    /**
     * Picks the port to connect to first, by precedence. With no server, it returns the SSL-off
     * system port. With auto port off, it returns a positive user-entered internal port. Next
     * comes the cloud-link internal HTTPS or HTTP port matching the server's SSL setting, when
     * positive, then the internal port from getPortInfo, and finally server.getPortInt(). Example:
     * auto port off with user input "8080" returns 8080 at once.
     */
    public static int getMappedInitPort(QCL_Server server, VlinkController1_1 controller) {
        if (server == null){
            return QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        }
        QCL_Server cloudInfo = QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server);
        //server don't use auto port, select internal port first
        if (!server.isUseAutoPort()) {
            //may user change internal port on setting page
            try {
                // A non-numeric or non-positive input falls through to the next source instead of
                // failing.
                int userSelectInternalPort = Integer.parseInt(server.getUserInputInternalPort());
                if (userSelectInternalPort > 0) {
                    return userSelectInternalPort;
                }
            } catch (NumberFormatException nfe) {

            }
        }
        if (cloudInfo != null) {
            //priority 2 internal port
            if (server.isSSL()) {
                if (cloudInfo.getInternalHttpsPort() > 0) {
                    return cloudInfo.getInternalHttpsPort();
                }
            } else {
                if (cloudInfo.getInternalHttpPort() > 0) {
                    return cloudInfo.getInternalHttpPort();
                }
            }
        }
        // getPortInfo can throw on a non-numeric port string, and parseInt fails on an empty one;
        // either case drops to the server's own port.
        try {
            PortInfo portInfo = getPortInfo(server, controller);
            DebugLog.log("getMappedInitPort getPortInfo:" + portInfo.getInternalPort());
            return Integer.parseInt(portInfo.getInternalPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //default port
        DebugLog.log("getMappedInitPort default server.getPortInt" + server.getPortInt());
        return server.getPortInt();
    }

    /**
     * Plain holder for the internal and external port as strings; both default to empty.
     */
    public static class PortInfo {
        private String internalPort = "";
        private String externalPort = "";

        public String getInternalPort() {
            return internalPort;
        }

        public void setInternalPort(String internalPort) {
            this.internalPort = internalPort;
        }

        public String getExternalPort() {
            return externalPort;
        }

        public void setExternalPort(String externalPort) {
            this.externalPort = externalPort;
        }
    }


    /**
     * Computes internal and external ports. With auto port off, it returns the user-entered ports
     * as they are. With auto port on, each later source overrides the earlier one when it has a
     * usable value: first the server's port, then the system port for the current scheme unless it
     * is empty, "0" or "-1", then the server's stored internal and external ports when positive,
     * then the controller's cloud connection info when positive. Example: SSL on, system SSL port
     * "443" and controller internal SSL port 8081 give internal "8081" and external "443" when no
     * other source is positive.
     */
    public static PortInfo getPortInfo(QCL_Server server, VlinkController1_1 controller){
        PortInfo info = new PortInfo();
        String internalPort = server.getPort();
        String externalPort = server.getPort();
        String systemPort = "";
        String systemSSLPort = "";

        boolean isSSL = server.getSSL().equals("1") ? true : false;

        if (!server.isUseAutoPort()) {
            //User input port
            internalPort = server.getUserInputInternalPort();
            externalPort = server.getUserInputExternalPort();

        } else {
            systemSSLPort = server.getSystemSSLPort();
            systemPort = server.getSystemPort();
            if (isSSL && !TextUtils.isEmpty(systemSSLPort) && !systemSSLPort.equals("0") && !systemSSLPort.equals("-1")) {
                internalPort = systemSSLPort;
                externalPort = systemSSLPort;
            } else if (!isSSL && !TextUtils.isEmpty(systemPort) && !systemPort.equals("0") && !systemPort.equals("-1")) {
                internalPort = systemPort;
                externalPort = systemPort;
            }
            if ((isSSL && server.getInternalHttpsPort() > 0) || (!isSSL && server.getInternalHttpPort() > 0)) {
                internalPort = (isSSL) ? Integer.toString(server.getInternalHttpsPort()) : Integer.toString(server.getInternalHttpPort());
            }
            if ((isSSL && server.getExternalHttpsPort() > 0) || (!isSSL && server.getExternalHttpPort() > 0)) {
                externalPort = (isSSL) ? Integer.toString(server.getExternalHttpsPort()) : Integer.toString(server.getExternalHttpPort());
            }

            // ports from the cloud device connection info take precedence
            if (controller != null) {
                int internalPortInt = 0;
                int externalPortInt = 0;
                // The SSL or plain ports of the connection info are chosen by the same scheme flag
                // as the earlier steps.
                CloudDeviceConnectionInfo info2 = controller.getCloudDeviceConnectionInfo();

                internalPortInt = (isSSL) ? info2.getInternalSslPort() : info2.getInternalPort();
                if (internalPortInt > 0) {
                    internalPort = Integer.toString(internalPortInt);
                }

                externalPortInt = (isSSL) ? info2.getExternalSslPort() : info2.getExternalPort();
                if (externalPortInt > 0) {
                    externalPort = Integer.toString(externalPortInt);
                }
            }

            // A value that parses to zero or below is replaced by the user-entered port; a
            // non-numeric value makes parseInt throw to the caller.
            if(!internalPort.isEmpty() && (Integer.parseInt(internalPort)<=0)){
                internalPort =server.getUserInputInternalPort();
            }
            if(!externalPort.isEmpty() && (Integer.parseInt(externalPort)<=0)){
                externalPort = server.getUserInputExternalPort();
            }
        }
        info.setInternalPort(internalPort);
        info.setExternalPort(externalPort);
        return  info;
    }
    /**
     * Overload with forceQneStatus set to false.
     */
    public static boolean isQtsCloudLicenseVailid(Context context, QCL_Session session){
        return  isQtsCloudLicenseVailid(context,session, false);
    }
    /**
     * Returns true, without any request, for servers whose model name isQtsCloud does not accept.
     * For the others, it fetches the installed-license list with the session id. It returns true
     * only when the first entry whose license_info names the app checked below has status "valid",
     * ignoring case. A null context or session, an empty reply, no matching entry or any exception
     * gives false.
     */
    public static boolean isQtsCloudLicenseVailid(Context context, QCL_Session session, boolean forceQneStatus){
        //Check QTSCloud License status
        if (context == null || session==null) return false;

        if(QCL_QNAPCommonResource.isQtsCloud(session.getServer().getDisplayModelName()) == false) {
            //Other server don't need to check qtscloud license
            return true;
        }
        try {
            QBW_CommandResultController ctx = new QBW_CommandResultController();
            int timeout = 60*1000;
            // Scheme, host and port come from the session getters and are joined with no separator
            // added; the log line prints this URL without the sid.
            String licenseUrl = session.getSSL() +session.getServerHost()+ session.getPort()+"/cgi-bin/qid/qlicenseRequest.cgi?cmd=get_installed_license_list";
            String destUrl = licenseUrl+"&sid="+session.getSid();
            DebugLog.log("isQtsCloudLicenseVailid destUrl: " + licenseUrl);
            boolean isSSL = session.getServer().getSSL().equals("1");
            String cuid = session.getServer().getUniqueID();
            boolean isSslCertificatePass = session.getServer().isSslCertificatePass();
            String jsonString = setUrlRequest(context, destUrl, isSSL, ctx, cuid, isSslCertificatePass, timeout, forceQneStatus);

            DebugLog.log("isQtsCloudLicenseVailid jsonString: " + jsonString);
            if (!TextUtils.isEmpty(jsonString)) {
                QCL_JsonParser jsonParser = new QCL_JsonParser(jsonString);
                if( jsonParser.hasTagValue("result") ) {
                    JSONArray jsArray = jsonParser.getJsonArray("result");
                    for(int i=0 ; i<jsArray.length() ; ++i){
                        JSONObject jsonObject = jsArray.getJSONObject(i);
                        String status = "";
                        // A missing status stays empty and counts as not valid.
                        if( jsonObject.has("status") ) {
                            status = jsonObject.getString("status");
                        }
                        DebugLog.log("");
                        if(jsonObject.has("license_info")){
                            JSONObject licenseInfo = jsonObject.getJSONObject("license_info");
                            // The loop returns at the first matching entry, so later entries are
                            // not examined.
                            if(licenseInfo.has("app_internal_name") && licenseInfo.getString("app_internal_name").equalsIgnoreCase("vqtscloud")){
                                if(status.equalsIgnoreCase("valid")){
                                    return true;
                                }else{
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            DebugLog.log("e = " + e);
        }
        return false;
    }

    /**
     * Asks the token-info endpoint about the session's OAuth access token, with a 60-second
     * timeout and the QNE flag set for redirect handling. It returns true when the JSON reply
     * carries a non-empty access_token. It returns false on a null argument, an empty reply, a
     * missing token or any exception. The caller's ctx receives the request's result code.
     */
    public static boolean isOauthAccessTokenVailid(Context context, QCL_Session session ,QBW_CommandResultController ctx) {
        //Check Oauth Access Token status
        if (context == null || session==null) return false;

        try {

            int timeout = 60;
            String tokenInfoUrl = session.getSSL() +session.getServerHost()+ session.getPort()+"/qne/oauth/tokeninfo";
            // The token travels in the query string; the logged URL leaves it out.
            String destUrl = tokenInfoUrl+"?access_token="+session.getOauth_accessToken();

            DebugLog.log("isOauthAccessTokenVailid destUrl: " + tokenInfoUrl);
            boolean isSSL = session.getServer().getSSL().equals("1");
            String cuid = session.getServer().getUniqueID();
            boolean isSslCertificatePass = session.getServer().isSslCertificatePass();
            String jsonString = setUrlRequest(context, destUrl, isSSL, ctx, cuid, isSslCertificatePass, timeout,true);

            DebugLog.log("isOauthAccessTokenVailid jsonString length: " + (jsonString != null ? jsonString.length() : 0));
            if (!TextUtils.isEmpty(jsonString)) {
                QCL_JsonParser jsonParser = new QCL_JsonParser(jsonString);

                if( jsonParser.hasTagValue("access_token") ) {
                    String access_token=  jsonParser.getTagValue("access_token");
                    if(!TextUtils.isEmpty(access_token)){
                        return true;
                    }
                }
            }
        }catch (Exception e){
            DebugLog.log("isOauthAccessTokenVailid e = " + e);
        }
        return false;
    }

    /**
     * Exchanges the session's refresh token for a new access token through the token endpoint,
     * using a GET request. On success, it returns a new QCL_Session built from the old one: the
     * access token and sid are both set to the new token, and the token type is updated when the
     * reply supplies one. The session passed in is not modified here. Any failure returns null, so
     * null means no refresh took place.
     */
    public static QCL_Session oauthRefreshAccessToken(Context context, QCL_Session session ,QBW_CommandResultController ctx) {
        //Refresh _Oauth AccessToken
        if (context == null || session==null) return null;

        try {
            QCL_Session newSession=new QCL_Session(session);
            int timeout = 60;
            String tokenUrl = session.getSSL() +session.getServerHost()+ session.getPort()+"/qne/oauth/token";
            String destUrl = tokenUrl+"?grant_type="+"refresh_token"+"&refresh_token="+session.getOauth_refreshToken();

            DebugLog.log("oauthRefreshAccessToken destUrl: " + tokenUrl);
            boolean isSSL = session.getServer().getSSL().equals("1");
            String cuid = session.getServer().getUniqueID();
            boolean isSslCertificatePass = session.getServer().isSslCertificatePass();
            String jsonString = setUrlRequest(context, destUrl, isSSL, ctx, cuid, isSslCertificatePass, timeout,true);

            DebugLog.log("oauthRefreshAccessToken jsonString length: " + (jsonString != null ? jsonString.length() : 0));
            if (!TextUtils.isEmpty(jsonString)) {
                QCL_JsonParser jsonParser = new QCL_JsonParser(jsonString);

                if( jsonParser.hasTagValue("access_token") ) {
                    String access_token=  jsonParser.getTagValue("access_token");
                    if(!TextUtils.isEmpty(access_token)){
                        newSession.setOauth_accessToken(access_token);
                        // The sid is set to the access token as well, so later requests that send
                        // the sid carry the refreshed token.
                        newSession.setSid(access_token);
                        if( jsonParser.hasTagValue("token_type") ) {
                            String tokenType=  jsonParser.getTagValue("token_type");
                            if(!TextUtils.isEmpty(tokenType)){
                                newSession.setOauth_tokenType(tokenType);
                            }
                        }
                        return newSession;
                    }
                }

            }
        }catch (Exception e){
            DebugLog.log("oauthRefreshAccessToken e = " + e);
        }
        return null;
    }
    /**
     * Delegates the check to the CloudAPIController singleton.
     */
    public static boolean isQUTKPortValid(int port){
        return CloudAPIController.getInstance().isQUTKPortValid(port);
    }
    /**
     * Returns the port mapped for the device serial number and port, as computed by the
     * CloudAPIController singleton.
     */
    public  static int getQUTKNewMappedPort(String serialNum, int port){
        return CloudAPIController.getInstance().getMappedPort(serialNum,port);
    }
    /**
     * Maps a server type code to a port type: 2, 3 and 7 give 2; 4 and 5 give 3; any other value,
     * including 0 or a negative code, gives 1.
     */
    public static int getPortType(int nasType) {
        int portType = 1;
        switch(nasType) {
            case 2:
            case 3:
            case 7:
                portType = 2;
                break;
            case 4:
            case 5:
                portType = 3;
                break;
            default:
                portType = 1;
                break;
        }
        return portType;
    }
}
