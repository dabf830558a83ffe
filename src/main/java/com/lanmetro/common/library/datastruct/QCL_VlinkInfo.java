package com.lanmetro.common.library.datastruct;

/**
 * The app's registration with the cloud service, as the app's assets give it: package and app
 * name, the OAuth redirect URL, app id and key, and the version of the account-info request.
 */
public class QCL_VlinkInfo {
    public String mAppPackageName = "";
    public String mAppName = "";
    public String mRedUrl = "";
    public String mAppId = "";
    public String mAppKey = "";
    public int mFetchQidInfoVerion = 3;
}
