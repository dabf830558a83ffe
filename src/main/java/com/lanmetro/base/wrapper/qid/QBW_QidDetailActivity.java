package com.lanmetro.base.wrapper.qid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.R;

/**
 * A signed-in cloud account (extra "ACCOUNT_INFO"): sign it out, keeping its devices in the
 * server list or removing them. The choice comes back with RESULT_OK in "ACCOUNT_INFO" and
 * "KEEP_LOGOUT_DEVICE"; cancel closes the page with RESULT_CANCELED.
 */
public class QBW_QidDetailActivity extends QBU_Toolbar {

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_qid_logout_dialog;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        String account = getIntent().getStringExtra("ACCOUNT_INFO");
        setActionBarDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.textView_Qid_Account)).setText(getString(R.string.qid_signout_title, account));
        findViewById(R.id.button_KeepDevice).setOnClickListener(v -> signOut(account, true));
        findViewById(R.id.button_DeleteDevice).setOnClickListener(v -> signOut(account, false));
        findViewById(R.id.button_Cancel).setOnClickListener(v -> finish());
        return true;
    }

    private void signOut(String account, boolean keepDevice) {
        setResult(RESULT_OK, new Intent().putExtra("ACCOUNT_INFO", account).putExtra("KEEP_LOGOUT_DEVICE", keepDevice));
        finish();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
