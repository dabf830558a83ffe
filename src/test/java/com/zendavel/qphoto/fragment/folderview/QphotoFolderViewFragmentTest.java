/*
 * Walks the folder view of the main page, opened from drawer entry 105, against the NAS of
 * MainPageWithStandIn, and reads the list rows after each step. titles summarises the current
 * list, and tap clicks the row that has a given title. Both look up the current page fragment on
 * every call, so they follow the page as it navigates. The test goes down from the share into a
 * year folder and then follows the first breadcrumb, expecting the share list again.
 */
package com.zendavel.qphoto.fragment.folderview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QphotoFolderViewFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The folder section opens the share, then a year folder with its photo and video; the first breadcrumb leads back to the shares. */
    @Test
    public void opensFoldersAndGoesBackByTheBreadcrumb() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 105);
        assertEquals("[Multimedia]", titles(page).toString());

        tap(page, "Multimedia");
        assertEquals("[2023, 2024]", titles(page).toString());
        tap(page, "2023");
        // File rows have no title view, so titles reports each of them as "file".
        assertEquals("[file, file]", titles(page).toString());

        // PathView1 is the first breadcrumb, which leads back to the list of shares.
        page.getCurrentPageFragment().getView().findViewById(R.id.PathView1).performClick();
        MainPageWithStandIn.settle();
        assertEquals("[Multimedia]", titles(page).toString());
    }

    /**
     * A row with a title view gives its text, a row with only a thumbnail gives "file", and a row
     * with neither is skipped.
     */
    private static ArrayList<String> titles(QphotoMainPageActivity page) {
        ViewGroup list = page.getCurrentPageFragment().getView().findViewById(R.id.folder_grid_list_view);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            } else if (list.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null) {
                titles.add("file");
            }
        }
        return titles;
    }

    private static void tap(QphotoMainPageActivity page, String title) throws InterruptedException {
        ViewGroup list = page.getCurrentPageFragment().getView().findViewById(R.id.folder_grid_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.qbu_base_item_title);
            // contentEquals compares with the CharSequence as shown, so a styled title still
            // matches its plain text.
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                MainPageWithStandIn.settle();
                return;
            }
        }
        // Fails with the missing title named, rather than letting a later assertion fail with an
        // unclear message.
        throw new AssertionError(title + " not shown");
    }
}
