/*
 * Holds one chosen index into its own list of items, with -1 meaning no choice.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.util.ArrayList;

public class ListSingleSelectDialogItem<T> extends BaseDialogItem {
    public int selectIndex = -1;
    ArrayList<T> selectableList;

    /**
     * The items are copied, but the index stays -1, so the item is not yet initialized until
     * selectIndex is set.
     */
    public ListSingleSelectDialogItem(String title, ArrayList<T> selectableList) {
        super(title);
        this.selectableList = new ArrayList<>();
        this.selectableList.addAll(selectableList);
        initialized = true;
    }

    public ListSingleSelectDialogItem(ListSingleSelectDialogItem<T> item) {
        super(item.title);
        this.selectableList = new ArrayList<>();
        this.selectableList.addAll(item.getSelectableList());

        selectIndex = item.selectIndex;

        initialized = item.isDataInitialized();
    }

    public ListSingleSelectDialogItem(String title) {
        super(title);
        selectableList = new ArrayList<>();
    }

    /**
     * Requires both a chosen index and the base flag.
     */
    @Override
    public boolean isDataInitialized() {
        if (selectIndex == -1) {
            return false;
        }
        return super.isDataInitialized();
    }

    @Override
    public String getLogString() {
        // Falls back to the title line when the list is empty or the index is out of range.
        if (selectableList.size() == 0 || selectIndex < 0 || selectIndex >= selectableList.size()) {
            return super.getLogString();
        } else {
            return selectableList.get(selectIndex).toString();
        }
    }

    public ArrayList<T> getSelectableList() {
        return selectableList;
    }

    /**
     * Stores the caller's list itself, unlike the constructors, which copy it.
     */
    public void setSelectableList(ArrayList<T> list) {
        selectableList = list;
    }

    /**
     * Clears only the flag and the choice; the list is kept.
     */
    @Override
    public void resetData() {
        super.resetData();
        selectIndex = -1;
    }
}
