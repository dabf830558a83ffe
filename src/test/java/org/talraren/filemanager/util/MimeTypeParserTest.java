/*
 * Parses the app's MIME table from XML and checks lookups by extension. Case is ignored and only
 * the last extension counts, as clip.part1.mp4 gives video/mp4.
 */
package org.talraren.filemanager.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zendavel.qphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeParserTest {
    @Test
    public void mimeTypesComeFromTheXmlTableByExtension() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MimeTypes mimeTypes = new MimeTypeParser().fromXmlResource(context.getResources().getXml(R.xml.mimetypes));
        assertEquals("image/jpeg", mimeTypes.getMimeType("IMG_0001.JPG"));
        assertEquals("video/mp4", mimeTypes.getMimeType("clip.part1.mp4"));
        assertEquals("*/*", mimeTypes.getMimeType("notes"));
        assertEquals("*/*", mimeTypes.getMimeType("archive.unknown"));
    }
}
