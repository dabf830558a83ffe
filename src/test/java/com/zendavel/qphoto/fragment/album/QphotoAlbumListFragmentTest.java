package com.zendavel.qphoto.fragment.album;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QphotoAlbumListFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** B5: the album section lists the NAS's albums, and an album opens on the photos it holds. */
    @Test
    public void listsTheAlbumsAndOpensOne() throws Exception {
        standIn.album("Trip", "beach.jpg");
        standIn.album("Winter");
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 106);
        assertEquals("[Winter, Trip]", rows(page).toString());

        rowViews(page).get(1).performClick();
        MainPageWithStandIn.settle();

        assertEquals(1, rowViews(page).size());
        assertEquals("Trip", ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo().getAlbumContent().getAlbumName());
    }

    private static ArrayList<View> rowViews(QphotoMainPageActivity page) {
        ViewGroup list = page.getCurrentPageFragment().getView().findViewById(R.id.photoGridListView);
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static ArrayList<String> rows(QphotoMainPageActivity page) {
        ArrayList<String> titles = new ArrayList<>();
        for (View row : rowViews(page)) {
            titles.add(((TextView) row.findViewById(R.id.qbu_base_item_title)).getText().toString());
        }
        return titles;
    }
}
