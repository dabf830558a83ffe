/*
 * Builds the About page in two steps of the fragment's lifecycle. init fills the logo and the
 * version line and sets the tap counter on the version. onViewCreated then turns the ids in
 * mAboutItems into rows, and each row's tap goes through onAboutItemClick to a subclass hook, a
 * pushed fragment or a dialog. The item list is read once, when the view is created, so
 * setAboutItemsSupported has to run before that, for example from the subclass's init. Ids with no
 * title are skipped both when rows are built and when taps are handled.
 */
package com.lanmetro.base.ui.activity.about;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * The About page: the app's logo, name and version, and a row for each supported item
 * (setAboutItemsSupported): software update, tutorial, requirements, disclaimer, licences and
 * the customer portal. Ten taps on the version turn the debug mode on.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment {
    /**
     * The item ids are negative and distinct. getItemTitle and onAboutItemClick switch on these
     * exact values, so a new id needs a case in both.
     */
    public static final int ITEM_SOFTWARE_UPDATE = -1000;
    public static final int ITEM_TUTORIAL = -1001;
    public static final int ITEM_REQUIREMENT = -1002;
    public static final int ITEM_DISCLAIMER = -1003;
    public static final int ITEM_LICENSE = -1004;
    public static final int ITEM_CUSTOMER_PORTAL = -1005;
    /** Taps on the version that turn the debug mode on. */
    private static final int DEBUG_CLICK_COUNT = 10;

    /**
     * Counts taps on the version line for the life of this fragment instance. It is never reset,
     * so only the tenth tap turns debug mode on and later taps do nothing more.
     */
    protected int nClickCounter = 0;
    /**
     * By default all six items show in this order. onViewCreated reads the array as it stands at
     * that moment.
     */
    private int[] mAboutItems = {ITEM_SOFTWARE_UPDATE, ITEM_TUTORIAL, ITEM_REQUIREMENT, ITEM_DISCLAIMER, ITEM_LICENSE, ITEM_CUSTOMER_PORTAL};

    protected abstract Fragment getSoftwareUpdateFragment();

    protected abstract Class<?> getSoftwareUpdateClass();

    protected abstract Fragment getTutorialFragment();

    protected abstract Class<?> getTutorialClass();

    /** Text added under the disclaimer, or null. */
    protected abstract String getDisclaimerAppendString();

    /** The asset shown as the requirements. */
    protected abstract String getRequirementFileName();

    protected abstract String getLinkAppName();

    protected abstract void showLicensePage();

    protected abstract int getLogoId();

    /** Opens the customer portal of the given type; true when it was opened. */
    protected abstract boolean useCustomerPortal(int type);

    /** The items to show, in this order; ids this page does not know are left out. */
    protected void setAboutItemsSupported(int[] items) {
        // The given array is stored as is. A duplicate id gives a duplicate row, and a call made
        // after the view exists changes nothing on screen.
        mAboutItems = items;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_about;
    }

    @Override
    protected boolean init(ViewGroup container) {
        ((ImageView) container.findViewById(R.id.qbu_about_logo)).setImageResource(getLogoId());
        TextView version = container.findViewById(R.id.qbu_about_version);
        // If the package lookup throws, the error is logged and the version line keeps its layout
        // text. The tap listener below is still set.
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            version.setText(getString(R.string.qbu_about_version, info.versionName));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        version.setOnClickListener(v -> {
            // The pre-increment compares the new count: taps 1 to 9 do nothing, tap 10 enables
            // debug mode and shows the toast, and from tap 11 on this branch is skipped.
            if (++nClickCounter == DEBUG_CLICK_COUNT) {
                DebugLog.setEnable(requireContext(), true);
                Toast.makeText(requireContext(), R.string.qbu_debug_mode_on, Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass's init sets the supported items, so the rows are built after it.
        LinearLayout items = view.findViewById(R.id.qbu_about_items);
        for (int item : mAboutItems) {
            // A title of 0 marks an unknown id. Such ids are left out rather than given an empty
            // row.
            int title = getItemTitle(item);
            if (title != 0) {
                // The row is inflated without attaching and then added by hand, so it gets the
                // container's layout params.
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.qbu_about_item, items, false);
                row.setText(title);
                // The lambda captures this row's item id, so a tap goes to the item the row was
                // built for, whatever its position.
                row.setOnClickListener(v -> onAboutItemClick(item));
                items.addView(row);
            }
        }
    }

    private int getItemTitle(int item) {
        switch (item) {
            case ITEM_SOFTWARE_UPDATE:
                return R.string.qbu_software_update;
            case ITEM_TUTORIAL:
                return R.string.qbu_tutorial;
            case ITEM_REQUIREMENT:
                return R.string.qbu_requirements;
            case ITEM_DISCLAIMER:
                return R.string.qbu_disclaimer;
            case ITEM_LICENSE:
                return R.string.qbu_license;
            case ITEM_CUSTOMER_PORTAL:
                return R.string.qbu_help_feedback;
        }
        return 0;
    }

    private void onAboutItemClick(int item) {
        switch (item) {
            // This casts the hosting activity to QBU_Toolbar. The sub-page is pushed with true,
            // and the about host keeps such sub-pages on its back stack.
            case ITEM_SOFTWARE_UPDATE:
                ((QBU_Toolbar) requireActivity()).replaceFragmentToMainContainer(getSoftwareUpdateFragment(), true);
                break;
            case ITEM_TUTORIAL:
                ((QBU_Toolbar) requireActivity()).replaceFragmentToMainContainer(getTutorialFragment(), true);
                break;
            case ITEM_REQUIREMENT: {
                // A new WebView is made on each tap; it loads the named file from the app's assets
                // and becomes the dialog's content.
                WebView webView = new WebView(requireContext());
                webView.loadUrl("file:///android_asset/" + getRequirementFileName());
                new AlertDialog.Builder(requireContext()).setTitle(R.string.qbu_requirements).setView(webView)
                        .setPositiveButton(R.string.ok, null).show();
                break;
            }
            case ITEM_DISCLAIMER: {
                String text = getString(R.string.qbu_disclaimer_content);
                // The hook is called twice, once to test and once to append. When it returns a
                // string, the dialog shows the built-in text, a blank line, then that string.
                if (getDisclaimerAppendString() != null) {
                    text += "\n\n" + getDisclaimerAppendString();
                }
                new AlertDialog.Builder(requireContext()).setTitle(R.string.qbu_disclaimer).setMessage(text)
                        .setPositiveButton(R.string.ok, null).show();
                break;
            }
            case ITEM_LICENSE:
                showLicensePage();
                break;
            case ITEM_CUSTOMER_PORTAL:
                // Passes type 1 and ignores the boolean result, so this page does nothing more if
                // the portal does not open.
                useCustomerPortal(1);
                break;
        }
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_about);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }
}
