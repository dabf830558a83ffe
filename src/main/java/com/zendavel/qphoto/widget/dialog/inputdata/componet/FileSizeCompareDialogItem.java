/*
 * File size value plus a compare code, which defaults to COMPARE_FLAG_NONE and goes back to it on
 * reset.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_NONE;

public class FileSizeCompareDialogItem extends FileSizeInputDialogItem implements CompareConditionDialogInterface {
    public int compareType = COMPARE_FLAG_NONE;

    public FileSizeCompareDialogItem(String title, int value, String unit) {
        super(title, value, unit);
    }

    /**
     * Uses the parent copy constructor, so the source's initialized flag, value and unit are all
     * carried over.
     */
    public FileSizeCompareDialogItem(FileSizeCompareDialogItem data) {
        super(data);
        compareType = data.getCompareType();
    }

    public FileSizeCompareDialogItem(String title) {
        super(title);
    }

    @Override
    public void setCompareType(int type) {
        compareType = type;
    }

    @Override
    public int getCompareType() {
        return compareType;
    }

    /**
     * The parent reset sets the value back to 0 KB; then the compare code is cleared.
     */
    @Override
    public void resetData() {
        super.resetData();
        compareType = COMPARE_FLAG_NONE;
    }
}
