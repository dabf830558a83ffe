package com.lanmetro.base.wrapper.securitylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class QBW_SecurityLoginFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An account with two-step login: a wrong code is refused on the page, the right one logs in. */
    @Test
    public void codeCompletesTheLogin() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            String code = nas.requireTwoStep();
            Context context = RuntimeEnvironment.getApplication();
            EditServer form = Robolectric.buildActivity(EditServer.class,
                    EditServer.createIntent(context, null, true, EditServer.ERROR_NONE)).setup().get();
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo front = new ActivityManager.RecentTaskInfo();
            front.topActivity = new ComponentName(form, EditServer.class);
            shadowOf(task).setTaskInfo(front);
            shadowOf(context.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
            form.findViewById(com.zendavel.qphoto.R.id.button_goto_advanced).performClick();
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_name_edit)).setText("Office");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.server_host_edit)).setText("127.0.0.1");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.port_simple)).setText(String.valueOf(nas.getPort()));
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_name_edit)).setText("admin");
            ((EditText) form.findViewById(com.zendavel.qphoto.R.id.user_password_edit)).setText("secret");
            shadowOf(form).clickMenuItem(com.zendavel.qphoto.R.id.done);
            waitFor(() -> page(form) instanceof QBW_SecurityLoginFragment);
            View verification = page(form).getView();

            ((EditText) verification.findViewById(R.id.editText_code)).setText(code.equals("000000") ? "111111" : "000000");
            verification.findViewById(R.id.login_btn).performClick();
            waitFor(() -> verification.findViewById(R.id.textView_error_msg).getVisibility() == View.VISIBLE);
            assertFalse(form.isFinishing());

            ((EditText) verification.findViewById(R.id.editText_code)).setText(code);
            verification.findViewById(R.id.login_btn).performClick();
            waitFor(form::isFinishing);
            Intent main = shadowOf(form).getNextStartedActivity();
            assertEquals(QphotoMainPageActivity.class.getName(), main.getComponent().getClassName());
        } finally {
            nas.stop();
        }
    }

    private static Fragment page(EditServer form) {
        return form.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
