/*
 * Checks that music picked in PickBGMActivity ends up in the slideshow's music table. The Music
 * provider answers every query under the "media" authority with the same two rows, and the page is
 * expected to list only one of them. Because the page loads and saves asynchronously, the test
 * polls the main looper until the list has an adapter and, after OK, until the page is finishing.
 * It then reads the table back.
 */
package com.zendavel.qphoto.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.lanmetro.common.library.database.QCL_SlideshowMusicListDatabaseManager;
import com.zendavel.qphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.zendavel.qphoto.testing.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PickBGMActivityTest {

    /** The phone's music library: one song and one sound that is not music. */
    public static class Music extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever columns the caller asks for and fills them in projection
            // order; each row has five values, so MatrixCursor.addRow throws if the projection has
            // a different length.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "/sdcard/Music/song.mp3", "song.mp3", 1, 180000});
            cursor.addRow(new Object[]{2, "/sdcard/Notifications/ding.ogg", "ding.ogg", 0, 1000});
            return cursor;
        }
    }

    /** The music picked is what the slideshow's music table holds afterwards. */
    @Test
    public void pickedMusicIsSavedToItsTable() throws Exception {
        Robolectric.setupContentProvider(Music.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        PickBGMActivity page = Robolectric.buildActivity(PickBGMActivity.class).setup().get();
        ListView list = page.findViewById(android.R.id.list);
        // Waits at most 100 rounds of 50 ms, about 5 seconds, idling the main looper each round so
        // that results posted to it run; the loop stops as soon as an adapter is set.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Of the provider's two rows, only the song is listed, so the count is 1.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.btnOk).performClick();
        // The same 5-second poll, this time until saving and finishing have run on the main
        // looper.
        for (int i = 0; i < 100 && !page.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page.isFinishing());
        // Opened with the same database name and version, the manager reads the rows that the page
        // saved.
        QCL_SlideshowMusicListDatabaseManager table = new QCL_SlideshowMusicListDatabaseManager(page, "qhoto_db", null, 4);
        try (Cursor saved = table.queryAll()) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            assertEquals("/sdcard/Music/song.mp3", saved.getString(saved.getColumnIndex("Path")));
        } finally {
            table.close();
        }
    }
}
