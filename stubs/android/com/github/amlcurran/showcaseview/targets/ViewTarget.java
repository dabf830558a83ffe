package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/** Stand-in for the coach-mark library: the centre of the view a coach mark points at. */
public class ViewTarget {
    protected final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    public Point getPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
