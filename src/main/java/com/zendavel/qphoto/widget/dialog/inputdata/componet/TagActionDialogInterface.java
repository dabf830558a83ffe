/*
 * Read and write a tag mode on a dialog item.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public interface TagActionDialogInterface {
    void setTagType(int type);
    int getTagType();
}
