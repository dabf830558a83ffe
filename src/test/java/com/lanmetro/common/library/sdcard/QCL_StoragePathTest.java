/*
 * Checks three path helpers. The first tells whether one folder path lies inside another. The
 * second turns a storage-access tree URI into a file-system path. The third turns a file into a
 * content URI that leads back to the same file and grants the intent access to it.
 */
package com.lanmetro.common.library.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QCL_StoragePathTest {

    @Test
    public void subPathNeedsTheWholeFolderName() {
        assertTrue(QCL_StorageHelper.isHasSubPath("/storage/X/DCIM", "/storage/X"));
        // The same folder counts as inside itself when the parent is written with a trailing
        // slash.
        assertTrue(QCL_StorageHelper.isHasSubPath("/storage/X", "/storage/X/"));
        // "/storage/X2" starts with the text "/storage/X" but is another folder, so the match must
        // end at a folder boundary.
        assertFalse(QCL_StorageHelper.isHasSubPath("/storage/X2/DCIM", "/storage/X"));
    }

    @Test
    public void pickedFolderGivesItsFilePath() {
        Context context = RuntimeEnvironment.getApplication();
        // The volume id "primary" maps to the external storage directory, with the part after the
        // colon added as subfolders.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Camera");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera",
                QCL_SAFFunc.getAbsolutePath(context, tree, true));
        // Any other volume id becomes a folder under /storage, so "1234-ABCD:Pictures" gives
        // /storage/1234-ABCD/Pictures.
        Uri card = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:Pictures");
        assertEquals("/storage/1234-ABCD/Pictures", QCL_SAFFunc.getAbsolutePath(context, card, true));
    }

    @Test
    public void fileUriLeadsBackToTheFileAndGrantsAccess() {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalCacheDir(), "capture.jpg");
        Intent intent = new Intent();
        // The intent is passed in so that the helper can add grant flags to it, as the last
        // assertion checks.
        Uri uri = QCL_Uri.fromFile(file, context, intent);
        assertEquals("content", uri.getScheme());
        assertEquals(file.getAbsolutePath(), QCL_Uri.getPath(uri));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }
}
