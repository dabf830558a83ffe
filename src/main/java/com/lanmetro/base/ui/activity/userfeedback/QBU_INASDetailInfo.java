package com.lanmetro.base.ui.activity.userfeedback;

/**
 * The NAS and station details that a page passes on to the customer portal.
 */
public interface QBU_INASDetailInfo {
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();
}
