/*
 * Keeps the settings shared by all output files (folder, base name, extension, orientation hint,
 * cut mode and interval), the audio and video MediaFormat, and a map from chunk id to
 * MuxerWrapper. Muxers can be started once canCreateMuxers() is true: the video format is set and
 * either the audio format is set or audio is disabled. startMuxer() passes both formats, with null
 * audio when disabled. clear() empties the map and drops the formats before the next recording.
 */
package com.lanmetro.camera2lib.recorder.video2;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class MuxerManager {

    public static final String TAG = "MuxerManager";

    boolean VERBOSE = false;

    private MediaFormat mAudioFormat = null;
    private MediaFormat mVideoFormat = null;

    private String mRootFolderPath = "";
    private String mBaseFileName = "";
    private String mFileNameExtension = "";
    private int mOrientationHint = 0;
    private boolean isAudioDisable = false;
    /**
     * 0 writes one file, 1 writes numbered chunk files; createMuxerByChunkId() creates nothing for
     * other values.
     */
    private int mode = 0;
    private int mCutInterval = 5;
    private ConcurrentHashMap<Integer, MuxerWrapper> mChunkMuxerMap = null;

    MuxerManager() {

        mChunkMuxerMap = new ConcurrentHashMap<>();
    }

    public void setFileSaveInfo(String rootPath, String fileName, String fileNameExtension) {

        mRootFolderPath = new String(rootPath);
        mBaseFileName = new String(fileName);
        mFileNameExtension = new String(fileNameExtension);
    }

    public String getBaseFileName(){

        return mBaseFileName;
    }

    public String getmFileNameExtension() {
        return mFileNameExtension;
    }

    public void updateOrientationHint(int orientationHint) {

        mOrientationHint = orientationHint;
    }

    public void updateRecordSetting(int type, int interval) {

        mode = type;
        mCutInterval = interval;
    }

    public synchronized void setVideoFormat(MediaFormat format) {

        mVideoFormat = format;
    }

    public synchronized void setAudioFormat(MediaFormat format) {

        mAudioFormat = format;
    }

    /**
     * A true argument marks audio as disabled.
     */
    public void setAudioDisable(boolean enable){

        isAudioDisable = enable;
    }

    public synchronized boolean canCreateMuxers() {

        return (mVideoFormat != null) && (mAudioFormat != null || isAudioDisable);

    }

    /**
     * Also resets the audio-disabled flag, so it must be set again before the next
     * canCreateMuxers() check.
     */
    public synchronized void clear() {

        if (mChunkMuxerMap != null) {
            mChunkMuxerMap.clear();
        }

        isAudioDisable = false;
        mAudioFormat = null;
        mVideoFormat = null;
    }

    public synchronized MuxerWrapper getMuxerByChunkId(int id) {

        if (mChunkMuxerMap != null) {
            return mChunkMuxerMap.get(id);
        }
        return null;
    }

    public synchronized MuxerWrapper createMuxerByChunkId(int id) {

        MuxerWrapper wrapper = null;

        try {

            // Example: base "clip", extension "mp4" and id 3 give "clip.mp4" in mode 0 and
            // "clip-3.mp4" in mode 1; only mode 1 passes the id and cut interval.
            if(mode == 0)
                wrapper = new MuxerWrapper(mRootFolderPath, mBaseFileName + "." + mFileNameExtension, mOrientationHint);
            else if(mode == 1)
                wrapper = new MuxerWrapper(mRootFolderPath, mBaseFileName + "-" + id + "." + mFileNameExtension, mOrientationHint, id, mCutInterval);

        } catch (IOException e) {
            // On IOException the wrapper stays null, so nothing is stored and null is returned.
            e.printStackTrace();
        }

        // ConcurrentHashMap rejects null values
        if (wrapper != null) {
            if(mode == 1)
                mChunkMuxerMap.put((Integer) id, wrapper);

            else
                mChunkMuxerMap.put((Integer) id, wrapper);
        }

        return wrapper;
    }

    public synchronized boolean startMuxer(MuxerWrapper muxer) {

        // Returns false for a null or already-started muxer; otherwise reports whether start()
        // succeeded.
        if (muxer != null && !muxer.isStarted()) {

            muxer.start(mVideoFormat, isAudioDisable?null:mAudioFormat);

            return muxer.isStarted();
        }
        return false;
    }

    public synchronized boolean startMuxerByChunkId(int id) {

        MuxerWrapper muxer = getMuxerByChunkId(id);

        if (muxer != null && !muxer.isStarted()) {

            return startMuxer(muxer);
        }

        return false;
    }

    /**
     * Returns 180 when rotation is 180, or when sensor and rotation are opposite landscape values
     * (90 with 270, or 270 with 90). Every other pair, such as sensor 90 with rotation 90, gives
     * 0.
     */
    public static int calculateOrientationHint(int sensorOrientationDegree, int rotation) {
        final int ROTATION_LANDSCAPE = 90;
        final int ROTATION_LANDSCAPE_REVERSE = 270;
        final int ROTATION_PORTRAIT_REVERSE = 180;

        int orientationHint = 0;

        if (rotation == ROTATION_PORTRAIT_REVERSE) {
            orientationHint = 180;
        } else if (sensorOrientationDegree == ROTATION_LANDSCAPE && rotation == ROTATION_LANDSCAPE_REVERSE) {
            orientationHint = 180;
        } else if (sensorOrientationDegree == ROTATION_LANDSCAPE_REVERSE && rotation == ROTATION_LANDSCAPE) {
            orientationHint = 180;
        }

        return orientationHint;
    }

}
