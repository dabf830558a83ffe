/*
 * Holds the text view and check box of one horizontal checkable row, found once under the given
 * row view; a null row leaves all three fields null, so callers must check them before use.
 */
package com.zendavel.qphoto.widget.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class HorizontalCheckableTextViewHolder {
    public View itemView = null;
    public TextView itemText = null;
    public CheckBox itemCheckBox = null;
    public HorizontalCheckableTextViewHolder(ViewGroup view){
        itemView = view;
        if(itemView != null) {
            itemText = (TextView) itemView.findViewById(R.id.widget_horizontal_text_checkable_textview);
            itemCheckBox = (CheckBox) itemView.findViewById(R.id.widget_horizontal_text_checkabl_checkbox);
        }
    }
}
