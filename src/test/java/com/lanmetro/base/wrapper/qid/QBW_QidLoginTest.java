package com.lanmetro.base.wrapper.qid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.StandInCloudAccount;

@RunWith(RobolectricTestRunner.class)
public class QBW_QidLoginTest {
    private final SSLSocketFactory mDefaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private StandInCloudAccount mAccounts;

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSockets);
        if (mAccounts != null) {
            mAccounts.stop();
        }
    }

    /** Opened for a NAS, the page refuses a wrong password, then signs in and binds the NAS (10). */
    @Test
    public void signsInAndBindsTheNas() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mAccounts = StandInCloudAccount.start("alice@example.com", "secret", 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(mAccounts.trustingSocketFactory());
        context.getSharedPreferences("qid_preferences", Context.MODE_PRIVATE).edit()
                .putString("signin_site", "127.0.0.1:" + mAccounts.getPort()).commit();
        QBW_ServerController servers = new QBW_ServerController(context);
        QCL_Server nas = new QCL_Server();
        nas.setName("Attic");
        nas.setHost("127.0.0.1");
        servers.newServer(nas);
        nas = servers.getServer(servers.getLatestServerUniqueID());

        QBW_QidLogin page = Robolectric.buildActivity(QBW_QidLogin.class,
                new Intent(context, QBW_QidLogin.class).putExtra("targetServer", nas)).setup().get();
        ((EditText) page.findViewById(R.id.qbw_qid_account)).setText("alice@example.com");
        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText("wrong");
        page.findViewById(R.id.qbw_qid_signin).performClick();
        waitFor(() -> page.findViewById(R.id.qbw_qid_error).getVisibility() == View.VISIBLE);
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText("secret");
        page.findViewById(R.id.qbw_qid_signin).performClick();
        waitFor(page::isFinishing);

        assertEquals(10, shadowOf(page).getResultCode());
        assertTrue(!QCL_CloudUtil.getAccessToken(context, "alice@example.com", "").isEmpty());
        assertEquals("alice@example.com", servers.getServer(nas.getUniqueID()).getQid());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
