/*
 * Opens the shared developer screen for this app. createIntent adds the server and station details
 * as extras. getDevelopFragment builds the develop fragment with a customer portal callback, and
 * getAutoTestLoginFragment supplies the auto-test login screen.
 */
package com.zendavel.qphoto.setting;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopActivity;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.wrapper.autotest.QBW_AutoTestLoginFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;

public class QphotoDevelopActivity extends QBU_DevelopActivity {
    @Override
    protected boolean processBackPressed() {
        return false;
    }

    public static Intent createIntent(Context context){
        return new Intent(context, QphotoDevelopActivity.class);
    }

    /**
     * QCL_Server is put in with putExtra, which Intent accepts only for a Serializable or
     * Parcelable value.
     */
    public static Intent createIntent(Context context, QCL_Server server , String stationName, String stationVersion){
        Intent intent = new Intent(context, QphotoDevelopActivity.class);
        intent.putExtra("key_server" , server);
        intent.putExtra("key_station_name" , stationName);
        intent.putExtra("key_station_version" , stationVersion);
        return intent;
    }
    @Override
    protected Fragment getDevelopFragment() {
        // server, stationName and stationVersion are not declared in this class, so they come from
        // the base class. They are read when the portal starts, not when the fragment is built.
        QBU_DevelopFragment.OnCustomerPortal onCustomerPortal = new QBU_DevelopFragment.OnCustomerPortal() {
            @Override
            public void onStart() {
                try {
                    QCP_CustomerPortal customerPortal = new QCP_CustomerPortal(2);
                    // With no server, the portal starts with only its type and no device details;
                    // the station values are skipped as well.
                    if(server!=null) {
                        customerPortal.setFirmware(server.getFWversion());
                        customerPortal.setNasModel(server.getModelName());
                        customerPortal.setNasDisplay(server.getDisplayModelName());
                        customerPortal.setStationName(stationName);
                        customerPortal.setStationVersion(stationVersion);
                    }
                    customerPortal.start(QphotoDevelopActivity.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        QBU_DevelopFragment developFragment = new QBU_DevelopFragment();
        developFragment.enableCustomerPortal( onCustomerPortal );
        return developFragment;
    }

    @Override
    protected Fragment getAutoTestLoginFragment() {
        return new QBW_AutoTestLoginFragment();
    }
}
