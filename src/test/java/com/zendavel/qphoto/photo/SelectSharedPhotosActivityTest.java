/*
 * Robolectric tests of SelectSharedPhotosActivity, opened for an album created on a
 * MainPageWithStandIn fixture. Two tests add generated photos so the NAS lists more than one page
 * of 99 items. Binding the grid's last cell loads the next page on the thread held in
 * mProcessThread, and the grid must change only when the main looper runs. Two further tests cover
 * select all on an empty NAS and a copy into an album removed meanwhile; in both the page must
 * stay up. The thread and the copy task are read by reflection, so these tests depend on those
 * private field names.
 */
package com.zendavel.qphoto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelectSharedPhotosActivityTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The next page, loaded when the grid reaches its last cell, reaches the grid's list on the main thread only. */
    @Test
    public void theNextPageChangesTheGridOnTheMainThread() throws Exception {
        // 100 items: a first page of 99 and one more
        for (int i = 0; i < 97; i++) {
            // 97 new photos plus the fixture's two photos and one video make 100 items.
            MainPageWithStandIn.photo(standIn.library.resolve("Multimedia/more/p" + i + ".jpg"), 0x43A047, "2022-05-01T10:00:00Z");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSharedPhotosActivity.class)
                .putExtra("server", standIn.server).putExtra("albumId", standIn.album("Trip"));
        SelectSharedPhotosActivity select = Robolectric.buildActivity(SelectSharedPhotosActivity.class, intent).setup().get();
        MainPageWithStandIn.waitFor(() -> ((GridView) select.findViewById(R.id.gridPhoto)).getAdapter() != null);
        GridView grid = select.findViewById(R.id.gridPhoto);
        // The first page holds 99 of the 100 items.
        assertEquals(99, grid.getAdapter().getCount());

        // Binding position 98, the last cell, starts the next-page load; joining its thread shows
        // that the count is still 99 until the main looper delivers the result.
        grid.getAdapter().getView(98, null, grid);
        ((Thread) ReflectionHelpers.getField(select, "mProcessThread")).join(30_000);
        assertEquals(99, grid.getAdapter().getCount());
        // waitFor runs the main looper, which applies the posted page and brings the count to 100.
        MainPageWithStandIn.waitFor(() -> grid.getAdapter().getCount() == 100);
        assertEquals(100, grid.getAdapter().getCount());
    }

    /** The last cell, bound again while the next page loads, starts no second load: each page comes once. */
    @Test
    public void bindingTheLastCellAgainLoadsTheNextPageOnce() throws Exception {
        // 200 items: pages of 99, 99 and 2
        for (int i = 0; i < 197; i++) {
            // 197 new files plus the fixture's three give 200 items.
            MainPageWithStandIn.photo(standIn.library.resolve("Multimedia/more/p" + i + ".jpg"), 0x43A047, "2022-05-01T10:00:00Z");
        }
        SelectSharedPhotosActivity select = open();
        GridView grid = select.findViewById(R.id.gridPhoto);
        MainPageWithStandIn.waitFor(() -> grid.getAdapter() != null);

        // The first thread is read between the two binds, so the second bind, made while that load
        // runs, must not start a separate load of the same page.
        grid.getAdapter().getView(98, null, grid);
        Thread first = ReflectionHelpers.getField(select, "mProcessThread");
        grid.getAdapter().getView(98, null, grid);
        first.join(30_000);
        ((Thread) ReflectionHelpers.getField(select, "mProcessThread")).join(30_000);
        MainPageWithStandIn.settle();
        // 198 is 99 plus 99: one next page added once, and the last page of 2 is not requested
        // because no later cell was bound.
        assertEquals(198, grid.getAdapter().getCount());
    }

    /** Select all on a NAS that lists nothing yet leaves the page up. */
    @Test
    public void selectAllWithNoItemsShownKeepsThePage() throws Exception {
        // All three fixture files are removed, so the NAS lists no items when the page opens.
        Files.delete(standIn.library.resolve("Multimedia/2023/beach.jpg"));
        Files.delete(standIn.library.resolve("Multimedia/2024/snow.jpg"));
        Files.delete(standIn.library.resolve("Multimedia/2023/walk.mp4"));
        SelectSharedPhotosActivity select = open();
        MainPageWithStandIn.settle();

        select.findViewById(R.id.btn_SelectAll).performClick();
        assertFalse(select.isFinishing());
    }

    /** A copy into an album deleted on the NAS meanwhile fails, and the page stays up with its progress hidden. */
    @Test
    public void aFailedCopyKeepsThePage() throws Exception {
        SelectSharedPhotosActivity select = open();
        MainPageWithStandIn.settle();
        // The album id is read back from the intent that open() filled.
        String albumId = select.getIntent().getStringExtra("albumId");
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        assertEquals(0, standIn.api.removeAlbum(new PhotoListData(), albumId, "albums", "0", cancel));

        // Select all and OK start the copy; the album was removed on the NAS just before, so the
        // copy fails.
        select.findViewById(R.id.btn_SelectAll).performClick();
        select.findViewById(R.id.btnOk).performClick();
        AsyncTask<?, ?, ?> copying = ReflectionHelpers.getField(select, "mCopyToAlbumAsyncTask");
        MainPageWithStandIn.waitFor(() -> copying.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(select.isFinishing());
        // INVISIBLE, not GONE, is the expected state of the progress layout after the failure.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.progLayoutAll).getVisibility());
    }

    /**
     * Creates a fresh empty album "Trip" for each call and opens the page with it and the server
     * as extras.
     */
    private SelectSharedPhotosActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSharedPhotosActivity.class)
                .putExtra("server", standIn.server).putExtra("albumId", standIn.album("Trip"));
        return Robolectric.buildActivity(SelectSharedPhotosActivity.class, intent).setup().get();
    }
}
