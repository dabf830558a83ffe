/*
 * Describes one album, smart album or face as it arrives from the photo service. Jackson fills it
 * from a JSON album list by writing the private fields directly, and parse builds one from an XML
 * item element. After that, only the selection flag can be changed, through setSelect.
 */
package com.zendavel.qdk.qtshttp.photostation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.w3c.dom.Element;

/**
 * One album, smart album or face as the NAS lists it. The field names are the names of the
 * values on the wire, in the XML listings and in the JSON album list alike.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PhotoAlbumEntry {
    private String photoAlbumId = "";
    private String albumTitle = "";
    private String name = "";
    private String nameId = "";
    private String albumType = "";
    private String albumCover = "";
    private String coverType = "";
    /**
     * Counts are kept as text; from JSON a missing key leaves "0", while parse overwrites them
     * with whatever the item element gives.
     */
    private String photoCount = "0";
    private String videoCount = "0";
    private String protectionStatus = "";
    private String mOwner = "";
    private String dateModified = "";
    /**
     * Selection state of the screens: Jackson skips it in both directions and parse leaves it
     * false, so every new entry starts unselected.
     */
    @JsonIgnore
    private boolean select = false;

    public String getPhotoAlbumId() {
        return photoAlbumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getName() {
        return name;
    }

    public String getNameId() {
        return nameId;
    }

    public String getAlbumType() {
        return albumType;
    }

    public String getAlbumCover() {
        return albumCover;
    }

    public String getCoverType() {
        return coverType;
    }

    public String getPhotoCount() {
        return photoCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public String getProtectionStatus() {
        return protectionStatus;
    }

    public String getmOwner() {
        return mOwner;
    }

    public String getDateModified() {
        return dateModified;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * The album whose values are the children of item in an XML answer.
     */
    static PhotoAlbumEntry parse(Element item) {
        // Each value is the text of the child tag of the same name, read through
        // PhotoStationXml.value; PhotoStation uses this both for album listings and for albums
        // that appear inside media listings.
        PhotoAlbumEntry album = new PhotoAlbumEntry();
        album.photoAlbumId = PhotoStationXml.value(item, "photoAlbumId");
        album.albumTitle = PhotoStationXml.value(item, "albumTitle");
        album.name = PhotoStationXml.value(item, "name");
        album.nameId = PhotoStationXml.value(item, "nameId");
        album.albumType = PhotoStationXml.value(item, "albumType");
        album.albumCover = PhotoStationXml.value(item, "albumCover");
        album.coverType = PhotoStationXml.value(item, "coverType");
        album.photoCount = PhotoStationXml.value(item, "photoCount");
        album.videoCount = PhotoStationXml.value(item, "videoCount");
        album.protectionStatus = PhotoStationXml.value(item, "protectionStatus");
        album.mOwner = PhotoStationXml.value(item, "mOwner");
        album.dateModified = PhotoStationXml.value(item, "dateModified");
        return album;
    }
}
