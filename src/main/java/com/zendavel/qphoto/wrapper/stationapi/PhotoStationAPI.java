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

public class PhotoStationAPI implements QBW_AuthenticationAPI {

    public static final String QSYSTEM_SDK = "QtsHttpSystem";
    public static final String QPHOTO_SDK = "PhotoStation";

    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;
    public static final String PHOTOSTAION_5_0_0 = "5.0.0";
    public static final String PHOTOSTAION_5_4_0 = "5.4.0";
    public static final String PHOTOSTAION_DMC_SUPPORT_VERSION = "5.0.0";

    /**
     * Static and public, so the session id is shared by every instance.
     */
    public static String mSid = "";

    private final static int ITEMS_PER_PAGE = 99;

    private int mRet = 0;
    private QCL_Server mServer = null;
    private Context mContext = null;
    /**
     * Static, so all instances read the handle left by the most recent system login.
     */
    private static QtsHttpSystem qtshHttpSystem = null;
    public static final String SSLOFF = "http://";
    public static final String PORT_FW3 = "80";
    public static final String SSLON = "https://";
    public static final String PORT_FW3_SSL = "8081";
    private PhotoStation qtsphotoStation = null;
    private PhotoLoginInfo photoLoginInfo = null;
    private QtsHttpServer httpServer = null;
    private int commandTimeout = 3000;

    public PhotoStationAPI() {
        mServer = null;
        mContext = null;
    }

    public PhotoStationAPI(Context ctx, QCL_Server server) {
        // Keeps the application context rather than ctx itself. ctx must not be null.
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

        // httpServer must be set before this call. A null one throws, which the generic Exception
        // branch turns into code 2 and "-1".
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, aController);
            qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();
        } catch (QtsHttpSSLCertificateException certificateException) {
            DebugLog.log("[Qphoto]---==== setRequest Get SSLCertificateException");
            cmdRet.setErrorCode(41);
            certificateException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpForceSSLRedirectException sslRedirectException) {
            // The redirect address and port are kept in cmdRet together with the IP that was
            // tried.
            cmdRet.setErrorCode(129);
            cmdRet.setRedirectIpAddress(sslRedirectException.getRedirectIPAddress());
            cmdRet.setRedirectPort(sslRedirectException.getRedirectPort());
            cmdRet.setLastConnectionIP(ip);
            sslRedirectException.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpPasswordExpiryException e) {
            // The isPasswordExpired flag picks code 3 when set and 256 otherwise. The
            // authorization-failure branch below uses the same rule.
            if (isPasswordExpired == false) {
                cmdRet.setErrorCode(256);
            } else {
                cmdRet.setErrorCode(3);
            }

            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpNeedTwoStepException e) {
            cmdRet.setErrorCode(49);
            // Try count and limit are stored as strings, since cmdRet takes them that way.
            cmdRet.setLostPhone(e.getLostPhone());
            cmdRet.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            cmdRet.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
            e.printStackTrace();
            loginResult = "0";
        } catch (QtsHttpForceTwoStepException e) {
            cmdRet.setErrorCode(134);
            cmdRet.setLastConnectIPType(type);
            // A forced two-step login clears the stored qtoken on the server record as well as
            // reporting code 134.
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
            // A cancelled request is reported as code 6 instead of the generic code 2.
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
        // Any failed login clears the static system handle, which every instance shares, so
        // updateRelatedNasInfo then reads nothing from it until a later login or refresh sets it
        // again.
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
            // The same port is set as both the plain and the SSL station port, so the given port
            // is used whichever scheme the connection takes.
            httpServer.setPhotoStationPortNum(Integer.valueOf(port));
            httpServer.setPhotoStationSSLPortNum(Integer.valueOf(port));
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_PHOTO_STATION, aController);
            qtsphotoStation = (PhotoStation) httpServer.openPhotoStation();
        } catch (QtsHttpStationNotEnabledException e) {
            // On a QGenie server a disabled station counts as a general failure (code 2, "-1").
            // Elsewhere it gets code 116 and "0".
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
        if (loginResult.equals("0") || loginResult.equals("-1")) {
            qtsphotoStation = null;
        }
        // A station that stays open sets error code 81 and replaces the "1" with the status number
        // from its login info. That login info also becomes the result data.
        if (qtsphotoStation != null) {
            cmdRet.setErrorCode(81);
            photoLoginInfo = qtsphotoStation.getPhotoStaionLoginInfo();
            loginResult = String.valueOf(photoLoginInfo.getStatus());
            result.setResultData(photoLoginInfo);
        }
        return loginResult;
    }

    /**
     * Each field is copied only when it is non-empty, so blank values leave the defaults of a new
     * QCL_NASRelatedInfo.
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
            // Without an httpServer no refresh is tried, and the possibly incomplete info is
            // returned as it is.
            if (httpServer != null) {
                httpServer.refreshSystemInfo("", aController);
                // The static handle is read again after the refresh. If it is still null, nasInfo
                // keeps only what was collected before.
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

}
