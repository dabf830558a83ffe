/*
 * Copies one encoded frame out of a codec buffer into a new heap buffer with its own BufferInfo,
 * so the frame stays valid after the source buffer is released.
 */
package com.lanmetro.camera2lib.recorder.video2;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class ByteBufferWrapper {


    private ByteBuffer buffer = null;
    private MediaCodec.BufferInfo bufferInfo = null;

    public ByteBufferWrapper(ByteBuffer data, MediaCodec.BufferInfo info) {

        // Copies from the source position to its limit, advancing the source position. The copy
        // keeps position 0, offset 0 and a size equal to the copied bytes, plus the original flags
        // and timestamp.
        int size = data.limit() - data.position();
        ByteBuffer temp = ByteBuffer.allocate(size);
        data.get(temp.hasArray() ? temp.array() : null, 0, size);

        buffer = temp;

        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.flags = info.flags;
        bufferInfo.size = size;
        bufferInfo.offset = 0;
        bufferInfo.presentationTimeUs = info.presentationTimeUs;
    }

    public void release() {

        buffer = null;
        bufferInfo = null;
    }

    public ByteBuffer getBuffer() {

        return buffer;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }
}
