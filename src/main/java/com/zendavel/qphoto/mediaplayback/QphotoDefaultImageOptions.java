/*
 * Maps a media entry to one of the display-option kinds in Type, choosing cache behaviour from
 * whether the entry is a local file and whether it has been scanned. It also flags entries whose
 * stated width or height is over 5000 pixels. Every method is static and keeps no state.
 */
package com.zendavel.qphoto.mediaplayback;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

/**
 * Default option collection.
 */
public class QphotoDefaultImageOptions {

    public enum Type {
        PHOTO,
        VIDEO,
        PHOTO_NO_CACHE,
        VIDEO_NO_CACHE,
        PHOTO_NO_DISK_CACHE,
        VIDEO_NO_DISK_CACHE,
        LOCAL_PHOTO,
        LOCAL_VIDEO,
        HIGH_QUALITY,
        HIGH_QUALITY_NO_DISK_CACHE,
        HIGH_QUALITY_NO_CACHE,
        HIGH_QUALITY_CACHE_DISK_TOO_LARGE,
        ALBUM
    }

    /**
     * Albums fall through to the photo rules, and any media type other than album, photo or video
     * keeps the PHOTO_NO_CACHE default.
     */
    public static Type getThumbDisplayOption(QCL_MediaEntry entry) {
        Type model = Type.PHOTO_NO_CACHE;
        switch (entry.getMediaType()) {
            case "album":
            case "photo": {
                if (entry.isLocalFile()) {
                    model = Type.LOCAL_PHOTO;
                } else {
                    model = entry.isScanned() ? Type.PHOTO : Type.PHOTO_NO_CACHE;
                }
            }
            break;
            case "video": {
                if (entry.isLocalFile()) {
                    model = Type.LOCAL_VIDEO;
                } else {
                    model = entry.isScanned() ? Type.VIDEO : Type.VIDEO_NO_CACHE;
                }
            }
            break;
        }
        return model;
    }

    public static Type getHighQualityDisplayOption(QCL_MediaEntry data) {
        // Only a scanned, non-local entry gets HIGH_QUALITY; a local file or an unscanned entry
        // gets HIGH_QUALITY_NO_CACHE.
        return data.isScanned() ? (data.isLocalFile() ? Type.HIGH_QUALITY_NO_CACHE : Type.HIGH_QUALITY) : Type.HIGH_QUALITY_NO_CACHE;
    }

    public static boolean isImageToLarge(QCL_MediaEntry entry) {
        try {
            int w = Integer.parseInt(entry.getWidth());
            int h = Integer.parseInt(entry.getHeight());
            // Example: a width of "6000" with a height of "3000" gives true, because either side
            // alone over 5000 is enough.
            if(w > 5000 || h > 5000)
                return true;
        } catch(Exception ignored) {}
        return false;
    }

}
