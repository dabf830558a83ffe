package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Told how a login to a NAS goes. loginFinished gets 52 when the login was cancelled, 53 when it
 * failed, 54 when the user name or password was refused, and another code with the new session
 * when it succeeded.
 */
public interface QBW_LoginStatusListener {
    void loginFinished(int errorCode, QCL_Session session, QBW_CommandResultController resultController);

    void notifyConnectionTypeChange(String connectType);

    void sendInformation(String information);

    void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfoItem);

    void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfoItem);

    void notifyBatteryInfo(String batteryStatus, String upsStatus);

    void updateServerAsForceSSL(QCL_Server server);

    void notifyTwoStepVerification(boolean isShown);
}
