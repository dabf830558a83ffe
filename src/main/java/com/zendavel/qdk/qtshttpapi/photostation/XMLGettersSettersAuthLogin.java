package com.zendavel.qdk.qtshttpapi.photostation;

import java.util.ArrayList;

/**
 * Values read from an authLogin.cgi answer by XMLHandlerAuthLogin.
 */
public class XMLGettersSettersAuthLogin {
    private ArrayList<String> mFwVersion = new ArrayList<>();

    /**
     * The firmware versions in document order; the first is the NAS's own.
     */
    public ArrayList<String> getFwVersion() {
        return mFwVersion;
    }
}
