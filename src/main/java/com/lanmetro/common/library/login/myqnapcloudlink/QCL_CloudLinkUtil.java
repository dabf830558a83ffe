package com.lanmetro.common.library.login.myqnapcloudlink;

/**
 * Texts about connections that go through the cloud-link tunnel.
 */
public class QCL_CloudLinkUtil {

    /**
     * What a login shows instead of the address when it reaches the NAS through the tunnel's
     * local end. The tunnel's version and connection type do not change the text.
     */
    public static String getConnectTypeDisplayString(int version, int connectType) {
        return "Cloud link";
    }
}
