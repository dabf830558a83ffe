package com.zendavel.qphoto.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.ViewGroup;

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

@RunWith(RobolectricTestRunner.class)
public class QphotoSearchResultParentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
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
        box.setQuery("  ", true);
        MainPageWithStandIn.settle();
        assertTrue(page.getCurrentPageFragment() instanceof QphotoGridListFragment);

        box.setQuery("snow", true);
        MainPageWithStandIn.settle();

        assertTrue(page.getVisibleFragmentFromMainContainer() instanceof QphotoSearchResultParent);
        ViewGroup results = page.getVisibleFragmentFromMainContainer().getView().findViewById(R.id.photoGridListView);
        int tiles = 0;
        for (int i = 0; i < results.getChildCount(); i++) {
            tiles += results.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null ? 1 : 0;
        }
        assertEquals(1, tiles);
    }
}
