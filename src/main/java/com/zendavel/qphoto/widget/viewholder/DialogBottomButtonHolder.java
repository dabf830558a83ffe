/*
 * Shows or hides a dialog's positive and negative buttons from one bit flag, through the setStyle
 * method of DialogBtnStyle, after finding both buttons under the given root.
 */
package com.zendavel.qphoto.widget.viewholder;

import android.view.View;
import android.widget.Button;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.dialog.DialogBtnStyle;

public class DialogBottomButtonHolder implements DialogBtnStyle {
    public Button positiveBtn;
    public Button negativeBtn;
    public View rootView;
    public DialogBottomButtonHolder(View root){
        rootView = root;
        positiveBtn = (Button)rootView.findViewById(R.id.positiveBtn);
        negativeBtn = (Button)rootView.findViewById(R.id.negativeBtn);
    }
    @Override
    public void setStyle(int flag) {
        // Values above 3 are clamped to 3, so 7 shows both buttons. A flag of 1 shows only the
        // positive button, 2 only the negative, and 0 hides both. Negative values are not clamped:
        // -1 has both bits set and shows both.
        if(flag >= 3){
            flag = 3;
        }
        if(positiveBtn != null){
            //set positive button visible if flag has bit 1 set.
            positiveBtn.setVisibility((flag & 1) > 0 ? View.VISIBLE : View.GONE);
        }

        if(negativeBtn != null){
            //set negative button visible if flag has bit 2 set.
            negativeBtn.setVisibility((flag & 2) > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
