/*
 * Reads a camera's static characteristics into one mode-specific holder (photo, video or
 * timelapse) and keeps it with shared camera state such as id, facing, flash and preview size. A
 * caller builds a CameraProperties with a mode number, then passes it with the
 * CameraCharacteristics to fillPropertiesWithCameraCharacteristics. That method creates only the
 * holder matching the number, fills it and marks the object initialized. The typed Mode keys link
 * each number to its holder class, so getModeProperties returns the right subclass without a cast
 * at the call site. Each holder runs the base fill for sensor area, orientation and YUV sizes
 * before adding its own fields.
 */
package com.lanmetro.camera2lib.camera.Properties;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * reference for current state of CameraDevice.
 * Camera properties and current setting should be here as global variable,
 * put it in this class.
 */
public class CameraProperties {

    //For generic Type <T>
    public static final class Mode <T> {int mode ; public Mode(int mode){this.mode = mode;} }
    /**
     * The type argument carries no data; it only fixes the return type of getModeProperties. The
     * int must match the case there: 0 gives PhotoProperties, 1 gives VideoProperties and 2 gives
     * TimelapseProperties.
     */
    public static final Mode<PhotoProperties> Photo = new Mode<>(0);
    public static final Mode<VideoProperties> Video = new Mode<>(1);
    public static final Mode<TimelapseProperties> Timelapse = new Mode<>(2);


    /**
     * Photo holder with limits for exposure, EV compensation, ISO, focus and aperture, plus JPEG
     * output sizes. A field keeps its default (0, false or null) when the camera does not report
     * that key.
     */
    public static final class PhotoProperties extends BaseProperties {
        public Size[] outputSizes;
        public int [] AF_Modes;                 //support AutoFocus Mode list
        public int [] AE_Modes;                 //support AutoExposure Mode list
        public int evUpper = 0;                 //upper limit of AE_Compensation Range
        public int evLower = 0;                 //lower limit of AE_Compensation Range
        public Rational evStep;                 //compensation step parameter
        public boolean hasFlash = false;        //device has flash or not
        public int isoUpper = 0;                //Iso accuracy upper limit;
        public int isoLower = 0;                //Iso accuracy lower limit;
        public float [] apertureList;           //support Aperture list
        public float minFocusDistance = 0;      //Minimum focusing distance
        public long exposureTimeUpper = 0;      //Exposure time upper limit
        public long exposureTimeLower = 0;      //Exposure time lower limt
        public int autoBurstInterval = 0;       //AutoBurst shot sepecific interval
        public int autoBurstMax = 0;            //AutoBurst max number
        public Size outputSize;                 //output Image size
        public boolean isAutoBurst = false;

        public PhotoProperties() { super(); }

        /**
         * Fill in the Photo mode properties, Range check should be null check
         * @param cameraCharacteristics CameraCharacteristics from openCamera
         */
        @Override
        public void fillProperties(CameraCharacteristics cameraCharacteristics) {
            // The base fill runs first, so the sensor rect, orientation and preview sizes are set
            // before the photo-specific keys are read.
            super.fillProperties(cameraCharacteristics);

            // Both exposure limits stay 0 when the range is absent; Camera2 reports this range in
            // nanoseconds.
            Range<Long> exposureTimeRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if(exposureTimeRange !=null) {
                exposureTimeUpper = exposureTimeRange.getUpper();
                exposureTimeLower = exposureTimeRange.getLower();
            }

            Range<Integer> evCompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if(evCompensationRange != null) {
                evLower = evCompensationRange.getLower();
                evUpper = evCompensationRange.getUpper();
                // The step is read only when the range exists, so evStep stays null otherwise. The
                // range is counted in steps: -12..12 with a step of 1/6 spans -2..+2 EV.
                evStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            }

            // Both mode arrays are stored as returned and stay null if a key is missing.
            AF_Modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            AE_Modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

            // A missing minimum focus distance is recorded as 0.0f instead of being left unset.
            Float focusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if(focusDistance == null) {
                minFocusDistance = 0.0f;
            } else {
                minFocusDistance = focusDistance.floatValue();
            }

            Range<Integer> iso_range = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if(iso_range != null) {
                isoLower =iso_range.getLower();
                isoUpper = iso_range.getUpper();
            }

            apertureList = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            // These are JPEG sizes, unlike the YUV sizes that the base class and the video and
            // timelapse holders collect; outputSizes stays null without a map.
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map != null) this.outputSizes = map.getOutputSizes(ImageFormat.JPEG);
       }

        @Override
        public String getLogMessage() {
            StringBuilder builder = new StringBuilder();
            String breakLine = System.getProperty("line.separator");

            builder.append(super.getLogMessage()).append(breakLine);
            builder.append("[QCamera]: ").append("Photo Properties").append(breakLine);
            builder.append("[QCamera]: ").append(String.format("Support AF Mode %s", Arrays.toString(AF_Modes))).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("Support AE Mode %s", Arrays.toString(AE_Modes))).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("Has Flash %s :", Boolean.toString(hasFlash))).append(breakLine);
            // evStep is null when no compensation range was reported, so an empty string is
            // printed in its place.
            builder.append("[QCamera]: ").append(String.format("Ev  from %d to %d, step : %s ", evLower, evUpper, evStep!=null?evStep.toString(): "")).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("ISO from %d to %d", isoLower, isoUpper)).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("Exposure time from %d to %d", exposureTimeLower, exposureTimeUpper)).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("MinFocus Distance %f", minFocusDistance)).append(breakLine);
            if(apertureList != null) builder.append("[QCamera]: ").append("Apertures " + Arrays.toString(apertureList)).append(breakLine);
            if(outputSizes != null) {
                builder.append("[QCamera]: ").append("Available Jpeg Sizes: ").append(breakLine);
                for(Size size: outputSizes) {
                    builder.append(String.format("%dx%d ", size.getWidth(), size.getHeight())).append(" ");
                }
            }
            return builder.toString();
        }
    }


    /**
     * Video holder whose fill adds only YUV_420_888 output sizes and keeps the stream map.
     * Bitrate, frame rate, audio and size settings are left for callers to set.
     */
    public static final class VideoProperties extends BaseProperties {
        public int recordFrameRate = -1;
        public Size outputSize;
        public Size[] outputSizes;
        public Size settingDesireSize;
        public String settingSizeCode;

        public int audioMode;
        public boolean hasAudioPermission;
        public int bitrate;
        /**
         * Static, so one list is shared by every VideoProperties instance.
         */
        public static ArrayList<Size> SIZE_BLACK_LIST = new ArrayList<>();
        public boolean isTUTK_LowResolutionMode = false;

        /**
         * Package-private map kept from the last fill; it is null if the camera reports none.
         */
        StreamConfigurationMap streamMap;

        public VideoProperties() { super(); }

        @Override
        public void fillProperties(CameraCharacteristics cameraCharacteristics) {
            super.fillProperties(cameraCharacteristics);

            streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(streamMap != null) this.outputSizes = streamMap.getOutputSizes(ImageFormat.YUV_420_888);
        }
    }

    /**
     * Timelapse holder, filled the same way as VideoProperties with YUV_420_888 sizes. Its
     * remaining fields are settings that callers supply.
     */
    public static final class TimelapseProperties extends BaseProperties {
        public Size outputSize;
        public int frameInterval;
        public Size[] outputSizes;
        public Size settingDesireSize;
        public String settingSizeCode;
        public int recordTime;
        public int autoModeFrameInterval;
        public boolean isAutoTimelapse = false;
        public String videoSpeed;
        /**
         * Default is 24
         */
        public int minVideoSpeed = 24;
        public boolean showFrameAlbum;

        /**
         * Static and separate from the video list, so it is shared by every TimelapseProperties.
         */
        public static ArrayList<Size> SIZE_BLACK_LIST = new ArrayList<>();

        StreamConfigurationMap streamMap;

        public TimelapseProperties() { super(); }

        @Override
        public void fillProperties(CameraCharacteristics cameraCharacteristics) {
            super.fillProperties(cameraCharacteristics);

            streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(streamMap !=null) this.outputSizes = streamMap.getOutputSizes(ImageFormat.YUV_420_888);
        }
    }


    /**
     * Common part of all holders: the sensor active area, the sensor orientation and the YUV
     * preview sizes.
     */
    public static class BaseProperties {
        public String outputRootFolder;
        public String offlineOuputRootFolder;
        public Rect sensorRect;
        public int sensorOrientation;
        public Size[] previewAvailableSizes;

        /**
         * Private, so only classes nested in CameraProperties can extend or create it.
         */
        private BaseProperties() {}

        public void fillProperties(CameraCharacteristics cameraCharacteristics) {
            // Bounds of the sensor's active pixel array, in sensor pixel coordinates.
            this.sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            this.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map != null) previewAvailableSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        }

        /**
         * Returns two lines, the sensor rect bounds and the orientation. fillProperties must have
         * set sensorRect before this is called.
         */
        public String getLogMessage() {
            StringBuilder builder = new StringBuilder();
            String breakLine = System.getProperty("line.separator");
            builder.append("Base Properties :").append(breakLine);
            builder.append("[QCamera]: ").append(String.format("Sensor rect top:%d left:%d bottom:%d right:%d ", sensorRect.top, sensorRect.left, sensorRect.bottom, sensorRect.right)).append(breakLine);
            builder.append("[QCamera]: ").append(String.format("sensorOrientation : %d ", sensorOrientation));
            return builder.toString();
        }
    }

    /**
     * Immutable bundle of an EV range and its step, for example (-12, 12, 1/6).
     */
    public static class EvParameter {
        public final int evUpper, evLower;
        public final Rational evStep;
        public EvParameter(int evLower, int evUpper, Rational evStep) {
            this.evLower = evLower;
            this.evUpper = evUpper;
            this.evStep = evStep;
        }
    }

    /**
     * Mode number fixed at construction: 0 is photo, 1 is video and 2 is timelapse. It decides
     * which holder the fill creates.
     */
    public final int mode;
    public String cameraId;
    /**
     * Defaults are the back lens and flash off until a caller changes them.
     */
    public int facing = CameraCharacteristics.LENS_FACING_BACK;
    public int [] flashModes;
    public int flash = CaptureRequest.FLASH_MODE_OFF;
    public Size previewSize;

    public CameraProperties(int mode) {
        this.mode = mode;
    }

    private PhotoProperties photoProperties;
    private  VideoProperties videoProperties;
    private TimelapseProperties timelapseProperties;

    /**
     * Set by fillPropertiesWithCameraCharacteristics and never cleared in this class.
     */
    private boolean isInitialized = false;
    public boolean isInited() {
        return isInitialized;
    }

    /**
     * Returns the holder for the given key, or null. The fill creates only the holder matching
     * this object's mode. With mode 1, a Video request returns the VideoProperties and a Photo
     * request returns null. Before the fill, every request returns null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getModeProperties(Mode<T> type) {
        switch (type.mode) {
            case 0:
                return photoProperties!=null? (T)photoProperties : null;
            case 1:
                return videoProperties != null ? (T) videoProperties : null;
            case 2:
                return timelapseProperties != null ? (T) timelapseProperties : null;
            default:
                return null;
        }
    }

    /**
     * Creates a fresh holder for prop.mode, fills it, stores it on prop in place of any earlier
     * one, and logs photo and video results. A mode outside 0..2 creates nothing, yet prop is
     * still marked initialized.
     */
    public static void fillPropertiesWithCameraCharacteristics(CameraCharacteristics cameraCharacteristics, CameraProperties prop) {
        switch (prop.mode) {
            case 0:
                PhotoProperties photoProperties = new PhotoProperties();
                photoProperties.fillProperties(cameraCharacteristics);
                prop.photoProperties = photoProperties;

                Log.i("CameraProperties", "[QCamera]: " + photoProperties.getLogMessage());
                break;
            case 1:
                VideoProperties videoProperties = new VideoProperties();
                videoProperties.fillProperties(cameraCharacteristics);
                prop.videoProperties = videoProperties;

                Log.i("CameraProperties", "[QCamera]: " + videoProperties.getLogMessage());
                break;
            case 2:
                TimelapseProperties timelapseProperties = new TimelapseProperties();
                timelapseProperties.fillProperties(cameraCharacteristics);
                prop.timelapseProperties = timelapseProperties;
                // Timelapse properties are stored without being logged.
                break;
            default:
                break;
        }
        prop.isInitialized = true;
    }
}
