/*
 * Reads a target server and an assigned QID from the launching intent's extras and supplies them
 * to the QID login base class through its override hooks.
 */
package com.zendavel.qphoto.servermanager;

import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class QidLoginActivity extends QBW_QidLogin {
    private QCL_Server mTargetServer = null;
    private String mAssignedQid = "";
    @Override
    protected boolean initControl()
    {
        super.initControl();
        mTargetServer = getIntent().getParcelableExtra("targetServer");
        // The guard keeps the empty-string default when the intent carries no extras; if extras
        // exist without that key, the field becomes null.
        if (getIntent().getExtras() != null)
            mAssignedQid = getIntent().getExtras().getString("assignedQid");
        return true;
    }

    @Override
    protected QCL_Server getTargetServer()
    {
        // Null when the intent had no "targetServer" extra.
        return mTargetServer;
    }

    @Override
    protected String getAssignedQid()
    {
        return mAssignedQid;
    }

    @Override
    protected void beforeActivityFinished()
    {
        super.beforeActivityFinished();
    }
}
