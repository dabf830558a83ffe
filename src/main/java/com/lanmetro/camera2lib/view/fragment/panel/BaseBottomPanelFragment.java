/*
 * Base class for the camera's bottom-panel fragments. Each subclass supplies a layout id and binds
 * its own widgets, then reports user actions upward as integer event ids through fireEvent to a
 * PanelEventCallback found at attach time. The owner pushes state back in through updatePanel,
 * handleRotate, triggerMainBtnClick and resetToPreview. RotateBtn is shared by subclasses for the
 * front/back switch control: it fires its event and plays a flip animation.
 */
package com.lanmetro.camera2lib.view.fragment.panel;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;

public abstract class BaseBottomPanelFragment extends Fragment {



    // -------
    //
    //  Callback : Fire Event and onPanelTriggerEvent
    //
    // -------
    private PanelEventCallback mCallback = null;
    /**
     * Never set here. Subclasses set it true at the end of onViewCreated once their widgets are
     * bound, and their update methods return early while it is false.
     */
    protected boolean isViewCreated = false;

    /**
     * Events are dropped silently when onAttach found no callback, so a panel still works on its
     * own.
     */
    protected void fireEvent(int eventId, Object arg) {
        if (mCallback != null) {
            mCallback.onPanelTriggerEvent(eventId, arg);
        }
    }

    public interface PanelEventCallback {
        void onPanelTriggerEvent(int eventId, Object newValue);
    }


    /**
     * Register PanelEventCallback from parent fragment, or from the context.
     * <p>
     * The call back is optional, only used for parent to response panel actions
     * such as clicks.
     */

    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment wins over the hosting context when both implement the callback; if
        // neither does, mCallback stays null.
        if (getParentFragment() != null && getParentFragment() instanceof PanelEventCallback) {
            mCallback = (PanelEventCallback) getParentFragment();
        } else if (context instanceof PanelEventCallback) {
            mCallback = (PanelEventCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getPanelLayout();
        View view = null;
        // A layout id of 0 gives a null view, and the framework then skips onViewCreated, so no
        // subclass widget setup runs.
        if (layout != 0) {
            view = inflater.inflate(layout, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // consume clicks so they do not reach the views below the panel
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    // -------
    //for panel layout
    // -------
    abstract protected int getPanelLayout();

    // ----------------
    // handle properties update and panel's status.
    // ----------------

    // Do something when screen rotation.
    public abstract void handleRotate(int rotateDegree);

    // Setup Panel based on CameraProperties.
    // Should be called when entering preview page
    // and properties changed.
    // @param properties
    abstract public void updatePanel(CameraProperties properties);

    abstract public void triggerMainBtnClick();



    /**
     * Built over a view that must contain both switch image ids; the constructor wires the click
     * listener itself.
     */
    protected class RotateBtn implements View.OnClickListener {
        View itemView;
        ImageView outerRing;
        ImageView innerCamera;


        public RotateBtn(View v) {
            itemView = v;
            itemView.setOnClickListener(this);

            outerRing = (ImageView) v.findViewById(R.id.front_back_switch_outer);
            innerCamera = (ImageView) v.findViewById(R.id.front_back_switch_middle_icon);
        }

        @Override
        public void onClick(final View v) {
            // Event 1 goes out first with a null argument; everything after it in this method is
            // purely visual.
            fireEvent(FIRE_EVENT_SWITH_CAMERA, null);
            float start = outerRing.getRotation();
            AnimatorSet rotateAnim = new AnimatorSet();
            // The ring turns half a turn over 500 ms from wherever it rests, so repeated taps
            // alternate, e.g. 0 to 180, then 180 to 0 since 360 % 360 is 0.
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(outerRing, "rotation", start, turn180Degree(start, true));
            oa1.setDuration(500);
            rotateAnim.playTogether(oa1);
            float yRotation = innerCamera.getRotationY();


            // Played together with the ring, the inner icon squeezes to zero width and back over
            // the same 500 ms, giving a flip effect.
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(innerCamera, "scaleX", 1, 0, 1);
            oa2.setDuration(500);
            rotateAnim.playTogether(oa2);

            rotateAnim.start();
        }

        private float turn180Degree(float value, boolean forward) {
            // Java % keeps the sign of the left operand, so a backward turn from 90 gives -90
            // rather than 270; forward from 270 gives 450 % 360 = 90.
            return ((value + (forward ? 1 : -1) * 180) % 360);
        }

    }

    protected static final int FIRE_EVENT_SWITH_CAMERA = 1;


    /**
     * Does nothing by default; subclasses override it to return their controls to the idle preview
     * layout.
     */
    public void resetToPreview() {

    }

}
