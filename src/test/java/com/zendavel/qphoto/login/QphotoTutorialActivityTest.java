/*
 * Robolectric test that opens the tutorial activity, moves its pager to the last of five pages and
 * presses the start button, which stays hidden until then. It checks three results of that press:
 * the local server search page is started, the tutorial finishes, and the first-run mode kept by
 * QBU_Tutorial is switched off.
 */
package com.zendavel.qphoto.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QphotoTutorialActivityTest {

    @Test
    public void startOnTheLastPageOpensTheSearchPageAndEndsTheFirstRun() {
        QphotoTutorialActivity tutorial = Robolectric.buildActivity(QphotoTutorialActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so the pager's adapter and the start
        // button are in their first state before they are checked.
        ShadowLooper.idleMainLooper();
        ViewPager pager = tutorial.findViewById(R.id.qbu_tutorial_pager);
        assertEquals(5, pager.getAdapter().getCount());
        View start = tutorial.findViewById(R.id.qbu_tutorial_start);
        assertEquals(View.GONE, start.getVisibility());

        // Index 4 is the last of the five pages counted above; the page-change handling that shows
        // the button is posted, so the looper is idled before visibility is checked.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();

        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        assertEquals(QphotoSearchLocalServer.class.getName(),
                Shadows.shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertFalse(QBU_Tutorial.isFirstTimeRunMode(tutorial));
    }
}
