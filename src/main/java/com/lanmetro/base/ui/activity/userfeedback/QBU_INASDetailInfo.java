package com.lanmetro.base.ui.activity.userfeedback;

/**
 * What an activity tells about the NAS it works with, for feedback and about pages.
 */
public interface QBU_INASDetailInfo {
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();

    boolean isFullScreenOnly();
}
