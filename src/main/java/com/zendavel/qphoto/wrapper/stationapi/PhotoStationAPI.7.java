package com.zendavel.qphoto.wrapper.stationapi;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSVideoInstantUploadResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSWebSocketToken;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import java.util.ArrayList;

// Wrapper methods that forward DMC playback control, folder and tag queries, and HLS stream calls
// to the PhotoStation session object, after checking the NAS firmware version.
// Return codes: 0 on success, -1 on an exception, -2 when PhotoStation is missing or the firmware is too old.
public class PhotoStationAPI implements QBW_AuthenticationAPI {
    /**
     * Server whose session every method acquires before forwarding its request.
     */
    private QCL_Server mServer;
    /**
     * Holds the return code of the most recent call. Every int-returning method overwrites it and
     * then returns it.
     */
    private int mRet;

    public int getDmcPlaybackStatus(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, QtsHttpCancelController cancelController){
        // mRet is one field shared by every method, so it is reset first to keep an earlier call's
        // code out of this result.
        mRet = 0;
        // cancelController is dereferenced here, outside the try block. A null controller
        // therefore throws NullPointerException to the caller instead of producing -1.
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        // The PhotoStation handle is read from the session's extra info under this key. When it is
        // absent, nothing is sent and the method returns -2.
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                // DMC calls require firmware 4.2.0 or later. Older firmware returns -2 without
                // making the request, the same code as a missing PhotoStation, so callers cannot
                // tell the two apart.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    // The status object is filled only on success. On -1 or -2 it keeps whatever
                    // it held before.
                    dmcPlayerStatus.setDmcPlayerStatus(ps.getDmcPlaybackStatus(dmcId, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                // Any exception, whether from firmware parsing or from the request, maps to -1.
                // The output argument is not touched, because the call that fills it never
                // completes.
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int getDmcPlayList(ArrayList<QCL_MediaEntry> dmcPlayList, String dmcId, int startIndex, int fetchCount, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    // Results are appended, not replacing earlier contents, so pass an empty list
                    // to get only this page. startIndex and fetchCount are forwarded unchanged for
                    // paging.
                    dmcPlayList.addAll(ps.getDmcPlayList(dmcId, startIndex, fetchCount, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcSetPlayContent(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, ArrayList<QCL_MediaEntry> playList, int selectedIndex, QtsHttpCancelController cancelController){
        // Each entry becomes mediaType + "|" + id, kept in list order so selectedIndex still
        // points at the same item. For example, three entries give a three-element array, and
        // selectedIndex 1 selects the second. An empty list sends an empty array.
        String[] dmcPlayList = new String[playList.size()];
        for(int i =0;i<playList.size();i++){
            dmcPlayList[i] = playList.get(i).getMediaType()+"|"+playList.get(i).getId();
        }
        // Delegates to the array overload, so the firmware check and return codes are identical.
        return dmcSetPlayContent(dmcPlayerStatus, dmcId, dmcPlayList, selectedIndex, cancelController);
    }

    /**
     * Entries must already be in the "mediaType|id" form that the list overload builds.
     */
    public int dmcSetPlayContent(QCL_DmcPlayerStatus dmcPlayerStatus, String dmcId, String[] dmcPlayList, int selectedIndex, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    // The status object is replaced with the state returned by setting the play
                    // content.
                    dmcPlayerStatus.setDmcPlayerStatus(ps.dmcSetPlayContent(dmcId, dmcPlayList, selectedIndex, cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcPlay(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPlay(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcStop(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcStop(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcPause(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPause(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcNext(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcNext(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcPrevious(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcPrevious(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int dmcSeek(String dmcId, long seekPos, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    // seekPos is passed through as a long without range checks; any limits are
                    // left to the server.
                    ps.dmcSeek(dmcId, seekPos, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * index is forwarded without checking it against the play list size.
     */
    public int dmcJump(String dmcId, int index, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcJump(dmcId, index, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * action is forwarded unchanged; its allowed values are defined by the server.
     */
    public int dmcSetPlayMode(String dmcId, int action, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcSetPlayMode(dmcId, action, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * interval is forwarded unchanged as a long.
     */
    public int dmcSetSlideShowInterval(String dmcId, long interval, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcSetSlideShowInterval(dmcId, interval, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    /**
     * volume is forwarded without range checks.
     */
    public int dmcVolume(String dmcId, int volume, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcVolume(dmcId, volume, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    public int dmcRemovePlayList(String dmcId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.dmcRemovePlayList(dmcId, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int getFolderSetting(ArrayList<String> folderList, QtsHttpCancelController cancelController) {
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                // Folder, face, camera brand and tag queries require only firmware 4.0.0, a lower
                // bar than the DMC and HLS calls.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    // Folders are appended to folderList, and existing entries are kept.
                    folderList.addAll(ps.getFolderSetting(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int getFaceInPhoto(ArrayList<FaceItem> faceItemList, String photoID, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    ArrayList<FaceItem> items = ps.getFaceInPhoto(photoID, cancelController);
                    // Faces are copied only when the command result controller reports error code
                    // 1. Otherwise the list is left unchanged but the method still returns 0, so
                    // callers must check the controller as well as the return value.
                    if (cancelController.getCommandResultController().getErrorCode() == 1){
                        faceItemList.addAll(items);
                    }
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    public int getCameraBrand(ArrayList<String> cameraBrandList, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    // Brands are appended to cameraBrandList; existing entries stay.
                    cameraBrandList.addAll(ps.getCameraBrand(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    public int getTagList(ArrayList<String> tagList, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
                    // Tags are appended to tagList; existing entries stay.
                    tagList.addAll(ps.getTagList(cancelController));
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
    
    public PSWebSocketToken getWebSocketToken(QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSWebSocketToken result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        // Here the PhotoStation check and the firmware check are combined. If either fails, result
        // stays null and is returned; mRet is reset but never used as the result.
        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                result = ps.getWebSocketToken(cancelController);
            }catch (Exception e){
                e.printStackTrace();
                // On an exception, result is still null at this point, so null is returned.
                return result;
            }

            // The token call counts as successful only when its status is 1; any other status
            // returns null. Callers therefore get null alike for a missing PhotoStation, firmware
            // older than 4.0.0, an exception or a rejected request.
            if(result.getStatus()!= 1){
                return null;
            }
        }
        return result;
    }

    public PSItemInfoResponse getMediaInfo(String id, String type, String act, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSItemInfoResponse result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        // Same 4.0.0 gate as the token call. A missing PhotoStation or older firmware returns
        // null.
        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                // type and act are forwarded untouched to the item info request.
                result = ps.getItemInfo(id, type, act, cancelController);
            }catch (Exception e){
                e.printStackTrace();
                return result;
            }

            // Item info treats status 0 as success, unlike the token call above, which expects 1.
            // A null response and any non-zero status both return null.
            if(result== null || result.getStatus()!= 0){
                return null;
            }
        }
        return result;
    }

    public PSVideoInstantUploadResponse checkVideoInstantUploadStatus(String uploadId, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PSVideoInstantUploadResponse result = null;

        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        // Same 4.0.0 gate. Failing it, or an exception, yields null, and so does the "-6" status
        // below.
        if (ps != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())){
            try {
                result = ps.checkVideoInstantUploadStatus(uploadId, cancelController);
            }catch (Exception e){
                e.printStackTrace();
                return result;
            }

            // Only the status string "-6" is turned into null. Every other response, including one
            // whose status is null, is returned as-is for the caller to inspect.
            if(result != null && result.getStatus() != null && result.getStatus().equals("-6")){
                return null;
            }
        }

        return result;
    }

    public int keepHLSAlive(String cinfo, String sid, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                // HLS keep-alive uses the 4.2.0 gate like the DMC calls. Older firmware returns -2
                // without sending the request.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.keepHLSAlive(cinfo, sid, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }

    public int stopHLSStream(String cinfo, String sid, QtsHttpCancelController cancelController){
        mRet = 0;
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, cancelController.getCommandResultController());
        PhotoStation ps = (PhotoStation)session.getExtraInfo("PhotoStation");

        if (ps != null){
            try {
                // Stopping the stream uses the same 4.2.0 gate and return codes as keep-alive.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())){
                    ps.stopHLSStream(cinfo, sid, cancelController);
                }else{
                    mRet = -2;
                }
            }catch (Exception e){
                e.printStackTrace();
                mRet = -1;
            }
        }else{
            mRet = -2;
        }
        return mRet;
    }
}
