/*
 * Holds one row of the output-device popup: either a group header with a title and a searching
 * flag, or a content row wrapping a device object with selected and on-air flags. The constructor
 * used sets the type.
 */
package com.zendavel.qphoto.multizone;

@Deprecated
public class DeviceOutputPopupItemModel
{
	public final static int TYPE_HEADER = 0;
	public final static int TYPE_CONTENT = 1;

	private String groupHeaderTitle = "";
	private boolean isSearching = false;
	/**
	 * The constructors set isHeader and type together, but each has its own setter, so changing
	 * one leaves the other as it was.
	 */
	private boolean isHeader = false;

	private boolean isSelected = false;
	private boolean isOnAir = false;
	private int type = TYPE_HEADER;

	/**
	 * The header constructor leaves this null; the click listener casts it to QCL_RenderDeviceInfo
	 * or QCL_BaseMultizoneInfo for content rows.
	 */
	private Object model = null;
	/**
	 * Neither constructor sets this, so it starts false until setContentPlaying is called.
	 */
	private boolean hasContentPlaying = false;

	public DeviceOutputPopupItemModel(Object model, boolean selected, boolean isOnAir)
	{
		this.model = model;
		this.isSelected = selected;
		this.type = TYPE_CONTENT;
		this.isOnAir = isOnAir;
	}

	public DeviceOutputPopupItemModel(String groupHeaderTitle, boolean isSearching)
	{
		this.groupHeaderTitle = groupHeaderTitle;
		this.isSearching = isSearching;
		this.isHeader = true;
		this.type = TYPE_HEADER;
	}

	public String getGroupHeaderTitle()
	{
		return groupHeaderTitle;
	}

	public void setGroupHeaderTitle(String groupHeaderTitle)
	{
		this.groupHeaderTitle = groupHeaderTitle;
	}

	public boolean isSearching()
	{
		return isSearching;
	}

	public void setSearching(boolean isSearching)
	{
		this.isSearching = isSearching;
	}

	public boolean isHeader()
	{
		return isHeader;
	}

	public void setHeader(boolean isHeader)
	{
		this.isHeader = isHeader;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Object getModel()
	{
		return model;
	}

	public void setModel(Object model)
	{
		this.model = model;
	}

	public boolean isOnAir()
	{
		return isOnAir;
	}

	public void setOnAir(boolean isOnAir)
	{
		this.isOnAir = isOnAir;
	}

	public boolean isContentPlaying()
	{
		return hasContentPlaying;
	}

	public void setContentPlaying(boolean hasContentPlaying)
	{
		this.hasContentPlaying = hasContentPlaying;
	}
}
