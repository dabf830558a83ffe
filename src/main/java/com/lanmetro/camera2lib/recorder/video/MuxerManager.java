/*
 * Holds the encoders' output formats and the rotation settings, and creates and starts one
 * MuxerWrapper per chunk id, keyed in a concurrent map. Muxers should be created once
 * canCreateMuxers reports that the video format is set, and the audio format too unless audio is
 * disabled; startMuxer then adds those formats as tracks.
 */
package com.lanmetro.camera2lib.recorder.video;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class MuxerManager {
    public static final String TAG = "MuxerManager";
    boolean VERBOSE = false;

    private boolean acquireBothFormat = false;
    private MediaFormat mAudioFormat = null;
    private MediaFormat mVideoFormat = null;
    private String rootFolderPath = "";
    private String baseFileName = "";
    private String fileNameExtension = "";
    private int rotateDegree = 0; // Device rotate
    private int sensorOrientation = 0; // Camera sensor orientation
    private boolean isFrontCamera = false;
    private boolean isAudioDisable = false;

    private ConcurrentHashMap<Integer, MuxerWrapper> mChunkMuxerMap = null;

    MuxerManager(String rootFolderPath, String baseFileName, String fileNameExtension) {
        this.rootFolderPath = new String(rootFolderPath);
        this.baseFileName = new String(baseFileName);
        this.fileNameExtension = new String(fileNameExtension);
        mChunkMuxerMap = new ConcurrentHashMap<>();
    }


    public void setRotateInformation(int rotateDegree, int sensorOrientation) {
        this.rotateDegree = rotateDegree;
        this.sensorOrientation = sensorOrientation;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    synchronized public void updateRootFolderPath(String folderPath) {
        rootFolderPath = folderPath;
    }

    public void updateBaseFileName(String fileName) {
        baseFileName = fileName;
    }

    synchronized public void setVideoFormat(MediaFormat videoFormat) {
        mVideoFormat = videoFormat;
    }

    synchronized public void setAudioFormat(MediaFormat audioFormat) {
        mAudioFormat = audioFormat;
    }

    /**
     * True once the video format is known and either the audio format is known or audio is
     * disabled.
     */
    synchronized public boolean canCreateMuxers() {
        if (mVideoFormat != null && (mAudioFormat != null || isAudioDisable))
            return true;
        return false;
    }

    /**
     * Forgets all chunk muxers and both formats, so canCreateMuxers is false until both are set
     * again.
     */
    synchronized public void clear()
    {
        if (mChunkMuxerMap != null)
            mChunkMuxerMap.clear();
        mAudioFormat = null;
        mVideoFormat = null;
    }

    synchronized public MuxerWrapper getMuxerByChunkId(int chunkId) {
        MuxerWrapper wrapper = null;
        if (mChunkMuxerMap != null)
            wrapper = mChunkMuxerMap.get(chunkId);
        return wrapper;
    }

    /**
     * The file name is the base name, a dash, the chunk id and the extension: base "rec", chunk 3
     * and ".mp4" give "rec-3.mp4". The orientation hint is 180 only for sensor 90 with rotation
     * 270, or sensor 270 with rotation 90; rotation 180 and every other combination give 0. A new
     * muxer replaces any entry with the same id; on IOException null is returned and the map is
     * unchanged.
     */
    synchronized public MuxerWrapper createMuxerByChunkId(int chunkId) {
        MuxerWrapper tmp = null;
        try {
            if (rotateDegree == 180)
                tmp = new MuxerWrapper(rootFolderPath, baseFileName + "-" + chunkId + fileNameExtension, chunkId, 0);
                //Device inverted 180 degree
            else if (sensorOrientation == 90 && rotateDegree == 270)
                tmp = new MuxerWrapper(rootFolderPath, baseFileName + "-" + chunkId + fileNameExtension, chunkId, 180);
            else if (sensorOrientation == 270 && rotateDegree == 90)
                tmp = new MuxerWrapper(rootFolderPath, baseFileName + "-" + chunkId + fileNameExtension, chunkId, 180);
            else
                tmp = new MuxerWrapper(rootFolderPath, baseFileName + "-" + chunkId + fileNameExtension, chunkId, 0);

        } catch (IOException e) {
            tmp = null;
            e.printStackTrace();
        }
        if (tmp != null)
            mChunkMuxerMap.put(chunkId, tmp);
        return tmp;
    }

    synchronized public boolean startMuxer(MuxerWrapper muxer) {
        if (muxer != null && !muxer.isStarted()) {
            // With audio disabled a null audio format is passed, which MuxerWrapper takes as
            // having no audio track.
            muxer.start(mVideoFormat, (isAudioDisable ? null : mAudioFormat));
            return muxer.isStarted();
        }
        return false;
    }

    /**
     * False when no muxer exists for the id, when it is already started, or when starting fails.
     */
    synchronized public boolean startMuxerByChunkId(int chunkId) {
        MuxerWrapper muxer = getMuxerByChunkId(chunkId);
        if (muxer != null && !muxer.isStarted()) {
            return startMuxer(muxer);
        }
        return false;
    }

    public void setAudioDisable(boolean isAudioDisable) {
        this.isAudioDisable = isAudioDisable;
    }
}
