/*
 * Robolectric test of the main page on a MainPageWithStandIn fixture, with a fresh fixture built
 * before each test and its NAS stopped after it. The page must open on the grid of shared photos
 * with SELECTMENU_TYPE 0; the whole window is then drawn at 1080 by 1920 into a PNG. Logging out
 * from the slide menu must start the login page and finish the main page.
 */
package com.zendavel.qphoto.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.login.QPhotoLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QphotoMainPageActivityTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The page opens on the NAS's default section (shared photos), and logs out from the menu. */
    @Test
    public void opensOnTheDefaultSectionAndLogsOut() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();

        assertEquals(0, SystemConfig.SELECTMENU_TYPE);
        assertTrue(page.getCurrentPageFragment() instanceof QphotoGridListFragment);
        View root = page.getWindow().getDecorView();
        // The decor view is measured and laid out at an exact 1080 by 1920 before drawing, so the
        // bitmap of the same size is filled.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must exist when the
        // test runs.
        try (FileOutputStream out = new FileOutputStream("target/main-page.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        page.findViewById(R.id.qbu_slide_menu_logout).performClick();
        assertEquals(QPhotoLogin.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
