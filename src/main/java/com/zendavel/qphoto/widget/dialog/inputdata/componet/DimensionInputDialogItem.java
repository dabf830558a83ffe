/*
 * Stores a width and height in pixels-agnostic integers, with 0 by 0 meaning unset.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public class DimensionInputDialogItem extends BaseDialogItem {
    public int width = 0;
    public int height = 0;

    public DimensionInputDialogItem(String title, int width, int height) {
        super(title);
        this.width = width;
        this.height = height;

        initialized = true;
    }

    public DimensionInputDialogItem(DimensionInputDialogItem item) {
        super(item.title);

        width = item.width;
        height = item.height;

        initialized = item.isDataInitialized();
    }

    public DimensionInputDialogItem(String title) {
        super(title);
    }

    /**
     * For example, width 640 and height 480 give "640 X 480".
     */
    @Override
    public String getLogString() {
        return "" + width + " X " + height;
    }

    /**
     * Clears the flag and sets both sizes back to 0.
     */
    @Override
    public void resetData() {
        super.resetData();
        width = 0;
        height = 0;
    }
}
