package com.zendavel.qphoto.fragment.album;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QphotoAlbumListFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        QPhotoLoginTest.newProcess();
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The album section lists the NAS's albums, and an album opens on the photos it holds. */
    @Test
    public void listsTheAlbumsAndOpensOne() throws Exception {
        // Trip holds beach.jpg and Winter holds nothing, so opening Trip should show one photo
        // row.
        standIn.album("Trip", "beach.jpg");
        standIn.album("Winter");
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 106);
        assertEquals("[Trip, Winter]", rows(page).toString());

        rowViews(page).get(0).performClick();
        MainPageWithStandIn.settle();

        assertEquals(1, rowViews(page).size());
        assertEquals("Trip", ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo().getAlbumContent().getAlbumName());
    }

    /** The faces list the names that the NAS found in the photos, and a face opens on the photos that show it. */
    @Test
    public void listsTheFacesAndOpensOne() throws Exception {
        // Each line names a face followed by four numbers. Ann appears in both files yet is
        // expected once in the list, and Ben Lee keeps its space.
        Files.write(standIn.library.resolve("Multimedia/2023/beach.jpg.faces"), "Ann 16 12 32 24\nBen Lee 1 1 8 8\n".getBytes());
        Files.write(standIn.library.resolve("Multimedia/2024/snow.jpg.faces"), "Ann 4 4 16 16\n".getBytes());
        // This test reaches the main page through the login page, unlike the album test.
        QphotoMainPageActivity page = standIn.openMainPageFromLoginPage();
        MainPageWithStandIn.openDrawerEntry(page, 108);
        ArrayList<String> faces = rows(page);
        // The faces are sorted before comparing, since the page's order is not asserted.
        Collections.sort(faces);
        assertEquals("[Ann, Ben Lee]", faces.toString());

        // The row is found by its title, not its position, for the same reason.
        rowViews(page).get(rows(page).indexOf("Ben Lee")).performClick();
        MainPageWithStandIn.settle();
        // the list view, chosen in the view-mode dialog, shows the photos' titles
        Shadows.shadowOf(page).clickMenuItem(R.id.viewMode);
        Shadows.shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listItem)).performItemClick(2);
        MainPageWithStandIn.settle();

        // The title shows the file name without its extension.
        assertEquals("[beach]", rows(page).toString());
    }

    /**
     * Only children holding a qbu_base_item_graph view count as rows; any other children of the
     * grid are skipped.
     */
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
