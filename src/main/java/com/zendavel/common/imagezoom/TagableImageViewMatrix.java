/*
 * Shows a drawable through a matrix built in two parts. The fit part is rebuilt whenever the
 * drawable, view size, turn or fit mode changes. The zoom-and-pan part is changed by touch
 * gestures, in view coordinates. applyMatrix joins the two into the draw matrix, nudges the
 * zoom-and-pan part so the image leaves no gap it could cover, and hands the result to the image
 * view. onDraw reuses that same draw matrix to frame the tagged areas. Zoom stays between 1 and 4
 * times the fitted size, and each change of it is reported to the zoom listener.
 */
package com.zendavel.common.imagezoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

/**
 * An image view that fits its image to the view (turned by quarter turns), zooms with a pinch or
 * a double tap, pans a zoomed image, and can frame tagged areas of the image with their names.
 */
public class TagableImageViewMatrix extends AppCompatImageView {

    public interface OnZoomChangeListener {
        /** @param scale 1 when the image is fitted, more when zoomed in */
        void onZoomChange(float scale);
    }

    public interface PostOnTouchListener {
        /**
         * A tap that is not part of a drag or pinch.
         *
         * @param isTop         the tap was in the upper half of the view
         * @param isDoubleClick the tap was the second of a double tap
         */
        void onSingleTabConfirm(boolean isTop, boolean isDoubleClick);
    }

    /**
     * Upper bound for zoomBy, as a multiple of the fitted size; the lower bound is 1.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Maps image pixels to the fitted, turned and centred picture; it holds no user zoom.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after the fit part, so its focus points and shifts are view
     * coordinates; identity means unzoomed.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Fit then zoom, as last applied; onDraw reads it, so tags follow every turn, zoom and pan.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mFitToScreen = true;
    private int mRotateDegree = 0;
    private boolean mShowTagRect = false;
    private ArrayList<TAGRectF> mTagRects = new ArrayList<>();
    private OnZoomChangeListener mZoomListener = null;
    private PostOnTouchListener mPostOnTouchListener = null;

    public TagableImageViewMatrix(Context context) {
        this(context, null);
    }

    public TagableImageViewMatrix(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the matrix scale type the image view would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        float density = getResources().getDisplayMetrics().density;
        mRectPaint.setStyle(Paint.Style.STROKE);
        // Stroke and text sizes are scaled by density, so they look the same on any screen.
        mRectPaint.setStrokeWidth(2 * density);
        mRectPaint.setColor(Color.YELLOW);
        mTextPaint.setColor(Color.YELLOW);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Unzoomed images don't pan; when zoomed, applyMatrix pulls a pan that goes too
                // far back to the edge.
                if (getScale() > 1f) {
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    resetScaleAndMove();
                } else {
                    // From scale 1 this gives 2.5; a double tap while zoomed resets instead, so
                    // the gesture toggles.
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                if (mPostOnTouchListener != null) {
                    mPostOnTouchListener.onSingleTabConfirm(e.getY() < getHeight() / 2f, true);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once the double-tap timeout has passed, so a double tap never also
                // reports two single taps.
                if (mPostOnTouchListener != null) {
                    mPostOnTouchListener.onSingleTabConfirm(e.getY() < getHeight() / 2f, false);
                }
                return true;
            }
        });
    }

    public void setFitToScreen(boolean fitToScreen) {
        mFitToScreen = fitToScreen;
        updateBaseMatrix();
    }

    public void setZoomScaleChangeListener(OnZoomChangeListener listener) {
        mZoomListener = listener;
    }

    public void setPostOnTouchListener(PostOnTouchListener listener) {
        mPostOnTouchListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can call this before this class's field initialisers run, and
        // mBaseMatrix is still null then.
        if (mBaseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    // ----- rotation

    /** Turns the image a quarter turn, clockwise when right. */
    public void rotate90(boolean right) {
        setRotateDegree(mRotateDegree + (right ? 90 : -90));
    }

    /** Back to the image as it is, unturned and unzoomed; invalidate draws it at once. */
    public void resetRotate(boolean invalidate) {
        mRotateDegree = 0;
        mSuppMatrix.reset();
        updateBaseMatrix();
        notifyZoom();
        if (invalidate) {
            invalidate();
        }
    }

    /** Turns the image to degree, clockwise. */
    public void setRotateDegree(int degree) {
        // Keeps the angle in 0..359, so rotate90(false) from 0 gives ((-90 % 360) + 360) % 360 =
        // 270.
        mRotateDegree = ((degree % 360) + 360) % 360;
        mSuppMatrix.reset();
        updateBaseMatrix();
        notifyZoom();
    }

    /** The fitted image: turned about its centre, then scaled into the view and centred. */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        mBaseMatrix.reset();
        // With nothing to fit, the fit part stays identity, but applyMatrix still runs so the zoom
        // part is combined and set.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            applyMatrix();
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        boolean sideways = mRotateDegree % 180 != 0;
        float rw = sideways ? dh : dw, rh = sideways ? dw : dh;
        // Turning about the image centre leaves the turned bounds off the origin. For 400x200 at
        // 90 degrees they start at (100, -100), and the next shift of (-100, 100) moves them back
        // to (0, 0).
        mBaseMatrix.postRotate(mRotateDegree, dw / 2f, dh / 2f);
        mBaseMatrix.postTranslate((rw - dw) / 2f, (rh - dh) / 2f);
        // Largest scale that shows the whole turned image. For the 200x400 example in a 1000x800
        // view, min(5, 2) = 2.
        float scale = Math.min(vw / rw, vh / rh);
        if (!mFitToScreen) {
            // Without fit to screen a small image is never scaled up, only down.
            scale = Math.min(scale, 1f);
        }
        mBaseMatrix.postScale(scale, scale);
        // Centres the scaled image. 200x400 at scale 2 is 400x800, so the shift is (300, 0).
        mBaseMatrix.postTranslate((vw - rw * scale) / 2f, (vh - rh * scale) / 2f);
        applyMatrix();
    }

    // ----- zoom and pan

    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // The zoom part holds only a uniform scale and a shift, so this equals its x scale.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the resulting scale, then applies only the ratio. At 2 with a factor of 3, the
        // target is 4 and the ratio is 2. At 1 with a factor of 0.5, the ratio is 1 and nothing
        // changes.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
        notifyZoom();
    }

    public void resetScaleAndMove() {
        mSuppMatrix.reset();
        applyMatrix();
        notifyZoom();
    }

    private void notifyZoom() {
        if (mZoomListener != null) {
            mZoomListener.onZoomChange(getScale());
        }
    }

    /** Combines the fit and the zoom, keeping a zoomed image over the whole view where it can. */
    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(bounds);
            float dx = edgeShift(bounds.left, bounds.right, getWidth());
            float dy = edgeShift(bounds.top, bounds.bottom, getHeight());
            if (dx != 0 || dy != 0) {
                // The correction goes into the zoom part too, so later gestures start from the
                // corrected position.
                mSuppMatrix.postTranslate(dx, dy);
                mDrawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(mDrawMatrix);
    }

    private static float edgeShift(float start, float end, int size) {
        // An image no wider than the view is centred. Start 100, end 500, size 1000 gives 300 -
        // 100 = 200.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        // A larger image that leaves a gap at the start is pulled back, so start 50 gives -50; a
        // gap at the end is closed the same way.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a pan can come from the same stream.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getScale() > 1f && getParent() != null) {
            // While zoomed, a parent such as a scrolling container cannot take the drag away from
            // the pan.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every event is consumed, even when no gesture uses it.
        return true;
    }

    // ----- tags

    public void setShowTagRectEnabled(boolean enabled) {
        mShowTagRect = enabled;
        invalidate();
    }

    /** The tagged areas, in the pixels of the image shown. */
    public void setTouchResponseArea(ArrayList<TAGRectF> rects) {
        // Keeps the caller's list itself rather than a copy, and null becomes an empty list; later
        // changes to it show on the next draw.
        mTagRects = rects != null ? rects : new ArrayList<>();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowTagRect) {
            return;
        }
        for (TAGRectF tag : mTagRects) {
            RectF onScreen = new RectF(tag);
            // Quarter turns keep mapped rectangles axis-aligned, so the frame matches the tagged
            // area exactly.
            mDrawMatrix.mapRect(onScreen);
            canvas.drawRect(onScreen, mRectPaint);
            if (tag.isShowTag() && tag.getTagName() != null) {
                // The text baseline sits one text size below the bottom edge, so the name is drawn
                // under the frame.
                canvas.drawText(tag.getTagName(), onScreen.left, onScreen.bottom + mTextPaint.getTextSize(), mTextPaint);
            }
        }
    }
}
