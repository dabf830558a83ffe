/*
 * Holds the shared state of one login attempt, which the code running the login and the code that
 * may stop it both read and write: error codes, the addresses and ports last used, two-step
 * verification inputs, station install progress, cloud link status and a key-value store of
 * extras. Cancelling goes through cancel or cancelBlocking. These set the flag and error code
 * first, then either hand control to an interceptor or run onCancel, which tears down the HTTP
 * connection, the P2P session and request, and then the registered callbacks. setVlinkController
 * sorts the cloud lookup result into one of four status constants and starts a waiting thread the
 * first time that status leaves NONE. The cancel flag never clears itself, so reusing the object
 * depends on reset, resetCancel or resetCancelRelatedFlag.
 */
package com.lanmetro.base.wrapper.loginmanager.controller;

import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_ProbeUserInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.qm_authlogin_role_delegation;
import com.lanmetro.base.wrapper.securitylogin.datastruct.QBW_SecurityLoginPrepare;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBW_CommandResultController {
    /**
     * Two-step verification modes: 0 means by security answer and 1 means by code. This class
     * stores no field of its own for the mode.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;

    /**
     * Values kept by setStationStatus. NONE (0) is also the initial value of stationStatus.
     */
    public static final int STATION_STATUS_NONE = 0;
    public static final int STATION_STATUS_NOT_ENABLE = 1;
    public static final int STATION_STATUS_NOT_INSTALL = 2;

    /**
     * station install status, 6 stages:
     * unknown, preparing, queueing, downloading, download complete, installing
     */
    public static final int STATION_INSTALL_STATUS_UNKNOWN = 0;
    public static final int STATION_INSTALL_STATUS_PREPARING = 1;
    public static final int STATION_INSTALL_STATUS_QUEUEING = 2;
    public static final int STATION_INSTALL_STATUS_DOWNLOADING = 3;
    public static final int STATION_INSTALL_STATUS_DOWNLOAD_COMPLETE = 4;
    public static final int STATION_INSTALL_STATUS_INSTALLING = 5;

    /**
     * Outcomes that setVlinkController computes. The status stays NONE until a controller is set.
     * It is FAILED when there is no search device id or the check throws, SUCCESS_NO_VLINK when a
     * device id exists but no vlink id, and SUCCESS_HAS_VLINK when both exist.
     */
    public static final int CLOUD_VLINK_STATUS_NONE = 0;
    public static final int CLOUD_VLINK_STATUS_FAILED = 1;
    public static final int CLOUD_VLINK_STATUS_SUCCESS_NO_VLINK = 2;
    public static final int CLOUD_VLINK_STATUS_SUCCESS_HAS_VLINK = 3;

    /**
     * Set by cancel and cancelBlocking. It is cleared only by reset, resetCancel and
     * resetCancelRelatedFlag.
     */
    private boolean cancel = false;
    /**
     * Starts at 80, while reset and resetCancelRelatedFlag set 2 and both cancel paths set 94. A
     * new controller and a reset one therefore report different codes.
     */
    private int errorCode = 80;
    /**
     * cancel(boolean) sets this to 2. cancelBlocking, reset and resetCancelRelatedFlag leave it
     * unchanged.
     */
    private int errorCodeTemp = 80;
    /**
     * The connection that onCancel disconnects. It is nulled after the disconnect, so a second
     * cancel does not touch it again.
     */
    private HttpURLConnection httpURLConnection = null;
    private VlinkController1_1 vlinkController = null;
    private String newIP = "";

    private long progressTime = 0;
    /**
     * Stays -1 until setNetworkStatusCode is called. reset does not restore it.
     */
    private int networkStatusCode = -1;
    private String lastConnectionIP = "";
    private String lastConnectionPort = "";
    private int lastConnectIPType = 1;
    /**
     * Not cleared by reset, so entries carry over to later attempts unless removeExtraInfo drops
     * them.
     */
    private HashMap<String, Object> mMapExtraInfo = new HashMap<>();
    private boolean mBreakLogin = false;
    private int lostPhone = -1;
    private String securityCode = "";
    private String emergencyCode = "";
    private String securityAnswer = "";
    private String emergencyTryCount = "";
    private String emergencyTryLimit = "";
    private boolean isContinueLogin = false;
    private boolean returnNow = false;
    private boolean getNewIPs = false;
    private Object qdkSystem = null;
    private int stationStatus = 0;
    /**
     * Grows by one item per setVolumeInfoArrayList call and is never cleared in this class, reset
     * included.
     */
    private ArrayList<QCL_VolumeInfo> volumeInfoArrayList = new ArrayList<>();
    private int stationInstallStatus = STATION_INSTALL_STATUS_UNKNOWN;
    private int stationInstallingProgress = 0;
    private int stationDownloadingProgress = 0;
    private boolean isAdminUser = false;
    private QCL_IPInfoItem lastConnectItem = null;
    private QBW_ProbeUserInfo probeUserInfo = null;

    /**
     * Both ports start as the common SSL-off system port constant.
     */
    private String orgInternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
    private String orgExternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
    private int cloudWithVlinkStatus = CLOUD_VLINK_STATUS_NONE;
    private String redirectIpAddress = "";
    private String redirectPort = "";
    private boolean isQNE = false;

    private boolean isCallByUi = false;
    /**
     * A thread held back until setVlinkController first moves the status away from NONE. It is
     * then started once and dropped.
     */
    private Thread afterVlinkStatusInitedThread = null;

    private Map<Integer, CancelCallback> cancelCallbackMap = new HashMap<Integer, CancelCallback>();
    /**
     * Callbacks that onCancel runs in order of registration. reset and resetCancelRelatedFlag
     * empty this list.
     */
    private List<CancelCallback> cancelCallbackList = new ArrayList<>();

    private long startTime = 0;
    private boolean needRelogin = false;
    private boolean needVerificationCodeWithForceQRCodeLogin = false;
    private boolean isSupportQRCodeLogin = false;
    private qm_authlogin_role_delegation authloginRoleDelegation = null;
    private QBW_SecurityLoginPrepare securityLoginPrepare = null;

    private int lastMyQNAPcloudLinkVersion = 1;
    private int lastMyQNAPcloudLinkConnectType = -99;

    private QCL_Server connectServer = null;
    private long loginStartTime = 0;

    /**
     * a interface to do cancel operation in a specific time
     */
    public interface InterceptCancelInterface {
        /**
         * Called on the thread doing the cancel, while it holds the controller's monitor. It
         * replaces onCancel, so the interceptor is responsible for every teardown step.
         */
        public void onCancel();
    }

    /**
     * intercept cancel, means the cancel function may not do cancel right now
     * it will do cancel in a specific time
     */
    private InterceptCancelInterface interceptCancel = null;

    /**
     * Restored to true by reset. Its accessors are not synchronized, unlike the error-code
     * accessors.
     */
    private boolean doFullLoginProcess = true;

    public QBW_CommandResultController() {
    }

    public QBW_CommandResultController(boolean isCallByUi) {
        this.isCallByUi = isCallByUi;
    }

    /**
     * A server given here lets onCancel cancel a QUTK session. Without a server, onCancel only
     * cancels the request.
     */
    public QBW_CommandResultController(boolean isCallByUi, QCL_Server connectServer) {
        this.isCallByUi = isCallByUi;
        this.connectServer = connectServer;
    }

    public void setLoginStartTime(long loginStartTime) {
        this.loginStartTime = loginStartTime;
    }

    public long getLoginStartTime() {
        return loginStartTime;
    }

    public void setConnectServer(QCL_Server connectServer) {
        this.connectServer = connectServer;
    }

    /**
     * Clears the cancel state, connection, controller, last connect item, probe info, callbacks
     * and interceptor. It leaves cloudWithVlinkStatus, errorCodeTemp, returnNow, extras and
     * volumes as they are. Because the status is not put back to NONE, a later setVlinkController
     * will not start a newly set waiting thread.
     */
    public synchronized void reset() {
        DebugLog.log("reset()");
        cancel = false;
        errorCode = 2;
        httpURLConnection = null;
        vlinkController = null;
        this.lastConnectItem = null;
        this.probeUserInfo = null;
        clearCancelCallbackMap();

        this.interceptCancel = null;
        doFullLoginProcess = true;
    }

    /**
     * Clears only the flag, so after a cancel getErrorCode still returns 94 until the code is set
     * again.
     */
    public synchronized void resetCancel() {
        cancel = false;
    }

    /**
     * Unlike reset, this also clears returnNow, and it keeps the connection, controller and
     * interceptor. A later cancel can therefore still tear those down.
     */
    public synchronized void resetCancelRelatedFlag() {
        cancel = false;
        returnNow = false;
        errorCode = 2;

        clearCancelCallbackMap();
    }

    public synchronized boolean isCancelled() {
        return cancel;
    }

    /**
     * do not block current thread to cancel
     */
    public synchronized void cancel() {
        this.cancel(true);
    }

    /**
     * Flag and codes are set before any teardown runs, so a worker polling isCancelled() or
     * getErrorCode() already sees 94. With an interceptor set, onCancel() is not called here at
     * all and the interceptor must do the teardown. With inNewThread true, the new thread runs
     * onCancel() while holding this object's monitor.
     */
    public synchronized void cancel(boolean inNewThread) {
        cancel = true;
        errorCode = 94;
        errorCodeTemp = 2;

        // The interceptor runs on the calling thread in both modes, so inNewThread has no effect
        // when an interceptor is set.
        if (this.interceptCancel != null) {
            this.interceptCancel.onCancel();
        } else {
            if (inNewThread) {
                // The new thread needs the same monitor, so onCancel cannot start until the caller
                // has left this synchronized method.
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (QBW_CommandResultController.this) {
                            onCancel();
                        }
                    }
                }.start();
            } else {
                onCancel();
            }
        }
    }

    /**
     * block current thread to cancel
     */
    public synchronized void cancelBlocking() {
        // Unlike cancel(boolean), this leaves errorCodeTemp unchanged. onCancel runs on the
        // caller's thread, so the call returns only after the disconnect, the request cancel and
        // all callbacks have finished.
        cancel = true;
        errorCode = 94;
        if (this.interceptCancel != null) {
            this.interceptCancel.onCancel();
        } else {
            onCancel();
        }
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public synchronized int getErrorCodeTemp() {
        return errorCodeTemp;
    }

    public synchronized void setErrorCodeTemp(int errorCodeTemp) {
        this.errorCodeTemp = errorCodeTemp;
    }

    public synchronized void setHttpUrlConnection(HttpURLConnection httpURLConnection) {
        this.httpURLConnection = httpURLConnection;
    }

    public synchronized VlinkController1_1 getVlinkController() {
        return vlinkController;
    }

    public synchronized void setVlinkController(VlinkController1_1 vlinkController) {
        this.vlinkController = vlinkController;
        // oldStatus is taken before reclassifying, so the waiting thread starts only on the move
        // away from NONE. Example: the first call goes NONE→FAILED and starts the thread. A second
        // call sees oldStatus FAILED and starts nothing.
        int oldStatus = cloudWithVlinkStatus;
        try {
            // A null argument throws inside this try and is caught, so the status becomes FAILED
            // while the field still takes the null value.
            if (vlinkController.getSearchDeviceId() == null || vlinkController.getSearchDeviceId().equals("")) {
                cloudWithVlinkStatus = CLOUD_VLINK_STATUS_FAILED;
            } else {
                //success, check whether a vlink id was got
                if (vlinkController.getCloudDeviceConnectionInfo() == null || vlinkController.getCloudDeviceConnectionInfo().getVlinkId() == null || vlinkController.getCloudDeviceConnectionInfo().getVlinkId().equals("")) {
                    cloudWithVlinkStatus = CLOUD_VLINK_STATUS_SUCCESS_NO_VLINK;
                } else {
                    cloudWithVlinkStatus = CLOUD_VLINK_STATUS_SUCCESS_HAS_VLINK;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cloudWithVlinkStatus = CLOUD_VLINK_STATUS_FAILED;
        }

        // The thread is started after the new status is assigned, so it sees that status. Nulling
        // the field afterwards means a later call cannot start the same thread again, which
        // Thread.start would reject with an exception.
        if (afterVlinkStatusInitedThread != null && oldStatus == CLOUD_VLINK_STATUS_NONE) {
            afterVlinkStatusInitedThread.start();
            afterVlinkStatusInitedThread = null;
        }

        DebugLog.log(String.format("171011 - setVlinkController, status:%s", cloudWithVlinkStatus));
    }

    public boolean isFullLoginProcess() {
        return this.doFullLoginProcess;
    }

    public void setFullLoginProcess(boolean full) {
        this.doFullLoginProcess = full;
    }

    public synchronized String getNewIP() {
        return newIP;
    }

    public synchronized void setNewIP(String newIP) {
        this.newIP = newIP;
    }

    public synchronized void setLoginProcessTime(long time) {
        progressTime = time;
    }

    public synchronized long getLoginProcessTime() {
        return progressTime;
    }

    public synchronized void setNetworkStatusCode(int code) {
        networkStatusCode = code;
    }

    public synchronized int getNetworkStatusCode() {
        return networkStatusCode;
    }

    public synchronized void setLastConnectionIP(String lastConnectionIP) {
        this.lastConnectionIP = lastConnectionIP;
    }

    public synchronized String getLastConnectionIP() {
        return lastConnectionIP;
    }

    public synchronized void setLastConnectionPort(String lastConnectionPort) {
        this.lastConnectionPort = lastConnectionPort;
    }

    public synchronized String getLastConnectionPort() {
        return lastConnectionPort;
    }

    public synchronized boolean getBreakFlag() {
        return mBreakLogin;
    }

    public synchronized void setBreakFlag(boolean b) {
        mBreakLogin = b;
    }

    /**
     * Backed by a HashMap, so a key that is missing or was stored with a null value both return
     * null.
     */
    public synchronized Object getExtraInfo(String key) {
        return mMapExtraInfo.get(key);
    }

    public synchronized void setExtraInfo(String key, Object obj) {
        mMapExtraInfo.put(key, obj);
    }

    public synchronized void removeExtraInfo(String key) {
        mMapExtraInfo.remove(key);
    }

    public int getLostPhone() {
        return lostPhone;
    }

    public void setLostPhone(int lostPhone) {
        this.lostPhone = lostPhone;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getEmergencyCode() {
        return emergencyCode;
    }

    public void setEmergencyCode(String emergencyCode) {
        this.emergencyCode = emergencyCode;
    }

    /**
     * get security answer
     *
     * @return String
     */
    public String getSecurityAnswer() {
        return securityAnswer;
    }

    /**
     * set security answer
     *
     * @param securityAnswer
     */
    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    /**
     * get emergency try count
     *
     * @return
     */
    public String getEmergencyTryCount() {
        return emergencyTryCount;
    }

    /**
     * set emergency try count
     *
     * @param emergencyTryCount
     */
    public void setEmergencyTryCount(String emergencyTryCount) {
        this.emergencyTryCount = emergencyTryCount;
    }

    /**
     * get emergency try limit
     *
     * @return String
     */
    public String getEmergencyTryLimit() {
        return emergencyTryLimit;
    }

    /**
     * set emergency try limit
     *
     * @param emergencyTryLimit
     */
    public void setEmergencyTryLimit(String emergencyTryLimit) {
        this.emergencyTryLimit = emergencyTryLimit;
    }

    public int getLastConnectIPType() {
        return lastConnectIPType;
    }

    public void setLastConnectIPType(int lastConnectIPType) {
        this.lastConnectIPType = lastConnectIPType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isContinueLogin() {
        return isContinueLogin;
    }

    public void setContinueLogin(boolean continueLogin) {
        isContinueLogin = continueLogin;
    }

    public boolean isReturnNow() {
        return returnNow;
    }

    public void setReturnNow(boolean returnNow) {
        this.returnNow = returnNow;
    }

    public String getOrgInternalPort() {
        return orgInternalPort;
    }

    public void setOrgInternalPort(String orgInternalPort) {
        this.orgInternalPort = orgInternalPort;
    }

    public String getOrgExternalPort() {
        return orgExternalPort;
    }

    public void setOrgExternalPort(String orgExternalPort) {
        this.orgExternalPort = orgExternalPort;
    }

    public boolean isGetNewIPs() {
        return getNewIPs;
    }

    public void setGetNewIPs(boolean getNewIPs) {
        this.getNewIPs = getNewIPs;
    }

    /**
     * Returns 0 when no controller is set. Otherwise it passes on the controller's own code
     * without taking the lock.
     */
    public int getVlinkErrorCode() {
        if (vlinkController != null) {
            return vlinkController.getErrorCode();
        }
        return 0;
    }

    /**
     * Does nothing when no controller is set.
     */
    public void resetVlinkErrorCode() {
        if (vlinkController != null) {
            vlinkController.resetTokenErrorCode();
        }
    }

    /**
     * get cloud with vlink Status, see a series constant which begin with CLOUD_VLINK_STATUS
     *
     * @return constant CLOUD_VLINK_STATUS_NONE, CLOUD_VLINK_STATUS_FAILED, CLOUD_VLINK_STATUS_SUCCESS_NO_VLINK, CLOUD_VLINK_STATUS_SUCCESS_HAS_VLINK
     */
    public int getCloudWithVlinkStatus() {
        return cloudWithVlinkStatus;
    }

    /**
     * get qdk system item which store system information
     *
     * @return Object
     */
    public Object getQdkSystem() {
        return qdkSystem;
    }

    /**
     * set qdk system item for information save
     *
     * @param qdkSystem is QDK system item
     */
    public void setQdkSystem(Object qdkSystem) {
        this.qdkSystem = qdkSystem;
    }

    /**
     * get volume information array list
     *
     * @return ArrayList<QCL_VolumeInfo>
     */
    public ArrayList<QCL_VolumeInfo> getVolumeInfoArrayList() {
        // Returns the live list, so changes made by callers show up in later reads here.
        return volumeInfoArrayList;
    }

    /**
     * add volume information item
     *
     * @param qbw_volumeInfo
     */
    public void setVolumeInfoArrayList(QCL_VolumeInfo qbw_volumeInfo) {
        this.volumeInfoArrayList.add(qbw_volumeInfo);
    }

    /**
     * get station status
     *
     * @return station status, see QBW_CommandResultController constant STATION_STATUS
     */
    public int getStationStatus() {
        return stationStatus;
    }

    /**
     * set station if ready to use
     *
     * @param status STATION_STATUS_NONE, STATION_STATUS_NOT_ENABLE, STATION_STATUS_NOT_INSTALL
     */
    public void setStationStatus(int status) {
        this.stationStatus = status;
    }

    public String getRedirectIpAddress() {
        return redirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        this.redirectIpAddress = redirectIpAddress;
    }

    public boolean isQNE() {
        return isQNE;
    }

    public void setQNE(boolean QNE) {
        isQNE = QNE;
    }

    public String getRedirectPort() {
        return redirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        this.redirectPort = redirectPort;
    }

    public boolean isCallByUi() {
        return isCallByUi;
    }

    public void setCallByUi(boolean isCallByUi) {
        this.isCallByUi = isCallByUi;
    }

    /**
     * The thread is started by setVlinkController only if the status is still NONE at that call.
     * Otherwise it is never started by this class.
     */
    public void setAfterVlinkStatusInitedThread(Thread thread) {
        this.afterVlinkStatusInitedThread = thread;
    }

    /**
     * get qpkg install status, see STATION_INSTALL_STATUS constant
     *
     * @return STATION_INSTALL_STATUS_UNKNOWN, STATION_INSTALL_STATUS_PREPARING, STATION_INSTALL_STATUS_QUEUEING, STATION_INSTALL_STATUS_DOWNLOADING, STATION_INSTALL_STATUS_DOWNLOAD_COMPLETE, STATION_INSTALL_STATUS_INSTALLING
     */
    public int getStationInstallStatus() {
        return stationInstallStatus;
    }

    public void setStationInstallStatus(int stationInstallStatus) {
        this.stationInstallStatus = stationInstallStatus;
    }

    public int getStationInstallingProgress() {
        return stationInstallingProgress;
    }

    public void setStationInstallingProgress(int stationInstallingProgress) {
        this.stationInstallingProgress = stationInstallingProgress;
    }

    public int getStationDownloadingProgress() {
        return stationDownloadingProgress;
    }

    public void setStationDownloadingProgress(int stationDownloadingProgress) {
        this.stationDownloadingProgress = stationDownloadingProgress;
    }

    /**
     * Null is ignored. The same callback added twice is run twice by onCancel.
     */
    public synchronized void addCancelCallback(CancelCallback callback) {
        if (callback != null) {
            this.cancelCallbackList.add(callback);
        }
    }

    /**
     * List.remove(Object) drops only the first matching entry. A callback added twice stays
     * registered once.
     */
    public synchronized void removeCancelCallback(CancelCallback callback) {
        this.cancelCallbackList.remove(callback);
    }

    /**
     * Empties the list that onCancel walks. It is called from reset and resetCancelRelatedFlag.
     */
    public synchronized void clearCancelCallbackMap() {
        cancelCallbackList.clear();
    }

    public boolean isNeedRelogin() {
        return needRelogin;
    }

    public void setNeedRelogin(boolean needRelogin) {
        this.needRelogin = needRelogin;
    }

    public boolean isAdminUser() {
        return isAdminUser;
    }

    public void setAdminUser(boolean adminUser) {
        isAdminUser = adminUser;
    }

    public QBW_SecurityLoginPrepare getSecurityLoginPrepare() {
        return securityLoginPrepare;
    }

    public void setSecurityLoginPrepare(QBW_SecurityLoginPrepare securityLoginPrepare) {
        this.securityLoginPrepare = securityLoginPrepare;
    }

    public boolean isNeedVerificationCodeWithForceQRCodeLogin() {
        return needVerificationCodeWithForceQRCodeLogin;
    }

    public void setNeedVerificationCodeWithForceQRCodeLogin(boolean needVerificationCodeWithForceQRCodeLogin) {
        this.needVerificationCodeWithForceQRCodeLogin = needVerificationCodeWithForceQRCodeLogin;
    }

    public boolean isSupportQRCodeLogin() {
        return isSupportQRCodeLogin;
    }

    public void setSupportQRCodeLogin(boolean supportQRCodeLogin) {
        isSupportQRCodeLogin = supportQRCodeLogin;
    }

    public qm_authlogin_role_delegation getAuthloginRoleDelegation() {
        return authloginRoleDelegation;
    }

    public void setAuthloginRoleDelegation(qm_authlogin_role_delegation authloginRoleDelegation) {
        this.authloginRoleDelegation = authloginRoleDelegation;
    }

    /**
     * get last connect IP item
     *
     * @return last connect IP item
     */
    public QCL_IPInfoItem getLastConnectItem() {
        return lastConnectItem;
    }

    /**
     * set last connect IP item
     */
    public void setLastConnectItem(QCL_IPInfoItem lastConnectItem) {
        this.lastConnectItem = lastConnectItem;
    }

    /**
     * get probe api return information
     *
     * @return QBW_ProbeUserInfo
     */
    public QBW_ProbeUserInfo getProbeUserInfo() {
        return probeUserInfo;
    }

    /**
     * set probe api return information
     *
     * @param probeUserInfo
     */
    public void setProbeUserInfo(QBW_ProbeUserInfo probeUserInfo) {
        this.probeUserInfo = probeUserInfo;
    }

    /**
     * do cancel operation
     */
    private void onCancel() {
        try {
            if (httpURLConnection != null) {
                DebugLog.log("Connection closed:" + httpURLConnection.getURL());
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
            try {
                if (this.vlinkController != null) {
                    // Cancelling the session needs both connection info and connectServer. Without
                    // either, only cancelRequest below runs.
                    if (this.vlinkController.getCloudDeviceConnectionInfo() != null && connectServer != null) {
                        final boolean useQUTK = this.vlinkController.getCloudDeviceConnectionInfo().isConnectByQUTK();
                        final String vlinkid = this.vlinkController.getCloudDeviceConnectionInfo().getVlinkId();
                        // The internal port is derived from the server and the controller by the
                        // helper, then used to pick which session to cancel.
                        final int intInternalPort = QBW_LoginHelper.getMappedInitPort(connectServer, vlinkController);
                        DebugLog.log("20210707 docancel cancelBlocking start");
                        DebugLog.log("20210707 docancel cancelBlocking useQUTK : " + useQUTK);
                        DebugLog.log("20210707 docancel cancelBlocking intInternalPort : " + intInternalPort);
                        DebugLog.log("20210707 docancel cancelBlocking vlinkid : " + vlinkid);
                        // Only QUTK connections have their session cancelled through
                        // CloudAPIController.
                        if (useQUTK) {
                            DebugLog.log("P2PSessionJob - docancel intInternalPort : " + intInternalPort);
                            CloudAPIController.getInstance().cancelSession(this.vlinkController.getSearchDeviceId(), intInternalPort, connectServer.getUniqueID());
                        }
                        DebugLog.log("20210707 docancel cancelBlocking end");
                    }
                    // Runs whenever a controller exists, whether or not the session step above
                    // ran.
                    this.vlinkController.cancelRequest();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cancelCallbackList != null) {
                for (int i = 0; i < cancelCallbackList.size(); i++) {
                    // Null entries are skipped. Callbacks run in list order on the thread that
                    // holds the monitor.
                    if (cancelCallbackList.get(i) != null) {
                        cancelCallbackList.get(i).onCancel();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public int getLastMyQNAPcloudLinkVersion() {
        return lastMyQNAPcloudLinkVersion;
    }

    public void setLastMyQNAPcloudLinkVersion(int lastMyQNAPcloudLinkVersion) {
        this.lastMyQNAPcloudLinkVersion = lastMyQNAPcloudLinkVersion;
    }

    public int getLastMyQNAPcloudLinkConnectType() {
        return lastMyQNAPcloudLinkConnectType;
    }

    public void setLastMyQNAPcloudLinkConnectType(int lastMyQNAPcloudLinkConnectType) {
        this.lastMyQNAPcloudLinkConnectType = lastMyQNAPcloudLinkConnectType;
    }

    /**
     * Registered through addCancelCallback. onCancel runs these after the network teardown steps.
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * set intercept cancel interface, in case that cancel operation can not perform immediately
     * and should perform in a specific time
     *
     * @param cancelInterface a feature interface
     */
    public void setInterceptCancel(InterceptCancelInterface cancelInterface) {
        this.interceptCancel = cancelInterface;
    }
}
