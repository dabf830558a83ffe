/*
 * Stand-in for the video player library's VlcVideoPlayer, a wrapper of libVLC. libVLC
 * (org.videolan.android:libvlc-all) is served, but its player is native code that does not load
 * on the JVM under Robolectric, so this plays through the platform's android.media.MediaPlayer
 * instead: same calls, same listener, track lists in libVLC's manner ("Disable" first).
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanmetro.debugtools.DebugLog;

import java.io.FileDescriptor;
import java.util.ArrayList;

public class VlcVideoPlayer {

    public interface VlcPlayListener {
        void onSeekChange(long position, long total);

        void onEndReach();

        void onMediaChange();

        void onPause();

        void onStop();

        void onPlaying();

        void onError();
    }

    private static final String DISABLE = "Disable";
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer = null;
    private VlcPlayListener mListener = null;
    private String mUrl = null;
    private FileDescriptor mFd = null;
    private boolean mSeekable = true;
    private boolean mPrepared = false;
    private boolean mPreparing = false;
    private boolean mPlayWhenPrepared = false;
    private final ArrayList<String[]> mImportedSubtitles = new ArrayList<>();
    private final ArrayList<Integer> mAudioTracks = new ArrayList<>();
    private final ArrayList<String> mAudioNames = new ArrayList<>();
    private final ArrayList<Integer> mSubTracks = new ArrayList<>();
    private final ArrayList<String> mSubNames = new ArrayList<>();
    private int mSubIndex = 0;
    private SurfaceView mPlaySurface = null;
    private SurfaceView mSubtitleSurface = null;

    public VlcVideoPlayer(Context context) {
        mContext = context;
    }

    public void setListener(VlcPlayListener listener) {
        mListener = listener;
    }

    public void setMedia(String url) {
        setMedia(url, true);
    }

    /**
     * @param seekable false for a stream that is seeked by asking for another URL
     */
    public void setMedia(String url, boolean seekable) {
        release();
        mUrl = url;
        mFd = null;
        mSeekable = seekable;
        if (mListener != null) {
            mListener.onMediaChange();
        }
    }

    public void setMedia(FileDescriptor fd, boolean seekable) {
        release();
        mUrl = null;
        mFd = fd;
        mSeekable = seekable;
        if (mListener != null) {
            mListener.onMediaChange();
        }
    }

    /** Subtitle files (SubRip) added to the media when it opens. */
    public void addImportSubTittle(String name, String path) {
        mImportedSubtitles.add(new String[]{name, path});
        if (mPrepared) {
            addSubtitle(path);
            updateSupTitleAndAudioTrack();
        }
    }

    public void play() {
        if (mPrepared) {
            mPlayer.start();
            startProgress();
            if (mListener != null) {
                mListener.onPlaying();
            }
            return;
        }
        mPlayWhenPrepared = true;
        if (!mPreparing && (mUrl != null || mFd != null)) {
            open();
        }
    }

    private void open() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> {
            mPreparing = false;
            mPrepared = true;
            for (String[] subtitle : mImportedSubtitles) {
                addSubtitle(subtitle[1]);
            }
            updateSupTitleAndAudioTrack();
            if (mPlayWhenPrepared) {
                play();
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            stopProgress();
            if (mListener != null) {
                mListener.onEndReach();
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            DebugLog.log("VlcVideoPlayer error " + what + "/" + extra);
            release();
            if (mListener != null) {
                mListener.onError();
            }
            return true;
        });
        mPlayer.setOnTimedTextListener((mp, text) -> drawSubtitle(text != null ? text.getText() : null));
        try {
            if (mFd != null) {
                mPlayer.setDataSource(mFd);
            } else if (mUrl.contains("://")) {
                mPlayer.setDataSource(mContext, Uri.parse(mUrl));
            } else {
                mPlayer.setDataSource(mUrl);
            }
            if (mPlaySurface != null) {
                setDisplay();
            }
            mPreparing = true;
            mPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.log(e);
            release();
            if (mListener != null) {
                mListener.onError();
            }
        }
    }

    private void addSubtitle(String path) {
        try {
            mPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void pause() {
        mPlayWhenPrepared = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            stopProgress();
            if (mListener != null) {
                mListener.onPause();
            }
        }
    }

    public void stop() {
        boolean opened = mPlayer != null;
        release();
        if (opened && mListener != null) {
            mListener.onStop();
        }
    }

    public void seek(long position) {
        if (mPrepared && mSeekable) {
            mPlayer.seekTo((int) position);
        }
    }

    private void release() {
        stopProgress();
        mPlayWhenPrepared = false;
        mPrepared = false;
        mPreparing = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        drawSubtitle(null);
    }

    /** Forgets the media, its subtitles and its tracks. */
    public void clearMediaInfo() {
        release();
        mUrl = null;
        mFd = null;
        mImportedSubtitles.clear();
        mAudioTracks.clear();
        mAudioNames.clear();
        mSubTracks.clear();
        mSubNames.clear();
        mSubIndex = 0;
    }

    // ----- tracks

    /** Reads the audio and subtitle tracks of the open media; "Disable" comes first in each. */
    public void updateSupTitleAndAudioTrack() {
        mAudioTracks.clear();
        mAudioNames.clear();
        mSubTracks.clear();
        mSubNames.clear();
        if (!mPrepared) {
            return;
        }
        mAudioNames.add(DISABLE);
        mSubNames.add(DISABLE);
        MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            String name = tracks[i].getLanguage();
            switch (tracks[i].getTrackType()) {
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                    mAudioTracks.add(i);
                    mAudioNames.add("Track " + mAudioTracks.size() + (name == null || name.equals("und") ? "" : " - " + name));
                    break;
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                    mSubTracks.add(i);
                    String imported = mSubTracks.size() <= mImportedSubtitles.size() ? mImportedSubtitles.get(mSubTracks.size() - 1)[0] : null;
                    mSubNames.add(imported != null ? imported : "Track " + mSubTracks.size());
                    break;
            }
        }
    }

    public String[] getAudioTrackNameList() {
        return mAudioNames.isEmpty() ? null : mAudioNames.toArray(new String[0]);
    }

    public int getAudioTrackIndex() {
        if (!mPrepared) {
            return -1;
        }
        int selected = mPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        return mAudioTracks.indexOf(selected) + 1;
    }

    public void setAudioTrack(int index) {
        if (mPrepared && index > 0 && index <= mAudioTracks.size()) {
            mPlayer.selectTrack(mAudioTracks.get(index - 1));
        }
    }

    public String[] getSubTittleNameList() {
        return mSubNames.isEmpty() ? null : mSubNames.toArray(new String[0]);
    }

    public int getSubTrackIndex() {
        return mSubIndex;
    }

    public void setSubTittleTrack(int index) {
        if (!mPrepared || index < 0 || index > mSubTracks.size()) {
            return;
        }
        if (mSubIndex > 0) {
            mPlayer.deselectTrack(mSubTracks.get(mSubIndex - 1));
        }
        if (index > 0) {
            mPlayer.selectTrack(mSubTracks.get(index - 1));
        }
        mSubIndex = index;
        drawSubtitle(null);
    }

    // ----- surfaces

    public void attachSurfaceView(SurfaceView playSurface, SurfaceView subtitleSurface) {
        detachSurfaceView();
        mPlaySurface = playSurface;
        mSubtitleSurface = subtitleSurface;
        mPlaySurface.getHolder().addCallback(mSurfaceCallback);
        if (mPlayer != null) {
            setDisplay();
        }
    }

    public void detachSurfaceView() {
        if (mPlaySurface != null) {
            mPlaySurface.getHolder().removeCallback(mSurfaceCallback);
        }
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
        mPlaySurface = null;
        mSubtitleSurface = null;
    }

    /** The surface is handed over once it exists; until then the callback waits for it. */
    private void setDisplay() {
        SurfaceHolder holder = mPlaySurface.getHolder();
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            mPlayer.setDisplay(holder);
        }
    }

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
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
    };

    /** The subtitle line is drawn at the bottom of the subtitle surface; null clears it. */
    private void drawSubtitle(String text) {
        if (mSubtitleSurface == null || mSubtitleSurface.getHolder().getSurface() == null
                || !mSubtitleSurface.getHolder().getSurface().isValid()) {
            return;
        }
        Canvas canvas = mSubtitleSurface.getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(4, 0, 0, Color.BLACK);
            paint.setTextSize(canvas.getHeight() / 18f);
            paint.setTextAlign(Paint.Align.CENTER);
            String[] lines = text.split("\n");
            float y = canvas.getHeight() - paint.getTextSize() * (lines.length - 0.5f);
            for (String line : lines) {
                canvas.drawText(line, canvas.getWidth() / 2f, y, paint);
                y += paint.getTextSize();
            }
        }
        mSubtitleSurface.getHolder().unlockCanvasAndPost(canvas);
    }

    // ----- progress

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (mPrepared && mListener != null) {
                mListener.onSeekChange(mPlayer.getCurrentPosition(), mPlayer.getDuration());
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private void startProgress() {
        mHandler.removeCallbacks(mProgress);
        mHandler.post(mProgress);
    }

    private void stopProgress() {
        mHandler.removeCallbacks(mProgress);
    }
}
