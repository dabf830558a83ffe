/*
 * Turns on the inherited startup wizard's privacy and region support by overriding both hooks to
 * return true.
 */
package com.zendavel.qphoto.startupwizard;

import com.lanmetro.base.ui.activity.startupwizard.QBU_StartupWizardActivity;

public class StartupWizardActivity extends QBU_StartupWizardActivity {

    @Override
    protected boolean supportPrivacy() {
        return true;
    }

    @Override
    protected boolean supportRegion() {
        return true;
    }
}
