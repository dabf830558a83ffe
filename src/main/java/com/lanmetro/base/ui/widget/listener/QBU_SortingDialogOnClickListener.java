package com.lanmetro.base.ui.widget.listener;

/**
 * Called by QBU_DialogManagerV2.showSortingDialog when a direction button is pressed.
 */
public abstract class QBU_SortingDialogOnClickListener {

    /**
     * @param sortItem   label of the chosen sort item
     * @param sortIndex  position of that item in the sort array
     * @param orderIndex 0 for ascending, 1 for descending
     */
    public abstract void onDirectionButtonClick(String sortItem, int sortIndex, int orderIndex);
}
