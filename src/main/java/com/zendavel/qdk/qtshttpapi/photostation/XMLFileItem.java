/*
 * A plain holder of listing values: each field has its own setter that stores the value as given,
 * with no check or parsing, and the id is the only value with a getter. Strings start null, the
 * two flags false and the position 0 until set.
 */
package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * A copy of a listed photo or video, handed to album operations, which send its id.
 */
public class XMLFileItem {
    private String mAddToDbTime;
    private String mAperture;
    private String mColorLevel;
    private String mComment;
    private String mDateCreated;
    private String mDateModified;
    private String mDateTime;
    private String mDuration;
    private String mExposure;
    private String mFileName;
    private String mFileSize;
    private String mFlashFiring;
    private String mFocalLength;
    private String mFolderImage;
    private String mHeight;
    private String mIAlbumCover;
    /**
     * Null until setId runs, so getId returns null for an item whose id was never set.
     */
    private String mId;
    private String mImageloader_FileID;
    private String mImageUrl;
    private String mImportYearMonthDay;
    private String mISO;
    private String mKeywords;
    private String mLatitude;
    private String mLensInfo;
    /**
     * Defaults to false until setLocalFile is called.
     */
    private boolean mLocalFile;
    private String mLocation;
    private String mLongitude;
    private String mMaker;
    private String mMediaType;
    private String mMeteringMode;
    private String mMime;
    private String mModel;
    private String mNew;
    private String mOrientation;
    private String mPath;
    private String mPictureTitle;
    /**
     * An int, unlike the other list values, so it starts at 0 rather than null.
     */
    private int mPos;
    private String mPrefix;
    private String mProtectionStatus;
    private String mRating;
    /**
     * Defaults to false until setSelect is called.
     */
    private boolean mSelect;
    private String mUid;
    private String mWhiteBalance;
    private String mWidth;
    private String mYearMonth;
    private String mYearMonthDay;

    /**
     * Returns the last value given to setId, null included.
     */
    public String getId() {
        return mId;
    }

    /**
     * Stored as text as received; no date format is checked.
     */
    public void setAddToDbTime(String addToDbTime) {
        mAddToDbTime = addToDbTime;
    }

    public void setAperture(String aperture) {
        mAperture = aperture;
    }

    public void setColorLevel(String colorLevel) {
        mColorLevel = colorLevel;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    /**
     * Kept as text; nothing here parses or checks its format.
     */
    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public void setDateModified(String dateModified) {
        mDateModified = dateModified;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public void setExposure(String exposure) {
        mExposure = exposure;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * File size is kept as text, so numeric use needs parsing by the reader.
     */
    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public void setFlashFiring(String flashFiring) {
        mFlashFiring = flashFiring;
    }

    public void setFocalLength(String focalLength) {
        mFocalLength = focalLength;
    }

    public void setFolderImage(String folderImage) {
        mFolderImage = folderImage;
    }

    /**
     * Height and width are text, not numbers; an empty or non-numeric value is stored as is.
     */
    public void setHeight(String height) {
        mHeight = height;
    }

    /**
     * The lowercase i in the setter name differs from the field name; callers use this exact
     * spelling.
     */
    public void setiAlbumCover(String iAlbumCover) {
        mIAlbumCover = iAlbumCover;
    }

    /**
     * Overwrites any earlier id; null is accepted and later returned by getId.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * The setter name keeps the underscore of the field.
     */
    public void setImageloader_FileID(String imageloader_FileID) {
        mImageloader_FileID = imageloader_FileID;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setImportYearMonthDay(String importYearMonthDay) {
        mImportYearMonthDay = importYearMonthDay;
    }

    public void setISO(String iso) {
        mISO = iso;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    /**
     * Latitude and longitude are stored as text in separate setters; nothing ties them together or
     * checks their range.
     */
    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public void setLensInfo(String lensInfo) {
        mLensInfo = lensInfo;
    }

    public void setLocalFile(boolean localFile) {
        mLocalFile = localFile;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public void setMaker(String maker) {
        mMaker = maker;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public void setMeteringMode(String meteringMode) {
        mMeteringMode = meteringMode;
    }

    public void setMime(String mime) {
        mMime = mime;
    }

    public void setModel(String model) {
        mModel = model;
    }

    /**
     * The parameter is named isNew because new is a Java keyword.
     */
    public void setNew(String isNew) {
        mNew = isNew;
    }

    public void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setPictureTitle(String pictureTitle) {
        mPictureTitle = pictureTitle;
    }

    /**
     * Any int is accepted, negative included.
     */
    public void setPos(int pos) {
        mPos = pos;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public void setProtectionStatus(String protectionStatus) {
        mProtectionStatus = protectionStatus;
    }

    /**
     * Rating is text; no range is enforced.
     */
    public void setRating(String rating) {
        mRating = rating;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public void setWhiteBalance(String whiteBalance) {
        mWhiteBalance = whiteBalance;
    }

    public void setWidth(String width) {
        mWidth = width;
    }

    public void setYearMonth(String yearMonth) {
        mYearMonth = yearMonth;
    }

    /**
     * Year-month and year-month-day are separate fields, each set independently of the other.
     */
    public void setYearMonthDay(String yearMonthDay) {
        mYearMonthDay = yearMonthDay;
    }
}
