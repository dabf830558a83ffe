/*
 * Drives the login activity against a StandInNas that serves a temporary folder. It covers
 * auto-login from the splash, a wrong saved password, a password that is not remembered and must
 * be typed into a prompt, and the page's list, edit and add buttons. Before each test, newProcess
 * resets the app singletons and registers the transfer service's binder. Servers are saved through
 * QBW_ServerController. Moves between pages show up as intents recorded by the shadow activity,
 * which nextPage polls while sleeping and idling the main looper.
 */
package com.zendavel.qphoto.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.TransferTestBed;
import com.zendavel.qphoto.servermanager.EditServer;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInNas;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QPhotoLoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test is a new process: the app's singletons forget the previous test's application.
     * Robolectric hands the login page's bound transfer service its binder only when told which it is.
     */
    public static void newProcess() throws Exception {
        // The test bed is reset first, then QPhotoManager is initialised with the current test's
        // application. Binding to TransferServiceV2 then returns the binder of a service that
        // Robolectric builds and creates here.
        TransferTestBed.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        QPhotoManager.init(app);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferServiceV2.class),
                Robolectric.buildService(TransferServiceV2.class).create().get().onBind(new Intent()));
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    private static QCL_Server saveNas(String port, String password) {
        QCL_Server server = new QCL_Server();
        server.setServerInfo("Office", "127.0.0.1", "admin", password, "1", port, "0", new HashMap<>(), "", "",
                "", "", false, "", "", "", "", -1, -1, -1, -1, "", "", new HashMap<>(), new ArrayList<>(), -1);
        QBW_ServerController controller = new QBW_ServerController(RuntimeEnvironment.getApplication());
        controller.newServer(server);
        return controller.getServerList().get(0);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about ten seconds), until an activity start is queued.
     * peek leaves the intent queued, and getNextStartedActivity then takes it, returning null if
     * none arrived in time.
     */
    private static Intent nextPage(QPhotoLogin login) throws InterruptedException {
        for (int i = 0; i < 1000 && Shadows.shadowOf(login).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return Shadows.shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void autoLoginFromTheSplashOpensTheMainPageOfTheSavedNas() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            saveNas(String.valueOf(nas.getPort()), "secret");
            // useAutoLogin is static, so the finally block sets it back to false to keep it from
            // carrying into other tests in the same JVM.
            QPhotoLogin.useAutoLogin = true;
            Intent fromSplash = new Intent("fromSplash").setClass(RuntimeEnvironment.getApplication(), QPhotoLogin.class);
            QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class, fromSplash).setup().get();
            Intent main = nextPage(login);
            assertEquals(QphotoMainPageActivity.class.getName(), main.getComponent().getClassName());
            // The main page receives the logged-in server as the parcelable extra "server".
            assertEquals("127.0.0.1", ((QCL_Server) main.getParcelableExtra("server")).getHost());
        } finally {
            QPhotoLogin.useAutoLogin = false;
            nas.stop();
        }
    }

    @Test
    public void aWrongPasswordIsToldAndTheFormOpensWithTheCredentialsMarked() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            // The saved password differs from the NAS's "secret", so the login made by tapping the
            // row must fail.
            saveNas(String.valueOf(nas.getPort()), "wrong");
            QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class).setup().get();
            ListView list = login.findViewById(R.id.listView_ServerLogin);
            list.getAdapter().getView(0, null, list).performClick();
            Intent form = nextPage(login);
            assertEquals(EditServer.class.getName(), form.getComponent().getClassName());
            assertEquals(EditServer.ERROR_USERNAME_PASSWORD, form.getIntExtra("errorCode", 0));
            assertEquals(login.getString(R.string.wrongUsernameorPassword), ShadowToast.getTextOfLatestToast());
        } finally {
            nas.stop();
        }
    }

    /**
     * Taps row 0 and idles the looper so the password prompt appears, then requires it to be
     * showing. It types the password, presses OK, and returns the next started intent, or null on
     * timeout.
     */
    private static Intent typeInThePrompt(QPhotoLogin login, String password) throws InterruptedException {
        ListView list = login.findViewById(R.id.listView_ServerLogin);
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.editText_userpassword)).setText(password);
        prompt.findViewById(R.id.btn_ok).performClick();
        return nextPage(login);
    }

    @Test
    public void aPasswordThatIsNotRememberedIsAskedForAtEachLogin() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            EditServer form = Robolectric.buildActivity(EditServer.class, EditServer.createIntent(
                    RuntimeEnvironment.getApplication(), null, true, EditServer.ERROR_NONE)).setup().get();
            // The advanced view is opened before the host, port and user fields are filled.
            form.findViewById(R.id.button_goto_advanced).performClick();
            ((EditText) form.findViewById(R.id.server_host_edit)).setText("127.0.0.1");
            ((EditText) form.findViewById(R.id.port_simple)).setText(String.valueOf(nas.getPort()));
            ((EditText) form.findViewById(R.id.user_name_edit)).setText("admin");
            ((CheckBox) form.findViewById(R.id.remember_password_checkbox)).setChecked(false);
            form.findViewById(R.id.LoginImmediately).performClick();
            Shadows.shadowOf(form).clickMenuItem(R.id.done);
            // Waits up to about ten seconds for the form to finish. The activity it started is
            // then used to build the login page.
            for (int i = 0; i < 1000 && !form.isFinishing(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class, Shadows.shadowOf(form).getNextStartedActivity()).setup().get();

            // The first attempt fails with the error code. The same page then prompts again, and
            // the right password reaches the main page, showing the password is asked for on each
            // login.
            Intent wrong = typeInThePrompt(login, "wrong");
            assertEquals(EditServer.ERROR_USERNAME_PASSWORD, wrong.getIntExtra("errorCode", 0));
            Intent main = typeInThePrompt(login, "secret");
            assertEquals(QphotoMainPageActivity.class.getName(), main.getComponent().getClassName());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void theLoginPageListsTheSavedNasAndOpensItsEditFormAndTheSearchPage() {
        saveNas("8080", "secret");

        // Set explicitly because the flag is static. With it off, the splash launch stays on the
        // server list.
        QPhotoLogin.useAutoLogin = false;
        Intent fromSplash = new Intent("fromSplash").setClass(RuntimeEnvironment.getApplication(), QPhotoLogin.class);
        QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class, fromSplash).setup().get();
        ListView list = login.findViewById(R.id.listView_ServerLogin);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds row 0 directly, so its name text and edit button can be reached without
        // laying out the list.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Office", ((TextView) row.findViewById(R.id.textview_servername)).getText().toString());

        row.findViewById(R.id.button_ServerMoreEdit).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so the call after the add click
        // sees only the search page's intent.
        Intent edit = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(EditServer.class.getName(), edit.getComponent().getClassName());
        assertEquals(EditServer.ACTION_EDITSERVER, edit.getAction());
        assertEquals("Office", ((QCL_Server) edit.getParcelableExtra("server")).getName());

        login.findViewById(R.id.button_AddServer).performClick();
        Intent add = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(QphotoSearchLocalServer.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("startFromLoginPage", false));
    }
}
