/*
 * Stand-in for the phone's camera, a device. Under Robolectric the framework's camera2 shadows
 * open a camera and configure its sessions but deliver no frames; this adds the frames and
 * nothing else. install() puts a back and a front camera into the camera service. A capture
 * request draws one frame, about 30 ms later, into each image-reader surface it targets and then
 * reports the capture complete; a repeating request does so every 100 ms until it is stopped,
 * which ends its sequence. A frame's planes hold a solid-colour picture: a JPEG for a JPEG reader,
 * flat Y, U and V planes for a YUV reader. The preview surface gets no pixels. Focus reports
 * scanning for a request that triggers it and locked otherwise; exposure reports converged, or
 * metering while a precapture is triggered. The encoders are the framework's fake codec, with
 * buffers for a whole frame: Encoder deflates the bytes and marks a sync frame first, then
 * a second apart in the frames' time, and where one is asked for. It keeps the one-shot requests it
 * was given and its last repeating request, for tests to read.
 * Tests use it with @Config(shadows = {StandInCamera.class, StandInCamera.Frame.class, StandInCamera.Encoder.class}).
 */
package standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class StandInCamera {
    /** The sizes each camera offers, for JPEG and YUV alike. */
    public static final Size[] SIZES = {new Size(640, 480), new Size(320, 240)};
    private static final long EXPOSURE_MS = 30;
    private static final long FRAME_MS = 100;
    private static int sequence = 0;
    private static volatile boolean streaming;
    private static volatile String cameraId;
    /** The one-shot requests the camera was given, and its last repeating request. */
    private static final List<CaptureRequest> CAPTURES = new CopyOnWriteArrayList<>();
    private static volatile CaptureRequest repeatingRequest;

    @RealObject
    private CameraCaptureSession session;
    /** The sensor's clock: frames come in real time, whatever the test's clock says. */
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "StandInCamera");
        thread.setDaemon(true);
        return thread;
    });
    /** The sessions repeating a request now; a new test's install stops those of the tests before it. */
    private static final List<StandInCamera> REPEATING = new CopyOnWriteArrayList<>();
    private Handler repeatHandler;
    private volatile ScheduledFuture<?> repeating;
    private CameraCaptureSession.CaptureCallback repeatCallback;
    private int repeatSequence;

    /** Adds camera "0" facing back and camera "1" facing front. */
    public static void install(Context context) {
        for (StandInCamera earlier : REPEATING) {
            ScheduledFuture<?> future = earlier.repeating;
            earlier.repeating = null;
            if (future != null) {
                future.cancel(false);
            }
        }
        REPEATING.clear();
        cameraId = null;
        streaming = false;
        CAPTURES.clear();
        repeatingRequest = null;
        CameraManager manager = context.getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : SIZES) {
                // the map takes the camera's own codes: 0x21 is JPEG
                map.addOutputSize(0x21, size).addOutputSize(ImageFormat.YUV_420_888, size);
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO});
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AE_MODE_ON});
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
            shadowOf(manager).addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", characteristics);
        }
        int frame = SIZES[0].getWidth() * SIZES[0].getHeight() * 3 / 2;
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(frame, 2 * frame, Encoder::compress);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec);
    }

    /**
     * The screen: gives the preview view its texture and tells its listener, as the display does
     * once the view is drawn in hardware.
     */
    public static void showPreview(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
    }

    /** The camera that gave the last frame. */
    public static String cameraId() {
        return cameraId;
    }

    /** Whether a repeating request (a preview or a recording) is running. */
    public static boolean isStreaming() {
        return streaming;
    }

    /** The one-shot requests given so far, in order. */
    public static List<CaptureRequest> captures() {
        return CAPTURES;
    }

    /** The last repeating request given. */
    public static CaptureRequest repeatingRequest() {
        return repeatingRequest;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        CAPTURES.add(request);
        int id = ++sequence;
        Handler target = handler(handler);
        SENSOR.schedule(() -> target.post(() -> {
            long frame = shoot(request, callback);
            if (callback != null) {
                callback.onCaptureSequenceCompleted(session, id, frame);
            }
        }), EXPOSURE_MS, TimeUnit.MILLISECONDS);
        return id;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        repeatingRequest = request;
        repeatSequence = ++sequence;
        repeatHandler = handler(handler);
        repeatCallback = callback;
        Handler target = repeatHandler;
        repeating = SENSOR.scheduleAtFixedRate(() -> target.post(() -> shoot(request, callback)), EXPOSURE_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        REPEATING.add(this);
        streaming = true;
        return repeatSequence;
    }

    /** Ends the repeating request; its callback hears that its sequence is complete. */
    @Implementation
    protected void stopRepeating() {
        ScheduledFuture<?> future = repeating;
        if (future == null) {
            return;
        }
        future.cancel(false);
        repeating = null;
        REPEATING.remove(this);
        streaming = false;
        CameraCaptureSession.CaptureCallback callback = repeatCallback;
        int id = repeatSequence;
        if (callback != null) {
            repeatHandler.post(() -> callback.onCaptureSequenceCompleted(session, id, SystemClock.elapsedRealtime()));
        }
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Implementation
    protected void close() {
        stopRepeating();
    }

    private static Handler handler(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** Draws a frame into the request's image readers and reports the capture complete. */
    private long shoot(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        long frame = SystemClock.elapsedRealtimeNanos();
        if (callback != null) {
            callback.onCaptureStarted(session, request, frame, frame);
        }
        cameraId = session.getDevice().getId();
        for (Surface surface : request.getTargets()) {
            if (surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
        if (callback != null) {
            callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START)
                            .equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))
                            ? CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, Integer.valueOf(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
                            .equals(request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER))
                            ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build());
        }
        return frame;
    }

    /** A frame of an image reader: its planes hold a solid colour of the reader's size and format. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            int height = getHeight();
            if (getFormat() == ImageFormat.JPEG) {
                return new Image.Plane[]{new Plane(jpeg(width, height), 0, 0)};
            }
            return new Image.Plane[]{plane(width, height, (byte) 0x60), plane(width / 2, height / 2, (byte) 0xD0),
                    plane(width / 2, height / 2, (byte) 0x70)};
        }

        private static Plane plane(int width, int height, byte value) {
            byte[] bytes = new byte[width * height];
            Arrays.fill(bytes, value);
            return new Plane(bytes, width, 1);
        }

        private static byte[] jpeg(int width, int height) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.setRGB(x, y, 0x2E7D32);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }
    }

    /** An encoder of the phone. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        private long lastSyncUs = -1;
        private boolean syncAsked;

        /** Deflates the frame's bytes. */
        static void compress(ByteBuffer in, ByteBuffer out) {
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            deflater.setInput(in);
            deflater.finish();
            deflater.deflate(out);
            deflater.end();
        }

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && info.size > 0 && (syncAsked || lastSyncUs < 0 || info.presentationTimeUs - lastSyncUs >= 1_000_000)) {
                info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                lastSyncUs = info.presentationTimeUs;
                syncAsked = false;
            }
            return index;
        }

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            syncAsked |= Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME);
        }
    }

    private static class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(byte[] bytes, int rowStride, int pixelStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
