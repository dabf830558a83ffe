/*
 * Filters clicks by time and forwards only the accepted ones to onClickTrigger, which subclasses
 * implement.
 */
package com.zendavel.qphoto.uicomponent;

import android.view.View;

/**
 * Adds a click interval to 'View.OnClickListener' thus preventing rapid sequential clicks
 */
public abstract class SingleClickListener implements View.OnClickListener
{
    private static final long DEFAULT_CLICK_INTERVAL = 500;

    private final long mClickInterval;
    private long lastClickTime;

    public SingleClickListener()
    {
        this.mClickInterval = DEFAULT_CLICK_INTERVAL;
    }

    public SingleClickListener(final long clickInterval)
    {
        this.mClickInterval = clickInterval;
    }

    @Override
    public void onClick(final View view)
    {
        final long now = System.currentTimeMillis();

        // lastClickTime starts at 0, so the first click passes. With 500 ms, a click at 1000
        // passes, one at 1300 is dropped (300 < 500), and one at 1600 passes, because only
        // accepted clicks move lastClickTime.
        if (now - lastClickTime < mClickInterval)
        {
            return;
        }

        lastClickTime = now;
        onClickTrigger(view);
    }

    public abstract void onClickTrigger(View view);
}
