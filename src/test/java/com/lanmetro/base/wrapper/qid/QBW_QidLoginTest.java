package com.lanmetro.base.wrapper.qid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.qphoto.login.QPhotoLoginTest;
import com.zendavel.qphoto.servermanager.EditServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.StandInCloudAccount;

@RunWith(RobolectricTestRunner.class)
public class QBW_QidLoginTest {
    /**
     * Read when the test instance is built, before the test swaps the factory, so tearDown can put
     * back the default that other tests in the same JVM expect.
     */
    private final SSLSocketFactory mDefaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Stays null if a test fails before starting the service, which is why tearDown checks it.
     */
    private StandInCloudAccount mAccounts;

    /** A new process: the app's singletons of an earlier test are forgotten, as in the other login tests. */
    @Before
    public void newProcess() throws Exception {
        QPhotoLoginTest.newProcess();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSockets);
        if (mAccounts != null) {
            mAccounts.stop();
        }
    }

    /**
     * A NAS reached by its cloud name needs a cloud account: the login opens the sign-in page, which
     * refuses a wrong password, then signs in and binds the NAS (10), and the login runs again.
     */
    @Test
    public void signInBindsTheNasAndRetriesTheLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mAccounts = StandInCloudAccount.start("alice@example.com", "secret", 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(mAccounts.trustingSocketFactory());
        context.getSharedPreferences("qid_preferences", Context.MODE_PRIVATE).edit()
                .putString("signin_site", "127.0.0.1:" + mAccounts.getPort()).commit();
        EditServer form = Robolectric.buildActivity(EditServer.class,
                EditServer.createIntent(context, null, true, EditServer.ERROR_NONE)).setup().get();
        form.findViewById(com.zendavel.qphoto.R.id.button_goto_advanced).performClick();
        ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_name_edit)).setText("Attic");
        ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_host_edit)).setText("attic");
        ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_name_edit)).setText("admin");
        ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_password_edit)).setText("secret");
        // Done starts the login off the main thread, which is why the next step polls instead of
        // asserting at once.
        shadowOf(form).clickMenuItem(com.zendavel.qphoto.R.id.done);
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(QBW_QidLogin.class.getName(), signIn.getComponent().getClassName());
        // No toast yet: the login has not failed, it is waiting for the sign-in page.
        assertNull(ShadowToast.getLatestToast());

        QBW_QidLogin page = Robolectric.buildActivity(QBW_QidLogin.class, signIn).setup().get();
        ((EditText) page.findViewById(R.id.qbw_qid_account)).setText("alice@example.com");
        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText("wrong");
        page.findViewById(R.id.qbw_qid_signin).performClick();
        // A wrong password shows the page's error view and leaves the page open.
        waitFor(() -> page.findViewById(R.id.qbw_qid_error).getVisibility() == View.VISIBLE);
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText("secret");
        page.findViewById(R.id.qbw_qid_signin).performClick();
        waitFor(page::isFinishing);
        // 10 is the code the page finishes with once the account is signed in and the NAS is bound
        // to it.
        assertEquals(10, shadowOf(page).getResultCode());
        assertTrue(!QCL_CloudUtil.getAccessToken(context, "alice@example.com", "").isEmpty());
        // The server passed in the intent; its unique ID finds the stored copy, whose qid is now
        // the account.
        QCL_Server nas = signIn.getParcelableExtra("targetServer");
        assertEquals("alice@example.com", new QBW_ServerController(context).getServer(nas.getUniqueID()).getQid());

        // the login runs again with the account; the stand-in relay knows no way to the NAS
        shadowOf(form).receiveResult(signIn, 10, null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(com.zendavel.qphoto.R.string.str_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls up to 600 times, 50 ms apart, so about 30 seconds, idling the main looper each round
     * so posted UI work runs; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
