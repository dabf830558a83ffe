/*
 * Holds a float rating, with RATTING_UNDEFINED (0) meaning none has been chosen.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.RATTING_UNDEFINED;

public class RatingSelectDialogItem extends BaseDialogItem {
    public float rating = RATTING_UNDEFINED;

    /**
     * Marks the item initialized even when the rating passed in is 0.
     */
    public RatingSelectDialogItem(String title, float rating) {
        super(title);

        this.rating = rating;
        initialized = true;
    }

    public RatingSelectDialogItem(RatingSelectDialogItem item) {
        super(item.title);
        rating = item.rating;

        initialized = item.isDataInitialized();
    }

    public RatingSelectDialogItem(String title) {
        super(title);
    }

    /**
     * Clears the flag and puts the rating back to the undefined value, 0.
     */
    @Override
    public void resetData() {
        super.resetData();
        rating = RATTING_UNDEFINED;
    }
}
