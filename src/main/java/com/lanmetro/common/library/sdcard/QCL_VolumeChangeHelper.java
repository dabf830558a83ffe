package com.lanmetro.common.library.sdcard;

import java.util.HashMap;

/** Storage volume events, and the mount path of each mounted volume by its uuid. */
public class QCL_VolumeChangeHelper {
    public static final Object uuidLock = new Object();
    /** Guarded by uuidLock. */
    public static final HashMap<String, String> uuidPathMap = new HashMap<>();

    public static class VolumeChangeInfo {
        public final String uuid;
        public final String path;
        /** "mounted" or "unmounted". */
        public final String event;

        public VolumeChangeInfo(String uuid, String path, String event) {
            this.uuid = uuid;
            this.path = path;
            this.event = event;
        }
    }
}
