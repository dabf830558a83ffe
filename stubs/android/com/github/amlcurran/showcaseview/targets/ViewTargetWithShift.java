package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/** Stand-in for the coach-mark library: a view's centre moved by a given offset. */
public class ViewTargetWithShift extends ViewTarget {
    private final int shiftX;
    private final int shiftY;

    public ViewTargetWithShift(View view, int shiftX, int shiftY) {
        super(view);
        this.shiftX = shiftX;
        this.shiftY = shiftY;
    }

    @Override
    public Point getPoint() {
        Point point = super.getPoint();
        point.offset(shiftX, shiftY);
        return point;
    }
}
