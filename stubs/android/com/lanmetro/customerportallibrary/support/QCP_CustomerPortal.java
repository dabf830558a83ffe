package com.lanmetro.customerportallibrary.support;

import android.content.Context;
import android.widget.Toast;

import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the maker's customer portal library, which opens its online support service; that
 * service is not part of this project. start logs the details that would be sent and says so.
 */
public class QCP_CustomerPortal {
    private final int mType;
    private String mFirmware, mNasModel, mNasDisplay, mStationName, mStationVersion;

    public QCP_CustomerPortal(int type) {
        mType = type;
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

    public void start(Context context) {
        DebugLog.log("[customer portal] type " + mType + ", firmware " + mFirmware + ", model " + mNasModel + ", display "
                + mNasDisplay + ", station " + mStationName + " " + mStationVersion);
        Toast.makeText(context, "Customer portal is not available", Toast.LENGTH_SHORT).show();
    }
}
