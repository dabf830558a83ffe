/*
 * Maps a file's extension, type code or MIME type to a file-type icon, returned either as a
 * drawable resource id or as a Drawable. The Drawable-returning methods keep one lazily loaded
 * static Drawable per icon, shared across calls and across both methods. The first Context passed
 * loads an icon, and every later call returns that same instance. Extension checks run in a fixed
 * order: explicit office and text extensions first, then the photo, audio, video and subtitle
 * lookups in MimeHelper's maps, then a fallback unknown icon.
 */
package com.zendavel.qphoto.mediacenter.component;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.MimeHelper;

public class MultiIcon {

    /**
     * Each field stays null until its icon is first requested, then holds that Drawable for the
     * life of the class.
     */
    private static Drawable mDocDrawable;
    private static Drawable mXlsDrawable;
    private static Drawable mHtmlDrawable;
    private static Drawable mPdfDrawable;
    private static Drawable mPptDrawable;
    private static Drawable mTxtDrawable;
    private static Drawable mPhotoDrawable;
    private static Drawable mAudioDrawable;
    private static Drawable mVideoDrawable;
    private static Drawable mUndefinedDrawable;
    private static Drawable mSubtitleDrawable;
	/**
	 * extension must be non-null because it is lowercased before each comparison, so "DOCX"
	 * matches the "docx" branch and returns the doc icon.
	 */
	public static Drawable iconfilter(String extension,Context context) {
        if(extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx") ){
            if(mDocDrawable==null) { mDocDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_doc ); }
            return mDocDrawable;
        }else if(extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")){
            if(mXlsDrawable==null) { mXlsDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_excel ); }
            return mXlsDrawable;
        }else if(extension.toLowerCase().equals("htm") ||extension.toLowerCase().equals("html")){
            if(mHtmlDrawable==null) { mHtmlDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_html ); }
            return mHtmlDrawable;
        }else if(extension.toLowerCase().equals("pdf")){
            if(mPdfDrawable==null) { mPdfDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_pdf ); }
            return mPdfDrawable;
        }else if(extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx")){
            if(mPptDrawable==null) { mPptDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_ppt ); }
            return mPptDrawable;
        }else if(extension.toLowerCase().equals("txt")){
            if(mTxtDrawable==null) { mTxtDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_text ); }
            return mTxtDrawable;
        }else if(MimeHelper.PHOTO_TYPE_LIST.get(extension.toLowerCase())!=null){
            if(mPhotoDrawable==null) { mPhotoDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_image ); }
            return  mPhotoDrawable;
        }else if(MimeHelper.AUDIO_TYPE_LIST.get(extension.toLowerCase())!=null){
            if(mAudioDrawable==null) { mAudioDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_audio ); }
            return  mAudioDrawable;
        }else if(MimeHelper.VIDEO_TYPE_LIST.get(extension.toLowerCase())!=null){
            if(mVideoDrawable==null) { mVideoDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_video ); }
            return  mVideoDrawable;
		}else if(MimeHelper.SUBTITLE_TYPE_LIST.get(extension.toLowerCase())!=null){
			// Subtitle files get the same unknown-type resource as the fallback but are cached in
			// their own field, so the two may be distinct Drawable instances.
			if(mSubtitleDrawable==null) { mSubtitleDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_unknow ); }
			return  mSubtitleDrawable;
        }else{
			if(mUndefinedDrawable==null) { mUndefinedDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_unknow ); }
			return mUndefinedDrawable;
        }
	}

	/**
	 * Chooses only by the item's type code: photo and video get their icons, and any other type
	 * gets the unknown icon.
	 */
	public static int iconLargefilter(FileItem item) {
		item.getExtention().toLowerCase();
		if(item.getType()==MimeHelper.PHOTO_TYPE){
			return R.drawable.qbu_ic_filetype_image;
		}else if(item.getType()==MimeHelper.VIDEO_TYPE){
			return R.drawable.qbu_ic_filetype_video;
		}else{
			return R.drawable.qbu_ic_filetype_unknow;
		}
	}

	public static int iconfilter(FileItem item) {
		item.getExtention().toLowerCase();
		if(item.getType()==MimeHelper.PHOTO_TYPE){
			return R.drawable.qbu_ic_filetype_image;
		}else if(item.getType()==MimeHelper.VIDEO_TYPE){
			return R.drawable.qbu_ic_filetype_video;
		}else{
			return R.drawable.qbu_ic_filetype_unknow;
		}
	}

	/**
	 * Shares mPhotoDrawable, mVideoDrawable and mUndefinedDrawable with the extension-based
	 * overload, so whichever method runs first loads the cached instance.
	 */
	public static Drawable getIconFilterDrawable(FileItem item,Context context) {
		item.getExtention().toLowerCase();
		if(item.getType()==MimeHelper.PHOTO_TYPE){
			if(mPhotoDrawable==null) { mPhotoDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_image ); }
			return mPhotoDrawable;
		}else if(item.getType()==MimeHelper.VIDEO_TYPE){
			if(mVideoDrawable==null) { mVideoDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_video ); }
			return  mVideoDrawable;
		}else{
			if(mUndefinedDrawable==null)
			{ mUndefinedDrawable = context.getResources().getDrawable( R.drawable.qbu_ic_filetype_unknow ); }
			return mUndefinedDrawable;
		}
	}
	/**
	 * Only the MIME type is inspected: any mimeType containing MimeHelper.PHOTO_TYPE as a
	 * substring gets the image icon, and extension is not read.
	 */
	public static int iconfilter(String extension,String mimeType) {
        if(mimeType.contains(MimeHelper.PHOTO_TYPE)){
            return R.drawable.qbu_ic_filetype_image;
        }else{
            return R.drawable.qbu_ic_filetype_unknow;
        }
    }

}
