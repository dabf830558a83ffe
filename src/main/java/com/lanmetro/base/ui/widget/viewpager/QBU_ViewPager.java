package com.lanmetro.base.ui.widget.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off, so that a page can use the drags itself (a zoomed
 * photo is panned, a rotated one is kept).
 */
public class QBU_ViewPager extends ViewPager {
    private boolean mSwipeDisabled = false;

    public QBU_ViewPager(Context context) {
        super(context);
    }

    public QBU_ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param disable true: the pages keep the drags and the pager does not swipe
     */
    public void disableParentSwipeControl(boolean disable) {
        mSwipeDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mSwipeDisabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mSwipeDisabled && super.onTouchEvent(ev);
    }
}
