/*
 * Keeps resized JPEG thumbnails in a folder under the app's external cache directory and records
 * each one in ExtraThumbnailDB by cache name. saveCacheFile scales a bitmap so its shorter side is
 * LocalThumbSize, writes the JPEG, and then replaces the database record for that name. The lookup
 * and delete helpers go through the same records to find or remove the file.
 */
package com.zendavel.qphoto.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class ExtraThumbnailHelper {
    public static final String extra_thumb_cache = "extra_thumb_cache";
    /**
     * Target length in pixels of a saved thumbnail's shorter side.
     */
    public static int LocalThumbSize = 300;

    public static boolean checkCacheFolder(Context c) {
        try {
            String folder = getRootFolderPath(c);
            File f = new File(folder);
            // Any exception raised while building the path or creating the folder makes this
            // return false.
            if (!f.exists())
                f.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getRootFolderPath(Context c) {
        // The returned path ends with a separator, so file names can be appended directly.
        return new StringBuilder(c.getExternalCacheDir().getPath()).append(File.separator).append(extra_thumb_cache).append(File.separator).toString();
    }

    public static boolean isAndroidUnsupportedFormat(String fileName) {
        fileName.toLowerCase();

        // Returns false for every name.
        return false;
    }

    public static String getThumbnailPath(Context c, String fileName) {
        String filepath = null;
        ExtraThumbnailDB db = ExtraThumbnailDB.getInstance(c);
        ExtraThumbnailDB.ThumbCache cache = db.getThumbCache(fileName);
        if (cache != null)
            filepath = cache.filePath;

        return filepath;
    }

    public static File getThumbnailFile(Context c, String fileName) {
        ExtraThumbnailDB db = ExtraThumbnailDB.getInstance(c);
        ExtraThumbnailDB.ThumbCache cache = db.getThumbCache(fileName);
        if (cache != null) {
            // A record whose file no longer exists on disk yields null, the same as no record.
            File f = new File(cache.filePath);
            try {
                if (f.exists())
                    return f;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        return null;

    }

    public static String getLocalCacheName(String fileName, long createTime) {
        String temp = FilenameUtils.removeExtension(fileName);
        // Drops the extension and prefixes the create time, e.g. "IMG_1.PNG" with 1700 gives
        // "1700-IMG_1".
        return String.format("%d-%s", createTime, temp);
    }

    public static String getLocalCacheName(long groupID, String source) {
        // e.g. group 5 and source "abc" give "instant_group_5-abc".
        return String.format("instant_group_%d-%s", groupID, source);
    }

    public static String getCacheFilePath(Context c, String cacheFileName) {
        return new StringBuilder(getRootFolderPath(c)).append(cacheFileName).append(".jpg").toString();
    }

    public static void saveCacheFile(Context c, String cacheFileName, Bitmap b) {
        String targetFilePath = getCacheFilePath(c, cacheFileName);
        File f = new File(targetFilePath);
        boolean result = false;
        if (f.exists()) {
            f.delete();
        }

        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // scale so that the shorter side matches LocalThumbSize
            float ratio = (float) LocalThumbSize / Math.min(b.getWidth(), b.getHeight());
            int targetWidth = (int) (b.getWidth() * ratio);
            int targetHeight = (int) (b.getHeight() * ratio);

            Bitmap tempBmp = Bitmap.createScaledBitmap(b, targetWidth, targetHeight, false);

            FileOutputStream fOut = new FileOutputStream(f);
            tempBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();

            result = true;
            // Only the scaled copy is recycled; the caller's bitmap is left alone when
            // createScaledBitmap returned it unchanged.
            if (tempBmp != b)
                tempBmp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is touched only after the file was written. The old record is removed
            // first so each name keeps one row, and the file's modification time becomes the
            // create time.
            if (result) {
                ExtraThumbnailDB db = ExtraThumbnailDB.getInstance(c);
                ExtraThumbnailDB.ThumbCache old = db.getThumbCache(cacheFileName);
                if (old != null)
                    db.delete(old.id);
                ExtraThumbnailDB.ThumbCache cache = new ExtraThumbnailDB.ThumbCache(cacheFileName, targetFilePath, f.lastModified());
                db.insert(cache);
            }
        }
    }

    /**
     * Removes both the thumbnail file and its record; nothing happens if the name has no record.
     */
    public static void deleteCacheInfo(Context c, String name) {
        ExtraThumbnailDB db = ExtraThumbnailDB.getInstance(c);
        ExtraThumbnailDB.ThumbCache cache = db.getThumbCache(name);
        if (cache != null) {
            File f = new File(cache.filePath);
            if (f.exists())
                f.delete();
            db.delete(cache.id);
        }
    }
}
