/*
 * Keeps a list of selectable items and the set of chosen positions. The positions are stored as a
 * TreeMap from index to true, so they iterate in ascending order. isDataInitialized looks only at
 * the selections: it is true only when at least one index is chosen, whatever the flag set by the
 * constructors says. Indexes are not adjusted when the list changes, so they can become stale.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.util.ArrayList;
import java.util.TreeMap;

public class ListMultiSelectDialogItem<T> extends BaseDialogItem {
    /**
     * Only true is ever stored; deselecting removes the key.
     */
    TreeMap<Integer, Boolean> selectedMap = new TreeMap<>();
    ArrayList<T> selectableItemList;
    /**
     * The items are copied into a new list, so later changes to the caller's list do not reach
     * this item.
     */
    public ListMultiSelectDialogItem(String title, ArrayList<T> selectableList) {
        super(title);
        selectableItemList = new ArrayList<>();
        selectableItemList.addAll(selectableList);
        initialized = true;
    }

    public ListMultiSelectDialogItem(ListMultiSelectDialogItem<T> item) {
        super(item.title);
        selectableItemList = new ArrayList<>();
        selectableItemList.addAll(item.getSelectableList());
        // selectedMap is already built here, because field initializers run after super() and
        // before this line.
        setSelectionList(item.getSeletIndexMap());

        initialized = item.isDataInitialized();
    }

    public ListMultiSelectDialogItem(String title) {
        super(title);
        selectableItemList = new ArrayList<>();
    }

    /**
     * Replaces the whole list but keeps the existing selected indexes, which may then point at
     * other items or past the end.
     */
    public void addListSelectable(ArrayList<T> itemList) {
        selectableItemList.clear();
        selectableItemList.addAll(itemList);
    }

    /**
     * Out-of-range indexes are ignored without error; for example, with 3 items, index 3 or -1
     * does nothing.
     */
    public void setSelect(int index, boolean set) {
        if (selectableItemList.size() <= 0 || index < 0 || index >= selectableItemList.size()) {
            return;
        }

        if (set) {
            selectedMap.put(index, true);
        } else {
            selectedMap.remove(index);
        }
    }

    /**
     * Replaces the current selections with a copy of the given entries, and does not check them
     * against the list size.
     */
    public void setSelectionList(TreeMap<Integer, Boolean> map) {
        if (selectedMap != null) {
            selectedMap.clear();
            selectedMap.putAll(map);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<T> getSelectableList() {
        return selectableItemList;
    }

    /**
     * Returns the live map, so changes made through it change this item's selection.
     */
    public TreeMap<Integer, Boolean> getSeletIndexMap() {
        return selectedMap;
    }

    @Override
    public boolean isDataInitialized() {
        return selectedMap != null && selectedMap.size() > 0;
    }

    /**
     * Joins the selected items in index order; for example, items a, b, c with 0 and 2 selected
     * give "a, c". With nothing selected, it falls back to the title line.
     */
    @Override
    public String getLogString() {
        if (selectedMap == null || selectedMap.size() <= 0 || selectableItemList == null) {
            return super.getLogString();
        }

        String logString = "";
        for (int index : selectedMap.keySet()) {
            // Skips indexes left stale after addListSelectable has shrunk the list.
            if (index < 0 || index >= selectableItemList.size()) {
                continue;
            }

            if (!logString.isEmpty()) {
                logString += ", ";
            }

            logString += selectableItemList.get(index).toString();
        }
        return logString;
    }

    @Override
    public void resetData() {
        super.resetData();
        if (selectedMap != null) {
            selectedMap.clear();
        }
    }
}
