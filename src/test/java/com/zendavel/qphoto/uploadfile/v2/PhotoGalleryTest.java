/*
 * Tests PhotoGallery's upload under Robolectric against a TransferTestBed. CameraPhotos,
 * registered as the "media" provider, answers MediaStore image queries from its static photos
 * array, so each test fills that array and writes the JPEGs before registering it. The shared
 * upload helper lays out the grid, taps cells, presses upload, picks the default folder and waits
 * for the gallery to finish. Each test then waits on the bed's upload status and compares the
 * files in the bed's library with the originals byte for byte. The first test opens the gallery
 * for a newly created album, then checks that the upload-detail task page is started and that the
 * album lists both names. The second puts a newer HEIC-named photo first and taps the second cell.
 */
package com.zendavel.qphoto.uploadfile.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import com.zendavel.qphoto.testing.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    /** The phone's media store, holding the camera photos that the gallery lists. */
    public static class CameraPhotos extends MediaStoreProvider {
        /**
         * Static because Robolectric creates the provider instance itself. Every test assigns it
         * before setupContentProvider, and the provider reads it on each query.
         */
        static File[] photos;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the caller's projection, and each row supplies five values.
            // MatrixCursor throws if the projection has a different count. For hill.jpg the row is
            // {1, path, mtime in seconds, 40, 30}.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs whose path contains "images" get rows, and other queries return an empty
            // cursor. Selection, arguments and sort order are ignored, so rows come in array
            // order.
            for (int i = 0; uri.getPath().contains("images") && i < photos.length; i++) {
                // lastModified is in milliseconds and divided by 1000 into seconds. The 40 and 30
                // are reported for every photo whatever its real size.
                cursor.addRow(new Object[]{i + 1, photos[i].getPath(), photos[i].lastModified() / 1000, 40, 30});
            }
            return cursor;
        }
    }

    /** The default-folder choice of the upload-folder question, once it shows. */
    private static View defaultFolder() {
        // Same lookup as in UploadFilesActivityTest: only a dialog still showing with the
        // default-path region counts, and the result is null until then.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.defaultPathRegion) != null) {
                return dialog.findViewById(R.id.defaultPathRegion);
            }
        }
        return null;
    }

    /** Two camera photos chosen in the gallery reach the NAS's upload folder byte for byte, in the album the page was opened for. */
    @Test
    public void chosenPhotosAreUploadedIntoTheAlbum() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            String[] names = {"hill.jpg", "lake.jpg"};
            CameraPhotos.photos = new File[names.length];
            // Heights of 30 and 31 make the two JPEGs differ, so uploading one photo under the
            // other's name would fail the byte comparison.
            for (int i = 0; i < names.length; i++) {
                CameraPhotos.photos[i] = new File(Utils.getCameraFolder(bed.context), "Camera/" + names[i]);
                CameraPhotos.photos[i].getParentFile().mkdirs();
                ImageIO.write(new BufferedImage(40, 30 + i, BufferedImage.TYPE_INT_RGB), "jpg", CameraPhotos.photos[i]);
            }
            // "media" is MediaStore's authority, so the gallery's MediaStore queries reach
            // CameraPhotos.
            Robolectric.setupContentProvider(CameraPhotos.class, "media");
            // Creates the album "Trip" through the bed and keeps the id found at data.photoAlbumId
            // in the JSON answer.
            String album = new JSONObject(bed.ask("album.php?a=create&name=Trip")).getJSONObject("data").getString("photoAlbumId");
            // Logged in, in the album.
            PSPageWrapperEntry page = new PSPageWrapperEntry(4, new PSAlbumWrapperEntry(PSAlbumWrapperEntry.ALBUM_TYPE_NORMAL,
                    album, "Trip", 0, "admin"), 0, 0, "", "", "");
            // page_content carries the album entry, so the gallery uploads into that album.
            Intent intent = new Intent(bed.context, PhotoGallery.class).putExtra("server", bed.server).putExtra("page_content", page);
            PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
            // Picks the first two cells, hill.jpg then lake.jpg.
            upload(bed, gallery, 0, 1);
            // The next activity the gallery started must be the background-task page, opened on
            // upload detail. The -1 default makes a missing extra fail.
            Intent tasks = shadowOf(gallery).getNextStartedActivity();
            assertEquals(QphotoBackgroundTaskActivityV2.class.getName(), tasks.getComponent().getClassName());
            assertEquals(QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_UPLOAD_DETAIL, tasks.getIntExtra(QphotoBackgroundTaskActivityV2.BG_TASK_PAGE_TYPE, -1));
            for (int i = 0; i < names.length; i++) {
                // Copied into a local because the lambda can capture only an effectively final
                // variable, and i changes.
                String name = names[i];
                bed.waitFor(() -> bed.status(TransferServiceV2.Upload, name) == 1);
                assertEquals(1, bed.status(TransferServiceV2.Upload, name));
                assertArrayEquals(Files.readAllBytes(CameraPhotos.photos[i].toPath()), Files.readAllBytes(bed.library.resolve("Multimedia/" + name)));
            }
            String listing = bed.ask("list.php?t=albumPhotos&a=" + album);
            // Both names must appear quoted in the album's listing, and the listing is the failure
            // message.
            assertTrue(listing, listing.contains("\"hill.jpg\"") && listing.contains("\"lake.jpg\""));
        } finally {
            bed.close();
        }
    }

    /** Taps the given cells of the gallery's grid, uploads them to the default folder and waits for the page to close. */
    private static void upload(TransferTestBed bed, PhotoGallery gallery, int... cells) throws InterruptedException {
        GridView grid = gallery.findViewById(R.id.PhotoListGridView);
        // The adapter can arrive after setup, so the helper waits for it before touching the grid.
        bed.waitFor(() -> grid.getAdapter() != null);
        // A GridView creates child views only when laid out. Without this exact 1080×1920 measure
        // and layout, getChildAt would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int cell : cells) {
            // The cell index serves as child index, position and id. This holds only while the
            // first visible position is 0, which is the case for a freshly laid-out grid.
            grid.performItemClick(grid.getChildAt(cell), cell, cell);
        }
        gallery.findViewById(R.id.btn_upload_gallery).performClick();
        // The folder question: the default upload folder.
        bed.waitFor(() -> defaultFolder() != null);
        defaultFolder().performClick();
        // Returns once the gallery has called finish, after the upload was handed off.
        bed.waitFor(gallery::isFinishing);
    }

    /** A newer camera photo of a kind the upload does not take (HEIC) is listed first; the photo chosen after it is the one uploaded. */
    @Test
    public void photoChosenAfterAnUnsupportedOneIsTheOneUploaded() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            // Both files get JPEG data below; only the .heic name marks beach as unsupported.
            CameraPhotos.photos = new File[]{new File(Utils.getCameraFolder(bed.context), "Camera/beach.heic"),
                    new File(Utils.getCameraFolder(bed.context), "Camera/lake.jpg")};
            // One mkdirs suffices because both files share the Camera folder.
            CameraPhotos.photos[0].getParentFile().mkdirs();
            for (File photo : CameraPhotos.photos) {
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            }
            // beach becomes 60 seconds newer. If lake's time is T ms, the provider reports T/1000
            // for lake and T/1000 + 60 for beach.
            CameraPhotos.photos[0].setLastModified(CameraPhotos.photos[1].lastModified() + 60_000);
            Robolectric.setupContentProvider(CameraPhotos.class, "media");
            bed.login();
            Intent intent = new Intent(bed.context, PhotoGallery.class).putExtra("server", bed.server);
            // Cell 1 is the second row, lake.jpg, because beach is listed first.
            upload(bed, Robolectric.buildActivity(PhotoGallery.class, intent).setup().get(), 1);

            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "lake.jpg") == 1);
            assertEquals(1, bed.status(TransferServiceV2.Upload, "lake.jpg"));
            assertArrayEquals(Files.readAllBytes(CameraPhotos.photos[1].toPath()), Files.readAllBytes(bed.library.resolve("Multimedia/lake.jpg")));
        } finally {
            bed.close();
        }
    }
}
