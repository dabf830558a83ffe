/*
 * Receives the JSON answer of PhotoStation.getVolumeList; the mapper fills these public fields by
 * name, ignoring case and unknown keys, and a key the answer lacks keeps its zero or empty
 * default.
 */
package com.zendavel.qdk.qtshttp.photostation;

import java.util.ArrayList;
import java.util.List;

/**
 * Volumes and storage pools a new shared folder can be created on.
 */
public class PSVolumeInfo {
    public List<volumeDetail> volume_info = new ArrayList<>();
    public List<poolDetail> pool_info = new ArrayList<>();

    public static class volumeDetail {
        public String volumeLabel = "";
        public int volumeValue = 0;
        public int is_default_volume = 0;
        public int FolderCounter = 0;
        public long freeSize = 0;
    }

    public static class poolDetail {
        public int poolID = 0;
        public long capacity_bytes = 0;
        public long freesize_bytes = 0;
    }
}
