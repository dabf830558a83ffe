/*
 * Stand-in for the base UI library's VideoVRView, a wrapper of the VR SDK's video widget
 * (com.google.vr sdk-videowidget, which the registry does not serve). It renders no sphere: the
 * 360-degree video plays flat through the platform's MediaPlayer, which also plays HLS. Display
 * modes as the VR SDK numbers them: 1 embedded, 3 cardboard.
 */
package com.lanmetro.base.ui.vrwidget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lanmetro.debugtools.DebugLog;

public class VideoVRView extends FrameLayout {

    public interface OnVideoVRListener {
        void onVideoVRLoadSuccess();

        void onVideoVRLoadError(String message);

        void onVideoVRClick();

        void onVideoVRDisplayModeChanged(int mode);

        void onVideoVRNewFrame();

        void onVideoVRCompletion();
    }

    private static final int MODE_EMBEDDED = 1;
    private static final int MODE_CARDBOARD = 3;
    private static final long FRAME_INTERVAL_MS = 100;

    private final SurfaceView mSurface;
    private MediaPlayer mPlayer = null;
    private boolean mPrepared = false;
    private OnVideoVRListener mListener = null;
    private int mDisplayMode = MODE_EMBEDDED;

    public VideoVRView(Context context) {
        this(context, null);
    }

    public VideoVRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurface = new SurfaceView(context);
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mPlayer != null) {
                    mPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                }
            }
        });
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onVideoVRClick();
            }
        });
    }

    public void setOnVideoVRListener(OnVideoVRListener listener) {
        mListener = listener;
    }

    public void loadVideo(String url) {
        loadVideo(url, 1, 1);
    }

    /**
     * @param format the VR SDK's input format (1 default, 2 HLS); MediaPlayer reads both
     * @param type the VR SDK's input type (1 mono)
     */
    public void loadVideo(String url, int format, int type) {
        // format and type are not read here, so a stereo source plays as its whole packed frame,
        // where the VR SDK splits it per eye.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mListener != null) {
                mListener.onVideoVRLoadSuccess();
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            removeCallbacks(mFrame);
            if (mListener != null) {
                mListener.onVideoVRCompletion();
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            loadError("error " + what + "/" + extra);
            return true;
        });
        try {
            mPlayer.setDataSource(getContext(), Uri.parse(url));
            if (mSurface.getHolder().getSurface() != null && mSurface.getHolder().getSurface().isValid()) {
                mPlayer.setDisplay(mSurface.getHolder());
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.log(e);
            loadError(String.valueOf(e.getMessage()));
        }
    }

    private void loadError(String message) {
        release();
        if (mListener != null) {
            mListener.onVideoVRLoadError(message);
        }
    }

    private void release() {
        removeCallbacks(mFrame);
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onVideoVRNewFrame();
            }
            // Fires every 100 ms while playing, whereas the VR SDK reports each decoded frame.
            postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public void playVideo() {
        if (mPrepared) {
            mPlayer.start();
            removeCallbacks(mFrame);
            post(mFrame);
        }
    }

    public void pauseVideo() {
        if (mPrepared) {
            mPlayer.pause();
            removeCallbacks(mFrame);
        }
    }

    public boolean isVideoPaused() {
        return !mPrepared || !mPlayer.isPlaying();
    }

    public void seekTo(long position) {
        if (mPrepared) {
            mPlayer.seekTo((int) position);
        }
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public boolean isCardboardMode() {
        return mDisplayMode == MODE_CARDBOARD;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Only the stored mode and the listener change. Unlike the VR SDK, which switches to a split
     * stereo view, nothing on screen changes here.
     */
    public void enableCardboardMode(boolean enable) {
        mDisplayMode = enable ? MODE_CARDBOARD : MODE_EMBEDDED;
        if (mListener != null) {
            mListener.onVideoVRDisplayModeChanged(mDisplayMode);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
