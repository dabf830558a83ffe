package com.lanmetro.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.securitylogin.QBU_SecurityLoginFragment;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginSingletonInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.securitylogin.QBW_SecurityLoginFragment;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Logs in to a NAS from a page: shows the progress, runs QBW_SessionManager off the main thread,
 * asks for the two-step verification code when the NAS wants one, tells the user why a login
 * failed and hands the outcome to the page's listener on the main thread: the session on
 * success, 52 when cancelled, 54 when the user name or password was refused, 60 when the cloud
 * link needs a cloud-account (QID) sign-in, 61 when it needs the account the server is bound to,
 * 53 for any other failure.
 */
public class QBW_NASLoginHandler {
    public static final int LOGIN_CANCEL = 52;
    public static final int LOGIN_GOTO_EDIT_UNKNOWN_ERROR = 53;
    public static final int LOGIN_GOTO_EDIT_USERPASSWORD_ERROR = 54;
    public static final int LOGIN_QID_REQUIRED = 60;
    public static final int LOGIN_ASSIGNED_QID_REQUIRED = 61;
    /** The cloud's answer for a missing or refused account token. */
    private static final int CLOUD_INVALID_TOKEN = 1013001;

    private Activity mActivity;
    private final QBW_AuthenticationAPI mAuthAPI;
    private final boolean mSupportRedirect;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private QBW_CommandResultController mResultController = new QBW_CommandResultController(true);
    private QBW_LoginStatusListener mStatusListener = null;
    private LoginServerStatusListener mLoginListener = null;
    private QCL_Server mServer = null;
    private QCL_IPInfoItem mIPInfoItem = null;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mTwoStepDialog = null;
    private EditText mSecurityCodeEdit = null;
    /**
     * Why the last login failed: 1 no network, 2 no connection, 3 user name or password refused,
     * 11 firmware older than 4.0.0; 0 after a success.
     */
    private int mErrorCode = 0;

    /**
     * Told the outcome of a login; see the class comment for the codes.
     */
    public interface LoginServerStatusListener {
        void loginFinished(int errorCode, QCL_Session session, QBW_CommandResultController resultController);
    }

    /**
     * Runs the last login again, through the same address and listener.
     */
    public class doSelectConnectType {
        public void connect() {
            NASLogin(mLoginListener, mServer, mIPInfoItem);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private QBW_AuthenticationAPI mAuthAPI = null;
        private boolean mSupportRedirect = false;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            mAuthAPI = authAPI;
            return this;
        }

        /**
         * The kind of page that starts the login. Every page gets the same dialogs and codes.
         */
        public Builder setLaunchBehavior(int launchBehavior) {
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public QBW_NASLoginHandler create() {
            return new QBW_NASLoginHandler(this);
        }
    }

    private QBW_NASLoginHandler(Builder builder) {
        mActivity = builder.mActivity;
        mAuthAPI = builder.mAuthAPI;
        mSupportRedirect = builder.mSupportRedirect;
    }

    public void setContext(Activity activity) {
        mActivity = activity;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Logs in to server, through ipInfoItem when it holds an address and else through the
     * server's own addresses, and tells listener about progress and outcome.
     */
    public void NASLoginWithUDP(final QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        mStatusListener = listener;
        NASLogin(listener::loginFinished, server, ipInfoItem);
    }

    public void NASLogin(final LoginServerStatusListener listener, final QCL_Server server, final QCL_IPInfoItem ipInfoItem) {
        mLoginListener = listener;
        mServer = server;
        mIPInfoItem = ipInfoItem;
        mResultController = new QBW_CommandResultController(true);
        final QBW_CommandResultController resultController = mResultController;
        if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            finishLogin(new QCL_Session(), resultController, 1);
            return;
        }
        final QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        manager.resetConfiguration();
        manager.init(new QBW_SessionManagerConfiguration.Builder(mActivity.getApplicationContext())
                .setAuthenticationAPI(mAuthAPI).setLoginStatusListener(mStatusListener).setSupportRedirect(mSupportRedirect).build());
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QCL_Session session = ipInfoItem != null && !TextUtils.isEmpty(ipInfoItem.getAddress())
                        ? manager.acquireSession(server, ipInfoItem, resultController)
                        : manager.acquireSession(server, resultController);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLogin(session, resultController, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Enters a verification code into the two-step dialog while it is shown.
     */
    public void setSecurtiyCode(String code) {
        if (mSecurityCodeEdit != null && mTwoStepDialog != null && mTwoStepDialog.isShowing()) {
            mSecurityCodeEdit.setText(code);
        }
    }

    /**
     * Tells listener about a failed login and returns true when the failure ends it; false for a
     * success or when the NAS still waits for the second login step.
     */
    public boolean checkLoginError(QCL_Session session, LoginServerStatusListener listener, QCL_Server server, String message,
                                   int port, QBW_CommandResultController resultController, boolean showMessage) {
        if (session != null && !TextUtils.isEmpty(session.getSid())) {
            return false;
        }
        int code = resultController.isCancelled() ? LOGIN_CANCEL : failureCode(resultController.getErrorCode());
        if (code == 0) {
            return false;
        }
        listener.loginFinished(code, withServer(session, server), resultController);
        return true;
    }

    public void cancel() {
        mResultController.cancel();
    }

    public void disableProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void release() {
        disableProgressDialog();
        if (mTwoStepDialog != null && mTwoStepDialog.isShowing()) {
            mTwoStepDialog.dismiss();
        }
        mTwoStepDialog = null;
        mLoginListener = null;
        mStatusListener = null;
    }

    /**
     * 0 for the second login step, which is asked for rather than failed, else the listener code.
     */
    private int failureCode(int resultCode) {
        if (resultCode == 49) {
            return 0;
        }
        return resultCode == 3 ? LOGIN_GOTO_EDIT_USERPASSWORD_ERROR : LOGIN_GOTO_EDIT_UNKNOWN_ERROR;
    }

    private void finishLogin(QCL_Session session, QBW_CommandResultController resultController, int networkError) {
        disableProgressDialog();
        LoginServerStatusListener listener = mLoginListener;
        if (listener == null) {
            return;
        }
        if (networkError == 0 && resultController.isCancelled()) {
            listener.loginFinished(LOGIN_CANCEL, withServer(session, mServer), resultController);
            return;
        }
        if (networkError == 0 && session != null && !TextUtils.isEmpty(session.getSid())) {
            mErrorCode = 0;
            listener.loginFinished(0, session, resultController);
            return;
        }
        int resultCode = resultController.getErrorCode();
        DebugLog.log("[QBW_NASLoginHandler] login failed, result code " + resultCode);
        if (networkError == 0 && resultCode == 49) {
            showTwoStepDialog(resultController);
            return;
        }
        if (networkError == 0 && resultController.getVlinkErrorCode() == CLOUD_INVALID_TOKEN) {
            mErrorCode = 2;
            listener.loginFinished(TextUtils.isEmpty(mServer.getQid()) ? LOGIN_QID_REQUIRED : LOGIN_ASSIGNED_QID_REQUIRED,
                    withServer(session, mServer), resultController);
            return;
        }
        mErrorCode = networkError != 0 ? networkError : resultCode == 3 || resultCode == 11 ? resultCode : 2;
        showError();
        listener.loginFinished(mErrorCode == 3 ? LOGIN_GOTO_EDIT_USERPASSWORD_ERROR : LOGIN_GOTO_EDIT_UNKNOWN_ERROR,
                withServer(session, mServer), resultController);
    }

    /**
     * Asks for the code of the second login step and logs in with it, through the address and
     * controller of the first step.
     */
    private void showTwoStepDialog(final QBW_CommandResultController resultController) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mActivity instanceof QBU_Toolbar) {
            showSecurityLoginPage(resultController);
            return;
        }
        mSecurityCodeEdit = new EditText(mActivity);
        mSecurityCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mSecurityCodeEdit.setHint(R.string.qbw_two_step_code_hint);
        mTwoStepDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.qbw_two_step_title)
                .setView(mSecurityCodeEdit)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    notifyTwoStepVerification(false);
                    loginTwoStep(mSecurityCodeEdit.getText().toString().trim(), resultController);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    notifyTwoStepVerification(false);
                    resultController.cancel();
                    finishLogin(new QCL_Session(), resultController, 0);
                })
                .create();
        mTwoStepDialog.show();
        notifyTwoStepVerification(true);
    }

    /**
     * Opens the verification page over the page's content: the code, or the NAS's security
     * question when the NAS offers it. Its outcome comes back as the outcome of this login.
     */
    private void showSecurityLoginPage(QBW_CommandResultController resultController) {
        QBW_SecurityLoginSingletonInfo.authenticationAPI = mAuthAPI;
        QBW_SecurityLoginSingletonInfo.commandResultController = resultController;
        QBW_SecurityLoginSingletonInfo.nasLoginHandler = this;
        QBW_SecurityLoginSingletonInfo.loginServerStatusListener = (errorCode, session, controller) -> finishLogin(session, controller, 0);
        QBW_SecurityLoginSingletonInfo.selectConnectType = new doSelectConnectType();
        QBW_SecurityLoginSingletonInfo.securityLoginItem = resultController.getLastConnectItem();
        ArrayList<Integer> verifyTypes = new ArrayList<>();
        verifyTypes.add(1);
        if (resultController.getLostPhone() == 2) {
            verifyTypes.add(160);
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable("server", mServer);
        arguments.putIntegerArrayList(QBU_SecurityLoginFragment.ENABLED_VERIFY_LIST, verifyTypes);
        QBW_SecurityLoginFragment page = new QBW_SecurityLoginFragment();
        page.setArguments(arguments);
        ((QBU_Toolbar) mActivity).addFragmentToMainContainer(page, true);
        notifyTwoStepVerification(true);
    }

    private void loginTwoStep(String code, final QBW_CommandResultController resultController) {
        resultController.setSecurityCode(code);
        showProgressDialog();
        final QCL_Server server = mServer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(server, resultController,
                        QBW_CommandResultController.TWO_STEP_VERIFY_BY_CODE);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLogin(session, resultController, 0);
                    }
                });
            }
        }).start();
    }

    private void notifyTwoStepVerification(boolean isShown) {
        if (mStatusListener != null) {
            mStatusListener.notifyTwoStepVerification(isShown);
        }
    }

    private void showProgressDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        disableProgressDialog();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.qbw_login_connecting));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(dialog -> cancel());
        mProgressDialog.show();
    }

    private void showError() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String message;
        switch (mErrorCode) {
            case 1:
                message = mActivity.getString(R.string.noNetwork);
                break;
            case 3:
                message = mActivity.getString(R.string.wrongUsernameorPassword);
                break;
            case 11:
                message = mActivity.getString(R.string.str_only_support_nas_firmware_version_and_above, "4.0.0");
                break;
            default:
                message = mActivity.getString(R.string.str_connection_failed);
                break;
        }
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    private static QCL_Session withServer(QCL_Session session, QCL_Server server) {
        QCL_Session result = session != null ? session : new QCL_Session();
        if (result.getServer() == null) {
            result.setServer(server);
        }
        return result;
    }
}
