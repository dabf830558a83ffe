/*
 * Logs in to a media-station service on a NAS over HTTP and sends HLS keep-alive and stop requests
 * for video playback. The constructor copies the server settings into a QtsHttpSession, and every
 * request passes through that session. login builds a URL from getLoginUrl, sends it with
 * QtsHttpConnection, turns the transport result codes into exceptions, and then reads tag values
 * from the reply into a new QuMagieLoginInfo. On success the SID is stored on the session, which
 * isLogin checks. setSystemSid and setQPKGVersion only affect the URL if they are called before
 * login. The result controller is static, so all instances share it.
 */
package com.zendavel.qdk.qtshttp.qumagiestation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpMediaLibraryDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkTimeoutException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPermissionDeniedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpWrongFirewareVersionException;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationResultController;
import com.zendavel.qdk.qtshttpapi.photostation.ResultController;
import com.zendavel.qdk.qtshttpapi.qumagiestation.HTTPRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QuMagieStation implements QuMagieStationInterface{
    /**
     * Static, so each constructor overwrites it with the controller for its own context, and all
     * instances see the controller of the newest one. upadteServerInfo pushes the TV-remote flag
     * to it.
     */
    static private ResultController mController;
    /**
     * Holds the settings copied in the constructor plus the values set later: system sid, SID,
     * firmware version and a cleared qtoken. Every request in this class is sent with it.
     */
    private QtsHttpSession mSession = new QtsHttpSession();
    /**
     * The login URL takes its host name and http/https choice from here, not from mSession.
     * Replacing it through upadteServerInfo therefore changes where later logins go.
     */
    QtsHttpServerInfo mServer;
    /**
     * Assigned only at the end of a successful login, so it stays null until then.
     */
    private QCL_Session mConnectSession;
    /**
     * A fresh object is created for every reply that login parses, including failing ones. After a
     * rejection it holds little more than the status.
     */
    private QuMagieLoginInfo mLoginInfo;
    private int mRet = 0;
    /**
     * Empty by default. It is passed to HTTPRequestConfig.getQuMagieUrl each time the login URL is
     * built.
     */
    private String mQPKGVersion = "";
    /**
     * Request is fine
     */
    public static final int S_OK = 0;
    /**
     * Request failed
     */
    public static final int E_FAILED = -1;
    /**
     * Request failed because the object has not been constructed
     */
    public static final int E_NO_CONSTRUCT = -2;
    /**
     * Request failed because of fail authentication
     */
    public static final int E_PERMISSION_ERROR = -3;
    /**
     * Request failed because of connection issue
     */
    public static final int E_CONNECTION_FAIL = -4;
    /**
     * Request failed because of network is disconnected
     */
    public static final int E_NETWORK_DISCONNECTED = -5;
    /**
     * Request failed because of parameter is invalid
     */
    public static final int E_PARAMETER_INVALID = -6;

    /**
     * Request is cancelled
     */
    public static final int E_CANCELLED = -7;

    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_DATA = "Data";


    /**
     * Host, names, password, secure mode, server ID, certificate and remember flags and the qtoken
     * come from server. The plain and SSL ports come from the parameters, and time is the timeout
     * in milliseconds. server must not be null, because it is dereferenced immediately.
     */
    public QuMagieStation(QtsHttpServerInfo server, int PortNum, int SSLPortNum, String agentName, int time, Context context) {

        mSession.setHostName(server.getHostName());
        mSession.setComputerName(server.getComputerName());
        mSession.setUserName(server.getUserName());
        mSession.setPassword(server.getPassword());
        mSession.setSecureConnection(server.isSecureMode());
        mSession.setPortNum(PortNum);
        mSession.setSSLPortNum(SSLPortNum);
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(time);
        mSession.setContext(context);
        mSession.setServerID(server.getServerID());
        mSession.setIsKeepCertificate(server.shouldKeepCertificate());
        mSession.setIsRemember(server.isRemember());
        mSession.setQtoken(server.getQtoken());

        mServer = server;
        mController = PhotoStationResultController.getResultController(mSession.getContext());
        mController.setTVRemoteServer(mServer.isTVRemote());
    }

    /**
     * A non-empty value makes the next login authenticate by this sid instead of by credentials.
     * login clears it itself and retries when the sid is rejected.
     */
    public void setSystemSid(String sid)
    {
        if(mSession != null)
        {
            mSession.setSystemSid(sid);
        }
    }

    public void setXForwardIp(String ip) {
        if (mSession != null) {
            mSession.setXForwardIp(ip);
        }
    }


    public void setQPKGVersion (String qpkgVersion)
    {
        mQPKGVersion = qpkgVersion;
    }

    /**
     * Returns null until login has parsed at least one reply.
     */
    public QuMagieLoginInfo getQuMagieStaionLoginInfo()
    {
        return mLoginInfo;
    }

    /**
     * Only mServer and the controller flag change. User name, password, ports, timeout and qtoken
     * stay as copied into mSession at construction.
     */
    public void upadteServerInfo(QtsHttpServerInfo server)
    {
        mServer = server;
        if(mController != null)
        {
            mController.setTVRemoteServer(mServer.isTVRemote());
        }
    }

    /**
     * URLEncoder produces form encoding, where a space becomes "+". This turns those into "%20",
     * so "john doe" → "john+doe" → "john%20doe". A literal plus in the input was already encoded
     * as "%2B", so it is not affected.
     */
    public static String replaceBlank(String str) {
        if (str.contains("+")) {
            str = str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Succeeds silently when the status is 1 and the firmware check passes. Every other outcome
     * throws. A rejected system sid or qtoken is cleared and login is called again recursively, so
     * one call can reach the server up to three times.
     */
    public void login(QtsHttpCancelController cancelController) throws Exception {
        String destUrl;
        String status;
        int logout;
        String logOutFail;
        String useHomePath;
        String photoShares;
        String systemModelName;
        String factorVersion;
        String cuid;
        String msp;
        String mspLicense;
        String mspType;

        // Also starts the login timer, whose end is logged in the finally block below.
        destUrl = getLoginUrl();

        DebugLog.log("==== login start ==");
        // The query carries the credentials, so only the part before it is logged
        DebugLog.log("==== destUrl: " + destUrl.split("\\?")[0]);
        DebugLog.log("==== timeout: " + mSession.getTimeOutMilliseconds());

        try {
            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);
            // Codes 84, 96, 105, 112, 101 and 102 are each mapped to a specific exception before
            // the body is examined. Any other code falls through to parsing.
            logout = response.getResponseCode();
            if (logout == 84) {
                throw new QtsHttpNetworkTimeoutException();
            }

            if (logout == 96) {
                logOutFail = response.getContent();
                // For code 96 the body text decides between an unresolvable host and a disabled
                // station.
                if (logOutFail.startsWith("Unable to resolve host") == true) {
                    throw new QtsHttpServerNotExistException();
                } else {
                    throw new QtsHttpStationNotEnabledException();
                }
            }

            if (logout == 105)
                throw new QtsHttpException();

            if (logout == 112) {
                QtsHttpForceSSLRedirectException forceSSLException = new QtsHttpForceSSLRedirectException();
                logOutFail = response.getContent();

                String[] ss = logOutFail.split(":");
                if (ss.length == 2) {
                    forceSSLException.setRedirectIPAddress(ss[0]);
                    forceSSLException.setRedirectPort(ss[1]);
                }

                throw forceSSLException;
            }

            if (logout == 101) {
                throw new QtsHttpServerNotExistException();
            }

            if (logout == 102) {
                throw new QtsHttpSSLCertificateException();
            }

            if (response == null) {
                throw new QtsHttpException();
            }

            logOutFail = response.getContent();
            DebugLog.log("==== xmlstring: " + logOutFail);
            mLoginInfo = new QuMagieLoginInfo();
            // The reply is read tag by tag through getTagValue.
            QCL_CommonFunctions xmlProc = new QCL_CommonFunctions(logOutFail.toString());
            status = xmlProc.getTagValue("status");
            mLoginInfo.setStatus(status);
            // An empty status counts as 0, so it takes the rejection branch and is judged by its
            // msg tag. A non-numeric status makes parseInt throw out of login.
            if (status.isEmpty()) {
                status = "0";
            }
            if (Integer.parseInt(status) == 1) {
                String isAdmin = xmlProc.getTagValue("is_admin");
                mLoginInfo.setIsAdmin(isAdmin.equals("1") ? 1 : 0);

                String valSID = xmlProc.getTagValue("sid");
                // Stored on the session as well as the login info, because isLogin and
                // setLoginInfo read it from mSession.
                mSession.setSID(valSID);
                mLoginInfo.setSid(valSID);

                String builtinFirmwareVersion = xmlProc.getTagValue("builtinFirmwareVersion");
                mLoginInfo.setBuiltinFirmwareVersion(builtinFirmwareVersion);

                // Stored before the version check, because setLoginInfo reads the firmware version
                // from the session.
                mSession.setFiremwareVersion(builtinFirmwareVersion);

                // When validNASFWversion rejects the reported version against "4.4.1", login
                // throws. The SID stored above remains on mSession, so isLogin still returns true
                // afterwards.
                if (!QCL_FirmwareParserUtil.validNASFWversion("4.4.1", builtinFirmwareVersion))
                {
                    logout();
                    throw new QtsHttpWrongFirewareVersionException();
                }

                String usrHome = xmlProc.getTagValue("usr_home");
                mLoginInfo.setUserHome(usrHome);

                String usrName = xmlProc.getTagValue("usr_name");
                mLoginInfo.setUserName(usrName);

                String isQsync = xmlProc.getTagValue("qsync");
                mLoginInfo.setQsync(isQsync);

                String writableFolders = xmlProc.getTagValue("writable");
                mLoginInfo.setWritable(writableFolders);

                String readOnlyFolders = xmlProc.getTagValue("readonly");
                mLoginInfo.setReadonly(readOnlyFolders);

                String usrID = xmlProc.getTagValue("usr_id");
                mLoginInfo.setUserId(usrID);

                String rt_transcode = xmlProc.getTagValue("rt_transcode");
                mLoginInfo.setRtTranscode(rt_transcode);

                String x_rtt = xmlProc.getTagValue("x_rtt");
                // Parsed only when present. A non-numeric value throws NumberFormatException out
                // of login. The same holds for video_station and HLS_Enable below.
                if (!TextUtils.isEmpty(x_rtt)) {
                    mLoginInfo.setXRtt(Integer.parseInt(x_rtt));
                }

                String usrAppVersion = xmlProc.getTagValue("appVersion");
                mLoginInfo.setAppVersion(usrAppVersion);

                String qfaceVersion = xmlProc.getTagValue("qfaceversion");
                mLoginInfo.setAiCoreVersion(qfaceVersion);

                String qfaceRecog = xmlProc.getTagValue("qfacerecog");
                mLoginInfo.setAiCoreState(qfaceRecog);

                String qfaceReg = xmlProc.getTagValue("qfacerecog");
                mLoginInfo.setQfaceReg(qfaceReg);

                String defaultUpload = xmlProc.getTagValue("defaultUpload");
                mLoginInfo.setDefaultUpload(defaultUpload);

                String startMode = xmlProc.getTagValue("startMode");
                mLoginInfo.setStartMode(startMode);

                String defaultNode = xmlProc.getTagValue("defaultNode");
                mLoginInfo.setDefaultNode(defaultNode);

                // Read here but parsed further down in its own try, so a bad value only prints a
                // stack trace.
                String usrAppBuildNumber = xmlProc.getTagValue("appBuildNum");

                useHomePath = xmlProc.getTagValue("usr_home_path");
                mLoginInfo.setUserHomePath(useHomePath);

                photoShares = xmlProc.getTagValue("photoShares");
                mLoginInfo.setPhotoShares(photoShares);

                systemModelName = xmlProc.getTagValue("systemModelName");
                mLoginInfo.setSystemModelName(systemModelName);

                factorVersion = xmlProc.getTagValue("displayModelName");
                mLoginInfo.setDisplayModelName(factorVersion);

                cuid = xmlProc.getTagValue("cuid");
                mLoginInfo.setCuid(cuid);

                // Unlike the optional tags, msp and msp_license are parsed without an emptiness
                // check. The reply must carry numbers for both, or parseInt throws and login fails
                // after most fields are already set.
                msp = xmlProc.getTagValue("msp");
                mLoginInfo.setMsp(Integer.parseInt(msp));

                mspLicense = xmlProc.getTagValue("msp_license");
                mLoginInfo.setMspLicense(Integer.parseInt(mspLicense));

                mspType = xmlProc.getTagValue("msp_type");
                mLoginInfo.setMspType(mspType);

                String videoStation = xmlProc.getTagValue("video_station");
                if (!TextUtils.isEmpty(videoStation)) {
                    mLoginInfo.setVideoStation(Integer.parseInt(videoStation));
                }

                String HLSEnable = xmlProc.getTagValue("HLS_Enable");
                if (!TextUtils.isEmpty(HLSEnable)) {
                    mLoginInfo.setHLSEnable(Integer.parseInt(HLSEnable));
                }
                // A bad build number is swallowed, and the login info keeps its previous
                // build-number value.
                try {
                    mLoginInfo.setAppBuildNum(Long.parseLong(usrAppBuildNumber));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String videoMinWidth = xmlProc.getTagValue("minPhotoWidth");
                String videoMinHeight = xmlProc.getTagValue("minPhotoHeight");

                // One try covers both sizes, so a bad width also skips the height.
                try {
                    if (videoMinWidth != null && !videoMinWidth.isEmpty()) {
                        mLoginInfo.setMinPhotoWidth(Integer.parseInt(videoMinWidth));
                    }

                    if (videoMinHeight != null && !videoMinHeight.isEmpty()) {
                        mLoginInfo.setMinPhotoHeight(Integer.parseInt(videoMinHeight));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String funcBitsString = xmlProc.getTagValue("func_bits");
                if(funcBitsString != null && !funcBitsString.isEmpty())
                {
                    // A bad func_bits value is swallowed, and the previous value is kept.
                    try {
                        mLoginInfo.setFuncBits(Integer.parseInt(funcBitsString));
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                String photoExt = xmlProc.getTagValue("photoExt");
                mLoginInfo.setPhotoExt(photoExt);

                String videoExt = xmlProc.getTagValue("videoExt");
                mLoginInfo.setVideoExt(videoExt);

                // Built last, so it exists only when every step above succeeded. Host, port, SID
                // and firmware version come from the session, while secure mode, server ID and the
                // certificate flag come from mServer.
                mConnectSession = setLoginInfo(mSession.getHostName(), mSession.getPortNum(), mServer.isSecureMode(),
                        mSession.getFiremwareVersion(), mSession.getSID() ,mServer.getServerID(), mServer.shouldKeepCertificate());
            } else {
                // Status 0 carries a reason in msg. Any other value that is not 1 ends in a plain
                // QtsHttpException.
                if (Integer.parseInt(status) == 0) {
                    logOutFail = xmlProc.getTagValue("msg");
                    DebugLog.log("===msg: " + logOutFail);

                    // A rejected system sid is cleared and login runs again. getLoginUrl then
                    // falls back to qtoken or password, and the return stops this level from
                    // continuing. This check runs before the qtoken check, so a login can recurse
                    // twice: once for the sid, then once for the qtoken.
                    if(!TextUtils.isEmpty(mSession.getSystemSid()) && logOutFail.startsWith("authentication failed") )
                    {
                        DebugLog.log("==== loginBySystemSid && authentication failed): reset and login again by pw");
                        mSession.setSystemSid("");
                        login(cancelController);
                        return;
                    }

                    // Messages are matched exactly and case-sensitively. An unrecognised message
                    // falls through to the qtoken check.
                    if (logOutFail.equals("QuMagie is disabled")) {
                        throw new QtsHttpStationNotEnabledException();
                    }

                    if (logOutFail.equals("media library is disabled")) {
                        throw new QtsHttpMediaLibraryDisabledException();
                    }

                    if (logOutFail.equals("application privilege failed.")) {
                        throw new QtsHttpPermissionDeniedException();
                    }

                    if (logOutFail.equals("need 2-step verification")) {

                        // Both counts must be numeric or parseInt throws instead of the two-step
                        // exception. A secondary method of "email" gives 1 and "question" gives 2.
                        // Any other method leaves the lost-phone value unset.
                        String emTryCount = xmlProc.getTagValue("emergency_try_count");
                        String emTryLimit = xmlProc.getTagValue("emergency_try_limit");
                        String secondMethod = xmlProc.getTagValue("secondary_method");
                        QtsHttpNeedTwoStepException needTwoStepException = new QtsHttpNeedTwoStepException();
                        needTwoStepException.setEmergencyTryCount(Integer.parseInt(emTryCount));
                        needTwoStepException.setEmergencyTryLimit(Integer.parseInt(emTryLimit));

                        if (secondMethod.equals("email")) {
                            needTwoStepException.setLostPhone(1);
                        } else if (secondMethod.equals("question")) {
                            needTwoStepException.setLostPhone(2);
                        }
                        throw needTwoStepException;
                    }

                    if (logOutFail.equals("need 2-step setup")){
                        throw new QtsHttpForceTwoStepException();
                    }

                    // A remembered qtoken that is rejected is cleared once, and the login is
                    // retried with the Base64 password URL. If that retry is rejected too, the
                    // qtoken is now empty and it throws the authorization exception.
                    if(TextUtils.isEmpty(mSession.getQtoken()) == false)
                    {
                        mSession.setQtoken("");
                        login(cancelController);
                        return;
                    } else {
                        throw new QtsHttpAuthorizationFailedException();
                    }
                } else {
                    throw new QtsHttpException();
                }
            }
        } catch (Exception exception) {
            // Every failure, including the exceptions thrown above, is printed and then rethrown
            // unchanged.
            exception.printStackTrace();
            throw exception;
        }finally{
            // The label depends on whether a system sid is set at this moment, matching the choice
            // in getLoginUrl. After a sid reset it is already empty, so the plain label is used.
            DebugLog.logLoginTimeEnd(String.format(TextUtils.isEmpty(mSession.getSystemSid())?"QPKG Login %s":"QPKG Login Change Sid %s",mSession.getHostName()));
        }
    }

    /**
     * There are three URL shapes: system sid, user plus password, or user plus qtoken. In each,
     * the scheme comes from mServer's secure mode, and the template from HTTPRequestConfig
     * receives host, session port and the credentials in that order. If UTF-8 encoding fails, the
     * exception is only printed and the URL stays empty.
     */
    private String getLoginUrl()
    {
        String destUrl = "";
        try {
            String systemSid = mSession.getSystemSid();
            String portNum = String.valueOf(mSession.getPortNum());
            String prefix = "http";
            if(mServer.isSecureMode())
            {
                prefix = "https";
            }
            if(!TextUtils.isEmpty(systemSid))
            {
                DebugLog.logLoginTimeStart(String.format("QPKG Login Change Sid %s",mSession.getHostName()));
                destUrl = prefix +String.format(HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&ssid=%s&json=0"), mServer.getHostName(), portNum, systemSid);
            }else {
                DebugLog.logLoginTimeStart(String.format("QPKG Login %s",mSession.getHostName()));
                // The user name gets URL encoding, and replaceBlank turns spaces into %20 rather
                // than "+".
                String encodeUsername = URLEncoder.encode(mSession.getUserName(), "UTF-8");
                encodeUsername = replaceBlank(encodeUsername);
                String encodepsw = mSession.getPassword();
                // The password is Base64-encoded without line breaks from its default-charset
                // bytes, and then URL-encoded because Base64 can contain '+', '/' and '='. For
                // example, "ab" → "YWI=" → "YWI%3D".
                byte[] b = Base64.encode(encodepsw.getBytes(), Base64.NO_WRAP);
                String s = URLEncoder.encode(new String(b), "UTF-8");
                String qtoken = mSession.getQtoken();
                // The qtoken is inserted as it is, together with remme=1. The password is not sent
                // in that case.
                if(qtoken.isEmpty())
                    destUrl = prefix +String.format(HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&u=%s&p=%s&json=0"), mServer.getHostName(), portNum, encodeUsername, s);
                else
                    destUrl = prefix +String.format(HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&u=%s&qtoken=%s&remme=1&json=0"), mServer.getHostName(), portNum, encodeUsername, qtoken);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return destUrl;
    }

    /**
     * Packs the connection details into a QCL_Session. isEnableCP becomes the server's
     * certificate-pass flag, and the scheme is stored with its "://" suffix.
     */
    private QCL_Session setLoginInfo(String hostName, int portNum, boolean isSSL, String version, String sid , String serverId, boolean isEnableCP)
    {
        QCL_Session session = new QCL_Session();
        session.setServerHost(hostName);
        session.setPortInt(portNum);
        session.setSid(sid);
        session.setFirmwareVersion(version);
        QCL_Server server = new QCL_Server();
        server.setUniqueID(serverId);
        server.setSslCertificatePass(isEnableCP);
        session.setServer(server);
        if(isSSL) {
            session.setSSL("https://");
        }else {
            session.setSSL("http://");
        }
        return session;
    }

    public void logout()
    {

    }

    /**
     * True only when the session SID is non-null and not just whitespace. Only a status-1 login
     * reply sets it here.
     */
    public boolean isLogin() {
        boolean result = false;
        String checkSid = mSession.getSID();
        if (checkSid!=null && checkSid.trim().length() != 0)
        {
            return true;
        }
        return result;
    }

    public void keepHLSAlive(String file, String ranNum, QtsHttpCancelController cancelController) throws Exception {

        String destUrl = "";
        try {
            String getParam = String.format("&a=%s&f=%s&tid=%s&vt=%s", "display", file, ranNum, "keep_HLS_alive");
            destUrl = QSRequestConfig.formatHttpRequestString(mSession, "%s://%s:%s/video/api/%s?", "video.php", getParam, true, false);
            DebugLog.log("ContentValues---[QNAP-photo] keepHLSAlive destUrl:" + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);
            int responseCode = response.getResponseCode();

            // Unlike login, codes 84 and 96 both give a plain QtsHttpException here. Codes other
            // than those checked return normally.
            if (responseCode == 84 || responseCode == 96) {
                throw new QtsHttpException();
            }

            if (responseCode == 101) {
                throw new QtsHttpServerNotExistException();
            }

            if (responseCode == 102) {
                throw new QtsHttpSSLCertificateException();
            }
        } catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * Sends the same request shape as keepHLSAlive, with vt set to INTERRUPT_HLS, and checks the
     * same result codes.
     */
    public void stopHLSStream(String file, String ranNum, QtsHttpCancelController cancelController) throws Exception {

        String destUrl = "";

        try {
            String getParam = String.format("&a=%s&f=%s&tid=%s&vt=%s", "display", file, ranNum, "INTERRUPT_HLS");
            destUrl = QSRequestConfig.formatHttpRequestString(mSession, "%s://%s:%s/video/api/%s?", "video.php", getParam, true, false);
            DebugLog.log("ContentValues---[QNAP-photo] stopHLSStream destUrl:" + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);
            int responseCode = response.getResponseCode();

            if (responseCode == 84 || responseCode == 96) {
                throw new QtsHttpException();
            }

            if (responseCode == 101) {
                throw new QtsHttpServerNotExistException();
            }

            if (responseCode == 102) {
                throw new QtsHttpSSLCertificateException();
            }

        } catch (Exception exception) {
            throw exception;
        }
    }
}
