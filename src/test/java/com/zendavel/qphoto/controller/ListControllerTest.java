/*
 * Runs ListController against the TransferTestBed NAS after writing a video and a same-named .srt
 * file into its library. It reads the video's id from the NAS's list.php answer and acquires a
 * session through QBW_SessionManager. It then checks that the domain and IP list carries the
 * server's port as its inner port, and that the subtitle download returns the caption's exact
 * bytes.
 */
package com.zendavel.qphoto.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListControllerTest {

    /**
     * The NAS's own addresses come back as the login and share-link pages ask for them, and
     * the subtitle beside a NAS video comes down for the player.
     */
    @Test
    public void addressListAndVideoSubtitleComeFromTheNas() throws Exception {
        TransferTestBed bed = new TransferTestBed();
        try {
            Files.write(bed.library.resolve("Multimedia/walk.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            byte[] caption = "1\n00:00:01,000 --> 00:00:03,000\nOn the pier\n".getBytes(StandardCharsets.UTF_8);
            Files.write(bed.library.resolve("Multimedia/walk.srt"), caption);
            // The first entry of the "data" array is taken as walk.mp4's id, which the subtitle
            // request needs.
            String videoId = new JSONObject(bed.ask("list.php?t=videos")).getJSONArray("data").getJSONObject(0).getString("id");
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(bed.server, new QBW_CommandResultController(true));

            QCL_DomainIPList addresses = ListController.getDomainListEX(session, new QBW_CommandResultController(true));
            assertEquals(bed.server.getPort(), addresses.getInnerPort());

            QCL_MediaEntry video = new QCL_MediaEntry();
            video.setId(videoId);
            video.setFileName("walk.mp4");
            // As the player asks for it (VideoPlayBackUtilV2).
            ListController.isloading = true;
            File subtitle = ListController.downloadSubtitlefromServer(bed.context, session, video, 0);
            // isloading is a static field, so it is reset at once so that the true value does not
            // reach later code in the same process.
            ListController.isloading = false;
            // A byte-for-byte comparison shows the subtitle arrives unchanged.
            assertArrayEquals(caption, Files.readAllBytes(subtitle.toPath()));
        } finally {
            bed.close();
        }
    }
}
