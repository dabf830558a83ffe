/*
 * Tests the device photo list page against PhoneMedia, a content provider registered for the
 * "media" authority that answers MediaStore queries from a fixed file list. PhoneMedia builds each
 * cursor row from the projection that is asked for. Its static folder and orientation are reset in
 * logIn, and update writes orientation back, so a turn the app saves is what later queries return.
 * The tests open drawer entry 501 and read the grid's tiles. The second test also turns a photo in
 * the mini player and checks both the stored orientation and the EXIF orientation of the file.
 */
package com.zendavel.qphoto.fragment.devicephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerFragment;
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
import java.nio.file.Files;
import java.util.ArrayList;
import com.zendavel.qphoto.testing.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class QphotoDevicePhotoListFragmentTest {
    /** The phone's media store: one camera album holding a photo and a video. */
    public static class PhoneMedia extends MediaStoreProvider {
        /**
         * Array order sets the row values: hill.jpg is row 1 and walk.mp4 is row 2 in every column
         * not matched by name below.
         */
        static final String[] FILES = {"hill.jpg", "walk.mp4"};
        /** The camera folder, made anew for each test. */
        static File folder;
        /** The photo's turn in degrees, as the app last stored it. */
        static int orientation;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns requested, in the order they were requested.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int f = 0; f < FILES.length; f++) {
                boolean video = FILES[f].endsWith(".mp4");
                // A file goes only into a cursor whose uri path matches its kind: "video" for .mp4
                // files, "images" for all others. A query on the images table therefore returns
                // only hill.jpg, and one whose path holds neither word returns an empty cursor.
                if (uri.getPath().contains(video ? "video" : "images")) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        switch (projection[i]) {
                            // Every row has bucket id "7" and name "Camera", so both files fall in
                            // one album.
                            case MediaStore.MediaColumns.BUCKET_ID: row[i] = "7"; break;
                            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                            // DATA points into the per-test temp folder, so a file written there,
                            // as hill.jpg is in rotatedPhotoIsSavedTurned, is the file the app
                            // opens.
                            case MediaStore.MediaColumns.DATA: row[i] = new File(folder, FILES[f]).getPath(); break;
                            case MediaStore.MediaColumns.MIME_TYPE: row[i] = video ? "video/mp4" : "image/jpeg"; break;
                            case MediaStore.MediaColumns.ORIENTATION: row[i] = orientation; break;
                            // Any other column, such as the id, gets the file's 1-based position,
                            // for example 1 for hill.jpg and 2 for walk.mp4.
                            default: row[i] = f + 1;
                        }
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Whatever the uri or selection, update keeps the ORIENTATION value for the one photo
            // and reports one row changed.
            orientation = values.getAsInteger(MediaStore.MediaColumns.ORIENTATION);
            return 1;
        }
    }

    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
        // A new temp folder per test keeps files from an earlier test out of the DATA paths.
        PhoneMedia.folder = Files.createTempDirectory("Camera").toFile();
        // Reset because the field is static and update may have changed it during an earlier test.
        PhoneMedia.orientation = 0;
        // Registers PhoneMedia under "media", the authority of MediaStore uris, so the app's
        // queries reach it.
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        // Grants read access to images and video so that the page's media queries are allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The phone's camera album, under "My phone" in the slide menu, lists its video and its photo, newest first. */
    @Test
    public void listsThePhoneAlbumsFiles() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 501);

        ViewGroup grid = page.getCurrentPageFragment().getView().findViewById(R.id.photoGridListView);
        ArrayList<String> tiles = new ArrayList<>();
        // Only children that hold a play-icon view are counted; a visible icon marks a video tile
        // and a hidden one marks a photo tile.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View play = grid.getChildAt(i).findViewById(R.id.qbu_base_item_play);
            if (play != null) {
                tiles.add(play.getVisibility() == View.VISIBLE ? "video" : "photo");
            }
        }
        assertEquals(QphotoDevicePhotoListFragment.class, page.getCurrentPageFragment().getClass());
        // The expected order puts the video tile at position 0 and the photo tile at position 1.
        assertEquals("[video, photo]", tiles.toString());
    }

    /** On the phone, a photo turned right and confirmed in the player is saved turned, and shows so when opened again. */
    @Test
    public void rotatedPhotoIsSavedTurned() throws Exception {
        File hill = new File(PhoneMedia.folder, "hill.jpg");
        // Writes a real image to hill.jpg so the player can decode it and the EXIF orientation can
        // be stored in it.
        MainPageWithStandIn.photo(hill.toPath(), 0x43A047, "2023-10-01T10:00:00Z");
        QphotoMainPageActivity page = standIn.openMainPage();
        MainPageWithStandIn.openDrawerEntry(page, 501);
        ViewGroup grid = page.getCurrentPageFragment().getView().findViewById(R.id.photoGridListView);
        // Child 1 is the photo tile, since the video tile comes first as listsThePhoneAlbumsFiles
        // shows.
        grid.getChildAt(1).performClick();
        MainPageWithStandIn.settle();
        MiniPlayerFragment player = (MiniPlayerFragment) page.getSupportFragmentManager().findFragmentById(R.id.mini_player);
        player.getView().findViewById(R.id.btnRightTurn).performClick();
        MainPageWithStandIn.settle();
        // the player's own item, in the toolbar's menu as the page prepares it
        Menu menu = Shadows.shadowOf(page).getOptionsMenu();
        // Called by hand on the shadow's menu so that item visibility reflects the player's state
        // after the turn.
        page.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.confirm_rotate).isVisible());
        Shadows.shadowOf(page).clickMenuItem(R.id.confirm_rotate);
        // One right turn must reach the provider's update as 90 degrees.
        MainPageWithStandIn.waitFor(() -> PhoneMedia.orientation == 90);
        MainPageWithStandIn.settle();
        // The file itself must carry EXIF ROTATE_90, not only the media store row.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(hill.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Going back and opening the photo again makes the player load it anew; player still
        // refers to the fragment found earlier.
        page.onBackPressed();
        MainPageWithStandIn.settle();
        grid = page.getCurrentPageFragment().getView().findViewById(R.id.photoGridListView);
        grid.getChildAt(1).performClick();
        MainPageWithStandIn.settle();
        // The reopened photo must show turned by the 90 degrees now read from the provider.
        assertEquals(90, ((SubsamplingScaleImageView) player.getView().findViewById(R.id.photo_view_local)).getOrientation());
    }
}
