package com.zendavel.qphoto.service.transfer_v2.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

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
            bed.login();
            ServerLocalSettingDatabase settings = new ServerLocalSettingDatabase(bed.context);
            settings.setInstantUploadPath(bed.server.getUniqueID(), "/Multimedia/Camera");
            settings.close();
            QPhotoManager.getInstance().updateCurrentPageInfo(new PSPageWrapperEntry(0, null, 0, 0, "", "", ""));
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
}
