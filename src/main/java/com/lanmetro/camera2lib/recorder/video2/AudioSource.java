/*
 * Captures mono 16-bit PCM from the microphone at 44100 Hz, encodes it to AAC-LC with a
 * MediaCodec, and pushes each encoded frame into a shared FrameBuffer. Callers drive it through
 * states guarded by mStateLock. init() stores the FrameBuffer, setAudioFormat() may change the
 * bitrate, prepare() builds the encoder and the AudioRecord, and start() launches a worker thread.
 * pause() and resume() toggle that thread, and stop() or reset() end it. The worker reads, encodes
 * and forwards frames in one loop, and on exit it releases the recorder and sets the state back to
 * INITIALIZED, from which release() frees the encoder.
 */
package com.lanmetro.camera2lib.recorder.video2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioSource {

    private static final String TAG = "AudioSource";
    public static final int STATE_INITIAL = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_PAUSED = 4;
    /**
     * Moves INITIAL to INITIALIZED to PREPARED to RECORDING and PAUSED, then back to INITIALIZED
     * when the worker ends or reset() runs; release() returns it to INITIAL.
     */
    private int mState = STATE_INITIAL;
    private final Object mStateLock = new Object();

    //Encode
    MediaCodec mAudioCodec = null;
    MediaFormat audioFormat = null;
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int AUDIO_SAMPLE_RATE = 44100;
    int mAudioBitrate = 256000;
    /**
     * Written by the worker thread when the codec reports its output format; volatile so other
     * threads read the latest value.
     */
    volatile MediaFormat mEncoderFormat = null;

    private static final int AUDIO_DEFAULT_BIT_RATE = 256000;

    //Record
    private AudioRecord mAudioRecorder = null;
    private int bufferSize = 0;
    private int samples_per_frame = 1024 * 2; //For AAC, bytes per frame = 1024 samples * 2 bytes = 2 KB

    //About calculating frames count
    private final static int FRAMES_PER_BUFFER = 24;

    /**
     * Receives every encoded AAC frame from the worker; set by init() and dropped by release().
     */
    FrameBuffer mAudioFrameBuffer = null;
    private Thread mThread = null;
    private ReadAndEncodeRunnable mRunnable = null;
    private AudioSourceCallback mCallback = null;

    /**
     * Only acts in STATE_INITIAL, so a second call is ignored and the first queue stays bound.
     */
    public void init(FrameBuffer audioQueue) {

        synchronized (mStateLock) {

            Log("init()", "Current mState is :" + mState);

            if (mState != STATE_INITIAL) {
                return;
            }

            mAudioFrameBuffer = audioQueue;

            mState = STATE_INITIALIZED;
        }
    }

    public synchronized int getState() {

        synchronized (mStateLock) {

            return mState;
        }

    }

    /**
     * Only takes effect in STATE_INITIALIZED, before prepare(), because the bitrate is read only
     * when prepare() configures the encoder.
     */
    public void setAudioFormat(int bitrate) {

        synchronized (mStateLock) {

            if (mState != STATE_INITIALIZED) {
                return;
            }

            mAudioBitrate = bitrate;
        }

    }

    public void prepare() {

        synchronized (mStateLock) {

            Log("prepare()", "Current mState is :" + mState);

            if (mState != STATE_INITIALIZED) {
                return;
            }

            configureAudioEncoder();
            // If encoder creation failed, mAudioCodec is null and the state stays INITIALIZED, so
            // prepare() can be called again.
            if (mAudioCodec == null) {
                return;
            }

            if (createAudioRecorder()) {
                mState = STATE_PREPARED;
            } else {
                // The encoder is left started here; a later prepare() resets and reconfigures the
                // same codec instead of creating a new one.
                mState = STATE_INITIALIZED;
            }
        }
    }

    /**
     * From PREPARED it only moves the state back. From RECORDING or PAUSED it blocks until the
     * worker has finished. A recorder kept from PREPARED is reused by createAudioRecorder().
     */
    public synchronized void reset() {

        synchronized (mStateLock) {

            Log("reset()", "Current mState is :" + mState);

            if (mState != STATE_PREPARED && mState != STATE_RECORDING && mState != STATE_PAUSED) {
                return;
            }

            if (mState == STATE_RECORDING || mState == STATE_PAUSED) {
                // stop() only signals the worker. Waiting here releases this lock until the worker
                // has released the recorder and set INITIALIZED.
                stop();
                boolean interrupted = false;
                while (mThread != null) {
                    try {
                        mStateLock.wait();
                    } catch (InterruptedException e) {
                        // The wait repeats until the worker clears mThread; the interrupt flag is
                        // restored once afterwards so the caller still sees it.
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }

            mThread = null;

            mState = STATE_INITIALIZED;
        }
    }

    /**
     * Only runs from INITIALIZED, so a recording must be stopped or reset first; exceptions from
     * the recorder or codec are printed and the state still returns to INITIAL.
     */
    public synchronized void release() {

        synchronized (mStateLock) {

            if (mState != STATE_INITIALIZED) {
                return;
            }

            try {
                if (mAudioRecorder != null) {
                    mAudioRecorder.release();
                    mAudioRecorder = null;
                }
                if (mAudioCodec != null) {
                    mAudioCodec.stop();
                    mAudioCodec.release();
                    mAudioCodec = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mAudioFrameBuffer = null;

            mState = STATE_INITIAL;
        }
    }

    /**
     * Builds a single-channel AAC-LC format with the current bitrate and a 16384-byte input limit,
     * which fits each 2048-byte PCM read. On IOException from createEncoderByType it returns with
     * mAudioCodec still null.
     */
    private void configureAudioEncoder() {

        audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        Log("configureAudioEncoder()", " with format :" + audioFormat);

        if(mAudioCodec != null){
            // reset() returns the existing codec to its uninitialized state, so configure() below
            // can be called on it again.
            mAudioCodec.reset();
        }else {
            try {
                mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioCodec.start();
    }

    private boolean createAudioRecorder() {

        Log("createAudioRecorder()", "-----");

        int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Example: if the minimum were 50000 bytes, the branch gives (50000 / 2048 + 1) * 2048 * 2
        // = 25 * 4096 = 102400 bytes.
        int amountOfBytes = FRAMES_PER_BUFFER * samples_per_frame;
        if (amountOfBytes < minBufferSize) {
            // increase to a multiple of samples_per_frame
            // calculated by minBufferSize/samples_per_frame + 1 frame then multiple by samples_per_frame
            amountOfBytes = ((minBufferSize / samples_per_frame) + 1) * samples_per_frame * 2;
        }

        Log("createAudioRecorder()", " With BuffSize :" + amountOfBytes);

        // A recorder is only built when none exists. It is nulled when the worker thread ends, at
        // release(), or when initialization fails below.
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    amountOfBytes);
        }

        // A recorder that failed to initialize is released and nulled so the next prepare() builds
        // a fresh one.
        if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecorder.release();
            mAudioRecorder = null;

            return false;
        }
        return true;

    }

    /**
     * Only acts from PREPARED. The callback is stored before the thread starts, so the worker sees
     * it from its first drain.
     */
    public synchronized void start(AudioSourceCallback callback) {

        synchronized (mStateLock) {

            Log("start()", "Current mState is :" + mState);

            if (mState != STATE_PREPARED) {
                return;
            }

            mCallback = callback;

            // If a worker thread still exists, no second one is started and the state stays
            // PREPARED.
            if (mThread == null) {
                mRunnable = new ReadAndEncodeRunnable();
                mThread = new Thread(mRunnable);
                mThread.start();

                mState = STATE_RECORDING;
            }
        }
    }

    /**
     * Only acts from PAUSED; it wakes the worker, which restarts the recorder itself.
     */
    public synchronized void resume() {

        synchronized (mStateLock) {

            Log("resume()", "Current mState is :" + mState);

            if (mState == STATE_PAUSED) {
                if (mRunnable != null) {
                    mRunnable.resumePause();
                }
                mState = STATE_RECORDING;
            }

        }
    }

    /**
     * Only acts from RECORDING. The recorder stops at once, and the worker parks after finishing
     * its current read, encode and drain pass.
     */
    public synchronized void pause() {
        synchronized (mStateLock) {

            Log("pause()", "Current mState is :" + mState);

            if (mState == STATE_RECORDING) {
                if (mRunnable != null) {
                    mRunnable.pause();
                }
                mState = STATE_PAUSED;
            }

        }
    }

    /**
     * Leaves mState alone and does not wait; it only signals the worker, which clears mThread and
     * sets INITIALIZED when its loop ends.
     */
    public synchronized void stop() {
        if (mState != STATE_RECORDING && mState != STATE_PAUSED) {
            return;
        }

        if (mRunnable != null) {
            mRunnable.stop();
        }
    }

    /**
     * Runs on the worker thread; stop and pause are volatile flags written by caller threads and
     * checked once per loop pass.
     */
    private class ReadAndEncodeRunnable implements Runnable {

        public volatile boolean stop = false;
        public volatile boolean pause = false;
        /**
         * Holds microseconds, the unit queueInputBuffer takes for presentation times.
         */
        private long audioPresentationTimeNs = 0;
        private long TIMEOUT_USEC = 100;
        private final Object pauseAwaitObj = new Object();
        long pauseTimeNS = 0;
        /**
         * Total time spent paused, in nanoseconds; subtracting it keeps timestamps continuous
         * across pauses.
         */
        long pauseTimeShift = 0;


        @Override
        public void run() {

            mAudioRecorder.startRecording();

            Log("ReadAndEncodeRunnable", "Audio ReadAndEncodeRunnable start");

            do {

                // Example: if paused from 10 s to 13 s of nanoTime, pauseTimeShift is
                // 3,000,000,000, so the next timestamp continues near where it stopped instead of
                // jumping 3 s ahead.
                audioPresentationTimeNs = (System.nanoTime() - pauseTimeShift) / 1000;

                byte[] data = readFromRecorder();

                if (data != null) {
                    enqueueData(data, audioPresentationTimeNs);
                }

                // Drained once per pass, so finished AAC frames reach the FrameBuffer as they
                // appear.
                drainAudioCodec();

                if (pause) {

                    Log("ReadAndEncodeRunnable", "Audio ReadAndEncodeRunnable pause wait resume");

                    try {
                        synchronized (pauseAwaitObj) {
                            while (pause) {
                                pauseAwaitObj.wait();
                            }
                            // pause() stopped the recorder, so it must be restarted before the
                            // next read.
                            mAudioRecorder.startRecording();

                            Log("ReadAndEncodeRunnable", "Audio ReadAndEncodeRunnable pause restart");
                        }

                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early; recording restarts and the next pass
                        // checks pause again.
                        mAudioRecorder.startRecording();

                        Log("ReadAndEncodeRunnable", "Audio ReadAndEncodeRunnable pause restart in interrupt");
                    }

                }


            } while (!stop);

            // Done under mStateLock, so reset(), waiting on that lock, is woken by notifyAll only
            // after the recorder is released and mThread is null.
            synchronized (mStateLock){

                mAudioRecorder.release();
                mAudioRecorder = null;

                mThread = null;
                mStateLock.notifyAll();

                mState = STATE_INITIALIZED;
            }

            Log("AudioSource", "Audio ReadAndEncodeRunnable stop");
        }

        public void pause() {
            // Start of the pause, used by resumePause() to measure the paused time.
            pauseTimeNS = System.nanoTime();
            pause = true;
            mAudioRecorder.stop();
        }

        /**
         * Does nothing unless paused. Clearing the flag while holding pauseAwaitObj makes the
         * worker's wait loop see false when notified; the paused time is then added to
         * pauseTimeShift.
         */
        public void resumePause() {
            if (pause) {
                synchronized (pauseAwaitObj) {
                    pause = false;
                    pauseAwaitObj.notify();
                }
                pauseTimeShift += (System.nanoTime() - pauseTimeNS);
            }
        }

        /**
         * Wakes a paused worker first so it can leave its wait and reach the loop test; an
         * exception from stopping the recorder is printed and ignored.
         */
        public void stop() {
            resumePause();
            stop = true;
            try {
                mAudioRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads one 2048-byte chunk. A full read returns the buffer itself and a short positive
         * read returns a trimmed copy. Zero or any negative result returns null, so nothing is
         * enqueued that pass.
         */
        private byte[] readFromRecorder() {
            byte[] buffer = new byte[samples_per_frame];
            // Read data from the internal buffer and save it.
            // Read the minimum data size each time.
            int readResult = mAudioRecorder.read(buffer, 0, samples_per_frame);
            //Check for possible errors,
            if (readResult == AudioRecord.ERROR_INVALID_OPERATION
                    || readResult == AudioRecord.ERROR_BAD_VALUE
                    || readResult == AudioRecord.ERROR) {

                Log.e(TAG, "Read error");
                return null;
            }
            if (readResult < samples_per_frame) {
                return readResult > 0 ? Arrays.copyOf(buffer, readResult) : null;
            }
            return buffer;
        }


        /**
         * Queues the recorded PCM data into the encoder with the given presentation time.
         */
        private void enqueueData(byte[] data, long timestamp) {
            //get input buffer position
            int index = mAudioCodec.dequeueInputBuffer(-1);
            //a free input buffer is available
            if (index >= 0) {
                //get buffer
                ByteBuffer buffer = mAudioCodec.getInputBuffer(index);
                // data is at most 2048 bytes, within the 16384-byte KEY_MAX_INPUT_SIZE set in
                // configureAudioEncoder().
                buffer.put(data);
                //queue encoder with data
                mAudioCodec.queueInputBuffer(index, 0, data.length, timestamp, 0);
            }
        }

        /**
         * Pulls output until none is ready within 100 µs or a new format is reported; other
         * negative codes are logged and the loop tries again. Each data buffer is copied into the
         * FrameBuffer before releaseOutputBuffer hands it back to the codec.
         */
        private void drainAudioCodec() {

            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {

                int encoderStatus = mAudioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    mEncoderFormat = mAudioCodec.getOutputFormat();

                    if (mCallback != null) {
                        mCallback.OnAudioEncoderFormatChange(mEncoderFormat);
                    }

                    Log("drainAudioCodec()", "encoder output format change" + mEncoderFormat);

                    // Leaving after a format change defers any queued output to the next pass.
                    break;

                } else if (encoderStatus < 0) {
                    // let's ignore it
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);

                } else {
                    ByteBuffer outputBuffer = mAudioCodec.getOutputBuffer(encoderStatus);
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is not forwarded to the frame buffer.
                        Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        // A zero size makes the check below skip the config buffer, which is still
                        // released.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0 && mAudioFrameBuffer != null) {
                        mAudioFrameBuffer.offerBuffer(outputBuffer, bufferInfo);
                    }

                    mAudioCodec.releaseOutputBuffer(encoderStatus, false);
                }
            }
        }

    }


    private void Log(String title, String message) {

        Log.i(TAG, title + " - " + message);
    }

    /**
     * Called on the worker thread whenever the encoder reports its output format.
     */
    interface AudioSourceCallback {
        void OnAudioEncoderFormatChange(MediaFormat format);
    }

}
