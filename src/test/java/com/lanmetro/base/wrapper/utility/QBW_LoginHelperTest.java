package com.lanmetro.base.wrapper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Files;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class QBW_LoginHelperTest {

    private static QBW_QuickLoginInfo probe(QCL_Server server, int port, QBW_CommandResultController ctx) {
        Context context = RuntimeEnvironment.getApplication();
        QCL_IPInfoItem item = new QCL_IPInfoItem("127.0.0.1", String.valueOf(port), -1, 1, 1, false, false);
        return QBW_LoginHelper.checkUrlIsExist(context, item, server, 5, ctx);
    }

    /** The probe that picks the addresses a login may use: firmware, NAS identity, unreachable. */
    @Test
    public void probeReadsFirmwareAndRejectsAnotherNasOrNoAnswer() throws Exception {
        StandInNas nas = StandInNas.start(Files.createTempDirectory("nas"), "admin", "secret", 0);
        try {
            QCL_Server server = new QCL_Server();
            QBW_QuickLoginInfo first = probe(server, nas.getPort(), new QBW_CommandResultController());
            assertEquals("5.1.0", first.getNasFirmware());
            assertEquals(2, first.getCheckCuidStatus());
            assertFalse(first.getCuid().isEmpty());

            // The lower-cased cuid still counts as this NAS.
            server.setCuid(first.getCuid().toLowerCase());
            assertEquals(1, probe(server, nas.getPort(), new QBW_CommandResultController()).getCheckCuidStatus());

            // Another cuid: the address is turned down, and no firmware comes back.
            server.setCuid("0000000000000000");
            assertEquals("", probe(server, nas.getPort(), new QBW_CommandResultController()).getNasFirmware());
        } finally {
            nas.stop();
        }

        // Opened and closed at once, so afterwards nothing listens on this free port.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        assertEquals("", probe(new QCL_Server(), closedPort, ctx).getNasFirmware());
        // The failure shows on the controller passed in, not on the returned info.
        assertNotEquals(0, ctx.getErrorCode());
    }
}
