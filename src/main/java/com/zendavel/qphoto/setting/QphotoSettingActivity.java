/*
 * Settings activity that supplies a QphotoSettingFragment as its root and routes preference clicks
 * by key. The music and developer entries open separate activities, while region, camera and
 * user-experience settings swap a fragment into the main container through switchContent. The
 * developer screen is started for result, and the result callback tells the stored root fragment
 * to refresh its developer preference. A station version read from the launching intent in
 * initMainFrameControl is passed on to the developer screen.
 */
package com.zendavel.qphoto.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.fix.PreferenceFragmentCompat;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.setting.camera.CameraSettingFragment;
import com.lanmetro.base.ui.activity.preference.QBU_PreferenceActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionFragment;
import com.lanmetro.base.ui.activity.startupwizard.userexperience.QBU_UserExperienceFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QphotoSettingActivity extends QBU_PreferenceActivity {
    /**
     * Kept from getRootPreferenceFragment so onActivityResult can reach the fragment; it stays
     * null until that method runs.
     */
    QphotoSettingFragment settingFragment = null;
    /**
     * Request code for the developer screen; onActivityResult matches it to refresh the fragment
     * instead of passing the result to the superclass.
     */
    protected static final int REQUEST_DEVELOP_MODE = 30;
    String stationVersion;
    @Override
    protected PreferenceFragmentCompat getRootPreferenceFragment()
    {
        settingFragment = new QphotoSettingFragment();
        return settingFragment;
    }

    @Override
    protected boolean processBackPressed(){
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any resultCode, a cancelled result included, and the returned data is not read.
        if(requestCode == REQUEST_DEVELOP_MODE){
            if(settingFragment != null)
                settingFragment.modifyDevelopPreference();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        boolean result = super.initMainFrameControl(savedInstanceState);
        if(!result){
            return false;
        }
        // Read only after the base setup succeeds, and null when the extra is absent.
        stationVersion = getIntent().getStringExtra("key_station_version");
        return true;
    }

    public void switchContent(Fragment fragment, boolean anim){
        replaceFragmentToMainContainer(fragment, anim);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragmentCompat,Preference pref) {
        DebugLog.log("[Qphoto]---SystemSettingActivity onPreferenceStartFragment() pref.getKey():" + pref.getKey());
        if (pref.getKey().equals("bgm")){
            // The music picker opens only when this check passes, and loadBGMList is set only in
            // that case.
            if (Utils.checkDownloadStatus(this, true)) {
                Intent intent = new Intent(this, PickBGMActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.rl1,R.anim.rl2);
                CommonResource.loadBGMList = true;
            }
        }else if (pref.getKey().equals("develop_mode")){
            // The intent's server extra wins; otherwise the first saved server is used, and a null
            // or empty list leaves server null.
            QCL_Server server = getIntent().getParcelableExtra("server");
            if(server == null){
                ArrayList<QCL_Server> serverList = QPhotoManager.getServerController(this).getServerList();
                if(serverList != null && serverList.size() > 0) {
                    server = serverList.get(0);
                }

            }

            // Both branches use REQUEST_DEVELOP_MODE. With a server, createIntent also carries the
            // fixed name PhotoStation and stationVersion, which may be null.
            if(server == null) {
                DebugLog.log("1209 server = null");
                Intent intent = new Intent();
                intent.setClass(this, QphotoDevelopActivity.class);
                startActivityForResult(intent, REQUEST_DEVELOP_MODE);
            }else{
                DebugLog.log("1209 server = "+server.getHost());
                Intent intent = QphotoDevelopActivity.createIntent(this, server, "PhotoStation", stationVersion);
                startActivityForResult(intent, REQUEST_DEVELOP_MODE);
            }

        }else if (pref.getKey().equals("region_setting")){
            QBU_RegionFragment regionFragment = new QBU_RegionFragment();
            switchContent(regionFragment, true);
        }else if (pref.getKey().equals("camera_setting")){
            CameraSettingFragment cameraFragment = new CameraSettingFragment();
            switchContent(cameraFragment, true);
        }
        else if (pref.getKey().equals("user_experience_setting")){
            QBU_UserExperienceFragment userExperienceFragment = new QBU_UserExperienceFragment();
            switchContent(userExperienceFragment, true);
        }
        // False is returned for every key, the handled ones included.
        return false;
    }

    @Override
    protected int getSettingTittle() {
        return R.string.settings;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        return false;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        // Only logs the superclass answer and returns it unchanged.
        boolean result = super.shouldShowRequestPermissionRationale(permission);
        Log.i("Hk 0716", "activity shouldShowRequestPermissionRationale : " + result);
        return result;
    }


}
