package com.zendavel.qphoto.common.util;

import com.zendavel.qphoto.setting.SystemSettingInfo;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.Stack;

/**
 * App-wide state shared by the pages: screen size and orientation, the current display and
 * selection modes, the lists of the page on show and the state of the logged-in NAS. The pages
 * set these fields and read them back; the values here are the ones in force before any page has
 * set them.
 */
public class Constants {
    /** "normal", "large" or "xlarge", set by the main page from the screen's size. */
    public static String SCREEN_SIZE = "normal";
    /** "PORTRAIT" or "LANDSCAPE". */
    public static String SCREEN_DISPLAY_MODE = "PORTRAIT";
    public static boolean LOAD_HIGH_QUALITY_DRAWABLE = false;
    public static boolean USE_CUSTMIZE_FILE_SELECT_UI = false;
    public static int GRID_NUMBER = 3;
    public static int GRID_NUMBER_CONDITION_MODIFIER = 0;

    /** 0 when the app runs for the first time, 1 on later runs. */
    public static int secondLaunch = 0;
    public static int IN_ACTION_MODE = 0;
    public static int DISPLAY_FILETYPE = 0;
    public static int DISPLAY_MODE = 0;
    public static int ALBUM_VIEW_DISPLAY_MODE = 0;
    public static int HAS_FOLFERVIREW_DISPLAY_MODE = 2;
    public static int NO_FOLFERVIREW_DISPLAY_MODE = 2;
    public static int SELECTMENU_TYPE = 0;
    public static int LAST_SELECTMENU_TYPE = 0;
    public static String NOW_SELECT_POLICY = "0";

    /** The page and index to return to in the list; -1 when there is none. */
    public static int CURRNETPAGE = -1;
    public static int CURRNETDISPLAYIDX = -1;
    public static int TIMELINE_FIRST_INDEX = 0;
    /** Milliseconds that a fling must last before image loading pauses. */
    public static int PAUSE_DELAY = 500;

    public static String ALBUMID = "";
    public static String ALBUMNAME = "";
    public static String NAMEID = "";
    public static String SEARCH_KEYWORD = "";
    public static String ACTION_SEARCH_KEYWORD = "";
    public static String FOLDERVIEW_CURRENT_PATH = "";

    public static ArrayList<QCL_MediaEntry> MEDIA_LIST = new ArrayList<QCL_MediaEntry>();
    public static ArrayList<QCL_MediaEntry> FOLDER_LIST = new ArrayList<QCL_MediaEntry>();
    public static ArrayList<QCL_MediaEntry> GPSINFO_LIST = new ArrayList<QCL_MediaEntry>();
    public static PathStack STACK = new PathStack();
    public static SystemSettingInfo SYSTEMSETTING_INFO = new SystemSettingInfo();

    public static QCL_Server loginServer = null;
    public static String WRITABLE_PATH = "";
    public static boolean USER_IS_ADMIN = false;
    public static String NAS_FW_VERSION = "";

    /** The names opened on the way to the current page; the last one is the current one. */
    public static class PathStack extends Stack<String> {
        public String getCurrent() {
            return isEmpty() ? "" : peek();
        }
    }
}
