package com.lanmetro.base.ui.activity.mmc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The page that asks which shared folders of the NAS hold the photos. It shows the subclass's
 * folder list with this activity's Intent in its arguments under "Intent". The list closes it with
 * RESULT_OK once the folders are set; Back leaves it with RESULT_CANCELED.
 */
public abstract class QBU_ListFolderActivity extends QBU_Toolbar {

    protected abstract Fragment getFileListFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment fragment = getFileListFragment();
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
