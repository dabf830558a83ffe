/*
 * String version of the single-select item. Each constructor only passes its arguments to the
 * matching parent constructor, so the chosen index and log text work as in the parent.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.util.ArrayList;

public class ListTextSingleSelectDialogItem extends ListSingleSelectDialogItem<String> {

    public ListTextSingleSelectDialogItem(String title, ArrayList<String> selectableList) {
        super(title, selectableList);
    }

    public ListTextSingleSelectDialogItem(String title) {
        super(title);
    }

    public ListTextSingleSelectDialogItem(ListSingleSelectDialogItem<String> data){
        super(data);
    }
}
