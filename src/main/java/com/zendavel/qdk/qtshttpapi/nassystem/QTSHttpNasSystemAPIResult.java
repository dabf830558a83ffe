package com.zendavel.qdk.qtshttpapi.nassystem;

import com.lanmetro.common.library.util.QCL_QTSHttpAPIResult;

/**
 * <P><b>Description:</b>
 * This class is used to define the common response data structure from QTS.
 * <p><b>Included Classes:</b>
 * <ul>
 * <li>{link QCL_QTSHttpAPIResult}
 * </ul>
 * @hide
 */
public class QTSHttpNasSystemAPIResult extends QCL_QTSHttpAPIResult
{
    /**
     * The total count of Render Device
     */
    protected String renderDeviceCount = "";

    /**
     * The total count of DMC Player
     */
    protected String dmcPlayerCount = "";

    /**
     * Get the total count of Render Device
     * @return the total count of Render Device
     */
    public String getRenderDeviceCount()
    {
        // Returns the count as stored text, never parsed here; it stays "" until this package or a
        // subclass assigns it.
        return this.renderDeviceCount;
    }

    /**
     * Get the total count of DMC Player
     * @return the total count of DMC Player
     */
    public String getDmcPlayerCount()
    {
        // Like the render count, this is text and stays "" until assigned.
        return this.dmcPlayerCount;
    }
}
