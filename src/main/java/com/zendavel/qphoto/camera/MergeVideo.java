/*
 * Joins several MP4 files into one as a QCL_ThreadPool job. call checks the inputs, deletes any
 * old output, parses each file with mp4parser, concatenates all audio tracks and all video tracks
 * in list order, and writes the built container to the destination. Results reach the callback
 * through onMergeEnd with one of the RESULT codes, and onMergeStart fires only after validation
 * passes. interrupt sets a cancel flag that call checks between steps. The merge then ends with
 * RESULT_CANCEL_BY_INTERRUPT.
 */
package com.zendavel.qphoto.camera;

import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class MergeVideo extends QCL_ThreadPool.QCL_Job {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NO_LIST_ITEM = 1;
    public static final int RESULT_LIST_ITEM_FILE_NOT_FOUND = 2;
    public static final int RESULT_MERGE_ERROR_EXCEPTION = 3;
    public static final int RESULT_CANCEL_BY_INTERRUPT = 4;
    /**
     * volatile, so a cancel set from another thread through interrupt is seen by the running call.
     */
    private volatile boolean mIsCancel = false;

    /**
     * onMergeEnd receives the copied input list, the result code, the destination path, and the
     * group id and server id given at construction, so the caller can match the result to its
     * request.
     */
    public interface IMergeVideoResultCallback {
        void onMergeStart();
        void onMergeEnd(ArrayList<String> transferList, int result, String mergedFilePath, int groupId, String serverId);
    }
    private ArrayList<String> mList = null;
    private String mDestPath = null;
    private int mGroupId = 0;
    private String mServerUniqueId = null;
    private IMergeVideoResultCallback mCallback = null;

    public MergeVideo(ArrayList<String> list, String destPath, int groupId, IMergeVideoResultCallback callback) {
        if (list != null) {
            // The list is copied so later changes by the caller do not affect the merge. A null
            // list stays null and ends as RESULT_NO_LIST_ITEM.
            mList = new ArrayList<>();
            mList.addAll(list);
        }
        mDestPath = destPath;
        mGroupId = groupId;
        mCallback = callback;
    }

    /**
     * Same as the four-argument constructor but also keeps a server id, which is otherwise null in
     * the callback.
     */
    public MergeVideo(ArrayList<String> list, String destPath, int groupId, String serverUniqueId, IMergeVideoResultCallback callback) {
        this(list, destPath, groupId, callback);
        mServerUniqueId = serverUniqueId;
    }

    @Override
    public Long call() throws Exception {
        if (mList == null || mList.size() < 1) {
            if (mCallback != null) {
                mCallback.onMergeEnd(mList, RESULT_NO_LIST_ITEM, mDestPath, mGroupId, mServerUniqueId);
            }
            return null;
        }
        // Every input must exist before anything is deleted or parsed. One missing file ends the
        // job with RESULT_LIST_ITEM_FILE_NOT_FOUND.
        for (String playStation : mList) {
            File f = new File(playStation);
            if (!f.exists()) {
                if (mCallback != null) {
                    mCallback.onMergeEnd(mList, RESULT_LIST_ITEM_FILE_NOT_FOUND, mDestPath, mGroupId, mServerUniqueId);
                }
                return null;
            }
        }
        File destFile = new File(mDestPath);
        // The old output is removed before merging, so a later cancel or failure leaves no earlier
        // destination file behind.
        if (destFile.exists()) {
            destFile.delete();
        }
        if (mCallback != null) {
            mCallback.onMergeStart();
        }

        try {
            final long startTime = System.currentTimeMillis();
            int size = mList.size();
            // Every input is parsed first. The cancel flag is checked before each parse, so a
            // cancel takes effect between files but not inside one.
            Movie[] inMovies = new Movie[size];
            for (int i = 0; i < mList.size(); i++) {
                if (mIsCancel) {
                    if (mCallback != null) {
                        mCallback.onMergeEnd(mList, RESULT_CANCEL_BY_INTERRUPT, mDestPath, mGroupId, mServerUniqueId);
                    }
                    return null;
                }
                inMovies[i] = MovieCreator.build(mList.get(i));
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            for (int index=0; index<size; index++) {
                Movie m = inMovies[index];
                if (mIsCancel) {
                    if (mCallback != null) {
                        mCallback.onMergeEnd(mList, RESULT_CANCEL_BY_INTERRUPT, mDestPath, mGroupId, mServerUniqueId);
                    }
                    return null;
                }
                for (Track t : m.getTracks()) {
                    if (mIsCancel) {
                        if (mCallback != null) {
                            mCallback.onMergeEnd(mList, RESULT_CANCEL_BY_INTERRUPT, mDestPath, mGroupId, mServerUniqueId);
                        }
                        return null;
                    }
                    // Tracks are sorted by MP4 handler type: "soun" tracks go to audio and "vide"
                    // tracks go to video. Any other handler type is dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if( t.getHandler().equals("vide") ) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

                // Each AppendTrack plays its tracks back to back in list order. For example,
                // inputs A and B, each with one audio and one video track, give one audio track
                // A+B and one video track A+B. A kind with no tracks is left out.
                if (audioTracks.size() > 0) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

            BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(result);

            // Cancel is checked once more after the build, so no output is written for a cancelled
            // job.
            if (mIsCancel) {
                if (mCallback != null) {
                    mCallback.onMergeEnd(mList, RESULT_CANCEL_BY_INTERRUPT, mDestPath, mGroupId, mServerUniqueId);
                }
                return null;
            }

            // The channel is closed in finally even when writing throws. The exception then
            // reaches the catch and reports RESULT_MERGE_ERROR_EXCEPTION.
            FileChannel fc = new RandomAccessFile(mDestPath, "rw").getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
            }
            DebugLog.log("MergeVideo, time:" + (System.currentTimeMillis() - startTime) + ", output:" + mDestPath);
            if (mCallback != null) {
                mCallback.onMergeEnd(mList, RESULT_SUCCESS, mDestPath, mGroupId, mServerUniqueId);
            }
        } catch (Exception e) {
            // Exceptions from parsing, building or writing all map to
            // RESULT_MERGE_ERROR_EXCEPTION.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onMergeEnd(mList, RESULT_MERGE_ERROR_EXCEPTION, mDestPath, mGroupId, mServerUniqueId);
            }
        }
        // The return value is null on every path; the outcome reaches the caller only through the
        // callback.
        return null;
    }

    @Override
    public void interrupt(boolean isCancel) {
        super.interrupt(isCancel);
        // The flag is set after the pool's own interrupt handling, and passing false clears it
        // again.
        mIsCancel = isCancel;
    }

    /**
     * No work is needed when the pool thread starts this job.
     */
    @Override
    public void onThreadStart(long tid, int position, int queueJobCount) {

    }
}
