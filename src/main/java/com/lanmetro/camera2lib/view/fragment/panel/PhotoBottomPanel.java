/*
 * Shutter panel for photo mode. It has a shutter that fires a normal-press event on tap and, when
 * burst is allowed, long-press and release events; an auto-burst toggle; and the camera switch.
 * The burst permission comes from fragment arguments read in onAttach, before onViewCreated builds
 * the widgets. Two flags drive the shutter: isAutoBurstOn selects auto-burst mode and is changed
 * by the toggle or by updatePanel, while isAutoBurstStarted marks a running burst as reported by
 * the owner through updatePanelAutoBurstState. The owner also feeds burst progress back through
 * setBurstProgress.
 */
package com.lanmetro.camera2lib.view.fragment.panel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanmetro.base.ui.widget.view.QBU_ArcClipProgressView;
import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;

//widget_photo_bottom_panel.xml
public class PhotoBottomPanel extends BaseBottomPanelFragment {

    // clickable ui
    private ShutterButton mShutter;
    private RotateBtn mRotateBtn;
    private AutoBurstButton mAutoBurst;


    // status
    private static final String IS_BURST_ENABLE = "IS_ENABLE_BURST_SHOT";
    /**
     * Stays true when no arguments bundle is set, e.g. when the fragment is made with the plain
     * constructor instead of newInstance.
     */
    private boolean isBurstEnable = true;
    private boolean isAutoBurstOn = false;
    private boolean isAutoBurstStarted = false;
    int count = 0;
    Handler mTestHandler = null;


    /**
     * Storing the flag in the arguments bundle lets it survive fragment recreation.
     */
    public static PhotoBottomPanel newInstance(boolean enableBurst) {
        Bundle args = new Bundle();
        PhotoBottomPanel fragment = new PhotoBottomPanel();
        args.putBoolean(IS_BURST_ENABLE, enableBurst);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            // A bundle that lacks the key yields false here.
            isBurstEnable = getArguments().getBoolean(IS_BURST_ENABLE);
        }
    }

    @Override
    protected int getPanelLayout() {
        return R.layout.widget_photo_bottom_panel;
    }


    @Override
    public void handleRotate(int rotate) {
        if (!isViewCreated) {
            return;
        }
    }

    @Override
    public void updatePanel(CameraProperties properties) {
        if (!isViewCreated) {
            return;
        }
        // Acts only on a change, so repeated updates with the same properties do not refire
        // EVENT_AUTO_BURST.
        if (properties.getModeProperties(CameraProperties.Photo).isAutoBurst != isAutoBurstOn) {
            isAutoBurstOn = properties.getModeProperties(CameraProperties.Photo).isAutoBurst;
            mShutter.enterBurstMode(isAutoBurstOn);
            fireEvent(EVENT_AUTO_BURST, isAutoBurstOn);
        }

    }

    @Override
    public void triggerMainBtnClick() {
        // performClick runs the listener set on the icon, ShutterButton.onClick, so the event
        // fired follows the current auto-burst flags.
        mShutter.mIcon.performClick();
    }


    @Override
    public void resetToPreview() {
        super.resetToPreview();
        this.isAutoBurstOn = false;
        isAutoBurstStarted = false;
        // setBurstProgress is gated on isAutoBurstOn, which is already false here.
        // enterBurstMode(false) hides and zeroes the ring and reattaches the long-press and touch
        // listeners when burst is allowed.
        mShutter.setBurstProgress(0);
        mShutter.enterBurstMode(this.isAutoBurstOn);
        // Brings back the auto-burst toggle and the rotate control that are hidden during a burst.
        updatePanelAutoBurstState(false);
    }

    // fired event for shutter button.
    private static final int EVENT_NORMAL_PRESS = 0x0121;
    private static final int EVENT_LONG_PRESS = 0x0122;
    private static final int EVENT_LONG_PRESS_RELEASED = 0x0123;
    /**
     * Derived ids: 0x0124 for a tap in auto-burst mode, 0x0125 for a tap that ends a running auto
     * burst, and 0x0126 for auto-burst changes carrying the new Boolean.
     */
    private static final int EVENT_AUTO_BURST_NORMAL_PRESS = EVENT_NORMAL_PRESS + 3;
    private static final int EVENT_AUTO_BURST_LONG_PRESS_RELEASED = EVENT_NORMAL_PRESS + 4;
    private static final int EVENT_AUTO_BURST = EVENT_NORMAL_PRESS + 5;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView shotIcon = (ImageView) view.findViewById(R.id.camera_shot_btn);
        QBU_ArcClipProgressView progressIcon = (QBU_ArcClipProgressView) view.findViewById(R.id.camera_burst_progress);
        // The ShutterButton constructor reads isBurstEnable and isAutoBurstOn, so onAttach must
        // already have run, as the fragment lifecycle ensures.
        mShutter = new ShutterButton(shotIcon, progressIcon);
        mAutoBurst = new AutoBurstButton((ImageView) view.findViewById(R.id.auto_burst_mode_btn));

        // INVISIBLE rather than GONE keeps the button's slot in the layout, so the other controls
        // do not shift.
        mAutoBurst.button.setVisibility(isBurstEnable ? View.VISIBLE : View.INVISIBLE);

        mRotateBtn = new RotateBtn(view.findViewById(R.id.rotate_region));
        // Set last so that updatePanel and handleRotate ignore calls made before the widgets
        // exist.
        isViewCreated = true;
    }

    public void updatePanelAutoBurstState(boolean isStarted) {
        isAutoBurstStarted = isStarted;
        mShutter.enterBurstMode(isAutoBurstStarted);
        if (isBurstEnable) {
            // Changed only when burst is allowed, so a panel created without burst keeps its
            // toggle INVISIBLE.
            mAutoBurst.button.setVisibility(isAutoBurstStarted ? View.GONE : View.VISIBLE);
        }
        mRotateBtn.itemView.setVisibility(isAutoBurstStarted ? View.GONE : View.VISIBLE);
    }


    public void setBurstProgress(int progress) {
        // Null until onViewCreated, so any progress reported earlier is dropped.
        if (mShutter != null) {
            mShutter.setBurstProgress(progress);
        }
    }

    public void startBurstProgressingEffect() {

    }

    public void doBurstProgressRotateAnimation(long interval) {
        if (mShutter != null) {
            mShutter.mProgress.doCyclingAnimationIn(interval);
        }
    }


    // ------------------
    //
    // Buttons at bottom panel
    //
    // ------------------

    protected class ShutterButton implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
        private ImageView mIcon;
        private QBU_ArcClipProgressView mProgress;

        /**
         * The click listener is always set. The long-press and touch listeners are set only when
         * burst is allowed, since they exist to report press-and-hold bursts.
         */
        public ShutterButton(ImageView icon, QBU_ArcClipProgressView progress) {
            mIcon = icon;
            mIcon.setOnClickListener(this);
            if (isBurstEnable) { // for burst mode
                mIcon.setOnLongClickListener(this);
                mIcon.setOnTouchListener(this);
            }
            mProgress = progress;
            mIcon.setClickable(true);
            enterBurstMode(isAutoBurstOn);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // In auto-burst mode a tap starts or stops a burst instead of taking one photo: with a
            // burst running it fires 0x0125, otherwise 0x0124. Outside that mode it fires 0x0121.
            if (isAutoBurstOn) {
                // Removes the long-press and touch listeners again, so holding the shutter in
                // auto-burst mode cannot also fire the manual long-press events.
                enterBurstMode(true);
                if (isAutoBurstStarted) {
                    fireEvent(EVENT_AUTO_BURST_LONG_PRESS_RELEASED, null);
                } else {
                    fireEvent(EVENT_AUTO_BURST_NORMAL_PRESS, null);
                }
            } else {
                fireEvent(EVENT_NORMAL_PRESS, null);
            }
        }

        public void enterBurstMode(boolean enable) {
            if (enable) {
                // The click listener stays, so taps keep reaching onClick in burst mode.
                mProgress.setVisibility(View.VISIBLE);
                mIcon.setOnLongClickListener(null);
                mIcon.setOnTouchListener(null);
            } else {
                mProgress.setVisibility(View.GONE);
                mProgress.setProgress(0);
                mIcon.setOnClickListener(this);
                if (isBurstEnable) { // for burst mode
                    mIcon.setOnLongClickListener(this);
                    mIcon.setOnTouchListener(this);
                }
            }
        }

        public void setBurstProgress(int progress) {
            // Ignored outside auto-burst mode, so late progress updates cannot show on the ring.
            if (isAutoBurstOn) {
                mProgress.setProgress(progress);
            }
        }

        // for touched button
        private boolean longPressTrigger = false;

        @Override
        public boolean onLongClick(View v) {
            // Remembered so the matching ACTION_UP reports a release. Returning true consumes the
            // long press, so the view does not also deliver a click when the finger lifts.
            longPressTrigger = true;
            fireEvent(EVENT_LONG_PRESS, false);
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (longPressTrigger) {
                    fireEvent(EVENT_LONG_PRESS_RELEASED, false);
                }
                // Cleared on every finger lift, so a later plain tap cannot send a release event.
                longPressTrigger = false;
            }
            return false; // should be false: because onClickListener is registered.
        }

        public void performClick() {
            if (mIcon != null) {
                mIcon.performClick();
            }
        }

        public void requestFocus() {
            if (mIcon != null) {
                mIcon.requestFocus();
            }

        }
    }


    /**
     * Auto Burst Button
     * 1. toggle auto burst on / off
     * 2. update UI: auto-on icon / auto-off icon
     * 3. fire event to listener
     */
    private class AutoBurstButton implements View.OnClickListener {

        ImageView button;

        public AutoBurstButton(ImageView v) {
            button = v;
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The flag flips before the event is fired, so the Boolean sent with 0x0126 is already
            // the new state.
            isAutoBurstOn = !isAutoBurstOn;
            updateIcon(isAutoBurstOn);
            fireEvent(EVENT_AUTO_BURST, isAutoBurstOn);
        }

        public void updateIcon(boolean isEnable) {
            button.setImageResource(isEnable ? R.drawable.ic_photo_auto_on : R.drawable.ic_photo_auto_off);
        }
    }


}
