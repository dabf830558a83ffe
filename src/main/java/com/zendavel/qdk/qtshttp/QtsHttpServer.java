package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.zendavel.qdk.qtshttp.authenticator.QNAPAuthenticator;
import com.zendavel.qdk.qtshttp.authenticator.QNAPAuthenticatorInterface;
import com.zendavel.qdk.qtshttp.downloadstation.DownloadStation;
import com.zendavel.qdk.qtshttp.downloadstation.DownloadStationApiVersion;
import com.zendavel.qdk.qtshttp.downloadstation.DownloadStationInterface;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.filestation.IQtsHttpFileStation;
import com.zendavel.qdk.qtshttp.filestation.QtsHttpFileStation;
import com.zendavel.qdk.qtshttp.filestation.QtsHttpFileStationApiVersion;
import com.zendavel.qdk.qtshttp.mailstation.MailStation;
import com.zendavel.qdk.qtshttp.mailstation.MailStationApiVersion;
import com.zendavel.qdk.qtshttp.mailstation.MailStationInterface;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationApiVersion;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationInterface;
import com.zendavel.qdk.qtshttp.qairplay.QAirPlay;
import com.zendavel.qdk.qtshttp.qairplay.QAirPlayApiVersion;
import com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface;
import com.zendavel.qdk.qtshttp.qumagiestation.QuMagieStation;
import com.zendavel.qdk.qtshttp.qumagiestation.QuMagieStationApiVersion;
import com.zendavel.qdk.qtshttp.qumagiestation.QuMagieStationInterface;
import com.zendavel.qdk.qtshttp.system.IQtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystemApiVersion;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystemQne;
import com.zendavel.qdk.qtshttp.videostationpro.VideoStation;
import com.zendavel.qdk.qtshttp.videostationpro.VideoStationApiVersion;
import com.zendavel.qdk.qtshttp.videostationpro.VideoStationInterface;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

/**
 * Holds connection settings for one server and builds a client object per station type. Each login
 * creates a fresh client from the settings current at that moment. Each open method hands that
 * client out only after a login has recorded an API version for it.
 */
public class QtsHttpServer {
    protected QtsHttpServerInfo mServerInfo;
    protected String mAgentName;
    protected String mXForwardIp;
    protected String mQuMagieQPKGVersion;
    /**
     * Read by loginBy2Step and loginByPasswordLessEmail. It is set through set2StepVerifyString,
     * which accepts null.
     */
    protected QtsHttpVerifyType m2stepVerifyType;
    protected String m2stepVerifyString;
    protected Context mContext;
    /* for QtsHttpSystem */
    protected QtsHttpSystem mSystem;
    protected int mSystemPortNum;
    protected int mSystemSSLPortNum;
    protected QtsHttpSystemApiVersion mSystemVersion;
    /* for QtsHttpFileStation */
    protected QtsHttpFileStation mFileStation;
    protected int mFSPortNum;
    protected int mFSSSLPortNum;
    protected QtsHttpFileStationApiVersion mFSVersion;
    /* for Video Station */
    protected VideoStation mVideoStation;
    protected int mVSPortNum;
    protected int mVSSSLPortNum;
    protected VideoStationApiVersion mVSVersion;
    /* for Photo Station */
    protected PhotoStation mPhotoStation;
    protected int mPSPortNum;
    protected int mPSSSLPortNum;
    protected PhotoStationApiVersion mPSVersion;
    /* for QuMagie Station */
    protected QuMagieStation mQuMagieStation;
    protected int mQuMagiePortNum;
    protected int mQuMagieSSLPortNum;
    protected QuMagieStationApiVersion mQuMagieVersion;
    /* for QAirPlay */
    protected QAirPlay mQAirPlay;
    protected int mQAPortNum;
    protected int mQASSLPortNum;
    protected QAirPlayApiVersion mQAPVersion;
    /* for Download Station */
    protected int mDSPortNum;
    protected int mDSSSLPortNum;
    protected DownloadStationApiVersion mDSVersion;
    /* for Mail Station */
    protected MailStation mMailStation;
    protected int mMMSPortNum;
    protected int mMMSSSLPortNum;
    protected MailStationApiVersion mMMSVersion;

    /**
     * Passed to every client when it is built, so a later setTimeout does not reach clients that
     * already exist.
     */
    protected int mTimeOutMilliseconds;

    /* for Authenticator */
    protected QNAPAuthenticator mAuthenticator;

    /**
     * Download Station, Mail Station and QuMagie ports are not assigned here. They stay 0 until
     * their setters run.
     */
    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mSystemPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        mSystemSSLPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT;
        mFSPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        mFSSSLPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT;
        mVSPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        mVSSSLPortNum = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT;
        // QAirPlay gets its own literal defaults instead of the shared system port constants.
        mQAPortNum = 80;
        mQASSLPortNum = 8081;
        mAgentName = "QTS_HTTP";
        // 30000 ms is 30 seconds.
        mTimeOutMilliseconds = 30000;
        mContext = context;
    }

    /**
     * Only clients created after this call carry the new name.
     */
    public void setAgentName(String name) throws Exception {
        if (name == null) {
            throw new QtsHttpParameterInvalidException();
        }
        mAgentName = name;
    }

    /**
     * The system-only methods below share one pattern. createHttpSystem() first replaces mSystem
     * with a new instance, dropping any earlier system object and its session. Any station type
     * other than SYSTEM is rejected with QtsHttpParameterInvalidException.
     */
    public void loginByPasswordLessEmail(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    // The version is recorded only after the request returns. A throw here leaves
                    // mSystemVersion at whatever an earlier call set.
                    mSystem.loginByPasswordLessEmail(m2stepVerifyType, m2stepVerifyString, ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    // Rethrown unchanged; none of these catch blocks adds handling.
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
    }

    public void loginBy2Step(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    // Uses the verify type and string stored by set2StepVerifyString. Both are
                    // null if it was never called.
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

    public void sendPasswordLessMail(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystem.sendPasswordLessMail(ctrl);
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

    public String get2StepSecurityQuestion(QtsHttpStationType type, QtsHttpCancelController ctrl, String language) throws Exception {
        String response = null;
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystem.get2StepSecurityQuestion(ctrl, language);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                    // The question is read back from the system object after the request has
                    // filled it.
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

    public QBW_SecurityLoginInfo startSecurityLogin(QtsHttpStationType type, int timeout, QtsHttpCancelController ctrl) throws Exception {
        QBW_SecurityLoginInfo response = null;
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    // Here the version is recorded before the request, so openSystem() returns the
                    // new instance even if the request below throws.
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                    response = mSystem.startSecurityLogin(timeout, ctrl);
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
        return response;
    }

    public QBW_SecurityLoginInfo getSecurityLoginResult(QtsHttpStationType type, int timeout, String transId, String operation, QtsHttpCancelController ctrl) throws Exception {
        QBW_SecurityLoginInfo response = null;
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    // A new system object is built here too, so only transId links this call to
                    // the one that started the login.
                    createHttpSystem();
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                    response = mSystem.getSecurityLoginResult(transId, timeout, operation, ctrl);
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
        return response;
    }

    public QBW_SecurityLoginInfo cancelSecurityLogin(QtsHttpStationType type, int timeout, String transId, QtsHttpCancelController ctrl) throws Exception {
        QBW_SecurityLoginInfo response = null;
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                    // Same ordering as startSecurityLogin: the version is already recorded before
                    // this request runs.
                    response = mSystem.cancelSecurityLogin(transId, timeout, ctrl);
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
        return response;
    }

    public void set2StepVerifyString(QtsHttpVerifyType vt, String vc) {
        m2stepVerifyType = vt;
        m2stepVerifyString = vc;
    }

    public void setXForwardIp(String ip) {
        // null is stored as "", so clients get a non-null value once this has run. Before any call
        // the field is null and is passed on as null.
        if (ip == null)
            ip = "";
        mXForwardIp = ip;
    }

    public void setQuMagieQPKGVersion(String qpkgVersion) {
        // Same null handling as setXForwardIp. Until this runs, QuMagie login passes null.
        if (qpkgVersion == null)
            qpkgVersion = "";
        mQuMagieQPKGVersion = qpkgVersion;
    }

    public void setTimeout(int ms) throws Exception {
        // Zero is accepted; only negative values are rejected.
        if (ms < 0) {
            throw new QtsHttpParameterInvalidException();
        }
        mTimeOutMilliseconds = ms;
    }

    public int loginSystemWithCheckCuid(String cuid, QtsHttpCancelController ctrl) throws Exception {
        int result = 0;
        try {
            createHttpSystem();
            // Any result other than 1 is returned as-is and leaves mSystemVersion unchanged.
            result = mSystem.loginWithCheckCuid(cuid, ctrl);
            // 1 means the login succeeded
            if (result == 1) {
                mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
            }
        } catch (Exception e) {
            // Prints the trace before rethrowing, so the caller still receives the exception.
            e.printStackTrace();
            throw e;
        }
        return result;
    }

    public void refreshSystemInfo(String cuid, QtsHttpCancelController ctrl) {
        try {
            // Unlike the other system calls, an existing system object is reused here and keeps
            // its session.
            if (mSystem == null) {
                createHttpSystem();
            }
            // Set before the update, so a failed update still leaves openSystem() usable.
            mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
            mSystem.updateSystemInfo(cuid, ctrl);
        } catch (Exception e) {
            // Failures are printed and swallowed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new client for the given type. It uses the ports, agent name and timeout
     * current now, so port setters called after login do not affect that client.
     */
    public void login(QtsHttpStationType type, QtsHttpCancelController ctrl) throws Exception {
        switch (type) {
            case QTS_HTTP_STATION_TYPE_SYSTEM:
                try {
                    createHttpSystem();
                    mSystem.login(ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_FILE_STATION:
                // The field is assigned before login. If login throws, it holds a client whose
                // isLogin() is false, which openFileStation() rejects.
                mFileStation = new QtsHttpFileStation(mServerInfo, mFSPortNum, mFSSSLPortNum, mAgentName, mTimeOutMilliseconds);
                try {
                    mFileStation.setXForwardIp(mXForwardIp);
                    mFileStation.login();
                    mFSVersion = QtsHttpFileStationApiVersion.QTS_HTTP_FILE_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_VIDEO_STATION:
                mVideoStation = new VideoStation(mServerInfo, mVSPortNum, mVSSSLPortNum, mAgentName, mTimeOutMilliseconds, this.mContext);
                try {
                    // Hands over the system session id only when a system object exists. A SYSTEM
                    // login must come first for the station to receive it.
                    if (mSystem != null) {
                        mVideoStation.setSystemSid(mSystem.getSid());
                    }
                    mVideoStation.setXForwardIp(mXForwardIp);
                    mVideoStation.login(ctrl);
                    mVSVersion = VideoStationApiVersion.QTS_HTTP_VIDEO_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_PHOTO_STATION:
                mPhotoStation = new PhotoStation(mServerInfo, mPSPortNum, mPSSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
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
            case QTS_HTTP_STATION_TYPE_QAIRPLAY:
                // QAirPlay, like File Station, is not given the system session id.
                mQAirPlay = new QAirPlay(mServerInfo, mQAPortNum, mQASSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    mQAirPlay.setXForwardIp(mXForwardIp);
                    mQAirPlay.login(ctrl);
                    mQAPVersion = QAirPlayApiVersion.QTS_HTTP_QAIRPLAY_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_QNE:
                try {
                    // Replaces mSystem with the QNE subclass. Any later SYSTEM-type call swaps it
                    // back to a plain QtsHttpSystem.
                    createHttpSystemQne();
                    mSystem.loginByQNE(ctrl);
                    mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_DOWNLOAD_STATION:
                mDownloadStation = new DownloadStation(mServerInfo, mDSPortNum, mDSSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    if (mSystem != null) {
                        mDownloadStation.setSystemSid(mSystem.getSid());
                    }
                    mDownloadStation.setXForwardIp(mXForwardIp);
                    mDownloadStation.login(ctrl);
                    mDSVersion = DownloadStationApiVersion.QTS_HTTP_DOWNLOAD_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_MAIL_STATION:
                mMailStation = new MailStation(mServerInfo, mMMSPortNum, mMMSSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    if (mSystem != null) {
                        mMailStation.setSystemSid(mSystem.getSid());
                    }
                    mMailStation.setXForwardIp(mXForwardIp);
                    mMailStation.login(ctrl);
                    mMMSVersion = MailStationApiVersion.QTS_HTTP_MAIL_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_AUTHENTICATOR:
                // The authenticator reuses the system ports and records no API version.
                mAuthenticator = new QNAPAuthenticator(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    if (mSystem != null) {
                        mAuthenticator.setSystemSid(mSystem.getSid());
                    }
                    mAuthenticator.setXForwardIp(mXForwardIp);
                    mAuthenticator.login(ctrl);
                } catch (Exception e) {
                    throw e;
                }
                break;
            case QTS_HTTP_STATION_TYPE_QUMAGIE_STATION:
                mQuMagieStation = new QuMagieStation(mServerInfo, mQuMagiePortNum, mQuMagieSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
                try {
                    if (mSystem != null) {
                        mQuMagieStation.setSystemSid(mSystem.getSid());
                    }
                    mQuMagieStation.setXForwardIp(mXForwardIp);
                    // If setQuMagieQPKGVersion was never called, the client receives null.
                    mQuMagieStation.setQPKGVersion(mQuMagieQPKGVersion);
                    mQuMagieStation.login(ctrl);
                    mQuMagieVersion = QuMagieStationApiVersion.QTS_HTTP_QUMAGIE_STATION_API_V1;
                } catch (Exception e) {
                    throw e;
                }
                break;
            default:
                throw new QtsHttpParameterInvalidException();
        }
    }

    public void setFileStationPortNum(int portNum) throws Exception {
        // Accepts 0 through 65535 (0xFFFF), both ends included. The same range applies to every
        // port setter.
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mFSPortNum = portNum;
    }

    /**
     * The int field is widened to long on return.
     */
    public long getFileStationPortNum() throws Exception {
        return mFSPortNum;
    }

    public void setFileStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mFSSSLPortNum = portNum;
    }

    public long getFileStationSSLPortNum() throws Exception {
        return mFSSSLPortNum;
    }

    /**
     * Every open method requires three things: a client built by login, isLogin() true, and a
     * recorded API version. Any gap throws QtsHttpNotAuthorizedException.
     */
    public IQtsHttpFileStation openFileStation() throws Exception {
        if (mFileStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mFileStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mFSVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mFSVersion) {
            case QTS_HTTP_FILE_STATION_API_V1:
                return mFileStation;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
    }

    public void closeFileStation(IQtsHttpFileStation fs) throws Exception {
        ((QtsHttpFileStation) fs).logout();
        mFileStation = null;
    }

    public void setVideoStationPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mVSPortNum = portNum;
    }

    public long getVideoStationPortNum() throws Exception {
        return mVSPortNum;
    }

    public void setVideoStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mVSSSLPortNum = portNum;
    }

    public long getVideoStationSSLPortNum() throws Exception {
        return mVSSSLPortNum;
    }

    public VideoStationInterface openVideoStation() throws Exception {
        VideoStationInterface response = null;
        if (mVideoStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mVideoStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mVSVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mVSVersion) {
            case QTS_HTTP_VIDEO_STATION_API_V1:
                response = mVideoStation;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    public void closeVideoStation(VideoStationInterface vs) throws Exception {
        ((VideoStation) vs).logout();
        mVideoStation = null;
    }

    public void setPhotoStationPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mPSPortNum = portNum;
    }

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

    public void closePhotoStation(PhotoStationInterface ps) throws Exception {
        ((PhotoStation) ps).logout();
        mPhotoStation = null;
    }

    public void setQuMagieStationPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mQuMagiePortNum = portNum;
    }

    public long getQuMagieStationPortNum() throws Exception {
        return mQuMagiePortNum;
    }

    /**
     * Out-of-range values throw QtsHttpException here rather than
     * QtsHttpParameterInvalidException.
     */
    public void setQuMagieStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpException();
        }
        mQuMagieSSLPortNum = portNum;
    }

    public long getQuMagieStationSSLPortNum() throws Exception {
        return mQuMagieSSLPortNum;
    }

    public QuMagieStationInterface openQuMagieStation() throws Exception {
        QuMagieStationInterface response = null;
        if (mQuMagieStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mQuMagieStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mQuMagieVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mQuMagieVersion) {
            case QTS_HTTP_QUMAGIE_STATION_API_V1:
                response = mQuMagieStation;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    public void closeQuMagieStation(QuMagieStationInterface qm) throws Exception {
        ((QuMagieStation) qm).logout();
        mQuMagieStation = null;
    }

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
     * it stays set after mSystem is replaced by a new instance.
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

    public void closeSystem(IQtsHttpSystem sys) throws Exception {
        ((QtsHttpSystem) sys).logout();
        mSystem = null;
    }

    protected DownloadStation mDownloadStation;

    public void setDownloadStationPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mDSPortNum = portNum;
    }

    public long getDownloadStationPortNum() throws Exception {
        return mDSPortNum;
    }

    public void setDownloadStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mDSSSLPortNum = portNum;
    }

    public long getDownloadStationSSLPortNum() throws Exception {
        return mDSSSLPortNum;
    }

    public DownloadStationInterface openDownloadStation() throws Exception {
        DownloadStationInterface response = null;
        if (mDownloadStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mDownloadStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mDSVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mDSVersion) {
            case QTS_HTTP_DOWNLOAD_STATION_API_V1:
                response = mDownloadStation;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    public void closeDownloadStation(DownloadStationInterface ds) throws Exception {
        ((DownloadStation) ds).logout();
        mDownloadStation = null;
    }

    public void setQAirPlayPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mQAPortNum = portNum;
    }

    public long getQAirPlayPortNum() throws Exception {
        return mQAPortNum;
    }

    public void setQAirPlaySSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mQASSLPortNum = portNum;
    }

    public long getQAirPlaySSLPortNum() throws Exception {
        return mQASSLPortNum;
    }

    public QAirPlayInterface openQAirPlay() throws Exception {
        QAirPlayInterface response = null;
        if (mQAirPlay == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mQAirPlay.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mQAPVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mQAPVersion) {
            case QTS_HTTP_QAIRPLAY_API_V1:
                response = mQAirPlay;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    public MailStationInterface openMailStation() throws Exception {
        MailStationInterface response = null;
        if (mMailStation == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mMailStation.isLogin() == false) {
            throw new QtsHttpNotAuthorizedException();
        }
        if (mMMSVersion == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        switch (mMMSVersion) {
            case QTS_HTTP_MAIL_STATION_API_V1:
                response = mMailStation;
                break;
            default:
                throw new QtsHttpNotAuthorizedException();
        }
        return response;
    }

    public void setMailStationSSLPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mMMSSSLPortNum = portNum;
    }

    public void setMailStationPortNum(int portNum) throws Exception {
        if ((portNum < 0) || (portNum > 0xFFFF)) {
            throw new QtsHttpParameterInvalidException();
        }
        mMMSPortNum = portNum;
    }

    /**
     * Checks only that the authenticator was built. It is returned even if its login threw.
     */
    public QNAPAuthenticatorInterface openAuthenticator() throws Exception {
        QNAPAuthenticatorInterface response = null;
        if (mAuthenticator == null) {
            throw new QtsHttpNotAuthorizedException();
        }
        response = mAuthenticator;
        return response;
    }

    /**
     * Returns the concrete system object directly, bypassing the checks in openSystem().
     */
    public QtsHttpSystem getSystemInformation(QtsHttpCancelController cancelController) throws Exception {
        try {
            createHttpSystem();
            mSystem.getSystemInformation(cancelController);
            mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
        } catch (Exception e) {
            throw e;
        }
        return mSystem;
    }

    private void createHttpSystem() {
        mSystem = new QtsHttpSystem(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
        mSystem.setXForwardIp(mXForwardIp);
    }

    private void createHttpSystemQne() {
        mSystem = new QtsHttpSystemQne(mServerInfo, mSystemPortNum, mSystemSSLPortNum, mAgentName, mTimeOutMilliseconds, mContext);
        mSystem.setXForwardIp(mXForwardIp);
    }

    /**
     * Exceptions are logged and swallowed. On failure mSystem is already the new QNE object, but
     * this call records no version.
     */
    public void initSystemQne(QCL_Session session) {
        try {
            createHttpSystemQne();
            mSystem.initSystemInfo(session);
            mSystemVersion = QtsHttpSystemApiVersion.QTS_HTTP_SYSTEM_API_V1;
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void setQtoken(String qtoken){
        // Writes into the server info object that every client was given when it was built.
        mServerInfo.setQtoken(qtoken);
    }
}
