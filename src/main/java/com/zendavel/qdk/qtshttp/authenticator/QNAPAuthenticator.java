/*
 * Client side of an authenticator flow that binds this device to a server, approves or cancels
 * logins, fetches push notifications and verification codes, and reads or changes login settings
 * through the authLogin.cgi, privWizard.cgi and authLogout.cgi endpoints. All requests share one
 * session object that the constructor fills with host, ports, credentials and tokens. Successful
 * binding or polling calls write the returned SID and qtoken back into that session, and later
 * calls read the SID from it for their query strings. Each request method builds a URL from
 * getHostNamePortUrlPrefix plus a query string and sends it through QtsHttpConnection. It then
 * runs checkResponse, which turns cancellation, mapped response codes and empty bodies into
 * exceptions, and parses the JSON or XML body into a result object. A binding, a poll or login()
 * must therefore set the SID before verify, getVerificationCode, acceptLogin, the login-setting
 * calls or removal can send a meaningful SID.
 */
package com.zendavel.qdk.qtshttp.authenticator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthBindingResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthGrantResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthServerInfo;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthVerificationCode;
import com.zendavel.qdk.qtshttp.authenticator.util.QAuthHelper;
import com.zendavel.qdk.qtshttp.authenticator.util.XMLLoginSettingParser;
import com.zendavel.qdk.qtshttp.authenticator.util.XMLResultParser;
import com.zendavel.qdk.qtshttp.exception.QtsHttpCancellationException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkTimeoutException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;
import com.lanmetro.common.library.login.QCL_LoginClientUtil;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.parser.QCL_SaxXMLParser;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_VlinkInfoHelper;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no state besides mSession, so two instances for the same server keep separate SIDs and
 * qtokens.
 */
public class QNAPAuthenticator implements QNAPAuthenticatorInterface {

    /**
     * Connection settings and auth tokens for every request; created once in the constructor and
     * changed afterwards only by binding, polling, login() and the two public setters.
     */
    private final QtsHttpSession mSession;

    /**
     * Copies host, credentials, security mode, server ID and qtoken from the server info, but
     * takes both ports from the arguments; getHostNamePortUrlPrefix later picks one of them by
     * secure mode. No request is made here.
     */
    public QNAPAuthenticator(QtsHttpServerInfo qtsServerInfo, int portNum, int sslPortNum, String agentName,
                             int timeOutMilliseconds, Context context) {
        mSession = new QtsHttpSession();
        mSession.setHostName(qtsServerInfo.getHostName());
        mSession.setComputerName(qtsServerInfo.getComputerName());

        mSession.setUserName(qtsServerInfo.getUserName());
        mSession.setPassword(qtsServerInfo.getPassword());
        mSession.setSecureConnection(qtsServerInfo.isSecureMode());
        mSession.setPortNum(portNum);
        mSession.setSSLPortNum(sslPortNum);
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(timeOutMilliseconds);
        mSession.setContext(context);
        mSession.setServerID(qtsServerInfo.getServerID());
        mSession.setIsKeepCertificate(qtsServerInfo.shouldKeepCertificate());
        mSession.setIsRemember(qtsServerInfo.isRemember());
        // Keeping the incoming qtoken lets removeAuthenticatorFromQTS send a qtoken even when this
        // instance never completed a binding itself.
        mSession.setQtoken(qtsServerInfo.getQtoken());
    }

    @Override
    public void login(QtsHttpCancelController cancelController) throws Exception {
        // Promotes a stored system SID (set by setSystemSid or a successful binding) to the active
        // SID without any network request; when the system SID is empty the active SID is left as
        // it was.
        if (!mSession.getSystemSid().isEmpty()) {
            mSession.setSID(mSession.getSystemSid());
            return;
        }

    }

    @Override
    public boolean verify(QtsHttpCancelController cancelController) throws Exception {
        // Without an SID there is nothing to check, so false is returned without contacting the
        // server.
        if (TextUtils.isEmpty(mSession.getSID())) {
            return false;
        }
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        // The SID is the only query parameter; the server answers with XML whose authPassed tag
        // tells whether the SID is still accepted.
        String parameters = String.format("sid=%s", mSession.getSID());
        String authLoginUrl = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        String urlString = authLoginUrl + parameters;
        DebugLog.log("url: " + authLoginUrl);
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);

        DebugLog.log("retResponse: " + retResponse.getContent());
        // checkResponse throws on cancellation, on the mapped response codes and on an empty body,
        // so parsing below only runs on a non-empty reply.
        checkResponse(retResponse, cancelController);

        String retXml = retResponse.getContent();
        if (!TextUtils.isEmpty(retXml)) {
            QCL_CommonFunctions qclCommFunc = new QCL_CommonFunctions(retXml);
            String authPassed = qclCommFunc.getTagValue("authPassed");
            // Only an authPassed value of "1", compared case-insensitively, counts as a valid SID;
            // any other value falls through to false.
            if (authPassed.equalsIgnoreCase("1")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public QAuthBindingResult bindingQrcode(String wizardSession, String publicKey, String qrCode,
                                            QtsHttpCancelController cancelController) throws Exception {
        // The QR code value goes into binding's qrCode slot and is therefore sent as the
        // register_id parameter.
        return binding(wizardSession, "qr_code",
                publicKey, qrCode, null, cancelController);
    }


    @Override
    public QAuthBindingResult bindingApprove(String wizardSession, String publicKey, String verifyCode,
                                             QtsHttpCancelController cancelController) throws Exception {
        // Passes the user-entered code in the verifyCode slot, so the request carries verify_code
        // rather than register_id.
        return binding(wizardSession, "approve",
                publicKey, null, verifyCode, cancelController);
    }


    @Override
    public QAuthBindingResult registerApprove(String wizardSession, String publicKey, String registerID,
                                              QtsHttpCancelController cancelController) throws Exception {
        // Uses the same "approve" wizard function as bindingApprove but passes the registerID in
        // the qrCode slot, so it is sent as register_id instead of verify_code.
        return binding(wizardSession, "approve",
                publicKey, registerID, null, cancelController);
    }

    @Override
    public QAuthBindingResult registerVerifyCode(String wizardSession, String publicKey, String registerID,
                                                 QtsHttpCancelController cancelController) throws Exception {
        // Sends the registration ID as register_id under the verification_code wizard function;
        // the resulting session can then be polled with pollingBindingVerifyCodeStatus.
        return binding(wizardSession, "verification_code",
                publicKey, registerID, null, cancelController);
    }

    /**
     * Shared request for the four wizard-binding calls: op=5 on privWizard.cgi, carrying the
     * device OS version, the app ID read from assets, the installed app version and the public
     * key, plus at most one of register_id or verify_code. A successful reply installs the
     * returned SID and qtoken in the session.
     */
    private QAuthBindingResult binding(String wizardSession, String bindingWizardFuncQrCode, String publicKey,
                                       String qrCode, String verifyCode, QtsHttpCancelController cancelController) throws Exception {

        QAuthBindingResult qAuthBindingResult = new QAuthBindingResult();
        Context context = mSession.getContext();
        // URLEncoder does form encoding, which turns spaces into "+" and a literal "+" into "%2B".
        // Replacing "+" with "%20" therefore only rewrites spaces; for example, "a b+c" becomes
        // "a+b%2Bc" and then "a%20b%2Bc".
        String publicKeyStr = URLEncoder.encode(publicKey, "UTF-8");
        publicKeyStr = publicKeyStr.replace("+", "%20");
        QCL_VlinkInfo qclVlinkInfo = QCL_VlinkInfoHelper.loadDataFromAsset(context);
        // versionName of the running app's own package is sent as app_version.
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String version = pInfo.versionName;

        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        String parameters = String.format("wiz_func=%s&op=5&session=%s&os_type=android&os_version=%s&app_id=%s&app_version=%s&public_key=%s",
                bindingWizardFuncQrCode,
                wizardSession,
                Build.VERSION.RELEASE,
                qclVlinkInfo.mAppId,
                version,
                publicKeyStr);
        // qrCode wins when both are given: only register_id is appended and verifyCode is ignored.
        // When both are empty, neither parameter is sent.
        if (!TextUtils.isEmpty(qrCode)) {
            parameters = parameters + String.format("&register_id=%s", qrCode);
        } else if (!TextUtils.isEmpty(verifyCode)) {
            parameters = parameters + String.format("&verify_code=%s",
                    verifyCode);
        }

        String privWizard = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);

        // Client parameters derived from the asset app ID and the session user name are appended
        // after the wizard parameters.
        String clientParam = QCL_LoginClientUtil.generateClientParam(context, qclVlinkInfo.mAppId, mSession.getUserName());
        String urlString = privWizard + parameters + clientParam;


        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);

        checkResponse(retResponse, cancelController);
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        qAuthBindingResult.errorCode = jParser.getTagIntegerValue("error_code");
        qAuthBindingResult.status = jParser.getTagIntegerValue("status");

        // error_code and status are top-level fields, while binded, qtoken and authSid sit inside
        // the nested "data" object, which is parsed by a second parser.
        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        qAuthBindingResult.isBinded = dataJParser.getTagIntegerValue("binded");
        qAuthBindingResult.qtoken = dataJParser.getTagValue("qtoken");
        qAuthBindingResult.authSid = dataJParser.getTagValue("authSid");

        // The session changes only when error_code is 0 and binded is 1. For example, error_code 0
        // with binded 0 leaves SID and qtoken untouched. authSid becomes both the active SID and
        // the system SID, so a later login() reuses it.
        if (qAuthBindingResult.errorCode == 0 && qAuthBindingResult.isBinded == 1) {
            mSession.setSID(qAuthBindingResult.authSid);
            mSession.setSystemSid(qAuthBindingResult.authSid);
            mSession.setQtoken(qAuthBindingResult.qtoken);
        }
        return qAuthBindingResult;

    }

    @Override
    public QAuthBindingResult bindingApproveManually(String systemRegistrySid, String publicKey, String registerID,
                                                     QtsHttpCancelController cancelController) throws Exception {
        // Binds through wiz_func=proactive_binding, authorised by a supplied system registry SID
        // instead of a wizard session. Only error_code and binded are read, and the session is
        // never updated, so SID and qtoken stay as they were.
        QAuthBindingResult qAuthBindingResult = new QAuthBindingResult();
        Context context = mSession.getContext();

        String publicKeyStr = URLEncoder.encode(publicKey, "UTF-8");
        publicKeyStr = publicKeyStr.replace("+", "%20");

        QCL_VlinkInfo qclVlinkInfo = QCL_VlinkInfoHelper.loadDataFromAsset(context);
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String version = pInfo.versionName;

        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        // register_id is always part of this query, and unlike in binding it is written even when
        // empty.
        String parameters = String.format("wiz_func=proactive_binding&sid=%s&os_type=android&os_version=%s&app_id=%s&app_version=%s&register_id=%s&public_key=%s",
                systemRegistrySid,
                Build.VERSION.RELEASE,
                qclVlinkInfo.mAppId,
                version,
                registerID,
                publicKeyStr);

        String privWizard = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);

        String clientParam = QCL_LoginClientUtil.generateClientParam(context, qclVlinkInfo.mAppId, mSession.getUserName());
        String urlString = privWizard + parameters + clientParam;

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        qAuthBindingResult.errorCode = jParser.getTagIntegerValue("error_code");
        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        qAuthBindingResult.isBinded = dataJParser.getTagIntegerValue("binded");

        return qAuthBindingResult;

    }

    @Override
    public QAuthBindingResult pollingBindingVerifyCodeStatus(String polling_session, QtsHttpCancelController
            cancelController) throws Exception {
        // One poll of the verification-code binding (op=10). It applies the same success rule as
        // binding, so repeating it until binded is 1 installs the SID and qtoken.
        QAuthBindingResult qAuthBindingResult = new QAuthBindingResult();

        Context context = mSession.getContext();
        // The client ID comes from the asset app ID and the session user name, the same inputs
        // binding passes to generateClientParam.
        String clientId = QCL_LoginClientUtil.generateClientId(context, QCL_VlinkInfoHelper.loadDataFromAsset(context).mAppId, mSession.getUserName());
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        String parameters = String.format("wiz_func=%s&op=10&session=%s&client_id=%s", "verification_code",
                polling_session,
                clientId);
        String privWizard = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);

        String urlString = privWizard + parameters;

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        qAuthBindingResult.errorCode = jParser.getTagIntegerValue("error_code");
        qAuthBindingResult.status = jParser.getTagIntegerValue("status");

        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        qAuthBindingResult.isBinded = dataJParser.getTagIntegerValue("binded");
        qAuthBindingResult.qtoken = dataJParser.getTagValue("qtoken");
        qAuthBindingResult.authSid = dataJParser.getTagValue("authSid");
        if (qAuthBindingResult.errorCode == 0 && qAuthBindingResult.isBinded == 1) {
            mSession.setSID(qAuthBindingResult.authSid);
            mSession.setSystemSid(qAuthBindingResult.authSid);
            mSession.setQtoken(qAuthBindingResult.qtoken);
        }
        return qAuthBindingResult;
    }

    private String getHostNamePortUrlPrefix() {
        String protocol;
        int currentPortNum;

        if (mSession.isSecureConnection()) {
            protocol = "https://";
            currentPortNum = mSession.getSSLPortNum();
        } else {
            protocol = "http://";
            currentPortNum = mSession.getPortNum();
        }
        return String.format("%s%s:%s", protocol, mSession.getHostName(), currentPortNum);
    }

    @Override
    public QAuthPushNotification getApproveBindingPushNotification(String wizardSession,
                                                                   QtsHttpCancelController cancelController) throws Exception {
        // An empty sid selects the privWizard.cgi branch of getPushNotification, with the wizard
        // session as the key.
        return getPushNotification(wizardSession, "",
                "approve", cancelController);
    }

    @Override
    public QAuthPushNotification getVerificationCodeBindingPushNotification(String wizardSession,
                                                                            QtsHttpCancelController cancelController) throws Exception {
        return getPushNotification(wizardSession, "",
                "verification_code", cancelController);
    }

    @Override
    public QAuthPushNotification getLoginPushNotification(String sid, QtsHttpCancelController cancelController) throws Exception {
        // Only the SID is supplied, which selects the authLogin.cgi branch with
        // func=get_login_notify instead of a wiz_func.
        return getPushNotification("", sid, "get_login_notify", cancelController);
    }

    private QAuthPushNotification getPushNotification(String wizardSession,
                                                      String sid, String wizardFunc,
                                                      QtsHttpCancelController cancelController) throws Exception {

        // Requests a pending notification (op=9) with this client's ID. A non-empty sid sends func
        // and sid to authLogin.cgi; otherwise wiz_func and the wizard session go to
        // privWizard.cgi.
        Context context = mSession.getContext();
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String clientId = QCL_LoginClientUtil.generateClientId(context, QCL_VlinkInfoHelper.loadDataFromAsset(context).mAppId, mSession.getUserName());
        String urlString;
        if (!TextUtils.isEmpty(sid)) {
            String parameters = String.format("func=%s&op=9&sid=%s&client_id=%s",
                    wizardFunc,
                    sid,
                    clientId);
            String url = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
            urlString = url + parameters;
        } else {
            String parameters = String.format("wiz_func=%s&op=9&session=%s&client_id=%s",
                    wizardFunc,
                    wizardSession,
                    clientId);
            String url = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
            urlString = url + parameters;
        }

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        int errorCode = jParser.getTagIntegerValue("error_code");
        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));

        QAuthPushNotification authPushNotification;
        // On error_code 0 the push_notification value is AES-decrypted through QAuthHelper with
        // the app context and then parsed. errorCode and remain are set on the parsed object
        // afterwards, so they override anything the parser put there.
        if (errorCode == 0) {
            String pushNotification = dataJParser.getTagValue("push_notification");
            String decryptPushNotification = new QAuthHelper().decryptAesEncryptionString(pushNotification, context);
            authPushNotification = new QAuthHelper().parsePushNotification(decryptPushNotification);
            authPushNotification.errorCode = errorCode;
            authPushNotification.remain = dataJParser.getTagIntegerValue("remain");
        } else {
            // On any non-zero error code the result is an empty notification that carries only the
            // error code.
            authPushNotification = new QAuthPushNotification();
            authPushNotification.errorCode = errorCode;
        }
        return authPushNotification;
    }

    @Override
    public QAuthVerificationCode getVerificationCode(String systemRegisterySid,
                                                     QtsHttpCancelController cancelController) throws Exception {
        // The session's SID goes out as authenticator_sid and the caller's system registry SID as
        // session, in an op=12 request to authLogin.cgi.
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String parameters = String.format("func=verification_code&op=12&authenticator_sid=%s&session=%s",
                mSession.getSID(),
                systemRegisterySid);

        String authLoginUrl = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        String urlString = authLoginUrl + parameters;
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        QAuthVerificationCode authVerificationCode = new QAuthVerificationCode();
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        authVerificationCode.errorCode = jParser.getTagIntegerValue("error_code");
        authVerificationCode.remain = jParser.getTagIntegerValue("remain");

        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        // The verify_code value is stored exactly as received in encryptVerifyCode; this method
        // does not decrypt it.
        authVerificationCode.encryptVerifyCode = dataJParser.getTagValue("verify_code");
        authVerificationCode.session = dataJParser.getTagValue("session");
        authVerificationCode.remain = dataJParser.getTagIntegerValue("remain");

        return authVerificationCode;
    }

    @Override
    public QAuthServerInfo getServerInfo(String session,
                                         QtsHttpCancelController cancelController) throws Exception {

        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        String func;
        String url;
        // With a session SID the query goes to authLogin.cgi with both the session and the SID;
        // without one it goes to privWizard.cgi with only the wizard session.
        if (mSession.getSID() != null && !mSession.getSID().isEmpty()) {
            func = String.format("func=get_server_info&session=%s&sid=%s", session, mSession.getSID());
            url = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        } else {
            func = String.format("wiz_func=get_server_info&session=%s", session);
            url = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
        }
        String urlString = url + func;

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        QAuthServerInfo qAuthServerInfo = new QAuthServerInfo();
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        qAuthServerInfo.errorCode = jParser.getTagIntegerValue("error_code");
        qAuthServerInfo.status = jParser.getTagIntegerValue("status");
        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        qAuthServerInfo.username = dataJParser.getTagValue("user");
        qAuthServerInfo.hostNmae = dataJParser.getTagValue("hostname");
        qAuthServerInfo.cuid = dataJParser.getTagValue("cuid");
        qAuthServerInfo.suid = dataJParser.getTagValue("suid");
        qAuthServerInfo.mac0 = dataJParser.getTagValue("mac");
        qAuthServerInfo.remain = dataJParser.getTagIntegerValue("remain");
        qAuthServerInfo.noticeGeo = dataJParser.getTagValue("geo");
        qAuthServerInfo.noticeAgent = dataJParser.getTagValue("web_agent");

        // noticeTime is the device's current time when the reply is parsed, formatted as medium
        // date and time in the device locale, not a timestamp from the server.
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM,
                mSession.getContext().getResources().getConfiguration().locale);
        Date date = new Date();
        qAuthServerInfo.noticeTime = dateFormat.format(date);

        return qAuthServerInfo;
    }

    @Override
    public QAuthLoginResult acceptLoginByQrcode(String session, QtsHttpCancelController cancelController) throws Exception {
        // QR-code acceptance sends no verify code, so acceptLogin omits the verify_code parameter.
        return acceptLogin(session, null, "qr_code",
                cancelController);
    }

    @Override
    public QAuthLoginResult acceptLoginByApprove(String session, String verifyCode,
                                                 QtsHttpCancelController cancelController) throws Exception {
        // Approval passes the user-entered code, which acceptLogin appends only when it is
        // non-empty.
        return acceptLogin(session, verifyCode,
                "approve", cancelController);
    }

    private QAuthLoginResult acceptLogin(String session, String verifyCode,
                                         String acceptLoginFunc, QtsHttpCancelController cancelController) throws Exception {
        // Accepts a pending login (op=7 on authLogin.cgi) on behalf of this authenticator,
        // identified by the session SID. The optional verify_code comes before the client
        // parameters.
        Context context = mSession.getContext();
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String acceptLogin = String.format("func=%s&op=7&session=%s&authenticator_sid=%s",
                acceptLoginFunc, session, mSession.getSID());
        if (!TextUtils.isEmpty(verifyCode)) {
            acceptLogin = acceptLogin + String.format("&verify_code=%s", verifyCode);
        }

        QCL_VlinkInfo qclVlinkInfo = QCL_VlinkInfoHelper.loadDataFromAsset(context);
        String clientParam = QCL_LoginClientUtil.generateClientParam(context, qclVlinkInfo.mAppId, mSession.getUserName());

        String authLoginUrl = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        String urlString = authLoginUrl + acceptLogin + clientParam;
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        QAuthLoginResult qAuthLoginResult = new QAuthLoginResult();
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        qAuthLoginResult.errorCode = jParser.getTagIntegerValue("error_code");
        QCL_JsonParser dataJParser = new QCL_JsonParser(jParser.getTagValue("data"));
        // auth_pass and permission_deny become true only when they equal exactly 1; any other
        // integer yields false.
        qAuthLoginResult.isAuthPass = dataJParser.getTagIntegerValue("auth_pass") == 1;
        qAuthLoginResult.checkApp = dataJParser.getTagValue("check_app");
        qAuthLoginResult.username = dataJParser.getTagValue("username");
        qAuthLoginResult.isPermissionDeny = dataJParser.getTagIntegerValue("permission_deny") == 1;

        return qAuthLoginResult;
    }

    @Override
    public QAuthLoginSetting getLoginSetting(QtsHttpCancelController cancelController) throws Exception {
        // Unlike the JSON endpoints, this reply is XML and is read by a SAX pass with
        // XMLLoginSettingParser.
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String parameters = String.format("wiz_func=get_login_setting&sid=%s", mSession.getSID());
        String url = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
        String urlString = url + parameters;

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        QCL_SaxXMLParser qclSaxXMLParser = new QCL_SaxXMLParser(retResponse.getContent(), new XMLLoginSettingParser());
        XMLLoginSettingParser setting = (XMLLoginSettingParser) qclSaxXMLParser.getParseData();

        return setting.getQAuthLoginSetting();
    }

    @Override
    public int setLoginSetting(QAuthLoginSetting qAuthLoginSetting,
                               String grant,
                               QtsHttpCancelController cancelController) throws Exception {
        // Only flags that are non-null and email fields that are non-empty go into the query. For
        // example, a setting with only is2svEnabled set to TRUE and empty emails yields
        // "wiz_func=set_login_setting&sid=S&second_sv_en=1". The write is authorised by the grant
        // sent in the POST body.
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String func = String.format("wiz_func=set_login_setting&sid=%s", mSession.getSID());

        // backupEmail and personalEmail must be non-null, because isEmpty is called on them
        // directly.
        if (!qAuthLoginSetting.backupEmail.isEmpty()) {
            func += "&backup_email=" + URLEncoder.encode(qAuthLoginSetting.backupEmail, "UTF-8").replace("+", "%20");
        }

        if (qAuthLoginSetting.is2svEnabled != null) {
            // The Boolean is unboxed for boolean2String, which the null check above makes
            // possible.
            func += "&second_sv_en=" + boolean2String(qAuthLoginSetting.is2svEnabled);
        }

        if (qAuthLoginSetting.isPasswordLessEnabled != null) {
            func += "&passwordless_en=" + boolean2String(qAuthLoginSetting.isPasswordLessEnabled);
        }

        if (qAuthLoginSetting.isQrcode2svEnabled != null) {
            func += "&qrcode_en=" + boolean2String(qAuthLoginSetting.isQrcode2svEnabled);
        }

        if (qAuthLoginSetting.isApproveLogin2svEnabled != null) {
            func += "&approve_login_en=" + boolean2String(qAuthLoginSetting.isApproveLogin2svEnabled);
        }

        if (qAuthLoginSetting.isSecurityCodeEnabled != null) {
            func += "&security_code_en=" + boolean2String(qAuthLoginSetting.isSecurityCodeEnabled);
        }

        if (qAuthLoginSetting.isVCodeEnabled != null) {
            func += "&vcode_en=" + boolean2String(qAuthLoginSetting.isVCodeEnabled);
        }

        if (qAuthLoginSetting.isQrcodePasswordLessEnabled != null) {
            func += "&passwordless_qrcode_en=" + boolean2String(qAuthLoginSetting.isQrcodePasswordLessEnabled);
        }

        if (qAuthLoginSetting.isApproveLoginPasswordLessEnabled != null) {
            func += "&passwordless_approve_en=" + boolean2String(qAuthLoginSetting.isApproveLoginPasswordLessEnabled);
        }
        if (qAuthLoginSetting.isUsePersonalEmail != null) {
            func += "&use_personal_email=" + boolean2String(qAuthLoginSetting.isUsePersonalEmail);
        }
        if (!qAuthLoginSetting.personalEmail.isEmpty()) {
            func += "&personal_email=" + URLEncoder.encode(qAuthLoginSetting.personalEmail, "UTF-8").replace("+", "%20");
        }

        String url = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
        String urlString = url + func;
        // The grant, typically the one obtained through getWritePermission, travels in the POST
        // body rather than the query string.
        String content = "grant=" + grant;

        QtsHttpResponse retResponse = QtsHttpConnection.doPost(mSession, urlString, content, cancelController);
        checkResponse(retResponse, cancelController);

        QCL_SaxXMLParser qclSaxXMLParser = new QCL_SaxXMLParser(retResponse.getContent(), new XMLResultParser());
        XMLResultParser result = (XMLResultParser) qclSaxXMLParser.getParseData();
        // The server's result code is returned as-is; a failing code does not raise an exception
        // here.
        int resultCode = result.getResult();

        DebugLog.log("setLoginSetting result:" + resultCode);
        return resultCode;
    }

    @Override
    public QAuthGrantResult getWritePermission(String password,
                                               QtsHttpCancelController cancelController) throws Exception {
        // Cancellation is checked before the request is built, so a cancelled controller throws
        // without any network traffic; checkResponse checks it again afterwards.
        if (cancelController.isCancelled()) {
            throw new QtsHttpCancellationException();
        }

        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        String func = String.format("wiz_func=get_write_permission&sid=%s", mSession.getSID());
        String url = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
        String urlString = url + func;

        // Uses the platform default charset for the password bytes. Base64.DEFAULT wraps long
        // output and ends with a newline, and the posted value keeps them.
        String b64EncodePwd = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        String content = "pwd=" + b64EncodePwd;

        QtsHttpResponse retResponse = QtsHttpConnection.doPost(mSession, urlString, content, cancelController);
        checkResponse(retResponse, cancelController);

        QCL_SaxXMLParser qclSaxXMLParser = new QCL_SaxXMLParser(retResponse.getContent(), new XMLResultParser());
        XMLResultParser result = (XMLResultParser) qclSaxXMLParser.getParseData();
        // The grant result, including its error code, comes from the XML reply parsed by
        // XMLResultParser.
        QAuthGrantResult qAuthGrantResult = result.getGrantResult();
        DebugLog.log("getWritePermission result:" + qAuthGrantResult.errorCode);
        return qAuthGrantResult;
    }

    @Override
    public int cancelLoginByApprove(String data, QtsHttpCancelController cancelController) throws Exception {
        // Cancels a pending approval login identified by the wizard session in data.
        return cancelLogin(data, "approve", cancelController);
    }

    @Override
    public int cancelLoginByVerificationCode(String data,
                                             QtsHttpCancelController cancelController) throws Exception {
        return cancelLogin(data, "verification_code", cancelController);
    }

    private int cancelLogin(String data, String cancelLoginFunc,
                            QtsHttpCancelController cancelController) throws Exception {
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String cancelLogin = String.format("func=%s&op=3&session=%s&sid=%s"
                , cancelLoginFunc, data, mSession.getSID());
        String authLoginUrl = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        String urlString = authLoginUrl + cancelLogin;
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        int errorCode;
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        errorCode = jParser.getTagIntegerValue("error_code");
        return errorCode;
    }

    @Override
    public int cancelBindingByApprove(String data, QtsHttpCancelController cancelController) throws
            Exception {
        // Cancels an in-progress approval binding identified by the wizard session in data.
        return cancelBinding(data, "approve", cancelController);
    }

    @Override
    public int cancelBindingByVerificationCode(String data,
                                               QtsHttpCancelController cancelController) throws Exception {
        return cancelBinding(data, "verification_code", cancelController);
    }

    private int cancelBinding(String data, String cancelBindingFunc,
                              QtsHttpCancelController cancelController) throws Exception {
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String cancelBinding = String.format("wiz_func=%s&op=3&session=%s"
                , cancelBindingFunc, data);
        String privWizard = String.format("%s/cgi-bin/priv/privWizard.cgi?", hostNamePortUrlPrefix);
        String urlString = privWizard + cancelBinding;
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);

        int errorCode;
        String content = retResponse.getContent();
        QCL_JsonParser jParser = new QCL_JsonParser(content);
        errorCode = jParser.getTagIntegerValue("error_code");
        return errorCode;
    }

    @Override
    public boolean removeAuthenticatorFromQTS(QtsHttpCancelController cancelController) throws Exception {
        // Asks authLogout.cgi to delete this client (del_client=1), sending the SID, the qtoken,
        // the URL-encoded user name and the client ID. The local session is not cleared here.
        Context context = mSession.getContext();
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();
        String clientId = QCL_LoginClientUtil.generateClientId(context, QCL_VlinkInfoHelper.loadDataFromAsset(context).mAppId, mSession.getUserName());

        String delete_client = String.format("sid=%s&qtoken=%s&user=%s&del_client=1&client_id=%s",
                mSession.getSID(), mSession.getQtoken(),
                URLEncoder.encode(mSession.getUserName(), "UTF-8").replace("+", "%20"), clientId);
        String authLogin = String.format("%s/cgi-bin/authLogout.cgi?", hostNamePortUrlPrefix);
        String urlString = authLogin + delete_client;

        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);
        // Success is judged by the response code 81 rather than by the body. Any other code that
        // gets past checkResponse yields false.
        if (retResponse.getResponseCode() == 81) {
            return true;
        }
        return false;
    }

    @Override
    public QCL_NASRelatedInfo getNasInfo(QtsHttpCancelController cancelController) throws Exception {
        // Without an SID an empty info object is returned and no request is made.
        if (TextUtils.isEmpty(mSession.getSID())) {
            return new QCL_NASRelatedInfo();
        }
        String hostNamePortUrlPrefix = getHostNamePortUrlPrefix();

        String parameters = String.format("sid=%s", mSession.getSID());
        String authLoginUrl = String.format("%s/cgi-bin/authLogin.cgi?", hostNamePortUrlPrefix);
        String urlString = authLoginUrl + parameters;
        // Sends the same request as verify, but on success it extracts model names and firmware
        // details instead of returning a boolean.
        QtsHttpResponse retResponse = QtsHttpConnection.setRequest(mSession, urlString, cancelController);
        checkResponse(retResponse, cancelController);
        QCL_NASRelatedInfo qclnasRelatedInfo = new QCL_NASRelatedInfo();

        String retXml = retResponse.getContent();
        if (!TextUtils.isEmpty(retXml)) {
            QCL_CommonFunctions qcl_commonFunction = new QCL_CommonFunctions(retXml);
            String authPassed = qcl_commonFunction.getTagValue("authPassed");
            if (!TextUtils.isEmpty(authPassed)) {
                // Unlike verify, this comparison is case-sensitive. Any other authPassed value
                // leaves the info object empty.
                if (authPassed.equals("1")) {
                    qclnasRelatedInfo.setModelname(qcl_commonFunction.getTagValue("modelName"));
                    qclnasRelatedInfo.setDisplayModelname(qcl_commonFunction.getTagValue("displayModelName"));
                    qclnasRelatedInfo.setFwVersion(QBW_LoginHelper.parseFirmwareVersion(qcl_commonFunction.getDoc()));
                    qclnasRelatedInfo.setFwName(QBW_LoginHelper.parseFirmwareName(qcl_commonFunction.getDoc()));

                    // The cuid tag is read only when the raw XML text contains "cuid" somewhere.
                    if (retXml.contains("cuid")) {
                        String cuid = qcl_commonFunction.getTagValue("cuid");
                        qclnasRelatedInfo.setCuid(cuid);
                    }
                }
            }
        } else {
            qclnasRelatedInfo = new QCL_NASRelatedInfo();
        }

        return qclnasRelatedInfo;
    }

    /**
     * Stores the SID that login() later promotes to the active SID; the active SID itself is not
     * changed here.
     */
    public void setSystemSid(String sid) {
        if (mSession != null) {
            mSession.setSystemSid(sid);
        }
    }

    /**
     * Stores the forwarded IP address on the shared session, where later requests built from it
     * can pick it up.
     */
    public void setXForwardIp(String ipAddress) {
        if (mSession != null) {
            mSession.setXForwardIp(ipAddress);
        }
    }

    private void checkResponse(QtsHttpResponse retResponse
            , QtsHttpCancelController cancelController) throws Exception {
        if (cancelController.isCancelled()) {
            throw new QtsHttpCancellationException();
        }

        int errorCode = retResponse.getResponseCode();
        if (errorCode == 84) {
            throw new QtsHttpNetworkTimeoutException();
        } else if (errorCode == 96) {
            throw new QtsHttpStationNotEnabledException();
        } else if (errorCode == 112) {
            // Content carries the redirect target as "address:port"
            QtsHttpForceSSLRedirectException ex = new QtsHttpForceSSLRedirectException();
            String retHttpContent = retResponse.getContent();

            // "H:8443" gives redirect host H and port "8443". Content with no colon or with more
            // than one, such as an IPv6 literal, leaves both fields unset, but the exception is
            // still thrown.
            String[] httpContent = retHttpContent.split(":");
            if (httpContent.length == 2) {
                ex.setRedirectIPAddress(httpContent[0]);
                ex.setRedirectPort(httpContent[1]);
            }

            throw ex;
        } else if (errorCode == 101) {
            throw new QtsHttpServerNotExistException();
        } else if (errorCode == 102) {
            throw new QtsHttpSSLCertificateException();
        }

        if (TextUtils.isEmpty(retResponse.getContent())) {
            throw new QtsHttpException();
        }
    }

    /**
     * Turns a setting flag into the query value "1" for true and "0" for false.
     */
    private String boolean2String(boolean value) {
        String ret = "0";
        if (value) {
            ret = "1";
        }
        return ret;
    }

}
