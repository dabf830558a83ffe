/*
 * Drives the photo player activity with ACTION_VIEW intents, as another app would send them, and
 * checks what its mini player fragment shows. Each test calls MiniPlayerFragmentTest.newProcess,
 * writes a JPEG into the app's files directory with MainPageWithStandIn.photo, builds the activity
 * with the intent, and calls settle before it looks the fragment up by R.id.mini_player. The first
 * test passes a file Uri. The second passes a FileProvider content Uri whose stream the shadow
 * content resolver serves, so the rotation can only come from the EXIF data inside that stream.
 */
package com.zendavel.qphoto.photoplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerFragmentTest;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class QphotoListPlayerActivityV2Test {

    /** A photo of the phone that another app opens (ACTION_VIEW) is shown full screen in the player. */
    @Test
    public void localFileOpensFromAViewIntent() throws Exception {
        MiniPlayerFragmentTest.newProcess();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lake.jpg");
        MainPageWithStandIn.photo(photo.toPath(), 0x00897B, "2024-05-01T10:00:00Z");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg");
        QphotoListPlayerActivityV2 page = Robolectric.buildActivity(QphotoListPlayerActivityV2.class, view).setup().get();
        // Settle runs before the fragment is inspected, so work the activity posted during setup
        // has finished and the photo has had its chance to load.
        MainPageWithStandIn.settle();

        MiniPlayerFragment player = (MiniPlayerFragment) page.getSupportFragmentManager().findFragmentById(R.id.mini_player);
        assertTrue(player.isState(2));
        // hasImage on the local photo view shows the decoded file reached the view; the title is
        // expected to be the bare file name, not its path.
        assertTrue(((SubsamplingScaleImageView) player.getView().findViewById(R.id.photo_view_local)).hasImage());
        assertEquals("lake.jpg", ((TextView) player.getView().findViewById(R.id.play_item_tittle)).getText().toString());
    }

    /** A photo another app hands over as a content address is turned as its EXIF orientation says. */
    @Test
    public void contentPhotoIsTurnedByItsExifOrientation() throws Exception {
        MiniPlayerFragmentTest.newProcess();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tower.jpg");
        MainPageWithStandIn.photo(photo.toPath(), 0x00897B, "2024-05-01T10:00:00Z");
        // The orientation tag is written into the file before the Uri is made, so the receiving
        // side sees it only through the stream's EXIF data.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The authority string has to match a FileProvider the app registers, or getUriForFile
        // throws instead of returning a Uri.
        Uri content = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zendavel.qphoto.fileprovider", photo);
        // the sending app's stream (a provider's descriptor stream cannot be closed under Robolectric on Java 17)
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(photo);
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so an open failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/jpeg");
        QphotoListPlayerActivityV2 page = Robolectric.buildActivity(QphotoListPlayerActivityV2.class, view).setup().get();
        MainPageWithStandIn.settle();

        MiniPlayerFragment player = (MiniPlayerFragment) page.getSupportFragmentManager().findFragmentById(R.id.mini_player);
        // ORIENTATION_ROTATE_90 in the file is expected to surface as 90 degrees on the scale
        // view.
        assertEquals(90, ((SubsamplingScaleImageView) player.getView().findViewById(R.id.photo_view_local)).getOrientation());
    }
}
