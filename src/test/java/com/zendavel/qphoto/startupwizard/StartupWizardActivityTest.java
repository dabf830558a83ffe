/*
 * Starts the first server-search page, which must open the startup wizard for a result. The test
 * builds the wizard from that intent and joins the user experience program on the privacy page. It
 * picks the China region on the second page and presses Next twice. The wizard must then finish
 * with RESULT_OK, having saved the join flag and the region.
 */
package com.zendavel.qphoto.startupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupWizardActivityTest {

    /** Opened by the first search page: the privacy page, then the region page; Done keeps both and closes with OK. */
    @Test
    public void savesPrivacyAndRegion() {
        QphotoSearchLocalServer search = Robolectric.buildActivity(QphotoSearchLocalServer.class).setup().get();
        // getNextStartedActivityForResult shows the wizard was started for a result and not with a
        // plain start.
        Intent open = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(StartupWizardActivity.class.getName(), open.getComponent().getClassName());
        StartupWizardActivity wizard = Robolectric.buildActivity(StartupWizardActivity.class, open).setup().get();
        ((CheckBox) wizard.findViewById(R.id.qbu_user_experience_join)).setChecked(true);
        // The first Next leaves the privacy page with the box ticked, so the region page comes
        // next.
        wizard.findViewById(R.id.qbu_wizard_next).performClick();
        ((RadioButton) wizard.findViewById(R.id.qbu_region_china)).setChecked(true);
        // On the region page the same Next button acts as Done, which saves and finishes.
        wizard.findViewById(R.id.qbu_wizard_next).performClick();

        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The join choice is stored as "user_experience" in the "startup_wizard" preferences.
        assertTrue(wizard.getSharedPreferences("startup_wizard", Context.MODE_PRIVATE).getBoolean("user_experience", false));
        // The chosen region is read back through the library's region helper.
        assertTrue(QCL_RegionUtil.isInChina(wizard));
    }
}
