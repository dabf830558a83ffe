/*
 * Builds a MimeTypes table by walking the pull parser from its current event to END_DOCUMENT and
 * adding one entry for each type start tag that carries both an extension and a mimetype
 * attribute.
 */
package org.talraren.filemanager.util;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the extension table of res/xml/mimetypes.xml: one type element a mapping, with the
 * attributes extension (".jpg") and mimetype ("image/jpeg").
 */
public class MimeTypeParser {

    public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        int eventType = in.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && in.getName().equals("type")) {
                String extension = in.getAttributeValue(null, "extension");
                String mimetype = in.getAttributeValue(null, "mimetype");
                // A type tag missing either attribute is skipped without error, so that extension
                // simply stays unmapped.
                if (extension != null && mimetype != null) {
                    mimeTypes.put(extension, mimetype);
                }
            }
            // Parser errors from next propagate to the caller, and no partial table is returned.
            eventType = in.next();
        }
        return mimeTypes;
    }
}
