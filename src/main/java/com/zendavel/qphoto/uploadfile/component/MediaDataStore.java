/*
 * Holds one media item's id, data string, type, a too-small flag and a formatted modification
 * time. Items are ordered by comparing that time text.
 */
package com.zendavel.qphoto.uploadfile.component;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaDataStore implements Comparable<MediaDataStore>{

	 public int getID() {
		return mID;
	}

	public void setID(int id) {
		this.mID = id;
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		this.mData = data;
	}

	public String getDateModified() {
		return mDateModified;
	}

	public void setDateModified(long date) {
		// The input is in seconds since the epoch and is multiplied by 1000 for Date's
		// milliseconds. The fixed-width "yyyy/MM/dd HH:mm:ss" text, in the default time zone,
		// sorts as strings in time order.
		Date d = new Date(date * 1000);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		this.mDateModified = formatter.format(d);
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}
	
	public boolean isSizeTooSmall() {
		return isSizeTooSmall;
	}

	public void setSizeTooSmall(boolean isSizeTooSmall) {
		this.isSizeTooSmall = isSizeTooSmall;
	}
	
	/**
	 * Throws IllegalArgumentException when this item's time was never set. An unset time on the
	 * other item is "", which simply sorts first.
	 */
	@Override
	public int compareTo(MediaDataStore another) {

		if(this.mDateModified.equals("")){
			throw new IllegalArgumentException();
		}
		else{

			return this.mDateModified.compareTo(another.getDateModified());
		}
	}

	private int mID = 0;
	private String mData = "";
	private String mDateModified = "";
	private String mType = "";
	private boolean isSizeTooSmall = false;
}
