/*
 * Tests the local NAS search page under Robolectric with the StandInNsd shadow installed. Tests
 * start StandInNas instances, open QphotoSearchLocalServer and check the list of servers found,
 * the manual-add button, and the hand-off to EditServer, which then logs in and starts the main
 * page. Started intents sit in one queue for the whole app, so nextStarted drains that queue until
 * it reaches the wanted class.
 */
package com.zendavel.qphoto.servermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.login.QphotoTutorialActivity;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import standin.StandInNas;
import standin.StandInNsd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInNsd.class)
public class QphotoSearchLocalServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The next page started of the given class; the pages started before it (one record for the whole app) are passed. */
    private static Intent nextStarted(Activity page, Class<?> type) {
        // Each getNextStartedActivity call removes one recorded intent, so starts of other classes
        // ahead of the wanted one are discarded; the result is null when none matches.
        Intent started = Shadows.shadowOf(page).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(type.getName())) {
            started = Shadows.shadowOf(page).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void addByHandOpensAnEmptyEditServerForm() {
        QphotoSearchLocalServer search = Robolectric.buildActivity(QphotoSearchLocalServer.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(search);
        // An EditServer start that may already be recorded is passed over before the button is
        // tried; its result is not checked.
        nextStarted(search, EditServer.class);
        // Ten seconds of looper time let the search run its course with no NAS started, after
        // which the not-found layout must be visible.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, search.findViewById(R.id.linearLayout_ServerNotFound).getVisibility());

        search.findViewById(R.id.manualAddServerButton).performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(EditServer.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(0, edit.requestCode);
        assertNull((QCL_Server) edit.intent.getParcelableExtra("server"));
        assertTrue(edit.intent.getBooleanExtra("addServer", false));
    }

    /** Two NAS announced at once are both listed, though the system resolves one service at a time. */
    @Test
    public void twoNasAnnouncedAtOnceAreBothListed() throws Exception {
        StandInNas first = StandInNas.start(folder.newFolder().toPath(), "admin", "secret", 0);
        StandInNas second = StandInNas.start(folder.newFolder().toPath(), "admin", "secret", InetAddress.getByName("127.0.0.2"), 0);
        try {
            QphotoSearchLocalServer search = Robolectric.buildActivity(QphotoSearchLocalServer.class).setup().get();
            ShadowLooper.idleMainLooper();
            ListView list = search.findViewById(R.id.AutoSearchedServerListView);
            // A count of 2 shows that neither announcement was lost while the other was being
            // resolved.
            assertEquals(2, list.getAdapter().getCount());
        } finally {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void theRunningNasIsListedByNameAndPickingItOpensItsFormWhichLogsIn() throws Exception {
        QPhotoLoginTest.newProcess();
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            QphotoTutorialActivity tutorial = Robolectric.buildActivity(QphotoTutorialActivity.class).setup().get();
            ((ViewPager) tutorial.findViewById(R.id.qbu_tutorial_pager)).setCurrentItem(4);
            ShadowLooper.idleMainLooper();
            tutorial.findViewById(R.id.qbu_tutorial_start).performClick();
            QphotoSearchLocalServer search = Robolectric.buildActivity(QphotoSearchLocalServer.class,
                    Shadows.shadowOf(tutorial).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            ListView list = search.findViewById(R.id.AutoSearchedServerListView);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("StandInNAS", ((TextView) row.findViewById(R.id.tv_name_autoscan)).getText().toString());

            row.performClick();
            ShadowLooper.idleMainLooper();
            Intent picked = nextStarted(search, EditServer.class);
            QCL_Server server = picked.getParcelableExtra("server");
            assertEquals("127.0.0.1", server.getHost());
            assertEquals(String.valueOf(nas.getPort()), server.getPort());

            EditServer form = Robolectric.buildActivity(EditServer.class, picked).setup().get();
            ((EditText) form.findViewById(R.id.user_name_edit)).setText("admin");
            ((EditText) form.findViewById(R.id.user_password_edit)).setText("secret");
            Shadows.shadowOf(form).clickMenuItem(R.id.done);
            Intent main = null;
            // Polls for up to about 10 seconds; nextStarted skips any other starts, and main stays
            // null until the main page is started.
            for (int i = 0; i < 1000 && main == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                main = nextStarted(form, QphotoMainPageActivity.class);
            }
            // The port in the main page's server extra shows that the page was opened for this
            // NAS.
            assertEquals(String.valueOf(nas.getPort()), ((QCL_Server) main.getParcelableExtra("server")).getPort());
        } finally {
            nas.stop();
        }
    }
}
