/*
 * Walks the app's start sequence under Robolectric with native graphics. It resolves the launcher
 * activity from the manifest, builds and sets up each activity in turn and follows the intent each
 * one starts. The last activity reached has its window rendered into a 1080 by 1920 PNG.
 */
package com.zendavel.qphoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, then each activity
 * that it starts in turn, and saves a picture of the last screen reached as target/start-screen.png.
 * Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) throws when this package declares no MAIN/LAUNCHER activity; when there are
        // several, the first match is used.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(context, found.get(0).activityInfo.name);
        Activity screen = null;
        // At most five activities are started. The walk also stops when an activity starts
        // nothing, or starts an intent with no explicit component, since Class.forName needs a
        // class name.
        for (int hop = 0; hop < 5 && next != null && next.getComponent() != null; hop++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + type.getName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Idling the main looper lets posted and delayed work, such as a timed hand-off, run
            // before the next started intent is read.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
            next = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        // screen is never null here: the first pass always runs, because next has the launcher
        // class set.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream fails if no target
        // folder exists there.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen " + screen.getClass().getName() + " saved to " + out.getAbsolutePath());
    }
}
