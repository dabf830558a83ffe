/*
 * Lists one folder on a background thread, sorting its entries into three row lists: the SD card
 * root, other folders and files. The result is posted to the given handler as message 500 with a
 * DirectoryContents in obj. ResultHandler puts that delivery on the main looper. The cancel flag
 * stops the scan between entries and also blocks the post at the end.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;

import com.zendavel.qphoto.R;
import com.lanmetro.debugtools.DebugLog;

import org.talraren.filemanager.util.MimeTypes;

import java.io.File;
import java.util.Collections;
import java.util.Date;

/**
 * Lists one folder on its own thread and hands the result to the handler as message 500 with a
 * DirectoryContents in obj. Setting cancel before the scan ends drops the result.
 */
public class DirectoryScanner extends Thread {
    private static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;

    /**
     * volatile because another thread sets it while run() reads it once per entry.
     */
    public volatile boolean cancel = false;

    private File mDirectory;
    private Context mContext;
    private Handler mHandler;
    private MimeTypes mMimeTypes;
    private String mSdCardPath;
    private boolean mWritableOnly;
    private boolean mDirectoriesOnly;

    public DirectoryScanner(File directory, Context context, Handler handler, MimeTypes mimeTypes,
                            String sdCardPath, boolean writableOnly, boolean directoriesOnly) {
        super("Directory Scanner");
        mDirectory = directory;
        mContext = context;
        mHandler = handler;
        mMimeTypes = mimeTypes;
        mSdCardPath = sdCardPath;
        mWritableOnly = writableOnly;
        mDirectoriesOnly = directoriesOnly;
    }

    @Override
    public void run() {
        DirectoryContents contents = new DirectoryContents();
        // A null directory, or a path that listFiles cannot read, yields empty contents that are
        // still posted.
        File[] files = (mDirectory != null) ? mDirectory.listFiles() : null;
        if (files != null) {
            Drawable folderIcon = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_folder);
            Drawable fileIcon = mContext.getResources().getDrawable(R.drawable.ic_photo_list);
            for (File file : files) {
                // Checked before each entry; a cancelled scan returns without posting anything.
                if (cancel) {
                    DebugLog.log("DirectoryScanner cancelled");
                    return;
                }
                String name = file.getName();
                // Checked before the hidden-name filter, so ".nomedia" sets the flag even though
                // it is never listed.
                if (name.equals(".nomedia")) {
                    contents.noMedia = true;
                }
                // Hidden entries, such as downloads still in progress, are not listed.
                if (name.startsWith(".") || (mWritableOnly && !file.canWrite())) {
                    continue;
                }
                Date lastModified = new Date(file.lastModified());
                if (file.isDirectory()) {
                    IconifiedText item = new IconifiedText(name, "", folderIcon, lastModified, true, file.getParent());
                    // Only the folder whose absolute path equals the SD card path goes to
                    // listSdCard; every other folder goes to listDir.
                    if (file.getAbsolutePath().equals(mSdCardPath)) {
                        contents.listSdCard.add(item);
                    } else {
                        contents.listDir.add(item);
                    }
                } else if (!mDirectoriesOnly) {
                    String mime = (mMimeTypes != null) ? mMimeTypes.getMimeType(name) : "*/*";
                    String size = Formatter.formatFileSize(mContext, file.length());
                    contents.listFile.add(new IconifiedText(file.getAbsolutePath(), name, size, fileIcon, lastModified, false, false, mime));
                }
            }
        }
        // Collections.sort uses IconifiedText's natural order, so it requires IconifiedText to be
        // Comparable.
        Collections.sort(contents.listSdCard);
        Collections.sort(contents.listDir);
        Collections.sort(contents.listFile);
        // Cancel is checked again after sorting; a cancel set after this check still lets the
        // message go out.
        if (!cancel && mHandler != null) {
            Message msg = mHandler.obtainMessage(MESSAGE_SHOW_DIRECTORY_CONTENTS, contents);
            msg.sendToTarget();
        }
    }

    /**
     * Delivers the scanner's messages to the callback on the main thread.
     */
    public static class ResultHandler extends Handler {
        public ResultHandler(Handler.Callback callback) {
            // Always the main looper, so the callback runs on the UI thread whichever thread
            // builds the handler.
            super(Looper.getMainLooper(), callback);
        }
    }
}
