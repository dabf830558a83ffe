package com.lanmetro.camera2lib.recorder.video2;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.lanmetro.camera2lib.recorder.photo.ImageUtil;

import java.nio.ByteBuffer;

/**
 * Video source of the recorder. The camera draws its frames into the surface of a YUV
 * ImageReader; each frame is turned upright, encoded to H.264 and the encoded frames go into the
 * FrameBuffer. Frames are handled on the handler given to prepare(). Timestamps are
 * System.nanoTime() based, as the audio source's, less the time spent paused.
 */
public class GlVideoSource implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "GlVideoSource";
    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    private static final long TIMEOUT_US = 10000;

    private final Object mLock = new Object();
    private FrameBuffer mFrameBuffer;
    private int mWidth, mHeight, mRotation, mBitrate, mFrameRate;
    private ImageReader mImageReader;
    private Handler mHandler;
    private MediaCodec mEncoder;
    private VideoSourceCallback mCallback;
    private boolean isStarted = false;
    private boolean isPaused = false;
    private long mPauseStartNs = 0;
    private long mPausedNs = 0;
    private long mFirstPtsUs = -1;

    public interface VideoSourceCallback {
        void OnVideoEncoderFormatChange(MediaFormat videoMediaFormat);

        void OnEncoderConfigureFail(MediaFormat videoMediaFormat);

        void OnFramePassTimeChange(long timeMs);
    }

    public void init(FrameBuffer videoBuffer) {
        mFrameBuffer = videoBuffer;
    }

    /**
     * rotation is the clockwise turn that makes a frame upright. Quarter turns are done here; a
     * half turn is left to the orientation hint of the MP4 file (MuxerManager). The hint also
     * adds half a turn to an upside-down portrait, which then plays upside down.
     */
    public void setVideoFormat(int width, int height, int rotation, int bitrate, int frameRate) {
        mWidth = width;
        mHeight = height;
        mRotation = (rotation == 90 || rotation == 270) ? rotation : 0;
        mBitrate = bitrate;
        mFrameRate = frameRate;
    }

    public void prepare(Handler handler) {
        synchronized (mLock) {
            mHandler = handler;
            closeReader();
            mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.YUV_420_888, 3);
            mImageReader.setOnImageAvailableListener(this, handler);
        }
    }

    public Surface getSurface() {
        synchronized (mLock) {
            return mImageReader != null ? mImageReader.getSurface() : null;
        }
    }

    public void start(VideoSourceCallback callback) {
        synchronized (mLock) {
            mCallback = callback;
            boolean swap = mRotation != 0;
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, swap ? mHeight : mWidth, swap ? mWidth : mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
            try {
                mEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mEncoder.start();
            } catch (Exception e) {
                Log.e(TAG, "encoder configure failed: " + e);
                releaseEncoder();
                callback.OnEncoderConfigureFail(format);
                return;
            }
            mFirstPtsUs = -1;
            mPausedNs = 0;
            isPaused = false;
            isStarted = true;
        }
    }

    /**
     * Frames are dropped while paused; the paused time is left out of the timestamps.
     */
    public void pause() {
        synchronized (mLock) {
            if (isStarted && !isPaused) {
                isPaused = true;
                mPauseStartNs = System.nanoTime();
            }
        }
    }

    /**
     * The first frame after the pause is made a sync frame, so a new part can start with it.
     */
    public void resume() {
        synchronized (mLock) {
            if (isStarted && isPaused) {
                isPaused = false;
                mPausedNs += System.nanoTime() - mPauseStartNs;
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mEncoder.setParameters(params);
            }
        }
    }

    /**
     * Ends the stream on the frame thread after the frames in flight, drains the encoder and
     * releases it.
     */
    public void stop() {
        synchronized (mLock) {
            if (!isStarted) return;
            isStarted = false;
        }
        Runnable end = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mEncoder == null) return;
                    int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                    int tries = 0;
                    while (index < 0 && ++tries <= 100) {
                        drainEncoder(false);
                        index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                    }
                    if (index >= 0) {
                        mEncoder.queueInputBuffer(index, 0, 0, currentPtsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true);
                    }
                    releaseEncoder();
                }
            }
        };
        if (mHandler != null) {
            mHandler.post(end);
        } else {
            end.run();
        }
    }

    public void reset() {
        synchronized (mLock) {
            isStarted = false;
            releaseEncoder();
            closeReader();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) return;
        try {
            synchronized (mLock) {
                if (!isStarted || mEncoder == null) return;
                if (!isPaused) {
                    int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        byte[] nv12 = ImageUtil.YUV_420_888toSemiPlanar(image, mRotation, false);
                        ByteBuffer input = mEncoder.getInputBuffer(index);
                        input.clear();
                        input.put(nv12);
                        mEncoder.queueInputBuffer(index, 0, nv12.length, currentPtsUs(), 0);
                    }
                }
                drainEncoder(false);
            }
        } finally {
            image.close();
        }
    }

    private long currentPtsUs() {
        return (System.nanoTime() - mPausedNs) / 1000;
    }

    /**
     * Moves the encoded frames into the frame buffer; with untilEnd it waits for the end of the
     * stream.
     */
    private void drainEncoder(boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++tries > 100) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mCallback.OnVideoEncoderFormatChange(mEncoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(index);
                boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!isConfig && info.size > 0 && output != null) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    mFrameBuffer.offerBuffer(output, info);
                    if (mFirstPtsUs == -1) mFirstPtsUs = info.presentationTimeUs;
                    mCallback.OnFramePassTimeChange((info.presentationTimeUs - mFirstPtsUs) / 1000);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "encoder stop failed: " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
    }

    private void closeReader() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
