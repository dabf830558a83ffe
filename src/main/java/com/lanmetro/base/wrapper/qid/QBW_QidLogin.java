package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.zendavel.tutkcontroller.VlinkController1_1;

/**
 * Signs in to a cloud account (QID) with its e-mail and password, which keeps the account's tokens
 * on this device. Opened for a NAS (extra "targetServer", and "assignedQid" when that NAS belongs
 * to a given account), it binds the NAS to the account and ends with 10, or with 11 when another
 * account signed in than the one assigned. Opened for no NAS it ends with RESULT_OK; Back ends
 * with RESULT_CANCELED.
 */
public class QBW_QidLogin extends QBU_Toolbar {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EditText mAccountEdit = null;
    private EditText mPasswordEdit = null;
    private View mErrorView = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbw_qid_login;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setTitle(R.string.qbw_qid_signin_title);
        mAccountEdit = findViewById(R.id.qbw_qid_account);
        mPasswordEdit = findViewById(R.id.qbw_qid_password);
        mErrorView = findViewById(R.id.qbw_qid_error);
        String assignedQid = getAssignedQid();
        if (!TextUtils.isEmpty(assignedQid)) {
            mAccountEdit.setText(assignedQid);
        }
        findViewById(R.id.qbw_qid_signin).setOnClickListener(v -> signIn());
        return true;
    }

    protected QCL_Server getTargetServer() {
        return getIntent().getParcelableExtra("targetServer");
    }

    protected String getAssignedQid() {
        String assignedQid = getIntent().getStringExtra("assignedQid");
        return assignedQid == null ? "" : assignedQid;
    }

    /** Called just before the page closes after a sign-in. */
    protected void beforeActivityFinished() {
    }

    private void signIn() {
        final String account = mAccountEdit.getText().toString().trim();
        final String password = mPasswordEdit.getText().toString();
        mErrorView.setVisibility(View.GONE);
        new Thread(() -> {
            boolean signedIn = new VlinkController1_1(getApplicationContext())
                    .signInQid("password", account, password, "", new QCL_CloudInfo("", account, ""));
            mMainHandler.post(() -> {
                if (signedIn) {
                    finishSignedIn(account);
                } else {
                    mErrorView.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    private void finishSignedIn(String qid) {
        int result = RESULT_OK;
        QCL_Server targetServer = getTargetServer();
        if (targetServer != null) {
            String assignedQid = getAssignedQid();
            if (!assignedQid.isEmpty() && !assignedQid.equalsIgnoreCase(qid)) {
                result = 11;
            } else {
                targetServer.setQid(qid);
                new QBW_ServerController(this).updateServer(targetServer.getUniqueID(), targetServer);
                result = 10;
            }
        }
        setResult(result);
        beforeActivityFinished();
        finish();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
