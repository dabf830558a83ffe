package com.lanmetro.camera2lib;

import androidx.preference.fix.PreferenceFragmentCompat;

import com.lanmetro.base.ui.activity.preference.QBU_PreferenceActivity;

/**
 * Camera settings opened from the camera's top bar. The screen is the one the host app hands
 * QCamera2; it reads the NAS from the CURRENT_SERVER extra of this activity.
 */
public class CameraSettingActivity extends QBU_PreferenceActivity {

    @Override
    protected PreferenceFragmentCompat getRootPreferenceFragment() {
        return QCamera2.getInstance(this).getSettingFragment();
    }

    @Override
    protected int getSettingTittle() {
        return R.string.str_camera_setting_title;
    }
}
