package com.zendavel.qphoto.fragment.localfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** B10: the download-folder entry of the slide menu lists the photo and the video kept there. */
    @Test
    public void listsTheDownloadedFiles() throws Exception {
        File folder = new File(Utils.getDownloadFolder(RuntimeEnvironment.getApplication()));
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Files.copy(standIn.library.resolve("Multimedia/2023/beach.jpg"), new File(folder, "beach.jpg").toPath());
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
        titles.sort(null);
        assertEquals("[beach.jpg, clip.mp4]", titles.toString());
    }
}
