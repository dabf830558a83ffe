package com.lanmetro.base.wrapper.securitylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
    /**
     * A new folder for each test, deleted after it, so no NAS state carries over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An account with two-step login: a wrong code is refused on the page, the right one logs in. */
    @Test
    public void codeCompletesTheLogin() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            String code = nas.requireTwoStep();
            EditServer form = logInTo(nas);
            View verification = page(form).getView();

            ((EditText) verification.findViewById(R.id.editText_code)).setText(code.equals("000000") ? "111111" : "000000");
            verification.findViewById(R.id.login_btn).performClick();
            // A refused code shows the error on the page and keeps the form open.
            waitFor(() -> verification.findViewById(R.id.textView_error_msg).getVisibility() == View.VISIBLE);
            assertFalse(form.isFinishing());

            ((EditText) verification.findViewById(R.id.editText_code)).setText(code);
            verification.findViewById(R.id.login_btn).performClick();
            waitFor(form::isFinishing);
            // Only a right code finishes the form and starts the main page.
            assertEquals(QphotoMainPageActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        } finally {
            nas.stop();
        }
    }

    /** Verifying another way: the NAS's security question, answered, logs in. */
    @Test
    public void securityQuestionAnswerLogsIn() throws Exception {
        StandInNas nas = StandInNas.start(folder.getRoot().toPath(), "admin", "secret", 0);
        try {
            nas.requireTwoStep();
            EditServer form = logInTo(nas);
            page(form).getView().findViewById(R.id.another_way_btn).performClick();
            // Lets the list of other ways be laid out before it is read.
            ShadowLooper.idleMainLooper();
            ListView ways = page(form).getView().findViewById(R.id.qbu_verify_way_list);
            assertEquals(2, ways.getCount());
            // performItemClick needs a view, so the adapter builds the one for position 1, the
            // second way.
            ways.performItemClick(ways.getAdapter().getView(1, null, ways), 1, 1);
            // The question text is filled in asynchronously, so the wait is for the fragment and a
            // non-empty question together.
            waitFor(() -> page(form) instanceof QBW_SecurityLoginFragment
                    && ((TextView) page(form).getView().findViewById(R.id.tv_input_code)).length() > 0);
            View question = page(form).getView();
            assertEquals("What is the name of this NAS?", ((TextView) question.findViewById(R.id.tv_input_code)).getText().toString());

            ((EditText) question.findViewById(R.id.editText_code)).setText("StandInNAS");
            question.findViewById(R.id.login_btn).performClick();
            waitFor(form::isFinishing);
            assertEquals(QphotoMainPageActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        } finally {
            nas.stop();
        }
    }

    /** Types the NAS into a new server form and logs in; returns once the verification page shows. */
    private static EditServer logInTo(StandInNas nas) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        EditServer form = Robolectric.buildActivity(EditServer.class,
                EditServer.createIntent(context, null, true, EditServer.ERROR_NONE)).setup().get();
        // An app task whose top activity is the form, registered with the shadow ActivityManager,
        // so code that reads the app's tasks finds the form in front.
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
        // Returns only once the verification fragment has replaced what the container held.
        waitFor(() -> page(form) instanceof QBW_SecurityLoginFragment);
        return form;
    }

    private static Fragment page(EditServer form) {
        // Null until a fragment is added; instanceof checks on it are then false, so waits keep
        // polling.
        return form.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 seconds, idling the main looper each round.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
