/*
 * Declares the operations of a video station client, each returning its result directly, taking a
 * QtsHttpCancelController and able to throw any Exception. Listing calls page with start and limit
 * and filter by pictureOption, critera, keyword and favorite. They return VideoEntry lists, while
 * the timeline, collection and render-device calls return their own entry types. Other groups
 * cover collection creation and editing, per-file metadata updates, and a trash can with delete,
 * recover and clean. There are also remote playback commands that address a renderer by its udn
 * string. Each editing, trash and playback call returns only a boolean, not the changed data.
 */
package com.zendavel.qdk.qtshttp.videostation;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;

/**
 * There are two dmcPlay overloads: one takes only the renderer udn, and the other also takes a
 * fileId and an array of fileIds. getDmcPlayList pages with range and limit rather than start and
 * limit, and getCollectionCount takes no paging arguments at all. String array parameters such as
 * copy_id, picture_id, removefileids and recoverfileid carry several file ids in one call.
 * editCollectionFilter takes a VideoStation.VideoConfig instead of separate filter arguments.
 */
public interface VideoStationInterface {
	/**
	 * @return boolean
	 **/
	boolean checkSubTitleExist(String fileId, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean videoTransCode(int transcode, int subtitle, String fileId, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return long
	 **/
	long getSeekStartTime(String fileId, String time, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getFileList(int start, int limit, int sortType, int order, int pictureOption, int critera, String keyword,
			boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getFolderFileList(String folder, int start, int limit, int sortType, int order, int pictureOption, int critera, String keyword,
			boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getTimeLineFileList(String folder, String dateTime, int start, int limit, int sortType, int order, int pictureOption,
			int critera, String keyword, boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getCollectionFileList(String collectionID, int start, int limit, int sortType, int order, int pictureOption, int critera,
			String keyword, boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getFolderList(String folder, int start, int limit, int pictureOption, int critera, boolean favorite,
			QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoTimeLineEntry>
	 **/
	public ArrayList<VideoTimeLineEntry> getTimeLineList(String path, int pictureOption, int critera, String keyword, boolean favorite,
			QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getRecentVideosTakenFileList(int start, int limit, int sortType, int order, int pictureOption, int critera, String keyword,
			boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getRecentImportFileList(int start, int limit, int sortType, int order, int pictureOption, int critera, String keyword,
			boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoCollectionEntry>
	 **/
	public ArrayList<VideoCollectionEntry> getCollectionList(int start, int limit, int sortType, int pictureOption, int critera, String keyword,
			boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return int
	 **/
	int getCollectionCount(int pictureOption, String keyword, boolean favorite, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean createCollection(String title, int sharetype, int pictureOption, String filecontent, int videopictureid, QtsHttpCancelController cancelCtrl)
			throws Exception;

	/**
	 * @return boolean
	 **/
	boolean removeCollection(String removeCollectionID, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean copyToCollection(String collectionID, String[] copy_id, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean removeFileFromCollection(String collectionID, String[] picture_id, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean editCollectionName(String collectionID, String title, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean editCollectionType(String collectionID, int sharetype, int pictureOption, String filecontent, int videopictureid, int modify,
			QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean editCollectionExpiration(String collectionID, String expiration, QtsHttpCancelController cancelCtrl) throws Exception;
	/**
	 * @return boolean
	 **/
	boolean editCollectionFilter(String collectionID, VideoStation.VideoConfig videoConfigInfo, QtsHttpCancelController cancelController) throws Exception;
	/**
	 * @return VideoEntry
	 **/
	VideoEntry getFileInfo(String fileId, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setFileTitle(String fileId, String title, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setFileMediaType(String fileId, int mediaType, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setFileComment(String fileId, String comment, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setFileKeyword(String fileId, String keyword, int type, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setRating(int rating, String fileId, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean setColorLabel(int color, String fileId, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	public ArrayList<VideoEntry> getTrashCan(int start, int limit, int sortType, int pictureOption, String keyword, boolean favorite,
			QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean deleteFileToTrashCan(int sharetype, String[] picture_id, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean deleteFileFromTrashCan(String[] removefileids, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean recoverFileFromTrashCan(String[] recoverfileid, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean cleanTrashCan(QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<QCL_RenderDeviceInfo>
	 **/
	public ArrayList<QCL_RenderDeviceInfo> getDmcRenderlist(QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcPlay(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcPlay(String fileId, String[] fileIds, String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcSeek(String udn, long seek, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcPause(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcStop(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcVolume(String udn, int volume, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcJump(String udn, String jumpValue, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcPrevious(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcNext(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcRepeatMode(String udn, int repeat, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return boolean
	 **/
	boolean dmcRemovePlayList(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return ArrayList<VideoEntry>
	 **/
	ArrayList<VideoEntry> getDmcPlayList(String udn, int range, int limit, QtsHttpCancelController cancelCtrl) throws Exception;

	/**
	 * @return QCL_DmcPlayerStatus
	 **/
	QCL_DmcPlayerStatus getDmcPlaybackStatus(String udn, QtsHttpCancelController cancelCtrl) throws Exception;

}
