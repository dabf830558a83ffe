package com.zendavel.qphoto.servermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QphotoSearchLocalServerTest {

    @Test
    public void addByHandOpensAnEmptyEditServerForm() {
        QphotoSearchLocalServer search = Robolectric.buildActivity(QphotoSearchLocalServer.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(search);
        Intent started = shadow.getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(EditServer.class.getName())) {
            started = shadow.getNextStartedActivity();
        }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, search.findViewById(R.id.linearLayout_ServerNotFound).getVisibility());

        search.findViewById(R.id.manualAddServerButton).performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(EditServer.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(0, edit.requestCode);
        assertNull((QCL_Server) edit.intent.getParcelableExtra("server"));
        assertTrue(edit.intent.getBooleanExtra("addServer", false));
    }
}
