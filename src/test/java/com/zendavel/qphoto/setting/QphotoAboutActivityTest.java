/*
 * Checks the about page against a small local HTTP server that plays the release site. The server
 * answers one path with a release list whose version equals the app's own. The test points the
 * update preference at that server, builds the page, and checks the version line. It then taps the
 * licence row, which must start the licence activity, and taps the update row. It polls until the
 * update status settles on the no-update message, and the finally block always stops the server.
 */
package com.zendavel.qphoto.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zendavel.qphoto.common.LicenseDeclareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QphotoAboutActivityTest {

    /** The about page shows the version and opens the licences and the update page, which finds no update. */
    @Test
    public void showsTheVersionAndOpensLicencesAndUpdates() throws Exception {
        // Binding to loopback with port 0 lets the system choose a free port, which is read back
        // when the preference is written.
        HttpServer releases = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        releases.createContext("/SoftwareReleaseS.xml", exchange -> {
            byte[] body = ("<docRoot><utility><application><applicationName>com.zendavel.qphoto</applicationName><platform>"
                    + "<platformName>Android</platformName><software><version>3.4.8.0717</version></software></platform>"
                    + "</application></utility></docRoot>").getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, so the client reads the whole XML
            // and then sees the response end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        releases.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the release site already names this server's port
            // when the activity is built on the next line.
            context.getSharedPreferences("software_update", Context.MODE_PRIVATE).edit()
                    .putString("release_site", "http://127.0.0.1:" + releases.getAddress().getPort() + "/SoftwareReleaseS.xml").commit();
            QphotoAboutActivity page = Robolectric.buildActivity(QphotoAboutActivity.class, QphotoAboutActivity.createIntent(context)).setup().get();
            assertEquals("Version 3.4.8.0717", ((TextView) page.findViewById(com.lanmetro.base.ui.R.id.qbu_about_version)).getText().toString());
            LinearLayout items = page.findViewById(com.lanmetro.base.ui.R.id.qbu_about_items);

            // Child 4 of the items row must be the licence entry, since the next started activity
            // is checked to be the licence page.
            items.getChildAt(4).performClick();
            assertEquals(LicenseDeclareActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

            items.getChildAt(0).performClick();
            TextView status = null;
            // Polls at most 100 times with a 50 ms sleep, about 5 s, and idles the main looper
            // each time so posted results reach the view; it stops once the status view exists and
            // its text no longer starts with "Checking".
            for (int i = 0; i < 100 && (status == null || status.getText().toString().startsWith("Checking")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                status = page.findViewById(com.lanmetro.base.wrapper.R.id.qbw_software_update_status);
            }
            // The served version 3.4.8.0717 is the same one the page showed, so the check must end
            // in the no-update text.
            assertEquals(context.getString(com.lanmetro.base.wrapper.R.string.qbw_no_update), status.getText().toString());
        } finally {
            // Stopping with delay 0 closes the server at once, whether or not an assertion failed.
            releases.stop(0);
        }
    }
}
