/*
 * Bottom panel for video mode, with a start/pause toggle, a stop button, an audio switch and the
 * camera switch. Taps never change the record state themselves: onClick only fires an event chosen
 * from mRecordState, and the owner must then call updatePanelUI with the new state to swap icons
 * and show or hide controls. While recording or paused, the rotate and audio controls are hidden
 * and the stop button is shown; resetToPreview returns the panel to the stopped layout.
 */
package com.lanmetro.camera2lib.view.fragment.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;

//widget_video_bottom_panel.xml
public class VideoBottomPanel extends BaseBottomPanelFragment
        implements View.OnClickListener {

    // UI
    ImageView mStartPauseRecordBtn; // toggle for record, pause
    ImageView mStopRecordBtn; // stop and save
    ImageView mAudioBtn;
    RotateBtn mRotateBtn;

    // status
    int mRecordState = 0;


    /**
     * mRecordState starts at 0, STATUS_STOP, and holds the value last passed to updatePanelUI.
     */
    private static final int STATUS_STOP = 0;
    private static final int STATUS_RECORD = 1; // == resume
    private static final int STATUS_PAUSE = 2; // == pause


    @Override
    protected int getPanelLayout() {
        return R.layout.widget_video_bottom_panel;
    }


    @Override
    public void updatePanel(CameraProperties properties) {
        if (!isViewCreated) {
            return;
        }
        // Audio icons are refreshed only when properties.mode is 1; other modes leave them as they
        // are.
        if (properties.mode == 1) {
            updateAudioRecordMode(properties.getModeProperties(CameraProperties.Video).audioMode);
        }
    }

    @Override
    public void handleRotate(int rotate) {

    }

    @Override
    public void triggerMainBtnClick() {
        // The main button never pauses. When stopped it starts recording through the toggle; while
        // recording or paused it stops through the stop button.
        if (mRecordState == STATUS_STOP) {
            mStartPauseRecordBtn.performClick();
        } else if (mRecordState == STATUS_RECORD || mRecordState == STATUS_PAUSE) {
            mStopRecordBtn.performClick();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStartPauseRecordBtn = (ImageView) view.findViewById(R.id.camera_shot_btn);
        // All three buttons share this fragment's onClick, which dispatches on the view id.
        mStartPauseRecordBtn.setOnClickListener(this);

        mStopRecordBtn = (ImageView) view.findViewById(R.id.video_record_stop_btn);
        mStopRecordBtn.setOnClickListener(this);

        mAudioBtn = (ImageView) view.findViewById(R.id.audio_switch_btn);
        mAudioBtn.setOnClickListener(this);

        mRotateBtn = new RotateBtn(view.findViewById(R.id.rotate_region));
        updatePanelUI(mRecordState);

        isViewCreated = true;
    }

    public void updatePanelUI(int status) {
        if (!isViewCreated) {
            return;
        }
        // Calls with the current state are ignored, so the owner may repeat them freely. A value
        // outside 0 to 2 is stored but changes no view.
        if (mRecordState != status) {
            mRecordState = status;
            switch (mRecordState) {
                case STATUS_STOP: {
                    mStartPauseRecordBtn.setImageResource(R.drawable.ic_video_normal);
                    mRotateBtn.itemView.setVisibility(View.VISIBLE);
                    mAudioBtn.setVisibility(View.VISIBLE);
                    mStopRecordBtn.setVisibility(View.GONE);
                    break;
                }
                case STATUS_RECORD: {
                    mRotateBtn.itemView.setVisibility(View.GONE);
                    mAudioBtn.setVisibility(View.GONE);
                    mStopRecordBtn.setVisibility(View.VISIBLE);
                    // One toggle serves both ways: it shows the pause icon while recording and the
                    // normal icon while stopped or paused, matching the event onClick fires next.
                    mStartPauseRecordBtn.setImageResource(R.drawable.ic_video_pause);
                    break;
                }
                case STATUS_PAUSE: {
                    mRotateBtn.itemView.setVisibility(View.GONE);
                    mAudioBtn.setVisibility(View.GONE);
                    mStopRecordBtn.setVisibility(View.VISIBLE);
                    mStartPauseRecordBtn.setImageResource(R.drawable.ic_video_normal);
                    break;
                }
            }
        }
    }

    public void updateAudioRecordMode(int state) {
        if (!isViewCreated) {
            return;
        }
        switch (state) {
            // 0 shows the mic icon and 1 the mic-off icon; any other value leaves the current
            // icon.
            case 0: {
                mAudioBtn.setImageResource(R.drawable.ic_mic);
                break;
            }
            case 1: {
                mAudioBtn.setImageResource(R.drawable.ic_mic_off);
                break;
            }
        }
    }

    @Override
    public void resetToPreview() {
        // Goes through updatePanelUI, so it does nothing before the view exists or when the panel
        // is already stopped.
        updatePanelUI(STATUS_STOP);
    }

    private static final int EVENT_OFFSET_VIDEO = 0x0140;
    /**
     * The derived ids run from 0x0141 for start through 0x0145 for the audio change.
     */
    private static final int EVENT_VIDEO_START = EVENT_OFFSET_VIDEO + 1;
    private static final int EVENT_VIDEO_PAUSE = EVENT_OFFSET_VIDEO + 2;
    private static final int EVENT_VIDEO_RESUME = EVENT_OFFSET_VIDEO + 3;
    private static final int EVENT_VIDEO_STOP = EVENT_OFFSET_VIDEO + 4;
    private static final int EVENT_CHANGE_AUDIO = EVENT_OFFSET_VIDEO + 5;


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.camera_shot_btn) {
            // Repeated taps before the owner answers resend the same event, because mRecordState
            // still holds the old value.
            if (mRecordState == STATUS_STOP) {
                // change (preview => record)
                fireEvent(EVENT_VIDEO_START, null);
            } else if (mRecordState == STATUS_PAUSE) {
                // change (pause => resume)
                fireEvent(EVENT_VIDEO_RESUME, null);
            } else if (mRecordState == STATUS_RECORD) {
                // change (resume => pause)
                fireEvent(EVENT_VIDEO_PAUSE, null);
            }

        } else if (view.getId() == R.id.video_record_stop_btn) {
            // change (record / pause => preview)
            if (mRecordState == STATUS_RECORD || mRecordState == STATUS_PAUSE) {
                // Ignored while stopped, so an extra tap after stopping sends nothing.
                fireEvent(EVENT_VIDEO_STOP, null);
            }

        } else if (view.getId() == R.id.audio_switch_btn) {
            // No argument is sent; the icon changes only when updateAudioRecordMode runs.
            fireEvent(EVENT_CHANGE_AUDIO, null);
        }
    }

}
