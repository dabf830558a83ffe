/*
 * Captures mono 16-bit PCM from the microphone with AudioRecord, encodes it to AAC-LC at 44.1 kHz
 * with a MediaCodec encoder, and hands each encoded buffer to a FrameBuffer. Calls follow a state
 * machine: init moves UNINITIALIZED to INITIALIZED, and start launches a ReadAndEncodeRunnable
 * thread and sets RECORDING. stop asks that thread to end; the thread then releases the recorder
 * and sets STOP. reset rebuilds the recorder and encoder for another start, and release frees
 * everything. The recording thread holds stateLock for its whole loop, so the other locked methods
 * wait until it finishes, while stop takes no lock and can still reach the thread.
 */
package com.lanmetro.camera2lib.recorder.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanmetro.camera2lib.recorder.video2.FrameBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@Deprecated
public class AudioSourceController {
    private static final String TAG = "AudioSourceController";
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_STOP = 3;
    /**
     * Volatile because stop() reads it without any lock while the recording thread may be setting
     * it.
     */
    private volatile int state = STATE_UNINITIALIZED;
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_DEFAULT_BIT_RATE = 128000;
    private static final int FRAMES_PER_BUFFER = 24;
    MediaCodec audioCodec = null;
    MediaFormat audioFormat = null;
    int audioBitrate = AUDIO_DEFAULT_BIT_RATE;
    /**
     * Written on the recording thread when the encoder reports its output format.
     */
    volatile MediaFormat outputFormat = null;
    private AudioRecord audioRecorder = null;
    private int bufferSize = 0;
    private int minBufferSize = 0;
    /**
     * Used as a byte count both for each recorder read and for the buffer size calculation; with
     * 16-bit mono PCM, 2048 bytes hold 1024 samples.
     */
    private int samples_per_frame = 2048;
    private boolean audioRecorderCouldNotInitialized = false;
    FrameBuffer audioFrameBuffer = null;
    private Thread mThread = null;
    private volatile AudioSourceController.ReadAndEncodeRunnable mRunnable = null;
    private AudioSourceController.AudioSourceCallback callback = null;
    private Object stateLock = new Object();

    /**
     * Acts only from UNINITIALIZED. If the encoder cannot be created, it returns with state
     * unchanged. If the recorder fails, the encoder stays started but state stays UNINITIALIZED,
     * so a later init builds a fresh FrameBuffer and resets the existing codec.
     */
    synchronized public void init(int aBitrate, AudioSourceCallback callback) {
        synchronized (stateLock) {
            if (state != STATE_UNINITIALIZED)
                return;
            audioFrameBuffer = new FrameBuffer();
            this.audioBitrate = aBitrate;
            this.callback = callback;
            configureAudioEncoder();
            if (audioCodec == null)
                return;
            if (setUpAudioRecorder()) {
                state = STATE_INITIALIZED;
            } else {
                state = STATE_UNINITIALIZED;
            }
        }
    }

    synchronized public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Acts only from STOP: it clears buffered output and drops the finished thread so start() can
     * create a new one. It rebuilds the recorder and reconfigures the encoder only if the recorder
     * succeeds.
     */
    synchronized public void reset() {
        synchronized (stateLock) {
            if (state == STATE_STOP) {
                audioFrameBuffer.reset();

                mThread = null;
                if (setUpAudioRecorder()) {
                    configureAudioEncoder();
                    state = STATE_INITIALIZED;
                } else {
                    state = STATE_UNINITIALIZED;
                }
            }
        }
    }


    /**
     * Frees the recorder and encoder only in STOP or INITIALIZED, but always ends in
     * UNINITIALIZED. Called during recording, it waits on stateLock until the loop exits, by which
     * time state is STOP.
     */
    synchronized public void release() {
        synchronized (stateLock) {
            if (state == STATE_STOP || state == STATE_INITIALIZED) {
                try {
                    if (audioRecorder != null) {
                        audioRecorder.release();
                        audioRecorder = null;
                    }
                    if (audioCodec != null) {
                        audioCodec.stop();
                        audioCodec.release();
                        audioCodec = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            state = STATE_UNINITIALIZED;
        }

    }

    /**
     * An existing codec is reset so it can be configured again; otherwise a new encoder is
     * created. If creation throws, audioCodec stays null and nothing is configured, which init
     * checks for.
     */
    private void configureAudioEncoder() {
        audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        if (audioCodec != null)
            audioCodec.reset();
        else {
            try {
                audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioCodec.start();

    }

    private boolean setUpAudioRecorder() {
        minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // 24 reads of 2048 bytes give 49152 bytes. If the platform minimum is larger, it is
        // rounded up to whole 2048-byte blocks and doubled: a minimum of 60000 gives (29 + 1) *
        // 2048 * 2 = 122880.
        bufferSize = FRAMES_PER_BUFFER * samples_per_frame;
        if (bufferSize < minBufferSize) {
            bufferSize = ((minBufferSize / samples_per_frame) + 1) * samples_per_frame * 2;
        }
        audioRecorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        // A recorder that failed to initialize is released at once, so the field is left null.
        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
            return true;
        else {
            audioRecorder.release();
            audioRecorder = null;
            return false;
        }
    }

    /**
     * Acts only from INITIALIZED and only when no thread exists; the new thread blocks on
     * stateLock until this method returns.
     */
    synchronized public void start() {
        synchronized (stateLock) {
            if (state != STATE_INITIALIZED)
                return;
            if (mThread == null) {
                mRunnable = new ReadAndEncodeRunnable();
                mThread = new Thread(mRunnable);
                mThread.start();
                state = STATE_RECORDING;
            }
        }
    }

    /**
     * Takes no lock, because the recording thread keeps stateLock until it sees the stop flag;
     * state becomes STOP later, on that thread.
     */
    public void stop() {
        if (state != STATE_RECORDING)
            return;
        if (mRunnable != null)
            mRunnable.stop();
    }

    /**
     * Each pass reads one chunk of PCM, queues it to the encoder and drains whatever encoded
     * output is ready.
     */
    private class ReadAndEncodeRunnable implements Runnable {
        public volatile boolean stop = false;
        private long audioPresentationTimeNs = 0;
        /**
         * Output dequeue timeout in microseconds, as MediaCodec.dequeueOutputBuffer expects.
         */
        private long TIMEOUT_USEC = 100;

        public void run() {
            synchronized (stateLock) {
                audioRecorder.startRecording();
                Log.i(TAG, "HK0313 Audio ReadAndEncodeRunnable start");
                for (; ; ) {
                    // System.nanoTime divided by 1000 gives microseconds, the unit of MediaCodec
                    // presentation times; the time is taken before the read.
                    audioPresentationTimeNs = System.nanoTime() / 1000L;
                    byte[] audioBytes = readFromRecorder();
                    if (audioBytes != null) {
                        enqueueData(audioBytes, audioPresentationTimeNs);
                    }

                    drainAudioCodec();

                    // The flag is checked only after a full read, queue and drain pass, so one
                    // more pass runs after stop() is called.
                    if (stop)
                        break;
                }

                // Only the recorder is released here; the encoder stays configured for reset() or
                // release().
                audioRecorder.release();
                audioRecorder = null;
                state = STATE_STOP;
                Log.i(TAG, "HK0313 Audio ReadAndEncodeRunnable stop");
            }

        }

        public void stop() {
            stop = true;
            try {
                audioRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        /**
         * The three listed error codes yield null, so nothing is queued. A short read is trimmed
         * so the encoder gets only valid bytes; for example, 1500 read bytes give a 1500-byte
         * array.
         */
        private byte[] readFromRecorder() {
            byte[] audioBytes = new byte[samples_per_frame];
            int len = audioRecorder.read(audioBytes, 0, samples_per_frame);
            if (len == AudioRecord.ERROR_BAD_VALUE || len == AudioRecord.ERROR_INVALID_OPERATION || len == AudioRecord.ERROR) {
                Log.e(TAG, "Read error");
                audioBytes = null;
            } else if (len >= 0 && len < samples_per_frame) {
                audioBytes = Arrays.copyOf(audioBytes, len);
            }
            return audioBytes;
        }

        private void enqueueData(byte[] audioBytes, long pts) {
            // A timeout of -1 waits without limit for a free input buffer.
            int index = audioCodec.dequeueInputBuffer(-1);
            if (index >= 0) {
                ByteBuffer inputBuffer = audioCodec.getInputBuffer(index);
                inputBuffer.put(audioBytes);
                audioCodec.queueInputBuffer(index, 0, audioBytes.length, pts, 0);
            }
        }

        /**
         * Loops until no output is ready within TIMEOUT_USEC. A format change is stored, passed to
         * the callback and ends this drain early, leaving further output for the next pass. Other
         * negative codes are logged and the loop continues.
         */
        private void drainAudioCodec() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                int index = audioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = audioCodec.getOutputFormat();
                    if (callback != null) {
                        callback.OnAudioEncoderFormatChange(outputFormat);
                    }
                    Log.d(TAG, "encoder output format changed: " + outputFormat);
                    return;
                } else if (index < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            index);
                } else { // index >= 0
                    ByteBuffer encoderBuffer = audioCodec.getOutputBuffer(index);
                    if (encoderBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + index +
                                " was null");
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data is delivered with the output format; ignore it here.
                        Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        // Zeroing the size keeps the config buffer out of audioFrameBuffer while
                        // it is still released below.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        audioFrameBuffer.offerBuffer(encoderBuffer, bufferInfo);
                    }

                    // Every dequeued output buffer is returned to the codec, whether or not it was
                    // offered.
                    audioCodec.releaseOutputBuffer(index, false);
                }
            }
        }

    }

    public FrameBuffer getAudioFrameBuffer() {
        return audioFrameBuffer;
    }

    /**
     * Called on the recording thread when the encoder announces its output format.
     */
    interface AudioSourceCallback {
        void OnAudioEncoderFormatChange(MediaFormat format);
    }
}
