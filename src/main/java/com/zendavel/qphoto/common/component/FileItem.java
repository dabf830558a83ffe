/*
 * Holds one file or folder entry as a bag of mutable fields. Browsing, audio, video conversion,
 * slideshow, local-file and transfer views share it, and each constructor fills only the group it
 * needs, leaving the rest at their initial values. Every constructor except the no-argument one
 * derives webDavPath from path through converFileManagerPathToWebDavPath, so that value reflects
 * path only as it was at construction. Many getters replace a null field with "" or "0" and store
 * it, so reading can change state. The static factories convertToMediaFileItem and valueOf build
 * local-file items from a path or File and return null when the input does not qualify.
 */
package com.zendavel.qphoto.common.component;

import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.HashMap;

public class FileItem {
    /**
     * Protected and 0 until setItemId is called.
     */
    protected long 	itemId;
    private String	name = null;
    /**
     * Stored as given: convertToMediaFileItem lowercases it, while valueOf keeps the file name's
     * original case.
     */
    private String	extention = null;
    /**
     * Most constructors put their argument named type into image and their typeFlag argument into
     * type; only the five-argument local-file constructor puts its type argument into type and
     * leaves image null.
     */
    private String	image = null;
    private String	path = null;
    /**
     * Computed from path when the object is built; setPath does not recompute it, so after setPath
     * it still reflects the old path until setWebDavPath is called.
     */
    private String	webDavPath = null;
    private String	httpPath = null;
    private String	time = null;
    private String	insertTime = null;
    private String	completeTime = null;
    private boolean hasSubFolder = false;
    private String	type = null;
    private String	searchPath = null;
    private String 	destName = null;
    // for audio
    private String	album = null;
    private String	artist = null;
    private String	title = null;
    private String	trackNumber = null;
    private String 	did = null;
    private String 	audioPlaytime = null;	
    private String 	size = null;
    private String	convertStatus = null;
    private boolean	convertFileExist = false;
    private boolean	videoSupport = false;
    private String  length = null;
    private boolean isAlbumReady = false;
    // for local file
    private boolean isReady = false;
    /**
     * Set to true only by the five-argument constructor, which both static factories use; every
     * other constructor leaves it false.
     */
    private boolean isLocalFile = false;
    
    //for slideImage
    private int height = 0;
    private int width = 0;
    private String	description = null;
    
    private String	originalPath = null;
    private String	mTargetPath = null;
    
    //for download status
    public int mTransferStatus = 0;
    /**
     * Codes for the public mTransferStatus field, which has no accessor, so callers read and write
     * it directly; it starts at 0, the same value as WAITING.
     */
    public static final int WAITING		 = 0;
    public static final int UPLOADING		 = 1;
    public static final int DONE_SUCCESS         = 2;
    public static final int DONE_FAILED          = 3; 
    public static final int DOWNLOADING          = 4;
    public static final int STOPPED              = 5;
    public static final int SKIPPED              = 6;
    public static final int DONE_FAILED_WIFI_ONLY         = 7;
    public static final int DONE_FAILED_PERMISSION_DENIED= 8;
    public static final int DONE_FAILED_AUTHENTICATION_FAILURE = 9;
    public static final int DONE_FAILED_SSLCERTIFICATE_FAILURE =12;
    
    // for download 
    private String 	mDownloadDestPath = "";
    
    private String 	albumId = "";
    private String 	albumName = "";
    private String 	fileId = "";
    private String 	mImageUrl = "";
    private String 	mImageloader_FileID = "";
    /**
     * Starts as "0", and getUserPolicy has no null fallback, so setUserPolicy(null) makes the
     * getter return null.
     */
    private String 	mUserPolicy = "0";
    /**
     * Set only by the audio/video constructor, which keeps the caller's map reference rather than
     * a copy; no getter here exposes it.
     */
    private HashMap<String, String> videoSupportInfo = null;
    
    //for dir list
    public static final int LIST_TYPE_TASK		 = 0;
    public static final int LIST_TYPE_INCOMPLETE_HEADER = 1;
    public static final int LIST_TYPE_COMPLETED_HEADER  = 2;
    private int listType = 0;
    private String 	mDisplayTargetPath = "";
    
    protected int cameraCount = 0;
    // Action
    protected int mAction = 0;
    /**
     * Leaves every field at its initializer, including a null webDavPath, which getWebDavPath
     * turns into "".
     */
    public FileItem(){
    	
    }
    /**
     * Audio track entry: did and audioPlaytime go through their setters and the rest are assigned
     * directly; image, type and isLocalFile are not set here.
     */
    public FileItem(String did, String name, String path, String originalPath, String time, String audioPlaytime, String album, String artist, String title, String trackNumber) {
    	setDid(did);
    	this.name = name;
    	this.path = path;
    	this.time = time;
    	setAudioPlaytime(audioPlaytime);
    	this.album = album;
    	this.artist = artist;
    	this.title = title;
    	this.trackNumber = trackNumber;
    	this.originalPath = originalPath;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    /**
     * Used by both static factories: marks the item local and stores the category or MIME value in
     * type rather than image; originalPath receives the parent directory in both factories.
     */
    public FileItem(String name, String extention, String type, String path, String originalPath) {
    	this.name = name;
    	this.extention = extention;
    	this.type = type;
    	this.path = path;
    	this.originalPath = originalPath;	
        this.isLocalFile=true;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    /**
     * Identical to the next constructor except that it also stores size.
     */
    public FileItem(String	searchPath, String name,String extention,String type,String path,String originalPath,String time,boolean hasSubFolder,String typeFlag,String album,String artist,String title,String trackNumber,String size){
    	this.name = name;
    	this.extention = extention;
    	this.image = type;
    	this.path = path;
    	this.time = time;
    	this.hasSubFolder=hasSubFolder;
    	this.type = typeFlag;
    	this.album = album;
    	this.artist = artist;
    	this.title = title;
    	this.trackNumber = trackNumber;
    	this.originalPath = originalPath;
    	this.size = size;
    	this.searchPath = searchPath;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    public FileItem(String searchPath, String name, String extention, String type, String path, String originalPath, String time, boolean hasSubFolder, String typeFlag, String album, String artist, String title, String trackNumber){
    	this.name = name;
    	this.extention = extention;
    	this.image = type;
    	this.path = path;
    	this.time = time;
    	this.hasSubFolder = hasSubFolder;
    	this.type = typeFlag;
    	this.album = album;
    	this.artist = artist;
    	this.title = title;
    	this.trackNumber = trackNumber;
    	this.originalPath = originalPath;
    	this.searchPath = searchPath;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    
    // constructor for audio and video
    public FileItem(String name, String extention, String type, String path, String originalPath, String time, boolean hasSubFolder, String typeFlag, String album, String artist, String title, String trackNumber, String size, HashMap<String, String> supportInfo){
    	// Same field mapping as the twelve-argument constructor plus size and the support map, but
    	// searchPath stays null.
    	this.name = name;
    	this.extention = extention;
    	this.image = type;
    	this.path = path;
    	this.time = time;
    	this.hasSubFolder = hasSubFolder;
    	this.type = typeFlag;
    	this.album = album;
    	this.artist = artist;
    	this.title = title;
    	this.trackNumber = trackNumber;
    	this.originalPath = originalPath;
    	this.size = size;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    	this.videoSupportInfo = supportInfo;
    }
    
    public FileItem(String name, String extention, String type, String path, String originalPath, String time, boolean hasSubFolder, String typeFlag, String album, String artist, String title, String trackNumber){
    	this.name = name;
    	this.extention = extention;
    	this.image = type;
    	this.path = path;
    	this.time = time;
    	this.hasSubFolder = hasSubFolder;
    	this.type = typeFlag;
    	this.album = album;
    	this.artist = artist;
    	this.title = title;
    	this.trackNumber = trackNumber;
    	this.originalPath = originalPath;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    
    public FileItem(String name, String extention, String type, String path, String convertStatus, boolean convertFileExist, boolean videoSupport, String time, String size, String length, String typeFlag){
 
        // Video conversion entry: fills convertStatus, convertFileExist, videoSupport and length,
        // but leaves originalPath, the audio fields and hasSubFolder at their defaults.
        this.name = name;
        this.extention = extention;
        this.image = type;
        this.path = path;
        this.convertStatus = convertStatus;
        this.convertFileExist = convertFileExist;
        this.videoSupport = videoSupport;
        this.time = time;
        this.size = size;
        this.length = length;
        this.type = typeFlag;
        this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    
    public FileItem(String name, String extention, String type, String path, String time, boolean hasSubFolder, String typeFlag){
 
        // Minimal listing entry with no media metadata, size or originalPath.
        this.name = name;
        this.extention = extention;
        this.image = type;
        this.path = path;
        this.time = time;
        this.hasSubFolder = hasSubFolder;
        this.type = typeFlag;
        this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    	
    // for slide show
    public FileItem(String name, String extention, String type, String path, int height, int width, String description, String time,String size,String typeFlag) {
    	// Slideshow image entry with pixel height and width and a description that getDescription
    	// maps from null to "".
    	this.name = name;
    	this.extention = extention;
    	this.image = type;
    	this.path = path;
    	this.height=height;
    	this.width=width;
    	this.description=description;
    	this.time = time;
    	this.size = size;
    	this.type = typeFlag;
    	this.webDavPath = converFileManagerPathToWebDavPath(this.path);
    }
    public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtention() {
		return this.extention;
	}
	
	public void setExtention(String extention) {
		this.extention = extention;
	}
	
	public String getImage() {
		return this.image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	public String getHttpPath() {
		return this.httpPath;
	}
	
	public void setHttpPath(String httpPath) {
		this.httpPath = httpPath;
	}
	
	public String getTime() {
		return this.time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getInsertTime() {
		return this.insertTime;
	}
	
	public void setInsertTime(String insertTime) {
		this.insertTime = insertTime;
	}
	
	public String getCompleteTime() {
		return this.completeTime;
	}
	
	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getSearchPath() {
		return this.searchPath;
	}
	
	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public void setHasSubFolder(boolean hasSubFolder){
		this.hasSubFolder = hasSubFolder;
	}
	
	//has sub-folder or not
	public boolean hasSubFolder(){
		return this.hasSubFolder;
	}
	// for local file
	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public boolean isReady() {
		return this.isReady;
	}
    public int getCameraCount() {
    	return cameraCount;
    }

    public void setCameraCount(int mCameraCount) {
    	this.cameraCount = mCameraCount;
    }
    
    public int getAction() {
    	return this.mAction;
    }
    
    public void setAction(int mAction) {
    	this.mAction = mAction;
    }	
    
    
    // for audio
    public String getAlbum() {
        // A null album becomes "" and is written back, so the field is no longer null after the
        // first call; the getters below repeat this pattern, with "0" as the fallback for albumId,
        // size and length.
        if(this.album == null) this.album = "";
    	return album;
    }
    
    public void setAlbum(String album) {
    	this.album = album;
    }
    
    public String getAlbumId() {
        // albumId starts as "", but a null value is read back as "0", so callers may see either ""
        // or "0" for an unset id.
        if(this.albumId == null) this.albumId = "0";
        return albumId;
    }
    
    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }
    
    public String getArtist() {
        if(this.artist == null) this.artist = "";
    	return artist;
    }
    
    public void setArtist(String artist) {
    	this.artist = artist;
    }
    
    public String getTitle() {
        if(this.title == null) this.title = "";
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTrackNumber() {
        if(this.trackNumber == null) this.trackNumber = "";
        return trackNumber;
    }
    
    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setDid(String did) {
    	this.did = did;
    }

    public String getDid() {
        if(this.did == null) this.did = "";
    	return did;
    }
    
    public void setAudioPlaytime(String audioPlaytime) {
        this.audioPlaytime = audioPlaytime;
    }
    
    public String getAudioPlaytime() {
        if(this.audioPlaytime == null) this.audioPlaytime = "";
        return audioPlaytime;
    }
    
    public void setLocalFile(boolean isLocalFile) {
        this.isLocalFile = isLocalFile;
    }
    
    public boolean isLocalFile() {
        return this.isLocalFile;
    }
    
    public void setSize(String size) {
        this.size = size;
    }
    
    public String getSize() {
        // The fallback is the string "0", so callers that parse it get 0 for an unknown size
        // instead of a null.
        if(this.size == null) this.size = "0";
        return size;
    }
    
    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }
    
    public String getConvertStatus() {
        if(this.convertStatus == null) this.convertStatus = "";
        return convertStatus;
    }
    
    public void setLength(String length) {
        this.length = length;
    }
    
    public String getLength() {
        if(this.length == null) this.length = "0";
        return length;
    }
    
    public void setConvertFileExist(boolean convertFileExist) {
        this.convertFileExist = convertFileExist;
    }
    
    public boolean isConvertFileExist() {
        return convertFileExist;
    }
    
    public void setVideoSupport(boolean videoSupport) {
        this.videoSupport = videoSupport;
    }
    
    public boolean isVideoSupport() {
        return videoSupport;
    }
    
  //slideshow
    public void setHeight(int height){
    	this.height = height;
    }
    public int getHeight(){
    	return this.height;
    }
    public void setWidth(int width){
    	this.width = width;
    }
    public int getWidth(){
    	return this.width;
    }
    public void setDescription(String description){
    	this.description = description;
    }
    public String getDescription(){
    	if(this.description==null)
    		this.description="";
    	return this.description;
    }
    
    public void setAlbumReady(boolean isAlbumReady) {
        this.isAlbumReady = isAlbumReady;
    }
    
    public boolean isAlbumReady() {
        return this.isAlbumReady;
    }
    
    public void setOriginalPath(String originalPath) {
    	this.originalPath = originalPath;
	}
	public String getOriginalPath() {
		if(this.originalPath == null) this.originalPath = "";
		return this.originalPath;
	}
    public void setWebDavPath(String webDavPath) {
    	this.webDavPath = webDavPath;
	}
	public String getWebDavPath() {
		if(this.webDavPath == null) this.webDavPath = "";
		return this.webDavPath;
	}
	/***************************************************************
	 * for download
	***************************************************************/
    public void setDownloadDestPath(String destPath) {
    	this.mDownloadDestPath = destPath;
	}

	public String getDownloadDestPath() {
		if(this.mDownloadDestPath == null) this.mDownloadDestPath = "";
		return this.mDownloadDestPath;
	}
    public void setTargetPath(String targetPath) {
    	this.mTargetPath = targetPath;
	}

	public String getTargetPath() {
		if(this.mTargetPath == null) this.mTargetPath = "";
		return this.mTargetPath;
	}
	
	public void setDisplayTargetPath(String targetPath) {
    	this.mDisplayTargetPath = targetPath;
	}

	/**
	 * No null fallback here, unlike getTargetPath; a null passed to setDisplayTargetPath is
	 * returned as null.
	 */
	public String getDisplayTargetPath() {
		return this.mDisplayTargetPath;
	}
	
	
    public String getFileId(){
    	// Starts as "", but with no null fallback, setFileId(null) makes this return null.
    	return this.fileId;
    }
    public void setFileId(String fileId){
    	this.fileId = fileId;    	
    }
    
    public String getImageUrl(){
        if(this.mImageUrl == null) this.mImageUrl = "";
        return this.mImageUrl; 	
    }
    public void setImageUrl(String imageUrl){
    	this.mImageUrl = imageUrl;    	
    }
    
    public String getImageloader_FileID(){
        if(this.mImageloader_FileID == null) this.mImageloader_FileID = "";
        return this.mImageloader_FileID; 	
    }
    public void setImageloader_FileID(String imageloader_FileID){
    	this.mImageloader_FileID = imageloader_FileID;    	
    }
    
    public String getUserPolicy(){
        return this.mUserPolicy; 	
    }
    public void setUserPolicy(String userPolicy){
    	this.mUserPolicy = userPolicy;    	
    }
    public String getAlbumName() {
        if(this.albumName == null) this.albumName = "";
        return albumName;
    }
    
    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
    
    public void setDestFileName(String fileName) {
    	this.destName = fileName;
	}

	public String getDestFileName() {
		if(this.destName == null) this.destName = "";
		return this.destName;
	}
	
	public void setListType(int listType) {
    	this.listType = listType;
	}

	public int getListType() {
		return this.listType;
	}
	
	
    /**
     * Builds a local item only for a non-directory whose extension is found in the photo or video
     * MIME table; otherwise returns null. Existence is not checked, because a missing path is not
     * a directory, so it is classified by name alone. When an extension is in both tables, the
     * photo lookup is checked first and wins.
     */
    public static FileItem convertToMediaFileItem(String filePath) {
        File file = new File(filePath);
        FileItem item = null;
        if(!file.isDirectory()){
    		String extension = "";
    		String name = file.getName();
        	// A dot at index 0 or at the last position gives no extension. For example, in
        	// "IMG_1.JPG" the dot is at offset 5, so the extension is "jpg", while ".nomedia" and
        	// "clip." keep "" as their extension.
        	int offset = name.lastIndexOf('.');
        	if(offset > 0 && offset < name.length()-1){
        		extension = name.substring(offset+1).toLowerCase();
        		DebugLog.log("local media file extention: "+extension);
        	}
    		if(MimeHelper.PHOTO_TYPE_LIST.get(extension) != null){
    			String type = "";
    			DebugLog.log("local photo file type: "+type);
    			type = MimeHelper.PHOTO_TYPE_LIST.get(extension);
    			// The MIME table value becomes type, the absolute path becomes path and the parent
    			// directory becomes originalPath.
    			item = new FileItem(name, extension, type, file.getAbsolutePath(), file.getParent());
    		}else if(MimeHelper.VIDEO_TYPE_LIST.get(extension) != null){
    			String type = "";
    			DebugLog.log("local video file type: "+type);
    			type = MimeHelper.VIDEO_TYPE_LIST.get(extension);
    			item = new FileItem(name, extension, type, file.getAbsolutePath(), file.getParent());
    		}
        }
        return item;
    }
    
    /**
     * Returns null only when the file does not exist; directories are not excluded. The extension
     * is the text after the last dot with its case kept, and a name with no dot yields the whole
     * name, because lastIndexOf gives -1 and substring(0) returns everything. For example,
     * "Song.MP3" gives extension "MP3", and its type comes from filterType("MP3").
     */
    public static FileItem valueOf(File possibleAudio) {
        if(possibleAudio.exists()){
            String type = filterType(possibleAudio.getName().substring(possibleAudio.getName().lastIndexOf(".")+1));
            return new FileItem(possibleAudio.getName() , possibleAudio.getName().substring(possibleAudio.getName().lastIndexOf(".")+1) , type , possibleAudio.getAbsolutePath() , possibleAudio.getParent());
        }
        
        return null;
    }
    
    /**
     * Checks the lowercased suffix against the audio, video, photo and document tables in that
     * order; the first hit returns its category word, and no hit returns "".
     */
    private static String filterType(String suffix) {
        if(MimeHelper.AUDIO_TYPE_LIST.get(suffix.toLowerCase()) != null) return "audio";
        if(MimeHelper.VIDEO_TYPE_LIST.get(suffix.toLowerCase()) != null) return "video";
        if(MimeHelper.PHOTO_TYPE_LIST.get(suffix.toLowerCase()) != null) return "image";
        if(MimeHelper.DOCUMENT_TYPE_LIST.get(suffix.toLowerCase()) != null) return "document";
        return "";
    }
    
    private String converFileManagerPathToWebDavPath(String path){
    	String webDavPath = "";
    	if(path != null && !path.equals("")){
	    	String[] httpPaths = path.split(":");
	    	String[] tempCodes = path.split("&");
	    	String tempCode = "";
	    	String webDavDir = "";
	    	String webDavFileName = "";
	    	// Each part between & characters that contains source_path or source_file has its
	    	// first 12 characters dropped, which removes a leading "source_path=" or
	    	// "source_file=" of that length. Only %2F in the directory is turned back into "/",
	    	// and other escapes stay as they are. If a key appears twice, the later part wins.
	    	for(int i = 0 ; i < tempCodes.length ; i++){
	    		if(tempCodes[i].contains("source_path")){
	    			tempCode = tempCodes[i].substring(12);
	    			webDavDir = tempCode.replace("%2F", "/");
	    		}
	    		if(tempCodes[i].contains("source_file")){
	    			tempCode = tempCodes[i].substring(12);
	    			webDavFileName = tempCode;
	    		}
	    	}
	    	if(httpPaths.length>1){
	    		webDavPath = httpPaths[0] + ":" + httpPaths[1] + ":" + SystemConfig.WEBDAV_PORT + webDavDir + "/" + webDavFileName;
	    	}
    	}
    	DebugLog.log("webDavPath: " + webDavPath);
    	return webDavPath;
    }
    
    public long getItemId() {
        return itemId;
    }


    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
    
    /**
     * Returns true only when the argument is this same instance, which matches Object's default;
     * hashCode is not overridden, which stays consistent with that. Collection lookups such as
     * contains and remove therefore match items by identity, not by path or name.
     */
    @Override
	public boolean equals(Object object) {
		boolean returnVal = false;
        if(object == this) {
            returnVal = true;
        }
        return returnVal;
	}
	
}
