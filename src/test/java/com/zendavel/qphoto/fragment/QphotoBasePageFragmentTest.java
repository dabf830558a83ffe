package com.zendavel.qphoto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
public class QphotoBasePageFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /**
     * On a screen wide enough for the action bar to show delete: select all, delete,
     * confirm, and the NAS has moved both photos to its trash.
     */
    @Test
    public void deleteOfTheSelectionGoesToTheNasTrash() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        ((ViewGroup) page.findViewById(R.id.photoGridListView)).getChildAt(0).performLongClick();
        MainPageWithStandIn.settle();
        page.findViewById(R.id.select_all_menu).performClick();
        // Select-all marks the items on a worker thread, as a tap would wait for it.
        MainPageWithStandIn.settle();
        page.findViewById(R.id.delete_menu).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainPageWithStandIn.waitFor(() -> standIn.photos().isEmpty());

        assertTrue(standIn.photos().isEmpty());
        assertEquals(2, standIn.trash().size());
    }
}
