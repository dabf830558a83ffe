/*
 * Runs a camera preview screen. It builds the preview, top bar, status lines, EV selector, mode
 * picker and a bottom panel fragment that is swapped per mode. Taps, swipes, keys and panel
 * actions become integer control events, which the subclass receives through onCtrlEvent. Session
 * threads report back through the handle methods, which move onto the main thread through
 * executeRunnableOnUiThread and then update the bar, the panel, the status lines, the shutter
 * feedback and the screen brightness. The current mode is held in mMode and changes only when
 * refreshUI receives properties with a different mode; picker swipes just request a change.
 */
package com.lanmetro.camera2lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.view.QBU_InterceptTouchRelativeLayout;
import com.lanmetro.camera2lib.camera.CaptureSession.CaptureSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.PhotoSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.TimelapseSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.VideoSessionCtrl;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.sensor.OrientationDetector;
import com.lanmetro.camera2lib.view.AutoFitTextureView;
import com.lanmetro.camera2lib.view.BottomStatusHolder;
import com.lanmetro.camera2lib.view.CameraEvSelectViewHolder;
import com.lanmetro.camera2lib.view.DebugExtraInfoHolder;
import com.lanmetro.camera2lib.view.ModePicker;
import com.lanmetro.camera2lib.view.TopStatusHolder;
import com.lanmetro.camera2lib.view.fragment.KeepOnStatusHolder;
import com.lanmetro.camera2lib.view.fragment.panel.BaseBottomPanelFragment;
import com.lanmetro.camera2lib.view.fragment.panel.PhotoBottomPanel;
import com.lanmetro.camera2lib.view.fragment.panel.TimelapseBottomPanel;
import com.lanmetro.camera2lib.view.fragment.panel.VideoBottomPanel;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Set;

/**
 * Subclasses supply the default properties, the burst/timelapse support flag and the event sink.
 * Every control request raised in this class is passed on through sendCtrlEvent to onCtrlEvent,
 * while the class itself handles the UI and preferences.
 */
public abstract class CameraBaseFragmentV2 extends Fragment implements
        BaseBottomPanelFragment.PanelEventCallback,
        ModePicker.OnModeChangeListener {
    /**
     * Argument keys under which handlePhotoResponseEvent stores the recovery count and file name
     * it receives in photo response 4.
     */
    public static final String BURST_RECOVER_RECORD_COUNT = "busrt_recorver_state_count";
    public static final String BURST_RECOVER_RECORD_NAME = "busrt_recorver_state_file_name";

    /**
     * Starts at -1 so that the first refreshUI with any real mode differs from it and runs
     * doModeChange, which creates the first bottom panel.
     */
    private int mMode = -1;
    /**
     * While false, the root dispatch listener returns true for every touch and
     * doKeyDownFromParentActivity ignores keys; subclasses toggle it through setAllowUIControl.
     */
    private boolean mAllowUIControl = true;
    QBU_InterceptTouchRelativeLayout mRootView;
    AutoFitTextureView mTextureView;
    /**
     * Created and preloaded in onViewCreated, released and set to null in onDestroyView; the photo
     * handler checks for null before playing it.
     */
    MediaActionSound mShutterSound = null;

    /**
     * Last surface orientation reported by the orientation detector; it is written only by
     * mOrientationChangeListener.
     */
    int mOrientation = 0;
    TopPanelHolder mTopPanel;
    private TopStatusHolder mTopStatus = null;
    private BottomStatusHolder mBottomStauts = null;
    private KeepOnStatusHolder mKeepOnStatus = null;
    private DebugExtraInfoHolder mDebugInfo = null;

    /**
     * Replaced on every mode change and null after a mode with no matching panel; every use in
     * this class checks for null or uses instanceof first.
     */
    BaseBottomPanelFragment mBottomFragment;
    ModePicker mModePicker;
    CameraEvSelectViewHolder mEvSelect;
    ImageView mFocusEffectImageView;
    /**
     * Created lazily by hideFocusView on the thread that first calls it, which here is the UI
     * thread.
     */
    Handler mHideFocusHandler;
    OrientationDetector mOrientationDetector;
    AutoBrightnessHelper mAutoBrightnessHelper = null;
    SystemVolumeHelper mVolumeHelper = null;

    private GestureDetector mGestureDetector = null;
    /**
     * Format string built when auto timelapse is switched on (panel event 355) and filled with a
     * time string by later timelapse progress events; it stays empty until then.
     */
    private String autoTimelapseInfoTemplate = "";
    /**
     * Request code for the settings activity started from the top bar; the result goes to the host
     * activity, because that activity starts it.
     */
    public static final int SETTING_RESULT_CODE = 936;
    /**
     * Read while handling burst progress: when set, a manual burst update hands the settings and
     * flash buttons back at once instead of leaving them in the processing state.
     */
    protected boolean leavingShtterMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.camera_main_fragment_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout root must be a QBU_InterceptTouchRelativeLayout or this cast throws; its
        // dispatch listener sees every touch before any child does.
        mRootView = (QBU_InterceptTouchRelativeLayout) view;
        mRootView.setDispatchTouchEventListener(mRootViewDispatchListener);

        mTextureView = view.findViewById(R.id.camera_preview_autofit_textureview);
        // The surface listener sends control event 3 once the preview surface exists, so the
        // subclass can start the camera output only after that.
        mTextureView.setSurfaceTextureListener(mAutoFitTextureViewListener);
        mTextureView.setOnTouchListener(mClickTouchListener);

        mTopPanel = new TopPanelHolder(view.findViewById(R.id.top_action_bar));
        mTopStatus = new TopStatusHolder((ViewGroup) view.findViewById(R.id.top_info_layout));
        mBottomStauts = new BottomStatusHolder((ViewGroup) view.findViewById(R.id.bottom_info_layout));
        mKeepOnStatus = new KeepOnStatusHolder((ViewGroup) view.findViewById(R.id.info_keep_on_notify_layout));
        mDebugInfo = new DebugExtraInfoHolder((ViewGroup) view.findViewById(R.id.extra_debug_info_layout));
        ViewGroup evSelectLayout = view.findViewById(R.id.camera_ev_region);
        mEvSelect = new CameraEvSelectViewHolder(evSelectLayout);

        // Created here but started and stopped in onResume and onPause, so orientation is tracked
        // only while the fragment is resumed.
        mOrientationDetector = new OrientationDetector(mOrientationChangeListener);
        mShutterSound = new MediaActionSound();
        // Preloads the SHUTTER_CLICK sound (value 0 in MediaActionSound) so the play call in photo
        // response 0 does not wait on loading.
        mShutterSound.load(0);
        mVolumeHelper = new SystemVolumeHelper(getActivity());

        mModePicker = view.findViewById(R.id.mode_select_recycle_view);
        mModePicker.setOnModeChangeListener(this);
        String photoMode = getString(R.string.str_camera_mode_photo);
        String videoMode = getString(R.string.str_camera_mode_video);
        String timelapseMode = getString(R.string.str_camera_mode_time_lapse);
        // Mode ids 0, 1 and 2 match the switch cases in doModeChange, TopPanelHolder.refresh and
        // resetToMode.
        mModePicker.addMode(0, photoMode);
        mModePicker.addMode(1, videoMode);
        // The same support flag later decides whether PhotoBottomPanel is built with burst
        // support.
        if (isSupportBurstAndTimelapse())
            mModePicker.addMode(2, timelapseMode);
        mModePicker.notifyDataSetChange();

        mFocusEffectImageView = view.findViewById(R.id.camera_focus_img);

        // mMode is still -1, so a default property set with a valid mode triggers doModeChange
        // here; if the properties are not initialised, only the mode change happens.
        refreshUI(getDefaultProperties());
        // onPause, the root touch listener and the recording handlers use this helper without null
        // checks, so they depend on onViewCreated having run first.
        mAutoBrightnessHelper = new AutoBrightnessHelper();

        // Drives the texture view's touch listener: taps become focus requests and wide horizontal
        // drags switch modes.
        mGestureDetector = new GestureDetector(getContext(), mCameraGestureDetector);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stop() in onPause, so orientation callbacks arrive only between resume and
        // pause.
        mOrientationDetector.start(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only cancels a pending dim. isStart and any dimmed brightness stay as they are, so the
        // next notifyUserAct re-arms the timer.
        mAutoBrightnessHelper.onPauseStop();
        // Hides the transfer and record-time views for the current mode, clears the cached flash
        // modes and resets the bottom panel to preview.
        mTopPanel.resetToMode(mMode);
        if (mBottomFragment != null)
            mBottomFragment.resetToPreview();
        mKeepOnStatus.clearMessage();
        mTopStatus.clearMessage();
        mBottomStauts.clearMessage();

        // Stopped after the UI reset; the listener only stores mOrientation, so the order is not
        // critical.
        mOrientationDetector.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released when the view goes away so the sound resources do not outlive the layout; the
        // null assignment makes later shutter events skip playback.
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
    }

    /**
     * Centres the focus image on the given point in its parent's coordinates. For example, an
     * 80-pixel-wide image at x 300 is placed at X 260. It then fades in from 0.25 alpha and
     * shrinks from 1.25 scale over 300 ms and schedules its own hiding.
     */
    private void showFocusAnimation(int centerX, int centerY) {
        mFocusEffectImageView.setVisibility(View.VISIBLE);
        mFocusEffectImageView.setX(centerX - mFocusEffectImageView.getWidth() / 2);
        mFocusEffectImageView.setY(centerY - mFocusEffectImageView.getHeight() / 2);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(mFocusEffectImageView, View.ALPHA, 0.25f, 1f))
                .with(ObjectAnimator.ofFloat(mFocusEffectImageView, View.SCALE_X, 1.25f, 1f))
                .with(ObjectAnimator.ofFloat(mFocusEffectImageView, View.SCALE_Y, 1.25f, 1f));
        animatorSet.setDuration(300);
        animatorSet.start();
        // Runs right after start(), so the 1500 ms hide timer counts from the start of the
        // animation.
        hideFocusView();
    }

    /**
     * Flashes the preview: it goes fully transparent over 50 ms, then back to opaque over 150 ms,
     * giving about 200 ms of feedback.
     */
    private void showShutterAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorDarken = ObjectAnimator.ofFloat(mTextureView, View.ALPHA, 1.0f, 0.0f).setDuration(50);
        ObjectAnimator animatorLighten = ObjectAnimator.ofFloat(mTextureView, View.ALPHA, 0.0f, 1.0f).setDuration(150);
        animatorSet.play(animatorDarken).before(animatorLighten);
        animatorSet.play(animatorLighten);
        animatorSet.start();
    }

    /**
     * Hides the focus image 1500 ms after the latest call; earlier pending hides are dropped, so
     * repeated taps keep it visible.
     */
    private void hideFocusView() {
        if (mHideFocusHandler == null) {
            mHideFocusHandler = new Handler();
        } else {
            // Cancels any earlier hide so that only the timer from the most recent focus animation
            // fires.
            mHideFocusHandler.removeCallbacksAndMessages(null);
        }
        mHideFocusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFocusEffectImageView.setVisibility(View.INVISIBLE);
            }
        }, 1500);
    }

    //For simple ui presentation, we limit the focus point in the textureview, can auto focus on the point touches with correct position
    private Point getTouchPointByLimitation(int touchX, int touchY, View target, int focusViewSize) {
        // Clamps the point to [half, width - half] horizontally and [half, height - half]
        // vertically, so a focus image of the given size stays inside the target. For example,
        // with width 1080 and size 120, x 20 becomes 60 and x 1050 becomes 1020. The low edge is
        // tested first, so it wins when the view is smaller than the image.
        int focusHalfSize = focusViewSize / 2;
        int minMargin = focusHalfSize;
        int rightMargin = target.getWidth() - focusHalfSize;
        int bottomMargin = target.getHeight() - focusHalfSize;
        if (touchX - minMargin < 0 || touchX > rightMargin) {
            if (touchX - minMargin < 0)
                touchX = minMargin;
            else
                touchX = rightMargin;
        }
        if (touchY - minMargin < 0 || touchY > bottomMargin) {
            if (touchY - minMargin < 0)
                touchY = minMargin;
            else
                touchY = bottomMargin;
        }
        return new Point(touchX, touchY);
    }

    /**
     * Dims the window to 0.01 brightness after 30 s without user activity while started, and puts
     * back the cached brightness on the next activity or on stop. Call order: startAutoBrightness
     * caches the level, notifyUserAct arms or re-arms the timer, the handler callback dims, and
     * stopAutoBrightnessAdjust undoes everything.
     */
    public class AutoBrightnessHelper {
        /**
         * -1.0f equals WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so restoring an
         * uncached value hands brightness back to the system setting.
         */
        private float mResumeScreenBrightness = -1.0f;
        private Handler mHandler = null;
        private int MSG_TIME_OUT_DIM_BRIGHTNESS = 1000;
        private final int DELAY_TIME = 30 * 1000;
        private final float MinimunBrightness = 0.01f;
        /**
         * Both flags are read by the handler callback and changed by the public methods; the
         * callback dims only while isStart is true.
         */
        private volatile boolean isStart = false;
        private volatile boolean isDimmed = false;

        Handler.Callback mHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A timeout message that is still queued after stop is ignored because isStart has
                // already been cleared.
                if (message.what == MSG_TIME_OUT_DIM_BRIGHTNESS && isStart) {
                    isDimmed = true;
                    adjustBrightness(MinimunBrightness);
                }
                return true;
            }
        };

        public AutoBrightnessHelper() {
            // Bound to the main looper, so dimming always runs on the UI thread whichever thread
            // arms the timer.
            mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);
        }

        private void cacheScreenBrightness() {
            if (getActivity() != null) {
                // Without an activity the cache keeps its previous value, which is -1 after
                // construction or after a stop.
                mResumeScreenBrightness = getActivity().getWindow().getAttributes().screenBrightness;
            }
        }

        public void startAutoBrightness() {
            // Only the first start caches the brightness, so calling start again while dimmed does
            // not capture the dimmed level as the level to restore.
            if (isStart == false) {
                cacheScreenBrightness();
                isStart = true;
            }
        }

        /**
         * Restores brightness if dimmed, cancels the timer and forgets the cached value, so the
         * next start reads the window brightness fresh.
         */
        public void stopAutoBrightnessAdjust() {
            isStart = false;
            if (isDimmed) {
                isDimmed = false;
                adjustBrightness(mResumeScreenBrightness);
            }
            mHandler.removeMessages(MSG_TIME_OUT_DIM_BRIGHTNESS);
            mResumeScreenBrightness = -1.0f;
        }

        /**
         * Cancels only the pending dim. A window that is already dimmed stays dimmed until
         * notifyUserAct or a stop restores it.
         */
        public void onPauseStop() {
            if (isStart)
                mHandler.removeMessages(MSG_TIME_OUT_DIM_BRIGHTNESS);
        }

        private void adjustBrightness(float brightness) {
            // Skipped when the fragment is detached or the activity is finishing, because the
            // window cannot be changed then.
            if (getActivity() != null && !getActivity().isFinishing()) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.screenBrightness = brightness;
                getActivity().getWindow().setAttributes(params);
            }
        }

        /**
         * Called on every touch through the root layout and when recording starts. It does nothing
         * unless started; otherwise it undoes a dim and restarts the 30 s countdown.
         */
        public void notifyUserAct() {
            if (!isStart) return;

            if (isDimmed) {
                isDimmed = false;
                adjustBrightness(mResumeScreenBrightness);
            }
            mHandler.removeMessages(MSG_TIME_OUT_DIM_BRIGHTNESS);
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT_DIM_BRIGHTNESS, DELAY_TIME);
        }
    }

    /**
     * Reports whether the ring stream is silent; the photo handler uses this to decide whether to
     * play the shutter sound.
     */
    private class SystemVolumeHelper {
        private Context mContext = null;
        AudioManager mAudioManager = null;

        public SystemVolumeHelper(Context context) {
            // Uses the application context so the helper holds no reference to the activity.
            this.mContext = context.getApplicationContext();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        public boolean checkIsMute() {
            // With no AudioManager the device is treated as muted, so no shutter sound plays.
            if (mAudioManager == null) return true;

            // Looks at the ring stream volume, not the media stream; a volume of 0 counts as
            // muted.
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            return curVolume == 0;
        }
    }

    /**
     * Null properties are ignored. A different mode first rebuilds the mode UI through
     * doModeChange; the panels are then refreshed only when the properties report that they are
     * initialised.
     */
    public void refreshUI(CameraProperties properties) {
        if (properties == null) {
            return;
        }
        if (mMode != properties.mode) {
            mMode = properties.mode;
            doModeChange(mMode);
        }
        if (properties.isInited()) refreshWithProperties(properties);
    }

    /**
     * Refreshes the top bar, then hides the EV selector because any new property set dismisses it.
     */
    private void refreshWithProperties(CameraProperties properties) {
        mTopPanel.refresh(properties);
        if (properties == null || !properties.isInited()) return;

        mEvSelect.hide();

        // FragmentTransaction.commit in doModeChange runs later, so a panel created within the
        // same refreshUI call is usually not yet visible and misses this update.
        if (mBottomFragment != null && mBottomFragment.isVisible()) {
            mBottomFragment.updatePanel(properties);
        }
    }

    /**
     * Holds the top action bar: flash and settings buttons, transfer sizes and recording time. It
     * keeps its own copy of the mode, the flash mode index, the available flash modes and the
     * facing value from the last refresh, and uses them for its button logic.
     */
    protected class TopPanelHolder implements View.OnClickListener {
        View itemView;
        ImageView flashSwitchBtn;
        ImageView settingBtn;
        TransferInfoPanel transferInfo;
        RecordTimeInfo recordTimeInfo;
        int mode = -1;
        /**
         * Index into flashModes that the flash button cycles through; resetToMode sets it back to
         * 0.
         */
        int flashMode = 0;
        int[] flashModes;
        int facing = 0;
        /**
         * Last processing state applied, so repeated calls with the same value do not change the
         * buttons again.
         */
        boolean mProcessingFlag = false;

        public TopPanelHolder(View topPanelHolder) {
            itemView = topPanelHolder;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consume clicks on the top bar
                }
            });
            flashSwitchBtn = itemView.findViewById(R.id.flash_btn);
            flashSwitchBtn.setOnClickListener(this);

            settingBtn = itemView.findViewById(R.id.setting_btn);
            settingBtn.setOnClickListener(this);
            transferInfo = new TransferInfoPanel(itemView.findViewById(R.id.upload_status));
            recordTimeInfo = new RecordTimeInfo(itemView.findViewById(R.id.camera_video_recording_time_group));
        }


        public void refresh(CameraProperties properties) {
            // Copies the mode from the properties; this copy decides flash visibility below.
            if (mode != properties.mode) {
                mode = properties.mode;
            }

            // The flash button shows in photo mode only when auto burst is off, always in modes 1
            // and 2, and never for any other mode value.
            boolean isTopPanelCanShow = false;
            switch (mode) {
                case 0:
                    isTopPanelCanShow = !properties.getModeProperties(CameraProperties.Photo).isAutoBurst;
                    break;
                case 1:
                case 2:
                    isTopPanelCanShow = true;
                    break;
            }

            flashMode = properties.flash;
            flashModes = properties.flashModes;
            facing = properties.facing;
            // With no flash modes the button is hidden but left enabled at full alpha.
            if (flashModes != null) {
                updateFlashIcon(flashMode);
                // Visibility and the enabled state both follow the same flag, so a hidden button
                // is also disabled.
                showFlash(isTopPanelCanShow, isTopPanelCanShow);
            } else {
                showFlash(false, true);
            }
        }

        /**
         * Entering processing hides the settings and flash buttons; leaving it shows settings and
         * applies the facing rule in showFlash.
         */
        public void updateBtnWithProcessingState(boolean processingFlag) {
            if (mProcessingFlag == processingFlag) return;

            mProcessingFlag = processingFlag;
            if (!mProcessingFlag) {
                showSetting(true);
                showFlash(true);
            } else {
                showSetting(false);
                showFlash(false);
            }
        }

        public void showSetting(boolean show) {
            if (settingBtn != null) {
                settingBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * A show request still hides the button when facing is 0; any other facing value shows it
         * enabled.
         */
        public void showFlash(boolean show) {
            if (show) {
                if (facing == 0) {
                    showFlash(false, true);
                } else {
                    showFlash(true, true);
                }
            } else {
                showFlash(false, true);
            }
        }

        /**
         * A disabled button is drawn at half alpha so it looks inactive while it stays visible.
         */
        private void showFlash(boolean show, boolean enable) {
            if (flashSwitchBtn != null) {
                flashSwitchBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                flashSwitchBtn.setEnabled(enable);
                flashSwitchBtn.setAlpha(enable ? 1.0f : 0.5f);
            }
        }

        /**
         * Flash values outside 0–2 leave the current icon in place.
         */
        private void updateFlashIcon(int flashMode) {
            switch (flashMode) {
                case 0:
                    flashSwitchBtn.setImageResource(R.drawable.ic_flash_button_off);
                    break;
                case 1:
                    flashSwitchBtn.setImageResource(R.drawable.ic_flash_button_on);
                    break;
                case 2:
                    flashSwitchBtn.setImageResource(R.drawable.ic_flash_button_auto);
                    break;
            }
        }

        /**
         * In modes 0 and 1 the settings button is shown; mode 2 leaves it as it is. All modes
         * clear the cached flash modes, so flash clicks are ignored until the next refresh. The
         * bottom panel reset here acts on whichever panel is current when it is called.
         */
        public void resetToMode(int mode) {
            switch (mode) {
                case 0:
                    transferInfo.itmeView.setVisibility(View.INVISIBLE);
                    recordTimeInfo.itemView.setVisibility(View.INVISIBLE);
                    showSetting(true);
                    break;
                case 1:
                    transferInfo.itmeView.setVisibility(View.INVISIBLE);
                    recordTimeInfo.itemView.setVisibility(View.VISIBLE);
                    recordTimeInfo.updateRecordTime(null);
                    showSetting(true);
                    break;
                case 2:
                    transferInfo.itmeView.setVisibility(View.INVISIBLE);
                    recordTimeInfo.itemView.setVisibility(View.VISIBLE);
                    recordTimeInfo.updateRecordTime(null);
                    break;
            }
            // Dropping flashModes is what makes onClick skip flash cycling until refresh supplies
            // new modes.
            flashMode = 0;
            flashModes = null;
            if (mBottomFragment != null)
                mBottomFragment.resetToPreview();
        }

        /**
         * The flash button moves to the next index modulo the number of modes, so with three modes
         * index 2 wraps to 0, and sends control event 4 with the new index. The settings button
         * opens the settings screen.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.flash_btn) {
                if (flashModes != null) {
                    flashMode = (flashMode + 1) % flashModes.length;
                    updateFlashIcon(flashMode);
                    sendCtrlEvent(4, flashMode);
                }
            } else if (id == R.id.setting_btn) {
                Intent it = new Intent(getActivity(), CameraSettingActivity.class);
                // Passes on the CURRENT_SERVER parcelable from the host activity's intent, and
                // starts the activity from the host so that the host receives SETTING_RESULT_CODE.
                it.putExtra("CURRENT_SERVER", (QCL_Server) getActivity().getIntent().getParcelableExtra("CURRENT_SERVER"));
                getActivity().startActivityForResult(it, SETTING_RESULT_CODE);
            }
        }

        /**
         * Shows two size strings given by the session as they are; the video and timelapse
         * handlers make it visible when transfer info arrives.
         */
        private class TransferInfoPanel {
            View itmeView;
            TextView uploadedSizeTextView;
            TextView savedSizeTextView;

            public TransferInfoPanel(View view) {
                itmeView = view;
                uploadedSizeTextView = itmeView.findViewById(R.id.camera_video_uploaded_size_textview);
                savedSizeTextView = itmeView.findViewById(R.id.camera_video_saved_size_textview);
            }

            public void updateTransferInfo(String uploadedSize, String savedSize) {
                uploadedSizeTextView.setText(uploadedSize);
                savedSizeTextView.setText(savedSize);
            }
        }

        private class RecordTimeInfo {
            View itemView;
            ImageView recordStateDot;
            TextView videoRecordingTime;

            public RecordTimeInfo(View view) {
                itemView = view;
                recordStateDot = itemView.findViewById(R.id.camera_video_recording_dot);
                videoRecordingTime = itemView.findViewById(R.id.camera_video_recording_time);
            }

            /**
             * null resets the display to "00:00" and hides the dot; resetToMode and the stop
             * status use this.
             */
            public void updateRecordTime(String recordTime) {
                if (recordTime == null) {
                    recordStateDot.setVisibility(View.INVISIBLE);
                    videoRecordingTime.setText("00:00");
                } else {
                    recordStateDot.setVisibility(View.VISIBLE);
                    videoRecordingTime.setText(recordTime);
                }
            }

            /**
             * true shows the pause icon. The video handler passes false when recording starts and
             * true on status 2.
             */
            public void updateStateDot(boolean isRecording) {
                recordStateDot.setImageResource(isRecording ? R.drawable.camera_rec_pause : R.drawable.camera_rec);
            }
        }
    }

    /**
     * Centres the picker on the new mode, resets the top bar (which also resets the panel that is
     * still current), clears all status lines, then builds a panel for the mode and swaps it in
     * with a fade. For an unknown mode the field becomes null and no transaction runs, so the
     * panel already shown stays in the container.
     */
    private void doModeChange(int inputMode) {
        if (mModePicker != null)
            mModePicker.setCenterMode(inputMode);
        mTopPanel.resetToMode(inputMode);

        mTopStatus.clearMessage();
        mBottomStauts.clearMessage();
        mKeepOnStatus.clearMessage();
        switch (inputMode) {
            case 0:
                // The photo panel receives the burst support flag, matching whether timelapse was
                // added to the picker.
                mBottomFragment = PhotoBottomPanel.newInstance(isSupportBurstAndTimelapse());
                break;
            case 1:
                mBottomFragment = new VideoBottomPanel();
                break;
            case 2:
                mBottomFragment = new TimelapseBottomPanel();
                break;
            default:
                mBottomFragment = null;
                break;
        }
        if (mBottomFragment != null) {
            // Uses the child fragment manager so the panel's lifecycle follows this fragment;
            // commit() is applied later, not during this call.
            FragmentTransaction tran = getChildFragmentManager().beginTransaction();
            tran.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            tran.replace(R.id.camera_bottom_replace_target, mBottomFragment).commit();
        }
    }

    /**
     * Event 291 gives the top buttons back and is forwarded. Events 294 and 355 change auto burst
     * or auto timelapse preferences and status text here and are not forwarded. Every other event
     * goes straight to onCtrlEvent.
     */
    @Override
    public void onPanelTriggerEvent(int eventId, Object params) {
        switch (eventId) {
            case 291:
                mTopPanel.updateBtnWithProcessingState(false);
                sendCtrlEvent(eventId, params);
                break;
            case 294:
                // params must be a non-null Boolean; unboxing null in the if below would throw.
                Boolean isAutoBurstEnable = (Boolean) params;
                CameraPreference.Photo.setAutoMode(getActivity(), isAutoBurstEnable);
                if (isAutoBurstEnable) {
                    SharedPreferences sharedPreferences = CameraPreference.getPreferences(getContext());
                    // Falls back to "10" when the amount was never saved. The message puts the
                    // amount and the interval, each after its label, joined by a slash.
                    String prefBurstAmount = sharedPreferences.getString("PHOTO_PREF_BURST_AMOUNT", "10");
                    String prefBurstInterval = CameraPreference.getPhotoAutoBurstIntervalString(getContext());
                    String message = String.format("%s: %s/%s: %s", getString(R.string.str_photo_number), prefBurstAmount, getString(R.string.str_burst_shut_interval), prefBurstInterval);
                    // Shown as top status type 1; turning auto burst off clears it again.
                    mTopStatus.showMessage(message, 1);
                    mTopPanel.showFlash(false);
                    mBottomStauts.showModeSwitch(getString(R.string.str_auto_burst_enable), true);
                } else {
                    mBottomStauts.showModeSwitch(getString(R.string.str_auto_burst_disable), false);
                    mTopPanel.showFlash(true);
                    mTopStatus.clearMessage();
                }

                break;
            case 355:
                Boolean isTimelapseEnable = (Boolean) params;
                CameraPreference.TimeLapse.setAutoMode(getActivity(), isTimelapseEnable);
                if (isTimelapseEnable) {
                    SharedPreferences sharedPreferences = CameraPreference.getPreferences(getContext());
                    // The stored value goes through Long.parseLong, so a non-numeric preference
                    // would throw NumberFormatException.
                    String prefTimelapseRecordTime = sharedPreferences.getString("TIMELAPSE_PREF_RECORD_TIME", "1800000");
                    String totalTime = CameraHelper.getRecordTime(Long.parseLong(prefTimelapseRecordTime));
                    // The initial message is filled with the time string for zero, before any
                    // progress arrives.
                    String remainTime = CameraHelper.getRecordTime(0L);
                    String prefTimelapseInterval = CameraPreference.getTimeLapseRecordIntervalString(getActivity());
                    // Used when the frame-rate set preference is missing; otherwise the summary
                    // built from the set replaces it.
                    String prefTimelapseSpeed = "48";
                    Set<String> prefVideoFrameRateSet = sharedPreferences.getStringSet("TIMELAPSE_PREF_VIDEO_SPEED", null);
                    if (prefVideoFrameRateSet != null) {
                        prefTimelapseSpeed = CameraPreference.TimeLapse.getPrefVideoSpeedSummary(prefVideoFrameRateSet);
                    }
                    // Kept in a field so that timelapse progress (response 1) can refill the same
                    // template with the processed time.
                    autoTimelapseInfoTemplate = CameraHelper.getTimeLapseStatusStringTemplate(getActivity(), totalTime, prefTimelapseSpeed, prefTimelapseInterval);
                    String infoMessage = String.format(autoTimelapseInfoTemplate, remainTime);

                    // Type 2 is the type that handleTimelapseResponse checks with isShow(2) before
                    // updating the text.
                    mTopStatus.showMessage(infoMessage, 2);
                    mBottomStauts.showModeSwitch(getString(R.string.str_auto_time_lapse_enable), true);
                } else {
                    mBottomStauts.showModeSwitch(getString(R.string.str_auto_time_lapse_disable), false);
                    mTopStatus.clearMessage();
                }
                break;
            default:
                sendCtrlEvent(eventId, params);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Only asks the subclass to switch; mMode changes later, when refreshUI receives
        // properties with the new mode. A request for the current mode is dropped.
        if (mMode != mode) sendCtrlEvent(0, mode);
    }

    /**
     * Every control event leaves this class through this call.
     */
    private void sendCtrlEvent(int eventId, Object params) {
        onCtrlEvent(eventId, params);
    }

    protected void setAllowUIControl(boolean allow) {
        mAllowUIControl = allow;
    }

    protected boolean canUIControl() {
        return mAllowUIControl;
    }

    /**
     * All touches on the preview go to the gesture detector; its onDown returns true, so the
     * detector keeps receiving the gesture.
     */
    View.OnTouchListener mClickTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };

    QBU_InterceptTouchRelativeLayout.DispatchTouchEventListener mRootViewDispatchListener
            = new QBU_InterceptTouchRelativeLayout.DispatchTouchEventListener() {
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Every touch under the root counts as user activity for auto brightness. The listener
            // returns true while UI control is disallowed and false otherwise.
            mAutoBrightnessHelper.notifyUserAct();
            return !mAllowUIControl;
        }
    };

    private final TextureView.SurfaceTextureListener mAutoFitTextureViewListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            LogInternal("onSurfaceTextureAvailable");
            // Event 3 is sent each time a surface becomes available, including after the preview
            // has been recreated.
            sendCtrlEvent(3, null);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            LogInternal("onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            LogInternal("onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    private final OrientationDetector.OrientationListener mOrientationChangeListener = new OrientationDetector.OrientationListener() {
        private int previousOrientation = -1;

        @Override
        public void OnOrientationChanged(int surfaceOrientation) {
            // Only mOrientation is read elsewhere in this class.
            mOrientation = surfaceOrientation;

            if (previousOrientation == -1) {
                previousOrientation = surfaceOrientation;
            }

            previousOrientation = surfaceOrientation;
        }
    };

    private CameraEvSelectViewHolder.EvStepChangeListener mEvChangeListener = new CameraEvSelectViewHolder.EvStepChangeListener() {
        @Override
        public void OnEvChange(int evStep) {
            // A nonzero EV step leaves the flash button visible but disabled; step 0 enables it
            // again. The step goes out as control event 258.
            if (evStep == 0) {
                mTopPanel.showFlash(true, true);
            } else {
                mTopPanel.showFlash(true, false);
            }
            sendCtrlEvent(258, evStep);
        }
    };

    //handle the event from focus thread
    public void handleFocusResponse(final CaptureSessionCtrl.FocusResponseEvent event) {
        // Focus response 0 carries a point relative to the preview; adding the texture view's left
        // and top converts it into its parent's coordinates before the focus animation. Response 1
        // optionally sets the EV range and then shows the EV selector.
        executeRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.response) {
                    case 0:
                        Point focusPoint = (Point) event.obj;
                        mEvSelect.hide();
                        int previewX = 0;
                        int previewY = 0;
                        if (mTextureView != null) {
                            previewX = mTextureView.getLeft();
                            previewY = mTextureView.getTop();
                        }
                        showFocusAnimation(focusPoint.x + previewX, focusPoint.y + previewY);
                        break;
                    case 1:
                        // Without an EvParameter the selector is shown with its earlier range.
                        if (event.obj instanceof CameraProperties.EvParameter) {
                            CameraProperties.EvParameter parameter = (CameraProperties.EvParameter) event.obj;
                            mEvSelect.setEvParameter(parameter.evLower, parameter.evUpper, parameter.evStep);
                        }
                        mEvSelect.show(mEvChangeListener);
                        break;
                }
            }
        });
    }

    /**
     * Shared state for one gesture: onDown records the start point and the threshold, and onScroll
     * uses them to fire at most one mode swipe until the next down.
     */
    private GestureDetector.OnGestureListener mCameraGestureDetector = new GestureDetector.SimpleOnGestureListener() {
        public int screenX;
        public int screenY;
        double scrollThreshold;
        boolean isNextScrollOnDown = false;
        float startX = 0;
        float startY = 0;
        boolean triggerd = false;
        double absDistance = 0;
        boolean enterVerticalScroll;
        boolean enterHorizonScroll;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // After a swipe has fired, further scroll events are consumed. The first scroll step sets
        // the direction: a vertical first step blocks horizontal detection for the rest of the
        // gesture, and a horizontal first step stays set even if a later step looks vertical. A
        // swipe fires when the straight-line distance from the down point passes the threshold,
        // for example from (100,500) to (500,520), about 400 against 360. Moving right calls
        // swipeLeft on the picker.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //if already triggered by one swipe action, just consume the other scroll event.
            if (triggerd)
                return true;

            //determine vertical or horizontal
            float absX = Math.abs(distanceX);
            float absY = Math.abs(distanceY);

            if (!enterVerticalScroll) {
                if (absX > absY) {
                    enterHorizonScroll = true;
                } else {
                    enterVerticalScroll = true;
                }
            }
            // Uses the full distance from the down point, not the last step, so slow drags still
            // add up to the threshold.
            absDistance = Math.sqrt(Math.pow(e2.getX() - startX, 2) + Math.pow(e2.getY() - startY, 2));
            if (absDistance > scrollThreshold && enterHorizonScroll) {
                triggerd = true;

                if (e2.getX() > startX)
                    swipeLeft();
                else
                    swipeRight();
            }
            return true;
        }

        private void swipeRight() {
            mModePicker.swipeRight();
        }

        private void swipeLeft() {
            mModePicker.swipeLeft();
        }


        @Override
        public boolean onDown(MotionEvent e) {
            isNextScrollOnDown = true;
            startX = e.getX();
            startY = e.getY();
            triggerd = false;
            enterVerticalScroll = false;
            enterHorizonScroll = false;
            // The threshold is recomputed on each down from the current display width; integer
            // division of 1080 gives 360 pixels.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenX = dm.widthPixels;
            screenY = dm.heightPixels;
            scrollThreshold = screenX / 3;  // 1/3 screen for changing mode by swipping
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap coordinates are relative to the texture view. They are clamped so the focus
            // image fits, then sent as event 257 with the view size and the focus image width, so
            // the receiver can scale the point.
            int tapX = (int) e.getX();
            int tapY = (int) e.getY();

            Point touchPoint = getTouchPointByLimitation(tapX, tapY, mTextureView, mFocusEffectImageView.getWidth());
            CaptureSessionCtrl.FocusPara focusPara = new CaptureSessionCtrl.FocusPara(touchPoint.x, touchPoint.y, mTextureView.getWidth(), mTextureView.getHeight(), mFocusEffectImageView.getWidth());
            sendCtrlEvent(257, focusPara);
            return true;
        }
    };

    /**
     * Sink for every control event. Ids raised here are 0 (target mode), 3 (surface ready), 4
     * (flash index), 257 (focus), 258 (EV step) and any panel event that is not handled locally.
     */
    protected abstract void onCtrlEvent(int eventId, Object params);

    //////////
    //
    // handle the event from photo thread
    //
    /////////
    public void handlePhotoResponseEvent(final PhotoSessionCtrl.PhotoResponseEvent event) {
        // Photo response 2 ends the auto burst UI and response 1 starts it. Response 0 gives
        // shutter feedback, response 3 updates burst progress and response 4 stores recovery info
        // in the arguments.
        executeRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.response) {
                    case 2:
                        if (mBottomFragment instanceof PhotoBottomPanel) {
                            PhotoBottomPanel panel = (PhotoBottomPanel) mBottomFragment;
                            panel.updatePanelAutoBurstState(false);
                            mModePicker.setVisibility(View.VISIBLE);
                            mBottomStauts.clearMessage(400L);
                            mTopPanel.updateBtnWithProcessingState(false);
                            mTopPanel.showFlash(false);
                        }
                        break;
                    case 1:
                        if (mBottomFragment instanceof PhotoBottomPanel) {
                            PhotoBottomPanel panel = (PhotoBottomPanel) mBottomFragment;
                            panel.updatePanelAutoBurstState(true);
                            mModePicker.setVisibility(View.INVISIBLE);
                        }
                        mDebugInfo.clearMessage();
                        break;
                    case 0:
                        showShutterAnimation();
                        boolean isMuted = mVolumeHelper.checkIsMute();
                        // The click plays only while the sound is loaded and the ring volume is
                        // nonzero; the flash animation runs either way.
                        if (mShutterSound != null && !isMuted) mShutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        break;
                    case 3:
                        if (event.obj instanceof PhotoSessionCtrl.BurstCaptureState) {
                            PhotoSessionCtrl.BurstCaptureState state = (PhotoSessionCtrl.BurstCaptureState) event.obj;
                            if (state.isAutoBurst && mBottomFragment instanceof PhotoBottomPanel) {
                                PhotoBottomPanel panel = (PhotoBottomPanel) mBottomFragment;
                                // The rotate animation gets the state's interval multiplied by
                                // 1000 and runs for auto bursts only.
                                panel.doBurstProgressRotateAnimation(state.interval * 1000);
                            }
                            // A negative count stops here, after the animation, without touching
                            // buttons or the count text.
                            if (state.count < 0) break;
                            mTopPanel.updateBtnWithProcessingState(true);
                            String currentCountString;
                            if (!state.isAutoBurst) {
                                currentCountString = Integer.toString(state.count);
                                // A manual burst first enters the processing state, then leaves it
                                // at once when leavingShtterMode is set.
                                if (leavingShtterMode) {
                                    mTopPanel.updateBtnWithProcessingState(false);
                                }
                            } else {
                                // Auto bursts show count over maximum, for example "3/10".
                                currentCountString = String.format("%d/%d", state.count, state.max);
                            }
                            mBottomStauts.showBurstInfo(currentCountString);
                        }
                        break;
                    case 4:
                        PhotoSessionCtrl.AutoBurstRecoverInfo recoverInfo = (PhotoSessionCtrl.AutoBurstRecoverInfo) event.obj;
                        int count = recoverInfo.count;
                        String name = recoverInfo.fileName;
                        // The fragment's arguments carry the recovery count and file name; without
                        // arguments nothing is stored and null is set again.
                        Bundle args = getArguments();
                        if (args != null) {
                            args.putInt(BURST_RECOVER_RECORD_COUNT, count);
                            args.putString(BURST_RECOVER_RECORD_NAME, name);
                        }
                        setArguments(args);
                        break;
                }
            }
        });
    }


    /**
     * Properties passed to refreshUI from onViewCreated; their mode picks the first bottom panel.
     */
    public abstract CameraProperties getDefaultProperties();

    /**
     * Controls whether the timelapse mode is offered and whether the photo panel gets burst
     * support.
     */
    protected abstract boolean isSupportBurstAndTimelapse();

    //////////
    //
    // handle the event from video thread
    //
    /////////
    public void handleVideoResponseEvent(final VideoSessionCtrl.VideoResponseEvent event) {
        // Video response 0 carries an Integer status (1 start, 2, 0 stop) that also goes to the
        // video panel. Response 1 carries elapsed milliseconds as a Long, response 2 optional
        // transfer info, and response 3 an Integer audio mode.
        executeRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                // null when the current panel is not a video panel, so panel updates are skipped
                // after a mode change.
                VideoBottomPanel panel = (mBottomFragment instanceof VideoBottomPanel) ? (VideoBottomPanel) mBottomFragment : null;
                switch (event.response) {
                    case 0:
                        int status = (int) event.obj;
                        switch (status) {
                            case 1:
                                // Auto brightness starts only when the app preference is on;
                                // notifyUserAct then arms the 30 s dim timer and does nothing if
                                // the helper was not started.
                                if (CameraPreference.getAppPreference(getActivity()).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_AUTO_SCREEN_BRIGHTNESS", false)) {
                                    mAutoBrightnessHelper.startAutoBrightness();
                                }
                                mAutoBrightnessHelper.notifyUserAct();
                                mTopPanel.recordTimeInfo.updateStateDot(false);
                                mTopPanel.updateBtnWithProcessingState(true);
                                mModePicker.setVisibility(View.INVISIBLE);
                                break;
                            case 2:
                                mTopPanel.recordTimeInfo.updateStateDot(true);
                                break;
                            case 0:
                                // Stopping restores any dimmed brightness before the picker and
                                // the top buttons come back.
                                mAutoBrightnessHelper.stopAutoBrightnessAdjust();
                                mModePicker.setVisibility(View.VISIBLE);
                                mTopPanel.updateBtnWithProcessingState(false);
                                mTopPanel.recordTimeInfo.updateRecordTime(null);
                                break;
                        }
                        if (panel != null) panel.updatePanelUI(status);
                        break;
                    case 1:
                        long passTimeMs = (long) event.obj;
                        String passTime = CameraHelper.getRecordTime(passTimeMs);
                        mTopPanel.recordTimeInfo.updateRecordTime(passTime);
                        break;
                    case 2:
                        // Any other object, including null, hides the transfer panel.
                        if (event.obj instanceof QCamera2.CameraTransferInfo) {
                            QCamera2.CameraTransferInfo info = (QCamera2.CameraTransferInfo) event.obj;
                            if (mTopPanel.transferInfo.itmeView.getVisibility() == View.INVISIBLE) {
                                mTopPanel.transferInfo.itmeView.setVisibility(View.VISIBLE);
                            }
                            mTopPanel.transferInfo.updateTransferInfo(info.transferredFileSize, info.totalFileSize);
                        } else {
                            mTopPanel.transferInfo.itmeView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 3:
                        if (panel != null) panel.updateAudioRecordMode((int) event.obj);
                        break;
                }
            }
        });
    }

    //////////
    //
    // handle the event from timelapse thread
    //
    /////////
    public void handleTimelapseResponse(final TimelapseSessionCtrl.TimelapseResponseEvent event) {
        // Same structure as the video handler, without status 2 or audio mode. Progress events
        // also update the processed-time status line and the panel percentage, and the stop status
        // sets the panel to 100.
        executeRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                TimelapseBottomPanel panel = null;
                if (mBottomFragment instanceof TimelapseBottomPanel) panel = (TimelapseBottomPanel) mBottomFragment;
                switch (event.response) {
                    case 0:
                        int status = (int) event.obj;
                        switch (status) {
                            case 1:
                                if (CameraPreference.getAppPreference(getActivity()).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_AUTO_SCREEN_BRIGHTNESS", false)) {
                                    mAutoBrightnessHelper.startAutoBrightness();
                                }
                                mAutoBrightnessHelper.notifyUserAct();
                                mTopPanel.recordTimeInfo.updateStateDot(false);
                                mTopPanel.updateBtnWithProcessingState(true);
                                mModePicker.setVisibility(View.INVISIBLE);
                                break;
                            case 0:
                                mAutoBrightnessHelper.stopAutoBrightnessAdjust();
                                mModePicker.setVisibility(View.VISIBLE);
                                mTopPanel.updateBtnWithProcessingState(false);
                                mTopPanel.recordTimeInfo.updateRecordTime(null);
                                if (panel != null) {
                                    panel.setProgress(100);
                                }
                                break;
                        }
                        if (panel != null) panel.updatePanelUI(status);
                        break;
                    case 1:
                        // Processed time is elapsed time divided by the slowest record speed, so
                        // 96000 ms at speed 48 gives 2000 ms; a speed of 0 falls back to the raw
                        // elapsed time.
                        long processTime = event.minVideoRecordSpeed != 0 ? event.passTime / event.minVideoRecordSpeed : event.passTime;
                        String processTimeString = CameraHelper.getRecordTime(processTime);

                        long passTimeMs = event.passTime;

                        String passTime = CameraHelper.getRecordTime(passTimeMs);
                        mTopPanel.recordTimeInfo.updateRecordTime(passTime);
                        String formattedContent = String.format(autoTimelapseInfoTemplate, processTimeString);
                        // The text is rewritten only while the type 2 auto timelapse message is on
                        // screen, so other top messages are left alone.
                        if (mTopStatus.isShow(2))
                            mTopStatus.showMessage(formattedContent, 2);

                        // Percentage is elapsed over total, for example 450000 of 1800000 gives
                        // 25; a total of 0 or less, or a remaining time of -1, skips the update.
                        if (event.remainTime != -1 && panel != null && event.totalTime > 0) {
                            int percentage = (int) ((event.passTime / (float) event.totalTime) * 100);
                            panel.setProgress(percentage);
                        }
                        break;
                    case 2:
                        if (event.obj instanceof QCamera2.CameraTransferInfo) {
                            QCamera2.CameraTransferInfo info = (QCamera2.CameraTransferInfo) event.obj;
                            if (mTopPanel.transferInfo.itmeView.getVisibility() != View.VISIBLE) {
                                mTopPanel.transferInfo.itmeView.setVisibility(View.VISIBLE);
                            }
                            mTopPanel.transferInfo.updateTransferInfo(info.transferredFileSize, info.totalFileSize);
                        } else {
                            mTopPanel.transferInfo.itmeView.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Drops the runnable when there is no activity or it is finishing. Off the main thread it
     * posts through runOnUiThread; on the main thread it runs at once, before this method returns.
     */
    private void executeRunnableOnUiThread(Runnable runnable) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Display type 3 shows a warning dialog for message type 4 only, and display type 2 is
     * ignored. Any other display type updates the persistent status line and shows toasts by
     * message type.
     */
    public void handleNotificationMessageEvent(final QCamera2.CameraNotificationMessage msg) {
        executeRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg.displayType == 3) {
                    if (msg.messageType == 4) {
                        QBU_DialogManagerV2.showMessageDialog(getActivity(), getActivity().getString(R.string.warning), msg.textString, R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                } else if (msg.displayType != 2) {
                    switch (msg.messageType) {
                        case 1:
                            // Message type 1 clears the persistent line and toasts only if a
                            // persistent message is showing; otherwise nothing is shown.
                            if (mKeepOnStatus != null && mKeepOnStatus.hasMessage()) {
                                mKeepOnStatus.clearMessage();
                                showToast(msg.textString);
                            }
                            break;
                        case 0: {
                            if (mKeepOnStatus != null) {
                                String localMessage = "";
                                if (msg.extra instanceof String) {
                                    localMessage = (String) msg.extra;
                                    // When extra is a String it is the key used to skip
                                    // duplicates: the same key neither redraws the line nor shows
                                    // another toast.
                                    if (!mKeepOnStatus.isSameMessage(localMessage)) {
                                        mKeepOnStatus.showMessage((String) msg.extra);
                                        showToast(msg.textString);
                                    }
                                } else {
                                    // Without a String extra the text is shown and toasted every
                                    // time, with no duplicate check.
                                    mKeepOnStatus.showMessage(msg.textString);
                                    showToast(msg.textString);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        });
    }


    /**
     * Any key forwarded by the host presses the panel's main button; the key code and event are
     * not examined. Nothing happens while UI control is disallowed or when no panel exists.
     */
    protected void doKeyDownFromParentActivity(int keyCode, KeyEvent event) {
        if (mAllowUIControl && mBottomFragment != null)
            mBottomFragment.triggerMainBtnClick();
    }

    private void showToast(String message) {
        // Uses getContext, so it must run while the fragment is attached; the handlers reach it
        // only after executeRunnableOnUiThread has checked the activity.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void LogInternal(String msg) {
        // All messages share one log tag and a fixed prefix so they can be filtered together.
        Log.i("CameraBaseFragmentV2", "[QCamera]: " + msg);
    }

}
