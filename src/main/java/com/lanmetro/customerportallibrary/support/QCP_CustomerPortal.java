package com.lanmetro.customerportallibrary.support;

import android.app.Activity;
import android.app.AlertDialog;

import com.zendavel.qphoto.R;

/**
 * Plain stand-in for the maker's help-desk (customer portal) library, which this project does not
 * rebuild: start shows the NAS details that a support request would carry, and says that the help
 * desk is not part of this build.
 */
public class QCP_CustomerPortal {
    private final int mAppType;
    private String mFirmware = "";
    private String mNasModel = "";
    private String mNasDisplay = "";
    private String mStationName = "";
    private String mStationVersion = "";

    public QCP_CustomerPortal(int appType) {
        mAppType = appType;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public void setNasModel(String nasModel) {
        mNasModel = nasModel;
    }

    public void setNasDisplay(String nasDisplay) {
        mNasDisplay = nasDisplay;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    public void setStationVersion(String stationVersion) {
        mStationVersion = stationVersion;
    }

    public void start(Activity activity) {
        String details = activity.getString(R.string.qcp_customer_portal_details, mNasDisplay, mNasModel, mFirmware,
                mStationName, mStationVersion, mAppType);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.qbu_customer_portal)
                .setMessage(details)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
