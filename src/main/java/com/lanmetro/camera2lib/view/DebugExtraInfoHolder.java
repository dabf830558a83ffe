/*
 * Shows or hides a single debug text line inside rootView. showMessage makes the text view visible
 * and replaces its text; clearMessage sets it to GONE. The container animates the layout change
 * that follows.
 */
package com.lanmetro.camera2lib.view;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanmetro.camera2lib.R;

public class DebugExtraInfoHolder {
    private ViewGroup rootView;
    private TextView debugStatusTextView;
    public DebugExtraInfoHolder(@NonNull  ViewGroup rootView){
        this.rootView = rootView;
        debugStatusTextView = rootView.findViewById(R.id.debug_info_textView);
        setUpLayoutTransaction();
    }

    private void setUpLayoutTransaction(){
        LayoutTransition layoutTransition = new LayoutTransition();
        // Lets the other children animate into place when the text view appears or is removed.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        rootView.setLayoutTransition(layoutTransition);
    }

    public void showMessage(String message){
        // Visibility is set only when the view is not already visible, but the text is replaced on
        // every call.
        if(debugStatusTextView.getVisibility()!= View.VISIBLE){
            debugStatusTextView.setVisibility(View.VISIBLE);
        }
        debugStatusTextView.setText(message);
    }

    public void clearMessage(){
        debugStatusTextView.setVisibility(View.GONE);
    }
}
