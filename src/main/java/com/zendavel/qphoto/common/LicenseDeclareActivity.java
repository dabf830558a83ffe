/*
 * Lists the open-source libraries in LIBRARIES by their display names. A tap opens a dialog whose
 * WebView loads that library's licence from the URL QBU_LicenseDefine gives. The list is built in
 * initMainFrameControl, the base page's set-up hook, and Up closes the page while no fragment is
 * stacked.
 */
package com.zendavel.qphoto.common;

import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.lanmetro.base.ui.activity.license.QBU_LicenseDefine;

/**
 * The licence page: the open-source libraries the app is built with; a tap shows the licence of
 * one (QBU_LicenseDefine gives its name and text).
 */
public class LicenseDeclareActivity extends BaseActivity {
    /**
     * The order here is the order on screen, and a row's position indexes back into this array.
     */
    private static final int[] LIBRARIES = {
            QBU_LicenseDefine.QBU_THIRDPARTY_ANDROIDX_ANNOTATION,
            QBU_LicenseDefine.QBU_THIRDPARTY_ANDROIDX_BIOMETRIC,
            QBU_LicenseDefine.QBU_THIRDPARTY_ANDROIDX_LIFECYCLE,
            QBU_LicenseDefine.QBU_THIRDPARTY_ANDROIDX_MEDIAROUTER,
            QBU_LicenseDefine.QBU_THIRDPARTY_ANDROIDX_RECYCLERVIEW,
            QBU_LicenseDefine.QBU_THIRDPARTY_BUMPTECH_GLIDE,
            QBU_LicenseDefine.QBU_THIRDPARTY_SQUAREUP_OKHTTP,
            QBU_LicenseDefine.QBU_THIRDPARTY_OTTO,
            QBU_LicenseDefine.QBU_THIRDPARTY_SCALE_IMAGE_VIEW};

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_license_declare;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setTitle(R.string.license);
        setHomeAsUpAtZeroStack(true);
        // names runs parallel to LIBRARIES, so row i shows the display string of LIBRARIES[i], and
        // the click handler reuses names[position] as the dialog title.
        String[] names = new String[LIBRARIES.length];
        for (int i = 0; i < LIBRARIES.length; i++) {
            names[i] = QBU_LicenseDefine.getDisplayString(LIBRARIES[i]);
        }
        ListView list = findViewById(R.id.license_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A new WebView is made per tap, so each dialog loads only the licence that was
            // tapped.
            WebView text = new WebView(this);
            text.loadUrl(QBU_LicenseDefine.getLicenseUrl(LIBRARIES[position]));
            new AlertDialog.Builder(this).setTitle(names[position]).setView(text).setPositiveButton(R.string.ok, null).show();
        });
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        // False leaves Back to the default handling.
        return false;
    }
}
