/*
 * Describes one media list item as plain text fields plus a few flags, created empty and filled
 * through setters. Entries move between Android components as Parcelables: writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and CREATOR ties the two
 * together. The copy constructor gives an entry that can be changed independently of the source,
 * except for the extra data. Besides the extra data, the quality list and play URL map are the
 * only fields that start null, and their setters store the caller's object without copying it.
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * One photo, video, folder or album in a list: a NAS item as the NAS describes it, or a file on the
 * phone (isLocalFile). Values are kept as the text the NAS sends; the URLs are filled in by the app.
 */
public class QCL_MediaEntry implements Parcelable {
    /**
     * Every String field starts as the empty string, so a getter returns "" rather than null for a
     * value that was never set.
     */
    private String mAddToDbTime = "";
    private String mAlbumCover = "";
    private String mAperture = "";
    private String mBucketId = "";
    private String mCode = "";
    private String mColorLevel = "";
    private String mComment = "";
    private String mDateCreated = "";
    private String mDateModified = "";
    private String mDateTime = "";
    private String mDuration = "";
    private String mExposure = "";
    private String mFileName = "";
    private String mFileSize = "";
    private String mFlashFiring = "";
    private String mFocalLength = "";
    private String mFolderImage = "";
    /**
     * Width and height are kept as text and start as "", not "0" as the sizes in
     * QCL_DeviceAlbumItem do, so a caller parsing them must handle the empty string.
     */
    private String mHeight = "";
    private String mISO = "";
    private String mId = "";
    private String mImageUrl = "";
    private String mImageloader_FileID = "";
    private String mImportYearMonthDay = "";
    private String mKeywords = "";
    private String mLatitude = "";
    private String mLensInfo = "";
    private String mLocation = "";
    private String mLongitude = "";
    private String mMaker = "";
    private String mMediaType = "";
    private String mMeteringMode = "";
    private String mMime = "";
    private String mModel = "";
    private String mNew = "";
    private String mOrientation = "";
    private String mPath = "";
    private String mPictureTitle = "";
    private String mPlayUrl = "";
    private String mPrefix = "";
    private String mProjectionType = "";
    private String mProtectionStatus = "";
    private String mRating = "";
    private String mRealPath = "";
    private String mUid = "";
    private String mWhiteBalance = "";
    private String mWidth = "";
    private String mYearMonth = "";
    private String mYearMonthDay = "";
    /**
     * Stored and parcelled as given; setPos does no range check, so negative values are kept too.
     */
    private int mPos = 0;
    /**
     * Both quality fields start null, not empty, and their setters accept null, so a caller must
     * check for null before use; copies and Parcels keep null as null.
     */
    private String[] mQualityList = null;
    private LinkedHashMap<String, String> mQualityPlayUrlMap = null;
    private boolean mLocalFile = false;
    private boolean mScanned = false;
    private boolean mSelect = false;
    /**
     * The five resolution flags are independent booleans; none is derived from the quality list or
     * the play URL map, and setting one changes no other field.
     */
    private boolean mV240P = false;
    private boolean mV360P = false;
    private boolean mV480P = false;
    private boolean mV720P = false;
    private boolean mV1080P = false;
    /** What the list item stands for beyond the media, such as the album of an album item. */
    private Object mExtraData = null;

    /**
     * Leaves every field at its default: strings empty, position 0, quality list and map null,
     * every flag false, extra data null.
     */
    public QCL_MediaEntry() {
    }

    /** A copy; the extra data is shared, not copied. */
    public QCL_MediaEntry(QCL_MediaEntry entry) {
        // Copying String references is enough because Strings cannot change, so resetting a text
        // field on the copy leaves the source untouched.
        mAddToDbTime = entry.mAddToDbTime;
        mAlbumCover = entry.mAlbumCover;
        mAperture = entry.mAperture;
        mBucketId = entry.mBucketId;
        mCode = entry.mCode;
        mColorLevel = entry.mColorLevel;
        mComment = entry.mComment;
        mDateCreated = entry.mDateCreated;
        mDateModified = entry.mDateModified;
        mDateTime = entry.mDateTime;
        mDuration = entry.mDuration;
        mExposure = entry.mExposure;
        mFileName = entry.mFileName;
        mFileSize = entry.mFileSize;
        mFlashFiring = entry.mFlashFiring;
        mFocalLength = entry.mFocalLength;
        mFolderImage = entry.mFolderImage;
        mHeight = entry.mHeight;
        mISO = entry.mISO;
        mId = entry.mId;
        mImageUrl = entry.mImageUrl;
        mImageloader_FileID = entry.mImageloader_FileID;
        mImportYearMonthDay = entry.mImportYearMonthDay;
        mKeywords = entry.mKeywords;
        mLatitude = entry.mLatitude;
        mLensInfo = entry.mLensInfo;
        mLocation = entry.mLocation;
        mLongitude = entry.mLongitude;
        mMaker = entry.mMaker;
        mMediaType = entry.mMediaType;
        mMeteringMode = entry.mMeteringMode;
        mMime = entry.mMime;
        mModel = entry.mModel;
        mNew = entry.mNew;
        mOrientation = entry.mOrientation;
        mPath = entry.mPath;
        mPictureTitle = entry.mPictureTitle;
        mPlayUrl = entry.mPlayUrl;
        mPrefix = entry.mPrefix;
        mProjectionType = entry.mProjectionType;
        mProtectionStatus = entry.mProtectionStatus;
        mRating = entry.mRating;
        mRealPath = entry.mRealPath;
        mUid = entry.mUid;
        mWhiteBalance = entry.mWhiteBalance;
        mWidth = entry.mWidth;
        mYearMonth = entry.mYearMonth;
        mYearMonthDay = entry.mYearMonthDay;
        mPos = entry.mPos;
        // The array is cloned and the map rebuilt as a new LinkedHashMap with the same entries in
        // the same order, so adding or removing qualities on the copy leaves the source alone; the
        // Strings inside are shared, which is harmless because they cannot change.
        mQualityList = (entry.mQualityList != null) ? entry.mQualityList.clone() : null;
        mQualityPlayUrlMap = (entry.mQualityPlayUrlMap != null) ? new LinkedHashMap<>(entry.mQualityPlayUrlMap) : null;
        mLocalFile = entry.mLocalFile;
        mScanned = entry.mScanned;
        mSelect = entry.mSelect;
        mV240P = entry.mV240P;
        mV360P = entry.mV360P;
        mV480P = entry.mV480P;
        mV720P = entry.mV720P;
        mV1080P = entry.mV1080P;
        mExtraData = entry.mExtraData;
    }

    /** The extra data stays behind: it is no part of the media item itself. */
    @SuppressWarnings("unchecked")
    protected QCL_MediaEntry(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, with the matching read
        // call for each type; a Parcel carries no field names, so adding, dropping or moving a
        // field on one side only shifts every later value into the wrong field. A new field must
        // go in at the same spot in both methods.
        mAddToDbTime = in.readString();
        mAlbumCover = in.readString();
        mAperture = in.readString();
        mBucketId = in.readString();
        mCode = in.readString();
        mColorLevel = in.readString();
        mComment = in.readString();
        mDateCreated = in.readString();
        mDateModified = in.readString();
        mDateTime = in.readString();
        mDuration = in.readString();
        mExposure = in.readString();
        mFileName = in.readString();
        mFileSize = in.readString();
        mFlashFiring = in.readString();
        mFocalLength = in.readString();
        mFolderImage = in.readString();
        mHeight = in.readString();
        mISO = in.readString();
        mId = in.readString();
        mImageUrl = in.readString();
        mImageloader_FileID = in.readString();
        mImportYearMonthDay = in.readString();
        mKeywords = in.readString();
        mLatitude = in.readString();
        mLensInfo = in.readString();
        mLocation = in.readString();
        mLongitude = in.readString();
        mMaker = in.readString();
        mMediaType = in.readString();
        mMeteringMode = in.readString();
        mMime = in.readString();
        mModel = in.readString();
        mNew = in.readString();
        mOrientation = in.readString();
        mPath = in.readString();
        mPictureTitle = in.readString();
        mPlayUrl = in.readString();
        mPrefix = in.readString();
        mProjectionType = in.readString();
        mProtectionStatus = in.readString();
        mRating = in.readString();
        mRealPath = in.readString();
        mUid = in.readString();
        mWhiteBalance = in.readString();
        mWidth = in.readString();
        mYearMonth = in.readString();
        mYearMonthDay = in.readString();
        // The position was written with writeInt, so it must be read with readInt at this point;
        // any other read here would misalign everything after it.
        mPos = in.readInt();
        // createStringArray gives null when the writer passed a null array, so a null quality list
        // comes back null and a non-null one comes back as a new array.
        mQualityList = in.createStringArray();
        // The map travels through Java serialization, which restores it as a LinkedHashMap with
        // its entries in their original order; readSerializable is typed as Serializable, so this
        // cast is unchecked, which is why the constructor suppresses that warning. A null map
        // comes back null.
        mQualityPlayUrlMap = (LinkedHashMap<String, String>) in.readSerializable();
        // Each flag arrives as an int, 1 for true and 0 for false; the != 0 test turns any nonzero
        // value into true.
        mLocalFile = in.readInt() != 0;
        mScanned = in.readInt() != 0;
        mSelect = in.readInt() != 0;
        mV240P = in.readInt() != 0;
        mV360P = in.readInt() != 0;
        mV480P = in.readInt() != 0;
        mV720P = in.readInt() != 0;
        // Nothing is read after the last flag, so mExtraData keeps its null default on every entry
        // rebuilt from a Parcel.
        mV1080P = in.readInt() != 0;
    }

    /**
     * Android finds this field by the exact name CREATOR when it rebuilds entries, for example
     * from an Intent extra or a Bundle; each createFromParcel call reads one entry starting at the
     * Parcel's current position.
     */
    public static final Creator<QCL_MediaEntry> CREATOR = new Creator<QCL_MediaEntry>() {
        @Override
        public QCL_MediaEntry createFromParcel(Parcel in) {
            return new QCL_MediaEntry(in);
        }

        @Override
        public QCL_MediaEntry[] newArray(int size) {
            return new QCL_MediaEntry[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 says the written contents hold no file descriptors, which matches what writeToParcel
        // writes: strings, ints, a string array and a serialized map.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the 48 String fields first, in declaration order, then the position, the quality
        // list, the play URL map and the eight flags, the same sequence the Parcel constructor
        // reads.
        dest.writeString(mAddToDbTime);
        dest.writeString(mAlbumCover);
        dest.writeString(mAperture);
        dest.writeString(mBucketId);
        dest.writeString(mCode);
        dest.writeString(mColorLevel);
        dest.writeString(mComment);
        dest.writeString(mDateCreated);
        dest.writeString(mDateModified);
        dest.writeString(mDateTime);
        dest.writeString(mDuration);
        dest.writeString(mExposure);
        dest.writeString(mFileName);
        dest.writeString(mFileSize);
        dest.writeString(mFlashFiring);
        dest.writeString(mFocalLength);
        dest.writeString(mFolderImage);
        dest.writeString(mHeight);
        dest.writeString(mISO);
        dest.writeString(mId);
        dest.writeString(mImageUrl);
        dest.writeString(mImageloader_FileID);
        dest.writeString(mImportYearMonthDay);
        dest.writeString(mKeywords);
        dest.writeString(mLatitude);
        dest.writeString(mLensInfo);
        dest.writeString(mLocation);
        dest.writeString(mLongitude);
        dest.writeString(mMaker);
        dest.writeString(mMediaType);
        dest.writeString(mMeteringMode);
        dest.writeString(mMime);
        dest.writeString(mModel);
        dest.writeString(mNew);
        dest.writeString(mOrientation);
        dest.writeString(mPath);
        dest.writeString(mPictureTitle);
        dest.writeString(mPlayUrl);
        dest.writeString(mPrefix);
        dest.writeString(mProjectionType);
        dest.writeString(mProtectionStatus);
        dest.writeString(mRating);
        dest.writeString(mRealPath);
        dest.writeString(mUid);
        dest.writeString(mWhiteBalance);
        dest.writeString(mWidth);
        dest.writeString(mYearMonth);
        dest.writeString(mYearMonthDay);
        dest.writeInt(mPos);
        // writeStringArray accepts null and marks it, so that createStringArray on the reading
        // side returns null.
        dest.writeStringArray(mQualityList);
        // writeSerializable needs the map and everything in it to be Serializable, which holds for
        // a LinkedHashMap of Strings; the whole map is serialized into the Parcel, so it grows
        // with the number of play URLs.
        dest.writeSerializable(mQualityPlayUrlMap);
        // Flags go out as 1 or 0 in the same order they are read back: local file, scanned,
        // select, then 240p up to 1080p.
        dest.writeInt(mLocalFile ? 1 : 0);
        dest.writeInt(mScanned ? 1 : 0);
        dest.writeInt(mSelect ? 1 : 0);
        dest.writeInt(mV240P ? 1 : 0);
        dest.writeInt(mV360P ? 1 : 0);
        dest.writeInt(mV480P ? 1 : 0);
        dest.writeInt(mV720P ? 1 : 0);
        dest.writeInt(mV1080P ? 1 : 0);
    }

    public Object getExtraData() {
        // Returned as is; an entry rebuilt from a Parcel always has null here, because
        // writeToParcel never writes this field.
        return mExtraData;
    }

    public void setExtraData(Object extraData) {
        mExtraData = extraData;
    }

    public String getAddToDbTime() {
        return mAddToDbTime;
    }

    public void setAddToDbTime(String addToDbTime) {
        // Null becomes the empty string here, as in every String setter below, so a missing value
        // reads back as "" rather than null.
        mAddToDbTime = (addToDbTime != null) ? addToDbTime : "";
    }

    public String getAlbumCover() {
        return mAlbumCover;
    }

    public void setAlbumCover(String albumCover) {
        mAlbumCover = (albumCover != null) ? albumCover : "";
    }

    public String getAperture() {
        return mAperture;
    }

    public void setAperture(String aperture) {
        mAperture = (aperture != null) ? aperture : "";
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketId(String bucketId) {
        mBucketId = (bucketId != null) ? bucketId : "";
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = (code != null) ? code : "";
    }

    public String getColorLevel() {
        return mColorLevel;
    }

    public void setColorLevel(String colorLevel) {
        mColorLevel = (colorLevel != null) ? colorLevel : "";
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = (comment != null) ? comment : "";
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = (dateCreated != null) ? dateCreated : "";
    }

    public String getDateModified() {
        return mDateModified;
    }

    public void setDateModified(String dateModified) {
        mDateModified = (dateModified != null) ? dateModified : "";
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = (dateTime != null) ? dateTime : "";
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = (duration != null) ? duration : "";
    }

    public String getExposure() {
        return mExposure;
    }

    public void setExposure(String exposure) {
        mExposure = (exposure != null) ? exposure : "";
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = (fileName != null) ? fileName : "";
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = (fileSize != null) ? fileSize : "";
    }

    public String getFlashFiring() {
        return mFlashFiring;
    }

    public void setFlashFiring(String flashFiring) {
        mFlashFiring = (flashFiring != null) ? flashFiring : "";
    }

    public String getFocalLength() {
        return mFocalLength;
    }

    public void setFocalLength(String focalLength) {
        mFocalLength = (focalLength != null) ? focalLength : "";
    }

    public String getFolderImage() {
        return mFolderImage;
    }

    public void setFolderImage(String folderImage) {
        mFolderImage = (folderImage != null) ? folderImage : "";
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        mHeight = (height != null) ? height : "";
    }

    public String getISO() {
        return mISO;
    }

    public void setISO(String iso) {
        mISO = (iso != null) ? iso : "";
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = (id != null) ? id : "";
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = (imageUrl != null) ? imageUrl : "";
    }

    public String getImageloader_FileID() {
        return mImageloader_FileID;
    }

    public void setImageloader_FileID(String imageloader_FileID) {
        mImageloader_FileID = (imageloader_FileID != null) ? imageloader_FileID : "";
    }

    public String getImportYearMonthDay() {
        return mImportYearMonthDay;
    }

    public void setImportYearMonthDay(String importYearMonthDay) {
        mImportYearMonthDay = (importYearMonthDay != null) ? importYearMonthDay : "";
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        mKeywords = (keywords != null) ? keywords : "";
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = (latitude != null) ? latitude : "";
    }

    public String getLensInfo() {
        return mLensInfo;
    }

    public void setLensInfo(String lensInfo) {
        mLensInfo = (lensInfo != null) ? lensInfo : "";
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = (location != null) ? location : "";
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = (longitude != null) ? longitude : "";
    }

    public String getMaker() {
        return mMaker;
    }

    public void setMaker(String maker) {
        mMaker = (maker != null) ? maker : "";
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        mMediaType = (mediaType != null) ? mediaType : "";
    }

    public String getMeteringMode() {
        return mMeteringMode;
    }

    public void setMeteringMode(String meteringMode) {
        mMeteringMode = (meteringMode != null) ? meteringMode : "";
    }

    public String getMime() {
        return mMime;
    }

    public void setMime(String mime) {
        mMime = (mime != null) ? mime : "";
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = (model != null) ? model : "";
    }

    public String getNew() {
        return mNew;
    }

    public void setNew(String isNew) {
        mNew = (isNew != null) ? isNew : "";
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        mOrientation = (orientation != null) ? orientation : "";
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        // The path and the real path are set separately; nothing in this class derives one from
        // the other.
        mPath = (path != null) ? path : "";
    }

    public String getPictureTitle() {
        return mPictureTitle;
    }

    public void setPictureTitle(String pictureTitle) {
        mPictureTitle = (pictureTitle != null) ? pictureTitle : "";
    }

    public String getPlayUrl() {
        return mPlayUrl;
    }

    public void setPlayUrl(String playUrl) {
        // Independent of the quality play URL map: setting this URL does not touch the map, and
        // changing the map does not change this URL.
        mPlayUrl = (playUrl != null) ? playUrl : "";
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = (prefix != null) ? prefix : "";
    }

    public String getProjectionType() {
        return mProjectionType;
    }

    public void setProjectionType(String projectionType) {
        mProjectionType = (projectionType != null) ? projectionType : "";
    }

    public String getProtectionStatus() {
        return mProtectionStatus;
    }

    public void setProtectionStatus(String protectionStatus) {
        mProtectionStatus = (protectionStatus != null) ? protectionStatus : "";
    }

    public String getRating() {
        return mRating;
    }

    public void setRating(String rating) {
        mRating = (rating != null) ? rating : "";
    }

    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String realPath) {
        mRealPath = (realPath != null) ? realPath : "";
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = (uid != null) ? uid : "";
    }

    public String getWhiteBalance() {
        return mWhiteBalance;
    }

    public void setWhiteBalance(String whiteBalance) {
        mWhiteBalance = (whiteBalance != null) ? whiteBalance : "";
    }

    public String getWidth() {
        return mWidth;
    }

    public void setWidth(String width) {
        mWidth = (width != null) ? width : "";
    }

    public String getYearMonth() {
        return mYearMonth;
    }

    public void setYearMonth(String yearMonth) {
        mYearMonth = (yearMonth != null) ? yearMonth : "";
    }

    public String getYearMonthDay() {
        return mYearMonthDay;
    }

    public void setYearMonthDay(String yearMonthDay) {
        mYearMonthDay = (yearMonthDay != null) ? yearMonthDay : "";
    }

    public int getPos() {
        // Kept through copies and Parcels, but no method of this class reads it.
        return mPos;
    }

    public void setPos(int pos) {
        mPos = pos;
    }

    public String[] getQualityList() {
        // Returns the array itself, so writing into it changes this entry; only the copy
        // constructor clones it.
        return mQualityList;
    }

    public void setQualityList(String[] qualityList) {
        // Stores the caller's array without copying, so a later change to that array shows in this
        // entry; null puts the field back to its default.
        mQualityList = qualityList;
    }

    public LinkedHashMap<String, String> getQualityPlayUrlMap() {
        // Returns the live map rather than a copy; its iteration order is the order in which
        // entries were put, and copies and Parcels keep that order.
        return mQualityPlayUrlMap;
    }

    public void setQualityPlayUrlMap(LinkedHashMap<String, String> qualityPlayUrlMap) {
        // Stores the caller's map as given, null included; no copy is made.
        mQualityPlayUrlMap = qualityPlayUrlMap;
    }

    public boolean isLocalFile() {
        return mLocalFile;
    }

    public void setLocalFile(boolean localFile) {
        // Only sets the flag; no path, URL or other field changes with it.
        mLocalFile = localFile;
    }

    public boolean isScanned() {
        return mScanned;
    }

    public void setScanned(boolean scanned) {
        mScanned = scanned;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        // Each copy holds its own flag, so selecting one copy of an entry is not seen by another
        // copy or by an entry rebuilt from an earlier Parcel.
        mSelect = select;
    }

    public boolean hasV240P() {
        // These flags are set separately from the quality list and play URL map, so they can
        // disagree with them.
        return mV240P;
    }

    public void setV240P(boolean hasV240P) {
        mV240P = hasV240P;
    }

    public boolean hasV360P() {
        return mV360P;
    }

    public void setV360P(boolean hasV360P) {
        mV360P = hasV360P;
    }

    public boolean hasV480P() {
        return mV480P;
    }

    public void setV480P(boolean hasV480P) {
        mV480P = hasV480P;
    }

    public boolean hasV720P() {
        return mV720P;
    }

    public void setV720P(boolean hasV720P) {
        mV720P = hasV720P;
    }

    public boolean hasV1080P() {
        return mV1080P;
    }

    public void setV1080P(boolean hasV1080P) {
        // Only stores the flag, as the other four setters do; for example setV1080P(true) on an
        // entry whose quality map is null still makes hasV1080P return true.
        mV1080P = hasV1080P;
    }
}
