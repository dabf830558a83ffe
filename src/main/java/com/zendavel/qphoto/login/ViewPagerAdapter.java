/*
 * Builds every tutorial page once, up front. For each picture it inflates a page layout, decodes
 * the image as an RGB_565 bitmap laid out as a square, and fills in the matching title and detail
 * strings. The pager then only attaches and detaches these prebuilt views, and each view serves as
 * its own key. The bitmaps sit in a public list so the owning activity can recycle them.
 */
package com.zendavel.qphoto.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

	// 界面列表    
	private ArrayList<View> mViewLists = new ArrayList<View>();     
	private String[] mTextTitle;
	private String[] mTextDetail;
	/**
	 * Decoded bitmaps in page order; the owning activity recycles and clears them.
	 */
	public ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();

	/**
	 * pics may hold at most five entries, since the title and detail arrays have five each; each
	 * image is laid out iw by iw.
	 */
	public ViewPagerAdapter(Context context, int[] pics,int iw,int ih,double screenInch) {
		mTextTitle = new String [] {	 			
				context.getResources().getString(R.string.tutorial_title_page1),
				context.getResources().getString(R.string.tutorial_title_page2),
				context.getResources().getString(R.string.tutorial_title_page3),
				context.getResources().getString(R.string.tutorial_title_page4),
				context.getResources().getString(R.string.tutorial_title_page5)};
		mTextDetail = new String [] {	 			
				context.getResources().getString(R.string.tutorial_detail_page1),
				context.getResources().getString(R.string.tutorial_detail_page2),
				context.getResources().getString(R.string.tutorial_detail_page3),
				context.getResources().getString(R.string.tutorial_detail_page4),
				context.getResources().getString(R.string.tutorial_detail_page5)};

		LayoutInflater mLi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
		int n = pics.length;
		for (int i = 0; i < n; i++) {                 
			View view = mLi.inflate(R.layout.widget_welcome_page, null);
			ImageView img = (ImageView)view.findViewById(R.id.img_content);
			Bitmap bitmap= readBitMap(context,pics[i]);
			img.setImageBitmap(bitmap);
			img.setLayoutParams(new LinearLayout.LayoutParams(iw, iw));
			TextView textTitle = (TextView)view.findViewById(R.id.textview_introduction);
			textTitle.setText(mTextTitle[i]);
			// Screens of 3.5 inches or less get 22 sp titles and 14 sp details.
			if (screenInch <= 3.5)
				textTitle.setTextSize(22);
			TextView textDetail = (TextView)view.findViewById(R.id.textview_detail);
			textDetail.setText(mTextDetail[i]);
			if (screenInch <= 3.5)
				textDetail.setTextSize(14);
			mViewLists.add(view);                
			mBitmapList.add(bitmap);
		}        
	}

	/**
	 * Decodes a resource at full size with 2 bytes per pixel; the stream is closed even if
	 * decoding throws, and a failure to close is ignored.
	 */
	public static Bitmap readBitMap(Context context, int resId){  
		BitmapFactory.Options opt = new BitmapFactory.Options();  
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;
		opt.inSampleSize = 1;
		//獲取資源圖片  
		InputStream is = context.getResources().openRawResource(resId);  
		try {
			return BitmapFactory.decodeStream(is,null,opt); 
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}	

	// 销毁position位置的界面  
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mViewLists.get(position));        
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	// 获取界面数  
	@Override
	public int getCount() {
		return (mViewLists == null) ? 0 : mViewLists.size();
	}

	// 初始化position位置的界面  
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(mViewLists.get(position), 0);        
		return mViewLists.get(position);
	}
	

	// 判断是否由对象生成界面  
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return (arg0 == arg1);
	}

	@Override
	public Parcelable saveState() {
		
		// No state is saved, so restoreState has nothing to apply.
		return null;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public void startUpdate(View container) {
	}

}
