package com.lanmetro.camera2lib.recorder.photo;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Frame source of the timelapse recorder. The camera draws its frames into the surface of a
 * YUV ImageReader; for each frame the callback decides whether it is a shot, and a shot is handed
 * on as an upright NV21 picture. Frames are handled on the handler given to prepare().
 */
public class GlPhotoSource implements ImageReader.OnImageAvailableListener {
    private final Object mLock = new Object();
    private int mWidth, mHeight, mRotation;
    private ImageReader mImageReader;
    private Handler mHandler;
    private PhotoSourceCallback mCallback;
    private boolean isStarted = false;
    private long mStartTimeMs = -1;
    private long mShotTimeMs = 0;

    public interface PhotoSourceCallback {
        void OnFramePassTimeChange(long framePassTime);

        boolean shouldRecordThisFrame(long newFrameTime);

        void OnGetImageByteData(PhotoByteDataWrapper imageData);

        void OnFrameProduceEnd();
    }

    public void init() {
        synchronized (mLock) {
            isStarted = false;
            mCallback = null;
        }
    }

    /**
     * rotation is the clockwise turn that makes the frame upright. The facing needs nothing more:
     * the reader gets the sensor's frames unmirrored.
     */
    public void setPhotoFormat(int width, int height, int rotation, int facing) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation % 360;
    }

    public void prepare(Handler handler) {
        synchronized (mLock) {
            mHandler = handler;
            closeReader();
            mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(this, handler);
        }
    }

    public Surface getSurface() {
        synchronized (mLock) {
            return mImageReader != null ? mImageReader.getSurface() : null;
        }
    }

    public void start(PhotoSourceCallback callback) {
        synchronized (mLock) {
            mCallback = callback;
            mStartTimeMs = -1;
            isStarted = true;
        }
    }

    /**
     * The callback hears OnFrameProduceEnd after the last frame it was handed.
     */
    public void stop() {
        final PhotoSourceCallback callback;
        synchronized (mLock) {
            if (!isStarted) return;
            isStarted = false;
            callback = mCallback;
        }
        Runnable end = new Runnable() {
            @Override
            public void run() {
                callback.OnFrameProduceEnd();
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
            closeReader();
        }
    }

    /**
     * Sets the shot time of the frame being decided on.
     */
    public void taskShotAtTime(long timeMs) {
        mShotTimeMs = timeMs;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            synchronized (mLock) {
                if (!isStarted) return;
            }
            long now = SystemClock.elapsedRealtime();
            if (mStartTimeMs == -1) mStartTimeMs = now;
            mCallback.OnFramePassTimeChange(now - mStartTimeMs);
            // The decision may end the recording (time up); a frame after the end is not a shot.
            if (mCallback.shouldRecordThisFrame(now) && isStarted) {
                boolean swap = mRotation == 90 || mRotation == 270;
                byte[] nv21 = ImageUtil.YUV_420_888toSemiPlanar(image, mRotation, true);
                mCallback.OnGetImageByteData(new PhotoByteDataWrapper(mShotTimeMs,
                        swap ? image.getHeight() : image.getWidth(), swap ? image.getWidth() : image.getHeight(), nv21, ImageFormat.NV21));
            }
        } finally {
            image.close();
        }
    }

    private void closeReader() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
