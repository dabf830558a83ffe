/*
 * Static helpers that turn file-manager actions (create folder, delete, copy, move, existence
 * check, download) into HTTP requests against the server described by a QCL_Session, plus small
 * list filters and a subtitle download. Each request method URL-encodes its path arguments and
 * passes them through replaceBlank. It uses the Qsync session id when that is non-empty and the
 * plain id otherwise, sends the call through QCL_HttpRequestUtil, HttpRequestHelper or a raw
 * connection, and reports exceptions by posting a Message with the response text to an optional
 * Handler. The two download methods share the static isloading flag, which the caller sets to keep
 * a transfer running, and write a percentage into progressTemp that getProgress exposes.
 * getDomainList and getDomainListEX read access addresses out of the server's XML reply obtained
 * through getRequest.
 */
package com.zendavel.qphoto.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.HttpRequestHelper;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HttpRequestUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the cancel flag and the progress value are shared by every caller in
 * the process.
 */
public class ListController {

    /**
     * Download loops keep copying only while this is true. A caller sets it true before
     * downloadFilefromServer or downloadSubtitlefromServer, and setting it false stops them at the
     * next 8192-byte chunk, after which they return null.
     */
    public static boolean isloading = false;

    /**
     * Integer percentage written by both download loops, reset to 0 when each download starts, and
     * read through getProgress.
     */
    private static int progressTemp;
    /**
     * Compared against session.getSSL() to decide whether getRequest and
     * downloadSubtitlefromServer open an HttpsURLConnection. It matches the scheme prefix that the
     * other methods put in front of the host when they build URLs.
     */
    private static final String SSLON = "https://";
    /**
     * Lower-cased marker that getDomainList looks for, in any letter case, to place an address in
     * the second slot of its result.
     */
    public static final String MYCLOUDNAS_LOWER_CASE = "mycloudnas";

    /**
     * Keeps, in input order, each item whose getType() equals MimeHelper.PHOTO_TYPE. The input
     * list is left as it is, and a new list is returned, empty when nothing matches.
     */
    public static ArrayList<FileItem> getPhotoList(ArrayList<FileItem> in) {
        ArrayList<FileItem> out = new ArrayList<FileItem>();

        Iterator<FileItem> iterator = in.iterator();

        while (iterator.hasNext()) {
            FileItem item = iterator.next();

            // Exact, case-sensitive string comparison against the photo type constant.
            if (item.getType().equals(MimeHelper.PHOTO_TYPE))
                out.add(item);
        }

        return out;
    }

    /**
     * @brief Generate mediafile list
     * @param in input file list.
     * @param type file type to keep, e.g. image or video
     * @return mediafile list
     * */
    public static ArrayList<FileItem> getMediaFileList(ArrayList<FileItem> in, String type) {
        ArrayList<FileItem> out = new ArrayList<FileItem>();

        // A null or empty type returns an empty list at once, so the input is only traversed for a
        // real type.
        if (type == null || type.equals(""))
            return out;

        Iterator<FileItem> iterator = in.iterator();

        while (iterator.hasNext()) {
            FileItem item = iterator.next();

            // Exact, case-sensitive match against the item's type string; the input order is kept.
            if (item.getType().equals(type))
                out.add(item);
        }

        return out;
    }

    /**
     * @brief filter the file type.
     * @param fileName: file name with extension
     * @return audio, video, image, document or an empty string
     */
    public static String filterType(String fileName)
    {
        // The empty string is the result when no table knows the name.
        String ret = "";

        // The argument is used directly as the key in each table, and the tables are checked in
        // the order audio, video, image, document. A key found in more than one table therefore
        // gets the first label, and a key present only in PHOTO_TYPE_LIST yields "image".
        if(MimeHelper.AUDIO_TYPE_LIST.get(fileName) != null)
            ret = "audio";
        else if(MimeHelper.VIDEO_TYPE_LIST.get(fileName) != null)
            ret = "video";
        else if(MimeHelper.PHOTO_TYPE_LIST.get(fileName) != null)
            ret = "image";
        else if(MimeHelper.DOCUMENT_TYPE_LIST.get(fileName) != null)
            ret = "document";

        return ret;
    }

    /**
     * Status values. addFolder returns the raw "status" field of the server's JSON reply, so
     * callers compare its result with these. It also returns 0 when there was no reply or an
     * exception occurred.
     */
    public static final int ResponseStatusFailure = 0;
    public static final int ResponseStatusSuccess = 1;
    public static final int ResponseStatusAuthFail = 3;
    public static final int ResponseStatusFileExists = 2;
    public static final int ResponseStatusNeedCheck = 15;
    public static final int ResponseStatusPermissionDenied = 4;
    public static final int ResponseStatusFileNotExist = 5;
    public static final int ResponseStatusFileExtracting = 6;
    public static final int ResponseStatusFileIOError = 7;
    public static final int ResponseStatusWFMClose = 8;
    public static final int ResponseStatusQuotaLimitExceeded = 9;
    public static final int ResponseStatusDenySource = 10;
    public static final int ResponseStatusDenyDest = 11;
    public static final int ResponseStatusMountIllegalName = 12;
    public static final int ResponseStatusMountExceedMax = 13;
    public static final int ResponseStatusExceedShareMax = 14;


    /**
     * Two further codes set apart from the status values above, outside their range.
     */
    public static final int ResponseStatusAjaxFail = 91;
    public static final int ResponseStatusEmptyResponse = 92;

    /**
     * Sends a createdir GET request and returns the integer status parsed from the JSON reply. It
     * returns 0 when the reply is null or empty, and also 0 after any exception, which is
     * additionally posted to hookedHandler.
     */
    public static int addFolder(QCL_Session session, String destPath, String folder_name, Handler hookedHandler)
    {
        String strResult = "";
        int result = 0;

        try {
            // URLEncoder turns spaces into "+", which replaceBlank rewrites as "%20". For example,
            // "/Multimedia/New Album" becomes "%2FMultimedia%2FNew%20Album".
            String tempDestPath = URLEncoder.encode(destPath, "UTF-8");
            tempDestPath = replaceBlank(tempDestPath);

            String tempFolderName = URLEncoder.encode(folder_name, "UTF-8");
            tempFolderName = replaceBlank(tempFolderName);

            // The Qsync session id takes precedence whenever it is non-empty; otherwise the
            // ordinary sid is used. getSSL(), host and getPort() are concatenated with no
            // separator added here.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=createdir&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid())+ "&dest_folder="+tempFolderName+"&dest_path="+tempDestPath;
            strResult = QCL_HttpRequestUtil.getURLResponse(destUrl);

            DebugLog.log("path: " + destPath);
            DebugLog.log("encodedPath: " + tempDestPath);
            DebugLog.log("name: " + folder_name);
            DebugLog.log("encodedName: " + tempFolderName);
            DebugLog.log("destUrl: " + destUrl);
            DebugLog.log("response: " + strResult);

			// An empty reply leaves result at 0. A reply that is not JSON, or has no "status",
			// throws and goes to the catch below.
			if(strResult != null && strResult.length() > 0) {
				JSONObject jsonObject = new JSONObject(strResult);
				result = jsonObject.getInt("status");
			}
        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
		}
        return result;
    }

    /**
     * Sends a delete GET request for one entry inside parentPath. The reply is only logged, so
     * callers learn of problems only through the Message posted to hookedHandler on an exception,
     * not through a failure status in the reply.
     */
    public static void deletePath(QCL_Session session, String parentPath, String deletePath, Handler hookedHandler) {
        String strResult = "";

        try{
            String tempParentPath = URLEncoder.encode(parentPath, "UTF-8");
            tempParentPath = replaceBlank(tempParentPath);

            String tempDeletePath = URLEncoder.encode(deletePath, "UTF-8");
            tempDeletePath = replaceBlank(tempDeletePath);

            // file_total is fixed at 1 and the single name travels in file_name.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid())+ "&path="+tempParentPath+"&file_total=1&file_name="+tempDeletePath;
            strResult = QCL_HttpRequestUtil.getURLResponse(destUrl);

            Log.i("ListController::deleteFolder()", "path: " + parentPath);
            Log.i("ListController::deleteFolder()", "encodedPath: " + tempParentPath);
            Log.i("ListController::deleteFolder()", "name: " + deletePath);
            Log.i("ListController::deleteFolder()", "encodedName: " + tempDeletePath);
            Log.i("ListController::deleteFolder()", "destUrl: " + destUrl);
            Log.i("ListController::deleteFolder()", "response: " + strResult);

        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    // Here the caught exception itself is placed in obj, where the sibling methods
                    // wrap it in a new Exception.
                    m.obj = (Object)(e);
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Deletes several entries of one folder in a single POST, sending the first file_total names
     * of fileList. file_total must be at least 1 and no larger than fileList.size(); otherwise get
     * throws and the exception is posted to hookedHandler.
     */
    public static void multiDelete(QCL_Session session, String parentPath, ArrayList<String> fileList, int file_total, Handler hookedHandler) {
        String strResult = "";

        try{
            String tempParentPath = URLEncoder.encode(parentPath, "UTF-8");
            tempParentPath = replaceBlank(tempParentPath);

            // The first name is added without a leading "&" so the loop can prefix every later
            // one. For example, names "a b.jpg" and "c.jpg" with file_total 2 give
            // "file_name=a%20b.jpg&file_name=c.jpg".
            String strFileName = "file_name=" + replaceBlank(URLEncoder.encode(fileList.get(0), "UTF-8"));

            // The loop starts at 1 because index 0 is already in strFileName.
            for(int index=1; index < file_total ; index++) {
                strFileName += "&file_name=" + replaceBlank(URLEncoder.encode(fileList.get(index), "UTF-8"));
                Log.i("ListController::multiDelete()", "name: " + fileList.get(index));
                Log.i("ListController::multiDelete()", "encodedName: " + replaceBlank(URLEncoder.encode(fileList.get(index), "UTF-8")));
            }

            Log.i("ListController::multiDelete()", "path: " + parentPath);
            Log.i("ListController::multiDelete()", "encodedPath: " + tempParentPath);
            Log.i("ListController::multiDelete()", "encodedFileName: " + strFileName);

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    +"/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid());
            // Only func and sid stay in the URL. Path, count and names go in the body, whose
            // leading "&" is passed on to HttpRequestHelper.post as it stands.
            strResult = HttpRequestHelper.post(destUrl, session, "&path="+tempParentPath+"&file_total="+file_total+"&"+strFileName);
            Log.i("ListController::multiDelete()", "destUrl: " + destUrl);
            Log.i("ListController::multiDelete()", "response: " + strResult);

        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Copies one entry, the name folderName inside sourcePath, into destPath with a GET request.
     * The conflict mode comes from SystemConfig.MOVE_WRITE_RULE, and the reply is only logged.
     */
    public static void copyFile(QCL_Session session, String sourcePath, String folderName, String destPath, Handler hookedHandler) {
        String strResult = "";

        try {
            // parentPath, source path,
            // Folder Name , File name
            // destPath, dest path
            String tmpSourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            tmpSourcePath = replaceBlank(tmpSourcePath);

            String tmpFolderName = URLEncoder.encode(folderName, "UTF-8");
            tmpFolderName = replaceBlank(tmpFolderName);

            String tmpDestPath = URLEncoder.encode(destPath, "UTF-8");
            tmpDestPath = replaceBlank(tmpDestPath);

            // source_total is 1 to match the single source_file value.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=copy&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid())+ "&source_file="+tmpFolderName+"&source_total=1&source_path="+tmpSourcePath
                    + "&dest_path="+tmpDestPath+ "&mode="+SystemConfig.MOVE_WRITE_RULE;
            strResult = QCL_HttpRequestUtil.getURLResponse(destUrl);

            Log.i("ListController::copyFile()", "path: " + sourcePath);
            Log.i("ListController::copyFile()", "encodedPath: " + tmpSourcePath);
            Log.i("ListController::copyFile()", "name: " + folderName);
            Log.i("ListController::copyFile()", "encodedName: " + tmpFolderName);
            Log.i("ListController::copyFile()", "dest_path: " + destPath);
            Log.i("ListController::copyFile()", "encodedDestPath: " + tmpDestPath);
            Log.i("ListController::copyFile()", "destUrl: " + destUrl);
            Log.i("ListController::copyFile()", "response: " + strResult);

        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Batch counterpart of copyFile that sends repeated source_file parameters in a POST body
     * together with source_total. The same rules for file_total and fileList apply as in
     * multiDelete.
     */
    public static void multiCopy(QCL_Session session, String sourcePath, ArrayList<String> fileList, int file_total, String destPath, Handler hookedHandler) {
        String strResult = "";

        try{
            String tmpSourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            tmpSourcePath = replaceBlank(tmpSourcePath);

            String tmpDestPath = URLEncoder.encode(destPath, "UTF-8");
            tmpDestPath = replaceBlank(tmpDestPath);

            // For example, fileList ["x.jpg","y y.jpg"] with file_total 2 gives
            // "source_file=x.jpg&source_file=y%20y.jpg".
            String strfileName = "source_file="+ replaceBlank(URLEncoder.encode(fileList.get(0), "UTF-8"));
            for(int i=1; i < file_total;i++){
                strfileName +="&source_file="+ replaceBlank(URLEncoder.encode(fileList.get(i), "UTF-8"));
            }

            DebugLog.log("encodedFileName: "+strfileName);
            DebugLog.log("encodedFileName.length(): "+strfileName.length());

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=copy&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid());

            // The body begins with "&" and holds the names, count, source folder, destination and
            // conflict mode, leaving only func and sid in the URL.
            String post_data = "&"+ strfileName +"&source_total="+file_total+"&source_path="+ tmpSourcePath
                    + "&dest_path="+tmpDestPath
                    + "&mode="+SystemConfig.MOVE_WRITE_RULE;

            DebugLog.log("destUrl: "+destUrl);
            DebugLog.log("destUrl.length(): "+destUrl.length());
            strResult = HttpRequestHelper.post(destUrl, session, post_data);
            Log.i("ListController::multiCopy()", "destUrl: " + destUrl);
            Log.i("ListController::multiCopy()", "response: " + strResult);

        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Moves one entry with a POST. It returns 0 whether the move succeeded, failed on the server
     * or threw, so the return value carries no status and errors surface only through
     * hookedHandler.
     */
    public static int moveFile(QCL_Session session, String sourcePath, String folderName, String destPath, Handler hookedHandler){
        String strResult = "";

        try {
            // parentPath, source path,
            // Folder Name , File name
            // destPath, dest path
            String tmpSourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            tmpSourcePath = replaceBlank(tmpSourcePath);

            String tmpFolderName = URLEncoder.encode(folderName, "UTF-8");
            tmpFolderName = replaceBlank(tmpFolderName);

            String tmpDestPath = URLEncoder.encode(destPath, "UTF-8");
            tmpDestPath = replaceBlank(tmpDestPath);

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=move&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid());
            // Unlike copyFile, the parameters go in the POST body rather than the query string.
            String postData = "&source_file="+tmpFolderName+"&source_total=1&source_path="+tmpSourcePath + "&dest_path="+tmpDestPath+ "&mode="+SystemConfig.MOVE_WRITE_RULE;

            DebugLog.log("destUrl: " + destUrl + ", postData: " + postData);
            strResult = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("response: " + strResult);
        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
        return 0;
    }

    /**
     * Batch move built like multiCopy, with func=move. sossourcePathrce is the folder that holds
     * every name in fileList, and file_total names are taken from the start of the list.
     */
    public static void multiMove(QCL_Session session, String sossourcePathrce, ArrayList<String> fileList, int file_total, String destPath, Handler hookedHandler){
        String strResult = "";

        try{
            String tmpSourcePath = URLEncoder.encode(sossourcePathrce, "UTF-8");
            tmpSourcePath = replaceBlank(tmpSourcePath);

            String tmpDestPath = URLEncoder.encode(destPath, "UTF-8");
            tmpDestPath = replaceBlank(tmpDestPath);

            // The first name has no leading "&"; each later one gets "&source_file=" prepended in
            // the loop.
            String strFolderName = "source_file="+ replaceBlank(URLEncoder.encode(fileList.get(0), "UTF-8"));
            for(int i=1; i < file_total;i++){
                strFolderName +="&source_file="+ replaceBlank(URLEncoder.encode(fileList.get(i), "UTF-8"));
                Log.i("ListController::multiMove()" +" "+i, "name: " + fileList.get(i));
                Log.i("ListController::multiMove()" +" "+i, "encodedName: " + replaceBlank(URLEncoder.encode(fileList.get(i), "UTF-8")));
            }

            Log.i("ListController::multiMove() ", "encodedFileName: " + strFolderName);

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=move&sid="
                    + (session.getQsyncSid().isEmpty()?session.getSid():session.getQsyncSid());

            // The same body layout as multiCopy, so source_total must equal the number of
            // source_file entries built above.
            String post_data = "&"+ strFolderName +"&source_total="+file_total+"&source_path="+ tmpSourcePath
                    + "&dest_path="+tmpDestPath
                    + "&mode="+SystemConfig.MOVE_WRITE_RULE;

            strResult = HttpRequestHelper.post(destUrl, session, post_data);
            Log.i("ListController::multiMove()", "destUrl: " + destUrl);
            Log.i("ListController::multiMove()", "response: " + strResult);

        }catch(Exception e) {
            e.printStackTrace();
            if (hookedHandler != null)
            {
                Message m = Message.obtain();
                if (m != null) {
                    Bundle b = new Bundle();
                    b.putString("response", strResult);
                    m.obj = (Object)(new Exception(e));
                    m.setData(b);
                    hookedHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Asks the server for stat information on the local file's name inside remoteFilePath. It
     * returns true only when some returned entry has a modification time that is neither empty nor
     * "0"; any failure, including a missing "datas" field, yields false.
     */
    public static boolean checkUploadFileExistOnNAS(QCL_Session session, String localFilePath, String remoteFilePath){
        try {
            // Only the name component of the local path is used, so the local file need not exist.
            File file = new File(localFilePath);
            String tmpDestPath = URLEncoder.encode(remoteFilePath, "UTF-8");
            tmpDestPath = replaceBlank(tmpDestPath);
            String tmpFolderName = URLEncoder.encode(file.getName(), "UTF-8");
            tmpFolderName = replaceBlank(tmpFolderName);

            // The stat call uses file_total 1, with path holding the remote folder and file_name
            // the local name.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/filemanager/utilRequest.cgi?func=stat&sid="
                    + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
                    + "&file_total=1&path=" + tmpDestPath + "&file_name=" + tmpFolderName;
            DebugLog.log("destUrl: " + destUrl);

            String response = HttpRequestHelper.get(destUrl, session);
            DebugLog.log("response: " + response);

            // A reply without the text "epochmt" is treated as "not present" without being parsed.
            if (response.contains("epochmt")) {
                JSONObject jObject = new JSONObject(response);
                JSONArray jsonarray = new JSONArray(jObject.getString("datas").toString());

                for (int i = 0; i < jsonarray.length(); i++) {
                    String modified_time = jsonarray.getJSONObject(i).getString("epochmt");
                    // For example, an entry with epochmt "12345" makes the method return true,
                    // while "0" or "" is skipped and the next entry checked.
                    if (!modified_time.equals("") && !modified_time.equals("0")) {
                        return true;
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the access list XML and fills a QCL_DomainIPList. It returns null when the reply is
     * empty or an exception occurs before the object is created, and an unfilled object when the
     * reply's status is not 0.
     */
    public static QCL_DomainIPList getDomainListEX(QCL_Session session, QBW_CommandResultController controller){
        QCL_DomainIPList domainIPList = null;
        ArrayList<String> tempList = null;
        try{
            // The scheme here comes from the server's SSL setting being "1", not from
            // session.getSSL().
            String ssl = "http";
            if(session.getServer().getSSL().equals("1")) //ssl
                ssl = "https";

            // getPortInt fills the %s here, unlike the concatenated getPort used by the
            // file-manager calls.
            String destUrl = ssl+ String.format("://%s:%s/photo/api/utility.php?a=getAccessList&sid=%s&from=gphone", session.getServerHost(), session.getPortInt(), session.getSid());
            DebugLog.log("[Qphoto]---destUrl:"+destUrl);
            String xmlString = getRequest(destUrl, session, controller);
            DebugLog.log("xmlString: "+xmlString);
            // getRequest returns "" on failure, so this also skips parsing after a connection
            // error.
            if(xmlString.length() > 0) {
                QCL_CommonFunctions cf = new QCL_CommonFunctions(xmlString.toString());
                domainIPList = new QCL_DomainIPList();
                // A missing or non-numeric status makes parseInt throw. The exception is printed
                // and the object built so far is returned.
                if (Integer.parseInt(cf.getTagValue("status")) == 0) { // success
                    String lanIPs = cf.getTagValue("LANIP_LIST");
                    if(!lanIPs.isEmpty()){
                        String[] tempLanIPs = lanIPs.split(",");
                        if(tempLanIPs != null){
                            tempList = new ArrayList<String>(Arrays.asList(tempLanIPs));
                            domainIPList.setLanIPs(tempList);
                        }
                    }
                    else{
                        String lanIP = cf.getTagValue("LANIP");
                        tempList = new ArrayList<>();
                        tempList.add(lanIP);
                        domainIPList.setLanIPs(tempList);
                    }
                    // The inner and external port tags are stored as read, with no null check.
                    domainIPList.setInnerPort(cf.getTagValue("INNERPORT"));
                    domainIPList.setInnerPortSsl(cf.getTagValue("INNERPORT_SSL"));
                    String mycloud_domain = cf.getTagValue("MyCloudNAS");
                    if(mycloud_domain != null) {
                        domainIPList.setMyCloudNas(mycloud_domain);
                    }
                    String ddns_domain = cf.getTagValue("CloudLink");
                    if(ddns_domain != null) {
                        domainIPList.setCloudLink(ddns_domain);
                    }
                    String externalIP = cf.getTagValue("EXTIP");
                    if(externalIP != null){
                        domainIPList.setExtIP(externalIP);
                    }
                    domainIPList.setExternalPort(cf.getTagValue("EXTPORT"));
                    domainIPList.setExternalPortSsl(cf.getTagValue("EXTPORT_SSL"));

                    // DDNS may hold several comma-separated names, and empty pieces are dropped,
                    // so "a.example,,b.example" yields two entries.
                    String ddnsList = cf.getTagValue("DDNS");
                    if(ddnsList != null) {
                        String[] cmdarry = ddnsList.split(",");
                        if(cmdarry != null && cmdarry.length >0) {
                            ArrayList<String> ddns = new ArrayList<String>(cmdarry.length);
                            for (String ddnsTemp: cmdarry) {
                                if(!ddnsTemp.isEmpty())
                                    ddns.add(ddnsTemp);
                            }
                            domainIPList.setDdnsList(ddns);
                        }
                        else
                        {
                            // split returns an empty array only when the text consists of commas
                            // alone, such as ","; only then is the raw text stored through
                            // setDDNS.
                            domainIPList.setDDNS(ddnsList);
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return domainIPList;

    }

    // access_list ordering: lan, MyCloudNAS, DDNS/Cloud link, External IP, external port
    public static String[] getDomainList(QCL_Session session, QBW_CommandResultController controller){
        // Five fixed slots in the order given in the comment above. A slot stays "" when its value
        // is not found, and the array is returned even after an exception, holding whatever was
        // filled in.
        String[] access_list = new String[]{"","","","",""};//lan, MyCloudNAS, DDNS/Cloud link, External IP, external port

        try{
            QCL_Server server = session.getServer();
            String ssl = "http";
            if(server.getSSL().equals("1")) //ssl
                ssl = "https";

            // Servers whose firmware validNASFWversion accepts against "4.0.0" use one
            // getAccessList call; others go through the two tool_api calls below.
            if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", server.getFWversion())){
                String destUrl = ssl+ String.format("://%s:%s/photo/api/utility.php?a=getAccessList&sid=%s&from=gphone", session.getServerHost(), session.getPortInt(), session.getSid());
                DebugLog.log("destUrl: "+destUrl);
                String xmlString = getRequest(destUrl, session, controller);
                DebugLog.log("xmlString: "+xmlString);
                if(xmlString.length() > 0) {
                    QCL_CommonFunctions cf = new QCL_CommonFunctions(xmlString.toString());
                    // Status 0 means success on this endpoint, whereas the tool_api endpoints
                    // below signal success with 1.
                    if (Integer.parseInt(cf.getTagValue("status")) == 0) { // success
                        String lanIP = cf.getTagValue("LANIP");
                        if(lanIP != null)
                            access_list[0] = lanIP;

                        String mycloud_domain = cf.getTagValue("MyCloudNAS");
                        if(mycloud_domain != null) {
                            access_list[1] = mycloud_domain;
                        }

                        String ddns_domain = cf.getTagValue("DDNS");
                        if(ddns_domain != null){
                            access_list[2] = ddns_domain;
                        }

                        String externalIP = cf.getTagValue("EXTIP");
                        if(externalIP != null){
                            access_list[3] = externalIP;
                        }

                        String extPort = cf.getTagValue("EXTPORT");
                        if(extPort != null)
                            access_list[4] = extPort;
                    }
                }
            }
            else{
                // First tool_api call: the "ip" tag of get_external_ip goes to slot 2.
                String destUrl = ssl+ String.format("://%s:%s/photostation/api/tool_api.php?act=get_external_ip&sid=%s&from=gphone", session.getServerHost(), session.getPortInt(), session.getSid());
                DebugLog.log("destUrl: "+destUrl);
                String xmlString = getRequest(destUrl, session, controller);
                if(xmlString.length() > 0) {
                    QCL_CommonFunctions cf = new QCL_CommonFunctions(xmlString.toString());
                    if (Integer.parseInt(cf.getTagValue("status")) == 1) { // success
                        String ddns_domain = cf.getTagValue("ip");
                        if(ddns_domain != null) {
                            access_list[2] = ddns_domain;
                        }
                    }
                }
                // Second tool_api call: up to three "ip" tags from get_ip_list are classified one
                // by one, and a later tag overwrites a slot set by an earlier one.
                destUrl = ssl+ String.format("://%s:%s/photostation/api/tool_api.php?act=get_ip_list&sid=%s&from=gphone", session.getServerHost(), session.getPortInt(), session.getSid());
                DebugLog.log("destUrl: "+destUrl);
                xmlString = getRequest(destUrl, session, controller);
                if(xmlString.length() > 0) {
                    QCL_CommonFunctions cf = new QCL_CommonFunctions(xmlString.toString());
                    if (Integer.parseInt(cf.getTagValue("status")) == 1) { // success
                        String ip_list = cf.getTagValue("ip");
                        if(ip_list != null && ip_list.toLowerCase().contains(MYCLOUDNAS_LOWER_CASE)){
                            access_list[1] = ip_list;
                        }
                        else if(!checkIsLanIP(ip_list)){
                            access_list[2] = ip_list;
                        }
                        else{
                            if(!ip_list.equals(access_list[2]))
                                access_list[0] = ip_list;
                        }

                        // The second "ip" tag, read by index 1, goes through the same rules.
                        ip_list = cf.getTagValueByIndex("ip",1);
                        if(ip_list != null && ip_list.toLowerCase().contains(MYCLOUDNAS_LOWER_CASE)){
                            access_list[1] = ip_list;
                        }
                        else if(!checkIsLanIP(ip_list)){
                            access_list[2] = ip_list;
                        }
                        else{
                            if(!ip_list.equals(access_list[2]))
                                access_list[0] = ip_list;
                        }

                        // The third "ip" tag, read by index 2, goes through the same rules once
                        // more.
                        ip_list = cf.getTagValueByIndex("ip",2);
                        if(ip_list != null && ip_list.toLowerCase().contains(MYCLOUDNAS_LOWER_CASE)){
                            access_list[1] = ip_list;
                        }
                        else if(!checkIsLanIP(ip_list)){
                            access_list[2] = ip_list;
                        }
                        else{
                            if(!ip_list.equals(access_list[2]))
                                access_list[0] = ip_list;
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return access_list;
    }

    public static boolean checkIsLanIP(String ip){
        // split takes a regular expression, hence the escaped dot.
        String[] split = ip.split("\\.");
        // split never returns null. Length 0 happens for input made only of dots, such as "..",
        // which returns false.
        if(split!=null && split.length > 0){
            for(int i=0; i < split.length;i++){
                String temp_str = split[i];
                if(temp_str!=null && temp_str.length()!=0) {
                    for(int j=0;j<temp_str.length();j++){
                        if(!Character.isDigit(temp_str.charAt(j)))
                            return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Performs a GET and returns the body with "\n" after each line, or "" when the request fails
     * before reading starts. Connect and read timeouts are 10 s and 15 s on both paths.
     */
    public static String getRequest(String destUrl, QCL_Session session, QBW_CommandResultController controller){
        StringBuilder stringBuilder = null;
        BufferedReader reader = null;
        try {
            // HTTPS is chosen by comparing the session's scheme prefix with SSLON. Only on that
            // path are the server's id and certificate setting applied through
            // CommonResource.setConnectionInfo.
            if(session.getSSL().equals(SSLON)) {
                URL url = new URL(destUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if(session.getServer() !=null)
                    CommonResource.setConnectionInfo(connection,session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(),null);
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.connect();

                // The open connection is handed to controller after connect and before the body is
                // read.
                if(null != controller)
                    controller.setHttpUrlConnection(connection);

                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
            }
            else {
                URL url = new URL(destUrl);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();

                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.connect();
                // getResponseCode waits for the response. An HTTP error status makes
                // getInputStream below throw, which ends in the "" result.
                DebugLog.log("Connection_response_code"+ connection.getResponseCode());

                if(null != controller)
                    controller.setHttpUrlConnection(connection);

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            stringBuilder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            // Closed here on success; closeQuietly in the finally block covers the failure paths
            // and tolerates a second close.
            reader.close();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }

        // A failure part way through reading leaves the lines read so far in the result.
        return (stringBuilder != null?stringBuilder.toString():"");
    }

    /**
     * Returns the shared percentage written by whichever download ran last.
     */
    public static int getProgress() {
        return progressTemp;
    }

    /**
     * Downloads targetItem from the folder CommonResource.getCurrentFolderPath() into a tmp folder
     * on external storage and returns that file. A file already present there is returned at once
     * without any request. The method returns null on cancellation, on a name that resolves
     * outside the folder, or on failure.
     */
    public static File downloadFilefromServer(QCL_Session session, FileItem targetItem){

        // The item name becomes part of the path, so a name with ".." segments could point outside
        // tempDir; isInsideFolder below rejects such names.
        File tmpDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qphoto/tmp/" + targetItem.getName());
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qphoto/tmp/");
        InputStream inputStream = null;
        FileOutputStream output_stream = null;
        HttpURLConnection conn = null;
        // Set once a new file is created and cleared only after a complete download, so the
        // finally block deletes any incomplete file.
        boolean partial = false;

        try {
            // Compared on canonical paths; a name "../x.jpg" resolves outside tempDir and returns
            // null before anything is created.
            if (!isInsideFolder(tempDir, tmpDestFile))
                return null;

            progressTemp = 0;
            String encodedName = URLEncoder.encode(tmpDestFile.getName(), "UTF-8");
            encodedName = replaceBlank(encodedName);

            String encodedPath = URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8");
            encodedPath = replaceBlank(encodedPath);

            // The folder is created before createNewFile so the new file has a parent.
            if (!tempDir.exists())
                tempDir.mkdir();

            // Existence alone decides: a file left by an earlier complete download is reused
            // whatever its size.
            if (!tmpDestFile.exists()) {
                tmpDestFile.createNewFile();
                partial = true;
                String destURL = session.getSSL() + session.getServerHost() + session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?";
                // This request uses session.getSid() only, not the Qsync id, and sends all
                // parameters in the body.
                String postData = "func=download"
                        + "&sid=" + session.getSid()
                        + "&isfolder=" + 0
                        + "&source_path=" + encodedPath
                        + "&source_file=" + encodedName
                        + "&source_total=" + 1;
                // The expected size from the list item drives the percentage. A non-numeric size
                // throws, and the new empty file is deleted in the finally block.
                float tmpFilesize = Float.parseFloat(targetItem.getSize());
                DebugLog.log("file length: "+tmpFilesize);

                // A null connection leaves inputStream null, so null is returned and the empty
                // file is deleted.
                conn = HttpRequestHelper.postAndGetConnection(destURL,session,postData);

                if(conn != null) {
                    inputStream = conn.getInputStream();
                }

                if (inputStream == null)
                    return null;

                output_stream = new FileOutputStream(tmpDestFile);
                float total = 0;
                int readSize = 0;
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                while ((readSize = inputStream.read(buf)) > 0) {
                    // On cancellation both streams are closed and the loop is left. isloading
                    // being false then leads to null, and the partial file is deleted.
                    if (!isloading) {
                        output_stream.close();
                        inputStream.close();
                        break;
                    }

                    output_stream.write(buf, 0, readSize);
                    total += readSize;
                    // For example, after 8192 of 16384 bytes progressTemp is 50.
                    progressTemp = (int) ((total / tmpFilesize) * 100);
                }
                if(isloading) {
                    output_stream.flush();
                    output_stream.close();
                }

                // Clearing partial keeps the finished file from being deleted in the finally
                // block.
                if (isloading) {
                    partial = false;
                    return tmpDestFile;
                }
                else
                    return null;
            }
            else{
                return tmpDestFile;
            }

        }catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // closeQuietly accepts streams that were already closed in the loop or above.
            closeQuietly(output_stream);
            closeQuietly(inputStream);
            if (conn != null)
                conn.disconnect();
            if (partial)
                tmpDestFile.delete();
        }
    }

    /**
     * Builds, without sending, a GET download URL for folderName in sourcePath, using the same sid
     * choice as the other calls. It returns "" if encoding fails.
     */
    public static String DownloadPath(QCL_Session session, String sourcePath, String folderName) {
        try {
            String tmpSourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            tmpSourcePath = replaceBlank(tmpSourcePath);

            String tmpFolderName = URLEncoder.encode(folderName, "UTF-8");
            tmpFolderName = replaceBlank(tmpFolderName);

            return session.getSSL() + session.getServerHost() + session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=download&sid="
                    + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) + "&isfolder=0&source_path="+tmpSourcePath
                    + "&source_file="+ tmpFolderName + "&source_total=1";
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Rewrites the "+" that URLEncoder uses for spaces as "%20". A literal plus was already
     * encoded as "%2B", so only spaces are affected, and a string without "+" is returned
     * unchanged.
     */
    public static String replaceBlank(String oldStr) {
        if(oldStr.contains("+"))
            return oldStr.replace("+", "%20");
        return oldStr;
    }

    /**
     * False only when the path is under "/home/.Qsync" and the name also starts with ".qsync"; any
     * other pair is accepted.
     */
    private static boolean validateFilename(String path, String name) {
        return !path.startsWith("/home/.Qsync") || !name.startsWith(".qsync");
    }

    /**
     * Null-tolerant close that prints an IOException instead of propagating it, for use in finally
     * blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appending the separator stops a sibling such as ".../tmpx/a" from matching base ".../tmp",
     * and the directory itself also fails, so only entries below it pass. Canonical paths resolve
     * ".." before the comparison.
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Fetches the caption for the media entry at seekPosition into a subtitle folder in the app
     * cache, named from the media file name plus ".srt". It returns the file, or null on
     * cancellation, a name outside the folder, or failure.
     */
    public static File downloadSubtitlefromServer(Context context, QCL_Session session, QCL_MediaEntry mFileItem, long seekPosition) {
        String subTitleName = MediaPlaybackUtils.getFileNameFilterExtension(mFileItem.getFileName()) + ".srt";
        DebugLog.log("[Qphoto]---downloadSubtitlefromServer subTitleName:"+subTitleName);
        // The external cache is preferred. The internal cache is the fallback when
        // getExternalCacheDir returns null because external storage is unavailable.
        File dataDir = context.getExternalCacheDir();
        if(dataDir == null)
            dataDir = context.getCacheDir();
        File tmpDestFile = new File(dataDir.getAbsolutePath() + "/subtitle/" + subTitleName);
        File tempDir = new File(dataDir.getAbsolutePath() + "/subtitle/");
        DebugLog.log("[Qphoto]---downloadSubtitlefromServer tempDir:"+tempDir.getAbsolutePath());
        InputStream inputStream = null;
        FileOutputStream output_stream = null;
        try {
            if (!isInsideFolder(tempDir, tmpDestFile))
                return null;

            progressTemp = 0;
            // Any earlier subtitle with the same name is removed, so each call downloads afresh.
            // Unlike downloadFilefromServer, no existing file is reused and an incomplete file is
            // not deleted on failure.
            if(tmpDestFile.exists())
                tmpDestFile.delete();

            if (!tempDir.exists())
                tempDir.mkdir();

            tmpDestFile.createNewFile();

            String ssl = "http";
            if(session.getServer().getSSL().equals("1")) //ssl
                ssl = "https";

            // seekPosition fills the %d as a long. The scheme follows the server's SSL setting,
            // while the connection type below follows session.getSSL().
            String destUrl = ssl+ String.format("://%s:%s/photo/api/video.php?a=caption&f=%s&ss=%d&sid=%s", session.getServerHost(), session.getPortInt(), mFileItem.getId(), seekPosition, session.getSid());
            DebugLog.log("[Qphoto]---downloadSubtitlefromServer destUrl:"+destUrl);
            float tmpFilesize = 0;
            HttpURLConnection conn = null;
            if(session.getSSL().equals(SSLON)) {
                URL url = new URL(destUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                if(session.getServer() !=null)
                    CommonResource.setConnectionInfo(connection,session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(),null);
                connection.setRequestProperty("User-Agent", "QNAP Qphoto for Android " + QphotoApplication.getVersion());
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                // Timeouts are 30 s to connect and 60 s to read, longer than those in getRequest.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);

                inputStream = connection.getInputStream();
                // getContentLength is -1 when the server sends no length; the value only feeds the
                // progress percentage.
                tmpFilesize = Float.parseFloat(String.valueOf(connection.getContentLength()));
            }
            else {
                 conn = (HttpURLConnection) new URL(destUrl).openConnection();
                conn.setRequestProperty("User-Agent", "QNAP Qphoto for Android " + QphotoApplication.getVersion());
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                DebugLog.log("Connection_response_code:"+ conn.getResponseCode());
                inputStream = conn.getInputStream();
                tmpFilesize = Float.parseFloat(String.valueOf(conn.getContentLength()));
            }

            if (inputStream == null)
                return null;

            output_stream = new FileOutputStream(tmpDestFile);
            float total = 0;
            int readSize = 0;
            byte[] buf = new byte[8192];
            while ((readSize = inputStream.read(buf)) > 0) {
                // The same cancellation rule as downloadFilefromServer applies: leave the loop and
                // return null, here keeping the partial file.
                if (!isloading) {
                    output_stream.close();
                    inputStream.close();
                    break;
                }

                output_stream.write(buf, 0, readSize);
                total += readSize;
                progressTemp = (int) ((total / tmpFilesize) * 100);
            }
            if(isloading) {
                output_stream.flush();
                output_stream.close();
            }

            DebugLog.log("[Qphoto]---downloadSubtitlefromServer()2 tempDestFile.lastModified():"+tmpDestFile.lastModified());
            if (isloading)
                return tmpDestFile;
            else
                return null;
        } catch (Exception e) {
            // The exception is logged and null returned; the finally block still closes both
            // streams.
            DebugLog.log(e);
            return null;
        } finally {
            closeQuietly(output_stream);
            closeQuietly(inputStream);
        }
    }

}
