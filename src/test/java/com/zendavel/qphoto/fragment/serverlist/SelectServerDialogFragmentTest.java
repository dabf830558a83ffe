/*
 * Saves two servers through QBW_ServerController and shows SelectServerDialogFragment inside a
 * host activity that implements its callback. The test polls the main looper until the fragment's
 * isGetServerList flag is set. It then taps the second row and checks which server the callback
 * received.
 */
package com.zendavel.qphoto.fragment.serverlist;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SelectServerDialogFragmentTest {

    /**
     * Stores the server passed to OnServerSelect so the test can assert on it after the click.
     */
    public static class Host extends FragmentActivity implements SelectServerDialogFragment.ServerSelectCallback {
        QCL_Server selected;

        @Override
        public void OnServerSelect(QCL_Server server) {
            selected = server;
        }
    }

    @Test
    public void theDialogListsTheSavedNasAndReportsTheOneTapped() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        QBW_ServerController controller = new QBW_ServerController(host);
        for (String name : new String[]{"Office", "Home"}) {
            QCL_Server server = new QCL_Server();
            server.setServerInfo(name, "127.0.0.1", "admin", "secret", "1", "8080", "0", new HashMap<>(), "", "",
                    "", "", false, "", "", "", "", -1, -1, -1, -1, "", "", new HashMap<>(), new ArrayList<>(), -1);
            server.updateModifiedTime();
            controller.newServer(server);
            // The short sleep gives the two saves different modified times. Home is saved last,
            // and the assertion below expects Office at position 1.
            Thread.sleep(5);
        }

        SelectServerDialogFragment dialog = new SelectServerDialogFragment();
        dialog.show(host.getSupportFragmentManager(), "select");
        ShadowLooper.idleMainLooper();
        // Polls up to 50 times, 20 ms apart (about one second). Each pass idles the main looper so
        // results posted to it are delivered, and the loop ends once isGetServerList is true.
        for (int i = 0; i < 50 && !dialog.isGetServerList; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        ListView list = dialog.mListView;
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the row for position 1, and performItemClick passes it to the list's item
        // click listener with position 1 and id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Office", host.selected.getName());
    }
}
