package com.lanmetro.common.library.login;

/**
 * What identifies a NAS: its CUID, firmware version, model name and display model name. Empty
 * values are not known yet.
 */
public class QCL_NASRelatedInfo {
    private String mCuid = "";
    private String mFwVersion = "";
    private String mModelname = "";
    private String mDisplayModelname = "";

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    public String getFwVersion() {
        return mFwVersion;
    }

    public void setFwVersion(String fwVersion) {
        mFwVersion = fwVersion;
    }

    public String getModelname() {
        return mModelname;
    }

    public void setModelname(String modelname) {
        mModelname = modelname;
    }

    public String getDisplayModelname() {
        return mDisplayModelname;
    }

    public void setDisplayModelname(String displayModelname) {
        mDisplayModelname = displayModelname;
    }
}
