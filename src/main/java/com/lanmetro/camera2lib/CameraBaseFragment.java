/*
 * Builds the camera screen's controls and turns each user action into an integer event code that
 * reaches the subclass's handleEvent through the single listener mViewEventListener. onViewCreated
 * inflates and wires the shutter, flash, mute, front/back switch, settings popup, tap-to-focus
 * preview and orientation-driven icon rotation. Subclasses supply the camera side: they answer
 * handleEvent, report the preview size used to transform the TextureView, and call back into
 * updateUIFacing, UpdateUIByRecordMode and the recording start/stop hooks. mUiMode (0 photo, 1
 * record) must be set before onViewCreated, or UpdateUIByRecordMode called again after setting it,
 * because the default -1 matches no mode and leaves the shutter without listeners.
 */
package com.lanmetro.camera2lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.camera2lib.animation.GroupRotationAnimationHelper;
import com.lanmetro.camera2lib.camera.CameraDefineValue;
import com.lanmetro.camera2lib.sensor.OrientationDetector;
import com.lanmetro.camera2lib.view.AutoFitTextureView;
import com.lanmetro.camera2lib.view.CameraSettingPopupWindowHelper;

@Deprecated
public abstract class CameraBaseFragment extends Fragment {
    final public boolean VERBOSE = true;
    final public String TAG = "CameraBaseFragment";
    /**
     * Callback for the widgets in this class: viewID is an event code (for example 1026 flash,
     * 1030 mute, 1032 shutter), and data carries the value that goes with it, or null.
     */
    public interface ViewEventTriggerListener
    {
        public void OnEventTrigger(int viewID, Object data);
    }
    //=======================================================================================================================
    // Protected UI Components and Fields
    //=======================================================================================================================

    protected int mUiMode = -1;
    /**
     * Root of the control layout; when a virtual navigation bar exists, its bottom margin is set
     * to the bar height so the controls sit above it.
     */
    protected ViewGroup mUIViewGroup = null;
    protected ViewGroup mCenterSettingRegion = null;
    protected AutoFitTextureView mPreviewTextureView = null;
    protected ImageView focusEffectImageView = null;
    protected flashButton mflashButton = null;
    protected muteButton mMuteButton = null;
    protected ImageView recentFileBtn = null;
    protected View mInfoButton = null;
    protected ShutterButton mShutterButton = null;
    private TextView textInfoTextVIew = null;

    //=======================================================================================================================
    // Private UI Components and Fields
    //=======================================================================================================================
    private OrientationDetector mOrientationDetector = null;
    private GroupRotationAnimationHelper mGroupRotate = null;
    private VideoStatusPanel videoStatusPanel = null;
    // 0 = back camera, 1 = front camera
    private int cameraFacing = 0;
    /**
     * Created on first use in hideFocusView, so it is bound to the looper of the thread that first
     * schedules a hide, which is normally the UI thread.
     */
    private Handler handlerHideFocusView = null;
    private ViewGroup cameraTopControlPanel = null;
    private RelativeLayout cameraSwtichFrontBackArea = null;

    //=======================================================================================================================
    // Protected UI Components and Fields
    //=======================================================================================================================

    protected int mOrientation = Surface.ROTATION_0;

    //=======================================================================================================================
    // Orientation listener section
    //=======================================================================================================================
    private final OrientationDetector.OrientationListener mOrientationChangeListener = new OrientationDetector.OrientationListener() {

        // Starts at -1 so the first callback has no previous value; it is then set to the current
        // orientation, and the rotation is computed from that orientation to itself.
        private int previousOrientation = -1;

        @Override
        public void OnOrientationChanged(int orientation) {
            // Stored for subclasses before the animation runs, so mOrientation is up to date even
            // while icons are still turning.
            mOrientation = orientation;
            switch (orientation)
            {
            // The switch has only a default branch, so every orientation value goes through the
            // rotation below.
            default:
                if(previousOrientation == -1) previousOrientation = orientation;

                float animeRotateDegree =  OrientationDetector.getRotateDegree(previousOrientation, orientation);
                float degree = OrientationDetector.getOrientationDegree(orientation);
                previousOrientation = orientation;
                // The animation runs from degree minus the step back to degree, so the icons turn
                // by the computed step and end at the absolute angle for the new orientation.
                mGroupRotate.startRotate(degree-animeRotateDegree, degree);
                break;
            }
        }
    };



    /**
     * Handles only ACTION_DOWN and returns true for every event, so the preview consumes the whole
     * gesture and a tap both moves the focus ring and asks for focus.
     */
    private final View.OnTouchListener mPreviewOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clamps the tap so a ring as wide as the focus image stays inside the
                    // preview; for a 1080-wide preview and a 200-wide ring, x must be 100 to 980,
                    // so x=40 becomes 100. Adding left/top then moves the point from preview
                    // coordinates into the parent's coordinates.
                    Point limitationPoint = getTouchPointByLimitation((int) event.getX(), (int) event.getY(), mPreviewTextureView, focusEffectImageView.getWidth());
                    // The focus event below sends the raw, unclamped touch point, so the camera
                    // focuses where the user touched even when the ring is drawn shifted toward
                    // the inside.
                    showFocusAnimation(limitationPoint.x + mPreviewTextureView.getLeft(), limitationPoint.y + mPreviewTextureView.getTop());
                    // tap to focus
                    mViewEventListener.OnEventTrigger(1029, new Point((int)event.getX(), (int)event.getY()));
                    break;
            }
            return true;
        }
    };

    /**
     * Every widget event passes through here: the event name is logged, then the event goes to the
     * subclass's handleEvent on the same thread.
     */
    private final ViewEventTriggerListener mViewEventListener = new ViewEventTriggerListener() {
        @Override
        public void OnEventTrigger(int viewID, Object data) {
            Log.i("OnEventTrigger", "Event :" + CameraDefineValue.EventLogString(viewID));
            handleEvent(viewID, data);
        }
    };

    final private View.OnClickListener mOnClickSimpleListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //here is ui switch buttons.
            int viewID = v.getId();
            // Flips cameraFacing between 0 and 1 and reports the new value with event 1028.
            // updateUIFacing can also change cameraFacing, so the next tap starts from whatever
            // value was set last.
            if (viewID == R.id.camera_swtich_front_back_camera_btn) {
                if(cameraFacing == 0){
                    cameraFacing = 1;
                }
                else if(cameraFacing == 1){
                    cameraFacing = 0;
                }
                // switch front / back camera
                mViewEventListener.OnEventTrigger(1028, cameraFacing);
            }

        }
    };
    //=======================================================================================================================
    // SurfaceHolder section
    //=======================================================================================================================
    final private TextureView.SurfaceTextureListener mAutoFitTextureViewListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Event 2048 tells the subclass that the preview surface now exists; width and height
            // are not passed on.
            Log.i(TAG, "onSurfaceTextureAvailable");
            // preview surface created
            mViewEventListener.OnEventTrigger(2048, 0);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged SurfaceTexture :" + surface + " width:" + width + " height :" + height);
            // If the subclass has no preview size yet (null), the transform is left as it is.
            Size currentPreviewSize = getCurrentPreviewSize();
            if(currentPreviewSize != null) {
                // Needs the fragment to be attached, because the display rotation is read through
                // the Activity's WindowManager.
                int currentRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                Matrix matrix = AutoFitTextureView.getOutputTransformMatrix(currentRotation, width, height, currentPreviewSize.getWidth(), currentPreviewSize.getHeight());
                mPreviewTextureView.setTransform(matrix);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself when it
            // is destroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };


    //=======================================================================================================================
    // Fragment Event Handler
    //=======================================================================================================================
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.camera_main_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up by id in the inflated layout; each later lookup assumes the id
        // exists in camera_main_fragment.
        mUIViewGroup = view.findViewById(R.id.camera_main_control_ui_layout);
        //------------------------------------
        // shot button
        //------------------------------------
        ImageView shotBtn = view.findViewById(R.id.camera_shot_btn);
        // Built with the current mUiMode; UpdateUIByRecordMode at the end of this method sets the
        // mode again once all the other views exist.
        mShutterButton = new ShutterButton(shotBtn, mUiMode, mViewEventListener);

        //------------------------------------
        // switch mode button
        //------------------------------------
        ImageView switchModeBtn = view.findViewById(R.id.camera_swtich_front_back_camera_btn);
        switchModeBtn.setOnClickListener(mOnClickSimpleListner);
        ImageView switchModeMiddleIcon = view.findViewById(R.id.camera_swtich_front_back_middle_icon);


        //------------------------------------
        // flash button
        //------------------------------------
        ImageView flashBtn = view.findViewById(R.id.camera_flash_btn);
        mflashButton = new flashButton(flashBtn, mViewEventListener);

        //------------------------------------
        // mute button
        //------------------------------------
        ImageView muteBtn = view.findViewById(R.id.camera_mute_btn);
        mMuteButton = new muteButton(muteBtn, mViewEventListener);

        //cameraTopControlPanel
        cameraTopControlPanel = view.findViewById(R.id.camera_top_control_panel);
        // An empty click listener makes the panel clickable, so taps on it are consumed there and
        // do not reach the views beneath it, such as the preview.
        cameraTopControlPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //cameraBottomRegion
        LinearLayout cameraBottomRegion = view.findViewById(R.id.camera_bottom_control_panel);
        // Same as the top panel: the bottom panel consumes its own taps.
        cameraBottomRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //cameraSwtichFrontBackArea
        cameraSwtichFrontBackArea  = view.findViewById(R.id.camera_swtich_front_back_area);

        //------------------------------------
        // textureView
        //------------------------------------
        focusEffectImageView = view.findViewById(R.id.camera_focus_imageview);
        mPreviewTextureView = (AutoFitTextureView) view
                .findViewById(R.id.camera_preview_autofit_textureview);
        // Surface callbacks (available / size changed) start firing only after this listener is
        // set, so it must be attached before the view is laid out.
        mPreviewTextureView.setSurfaceTextureListener(mAutoFitTextureViewListener);



        textInfoTextVIew = (TextView) view.findViewById(R.id.test_info_text_view);
        videoStatusPanel = new VideoStatusPanel(view);


        //------------------------------------
        // navigation bar
        //------------------------------------
        if (hasVirtualNavigationBar()) {
            // Only the translucent path runs here; the bottom margin of mUIViewGroup is set to the
            // navigation bar height.
            setUINavigationBarTranslucent(true);
        }


        //------------------------------------
        // setting button
        //------------------------------------
        mSettingPopupWindow = CameraSettingPopupWindowHelper.CreatePopupWindow(
                getActivity(),
                new CameraSettingPopupWindowHelper.SettingDialogCloseListener() {
                    // Closing the settings popup sends event 1031 with the id of the menu that was
                    // closed.
                    @Override
                    public void OnSettingDialogClose(int menuID) {
                        // setting menu closed
                        mViewEventListener.OnEventTrigger(1031, menuID);
                    }
                });


        mInfoButton = view.findViewById(R.id.camera_option_menu_button);
        // Kept as a field because handleStartRecordingVideo and handleStopRecordingVideo detach
        // and reattach it.
        mInfoButton.setOnClickListener(mInfoClickListener);

        //------------------------------------
        // setting orientation detector
        //------------------------------------
        mOrientationDetector = new OrientationDetector(mOrientationChangeListener);

        // Views added to the group are turned together whenever the orientation listener fires.
        mGroupRotate = new GroupRotationAnimationHelper();
        mGroupRotate.addView(flashBtn);
        mGroupRotate.addView(recentFileBtn);
        mGroupRotate.addView(switchModeBtn);
        mGroupRotate.addView(switchModeMiddleIcon);
        // Applies mUiMode to the shutter, flash, mute and top panel now that every view it touches
        // has been assigned.
        UpdateUIByRecordMode();
    }

    //=======================================================================================================================
    // Detect Orientation
    //=======================================================================================================================
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the stop in onPause, so the detector runs only between resume and pause.
        mOrientationDetector.start(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationDetector.stop();
    }


    //=======================================================================================================================
    // Interfaces
    //=======================================================================================================================
    protected abstract void handleEvent(int event, Object value);

    // TODO : PUT in to Widget
    private boolean checkTouchableArea(int x, int y, View view, float touchPercent) {
        int xOfset = (int)(view.getWidth() * (1.f - touchPercent) / 2.f);
        int yOfset = (int)(view.getHeight() * (1.f - touchPercent) / 2.f);
        int xL_Border = (0 + xOfset);
        int xR_Border = (view.getWidth() - xOfset);
        int yT_Border = (0 + yOfset);
        int yB_Border = (view.getHeight() - yOfset);
        return ((x - xL_Border) >= 0 && x <= xR_Border) && ((y - yT_Border) >= 0 && y <= yB_Border);
    }

    /**
     * Limits x and y to the view's bounds shrunk by half of tapToFocusRegion on each side: values
     * below the near border are raised to it and values beyond the far border are lowered to it.
     * Example with a 1920-high view and a 200 region: y=1900 becomes 1820, and y=500 stays as it
     * is.
     */
    private Point getTouchPointByLimitation(int x, int y, View view, int tapToFocusRegion) {
        int xOfset = (int)(tapToFocusRegion/2.f);
        int yOfset = (int)(tapToFocusRegion/2.f);
        int xL_Border = (0 + xOfset);
        int xR_Border = (view.getWidth() - xOfset);
        int yT_Border = (0 + yOfset);
        int yB_Border = (view.getHeight() - yOfset);

        // The empty branch leaves x unchanged when it already lies between the borders.
        if ((x - xL_Border) >= 0 && x <= xR_Border) {

        }
        else
        {
            if((x - xL_Border) < 0){
                x = xL_Border;
            }
            else
            {
                x = xR_Border;
            }
        }
        if (((y - yT_Border) >= 0 && y <= yB_Border)) {

        }
        else{
            if((y - yT_Border) < 0){
                y = yT_Border;
            }
            else
            {
                y = yB_Border;
            }
        }
        return new Point(x, y);
    }

    /**
     * x and y are the centre of the ring in the parent's coordinates; half the image size is
     * subtracted so the image is centred on them.
     */
    private void showFocusAnimation(int x, int y) {

        focusEffectImageView.setVisibility(View.VISIBLE);
        focusEffectImageView.setX(x - (focusEffectImageView.getWidth() / 2));
        focusEffectImageView.setY(y - (focusEffectImageView.getHeight() / 2));
        AnimatorSet animatorSet = new AnimatorSet();

        // Over 300 ms the ring fades from 0.25 to full opacity and shrinks from 1.25x to normal
        // size; all three animators run together.
        animatorSet.play(ObjectAnimator.ofFloat(focusEffectImageView, View.ALPHA, 0.25f, 1))
                .with(ObjectAnimator.ofFloat(focusEffectImageView, View.SCALE_X, 1.25f, 1))
                .with(ObjectAnimator.ofFloat(focusEffectImageView, View.SCALE_Y, 1.25f, 1));
        animatorSet.setDuration(300);
        animatorSet.start();
        // Starts the 1500 ms hide timer, so the ring vanishes 1.5 s after the latest tap.
        hideFocusView();
    }

    /**
     * Blinks the preview as a shutter cue: 50 ms fade to transparent, then 150 ms back to opaque.
     */
    private void showShutterAnimation() {
        AnimatorSet shutterAnimation = new AnimatorSet();

        ObjectAnimator alphaGoToZero = ObjectAnimator.ofFloat(mPreviewTextureView, View.ALPHA, 1, 0).setDuration(50);
        ObjectAnimator alphaBackToOne = ObjectAnimator.ofFloat(mPreviewTextureView, View.ALPHA, 0, 1).setDuration(150);

        shutterAnimation.play(alphaGoToZero).before(alphaBackToOne);
        shutterAnimation.play(alphaBackToOne);
        shutterAnimation.start();
    }

    private void hideFocusView() {
        if (handlerHideFocusView == null) {
            handlerHideFocusView = new Handler();
        } else {
            // Drops any pending hide so that repeated taps restart the 1500 ms countdown instead
            // of hiding the ring early.
            handlerHideFocusView.removeCallbacksAndMessages(null);
        }
        handlerHideFocusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusEffectImageView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    private boolean hasVirtualNavigationBar() {
        // Reads the platform's config_showNavigationBar bool resource; an id of 0 means the
        // resource does not exist, and the result is then false.
        int hasNavBarId = getActivity().getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return hasNavBarId > 0 && getActivity().getResources().getBoolean(hasNavBarId);
    }

    private void setUINavigationBarTranslucent(boolean transparencyEnable) {
        if (transparencyEnable) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getActivity().getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            changeMarginBottomForNavigationBar(getActivity(), mUIViewGroup, 0);
        } else {
            getActivity().getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            changeMarginBottomForNavigationBar(getActivity(), mUIViewGroup, 0);
        }
    }

    /**
     * The margin applied is always the portrait navigation bar height from getNavigationBarHeight,
     * and the method always returns true.
     */
    public boolean changeMarginBottomForNavigationBar(Activity activity, ViewGroup viewGroup, int bottomMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewGroup.getLayoutParams();
        params.bottomMargin = getNavigationBarHeight(activity, true);
        viewGroup.setLayoutParams(params);
        return true;
    }

    /**
     * Get navigation bar height by orientation
     *
     * @param context     context
     * @param orientation true for portrait, false for landscape
     * @return int
     */
    private int getNavigationBarHeight(Context context, boolean orientation) {
        // Stays 0 when the platform has no such dimen resource or the lookup throws, so callers
        // get no margin rather than an error.
        int result = 0;
        String key = orientation ? "navigation_bar_height" : "navigation_bar_height_landscape";
        int resourceId = context.getResources().getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            try {
                result = context.getResources().getDimensionPixelSize(resourceId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected ShutterButton getShutterButton() {
        return mShutterButton;
    }


    //=======================================================================================================================
    // Inner Class
    //=======================================================================================================================
    protected class ShutterButton implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
        private ImageView icon = null;
        // 0 = photo mode, 1 = record mode
        private int cameraMode = -1;
        /**
         * Recording state shown by the icon; used only in record mode and reset to false when
         * record mode is set.
         */
        private boolean isOn = false;
        /**
         * True only in record mode, where each click flips isOn before the event is sent.
         */
        private boolean hasSwitch ;
        /**
         * Set by a long press so the next ACTION_UP knows a burst is running and sends the
         * interrupt event.
         */
        private boolean longPressTrigger = false;
        private ViewEventTriggerListener listener;

        public ShutterButton(ImageView targetImageView, int mode, ViewEventTriggerListener listener) {
            icon = targetImageView;
            // setCameraMode and updateIcon run while listener is still null, so
            // updateCameraSwitchIcon returns early and no shutter animation plays when the button
            // is built.
            setCameraMode(mode);
            updateIcon(isOn);
            targetImageView.setClickable(true);
            setViewEventListener(listener);
        }

        public void setViewEventListener(ViewEventTriggerListener listener) {
            this.listener = listener;
        }

        /**
         * Photo mode always shows the photo shutter drawable; record mode picks the on/off video
         * drawable. Any other mode leaves the background as it is.
         */
        private void updateIcon(boolean on) {
            switch (cameraMode)
            {
                case 0:
                    icon.setBackgroundResource(R.drawable.camera_photo_shutter_button);
                    break;
                case 1:
                    icon.setBackgroundResource(on?R.drawable.camera_video_on:R.drawable.camera_video_off);
                    break;
            }
            updateCameraSwitchIcon(on);
        }

        private void updateCameraSwitchIcon(boolean on) {
            // Without a listener nothing happens; this is what keeps construction free of side
            // effects.
            if (listener == null)
                return;

            switch (cameraMode)
            {
                case 0:
                    // In photo mode every icon update counts as a shot, so the preview blink plays
                    // here.
                    showShutterAnimation();
                    break;
                case 1:
                    if(cameraSwtichFrontBackArea != null){
                        // While recording, the front/back switch area is made invisible; it keeps
                        // its layout space and comes back when recording stops.
                        if(on){
                            cameraSwtichFrontBackArea.setVisibility(View.INVISIBLE);
                        }
                        else{
                            cameraSwtichFrontBackArea.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }

        public void setCameraMode(int mode) {
            cameraMode = mode;
            switch (cameraMode) {
                case 0:
                    // In photo mode the button itself handles click, touch and long click so a
                    // burst can start and end.
                    icon.setOnClickListener(this);
                    icon.setOnTouchListener(this);
                    icon.setOnLongClickListener(this);
                    hasSwitch = false;
                    //====== photo mode ======
                    break;
                case 1:
                    // In record mode clicks go through QBU_OnSingleClickListener; touch and long
                    // press handlers are removed, so bursts cannot start.
                    icon.setOnClickListener(new QBU_OnSingleClickListener(this));
                    icon.setOnTouchListener(null);
                    icon.setOnLongClickListener(null);
                    hasSwitch = true;
                    isOn = false;
                    //====== video mode ======
                    break;
            }
        }


        public void updateIconOnOff(boolean on) {
            // Ignored outside record mode, so outside callers cannot change isOn in photo mode.
            if (cameraMode != 1)
                return;
            isOn = on;
            updateIcon(isOn);
        }

        @Override
        public void onClick(View view) {
            if (hasSwitch)
            {
                // Flips the recording state first, so the event below reports the new state: true
                // sends 1035 (start) and false sends 1036 (stop).
                isOn = !isOn;
                updateIcon(isOn);
            }
            if (listener != null)
            {
                switch (cameraMode)
                {
                case 0:
                    // shutter pressed
                    listener.OnEventTrigger(1032, null);
                    break;
                case 1:
                    // start / stop video record
                    listener.OnEventTrigger(isOn?1035:1036, null);
                    break;
                }
            }
            // Runs again after the event; in photo mode this is the call that plays the shutter
            // blink.
            updateCameraSwitchIcon(isOn);
        }

        @Override
        public boolean onLongClick(View view) {
            boolean result = false;
            switch (cameraMode) {
                case 0:
                    // burst shot start
                    listener.OnEventTrigger(1033, null);
                    // Returning true marks the long press as handled, so Android does not also
                    // send a click for the same press.
                    result = longPressTrigger = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction())
            {
            // Only ACTION_UP matters: it sends 1034 if a burst was started and always clears the
            // flag.
            case MotionEvent.ACTION_UP:
                if (longPressTrigger) {
                    // burst shot interrupt
                    listener.OnEventTrigger(1034, null);
                }
                longPressTrigger = false;
                break;
            }
            // Returning false lets the view's normal click and long-click detection still run
            // after this listener.
            return false;
        }

        /**
         * Triggers the icon's current click listener, so the effect follows the current mode.
         */
        public void performClick(){
            if(icon != null){
                icon.performClick();
            }
        }

        public void requestFocus(){
            if(icon != null){
                icon.requestFocus();
            }
        }

    }

    protected VideoStatusPanel getVideoStatusPanel()
    {
        return videoStatusPanel;
    }

    //=======================================================================================================================
    // Camera Instance
    //=======================================================================================================================
    protected abstract Size getCurrentPreviewSize();


    /**
     * Two-state microphone toggle: 0 shows the mic icon and 1 shows the mic-off icon.
     */
    static protected class muteButton implements View.OnClickListener {
        private ImageView icon = null;
        int muteMode = 0;
        private ViewEventTriggerListener listener;

        public muteButton(ImageView targetImageView, ViewEventTriggerListener listener) {
            icon = targetImageView;
            icon.setOnClickListener(this);
            this.listener = listener;
            updateIcon();
        }

        private void updateIcon() {
            // Values other than 0 and 1 leave the icon unchanged.
            switch (muteMode) {
                case 0:
                    icon.setImageResource(R.drawable.ic_mic);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.ic_mic_off);
                    break;

            }

        }

        @Override
        public void onClick(View view) {
            // Pre-increment then modulo 2 cycles 0 to 1 to 0, for example 1 becomes 2 % 2 = 0.
            muteMode = ++muteMode % 2;
            updateIcon();
            // mute pressed
            listener.OnEventTrigger(1030, muteMode);
        }


        /**
         * Changes only the state and icon; unlike a click, it sends no event.
         */
        public void setMuteMode(int mode) {
            muteMode = mode;
            updateIcon();
        }


        public void setVisibility(int visible) {
            if(icon != null){
                icon.setVisibility(visible);
            }
        }
    }

    /**
     * Cycles the flash setting on each click and reports it; the icon follows flashMode.
     */
    static protected class flashButton implements View.OnClickListener {
        private ImageView icon = null;
        // 0 = auto, 1 = on, 2 = off
        int flashMode = 0;
        private ViewEventTriggerListener listener;

        public flashButton(ImageView targetImageView, ViewEventTriggerListener listener) {
            icon = targetImageView;
            icon.setOnClickListener(this);
            this.listener = listener;
            updateIcon();
        }

        private void updateIcon() {
            switch (flashMode) {
                case 0:
                    icon.setImageResource(R.drawable.camera_flash_auto);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.camera_flash_on);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.camera_flash_off);
                    break;

            }

        }

        @Override
        public void onClick(View view) {
            // Pre-increment then modulo 3 cycles auto, on, off and back, for example 2 becomes 3 %
            // 3 = 0.
            flashMode = ++flashMode % 3;
            updateIcon();
            // set flash mode
            listener.OnEventTrigger(1026, flashMode);
        }


        /**
         * Used to sync the button from the camera side; no event 1026 is sent.
         */
        public void setFlashMode(int mode) {
            flashMode = mode;
            updateIcon();
        }


        public void setVisibility(int visible) {
            if(icon != null){
                icon.setVisibility(visible);
            }
        }
    }


    /**
     * Holds the recording-time and file-size views found in the fragment layout, so subclasses can
     * update them through getVideoStatusPanel.
     */
    static protected class VideoStatusPanel
    {
        private TextView recordingTime = null;
        private TextView uploadedFileSize = null;
        private TextView totalFileSize = null;

        private ViewGroup recodingTimeGroup = null;
        private ViewGroup recodingSizeGroup = null;
        VideoStatusPanel(View root)
        {
            recodingTimeGroup = root.findViewById(R.id.camera_video_recording_time_group);
            recodingSizeGroup = root.findViewById(R.id.camera_video_recording_size_group);
            recordingTime = root.findViewById(R.id.camera_video_recording_time);
            uploadedFileSize = root.findViewById(R.id.camera_video_uploaded_size_textview);
            totalFileSize = root.findViewById(R.id.camera_video_saved_size_textview);
        }

        /**
         * Hidden with INVISIBLE, so the group keeps its layout space; the time text is updated
         * even when the group is hidden.
         */
        public void updateRecordingTime(String time, boolean isRecoding)
        {
            recodingTimeGroup.setVisibility(isRecoding? View.VISIBLE:View.INVISIBLE);
            if(recordingTime != null)
            {
                recordingTime.setText(time);
            }
        }

        public void updateRecordingFileInfo(String uploadInfo, String saveInfo, boolean visible)
        {
            // The size texts are updated whatever the visibility, so the values are already
            // current when the group is shown again.
            recodingSizeGroup.setVisibility(visible? View.VISIBLE:View.INVISIBLE);
            if(uploadedFileSize!= null) uploadedFileSize.setText(uploadInfo);
            if(totalFileSize!= null)  totalFileSize.setText(saveInfo);
        }
    }

    //=======================================================================================================================
    // Updateed functions
    //=======================================================================================================================

    protected void updateUIFacing(int facing) {
        // Syncs the facing state so the next switch tap toggles from here; the flash button is
        // hidden for facing 1 and shown for any other value.
        cameraFacing = facing;
        if(mflashButton!= null){
            mflashButton.setVisibility(cameraFacing == 1?View.GONE:View.VISIBLE);
        }
    }

    protected void showDebugInfoText(boolean visible, String text) {

        // The text is set before the visibility, so hidden text is already current if it is shown
        // later.
        if (textInfoTextVIew != null) {
            textInfoTextVIew.setText(text);
            if(visible) {
                textInfoTextVIew.setVisibility(View.VISIBLE);
            }
            else
            {
                textInfoTextVIew.setVisibility(View.GONE);
            }
        }
    }

    protected void UpdateUIByRecordMode()
    {
        // Reassigns the shutter's listeners for the mode; for a mode other than 0 or 1 only this
        // line has an effect.
        mShutterButton.setCameraMode(mUiMode);
        switch (mUiMode)
        {
        case 0:
            // Both modes use tap to focus; the ring is shown and then hidden after 1.5 s by the
            // same timer a tap uses.
            mPreviewTextureView.setOnTouchListener(mPreviewOnTouchListener);
            focusEffectImageView.setVisibility(View.VISIBLE);
            hideFocusView();

            // Photo mode shows the flash control and hides the mute button and the top panel.
            mflashButton.setVisibility(View.VISIBLE);

            mMuteButton.setVisibility(View.GONE);
            if(cameraTopControlPanel != null) cameraTopControlPanel.setVisibility(View.GONE);

            break;
        case 1:
            mPreviewTextureView.setOnTouchListener(mPreviewOnTouchListener);
            focusEffectImageView.setVisibility(View.VISIBLE);
            hideFocusView();

            // Record mode hides the flash control and shows the mute button and the top panel.
            mflashButton.setVisibility(View.GONE);
            mMuteButton.setVisibility(View.VISIBLE);
            if(cameraTopControlPanel != null) cameraTopControlPanel.setVisibility(View.VISIBLE);
            break;
        }
    }

    protected void handleStartRecordingVideo()
    {
        // While recording, mute is hidden, the shutter shows its on state and the info button has
        // no click listener, with alpha 0.5 to show it is disabled.
        mMuteButton.setVisibility(View.GONE);
        mShutterButton.updateIcon(true);
        mInfoButton.setOnClickListener(null);
        mInfoButton.setAlpha(0.5f);
    }

    protected void handleStopRecordingVideo()
    {
        // Undoes handleStartRecordingVideo: mute is shown again, the shutter shows off, and the
        // settings popup listener is reattached at full opacity.
        mMuteButton.setVisibility(View.VISIBLE);
        mShutterButton.updateIcon(false);
        mInfoButton.setOnClickListener(mInfoClickListener);
        mInfoButton.setAlpha(1f);
    }

    //=======================================================================================================================
    // Camera Setting Popup Window
    //=======================================================================================================================
    private PopupWindow mSettingPopupWindow = null;

    /**
     * Shows the settings popup anchored to the info button; it is removed during recording and
     * restored afterwards.
     */
    private View.OnClickListener mInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CameraSettingPopupWindowHelper.show(mSettingPopupWindow, mInfoButton);
        }
    };
}
