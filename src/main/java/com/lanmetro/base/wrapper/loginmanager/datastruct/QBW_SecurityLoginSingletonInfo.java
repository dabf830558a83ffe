package com.lanmetro.base.wrapper.loginmanager.datastruct;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;

/**
 * The login objects the security-login page takes over when it opens: set by whoever starts the
 * page, read once by the page.
 */
public class QBW_SecurityLoginSingletonInfo {
    public static QBW_AuthenticationAPI authenticationAPI = null;
    public static QBW_CommandResultController commandResultController = null;
    public static QBW_NASLoginHandler nasLoginHandler = null;
    public static QBW_NASLoginHandler.LoginServerStatusListener loginServerStatusListener = null;
    public static QBW_NASLoginHandler.doSelectConnectType selectConnectType = null;
    public static QCL_IPInfoItem securityLoginItem = null;
}
