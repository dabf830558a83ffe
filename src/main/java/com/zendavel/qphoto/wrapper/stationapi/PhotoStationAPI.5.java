package com.zendavel.qphoto.wrapper.stationapi;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Wraps PhotoStation calls for one server. Int-returning methods fill a caller-supplied output
 * object and report 0, -1 or -2. Object-returning methods give back a result whose status is -1
 * when nothing was fetched.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI {

    /**
     * Holds the result code of the most recent int-returning call. Each such method resets it to 0
     * first and returns it at the end. 0 means success, -1 means the remote call threw, and -2
     * means there is no PhotoStation handle or the firmware check failed.
     */
    private int mRet;

    private QCL_Server mServer;

    /**
     * @param photoListData4Items
     * @param fileId
     * @param controller
     * @return
     */
    public int cleanAllFile(PhotoListData photoListData4Items, int fileId, QtsHttpCancelController controller) {
        mRet = 0;

        QCL_Session wrapperSession = null;
        // controller must be non-null, because its command result controller is read before any
        // other step. Every method acquires the session for mServer this way.
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        // The PhotoStation handle lives in the session's extra info under the key "PhotoStation".
        // When it is absent, int methods return -2 and object methods return the status -1
        // placeholder.
        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.cleanAllFile(fileId, controller);
                }
                else {
                    // A failed firmware check against "4.0.0" returns -2 without any request. This
                    // is the same code as a missing handle, so callers cannot tell the two cases
                    // apart from the return value.
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;

    }
    /**
     * @param time
     * @param week
     * @param option
     * @param controller
     * @return
     */
    public int delete(String time, String week, String[] option, QtsHttpCancelController controller) {
        mRet = 0;
        QCL_Session wrapperSession = null;

        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.delete(time, week, option, controller);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }
    
    /**
     * 
     * @param photoListData4Items
     * @param fileName
     * @param folder
     * @param controller
     * @return
     */
    public int recoverFile(PhotoListData photoListData4Items, int fileName, String folder, QtsHttpCancelController controller) {
        mRet = 0;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    hPhotoStation.recoverFile(fileName, folder, controller);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * search
     * @param photoListData4Items
     * @param folder
     * @param name
     * @param mfileName
     * @param width
     * @param endTime
     * @param endWeek
     * @param controller
     * @return
     */
    public int searchFile(PhotoListData photoListData4Items, String folder, String name, String mfileName, int width, String endTime, String endWeek, QtsHttpCancelController controller) {
        mRet = 0;
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    PhotoListData paSource = hPhotoStation.searchFile(folder, name, mfileName ,width, endTime, endWeek, controller);
                    // The caller's output object is filled through set only after the remote call
                    // returns without throwing. On -1 or -2 it keeps whatever the caller passed
                    // in.
                    photoListData4Items.set(paSource);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param sourceAlbumListXML
     * @param name
     * @param pszModuleClass
     * @param folder
     * @param type
     * @param convertMode
     * @param width
     * @param keepConversationMode
     * @param endTime
     * @param controller
     * @return
     */
    @Deprecated
    public int searchAlbum(PhotoAlbumData sourceAlbumListXML, String name, String pszModuleClass, String folder, int type, int convertMode, String width, Boolean keepConversationMode, String endTime, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoStation hPhotoStation = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                    // Deprecated methods skip the firmware check, so they can only return 0, -1 or
                    // -2 for a missing handle.
                    PhotoAlbumData result = hPhotoStation.searchAlbumListXML(name, pszModuleClass, folder, type, convertMode, width,keepConversationMode, endTime, controller);
                    sourceAlbumListXML.set(result);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    /**
     * @param sourceListXML
     * @param path
     * @param setting
     * @param week
     * @param time
     * @param controller
     * @return
     */
    public int getFileListXML(PhotoListData sourceListXML, String path, String setting, String week, String time, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getFileListXML(path, setting, week, time, controller);
                    sourceListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    /**
     * @param photoListData4Items
     * @param formatArgs
     * @param option
     * @param width
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param pszModuleClass
     * @param controller
     * @return
     */
    public int getAlbumPhotoVideoListXML(PhotoListData photoListData4Items, int formatArgs, int option, String width, String setting, String week, String time, String endTime, String pszModuleClass, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getAlbumPhotoVideoListXML(formatArgs, option, width, setting, week, time, endTime, pszModuleClass, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }
    
    /**
     * 
     * @param photoListData4Items
     * @param option
     * @param formatArgs
     * @param width
     * @param setting
     * @param endTime
     * @param time
     * @param controller
     * @return
     */
    public int getFolderViewListXML(PhotoListData photoListData4Items, String option, String formatArgs, String width, String setting, int endTime, String time, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;
        
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getFolderViewListXML(option, formatArgs, width, setting, endTime, time, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param photoListData4Items
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param formatArgs
     * @param controller
     * @return
     */
    @Deprecated
    public int getAllPhotoListXML(PhotoListData photoListData4Items, String setting, String week, String time, String endTime, int formatArgs, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getAllPhotoListXML(setting, week, time, endTime, formatArgs, controller);
                    photoListData4Items.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }


    public PhotoListData getContentList(int sortType, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        String sortOption = "0";
        // Only sortType 1 and 2 pass through as "1" and "2". Every other value, including 0 and
        // negatives, is sent as "0".
        switch(sortType) {
            case 1:
                sortOption = "1";
                break;
            case 2:
                sortOption = "2";
                break;
        }


        String folderViewOption = "allMedia";
        // order 0 selects photos and 1 selects videos. Any other value, including negatives, lists
        // all media.
        switch(order) {
            case 0:
                folderViewOption = "photos";
                break;
             case 1:
                 folderViewOption = "videos";
                 break;
        }

        // This placeholder with status -1 is returned when the handle is missing or the call
        // throws. A successful call replaces it with the object PhotoStation returns, so status
        // must be read from the returned object, not assumed.
        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                    // Requests a fixed count of 99 from startIdx. Paging depends on the caller
                    // advancing startIdx.
                    ret = hPhotoStation.getListContent(folderViewOption, sortOption, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    public PhotoListData getTimelineContentList(int sortType, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                // Builds the time filter as an extra "&d=" query parameter, URL-encoded as UTF-8
                // and then passed through replaceBlank. For example, setting "s=1" with filter
                // "abc" gives "s=1&d=" followed by replaceBlank of "abc". A null or empty filter
                // leaves setting exactly as given, null included. UTF-8 is a charset every Java
                // platform must support, so the catch branch is not expected to run.
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                // With no setting, the combined string starts with "&d=" and carries only the time
                // filter.
                combileSettingTime = timeQueryString;
            }
        }

        // Only setting carries the filter. Sort, order, search and start index reach
        // getContentList unchanged.
        return getContentList(sortType, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    public PhotoListData getFileList(String path, String folderViewOption, String searchString, String keyword, String sortType, int startIdx, QtsHttpCancelController controller) {

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                // Unlike getContentList, the sort and view options are passed to the server as
                // given, with no mapping, and with the same fixed count of 99.
                ret = hPhotoStation.getFolderList(path, folderViewOption, searchString, keyword, sortType, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    public PhotoListData getAlbumContentList(int sortType, String folderarg, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        // Unlike getAlbumTimelineCountList, the session is acquired before sortType is checked. An
        // unsupported type therefore still acquires a session before returning the placeholder.
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        String sortOption = "allMedia";
        // Type 6 always lists faces, whatever order is. Types 4, 5 and 7 to 10 choose photos or
        // videos by order, and any other order gives "allMedia". Every other type returns status
        // -1 without a remote call.
        switch(sortType) {
            case 6:
                sortOption = "facePhotos";
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                switch(order) {
                    case 0:
                        sortOption = "albumPhotos";
                        break;
                    case 1:
                        sortOption = "albumVideos";
                        break;
                }
                break;
            default:
                // other album types have no content list
                return ret;
        }

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumContentList(sortOption, folderarg, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;

    }

    /**
     * This overload differs from the eight-argument one only by filter, placed between order and
     * searchStringWithNoCode. The arguments are positional strings, so an extra or missing string
     * shifts every later meaning without a compile error.
     */
    public PhotoListData getAlbumContentList(int sortType, String folderarg, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                // Same filter encoding as getTimelineContentList: the encoded filter is appended
                // to setting as "&d=", or used alone when setting is null.
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                combileSettingTime = timeQueryString;
            }
        }

        return getAlbumContentList(sortType, folderarg, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    public PhotoListData getAlbumContentList(String personId, String folderValue, int order, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        String sortOption = "allMedia";

        // A non-empty personId always selects "facePhotos" and ignores order. A null or empty
        // personId falls back to order, where 0 and 1 pick photos or videos and any other value
        // gives "allMedia".
        if (personId != null && !personId.isEmpty()) {
            sortOption = "facePhotos";
        }
        else {

            switch(order) {
                case 0:
                    sortOption = "albumPhotos";
                    break;
                case 1:
                    sortOption = "albumVideos";
                    break;
            }
        }

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumContentList(sortOption, folderValue, searchStringWithNoCode, keyword, setting, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;

    }

    /**
     * The filter variant of the personId overload. Its first argument is a String, not an int,
     * which is what separates it from the sortType overloads.
     */
    public PhotoListData getAlbumContentList(String personId, String folderValue, int order, String filter, String searchStringWithNoCode, String keyword, String setting, int startIdx, QtsHttpCancelController controller) {
        String combileSettingTime = setting;
        if (filter != null && !filter.isEmpty()) {

            String timeQueryString = null;
            try {
                // Same filter encoding as the other filter overloads. Only the setting string
                // changes; every other argument is passed through untouched.
                timeQueryString = "&d=" + replaceBlank(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (setting != null) {
                combileSettingTime = setting + timeQueryString;
            }
            else {
                combileSettingTime = timeQueryString;
            }
        }

        return getAlbumContentList(personId, folderValue, order, searchStringWithNoCode, keyword, combileSettingTime, startIdx, controller);
    }

    public PhotoListData getTrashList(String searchStringWithNoCode, int startIdx, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        PhotoListData ret = new PhotoListData();
        ret.setStatus(-1);

        if (hPhotoStation != null) {
            try {
                    // Trash is always sorted by time, newest first. Callers can choose only the
                    // search string and start index.
                    ret = hPhotoStation.getTrashListContent("time", "DESC", searchStringWithNoCode, startIdx , 99, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    public PhotoTimelineListData getAlbumTimelineCountList(int sortType, int order, String filterString, String folderarg, String path, QtsHttpCancelController controller) {
        PhotoTimelineListData ret = new PhotoTimelineListData();
        ret.setStatus(-1);

        String sortOption = "timeline";
        // The album type picks the timeline option. Type 6 gives "faceTimeline". Types 4, 5, 7, 8
        // and 10 give "timeline-p" or "timeline-v" by order, and any other order leaves
        // "timeline". Type 9 gets the import variants. Here type 9 is handled apart, while
        // getAlbumContentList groups it with 4 to 10.
        switch(sortType) {
        case 6:
            sortOption = "faceTimeline";
            break;
        case 4:
        case 5:
        case 7:
        case 8:
        case 10:
            switch(order) {
            case 0:
                sortOption = "timeline-p";
                break;
            case 1:
                sortOption = "timeline-v";
                break;
            }
            break;
        case 9:
            switch(order) {
            case 0:
                sortOption = "timeline-import-p";
                break;
            case 1:
                sortOption = "timeline-import-v";
                break;
            case 2:
            	// Only type 9 accepts a third order value. For the other types, order 2 falls
            	// through to plain "timeline".
            	sortOption = "timeline-import";
            	break;
            }
            break;
        default:
            // other album types have no timeline
            return ret;
        }

        // The session is acquired only after the switch, so an unsupported album type returns the
        // status -1 placeholder without touching the session manager.
        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getAlbumTimelineCountList(sortOption, filterString, folderarg, path, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }

    public PhotoTimelineListData getTimelineCountList(int sortType, int order, String filterString, String folderarg, QtsHttpCancelController controller) {

        // Uses the same sort mapping as getContentList: 1 and 2 pass through, and anything else
        // becomes "0".
        String sortTypeOption = "0";
        switch(sortType) {
        case 1:
            sortTypeOption = "1";
            break;
        case 2:
            sortTypeOption = "2";
            break;
        }

        String sortOption = "timeline";
        // order 0 and 1 give the photo and video timelines. Any other value keeps the combined
        // "timeline".
        switch(order) {
        case 0:
            sortOption = "timeline-p";
            break;
        case 1:
            sortOption = "timeline-v";
            break;
        }

        PhotoTimelineListData ret = new PhotoTimelineListData();
        ret.setStatus(-1);

        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    ret = hPhotoStation.getTimelineCountList(sortOption, sortTypeOption, filterString, folderarg, controller);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return ret;
    }
    public void saveRotate(String fileName, String folder, QtsHttpCancelController controller) {
        QCL_Session wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());
        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");

        if (hPhotoStation != null) {
            try {
                    // Rotation returns nothing. Failures are only logged, so a caller cannot tell
                    // success from failure.
                    hPhotoStation.rotatePhoto(fileName, folder, controller);  
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * @param timelineCountListInfoXML
     * @param formatArgs
     * @param setting
     * @param width
     * @param path
     * @param controller
     * @return
     */
    public int getTimelineCountListXML(PhotoTimelineListData timelineCountListInfoXML, int formatArgs, String setting, String width, String path, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoTimelineListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getTimelineCountListXML(formatArgs, setting, width, path, controller);
                    timelineCountListInfoXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineListXML
     * @param option
     * @param formatArgs
     * @param setting
     * @param week
     * @param time
     * @param endTime
     * @param controller
     * @return
     */
    public int getTimelineItemListXML(PhotoListData timelineListXML, int option, int formatArgs, String setting, String week, String time, String endTime, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.getTimelineItemListXML(option, formatArgs, setting, week, time, endTime, controller);
                    timelineListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineCountListInfoXML
     * @param sortFlag
     * @param name
     * @param pszModuleClass
     * @param width
     * @param end
     * @param controller
     * @return
     */
    public int searchTimelineCountListXML(PhotoTimelineListData timelineCountListInfoXML, int sortFlag, String name, String pszModuleClass, String width, String end, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoTimelineListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.searchTimelineCountListXML(sortFlag, name, pszModuleClass, width, end, controller);
                    timelineCountListInfoXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param timelineListXML
     * @param option
     * @param formatArgs
     * @param setting
     * @param week
     * @param time
     * @param pszModuleClass
     * @param endTime
     * @param controller
     * @return
     */
    public int searchTimelineItemListXML(PhotoListData timelineListXML, int option, int formatArgs, String setting, String week, String time ,String pszModuleClass,String endTime, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoListData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", wrapperSession.getFirmwareVersion())) {
                    resultList = hPhotoStation.searchTimelineItemListXML(option, formatArgs, setting, week, time ,pszModuleClass,endTime, controller);
                    timelineListXML.set(resultList);
                }
                else {
                    mRet = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    /**
     * @param albumListXML
     * @param setting
     * @param option
     * @param formatArgs
     * @param sortReverse
     * @param keepConversationMode
     * @param controller
     * @return
     */
    @Deprecated
    public int getAlbumListXML(PhotoAlbumData albumListXML, String setting, int option, int formatArgs, boolean sortReverse, boolean keepConversationMode, QtsHttpCancelController controller) {
        mRet = 0;
        PhotoAlbumData resultList = null;

        QCL_Session wrapperSession = null;
        wrapperSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, controller.getCommandResultController());

        PhotoStation hPhotoStation = (PhotoStation) wrapperSession.getExtraInfo("PhotoStation");
        if(hPhotoStation != null) {
            try {
                    // No firmware check here either. The output object is filled whatever version
                    // the session reports.
                    resultList = hPhotoStation.getAlbumListXML(setting, option, formatArgs, sortReverse, keepConversationMode, controller);
                    albumListXML.set(resultList);
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

}
