/*
 * Writes one MP4 chunk through MediaMuxer and decides, frame by frame, whether video and audio
 * samples may be written, so that a chunk moves past a video sync frame only after audio has
 * caught up. The caller asks canWriteVideo or canWriteAudio before each write. When a new sync
 * frame arrives, video is held until an audio sample later than the last written video time is
 * refused, which sets audioSeemsToWriteDone. After setPrepareToStop, new sync frames are refused
 * and canStop turns true once both sides reach that point.
 */
package com.lanmetro.camera2lib.recorder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated
public class MuxerWrapper {
    public static final String TAG = "MuxerWrapper";
    public static final boolean VERBOSE = true;

    long audioStartFramePts = -1L;
    long videoStartFramePts = -1L;

    /**
     * Holds System.nanoTime()/1000, which is microseconds, the same scale as presentationTimeUs.
     */
    long muxerCreateTimeMs = 0;
    long videoSystemStartTimeDelta = 0;
    long videoPtsShift = 0;

    String fileName = "";
    String filePath = "";
    MediaMuxer muxer = null;
    private int videoTrackId = -1;
    private int audioTrackId = -1;
    private int videoFrameCount = 0;
    private long videoKeyFramePts = 0;
    private int videoFramesPerSecond = 0;
    private long videoPreviousFramePts = 0;

    private int audioFrameCount = 0;
    private int audioFramePerSeconds = 0;
    private long audioPreviousFramePTs = 0;
    private boolean waitAudioWriteReachNextSyncFrame = false;
    private boolean canWriteVideoSyncFrame = false;
    private boolean isStarted = false;
    private boolean prepareToStop = false;
    private boolean videoAskNextSyncFrame = false;
    private boolean audioSeemsToWriteDone = false;
    private int chunkId = 0;
    private boolean isAudioDisable = false;

    /**
     * @param folderPath  - where to place mp4 file
     * @param fileName    - mp4 file name including extension
     * @param chunkId     -  chunk Id Number
     * @param orientation - media file orientation
     */
    MuxerWrapper(String folderPath, String fileName, int chunkId, int orientation) throws IOException {
        File mediaFile = new File(folderPath, fileName);
        this.fileName = fileName;
        filePath = mediaFile.getAbsolutePath();
        this.chunkId = chunkId;
        muxer = new MediaMuxer(mediaFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientation);
        muxerCreateTimeMs = System.nanoTime() / 1000;
    }

    MuxerWrapper(String folderPath, String fileName, int chunkId) throws IOException {
        this(folderPath, fileName, chunkId, 0);
    }

    /**
     * Adds each track only once; a null audio format marks audio as disabled instead of adding a
     * track. If MediaMuxer.start throws, isStarted stays false and later writes are ignored.
     */
    public void start(MediaFormat videoFormat, MediaFormat audioFormat) {
        if (muxer != null) {
            if (videoTrackId == -1)
                videoTrackId = muxer.addTrack(videoFormat);
            if (audioTrackId == -1) {
                if (audioFormat == null) {
                    isAudioDisable = true;
                } else {
                    audioTrackId = muxer.addTrack(audioFormat);
                }
            }
            try {
                muxer.start();
                isStarted = true;
            } catch (Exception e) {
                isStarted = false;
            }
        }
    }

    /**
     * Stops the muxer only if it was started, but always releases it, so start() does nothing on
     * this wrapper afterwards.
     */
    public void stop() {
        if (isStarted) {
            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Muxer stop error !");
                Log.i(TAG, "HK0313  Muxer stop error !");
            }
            isStarted = false;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }


    public String getFilePath() {
        return filePath;
    }

    public int getChunkId() {
        return chunkId;
    }

    public boolean isStarted() {
        return isStarted;
    }


    public void writeSampleDataToAudioTrack(java.nio.ByteBuffer byteBuf, android.media.MediaCodec.BufferInfo bufInfo) {
        if (audioTrackId != -1 && isStarted) {
            // The first audio time marks that audio has begun, for hasData and canWriteAudio.
            if (audioStartFramePts == -1L) {
                audioStartFramePts = bufInfo.presentationTimeUs;
                if (VERBOSE)
                    Log.d(TAG, fileName + " Audio get first frame :" + audioStartFramePts);
            }
            audioPreviousFramePTs = bufInfo.presentationTimeUs;
            muxer.writeSampleData(audioTrackId, byteBuf, bufInfo);
            audioFrameCount++;
        }
    }

    public void writeSampleDataToVideoTrack(java.nio.ByteBuffer byteBuf, android.media.MediaCodec.BufferInfo bufInfo) {
        if (videoTrackId != -1 && isStarted) {
            if (videoStartFramePts == -1L) {
                videoStartFramePts = bufInfo.presentationTimeUs;

                long currentTime = System.nanoTime() / 1000;
                videoSystemStartTimeDelta = currentTime - videoStartFramePts;

                if (VERBOSE) {
                    Log.d(TAG, "videoSystemStartTimeDelta" + videoSystemStartTimeDelta);
                }
                // A first frame time ahead of the clock gives a negative gap, and the shift then
                // moves the first frame onto muxerCreateTimeMs. Example: created at 1,000,000, now
                // 1,500,000, first pts 2,000,000 give a gap of -500,000, a shift of -500,000 -
                // 500,000 = -1,000,000, and a first pts of 1,000,000.
                if (videoSystemStartTimeDelta < 0) {
                    videoPtsShift = videoSystemStartTimeDelta - (currentTime - muxerCreateTimeMs);
                    Log.w(TAG, "Error Occur, videoStart Pts is greater than current System time," +
                            " all video frames need to shift pts by " + videoPtsShift + "ms");
                    videoStartFramePts = bufInfo.presentationTimeUs + videoPtsShift;
                }

                if (VERBOSE)
                    Log.d(TAG, fileName + " video get first frame :" + videoStartFramePts);
            }
            // The shift is applied to the caller's BufferInfo in place, for this and every later
            // video frame.
            if (videoPtsShift != 0)
                bufInfo.presentationTimeUs += videoPtsShift;
            videoPreviousFramePts = bufInfo.presentationTimeUs;
            videoFrameCount++;
            if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                if (VERBOSE)
                    Log.d(TAG, fileName + " video get I-frame :" + videoKeyFramePts + "  FrameCount" + videoFrameCount);
                // Stored after the log line, so the log shows the previous key frame time.
                videoKeyFramePts = bufInfo.presentationTimeUs;
            }
            muxer.writeSampleData(videoTrackId, byteBuf, bufInfo);
        }
    }


    /**
     * Before the first video frame everything passes, and non-sync frames always pass. A sync
     * frame with the same time as the last written key frame is refused as a repeat. A new sync
     * frame is refused while stopping, or while audio is enabled and has not caught up. With audio
     * disabled, or once audio has caught up, it passes and videoAskNextSyncFrame is cleared, along
     * with audioSeemsToWriteDone when audio is enabled.
     */
    public boolean canWriteVideo(long curVideoFramePTs, boolean isSyncFrame) {
        if (videoStartFramePts == -1)
            return true;
        //Remove duplicate frames received consecutively
        if (isSyncFrame) {
            //Don't switch to the next I-frame until audio has caught up
            if (curVideoFramePTs != videoKeyFramePts) {
                videoAskNextSyncFrame = true;
                if (prepareToStop) {
                    if (!isAudioDisable && !audioSeemsToWriteDone)
                        waitAudioWriteReachNextSyncFrame = true;
                    return false;
                }
                if (isAudioDisable) {
                    videoAskNextSyncFrame = false;
                    return true;
                } else if (!audioSeemsToWriteDone) {
                    waitAudioWriteReachNextSyncFrame = true;
                    return false;
                } else {
                    videoAskNextSyncFrame = false;
                    audioSeemsToWriteDone = false;
                    return true;
                }

            } else
                return false;
        } else
            return true;
    }

    /**
     * Audio passes while its time is at or before the last written video time. Example: with the
     * last video at 1,000,000, audio at 990,000 passes; audio at 1,010,000 is refused and, if
     * video is waiting at a sync frame, marks audio as done so that sync frame can pass next.
     */
    public boolean canWriteAudio(long curAudioFramePTs) {
        if (isAudioDisable)
            return false;
        if (audioStartFramePts == -1)
            return true;
        if (curAudioFramePTs <= videoPreviousFramePts)
            return true;
        else {
            if (waitAudioWriteReachNextSyncFrame) {
                audioSeemsToWriteDone = true;
                waitAudioWriteReachNextSyncFrame = false;
            }
            return false;
        }

    }

    /**
     * With audio, stopping needs both a new sync frame and audio caught up; without audio, a new
     * sync frame alone is enough.
     */
    public boolean canStop() {
        if (prepareToStop) {
            if (isAudioDisable)
                return videoAskNextSyncFrame;
            else if (videoAskNextSyncFrame && audioSeemsToWriteDone) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    public void setPrepareToStop() {
        prepareToStop = true;
    }

    /**
     * Marks the sync frame as already reached, so with audio disabled canStop is true at once.
     */
    public void setPrepareToStopNoAudio() {
        prepareToStop = true;
        videoAskNextSyncFrame = true;
    }

    /**
     * Requires strictly positive start times, so a first frame at time 0 counts as no data; audio
     * is not required when disabled.
     */
    public synchronized boolean hasData() {
        if (videoStartFramePts > 0 && (isAudioDisable || audioStartFramePts > 0))
            return true;
        else
            return false;
    }
}
