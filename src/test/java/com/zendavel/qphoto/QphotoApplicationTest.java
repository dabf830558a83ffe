package com.zendavel.qphoto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QphotoApplicationTest {
    /** The login waits for getFrontActivity to show its dialogs on the page in front. */
    @Test
    public void frontActivityIsTheResumedOne() {
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        assertSame(page.get(), QphotoApplication.getFrontActivity());
        page.pause();
        assertNull(QphotoApplication.getFrontActivity());
    }
}
