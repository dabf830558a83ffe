/*
 * Records camera video, plus microphone audio when enabled, into mp4 files through a state machine
 * guarded by mStateLock: init, updateProperties, prepare, start, then pause, resume and stop, with
 * reset returning a prepared recorder to initialized. The video source, fed through the Surface
 * from getSurface, and the audio source push encoded samples into two FrameBuffers. A dedicated
 * packing thread drains those buffers into MuxerWrapper chunks from MuxerManager, which the
 * encoder format callbacks configure. A chunk is closed when its muxer reaches its sync-frame
 * limit, and in mode 1 also at each pause, while mode 0 keeps the chunk open across pauses. Each
 * finished file is reported as a CaptureEvent posted on the save thread, and when the packing
 * thread exits it clears sources, buffers and muxers and puts the recorder back to
 * STATE_INITIALIZED.
 */
package com.lanmetro.camera2lib.recorder.video2;

import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.recorder.CaptureListener;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;

public class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    /**
     * Supplied by the caller of prepare and handed to the video source there.
     */
    private Handler mBackgroundHandler;

    /**
     * Legal order: INITIAL, then init gives INITIALIZED, prepare gives PREPARED, start gives
     * RECORDING, which toggles with PAUSED; the packing thread sets INITIALIZED again when it
     * finishes.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_PAUSED = 4;

    /**
     * Read and written only inside mStateLock, including by the packing thread when it exits.
     */
    private int mState = STATE_INITIAL;
    private final Object mStateLock = new Object();

    private GlVideoSource mVideoSource = null;
    /**
     * Last elapsed time reported by the video source; kept so OnTimeChange fires only on change,
     * and zeroed at the start of each packing run.
     */
    private long mRecordTimeMs = 0;

    private AudioSource mAudioSource = null;

    private FrameBuffer mAudioBuffer = null;
    private FrameBuffer mVideoBuffer = null;

    /**
     * Passed to MuxerManager in start, so every recording file uses this extension.
     */
    private final String DEFAULT_EXTENSION = "mp4";

    private int mWidth = 0;
    private int mHeight = 0;
    private int mRotateDegree = 0;
    private int mVideoBitrate = 0;
    private int mVideoFrameRate = 0;
    private int mSensorOrientation = 0;

    private MuxerManager mMuxerManager = null;

    /**
     * Built once in the constructor and handed to the sources on every start, so encoder format
     * changes always reach mMuxerManager.
     */
    private AudioSource.AudioSourceCallback mAudioCallback;
    private GlVideoSource.VideoSourceCallback mVideoCallback;

    /**
     * Both stay null unless a recording is running; start creates a thread only when both are
     * null, and the thread clears them under mStateLock before it ends.
     */
    private Thread mPackingThread = null;
    private PackingRunnable mRunnable = null;

    /**
     * Set by start; the notifyFileSave methods post events only while it is non-null, although the
     * events themselves go to mCaptureListener.
     */
    private VideoRecordListener mListener = null;

    private QCL_EasyHandlerThread mSaveThread = null;
    private CaptureListener mCaptureListener = null;
    /**
     * OnRecordStateChange receives the packing states 0 none, 1 recording, 2 paused, not the
     * STATE_ constants of this class.
     */
    public interface VideoRecordListener{
        void OnPreStartRecord(RecordConfig config);
        void OnRecordStateChange(int state);
        void OnTimeChange(long time);
    }

    public VideoRecorder(){
        // Both callbacks write into mMuxerManager, which exists only after init, so the sources
        // must not start before init has run.
        mAudioCallback = new AudioSource.AudioSourceCallback() {
            @Override
            public void OnAudioEncoderFormatChange(MediaFormat audioMediaFormat) {
                Log("OnAudioEncoderFormatChange", "AudioFormat :" + audioMediaFormat);
                mMuxerManager.setAudioFormat(audioMediaFormat);
            }
        };

        mVideoCallback = new GlVideoSource.VideoSourceCallback() {
            @Override
            public void OnVideoEncoderFormatChange(MediaFormat videoMediaFormat) {
                Log("OnVideoEncoderFormatChange", "VideoFormat :" + videoMediaFormat);
                mMuxerManager.setVideoFormat(videoMediaFormat);
            }

            @Override
            public void OnEncoderConfigureFail(MediaFormat videoMediaFormat) {
            }

            @Override
            public void OnFramePassTimeChange(long timeMs) {
                if(timeMs != mRecordTimeMs) {
                    mRecordTimeMs = timeMs;
                    if (mListener != null) {
                        mListener.OnTimeChange(mRecordTimeMs);
                    }
                }
            }
        };
    }

    /**
     * Accepted only in STATE_INITIAL; any other state logs and returns. Objects survive across
     * cycles: existing buffers are reset rather than replaced, sources are re-initialised on their
     * buffers, and the muxer manager is cleared so no chunk from an earlier recording remains.
     */
    public void init(CaptureListener listener, QCL_EasyHandlerThread saveHandlerThread){
        synchronized (mStateLock){
            Log("init()", "Start called state :" + mState);

            if(mState != STATE_INITIAL){
                Log.e(TAG, "Call init() in wrong state!");
                return;
            }
            mCaptureListener = listener;
            mSaveThread = saveHandlerThread;
            if(mVideoBuffer  == null){
                mVideoBuffer = new FrameBuffer();
            }else{
                mVideoBuffer.reset();
            }

            if(mVideoSource == null){
                mVideoSource = new GlVideoSource();
            }
            // The source fills this buffer while the packing thread drains the same object, so the
            // buffer must exist before the source is initialised.
            mVideoSource.init(mVideoBuffer);

            if(mAudioBuffer  == null){
                mAudioBuffer = new FrameBuffer();
            }else{
                mAudioBuffer.reset();
            }

            if(mAudioSource == null){
                mAudioSource = new AudioSource();
            }
            mAudioSource.init(mAudioBuffer);

            if(mMuxerManager == null) {
                mMuxerManager = new MuxerManager();
            }

            mMuxerManager.clear();

            mState = STATE_INITIALIZED;
        }
    }

    /**
     * Only moves INITIALIZED back to INITIAL so init can run again; the buffer, source and muxer
     * manager objects are kept for the next init to reuse.
     */
    public void release(){
        synchronized (mStateLock){
            Log("release()", "Start called state :" + mState);
            if(mState != STATE_INITIALIZED){
                Log.e(TAG, "Call release() in wrong state!");
                return;
            }

            mState = STATE_INITIAL;
        }
    }

    /**
     * Values are only stored: the size, rotation, bitrate and frame rate reach the encoder in
     * prepare and the orientation hint is computed in start, so calls outside STATE_INITIALIZED
     * are ignored.
     */
    public void updateProperties(int width, int height, int rotateDegree, int videoBitRate, int videoFrameRate,int sensorOrientation){
        synchronized (mStateLock){
            Log("updateProperties()", "state :" + mState);

            if(mState != STATE_INITIALIZED){
                Log.e(TAG, "Properties can only be updated in STATE INITIALIZED");
                return;
            }
            mWidth = width;
            mHeight = height;
            mRotateDegree = rotateDegree;
            mVideoBitrate = videoBitRate;
            mVideoFrameRate = videoFrameRate;
            mSensorOrientation = sensorOrientation;
            Log("updateProperties()", String.format("Width:%d, Height:%d, rotateDegree:%d, VideoBitRate:%d, VideoFrameRate:%d, Sensor Orientation:%d",
                    width,mHeight,mRotateDegree,mVideoBitrate,mVideoFrameRate,mSensorOrientation));
        }
    }

    public void prepare(Handler gotHandler){
        synchronized (mStateLock){
            Log("prepare()", "state :" + mState);
            if(mState != STATE_INITIALIZED){
                Log.e(TAG, "Call prepare() in wrong state!");
                return;
            }

            mBackgroundHandler = gotHandler;

            // The packing thread later starts audio only if the source reports STATE_PREPARED
            // here; otherwise the recording goes without audio.
            mAudioSource.prepare();

            mVideoSource.setVideoFormat(mWidth, mHeight, mRotateDegree, mVideoBitrate, mVideoFrameRate);
            mVideoSource.prepare(mBackgroundHandler);

            mState = STATE_PREPARED;
        }
    }

    /**
     * Ignored unless PREPARED. The orientation hint combines sensor orientation with the rotation
     * from updateProperties, and config.mode selects the chunking behaviour the packing loop
     * follows.
     */
    public void start(RecordConfig config, VideoRecordListener listener){
        synchronized (mStateLock){
            Log("start()", "called state :" + mState);
            if(mState != STATE_PREPARED){
                Log.e(TAG, "Call start() in wrong state!");
                return;
            }

            mListener = listener;

            if(mMuxerManager != null){
                int orientationHint = MuxerManager.calculateOrientationHint(mSensorOrientation,
                        (mRotateDegree));
                mMuxerManager.updateOrientationHint(orientationHint);
                mMuxerManager.setFileSaveInfo(config.folderPath, config.fileName, DEFAULT_EXTENSION);
                mMuxerManager.updateRecordSetting(config.mode, 5);
            }

            // If an earlier packing thread is still alive, nothing starts and the state stays
            // PREPARED.
            if(mPackingThread == null && mRunnable == null){
                mRunnable = new PackingRunnable(config);
                mPackingThread = new Thread(mRunnable);
                mPackingThread.start();

                mState = STATE_RECORDING;
            }
        }
    }

    /**
     * Only signals the runnable; the packing thread drains buffered data before it reports state 2
     * and parks.
     */
    public void pause(){
        synchronized (mStateLock){
            Log("pause()", "called state :" + mState);
            if(mState != STATE_RECORDING){
                Log.e(TAG, "Call start() in wrong state!");
                return;
            }

            if(mRunnable != null) {
                mRunnable.pause();
            }

            mState = STATE_PAUSED;
        }
    }

    public void resume(){
        synchronized (mStateLock){
            Log("resume()", "called state :" + mState);
            if(mState != STATE_PAUSED){
                Log.e(TAG, "Call resume() in wrong state!");
                return;
            }

            if(mRunnable!=null){
                mRunnable.resume();
            }

            mState = STATE_RECORDING;
        }
    }

    /**
     * The encoder input surface is returned only in PREPARED, so the camera session must be set up
     * between prepare and start; any other state gives null.
     */
    public Surface getSurface(){
        synchronized (mStateLock){
            if(mState == STATE_PREPARED){
                return mVideoSource.getSurface();
            }else{
                return null;
            }
        }
    }

    /**
     * Asynchronous: it only signals the runnable, and the state becomes INITIALIZED later when the
     * packing thread exits. In other states it does nothing.
     */
    public void stop(){
        synchronized (mStateLock) {
            Log("mStateLock()", "Start called state :" + mState);
            if(mState == STATE_RECORDING || mState == STATE_PAUSED){
                if(mRunnable != null){
                    mRunnable.stop();
                }
            }
        }
    }

    /**
     * From PREPARED the teardown is immediate; while recording or paused it falls back to stop, so
     * the state change happens when the packing thread finishes.
     */
    public void reset(){
        synchronized (mStateLock) {
            Log("reset()", "Start called state :" + mState);
            if(mState == STATE_PREPARED || mState == STATE_RECORDING || mState == STATE_PAUSED){
                if(mState == STATE_PREPARED){
                    resetInternal();
                    mState = STATE_INITIALIZED;
                }else{
                    // stop takes mStateLock again, which works because Java monitors are reentrant
                    // for the thread holding them.
                    stop();
                }
            }
        }
    }

    /**
     * Returns buffers, sources and muxers to their just-initialised condition; called from reset
     * and from the packing thread's exit, both while holding mStateLock.
     */
    private void resetInternal(){
        mAudioBuffer.reset();
        mAudioSource.reset();
        mVideoBuffer.reset();
        mVideoSource.reset();
        mMuxerManager.clear();
    }


    /**
     * Runs on mPackingThread for one recording: starts the sources, moves samples from the buffers
     * into chunk muxers, handles chunk rollover, pause and stop, then resets the recorder.
     */
    private class PackingRunnable implements Runnable {
        // 0: none, 1: recording, 2: pausing
        private int mRecordState = 0;
        private final Object mRunnableStateLock = new Object();

        /**
         * Wall-clock start of the run, used only for the once-per-second loop log.
         */
        private long mRunnableStartTime = 0;
        private long mStartPassSecond = 0;
        /**
         * Id of the chunk being written; the first increment in run makes it 1, and it grows each
         * time a chunk is closed mid-recording.
         */
        private int chunkCount = 0;
        private RecordConfig mConfig;

        /**
         * Set from the caller's thread through stop, pause and resume and polled by the loop on
         * every pass.
         */
        private boolean stopFlag = false;

        private boolean pauseFlag = false;
        private final Object mPauseWait = new Object();

        PackingRunnable(RecordConfig config) {
            mConfig = config;
        }
        @Override
        public void run() {
            // Zeroed so the first elapsed time of this run is reported even if it equals the last
            // one of an earlier run.
            mRecordTimeMs = 0;
            mRunnableStartTime = System.currentTimeMillis();

            if(mListener != null){
                mListener.OnPreStartRecord(mConfig);
                mListener.OnRecordStateChange(mRecordState);
            }

            // audio source state 2: prepared
            if(!mConfig.disableAudio && mAudioSource.getState() == AudioSource.STATE_PREPARED) {
                mAudioSource.start(mAudioCallback);
            }else{
                // Reached when audio is disabled by config or the source never reached prepared;
                // the muxer manager is told no audio will come.
                mMuxerManager.setAudioDisable(true);
            }

            mVideoSource.start(mVideoCallback);

            // The first chunk gets id 1, which notifyFileSave treats as the first chunk.
            chunkCount++;

            synchronized (mRunnableStateLock){
                if(mListener!=null){
                    mRecordState = 1;
                    mListener.OnRecordStateChange(mRecordState);
                }
            }

            // Each pass writes at most one video and one audio sample, then decides from the flags
            // whether to keep recording, close a chunk, park for pause or exit.
            while(true) {
                long passSecond = (System.currentTimeMillis() - mRunnableStartTime)/1000;
                if(passSecond != mStartPassSecond) {
                    mStartPassSecond = passSecond;
                    Log("PackingRunnable", "Loop Running, time pass(sec):"+ mStartPassSecond);
                }

                // A muxer for the current id is created only when canCreateMuxers is true or a
                // stop is pending; otherwise the loop sleeps 10 ms and retries, leaving samples
                // queued.
                MuxerWrapper currentMuxer = mMuxerManager.getMuxerByChunkId(chunkCount);
                if(currentMuxer == null){
                    if(!mMuxerManager.canCreateMuxers() && !stopFlag){
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }else{
                        currentMuxer = mMuxerManager.createMuxerByChunkId(chunkCount);
                        mMuxerManager.startMuxer(currentMuxer);
                        Log("PackingRunnable", "Muxer-" + chunkCount + " create and started!");
                    }
                }

                boolean haveData = false;
                // Peek before poll so a sample the muxer refuses stays at the head of the buffer
                // for a later pass or the next chunk.
                if(!mVideoBuffer.isEmpty()) {
                    ByteBufferWrapper bufferWrapper = mVideoBuffer.peekBuffer();
                    if(bufferWrapper != null) {
                        if (currentMuxer.canWriteVideo(bufferWrapper.getBufferInfo())) {
                            bufferWrapper = mVideoBuffer.pollBuffer();
                            currentMuxer.writeSampleDataToVideoTrack(bufferWrapper.getBuffer(), bufferWrapper.getBufferInfo());
                            bufferWrapper.release();
                            haveData = true;
                        }else {

                            Log("PackingRunnable", "Muxer can't writate CompleteVideo");
                        }
                    }
                }

                if(!mAudioBuffer.isEmpty()){
                    ByteBufferWrapper audioBufferWrapper = mAudioBuffer.peekBuffer();
                    if(audioBufferWrapper != null) {
                        if (currentMuxer.canWriteAudio(audioBufferWrapper.getBufferInfo())) {
                            audioBufferWrapper = mAudioBuffer.pollBuffer();
                            currentMuxer.writeSampleDataToAudioTrack(audioBufferWrapper.getBuffer(), audioBufferWrapper.getBufferInfo());
                            audioBufferWrapper.release();
                            haveData = true;
                        }
                    }else{
                        Log("PackingRunnable", "Muxer can't write Audio");
                    }
                }

                // Snapshot of pauseFlag used for this pass's recording check.
                boolean isPaused = pauseFlag;
                if(!isPaused && !stopFlag){
                    if(mRecordState != 1) {
                        mRecordState = 1;
                        if(mListener != null) {
                            mListener.OnRecordStateChange(mRecordState);
                        }
                    }

                    // Chunk rollover: the muxer hit its sync-frame limit, already holds data and
                    // took nothing this pass, so it is saved as not last and chunkCount advances.
                    // Example: chunk 2 full and its head frame refused, so chunk 2 is saved and
                    // the next pass creates muxer 3 for that frame.
                    if(currentMuxer.isReachSyncFrameLimitation() && currentMuxer.hasData() && !haveData){
                        Log("PackingRunnable", "Reach syncFrameLimatation :" + currentMuxer.isReachSyncFrameLimitation());

                        Log("PackingRunnable", "currentMuxer " + chunkCount + " reach frame limitataion and nothing could write, stop");
                        currentMuxer.stop();
                        notifyFileSave(mConfig, currentMuxer, false);
                        chunkCount++;
                    }
                    continue;
                }

                // While pausing or stopping, keep draining until a pass writes nothing.
                if(haveData){
                    Log("PackingRunnable", "Pause or Stop, waiting all data consume");
                    continue;
                }

                // Wait until all video data has been written
                if(!mVideoBuffer.isEmpty()){
                    // Spins until every buffered video sample is written.
                    continue;
                }

                // Audio the muxer no longer accepts is dropped, so the chunk can close once video
                // is drained.
                if(!mAudioBuffer.isEmpty()){
                    mAudioBuffer.reset();
                }

                // Stop without a prior pause: the current chunk is saved as the last one.
                if(stopFlag){
                    currentMuxer.stop();
                    notifyFileSave(mConfig, currentMuxer, true);
                    break;
                }

                // Neither flag is set, meaning resume came during draining, so recording
                // continues.
                if(!pauseFlag){
                    continue;
                }

                if (mConfig.mode == 0) { //Pause packing, keep current chunk open
                    currentMuxer.markPause();
                }else{
                    if(currentMuxer.hasData()) { //Pause packing and current chunk have data, finish current chunk
                        currentMuxer.stop();
                        notifyFileSave(mConfig, currentMuxer, false);
                        chunkCount++;
                    }
                }

                // Paused state is reported once per pause.
                if(mRecordState != 2) {
                    mRecordState = 2;
                    if (mListener != null) {
                        mListener.OnRecordStateChange(mRecordState);
                    }
                }

                // The while loop guards against spurious wakeups; stop and resume both notify this
                // monitor.
                synchronized (mPauseWait){
                    try {
                        Log("PackingRunnable", "Pause packing finished, wait until resume");
                        while (pauseFlag && !stopFlag) {
                            mPauseWait.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Resumed: in mode 1 the next pass creates a muxer for the advanced chunkCount,
                // while mode 0 keeps writing the same muxer.
                if(!stopFlag){
                    continue;
                }

                if(mConfig.mode == 0){ //Finish the last chunk
                    currentMuxer.stop();
                    notifyFileSave(mConfig, currentMuxer, true);
                }else{
                    Log("PackingRunnable", "Pause then stop, send dummy capture event to notify finished");
                    // In mode 1 the last real chunk was already saved as not last at pause, so an
                    // event without a file, carrying the next id, marks the end.
                    notifyFileSave(mConfig, chunkCount);
                }
                break;
            }

            if(mListener!=null){
                mListener.OnRecordStateChange(0);
            }

            // The buffers and muxers are cleared before the state reads INITIALIZED, so a caller
            // must prepare again before the next start.
            synchronized (mStateLock) {
                Log("PackingRunnable()", "stop :" + mState);
                resetInternal();
                mRunnable = null;
                mPackingThread = null;
                mState = STATE_INITIALIZED;
            }
        }

        /**
         * Clears pauseFlag so the loop takes the stop path, then wakes a thread parked in pause.
         * The sources are stopped once, even if stop() is called repeatedly.
         */
        public void stop() {
            if(!stopFlag) {
                stopFlag = true;
                pauseFlag = false;
                mVideoSource.stop();
                mAudioSource.stop();
            }

            synchronized (mPauseWait){
                Log("PackingRunnable", "stop called!, try wake thread!");
                mPauseWait.notify();
            }
        }

        /**
         * Only the first call between resumes takes effect, so sources are paused once.
         */
        public void pause(){
            if(!pauseFlag) {
                mVideoSource.pause();
                mAudioSource.pause();
                pauseFlag = true;
            }
        }

        /**
         * Unguarded: always resumes both sources, clears the flag and wakes a parked loop.
         */
        public void resume(){
            mVideoSource.resume();
            mAudioSource.resume();
            pauseFlag = false;
            synchronized (mPauseWait){
                Log("PackingRunnable", "resume called!, wake thread!");
                mPauseWait.notify();
            }
        }
    }

    /**
     * Runs on the save thread. Mode 1 events carry a chunk type: chunk 1 not last gives 1, a later
     * chunk not last gives 2, any last chunk gives 3. Example: a recording stopped without
     * rollover has id 1 and isLastChunk true, so type 3. Other modes send a type 2 event without
     * chunk details.
     */
    private void notifyFileSave(RecordConfig config, MuxerWrapper muxer, boolean isLastChunk){
        if(mListener != null) {
            mSaveThread.useHandler().post(new Runnable() {
                @Override
                public void run() {
                    String path = muxer.getFilePath();
                    CaptureEvent event;
                    if (config.mode == 1) {
                        int chunkNumber = muxer.getChunkId();
                        int chunkType;
                        if (chunkNumber == 1 && !isLastChunk)
                            chunkType = 1; //normal first chunk but not last chunk
                        else if (chunkNumber > 1 && !isLastChunk)
                            chunkType = 2;// normal not first and not last chunk
                        else
                            chunkType = 3;// last chunk
                        event = new CaptureEvent(1, chunkType, chunkNumber, config.captureGroup, path);
                    } else {
                        event = new CaptureEvent(2, config.captureGroup, path);
                    }

                    mCaptureListener.OnCaptureFinish(event);
                }
            });
        }
    }

    /**
     * Only mode 1 produces an event; its path is null and its name is the base name, a dash, the
     * chunk id and the extension, so chunk 4 gives the base name followed by -4 and the extension.
     */
    private void notifyFileSave(RecordConfig config, int chunkId){
        if(mListener != null) {
            mSaveThread.useHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (config.mode == 1) {
                        CaptureEvent event = new CaptureEvent(1, 3, chunkId, config.captureGroup, null, mMuxerManager.getBaseFileName() + "-" + chunkId + mMuxerManager.getmFileNameExtension());
                        mCaptureListener.OnCaptureFinish(event);
                    }
                }
            });
        }
    }

    /**
     * Logs at info level with the method name prefixed to the message.
     */
    private void Log(String methodName, String msg){
        android.util.Log.i(TAG, methodName + " : " + msg);
    }
}
