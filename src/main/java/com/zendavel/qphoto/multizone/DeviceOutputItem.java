/*
 * Holds one row of the device output list, either a titled header or a device entry told apart by
 * viewType, plus the selection and refreshing flags that the adapter reads when binding.
 */
package com.zendavel.qphoto.multizone;

import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

public class DeviceOutputItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_COUNT = 2;
    public String tittleString;
    public QCL_RenderDeviceInfo device;
    public boolean isSelect = false;
    public boolean isRefreshing = false;

    public int viewType;

    /**
     * Constructors are package-private, so rows are only built within this package.
     */
    DeviceOutputItem(String titleString) {
        this.tittleString = titleString;
        this.viewType = TYPE_HEADER;
    }

    DeviceOutputItem(QCL_RenderDeviceInfo device) {
        this.viewType = TYPE_CONTENT;
        this.device = device;
    }

    public boolean hasRefreshBtn(){
        if(viewType == TYPE_HEADER){
            // Every header shows a refresh button except the one titled exactly "Selected output
            // device"; device rows never do.
            return !tittleString.equals("Selected output device");
        }

        return false;
    }
}
