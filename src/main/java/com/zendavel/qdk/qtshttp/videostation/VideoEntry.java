/*
 * Holds one video's metadata as a serializable bean. Its fields cover file identity and name,
 * size, dimensions, duration, dates, status codes, tags and available resolutions. It also carries
 * client-side state: selection, image and play URLs, local-file and history flags, and a resume
 * time. Each field has its own getter and setter, option is also public, and no method derives one
 * field from another. Strings start empty, numbers start at 0, and booleans start false except
 * mScannedFlag, which starts true.
 */
package com.zendavel.qdk.qtshttp.videostation;

import java.io.Serializable;

public class VideoEntry implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps earlier serialized entries readable as long as field changes
	 * stay compatible, and changing the number makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 48566710323584543L;
	/**
	 * Starting as empty strings means getters on untouched fields return non-null values. Setters
	 * store whatever is passed, including null, so that no longer holds once a setter receives
	 * null.
	 */
	protected String mMediaType = "";
	protected String mId = "";
	protected String mPictureTitle = "";
	protected String mDateCreated = "";
	protected String mDateModified = "";
	
	protected String mPrefix = "";
	protected String mUid = "";
	protected String mFileName = "";
	protected String mComment = "";
	protected String mMime = "";
	
	
	/**
	 * Numeric fields stay 0 until set.
	 */
	protected long mFileSize;
	protected int mWidth;
	protected int mHeight;
	protected int mDuration;
	
	protected String mAddToDbTime = "";
	protected String mYearMonth = "";
	protected String mYearMonthDay = "";
	protected String mDateTime = "";
	
	protected int mStatus;
	protected int mTranscodeStatus;
	
	protected int mColorLevel;
	protected int mOrientation;
	protected int mMask;
	
	protected String mKeywords = "";
	protected String mRating = "";
	protected String mImportYearMonthDay = "";
	
	/**
	 * There is one flag per resolution, and the flags are independent, so any combination can be
	 * set, including none.
	 */
	protected boolean mV1080P;
	protected boolean mV720P;
	protected boolean mV480P;
	protected boolean mV360P;
	protected boolean mV240P;
	
	protected boolean mNew;
	
	/**
	 * Only setSelect and isSelect touch this field.
	 */
	private boolean isSelect = false;
	
	private String mImageUrl = "";
	
	private String mImageloader_FileID = ""; 
	
	private String mPlayUrl = "";
	private boolean isLocalFile = false; 
	private boolean isRecordHistory = false; 
	
	/**
	 * This is the only boolean that starts true, so an entry counts as scanned until
	 * setScannedFlag(false) is called.
	 */
	protected boolean mScannedFlag=true;
	protected String mDimension = "";
	protected String 				mRealpath = "";
	/**
	 * Public, and also reachable through setOption and getOption, defaulting to
	 * RECENTLY_COLLECTION_OPTION, which is 1. Using the constant before its declaration below is
	 * allowed because it is a compile-time static constant.
	 */
	public int option = RECENTLY_COLLECTION_OPTION;
	/**
	 * Stored as a plain long with no unit conversion, and 0 until setResumeTime is called.
	 */
	private long resumeTime;
	/**
	 * These values, 1 to 3, are meant for option, but setOption does not restrict it to them.
	 */
	public static final int RECENTLY_COLLECTION_OPTION = 1;
	public static final int FIVE_RATING_OPTION = 2;
	public static final int ONE_YEAR_AGO_OPTION = 3;
	public String getMediaType()
	{
		return mMediaType;
	}	
	public void setMediaType( String mediatype )
	{
		mMediaType = mediatype;
	}
	
	public String getId()
	{
		return mId;
	}	
	public void setId( String id )
	{
		mId = id;
	}
	
	public String getPictureTitle()
	{
		return mPictureTitle;
	}	
	public void setPictureTitle( String pictureTitle )
	{
		mPictureTitle = pictureTitle;
	}
	
	public String getDateCreated()
	{
		return mDateCreated;
	}	
	public void setDateCreated( String dateCreated )
	{
		mDateCreated = dateCreated;
	}
		
	public String getDateModified()
	{
		return mDateModified;
	}	
	public void setDateModified( String dateModified )
	{
		mDateModified = dateModified;
	}
	
	public String getPrefix()
	{
		return mPrefix;
	}	
	public void setPrefix( String prefix )
	{
		mPrefix = prefix;
	}
	
	public String getUid()
	{
		return mUid;
	}	
	public void setUid( String uid )
	{
		mUid = uid;
	}
	
	public String getFileName()
	{
		return mFileName;
	}	
	public void setFileName( String fileName )
	{
		mFileName = fileName;
	}
		
	public String getComment()
	{
		return mComment;
	}	
	public void setComment( String comment )
	{
		mComment = comment;
	}
	
	public String getMIME()
	{
		return mMime;
	}	
	public void setMIME( String mime )
	{
		mMime = mime;
	}
	
	
	public long getFileSize()
	{
		return mFileSize;
	}	
	public void setFileSize( long fileSize )
	{
		mFileSize = fileSize;
	}
	
	public int getWidth()
	{
		return mWidth;
	}	
	public void setWidth( int width )
	{
		mWidth = width;
	}
	
	public int getHeight()
	{
		return mHeight;
	}	
	public void setHeight( int height )
	{
		mHeight = height;
	}
	
	public int getDuration()
	{
		return mDuration;
	}	
	public void setDuration( int duration )
	{
		mDuration = duration;
	}
	
	public String getAddToDbTime()
	{
		return mAddToDbTime;
	}	
	/**
	 * Stores the given string as is, with no parsing or format check.
	 */
	public void setAddToDbTime( String epoch )
	{
		mAddToDbTime = epoch;
	}
	
	/**
	 * Despite the date-taken name, this getter and its setter read and write mYearMonth.
	 */
	public String getDateTakenYearMonth()
	{
		return mYearMonth;
	}	
	public void setDateTakenYearMonth( String dateTaken )
	{
		mYearMonth = dateTaken;
	}
	
	public String getDateTakenYearMonthDay()
	{
		return mYearMonthDay;
	}	
	public void setDateTakenYearMonthDay( String dateTaken )
	{
		mYearMonthDay = dateTaken;
	}
	
	
	
	public String getDateTime()
	{
		return mDateTime;
	}	
	public void setDateTime( String epoch )
	{
		mDateTime = epoch;
	}
	
	public int getStatus()
	{
		return mStatus;
	}	
	public void setStatus( int status )
	{
		mStatus = status;
	}
	
	public int getTranscodeStatus()
	{
		return mTranscodeStatus;
	}
	public void setTranscodeStatus( int status )
	{
		mTranscodeStatus = status;
	}
	
	public int getColorLevel()
	{
		return mColorLevel;
	}
	public void setColorLevel( int level )
	{
		mColorLevel = level;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	public void setOrientation( int orientation )
	{
		mOrientation = orientation;
	}
	
	public int getMask()
	{
		return mMask;
	}
	public void setMask( int mask )
	{
		mMask = mask;
	}
	
	public String getKeywords()
	{
		return mKeywords;
	}
	public void setKeywords( String keywords )
	{
		mKeywords = keywords;
	}
	
	public String getRating()
	{
		return mRating;
	}
	public void setRating( String rating )
	{
		mRating = rating;
	}
	
	public String getImportYearMonthDay()
	{
		return mImportYearMonthDay;
	}	
	public void setImportYearMonthDay( String date )
	{
		mImportYearMonthDay = date;
	}
	
	public boolean hasV1080P()
	{
		return mV1080P;
	}
	public void setV1080P( boolean status)
	{
		mV1080P = status;
	}
	
	public boolean hasV720P()
	{
		return mV720P;
	}
	public void setV720P( boolean status)
	{
		mV720P = status;
	}
	
	public boolean hasV480P()
	{
		return mV480P;
	}
	public void setV480P( boolean status)
	{
		mV480P = status;
	}
	
	public boolean hasV360P()
	{
		return mV360P;
	}
	public void setV360P( boolean status)
	{
		mV360P = status;
	}
	
	public boolean hasV240P()
	{
		return mV240P;
	}
	public void setV240P( boolean status)
	{
		mV240P = status;
	}
	
	public boolean isNew()
	{
		return mNew;
	}
	/**
	 * Writes mNew, which isNew reads back.
	 */
	public void setIsNew( boolean status )
	{
		mNew=  status;
	}
	public boolean isSelect() {
	
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	
	public String getImageUrl()
	{
		return 	mImageUrl;
	}
	public void setImageUrl( String imageurl )
	{
		mImageUrl=  imageurl;
	}
	
	
	public String getImageloader_FileID()
	{
		return 	mImageloader_FileID;
	}
	public void setImageloader_FileID( String imageloader_FileID )
	{
		mImageloader_FileID=  imageloader_FileID;
	}
	
	public String getPlayUrl(){
		return mPlayUrl;
	}
	public void setPlayUrl(String url){
		mPlayUrl = url;
	}
	
	public boolean isLocalFile(){
		return isLocalFile;
	}
	
	
	/**
	 * The flag is stored as given and reported back by isLocalFile.
	 */
	public void setLocalFile(boolean bolean_LocalFile){
		isLocalFile = bolean_LocalFile;
	}
	
	public void setOption(int option){
		this.option = option;
	}
	
	public int getOption(){
		return option;
	}
	
	public void setResumeTime(long time){
		resumeTime = time;
	}
	
	public long getResumeTime(){
		return resumeTime;
	}
	
	public boolean isRecordHistory()
	{
		return 	isRecordHistory;
	}
	public void setRecordHistory( boolean isRecordHistory )
	{
		this.isRecordHistory=  isRecordHistory;
	}
	
	
	public boolean isScannedFlag()
	{
		return 				mScannedFlag;
	}
	public void setScannedFlag( boolean ScannedFlag )
	{
		mScannedFlag=  ScannedFlag;
	}
	public String getDimension() {
		return mDimension;
	}
	public void setDimension(String mDimension) {
		this.mDimension = mDimension;
	}
	public String getRealpath() {
		return mRealpath;
	}
	public void setRealpath(String mRealpath) {
		this.mRealpath = mRealpath;
	}
	
	
}
