/*
 * Decides whether the logged-in user may upload to the current view or folder, and whether an
 * album is locked to them. It reads the server's writable-folder pattern, which lists folder names
 * either as one "/^(a|b)/" group or as a single "/^name//" entry, and strips the wrapper text with
 * the same three replace calls each time. Firmware checks against 4.2.0 and 4.0.7 pick which rules
 * apply, and user-home and sync-folder flags on the server grant access before the pattern is
 * consulted.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qphoto.QPhotoManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stateless helpers; every method is static.
 */
public class PSAuthorityHelper {
    /**
     * Get writable status from NAS info and check do we need to disable upload navigation or not.
     * @param menuType menu used when currentEntry is null
     */
    public static boolean getWritableAuthority(PhotoLoginInfo info, QCL_Server server, PSPageWrapperEntry currentEntry, int menuType){
        // info is dereferenced here before any check, so callers must pass a non-null login info
        // even when server is null.
        DebugLog.log("getWritableAuthority() :"+info.getWritable());
        boolean result = false;
        if(server == null){
            return false;
        }
        // The entry's menu type always overrides the menuType argument when an entry exists.
        if(currentEntry != null){
            menuType = currentEntry.getMenuType();
        }
        // Menus 0, 1, 2 and 4 use the share-level rules below. Menu 3 (the value
        // PSLoginNasInfoHelper maps "#folder" to) checks the entry's own path. Menu 11 (mapped
        // from "#recycle") is never writable. Any other menu is writable.
        switch(menuType) {
            case 0:
            case 1:
            case 2:
            case 4:
                // When the 4.2.0 firmware check passes, user-home and sync-folder servers are
                // writable outright.
                if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0",server.getFWversion())){
                    if(server.isUserHome()) {
                        result = true;
                    }else {
                        if(server.isQsyncFolderEnable()){
                            result = true;
                        }else {
                            String stringWritable = info.getWritable();
                            String stringPhotoShares = info.getPhotoShares();
                            stringWritable = stringWritable.replace("/^(","").replace(")/","").replace("\\/","/");
                            stringPhotoShares = stringPhotoShares.replace("/^(","").replace(")/","").replace("\\/","/");
                            // Writable by default; only a single-folder pattern can turn this
                            // false, when the photo shares string does not contain that folder
                            // name.
                            result = true;
                            // A "|" means several writable folders and keeps the default of true;
                            // the prefix and suffix test picks out the single-folder form.
                            if(!stringWritable.contains("|") && stringWritable.startsWith("/^") && stringWritable.endsWith("//")){
                                String targetFolder = stringWritable.replace("/^","").replace("//","");
                                result = stringPhotoShares.contains(targetFolder);
                            }
                        }
                    }
                }else if(QCL_FirmwareParserUtil.validNASFWversion("4.0.7",server.getFWversion())){
                    if(info.getDefaultUpload()!=null && !info.getDefaultUpload().equals("")) {
                        String stringWritable = info.getWritable();
                        stringWritable = stringWritable.replace("/^(","").replace(")/","").replace("\\/","/");
                        result = stringWritable.contains(info.getDefaultUpload());
                    }
                }else{
                    // Firmware that passes neither check falls back to a plain substring test for
                    // either multimedia share name.
                    result = info.getWritable().contains("Multimedia") || info.getWritable().contains("Qmultimedia");
                }
                break;
            case 3:
                // Folder view needs an entry to get a path from; without one the answer is false.
                if(currentEntry == null){
                    return false;
                }
                PathInfoWrapper info2 = currentEntry.getPathInfo();
                String path = null;
                if(info2 != null){
                    path = info2.getfullPathFromList();
                }
                // An empty or missing path means the folder root, which is treated as writable.
                if(path!=null && !path.isEmpty()){
                    return getFolderWritableAuthority(info.getWritable(),server,path);
                }
                result = true;
                break;
            case 11:
                break;
            default:
                result = true;
                break;
        }

        return result;
    }
    /**
     * Turns a writable pattern into folder names. For example "/^(Photos|Shared)/" becomes
     * "Photos|Shared" and then [Photos, Shared], and "/^Photos//" gives [Photos]. Null, empty or
     * unmatched input yields an empty list, never null.
     */
    public static ArrayList<String> splitNasRegularString(String filter){
        ArrayList<String> writableList = new ArrayList<>();
        if(filter == null || filter.isEmpty()){
            return writableList;
        }
        String tempFilter = filter.replace("/^(","").replace(")/","").replace("\\/","/");
        if(tempFilter.isEmpty()){
            return writableList;
        }else {
            if(tempFilter.contains("|")){
                writableList.addAll(Arrays.asList(tempFilter.split("\\|")));
            }else if(filter.startsWith("/^") && filter.endsWith("//")) {
                //  Single can write folder
                String regularWritableFolder = filter.replace("/^","").replace("//","");
                if(regularWritableFolder !=null && !regularWritableFolder.isEmpty()){
                    writableList.add(regularWritableFolder);
                }
            }
        }

        return writableList;
    }
    /**
     * Returns true when targetPath falls under the user's sync folder or starts with any writable
     * folder. For example, "/Photos/2020" against "/^(Photos|Shared)/" becomes "Photos/2020" and
     * matches "Photos". Servers that fail the 4.2.0 firmware check always get true.
     */
    public static boolean getFolderWritableAuthority(String stringWritable, QCL_Server server,String targetPath){
        boolean flag = false;
        if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0",server.getFWversion())){
            String getTargetPath = new String(targetPath);
            // Writable entries have no leading slash, so one is removed before the prefix tests.
            if(targetPath.startsWith("/")){
                getTargetPath = getTargetPath.substring(1);
            }
            DebugLog.log("getFolderWritableAuthority() TargetPath :"+getTargetPath);
            PhotoLoginInfo info = QPhotoManager.getInstance().getNasInfoHelper().getInfo(server.getUniqueID());

            String userHomePath = "";
            if(info != null){
                userHomePath = info.getUserHomePath();
            }
            // For a user-home server the sync prefix is userHomePath plus "/", without the
            // ".Qsync" part added in the branch below; both fall back to
            // "homes/<username>/.Qsync/" when the login info gives no home path.
            if(server.isUserHome()) {
                StringBuffer qsyncStringFolderPath = new StringBuffer();
                if(userHomePath!= null && !userHomePath.isEmpty()){
                    qsyncStringFolderPath.append(userHomePath).append("/");
                }else {
                    qsyncStringFolderPath.append("homes/").append(server.getUsername()).append("/").append(".Qsync").append("/");
                }
                if(getTargetPath.startsWith(qsyncStringFolderPath.toString())) {
                    return true;
                }
            }
            if(server.isQsyncFolderEnable()){
                StringBuffer qsyncStringFolderPath = new StringBuffer();
                if(userHomePath!= null && !userHomePath.isEmpty()){
                    qsyncStringFolderPath.append(userHomePath).append("/").append(".Qsync").append("/");
                }else {
                    qsyncStringFolderPath.append("homes/").append(server.getUsername()).append("/").append(".Qsync").append("/");
                }

                if(getTargetPath.startsWith(qsyncStringFolderPath.toString())){
                    return true;
                }
            }

            String stringChange = stringWritable.replace("/^(","").replace(")/","").replace("\\/","/");
            if(stringChange.contains("|")){
                String[] uploadFolders = stringChange.split("\\|");
                // Empty segments, such as those from "a||b", are skipped so that they cannot match
                // every path.
                for(int i = 0; i<uploadFolders.length; ++i){
                    DebugLog.log("getFolderWritableAuthority() uploadFolders :"+uploadFolders[i]);
                    if(uploadFolders[i].length()>0){
                        if(getTargetPath.startsWith(uploadFolders[i])){
                            flag = true;
                            DebugLog.log("getFolderWritableAuthority() "+uploadFolders[i]+" matched!");
                            break;
                        }
                    }
                }
            }else {
                //  Single can write folder
                String regularWritableFolder = stringChange;
                if(stringChange.startsWith("/^") && stringChange.endsWith("//")) {
                    regularWritableFolder = stringChange.replace("/^","").replace("//","");
                }
                DebugLog.log("getFolderWritableAuthority() singleFolder :"+regularWritableFolder);
                // An empty single entry makes startsWith true, so every path counts as writable in
                // that case.
                flag = getTargetPath.startsWith(regularWritableFolder);
            }
        }else{
            flag = true;
        }
        return flag;
    }
    /**
     * Returns true when the album is locked for this user: any protection value other than 0
     * counts, including the default -1, unless the user is an admin or exactly matches the owner
     * name. loginUserName must not be null.
     */
    public static boolean checkAlbumProtection(PSAlbumWrapperEntry entry, String loginUserName, boolean isAdmin){
        int protection = entry.getAlbumProtection();
        // unprotected album
        if(protection == 0){
            return false;
        }

        if(isAdmin || loginUserName.equals(entry.getAlbumOwner())){
            return false;
        }
        return true;
    }
}
