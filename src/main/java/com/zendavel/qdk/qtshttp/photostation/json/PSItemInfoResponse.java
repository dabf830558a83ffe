package com.zendavel.qdk.qtshttp.photostation.json;

/**
 * State of one photo or video on the NAS; status 0 when found.
 */
public class PSItemInfoResponse {
    public int status = -1;
    public ItemInfo info = new ItemInfo();

    public int getStatus() {
        return status;
    }

    public static class ItemInfo {
        public String id = "";
        public String Orientation = "";
        public String DateModified = "";
        /**
         * 1, 16 or 17 once the NAS has indexed the item.
         */
        public int ScannedFlag = 0;
    }
}
