/*
 * Shared string keys for thumbnail size, sorting, search, background-music order, photo index,
 * video URL and NAS connection details, so every writer and reader of a value uses the same key
 * text.
 */
package com.zendavel.qphoto.common.util;

public class Keys {
    public static final String KEY_THUMB_SIZE = "ThumbSize";
    public static final String KEY_SORT_ORDER = "SortOrder";
    public static final String KEY_SORT_ITEM = "SortItem";

    public static final String KEY_BGM_ORDER = "BGMOrder";
    public static final String KEY_KEYWORDH = "keyWord";
    public static final String KEY_IS_SEARCH = "isSearch";

    public static final String KEY_PHOTO_INDEX = "photo_index";
    public static final String KEY_PHOTO_REAL_INDEX = "photo_real_index";

    public static final String KEY_VIDEO_URL = "video_url";

    public static final String KEY_NAS_NAME = "NasName";
    /**
     * The constant is named for an IP address, but its key text is "NasUrl".
     */
    public static final String KEY_NAS_IP = "NasUrl";
    public static final String KEY_NAS_PORT = "NasPort";
    public static final String KEY_NAS_USERNAME = "NasUserName";
    public static final String KEY_NAS_PWD = "NasPWD";
    public static final String KEY_NAS_KEEP_PWD = "NasKeepPWD";
}
