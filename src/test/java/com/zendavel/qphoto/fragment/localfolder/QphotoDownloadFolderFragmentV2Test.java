/*
 * Tests the download-folder page, opened from drawer entry -1002, after logIn has set external
 * storage to mounted and granted the media read and write permissions. Each test puts files
 * straight into the folder that Utils.getDownloadFolder returns, opens the main page, and reads or
 * clicks rows of fileListView. The second test registers one outside viewer for viewing images. It
 * then checks that the chooser started by a click offers that viewer alone.
 */
package com.zendavel.qphoto.fragment.localfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QphotoDownloadFolderFragmentV2Test {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
        // Sets the shadow storage state to mounted before any page opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The download-folder entry of the slide menu lists the photo and the video kept there. */
    @Test
    public void listsTheDownloadedFiles() throws Exception {
        File folder = new File(Utils.getDownloadFolder(RuntimeEnvironment.getApplication()));
        // mkdirs returns false when the folder already exists, so isDirectory is checked first;
        // the test fails only if neither holds.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Files.copy(standIn.library.resolve("Multimedia/2023/beach.jpg"), new File(folder, "beach.jpg").toPath());
        // Four bytes are enough for a file named .mp4 to be listed; the file is never played here.
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[]{0, 0, 0, 24});
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, -1002);

        ViewGroup list = page.getCurrentPageFragment().getView().findViewById(R.id.fileListView);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        // Sorted so that the check does not depend on the order in which the page lists its rows.
        titles.sort(null);
        assertEquals("[beach.jpg, clip.mp4]", titles.toString());
    }

    /** A RAW photo of the download folder is offered to the other viewers of the phone, not to this app. */
    @Test
    public void rawPhotoGoesToOtherViewersOnly() throws Exception {
        File folder = new File(Utils.getDownloadFolder(RuntimeEnvironment.getApplication()));
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // Only the name ends in .dng while the bytes are a copy of the JPEG, so the case rests on
        // the extension.
        Files.copy(standIn.library.resolve("Multimedia/2023/beach.jpg"), new File(folder, "shot.dng").toPath());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, -1002);

        ViewGroup list = page.getCurrentPageFragment().getView().findViewById(R.id.fileListView);
        // Child 0 is the only row, shot.dng.
        list.getChildAt(0).performClick();
        // The next started activity is taken as the chooser; its EXTRA_INTENT together with
        // EXTRA_INITIAL_INTENTS gives every target offered.
        Intent chooser = Shadows.shadowOf(page).getNextStartedActivity();
        ArrayList<Intent> offered = new ArrayList<>();
        offered.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable more : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) more);
        }
        // Exactly one target may be offered, and it must be aimed at the outside viewer's package.
        assertEquals(1, offered.size());
        assertEquals("org.example.viewer", offered.get(0).getPackage());
    }
}
