/*
 * Shows the software update page: when the view is created it runs the update check on a
 * background thread, then posts the string result to the main thread. There it sets the status
 * text and, when the result holds a link, shows a download button that opens that link. Subclasses
 * supply the application name passed to the check.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.R;

/**
 * The software update page: checks the release list (QBW_SoftwareUpdateManager) when shown and
 * says whether a newer version exists, with a button to download it.
 */
public abstract class QBW_SoftwareUpdateFragment extends QBU_BaseFragment {

    /** The application name to look up in the release list; empty for the package name. */
    protected abstract String getApplicationName();

    protected abstract String getNewVersion();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbw_software_update;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbw_software_update);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView status = view.findViewById(R.id.qbw_software_update_status);
        Button download = view.findViewById(R.id.qbw_software_update_download);
        status.setText(R.string.qbw_checking_update);
        // Taken here on the main thread while the fragment is attached, because requireContext
        // throws once it is detached and the background check runs later.
        Context context = requireContext().getApplicationContext();
        // Bound to the main looper so that the view updates posted below run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result = QBW_SoftwareUpdateManager.checkSoftwareUpdateStatus(context, getApplicationName());
            handler.post(() -> {
                // The check can finish after the user has left the page, and getString would then
                // throw because no context is attached.
                if (!isAdded()) {
                    return;
                }
                // Any result containing "http" is taken as the download address and opened as is.
                // A result of exactly "0" means no update. Anything else, an empty string
                // included, is reported as a failed check.
                if (result.contains("http")) {
                    status.setText(getString(R.string.qbw_new_version_available, QBW_SoftwareUpdateManager.getNewVersion()));
                    download.setVisibility(View.VISIBLE);
                    download.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result))));
                } else if (result.equals("0")) {
                    status.setText(R.string.qbw_no_update);
                } else {
                    status.setText(R.string.qbw_update_check_failed);
                }
            });
        }).start();
    }
}
