package com.zendavel.qdk.qtshttp.photostation.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of stream.php for one part of an instant upload; a negative status is a failure.
 */
public class PSCameraVideoUploadResponse {
    public List<uploadResult> files = new ArrayList<>();

    public List<uploadResult> getFiles() {
        return files;
    }

    public static class uploadResult {
        public int status = -1;

        public int getStatus() {
            return status;
        }
    }
}
