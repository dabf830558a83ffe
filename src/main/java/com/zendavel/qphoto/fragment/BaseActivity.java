package com.zendavel.qphoto.fragment;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanmetro.base.wrapper.softwareupdate.QBW_ToolbarActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Base of the app's toolbar pages. The page's layout, set-up and back handling come from the
 * QBU_Toolbar hooks, the app update check from QBW_ToolbarActivity; this adds the NAS that the
 * page was opened for, from the "server" extra.
 */
public abstract class BaseActivity extends QBW_ToolbarActivity {
    protected QCL_Server selServer = null;
    protected boolean mConnectCastManually = false;
    private boolean mHomeAsUpAtZeroStack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before the base builds the page, so the set-up hooks can use it.
        if (getIntent() != null) {
            selServer = getIntent().getParcelableExtra("server");
        }
        super.onCreate(savedInstanceState);
    }

    /** Back goes to the default when the page does not handle it. */
    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /** Shows the Up button while no fragment is stacked in the main container; Up then closes the page. */
    protected void setHomeAsUpAtZeroStack(boolean homeAsUp) {
        mHomeAsUpAtZeroStack = homeAsUp;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mHomeAsUpAtZeroStack
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
