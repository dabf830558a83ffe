package com.zendavel.qphoto.sharelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkSettingExTest {

    /** A link made for two NAS photos opens the shared album on the NAS and goes to the clipboard. */
    @Test
    public void createOnlyMakesAWorkingLinkThatIsCopied() throws Exception {
        MainPageWithStandIn standIn = new MainPageWithStandIn();
        StandInNas nas = standIn.nas;
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The page is ready only once the create button has a listener, since it is set after
            // the hosts are loaded.
            ShareLinkSettingEx page = openSharePage(standIn, R.id.CreateOnlyButton);
            page.findViewById(R.id.CreateOnlyButton).performClick();
            Intent copy = nextStartedActivity(page);
            assertNotNull(copy);
            String link = copy.getStringArrayListExtra("LanUrlList").get(0);
            assertTrue(link, link.startsWith("http://127.0.0.1:" + nas.getPort() + "/photo/share/?sid="));
            // The link opens the shared album, which holds the two photos.
            String album = new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on "<img" gives one more piece than there are tags, so subtracting one
            // counts the tags: two photos give 3 pieces, so 2.
            assertEquals(2, album.split("<img").length - 1);

            SelectCopyLinkActivity copyPage = Robolectric.buildActivity(SelectCopyLinkActivity.class, copy).setup().get();
            copyPage.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_menu));
            copyPage.onOptionsItemSelected(new RoboMenuItem(R.id.copy_menu));
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Select all and copy put the link somewhere in the clipboard text, which may also
            // hold other links.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(link));
        } finally {
            nas.stop();
        }
    }

    /** Sharing to one chosen host sends that host's link as plain text, not wrapped in brackets. */
    @Test
    public void shareNowToOneHostSendsThePlainLink() throws Exception {
        MainPageWithStandIn standIn = new MainPageWithStandIn();
        StandInNas nas = standIn.nas;
        try {
            ShareLinkSettingEx page = openSharePage(standIn, R.id.button_ShareNow);
            // The image button in the domain row opens the list of hosts to choose from.
            page.findViewById(R.id.include_domain_setting).findViewById(R.id.imgbtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Row 0 is "all available"; row 1 is the first single host.
            shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            page.findViewById(R.id.button_ShareNow).performClick();
            Intent chooser = nextStartedActivity(page);
            assertNotNull(chooser);
            // The chooser wraps the real send intent in EXTRA_INTENT, and the shared text is read
            // from that inner intent.
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("http://127.0.0.1:" + nas.getPort() + "/photo/share/?sid="));
            // Text with no "[" shows the single link is sent as it is, not in a bracketed list.
            assertFalse(text, text.contains("["));
        } finally {
            nas.stop();
        }
    }

    /** Opens the share page for the stand-in NAS's two photos and waits until its hosts are known and the button works. */
    private static ShareLinkSettingEx openSharePage(MainPageWithStandIn standIn, int button) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        // The cancel controller carries a result controller for the API call to use.
        cancel.setObject(new QBW_CommandResultController(true));
        ArrayList<QCL_MediaEntry> photos = standIn.api.getContentList(0, 0, "", "", "", 1, cancel).getList();
        assertEquals(2, photos.size());

        ShareLinkSettingEx page = Robolectric.buildActivity(ShareLinkSettingEx.class,
                ShareLinkSettingEx.createIntent(context, standIn.server, photos)).setup().get();
        TextView hosts = page.findViewById(R.id.textview_value);
        String allHosts = context.getString(R.string.str_all_available_link);
        // Polls at most 200 rounds of 50 ms, about 10 s, and returns even if the page is not
        // ready; later assertions then fail.
        for (int i = 0; i < 200 && !(allHosts.equals(hosts.getText().toString()) && page.findViewById(button).hasOnClickListeners()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    /** Waits, with a bound, for the next activity that the page starts. */
    private static Intent nextStartedActivity(ShareLinkSettingEx page) throws InterruptedException {
        Intent started = null;
        // Returns null after about 10 s if nothing started, which is why callers assert non-null.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(page).getNextStartedActivity();
        }
        return started;
    }
}
