/*
 * Talks to the NAS system CGI over one QtsHttpSession set up in the constructor: every call builds
 * a URL through format, sends it through request and reads tags from the XML answer. A successful
 * login, through login or loginBy2Step and both ending in readLogin, stores the session id and
 * identity fields. The app-package, volume and pool calls send that stored id, which is empty
 * until a login passes. Refusals turn into specific exceptions, with the emergency-code try counts
 * refreshed before any is thrown, and logout empties the stored id.
 */
package com.zendavel.qdk.qtshttp.system;

import android.content.Context;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the NAS system CGI (/cgi-bin/): the account login through authLogin.cgi, its second
 * step, the NAS's identity and the app packages. Answers are XML (QDocRoot, flat tags); a login
 * is accepted when authPassed is 1.
 */
public class QtsHttpSystem implements IQtsHttpSystem {
    /**
     * Holds host, ports, scheme, agent, timeout and certificate choice; format reads the host,
     * scheme and port back from it for every URL.
     */
    private final QtsHttpSession mSession = new QtsHttpSession();
    /**
     * Source of user name, password, remember flag and stored token; login clears its token when
     * the NAS refuses it.
     */
    private final QtsHttpServerInfo mServer;
    /**
     * Empty until a login passes; every sid-based request sends it as is, and logout empties it
     * again.
     */
    private String mSid = "";
    private String mQtoken = "";
    private String mIsAdmin = "0";
    private String mCuid = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisplayModelName = "";
    private String mSecurityQuestion = "";
    /**
     * Both try values are strings as the NAS sends them; readLogin parses them with toInt, falling
     * back to 0.
     */
    private String mEmergencyTryCount = "0";
    private String mEmergencyTryLimit = "0";
    /**
     * Replaced whole by readSystemInfo; starts with both flags off, so isZfsSupport is false
     * before any login.
     */
    private SystemInfo mSystemInfo = new SystemInfo(false, false);

    /**
     * Only copies settings into the session; no request is made until a login or another call.
     */
    public QtsHttpSystem(QtsHttpServerInfo server, int portNum, int sslPortNum, String agentName, int timeOut, Context context) {
        mServer = server;
        mSession.setHostName(server.getHostName());
        mSession.setSecureConnection(server.isSecureMode());
        mSession.setPortNum(portNum);
        mSession.setSSLPortNum(sslPortNum);
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(timeOut);
        mSession.setContext(context);
        mSession.setServerID(server.getServerID());
        mSession.setIsKeepCertificate(server.shouldKeepCertificate());
    }

    public void setXForwardIp(String ip) {
        mSession.setXForwardIp(ip);
    }

    /**
     * Logs in with the remembered token when there is one (a refused token is dropped and the
     * password is tried), else with user name and password.
     */
    public void login(QtsHttpCancelController cancelController) throws Exception {
        // With a token, a refused login clears it and calls login again; the retry reads the token
        // afresh after it was set empty, so it takes the password path and its refusal is thrown.
        // Other exceptions, such as a need for 2-step verification, are not caught here.
        String qtoken = mServer.getQtoken();
        String url = TextUtils.isEmpty(qtoken)
                ? format(HTTPRequestConfig.COMMAND_2_STEP_VERIFICATION_AUTHENTICATION, encode(mServer.getUserName()), password())
                : format(HTTPRequestConfig.COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_USE_QTOKEN, encode(mServer.getUserName()), encode(qtoken));
        // The remember parameter is appended after format, so it joins the end of the formatted
        // URL.
        if (mServer.isRemember()) {
            url += String.format(HTTPRequestConfig.COMMAND_PARAM_REMME, 1);
        }
        try {
            readLogin(request(url, cancelController));
        } catch (QtsHttpAuthorizationFailedException e) {
            if (TextUtils.isEmpty(qtoken)) {
                throw e;
            }
            mServer.setQtoken("");
            login(cancelController);
        }
    }

    /**
     * The second login step: the answer to the security question or the one-time code.
     */
    public void loginBy2Step(QtsHttpVerifyType type, String value, QtsHttpCancelController cancelController) throws Exception {
        // Any type other than the answer type sends the value as a one-time code.
        String template = type == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER
                ? HTTPRequestConfig.COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_ANSWER
                : HTTPRequestConfig.COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_CODE;
        // Sends user name and password again with the value, and the remember flag as 1 or 0; a
        // pass stores the session exactly as login does.
        readLogin(request(format(template, encode(value), encode(mServer.getUserName()), password(), mServer.isRemember() ? 1 : 0), cancelController));
    }

    public void get2StepSecurityQuestion(QtsHttpCancelController cancelController, String language) throws Exception {
        QCL_CommonFunctions xml = request(format(HTTPRequestConfig.COMMAND_GET_SECURITY_QUESTION, encode(mServer.getUserName()), password(), language), cancelController);
        mSecurityQuestion = xml.getTagValue("security_question");
    }

    public String getSecurityQuestion() {
        return mSecurityQuestion;
    }

    /**
     * Has the NAS mail the emergency code; mail_status 1 is sent, -1 the mail service is off.
     */
    public void send2StepEmergencyMail(QtsHttpCancelController cancelController) throws Exception {
        QCL_CommonFunctions xml = request(format(HTTPRequestConfig.COMMAND_SEND_EMERGENCY_CODE_BY_MAIL, encode(mServer.getUserName()), password()), cancelController);
        // Try counts are read before the status check, so they are current even when this throws.
        readEmergencyTries(xml);
        String status = xml.getTagValue("mail_status");
        // Any status other than 1 or -1, an empty one included, is reported as a failed send.
        if (status.equals("-1")) {
            throw new QtsHttp2StepMailFailedServiceDisabledException();
        } else if (!status.equals("1")) {
            throw new QtsHttp2StepMailFailedToSendException();
        }
    }

    /**
     * Reads the NAS's identity again with the current session.
     */
    public void updateSystemInfo(String cuid, QtsHttpCancelController cancelController) throws Exception {
        // Needs the sid of an earlier login; identity values missing from this answer keep their
        // old value.
        readSystemInfo(request(format(HTTPRequestConfig.COMMAND_SYSTEM_GET_SYSTEM_INFO_SID, encode(mSid)), cancelController));
    }

    /**
     * Ends the system session on the NAS; a failure is only logged.
     */
    public void logout() {
        try {
            // A fresh controller is used, so a caller's cancel cannot stop the logout request.
            request(format(HTTPRequestConfig.COMMAND_SYSTEM_VERIFY_SID, encode(mSid)) + "&logout=1", new QtsHttpCancelController());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Cleared even when the request failed, so later sid-based calls send an empty sid.
        mSid = "";
    }

    @Override
    public String getSid() {
        return mSid;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public String getIsAdmin() {
        return mIsAdmin;
    }

    public String getCuid() {
        return mCuid;
    }

    public String getFWversion() {
        return mFWversion;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDisPlayModelName() {
        return mDisplayModelName;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public SystemInfo getSystemInfo() {
        return mSystemInfo;
    }

    public boolean isZfsSupport() {
        return mSystemInfo.mZfs;
    }

    // ---- app packages ----

    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        // Fills and returns the same entry that was passed in; the package name comes from its
        // type.
        QCL_CommonFunctions xml = request(format(HTTPRequestConfig.COMMAND_SYSTEM_GET_QPKG_STATUS_BY_NAME, encode(entry.getQpkgName()), encode(mSid)), cancelController);
        String enable = xml.getTagValue(HTTPRequestConfig.SYSTEM_GET_QPKG_STATUS_RETURNKEY_ENABLE);
        String installed = xml.getTagValue(HTTPRequestConfig.SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED);
        // Enabled and installed each accept TRUE in any case or 1; installed is also true when an
        // install path is given. Example: installed "0" with a non-empty path gives installed
        // true. Missing or non-numeric status and percents become -1.
        entry.setState(enable.equalsIgnoreCase("TRUE") || enable.equals("1"),
                installed.equalsIgnoreCase("TRUE") || installed.equals("1")
                        || !xml.getTagValue(HTTPRequestConfig.SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALL_PATH).isEmpty(),
                toInt(xml.getTagValue(HTTPRequestConfig.SYSTEM_GET_QPKG_STATUS_RETURNKEY_STATUS), -1),
                toInt(xml.getTagValue(HTTPRequestConfig.SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_PERCENT), -1),
                toInt(xml.getTagValue("installPercent"), -1));
        return entry;
    }

    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        // True only when authPassed in the answer is 1.
        return isPassed(request(format(HTTPRequestConfig.COMMAND_SYSTEM_ENABLE_QPKG, encode(entry.getQpkgName()), encode(mSid)), cancelController));
    }

    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String location, QtsHttpCancelController cancelController) throws Exception {
        return isPassed(request(format(HTTPRequestConfig.COMMAND_SYSTEM_INSTALL_QPKG, encode(location), encode(entry.getQpkgName()), encode(mSid)), cancelController));
    }

    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<SYSAvailableAppEntry> apps = new ArrayList<>();
        // One entry per item element anywhere in the answer; a missing or unreadable volume-select
        // value becomes 0.
        for (Element item : elements(request(format(HTTPRequestConfig.COMMAND_SYSTEM_GET_QPKG_INSTALL_INFO, encode(mSid)), cancelController), "item")) {
            apps.add(new SYSAvailableAppEntry(value(item, HTTPRequestConfig.SYSTEM_INSTALL_QPKG_RETURNKEY_INTERNAL_NAME),
                    toInt(value(item, HTTPRequestConfig.SYSTEM_INSTALL_QPKG_RETURNKEY_VOLUME_SELECT), 0)));
        }
        return apps;
    }

    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<SYSVolumeInfo> volumes = new ArrayList<>();
        // A missing or unreadable status becomes -1, which SYSVolumeInfo treats as not usable.
        for (Element row : volumeRows(cancelController)) {
            volumes.add(new SYSVolumeInfo(value(row, HTTPRequestConfig.SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_NO),
                    value(row, HTTPRequestConfig.SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_LABEL),
                    toInt(value(row, HTTPRequestConfig.SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_STATUS), -1)));
        }
        return volumes;
    }

    /**
     * The storage pools the volumes lie on, each once.
     */
    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<StorageSnapshotsPoolInfo> pools = new ArrayList<>();
        ArrayList<String> poolIds = new ArrayList<>();
        // Keeps first-seen order and skips rows with no pool id. Example: rows with pool ids 1,
        // empty, 1, 2 give pools 1 and 2.
        for (Element row : volumeRows(cancelController)) {
            String poolId = value(row, HTTPRequestConfig.SYSTEM_VOLUME_INFO_RETURNKEY_POOL_ID);
            if (!poolId.isEmpty() && !poolIds.contains(poolId)) {
                poolIds.add(poolId);
                pools.add(new StorageSnapshotsPoolInfo(poolId));
            }
        }
        return pools;
    }

    /**
     * The multimedia console is an app package; it is on when that package is enabled.
     */
    public MCStatusResult getMultimediaConsoleStatus(QtsHttpCancelController cancelController) throws Exception {
        // The enabled state of the multimedia-console package becomes hf_enable 1 or 0.
        return new MCStatusResult(getQPKGStatus(multimediaConsole(), cancelController).isEnabled());
    }

    public MCStatusResult enableOrDisableMultimediaConsole(boolean enable, QtsHttpCancelController cancelController) throws Exception {
        if (enable) {
            // The result of the enable request is not used; the returned state comes from a fresh
            // status query.
            enableQPKG(multimediaConsole(), cancelController);
        }
        return getMultimediaConsoleStatus(cancelController);
    }

    /**
     * Flags of the NAS's storage system, from its login answer.
     */
    public static class SystemInfo {
        private final boolean mHAL;
        /**
         * Read directly by isZfsSupport in the outer class, as it has no getter here.
         */
        private final boolean mZfs;

        SystemInfo(boolean hal, boolean zfs) {
            mHAL = hal;
            mZfs = zfs;
        }

        public boolean isHAL() {
            return mHAL;
        }
    }

    // ---- requests and answers ----

    /**
     * Accepts a login answer, or throws what the NAS refused: need 2-step verification, need
     * 2-step setup, password expired, or the account itself.
     */
    private void readLogin(QCL_CommonFunctions xml) throws Exception {
        // Only on a pass are sid, token, admin flag and identity stored; a refusal leaves the
        // earlier sid in place.
        if (xml.getTagValue("authPassed").equals("1")) {
            mSid = xml.getTagValue("authSid");
            // Falls back to the sid tag when authSid is empty.
            if (mSid.isEmpty()) {
                mSid = xml.getTagValue("sid");
            }
            mQtoken = xml.getTagValue("qtoken");
            mIsAdmin = xml.getTagValue("isAdmin");
            readSystemInfo(xml);
            return;
        }
        String msg = xml.getTagValue("msg");
        DebugLog.log("[QtsHttpSystem] login refused: " + msg);
        // Try counts are refreshed from every refused answer before any exception is thrown.
        readEmergencyTries(xml);
        if (msg.equals("need 2-step verification")) {
            QtsHttpNeedTwoStepException needTwoStep = new QtsHttpNeedTwoStepException();
            needTwoStep.setEmergencyTryCount(toInt(mEmergencyTryCount, 0));
            needTwoStep.setEmergencyTryLimit(toInt(mEmergencyTryLimit, 0));
            String secondaryMethod = xml.getTagValue("secondary_method");
            // email maps to 1, question to 2, any other value to 0.
            needTwoStep.setLostPhone(secondaryMethod.equals("email") ? 1 : secondaryMethod.equals("question") ? 2 : 0);
            throw needTwoStep;
        } else if (msg.equals("need 2-step setup")) {
            throw new QtsHttpForceTwoStepException();
        } else if (msg.equals("password expired")) {
            throw new QtsHttpPasswordExpiryException();
        }
        // Any other message, an empty one included, lands here; login reacts to this exception
        // alone by dropping a stored token.
        throw new QtsHttpAuthorizationFailedException();
    }

    /**
     * Identity values an authLogin.cgi answer may carry; a value it lacks keeps the one known.
     */
    private void readSystemInfo(QCL_CommonFunctions xml) {
        mCuid = keep(mCuid, xml.getTagValue("cuid"));
        mFWversion = keep(mFWversion, xml.getTagValue(HTTPRequestConfig.SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_VERSION));
        mModelName = keep(mModelName, xml.getTagValue(HTTPRequestConfig.SYSTEM_SYSTEMINFO_RETURNKEY_MODEL_NAME));
        mDisplayModelName = keep(mDisplayModelName, xml.getTagValue(HTTPRequestConfig.SYSTEM_SYSTEMINFO_RETURNKEY_DISPLAY_MODEL_NAME));
        // Only the text 1 turns a flag on. Example: HAL is known to be on and the answer lacks
        // HAL, so keep returns "1" and it stays on; an answer of 0 turns it off.
        mSystemInfo = new SystemInfo(keep(mSystemInfo.mHAL ? "1" : "0", xml.getTagValue("HAL")).equals("1"),
                keep(mSystemInfo.mZfs ? "1" : "0", xml.getTagValue("zfs")).equals("1"));
    }

    private void readEmergencyTries(QCL_CommonFunctions xml) {
        mEmergencyTryCount = keep(mEmergencyTryCount, xml.getTagValue("emergency_try_count"));
        mEmergencyTryLimit = keep(mEmergencyTryLimit, xml.getTagValue("emergency_try_limit"));
    }

    private ArrayList<Element> volumeRows(QtsHttpCancelController cancelController) throws Exception {
        return elements(request(format(HTTPRequestConfig.COMMAND_SYSTEM_GET_VOLUME_INFO, encode(mSid)), cancelController),
                HTTPRequestConfig.SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_ROW);
    }

    private QCL_CommonFunctions request(String url, QtsHttpCancelController cancelController) throws Exception {
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, url, cancelController);
        // The body is parsed as XML only after checkTransport returns.
        response.checkTransport();
        return new QCL_CommonFunctions(response.getContent());
    }

    /**
     * url of template (which starts at "://") on this NAS; args follow host and port.
     */
    private String format(String template, Object... args) {
        // Host and port take the first two slots, so the template's own placeholders start at the
        // third. Example: secure, SSL port 443 and args ("abc") give all = [host, 443, "abc"] and
        // a URL starting with https.
        Object[] all = new Object[args.length + 2];
        all[0] = mSession.getHostName();
        all[1] = mSession.isSecureConnection() ? mSession.getSSLPortNum() : mSession.getPortNum();
        System.arraycopy(args, 0, all, 2, args.length);
        return (mSession.isSecureConnection() ? "https" : "http") + String.format(template, all);
    }

    private String password() throws Exception {
        // The password is encoded with ezEncode and then URL-encoded for the query.
        return encode(QCL_PasswordEncode.ezEncode(mServer.getPassword()));
    }

    private static boolean isPassed(QCL_CommonFunctions xml) {
        return xml.getTagValue(HTTPRequestConfig.APP_REQUEST_RETURNKEY_AUTH_PASSED).equals("1");
    }

    private static SYSAppCenterQPKGEntry multimediaConsole() {
        SYSAppCenterQPKGEntry entry = new SYSAppCenterQPKGEntry();
        entry.setQpkgType(10);
        return entry;
    }

    private static ArrayList<Element> elements(QCL_CommonFunctions xml, String tag) {
        ArrayList<Element> elements = new ArrayList<>();
        // A null document gives an empty list; otherwise matches come from the whole document in
        // document order.
        if (xml.getDoc() != null) {
            NodeList nodes = xml.getDoc().getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static String value(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // First matching descendant, trimmed; "" when the tag is absent.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String keep(String known, String value) {
        // A null or empty new value keeps the known one.
        return TextUtils.isEmpty(value) ? known : value;
    }

    private static int toInt(String text, int defaultValue) {
        try {
            // Trims first; null or non-numeric text gives the default. Example: " 42 " gives 42,
            // and "abc" gives the default.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String encode(String value) throws Exception {
        // Null becomes empty; the plus URLEncoder writes for a space becomes %20, while a literal
        // plus was already %2B. Example: "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(value != null ? value : "", "UTF-8").replace("+", "%20");
    }
}
