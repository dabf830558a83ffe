/*
 * Robolectric test of the first login to a NAS whose photo folders are unset, driven through a
 * StandInNas serving a temporary folder. EditServer logs in and asks to choose folders;
 * ListFolderActivity lists them; CreateShareFolderActivity makes a new share; the choice is then
 * read from the NAS's properties file. Robolectric only records the activities each screen starts,
 * so the test builds each one from the recorded intent and hands results back with receiveResult.
 * Login, listing and creation run off the main thread, so every check on them goes through
 * waitFor.
 */
package com.zendavel.qphoto.login.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanmetro.base.ui.R;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.servermanager.EditServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class ListFolderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** No photo folders: the folder choice opens, a new share is made there, chosen, and the main page opens. */
    @Test
    public void choosesContentFolderAfterCreatingIt() throws Exception {
        // The library holds Multimedia and the .nas folder, and its properties file has an empty
        // sources value, so the folder list below is expected to show one entry.
        Path library = folder.getRoot().toPath();
        Files.createDirectories(library.resolve("Multimedia"));
        Files.createDirectories(library.resolve(".nas"));
        Files.writeString(library.resolve(".nas/nas.properties"), "sources=\n");
        // The NAS's listening port is read back with getPort for the form below.
        StandInNas nas = StandInNas.start(library, "admin", "secret", 0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            EditServer form = Robolectric.buildActivity(EditServer.class,
                    EditServer.createIntent(context, null, true, EditServer.ERROR_NONE)).setup().get();
            // The advanced view is opened before the fields are filled, and the port is typed into
            // port_simple.
            form.findViewById(com.zendavel.qphoto.R.id.button_goto_advanced).performClick();
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_name_edit)).setText("Office");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_host_edit)).setText("127.0.0.1");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.port_simple)).setText(String.valueOf(nas.getPort()));
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_name_edit)).setText("admin");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_password_edit)).setText("secret");
            shadowOf(form).clickMenuItem(com.zendavel.qphoto.R.id.done);
            // the question that follows the login's progress dialog
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            // Accepting the question starts the folder chooser for a result; Robolectric keeps
            // that intent, and ListFolderActivity is built from it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
            ListFolderActivity folders = Robolectric.buildActivity(ListFolderActivity.class, choose).setup().get();
            ListView list = folders.findViewById(R.id.qbu_folder_list);
            // One row, although both Multimedia and .nas exist on disk.
            waitFor(() -> list.getCount() == 1);

            // The add button starts the share-creation screen for a result, built from its
            // recorded intent.
            folders.findViewById(R.id.qbu_folder_add).performClick();
            Intent create = shadowOf(folders).getNextStartedActivityForResult().intent;
            CreateShareFolderActivity newShare = Robolectric.buildActivity(CreateShareFolderActivity.class, create).setup().get();
            Spinner volumes = newShare.findViewById(R.id.qbu_folder_volume);
            // The volume spinner must be filled by its background load before a name is typed and
            // create is pressed.
            waitFor(() -> volumes.getCount() == 1);
            ((EditText) newShare.findViewById(R.id.qbu_folder_name_edit)).setText("Trip");
            newShare.findViewById(R.id.qbu_folder_create).performClick();
            // The screen finishes once the share is made, and the new folder must then exist at
            // the top of the library.
            waitFor(newShare::isFinishing);
            assertTrue(Files.isDirectory(library.resolve("Trip")));
            // Passing the creation result to the folder list makes it list again; the count then
            // rises from 1 to 2.
            shadowOf(folders).receiveResult(create, shadowOf(newShare).getResultCode(), null);
            waitFor(() -> list.getCount() == 2);

            // Row 1 is clicked with position and id both 1; the sources check below shows that
            // this row is Trip.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            // Done saves the choice on the NAS and finishes the chooser, so after waitFor the
            // properties file can be reloaded and its sources key compared.
            folders.findViewById(R.id.qbu_folder_done).performClick();
            waitFor(folders::isFinishing);
            Properties settings = new Properties();
            try (Reader in = Files.newBufferedReader(library.resolve(".nas/nas.properties"))) {
                settings.load(in);
            }
            assertEquals("Trip", settings.getProperty("sources"));

            // The chooser's result code goes back to the form, which then finishes and starts the
            // main page.
            shadowOf(form).receiveResult(choose, shadowOf(folders).getResultCode(), null);
            waitFor(form::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
            assertEquals(QphotoMainPageActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally so the NAS shuts down even when an assertion or wait fails.
            nas.stop();
        }
    }

    /**
     * Polls up to 3000 times, each time sleeping 10 ms and then running the main looper, which is
     * about 30 seconds plus looper time. The final assert fails the test if the condition never
     * held; a condition true at the start costs no sleep.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
