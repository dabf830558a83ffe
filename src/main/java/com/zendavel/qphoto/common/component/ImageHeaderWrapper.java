/*
 * Wraps a header row view and looks up its date, day-of-week and image-count TextViews on first
 * use. Each result is cached, and a lookup repeats only while its cached value is still null.
 */
package com.zendavel.qphoto.common.component;

import android.view.View;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class ImageHeaderWrapper extends ViewWrapper{
	TextView date;
	TextView dayOfWeek;
	TextView imageCount;
	
	public ImageHeaderWrapper(View base) {
		super(base);
	}

	public TextView getDate() {
		if(date == null)
			date = (TextView) base.findViewById(R.id.textViewDateHeader);
		return(date);
	}

	public TextView getDayOfWeek() {
		if(dayOfWeek == null)
			dayOfWeek = (TextView) base.findViewById(R.id.textViewDayOfWeekHeader);
		return(dayOfWeek);
	}
	
	public TextView getImageCount() {
		if(imageCount == null)
			imageCount = (TextView) base.findViewById(R.id.textViewImageCountHeader);
		return(imageCount);
	}
}
