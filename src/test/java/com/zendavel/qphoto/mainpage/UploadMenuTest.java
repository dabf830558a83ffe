/*
 * Robolectric tests of the main page's upload menu against MainPageWithStandIn, with external
 * storage marked mounted and media read permissions granted before any page opens. The default NAS
 * gives a three-entry menu whose first entry starts PhotoGallery. The camera test rebuilds the
 * fixture with a properties line that yields a five-entry menu, and registers one back camera. It
 * then checks two results of the capture intent's reply: a cancelled reply changes no toasts or
 * dialogs, and an accepted one uploads the photo's bytes to Multimedia.
 */
package com.zendavel.qphoto.mainpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.uploadfile.v2.PhotoGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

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
     * The upload menu offers gallery, download folder and storage (the cameras of a NAS that takes camera uploads are on
     * the page's camera button); the first opens the picker.
     */
    @Test
    public void galleryEntryOpensThePhotoPicker() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        // Action 3 with the current fragment's page info is the call that shows the upload menu
        // here; the menu is read back as the latest AlertDialog.
        page.doAction(3, ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Three entries on the default NAS: gallery, download folder and storage.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        Shadows.shadowOf(menu.getListView()).performItemClick(0);
        MainPageWithStandIn.settle();

        assertEquals(PhotoGallery.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * On a NAS without camera uploads, the upload menu also offers the phone's camera app. A photo it takes is
     * uploaded to the upload folder chosen; a capture cancelled uploads nothing and shows nothing.
     */
    @Test
    public void phoneCameraPhotoIsUploadedToTheNas() throws Exception {
        // The fixture from the @Before method is stopped and replaced, so @After stops the new
        // one.
        standIn.nas.stop();
        QPhotoLoginTest.newProcess();
        // Built with different properties, which make the menu offer five entries, and then opened
        // through the login page, which logs in again.
        standIn = new MainPageWithStandIn("func_bits=4\n");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Registers one back camera with id 0 so the device reports a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        QphotoMainPageActivity page = standIn.openMainPageFromLoginPage();

        Intent cancelled = takePhoto(page);
        // Toast and dialog counts are taken before the cancelled result, so any toast or dialog it
        // shows would change them.
        int toasts = ShadowToast.shownToastCount();
        int dialogs = ShadowDialog.getShownDialogs().size();
        Shadows.shadowOf(page).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        MainPageWithStandIn.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        Intent capture = takePhoto(page);
        // The app names the output file in EXTRA_OUTPUT. QCL_Uri maps it to a local path, where
        // the test copies a 0x43A047 JPEG as the camera app would. Files.copy fails if a file is
        // already there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Path shot = Files.createTempFile("shot", ".jpg");
        MainPageWithStandIn.photo(shot, 0x43A047, "2026-12-16T10:00:00Z");
        // the camera app writes the picture at the address given (the file behind the app's FileProvider address)
        Files.copy(shot, Path.of(QCL_Uri.getPath(output)));
        Shadows.shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        // The upload asks where to put the file; tapping defaultPathRegion picks the default path,
        // and the file is expected in Multimedia under the Uri's last segment.
        MainPageWithStandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.defaultPathRegion) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.defaultPathRegion).performClick();
        Path uploaded = standIn.library.resolve("Multimedia/" + output.getLastPathSegment());
        // Waiting for the full size first keeps the byte comparison from reading a partly written
        // file.
        MainPageWithStandIn.waitFor(() -> Files.exists(uploaded) && uploaded.toFile().length() == shot.toFile().length());
        assertArrayEquals(Files.readAllBytes(shot), Files.readAllBytes(uploaded));
        // Three entries: the 2023 and 2024 folders plus the uploaded photo.
        try (var files = Files.list(standIn.library.resolve("Multimedia"))) {
            assertEquals(3, files.count());
        }
    }

    /** Opens the upload menu and picks "take a photo", which asks the phone's camera app for a picture. */
    private static Intent takePhoto(QphotoMainPageActivity page) throws Exception {
        page.doAction(3, ((QphotoBaseFragment) page.getCurrentPageFragment()).getCurrentPageInfo());
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Five entries here, with the camera label at index 3; a menu laid out differently fails
        // this check before anything is clicked.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals(page.getString(R.string.str_select_dialog_upload_camera), menu.getAdapter().getItem(3));
        Shadows.shadowOf(menu).performItemClick(3);
        MainPageWithStandIn.settle();
        // The capture intent is taken from the started-for-result queue and returned, so the
        // caller can answer it with receiveResult.
        Intent capture = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }
}
