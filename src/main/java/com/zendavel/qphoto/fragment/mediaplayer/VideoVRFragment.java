package com.zendavel.qphoto.fragment.mediaplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.lanmetro.base.ui.vrwidget.VideoVRView;

/**
 * The 360-degree view of a video page. The view is handed to the player controller when it is
 * made (UI response 3), which then loads and plays the video in it, and taken back when it goes
 * (UI response 4).
 */
public class VideoVRFragment extends Fragment {
    private VideoVRView mVrView = null;

    public static VideoVRFragment newInstance() {
        return new VideoVRFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVrView = new VideoVRView(inflater.getContext());
        return mVrView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(3, mVrView));
    }

    @Override
    public void onDestroyView() {
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(4, mVrView));
        super.onDestroyView();
    }
}
