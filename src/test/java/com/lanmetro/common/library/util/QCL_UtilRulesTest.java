/*
 * Covers firmware version comparison, file-size text and folder totals, and network type
 * detection. The network checks use a Robolectric shadow of ConnectivityManager whose active
 * network each step replaces.
 */
package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QCL_UtilRulesTest {

    @Test
    public void firmwareVersionsCompareNumericallyPartByPart() {
        // The second version must be at least the first, compared number by number: 10 beats 2
        // even though "10" sorts before "2" as text.
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.10.1"));
        // "4.2" meets "4.2.0", so a missing trailing part does not count as lower.
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", "4.2"));
        // 4.3.2.1234 is still below 4.3.3, because the third parts decide (2 < 3) before the extra
        // part is reached.
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.3.3", "4.3.2.1234"));
        // Text after a space, here a build number, does not stop "5.0.1" from passing.
        assertTrue(QCL_FirmwareParserUtil.validNASFWversion("4.4.1", "5.0.1 20220101"));
        // An empty version never passes.
        assertFalse(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", ""));
        // validAPPversion gives 0 for equal versions and a negative number when the first is
        // newer.
        assertTrue(QCL_FirmwareParserUtil.validAPPversion("5.0.0", "5.0.0") == 0);
        assertTrue(QCL_FirmwareParserUtil.validAPPversion("5.4.0", "5.3.9") < 0);
    }

    @Test
    public void sizesAreWrittenInStepsOf1024AndFoldersAddUp() throws Exception {
        // The two-argument form accepts null as its first argument, and zero bytes is written as
        // "0 B".
        assertEquals("0 B", QCL_FileSizeConvert.convertToStringRepresentation(null, 0L));
        assertEquals("1023 B", QCL_FileSizeConvert.convertToStringRepresentation(1023));
        // 1536 / 1024 = 1.5, so the value moves up to KB with one decimal; 1023 stays below a step
        // and remains in bytes.
        assertEquals("1.5 KB", QCL_FileSizeConvert.convertToStringRepresentation(1536));
        // 2L << 30 is 2 × 1024³ bytes, written as "2 GB" with no decimal.
        assertEquals("2 GB", QCL_FileSizeConvert.convertToStringRepresentation(2L << 30));

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sizes");
        new File(folder, "sub").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a"))) {
            out.write(new byte[100]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "sub/b"))) {
            out.write(new byte[50]);
        }
        // The 100-byte file plus the 50-byte file in the subfolder give 150, so nested files are
        // counted.
        assertEquals(150, QCL_FileSizeConvert.getFileListSize(folder));
    }

    @Test
    public void connectiveTypeTellsNoneLanAndMobileApart() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi reports type 2, and the form without a context reports the same 2 here.
        assertEquals(2, QCL_NetworkCheck.getConnectiveType(context));
        assertEquals(2, QCL_NetworkCheck.getConnectiveType());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Mobile data reports type 3.
        assertEquals(3, QCL_NetworkCheck.getConnectiveType(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network the type is 1, and networkIsAvailable returns false.
        assertEquals(1, QCL_NetworkCheck.getConnectiveType(context));
        assertFalse(QCL_NetworkCheck.networkIsAvailable(context));
    }
}
