/*
 * Exercises the EditServer form that adds, edits and deletes a saved NAS, and asserts on the
 * server list read back through QBW_ServerController. Each test starts with
 * QPhotoLoginTest.newProcess. A form is opened either empty, as the search page opens it, or from
 * the edit button of a QPhotoLogin row, which needs a server saved first through addNas. Saving
 * does not finish the form at once, so waitUntilFinished polls with short sleeps while idling the
 * main looper. Tests that must log in start a StandInNas on a temporary folder and stop it in
 * finally. The pending-transfer tests seed FileTransferDB so the form asks what to do with the
 * NAS's tasks.
 */
package com.zendavel.qphoto.servermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class EditServerTest {
    /**
     * Each test gets its own folder as the StandInNas library, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void newProcess() throws Exception {
        // Runs before every test; the exact counts asserted below (0 or 1 saved servers) rely on
        // no servers being saved when a test begins.
        QPhotoLoginTest.newProcess();
    }

    /** The empty form, as the search page's "add by hand" opens it. */
    private static EditServer openEmptyForm() {
        // The null server, the true add flag and ERROR_NONE give the intent shape that
        // QphotoSearchLocalServerTest expects from the manual-add button: no "server" extra and
        // addServer true.
        Intent intent = EditServer.createIntent(RuntimeEnvironment.getApplication(), null, true, EditServer.ERROR_NONE);
        return Robolectric.buildActivity(EditServer.class, intent).setup().get();
    }

    /** The form as the login page opens it for the first saved NAS; the login page has started the transfer service. */
    private static EditServer editFromLoginPage() {
        QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class).setup().get();
        // The looper is idled so the server list is filled before row 0 is read.
        ShadowLooper.idleMainLooper();
        ListView list = login.findViewById(R.id.listView_ServerLogin);
        // Row 0 is built straight from the adapter, and its edit button starts EditServer on the
        // login activity; that recorded intent is then replayed into a new EditServer. There must
        // be at least one saved server.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_ServerMoreEdit).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(EditServer.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void waitUntilFinished(Activity page) throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round
        // so posted callbacks run; the assert then fails the test instead of letting it hang.
        for (int i = 0; i < 1000 && !page.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(page.isFinishing());
    }

    private static ArrayList<QCL_Server> savedServers() {
        // Read from the controller on each call, so assertions see what was stored rather than
        // what the form holds.
        return new QBW_ServerController(RuntimeEnvironment.getApplication()).getServerList();
    }

    private static EditServer typeNas(String name, String port, String password) {
        EditServer form = openEmptyForm();
        form.findViewById(R.id.button_goto_advanced).performClick();
        type(form, R.id.server_name_edit, name);
        type(form, R.id.server_host_edit, "127.0.0.1");
        type(form, R.id.port_simple, port);
        type(form, R.id.user_name_edit, "admin");
        type(form, R.id.user_password_edit, password);
        return form;
    }

    private static QCL_Server addNas(String name) throws InterruptedException {
        EditServer form = typeNas(name, "8081", "secret");
        // Clicking LoginImmediately makes the form hand off to QPhotoLogin.
        // loginImmediatelyOpensTheMainPageOfTheNewNas leaves it unclicked and reaches
        // QphotoMainPageActivity instead.
        form.findViewById(R.id.LoginImmediately).performClick();
        Shadows.shadowOf(form).clickMenuItem(R.id.done);
        waitUntilFinished(form);
        Intent next = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(QPhotoLogin.class.getName(), next.getComponent().getClassName());
        // The started login intent carries the saved server as its "server" parcelable extra.
        assertEquals(name, ((QCL_Server) next.getParcelableExtra("server")).getName());
        // Index 0 is the new server only because the list was empty when the test began.
        return savedServers().get(0);
    }

    @Test
    public void aNasTypedInIsSavedToTheServerList() throws Exception {
        QCL_Server saved = addNas("Office");
        assertEquals(1, savedServers().size());
        assertEquals("Office", saved.getName());
        assertEquals("127.0.0.1", saved.getHost());
        assertEquals("8081", saved.getPort());
        assertEquals("admin", saved.getUsername());
        assertEquals("secret", saved.getPassword());
    }

    @Test
    public void anEmptyHostIsRefusedWithTheFormsMessage() {
        EditServer form = openEmptyForm();
        type(form, R.id.user_name_edit, "admin");
        Shadows.shadowOf(form).clickMenuItem(R.id.done);
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With a user name but no host, the form's own check stops the save: an alert whose
        // message contains noServerHost, and nothing stored.
        assertTrue(Shadows.shadowOf(alert).getMessage().toString().contains(form.getString(R.string.noServerHost)));
        assertEquals(0, savedServers().size());
    }

    @Test
    public void editingRenamesTheNasAndDeleteRemovesIt() throws Exception {
        QCL_Server saved = addNas("Office");

        // The edit form opens the first saved server, which here is the one just added.
        EditServer form = editFromLoginPage();
        type(form, R.id.server_name_edit, "Home");
        Shadows.shadowOf(form).clickMenuItem(R.id.done);
        waitUntilFinished(form);
        // The new name is read back from the stored list, not from the form.
        assertEquals("Home", savedServers().get(0).getName());

        form = editFromLoginPage();
        form.findViewById(R.id.button_DeleteServer).performClick();
        // Delete asks for confirmation first; the positive button confirms it and lets the form
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntilFinished(form);
        assertEquals(0, savedServers().size());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        assertEquals(form.getString(R.string.deleteDone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingANasWithPendingTransfersAsksWhetherToKeepThemAndRemovesThemWhenTold() throws Exception {
        EditServer form = renameANasWithAPendingTransfer();
        FileTransferDB tasksDb = FileTransferDB.getInstance(RuntimeEnvironment.getApplication());
        // With a pending transfer, done raises a dialog instead of finishing; its disclaimer text
        // is the edit-server prompt title. Here btn_center is the choice that removes the tasks;
        // the keep test below uses btn_left.
        Dialog tasks = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.str_edit_server_prompt_upload_download_message_title),
                ((TextView) tasks.findViewById(R.id.textview_disclaimer)).getText().toString());
        tasks.findViewById(R.id.btn_center).performClick();
        waitUntilFinished(form);
        assertEquals("Home", savedServers().get(0).getName());
        // The tasks may be removed after the form has finished, so the database is polled for up
        // to 300 rounds of 10 ms, about 3 seconds, until its count is zero.
        for (int i = 0; i < 300 && tasksDb.getCount(null, null, false) > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, tasksDb.getCount(null, null, false));
    }

    /** Saves a NAS with one pending download, renames it to "Home" in the edit form and taps done. */
    private static EditServer renameANasWithAPendingTransfer() throws Exception {
        QCL_Server saved = addNas("Office");
        // The download row is keyed by the saved server's unique id, which is how the form is
        // expected to find a pending transfer for this NAS.
        FileTransferDB.getInstance(RuntimeEnvironment.getApplication()).insert(new TransferTask.Builder()
                .setServerID(saved.getUniqueID()).setName("a.jpg").setAction(TransferTask.Action.DOWNLOAD)
                .setLocalFilePath("/sdcard/Download/a.jpg").setRemoteFilePath("Multimedia/a.jpg").Build());

        EditServer form = editFromLoginPage();
        type(form, R.id.server_name_edit, "Home");
        Shadows.shadowOf(form).clickMenuItem(R.id.done);
        // Only one idle: the dialog must be showing and the form not yet finished when the caller
        // gets it.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** Keeping the pending transfers saves the edit and opens the login page once, not twice. */
    @Test
    public void keepingThePendingTransfersOpensTheLoginPageOnce() throws Exception {
        EditServer form = renameANasWithAPendingTransfer();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        waitUntilFinished(form);
        assertEquals("Home", savedServers().get(0).getName());
        int logins = 0;
        // Drains every recorded start, not only login pages, over up to 100 rounds of 10 ms and
        // stops early at 2, so a second start that arrives late is still counted; exactly 1 is
        // required.
        for (int i = 0; i < 100 && logins < 2; i++) {
            while (Shadows.shadowOf(form).getNextStartedActivity() != null) {
                logins++;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, logins);
    }

    @Test
    public void loginImmediatelyOpensTheMainPageOfTheNewNas() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            EditServer form = typeNas("Office", String.valueOf(nas.getPort()), "secret");
            // LoginImmediately is left unclicked here, and saving is expected to log in and start
            // the main page for the new server.
            Shadows.shadowOf(form).clickMenuItem(R.id.done);
            waitUntilFinished(form);
            Intent main = Shadows.shadowOf(form).getNextStartedActivity();
            assertEquals(QphotoMainPageActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("Office", ((QCL_Server) main.getParcelableExtra("server")).getName());
            assertEquals(1, savedServers().size());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void aWrongPasswordIsToldAndMarkedOnTheForm() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            EditServer form = typeNas("Office", String.valueOf(nas.getPort()), "wrong");
            TextView passwordTitle = form.findViewById(R.id.textView_UserPasswordElementTitle);
            Shadows.shadowOf(form).clickMenuItem(R.id.done);
            // A wrong password shows as the drawable at index 2 of the title's compound drawables,
            // the right-hand one. The loop polls for it for up to about 10 seconds.
            for (int i = 0; i < 1000 && passwordTitle.getCompoundDrawables()[2] == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(passwordTitle.getCompoundDrawables()[2] != null);
            assertEquals(form.getString(R.string.wrongUsernameorPassword), ShadowToast.getTextOfLatestToast());
            // After the failed login the form stays open, so the user can correct the password.
            assertTrue(!form.isFinishing());
        } finally {
            nas.stop();
        }
    }
}
