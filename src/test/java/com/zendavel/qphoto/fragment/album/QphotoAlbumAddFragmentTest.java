package com.zendavel.qphoto.fragment.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class QphotoAlbumAddFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** "add album" in the album section creates the named album on the NAS and opens it. */
    @Test
    public void createsTheAlbumOnTheNasAndOpensIt() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        View form = openFormWithName(page, "Trip");
        form.findViewById(R.id.imageButton_Save).performClick();
        MainPageWithStandIn.settle();

        assertEquals("[Trip: 0]", standIn.albums().toString());
        assertEquals("Trip", ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo().getAlbumContent().getAlbumName());
    }

    /** Leaving the form while a failing request runs: the failure, told after the form is gone, does not crash. */
    @Test
    public void leavingWhileTheAlbumIsCreatedDoesNotCrash() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        View form = openFormWithName(page, "Trip");
        standIn.nas.stop();
        // a first try fails while the form is shown; the user tries again and leaves at once
        form.findViewById(R.id.imageButton_Save).performClick();
        MainPageWithStandIn.settle();
        ShadowDialog.reset();
        form.findViewById(R.id.imageButton_Save).performClick();
        page.onBackPressed();
        MainPageWithStandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An expiry chosen after checking one share box is the one the album gets when the other box is checked too. */
    @Test
    public void checkingTheOtherShareBoxKeepsTheChosenExpiry() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        View form = openFormWithName(page, "Trip");
        form.findViewById(R.id.checkBox_ShareWithNASUsers).performClick();
        form.findViewById(R.id.radioButton_ValidUntil).performClick();
        ((DatePicker) form.findViewById(R.id.datePicker_ExpireDate)).updateDate(2031, 11, 24);
        ((TimePicker) form.findViewById(R.id.timePicker_ExpireTime)).setHour(18);
        ((TimePicker) form.findViewById(R.id.timePicker_ExpireTime)).setMinute(30);
        form.findViewById(R.id.checkBox_ShareWithThePublic).performClick();
        form.findViewById(R.id.imageButton_Save).performClick();
        MainPageWithStandIn.settle();

        Properties albums = new Properties();
        try (Reader reader = Files.newBufferedReader(standIn.library.resolve(".nas/albums.properties"))) {
            albums.load(reader);
        }
        assertTrue(albums.toString(), albums.containsValue("2031-12-24 18:30:59"));
    }

    /** Opens "add album" from the album section and types the name into its form. */
    private static View openFormWithName(QphotoMainPageActivity page, String name) throws InterruptedException {
        MainPageWithStandIn.openDrawerEntry(page, 106);
        Shadows.shadowOf(page).clickMenuItem(R.id.add_album);
        MainPageWithStandIn.settle();
        View form = page.getCurrentPageFragment().getView();
        ((EditText) form.findViewById(R.id.editText_InputName)).setText(name);
        return form;
    }
}
