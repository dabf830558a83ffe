/*
 * Supplies request builders typed as GlideRequest instead of Glide's base builder, so each entry
 * point can be chained with the app's own request options. Each method hands off to RequestManager
 * and casts the result. The casts hold because the superclass creates its builders through as(),
 * which this class overrides to build a GlideRequest. Default options set here pass through
 * setRequestOptions, which turns them into GlideOptions before the superclass stores them.
 */
package com.zendavel.qphoto.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Glide's RequestManager builds its typed builders by calling as(), so creating a GlideRequest
     * here is what lets the casts in the methods below succeed.
     */
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest(this.glide, this, resourceClass, this.context);
    }

    /**
     * Merges the given options into the existing defaults. It is synchronized like the superclass
     * method because later requests from this manager read those defaults.
     */
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions requestOptions) {
        GlideRequests requests = (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
        return requests;
    }

    /**
     * Replaces the defaults outright rather than merging them. The superclass passes the new
     * options through setRequestOptions below.
     */
    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions requestOptions) {
        GlideRequests requests = (GlideRequests) super.setDefaultRequestOptions(requestOptions);
        return requests;
    }

    /**
     * The listener joins the defaults for requests started from this manager. The superclass
     * returns this same instance, so calls can be chained.
     */
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        GlideRequests requests = (GlideRequests) super.addDefaultRequestListener(listener);
        return requests;
    }

    public GlideRequest<Bitmap> asBitmap() {
        GlideRequest request = (GlideRequest) super.asBitmap();
        return request;
    }

    public GlideRequest<GifDrawable> asGif() {
        GlideRequest request = (GlideRequest) super.asGif();
        return request;
    }

    public GlideRequest<Drawable> asDrawable() {
        GlideRequest request = (GlideRequest) super.asDrawable();
        return request;
    }

    /**
     * Each load overload resolves to a Drawable request, because the superclass calls asDrawable()
     * before load().
     */
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        GlideRequest request = (GlideRequest) super.load(bitmap);
        return request;
    }

    public GlideRequest<Drawable> load(Drawable drawable) {
        GlideRequest request = (GlideRequest) super.load(drawable);
        return request;
    }

    public GlideRequest<Drawable> load(String string) {
        GlideRequest request = (GlideRequest) super.load(string);
        return request;
    }

    public GlideRequest<Drawable> load(Uri uri) {
        GlideRequest request = (GlideRequest) super.load(uri);
        return request;
    }

    public GlideRequest<Drawable> load(File file) {
        GlideRequest request = (GlideRequest) super.load(file);
        return request;
    }

    public GlideRequest<Drawable> load(Integer resourceId) {
        GlideRequest request = (GlideRequest) super.load(resourceId);
        return request;
    }

    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        GlideRequest request = (GlideRequest) super.load(url);
        return request;
    }

    public GlideRequest<Drawable> load(byte[] bytes) {
        GlideRequest request = (GlideRequest) super.load(bytes);
        return request;
    }

    public GlideRequest<Drawable> load(Object model) {
        GlideRequest request = (GlideRequest) super.load(model);
        return request;
    }

    /**
     * downloadOnly, download and asFile yield the File holding the loaded data rather than a
     * decoded image.
     */
    public GlideRequest<File> downloadOnly() {
        GlideRequest request = (GlideRequest) super.downloadOnly();
        return request;
    }

    public GlideRequest<File> download(Object model) {
        GlideRequest request = (GlideRequest) super.download(model);
        return request;
    }

    public GlideRequest<File> asFile() {
        GlideRequest request = (GlideRequest) super.asFile();
        return request;
    }

    /**
     * Stored defaults must be GlideOptions so GlideRequest can apply them. A plain RequestOptions
     * is copied into a fresh GlideOptions via apply(), while one that is already a GlideOptions is
     * stored as given.
     */
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions((new GlideOptions()).apply(requestOptions));
        }

    }
}
