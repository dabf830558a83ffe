/*
 * Builds thumbnail download URLs and image-loader cache keys for photo and video entries on a
 * remote server. It shares one singleton whose server, session and SSL scheme are set through
 * chained setters. Session and server are static, so every caller sees the last values set. Call
 * updateSession and setServer first. The URL methods return an empty string while the session is
 * null, and getThumbnailCacheNam reads the server's unique ID directly. Fixed format templates,
 * keyed by quality, media kind or image type, are filled with String.format to produce each
 * result.
 */
package com.zendavel.qphoto.photo;

import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumMap;

public class PhotoUrlGenerater {
	private final String TAG = "Url Generator";
	static PhotoUrlGenerater instance = null;
	static Server SelServer;
	/**
	 * Null until updateSession is called; both getThumbnailUrl paths check it and return "" while
	 * it is null.
	 */
	static Session session = null;
    /**
     * Scheme prefix put in front of the templates, which all begin with "://".
     */
    String urlType = "http";
    /**
     * Placeholders, in order: host, port, file ID, sid and policy value; LARGE adds s=1, SMALL
     * adds s=2, and DEFALT adds no size parameter.
     */
    static EnumMap<ThumbQuality, String> mPhotoDownloadQualityFormatString = new EnumMap<ThumbQuality, String>(ThumbQuality.class);
    static{
    	mPhotoDownloadQualityFormatString.put(ThumbQuality.DEFALT, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s");
    	mPhotoDownloadQualityFormatString.put(ThumbQuality.LARGE, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s");
    	mPhotoDownloadQualityFormatString.put(ThumbQuality.SMALL, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s");
    }
    static EnumMap<ThumbQuality, String> mVidioDownloadQualityFormatString = new EnumMap<ThumbQuality, String>(ThumbQuality.class);
    static{
    	mVidioDownloadQualityFormatString.put(ThumbQuality.DEFALT, "://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
    	mVidioDownloadQualityFormatString.put(ThumbQuality.LARGE, "://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
    	mVidioDownloadQualityFormatString.put(ThumbQuality.SMALL, "://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
    }
    /**
     * Cache key made of the server unique ID, a kind letter (p, v or a), then file ID, quality
     * number, image type number, encoded name and modified time; for example, ID "U", photo "7",
     * LARGE, THUMBNAIL, name "a.jpg" and time "100" give "Up&f=7&s=1&t=1&n=a.jpg&mt=100".
     */
    static EnumMap<CacheFormat, String> mCacheFormatString = new EnumMap<CacheFormat, String>(CacheFormat.class);
    static {
	mCacheFormatString.put(CacheFormat.PHOTO, "%sp&f=%s&s=%d&t=%d&n=%s&mt=%s");
	mCacheFormatString.put(CacheFormat.VIDEO, "%sv&f=%s&s=%d&t=%d&n=%s&mt=%s");
	mCacheFormatString.put(CacheFormat.ALBUM, "%sa&f=%s&s=%d&t=%d&n=%s&mt=%s");	
    }
    /**
     * These numbers match the s= values in the URL templates and are also passed to the TAS local
     * path builder.
     */
    static EnumMap<ThumbQuality, Integer> mCacheQualityNum = new EnumMap<ThumbQuality, Integer>(ThumbQuality.class);
    static {
    	mCacheQualityNum.put(ThumbQuality.DEFALT, 0);
    	mCacheQualityNum.put(ThumbQuality.LARGE, 1);
    	mCacheQualityNum.put(ThumbQuality.SMALL, 2);
    }
    static EnumMap<ImageType, Integer> mCacheImageTypeNum = new EnumMap<ImageType, Integer>(ImageType.class);
    static {
    	mCacheImageTypeNum.put(ImageType.ORIGIN, 0);
    	mCacheImageTypeNum.put(ImageType.THUMBNAIL, 1);
    }
    
	private PhotoUrlGenerater(){
		
	}
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static PhotoUrlGenerater getInstance()
	{
		if (instance == null)
			instance = new PhotoUrlGenerater();
		return instance;
	}

	
	/**
	 * The setters return this so they can be chained, for example
	 * getInstance().setServer(s).updateSession(x).
	 */
	public PhotoUrlGenerater updateSession(Session UpdateSession) {
		session = UpdateSession;
		return this;
	}
	public PhotoUrlGenerater setSSL(boolean isEnable)
	{
		urlType = isEnable ? "https" : "http";
		return this;
	}
	public PhotoUrlGenerater setServer(Server CurrentServer)
	{
		SelServer = CurrentServer;
		return this;
	}
	public static enum ThumbQuality{
		DEFALT,
		LARGE,
		SMALL
	}
	public static enum ImageType{
		ORIGIN,
		THUMBNAIL
	}
	public static enum CacheFormat{
		PHOTO,
		VIDEO,
		ALBUM
	}
	public String getThumbnailCacheNam(MediaEntry target, ThumbQuality quality, ImageType imageType){
	    return getThumbnailCacheNam(target.getFileName(), target.getId(), target.getMediaType(), target.getDateModified(), quality, imageType);
	}
	/**
	 * A MediaType of "video" selects the VIDEO key and any other value, null included, selects
	 * PHOTO. The file name is URL-encoded as UTF-8 and then passed through Utils.replaceBlank. If
	 * the encoding throws, "" is returned.
	 */
	public String getThumbnailCacheNam(String FileName, String FileID, String MediaType, String ModifiedTime, ThumbQuality quality, ImageType imageType) {
	    String imageloader_FileID = "";
	    try {
		String fileName_UTF8 = Utils.replaceBlank(URLEncoder.encode(FileName, "UTF-8"));
		if ("video".equals(MediaType)) {
		    imageloader_FileID = String.format(mCacheFormatString.get(CacheFormat.VIDEO), SelServer.getUniqueID(), FileID, mCacheQualityNum.get(quality), mCacheImageTypeNum.get(imageType), fileName_UTF8, ModifiedTime);
		} else {
		    imageloader_FileID = String.format(mCacheFormatString.get(CacheFormat.PHOTO), SelServer.getUniqueID(), FileID, mCacheQualityNum.get(quality), mCacheImageTypeNum.get(imageType), fileName_UTF8, ModifiedTime);
		}
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	    return imageloader_FileID;
	}
	
	/**
	 * When a session exists, a TAS device whose server reports isTVRemoteByAuto gets a local
	 * transfer path, unless forceStreaming is set; every other case gets the HTTP thumbnail URL.
	 */
	public String getThumbnailUrl(MediaEntry target, ThumbQuality quality, boolean forceStreaming){
		String url = "";
		if(session!=null){
			if(BoxServerHelper.isTASDevice()&& SelServer.isTVRemoteByAuto() && !forceStreaming){
				url = BoxServerHelper.getTasThumbnailLocalTransferPath(SelServer, target.getPrefix(), target.getRealPath(), target.getFileName(), mCacheQualityNum.get(quality));
			}else{
				url = getThumbnailUrl(target.getId(), target.getMediaType(), quality);
			}
		}
		return url;
	}
	
	public String getThumbnailUrl(String FileID, String MediaType, ThumbQuality quality) {
		String url = "";
		if(session != null){
			if ("video".equals(MediaType)) {
				url = urlType+String.format(mVidioDownloadQualityFormatString.get(quality), session.getServerHost(), session.getPortInt(), FileID, session.getSid(), Constants.NOW_SELECT_POLICY);
			}
			else{
				url = urlType+String.format(mPhotoDownloadQualityFormatString.get(quality), session.getServerHost(), session.getPortInt(), FileID, session.getSid(), Constants.NOW_SELECT_POLICY);
			}
		}
		return url;
	}
	
	/**
	 * Leaves the TAS local path eligible by passing forceStreaming as false.
	 */
	public String getThumbnailUrl (MediaEntry target, ThumbQuality quality){ 
		return getThumbnailUrl(target, quality, false);
	}
}
