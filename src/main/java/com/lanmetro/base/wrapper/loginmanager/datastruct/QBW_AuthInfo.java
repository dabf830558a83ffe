package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * What one login attempt needs: the server, the addresses to try in order, who to tell about
 * progress and the cloud-link state of the server.
 */
public class QBW_AuthInfo {
    private final QCL_Server mServer;
    private final ArrayList<QCL_IPInfoItem> mIPInfoList;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final VlinkController1_1 mVlinkController;

    private QBW_AuthInfo(Builder builder) {
        mServer = builder.mServer;
        mIPInfoList = builder.mIPInfoList;
        mLoginStatusListener = builder.mLoginStatusListener;
        mVlinkController = builder.mVlinkController;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    /**
     * Whether a NAS that turns out to be another one (CUID mismatch) lets the login go on with the
     * next address. It does not: the login manager orders and retries the addresses itself.
     */
    public boolean isAutoTryNextMethod() {
        return false;
    }

    public static class Builder {
        private QCL_Server mServer = null;
        private ArrayList<QCL_IPInfoItem> mIPInfoList = null;
        private QBW_LoginStatusListener mLoginStatusListener = null;
        private VlinkController1_1 mVlinkController = null;

        public Builder(Context context) {
        }

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        public Builder setIPInfoList(ArrayList<QCL_IPInfoItem> ipInfoList) {
            mIPInfoList = ipInfoList;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener listener) {
            mLoginStatusListener = listener;
            return this;
        }

        public Builder setVlinkController(VlinkController1_1 vlinkController) {
            mVlinkController = vlinkController;
            return this;
        }

        /**
         * Whether the addresses still have to be probed. The login manager probes them itself and
         * passes false, so a login goes straight to the addresses it is given.
         */
        public Builder setCheckUrl(boolean checkUrl) {
            return this;
        }

        public QBW_AuthInfo build() {
            return new QBW_AuthInfo(this);
        }
    }
}
