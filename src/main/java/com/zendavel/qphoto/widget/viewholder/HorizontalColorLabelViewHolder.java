/*
 * Manages a row of seven color label containers that are looked up by fixed ids and indexed 0 to
 * 6. The selected state of a label lives on the first child of its container, not on the
 * container. Index-based setters change visibility or selection without notifying anyone. When
 * built as clickable, each container routes its clicks to onClick, which toggles that child and
 * reports the index and new state to the listener.
 */
package com.zendavel.qphoto.widget.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qphoto.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalColorLabelViewHolder implements View.OnClickListener {
    ViewGroup itemView = null;

    /**
     * List position is the label index used by every index-based method, so the add order above
     * must stay 0 to 6.
     */
    ArrayList<ViewGroup> colorLabelLayout = new ArrayList<>();

    /**
     * Reverse lookup from a clicked container to its label index, filled in step with
     * colorLabelLayout.
     */
    HashMap<ViewGroup,Integer> clickMap = new HashMap<>();
    ColorLabelSelectListener mListener = null;
    /**
     * Receives the label index (0 to 6) and the selected state after the toggle.
     */
    public interface ColorLabelSelectListener{
        public void OnColorLabelSelect(int colorLabel, boolean isSelect);
    }
    /**
     * Display-only variant: no click listeners are attached and no callback is set.
     */
    public HorizontalColorLabelViewHolder(ViewGroup layout){
        this(layout,false,null);
    }
    public HorizontalColorLabelViewHolder(ViewGroup layout, boolean clickable, ColorLabelSelectListener listener){
        itemView = layout;
        //get All color label views
        colorLabelLayout.add((ViewGroup) itemView.findViewById(R.id.colorlabel0_relativelayout));
        clickMap.put(colorLabelLayout.get(0),0);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel1_relativelayout));
        clickMap.put(colorLabelLayout.get(1),1);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel2_relativelayout));
        clickMap.put(colorLabelLayout.get(2),2);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel3_relativelayout));
        clickMap.put(colorLabelLayout.get(3),3);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel4_relativelayout));
        clickMap.put(colorLabelLayout.get(4),4);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel5_relativelayout));
        clickMap.put(colorLabelLayout.get(5),5);
        colorLabelLayout.add((ViewGroup)itemView.findViewById(R.id.colorlabel6_relativelayout));
        clickMap.put(colorLabelLayout.get(6),6);
        // Listeners are attached only in clickable mode, so onClick never runs for display-only
        // holders.
        if(clickable) {
            for (ViewGroup vg : colorLabelLayout) {
                vg.setOnClickListener(this);
            }
        }
        mListener = listener;
    }

    public void setAllColorLabelVisibility(int visibility){
        if(colorLabelLayout != null){
            for(ViewGroup view : colorLabelLayout){
                view.setVisibility(visibility);
            }
        }
    }
    /**
     * An index outside 0 to 6 is silently ignored here and in setColoLabelSelect.
     */
    public void setColoLabelVisibility(int index, int visibility){
        if(index >=0 && index < colorLabelLayout.size()) {
            colorLabelLayout.get(index).setVisibility(visibility);
        }
    }
    /**
     * Sets the first child's selected state directly and does not call the listener.
     */
    public void setColoLabelSelect(int index, boolean select){
        if(index >=0 && index < colorLabelLayout.size()) {
            colorLabelLayout.get(index).getChildAt(0).setSelected(select);
        }
    }

    /**
     * Resets every label without notifying the listener.
     */
    public void clearAllColoLabelSelectState(){
        for(ViewGroup vg: colorLabelLayout){
            vg.getChildAt(0).setSelected(false);
        }
    }

    /**
     * A tap on label 3 whose child is unselected selects it and calls OnColorLabelSelect(3, true);
     * a second tap reports (3, false).
     */
    @Override
    public void onClick(View v) {
        if(v instanceof  ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            View colorView = null;
            if (vg.getChildCount() == 1) {
                colorView = vg.getChildAt(0);
                colorView.setSelected(!colorView.isSelected());
            }
            if (clickMap.get(v) != null) {
                if (mListener != null) {
                    mListener.OnColorLabelSelect(clickMap.get(v), colorView.isSelected());
                }
            }
        }
    }
}
