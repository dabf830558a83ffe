package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.os.Handler;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.photostation.PSShareFolderInfo;
import com.zendavel.qdk.qtshttp.photostation.PSVolumeInfo;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds a single static QtsHttpSystem shared by every instance. Each public entry point overwrites
 * it with the system from its own controller, and getQpkgStatus only reads it, so getQpkgStatus
 * sees whatever system the last caller stored.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI {
    private QCL_Server mServer;
    private int mRet;
    private Context mContext;
    private static QtsHttpSystem   qtshHttpSystem = null;

    @Override
    public int getStationInstallStatus(QBW_CommandResultController resultController) {
        DebugLog.log("[Qphoto]---PhotoStation getStationInstallStatus()");

        // Reports the install progress of package type 1 to the controller and returns its raw
        // state, or -1.
        int stationInstallStatus = -1;
        QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {
            try {
                SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
                info.setQpkgType(1);
                info = qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
                if (info != null) {
                    try {
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            // Queries the package status a second time, passing in the entry
                            // returned by the first query. Only this second answer is mapped and
                            // returned.
                            info = qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
                            // Maps the package state to install status: 0 (queued) becomes 2, 1
                            // (downloading) becomes 3, 2 (downloaded) becomes 4, 3 (installing)
                            // becomes 5, and anything else becomes 0.
                            switch (info.getQpkgStatus()) {
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    resultController.setStationInstallStatus(2);
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + info.getQpkgDownloadPercent() + "%");
                                    resultController.setStationInstallStatus(3);
                                    // A percent of -1 leaves the previously reported progress
                                    // untouched.
                                    if (info.getQpkgDownloadPercent() != -1) {
                                        resultController.setStationDownloadingProgress(info.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 2:
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    resultController.setStationInstallStatus(4);
                                    break;
                                case 3:
                                    DebugLog.log("getStationInstallStatus: install: " + info.getQpkgInstallPercent() + "%");
                                    resultController.setStationInstallStatus(5);
                                    if (info.getQpkgInstallPercent() != -1) {
                                        resultController.setStationInstallingProgress(info.getQpkgInstallPercent());
                                    }
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    resultController.setStationInstallStatus(0);
                                    break;
                            }
                            DebugLog.log("[Qphoto]---PhotoStation getStationInstallStatus() status: "+info.getQpkgStatus());
                            // Returns the raw package state rather than the mapped install status.
                            // The result stays -1 when there is no system, when the query fails,
                            // or when there is no network.
                            stationInstallStatus = info.getQpkgStatus();
                        } else {
                            // Error 257 means no network and 258 means no system or a failed first
                            // query. An exception in the inner block sets no error code.
                            resultController.setErrorCode(257);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(resultController!=null){
                    resultController.setErrorCode(258);
                }
            }
        }else{
            if(resultController!=null){
                resultController.setErrorCode(258);
            }
        }
        return stationInstallStatus;
    }

    @Override
    public boolean enableStation(Object object, QBW_CommandResultController resultController, Handler handler) {
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        boolean checkMMC = false;
        if (qtshHttpSystem != null) {
            QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
            // The MMC steps run only when validNASFWversion accepts the NAS firmware against
            // "4.4.1". Otherwise the method goes straight to enabling package type 1.
            if(QCL_FirmwareParserUtil.validNASFWversion("4.4.1",  qtshHttpSystem.getFWversion())) {
                SYSAppCenterQPKGEntry mmcInfo = getQpkgStatus(mQtsHttpCancelController, 10);
                if (mmcInfo != null) {
                    DebugLog.log("[Qphoto]--- enableStation MMC install status> " + mmcInfo.isInstalled());
                    if (!mmcInfo.isInstalled()) {
                        if(installMMC(object,"",resultController,handler)==false) {
                            return false;
                        }else{
                            checkMMC = true;
                        }
                    }
                    // A failed install or enable returns false at once, before package type 1 is
                    // ever enabled.
                    if (6 != getMMCEnableStatus(resultController)) {
                        if(enableMMC(object, resultController , handler)==false) {
                            return false;
                        }else {
                            checkMMC = true;
                        }
                    }
                    handler.sendEmptyMessage(13);
                }
            }
        }

        DebugLog.log("[Qphoto]---photostation enableStation()");
        boolean result = false;
        long start_time = System.currentTimeMillis();
        QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();

        system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {

            try {
                SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
                info.setQpkgType(1);
                result = qtshHttpSystem.enableQPKG(info, mQtsHttpCancelController);
                if (checkMMC) {
                    // Blocks the calling thread for 10000 ms whenever the MMC package was just
                    // installed or enabled above. This method and its network calls must therefore
                    // run off the UI thread.
                    Thread.sleep(10000);
                }
            } catch (Exception e){
                e.printStackTrace();
                if(resultController!=null){
                    resultController.setErrorCode(258);
                }
            }
        } else {
            if(resultController!=null){
                resultController.setErrorCode(258);
            }
        }
        DebugLog.log("[Qphoto]---photostation() time: " + (System.currentTimeMillis() - start_time) + "ms ,result: " + result);
        return result;
    }

    /**
     * Returns 6 only when the multimedia console reports hf_enable == 1, and -1 in every other
     * case, including errors. Callers compare the result against 6.
     */
    public int getMMCEnableStatus(QBW_CommandResultController resultController) {
        DebugLog.log("[Qphoto]--- getMMCEnableStatus()");
        int status = -1;
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        if (qtshHttpSystem != null) {
            try {
                if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                    QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
                    MCStatusResult result = qtshHttpSystem.getMultimediaConsoleStatus(mQtsHttpCancelController);
                    if (result != null && result.getGlobalInfo() != null && result.getGlobalInfo().getHf_enable() == 1){
                        status = 6;//SUCCESS
                    }
                } else {
                    resultController.setErrorCode(257);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.log("[Qphoto]--- getMMCEnableStatus() status:" + status);
        return status;
    }

    /**
     * Sends message 12 before the request. Returns true only if the response itself reports
     * hf_enable == 1.
     */
    public boolean enableMMC(Object object, QBW_CommandResultController resultController, Handler handler) {
        QtsHttpSystem system = (QtsHttpSystem) resultController.getQdkSystem();
        qtshHttpSystem = system;
        boolean isEnable = false;
        DebugLog.log("[Qphoto]--- enableMMC()");
        try{
            if (qtshHttpSystem != null) {
                handler.sendEmptyMessage(12);
                QtsHttpCancelController mQtsHttpCancelController = new QtsHttpCancelController();
                MCStatusResult mcResult = qtshHttpSystem.enableOrDisableMultimediaConsole(true, mQtsHttpCancelController);
                if(mcResult != null && mcResult.getGlobalInfo() != null && mcResult.getGlobalInfo().getHf_enable() == 1)
                    isEnable = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        DebugLog.log("[Qphoto]--- enableMMC() result: " + isEnable);
        return isEnable;
    }

    /**
     * Returns null when the session carries no "PhotoStation" extra or the request throws. The
     * session returned by acquireSession is used without a null check.
     */
    public PhotoLoginInfo getStationInfo(QtsHttpCancelController mQtsHttpCancelCont) {
        mRet = 0;
        PhotoLoginInfo stationInfo = null;
        PhotoStation photoStation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelCont.getCommandResultController()).getExtraInfo("PhotoStation");
        if(photoStation != null) {
            try {
                stationInfo = photoStation.getStationInformation(mQtsHttpCancelCont);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stationInfo;
    }

    public void updateMMCRelatedInfo(QtsHttpCancelController mQtsHttpCancelController) {
        // refreshes the shares, Qsync and user home of the cached login info from the server
        PhotoLoginInfo stationInfo = getStationInfo(mQtsHttpCancelController);
        if(stationInfo != null) {
            PhotoStation photoStation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            // Updates the login info object held by the session in place, so later readers of that
            // session see the new shares, Qsync and user home.
            if (photoStation != null) {
                PhotoLoginInfo photoLoginInfo = photoStation.getPhotoStaionLoginInfo();
                photoLoginInfo.setVideoShares(stationInfo.getPhotoShares());
                photoLoginInfo.setQsync(stationInfo.getQsync());
                photoLoginInfo.setUserHome(stationInfo.getUserHome());
            }
        }
    }

    /**
     * Sends every source even after one fails. The result is true only if all succeed, so an empty
     * list gives true. A missing PhotoStation or an exception gives false.
     */
    public boolean setMMCStationSource(ArrayList<String> sourceList,QtsHttpCancelController mQtsHttpCancelController) {
        DebugLog.log("[Qphoto]---setMMCStationSource()");
        try{
            mRet = 0;
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                boolean result = true;
                for(String source : sourceList) {
                    if (!photoStation.setMMCSource(source, mQtsHttpCancelController)) {
                        result = false;
                    }
                }
                return result;
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Returns false when the session has no PhotoStation or the request throws.
     */
    public boolean createShareFolder(String folder_name , boolean isSecured , int accessRight, QtsHttpCancelController mQtsHttpCancelController){
        DebugLog.log("[Qphoto]---setMMCStationSource()");
        try{
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                return photoStation.addShareFolder(folder_name, isSecured, accessRight, mQtsHttpCancelController);
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Lists volumes first, then pools. The list is never null: it is empty on failure, and it
     * keeps the items added so far if a conversion throws partway.
     */
    public List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList(QtsHttpCancelController mQtsHttpCancelController){
        List<QBU_UserHomeFolderVolumePoolItem> volumePoolList = new ArrayList<>();
        try{
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                PSVolumeInfo volumeInfo = photoStation.getVolumeList(mQtsHttpCancelController);
                if(volumeInfo != null){
                    if(volumeInfo.volume_info != null && volumeInfo.volume_info.size() > 0){
                        for(PSVolumeInfo.volumeDetail volumeDetail : volumeInfo.volume_info){
                            QBU_UserHomeFolderVolumePoolItem item = CommonResource.convertVolumeItem(volumeDetail);
                            volumePoolList.add(item);
                        }
                    }
                    if(volumeInfo.pool_info != null && volumeInfo.pool_info.size() > 0){
                        for (PSVolumeInfo.poolDetail poolDetail : volumeInfo.pool_info){
                            QBU_UserHomeFolderVolumePoolItem item = CommonResource.convertPoolItem(poolDetail);
                            volumePoolList.add(item);
                        }
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
        return volumePoolList;
    }

    /**
     * Unlike getDiskVolumeList, this returns null rather than an empty list when the list is
     * absent or the request fails.
     */
    public List<PSShareFolderInfo.fileItem> getMMCShareFolder(QtsHttpCancelController mQtsHttpCancelController) {
        DebugLog.log("[Qphoto]---getMMCShareFolder()");
        try{
            mRet = 0;
            PhotoStation photoStation = (PhotoStation) QBW_SessionManager.getSingletonObject().acquireSession(mServer, mQtsHttpCancelController.getCommandResultController()).getExtraInfo("PhotoStation");
            if (photoStation != null) {
                PSShareFolderInfo sharedList = photoStation.getShareFolderList(mQtsHttpCancelController);
                if(sharedList != null && sharedList.DataList != null) {
                    return sharedList.DataList;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always reports that the web server was not enabled.
     */
    @Override
    public boolean enableWebServer(Object object, QBW_CommandResultController resultController) {
        return false;
    }


    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int level, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int level, String sessionKey, QCL_Server server, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityInfo, QBW_CommandResultController resultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSystemSession(QCL_Session session, QBW_CommandResultController resultController) {
        return null;
    }

    /**
     * Returns 1 when the mail is sent, -1 when the 2-step service is disabled, and 0 for any other
     * failure. The try count and limit are read whatever the outcome.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController resultController) {
        String host = resultController.getLastConnectionIP();
        String port = resultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = resultController.getVlinkController();
        QtsHttpServer qtsHttpServer = null;
        int status = 0;
        try{
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(host , server);
            qtsHttpServer = CommonResource.generateQtsHttpServer(mContext , serverInfo , server , host , port , vlinkController);
            qtsHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM , new QtsHttpCancelController());
            status = 1;
        }catch (QtsHttp2StepMailFailedToSendException ee){
            // 2-Step Mail send fail.
            DebugLog.log(ee);
            ee.printStackTrace();
        }catch (QtsHttp2StepMailFailedServiceDisabledException ed){
            // 2-Step security service disable
            status = -1;
            DebugLog.log(ed);
            ed.printStackTrace();
        }catch (Exception e) {
            // 2-step security emergency code send fail.
            DebugLog.log(e);
            e.printStackTrace();
        }
        // read the emergency try count and limit, falling back to "0"
        try {
            // If building the server failed above, qtsHttpServer is still null here. The resulting
            // exception is handled by the catch below, which stores "0" for both count and limit.
            QtsHttpSystem system = (QtsHttpSystem) qtsHttpServer.openSystem();
            qtshHttpSystem = system;
            if (qtshHttpSystem != null) {
                resultController.setEmergencyTryCount(qtshHttpSystem.getEmergencyTryCount());
                resultController.setEmergencyTryLimit(qtshHttpSystem.getEmergencyTryLimit());
            }else{
                resultController.setEmergencyTryCount("0");
                resultController.setEmergencyTryLimit("0");
            }
        }catch(Exception e){
            DebugLog.log(e);
            e.printStackTrace();
            resultController.setEmergencyTryCount("0");
            resultController.setEmergencyTryLimit("0");
        }
        return status;
    }

    /**
     * Returns an empty string when the server is null or the request fails.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController resultController) {

        if(server == null) return "";
        String host = resultController.getLastConnectionIP();
        String port = resultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = resultController.getVlinkController();
        QtsHttpServer qtsHttpServer = null;
        String securityQuestion = "";
        try{
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(host , server);
            qtsHttpServer = CommonResource.generateQtsHttpServer(mContext , serverInfo , server , host , port , vlinkController);
            securityQuestion = qtsHttpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM , new QtsHttpCancelController(), securityQuestionLanguageMapping());
        }catch(Exception e) {
            DebugLog.log(e);
            e.printStackTrace();
        }
        return securityQuestion;
    }

    /**
     * Pushes the session's current host, SSL flag and port into the cached PhotoStation. A session
     * without that extra is left alone.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session session) {
        PhotoStation photoStation = (PhotoStation)session.getExtraInfo("PhotoStation");
        if(photoStation != null) {
            photoStation.updateHostNameAndPort(session.getServerHost() , session.getServer().isSSL(), session.getPortInt());
        }
    }

    /**
     * For example, zh with TW gives TCH, while zh with CN, HK or an empty country gives SCH, and
     * de_AT gives GER. Languages not listed fall back to ENG.
     */
    private String securityQuestionLanguageMapping(){
        // maps the device locale to the language code used for the 2-step security question
        String language = "";
        String country = "";
        String securityQuestionLanguage = "ENG";
        try{
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = "+language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is "+country);
        }catch (Exception e){
            DebugLog.log("e = "+e);
            // "ENG" matches none of the branches below, so a locale failure also ends in ENG.
            language = "ENG";
        }
        // Only this language test is case-sensitive; every other branch uses equalsIgnoreCase.
        if(language.equals("zh")){
            if(country.equalsIgnoreCase("TW")){
                securityQuestionLanguage = "TCH";
            }else{
                securityQuestionLanguage = "SCH";
            }
        }else if(language.equalsIgnoreCase("ja")){
            securityQuestionLanguage = "JPN";
        }else if(language.equalsIgnoreCase("ro")){
            securityQuestionLanguage = "ROM";
        }else if(language.equalsIgnoreCase("el")){
            securityQuestionLanguage = "GRK";
        }else if(language.equalsIgnoreCase("de")){
            securityQuestionLanguage = "GER";
        }else if(language.equalsIgnoreCase("es")){
            securityQuestionLanguage = "SPA";
        }else if(language.equalsIgnoreCase("pl")){
            securityQuestionLanguage = "POL";
        }else if(language.equalsIgnoreCase("nl")){
            securityQuestionLanguage = "DUT";
        }else if(language.equalsIgnoreCase("cs")){
            securityQuestionLanguage = "CZE";
        }else if(language.equalsIgnoreCase("it")){
            securityQuestionLanguage = "ITA";
        }else if(language.equalsIgnoreCase("pt")){
            securityQuestionLanguage = "POR";
        }else if(language.equalsIgnoreCase("hu")){
            securityQuestionLanguage = "HUN";
        }else if(language.equalsIgnoreCase("fi")){
            securityQuestionLanguage = "FIN";
        }else if(language.equalsIgnoreCase("fr")){
            securityQuestionLanguage = "FRE";
        }else if(language.equalsIgnoreCase("ko")){
            securityQuestionLanguage = "KOR";
        }else if(language.equalsIgnoreCase("th")){
            securityQuestionLanguage = "THA";
        }else if(language.equalsIgnoreCase("ru")){
            securityQuestionLanguage = "RUS";
        }else if(language.equalsIgnoreCase("da")){
            securityQuestionLanguage = "DAN";
        }else if(language.equalsIgnoreCase("nb")){
            securityQuestionLanguage = "NOR";
        }else if(language.equalsIgnoreCase("tr")){
            securityQuestionLanguage = "TUR";
        }else if(language.equalsIgnoreCase("sv")){
            securityQuestionLanguage = "SWE";
        }else if(language.equalsIgnoreCase("es")){
            securityQuestionLanguage = "ESM";
        }else if(language.equalsIgnoreCase("en")){
            securityQuestionLanguage = "ENG";
        }
        return securityQuestionLanguage;
    }

    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController resultController){
        return false;
    }

    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController resultController) {
        return 0;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController resultController) {
        return false;
    }

    /**
     * Always reports the station as valid for any session.
     */
    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController resultController) {
        return true;
    }


    /**
     * Builds a query for the given package type, for example 1 in getStationInstallStatus and 10
     * for the MMC check. A null stored system or a failed request both end in the catch, and null
     * is returned.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpCancelController mQtsHttpCancelController, int qpkgType) {
        DebugLog.log("[Qphoto]---VideoStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry info = new SYSAppCenterQPKGEntry();
            info.setQpkgType(qpkgType);
            return qtshHttpSystem.getQPKGStatus(info, mQtsHttpCancelController);
        } catch (Exception e) {
            DebugLog.logE(e.toString());
        }
        return null;
    }
}
