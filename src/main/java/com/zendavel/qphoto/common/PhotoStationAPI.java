/*
 * Logs a user into a NAS photo station and then wraps that station's album, file, trash, timeline
 * and DMC playback requests. login tries each candidate address of authInfo, picks a port for it,
 * and logs into the photo station and, when needed, the system station. It checks the NAS MAC
 * address and, on success, returns a QCL_Session holding the opened PhotoStation and QtsHttpSystem
 * as extra info keyed by SDK name plus host. Each later wrapper gets that session for mServer
 * through QBW_SessionManager, looks the PhotoStation up under the same key and reports 0, -1 or -2
 * through the shared mRet field. Login state also lands in static fields, so enableStation and
 * getAppVersion see the latest login of any instance.
 */
package com.zendavel.qphoto.common;

import android.content.Context;
import android.os.SystemClock;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationUnsupportedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpWrongFirewareVersionException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.zendavel.qdk.qtshttpapi.photostation.HelperFunction;
import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersAuthLogin;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerAuthLogin;
import com.zendavel.qphoto.common.util.HttpRequestHelper;
import com.zendavel.qphoto.controller.ListController;
import com.zendavel.tutkcontroller.VlinkController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PhotoStationAPI implements QBW_AuthenticationAPI {
    /**
     * SSLOFF and SSLON are the scheme prefixes of the MAC lookup URLs: SSLOFF when server.getSSL()
     * is "0", SSLON for any other value.
     */
    public static final String SSLOFF = "http://";
    /**
     * Prefix of the session extra-info key under which login stores the QtsHttpSystem object.
     * getNASMac0Info reads it back as QSYSTEM_SDK plus the server host, so both sides must build
     * the key the same way.
     */
    public static final String QSYSTEM_SDK = "QtsHttpSystem";
    /**
     * Has two roles. It is the prefix of the session key for the PhotoStation object that every
     * wrapper looks up, and it is also the station name passed to isStationEnable and enableQpkg.
     */
    public static final String QPHOTO_SDK = "PhotoStation";
    /**
     * Default port strings. PORT_FW4 and PORT_FW4_SSL are also written as the system ports after a
     * successful login over connection types 4, 5 and 6.
     */
    public static final String PORT_FW3 = "80";
    public static final String PORT_FW3_SSL = "8081";
    public static final String PORT_FW4 = "8080";
    public static final String PHOTOSTAION_5_0_0 = "5.0.0";
    public static final String PHOTOSTAION_DMC_SUPPORT_VERSION = "5.0.0";
    public static final String SSLON = "https://";
    public static final String PORT_FW4_SSL = "443";
    /**
     * Compared with the lowercased connect address. A wrong-credential result on a first login to
     * a host containing this text moves on to the next address instead of stopping.
     */
    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
    /**
     * Static, so it is shared by every instance. login clears it at the start of each address
     * attempt and fills it once the photo station opens. getAppVersion reads whatever the latest
     * login left here.
     */
    private static PhotoLoginInfo PhotoLoginInfo = null;
    /**
     * Static system-station handle. It is reset for each login attempt and refilled by the system
     * logins inside login or by systemLogin. enableStation works only while it is set.
     */
    private static QtsHttpSystem qtshHttpSystem = null;
    public static String mSid = "";
    /**
     * Application context handed to each QtsHttpServer and to HelperFunction in getFWVersion. It
     * is null when the object was built with the no-argument constructor.
     */
    private Context mContext = null;
    /**
     * Server whose session the wrapper methods acquire and whose host forms the lookup key. Only
     * the two-argument constructor sets it, so the wrappers need an instance built that way.
     */
    private QCL_Server mServer = null;
    /**
     * Result of the wrapper methods. Each wrapper resets it to 0, then sets -1 after an exception
     * and -2 when the session has no PhotoStation or the firmware gate fails. getNASMac0Info
     * writes -1 or -2 into it without resetting it first.
     */
    private int mRet = 0;
    /**
     * Photo-station handle of the latest login attempt. It is null after a failed attempt, and it
     * is the object stored into the session on success.
     */
    private PhotoStation qtsphotoStation = null;

    /**
     * Connection object of the current attempt. login replaces it for each address and for each
     * system login, and systemLogin reuses whichever one was left last.
     */
    private QtsHttpServer httpServer = null;

    /**
     * Request timeout in milliseconds. It stays 3000 until login runs, which sets 30000 per
     * attempt, or 120000 for the loopback cloud-link address. getFWVersion passes the current
     * value on.
     */
    private int commandTimeout = 3000;

    /**
     * Leaves both the context and the server null, so the wrapper methods, which read mServer,
     * cannot be used from an instance built this way.
     */
    public PhotoStationAPI() {
        mContext = null;
    }

    /**
     * Keeps the application context rather than the one passed in, so this object does not hold on
     * to the caller's component. The context must be non-null.
     */
    public PhotoStationAPI(Context context, QCL_Server server) {
        mContext = context.getApplicationContext();
        mServer = server;
    }

    /**
     * Tries the entries of authInfo.getIPInfoList() in order and returns at the first full
     * success. Every failure path returns an empty QCL_Session, so the outcome must be read from
     * commandResultController's error code, which is 0 only on success. With isAutoTryNextMethod
     * the loop goes on after most failures but stops once an attempt ends with code 3. Without it,
     * the first attempt that reaches the end of the loop body decides the result.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController) {
        QCL_Session session = new QCL_Session();
        // Carries the result controller into the SDK calls so they can see cancellation and report
        // through it. The same cancel controller serves every attempt and both station logins.
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        cancelController.setObject(commandResultController);

        // Set when an SSL certificate or handshake problem shows up on any address. After the loop
        // it replaces whatever code the last attempt left with 41, so a certificate problem is
        // reported even when later addresses failed for other reasons.
        boolean bHasCertificateException = false;

        VlinkController vlinkController = authInfo.getVlinkController();

        QCL_Server server = authInfo.getServer();
        QBW_LoginStatusListener statusListener = authInfo.getLoginStatusListener();

        int connectionType=0;
        // Ports already used against the current entry. It is cleared for each entry and keeps the
        // auto-port retry from sending a second request on a port this entry just tried.
        HashMap<String, String> alreadyTryPortList = new HashMap<String, String>();
        try {
            // Login status as a numeric string. "1" means the photo station accepted the login,
            // "0" leads to the credential or reachability branch, and "-1" to the
            // connection-failure branch. It is parsed with Integer.parseInt after each attempt.
            String status = "0";
            QCL_QNAPCommonResource.getVlinkHostName(server);
            boolean bIsFirstLogin = false;
            // An empty stored firmware version marks a server that was never logged into. For such
            // a server the MAC pre-check is skipped, and a status "0" failure is reported as code
            // 3.
            if (server.getFWversion().equals("")) {
                bIsFirstLogin = true;
            }
            // Saved before the loop so the auto-port retry can still fall back to the port the
            // user configured on the server.
            String userInputPort = server.getPort();
            for (QCL_IPInfoItem ConnectItem : authInfo.getIPInfoList()) {
                commandResultController.setContinueLogin(false);
                alreadyTryPortList.clear();
                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }
                // Lowercased so the "cloudlink" and "cloudlinkretry" markers and the myqnapcloud
                // test match regardless of case. The unchanged address is still used when
                // recording tried addresses.
                String connectAddr = ConnectItem.getAddress().toLowerCase();
                connectionType = ConnectItem.getConnectIPType();
                int method = 0;
                // Entries not flagged as one-try are skipped when this address was already tried,
                // except for connection type 5. setContinueLogin(true) marks that the loop moved
                // past the entry.
                if (ConnectItem.getOneTry() == false) {
                    if ((server.isAlreadyTry(connectAddr) == true) && (connectionType != 5))//try local, external, cloud but not local cloud link
                    {
                        commandResultController.setContinueLogin(true);
                        continue;
                    }
                }

                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }

                // Reports the address being tried. The retry marker is shown as the plain
                // cloud-link marker, and with debug logging on, both markers are shown as a
                // loopback port-mapping step.
                if (statusListener != null) {
                    String addr = connectAddr;
                    if (addr.equals("cloudlinkretry")) {
                        addr = "cloudlink";
                    }

                    if (DebugLog.getEnable()) {
                        if (connectAddr.equals("cloudlink") || connectAddr.equals("cloudlinkretry")) {
                            addr = "127.0.0.1 : prepare port mapping";
                        }
                    }

                    statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(addr));
                }

                boolean isFW4 = true;

                // Cloud-link markers become the loopback address, reached through a locally mapped
                // port. Method 6 is used for connection type 5 and method 5 otherwise. The method
                // is stored in the session and makes the port come from
                // server.getMappedLocalPort().
                if (connectAddr.equals("cloudlink") || connectAddr.equals("cloudlinkretry")) {
                    connectAddr = "127.0.0.1";
                    if (connectionType == 5) {
                        method = 6;
                    } else {
                        method = 5;
                    }
                }

                String port;
                if (isFW4) {

                    if ((method == 5) || (method == 6)) {
                        port = Integer.toString(server.getMappedLocalPort());
                    } else {
                        // The port comes from the server and Vlink data when auto port is on or
                        // the entry ignores user input. Otherwise it comes from the user-entered
                        // internal or external port. In both cases port type 1 selects the
                        // internal side.
                        if (server.isUseAutoPort() || !ConnectItem.isUseUserInputPort()) {
                            // Internal port: starts from server.getPort(). The server's own
                            // internal HTTPS or HTTP port, chosen by the SSL flag, wins when
                            // positive, and the VlinkController's matching internal service port
                            // is used only when the server's is not positive. Example: SSL "1",
                            // stored internal HTTPS port 0, Vlink internal HTTPS port 443 gives
                            // "443".
                            if (ConnectItem.getPorttype() == 1) {
                                port = server.getPort();
                                if (server.getSSL().equals("1")) {
                                    if (server.getInternalHttpsPort() > 0) {
                                        port = Integer.toString(server.getInternalHttpsPort());
                                    } else if ((vlinkController != null) && (vlinkController.getHttpsInternalServicePort() > 0)) {
                                        port = Integer.toString(vlinkController.getHttpsInternalServicePort());
                                    }
                                } else {
                                    if (server.getInternalHttpPort() > 0) {
                                        port = Integer.toString(server.getInternalHttpPort());
                                    } else if ((vlinkController != null) && (vlinkController.getHttpInternalServicePort() > 0)) {
                                        port = Integer.toString(vlinkController.getHttpInternalServicePort());
                                    }
                                }
                                //check the internal port is valid
                                {
                                    // A non-numeric port string throws NumberFormatException here,
                                    // which the outer catch turns into code 2 for the whole login.
                                    // A value below 1 falls back to server.getPort().
                                    int tempPort = Integer.valueOf(port);
                                    if (tempPort < 1) {
                                        port = server.getPort();
                                    }
                                }

                            } else {
                                // External port: same order of sources as the internal branch,
                                // using the external HTTPS or HTTP ports.
                                port = server.getPort();

                                // Starts as "0", and the length test below always passes for it.
                                // So when no source has a positive external port, port becomes "0"
                                // and the validity check restores server.getPort(). Example:
                                // server port "8080" with no external ports gives "0", then 0 < 1,
                                // so the result is "8080".
                                String externalPort= "0";
                                if (server.getSSL().equals("1")) {
                                    if (server.getExternalHttpsPort() > 0) {
                                        externalPort = Integer.toString(server.getExternalHttpsPort());
                                    } else if ((vlinkController != null) && (vlinkController.getHttpsExternalServicePort() > 0)) {
                                        externalPort = Integer.toString(vlinkController.getHttpsExternalServicePort());
                                    }
                                } else {
                                    if (server.getExternalHttpPort() > 0) {
                                        externalPort = Integer.toString(server.getExternalHttpPort());
                                    } else if ((vlinkController != null) && (vlinkController.getHttpExternalServicePort() > 0)) {
                                        externalPort = Integer.toString(vlinkController.getHttpExternalServicePort());
                                    }
                                }
                                if ((externalPort != null) && (externalPort.length() > 0)) {
                                    port = externalPort;
                                }

                                //check the external port is valid
                                {
                                    int tempPort = Integer.valueOf(port);
                                    if (tempPort < 1) {
                                        port = server.getPort();
                                    }
                                }
                            }
                        } else {
                            if (ConnectItem.getPorttype() == 1) {
                                // User-entered internal or external ports are used as given, with
                                // the same below-1 fallback to server.getPort().
                                port = server.getUserInputInternalPort();
                            } else {
                                port = server.getUserInputExternalPort();
                            }
                            //check the user input port is valid
                            {
                                int tempPort = Integer.valueOf(port);
                                if (tempPort < 1) {
                                    port = server.getPort();
                                }
                            }
                        }
                    }

                } else if (server.getSSL().equals("1")) {
                    // firmware 3.x uses different default ports
                    if (!server.getPort().equals(PORT_FW4_SSL)) {
                        port = server.getPort();
                    } else {
                        port = PORT_FW3_SSL;
                    }
                } else if (!server.getPort().equals(PORT_FW4)) {
                    port = server.getPort();
                } else {
                    port = PORT_FW3;
                }

                // Cancellation is polled between the blocking steps, so a cancelled login returns
                // the empty session without sending the next request.
                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }

                if (statusListener != null) {
                    if (DebugLog.getEnable()) {
                        statusListener.notifyConnectionTypeChange(QCL_BoxServerUtil.transferHostNameToIP(connectAddr) + ":" + port);
                    }
                }

                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }

                //------------------- get SYS MAC Address-------------------
                boolean bSameNasConfirmSuccess = false;
                // bCheckMac0 true means the MAC address still has to be checked after login.
                // bSameNasConfirmSuccess records that the NAS MAC matched the stored one.
                boolean bCheckMac0 = true;
                String strNewMAC0 = "";
                String oldMAC0 = server.getMAC0();
                // The pre-login MAC check runs only for a server logged into before that passes
                // validNASFWversion against "4.0.0" and is not a Q'genie. With no stored MAC0,
                // nothing is fetched and the check is left for after login.
                if (!bIsFirstLogin && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", server.getFWversion()) && !server.isQGenie()) {
                    if (oldMAC0.equals("")) {
                        bCheckMac0 = true;
                    } else {
                            DebugLog.log("0205 getMAC0BeforeLogin() called - connectAddr:" + connectAddr);

                            try {
                                // An SSL handshake failure with SSL on aborts the whole login with
                                // code 41, recording the address. Any other exception is swallowed
                                // and leaves strNewMAC0 empty.
                                strNewMAC0 = getMAC0BeforeLogin(server, connectAddr, port);
                            } catch (Exception e) {
                                if (e instanceof SSLHandshakeException) {
                                    if (server.getSSL().equals("1")) {
                                        commandResultController.setErrorCode(41);
                                        commandResultController.setLastConnectionIP(connectAddr);
                                        return session;
                                    }
                                }
                            }
                        // A MAC equal to the stored one, ignoring case, confirms the same NAS and
                        // skips the post-login check. A different MAC skips this address entirely
                        // with no error code set. An empty result leaves the check for after
                        // login.
                        if (!strNewMAC0.equals("")) {
                            if (oldMAC0.equalsIgnoreCase(strNewMAC0) == true) {
                                bCheckMac0 = false;
                                bSameNasConfirmSuccess = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }
                DebugLog.log(" strNewMAC0 = " + strNewMAC0 + " ,oldMAC0 = " + oldMAC0);

                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }
                // Clears the previous attempt's handles so the checks below cannot act on a
                // PhotoStation or login info left over from another address.
                qtshHttpSystem = null;
                qtsphotoStation = null;
                PhotoLoginInfo = null;
                httpServer = null;
                commandTimeout = 30000;

                // The loopback address means a cloud-link tunnel, which gets 120000 ms under
                // either method 5 or 6 instead of 30000.
                if (connectAddr.equals("127.0.0.1")) {
                    if (method == 5) {
                        //local cloud link , use long timeout
                        commandTimeout = 120000;
                    } else if (method == 6) {
                        commandTimeout = 120000;
                    }
                }

                // The address is resolved through transferHostNameToIP. The same credentials, SSL
                // flag, name, unique ID and certificate-pass flag are used for every address.
                QtsHttpServerInfo serverInfo = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), server.getUsername(), server.getPassword(), server.isSSL()
                        , server.getName(), server.getUniqueID(), server.isSslCertificatePass());

                httpServer = new QtsHttpServer(serverInfo, mContext);

                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }

                DebugLog.log("==== setRequest start ==");
                QCL_QTSHttpAPIResult result = new QCL_QTSHttpAPIResult();
                // With an empty address no request is sent, status stays "0", and the attempt is
                // not recorded as tried.
                if (connectAddr.equals("") == false) {
                    if (isFW4) {
                        try {
                            // The plain and SSL photo-station ports are both set to the chosen
                            // port, so only the SSL flag in serverInfo decides which scheme is
                            // used.
                            httpServer.setPhotoStationPortNum(Integer.valueOf(port));
                            httpServer.setPhotoStationSSLPortNum(Integer.valueOf(port));
                            httpServer.setTimeout(commandTimeout);

                            // Logs in first, then opens the photo station. If qtsphotoStation is
                            // still null after the catches, the attempt failed, and the error code
                            // tells how.
                            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_PHOTO_STATION, cancelController);

                            qtsphotoStation = (PhotoStation) httpServer.openPhotoStation();
                        } catch (QtsHttpStationNotEnabledException e) {
                            DebugLog.log("[Qphoto]---==== setRequest start to get QtsHttpStationNotEnabledException");
                            qtsphotoStation = null;

                            // Check the server is Q'genie or not
                            if (server.isQGenie()) {
                                status = "-1";
                                commandResultController.setErrorCode(2);
                            } else {
                                status = "0";
                                commandResultController.setErrorCode(91);
                            }

                            e.printStackTrace();
                        } catch (QtsHttpSSLCertificateException e) {
                            qtsphotoStation = null;
                            DebugLog.log("[Qphoto]---==== setRequest Get SSLCertificateException");
                            bHasCertificateException = true;
                            status = "0";
                            commandResultController.setErrorCode(102);
                            e.printStackTrace();
                            continue;
                        } catch (QtsHttpServerNotExistException e) {
                            qtsphotoStation = null;
                            status = "0";
                            continue;
                        } catch (QtsHttpAuthorizationFailedException e) {
                            qtsphotoStation = null;
                            status = "0";
                            commandResultController.setErrorCode(3);

                            e.printStackTrace();
                        } catch (QtsHttpException e) {
                            DebugLog.log("[Qphoto]---QtsHttpException :" + e);
                            if (e instanceof QtsHttpWrongFirewareVersionException) {
                                commandResultController.setErrorCode(11);
                                return session;
                            }
                            qtsphotoStation = null;
                            status = "-1";
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        } catch (Exception e) {
                            qtsphotoStation = null;
                            status = "-1";
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        }

                        // 81 is used inside this method only to mark that the photo station
                        // opened. The success or failure paths replace it before login returns.
                        if (qtsphotoStation != null) {
                            commandResultController.setErrorCode(81);
                            PhotoLoginInfo = qtsphotoStation.getPhotoStaionLoginInfo();
                            status = String.valueOf(PhotoLoginInfo.getStatus());
                            result.setResultData(PhotoLoginInfo);
                        }
                    }

                    // Records the unmodified entry address with the port, which the isAlreadyTry
                    // checks on later entries and logins compare against.
                    server.addAlreadyTryAddress(ConnectItem.getAddress(), port);
                    alreadyTryPortList.put(port, port);
                }
                DebugLog.log("==== setRequest get Result ==");
                // Follow-up chosen by the code the first request left: 81 re-reads the status, 91
                // checks the system station, and 2 or 3 may retry on the user port.
                if (result != null && isFW4) {
                    int nLoginStatus = commandResultController.getErrorCode();
                    if (nLoginStatus == 81) {
                        status = String.valueOf(PhotoLoginInfo.getStatus());
                    }
                    else if (nLoginStatus == 91) {

                        // Photo station reported as not enabled: logs into the system station on
                        // the same port to tell the cases apart. These are too-old system firmware
                        // (11), an unsupported station (36), or a disabled station (17 when
                        // getIsAdmin is "1", 18 otherwise), and each returns at once. If the
                        // station turns out enabled, code 2 is set and status stays "0".
                        QtsHttpServerInfo serverInfo1 = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), server.getUsername(), server.getPassword(), server.isSSL()
                                , server.getName(), server.getUniqueID(), server.isSslCertificatePass());

                        httpServer = new QtsHttpServer(serverInfo1, mContext);

                        httpServer.setSystemPortNum(Integer.valueOf(port));
                        httpServer.setSystemSSLPortNum(Integer.valueOf(port));
                        httpServer.setTimeout(commandTimeout);

                        try {
                            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
                            qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();

                        } catch (QtsHttpAuthorizationFailedException e) {
                            qtshHttpSystem = null;
                            commandResultController.setErrorCode(3);
                            e.printStackTrace();
                        } catch (QtsHttpException e) {
                            qtshHttpSystem = null;
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        } catch (Exception e) {
                            qtshHttpSystem = null;
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        }
                        if (qtshHttpSystem != null) {
                            String systemFirmwareVersion = qtshHttpSystem.getFWversion();
                            if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", systemFirmwareVersion)) {
                                commandResultController.setErrorCode(11);
                                return session;
                            } else {
                                boolean isEnable = false;
                                try {
                                    // QtsHttpStationUnsupportedException is the only exception
                                    // caught around isStationEnable. Any other exception reaches
                                    // the outer catch and ends the login with code 2.
                                    isEnable = qtshHttpSystem.isStationEnable(QPHOTO_SDK, cancelController);
                                } catch (QtsHttpStationUnsupportedException e) {
                                    DebugLog.log("====Check the station enabled or not===");
                                    DebugLog.log("[Qphoto]---==== setRequest start to get QtsHttpStationUnsupportedException");
                                    commandResultController.setErrorCode(36);
                                    commandResultController.setLastConnectionIP(connectAddr);
                                    commandResultController.setLastConnectionPort(port);
                                    return session;
                                }
                                if (isEnable == false) {
                                    if (qtshHttpSystem.getIsAdmin().equals("1")) {
                                        commandResultController.setErrorCode(17);
                                    } else {
                                        commandResultController.setErrorCode(18);
                                    }
                                    commandResultController.setLastConnectionIP(connectAddr);
                                    commandResultController.setLastConnectionPort(port);
                                    return session;
                                } else {
                                    commandResultController.setErrorCode(2);
                                }
                            }
                        }
                    } else if ((nLoginStatus == 3 || nLoginStatus == 2) && server.isUseAutoPort() && !connectAddr.equals("127.0.0.1") && alreadyTryPortList.get(userInputPort) == null && !server.isAlreadyTry(connectAddr, userInputPort) && !connectAddr.equals(""))
                    {

                        // Auto-port retry: after a credential or connection failure, the same
                        // httpServer is tried once more on the user-configured port. This happens
                        // only when auto port is on, the address is neither loopback nor empty,
                        // and that port was neither tried in this entry nor recorded for this
                        // address. Outcomes mirror the first request, except that server-not-found
                        // and wrong-firmware become ordinary connection failures.
                        httpServer.setPhotoStationPortNum(Integer.valueOf(userInputPort));
                        httpServer.setPhotoStationSSLPortNum(Integer.valueOf(userInputPort));
                        httpServer.setTimeout(commandTimeout);
                        try {
                            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_PHOTO_STATION, cancelController);
                            qtsphotoStation = (PhotoStation) httpServer.openPhotoStation();
                            alreadyTryPortList.put(userInputPort, userInputPort);
             
                        } catch (QtsHttpStationNotEnabledException e) {
                            DebugLog.log("[Qphoto]---==== setRequest start to get QtsHttpStationNotEnabledException");
                            qtsphotoStation = null;
                            
                            // Check the server is Q'genie or not
                            if (server.isQGenie()) {
                                status = "-1";
                                commandResultController.setErrorCode(2);
                            } else {
                                status = "0";
                                commandResultController.setErrorCode(91);
                            }  
                            e.printStackTrace();
                        } catch (QtsHttpAuthorizationFailedException e) {
                            qtsphotoStation = null;
                            status = "0";
                            commandResultController.setErrorCode(3);
                            e.printStackTrace();
                        } catch (QtsHttpSSLCertificateException e)
                        {
                            qtsphotoStation = null;
                            DebugLog.log("[Qphoto]---==== setRequest Get SSLCertificateException");
                            bHasCertificateException = true;
                            status = "0";
                            commandResultController.setErrorCode(102);
                            e.printStackTrace();
                            continue;
                        } catch (QtsHttpException e) {
                            qtsphotoStation = null;
                            status = "-1";
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        } catch (Exception e) {
                            qtsphotoStation = null;
                            status = "-1";
                            commandResultController.setErrorCode(2);
                            e.printStackTrace();
                        }

                        // On success the user port becomes the port used from here on, for the
                        // session and for the stored last-connect port.
                        if (qtsphotoStation != null) {
                            commandResultController.setErrorCode(81);
                            port = userInputPort;
                            PhotoLoginInfo = qtsphotoStation.getPhotoStaionLoginInfo();
                            status = String.valueOf(PhotoLoginInfo.getStatus());
                            result.setResultData(PhotoLoginInfo);
                        }
                        // The retry port is recorded even when it failed, so later entries and
                        // logins do not try it again for this address.
                        server.addAlreadyTryAddress(ConnectItem.getAddress(), userInputPort);
                        alreadyTryPortList.put(userInputPort, userInputPort);
                    }
                }
                DebugLog.log("==== setRequest end ==");
                DebugLog.log("==== Current PhotoStationLoginStatus is " + status);

                // Integer.parseInt throws on a non-numeric status, such as an odd value from the
                // login info, and the outer catch then ends the login with code 2.
                if (Integer.parseInt(status) == 1)
                {
                    // Success path: the admin flag, built-in firmware version and sid all come
                    // from the photo station's login info.
                    boolean isAdmin = PhotoLoginInfo.getIsAdmin();
                    String firmwareVersion = PhotoLoginInfo.getBuiltinFirmwareVersion();
                    String sid = PhotoLoginInfo.getSid();
                    // The firmware reported by the photo station is checked again. A failing
                    // version logs out of the station and returns with code 11.
                    if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", firmwareVersion)) {
                        qtsphotoStation.logout();
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(11);
                        }
                        DebugLog.log("====Login fail LOGIN_QPHOTO_FW_LIMIT===");
                        return session;
                    } else {
                        // Copies server features into the global SystemConfig flags. Real-time
                        // transcoding is on only for the exact string "TRUE", and face recognition
                        // only for "1"; any other value, including a different letter case, turns
                        // the flag off.
                        String isEnableRTstring = PhotoLoginInfo.getRtTranscode();
                        if (isEnableRTstring.equals("TRUE")) {
                            SystemConfig.ENABLE_REAL_TIME_TRANSCODE = true;
                        } else {
                            SystemConfig.ENABLE_REAL_TIME_TRANSCODE = false;
                        }
                        String isFaceRecongnitionInstalled = PhotoLoginInfo.getQfaceReg();
                        if (isFaceRecongnitionInstalled.equals("1")) {
                            SystemConfig.FACE_RECOGNITION_INSTALLED = true;
                        } else {
                            SystemConfig.FACE_RECOGNITION_INSTALLED = false;
                        }

                        String defaultUpload = PhotoLoginInfo.getDefaultUpload();
                        String photoShares = PhotoLoginInfo.getPhotoShares();
                        // Falls back to the other getIPAddress variant when the first returns an
                        // empty string.
                        String strDeviceIP = QCL_NetworkCheck.getIPAddress(true);
                        if (strDeviceIP.equals("")) {
                            strDeviceIP = QCL_NetworkCheck.getIPAddress(false);
                        }
                        String readOnly = PhotoLoginInfo.getReadonly();
                        {
                            if (!readOnly.contains("Multimedia")) {
                            }
                        }
                        String writable = PhotoLoginInfo.getWritable();
                        String userId = PhotoLoginInfo.getUserId();
                        // The session is built from the address and port that just worked, not
                        // from the stored host, so later requests go where this login succeeded.
                        session = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, sid, port,
                                server.getSSL(), firmwareVersion, strDeviceIP, writable);
                        int nType = QCL_NetworkCheck.getConnectiveType();
                        session.setConnectiveType(nType);
                        // Stamps the verification time with SystemClock.uptimeMillis, the same
                        // clock verify uses when it refreshes the session.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(method);
                        session.setDefaultUploadPath(defaultUpload);
                        session.setPhotoShares(photoShares);
                        // The Vlink ID comes from the live controller when there is one, otherwise
                        // from the value stored on the server.
                        if (vlinkController != null) {
                            session.setVlinkId(vlinkController.getVlinkId());
                        } else {
                            session.setVlinkId(server.getVlinkId());
                        }
                        session.setServerUserID(userId);
                        session.setNASAppVersion(PhotoLoginInfo.getAppVersion());

                        {

                            // A second login, to the system station on the same port, supplies
                            // model names and the handle used by getNASMac0Info and enableStation.
                            // Its failures only set code 3 or 2, which the success path later
                            // overwrites with 0, so a session can end up holding a null
                            // QtsHttpSystem.
                            QtsHttpServerInfo serverInfo1 = new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), server.getUsername(), server.getPassword(), server.isSSL()
                                    , server.getName(), server.getUniqueID(), server.isSslCertificatePass());

                            qtshHttpSystem = null;

                            httpServer = new QtsHttpServer(serverInfo1, mContext);

                            httpServer.setSystemPortNum(Integer.valueOf(port));
                            httpServer.setSystemSSLPortNum(Integer.valueOf(port));
                            httpServer.setTimeout(commandTimeout);

                            try {
                                httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
                                qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();

                            } catch (QtsHttpAuthorizationFailedException e) {
                                qtshHttpSystem = null;
                                commandResultController.setErrorCode(3);
                                e.printStackTrace();
                            } catch (QtsHttpException e) {
                                qtshHttpSystem = null;
                                commandResultController.setErrorCode(2);
                                e.printStackTrace();
                            } catch (Exception e) {
                                qtshHttpSystem = null;
                                commandResultController.setErrorCode(2);
                                e.printStackTrace();
                            }


                        }



                        // Every wrapper and getNASMac0Info find the SDK objects again under these
                        // keys, so the key form, SDK name plus server.getHost(), must stay the
                        // same on both sides.
                        session.setExtraInfo(QPHOTO_SDK + server.getHost(), qtsphotoStation);
                        session.setExtraInfo(QSYSTEM_SDK + server.getHost(), qtshHttpSystem);

                        DebugLog.log("hk1110 - Check MAC0 from server :" + server.getMAC0());
                        strNewMAC0 = "";
                        boolean bCheckMAC0Success = true;
                        // Post-login MAC check, run when the pre-check did not confirm the NAS.
                        // Admins use getMAC0Info; other users use getMAC0BeforeLogin only when the
                        // firmware passes the 4.0.0 check. A first MAC is stored on the server, a
                        // matching one confirms the NAS, and a different one fails the login. An
                        // exception from getMAC0Info is not caught here, so it ends the login
                        // through the outer catch with code 2.
                        if (bCheckMac0 && isAdmin) {
                            strNewMAC0 = getMAC0Info(server, connectAddr, port);
                            DebugLog.log("hk1110 - Check MAC0 from cgi :" + strNewMAC0);
                            if (!strNewMAC0.equals("")) {
                                if (server.getMAC0().equals("")) {
                                    server.setMAC0(strNewMAC0);
                                } else if (strNewMAC0.equalsIgnoreCase(server.getMAC0()) == false) {
                                    bCheckMAC0Success = false;
                                } else {
                                    bSameNasConfirmSuccess = true;
                                }
                            }
                        } else if (bCheckMac0 && !isAdmin) {
                            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", firmwareVersion)) {
                                try {
                                    strNewMAC0 = getMAC0BeforeLogin(server, connectAddr, port);
                                } catch (Exception e) {
                                    // An SSL handshake failure raises the certificate flag and
                                    // moves to the next address. The photo station opened for this
                                    // attempt is not logged out.
                                    if (e instanceof SSLHandshakeException) {
                                        bHasCertificateException = true;
                                        continue;
                                    }
                                }
                                DebugLog.log("hk1110 - Check MAC0 LOGIN_TUTK_FW_LIMIT:" + strNewMAC0);

                                if (!strNewMAC0.equals("")) {
                                    if (server.getMAC0().equals("")) {
                                        server.setMAC0(strNewMAC0);
                                    } else if (strNewMAC0.equalsIgnoreCase(server.getMAC0()) == false) {
                                        bCheckMAC0Success = false;
                                    } else {
                                        bSameNasConfirmSuccess = true;
                                    }
                                }

                            }
                        }
                        if (bCheckMAC0Success == true) {
                            DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                            // Stores the address, connection type, port and firmware that worked,
                            // so later logins and sessions can reuse them.
                            server.setLastConnectAddr(connectAddr);
                            server.setLastConnectType(ConnectItem.getConnectIPType());
                            server.setLastConnectPort(port);
                            server.setFWversoin(firmwareVersion);
                            // Loopback cloud-link logins count as the same NAS even without a MAC
                            // match.
                            if (connectAddr.equals("127.0.0.1")) {
                                bSameNasConfirmSuccess = true;
                            }

                            server.setSameNasConfirmSuccess(bSameNasConfirmSuccess);
                            if (qtshHttpSystem != null) {
                                server.setModelName(qtshHttpSystem.getModelName());
                                server.setDisplayModelName(qtshHttpSystem.getDisPlayModelName());
                                // A display model name starting with TAS_DEVICE marks the server
                                // as a TV remote server. The photo station then gets fresh server
                                // info that carries this flag.
                                if (qtshHttpSystem.getDisPlayModelName().startsWith(QCL_BoxServerUtil.TAS_DEVICE)) {
                                    //check the device name
                                    server.setTVRemoteServer(true);
                                    if (qtsphotoStation != null) {
                                        qtsphotoStation.upadteServerInfo(new QtsHttpServerInfo(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), server.getUsername()
                                                , server.getPassword(), server.isSSL(), server.getName(), server.getUniqueID(), server.isSslCertificatePass(), server.isTVRemoteServer()));

                                    }
                                }


                                // On a TAS device, a server whose name is empty or the default
                                // module name takes the display model name instead.
                                if (server.isTVRemoteServer()) {
                                    if (QCL_BoxServerUtil.isTASDevice()) {
                                        if (server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME)) {
                                            server.setName(qtshHttpSystem.getDisPlayModelName());
                                        }
                                    }
                                }
                            }

                            // Live Vlink ports overwrite the stored ones, zeros included.
                            if (vlinkController != null) {
                                server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
                                server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
                                server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
                                server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
                            }

                            // A positive stored internal port wins for the system port. Otherwise,
                            // with the matching SSL setting, connection types 4, 5 and 6 use the
                            // FW4 default and other types use this login's port. Example: SSL "0",
                            // no internal HTTP port, type 5 gives "8080". The HTTPS side below
                            // follows the same rule with "443".
                            if (server.getInternalHttpPort() > 0) {
                                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                            } else if (server.getSSL().equals("0")) {
                                if ((ConnectItem.getConnectIPType() == 4)
                                        || (ConnectItem.getConnectIPType() == 6)
                                        || (ConnectItem.getConnectIPType() == 5)) {
                                    server.setSystemPort(PORT_FW4);
                                } else {
                                    server.setSystemPort(port);
                                }
                            }

                            if (server.getInternalHttpsPort() > 0) {
                                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                            } else if (server.getSSL().equals("1")) {
                                if ((ConnectItem.getConnectIPType() == 4)
                                        || (ConnectItem.getConnectIPType() == 6)
                                        || (ConnectItem.getConnectIPType() == 5)) {
                                    server.setSystemSSLPort(PORT_FW4_SSL);
                                } else {
                                    server.setSystemSSLPort(port);
                                }
                            }
                            // Boolean.valueOf is true only for "true" in any letter case, so a
                            // null or any other string turns the Qsync folder and user-home flags
                            // off.
                            String strQsync = PhotoLoginInfo.getQsync();
                            boolean enableQsync = Boolean.valueOf(strQsync);
                            server.setQsyncFolderEnable(enableQsync);
                            String strUserHome = PhotoLoginInfo.getUserHome();
                            boolean userHome = Boolean.valueOf(strUserHome);
                            server.setUserHome(userHome);
                            session.setServer(server);
                            // A cancel arriving at this last step still returns the filled
                            // session, but code 0 is not set.
                            if (commandResultController != null) {
                                if (commandResultController.isCancelled()) {
                                    return session;
                                }
                                commandResultController.setErrorCode(0);
                            }
                            DebugLog.log("====Login SUCCESS===");
                            return session;

                        } else {
                            // A different NAS answered: the station is logged out and code 12 is
                            // set. The loop tries the next address only with auto-try on and no
                            // new IP reported by the controller.
                            qtsphotoStation.logout();
                            commandResultController.setErrorCode(12);
                            DebugLog.log("====Login fail:MAC0 error===");
                            if (authInfo.isAutoTryNextMethod() && commandResultController.getNewIP().equals("")) {
                                continue;
                            } else {
                                return session;
                            }
                        }
                    }
                } else if (Integer.parseInt(status) == 0) {
                    // Status "0": a first-time login is reported as wrong credentials (3) and
                    // moves on only for myqnapcloud hosts. Failure after the MAC was confirmed
                    // before login is also reported as 3. Any other case is a connection failure
                    // (2) and moves on under auto-try.
                    if (commandResultController != null) {
                        if (bIsFirstLogin) {
                            commandResultController.setErrorCode(3);
                            DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                            if (connectAddr.contains(MYQNAPCLOUD_LOWER_CASE)) {
                                continue;
                            }
                        } else if (bCheckMac0 == false) {
                            commandResultController.setErrorCode(3);
                            DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                        } else {
                            commandResultController.setErrorCode(2);
                            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                            if (authInfo.isAutoTryNextMethod()) {
                                continue;
                            }
                        }
                    }
                } else {
                    // Status "-1": a code 41 left by an earlier step, with SSL on, raises the
                    // certificate flag before the code is replaced by 2.
                    if (commandResultController.getErrorCode() == 41) {
                        if (server.getSSL().equals("1")) {
                            bHasCertificateException = true;
                        }
                    }

                    commandResultController.setErrorCode(2);
                    DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                    if (authInfo.isAutoTryNextMethod()) {
                        continue;
                    }
                }
                // Reached when no branch above continued or returned. The loop stops unless
                // auto-try is on and the code is not 3, so a credential failure always ends the
                // search.
                if (!(authInfo.isAutoTryNextMethod() && (commandResultController.getErrorCode() != 3))) {
                    return session;
                }
            }

            // Applied only after every entry was tried. Returns from inside the loop keep the code
            // they set.
            if (bHasCertificateException) {
                commandResultController.setErrorCode(41);
            }

        } catch (Exception e) {
            // An unchecked exception ends all remaining attempts. Code 2 is set only when the user
            // has not cancelled, so a cancel is not reported as a server failure.
            DebugLog.logE(e.toString());
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(2);
            }
        }

        return session;
    }

    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController, int verifyType) {
        return null;
    }

    @Override
    public boolean qsyncLogout(QCL_Session user, QBW_CommandResultController commandResultController) {
        return false;
    }

    /**
     * Logs into the system station over the httpServer left by the latest login and refreshes the
     * static qtshHttpSystem, so it needs a prior login. The cancel controller must carry a result
     * controller, which receives code 3 for rejected credentials and 2 for other failures.
     */
    public void systemLogin(QtsHttpCancelController cancellController) {
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancellController);
            qtshHttpSystem = (QtsHttpSystem) httpServer.openSystem();

        } catch (QtsHttpAuthorizationFailedException e) {
            cancellController.getCommandResultController().setErrorCode(3);
            e.printStackTrace();
        } catch (QtsHttpException e) {
            cancellController.getCommandResultController().setErrorCode(2);
            e.printStackTrace();
        } catch (Exception e) {
            cancellController.getCommandResultController().setErrorCode(2);
            e.printStackTrace();
        }
    }

    /**
     * Asks authLogin.cgi for the firmware version without a session and returns the first
     * fwVersion value from the SAX-parsed reply. It returns "" when cancelled, when the request
     * gives null, on any exception, or when the reply carries no version.
     */
    public String getFWVersion(QCL_Server server, String connectAddr, String port, QBW_CommandResultController commandResultController) {
        String s;
        if (commandResultController != null && commandResultController.isCancelled()) {
            s =  "";
        } else {
            String strfirmwareVersion = "";
            String destUrl = "";
            String destCgi = "";
            boolean useSSL = false;
            try {
                // SSL is used only for a non-empty address with the SSL flag set to "1".
                if (!connectAddr.equals("") && server.getSSL().equals("1")) useSSL = true;
                destCgi = "/cgi-bin/authLogin.cgi?&from=gphone";
                // The URL carries no scheme. It is handed with useSSL, the context and
                // commandTimeout to HelperFunction.Command_Execution, which performs the request.
                destUrl = String.format("://%s:%s" + destCgi, connectAddr, port);
                String[] result = HelperFunction.Command_Execution(destUrl, useSSL, mContext, commandTimeout, commandResultController);
                if (commandResultController != null && commandResultController.isCancelled()) {
                    return "";
                }
                if (result == null) {
                    return "";
                }

                // Only the first element of the returned array is parsed as the XML reply.
                if (result[0] != null) {
                    ByteArrayInputStream result_stream = new ByteArrayInputStream(result[0].getBytes());
                    XMLGettersSettersAuthLogin data;
                    try {
                        SAXParserFactory saxPF = SAXParserFactory.newInstance();
                        // Do not resolve external entities in the server response
                        try {
                            saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SAXParser saxP = saxPF.newSAXParser();
                        //Get the XMLReader of the SAXParser we created.
                        XMLReader xmlR = saxP.getXMLReader();
                        if (xmlR != null) {
                            //Create a new ContentHandler and apply it to the XML-Reader
                            XMLHandlerAuthLogin xmlHandlerAuthLogin = new XMLHandlerAuthLogin();
                            xmlR.setContentHandler(xmlHandlerAuthLogin);

                            InputSource inputSource = new InputSource();
                            inputSource.setByteStream(result_stream);

                            //Parse the xml
                            xmlR.parse(inputSource);
                            // The parsed data is read through a static accessor of
                            // XMLHandlerAuthLogin, not from the handler instance created above.
                            data = XMLHandlerAuthLogin.getXMLData();

                            if (data != null) {
                                // fwVersion is a list. An empty list yields "", and otherwise its
                                // first entry is returned.
                                strfirmwareVersion = data.getFwVersion().size() > 0 ? (String) data.getFwVersion().get(0) : "";
                                return strfirmwareVersion;
                            }
                        }

                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            s = strfirmwareVersion;
        }
        return s;
    }

    /**
     * Requests qsyncPrepare.cgi with only the user name, so it works before any session exists,
     * and reads the JSON field MAC0. A 12-digit value such as "0011223344aa" becomes
     * "00:11:22:33:44:AA". It returns "" for an empty reply or one without MAC0. Every exception
     * is rethrown, including a value shorter than 10 characters, so login can react to an
     * SSLHandshakeException.
     */
    public String getMAC0BeforeLogin(QCL_Server server, String addr, String port) throws Exception {

        String xmlString;
        String mac0 = "";
        try {
            String sslinfo;
            if (server.getSSL().equals("0")) {
                sslinfo = SSLOFF;
            } else {
                sslinfo = SSLON;
            }
            String destUrl = sslinfo + addr + ":" + port + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" + server.getUsername();
            DebugLog.log("destUrl: " + destUrl);

            xmlString = HttpRequestHelper.get(destUrl, server);
            DebugLog.log("xmlString: " + xmlString);
            if (!xmlString.equals("")) {
                JSONObject root = new JSONObject(xmlString);
                // The text test for "MAC0" comes before getString, which would throw if the key
                // were absent. A "MAC0" appearing only inside some other value would still reach
                // getString.
                if (xmlString.contains("MAC0")) {
                    mac0 = root.getString("MAC0");
                    String tempMSC0 = mac0.substring(0, 2) + ":" + mac0.substring(2, 4) + ":" + mac0.substring(4, 6) + ":" + mac0.substring(6, 8) + ":" + mac0.substring(8, 10) + ":" + mac0.substring(10);
                    mac0 = tempMSC0.toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        }
        return mac0;
    }

    /**
     * Asks the given system station for its MAC and returns "" on failure. It sets mRet to -1
     * after an exception and to -2 for a null system, and leaves mRet as it was on success.
     */
    public String getNASMac0Info(QtsHttpSystem system, QtsHttpCancelController cancellController) {
        String Mac0 = "";

        if (system != null) {
            try {
                Mac0 = system.getNASMac0Info(cancellController);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return Mac0;
    }

    /**
     * Same as the other overload, but finds the system object in the session under QSYSTEM_SDK
     * plus host, where login stored it. session.getServer() must be non-null.
     */
    public String getNASMac0Info(QCL_Session session, QtsHttpCancelController cancellController) {

        String Mac0 = "";

        QtsHttpSystem system = (QtsHttpSystem) session.getExtraInfo(QSYSTEM_SDK + session.getServer().getHost());

        if (system != null) {
            try {
                Mac0 = system.getNASMac0Info(cancellController);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return Mac0;
    }

    /**
     * Sends the same qsyncPrepare.cgi request and formats MAC0 the same way as getMAC0BeforeLogin.
     * login calls it for admin users after the photo-station login, letting its exceptions reach
     * login's outer catch.
     */
    public String getMAC0Info(QCL_Server server, String addr, String port) throws Exception {

        String xmlString;
        String mac0 = "";
        try {
            String sslinfo;
            if (server.getSSL().equals("0")) {
                sslinfo = SSLOFF;
            } else {
                sslinfo = SSLON;
            }
            String destUrl = sslinfo + addr + ":" + port + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" + server.getUsername();
            DebugLog.log("destUrl: " + destUrl);

            xmlString = HttpRequestHelper.get(destUrl, server);
            DebugLog.log("xmlString: " + xmlString);
            if (!xmlString.equals("")) {
                JSONObject root = new JSONObject(xmlString);
                if (xmlString.contains("MAC0")) {
                    mac0 = root.getString("MAC0");
                    String tempMSC0 = mac0.substring(0, 2) + ":" + mac0.substring(2, 4) + ":" + mac0.substring(4, 6) + ":" + mac0.substring(6, 8) + ":" + mac0.substring(8, 10) + ":" + mac0.substring(10);
                    mac0 = tempMSC0.toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        }
        return mac0;
    }

    @Override
    public boolean logout(QCL_Session user, QBW_CommandResultController commandResultController) {
        return false;
    }

    /**
     * Pattern shared by the wrapper methods below: acquire the session for mServer, look up the
     * PhotoStation under QPHOTO_SDK plus host, call it with the cancel controller, and map the
     * outcome to 0, -1 or -2. Here the created album is copied into retData with set, and there is
     * no firmware gate.
     */
    public int createAlbum(PhotoAlbumData retData, AlbumConfig config, QtsHttpCancelController cancellController) throws QtsHttpParameterInvalidException {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                PhotoAlbumData getData = photoStation.createNewAlbum(config, cancellController);
                retData.set(getData);
                // The result controller's code is read after the call; any value other than 1
                // turns the 0 result into -1, even though no exception was thrown.
                if (cancellController.getCommandResultController().getErrorCode() != 1) mRet = -1;
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * The firmware must pass validNASFWversion against "4.0.0", otherwise -2 is returned without a
     * request. A return of 0 means only that the gate passed and the SDK call threw nothing.
     */
    public int addPhotosToAlbum(PhotoListData retData, AddMediaToAlbumConfig config, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.addPhotosToAlbum(config, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Video counterpart of addPhotosToAlbum. config and licenseType go to the SDK unchanged,
     * behind the same firmware gate.
     */
    public int addVideosToAlbum(PhotoListData retData, AddMediaToAlbumConfig config, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.addVideosToAlbum(config, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Removes the photos described by config from an album. -2 covers both an old firmware and a
     * missing PhotoStation, so the return value alone cannot tell them apart.
     */
    public int deletePhotosFromAlbum(PhotoListData retData, AddMediaToAlbumConfig config, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.deletePhotosFromAlbum(config, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Video counterpart of deletePhotosFromAlbum, with the same 4.0.0 gate and the same 0, -1 and
     * -2 results.
     */
    public int deleteVideosFromAlbum(PhotoListData retData, AddMediaToAlbumConfig config, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.deleteVideosFromAlbum(config, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Deletes a single file by ID. An exception from the SDK becomes -1 and is printed, never
     * rethrown.
     */
    public int deleteFile(PhotoListData retData, String fileID, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.deleteFile(fileID, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Forwards the file ID, new title and fileType to the SDK behind the 4.0.0 gate. Only
     * exceptions turn the 0 result into -1.
     */
    public int editTitle(PhotoListData retData, String fileID, String newTitle, int fileType, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.editTitle(fileID, newTitle, fileType, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Same shape as editTitle, with the new rating passed as a string.
     */
    public int editRating(PhotoListData retData, String fileID, String newRating, int fileType, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.editRating(fileID, newRating, fileType, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Same shape as editTitle, with the new description forwarded unchanged.
     */
    public int editDescription(PhotoListData retData, String fileID, String newDesctiption, int fileType, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.editDescription(fileID, newDesctiption, fileType, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Same shape as editTitle, with the new tag string forwarded unchanged.
     */
    public int editTag(PhotoListData retData, String fileID, String newTag, int fileType, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.editTag(fileID, newTag, fileType, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Same shape as editTitle, with the color label passed as a string.
     */
    public int editColorLabel(PhotoListData retData, String fileID, String newColorLabel, int fileType, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.editColorLabel(fileID, newColorLabel, fileType, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Removes one video from the given album. Both IDs go to the SDK unchanged.
     */
    public int removeVideoFromAlbum(PhotoListData retData, String fileID, String albumID, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.removeVideoFromAlbum(fileID, albumID, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Removes one file from the given album. It passes the same arguments as removeVideoFromAlbum
     * but calls the file variant of the SDK.
     */
    public int removeFileFromAlbum(PhotoListData retData, String fileID, String albumID, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.removeFileFromAlbum(fileID, albumID, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Removes a whole album by ID, behind the same 4.0.0 gate as the file operations.
     */
    public int removeAlbum(PhotoListData retData, String albumID, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.removeAlbum(albumID, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Deletes a video by ID. It takes the same arguments as deleteFile but uses the video call.
     */
    public int deleteVideo(PhotoListData retData, String fileID, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.deleteVideo(fileID, licenseType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Unlike the edit calls, it takes fileType before fileID and passes no license type to the
     * SDK.
     */
    public int cleanFile(PhotoListData retData, int fileType, String fileID, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.cleanFile(fileType, fileID, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Acts on every file of the given fileType at once; no file ID is involved.
     */
    public int cleanAllFile(PhotoListData retData, int fileType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.cleanAllFile(fileType, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Takes the same arguments as cleanFile but calls recoverFile for the given type and ID.
     */
    public int recoverFile(PhotoListData retData, int fileType, String fileID, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    photoStation.recoverFile(fileType, fileID, cancellController);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * The search result replaces retData's contents through set only after a successful call. On
     * -1 or -2, retData keeps whatever it held before.
     */
    public int searchFile(PhotoListData retData, String sortType, String sortItm, String sortOrder, int currentPage, String keyword, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.searchFile(sortType, sortItm, sortOrder, currentPage, keyword, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Has no firmware gate, unlike the file searches, so only a missing PhotoStation gives -2.
     * isSmartAlbum is a Boolean object passed through as is.
     */
    public int searchAlbum(PhotoAlbumData retData, String sortType, String sortItm, String sortOrder, int currentPage, int pageItemCount, String keyword, Boolean isSmartAlbum, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                PhotoAlbumData getData = photoStation.searchAlbumListXML(sortType, sortItm, sortOrder, currentPage, pageItemCount, keyword, isSmartAlbum, licenseType, cancellController);
                retData.set(getData);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;

    }

    /**
     * Lists one folder's files. The result is copied into retData only when the firmware gate
     * passes and the call succeeds.
     */
    public int getFileListXML(PhotoListData retData, String sortItm, String sortOrder, String folderName, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getFileListXML(sortItm, sortOrder, folderName, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * albumId and nameId are both forwarded, with searchAction and paging, to the album photo and
     * video listing. The result lands in retData.
     */
    public int getAlbumPhotoVideoListXML(PhotoListData retData, int currnetPage, int fileType, String albumId, String nameId, String sortItem, String sortOrder, String searchAction, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getAlbumPhotoVideoListXML(currnetPage, fileType, albumId, nameId, sortItem, sortOrder, searchAction, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * The argument order changes here: the SDK call takes licenseType before currentPage, while
     * this method's signature has them the other way round.
     */
    public int getFolderViewListXML(PhotoListData retData, String strDir, String sortItem, String sortOrder, String licenseType, int currentPage, String searchAction, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getFolderViewListXML(strDir, sortItem, sortOrder,licenseType, currentPage, searchAction, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * One page of all photos, copied into retData. The same pattern is used by the video, media
     * and trash lists below.
     */
    public int getAllPhotoListXML(PhotoListData retData, String sortItem, String sortOrder, String searchAction, String licenseType, int currentPage, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getAllPhotoListXML(sortItem, sortOrder, searchAction, licenseType, currentPage, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Fills a PhotoTimelineListData rather than a PhotoListData, holding the timeline counts for
     * the given file type, album and name.
     */
    public int getTimelineCountListXML(PhotoTimelineListData retData, int fileType, String albumid, String nameId, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoTimelineListData getData = photoStation.getTimelineCountListXML(fileType, albumid, nameId, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Lists the items of one timeline entry chosen by byMonth, one page at a time, into retData.
     */
    public int getTimelineItemListXML(PhotoListData retData, int currentPage, int fileType, String albumid, String nameId, String byMonth, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getTimelineItemListXML(currentPage, fileType, albumid, nameId, byMonth, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Search variant of getTimelineCountListXML. searchAction comes right after fileType in the
     * SDK call.
     */
    public int searchTimelineCountListXML(PhotoTimelineListData retData, int fileType, String searchAction, String albumid, String nameId, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoTimelineListData getData = photoStation.searchTimelineCountListXML(fileType, searchAction, albumid, nameId, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Search variant of getTimelineItemListXML, with searchAction placed between fileType and
     * albumid.
     */
    public int searchTimelineItemListXML(PhotoListData retData, int currentPage, int fileType, String searchAction, String albumid, String nameId, String byMonth, String licenseType, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.searchTimelineItemListXML(currentPage, fileType, searchAction, albumid, nameId, byMonth, licenseType, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }


    /**
     * Like searchAlbum, it has no firmware gate. The smart-album and face-album flags plus the
     * page and page size are forwarded to the SDK.
     */
    public int getAlbumListXML(PhotoAlbumData retData, String licenseType, int page, int pageItemCount, boolean isSmartAlbum, boolean isFaceAlbum, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                PhotoAlbumData getData = photoStation.getAlbumListXML(licenseType, page, pageItemCount, isSmartAlbum, isFaceAlbum, cancellController);
                retData.set(getData);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Calls the SDK's getAllVideoListXML. The spelling of this method's own name is what callers
     * must use.
     */
    public int getAllVidoeListXML(PhotoListData retData, String sortItem, String sortOrder, String searchAction, String licenseType, int currentPage, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getAllVideoListXML(sortItem, sortOrder, searchAction, licenseType, currentPage, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Same shape as getAllPhotoListXML, using the SDK's all-media listing.
     */
    public int getAllMediaListXML(PhotoListData retData, String sortItem, String sortOrder, String searchAction, String licenseType, int currentPage, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getAllMediaListXML(sortItem, sortOrder, searchAction, licenseType, currentPage, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Passes a fixed 99 to the SDK as the argument after currentPage. Callers cannot change that
     * value through this method.
     */
    public int getAllRecentlyListXML(PhotoListData retData, int fileType, String albumId, String sortItem, String sortOrder, String searchAction, String licenseType, int currentPage, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getAllRecentlyListXML(fileType, albumId, sortItem, sortOrder, searchAction, licenseType, currentPage, 99, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Same shape as getAllPhotoListXML, listing the trash.
     */
    public int getTrashListXML(PhotoListData retData, String sortItem, String sortOrder, String searchAction, String licenseType, int currentPage, QtsHttpCancelController cancellController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        if (photoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    PhotoListData getData = photoStation.getTrashListXML(sortItem, sortOrder, searchAction, licenseType, currentPage, cancellController);
                    retData.set(getData);
                } else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        } else {
            mRet = -2;
        }

        return mRet;
    }

    /**
     * Replaces every "+" with "%20", so "my+album" becomes "my%20album", and leaves other
     * characters untouched. str must be non-null.
     */
    public static String replaceBlank(String str) {
        if (str.contains("+")) {
            str = str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Reads the trimmed text of the first version element under the first firmware element of a
     * parsed DOM, so a value of " abc " gives "abc". It returns "" for a null document, a missing
     * or childless element, or a null text value.
     */
    public static String parseFirmwareVersion(Document doc) {
        String firmwareVersion = "";

        if (doc != null) {
            // normalize merges adjacent text nodes, so item(0) below holds the whole version text
            // rather than a fragment.
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
            if (firmwareNodeList != null) {
                Element firmwareElement = (Element) firmwareNodeList.item(0);
                if (firmwareElement != null && firmwareElement.hasChildNodes()) {
                    // getElementsByTagName searches all descendants, so a version element nested
                    // deeper under firmware is also found.
                    NodeList firmwareVersionNodeList = firmwareElement.getElementsByTagName("version");
                    if (firmwareVersionNodeList != null) {
                        Element versionElement = (Element) firmwareVersionNodeList.item(0);
                        if (versionElement != null) {
                            NodeList versionNodeList = versionElement.getChildNodes();
                            if (versionNodeList != null && versionNodeList.item(0) != null) {
                                firmwareVersion = versionNodeList.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: " + firmwareVersion);
                                if (firmwareVersion != null) {
                                    firmwareVersion = firmwareVersion.trim();
                                } else {
                                    //error handling
                                    firmwareVersion = "";
                                }
                            } else {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        } else {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    } else {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return firmwareVersion;
    }

    /**
     * Checks a session by listing albums through list.php with the session sid, asking for page 1
     * with a count of 1. A status of 0 counts as valid here, while login treats 1 as success. A
     * valid status refreshes the verified time and sets code 0. Any other status gives code 3 and
     * false, and an empty reply or any exception gives code 2 and false.
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController commandResultController) {
        String destUrl, destCgi;
        String http;

        try {
            if (session.getSSL().equals("https://")) http = "https";
            else http = "http";

            String type = "albums";
            destCgi = "/photo/api/list.php?" + String.format("t=%s&sid=%s&p=1&c=1&from=gphone", type, session.getSid());
            destUrl = http + String.format("://%s:%s" + destCgi, session.getServerHost(), session.getPortInt());
            DebugLog.log("[Qphoto]---destUrl: " + destUrl);
            String xmlstring = ListController.getRequest(destUrl, session, commandResultController);
            DebugLog.log("[Qphoto]---response: " + xmlstring.toString());
            String status;
            //Parser
            if (xmlstring != null && xmlstring.length() > 0) {
                status = new CommonFunctions((String) xmlstring.toString()).getTagValue("status");

                DebugLog.log("[Qphoto]---VideoStationAPI verify status:" + status);
                // A non-numeric or missing status makes parseInt throw, and the method then ends
                // with code 2 like a failed request.
                if (Integer.parseInt(status) == 0) {
                    session.setVerifiedPeriod(SystemClock.uptimeMillis());
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(0);
                    }

                    return true;
                } else {
                    DebugLog.log("[Qphoto]---VideoStationAPI verify false, start to login() again");
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(3);
                    }

                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (commandResultController != null) {
            commandResultController.setErrorCode(2);
        }

        return false;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController) {
        return false;
    }

    /**
     * Enables the photo station package through the static system handle of the most recent login,
     * ignoring object. With no handle, or on an exception, it sets code 82 and returns false; the
     * elapsed time is logged either way.
     */
    @Override
    public boolean enableStation(Object object, QBW_CommandResultController commandResultController) {

        boolean result = false;
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        cancelController.setObject(commandResultController);

        long startTime = 0;
        long endTime = 0;
        DebugLog.log("[Qphoto]---photo station enableStation()");
        startTime = System.currentTimeMillis();
        if (qtshHttpSystem != null) {
            try {
                result = qtshHttpSystem.enableQpkg(QPHOTO_SDK, cancelController);
            } catch (Exception e) {
                e.printStackTrace();

                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
        }

        endTime = System.currentTimeMillis();
        DebugLog.log("[Qphoto]---photoStationEnable() time: " + (endTime - startTime) + "ms ,result: " + result);

        return result;
    }

    @Override
    public boolean enableWebServer(Object object, QBW_CommandResultController commandResultController) {
        return false;
    }

    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController ctx) {
        return 0;
    }


    /**
     * DMC calls are gated on validNASFWversion against "4.2.0" rather than "4.0.0". Renderers are
     * appended to resultData, so the caller should pass an empty list to avoid duplicates.
     */
    public int getDmcRenderlist(ArrayList<QCL_RenderDeviceInfo> resultData, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    resultData.addAll(photoStation.getDmcRenderList(cancellController));
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;

    }

    /**
     * Copies the renderer's playback status into the caller's mPlayerStatus. The object is left
     * unchanged when the call fails or is gated out.
     */
    public int getDmcPlaybackStatus(QCL_DmcPlayerStatus mPlayerStatus, String renderID, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    mPlayerStatus.setDmcPlayerStatus(photoStation.getDmcPlaybackStatus(renderID, cancellController));
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;

    }

    /**
     * Appends one page of the named playlist to mPlayList, using the given page number and items
     * per page.
     */
    public int getDmcPlayList(ArrayList<QCL_MediaEntry> mPlayList, String playlistTitle, int currentPage, int itemNumbersPerPage, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    mPlayList.addAll(photoStation.getDmcPlayList(playlistTitle, currentPage, itemNumbersPerPage , cancellController));

                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Turns each entry into "mediaType|id"; for example, type "photo" with ID "42" gives
     * "photo|42". The array and the start index are sent, and the returned player status is copied
     * back. playContent must be non-null because the conversion loop runs before the try.
     */
    public int dmcSetPlayContent(QCL_DmcPlayerStatus mPlayerStatus, String renderID, ArrayList<QCL_MediaEntry> playContent, int index, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());

        String[] mTransformedData = new String[playContent.size()];

        for(int x=0;x<playContent.size();x++) {
            mTransformedData[x]=playContent.get(x).getMediaType()+"|"+playContent.get(x).getId();
            DebugLog.log("DMC dmcSetPlayContent item"+x+": "+mTransformedData[x]);
        }

        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    mPlayerStatus.setDmcPlayerStatus( photoStation.dmcSetPlayContent( renderID,  mTransformedData,  index, cancellController));
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Starts playback on the renderer. Like the other transport calls, it returns 0 when no
     * exception is thrown and the 4.2.0 gate passes.
     */
    public int dmcPlay(String renderID, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcPlay(renderID, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Stops playback on the renderer, with the same gate and result mapping as dmcPlay.
     */
    public int dmcStop(String renderID, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcStop(renderID, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Pauses playback on the renderer, with the same gate and result mapping as dmcPlay.
     */
    public int dmcPause(String renderID, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcPause(renderID, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Moves the renderer to the next playlist item.
     */
    public int dmcNext(String renderID, QtsHttpCancelController cancellController) {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcNext( renderID,  cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Moves the renderer to the previous playlist item.
     */
    public int dmcPrevious(String renderID, QtsHttpCancelController cancellController) {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcPrevious(renderID, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * time is forwarded as a long without any unit conversion.
     */
    public int dmcSeek(String renderID,long time, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcSeek(renderID, time, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }
    /**
     * Jumps to the playlist position Index, which is passed through unchecked.
     */
    public int dmcJump(String renderID,int Index, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcJump(renderID, Index, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * playMode is forwarded as an int without range checks.
     */
    public int dmcSetPlayMode(String renderID,int playMode, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcSetPlayMode(renderID, playMode, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * The slideshow interval is forwarded as a long without unit conversion.
     */
    public int dmcSetSlideShowInterval(String renderID,long sildeShowInterval, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcSetSlideShowInterval(renderID, sildeShowInterval, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * volume is forwarded without clamping.
     */
    public int dmcVolume(String renderID,int volume, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcVolume(renderID, volume, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }
    /**
     * Removes a stored playlist by title. It takes no renderer ID but keeps the 4.2.0 gate.
     */
    public int dmcRemovePlayList(String playListTitle, QtsHttpCancelController cancellController)
    {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    photoStation.dmcRemovePlayList(playListTitle, cancellController);
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

    /**
     * Reads the static login info, so it reports the app version from the latest login of any
     * instance, or "" when no photo-station login has filled it.
     */
    public String getAppVersion()
    {
        String appVersion="";
        if (PhotoLoginInfo != null)appVersion=PhotoLoginInfo.getAppVersion();
        return appVersion;
    }


    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController ctx) {
        return 0;
    }

    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController ctx) {
        return null;
    }


    /**
     * Appends the station's folder settings to retData when the 4.0.0 gate passes.
     */
    public int getFolderSetting(ArrayList<String> retData, QtsHttpCancelController cancellController) {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    retData.addAll(photoStation.getFolderSetting(cancellController));
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }
    /**
     * Faces are copied only when the result controller reports 1 after the call. mRet stays 0
     * otherwise, so a 0 result does not mean that any faces were returned.
     */
    public int getFaceInPhoto(ArrayList<FaceItem> retData,String fileId, QtsHttpCancelController cancellController) {
        int nErrorCode;
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    ArrayList<FaceItem> tlist;
                    tlist =photoStation.getFaceInPhoto(fileId, cancellController);
                    nErrorCode = cancellController.getCommandResultController().getErrorCode();
                    if (nErrorCode == 1) {
                        retData.addAll(tlist);
                    }
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }
    /**
     * Appends the camera brands known to the station to retData, behind the 4.0.0 gate.
     */
    public int getCameraBrand(ArrayList<String> retData, QtsHttpCancelController cancellController) {
        mRet=0;
        QCL_Session session=QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancellController.getCommandResultController());
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo(PhotoStationAPI.QPHOTO_SDK + mServer.getHost());
        if(photoStation!=null)
        {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    retData.addAll(photoStation.getCameraBrand(cancellController));
                }else
                {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }else
        {
            mRet = -2;
        }
        return mRet;
    }

}
