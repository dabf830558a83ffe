package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;
import com.lanmetro.debugtools.DebugLog;

/**
 * Authentication wrapper for Photo Station. It keeps the system handle in a static field, so the
 * most recent login replaces it for every instance, and it keeps the Photo Station handle, its
 * login info and the HTTP server on the instance.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI{
    private static QtsHttpSystem qtshHttpSystem = null;
    private PhotoStation qtsphotoStation = null;
    private PhotoLoginInfo photoLoginInfo = null;
    private QtsHttpServer httpServer = null;
    private Context mContext = null;

    /**
     * Completes a login that needs a second step. Type 0 sends the security answer and type 1
     * sends the verification code. Every failure, cancel or exception returns a session without a
     * sid, and the reason is left in r's error code. r's code is set to 0 only on full success.
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo , QBW_CommandResultController r ,int type) {
        QCL_Session session = new QCL_Session();
        QCL_Server s = authInfo.getServer();
        VlinkController1_1 vlinkController = authInfo.getVlinkController();

        String photoStationStatus = "0";
        String strPwd = "&pwd="
                + QCL_PasswordEncode.ezEncode(s.getPassword());
        String strIP = r.getLastConnectionIP();
        String strPort = r.getLastConnectionPort();

        long startTime = System.currentTimeMillis();
        boolean bCheckMAC0Success = false;
        QBW_LoginStatusListener loginStatusListener = authInfo.getLoginStatusListener();
        QtsHttpCancelController controller = new QtsHttpCancelController();

        try{
            if(strIP.equalsIgnoreCase("my_qnap_cloud_link")||
                    strIP.equalsIgnoreCase("my_qnap_cloud_link_retry"))
                strIP = "127.0.0.1";
            updateLoginStatusToUI(loginStatusListener,strIP, strPort,
                    r.getLastMyQNAPcloudLinkVersion(),
                    r.getLastMyQNAPcloudLinkConnectType());
            s.getFWversion().equals("");
            if (!strIP.equals("")) {
                int iType = r.getLastConnectIPType();
                int iVersionType = r.getLastMyQNAPcloudLinkConnectType();
                // The cloud-link version and type are set before login, so even failed sessions
                // carry them.
                session.setMyQNAPcloudLinkVersion(r
                        .getLastMyQNAPcloudLinkVersion());
                session
                        .setMyQNAPcloudLinkConnectType(r
                                .getLastMyQNAPcloudLinkConnectType());
                QtsHttpServerInfo info = CommonResource.generateQtsHttpServerInfo(strIP, s);
                QtsHttpServer httpServer = CommonResource.generateQtsHttpServer(mContext, info, s, strIP, strPort, vlinkController);
                // type 0: answer to the security question, type 1: verification code
                if (type == 0) {
                    httpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, r.getSecurityAnswer());
                } else if (type == 1) {
                    httpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, r.getSecurityCode());
                }
                try {
                    // This login uses its own cancel controller, separate from the one used for
                    // the later queries.
                    httpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
                    qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();
                    this.httpServer = httpServer;

                    // Cancellation returns the empty session without setting an error code.
                    if (r != null && r.isCancelled()) {
                        return session;
                    }

                    String strCuid = s.getCuid();
                    bCheckMAC0Success = false;
                    String strNasCuid = "";
                    String strModelName = "";
                    String strDisplayModelName = "";
                    String strFWversion = "";
                    QCL_NASRelatedInfo nasInfo = updateRelatedNasInfo(controller);
                    if (nasInfo != null) {
                        strNasCuid = (!TextUtils.isEmpty(nasInfo.getCuid())) ? nasInfo.getCuid() : "";
                        strFWversion = (!TextUtils.isEmpty(nasInfo.getFwVersion())) ? nasInfo.getFwVersion() : "";
                        strModelName = (!TextUtils.isEmpty(nasInfo.getModelname())) ? nasInfo.getModelname() : "";
                        strDisplayModelName = (!TextUtils.isEmpty(nasInfo.getDisplayModelname())) ? nasInfo.getDisplayModelname() : "";
                    }
                    DebugLog.log("login strNasCuid:" + strNasCuid);
                    DebugLog.log("login firmwareVersion:" + strFWversion);
                    DebugLog.log("login modelName:" + strModelName);
                    DebugLog.log("login displayModelName:" + strDisplayModelName);
                    boolean checkCUID = false;

                    // A mismatch fails only when both CUIDs are non-empty. If either is empty the
                    // check passes but same-NAS is not confirmed. Matching CUIDs confirm it.
                    if (!TextUtils.isEmpty(strCuid) && !TextUtils.isEmpty(strNasCuid)) {
                        if (strCuid.equalsIgnoreCase(strNasCuid)) {
                            s.setSameNasConfirmSuccess(true);
                            bCheckMAC0Success = true;
                            checkCUID = true;
                        }
                    } else {
                        bCheckMAC0Success = true;
                    }

                    // On a CUID mismatch, log out of the system that was just opened and clear
                    // both sids before returning error 12.
                    if (bCheckMAC0Success == false) {
                        if (qtshHttpSystem != null) {
                            qtshHttpSystem.logout();
                        }
                        session.setSystemSid("");
                        session.setSid("");
                        r.setErrorCode(12);
                        DebugLog.log("====Login fail:MAC0 error===");
                        return session;
                    }
                    // A loopback address counts as a confirmed same-NAS connection even without a
                    // CUID match.
                    if (strIP.equals("127.0.0.1")) {
                        checkCUID = true;
                    }
                    // Firmware older than 4.0.0 is rejected with 11 after logging out.
                    boolean isValidFW = QCL_FirmwareParserUtil.validNASFWversion("4.0.0", strFWversion);
                    if (!isValidFW) {
                        logout(session, r);
                        if (r != null) {
                            r.setErrorCode(11);
                        }
                        DebugLog.log("====Login fail LOGIN_Qphoto FW_LIMIT===");
                        return session;
                    }
                    if (r != null && r.isCancelled()) {
                        return session;
                    }
                    String sessionID = qtshHttpSystem.getQtoken();
                    r.setQdkSystem(qtshHttpSystem);
                    String strRemember = s.getDoRememberPassword();

                    // The qtoken is kept only when the password is remembered, and otherwise it is
                    // cleared. An empty token never overwrites a stored one.
                    if (strRemember.equals("1")) {
                        if (!TextUtils.isEmpty(sessionID)) {
                            s.setQtoken(sessionID);
                        }
                    }else{
                        s.setQtoken("");
                    }

                    photoStationStatus = loginWithPS(s, strPort,
                            strIP, iType, iVersionType,
                            new QCL_QTSHttpAPIResult(), controller, r);
                    DebugLog.log("==== setRequest get Result ==");

                    // On 116, an admin gets a status from the Photo Station QPKG entry. Station
                    // status 2 means neither enabled nor installed, and 1 means installed but
                    // disabled. QPKG status 1, 2 or 3 gives 97. Any status other than 1 or 3 is
                    // then overwritten by station status: 17 for 1, 36 for 2. For example, QPKG
                    // status 2 with station status 1 ends as 17, not 97. A non-admin gets 18.
                    if (r.getErrorCode() == 116) {
                        if (qtshHttpSystem != null) {
                            String strIsAdmin = qtshHttpSystem.getIsAdmin();
                            DebugLog.log("[Qphoto]---====Login Failed isAdmin:"+ strIsAdmin);

                            if (strIsAdmin.equals("1")) {
                                SYSAppCenterQPKGEntry qpkgEntry = getQpkgStatus(controller, 1);
                                if (qpkgEntry != null) {
                                    if (!qpkgEntry.isEnabled() && !qpkgEntry.isInstalled()
                                            ) {
                                        r.setStationStatus(2);

                                    } else if (!qpkgEntry.isEnabled()) {
                                        r.setStationStatus(1);
                                    }
                                    int qpkgStatus = qpkgEntry.getQpkgStatus();
                                    if(qpkgStatus == 1 || qpkgStatus == 3 || qpkgStatus == 2){
                                        r.setErrorCode(97);
                                    }
                                    if(qpkgStatus != 1 && qpkgStatus != 3){
                                        if(r.getStationStatus()==1)
                                            r.setErrorCode(17);
                                        else if(r.getStationStatus()==2)
                                            r.setErrorCode(36);
                                    }
                                }
                            } else {
                                r
                                    .setErrorCode(18);
                            }
                            // Keep the address and port that reached the NAS so a retry after
                            // enabling or installing the package goes to the same place.
                            r.setLastConnectionIP(strIP);
                            r.setLastConnectionPort(strPort);
                            return session;
                        }
                    } else if (r.getErrorCode() == 72||r.getErrorCode() == 19) {
                        return session;
                    }
                    DebugLog.log("==== setRequest end ==");
                    DebugLog.log("==== Current PhotoStationLoginStatus is "
                            + photoStationStatus);
                    // photoStationStatus must be numeric. A NumberFormatException lands in the
                    // outer catch and returns the empty session.
                    if (Integer.parseInt(photoStationStatus) == 1) {
                        boolean isAdmin = photoLoginInfo.getIsAdmin();
                        String strSID = photoLoginInfo.getSid();
                        // Values the system query left empty are filled from the Photo Station
                        // login reply.
                        if (TextUtils.isEmpty(strFWversion)&&!TextUtils.isEmpty(photoLoginInfo.getBuiltinFirmwareVersion()))
                            strFWversion = photoLoginInfo.getBuiltinFirmwareVersion();
                        if (TextUtils.isEmpty(strModelName)&&!TextUtils.isEmpty(photoLoginInfo.getSystemModelName()))
                            strModelName = photoLoginInfo.getSystemModelName();
                        if (TextUtils.isEmpty(strDisplayModelName)&&!TextUtils.isEmpty(photoLoginInfo.getDisplayModelName()))
                            strDisplayModelName = photoLoginInfo.getDisplayModelName();
                        if (TextUtils.isEmpty(strNasCuid)&&!TextUtils.isEmpty(photoLoginInfo.getCuid()))
                            strNasCuid = photoLoginInfo.getCuid();
                        DebugLog.log("0421 strNasCuid : " + photoStationStatus);
                        DebugLog.log("0421 firmwareVersion : " + strFWversion);
                        DebugLog.log("0421 modelName : " + strModelName);
                        DebugLog.log("0421 displayModelName : " + strDisplayModelName);

                        s.setFunctionBit(photoLoginInfo.getFuncBits());
                        s.setUsername(photoLoginInfo.getUserName());
                        s.setPhotoStationAppVersion(photoLoginInfo.getAppVersion());
                        // With no photo shares, login may go on only if firmware is at least
                        // 4.4.1, the Photo Station version is at least 6.0.19 and the user is
                        // admin. Otherwise it fails with 120 and reports the admin flag so the
                        // caller can act on it.
                        if(photoLoginInfo!=null&&photoLoginInfo.getPhotoShares().isEmpty()==true){
                            boolean bSupportSetMMCSource = false;
                            Boolean isAdminUser = isAdmin;
                            DebugLog.log("[Qphoto]---mPhotoLoginInfo 1 firmwareVersion:" + strFWversion);
                            // Fall back to the firmware version already stored on the server when
                            // neither the system nor Photo Station reported one.
                            if(TextUtils.isEmpty(strFWversion)&&s!=null) {
                                if (!TextUtils.isEmpty(s.getFWversion()))
                                    strFWversion = s.getFWversion();
                            }
                            DebugLog.log("[Qphoto]---mPhotoLoginInfo 3 getAppVersion:" + photoLoginInfo.getAppVersion());
                            if(!TextUtils.isEmpty(strFWversion) && QCL_FirmwareParserUtil.validNASFWversion("4.4.1",strFWversion)
                                    && QCL_FirmwareParserUtil.validNASFWversion("6.0.19",photoLoginInfo.getAppVersion())
                                    && isAdminUser == true) {
                                bSupportSetMMCSource = true;
                            }else {
                                bSupportSetMMCSource = false;
                            }
                            DebugLog.log("[Qphoto]---mVideoLoginInfo supportSetMMCSource:" + bSupportSetMMCSource);
                            if (bSupportSetMMCSource == false) {
                                r.setErrorCode(120);
                                r.setAdminUser(isAdmin);
                                r.setLastConnectionIP(strIP);
                                r.setLastConnectionPort(strPort);
                                DebugLog.log("Not set source for PhotoStation, PhotoShares:"+ photoLoginInfo.getPhotoShares());
                                return session;
                            }
                        }
                        // Login info is cached per server unique ID for later lookups.
                        QPhotoManager.getInstance().getNasInfoHelper().cacheLoginInfo(s.getUniqueID(), photoLoginInfo);
                        String strOutPutDefaultUpload = photoLoginInfo.getDefaultUpload();
                        String sPhotoShare = photoLoginInfo.getPhotoShares();

                        // If the first lookup yields an empty address, try the other address form.
                        String strIPAddress = QCL_NetworkCheck.getIPAddress(true);
                        if (strIPAddress.equals(""))
                            strIPAddress = QCL_NetworkCheck.getIPAddress(false);
                        photoLoginInfo.getReadonly().contains("Multimedia");
                        String strWritable = photoLoginInfo.getWritable();
                        String strDSID = photoLoginInfo.getUserId();
                        session = new QCL_Session(s.getName(), strIP, s
                                        .getUsername(), s.getPassword(),
                                        isAdmin, strSID, strPort, s.getSSL(),
                                        strFWversion, strIPAddress,
                                        strWritable
                                );
                        session.setSystemSid(qtshHttpSystem.getSid());
                        session.setConnectiveType(QCL_NetworkCheck
                                .getConnectiveType());
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(0);
                        session.setDefaultUploadPath(strOutPutDefaultUpload);
                        session.setPhotoShares(sPhotoShare);
                        // The Vlink id comes from the live cloud connection when there is one, and
                        // otherwise from the stored server.
                        if(vlinkController != null){
                            session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                        }else{
                            session.setVlinkId(s.getVlinkId());
                        }
                        session.setMyQNAPcloudLinkVersion(r
                                .getLastMyQNAPcloudLinkVersion());
                        session
                                .setMyQNAPcloudLinkConnectType(r
                                        .getLastMyQNAPcloudLinkConnectType());
                        session.setServerUserID(strDSID);
                        session.setNASAppVersion(photoLoginInfo.getAppVersion());
                        session.setExtraInfo("APP_BUILD_NUM", photoLoginInfo.getAppBuildNum());
                        session.setExtraInfo("PhotoStation", qtsphotoStation);

                        if (TextUtils.isEmpty(s.getCuid()) && !TextUtils.isEmpty(strNasCuid)){
                            s.setCuid(strNasCuid);
                        }
                        DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                        s.setLastConnectAddr(strIP);
                        s.setLastConnectType(r.getLastConnectIPType());
                        s.setLastConnectPort(strPort);
                        s.setFWversoin(strFWversion);
                        session.setFirmwareVersion(strFWversion);
                        s.setSameNasConfirmSuccess(checkCUID);
                        s.setModelName(strModelName);
                        s.setDisplayModelName(strDisplayModelName);

                        // A TAS device is marked as a TV remote server, and the Photo Station
                        // server info is rebuilt so it carries that flag.
                        if (s.getDisplayModelName().startsWith(QCL_BoxServerUtil.TAS_DEVICE)) {
                            s.setTVRemoteServer(true);
                            if (qtsphotoStation!=null) {
                                qtsphotoStation.upadteServerInfo(CommonResource.generateQtsHttpServerInfo(strIP,
                                        s.getName(), s.isTVRemoteServer(), s));
                            }
                        }
                        // Replace the name with the display model name only when it is empty or
                        // still the TAS default.
                        if (s.isTVRemoteServer()&&QCL_BoxServerUtil.isTASDevice()) {
                            if(s.getName().isEmpty()||(s.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME)))
                                s.setName(s.getDisplayModelName());
                        }

                        if (vlinkController != null) {
                            s.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                            s.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                            s.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                            s.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                        }

                        // Port precedence: the cloud-link internal port comes first. Otherwise the
                        // port is taken from the SSL setting, using the fixed constant for
                        // loopback and the connection port for any other address.
                        if(s.getInternalHttpPort()>0){
                            s.setSystemPort(Integer.toString(s.getInternalHttpPort()));
                        }else if(s.getSSL().equals("0")){
                            if(strIP.equals("127.0.0.1"))
                                s.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            else
                                s.setSystemPort(strPort);
                        }
                        if(s.getInternalHttpsPort() > 0) {
                            s.setSystemSSLPort(Integer.toString(s.getInternalHttpsPort()));
                        }else if(s.getSSL().equals("1")){
                            if(strIP.equals("127.0.0.1"))
                                s.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            else
                                s.setSystemSSLPort(strPort);
                        }

                        s.setQsyncFolderEnable(photoLoginInfo.getQsync());
                        s.setUserHome(photoLoginInfo.getUserHome());

                        // Reaching here over https marks both the SSL login and the certificate as
                        // passed.
                        if (session.getSSL().equals("https://")){
                            s.setHasSSLLoginPass(true);
                            s.setSslCertificatePass(true);
                        }
                        // The certificate white list gets this server only when SSL is "1".
                        s.cleanLoginRelatedList();
                        if (s.getSSL().equals("1") )
                            CertificateHelper.addWhiteList(s.getUniqueID());

                        session.setServer(s);
                        r.setErrorCode(0);
                        DebugLog.log("====Login SUCCESS===");
                        return session;
                    }
                    // A Photo Station status other than 1 returns the empty session with whatever
                    // code loginWithPS set.
                    return session;
                }catch (QtsHttpNeedTwoStepException qe) {
                    r.setErrorCode(49);
                    r.setLostPhone(qe.getLostPhone());
                    r.setEmergencyTryCount(Integer.toString(qe.getEmergencyTryCount()));
                    r.setEmergencyTryLimit(Integer.toString(qe.getEmergencyTryLimit()));
                    return session;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return session;
    }
}
