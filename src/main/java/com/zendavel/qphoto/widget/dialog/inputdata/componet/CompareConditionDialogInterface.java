/*
 * Read and write a compare code on a dialog item.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public interface CompareConditionDialogInterface {
    void setCompareType(int type);
    int getCompareType();
}
