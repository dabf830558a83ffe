/*
 * Builds scaled, EXIF-rotated thumbnail files from local JPEG and PNG images. Each image is opened
 * twice through the ContentResolver: getImageOptions does a bounds-only decode for the pixel size,
 * getScaleImageOptions turns that size into a density ratio, and make decodes the pixels with
 * those options. make then rotates by the angle from getOrientation, writes PNG for PNG sources
 * and JPEG for the others, and copies the source's modification time onto the output. canThumbnail
 * filters by file extension for the other steps, and the methods share no state.
 */
package com.zendavel.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoThumbnail {
	public final static String THUMBNAIL_FOLDER=".@__thumb";
	public final static String THUMBNAIL_100="s100";
	public final static String THUMBNAIL_400="default";
	public final static String THUMBNAIL_800="s800";
	public final static String THUMBNAIL_EXTENSION_JPG="jpg";
	public final static String THUMBNAIL_EXTENSION_JPEG="jpeg";
	public final static String THUMBNAIL_EXTENSION_PNG="png";
	
	/**
	 * Returns options holding outWidth and outHeight from a bounds-only decode, or null when the
	 * context or name is missing, the extension is not supported, the path is not an existing
	 * regular file, or it cannot be opened.
	 */
	private static BitmapFactory.Options getImageOptions(Context ct, String filename) {
		BitmapFactory.Options options = null;
		do {
			if (ct == null || filename == null || filename.length() <= 0) {
				break;
			}
			if (!canThumbnail(filename)) {
				break;
			}
			File imageFile = new File(filename);
			if (imageFile == null || imageFile.exists() == false || imageFile.isFile() == false) {
				break;
			}
			ContentResolver resolver = ct.getContentResolver();
			Uri bmpUri = Uri.fromFile(imageFile);
			
			InputStream is = null;
			try {
				is = resolver.openInputStream(bmpUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("ThumbTest", "Image not found.");
				break;
			}

			options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated.
			options.inJustDecodeBounds = true; 
			BitmapFactory.decodeStream(is, null,options);
			
			// This decode consumes the stream, so make opens a new one for the pixel pass.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);
		
		return options;
	}
	/**
	 * Turns the bounds into decode options that shrink the longer side to maxImageSideLength and
	 * never enlarge the image; returns null when getImageOptions returns null.
	 */
	private static BitmapFactory.Options getScaleImageOptions(Context ct, String filename, int maxImageSideLength) {
		BitmapFactory.Options options = null;
		do {
			options = getImageOptions(ct, filename);
			if (options == null) {
				break;
			}

			float maxImageSide = 0f;
			if (options.outWidth > options.outHeight) {
				maxImageSide = options.outWidth;
			}
			else {
				maxImageSide = options.outHeight;
			}
			float scale = (float)maxImageSideLength / maxImageSide;
			if (scale < 1.0f) {
				// BitmapFactory scales by inTargetDensity/inDensity, and a large inDensity keeps
				// the truncated ratio precise. Example: a 4000x3000 image with limit 400 gives
				// scale 0.1, a target density of 10000 and a 400x300 bitmap.
				options.inDensity = 100000;
				options.inTargetDensity = (int)((float)options.inDensity * scale);
			}
			// Reset so that the next decode with these options reads pixels instead of only
			// bounds.
			options.inJustDecodeBounds = false;
		} while (false);
		
		return options;
	}
	/**
	 * Returns the clockwise rotation in degrees (0, 90, 180 or 270) from the EXIF orientation tag
	 * of a .jpg or .jpeg file. Other extensions, a missing tag (read as -1), mirrored values and
	 * read errors give 0.
	 */
	public static int getOrientation(String filename){
		int orientation=0;
		do {
			if(filename==null||filename.length()<=0)
				break;
			String []filenameArray=filename.split("\\.");
			String fileExtension=filenameArray[filenameArray.length-1];
			if(fileExtension!=null && (THUMBNAIL_EXTENSION_JPG.equalsIgnoreCase(fileExtension) || THUMBNAIL_EXTENSION_JPEG.equalsIgnoreCase(fileExtension)) ){
				try {
					ExifInterface ei=new ExifInterface(filename);
					orientation=ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				    switch(orientation)
				    {
				      case ExifInterface.ORIENTATION_ROTATE_90:
				         orientation=90;
				      break;
				      case ExifInterface.ORIENTATION_ROTATE_180:
				    	  orientation=180;
				      break;
				      case ExifInterface.ORIENTATION_ROTATE_270:
				    	  orientation=270;
				      break;
				      default:
				    	  orientation=0;
				    	  break;
				    }
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		} while (false);
		return orientation;
	}
	/**
	 * True only when the text after the last dot is jpg, jpeg or png in any letter case; a null or
	 * empty name gives false.
	 */
	public static boolean canThumbnail(String filename){
		boolean ret = false;
		do {
			if (filename == null || filename.length() <= 0) {
				break ;
			}
			String []filenameArray=filename.split("\\.");
			String fileExtension=filenameArray[filenameArray.length-1];
			if (fileExtension == null || fileExtension.length() < 3) {
				break;
			}
			if (fileExtension.equalsIgnoreCase(THUMBNAIL_EXTENSION_JPG) ||
				fileExtension.equalsIgnoreCase(THUMBNAIL_EXTENSION_JPEG) ||
				fileExtension.equalsIgnoreCase(THUMBNAIL_EXTENSION_PNG))
				ret = true;
		} while (false);
		return ret;
	}
	/**
	 * Larger of width and height in pixels, or -1 when getImageOptions rejects the file.
	 */
	public static int getMaxImageSide(Context ct, String filename) {
		int max = -1;
		do {
			BitmapFactory.Options options = getImageOptions(ct, filename);
			if (options == null) {
				break;
			}
			else {
				if (options.outWidth > options.outHeight) {
					max = options.outWidth;
				}
				else {
					max = options.outHeight;
				}
			}
		} while (false);
		
		return max;
	}
	/**
	 * Writes a thumbnail whose longer side is at most max_image_side and returns true only if
	 * compression succeeded. Bad arguments, unreadable or undecodable sources and write exceptions
	 * return false.
	 */
	public static boolean make(Context ct, String src_filename, String dst_filename, int max_image_side) {
		boolean ret = false;
		do {
			if (ct == null || src_filename == null || src_filename.length() <= 0 || dst_filename == null || dst_filename.length() <= 0 || max_image_side <= 0) {
				break;
			}
			// The scale options also apply the extension and file checks.
			BitmapFactory.Options options = getScaleImageOptions(ct, src_filename, max_image_side);
			if (options == null) {
				break;
			}
			File imageFile = new File(src_filename);
			if (imageFile == null || imageFile.exists() == false || imageFile.isFile() == false) {
				break;
			}
			ContentResolver resolver = ct.getContentResolver();
			Uri bmpUri = Uri.fromFile(imageFile);
			
			InputStream is = null;
			try {
				is = resolver.openInputStream(bmpUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("ThumbTest", "Image not found.");
				break;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				break;
			}
			
			int orientation=getOrientation(src_filename);
			if(orientation>0) {
				Matrix matrix = new Matrix(); 
				matrix.postRotate(orientation); 
				// A 90 or 270 degree rotation swaps width and height. The original is recycled
				// only after the rotated copy exists.
				Bitmap tmp_bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
				if(tmp_bitmap!=null) {
					bitmap.recycle();
					bitmap=tmp_bitmap;
				}
			}
			
			try {
				String []filenameArray=src_filename.split("\\.");
				String fileExtension=filenameArray[filenameArray.length-1];
				
				File targetFile = new File(dst_filename);
				FileOutputStream out = new FileOutputStream(targetFile);
				
				// A png source is written as PNG; jpg and jpeg sources are written as JPEG. Both
				// use quality 100.
				Bitmap.CompressFormat compressFormat=Bitmap.CompressFormat.JPEG;
				if(fileExtension!=null && THUMBNAIL_EXTENSION_PNG.equalsIgnoreCase(fileExtension)){
					compressFormat=Bitmap.CompressFormat.PNG;
				}
				boolean compressed = bitmap.compress(compressFormat, 100, out);
				if (!compressed) {
					Log.d("ThumbTest", "Fail to bitmap compress");
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap.recycle();
				
				File srcFile=new File(src_filename);
				File dstFile=new File(dst_filename);
				// A failure to copy the timestamp is only logged and does not change the return
				// value.
				if(!dstFile.setLastModified(srcFile.lastModified())) {
					Log.d("ThumbTest", "Fail to setLastModified");
				}
				ret = compressed;
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.d("ThumbTest", "Fail to scale file");
			}
		} while (false);
		return ret;
	}
}
