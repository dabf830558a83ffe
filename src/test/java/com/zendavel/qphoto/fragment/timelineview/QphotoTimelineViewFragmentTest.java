package com.zendavel.qphoto.fragment.timelineview;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QphotoTimelineViewFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** Chosen in the view-mode dialog, the timeline shows the photos under their days' headers, newest first; photos and videos together add the video's day. */
    @Test
    public void showsTheItemsUnderMonthHeaders() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        // Clicking the viewMode menu item opens an AlertDialog. The latest one is taken and row 0
        // of its list is chosen.
        Shadows.shadowOf(page).clickMenuItem(R.id.viewMode);
        AlertDialog viewMode = ShadowAlertDialog.getLatestAlertDialog();
        ListView modes = viewMode.findViewById(R.id.listItem);
        Shadows.shadowOf(modes).performItemClick(0);
        MainPageWithStandIn.settle();
        // One header per day, newest first, each showing its item count.
        assertEquals("[2024-01-20 1 items, 2023-07-14 1 items]", headers(page).toString());
        // After switching to navigation item 2, the later assertion expects a third header,
        // 2023-07-20, between the other two.
        page.getSupportActionBar().setSelectedNavigationItem(2);
        MainPageWithStandIn.settle();

        View root = page.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080x1920 before drawing. Without
        // this its views keep zero size and draw nothing into the bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/timeline.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(QphotoTimelineViewFragment.class, page.getCurrentPageFragment().getClass());
        assertEquals("[2024-01-20 1 items, 2023-07-20 1 items, 2023-07-14 1 items]", headers(page).toString());
    }

    /**
     * Only grid children that contain qbu_base_item_status count as headers, and all others are
     * skipped. Each entry is the title, a space, then the status, e.g. "2024-01-20 1 items". Only
     * child views present in the grid are visited.
     */
    private static ArrayList<String> headers(QphotoMainPageActivity page) {
        ViewGroup grid = page.findViewById(R.id.asset_grid);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView status = grid.getChildAt(i).findViewById(R.id.qbu_base_item_status);
            if (status != null) {
                TextView title = grid.getChildAt(i).findViewById(R.id.qbu_base_item_title);
                rows.add(title.getText() + " " + status.getText());
            }
        }
        return rows;
    }
}
