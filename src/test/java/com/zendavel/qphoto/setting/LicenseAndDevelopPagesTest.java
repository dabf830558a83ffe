/*
 * Tests two settings screens under Robolectric. On the licence page, clicking the first library
 * opens a dialog whose WebView loads a licence text bundled in the app's assets. On the developer
 * page, clicking the debug-mode checkbox turns on the flag that DebugLog reports. findWebView
 * searches the dialog's view tree to reach its WebView.
 */
package com.zendavel.qphoto.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.LicenseDeclareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndDevelopPagesTest {

    /** A library of the licence page shows its licence text, which the app carries. */
    @Test
    public void licencePageShowsTheLicenceOfALibrary() throws Exception {
        // setup() takes the activity through create, start and resume, so the list's adapter is in
        // place before its first item is read.
        LicenseDeclareActivity page = Robolectric.buildActivity(LicenseDeclareActivity.class).setup().get();
        ListView list = page.findViewById(R.id.license_list);
        assertEquals("androidx.annotation", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Clicking item 0 with a null view opens a dialog, and getLatestDialog returns the one
        // most recently shown.
        String url = shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("file:///android_asset/l_apc_v2.txt", url);
        try (InputStream in = page.getAssets().open("l_apc_v2.txt")) {
            // With the "\\A" delimiter the Scanner returns the whole stream as one token, so
            // contains checks the full text; an empty asset would make next() throw.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("Apache License"));
        }
    }

    /** The developer page opens on its settings; its debug mode is the one the settings page reads. */
    @Test
    public void developerPageSwitchesTheDebugMode() {
        // Debug mode is switched off first, so the assertion after the click shows that the click
        // turned it on and did not find it already set.
        DebugLog.setEnable(RuntimeEnvironment.getApplication(), false);
        QphotoDevelopActivity page = Robolectric.buildActivity(QphotoDevelopActivity.class,
                QphotoDevelopActivity.createIntent(RuntimeEnvironment.getApplication(), new QCL_Server(), "PhotoStation", "6.1.0")).setup().get();
        assertTrue(page.getVisibleFragmentFromMainContainer() instanceof QBU_DevelopFragment);
        ((CheckBox) page.findViewById(com.lanmetro.base.ui.R.id.qbu_develop_debug_mode)).performClick();
        assertTrue(DebugLog.isEnableDebugMode(page, false));
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, else the first WebView found
     * among its children in order, or null when there is none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
