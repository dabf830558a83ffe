package com.lanmetro.common.library.sdcard;

import android.net.Uri;

/** A folder the user granted the app write access to, through the system folder picker. */
public class QCL_ExternalStoragePermissionInfo {
    public String mAbsolutePath = "";
    public Uri mTreeUri = null;
}
