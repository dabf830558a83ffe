package com.lanmetro.base.ui.widget.dialog;

/**
 * The tag of a row made by QBU_CustomizedSimpleAdapter: the row's position in the list.
 */
public class QBU_UtilViewHolder {
    public int position;
}
