package com.lanmetro.camera2lib.recorder.video2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MP4 file of a recording. A part file (cutInterval above 0) takes cutInterval video sync
 * frames; it refuses the next one, which then opens the following part, and meanwhile takes the
 * audio that plays up to its last video frame. Video starts at a sync frame, at the start of the
 * file and again after a pause, so every part plays on its own.
 */
public class MuxerWrapper {
    private static final String TAG = "MuxerWrapper";

    private final String filePath;
    private final int chunkId;
    private final int cutInterval;
    private final MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean isStarted = false;
    private int syncFrameCount = 0;
    private int videoFrameCount = 0;
    private long lastVideoPts = -1;
    private boolean waitSyncFrame = true;
    private boolean reachSyncFrameLimitation = false;

    /**
     * A whole recording in one file.
     */
    public MuxerWrapper(String folderPath, String fileName, int orientationHint) throws IOException {
        this(folderPath, fileName, orientationHint, 0, 0);
    }

    public MuxerWrapper(String folderPath, String fileName, int orientationHint, int chunkId, int cutInterval) throws IOException {
        this.filePath = new File(folderPath, fileName).getAbsolutePath();
        this.chunkId = chunkId;
        this.cutInterval = cutInterval;
        muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientationHint);
    }

    /**
     * A null audio format makes a video-only file.
     */
    public void start(MediaFormat videoFormat, MediaFormat audioFormat) {
        try {
            videoTrack = muxer.addTrack(videoFormat);
            if (audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            muxer.start();
            isStarted = true;
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void stop() {
        try {
            if (isStarted) {
                muxer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop failed: " + e);
        }
        isStarted = false;
        muxer.release();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getChunkId() {
        return chunkId;
    }

    public boolean canWriteVideo(MediaCodec.BufferInfo info) {
        if (isSyncFrame(info) && cutInterval > 0 && syncFrameCount >= cutInterval) {
            reachSyncFrameLimitation = true;
            return false;
        }
        return true;
    }

    /**
     * Audio waits until video has reached its time, so that a part ends with both tracks equally
     * long. Without an audio track the samples are taken and dropped.
     */
    public boolean canWriteAudio(MediaCodec.BufferInfo info) {
        return audioTrack == -1 || videoFrameCount == 0 || info.presentationTimeUs <= lastVideoPts;
    }

    public void writeSampleDataToVideoTrack(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!isStarted) return;
        if (waitSyncFrame) {
            if (!isSyncFrame(info)) return;
            waitSyncFrame = false;
        }
        if (isSyncFrame(info)) syncFrameCount++;
        videoFrameCount++;
        lastVideoPts = info.presentationTimeUs;
        muxer.writeSampleData(videoTrack, buffer, info);
    }

    public void writeSampleDataToAudioTrack(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!isStarted || audioTrack == -1) return;
        muxer.writeSampleData(audioTrack, buffer, info);
    }

    public boolean isReachSyncFrameLimitation() {
        return reachSyncFrameLimitation;
    }

    public boolean hasData() {
        return videoFrameCount > 0;
    }

    /**
     * The file stays open over a pause; video resumes at the next sync frame.
     */
    public void markPause() {
        waitSyncFrame = true;
    }

    private static boolean isSyncFrame(MediaCodec.BufferInfo info) {
        return (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }
}
