/*
 * Image decoder that falls back to video thumbnails when ordinary decoding gives nothing. decode
 * first tries the library's standard decoding. It then looks the path up in MediaStore's video
 * table for a stored mini thumbnail, and finally asks ThumbnailUtils to build one from the file.
 * bitmapOverlay is a separate helper that layers one bitmap over another and scales the result to
 * the target size.
 */
package com.zendavel.qphoto.common.component;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.zendavel.debugtools.DebugLog;

import java.io.IOException;

/**
 * 
 * Decoder for local file URI
 * 
 */
public class LocalUriThumbnailDecoder extends BaseImageDecoder {

	/**
	 * Used for the MediaStore lookup. With the one-argument constructor it stays null; that lookup
	 * then throws, the exception is caught and logged, and only the file-based fallback runs.
	 */
	private Context context;
	
	/**
	 * @param loggingEnabled
	 *            Whether debug logs will be written to LogCat. Usually should
	 *            match {@link com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder#writeDebugLogs()
	 *            configuration.writeDebugLogs()}
	 */
	public LocalUriThumbnailDecoder(boolean loggingEnabled, Context context) {
		this(loggingEnabled);
		this.context = context;
	}
	
	public LocalUriThumbnailDecoder(boolean loggingEnabled) {
		super(loggingEnabled);

	}
		
	@Override
	public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {

		Bitmap ret = null;
	
		try {
  			ret = super.decode(imageDecodingInfo);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		
		String localPath = imageDecodingInfo.getImageUri();
		localPath = localPath.replace("file://", "");
		
		if(ret == null)
		{
			try {
				int id = -1;
				StringBuilder searchVideo = new StringBuilder();
				searchVideo.append(android.provider.MediaStore.Video.Media.DATA);
				searchVideo.append("=? ");
				
				Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID },
						searchVideo.toString(), new String[] { localPath }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					}
					cursor.close();
				}
				
				// id stays -1 when no video row matches the path, which skips the stored-thumbnail
				// step.
				if(id > -1)
					ret = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), (long)id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		
		if (ret == null) {
			try {
				ret = ThumbnailUtils.createVideoThumbnail(localPath, android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
			} catch (Exception e) {
				DebugLog.log(e);
			}
		} 
		
		return ret;
	}

	/**
	 * Draws bmp2, stretched to bmp1's size, over bmp1 and then scales the composite to the
	 * decoding target size. Returns null on any exception. Example: a 640x480 bmp1 and a 48x48
	 * bmp2 give a 640x480 composite before the resize.
	 */
	public static Bitmap bitmapOverlay(Bitmap bmp1, Bitmap bmp2, ImageDecodingInfo imageDecodingInfo) {
		Bitmap bmOverlay = null;
		try {

			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
			Bitmap bmp2Tmp = Bitmap.createScaledBitmap(bmp2, bmp1.getWidth(), bmp1.getHeight(), false);	
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, 0, 0, null);
			canvas.drawBitmap(bmp2Tmp, 0, 0, null);

			// createScaledBitmap can return bmp2 itself when the sizes already match, and that
			// bitmap belongs to the caller.
			if (bmp2Tmp != bmp2)
				bmp2Tmp.recycle();
			bmOverlay = Bitmap.createScaledBitmap(bmOverlay, imageDecodingInfo.getTargetSize().getWidth(), imageDecodingInfo.getTargetSize().getHeight(), false);
		} catch (Exception e) {
			DebugLog.log(e);
			bmOverlay = null;
		}
		return bmOverlay;
	}


}
