package com.zendavel.qphoto.fragment.devicephoto;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import com.zendavel.qphoto.testing.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class QphotoDevicePhotoListFragmentTest {
    /** The phone's media store: one camera album holding a photo and a video. */
    public static class PhoneMedia extends MediaStoreProvider {
        static final String[] FILES = {"/sdcard/DCIM/Camera/hill.jpg", "/sdcard/DCIM/Camera/walk.mp4"};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int f = 0; f < FILES.length; f++) {
                boolean video = FILES[f].endsWith(".mp4");
                if (uri.getPath().contains(video ? "video" : "images")) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        switch (projection[i]) {
                            case MediaStore.MediaColumns.BUCKET_ID: row[i] = "7"; break;
                            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                            case MediaStore.MediaColumns.DATA: row[i] = FILES[f]; break;
                            case MediaStore.MediaColumns.MIME_TYPE: row[i] = video ? "video/mp4" : "image/jpeg"; break;
                            default: row[i] = f + 1;
                        }
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** B9: the phone's camera album, under "My phone" in the slide menu, lists its video and its photo, newest first. */
    @Test
    public void listsThePhoneAlbumsFiles() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 501);

        ViewGroup grid = page.getCurrentPageFragment().getView().findViewById(R.id.photoGridListView);
        ArrayList<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View play = grid.getChildAt(i).findViewById(R.id.qbu_base_item_play);
            if (play != null) {
                tiles.add(play.getVisibility() == View.VISIBLE ? "video" : "photo");
            }
        }
        assertEquals(QphotoDevicePhotoListFragment.class, page.getCurrentPageFragment().getClass());
        assertEquals("[video, photo]", tiles.toString());
    }
}
