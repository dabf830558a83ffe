/*
 * Exercises the background task screen against a TransferTestBed, which supplies a context, a
 * transfer service, a simulated network and a NAS that can be switched off. Helpers open the
 * screen on a chosen page, lay out its RecyclerView at phone size and read a row as
 * "Status/Button" text; waitForState polls the bed until that text matches. The first test walks
 * an upload and a download through waiting, stopped, failed, completed and removed. The second
 * makes a share read-only and expects the upload into it to fail.
 */
package com.zendavel.qphoto.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QphotoBackgroundTaskActivityV2Test {

    /**
     * page chooses the view that opens, the summary or the upload or download detail, through the
     * BG_TASK_PAGE_TYPE extra.
     */
    private static Activity open(TransferTestBed bed, int page) {
        Intent intent = new Intent(bed.context, QphotoBackgroundTaskActivityV2.class)
                .putExtra(QphotoBackgroundTaskActivityV2.BG_TASK_PAGE_TYPE, page);
        return Robolectric.buildActivity(QphotoBackgroundTaskActivityV2.class, intent).setup().get();
    }

    /** The row of the list whose text view {@code titleId} reads {@code name}, laid out as on a phone screen, or null. */
    private static View row(Activity page, int listId, int titleId, String name) {
        RecyclerView list = page.findViewById(listId);
        if (list == null) {
            return null;
        }
        // Rows exist only after measure and layout, so the list is laid out again on each lookup
        // to pick up rows added since. Only rows that fit in 1920 pixels are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View row(Activity page, String name) {
        return row(page, R.id.qbu_bgtask_list, R.id.qbu_bgtask_name, name);
    }

    /** The number of tasks in queue on the summary page's row with this title. */
    private static String inQueue(Activity page, String title) {
        View row = row(page, R.id.qbu_bgtask_summary_list, R.id.summaryTitle, title);
        // An empty string, not null, stands for a missing row, so the waitFor conditions can call
        // equals on the result.
        return row == null ? "" : ((TextView) row.findViewById(R.id.summaryContent1)).getText().toString();
    }

    /** The row's status and its main button, e.g. "Waiting/Stop", or "Completed/" when it has none. */
    private static String state(Activity page, String name) {
        View row = row(page, name);
        if (row == null) {
            return "";
        }
        // A hidden button adds nothing after the slash, which gives "Completed/" for a finished
        // task.
        TextView action = row.findViewById(R.id.qbu_bgtask_main_action);
        return ((TextView) row.findViewById(R.id.qbu_bgtask_status)).getText() + "/"
                + (action.getVisibility() == View.VISIBLE ? action.getText() : "");
    }

    private static void waitForState(TransferTestBed bed, Activity page, String name, String state) throws Exception {
        bed.waitFor(() -> state.equals(state(page, name)));
        assertEquals(state, state(page, name));
    }

    /**
     * The summary counts the tasks in queue; the upload and download pages list them with their
     * states; stop, start, retry and remove act on them.
     */
    @Test
    public void pagesListTheTasksAndStopStartRetryAndRemoveThem() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            File hill = new File(Utils.getCameraFolder(bed.context), "hill.jpg");
            hill.getParentFile().mkdirs();
            // A 30 by 40 JPEG in the camera folder gives the upload a real image file.
            ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", hill);
            String downloadFolder = Utils.getDownloadFolder(bed.context);
            QCL_MediaEntry photo = bed.photos().get(0);
            // Without a connection both tasks wait.
            bed.network(-1);
            // Each task goes into the service's own queue, Upload or Download, chosen through
            // doAsyncWith.
            bed.service().doAsyncWith(TransferServiceV2.Upload).addTask(bed.upload(hill, "Multimedia/"));
            bed.service().doAsyncWith(TransferServiceV2.Download).addTask(bed.download(photo, downloadFolder));

            // The summary counts both, and leads to the upload list.
            Activity uploads = open(bed, QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_SUMMARY);
            // Both counts are read in one condition, so the wait ends only when the summary shows
            // both queues.
            bed.waitFor(() -> inQueue(uploads, "Upload").equals("1") && inQueue(uploads, "Download").equals("1"));
            assertEquals("1", inQueue(uploads, "Upload"));
            assertEquals("1", inQueue(uploads, "Download"));
            // Tapping the Upload summary row changes this same activity to the upload list, which
            // is why uploads is used for its rows afterwards.
            row(uploads, R.id.qbu_bgtask_summary_list, R.id.summaryTitle, "Upload").performClick();
            waitForState(bed, uploads, "hill.jpg", "Waiting/Stop");
            // The main button of a waiting task is Stop; tapping it stops the task.
            row(uploads, "hill.jpg").findViewById(R.id.qbu_bgtask_main_action).performClick();
            waitForState(bed, uploads, "hill.jpg", "Stopped/Start");

            // The connection comes back while the NAS is down: the waiting download runs and fails;
            // the stopped upload stays stopped.
            bed.nas(false);
            bed.network(ConnectivityManager.TYPE_WIFI);
            // The broadcast announces the new Wi-Fi state to the app's connectivity receivers.
            bed.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Activity downloads = open(bed, QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_DOWNLOAD_DETAIL);
            // With the NAS off, the waiting download runs and fails, and its button becomes Retry.
            waitForState(bed, downloads, "beach.jpg", "Failed/Retry");
            assertEquals("Stopped/Start", state(uploads, "hill.jpg"));

            bed.nas(true);
            // With the NAS back, Start on the stopped upload runs it to completion.
            row(uploads, "hill.jpg").findViewById(R.id.qbu_bgtask_main_action).performClick();
            waitForState(bed, uploads, "hill.jpg", "Completed/");
            // The upload lands in the bed's library under the "Multimedia/" target given when the
            // task was queued.
            assertTrue(Files.exists(bed.library.resolve("Multimedia/hill.jpg")));

            row(downloads, "beach.jpg").findViewById(R.id.qbu_bgtask_main_action).performClick();
            waitForState(bed, downloads, "beach.jpg", "Completed/");
            assertTrue(new File(downloadFolder, "beach.jpg").exists());

            // Remove drops the task both from the list and from the service's Download tasks.
            row(downloads, "beach.jpg").findViewById(R.id.qbu_bgtask_remove).performClick();
            bed.waitFor(() -> row(downloads, "beach.jpg") == null);
            assertEquals(null, row(downloads, "beach.jpg"));
            assertFalse(bed.tasks(TransferServiceV2.Download).stream().anyMatch(task -> task.getName().equals("beach.jpg")));
        } finally {
            bed.close();
        }
    }

    /** An upload into a share that the NAS keeps read-only fails, and the upload page offers to retry it. */
    @Test
    public void uploadToAFolderTheNasRefusesShowsFailed() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            File cliff = new File(Utils.getCameraFolder(bed.context), "cliff.jpg");
            cliff.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", cliff);
            // The Archive folder is created and the readonly line is appended to nas.properties
            // between switching the NAS off and on again.
            bed.nas(false);
            Files.createDirectories(bed.library.resolve("Archive"));
            Files.writeString(bed.library.resolve(".nas/nas.properties"), "readonly=Archive\n", StandardOpenOption.APPEND);
            bed.nas(true);
            bed.service().doAsyncWith(TransferServiceV2.Upload).addTask(bed.upload(cliff, "Archive/"));

            Activity uploads = open(bed, QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_UPLOAD_DETAIL);
            waitForState(bed, uploads, "cliff.jpg", "Failed/Retry");
            // The failed upload leaves no file in Archive.
            assertFalse(Files.exists(bed.library.resolve("Archive/cliff.jpg")));
        } finally {
            bed.close();
        }
    }
}
