package com.zendavel.qdk.qtshttp.photostation.json;

/**
 * State of a video sent in parts while recording: "uploading", "complete" (with the new video's
 * id) or "-6" when the NAS no longer knows the upload.
 */
public class PSVideoInstantUploadResponse {
    public String status = "";
    public String video_id = "";

    public String getStatus() {
        return status;
    }
}
