package com.zendavel.qdk.qtshttp.photostation;

import com.lanmetro.common.library.util.QCL_CommonFunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * An XML answer of the photo service: a QDocRoot with flat value tags (status, counts, login
 * values) and, for listings, one child element per item whose own children are the item's values.
 */
class PhotoStationXml {
    private final QCL_CommonFunctions mXml;

    PhotoStationXml(String content) {
        mXml = new QCL_CommonFunctions(content);
    }

    /**
     * Text of the first element with this name anywhere in the answer, "" when there is none.
     */
    String get(String tag) {
        String value = mXml.getTagValue(tag);
        return value != null ? value.trim() : "";
    }

    int getInt(String tag) {
        return toInt(get(tag), 0);
    }

    boolean getBoolean(String tag) {
        String value = get(tag);
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * Children of the root that hold values of their own, in document order.
     */
    ArrayList<Element> items() {
        return items(root());
    }

    Element root() {
        Document doc = mXml.getDoc();
        return doc != null ? doc.getDocumentElement() : null;
    }

    static ArrayList<Element> items(Element parent) {
        ArrayList<Element> items = new ArrayList<>();
        if (parent == null) {
            return items;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && hasChildElements((Element) child)) {
                items.add((Element) child);
            }
        }
        return items;
    }

    /**
     * Text of the direct child of item with this name, "" when there is none.
     */
    static String value(Element item, String tag) {
        NodeList children = item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && ((Element) child).getTagName().equals(tag)) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }

    static int toInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static boolean hasChildElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }
}
