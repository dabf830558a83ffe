package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;

/**
 * Stand-in for the app's identity towards the vendor's cloud-link service. The app id, key and redirect URL
 * that the service issues to each app are not part of this project, so they stay empty and the
 * cloud-link service declines them; the rest comes from the installed app.
 */
public class QCL_VlinkInfoHelper {
    public static QCL_VlinkInfo loadDataFromAsset(Context context) {
        QCL_VlinkInfo info = new QCL_VlinkInfo();
        info.mAppPackageName = QCL_HelperUtil.getVlinkAppPackageName(context);
        info.mAppName = QCL_HelperUtil.getApplicationName(context);
        return info;
    }
}
