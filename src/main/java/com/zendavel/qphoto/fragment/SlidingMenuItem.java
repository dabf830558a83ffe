/*
 * Mutable pair of a display name and an icon resource id. The only constructor overwrites the
 * field defaults, an empty name and the system search icon.
 */
package com.zendavel.qphoto.fragment;

public class SlidingMenuItem
{
	private String displayName = "";
	private int displayIconId = android.R.drawable.ic_menu_search;
	
	public SlidingMenuItem(String tag, int iconRes)
	{
		displayName = tag;
		displayIconId = iconRes;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public int getDisplayIconId()
	{
		return displayIconId;
	}

	public void setDisplayIconId(int displayIconId)
	{
		this.displayIconId = displayIconId;
	}
		
}
