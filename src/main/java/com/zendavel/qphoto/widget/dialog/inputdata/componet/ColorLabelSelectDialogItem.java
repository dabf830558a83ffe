package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.util.ArrayList;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.MATCH_FLAG_ANY;

/**
 * Color labels are the fixed strings "0" to "6". The match type defaults to ANY.
 */
public class ColorLabelSelectDialogItem extends ListMultiSelectDialogItem<String> implements MatchConditionDialogInterface {
    int matchType = MATCH_FLAG_ANY;
    /**
     * This static field hides the inherited selectableItemList. getSelectableList returns this
     * one, while inherited methods such as setSelect and getLogString read the parent's instance
     * list, which the constructors fill with the same labels.
     */
    static ArrayList<String> selectableItemList;

    static {
        selectableItemList = new ArrayList<>();
        selectableItemList.add("0");
        selectableItemList.add("1");
        selectableItemList.add("2");
        selectableItemList.add("3");
        selectableItemList.add("4");
        selectableItemList.add("5");
        selectableItemList.add("6");
    }

    public ColorLabelSelectDialogItem(ColorLabelSelectDialogItem data) {
        super(data.title);
        super.selectableItemList.addAll(selectableItemList);
        // Copies the entries into this item's own map, so the two items do not share a selection.
        setSelectionList(data.getSeletIndexMap());

        initialized = data.isDataInitialized();
        matchType = data.matchType;
    }

    public ColorLabelSelectDialogItem(String title) {
        super(title);
        super.selectableItemList.addAll(selectableItemList);
    }

    @Override
    public ArrayList<String> getSelectableList() {
        return selectableItemList;
    }

    @Override
    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    @Override
    public int getMatchType() {
        return matchType;
    }
}
