package com.zendavel.qphoto.fragment.mediaplayer;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;

/**
 * The picture of a video page: a play surface with a subtitle surface over it. Both are handed to
 * the player controller when the view is made (UI response 1) and taken back when it goes
 * (UI response 2). Taps fall through to the video page under it.
 */
public class VideoPlayFragment extends Fragment {

    public static class VideoSurfaces {
        public final SurfaceView playSurface;
        public final SurfaceView subtitleSurface;

        public VideoSurfaces(SurfaceView playSurface, SurfaceView subtitleSurface) {
            this.playSurface = playSurface;
            this.subtitleSurface = subtitleSurface;
        }
    }

    private VideoSurfaces mSurfaces = null;

    public static VideoPlayFragment newInstance() {
        return new VideoPlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        SurfaceView playSurface = new SurfaceView(inflater.getContext());
        SurfaceView subtitleSurface = new SurfaceView(inflater.getContext());
        subtitleSurface.setZOrderMediaOverlay(true);
        subtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        root.addView(playSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(subtitleSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSurfaces = new VideoSurfaces(playSurface, subtitleSurface);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(1, mSurfaces));
    }

    @Override
    public void onDestroyView() {
        MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(2, mSurfaces.playSurface));
        super.onDestroyView();
    }
}
