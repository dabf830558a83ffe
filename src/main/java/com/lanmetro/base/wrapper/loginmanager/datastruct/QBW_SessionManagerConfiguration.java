package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;

/**
 * How QBW_SessionManager logs in: with which API, whom it tells about progress, and whether a
 * NAS may redirect the login to another address.
 */
public class QBW_SessionManagerConfiguration {
    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthAPI;
    private final QBW_LoginStatusListener mStatusListener;
    private final boolean mSupportRedirect;

    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthAPI = builder.mAuthAPI;
        mStatusListener = builder.mStatusListener;
        mSupportRedirect = builder.mSupportRedirect;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthAPI() {
        return mAuthAPI;
    }

    public QBW_LoginStatusListener getStatusListener() {
        return mStatusListener;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthAPI = null;
        private QBW_LoginStatusListener mStatusListener = null;
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            mAuthAPI = authAPI;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener statusListener) {
            mStatusListener = statusListener;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
