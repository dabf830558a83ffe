/*
 * Shows the NAS list kept by the server controller and logs in to a tapped row, or to the row an
 * incoming intent action names. login() works on a copy of the row, takes the password from the
 * saved entry, from one-shot intent extras or from a dialog, then starts one QBW_NASLoginHandler
 * at a time. LoginListener routes the result: it opens EditServer for credential errors, the
 * cloud-account sign-in when one is required, the folder chooser when Photo Station has no shares,
 * and otherwise openMainPage. The activity's own intent carries data between these steps
 * ("serverID", "userName", "password" and "targetServer"), and mSession links a successful login
 * to openMainPage and onActivityResult.
 */
package com.zendavel.qphoto.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.controller.ListController;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.login.mmc.ListFolderActivity;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.servermanager.EditServer;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;
import com.zendavel.qphoto.uicomponent.ServerListAdapter;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.base.wrapper.softwareupdate.QBW_ToolbarActivity;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The login page, the app's home after the first run: the saved NAS, the one of the "server"
 * extra selected. A tap logs in (asking for the password when it is not remembered) and opens the
 * main page; the row's edit button opens EditServer, "Add NAS" the search page. From the splash
 * with auto-login on, the selected NAS (else the one used last) logs in at once. The actions
 * "logout", "qidlogin" and "connecttutk" come from the other pages' login dialogs.
 */
public class QPhotoLogin extends BaseActivity {
    /** Set from the "auto_login" preference by the splash; EditServer turns it off. */
    public static boolean useAutoLogin = false;

    /**
     * Shared by the "qidlogin" action and the listener's QID cases; onActivityResult acts on this
     * request only when the result code is 10.
     */
    private static final int REQUEST_QID_LOGIN = 1;
    /**
     * Request for the folder chooser; RESULT_OK opens the main page, and any other result drops
     * the session.
     */
    private static final int REQUEST_CONTENT_FOLDERS = 1280;
    private static final String CLOUD_LINK_ADDRESS = "my_qnap_cloud_link";

    private ListView mListView = null;
    private View mEmptyView = null;
    /**
     * Replaced on each loadServerList; the row handlers index it by msg.arg1, so a position refers
     * to the list the current adapter was built from.
     */
    private ArrayList<QCL_Server> mServerList = new ArrayList<>();
    /**
     * loadServerList re-points this to the fresh list entry with the same unique id, when there is
     * one.
     */
    private QCL_Server mSelectedServer = null;
    /**
     * At most one login runs: login() cancels and releases the previous handler, and onDestroy
     * releases the last one.
     */
    private QBW_NASLoginHandler mNasLoginHandler = null;
    /**
     * Set by a successful login; openMainPage reads it, and so does the folder chooser's result.
     */
    private QCL_Session mSession = null;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, QPhotoLogin.class);
        // NEW_TASK with CLEAR_TASK finishes every activity already in the task, so this page
        // starts a new task on its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_server_login;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        getSupportActionBar().setTitle(R.string.app_name);
        mListView = (ListView) findViewById(R.id.listView_ServerLogin);
        mEmptyView = findViewById(R.id.linearLayout_NoServer);
        findViewById(R.id.button_AddServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QPhotoLogin.this, QphotoSearchLocalServer.class);
                intent.putExtra("startFromLoginPage", true);
                startActivity(intent);
            }
        });
        // The home page of later runs starts the transfer service, as the tutorial does on the first.
        QPhotoManager.getInstance().initTransferService();
        // The selection starts from selServer before the list is loaded, so loadServerList can
        // swap it for the matching list entry.
        mSelectedServer = selServer;
        // Loaded before doAction, because the auto-login fallback reads mServerList.
        loadServerList();
        // Only on a fresh start; after a recreate the intent's action (a logout or a login) would
        // otherwise run a second time.
        if (savedInstanceState == null) {
            // The update that the splash found, or what is new in this version, is offered here;
            // once it shows, the first resume need not check again.
            if (CommonResource.ACTION_FROM_SPLASH.equals(getIntent().getAction())
                    && QBW_SoftwareUpdateManager.checkSoftwareUpdateOrNewFeatureIsShowing(this)) {
                QBW_ToolbarActivity.Companion.setAppInitLaunch(false);
            }
            doAction(getIntent());
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads so that rows added or edited on other pages show up; on the first start the list
        // is therefore loaded twice.
        loadServerList();
    }

    @Override
    protected void onDestroy() {
        if (mNasLoginHandler != null) {
            mNasLoginHandler.release();
        }
        super.onDestroy();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    private void doAction(Intent intent) {
        String action = intent.getAction();
        QCL_Session current = CommonResource.getSelectedSession();
        QCL_Server currentServer = current != null ? current.getServer() : null;
        // Logout contacts no NAS; it drops every session of the selected session's server and
        // clears the login server.
        if (CommonResource.ACTION_LOGOUT.equals(action)) {
            if (currentServer != null) {
                QBW_SessionManager.getSingletonObject().removeAllSession(currentServer);
            }
            QPhotoManager.getInstance().clearLoginServer();
        } else if (CommonResource.ACTION_QID_LOGIN.equals(action)) {
            Intent qidLogin = new Intent(this, QBW_QidLogin.class);
            // The "targetServer" extra stays on this activity's intent, where onActivityResult
            // reads it back after result 10.
            qidLogin.putExtra("targetServer", (QCL_Server) intent.getParcelableExtra("targetServer"));
            startActivityForResult(qidLogin, REQUEST_QID_LOGIN);
        } else if (CommonResource.ACTION_TRY_TUTK.equals(action)) {
            if (currentServer != null) {
                // Retries the selected session's server, giving the cloud-link name as the address
                // instead of an empty QCL_IPInfoItem.
                login(currentServer, new QCL_IPInfoItem(CLOUD_LINK_ADDRESS, "", -1, 4, 3, true, false));
            }
        } else if (CommonResource.ACTION_FROM_SPLASH.equals(action) && useAutoLogin) {
            // The selected server wins, else the first row. For example, with nothing selected and
            // rows [A, B], A logs in; with no rows, nothing happens.
            QCL_Server server = mSelectedServer != null ? mSelectedServer : (mServerList.isEmpty() ? null : mServerList.get(0));
            if (server != null) {
                login(server, new QCL_IPInfoItem());
            }
        }
    }

    private void loadServerList() {
        mServerList = QPhotoManager.getServerController(this).getServerList();
        ServerListAdapter adapter = new ServerListAdapter(this, mServerList);
        adapter.setClickItemNotifyHandler(mClickServerHandler);
        adapter.setServerMoreEditNotifyHandler(mEditServerHandler);
        mListView.setAdapter(adapter);
        // Exactly one of the list and the "no NAS" view is visible.
        mListView.setVisibility(mServerList.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(mServerList.isEmpty() ? View.VISIBLE : View.GONE);
        if (mSelectedServer != null) {
            // The loop does not break, so if two rows share an id, the last one becomes selected;
            // with no match, mSelectedServer stays the old object.
            for (int i = 0; i < mServerList.size(); i++) {
                if (mServerList.get(i).getUniqueID().equals(mSelectedServer.getUniqueID())) {
                    mSelectedServer = mServerList.get(i);
                    mListView.setSelection(i);
                }
            }
        }
    }

    private final Handler mClickServerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A position past the current list, for example from a list that has since shrunk, is
            // ignored.
            if (msg.arg1 < mServerList.size()) {
                mSelectedServer = mServerList.get(msg.arg1);
                login(mSelectedServer, new QCL_IPInfoItem());
            }
        }
    };

    private final Handler mEditServerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 < mServerList.size()) {
                // ERROR_NONE opens the edit form with no field marked as wrong.
                Intent intent = EditServer.createIntent(QPhotoLogin.this, mServerList.get(msg.arg1), false, EditServer.ERROR_NONE);
                intent.setAction(EditServer.ACTION_EDITSERVER);
                startActivity(intent);
            }
        }
    };

    /**
     * Logs in to server; a password that is not remembered comes from the extras handed over with
     * it (by EditServer for the NAS just saved, or by the prompt), for that one login, else from the user.
     */
    private void login(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        // Everything below sets credentials on this new object, not on the list row passed in.
        QCL_Server loginServer = new QCL_Server(server);
        if (loginServer.getDoRememberPassword().equals("0")) {
            Bundle extras = getIntent().getExtras();
            // One-shot hand-over: it is used only for the same server id with a non-empty
            // password, and removing "serverID" makes the next login of that server ask again.
            if (extras != null && loginServer.getUniqueID().equals(extras.getString("serverID"))
                    && !TextUtils.isEmpty(extras.getString("password"))) {
                loginServer.setUsername(extras.getString("userName"));
                loginServer.setPassword(extras.getString("password"));
                getIntent().removeExtra("serverID");
            } else {
                askPasswordAndLogin(loginServer, ipInfoItem);
                return;
            }
        }
        // A login still running is cancelled before the new one starts.
        if (mNasLoginHandler != null) {
            mNasLoginHandler.cancel();
            mNasLoginHandler.release();
        }
        loginServer.cleanAlreadyConnectList();
        loginServer.cleanConnectList();
        PhotoStationAPI photoStationAPI = new PhotoStationAPI(this, loginServer);
        // The API is published through CommonResource and the session manager is reset before the
        // handler is built, so the login runs against this server's API.
        CommonResource.setPhotoStationAPI(photoStationAPI);
        QBW_SessionManager.getSingletonObject().resetConfiguration();
        mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(photoStationAPI)
                .setSupportRedirect(true).setLaunchBehavior(2).create();
        // The listener holds loginServer, the copy with the entered credentials, so EditServer and
        // QidLogin receive that copy.
        mNasLoginHandler.NASLoginWithUDP(new LoginListener(loginServer), loginServer, ipInfoItem);
    }

    private void askPasswordAndLogin(final QCL_Server server, final QCL_IPInfoItem ipInfoItem) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_username_or_password);
        final EditText userName = (EditText) dialog.findViewById(R.id.editText_username);
        final EditText password = (EditText) dialog.findViewById(R.id.editText_userpassword);
        final CheckBox remember = (CheckBox) dialog.findViewById(R.id.checkBox_RememberPassword);
        dialog.findViewById(R.id.relativeLayout_GuestLogin).setVisibility(View.GONE);
        // The user name is pre-filled, and guest login is hidden.
        userName.setText(server.getUsername());
        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setText(R.string.login);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                server.setUsername(userName.getText().toString());
                server.setPassword(password.getText().toString());
                // Saved only when the box is checked; the next login of that row then skips this
                // dialog.
                server.setRememberPassword(remember.isChecked() ? "1" : "0");
                dialog.dismiss();
                if (remember.isChecked()) {
                    QPhotoManager.getServerController(QPhotoLogin.this).updateServer(server.getUniqueID(), server);
                }
                // With "0" kept, login() would open this dialog again, so these extras let exactly
                // this one login through.
                getIntent().putExtra("serverID", server.getUniqueID()).putExtra("userName", server.getUsername())
                        .putExtra("password", server.getPassword());
                // Calls login again: with "1" it goes straight to the handler, and with "0" the
                // extras just set are matched.
                login(server, ipInfoItem);
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no login starts.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class LoginListener implements QBW_LoginStatusListener {
        /**
         * The copy built in login(), which updateServerAsForceSSL marks for SSL.
         */
        private final QCL_Server mServer;

        LoginListener(QCL_Server server) {
            mServer = server;
        }

        @Override
        public void loginFinished(int errorCode, QCL_Session session, QBW_CommandResultController result) {
            switch (errorCode) {
                case QBW_NASLoginHandler.LOGIN_CANCEL:
                    break;
                case QBW_NASLoginHandler.LOGIN_GOTO_EDIT_UNKNOWN_ERROR:
                case QBW_NASLoginHandler.LOGIN_GOTO_EDIT_USERPASSWORD_ERROR:
                    // The handler has told why; the form opens with the wrong fields marked.
                    startActivity(EditServer.createIntent(QPhotoLogin.this, mServer, false,
                            errorCode == QBW_NASLoginHandler.LOGIN_GOTO_EDIT_USERPASSWORD_ERROR ? EditServer.ERROR_USERNAME_PASSWORD : EditServer.ERROR_UNKNOWN));
                    break;
                case QBW_NASLoginHandler.LOGIN_QID_REQUIRED:
                case QBW_NASLoginHandler.LOGIN_ASSIGNED_QID_REQUIRED: {
                    // The cloud link wants a cloud-account sign-in; its result 10 logs in again.
                    getIntent().putExtra("targetServer", mServer);
                    Intent qidLogin = new Intent(QPhotoLogin.this, QBW_QidLogin.class).putExtra("targetServer", mServer);
                    if (errorCode == QBW_NASLoginHandler.LOGIN_ASSIGNED_QID_REQUIRED) {
                        qidLogin.putExtra("assignedQid", mServer.getQid());
                    }
                    startActivityForResult(qidLogin, REQUEST_QID_LOGIN);
                    break;
                }
                default:
                    // Any code not listed above is treated as a successful login that has a
                    // session.
                    mSession = session;
                    // The selected session is a copy; mSession keeps the handler's own object for
                    // openMainPage and onActivityResult.
                    CommonResource.setSelectedSession(new QCL_Session(session));
                    QPhotoManager.getServerController(QPhotoLogin.this).updateServer(session.getServer().getUniqueID(), session.getServer());
                    PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
                    // No PhotoStation extra also leads to the main page; only a station with an
                    // empty share list goes to the folder chooser first.
                    if (photoStation != null && photoStation.getPhotoStaionLoginInfo().getPhotoShares().isEmpty()) {
                        Intent intent = new Intent(QPhotoLogin.this, ListFolderActivity.class);
                        intent.putExtra("server", session.getServer());
                        startActivityForResult(intent, REQUEST_CONTENT_FOLDERS);
                    } else {
                        openMainPage(result);
                    }
                    break;
            }
        }

        @Override
        public void notifyConnectionTypeChange(String tail) {
        }

        @Override
        public void sendInformation(String info) {
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server updateServer, QCL_IPInfoItem ipInfoItem) {
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server updateServer, QCL_IPInfoItem ipInfoItem) {
        }

        @Override
        public void notifyBatteryInfo(String nas_battery_status, String ups_status) {
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server iServer) {
            mServer.setSSL("1");
        }

        @Override
        public void notifyTwoStepVerification(boolean isShow) {
        }
    }

    /** As EditServer does after a login: the session's settings, the NAS's addresses checked in the background, then the main page. */
    private void openMainPage(final QBW_CommandResultController result) {
        // Reads mSession, so it must only run after a successful login, either directly or through
        // the folder chooser's OK.
        final QCL_Session session = mSession;
        final QCL_Server server = session.getServer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_DomainIPList domainList = ListController.getDomainListEX(session, result);
                try {
                    // The dialog below goes to the page in front, the main page once it shows.
                    Activity activity = QphotoApplication.getFrontActivity();
                    // Waits for a front activity that is not finishing: at most 19 sleeps of 60
                    // ms, about 1.1 s, after which the check goes on with whatever it found, even
                    // null.
                    for (int tryCount = 1; (activity == null || activity.isFinishing()) && tryCount < 20; tryCount++) {
                        Thread.sleep(60);
                        activity = QphotoApplication.getFrontActivity();
                    }
                    // A server already confirmed as the same NAS skips the check; an empty message
                    // saves the server list directly, and anything else is shown for confirmation.
                    String msg = server.isSameNasConfirmSuccess() ? "" : QCL_QNAPCommonResource.checkIsSameNAS(activity, server, domainList);
                    if (msg.isEmpty()) {
                        new CommonResource.updateServerList(getApplicationContext(), server, server, session, server.getUniqueID(), domainList).run();
                    } else {
                        CommonResource.showConfirmDialog(activity, getString(R.string.warning), msg, server, server, session,
                                server.getUniqueID(), domainList, result);
                    }
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                }
            }
        }).start();
        // These globals are set on the main thread before the main page starts, while the thread
        // above runs in parallel.
        CommonResource.isChromeCastEnable = CommonResource.canEnableChromecastFunction(session);
        Constants.WRITABLE_PATH = session.getWritable();
        Constants.USER_IS_ADMIN = session.isAdmin();
        Constants.NAS_FW_VERSION = session.getFirmwareVersion();
        Intent intent = new Intent(this, QphotoMainPageActivity.class);
        intent.putExtra("server", server);
        // CLEAR_TOP finishes the pages above a main page already in the stack instead of stacking
        // a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QID_LOGIN && resultCode == 10) {
            QCL_Server target = getIntent().getParcelableExtra("targetServer");
            if (target != null) {
                // The saved entry is preferred, so its latest stored settings are used; the
                // extra's copy is the fallback.
                QCL_Server saved = QPhotoManager.getServerController(this).getServer(target.getUniqueID());
                login(saved != null ? saved : target, new QCL_IPInfoItem());
            }
        } else if (requestCode == REQUEST_CONTENT_FOLDERS && mSession != null) {
            if (resultCode == RESULT_OK) {
                // A new, empty result controller is used, because the login's result was not kept.
                openMainPage(new QBW_CommandResultController());
            } else {
                // Leaving the folder chooser without OK discards the session instead of opening
                // the main page.
                QBW_SessionManager.getSingletonObject().removeSession(mSession);
            }
        }
    }
}
