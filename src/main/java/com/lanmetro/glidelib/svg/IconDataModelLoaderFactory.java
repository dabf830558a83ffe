/*
 * Builds a loader that fetches an icon's bytes with Glide's own HttpUrlFetcher from the URL in its
 * IconData, and caches the result under that URL.
 */
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.deviceicon.imp.IconData;

import java.io.InputStream;

/** Loads a device icon (an SVG or a bitmap) from the address its IconData holds. */
public class IconDataModelLoaderFactory implements ModelLoaderFactory<IconData, InputStream> {
    /**
     * Milliseconds, used by the fetcher as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public ModelLoader<IconData, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<IconData, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(IconData model, int width, int height, Options options) {
                GlideUrl url = new GlideUrl(model.getUrl());
                return new LoadData<>(new ObjectKey(model.getUrl()), new HttpUrlFetcher(url, TIMEOUT_MS));
            }

            @Override
            public boolean handles(IconData model) {
                // A null or empty URL is refused here, so Glide does not call buildLoadData for
                // such a model.
                return model.getUrl() != null && !model.getUrl().isEmpty();
            }
        };
    }

    @Override
    public void teardown() {
    }
}
