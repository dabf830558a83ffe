/*
 * Checks the main page's toolbar search against a fresh MainPageWithStandIn fixture, created
 * before each test and whose NAS is stopped after it. Queries are submitted through the SearchView
 * with setQuery(query, true), and settle lets the resulting fragment change finish before the main
 * container is inspected. A result tile is a view carrying the id R.id.qbu_base_item_graph. The
 * first test counts the grid's direct children that hold one; the second walks the whole result
 * view tree with tiles, so nesting depth does not matter.
 */
package com.zendavel.qphoto.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QphotoSearchResultParentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        // A new fixture per test gives each test its own main page and NAS; the @After method
        // stops that NAS even when the test fails.
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** An empty title search is refused and the page stays; a title search opens the results, the one photo of that title. */
    @Test
    public void titleSearchShowsTheMatchingPhotoOnly() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        MenuItem search = page.getToolbar().getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // A blank query submitted with the submit flag set must be refused, so the current page is
        // still the grid list afterwards.
        box.setQuery("  ", true);
        MainPageWithStandIn.settle();
        assertTrue(page.getCurrentPageFragment() instanceof QphotoGridListFragment);

        box.setQuery("snow", true);
        MainPageWithStandIn.settle();

        assertTrue(page.getVisibleFragmentFromMainContainer() instanceof QphotoSearchResultParent);
        ViewGroup results = page.getVisibleFragmentFromMainContainer().getView().findViewById(R.id.photoGridListView);
        int tiles = 0;
        // Each direct child counts once if the thumbnail view is anywhere in its subtree, so a
        // count of 1 means exactly one tile row among the children.
        for (int i = 0; i < results.getChildCount(); i++) {
            tiles += results.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null ? 1 : 0;
        }
        assertEquals(1, tiles);
    }

    /** The fourth view mode, folders, picked after a visit to the About page, still leaves a search from a folder its result. */
    @Test
    public void searchAfterTheFolderViewModeShowsTheMatchingPhoto() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, -1004);
        Shadows.shadowOf(page).clickMenuItem(R.id.viewMode);
        // Position 3 in the view-mode dialog's list is the fourth entry, counting from 0.
        Shadows.shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listItem)).performItemClick(3);
        MainPageWithStandIn.settle();
        ((ViewGroup) page.getCurrentPageFragment().getView().findViewById(R.id.folder_grid_list_view)).getChildAt(0).performClick();
        MainPageWithStandIn.settle();

        MenuItem search = page.getToolbar().getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("snow", true);
        MainPageWithStandIn.settle();

        assertTrue(page.getVisibleFragmentFromMainContainer() instanceof QphotoSearchResultParent);
        assertEquals(1, tiles(page.getVisibleFragmentFromMainContainer().getView()));
    }

    /**
     * Breadth-first walk: the list grows while it is read, so index i reaches every descendant
     * added by earlier steps, and each view whose own id is the thumbnail id adds one. Example: a
     * root with children a and b, where b is the thumbnail, gives the list [root, a, b] and a
     * count of 1.
     */
    private static int tiles(View page) {
        ArrayList<View> views = new ArrayList<>();
        views.add(page);
        int tiles = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            tiles += view.getId() == R.id.qbu_base_item_graph ? 1 : 0;
            // The instanceof test sits in the loop condition, so a plain view ends the loop before
            // the cast is reached.
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return tiles;
    }
}
