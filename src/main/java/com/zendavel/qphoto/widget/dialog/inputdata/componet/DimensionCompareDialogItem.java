/*
 * Dimension value plus a compare code, which defaults to COMPARE_FLAG_NONE and goes back to it on
 * reset.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_NONE;

public class DimensionCompareDialogItem extends DimensionInputDialogItem implements CompareConditionDialogInterface {
    public int compareType = COMPARE_FLAG_NONE;

    public DimensionCompareDialogItem(String title, int width, int height) {
        super(title, width, height);
    }

    /**
     * The copy goes through the width and height constructor, which sets initialized to true, so
     * the copy reports itself as initialized.
     */
    public DimensionCompareDialogItem(DimensionCompareDialogItem data) {
        super(data.title, data.width, data.height);
        compareType = data.getCompareType();
    }

    public DimensionCompareDialogItem(String title) {
        super(title);
    }

    @Override
    public void setCompareType(int type) {
        compareType = type;
    }

    /**
     * The parent reset sets width and height to 0 first; then the compare code is cleared.
     */
    @Override
    public void resetData() {
        super.resetData();
        compareType = COMPARE_FLAG_NONE;
    }

    @Override
    public int getCompareType() {
        return compareType;
    }
}
