/*
 * Holds six Universal Image Loader display presets shared as constants. Each preset pairs a photo
 * or video placeholder, shown while loading and for an empty URI, with a caching choice. All of
 * them decode by integer in-sample scaling into RGB_565 bitmaps, which use two bytes per pixel and
 * have no alpha channel.
 */
package com.zendavel.qphoto.photo;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.qphoto.R;

public class QphotoDefaultImageOptions {
	/**
	 * Default presets cache both in memory and on disk.
	 */
	final static public DisplayImageOptions optionsPhoto = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_photo_grid)
	.showImageForEmptyUri(R.drawable.ic_photo_grid)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();;
	
	final static public DisplayImageOptions optionsVideo = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_video_grid)
	.showImageForEmptyUri(R.drawable.ic_video_grid)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	/**
	 * TAS presets keep the memory cache and turn off the disk cache.
	 */
	final static public DisplayImageOptions optionsPhotoTAS = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_photo_grid)
	.showImageForEmptyUri(R.drawable.ic_photo_grid)
	.cacheInMemory(true)
	.cacheOnDisc(false)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();;
	
	final static public DisplayImageOptions optionsVideoTAS = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_video_grid)
	.showImageForEmptyUri(R.drawable.ic_video_grid)
	.cacheInMemory(true)
	.cacheOnDisc(false)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	/**
	 * NoCache presets turn off both caches, so each display loads the image again.
	 */
	final static public DisplayImageOptions optionsPhotoNoCache = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_photo_grid)
	.showImageForEmptyUri(R.drawable.ic_photo_grid)
	.cacheInMemory(false)
	.cacheOnDisc(false)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	final static public DisplayImageOptions optionsVideoNoCache = new DisplayImageOptions.Builder()
	.showStubImage(R.drawable.ic_video_grid)
	.showImageForEmptyUri(R.drawable.ic_video_grid)
	.cacheInMemory(false)
	.cacheOnDisc(false)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
}
