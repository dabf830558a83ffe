package com.lanmetro.base.ui.activity.preference;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.fix.PreferenceFragmentCompat;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * A settings page under the toolbar: the root preference screen (getRootPreferenceFragment) goes
 * into the main container, titled getSettingTittle. A preference that names a fragment is handed
 * to onPreferenceStartFragment by QBU_PreferenceFragment; sub-pages go on the back stack.
 */
public abstract class QBU_PreferenceActivity extends QBU_Toolbar {

    protected abstract PreferenceFragmentCompat getRootPreferenceFragment();

    /** The string resource of the page title. */
    protected abstract int getSettingTittle();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setTitle(getSettingTittle());
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            refreshRootFragment();
        }
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /** Puts a new root preference screen in the main container. */
    public void refreshRootFragment() {
        replaceFragmentToMainContainer(getRootPreferenceFragment(), false);
    }

    /**
     * @return true when the page has opened what the preference names
     */
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        return false;
    }

    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        return false;
    }
}
