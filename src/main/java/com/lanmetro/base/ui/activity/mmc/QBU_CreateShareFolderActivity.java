package com.lanmetro.base.ui.activity.mmc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The page that creates a shared folder on the NAS. It shows the subclass's form with this
 * activity's Intent in its arguments under "Intent"; the form closes it with RESULT_OK once the
 * folder exists.
 */
public abstract class QBU_CreateShareFolderActivity extends QBU_Toolbar {

    protected abstract Fragment getCreateFolderFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment fragment = getCreateFolderFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("Intent", getIntent());
            fragment.setArguments(arguments);
            replaceFragmentToMainContainer(fragment);
        }
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
