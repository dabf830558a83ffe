/*
 * Wraps a single on/off flag as the integer 1 or 0 inside a nested GlobalInfo, read through
 * getHf_enable; neither object can change after construction.
 */
package com.zendavel.qdk.qtshttp.system.qmediacs;

/**
 * State of the multimedia console; hf_enable is 1 when it is on.
 */
public class MCStatusResult {
    private final GlobalInfo mGlobalInfo;

    public MCStatusResult(boolean enabled) {
        mGlobalInfo = new GlobalInfo(enabled ? 1 : 0);
    }

    public GlobalInfo getGlobalInfo() {
        return mGlobalInfo;
    }

    public static class GlobalInfo {
        private final int mHfEnable;

        GlobalInfo(int hfEnable) {
            mHfEnable = hfEnable;
        }

        public int getHf_enable() {
            return mHfEnable;
        }
    }
}
