/*
 * Shows the app's About screen on top of the shared about activity base class and supplies
 * QphotoAboutFragment as its content. createIntent puts the server and station details into the
 * intent as extras, and onCreate copies them into fields. The QBU_INASDetailInfo getters return
 * those fields, which lets the fragment read them from its activity.
 */
package com.zendavel.qphoto.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

public class QphotoAboutActivity extends QBU_AboutWithToolbar implements QBU_INASDetailInfo {

    public static Intent createIntent(Context context){
        return new Intent(context, QphotoAboutActivity.class);
    }
    /**
     * The extra keys here must match the ones read back in onCreate, one for each string.
     */
    public static Intent createIntent(Context context, String firmwareVersion, String nasModel, String nasDisplayName, String stationName , String stationVersion){
        Intent intent = new Intent(context, QphotoAboutActivity.class);
        intent.putExtra("key_firmware_version", firmwareVersion);
        intent.putExtra("key_nas_model", nasModel);
        intent.putExtra("key_nas_display", nasDisplayName);
        intent.putExtra("key_station_name", stationName);
        intent.putExtra("key_station_version" , stationVersion);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as null, so an activity started through the one-argument
        // createIntent returns null from every getter.
        firmWareVersion = getIntent().getStringExtra("key_firmware_version");
        nasModel = getIntent().getStringExtra("key_nas_model");
        nasDisplayName = getIntent().getStringExtra("key_nas_display");
        stationName = getIntent().getStringExtra("key_station_name");
        stationVersion = getIntent().getStringExtra("key_station_version");
    }

    @Override
    protected Fragment getAboutFragment() {
        return new QphotoAboutFragment();
    }

    /**
     * The getters read these fields and nothing else; they stay null until onCreate has run.
     */
    String firmWareVersion;
    String nasModel;
    String nasDisplayName;
    String stationName;
    String stationVersion;
    @Override
    public String getFirmwareVersion() {
        return firmWareVersion;
    }

    @Override
    public String getNASModel() {
        return nasModel;
    }

    @Override
    public String getNASDisplay() {
        return nasDisplayName;
    }

    @Override
    public String getStationName() {
        return stationName;
    }

    @Override
    public String getStationVersion() {
        return stationVersion;
    }
}
