/*
 * Subclasses the library software-update fragment and gives every overridden hook an empty body or
 * a fixed result. It reports no options menu, leaves back presses unhandled and returns empty
 * subtitle, application-name and new-version strings. Its init reports success without touching
 * the container.
 */
package com.zendavel.qphoto.setting;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment {
    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected boolean init(ViewGroup container) {
        // Returns true without adding any view to the container.
        return true;
    }

    @Override
    protected String getApplicationName() {
        return "";
    }

    @Override
    protected String getNewVersion() {
        return "";
    }
}
