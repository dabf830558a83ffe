/*
 * Describes one capture output for the recorder: its kind (single photo, burst, video or timelapse
 * shot), its place in a split sequence, its group and its file path. It also holds optional video
 * and timelapse details. Constructors set identity and path, and fillExtraInfo adds duration,
 * interval, resolution and timelapse fields afterwards. A dummy event marks an end task rather
 * than a real file, and one constructor forces the flag and builds the path from DUMMY_PREFIX.
 */
package com.lanmetro.camera2lib.recorder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CaptureEvent {

    /**
     * Source-only retention: the constants are plain ints, and the annotation leaves no trace at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptureType {
        int None = -1;
        int PhotoSingleShot = 0;
        int VideoInstantUpload = 1;
        int CompleteVideo = 2;
        int PhotoBurst = 3;
        int TimelapseShot = 4;
    }

    public static final String DUMMY_PREFIX = "DUMMY_END_TASK:";

    /**
     * Position of a part within a split capture; NoPartition is the default when no sequence info
     * is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SequenceType {
        int NoPartition = 0;
        int FirstPart = 1;
        int CenterParts = 2;
        int LastPart = 3;
    }

    public @CaptureType
    int type;
    public @SequenceType
    int sequenceType = SequenceType.NoPartition;
    public int partIndex = 0;
    public int captureGroup;
    public String filePath;
    public boolean isDummyEvent = false;
    public String fileName;

    public long duration;           //video duration
    public long interval;           //timelapse interval
    public String resolution;       //video resolution in string
    public boolean showSource = true; //timelapse show frame source
    public String timelapseVideoSpeed;


    public CaptureEvent(@CaptureType int type, @SequenceType int sequenceType, int partIndex, int captureGroup, String outputPath) {
        this.type = type;
        this.sequenceType = sequenceType;
        this.partIndex = partIndex;
        this.captureGroup = captureGroup;
        this.filePath = outputPath;
    }

    /**
     * With this constructor, sequenceType stays NoPartition and partIndex stays 0.
     */
    public CaptureEvent(@CaptureType int type, int captureGroup, String outputPath) {
        this.type = type;
        this.captureGroup = captureGroup;
        this.filePath = outputPath;
    }

    /**
     * Constructor of a dummy end task; the file path becomes DUMMY_PREFIX followed by info
     * */
    public CaptureEvent(@CaptureType int type,@SequenceType int sequenceType, int partIndex, int captureGroup, String outputPath, String info) {
        this.type = type;
        this.sequenceType = sequenceType;
        this.partIndex = partIndex;
        this.captureGroup = captureGroup;
        this.filePath = outputPath;
        // The flag ends up true for any outputPath, and the given path is replaced. Info "x"
        // yields "DUMMY_END_TASK:x", and null info yields "DUMMY_END_TASK:null" through string
        // concatenation.
        this.isDummyEvent = outputPath ==null;
        this.isDummyEvent = true;
        this.filePath = DUMMY_PREFIX +info;
    }

    //Constructor with explicit dummy flag and file name
    public CaptureEvent(@CaptureType int type,@SequenceType int sequenceType, int partIndex, int captureGroup, boolean isDummy, String filePath, String fileName){
        // Unlike the dummy end-task constructor, this one stores the dummy flag and path exactly
        // as given, with no prefix added.
        this.type = type;
        this.sequenceType = sequenceType;
        this.partIndex = partIndex;
        this.captureGroup = captureGroup;
        this.filePath = filePath;
        this.fileName = fileName;
        this.isDummyEvent = isDummy;
    }

    /**
     * Until this is called, interval and duration are 0, the strings are null and showSource is
     * true.
     */
    public void fillExtraInfo(long interval, long duration, String resolution, boolean showSource, String timelapseVideoSpeed) {
        this.interval = interval;
        this.duration = duration;
        this.resolution = resolution;
        this.showSource = showSource;
        this.timelapseVideoSpeed = timelapseVideoSpeed;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name; fileName, the dummy flag and the extra info are
        // left out.
        return String.format("%s, Type:%d, SequenceType:%d, partIndex:%d, captureGroup:%d, filePath:%s"
                , this.getClass().getName(), type, sequenceType, partIndex, captureGroup, filePath);
    }
}
