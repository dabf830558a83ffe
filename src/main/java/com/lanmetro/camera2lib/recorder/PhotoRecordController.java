/*
 * Saves every JPEG frame from its own ImageReader as a file named from the current time and
 * reports it through a CaptureResultCallback. init reads the size, folder and capture group from
 * CameraConfig and creates the reader, and the camera must then target getOutputSurface. The frame
 * callback and the save task both run on the background handler given to init, so saves queue up
 * behind the callbacks on that thread.
 */
package com.lanmetro.camera2lib.recorder;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.lanmetro.camera2lib.CameraHelper;
import com.lanmetro.camera2lib.camera.CameraConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated
public class PhotoRecordController implements ImageReader.OnImageAvailableListener {

    private ImageReader mImageReader;
    Surface mSurface = null;
    String outputRootFolderPath = "";
    private Handler mBackgroundHandler;
    private int captureGroup = 0;
    private CaptureResultCallback mCaptureResultCallback = null;

    /**
     * Can be called again, since the previous reader is closed first. The capture group is read
     * once here, so every frame until the next init reports the same group.
     */
    public boolean init(CameraConfig config, Handler backgroundHandler, CaptureResultCallback captureResultCallback) {
        Size size = config.getOutputSize();
        outputRootFolderPath = config.getCacheFolderPath();
        captureGroup = config.getCaptureGroup();
        if (mImageReader != null) {
            mImageReader.close();
        }

        // At most 4 frames may be acquired and not yet closed at once.
        mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 4);

        mImageReader.setOnImageAvailableListener(this, backgroundHandler);
        mSurface = mImageReader.getSurface();
        mBackgroundHandler = backgroundHandler;
        mCaptureResultCallback = captureResultCallback;
        return true;
    }

    /**
     * After this, getOutputSurface returns null until init runs again.
     */
    public void deInit() {
        if (mImageReader != null) {
            mImageReader.close();
        }

        mSurface = null;
    }


    public Surface getOutputSurface() {
        return mSurface;
    }


    @Override
    public void onImageAvailable(ImageReader reader) {
        //get photoTime
        String photoTime = CameraHelper.getFileNameStringByCurrentTime();
        File file = new File(outputRootFolderPath, photoTime + ".jpg");
        // The frame is acquired here and closed by ImageSaver on the background handler.
        mBackgroundHandler.post(new ImageSaver(reader.acquireNextImage(), file, captureGroup, mCaptureResultCallback));
    }

    private static class ImageSaver implements Runnable {
        private final Image mImage;
        private final File mFile;

        private CaptureResultCallback callback;
        private int captureGroup;

        public ImageSaver(Image image, File file, int group, CaptureResultCallback captureResultCallback) {
            mImage = image;
            mFile = file;
            captureGroup = group;
            callback = captureResultCallback;
        }

        @Override
        public void run() {
            // Plane 0 holds the whole compressed JPEG; copying it out first is what lets the image
            // be closed before the stream.
            ByteBuffer jpegBuf = mImage.getPlanes()[0].getBuffer();
            byte[] jpegData = new byte[jpegBuf.remaining()];
            jpegBuf.get(jpegData);
            FileOutputStream output = null;
            boolean written = false;
            try {
                output = new FileOutputStream(mFile);
                output.write(jpegData);
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The callback fires only when the write succeeded and the stream was then closed.
                // It never fires when the file could not be opened.
                mImage.close();
                if (null != output) {
                    try {
                        output.close();
                        if (written) {
                            callback.OnCaptureFinished(0,
                                    0, captureGroup, 0, mFile.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

}
