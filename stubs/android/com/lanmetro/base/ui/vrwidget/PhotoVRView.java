/*
 * Stand-in for the base UI library's PhotoVRView, a wrapper of the VR SDK's panorama widget
 * (com.google.vr sdk-panowidget, which the registry does not serve). It renders no sphere: the
 * 360-degree image is shown flat, twice side by side in cardboard mode. Display modes as the VR
 * SDK numbers them: 1 embedded, 3 cardboard.
 */
package com.lanmetro.base.ui.vrwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmetro.debugtools.DebugLog;

import java.io.InputStream;
import java.net.URL;

public class PhotoVRView extends LinearLayout {

    public interface OnPhotoVRListener {
        void onPhotoVRLoadSuccess();

        void onPhotoVRLoadError(String message);

        void onPhotoVRClick();

        void onPhotoVRDisplayModeChanged(int mode);
    }

    private static final int MODE_EMBEDDED = 1;
    private static final int MODE_CARDBOARD = 3;

    private final ImageView mLeftEye;
    private final ImageView mRightEye;
    private OnPhotoVRListener mListener = null;
    private int mDisplayMode = MODE_EMBEDDED;
    private Thread mLoader = null;

    public PhotoVRView(Context context) {
        this(context, null);
    }

    public PhotoVRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mLeftEye = eye(context);
        mRightEye = eye(context);
        mRightEye.setVisibility(GONE);
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onPhotoVRClick();
            }
        });
    }

    private ImageView eye(Context context) {
        ImageView eye = new ImageView(context);
        eye.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(eye, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return eye;
    }

    public void setOnPhotoVRListener(OnPhotoVRListener listener) {
        mListener = listener;
    }

    /** Loads a file path or an http(s) URL. */
    public void loadImage(String location) {
        if (mLoader != null) {
            mLoader.interrupt();
        }
        mLoader = new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (location.startsWith("http")) {
                    try (InputStream in = new URL(location).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(location);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            final Bitmap image = bitmap;
            if (!Thread.currentThread().isInterrupted()) {
                post(() -> showImage(image));
            }
        });
        mLoader.start();
    }

    private void showImage(Bitmap image) {
        mLeftEye.setImageBitmap(image);
        mRightEye.setImageBitmap(image);
        if (mListener != null) {
            if (image != null) {
                mListener.onPhotoVRLoadSuccess();
            } else {
                mListener.onPhotoVRLoadError("image cannot be decoded");
            }
        }
    }

    public boolean isCardboardMode() {
        return mDisplayMode == MODE_CARDBOARD;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void enableCardboardMode(boolean enable) {
        mDisplayMode = enable ? MODE_CARDBOARD : MODE_EMBEDDED;
        mRightEye.setVisibility(enable ? VISIBLE : GONE);
        if (mListener != null) {
            mListener.onPhotoVRDisplayModeChanged(mDisplayMode);
        }
    }

    /**
     * Empty in this stub, as is pauseRendering below, because nothing is rendered. The VR SDK's
     * panorama widget resumes and pauses its rendering here.
     */
    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        if (mLoader != null) {
            mLoader.interrupt();
            mLoader = null;
        }
        mLeftEye.setImageDrawable(null);
        mRightEye.setImageDrawable(null);
    }
}
