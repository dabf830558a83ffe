package com.zendavel.qdk.qtshttp.photostation;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared folders of the NAS that can become photo sources.
 */
public class PSShareFolderInfo {
    public List<fileItem> DataList = new ArrayList<>();

    public static class fileItem {
        public String cPictureTitle = "";
        public String prefix = "";
    }
}
