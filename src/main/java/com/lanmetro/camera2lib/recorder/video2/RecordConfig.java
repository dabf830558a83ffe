package com.lanmetro.camera2lib.recorder.video2;

/**
 * One video recording. Mode 1 (online) cuts it into parts that are uploaded while recording;
 * mode 0 (offline) keeps one file on the device.
 */
public class RecordConfig {
    public final int mode;
    public final int captureGroup;
    public final int channel;
    public final String fileName;
    public final String folderPath;
    public final boolean disableAudio;

    public RecordConfig(int mode, int captureGroup, int channel, String fileName, String folderPath, boolean disableAudio) {
        this.mode = mode;
        this.captureGroup = captureGroup;
        this.channel = channel;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.disableAudio = disableAudio;
    }
}
