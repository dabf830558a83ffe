/*
 * Sorts file names by extension into coarse media categories such as image, video and subtitle. A
 * static block fills lookup maps from lowercase extension to category once, when the class loads,
 * and the methods only read them. getMimeType asks Android's MimeTypeMap first and rewrites a few
 * application types to image types. Only when the platform finds nothing does it fall back to the
 * maps, where a hit yields a category pair such as image/image. isRawPhoto checks membership in
 * the raw-photo map.
 */
package com.zendavel.qphoto.common.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class MimeHelper {
    /**
     * These category strings are stored as map values. getMIMEIfMatch turns a value into a string
     * such as video/video.
     */
    public static String PHOTO_TYPE = "image";
    public static String VIDEO_TYPE = "video";
    public static String AUDIO_TYPE = "audio";
    public static String DOCUMENT_TYPE = "document";
    public static String SUBTITLE_TYPE = "text";
    public static String ARCHIVE_TYPE = "archive";
    public static String FOLDER_TYPE = "Folder";
    /**
     * These maps are keyed by lowercase extension without a dot. Keys must be lowercase because
     * the methods lowercase the filename before looking it up.
     */
    public static HashMap<String,String> AUDIO_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> PHOTO_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> VIDEO_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> SUBTITLE_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> DOCUMENT_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> ARCHIVE_TYPE_LIST = new HashMap<String,String>();
    /**
     * Holds raw formats only. Its keys also appear in PHOTO_TYPE_LIST, so isRawPhoto uses this map
     * to tell raw files apart from ordinary images.
     */
    public static HashMap<String,String> PHOTO_TYPE_RAW_LIST = new HashMap<String,String>();

    public static HashMap<String,String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String,String>();
    public static HashMap<String,String> CHROMECAST_SUPPORT_PHOTO_TYPE_LIST = new HashMap<String,String>();

    /**
     * This map is keyed by full MIME type rather than by extension. getMimeType replaces a
     * matching MimeTypeMap result with the category plus the extension.
     */
    public static HashMap<String,String> PHOTOSTATION_APPLICAITON_TREAT_AS_LIST = new HashMap<String,String>();

    /**
     * Runs once at class load, so the maps are filled before any static method can read them.
     */
    static
    {
        //==========Audio==========
        AUDIO_TYPE_LIST.put("mp3", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("m4a", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("aac", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("wav", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("flac", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("ogg", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("aiff", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("au", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("ape", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("alac", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("wma", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("mid", AUDIO_TYPE);

        //==========Photo==========
        PHOTO_TYPE_LIST.put("jpg", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("jpeg", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("png", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("gif", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("bmp", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("webp", PHOTO_TYPE);

        // Raw and scanned photo formats
        PHOTO_TYPE_LIST.put("arw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("srf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("sr2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("dcr", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("kdc", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("cr2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("crw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("nef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mrw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("pef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("paf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("3fr", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("erf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mos", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("orf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("rw2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("dng", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("x3f", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("tif", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("nrw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("raf", PHOTO_TYPE);

        PHOTO_TYPE_RAW_LIST.put("arw", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("srf", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("sr2", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("dcr", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("kdc", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("cr2", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("crw", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("nef", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("mrw", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("pef", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("paf", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("3fr", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("erf", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("mef", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("mos", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("orf", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("rw2", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("dng", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("x3f", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("tif", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("nrw", PHOTO_TYPE);
        PHOTO_TYPE_RAW_LIST.put("raf", PHOTO_TYPE);

        //==========Video==========
        String[] videoExtension = { "3g2", "3gp", "3gp2", "3gpp", "amv", "asf", "avi", "divx", "drc", "dv", "f4v",
                "flv", "gvi", "gxf", "ismv", "iso", "m1v", "m2v", "m2t", "m2ts", "m4v", "mkv", "mov", "mp2", "mp2v",
                "mp4", "mp4v", "mpe", "mpeg", "mpeg1", "mpeg2", "mpeg4", "mpg", "mpv2", "mts", "mtv", "mxf", "mxg",
                "mod", "nsv", "nut", "nuv", "ogm", "ogv", "ogx", "ps", "rec", "rm", "rmvb", "tod", "ts", "tts", "tp",
                "vob", "vro", "webm", "wm", "wmv", "wtv", "xesc", "trp"};

        for(int i = 0; i < videoExtension.length; i++)
        {
            VIDEO_TYPE_LIST.put(videoExtension[i], VIDEO_TYPE);
        }


        //==========Document==========
        DOCUMENT_TYPE_LIST.put("txt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("doc", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("docx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xls", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xlsx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pdf", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("htm", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("html", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("ppt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pptx", DOCUMENT_TYPE);

        //==========Subtitle==========
        SUBTITLE_TYPE_LIST.put("sub", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("sst", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("son", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("srt", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ssa", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ass", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("smi", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("psb", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("pjs", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("stl", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("tts", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("vsf", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("zeg", SUBTITLE_TYPE);

        //==========Chromecast Support Video Type==========
        String[] chromecastVideoExtension = {
                "mp4"
        };

        for(int i = 0; i < chromecastVideoExtension.length; i++)
        {
            CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put(chromecastVideoExtension[i], VIDEO_TYPE);
        }

        String[] chromecastPhotoExtension = {
                "bmp", "jpg", "jpeg", "png", "gif", "webp"
        };
        for(int i = 0; i < chromecastPhotoExtension.length; i++)
        {
            CHROMECAST_SUPPORT_PHOTO_TYPE_LIST.put(chromecastPhotoExtension[i], PHOTO_TYPE);
        }

        // PhotoStation treat as extension
        PHOTOSTATION_APPLICAITON_TREAT_AS_LIST.put("application/x-director", PHOTO_TYPE);
        PHOTOSTATION_APPLICAITON_TREAT_AS_LIST.put("application/pdf", PHOTO_TYPE);
    }

    /**
     * The result is MimeTypeMap's type, a rewritten image/<ext> type, a category pair from the
     * maps, or an empty string when nothing matched. A null from MimeTypeMap is replaced by the
     * fallback result.
     */
    public static String getMimeType(String filename) {
        if(filename == null || filename.isEmpty()) {
            return "";
        }

        String photoMimeType = "";
        // Lowercasing first lets mixed-case names such as IMG.JPG match the lowercase keys. The
        // extension is the text after the last dot, and it is empty when there is none.
        String ext = FilenameUtils.getExtension(filename.toLowerCase());
        if(ext != null)
        {
            // A failure from the platform lookup is printed and ignored. That leaves the empty
            // string, so the fallback can run.
            try {
                photoMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // HashMap accepts the null that MimeTypeMap returns for an unknown extension, so this
        // lookup is simply a miss in that case.
        if (PHOTOSTATION_APPLICAITON_TREAT_AS_LIST.get(photoMimeType) != null) {
            photoMimeType = PHOTOSTATION_APPLICAITON_TREAT_AS_LIST.get(photoMimeType) + "/" + ext;
        }

        // The fallback runs only when the platform gave nothing. The maps are tried in the order
        // photo, raw, video, document, subtitle, and the first hit wins. For example, clip.tts
        // with no platform type gives video/video, not text/text.
        if((photoMimeType == null || photoMimeType.isEmpty()) && ext != null)
        {
            photoMimeType = getMIMEIfMatch(PHOTO_TYPE_LIST, ext);
            if(photoMimeType.isEmpty())
                photoMimeType = getMIMEIfMatch(PHOTO_TYPE_RAW_LIST, ext);
            if(photoMimeType.isEmpty())
                photoMimeType = getMIMEIfMatch(VIDEO_TYPE_LIST, ext);
            if(photoMimeType.isEmpty())
                photoMimeType = getMIMEIfMatch(DOCUMENT_TYPE_LIST, ext);
            if(photoMimeType.isEmpty())
                photoMimeType = getMIMEIfMatch(SUBTITLE_TYPE_LIST, ext);
        }

        return photoMimeType;
    }

    /**
     * Unlike getMimeType, this method has no null check, so the filename must not be null. The
     * extension is lowercased, so DSC01.NEF counts as raw.
     */
    public static boolean isRawPhoto(String filename) {
        boolean isRaw = false;
        String ext = FilenameUtils.getExtension(filename.toLowerCase());
        if(PHOTO_TYPE_RAW_LIST.get(ext) != null){
            isRaw = true;
        }
        return isRaw;
    }

    /**
     * Builds category/category from the map value: ext cr2 in PHOTO_TYPE_LIST gives image/image. A
     * miss gives an empty string, which the callers test with isEmpty.
     */
    public static String getMIMEIfMatch(HashMap<String, String> fileExtensionList, String ext)
    {
        String result = fileExtensionList.get(ext);
        if(result != null)
            result = result + "/" + result;
        else
            result = "";
        return result;
    }
}
