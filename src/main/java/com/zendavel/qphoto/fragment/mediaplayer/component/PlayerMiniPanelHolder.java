/*
 * Binds the mini player's title, play, previous, next and close views under a given root and turns
 * their clicks into action events for the panel listener. The play button's icon follows the last
 * play state set on it. That same stored state decides whether a play click asks to play or to
 * pause. Previous and next are enabled from a PanelPrevNext code.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class PlayerMiniPanelHolder extends BasePanelImp implements View.OnClickListener{

    View rootView;
    TextView mTextTitle=null;
    ImageButton mButtonPlay=null;
    ImageButton mButtonPrev=null;
    ImageButton mButtonNext=null;
    ImageButton mButtonClose=null;

    /**
     * The root must contain all four button ids, since a missing button would throw when its click
     * listener is set.
     */
    public PlayerMiniPanelHolder(View root)
    {
        rootView=root;
        mTextTitle=(TextView)root.findViewById(R.id.miniplayerTitle);
        mButtonPlay=(ImageButton)root.findViewById(R.id.mini_player_play);
        mButtonPlay.setOnClickListener(this);

        mButtonPrev=(ImageButton)root.findViewById(R.id.mini_player_previous);
        mButtonPrev.setOnClickListener(this);

        mButtonNext=(ImageButton)root.findViewById(R.id.mini_player_next);
        mButtonNext.setOnClickListener(this);

        mButtonClose=(ImageButton)root.findViewById(R.id.mini_player_close);
        mButtonClose.setOnClickListener(this);
    }

    @Override
    public void updatePanelTitle(String title)
    {
        mTextTitle.setText(title);
    }

    @Override
    public void show(boolean show)
    {
        // GONE removes the panel from layout rather than only hiding it.
        rootView.setVisibility((show?View.VISIBLE:View.GONE));
    }

    @Override
    public void setPanelPlayState(int playState, Object... args)
    {
        // Repaints only when the state changes; every state other than PLAYING, such as LOADING or
        // BUFFERING, shows the play icon.
        if(mState !=playState) {

            if (playState != PlayState.PLAYING) {
                mButtonPlay.setBackgroundResource(R.drawable.btn_ic_play);
            } else {
                mButtonPlay.setBackgroundResource(R.drawable.btn_pause);
            }
            mState=playState;
        }
    }

    @Override
    public void updatePrevNextState(int state)
    {
        // Unknown codes leave both buttons as they were.
        switch(state)
        {
            case PanelPrevNext.NO_ITEM:
                mButtonNext.setEnabled(false);
                mButtonPrev.setEnabled(false);
                break;
            case PanelPrevNext.NORMAL:
                mButtonNext.setEnabled(true);
                mButtonPrev.setEnabled(true);
                break;
            case PanelPrevNext.AT_BEGIN:
                mButtonNext.setEnabled(true);
                mButtonPrev.setEnabled(false);
                break;
            case PanelPrevNext.AT_END:
                mButtonNext.setEnabled(false);
                mButtonPrev.setEnabled(true);
                break;
            case PanelPrevNext.SINGLEITEM:
                mButtonNext.setEnabled(false);
                mButtonPrev.setEnabled(false);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

            case R.id.mini_player_close:
                fireEvent(UIAction.LEAVE);
                break;
            case R.id.mini_player_next:
                fireEvent(UIAction.NEXT);
                break;
            // Only PAUSED or PREPARED send PLAY and only PLAYING sends PAUSE; in any other state,
            // such as LOADING, BUFFERING or the initial -1, a click does nothing.
            case R.id.mini_player_play:
                if(mState==PlayState.PAUSED||mState==PlayState.PREPARED)
                    fireEvent(UIAction.PLAY);
                else if(mState==PlayState.PLAYING)
                    fireEvent(UIAction.PAUSE);
                break;
            case R.id.mini_player_previous:
                fireEvent(UIAction.PREV);
                break;

        }
    }
}
