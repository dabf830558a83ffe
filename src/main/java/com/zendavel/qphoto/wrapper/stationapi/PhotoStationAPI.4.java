package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.HelperFunction;
import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersAuthLogin;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerAuthLogin;
import com.zendavel.qphoto.common.util.HttpRequestHelper;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Authentication and Photo Station calls for one NAS. Each album or media operation returns 0 on
 * success, -1 on failure or exception, and -2 when the session has no "PhotoStation" entry or the
 * firmware check fails.
 */
public class PhotoStationAPI implements QBW_AuthenticationAPI
{
    /**
     * Result of the last operation. Every public operation resets it first and returns it at the
     * end, so one instance handles one call at a time.
     */
    private int mRet = 0;
    private Context mContext;
    private QCL_Server mServer;

    @Override
    public String getFWVersion(QCL_Server server, String relayServerName, String relayPort, QBW_CommandResultController cmdResultController) {
        String fwVer = "";

        // A cancelled controller skips the request and returns "". A null controller means the
        // call cannot be cancelled.
        if (cmdResultController == null || false == cmdResultController.isCancelled()) {
            try {
                String hostName = relayServerName;
                String port = relayPort;
                boolean enableHttps = false;
                // The SSL flag is read only when a relay host is given. An empty host name keeps
                // plain HTTP.
                if (hostName.equals("")) {
                    //do nothing
                } else {
                    if (server.getSSL().equals("1")) {
                        enableHttps = true;
                    }
                }

                // The scheme is left off the URL. enableHttps is passed next to it to
                // Command_Execution.
                String strURL = String.format("://%s:%s/cgi-bin/authLogin.cgi?&from=gphone", hostName, port);
                String[] resultContent = HelperFunction.Command_Execution(strURL, enableHttps, mContext, commandTimeout, cmdResultController);

                // Cancellation is checked again after the request, so a result that arrives late
                // is dropped.
                if (cmdResultController != null && true == cmdResultController.isCancelled()) {
                    return "";
                }

                if (resultContent == null) {
                    return "";
                } else {
                    // Only the first element of the result array is parsed as the authLogin XML.
                    if (resultContent[0] != null) {
                        ByteArrayInputStream result_in = new ByteArrayInputStream(resultContent[0].getBytes());
                        try {
                            SAXParserFactory saxPF = SAXParserFactory.newInstance();
                            SAXParser saxP = saxPF.newSAXParser();
                            XMLReader xmlR = saxP.getXMLReader();
                            if (xmlR != null) {
                                // Do not resolve external entities from the server response
                                try {
                                    xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                } catch (SAXException featureException) {
                                    featureException.printStackTrace();
                                }
                                xmlR.setContentHandler(new XMLHandlerAuthLogin());

                                InputSource xmlInputSource = new InputSource();
                                xmlInputSource.setByteStream(result_in);

                                xmlR.parse(xmlInputSource);

                                // The handler exposes its data statically, so it must be read
                                // after parse() and before any other parse runs.
                                XMLGettersSettersAuthLogin callBackFolderList = XMLHandlerAuthLogin.getXMLData();
                                if (callBackFolderList != null) {
                                    int rc = callBackFolderList.getFwVersion().size();
                                    // Only the first reported firmware version is used. An empty
                                    // list leaves fwVer as "".
                                    if (rc > 0) {
                                        fwVer = (String) callBackFolderList.getFwVersion().get(0);
                                    }
                                }
                            }
                        } catch (ParserConfigurationException e)
                        {
                          e.printStackTrace();
                        } catch (SAXException e) {
                              e.printStackTrace();
                        } catch (IOException e) {
                              e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                // Any other failure, such as a null host name or server, is logged and "" is
                // returned.
                e.printStackTrace();
            }
        }
        return fwVer;
    }

    private int commandTimeout;
    @Override
    public QCL_CuidInfo getCuidByAuthLogin(QCL_Server server,String hostName,int activePort,String portNum, QBW_CommandResultController cmd)
    {
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();

        try {

            String url = server.getSSL().equals("0") ? "http://" : "https://";
            // The host name goes into the URL as given, without the IP conversion used by the
            // pre-login calls.
            String destUrl = url + hostName + ":" +
                    portNum + "/cgi-bin/authLogin.cgi?";
            DebugLog.log("0824cuid destUrl: "+destUrl);
            String xmlString = HttpRequestHelper.get(destUrl,server);

            DebugLog.log("0824cuid xmlString: "+xmlString);
            // The tag lookup runs only when the response text contains "cuid". A null response
            // throws and the catch sets an empty cuid.
            String cuid = xmlString.isEmpty() || !xmlString.contains("cuid") ? "" :
                    new QCL_CommonFunctions(xmlString.toString()).getTagValue("cuid");

            cuidInfo.setCuid(cuid);

        } catch (Exception e) {
            DebugLog.log(e);
            cuidInfo.setCuid("");
        }

        return cuidInfo;
    }

    @Override
    public QCL_CuidInfo getCuidBeforeLogin(QCL_Server server, String hostName,int activePort, String portNum, QBW_CommandResultController cmd){
        QCL_CuidInfo cuidInfo = new QCL_CuidInfo();
        String cuid = "";
        String MAC0 = "";

        String url;
        try {
            if (server.getSSL().equals("0")) {
                url = "http://";
            } else {
                url = "https://";
            }

            // The host name is resolved through transferHostNameToIP and the user name is
            // URL-encoded as UTF-8 before replaceBlank, so the query value is built from the
            // encoded form.
            String destUrl = url + QCL_BoxServerUtil.transferHostNameToIP(hostName) + ":" + portNum
                    + "/cgi-bin/qsync/qsyncsrvPrepare.cgi?user="
                    + replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));
            DebugLog.log("0824cuid destUrl: "+destUrl);
            String json = HttpRequestHelper.get(destUrl,server,cmd);
            DebugLog.log("0824cuid xmlString: "+json);

            // An empty body returns at once with both fields set to "", before JSONObject is
            // built.
            if (json.isEmpty()){
                cuidInfo.setCuid("");
                cuidInfo.setMac0("");
                return cuidInfo;
            }

            JSONObject jsobj = new JSONObject(json);
            // Each key is read only if its name appears in the body. CUID is assigned before MAC0
            // is tried, so a failure on MAC0 still keeps the CUID.
            if (json.contains("CUID"))
                cuid = jsobj.getString("CUID");

            if (json.contains("MAC0"))
                MAC0 = jsobj.getString("MAC0");
        } catch (Exception e) {
            DebugLog.log(e);

        }
        // Any exception above leaves cuid and MAC0 at "", so callers always get a non-null info
        // object.
        cuidInfo.setCuid(cuid);
        cuidInfo.setMac0(MAC0);
        return cuidInfo;
    }

    @Override
    public String getMAC0BeforeLogin(QCL_Server server, String hostName, String portNum,QBW_CommandResultController cmd) throws Exception
    {

        String MAC = "";

        try
        {
            String url = "http://";
            if (server.getSSL().equals("0")) {
                url = "http://";
            } else {
                url = "https://";
            }
            // This uses filemanager/qsyncPrepare.cgi, not the qsync/qsyncsrvPrepare.cgi endpoint
            // used by getCuidBeforeLogin.
            String destUrl = url + QCL_BoxServerUtil.transferHostNameToIP(hostName) + ":" + portNum
                    + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" +
                    replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));
            DebugLog.log("destUrl: "+destUrl);
            String result = HttpRequestHelper.get(destUrl,server,cmd);
            // An empty response skips parsing and returns "". The contains() check avoids the
            // JSONException that getString throws for a missing key.
            if (!result.equals("")) {
                JSONObject jsonObject = new JSONObject(result);
                if (result.contains("MAC0")) {
                    MAC = jsonObject.getString("MAC0");
                    // MAC0 arrives as bare hex and is split into six pairs, e.g. "001122aabbcc"
                    // becomes "00:11:22:AA:BB:CC". The last pair is substring(10), so extra
                    // characters stay on it. A value shorter than 10 characters throws here, and
                    // the raw unformatted value is returned.
                    String a0 = MAC.substring(0,2);
                    String a1 = MAC.substring(2,4);
                    String b0 = MAC.substring(4,6);
                    String b1 = MAC.substring(6,8);
                    String c0 = MAC.substring(8,10);
                    String c1 = MAC.substring(10);
                    StringBuilder macSB = new StringBuilder();
                    macSB.append(a0);
                    macSB.append(":");
                    macSB.append(a1);
                    macSB.append(":");
                    macSB.append(b0);
                    macSB.append(":");
                    macSB.append(b1);
                    macSB.append(":");
                    macSB.append(c0);
                    macSB.append(":");
                    macSB.append(c1);

                    MAC = macSB.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
            // Every failure is caught here, so callers get "" or the raw MAC0 despite the throws
            // clause.
            e.printStackTrace();
        }

        return MAC;
    }

    public int createAlbum(PhotoAlbumData photoAlbumData, AlbumConfig config,QtsHttpCancelController controller) throws QtsHttpParameterInvalidException {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        // The PhotoStation client is stored on the acquired session under this key. Without it the
        // call returns -2 and no request is made.
        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                PhotoAlbumData albumData = photoStation.createNewAlbum(config, controller);
                // Results are copied into the caller's object, which must not be null.
                photoAlbumData.set(albumData);

                // An error code of 1 from the command result controller counts as success. Any
                // other code gives -1, even though the album data was already copied into
                // photoAlbumData.
                int errorCode = controller.getCommandResultController().getErrorCode();
                if( errorCode == 1)
                    mRet = 0;
                else
                    mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int createShareLinkAlbum(PhotoAlbumData photoAlbumData, AlbumConfig config,QtsHttpCancelController controller) throws QtsHttpParameterInvalidException {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                PhotoAlbumData albumData = photoStation.createShareLinkAlbum(config, controller);
                photoAlbumData.set(albumData);

                // An error code of 1 counts as success, the same as in createAlbum.
                int errorCode = controller.getCommandResultController().getErrorCode();
                if( errorCode == 1)
                    mRet = 0;
                else
                    mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int addPhotosToAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // The request is sent only when the session firmware passes validNASFWversion
                // against "4.0.0". Otherwise the result is -2. A completed call leaves 0, because
                // its own result is not checked.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.addPhotosToAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int addVideosToAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate and result codes as addPhotosToAlbum.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.addVideosToAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int deletePhotosFromAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate. The photo list argument is not passed on to the request.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deletePhotosFromAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int deleteVideosFromAlbum(PhotoListData photoListData, AddMediaToAlbumConfig config, String shareUrl,QtsHttpCancelController controller) {
        mRet = 0;
        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate. The photo list argument is not passed on to the request.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteVideosFromAlbum(config, shareUrl, controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    public int deleteFile(PhotoListData photoListData,String folderPath, String name,QtsHttpCancelController controller){

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate. A completed call returns 0 whatever the server reports.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteFile(folderPath,name,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int editTitle(String folder, String video, String photoTitle,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // The V2 call takes the title before the video argument, the reverse of this
                // method's parameter order.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editTitleV2(folder,photoTitle,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int editRating(String folder, String video, String rating,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // The V2 call takes the rating before the video argument, the reverse of this
                // method's parameter order.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editRatingV2(folder,rating,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int editDescription(String folder, String video, String description,String username,QtsHttpCancelController controller) {

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // The username parameter is not passed on. The V2 call takes the description
                // before the video argument.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.editDescriptionV2(folder,description,video,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int editTag(String folder, String video, String tag, boolean isUTF8,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                {
                    // Unlike the other edits, the boolean result of the V2 call decides between 0
                    // and -1.
                    if(photoStation.editTagV2(folder,tag,video,isUTF8,controller))
                        mRet = 0;
                    else
                        mRet = -1;
                }
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;
        return mRet;
    }

    public int editColorLabel(String folder, String video, String color,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Only a false result from the V2 call sets -1. The video argument is passed after
                // the color.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    if(!photoStation.editColorLabelV2(folder,color,video,controller))
                        mRet = -1;
            } catch (Exception littleException) {
                littleException.printStackTrace();
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int removeVideoFromAlbum(PhotoListData photoListData,String albumName, String videoPath, String folderPath,QtsHttpCancelController controller) {
        mRet = 0;
        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate and -1 on exception as the other album calls.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeVideoFromAlbum(albumName,videoPath,folderPath,controller);
                else
                    mRet = -2;

            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int removeFileFromAlbum(PhotoListData photoListData,String albumName, String filePath, String folderPath,QtsHttpCancelController controller) {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate and -1 on exception as the other album calls.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeFileFromAlbum(albumName,filePath,folderPath,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int removeAlbum(PhotoListData photoListData, String name, String source, String folderPath,QtsHttpCancelController controller)
    {
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate. The name, source and folder path are passed through
                // unchanged.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.removeAlbum(name,source,folderPath,controller);
                else
                    mRet = -2;

            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int deleteVideo(PhotoListData photoListData,String folderPath, String name,QtsHttpCancelController controller){
        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // Same firmware gate as deleteFile. A completed call returns 0.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.deleteVideo(folderPath,name,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }

    public int cleanFile(PhotoListData photoListData, int list_Type,String server_Path,QtsHttpCancelController controller){

        mRet = 0;

        QBW_CommandResultController resultController = controller.getCommandResultController();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);

        PhotoStation photoStation = (PhotoStation) session.getExtraInfo("PhotoStation");
        if ( photoStation != null ) {
            try {
                // list_Type and server_Path are passed through unchanged behind the same firmware
                // gate.
                if( QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion()))
                    photoStation.cleanFile(list_Type,server_Path,controller);
                else
                    mRet = -2;
            } catch (Exception littleException) {
                littleException.printStackTrace();
                mRet = -1;
            }
        }
        else
            mRet = -2;

        return mRet;
    }
}
