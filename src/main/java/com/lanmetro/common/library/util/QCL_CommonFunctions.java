package com.lanmetro.common.library.util;

import android.content.Context;
import android.util.TypedValue;

import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads the values of an XML reply from the NAS; a reply that does not parse has no values. */
public class QCL_CommonFunctions {
    private Document mDoc = null;

    public QCL_CommonFunctions(String xml) {
        try {
            mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public Document getDoc() {
        return mDoc;
    }

    /** The text of the first element named tag, or "". */
    public String getTagValue(String tag) {
        return getTagValueByIndex(tag, 0);
    }

    /** The text of the element named tag at that position in document order, or "". */
    public String getTagValueByIndex(String tag, int index) {
        if (mDoc == null) {
            return "";
        }
        NodeList nodes = mDoc.getElementsByTagName(tag);
        return index < nodes.getLength() ? nodes.item(index).getTextContent().trim() : "";
    }

    /** A dimension attribute of the context's theme, such as a list item height, in pixels. */
    public static int getAttributeResInInt(Context context, int attribute) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, value, true)) {
            return 0;
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}
