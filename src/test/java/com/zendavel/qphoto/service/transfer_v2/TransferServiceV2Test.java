/*
 * Runs TransferServiceV2 inside a TransferTestBed, which supplies a context, a saved server, a
 * library folder of photos and the running service. Tasks are queued through
 * doAsyncWith(...).addTask. Their outcome runs on the service's own threads, so each test waits
 * with bed.waitFor before asserting, reading counts through doWith and task rows through
 * bed.status or bed.tasks. Each test closes the bed in finally. The last test writes an old
 * database at version 8 by hand, then lets FileTransferDB open it and read a task back.
 */
package com.zendavel.qphoto.service.transfer_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.FileTransferDatabase;
import com.zendavel.qphoto.service.transfer_v2.componet.LocalAlbumUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.BaseTransferStateListener;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceV2Test {

    /** The original bytes of a NAS photo reach the download folder and DCIM, as the photo pages choose them. */
    @Test
    public void nasPhotoIsDownloadedToTheDownloadFolderAndToDcim() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            // The library's bytes, read before any download, are the reference for both copies.
            byte[] original = Files.readAllBytes(bed.library.resolve("Multimedia/beach.jpg"));
            QCL_MediaEntry photo = bed.photos().get(0);
            // Two targets for the same photo, the download folder and the camera folder with a
            // trailing slash. Each gets its own task, so the complete count reaches 2.
            String[] folders = {Utils.getDownloadFolder(bed.context), Utils.getCameraFolder(bed.context) + "/"};
            for (String folder : folders) {
                // Each folder is created up front so it exists when its task runs.
                new File(folder).mkdirs();
                bed.service().doAsyncWith(TransferServiceV2.Download).addTask(bed.download(photo, folder));
            }
            bed.waitFor(() -> bed.service().doWith(TransferServiceV2.Download).getCompleteCount() == 2);
            // The assert repeats the waited condition, so waiting in vain fails the test.
            assertEquals(2, bed.service().doWith(TransferServiceV2.Download).getCompleteCount());
            for (String folder : folders) {
                assertArrayEquals(original, Files.readAllBytes(new File(folder, "beach.jpg").toPath()));
            }
        } finally {
            bed.close();
        }
    }

    /**
     * A download held back by "Wi-Fi only" on mobile data is still listed after the service
     * restarts, runs once the setting is switched off (as the settings page re-policies and retries),
     * and goes when its NAS is deleted (as EditServer removes the NAS's tasks).
     */
    @Test
    public void unfinishedTaskOutlivesARestartAndGoesWithItsNas() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            QCL_MediaEntry photo = bed.photos().get(0);
            // Mobile data plus Wi-Fi only holds the task back; the held task is expected at status
            // 10.
            bed.network(ConnectivityManager.TYPE_MOBILE);
            bed.wifiOnly(true);
            bed.service().doAsyncWith(TransferServiceV2.Download).addTask(bed.download(photo, Utils.getDownloadFolder(bed.context)));
            bed.waitFor(() -> bed.status(TransferServiceV2.Download, "beach.jpg") == 10);
            assertEquals(10, bed.status(TransferServiceV2.Download, "beach.jpg"));

            // After the restart the task must come back from storage with the same status.
            bed.restart();
            assertEquals(10, bed.status(TransferServiceV2.Download, "beach.jpg"));
            bed.wifiOnly(false);
            // The policy is switched to 0 before the retry, as the settings page does, so the
            // retried task is no longer held by Wi-Fi only.
            bed.service().doAsyncWith(TransferServiceV2.Download).changeUncompletedNetworkPolicy(0);
            bed.service().doAsyncWith(TransferServiceV2.Download).retryAllUncompletedTask();
            bed.waitFor(() -> bed.status(TransferServiceV2.Download, "beach.jpg") == 1);
            assertEquals(1, bed.status(TransferServiceV2.Download, "beach.jpg"));

            // Removal by the server's unique id is asked of both queues; only the download list is
            // then checked to be empty.
            bed.service().doAsyncWith(TransferServiceV2.Upload).removeAllWithServer(bed.server.getUniqueID());
            bed.service().doAsyncWith(TransferServiceV2.Download).removeAllWithServer(bed.server.getUniqueID());
            bed.waitFor(() -> bed.tasks(TransferServiceV2.Download).isEmpty());
            assertTrue(bed.tasks(TransferServiceV2.Download).isEmpty());
        } finally {
            bed.close();
        }
    }

    /** A finished transfer is announced by a notification that opens the background tasks. */
    @Test
    public void finishedDownloadIsAnnouncedByANotificationThatOpensTheBackgroundTasks() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            bed.service().doAsyncWith(TransferServiceV2.Download).addTask(bed.download(bed.photos().get(0), Utils.getDownloadFolder(bed.context)));
            NotificationManager notifications = bed.context.getSystemService(NotificationManager.class);
            // The summary notification is found by its fixed id; its content PendingIntent's saved
            // intent is checked for target and page extra, and -1 as the default makes a missing
            // extra fail.
            bed.waitFor(() -> shadowOf(notifications).getNotification(CommonResource.NOTIFICATION_TRANSFER_SUMMARY_ID) != null);
            Notification summary = shadowOf(notifications).getNotification(CommonResource.NOTIFICATION_TRANSFER_SUMMARY_ID);
            Intent opens = shadowOf(summary.contentIntent).getSavedIntent();
            assertEquals(QphotoBackgroundTaskActivityV2.class.getName(), opens.getComponent().getClassName());
            assertEquals(QphotoBackgroundTaskActivityV2.BACKGROUND_TASK_SUMMARY, opens.getIntExtra(QphotoBackgroundTaskActivityV2.BG_TASK_PAGE_TYPE, -1));
        } finally {
            bed.close();
        }
    }

    /**
     * A phone-album photo backed up as the phone-album page queues it reaches the NAS, and the
     * album's backup row marks it backed up (2), which the page reads for its marks.
     */
    @Test
    public void albumPhotoIsBackedUpAndMarked() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            // A small 40 by 30 JPEG is written with ImageIO under the camera folder's Camera
            // subfolder.
            File dune = new File(Utils.getCameraFolder(bed.context), "Camera/dune.jpg");
            dune.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", dune);
            // The album id is null and the bucket is "camera"; that bucket is the key later passed
            // to backUpToNas().query.
            bed.service().doAsyncWith(TransferServiceV2.Upload).addTask(new LocalAlbumUploadTask.Builder().setName("dune.jpg")
                    .setServerID(bed.server.getUniqueID()).setLocalFilePath(dune.getPath()).setRemoteFilePath("Multimedia/")
                    .setAlbumId(null).setBucketId("camera").setNetworkPolicy(TransferHelper.getNetworkPolicy(bed.context)).Build());
            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "dune.jpg") == 1);
            // The remote path Multimedia/ plus the name dune.jpg puts the upload at
            // Multimedia/dune.jpg in the library, which must hold the same bytes.
            assertArrayEquals(Files.readAllBytes(dune.toPath()), Files.readAllBytes(bed.library.resolve("Multimedia/dune.jpg")));
            // try-with-resources closes the cursor even if an assert inside fails.
            try (Cursor marks = FileTransferDB.getInstance(bed.context).backUpToNas().query("camera")) {
                assertTrue(marks.moveToFirst());
                assertEquals(dune.getPath(), marks.getString(marks.getColumnIndex("from_path")));
                assertEquals("2", marks.getString(marks.getColumnIndex("task_status")));
            }
        } finally {
            bed.close();
        }
    }

    /** When the service is destroyed, the threads that ran its work (worker and control thread) end with it. */
    @Test
    public void destroyedServiceLeavesNoThreadRunning() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        // A concurrent set, because the listener's callbacks arrive on the service's threads while
        // the test thread reads it.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        bed.service().doWith(TransferServiceV2.Download).addTransStateListener(new BaseTransferStateListener() {
            @Override
            public void onTaskStatusChange(int type, int taskId, int status) {
                threads.add(Thread.currentThread());
            }

            @Override
            public void onTaskProgressChange(int type, int taskId, long transferred, long total, float speed) {
                threads.add(Thread.currentThread());
            }

            @Override
            public void onTaskStructChange(int type, TaskManager.TaskList tasks) {
                threads.add(Thread.currentThread());
            }
        });
        bed.service().doAsyncWith(TransferServiceV2.Download).addTask(bed.download(bed.photos().get(0), Utils.getDownloadFolder(bed.context)));
        bed.waitFor(() -> bed.service().doWith(TransferServiceV2.Download).getCompleteCount() == 1);
        // With the test thread removed, a non-empty set shows that at least one callback ran on
        // another thread.
        threads.remove(Thread.currentThread());
        assertFalse(threads.isEmpty());
        bed.close();
        // After close, every recorded thread must have ended, not merely stopped reporting.
        bed.waitFor(() -> threads.stream().noneMatch(Thread::isAlive));
        assertTrue(threads.stream().noneMatch(Thread::isAlive));
    }

    /**
     * A transfer list kept by version 8 of the app keeps each task's action through the upgrade,
     * so the lists that select tasks by action still find it.
     */
    @Test
    public void upgradedTransferListKeepsEachTaskAction() throws Exception {
        TransferTestBed.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        // The old database is written before FileTransferDB.getInstance is first used in this
        // test, so it opens this file as found.
        File file = context.getDatabasePath("qphoto_db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // The old tables are created by hand; the media-store extra table reuses the current
            // CREATE_TABLE_SQL.
            old.execSQL("CREATE TABLE transfer_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, server_id TEXT, action INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT 0, local_file_path TEXT, remote_file_path TEXT, album_name TEXT, file_id TEXT, file_size TEXT,"
                    + " network_policy INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0, complete_time INTEGER DEFAULT 0, group_id INTEGER DEFAULT 0, access_code TEXT)");
            old.execSQL("CREATE TABLE instant_upload_extra_table (_id INTEGER primary key, auth_token text, upload_token text,"
                    + " partition_index integer DEFAULT 0, is_endofsequence integer DEFAULT 0)");
            old.execSQL(FileTransferDatabase.UploadMediaStoreExtraTable.CREATE_TABLE_SQL);
            // One row with name beach.jpg and action 2; every other column takes its default.
            old.execSQL("INSERT INTO transfer_table (filename, action) VALUES (?, ?)", new Object[]{"beach.jpg", 2});
            // setVersion writes SQLite's user_version, so the next open sees a version 8 database.
            old.setVersion(8);
        }
        // Asking for action 2, ordered by _id, finds exactly one task only if the stored action
        // value survived the open.
        List<TransferTask> downloads = FileTransferDB.getInstance(context).queryList(new int[]{2}, "_id");
        assertEquals(1, downloads.size());
        assertEquals("beach.jpg", downloads.get(0).getName());
    }
}
