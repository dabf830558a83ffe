/*
 * Runs the whole share-in path on a transfer test bed. The NAS folder picker is driven first: the
 * test taps the first server and the default folder, then stores the result under the keys the
 * settings page uses. Then a JPEG is shared into the send activity, and the test waits for its
 * upload to reach status 1. Finally it checks that the NAS library holds the same bytes under the
 * chosen path, and the bed is closed in a finally block.
 */
package com.zendavel.qphoto.uploadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.serverlist.SelectServerDialogFragment;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActionSendActivityTest {

    /**
     * The NAS and folder for shared files are chosen (as the settings page asks for them), and a
     * photo shared in from another app lands in that folder.
     */
    @Test
    public void sharedPhotoLandsInTheChosenNasFolder() throws Exception {
        // The test bed supplies the context, the NAS library folder, transfer status lookups and
        // waitFor, and close releases it.
        TransferTestBed bed = new TransferTestBed();
        try {
            Activity pick = Robolectric.buildActivity(PickServerFolderPathActivity.class).setup().get();
            // The picker opens its server list as a dialog fragment tagged "Select Server".
            SelectServerDialogFragment servers = (SelectServerDialogFragment) ((PickServerFolderPathActivity) pick)
                    .getSupportFragmentManager().findFragmentByTag("Select Server");
            ListView list = servers.getDialog().findViewById(R.id.fragment_base_listview);
            // Servers load asynchronously, so the test waits until the list has at least one entry
            // before clicking.
            bed.waitFor(() -> list.getAdapter().getCount() > 0);
            // Passes a view from the adapter for row 0 so the list's item click handler gets a
            // real row.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The default folder entry comes from the helper in the upload files test and appears
            // only after the folder list loads.
            bed.waitFor(() -> UploadFilesActivityTest.defaultFolder() != null);
            UploadFilesActivityTest.defaultFolder().performClick();
            bed.waitFor(pick::isFinishing);
            Intent chosen = shadowOf(pick).getResultIntent();
            // A finished picker with RESULT_OK carries the server id and upload path extras that
            // are read below.
            assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
            // What the settings page keeps of the choice.
            bed.context.getSharedPreferences("qphoto_preferences", 0).edit()
                    .putString("action_send_target_nas", chosen.getStringExtra(PickServerFolderPathActivity.SELECT_SERVER_ID))
                    .putString("action_send_target_path", chosen.getStringExtra(PickServerFolderPathActivity.UPLOAD_PATH)).commit();

            File shared = new File(bed.context.getFilesDir(), "pier.jpg");
            // Writes a small 40×30 RGB JPEG, so the upload has real image bytes to compare.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shared);
            // A file URI in EXTRA_STREAM with an image type is the form another app's share uses.
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                    .setClass(bed.context, ActionSendActivity.class);
            Activity send = Robolectric.buildActivity(ActionSendActivity.class, share).setup().get();
            // The send activity hands the file to the transfer service and finishes, and the
            // upload status is checked after that.
            bed.waitFor(send::isFinishing);
            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "pier.jpg") == 1);
            assertEquals(1, bed.status(TransferServiceV2.Upload, "pier.jpg"));
            // Compares the whole file: the bytes uploaded under library/path/pier.jpg must equal
            // the shared file.
            assertArrayEquals(Files.readAllBytes(shared.toPath()),
                    Files.readAllBytes(bed.library.resolve(chosen.getStringExtra(PickServerFolderPathActivity.UPLOAD_PATH)).resolve("pier.jpg")));
        } finally {
            bed.close();
        }
    }
}
