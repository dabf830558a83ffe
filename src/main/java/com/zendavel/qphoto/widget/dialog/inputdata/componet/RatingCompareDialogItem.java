/*
 * Rating value plus a compare code. Unlike the other compare items, the code starts at
 * COMPARE_FLAG_EQUAL, and resetData is not overridden, so a reset keeps the current code.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_EQUAL;

public class RatingCompareDialogItem extends RatingSelectDialogItem implements CompareConditionDialogInterface {
    public int compareType = COMPARE_FLAG_EQUAL;

    public RatingCompareDialogItem(String title, float rating) {
        super(title, rating);
    }

    /**
     * The parent copy keeps the rating and the initialized flag; then the compare code is copied.
     */
    public RatingCompareDialogItem(RatingCompareDialogItem item) {
        super(item);
        compareType = item.getCompareType();
    }

    public RatingCompareDialogItem(String title) {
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
}
