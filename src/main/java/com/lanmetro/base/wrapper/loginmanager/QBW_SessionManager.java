/*
 * Keeps logged-in NAS sessions for each server and decides, for each request, whether a stored
 * session can be reused or a new login must run. Sessions sit in a map from a server key to an
 * insertion-ordered sid map, which is searched newest first. A new login builds a list of
 * candidate addresses and probes them on background threads, which push answering addresses into a
 * shared queue. The login thread then tries the queued addresses in answer order until one yields
 * a sid. A stored session whose network has changed is re-verified against every known address in
 * parallel. Logins hold the server's sid map and then mLoginLock, and a successful login
 * broadcasts a connection-changed intent inside the app.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class QBW_SessionManager {

    /**
     * The key comes from getSessiomMapKey; the value holds that server's sessions by sid in
     * insertion order, so reversing the key set visits the newest session first. The outer map is
     * locked while an entry is looked up or created, so concurrent callers for one server share
     * the same inner map object. Each inner map is then used as the lock for reading or changing
     * its sessions.
     */
    private ConcurrentHashMap<String, LinkedHashMap<String, QCL_Session>>
            mServerUidToSessionsMap = new ConcurrentHashMap<String, LinkedHashMap<String, QCL_Session>>();

    /**
     * Filled by probe threads as addresses answer and drained by the login thread, hence a
     * concurrent queue. Every login of this manager shares it, so logins to any server run one at
     * a time under mLoginLock (taken after the server's session-map lock), and each clears it first.
     */
    private ConcurrentLinkedQueue<QCL_IPInfoItem> mLoginPriorityQueue = new ConcurrentLinkedQueue<QCL_IPInfoItem>();
    private final Object mLoginLock = new Object();
    /**
     * Number of probes that have ended, whether or not the address answered; processQueueTask
     * compares it with the number of probes started to tell when no more queue entries can arrive.
     * It is volatile so that the login thread sees increments made on probe threads.
     */
    private volatile int hasResponseAddressCount = 0;
    private Context mContext = null;
    /**
     * Context, auth API and status listener are copied from the configuration by init and stay
     * null until then; login, verify and logout calls all go through mAuthAPI.
     */
    private QBW_AuthenticationAPI mAuthAPI = null;
    private QBW_LoginStatusListener mStatusListener = null;
    private QBW_SessionManagerConfiguration mConfiguration = null;
    /**
     * Replaced by a new list on each putValidAddressToQueue call. The cloud-info thread started by
     * that call works on the local reference taken at that moment, so a later call does not change
     * the list an earlier thread is walking.
     */
    private ArrayList<QCL_IPInfoItem> mNeedVlinkItem = new ArrayList<>();

    /**
     * One instance for the process, created lazily by getSingletonObject under the class lock.
     */
    private static QBW_SessionManager mThis = null;
    private static int mReferenceCount = 0;
    /**
     * Holds the session from the last two-step verification login.
     * createNewSessionTwoStepVerification returns this field, so its early returns hand back
     * whatever the previous call left here, which is a blank session at first.
     */
    private QCL_Session sessionTwoStep = new QCL_Session();
    /**
     * These switches are static, so a change made by any caller applies to every later login.
     * Quick IP change lets a session created on another network be kept by finding a new address
     * that accepts the same sid. QNE support enables the QNE-flagged connect items and the host
     * type 32 handling.
     */
    private static boolean mSupportQuickChangeIp = false;
    private static boolean mSupportQNELogin = false;
    /**
     * mForceSessionVerify makes the next reuse check call verify even inside the 180-second
     * window. mForceLogin makes the next reuse check drop the stored session so that a fresh login
     * runs. acquireSession resets them after a reuse check that consults them.
     */
    private static boolean mForceSessionVerify = false;
    private static boolean mForceLogin = false;
    /**
     * Defaults to 1. The value 1 turns on the cloud-link steps (fetching vlink info, mapping
     * tunnel ports, adding cloud-link placeholder items). Any other value builds address lists and
     * logs in without a cloud controller.
     */
    private static int buildOemType = 1;

    private static final String ERROR_INIT_CONFIG_WITH_NULL = "QBW_SessionManager configuration can not be initialized with null";
    /**
     * Probe timeouts in seconds. Connectivity type 3 from QCL_NetworkCheck.getConnectiveType gets
     * the 12-second value and every other type gets 6. processQueueTask raises them to 360 or 120
     * seconds when the server has a cloud-link host name.
     */
    private static final int INTERNET_WAIT_TIME = 12;
    private static final int LAN_WAIT_TIME = 6;
    private static final int INTERNET_TUTK_WAIT_TIME = 360;
    private static final int INTERNAL_TUTK_WAIT_TIME = 120;
    /**
     * A session verified less than this many seconds ago, measured by uptime, is handed back
     * without contacting the NAS. This shortcut applies only while its device IP is in the current
     * network's domain.
     */
    public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 180;

    /**
     * Return codes of the remove and release methods. releaseSession returns INVALID_PARAM for a
     * null server, and NOT_FOUND when the server or the sid has no stored session.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int NOT_FOUND = 2;
    public static final int INVALID_PARAM = 3;//for invalid paramters

    /**
     * Synchronized on the class, so two first callers cannot each create a manager.
     */
    public synchronized static QBW_SessionManager getSingletonObject() {
        if (mThis == null) {
            mThis = new QBW_SessionManager();
        }
        return mThis;
    }

    /**
     * Counts the caller and returns the same instance as getSingletonObject.
     * releaseSingletonObject only lowers the count and keeps the instance.
     */
    public synchronized static QBW_SessionManager acquireSingletonObject() {
        mReferenceCount++;
        return getSingletonObject();
    }

    public synchronized static void releaseSingletonObject() {
        mReferenceCount--;
    }

    /**
     * Read in acquireSession when a stored session's device IP is not in the current network's
     * domain. Without it, such a session is dropped and a new login runs.
     */
    public static void setSupportQuickChangeIp(boolean check) {
        mSupportQuickChangeIp = check;
    }

    public static void setSupportQNELogin(boolean check) {
        mSupportQNELogin = check;
    }

    /**
     * Only the first configuration takes effect; later calls leave the stored one untouched until
     * resetConfiguration clears it. A null argument throws even when a configuration is already
     * set, and the boolean from networkIsAvailable is discarded.
     */
    public void init(QBW_SessionManagerConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }
        if (mConfiguration == null) {
            mConfiguration = configuration;
            mContext = configuration.getContext();
            mAuthAPI = configuration.getAuthAPI();
            mStatusListener = configuration.getStatusListener();
            QCL_NetworkCheck.networkIsAvailable(mContext);
        }
    }

    /**
     * Only the configuration reference is cleared. Context, auth API and listener keep their
     * values until the next init stores a new configuration and replaces all of them.
     */
    public void resetConfiguration() {
        mConfiguration = null;
    }

    /**
     * acquireSession calls init with its own configuration argument when this is false. A null
     * argument there throws inside acquireSession's try block, which turns it into a blank
     * session.
     */
    public boolean isInited() {
        if (mConfiguration != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks only at stored sessions: the result is true when any session under the server's key
     * passes isUserSessionCreated. No network call is made, so a session the NAS has already
     * dropped still counts. A missing map entry is created empty as a side effect, and ctx is not
     * read.
     */
    public boolean checkSession(final QCL_Server server, QBW_CommandResultController ctx) {
        boolean result = false;
        try {
            String serverUid = server.getUniqueID();
            String key = getSessiomMapKey(server);

            LinkedHashMap<String, QCL_Session> sidToUserMap = null;
            // Lookup and creation happen under the outer map's lock, so callers racing for the
            // same server get one inner map, which later blocks lock on.
            synchronized (mServerUidToSessionsMap) {
                sidToUserMap = mServerUidToSessionsMap.get(key);

                if (sidToUserMap == null) {
                    sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                    mServerUidToSessionsMap.put(key, sidToUserMap);
                }
            }

            synchronized (sidToUserMap) {
                // The keys are copied and then reversed, so the loop runs newest session first
                // over a snapshot instead of the live key view.
                List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                Collections.reverse(reverseOrderedKeys);

                for (String sid : reverseOrderedKeys) {
                    QCL_Session userInfo = sidToUserMap.get(sid);
                    if (userInfo != null) {

                        if (isUserSessionCreated(server, userInfo) == true) {
                            result = true;
                            break;
                        } else {
                           DebugLog.log("isUserSessionCreated fail");
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }

    /**
     * Logs in through one given address instead of the full candidate list, without first looking
     * for a reusable session. createNewSession expands the item into one or more connect items and
     * logs in. The server record is then merged with saved settings, and a copy of the newest
     * matching stored session is returned. The result is a blank session when nothing logged in.
     * oneConnectItem is read for the timing log on every path, so it must not be null.
     */
    public QCL_Session acquireSession(QCL_Server server, QCL_IPInfoItem oneConnectItem, QBW_CommandResultController ctx) {
        QCL_Session targetUser = null;
        if (server != null) {
            try {
                String serverUid = server.getUniqueID();
                String key = getSessiomMapKey(server);

                LinkedHashMap<String, QCL_Session> sidToUserMap = null;
                synchronized (mServerUidToSessionsMap) {
                    sidToUserMap = mServerUidToSessionsMap.get(key);

                    if (sidToUserMap == null) {
                        sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                        mServerUidToSessionsMap.put(key, sidToUserMap);
                    }
                }

               DebugLog.logLoginTimeStart("Login process :" + oneConnectItem.getAddress());
                // The queue and answer count are shared by every login of this manager, so they
                // are reset before this login starts, under the login lock.
                QCL_Session newSession;
                synchronized (sidToUserMap) {
                    synchronized (mLoginLock) {
                        mLoginPriorityQueue.clear();
                        hasResponseAddressCount = 0;
                        // Both locks stay held for the whole login. createNewSession locks the
                        // same inner map again, which works because Java monitors are reentrant.
                        newSession = createNewSession(server, oneConnectItem, sidToUserMap, ctx);
                    }
                }
                if (ctx != null) {
                    // Folds a deferred 256 into the reported code. A 256, or a 2 that follows a
                    // 256 seen in the queue loop, becomes 3; every other code passes through
                    // unchanged.
                    ctx.setErrorCode(convertPWerror(ctx.getErrorCode(), ctx.getErrorCodeTemp()));
                }

                boolean isCancelled = false;
                if (ctx != null) {
                    isCancelled = ctx.isCancelled();
                }

                // After a cancel the server record is neither merged nor saved and no stored
                // session is looked up, so a blank session comes back even if a login finished.
                if (isCancelled == false) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    // This merge runs only when the saved record equals the current server object
                    // by QCL_Server.equals. Saved DDNS list, external IP and cloud name replace
                    // the current values whenever they are non-empty. Saved local IPs are used
                    // only when the current object has none. The merged object is then written
                    // back under the same unique id.
                    QCL_Server oldServerSetting = controller.getServer(serverUid);
                    if (oldServerSetting != null && server.equals(oldServerSetting)) {
                        if (!oldServerSetting.getDdnsList().isEmpty()) {
                            server.setDdnsList(oldServerSetting.getDdnsList());
                        }
                        if (!oldServerSetting.getExternalIP().equals("")) {
                            server.setExternalIP(oldServerSetting.getExternalIP());
                        }
                        if (server.getLocalIP().size() == 0 && oldServerSetting.getLocalIP().size() > 0) {
                            server.setLocalIP(oldServerSetting.getLocalIP());
                        }
                        if (!oldServerSetting.getMycloudnas().equals("")) {
                            server.setMycloudnas(oldServerSetting.getMycloudnas());
                        }
                        controller.updateServer(serverUid, server);
                    }
                    // Puts the same inner map back under its key. If removeAllSession or
                    // releaseAllSessions dropped the entry in the meantime, this adds it again.
                    mServerUidToSessionsMap.put(key, sidToUserMap);
                    // createNewSession appends a successful session to the inner map, and this
                    // search returns the newest stored session that matches the server.
                    if (newSession != null && newSession.getSid().length() > 0) {
                        synchronized (sidToUserMap) {
                            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                            Collections.reverse(reverseOrderedKeys);

                            for (String sid : reverseOrderedKeys) {
                                QCL_Session userInfo = sidToUserMap.get(sid);
                                if (isUserSessionCreated(server, userInfo) == true) {
                                    userInfo.setServer(server);
                                    if (mContext != null) {
                                        showToastInDebugMode("Login with IP:" + userInfo.getServerHost());
                                        String  packagename = mContext.getPackageName();
                                        // The action ends with the app's package name, and
                                        // setPackage limits delivery to that package, so only
                                        // receivers in this app get the updated server object.
                                        Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packagename);
                                        intent.setPackage(packagename);
                                        intent.putExtra("qbu connection changed SERVER", server);
                                        mContext.sendBroadcast(intent);
                                    }
                                    targetUser = userInfo;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {

               DebugLog.logLoginTimeEnd("Login process :" + oneConnectItem.getAddress());
            }
        } else {
            DebugLog.logLoginTimeEnd("Login process :" + oneConnectItem.getAddress());
        }

        // Callers get a copy made by QCL_Session's copy constructor, or a blank session on
        // failure, so the returned value is never null.
        if (targetUser == null) {
            targetUser = new QCL_Session();
        } else {
            targetUser = new QCL_Session(targetUser);
        }

        return targetUser;
    }

    /**
     * The second login step with the code that the verification page took (info's verify code).
     * The outcome is the session's extra "SECURITY_LOGIN_INFO": authPass 1 when the NAS let the
     * login in. Never returns null.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController ctx, QBW_SecurityLoginInfo info) {
        // The code travels inside ctx, which the typed overload hands to loginTwoStepVerification;
        // both ctx and info must be non-null here.
        ctx.setSecurityCode(info.getVerifyCode());
        QCL_Session session = acquireSessionTwoStepVerification(server, ctx, QBW_CommandResultController.TWO_STEP_VERIFY_BY_CODE);
        QBW_SecurityLoginInfo result = new QBW_SecurityLoginInfo();
        // The result carries the same session id as the request, next to the pass flag.
        result.setSessionId(info.getSessionId());
        result.setAuthPass(TextUtils.isEmpty(session.getSid()) ? 0 : 1);
        session.setExtraInfo("SECURITY_LOGIN_INFO", result);
        return session;
    }

    /**
     * Runs the second login step with verifyType and no address list, then merges the server
     * record and returns a copy of the newest matching session, as the one-address acquireSession
     * does. It neither takes mLoginLock nor clears the probe queue. It reads the cancel flag
     * before the error code is converted.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController ctx, int verifyType) {
        QCL_Session targetUser = null;
        if (server != null) {
            try {
                String serverUid = server.getUniqueID();
                String key = getSessiomMapKey(server);

                LinkedHashMap<String, QCL_Session> sidToUserMap = null;
                synchronized (mServerUidToSessionsMap) {
                    sidToUserMap = mServerUidToSessionsMap.get(key);

                    if (sidToUserMap == null) {
                        sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                        mServerUidToSessionsMap.put(key, sidToUserMap);
                    }
                }

                DebugLog.logLoginTimeStart("Login process");
                // createNewSessionTwoStepVerification locks only the server's sid map; no probe
                // threads are started for this step.
                QCL_Session sessionTwoSetp = createNewSessionTwoStepVerification(server, sidToUserMap, ctx, verifyType);
                DebugLog.log("newSession = " + sessionTwoSetp);
                boolean isCancelled = false;
                if (ctx != null) {
                    isCancelled = ctx.isCancelled();
                }
                if (ctx != null) {
                    ctx.setErrorCode(convertPWerror(ctx.getErrorCode(), ctx.getErrorCodeTemp()));
                }
                if (isCancelled == false) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    QCL_Server oldServerSetting = controller.getServer(serverUid);
                    if (oldServerSetting != null && server.equals(oldServerSetting)) {
                        if (!oldServerSetting.getDdnsList().isEmpty()) {
                            server.setDdnsList(oldServerSetting.getDdnsList());
                        }
                        if (!oldServerSetting.getExternalIP().equals("")) {
                            server.setExternalIP(oldServerSetting.getExternalIP());
                        }
                        if (server.getLocalIP().size() == 0 && oldServerSetting.getLocalIP().size() > 0) {
                            server.setLocalIP(oldServerSetting.getLocalIP());
                        }
                        if (!oldServerSetting.getMycloudnas().equals("")) {
                            server.setMycloudnas(oldServerSetting.getMycloudnas());
                        }
                        controller.updateServer(serverUid, server);
                    }
                    mServerUidToSessionsMap.put(key, sidToUserMap);
                    if (sessionTwoSetp != null && sessionTwoSetp.getSid().length() > 0) {
                        synchronized (sidToUserMap) {
                            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                            Collections.reverse(reverseOrderedKeys);

                            for (String sid : reverseOrderedKeys) {
                                QCL_Session userInfo = sidToUserMap.get(sid);
                                DebugLog.log("isUserSessionCreated = " + isUserSessionCreated(server, userInfo));
                                if (isUserSessionCreated(server, userInfo) == true) {
                                    userInfo.setServer(server);
                                    targetUser = userInfo;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                DebugLog.logLoginTimeEnd("Login process");
            }
        } else {
            DebugLog.logLoginTimeEnd("Login process");
        }

        if (targetUser == null) {
            targetUser = new QCL_Session();
        } else {
            targetUser = new QCL_Session(targetUser);
        }

        return targetUser;
    }

    /**
     * forceVerify makes the reuse check probe every known address of a stored session instead of
     * trusting its age.
     */
    public QCL_Session acquireSessionForceVerify(QCL_Server server, QBW_CommandResultController ctx) {
        return acquireSession(server, false, false, ctx, null, true);
    }

    /**
     * These overloads all end in the six-argument acquireSession. They differ in checkStatus (ask
     * for station status before reuse), getCloudLinkInfo, the configuration used when not yet
     * initialized, and forceVerify.
     */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController ctx) {
        return acquireSession(server, false, false, ctx, null, false);
    }

    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController ctx, boolean checkStatus) {
        return acquireSession(server, checkStatus, false, ctx, null, false);
    }

    public QCL_Session acquireSession(QCL_Server server, boolean getCloudLinkInfo, QBW_CommandResultController ctx) {
        return acquireSession(server, false, getCloudLinkInfo, ctx, null, false);
    }

    public QCL_Session acquireSession(QCL_Server server, boolean checkStatus, boolean getCloudLinkInfo, QBW_CommandResultController ctx, QBW_SessionManagerConfiguration configuration) {
        return acquireSession(server, checkStatus, getCloudLinkInfo, ctx, configuration, false);
    }

    /**
     * Reuse comes first and login second. Stored sessions for the server are checked newest first;
     * the first one that passes the reuse rules is returned as a copy straight away, and each one
     * that fails is removed. If none passes, a full login runs under mLoginLock, the saved server
     * record is merged, and the newest matching session is returned. A blank session stands for
     * failure, cancel or any caught exception.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean checkStatus,
                                      boolean getCloudLinkInfo, QBW_CommandResultController ctx,
                                      QBW_SessionManagerConfiguration configuration, boolean forceVerify) {
        boolean loginStarted = false;
        QCL_Session targetUser = null;
        try {
            if (isInited() == false) {
                init(configuration);
            }

            if (server != null) {
                // SystemClock.uptimeMillis does not count deep sleep. This value minus the
                // session's getVerifiedPeriod gives the age used below.
                long currentTime = SystemClock.uptimeMillis();
                long retrieveTime = 0;


                String serverUid = server.getUniqueID();
                String key = getSessiomMapKey(server);

                // Sids that fail the reuse rules are gathered here and removed in one pass after
                // the loop.
                ArrayList<String> failedList = new ArrayList<String>();

                LinkedHashMap<String, QCL_Session> sidToUserMap = null;

                if (ctx != null) {
                    ctx.setStartTime(System.currentTimeMillis());
                }

                synchronized (mServerUidToSessionsMap) {
                    sidToUserMap = mServerUidToSessionsMap.get(key);

                    if (sidToUserMap == null) {
                        sidToUserMap = new LinkedHashMap<String, QCL_Session>();
                        mServerUidToSessionsMap.put(key, sidToUserMap);
                    }
                }

                synchronized (sidToUserMap) {
                    List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                    Collections.reverse(reverseOrderedKeys);

                    for (String sid : reverseOrderedKeys) {
                        QCL_Session userInfo = sidToUserMap.get(sid);

                        // Only sessions with the same user, password, SSL scheme and server, and
                        // with a non-empty sid, are candidates. Any other session is left in the
                        // map untouched.
                        if (userInfo != null && isUserSessionCreated(server, userInfo) == true && userInfo.getSid().length() > 0) {
                            boolean canBeSkipLoginProcess = false;
                            //verify session to avoid session not sync issue with firmware...
                            if(forceVerify){
                                // Tries every known address for this sid in parallel; on success
                                // the session is rewritten with the address that answered. Both
                                // force flags are cleared whatever the outcome.
                                canBeSkipLoginProcess = searchAvailableIpAndUpdateSession(userInfo, server, ctx);
                                mForceSessionVerify = false;
                                mForceLogin = false;
                            }else if(QCL_NetworkCheck.sameDomain(userInfo.getDeviceIP())){
                                boolean isUserVerified = true;
                                // With checkStatus, a failed station-status query skips both the
                                // shortcut and verify, so the session is dropped and a new login
                                // follows.
                                if (checkStatus == true) {
                                    isUserVerified = mAuthAPI.validateStationStatus(userInfo, ctx);
                                }

                                if (isUserVerified == true) {

                                    retrieveTime = userInfo.getVerifiedPeriod();
                                    // The age is in whole seconds. For example, an uptime of
                                    // 500000 ms and a verified period of 380000 ms give 120, which
                                    // is within 180, so the session is returned without contacting
                                    // the NAS. At 700000 ms the age is 320, and mAuthAPI.verify is
                                    // called instead.
                                    int interval = (int) ((currentTime - retrieveTime) / 1000f);
                                    // mForceLogin takes precedence over the age check, so the
                                    // session is dropped here even if it was verified a moment
                                    // ago.
                                    if(mForceLogin){
                                        canBeSkipLoginProcess = false;
                                    }else if((interval <= VERIFY_SESSION_INTERVAL_IN_SECONDS) && !mForceSessionVerify){
                                        // Verified recently, reuse the session without verifying again
                                        if (ctx != null) {
                                            ctx.setErrorCode(0);
                                        }
                                        if (!userInfo.getServerName().equals(server.getName())) {
                                            userInfo.setServerName(server.getName());
                                        }
                                        userInfo.setServer(server);
                                        return new QCL_Session(userInfo);
                                    }else{
                                        // A successful verify lets the session be reused below; a
                                        // failed one sends it to failedList.
                                        isUserVerified = mAuthAPI.verify(userInfo, ctx);
                                        mForceSessionVerify =false;
                                        if(isUserVerified == true){
                                            canBeSkipLoginProcess = true;
                                        }
                                    }
                                    mForceLogin = false;
                                }
                            }else{
                                // On a different network the session is kept only when quick IP
                                // change is supported and another address accepts the same sid.
                                // Otherwise canBeSkipLoginProcess stays false and the session is
                                // dropped.
                                if (mSupportQuickChangeIp) {
                                    if (mForceLogin) {
                                        canBeSkipLoginProcess = false;
                                    } else {
                                        canBeSkipLoginProcess = searchAvailableIpAndUpdateSession(userInfo, server, ctx);
                                    }
                                    DebugLog.log("180321 - isUserVerified:" + canBeSkipLoginProcess);
                                    mForceSessionVerify = false;
                                    mForceLogin = false;
                                }
                            }

                            if (canBeSkipLoginProcess == true) {
                                if (ctx != null) {
                                    ctx.setErrorCode(0);
                                }

                                if (!userInfo.getServerName().equals(server.getName())) {
                                    userInfo.setServerName(server.getName());
                                }

                                // A reused session marks the server as confirmed to be the same
                                // NAS, and its stored server is replaced by the caller's object
                                // before the copy is made.
                                server.setSameNasConfirmSuccess(true);
                                userInfo.setServer(server);
                                return new QCL_Session(userInfo);
                            } else {
                                failedList.add(userInfo.getSid());
                            }
                        }
                    }

                    // Dropped sessions are removed locally only; no logout is sent for them.
                    for (String sid : failedList) {
                        sidToUserMap.remove(sid);
                    }
                    failedList.clear();

                    DebugLog.logLoginTimeStart("Login process");
                    loginStarted = true;

                    // createNewSession stores any new session in sidToUserMap itself. Its return
                    // value is not used because the newest matching session is searched for again
                    // below.
                    synchronized (mLoginLock) {
                        createNewSession(server, sidToUserMap, ctx, getCloudLinkInfo);
                    }
                }

                // Once every address of the connect list has been tried, start over
                boolean allConnectIPTried = true;
                // Connect list entries are matched against the values of getAlreadytryList. When
                // the connect list is empty or every entry has been tried, the tried list is
                // cleared, so the next login starts again with the first-priority step.
                for (String serverIP : server.getConnectList()) {
                    if(server.getAlreadytryList().containsValue(serverIP)){
                        continue;
                    }else{
                        allConnectIPTried = false;
                        break;
                    }
                }
                if (allConnectIPTried) {
                    server.cleanAlreadyConnectList();
                }

                boolean isCancelled = false;
                if (ctx != null) {
                    isCancelled = ctx.isCancelled();
                }
                if (isCancelled == false) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    QCL_Server oldServerSetting = controller.getServer(serverUid);
                    if (oldServerSetting != null && server.equals(oldServerSetting)) {
                        if (!oldServerSetting.getDdnsList().isEmpty()) {
                            server.setDdnsList(oldServerSetting.getDdnsList());
                        }
                        if (!oldServerSetting.getExternalIP().equals("")) {
                            server.setExternalIP(oldServerSetting.getExternalIP());
                        }
                        if (server.getLocalIP().size() == 0 && oldServerSetting.getLocalIP().size() > 0) {
                            server.setLocalIP(oldServerSetting.getLocalIP());
                        }
                        if (!oldServerSetting.getMycloudnas().equals("")) {
                            server.setMycloudnas(oldServerSetting.getMycloudnas());
                        }
                        controller.updateServer(serverUid, server);
                    }
                    mServerUidToSessionsMap.put(key, sidToUserMap);
                    synchronized (sidToUserMap) {
                        List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                        Collections.reverse(reverseOrderedKeys);

                        for (String sid : reverseOrderedKeys) {
                            QCL_Session userInfo = sidToUserMap.get(sid);
                            if (isUserSessionCreated(server, userInfo) == true) {
                                userInfo.setServer(server);
                                // The broadcast and debug toast are sent only when ctx is null or
                                // holds error 0; the session is returned either way.
                                if (ctx == null || ctx.getErrorCode() == 0) {
                                    if (mContext != null) {
                                        showToastInDebugMode("Login with IP:" + userInfo.getServerHost());
                                        String  packagename = mContext.getPackageName();
                                        Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packagename);
                                        intent.setPackage(packagename);
                                        intent.putExtra("qbu connection changed SERVER", server);
                                        mContext.sendBroadcast(intent);
                                    }
                                }
                                targetUser = userInfo;
                                break;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            targetUser = null;
        } finally {
            // The timing mark was started only when the full login was reached, so reused sessions
            // and early failures skip the end mark.
            if(loginStarted) {
                DebugLog.logLoginTimeEnd("Login process");
            }

        }

        if (targetUser == null) {
            targetUser = new QCL_Session();
        } else {
            targetUser = new QCL_Session(targetUser);
        }

        return targetUser;
    }


    /**
     * Verifies the existing sid against every address the server is known by, each on its own
     * VerifySessionTask thread, and keeps the first address that passes. Local IPs use the
     * internal port; the WAN IP, cloud name and DDNS names use the external one. A loopback
     * session is also rechecked on its own port. On success the session and server take the new
     * host, port, tokens and link details, a connection-changed broadcast goes out, and true is
     * returned. ctxt must not be null.
     */
    private boolean searchAvailableIpAndUpdateSession(QCL_Session session, QCL_Server server, final QBW_CommandResultController ctxt) throws InterruptedException {
        boolean isUserVerified = false;
        if(server == null){
            return isUserVerified;
        }
        boolean hasWanIP = false;
        if (server.getExternalIP() != null && !server.getExternalIP().isEmpty()) {
            hasWanIP = true;
        }

        boolean hasMycloudnas = false;
        if (server.getMycloudnas() != null && !server.getMycloudnas().isEmpty()) {
            hasMycloudnas = true;
        }

        boolean needCheckLocalhost = false;
        if (session != null && session.getServerHost() != null  && session.getServerHost().equalsIgnoreCase("127.0.0.1")
        && session.getPort() != null && !session.getPort().isEmpty()) {
            needCheckLocalhost = true;
        }

        // The latch count must equal the number of tasks started plus any entry counted down by
        // hand, or the wait runs to its 30-second limit. For example, two local IPs, one DDNS name
        // and a WAN IP, with no cloud name and no loopback port, give 4.
        int verifyIPcount = server.getLocalIP().size() + server.getDdnsList().size();
        if (hasWanIP) {
            verifyIPcount += 1;
        }
        if (hasMycloudnas) {
            verifyIPcount += 1;
        }
        if (needCheckLocalhost) {
            verifyIPcount += 1;
        }

        final List<VerifySessionTask> taskList = new ArrayList<>();
        final CountDownLatch countDownLatch = new CountDownLatch(verifyIPcount);
        // Ports are chosen once for the whole set. getVerifyPort can throw NumberFormatException
        // for a non-numeric port string; that leaves this method, and acquireSession turns it into
        // a blank session.
        int sslPort = getVerifyPort(server, server.getSSL().equals("1"), false);
        int sslPortNat = getVerifyPort(server, server.getSSL().equals("1"), true);

        if (server.getLocalIP() != null) {
            for (Map.Entry<String, String> ipItem : server.getLocalIP().entrySet()) {
                VerifySessionTask task = new VerifySessionTask(countDownLatch, session, ipItem.getValue(), sslPort);
                taskList.add(task);
            }
        }

        if (hasWanIP) {
            VerifySessionTask task = new VerifySessionTask(countDownLatch, session, server.getExternalIP(), sslPortNat);
            taskList.add(task);
        }
        if (hasMycloudnas) {
            VerifySessionTask task = new VerifySessionTask(countDownLatch, session, server.getMycloudnas(), sslPortNat);
            taskList.add(task);
        }
        if (server.getDdnsList() != null) {
            for (String ddns : server.getDdnsList()) {
                VerifySessionTask task = new VerifySessionTask(countDownLatch, session, ddns, sslPortNat);
                taskList.add(task);
            }
        }

        if (needCheckLocalhost) {
            try {
                String getPort;
                // A stored port such as ":8080" is cut to "8080" before parsing.
                if (session.getPort().startsWith(":")) {
                    getPort = session.getPort().substring(1);
                } else {
                    getPort = session.getPort();
                }
                DebugLog.log("0824 ping check myQNAPcloud Link!!! > "+getPort);
                VerifySessionTask task = new VerifySessionTask(countDownLatch, session, session.getServerHost(), Integer.parseInt(getPort));
                taskList.add(task);
            } catch (NumberFormatException e) {
                // A port that does not parse means no task for the loopback address, so its latch
                // slot is released here to keep the count matching the tasks.
                e.printStackTrace();
                countDownLatch.countDown();
            }

        }

        for (int inx = 0; inx < taskList.size(); inx++) {
            VerifySessionTask task = taskList.get(inx);
            task.start();
        }

        //   Release resource when caller's ctx is cancelled, if not, it should takes some time to wait verify task finished.
        QBW_CommandResultController.CancelCallback ctxCancelCallback = new QBW_CommandResultController.CancelCallback() {
            @Override
            public void onCancel() {
                DebugLog.log("Cancel all verify session tasks");
                if (taskList != null) {
                    for (int inx = 0; inx < taskList.size(); inx++) {
                        VerifySessionTask task = taskList.get(inx);
                        task.interrupt();
                    }
                }
            }
        };
        // If ctxt is cancelled during the wait, the callback interrupts every task, and each
        // interrupt cancels that task's own controller. The callback is removed again before
        // returning.
        ctxt.addCancelCallback(ctxCancelCallback);

        long currentTime = System.currentTimeMillis();
        // Returns when all tasks have finished, when a verified task drains the latch, or after 30
        // seconds. A timeout is not treated as an error: tasks that verified by then are still
        // used.
        countDownLatch.await(30, TimeUnit.SECONDS);
        DebugLog.log("0824 Verifying - countDownLatch is over, size:" + verifyIPcount);

        DebugLog.log("0824 - await lock time:" + (System.currentTimeMillis() - currentTime) + ", sid:" + ((session == null)? "" : session.getSid()) );


        boolean isGotVerified = false;
        // Tasks are scanned in list order (local IPs, WAN, cloud name, DDNS, loopback), so when
        // several have verified, the earliest in that order wins rather than the fastest. Every
        // other task is interrupted.
        for (int inx = 0; inx < taskList.size(); inx++) {
            VerifySessionTask task = taskList.get(inx);
            if(isGotVerified == false && task.isUserVerified() && task.isInterrupted() == false){
                QCL_Session verifiedSession = task.getVerifiedSession();
                session.setServerHost(verifiedSession.getServerHost());
                session.setPortInt(verifiedSession.getPortInt());
                session.setDeviceIP(task.getStrDeviceIP());
                session.setOauth_accessToken(verifiedSession.getOauth_accessToken());
                session.setOauth_refreshToken(verifiedSession.getOauth_refreshToken());
                session.setOauth_tokenType(verifiedSession.getOauth_tokenType());
                session.setMyQNAPcloudLinkVersion(verifiedSession.getMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(verifiedSession.getMyQNAPcloudLinkConnectType());

                // Update the server's last connection info
                server.setLastConnectAddr(verifiedSession.getServerHost());
                server.setLastConnectType(task.getLastConnectedType());
                server.setOauth_accessToken(verifiedSession.getOauth_accessToken());
                server.setOauth_refreshToken(verifiedSession.getOauth_refreshToken());
                server.setOauth_tokenType(verifiedSession.getOauth_tokenType());

                if (mContext != null) {
                    DebugLog.log("0824 - Get new ip with the same sid: " + session.getServerHost());
                    showToastInDebugMode("Only Change IP to:" + session.getServerHost());
                    String  packagename = mContext.getPackageName();
                    Intent intent = new Intent("com.lanmetro.base.ui.ConnectionChangedAction." + packagename);
                    intent.setPackage(packagename);
                    intent.putExtra("qbu connection changed SERVER", server);
                    mContext.sendBroadcast(intent);
                }
                if(mAuthAPI != null){
                    mAuthAPI.updateQDKServerInfo(session);
                }
                isGotVerified = true;
            } else{
                task.interrupt();
            }
        }
        taskList.clear();
        ctxt.removeCancelCallback(ctxCancelCallback);
        return isGotVerified;
    }

    /**
     * With manual ports, the user's internal or external port is parsed directly. With auto ports,
     * the stored HTTPS or HTTP port for the requested side is used when it is positive, and the
     * parsed user port otherwise. For example, auto ports with SSL on, the external side, an
     * external HTTPS port of 0 and a user external port of "8081" give 8081.
     */
    private int getVerifyPort(QCL_Server server, boolean isSSL, boolean isExternal) {
        int tempPort = -1;
        if (!server.isUseAutoPort()) {
            if (isExternal) {
                tempPort = Integer.parseInt(server.getUserInputExternalPort());
            } else {
                tempPort = Integer.parseInt(server.getUserInputInternalPort());
            }
        } else {
            if (isSSL) {
                if (isExternal) {
                    if (server.getExternalHttpsPort() > 0) {
                        tempPort = server.getExternalHttpsPort();
                    }
                } else {
                    if (server.getInternalHttpsPort() > 0) {
                        tempPort = server.getInternalHttpsPort();
                    }
                }
            } else {
                if (isExternal) {
                    if (server.getExternalHttpPort() > 0) {
                        tempPort = server.getExternalHttpPort();
                    }
                } else {
                    if (server.getInternalHttpPort() > 0) {
                        tempPort = server.getInternalHttpPort();
                    }
                }
            }

            if (tempPort <= 0) {
                if (isExternal) {
                    tempPort = Integer.parseInt(server.getUserInputExternalPort());
                } else {
                    tempPort = Integer.parseInt(server.getUserInputInternalPort());
                }
            }
        }
        return tempPort;
    }


    /**
     * Drops one session locally under the key of the server stored in the session; no logout is
     * sent and the inner map is not locked. Nothing changes when that key has no entry.
     */
    public void removeSession(QCL_Session userToBeReleased) {
        if (userToBeReleased != null) {
            try {
                String key = getSessiomMapKey(userToBeReleased.getServer());
                LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(key);
                if (sidToUserMap != null) {
                    sidToUserMap.remove(userToBeReleased.getSid());
                    mServerUidToSessionsMap.put(key, sidToUserMap);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    //delete all user info collection of server
    public void removeAllSession(QCL_Server server) {
        // Local only: no logout is sent, and a missing or already empty entry is left as it is.
        if (server == null) {
            return;
        }
        try {
            LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
            if (sidToUserMap == null || sidToUserMap.size() == 0) {
                return;
            } else {
                sidToUserMap.clear();
                mServerUidToSessionsMap.remove(getSessiomMapKey(server));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    /**
     * Clears every server's sessions without logging out. ctx is not read, and SUCCESS is returned
     * even when clearing threw.
     */
    public int removeAll(QBW_CommandResultController ctx) {
        try {
            for (Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry : mServerUidToSessionsMap.entrySet()) {
                LinkedHashMap<String, QCL_Session> sidToUserMap = entry.getValue();
                sidToUserMap.clear();
            }

            if (mServerUidToSessionsMap != null) {
                mServerUidToSessionsMap.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SUCCESS;
    }


    //delete all sessions connected through 127.0.0.1 (tunnel connections)
    public int removeAllTUTK() {
        try {
            synchronized (mServerUidToSessionsMap) {
                for (Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry : mServerUidToSessionsMap.entrySet()) {
                    String serverUid = "";
                    LinkedHashMap<String, QCL_Session> sidToUserMap = entry.getValue();
                    if (sidToUserMap != null) {
                        synchronized (sidToUserMap) {
                            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                           DebugLog.log("201126 1 - reverseOrderedKeys size:" + reverseOrderedKeys.size());
                            Collections.reverse(reverseOrderedKeys);

                            for (String sid : reverseOrderedKeys) {
                                try{
                                    QCL_Session userInfo = sidToUserMap.get(sid);
                                    if(userInfo!=null){
                                        DebugLog.log("201126 1 - getServerHost:"+ userInfo.getServerHost());
                                    }
                                    // Loopback-host sessions are removed locally without logout.
                                    // serverUid only records that something was removed, and in
                                    // that case the same map object is put back under its key.
                                    if (userInfo != null && userInfo.getServerHost() != null && userInfo.getServerHost().equals("127.0.0.1")) {
                                        serverUid = userInfo.getServer().getUniqueID();
                                        sidToUserMap.remove(userInfo.getSid());
                                       DebugLog.log("201126 1 - remove it ");
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(serverUid)){
                            mServerUidToSessionsMap.put(entry.getKey(),sidToUserMap);

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SUCCESS;
    }

    /**
     * Logs the session out on the NAS (the qsync sid first when there is one, then the main sid)
     * and then removes it, dropping the server's entry once it is empty. The method is
     * synchronized on the manager instance, which no other method here locks. userToBeReleased
     * must not be null once the server has sessions.
     */
    public synchronized int releaseSession(QCL_Server server, QCL_Session userToBeReleased, QBW_CommandResultController ctx) {
        if (server == null) {
            return INVALID_PARAM;
        }
        LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
        if (sidToUserMap == null || sidToUserMap.size() == 0) {
            return NOT_FOUND;
        }

        QCL_Session userInfo = sidToUserMap.get(userToBeReleased.getSid());
        if (userInfo == null) {
            return NOT_FOUND;
        }

        if (userInfo.getQsyncSid() != null && userInfo.getQsyncSid().length() > 0) {
            mAuthAPI.qsyncLogout(userInfo, ctx);
        }

        if (userInfo.getSid() != null) {
            mAuthAPI.logout(userInfo, ctx);
        }
        // Logout results are not checked; the session is removed whatever the NAS calls returned.
        synchronized (sidToUserMap) {
            sidToUserMap.remove(userInfo.getSid());

            if (sidToUserMap.size() == 0) {
                mServerUidToSessionsMap.remove(getSessiomMapKey(server));
            }
        }
        return SUCCESS;
    }

    //delete all user info collection of server
    public int releaseAllSessions(QCL_Server server, QBW_CommandResultController ctx) {
        // Logs out every stored session newest first, then clears and drops the server's entry;
        // the results of the logout calls are not checked.
        if (server == null) {
            return INVALID_PARAM;
        }
        LinkedHashMap<String, QCL_Session> sidToUserMap = mServerUidToSessionsMap.get(getSessiomMapKey(server));
        if (sidToUserMap == null || sidToUserMap.size() == 0) {
            return NOT_FOUND;
        }

        synchronized (sidToUserMap) {
            List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
            Collections.reverse(reverseOrderedKeys);

            for (String sid : reverseOrderedKeys) {
                QCL_Session userInfo = sidToUserMap.get(sid);
                if (userInfo != null && userInfo.getQsyncSid() != null && userInfo.getQsyncSid().length() > 0) {
                    mAuthAPI.qsyncLogout(userInfo, ctx);
                }

                if (userInfo != null && userInfo.getSid() != null && userInfo.getSid().length() > 0) {
                    mAuthAPI.logout(userInfo, ctx);
                }
            }
        }
        sidToUserMap.clear();
        mServerUidToSessionsMap.remove(getSessiomMapKey(server));
        return SUCCESS;
    }

    /**
     * Does what releaseAllSessions does for every server while holding the outer map's lock, then
     * empties the outer map. The logout calls run while the locks are held, so callers needing
     * these maps wait until all logouts have finished.
     */
    public int releaseAll(QBW_CommandResultController ctx) {
        synchronized (mServerUidToSessionsMap) {
            for (Map.Entry<String, LinkedHashMap<String, QCL_Session>> entry : mServerUidToSessionsMap.entrySet()) {
                LinkedHashMap<String, QCL_Session> sidToUserMap = entry.getValue();
                synchronized (sidToUserMap) {
                    List<String> reverseOrderedKeys = new ArrayList<String>(sidToUserMap.keySet());
                    Collections.reverse(reverseOrderedKeys);

                    for (String sid : reverseOrderedKeys) {
                        QCL_Session userInfo = sidToUserMap.get(sid);
                        if (userInfo != null && userInfo.getQsyncSid() != null && userInfo.getQsyncSid().length() > 0) {
                            mAuthAPI.qsyncLogout(userInfo, ctx);
                        }
                        if (userInfo != null && userInfo.getSid() != null && userInfo.getSid().length() > 0) {
                            mAuthAPI.logout(userInfo, ctx);
                        }
                    }
                }
                sidToUserMap.clear();
            }
        }
        mServerUidToSessionsMap.clear();
        return SUCCESS;
    }

    private boolean isUserSessionCreated(QCL_Server server, QCL_Session userInfo) {
        if (server == null) {
            return false;
        }
        if (userInfo == null) {
            return false;
        }

        boolean result = true;
        if (!server.getUsername().equals(userInfo.getUsername())) {
            result = false;
        }

        if (!server.getPassword().equals(userInfo.getPassword())) {
            result = false;
        }

        if (server.getSSL().equals("1") && userInfo.getSSL().equals("http://")) {
            result = false;
        }

        if (server.getSSL().equals("0") && userInfo.getSSL().equals("https://")) {
            result = false;
        }

        QCL_Server tempServer = userInfo.getServer();
        if (tempServer == null) {
            result = false;
        } else {
            if (!server.equals(tempServer)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the connect list from one given address and logs in. With buildOemType 1, a
     * cloud-link item is turned into a local tunnel port: cloud info is fetched when ctx lacks a
     * usable controller, then CloudAPIController or TutkTunnelWrapper maps a port that replaces
     * the item's port. Any other item is expanded by getLoginList into port and QNE variants.
     * Several items are probed and tried in answer order; a single item is logged in directly. ctx
     * must not be null on the cloud-link path.
     */
    private QCL_Session createNewSession(QCL_Server server, QCL_IPInfoItem oneConnectItem,
                                         LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx) {
        QCL_Session newSession = new QCL_Session();
        ArrayList<QCL_IPInfoItem> connectList = new ArrayList<>();

        Boolean isCallByUI = false;
        if (ctx != null) {
            isCallByUI = ctx.isCallByUi();
        }


        // Without a map there is nowhere to store the session, so a blank one is returned before
        // any network step.
        if (sidToUserMap == null) {
            return newSession;
        }

        if (buildOemType == 1) {
            String vlinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
            if (oneConnectItem.isConnectByCloudLink()) {
                VlinkController1_1 vlinkController = null;
                // Cloud info is fetched only when ctx has no controller, no connection info or an
                // empty vlink id, and the server has a cloud-link host name; otherwise the
                // controller already in ctx is used.
                if (( (ctx.getVlinkController() == null)
                        || ((ctx.getVlinkController() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo() == null))
                        || ((ctx.getVlinkController() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo()!= null)
                        && (ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() <= 0)))
                        && (vlinkHostName != null) && (vlinkHostName.length() > 0)) {
                   DebugLog.logLoginTimeStart("Get Cloud info");

                    vlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
                   DebugLog.logLoginTimeEnd("Get Cloud info");

                    if (vlinkController != null) {
                        ctx.setVlinkController(vlinkController);
                    }

                }

                if (ctx.getVlinkController() != null) {
                    if (mSupportQNELogin && ctx.getVlinkController().isQNELogin) {
                        server.setHostType(32L);
                    }
                    server.setDeviceId(ctx.getVlinkController().getSearchDeviceId());
                    if (ctx.getVlinkController().getCloudDeviceConnectionInfo() != null) {
                        server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(ctx.getVlinkController().getCloudDeviceConnectionInfo().getDdnsList()));

                    }
                    QBW_ServerController controller = new QBW_ServerController(mContext);

                    if ( (server.getMycloudnas() != null)
                            && (!server.getMycloudnas().isEmpty()) ) {
                        controller.updateServerMyqnapcloudDDNS(server.getUniqueID(), server);
                    }

                }

                // The tunnel is asked to start from the port given by
                // QBW_LoginHelper.getMappedInitPort, and it answers with the local port it
                // actually mapped.
                int QUTKEnablePort = QBW_LoginHelper.getMappedInitPort(server, ctx.getVlinkController());
               DebugLog.log("createNewSession2 getMappedInitPort: "+QUTKEnablePort);

                // When the connection info reports isUseQUTK, CloudAPIController maps the port and
                // link version 2 is recorded. Otherwise, with a vlink id, TutkTunnelWrapper maps
                // it and version 1 is recorded. A mapped port of 0 or less adds nothing, so the
                // list stays empty.
                if (ctx.getVlinkController() != null &&
                        ctx.getVlinkController().getCloudDeviceConnectionInfo() != null &&
                        ctx.getVlinkController().getCloudDeviceConnectionInfo().isUseQUTK()) {
                    DebugLog.logLoginTimeStart("QUTK");
                    QCL_CloudLinkConnectInfo session = CloudAPIController.getInstance().getSession(mContext, ctx.getVlinkController().getSearchDeviceId(), ctx.getVlinkController().getAccessToken(), QUTKEnablePort, server.getUniqueID(), isCallByUI);
                    DebugLog.logLoginTimeEnd("QUTK");
                    int mappedport = -1;
                    if (session != null) {
                        mappedport = session.getMappedPortInt();
                        if (mappedport > 0) {
                            server.setVlinkId(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId());
                            server.setMappedLocalPort(mappedport);
                            server.setMyQNAPcloudLinkVersion(2);
                            server.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                            oneConnectItem.setMyQNAPcloudLinkVersion(2);
                            oneConnectItem.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                            oneConnectItem.setPort(Integer.toString(mappedport));
                            connectList.add(oneConnectItem);
                        }
                    }
                } else if (ctx.getVlinkController() != null &&
                        ctx.getVlinkController().getCloudDeviceConnectionInfo() != null &&
                        ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0) {

                    // An item that already carries a port is used as it is, and the tunnel
                    // reconnect is skipped.
                    if (oneConnectItem.getPort() != null && !oneConnectItem.getPort().isEmpty()) {
                        connectList.add(oneConnectItem);
                    } else {
                        DebugLog.logLoginTimeStart("TUTK");
                        // Each acquireSingletonObject is paired with a releaseSingletonObject,
                        // once for reconnect and once for add.
                        TutkTunnelWrapper.acquireSingletonObject().reconnect(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId(), isCallByUI);
                        TutkTunnelWrapper.releaseSingletonObject();

                        QCL_CloudLinkConnectInfo cloudLinkConnectInfo = TutkTunnelWrapper.acquireSingletonObject().add(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId(), QUTKEnablePort, server, mContext, isCallByUI);

                        int mappedport = cloudLinkConnectInfo.getMappedPortInt();
                        oneConnectItem.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                        DebugLog.logLoginTimeEnd("TUTK");
                        TutkTunnelWrapper.releaseSingletonObject();

                        if (mappedport > 0) {
                            server.setVlinkId(ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId());
                            server.setMappedLocalPort(mappedport);
                            server.setMyQNAPcloudLinkVersion(1);
                            server.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                            oneConnectItem.setMyQNAPcloudLinkVersion(1);
                            oneConnectItem.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                            oneConnectItem.setPort(Integer.toString(mappedport));
                            connectList.add(oneConnectItem);
                        }
                    }
                }

            } else {
                // Not a cloud-link item: getLoginList returns only variants of this one address,
                // such as a redirect target, port alternatives and QNE twins.
                connectList = getLoginList(server, null, false, oneConnectItem, ctx);
            }
        } else {
            connectList = getLoginList(server, null, false, oneConnectItem, ctx);
        }

        // An empty list, for example a tunnel that mapped no port, ends here with a blank session
        // and the error code left as it was.
        if (connectList.size() == 0) {
            return newSession;
        }

        if (ctx != null && ctx.isCancelled()) {
            return newSession;
        }
        // With more than one item, each is probed on its own thread and processQueueTask logs in
        // through them in the order they answer. The fresh controller passed as ctxTemp is not
        // cancelled anywhere in this class, so only ctx stops these probes.
        if (connectList.size() > 1) {
            int timeOutTemp;
            int connType = QCL_NetworkCheck.getConnectiveType(mContext);
            // connectTotal tells processQueueTask how many probe answers to expect before it stops
            // waiting.
            if (connType == 3) {
                timeOutTemp = INTERNET_WAIT_TIME;
            } else {
                timeOutTemp = LAN_WAIT_TIME;
            }
            int connectTotal = connectList.size();
            putValidAddressToQueue(server, connectList, timeOutTemp, false, ctx, new QBW_CommandResultController());

            VlinkController1_1 vlinkController = null;
            if (buildOemType == 1) {
                if ((ctx != null) && (ctx.getVlinkController() != null)) {
                    vlinkController = ctx.getVlinkController();
                }
            }
            newSession = processQueueTask(server, vlinkController, connType, timeOutTemp, connectTotal, ctx);
        } else {
            DebugLog.log("createNewSession2 QBW_SessionManager.login start");

            VlinkController1_1 vlinkController = null;
            if (buildOemType == 1) {
                if ((ctx != null) && (ctx.getVlinkController() != null)) {
                    vlinkController = ctx.getVlinkController();
                }
            }

            if (ctx != null) {
                ctx.reset();
            }

            // A single item is marked for QNE login when the server is host type 32 and QNE
            // support is on, then logged in without probing.
            checkIsQNELogin(server, connectList);
            newSession = mAuthAPI.login(new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(connectList).setLoginStatusListener(mStatusListener).setVlinkController(vlinkController).setCheckUrl(false).build(), ctx);
        }

        // The queue and count are emptied after the login. Late probe threads from this login can
        // still add entries, and the next login clears those before it starts.
        mLoginPriorityQueue.clear();
        hasResponseAddressCount = 0;
        // After a successful login the try-default-port flag is cleared on both server objects and
        // in storage, and the X-Forward IP is filled from cloud info for loopback sessions.
        synchronized (sidToUserMap) {
            if (newSession != null && newSession.getSid().length() > 0) {
                QCL_Server serverTemp = newSession.getServer();
                if (serverTemp != null) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    serverTemp.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    controller.updateServerTryDefaultPort(serverTemp.getUniqueID(), false);
                }

                fillXForwardIpFromCloud(newSession,ctx.getVlinkController());
            }

           DebugLog.log("createNewSession2 QBW_SessionManager.login end");

            // Errors listed in checkLoginError or checkhttpRequestError end the login before the
            // session is stored, so a session with a sid can come back without being kept.
            // convertSpecialErrorcode first turns 41 into 2 when the certificate was already
            // accepted, and 129 into 2 when redirects are not supported.
            if (checkLoginError(ctx.getErrorCode()) || checkhttpRequestError(ctx.getErrorCode())) {
                ctx.setErrorCode(convertSpecialErrorcode(server, ctx.getErrorCode()));
                return newSession;
            }

            if (ctx != null && ctx.isCancelled()) {
                return newSession;
            }

            // With code 13 the qsync sid is not fetched and 13 stays the reported code. Otherwise
            // ctx is reset to 0 before getQsyncSid runs.
            int tempErrorCode = 0;
            if (ctx != null) {
                if (ctx.getErrorCode() == 13) {
                    tempErrorCode = ctx.getErrorCode();
                }
            }

            if (newSession != null && newSession.getSid().length() > 0) {

                if (ctx != null && ctx.isCancelled()) {
                    return newSession;
                }

                // The qsync sid is fetched when validNASFWversion accepts the session's firmware
                // against "4.0.0", or when the server's host type is 32.
                if (((QCL_FirmwareParserUtil.validNASFWversion("4.0.0", newSession.getFirmwareVersion()))
                        || (server.getHostType() == 32L)) && tempErrorCode == 0) {
                    if (ctx != null) {
                        ctx.reset();
                        ctx.setErrorCode(0);
                    }

                    mAuthAPI.getQsyncSid(newSession, ctx);
                }

                if (tempErrorCode != 0) {
                    ctx.setErrorCode(tempErrorCode);
                }
                sidToUserMap.put(newSession.getSid(), newSession);
            }
        }
        return newSession;
    }

    /**
     * Marks every item in the list for QNE login, but only when QNE support is on and the server
     * has host type 32; otherwise the list is left untouched.
     */
    private void checkIsQNELogin(QCL_Server server, ArrayList<QCL_IPInfoItem> connectList) {
        if (!mSupportQNELogin) {
            return;
        }
        if (!server.isThisHostType(32L)) {
            return;
        }

        for (QCL_IPInfoItem tempItem : connectList) {
            tempItem.setQNELogin(true);
        }
    }

    /**
     * Runs the second login step with verifyType through mAuthAPI.loginTwoStepVerification and no
     * address list, and stores a session that has a sid in sidToUserMap. Error handling follows
     * createNewSession: listed errors return before storing, and error 13 skips the qsync sid. ctx
     * must not be null, since it is read for logging before the null check.
     */
    private QCL_Session createNewSessionTwoStepVerification(final QCL_Server server,
                                                            LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx, int verifyType) {

        DebugLog.log("createNewSessionTwoStepVerification");
        if (sidToUserMap == null) {
            return sessionTwoStep;
        }
        DebugLog.log("createNewSessionTwoStepVerification ctx.isCancelled() = " + ctx.isCancelled());
        if (ctx != null && ctx.isCancelled()) {
            return sessionTwoStep;
        }
        DebugLog.log("createNewSessionTwoStepVerification QBW_SessionManager.login start");
        synchronized (sidToUserMap) {
            VlinkController1_1 vlinkController = null;
            if (buildOemType == 1) {
                if ((ctx != null) && (ctx.getVlinkController() != null)) {
                    vlinkController = ctx.getVlinkController();
                }
            }

            if (ctx != null) {
                ctx.reset();
            }
            // The result overwrites the shared sessionTwoStep field, so two overlapping two-step
            // logins on different servers replace each other's value.
            sessionTwoStep = mAuthAPI.loginTwoStepVerification(new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(null).setLoginStatusListener(mStatusListener).setVlinkController(vlinkController).setCheckUrl(false).build(), ctx, verifyType);
            DebugLog.log("sessionTwoStep = " + sessionTwoStep);
            DebugLog.log("createNewSession2 QBW_SessionManager.login end");
            if (sessionTwoStep != null && sessionTwoStep.getSid().length() > 0) {
                QCL_Server serverTemp = sessionTwoStep.getServer();
                if (serverTemp != null) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    serverTemp.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    controller.updateServerTryDefaultPort(serverTemp.getUniqueID(), false);
                }
                fillXForwardIpFromCloud(sessionTwoStep,ctx.getVlinkController());
            }

            if (checkLoginError(ctx.getErrorCode()) || checkhttpRequestError(ctx.getErrorCode())) {
                ctx.setErrorCode(convertSpecialErrorcode(server, ctx.getErrorCode()));
                return sessionTwoStep;
            }

            if (ctx != null && ctx.isCancelled()) {
                return sessionTwoStep;
            }

            int tempErrorCode = 0;
            if (ctx != null) {
                if (ctx.getErrorCode() == 13) {
                    tempErrorCode = ctx.getErrorCode();
                }
            }

            if (sessionTwoStep != null && sessionTwoStep.getSid().length() > 0) {

                if (ctx != null && ctx.isCancelled()) {
                    return sessionTwoStep;
                }

                if (((QCL_FirmwareParserUtil.validNASFWversion("4.0.0", sessionTwoStep.getFirmwareVersion()))
                        || (server.getHostType() == 32L)) && tempErrorCode == 0) {
                    if (ctx != null) {
                        ctx.reset();
                        ctx.setErrorCode(0);
                    }

                    mAuthAPI.getQsyncSid(sessionTwoStep, ctx);
                }

                if (tempErrorCode != 0) {
                    ctx.setErrorCode(tempErrorCode);
                }
                // The session is stored under its sid, which the caller's newest-first search then
                // finds.
                sidToUserMap.put(sessionTwoStep.getSid(), sessionTwoStep);
            }
        }
        return sessionTwoStep;
    }


    /**
     * Tries only the address kind the server remembers as its first priority. It appends the items
     * to firstTryList, which is the caller's list, and logs in once through all of them. Priority
     * 1 picks local IPs, 3 the cloud name, 7 DDNS names, 2 the external IP, 4 a cloud-link tunnel
     * (with buildOemType 1) and 0 the host. For any other value nothing is added and null is
     * returned without a login.
     */
    private QCL_Session connectFirstPriority(QCL_Server server, VlinkController1_1 vlinkController, ArrayList<QCL_IPInfoItem> firstTryList, QBW_CommandResultController ctx) {
        QCL_Session newSession = null;

        int firstPriority = server.getLoginFirstPriority();
        String firstPriorityAddress = server.getLoginFirstPriorityAddress();
        // With a remembered address, only the local IP or DDNS name equal to it, ignoring case, is
        // used; without one, every local IP or DDNS name is added.
        Boolean isAddressValid = true;
        if (TextUtils.isEmpty(firstPriorityAddress)) {
            isAddressValid = false;
        }
        Boolean isCallByUI = false;
        if (ctx != null) {
            isCallByUI = ctx.isCallByUi();
        }

        // With buildOemType 1, a non-empty host is replaced by the full host name from
        // QCL_QNAPCommonResource.getFullHostName.
        String address = server.getHost();
        if (buildOemType == 1) {
            if (!address.isEmpty()) {
                address = QCL_QNAPCommonResource.getFullHostName(server);
            }
        }
        // sslPort receives the internal port and nasPort the external port from getPortInfo; both
        // start as the server's own port.
        PortInfo port = getPortInfo(ctx, server, vlinkController);
        String sslPort = server.getPort();
        String nasPort = server.getPort();
        if (port != null) {
            sslPort = port.getInternalPort();
            nasPort = port.getExternalPort();
        }


        if (firstPriority == 1) {
            boolean findLocalIP = false;

            for (Map.Entry<String, String> ipItem : server.getLocalIP().entrySet()) {
                // Local IPs are offered only while getConnectiveType reports 2. Under any other
                // type, priority 1 falls through to the host check below.
                if (QCL_NetworkCheck.getConnectiveType(mContext) == 2) {
                    if ((isAddressValid && (firstPriorityAddress.equalsIgnoreCase(ipItem.getValue())))
                            ||(isAddressValid == false)
                            ) {
                        if (!server.isUseAutoPort()) {
                            firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, ipItem.getValue(), true, 1, true));
                        } else {
                            firstTryList.add(new QCL_IPInfoItem(ipItem.getValue(), sslPort, -1, 1, 1, true, false));
                        }
                        findLocalIP = true;
                        if(isAddressValid){
                            // the remembered address was found, no need to look further
                            break;
                        }
                    }
                }

            }

            // When no local IP was taken, the host address itself is used, provided
            // checkIsLanExternalIP accepts it.
            if(findLocalIP == false && QCL_QNAPCommonResource.checkIsLanExternalIP(address) ){
                if (!server.isUseAutoPort()) {
                    firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, address, true, 1, true));
                } else {
                    firstTryList.add(new QCL_IPInfoItem(address, sslPort, -1, 1, 1, true, false));
                }
            }

        } else if (firstPriority == 3) {
            if (!server.isUseAutoPort()) {
                if (buildOemType == 1) {
                    // The cloud name is tagged 3 with buildOemType 1 and 7 otherwise.
                    firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, server.getMycloudnas(), true, 3, false));
                } else {
                    firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, server.getMycloudnas(), true, 7, false));
                }

            } else {
                if (buildOemType == 1) {
                    firstTryList.add(new QCL_IPInfoItem(server.getMycloudnas(), nasPort, -1, 3, 2, true, false));
                } else {
                    firstTryList.add(new QCL_IPInfoItem(server.getMycloudnas(), nasPort, -1, 7, 2, true, false));
                }
            }

        } else if (firstPriority == 7) {
            for (String ddns : server.getDdnsList()) {
                if((isAddressValid && (firstPriorityAddress.equalsIgnoreCase(ddns)))
                        || (!isAddressValid)
                ){
                    if (!server.isUseAutoPort()) {
                        firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, ddns, true, 7, false));
                    } else {
                        firstTryList.add(new QCL_IPInfoItem(ddns, nasPort, -1, 7, 2, true, false));
                    }
                    if(isAddressValid){
                        break;
                    }
                }
            }

        } else if (firstPriority == 2) {
            if (!server.isUseAutoPort()) {
                firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, server.getExternalIP(), true, 2, false));
            } else {
                firstTryList.add(new QCL_IPInfoItem(server.getExternalIP(), nasPort, -1, 2, 2, true, false));
            }
        } else if (firstPriority == 4 && buildOemType == 1) {

            // Priority 4 fetches fresh cloud info even when ctx holds a controller, and starts
            // from the placeholder cloud-link address with no port. The port is filled in only
            // when a tunnel maps one, and the item is added either way.
            QCL_IPInfoItem connectInfoItemCloudLink = new QCL_IPInfoItem("my_qnap_cloud_link", "", -1, 4, 3, true, false);
            VlinkController1_1 vlinkControllerNew = null;
            QCL_CloudLinkConnectInfo cloudLinkConnectInfo = null;
           DebugLog.logLoginTimeStart("Get Cloud info");

            vlinkControllerNew = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
           DebugLog.logLoginTimeEnd("Get Cloud info");

            if (vlinkControllerNew != null) {
                server.setDeviceId(vlinkControllerNew.getSearchDeviceId());
                if (vlinkControllerNew.getCloudDeviceConnectionInfo() != null) {
                    server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(vlinkControllerNew.getCloudDeviceConnectionInfo().getDdnsList()));
                }
                QBW_ServerController controller = new QBW_ServerController(mContext);

                if ( (server.getMycloudnas() != null)
                        && (!server.getMycloudnas().isEmpty()) ) {
                    controller.updateServerMyqnapcloudDDNS(server.getUniqueID(), server);
                }
            }

            // As in the one-address createNewSession, isUseQUTK selects CloudAPIController with
            // link version 2, and a vlink id selects TutkTunnelWrapper with version 1.
            int QUTKEnablePort = QBW_LoginHelper.getMappedInitPort(server, vlinkControllerNew);
            if (vlinkControllerNew != null && vlinkControllerNew.getCloudDeviceConnectionInfo() != null && vlinkControllerNew.getCloudDeviceConnectionInfo().isUseQUTK()) {
                DebugLog.logLoginTimeStart("QUTK");
                QCL_CloudLinkConnectInfo session = CloudAPIController.getInstance().getSession(mContext, vlinkControllerNew.getSearchDeviceId(), vlinkControllerNew.getAccessToken(), QUTKEnablePort, server.getUniqueID(), isCallByUI);
                DebugLog.logLoginTimeEnd("QUTK");
                int mappedport = -1;
                if (session != null) {
                    mappedport = session.getMappedPortInt();
                    if (mappedport > 0) {
                        server.setVlinkId(vlinkControllerNew.getCloudDeviceConnectionInfo().getVlinkId());
                        server.setMappedLocalPort(mappedport);
                        server.setMyQNAPcloudLinkVersion(2);
                        server.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                        connectInfoItemCloudLink.setMyQNAPcloudLinkVersion(2);
                        connectInfoItemCloudLink.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                        connectInfoItemCloudLink.setPort(Integer.toString(mappedport));

                    }
                }
            } else {

                DebugLog.log("connectFirstPriority getMappedInitPort: " + QUTKEnablePort);
                if (vlinkControllerNew != null && vlinkControllerNew.getCloudDeviceConnectionInfo() != null && vlinkControllerNew.getCloudDeviceConnectionInfo().getVlinkId().length() > 0) {
                    DebugLog.logLoginTimeStart("TUTK");
                    TutkTunnelWrapper.acquireSingletonObject().reconnect(vlinkControllerNew.getCloudDeviceConnectionInfo().getVlinkId(), isCallByUI);
                    TutkTunnelWrapper.releaseSingletonObject();

                    cloudLinkConnectInfo = TutkTunnelWrapper.acquireSingletonObject().add(vlinkControllerNew.getCloudDeviceConnectionInfo().getVlinkId(), QUTKEnablePort, server, mContext, isCallByUI);

                    int mappedport = cloudLinkConnectInfo.getMappedPortInt();
                    DebugLog.logLoginTimeEnd("TUTK");
                    TutkTunnelWrapper.releaseSingletonObject();
                    if (mappedport > 0) {
                        server.setVlinkId(vlinkControllerNew.getCloudDeviceConnectionInfo().getVlinkId());
                        server.setMappedLocalPort(mappedport);
                        server.setMyQNAPcloudLinkVersion(1);
                        server.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                        connectInfoItemCloudLink.setMyQNAPcloudLinkVersion(1);
                        connectInfoItemCloudLink.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                        connectInfoItemCloudLink.setPort(Integer.toString(mappedport));
                    }
                }
            }

            firstTryList.add(connectInfoItemCloudLink);
            // log in with the controller that was just fetched
            vlinkController = vlinkControllerNew;
        } else {

            // Priority 0 uses the host address on the server's own port under auto ports, or on
            // the item built by QCL_LoginUtil.getConnetItem under manual ports.
            if (firstPriority == 0) {
                if (!server.isUseAutoPort()) {
                    firstTryList.add(QCL_LoginUtil.getConnetItem(server, address, address, true, 0, false));
                } else {
                    firstTryList.add(new QCL_IPInfoItem(address, server.getPort(), -1, 0, 1, true, false));
                }

            }
        }

        // Nothing is logged in when no item was built, and the caller then treats the null result
        // as a miss and moves on to the full list.
        if (firstTryList.size() > 0) {
            checkIsQNELogin(server, firstTryList);
            newSession = mAuthAPI.login(new QBW_AuthInfo.Builder(mContext).setServer(server).setVlinkController(vlinkController).setIPInfoList(firstTryList).setLoginStatusListener(mStatusListener).setCheckUrl(false).build(), ctx);

            if (newSession != null && newSession.getSid().length() > 0) {
                QCL_Server serverTemp = newSession.getServer();
                if (serverTemp != null) {
                    QBW_ServerController controller = new QBW_ServerController(mContext);
                    serverTemp.setTryDefaultPort(false);
                    server.setTryDefaultPort(false);
                    controller.updateServerTryDefaultPort(serverTemp.getUniqueID(), false);
                }
                fillXForwardIpFromCloud(newSession,ctx.getVlinkController());
            }

        }
        return newSession;
    }

    /**
     * Full login for acquireSession, run with sidToUserMap locked. If nothing has been tried yet
     * and the server remembers a first priority, that address kind alone is tried first.
     * Otherwise, or when that fails without a stopping error, getValidSession probes the whole
     * candidate list. With buildOemType 1 a second round may follow: a LAN-only retry after a
     * success over the loopback tunnel, or a full retry after a failure when the server has a
     * cloud-link host name.
     */
    private QCL_Session createNewSession(final QCL_Server server, LinkedHashMap<String, QCL_Session> sidToUserMap, QBW_CommandResultController ctx, boolean getCloudLinkInfo) {
        QCL_Session newSession = new QCL_Session();

        if (ctx != null) {
            if (ctx.isCancelled()) {
                return newSession;
            }
        } else {
            // A missing ctx is replaced so that the later steps have somewhere to record errors
            // and cloud info; the caller never sees that controller.
            ctx = new QBW_CommandResultController();
        }

        if (sidToUserMap == null) {
            return newSession;
        }

        synchronized (sidToUserMap) {
            ArrayList<QCL_IPInfoItem> connectList = new ArrayList<QCL_IPInfoItem>();
            VlinkController1_1 vlinkController = null;
            if (buildOemType == 1) {
                vlinkController = ctx.getVlinkController();
            }

            // Entries left by an earlier login are dropped so that the count and queue describe
            // only this login's probes.
            mLoginPriorityQueue.clear();
            hasResponseAddressCount = 0;

            // The first-priority step runs only at the start of a round. Once getAlreadytryList
            // has entries it is skipped, until acquireSession clears the list after every address
            // has been tried.
            if ((server.getAlreadytryList().size() == 0) && (server.isRememberLoginFirstPriority())) {
              DebugLog.log("createNewSession - connectFirstPriority");
                newSession = connectFirstPriority(server, vlinkController, connectList, ctx);

                if (ctx != null && ctx.isCancelled()) {
                    return newSession;
                }

                // A listed or redirect/certificate error from the first-priority login ends here,
                // after convertSpecialErrorcode; a null result just moves on to the full list.
                if (newSession != null && (checkLoginError(ctx.getErrorCode()) || checkhttpRequestError(ctx.getErrorCode()))) {
                    ctx.setErrorCode(convertSpecialErrorcode(server, ctx.getErrorCode()));
                    return newSession;
                }

                // Error 13 is kept across getQsyncSid here: without it ctx is reset to 0 first,
                // and with it the qsync sid is still fetched and 13 is set again afterwards.
                boolean enableQsync = false;
                if (ctx != null && ctx.getErrorCode() == 13) {
                    enableQsync = false;
                } else {
                    enableQsync = true;
                }
                if (ctx != null && ctx.isCancelled()) {
                    return newSession;
                }

                if (newSession != null && newSession.getSid().length() > 0) {
                    if ((QCL_FirmwareParserUtil.validNASFWversion("4.0.0", newSession.getFirmwareVersion())) || (server.getHostType() == 32L)) {
                        if (enableQsync == true && ctx != null) {
                            ctx.reset();
                            ctx.setErrorCode(0);
                        }

                        mAuthAPI.getQsyncSid(newSession, ctx);
                    }
                    if (enableQsync == false) {
                        ctx.setErrorCode(13);
                    }
                    sidToUserMap.put(newSession.getSid(), newSession);

                    return newSession;
                } else {
                    // On a first-priority miss, a controller now present in ctx is used for the
                    // full list when none was known before.
                    if (buildOemType == 1) {
                        if ((ctx != null) && (ctx.getVlinkController() != null) && (vlinkController == null)) {
                            vlinkController = ctx.getVlinkController();
                        }
                    }
                }
            }

            if (ctx != null && ctx.isCancelled()) {
                return newSession;
            }

         DebugLog.log("prepareConnectList start");

            if (DebugLog.getEnable() &&  mStatusListener != null) {
                mStatusListener.notifyConnectionTypeChange("prepare Connect List");
            }

            // Cleared before probing. The cloud-info thread in putValidAddressToQueue sets it when
            // the cloud reports LAN, WAN or cloud-name addresses the server lacked, and retryLogin
            // reruns only when it is set or something else changed.
            ctx.setGetNewIPs(false);

            // The whole list is probed. A stopping condition inside (cancel, redirect, unaccepted
            // certificate or a listed login error) sets isReturnNow, and that result is returned
            // as it is.
            QCL_Session result = getValidSession(server, vlinkController, false, true, ctx);

            mLoginPriorityQueue.clear();
            hasResponseAddressCount = 0;
            if (ctx != null && ctx.isReturnNow() == true) {
                return result;
            }
            newSession = result;

            if (buildOemType == 1) {
                int connType = QCL_NetworkCheck.getConnectiveType(mContext);
                if ((ctx != null) && (ctx.getVlinkController() != null) && (vlinkController == null)) {
                    vlinkController = ctx.getVlinkController();
                }

                if (newSession != null && newSession.getSid().length() > 0) {
                    // A success through the loopback tunnel while getConnectiveType reports 2 gets
                    // a second, LAN-only attempt. If that attempt yields no sid, the first session
                    // and its error code are kept.
                    if ((connType == 2) && (server.getLastConnectAddr() != null) && (!server.getLastConnectAddr().isEmpty()) && (server.getLastConnectAddr().equals("127.0.0.1") == true)) {
                        int tempError = ctx.getErrorCode();

                        //second run for same ip
                        newSession = retryLogin(server, vlinkController, true, false, ctx);
                        if (ctx != null && ctx.isReturnNow() == true) {
                            return newSession;
                        }
                        if(newSession == null || newSession.getSid().length() <= 0){
                            ctx.setErrorCode(tempError);
                            newSession = result;
                        }
                    }

                } else {
                    String vlinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);

                    // After a failure, a server with a cloud-link host name gets one more full
                    // round, provided retryLogin finds new addresses, a port change or a cloud
                    // name worth trying again.
                    if ( (vlinkHostName != null) && (vlinkHostName.length() > 0)) {
                        //second run need re-check port, get the new IPs or the not the same IPs
                        newSession = retryLogin(server, vlinkController, false, false, ctx);
                        if (ctx != null && ctx.isReturnNow() == true) {
                            return newSession;
                        }
                    } else {
                      DebugLog.log("second run no vlinkHostName");
                    }

                }
            }

            DebugLog.log("finish login process ========================================!!!");
            boolean enableQsync = false;
            if (ctx != null && ctx.getErrorCode() == 13) {
                enableQsync = false;
            } else {
                enableQsync = true;
            }

            // Unlike the first-priority branch, error 13 here only decides whether ctx is reset
            // before getQsyncSid; it is not set again afterwards.
            if (newSession != null && newSession.getSid().length() > 0) {

                if (ctx != null && ctx.isCancelled()) {
                    return newSession;
                }
                if ((QCL_FirmwareParserUtil.validNASFWversion("4.0.0", newSession.getFirmwareVersion()))
                    ||  (server.getHostType() == 32L) ) {
                    if (enableQsync == true && ctx != null) {
                        ctx.reset();
                        ctx.setErrorCode(0);
                    }

                    mAuthAPI.getQsyncSid(newSession, ctx);
                }

                sidToUserMap.put(newSession.getSid(), newSession);
            } else {
                // A failed login reports convertPWerror's mapping, so a final 2 after a 256 from
                // the queue loop becomes 3.
                if (ctx != null) {
                    ctx.setErrorCode(convertPWerror(ctx.getErrorCode(), ctx.getErrorCodeTemp()));
                }
            }
            return newSession;
        }
    }

    /**
     * Reruns getValidSession only when something changed since the first round: new addresses
     * reported in ctx, a port change from checkPortChange (auto ports with buildOemType 1), or a
     * cloud name that needTryMyqnapcloudAgain flags. Otherwise a blank session is returned with no
     * network step. useDefault is passed to getValidSession as onlyLan.
     */
    private QCL_Session retryLogin(QCL_Server server, VlinkController1_1 vlinkController, boolean useDefault, boolean skipNoneRemote, QBW_CommandResultController ctx) {
        QCL_Session newSession = new QCL_Session();
        boolean portChange = false;
        if (server.isUseAutoPort()) {
            if (buildOemType == 1) {
                portChange = checkPortChange(server, vlinkController, ctx);
            }
        }
        boolean needCheckMyqnapcloudAgain = QCL_QNAPCommonResource.needTryMyqnapcloudAgain(server.getHost(), server.getMycloudnas());


        if ((ctx.isGetNewIPs()) || (portChange) || (needCheckMyqnapcloudAgain)) {
            newSession = getValidSession(server, vlinkController, useDefault, skipNoneRemote, ctx);
        }
        return newSession;
    }

    /**
     * Works out the internal and external ports as getPortInfo does and compares them with the
     * ports getLoginList recorded in ctx for this login. For example, recorded "8080" and "8081"
     * against a cloud-reported external SSL port of 9000 count as a change. With auto ports and no
     * usable controller, cloud info is fetched and stored in ctx. Unlike getPortInfo, system ports
     * are not consulted.
     */
    private boolean checkPortChange(QCL_Server server, VlinkController1_1 vlinkController, QBW_CommandResultController ctx) {
        // httpsPort holds the external port, httpPort the internal port
        String httpsPort = server.getPort();
        String httpPort = server.getPort();

        String nowSaveInternalPort = "";
        String nowSaveExternalPort = "";

        if (!server.isUseAutoPort()) {
            nowSaveInternalPort = server.getUserInputInternalPort();
            nowSaveExternalPort = server.getUserInputExternalPort();
        } else {
            VlinkController1_1 vlinkControllerHttps = null;
            if (buildOemType == 1) {
                if (vlinkController != null) {
                    vlinkControllerHttps = vlinkController;
                } else {
                    if (ctx != null) {
                        if ((ctx.getVlinkController() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0)) {
                            vlinkControllerHttps = ctx.getVlinkController();
                        } else {
                           DebugLog.logLoginTimeStart("Get Cloud info");

                            vlinkControllerHttps = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctx, true);
                           DebugLog.logLoginTimeEnd("Get Cloud info");

                            ctx.setVlinkController(vlinkControllerHttps);
                            vlinkControllerHttps = ctx.getVlinkController();

                        }
                    }
                }
            }

            if (vlinkControllerHttps != null) {
                if (mSupportQNELogin && ctx.getVlinkController().isQNELogin) {
                    server.setHostType(32L);
                }
                if (server.getSSL().equals("1")) {
                    if (vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalSslPort() > 0) {
                        httpsPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalSslPort());
                    } else if (server.getExternalHttpsPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpsPort());
                    }
                    if (vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalSslPort() > 0) {
                        httpPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalSslPort());
                    } else if (server.getInternalHttpsPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpsPort());
                    }

                } else {
                    if (vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalPort() > 0) {
                        httpsPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalPort());
                    } else if (server.getExternalHttpPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpPort());
                    }
                    if (vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalPort() > 0) {
                        httpPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalPort());
                    } else if (server.getInternalHttpPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpPort());
                    }
                }
            } else {
                if (server.getSSL().equals("1")) {

                    if (server.getExternalHttpsPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpsPort());
                    }
                    if (server.getInternalHttpsPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpsPort());
                    }
                } else {
                    if (server.getExternalHttpPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpPort());
                    }
                    if (server.getInternalHttpPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpPort());
                    }

                }
            }

            // A port of 0 or less falls back to the user's input; a non-numeric string makes
            // Integer.parseInt throw out of the login.
            if (Integer.parseInt(httpPort) <= 0) {
                httpPort = server.getUserInputInternalPort();
            }

            if (Integer.parseInt(httpsPort) <= 0) {
                httpsPort = server.getUserInputExternalPort();
            }

            nowSaveInternalPort = httpPort;
            nowSaveExternalPort = httpsPort;
        }

        boolean portChange = true;
        if ((nowSaveInternalPort.equals(ctx.getOrgInternalPort())) && (nowSaveExternalPort.equals(ctx.getOrgExternalPort()))) {
            portChange = false;
        }

        return portChange;
    }

    /**
     * Builds the candidate list, starts a probe per address and waits in processQueueTask for the
     * first address that logs in. A server with isTVRemoteByAuto skips probing: its host and port
     * go straight into the queue as already answered, with status 80 and the no-firmware marker,
     * and a single answer is awaited. Exceptions are logged and give a blank session.
     */
    private QCL_Session getValidSession(QCL_Server server, VlinkController1_1 vlinkController, boolean onlyLan, boolean skipNoneRemote, QBW_CommandResultController ctx) {
        int timeWait;
        QCL_Session result = new QCL_Session();
        ArrayList<QCL_IPInfoItem> ips;
        int timeOutTemp;

        int connType = QCL_NetworkCheck.getConnectiveType(mContext);
        if (connType == 3) {
            timeOutTemp = INTERNET_WAIT_TIME;
        } else {
            timeOutTemp = LAN_WAIT_TIME;
        }

        try {
            if (server != null && server.isTVRemoteByAuto()) {
                QCL_IPInfoItem info = new QCL_IPInfoItem(server.getHost(), server.getPort(), -1, 1, 1, false, false);
                info.setAddress(server.getHost());
                info.setPort(server.getPort());
                info.setFirmware(QBW_LoginHelper.NO_FIRMWARE_RETURN);
                info.setUrlStatus(80);
                mLoginPriorityQueue.add(info);
                hasResponseAddressCount += 1;
                timeWait = 1;
            } else {

                if (buildOemType == 1) {
                    ips = getLoginList(server, vlinkController, onlyLan, null, ctx);
                } else {
                    ips = getLoginList(server, null, onlyLan, null, ctx);
                }

                // timeWait counts every list entry, including null or empty ones, because
                // putValidAddressToQueue counts those as answered.
                timeWait = ips.size();

                putValidAddressToQueue(server, ips, timeOutTemp, skipNoneRemote, ctx, new QBW_CommandResultController());

                if (buildOemType == 1) {
                    if ((ctx != null) && (ctx.getVlinkController() != null) && (vlinkController == null)) {
                        vlinkController = ctx.getVlinkController();
                    }
                }
            }

            result = processQueueTask(server, vlinkController, connType, timeOutTemp, timeWait, ctx);
        } catch (Exception e) {
            DebugLog.log(e);

        }
        return result;
    }

    // timeOutTemp: how long to wait for the queue in seconds, timeWait: number of addresses being checked
    private QCL_Session processQueueTask(QCL_Server server, VlinkController1_1 vlinkController, int connType, int timeOutTemp, int timeWait, QBW_CommandResultController ctx) {
        QCL_Session result = new QCL_Session();
        int tempErrorCode = 0;
        try {
            QCL_IPInfoItem item;
            boolean queueProcess = true;
            Date startTime = new Date();
            // A cancel before the loop sets isReturnNow, so createNewSession returns this blank
            // result without retrying.
            if ((ctx != null) && ctx.isCancelled()) {
                ctx.setReturnNow(true);
                return result;
            }
            if (ctx != null) {
                ctx.reset();
            }
            long startDate = startTime.getTime();
            DebugLog.log("QBW_SessionManager. start check queue -> ");
            String vlinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
            // A cloud-link host name stretches the wait to 360 seconds on connectivity type 3 and
            // 120 otherwise, replacing the 12 or 6 passed in.
            if ((vlinkHostName != null) && (!vlinkHostName.isEmpty())) {
                if (connType == 3) {
                    timeOutTemp = INTERNET_TUTK_WAIT_TIME;
                } else {
                    timeOutTemp = INTERNAL_TUTK_WAIT_TIME;
                }
            }
            do {
                if ((ctx != null) && ctx.isCancelled()) {
                    ctx.setReturnNow(true);
                    return result;
                }
                if (mLoginPriorityQueue.isEmpty() == false) {
                    ArrayList<QCL_IPInfoItem> oneItem = new ArrayList<>();
                    QCL_Session tempResult = new QCL_Session();
                    item = mLoginPriorityQueue.poll();
                    // poll gives null if the queue emptied after the isEmpty check; the loop just
                    // goes round again.
                    if (item == null) {
                        continue;
                    }
                    // A redirect answer (code 128 with redirects allowed) stops the whole login
                    // with error 129. The redirect address, port and QNE flag go into ctx, and
                    // getLoginList puts that address first in the next list.
                    if (needRedirect(item.getUrlStatus())) {
                        ctx.setErrorCode(129);
                        DebugLog.log("0824  Redirect!! :" + item.getAddress());

                        ctx.setReturnNow(true);
                        ctx.setRedirectIpAddress(item.getRedirectIpAddress());
                        ctx.setRedirectPort(item.getRedirectPort());
                        ctx.setQNE(item.isQNELogin());
                        return tempResult;
                    }

                    // Status 65 is skipped when the server has already accepted the certificate;
                    // otherwise the login stops with error 41. Status 71 is skipped without any
                    // error.
                    if (item.getUrlStatus() == 65) {
                        if (server.isSslCertificatePass()) {
                            continue;
                        } else {
                            ctx.setErrorCode(41);
                            DebugLog.log("0824  CERTIFICATE!! :" + item.getAddress());
                            ctx.setReturnNow(true);
                            return tempResult;
                        }
                    } else if (item.getUrlStatus() == 71) {
                        continue;
                    }
                    oneItem.add(item);
                    if (buildOemType == 1) {
                        if ((ctx != null) && (ctx.getVlinkController() != null) && (vlinkController == null)) {
                            vlinkController = ctx.getVlinkController();
                        }
                    }

                    DebugLog.log("0824 ****************");
                    DebugLog.log("0824 QBW_SessionManager. login start by : " + item.getAddress());
                    // Each answered item is logged in alone, so the error code in ctx after the
                    // call belongs to that one address.
                    if (buildOemType == 1) {
                        checkIsQNELogin(server, oneItem);
                        tempResult = mAuthAPI.login(new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(oneItem).setLoginStatusListener(mStatusListener).setVlinkController(vlinkController).setCheckUrl(false).build(), ctx);
                    } else {
                        tempResult = mAuthAPI.login(new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(oneItem).setLoginStatusListener(mStatusListener).setVlinkController(null).setCheckUrl(false).build(), ctx);
                    }
                    if (tempResult != null && tempResult.getSid().length() > 0) {
                        QCL_Server serverTemp = tempResult.getServer();
                        if (serverTemp != null) {
                            QBW_ServerController controller = new QBW_ServerController(mContext);
                            serverTemp.setTryDefaultPort(false);
                            server.setTryDefaultPort(false);
                            controller.updateServerTryDefaultPort(serverTemp.getUniqueID(), false);
                        }

                        fillXForwardIpFromCloud(tempResult,ctx.getVlinkController());
                    }
                    DebugLog.log("0824 QBW_SessionManager.login end by : " + item.getAddress());
                    DebugLog.log("0824 ****************");

                    if ((ctx != null) && ctx.isCancelled()) {
                        ctx.setReturnNow(true);
                        return tempResult;
                    }
                    if (tempResult != null) {
                        // A listed login error from any address stops the whole loop; other
                        // failures move on to the next queued address. A 256 is only remembered.
                        if (checkLoginError(ctx.getErrorCode()) == true) {
                            DebugLog.log("0824 QBW_SessionManager.login false get error code return, errorCode:"+ctx.getErrorCode());
                            ctx.setReturnNow(true);
                            return tempResult;
                        } else {
                            if (ctx.getErrorCode() == 256) {
                                tempErrorCode = ctx.getErrorCode();
                            }
                        }
                    }
                    if (tempResult != null && tempResult.getSid().length() > 0) {
                        DebugLog.log("QBW_SessionManager.login succeed!!!!!!!!!!   > break: " + item.getAddress() + ":" + item.getPort());
                        return tempResult;
                    }
                }

                long currentTime = new Date().getTime();

                int processTime = (int) (currentTime - startDate);
                // The loop goes on while ctx asks to continue and entries remain, or while time is
                // left and the count has not passed timeWait. For example, timeOutTemp 6 gives a
                // limit of 6001 ms. With timeWait 3, the pass that finds the count at 3 raises it
                // to 4, and the pass after that ends the loop unless isContinueLogin holds with
                // entries still queued.
                int processTimeWait = timeOutTemp * 1000 + 1;
                if ((ctx.isContinueLogin() && !mLoginPriorityQueue.isEmpty())
                        || (processTime < processTimeWait && hasResponseAddressCount <= timeWait)) {
                    if (hasResponseAddressCount == timeWait) {
                        hasResponseAddressCount += 1;

                    }

                    if (mLoginPriorityQueue.isEmpty()) {
                        // An empty queue means probes are still running. A 50 ms sleep keeps the
                        // loop from spinning, and the listener is told the login is still
                        // preparing.
                        SystemClock.sleep(50);
                         if (mStatusListener != null) {
                                mStatusListener.notifyConnectionTypeChange(mContext.getString(R.string.preparing));
                        }
                    }
                    queueProcess = true;
                } else {
                    DebugLog.log("0824 timeput : processTime> "+processTimeWait);
                    DebugLog.log("0824 timeput : processTimeWaitCount> "+processTimeWait);
                    queueProcess = false;

                }
            } while (queueProcess);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // convertPWerror later reads this temporary code and turns a final 2 into 3.
        if (tempErrorCode == 256) {
            ctx.setErrorCodeTemp(tempErrorCode);
        }
        return result;
    }

    /**
     * Starts the probes for a candidate list and returns without waiting. Ordinary addresses each
     * get a thread running quickLogin. With buildOemType 1, cloud-link items, and cloud-name items
     * under auto ports, are held back: one thread fetches cloud info, refreshes the server's LAN
     * and WAN addresses, maps a tunnel port, and only then probes those held items. Probes add to
     * hasResponseAddressCount as they end, whether the address answered or not.
     */
    private void putValidAddressToQueue(final QCL_Server server, ArrayList<QCL_IPInfoItem> connectList, final int timeout, boolean skipNoneRemote, final QBW_CommandResultController ctx, final QBW_CommandResultController ctxTemp) {
        if (server == null) {
            return;
        }

        // Counted down in finally once every item has been looked at, so the cloud thread cannot
        // walk the held-item list while this loop is still adding to it.
        final CountDownLatch needVlinkItemReady = new CountDownLatch(1);
        try {
            final Boolean isCallByUI = ctx != null ? ctx.isCallByUi() : false;

            mNeedVlinkItem = new ArrayList<>();
            final ArrayList<QCL_IPInfoItem> needVlinkItem = mNeedVlinkItem;
            DebugLog.log("0824 QBW_SessionManager. start ping----->  address count: " + connectList.size());
            for (int i = 0; i < connectList.size(); i++) {
                final QCL_IPInfoItem itemTemp = connectList.get(i);

                // A null or empty entry is counted as answered straight away, keeping the count in
                // step with the list size that processQueueTask waits for.
                if (itemTemp == null || itemTemp.getAddress().isEmpty()) {
                    addResponseAddressCount();
                    continue;
                }
                DebugLog.log("0824 putValidAddressToQueue. index  : "+i+" , address : " + itemTemp.getAddress());

                if (buildOemType == 1) {
                    // Cloud-name items (tag 3) are held only with auto ports, while cloud-link
                    // items are held in every case.
                    if (((itemTemp.getConnectIPType() == 3) && (server.isUseAutoPort()))||(itemTemp.isConnectByCloudLink())) {
                        needVlinkItem.add(itemTemp);

                        // the cloud link information is fetched once for all items that need it
                        if (needVlinkItem.size() == 1) {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        QBW_CommandResultController ctxVlink = new QBW_CommandResultController();

                                        DebugLog.log("0824 putValidAddressToQueue. TUTK >new VlinkController");

                                        // The cloud name is saved before the fetch, so a change
                                        // can be detected afterwards.
                                        String oldmycloudnas = server.getMycloudnas();
                                        if (ctx != null) {
                                            ctxVlink.setCallByUi(ctx.isCallByUi());
                                        }

                                        // An existing controller with a vlink id is reused.
                                        // Otherwise cloud info is fetched with the separate
                                        // controller ctxVlink, and its result is copied into ctx.
                                        if ((ctx.getVlinkController() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo() != null) && (ctx.getVlinkController().getCloudDeviceConnectionInfo().getVlinkId().length() > 0)) {
                                            DebugLog.log("0824 putValidAddressToQueue. ctx.getVlinkController() != null  1");
                                        } else {
                                           DebugLog.logLoginTimeStart("Get Cloud info");

                                            ctx.setVlinkController(QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(mStatusListener).setContext(mContext).build(), ctxVlink, true));
                                           DebugLog.logLoginTimeEnd("Get Cloud info");

                                            if (ctx.getVlinkController() == null) {
                                              DebugLog.log("0824 putValidAddressToQueue. TUTK >ctx.getVlinkController() == null?????");
                                            }
                                            if (ctxVlink.getVlinkController() != null) {
                                              DebugLog.log("0824 putValidAddressToQueue. TUTK >ctxTemp.getVlinkController() != null");
                                                ctx.setVlinkController(ctxVlink.getVlinkController());
                                            }
                                            if (ctx.getVlinkController() != null) {
                                                if (mSupportQNELogin && ctx.getVlinkController().isQNELogin) {
                                                    server.setHostType(32L);
                                                }
                                                server.setMyqnapCloudFromCloud(QCL_QNAPCommonResource.getMyqnapcloudFromList(ctx.getVlinkController().getCloudDeviceConnectionInfo().getDdnsList()));
                                                QBW_ServerController controller = new QBW_ServerController(mContext);
                                                if ((server.getMycloudnas() != null) && (!server.getMycloudnas().isEmpty())) {
                                                    controller.updateServerMyqnapcloudDDNS(server.getUniqueID(), server);
                                                }
                                            }
                                        }

                                        // This check and the ones below end the thread when ctx
                                        // was cancelled or has already returned, or when ctxTemp
                                        // was cancelled. The held items are then neither probed
                                        // nor counted.
                                        if ((ctx != null) && (ctx.isCancelled() || ctx.isReturnNow())) {
                                            ctx.setReturnNow(true);
                                            return;
                                        }

                                        if ((ctxTemp != null) && (ctxTemp.isCancelled())) {
                                            return;
                                        }

                                        boolean noCloudLinkPort = false;
                                        if (ctx.getVlinkController() != null) {
                                            VlinkController1_1 vlinkController = ctx.getVlinkController();

                                            String oldvLinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
                                            ArrayList<String> lanIPList;
                                            HashMap<String, String> lanMap = new HashMap<String, String>();
                                            HashMap<String, String> wanMap = new HashMap<String, String>();

                                            // Address refresh and tunnel mapping both run only
                                            // when the server has a cloud-link host name.
                                            if ( (oldvLinkHostName != null) && (oldvLinkHostName.length() > 0)) {

                                                if (vlinkController != null) {
                                                    lanIPList = vlinkController.getCloudDeviceConnectionInfo().getLanIpV4List();
                                                    if ((lanIPList != null) && (lanIPList.size() > 0)) {
                                                        for (int inx = 0; inx < lanIPList.size(); inx++) {
                                                            lanMap.put(String.valueOf(inx), lanIPList.get(inx));
                                                        }
                                                    }
                                                    // lanChange is set when the cloud lists a LAN
                                                    // address missing from the server's local IPs. The
                                                    // server's whole local IP map is then replaced by
                                                    // the cloud list, keyed "0", "1" and so on.
                                                    boolean lanChange = false;
                                                    if (lanMap.size() > 0) {

                                                        for (Map.Entry<String, String> item : lanMap.entrySet()) {
                                                            boolean newLocalIP = true;
                                                            for (Map.Entry<String, String> item2 : server.getLocalIP().entrySet()) {
                                                                if (item2.getValue().equals(item.getValue())) {
                                                                    newLocalIP = false;
                                                                }
                                                            }

                                                            if (newLocalIP == true) {
                                                                lanChange = true;
                                                            }
                                                        }

                                                    }


                                                    if (lanChange == true) {
                                                        server.setLocalIP(lanMap);
                                                        ctx.setGetNewIPs(true);

                                                        DebugLog.log("0824 putValidAddressToQueue. TUTK > ~~~~~ new ip get!!!!!");
                                                    }


                                                    String wanIP = "";
                                                    ArrayList<String> wanIPList = vlinkController.getCloudDeviceConnectionInfo().getWanIpV4List();
                                                    if ((wanIPList != null) && (wanIPList.size() > 0)) {
                                                        for (int inx = 0; inx < wanIPList.size(); inx++) {
                                                            if (inx == 0) {
                                                                wanIP = wanIPList.get(inx);
                                                            }
                                                            wanMap.put(String.valueOf(inx), wanIPList.get(inx));
                                                        }
                                                    }
                                                    boolean wanChange = false;
                                                    if (wanMap.size() > 0) {

                                                        // The WAN counts as new when the server has no
                                                        // external IP, or when at least one cloud WAN
                                                        // address differs from it. For example, a stored
                                                        // external IP equal to the first of two cloud
                                                        // entries still gives a count of 1, so the first
                                                        // entry is written back and new IPs are flagged.
                                                        boolean newWanIP = true;
                                                        if (!TextUtils.isEmpty(server.getExternalIP())) {
                                                            int count = 0;
                                                            for (Map.Entry<String, String> entry : wanMap.entrySet()) {
                                                                if (!server.getExternalIP().equals(entry.getValue())) {
                                                                    ++count;
                                                                }
                                                            }
                                                            if (count <= 0) {
                                                                newWanIP = false;
                                                            }
                                                        }
                                                        if (newWanIP == true) {
                                                            wanChange = true;
                                                        }

                                                    }


                                                    if (wanChange == true) {
                                                        if(!TextUtils.isEmpty(wanIP)) {
                                                            server.setExternalIP(wanIP);
                                                        }

                                                        ctx.setGetNewIPs(true);

                                                        DebugLog.log("0824 putValidAddressToQueue. TUTK > ~~~~~ new Wan ip get!!!!!");
                                                    }
                                                }

                                                String newMycloudnas = server.getMycloudnas();
                                                // A non-empty cloud name that differs, ignoring
                                                // case, from the one saved before the fetch also
                                                // flags new IPs.
                                                if ((newMycloudnas != null) && (!newMycloudnas.isEmpty()) && (!newMycloudnas.equalsIgnoreCase(oldmycloudnas))) {
                                                    ctx.setGetNewIPs(true);
                                                }

                                                if ((ctx != null) && (ctx.isCancelled() || ctx.isReturnNow())) {
                                                    ctx.setReturnNow(true);
                                                    return;
                                                }

                                                if ((ctxTemp != null) && (ctxTemp.isCancelled())) {
                                                    return;
                                                }
                                                server.setDeviceId(vlinkController.getSearchDeviceId());

                                               DebugLog.log("0824 putValidAddressToQueue. TUTK  get mapped port!!!!");
                                                QCL_Server serverCloudInfo = QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server);

                                                int QUTKEnablePort = QBW_LoginHelper.getMappedInitPort(server, vlinkController);

                                                // isUseQUTK selects CloudAPIController with link
                                                // version 2, and a vlink id selects
                                                // TutkTunnelWrapper with version 1. An empty vlink
                                                // id sets noCloudLinkPort, so cloud-link items are
                                                // counted without a probe.
                                                if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null && vlinkController.getCloudDeviceConnectionInfo().isUseQUTK()) {
                                                    DebugLog.log("0824 start putValidAddressToQueue. ");
                                                    DebugLog.logLoginTimeStart("QUTK");
                                                    QCL_CloudLinkConnectInfo session = CloudAPIController.getInstance().getSession(mContext, vlinkController.getSearchDeviceId(), vlinkController.getAccessToken(), QUTKEnablePort, server.getUniqueID(), isCallByUI);
                                                    DebugLog.logLoginTimeEnd("QUTK");
                                                    int mappedport = -1;
                                                    if (session != null) {
                                                        mappedport = session.getMappedPortInt();
                                                        DebugLog.log("0824 putValidAddressToQueue. mappedLocalPort>" + mappedport);
                                                        if (mappedport > 0) {
                                                            server.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                                                            server.setMappedLocalPort(mappedport);
                                                            server.setMyQNAPcloudLinkVersion(2);
                                                            server.setMyQNAPcloudLinkConnectType(session.getMyQNAPcloudLinkConnectType());
                                                        }
                                                    } else {
                                                       DebugLog.log("0824 putValidAddressToQueue. connectInfo  = null ");
                                                    }


                                                } else if (vlinkController == null || vlinkController.getCloudDeviceConnectionInfo().getVlinkId().length() <= 0) {
                                                    noCloudLinkPort = true;
                                                } else {
                                                    DebugLog.logLoginTimeStart("TUTK");
                                                    TutkTunnelWrapper.acquireSingletonObject().reconnect(vlinkController.getCloudDeviceConnectionInfo().getVlinkId(), isCallByUI);
                                                    TutkTunnelWrapper.releaseSingletonObject();

                                                    QCL_CloudLinkConnectInfo cloudLinkConnectInfo = TutkTunnelWrapper.acquireSingletonObject().add(vlinkController.getCloudDeviceConnectionInfo().getVlinkId(), QUTKEnablePort, server, mContext, isCallByUI);

                                                    int mappedposrt = cloudLinkConnectInfo.getMappedPortInt();
                                                    DebugLog.logLoginTimeEnd("TUTK");
                                                   DebugLog.log("0824 putValidAddressToQueue.mappedLocalPort >" + mappedposrt);
                                                    TutkTunnelWrapper.releaseSingletonObject();

                                                    if (mappedposrt > 0) {
                                                        if (server != null) {
                                                            server.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                                                            server.setMappedLocalPort(mappedposrt);
                                                            server.setMyQNAPcloudLinkConnectType(cloudLinkConnectInfo.getMyQNAPcloudLinkConnectType());
                                                            server.setMyQNAPcloudLinkVersion(1);
                                                        }
                                                    }
                                                }
                                            }

                                        } else {
                                            noCloudLinkPort = true;
                                        }

                                        if ((ctx != null) && (ctx.isCancelled() || ctx.isReturnNow())) {
                                            ctx.setReturnNow(true);
                                            return;
                                        }

                                        if ((ctxTemp != null) && (ctxTemp.isCancelled())) {
                                            return;
                                        }

                                       DebugLog.log("0824 putValidAddressToQueue. TUTK  prepare ready!!!!!");
                                       DebugLog.log("0824 putValidAddressToQueue. mNeedVlinkItem.size() :"+mNeedVlinkItem.size());

                                        // Waits until the caller's loop has finished adding held
                                        // items.
                                        needVlinkItemReady.await();
                                        for(int j=0;j < needVlinkItem.size();j++){
                                            final QCL_IPInfoItem vLinkItem = needVlinkItem.get(j);

                                            if((vLinkItem == null) || (vLinkItem.getAddress() == null)||(vLinkItem.getAddress().isEmpty())){
                                                continue;
                                            }

                                            // Held cloud-link items without a mapped port count as
                                            // answered and are not queued. With the certificate
                                            // already accepted, they go straight into the queue on
                                            // the mapped port with status 80, skipping the probe.
                                            // Otherwise they are probed on their own thread like
                                            // other items.
                                            if ((vLinkItem.getAddress().equals("my_qnap_cloud_link")) && (noCloudLinkPort)) {
                                                addResponseAddressCount();
                                            } else if ((vLinkItem.getAddress().equals("my_qnap_cloud_link")) && (server.isSslCertificatePass())) {
                                                vLinkItem.setPort(Integer.toString(server.getMappedLocalPort()));
                                                vLinkItem.setMyQNAPcloudLinkConnectType(server.getMyQNAPcloudLinkConnectType());
                                                vLinkItem.setMyQNAPcloudLinkVersion(server.getMyQNAPcloudLinkVersion());
                                                vLinkItem.setFirmware(QBW_LoginHelper.NO_FIRMWARE_RETURN);
                                                vLinkItem.setUrlStatus(80);
                                                mLoginPriorityQueue.add(vLinkItem);
                                                addResponseAddressCount();
                                            } else {
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        int timeOutTemp = timeout;

                                                        // A cloud-link probe gets 120 seconds instead of the
                                                        // normal timeout, and uses the mapped local port
                                                        // whenever getMappedLocalPort is not -1.
                                                        if (vLinkItem.getAddress().equals("my_qnap_cloud_link")) {
                                                            timeOutTemp = 120;
                                                            if ((server != null) && (server.getMappedLocalPort() != -1)) {
                                                                vLinkItem.setPort(Integer.toString(server.getMappedLocalPort()));
                                                                vLinkItem.setMyQNAPcloudLinkVersion(server.getMyQNAPcloudLinkVersion());
                                                                vLinkItem.setMyQNAPcloudLinkConnectType(server.getMyQNAPcloudLinkConnectType());
                                                            }
                                                        } else {
                                                            if (ctx.getVlinkController() != null) {
                                                                if (ctx.getVlinkController().getCloudDeviceConnectionInfo() != null) {
                                                                    String portStr = "";
                                                                    if (server.getSSL().equals("1")) {
                                                                        int port = ctx.getVlinkController().getCloudDeviceConnectionInfo().getExternalSslPort();
                                                                        if (port > 0) {
                                                                            portStr = Integer.toString(port);
                                                                        }
                                                                    } else {
                                                                        int port = ctx.getVlinkController().getCloudDeviceConnectionInfo().getExternalPort();
                                                                        if (port > 0) {
                                                                            portStr = Integer.toString(port);
                                                                        }
                                                                    }
                                                                    if (!portStr.isEmpty()) {
                                                                        itemTemp.setPort(portStr);
                                                                    }
                                                                }
                                                            }

                                                        }


                                                        DebugLog.log("0824 putValidAddressToQueue. new thread >>>+"+vLinkItem.getAddress()+",port:"+vLinkItem.getPort());
                                                        quickLogin(server,timeOutTemp, vLinkItem,ctx,ctxTemp);
                                                    }
                                                }).start();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure anywhere in the cloud thread counts a single
                                        // answer, even when several items were held.
                                        addResponseAddressCount();
                                        DebugLog.log(e);
                                    }
                                }
                            }).start();
                        }
                        // Held items are skipped here; the cloud thread starts their probes.
                        continue;

                    } else {
                        new Thread(new Runnable() {
                            public void run() {
                                quickLogin(server,timeout,itemTemp,ctx,ctxTemp);
                            }
                        }).start();
                    }
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            quickLogin(server,timeout,itemTemp,ctx,ctxTemp);
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
           DebugLog.log(e);
        } finally {
            needVlinkItemReady.countDown();
        }

    }

    /**
     * The increment runs under the queue's monitor, so two probe threads finishing together do not
     * lose an update.
     */
    private void addResponseAddressCount() {
        synchronized (mLoginPriorityQueue) {
            hasResponseAddressCount += 1;
        }
    }

    /**
     * Probes one address with QBW_LoginHelper.checkUrlIsExist on a private controller. The item is
     * queued when the NAS answers with firmware, a redirect or a certificate status; any other
     * failure is dropped. The probe is counted after the queue step, or in the catch on an
     * exception. When ctx was cancelled or has already returned, or ctxTemp was cancelled, nothing
     * is probed, queued or counted.
     */
    private void quickLogin(QCL_Server server,int timeOutTemp,QCL_IPInfoItem itemTemp,final QBW_CommandResultController ctx,final QBW_CommandResultController ctxTemp){
        try {
            QBW_CommandResultController ctx2 = new QBW_CommandResultController();
            boolean quickBreak = false;
            if ((ctx != null) && (ctx.isCancelled() || ctx.isReturnNow())) {
                ctx.setReturnNow(true);

                quickBreak = true;
            }

            if (!quickBreak && (ctxTemp != null) && (ctxTemp.isCancelled())) {

                quickBreak = true;
            }
            if (!quickBreak) {

                if(mSupportQNELogin && server.isThisHostType(32L)){
                    itemTemp.setQNELogin(true);
                }
               DebugLog.log("0824 ping itemTemp.getAddress() :" + itemTemp.getAddress() + ",port : "+itemTemp.getPort()+", timeOutTemp:" + timeOutTemp);
                QBW_QuickLoginInfo quickLoginInfo = QBW_LoginHelper.checkUrlIsExist(mContext, itemTemp, server, timeOutTemp,ctx2);

                String firmware = "";
                if(quickLoginInfo != null) {
                    firmware = quickLoginInfo.getNasFirmware();
                }
                if ( (firmware == null) || (firmware.isEmpty()) ) {
                   DebugLog.log("0824 ping  fail hasResponseAddressCount->>>>>>>>>> "+hasResponseAddressCount+",IP:"+itemTemp.getAddress());
                    // With no firmware, only a redirect or certificate result is still queued,
                    // carrying its status so that processQueueTask can stop with the matching
                    // error.
                    if (needRedirect(ctx2.getErrorCode())) {
                       DebugLog.log("0824 ping  fail set error redirect code ->>>>>>>>>> "+hasResponseAddressCount+",IP:"+itemTemp.getAddress());

                        itemTemp.setUrlStatus(ctx2.getErrorCode());

                        itemTemp.setCheckCuidStatus(quickLoginInfo == null ? 0 : quickLoginInfo.getCheckCuidStatus());
                        itemTemp.setCuid(quickLoginInfo == null ? "" : quickLoginInfo.getCuid());

                        itemTemp.setRedirectIpAddress(quickLoginInfo == null ? "" : quickLoginInfo.getRedirectIpAddress());
                        itemTemp.setRedirectPort(quickLoginInfo == null ? "" : quickLoginInfo.getRedirectPort());

                        itemTemp.setQNELogin((quickLoginInfo == null ? false : quickLoginInfo.isQNE()));
                        mLoginPriorityQueue.add(itemTemp);
                    } else if (ctx2.getErrorCode() == 65) {
                       DebugLog.log("0824 ping  fail set error CERTIFICATE code ->>>>>>>>>> "+hasResponseAddressCount+",IP:"+itemTemp.getAddress());
                        itemTemp.setUrlStatus(ctx2.getErrorCode());
                        itemTemp.setCheckCuidStatus(quickLoginInfo == null ? 0 : quickLoginInfo.getCheckCuidStatus());
                        itemTemp.setCuid(quickLoginInfo == null ? "" : quickLoginInfo.getCuid());

                        mLoginPriorityQueue.add(itemTemp);
                    }
                } else {
                   DebugLog.log("0824 ping success hasResponseAddressCount >>>>>>>>> "+hasResponseAddressCount+",IP:"+itemTemp.getAddress()+",firmware :"+firmware);
                    // The probe's status is stored with the item; the no-firmware marker is not
                    // copied into the item's firmware.
                    itemTemp.setUrlStatus(ctx2.getErrorCode());
                    if (QBW_LoginHelper.NO_FIRMWARE_RETURN.equals(firmware) == false)
                        itemTemp.setFirmware(firmware);
                    itemTemp.setCheckCuidStatus(quickLoginInfo == null ? 0 : quickLoginInfo.getCheckCuidStatus());
                    itemTemp.setCuid(quickLoginInfo == null ? "" : quickLoginInfo.getCuid());


                    mLoginPriorityQueue.add(itemTemp);
                }
                // Counted once the item is queued, so the queue loop cannot end between the two.
                addResponseAddressCount();
            }
        }catch (Exception e){
            addResponseAddressCount();
            DebugLog.log(e);

        }
    }

    /**
     * Two items are the same when address and port match ignoring case and both have the same QNE
     * flag, so a QNE item and a plain item on one address and port are both kept.
     */
    private boolean isDuplicateIPInfoItem(ArrayList<QCL_IPInfoItem> connectList, QCL_IPInfoItem ipInfoItem) {
        if (connectList != null && ipInfoItem != null) {
            for (QCL_IPInfoItem ip : connectList) {
                if (ip.getAddress().equalsIgnoreCase(ipInfoItem.getAddress()) &&
                        ip.getPort().equalsIgnoreCase(ipInfoItem.getPort()) &&
                        ip.isQNELogin() == ipInfoItem.isQNELogin()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Equal only when all four strings are non-null and both pairs match ignoring case.
     */
    private boolean isDuplicateIpPort(String ip1, String port1, String ip2, String port2) {
        if (ip1 != null && port1 != null && ip2 != null && port2 != null &&
                ip1.equalsIgnoreCase(ip2) && port1.equalsIgnoreCase(port2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the list of addresses to probe; ctx must not be null. With a test item the list holds
     * only variants of that address. Without one it lists, in order: a redirect target, cloud LAN
     * IPs, stored local IPs, the host, the cloud name, DDNS names, the cloud-link placeholder and
     * the external IP, skipping addresses already present. Apart from the tag-8 case it records
     * the chosen ports in ctx for checkPortChange.
     */
    private ArrayList<QCL_IPInfoItem> getLoginList(QCL_Server server, VlinkController1_1 vlinkController, boolean lanOnly, QCL_IPInfoItem testItem, QBW_CommandResultController ctx) {
        boolean oneTry = false;
        ArrayList<QCL_IPInfoItem> connectList = new ArrayList<QCL_IPInfoItem>();

        // A test item tagged 8 is used as it is. Ports 443 and 5001 are added when
        // try-default-port applies with auto ports and the item's own port differs, plus QNE twins
        // from verifyIsQneDevice. For example, an item on port 8080 becomes three items: 8080, 443
        // and 5001.
        if (testItem != null && testItem.getConnectIPType() == 8) {
            connectList.add(new QCL_IPInfoItem(testItem.getAddress(), testItem.getPort(), -1, 1, 1, true, false));

            if (server.getTryDefaultPort() && server.isUseAutoPort()) {
                if (!testItem.getPort().equalsIgnoreCase("443")) {
                    connectList.add(new QCL_IPInfoItem(testItem.getAddress(), "443", -1, 1, 1, true, false));
                }
                if (!testItem.getPort().equalsIgnoreCase("5001")) {
                    connectList.add(new QCL_IPInfoItem(testItem.getAddress(), "5001", -1, 1, 1, true, false));
                }

            }
            verifyIsQneDevice(server, testItem, connectList);
            return connectList;
        }

        String address = QCL_QNAPCommonResource.getFullHostName(server);
        connectList.clear();
        PortInfo port = getPortInfo(ctx, server, vlinkController);
        String sslPort = server.getPort();
        String nasPort = server.getPort();
        if (port != null) {
            sslPort = port.getInternalPort();
            nasPort = port.getExternalPort();
        }

        // With try-default-port on and auto ports, each address also gets an item on the retry
        // port constant that matches the SSL setting.
        String tryDefaultPort = null;
        if (server.getTryDefaultPort() && server.isUseAutoPort()) {
            tryDefaultPort = server.getSSL().equals("1") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_RETRY : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_RETRY;
        }
        ctx.setOrgInternalPort(sslPort);
        ctx.setOrgExternalPort(nasPort);

        String vLinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
        if (vLinkHostName != null && !vLinkHostName.isEmpty())
           DebugLog.log("0706 ##########get vlinkHostName -> " + vLinkHostName);
        int connectIPType = 0;
        // The host's connect type starts from the server's getDuplicateHostInfoType, and is worked
        // out from the address only when that is 0.
        int connectIPTypeBacktrack = server.getDuplicateHostInfoType();


        ArrayList<QCL_IPInfoItem> lanList = new ArrayList<>();
        ArrayList<QCL_IPInfoItem> tempEntryList = new ArrayList<>();
        Map<String, String> rebuildIPList = new HashMap<String, String>();
        HashMap<String, String> lanMap = new HashMap<String, String>();

        if (testItem != null) {
            if (ctx != null && ctx.getRedirectIpAddress() != null && !ctx.getRedirectIpAddress().isEmpty() &&
                    ctx.getRedirectPort() != null && !ctx.getRedirectPort().isEmpty()) {
                String redirectIP = ctx.getRedirectIpAddress();
                String redirectPort = ctx.getRedirectPort();
                tempEntryList.add(new QCL_IPInfoItem(redirectIP, redirectPort, -1, 1, 1, true, false));
            }
            //special path, not to use connectList
            if (!server.isUseAutoPort()) {
                // Manual ports: when the test address is the host itself, both the user's internal
                // and external ports are tried, each with a QNE twin when QNE support is on and
                // the host type is 0. A different address takes the internal port for port type 1
                // and the external port otherwise.
                if (address.equals(testItem.getAddress())) {
                    QCL_IPInfoItem LanIP = new QCL_IPInfoItem(testItem);
                    LanIP.setPort(server.getUserInputInternalPort());
                    if (!isDuplicateIPInfoItem(tempEntryList, LanIP))
                        tempEntryList.add(LanIP);

                    if (mSupportQNELogin && server.isThisHostType(0L)) {
                        QCL_IPInfoItem QneLanIP = new QCL_IPInfoItem(LanIP);
                        QneLanIP.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(tempEntryList, QneLanIP))
                            tempEntryList.add(QneLanIP);
                    }

                    QCL_IPInfoItem wanIP = new QCL_IPInfoItem(testItem);
                    wanIP.setPort(server.getUserInputExternalPort());
                    if (!isDuplicateIPInfoItem(tempEntryList, wanIP))
                        tempEntryList.add(wanIP);

                    if (mSupportQNELogin && server.isThisHostType(0L)) {
                        QCL_IPInfoItem QneWanIP = new QCL_IPInfoItem(wanIP);
                        QneWanIP.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(tempEntryList, QneWanIP))
                            tempEntryList.add(QneWanIP);
                    }
                } else {
                    if (testItem.getPorttype() == 1) {
                        testItem.setPort(server.getUserInputInternalPort());
                    } else {
                        testItem.setPort(server.getUserInputExternalPort());
                    }

                    if (!isDuplicateIPInfoItem(tempEntryList, testItem))
                        tempEntryList.add(testItem);

                    if (mSupportQNELogin && server.isThisHostType(0L)) {
                        QCL_IPInfoItem QneIPInfoItem = new QCL_IPInfoItem(testItem);
                        QneIPInfoItem.setQNELogin(true);
                        if (!isDuplicateIPInfoItem(tempEntryList, QneIPInfoItem))
                            tempEntryList.add(QneIPInfoItem);
                    }
                }
            } else {
                // Auto ports: an address that checkIsLanIP accepts takes the internal port; any
                // other address takes the external one.
                if (QCL_QNAPCommonResource.checkIsLanIP(testItem.getAddress())) {
                    testItem.setPort(sslPort);
                } else {
                    testItem.setPort(nasPort);
                }
                if (!isDuplicateIPInfoItem(tempEntryList, testItem))
                    tempEntryList.add(testItem);

                if (tryDefaultPort != null) {
                    QCL_IPInfoItem LanIP = new QCL_IPInfoItem(testItem.getAddress(), tryDefaultPort, -1, testItem.getPorttype(), testItem.getConnectIPType(), testItem.getOneTry(), testItem.isUseUserInputPort());
                    if (!isDuplicateIPInfoItem(tempEntryList,LanIP) )
                        tempEntryList.add(LanIP);
                }

                verifyIsQneDevice(server, testItem, tempEntryList);
            }
            return tempEntryList;
        }



        if ((vlinkController != null) && (vLinkHostName != null) && (vLinkHostName.length() > 0)) {
            DebugLog.log("getConnectList -> setLocalIP????  should not be happen?!!");
            ArrayList<String> lanIPList;
            // With a controller and a cloud-link host name, the cloud's LAN list replaces the
            // server's local IPs, even when that list is empty, and its first WAN address becomes
            // the external IP.
            lanIPList = vlinkController.getCloudDeviceConnectionInfo().getLanIpV4List();
            if ((lanIPList != null) && (lanIPList.size() > 0)) {
                for (int i = 0; i < lanIPList.size(); i++) {
                    lanMap.put(String.valueOf(i), lanIPList.get(i));
                }
            }
            server.setLocalIP(lanMap);

            ArrayList<String> wanIPList = vlinkController.getCloudDeviceConnectionInfo().getWanIpV4List();
            if ((wanIPList != null) && (wanIPList.size() > 0)) {
                server.setExternalIP(wanIPList.get(0));
            }
        }

        if (ctx != null && ctx.getRedirectIpAddress() != null && !ctx.getRedirectIpAddress().isEmpty() &&
                ctx.getRedirectPort() != null && !ctx.getRedirectPort().isEmpty()) {
            lanList.add(new QCL_IPInfoItem(ctx.getRedirectIpAddress(), ctx.getRedirectPort(), -1, 1, 1, true, false));
            rebuildIPList.put(ctx.getRedirectIpAddress(), ctx.getRedirectIpAddress());
        }

        if (lanMap.size() > 0) {
            for (Map.Entry<String, String> item : lanMap.entrySet()) {
                // rebuildIPList holds every address already listed, so an address reported by both
                // the cloud and the server appears once.
                if (!rebuildIPList.containsValue(item.getValue())) {
                    if (!server.isUseAutoPort()) {
                        lanList.add(QCL_LoginUtil.getConnetItem(server, address, item.getValue(), false, 1, true));
                    } else {
                        lanList.add(new QCL_IPInfoItem(item.getValue(), sslPort, -1, 1, 1, false, false));
                    }
                    rebuildIPList.put(item.getValue(), item.getValue());
                }

            }

        }

        if (server.getLocalIP().size() > 0) {
            for (Map.Entry<String, String> item : server.getLocalIP().entrySet()) {
                if (!rebuildIPList.containsValue(item.getValue())) {
                    if (!server.isUseAutoPort()) {
                        lanList.add(QCL_LoginUtil.getConnetItem(server, address, item.getValue(), false, 1, true));
                    } else {
                        lanList.add(new QCL_IPInfoItem(item.getValue(), sslPort, -1, 1, 1, false, false));
                    }
                    rebuildIPList.put(item.getValue(), item.getValue());
                }

            }
        }

        // The host is added only when no listed item already has its address; checkConflict
        // compares case-sensitively.
        if (!checkConflict(lanList, address)) {

            // oneTry marks the host address as a LAN address
            connectIPType = connectIPTypeBacktrack;
            oneTry = connectIPTypeBacktrack == 1;
            // With no stored type, the host is classified by its form: a cloud name gives 3, a LAN
            // IP gives 1, a DDNS name gives 7, and anything else gives 2. Only a type-1 host gets
            // oneTry set.
            if (connectIPType == 0) {

                if (QCL_QNAPCommonResource.checkHasQNAPcloudName(address)) {
                    connectIPType = 3;
                    oneTry = false;
                } else if (QCL_QNAPCommonResource.checkIsLanIP(address)) {
                    connectIPType = 1;
                    oneTry = true;
                } else {
                    if (QCL_QNAPCommonResource.checkIsDDNS(address)) {
                        connectIPType = 7;
                    } else {
                        connectIPType = 2;
                    }
                    oneTry = false;
                }
            }

            // A LAN-only request returns without the host when the host is not type 1, and right
            // after adding it otherwise.
            if (lanOnly && connectIPType != 1) {
                connectList.clear();
                return lanList;
            }
            // Manual ports add the host twice: once on the internal port, and once on the user's
            // external port with port type 2. Auto ports add it once, on the internal port when
            // oneTry is set and the external port otherwise, plus a try-default-port twin.
            if (!server.isUseAutoPort()) {
                QCL_IPInfoItem LanIP = QCL_LoginUtil.getConnetItem(server, address, address, false, connectIPType, oneTry);
                lanList.add(LanIP);

                QCL_IPInfoItem WanIP = new QCL_IPInfoItem(LanIP);
                WanIP.setPort(server.getUserInputExternalPort());
                WanIP.setPorttype(2);
                lanList.add(WanIP);
            } else {
                QCL_IPInfoItem LanIP;
                if (oneTry) {
                    LanIP = new QCL_IPInfoItem(address, sslPort, -1, connectIPType, 1, false, false);
                } else {
                    LanIP = new QCL_IPInfoItem(address, nasPort, -1, connectIPType, 2, false, false);
                }

                lanList.add(LanIP);
                if (tryDefaultPort != null) {
                    QCL_IPInfoItem LanIP2 = new QCL_IPInfoItem(LanIP.getAddress(), tryDefaultPort, -1, LanIP.getPorttype(), LanIP.getConnectIPType(), LanIP.getOneTry(), LanIP.isUseUserInputPort());
                    if (!isDuplicateIPInfoItem(lanList, LanIP2)) {
                        lanList.add(LanIP2);
                    }
                }
            }
        }

        if (lanOnly) {
            connectList.clear();
            return lanList;
        }

        // Remote kinds follow the local ones. The order here only sets the list; processQueueTask
        // tries addresses in the order their probes answer.
        if (!server.getMycloudnas().isEmpty()) {
            if (!checkConflict(lanList, server.getMycloudnas())) {
                if (!server.isUseAutoPort()) {
                    lanList.add(QCL_LoginUtil.getConnetItem(server, address, server.getMycloudnas(), false, 3, false));

                } else {
                    lanList.add(new QCL_IPInfoItem(server.getMycloudnas(), nasPort, -1, 3, 2, false, false));
                }
            }
        }

        for (String ddns : server.getDdnsList()) {
            if (!checkConflict(lanList, ddns)) {
                if (!server.isUseAutoPort()) {
                    lanList.add(QCL_LoginUtil.getConnetItem(server, address, ddns, false, 7, false));
                } else {
                    lanList.add(new QCL_IPInfoItem(ddns, nasPort, -1, 7, 2, false, false));
                }
            }
        }

        // The cloud-link placeholder is added when isQGenie is false and a cloud-link host name
        // exists. It carries the internal port until a tunnel replaces that port.
        if (!server.isQGenie() && (!vLinkHostName.isEmpty())) {
            lanList.add(new QCL_IPInfoItem("my_qnap_cloud_link", sslPort, -1, 4, 3, false, false));
        }

        if (!server.getExternalIP().isEmpty()) {
            if (!checkConflict(lanList, server.getExternalIP())) {
                if (!server.isUseAutoPort()) {
                    lanList.add(QCL_LoginUtil.getConnetItem(server, address, server.getExternalIP(), false, 2, false));
                } else {
                    lanList.add(new QCL_IPInfoItem(server.getExternalIP(), nasPort, -1, 2, 2, false, false));
                }
            }
        }

        connectList.clear();
        return lanList;
    }

    /**
     * When QNE support is on, adds one QNE-flagged twin of the test item. Host type 0 with
     * try-default-port and auto ports uses port 443 or 80 depending on SSL; host type 32 uses the
     * server's system SSL or system port. A twin already in the list is not added again.
     */
    private void verifyIsQneDevice(QCL_Server server, QCL_IPInfoItem testItem, ArrayList<QCL_IPInfoItem> connectList) {
        if(mSupportQNELogin) {
            if (server.isThisHostType(0L) && server.getTryDefaultPort() && server.isUseAutoPort()) {
                String tryPort = server.getSSL().equals("1") ? "443" : "80";

                QCL_IPInfoItem tryDefaultPortItem = generateIPInfoItem(tryPort, testItem, true);
                if (!isDuplicateIPInfoItem(connectList, tryDefaultPortItem))
                    connectList.add(tryDefaultPortItem);
            } else if (server.isThisHostType(32L)) {
                String qnePort = server.getSSL().equals("1") ? server.getSystemSSLPort() : server.getSystemPort();

                QCL_IPInfoItem qneItem = generateIPInfoItem(qnePort, testItem, true);
                if (!isDuplicateIPInfoItem(connectList, qneItem))
                    connectList.add(qneItem);
            }
        }
    }

    /**
     * Copies the test item's address and tags onto a new item with the given port and QNE flag;
     * the test item itself is not changed.
     */
    private QCL_IPInfoItem generateIPInfoItem(String port, QCL_IPInfoItem testItem, boolean QNE) {
        QCL_IPInfoItem tryDefaultPortItem = new QCL_IPInfoItem(testItem.getAddress(), port, -1, testItem.getPorttype(), testItem.getConnectIPType(), testItem.getOneTry(), testItem.isUseUserInputPort());
        tryDefaultPortItem.setQNELogin(QNE);
        return tryDefaultPortItem;
    }

    /**
     * True when any item has exactly this address, whatever its port or QNE flag.
     */
    private boolean checkConflict(ArrayList<QCL_IPInfoItem> lanList, String address) {
        boolean find = false;
        for (QCL_IPInfoItem connecItem : lanList) {
            if (connecItem.getAddress().equals(address)) {
                find = true;
                break;
            }
        }
        return find;
    }

    public void setLoginStatusListener(QBW_LoginStatusListener statusListener) {
        mStatusListener = statusListener;
    }

    public boolean getForceSessionVerify() {
        return mForceSessionVerify;
    }

    public void setForceSessionVerify(boolean forceSessionVerify) {
        mForceSessionVerify = forceSessionVerify;
    }

    public static int getBuildOemType() {
        return buildOemType;
    }

    public static void setBuildOemType(int oemType) {
        buildOemType = oemType;
    }

    /**
     * Makes the next reuse check in acquireSession drop the stored session so that a fresh login
     * runs; acquireSession clears the flag after acting on it.
     */
    public void setForceLogin(boolean forceLogin){
        mForceLogin = forceLogin;
    }

    /**
     * Verifies a copy of the session against one host and port on its own thread; the caller
     * changes its own session only after picking a winner. Each task counts the shared latch down
     * once when it ends, and a task that verified also drains the rest so that the waiting caller
     * wakes at once. interrupt also cancels the task's controller.
     */
    private class VerifySessionTask extends Thread {

        private CountDownLatch m_countDownLatch = null;
        private QCL_Session m_copiedSession = null;
        private QBW_CommandResultController m_ctx = new QBW_CommandResultController();
        private boolean m_isUserVerified = false;
        private String strDeviceIP = "";

        public VerifySessionTask(CountDownLatch cdl,final QCL_Session session,String ip,int port){

            m_countDownLatch = cdl;

            // Host and port are set on the copy only, so the task leaves the caller's session
            // object as it was.
            m_copiedSession = new QCL_Session(session);
            m_copiedSession.setServerHost(ip);
            m_copiedSession.setPortInt(port);
        }

        @Override
        public void run() {
            super.run();

            try {
                // The device address is read before verifying, falling back to getIPAddress(false)
                // when getIPAddress(true) gives an empty string. If this task wins, it becomes the
                // session's device IP.
                strDeviceIP = QBW_NetworkUtil.getIPAddress(true);
                if (strDeviceIP.equals("")) {
                    strDeviceIP = QBW_NetworkUtil.getIPAddress(false);
                }

                m_isUserVerified = mAuthAPI.verify(m_copiedSession, m_ctx);
                DebugLog.log("0824 Verifying ip:" + m_copiedSession.getServerHost() + ", m_isUserVerified:" + m_isUserVerified+", isCanceled:"+m_ctx.isCancelled());
            } catch (Exception e) {
                DebugLog.log(e.toString());
            }finally {
                if (m_countDownLatch != null) {
                    m_countDownLatch.countDown();
                }
                // one verified address is enough, release the waiting caller
                if (m_isUserVerified == true) {
                    // The count is read once. When other tasks count down in the meantime, the
                    // extra countDown calls find the latch at zero and do nothing.
                    long countCnt = m_countDownLatch.getCount();

                    for (int count = 0; count < countCnt; count++) {
                        m_countDownLatch.countDown();
                    }
                }
            }

        }

        @Override
        public void interrupt() {
            super.interrupt();

            // Cancel all pending cgi calls in m_ctx
            m_ctx.cancel();
        }

        public boolean isUserVerified(){
            return m_isUserVerified;
        }

        public QCL_Session getVerifiedSession(){
            return m_copiedSession;
        }

        public String getStrDeviceIP(){
            return strDeviceIP;
        }

        /**
         * The connect type recorded by this task's verify call; it becomes the server's last
         * connect type when the task wins.
         */
        public int getLastConnectedType(){
            return m_ctx.getLastConnectIPType();
        }
    }



    /**
     * The key is the unique id followed by the station type when that type is 0 or more, so one
     * NAS under two station types keeps two session maps. For example, id "abc" with station type
     * 2 gives "abc2". A negative type gives the bare id, and a null server or an empty id gives an
     * empty key.
     */
    private String getSessiomMapKey(QCL_Server serverKey){
        String strKey = "";
        if(serverKey != null && !serverKey.getUniqueID().isEmpty()){
            if(serverKey.getStationType() >= 0) {
                strKey = serverKey.getUniqueID() + Integer.toString(serverKey.getStationType());
            }else{
                strKey = serverKey.getUniqueID();
            }
        }
        return  strKey;
    }


    /**
     * A code counts as a redirect only when a configuration is set, it allows redirects, and the
     * code is 128.
     */
    private boolean needRedirect(int code){
        if(mConfiguration == null || !mConfiguration.isSupportRedirect()){
            return false;
        }
        if(code == 128){
            return true;
        }
        return false;
    }

    /**
     * Turns 41 into 2 when the server has already accepted its certificate, and 129 into 2 when a
     * configuration exists and does not allow redirects; every other code passes through.
     */
    private int convertSpecialErrorcode(QCL_Server server, int errorcode){
        if(server != null && server.isSslCertificatePass() && (errorcode == 41)){
            return 2;
        }
        if(mConfiguration != null && !mConfiguration.isSupportRedirect()){
            if(errorcode == 129){
                return 2;
            }
        }
        return errorcode;
    }



    /**
     * Bound to the main looper, so toasts can be requested from probe and verify threads. A
     * message carries the text and a debug flag: debug ones go to DebugToast, the rest to a long
     * Toast, and nothing is shown before init has set a context.
     */
    private Handler mShowToastHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = msg.getData().getString("message");
            boolean isDebug = msg.getData().getBoolean("onlyShowingInDebugMode",false);
            if(mContext != null) {
                if (isDebug) {
                    DebugToast.show(mContext, message, Toast.LENGTH_LONG);

                } else {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                }
            }
        }
    };


    /**
     * Every message sent from here is flagged as debug-only.
     */
    private void showToastInDebugMode(String message){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        bundle.putBoolean("onlyShowingInDebugMode", true);
        msg.setData(bundle);
        mShowToastHandler.sendMessage(msg);
    }

    /**
     * Works out the internal and external port strings for building items. Manual ports use the
     * user's values. Auto ports prefer the controller's cloud-reported ports, SSL or plain by the
     * server's SSL flag, and then the server's stored ports. With no controller, a system port
     * that is not empty, "0" or "-1" is the second choice. For example, SSL on, no controller, an
     * external HTTPS port of 0 and a system SSL port of "443" give an external port of "443".
     */
    private PortInfo getPortInfo(QBW_CommandResultController ctx, QCL_Server server, VlinkController1_1 vlinkController) {
        PortInfo portInfo = new PortInfo();
        // httpsPort holds the external port, httpPort the internal port
        String httpsPort = server.getPort();
        String httpPort = server.getPort();
        String nowSaveInternalPort = "";
        String nowSaveExternalPort = "";

        if (!server.isUseAutoPort()) {
            nowSaveInternalPort = server.getUserInputInternalPort();
            nowSaveExternalPort = server.getUserInputExternalPort();
        } else {
            VlinkController1_1 vlinkControllerHttps = null;
            if(vlinkController == null){
                if ((ctx != null) && (ctx.getVlinkController() != null)) {
                    vlinkControllerHttps = ctx.getVlinkController();
                }
            }else {
                vlinkControllerHttps = vlinkController;
            }
            if(vlinkControllerHttps != null){
                if (server.getSSL().equals("1")) {
                    if(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalSslPort() > 0){
                        httpsPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalSslPort());
                    } else if (server.getExternalHttpsPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpsPort());
                    }
                    if(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalSslPort() > 0){
                        httpPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalSslPort());
                    } else if (server.getInternalHttpsPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpsPort());
                    }

                } else {
                    if(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalPort() > 0){
                        httpsPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getExternalPort());
                    } else if (server.getExternalHttpPort() > 0) {
                        httpsPort = Integer.toString(server.getExternalHttpPort());
                    }
                    if(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalPort() > 0){
                        httpPort = Integer.toString(vlinkControllerHttps.getCloudDeviceConnectionInfo().getInternalPort());
                    } else if (server.getInternalHttpPort() > 0) {
                        httpPort = Integer.toString(server.getInternalHttpPort());
                    }
                }
            }else{
				if (server.getSSL().equals("1")) {

                    if(server.getExternalHttpsPort() > 0){
                        httpsPort = Integer.toString(server.getExternalHttpsPort());
                    }else if (server.getSystemSSLPort() != null && !server.getSystemSSLPort().isEmpty() && !server.getSystemSSLPort().equals("0") && !server.getSystemSSLPort().equals("-1")) {
                        httpsPort = server.getSystemSSLPort();
                    }
                    if(server.getInternalHttpsPort() > 0){
                        httpPort = Integer.toString(server.getInternalHttpsPort());
                    }else if (server.getSystemSSLPort() != null && !server.getSystemSSLPort().isEmpty() && !server.getSystemSSLPort().equals("0") && !server.getSystemSSLPort().equals("-1")) {
                        httpPort = server.getSystemSSLPort();
                    }

                } else {
                    if(server.getExternalHttpPort() > 0){
                        httpsPort = Integer.toString(server.getExternalHttpPort());
                    }else if (server.getSystemPort() != null && !server.getSystemPort().isEmpty() && !server.getSystemPort().equals("0") && !server.getSystemPort().equals("-1")) {
                        httpsPort = server.getSystemPort();
                    }
                    if(server.getInternalHttpPort() > 0){
                        httpPort = Integer.toString(server.getInternalHttpPort());
                    }else if (server.getSystemPort() != null && !server.getSystemPort().isEmpty() && !server.getSystemPort().equals("0") && !server.getSystemPort().equals("-1")) {
                        httpPort = server.getSystemPort();
                    }

                }
            }

            // A result of 0 or less falls back to user input; a non-numeric string makes
            // Integer.parseInt throw.
            if(Integer.parseInt(httpPort) <= 0){
                httpPort = server.getUserInputInternalPort();
            }


            if(Integer.parseInt(httpsPort) <= 0){
                httpsPort = server.getUserInputExternalPort();
            }

            nowSaveInternalPort = httpPort;
            nowSaveExternalPort = httpsPort;


        }

            portInfo.setInternalPort(nowSaveInternalPort);
            portInfo.setExternalPort(nowSaveExternalPort);
        return portInfo;
    }

    /**
     * Holds the pair built by getPortInfo; both values start as empty strings.
     */
    private class PortInfo{
        private String InternalPort = "";
        private String ExternalPort = "";

        public String getInternalPort() {
            return InternalPort;
        }

        public void setInternalPort(String internalPort) {
            InternalPort = internalPort;
        }

        public String getExternalPort() {
            return ExternalPort;
        }

        public void setExternalPort(String externalPort) {
            ExternalPort = externalPort;
        }

    }

    /**
     * A session reached through the loopback address gets the client's public IP reported by the
     * cloud as its X-Forward IP, when the controller has connection info and that IP is non-empty.
     * Any other session has the value cleared. A loopback session without cloud info keeps its
     * current value.
     */
    private void fillXForwardIpFromCloud(QCL_Session newSession,VlinkController1_1 vlinkController){
        try {
            if ((newSession.getServerHost().toLowerCase().contains("127.0.0.1")) && vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                String strPublicIp = vlinkController.getCloudDeviceConnectionInfo().getClientPublicIp();
                if (!strPublicIp.isEmpty()) {
                    newSession.setXForwardIp(strPublicIp);
                }
            }else{
                newSession.setXForwardIp("");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Codes in this list stop the address loop in processQueueTask and end createNewSession before
     * the session is stored; any unlisted code lets the next address be tried.
     */
    private boolean checkLoginError(int code){
        if (code == 15 || code == 14 || code == 3 || code == 23 || code == 24 || code == 20 || code == 21
                || code == 37 || code == 98 || code == 32 || code == 33 || code == 35 || code == 87 || code == 17
                || code == 18 || code == 36 || code == 97 || code == 25 || code == 40 || code == 84 || code == 85
                || code == 43 || code == 88 || code == 72 || code == 73 || code == 83 || code == 82 || code == 81
                || code == 89 || code == 51 || code == 101 || code == 100 || code == 99 || code == 52
                || code == 53 || code == 54 || code == 55 || code == 56 || code == 57 || code == 49 || code == 86
                || code == 116 || code == 132 || code == 133 || code == 134 || code == 120 || code == 144
                || code == 145 || code == 259 || code == 260
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * processQueueTask sets these two codes on a redirect or an unaccepted certificate, and they
     * also end createNewSession before storing.
     */
    private boolean checkhttpRequestError(int errorCode){
        if(errorCode == 129
                || errorCode == 41
                ){
            return true;
        }
        return false;
    }

    /**
     * Reports 3 for a current 256, or for a current 2 when 256 was recorded earlier in the queue
     * loop. For example, (2, 256) gives 3 and (2, 0) gives 2.
     */
    private int convertPWerror(int code,int codeTemp){
        if(code == 256){
            return 3;
        }else if(codeTemp == 256 && code == 2){
            return 3;
        }
        return code;
    }
}
