package com.lanmetro.common.library.datastruct;

/** The CUID and first MAC address a NAS reports, which tell one NAS from another. */
public class QCL_CuidInfo {
    private String mCuid = "";
    private String mMac0 = "";

    public void setCuid(String cuid) {
        mCuid = (cuid != null) ? cuid : "";
    }

    public void setMac0(String mac0) {
        mMac0 = (mac0 != null) ? mac0 : "";
    }
}
