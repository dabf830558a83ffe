/*
 * A Glide model loader that turns a File into a stream of the thumbnail stored in its EXIF data.
 * buildLoadData pairs a cache key made from the File with a Fetcher, which reads the thumbnail
 * bytes through ExifInterface and hands them to Glide as an in-memory stream. A file with no
 * thumbnail, or one that cannot be read, reports a load failure instead. The Factory gives Glide
 * instances of this loader.
 */
package com.lanmetro.glidelib.embedded;

import android.media.ExifInterface;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the preview image embedded in a file's EXIF data, such as the one a RAW photo carries.
 * Glide tries it for a file that its own loaders could not show.
 */
public class EmbeddedImageFileLoader implements ModelLoader<File, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(File model, int width, int height, Options options) {
        // The key is the File itself, so requests for the same path share cached results.
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(File model) {
        // Accepts every file; whether a file has a thumbnail is learned only when the fetcher
        // runs.
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final File mFile;

        Fetcher(File file) {
            mFile = file;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                // getThumbnail returns the embedded thumbnail as bytes, or null when the EXIF data
                // holds none.
                byte[] image = new ExifInterface(mFile.getAbsolutePath()).getThumbnail();
                if (image == null) {
                    callback.onLoadFailed(new FileNotFoundException("No embedded image in " + mFile));
                } else {
                    // The bytes are already in memory, which is why cleanup and cancel have
                    // nothing to release.
                    callback.onDataReady(new ByteArrayInputStream(image));
                }
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide that the data came from the device itself.
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<File, InputStream> {
        @Override
        public ModelLoader<File, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new EmbeddedImageFileLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
