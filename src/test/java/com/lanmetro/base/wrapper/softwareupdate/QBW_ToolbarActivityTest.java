package com.lanmetro.base.wrapper.softwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QBW_ToolbarActivityTest {

    /** A page of the app with the update check. */
    public static class Page extends QBW_ToolbarActivity {
        @Override
        protected boolean processBackPressed() {
            return false;
        }
    }

    /** The first resume asks the release list; the installed version is the latest, so nothing shows. */
    @Test
    public void resumeCheckFindsNoUpdate() throws Exception {
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/SoftwareReleaseS.xml", exchange -> {
            byte[] body = ("<docRoot><utility><application><applicationName>com.zendavel.qphoto</applicationName><platform>"
                    + "<platformName>Android</platformName><software><version>3.4.8.0717</version><downloadURL>"
                    + "http://127.0.0.1/qphoto.apk</downloadURL></software></platform></application></utility></docRoot>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("software_update", Context.MODE_PRIVATE).edit()
                    .putString("release_site", "http://127.0.0.1:" + store.getAddress().getPort() + "/SoftwareReleaseS.xml").commit();
            Robolectric.buildActivity(Page.class).setup();
            for (int i = 0; i < 100 && QBW_SoftwareUpdateManager.showMessageDialogOnceEvent.getValue() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            assertEquals("0", QBW_SoftwareUpdateManager.showMessageDialogOnceEvent.getValue());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            store.stop(0);
        }
    }
}
