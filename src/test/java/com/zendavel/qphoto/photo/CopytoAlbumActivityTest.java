/*
 * Robolectric tests of copying a photo into an album, driven from the main page's selection bar
 * into CopytoAlbumActivity on a MainPageWithStandIn fixture. The first test checks the album's
 * photo count on the NAS after the copy. The second deletes the album through the api after the
 * list is shown. It then waits for the copy task, which it reads by reflection, to finish, and
 * checks that the activity did not finish and that its progress layout is INVISIBLE.
 */
package com.zendavel.qphoto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CopytoAlbumActivityTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** A photo selected on the main page and copied to an album is what the NAS then holds in it. */
    @Test
    public void copiesTheSelectionIntoTheChosenAlbum() throws Exception {
        // The album starts empty, since no file names are given.
        standIn.album("Trip");
        QphotoMainPageActivity page = standIn.openMainPage();
        ((ViewGroup) page.findViewById(R.id.photoGridListView)).getChildAt(0).performLongClick();
        MainPageWithStandIn.settle();
        MainPageWithStandIn.clickActionModeItem(page, R.id.copy_to_album_menu);
        Intent copy = Shadows.shadowOf(page).getNextStartedActivity();
        // Built from the intent the copy item started, as Robolectric does not launch it.
        CopytoAlbumActivity albums = Robolectric.buildActivity(CopytoAlbumActivity.class, copy).setup().get();
        MainPageWithStandIn.settle();
        // Position 1 is clicked, and the final album check shows that it leads to Trip; the
        // positive button then confirms the copy.
        Shadows.shadowOf((ListView) albums.findViewById(R.id.listAlbum)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainPageWithStandIn.waitFor(albums::isFinishing);

        // One album, holding the one selected photo.
        assertEquals("[Trip: 1]", standIn.albums().toString());
    }

    /** A copy into an album deleted on the NAS since the list was shown fails, and the page stays up with its progress hidden. */
    @Test
    public void aFailedCopyKeepsThePage() throws Exception {
        String trip = standIn.album("Trip");
        QphotoMainPageActivity page = standIn.openMainPage();
        ((ViewGroup) page.findViewById(R.id.photoGridListView)).getChildAt(0).performLongClick();
        MainPageWithStandIn.settle();
        MainPageWithStandIn.clickActionModeItem(page, R.id.copy_to_album_menu);
        Intent copy = Shadows.shadowOf(page).getNextStartedActivity();
        CopytoAlbumActivity albums = Robolectric.buildActivity(CopytoAlbumActivity.class, copy).setup().get();
        MainPageWithStandIn.settle();
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        // A result of 0 is asserted, so the album is gone on the NAS before the copy is confirmed.
        assertEquals(0, standIn.api.removeAlbum(new PhotoListData(), trip, "albums", "0", cancel));

        Shadows.shadowOf((ListView) albums.findViewById(R.id.listAlbum)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The task is read through its private field name; a rename of mCopyToAlbumAsyncTask
        // breaks this test.
        AsyncTask<?, ?, ?> copying = ReflectionHelpers.getField(albums, "mCopyToAlbumAsyncTask");
        MainPageWithStandIn.waitFor(() -> copying.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(albums.isFinishing());
        // INVISIBLE, not GONE, is the expected hidden state.
        assertEquals(View.INVISIBLE, albums.findViewById(R.id.progLayoutAll).getVisibility());
    }
}
