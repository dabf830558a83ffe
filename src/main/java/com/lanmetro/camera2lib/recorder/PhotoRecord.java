/*
 * Turns JPEG frames from a camera ImageReader into files and capture events, pairing each frame
 * with the capture the caller announced for it. Callers run init, updateProperties and prepare
 * first. They then announce single shots or automatic burst parts through the notify methods,
 * which queue PhotoData entries; onImageAvailable polls one entry per frame in FIFO order and
 * posts an ImageSaver to the save thread, which writes the file and calls the CaptureListener.
 * Between enterManualBurst and leaveManualBurst the queue is bypassed, and every frame kept by a
 * 200 ms throttle becomes the next numbered part. A burst announced through the queue ends with a
 * placeholder entry that either the frame callback or a one-second delayed check turns into a
 * final event.
 */
package com.lanmetro.camera2lib.recorder;

import android.graphics.ImageFormat;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.lanmetro.camera2lib.recorder.photo.ImageUtil;
import com.lanmetro.camera2lib.sensor.CameraLocationHelper;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class PhotoRecord implements ImageReader.OnImageAvailableListener {
    private final static String TAG = "PhotoRecorder";

    /**
     * Given the part number of a burst image as soon as its frame arrives, on the frame callback's
     * thread and before the file is written; single shots do not trigger it.
     */
    public interface NewImageNotifyListener {
        // return part.
        void onNewImage(int part);
    }


    /**
     * One queued expectation for an incoming frame; entries are consumed oldest first, so outside
     * manual mode the nth entry describes the nth frame the reader delivers.
     */
    private class PhotoData {
        final int captureGroup;
        final String fileName;
        final boolean isBurst;
        /**
         * Burst part number, appended to fileName as five zero-padded digits; 0 for single shots.
         */
        final int part;
        final boolean isLast;
        /**
         * Marks an end-of-burst placeholder that has no frame of its own and only produces a final
         * event.
         */
        final boolean isDummayFinal;

        // Normal image
        public PhotoData(int captureGroup, String fileName) {
            this.captureGroup = captureGroup;
            this.fileName = fileName;
            isBurst = false;
            isLast = false;
            part = 0;
            isDummayFinal = false;
        }

        // Normal burst image
        public PhotoData(int captureGroup, String fileName, int part, boolean isLast) {
            this.isBurst = true;
            this.part = part;
            this.fileName = fileName;
            this.captureGroup = captureGroup;
            this.isLast = isLast;
            isDummayFinal = false;
        }

        // Dummy final image
        public PhotoData(int captureGroup, String fileName, int part, boolean isLast, boolean isDummayFinal) {
            this.isBurst = true;
            this.part = part;
            this.fileName = fileName;
            this.captureGroup = captureGroup;
            this.isLast = isLast;
            this.isDummayFinal = true;
        }
    }

    /**
     * Reader size; both must be set to positive values by updateProperties before prepare, because
     * ImageReader.newInstance rejects non-positive dimensions.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Shared by the callers of the notify methods, the frame callback and the save thread, hence
     * the concurrent deque; it is created in init, so init must run before any notify call.
     */
    Queue<PhotoData> mCaptureQueue;
    String outputRootFolderPath = "";

    private QCL_EasyHandlerThread mDataSaveThread;
    private Handler mHandler;
    private CaptureListener mListener;
    private ImageReader mImageReader;
    private int mBurstGroup;
    private String mBurstFileName;
    /**
     * Last part number used in the current manual burst; incremented before each use, so the first
     * saved frame is part 1.
     */
    private int mBurstPart;
    private NewImageNotifyListener mNewImageNotifyListener;

    /**
     * Minimum gap between kept manual-burst frames: with the last kept frame at 1000 ms, a frame
     * at 1150 ms (gap 150) is dropped and one at 1210 ms is kept and becomes the new reference.
     */
    private final long MANUAL_SHOT_INTERVAL = 200;
    /**
     * Time of the last kept manual-burst frame, or -1 before the first frame of the current burst.
     */
    private long manualBurstShotTimeMs;


    /**
     * Switches onImageAvailable from the capture queue to the manual part counter.
     */
    private boolean isManualBurstMode = false;

    public PhotoRecord() {
        mBurstPart = 0;
        manualBurstShotTimeMs = -1;
    }

    /**
     * Replaces the queue, so any entries still waiting in the old one are dropped.
     */
    public void init(CaptureListener listener, QCL_EasyHandlerThread saveThread) {
        mListener = listener;
        mDataSaveThread = saveThread;
        mCaptureQueue = new ConcurrentLinkedDeque<>();
    }

    public void updateProperties(int width, int height, String outputFolder) {
        mWidth = width;
        mHeight = height;
        outputRootFolderPath = outputFolder;
    }

    /**
     * reset discards any earlier reader and queued entries before a new reader is made, and frame
     * callbacks run on handler. Up to 20 frames may be acquired and not yet closed at once, which
     * leaves room for saves still waiting on the save thread.
     */
    public void prepare(Handler handler) {
        mHandler = handler;
        reset();
        // setup imageReader and listener.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.JPEG, 20);
        mImageReader.setOnImageAvailableListener(this, handler);
    }

    /**
     * Queue one entry per expected burst frame, in capture order; fileNameWithoutPart gets a part
     * suffix, e.g. "IMG" with part 7 becomes IMG-00007.jpg.
     */
    public void notifyIncomingBurstShot(int captureGroup, String fileNameWithoutPart, int part, boolean isLast) {
        this.mCaptureQueue.add(new PhotoData(captureGroup, fileNameWithoutPart, part, isLast));
    }

    /**
     * Queues the end-of-burst placeholder and schedules a check one second later on the save
     * thread, so the final event is still sent if no further frame arrives to consume it.
     */
    public void notifyBurstShotEnd(final int captureGroup, String fileName, int part) {
        this.mCaptureQueue.add(new PhotoData(captureGroup, fileName, part, true, true));
        Log("notifyBurstShotEnd", "Queue check added");

        Handler handler = mDataSaveThread.useHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log("notifyBurstShotEnd", "Delay check!");
                // Only the head is examined: if frames are still pending ahead of the placeholder,
                // it is left for onImageAvailable to consume after the last of them.
                if (mCaptureQueue.size() > 0) {
                    PhotoData dummyBurstFinalData = mCaptureQueue.peek();
                    // remove succeeds for only one thread, so the marker is consumed once.
                    if (dummyBurstFinalData != null && dummyBurstFinalData.isDummayFinal
                            && mCaptureQueue.remove(dummyBurstFinalData)) {

                        // Here the name already carries .jpg, e.g. "IMG" with part 8 gives
                        // IMG-00008.jpg.
                        String fileName = String.format("%s-%05d.jpg", dummyBurstFinalData.fileName, dummyBurstFinalData.part);
                        // Type 3 with state 3 matches what ImageSaver reports for a last burst
                        // part, but no frame is written for this event.
                        final CaptureEvent event = new CaptureEvent(3
                                , 3
                                , dummyBurstFinalData.part
                                , dummyBurstFinalData.captureGroup
                                , null
                                , fileName);

                        mDataSaveThread.useHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (event != null) {
                                    Log("onImageAvailable", "Auto Burst, Group:" + event.captureGroup + " Part:" + event.partIndex + " lastDummy File in delay check");
                                    mListener.OnCaptureFinish(event);
                                }
                            }
                        });

                    }
                }

            }
        }, 1000);
    }

    /**
     * A single shot is saved as fileNameWithoutPart.jpg with no part suffix and reports type 0.
     */
    public void notifyIncomingSingleShot(int captureGroup, String fileNameWithoutPart) {
        this.mCaptureQueue.add(new PhotoData(captureGroup, fileNameWithoutPart));
    }

    /**
     * Ignored while a manual burst is already running, so a second call cannot reset the counter
     * or change the group mid-burst.
     */
    public void enterManualBurst(int captureGroup, String fileNameWithoutPart, NewImageNotifyListener newImageNotifyListener) {
        Log("enterManualBurst", "CaptureGroup:" + captureGroup + " isManualBurstMode:" + isManualBurstMode);
        if (!isManualBurstMode) {
            this.mBurstGroup = captureGroup;
            this.mBurstFileName = fileNameWithoutPart;
            this.mBurstPart = 0;
            mNewImageNotifyListener = newImageNotifyListener;
            manualBurstShotTimeMs = -1;
            isManualBurstMode = true;
        }
    }

    /**
     * Reports the end of the burst with a part number one past the last saved frame: after parts 1
     * to 4 were saved, the event carries part 5 and suffix -00005. Does nothing outside manual
     * mode.
     */
    public void leaveManualBurst() {
        Log("leaveManualBurst", " isManualBurstMode:" + isManualBurstMode);
        if (isManualBurstMode) {
            mBurstPart += 1;
            String fileName = String.format("%s-%05d", mBurstFileName, mBurstPart);
            final CaptureEvent event = new CaptureEvent(3
                    , 3
                    , mBurstPart
                    , mBurstGroup
                    , null
                    , fileName);

            mDataSaveThread.useHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (event != null) {
                        Log("onImageAvailable", "Manual Burst, Group:" + event.captureGroup + " Part:" + event.partIndex + " lastDummy File");
                        mListener.OnCaptureFinish(event);
                    }
                }
            });
            isManualBurstMode = false;
        }
    }

    /**
     * The listener is only set by enterManualBurst, so automatic burst frames notify the listener
     * of the most recent manual burst, if any.
     */
    private void notifyNewImage(int part) {
        if (mNewImageNotifyListener != null) {
            mNewImageNotifyListener.onNewImage(part);
        }
    }

    /**
     * Closing the reader invalidates its surface, so prepare must run again before capturing;
     * manual mode is left without sending its end event.
     */
    public void reset() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mCaptureQueue != null)
            mCaptureQueue.clear();

        isManualBurstMode = false;
    }

    /**
     * Unlike reset, keeps queued entries and the manual-burst flag; the thread and listener
     * references are dropped, so init and prepare are needed before reuse.
     */
    public void release() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        mHandler = null;
        mDataSaveThread = null;
        mListener = null;
    }

    /**
     * Null before prepare and after reset or release; the camera session must target this surface
     * for frames to reach onImageAvailable.
     */
    public Surface getOutputSurface() {
        if (mImageReader != null) {
            return mImageReader.getSurface();
        } else
            return null;

    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (isManualBurstMode) {
            if (manualBurstShotTimeMs == -1) {
                // first time
                manualBurstShotTimeMs = System.currentTimeMillis();
                Log("onImageAvailable", "Manual Burst getStartBusrTimeMs" + manualBurstShotTimeMs);

            } else {
                // drop images that arrive sooner than the shot interval
                long now = System.currentTimeMillis();
                long deltaTimeInMs = now - manualBurstShotTimeMs;
                if (deltaTimeInMs < MANUAL_SHOT_INTERVAL) {
                    // The dropped frame must still be acquired and closed, otherwise it keeps
                    // occupying one of the reader's slots.
                    reader.acquireNextImage().close();
                    Log("onImageAvailable", "Manual Burst ingore this img");
                    return;
                } else {
                    manualBurstShotTimeMs = now;
                }
            }


            // E.g. mBurstFileName "IMG" and part 3 give IMG-00003.jpg in the output folder.
            mBurstPart += 1;
            String fileName = String.format("%s-%05d", mBurstFileName, mBurstPart);
            File file = new File(outputRootFolderPath, fileName + ".jpg");
            // The listener hears of the part before the file exists; the write happens later on
            // the save thread.
            notifyNewImage(mBurstPart);
            Log("onImageAvailable", "Manual Burst, Group:" + mBurstGroup + " Part:" + mBurstPart);

            // The frame is acquired here and closed by ImageSaver once it has been written.
            mDataSaveThread.useHandler().post(new ImageSaver(reader.acquireNextImage(), file, mBurstGroup, mBurstPart, mListener));
        } else {

            // Each frame consumes the oldest entry, so entries must be queued in the order the
            // frames are captured; a frame arriving with an empty queue is only logged and is not
            // acquired.
            PhotoData data = mCaptureQueue.poll();
            if (data != null) {
                if (data.isBurst) {
                    String fileName = String.format("%s-%05d", data.fileName, data.part);
                    File file = new File(outputRootFolderPath, fileName + ".jpg");
                    // The two branches differ only in the isLast flag; ImageSaver turns it into
                    // state 3 unless the part is 1.
                    if (data.isLast) {
                        notifyNewImage(data.part);
                        mDataSaveThread.useHandler().post(new ImageSaver(reader.acquireNextImage(), file, data.captureGroup, data.part, true, mListener));
                        Log("onImageAvailable", "Auto Burst, Group:" + data.captureGroup + " Part:" + data.part + " lastFile, " + file.getAbsolutePath());
                    } else {
                        notifyNewImage(data.part);
                        Log("onImageAvailable", "Auto Burst, Group:" + data.captureGroup + " Part:" + data.part + " " + file.getAbsolutePath());
                        mDataSaveThread.useHandler().post(new ImageSaver(reader.acquireNextImage(), file, data.captureGroup, data.part, mListener));
                    }


                    Log("onImageAvailable", "mCaptureQueue :" + mCaptureQueue.size());
                    // If the placeholder is next in line right after a burst frame, it is consumed
                    // now instead of waiting for the one-second check; a failed remove means the
                    // delayed check already took it.
                    if (mCaptureQueue.size() > 0) {
                        PhotoData nextData = mCaptureQueue.peek();
                        if (nextData != null && nextData.isDummayFinal && mCaptureQueue.remove(nextData)) {
                            Log("onImageAvailable", "Enter Dummy final check");

                            String dummyfileName = String.format("%s-%05d.jpg", nextData.fileName, nextData.part);
                            final CaptureEvent event = new CaptureEvent(3
                                    , 3
                                    , nextData.part
                                    , nextData.captureGroup
                                    , null
                                    , dummyfileName);

                            mDataSaveThread.useHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (event != null) {
                                        Log("onImageAvailable", "Auto Burst, Group:" + event.captureGroup + " Part:" + event.partIndex + " lastDummy File");
                                        mListener.OnCaptureFinish(event);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    File file = new File(outputRootFolderPath, data.fileName + ".jpg");
                    mDataSaveThread.useHandler().post(new ImageSaver(reader.acquireNextImage(), file, data.captureGroup, mListener));
                    Log("onImageAvailable", "Normal Image Group:" + data.captureGroup);
                }
            } else {
                Log("onImageAvailable", "Error occur !! Incoming image have no data");
            }
        }
    }

    /**
     * Writes one JPEG frame to file, adds GPS Exif tags if a location is known, then reports it to
     * the listener. The image is closed in every case, including on IOException.
     */
    private static class ImageSaver implements Runnable {
        private final Image mImage;
        private final File mFile;
        /**
         * 0 for a single shot, 3 for a burst part; selects which event run() builds.
         */
        private int captureType;
        private int captureGroup;
        private int part = 0;
        private boolean isLast = false;
        private CaptureListener mListener;

        // normal capture
        public ImageSaver(Image image, File file, int captureGroup, CaptureListener listener) {
            this.mImage = image;
            this.mFile = file;
            this.captureType = 0;
            this.captureGroup = captureGroup;
            this.mListener = listener;
        }

        // burst part that is not the last one
        public ImageSaver(Image image, File file, int captureGroup, int part, CaptureListener listener) {
            this(image, file, captureGroup, part, false, listener);
        }

        // burst part, optionally the last one
        public ImageSaver(Image image, File file, int captureGroup, int part, boolean isLast, CaptureListener listener) {
            this.mImage = image;
            this.mFile = file;
            this.captureType = 3;
            this.captureGroup = captureGroup;
            this.part = part;
            this.isLast = isLast;
            this.mListener = listener;
        }

        @Override
        public void run() {
            // For JPEG readers the whole compressed image is in plane 0; the bytes are copied out
            // before the file is opened.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(mFile);
                output.write(bytes);

                // Closed before Exif editing so ExifInterface reads the complete file; the second
                // close in finally has no effect on an already closed stream.
                output.close();
                //save GPS
                Location latestLocation = CameraLocationHelper.getInstance().getLatestLocation();
                // The location is read at save time, not capture time. Ref letters come from the
                // sign, e.g. longitude -122.4 gives W and latitude 37.8 gives N.
                if (latestLocation != null) {
                    ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
                    String longitude = CameraLocationHelper.convertLatLngToDMS(latestLocation.getLongitude());
                    String latitude = CameraLocationHelper.convertLatLngToDMS(latestLocation.getLatitude());
                    Log.i(TAG, "longitude:" + longitude + " latitude:" + latitude);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latestLocation.getLongitude() < 0 ? "W" : "E");
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latestLocation.getLatitude() < 0 ? "S" : "N");
                    exif.saveAttributes();
                }
                CaptureEvent event = null;
                if (captureType == 0) {
                    event = new CaptureEvent(0, captureGroup, mFile.getAbsolutePath());
                } else if (captureType == 3) {
                    // 1: first part, 2: middle part, 3: last part
                    int state = 0;
                    // Part 1 is checked first, so a one-part burst flagged last reports state 1,
                    // and a part 0 that is not last keeps state 0.
                    if (this.part == 1) {
                        state = 1;
                    } else if ((this.part > 1) && (isLast == false)) {
                        state = 2;
                    } else if (isLast) {
                        state = 3;
                    }

                    event = new CaptureEvent(3
                            , state
                            , this.part, captureGroup, mFile.getAbsolutePath());
                }

                if (event != null) {
                    mListener.OnCaptureFinish(event);
                }

            } catch (IOException e) {
                // An IOException from the write or the Exif update skips the listener call, so a
                // failed save reports no event.
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                // Closing the image returns its slot to the ImageReader.
                mImage.close();
            }
        }
    }

    /**
     * Converts a three-plane YUV image to JPEG at quality 100 through ImageUtil before writing;
     * unlike ImageSaver it adds no Exif data and always reports type 0.
     */
    public class ImageSaver2 implements Runnable {
        private final Image mImage;
        private final File mFile;
        private int captureGroup;
        private CaptureListener mListener;

        public ImageSaver2(Image image, File file, int captureGroup, CaptureListener listener) {
            this.mImage = image;
            this.mFile = file;
            this.captureGroup = captureGroup;
            this.mListener = listener;
        }

        @Override
        public void run() {
            ByteBuffer Y = mImage.getPlanes()[0].getBuffer();
            ByteBuffer U = mImage.getPlanes()[1].getBuffer();
            ByteBuffer V = mImage.getPlanes()[2].getBuffer();
            byte[] data = ImageUtil.NV21toJPEG(
                    ImageUtil.YUV_420_888toI420SemiPlanar(Y, U, V, mImage.getWidth(), mImage.getHeight(), false),
                    mImage.getWidth(), mImage.getHeight(), 100);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(mFile);
                output.write(data);
                output.close();
                CaptureEvent event = new CaptureEvent(0, captureGroup, mFile.getAbsolutePath());
                mListener.OnCaptureFinish(event);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                mImage.close();
            }
        }

    }

    /**
     * Prefixes each message with the method name under the PhotoRecorder tag.
     */
    private void Log(String method, String msg) {
        Log.i(TAG, method + " : " + msg);
    }

}
