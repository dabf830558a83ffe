/*
 * Assigns a fixed int ID to each bundled module and third-party library, and turns an ID into the
 * label and licence file shown for it. getDisplayString and getLicenseUrl are separate static
 * lookups keyed on the same constants, so a caller passes one ID to both to get a label and a URL
 * under the app's assets folder. The class keeps no state, so both methods can be called in any
 * order and from any thread. An ID with no match gets a default: an empty label, or one shared
 * default asset URL.
 */
package com.lanmetro.base.ui.activity.license;

/**
 * Holds only constants and static methods; nothing here creates an instance, and no instance state
 * exists.
 */
public class QBU_LicenseDefine {
    /**
     * The 1000 range, prefixed COMMONMODULE, has no case in either lookup method. For example,
     * getDisplayString(1002) returns an empty string and getLicenseUrl(1002) returns the default
     * asset URL.
     */
    public static final int QBU_COMMONMODULE_IMAGEZOOM= 1000;
    public static final int QBU_COMMONMODULE_PAGERSLEDINGTABSTRIP= 1001;
    public static final int QBU_COMMONMODULE_QNAPBASEUI= 1002;
    public static final int QBU_COMMONMODULE_QNAPBASEWRAPPER= 1003;
    public static final int QBU_COMMONMODULE_QNAPCHROMECASTLIB= 1004;
    public static final int QBU_COMMONMODULE_QNAPCLOUDANALYTICSLIB= 1005;
    public static final int QBU_COMMONMODULE_QNAPCOMMONLIB= 1006;
    public static final int QBU_COMMONMODULE_QNAPCUSTOMERPORTALLIB= 1007;
    public static final int QBU_COMMONMODULE_QNAPDEBUGTOOLSLIB= 1008;
    public static final int QBU_COMMONMODULE_QNAPDEVICEICONLIB= 1009;
    public static final int QBU_COMMONMODULE_QNAPMEDIAPLAYER= 1010;
    public static final int QBU_COMMONMODULE_QNAPPROJECTIONTYPECHECKER= 1011;
    public static final int QBU_COMMONMODULE_QNAPSHARESERVERINFOMGR= 1012;
    public static final int QBU_COMMONMODULE_QNAPSSLCERTIFICATEMGR= 1013;
    public static final int QBU_COMMONMODULE_QNAPSWIPEVIEW= 1014;
    public static final int QBU_COMMONMODULE_QNAPTRANSFERHTTPSERVERLIB= 1015;
    public static final int QBU_COMMONMODULE_QNAPTUTKCONTROLLIB= 1016;
    public static final int QBU_COMMONMODULE_QNAPVRVIEW= 1017;
    public static final int QBU_COMMONMODULE_QTSHTTP= 1018;
    public static final int QBU_COMMONMODULE_QTSUDP= 1019;
    public static final int QBU_COMMONMODULE_VLCLIB= 1020;
    public static final int QBU_COMMONMODULE_SHOWCASE= 1021;

    /**
     * Third-party IDs start at 3000, and the androidx group runs from 3000 to 3016 with no gaps.
     * Both switch statements use these constants as case labels, so each value must differ from
     * every other, or the class no longer compiles.
     */
    public static final int QBU_THIRDPARTY_ANDROIDX_APPCOMPAT = 3000;
    public static final int QBU_THIRDPARTY_ANDROIDX_ARCH_CORE = 3001;
    public static final int QBU_THIRDPARTY_ANDROIDX_BIOMETRIC = 3002;
    public static final int QBU_THIRDPARTY_ANDROIDX_CONSTRAINTLAYOUT = 3003;
    public static final int QBU_THIRDPARTY_ANDROIDX_CARDVIEW = 3004;
    public static final int QBU_THIRDPARTY_ANDROIDX_LEGACY = 3005;
    public static final int QBU_THIRDPARTY_ANDROIDX_LIFECYCLE = 3006;
    public static final int QBU_THIRDPARTY_ANDROIDX_MULTIDEX = 3007;
    public static final int QBU_THIRDPARTY_ANDROIDX_MEDIAROUTER = 3008;
    public static final int QBU_THIRDPARTY_ANDROIDX_PREFERENCE = 3009;
    public static final int QBU_THIRDPARTY_ANDROIDX_RECYCLERVIEW = 3010;
    public static final int QBU_THIRDPARTY_ANDROIDX_TEST = 3011;
    public static final int QBU_THIRDPARTY_ANDROIDX_GRIDLAYOUT = 3012;
    public static final int QBU_THIRDPARTY_ANDROIDX_LEANBACK = 3013;
    public static final int QBU_THIRDPARTY_ANDROIDX_TVPROVIDER = 3014;
    public static final int QBU_THIRDPARTY_ANDROIDX_ANNOTATION = 3015;
    public static final int QBU_THIRDPARTY_ANDROIDX_VECTORDRAWABLE = 3016;

    /**
     * Numbering jumps here, leaving 3017 to 3020 unassigned, and jumps again before 3030 and 3040.
     * Nothing depends on IDs being contiguous, only on each being distinct.
     */
    public static final int QBU_THIRDPARTY_GOOGLE_ANDROID_MATERIAL = 3021;
    public static final int QBU_THIRDPARTY_GOOGLE_ANDROID_GMS = 3022;
    public static final int QBU_THIRDPARTY_GOOGLE_CODE_GSON = 3023;
    public static final int QBU_THIRDPARTY_GOOGLE_VR = 3024;
    public static final int QBU_THIRDPARTY_GOOGLE_FIREBASE = 3025;
    public static final int QBU_THIRDPARTY_GOOGLE_GMS = 3026;
    public static final int QBU_THIRDPARTY_GOOGLE_GUAVA = 3027;

    public static final int QBU_THIRDPARTY_KOTLIN = 3030;
    /**
     * This ID (3031) and QBU_THIRDPARTY_MP4PARSER (3075) are separate entries with different
     * labels. Only 3075 has its own licence case, so getLicenseUrl(3031) returns the default asset
     * URL.
     */
    public static final int QBU_THIRDPARTY_GOOGLECODE_MP4PARSER = 3031;
    public static final int QBU_THIRDPARTY_JUNIT = 3032;
    public static final int QBU_THIRDPARTY_EASYPERMISSIONS = 3033;

    /**
     * This ID (3040) is distinct from QBU_COMMONMODULE_IMAGEZOOM (1000). Only 3040 gets a label
     * and its own licence asset.
     */
    public static final int QBU_THIRDPARTY_IMAGEZOOM = 3040;
    public static final int QBU_THIRDPARTY_CAVEROCK_SVG = 3041;
    public static final int QBU_THIRDPARTY_JACKSON = 3042;
    public static final int QBU_THIRDPARTY_COMMONS_CODEC_JAR = 3043;
    public static final int QBU_THIRDPARTY_COMMONS_IO_JAR = 3044;
    public static final int QBU_THIRDPARTY_EVENTBUS_JAR = 3045;
    public static final int QBU_THIRDPARTY_UNIVERSAL_IMAGE_LOADER_JAR = 3046;
    /**
     * MICROLOG4ANDROID (3047) and ORG_TESTNG (3050) each have a label in getDisplayString but no
     * case in getLicenseUrl, so their licence URL is the default.
     */
    public static final int QBU_THIRDPARTY_MICROLOG4ANDROID = 3047;
    public static final int QBU_THIRDPARTY_BCPROV_JDK_JAR = 3048;
    public static final int QBU_THIRDPARTY_NINEOLDANDROIDS_JAR = 3049;
    public static final int QBU_THIRDPARTY_ORG_TESTNG = 3050;
    public static final int QBU_THIRDPARTY_CLINK_JAR = 3051;
    public static final int QBU_THIRDPARTY_LIBVLC = 3052;
    public static final int QBU_THIRDPARTY_HTTPMIME_JAR = 3053;
    public static final int QBU_THIRDPARTY_JACKRABBIT_WEBDAV_JAR = 3054;
    public static final int QBU_THIRDPARTY_JSOUP_JAR = 3055;
    public static final int QBU_THIRDPARTY_SQUAREUP_LEAKCANARY= 3056;
    /**
     * BUMPTECH_GLIDE (3057) and GLIDE (3078) are separate IDs with different labels and different
     * asset files, so choosing one or the other changes what is shown.
     */
    public static final int QBU_THIRDPARTY_BUMPTECH_GLIDE= 3057;
    public static final int QBU_THIRDPARTY_SQUAREUP_PICASSO= 3058;
    public static final int QBU_THIRDPARTY_SQUAREUP_OKHTTP= 3059;
    public static final int QBU_THIRDPARTY_STICKYLISTHEADERS= 3060;
    public static final int QBU_THIRDPARTY_FFMPEG = 3061;
    public static final int QBU_THIRDPARTY_JMDNS = 3062;
    public static final int QBU_THIRDPARTY_GOOGLE_MAPS= 3063;
    /**
     * WEBSOCKET (3064), VIEWPAGER_TRANSFORMERS (3065) and SCALE_IMAGE_VIEW (3066) resolve to the
     * default licence URL. NV_WEBSOCKET_CLIENT (3071), ANDROID_VIEWPAGER_TRANSFORMERS (3073) and
     * SUBSAMPLING_SCALE_IMAGE_VIEW (3074) each map to a file of their own.
     */
    public static final int QBU_THIRDPARTY_WEBSOCKET= 3064;
    public static final int QBU_THIRDPARTY_VIEWPAGER_TRANSFORMERS = 3065;
    public static final int QBU_THIRDPARTY_SCALE_IMAGE_VIEW = 3066;
    public static final int QBU_THIRDPARTY_OTTO = 3067;
    public static final int QBU_THIRDPARTY_EXIF_INTERFACE = 3068;
    public static final int QBU_THIRDPARTY_DM77_BARCODE_SCANNER = 3069;
    public static final int QBU_THIRDPARTY_LOGGER = 3070;
    public static final int QBU_THIRDPARTY_NV_WEBSOCKET_CLIENT = 3071;
    public static final int QBU_THIRDPARTY_RECYCLERVIEW_MARGIN_DECORATION = 3072;
    public static final int QBU_THIRDPARTY_ANDROID_VIEWPAGER_TRANSFORMERS = 3073;
    public static final int QBU_THIRDPARTY_SUBSAMPLING_SCALE_IMAGE_VIEW = 3074;
    public static final int QBU_THIRDPARTY_MP4PARSER = 3075;
    public static final int QBU_THIRDPARTY_SIMPLERATINGBAR = 3076;
    public static final int QBU_THIRDPARTY_FABSMENU = 3077;
    public static final int QBU_THIRDPARTY_GLIDE = 3078;
    public static final int QBU_THIRDPARTY_SHAPE_IMAGE_VIEW = 3079;
    public static final int QBU_THIRDPARTY_BOTTOMNAVIGATIONVIEWEX = 3080;
    public static final int QBU_THIRDPARTY_GREEDO_LAYOUT_FOR_ANDROID = 3081;
    /**
     * This is the highest ID in use. A new library constant needs a matching case in both
     * getDisplayString and getLicenseUrl. Without one it shows an empty label, and without the
     * other it shows the default licence text.
     */
    public static final int QBU_THIRDPARTY_ROTATE_LAYOUT = 3082;


    /**
     * Maps a library ID to the text shown for its licence entry, using one switch in which each
     * case assigns strReturn once and then breaks.
     */
    public static String getDisplayString(int iLibrary)
    {
        // Unmatched IDs get this starting value. That covers every COMMONMODULE ID and any number
        // that is not a constant here, and nothing else, because every QBU_THIRDPARTY constant has
        // a case below.
        String strReturn = "";

        // Only one case can match, because case labels are distinct constants. Cases can therefore
        // be reordered or inserted anywhere without changing any other ID's result.
        switch(iLibrary)
        {
            // Labels mix forms. The androidx entries and several Google entries use package-style
            // names, and later entries use prose names or coordinates with a colon. Callers should
            // treat the result as display text, not as a key to parse.
            case QBU_THIRDPARTY_ANDROIDX_APPCOMPAT:
                strReturn = "androidx.appcompat";
                break;

            case QBU_THIRDPARTY_ANDROIDX_ARCH_CORE:
                strReturn = "androidx.arch.core";
                break;

            case QBU_THIRDPARTY_ANDROIDX_BIOMETRIC:
                strReturn = "androidx.biometric";
                break;

            case QBU_THIRDPARTY_ANDROIDX_CONSTRAINTLAYOUT:
                strReturn = "androidx.constraintlayout";
                break;

            case QBU_THIRDPARTY_ANDROIDX_CARDVIEW:
                strReturn = "androidx.cardview";
                break;

            case QBU_THIRDPARTY_ANDROIDX_LEGACY:
                strReturn = "androidx.legacy";
                break;

            case QBU_THIRDPARTY_ANDROIDX_LIFECYCLE:
                strReturn = "androidx.lifecycle";
                break;

            case QBU_THIRDPARTY_ANDROIDX_MULTIDEX:
                strReturn = "androidx.multidex";
                break;

            case QBU_THIRDPARTY_ANDROIDX_MEDIAROUTER:
                strReturn = "androidx.mediarouter";
                break;

            case QBU_THIRDPARTY_ANDROIDX_PREFERENCE:
                strReturn = "androidx.preference";
                break;

            case QBU_THIRDPARTY_ANDROIDX_RECYCLERVIEW:
                strReturn = "androidx.recyclerview";
                break;

            case QBU_THIRDPARTY_ANDROIDX_TEST:
                strReturn = "androidx.test";
                break;

            case QBU_THIRDPARTY_ANDROIDX_GRIDLAYOUT:
                strReturn = "androidx.gridlayout";
                break;

            case QBU_THIRDPARTY_ANDROIDX_LEANBACK:
                strReturn = "androidx.leanback";
                break;

            case QBU_THIRDPARTY_ANDROIDX_TVPROVIDER:
                strReturn = "androidx.tvprovider";
                break;

            case QBU_THIRDPARTY_ANDROIDX_ANNOTATION:
                strReturn = "androidx.annotation";
                break;

            case QBU_THIRDPARTY_ANDROIDX_VECTORDRAWABLE:
                strReturn = "androidx.vectordrawable";
                break;

            case QBU_THIRDPARTY_GOOGLE_ANDROID_MATERIAL:
                strReturn = "com.google.android.material";
                break;

            case QBU_THIRDPARTY_GOOGLE_ANDROID_GMS:
                strReturn = "com.google.android.gms";
                break;

            case QBU_THIRDPARTY_GOOGLE_CODE_GSON:
                strReturn = "com.google.code.gson";
                break;

            case QBU_THIRDPARTY_GOOGLE_VR:
                strReturn = "com.google.vr";
                break;

            case QBU_THIRDPARTY_GOOGLE_FIREBASE:
                strReturn = "com.google.firebase";
                break;

            // 3026 and 3022 are separate entries with different labels. In getLicenseUrl they also
            // map to different asset files.
            case QBU_THIRDPARTY_GOOGLE_GMS:
                strReturn = "com.google.gms.google-services";
                break;

            case QBU_THIRDPARTY_GOOGLE_GUAVA:
                strReturn = "com.google.guava";
                break;

            case QBU_THIRDPARTY_KOTLIN:
                strReturn = "kotlin";
                break;

            case QBU_THIRDPARTY_GOOGLECODE_MP4PARSER:
                strReturn = "com.googlecode.mp4parser";
                break;

            case QBU_THIRDPARTY_JUNIT:
                strReturn = "JUnit";
                break;

            case QBU_THIRDPARTY_EASYPERMISSIONS:
                strReturn = "EasyPermissions";
                break;

            case QBU_THIRDPARTY_IMAGEZOOM:
                strReturn = "ImageZoom";
                break;

            case QBU_THIRDPARTY_CAVEROCK_SVG:
                strReturn = "AndroidSVG";
                break;

            case QBU_THIRDPARTY_JACKSON:
                strReturn = "jackson";
                break;

            case QBU_THIRDPARTY_COMMONS_CODEC_JAR:
                strReturn = "Apache Commons Codec library";
                break;

            case QBU_THIRDPARTY_COMMONS_IO_JAR:
                strReturn = "Apache Commons IO library";
                break;

            case QBU_THIRDPARTY_EVENTBUS_JAR:
                strReturn = "EventBus";
                break;

            case QBU_THIRDPARTY_UNIVERSAL_IMAGE_LOADER_JAR:
                strReturn = "Universal Image Loader";
                break;

            case QBU_THIRDPARTY_MICROLOG4ANDROID:
                strReturn = "microlog4android";
                break;

            case QBU_THIRDPARTY_BCPROV_JDK_JAR:
                strReturn = "Bouncy Castle Cryptography APIs";
                break;

            case QBU_THIRDPARTY_NINEOLDANDROIDS_JAR:
                strReturn = "NineOldAndroids";
                break;

            case QBU_THIRDPARTY_ORG_TESTNG:
                strReturn = "TestNG";
                break;

            case QBU_THIRDPARTY_CLINK_JAR:
                strReturn = "CyberLink for Java UPnP tool";
                break;

            case QBU_THIRDPARTY_LIBVLC:
                strReturn = "LibVLC";
                break;

            case QBU_THIRDPARTY_HTTPMIME_JAR:
                strReturn = "httpmime";
                break;

            case QBU_THIRDPARTY_JACKRABBIT_WEBDAV_JAR:
                strReturn = "Apache Jackrabbit WebDAV";
                break;

            case QBU_THIRDPARTY_JSOUP_JAR:
                strReturn = "JSoup Java HTML Parser";
                break;

            case QBU_THIRDPARTY_SQUAREUP_LEAKCANARY :
                strReturn = "com.squareup.leakcanary";
                break;

            case QBU_THIRDPARTY_BUMPTECH_GLIDE :
                strReturn = "com.github.bumptech.glide";
                break;

            case QBU_THIRDPARTY_SQUAREUP_PICASSO :
                strReturn = "com.squareup.picasso";
                break;

            case QBU_THIRDPARTY_SQUAREUP_OKHTTP :
                strReturn = "com.squareup.okhttp";
                break;

            case QBU_THIRDPARTY_STICKYLISTHEADERS :
                strReturn = "StickyListHeaders";
                break;

            // Unlike the other entries, this label is a whole sentence rather than a library name,
            // and it appears as written wherever the label is displayed.
            case QBU_THIRDPARTY_FFMPEG :
                strReturn = "This software uses libraries from the FFmpeg project under the LGPLv2.1";
                break;
            case  QBU_THIRDPARTY_JMDNS:
                strReturn = "JmDNS";
                break;
            case QBU_THIRDPARTY_GOOGLE_MAPS :
                strReturn = "com.google.android.maps";
                break;

            // getDisplayString(3064) returns this colon-separated coordinate, while 3071 returns
            // only the short form nv-websocket-client. The two IDs are never folded together.
            case QBU_THIRDPARTY_WEBSOCKET :
                strReturn = "com.neovisionaries:nv-websocket-client";
                break;

            case QBU_THIRDPARTY_VIEWPAGER_TRANSFORMERS:
                strReturn = "com.eftimoff:android-viewpager-transformers";
                break;

            case QBU_THIRDPARTY_SCALE_IMAGE_VIEW:
                strReturn = "com.davemorrissey.labs:subsampling-scale-image-view";
                break;

            case QBU_THIRDPARTY_OTTO:
                strReturn = "com.squareup:otto";
                break;

            case QBU_THIRDPARTY_EXIF_INTERFACE:
                strReturn = "androidx.exifinterface";
                break;

            case QBU_THIRDPARTY_DM77_BARCODE_SCANNER:
                strReturn = "me.dm7.barcodescanner:zxing";
                break;

            case QBU_THIRDPARTY_LOGGER :
                strReturn = "Logger";
                break;

            case QBU_THIRDPARTY_NV_WEBSOCKET_CLIENT :
                strReturn = "nv-websocket-client";
                break;

            case QBU_THIRDPARTY_RECYCLERVIEW_MARGIN_DECORATION :
                strReturn = "RecyclerView Margin Decoration";
                break;

            case QBU_THIRDPARTY_ANDROID_VIEWPAGER_TRANSFORMERS:
                strReturn = "android-viewpager-transformers";
                break;

            case QBU_THIRDPARTY_SUBSAMPLING_SCALE_IMAGE_VIEW:
                strReturn = "Subsampling Scale Image View";
                break;

            // For example, getDisplayString(3075) returns Java MP4 Parser, while
            // getDisplayString(3031) returns com.googlecode.mp4parser.
            case QBU_THIRDPARTY_MP4PARSER:
                strReturn = "Java MP4 Parser";
                break;

            case QBU_THIRDPARTY_SIMPLERATINGBAR:
                strReturn = "SimpleRatingBar";
                break;

            case QBU_THIRDPARTY_FABSMENU:
                strReturn = "FABsMenu";
                break;

            case QBU_THIRDPARTY_GLIDE:
                strReturn = "Glide";
                break;

            case QBU_THIRDPARTY_SHAPE_IMAGE_VIEW:
                strReturn = "Shape Image View";
                break;

            case QBU_THIRDPARTY_BOTTOMNAVIGATIONVIEWEX:
                strReturn = "BottomNavigationViewEx";
                break;

            case QBU_THIRDPARTY_GREEDO_LAYOUT_FOR_ANDROID:
                strReturn = "Greedo Layout for Android";
                break;

            case QBU_THIRDPARTY_ROTATE_LAYOUT:
                strReturn = "Rotate Layout";
                break;

            // Unknown IDs leave strReturn at its starting value. Since every branch assigns a
            // literal, the method never returns null.
            default :
                break;
        }

        return strReturn;
    }

    /**
     * Picks the asset URL of the licence text for a library ID. Unlike getDisplayString, it starts
     * from a preset default, and any ID that reaches no assignment keeps that default.
     */
    public static String getLicenseUrl(int iLibraryID)
    {
        // This default is returned in three cases: for the seven IDs whose cases only break (JMDNS
        // through EXIF_INTERFACE), for GOOGLECODE_MP4PARSER, MICROLOG4ANDROID and ORG_TESTNG,
        // which have no case here, and for every COMMONMODULE or unknown ID. For example,
        // getLicenseUrl(3062) enters the JMDNS case, breaks at once and returns this path.
        String strUrl = "file:///android_asset/l_apc_v2_1.txt";

        // Order matters only in fall-through groups. An empty case label runs on into the
        // statements of the next label, so a new case inserted between a label group and its
        // assignment would change which file those IDs get.
        switch(iLibraryID)
        {
            // Ten androidx IDs share one file through fall-through, with each empty label dropping
            // into the single assignment below. APPCOMPAT, CONSTRAINTLAYOUT, PREFERENCE, TEST,
            // LEANBACK, TVPROVIDER and VECTORDRAWABLE are not in this group and get files of their
            // own.
            case QBU_THIRDPARTY_ANDROIDX_ARCH_CORE:
            case QBU_THIRDPARTY_ANDROIDX_BIOMETRIC:
            case QBU_THIRDPARTY_ANDROIDX_CARDVIEW:
            case QBU_THIRDPARTY_ANDROIDX_LEGACY:
            case QBU_THIRDPARTY_ANDROIDX_LIFECYCLE:
            case QBU_THIRDPARTY_ANDROIDX_MULTIDEX:
            case QBU_THIRDPARTY_ANDROIDX_MEDIAROUTER:
            case QBU_THIRDPARTY_ANDROIDX_RECYCLERVIEW:
            case QBU_THIRDPARTY_ANDROIDX_GRIDLAYOUT:
            case QBU_THIRDPARTY_ANDROIDX_ANNOTATION:
                strUrl = "file:///android_asset/l_apc_v2.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_APPCOMPAT:
                strUrl = "file:///android_asset/l_appcp.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_CONSTRAINTLAYOUT:
                strUrl = "file:///android_asset/l_conlay.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_PREFERENCE:
                strUrl = "file:///android_asset/l_pf.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_TEST:
                strUrl = "file:///android_asset/l_atest.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_LEANBACK:
                strUrl = "file:///android_asset/l_lb.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_TVPROVIDER:
                strUrl = "file:///android_asset/l_tvs.txt";
                break;

            case QBU_THIRDPARTY_ANDROIDX_VECTORDRAWABLE:
                strUrl = "file:///android_asset/l_vd.txt";
                break;

            case QBU_THIRDPARTY_GOOGLE_ANDROID_MATERIAL:
                strUrl = "file:///android_asset/l_mr.txt";
                break;

            // GMS (3022) and FIREBASE (3025) share one asset by fall-through. It is a different
            // file from the one GOOGLE_GMS (3026) gets below.
            case QBU_THIRDPARTY_GOOGLE_ANDROID_GMS:
            case QBU_THIRDPARTY_GOOGLE_FIREBASE:
                strUrl = "file:///android_asset/l_asd.txt";
                break;

            case QBU_THIRDPARTY_GOOGLE_CODE_GSON:
                strUrl = "file:///android_asset/l_gs.txt";
                break;

            case QBU_THIRDPARTY_GOOGLE_VR:
                strUrl = "file:///android_asset/l_vr.txt";
                break;

            case QBU_THIRDPARTY_GOOGLE_GMS:
                strUrl  = "file:///android_asset/l_psp.txt";
                break;

            case QBU_THIRDPARTY_GOOGLE_GUAVA:
                strUrl = "file:///android_asset/l_gv.txt";
                break;

            case QBU_THIRDPARTY_KOTLIN:
                strUrl = "file:///android_asset/l_kl.txt";
                break;

            case QBU_THIRDPARTY_JUNIT:
                strUrl = "file:///android_asset/l_ju.txt";
                break;

            case QBU_THIRDPARTY_EASYPERMISSIONS:
                strUrl = "file:///android_asset/l_ep.txt";
                break;

            case QBU_THIRDPARTY_IMAGEZOOM:
                strUrl = "file:///android_asset/l_iz.txt";
                break;

            case QBU_THIRDPARTY_CAVEROCK_SVG:
                strUrl = "file:///android_asset/l_asvg.txt";
                break;

            case QBU_THIRDPARTY_JACKSON:
                strUrl = "file:///android_asset/l_js.txt";
                break;

            case QBU_THIRDPARTY_COMMONS_CODEC_JAR:
                strUrl = "file:///android_asset/l_cc.txt";
                break;

            case QBU_THIRDPARTY_COMMONS_IO_JAR:
                strUrl = "file:///android_asset/l_csio.txt";
                break;

            case QBU_THIRDPARTY_EVENTBUS_JAR:
                strUrl = "file:///android_asset/l_eb.txt";
                break;

            case QBU_THIRDPARTY_UNIVERSAL_IMAGE_LOADER_JAR:
                strUrl = "file:///android_asset/l_il.txt";
                break;

            case QBU_THIRDPARTY_BCPROV_JDK_JAR:
                strUrl = "file:///android_asset/l_bc.txt";
                break;

            case QBU_THIRDPARTY_NINEOLDANDROIDS_JAR:
                strUrl = "file:///android_asset/l_noa.txt";
                break;

            case QBU_THIRDPARTY_CLINK_JAR:
                strUrl = "file:///android_asset/l_cl.txt";
                break;

            case QBU_THIRDPARTY_LIBVLC:
                strUrl = "file:///android_asset/l_lv.txt";
                break;

            case QBU_THIRDPARTY_HTTPMIME_JAR:
                strUrl = "file:///android_asset/l_hm.txt";
                break;

            case QBU_THIRDPARTY_JACKRABBIT_WEBDAV_JAR:
                strUrl = "file:///android_asset/l_jr.txt";
                break;

            case QBU_THIRDPARTY_JSOUP_JAR:
                strUrl = "file:///android_asset/l_jso.txt";
                break;

            case QBU_THIRDPARTY_SQUAREUP_LEAKCANARY :
                strUrl = "file:///android_asset/l_lc.txt";
                break;

            case QBU_THIRDPARTY_BUMPTECH_GLIDE :
                strUrl = "file:///android_asset/l_btg.txt";
                break;

            case QBU_THIRDPARTY_SQUAREUP_PICASSO :
                strUrl = "file:///android_asset/l_sp.txt";
                break;

            case QBU_THIRDPARTY_SQUAREUP_OKHTTP :
                strUrl = "file:///android_asset/l_soh.txt";
                break;

            case QBU_THIRDPARTY_STICKYLISTHEADERS :
                strUrl = "file:///android_asset/l_slh.txt";
                break;

            case QBU_THIRDPARTY_FFMPEG :
                strUrl = "file:///android_asset/l_FFmLGPL-2.1.txt";
                break;
            // These seven cases only break, so they return the default assigned at the start.
            // Removing any of them would not change the result, because the default branch does
            // the same.
            case  QBU_THIRDPARTY_JMDNS:
                break;
            case QBU_THIRDPARTY_GOOGLE_MAPS :
                break;
            case QBU_THIRDPARTY_WEBSOCKET :
                break;
            case QBU_THIRDPARTY_VIEWPAGER_TRANSFORMERS:
                break;
            case QBU_THIRDPARTY_SCALE_IMAGE_VIEW:
                break;
            case QBU_THIRDPARTY_OTTO:
                break;
            case QBU_THIRDPARTY_EXIF_INTERFACE:
                break;

            // The braces around this case and the next ones only open a block scope. The break
            // inside still leaves the switch, so these cases behave like the unbraced ones.
            case QBU_THIRDPARTY_DM77_BARCODE_SCANNER:
            {
                strUrl = "file:///android_asset/l_dm77_bs_apc_v2_lgpl_v2_1.txt";
                break;
            }
            // From here on, several asset names drop the short l_ prefix and use longer names.
            // Each string is returned unchanged, so it must match the packaged file name character
            // for character.
            case QBU_THIRDPARTY_LOGGER:
            {
                strUrl = "file:///android_asset/logger.txt";
                break;
            }

            case QBU_THIRDPARTY_NV_WEBSOCKET_CLIENT:
            {
                strUrl = "file:///android_asset/nv-websocket-client.txt";
                break;
            }

            case QBU_THIRDPARTY_RECYCLERVIEW_MARGIN_DECORATION:
            {
                strUrl = "file:///android_asset/RecyclerViewMarginDecoration.txt";
                break;
            }

            case QBU_THIRDPARTY_ANDROID_VIEWPAGER_TRANSFORMERS:
            {
                strUrl = "file:///android_asset/androidviewpagertransformers.txt";
                break;
            }

            case QBU_THIRDPARTY_SUBSAMPLING_SCALE_IMAGE_VIEW:
            {
                strUrl = "file:///android_asset/subsampling-scale-image-view.txt";
                break;
            }

            case QBU_THIRDPARTY_MP4PARSER:
            {
                strUrl = "file:///android_asset/mp4parser.txt";
                break;
            }

            case QBU_THIRDPARTY_SIMPLERATINGBAR:
            {
                strUrl = "file:///android_asset/SimpleRatingBar.txt";
                break;
            }

            case QBU_THIRDPARTY_FABSMENU:
            {
                strUrl = "file:///android_asset/FABsMenu.txt";
                break;
            }

            case QBU_THIRDPARTY_GLIDE:
            {
                strUrl = "file:///android_asset/glide.txt";
                break;
            }

            case QBU_THIRDPARTY_SHAPE_IMAGE_VIEW:
            {
                strUrl = "file:///android_asset/android-shape-imageview.txt";
                break;
            }
            case QBU_THIRDPARTY_BOTTOMNAVIGATIONVIEWEX:
                strUrl = "file:///android_asset/BottomNavigationViewEx.txt";
                break;

            case QBU_THIRDPARTY_GREEDO_LAYOUT_FOR_ANDROID:
                strUrl = "file:///android_asset/greedo-layout-for-android.txt";
                break;

            case QBU_THIRDPARTY_ROTATE_LAYOUT:
                strUrl = "file:///android_asset/rotate-layout.txt";
                break;

            // Unmatched IDs keep the default path. Every branch assigns a non-empty literal, so
            // the method never returns null or an empty string.
            default:
                break;
        }

        return strUrl;
    }

}
