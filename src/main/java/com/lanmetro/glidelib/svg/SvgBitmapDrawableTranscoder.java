/*
 * Converts a parsed SVG into a BitmapDrawable. The SVG is recorded as a Picture, which is drawn
 * onto a new ARGB_8888 bitmap of the picture's size.
 */
package com.lanmetro.glidelib.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * Draws an SVG document, at its own size, into a bitmap.
 */
public class SvgBitmapDrawableTranscoder implements ResourceTranscoder<SVG, BitmapDrawable> {
    @Override
    public Resource<BitmapDrawable> transcode(Resource<SVG> toTranscode, Options options) {
        Picture picture = toTranscode.get().renderToPicture();
        // Each side is at least 1 pixel, because createBitmap rejects a width or height of 0; an
        // SVG with no size still yields a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, picture.getWidth()), Math.max(1, picture.getHeight()), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        return new SimpleResource<>(new BitmapDrawable(Resources.getSystem(), bitmap));
    }
}
