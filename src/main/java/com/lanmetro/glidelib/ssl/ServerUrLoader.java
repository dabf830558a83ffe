/*
 * A Glide model loader that fetches an image for a ServerUrlWrapper over HttpURLConnection.
 * buildLoadData keys the result by the wrapper's cache name and creates a Fetcher with Glide's
 * timeout option. The Fetcher opens the connection, applies the certificate settings from
 * HttpRequestSSLUtil for HTTPS using the wrapper's server id and this loader's verifier state,
 * sends the wrapper's headers, and hands the body to Glide when the status is 2xx. cleanup then
 * closes the stream and disconnects. The Factory passes its context and verifier state on to each
 * loader it builds.
 */
package com.lanmetro.glidelib.ssl;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Loads a ServerUrlWrapper over HTTP or HTTPS. An HTTPS connection checks the NAS's certificate
 * through HttpRequestSSLUtil, starting from the given verifier state.
 */
public class ServerUrLoader implements ModelLoader<ServerUrlWrapper, InputStream> {
    private final Context mContext;
    /**
     * Given to each HttpRequestSSLUtil before that object configures a connection.
     */
    private final int mVerifierState;

    public ServerUrLoader(Context context, int verifierState) {
        mContext = context;
        mVerifierState = verifierState;
    }

    @Override
    public LoadData<InputStream> buildLoadData(ServerUrlWrapper model, int width, int height, Options options) {
        // The cache key is the cache name, not the URL, so the same image under a changed URL
        // finds the same cache entry. The timeout comes from Glide's timeout option and falls back
        // to that option's default when unset.
        return new LoadData<>(new ObjectKey(model.cacheName), new Fetcher(model, options.get(HttpGlideUrlLoader.TIMEOUT)));
    }

    @Override
    public boolean handles(ServerUrlWrapper model) {
        return true;
    }

    /**
     * An inner class rather than a static one, so it can read the loader's context and verifier
     * state.
     */
    private class Fetcher implements DataFetcher<InputStream> {
        private final ServerUrlWrapper mModel;
        private final int mTimeout;
        /**
         * The connection and the stream are kept in fields so that cleanup, which Glide calls
         * after using the data, can close them.
         */
        private HttpURLConnection mConnection;
        private InputStream mStream;

        Fetcher(ServerUrlWrapper model, int timeout) {
            mModel = model;
            mTimeout = timeout;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                mConnection = (HttpURLConnection) new URL(mModel.url).openConnection();
                // The SSL settings must be in place before getResponseCode, because that call is
                // what opens the connection.
                if (mConnection instanceof HttpsURLConnection) {
                    HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(mContext, mModel.serverId);
                    sslUtil.setVerifierState(mVerifierState);
                    sslUtil.setConnectionInfo((HttpsURLConnection) mConnection);
                }
                if (mModel.headers != null) {
                    for (Map.Entry<String, String> header : mModel.headers.entrySet()) {
                        mConnection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // The same value bounds both connecting and each read.
                mConnection.setConnectTimeout(mTimeout);
                mConnection.setReadTimeout(mTimeout);
                int status = mConnection.getResponseCode();
                // Integer division sorts by status class: 200 and 206 give 2 and pass, while 304
                // gives 3 and fails with the server's message and status.
                if (status / 100 != 2) {
                    callback.onLoadFailed(new HttpException(mConnection.getResponseMessage(), status));
                    return;
                }
                mStream = mConnection.getInputStream();
                // The stream is handed over still open; Glide reads it before it calls cleanup.
                callback.onDataReady(mStream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // A failure to close is swallowed so that the disconnect below still runs.
            try {
                if (mStream != null) {
                    mStream.close();
                }
            } catch (IOException e) {
                // nothing left to release
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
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
            return DataSource.REMOTE;
        }
    }

    public static class Factory implements ModelLoaderFactory<ServerUrlWrapper, InputStream> {
        private final Context mContext;
        private final int mVerifierState;

        public Factory(Context context, int verifierState) {
            mContext = context;
            mVerifierState = verifierState;
        }

        @Override
        public ModelLoader<ServerUrlWrapper, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ServerUrLoader(mContext, mVerifierState);
        }

        @Override
        public void teardown() {
        }
    }
}
