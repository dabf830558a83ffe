/*
 * Inflates the camera settings layout into its container and resizes and turns the resulting view
 * when the screen orientation changes. onCreateView stores the container and the inflated view and
 * turns off child and padding clipping on the container, so a rotated child may draw past its
 * bounds. rotate reads these fields, so it has to run after onCreateView.
 */
package com.lanmetro.camera2lib.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanmetro.camera2lib.R;

public class SettingFragment extends Fragment {
    /**
     * Null until onCreateView stores the container; rotate reads its size and lays the root view
     * out inside it.
     */
    ViewGroup parent = null;
    View rootView = null;
    LayoutInflater inflater = null;

    public SettingFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.inflater = inflater;
        this.parent = container;
        parent.setClipChildren(false);
        parent.setClipToPadding(false);
        rootView = inflater.inflate(R.layout.camera_setting_fragment, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void rotate(int currentRotataion, int rotateDegree) {
        // Sizes come from the parent, not the root view, so the root view is sized to the parent's
        // current bounds.
        int preW = parent.getWidth();
        int preH = parent.getHeight();
        Log.i("setting rotate", "current width :" + parent.getWidth() + " current height :" + parent.getHeight());
        Log.i("setting rotate", "current left :" + parent.getLeft() + " current top :" + parent.getTop());


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rootView.getLayoutParams());
        // Math.abs treats -90 like 90: -90 gives 90 and swaps, while 180 gives 0 and keeps the
        // sizes, so with a 1080x1920 parent a quarter turn sets 1920 wide by 1080 high.
        if (Math.abs(currentRotataion) % 180 == 90) {
            // Swap dimensions for a quarter turn
            params.width = preH;
            params.height = preW;
            params.removeRule(RelativeLayout.ABOVE);
            params.removeRule(RelativeLayout.BELOW);
        } else {
            params.width = preW;
            params.height = preH;
        }
        parent.updateViewLayout(rootView, params);
        // Rotation comes from currentRotataion, which also decides whether the sizes are
        // swapped.
        rootView.setRotation(currentRotataion);
    }

}
