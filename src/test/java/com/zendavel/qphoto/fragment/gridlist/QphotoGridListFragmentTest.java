/*
 * Tests the main page's photo grid and its trash section against the NAS of MainPageWithStandIn.
 * rows summarises the grid, giving each child that has a thumbnail view either its title in list
 * mode or "tile" in grid mode. The tests switch the view mode and the sort through dialogs. For
 * the trash, they first move photos there through standIn.api.deleteFile, then select items in the
 * grid and act from the action mode, waiting on what the NAS lists. The two trash tests run with a
 * w600dp-h960dp screen.
 */
package com.zendavel.qphoto.fragment.gridlist;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QphotoGridListFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The grid shows the two photos as tiles; chosen in the view-mode dialog, the list shows their titles in name order. */
    @Test
    public void gridShowsTilesAndListShowsTitles() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        // In grid mode the tiles have no title view, so both photos show as "tile".
        assertEquals("[tile, tile]", rows(page).toString());

        Shadows.shadowOf(page).clickMenuItem(R.id.viewMode);
        ListView modes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listItem);
        // Position 2 of the view-mode list gives the list mode, as the titles checked below show.
        Shadows.shadowOf(modes).performItemClick(2);
        MainPageWithStandIn.settle();

        assertEquals("[beach, snow]", rows(page).toString());
    }

    /** A sort chosen in the dialog reorders the page and is kept in the preferences. */
    @Test
    public void sortChoiceReordersThePageAndIsKept() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        Shadows.shadowOf(page).clickMenuItem(R.id.viewMode);
        Shadows.shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listItem)).performItemClick(2);
        MainPageWithStandIn.settle();

        Shadows.shadowOf(page).clickMenuItem(R.id.sort);
        MainPageWithStandIn.settle();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Position 4 of the sort list, followed by the negative button, must give sort by time in
        // descending order, per the preference checks below; snow then comes before beach.
        Shadows.shadowOf(sort.getListView()).performItemClick(4);
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainPageWithStandIn.settle();

        assertEquals("[snow, beach]", rows(page).toString());
        assertEquals("time", QphotoListSortFunctionWrapper.getPreferenceSortByString(page));
        assertEquals("DESC", QphotoListSortFunctionWrapper.getPreferenceSortOrderString(page));
    }

    /** In the trash section a trashed photo is selected and recovered, and the NAS lists it among the photos again. */
    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void trashRecoversTheSelectedPhoto() throws Exception {
        // deleteFile takes a cancel controller holding a command result controller; the same one
        // serves each call.
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        // Trashes beach.jpg on the NAS through the API before the page opens, so the trash lists
        // it on its first load.
        standIn.api.deleteFile(new PhotoListData(), standIn.photo("beach.jpg").getId(), "0", cancel);
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 113);
        assertEquals("[beach]", rows(page).toString());

        ViewGroup grid = page.findViewById(R.id.photoGridListView);
        // Long-clicks every thumbnail child to start selection; with only beach in the trash, that
        // selects it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null) {
                grid.getChildAt(i).performLongClick();
            }
        }
        MainPageWithStandIn.settle();
        page.findViewById(R.id.recover_menu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the NAS trash is empty, then settles so the grid shows the emptied trash.
        MainPageWithStandIn.waitFor(() -> standIn.trash().isEmpty());
        MainPageWithStandIn.settle();

        // Both library photos, beach and snow, are listed again once beach has been recovered.
        assertEquals(2, standIn.photos().size());
        assertEquals("[]", rows(page).toString());
    }

    /** With the trash only partly loaded, cleaning all its loaded entries for good leaves the others in the trash. */
    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void cleaningTheLoadedTrashKeepsWhatWasNotLoaded() throws Exception {
        // These 99 photos, together with the library's two photos, make 101 entries to move to the
        // trash.
        for (int i = 0; i < 99; i++) {
            MainPageWithStandIn.photo(standIn.library.resolve("Multimedia/many/p" + i + ".jpg"), 0x43A047, "2022-01-01T10:00:00Z");
        }
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        // photos() is read again after each pass until it returns nothing, so every photo ends up
        // in the trash even if one call lists only part of them.
        for (ArrayList<QCL_MediaEntry> photos = standIn.photos(); !photos.isEmpty(); photos = standIn.photos()) {
            for (QCL_MediaEntry photo : photos) {
                standIn.api.deleteFile(new PhotoListData(), photo.getId(), "0", cancel);
            }
        }
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 113);

        ViewGroup grid = page.findViewById(R.id.photoGridListView);
        // Only the first thumbnail is long-clicked, to enter the action mode; select_all then
        // marks every loaded entry.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null) {
                grid.getChildAt(i).performLongClick();
                break;
            }
        }
        MainPageWithStandIn.settle();
        MainPageWithStandIn.clickActionModeItem(page, R.id.select_all_menu);
        MainPageWithStandIn.clickActionModeItem(page, R.id.delete_menu);
        // Confirms every alert that is showing, apart from progress dialogs, so the delete
        // confirmation is pressed wherever it falls among the dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Of the 101 trashed entries, the test expects exactly 2 to stay, the ones not loaded, so
        // the wait ends once 99 have been deleted.
        MainPageWithStandIn.waitFor(() -> standIn.trash().size() <= 2);

        assertEquals(2, standIn.trash().size());
    }

    /**
     * Only children with a thumbnail view count as rows; a missing title view means grid mode,
     * reported as "tile".
     */
    private static ArrayList<String> rows(QphotoMainPageActivity page) {
        ViewGroup grid = page.findViewById(R.id.photoGridListView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (grid.getChildAt(i).findViewById(R.id.qbu_base_item_graph) != null) {
                rows.add(title != null ? title.getText().toString() : "tile");
            }
        }
        return rows;
    }
}
