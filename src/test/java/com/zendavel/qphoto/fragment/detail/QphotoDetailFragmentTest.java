/*
 * Drives the photo detail drawer of the main page under Robolectric and checks what the NAS run by
 * MainPageWithStandIn then reports for the photo. Each test opens the page and opens the drawer on
 * beach.jpg through OnInfoIconClick. It then finds the QphotoDetailFragment in the right-drawer
 * container, clicks one of its group rows and answers the dialog that row opens. A fresh
 * MainPageWithStandIn is made before each test, and its nas is stopped after it.
 */
package com.zendavel.qphoto.fragment.detail;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class QphotoDetailFragmentTest {
    /**
     * Made anew in logIn for every test; its nas is stopped in stop.
     */
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** A rating and a tag set in the detail drawer are what the stand-in then lists. */
    @Test
    public void ratingAndTagSetInTheDrawerReachTheNas() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        // The cast requires the page's current fragment to implement
        // QphotoDetailFragmentMenuItemClickCallback; if it does not, the test fails here with a
        // ClassCastException.
        page.OnInfoIconClick(standIn.photo("beach.jpg"), true, R.menu.photo_item_menu,
                (QphotoDetailFragmentMenuItemClickCallback) page.getCurrentPageFragment());
        MainPageWithStandIn.settle();
        // Looked up only after settle, by the id of the right-drawer container that
        // OnInfoIconClick fills.
        QphotoDetailFragment detail = (QphotoDetailFragment) page.getSupportFragmentManager().findFragmentById(R.id.qbu_right_drawer);

        detail.getView().findViewById(R.id.rating_group).performClick();
        // The latest dialog is taken to be the one the rating row opened, so no other dialog may
        // appear between the click and this line.
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.dialog_ratingbar)).setRating(4);
        rating.findViewById(R.id.btn_OK).performClick();
        // The rating of 4 set on the bar is expected back from the NAS as the string "80"; the
        // wait reads the entry from standIn each time, so it ends only once the NAS lists it.
        MainPageWithStandIn.waitFor(() -> "80".equals(standIn.photo("beach.jpg").getRating()));

        detail.getView().findViewById(R.id.tag_group).performClick();
        // The tag dialog's content view is cast to EditText, so the dialog must hold a single text
        // field as its view.
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(tags).getView()).setText("trip");
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainPageWithStandIn.waitFor(() -> "trip".equals(standIn.photo("beach.jpg").getKeywords()));

        // Checked again after both waits, so a tag change that reset the rating would fail here.
        assertEquals("80", standIn.photo("beach.jpg").getRating());
        assertEquals("trip", standIn.photo("beach.jpg").getKeywords());
    }

    /** A colour label the NAS refuses, the photo having left it meanwhile, is not shown as set. */
    @Test
    public void colorLabelOfAPhotoGoneFromTheNasIsNotShownAsSet() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        QCL_MediaEntry beach = standIn.photo("beach.jpg");
        // Read before any change, to compare with the label after the refused request.
        String label = beach.getColorLevel();
        page.OnInfoIconClick(beach, true, R.menu.photo_item_menu,
                (QphotoDetailFragmentMenuItemClickCallback) page.getCurrentPageFragment());
        MainPageWithStandIn.settle();
        QphotoDetailFragment detail = (QphotoDetailFragment) page.getSupportFragmentManager().findFragmentById(R.id.qbu_right_drawer);
        // Removing the file from the library after the drawer is open makes the NAS refuse the
        // label change that follows.
        Files.delete(standIn.library.resolve("Multimedia/2023/beach.jpg"));

        detail.getView().findViewById(R.id.colorlabel_group).performClick();
        Dialog labels = ShadowDialog.getLatestDialog();
        labels.findViewById(R.id.radio_btn3).performClick();
        labels.findViewById(R.id.btn_OK).performClick();
        // The newest dialog after OK is taken to be the loading dialog; once it closes, the label
        // request has returned.
        Dialog loading = ShadowDialog.getLatestDialog();
        MainPageWithStandIn.waitFor(() -> !loading.isShowing());

        // Checks the same entry object that the drawer was opened with, so it is the app's own
        // copy that must keep the old label.
        assertEquals(label, beach.getColorLevel());
    }
}
