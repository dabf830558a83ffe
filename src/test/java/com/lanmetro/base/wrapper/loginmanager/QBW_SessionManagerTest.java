/*
 * Robolectric test of login through QBW_SessionManager against a local server, nas, that serves a
 * temporary folder holding one JPEG under Multimedia. The manager is initialised with the
 * photo-service API as its authentication API. A wrong password yields an empty session id with
 * error code 3. The right password yields a non-empty id with code 0, after which the same API
 * lists the photo. The server is stopped in finally so a failed assertion does not leave it
 * running.
 */
package com.lanmetro.base.wrapper.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class QBW_SessionManagerTest {

    /** Login as the app joins it: the session manager with the photo-service API, on the NAS's address. */
    @Test
    public void loginRefusesAWrongPasswordThenOpensASessionThatListsThePhotos() throws Exception {
        Path library = Files.createTempDirectory("nas");
        Files.createDirectories(library.resolve("Multimedia"));
        // A blank 40 by 30 RGB image is enough, since only the file name is checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", library.resolve("Multimedia/beach.jpg").toFile());
        StandInNas nas = StandInNas.start(library, "admin", "secret", 0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            QCL_Server server = new QCL_Server();
            server.setUniqueID("home-nas");
            server.setName("Home NAS");
            server.setHost("127.0.0.1");
            // The port is read from the running server rather than fixed in the test.
            server.setPort(String.valueOf(nas.getPort()));
            server.setUsername("admin");
            server.setPassword("wrong");
            PhotoStationAPI api = new PhotoStationAPI(context, server);
            QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
            // The manager is a process-wide singleton, so its configuration is reset before init
            // in case an earlier test configured it.
            manager.resetConfiguration();
            manager.init(new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(api).build());

            QBW_CommandResultController ctx = new QBW_CommandResultController(true);
            // A refused login returns a session whose sid is the empty string, and the cause is
            // left in the controller's error code.
            assertEquals("", manager.acquireSession(server, ctx).getSid());
            assertEquals(3, ctx.getErrorCode());

            server.setPassword("secret");
            // A new controller for each attempt keeps the first attempt's error code from carrying
            // over.
            ctx = new QBW_CommandResultController(true);
            QCL_Session session = manager.acquireSession(server, ctx);
            assertFalse(session.getSid().isEmpty());
            assertEquals(0, ctx.getErrorCode());

            QtsHttpCancelController cancel = new QtsHttpCancelController();
            cancel.setObject(new QBW_CommandResultController(true));
            // The listing goes through the same api object the manager logged in with, and the
            // cancel controller wraps a fresh result controller.
            PhotoListData photos = api.getContentList(0, 0, "", "", "", 1, cancel);
            assertEquals(0, photos.getStatus());
            assertEquals("beach.jpg", photos.getList().get(0).getFileName());
        } finally {
            nas.stop();
        }
    }
}
