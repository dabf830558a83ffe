package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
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
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;
import com.lanmetro.debugtools.DebugLog;

/*
 * Login flow for Photo Station: tries each address of the NAS, logs in through the
 * system and the Photo Station services, and fills the session and server data on success.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI {
    private Context mContext;
    /**
     * Static, so every instance shares this one object.
     */
    private static QtsHttpSystem qtshHttpSystem = null;
    private PhotoStation qtsphotoStation= null;
    private PhotoLoginInfo photoLoginInfo;
    private QtsHttpServer httpServer;
    private int commandTimeout;

    /**
     * Tries each address in list order and stops at the first success or at a decisive error. The
     * outcome is in the controller's error code; on failure the returned session holds only the
     * cloud link values set before an attempt.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo inSession, QBW_CommandResultController controller)
    {
        QCL_Session loginSession = new QCL_Session();
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        cancelController.setObject(controller);
        boolean bCheckMAC0Success = false;

        VlinkController1_1 vLinkController = inSession.getVlinkController();
        QCL_Server server = inSession.getServer();

        String modelName = "";
        String displayModelName = "";
        String firmwareVersion = "";
        String strNasCuid = "";
        String strServerCuid = "";
        int loginMethod = 0;
        QBW_LoginStatusListener listener = inSession.getLoginStatusListener();

        QCL_NASRelatedInfo additionalNASInfo;
        try {
            for (QCL_IPInfoItem ipItem : inSession.getIPInfoList()){

                // On cancel, the session is returned as it is and the error code is left
                // untouched.
                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }

                // The item maybe is empty.
                String addr = ipItem.getAddress().toLowerCase();

                if( TextUtils.isEmpty(addr) ) {
                    continue;
                }

                int connectIPType = ipItem.getConnectIPType();
                int myQNAPcloudLinkConnectType = ipItem.getMyQNAPcloudLinkConnectType();
                String addrPort = ipItem.getPort();

                // A port that is not a number throws here and aborts the whole login with error 2.
                // A port below 1 falls back to the server's own port.
                int tmpPort = Integer.valueOf(addrPort).intValue();
                if( tmpPort < 1 ) {
                    addrPort = server.getPort();
                }

                // local login
                loginMethod = 0;

                // connect IP type 5: cloud link client
                if(!ipItem.getOneTry() && server.isAlreadyTry(addr) && connectIPType != 5)
                {
                    // Addresses already tried in an earlier pass are skipped unless the item is
                    // marked one-try or is a cloud link client entry (type 5).
                    controller.setContinueLogin(true);
                    continue;
                }

                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }

                // Cloud link entries carry a placeholder address. They are reached through
                // localhost, with method 5, or 6 when the cloud link client is used.
                if( addr.equals("my_qnap_cloud_link") || addr.equals("my_qnap_cloud_link_retry") ) {
                    addr = "127.0.0.1";
                    // myQNAPcloud link through localhost
                    loginMethod = 5;

                    if( connectIPType == 5 ){
                        // myQNAPcloud link through localhost by the cloud link client
                        loginMethod = 6;
                    }
                }

                updateLoginStatusToUI(listener, addr, addrPort, ipItem.getMyQNAPcloudLinkVersion(), myQNAPcloudLinkConnectType);

                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }

                strServerCuid = server.getCuid();

                // Check every time login
                qtshHttpSystem = null;
                qtsphotoStation = null;
                photoLoginInfo = null;
                httpServer= null;
                commandTimeout = 30000;
                bCheckMAC0Success = false;

                // The localhost address used by cloud link gets 2 minutes instead of 30 seconds.
                if (addr.equals("127.0.0.1")) {
                    commandTimeout = 120*1000; // set timeout 2 min
                }

                QtsHttpServerInfo qtsHttpServerInfo = CommonResource.generateQtsHttpServerInfo(addr, server.getName(), false, server);
                httpServer = CommonResource.generateQtsHttpServer(mContext,qtsHttpServerInfo,server,addr,addrPort,vLinkController);
                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }
                DebugLog.log("==== setRequest start ==");

                QCL_QTSHttpAPIResult result = new QCL_QTSHttpAPIResult();
                String strCurrentPhotoStationLoginStatus;

                // Recorded before the attempt, so the caller has these values even when the login
                // fails.
                controller.setLastMyQNAPcloudLinkVersion(ipItem.getMyQNAPcloudLinkVersion());
                controller.setLastMyQNAPcloudLinkConnectType(ipItem.getMyQNAPcloudLinkConnectType());
                loginSession.setMyQNAPcloudLinkVersion(ipItem.getMyQNAPcloudLinkVersion());
                loginSession.setMyQNAPcloudLinkConnectType(ipItem.getMyQNAPcloudLinkConnectType());

                loginWithSystem(server, addr, connectIPType, myQNAPcloudLinkConnectType, false, cancelController, controller);

                // Stores the address from the item, not the localhost form used for cloud link, so
                // isAlreadyTry sees the same key on later passes.
                server.addAlreadyTryAddress(ipItem.getAddress(), addrPort);

                // Set before the result checks, so the caller knows which address the failure came
                // from.
                controller.setLastConnectionIP(addr);
                controller.setLastConnectionPort(addrPort);

                // A missing system object after loginWithSystem ends the whole login at once, with
                // no further addresses tried.
                if (qtshHttpSystem ==null) {
                    return loginSession;
                }
                if (controller != null && controller.isCancelled())
                {
                    return loginSession;
                }

                strNasCuid = ipItem.getCuid();

                // Reset for each address so values from a previous NAS are not reused.
                firmwareVersion = "";
                modelName = "";
                displayModelName = "";
                additionalNASInfo = updateRelatedNasInfo(cancelController);
                if (additionalNASInfo != null) {
                    if (!TextUtils.isEmpty(additionalNASInfo.getCuid())) {
                        strNasCuid = additionalNASInfo.getCuid();
                    }
                    if (!TextUtils.isEmpty(additionalNASInfo.getFwVersion())) {
                        firmwareVersion = additionalNASInfo.getFwVersion();
                    }
                    if (!TextUtils.isEmpty(additionalNASInfo.getModelname())) {
                        modelName = additionalNASInfo.getModelname();
                    }
                    if (!TextUtils.isEmpty(additionalNASInfo.getDisplayModelname())) {
                        displayModelName = additionalNASInfo.getDisplayModelname();
                    }
                }
                DebugLog.log("login strNasCuid:"+strNasCuid);
                DebugLog.log("login firmwareVersion:"+firmwareVersion);
                DebugLog.log("login modelName:"+modelName);
                DebugLog.log("login displayModelName:"+displayModelName);

                boolean cuidMatched = false;
                bCheckMAC0Success = true;
                // CUID rule: if either side is empty the check passes. Otherwise the two must
                // match ignoring case, and only a match marks the server as confirmed to be the
                // same NAS.
                if (TextUtils.isEmpty(strServerCuid) || TextUtils.isEmpty(strNasCuid)){
                    bCheckMAC0Success = true;
                }else{
                    if(!strServerCuid.equalsIgnoreCase(strNasCuid)) {
                        bCheckMAC0Success = false;
                    }else
                    {
                        server.setSameNasConfirmSuccess(true);
                        cuidMatched = true;
                    }
                }

                if (!bCheckMAC0Success) {
                    if (qtshHttpSystem != null){
                        qtshHttpSystem.logout();
                    }
                    loginSession.setSystemSid("");
                    loginSession.setSid("");
                    controller.setErrorCode(12);

                    DebugLog.log("====Login fail:MAC0 error===");
                    // On a CUID mismatch with auto-try on, the next address is tried only while no
                    // new IP is pending. Otherwise the whole login stops with error 12.
                    if (inSession.isAutoTryNextMethod()) {
                        if (controller.getNewIP().equals(""))
                            continue;
                    }
                    break;
                }

                boolean sameNas = cuidMatched;
                // Cloud link through localhost counts as the same NAS even without a CUID match.
                if (addr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                // Firmware below 4.0.0 stops the whole login with error 11, with no other address
                // tried.
                if ( !QCL_FirmwareParserUtil.validNASFWversion("4.0.0",firmwareVersion) )  {
                    if(controller != null) {
                        controller.setErrorCode(11);
                    }

                    DebugLog.log("====Login fail LOGIN_QPHOTO_FW_LIMIT===");
                    break;
                }

                if (controller != null && controller.isCancelled())
                {
                    return loginSession;
                }


                // The token is kept only when the password is remembered; otherwise any stored
                // token is cleared.
                if (server.getDoRememberPassword().equals("1")) {
                    if (!TextUtils.isEmpty(qtshHttpSystem.getQtoken())) {
                        server.setQtoken(qtshHttpSystem.getQtoken());
                    }
                }else{
                    server.setQtoken("");
                }

                controller.setQdkSystem(qtshHttpSystem);
                strCurrentPhotoStationLoginStatus = loginWithPS(server,addrPort,addr,connectIPType,myQNAPcloudLinkConnectType,result,cancelController,controller);

                DebugLog.log("==== setRequest get Result ==");
                // Error 116 from the Photo Station login. An admin can read the package state: not
                // enabled and not installed gives station status 2, installed but disabled gives
                // 1. Package status 1, 2 or 3 sets error 97. For any status other than 1 or 3, the
                // station status then overrides it with 17 (disabled) or 36 (not installed). A
                // non-admin user always gets 18.
                if (controller.getErrorCode() == 116)
                {
                    String isAdmin="";
                    isAdmin = qtshHttpSystem.getIsAdmin();
                    DebugLog.log("[Qphoto]---====Login Failed isAdmin:"+isAdmin);
                    if (isAdmin.equals("1")) {
                        SYSAppCenterQPKGEntry qpkgInfo = getQpkgStatus(cancelController,1);
                        if( qpkgInfo != null ) {
                            if ( !qpkgInfo.isEnabled() && !qpkgInfo.isInstalled() ) {
                                controller.setStationStatus(2);
                            }else if (!qpkgInfo.isEnabled()) {
                                controller.setStationStatus(1);
                            }

                            int qpkgStatus = qpkgInfo.getQpkgStatus();

                            if( qpkgStatus == 1  ||
                                    qpkgStatus == 3    ||
                                    qpkgStatus == 2 )
                            {
                                controller.setErrorCode(97);
                            }

                            if(qpkgStatus != 1 &&
                                    qpkgStatus != 3)
                            {
                                if(controller.getStationStatus() == 1) //photo station not enable
                                {
                                    controller.setErrorCode(17);
                                }
                                else if(controller.getStationStatus() == 2) //NOT install
                                {
                                    controller.setErrorCode(36);
                                }
                            }
                        }
                    } else {
                        controller.setErrorCode(18);
                    }

                    controller.setLastConnectionIP(addr);
                    controller.setLastConnectionPort(addrPort);
                    break;
                }
                else if (controller.getErrorCode() == 72 ||
                        controller.getErrorCode() == 19)
                {
                    break;
                }
                else
                {
                    DebugLog.log("==== setRequest end ==");
                    DebugLog.log("==== Current PhotoStationLoginStatus is "+strCurrentPhotoStationLoginStatus);
                    // A status that is not a number throws and ends the whole login through the
                    // catch with error 2. Any status other than 1 with no error code set falls
                    // through, and the loop moves on to the next address.
                    if (Integer.parseInt(strCurrentPhotoStationLoginStatus) == 1)
                    {
                        boolean isAdmin   = photoLoginInfo.getIsAdmin();
                        String session_id = photoLoginInfo.getSid();

                        // Login info only fills values the NAS info query left empty; it never
                        // overrides them.
                        if (TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(this.photoLoginInfo.getBuiltinFirmwareVersion())) {
                            firmwareVersion = this.photoLoginInfo.getBuiltinFirmwareVersion();
                        }
                        if (TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(this.photoLoginInfo.getSystemModelName())) {
                            modelName = this.photoLoginInfo.getSystemModelName();
                        }
                        if (TextUtils.isEmpty(displayModelName) && !TextUtils.isEmpty(this.photoLoginInfo.getDisplayModelName())) {
                            displayModelName = this.photoLoginInfo.getDisplayModelName();
                        }
                        if (TextUtils.isEmpty(strNasCuid) && !TextUtils.isEmpty(this.photoLoginInfo.getCuid())) {
                            strNasCuid = this.photoLoginInfo.getCuid();
                        }

                        DebugLog.log("login strNasCuid : "+strNasCuid);
                        DebugLog.log("login firmwareVersion : "+firmwareVersion);
                        DebugLog.log("login modelName : "+modelName);
                        DebugLog.log("login displayModelName : "+displayModelName);

                        server.setFunctionBit(this.photoLoginInfo.getFuncBits());
                        server.setUsername(this.photoLoginInfo.getUserName());
                        server.setPhotoStationAppVersion(this.photoLoginInfo.getAppVersion());

                        // No photo share yet means a source must be set on the NAS. That needs
                        // firmware at least 4.4.1, app version at least 6.0.19 and an admin user.
                        // Without all three the login stops with error 120, and the admin flag is
                        // kept for the caller.
                        if (this.photoLoginInfo != null && this.photoLoginInfo.getPhotoShares().isEmpty()) {
                            // 3. Set source
                            if (TextUtils.isEmpty(firmwareVersion) && server != null && !TextUtils.isEmpty(server.getFWversion())) {
                                firmwareVersion = server.getFWversion();
                            }
                            DebugLog.log("[Qphoto]---mPhotoLoginInfo 3 getAppVersion:" + this.photoLoginInfo.getAppVersion());
                            boolean supportSetMMCSource = (!TextUtils.isEmpty(firmwareVersion)
                                    && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", firmwareVersion)
                                    && QCL_FirmwareParserUtil.validNASFWversion("6.0.19", this.photoLoginInfo.getAppVersion()) && isAdmin);
                            DebugLog.log("[Qphoto]---mVideoLoginInfo supportSetMMCSource:" + supportSetMMCSource);
                            if (!supportSetMMCSource) {
                                controller.setErrorCode(120);
                                controller.setAdminUser(isAdmin);
                                controller.setLastConnectionIP(addr);
                                controller.setLastConnectionPort(addrPort);
                                DebugLog.log("Not set source for PhotoStation, PhotoShares:" + this.photoLoginInfo.getPhotoShares());
                                break;
                            }
                        }

                        QPhotoManager.getInstance().getNasInfoHelper().cacheLoginInfo(server.getUniqueID(),photoLoginInfo);
                        String strDefaultUpload = this.photoLoginInfo.getDefaultUpload();
                        String strPhotoShare    = this.photoLoginInfo.getPhotoShares();
                        // When the first lookup gives an empty string, the other variant is used.
                        String strIP            = QCL_NetworkCheck.getIPAddress(true);
                        if(strIP.equals("")){
                            strIP = QCL_NetworkCheck.getIPAddress(false);
                        }

                        boolean isAccessEnable = false;

                        String readOnlyPath  = this.photoLoginInfo.getReadonly();
                        String multiPathPos = "Multimedia";

                        isAccessEnable = readOnlyPath.contains(multiPathPos);
                        String writableMuliPath = this.photoLoginInfo.getWritable();

                        String userID = this.photoLoginInfo.getUserId();

                        // Replaces the empty session, so the cloud link values set earlier are
                        // written again below.
                        loginSession  = new QCL_Session(server.getName(), addr, server.getUsername(),
                                server.getPassword(), isAdmin, session_id, addrPort,
                                server.getSSL(), firmwareVersion, strIP, writableMuliPath);

                        loginSession.setSystemSid(qtshHttpSystem.getSid());

                        int connectType = QCL_NetworkCheck.getConnectiveType();
                        loginSession.setConnectiveType(connectType);

                        // Uses uptime, not wall-clock time. Anything comparing against it must use
                        // the same clock, and the value restarts at reboot.
                        loginSession.setVerifiedPeriod(SystemClock.uptimeMillis());

                        loginSession.setLoginMethod(loginMethod);
                        loginSession.setDefaultUploadPath(strDefaultUpload);
                        loginSession.setPhotoShares(strPhotoShare);
                        loginSession.setMyQNAPcloudLinkVersion(ipItem.getMyQNAPcloudLinkVersion());
                        loginSession.setMyQNAPcloudLinkConnectType(ipItem.getMyQNAPcloudLinkConnectType());

                        if (vLinkController != null) {
                            loginSession.setVlinkId(vLinkController.getCloudDeviceConnectionInfo().getVlinkId());
                        }else{
                            loginSession.setVlinkId(server.getVlinkId());
                        }

                        loginSession.setServerUserID(userID);

                        loginSession.setNASAppVersion(this.photoLoginInfo.getAppVersion());
                        loginSession.setExtraInfo("APP_BUILD_NUM", this.photoLoginInfo.getAppBuildNum());
                        loginSession.setExtraInfo("PhotoStation", qtsphotoStation);

                        // Fill in the server CUID when it is still missing
                        if (TextUtils.isEmpty(server.getCuid())){
                            if (!TextUtils.isEmpty(strNasCuid)) {
                                server.setCuid(strNasCuid);
                            }
                        }

                        DebugLog.log("====Login success  (bCheckMAC0Success == true)==");

                        server.setLastConnectAddr(addr);
                        server.setLastConnectType(ipItem.getConnectIPType());
                        server.setLastConnectPort(addrPort);
                        server.setFWversoin(firmwareVersion);
                        loginSession.setFirmwareVersion(firmwareVersion);
                        server.setSameNasConfirmSuccess(sameNas);
                        server.setModelName(modelName);
                        server.setDisplayModelName(displayModelName);

                        // A TAS display model marks the server as a TV remote server. The Photo
                        // Station object then gets its server info again so it reflects that flag.
                        if (server.getDisplayModelName().startsWith(QCL_BoxServerUtil.TAS_DEVICE)){
                            server.setTVRemoteServer(true);

                            if (qtsphotoStation!= null){
                                qtsphotoStation.upadteServerInfo(CommonResource.generateQtsHttpServerInfo(addr, server.getName(), server.isTVRemoteServer(), server));
                            }
                        }

                        if( server.isTVRemoteServer() && QCL_BoxServerUtil.isTASDevice()) {
                            // A TAS device is renamed only while it has no name or still has the
                            // default module name.
                            if( server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME)) {
                                server.setName(server.getDisplayModelName());
                            }
                        }

                        //for myqnapcloud
                        if( vLinkController != null ) {
                            server.setInternalHttpPort(vLinkController.getCloudDeviceConnectionInfo().getInternalPort());
                            server.setInternalHttpsPort(vLinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                            server.setExternalHttpPort(vLinkController.getCloudDeviceConnectionInfo().getExternalPort());
                            server.setExternalHttpsPort(vLinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                        }

                        // A positive internal port from the cloud device info wins. Otherwise the
                        // port is set only for the scheme in use. Over cloud link, the login port
                        // is the local tunnel port, so the fixed system constant is stored
                        // instead.
                        if( server.getInternalHttpPort() > 0 ) {
                            server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                        } else if (server.getSSL().equals("0")) {
                            if( ipItem.isConnectByCloudLink() ) {
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            }else {
                                server.setSystemPort(addrPort);
                            }
                        }

                        // Same rule as the HTTP system port, for the HTTPS side.
                        if( server.getInternalHttpsPort() > 0 ) {
                            server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                        } else if (server.getSSL().equals("1")) {
                            if( ipItem.isConnectByCloudLink() ) {
                                server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            }else {
                                server.setSystemSSLPort(addrPort);
                            }
                        }

                        server.setQsyncFolderEnable(Boolean.valueOf(this.photoLoginInfo.getQsync()));
                        server.setUserHome(Boolean.valueOf(this.photoLoginInfo.getUserHome()));

                        server.cleanLoginRelatedList();

                        // An HTTPS session marks both the SSL login and the certificate as passed
                        // for this server.
                        if (loginSession.getSSL().equals("https://"))  {
                            server.setHasSSLLoginPass(true);
                            server.setSslCertificatePass(true);
                        }

                        if (server.getSSL().equals("1")) {
                            CertificateHelper.addWhiteList(server.getUniqueID());
                        }
                        loginSession.setServer(server);
                        // Error code 0 is set only on this success path.
                        controller.setErrorCode(0);
                        DebugLog.log("====Login SUCCESS===");
                        break;
                    }
                }
            }
        }catch (Exception e) {
            // Any exception ends the loop. Error 2 is set unless the user cancelled, and the
            // unfilled session is returned.
            DebugLog.logE(e.toString());
            if(controller != null) {
                if (!controller.isCancelled()) {
                    controller.setErrorCode(2);
                }
            }
        }
        return loginSession;
    }

    /**
     * Shows the address being tried. Cloud link placeholders and localhost are shown as the
     * connection type text instead of an IP.
     */
    private void updateLoginStatusToUI(QBW_LoginStatusListener listener, String addr, String addrPort,int connectVersion, int connectType) {

        if( listener == null ) {
            return;
        }

        // Nothing is shown without both an address and a port.
        if( TextUtils.isEmpty(addr) || TextUtils.isEmpty(addrPort) ) {
            return;
        }

        if( listener != null ){
            try{
                if( addr.equalsIgnoreCase("my_qnap_cloud_link") || addr.equalsIgnoreCase("my_qnap_cloud_link_retry")) {
                    addr = "127.0.0.1";
                }

                String display = "";
                DebugLog.log("0916 ------------------------------");
                DebugLog.log("0916 addr : " + addr);
                DebugLog.log("0916 connectVersion : " + connectVersion);
                DebugLog.log("0916 connectType : " + connectType);

                if( addr.equalsIgnoreCase("127.0.0.1") ) {
                    display = QCL_CloudLinkUtil.getConnectTypeDisplayString( connectVersion, connectType);
                }
                else {
                    display = addr;
                }

                // Exceptions here are only printed, so a status update never aborts the login.
                display = QCL_BoxServerUtil.transferHostNameToIP(display);
                DebugLog.log("0916 display : " + display);
                listener.notifyConnectionTypeChange(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
