package com.zendavel.qphoto.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uploadfile.PickServerFolderPathActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import standin.StandInCloudAccount;

@RunWith(RobolectricTestRunner.class)
public class QphotoSettingActivityTest {
    /**
     * The Robolectric application context. Preferences, cache folders and strings are read and
     * written through it in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new instance is made before each test and its NAS is stopped after it, so no test sees
     * another test's NAS.
     */
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The settings page as the main page's menu opens it, for the NAS in use. */
    private QphotoSettingFragment open() throws Exception {
        QphotoMainPageActivity main = standIn.openMainPage();
        ExpandableListView menu = main.findViewById(com.lanmetro.base.ui.R.id.qbu_slide_menu_list);
        String settings = context.getString(com.lanmetro.base.ui.R.string.qbu_settings);
        // Walks all groups and does not break, so every group whose title equals the settings
        // string is clicked.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            // Groups are matched by their shown title and not by position, so a change in menu
            // order does not break the lookup.
            if (settings.equals(((SlideMenuItem) menu.getExpandableListAdapter().getGroup(i)).mTitle)) {
                // performItemClick needs the flat list position, so the packed group position is
                // converted first; the null view and id 0 are enough for the click to reach the
                // menu's handler.
                menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), 0);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here, with a clear message, if the menu click started anything other than the
        // settings activity.
        assertEquals(QphotoSettingActivity.class.getName(), intent.getComponent().getClassName());
        QphotoSettingActivity page = Robolectric.buildActivity(QphotoSettingActivity.class, intent).setup().get();
        // Idles the main looper so that fragment transactions posted during setup finish before
        // the visible fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (QphotoSettingFragment) page.getVisibleFragmentFromMainContainer();
    }

    /**
     * Waits at most about 5 s, 100 rounds of 50 ms, idling the main looper each round so posted
     * work can run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition one last time, so a timeout fails the test instead of letting it go
        // on with stale state.
        assertTrue(done.getAsBoolean());
    }

    /** Confirms the dialog on screen that says this (the main page may show its own notices too). */
    private void confirm(int message) throws InterruptedException {
        // A one-element array lets the lambda store the dialog it finds, because a lambda cannot
        // assign to a local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // Looks through every shown dialog and matches on the message string, so other dialogs
            // the main page has open are skipped; if several match, the last one wins.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && context.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so that work posted by the positive button, such as saving the
        // choice, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi only, once confirmed, is what the transfers read on a mobile network. */
    @Test
    public void wifiOnlyIsSavedForTheTransfers() throws Exception {
        QphotoSettingFragment settings = open();
        assertNotNull("the camera row of a NAS that takes camera uploads", settings.findPreference("camera_setting"));
        CheckBoxPreference wifiOnly = settings.findPreference("wifi_only");
        wifiOnly.performClick();
        // Ticking the box raises a rule-change dialog, and the checkbox and preference are only
        // checked after that dialog is confirmed.
        confirm(R.string.str_wifi_only_rule_change_message);
        assertTrue(wifiOnly.isChecked());
        assertTrue(SystemConfig.isWiFiOnlyState(context, 1));
    }

    /** The cache row shows what the cache holds, thumbnails of transfers too; clearing it leaves no file in the cache folder. */
    @Test
    public void cacheSizeShowsAndClearingEmptiesTheCache() throws Exception {
        // 4096 bytes directly in the cache folder count toward the size shown.
        Files.write(new File(context.getCacheDir(), "thumb.jpg").toPath(), new byte[4096]);
        File loader = new File(context.getCacheDir(), "image_manager_disk_cache");
        loader.mkdirs();
        // The loader's disk-cache entry of 100 bytes is left out of the expected total and is only
        // checked to be gone after clearing.
        Files.write(new File(loader, "entry.0").toPath(), new byte[100]);
        // Called before the thumbnail root folder path is used to write the 3000-byte transfer
        // thumbnail.
        ExtraThumbnailHelper.checkCacheFolder(context);
        Files.write(new File(ExtraThumbnailHelper.getRootFolderPath(context), "upload.jpg").toPath(), new byte[3000]);
        QphotoSettingFragment settings = open();
        Preference cache = settings.findPreference("cacheSetting");
        // The expected summary is the formatted string for 4096 + 3000 = 7096 bytes, the cache
        // file plus the transfer thumbnail.
        String full = QCL_FileSizeConvert.convertToStringRepresentation(context, 4096 + 3000);
        // The size is computed asynchronously, so the test polls until the summary shows that
        // string.
        waitFor(() -> full.equals(String.valueOf(cache.getSummary())));

        cache.performClick();
        confirm(R.string.confirm_to_delete_cache);
        // Waits for the summary to change after confirming. The file checks follow only once
        // clearing has been reported.
        waitFor(() -> !full.equals(String.valueOf(cache.getSummary())));
        // File.length gives 0 for a missing file, so this passes whether the file was deleted or
        // truncated.
        assertEquals(0, new File(context.getCacheDir(), "thumb.jpg").length());
        // list() on a missing folder returns null, so this also needs the loader folder to still
        // exist, but with no entries left.
        assertEquals(0, loader.list().length);
    }

    /** A limit smaller than what the download folder holds is refused with the warning and set back. */
    @Test
    public void tooSmallDownloadFolderLimitIsRolledBack() throws Exception {
        // Grants read and write storage permissions so the page can measure the download folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String folder = Utils.getDownloadFolder(context);
        try (RandomAccessFile video = new RandomAccessFile(new File(folder, "holiday.mp4"), "rw")) {
            // Sets the file length to 200 × 1024 × 1024 = 209,715,200 bytes without writing data,
            // so the folder holds 200 MiB.
            video.setLength(200L * 1024 * 1024);
        }
        // Registers block count, free blocks and available blocks for the folder, so the page sees
        // free space there.
        ShadowStatFs.registerStats(new File(folder), 1_000_000, 900_000, 900_000);
        QphotoSettingFragment settings = open();
        ListPreference limit = settings.findPreference("local_folder_size");
        limit.performClick();
        // 104857600 is 100 MiB, which is less than the 200 MiB already in the folder, so the
        // out-of-space warning must appear.
        limit.setValue("104857600");
        confirm(R.string.str_out_of_space);
        // After the warning is confirmed, the list shows "0" again and the stored value is not 100
        // MiB.
        assertEquals("0", limit.getValue());
        assertNotEquals("104857600", SystemConfig.getQphotoPreference(context).getString("local_folder_size", "0"));
    }

    /** A limit that the download folder has outgrown since it was set stays when the warning on the page's next start (here a rotation) is confirmed. */
    @Test
    public void outgrownDownloadFolderLimitStaysOnReturn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String folder = Utils.getDownloadFolder(context);
        ShadowStatFs.registerStats(new File(folder), 1_000_000, 900_000, 900_000);
        QphotoSettingFragment settings = open();
        ListPreference limit = settings.findPreference("local_folder_size");
        limit.performClick();
        // The limit is set while the folder is still empty, so it is accepted and saved without a
        // warning.
        limit.setValue("104857600");
        try (RandomAccessFile video = new RandomAccessFile(new File(folder, "holiday.mp4"), "rw")) {
            // Only now does the folder grow to 200 MiB, which is past the saved 100 MiB limit.
            video.setLength(200L * 1024 * 1024);
        }
        // Recreating the activity restarts the page, which checks the limit again and shows the
        // warning.
        settings.getActivity().recreate();
        confirm(R.string.str_out_of_space);
        // Confirming on this path keeps the stored 100 MiB limit, unlike the case where the value
        // was just chosen.
        assertEquals("104857600", SystemConfig.getQphotoPreference(context).getString("local_folder_size", "0"));
    }

    /** A cloud account signed in from the settings shows as a row; its page signs it out and drops its NAS. */
    @Test
    public void cloudAccountSignsInAndOutWithItsDevices() throws Exception {
        StandInCloudAccount accounts = StandInCloudAccount.start("alice@example.com", "secret", 0);
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(accounts.trustingSocketFactory());
        try {
            QBW_ServerController servers = useCloudWithItsNas(accounts);
            QphotoSettingFragment settings = open();
            ShadowActivity page = shadowOf(settings.getActivity());

            Intent detail = signInAndOpenAccount(settings);
            QBW_QidDetailActivity account = Robolectric.buildActivity(QBW_QidDetailActivity.class, detail).setup().get();
            // The delete-device button on the account page signs the account out, and that page's
            // result is then passed back to settings.
            account.findViewById(com.lanmetro.base.wrapper.R.id.button_DeleteDevice).performClick();
            // Robolectric does not send the account page's result back by itself, so the test
            // hands it to the settings activity by hand.
            page.receiveResult(detail, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
            // Sign-out runs in the background, so the test waits until the account row is removed
            // from the preference screen.
            waitFor(() -> settings.findPreference("qid_account_list") == null);
            assertTrue(servers.getServerList("alice@example.com").isEmpty());
            // After sign-out, no access token is left stored for the account.
            assertTrue(QCL_CloudUtil.getAccessToken(context, "alice@example.com", "").isEmpty());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            accounts.stop();
        }
    }

    /** The page left (here by a rotation) while the sign-out waits for the cloud service: the sign-out still ends, and the account and its NAS are gone. */
    @Test
    public void cloudAccountSignOutEndsAfterThePageIsLeft() throws Exception {
        StandInCloudAccount accounts = StandInCloudAccount.start("alice@example.com", "secret", 0);
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(accounts.trustingSocketFactory());
        try {
            QBW_ServerController servers = useCloudWithItsNas(accounts);
            QphotoSettingFragment settings = open();
            Intent detail = signInAndOpenAccount(settings);
            QBW_QidDetailActivity account = Robolectric.buildActivity(QBW_QidDetailActivity.class, detail).setup().get();
            account.findViewById(com.lanmetro.base.wrapper.R.id.button_DeleteDevice).performClick();

            // the cloud service answers one client at a time, and another client holds it
            SSLSocket other = (SSLSocket) accounts.trustingSocketFactory().createSocket(InetAddress.getLoopbackAddress(), accounts.getPort());
            // The handshake completes, so this socket really holds the service and the sign-out
            // request must wait behind it.
            other.startHandshake();
            shadowOf(settings.getActivity()).receiveResult(detail, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
            // Reads the fragment's sign-out thread by reflection, so the test can watch it and
            // wait for it to end.
            Thread signOut = ReflectionHelpers.getField(settings, "mSignoutQidThread");
            Throwable[] crash = new Throwable[1];
            // Records any uncaught exception from the sign-out thread, which would otherwise go
            // unseen by the test.
            signOut.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            // Recreates the activity while sign-out is blocked, so the thread finishes after the
            // original fragment has been left.
            settings.getActivity().recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // Closing the other client frees the service, and the blocked sign-out can then go on.
            other.close();
            // Waits at most 30 s for the thread to end, then idles so that its posted results run.
            signOut.join(30_000);
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(crash[0]);
            assertTrue(servers.getServerList("alice@example.com").isEmpty());
            assertTrue(QCL_CloudUtil.getAccessToken(context, "alice@example.com", "").isEmpty());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            accounts.stop();
        }
    }

    /** Points the sign-in at the cloud stand-in and keeps a NAS of its account, as the account's device list gives: the servers' controller. */
    private QBW_ServerController useCloudWithItsNas(StandInCloudAccount accounts) {
        context.getSharedPreferences("qid_preferences", Context.MODE_PRIVATE).edit()
                .putString("signin_site", "127.0.0.1:" + accounts.getPort()).commit();
        QBW_ServerController servers = new QBW_ServerController(context);
        QCL_Server attic = new QCL_Server();
        attic.setName("Attic");
        attic.setHost("127.0.0.2");
        // Tying the NAS to the account is what lets the tests check that sign-out removes it from
        // the account's server list.
        attic.setQid("alice@example.com");
        servers.newServer(attic);
        return servers;
    }

    /** Signs the stand-in's account in through the settings' sign-in row, and taps the account's row: the account page it starts. */
    private Intent signInAndOpenAccount(QphotoSettingFragment settings) throws Exception {
        ShadowActivity page = shadowOf(settings.getActivity());
        settings.findPreference("qid_signin").performClick();
        Intent signIn = page.getNextStartedActivity();
        // The login page is built from the intent that the sign-in row started, as the app would
        // open it.
        QBW_QidLogin login = Robolectric.buildActivity(QBW_QidLogin.class, signIn).setup().get();
        ((EditText) login.findViewById(com.lanmetro.base.wrapper.R.id.qbw_qid_account)).setText("alice@example.com");
        ((EditText) login.findViewById(com.lanmetro.base.wrapper.R.id.qbw_qid_password)).setText("secret");
        login.findViewById(com.lanmetro.base.wrapper.R.id.qbw_qid_signin).performClick();
        // Sign-in goes over the network in the background, so the test waits until the login page
        // finishes.
        waitFor(login::isFinishing);
        // Hands the login result back to the settings page, which then adds a row for the account.
        page.receiveResult(signIn, shadowOf(login).getResultCode(), null);
        Preference row = settings.findPreference("qid_account_list");
        assertEquals("alice@example.com", String.valueOf(row.getTitle()));

        // Tapping the account row starts the account detail page; its intent is returned so the
        // caller can build that page.
        row.performClick();
        return page.getNextStartedActivity();
    }

    /** The NAS and folder picked for files shared in from other apps are kept and shown in their row. */
    @Test
    public void shareTargetPickedIsKeptAndShown() throws Exception {
        QBW_ServerController servers = new QBW_ServerController(context);
        QCL_Server attic = new QCL_Server();
        attic.setName("Attic");
        attic.setHost("127.0.0.2");
        // A stored NAS named Attic is the server id that the simulated pick returns.
        servers.newServer(attic);
        QphotoSettingFragment settings = open();
        PreferenceCategory target = settings.findPreference("share_file_setting");
        // The first child of the share-target category is the NAS and path row, which starts the
        // folder picker.
        target.getPreference(0).performClick();
        ShadowActivity page = shadowOf(settings.getActivity());
        Intent pick = page.getNextStartedActivity();
        assertEquals(PickServerFolderPathActivity.class.getName(), pick.getComponent().getClassName());
        // Plays back the picker's result: the latest server id and the folder "Multimedia/Phone".
        page.receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(PickServerFolderPathActivity.SELECT_SERVER_ID, servers.getLatestServerUniqueID())
                .putExtra(PickServerFolderPathActivity.UPLOAD_PATH, "Multimedia/Phone"));
        assertEquals("Multimedia/Phone", SystemConfig.getQphotoPreference(context).getString("action_send_target_path", ""));
        // The row shows the NAS name and path it now holds, not only the stored preference.
        PreferenceShareFileToNasAndPathV2 row = (PreferenceShareFileToNasAndPathV2) target.getPreference(0);
        assertEquals("Attic", row.mServerName);
        assertEquals("Multimedia/Phone", row.mPath);
    }
}
