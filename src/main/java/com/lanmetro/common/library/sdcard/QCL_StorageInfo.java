package com.lanmetro.common.library.sdcard;

/** One mounted storage volume. */
public class QCL_StorageInfo {
    public String mAbsolutePath = "";
    public String mUUID = "";
    /** "Yes" for a removable volume such as an SD card, else "No". */
    public String mIsRemovable = "No";
}
