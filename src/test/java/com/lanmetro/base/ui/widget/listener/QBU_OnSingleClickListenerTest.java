/*
 * Checks that QBU_OnSingleClickListener drops a click that comes too soon. Two clicks at the same
 * instant count once, and a third click after advancing the shadow clock by exactly
 * MIN_CLICK_INTERVAL_MS counts again, so an elapsed time equal to the interval is enough.
 */
package com.lanmetro.base.ui.widget.listener;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QBU_OnSingleClickListenerTest {

    @Test
    public void secondClickWithinIntervalIsIgnored() {
        int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new QBU_OnSingleClickListener(v -> clicks[0]++));

        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);

        ShadowSystemClock.advanceBy(Duration.ofMillis(QBU_OnSingleClickListener.MIN_CLICK_INTERVAL_MS));
        view.performClick();
        assertEquals(2, clicks[0]);
    }
}
