/*
 * Robolectric tests of the server list stored by QBW_ServerController. One test takes a server
 * through newServer, getServer, updateServer and deleteServer. The other checks that the list is
 * ordered by modified time and that servers can be selected by cloud account id. The server helper
 * fills every field through setServerInfo and stamps the modified time, which the ordering test
 * depends on.
 */
package com.lanmetro.base.wrapper.loginmanager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QBW_ServerControllerTest {

    /**
     * The positional setServerInfo arguments are the same for every server, so two servers built
     * here differ only in name and host.
     */
    private static QCL_Server server(String name, String host) {
        QCL_Server server = new QCL_Server();
        server.setServerInfo(name, host, "admin", "secret", "1", "8080", "0", new HashMap<>(), "", "",
                "", "", false, "", "", "", "", -1, -1, -1, -1, "", "", new HashMap<>(), new ArrayList<>(), -1);
        server.updateModifiedTime();
        return server;
    }

    @Test
    public void serverListSavesReadsUpdatesAndDeletesAServer() {
        QBW_ServerController controller = new QBW_ServerController(RuntimeEnvironment.getApplication());
        QCL_Server server = server("Home NAS", "192.168.1.20");
        HashMap<String, String> localIPs = new HashMap<>();
        localIPs.put("0", "192.168.1.20");
        localIPs.put("1", "10.0.0.5");
        server.setLocalIP(localIPs);
        server.setDDNS("home.example.net");
        server.setSSL("1");

        controller.newServer(server);
        // newServer returns no id, so the generated one is read back as the latest unique id.
        String uniqueID = controller.getLatestServerUniqueID();
        assertFalse(uniqueID.isEmpty());

        QCL_Server saved = controller.getServer(uniqueID);
        // The stored copy carries the generated id, so the local object is given it before the
        // equals comparison.
        server.setUniqueID(uniqueID);
        assertEquals(server, saved);
        assertEquals(localIPs, saved.getLocalIP());
        assertEquals("home.example.net", saved.getDdnsList().get(0));
        assertTrue(saved.isSSL());
        assertEquals("1", saved.getDoRememberPassword());

        saved.setName("Office NAS");
        saved.setPassword("changed");
        // updateServer returns true for an id that exists. After the delete below, the same call
        // returns false.
        assertTrue(controller.updateServer(uniqueID, saved));
        QCL_Server updated = controller.getServerByUniqueID(uniqueID);
        assertEquals("Office NAS", updated.getName());
        assertEquals("changed", updated.getPassword());

        updated.setRememberPassword("0");
        controller.updateServer(uniqueID, updated);
        // Once remember-password is set to "0", the stored password comes back as the empty string
        // even though the object still held one.
        assertEquals("", controller.getServer(uniqueID).getPassword());
        assertEquals(1, controller.getSeverListCount());

        controller.deleteServer(uniqueID);
        assertNull(controller.getServer(uniqueID));
        assertEquals(0, controller.getServerList().size());
        assertFalse(controller.updateServer(uniqueID, updated));
    }

    @Test
    public void listIsMostRecentFirstAndCloudAccountSelectsItsServers() throws InterruptedException {
        QBW_ServerController controller = new QBW_ServerController(RuntimeEnvironment.getApplication(), "qhoto_db", 4);
        QCL_Server first = server("First", "10.0.0.1");
        first.setQid("someone@example.com");
        controller.newServer(first);
        String firstID = controller.getLatestServerUniqueID();
        // The short sleep makes the second server's modified time later than the first, so the
        // second server heads the most-recent-first list.
        Thread.sleep(5);
        controller.newServer(server("Second", "10.0.0.2"));
        String secondID = controller.getLatestServerUniqueID();
        assertEquals(secondID, controller.getServerList().get(0).getUniqueID());

        QCL_Server used = controller.getServer(firstID);
        used.resetQIDInfo();
        // updateServerNoChangeOrderToDB stores the change without moving the server, so the second
        // server stays first. Because the account id was cleared, the account's list is empty.
        controller.updateServerNoChangeOrderToDB(firstID, used);
        assertEquals(secondID, controller.getServerList().get(0).getUniqueID());
        assertEquals(0, controller.getServerList("someone@example.com").size());

        used.setQid("someone@example.com");
        used.updateModifiedTime();
        // A plain updateServer after updateModifiedTime moves the first server back to the top,
        // and it again belongs to the account.
        controller.updateServer(firstID, used);
        assertEquals(firstID, controller.getServerList().get(0).getUniqueID());
        assertEquals(1, controller.getServerList("someone@example.com").size());

        controller.updateServerTryDefaultPort(firstID, true);
        assertTrue(controller.getServer(firstID).getTryDefaultPort());

        // Deleting by account id removes only that account's server, which leaves the second
        // server and a count of one.
        controller.deleteServerByQid("someone@example.com");
        assertNull(controller.getServer(firstID));
        assertEquals(1, controller.getSeverListCount());
    }
}
