/*
 * Follows the play list and current index through the same Otto events as the other player
 * fragments, but shows no pages. It inflates a layout that holds an image preview view and an
 * image view for video. Play-state events update only the index, while list events replace the
 * list and index, and a cleared list sets the index to -1. Controller UI requests are ignored, and
 * back presses are never consumed.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendavel.common.imagezoom.TagableImageViewMatrix;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayListChangeEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.squareup.otto.Subscribe;

public class RemotePlayerFragment extends BasePlayerUIFragment {

    private int    mPlayState = -1;
    private MediaPlayListV2 mPlayList = null;
    private int    mIndex = 0;

    private TagableImageViewMatrix mPreviewImage = null;
    private ImageView              mRemoteVideoView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstanceState) {

        View v = inflater.inflate(R.layout.fragment_remote_player, container, false);

        mPreviewImage = v.findViewById(R.id.remote_image_preview_image);
        mRemoteVideoView = v.findViewById(R.id.remove_video_multizone_image);

        return v;
    }

    @Subscribe
    @Override
    public void handlePlayStateChange(PlayStateEvent event) {

        int index = event.playIdx;
        int status = event.state;

        if (index != mIndex) {
            mIndex = index;
        }
    }

    @Subscribe
    @Override
    public void handlePlayListChange(PlayListChangeEvent event) {

        // States 1, 2 and 3 are handled the same way here, since nothing is shown that could be
        // animated.
        switch (event.state) {
            case 0:     // list cleared
                mPlayList = null;
                mIndex = -1;
                break;
            case 1:
                mPlayList = event.playList;
                mIndex = event.index;
                break;
            case 2:
                mPlayList = event.playList;
                mIndex = event.index;
                break;
            case 3:
                mPlayList = event.playList;
                mIndex = event.index;
                break;
        }
    }


    @Subscribe
    @Override
    public void handleControllerUIRequest(PlayCtrl.UIRequestEvent event) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in the swipe pager fragment, action 69 is sent on resume only while no list is held.
        if (mPlayList == null) {
            sendUIAction(69, null);
        }
    }

    @Override
    public boolean processBackPress() {
        // Always false, so the back press is left to whatever handles it next.
        return false;
    }

}
