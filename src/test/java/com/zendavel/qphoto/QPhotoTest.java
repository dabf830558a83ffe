/*
 * Drives the QPhoto launcher activity. On a first run it hands off to the tutorial. Once the
 * "first_time_run" flag in the "qbu_tutorial" preferences is false, it opens the login page with
 * the "fromSplash" action. A back press instead finishes it with nothing started.
 */
package com.zendavel.qphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.login.QphotoTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QPhotoTest {

    /**
     * Launches a fresh splash with a MAIN/LAUNCHER intent and runs queued main-looper work for up
     * to ten seconds. It requires the splash to be finishing, then returns the intent it started,
     * or null when it started none.
     */
    private static Intent startSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), QPhoto.class);
        QPhoto splash = Robolectric.buildActivity(QPhoto.class, launch).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void theFirstStartShowsTheTutorialAndLaterStartsTheLoginPage() {
        assertEquals(QphotoTutorialActivity.class.getName(), startSplash().getComponent().getClassName());

        // commit() writes before returning, so the second splash reads the flag as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("qbu_tutorial", 0).edit().putBoolean("first_time_run", false).commit();
        Intent next = startSplash();
        assertEquals(QPhotoLogin.class.getName(), next.getComponent().getClassName());
        assertEquals("fromSplash", next.getAction());
    }

    @Test
    public void backOnTheSplashClosesTheAppWithoutANextPage() {
        QPhoto splash = Robolectric.buildActivity(QPhoto.class).setup().get();
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        // Null means the back press ended the splash before it started any page.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
    }
}
