package com.lanmetro.camera2lib.recorder.video;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.lanmetro.camera2lib.camera.CameraConfig;
import com.lanmetro.camera2lib.recorder.CaptureResultCallback;
import com.lanmetro.camera2lib.recorder.video2.ByteBufferWrapper;
import com.lanmetro.camera2lib.recorder.video2.FrameBuffer;

/***
 * Record capture and save video file in Camera2 API.
 * 1. Controller starts recording after calling start function; when output is the cache folder it writes
 *    chunked video files there, otherwise it writes to the camera album.
 * 2. A control thread reads encoded audio and video data from the source buffers and writes them to the current muxer.
 * Controller will do record and finalize/stop repeatedly until user calls stop.
 *
 * Support listener for user to know record status and save status.
 * Support listener for top-level to know fail message.
 */
@Deprecated
public class VideoRecordController{
    private static final String TAG = "VideoRecordController";
    /**
     * Number of key frames per chunk file when writing to the cache folder.
     */
    private static final int CUT_FRAME_INTERVAL = 5;
    int width = 0,height = 0,rotateDegree=0;
    int videoBitrate = 0;
    String rootFolderPath = "";

    FrameBuffer audioBuffer = null;
    FrameBuffer videoBuffer = null;

    // AudioSourceController : control audio recording and write encoded audio data to audioBuffer
    AudioSourceController audioSource = null;
    // GlVideoSourceController : control video encoder and write encoded video data to videoBuffer
    GlVideoSourceControllerFullGL videoSource = null;

    MuxerManager muxerManager = null;

    int chunkCount = 0;
    int captureGroup = 0;
    private Thread controlThread = null;
    private PackingControlRunnable mRunnable = null;
    private CameraConfig mConfig = null;
    private int outputTo = 0;
    private boolean disableAudio = false;

    CaptureResultCallback captureResultCallback; // save video file and notify top level
    VideoRecorderCallback statusCallback; // video record status

    /**
     * Initialise audio/video sources and the muxer manager.
     * @param config ( Camera configuration , user select setting)
     * @param rotateDegree video rotate degree , for save current camera's rotation degree
     * @param videoBitrate
     * @param captureResultCallback for notify video captured and save to top
     * @param statusCallback for notify status to top
     * @return
     */
    public synchronized boolean prepare(CameraConfig config,int rotateDegree,int videoBitrate,Handler frameHandler,CaptureResultCallback captureResultCallback,VideoRecorderCallback statusCallback){
        mConfig = config;
        Size preRecordSize = config.getOutputSize();
        width = preRecordSize.getWidth();
        height = preRecordSize.getHeight();
        logMessage("prepare ,width : "+width+" height : "+height+" rotateDegree :"+rotateDegree);
        logMessage("prepare ,Sensor orientation :"+mConfig.getSensorOrientation());
        this.rotateDegree = rotateDegree;
        rootFolderPath = config.getCacheFolderPath();
        this.videoBitrate = videoBitrate;
        this.captureResultCallback = captureResultCallback;
        this.statusCallback = statusCallback;

        // Source objects are reused across prepare calls but initialised again each time with the
        // current settings.
        if(audioSource == null){
            audioSource = new AudioSourceController();
        }

        audioSource.init(128000,audioSourceCallback);
        audioBuffer = audioSource.getAudioFrameBuffer();


        if(videoSource == null){
            videoSource = new GlVideoSourceControllerFullGL();
        }

        videoSource.init(width,height,rotateDegree,videoBitrate,frameHandler,videoSourceCallback);
        videoBuffer = videoSource.getVideoFrameBuffer();

        //prepare encoder and prepare muxer
        if(muxerManager == null) {
            // The muxer manager is created only once. Later prepare calls keep it, including the
            // front-camera flag set from the first config.
            muxerManager = new MuxerManager(rootFolderPath, "TestViedeo", ".mp4");
            // A lens facing value of 1 is treated as the front camera.
            muxerManager.setFrontCamera(config.getLensFacing() == 1);
        }
        return true;
    }

    /***
     * Set rotate degree ,video orientation will be changed
     * @param rotateDegree
     */
    public synchronized void setRotateDegree(int rotateDegree){
        this.rotateDegree = rotateDegree;

        if(videoSource!=null){
            videoSource.setRotateDegree(rotateDegree);
        }

        // Uses mConfig, so prepare must run before this to supply the sensor orientation.
        if(muxerManager!=null){
            muxerManager.setRotateInformation(rotateDegree,mConfig.getSensorOrientation());
        }
    }

    /**
     * Start record , and new control thread will be created and listen buffer data after call this function..
     *
     * @param fileBaseName
     * @param captureGroup
     * @param output : 0 writes to the cache folder, 1 writes to the camera album
     * @param enableAudio : Enable audio track
     */
    public synchronized void start(String fileBaseName,int captureGroup,int output,boolean enableAudio){
        muxerManager.updateBaseFileName(fileBaseName);
        outputTo = output;
        this.captureGroup = captureGroup;
        // Audio is disabled when mute mode is 1, the caller turns it off, or the AudioRecord did
        // not reach STATE_INITIALIZED.
        disableAudio =  mConfig.getMuteMode() == 1 || !enableAudio || !(audioSource.getState()==AudioRecord.STATE_INITIALIZED);
        logMessage("start record is audio disable :"+disableAudio);

        if(muxerManager!=null) {
            muxerManager.setAudioDisable(disableAudio);

            // Output values other than 0 or 1 leave the muxer's root folder unchanged.
            switch(output){
                case 0:
                    muxerManager.updateRootFolderPath(mConfig.getCacheFolderPath());
                    break;
                case 1:
                    muxerManager.updateRootFolderPath(mConfig.getCameraAlbumPath());
                    break;
            }
        }

        logMessage("start record ,controlThread is null?"+(controlThread==null));

        // Only one control thread exists at a time. Calling start while it runs only updates the
        // base name, group, output and audio settings.
        if (controlThread == null) {
            mRunnable = new PackingControlRunnable();
            controlThread = new Thread(mRunnable);
            controlThread.start();
        }
    }

    /***
     * Call reset when controller finalize
     */
    public synchronized void reset(){
        logMessage(" :controller reset called");

        if(audioSource!=null) {
            audioSource.reset();
        }

        if(videoSource!=null) {
            videoSource.reset();
        }

        if(muxerManager!=null){
            muxerManager.clear();
        }

        if(controlThread!=null){
            controlThread = null;
        }
    }

    /***
     * To stop all audio/video sources; the control thread then finalizes the muxer.
     */
    public synchronized void stop(){
        if(mRunnable!=null){
            mRunnable.stop();
        }
    }

    /**
     * To release all objects
     */
    public void release(){
        if(audioSource!=null) {
            audioSource.release();
        }
        if(videoSource!=null) {
            videoSource.release();
        }
    }


    /***
     *
     * @return : Surface for camera streaming
     */
    public Surface getSurface(){
        if(videoSource!=null) {
            return videoSource.getSurface();
        }else{
            return null;
        }
    }

    AudioSourceController.AudioSourceCallback audioSourceCallback = new AudioSourceController.AudioSourceCallback() {
        @Override
        public void OnAudioEncoderFormatChange(MediaFormat format) {
            if (muxerManager != null) {
                muxerManager.setAudioFormat(format);
            }
        }
    };

    GlVideoSourceControllerFullGL.VideoSourceCallback videoSourceCallback = new GlVideoSourceControllerFullGL.VideoSourceCallback() {
        @Override
        public void OnVideoEncoderFormatChange(MediaFormat format) {
            if (muxerManager != null) {
                muxerManager.setVideoFormat(format);
            }
        }

        @Override
        public void OnEncoderConfigureFail(MediaFormat fail) {
            if(statusCallback!=null)
                statusCallback.OnErrorOccur(-1,fail);
        }
    };

    /**
     * Runs on the control thread. It moves encoded samples from the audio and video buffers into
     * per-chunk muxers until stop is requested and the data is drained.
     */
    private class PackingControlRunnable implements Runnable {
        /**
         * Volatile because stop() sets this from the caller's thread while the control loop reads
         * it.
         */
        private volatile boolean stop = false;
        private  long startTimeMillis = 0;
        private long passSecond = 0;
        private long firstFrameTimeMillis = -1;
        private int KeyFrameCount = 0;
        private long debugTime = -1;

        @Override
        public void run() {
            logMessage(" PackingControlRunnable start! :"+this);

            startTimeMillis = System.currentTimeMillis();

            // Chunk ids restart at 1 on every run of the control loop.
            chunkCount =0 ;
            chunkCount++; //start from 1.
            if(!disableAudio) {
                audioSource.start();
            }
            videoSource.start();

            MuxerWrapper mCurrentMuxer = null;
            while (true) {

                long currentTime = System.currentTimeMillis();

                // Reports elapsed time once per whole second since the first written key frame,
                // e.g. 2500 ms elapsed gives passSecond 2 and one callback until 3000 ms.
                if(firstFrameTimeMillis != -1){
                    long recTime = currentTime-firstFrameTimeMillis;
                    long diff = recTime/1000;
                    if(passSecond != diff) {
                        passSecond = diff;
                        statusCallback.OnVideoTimeChanged(recTime,true);
                    }
                }

                // Logs a heartbeat at most once per second.
                if(debugTime==-1) debugTime = currentTime;

                if((currentTime - debugTime)/1000 > 0){
                    debugTime = currentTime;
                    logMessage("Loop running! :"+this);
                }

                mCurrentMuxer = muxerManager.getMuxerByChunkId(chunkCount);
                if(mCurrentMuxer== null) { // Create Muxer
                    // While the manager cannot create another muxer, wait in 10 ms steps. Once
                    // stop is requested the wait is skipped and a muxer is created anyway, so the
                    // loop can still drain and finish.
                    if (!muxerManager.canCreateMuxers() && !stop) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    mCurrentMuxer = muxerManager.createMuxerByChunkId(chunkCount);
                    muxerManager.startMuxer(mCurrentMuxer);
                    logMessage("Muxer-"+chunkCount+" create and started!");
                }

                //Write buffered samples to the muxer
                boolean hasWriteData = false;

                if(!videoBuffer.isEmpty()) {
                    // Peek rather than poll so that a frame the current muxer refuses stays queued
                    // and is written to the next chunk's muxer instead of being lost.
                    ByteBufferWrapper mVideoBufferWrapper = videoBuffer.peekBuffer();//Don't call pollBuffer here!
                    if (mVideoBufferWrapper != null) {
                        long presentationTimeUs = mVideoBufferWrapper.getBufferInfo().presentationTimeUs;
                        boolean isIFrame = (mVideoBufferWrapper.getBufferInfo().flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        if (mCurrentMuxer.canWriteVideo(presentationTimeUs, isIFrame)) {

                            if (isIFrame) {
                                KeyFrameCount++;

                                // Recording time starts at the first key frame actually written,
                                // not when the thread starts, so the time before the encoder
                                // delivers frames is not counted.
                                if (firstFrameTimeMillis == -1) firstFrameTimeMillis = System.currentTimeMillis();
                                logMessage("Muxer-" + chunkCount + " write i-frame :" + KeyFrameCount);
                            }

                            ByteBufferWrapper bufferWrapper = videoBuffer.pollBuffer();
                            mCurrentMuxer.writeSampleDataToVideoTrack(bufferWrapper.getBuffer(), bufferWrapper.getBufferInfo());
                            hasWriteData =true;
                        }
                        // For cache output, every CUT_FRAME_INTERVAL key frames written closes a
                        // chunk: after the 5th key frame the muxer is marked ready to stop and the
                        // count restarts at 0. Album output never counts down, so it stays one
                        // file.
                        if (KeyFrameCount == CUT_FRAME_INTERVAL && outputTo == 0) {
                            KeyFrameCount = 0;
                            mCurrentMuxer.setPrepareToStop(); //Set that this muxer can be stop
                        }
                    }
                }

                if(!audioBuffer.isEmpty()) {
                    ByteBufferWrapper audioBufferWrapper = audioBuffer.peekBuffer();

                    if (audioBufferWrapper != null) {
                        if (mCurrentMuxer.canWriteAudio(audioBufferWrapper.getBufferInfo().presentationTimeUs)) {
                            ByteBufferWrapper bufferWrapper = audioBuffer.pollBuffer();
                            mCurrentMuxer.writeSampleDataToAudioTrack(bufferWrapper.getBuffer(), bufferWrapper.getBufferInfo());
                            hasWriteData =true;
                        }
                    }
                }

                if(mCurrentMuxer.canStop()){ // this muxer can finalize,
                    logMessage("Muxer-"+chunkCount+" canStop!");
                    mCurrentMuxer.stop();

                    // Decides whether this stopped muxer is the final file or whether recording
                    // continues in a new chunk.
                    boolean bothBufferEmpty = audioBuffer.isEmpty() && videoBuffer.isEmpty();
                    if(stop && bothBufferEmpty){
                        logMessage("stop && bothBufferEmpty"+(stop && bothBufferEmpty));
                        NotifyVideoFileSave(mCurrentMuxer,true);
                        break;
                    }else{
                        logMessage("stop && bothBufferEmpty else "+(stop && bothBufferEmpty));
                        //create a new muxer if out to cache folder
                        if(outputTo == 0) {
                            chunkCount++;
                            NotifyVideoFileSave(mCurrentMuxer,false);
                        }
                    }
                }else{  //If stop , check data then stop

                    if(stop){
                        logMessage(" hasWriteData :"+hasWriteData);
                    }

                    // Ends the loop only after stop is requested and a pass wrote nothing. A muxer
                    // holding data is stopped and reported as the last file. An empty muxer ends
                    // with no file notification.
                    if(stop && !hasWriteData){
                        //Notify video file
                        if(mCurrentMuxer.hasData()) {
                            logMessage(" Muxer-" + chunkCount + " stopped!");
                            mCurrentMuxer.stop();
                            NotifyVideoFileSave(mCurrentMuxer,true);
                        }
                        break;
                    }
                }
            }
            // The final time is measured from thread start, not from the first key frame, and is
            // flagged false to mark the end of recording.
            statusCallback.OnVideoTimeChanged(System.currentTimeMillis()-startTimeMillis,false);
            logMessage(" out loop : stop flag"+stop);
            // Clears controlThread so that a later start() creates a new control thread.
            reset(); //Make sure controller can restart again , if stop
        }

        /**
         * The flag is set before the sources stop, so the loop keeps draining what is already
         * buffered and ends on a later pass.
         */
        public void stop() {
            logMessage(" check stop:"+stop);
            stop = true;
            logMessage(" check stop:"+stop);
            audioSource.stop();
            videoSource.stop();
        }

        public void release() {
            audioSource.release();
            videoSource.release();
        }

    }

    private void NotifyVideoFileSave(MuxerWrapper muxer,boolean isLastFile){
        if(captureResultCallback!=null){
            String outputFile = muxer.getFilePath();
            // Files under the camera album path are reported with capture type 2, all others with
            // 1.
            int captureType = outputFile.contains(mConfig.getCameraAlbumPath())? 2:1;
            logMessage("captureType :"+captureType+"captureGroup :"+captureGroup+" isLastFile:"+isLastFile);
            // The last file of a recording is reported as 1, intermediate chunks as 0.
            captureResultCallback.OnCaptureFinished(captureType,isLastFile?1:0,captureGroup,muxer.getChunkId(),outputFile);
        }
    }

    // Logging is disabled
    private void logMessage(String message){
    }
}
