package com.lanmetro.camera2lib.recorder.photo;

/**
 * One timelapse recording: its capture group, frame interval, optional total time (0 for none),
 * base file name and folder, and what the NAS is told to build from the frames.
 */
public class RecordConfig {
    public final int mode;
    public final int captureGroup;
    public final int shutInterval;
    public final int recordTimeMs;
    public final String fileName;
    public final String folderPath;
    public final String videoSpeed;
    public final boolean showSource;
    /**
     * Frames saved so far; it numbers the files.
     */
    public int partCount = 0;

    public RecordConfig(int mode, int captureGroup, int frameIntervalMs, int recordTimeMs, String fileName, String folderPath, String videoSpeed, boolean showFrameAlbum) {
        this.mode = mode;
        this.captureGroup = captureGroup;
        this.shutInterval = frameIntervalMs;
        this.recordTimeMs = recordTimeMs;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.videoSpeed = videoSpeed;
        this.showSource = showFrameAlbum;
    }
}
