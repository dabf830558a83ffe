/*
 * Activity that adds or edits a saved server entry and can log in to it right away.
 * initMainFrameControl fills the form from the QCL_Server passed in the intent, or leaves it blank
 * for a manual add, and wires watchers that keep the simple port, advanced ports, SSL box and
 * auto-port box in step. The done action runs getServerEditText, which checks the fields and
 * stores them in instance strings, then posts to handDone; its onDone writes those strings into
 * mServer, decides whether the stored token and sessions must go, saves the server, and then
 * either logs in or saves and returns to the login screen. Login runs through serverlogin and a
 * QBW_NASLoginHandler whose AuthLoginListener sends results to loginHandler, the QID login screen
 * or the error marks. mServer is the working object and mOriginalServer the snapshot both paths
 * compare it with; progress dialogs and finishing go through Handlers whose pending messages
 * onDestroy drops.
 */
package com.zendavel.qphoto.servermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.controller.ListController;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.login.mmc.ListFolderActivity;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The layout comes from getIdMainContentLayout, and all views and listeners are set up in
 * initMainFrameControl, which must run before any handler or listener below can fire.
 */
public class EditServer extends BaseActivity {
    Context currentContext = null;
    EditText serverNameEditText = null;
    EditText serverHostEditText = null;
    EditText userNameEditText = null;
    EditText userPasswordEditText = null;
    LinearLayout domainLinearLayout = null;
    TextView serverLocalEditText = null;
    TextView serverDDNSEditText = null;
    TextView serverExternalEditText = null;
    /**
     * When the launching intent carries this action, the login-immediately box starts unchecked,
     * so saving only stores the edit; any other action starts it checked.
     */
    final static public String ACTION_EDITSERVER = "editserver";
    TextView mTextViewSSL = null;
    CheckBox rememberPasswordBox = null;
    CheckBox useSSLBox = null;
    CheckBox mCheckBoxGuestLogin = null;
    /**
     * Dismissed at the end of loginHandler if it is showing; nothing in this class creates it.
     */
    public ProgressDialog loginDialog = null;
    private ProgressDialog progressDialog = null;//Progress Dialog
    /**
     * Set true when a login starts or remember-password is on; loginHandler acts on a session only
     * while it is true, cancels the command controller when it is false, and always clears it at
     * the end.
     */
    private boolean logingFlag = false;
    private QCL_Session session = null;
    /**
     * Host text at open time; getServerEditText compares the current host text with it to decide
     * whether saved domain data is kept and whether loginRefresh becomes "1".
     */
    private String serverHostOrig = "";
    /**
     * Working copy that the form edits, that onDone saves and that login uses; it is replaced by
     * the controller's stored copy after a matching QID login.
     */
    private QCL_Server mServer = new QCL_Server();
    /**
     * Snapshot taken at open time; onDone compares mServer with it to decide whether the token,
     * sessions and transfer tasks are affected, and delete removes this entry.
     */
    private QCL_Server mOriginalServer = new QCL_Server();
    /**
     * Starts from the intent's addServer flag (true when absent); in onDone it makes the server be
     * created or updated before login, and after a failed login with codes 52–54 the entry saved
     * for this add is deleted again.
     */
    private boolean mAddServer = false;
    /**
     * Reset to true at the start of each getServerEditText run and cleared by any missing required
     * field, which then shows the collected alert instead of saving.
     */
    boolean checkFlag = true;
    /**
     * Background worker started on a successful login to fetch the domain list and update the
     * stored server without holding up the switch to the main page.
     */
    private Thread updateDomainListThread;

    /**
     * Values below are filled by getServerEditText from the form and consumed by onDone's
     * setServerInfo call, so the two must run in that order.
     */
    String serverName = "";
    String serverHost = "";
    String userName = "";
    String userPassword = "";
    String rememberPassword = "";
    String port = "";
    String useSSL = "";
    /**
     * Local IPs kept from mOriginalServer only when the host is unchanged; cleared whenever the
     * local field shows any text.
     */
    HashMap<String, String> local_ips = new HashMap<String, String>();
    String ddns = "";
    String external_ip = "";
    /**
     * "1" when the host text differs from the host at open time, empty otherwise; passed to
     * setServerInfo.
     */
    String loginRefresh = "";
    /**
     * True when the raw host text equals serverHostOrig; the saved local IPs, DDNS and external IP
     * are carried over only in that case.
     */
    boolean oldServerHost = true;

    /**
     * Message codes for progressDialogHandler: SHOW replaces any open progress dialog with a new
     * one, DISMISS closes it.
     */
    final private static int PROGRESS_DIALOG_SHOW = 1;
    final private static int PROGRESS_DIALOG_DISMISS = 2;

    /**
     * Replaced by a new controller on every serverlogin and by the result passed to loginFinished;
     * loginHandler cancels it when a login is abandoned.
     */
    private QBW_CommandResultController mCommandResultController = null;

    private CheckBox checkBoxLoginImmediately = null;
    /**
     * mStartTime is set when serverlogin starts and mEndTime when loginHandler runs; their
     * difference is logged as the login time.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    private LinearLayout mAutoportLinearLayout = null;
    private LinearLayout mNicknameLinearLayout = null;
    private CheckBox mUseAutoPortBox = null;
    //for Manual Port
    private EditText mInternalPortEditText = null;
    private EditText mExternalPortEditText = null;

    private FrameLayout mGotoAdvancedFrame = null;
    /**
     * Cleared by the host watcher after the first edit of the host field.
     */
    private boolean mFirstChange = true;

    private ScrollView mEditNasWidget = null;
    /**
     * String flags stored on QCL_Server for remember-password and SSL: "0" off, "1" on.
     */
    private static final String requestOFF = "0";
    private static final String requestON = "1";

    /**
     * Read from the auto-port box in getServerEditText and written to the server in onDone.
     */
    private boolean mUseAutoPort = true;
    /**
     * Follows the SSL box; chooses the SSL or non-SSL hint text for the port fields.
     */
    private boolean mUseSSLConnect = false;
    /**
     * Spinner index 0–3 in the order the adapter lists them: LAN first, internet first, LAN only,
     * internet only; getServerEditText takes the internal port for 0 or 2 and the external port
     * for 1 or 3.
     */
    private int mUserUseInputPortMode = 0;
    /**
     * Raw text of the internal and external port fields at save time, copied to the server in
     * onDone.
     */
    private String mUserInputInternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
    private String mUserInputExternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;

    private TextView mUserInputInternalPortInfo = null;
    private TextView mUserInputExternalPortInfo = null;

    /**
     * Non-cancelable dialog that handDone shows before onDone and that onDone dismisses once the
     * server is saved.
     */
    private ProgressDialog mDoneDialog = null;
    /**
     * True when a server was passed in with the addServer flag, meaning it came from a search
     * rather than the saved list; the host watcher clears it on most edits.
     */
    private boolean mAddServerFromAutoSearch = false;

    private Button mBtnGotoAdvanceSetting = null;
    private Button mBtnGotoSimpleSetting = null;

    private TextView mServerNameEditTitle = null;
    private TextView mServerHostEditTitle = null;
    private TextView mUserNameEditTitle = null;
    private TextView mUserPasswordEditTitle = null;
    private TextView mShowPasswordDetail = null;
    private EditText mPortSimple = null;

    private String mTempPasswrd = "";

    private LinearLayout mHostTitleAllAreaLinearLayout = null;

    private LinearLayout mUsernameTitleAllAreaLinearLayout = null;

    private LinearLayout mUserpdTitleAllAreaLinearLayout = null;

    private static final String WEBDAV_SSLON = "8081";
    private static final String WEBDAV_SSLOFF = "80";
    private Spinner mHostUsePortBySpinner = null;
    /**
     * True while the password field has focus; the password watcher only tracks keystrokes then,
     * and clears it after the first replacement so that logic runs once.
     */
    private boolean mPasswordGetFocus = false;
    //for error icon
    private TextView mHostErrorIcon = null;
    private TextView mUsernameErrorIcon = null;
    private TextView mPasswordErrorIcon = null;
    private TextView mAutoPortErrorIcon = null;

    private TextView mUseAutoPortText = null;

    /**
     * Last single character typed into a saved, masked password; it replaces the whole field on
     * the first keystroke.
     */
    private String mPasswordTemp = "";

    private LinearLayout mHostSelectPortAllAreaLinearLayout = null;
    private TextView mMoreDetail = null;

    private LinearLayout mAutoPortSimpleArea = null;
    private LinearLayout mAutoPortAdvanceArea = null;

    /**
     * Request code for the QID login screen; onActivityResult handles its result codes 10 and 11.
     */
    private static final int REQUEST_CODE_QID_LOGIN = 1;
    /**
     * Created per login attempt in serverlogin and handed to CommonResource before the folder
     * setup screen opens.
     */
    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * One handler per login attempt; serverlogin cancels and releases the previous one before
     * building a new one.
     */
    private QBW_NASLoginHandler mNasLoginHandler = null;
    /**
     * Server passed in the intent; null means a manual add. The host watcher sets it to null on
     * most host edits, and every port refill passes SelServer == null as the add flag, so later
     * refills then fall back to default ports.
     */
    protected QCL_Server SelServer = null;
    /**
     * Unique ID of the server saved by onDone or by a successful login.
     */
    private String mServerID = "";
    /**
     * From isTVRemoteServer at open time; while true, editing the host to a non-blank value keeps
     * the search data and ports.
     */
    private boolean mIsTASServer = false;
    /**
     * True when the screen opened with no server; onDone then sets setTryDefaultPort(true) before
     * saving.
     */
    private boolean mManualAdd = false;

    /**
     * Clipboard helper used while the two-step verification dialog is up; onResume passes changed
     * clipboard text to the login handler as the security code.
     */
    private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = null;
    /**
     * Set by notifyTwoStepVerification; onResume and onPause only use the clipboard helper while
     * it is true.
     */
    private boolean isShowDlg = false;

    /**
     * Builds the launch intent with three extras read in initMainFrameControl: "server" (null for
     * a manual add), "addServer" and "errorCode" (one of the ERROR_ constants, used to mark
     * fields).
     */
    public static Intent createIntent(Context context, QCL_Server selServer, boolean addServer, int errorcode) {
        Intent intent = new Intent();
        intent.setClass(context, EditServer.class);
        intent.putExtra("server", selServer);
        intent.putExtra("addServer", addServer);
        intent.putExtra("errorCode", errorcode);
        return intent;
    }
    @Override
    protected boolean initMainFrameControl(Bundle bundle) {
        // Runs once after the layout loads: finds every view, fills the form from the intent's
        // server, fixes the port defaults, adds the watchers, then sets focus and error marks;
        // returning true lets BaseActivity continue.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        // Built here because onResume and onPause use it as soon as two-step verification is
        // reported.
        mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(this);
        serverNameEditText = (EditText) findViewById(R.id.server_name_edit);
        mServerNameEditTitle = (TextView) findViewById(R.id.server_name_title);
        serverHostEditText = (EditText) findViewById(R.id.server_host_edit);
        mServerHostEditTitle = (TextView) findViewById(R.id.server_host_title);
        mNicknameLinearLayout = (LinearLayout) findViewById(R.id.layout_server_name_edit);
        mUserNameEditTitle = (TextView) findViewById(R.id.textView_UserNameElementTitle);
        mUserPasswordEditTitle = (TextView) findViewById(R.id.textView_UserPasswordElementTitle);
        userNameEditText = (EditText) findViewById(R.id.user_name_edit);
        userPasswordEditText = (EditText) findViewById(R.id.user_password_edit);
        rememberPasswordBox = (CheckBox) findViewById(R.id.remember_password_checkbox);
        // Each checkbox row is clickable as a whole; toggleCheckBoxItemEvent picks the box by the
        // row's id, and rows missing from the layout are skipped.
        View tmpRemeberPassword = findViewById(R.id.remember_password);
        if (tmpRemeberPassword != null) {
            tmpRemeberPassword.setOnClickListener(toggleCheckBoxItemEvent);
        }
        useSSLBox = (CheckBox) findViewById(R.id.safe_connection_checkbox);
        // The SSL box refills all port fields when it changes, so setting it below during set-up
        // also refills them.
        useSSLBox.setOnCheckedChangeListener(portChange);
        View tmpSafeConnection = findViewById(R.id.safe_connection);
        if (tmpSafeConnection != null) {
            tmpSafeConnection.setOnClickListener(toggleCheckBoxItemEvent);
        }
        domainLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_domain);
        serverLocalEditText = (TextView) findViewById(R.id.localEdit);
        serverDDNSEditText = (TextView) findViewById(R.id.ddnsEdit);
        serverExternalEditText = (TextView) findViewById(R.id.externalEdit);
        //---Marquee settting---
        serverLocalEditText.setSelected(true);
        serverDDNSEditText.setSelected(true);
        serverExternalEditText.setSelected(true);
        //---Marquee settting---
        mAutoportLinearLayout = (LinearLayout) findViewById(R.id.layout_AutoPort);
        mUseAutoPortBox = (CheckBox) findViewById(R.id.autoport_checkbox);
        // Listener is attached before the box is set from the server, so those setChecked calls
        // below also enable or disable the port controls.
        mUseAutoPortBox.setOnCheckedChangeListener(useAutoPortChange);
        View tmpAutoPort = findViewById(R.id.AutoPort);
        if (tmpAutoPort != null) {
            tmpAutoPort.setOnClickListener(toggleCheckBoxItemEvent);
        }

        mInternalPortEditText = (EditText) findViewById(R.id.internal_port_edit);
        mExternalPortEditText = (EditText) findViewById(R.id.external_port_edit);
        mGotoAdvancedFrame = (FrameLayout) findViewById(R.id.gotoAdvancedSettings);

        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);

        mUserInputInternalPortInfo = (TextView) findViewById(R.id.internal_port_edit_description);
        mUserInputExternalPortInfo = (TextView) findViewById(R.id.external_port_edit_description);

        mHostUsePortBySpinner = (Spinner) findViewById(R.id.host_port_mode_order);

        mUseAutoPortText = (TextView) findViewById(R.id.textView_AutoPort);

        mHostTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_host_title_allarea);
        mUsernameTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_username_title_allarea);
        mUserpdTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_userpassword_title_allarea);

        mTextViewSSL = (TextView) findViewById(R.id.textView_SSL);

        mAutoPortSimpleArea = (LinearLayout) findViewById(R.id.port_simple_display);
        mAutoPortAdvanceArea = (LinearLayout) findViewById(R.id.advance_area);

        checkBoxLoginImmediately = (CheckBox) findViewById(R.id.checkBox_LoginImmediately);
        // Reuses the earlier local for the login-immediately row.
        tmpRemeberPassword = findViewById(R.id.LoginImmediately);
        if (tmpRemeberPassword != null) {
            tmpRemeberPassword.setOnClickListener(toggleCheckBoxItemEvent);
        }
        mCheckBoxGuestLogin = (CheckBox) findViewById(R.id.checkBox_GuestLogin);
        mCheckBoxGuestLogin.setOnCheckedChangeListener(guestLoginChange);

        mHostSelectPortAllAreaLinearLayout = (LinearLayout) findViewById(R.id.host_select_port_all);
        // The port-priority row starts hidden and nothing in this class shows it again.
        mHostSelectPortAllAreaLinearLayout.setVisibility(View.GONE);

        mPortSimple = (EditText) findViewById(R.id.port_simple);
        // Simple port starts at the non-SSL default; the hint follows mUseSSLConnect, which is
        // still false at this point.
        mPortSimple.setText(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
        String hint = QCL_QNAPCommonResource.getHintPortText(this,mUseSSLConnect);
        mPortSimple.setHint(hint);
        mInternalPortEditText.setHint(hint);
        mExternalPortEditText.setHint(hint);

        mShowPasswordDetail = (TextView) findViewById(R.id.showpassword_toggle);
        mShowPasswordDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches by comparing the label with the "show" string; changing the input type
                // moves the cursor, so it is put back at the end after each switch.
                if (mShowPasswordDetail.getText().equals(getString(R.string.show))) {
                    userPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mShowPasswordDetail.setText(R.string.hide);
                } else {
                    userPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowPasswordDetail.setText(R.string.show);
                }
                userPasswordEditText.setSelection(userPasswordEditText.getText().length());
            }
        });

        mMoreDetail = (TextView) findViewById(R.id.more_toggle);
        mMoreDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the simple port into both advanced fields before switching areas, so the
                // value carries over to the internal/external pair.
                mInternalPortEditText.setText(String.valueOf(mPortSimple.getText()));
                mExternalPortEditText.setText(String.valueOf(mPortSimple.getText()));

                mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
                mAutoPortSimpleArea.setVisibility(View.GONE);
                mInternalPortEditText.requestFocus();
            }
        });

        currentContext = this;
        Button deleteButton = (Button) findViewById(R.id.button_DeleteServer);
        deleteButton.setOnTouchListener(buttonOnTouch);
        deleteButton.setOnClickListener(deleteEvent);
        deleteButton.setLongClickable(false);

        mBtnGotoAdvanceSetting = (Button) findViewById(R.id.button_goto_advanced);
        mBtnGotoAdvanceSetting.setOnClickListener(advancedSettingsEvent);
        mBtnGotoAdvanceSetting.setLongClickable(false);

        mBtnGotoSimpleSetting = (Button) findViewById(R.id.button_goto_simple);
        mBtnGotoSimpleSetting.setOnClickListener(simpleSettingsEvent);
        mBtnGotoSimpleSetting.setLongClickable(false);

        Intent intent = getIntent();
        // Without an intent, or without the extras, the screen acts as an add with no error marks
        // (errorCode 0 is ERROR_NONE).
        int errorCode = ERROR_NONE;
        boolean addServerFlag = true;
        if (intent != null) {
            SelServer = intent.getParcelableExtra("server");
            addServerFlag = intent.getBooleanExtra("addServer", true);
            errorCode = intent.getIntExtra("errorCode", 0);
        }

        // A passed server is either a saved entry to edit or a search result to add; in the second
        // case addServerFlag marks it as coming from a search.
        if (SelServer != null) {
            if (addServerFlag) {
                mAddServerFromAutoSearch = true;
            }
            mIsTASServer = SelServer.isTVRemoteServer();
            String serverUniqueID = SelServer.getUniqueID();
            String password = SelServer.getPassword();
            QCL_Server server = new QCL_Server(SelServer);
            server.getUsername().length();

            serverNameEditText.setText(server.getName());
            processEditText(serverNameEditText);
            serverHostEditText.setText(server.getHost());
            processEditText(serverHostEditText);
            serverHostOrig = server.getHost();
            userNameEditText.setText(server.getUsername());
            processEditText(userNameEditText);
            // Opening with ACTION_EDITSERVER saves without logging in by default; other launches
            // log in right after saving.
            if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_EDITSERVER)) {
                checkBoxLoginImmediately.setChecked(false);
            } else {
                checkBoxLoginImmediately.setChecked(true);
            }
            // An entry with no remember flag is treated as remember-on.
            if (server.getDoRememberPassword().isEmpty()) {
                server.setRememberPassword(requestON);
            }
            boolean tmpCheck = server.getDoRememberPassword().equals(requestON);
            rememberPasswordBox.setChecked(tmpCheck);
            mTextViewSSL.setVisibility(View.VISIBLE);
            useSSLBox.setVisibility(View.VISIBLE);
            // A non-empty password on the passed server fills the field; when it is empty the
            // field gets the copy's password only if remember is on, and with remember off the
            // copy's password is set to empty.
            if (!password.equals("")) {
                userPasswordEditText.setText(password);
            } else {
                if (server.getDoRememberPassword().equals(requestON)) {
                    userPasswordEditText.setText(server.getPassword());
                } else {
                    server.setPassword("");
                }
            }
            processEditText(userPasswordEditText);
            tmpCheck = server.getSSL().equals(requestON);
            useSSLBox.setChecked(tmpCheck);
            DebugLog.log("QCL_Server for edit: " + serverUniqueID);
            // mServer becomes the working object and mOriginalServer the reference that onDone and
            // the guest toggle compare with.
            this.mServer = new QCL_Server(server);
            this.mOriginalServer = new QCL_Server(server);
            // Search results can show the typed password; for saved entries the toggle starts
            // disabled, and the password watcher then turns the first keystroke into a full
            // replacement of the stored password.
            if (mAddServerFromAutoSearch) {
                mShowPasswordDetail.setEnabled(true);
            } else {
                mShowPasswordDetail.setEnabled(false);
            }
        } else {
            // Manual add: no server, so the toolbar and domain block are hidden and both remember
            // and login-immediately start checked.
            mManualAdd = true;
            rememberPasswordBox.setChecked(true);

            //first time press add server
            FrameLayout tmpToolbar = (FrameLayout) findViewById(R.id.ToolBar);
            tmpToolbar.setVisibility(View.GONE);

            domainLinearLayout.setVisibility(View.GONE);

            checkBoxLoginImmediately.setChecked(true);
            mShowPasswordDetail.setEnabled(true);
        }
        // processEditText only requests focus, so this and the later calls decide which field ends
        // up focused; setDefaultFocus and setErrorMark have the last word.
        processEditText(userNameEditText);

        // Add mode opens the short form (host, user, password, SSL) with a button to the advanced
        // form; edit mode shows nickname, ports and the delete toolbar.
        if (addServerFlag) {
            domainLinearLayout.setVisibility(View.GONE);
            mAutoportLinearLayout.setVisibility(View.GONE);
            mNicknameLinearLayout.setVisibility(View.GONE);
            mGotoAdvancedFrame.setVisibility(View.VISIBLE);
            FrameLayout tmpToolbar = (FrameLayout) findViewById(R.id.ToolBar);
            tmpToolbar.setVisibility(View.GONE);
        } else {
            mAutoportLinearLayout.setVisibility(View.VISIBLE);
            mNicknameLinearLayout.setVisibility(View.VISIBLE);
            mGotoAdvancedFrame.setVisibility(View.GONE);
            FrameLayout tmpToolbar = (FrameLayout) findViewById(R.id.ToolBar);
            tmpToolbar.setVisibility(View.VISIBLE);

            checkBoxLoginImmediately.setNextFocusUpId(R.id.button_DeleteServer);
            checkBoxLoginImmediately.setNextFocusLeftId(R.id.button_DeleteServer);

            // The domain block is shown only when the server has at least one local IP, a DDNS
            // entry or an external IP.
            if (this.mServer.getLocalIP().size() == 0 && this.mServer.getDdnsListString().isEmpty() && this.mServer.getExternalIP().isEmpty()) {
                domainLinearLayout.setVisibility(View.GONE);
            } else {
                domainLinearLayout.setVisibility(View.VISIBLE);
                Iterator<Map.Entry<String, String>> iter = this.mServer.getLocalIP().entrySet().iterator();
                String localips = "";
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    if (!entry.getValue().isEmpty()) {
                        localips += entry.getValue();
                    }
                    if (iter.hasNext()) {
                        localips += ", ";
                    }
                }
                DebugLog.log("localips: " + localips);
                String domain = this.mServer.getDdnsList().size() > 0 ? String.join(", ",this.mServer.getDdnsList()) : "";
                serverLocalEditText.setText(localips);
                serverDDNSEditText.setText(domain);
                serverExternalEditText.setText(this.mServer.getExternalIP());
            }
        }
        mAddServer = addServerFlag;
        // Setting the box fires useAutoPortChange, which enables or disables the port controls and
        // may refill them.
        mUseAutoPortBox.setChecked(this.mServer.isUseAutoPort());
        if (!this.mServer.isQGenie()) {
            // A user-input port of "-1" means none was stored: a blank port is first set from the
            // SSL flag, then both user ports take that port, auto port is forced on, and the port
            // is recorded as the system SSL or plain port; e.g. SSL "1" and port "" store
            // SYSTEM_PORT_SSL_ON in all four places.
            if (this.mServer.getUserInputInternalPort().equals("-1") || this.mServer.getUserInputExternalPort().equals("-1")) {
                if (this.mServer.getPort().equals("")) {
                    if (this.mServer.getSSL().equals("1")) {
                        this.mServer.setPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                    } else {
                        this.mServer.setPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                    }
                }

                this.mServer.setUserInputInternalPort(this.mServer.getPort());
                this.mServer.setUserInputExternalPort(this.mServer.getPort());
                this.mServer.setUseAutoPort(true);
                mUseAutoPortBox.setChecked(true);

                //setting port for the first time
                if (useSSLBox.isChecked()) {
                    this.mServer.setSystemSSLPort(this.mServer.getPort());
                } else {
                    this.mServer.setSystemPort(this.mServer.getPort());
                }
            }
        } else {
            // For isQGenie servers both user-input ports always mirror the server port.
            this.mServer.setUserInputInternalPort(this.mServer.getPort());
            this.mServer.setUserInputExternalPort(this.mServer.getPort());
        }

        // SelServer == null is passed as the add flag, so a manual add gets default ports while a
        // passed server gets its stored ones.
        changeInternalExternalPortInfo(mUseAutoPortBox.isChecked(), useSSLBox.isChecked(), (SelServer == null) ? true : false, mServer);
        initUserPortPriority();

        setClickArea();
        // The keyboard stays hidden when the screen opens even though fields request focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        serverHostEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank host, or any host edit on a server that is not from isTVRemoteServer,
                // drops the search state: the port goes back to the SSL default, the four cached
                // ports become -1, and SelServer is cleared, so later refills use defaults.
                if (s.toString().replaceAll("\\s","").isEmpty() || !mIsTASServer) {
                    mAddServerFromAutoSearch = false;
                    mServer.setPort((useSSLBox.isChecked() ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF));
                    mServer.setInternalHttpPort(-1);
                    mServer.setInternalHttpsPort(-1);
                    mServer.setExternalHttpPort(-1);
                    mServer.setExternalHttpsPort(-1);
                    SelServer = null;
                }

                mFirstChange = false;
                // In the short add form the nickname is hidden, so it is blanked and
                // getServerEditText then names the server after the host.
                if (mAddServer && mNicknameLinearLayout.getVisibility() == View.GONE) {
                    mServer.setName("");
                    serverNameEditText.setText("");
                }
            }

        });

        // Re-applied after the set-up above so the port controls match the stored auto-port flag.
        mUseAutoPortBox.setChecked(mServer.isUseAutoPort());
        mTempPasswrd = String.valueOf(userPasswordEditText.getText());
        // Clears the hint while focused and asks the input method to show the keyboard for the
        // field.
        userPasswordEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus) {

                    userPasswordEditText.setHint(R.string.str_hint_userpassword);
                    mPasswordGetFocus = false;

                }else {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                    userPasswordEditText.setHint("");
                    mPasswordGetFocus = true;
                }
            }
        });

        userPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // Only while the show toggle is disabled (a saved, masked password) and the field
                // has focus: remembers a single typed character, clears on a one-character delete,
                // and for a replacement keeps the first new character.
                if (!mShowPasswordDetail.isEnabled()) {
                    if (mPasswordGetFocus) {
                        if (before == 0 && count == 1) {
                            mPasswordTemp = str.substring(start, start +1);

                        }else if(before == 1 && count == 0){
                            mPasswordTemp = "";
                        }else if(before > 0 && count > 0)
                            mPasswordTemp = str.substring(start, start + 1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // On the first keystroke into a saved password: enables the toggle, clears the
                // focus flag so this runs once, and replaces the whole field with the remembered
                // character; e.g. a stored "secret" plus a typed "x" becomes "x", a delete becomes
                // "".
                if (mPasswordGetFocus && str != null && str.length() > 0) {
                    if (!mShowPasswordDetail.isEnabled()) {
                        mShowPasswordDetail.setEnabled(true);

                        mPasswordGetFocus = false;
                        // Posting with a 1 ms delay runs the setText after the current text change
                        // finishes instead of inside this watcher callback.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                userPasswordEditText.setText(mPasswordTemp);
                                userPasswordEditText.setSelection(userPasswordEditText.getText().length());
                            }
                        }, 1);
                    }
                }
            }
        });

        mPortSimple.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The simple port is the single source while the simple area is shown: each edit
                // is written to both user-input ports on mServer and copied into the internal and
                // external fields.
                String str = s.toString();
                if(mServer != null) {
                    mServer.setUserInputInternalPort(str);
                    mServer.setUserInputExternalPort(str);
                }
                mInternalPortEditText.setText(str);
                mExternalPortEditText.setText(str);
            }
        });
        // Order matters: ports are filled first, then updatePortArea picks simple or advanced
        // view, then focus and error marks are set last.
        updatePortArea();
        setDefaultFocus();
        setErrorMark(errorCode);

        // For isTVRemoteByAuto servers the form is cut down to what remains after hiding advanced,
        // toolbar, domain, host, credential, remember and port sections.
        if(mServer.isTVRemoteByAuto()){
            FrameLayout ffGoToAdvance = (FrameLayout) findViewById(R.id.gotoAdvancedSettings);
            ffGoToAdvance.setVisibility(View.GONE);

            FrameLayout ffToolBar = (FrameLayout) findViewById(R.id.ToolBar);
            ffToolBar.setVisibility(View.GONE);

            LinearLayout llDomain = (LinearLayout) findViewById(R.id.linearlayout_domain) ;
            llDomain.setVisibility(View.GONE);

            LinearLayout llHost = (LinearLayout) findViewById(R.id.server_host_title_allarea);
            llHost.setVisibility(View.GONE) ;

            LinearLayout llUserName = (LinearLayout) findViewById(R.id.server_username_title_allarea);
            llUserName.setVisibility(View.GONE);

            LinearLayout llPassword = (LinearLayout) findViewById(R.id.server_userpassword_title_allarea) ;
            llPassword.setVisibility(View.GONE) ;

            LinearLayout llRemPassword = (LinearLayout) findViewById(R.id.remember_password);
            llRemPassword.setVisibility(View.GONE);

            LinearLayout llAutoPort = (LinearLayout) findViewById(R.id.layout_AutoPort);
            llAutoPort.setVisibility(View.GONE);
        }

        // Receives addServerFlag, so the focus chain follows add or edit mode.
        setFocusUI(addServerFlag);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                if( mUseAutoPortBox != null && mUseAutoPortBox.isFocused() && mAutoPortAdvanceArea != null && mAutoPortAdvanceArea.getVisibility() == View.VISIBLE){
                    mInternalPortEditText.requestFocus();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:{
                if( checkBoxLoginImmediately != null && checkBoxLoginImmediately.isFocused() ){
                    if( mBtnGotoAdvanceSetting != null && mBtnGotoAdvanceSetting.getVisibility() == View.VISIBLE ){
                        mBtnGotoAdvanceSetting.requestFocus();
                        return true;
                    }else if( mBtnGotoSimpleSetting != null && mBtnGotoSimpleSetting.getVisibility() == View.VISIBLE ){
                        mBtnGotoSimpleSetting.requestFocus();
                        return true;
                    }
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Set UI after xml loaded.
     * @param isAddServerFromAutoSearch
     */
    private void setFocusUI(boolean isAddServerFromAutoSearch) {
        // Edit mode: scroll to the top and chain focus up/left from host to nickname to the
        // login-immediately box. Add mode: host leads up to login-immediately and SSL leads down
        // to the advanced button.
        if (!isAddServerFromAutoSearch) {
            ScrollView tmpScrollView = (ScrollView) findViewById(R.id.editserver_widget);
            if (tmpScrollView != null) {
                tmpScrollView.smoothScrollTo(0, 0);
            }
            processEditText(serverNameEditText);
            serverHostEditText.setNextFocusUpId(R.id.server_name_edit);
            serverHostEditText.setNextFocusLeftId(R.id.server_name_edit);
            serverNameEditText.setNextFocusUpId(R.id.checkBox_LoginImmediately);
            serverNameEditText.setNextFocusLeftId(R.id.checkBox_LoginImmediately);
        } else {
            processEditText(serverHostEditText);
            serverHostEditText.setNextFocusUpId(R.id.checkBox_LoginImmediately);
            serverHostEditText.setNextFocusLeftId(R.id.checkBox_LoginImmediately);

            useSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
            useSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
        }
    }

    /**
     * Hides the keyboard for the given field, but only when an EditText currently holds focus.
     */
    public void hideSoftKeyboard(EditText txt) {
        if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Focus order: an empty, visible nickname, then an empty, visible host, otherwise the user
     * name with the cursor at its end.
     */
    private void setDefaultFocus() {

        if( mNicknameLinearLayout != null && mNicknameLinearLayout.getVisibility() == View.VISIBLE ) {
            if (serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length() == 0) {
                serverNameEditText.requestFocus();
                return;
            }
        }

        if (serverHostEditText != null && serverHostEditText.getVisibility() == View.VISIBLE && String.valueOf(serverHostEditText.getText()).length() == 0) {
            serverHostEditText.requestFocus();
            return;
        }

        userNameEditText.requestFocus();
        userNameEditText.setSelection(userNameEditText.getText().length());

    }

    /**
     * Shows the simple single-port area when internal and external texts are equal (copying that
     * value into it), otherwise the advanced pair.
     */
    private void updatePortArea() {
        if (String.valueOf(mExternalPortEditText.getText()).equals(String.valueOf(mInternalPortEditText.getText()))) {
            mPortSimple.setText(mInternalPortEditText.getText());
            mAutoPortSimpleArea.setVisibility(View.VISIBLE);
            mAutoPortAdvanceArea.setVisibility(View.GONE);
        } else {
            mAutoPortSimpleArea.setVisibility(View.GONE);
            mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
        }
    }
    /**
     * ERROR_UNKNOWN marks host, user and password titles and focuses the host;
     * ERROR_USERNAME_PASSWORD marks user and password and focuses the user name; any other code
     * clears every mark, including the auto-port title. The error branches also reset the remember
     * box from mServer, which loginFinished updates first.
     */
    private void setErrorMark(int errorCode) {
        if (errorCode == ERROR_UNKNOWN) {
            mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            serverHostEditText.requestFocus();
            serverHostEditText.setSelection(serverHostEditText.getText().length());
            if (mServer != null) {
                boolean tmpCheck = mServer.getDoRememberPassword().equals(requestON);
                rememberPasswordBox.setChecked(tmpCheck);
            }
        } else if (errorCode == ERROR_USERNAME_PASSWORD) {
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            userNameEditText.requestFocus();
            userNameEditText.setSelection(userNameEditText.getText().length());
            if (mServer != null) {
                boolean tmpCheck = mServer.getDoRememberPassword().equals(requestON);
                rememberPasswordBox.setChecked(tmpCheck);
            }
        } else {
            mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUseAutoPortText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Tapping a title or its row focuses the matching field with the cursor at the end; focus
     * listeners swap hints off while a field has focus and back on when it loses it.
     */
    private void setClickArea() {
        mServerNameEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                serverNameEditText.setSelection(serverNameEditText.getText().length());
                serverNameEditText.requestFocus();
            }
        });

        mHostTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                serverHostEditText.setSelection(serverHostEditText.getText().length());
                serverHostEditText.requestFocus();
            }
        });
        mServerHostEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                serverHostEditText.setSelection(serverHostEditText.getText().length());
                serverHostEditText.requestFocus();
            }
        });

        mUserNameEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                userNameEditText.setSelection(userNameEditText.getText().length());
                userNameEditText.requestFocus();
            }
        });

        mUsernameTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                userNameEditText.setSelection(userNameEditText.getText().length());
                userNameEditText.requestFocus();
            }
        });

        mUserPasswordEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                userPasswordEditText.setSelection(userPasswordEditText.getText().length());
                userPasswordEditText.requestFocus();
            }
        });

        mUserpdTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                userPasswordEditText.setSelection(userPasswordEditText.getText().length());
                userPasswordEditText.requestFocus();
            }
        });

        mPortSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPortSimple.setSelection(mPortSimple.getText().length());
                mPortSimple.requestFocus();
            }
        });

        mInternalPortEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
                mInternalPortEditText.requestFocus();
            }
        });

        mExternalPortEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mExternalPortEditText.setSelection(mExternalPortEditText.getText().length());
                mExternalPortEditText.requestFocus();
            }
        });

        serverHostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    serverHostEditText.setHint(R.string.str_hint_hostip);
                }
                else
                    serverHostEditText.setHint("");
            }
        });

        serverNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    serverNameEditText.setHint(R.string.str_hint_servername);
                }else
                    serverNameEditText.setHint("");
            }
        });

        userNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    userNameEditText.setHint(R.string.str_hint_user_name);
                }else {
                    userNameEditText.setHint("");
                }
            }
        });

        // One shared listener for all three port fields, so their hints follow the SSL setting.
        mExternalPortEditText.setOnFocusChangeListener(mPortFocusChangeListener);
        mInternalPortEditText.setOnFocusChangeListener(mPortFocusChangeListener);
        mPortSimple.setOnFocusChangeListener(mPortFocusChangeListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();

        switch (item.getItemId()) {

            case android.R.id.home:
            {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            case R.id.done: {
                if (!mAddServer) {
                    InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        inputManger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    mAddServer = false;
                    getServerEditText();
                } else {
                    InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        inputManger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    mAddServer = true;
                    getServerEditText();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_server_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isShowDlg) {
            mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();
            if (mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged()) {
                mNasLoginHandler.setSecurtiyCode(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText().toString());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isShowDlg) {
            mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
        }
    }

    /**
     * Only requests focus; when several calls run in a row the last one keeps it.
     */
    protected void processEditText(EditText theEditText) {
        theEditText.requestFocus();
    }

    @Override
    protected void onDestroy() {
        if (progressDialogHandler != null) {
            progressDialogHandler.removeCallbacksAndMessages(null);
        }
        if (loginHandler != null) {

            loginHandler.removeCallbacksAndMessages(null);
        }

        if (updateServerAndFinishHandler != null) {

            updateServerAndFinishHandler.removeCallbacksAndMessages(null);
        }
        if (updateServerListHandler != null) {

            updateServerListHandler.removeCallbacksAndMessages(null);
        }
        mGoogleAuthenticatorAutoPasteCtrl = null;
        super.onDestroy();
    }

    /**
     * Non-cancelable alert with the collected messages and one confirm button.
     */
    private void alarm(String message, View focusView) {

        new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name).setMessage(message).setPositiveButton(
                        getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Reads and checks the form into the instance fields; on success posts to handDone and returns
     * mServer before onDone has run, on failure shows all missing-field messages at once and
     * returns null.
     */
    private QCL_Server getServerEditText() {
        String alert = "";
        checkFlag = true;

        if (serverHostEditText != null && String.valueOf(serverHostEditText.getText()).length() > 0) {
            // Whitespace is stripped anywhere in the host, e.g. " nas.local " becomes "nas.local".
            serverHost = String.valueOf(serverHostEditText.getText()).replaceAll("\\s","");
            DebugLog.log("serverHost: " + serverHost);
        } else {
            alert = alert + getString(R.string.noServerHost) + "\n";
            DebugLog.log("No serverHost");
            checkFlag = false;
        }

        if (serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length() > 0) {
            serverName = String.valueOf(serverNameEditText.getText());
            DebugLog.log("serverName: " + serverName);
        } else {
            // No nickname means the stored name is the host.
            serverName = serverHost;
            DebugLog.log("No server name,set with serverHost name");
        }
        if (userNameEditText != null && String.valueOf(userNameEditText.getText()).length() > 0) {
            userName = String.valueOf(userNameEditText.getText());
            DebugLog.log("userName: " + userName);
        } else {
            alert = alert + getString(R.string.noUsername) + "\n";
            DebugLog.log("No userName");
            checkFlag = false;
        }

        if (rememberPasswordBox != null) {
            if (rememberPasswordBox.isChecked()) {
                rememberPassword = requestON;
            } else {
                rememberPassword = requestOFF;
            }
        }
        // An empty password is accepted here; onDone asks for credentials later if remember is off
        // and the password is empty.
        if (userPasswordEditText != null) {
            if (String.valueOf(userPasswordEditText.getText()).length() > 0) {
                userPassword = String.valueOf(userPasswordEditText.getText());
            } else {
                userPassword = "";
            }
        } else {
            alert = alert + getString(R.string.noPassword) + "\n";
            DebugLog.log("No userPassword");
            checkFlag = false;
        }
        if (useSSLBox != null) {
            if (useSSLBox.isChecked()) {
                useSSL = requestON;
            } else {
                useSSL = requestOFF;
            }
        }
        // Port choice: with auto port, the simple field or the SSL or plain default when it is
        // empty; with manual ports in the advanced area, internal for modes 0/2 and external for
        // 1/3, each field required; with manual ports in the simple area, the simple field,
        // required. E.g. mode 1, internal "8080", external "443" gives port "443".
        if (mUseAutoPortBox != null) {
            mUseAutoPort = mUseAutoPortBox.isChecked();
        } else {
            mUseAutoPort = false;
        }
        if (mUseAutoPortBox != null) {
            if (mUseAutoPort) {
                if (useSSL == "1") {
                    port = String.valueOf(mPortSimple.getText()).isEmpty() ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : String.valueOf(mPortSimple.getText());
                } else {
                    port = String.valueOf(mPortSimple.getText()).isEmpty() ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF : String.valueOf(mPortSimple.getText());
                }
            } else {
                if (mAutoPortAdvanceArea.getVisibility() == View.VISIBLE) {

                    if (mInternalPortEditText != null && String.valueOf(mInternalPortEditText.getText()).length() > 0) {
                        if (mUserUseInputPortMode == 0 || mUserUseInputPortMode == 2)
                            port = String.valueOf(mInternalPortEditText.getText());
                    } else {
                        alert = alert + getString(R.string.nolanport) + "\n";
                        checkFlag = false;
                    }

                    if (mExternalPortEditText != null && String.valueOf(mExternalPortEditText.getText()).length() > 0) {
                        if (mUserUseInputPortMode == 1 || mUserUseInputPortMode == 3)
                            port = String.valueOf(mExternalPortEditText.getText());
                    } else {

                        alert = alert + getString(R.string.nointernetport) + "\n";
                        checkFlag = false;
                    }
                } else {
                    if (mPortSimple != null && String.valueOf(mPortSimple.getText()).length() > 0) {
                        port = String.valueOf(mPortSimple.getText());
                    } else {
                        alert = alert + getString(R.string.nolanport) + "\n";
                        checkFlag = false;
                    }
                }
            }
        }

        // Both raw port texts are kept whatever mode is chosen and saved as the user-input ports.
        if (mInternalPortEditText != null) {
            mUserInputInternalPort = String.valueOf(mInternalPortEditText.getText());
        }
        if (mExternalPortEditText != null) {
            mUserInputExternalPort = String.valueOf(mExternalPortEditText.getText());
        }
        // Compares the raw text, before whitespace is stripped, with the host at open time.
        oldServerHost = String.valueOf(serverHostEditText.getText()).equals(serverHostOrig) ? true : false;
        // Local IPs are emptied whenever the field shows text and refilled only for an unchanged
        // host, so a new host saves none of the old addresses.
        if (serverLocalEditText != null && String.valueOf(serverLocalEditText.getText()).length() > 0) {
            local_ips.clear();
            if (oldServerHost) {
                HashMap<String, String> tmplocal_ips = this.mOriginalServer.getLocalIP();
                if (tmplocal_ips != null) {
                    local_ips.putAll(tmplocal_ips);
                }
            }
        }
        if (serverDDNSEditText != null && String.valueOf(serverDDNSEditText.getText()).length() > 0 && oldServerHost) {
            ddns = String.valueOf(serverDDNSEditText.getText());
        }
        if (serverExternalEditText != null && String.valueOf(serverExternalEditText.getText()).length() > 0 && oldServerHost) {
            external_ip = String.valueOf(serverExternalEditText.getText());
        }

        // A changed host sets loginRefresh to "1". Posting to handDone means onDone runs on a
        // later main-loop pass, after the progress dialog is up.
        if (checkFlag) {
            if (oldServerHost) {
                loginRefresh = "";
            } else {
                loginRefresh = "1";
            }
            handDone.sendEmptyMessage(0);
            return this.mServer;
        } else {
            alarm(alert, getCurrentFocus());
            return null;
        }
    }

    /**
     * Runs on the main thread through handDone. Writes the form values into mServer, drops the
     * token and resets connection data when needed, saves the entry in add mode, and then branches
     * to login, the transfer-task prompt, or save-and-close.
     */
    private void onDone() {
        QCL_ServerListDatabaseManager tmpMgr = new QCL_ServerListDatabaseManager(this);
        int retVal = 0;
        // A failure to set the cloud access permission is logged and the save continues.
        try {
            // Make server support Cloud Access Permission
            retVal = tmpMgr.setCloudAccessPermission(this.mServer.getUniqueID(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("210913 - Update value CloudAccessPermission, result:" + retVal);

        // Tells other screens that the server list must be reloaded.
        SystemConfig.UPDATE_SERVERLIST = true;
        mShowPasswordDetail.setText(R.string.show);
        userPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Host changed: cached details (firmware, MAC, ports as -1, last connection, lists) are
        // blanked; otherwise they are carried over from mServer.
        if (!serverHost.equals(this.mServer.getHost())) {
            this.mServer.setServerInfo(serverName, serverHost, userName, userPassword, rememberPassword, port, useSSL, local_ips, "", ddns, external_ip, loginRefresh, false, "", "", "", "",
                    -1, -1, -1, -1, "", "", new HashMap<String, String>(), new ArrayList<String>(), -1);
            domainLinearLayout.setVisibility(View.GONE);
        } else {
            this.mServer.setServerInfo(serverName, serverHost, userName, userPassword, rememberPassword, port, useSSL, local_ips, "", ddns, external_ip, loginRefresh, this.mServer.isQsyncFolderEnable(),
                    this.mServer.getPhotoAutoUploadPath(), this.mServer.getNASUid(), this.mServer.getFWversion(), this.mServer.getMAC0(), this.mServer.getInternalHttpPort(), this.mServer.getInternalHttpsPort(),
                    this.mServer.getExternalHttpPort(), this.mServer.getExternalHttpsPort(), this.mServer.getLastConnectAddr(), this.mServer.getLastConnectPort(), this.mServer.getAlreadytryList(), this.mServer.getConnectList(), this.mServer.getLastConnectType());
        }
        mServer.setUseAutoPort(mUseAutoPort);
        mServer.setUserInputInternalPort(mUserInputInternalPort);
        mServer.setUserInputExternalPort(mUserInputExternalPort);
        mServer.setHostUseInputPortMode(mUserUseInputPortMode);

        // needClose becomes true when host, user name or password changed, or remember is off; the
        // token is then cleared and later the old server's sessions are removed.
        boolean needClose = true;

        // Host or credentials changed: the stored token is no longer valid
        if (mServer.getHost().equals(mOriginalServer.getHost()) && mServer.getUsername().equals(mOriginalServer.getUsername()) && mServer.getPassword().equals(mOriginalServer.getPassword()) && !mServer.getDoRememberPassword().equals(requestOFF)) {
            needClose = false;
        } else {
            mServer.setQtoken("");
            needClose = true;
        }

        // A new host also resets the last connection info, the QID info and whatever cleanSever
        // clears, so no data from the old host is reused.
        if( !mServer.getHost().equals(mOriginalServer.getHost())) {
            mServer.resetLastConnectionInfo();
            mServer = QCL_QNAPCommonResource.cleanSever( mServer, this );
            mServer.resetQIDInfo();
        }

        // Add mode saves before login: an entry with no unique ID is created and its new ID read
        // back from the controller; one that already has an ID is updated.
        if (mAddServer) {
            QBW_ServerController controller = QPhotoManager.getServerController(this);
            if (this.mManualAdd)
                this.mServer.setTryDefaultPort(true);

            if (this.mServer.getUniqueID().equals("")) {
                this.mServer.updateModifiedTime();
                controller.newServer(mServer);
                mServerID = controller.getLatestServerUniqueID();
                if (mServerID != null && !mServerID.equals("")) {
                    this.mServer.setUniqueID(mServerID);
                }
            } else {
                controller.updateServer(mServer.getUniqueID(), mServer);
            }
        }

        if (mDoneDialog != null)
            mDoneDialog.dismiss();

        setErrorMark(ERROR_NONE);
        // Login-immediately: with a network check needed and no network, a toast is shown and the
        // login screen opened instead; otherwise sessions are dropped if needed, and an empty
        // password with remember off opens the credential dialog before login.
        if (checkBoxLoginImmediately != null && checkBoxLoginImmediately.isChecked()) {
            mServer.updateModifiedTime();

            if (QBW_NetworkUtil.needCheckNetwork(this.mServer) && !QCL_NetworkCheck.networkIsAvailable(EditServer.this)) {
                EditServer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditServer.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(EditServer.this, QPhotoLogin.class);
                        intent.putExtra("server", mServer);
                        QPhotoLogin.useAutoLogin = false;
                        // With remember off, the credentials travel in the intent so the login
                        // screen can use them without reading them back from storage.
                        if (mServer.getDoRememberPassword().equals("0")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("serverID", mServer.getUniqueID());
                            bundle.putString("userName", mServer.getUsername());
                            bundle.putString("password", mServer.getPassword());
                            intent.putExtras(bundle);
                        }
                        EditServer.this.startActivity(intent);
                        setResult(Activity.RESULT_OK);
                        EditServer.this.finish();
                    }
                });
                return;
            }
            if (needClose) {
                QBW_SessionManager.getSingletonObject().removeAllSession(mOriginalServer);
            }
            if (mServer.getDoRememberPassword().equals(requestOFF) && userPassword.isEmpty()) {
                logingFlag = false;
                showDialogIsRemeberPasswordOFF();
            } else {
                logingFlag = true;
                serverlogin();
            }
        } else if (!mServer.equals(mOriginalServer)) {
            if (needClose) {
                QBW_SessionManager.getSingletonObject().removeAllSession(mOriginalServer);
            }
            if (CommonResource.hasTransferTasks(mOriginalServer)) {
                showCustomizedModifyTaskSelectMenu();
            } else {
                updateServerAndCloseActivity();
            }
        } else {
            // Unchanged entries are still saved and the screen closed.
            updateServerAndCloseActivity();
        }
    }

    /**
     * Shown after a successful login that returned no photo shares: confirm opens the folder list
     * for SelServer with request code 1280, handled in onActivityResult; the other button removes
     * the new session.
     */
    private void gotoMMCSettingPage() {
        if (mPhotoStationAPI != null) {
            CommonResource.setPhotoStationAPI(mPhotoStationAPI);
        }

        String msg = String.format(getResources().getString(R.string.str_fail_to_view_nas_files), getResources().getString(R.string.app_name));
        QBU_DialogManagerV2.showAlertDialog3(this,
                getResources().getString(R.string.str_no_content_source),
                msg,
                -1,
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sintent = new Intent();
                        sintent.putExtra("server", SelServer);
                        sintent.setClass(EditServer.this, ListFolderActivity.class);
                        startActivityForResult(sintent, 1280);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if( session != null ) {
                            QBW_SessionManager.getSingletonObject().removeSession(session);
                        }
                    }
                }, null, true, true);
    }

    /**
     * Runs only on the main thread; on any other thread the call does nothing. Left keeps the
     * transfer tasks and retries them, center deletes them, right closes the dialog and leaves the
     * screen open.
     */
    private void showCustomizedModifyTaskSelectMenu() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.widget_modify_server_task_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setTitle(getResources().getString(R.string.app_name));
            TextView disclaimer = (TextView) dialog.findViewById(R.id.textview_disclaimer);
            Button btnLeft = (Button) dialog.findViewById(R.id.btn_left);
            Button btnCenter = (Button) dialog.findViewById(R.id.btn_center);
            Button btnRight = (Button) dialog.findViewById(R.id.btn_right);
            if (CommonResource.hasTransferTasks(mOriginalServer)) {
                disclaimer.setText(R.string.str_edit_server_prompt_upload_download_message_title);
            }
            // Keep the transfer tasks and retry them with the updated server
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows progress on the main thread, then a worker removes the certificate for
                    // the server, retries unfinished uploads and downloads, and posts to
                    // updateServerAndFinishHandler to save and close.
                    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CertificateHelper.removeCertification(mServer.getUniqueID(), EditServer.this);
                            TransferServiceV2 transferService = QPhotoManager.getInstance().getTransferTest();
                            transferService.doAsyncWith(TransferServiceV2.Upload).retryAllUncompletedTask();
                            transferService.doAsyncWith(TransferServiceV2.Download).retryAllUncompletedTask();
                            updateServerAndFinishHandler.sendEmptyMessage(0);
                        }
                    }).start();
                    dialog.dismiss();
                }
            });
            // Remove the transfer tasks of this server
            btnCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                    QPhotoManager.getServerController(EditServer.this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CertificateHelper.removeCertification(mServer.getUniqueID(), EditServer.this);
                            // The tasks are removed in the service callback, which may run after
                            // the save-and-close message has already been sent.
                            QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                @Override
                                public void OnServiceAvailable(TransferServiceV2 transferService) {
                                    transferService.doAsyncWith(TransferServiceV2.Upload).removeAllWithServer(mServer.getUniqueID());
                                    transferService.doAsyncWith(TransferServiceV2.Download).removeAllWithServer(mServer.getUniqueID());
                                }
                            });
                            updateServerAndFinishHandler.sendEmptyMessage(0);
                        }
                    }).start();
                }
            });
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private View.OnClickListener deleteEvent = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            deleteServerConfirm();
        }
    };
    private View.OnClickListener advancedSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(v.getWindowToken(), 0);
            gotoAdvancedSetting();
        }
    };

    private View.OnClickListener simpleSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(v.getWindowToken(), 0);
            gotoSimpleSetting();
        }
    };

    /**
     * Toggling SSL refills all port fields and their hints from the server or the defaults.
     */
    private CompoundButton.OnCheckedChangeListener portChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mUseSSLConnect = isChecked;
            fillPortInfo(mUseSSLConnect, (SelServer == null) ? true : false, mServer);
        }
    };

    /**
     * Checked: every port control and title is disabled and the ports are refilled from the server
     * or defaults. Unchecked: controls are enabled with cursors at the end, keeping whatever
     * values are shown.
     */
    private CompoundButton.OnCheckedChangeListener useAutoPortChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {

                mInternalPortEditText.setEnabled(false);
                mExternalPortEditText.setEnabled(false);
                mHostUsePortBySpinner.setEnabled(false);

                mUserInputInternalPortInfo.setEnabled(false);
                mUserInputExternalPortInfo.setEnabled(false);
                mPortSimple.setEnabled(false);

                TextView internal = (TextView) findViewById(R.id.internal_port_edit_title);
                internal.setEnabled(false);
                TextView external = (TextView) findViewById(R.id.external_port_edit_title);
                external.setEnabled(false);
                TextView useInternal = (TextView) findViewById(R.id.useinternalport_title);
                useInternal.setEnabled(false);
                TextView modeDesc = (TextView) findViewById(R.id.host_port_mode_description);
                modeDesc.setEnabled(false);

                TextView portTitle = (TextView) findViewById(R.id.port_simple_title);
                portTitle.setEnabled(false);
                TextView moreToggle = (TextView) findViewById(R.id.more_toggle);
                moreToggle.setEnabled(false);
                changeInternalExternalPortInfo(isChecked, useSSLBox.isChecked(), (SelServer == null) ? true : false, mServer);
            } else {
                mInternalPortEditText.setEnabled(true);
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
                mExternalPortEditText.setEnabled(true);
                mHostUsePortBySpinner.setEnabled(true);
                mUserInputInternalPortInfo.setEnabled(true);
                mUserInputExternalPortInfo.setEnabled(true);


                mPortSimple.setEnabled(true);
                mPortSimple.setSelection(mPortSimple.getText().length());
                TextView internal = (TextView) findViewById(R.id.internal_port_edit_title);
                internal.setEnabled(true);
                TextView external = (TextView) findViewById(R.id.external_port_edit_title);
                external.setEnabled(true);
                TextView useInternal = (TextView) findViewById(R.id.useinternalport_title);
                useInternal.setEnabled(true);
                TextView modeDesc = (TextView) findViewById(R.id.host_port_mode_description);
                modeDesc.setEnabled(true);
                TextView portTitle = (TextView) findViewById(R.id.port_simple_title);
                portTitle.setEnabled(true);
                TextView moreToggle = (TextView) findViewById(R.id.more_toggle);
                moreToggle.setEnabled(true);

            }

        }
    };

    /**
     * Sets white text on every touch event and returns false, so the click still reaches
     * deleteEvent.
     */
    private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            Button stateBtn = (Button) arg0.findViewById(arg0.getId());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    stateBtn.setTextColor(0xFFFFFFFF);
                    break;

                default:
                    stateBtn.setTextColor(0xFFFFFFFF);
                    break;
            }
            return false;
        }
    };
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Saves as an edit of an existing entry, like the done menu item.
     */
    private View.OnClickListener doEditEvent = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

            mAddServer = false;
            QBW_ServerController controller = new QBW_ServerController(EditServer.this);
            getServerEditText();
        }
    };
    /**
     * Saves as a new entry, like the done menu item in add mode.
     */
    private View.OnClickListener doAddEvent = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            InputMethodManager inputManger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
            mAddServer = true;
            getServerEditText();
        }
    };
    /**
     * Shows a non-cancelable progress dialog and then runs onDone in the same main-thread pass;
     * onDone dismisses it.
     */
    private Handler handDone = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mDoneDialog = new ProgressDialog(EditServer.this);
            if (mDoneDialog != null) {
                mDoneDialog.setCanceledOnTouchOutside(false);
                mDoneDialog.setCancelable(false);
                mDoneDialog.show();
            }
            onDone();
        }
    };
    /**
     * Acts only on the main looper. SHOW replaces any open dialog with a new "loading" one unless
     * finishing; DISMISS closes it if shown and always forgets it.
     */
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case PROGRESS_DIALOG_DISMISS: {
                        DebugLog.log("PROGRESS_DIALOG_DISMISS");
                        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    }
                    break;
                    case PROGRESS_DIALOG_SHOW: {
                        DebugLog.log("PROGRESS_DIALOG_SHOW");
                        if (!isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            String message = getString(R.string.loading);
                            progressDialog = new ProgressDialog(EditServer.this);
                            if (progressDialog != null) {
                                progressDialog.setMessage(message);
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                            }
                        }
                    }
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Error codes passed in createIntent and to setErrorMark: 0 clears marks, 1 marks host and
     * credentials, 2 marks credentials only.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_UNKNOWN = 1;
    public final static int ERROR_USERNAME_PASSWORD = 2;
    /**
     * Lets loginFinished update the error marks through the main looper with msg.what as the error
     * code.
     */
    public Handler updateErrorIconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setErrorMark(msg.what);
        }
    };

    /**
     * Runs on the main thread after a login attempt or after the folder setup screen. A session
     * with a non-empty sid is a success: a worker finishes server bookkeeping, global login data
     * is set and the main page opens; otherwise the session is dropped and the handler's error
     * code picks a toast. In both cases the screen finishes.
     */
    public Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final QBW_ServerController controller = QPhotoManager.getServerController(EditServer.this);
            if (logingFlag) {
                if (session != null && !session.getSid().equals("")) {
                    final String serverID = session.getServer().getUniqueID();
                    DebugLog.log(session.getSid());
                    // With no QID stored but a device name known, a non-empty cloud device list is
                    // matched against the server and the result saved.
                    if (mServer.getQid().isEmpty()) {
                        if(!QCL_QNAPCommonResource.getDeviceNameFromServer(mServer).isEmpty()) {
                            QBW_QidController ctrl = QidControllerManager.getInstance(EditServer.this);
                            int count = ctrl.getCloudDeviceListCount();
                            if (count != 0) {
                                mServer = ctrl.updateSimilarCloudDeviceToServer(mServer);
                                controller.updateServer(mServer.getUniqueID(), mServer);
                            }
                        }
                    }
                    // Fetch the domain list in the background so it does not delay the login
                    updateDomainListThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            QCL_Server server = controller.getServer(serverID);
                            QCL_DomainIPList domainList = null;

                            if (!QCL_QNAPCommonResource.getDeviceNameFromServer(server).isEmpty()) {
                                // A server with a device name but no vlink id asks the cloud link
                                // manager for one and stores the device and vlink ids on the
                                // fetched server.
                                if (server.getVlinkId().isEmpty()) {
                                    mCommandResultController.setCallByUi(true);
                                    VlinkController1_1 vlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder().setServer(server).setLoginStatusListener(null).setContext(EditServer.this).build(), mCommandResultController, true);

                                    if (vlinkController != null) {
                                        server.setDeviceId(vlinkController.getSearchDeviceId());
                                        server.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                                    }
                                }
                            }

                            try {
                                domainList = ListController.getDomainListEX(session, mCommandResultController);

                                // Waits 60 ms, then polls for a front activity that is not
                                // finishing, at most 19 more times, so the wait is at most 20 × 60
                                // ms = 1.2 s; dialogs below are shown on that activity.
                                Thread.sleep(60);
                                // Wait for a usable foreground activity
                                Activity activity = QphotoApplication.getFrontActivity();
                                int tryCount = 1;
                                while (((activity == null) || activity.isFinishing()) && tryCount < 20) {
                                    tryCount += 1;
                                    Thread.sleep(60);
                                    activity = QphotoApplication.getFrontActivity();
                                }

                                String msg = "";
                                // The same-NAS check is skipped once it has been confirmed; a
                                // non-empty result goes to a confirm dialog, which then handles
                                // the server update.
                                if (!session.getServer().isSameNasConfirmSuccess()) {
                                    msg = QCL_QNAPCommonResource.checkIsSameNAS(activity, server, domainList);
                                }
                                if (msg.isEmpty()) {
                                    if (!TextUtils.isEmpty(server.getFWversion())) {
                                        // Firmware below "4.1.0" together with an unknown domain
                                        // IP shows a firmware alert; a blank firmware version
                                        // skips the check.
                                        if (!QCL_FirmwareParserUtil.validNASFWversion("4.1.0", server.getFWversion())) {
                                            if (server.isUnknownDomainIP()) {
                                                String editserverlogin = activity.getResources().getString(R.string.fw_407_message);
                                                CommonResource.showFW407AlertDiallog(
                                                        activity,
                                                        editserverlogin);
                                            }
                                        }
                                    }

                                    // Password not remembered: keep it in the local settings database
                                    final String remember = server.getDoRememberPassword();
                                    // With remember off, the session password is still kept in the
                                    // local settings database under the server's unique ID.
                                    if (!remember.equals("1")) {
                                        ServerLocalSettingDatabase tmpDB = new ServerLocalSettingDatabase(activity);
                                        tmpDB.setPassword(server.getUniqueID(), session.getPassword());
                                        tmpDB.close();
                                    }
                                    Thread mThread_UpdateServerList = new Thread(new CommonResource.updateServerList(activity.getApplicationContext(), server, server, session, serverID, domainList));
                                    mThread_UpdateServerList.start();

                                } else {
                                    CommonResource.showConfirmDialog(activity,
                                            activity.getResources().getString(R.string.warning),
                                            msg,
                                            server,
                                            server,
                                            session,
                                            serverID,
                                            domainList,
                                            mCommandResultController);
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    updateDomainListThread.start();
                    // Copies login-wide values from the session into static fields that other
                    // screens read.
                    CommonResource.isChromeCastEnable = CommonResource.canEnableChromecastFunction(session);

                    Constants.WRITABLE_PATH = session.getWritable();
                    Constants.USER_IS_ADMIN = session.isAdmin();
                    Constants.NAS_FW_VERSION = session.getFirmwareVersion();
                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(EditServer.this, "Login time: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);

                    // FLAG_ACTIVITY_CLEAR_TOP returns to an existing main page if one is in the
                    // task stack.
                    Intent intent = new Intent();
                    intent.setClass(EditServer.this, QphotoMainPageActivity.class);
                    intent.putExtra("server", mServer);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    EditServer.this.startActivity(intent);
                    if (!DebugToast.getEnable()) {
                        Toast.makeText(EditServer.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    if (session != null) {
                        QBW_SessionManager.getSingletonObject().removeSession(session);
                    }
                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("[Analysis] Login failed time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(EditServer.this, "Login time failed: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);

                    // Handler codes: 1 no network, 3 wrong credentials, 11 firmware too old; 2 and
                    // any other code show the generic connection failure.
                    int error_code = mNasLoginHandler.getErrorCode();
                    switch (error_code) {
                        case 1: {
                            // network not available
                            DebugLog.log("Can't access network");
                            Toast.makeText(EditServer.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        }
                        break;
                        case 3: {
                            // login failed
                            DebugLog.log("Wrong username or password");
                            Toast.makeText(EditServer.this, R.string.wrongUsernameorPassword, Toast.LENGTH_LONG).show();
                        }
                        break;
                        case 11: {
                            // firmware version not supported
                            DebugLog.log("FW support version error");
                            Toast.makeText(EditServer.this, EditServer.this.getResources().getString(R.string.str_only_support_nas_firmware_version_and_above, "4.0.0"), Toast.LENGTH_LONG).show();
                        }
                        break;
                        case 2:
                        default: {
                            DebugLog.log("Can't connect to server");
                            Toast.makeText(EditServer.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }

                setResult(Activity.RESULT_OK);
                EditServer.this.finish();
            } else {
                logingFlag = false;
                if (mCommandResultController != null) {
                    mCommandResultController.cancel();
                }
            }

            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            logingFlag = false;
        }
    };

    /**
     * Opens the full form: scrolls to the top, fills an empty nickname from the host, and for a
     * search result with auto port shows its known system ports in the advanced fields.
     */
    private void gotoAdvancedSetting() {
        mBtnGotoAdvanceSetting.setVisibility(View.GONE);
        mBtnGotoSimpleSetting.setVisibility(View.VISIBLE);

        //Move to Top - start
        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
        if (mEditNasWidget != null) {
            mEditNasWidget.smoothScrollTo(0, 0);
        }
        //Move to Top-stop

        if (serverHostEditText != null && String.valueOf(serverHostEditText.getText()).length() > 0) {
            serverHost = String.valueOf(serverHostEditText.getText()).replaceAll("\\s","");
        }

        if (serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length() > 0) {
            serverName = String.valueOf(serverNameEditText.getText());
        } else {
            serverName = serverHost;
            serverNameEditText.setText(serverHost);
        }

        mNicknameLinearLayout.setVisibility(View.VISIBLE);

        if (SelServer != null && mAddServerFromAutoSearch && mUseAutoPortBox.isChecked()) {
            if (useSSLBox.isChecked()) {
                mInternalPortEditText.setText(SelServer.getSystemSSLPort());
                mExternalPortEditText.setText(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
            } else {
                mInternalPortEditText.setText(SelServer.getSystemPort());
                mExternalPortEditText.setText(SelServer.getUserInputExternalPort());
            }
        }

        mAutoportLinearLayout.setVisibility(View.VISIBLE);

        setDefaultFocus();

        useSSLBox.setNextFocusDownId(R.id.autoport_checkbox);
        useSSLBox.setNextFocusRightId(R.id.autoport_checkbox);
    }

    /**
     * Back to the short form: hides the nickname and port sections, scrolls to the top, and points
     * SSL's focus down to the advanced button again.
     */
    private void gotoSimpleSetting() {
        mBtnGotoAdvanceSetting.setVisibility(View.VISIBLE);
        mBtnGotoSimpleSetting.setVisibility(View.GONE);

        mAutoportLinearLayout.setVisibility(View.GONE);
        mNicknameLinearLayout.setVisibility(View.GONE);

        //Move to Top - start
        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
        if (mEditNasWidget != null) {
            mEditNasWidget.smoothScrollTo(0, 0);
        }
        //Move to Top-stop
        setDefaultFocus();

        useSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
        useSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
    }
    /**
     * Safe to call from a worker because it posts to the UI thread: shows the success toast, opens
     * the login screen with auto-login off and, when remember is "0", the credentials, then
     * finishes with RESULT_OK.
     */
    private void closeActivity() {
        EditServer.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditServer.this, getResources().getString(R.string.editServerSuccess), Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(EditServer.this, QPhotoLogin.class);
                intent.putExtra("server", mServer);
                QPhotoLogin.useAutoLogin = false;
                if (mServer.getDoRememberPassword().equals("0")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("serverID", mServer.getUniqueID());
                    bundle.putString("userName", mServer.getUsername());
                    bundle.putString("password", mServer.getPassword());
                    intent.putExtras(bundle);
                }
                EditServer.this.startActivity(intent);
                setResult(Activity.RESULT_OK);
                EditServer.this.finish();
            }
        });
    }

    /**
     * Shows progress, saves mServer on a worker, then dismisses the progress and closes through
     * closeActivity.
     */
    private void updateServerAndCloseActivity() {
        DebugLog.log("updateServerAndCloseActivity() called");
        progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        Thread mThread_deleteServer = new Thread(new Runnable() {
            public void run() {
                QBW_ServerController controller = QPhotoManager.getServerController(EditServer.this);
                controller.updateServer(mServer.getUniqueID(), mServer);
                progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                closeActivity();
            }
        });
        mThread_deleteServer.start();
    }

    /**
     * Main-thread step after the transfer-task choice: closes the progress dialog, then saves and
     * closes.
     */
    private Handler updateServerAndFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            updateServerAndCloseActivity();
        }
    };
    /**
     * Main-thread step after a delete: flags the list for reload, shows the done toast and
     * finishes with RESULT_OK.
     */
    private Handler updateServerListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SystemConfig.UPDATE_SERVERLIST = true;
            progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            Toast.makeText(EditServer.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            EditServer.this.finish();
        }
    };
    private View.OnClickListener toggleCheckBoxItemEvent = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.AutoPort:
                    if (mUseAutoPortBox != null) {
                        mUseAutoPortBox.setChecked(!mUseAutoPortBox.isChecked());
                    }
                    break;
                case R.id.LoginImmediately:
                    if (checkBoxLoginImmediately != null) {
                        checkBoxLoginImmediately.setChecked(!checkBoxLoginImmediately.isChecked());
                    }
                    break;
                case R.id.remember_password:
                    if (rememberPasswordBox != null) {
                        rememberPasswordBox.setChecked(!rememberPasswordBox.isChecked());
                    }
                    break;
                // The safe-connection row toggles the SSL box when it is shown, otherwise the
                // guest-login box when that is shown.
                case R.id.safe_connection:
                    if (useSSLBox != null && useSSLBox.isShown()) {
                        useSSLBox.setChecked(!useSSLBox.isChecked());
                    } else if (mCheckBoxGuestLogin != null && mCheckBoxGuestLogin.isShown()) {
                        mCheckBoxGuestLogin.setChecked(!mCheckBoxGuestLogin.isChecked());
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener guestLoginChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Guest on: user becomes "guest", the password is emptied and locked, and remember is
            // forced on. Guest off: user becomes "admin", and the password is restored only when
            // the original entry remembered it and its user was "admin", otherwise emptied.
            if (isChecked) {
                userNameEditText.setText("guest");
                rememberPasswordBox.setEnabled(false);
                rememberPasswordBox.setChecked(true);
                userPasswordEditText.setText("");
                userPasswordEditText.setEnabled(false);
                userPasswordEditText.setHint("");
                mServer.setIsGuestLogin(true);
                TextView passwordTitle = (TextView) findViewById(R.id.textView_UserPasswordElementTitle);
                passwordTitle.setEnabled(false);
            } else {
                rememberPasswordBox.setEnabled(true);
                userNameEditText.setText("admin");
                userPasswordEditText.setEnabled(true);
                userPasswordEditText.setHint(R.string.str_hint_userpassword);
                mServer.setIsGuestLogin(false);
                TextView passwordTitle = (TextView) findViewById(R.id.textView_UserPasswordElementTitle);
                passwordTitle.setEnabled(true);
                if (mOriginalServer.getDoRememberPassword().equals(requestON)) {
                    if (mOriginalServer.getUsername().equals("admin"))
                        userPasswordEditText.setText(mOriginalServer.getPassword());
                } else {
                    userPasswordEditText.setText("");
                }
            }
        }

    };

    private void showDeleteServerConfirmAlarm() {

        // Confirm deletes the snapshot's entry on a worker: removes its certificate, clears its
        // transfer tasks by mServer's ID, deletes it, then posts to updateServerListHandler to
        // finish.
        new AlertDialog.Builder(this).setCancelable(false).setTitle(mServer.getName()).setMessage(getResources().getString(R.string.confrimDelete)).setPositiveButton(
                getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                        final QCL_Server serverToBeDeleted = new QCL_Server(mOriginalServer);
                        Thread mThread_deleteServer = new Thread(new Runnable() {
                            public void run() {
                                CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), EditServer.this);

                                QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                    @Override
                                    public void OnServiceAvailable(TransferServiceV2 transferService) {
                                        transferService.doAsyncWith(TransferServiceV2.Upload).removeAllWithServer(mServer.getUniqueID());
                                        transferService.doAsyncWith(TransferServiceV2.Download).removeAllWithServer(mServer.getUniqueID());
                                    }
                                });

                                QBW_ServerController controller = QPhotoManager.getServerController(EditServer.this);
                                controller.deleteServer(serverToBeDeleted.getUniqueID());
                                updateServerListHandler.sendEmptyMessage(0);
                            }
                        });
                        mThread_deleteServer.start();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * With auto port the fields are refilled from the server or defaults; without it they show the
     * stored user-input ports. Focus then ends on the external port field.
     */
    private void changeInternalExternalPortInfo(boolean isAutoCheck, boolean isChecked, boolean addServerFlag, QCL_Server s) {
        if (isAutoCheck) {
            fillPortInfo(isChecked, addServerFlag, s);
        } else {

            mInternalPortEditText.setText(s.getUserInputInternalPort());
            mExternalPortEditText.setText(s.getUserInputExternalPort());
            mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
        }
        processEditText(mInternalPortEditText);
        processEditText(mExternalPortEditText);
    }

    /**
     * For an existing entry each port is the cached HTTPS or HTTP port when above 0, else the
     * system SSL or plain port; new entries get the defaults. E.g. SSL on, internal HTTPS 8443,
     * external HTTPS -1 gives internal "8443" and external from getSystemSSLPort.
     */
    private void fillPortInfo(boolean isChecked, boolean addServerFlag, QCL_Server s) {
        String port = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
        String externalport = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
        if (isChecked) {
            if (!addServerFlag) {
                if (s.getInternalHttpsPort() > 0) {
                    port = Integer.toString(s.getInternalHttpsPort());
                } else {
                    port = s.getSystemSSLPort();
                }

                if (s.getExternalHttpsPort() > 0) {
                    externalport = Integer.toString(s.getExternalHttpsPort());
                } else {
                    externalport = s.getSystemSSLPort();
                }
            } else {
                port = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
                externalport = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
            }
        } else {
            if (!addServerFlag) {
                if (s.getInternalHttpPort() > 0) {
                    port = Integer.toString(s.getInternalHttpPort());
                } else {
                    port = s.getSystemPort();
                }

                if (s.getExternalHttpPort() > 0) {
                    externalport = Integer.toString(s.getExternalHttpPort());
                } else {
                    externalport = s.getSystemPort();
                }
            } else {
                port = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
                externalport = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
            }
        }
        mPortSimple.setText(port);
        mInternalPortEditText.setText(port);
        mExternalPortEditText.setText(externalport);
        String hint = QCL_QNAPCommonResource.getHintPortText(this, isChecked);
        mPortSimple.setHint(hint);
        mInternalPortEditText.setHint(hint);
        mExternalPortEditText.setHint(hint);
    }

    /**
     * Clears the hint on focus and moves the cursor to the end; on blur restores the SSL or plain
     * hint from mUseSSLConnect.
     */
    private View.OnFocusChangeListener mPortFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                String defaultHint = QCL_QNAPCommonResource.getHintPortText(v.getContext(),mUseSSLConnect);
                ((EditText)v).setHint( hasFocus ? "" : defaultHint );
                if( hasFocus ) {
                    ((EditText)v).setSelection(((EditText)v).length());
                }
            }
        }
    };
    /**
     * Adapter items are added in mode order so the spinner position equals mUserUseInputPortMode;
     * the stored mode is selected first, and the listener copies later selections into the field.
     */
    private void initUserPortPriority() {
        if (mHostUsePortBySpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.add(getString(R.string.lan_port_first));
            adapter.add(getString(R.string.internet_port_first));
            adapter.add(getString(R.string.lan_port_only));
            adapter.add(getString(R.string.internet_port_only));
            mHostUsePortBySpinner.setAdapter(adapter);
            mHostUsePortBySpinner.setSelection(mServer.getHostUseInputPortMode());

            mHostUsePortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mHostUsePortBySpinner.getSelectedItemPosition() == 0)
                        mUserUseInputPortMode = 0;
                    else if (mHostUsePortBySpinner.getSelectedItemPosition() == 1)
                        mUserUseInputPortMode = 1;
                    else if (mHostUsePortBySpinner.getSelectedItemPosition() == 2)
                        mUserUseInputPortMode = 2;
                    else if (mHostUsePortBySpinner.getSelectedItemPosition() == 3)
                        mUserUseInputPortMode = 3;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void deleteServerConfirm() {
        showDeleteServerConfirmAlarm();
    }

    /**
     * Asks for user name and password before logging in when remember is off and no password was
     * entered; OK writes them and the remember choice to mServer and calls serverlogin, Cancel
     * closes the dialog without logging in.
     */
    private void showDialogIsRemeberPasswordOFF() {
        EditServer.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(EditServer.this);

                //request custom dialog
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                //set custom dialog layout
                dialog.setContentView(R.layout.dialog_username_or_password);
                //set prevent cancel dialog by click Back button
                dialog.setCancelable(false);

                final EditText txtUN = (EditText) dialog.findViewById(R.id.editText_username);
                final EditText txtPW = (EditText) dialog.findViewById(R.id.editText_userpassword);
                final CheckBox chkREM = (CheckBox) dialog.findViewById(R.id.checkBox_RememberPassword);

                final RelativeLayout relativeLayout_GuestLogin = (RelativeLayout) dialog.findViewById(R.id.relativeLayout_GuestLogin);
                final CheckBox chkGuestLogin = (CheckBox) dialog.findViewById(R.id.checkBox_GuestLogin);

                // For isQGenie servers the guest row is shown and the user name locked; OK then
                // sets guest login when the name is "guest".
                if (mServer.isQGenie()) {
                    relativeLayout_GuestLogin.setVisibility(View.VISIBLE);
                    txtUN.setEnabled(false);
                } else {
                    relativeLayout_GuestLogin.setVisibility(View.GONE);
                    txtUN.setEnabled(true);
                }

                String tempUsername = mServer.getUsername();
                boolean mIsRememberPassword = mServer.getDoRememberPassword().equals(requestON) ? true : false;
                DebugLog.log("isRememberPassword = " + mIsRememberPassword);

                txtUN.setText(tempUsername);
                chkREM.setChecked(mIsRememberPassword);

                Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
                btnOK.setText(getResources().getString(R.string.login));
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty fields are stored as "", and remember defaults to off if the box
                        // is missing.
                        String userName = ((txtUN != null && txtUN.length() > 0) ? txtUN.getText().toString() : "");
                        String userPwd = ((txtPW != null && txtPW.length() > 0) ? txtPW.getText().toString() : "");
                        boolean rememberPasswd = (chkREM != null) ? chkREM.isChecked() : false;

                        mServer.setUsername(userName);
                        mServer.setPassword(userPwd);
                        mServer.setRememberPassword(rememberPasswd ? "1" : "0");

                        if (mServer.isQGenie()) {
                            if (userName.equals("guest")) {
                                mServer.setIsGuestLogin(true);
                            } else {
                                mServer.setIsGuestLogin(false);
                            }
                        }
                        QCL_ScreenUtil.hideSoftInput(EditServer.this, txtUN.getWindowToken());
                        dialog.cancel();
                        serverlogin();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        QCL_ScreenUtil.hideSoftInput(EditServer.this, txtUN.getWindowToken());
                        dialog.cancel();
                    }
                });

                dialog.show();

            }
        });
    }

    /**
     * Starts one login attempt: resets timing, the command controller and connection lists,
     * replaces any previous login handler, clears the shared session configuration and starts
     * NASLoginWithUDP with an empty IP info item; results arrive in AuthLoginListener.
     */
    private void serverlogin() {
        DebugLog.log("serverLogin Called at EditServer");
        try {
            mStartTime = System.currentTimeMillis();
            logingFlag = true;
            mCommandResultController = new QBW_CommandResultController();

            mServer.cleanAlreadyConnectList();
            mServer.cleanConnectList();
            mPhotoStationAPI = new PhotoStationAPI(this, mServer);
            DebugLog.log("[Qphoto]---serverlogin() QID:" + mServer.getQid());

            if (mNasLoginHandler != null) {
                mNasLoginHandler.cancel();
                mNasLoginHandler.release();
                mNasLoginHandler = null;
            }
            CommonResource.setPhotoStationAPI(null);
            //reset host and username password info
            QBW_SessionManager.getSingletonObject().resetConfiguration();
            mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(mPhotoStationAPI).setSupportRedirect(true).setLaunchBehavior(2).create();

            QCL_IPInfoItem ipInfoItem = new QCL_IPInfoItem();
            mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), this.mServer, ipInfoItem);
        } catch (Exception e) {
            // If setup throws, the login handler's progress dialog is disabled on the UI thread.
            DebugLog.log(e);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNasLoginHandler.disableProgressDialog();
                }
            });
        }
    }

    /**
     * Receives login handler callbacks; loginFinished routes each result code and the others log
     * or record state.
     */
    class AuthLoginListener implements QBW_LoginStatusListener {

        @Override
        public void notifyConnectionTypeChange(String tail) {
            DebugLog.log("notifyConnectionTypeChange - Called");
        }

        @Override
        public void sendInformation(String info) {
            DebugLog.log("sendInformation - Called");
        }

        @Override
        public void loginFinished(int errorCode, QCL_Session authSession, QBW_CommandResultController result) {
            DebugLog.log("loginFinished - Called");

            DebugLog.log("AuthLoginListener - Login Handle get QCL_Server Version" + mServer.getFWversion());

            DebugLog.log("AuthLoginListener -Check erroroCode " + result.getErrorCode());
            mCommandResultController = result;
            switch (errorCode) {
                // 52: cancelled, 53: unknown error, 54: wrong username or password
                case 52:
                case 53:
                case 54: {
                    if (errorCode == 52) {
                        DebugLog.log("AuthLoginListener - LOGIN_CANCEL with error code :" + mNasLoginHandler.getErrorCode());
                    }
                    DebugLog.log("AuthLoginListener - LOGIN_CANCEL");
                    if (errorCode == 53) {
                        DebugLog.log("AuthLoginListener - LOGIN_GOTO_EDIT_UNKNOWN_ERROR");
                    }
                    if (errorCode == 54) {
                        DebugLog.log("AuthLoginListener - LOGIN_GOTO_EDIT_USERPASSWORD_ERROR");
                    }
                    final String serverID = mServer.getUniqueID();

                    // In add mode a failed login deletes the entry saved for this attempt on a
                    // worker and clears the unique ID, so the next done creates it again.
                    if (mAddServer) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (serverID != null && !serverID.equals("")) {
                                    QBW_ServerController controller = QPhotoManager.getServerController(EditServer.this);
                                    controller.deleteServer(serverID);
                                }
                                mServer.setUniqueID("");
                            }
                        }).start();
                    }
                    if (mNasLoginHandler != null) {
                        mNasLoginHandler.cancel();
                        mNasLoginHandler.disableProgressDialog();
                    }
                    logingFlag = false;
                    Message msg = new Message();

                    if (errorCode == 53) {
                        msg.what = ERROR_UNKNOWN;
                    } else if (errorCode == 54) {
                        msg.what = ERROR_USERNAME_PASSWORD;
                    } else {
                        msg.what = ERROR_NONE;
                    }
                    // Takes the remember flag from the session's server so the error marks step
                    // resets the box to match.
                    if (mServer != null) {
                        mServer.setRememberPassword(authSession.getServer().getDoRememberPassword());
                    }
                    updateErrorIconHandler.sendMessage(msg);
                    break;
                }
                case 55: {
                    updateServerAndCloseActivity();
                    break;
                }
                // QID login required
                case 60: {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("targetServer", mServer);
                    intent.putExtras(bundle);
                    intent.setClass(EditServer.this, QBW_QidLogin.class);
                    EditServer.this.startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
                    break;
                }
                // login with a specific QID required
                case 61: {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("assignedQid", mServer.getQid());
                    bundle.putString("qidLoginUrlSite", QCL_CloudUtil.getSigninSiteByQid(EditServer.this, mServer.getQid()));
                    bundle.putParcelable("targetServer", mServer);
                    intent.putExtras(bundle);
                    intent.setClass(EditServer.this, QBW_QidLogin.class);
                    EditServer.this.startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
                    break;
                }
                default: {
                    // Success: keeps the session, publishes a copy as the selected session, and
                    // saves its server; if updateServer fails the server is created and the
                    // session switched to the stored copy with the new ID.
                    session = authSession;
                    mServerID = session.getServer().getUniqueID();

                    CommonResource.setSelectedSession(new QCL_Session(session));

                    QBW_ServerController controller = QPhotoManager.getServerController(EditServer.this);
                    if (!controller.updateServer(session.getServer().getUniqueID(), session.getServer())) {
                        controller.newServer(session.getServer());
                        String uuid = controller.getLatestServerUniqueID();
                        if (!uuid.isEmpty()) {
                            QCL_Server tmpServer = controller.getServer(uuid);
                            session.setServer(tmpServer);
                            mServerID = uuid;
                        }
                    }

                    if (logingFlag) {
                        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
                        // A PhotoStation login with no shares goes to the folder setup prompt;
                        // otherwise, or without PhotoStation info, loginHandler finishes the
                        // login.
                        if (null != photoStation && photoStation.getPhotoStaionLoginInfo().getPhotoShares().isEmpty()) {
                            gotoMMCSettingPage();
                        } else {
                            loginHandler.sendEmptyMessage(0);
                        }
                    }
                    break;
                }
            }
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
            // The login handler reported forced SSL, so the flag and box are switched on; checking
            // the box also refills the port fields.
            mServer.setSSL("1");
            if (useSSLBox != null) {
                useSSLBox.setChecked(true);
            }
        }

        @Override
        public void notifyTwoStepVerification(boolean isShow) {
            // Starts or stops the clipboard auto-paste in onResume and onPause.
            isShowDlg = isShow;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        QBW_ServerController controller = QPhotoManager.getServerController(this);
        DebugLog.log("[Qphoto]---EditServer onActivityResult() requestCode:" + requestCode);
        DebugLog.log("[Qphoto]---EditServer onActivityResult() resultCode:" + resultCode);
        if(requestCode == REQUEST_CODE_QID_LOGIN) {
            if(resultCode == RESULT_OK) {
                DebugLog.log("[Qphoto]---EditServer onActivityResult() Activity.RESULT_OK");
            } else if(resultCode == 10) {
                // QID target matched
                DebugLog.log("[Qphoto]---EditServer onActivityResult() Target match");
                // Result 10: reload the stored server, reset its last connection info, drop its
                // sessions and log in again.
                mServer =  controller.getServer(mServer.getUniqueID());
                mServer.resetLastConnectionInfo(false);
                QBW_SessionManager.getSingletonObject().removeAllSession(mServer);
                serverlogin();
            } else if(resultCode == 11) {
                DebugLog.log("[Qphoto]---EditServer onActivityResult() Target not match");
            } else if(resultCode == RESULT_CANCELED) {
                DebugLog.log("[Qphoto]---EditServer onActivityResult() Activity.RESULT_CANCELED");
            }
        } else if (requestCode == 1280) {
            // Folder setup done: reads the qsync and user-home flags, where Boolean.valueOf gives
            // true only for "true" in any case, saves them, then finishes the login through
            // loginHandler; otherwise the session is removed.
            if (resultCode == RESULT_OK) {
                PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
                boolean isQsync = false;
                boolean isUserHome = false;
                try {
                    isQsync = Boolean.valueOf(photoStation.getPhotoStaionLoginInfo().getQsync());
                    isUserHome = Boolean.valueOf(photoStation.getPhotoStaionLoginInfo().getUserHome());
                    if (null != mServer) {
                        mServer.setQsyncFolderEnable(isQsync);
                        mServer.setUserHome(isUserHome);
                        if (null != controller) {
                            controller.updateServer(mServer.getUniqueID(), mServer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loginHandler.sendEmptyMessage(0);
            } else {
                if (null != session) {
                    QBW_SessionManager.getSingletonObject().removeSession(session);
                }
            }
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_edit_server;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
