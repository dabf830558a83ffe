/*
 * Holds one row of a file list: display name, extra info text, icon, formatted time, modification
 * millis, paths, MIME type and selection state. The four constructors fill different subsets of
 * these fields. The time is formatted once at construction, and the raw millis are kept separately
 * from that string. Instances sort by name through compareTo.
 */
package org.talraren.filemanager;

import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IconifiedText implements Comparable<IconifiedText> {
    private Drawable mIcon;
    private String mText;
    private String mInfo;
    /**
     * Every constructor replaces this with a "yyyy/MM/dd HH:mm:ss" string in the device's default
     * time zone. HH is the 24-hour clock, so 2 PM appears as 14.
     */
    private String mTime = "";
    /**
     * Stays null unless the six-argument constructor or setAbsolutePath sets it, whereas mPath and
     * mMime start as empty strings.
     */
    private String mAbsolutePath = null;
    private String mPath = "";
    private String mMime = "";
    private boolean mIsDirectory;
    private boolean mIsTooSmall = false;
    private boolean mSelected;
    /**
     * New rows are selectable but not selected.
     */
    private boolean mSelectable = true;
    private long mLastModified;
    public IconifiedText(String text, String extra, Drawable icon, Date lastModified, boolean isDirectory) {
        mIcon = icon;
        mText = text;
        mInfo = extra;
        // lastModified must not be null, because both format and getTime dereference it.
        mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastModified);
        mIsDirectory = isDirectory;
        mLastModified = lastModified.getTime();
    }

    public IconifiedText(String text, String extra, Drawable icon, Date lastModified, boolean isDirectory, String path) {
        mIcon = icon;
        mText = text;
        mInfo = extra;
        mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastModified);
        mIsDirectory = isDirectory;
        mAbsolutePath = path;
        mLastModified = lastModified.getTime();
    }
    public IconifiedText(String picturepath, String text, String extra, Drawable icon, Date lastModified, boolean isDirectory, boolean isTooSmall) {
        mPath = picturepath;
        mIcon = icon;
        mText = text;
        mInfo = extra;
        mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastModified);
        mIsDirectory = isDirectory;
        mIsTooSmall = isTooSmall;
        mLastModified = lastModified.getTime();
    }

    public IconifiedText(String picturepath, String text, String extra, Drawable icon, Date lastModified, boolean isDirectory, boolean isTooSmall, String mime) {
        mPath = picturepath;
        mIcon = icon;
        mText = text;
        mInfo = extra;
        mTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastModified);
        mIsDirectory = isDirectory;
        mIsTooSmall = isTooSmall;
        mMime = mime;
        mLastModified = lastModified.getTime();
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Replaces only the display string and leaves mLastModified as it was; setLastModified
     * likewise leaves mTime unchanged.
     */
    public void setTime(String lastModified) {
        mTime = lastModified;
    }

    public String getTime() {
        return mTime;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public void setAbsolutePath(String path) {
        mAbsolutePath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getMime() {
        return mMime;
    }

    public void setMime(String mime) {
        mMime = mime;
    }

    public long getLastModifiedLong() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        this.mLastModified = lastModified;
    }

    @Override
    public int compareTo(IconifiedText other) {
        // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zebra" (Z is 90)
        // sorts before "apple" (a is 97). A null name on this object raises
        // IllegalArgumentException, and a null name on other raises NullPointerException from
        // String.compareTo.
        if (this.mText != null)
            return this.mText.compareTo(other.getText());
        else
            throw new IllegalArgumentException();
    }
}
