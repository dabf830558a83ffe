/*
 * String version of the multi-select item. Each constructor only passes its arguments to the
 * matching parent constructor, so selection, copying and logging all work as in the parent.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.util.ArrayList;

public class ListTextMultiSelectDialogItem extends ListMultiSelectDialogItem<String> {

    public ListTextMultiSelectDialogItem(String title, ArrayList<String> selectableList) {
        super(title, selectableList);
    }

    public ListTextMultiSelectDialogItem(String title) {
        super(title);
    }

    public ListTextMultiSelectDialogItem(ListMultiSelectDialogItem<String> data) {
        super(data);
    }
}
