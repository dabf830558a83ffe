package com.lanmetro.base.ui.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows every touch to a listener first; when the listener returns true the
 * touch is consumed here and the children do not get it.
 */
public class QBU_InterceptTouchRelativeLayout extends RelativeLayout {
    public interface DispatchTouchEventListener {
        boolean dispatchTouchEvent(MotionEvent event);
    }

    private DispatchTouchEventListener mListener;

    public QBU_InterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDispatchTouchEventListener(DispatchTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mListener != null && mListener.dispatchTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
