/*
 * Parcelable value object for one album. The type chosen at construction decides which id is
 * stored, and for face albums it decides which getter exposes that id. writeToParcel and the
 * Parcel constructor must read and write the six fields in the same order, and the copy
 * constructor must copy the same six fields.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PSAlbumWrapperEntry implements Parcelable {
    /**
     * Source-retained marker on the album type parameter; it carries no value list here, so
     * nothing checks the int passed in.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PSW_ALBUM_TYPE {}
    public static final int ALBUM_TYPE_NORMAL = 0;
    public static final int ALBUM_TYPE_SMART = 1;
    public static final int ALBUM_TYPE_FACE = 2;
    public static final int ALBUM_TYPE_RECENTLY_IMPORT = 3;
    public static final int ALBUM_TYPE_RECENTLY_TAKEN = 4;
    public static final int ALBUM_TYPE_BURST_SHOT = 5;
    public static final int ALBUM_TYPE_TIMELAPSE = 6;
    /**
     * Falls to the default branch of the constructor switch, like any unlisted type, so its id and
     * name keep their empty defaults.
     */
    public static final int ALBUM_TYPE_DEVICE_ALBUM = 1024;

    protected int albumType = 0;
    protected String albumId = "";
    protected String albumName = "";
    protected int albumProtection = -1;
    protected String albumOwner = "";
    protected boolean isSubAlbum = false;

    public PSAlbumWrapperEntry(@PSW_ALBUM_TYPE int album_type, String albumId, String albumName, int iAlbumPro, String albumOwner) {
        this.albumType = album_type;
        // Normal, smart, face, burst-shot and timelapse albums keep the given id and name; the two
        // recent albums get fixed ids and ignore the albumId argument.
        switch (album_type) {
            case ALBUM_TYPE_NORMAL:
            case ALBUM_TYPE_SMART:
            case ALBUM_TYPE_FACE:
            case ALBUM_TYPE_BURST_SHOT:
            case ALBUM_TYPE_TIMELAPSE:
                this.albumId = albumId;
                this.albumName = albumName;
                break;
            case ALBUM_TYPE_RECENTLY_IMPORT:
                this.albumId = "-2";
                this.albumName = albumName;
                break;
            case ALBUM_TYPE_RECENTLY_TAKEN:
                this.albumId = "-3";
                this.albumName = albumName;
                break;
            // Unlisted types keep albumId and albumName as "", while protection and owner are
            // still set below.
            default:
                break;
        }
        this.albumProtection = iAlbumPro;
        this.albumOwner = albumOwner;
    }

    /**
     * Field order must match writeToParcel exactly; isSubAlbum travels as an int where 1 means
     * true.
     */
    protected PSAlbumWrapperEntry(Parcel in) {
        albumType = in.readInt();
        albumId = in.readString();
        albumName = in.readString();
        albumProtection = in.readInt();
        albumOwner = in.readString();
        isSubAlbum = in.readInt() == 1;
    }

    public static final Creator<PSAlbumWrapperEntry> CREATOR = new Creator<PSAlbumWrapperEntry>() {
        @Override
        public PSAlbumWrapperEntry createFromParcel(Parcel in) {
            return new PSAlbumWrapperEntry(in);
        }

        @Override
        public PSAlbumWrapperEntry[] newArray(int size) {
            return new PSAlbumWrapperEntry[size];
        }
    };

    public int getAlbumType() {
        return this.albumType;
    }

    /**
     * Face albums store their id in albumId but report "" here; getNameId returns it instead, so
     * exactly one of the two getters is non-empty for a stored id.
     */
    public String getAlbumId() {
        if(this.albumType!=ALBUM_TYPE_FACE){
            return this.albumId;
        }else{
            return "";
        }

    }

    public String getNameId() {
        if(this.albumType == ALBUM_TYPE_FACE){
            return this.albumId;
        }else{
            return "";
        }
    }

    public String getAlbumName() {
        return this.albumName;
    }

    public int getAlbumProtection() {
        return this.albumProtection;
    }

    public String getAlbumOwner() {
        return this.albumOwner;
    }

    /**
     * Copies all six fields, including isSubAlbum, which the public constructor always leaves
     * false.
     */
    public PSAlbumWrapperEntry(PSAlbumWrapperEntry item) {
        this.albumType = item.albumType;
        this.albumId = item.albumId;
        this.albumName = item.albumName;
        this.albumProtection = item.albumProtection;
        this.albumOwner = item.albumOwner;
        this.isSubAlbum = item.isSubAlbum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.albumType);
        dest.writeString(this.albumId);
        dest.writeString(this.albumName);
        dest.writeInt(this.albumProtection);
        dest.writeString(this.albumOwner);
        dest.writeInt(isSubAlbum ? 1 : 0);
    }
    public boolean isSubAlbum(){
        return isSubAlbum;
    }
    public void setSubAlbum(boolean isSubAlbum){
        this.isSubAlbum = isSubAlbum;
    }
}
