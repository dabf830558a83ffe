package com.lanmetro.base.ui.activity.startupwizard;

import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionFragment;
import com.lanmetro.base.ui.activity.startupwizard.userexperience.QBU_UserExperienceFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

import java.util.ArrayList;

/**
 * The first-run questions, one page each: the privacy choice (user experience program) and the
 * service region, as the subclass supports them. Each page keeps its own choice; Next goes to the
 * following page and the last one closes the wizard with RESULT_OK.
 */
public abstract class QBU_StartupWizardActivity extends QBU_Toolbar {
    private final ArrayList<Fragment> mSteps = new ArrayList<>();
    private int mStep = 0;

    protected abstract boolean supportPrivacy();

    protected abstract boolean supportRegion();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_startup_wizard;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (supportPrivacy()) {
            mSteps.add(new QBU_UserExperienceFragment());
        }
        if (supportRegion()) {
            mSteps.add(new QBU_RegionFragment());
        }
        if (mSteps.isEmpty()) {
            setResult(RESULT_OK);
            return false;
        }
        Button next = findViewById(R.id.qbu_wizard_next);
        next.setOnClickListener(v -> {
            if (mStep + 1 < mSteps.size()) {
                showStep(mStep + 1);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        });
        showStep(0);
        return true;
    }

    private void showStep(int step) {
        mStep = step;
        getSupportFragmentManager().beginTransaction().replace(R.id.qbu_wizard_step, mSteps.get(step)).commitNow();
        ((Button) findViewById(R.id.qbu_wizard_next)).setText(step + 1 < mSteps.size() ? R.string.qbu_wizard_next : R.string.qbu_wizard_done);
    }

    @Override
    protected boolean processBackPressed() {
        if (mStep > 0) {
            showStep(mStep - 1);
            return true;
        }
        return false;
    }
}
