/*
 * Checks which encoded video and audio samples a MuxerWrapper accepts, judged by timestamp,
 * key-frame flag and pause state. The helpers start a wrapper in the app cache folder with one
 * video and one audio format, then feed it 4-byte video samples. One test runs a part with a cut
 * interval of 2 through its sync frames and audio cutoff. The other pauses a whole file (cut
 * interval 0) and checks that it resumes at the next sync frame. Each test stops its wrapper at
 * the end.
 */
package com.lanmetro.camera2lib.recorder.video2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MuxerWrapperTest {

    /**
     * Makes a 4-byte sample at offset 0 whose time is in microseconds; sync sets the key-frame
     * flag, and otherwise the flags stay 0.
     */
    private static MediaCodec.BufferInfo sample(long ptsUs, boolean sync) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 4, ptsUs, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        return info;
    }

    private static MuxerWrapper startedPart(int cutInterval) throws Exception {
        String folder = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        // The last argument is the cut interval: the tests pass 2 for a part that must end and 0
        // for a whole file.
        MuxerWrapper part = new MuxerWrapper(folder, "rec-1.mp4", 0, 1, cutInterval);
        part.start(MediaFormat.createVideoFormat("video/avc", 320, 240), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        return part;
    }

    private static void writeVideo(MuxerWrapper part, long ptsUs, boolean sync) {
        part.writeSampleDataToVideoTrack(ByteBuffer.allocate(4), sample(ptsUs, sync));
    }

    @Test
    public void partEndsAtItsCutIntervalWithAudioUpToItsVideo() throws Exception {
        MuxerWrapper part = startedPart(2);
        writeVideo(part, 0, false);
        // A first frame without the key-frame flag leaves the part empty.
        assertFalse("a part starts at a sync frame", part.hasData());
        writeVideo(part, 100, true);
        writeVideo(part, 133, false);
        writeVideo(part, 1100, true);
        writeVideo(part, 1133, false);
        assertTrue(part.hasData());
        assertTrue(part.canWriteVideo(sample(1166, false)));
        assertFalse(part.isReachSyncFrameLimitation());

        // The sync frames at 100 and 1100 were written, so with an interval of 2 the third one, at
        // 2100, is refused and sets the limit flag.
        assertFalse("the third sync frame opens the next part", part.canWriteVideo(sample(2100, true)));
        assertTrue(part.isReachSyncFrameLimitation());
        assertTrue(part.canWriteAudio(sample(1100, false)));
        // The last video written was at 1133, so audio at 1100 fits and audio at 1200 does not.
        assertFalse("audio past the last video frame waits", part.canWriteAudio(sample(1200, false)));
        part.stop();
    }

    @Test
    public void videoResumesAtSyncFrameAfterPause() throws Exception {
        MuxerWrapper file = startedPart(0);
        writeVideo(file, 100, true);
        file.markPause();
        writeVideo(file, 200, false);
        // After the pause, the non-sync frame at 200 does not resume video, so audio at 150 is
        // still refused.
        assertFalse("a frame before the resumed sync frame is dropped", file.canWriteAudio(sample(150, false)));
        writeVideo(file, 300, true);
        // Writing the sync frame at 300 resumes video, and audio at 250 is then accepted.
        assertTrue(file.canWriteAudio(sample(250, false)));
        assertTrue("a whole file never ends at a sync frame", file.canWriteVideo(sample(400, true)));
        file.stop();
    }
}
