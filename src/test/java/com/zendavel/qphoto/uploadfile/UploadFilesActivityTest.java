/*
 * Drives the upload page under Robolectric in storage-folder mode, backed by a TransferTestBed,
 * and checks that a tapped picture is copied unchanged into the bed's library. The test writes a
 * JPEG into external storage, logs in and starts UploadFilesActivity with the server, mode and
 * page extras. It then walks down by entry name with tap, which polls the list's adapter until the
 * name shows. It answers the folder dialog through defaultFolder, then waits on the bed's upload
 * status. The bed is closed in finally, so it is released even when an assertion fails.
 */
package com.zendavel.qphoto.uploadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.talraren.filemanager.IconifiedText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesActivityTest {

    /** Taps the entry with this name once the folder's list shows it. */
    private static void tap(TransferTestBed bed, Activity page, String name) throws Exception {
        ListView list = page.findViewById(R.id.MediaCenterListView);
        int[] position = {-1};
        // The condition stores the found index as a side effect, in a one-element array because a
        // lambda cannot assign a local. So once the wait returns, position[0] holds the row, never
        // -1.
        bed.waitFor(() -> (position[0] = find(list.getAdapter(), name)) >= 0);
        // No view is passed, and the row position doubles as the item id.
        list.performItemClick(null, position[0], position[0]);
    }

    private static int find(ListAdapter entries, String name) {
        // A list with no adapter yet runs no iterations and yields -1, so the wait in tap keeps
        // polling. The cast expects every row to be an IconifiedText, and with duplicate names the
        // first row wins.
        for (int i = 0; entries != null && i < entries.getCount(); i++) {
            if (((IconifiedText) entries.getItem(i)).getText().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The default-folder choice of the upload-folder question, once it shows. */
    static View defaultFolder() {
        // ShadowDialog keeps every dialog shown so far, so isShowing skips dismissed ones. The
        // result stays null until the folder question is on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.defaultPathRegion) != null) {
                return dialog.findViewById(R.id.defaultPathRegion);
            }
        }
        return null;
    }

    /** A file tapped in a folder of the phone's storage is uploaded to the NAS's upload folder. */
    @Test
    public void fileFromAStorageFolderIsUploaded() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            File storage = Environment.getExternalStorageDirectory();
            File sea = new File(storage, "Pictures/sea.jpg");
            sea.getParentFile().mkdirs();
            // ImageIO writes a 40×30 all-black RGB JPEG, so sea.jpg has real image bytes to
            // compare later.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", sea);
            bed.login();
            Intent intent = new Intent(bed.context, UploadFilesActivity.class).putExtra("server", bed.server)
                    .putExtra(UploadFilesListFragment.PARAM_MODE, UploadFilesListFragment.MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER)
                    .putExtra("page_content", new PSPageWrapperEntry(0, null, 0, 0, "", "", ""));
            Activity page = Robolectric.buildActivity(UploadFilesActivity.class, intent).setup().get();

            // The listing starts above the storage folder, so the first tap opens it by its own
            // folder name.
            tap(bed, page, storage.getName());
            tap(bed, page, "Pictures");
            tap(bed, page, "sea.jpg");
            bed.waitFor(() -> defaultFolder() != null);
            defaultFolder().performClick();

            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "sea.jpg") == 1);
            // Repeats the waited-for condition so that a failure reports the status actually
            // observed.
            assertEquals(1, bed.status(TransferServiceV2.Upload, "sea.jpg"));
            // The copy under Multimedia must match the source byte for byte.
            assertArrayEquals(Files.readAllBytes(sea.toPath()), Files.readAllBytes(bed.library.resolve("Multimedia/sea.jpg")));
        } finally {
            bed.close();
        }
    }
}
