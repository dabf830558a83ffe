/*
 * Static helpers convert camera frame data between layouts: packed RGBA bytes or buffers into
 * ARGB_8888 bitmaps, YUV_420_888 planes into semi-planar or planar byte arrays, and NV21 into
 * JPEG. The I420 converter builds on YUV_420_888toNV and then reorders its chroma in place.
 * YUV_420_888toSemiPlanar pulls each plane through planeBytes, then hands it to copyRotated, which
 * applies the rotation and honours the plane strides. YUV_420_888toNV and planeBytes read with
 * ByteBuffer.get, which advances buffer positions, so a second read of the same buffers finds less
 * data.
 */
package com.lanmetro.camera2lib.recorder.photo;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ImageUtil {
    /**
     * YuvImage gets null strides, so rows are taken as tightly packed at width bytes. The whole
     * frame is compressed, and quality must lie in 0..100.
     */
    public static byte[] NV21toJPEG(byte[] nv21, int width, int height, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        return out.toByteArray();
    }

    public static Bitmap RGBA8888toBitmap(byte[] rgba, int width, int height, int rowStride, int pixelStride){
        // rowPadding is the spare bytes at the end of each source row. For example, width 4,
        // pixelStride 4 and rowStride 20 give 4 bytes skipped after every row.
        int index = 0, rowPadding = rowStride - pixelStride * width;
        int r, g, b, a;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bytes are read in R, G, B, A order and packed into the ARGB int that setPixel
                // expects. Masking with 0xFF stops sign extension of byte values above 127.
                r = (rgba[index] & 0xFF) << 16;
                g = (rgba[index + 1] & 0xFF) << 8;
                b = (rgba[index + 2] & 0xFF);
                a = (rgba[index + 3] & 0xFF) << 24;
                bitmap.setPixel(x, y, a | r | g | b);
                index += pixelStride;
            }
            index += rowPadding;
        }
        return bitmap;
    }

    public static Bitmap RGBA8888toBitmap(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride){
        int rowPadding = rowStride - pixelStride * width;
        // The padding becomes whole extra pixels, so the bitmap's row length equals rowStride and
        // copyPixelsFromBuffer can copy the buffer as it is. For example, width 1080, pixelStride
        // 4 and rowStride 4352 give padding 32 and p 8, so the bitmap is 1088 wide and keeps the
        // padding columns on its right.
        int p = rowPadding / pixelStride;
        Bitmap resultBitmap = Bitmap.createBitmap(width + p, height, Bitmap.Config.ARGB_8888);
        resultBitmap.copyPixelsFromBuffer(buffer);
        return resultBitmap;
    }

    public static byte[] YUV_420_888toNV(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, boolean isNV21){
        // The output size is the sum of whatever each buffer still holds, so it follows the
        // planes' own layout rather than width and height.
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        //可用size計算出正確的資料大小
        byte[] nv21 = new byte[ySize + uSize + vSize];
        //NV21 = YUV_420_888 Y+V+U
        yBuffer.get(nv21, 0, ySize);
        // isNV21 appends the whole V buffer before the whole U buffer; otherwise U comes first.
        if (isNV21){
            vBuffer.get(nv21, ySize, vSize);
            uBuffer.get(nv21, ySize+vSize, uSize);
        } else {
            uBuffer.get(nv21, ySize, uSize);
            vBuffer.get(nv21, ySize + uSize, vSize);
        }
        return nv21;
    }

    public static byte[] YUV_420_888toI420SemiPlanar(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height, boolean needVUOrder){
        // needVUOrder is passed as isNV21, so V is appended before U when it is set.
        byte[] nv = YUV_420_888toNV(yBuffer, uBuffer, vBuffer, needVUOrder);
        int frameSize = width * height;
        if (needVUOrder){
            byte[] uData = new byte[width*height*3/2];
            // Splits the chroma bytes after the luma into two quarter-frame blocks, with
            // odd-offset bytes first and even-offset bytes second. For chroma a0 b0 a1 b1 this
            // yields b0 b1 a0 a1; only frameSize/2 bytes are written back.
            for (int i = 0; i < frameSize/4; i++) {
                uData[i] = nv[i * 2 + frameSize + 1];
                uData[frameSize / 4 + i] = nv[i * 2 + frameSize];
            }
            System.arraycopy(uData, 0, nv, frameSize, frameSize/2);
        } else {
            byte temp;
            // swap chroma vector
            for (int j = frameSize; j < nv.length; j += 2) {
                temp = nv[j];
                nv[j] = nv[j + 1];
                nv[j + 1] = temp;
            }
        }
        return nv;
    }

    /**
     * Copies a YUV_420_888 frame into one semi-planar array (NV21 with vuOrder, else NV12), turned
     * clockwise by rotation (0, 90, 180 or 270); 90 and 270 swap width and height. Row and pixel
     * strides of the planes are honoured.
     */
    public static byte[] YUV_420_888toSemiPlanar(Image image, int rotation, boolean vuOrder) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean swap = rotation == 90 || rotation == 270;
        // Only the output width changes with rotation, because copyRotated derives the height from
        // it. The total size width*height*3/2 is the same either way.
        int outWidth = swap ? height : width;
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        byte[] y = planeBytes(planes[0]);
        byte[] u = planeBytes(planes[1]);
        byte[] v = planeBytes(planes[2]);
        copyRotated(y, planes[0].getRowStride(), planes[0].getPixelStride(), width, height, rotation, out, 0, outWidth, 1);
        // Chroma is half size in both directions and is interleaved after the luma. With step 2
        // the two chroma planes land on alternate bytes: the first at chromaStart, the second one
        // byte later. vuOrder decides whether V or U takes the first slot.
        int chromaStart = width * height;
        copyRotated(vuOrder ? v : u, planes[1].getRowStride(), planes[1].getPixelStride(), width / 2, height / 2, rotation, out, chromaStart, outWidth / 2, 2);
        copyRotated(vuOrder ? u : v, planes[2].getRowStride(), planes[2].getPixelStride(), width / 2, height / 2, rotation, out, chromaStart + 1, outWidth / 2, 2);
        return out;
    }

    /**
     * Copies the plane's remaining bytes and advances its buffer position.
     */
    private static byte[] planeBytes(Image.Plane plane) {
        ByteBuffer buffer = plane.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Output pixel (ox, oy) of the turned plane is source pixel (sx, sy); outStep is 2 for the
     * interleaved chroma.
     */
    private static void copyRotated(byte[] src, int rowStride, int pixelStride, int width, int height, int rotation,
                                    byte[] out, int outOffset, int outWidth, int outStep) {
        // outHeight follows from the pixel count. For example, a 4x2 plane turned 90 with outWidth
        // 2 gives outHeight 4.
        int outHeight = width * height / outWidth;
        for (int oy = 0; oy < outHeight; oy++) {
            // Each output row spans outWidth*outStep bytes, so chroma rows leave room for the
            // other interleaved chroma plane.
            int outIndex = outOffset + oy * outWidth * outStep;
            for (int ox = 0; ox < outWidth; ox++, outIndex += outStep) {
                int sx, sy;
                switch (rotation) {
                    // For 90, output (0,0) reads source (0, height-1), the bottom-left pixel,
                    // which gives a clockwise turn.
                    case 90:
                        sx = oy;
                        sy = height - 1 - ox;
                        break;
                    case 180:
                        sx = width - 1 - ox;
                        sy = height - 1 - oy;
                        break;
                    case 270:
                        sx = width - 1 - oy;
                        sy = ox;
                        break;
                    // 0 and any unlisted value copy without rotation.
                    default:
                        sx = ox;
                        sy = oy;
                        break;
                }
                // The source offset applies the plane's row and pixel strides, so padding bytes
                // and interleaved neighbours are skipped.
                out[outIndex] = src[sy * rowStride + sx * pixelStride];
            }
        }
    }
}
