/*
 * Builds thumbnail cache keys and thumbnail download URLs for photo and video entries from state
 * shared across the process. Callers set the server, session and SSL flag through the chainable
 * setters on the object from getInstance, then call getThumbnailCacheNam for a key or
 * getThumbnailUrl for a URL. Remote keys depend on the server's unique ID, and URLs on the
 * session's host, port and sid. Until the matching setter has supplied these, both return an empty
 * string.
 */
package com.zendavel.qphoto.mediaplayback;

import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumMap;

@Deprecated
public class PhotoUrlGenerater
{
	/**
	 * Server used for remote cache keys and the TAS transfer path; it is static, so every caller
	 * shares the last value passed to setServer.
	 */
	static QCL_Server SelServer;
	static PhotoUrlGenerater instance = null;
	/**
	 * Scheme placed before each URL template, all of which begin with "://"; setSSL switches it
	 * between http and https.
	 */
	String urlType = "http";

	/**
	 * Session that supplies host, port and sid for URLs; while it is null, every getThumbnailUrl
	 * overload returns an empty string.
	 */
	static QCL_Session session = null;

	public enum ThumbQuality
	{
		DEFALT,
		LARGE,
		SMALL
	}
	public enum CacheFormat
	{
		PHOTO,
		VIDEO,
		ALBUM
	}
	public enum ImageType
	{
		ORIGIN,
		THUMBNAIL
	}
	/**
	 * URL templates per quality, filled in order with host, port, file ID, sid and the selected
	 * policy; LARGE adds s=1, SMALL adds s=2 and DEFALT adds no size field.
	 */
	static EnumMap<ThumbQuality, String> mPhotoDownloadQualityFormatString = new EnumMap<ThumbQuality, String>(ThumbQuality.class);

	static
	{
		mPhotoDownloadQualityFormatString.put(ThumbQuality.DEFALT, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s");
		mPhotoDownloadQualityFormatString.put(ThumbQuality.LARGE, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s");
		mPhotoDownloadQualityFormatString.put(ThumbQuality.SMALL, "://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s");
	}

	static EnumMap<ThumbQuality, String> mVidioDownloadQualityFormatString = new EnumMap<ThumbQuality, String>(ThumbQuality.class);

	static
	{
		mVidioDownloadQualityFormatString.put(ThumbQuality.DEFALT, "://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
		mVidioDownloadQualityFormatString.put(ThumbQuality.LARGE, "://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
		mVidioDownloadQualityFormatString.put(ThumbQuality.SMALL, "://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s");
	}

	/**
	 * Cache key templates: the server unique ID followed directly by a type letter (p, v or a),
	 * then file ID, quality number, image type number, encoded name and modified time.
	 */
	static EnumMap<CacheFormat, String> mCacheFormatString = new EnumMap<CacheFormat, String>(CacheFormat.class);

	static
	{
		mCacheFormatString.put(CacheFormat.PHOTO, "%sp&f=%s&s=%d&t=%d&n=%s&mt=%s");
		mCacheFormatString.put(CacheFormat.VIDEO, "%sv&f=%s&s=%d&t=%d&n=%s&mt=%s");
		mCacheFormatString.put(CacheFormat.ALBUM, "%sa&f=%s&s=%d&t=%d&n=%s&mt=%s");
	}

	/**
	 * Numbers written into the s= field of cache keys and passed as the quality to the TAS path:
	 * DEFALT 0, LARGE 1, SMALL 2.
	 */
	static EnumMap<ThumbQuality, Integer> mCacheQualityNum = new EnumMap<ThumbQuality, Integer>(ThumbQuality.class);

	static
	{
		mCacheQualityNum.put(ThumbQuality.DEFALT, 0);
		mCacheQualityNum.put(ThumbQuality.LARGE, 1);
		mCacheQualityNum.put(ThumbQuality.SMALL, 2);
	}

	static EnumMap<ImageType, Integer> mCacheImageTypeNum = new EnumMap<ImageType, Integer>(ImageType.class);

	static
	{
		mCacheImageTypeNum.put(ImageType.ORIGIN, 0);
		mCacheImageTypeNum.put(ImageType.THUMBNAIL, 1);
	}

	private PhotoUrlGenerater()
	{
	}
	private final String TAG = "Url Generator";

	/**
	 * Creates the single object on the first call and returns that same object on later calls.
	 */
	public static PhotoUrlGenerater getInstance()
	{
		if (instance == null) {
			instance = new PhotoUrlGenerater();
		}

		return instance;
	}

	public PhotoUrlGenerater updateSession(QCL_Session newSession)
	{
		session = newSession;
		return this;
	}

	public PhotoUrlGenerater setSSL(boolean isEnable)
	{
		urlType = (isEnable) ? "https" : "http";
		return this;
	}

	public PhotoUrlGenerater setServer(QCL_Server CurrentServer)
	{
		SelServer = CurrentServer;
		return this;
	}

	public String getThumbnailCacheNam(QCL_MediaEntry target)
	{
		return getThumbnailCacheNam(target, ThumbQuality.SMALL, ImageType.THUMBNAIL);
	}

	/**
	 * Local files are keyed by file name plus creation date, with no server involved; remote
	 * entries go through the string overload below, which needs a server.
	 */
	public String getThumbnailCacheNam(QCL_MediaEntry target, ThumbQuality quality, ImageType imageType)
	{
		String imageloader_FileID = "";
		if (!target.isLocalFile()) {
			imageloader_FileID = getThumbnailCacheNam(target.getFileName(), target.getId(), target.getMediaType(), target.getDateModified(), quality, imageType);
		} else {
			imageloader_FileID = target.getFileName() + target.getDateCreated();
		}
		return imageloader_FileID;
	}

	/**
	 * Builds the imageloader cache key of a remote media entry from the selected server,
	 * file id, quality, image type, encoded file name and modified time.
	 */
	public String getThumbnailCacheNam(String FileName, String FileID, String MediaType, String ModifiedTime, ThumbQuality quality, ImageType imageType)
	{
		// Stays empty when no server is set or when encoding the name throws.
		String imageloader_FileID = "";
		if (SelServer != null) {
			try {
				// URL-encoding the name turns characters such as '&' into escapes, so the name
				// cannot split the key's fields.
				FileName = Utils.replaceBlank(URLEncoder.encode(FileName, "UTF-8"));
				// Any media type other than "video" is keyed as a photo; e.g. unique ID U1, file
				// 42, SMALL and THUMBNAIL give U1p&f=42&s=2&t=1&n=<encoded name>&mt=<modified
				// time>.
				if ("video".equals(MediaType)) {
					imageloader_FileID = String.format(mCacheFormatString.get(CacheFormat.VIDEO), SelServer.getUniqueID(), FileID, mCacheQualityNum.get(quality), mCacheImageTypeNum.get(imageType), FileName, ModifiedTime);
				} else {
					imageloader_FileID = String.format(mCacheFormatString.get(CacheFormat.PHOTO), SelServer.getUniqueID(), FileID, mCacheQualityNum.get(quality), mCacheImageTypeNum.get(imageType), FileName, ModifiedTime);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return imageloader_FileID;
	}

	public String getThumbnailUrl(QCL_MediaEntry target, ThumbQuality quality, boolean forceStreaming)
	{
		String url = "";
		if (session != null) {
			// The TAS local transfer path is used only on a TAS device, with a server that is TV
			// remote by auto, and only when streaming is not forced; otherwise the HTTP(S) URL
			// overload below is used.
			if (QCL_BoxServerUtil.isTASDevice() && SelServer != null && SelServer.isTVRemoteByAuto() && !forceStreaming) {
				url = QCL_BoxServerUtil.getTasThumbnailLocalTransferPath(SelServer, target.getPrefix(), target.getRealPath(), target.getFileName(), mCacheQualityNum.get(quality));
			} else {
				url = getThumbnailUrl(target.getId(), target.getMediaType(), quality);
			}
		}
		return url;
	}

	public String getThumbnailUrl(String FileID, String MediaType, ThumbQuality quality)
	{
		String url = "";
		if (session != null) {
			if ("video".equals(MediaType)) {
				url = urlType + String.format(mVidioDownloadQualityFormatString.get(quality), session.getServerHost(), session.getPortInt(), FileID, session.getSid(), SystemConfig.NOW_SELECT_POLICY);
			} else {
				url = urlType + String.format(mPhotoDownloadQualityFormatString.get(quality), session.getServerHost(), session.getPortInt(), FileID, session.getSid(), SystemConfig.NOW_SELECT_POLICY);
			}
		}
		return url;
	}

	public String getThumbnailUrl(QCL_MediaEntry target, ThumbQuality quality)
	{
		// Streaming is not forced here, so the TAS path can still be chosen.
		return getThumbnailUrl(target, quality, false);
	}
}
