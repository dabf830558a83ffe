package com.zendavel.qphoto.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QphotoSettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The settings page as the main page's menu opens it, for the NAS in use. */
    private QphotoSettingFragment open() {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("home-nas");
        Intent intent = new Intent(context, QphotoSettingActivity.class).putExtra("server", server).putExtra("key_station_version", "6.1.0");
        QphotoSettingActivity page = Robolectric.buildActivity(QphotoSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (QphotoSettingFragment) page.getVisibleFragmentFromMainContainer();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi only, once confirmed, is what the transfers read on a mobile network. */
    @Test
    public void wifiOnlyIsSavedForTheTransfers() {
        QphotoSettingFragment settings = open();
        CheckBoxPreference wifiOnly = settings.findPreference("wifi_only");
        wifiOnly.performClick();
        confirmLatestDialog();
        assertTrue(wifiOnly.isChecked());
        assertTrue(SystemConfig.isWiFiOnlyState(context, 1));
    }

    /** The cache row shows what the cache holds; clearing it leaves no file in the cache folder. */
    @Test
    public void cacheSizeShowsAndClearingEmptiesTheCache() throws Exception {
        Files.write(new File(context.getCacheDir(), "thumb.jpg").toPath(), new byte[4096]);
        File loader = new File(context.getCacheDir(), "image_manager_disk_cache");
        loader.mkdirs();
        Files.write(new File(loader, "entry.0").toPath(), new byte[100]);
        QphotoSettingFragment settings = open();
        Preference cache = settings.findPreference("cacheSetting");
        String full = QCL_FileSizeConvert.convertToStringRepresentation(context, 4096);
        waitFor(() -> full.equals(String.valueOf(cache.getSummary())));

        cache.performClick();
        confirmLatestDialog();
        waitFor(() -> !full.equals(String.valueOf(cache.getSummary())));
        assertEquals(0, new File(context.getCacheDir(), "thumb.jpg").length());
        assertEquals(0, loader.list().length);
    }

    /** A limit smaller than what the download folder holds is refused with the warning and set back. */
    @Test
    public void tooSmallDownloadFolderLimitIsRolledBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String folder = Utils.getDownloadFolder(context);
        try (RandomAccessFile video = new RandomAccessFile(new File(folder, "holiday.mp4"), "rw")) {
            video.setLength(200L * 1024 * 1024);
        }
        ShadowStatFs.registerStats(folder, 1_000_000, 900_000, 900_000);
        QphotoSettingFragment settings = open();
        ListPreference limit = settings.findPreference("local_folder_size");
        limit.performClick();
        limit.setValue("104857600");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && context.getString(com.zendavel.qphoto.R.string.str_out_of_space).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        confirmLatestDialog();
        assertEquals("0", limit.getValue());
        assertNotEquals("104857600", SystemConfig.getQphotoPreference(context).getString("local_folder_size", "0"));
    }
}
