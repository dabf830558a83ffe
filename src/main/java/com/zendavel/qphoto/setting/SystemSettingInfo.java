/*
 * Holds a background-music order string that starts as "seq". isBGMSeq is true only while it still
 * equals that marker; a null order gives false.
 */
package com.zendavel.qphoto.setting;

public class SystemSettingInfo {

    private String mBgmOrder;
    private final String BGM_SEQ = "seq";

    public String getBgmOrder() {
        return mBgmOrder;
    }

    public void setBgmOrder(String order) {
        this.mBgmOrder = order;
    }

    public boolean isBGMSeq(){
        return BGM_SEQ.equals(mBgmOrder);
    }

    public SystemSettingInfo() {
        mBgmOrder = BGM_SEQ;
    }

}
