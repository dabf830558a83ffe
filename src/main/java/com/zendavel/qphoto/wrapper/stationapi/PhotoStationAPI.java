/*
 * Logs the app into a NAS media service and then forwards album, list, timeline, DMC playback,
 * HLS, folder and install calls to it. login walks the caller's address list and builds a
 * QtsHttpServer for each address. It opens the system handle, then the PhotoStation handle, checks
 * the NAS CUID and firmware, and on success returns a QCL_Session that holds the PhotoStation
 * handle under the "PhotoStation" extra-info key. Every later wrapper acquires a session for
 * mServer from the QBW_SessionManager singleton and reads that key, so the wrappers reach the
 * server only after a login has stored such a session. The QtsHttpSystem handle sits in a static
 * field that the login, two-step, install, enable and mail code writes and that getQpkgStatus,
 * updateRelatedNasInfo and isInstallStationVolumeSelectable read, so the latest writer across all
 * instances decides what those readers see.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpMediaLibraryDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPermissionDeniedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;
import com.lanmetro.debugtools.DebugLog;
import android.os.SystemClock;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.HelperFunction;
import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersAuthLogin;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerAuthLogin;
import com.zendavel.qphoto.common.util.HttpRequestHelper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import java.io.UnsupportedEncodingException;
import android.os.Handler;
import com.zendavel.qdk.qtshttp.photostation.json.PSAlbumData;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.controller.ListController;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import java.util.ArrayList;
import java.util.Iterator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSVideoInstantUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.photostation.PSShareFolderInfo;
import com.zendavel.qdk.qtshttp.photostation.PSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.lanmetro.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import java.util.List;
import java.util.Locale;

/**
 * Login flow for Photo Station: tries each address of the NAS, logs in through the
 * system and the Photo Station services, and fills the session and server data on success.
 * <p>
 * Authentication wrapper for Photo Station. It keeps the system handle in a static field, so the
 * most recent login replaces it for every instance, and it keeps the Photo Station handle, its
 * login info and the HTTP server on the instance.
 * <p>
 * Authentication and Photo Station calls for one NAS. Each album or media operation returns 0 on
 * success, -1 on failure or exception, and -2 when the session has no "PhotoStation" entry or the
 * firmware check fails.
 * <p>
 * Wraps PhotoStation calls for one server. Int-returning methods fill a caller-supplied output
 * object and report 0, -1 or -2. Object-returning methods give back a result whose status is -1
 * when nothing was fetched.
 * <p>
 * Wrapper methods that forward DMC playback control, folder and tag queries, and HLS stream calls
 * to the PhotoStation session object, after checking the NAS firmware version.
 * Return codes: 0 on success, -1 on an exception, -2 when PhotoStation is missing or the firmware is too old.
 * <p>
 * Holds a single static QtsHttpSystem shared by every instance. Each public entry point overwrites
 * it with the system from its own controller, and getQpkgStatus only reads it, so getQpkgStatus
 * sees whatever system the last caller stored.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI {

    /**
     * QPHOTO_SDK equals the extra-info key under which login stores the PhotoStation handle and
     * from which every wrapper reads it. The wrappers spell out the literal instead of using this
     * constant, so the constant and the literals must change together.
     */
    public static final String QSYSTEM_SDK = "QtsHttpSystem";
    public static final String QPHOTO_SDK = "PhotoStation";

    /**
     * loginTwoStepVerification compares its type argument with the literals 0 and 1, which match
     * the first two values. For 2 neither branch runs, so no verify string is set on the server
     * before loginBy2Step.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;
    public static final String PHOTOSTAION_5_0_0 = "5.0.0";
    public static final String PHOTOSTAION_5_4_0 = "5.4.0";
    public static final String PHOTOSTAION_DMC_SUPPORT_VERSION = "5.0.0";

    public static String mSid = "";

    /**
     * Same value as the literal 99 that the paged list methods below pass as their page size. With
     * startIdx 0 a call asks for items 0 to 98, and the next page starts at 99.
     */
    private final static int ITEMS_PER_PAGE = 99;

    /**
     * Return code of the int wrappers. Each one resets it to 0 on entry, sets -1 on an exception
     * or a failed result and -2 when the session has no PhotoStation handle or the firmware check
     * rejects the version, then returns it.
     */
    private int mRet = 0;
    /**
     * The no-argument constructor leaves mServer and mContext null. The session wrappers pass
     * mServer to acquireSession, and the login, install and network-check paths pass mContext on,
     * so those paths rely on the two-argument constructor.
     */
    private QCL_Server mServer = null;
    private Context mContext = null;
    /**
     * Static, so every instance shares one system handle. login and loginTwoStepVerification
     * replace it for each attempt, and loginWithSystem sets it to null on any failure. The
     * install, enable, status and mail methods overwrite it with the handle held by their result
     * controller.
     */
    private static QtsHttpSystem qtshHttpSystem = null;
    public static final String SSLOFF = "http://";
    public static final String PORT_FW3 = "80";
    public static final String SSLON = "https://";
    public static final String PORT_FW3_SSL = "8081";
    /**
     * State for one attempt. login sets all three to null before each address and builds
     * httpServer, loginWithPS fills qtsphotoStation and photoLoginInfo, and the success branches
     * read photoLoginInfo. They therefore describe the last address tried, which may have failed.
     */
    private PhotoStation qtsphotoStation = null;
    private PhotoLoginInfo photoLoginInfo = null;
    private QtsHttpServer httpServer = null;
    private int commandTimeout = 3000;

    public PhotoStationAPI() {
        mServer = null;
        mContext = null;
    }

    public PhotoStationAPI(Context ctx, QCL_Server server) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold on to the caller's component. A null ctx throws NullPointerException here.
        mContext = ctx.getApplicationContext();
        mServer = server;
    }

    // Returns "1" after a successful login, "0" or "-1" after a failed one
    private String loginWithSystem(QCL_Server server, String ip, int type, int nCommandIndex, boolean isPasswordExpired, QtsHttpCancelController aController, QBW_CommandResultController cmdRet) {
        long timeStart = System.currentTimeMillis();
        Boolean bDebug = false;
        if (null != cmdRet) {
            bDebug = cmdRet.isCallByUi();
        }
        String loginResult = "1";

        // The system station must be logged in before openSystem, which stores the handle in the
        // static field. Each catch below turns one failure type into an error code on cmdRet and a
        // result string. cmdRet is used without a null check in every catch, so callers pass a
        // non-null controller.
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, aController);
            qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();
        } catch (QtsHttpSSLCertificateException certificateException) {
            DebugLog.log("[Qphoto]---==== setRequest Get SSLCertificateException");
            cmdRet.setErrorCode(41);
            certificateException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpForceSSLRedirectException sslRedirectException) {
            cmdRet.setErrorCode(129);
            cmdRet.setRedirectIpAddress(sslRedirectException.getRedirectIPAddress());
            cmdRet.setRedirectPort(sslRedirectException.getRedirectPort());
            cmdRet.setLastConnectionIP(ip);
            sslRedirectException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpPasswordExpiryException e) {
            if (isPasswordExpired == false) {
                cmdRet.setErrorCode(256);
            } else {
                cmdRet.setErrorCode(3);
            }

            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpNeedTwoStepException e) {
            cmdRet.setErrorCode(49);
            cmdRet.setLostPhone(e.getLostPhone());
            cmdRet.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            cmdRet.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpForceTwoStepException e) {
            cmdRet.setErrorCode(134);
            cmdRet.setLastConnectIPType(type);
            server.setQtoken("");
            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpAuthorizationFailedException e) {
            if (isPasswordExpired == false) {
                cmdRet.setErrorCode(256);
            } else {
                cmdRet.setErrorCode(3);
            }

            e.printStackTrace();
            loginResult = "-1";

        } catch (QtsHttpException e) {
            if (!cmdRet.isCancelled()) {
                cmdRet.setErrorCode(2);
            } else {
                cmdRet.setErrorCode(6);
            }
            DebugLog.log("[Qphoto]---" + e);
            loginResult = "-1";
        } catch (Exception e) {
            cmdRet.setErrorCode(2);
            e.printStackTrace();
            loginResult = "-1";
        }
        // Clearing the static handle on failure is what tells login that the attempt failed. login
        // checks only whether qtshHttpSystem is null afterwards; it does not look at the returned
        // string.
        if (loginResult.equals("0") || loginResult.equals("-1")) {
            PhotoStationAPI.qtshHttpSystem = null;
        }
        return loginResult;
    }

    // "0" and "-1" drop the opened station; otherwise an open station's login status is returned
    private String loginWithPS(QCL_Server server, String port, String ip, int type, int nCommandIndex, QCL_QTSHttpAPIResult result, QtsHttpCancelController aController, QBW_CommandResultController cmdRet) {
        long timeStart = System.currentTimeMillis();

        Boolean bDebug = false;
        if (null != cmdRet) {
            bDebug = cmdRet.isCallByUi();
        }

        String loginResult = "1";
        try {
            // The port from the IP list is used for both the plain and the SSL PhotoStation port,
            // so whichever scheme the server uses goes to that port. A port that is not a number
            // makes Integer.valueOf throw, and the final catch maps that to code 2 and "-1".
            httpServer.setPhotoStationPortNum(Integer.valueOf(port));
            httpServer.setPhotoStationSSLPortNum(Integer.valueOf(port));
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_PHOTO_STATION, aController);
            qtsphotoStation = (PhotoStation) httpServer.openPhotoStation();
        } catch (QtsHttpStationNotEnabledException e) {
            if (server.isQGenie()) {
                cmdRet.setErrorCode(2);
                loginResult = "-1";
            } else {
                cmdRet.setErrorCode(116);
                loginResult = "0";
            }
            e.printStackTrace();
        } catch (QtsHttpSSLCertificateException certificateException) {
            cmdRet.setErrorCode(41);
            certificateException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpForceSSLRedirectException sslRedirectException) {
            cmdRet.setErrorCode(129);
            cmdRet.setRedirectIpAddress(sslRedirectException.getRedirectIPAddress());
            cmdRet.setRedirectPort(sslRedirectException.getRedirectPort());
            cmdRet.setLastConnectionIP(ip);
            sslRedirectException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpServerNotExistException e) {
            cmdRet.setErrorCode(2);
            loginResult = "0";
        } catch (QtsHttpAuthorizationFailedException e) {
            cmdRet.setErrorCode(3);
            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpMediaLibraryDisabledException e) {
            cmdRet.setErrorCode(72);
            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpPermissionDeniedException e) {
            cmdRet.setErrorCode(19);
            e.printStackTrace();
            loginResult = "0";
        } catch (Exception e) {
            cmdRet.setErrorCode(2);
            e.printStackTrace();
            loginResult = "-1";
        }
        // The handle is dropped on any failure, so the block below, which reads the login info,
        // runs only when the station opened without an exception.
        if (loginResult.equals("0") || loginResult.equals("-1")) {
            qtsphotoStation = null;
        }
        // On success the status from the station's own login info becomes the return value. login
        // parses it with Integer.parseInt and goes on only for 1: status 1 gives "1" and a full
        // login, while any other status makes login try the next address. A full login later
        // replaces code 81 with 0.
        if (qtsphotoStation != null) {
            cmdRet.setErrorCode(81);
            photoLoginInfo = qtsphotoStation.getPhotoStaionLoginInfo();
            loginResult = String.valueOf(photoLoginInfo.getStatus());
            result.setResultData(photoLoginInfo);
        }
        return loginResult;
    }

    /**
     * Collects the CUID, firmware version, model and display model from the static system handle,
     * copying only non-empty values. If QCL_HelperUtil.needCallSysinfoReq finds the collected set
     * incomplete, it asks httpServer to refresh the system info and reads the static handle again.
     * It always returns a new object; with no handle its fields stay at their defaults.
     */
    private QCL_NASRelatedInfo updateRelatedNasInfo(QtsHttpCancelController aController) {
        QCL_NASRelatedInfo nasInfo = new QCL_NASRelatedInfo();
        QtsHttpSystem sysInfo = PhotoStationAPI.qtshHttpSystem;
        if (sysInfo != null) {
            if (sysInfo != null) {
                if (!TextUtils.isEmpty(sysInfo.getCuid())) {
                    nasInfo.setCuid(PhotoStationAPI.qtshHttpSystem.getCuid());
                }
                if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getFWversion())) {
                    nasInfo.setFwVersion(PhotoStationAPI.qtshHttpSystem.getFWversion());
                }
                if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getModelName())) {
                    nasInfo.setModelname(PhotoStationAPI.qtshHttpSystem.getModelName());
                }
                if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getDisPlayModelName())) {
                    nasInfo.setDisplayModelname(PhotoStationAPI.qtshHttpSystem.getDisPlayModelName());
                }
            }
        }
        // refresh the system info only when the collected data is incomplete
        if (QCL_HelperUtil.needCallSysinfoReq(nasInfo)) {
            // The refresh goes through the httpServer field, so it relies on the caller having
            // assigned that field for the current address. login and loginTwoStepVerification both
            // do so before calling here.
            if (httpServer != null) {
                httpServer.refreshSystemInfo("", aController);
                sysInfo = PhotoStationAPI.qtshHttpSystem;
                if (sysInfo != null) {
                    if (!TextUtils.isEmpty(sysInfo.getCuid())) {
                        nasInfo.setCuid(PhotoStationAPI.qtshHttpSystem.getCuid());
                    }
                    if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getFWversion())) {
                        nasInfo.setFwVersion(PhotoStationAPI.qtshHttpSystem.getFWversion());
                    }
                    if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getModelName())) {
                        nasInfo.setModelname(PhotoStationAPI.qtshHttpSystem.getModelName());
                    }
                    if (!TextUtils.isEmpty(PhotoStationAPI.qtshHttpSystem.getDisPlayModelName())) {
                        nasInfo.setDisplayModelname(PhotoStationAPI.qtshHttpSystem.getDisPlayModelName());
                    }
                }
            }
        }
        return nasInfo;
    }

    /**
     * Tries each address of the auth info's IP list in turn. It stops when one address passes the
     * system login, the CUID and firmware checks and reaches PhotoStation status 1, or when a rule
     * below breaks or returns. Failures and cancellation return an empty QCL_Session and success
     * returns a filled one. Callers tell them apart by the controller's error code, which is 0
     * only on success. The controller is used without null checks in several places, so it must be
     * non-null.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo inSession, QBW_CommandResultController controller)
    {
        QCL_Session loginSession = new QCL_Session();
        // Wraps the result controller, so that same object travels with every HTTP call made for
        // this login.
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
            // Cancellation is checked before each network step inside the loop. Each check returns
            // the session, which is still empty, and leaves the error code as the controller
            // already holds it.
            for (QCL_IPInfoItem ipItem : inSession.getIPInfoList()){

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

                // A port below 1 in the IP item, for example "0", falls back to the server's
                // configured port. A port that is not a number throws NumberFormatException, which
                // leaves the loop through the outer catch with code 2, so no later address is
                // tried.
                int tmpPort = Integer.valueOf(addrPort).intValue();
                if( tmpPort < 1 ) {
                    addrPort = server.getPort();
                }

                // local login
                loginMethod = 0;

                // connect IP type 5: cloud link client
                if(!ipItem.getOneTry() && server.isAlreadyTry(addr) && connectIPType != 5)
                {
                    // Reached for an address already tried in this round that is neither marked
                    // one-try nor of connect type 5. The controller is told to continue and the
                    // next item is used.
                    controller.setContinueLogin(true);
                    continue;
                }

                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }

                if( addr.equals("my_qnap_cloud_link") || addr.equals("my_qnap_cloud_link_retry") ) {
                    addr = "127.0.0.1";
                    // myQNAPcloud link through localhost
                    loginMethod = 5;

                    if( connectIPType == 5 ){
                        // myQNAPcloud link through localhost by the cloud link client
                        loginMethod = 6;
                    }
                }

                // The UI is told about the mapped address before any request is sent, so a failing
                // address is still shown while it is tried.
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
                // The timeout is reset for each address: 30 s in general and 2 min for 127.0.0.1.
                // The field keeps the last value after login returns.
                commandTimeout = 30000;
                bCheckMAC0Success = false;

                if (addr.equals("127.0.0.1")) {
                    commandTimeout = 120*1000; // set timeout 2 min
                }

                // A new server info and QtsHttpServer are generated for each address. They are
                // stored in the httpServer field that loginWithPS and updateRelatedNasInfo use,
                // and the vlink controller is passed in for cloud-link connections.
                QtsHttpServerInfo qtsHttpServerInfo = CommonResource.generateQtsHttpServerInfo(addr, server.getName(), false, server);
                httpServer = CommonResource.generateQtsHttpServer(mContext,qtsHttpServerInfo,server,addr,addrPort,vLinkController);
                if (controller != null && controller.isCancelled()) {
                    return loginSession;
                }
                DebugLog.log("==== setRequest start ==");

                QCL_QTSHttpAPIResult result = new QCL_QTSHttpAPIResult();
                String strCurrentPhotoStationLoginStatus;

                // The link version and type are written to both the controller and the session
                // before the login request. Even a failed attempt therefore leaves the controller
                // describing the last address tried, and loginTwoStepVerification later reads
                // these values back from the controller.
                controller.setLastMyQNAPcloudLinkVersion(ipItem.getMyQNAPcloudLinkVersion());
                controller.setLastMyQNAPcloudLinkConnectType(ipItem.getMyQNAPcloudLinkConnectType());
                loginSession.setMyQNAPcloudLinkVersion(ipItem.getMyQNAPcloudLinkVersion());
                loginSession.setMyQNAPcloudLinkConnectType(ipItem.getMyQNAPcloudLinkConnectType());

                // Success is judged by whether this call left the static system handle non-null,
                // not by the string it returns.
                loginWithSystem(server, addr, connectIPType, myQNAPcloudLinkConnectType, false, cancelController, controller);

                server.addAlreadyTryAddress(ipItem.getAddress(), addrPort);

                controller.setLastConnectionIP(addr);
                controller.setLastConnectionPort(addrPort);

                // A failed system login ends the whole login instead of moving to the next
                // address. The empty session is returned with the code loginWithSystem set, such
                // as 41 after a certificate exception or 49 when a second step is needed.
                if (qtshHttpSystem ==null) {
                    return loginSession;
                }
                if (controller != null && controller.isCancelled())
                {
                    return loginSession;
                }

                // Starts from the CUID known for this IP item. It is replaced by the CUID the NAS
                // reports when updateRelatedNasInfo returns one.
                strNasCuid = ipItem.getCuid();

                // Firmware, model and display model are reset to "" for each address, so values
                // from an earlier address cannot carry over into this one.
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

                // CUID rule: if either the saved server CUID or the NAS CUID is empty the check
                // passes, and if both are present they must match ignoring case. For example,
                // saved "A1B2" and reported "a1b2" match and mark the NAS as confirmed. Saved
                // "A1B2" and reported "C3D4" fail, and a saved "" passes any NAS.
                boolean cuidMatched = false;
                bCheckMAC0Success = true;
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

                // On a mismatch the system session is logged out, both session ids are cleared and
                // the code is 12. With auto-try the loop moves on only while the controller has no
                // new IP. Otherwise, or without auto-try, the loop stops and the empty session is
                // returned.
                if (!bCheckMAC0Success) {
                    if (qtshHttpSystem != null){
                        qtshHttpSystem.logout();
                    }
                    loginSession.setSystemSid("");
                    loginSession.setSid("");
                    controller.setErrorCode(12);

                    DebugLog.log("====Login fail:MAC0 error===");
                    if (inSession.isAutoTryNextMethod()) {
                        if (controller.getNewIP().equals(""))
                            continue;
                    }
                    break;
                }

                boolean sameNas = cuidMatched;
                if (addr.equals("127.0.0.1")) {
                    sameNas = true;
                }

                // A firmware version that validNASFWversion rejects against "4.0.0" stops the loop
                // with code 11; later addresses are not tried.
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


                // With remember-password "1", a non-empty system Qtoken replaces the stored one,
                // and an empty token keeps the old value. Any other setting clears the stored
                // token.
                if (server.getDoRememberPassword().equals("1")) {
                    if (!TextUtils.isEmpty(qtshHttpSystem.getQtoken())) {
                        server.setQtoken(qtshHttpSystem.getQtoken());
                    }
                }else{
                    server.setQtoken("");
                }

                // The system handle is put on the controller here. installStation, enableStation,
                // getStationInstallStatus and the MMC methods later read it back from the
                // controller rather than from this object.
                controller.setQdkSystem(qtshHttpSystem);
                strCurrentPhotoStationLoginStatus = loginWithPS(server,addrPort,addr,connectIPType,myQNAPcloudLinkConnectType,result,cancelController,controller);

                DebugLog.log("==== setRequest get Result ==");
                // Code 116 came from loginWithPS for a station that is not enabled. For an admin
                // the station's QPKG (type 1) is queried: station status 2 when it is neither
                // enabled nor installed, 1 when it is installed but disabled. A non-admin gets 18.
                // In every case the address is recorded and the loop stops.
                if (controller.getErrorCode() == 116)
                {
                    String isAdmin="";
                    // qtshHttpSystem is non-null here, because a null handle has already returned
                    // above.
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

                            // The two checks can both fire. QPKG status 2 first sets 97, and
                            // because 2 is neither 1 nor 3 the second check then replaces it with
                            // 17 or 36 when the station status is 1 or 2. Status 1 or 3 keeps 97,
                            // and any other status gets only the 17 or 36 rule or leaves 116.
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
                    // Every other outcome is decided by the status string. A status of 1 builds
                    // the session. "0", "-1" or any other status lets the loop continue with the
                    // next address and keeps whatever error code loginWithPS set.
                    if (Integer.parseInt(strCurrentPhotoStationLoginStatus) == 1)
                    {
                        // photoLoginInfo is set at this point, because a status of 1 can only come
                        // from loginWithPS after it has read the login info.
                        boolean isAdmin   = photoLoginInfo.getIsAdmin();
                        String session_id = photoLoginInfo.getSid();

                        // Values still empty after the system info are taken from the PhotoStation
                        // login info, so the system handle's value wins when both report one.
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

                        // The function bits, user name and app version from the station are copied
                        // to the server before the share check. They are therefore updated even
                        // when the check below stops the login with code 120.
                        server.setFunctionBit(this.photoLoginInfo.getFuncBits());
                        server.setUsername(this.photoLoginInfo.getUserName());
                        server.setPhotoStationAppVersion(this.photoLoginInfo.getAppVersion());

                        // With no photo shares configured, the login continues only for an admin
                        // whose firmware passes validNASFWversion against "4.4.1" and whose
                        // station app version passes it against "6.0.19". An empty firmware
                        // version first falls back to the server's stored one. Otherwise code 120
                        // is set with the admin flag and the address, and the loop stops; a
                        // non-admin always ends here.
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

                        // The station's login info is cached under the server's unique id before
                        // the session is built.
                        QPhotoManager.getInstance().getNasInfoHelper().cacheLoginInfo(server.getUniqueID(),photoLoginInfo);
                        String strDefaultUpload = this.photoLoginInfo.getDefaultUpload();
                        String strPhotoShare    = this.photoLoginInfo.getPhotoShares();
                        // The local device address is taken with the true variant first; the false
                        // variant is used only when that gives "". The address goes into the
                        // session as the client IP.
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

                        loginSession  = new QCL_Session(server.getName(), addr, server.getUsername(),
                                server.getPassword(), isAdmin, session_id, addrPort,
                                server.getSSL(), firmwareVersion, strIP, writableMuliPath);

                        loginSession.setSystemSid(qtshHttpSystem.getSid());

                        // The connective type and the uptime-based verified period record when and
                        // over which network this session was checked. verify refreshes the period
                        // after a later successful check.
                        int connectType = QCL_NetworkCheck.getConnectiveType();
                        loginSession.setConnectiveType(connectType);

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
                        // This extra-info entry is the handle every wrapper below reads. Without
                        // it they return -2, null or a result with status -1.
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

                        // A display model starting with the TAS_DEVICE prefix marks the server as
                        // a TV remote server. The station handle's server info is then rebuilt
                        // with that flag set.
                        if (server.getDisplayModelName().startsWith(QCL_BoxServerUtil.TAS_DEVICE)){
                            server.setTVRemoteServer(true);

                            if (qtsphotoStation!= null){
                                qtsphotoStation.upadteServerInfo(CommonResource.generateQtsHttpServerInfo(addr, server.getName(), server.isTVRemoteServer(), server));
                            }
                        }

                        // On a TAS device, a server that is unnamed or still carries the default
                        // module name takes the display model name.
                        if( server.isTVRemoteServer() && QCL_BoxServerUtil.isTASDevice()) {
                            if( server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME)) {
                                server.setName(server.getDisplayModelName());
                            }
                        }

                        //for myqnapcloud
                        if( vLinkController != null ) {
                            // With a vlink controller, the internal and external HTTP and HTTPS
                            // ports come from its connection info. These feed the system port
                            // choice below.
                            server.setInternalHttpPort(vLinkController.getCloudDeviceConnectionInfo().getInternalPort());
                            server.setInternalHttpsPort(vLinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                            server.setExternalHttpPort(vLinkController.getCloudDeviceConnectionInfo().getExternalPort());
                            server.setExternalHttpsPort(vLinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                        }

                        // System port choice: an internal HTTP port above 0 wins. Otherwise, only
                        // when SSL is "0", a cloud-link item uses SYSTEM_PORT_SSL_OFF and a direct
                        // item uses the address port. Example: internal port 0, SSL "0" and a
                        // direct address on "8080" give "8080". With SSL "1" and no internal port,
                        // the HTTP system port is left as it was.
                        if( server.getInternalHttpPort() > 0 ) {
                            server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                        } else if (server.getSSL().equals("0")) {
                            if( ipItem.isConnectByCloudLink() ) {
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            }else {
                                server.setSystemPort(addrPort);
                            }
                        }

                        // The SSL system port follows the same rule and is set only when SSL is
                        // "1". An internal HTTPS port above 0 wins, then SYSTEM_PORT_SSL_ON for
                        // cloud link, then the address port.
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

                        // A session on https marks the server as having passed an SSL login and
                        // certificate check. A server with SSL "1" is added to the certificate
                        // white list by its unique id.
                        if (loginSession.getSSL().equals("https://"))  {
                            server.setHasSSLLoginPass(true);
                            server.setSslCertificatePass(true);
                        }

                        if (server.getSSL().equals("1")) {
                            CertificateHelper.addWhiteList(server.getUniqueID());
                        }
                        loginSession.setServer(server);
                        // Replaces the 81 set by loginWithPS. A code of 0 on the controller is
                        // what tells the caller the returned session is usable.
                        controller.setErrorCode(0);
                        DebugLog.log("====Login SUCCESS===");
                        break;
                    }
                }
            }
        }catch (Exception e) {
            // Any unexpected exception ends the loop. The code becomes 2 unless the login was
            // cancelled, and the session built so far is returned; it is empty unless the success
            // branch had been reached.
            DebugLog.logE(e.toString());
            if(controller != null) {
                if (!controller.isCancelled()) {
                    controller.setErrorCode(2);
                }
            }
        }
        return loginSession;
    }

    private void updateLoginStatusToUI(QBW_LoginStatusListener listener, String addr, String addrPort,int connectVersion, int connectType) {

        if( listener == null ) {
            return;
        }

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

                display = QCL_BoxServerUtil.transferHostNameToIP(display);
                DebugLog.log("0916 display : " + display);
                listener.notifyConnectionTypeChange(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second-step login at the controller's last IP and port. It sends the security answer (type
     * 0) or code (type 1), then repeats login's CUID, firmware and PhotoStation steps for that one
     * address. Each failure returns an empty session with the same error codes login uses, and
     * success returns a filled session with code 0. A further second-step demand stores the try
     * count and limit again; other exceptions are printed and leave the code unchanged.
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
            // With no last IP nothing is attempted, and the empty session is returned without
            // changing the error code.
            if (!strIP.equals("")) {
                int iType = r.getLastConnectIPType();
                int iVersionType = r.getLastMyQNAPcloudLinkConnectType();
                session.setMyQNAPcloudLinkVersion(r
                        .getLastMyQNAPcloudLinkVersion());
                session
                        .setMyQNAPcloudLinkConnectType(r
                                .getLastMyQNAPcloudLinkConnectType());
                QtsHttpServerInfo info = CommonResource.generateQtsHttpServerInfo(strIP, s);
                // The server is kept in a local variable first and copied to the field only after
                // the system has opened. A failed second step therefore leaves the field from the
                // previous attempt in place.
                QtsHttpServer httpServer = CommonResource.generateQtsHttpServer(mContext, info, s, strIP, strPort, vlinkController);
                // type 0: answer to the security question, type 1: verification code
                if (type == 0) {
                    httpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, r.getSecurityAnswer());
                } else if (type == 1) {
                    httpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, r.getSecurityCode());
                }
                try {
                    httpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
                    qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();
                    // loginWithPS and updateRelatedNasInfo read httpServer, so the new server must
                    // be stored before they run.
                    this.httpServer = httpServer;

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

                    if (!TextUtils.isEmpty(strCuid) && !TextUtils.isEmpty(strNasCuid)) {
                        if (strCuid.equalsIgnoreCase(strNasCuid)) {
                            s.setSameNasConfirmSuccess(true);
                            bCheckMAC0Success = true;
                            checkCUID = true;
                        }
                    } else {
                        bCheckMAC0Success = true;
                    }

                    // A mismatch logs out the system session, clears both session ids and returns
                    // at once with code 12, because there is only this one address.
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
                    if (strIP.equals("127.0.0.1")) {
                        checkCUID = true;
                    }
                    // A firmware version rejected against "4.0.0" returns with code 11, after
                    // logout is called with the session, which is still empty.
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
                    // As in login, the system Qtoken is stored only with remember-password "1" and
                    // only when it is non-empty; with any other setting the stored token is
                    // cleared.
                    String sessionID = qtshHttpSystem.getQtoken();
                    r.setQdkSystem(qtshHttpSystem);
                    String strRemember = s.getDoRememberPassword();

                    if (strRemember.equals("1")) {
                        if (!TextUtils.isEmpty(sessionID)) {
                            s.setQtoken(sessionID);
                        }
                    }else{
                        s.setQtoken("");
                    }

                    // A fresh result holder is passed because the login info is read from the
                    // photoLoginInfo field below, not from the holder.
                    photoStationStatus = loginWithPS(s, strPort,
                            strIP, iType, iVersionType,
                            new QCL_QTSHttpAPIResult(), controller, r);
                    DebugLog.log("==== setRequest get Result ==");

                    // Same QPKG handling as login for code 116: station status 2 or 1 from the
                    // installed and enabled flags, 97 for QPKG status 1, 2 or 3, then 17 or 36 for
                    // statuses other than 1 and 3, and 18 for a non-admin. The address is recorded
                    // and the empty session is returned.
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
                    if (Integer.parseInt(photoStationStatus) == 1) {
                        boolean isAdmin = photoLoginInfo.getIsAdmin();
                        String strSID = photoLoginInfo.getSid();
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
                        // As in login, with no photo shares the login goes on only for an admin
                        // whose firmware and app version pass validNASFWversion against "4.4.1"
                        // and "6.0.19". Otherwise code 120 is returned with the admin flag, IP and
                        // port.
                        if(photoLoginInfo!=null&&photoLoginInfo.getPhotoShares().isEmpty()==true){
                            boolean bSupportSetMMCSource = false;
                            Boolean isAdminUser = isAdmin;
                            DebugLog.log("[Qphoto]---mPhotoLoginInfo 1 firmwareVersion:" + strFWversion);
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
                        // Caches the station login info under the server's unique id before
                        // building the session, as login does.
                        QPhotoManager.getInstance().getNasInfoHelper().cacheLoginInfo(s.getUniqueID(), photoLoginInfo);
                        String strOutPutDefaultUpload = photoLoginInfo.getDefaultUpload();
                        String sPhotoShare = photoLoginInfo.getPhotoShares();

                        String strIPAddress = QCL_NetworkCheck.getIPAddress(true);
                        if (strIPAddress.equals(""))
                            strIPAddress = QCL_NetworkCheck.getIPAddress(false);
                        photoLoginInfo.getReadonly().contains("Multimedia");
                        String strWritable = photoLoginInfo.getWritable();
                        String strDSID = photoLoginInfo.getUserId();
                        // The session is built on the IP and port read from r at the start, so the
                        // second step completes on the address that asked for it.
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
                        // Stores the PhotoStation handle opened by loginWithPS under the key the
                        // wrappers read.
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

                        if (s.getDisplayModelName().startsWith(QCL_BoxServerUtil.TAS_DEVICE)) {
                            s.setTVRemoteServer(true);
                            if (qtsphotoStation!=null) {
                                qtsphotoStation.upadteServerInfo(CommonResource.generateQtsHttpServerInfo(strIP,
                                        s.getName(), s.isTVRemoteServer(), s));
                            }
                        }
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

                        // The Qsync and user-home flags go to the server setters as the login info
                        // returns them, without the Boolean.valueOf conversion that login applies.
                        s.setQsyncFolderEnable(photoLoginInfo.getQsync());
                        s.setUserHome(photoLoginInfo.getUserHome());

                        // The SSL pass flags, the login-list cleanup and the white list follow the
                        // same rules as in login.
                        if (session.getSSL().equals("https://")){
                            s.setHasSSLLoginPass(true);
                            s.setSslCertificatePass(true);
                        }
                        s.cleanLoginRelatedList();
                        if (s.getSSL().equals("1") )
                            CertificateHelper.addWhiteList(s.getUniqueID());

                        session.setServer(s);
                        r.setErrorCode(0);
                        DebugLog.log("====Login SUCCESS===");
                        return session;
                    }
                    // Reached when the station status is not 1 and no earlier rule returned; the
                    // error code from loginWithPS is left for the caller.
                    return session;
                }catch (QtsHttpNeedTwoStepException qe) {
                    // Another second-step demand sets code 49 on r and copies the updated try
                    // count and limit, the same fields that loginWithSystem sets.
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

    /**
     * Reads the NAS firmware version from authLogin.cgi at the relay host and port without logging
     * in. It returns "" when cancelled before or after the request, when no response arrives, when
     * parsing fails or when no version element is found; otherwise it returns the first version
     * reported.
     */
    @Override
    public String getFWVersion(QCL_Server server, String relayServerName, String relayPort, QBW_CommandResultController cmdResultController) {
        String fwVer = "";

        if (cmdResultController == null || false == cmdResultController.isCancelled()) {
            try {
                String hostName = relayServerName;
                String port = relayPort;
                boolean enableHttps = false;
                // HTTPS is used only when a host name is given and the server's SSL flag is "1";
                // an empty host keeps enableHttps false.
                if (hostName.equals("")) {
                    //do nothing
                } else {
                    if (server.getSSL().equals("1")) {
                        enableHttps = true;
                    }
                }

                // The URL carries no scheme, and enableHttps is passed alongside it. Example: host
                // "host" and port "8080" give "://host:8080/cgi-bin/authLogin.cgi?&from=gphone".
                String strURL = String.format("://%s:%s/cgi-bin/authLogin.cgi?&from=gphone", hostName, port);
                // commandTimeout holds whatever the latest login on this instance set, or 3000 ms
                // if none ran.
                String[] resultContent = HelperFunction.Command_Execution(strURL, enableHttps, mContext, commandTimeout, cmdResultController);

                if (cmdResultController != null && true == cmdResultController.isCancelled()) {
                    return "";
                }

                if (resultContent == null) {
                    return "";
                } else {
                    if (resultContent[0] != null) {
                        // The response text is turned back into bytes with the platform default
                        // charset for the SAX parser.
                        ByteArrayInputStream result_in = new ByteArrayInputStream(resultContent[0].getBytes());
                        try {
                            SAXParserFactory saxPF = SAXParserFactory.newInstance();
                            SAXParser saxP = saxPF.newSAXParser();
                            XMLReader xmlR = saxP.getXMLReader();
                            // External general and parameter entities are switched off before
                            // parsing. If the parser rejects either feature, the error is printed
                            // and parsing still goes ahead.
                            if (xmlR != null) {
                                // Do not resolve external entities from the server response
                                try {
                                    xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                } catch (SAXException featureException) {
                                    featureException.printStackTrace();
                                }
                                xmlR.setContentHandler(new XMLHandlerAuthLogin());

                                InputSource xmlInputSource = new InputSource();
                                xmlInputSource.setByteStream(result_in);

                                xmlR.parse(xmlInputSource);

                                // The parsed values are read through the handler class's static
                                // getXMLData, not through the handler instance passed to
                                // setContentHandler.
                                XMLGettersSettersAuthLogin callBackFolderList = XMLHandlerAuthLogin.getXMLData();
                                if (callBackFolderList != null) {
                                    int rc = callBackFolderList.getFwVersion().size();
                                    if (rc > 0) {
                                        fwVer = callBackFolderList.getFwVersion().get(0);
                                    }
                                }
                            }
                        } catch (ParserConfigurationException e)
                        {
                          e.printStackTrace();
                        } catch (SAXException e) {
                              e.printStackTrace();
                        } catch (IOException e) {
                              e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fwVer;
    }

    @Override
    public QCL_CuidInfo getCuidByAuthLogin(QCL_Server server,String hostName,int activePort,String portNum, QBW_CommandResultController cmd)
    {
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();

        try {

            String url = server.getSSL().equals("0") ? "http://" : "https://";
            String destUrl = url + hostName + ":" +
                    portNum + "/cgi-bin/authLogin.cgi?";
            DebugLog.log("0824cuid destUrl: "+destUrl);
            String xmlString = HttpRequestHelper.get(destUrl,server);

            DebugLog.log("0824cuid xmlString: "+xmlString);
            // The "cuid" test is a plain substring check, so any body that mentions the word goes
            // to getTagValue. An empty body, or one without the word, gives "".
            String cuid = xmlString.isEmpty() || !xmlString.contains("cuid") ? "" :
                    new QCL_CommonFunctions(xmlString.toString()).getTagValue("cuid");

            cuidInfo.setCuid(cuid);

        } catch (Exception e) {
            DebugLog.log(e);
            cuidInfo.setCuid("");
        }

        return cuidInfo;
    }

    /**
     * Asks qsyncsrvPrepare.cgi for the user's CUID and MAC0 without logging in and reads both from
     * the JSON reply. An empty reply gives both as "". After an exception, values read before it
     * are kept and the rest stay "".
     */
    @Override
    public QCL_CuidInfo getCuidBeforeLogin(QCL_Server server, String hostName,int activePort, String portNum, QBW_CommandResultController cmd){
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();
        String cuid = "";
        String MAC0 = "";

        String url;
        try {
            if (server.getSSL().equals("0")) {
                url = "http://";
            } else {
                url = "https://";
            }

            // URLEncoder writes a space as "+", and replaceBlank turns that into "%20", so user "a
            // b" becomes "a%20b" in the query. The host goes through transferHostNameToIP first.
            String destUrl = url + QCL_BoxServerUtil.transferHostNameToIP(hostName) + ":" + portNum
                    + "/cgi-bin/qsync/qsyncsrvPrepare.cgi?user="
                    + replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));
            DebugLog.log("0824cuid destUrl: "+destUrl);
            String json = HttpRequestHelper.get(destUrl,server,cmd);
            DebugLog.log("0824cuid xmlString: "+json);

            if (json.isEmpty()){
                cuidInfo.setCuid("");
                cuidInfo.setMac0("");
                return cuidInfo;
            }

            JSONObject jsobj = new JSONObject(json);
            // The substring checks keep JSONObject.getString from throwing for a missing key. A
            // key name that appears only as text elsewhere in the body can still make it throw,
            // and the catch absorbs that.
            if (json.contains("CUID"))
                cuid = jsobj.getString("CUID");

            if (json.contains("MAC0"))
                MAC0 = jsobj.getString("MAC0");
        } catch (Exception e) {
            DebugLog.log(e);

        }
        cuidInfo.setCuid(cuid);
        cuidInfo.setMac0(MAC0);
        return cuidInfo;
    }

    /**
     * Reads MAC0 from filemanager/qsyncPrepare.cgi and formats it as six colon-separated
     * upper-case pairs; for example "0011aabbccdd" becomes "00:11:AA:BB:CC:DD". The value is
     * assigned before slicing, so a value shorter than ten characters makes substring throw and
     * the raw value is returned. Characters past the twelfth stay in the last group.
     */
    @Override
    public String getMAC0BeforeLogin(QCL_Server server, String hostName, String portNum,QBW_CommandResultController cmd) throws Exception
    {

        String MAC = "";

        try
        {
            String url = "http://";
            if (server.getSSL().equals("0")) {
                url = "http://";
            } else {
                url = "https://";
            }
            String destUrl = url + QCL_BoxServerUtil.transferHostNameToIP(hostName) + ":" + portNum
                    + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" +
                    replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));
            DebugLog.log("destUrl: "+destUrl);
            String result = HttpRequestHelper.get(destUrl,server,cmd);
            if (!result.equals("")) {
                JSONObject jsonObject = new JSONObject(result);
                if (result.contains("MAC0")) {
                    MAC = jsonObject.getString("MAC0");
                    String a0 = MAC.substring(0,2);
                    String a1 = MAC.substring(2,4);
                    String b0 = MAC.substring(4,6);
                    String b1 = MAC.substring(6,8);
                    String c0 = MAC.substring(8,10);
                    String c1 = MAC.substring(10);
                    StringBuilder macSB = new StringBuilder();
                    macSB.append(a0);
                    macSB.append(":");
                    macSB.append(a1);
                    macSB.append(":");
                    macSB.append(b0);
                    macSB.append(":");
                    macSB.append(b1);
                    macSB.append(":");
                    macSB.append(c0);
                    macSB.append(":");
                    macSB.append(c1);

                    MAC = macSB.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return MAC;
    }

    /**
     * Creates an album through the session's PhotoStation handle and copies the returned data into
     * photoAlbumData. Success is read from the result controller's error code after the call: 1
     * gives 0 and anything else -1. There is no firmware check here; a missing handle gives -2.
     */
    public int createAlbum(PhotoAlbumData photoAlbumData, AlbumConfig config,QtsHttpCancelController controller) throws QtsHttpParameterInvalidException {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                PhotoAlbumData albumData = photoStation.createNewAlbum(config, controller);
                photoAlbumData.set(albumData);

                int errorCode = controller.getCommandResultController().getErrorCode();
                if( errorCode == 1)
                    mRet = 0;
                else
                    mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Same flow as createAlbum for a share-link album. The result controller's code 1 maps to 0,
     * any other code to -1, and a missing handle to -2.
     */
    public int createShareLinkAlbum(PhotoAlbumData photoAlbumData, AlbumConfig config,QtsHttpCancelController controller) throws QtsHttpParameterInvalidException {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                PhotoAlbumData albumData = photoStation.createShareLinkAlbum(config, controller);
                photoAlbumData.set(albumData);

                int errorCode = controller.getCommandResultController().getErrorCode();
                if( errorCode == 1)
                    mRet = 0;
                else
                    mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Adds photos with the given config and share URL when the session firmware passes
     * validNASFWversion against "4.0.0". The station's result is not inspected, so 0 only means
     * that no exception was thrown; photoListData is not filled.
     */
    public int addPhotosToAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.addPhotosToAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Video counterpart of addPhotosToAlbum with the same gates: -2 for a missing handle or a
     * rejected firmware, -1 on an exception, otherwise 0.
     */
    public int addVideosToAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.addVideosToAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Removes the photos described by config from an album. The return codes follow
     * addPhotosToAlbum, and photoListData is not filled.
     */
    public int deletePhotosFromAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deletePhotosFromAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Removes the videos described by config, with the same codes as deletePhotosFromAlbum.
     */
    public int deleteVideosFromAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {
        mRet = 0;
        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteVideosFromAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    /**
     * Deletes the named file in folderPath through the station. A return of 0 means the call did
     * not throw; photoListData is not filled.
     */
    public int deleteFile(PhotoListData photoListData,String folderPath, String name,QtsHttpCancelController controller){

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteFile(folderPath,name,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * editTitleV2 takes the title before the video argument, so the order differs from this
     * method's parameters. The station's result is not checked, and 0 means that no exception was
     * thrown.
     */
    public int editTitle(String folder, String video, String photoTitle,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editTitleV2(folder,photoTitle,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * editRatingV2 also takes the rating before the video argument. The return code reflects only
     * the handle, firmware and exception checks.
     */
    public int editRating(String folder, String video, String rating,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editRatingV2(folder,rating,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * editDescriptionV2 receives folder, description and video in that order; the return code
     * reflects only the handle, firmware and exception checks.
     */
    public int editDescription(String folder, String video, String description,String username,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editDescriptionV2(folder,description,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Unlike the other edit methods, the station's boolean result is used here: true gives 0 and
     * false gives -1.
     */
    public int editTag(String folder, String video, String tag, boolean isUTF8,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                {
                    if(photoStation.editTagV2(folder,tag,video,isUTF8,controller))
                        mRet = 0;
                    else
                        mRet = -1;
                }
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    public int editColorLabel(String folder, String video, String color,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // A false result from the V2 call or an exception sets -1. The video argument is
                // passed after the color.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    if(!photoStation.editColorLabelV2(folder,color,video,controller))
                        mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Removes a video from albumName; success is assumed when no exception is thrown.
     */
    public int removeVideoFromAlbum(PhotoListData photoListData,String albumName, String videoPath, String folderPath,QtsHttpCancelController controller) {
        mRet = 0;
        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeVideoFromAlbum(albumName,videoPath,folderPath,controller);
                else
                    mRet = -2;

            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Same as removeVideoFromAlbum, for any file path.
     */
    public int removeFileFromAlbum(PhotoListData photoListData,String albumName, String filePath, String folderPath,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeFileFromAlbum(albumName,filePath,folderPath,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Removes the named album from the given source; photoListData is not filled.
     */
    public int removeAlbum(PhotoListData photoListData, String name, String source, String folderPath,QtsHttpCancelController controller)
    {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeAlbum(name,source,folderPath,controller);
                else
                    mRet = -2;

            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Deletes a video, with the same codes as deleteFile.
     */
    public int deleteVideo(PhotoListData photoListData,String folderPath, String name,QtsHttpCancelController controller){
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteVideo(folderPath,name,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * Calls cleanFile with the list type and server path. The return code reflects only the
     * handle, firmware and exception checks.
     */
    public int cleanFile(PhotoListData photoListData, int list_Type,String server_Path,QtsHttpCancelController controller){

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.cleanFile(list_Type,server_Path,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param photoListData4Items
     * @param fileId
     * @param controller
     * @return
     */
    public int cleanAllFile(PhotoListData photoListData4Items, int fileId, QtsHttpCancelController controller) {
        // Same pattern with the file id: -2 for a missing handle or a rejected firmware, -1 on an
        // exception, otherwise 0.
        mRet = 0;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.cleanAllFile(fileId, controller);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;

    }
    /**
     * @param time
     * @param week
     * @param option
     * @param controller
     * @return
     */
    public int delete(String time, String week, String[] option, QtsHttpCancelController controller) {
        // Forwards time, week and option unchanged to the station's delete.
        mRet = 0;
        QCL_Session wrapperSession = null;

        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.delete(time, week, option, controller);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }
    
    /**
     * 
     * @param photoListData4Items
     * @param fileName
     * @param folder
     * @param controller
     * @return
     */
    public int recoverFile(PhotoListData photoListData4Items, int fileName, String folder, QtsHttpCancelController controller) {
        // Passes the int fileName and the folder to recoverFile, with the same return codes as
        // cleanAllFile.
        mRet = 0;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.recoverFile(fileName, folder, controller);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * search
     * @param photoListData4Items
     * @param folder
     * @param name
     * @param mfileName
     * @param width
     * @param endTime
     * @param endWeek
     * @param controller
     * @return
     */
    public int searchFile(PhotoListData photoListData4Items, String folder, String name, String mfileName, int width, String endTime, String endWeek, QtsHttpCancelController controller) {
        // Runs the search and copies the returned list into photoListData4Items. The output object
        // is left untouched when -2 or -1 is returned.
        mRet = 0;
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    PhotoListData paSource = hPhotoStation.searchFile(folder, name, mfileName ,width, endTime, endWeek, controller);
                    photoListData4Items.set(paSource);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param sourceAlbumListXML
     * @param name
     * @param pszModuleClass
     * @param folder
     * @param type
     * @param convertMode
     * @param width
     * @param keepConversationMode
     * @param endTime
     * @param controller
     * @return
     */
    @Deprecated
    public int searchAlbum(PhotoAlbumData sourceAlbumListXML, String name, String pszModuleClass, String folder, int type, int convertMode, String width, Boolean keepConversationMode, String endTime, QtsHttpCancelController controller) {
        // Marked deprecated. Unlike the other list wrappers it has no firmware check, so -2 comes
        // only from a missing handle.
        mRet = 0;
        PhotoStation hPhotoStation = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                    PhotoAlbumData result = hPhotoStation.searchAlbumListXML(name, pszModuleClass, folder, type, convertMode, width,keepConversationMode, endTime, controller);
                    sourceAlbumListXML.set(result);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    /**
     * @param sourceListXML
     * @param path
     * @param setting
     * @param week
     * @param time
     * @param controller
     * @return
     */
    public int getFileListXML(PhotoListData sourceListXML, String path, String setting, String week, String time, QtsHttpCancelController controller) {
        // Copies the station's file list into sourceListXML after the firmware check.
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getFileListXML(path, setting, week, time, controller);
                    sourceListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    /**
     * @param photoListData4Items
     * @param formatArgs
     * @param option
     * @param width
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param pszModuleClass
     * @param controller
     * @return
     */
    public int getAlbumPhotoVideoListXML(PhotoListData photoListData4Items, int formatArgs, int option, String width, String setting, String week, String time, String endTime, String pszModuleClass, QtsHttpCancelController controller) {
        // Same pattern for the album photo and video list.
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getAlbumPhotoVideoListXML(formatArgs, option, width, setting, week, time, endTime, pszModuleClass, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }
    
    /**
     * 
     * @param photoListData4Items
     * @param option
     * @param formatArgs
     * @param width
     * @param setting
     * @param endTime
     * @param time
     * @param controller
     * @return
     */
    public int getFolderViewListXML(PhotoListData photoListData4Items, String option, String formatArgs, String width, String setting, int endTime, String time, QtsHttpCancelController controller) {
        // endTime is an int here and is passed on as given; the result is copied into
        // photoListData4Items.
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getFolderViewListXML(option, formatArgs, width, setting, endTime, time, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param photoListData4Items
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param formatArgs
     * @param controller
     * @return
     */
    @Deprecated
    public int getAllPhotoListXML(PhotoListData photoListData4Items, String setting, String week, String time, String endTime, int formatArgs, QtsHttpCancelController controller) {
        // Marked deprecated; copies the full photo list after the firmware check.
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getAllPhotoListXML(setting, week, time, endTime, formatArgs, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }


    /**
     * sortType 1 and 2 map to "1" and "2", and anything else to "0". order 0 maps to "photos", 1
     * to "videos" and anything else to "allMedia". Example: sortType 2 and order 1 request
     * "videos" sorted by "2", 99 items from startIdx. Without a handle, or on an exception, the
     * returned object has status -1.
     */
    public PhotoListData getContentList(int sortType, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        String sortOption = "0";
        switch(sortType) {
            case 1:
                sortOption = "1";
                break;
            case 2:
                sortOption = "2";
                break;
        }


        String folderViewOption = "allMedia";
        switch(order) {
            case 0:
                folderViewOption = "photos";
                break;
             case 1:
                 folderViewOption = "videos";
                 break;
        }

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getListContent(folderViewOption, sortOption, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    /**
     * A non-empty filter is URL-encoded and appended to setting as "&d=..."; with a null setting
     * it becomes the whole setting. Example: setting "s" and filter "a b" give "s&d=a%20b". Java
     * always supports UTF-8, so the encoding catch does not run in practice.
     */
    public PhotoListData getTimelineContentList(int sortType, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                combileSettingTime = timeQueryString;
            }
        }

        return getContentList(sortType, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    /**
     * Lists a folder, 99 items from startIdx. A missing handle or an exception returns an object
     * with status -1.
     */
    public PhotoListData getFileList(String path, String folderViewOption, String searchString, String keyword, String sortType, int startIdx, QtsHttpCancelController controller) {

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                ret = hPhotoStation.getFolderList(path, folderViewOption, searchString, keyword, sortType, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    /**
     * sortType 6 asks for "facePhotos". sortTypes 4, 5, 7, 8, 9 and 10 ask for "albumPhotos" with
     * order 0, "albumVideos" with order 1 and "allMedia" otherwise. Any other sortType returns the
     * status -1 object without a request, although a session has already been acquired.
     */
    public PhotoListData getAlbumContentList(int sortType, String folderarg, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        String sortOption = "allMedia";
        switch(sortType) {
            case 6:
                sortOption = "facePhotos";
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                switch(order) {
                    case 0:
                        sortOption = "albumPhotos";
                        break;
                    case 1:
                        sortOption = "albumVideos";
                        break;
                }
                break;
            default:
                // other album types have no content list
                return ret;
        }

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumContentList(sortOption, folderarg, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;

    }

    /**
     * Same filter handling as getTimelineContentList: "&d=" plus the encoded filter is appended to
     * setting before the sortType overload is called.
     */
    public PhotoListData getAlbumContentList(int sortType, String folderarg, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                combileSettingTime = timeQueryString;
            }
        }

        return getAlbumContentList(sortType, folderarg, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    /**
     * A non-empty personId always asks for "facePhotos" and ignores order. Otherwise order 0 and 1
     * choose album photos and videos, and any other order "allMedia".
     */
    public PhotoListData getAlbumContentList(String personId, String folderValue, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        String sortOption = "allMedia";

        if (personId != null && !personId.isEmpty()) {
            sortOption = "facePhotos";
        }
        else {

            switch(order) {
                case 0:
                    sortOption = "albumPhotos";
                    break;
                case 1:
                    sortOption = "albumVideos";
                    break;
            }
        }

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumContentList(sortOption, folderValue, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;

    }

    /**
     * Appends the encoded filter to setting and calls the personId overload.
     */
    public PhotoListData getAlbumContentList(String personId, String folderValue, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                combileSettingTime = timeQueryString;
            }
        }

        return getAlbumContentList(personId, folderValue, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    /**
     * The trash list is always sorted by time in descending order and fetched 99 items at a time
     * from startIdx.
     */
    public PhotoListData getTrashList(String searchStringWithNoCode, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getTrashListContent("time", "DESC", searchStringWithNoCode, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    /**
     * Picks the timeline kind from sortType and order: 6 gives "faceTimeline"; 4, 5, 7, 8 and 10
     * give "timeline-p" or "timeline-v" for order 0 or 1; 9 gives the import variants, with order
     * 2 giving "timeline-import". Examples: sortType 9 with order 1 gives "timeline-import-v", and
     * sortType 4 with order 2 keeps "timeline". Any other sortType returns status -1 before a
     * session is acquired.
     */
    public PhotoTimelineListData getAlbumTimelineCountList(int sortType, int order, String filterString, String folderarg, String path, QtsHttpCancelController controller) {
        PhotoTimelineListData ret = new PhotoTimelineListData();
        ret.setStatus(-1);

        String sortOption = "timeline";
        switch(sortType) {
        case 6:
            sortOption = "faceTimeline";
            break;
        case 4:
        case 5:
        case 7:
        case 8:
        case 10:
            switch(order) {
            case 0:
                sortOption = "timeline-p";
                break;
            case 1:
                sortOption = "timeline-v";
                break;
            }
            break;
        case 9:
            switch(order) {
            case 0:
                sortOption = "timeline-import-p";
                break;
            case 1:
                sortOption = "timeline-import-v";
                break;
            case 2:
            	sortOption = "timeline-import";
            	break;
            }
            break;
        default:
            // other album types have no timeline
            return ret;
        }

        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumTimelineCountList(sortOption, filterString, folderarg, path, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    /**
     * sortType 1 and 2 map to "1" and "2", otherwise "0". order 0 and 1 map to "timeline-p" and
     * "timeline-v", otherwise "timeline". A missing handle or an exception returns status -1.
     */
    public PhotoTimelineListData getTimelineCountList(int sortType, int order, String filterString, String folderarg, QtsHttpCancelController controller) {

        String sortTypeOption = "0";
        switch(sortType) {
        case 1:
            sortTypeOption = "1";
            break;
        case 2:
            sortTypeOption = "2";
            break;
        }

        String sortOption = "timeline";
        switch(order) {
        case 0:
            sortOption = "timeline-p";
            break;
        case 1:
            sortOption = "timeline-v";
            break;
        }

        PhotoTimelineListData ret = new PhotoTimelineListData();
        ret.setStatus(-1);

        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getTimelineCountList(sortOption, sortTypeOption, filterString, folderarg, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }
    /**
     * Nothing is returned, and a missing handle or a failure is only logged, so the caller cannot
     * tell whether the rotation was saved.
     */
    public void saveRotate(String fileName, String folder, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());
        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    hPhotoStation.rotatePhoto(fileName, folder, controller);  
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * @param timelineCountListInfoXML
     * @param formatArgs
     * @param setting
     * @param width
     * @param path
     * @param controller
     * @return
     */
    public int getTimelineCountListXML(PhotoTimelineListData timelineCountListInfoXML, int formatArgs, String setting, String width, String path, QtsHttpCancelController controller) {
        // Copies the timeline counts into timelineCountListInfoXML after the firmware check.
        mRet = 0;
        PhotoTimelineListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getTimelineCountListXML(formatArgs, setting, width, path, controller);
                    timelineCountListInfoXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineListXML
     * @param option
     * @param formatArgs
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param controller
     * @return
     */
    public int getTimelineItemListXML(PhotoListData timelineListXML, int option, int formatArgs, String setting, String week, String time, String endTime, QtsHttpCancelController controller) {
        // Same pattern for timeline items.
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getTimelineItemListXML(option, formatArgs, setting, week, time, endTime, controller);
                    timelineListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineCountListInfoXML
     * @param sortFlag
     * @param name
     * @param pszModuleClass
     * @param width
     * @param end
     * @param controller
     * @return
     */
    public int searchTimelineCountListXML(PhotoTimelineListData timelineCountListInfoXML, int sortFlag, String name, String pszModuleClass, String width, String end, QtsHttpCancelController controller) {
        // Search counterpart of getTimelineCountListXML.
        mRet = 0;
        PhotoTimelineListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.searchTimelineCountListXML(sortFlag, name, pszModuleClass, width, end, controller);
                    timelineCountListInfoXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineListXML
     * @param option
     * @param formatArgs
     * @param setting
     * @param week
     * @param time
     * @param pszModuleClass
     * @param endTime
     * @param controller
     * @return
     */
    public int searchTimelineItemListXML(PhotoListData timelineListXML, int option, int formatArgs, String setting, String week, String time ,String pszModuleClass,String endTime, QtsHttpCancelController controller) {
        // Search counterpart of getTimelineItemListXML.
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.searchTimelineItemListXML(option, formatArgs, setting, week, time ,pszModuleClass,endTime, controller);
                    timelineListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param albumListXML
     * @param setting
     * @param option
     * @param formatArgs
     * @param sortReverse
     * @param keepConversationMode
     * @param controller
     * @return
     */
    @Deprecated
    public int getAlbumListXML(PhotoAlbumData albumListXML, String setting, int option, int formatArgs, boolean sortReverse, boolean keepConversationMode, QtsHttpCancelController controller) {
        // Marked deprecated and has no firmware check; -2 comes only from a session without a
        // handle.
        mRet = 0;
        PhotoAlbumData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                    resultList = hPhotoStation.getAlbumListXML(setting, option, formatArgs, sortReverse, keepConversationMode, controller);
                    albumListXML.set(resultList);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

	/**
	 * Get album list pagination.
	 *
	 * @param filter        Album filter.
	 * @param offset        Offset for querying.
	 * @param limit         Max number of albums returned.
	 * @param controller QtsHttpCancelController
	 * @return album data, status -1 if no Photo Station session is available.
	 */
	public PSAlbumData getAlbumList(String filter,int offset,int limit, QtsHttpCancelController controller)
	{
		// The session's handle is read in one expression. Albums come back in a fixed sort with no
		// subfolder, and a missing handle or an exception gives status -1.
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		PSAlbumData PSAlbumData = new PSAlbumData();
		PSAlbumData.setStatus(-1);
		if (photostationOperation != null){
			try {
				PSAlbumData = photostationOperation.getAlbumList(filter,"ASC","name",null,offset,limit, controller);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return PSAlbumData;
	}


	/**
	 * Passes the sort field, direction and subfolder path through as given.
	 */
	public PSAlbumData getAlbumList(String filter,String sortField,String sortDirection,String subFolderPath,int offset,int limit, QtsHttpCancelController controller)
	{
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		PSAlbumData PSAlbumData = new PSAlbumData();
		PSAlbumData.setStatus(-1);
		if (photostationOperation != null){
			try {
				PSAlbumData = photostationOperation.getAlbumList(filter,sortField,sortDirection,subFolderPath,offset,limit, controller);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return PSAlbumData;
	}


	/**
	 * Get album count.
	 *
	 * @param filter        Album filter.
	 * @param controller QtsHttpCancelController
	 * @return album count, -1 on failure.
	 */
	public int getAlbumCount(String filter,QtsHttpCancelController controller)
	{
		// There is no null check on the handle. A session without one makes getAlbumCount throw
		// NullPointerException inside the try, and -1 is returned.
		int ret = -1;
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		try {
			ret = photostationOperation.getAlbumCount(filter, controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Check whether the server can transcode videos.
	 *
	 * @return transcode capability, 0 on failure.
	 */
	public int isCanVideoTranscode(QtsHttpCancelController commandResultController)
	{
		// Same shape as getAlbumCount: a missing handle or any exception yields 0.
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,commandResultController.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");
		int canVideoTranscode = 0;
		try {
			canVideoTranscode = photostationOperation.isCanVideoTranscode(mServer,commandResultController);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return canVideoTranscode;
	}

	/**
	 * Get video list of album.
	 *
	 * @param photoListData PhotoListData
	 * @param albumId       Target album id.
	 * @param sortField     Customize the sort name.
	 * @param sortDirection Customize the sort order.
	 * @param subFolderPath Information about subfolder path if any.
	 * @param offset        Offset for querying.
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllVidoeListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection,String subFolderPath,int offset, QtsHttpCancelController controller)
	{
		// Copies the album's video list into photoListData after the firmware check.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllVideoListXML(albumId,sortField,sortDirection,subFolderPath,offset, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}

	/**
	 * Get media list of album or search result.
	 *
	 * @param photoListData PhotoListData
	 * @param albumId       Target album id.
	 * @param sortField     Customize the sort name.
	 * @param sortDirection Customize the sort order.
	 * @param subFolderPath Information about subfolder path if any.
	 * @param offset        Offset for querying.
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllMediaListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection, String subFolderPath, int offset, QtsHttpCancelController controller)
	{
		// Same for the whole media list of an album or a search result.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllMediaListXML(albumId,sortField,sortDirection,subFolderPath,offset, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}

	/**
	 * Get Recently list.
	 *
	 * @param photoListData    PhotoListData
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllRecentlyListXML(PhotoListData photoListData, int limit, String type, String recentlyDateType, String sortField,String sortDirection, String subFolderPath, int offset, QtsHttpCancelController controller)
	{
		// Asks for the recent list from offset with a page of 99; limit, type and date type are
		// passed on as given.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllRecentlyListXML(limit,type,recentlyDateType,sortField,sortDirection,subFolderPath,offset,99, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}


	/**
	 * Copies the trash list for albumId, with the same codes as the other list wrappers.
	 */
	public int getTrashListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection,String subFolderPath,int offset, QtsHttpCancelController controller)
	{
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getTrashListXML(albumId,sortField,sortDirection,subFolderPath,offset,controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}


	/**
	 * URLEncoder encodes a space as "+" and a literal plus as "%2B", so every "+" left in its
	 * output stands for a space and becomes "%20". Example: "a+b" gives "a%20b". A null str throws
	 * NullPointerException.
	 */
	public static String replaceBlank(String str) {
		if(str.contains("+")) {
			return str.replace("+", "%20") ;
		}
		return str ;
	}

	/**
	 * Returns the trimmed text of the first <version> inside the first <firmware> element, or ""
	 * when the document is null or any level is missing. Example: <firmware><version> 4.3.6
	 * </version></firmware> gives "4.3.6". normalize merges adjacent text nodes, so item(0) holds
	 * the whole text.
	 */
	public static String parseFirmwareVersion(Document doc)
	{
		String firmewareVersion = "";
		if(doc != null){
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
			// get <firmware>
			NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
			if(firmwareNodeList != null) {
				Element firmwareNode = (Element) firmwareNodeList.item(0);
				if (firmwareNode != null && firmwareNode.hasChildNodes()) {
					// get <version>
					NodeList versionNodeList = firmwareNode.getElementsByTagName("version");
					if( versionNodeList != null) {
						Element versionNode = (Element) versionNodeList.item(0);
						if(versionNode != null) {
							NodeList versionNodeList2 = versionNode.getChildNodes();
							if(versionNodeList2 != null && versionNodeList2.item(0) != null){
								String Version = versionNodeList2.item(0).getNodeValue();
								DebugLog.log("Firmware Version: " + Version);
								firmewareVersion = (Version != null ? Version.trim() : "");
							}else{
								DebugLog.log( "versionNodeList or versionNodeList.item(0) is null! wth!?");
							}
						} else {
							DebugLog.log("versionNode is null! wth!?");
						}
					}else{
						DebugLog.log("versionNodeList is null! wth!?");
					}
				}
			}
		}else{
			DebugLog.log( "doc is null! wth!?");
		}
		return firmewareVersion;
	}

	/**
	 * Checks a saved session with two requests: authLogin.cgi with the system sid, whose outcome
	 * does not decide the result, then utility.php lastUpdate with the PhotoStation sid. A status
	 * tag of 0 refreshes the verified period, sets code 0 and returns true. Any other status sets
	 * 3 and returns false, and an empty reply or an exception sets 2 and returns false.
	 */
	@Override
	public boolean verify(QCL_Session session,QBW_CommandResultController commandResultController) {
		DebugLog.log("verify start");
		String response = "";
		String destUrl = "";
		try {
			destUrl = String.format((session.getSSL().equals("https://")?"https":"http")+"://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(),session.getPortInt(),session.getSystemSid());
			DebugLog.log("[Qphoto]---  destUrl: " + destUrl);
			ListController.getRequest(destUrl,session, commandResultController);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("verify fail:"+e.toString());
		}
		try {
			destUrl = String.format((session.getSSL().equals("https://")?"https":"http")+"://%s:%s/photo/api/utility.php?a=lastUpdate&sid=%s", session.getServerHost(),session.getPortInt(),session.getSid());
			DebugLog.log("[Qphoto]--- destUrl: " + destUrl);
			response = ListController.getRequest(destUrl,session, commandResultController);
			DebugLog.log("[Qphoto]--- response: " + response.toString());
			if(response!= null && response.length()>0){
				QCL_CommonFunctions cf = new QCL_CommonFunctions(response.toString());
				String status_result = cf.getTagValue("status");
				DebugLog.log("[Qphoto]---photostation verify status:"+status_result);
				if(Integer.parseInt(status_result) == 0){
					session.setVerifiedPeriod(SystemClock.uptimeMillis());
					if( commandResultController != null)
						commandResultController.setErrorCode(0);
					return true;
				}else{
					DebugLog.log("[Qphoto]---photostation verify false, start to login() again");
					if( commandResultController != null)
						commandResultController.setErrorCode(3);
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("verify photo fail:"+e.toString());
		}
		if( commandResultController != null)
			commandResultController.setErrorCode(2);
		return false;
	}

	/**
	 * Get selectable volume is available or not.
	 */
	@Override
	public boolean isInstallStationVolumeSelectable( QBW_CommandResultController commandResultController) {
		DebugLog.log("[Qphoto]---photo station getVolumeForInstallStation()");
		QtsHttpCancelController apiManager = new QtsHttpCancelController();

		if ( qtshHttpSystem == null || !qtshHttpSystem.getSystemInfo().isHAL() ) {
			return false;
		}
		try {

			ArrayList<SYSAvailableAppEntry> AvaliableAPPList = qtshHttpSystem.getAvailableAppsList(apiManager);

			for ( int i = 0; i < AvaliableAPPList.size(); i++ )
			{
				if ( AvaliableAPPList.get(i).getQpkgName().equalsIgnoreCase("PhotoStation") ) {
					if ( AvaliableAPPList.get(i).getInstallToVolumeSelectable() == 1 || AvaliableAPPList.get(i).getInstallToVolumeSelectable() == 3) {
						break;
					}else{
						return false;
					}
				}
			}

			int iMultiVol = 0;
			// With ZFS support every storage pool becomes one entry labelled with its pool id.
			// Without ZFS, volumes with status 0 or above are used, and only when the list holds
			// more than one volume. Example: two pools give true, while one pool gives false.
			if( qtshHttpSystem.isZfsSupport() ){
				ArrayList<StorageSnapshotsPoolInfo> poolInfolist = qtshHttpSystem.getStorageSnapshotsPoolInfoList(apiManager);
				if ( poolInfolist != null ) {

					Iterator<StorageSnapshotsPoolInfo> poolIndex = poolInfolist.iterator();
					while (poolIndex.hasNext()) {
						StorageSnapshotsPoolInfo poolInfo = poolIndex.next();

						QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo(true);

						String poolVolumeDisplayName = "";
						try {
							// If the string resource cannot be read, the label stays "" and the
							// pool is still counted.
							poolVolumeDisplayName = mContext.getString(R.string.storage_pool)+" :"+ poolInfo.getPoolID();
						} catch (Exception e) {

						}
						volumeInfo.setVolumeLabel(poolVolumeDisplayName);
						volumeInfo.setVolumeNumber(poolInfo.getPoolID());
						commandResultController.setVolumeInfoArrayList(volumeInfo);
						iMultiVol++;
					}

				}
			}else{
				ArrayList<SYSVolumeInfo> sysVolumeInfo = qtshHttpSystem.getVolumeInfo(apiManager);
				if(sysVolumeInfo != null && sysVolumeInfo.size() > 1) {
					for(int i=0; i < sysVolumeInfo.size(); i++){
						if( sysVolumeInfo.get(i).getVolumeStatus() >= 0 ) {
							QCL_VolumeInfo VolumeInfo = new QCL_VolumeInfo();
							VolumeInfo.setVolumeLabel(sysVolumeInfo.get(i).getVolumeLabel());
							VolumeInfo.setVolumeNumber(sysVolumeInfo.get(i).getVolumeNumber());
							commandResultController.setVolumeInfoArrayList(VolumeInfo);
							iMultiVol++;
						}
					}
				}
			}

			if ( iMultiVol > 1 ) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}





	/**
	 * Installs a QPKG of the given type through the system handle kept by the result controller,
	 * then polls its status every 3 s until it finishes or fails. Returns true only after status
	 * 5. Lost network gives code 257, an exception outside the poll gives 258, and a missing
	 * handle gives 258.
	 */
	private boolean installQPKG(QBW_CommandResultController commandResultController,Handler handler,int qpkgType,String path,int commandType)
	{
		DebugLog.log("[Qphoto]--- QPKG installStation() qpkgType: " + qpkgType);
		long postTime  = System.currentTimeMillis();
		boolean isSuccess = false;
		QtsHttpCancelController apiManager = new QtsHttpCancelController();

		qtshHttpSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
		if ( qtshHttpSystem != null ) {
			try {
				commandResultController.setStationInstallStatus(1);
				// 1, get QPKG Status
				SYSAppCenterQPKGEntry sysqpkg = new SYSAppCenterQPKGEntry();
				sysqpkg.setQpkgType(qpkgType);
				// The entry returned by this first query is used both to start the install and for
				// every status query in the loop.
				SYSAppCenterQPKGEntry mSysqpkg = qtshHttpSystem.getQPKGStatus(sysqpkg,apiManager);
				// 2, QPKG Install Status
				isSuccess = qtshHttpSystem.installQPKG(mSysqpkg,path,apiManager);
				if ( isSuccess ) {
					while (true) {
						SYSAppCenterQPKGEntry qpkg;
						try {
							if(!QCL_NetworkCheck.isNetworkAvailable(mContext)){
								commandResultController.setErrorCode(257);
								isSuccess = false;
								break;
							}
							// the status is always queried with the entry returned before installing
							qpkg = qtshHttpSystem.getQPKGStatus(mSysqpkg,apiManager);
							DebugLog.log("[Qphoto]---installQPKG station installStation() status: "+qpkg.getQpkgStatus());
							// 5: installation finished
							if (qpkg.getQpkgStatus() == 5) {
								isSuccess = true;
								break;
							}
							switch (qpkg.getQpkgStatus()) {
								case 0:
									DebugLog.log("installQPKG: queue");
									commandResultController.setStationInstallStatus(2);
									break;
								case 1:
									DebugLog.log("installQPKG: download: "+qpkg.getQpkgDownloadPercent()+"%");
									commandResultController.setStationInstallStatus(3);
									if ( qpkg.getQpkgDownloadPercent() != -1)
										commandResultController.setStationDownloadingProgress( qpkg.getQpkgDownloadPercent() );
									break;
								case 2:
									DebugLog.log("installQPKG: download complete");
									commandResultController.setStationInstallStatus(4);
									break;
								case 3:
									DebugLog.log("installQPKG: install: "+qpkg.getQpkgInstallPercent()+"%");
									commandResultController.setStationInstallStatus(5);
									if ( qpkg.getQpkgInstallPercent() != -1)
										commandResultController.setStationInstallingProgress( qpkg.getQpkgInstallPercent() );
									break;
								default:
									DebugLog.log("installQPKG: unknown");
									commandResultController.setStationInstallStatus(0);
									break;
							}
							// Message 10 is sent to the Handler after each non-final poll, and
							// then the thread sleeps 3 s. Any exception here, including an
							// interrupt during the sleep, ends the loop with false.
							handler.sendEmptyMessage(10);
							Thread.sleep(3000);
						} catch (Exception e) {
							isSuccess = false;
							break;
						}

						DebugLog.log("installQPKG qpkg status:"+qpkg.getQpkgStatus());
						// Statuses 0 to 3 keep polling. Any other status except 5, such as -1 or
						// 4, ends with false and no error code.
						if( qpkg.getQpkgStatus() == 1 ||
								qpkg.getQpkgStatus() == 3 ||
								qpkg.getQpkgStatus() == 0 ||
								qpkg.getQpkgStatus() == 2)
							continue;
						else {
							isSuccess = false;
							break;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if( commandResultController != null)
					commandResultController.setErrorCode(258);
				isSuccess = false;
			}
		}else{
			//Get device session fail.
			if( commandResultController != null)
				commandResultController.setErrorCode(258);
		}
		long elapsedTime  = System.currentTimeMillis() - postTime;
		DebugLog.log("[Qphoto]---installQPKG() time: " + elapsedTime + "ms ,result: " + isSuccess);

		return isSuccess;
	}

	/**
	 * Installs QPKG type 10 with an empty path through installQPKG.
	 */
	public boolean installMMC(Object param, String path, QBW_CommandResultController commandResultController, Handler handler)
	{
		return installQPKG(commandResultController,handler, 10,"", 11);
	}
	/**
	 * When the firmware passes validNASFWversion against "4.4.1", the type 10 QPKG is installed if
	 * missing and enabled when getMMCEnableStatus is not 6. A failure of either returns false
	 * before the station is installed. Then QPKG type 1 is installed from path, with a 10 s wait
	 * afterwards when the type 10 package was installed or enabled here.
	 */
	@Override
	public boolean installStation(Object param, String path, QBW_CommandResultController commandResultController, Handler handler)
	{
		qtshHttpSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
		boolean isSuccess = false;
		boolean delay = false;

		if ( qtshHttpSystem != null ) {
			//Install MMC first if firmware supports it
			if(QCL_FirmwareParserUtil.validNASFWversion("4.4.1",qtshHttpSystem.getFWversion())){
				QtsHttpCancelController apiManager = new QtsHttpCancelController();
				// getQpkgStatus reads the static handle that was just set from the controller, so
				// the query goes to the NAS that the controller belongs to.
				SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(apiManager, 10);
				if(qpkgStatus !=null){
					DebugLog.log("[Qphoto]--- installStation MMC install status> "+qpkgStatus.isInstalled());
					//Install MMC
					if(!qpkgStatus.isInstalled()){
						delay = installMMC(param, path, commandResultController, handler);
						// When installMMC returns true it sets delay, so the 10 s wait also
						// follows a fresh install that needed no enabling.
						if(!delay) return delay;
					}
					//Enable MMC
					int MMCstatus = getMMCEnableStatus(commandResultController);
					if( 6 != MMCstatus){
						if(!enableMMC(param, commandResultController, handler))
							return false;
						delay = true;
					}


				}
			}
		}
		try {
			isSuccess = installQPKG(commandResultController,handler, 1,path, 10);

			if(delay){
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * DMC calls need firmware that passes the "4.2.0" check rather than "4.0.0". Renderers are
	 * appended to renderList, so existing entries are kept.
	 */
	public int getDmcRenderlist(ArrayList<QCL_RenderDeviceInfo> renderList, QtsHttpCancelController commandResultController) {

		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, commandResultController.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0",session.getFirmwareVersion())) {
					renderList.addAll(photostationOperation.getDmcRenderList(commandResultController));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}

    /**
     * Copies the player status for dmcId into dmcPlayerStatus, with the same "4.2.0" gate and
     * codes as getDmcRenderlist.
     */
    public int getDmcPlaybackStatus(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    dmcPlayerStatus.setDmcPlayerStatus(ps.getDmcPlaybackStatus(dmcId, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Appends up to fetchCount entries of the player's list, starting at startIndex, to
     * dmcPlayList.
     */
    public int getDmcPlayList(ArrayList<QCL_MediaEntry> dmcPlayList, String dmcId, int startIndex, int fetchCount, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    dmcPlayList.addAll(ps.getDmcPlayList(dmcId, startIndex, fetchCount, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Each entry becomes "type|id"; for example, an entry with media type "T" and id "12" becomes
     * "T|12". The array overload then sends the list with selectedIndex.
     */
    public int dmcSetPlayContent(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, ArrayList<QCL_MediaEntry> playList, int selectedIndex, QtsHttpCancelController cancelController){
        String[] dmcPlayList = new String[playList.size()];
        for(int i =0;i<playList.size();i++){
            dmcPlayList[i] = playList.get(i).getMediaType()+"|"+playList.get(i).getId();
        }
        return dmcSetPlayContent(dmcPlayerStatus, dmcId, dmcPlayList, selectedIndex, cancelController);
    }

    /**
     * The player status returned by the station is written into dmcPlayerStatus; the "4.2.0" gate
     * applies.
     */
    public int dmcSetPlayContent(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, String[] dmcPlayList, int selectedIndex, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    dmcPlayerStatus.setDmcPlayerStatus(ps.dmcSetPlayContent(dmcId, dmcPlayList, selectedIndex, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * The player commands below share one shape. Each acquires the session, requires the handle
     * and the "4.2.0" firmware check, forwards dmcId and any argument, and returns 0, -1 on an
     * exception or -2.
     */
    public int dmcPlay(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPlay(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcStop(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcStop(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcPause(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPause(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcNext(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcNext(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcPrevious(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPrevious(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * seekPos is passed through as a long with no range check here.
     */
    public int dmcSeek(String dmcId, long seekPos, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcSeek(dmcId, seekPos, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * index is forwarded as given; no bounds check against the play list is made here.
     */
    public int dmcJump(String dmcId, int index, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcJump(dmcId, index, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcSetPlayMode(String dmcId, int action, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcSetPlayMode(dmcId, action, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * The interval is forwarded unchanged as a long.
     */
    public int dmcSetSlideShowInterval(String dmcId, long interval, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcSetSlideShowInterval(dmcId, interval, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * volume is forwarded without clamping.
     */
    public int dmcVolume(String dmcId, int volume, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcVolume(dmcId, volume, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    /**
     * Clears the player's play list, with the same codes as the other DMC commands.
     */
    public int dmcRemovePlayList(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcRemovePlayList(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Appends the folder setting entries to folderList, behind the "4.0.0" gate the album methods
     * use.
     */
    public int getFolderSetting(ArrayList<String> folderList, QtsHttpCancelController cancelController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    folderList.addAll(ps.getFolderSetting(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Faces are appended only when the result controller's error code is 1 after the request. Any
     * other code leaves faceItemList unchanged while the method still returns 0.
     */
    public int getFaceInPhoto(ArrayList<FaceItem> faceItemList, String photoID, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    ArrayList<FaceItem> items = ps.getFaceInPhoto(photoID, cancelController);
                    if (cancelController.getCommandResultController().getErrorCode() == 1){
                        faceItemList.addAll(items);
                    }
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    /**
     * Appends the camera brands to cameraBrandList.
     */
    public int getCameraBrand(ArrayList<String> cameraBrandList, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    cameraBrandList.addAll(ps.getCameraBrand(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    /**
     * Appends the tags to tagList.
     */
    public int getTagList(ArrayList<String> tagList, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    tagList.addAll(ps.getTagList(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    /**
     * Returns null when there is no handle, when the firmware check fails, when the call throws or
     * when the token's status is not 1. Only a token with status 1 is returned.
     */
    public PSWebSocketToken getWebSocketToken(QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSWebSocketToken result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                result = ps.getWebSocketToken(cancelController);
            }catch (Exception e){
                e.printStackTrace();
                return result;
            }

            if(result.getStatus()!= 1){
                return null;
            }
        }
        return result;
    }

    /**
     * Success here is status 0, not 1 as for the token. A null result or any other status returns
     * null, as do a missing handle, a rejected firmware and an exception.
     */
    public PSItemInfoResponse getMediaInfo(String id, String type, String act, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSItemInfoResponse result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                result = ps.getItemInfo(id, type, act, cancelController);
            }catch (Exception e){
                e.printStackTrace();
                return result;
            }

            if(result== null || result.getStatus()!= 0){
                return null;
            }
        }
        return result;
    }

    /**
     * Only status "-6" turns the result into null; other statuses, including error values, are
     * returned for the caller to check. A missing handle, a rejected firmware or an exception also
     * give null.
     */
    public PSVideoInstantUploadResponse checkVideoInstantUploadStatus(String uploadId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSVideoInstantUploadResponse result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                result = ps.checkVideoInstantUploadStatus(uploadId, cancelController);
            }catch (Exception e){
                e.printStackTrace();
                return result;
            }

            if(result != null && result.getStatus() != null && result.getStatus().equals("-6")){
                return null;
            }
        }

        return result;
    }

    /**
     * HLS calls need the "4.2.0" firmware check; cinfo and sid go to the station unchanged.
     */
    public int keepHLSAlive(String cinfo, String sid, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.keepHLSAlive(cinfo, sid, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Stops the HLS stream for cinfo and sid, with the same codes as keepHLSAlive.
     */
    public int stopHLSStream(String cinfo, String sid, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.stopHLSStream(cinfo, sid, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Queries QPKG type 1 with the controller's system handle, then queries again with the
     * returned entry when the network is up. Returns the raw QPKG status, or -1 when there is no
     * handle, no network (code 257) or an exception. Example: status 3 with install percent 40
     * sets install status 5 and progress 40, and returns 3.
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController resultController) {
        DebugLog.log("[Qphoto]---PhotoStation getStationInstallStatus()");

        int stationInstallStatus = -1;
        QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {
            try {
                SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
                info.setQpkgType(1);
                info = qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
                if (info != null) {
                    try {
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            info = qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
                            switch (info.getQpkgStatus()) {
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    resultController.setStationInstallStatus(2);
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + info.getQpkgDownloadPercent() + "%");
                                    resultController.setStationInstallStatus(3);
                                    if (info.getQpkgDownloadPercent() != -1) {
                                        resultController.setStationDownloadingProgress(info.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 2:
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    resultController.setStationInstallStatus(4);
                                    break;
                                case 3:
                                    DebugLog.log("getStationInstallStatus: install: " + info.getQpkgInstallPercent() + "%");
                                    resultController.setStationInstallStatus(5);
                                    if (info.getQpkgInstallPercent() != -1) {
                                        resultController.setStationInstallingProgress(info.getQpkgInstallPercent());
                                    }
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    resultController.setStationInstallStatus(0);
                                    break;
                            }
                            DebugLog.log("[Qphoto]---PhotoStation getStationInstallStatus() status: "+info.getQpkgStatus());
                            stationInstallStatus = info.getQpkgStatus();
                        } else {
                            resultController.setErrorCode(257);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(resultController!=null){
                    resultController.setErrorCode(258);
                }
            }
        }else{
            if(resultController!=null){
                resultController.setErrorCode(258);
            }
        }
        return stationInstallStatus;
    }

    /**
     * When the firmware passes the "4.4.1" check, the type 10 QPKG is installed if missing and
     * enabled if getMMCEnableStatus is not 6; if either step fails the method returns false, and
     * message 13 is sent afterwards. The station QPKG of type 1 is then enabled. If the type 10
     * package was installed or enabled here, the thread waits 10 s before returning enableQPKG's
     * result.
     */
    @Override
    public boolean enableStation(Object object, QBW_CommandResultController resultController, Handler handler) {
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        boolean checkMMC = false;
        if (qtshHttpSystem != null) {
            QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
            if(QCL_FirmwareParserUtil.validNASFWversion("4.4.1",  qtshHttpSystem.getFWversion())) {
                SYSAppCenterQPKGEntry mmcInfo = getQpkgStatus(mQtsHttpCancelController, 10);
                if (mmcInfo != null) {
                    DebugLog.log("[Qphoto]--- enableStation MMC install status> " + mmcInfo.isInstalled());
                    if (!mmcInfo.isInstalled()) {
                        if(installMMC(object,"",resultController,handler)==false) {
                            return false;
                        }else{
                            checkMMC = true;
                        }
                    }
                    if (6 != getMMCEnableStatus(resultController)) {
                        if(enableMMC(object, resultController , handler)==false) {
                            return false;
                        }else {
                            checkMMC = true;
                        }
                    }
                    handler.sendEmptyMessage(13);
                }
            }
        }

        DebugLog.log("[Qphoto]---photostation enableStation()");
        boolean result = false;
        long start_time = System.currentTimeMillis();
        QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();

        // The handle is read from the controller again because installMMC, getMMCEnableStatus and
        // enableMMC each reassign the static field from it.
        system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {

            try {
                SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
                info.setQpkgType(1);
                result = qtshHttpSystem.enableQPKG(info, mQtsHttpCancelController);
                if (checkMMC) {
                    Thread.sleep(10000);
                }
            } catch (Exception e){
                e.printStackTrace();
                if(resultController!=null){
                    resultController.setErrorCode(258);
                }
            }
        } else {
            if(resultController!=null){
                resultController.setErrorCode(258);
            }
        }
        DebugLog.log("[Qphoto]---photostation() time: " + (System.currentTimeMillis() - start_time) + "ms ,result: " + result);
        return result;
    }

    /**
     * Returns 6 when the multimedia console status reports hf_enable 1, otherwise -1. No network
     * sets code 257, and an exception is only printed.
     */
    public int getMMCEnableStatus(QBW_CommandResultController resultController) {
        DebugLog.log("[Qphoto]--- getMMCEnableStatus()");
        int status = -1;
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {
            try {
                if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                    QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
                    MCStatusResult result = qtshHttpSystem.getMultimediaConsoleStatus(mQtsHttpCancelController);
                    if (result != null && result.getGlobalInfo() != null && result.getGlobalInfo().getHf_enable() == 1){
                        status = 6;//SUCCESS
                    }
                } else {
                    resultController.setErrorCode(257);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.log("[Qphoto]--- getMMCEnableStatus() status:" + status);
        return status;
    }

    /**
     * Message 12 is sent before the request. Returns true only when the reply to the enable
     * request reports hf_enable 1; a missing handle or an exception gives false.
     */
    public boolean enableMMC(Object object, QBW_CommandResultController resultController, Handler handler) {
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        boolean isEnable = false;
        DebugLog.log("[Qphoto]--- enableMMC()");
        try{
            if (qtshHttpSystem != null) {
                handler.sendEmptyMessage(12);
                QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
                MCStatusResult mcResult = qtshHttpSystem.enableOrDisableMultimediaConsole(true, mQtsHttpCancelController);
                if(mcResult != null && mcResult.getGlobalInfo() != null && mcResult.getGlobalInfo().getHf_enable() == 1)
                    isEnable = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        DebugLog.log("[Qphoto]--- enableMMC() result: " + isEnable);
        return isEnable;
    }

    /**
     * Returns the station information from the session's handle, or null when there is no handle
     * or the call throws.
     */
    public PhotoLoginInfo getStationInfo(QtsHttpCancelController mQtsHttpCancelCont) {
        mRet = 0;
        PhotoLoginInfo stationInfo = null;
        PhotoStation photoStation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelCont.getCommandResultController()).getExtraInfo("PhotoStation");
        if(photoStation != null) {
            try {
                stationInfo = photoStation.getStationInformation(mQtsHttpCancelCont);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stationInfo;
    }

    public void updateMMCRelatedInfo(QtsHttpCancelController mQtsHttpCancelController) {
        // refreshes the shares, Qsync and user home of the cached login info from the server
        PhotoLoginInfo stationInfo = getStationInfo(mQtsHttpCancelController);
        // The values are written onto the login info object returned by the session's handle;
        // nothing is sent back to the server.
        if(stationInfo != null) {
            PhotoStation photoStation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                PhotoLoginInfo photoLoginInfo = photoStation.getPhotoStaionLoginInfo();
                photoLoginInfo.setVideoShares(stationInfo.getPhotoShares());
                photoLoginInfo.setQsync(stationInfo.getQsync());
                photoLoginInfo.setUserHome(stationInfo.getUserHome());
            }
        }
    }

    /**
     * Sends every source even after one has failed. Returns true only when the handle exists and
     * every call succeeds, so an empty list returns true. An exception returns false.
     */
    public boolean setMMCStationSource(ArrayList<String> sourceList,QtsHttpCancelController mQtsHttpCancelController) {
        DebugLog.log("[Qphoto]---setMMCStationSource()");
        try{
            mRet = 0;
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                boolean result = true;
                for(String source : sourceList) {
                    if (!photoStation.setMMCSource(source, mQtsHttpCancelController)) {
                        result = false;
                    }
                }
                return result;
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Returns the station's result for adding the share folder, or false for a missing handle or
     * an exception.
     */
    public boolean createShareFolder(String folder_name , boolean isSecured , int accessRight, QtsHttpCancelController mQtsHttpCancelController){
        DebugLog.log("[Qphoto]---setMMCStationSource()");
        try{
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                return photoStation.addShareFolder(folder_name, isSecured, accessRight, mQtsHttpCancelController);
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Volumes come first in the list, then pools, each converted by CommonResource. A missing
     * handle, no info or an exception leaves the list empty rather than null.
     */
    public List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList(QtsHttpCancelController mQtsHttpCancelController){
        List<QBU_UserHomeFolderVolumePoolItem> volumePoolList = new ArrayList<>();
        try{
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                PSVolumeInfo volumeInfo = photoStation.getVolumeList(mQtsHttpCancelController);
                if(volumeInfo != null){
                    if(volumeInfo.volume_info != null && volumeInfo.volume_info.size() > 0){
                        for(PSVolumeInfo.volumeDetail volumeDetail : volumeInfo.volume_info){
                            QBU_UserHomeFolderVolumePoolItem item = CommonResource.convertVolumeItem(volumeDetail);
                            volumePoolList.add(item);
                        }
                    }
                    if(volumeInfo.pool_info != null && volumeInfo.pool_info.size() > 0){
                        for (PSVolumeInfo.poolDetail poolDetail : volumeInfo.pool_info){
                            QBU_UserHomeFolderVolumePoolItem item = CommonResource.convertPoolItem(poolDetail);
                            volumePoolList.add(item);
                        }
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
        return volumePoolList;
    }

    /**
     * Returns the station's share folder list, or null when the handle, the reply or its list is
     * missing, or on an exception.
     */
    public List<PSShareFolderInfo.fileItem> getMMCShareFolder(QtsHttpCancelController mQtsHttpCancelController) {
        DebugLog.log("[Qphoto]---getMMCShareFolder()");
        try{
            mRet = 0;
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                PSShareFolderInfo sharedList = photoStation.getShareFolderList(mQtsHttpCancelController);
                if(sharedList != null && sharedList.DataList != null) {
                    return sharedList.DataList;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean enableWebServer(Object object, QBW_CommandResultController resultController) {
        return false;
    }


    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int level, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int level, String sessionKey, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityInfo, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController resultController) {
        return null;
    }

    /**
     * Sends the second-step emergency mail to the controller's last IP and port. Returns 1 when
     * sent, -1 when the service is disabled and 0 on any other failure. The try count and limit
     * are then read from the server's system handle; they fall back to "0" when the handle is null
     * or reading throws, which includes the case where building the server failed.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController resultController) {
        String host = resultController.getLastConnectionIP();
        String port = resultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = resultController.getVlinkController();
        QtsHttpServer qtsHttpServer = null;
        int status = 0;
        try{
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(host , server);
            qtsHttpServer = CommonResource.generateQtsHttpServer(mContext , serverInfo , server , host , port , vlinkController);
            qtsHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM , new QtsHttpCancelController());
            status = 1;
        }catch (QtsHttp2StepMailFailedToSendException ee){
            // 2-Step Mail send fail.
            DebugLog.log(ee);
            ee.printStackTrace();
        }catch (QtsHttp2StepMailFailedServiceDisabledException ed){
            // 2-Step security service disable
            status = -1;
            DebugLog.log(ed);
            ed.printStackTrace();
        }catch (Exception e) {
            // 2-step security emergency code send fail.
            DebugLog.log(e);
            e.printStackTrace();
        }
        // read the emergency try count and limit, falling back to "0"
        try {
            QtsHttpSystem system = (QtsHttpSystem) qtsHttpServer.openSystem();
            qtshHttpSystem = system;
            if (qtshHttpSystem != null) {
                resultController.setEmergencyTryCount(qtshHttpSystem.getEmergencyTryCount());
                resultController.setEmergencyTryLimit(qtshHttpSystem.getEmergencyTryLimit());
            }else{
                resultController.setEmergencyTryCount("0");
                resultController.setEmergencyTryLimit("0");
            }
        }catch(Exception e){
            DebugLog.log(e);
            e.printStackTrace();
            resultController.setEmergencyTryCount("0");
            resultController.setEmergencyTryLimit("0");
        }
        return status;
    }

    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController resultController) {

        // Fetches the second-step security question from the controller's last IP and port, in the
        // language picked from the locale. A null server or any failure gives "".
        if(server == null) return "";
        String host = resultController.getLastConnectionIP();
        String port = resultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = resultController.getVlinkController();
        QtsHttpServer qtsHttpServer = null;
        String securityQuestion = "";
        try{
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(host , server);
            qtsHttpServer = CommonResource.generateQtsHttpServer(mContext , serverInfo , server , host , port , vlinkController);
            securityQuestion = qtsHttpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM , new QtsHttpCancelController(), securityQuestionLanguageMapping());
        }catch(Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return securityQuestion;
    }

    /**
     * Pushes the session's host, SSL flag and port into its handle, so later station calls go to
     * that address. A session without a handle is left alone.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session session) {
        PhotoStation photoStation = (PhotoStation)session.getExtraInfo("PhotoStation");
        if(photoStation != null) {
            photoStation.updateHostNameAndPort(session.getServerHost() , session.getServer().isSSL(), session.getPortInt());
        }
    }

    /**
     * Language "zh" chooses TCH for country TW and SCH otherwise, each other listed language has
     * its own code, and any unlisted language falls back to "ENG". Examples: locale ja_JP gives
     * "JPN", pt_BR gives "POR" and sw_KE gives "ENG". Locale language codes are lower case, so
     * equals and equalsIgnoreCase agree here.
     */
    private String securityQuestionLanguageMapping(){
        // maps the device locale to the language code used for the 2-step security question
        String language = "";
        String country = "";
        String securityQuestionLanguage = "ENG";
        try{
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = "+language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is "+country);
        }catch (Exception e){
            DebugLog.log("e = "+e);
            language = "ENG";
        }
        if(language.equals("zh")){
            if(country.equalsIgnoreCase("TW")){
                securityQuestionLanguage = "TCH";
            }else{
                securityQuestionLanguage = "SCH";
            }
        }else if(language.equalsIgnoreCase("ja")){
            securityQuestionLanguage = "JPN";
        }else if(language.equalsIgnoreCase("ro")){
            securityQuestionLanguage = "ROM";
        }else if(language.equalsIgnoreCase("el")){
            securityQuestionLanguage = "GRK";
        }else if(language.equalsIgnoreCase("de")){
            securityQuestionLanguage = "GER";
        }else if(language.equalsIgnoreCase("es")){
            securityQuestionLanguage = "SPA";
        }else if(language.equalsIgnoreCase("pl")){
            securityQuestionLanguage = "POL";
        }else if(language.equalsIgnoreCase("nl")){
            securityQuestionLanguage = "DUT";
        }else if(language.equalsIgnoreCase("cs")){
            securityQuestionLanguage = "CZE";
        }else if(language.equalsIgnoreCase("it")){
            securityQuestionLanguage = "ITA";
        }else if(language.equalsIgnoreCase("pt")){
            securityQuestionLanguage = "POR";
        }else if(language.equalsIgnoreCase("hu")){
            securityQuestionLanguage = "HUN";
        }else if(language.equalsIgnoreCase("fi")){
            securityQuestionLanguage = "FIN";
        }else if(language.equalsIgnoreCase("fr")){
            securityQuestionLanguage = "FRE";
        }else if(language.equalsIgnoreCase("ko")){
            securityQuestionLanguage = "KOR";
        }else if(language.equalsIgnoreCase("th")){
            securityQuestionLanguage = "THA";
        }else if(language.equalsIgnoreCase("ru")){
            securityQuestionLanguage = "RUS";
        }else if(language.equalsIgnoreCase("da")){
            securityQuestionLanguage = "DAN";
        }else if(language.equalsIgnoreCase("nb")){
            securityQuestionLanguage = "NOR";
        }else if(language.equalsIgnoreCase("tr")){
            securityQuestionLanguage = "TUR";
        }else if(language.equalsIgnoreCase("sv")){
            securityQuestionLanguage = "SWE";
        }else if(language.equalsIgnoreCase("es")){
            securityQuestionLanguage = "ESM";
        }else if(language.equalsIgnoreCase("en")){
            securityQuestionLanguage = "ENG";
        }
        return securityQuestionLanguage;
    }

    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController resultController){
        return false;
    }

    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController resultController) {
        return 0;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController resultController) {
        return false;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController resultController) {
        return true;
    }


    /**
     * Reads the static system handle, so it queries whichever NAS the latest writer set. Type 1 is
     * used for the station, and type 10 in installStation and enableStation. A null handle throws
     * inside the try and returns null, which every caller in this class checks.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController mQtsHttpCancelController, int qpkgType) {
        DebugLog.log("[Qphoto]---VideoStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
            info.setQpkgType(qpkgType);
            return qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
        } catch (Exception e) {
            DebugLog.logE(e.toString());
        }
        return null;
    }

}
