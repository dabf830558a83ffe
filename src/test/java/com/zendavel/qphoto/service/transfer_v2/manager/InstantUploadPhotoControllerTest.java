package com.zendavel.qphoto.service.transfer_v2.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.ConnectivityManager;

import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InstantUploadPhotoControllerTest {

    /**
     * A burst shot with the in-app camera goes up while shooting, through the NAS's websocket
     * and stream.php, into the instant-upload folder and a burst album; the phone's copies go.
     */
    @Test
    public void burstShotsGoUpThroughTheWebsocketIntoABurstAlbum() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            loginWithCameraFolder(bed);
            File[] shots = {new File(bed.context.getExternalCacheDir(), "burst/BURST_7_0.jpg"), new File(bed.context.getExternalCacheDir(), "burst/BURST_7_1.jpg")};
            byte[][] bytes = new byte[2][];
            for (int i = 0; i < shots.length; i++) {
                shots[i].getParentFile().mkdirs();
                ImageIO.write(new BufferedImage(40, 30 + i, BufferedImage.TYPE_INT_RGB), "jpg", shots[i]);
                bytes[i] = Files.readAllBytes(shots[i].toPath());
                // As the camera's photo recorder reports each shot of the burst.
                QCamera2.getInstance(bed.context).handleCaptureEvent(new CaptureEvent(CaptureEvent.CaptureType.PhotoBurst,
                        i == 0 ? CaptureEvent.SequenceType.FirstPart : CaptureEvent.SequenceType.LastPart, i, 7, shots[i].getPath()));
            }

            // The burst is listed as one task, named after its first shot.
            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "BURST_7_0") == 1 && !shots[1].exists());
            assertEquals(1, bed.status(TransferServiceV2.Upload, "BURST_7_0"));
            for (int i = 0; i < shots.length; i++) {
                assertArrayEquals(bytes[i], Files.readAllBytes(bed.library.resolve("Multimedia/Camera/" + shots[i].getName())));
                assertFalse(shots[i].exists());
            }
            JSONObject bursts = new JSONObject(bed.ask("list.php?t=burstAlbums"));
            assertEquals(1, bursts.getInt("count"));
            assertEquals(2, bursts.getJSONArray("data").getJSONObject(0).getInt("photoCount"));
        } finally {
            bed.close();
        }
    }

    /**
     * A video held back by "Wi-Fi only" on mobile data keeps its parts unfinished while a later
     * video, whose parts have the same numbers, goes up and is joined; retried, it reaches the NAS.
     */
    @Test
    public void heldVideoStillGoesUpAfterAnotherVideoIsJoined() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            loginWithCameraFolder(bed);
            bed.network(ConnectivityManager.TYPE_MOBILE);
            bed.wifiOnly(true);
            byte[] held = recordVideo(bed, 9);
            bed.waitFor(() -> parts(bed, 9).size() == 2 && parts(bed, 9).stream().allMatch(part -> part.getStatus() == 10));
            assertEquals(2, parts(bed, 9).stream().filter(part -> part.getStatus() == 10).count());

            bed.network(ConnectivityManager.TYPE_WIFI);
            bed.wifiOnly(false);
            recordVideo(bed, 7);
            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "VIDEO_7.mp4") == 1);
            assertEquals(1, bed.status(TransferServiceV2.Upload, "VIDEO_7.mp4"));
            bed.service().doAsyncWith(TransferServiceV2.Upload).retryAllUncompletedTask();
            bed.waitFor(() -> bed.status(TransferServiceV2.Upload, "VIDEO_9.mp4") == 1);
            assertArrayEquals(held, Files.readAllBytes(bed.library.resolve("Multimedia/Camera/VIDEO_9.mp4")));
        } finally {
            bed.close();
        }
    }

    /** Logs in and sets the NAS folder that the camera's instant uploads go to. */
    private static void loginWithCameraFolder(TransferTestBed bed) throws Exception {
        bed.login();
        ServerLocalSettingDatabase settings = new ServerLocalSettingDatabase(bed.context);
        settings.setInstantUploadPath(bed.server.getUniqueID(), "/Multimedia/Camera");
        settings.close();
        QPhotoManager.getInstance().updateCurrentPageInfo(new PSPageWrapperEntry(0, null, 0, 0, "", "", ""));
    }

    /** Two parts of a video, reported as the camera's video recorder reports them; returns their bytes joined. */
    private static byte[] recordVideo(TransferTestBed bed, int group) throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int part = 1; part <= 2; part++) {
            File file = new File(bed.context.getExternalCacheDir(), "video/VIDEO_" + group + "-" + part + ".mp4");
            file.getParentFile().mkdirs();
            byte[] bytes = ("part " + part + " of video " + group).getBytes(StandardCharsets.UTF_8);
            Files.write(file.toPath(), bytes);
            joined.write(bytes);
            QCamera2.getInstance(bed.context).handleCaptureEvent(new CaptureEvent(CaptureEvent.CaptureType.VideoInstantUpload,
                    part == 1 ? CaptureEvent.SequenceType.FirstPart : CaptureEvent.SequenceType.LastPart, part, group, file.getPath()));
        }
        return joined.toByteArray();
    }

    private static List<TransferTask> parts(TransferTestBed bed, int group) {
        return FileTransferDB.getInstance(bed.context).queryList(new int[]{4}, "_id").stream()
                .filter(part -> part.getGroupId() == group).collect(Collectors.toList());
    }
}
