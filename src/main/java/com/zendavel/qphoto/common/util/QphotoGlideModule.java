/*
 * Registers the app's Glide components: a loader for server URL wrappers, SVG decoding and
 * transcoding, and loaders for device icons and for images embedded in files. Glide calls
 * registerComponents while it initializes, before it serves requests.
 */
package com.zendavel.qphoto.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;
import com.zendavel.deviceicon.imp.IconData;
import com.zendavel.qphoto.QphotoApplication;
import com.lanmetro.glidelib.embedded.EmbeddedImageFileLoader;
import com.lanmetro.glidelib.ssl.ServerUrLoader;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;
import com.lanmetro.glidelib.svg.DeviceIconModelLoaderFactory;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;
import com.lanmetro.glidelib.svg.IconDataModelLoaderFactory;
import com.lanmetro.glidelib.svg.SvgBitmapDrawableTranscoder;
import com.lanmetro.glidelib.svg.SvgDecoder;
import com.lanmetro.glidelib.svg.SvgDrawableTranscoder;

import java.io.File;
import java.io.InputStream;

@GlideModule
public class QphotoGlideModule extends AppGlideModule {

    /**
     * Returning false stops Glide from reading modules declared in the manifest, so components
     * come from annotated modules such as this one.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend puts this loader ahead of any other for ServerUrlWrapper models. The append
        // calls below add their loaders after existing ones, so the built-in File loaders get the
        // first try for File models.
        registry.prepend(ServerUrlWrapper.class, InputStream.class, new ServerUrLoader.Factory(QphotoApplication.getQphotoApplicationContext(), 2));
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .register(SVG.class, BitmapDrawable.class, new SvgBitmapDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder())
                .append(IconData.class , InputStream.class , new IconDataModelLoaderFactory())
                .append(DeviceIconModelNameWrapper.class, InputStream.class, new DeviceIconModelLoaderFactory())
                .append(File.class, InputStream.class, new EmbeddedImageFileLoader.Factory())
        ;
    }
}
