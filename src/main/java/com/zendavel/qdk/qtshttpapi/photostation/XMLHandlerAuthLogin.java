/*
 * Parses an authLogin.cgi answer with SAX, adding the trimmed text of each version element inside
 * a firmware element to a holder that startDocument makes fresh. The holder is static, so
 * getXMLData gives the latest parse's result from any instance, or null before the first parse.
 */
package com.zendavel.qdk.qtshttpapi.photostation;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an authLogin.cgi answer: collects the text of each version element inside a
 * firmware element. The result is kept statically until the next parse starts.
 */
public class XMLHandlerAuthLogin extends DefaultHandler {
    private static XMLGettersSettersAuthLogin sData = null;
    private final StringBuilder mText = new StringBuilder();
    private boolean mInFirmware = false;

    public static XMLGettersSettersAuthLogin getXMLData() {
        return sData;
    }

    @Override
    public void startDocument() {
        sData = new XMLGettersSettersAuthLogin();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start tag limits a version's text to what follows its own opening tag.
        mText.setLength(0);
        if (name(localName, qName).equals("firmware")) {
            mInFirmware = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        if (name.equals("firmware")) {
            mInFirmware = false;
        } else if (mInFirmware && name.equals("version")) {
            sData.getFwVersion().add(mText.toString().trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    private static String name(String localName, String qName) {
        // An empty local name, as a parser without namespace support gives, falls back to the
        // qualified name.
        return localName != null && !localName.isEmpty() ? localName : qName;
    }
}
