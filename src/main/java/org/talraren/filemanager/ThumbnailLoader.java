package org.talraren.filemanager;

/**
 * Keeps the thumbnail height that the file rows report once they are laid out.
 */
public class ThumbnailLoader {
    private static int sThumbnailHeight = 0;

    public static void setThumbnailHeight(int height) {
        sThumbnailHeight = height;
    }
}
