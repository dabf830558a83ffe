package com.zendavel.qphoto.mainpage;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;

import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.uploadfile.v2.PhotoGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadMenuTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /**
     * B16: the upload menu offers gallery, download folder and storage (the cameras of a NAS that takes camera uploads are on
     * the page's camera button); the first opens the picker.
     */
    @Test
    public void galleryEntryOpensThePhotoPicker() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        page.doAction(3, ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        Shadows.shadowOf(menu.getListView()).performItemClick(0);
        MainPageWithStandIn.settle();

        assertEquals(PhotoGallery.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
