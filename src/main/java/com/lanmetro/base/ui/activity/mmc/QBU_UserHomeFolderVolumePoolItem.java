package com.lanmetro.base.ui.activity.mmc;

/**
 * A volume or a storage pool of the NAS that a new shared folder can be created on. A volume is
 * named by volumeValue, a pool by poolID.
 */
public class QBU_UserHomeFolderVolumePoolItem {
    public static final int TYPE_VOLUME = 0;
    public static final int TYPE_POOL = 1;

    public int type = TYPE_VOLUME;
    public String volumeLabel = "";
    public int volumeValue = 0;
    public int is_default_volume = 0;
    public int FolderCounter = 0;
    public long freeSize = 0;
    public int poolID = 0;
    public long capacity_bytes = 0;
    public long freesize_bytes = 0;

    public boolean isVolume() {
        return type == TYPE_VOLUME;
    }
}
