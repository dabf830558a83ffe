/*
 * Builds a playback descriptor for a media entry: its type (1 for photo, 2 for video, 0 for
 * anything else) and, for videos, a VideoInfo holding the chosen quality and the qualities
 * allowed. Both constructors are private, so createPlayInfo is the only way to make one. For NAS
 * videos, that method also adjusts the configured quality against the available list.
 */
package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import android.content.Context;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.io.FileDescriptor;

public class PlayInfo {
    public final int type;
    public final String fileId;
    public final QCL_MediaEntry entry;
    public final VideoInfo vInfo;
    /**
     * Only true when createPlayInfo is called with sourceFlag 1024.
     */
    public boolean isFromOtherApp = false;

    private boolean isMarkDelete;

    private PlayInfo(int type, String fileId, QCL_MediaEntry entry, VideoInfo vInfo) {
        this.type = type;
        // A null entry id makes this throw NullPointerException.
        this.fileId = new String(fileId);
        this.entry = entry;
        this.vInfo = vInfo;
    }

    private PlayInfo(int type, String fileId, QCL_MediaEntry entry, VideoInfo vInfo, boolean isFromOtherApp) {
        this.type = type;
        this.fileId = new String(fileId);
        this.entry = entry;
        this.vInfo = vInfo;
        this.isFromOtherApp = isFromOtherApp;
    }

    public void markDelete(boolean b) {
        isMarkDelete = b;
    }

    public boolean isMarkDelete() {
        return isMarkDelete;
    }

    public boolean isLocalFile() {
        return this.entry.isLocalFile();
    }

    public boolean isVRContent(){
        if(this.entry.getProjectionType() != null) {
            // True only when the projection type is exactly "1".
            return this.entry.getProjectionType().equals("1") ? true : false;
        }else{
            return false;
        }
    }

    public void reset() {
        if (vInfo != null)
            vInfo.reset();
    }

    public static class VideoInfo {
        public FileDescriptor fd;
        public int quality;
        public long playTime;
        public int[] availableQualities;

        public VideoInfo() {
            quality = 128;
            playTime = 0;
        }

        /**
         * Only rewinds playTime; the chosen quality and its list stay as they were.
         */
        public void reset() {
            playTime = 0;
        }

        public boolean isRealTime() {
            // For example, 96 has bit 0x20 set and gives true, while 64 and 128 give false.
            return (quality & 0x20) > 0 ? true : false;
        }
    }

    public static PlayInfo createPlayInfo(Context context, QCL_MediaEntry entry, int sourceFlag) {
        int type = 0;
        VideoInfo vInfo = null;

        // Content shared from another app
        if(sourceFlag == 1024){
            switch (entry.getMediaType()) {
                case "photo":
                    type = 1;
                    break;
                case "video":
                    type = 2;
                    vInfo = new VideoInfo();
                    vInfo.availableQualities = new int[]{64,};
                    vInfo.quality = 64;
                    break;
            }
            return new PlayInfo(type, entry.getId(), entry, vInfo, true);
        }

        switch (entry.getMediaType()) {
            case "photo":
                type = 1;
                break;
            case "video":
                type = 2;
                vInfo = new VideoInfo();
                boolean isSupportRealTime = QPhotoManager.getInstance().getNasInfoHelper().isSupportRealTimeTranscode();
                vInfo.quality = SystemConfig.VIDEO_QUALITY;
                if(entry.isLocalFile()){
                    vInfo.availableQualities = VideoPlayBackUtilV2.getAvailableQualityArray(entry,false);
                }else{
                    // A NAS entry with no uid gets only 64 and leaves the switch, skipping the
                    // adjustment below.
                    if(entry.getUid() != null && !entry.getUid().isEmpty()) {
                        vInfo.availableQualities = VideoPlayBackUtilV2.getAvailableQualityArray(entry, isSupportRealTime);
                    }else{
                        vInfo.availableQualities = new int[]{64,};
                        vInfo.quality = 64;
                        break;
                    }
                }
                // Strips bit 0x20, then checks the result against availableQualities. Suppose the
                // configured value is 96. It becomes 64, and if findArrayIndex reports 64 missing,
                // it is set to 96 for a NAS file whose server supports real-time transcoding, or
                // to 64 otherwise.
                if (vInfo.quality != 128) {
                    if ((vInfo.quality & 0x20) > 0)
                        vInfo.quality -= 32;
                    if (Utils.findArrayIndex(vInfo.availableQualities, vInfo.quality) >= vInfo.availableQualities.length) {
                        if (isSupportRealTime && !entry.isLocalFile()) {
                            vInfo.quality += 32;
                        } else {
                            vInfo.quality = 64;
                        }
                    }
                }
                break;
        }

        return new PlayInfo(type, entry.getId(), entry, vInfo);
    }
}
