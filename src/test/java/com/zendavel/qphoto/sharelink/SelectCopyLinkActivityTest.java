/*
 * Opens the link copy page with one internet link and one local network link, selects all, copies,
 * and checks the clipboard text. The internet link comes first, and each link is followed by a
 * space and a newline.
 */
package com.zendavel.qphoto.sharelink;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.zendavel.qphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectCopyLinkActivityTest {

    /** The links chosen on the copy page land on the clipboard, internet links first. */
    @Test
    public void copiesTheChosenLinksToTheClipboard() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> wan = new ArrayList<>(Arrays.asList("http://photos.example:8080/photo/share/?sid=7"));
        // The same share id on a local network address stands for the LAN form of the link.
        ArrayList<String> lan = new ArrayList<>(Arrays.asList("http://192.168.1.5:8080/photo/share/?sid=7"));
        SelectCopyLinkActivity page = Robolectric.buildActivity(SelectCopyLinkActivity.class,
                SelectCopyLinkActivity.createIntent(context, wan, lan)).setup().get();
        // Selecting all before copying makes both links part of the copied text.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_menu));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.copy_menu));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected text is built from the two lists in WAN then LAN order, each link followed
        // by " \n".
        assertEquals(wan.get(0) + " \n" + lan.get(0) + " \n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
