/*
 * Caches NAS login info per server unique id and tracks which server the main page is using. All
 * feature and limit queries read the cached info of that main-page server. Callers must call
 * updateMainPageServer and cacheLoginInfo before the queries return real values; until then each
 * query falls back to false, 0, "", or a 400 by 400 minimum. Only the map is guarded by
 * synchronizing on it.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;

import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qphoto.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.util.HashMap;

public class PSLoginNasInfoHelper {
    QCL_Server mainPageServer = null;
    /**
     * Key is QCL_Server.getUniqueID(); every read and write locks on the map itself.
     */
    HashMap<String, PhotoLoginInfo> infoMap = new HashMap<>();

    public void updateMainPageServer(QCL_Server server){
        mainPageServer = server;
    }
    /**
     * Also drops that server's cached info, so a later query answers from the fallback defaults
     * until info is cached again.
     */
    public void clearMainPageServer(){
        if(mainPageServer != null) {
            synchronized(infoMap) {
                infoMap.remove(mainPageServer.getUniqueID());
            }
        }
        mainPageServer = null;
    }
    public QCL_Server getMainPageServer(){
        return mainPageServer;
    }
    public void cacheLoginInfo(String uniqueID, PhotoLoginInfo info){
        synchronized(infoMap) {
            infoMap.put(uniqueID,info);
        }
    }
    public PhotoLoginInfo getInfo(String uniqueID){
        PhotoLoginInfo result = null;
        synchronized(infoMap){
            result = infoMap.get(uniqueID);
        }
        return result;
    }
    /**
     * Returns null when no main-page server is set or nothing is cached for it; every query below
     * branches on that null.
     */
    private PhotoLoginInfo getInfoOnLoginServer(){
        if(mainPageServer != null){
            return getInfo(mainPageServer.getUniqueID());
        }
        return null;
    }
    /**
     * The comparison is case-sensitive, so only the exact string "TRUE" enables transcoding.
     */
    public boolean isSupportRealTimeTranscode(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null){
            return info.getRtTranscode().equals("TRUE");
        }
        return false;
    }
    public boolean isSupportFaceRecognition(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null){
            return info.getQfaceReg().equals("1");
        }
        return false;
    }
    /**
     * Multi-zone needs an app version for which validAPPversion against "5.0.0" returns 0 or more.
     */
    public boolean isSupportMultiZone(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null){
            if(QCL_FirmwareParserUtil.validAPPversion("5.0.0", info.getAppVersion()) >= 0){
                return true;
            }
        }
        return false;
    }
    public String getAppVersion(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null){
            return info.getAppVersion();
        }
        return "";
    }
    /**
     * Only a "MANAGE" start mode uses the default node; any other mode, or missing info, gives
     * menu 0.
     */
    public int getServerDefaultMenu(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        int defaultMenu = 0;
        if(info != null) {
            //get next page from login info.
            if(info.getStartMode().equals("MANAGE")){
                defaultMenu = getMenuByDefaultNode(info.getDefaultNode());
            }else{
                defaultMenu = 0;
            }
        }
        return defaultMenu;
    }
    /**
     * Maps the node tags to the menu numbers that PSAuthorityHelper switches on, for example
     * "#recycle" to 11; an unknown tag gives 0.
     */
    private static int getMenuByDefaultNode(String node){
        int defaultMenu = 0;
        if(node.equals("#photo")){
            defaultMenu = 0;
        }else if(node.equals("#private")){
            defaultMenu = 1;
        }else if(node.equals("#folder") || node.equals("#folderRoot")){
            defaultMenu= 3;
        }else if(node.equals("#album")){
            defaultMenu= 4;
        }else if(node.equals("#qsync")){
            defaultMenu= 2;
        }else if(node.equals("#face")){
            defaultMenu= 6;
        }else if(node.equals("#recycle")){
            defaultMenu= 11;
        }else if(node.equals("#recentlyImport")){
            defaultMenu= 9;
        }else if(node.equals("#recentlyTaken")){
            defaultMenu= 10;
        }

        return defaultMenu;
    }
    /**
     * Both sides must reach the minimum. With a 400 by 400 minimum, 400x400 passes and 400x399
     * fails.
     */
    public boolean canPhotoUpload(int srcWidth, int srcHeight){
        PhotoLoginInfo info  = getInfoOnLoginServer();
        if(info != null){
            return srcWidth < info.getMinPhotoWidth() || srcHeight < info.getMinPhotoHeight() ? false : true;
        }else {
            //using default value
            return srcWidth < 400 || srcHeight < 400 ? false : true;
        }
    }
    /**
     * Formats the same limits that canPhotoUpload checks, so the message and the check always
     * agree.
     */
    public String getUploadRestrictString(Context context){
        String restrictString = "";
        PhotoLoginInfo info  = getInfoOnLoginServer();
        if(info != null){
            restrictString = context.getString(R.string.file_is_too_small,info.getMinPhotoWidth(),info.getMinPhotoHeight());
        }else{
            restrictString = context.getString(R.string.file_is_too_small,400,400);
        }
        return restrictString;
    }

    // Get Writable folder path
    public String getWritableFolderPath() {
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null) {
            return info.getWritable();
        }
        return "";
    }

    // Get Current Service Login Info
    public PhotoLoginInfo getCurrentLoginInfo(){
        PhotoLoginInfo info  = getInfoOnLoginServer();
        if(info == null) info = new PhotoLoginInfo();
        return info;
    }

    // Get user home path
    public String getUserHomePath(){
        PhotoLoginInfo info = getInfoOnLoginServer();
        if(info != null) {
            return info.getUserHomePath();
        }
        return "";
    }
}
