package com.lanmetro.base.ui.activity.mmc;

/**
 * A place on the NAS where a new share folder can go: a volume (its label, number, whether it is
 * the default, how many folders it holds and its free bytes) or a storage pool (its id, size and
 * free bytes).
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
