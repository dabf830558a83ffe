/*
 * Runs DirectoryScanner on the test thread over a JUnit temporary folder and captures the
 * DirectoryContents it posts. scanner() builds it with the app's MIME table and a ResultHandler
 * whose callback stores msg.obj in result when what is 500. After run(), idling the main looper
 * delivers the posted message before the assertions. One test checks sorting, types, hidden
 * entries and the noMedia flag, and the other checks that a cancelled scan delivers nothing.
 */
package org.talraren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zendavel.qphoto.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DirectoryScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-element array so the handler lambda can store into it. JUnit makes a new instance per
     * test, so it starts as null each time, and null means nothing was delivered.
     */
    private final DirectoryContents[] result = new DirectoryContents[1];

    private DirectoryScanner scanner(File dir) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MimeTypes mimeTypes = new MimeTypeParser().fromXmlResource(context.getResources().getXml(R.xml.mimetypes));
        // The callback returns true for every message, but only messages with what 500 are
        // recorded.
        return new DirectoryScanner(dir, context, new DirectoryScanner.ResultHandler(msg -> {
            if (msg.what == 500) {
                result[0] = (DirectoryContents) msg.obj;
            }
            return true;
        }), mimeTypes, "", false, false);
    }

    @Test
    public void listsFoldersAndFilesSortedWithTypesAndSkipsHiddenOnes() throws Exception {
        folder.newFolder("b-album");
        folder.newFolder("a-album");
        try (FileOutputStream out = new FileOutputStream(folder.newFile("photo.jpg"))) {
            out.write(new byte[2048]);
        }
        folder.newFile("clip.mp4");
        // Dot-named entries: neither appears in listFile, and noMedia is expected to be true.
        folder.newFile(".nomedia");
        folder.newFile(".clip2.mp4.download");

        DirectoryScanner scanner = scanner(folder.getRoot());
        scanner.run();
        // Delivers the message that run() posted to the main looper. Without this, result[0] would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();

        DirectoryContents contents = result[0];
        assertEquals(2, contents.listDir.size());
        // "a-album" comes first although it was created second, so directories are sorted by name.
        assertEquals("a-album", contents.listDir.get(0).getText());
        assertTrue(contents.listDir.get(0).isDirectory());
        // A directory entry's absolute path is the scanned folder itself, not the subfolder.
        assertEquals(folder.getRoot().getAbsolutePath(), contents.listDir.get(0).getAbsolutePath());
        assertEquals(2, contents.listFile.size());
        // clip.mp4 sorts before photo.jpg by name.
        IconifiedText clip = contents.listFile.get(0);
        IconifiedText photo = contents.listFile.get(1);
        assertEquals("clip.mp4", clip.getText());
        assertEquals("video/mp4", clip.getMime());
        assertEquals(new File(folder.getRoot(), "photo.jpg").getAbsolutePath(), photo.getPath());
        assertEquals("image/jpeg", photo.getMime());
        assertFalse(photo.isDirectory());
        assertTrue(contents.noMedia);
    }

    @Test
    public void cancelledScanDeliversNothing() throws Exception {
        folder.newFile("photo.jpg");
        DirectoryScanner scanner = scanner(folder.getRoot());
        // Cancel is set before run, so the scan never posts a result and result[0] stays null.
        scanner.cancel = true;
        scanner.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result[0]);
    }
}
