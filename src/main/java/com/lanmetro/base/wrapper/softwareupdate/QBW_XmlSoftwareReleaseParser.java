package com.lanmetro.base.wrapper.softwareupdate;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the release XML: under each application (applicationName) and platform (platformName)
 * the software's version and downloadURL elements. For the application and platform set here it
 * keeps the version and download addresses, and whether that version is newer than setOriVersion.
 * The result of the last parse is getXMLData.
 */
public class QBW_XmlSoftwareReleaseParser extends DefaultHandler {
    private static QBW_XmlSoftwareReleaseResult mXmlData = null;
    private String mApplicationName = "";
    private String mPlatformName = "";
    private String mOriVersion = "";
    private final StringBuilder mText = new StringBuilder();
    private String mCurrentApplication = "";
    private String mCurrentPlatform = "";

    public static QBW_XmlSoftwareReleaseResult getXMLData() {
        return mXmlData;
    }

    public void setmApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    public void setmPlatformName(String platformName) {
        mPlatformName = platformName;
    }

    public void setOriVersion(String oriVersion) {
        mOriVersion = oriVersion;
    }

    @Override
    public void startDocument() {
        mXmlData = new QBW_XmlSoftwareReleaseResult();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName.isEmpty() ? qName : localName;
        String text = mText.toString().trim();
        mText.setLength(0);
        if (name.equalsIgnoreCase("applicationName")) {
            mCurrentApplication = text;
        } else if (name.equalsIgnoreCase("platformName")) {
            mCurrentPlatform = text;
        } else if (mApplicationName.equals(mCurrentApplication) && mPlatformName.equalsIgnoreCase(mCurrentPlatform)) {
            if (name.equalsIgnoreCase("version")) {
                mXmlData.setNewVersion(text);
                mXmlData.setHasNewVersion(compareVersion(text, mOriVersion) > 0);
            } else if (name.equalsIgnoreCase("downloadURL") && !text.isEmpty()) {
                mXmlData.getDownloadUrlList().add(text);
            }
        }
    }

    /** Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9". */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parse(pa[i]) : 0;
            long vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
