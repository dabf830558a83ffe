/*
 * Stores a file size as an integer and a unit string, with no conversion between units.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.UNIT_KILO_BYTE;

public class FileSizeInputDialogItem extends BaseDialogItem {
    public int value = 0;
    public String unit = UNIT_KILO_BYTE;

    public FileSizeInputDialogItem(String title, int value, String unit) {
        super(title);
        this.value = value;
        this.unit = unit;
        initialized = true;
    }

    public FileSizeInputDialogItem(FileSizeInputDialogItem item) {
        super(item.title);
        value = item.value;
        unit = item.unit;
        initialized = item.isDataInitialized();
    }

    public FileSizeInputDialogItem(String title) {
        super(title);
    }

    /**
     * For example, value 5 with unit "MB" gives "5 MB".
     */
    @Override
    public String getLogString() {
        return "" + value + " " + unit;
    }

    /**
     * Clears the flag and returns to the default 0 in kilobytes.
     */
    @Override
    public void resetData() {
        super.resetData();
        value = 0;
        unit = UNIT_KILO_BYTE;
    }
}
