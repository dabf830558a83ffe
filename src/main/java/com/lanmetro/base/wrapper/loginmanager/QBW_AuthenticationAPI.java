/*
 * Contract for the NAS calls that the login manager uses: logging in (directly, in two steps,
 * through a security-login exchange or with an existing system session), checking and ending
 * sessions, reading device facts before login, and installing or enabling the station service.
 * Apart from updateQDKServerInfo, every method takes a result controller, which carries the
 * failure details. Callers read the outcome from that controller as well as from the return value.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * How the login manager logs in to a NAS service, checks, renews and ends its sessions, and
 * installs or enables the service. Results and failure reasons go to the result controller.
 */
public interface QBW_AuthenticationAPI {
    QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController resultController);

    /**
     * verifyType chooses how the second step is answered; authInfo carries the same account
     * details as in the first attempt.
     */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController resultController, int verifyType);

    QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityInfo, QBW_CommandResultController resultController);

    QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController resultController);

    /**
     * startSecurityLogin and cancelSecurityLogin form a pair: cancelSecurityLogin takes the
     * session id of the exchange to be ended.
     */
    QBW_SecurityLoginInfo startSecurityLogin(int verifyType, QCL_Server server, QBW_CommandResultController resultController);

    QBW_SecurityLoginInfo cancelSecurityLogin(int verifyType, String sessionId, QCL_Server server, QBW_CommandResultController resultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController resultController);

    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController resultController);

    boolean verify(QCL_Session session, QBW_CommandResultController resultController);

    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController resultController);

    /**
     * This is the only method with neither a result controller nor a return value, so it cannot
     * report a failure.
     */
    void updateQDKServerInfo(QCL_Session session);

    boolean logout(QCL_Session session, QBW_CommandResultController resultController);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController resultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController resultController);

    String getFWVersion(QCL_Server server, String hostName, String port, QBW_CommandResultController resultController);

    /**
     * Both CUID lookups take the host name, the port in use as an int and a port string.
     */
    QCL_CuidInfo getCuidByAuthLogin(QCL_Server server, String hostName, int activePort, String port, QBW_CommandResultController resultController);

    QCL_CuidInfo getCuidBeforeLogin(QCL_Server server, String hostName, int activePort, String port, QBW_CommandResultController resultController);

    /**
     * This is the only method that declares a checked exception, so callers must catch it in
     * addition to reading the controller.
     */
    String getMAC0BeforeLogin(QCL_Server server, String hostName, String port, QBW_CommandResultController resultController) throws Exception;

    boolean isInstallStationVolumeSelectable(QBW_CommandResultController resultController);

    /**
     * param is untyped, so each implementation decides what it accepts; the Handler is passed
     * through together with the controller.
     */
    boolean installStation(Object param, String path, QBW_CommandResultController resultController, Handler handler);

    int getStationInstallStatus(QBW_CommandResultController resultController);

    boolean enableStation(Object param, QBW_CommandResultController resultController, Handler handler);

    boolean enableWebServer(Object param, QBW_CommandResultController resultController);
}
