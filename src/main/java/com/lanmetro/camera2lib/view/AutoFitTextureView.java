/*
 * Sizes a TextureView to a given width:height ratio. setAspectRatio stores the ratio and asks for
 * a new layout. onMeasure then fits the largest box of that ratio inside the space the parent
 * offers, or takes the whole space while no ratio is set.
 */
package com.lanmetro.camera2lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Preview view that keeps the aspect ratio it is given, as large as its space allows.
 */
public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part means no ratio has been set yet, and this branch also keeps the
        // divisions below from dividing by zero.
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
