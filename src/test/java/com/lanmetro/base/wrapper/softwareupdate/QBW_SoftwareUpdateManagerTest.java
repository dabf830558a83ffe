/*
 * Checks the software update check against a loopback HTTP server that serves a one-release list,
 * its version read from version[0] on every request. The check finds the list through the
 * release_site preference, so the test writes it before calling. With the list at 3.4.8.0717 the
 * check answers "0"; raised to 3.4.10.0101 it answers the download URL and records the version for
 * getNewVersion.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QBW_SoftwareUpdateManagerTest {
    private static final String RELEASE = "<docRoot><utility><application><applicationName>com.zendavel.qphoto</applicationName>"
            + "<platform><platformName>Android</platformName><software><version>%s</version>"
            + "<downloadURL>http://127.0.0.1/qphoto.apk</downloadURL></software></platform></application></utility></docRoot>";

    /** The update page's check reads the release list from the address in the settings. */
    @Test
    public void releaseListDecidesWhetherThereIsAnUpdate() throws Exception {
        // A one-element array so the handler lambda sees the value changed later; a captured local
        // could not be reassigned.
        String[] version = {"3.4.8.0717"};
        // Port 0 takes any free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/SoftwareReleaseS.xml", exchange -> {
            byte[] body = String.format(RELEASE, version[0]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // commit() stores the address synchronously, before the first check reads it.
            context.getSharedPreferences("software_update", Context.MODE_PRIVATE).edit()
                    .putString("release_site", "http://127.0.0.1:" + server.getAddress().getPort() + "/SoftwareReleaseS.xml").commit();
            assertEquals("0", QBW_SoftwareUpdateManager.checkSoftwareUpdateStatus(context, ""));
            version[0] = "3.4.10.0101";
            assertEquals("http://127.0.0.1/qphoto.apk", QBW_SoftwareUpdateManager.checkSoftwareUpdateStatus(context, ""));
            assertEquals("3.4.10.0101", QBW_SoftwareUpdateManager.getNewVersion());
        } finally {
            // Stops at once, in finally, so a failed assertion does not leave the port open.
            server.stop(0);
        }
    }
}
