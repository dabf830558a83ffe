/*
 * Runs a still-photo capture session around a GlPhotoSource and writes each delivered image as a
 * JPEG on a separate save thread. Calls must come in the order init, updateProperties, prepare,
 * start; each checks mState under mStateLock and only logs and returns when the order is wrong.
 * While recording, the source's callback asks the periodic helper whether a frame time is due for
 * a shot, reports elapsed and remaining time, and queues one PhotoSaveRunnable per image. When the
 * source reports that frame production has ended, one more runnable with no file posts an
 * end-of-sequence event to the capture listener. stop and reset return the recorder to
 * STATE_INITIALIZED so it can be prepared again.
 */
package com.lanmetro.camera2lib.recorder.photo;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.recorder.CaptureListener;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is use for Photo Gl Recorder.
 * <p>
 * create the {@link GlPhotoSource} to receive the {@link PhotoByteDataWrapper}
 * then convert byte array to jpeg format file.
 */
public class PhotoGlRecorder {
    private static final String TAG = "VideoRecorder";

    /**
     * Lifecycle values held in mState; every public method except the callbacks reads or changes
     * mState only while holding mStateLock.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_PAUSED = 4;

    private int mState = STATE_INITIAL; // 0 : initial
    private final Object mStateLock = new Object();

    private GlPhotoSource mGlPhotoSource = null;
    private Handler mBackgroundHandler;
    private RecordConfig mRecordSetting;

    /**
     * Last elapsed time passed to the listener, kept so that OnTimeChange fires only when the time
     * actually changes.
     */
    private long mRecordPassTimeMs = 0;
    // 0 : idle, 1 : recording
    private int mRecordState = 0;
    /**
     * Stored by updateProperties; mWidth and mHeight also form the "WxH" resolution string
     * attached to every saved photo.
     */
    private int mWidth = 0, mHeight = 0, mRotateDegree = 0, mSensorOrientation = 0, mFacing = 0;
    /**
     * Created in init, started in start and cleared in stop; its timing fields decide which frames
     * become shots.
     */
    PeriodicTakeShotHelper mPeriodicHelper = null;
    /**
     * Supplied in init; every file write and every CaptureEvent is posted to this thread's handler
     * rather than run on the callback thread.
     */
    private QCL_EasyHandlerThread mSaveThread = null;
    private CaptureListener mCaptureListener = null;
    private PhotoRecordListener mListener = null;

    /**
     * Only valid from STATE_INITIAL. The photo source is created once and kept across release(),
     * so a later init reuses the same object and only calls init() on it again.
     */
    public void init(CaptureListener listener, QCL_EasyHandlerThread saveThread) {
        synchronized (mStateLock) {
            Log("init()", "Start called state :" + mState);
            if (mState != STATE_INITIAL) {
                Log.e(TAG, "Call init() in wrong state!");
                return;
            }

            mCaptureListener = listener;
            mSaveThread = saveThread;
            // A fresh helper on each init starts with startTimeMs at -1, so the first frame after
            // start is always shot.
            mPeriodicHelper = new PeriodicTakeShotHelper();

            if (mGlPhotoSource == null) {
                mGlPhotoSource = new GlPhotoSource();
            }
            mGlPhotoSource.init();
            mState = STATE_INITIALIZED;
        }
    }

    /**
     * Only moves STATE_INITIALIZED back to STATE_INITIAL; a prepared or recording recorder must go
     * through stop() or reset() first, and the photo source object is left in place.
     */
    public void release() {
        synchronized (mStateLock) {
            Log("release()", "Start called state :" + mState);
            if (mState != STATE_INITIALIZED) {
                Log.e(TAG, "Call release() in wrong state!");
                return;
            }
            mState = STATE_INITIAL;
        }
    }

    /**
     * set width, height,rotate degree, sensor orientation and facing.
     *
     * @param width          image width
     * @param height         image height
     * @param rotationDegree rotate degree
     * @param sensorOrient   sensor orientation
     * @param facing         camera facing Front or Back
     */
    public void updateProperties(int width, int height, int rotationDegree, int sensorOrient, int facing) {
        synchronized (mStateLock) {
            Log("updateProperties()", "state :" + mState);
            if (mState != STATE_INITIALIZED) {
                Log.e(TAG, "Properties can only be updated in STATE INITIALIZED");
                return;
            }
            mWidth = width;
            mHeight = height;
            mRotateDegree = rotationDegree;

            // Worked case: sensorOrient 90 with facing 0 and rotationDegree 90 gives mRotateDegree
            // 270; any other sensor or facing keeps the given degree unchanged.
            if (sensorOrient == 90 && facing == 0) {
                mRotateDegree += 180;
            }
            mSensorOrientation = sensorOrient;
            mFacing = facing;

            Log("updateProperties()", String.format("Width:%d, Height:%d, rotateDegree:%d, Sensor Orientation:%d", width, mHeight, mRotateDegree, mSensorOrientation));
        }
    }

    /**
     * Call the {@link GlPhotoSource}'s prepare(Handler),prepared
     * mGlPhotoSource and set state = {@link #STATE_PREPARED}
     *
     * @param backgroundHandler handler passed to the photo source
     */
    public void prepare(Handler backgroundHandler) {
        // The format is pushed to the source before its prepare(), using the values last stored by
        // updateProperties, which are all zero if it was never called.
        synchronized (mStateLock) {
            Log("prepare()", "state :" + mState);
            if (mState != STATE_INITIALIZED) {
                Log.e(TAG, "Call prepare() in wrong state!");
                return;
            }
            mBackgroundHandler = backgroundHandler;
            mGlPhotoSource.setPhotoFormat(mWidth, mHeight, mRotateDegree, mFacing);
            mGlPhotoSource.prepare(mBackgroundHandler);
            mState = STATE_PREPARED;
        }
    }


    /**
     * Call the GlPhotoSource's start() to start using photo Mode,
     * record state changed to 1 (recording)
     * also call the {@link PhotoRecordListener#OnRecordStateChange(int)} and {@link PhotoGlRecorder.PeriodicTakeShotHelper} start
     *
     * @param settings       RecordConfig of this capture
     * @param recordListener do the OnRecordStateChange callback
     */
    public void start(RecordConfig settings, PhotoRecordListener recordListener) {
        synchronized (mStateLock) {
            Log("start()", "called state :" + mState);
            if (mState != STATE_PREPARED) {
                Log.e(TAG, "Call start() in wrong state!");
                return;
            }
            mListener = recordListener;
            mRecordSetting = settings;
            mGlPhotoSource.start(mPhotoSourceCallback);
            // shutInterval becomes the shot period and recordTimeMs the total duration; a total of
            // 0 means the helper never reports time-up.
            mPeriodicHelper.start(mRecordSetting.shutInterval, mRecordSetting.recordTimeMs);
            mState = STATE_RECORDING;
            mRecordState = 1;
            if (mListener != null) {
                mListener.OnRecordStateChange(mRecordState);
            }
        }
    }

    /**
     * A surface is handed out only while prepared; in every other state, including recording, this
     * returns null.
     */
    public Surface getSurface() {
        synchronized (mStateLock) {
            if (mState == STATE_PREPARED) {
                return mGlPhotoSource.getSurface();
            }
            return null;
        }
    }

    /**
     * call GlPhotoSource's stop, let state = {@link #STATE_INITIALIZED} and set recordState = 0 (idle)
     * also, call the {@link PhotoRecordListener#OnRecordStateChange(int)} and {@link PeriodicTakeShotHelper#clear()}
     */
    public void stop() {
        // Ignored unless recording or paused. The listener hears state 0 before the helper is
        // cleared, and clearing resets startTimeMs so the next start fires its first frame at
        // once.
        synchronized (mStateLock) {
            Log("mStateLock()", "Start called state :" + mState);
            if (mState != STATE_RECORDING && mState != STATE_PAUSED) return;

            mGlPhotoSource.stop();

            mState = STATE_INITIALIZED;
            mRecordState = 0;
            if (mListener != null) {
                mListener.OnRecordStateChange(mRecordState);
            }
            mPeriodicHelper.clear();
        }
    }

    /**
     * call {@link GlPhotoSource#reset()} and let state = {@link #STATE_INITIALIZED}
     */
    public void reset() {
        synchronized (mStateLock) {
            Log("reset()", "Start called state :" + mState);

            // Prepared: the source is reset and the state drops to initialized. Recording or
            // paused: stop() is called from inside this lock, which works because Java monitors
            // are reentrant. Other states do nothing.
            switch (mState) {
                case STATE_PREPARED: {
                    resetInternal();
                    mState = STATE_INITIALIZED;
                }
                break;
                case STATE_PAUSED:
                case STATE_RECORDING:
                    stop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks from the photo source; they use the settings and listener stored by start().
     */
    private GlPhotoSource.PhotoSourceCallback mPhotoSourceCallback = new GlPhotoSource.PhotoSourceCallback() {
        @Override
        public void OnFramePassTimeChange(long framePassTime) {
            // Example: recordTimeMs 10000 and framePassTime 2500 report remain 7500; with
            // recordTimeMs 0 the remaining time is reported as -1.
            if (framePassTime != mRecordPassTimeMs) {
                mRecordPassTimeMs = framePassTime;
                if (mListener != null) {
                    long remainTimeMs = -1;
                    if (mRecordSetting.recordTimeMs != 0) {
                        remainTimeMs = mRecordSetting.recordTimeMs - framePassTime;
                    }
                    mListener.OnTimeChange(mRecordPassTimeMs, remainTimeMs, mRecordSetting.recordTimeMs);
                }
            }
        }

        @Override
        public boolean shouldRecordThisFrame(long newFrameTime) {
            // The helper's answer is returned to the source as well; when true, the source is also
            // told to take a shot stamped with the wall-clock time, not the frame time.
            boolean shouldTakeShot = mPeriodicHelper.shouldFireNewShotCommand(newFrameTime);

            if (mGlPhotoSource != null && shouldTakeShot) {
                mGlPhotoSource.taskShotAtTime(System.currentTimeMillis());
            }

            return shouldTakeShot;
        }

        @Override
        public void OnGetImageByteData(final PhotoByteDataWrapper imageData) {
            // partCount is raised before naming, so with fileName "clip" and partCount going from
            // 2 to 3 the file is "clip-00003.jpg"; sequence type 1 is used only when the count
            // reaches exactly 1.
            mRecordSetting.partCount++;
            String fileName = String.format("%s-%05d.jpg", mRecordSetting.fileName, mRecordSetting.partCount);
            // 1 : first shot of the sequence, 2 : following shots
            int sequenceType = (mRecordSetting.partCount == 1) ? 1 : 2;
            File file = new File(mRecordSetting.folderPath, fileName);
            String srcResolution = mWidth + "x" + mHeight;

            // The save runnable receives copies of the current settings values, so later changes
            // to mRecordSetting do not alter queued saves.
            mSaveThread.useHandler().post(new PhotoSaveRunnable(file, imageData, mRecordSetting.captureGroup, fileName, sequenceType, mRecordSetting.partCount, mRecordSetting.shutInterval, mRecordSetting.recordTimeMs, srcResolution, mRecordSetting.showSource, mRecordSetting.videoSpeed));
        }

        @Override
        public void OnFrameProduceEnd() {
            // The end marker also takes a part number, so its name is one past the last photo's.
            mRecordSetting.partCount++;
            String fileName = String.format("%s-%05d.jpg", mRecordSetting.fileName, mRecordSetting.partCount);
            String srcResolution = mWidth + "x" + mHeight;
            // sequence type 3 marks the end of the sequence
            PhotoSaveRunnable r = new PhotoSaveRunnable(null, null, mRecordSetting.captureGroup, fileName, 3, mRecordSetting.partCount, mRecordSetting.shutInterval, mRecordSetting.recordTimeMs, srcResolution, mRecordSetting.showSource, mRecordSetting.videoSpeed);
            // There is no File for the marker, so the folder is passed separately for the event.
            r.setOfflineFolderPath(mRecordSetting.folderPath);
            mSaveThread.useHandler().post(r);
        }
    };


    private void resetInternal() {
        mGlPhotoSource.reset();
    }

    private void Log(String s, String s1) {
        Log.i(TAG, s + " : " + s1);
    }

    public interface PhotoRecordListener {
        void OnRecordTimeUp();

        void OnTimeChange(long passTimeMS, long remainTimeMS, long totalTimeMS);

        void OnPreStartRecord(RecordConfig mRecordSettings);

        void OnRecordStateChange(int mRecordState);
    }

    /**
     * Decides from frame timestamps whether a frame should become a shot, keeping its own start
     * and last-shot times.
     */
    private class PeriodicTakeShotHelper {

        long totalTimeMs = 0;
        long periodMs = 0;
        long startTimeMs = -1;
        long prevShotTime = -1;
        // tolerance for a shot that comes slightly before its period
        long rangeMS = 50;

        public void start(int shutInterval, int totalTimeMs) {
            periodMs = shutInterval;
            this.totalTimeMs = totalTimeMs;
        }

        /**
         * Example with periodMs 1000 and prevShotTime 0: time 960 gives diff -40, inside the 50 ms
         * tolerance, so it fires and prevShotTime becomes 960; time 900 gives diff -100 and
         * returns false; time 1200 gives diff 200 and fires.
         */
        public boolean shouldFireNewShotCommand(long time) {
            // The first call after start or clear anchors both the start time and the last shot
            // time and always fires.
            if (startTimeMs == -1) {
                prevShotTime = time;
                startTimeMs = time;
                return true;
            }

            // Once the total has elapsed, every call returns true and calls OnRecordTimeUp again,
            // without moving prevShotTime.
            if (totalTimeMs != 0 && time - startTimeMs >= totalTimeMs) {
                if (mListener != null) {
                    mListener.OnRecordTimeUp();
                }
                return true;
            }

            long diff = time - (prevShotTime + periodMs);

            if (diff > 0) {
                prevShotTime = time;
                return true;
            } else if (Math.abs(diff) < rangeMS) {
                prevShotTime = time;
                return true;
            } else return false;
        }

        /**
         * Restores the values that make the next call take the first-frame path.
         */
        public void clear() {
            totalTimeMs = 0;
            periodMs = 0;
            startTimeMs = -1;
            prevShotTime = -1;
        }
    }


    /**
     * Holds one save job; all values are captured in the constructor so the job runs independently
     * of the recorder's later state.
     */
    private class PhotoSaveRunnable implements Runnable {
        boolean isOffline = false;
        File mFile;
        PhotoByteDataWrapper mData;
        int captureGroup;
        String fileName;
        public int sequenceType;
        int part;
        String offlineFolder;
        long interval, recordTimeMs;
        String resolution;
        boolean showSource;
        String videoSpeed;

        public PhotoSaveRunnable(File file, PhotoByteDataWrapper imageData, int captureGroup, String fileName, int sequenceType, int part, long interval, long recordTimeMs, String resolution, boolean showSource, String videoSpeed) {
            mFile = file;
            mData = imageData;
            this.captureGroup = captureGroup;
            this.fileName = fileName;
            this.sequenceType = sequenceType;
            this.part = part;
            this.interval = interval;
            this.recordTimeMs = recordTimeMs;
            this.resolution = resolution;
            this.showSource = showSource;
            this.videoSpeed = videoSpeed;
        }

        /**
         * Only set for the end-of-sequence marker, which has no file.
         */
        public void setOfflineFolderPath(String path) {
            offlineFolder = path;
        }

        @Override
        public void run() {
            // A null file marks the end of the sequence: an event with the folder path and the
            // flag true is sent, and no image is read.
            if (mFile == null) {
                CaptureEvent event = new CaptureEvent(4, sequenceType, part, captureGroup, true, offlineFolder, fileName);
                event.fillExtraInfo(interval, recordTimeMs, resolution, showSource, videoSpeed);

                mCaptureListener.OnCaptureFinish(event);
                Log("PhotoSaveRunnable", "Send dummy event:" + fileName);
                return;
            }

            // NV21 data is converted to JPEG at quality 100; if conversion returns null, nothing
            // is written and no event is sent.
            if (mData.format == ImageFormat.NV21) {
                byte[] result = ImageUtil.NV21toJPEG(mData.imageBtye, mData.width, mData.height, 100);

                if (result == null) return;

                FileOutputStream fStream = null;
                boolean saved = false;
                try {
                    fStream = new FileOutputStream(mFile);
                    fStream.write(result);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed before the event is built, so an exception from close()
                    // also suppresses the event.
                    try {
                        // The event is sent only when write() finished and the stream was closed.
                        if (fStream != null) {
                            fStream.close();
                            if (saved) {
                                CaptureEvent event = new CaptureEvent(4, sequenceType, part, captureGroup, mFile.getAbsolutePath());
                                Log("PhotoSaveRunnable", "Send event:" + fileName);
                                mCaptureListener.OnCaptureFinish(event);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (mData.format == 1) {
                // Bitmap path for format value 1: crop, compress to JPEG, then report.
                FileOutputStream fStream = null;
                boolean saved = false;
                long startTime = System.currentTimeMillis();
                Bitmap tmp = Bitmap.createBitmap(mData.bitmap, mData.cropRec.left, mData.cropRec.top, mData.cropRec.right, mData.cropRec.bottom);

                // createBitmap may return the same bitmap it was given; the source is recycled
                // only when a separate copy was made, so tmp stays valid.
                if (tmp != mData.bitmap) {
                    mData.bitmap.recycle();
                }

                Log("PhotoSaveRunnable", "copy Time :" + (System.currentTimeMillis() - startTime));

                Log("PhotoSaveRunnable", "Send event:" + fileName);

                try {
                    fStream = new FileOutputStream(mFile);
                    startTime = System.currentTimeMillis();
                    // compress reports failure by returning false, and saved records that so no
                    // event is sent for a failed write.
                    saved = tmp.compress(Bitmap.CompressFormat.JPEG, 100, fStream);
                    Log("PhotoSaveRunnable", "compressTime :" + (System.currentTimeMillis() - startTime));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The cropped bitmap is recycled whether or not compression succeeded.
                    tmp.recycle();
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                        ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
                        exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(new Date(System.currentTimeMillis())));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fStream != null) {
                            fStream.close();

                            // Unlike the NV21 path, this event also carries the interval,
                            // duration, resolution, source and speed details.
                            if (saved) {
                                CaptureEvent event = new CaptureEvent(4, sequenceType, part, captureGroup, mFile.getAbsolutePath());
                                event.fillExtraInfo(interval, recordTimeMs, resolution, showSource, videoSpeed);
                                mCaptureListener.OnCaptureFinish(event);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
