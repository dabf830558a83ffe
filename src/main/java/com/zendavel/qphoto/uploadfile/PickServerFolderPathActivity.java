/*
 * Lets the user pick a NAS, sign in to it and choose an upload folder, then returns the server,
 * its id and the path to the caller with RESULT_OK. onStart checks a permission through
 * QBU_DynamicPermission, which is skipped on Tiramisu or later, and then shows the server list
 * dialog; a preselected server id is selected automatically once that dialog reports it was
 * created. OnServerSelect logs in with stored credentials or asks for them, and
 * ActionSendAuthListener handles the login result by retrying with new credentials, going to QID
 * sign-in, or moving on to the folder picker. mStage keeps the server dialog and the folder picker
 * from opening more than once, and any path that calls finish without setResult returns with no
 * result.
 */
package com.zendavel.qphoto.uploadfile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.serverlist.SelectServerDialogFragment;
import com.zendavel.qphoto.servermanager.QidControllerManager;
import com.zendavel.qphoto.widget.dialog.DialogFragmentCallback;
import com.zendavel.qphoto.widget.dialog.login.AccountPasswordInputDialog;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PickServerFolderPathActivity extends AppCompatActivity implements DialogFragmentCallback, SelectServerDialogFragment.ServerSelectCallback, EasyPermissions.PermissionCallbacks  {

    /**
     * SELECT_SERVER_ID and UPLOAD_PATH hold the same strings as those in ActionSendActivity, so
     * the returned Intent can be handed on to it.
     */
    public static final String SELECT_SEVER    = "Select_Sever";
    public static final String SELECT_SERVER_ID = "Select_Sever_Id";
    public static final String UPLOAD_PATH = "Upload Path";
    /**
     * mServer is the server being logged in to and is replaced on each selection or QID update;
     * mSession is set only on a successful login and decides whether dismissing the server dialog
     * finishes the activity.
     */
    private QCL_Server mServer = null;
    private QCL_Session mSession=null;
    /**
     * Preselected server id and folder from the launching Intent; either may be null.
     */
    private String mSeverId=null;
    private String mPath=null;

    private SelectServerDialogFragment mSelectServerDialog = null;
    /**
     * Stage counter: doSelectServer moves it from NONE to STAGE_PICK_SERVER, and doSelectFolder
     * moves it from there to SELECT_FOLDER. Each method acts only while the counter is below its
     * stage, so each dialog opens at most once per instance.
     */
    private final int NONE = 0;
    private final int STAGE_PICK_SERVER = 1;
    private int SELECT_FOLDER = 2;
    private int mStage = NONE;
    private PhotoStationAPI mPhotoStationAPI = null;
    private QBW_NASLoginHandler mNasLoginHandler = null;
    private QBU_DynamicPermission mPermissionChecker = null;

    /**
     * Starts with no preselection, so the user picks both the server and the folder.
     */
    public static void startForResult(Activity activity,int requestCode){
        Intent i = new Intent();
        i.setClass(activity, PickServerFolderPathActivity.class);
        activity.startActivityForResult(i,requestCode);
    }

    /**
     * With a server id, that server is selected as soon as the dialog is created; with a non-empty
     * path, the folder picker is skipped and the path is returned right after login.
     */
    public static void  startForResult(Activity activity, String serverUniqueId,String uploadPath,int requestCode){
        Intent i = new Intent();
        i.setClass(activity, PickServerFolderPathActivity.class);
        i.putExtra(SELECT_SERVER_ID,serverUniqueId);
        i.putExtra(UPLOAD_PATH,uploadPath);
        activity.startActivityForResult(i,requestCode);
    }

    /**
     * Started through the fragment, so the result is delivered to that fragment.
     */
    public static void startForResult(Activity activity, Fragment fragment, int requestCode){
        Intent i = new Intent();
        i.setClass(activity, PickServerFolderPathActivity.class);
        fragment.startActivityForResult(i,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mSeverId = i.getStringExtra(SELECT_SERVER_ID);
        mPath    =i.getStringExtra(UPLOAD_PATH);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Created once and reused across onStart calls; a grant runs doSelectServer, and a denial
        // shows a toast and closes the activity.
        if(mPermissionChecker==null) {
            mPermissionChecker = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    doSelectServer();
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> denyList) {
                    Toast.makeText(PickServerFolderPathActivity.this, getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

        // onStart runs again whenever the activity comes back to the foreground, for example after
        // QID login, but the mStage check in doSelectServer keeps the server dialog from opening a
        // second time.
        if(QCL_AndroidVersion.isTiramisuOrLatter()){
            doSelectServer();
        }else {
            mPermissionChecker.checkPermission(new ArrayList<Integer>() {{
                add(200);
            }});
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(mPermissionChecker!= null) {
            // Forwarded only when the checker exists; onStart creates it before any request is
            // made.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mPermissionChecker);
        }
        //The fuction will cause onPermissionsGranted and onPermissionsDenied
    }

    @Override
    public void onPermissionsGranted(int requestCode,List<String> perms) {
        //not care in this case
    }

    @Override
    public void onPermissionsDenied(int requestCode,List<String> perms) {
        if(mPermissionChecker!= null) {
            mPermissionChecker.onPermissionsDenied(requestCode,perms);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void doSelectServer(){

        if(mStage < STAGE_PICK_SERVER) {
            mStage++;
            int serverCount = 0;
            QBW_ServerController sc = new QBW_ServerController(getApplicationContext());
            // With no stored servers a message dialog is shown instead, and tapping it closes the
            // activity without a result.
            serverCount = sc.getSeverListCount();
            if (serverCount > 0) {
                mSelectServerDialog = new SelectServerDialogFragment();
                mSelectServerDialog.show(getSupportFragmentManager(), "Select Server");
            }else{
                QBU_DialogManagerV2.showMessageDialog(this,null,getString(R.string.str_no_nas_available_please_add_one_and_try_again),0,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }

    }

    @Override
    public void onDialogFragmentCreated() {
        // Only with a preselected id: the server is loaded and selected as if the user had tapped
        // it, and the call is posted to the main looper so it runs after the current callback
        // returns.
        if(mSeverId !=null){
            QBW_ServerController sc = new QBW_ServerController(getApplicationContext());
            QCL_Server server = sc.getServer(mSeverId);
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    OnServerSelect(server);
                }
            });

        }
    }

    @Override
    public void OnDialogFragmentDismiss() {
        // Dismissing before a successful login ends the activity without a result; the dismiss
        // called from loginFinished comes after mSession is set, so the activity stays open for
        // the folder picker.
        if(mSession ==null){
            finish();
        }

    }

    @Override
    public void OnServerSelect(QCL_Server server) {
        mServer = server;

        // Logs in directly only when the remember flag is "1" and a username is stored; otherwise
        // a credentials dialog is shown on the UI thread, and its confirm stores the entered
        // values on mServer and calls doLogin.
        if (server.getDoRememberPassword().equals("1") && ! server.getUsername().isEmpty()) {
            doLogin();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountPasswordInputDialog.Show(PickServerFolderPathActivity.this, mServer, new AccountPasswordInputDialog.LoginConfirmListener() {
                        @Override
                        public void OnLoginConFirm(String username, String password, boolean isRememberPasswordChecked) {
                            mServer.setUsername(username);
                            mServer.setPassword(password);
                            mServer.setRememberPassword(isRememberPasswordChecked ? "1" : "0");
                            // When isQGenie is true, the user name guest turns on guest login and
                            // any other name turns it off.
                            if(mServer.isQGenie()){
                                if(username.equals("guest")){
                                    mServer.setIsGuestLogin(true);
                                }else{
                                    mServer.setIsGuestLogin(false);
                                }
                            }
                            doLogin();
                        }
                    });
                }
            });
        }
    }
    /**
     * Builds a new PhotoStationAPI and login handler on each attempt and clears both connect lists
     * of the server first, so a retry does not reuse entries from an earlier attempt; the outcome
     * arrives in ActionSendAuthListener.loginFinished.
     */
    private void doLogin(){

        if(mServer!=null) {
            mPhotoStationAPI = new PhotoStationAPI(getApplicationContext(), mServer);
            mServer.cleanAlreadyConnectList();
            mServer.cleanConnectList();
            if(mNasLoginHandler!=null){
                mNasLoginHandler = null;
            }
            mNasLoginHandler = new QBW_NASLoginHandler.Builder(this).setQBW_AuthenticationAPI(mPhotoStationAPI).setLaunchBehavior(1).setSupportRedirect(true).create();
            mNasLoginHandler.NASLoginWithUDP(new ActionSendAuthListener(), mServer, new QCL_IPInfoItem());

        }
    }

    class ActionSendAuthListener implements QBW_LoginStatusListener {

        @Override
        public void loginFinished(int errCode, QCL_Session session, QBW_CommandResultController resultController) {
            // Codes 52, 53 and 54 cancel the handler and hide its progress dialog; only 53 and 54,
            // logged as the unknown and user-password cases, reopen the credentials dialog, whose
            // confirm calls doLogin again.
            if (errCode == 52 || errCode == 53 || errCode == 54) {
                if (errCode == 53) {
                    DebugLog.log("AuthLoginListener - LOGIN_GOTO_EDIT_UNKNOWN_ERROR");
                } else if (errCode == 54) {
                    DebugLog.log("AuthLoginListener - LOGIN_GOTO_EDIT_USERPASSWORD_ERROR");
                }

                if (mNasLoginHandler != null) {
                    mNasLoginHandler.cancel();
                    mNasLoginHandler.disableProgressDialog();
                }

                if (errCode == 53 || errCode == 54) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AccountPasswordInputDialog.Show(PickServerFolderPathActivity.this, mServer, new AccountPasswordInputDialog.LoginConfirmListener() {
                                @Override
                                public void OnLoginConFirm(String username, String password, boolean isRememberPasswordChecked) {
                                    mServer.setUsername(username);
                                    mServer.setPassword(password);
                                    mServer.setRememberPassword(isRememberPasswordChecked ? "1" : "0");
                                    if(mServer.isQGenie()){
                                        if(username.equals("guest")){
                                            mServer.setIsGuestLogin(true);
                                        }else{
                                            mServer.setIsGuestLogin(false);
                                        }
                                    }
                                    doLogin();
                                }
                            });
                        }
                    });
                }
            } else if (errCode == 60) {
                // Code 60: when the QID controller has cloud devices, mServer is replaced by the
                // result of updateSimilarCloudDeviceToServer. A result with a QID is retried with
                // doLogin, and one without a QID goes to QID sign-in, as does the case with no
                // controller or no devices.
                QBW_QidController qidController = QidControllerManager.getInstance(PickServerFolderPathActivity.this);
                if (qidController != null && qidController.getCloudDeviceListCount() != 0) {
                    QCL_Server updateServer = qidController.updateSimilarCloudDeviceToServer(mServer);
                    mServer = updateServer;
                    if (updateServer.getQid() == null || updateServer.getQid().isEmpty()) {
                        signinQID(mServer, "");
                    } else {
                        doLogin();
                    }
                } else {
                    signinQID(mServer, "");
                }
            } else if (errCode == 61) {
                // Code 61 goes to QID sign-in with the server's own QID preset.
                signinQID(mServer, mServer.getQid());
            } else {
                // Any other code is treated as success: the session's server is saved back to the
                // server list, and then either the folder picker opens or, when a path was preset,
                // the result is returned at once.
                mSession = session;
                QBW_ServerController sc = new QBW_ServerController(getApplicationContext());
                QCL_Server curServer = session.getServer();
                sc.updateServer(curServer.getUniqueID(), curServer);
                //We have to record the password if it is not in the remember list.
                if (! mServer.getDoRememberPassword().equals("1")) {
                    ServerLocalSettingDatabase serverLocalSettDB = new ServerLocalSettingDatabase(PickServerFolderPathActivity.this);
                    serverLocalSettDB.setPassword(mServer.getUniqueID(), mSession.getPassword());
                    serverLocalSettDB.close();
                }

                if(mPath==null || mPath.isEmpty()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The server dialog is dismissed first; because mSession is now set,
                            // OnDialogFragmentDismiss does not finish the activity.
                            mSelectServerDialog.dismiss();
                            doSelectFolder();
                        }
                    });
                }else{
                    // Result extras: the server id, the server object itself and the preset path.
                    Intent intent = new Intent();
                    intent.putExtra(SELECT_SERVER_ID,mServer.getUniqueID());
                    intent.putExtra(SELECT_SEVER,mServer);
                    intent.putExtra(UPLOAD_PATH, mPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        }

        /**
         * The remaining status callbacks are not used by this flow and do nothing.
         */
        @Override
        public void notifyConnectionTypeChange(String connectType) {

        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfoItem) {

        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfoItem) {

        }

        @Override
        public void sendInformation(String information) {

        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {

        }

        @Override
        public void notifyTwoStepVerification(boolean isEnabled) {

        }

        @Override
        public void notifyBatteryInfo(String batteryLevelPercentage, String whetherTheBatteryInChargingStatus) {

        }
    }

    /**
     * Opens QID login with request code 10; the server is added only when non-null and assignedQid
     * only when the qid is non-empty, so an empty qid adds no entry.
     */
    private void signinQID(QCL_Server qclServer, String qid){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if(null != qclServer) {
            bundle.putParcelable("targetServer", qclServer);
        }

        if(null != qid && !qid.isEmpty()) {
            bundle.putString("assignedQid", qid);
        }

        intent.putExtras(bundle);

        intent.setClass(PickServerFolderPathActivity.this, QBW_QidLogin.class);
        SystemConfig.UPDATE_SERVERLIST = true;
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From QID login, result code 10, logged as a target match, reloads the server from the
        // stored list and retries the login. RESULT_OK, 11 and any other result close this
        // activity, as does any other request code.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                DebugLog.log("[Qphoto]---ServerLogin onActivityResult() "
                        + "Activity.RESULT_OK");
            } else if (resultCode == 10) {
                QBW_ServerController qSC = QPhotoManager.getServerController(this);
                DebugLog.log("[Qphoto]---ServerLogin onActivityResult() "
                        + "Target match");
                mServer = qSC.getServer(mServer.getUniqueID());
                doLogin();
                return;
            } else if (resultCode == 11) {
                DebugLog.log("[Qphoto]---ServerLogin onActivityResult() "
                        + "Target not match");
            }
        }
        finish();
    }

    private void doSelectFolder(){
        // Runs only after a login has set mSession, and only once per instance.
        if(mServer!=null && mSession !=null) {
            if (mStage < SELECT_FOLDER) {
                mStage++;
                // The handler receives MSG_SELECT_PATH_SUCCESS with the chosen path in obj; any
                // message closes the activity, so a message with any other code returns without a
                // result.
                UploadPathSelector.showUploadPathSelector(PickServerFolderPathActivity.this, Integer.MIN_VALUE, mServer, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == UploadPathSelector.MSG_SELECT_PATH_SUCCESS) {//confirm
                            String path = (String) msg.obj;
                            Intent intent = new Intent();
                            intent.putExtra(SELECT_SERVER_ID,mServer.getUniqueID());
                            intent.putExtra(SELECT_SEVER,mServer);
                            intent.putExtra(UPLOAD_PATH, path);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }, -1, false);
            }
        }
    }


}
