/*
 * Keeps a pending-upload list in the "PreferencesUploadList" preferences as three parallel
 * strings: original paths, file paths and names. Each string joins its entries with "--!--", and
 * entries belong together by position. addUploadFile appends to all three, getUploadFileList turns
 * them back into FileItems, and the two deleteFromPreference variants remove an entry from all
 * three. Other methods build timestamped capture targets once the per-server folder exists, and
 * scan external-storage folders, turning photo and video files into FileItems by file extension
 * through MimeHelper. The methods that touch the list are synchronized on the class, so they do
 * not interleave in this process.
 */
package com.zendavel.qphoto.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * All members are static and there is no instance state; the only shared state is the preference
 * list and the gallery path array.
 */
public class FileUploadController {
    /**
     * Relative folder names that end in "/", the form getGalleryAllFileList takes, since it
     * appends child names straight onto its path.
     */
    private static String[] defaultExternalPhotoPath = {"DCIM/", "Images/"};

    /**
     * Read-modify-write of the three lists; holding the class lock keeps another synchronized list
     * method from writing between the read and the commits. It always returns true.
     */
    public static synchronized boolean addUploadFile(FileItem uploadFileItem, Context context) {
        String filePath;
        String newSharedPreferencesUploadListPath;
        String newSharedPreferencesUploadListContent;
        String newSharedPreferencesUploadListName;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
        String sharedPreferencesUploadListPath = sharedPreferences.getString("PreferencesUploadListPath", "");
        String sharedPreferencesUploadListContent = sharedPreferences.getString("PreferencesUploadListContent", "");
        String sharedPreferencesUploadListName = sharedPreferences.getString("PreferencesUploadListName", "");
        filePath = uploadFileItem.getPath();
        // Each value is followed by the separator, so a list with entries "a" and "b" reads
        // "a--!--b--!--", and entry k sits at the same position in all three strings.
        newSharedPreferencesUploadListPath = sharedPreferencesUploadListPath + uploadFileItem.getOriginalPath() + "--!--";
        newSharedPreferencesUploadListContent = sharedPreferencesUploadListContent + filePath + "--!--";
        newSharedPreferencesUploadListName = sharedPreferencesUploadListName + uploadFileItem.getName() + "--!--";
        // Each key is written by its own synchronous commit, so the three keys are not stored as
        // one unit.
        sharedPreferences.edit().putString("PreferencesUploadListContent", newSharedPreferencesUploadListContent).commit();
        sharedPreferences.edit().putString("PreferencesUploadListPath", newSharedPreferencesUploadListPath).commit();
        sharedPreferences.edit().putString("PreferencesUploadListName", newSharedPreferencesUploadListName).commit();
        return true;
    }

    /**
     * Returns a ".jpg" File under the external "qphoto/tmp" folder, named from the current time as
     * year-month-day hour.minute.second. Only the path is built; no file is created here. It
     * returns null for a null session, when the folder step fails, or when any exception is
     * thrown.
     */
    public static File getCameraUploadFile(QCL_Session session, Context context) {
        File photoDir = null;
        File photoUploadFile = null;
        try {
            if (createDefaultUploadExternalSystemDictories(session)) {
                photoDir = new File(Environment.getExternalStorageDirectory() + "/qphoto/tmp");
                // Names are only as unique as the second, so two captures within one second get
                // the same name.
                String destPath = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.TAIWAN).format(new Date()) + ".jpg";
                Log.e("destPath", destPath);
                photoUploadFile = new File(photoDir, destPath);
                DebugLog.log("getCameraUploadFilephotoUploadFile.getAbsolutePath(): " + photoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + photoUploadFile.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return photoUploadFile;
    }

    /**
     * Same as getCameraUploadFile, but with an ".mp4" name and without the catch, so exceptions
     * reach the caller; it returns null when the folder step fails.
     */
    public static File getVideoCameraUploadFile(QCL_Session session, Context context) {
        File photoDir = null;
        File videoUploadFile = null;
        if (createDefaultUploadExternalSystemDictories(session)) {
            photoDir = new File(Environment.getExternalStorageDirectory() + "/qphoto/tmp");
            String destPath = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.TAIWAN).format(new Date()) + ".mp4";
            DebugLog.log("destPath: " + destPath);
            videoUploadFile = new File(photoDir, destPath);
            DebugLog.log("getVideoCameraUploadFilephotoUploadFile.getAbsolutePath(): " + videoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + videoUploadFile.getPath());
        }
        return videoUploadFile;
    }

    /**
     * Makes sure "Qphoto/" and then "Qphoto/<server name>/" exist through FileController; true
     * only when both steps succeed.
     */
    public static synchronized boolean createDefaultUploadExternalSystemDictories(QCL_Session session) {
        if (session == null) {
            return false;
        }
        DebugLog.log("session host: " + session.getServerHost());
        // The short circuit calls mkdir only when the folder is not found; if that mkdir also
        // fails, it returns false.
        if (!FileController.isFileExist("Qphoto/") && !FileController.mkdir("Qphoto/")) {
            return false;
        }
        // This mkdir runs on every call, so the result depends on what FileController.mkdir
        // returns for a folder that already exists.
        if (!FileController.mkdir("Qphoto/" + session.getServerName() + "/")) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds FileItems from the three lists, with the name, the file path as content, and the
     * original path, each taken by position. The size is filled in from the file on disk. It
     * returns null, not an empty list, when the content list is empty.
     */
    public static synchronized ArrayList<FileItem> getUploadFileList(Context context) {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
        String sharedPreferencesUploadListContent = sharedPreferences.getString("PreferencesUploadListContent", "");
        String sharedPreferencesUploadListPath = sharedPreferences.getString("PreferencesUploadListPath", "");
        String sharedPreferencesUploadListName = sharedPreferences.getString("PreferencesUploadListName", "");
        if (sharedPreferencesUploadListContent.equals("")) {
            return null;
        }
        // For the contents, split() drops trailing empty strings, so the final separator leaves no
        // empty last element. Empty entries inside the string are skipped below.
        String[] sharedPreferencesUploadListContents = sharedPreferencesUploadListContent.split("--!--");
        // Paths and names keep their trailing empty element, so their arrays are at least as long
        // as the content array, which is indexed with the same i.
        String[] sharedPreferencesUploadListPaths = sharedPreferencesUploadListPath.split("--!--", -1);
        String[] sharedPreferencesUploadListNames = sharedPreferencesUploadListName.split("--!--", -1);
        int offset = 0;
        // offset counts skipped empty entries so that i - offset is the index of the item just
        // added: contents "a", "", "b" give items 0 and 1, and at i = 2, 2 - 1 = 1.
        for (int i = 0; i < sharedPreferencesUploadListContents.length; i++) {
            if (sharedPreferencesUploadListContents[i].equals("")) {
                offset++;
            } else {
                fileItems.add(new FileItem(sharedPreferencesUploadListNames[i], "", "", sharedPreferencesUploadListContents[i], sharedPreferencesUploadListPaths[i]));
                // File.length() yields 0 for a missing file, so a stale entry shows size "0"
                // rather than failing.
                fileItems.get(i - offset).setSize("" + (new File(sharedPreferencesUploadListContents[i])).length());
            }
        }
        return fileItems;
    }

    /**
     * Returns the static array itself, so any change a caller makes to it is seen by every later
     * caller.
     */
    public static synchronized String[] getGalleryPath() {
        return defaultExternalPhotoPath;
    }

    public static synchronized boolean checkGalleryExternalSystemDictories(String uploadPath) {
        if (!FileController.isFileExist(uploadPath)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a FileItem for a photo or video file from its extension; it returns null for a
     * directory or any other extension. The parent path comes from getParent(), with no trailing
     * "/".
     */
    public static FileItem convertToMediaFileItem(String filePath) {
        FileItem fileItem = null;
        File file = new File(filePath);
        if (!file.isDirectory()) {
            String name = file.getName();
            String type = "";
            int index = name.lastIndexOf('.');
            // The extension is taken only when a dot is neither first nor last: "IMG.JPG" gives
            // "jpg", while ".nomedia" and "file." give "".
            if (index > 0 && index < name.length() - 1) {
                type = name.substring(index + 1).toLowerCase();
                DebugLog.log("local media file extention: " + type);
            }
            // The photo map is checked first, so an extension listed in both maps is treated as a
            // photo.
            if (MimeHelper.PHOTO_TYPE_LIST.get(type) != null) {
                DebugLog.log("local photo file type: " + "");
                fileItem = new FileItem(name, type, MimeHelper.PHOTO_TYPE_LIST.get(type), file.getAbsolutePath(), file.getParent());
            } else if (MimeHelper.VIDEO_TYPE_LIST.get(type) != null) {
                DebugLog.log("local video file type: " + "");
                fileItem = new FileItem(name, type, MimeHelper.VIDEO_TYPE_LIST.get(type), file.getAbsolutePath(), file.getParent());
            }
        }
        return fileItem;
    }


    /**
     * Recursively collects photo and video FileItems under external storage plus dirPath,
     * descending into every subfolder except ".thumbnails". It returns null when FileController
     * reports that dirPath does not exist.
     */
    public static ArrayList<FileItem> getGalleryAllFileList(String dirPath) {
        ArrayList<FileItem> photoList = new ArrayList<>();
        if (!checkGalleryExternalSystemDictories(dirPath)) {
            return null;
        }
        File externalDirectory = Environment.getExternalStorageDirectory();
        File file = new File(externalDirectory, dirPath);
        File[] tempFileArray = file.listFiles();
        String type = "";
        String nameType = "";
        for (File tempFile : tempFileArray) {
            if (!tempFile.isDirectory()) {
                String name = tempFile.getName();
                DebugLog.log("local photo file name: " + tempFile.getName());
                nameType = "";
                int index = name.lastIndexOf('.');
                if (index > 0 && index < name.length() - 1) {
                    nameType = name.substring(index + 1).toLowerCase();
                    DebugLog.log("local photo file extention: " + nameType);
                }
                if (MimeHelper.PHOTO_TYPE_LIST.get(nameType) != null) {
                    DebugLog.log("local photo file type:" + type);
                    type = MimeHelper.PHOTO_TYPE_LIST.get(nameType);
                    // Here the parent path is built by hand and ends in "/", unlike the
                    // getParent() form used by the single-file methods.
                    photoList.add(new FileItem(name, nameType, type, file.getAbsolutePath() + "/" + name, file.getAbsolutePath() + "/"));
                    DebugLog.log("add local photo file: " + file.getAbsolutePath() + "/" + name);
                } else if (MimeHelper.VIDEO_TYPE_LIST.get(nameType) != null) {
                    DebugLog.log("local photo file type: " + type);
                    type = MimeHelper.VIDEO_TYPE_LIST.get(nameType);
                    photoList.add(new FileItem(name, nameType, type, file.getAbsolutePath() + "/" + name, file.getAbsolutePath() + "/"));
                    DebugLog.log("add local video file: " + file.getAbsolutePath() + "/" + name);
                }
            } else if (!tempFile.getName().equals(".thumbnails")) {
                DebugLog.log("local photo file name: " + tempFile.getName());
                DebugLog.log("local photo file type: " + type);
                photoList.addAll(FileUploadController.getGalleryAllFileList(dirPath + tempFile.getName() + "/"));
            }
        }
        return photoList;
    }

    /**
     * Like convertToMediaFileItem, but it first asks FileController whether localPath exists and
     * returns null if it does not.
     */
    public static FileItem getGalleryMediaFileItem(String localPath) {
        if (!FileController.isPathFileExist(localPath)) {
            return null;
        }
        String type = "";
        File file = new File(localPath);
        FileItem fileItem = null;
        if (!file.isDirectory()) {
            String name = file.getName();
            DebugLog.log("local media file name: " + file.getName());
            int index = name.lastIndexOf('.');
            if (index > 0 && index < name.length() - 1) {
                type = name.substring(index + 1).toLowerCase();
                DebugLog.log("local media file extention: " + type);
            }
            if (MimeHelper.PHOTO_TYPE_LIST.get(type) != null) {
                String mime = MimeHelper.PHOTO_TYPE_LIST.get(type);
                fileItem = new FileItem(name, type, mime, file.getAbsolutePath(), file.getParent());
                DebugLog.log("local photo file type: " + mime);
                DebugLog.log("add local photo file: " + file.getAbsolutePath());
            } else if (MimeHelper.VIDEO_TYPE_LIST.get(type) != null) {
                String mime = MimeHelper.VIDEO_TYPE_LIST.get(type);
                fileItem = new FileItem(name, type, mime, file.getAbsolutePath(), file.getParent());
                DebugLog.log("local video file type: " + mime);
                DebugLog.log("add local video file: " + file.getAbsolutePath());
            }
            return fileItem;
        }
        return fileItem;
    }

    /**
     * Accepts any existing file, whatever its type; the third FileItem field holds a category from
     * filterType, not a MIME string.
     */
    public static FileItem getPickFile(File file) {
        if (!file.exists()) {
            return null;
        }
        DebugLog.log("local photo file type: " + "");
        // The text after the last "." is used as is, without lowercasing; with no dot, lastIndexOf
        // is -1, so "notes" gives the whole name "notes" as its extension.
        String type = filterType(file.getName().substring(file.getName().lastIndexOf(".") + 1));
        FileItem fileItem = new FileItem(file.getName(), file.getName().substring(file.getName().lastIndexOf(".") + 1), type, file.getAbsolutePath(), file.getParent());
        DebugLog.log("add local photo file: " + file.getAbsolutePath() + "/" + file.getName());
        return fileItem;
    }

    /**
     * Maps an extension to "audio", "video", "image" or "document" by checking the MimeHelper maps
     * in that order; the first match wins, and "" means no match.
     */
    private static String filterType(String type) {
        if (MimeHelper.AUDIO_TYPE_LIST.get(type) != null) {
            return "audio";
        }
        if (MimeHelper.VIDEO_TYPE_LIST.get(type) != null) {
            return "video";
        }
        if (MimeHelper.PHOTO_TYPE_LIST.get(type) != null) {
            return "image";
        }
        if (MimeHelper.DOCUMENT_TYPE_LIST.get(type) != null) {
            return "document";
        }
        return "";
    }

    /**
     * Removes the first entry whose three values all match. If none does, removes the first
     * literal match from each list on its own, so the three values passed in should all come from
     * the same entry.
     */
    public static synchronized void deleteFromPreference(Context context, String fileName, String fileContentURI, String fileFolderURI) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
        String sharedPreferencesUploadListPath = sharedPreferences.getString("PreferencesUploadListPath", "");
        String sharedPreferencesUploadListContent = sharedPreferences.getString("PreferencesUploadListContent", "");
        String sharedPreferencesUploadListName = sharedPreferences.getString("PreferencesUploadListName", "");
        // Entries are matched literally, not as regular expressions
        String[] paths = sharedPreferencesUploadListPath.split("--!--", -1);
        String[] contents = sharedPreferencesUploadListContent.split("--!--", -1);
        String[] names = sharedPreferencesUploadListName.split("--!--", -1);
        int position = -1;
        // The bound on the shortest array keeps the three indexes in range when the lists differ
        // in length, and position < 0 stops the loop at the first full match.
        for (int i = 0; i < Math.min(Math.min(paths.length, contents.length), names.length) && position < 0; i++) {
            if (paths[i].equals(fileFolderURI) && contents[i].equals(fileContentURI) && names[i].equals(fileName)) {
                position = i;
            }
        }
        if (position >= 0) {
            sharedPreferencesUploadListPath = removeEntry(sharedPreferencesUploadListPath, position);
            sharedPreferencesUploadListContent = removeEntry(sharedPreferencesUploadListContent, position);
            sharedPreferencesUploadListName = removeEntry(sharedPreferencesUploadListName, position);
        } else {
            sharedPreferencesUploadListPath = sharedPreferencesUploadListPath.replaceFirst(Pattern.quote(fileFolderURI + "--!--"), "");
            sharedPreferencesUploadListContent = sharedPreferencesUploadListContent.toString().replaceFirst(Pattern.quote(fileContentURI.toString() + "--!--"), "");
            sharedPreferencesUploadListName = sharedPreferencesUploadListName.replaceFirst(Pattern.quote(fileName + "--!--"), "");
        }
        // Writes back all three keys, each with its own commit, even when nothing was removed.
        sharedPreferences.edit().putString("PreferencesUploadListPath", sharedPreferencesUploadListPath).commit();
        sharedPreferences.edit().putString("PreferencesUploadListContent", sharedPreferencesUploadListContent).commit();
        sharedPreferences.edit().putString("PreferencesUploadListName", sharedPreferencesUploadListName).commit();
    }

    /**
     * Removes the entry at index, counted after entries with an empty path are dropped, and writes
     * all three lists back in compacted form. An index at or past the shortest list's length
     * removes nothing but still compacts the lists.
     */
    public static synchronized void deleteFromPreference(Context context, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
        String sharedPreferencesUploadListPath = sharedPreferences.getString("PreferencesUploadListPath", "");
        String sharedPreferencesUploadListContent = sharedPreferences.getString("PreferencesUploadListContent", "");
        String sharedPreferencesUploadListName = sharedPreferences.getString("PreferencesUploadListName", "");
        // The plain split drops trailing empty elements, so "p1--!--p2--!--" gives two entries,
        // not three.
        String[] sharedPreferencesUploadListPaths = sharedPreferencesUploadListPath.split("--!--");
        String[] sharedPreferencesUploadListContents = sharedPreferencesUploadListContent.split("--!--");
        String[] sharedPreferencesUploadListNames = sharedPreferencesUploadListName.split("--!--");
        String newSharedPreferencesUploadListName = "";
        String newSharedPreferencesUploadListContent = "";
        String newSharedPreferencesUploadListPath = "";
        // When an empty path is removed, the matching content and name go with it, and i-- checks
        // the element that moved into slot i; paths "p1", "", "p2" become "p1", "p2".
        for (int i = 0; i < sharedPreferencesUploadListPaths.length; i++) {
            if (sharedPreferencesUploadListPaths[i].equals("")) {
                sharedPreferencesUploadListPaths = removeString(sharedPreferencesUploadListPaths, i);
                sharedPreferencesUploadListContents = removeString(sharedPreferencesUploadListContents, i);
                sharedPreferencesUploadListNames = removeString(sharedPreferencesUploadListNames, i);
                i--;
            }
        }
        // Entries beyond the shortest of the three arrays are not written back, so the rewrite
        // cuts all lists to a common length.
        int length = Math.min(sharedPreferencesUploadListPaths.length, sharedPreferencesUploadListContents.length);
        int arrayLength = Math.min(length, sharedPreferencesUploadListNames.length);
        if (index < arrayLength) {
            sharedPreferencesUploadListPaths[index] = "";
            sharedPreferencesUploadListContents[index] = "";
            sharedPreferencesUploadListNames[index] = "";
        }
        // The blanked entry has an empty path, so this rebuild leaves it out, and every kept value
        // gets its separator back.
        for (int i = 0; i < arrayLength; i++) {
            if (!sharedPreferencesUploadListPaths[i].equals("")) {
                newSharedPreferencesUploadListName += sharedPreferencesUploadListNames[i] + "--!--";
                newSharedPreferencesUploadListContent += sharedPreferencesUploadListContents[i] + "--!--";
                newSharedPreferencesUploadListPath += sharedPreferencesUploadListPaths[i] + "--!--";
            }
        }
        sharedPreferences.edit().putString("PreferencesUploadListPath", newSharedPreferencesUploadListPath).commit();
        sharedPreferences.edit().putString("PreferencesUploadListContent", newSharedPreferencesUploadListContent).commit();
        sharedPreferences.edit().putString("PreferencesUploadListName", newSharedPreferencesUploadListName).commit();
    }

    /**
     * Copies every element except the one at index into a new array one shorter; index must lie
     * within the array.
     */
    private static String[] removeString(String[] originalArray, int index) {
        String[] newArray = new String[originalArray.length - 1];
        int j = 0;
        for (int i = 0; i < originalArray.length; i++) {
            if (index > i) {
                newArray[j] = originalArray[i];
                j++;
            } else if (index < i) {
                newArray[j] = originalArray[i];
                j++;
            }
        }
        return newArray;
    }

    /**
     * Splits with -1, so the trailing empty element survives; the string keeps its final
     * separator. For example "a--!--b--!--" gives "a", "b", "", and removing position 0 yields
     * "b--!--".
     */
    private static String removeEntry(String list, int position) {
        String[] entries = list.split("--!--", -1);
        String result = "";
        for (int i = 0; i < entries.length; i++) {
            if (i != position) {
                result += entries[i] + (i < entries.length - 1 ? "--!--" : "");
            }
        }
        return result;
    }

}
