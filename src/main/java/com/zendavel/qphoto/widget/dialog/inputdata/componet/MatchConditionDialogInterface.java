/*
 * Read and write a match code on a dialog item.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public interface MatchConditionDialogInterface {
    void setMatchType(int type);
    int getMatchType();
}
