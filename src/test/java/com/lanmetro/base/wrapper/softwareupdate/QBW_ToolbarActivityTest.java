/*
 * Follows a release check from app start onto the first page shown, across two simulated starts:
 * the first goes splash, tutorial, local server search; the later one goes splash, login. A
 * loopback HTTP server lists release 3.5.0.0101, and the release_site preference points the check
 * at it. Before each start the app's singletons are reset and the launch flag is set, as in a new
 * process. assertOffered then waits for the release dialog over the page and checks its message
 * and Update button.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.zendavel.qphoto.QPhoto;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.login.QphotoTutorialActivity;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QBW_ToolbarActivityTest {

    /** A newer release in the list is offered on the search page of the first start and on the login page of a later one. */
    @Test
    public void updateFoundAtStartIsOfferedOnTheNextPages() throws Exception {
        // Port 0 takes any free port on loopback; the preference below carries the chosen one.
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store.createContext("/SoftwareReleaseS.xml", exchange -> {
            byte[] body = ("<docRoot><utility><application><applicationName>com.zendavel.qphoto</applicationName><platform>"
                    + "<platformName>Android</platformName><software><version>3.5.0.0101</version><downloadURL>"
                    + "http://127.0.0.1/qphoto.apk</downloadURL></software></platform></application></utility></docRoot>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        try {
            QPhotoLoginTest.newProcess();
            // Set again after each newProcess, so each start counts as the first in its process.
            QBW_ToolbarActivity.Companion.setAppInitLaunch(true);
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("software_update", Context.MODE_PRIVATE).edit()
                    .putString("release_site", "http://127.0.0.1:" + store.getAddress().getPort() + "/SoftwareReleaseS.xml").commit();

            QphotoTutorialActivity tutorial = Robolectric.buildActivity(QphotoTutorialActivity.class, startSplash()).setup().get();
            ((ViewPager) tutorial.findViewById(R.id.qbu_tutorial_pager)).setCurrentItem(4);
            // Lets the page change settle before the tutorial's start button is pressed.
            ShadowLooper.idleMainLooper();
            tutorial.findViewById(R.id.qbu_tutorial_start).performClick();
            // Robolectric records started activities without launching them, so each next page is
            // built by hand from its intent.
            Intent search = Shadows.shadowOf(tutorial).getNextStartedActivity();
            assertOffered(Robolectric.buildActivity(QphotoSearchLocalServer.class, search).setup().get());

            // a later start is a new process
            QPhotoLoginTest.newProcess();
            QBW_ToolbarActivity.Companion.setAppInitLaunch(true);
            // Without this, getLatestDialog could still return the first start's dialog, whose
            // message already matches.
            ShadowDialog.reset();
            Intent login = startSplash();
            assertEquals(QPhotoLogin.class.getName(), login.getComponent().getClassName());
            AlertDialog offer = assertOffered(Robolectric.buildActivity(QPhotoLogin.class, login).setup().get());
            assertTrue("the splash's find, which Back puts off", Shadows.shadowOf(offer).isCancelable());
        } finally {
            store.stop(0);
        }
    }

    /** Starts the app from the launcher and gives the page that the splash opens once it has waited, its clock in real time. */
    private static Intent startSplash() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), QPhoto.class);
        QPhoto splash = Robolectric.buildActivity(QPhoto.class, launch).setup().get();
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    /** Waits for the release dialog over the page: it names the new version and offers the update. */
    private static AlertDialog assertOffered(Activity page) throws InterruptedException {
        // The expected message, with the listed version filled in.
        String offer = page.getString(R.string.qbu_new_version_msg, "3.5.0.0101");
        // Polls up to 100 times, 50 ms apart; message() gives null while no dialog is up, which
        // never equals the offer.
        for (int i = 0; i < 100 && !offer.equals(message(ShadowDialog.getLatestDialog())); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The cast fails the test if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(offer, message(dialog));
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.qbu_update), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private static String message(Dialog dialog) {
        // No dialog or no message view both give null.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
