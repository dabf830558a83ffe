package com.zendavel.qphoto.fragment.pathselector;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PathSelectorFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        standIn = new MainPageWithStandIn();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The folder picker opens in the default upload folder, walks up and down the NAS's folders and hands back the one confirmed. */
    @Test
    public void handsBackTheFolderChosenOnTheNas() throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        ArrayList<Object> chosen = new ArrayList<>();
        // The handler runs on the main looper and appends message.obj to chosen, so the confirmed
        // path can be read from that list after the last click.
        UploadPathSelector.showUploadPathSelector(page, standIn.server, new Handler(Looper.getMainLooper(), message -> chosen.add(message.obj)), 0);
        MainPageWithStandIn.settle();
        shown(R.id.manually_select_folder_path).performClick();
        MainPageWithStandIn.settle();
        ListView folders = (ListView) shown(R.id.UploadFolderListView);
        // Row 0 is the ".." entry, which leads one level up from the default folder.
        assertEquals("[.., 2023, 2024]", names(folders));

        // Clicking ".." at index 0 moves up one level, leaving only "Multimedia/".
        Shadows.shadowOf(folders).performItemClick(0);
        MainPageWithStandIn.settle();
        assertEquals("[Multimedia/]", names(folders));
        // Index 0 now enters Multimedia/, and index 2 in that listing is the row the final
        // assertion expects to be 2024.
        Shadows.shadowOf(folders).performItemClick(0);
        MainPageWithStandIn.settle();
        Shadows.shadowOf(folders).performItemClick(2);
        MainPageWithStandIn.settle();
        shown(R.id.UploadPathConfirmButton).performClick();
        MainPageWithStandIn.settle();

        assertEquals("[Multimedia/2024/]", chosen.toString());
    }

    /**
     * Casts each adapter item to PathContainer and collects its displayPath, so the result reads
     * like "[.., 2023, 2024]" through ArrayList.toString.
     */
    private static String names(ListView folders) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            names.add(((PathContainer) folders.getAdapter().getItem(i)).displayPath);
        }
        return names.toString();
    }

    /**
     * ShadowDialog returns every dialog shown so far, including dismissed ones, so the isShowing
     * check stops a view from an earlier dialog being returned. When no showing dialog holds the
     * id, the test fails with an AssertionError naming that id.
     */
    private static View shown(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }
}
