/*
 * Bottom control panel for timelapse recording. Clicks on the shot and auto-mode buttons become
 * events sent through fireEvent. The recording state comes back from outside through
 * updatePanelUI, which swaps the shot icon and hides the rotate and auto-mode controls while
 * recording. The auto flag lives in isAutoMode; it is set by its button or taken from
 * CameraProperties in updatePanel, and it travels with each start event. Work on views waits for
 * isViewCreated, which onViewCreated sets once the views are found.
 */
package com.lanmetro.camera2lib.view.fragment.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanmetro.base.ui.widget.view.QBU_ArcClipProgressView;
import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;

//widget_timelapse_bottom_panel.xml
public class TimelapseBottomPanel extends BaseBottomPanelFragment implements View.OnClickListener {

    ImageView mShotBtn;
    QBU_ArcClipProgressView mProgress;
    ImageView mAutoModeBtn;
    RotateBtn mRotateBtn;

    /**
     * Changed only by updatePanelUI; the shot button reads it to choose between the start and stop
     * events.
     */
    int mRecordState = STATUS_STOP;
    boolean isAutoMode = false;

    private static final int STATUS_STOP = 0;
    private static final int STATUS_RECORD = 1;

    /**
     * Timelapse ids run 0x0161 to 0x0163: start (with the auto flag), stop, auto mode switched.
     */
    private static final int EVENT_OFFSET_TIMELAPSE = 0x0160;
    private static final int EVENT_TIMELAPSE_START = EVENT_OFFSET_TIMELAPSE + 1;
    private static final int EVENT_TIMELAPSE_STOP = EVENT_OFFSET_TIMELAPSE + 2;
    private static final int EVENT_TIMELAPSE_AUTO_MODE = EVENT_OFFSET_TIMELAPSE + 3;

    @Override
    protected int getPanelLayout() {
        return R.layout.widget_timelapse_bottom_panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mShotBtn = view.findViewById(R.id.camera_shot_btn);
        mShotBtn.setOnClickListener(this);
        mProgress = view.findViewById(R.id.camera_burst_progress);
        mAutoModeBtn = view.findViewById(R.id.auto_time_lapse_mode_btn);
        mAutoModeBtn.setOnClickListener(this);
        mRotateBtn = new RotateBtn(view.findViewById(R.id.rotate_region));
        // Set only after every view field is assigned, since updatePanel and updatePanelUI touch
        // those views once this is true.
        isViewCreated = true;
    }

    @Override
    public void handleRotate(int rotateDegree) {

    }

    /**
     * Takes over the auto mode kept in the properties, for instance when the panel comes back.
     */
    @Override
    public void updatePanel(CameraProperties properties) {
        if (!isViewCreated) {
            return;
        }
        CameraProperties.TimelapseProperties timelapseProperties = properties.getModeProperties(CameraProperties.Timelapse);
        // Compares first so that setAutoMode, which also fires an event, runs only when the kept
        // value differs from the panel's.
        if (timelapseProperties != null && timelapseProperties.isAutoTimelapse != isAutoMode) {
            setAutoMode(timelapseProperties.isAutoTimelapse);
        }
    }

    @Override
    public void triggerMainBtnClick() {
        mShotBtn.performClick();
    }

    @Override
    public void resetToPreview() {
        updatePanelUI(STATUS_STOP);
    }

    /**
     * While recording the shot button stops, and the camera and auto mode cannot be switched.
     */
    public void updatePanelUI(int status) {
        // Asking for the current state again does nothing, so the progress is reset only on the
        // move into recording.
        if (!isViewCreated || mRecordState == status) {
            return;
        }
        mRecordState = status;
        boolean recording = status == STATUS_RECORD;
        if (recording) {
            setProgress(0);
        }
        mShotBtn.setImageResource(recording ? R.drawable.ic_video_stop : R.drawable.ic_video_normal);
        mRotateBtn.itemView.setVisibility(recording ? View.GONE : View.VISIBLE);
        mAutoModeBtn.setVisibility(recording ? View.GONE : View.VISIBLE);
    }

    /**
     * Share of the auto timelapse time that has passed, in percent.
     */
    public void setProgress(int percentage) {
        // mProgress is null until onViewCreated runs, so this may be called before the views
        // exist.
        if (mProgress != null) {
            mProgress.setProgress(percentage);
        }
    }

    private void setAutoMode(boolean isAuto) {
        isAutoMode = isAuto;
        mAutoModeBtn.setImageResource(isAuto ? R.drawable.ic_photo_auto_on : R.drawable.ic_photo_auto_off);
        // The progress arc shows only in auto mode, where it tracks the timelapse time.
        mProgress.setVisibility(isAuto ? View.VISIBLE : View.GONE);
        fireEvent(EVENT_TIMELAPSE_AUTO_MODE, isAuto);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.camera_shot_btn) {
            if (mRecordState == STATUS_STOP) {
                // The start event carries the auto flag. The panel does not switch to recording
                // here; it waits for updatePanelUI.
                fireEvent(EVENT_TIMELAPSE_START, isAutoMode);
            } else {
                fireEvent(EVENT_TIMELAPSE_STOP, null);
            }
        } else if (view.getId() == R.id.auto_time_lapse_mode_btn) {
            // A toggle both updates the icon and arc and fires the auto mode event.
            setAutoMode(!isAutoMode);
        }
    }
}
