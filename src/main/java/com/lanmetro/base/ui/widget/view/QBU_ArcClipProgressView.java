/*
 * Draws a clockwise ring that starts at the top, with the share of the circle set by a progress
 * from 0 to 100. setProgress sets the value directly, and doCyclingAnimationIn sweeps it once from
 * 0 to 100 at an even rate over the given time. Each call cancels any sweep in progress, so only
 * the latest source changes mProgress.
 */
package com.lanmetro.base.ui.widget.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills clockwise with a progress in percent; doCyclingAnimationIn fills it once over
 * the given time (the interval of one burst shot).
 */
public class QBU_ArcClipProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress = 0;
    private ValueAnimator mAnimator;

    public QBU_ArcClipProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
    }

    public void setProgress(int percentage) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Out-of-range input is clamped, so 150 draws a full ring and -5 draws nothing.
        mProgress = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    public void doCyclingAnimationIn(long interval) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0, 100);
        mAnimator.setDuration(interval);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one twelfth of the shorter side, so a 120×96 view draws an 8-pixel stroke.
        // The bounds are inset by the full stroke so the line stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // A sweep of 360 × progress / 100 means that 25 gives 90 degrees, a quarter ring from the
        // top (-90).
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
