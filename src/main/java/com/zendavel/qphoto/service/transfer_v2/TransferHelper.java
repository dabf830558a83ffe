/*
 * Gathers static helpers for the transfer code that share no state between calls. Some reach the
 * server side: they build a server controller to look up a device, or acquire a session through
 * the shared QBW_SessionManager. String helpers add, replace or strip a "-N" part number placed
 * just before a file extension. Others map a TransferTask to a status icon, filter tasks for the
 * album and menu shown in a PSPageWrapperEntry, and build a QCL_MediaEntry from a task's local
 * file. The last two read the Wi-Fi-only preference and count tasks in FileTransferDB.
 */
package com.zendavel.qphoto.service.transfer_v2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PathInfoWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.util.FileUtils;

public class TransferHelper {

    /**
     * A new controller is built on each call with "qhoto_db" and 4, and its lookup result is
     * returned as is.
     */
    public static QCL_Server getServerByID(Context context,String serverUniqueID){
        QCL_Server server = null;
        QBW_ServerController controller = new QBW_ServerController(context, "qhoto_db", 4);
        server = controller.getServer(serverUniqueID);
        return server;
    }

    public static QCL_Session getSession(Context context, QCL_Server server, boolean verifyOnly, QBW_CommandResultController commandResultController) {
        QCL_Session session = null;
        PhotoStationAPI authenticationHandler = new PhotoStationAPI(context, server);
        // The session config follows redirects and authenticates through a PhotoStationAPI bound
        // to this server.
        QBW_SessionManagerConfiguration clientConfiguration = new QBW_SessionManagerConfiguration.Builder(context).setSupportRedirect(true).setAuthenticationAPI(authenticationHandler).build();
        // This is set on the shared singleton before acquireSession so that it applies to this
        // acquisition; this method does not reset it afterwards.
        QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
        session = QBW_SessionManager.getSingletonObject().acquireSession(server, false, false, commandResultController,clientConfiguration);
        return session;
    }

    public static String getMimeType(String url)
    {
        String type = null;
        // Lower-casing first lets an extension such as JPG match MimeTypeMap's lower-case keys.
        // The type stays null when no mapping is found, and a null url throws.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.toLowerCase());

        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }

    /**
     * Removes the first "-N." part marker but keeps its dot, so "/sdcard/clip-2.mp4" gives
     * "/sdcard/clip.mp4"; a path with no marker gives "", not the input.
     */
    final public static String getMergeOutputPath(String originalOutputPath){
        String outputPath="";

        Pattern regex=Pattern.compile("(-\\d+\\.)");
        Matcher regexMatcher=regex.matcher(originalOutputPath);

        if (regexMatcher.find()){
            // The pattern has one group, so groupCount()-1 is 0 and this is the whole match, such
            // as "-2.".
            String matchStr=regexMatcher.group(regexMatcher.groupCount()-1);
            // The match text is searched for again with lastIndexOf, so in "a-1.b-1.mp4" the later
            // "-1." is the one removed, giving "a-1.b.mp4".
            int matchStrIdx=originalOutputPath.lastIndexOf(matchStr);
            // Skipping length-1 characters drops the "-N" and resumes at the dot, which keeps the
            // extension.
            outputPath=originalOutputPath.substring(0,matchStrIdx)+originalOutputPath.substring(matchStrIdx+matchStr.length()-1,originalOutputPath.length());
        }

        return outputPath;
    }

    /**
     * Strips the last "-N" that sits before a dot and returns other names unchanged; "IMG-3.jpg"
     * becomes "IMG.jpg".
     */
    final public static String getRawNameWithoutPart(String fileName){
        String rawNameWithoutPart=fileName;

        // The greedy .* makes the last "-N." win, so "a-1.b-2.jpg" becomes "a-1.b.jpg", whereas
        // getMergeOutputPath turns it into "a.b-2.jpg".
        Pattern regExPattern=Pattern.compile("(.*(-\\d+)\\.)");
        Matcher regExMatcher=regExPattern.matcher(rawNameWithoutPart);

        if(regExMatcher.find()){
            // groupCount() is 2, so this is the inner "-N" group, and its start is its end minus
            // its length. For "IMG-3.jpg", "-3" ends at 5 and starts at 3, giving "IMG" plus
            // ".jpg".
            String matchGroup=regExMatcher.group(regExMatcher.groupCount());
            int groupEndIndex=regExMatcher.end(regExMatcher.groupCount());
            int matachGroupBeginIdx=groupEndIndex-matchGroup.length();
            String rawFileName=rawNameWithoutPart.substring(0,matachGroupBeginIdx);
            String extName=rawNameWithoutPart.substring(groupEndIndex,rawNameWithoutPart.length());
            rawNameWithoutPart=rawFileName+extName;
        }

        return rawNameWithoutPart;
    }

    /**
     * Sets the part number to partCount. An existing "-N." marker is replaced; otherwise
     * "-partCount" goes before the last dot, or at the end when there is no dot.
     */
    final static public String addPartCountToFilename(String fileName, int partCount){

        String newFileName="";
        Pattern regExPattern=Pattern.compile("(.*(-\\d+)\\.)");
        Matcher regExMatcher=regExPattern.matcher(fileName);

        StringBuilder builder=new StringBuilder();

        // "IMG-3.jpg" with 5 gives "IMG-5.jpg", using the same last-marker regex as
        // getRawNameWithoutPart.
        if(regExMatcher.find()){
            String matchGroup=regExMatcher.group(regExMatcher.groupCount());
            int groupEndIndex=regExMatcher.end(regExMatcher.groupCount());
            int matachGroupBeginIdx=groupEndIndex-matchGroup.length();
            String rawFileName=fileName.substring(0,matachGroupBeginIdx);
            String extName=fileName.substring(groupEndIndex,fileName.length());
            builder.append(rawFileName);
            builder.append("-");
            builder.append(partCount);
            builder.append(extName);
            newFileName=builder.toString();
        }else{
            // Without a marker, the suffix goes before the last dot: "IMG.jpg" with 2 gives
            // "IMG-2.jpg".
            int extIdx=fileName.lastIndexOf(".");
            if(extIdx>=0){
                String rawFileName=fileName.substring(0,extIdx);
                String extName=fileName.substring(extIdx,fileName.length());
                builder.append(rawFileName);
                builder.append("-");
                builder.append(partCount);
                builder.append(extName);
                newFileName=builder.toString();
            }else{
                // Because the regex needs a dot after the number, "IMG-3" with 2 lands here and
                // becomes "IMG-3-2".
                builder.append(fileName);
                builder.append("-");
                builder.append(partCount);
                newFileName=builder.toString();
            }
        }

        return newFileName;
    }

    public static String UnixTimeMillisToCalenderString(long unixTimeMillis){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared across
        // threads; it formats in the default time zone and locale.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(unixTimeMillis));
    }

    /**
     * Maps the status code straight to a drawable: 1 gives the success icon, the listed codes give
     * the plain upload icon, and every other code gives the warning icon.
     */
    public static int getStatusDisplayIcon(TransferTask entry){
        int icon;
        switch (entry.getStatus())
        {
            case 1:
                icon = R.drawable.view_upload_ok;
                break;
            case 0:
            case 2:
            case 3:
            case 5:
            case 16:
            case 22:
            case 24:
            case 26:
                icon = R.drawable.view_upload;
                break;
            default:
                icon = R.drawable.view_upload_warning;
                break;
        }
        return icon;
    }

    /**
     * Fills filteredList from taskClone with the instant-upload tasks that belong to the page's
     * album and also pass its menu-type path check.
     */
    public static void getFilteredTaskList(PSPageWrapperEntry pageWrapper,ArrayList<TransferTask> filteredList, ArrayList<TransferTask> taskClone){

        // The list is cleared first, so the output holds only this call's matches, and an empty
        // taskClone leaves it empty.
        filteredList.clear();

        String albumId = null;
        String nasPath = null;
        // A page without album content or path info leaves albumId or nasPath null, which widens
        // the checks below.
        if (pageWrapper.getAlbumContent() != null) {
            albumId = pageWrapper.getAlbumContent().getAlbumId();
        }
        if(pageWrapper.getPathInfo() != null){
            nasPath = pageWrapper.getPathInfo().getfullPathFromList();
        }
        for (TransferTask mission : taskClone) {
            boolean isInSelectedFolder =false;
            boolean hasNASPath = false;
            // Tasks with any other action are skipped outright, whatever their album or path.
            if((mission.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD || mission.getAction() == TransferTask.Action.VIDEO_INSTANT_UPLOAD))//only missions with action 3 or 4 are shown
            {

                // When the page has an album, a task needs the same non-null album id; when it has
                // none, every task passes this check.
                if(albumId != null ){
                    if(mission.getAlbumId() != null){
                        if(mission.getAlbumId().equals(albumId)){
                            isInSelectedFolder= true;
                        }
                    }
                }else {
                    isInSelectedFolder =true;
                }

                // For menu type 3, the task's remote path must equal nasPath; without a path, the
                // album result decides alone. With album "A" and path "/Photos", a task in "A"
                // uploading to "/Photos" is kept, and one uploading to "/Other" is dropped.
                if(pageWrapper.getMenuType() == 3){
                    //check if mission.getRemoteFilePath() equals nasPath
                    if(nasPath != null){
                        if(mission.getRemoteFilePath() != null){
                            if(mission.getRemoteFilePath().equals(nasPath)){
                                hasNASPath =true;
                            }
                        }
                    }else {
                        hasNASPath = isInSelectedFolder;
                    }
                }else{
                    if(pageWrapper.getMenuType() == 2) {
                        if (nasPath != null) {
                            String currentUserPolicy = PathInfoWrapper.getUserPolicyByPath(
                                    mission.getRemoteFilePath());
                            if (currentUserPolicy == "2") {
                                hasNASPath = true;
                            }
                        }else{
                            // Menu type 2 with no path lets every task through this check.
                            hasNASPath = true;
                        }
                    }else if(pageWrapper.getMenuType() == 1){
                        if (nasPath != null) {
                            String currentUserPolicy = PathInfoWrapper.getUserPolicyByPath(
                                    mission.getRemoteFilePath());
                            if (currentUserPolicy == "1") {
                                hasNASPath=true;
                            }
                        }else{
                            // Menu type 1 with no path falls back to the album result, as menu
                            // type 3 does.
                            hasNASPath= isInSelectedFolder;
                        }
                    }else{
                        // Any other menu type passes the path check, so only the album check
                        // applies.
                        hasNASPath = true;
                    }

                }

                // Both checks must hold, and tasks are added in taskClone order.
                if(isInSelectedFolder && hasNASPath) { //only show mission in selected folder
                    filteredList.add(mission);
                }
            }
        }

    }

    /**
     * Builds a local-file QCL_MediaEntry from the task's file. Size comes from video metadata or
     * image bounds, dates come from the file and the task, and photo orientation comes from EXIF.
     * It returns null if the date and EXIF step throws.
     */
    public static QCL_MediaEntry getMediaEntryFromTransferTask (TransferTask task){

        String height = "0";
        String width = "0";

        QCL_MediaEntry mediaEntry = new QCL_MediaEntry();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; both are
        // set to -1 when decoding fails.
        options.inJustDecodeBounds = true;
        String path = task.getLocalFilePath();
        String mimeType =task.getMineType();
        // A null MIME type is treated as video, so a file of unknown type is read with
        // MediaMetadataRetriever.
        if (mimeType==null||mimeType.startsWith("video")) { //video
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // If setDataSource throws, the error is dropped and width and height stay "0"; release
            // runs in finally either way.
            try {
                retriever.setDataSource(path);
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            }catch (Exception e){
            }finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            mediaEntry.setWidth(width);
            mediaEntry.setHeight(height);
            mediaEntry.setMediaType("video");
        }else{
            BitmapFactory.decodeFile(path, options);
            //to new mediaEntry
            mediaEntry.setWidth(Integer.toString(options.outWidth));
            mediaEntry.setHeight(Integer.toString(options.outHeight));
            mediaEntry.setMediaType("photo");
        }
        mediaEntry.setFileName(task.getName());
        mediaEntry.setPictureTitle(task.getName());
        mediaEntry.setPrefix(task.getLocalFilePath());
        mediaEntry.setPath(path);
        mediaEntry.setPlayUrl("file://" + mediaEntry.getPath());
        mediaEntry.setMime(mimeType);
        mediaEntry.setDuration(String.valueOf(FileUtils.getLocalVideoDuration(mediaEntry.getPath())));
        mediaEntry.setFileSize(String.valueOf(task.getFileSize()));

        try
        {
            File photo = new File(path);
            // The file's last-modified time serves as both the date-time and the modified date,
            // while the created date comes from the task's create time.
            final Date CreateAt =new Date(photo.lastModified());
            // DateTime takes Date.toString(), while the modified and created dates use this
            // "yyyy/MM/dd HH:mm:ss" pattern.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            mediaEntry.setDateTime(CreateAt.toString());
            mediaEntry.setDateModified(formatter.format(CreateAt));
            mediaEntry.setDateCreated(formatter.format(new Date(task.getCreateTime())));
            mediaEntry.setLocalFile(true);

            if(mediaEntry.getMediaType().equals("photo")) {
                //orientation
                ExifInterface exifReader = null;
                try {
                    exifReader = new ExifInterface(mediaEntry.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int iCurrentOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the 90, 180 and 270 degree rotations set an orientation; normal and all
                // other EXIF values, such as mirrored ones, leave it unset.
                switch (iCurrentOrientation)
                {            //photo
                    case ExifInterface.ORIENTATION_NORMAL:
                    {
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    {
                        mediaEntry.setOrientation(Integer.toString(90));
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    {
                        String degree = Integer.toString(180);
                        mediaEntry.setOrientation(degree);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    {
                        mediaEntry.setOrientation(Integer.toString(270));
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            // Any exception in this block discards the partly filled entry, so callers get null
            // rather than an entry with missing dates.
            mediaEntry = null;
        }
        return mediaEntry;
    }

    public static String getTaskBaseFileNameByPath(String path){
        // "/x/clip-2.mp4" gives "clip"; a path without a "-N." marker gives "", because
        // getMergeOutputPath returns an empty string.
        return FilenameUtils.getBaseName(getMergeOutputPath(path));
    }

    /**
     * Does the same stripping as getMergeOutputPath: it returns the full path with its first "-N"
     * removed, or "" when there is no marker.
     */
    public static String getTaskBaseFileName(String path){
        String result="";
        Pattern regex=Pattern.compile("(-\\d+\\.)");
        Matcher regexMatcher=regex.matcher(path);

        if (regexMatcher.find()){
            String matchStr=regexMatcher.group(regexMatcher.groupCount()-1);
            int matchStrIdx=path.lastIndexOf(matchStr);
            result=path.substring(0,matchStrIdx)+path.substring(matchStrIdx+matchStr.length()-1,path.length());
        }
        return result;
    }

    public static int getNetworkPolicy(Context context) {
        // Reads "wifi_only" from the private "qphoto_preferences" file; a missing key counts as
        // false and gives 0, while true gives 1.
        boolean wifiOnly = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        return wifiOnly ? 1 : 0;
    }

    public static long getOverallTransferTaskUncompleteCount(Context context) {
        // Counts FileTransferDB rows whose status is 1, the only entry in this list.
        int[] uncompleteStatusList = new int[]{1};
        return FileTransferDB.getInstance(context).getCount(null, uncompleteStatusList, false);
    }

}
