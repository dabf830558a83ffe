package org.talraren.filemanager.util;

import android.media.MediaMetadataRetriever;

import com.lanmetro.debugtools.DebugLog;

/**
 * File name and local media helpers for the file lists.
 */
public class FileUtils {

    /**
     * The extension with its dot, such as ".jpg", or "" when the name has none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot);
    }

    /**
     * Length of a local video in seconds, or 0 when the file cannot be read as one.
     */
    public static long getLocalVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return (duration != null) ? Long.parseLong(duration) / 1000 : 0;
        } catch (Exception e) {
            DebugLog.log(e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
}
