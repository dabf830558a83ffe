/*
 * Runs a sign-in verification screen on top of QBU_SecurityLoginFragment. It takes its
 * collaborators from the static QBW_SecurityLoginSingletonInfo holder and starts a verification
 * request on a worker thread. Then it either polls the server every three seconds or submits the
 * user's code once, and passes a successful session to the login listener. A one-second countdown
 * on the main looper counts mRemainTime down and ends the flow when time runs out or the
 * controller is cancelled. Back navigation goes through mBackPressHandler so it can wait while the
 * activity is stopped, and the session id and remaining time are kept across recreation in the
 * saved state.
 */
package com.lanmetro.base.wrapper.securitylogin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.securitylogin.QBU_SecurityLoginFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginSingletonInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Adds the server side to the base screen; mLastVerifyType, mServer, mSecurityLoginItem,
 * mPasswordEt and the update methods it calls come from QBU_SecurityLoginFragment.
 */
public class QBW_SecurityLoginFragment extends QBU_SecurityLoginFragment {
    /**
     * Countdown length in seconds for verify types 64, 128 and 160, set in updateUI.
     */
    private static final int SEND_EMAIL_REMAIN_TIME = 300;
    /**
     * Countdown length in seconds for verify type 1, and the starting value of mRemainTime before
     * any server reply.
     */
    private static final int OTP_REMAIN_TIME = 180;
    public static final String KEY_SECURITY_LOGIN_INFO = "SECURITY_LOGIN_INFO";
    private QBW_AuthenticationAPI mAuthAPI;
    private QBW_CommandResultController mCommandResultController;
    /**
     * Message codes for mBackPressHandler; a timeout presses back a second time when this fragment
     * is hidden.
     */
    private final int BACK_WHEN_TIME_OUT = 0;
    private final int BACK_WHEN_SUCCESS = 1;
    private QBW_NASLoginHandler.LoginServerStatusListener mLoginServerListener;
    private QBW_NASLoginHandler mNasLoginHandler;
    private QBW_NASLoginHandler.doSelectConnectType mSelectConnectType = null;
    private int mRemainTime = OTP_REMAIN_TIME;
    private String mSessionId;
    /**
     * Non-null only while polling runs; getLoginStatus checks it so that a second polling schedule
     * is not started.
     */
    private ScheduledFuture mCheckRequestFuture = null;
    private ScheduledExecutorService mCheckRequestExecutor = null;
    /**
     * Kept so cancelSecurityLogin can shut down a start request that is still running before its
     * result reaches the UI.
     */
    private ExecutorService mStartExecutor = null;
    private Handler mBackPressHandler = null;
    /**
     * -1 means no back press is waiting; any other value is the message code to replay in
     * onResume.
     */
    private int mDelayBackPressType = -1;
    /**
     * Polling ticks do nothing while this is false, so no server requests go out while the
     * fragment is paused.
     */
    private boolean isForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before startSecurityLogin, which does nothing while the API, server or
        // controller from the holder is still null.
        initSingletonInfo();
        // Created in onCreate, so this handler uses the main looper and its back presses run on
        // the UI thread.
        mBackPressHandler = new Handler(msg -> {
            try {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    // The first back press leaves the hidden state; the second one leaves the
                    // screen that showed it.
                    if (msg.what == BACK_WHEN_TIME_OUT && isHidden()) {
                        getActivity().onBackPressed();
                    }
                }
            } catch (IllegalStateException e) {
                // onBackPressed fails after onSaveInstanceState; remember the type to go back when resumed
                if (mDelayBackPressType == -1) {
                    // The first failure stores the code for onResume to replay; later failures
                    // retry on their own every 500 ms.
                    mDelayBackPressType = msg.what;
                } else {
                    // retry with a delayed message
                    mBackPressHandler.sendEmptyMessageDelayed(msg.what, 500);
                }
            }
            return true;
        });
    }

    @Override
    public void startSecurityLogin() {
        // Returns quietly when the singleton holder was not filled before this fragment was
        // created.
        if (mAuthAPI == null || mServer == null || mCommandResultController == null) {
            return;
        }
        // Clears the controller's cancel-related state before a new attempt; the countdown later
        // checks the controller's isCancelled.
        mCommandResultController.resetCancelRelatedFlag();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        showProgressInPage(true);
        updateUI(true, false);
        updateActionUI(true, false);
        // A single worker thread for one network call; it is stored in mStartExecutor so a cancel
        // can stop the result from being delivered.
        ExecutorService service = Executors.newSingleThreadScheduledExecutor();
        mStartExecutor = service;
        service.execute(() -> {
            QBW_SecurityLoginInfo info = null;
            // verify types 1, 64, 128 and 240 start nothing on the server
            if (mLastVerifyType != 1 && mLastVerifyType != 64 &&
                    mLastVerifyType != 128) {
                // Type 160 only fetches the security question text, so no session id comes back
                // from this branch.
                if (mLastVerifyType == 160) {
                    // security question
                    info = new QBW_SecurityLoginInfo();
                    info.setQuestion(mAuthAPI.getSecurityQuestion(mServer, mCommandResultController));
                } else if (mLastVerifyType != 240) {
                    if (mSecurityLoginItem != null) {
                        // Sends the start request to the address and port the user picked, when
                        // there is one.
                        mCommandResultController.setLastConnectionIP(mSecurityLoginItem.getAddress());
                        mCommandResultController.setLastConnectionPort(mSecurityLoginItem.getPort());
                    }
                    info = mAuthAPI.startSecurityLogin(mLastVerifyType, mServer, mCommandResultController);
                }
            }
            // A null result leaves mSessionId as it was, for example a value restored in
            // onViewCreated.
            if (info != null) {
                mSessionId = info.getSessionId();
            }
            // If cancelSecurityLogin shut the executor down meanwhile, the UI update and the start
            // of polling are skipped.
            if (service != null && !service.isShutdown()) {
                QBW_SecurityLoginInfo finalInfo = info;
                mainHandler.post(() -> {
                    // Sets the countdown and shows the question, approve code or QR code before
                    // polling starts for the types that need it.
                    updateUI(finalInfo);
                    showProgressInPage(false);
                    updateUI(false, false);
                    updateActionUI(false, false);
                    if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                        getLoginStatus();
                    }
                });
            }
            // Lets the worker thread end once this single task is done.
            service.shutdown();
        });
    }

    @Override
    public void cancelSecurityLogin() {
        // Stops a pending start request first, so a late result cannot restart the UI after the
        // cancel.
        if (mStartExecutor != null) {
            mStartExecutor.shutdown();
            mStartExecutor = null;
        }
        cancelTimerPooling();
        // A server-side cancel is sent only when a session id was obtained; timers are stopped in
        // every case.
        if (mAuthAPI == null || mServer == null || mCommandResultController == null ||
                TextUtils.isEmpty(mSessionId)) {
            return;
        }
        // The cancel call runs on its own throwaway thread, and its result is not used.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {
            mAuthAPI.cancelSecurityLogin(mLastVerifyType, mSessionId, mServer, mCommandResultController);
        });
        executor.shutdown();
    }

    @Override
    public void getLoginStatus() {
        // Does nothing when the network is down or the collaborators are missing.
        if (!QCL_NetworkCheck.networkIsAvailable(getActivity()) || mAuthAPI == null || mServer == null || mCommandResultController == null) {
            return;
        }
        if (mLastVerifyType == 240) {
            // log in again with the entered password
            doAuthLogin();
        } else {
            QBW_SecurityLoginInfo info = null;
            if (mLastVerifyType == 160) {
                // Both values are numeric strings; for example count "3" and limit "3" show the
                // try-limit failure without contacting the server.
                if (!TextUtils.isEmpty(mCommandResultController.getEmergencyTryCount()) &&
                        !TextUtils.isEmpty(mCommandResultController.getEmergencyTryLimit()) &&
                        Integer.parseInt(mCommandResultController.getEmergencyTryCount()) >= Integer.parseInt(mCommandResultController.getEmergencyTryLimit())) {
                    showTryLimitFailed();
                    return;
                }
            } else {
                // For type 160, info stays null, because getVerifyResult sends the typed answer
                // through the controller instead.
                info = new QBW_SecurityLoginInfo();
                info.setSessionId(mSessionId);
                info.setVerifyType(mLastVerifyType);
            }
            if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                // Starts polling only when none is running or the last one was cancelled.
                if (mCheckRequestFuture == null || mCheckRequestFuture.isCancelled()) {
                    pollingVerifyResult(info);
                }
            } else {
                // One-shot check: the progress dialog stays up until getVerifyResult posts its
                // outcome.
                showProgressDialog(true);
                getVerifyResult(info);
            }
        }
    }

    @Override
    protected void startCountDownTimer() {
        // Type 240 has no countdown, matching the early return in updateUI.
        if (mLastVerifyType == 240) {
            return;
        }
        // Each tick schedules the next one, so any pending tick is removed first; otherwise two
        // chains would run and the time would drop twice as fast.
        mCountDownTimeHandler.removeMessages(0);
        mCountDownTimeHandler.sendEmptyMessage(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        // Replays a back press that could not run while the activity's state was saved.
        if (mDelayBackPressType != -1) {
            // deliver the back press deferred while in the background
            mBackPressHandler.sendEmptyMessageDelayed(mDelayBackPressType, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the state and takes off the time spent away; for example 120 saved and 30
        // seconds away gives 90.
        if (savedInstanceState != null) {
            mSessionId = savedInstanceState.getString("securityLoginSessionId");
            mRemainTime = savedInstanceState.getInt("remainTime");
            long savedTime = savedInstanceState.getLong("saveInstanceStateTime");

            // Whole seconds since onSaveInstanceState, based on the wall clock stored there.
            long stopTimeMinute = (System.currentTimeMillis() - savedTime) / 1000;
            mRemainTime -= (int) stopTimeMinute;
        }
        // mRemainTime can be negative here after a long absence; the first countdown tick then
        // calls remainTimeEnd.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("securityLoginSessionId", mSessionId);
        outState.putInt("remainTime", mRemainTime);
        outState.putLong("saveInstanceStateTime", System.currentTimeMillis());
    }

    private void doAuthLogin() {
        // A missing text gives an empty password rather than null.
        String password = mPasswordEt.getText() == null ? "" : mPasswordEt.getText().toString();
        mServer.setPassword(password);
        mServer.setPWUIShown(true);
        boolean keepLoggedIn = mKeepLoggedInSwitch.isChecked();
        // The remember-password setting is stored as the string "1" or "0".
        mServer.setRememberPassword(keepLoggedIn ? "1" : "0");
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        // Writes the entered username and password into the stored server record so later logins
        // use them.
        QCL_Server serverToModify = serverController.getServerByUniqueID(mServer.getUniqueID());
        serverToModify.setUsername(mServer.getUsername());
        serverToModify.setPassword(password);
        serverController.updateServer(mServer.getUniqueID(), serverToModify);
        if (mCommandResultController != null) {
            mCommandResultController.resetCancelRelatedFlag();
        }
        // Clears the login-related lists on the server object before logging in again.
        mServer.cleanLoginRelatedList();
        // Re-login goes by the chosen address with direct login set, else through the pending
        // connect callback, else with an empty address item.
        if (mSecurityLoginItem != null) {
            QCL_IPInfoItem infoItem = mSecurityLoginItem;
            infoItem.setLoginDirect(true);
            mNasLoginHandler.setContext(getActivity());
            mNasLoginHandler.NASLogin(mLoginServerListener, mServer, infoItem);
        } else if (mSelectConnectType != null) {
            mSelectConnectType.connect();
        } else {
            mNasLoginHandler.setContext(getActivity());
            QCL_IPInfoItem infoItem = new QCL_IPInfoItem();
            mNasLoginHandler.NASLogin(mLoginServerListener, mServer, infoItem);
        }
    }

    private void pollingVerifyResult(QBW_SecurityLoginInfo info) {
        // Results are posted to the main looper because they update the UI.
        Handler handler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        mCheckRequestExecutor = executor;
        // The first check runs at once, then three seconds after each check ends, so slow requests
        // never overlap.
        mCheckRequestFuture = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!isForeground) {
                    return;
                }
                QBW_SecurityLoginInfo resultInfo = null;
                // Polling sends an empty verify code, while getVerifyResult sends the code the
                // user typed.
                info.setVerifyCode("");
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                if (session != null) {
                    resultInfo = (QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO);
                }
                QBW_SecurityLoginInfo finalResultInfo = resultInfo;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no result, checkLoginError decides whether the login has failed; if
                        // so, the controller is cancelled and the page stays as it is here.
                        if (finalResultInfo == null) {
                            // when some errors happen, the security login page shall be closed
                            boolean isLoginFailed = mNasLoginHandler.checkLoginError(session, mLoginServerListener, mServer, "", -1, mCommandResultController, false);
                            if (isLoginFailed) {
                                mCommandResultController.cancel();
                            }
                            return;
                        }
                        // A positive remaining time from the server replaces the local countdown
                        // value.
                        if (finalResultInfo.getRemain() > 0) {
                            mRemainTime = finalResultInfo.getRemain();
                            updateTime(mRemainTime);
                        }
                        // authPass 1 means success and values above 1 mean denied; errorCode 1
                        // means timeout, and anything else keeps polling.
                        if (finalResultInfo.getAuthPass() == 1) {
                            verifySuccess(session);
                        } else if (finalResultInfo.getAuthPass() > 1) {
                            showVerifyDenied();
                        } else if (finalResultInfo.getErrorCode() == 1) {
                            //timeout
                            remainTimeEnd();
                        }
                    }
                });
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    private void getVerifyResult(QBW_SecurityLoginInfo info) {
        Handler handler = new Handler(Looper.getMainLooper());

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0, which counts as a failure, unless a check below proves success.
                int authPass = 0;
                QCL_Session session;
                // For the security question, the answer travels through the controller, and a
                // session with a non-empty sid counts as passed.
                if (mLastVerifyType == 160) {
                    mCommandResultController.setSecurityAnswer(getInputCode());
                    session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, 0);
                    //security question verify passed
                    if (session != null && !TextUtils.isEmpty(session.getSid())) {
                        authPass = 1;
                    }
                } else {
                    QBW_SecurityLoginInfo resultInfo = null;
                    info.setVerifyCode(getInputCode());
                    session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                    if (session != null) {
                        resultInfo = (QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO);
                    }
                    if (resultInfo != null) {
                        authPass = resultInfo.getAuthPass();
                    }
                }
                int finalAuthPass = authPass;
                QCL_Session finalSession = session;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAuthPass == 1) {
                            verifySuccess(finalSession);
                        } else {
                            // Any value other than 1, including 0 from a null session, goes to
                            // verifyFail.
                            verifyFail(finalSession);
                        }
                        showProgressDialog(false);
                    }
                });
            }
        });
        // shutdown still lets the queued task run, then ends the thread.
        executor.shutdown();
    }

    private final Handler verifySuccessHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The retry copies obj into a new Message because Android recycles a Message after it
            // is handled; the new message has what 0, so removeMessages(0) drops pending retries
            // once the login is finished.
            if (msg.obj instanceof QCL_Session) {
                //Inside the authenticator app the login result is returned immediately.
                //Otherwise, while VerifyOtherAppActivity is on top, the result is retried after 500ms.
                if (QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qnapauthenticator")) {
                    mLoginServerListener.loginFinished(50, (QCL_Session) msg.obj, mCommandResultController);
                    verifySuccessHandler.removeMessages(0);
                    mBackPressHandler.sendEmptyMessage(BACK_WHEN_SUCCESS);
                } else {
                    if (getTopActivityName().equalsIgnoreCase("com.zendavel.qnapauthenticator.otherapp.VerifyOtherAppActivity")) {
                        Message newMsg = new Message();
                        newMsg.obj = msg.obj;
                        verifySuccessHandler.sendMessageDelayed(newMsg, 500);
                    } else {
                        mLoginServerListener.loginFinished(50, (QCL_Session) msg.obj, mCommandResultController);
                        verifySuccessHandler.removeMessages(0);
                        mBackPressHandler.sendEmptyMessage(BACK_WHEN_SUCCESS);
                    }
                }
            }
            return true;
        }
    });

    /**
     * checkLoginError decides between ending the whole login through a controller cancel and
     * letting the base class show an ordinary verification failure.
     */
    protected void verifyFail(QCL_Session session) {
        boolean isLoginFailed = mNasLoginHandler.checkLoginError(session, mLoginServerListener, mServer, "", -1, mCommandResultController, false);
        if (isLoginFailed) {
            mCommandResultController.cancel();
        } else {
            super.verifyFail();
        }
    }

    @Override
    protected void gotoAnotherWayFragment() {
        // Passes the server and the list of enabled methods to the screen for choosing another
        // method; the activity must be a QBU_Toolbar, and requireNonNull throws if the fragment is
        // detached.
        QBW_VerifyAnotherWayFragment fragment = new QBW_VerifyAnotherWayFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("server", mServer);
        bundle.putIntegerArrayList("EnabledVerifyList", mEnabledVerifyList);
        fragment.setArguments(bundle);
        ((QBU_Toolbar) Objects.requireNonNull(getActivity())).addFragmentToMainContainer(fragment, true);
    }

    /**
     * Copies static references from the shared holder; fields it leaves null make
     * startSecurityLogin and getLoginStatus return early.
     */
    private void initSingletonInfo() {
        mAuthAPI = QBW_SecurityLoginSingletonInfo.authenticationAPI;
        mCommandResultController = QBW_SecurityLoginSingletonInfo.commandResultController;
        mLoginServerListener = QBW_SecurityLoginSingletonInfo.loginServerStatusListener;
        mSecurityLoginItem = QBW_SecurityLoginSingletonInfo.securityLoginItem;
        mNasLoginHandler = QBW_SecurityLoginSingletonInfo.nasLoginHandler;
        mSelectConnectType = QBW_SecurityLoginSingletonInfo.selectConnectType;
    }

    private void updateUI(QBW_SecurityLoginInfo info) {
        // Stops the current tick chain before the time is reset, so only one chain runs after the
        // sendEmptyMessage below.
        mCountDownTimeHandler.removeMessages(0);
        if (info != null) {
            // The server's remaining time is applied first, but types 1, 64, 128 and 160 then
            // replace it with a fixed length; for example type 1 always starts at 180.
            mRemainTime = info.getRemain();
        }
        switch (mLastVerifyType) {
            case 1:
                mRemainTime = OTP_REMAIN_TIME;
                break;
            case 64:
            case 128:
                mRemainTime = SEND_EMAIL_REMAIN_TIME;
                break;
            case 160:
                mRemainTime = SEND_EMAIL_REMAIN_TIME;
                if (info != null)
                    updateQuestion(info.getQuestion());
                break;
            // Leaves before the countdown starts, so type 240 never ticks.
            case 240:
                // no countdown
                return;
            case 4:
            case 32:
                if (info != null)
                    updateApproveCode(info.getVerifyCode());
                break;
            case 2:
            case 16:
                if (info != null && info.getQrCodeBytes() != null && info.getQrCodeBytes().length > 0) {
                    updateQrCode(info.getQrCodeBytes());
                }
                break;
            default:
                break;
        }
        // The first tick is handled at once and takes one second off; a start of 180 shows 179
        // first.
        mCountDownTimeHandler.sendEmptyMessage(0);
    }

    private final Handler mCountDownTimeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A cancelled controller ends the flow on the next tick, whatever time is left.
            if (mCommandResultController.isCancelled()) {
                remainTimeEnd();
                return true;
            }
            // The flow ends when the value drops below zero; 0 is still shown, and the next tick,
            // at -1, calls remainTimeEnd.
            mRemainTime--;
            if (mRemainTime < 0) {
                remainTimeEnd();
            } else {
                if (mRemainTime < 60) {
                    updateActionUI(false, true);
                }
                updateTime(mRemainTime);
                mCountDownTimeHandler.sendEmptyMessageDelayed(0, 1 * 1000);// 1 sec
            }
            return true;
        }
    });

    private void verifySuccess(QCL_Session session) {
        // Does nothing without a session or a listener to receive it.
        if (session != null && mLoginServerListener != null) {
            setLastVerifyType(mLastVerifyType);
            Message msg = new Message();
            msg.obj = session;
            verifySuccessHandler.sendMessage(msg);
            // Polling types also cancel on the server, which stops polling too; the other types
            // only stop the countdown.
            if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                cancelSecurityLogin();
            } else {
                cancelTimerPooling();
            }
        }
    }

    private void remainTimeEnd() {
        // Stops everything, then leaves the screen at once if its activity is on top, or waits for
        // onResume.
        cancelSecurityLogin();
        if (getActivity() != null) {
            if (getTopActivityName().equalsIgnoreCase(getActivity().getComponentName().getClassName())) {
                //Only go back when this activity is on top
                mBackPressHandler.sendEmptyMessage(BACK_WHEN_TIME_OUT);
            } else {
                //go back when resumed
                mDelayBackPressType = BACK_WHEN_TIME_OUT;
            }
        }
    }

    /**
     * Stops the countdown and any polling and sets the fields to null, so repeated calls do
     * nothing more.
     */
    private void cancelTimerPooling() {
        mCountDownTimeHandler.removeMessages(0);
        if (mCheckRequestFuture != null) {
            mCheckRequestFuture.cancel(true);
            mCheckRequestFuture = null;
        }
        if (mCheckRequestExecutor != null) {
            mCheckRequestExecutor.shutdown();
            mCheckRequestExecutor = null;
        }
    }

    /**
     * Reads the class name of the top activity from the first app task on Android M and later, and
     * from the first running task on older versions.
     */
    private String getTopActivityName() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                activityManager.getAppTasks().get(0).getTaskInfo().topActivity.getClassName() :
                activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
    }
}
