/*
 * Wraps one server connection and hands out two authenticated service handles: a system session
 * and a photo service session. Setters only store settings in fields, and each system login call
 * builds a new QtsHttpSystem from the current field values, so settings must be in place before
 * the call they should affect. After a call succeeds, the matching API version is recorded, and
 * openSystem or openPhotoStation returns a handle only while that version is set. Photo service
 * login reuses the system session id when a system instance exists.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationApiVersion;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationInterface;
import com.zendavel.qdk.qtshttp.system.IQtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystemApiVersion;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

public class QtsHttpServer {
    protected QtsHttpServerInfo mServerInfo;
    protected String mAgentName;
    /**
     * Null until setXForwardIp runs; after that it is never null, because null is stored as an
     * empty string. It is copied into each new system or photo instance.
     */
    protected String mXForwardIp;
    /**
     * Read by loginBy2Step. It is set through set2StepVerifyString,
     * which accepts null.
     */
    protected QtsHttpVerifyType m2stepVerifyType;
    /**
     * Passed unchanged, together with m2stepVerifyType, to the system's two-step login.
     */
    protected String m2stepVerifyString;
    protected Context mContext;
    /* for QtsHttpSystem */
    protected QtsHttpSystem mSystem;
    /**
     * Defaults come from the constructor. The port fields are read only when a new instance is
     * built, so changing them after a login does not affect the current session.
     */
    protected int mSystemPortNum;
    protected int mSystemSSLPortNum;
    /**
     * Null makes openSystem refuse. Each system call that succeeds sets it to V1.
     */
    protected QtsHttpSystemApiVersion mSystemVersion;
    /* for Photo Station */
    protected PhotoStation mPhotoStation;
    protected int mPSPortNum;
    protected int mPSSSLPortNum;
    /**
     * Not reset when a later photo login fails, so openPhotoStation also checks isLogin() on the
     * current instance.
     */
    protected PhotoStationApiVersion mPSVersion;
    /**
     * In milliseconds; zero is accepted and negative values are rejected by setTimeout.
     */
    protected int mTimeOutMilliseconds;

    /**
     * The photo service ports are not assigned here. They stay 0 until their setters run.
     */
    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mSystemPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        mSystemSSLPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT;
        mAgentName = "QTS_HTTP";
        // 30000 ms is a 30 second default.
        mTimeOutMilliseconds = 30000;
        mContext = context;
    }

    /**
     * Applies only to instances built after this call.
     */
    public void setAgentName(String name) throws Exception {
        if (name == null) {
            throw new QtsHttpParameterInvalidException();
        }
        mAgentName = name;
    }

    /**
     * Uses whatever set2StepVerifyString stored, which may be null if it never ran. Only the
     * system station type is accepted; any other type throws a parameter error.
     */
    public void loginBy2Step(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    // Replaces any previous mSystem before the request is made, so the old session
                    // object is dropped even if this call fails.
                    createHttpSystem();
                    mSystem.loginBy2Step(m2stepVerifyType, m2stepVerifyString, ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
    }

    public void send2StepEmergencyMail(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystem.send2StepEmergencyMail(ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
    }

    /**
     * The question text is read from the new system instance after its request returns. If the
     * request throws, nothing is returned.
     */
    public String get2StepSecurityQuestion(QtsHttpStationType type, QtsHttpCancelController ctrl, String language) throws Exception {
        String response = null;
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystem.get2StepSecurityQuestion(ctrl, language);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                    response = mSystem.getSecurityQuestion();
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
        return response;
    }

    /**
     * No validation; both values are stored as given, including null.
     */
    public void set2StepVerifyString(QtsHttpVerifyType vt, String vc) {
        m2stepVerifyType = vt;
        m2stepVerifyString = vc;
    }

    public void setXForwardIp(String ip) {
        if (ip == null)
            ip = "";
        mXForwardIp = ip;
    }

    /**
     * For example, -1 throws, while 0 and 30000 are stored.
     */
    public void setTimeout(int ms) throws Exception {
        if (ms < 0) {
            throw new QtsHttpParameterInvalidException();
        }
        mTimeOutMilliseconds = ms;
    }

    /**
     * Reuses an existing mSystem and builds one only when none exists. Any exception is printed
     * and swallowed, so the caller gets no failure signal. Because the version is set before
     * updateSystemInfo runs, a failed update still leaves openSystem able to return this instance.
     */
    public void refreshSystemInfo(String cuid, QtsHttpCancelController ctrl) {
        try {
            if (mSystem == null) {
                createHttpSystem();
            }
            mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
            mSystem.updateSystemInfo(cuid, ctrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    // If building or logging in throws, the version stays null and openSystem then
                    // throws NotAuthorized.
                    mSystemVersion = null;
                    createHttpSystem();
                    mSystem.login(ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_PHOTO_STATION:
                // Built before the try block with the current photo ports, which are 0 unless
                // their setters ran. It replaces any earlier instance.
                mPhotoStation = new PhotoStation(mServerInfo, mPSPortNum, mPSSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    // The system sid is shared whenever an instance exists, whether or not that
                    // instance logged in.
                    if (mSystem != null) {
                        mPhotoStation.setSystemSid(mSystem.getSid());
                    }
                    mPhotoStation.setXForwardIp(mXForwardIp);
                    mPhotoStation.login(ctrl);
                    mPSVersion = PhotoStationApiVersion.QTS_HTTP_PHOTO_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
    }

    public void setPhotoStationPortNum(int portNum) throws Exception {
        // 0xFFFF is 65535, so 0 through 65535 pass and 65536 throws.
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mPSPortNum = portNum;
    }

    /**
     * The stored int is widened to long.
     */
    public long getPhotoStationPortNum() throws Exception {
        return mPSPortNum;
    }

    public void setPhotoStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mPSSSLPortNum = portNum;
    }

    public long getPhotoStationSSLPortNum() throws Exception {
        return mPSSSLPortNum;
    }

    /**
     * Refuses access unless an instance exists, it reports being logged in, and the recorded
     * version is V1.
     */
    public PhotoStationInterface openPhotoStation() throws Exception {
        PhotoStationInterface response = null;
        if (mPhotoStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mPhotoStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mPSVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mPSVersion) {
            case QTS_HTTP_PHOTO_STATION_API_V1:
                response = mPhotoStation;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    /**
     * The handle must be a PhotoStation or the cast throws. If logout throws, mPhotoStation is
     * kept, because it is cleared only afterwards.
     */
    public void closePhotoStation(PhotoStationInterface ps) throws Exception {
        ((PhotoStation) ps).logout();
        mPhotoStation = null;
    }

    /**
     * Same range check as the photo ports. It takes effect at the next createHttpSystem.
     */
    public void setSystemPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mSystemPortNum = portNum;
    }

    public long getSystemPortNum() throws Exception {
        return mSystemPortNum;
    }

    public void setSystemSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mSystemSSLPortNum = portNum;
    }

    public long getSystemSSLPortNum() throws Exception {
        return mSystemSSLPortNum;
    }

    /**
     * Unlike the station openers, isLogin() is not checked. mSystemVersion alone gates access, and
     * it stays set after mSystem is replaced by a new instance, except in login(), which clears it first.
     */
    public IQtsHttpSystem openSystem() throws Exception {
        if (mSystem == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mSystemVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mSystemVersion) {
            case QTS_HTTP_SYSTEM_API_V1:
                return mSystem;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
    }

    /**
     * The handle must be a QtsHttpSystem. Clearing mSystem makes openSystem refuse until a later
     * call builds a new instance, even though mSystemVersion keeps its value.
     */
    public void closeSystem(IQtsHttpSystem sys) throws Exception {
        ((QtsHttpSystem) sys).logout();
        mSystem = null;
    }

    /**
     * Builds the instance from the current settings. The forwarded IP is applied after
     * construction, so it is null if setXForwardIp never ran.
     */
    private void createHttpSystem() {
        mSystem = new QtsHttpSystem(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
        mSystem.setXForwardIp(mXForwardIp);
    }

    /**
     * Stores the token on the server info object that is passed to every system and photo instance
     * built afterwards.
     */
    public void setQtoken(String qtoken){
        mServerInfo.setQtoken(qtoken);
    }
}
