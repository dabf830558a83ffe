/*
 * Mutable holder that carries one captured photo with its shot time, size and format, plus one
 * payload chosen by the constructor. The payload is a byte array, a byte array or ByteBuffer with
 * pixel and row strides, or a Bitmap with strides and a crop rectangle. Payload fields that a
 * constructor does not set stay null.
 */
package com.lanmetro.camera2lib.recorder.photo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class PhotoByteDataWrapper {
    public long shotTimeMS;
    public byte[] imageBtye;
    public Bitmap bitmap;
    public ByteBuffer byteBuffer;
    public int width;
    public int height;
    public int pixelStride;
    public int rowStride;
    /**
     * Only the Bitmap constructor sets this.
     */
    public Rect cropRec;
    public int format;

    /**
     * Leaves pixelStride and rowStride at 0 and the ByteBuffer, Bitmap and crop fields null.
     */
    public PhotoByteDataWrapper(long shotTime, int width, int height, byte[] byteArray, int format){
        this.shotTimeMS = shotTime;
        this.width = width;
        this.height = height;
        imageBtye = byteArray;
        this.format = format;
    }

    public PhotoByteDataWrapper(long shotTime, int width, int height, byte[] byteArray, int pixelStride, int rowStride, int format){
        this.shotTimeMS = shotTime;
        this.width = width;
        this.height = height;
        imageBtye = byteArray;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
        this.format = format;
    }

    /**
     * The buffer is stored by reference, so later reads or position changes on it are shared with
     * whoever created it.
     */
    public PhotoByteDataWrapper(long shotTime, int width, int height, ByteBuffer byteBuffer, int pixelStride, int rowStride, int format){
        this.shotTimeMS = shotTime;
        this.width = width;
        this.height = height;
        this.byteBuffer = byteBuffer;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
        this.format = format;
    }

    public PhotoByteDataWrapper(long shotTime, int width, int height, Bitmap bitmap, int pixelStride, int rowStride, Rect cropRec, int format){
        this.shotTimeMS = shotTime;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
        this.cropRec = cropRec;
        this.format = format;
    }
}
