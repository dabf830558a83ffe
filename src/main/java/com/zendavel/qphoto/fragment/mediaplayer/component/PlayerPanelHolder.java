/*
 * Binds the full player overlay's buttons, title, seek bar and time labels under a root view, and
 * reports user input to the panel listener as UIAction codes. The player pushes in play state,
 * title, seek position and previous/next availability. The panel keeps the last play state to
 * choose between PLAY and PAUSE, and the last previous/next code to restore those buttons after
 * rotate mode. Seeking fires SEEK on every user move or, in post-seek mode, SEEK_DRAGGING while
 * dragging and one SEEK on release.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class PlayerPanelHolder extends BasePanelImp implements View.OnClickListener{

    ImageButton btnPrevious;
    ImageButton btnNext;
    ImageButton btnLeftTurn;
    ImageButton btnRightTurn;
    ImageButton btnPlay;
    ImageButton btnSound;
    ImageButton btnOption;
    TextView mTittle;

    SeekBar mSeekBar=null;
    TextView mSeekTimeCurrent=null;
    TextView mSeekTimeTotal=null;

    /**
     * Last code given to updatePrevNextState, replayed by enterRotateMode(false).
     */
    int panelNextPrevState=0;

    View rootView;

    /**
     * When true, drag moves only report SEEK_DRAGGING and the real SEEK is sent on release.
     */
    private boolean isPostSeek=false;

    public PlayerPanelHolder(View root)
    {
        rootView=root;
        // An empty click listener makes the root clickable, so taps on the panel background are
        // consumed rather than passed to views underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnPrevious=(ImageButton)root.findViewById(R.id.btnprevious);
        btnPrevious.setOnClickListener(this);
        btnNext=(ImageButton)root.findViewById(R.id.btnnext);
        btnNext.setOnClickListener(this);
        btnLeftTurn=(ImageButton)root.findViewById(R.id.btnLeftTurn);
        btnLeftTurn.setOnClickListener(this);
        btnRightTurn=(ImageButton)root.findViewById(R.id.btnRightTurn);
        btnRightTurn.setOnClickListener(this);
        btnPlay=(ImageButton)root.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        btnSound=(ImageButton)root.findViewById(R.id.btnSound);
        btnSound.setOnClickListener(this);
        btnOption=(ImageButton)root.findViewById(R.id.player_overlay_adv_function);
        btnOption.setOnClickListener(this);

        mTittle=(TextView)root.findViewById(R.id.play_item_tittle);

        mSeekBar=(SeekBar)root.findViewById(R.id.player_overlay_seekbar);
        mSeekTimeCurrent=(TextView)root.findViewById(R.id.player_overlay_time);
        mSeekTimeTotal=(TextView)root.findViewById(R.id.player_overlay_length);
    }
    @Override
    public void onClick(View v) {
        {
            switch (v.getId()) {
                case R.id.btnPlay:
                    // Any state other than PLAYING, including buffering or the initial -1, sends
                    // PLAY.
                    if (mState==PlayState.PLAYING) {
                        fireEvent(UIAction.PAUSE);
                    } else {
                        fireEvent(UIAction.PLAY);
                    }
                    break;

                case R.id.btnprevious:
                {
                    fireEvent(UIAction.PREV);

                }
                break;
                case R.id.btnnext:
                {
                    fireEvent(UIAction.NEXT);
                }
                break;

                case R.id.player_overlay_adv_function:
                    fireEvent(UIAction.ADV_SETTING);
                    break;

                case R.id.btnLeftTurn:
                    fireEvent(UIAction.IMG_ROTATE_LEFT);
                    break;

                case R.id.btnRightTurn:
                    fireEvent(UIAction.IMG_ROTATE_RIGHT);
                    break;

                case R.id.btnSound:
                    //volume dlg
                    fireEvent(UIAction.SOUND_SETTING);

                    break;
            }

        }
    }

    @Override
    public void setPanelPlayState(int playState, Object... args)
    {
        // The rotate buttons are enabled only while not playing, and the mState check skips
        // redundant redraws.
        if(mState !=playState) {

            if (playState != PlayState.PLAYING) {
                btnPlay.setBackgroundResource(R.drawable.btn_ic_play);
                //安控上按鈕fix為啟動按鈕
                setRotateBtn(true);
            } else {
                btnPlay.setBackgroundResource(R.drawable.btn_pause);
                setRotateBtn(false);
            }
            mState=playState;
        }
    }

//安控上按鈕fix為啟動狀態
    private void setBtnEnable(View btnView,boolean isEnable)
    {
        // Requires a background drawable on the view; disabling also dims that background to alpha
        // 100 out of 255, and enabling restores it to full opacity.
        if(isEnable)
        {
            btnView.getBackground().setAlpha(255);
            btnView.setEnabled(true);
        }
        else
        {
            btnView.setEnabled(false);
            btnView.getBackground().setAlpha(100);
        }
    }

    public void setOptionBtn(boolean isEnable)
    {
        setBtnEnable(btnOption,isEnable);
    }

//安控上按鈕fix為啟動狀態
    public void setRotateBtn(boolean isEnable)
    {
        setBtnEnable(btnLeftTurn,isEnable);
        setBtnEnable(btnRightTurn,isEnable);
    }

    @Override
    public void updatePanelTitle(String title)
    {
        mTittle.setText(title);
    }

    @Override
    public void updateSeekState(int curr,int max,boolean isEnable)
    {
        // When disabled, a touch listener returning true swallows every touch so the bar cannot be
        // dragged, and the change listener is removed. When enabled, the touch block is cleared
        // and the shared change listener is restored.
        if(isEnable) {
            mSeekBar.setOnTouchListener(null);
            mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListenr);
        }
        else{
            mSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mSeekBar.setOnSeekBarChangeListener(null);
        }

        // Max and progress are treated as milliseconds since they are formatted as times. A max of
        // -1 sets the bar max to 0 and shows the placeholder, and the total label is rewritten
        // only when the max changes.
        if(mSeekBar.getMax()!=max)
        {
            if(max==-1)
            {
                mSeekBar.setMax(0);
                mSeekTimeTotal.setText(DefaultTimeString);
            }
            else {
                mSeekBar.setMax(max);
                mSeekTimeTotal.setText(convertMsToProgressFormat(max));
            }
        }

        // Progress is refreshed when it differs or sits at 0, so the current label is written on
        // the first update. Example: max 60000 and curr 15000 set the bar to 15000 and the label
        // to the helper's rendering of 15000 ms.
        if(mSeekBar.getProgress()!=curr||mSeekBar.getProgress()==0)
        {
            if(max==-1)
            {
                mSeekBar.setProgress(0);
                mSeekTimeCurrent.setText(DefaultTimeString);
            }
            else {
                mSeekBar.setProgress(curr);
                mSeekTimeCurrent.setText(convertMsToProgressFormat(curr));
            }
        }
    }

//    maintain seekbar progress and time text
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListenr=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user-made changes fire events, so setProgress calls from updateSeekState do not
            // echo back as seeks.
            if(fromUser) {
                if(!isPostSeek)
                {
                    fireEvent(UIAction.SEEK,progress);
                }
                else
                {
                    fireEvent(UIAction.SEEK_DRAGGING,progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Outside post-seek mode, every position was already sent during the move, so release
            // sends nothing more.
            if(isPostSeek) {
                fireEvent(UIAction.SEEK, seekBar.getProgress());
            }
        }
    };

    @Override
    public void setPostSeekMode(boolean isPostSeek)
    {
        this.isPostSeek=isPostSeek;
    }

    @Override
    public void updatePrevNextState(int state)
    {
        // Stored before it is applied so that rotate mode can restore it.
        panelNextPrevState=state;

        switch(state)
        {
            case PanelPrevNext.NO_ITEM:
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
                break;
            case PanelPrevNext.NORMAL:
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(true);
                break;
            case PanelPrevNext.AT_BEGIN:
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(true);
                break;
            case PanelPrevNext.AT_END:
                btnPrevious.setEnabled(true);
                btnNext.setEnabled(false);
                break;
            case PanelPrevNext.SINGLEITEM:
                btnPrevious.setEnabled(false);
                btnNext.setEnabled(false);
                break;
        }
    }

    /**
     * Type 0 hides the rotate buttons and disables sound and options, type 2 hides rotation but
     * enables both, and type 1 shows rotation and enables both; any other value changes nothing.
     */
    public void updatePanelStateByType(int type)
    {
        switch (type) {
                case 0:
                    //圖片才需要旋轉按鈕
                    btnLeftTurn.setVisibility(View.GONE);
                    btnRightTurn.setVisibility(View.GONE);
                    enableVolumeControl(false);
                    enableAdvOption(false);
                    break;
                case 2:
                    btnLeftTurn.setVisibility(View.GONE);
                    btnRightTurn.setVisibility(View.GONE);
                    enableVolumeControl(true);
                    enableAdvOption(true);
                    break;
                case 1:
                    btnLeftTurn.setVisibility(View.VISIBLE);
                    btnRightTurn.setVisibility(View.VISIBLE);
                    enableVolumeControl(true);
                    enableAdvOption(true);
                    break;
            }
    }

    public void setPlayPauseEnable(boolean enable)
    {
        btnPlay.setEnabled(enable);
    }

    public void enableVolumeControl(boolean enable)
    {
        btnSound.setEnabled(enable);
    }

    /**
     * Plain setEnabled; unlike setOptionBtn, this leaves the background alpha unchanged.
     */
    public void enableAdvOption(boolean enable)
    {
        btnOption.setEnabled(enable);
    }

    /**
     * Entering disables previous, next, play and the dimmed option button, while leaving
     * re-enables play and options; the rotate buttons are not changed here.
     */
    public void enterRotateMode(boolean enter)
    {
        if(enter)
        {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
            btnPlay.setEnabled(false);
            setOptionBtn(false);
        }
        else
        {
            // Replaying the saved code, rather than enabling both buttons, keeps the begin and end
            // limits intact.
            updatePrevNextState(panelNextPrevState);
            btnPlay.setEnabled(true);
            setOptionBtn(true);
        }
    }

}
